/*
 * Wraps a request template's JSON, exposing its name and deleted flag and letting a service
 * category bean be attached.
 */
package com.calvodex.sdpod.v3api.bean;

public class RequestTemplateBean extends DynamicEntityBean {

	public String getName(){
		return this.optString("name");
	}

	public void setServiceCategory(ServiceCategoryBean scategoryBean) {
		put("service_category" , scategoryBean);
	}
	
	public Boolean getDeleted(){
		return this.optBoolean("deleted");
	}
	
	public void setDeleted(Boolean deleted){
		put("deleted" , deleted);
	}

}
