package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

/**
 * One run of an entity's workflows: the entity (and the base entity it runs under), its data
 * before and after the change (bindings), who set the run off, the operation and events that
 * did, and what the run gathers (operations applied, history, the mandatory-field check's
 * output).
 */
public class WorkFlowExecutionIO {

	public String baseEntityName;
	public final WorkFlowConfig.WorkFlowInvocationType invocationType;
	public final EntityDOHolder bindings;
	public Long baseEntityID;
	public Long entityID;
	public EntityOperation entityOperation;
	public WorkFlowConfig.WorkFlowType workFlowType;
	public Long loginUserID;
	public Long workFlowInvokerUserID;
	public boolean persistHistory = true;
	public Boolean executeAllJobsInSameThread = Boolean.FALSE;
	public Optional<Object> mandatoryConditionOutputObject = Optional.empty();
	private final WorkFlowConfig workFlowConfig;
	private final WorkFlowConfig.ActionConfig actionConfig;
	private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
	private Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
	private Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();
	private final List<Map.Entry<Stack<WorkFlowOperationInfo.OperationDetail>, ActionDetail>> postDBActions = new ArrayList<>();

	public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig workFlowConfig) {
		this.baseEntityName = baseEntityName;
		this.invocationType = invocationType;
		this.bindings = bindings;
		this.workFlowConfig = workFlowConfig;
		this.actionConfig = null;
	}

	public WorkFlowExecutionIO(String baseEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig.ActionConfig actionConfig) {
		this.baseEntityName = baseEntityName;
		this.invocationType = invocationType;
		this.bindings = bindings;
		this.workFlowConfig = null;
		this.actionConfig = actionConfig;
	}

	public WorkFlowConfig getWorkFlowConfig() {
		return workFlowConfig;
	}

	public WorkFlowConfig.ActionConfig getActionConfig() {
		return actionConfig;
	}

	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
		return workFlowOperationInfo;
	}

	public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {
		this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
	}

	public Optional<WorkFlowHistory> getWorkFlowHistory() {
		return workFlowHistory;
	}

	public void setWorkFlowHistory(WorkFlowHistory workFlowHistory) {
		this.workFlowHistory = Optional.ofNullable(workFlowHistory);
	}

	public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents() {
		return currentWorkFlowEvents;
	}

	public void setCurrentWorkFlowEvents(List<WorkFlowEvent> events) {
		this.currentWorkFlowEvents = Optional.ofNullable(events);
	}

	/**
	 * The actions that the rules applied before the write left for after it (a notification, a
	 * script), each with the operations (rule group, rule) it was applied under.
	 */
	public List<Map.Entry<Stack<WorkFlowOperationInfo.OperationDetail>, ActionDetail>> getPostDBActions() {
		return postDBActions;
	}
}
