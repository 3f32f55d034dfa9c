/*
 * Stores a change's planning texts as string maps: impact description, rollout plan, backout plan
 * and checklist. Each of the four has a list of attachment maps, and a separate map holds downtime
 * details. Every setter copies its argument into a new collection, so the caller can reuse or edit
 * its own afterwards. The copies are shallow, so attachment maps inside the lists are shared.
 * Getters return the stored collection itself, so edits through a getter change the form.
 */
package com.calvodex.servicedesk.change.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlanningForm {

	/**
	 * Each attachment list sits beside the plan map of the same topic; all fields stay null until
	 * their setter runs.
	 */
	private List<Map<String, String>> impactdescAttachmentDetails;

	private List<Map<String, String>> rolloutAttachmentDetails;

	private List<Map<String, String>> backoutAttachmentDetails;

	private List<Map<String, String>> checklistAttachmentDetails;

	private Map<String, String> impactDesc;

	private Map<String, String> rolloutPlan;

	private Map<String, String> backoutPlan;

	private Map<String, String> checklist;

	private Map<String, String> downtimeDetails;

	public List<Map<String, String>> getImpactdescAttachmentDetails() {
		return impactdescAttachmentDetails;
	}

	/**
	 * Three attachment setters take an ArrayList, while setBackoutAttachmentDetails accepts any
	 * List.
	 */
	public void setImpactdescAttachmentDetails(
			ArrayList<Map<String, String>> impactdescArrayList) {
		this.impactdescAttachmentDetails = new ArrayList<Map<String, String>>(
				impactdescArrayList);
	}

	public Map<String, String> getImpactDesc() {
		return impactDesc;
	}

	public void setImpactDesc(Map<String, String> impactDesc) {
		// Each setter throws NullPointerException on a null argument, since the copy constructor
		// reads it, so no setter can reset a field to null.
		this.impactDesc = new HashMap<String, String>(impactDesc);
	}

	public List<Map<String, String>> getRolloutAttachmentDetails() {
		return rolloutAttachmentDetails;
	}

	public void setRolloutAttachmentDetails(
			ArrayList<Map<String, String>> rolloutAttachmentDetails) {
		this.rolloutAttachmentDetails = new ArrayList<Map<String, String>>(
				rolloutAttachmentDetails);
	}

	public Map<String, String> getRolloutPlan() {
		return rolloutPlan;
	}

	public void setRolloutPlan(Map<String, String> rolloutPlan) {
		this.rolloutPlan = new HashMap<String, String>(rolloutPlan);
	}

	public List<Map<String, String>> getBackoutAttachmentDetails() {
		return backoutAttachmentDetails;
	}

	public void setBackoutAttachmentDetails(
			List<Map<String, String>> backoutAttachmentDetails) {
		this.backoutAttachmentDetails = new ArrayList<Map<String, String>>(
				backoutAttachmentDetails);
	}

	public Map<String, String> getBackoutPlan() {
		return backoutPlan;
	}

	public void setBackoutPlan(Map<String, String> backoutPlan) {
		this.backoutPlan = new HashMap<String, String>(backoutPlan);
	}

	public List<Map<String, String>> getChecklistAttachmentDetails() {
		return checklistAttachmentDetails;
	}

	public void setChecklistAttachmentDetails(
			ArrayList<Map<String, String>> checklistAttachmentDetails) {
		this.checklistAttachmentDetails = new ArrayList<Map<String, String>>(
				checklistAttachmentDetails);
	}

	public Map<String, String> getChecklist() {
		return checklist;
	}

	public void setChecklist(Map<String, String> checklist) {
		this.checklist = new HashMap<String, String>(checklist);
	}

	public Map<String, String> getDowntimeDetails() {
		return downtimeDetails;
	}

	public void setDowntimeDetails(Map<String, String> downtimeDetails) {
		// A LinkedHashMap, unlike the HashMap copies above, keeps the caller's entry order: keys
		// inserted as a, b, c iterate as a, b, c.
		this.downtimeDetails = new LinkedHashMap<String, String>(downtimeDetails);
	}
}
