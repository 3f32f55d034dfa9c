package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change moved through its stages by an edit of its stage and status, and the change's approval validator
 * (ChangeApprovalValidator, through ChangeODAPIUtil.hasStageCrossed) reading the place of the change's stage among
 * the stages (change_stage's stage_index): a level for a stage the change has passed is refused; in Release, a
 * downtime's schedule copied to its actual times (copy_scheduled_to_actual, through the 024 DowntimeValidator).
 */
class ChangeStageAPITest extends APIServletTestBase {

    @Test
    void aLevelForAStageTheChangeHasPassedIsRefused() throws Exception {
        Response change = call("POST", "/changes", "{\"change\":{\"title\":\"Stage walk " + System.nanoTime() + "\"}}");
        assertEquals(201, change.code, change.body);
        String changeId = change.json().getJSONObject("change").getString("id");
        String submissionLevel = "{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":\"" + stageId("Submission")
                + "\"},\"rule\":{\"type\":\"percent\",\"value\":\"50\"},\"approvals\":[{\"approver\":{\"id\":\"" + administrator + "\"}}]}}";

        // In Submission the level passes the validator and stops at the change module's licence (not enabled here).
        assertEquals(4004, status(call("POST", "/changes/" + changeId + "/approval_levels", submissionLevel)));

        moveToRelease(changeId);

        Response refused = call("POST", "/changes/" + changeId + "/approval_levels", submissionLevel);
        assertEquals(4201, status(refused), refused.body);

        call("PUT", "/changes/" + changeId + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, call("DELETE", "/changes/" + changeId, null).code);
    }

    @Test
    void aDowntimesScheduleIsCopiedToItsActualTimesInRelease() throws Exception {
        Response change = call("POST", "/changes", "{\"change\":{\"title\":\"Downtime copy " + System.nanoTime() + "\"}}");
        assertEquals(201, change.code, change.body);
        String changeId = change.json().getJSONObject("change").getString("id");
        long start = System.currentTimeMillis() + 86_400_000L;
        Response added = call("POST", "/changes/" + changeId + "/downtimes", "{\"change_downtime\":{\"description\":\"Relay down\","
                + "\"downtime_scheduled_start\":{\"value\":\"" + start + "\"},\"downtime_scheduled_end\":{\"value\":\"" + (start + 3_600_000L) + "\"}}}");
        assertEquals(201, added.code, added.body);
        String downtime = "/changes/" + changeId + "/downtimes/" + added.json().getJSONObject("change_downtime").getString("id");

        moveToRelease(changeId);
        // No deployment schedule: the downtime's own schedule becomes the deployment's and the downtime's actual times.
        Response copied = call("PUT", "/changes/" + changeId + "/downtimes/_copy_scheduled_to_actual?ids=" + added.json().getJSONObject("change_downtime").getString("id"), null);
        assertEquals(200, copied.code, copied.body);
        JSONObject actual = call("GET", downtime, null).json().getJSONObject("change_downtime");
        assertEquals(start, actual.getJSONObject("downtime_actual_start").getLong("value"));
        assertEquals(start + 3_600_000L, actual.getJSONObject("deployment_actual_end").getLong("value"));

        call("PUT", "/changes/" + changeId + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, call("DELETE", "/changes/" + changeId, null).code);
    }

    /** Moves the change to Release by an edit of its stage and that stage's status. */
    private void moveToRelease(String changeId) throws Exception {
        Response moved = call("PUT", "/changes/" + changeId, "{\"change\":{\"stage\":{\"internal_name\":\"Release\"},\"status\":{\"id\":\""
                + call("GET", "/change_statuses", "{\"list_info\":{\"search_criteria\":{\"field\":\"stage.internal_name\",\"condition\":\"is\",\"value\":\"Release\"}}}")
                        .json().getJSONArray("change_statuses").getJSONObject(0).getString("id") + "\"}}}");
        assertEquals(200, moved.code, moved.body);
        assertEquals("Release", moved.json().getJSONObject("change").getJSONObject("stage").getString("internal_name"));
    }

    private String stageId(String internalName) throws Exception {
        return call("GET", "/change_stages", "{\"list_info\":{\"search_criteria\":{\"field\":\"internal_name\",\"condition\":\"is\",\"value\":\"" + internalName + "\"}}}")
                .json().getJSONArray("change_stages").getJSONObject(0).getString("id");
    }

    private static int status(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }
}
