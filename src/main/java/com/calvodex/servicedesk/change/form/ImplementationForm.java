/*
 * Carries a change's implementation-stage data: task forms, one project form, work logs and
 * downtime details. The three collection setters store copies, so adding or removing items in the
 * caller's collection later leaves this form unchanged. The copies are shallow, so the element
 * objects are shared, while setProjectForm keeps the reference it receives. Getters hand back the
 * stored collections directly.
 */
package com.calvodex.servicedesk.change.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImplementationForm {

	private List<TaskDetailsForm> taskForms;
    private ProjectForm projectForm;
    private List<WorkLogForm> workLogForms;
    private Map<String,String> downTimeDetails;
    
	public List<TaskDetailsForm> getTaskForms() {
		return taskForms;
	}
	public void setTaskForms(List<TaskDetailsForm> taskForms) {
		// A null list throws NullPointerException here rather than clearing the field; the other
		// two copying setters behave the same.
		this.taskForms = new ArrayList<TaskDetailsForm>(taskForms);
	}
	public ProjectForm getProjectForm() {
		return projectForm;
	}
	public void setProjectForm(ProjectForm projectForm) {
		this.projectForm = projectForm;
	}
	public List<WorkLogForm> getWorkLogForms() {
		return workLogForms;
	}
	public void setWorkLogForms(List<WorkLogForm> workLogForms) {
		this.workLogForms = new ArrayList<WorkLogForm>(workLogForms);
	}
	public Map<String, String> getDownTimeDetails() {
		return downTimeDetails;
	}
	public void setDownTimeDetails(Map<String, String> downTimeDetails) {
		// Copied into a HashMap, so any key order in the caller's map is lost, unlike
		// PlanningForm's downtime copy.
		this.downTimeDetails = new HashMap<>(downTimeDetails);
	}
	
	
}
