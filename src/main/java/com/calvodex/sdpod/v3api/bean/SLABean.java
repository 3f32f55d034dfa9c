/*
 * Wraps an SLA's JSON, exposing its name, its deleted and service-SLA flags, and a text count of
 * the templates associated with it.
 */
package com.calvodex.sdpod.v3api.bean;

public class SLABean extends DynamicEntityBean{

	public String getName(){
		return this.optString("name");
	}
	
	public Boolean getDeleted(){
		return this.optBoolean("deleted");
	}
	
	public Boolean isServiceSLA(){
		return this.optBoolean("is_service_sla");
	}
	
	public void setAssociatedTmplCount(String count) {
		put("associated_templates_count",count);
	}
	
}
