package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A technician's work timer on a request through /api/v3/requests/{id}/worklog_timers
 * (WorkLogTimerHandler, WorkLogTimerTransformer): one running timer per technician and request.
 */
class WorklogTimerAPITest extends APIServletTestBase {

    @Test
    void aTechnicianRunsOneTimerOnARequestAndStopsIt() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Timer " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");

        Response started = call("POST", "/requests/" + requestId + "/worklog_timers", "{\"worklog_timer\":{\"comment\":\"On the phone\"}}");
        assertEquals(201, started.code, started.body);
        long timerId = started.json().getJSONObject("worklog_timer").getLong("id");
        Response again = call("POST", "/requests/" + requestId + "/worklog_timers", "{\"worklog_timer\":{\"comment\":\"Twice\"}}");
        assertEquals(4008, firstMessage(again).getInt("status_code"), again.body);

        JSONObject timer = call("GET", "/requests/" + requestId + "/worklog_timers/" + timerId, null).json().getJSONObject("worklog_timer");
        assertEquals("On the phone", timer.getString("comment"));
        assertEquals(administrator, timer.getJSONObject("owner").getLong("id"));
        assertTrue(timer.has("elapsed_time"), timer.toString());

        assertEquals(200, call("DELETE", "/requests/" + requestId + "/worklog_timers/" + timerId, null).code);
        assertEquals(0, call("GET", "/requests/" + requestId + "/worklog_timers", "{\"list_info\":{}}").json().getJSONArray("worklog_timers").length());
    }
}
