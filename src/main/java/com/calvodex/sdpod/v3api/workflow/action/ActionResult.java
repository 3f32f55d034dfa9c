package com.calvodex.sdpod.v3api.workflow.action;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What an action of a workflow did: whether it failed, its message, its result as JSON, and
 * further details by name (the operations an external action returned, ...).
 */
public class ActionResult {

	public boolean isActionFailed;
	public String actionResultMessage;
	public JSONObject actionResultJSON;
	public final Map<String, Object> additionalInfo = new HashMap<>();

	public ActionResult() {
	}

	public ActionResult(boolean isActionFailed, String actionResultMessage) {
		this.isActionFailed = isActionFailed;
		this.actionResultMessage = actionResultMessage;
	}
}
