/*
 * Represents a notification's JSON, whose recipients sit in notify_to and notify_cc sections, each
 * holding arrays of users, placeholders and organisation roles, with flat arrays of the same kinds
 * at the top level. Section setters create a section only when a value is given and store blank
 * values as JSON null, which the section getters read back as null. The id helpers turn a
 * recipient array into an array of ids, and getNotifyArrAsMap indexes one by id; both expect each
 * element to be an object with a numeric id. The template is read as an entity reference, where an
 * id of zero means none.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationBean extends DynamicEntityBean implements LifeCycleConstants {
	
	private Object getValue(String attributeName) {

		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	
	private Object getSectionValue(String sectionName,String attrName) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			return null;
		}
		
		// A missing key, JSON null, or text that is blank after trimming all read as null; the
		// section must hold a JSON object or the cast throws.
		if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim())) {
			 return sectionObj.opt(attrName);
		}
		return null;
	}
	
	/*
	 * Returns the id of the referenced entity, or null when it is absent or zero
	 */
	public Long getReferEntityID(String attributeName)
	 {
		EntityBeanObject beanObject =  getEntityBeanObject(attributeName);
	 	if(beanObject == null) {
	 		return null;
	 	}
	 	Long returnLong = beanObject.optLong("id");
	 	if(returnLong != null && new Long(0).equals(returnLong)) {
	 		returnLong = null;
	 	}
	 	return (returnLong);
	 	    
	 }
	
	public void setValue(String attributeName,Object value) {

		put(attributeName,value);
	 }
	
	/**
	 * An empty JSONArray has the text "[]", which is not blank, so it is stored as given rather
	 * than as JSON null; a null value for a missing section changes nothing.
	 */
	private void setSectionValue(String sectionName,String attributeName,Object value) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			if(value == null)  {
				return;
			}else {
				sectionObj = new JSONObject();
			}
		}
		if (value != null && !"".equals(value.toString().trim())) {
			sectionObj.put(attributeName, value);
        }else {
			sectionObj.put(attributeName, NULL);
        }
		this.setValue(sectionName, sectionObj);
	}
	
	
	 public JSONObject getNotificationTemplate()
	 {
	 	return ((JSONObject)this.getValue("notification_template"));
	 }
	 
	 public Long getNotificationTemplateID() {
		 return (this.getReferEntityID("notification_template"));
	 }
	 
	 public JSONObject getNotifyTo() {
		 return (JSONObject)this.getValue("notify_to");
	 }
	 
	 public void setNotifyTo(JSONObject value) {
		 this.setValue("notify_to", value);
	 }
	 
	 public JSONObject getNotifyCC() {
		 return (JSONObject)this.getValue("notify_cc");
	 }
	 
	 public void setNotifyCC(JSONObject value) {
		 this.setValue("notify_cc", value);
	 }
	  
	 public JSONArray getTOUsers() {
		 // The CC methods read the same attribute names under notify_cc.
		 return (JSONArray)this.getSectionValue("notify_to", "notify_users");
	 }
	 
	 public void setTOUsers(JSONArray value) {
		 this.setSectionValue("notify_to", "notify_users",value);
	 }
	 
	 public JSONArray getCCUsers() {
		 return (JSONArray)this.getSectionValue("notify_cc", "notify_users");
	 }
	 
	 public void setCCUsers(JSONArray value) {
		 this.setSectionValue("notify_cc", "notify_users",value);
	 }
	  
	 public JSONArray getTOPlaceholders() {
		 return (JSONArray)this.getSectionValue("notify_to", "notify_placeholders");
	 }
	 
	 public void setTOPlaceholders(JSONArray value) {
		 this.setSectionValue("notify_to", "notify_placeholders",value);
	 }
	 
	 public JSONArray getCCPlaceholders() {
		 return (JSONArray)this.getSectionValue("notify_cc", "notify_placeholders");
	 }
	 
	 public void setCCPlaceholders(JSONArray value) {
		 this.setSectionValue("notify_cc", "notify_placeholders",value);
	 }
	 
	 public JSONArray getTOOrgRoles() {
		 return (JSONArray)this.getSectionValue("notify_to", "notify_org_roles");
	 }
	 
	 public void setTOOrgRoles(JSONArray value) {
		 this.setSectionValue("notify_to","notify_org_roles",value);
	 }
	 
	 public JSONArray getCCOrgRoles() {
		 return (JSONArray)this.getSectionValue("notify_cc", "notify_org_roles");
	 }
	 
	 public void setCCOrgRoles(JSONArray value) {
		 this.setSectionValue("notify_cc", "notify_org_roles",value);
	 }
	 
	 /**
	  * These top-level arrays are read and written directly, without the blank-to-null rule that
	  * the section setters apply.
	  */
	 public JSONArray getAllUsers() {
		 return (JSONArray)this.getValue("notify_users");
	 }
	 
	 public void setAllUsers(JSONArray value) {
		 this.setValue("notify_users", value);
	 }
	 
	 public JSONArray getAllPlaceholders() {
		 return (JSONArray)this.getValue("notify_placeholders");
	 }
	 
	 public void setAllPlaceholders(JSONArray value) {
		 this.setValue("notify_placeholders",value);
	 }
	 
	 public JSONArray getAllOrgRoles() {
		 return (JSONArray)this.getValue("notify_org_roles");
	 }
	 
	 public void setAllOrgRoles(JSONArray value) {
		 this.setValue("notify_org_roles", value);
	 }
	 
	 //the below methods extract the data and put it in the respected JSONArray
	 
	 public JSONArray getNotifyToUserIds() {
		 return this.getArrayOfIds(this.getTOUsers());
	 }
	 
	 public JSONArray getNotifyCCUserIds() {
		 return this.getArrayOfIds(this.getCCUsers());
	 }
	 
	 public JSONArray getNotifyToPlaceHolderIds() {
		 return this.getArrayOfIds(this.getTOPlaceholders());
	 }
		
	 public JSONArray getNotifyCCPlaceHolderIds() {
		 return this.getArrayOfIds(this.getCCPlaceholders());
	 }
		
	 public JSONArray getNotifyToOrgRoleIds() {
		 return this.getArrayOfIds(this.getTOOrgRoles());
	 }
		
	 public JSONArray getNotifyCCOrgRoleIds() {
		 return this.getArrayOfIds(this.getCCOrgRoles());
	 }
	 
	 //generic method to extract the array of ids
	 private JSONArray getArrayOfIds(JSONArray notifyToArr) {
		
		 // A missing array gives an empty result, and ids keep the array's order, duplicates
		 // included. getJSONObject throws for an element that is not an object, and getLong throws
		 // JSONException for an element without a numeric id.
		 JSONArray retJSONArr = new JSONArray();
		 if(notifyToArr != null) {
			 for(int i=0;i<notifyToArr.length();i++) {
				JSONObject notifyObj = notifyToArr.getJSONObject(i);
				retJSONArr.put(notifyObj.getLong("id")); 
			 }
		 }
		 return retJSONArr;
	 }
	 
	 //generic method to return a map of the entries keyed by id
     public HashMap<Long,JSONObject> getNotifyArrAsMap(JSONArray notifyArr){
	
		 // Later entries with the same id replace earlier ones, so [{"id":3},{"id":3,"x":1}]
		 // leaves one entry, the second; the map values are the array's own objects.
		 HashMap<Long,JSONObject> idObjMap = new HashMap<>();
		 if(notifyArr != null) {
			 for(int i=0;i<notifyArr.length();i++) {
				JSONObject notifyObj = notifyArr.getJSONObject(i);
				idObjMap.put(notifyObj.getLong("id"), notifyObj); 
			 }
		 }
		 return idObjMap;
	}
  
}
