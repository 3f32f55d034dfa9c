/*
 * Worklog JSON wrapper that reads times, costs and flags and converts the time-spent value between
 * its display JSON form and milliseconds. Start and end times are nested objects whose value key
 * holds milliseconds. Time spent is converted in both directions through the time_spent field of
 * the worklog entity found with Entity.getByName, so getTimeSpentMilliSec and
 * getTimeSpentJSON(Long) share one field definition. The owner, creator and boolean getters call
 * getJSONObject, getLong or getBoolean directly and throw when the key is absent, unlike the
 * start-time and referenced-id getters, which return null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject {
	/**
	 * Gives null both when start_time is absent and when its value is JSON null; get("value")
	 * throws if the nested object has no value key.
	 */
	public Long getStartTimeValue(){
		Long startTime = null;
		if(has("start_time")) {
			JSONObject startTimeJSON =getJSONObject("start_time");
			startTime =  startTimeJSON.get("value").equals(JSONObject.NULL) ? null : (Long)startTimeJSON.getLong("value") ;
		}
		return startTime;
	}
	/**
	 * Unlike the start time, a JSON null value here gives the current time, so an open worklog
	 * ends now; an absent end_time key still gives null.
	 */
	public Long getEndTimeValue(){
		Long endTime = null;
		if(has("end_time")) {
			JSONObject endTimeJSON =getJSONObject("end_time");
			// A missing end time is treated as the current time
			endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? System.currentTimeMillis() : (Long)endTimeJSON.getLong("value") ;
		}
		return endTime ;
	}
	
	public JSONObject getTimeSpentJSON(){
		return has("time_spent")?getJSONObject("time_spent"):null;
	}
	public void setTimeSpentJSON(Object timeSpentJSON){
		put("time_spent",timeSpentJSON);
	}
	/**
	 * An absent time_spent gives 0, and a negative converted value is clamped, e.g. -5000 becomes
	 * 0. The converted value is parsed from its text, so it has to be numeric.
	 */
	public Long getTimeSpentMilliSec() throws Exception{
		JSONObject timeSpentJSON = getTimeSpentJSON();
		Long timeSpentMilliSec = timeSpentJSON != null?new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"), timeSpentJSON).toString()):0L;
		timeSpentMilliSec = (timeSpentMilliSec < 0L)?0L:timeSpentMilliSec;
		return timeSpentMilliSec;
	}
	/**
	 * Reverse of getTimeSpentMilliSec: the field type renders milliseconds into display form, and
	 * the cast assumes that form is a JSONObject.
	 */
	public JSONObject getTimeSpentJSON(Long timeSpentMilliSec) throws Exception {
		Field timeSpentField = Entity.getByName("worklog").getFieldByName("time_spent");
		JSONObject timeSpentJSON = (JSONObject) timeSpentField.getFieldType().getValueToDisplay(timeSpentMilliSec,timeSpentField);
		return timeSpentJSON;
	}
	
	/**
	 * An absent other_cost gives 0.0; getDouble throws if the key holds a non-numeric value.
	 */
	public Double getOtherCharge(){
		return has("other_cost") ? (Double)getDouble("other_cost") : 0.0;
	}
	
	/**
	 * Throws when owner is absent or has no id, unlike getReferEntityID, which returns null.
	 */
	public Long getOwnerID() {
		return getJSONObject("owner").getLong("id");
	}
	public Long getCreatedByID() {
		return getJSONObject("created_by").getLong("id");
	}
	public boolean getInclueNonOprHours() {
		return getBoolean("include_nonoperational_hours");
	}
	
	public void setTechCharge(Double techCharge) {
		put("owner_cost",techCharge);
	}
	public void setTotalCharge(Double totalCharge) {
		put("total_cost",totalCharge);
	}
	
	public boolean isAddTimeForLinkedRequests() {
		return getBoolean("add_time_for_linked_requests");
	}
	public boolean ismarkFirstResponse() {
		return getBoolean("mark_first_response");
	}
	public Long getWorklogTypeId() {
		return getReferEntityID("type");
	}
	/**
	 * An id of 0 is returned as null, so a placeholder reference and a missing one look the same
	 * to callers.
	 */
	public Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if(beanObject == null){
			return null;
		}
		Long returnLong =  beanObject.optLong("id");
		if(returnLong != null && new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}
	
}
