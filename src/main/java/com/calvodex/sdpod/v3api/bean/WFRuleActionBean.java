/*
 * Wraps one rule action's JSON and exposes the action it holds, with readers that treat a missing
 * key and JSON null as null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import org.json.JSONObject;

public class WFRuleActionBean extends DynamicEntityBean implements LifeCycleConstants{
	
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
		
		if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim())) {
			 return sectionObj.opt(attrName);
		}
		return null;
	}
	
	 public WFActionBean getAction() {
		 // The stored action must already be a WFActionBean instance, since a plain JSONObject
		 // makes the cast throw ClassCastException.
		 return ((WFActionBean)this.getValue("action"));		 
	 }

}
