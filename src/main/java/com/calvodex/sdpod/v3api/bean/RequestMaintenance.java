package com.calvodex.sdpod.v3api.bean;

/**
 * A request maintenance (a scheduled request, its SWorkOrder rows): the request's fields, which the request's
 * validations read through a WorkOrder copy, with its template and whether that is a service template.
 */
public class RequestMaintenance extends WorkOrder {

	public EntityBeanObject getTemplate() {
		return getEntityBeanObject("template");
	}

	public Boolean getIsService() {
		return optBoolean("is_service");
	}

	public void setIsService(Boolean isService) {
		put("is_service", isService);
	}
}
