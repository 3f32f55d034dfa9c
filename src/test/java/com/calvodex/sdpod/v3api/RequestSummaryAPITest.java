package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request's summary, /api/v3/requests/{id}/summary (WorkOrderSummaryHandler): its counts of
 * notes and tasks, all or those asked for.
 */
class RequestSummaryAPITest extends APIServletTestBase {

    @Test
    void aRequestsSummaryCountsItsNotesAndTasks() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Summary " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        assertEquals(201, call("POST", "/requests/" + requestId + "/notes", "{\"request_note\":{\"description\":\"Called the user\"}}").code);
        assertEquals(201, call("POST", "/requests/" + requestId + "/tasks", "{\"request_task\":{\"title\":\"Order the laptop\"}}").code);

        Response all = call("GET", "/requests/" + requestId + "/summary", null);
        assertEquals(200, all.code, all.body);
        JSONObject summary = all.json().getJSONObject("request_summary");
        assertEquals(1, summary.getInt("note_count"), all.body);
        assertEquals(1, summary.getInt("task_total_count"), all.body);
        assertEquals(0, summary.getInt("task_completed_count"), all.body);
        assertEquals(1, summary.getInt("task_pending_count"), all.body);
        assertFalse(summary.has("has_pending_dependency"), "a single request's summary leaves the dependencies to the bulk one");

        Response some = call("GET", "/requests/" + requestId + "/summary", "{\"list_info\":{\"fields_required\":[\"task_pending_count\",\"note_count\"]}}");
        JSONObject asked = some.json().getJSONObject("request_summary");
        assertEquals(1, asked.getInt("task_pending_count"), some.body);
        assertFalse(asked.has("note_count"), "only the fields of the bulk summary are taken from fields_required");

        assertFalse(call("GET", "/requests/" + requestId, null).json().getJSONObject("request").has("summary"));
    }
}
