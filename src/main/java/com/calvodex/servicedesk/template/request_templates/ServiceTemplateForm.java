/*
 * Adds service-item values to the request template form: an SLA id, a resource view number,
 * approval options, selected approvers and cost details. It works the same way as its parent:
 * plain fields set and read through accessors, with no checks and no copies.
 */
package com.calvodex.servicedesk.template.request_templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ServiceTemplateForm extends RequestTemplateForm {
	
	private static Logger logger = Logger.getLogger(ServiceTemplateForm.class.getName());
	private Boolean assignTechIfApproved = false;
	/**
	 * A primitive flag, so it is false until setApprovalNotification is called.
	 */
	private boolean autoApprovalNotification;
	/**
	 * Starts at 1 rather than 0 when no view is set.
	 */
	private int resource_view = 1;
	/**
	 * Keyed by Long with raw ArrayList values; the accessors use a raw HashMap, so neither key nor
	 * value types are checked.
	 */
	private HashMap<Long, ArrayList> selectedApproversList;
	public final String defaultTemplate = "Default Service Item";
	private Long slaId = null;
	/**
	 * Both cost fields stay null until set; isCostEnabled below starts at false.
	 */
	private Double templateCost;
	private String costInfo;

	
	public void setResourceView(int resource_view){
		this.resource_view = resource_view;
	}

	public int getResourceView(){
		return this.resource_view;
	}

	public void setSLAId(Long slaId) {
		this.slaId = slaId;
	}

	public Long getSLAId() {
		return this.slaId;
	}
	
	public Boolean getAssignTechIfApproved() {
		return assignTechIfApproved;
	}

	public void setAssignTechIfApproved(Boolean assignTechIfApproved) {
		this.assignTechIfApproved = assignTechIfApproved;
	}

	public void setApprovalNotification(boolean autoApprovalNotification) {
		this.autoApprovalNotification = autoApprovalNotification;
	}
	
	public boolean getApprovalNotification() {
		return autoApprovalNotification;
	}
	
    public HashMap getSelectedApproversList() {
		return selectedApproversList;
	}

	public void setSelectedApproversList(HashMap selectedApproversList) {
		this.selectedApproversList = selectedApproversList;
	}

	public Double getTemplateCost() {
		return templateCost;
	}

	public void setTemplateCost(Double templateCost) {
		this.templateCost = templateCost;
	}

	public String getCostInfo() {
		return costInfo;
	}

	public void setCostInfo(String costInfo) {
		this.costInfo=costInfo;
	}

	private Boolean isCostEnabled = false;
	public Boolean getIsCostEnabled() {
		return isCostEnabled;
	}

	public void setIsCostEnabled(Boolean isCostEnabled) {
		this.isCostEnabled = isCostEnabled;
	}

}
