package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * An action of a workflow as its dispatcher runs it; each kind of action adds its own details.
 */
public interface ActionDetail {

	WorkFlowConfig.ActionType getActionType();
}
