/*
 * Worklog bean exposing time, charge, billing and per-category time-spent fields as typed values.
 * Read accessors unwrap fields that may arrive either as raw values or as objects with a "value"
 * or id member. Missing or JSON-null fields mostly yield null rather than zero, so callers can
 * tell "not supplied" apart from an explicit amount. The four category time getters share
 * getTimeMilliSec, which converts a time-spent object using the worklog entity's time_spent field
 * type and clamps the result at zero.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorklogBean extends WorklogBean {

	private static Logger logger = Logger.getLogger(MSPWorklogBean.class.getName());
	
	/**
	 * Accepts either a wrapper object whose "value" holds the epoch time or a bare Long; any other
	 * stored type, or a JSON-null "value", gives null.
	 */
	public Long getStartTimeValue() {
    	Long startTime = null;
    	if (has("start_time")) {
    		Object value = get("start_time");
    		if (value instanceof JSONObject) {
    			JSONObject startTimeJSON = (JSONObject) value;
        		// A JSON-null "value" maps to null, so a start time that was present but cleared
        		// reads the same as an absent one.
        		startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null : startTimeJSON.getLong("value");
    		} 
    		else if (value instanceof Long) {
    			startTime = (Long) value;
    		}
    	}
		return startTime;
    }
    
    /**
     * Follows the same unwrapping rules as getStartTimeValue, applied to end_time.
     */
    public Long getEndTimeValue() {
    	Long endTime = null;
    	if (has("end_time")) {
    		Object value = get("end_time");
    		if (value instanceof JSONObject) {
    			JSONObject endTimeJSON = (JSONObject) value;
        		endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? null : endTimeJSON.getLong("value");
    		} 
    		else if (value instanceof Long) {
    			endTime = (Long) value;
    		}
    	}
    	return endTime;
    }
    
    public Long getContractID(){
    	return getReferEntityID("accountcontract");
    }
    
    public void setAccountcontractID(Long contractID)
	{
		setReferEntityID("accountcontract", "accountcontract", contractID);
	}
    
    public Long getRequestID(){
    	return getReferEntityID("request");
    }
    
    public JSONObject getWorklogUDF() {
		if(has("udf_fields")){
			return getJSONObject("udf_fields");
		}
		return null;
	}
	
	/**
	 * Unlike the start and end getters, a JSON-null "value" yields 0 here, while an absent field
	 * still yields null; the field must be an object, not a bare number.
	 */
	public Long getCreatedTimeValue(){
		Long createdTime = null;
		if(has("created_time")){
			JSONObject startTimeJSON = getJSONObject("created_time");
			createdTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? 0 : startTimeJSON.getLong("value");
		}
		return createdTime;
	}
    
    /**
     * Clearing with a null id writes the NULL marker under the plain attribute name. A non-null id
     * is stored under the field resolved from this bean's entity metadata, as a temporary
     * reference object built for the given entity. Any failure is logged at SEVERE and swallowed,
     * so the field is left unchanged and the caller is not told.
     */
    public void setReferEntityID(String attributeName, String entity, Long id)
    {
    	if (id == null) {
    		put(attributeName, NULL);
    		return;
    	}
    	try
      {
        put(Entity.getByName(getEntityOrRelationName()).getFieldByName(attributeName), EntityBeanUtil.getTempObject(entity, id));
      }
      catch (Exception ex)
      {
        logger.log(Level.SEVERE, ex.getMessage());
      }
    }
    
    /**
     * Returns null when the flag is absent, which lets callers tell "not specified" apart from
     * false.
     */
    public Boolean isBillable(){
    	Boolean returnVal = null;
    	if(has("is_billable")){
    		returnVal = getBoolean("is_billable");
    	}
    	return returnVal;    	
    }
    
    public void setIsBillalble(Boolean value){
    	put("is_billable", value);
    }
    
    public Double getTechCharge(){
    	return getDouble("owner_cost");
    }
    
    public Double getTotalCharge(){
    	return getDouble("total_cost");
    }
    
    public void setOtherCharge(Double otherCharge){
    	put("other_cost", otherCharge);
    }
    
    /**
     * Reads the nested billingstatusid from the billing_status object; gives null only when the
     * field is absent.
     */
    public Long getBillingStatus(){
    	Long billingStatus = null;
    	if(has("billing_status")){
    		JSONObject statusJson = getJSONObject("billing_status");
    		billingStatus = statusJson.getLong("billingstatusid");
    	}
    	return billingStatus;    	
    }
    
    public Long getBillableTime(){
        Long billableTime = null;
        if(has("billable_time")){
        	billableTime = getJSONObject("billable_time").getLong("value");
        }
        return billableTime;
    }
    
    public void setBillableTimeSpentJSON(Object timeSpentJSON){
    	put("billable_time", timeSpentJSON);
    }
    
    
    /**
     * A null argument gives 0. Otherwise the JSON is converted through the worklog time_spent
     * field type and parsed from its string form. A negative result is clamped to 0, so for
     * example -5 becomes 0.
     */
    public Long getTimeMilliSec(JSONObject timeSpentJSON) throws Exception
	{
		Long timeSpentMilliSec = (timeSpentJSON!=null)?new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"),timeSpentJSON).toString()):0;
		timeSpentMilliSec = (timeSpentMilliSec<0)?0L:timeSpentMilliSec;
		return timeSpentMilliSec;
	}
    
    /**
     * Returns null when the field is absent or JSON-null, and the clamped milliseconds otherwise;
     * the non-operational, weekend and holiday getters below follow the same pattern.
     */
    public Long getOperationalTimeInMilliSec() throws Exception
    {
    	Long time = null;
    	if(has("operational_time_spent") && !isNull("operational_time_spent") && getJSONObject("operational_time_spent")!=null )
    	{
    		time = getTimeMilliSec(getJSONObject("operational_time_spent"));
    	}
      return time;
    }
    
    public Long getNonOperationalTimeInMilliSec() throws Exception
    {
    	Long time = null;
    	if(has("non_operational_time_spent") && !isNull("non_operational_time_spent") && getJSONObject("non_operational_time_spent")!=null )
    	{
    		time = getTimeMilliSec(getJSONObject("non_operational_time_spent"));
    	}
      return time;
    }
    
    public Long getWeekendTimeInMilliSec() throws Exception
    {
    	Long time = null;
    	if(has("weekend_time_spent") && !isNull("weekend_time_spent") && getJSONObject("weekend_time_spent")!=null )
    	{
    		time = getTimeMilliSec(getJSONObject("weekend_time_spent"));
    	}
      return time;
    }
    
    public Long getHolidayTimeInMilliSec() throws Exception
    {
    	Long time = null;
    	if(has("holiday_time_spent") && !isNull("holiday_time_spent") && getJSONObject("holiday_time_spent")!=null )
    	{
    		time = getTimeMilliSec(getJSONObject("holiday_time_spent"));
    	}
      return time;
    }
    
    
    
    /**
     * Stores the object as given, with no conversion; the time getters above later read it back
     * through getTimeMilliSec.
     */
    public void setOperationalTimespent(Object timeSpentJSON){
    	put("operational_time_spent", timeSpentJSON);
    }
    
    public void setNonOperationalTimespent(Object timeSpentJSON){
    	put("non_operational_time_spent", timeSpentJSON);
    }
    
    public void setWeekendTimespent(Object timeSpentJSON){
    	put("weekend_time_spent", timeSpentJSON);
    }
    
    public void setHolidayTimespent(Object timeSpentJSON){
    	put("holiday_time_spent", timeSpentJSON);
    }
    
    
	public boolean isOperationalTimeEnabled()
	{
		return getBoolean("enable_operational_time_spent");
	}
	
	public boolean isNonOperationalTimeEnabled()
	{
		return getBoolean("enable_non_operational_time_spent");
	}
	
	public boolean isWeekendTimeEnabled()
	{
		return getBoolean("enable_weekend_time_spent");
	}
	
	public boolean isHolidayTimeEnabled()
	{
		return getBoolean("enable_holiday_time_spent");
	}
	
	public void setOperationalCost(Double cost){
    	put("operational_cost", cost);
    }
    
    public void setNonOperationalCost(Double cost){
    	put("non_operational_cost", cost);
    }
    
    public void setWeekendCost(Double cost){
    	put("weekend_cost", cost);
    }
    
    public void setHolidayCost(Double cost){
    	put("holiday_cost", cost);
    }
    
    public void setSPBRId(Long id){
    	put("sp_billrule_id", id);
    }
    
    public void setInclueNonOprHours(boolean value){
    	put("include_nonoperational_hours", value);
    }
    
    
}
