/*
 * Wraps a JSON-backed AI module record holding name, action and display text, three enable flags,
 * and an initiator id and a portal id. Strings and the id go through getValue, the flags through
 * getBooleanValue, and the initiator and portal ids through the base object's optLong.
 */
package com.calvodex.sdpod.v3api.bean;

public class AIModule extends EntityBeanObject {

	@Override
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id" , id);
	}

	public String getName(){
		return (String) getValue("name");
	}

	public void setName(String name) {
		put("name",name);
	}

	public String getAction(){
		return (String) getValue("action");
	}

	public void setAction(String action) {
		put("action",action);
	}

	public String getDisplay() {
		return (String) getValue("display");
	}

	public void setDisplay(String display) {
		put("display",display);
	}

	public Boolean getTrainingEnabled(){
		return getBooleanValue("is_training_enabled");
	}

	public void setTrainingEnabled(Boolean enabled) {
		put("is_training_enabled" ,enabled);
	}

	public Boolean getActionEnabled(){
		return getBooleanValue("is_action_enabled");
	}

	public void setActionEnabled(Boolean enabled) {
		put("is_action_enabled" ,enabled);
	}

	public Boolean getDefaultTraining(){
		return getBooleanValue("is_default_training");
	}

	public void setDefaultTraining(Boolean enabled) {
		put("is_default_training" ,enabled);
	}

	/**
	 * Reads through the base object's optLong rather than getLongValue, so a missing or JSON NULL
	 * value is handled by that method instead of mapped to null here.
	 */
	public Long getInitiatedBy(){
		return this.optLong("initiatedby");
	}

	public void setInitiatedBy(Long initiatedby){
		put("initiatedby",initiatedby);
	}

	public Long getPortalId(){
		return this.optLong("portalid");
	}

	public void setPortalId(Long id) {
		put("portalid",id);
	}

	/**
	 * Parses the value's text, so a numeric string such as "9" becomes 9L. Returns null for an
	 * absent key or JSON NULL.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if(value == null){
			return null;
		}
		return new Long(value.toString());
	}

	/**
	 * A missing key and JSON NULL both return null.
	 */
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		else {
			return null;
		}
	}

	/**
	 * An absent key yields false rather than null; a present key is read with optBoolean.
	 */
	private Boolean getBooleanValue(String attributeName) {
		if(!has(attributeName)) {
			return false;
		}
		return this.optBoolean(attributeName);
	}


}
