/*
 * Typed accessors for a status record's attributes, built on private helpers that treat a missing
 * key and a JSON null alike as absent.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class StatusBean extends EntityBeanObject{

	public static final String ID = "id";
	public static final String NAME="name";
	public static final String IN_PROGRESS="in_progress";
	public static final String STOP_TIMER="stop_timer";
	public static final String DESCRIPTION="description";
	public static final String INTERNAL_NAME="internal_name";
	public static final String COLOR="color";
	
	
	
	
	/**
	 * Returns null for a missing key or JSON null, so the string and long getters return null
	 * rather than a placeholder.
	 */
	private Object getValue(String attributeName){
		if( has(attributeName) && !get(attributeName).equals(JSONObject.NULL) ){
			return opt(attributeName);
		}
		return null;
	}
	private String getStringValue(String attributeName){
		Object returnVal = getValue(attributeName);
		return returnVal !=  null ? returnVal.toString() : null;
	}
	/**
	 * Parses the value's text, so 12 or "12" both give 12; non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName){
		Object value = getValue(attributeName);
		return value != null ? new Long(value.toString()) : null;
	}
	/**
	 * Unlike the other helpers this never yields null: optBoolean returns false for a missing or
	 * unreadable value, so getIsInProgress reads false when in_progress is absent.
	 */
	private Boolean getBooleanValue(String attributeName){
		return optBoolean(attributeName);
	}
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}
	public Long getStatusID() {
		return getLongValue(ID);
	}
	public String getStatusName() {
		return getStringValue(NAME);
	}
	public void setStatusName(String statusName) {
		setValue(NAME,statusName);
	}	
	public String getStatusInternalName() {
		return getStringValue(INTERNAL_NAME);
	}
	public void setStatusInternalName(String statusInternalName) {
		setValue(INTERNAL_NAME, statusInternalName);
	}
	public String getStatusDescription() {
		return getStringValue(DESCRIPTION);
	}
	public void setDescription(String description) {
		setValue(DESCRIPTION,description);
	}
	public Boolean getIsInProgress() {
		return getBooleanValue(IN_PROGRESS);
	}
	public Boolean getStatusStopTimer() {
		return getBooleanValue(STOP_TIMER);
	}
	public void setStatusStopTimer(Boolean stopTimer) {
		setValue(STOP_TIMER,stopTimer);
	}


}
