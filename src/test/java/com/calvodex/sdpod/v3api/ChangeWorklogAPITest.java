package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change's worklogs (/api/v3/changes/{id}/worklogs, entity change_worklog, the name ChangeHandler's history hooks and
 * ChangeSummaryHandler call it by): added under the change (ChangeToCharge), listed with the change as their associated
 * entity (WorklogTransformer), and written to the change's history.
 */
class ChangeWorklogAPITest extends APIServletTestBase {

    @Test
    void aWorklogAddedUnderAChangeIsListedAndInItsHistory() throws Exception {
        long change = ChangeHandlerAPITest.insertChange("Rack the switches " + System.nanoTime(), "Planning");
        long now = System.currentTimeMillis();
        Response added = call("POST", "/changes/" + change + "/worklogs", "{\"change_worklog\":{\"description\":\"Racked\",\"owner\":{\"id\":"
                + administrator + "},\"start_time\":{\"value\":\"" + (now - 3_600_000L) + "\"},\"end_time\":{\"value\":\"" + now + "\"}}}");
        assertEquals(201, added.code, added.body);
        assertEquals(1L, TasksAPITest.insert("SELECT COUNT(*) FROM ChangeToCharge WHERE CHANGEID = ?", change));

        JSONObject listed = call("GET", "/changes/" + change + "/worklogs", null).json().getJSONArray("change_worklogs").getJSONObject(0);
        assertEquals("change", listed.getString("associated_entity"), listed.toString());
        Response history = call("GET", "/changes/" + change + "/_history", null);
        assertEquals("add_changeworklog", history.json().getJSONArray("history").getJSONObject(0).getString("operation"), history.body);

        call("PUT", "/changes/" + change + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, call("DELETE", "/changes/" + change, null).code);
    }
}
