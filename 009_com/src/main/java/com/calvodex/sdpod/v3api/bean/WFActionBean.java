package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed accessors for a workflow action. The action's details sit in a section named after its
 * kind.
 */
public class WFActionBean extends DynamicEntityBean implements LifeCycleConstants{

	private Object getValue(String attributeName) {

		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	
	public void setValue(String attributeName,Object value) {

		put(attributeName,value);
	}
	
	/**
	 * A missing section, missing key, JSON null or blank text all give null.
	 */
	private Object getSectionValue(String sectionName,String attrName) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			return null;
		}
		
		if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim())) {
			 return sectionObj.opt(attrName);
		}
		return null;
	}
	
	public String  getActionType() {
		 return ((String)this.getValue("type"));		 
	 }
	
	/**
	 * A blank reason reads as null.
	 */
	public String  getNegateActionReason() {
		
		return ((String)this.getSectionValue("negate_action", "reason"));		 
	 }
	
	public String  getScriptActionCommand() {
		
		 return ((String)this.getSectionValue("script_action", "script_command"));		 
	 }
	
	public JSONObject  getScriptAction() {
		 return ((JSONObject)this.getValue("script_action"));		 
	 }
	
	 public JSONObject getNegateAction() {
		 return ((JSONObject)this.getValue("negate_action"));		 
	 }
	 
	 /**
	  * The stored object must be a WFNotificationBean for this cast to succeed.
	  */
	 /**
	  * The field updates of a field_update action (each a field's name and its value).
	  */
	 public JSONArray getFieldUpdateActions() {
		 return ((JSONArray)this.getValue("field_update"));
	 }

	 public WFNotificationBean getNotificationAction() {
		 return ((WFNotificationBean)this.getValue("notification_action"));		 
	 }
	 
	 public void setNotificationAction(JSONObject notificationAction) {
		 this.setValue("notification_action", notificationAction);
	 }

}
