/*
 * Wraps the link between a request template and an SLA, with the user groups it applies to, a
 * default-SLA flag and a deleted flag.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

public class SCTemplateSLAAssociationBean extends DynamicEntityBean{

	public void setTemplate(RequestTemplateBean template) {
		put("template", template);
	}

	public RequestTemplateBean getTemplate() {
		return (RequestTemplateBean)getEntityBeanObject("template");
	}

	public SLABean getSLA() {
		return ((SLABean)getEntityBeanObject("sla"));
	}

	public  Boolean getIsDefaultSla() {
		return optBoolean("is_default_sla");
	}

	public JSONArray getUserGroups() {
		return optJSONArray("user_groups");
	}

	public void setUserGroups(JSONArray userGroups) {
		put("user_groups" ,userGroups);
	}

	/**
	 * Stores the count as text under user_groups_count, separately from the user_groups array
	 * itself.
	 */
	public void setUserGroupsCount(String count) {
		put("user_groups_count" ,count);
	}
	
	public Boolean getDeleted(){
		return this.optBoolean("deleted");
	}
}
