/*
 * Holds one record as field-name/value pairs in a HashMap, plus the name of the field that
 * identifies it. getValue returns the stored value's string form, or null for a field that was
 * never put.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Record;

import java.util.HashMap;

public class RecordImpl implements Record  {
	
	private HashMap hm = null; 
	/**
	 * Stays null until setUniqueField is called; nothing here checks that it names a stored field.
	 */
	private String uniqueField = null;
	public RecordImpl(){
		hm = new HashMap();
	}
	
	public String getValue(String fieldName) throws Exception {
		if(hm.containsKey(fieldName)) return hm.get(fieldName).toString();
		return null;
	}

	public void put(String key, String Value){
		hm.put(key, Value);
	}

	/*
	 * @see java.lang.Object#toString()
	 * 
	 * Returns the string form of the record's HashMap.
	 * HashMap (element name,element value)
	 */
	public String toString(){
		return hm.toString();
	}

	public void setUniqueField(String fieldName) {
		uniqueField = fieldName;
	}

	public String getUniqueField() {
		return uniqueField;
	}

}
