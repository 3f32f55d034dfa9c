/*
 * Groups the per-stage forms of one change (submission, planning, approval, implementation, review
 * and close) as references with plain getters and setters. Unlike the stage forms, these setters
 * keep the given object itself, so later edits through the caller's reference show up here. The
 * submission and planning accessors drop the "Object" suffix the other four keep.
 */
package com.calvodex.servicedesk.change.form;

public class ChangeForm {

	/**
	 * Every field stays null until its setter is called; getters create nothing on demand.
	 */
	private SubmissionForm submissionFormObject = null;
	
	private PlanningForm planningFormObject = null;
	
	private ApprovalForm approvalFormObject = null;
	
	private ReviewForm reviewFormObject = null;
	
	private CloseForm closeFormObject = null;
	
	private ImplementationForm implementationFormObject = null;

	public SubmissionForm getSubmissionForm() {
		return submissionFormObject;
	}

	public void setSubmissionForm(SubmissionForm submissionFormObject) {
		this.submissionFormObject = submissionFormObject;
	}

	public PlanningForm getPlanningForm() {
		return planningFormObject;
	}

	public void setPlanningForm(PlanningForm planningFormObject) {
		this.planningFormObject = planningFormObject;
	}

	public ApprovalForm getApprovalFormObject() {
		return approvalFormObject;
	}

	public void setApprovalFormObject(ApprovalForm approvalFormObject) {
		this.approvalFormObject = approvalFormObject;
	}

	public ReviewForm getReviewFormObject() {
		return reviewFormObject;
	}

	public void setReviewFormObject(ReviewForm reviewFormObject) {
		this.reviewFormObject = reviewFormObject;
	}

	public CloseForm getCloseFormObject() {
		return closeFormObject;
	}

	public void setCloseFormObject(CloseForm closeFormObject) {
		this.closeFormObject = closeFormObject;
	}

	public ImplementationForm getImplementationFormObject() {
		return implementationFormObject;
	}

	public void setImplementationFormObject(
			ImplementationForm implementationFormObject) {
		this.implementationFormObject = implementationFormObject;
	}

}
