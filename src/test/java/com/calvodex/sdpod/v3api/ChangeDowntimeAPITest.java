package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change's downtime added and read back through /api/v3/changes/{id}/downtimes: ChangeDowntimeHandler over
 * DowntimeHandler, with the change's DowntimeModuleInterface (ChangeDowntimesUtil); listed under "downtimes", as
 * copy_scheduled_to_actual and the OpManager sync read it, and deleted.
 */
class ChangeDowntimeAPITest extends APIServletTestBase {

    @Test
    void addsAChangesDowntimeAndReadsItBack() throws Exception {
        String changeId = String.valueOf(ChangeHandlerAPITest.insertChange("Patch the mail relay " + System.nanoTime(), "Submission"));

        long start = System.currentTimeMillis() + 86_400_000L;
        Response added = call("POST", "/changes/" + changeId + "/downtimes", "{\"change_downtime\":{\"description\":\"Relay down\","
                + "\"downtime_scheduled_start\":{\"value\":\"" + start + "\"},\"downtime_scheduled_end\":{\"value\":\"" + (start + 3_600_000L) + "\"}}}");
        assertEquals(201, added.code, added.body);

        Response list = call("GET", "/changes/" + changeId + "/downtimes", null);
        assertEquals(200, list.code, list.body);
        JSONArray downtimes = list.json().getJSONArray("downtimes");
        assertEquals(1, downtimes.length(), list.body);
        JSONObject downtime = downtimes.getJSONObject(0);
        assertEquals("Relay down", downtime.getString("description"));
        assertEquals(start, downtime.getJSONObject("downtime_scheduled_start").getLong("value"));
        // The change is in Submission, where its schedule is still open: DowntimeValidator sets SCHEDULED_ACTUAL.
        assertEquals("SCHEDULED_ACTUAL", downtime.getString("time_type"));

        // Copying the schedule to the actual times reads the listed downtimes back (under "downtimes") and edits them;
        // before the change reaches Release its actual times are not editable.
        Response copied = call("PUT", "/changes/" + changeId + "/downtimes/_copy_scheduled_to_actual?ids=" + downtime.getString("id"), null);
        assertEquals(400, copied.code, copied.body);
        assertEquals(4009, copied.json().getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getInt("status_code"), copied.body);
        Response deleted = call("DELETE", "/changes/" + changeId + "/downtimes/" + downtime.getString("id"), null);
        assertEquals(200, deleted.code, deleted.body);
        Response after = call("GET", "/changes/" + changeId + "/downtimes", null);
        assertEquals(0, after.json().getJSONArray("downtimes").length(), after.body);

        call("PUT", "/changes/" + changeId + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, call("DELETE", "/changes/" + changeId, null).code);
    }
}
