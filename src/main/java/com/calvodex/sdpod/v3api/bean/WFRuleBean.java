/*
 * Reads and writes the fields of a workflow rule that the bean stores as JSON keys, through typed
 * getters and setters. Every read goes through getValue, which returns Java null for a missing key
 * or a JSON null. Callers then cast the result to the type they expect. getActionIds walks the
 * actions array and collects the id of each entry's nested action.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleBean extends DynamicEntityBean implements LifeCycleConstants
{
	private Object getValue(String attributeName)
	{
		// has is checked first because get throws on a missing key.
		if(this.has(attributeName) && ! this.get(attributeName).equals(JSONObject.NULL))
		{
			return this.opt(attributeName);
		}
		return null;
	}

	public void setValue(String attributeName,Object value)
	{
		this.put(attributeName, value);
	}


	private Long getLongValue(String attributeName)
	{
		Object value = getValue(attributeName);
		// Parses the value's text, so 5 and "5" both give 5L. Non-numeric text throws
		// NumberFormatException.
		return value!=null?new Long(value.toString()):null;
	}	

	public String getRuleName(){
		return (String)getValue("name");
	}

	public String getRuleModule(){
		return (String)getValue("module");
	}

	public void setRuleModule(String value){
		this.setValue("module",value);
	}

	public JSONArray getCriteria(){
		return (JSONArray)getValue("criteria");
	}

	public void setCriteria(JSONArray value){
		this.setValue("criteria",value);
	}

	public JSONArray getActions(){
		return (JSONArray)getValue("actions");
	}

	public Boolean getIsCascade(){
		return this.optBoolean("is_cascade");
	}

	public Long getRuleOrder(){
		return getLongValue("rule_order");
	}

	public void setRuleOrder(Long value){
		this.setValue("rule_order",value);
	}

	public Object getEvents(){
		return getValue("events");
	}

	public JSONObject getRuleGroup(){
		return (JSONObject)getValue("group");
	}

	public String getModuleType(){
		return (String)getValue("module_type");
	}

	public void setExecuteOnFirstMatch(boolean value){
		this.setValue("execute_on_first_match",value);
	}

	public String getKey(){
		return (String)getValue("key");
	}

	public ArrayList<Long> getActionIds()
	{
		JSONArray actions = getActions();
		ArrayList<Long> actionIds = new ArrayList<Long>();
		if(actions != null)
		{
			for(int i=0;i<actions.length();i++)
			{
				// Skips entries that are not JSON objects, so they add no id.
				if(actions.optJSONObject(i) == null)
				{
					continue;
				}
				else
				{
					// Throws if an entry lacks an "action" object.
					WFActionBean action = (WFActionBean)actions.getJSONObject(i).getJSONObject("action");
					actionIds.add(action.getId());
				}
			}
		}
		return actionIds;
	}

	/**
	 * The kind of rule (business_rules, custom_triggers).
	 */
	public String getRuleType(){
		return (String)getValue("type");
	}
}
