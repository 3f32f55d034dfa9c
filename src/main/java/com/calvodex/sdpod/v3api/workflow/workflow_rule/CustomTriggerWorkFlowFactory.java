package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Gives the custom triggers of a run's entity: the module's rules of type custom_triggers, read
 * and grouped as business rules are; they run once the change is written.
 */
public class CustomTriggerWorkFlowFactory extends BusinessRuleWorkFlowFactory {

	public CustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		super(workFlowExecutionIO);
	}

	@Override
	protected String getRuleType() {
		return "custom_triggers";
	}

	@Override
	protected WorkFlowConfig.WorkFlowType getWorkFlowType() {
		return WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
	}
}
