package com.calvodex.sdpod.v3api.workflow.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a workflow rule of a module may hold: the kinds of action it may run and how many.
 */
public class RuleConfig {

	private final String module;
	private final WorkFlowConfig.WorkFlowType workFlowType;
	private final Set<WorkFlowConfig.ActionType> allowedActions;
	private final int maxActions;

	public RuleConfig(String module, WorkFlowConfig.WorkFlowType workFlowType, Set<WorkFlowConfig.ActionType> allowedActions, int maxActions) {
		this.module = module;
		this.workFlowType = workFlowType;
		this.allowedActions = allowedActions == null ? EnumSet.allOf(WorkFlowConfig.ActionType.class) : allowedActions;
		this.maxActions = maxActions;
	}

	/**
	 * The rules of a module and workflow type: every kind of action, at most 50 of them.
	 */
	public static RuleConfig getDefault(String module, WorkFlowConfig.WorkFlowType workFlowType) {
		return new RuleConfig(module, workFlowType, null, 50);
	}

	public String getModule() {
		return module;
	}

	public WorkFlowConfig.WorkFlowType getWorkFlowType() {
		return workFlowType;
	}

	public boolean isActionAllowed(WorkFlowConfig.ActionType actionType) {
		return allowedActions.contains(actionType);
	}

	public int getMaxActions() {
		return maxActions;
	}
}
