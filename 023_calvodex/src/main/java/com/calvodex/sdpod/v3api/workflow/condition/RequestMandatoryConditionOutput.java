/*
 * Mutable result holder for request mandatory-field checks. It records which tasks, checklists or
 * dependency requests are still open, and caches the template field JSON for the run.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMandatoryConditionOutput {

	public Boolean isDependencyReqClosedFailure = false;
	public Boolean isAssociatedTasksClosed = false;
	public ArrayList openTasksList = new ArrayList();
	public Boolean isAssociatedChecklistsClosed = false;
	public ArrayList openChecklistsList = new ArrayList();
	public JSONArray depends_on_requests = new JSONArray();

	public JSONObject templateFieldsJSON;
	
}
