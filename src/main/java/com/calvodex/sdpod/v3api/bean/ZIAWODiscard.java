/*
 * Discard-suggestion record for a workorder, kept as flat JSON keys: ids, an action string and
 * four boolean flags. Unlike the other beans here, its private getBooleanValue gives null for an
 * absent or JSON-null flag and otherwise parses the flag from its text, so callers of the flag
 * getters must handle a null Boolean.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ZIAWODiscard extends EntityBeanObject {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(ZIAWODiscard.class.getName());
	
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id", id);
	}
	
	public Long getWorkorder(){
		return getLongValue("workorder");
	}
	
	public void setWorkorder(Long workorder){
		put("workorder", workorder);
	}
	
	public void setAction(String action){
		put("action", action);
	}
	
	/**
	 * getString throws when action is absent, unlike the id and flag getters, which return null.
	 */
	public String getAction(){
		return getString("action");
	}
	
	public Boolean getIsRecommended(){
		return getBooleanValue("isRecommended");
	}
	
	public void setIsRecommended(Boolean recommended){
		put("isRecommended", recommended);
	}
	
	public Boolean getIsApplied(){
		return getBooleanValue("isApplied");
	}
	
	public void setIsApplied(Boolean applied){
		put("isApplied", applied);
	}
	
	public Boolean getIsTechDiscarded(){
		return getBooleanValue("isTechDiscarded");
	}
	
	public void setIsTechDiscarded(Boolean techDiscarded){
		put("isTechDiscarded", techDiscarded);
	}
	
	public Boolean getIsUserDiscarded(){
		return getBooleanValue("isUserDiscarded");
	}
	
	public void setIsUserDiscarded(Boolean userDiscarded){
		put("isUserDiscarded", userDiscarded);
	}

	/**
	 * Parses through toString, so 3 and "3" both give 3L, and non-numeric text throws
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
	 * Boolean.valueOf gives true only for the text "true" in any letter case, so a stored 1 or
	 * "yes" gives false, while an absent or JSON-null flag gives null.
	 */
	private Boolean getBooleanValue(String attributeName) {
		Object value = getValue(attributeName);
		if (value == null) {
			return null;
		} else {
			return Boolean.valueOf(value.toString());
		}
	}
	
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		} else {
			return null;
		}

	}
	
}
