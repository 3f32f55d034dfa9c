/*
 * Approval-prediction record kept as JSON key/value pairs on an EntityBeanObject, with getters
 * reading keys and setters writing them through put. Flat keys such as ids, module, mail text,
 * prediction and verification stamps are read back through optLong or the private helpers. Linked
 * records (request, change, purchase order, purchase request) are written as a nested object
 * holding only an id, and read back by pulling that id out of the nested object. The private
 * helpers turn an absent key or a JSON null into null, or into false for the validity flag, so
 * these getters do not throw on missing data.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ZIAApprovalPrediction extends EntityBeanObject {

	/**
	 * Goes through getLongValue, so a stored number and a numeric string both give a Long, while
	 * an absent key or a JSON null gives null.
	 */
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id", id);
	}

	public Long getEntityId() {
		return optLong("entity_id");
	}

	public void setEntityId(Long id) {
		put("entity_id", id);
	}
	/**
	 * Gives null when workorder_id is absent or does not hold a JSON object; a nested object
	 * without an id key gives 0 from optLong, not null.
	 */
	public Long getWorkorderId() {
		JSONObject obj=optJSONObject("workorder_id");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	/**
	 * Wraps the id as {"id": id}, the same nested shape that the change, purchase order and
	 * purchase request getters unwrap.
	 */
	public void setRequest(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
		put("request", obj);
	}
	public Long getChange() {
		JSONObject obj=optJSONObject("change");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	public void setChange(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
        put("change", obj);
	}
	public Long getPurchaseorder() {
		JSONObject obj=optJSONObject("purchase_order");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	public void setPurchaseorder(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
        put("purchase_order", obj);
	}
	public Long getPurchaserequest() {
		JSONObject obj=optJSONObject("purchase_request");
		if(obj!=JSONObject.NULL && obj!=null){
			return obj.optLong("id");
		}
		return null;
	}
	
	public void setPurchaserequest(Long id) {
		JSONObject obj=new JSONObject();
		obj.put("id",id);
        put("purchase_request", obj);
	}
	
	public Long getApprovalId() {
		return optLong("approval_id");
	}
	
	public void setApprovalId(Long approvalId) {
		put("approval_id", approvalId);
	}
	public Long getPoApprovalId() {
		return optLong("po_approval_id");
	}
	
	public void setPoApprovalId(Long poapprovalId) {
		put("po_approval_id", poapprovalId);
	}
	/**
	 * The cast needs a string value, so a number stored under module throws ClassCastException; an
	 * absent key or a JSON null gives null.
	 */
	public String getModule() {
		return (String) getValue("module");
	}
	
	public void setModule(String name) {
		put("module", name);
	}
		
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
	 * An absent isvalid key gives false rather than null, so an unset flag reads the same as one
	 * set to false.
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
	 * Parses through toString, so 42 and "42" both give 42L, and non-numeric text such as "abc"
	 * throws NumberFormatException.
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
	 * has is checked first because get throws on a missing key; a stored JSON null is mapped to
	 * Java null so callers need only one null check.
	 */
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		} else {
			return null;
		}
	}

	/**
	 * A missing key gives false; a present key goes through optBoolean, which accepts true or the
	 * text "true" and gives false for anything else.
	 */
	private Boolean getBooleanValue(String attributeName) {

		if (!has(attributeName)) {
			return false;
		} else {
			Boolean value = optBoolean(attributeName);
			return value;
		}

	}



}
