package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What a call hands to the workflows its change sets off (kept in the request as the transient
 * value WORKFLOW_TRANSIENT_OBJECT): the internal event that caused the change, the history to
 * write into, the workflows to skip and the checks to relax.
 */
public class WorkFlowTransientObject {

	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
	public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
	public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
	public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	private final List<WorkFlowConfigTypes> skipWorkFlowList = new ArrayList<>();

	/**
	 * A workflow type the change does not set off.
	 */
	public void addToSkipWorkFlowList(com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType workFlowType) {
		skipWorkFlowList.add(new WorkFlowConfigTypes(workFlowType));
	}

	public boolean isWorkFlowSkipped(com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType workFlowType) {
		return skipWorkFlowList.stream().anyMatch(type -> type.workFlowType == workFlowType);
	}

	private static final class WorkFlowConfigTypes {
		final com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType workFlowType;

		WorkFlowConfigTypes(com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType workFlowType) {
			this.workFlowType = workFlowType;
		}
	}

	private Boolean fromApprovalAction = Boolean.FALSE;

	public Boolean isFromApprovalAction() {
		return fromApprovalAction;
	}

	private Boolean invokedFromPostDBWorkFlow = Boolean.FALSE;

	public Boolean getInvokedFromPostDBWorkFlow() {
		return invokedFromPostDBWorkFlow;
	}

	private String referenceModule;

	public String getReferenceModule() {
		return referenceModule;
	}

	public void setReferenceModule(String referenceModule) {
		this.referenceModule = referenceModule;
	}

	private Boolean skipFlowMandatoryValidation = Boolean.FALSE;

	public Boolean getSkipFlowMandatoryValidation() {
		return skipFlowMandatoryValidation;
	}

	public void setSkipFlowMandatoryValidation(Boolean skipFlowMandatoryValidation) {
		this.skipFlowMandatoryValidation = skipFlowMandatoryValidation;
	}

}
