package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which extends HashMap with typed getters.
 * <p>
 * Getters does not require explicit casting. Appropriate data type value will
 * be returned based on the getter function being called.
 *
 * @param K
 *            - key
 * @param V
 *            - value
 */
public class RowMap<K, V> extends HashMap<K, V> {
	/**
	 * The cast is unchecked. A missing key returns null, and a value of another type raises
	 * ClassCastException in the typed getter.
	 */
	private <T> T getAs(K key, Class<T> clazz) {
		return (T) get(key);
	}

	public String getString(K key) {
		return getAs(key, String.class);
	}

	public Long getLong(K key) {
		return getAs(key, Long.class);
	}

	public Integer getInt(K key) {
		return getAs(key, Integer.class);
	}

	public Boolean getBoolean(K key) {
		return getAs(key, Boolean.class);
	}

	public Float getFloat(K key) {
		return getAs(key, Float.class);
	}

	public Double getDouble(K key) {
		return getAs(key, Double.class);
	}

	public BigDecimal getBigDecimal(K key) {
		return getAs(key, BigDecimal.class);
	}

	public Character getChar(K key) {
		return getAs(key, Character.class);
	}

	/**
	 * The stored value must be a String that holds JSON text.
	 */
	public JSONObject getJSONObject(K key) {
		return new JSONObject(getString(key));
	}

	public JSONArray getJSONArray(K key) {
		return new JSONArray(getString(key));
	}

	public InputStream getBlob(K key) {
		return getAs(key, InputStream.class);
	}

	public Timestamp getTimestamp(K key) {
		return getAs(key, Timestamp.class);
	}

	public Time getTime(K key) {
		return getAs(key, Time.class);
	}

	public Date getDate(K key) {
		return getAs(key, Date.class);
	}
}
