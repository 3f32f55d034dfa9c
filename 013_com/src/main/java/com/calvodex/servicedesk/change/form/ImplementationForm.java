/*
 * Plain data holder pairing a project form with downtime details as string key-value pairs.
 */
package com.calvodex.servicedesk.change.form;

import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.HashMap;
import java.util.Map;

public class ImplementationForm {

	private ProjectForm projectForm;
	
	private Map<String, String> downTimeDetails;

	public ProjectForm getProjectForm() {
		return projectForm;
	}

	public void setProjectForm(ProjectForm projectForm) {
		this.projectForm = projectForm;
	}

	public Map<String, String> getDownTimeDetails() {
		return downTimeDetails;
	}

	public void setDownTimeDetails(Map<String, String> downTimeDetails) {
		// The given map is copied, so later edits to the caller's map do not show here; passing
		// null throws NullPointerException.
		this.downTimeDetails = new HashMap<String, String>(downTimeDetails);
	}
}
