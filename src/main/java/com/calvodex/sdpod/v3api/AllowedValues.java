package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values a reference field may take: one map of the referred entity's shown fields per
 * value.
 */
public class AllowedValues {

	private final String fieldName;
	private final List<HashMap<String, Object>> values = new ArrayList<>();

	public AllowedValues(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * The list info is the one the values were listed by.
	 */
	public AllowedValues(String fieldName, ListInfo listInfo) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void add(HashMap<String, Object> value) {
		values.add(value);
	}

	public List<HashMap<String, Object>> get() {
		return values;
	}

	/**
	 * {"field_name": [{...}, ...]}.
	 */
	public JSONObject getAllowedValuesAsJSON() {
		JSONArray array = new JSONArray();
		for (Map<String, Object> value : values) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			}
			array.put(object);
		}
		return new JSONObject().put(fieldName, array);
	}
}
