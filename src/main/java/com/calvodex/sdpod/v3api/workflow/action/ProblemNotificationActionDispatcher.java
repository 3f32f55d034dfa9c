package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the notifications of the problems' workflows.
 */
public class ProblemNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {

	public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
		super(workFlowExecutionIO, module, jsonFromExternalScript);
	}

	@Override
	protected String getNotificationModuleName() {
		return "Problem";
	}
}
