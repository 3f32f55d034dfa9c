package com.calvodex.sdpod.v3api.workflow.util;

/**
 * What the steps of one workflow API request share: the module type (incident_request,
 * service_request, ...) the workflow is for.
 */
public class WorkFlowMetaDetails {

	private String moduleType;

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}
}
