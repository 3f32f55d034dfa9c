/*
 * Holds the values of a request-resolution form on top of the inherited work-log fields: the
 * resolution text, a request id, time spent, a linked-request value and several button values.
 * Every property starts as null, and each setter stores its argument as given, with no checks or
 * conversion, so callers must handle null and unparsed text.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.common.form.WorkLogForm;

public class RequestResolutionForm extends WorkLogForm {

    private String resolution = null;
	/**
	 * The only property that is not text; it stays null until set, so unboxing it without a null
	 * check would throw.
	 */
	private Long requestID = null;
	private String addResolutionButton = null;
	private String cancelButton = null;
	private String saveAndAddAsSolutionButn = null;
	private String saveAndCloseReqButton = null;
	/**
	 * Kept as raw text; nothing here parses or validates it, so an empty or non-numeric value
	 * passes through unchanged.
	 */
	private String timeSpent = null;
	private String addToLinkedRequest = null;
	
 	public String getAddToLinkedRequest() {
		return addToLinkedRequest;
	}
	
	public void setAddToLinkedRequest(String addToLinkedRequest) {
		this.addToLinkedRequest = addToLinkedRequest;
	}

	public String getSaveAndCloseReqButton() {
		return saveAndCloseReqButton;
	}

	public void setSaveAndCloseReqButton(String saveAndCloseReqButton) {
		this.saveAndCloseReqButton = saveAndCloseReqButton;
	}

	public String getResolution() {
		return resolution;
	}
	
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	public Long getRequestID() {
		return requestID;
	}
	
	public void setRequestID(Long requestID) {
		this.requestID = requestID;
	}
	
	public String getAddResolutionButton() {
		return addResolutionButton;
	}
	
	public void setAddResolutionButton(String addResolutionButton) {
		this.addResolutionButton = addResolutionButton;
	}
	
	public String getCancelButton() {
		return cancelButton;
	}
	
	public void setCancelButton(String cancelButton) {
		this.cancelButton = cancelButton;
	}

	public String getSaveAndAddAsSolutionButn() {
		return saveAndAddAsSolutionButn;
	}

	public void setSaveAndAddAsSolutionButn(String saveAndAddAsSolutionButn) {
		this.saveAndAddAsSolutionButn = saveAndAddAsSolutionButn;
	}

	/**
	 * @return the timeSpent
	 */
	public String getTimeSpent() {
		return timeSpent;
	}

	/**
	 * @param timeSpent the timeSpent to set
	 */
	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}
}
