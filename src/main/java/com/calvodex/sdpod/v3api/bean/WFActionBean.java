/*
 * Reads a workflow action's JSON through its type and its type-specific sections, such as a script
 * command, a negate reason, field updates and a notification. Readers map a missing key and JSON
 * null to null, and section attributes also treat blank text as unset. The keyed notification
 * reader turns a plain JSON object into a WFNotificationBean on every call, while the unkeyed one
 * needs the bean type to be stored already. The two flags default in opposite directions, and user
 * references may be stored either as an object with an id or as a bare id.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import org.json.JSONArray;
import org.json.JSONObject;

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

	 /**
	  * The notification of an action, under the key of its kind ("notification").
	  */
	 public WFNotificationBean getNotificationAction(String key) {
		 // Returns the stored value when it is already a WFNotificationBean or is absent.
		 // Otherwise it copies each top-level entry of the JSON object into a new bean, so nested
		 // values are the same objects as in the source; the result is not stored back, and a
		 // value that is neither a bean nor a JSONObject makes the cast throw.
		 Object section = this.getValue(key);
		 if (section instanceof WFNotificationBean || section == null) {
			 return (WFNotificationBean) section;
		 }
		 WFNotificationBean notification = new WFNotificationBean();
		 JSONObject json = (JSONObject) section;
		 for (String name : json.keySet()) {
			 notification.put(name, json.get(name));
		 }
		 return notification;
	 }

	 public JSONObject getSDPAction() {
		 return (JSONObject) this.getValue("sdp_action");
	 }

	 public void setSetSLAAction(JSONObject setSLAAction) {
		 this.setValue("set_sla", setSLAAction);
	 }

	 public Boolean getIsActive() {
		 // Only a stored Boolean false gives false; a missing key, JSON null or the string "false"
		 // all read as active.
		 return !Boolean.FALSE.equals(this.getValue("is_active"));
	 }

	 /**
	  * Whether the action is one of the module's reusable actions (which keep their names).
	  */
	 public Boolean getIsReusabe() {
		 // Only a stored Boolean true counts, so the string "true" reads as not reusable.
		 return Boolean.TRUE.equals(this.getValue("is_reusable"));
	 }

	 public Long getCreatedByID() {
		 return getUserId("created_by");
	 }

	 public Long getLastUpdatedById() {
		 return getUserId("last_updated_by");
	 }

	 private Long getUserId(String key) {
		 // For example, {"id": 12} and 12 both give 12L, and an object without an id gives null;
		 // text that is not a whole number throws NumberFormatException.
		 Object user = this.getValue(key);
		 Object id = user instanceof JSONObject ? ((JSONObject) user).opt("id") : user;
		 return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
	 }
}
