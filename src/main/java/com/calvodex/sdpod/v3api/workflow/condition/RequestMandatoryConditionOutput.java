/*
 * Holds the results of the mandatory-field checks for one request workflow run: open tasks, open
 * checklists, unclosed dependency and child requests, and a cached template field map. The closure
 * flags default to false.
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
    public JSONArray child_requests = new JSONArray();

}
