/*
 * Reopen-prediction record kept as JSON on an EntityBeanObject. It links a request and the
 * performing user as nested {"id": ...} objects, and keeps mail text, prediction label, action
 * date, verification stamps and the validity flag as flat keys. Setters write through put. Getters
 * read back either by unwrapping the nested id or through private helpers that give null for an
 * absent or JSON-null key, and false for an absent validity flag.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ZIAReopenPrediction extends EntityBeanObject{
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id", id);
	}

	/**
	 * Gives null when request is absent or is not an object; a nested object without an id gives 0
	 * from optLong.
	 */
	public Long getRequest() {
		JSONObject obj=optJSONObject("request");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	/**
	 * Writes the nested shape that getRequest unwraps, so setRequest(15L) followed by getRequest()
	 * gives 15.
	 */
	public void setRequest(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
        put("request", obj);
	}
	public Long getPerformedBy() {
		JSONObject obj=optJSONObject("performed_by");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	public void setPerformedBy(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
        put("performed_by", obj);
	}
	
	/**
	 * The cast needs a string value; an absent key or a JSON null gives null through getValue.
	 */
	public String getMailContent() {
		return (String) getValue("mail_content");
	}
	
	public void setMailContent(String mailcontent) {
		put("mail_content", mailcontent);
	}

	public String getPrediction() {
		return (String) getValue("prediction");
	}
	public void setPrediction(String prediction) {
		put("prediction", prediction);
	}
	
	public Long getActionDate() {
		return optLong("action_date");
	}
	
	public void setActionDate(Long actiondate) {
		put("action_date", actiondate);
	}
	
	/**
	 * An absent isvalid key gives false rather than null.
	 */
	public Boolean getIsValid() {
		return getBooleanValue("isvalid");
	}
	
	public void setIsValid(Boolean isvalid) {
		put("isvalid", isvalid);
	}
	
	public Long getVerifiedBy() {
		return optLong("verified_by");
	}
	
	public void setVerifiedBy(Long verifiedby) {
		put("verified_by", verifiedby);
	}
	
	public Long getVerifiedOn() {
		return optLong("verified_on");
	}
	
	public void setVerifiedOn(Long verifiedon) {
		put("verified_on", verifiedon);
	}
	
	/**
	 * Parses through toString, so 9 and "9" both give 9L, and non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);

		if (value == null) {
			return null;
		} else {
			return new Long(value.toString());
		}
	}

	/**
	 * has is checked first because get throws on a missing key; a JSON null becomes Java null.
	 */
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		} else {
			return null;
		}
	}

	private Boolean getBooleanValue(String attributeName) {

		if (!has(attributeName)) {
			return false;
		} else {
			Boolean value = optBoolean(attributeName);
			return value;
		}

	}
}
