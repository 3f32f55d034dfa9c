package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change moved to Release, and the change's approval validator
 * (ChangeApprovalValidator, through ChangeODAPIUtil.hasStageCrossed) reading the place of the change's stage among
 * the stages (change_stage's stage_index): a level for a stage the change has passed is refused; in Release, a
 * downtime's schedule copied to its actual times (copy_scheduled_to_actual, through the 024 DowntimeValidator).
 */
class ChangeStageAPITest extends APIServletTestBase {

    @Test
    void aLevelForAStageTheChangeHasPassedIsRefused() throws Exception {
        String changeId = String.valueOf(ChangeHandlerAPITest.insertChange("Stage walk " + System.nanoTime(), "Submission"));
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
        String changeId = String.valueOf(ChangeHandlerAPITest.insertChange("Downtime copy " + System.nanoTime(), "Submission"));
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

    /** Moves the change to Release and that stage's status (an edit of the change stops at the licence). */
    private void moveToRelease(String changeId) throws Exception {
        TasksAPITest.insert("UPDATE ChangeDetails c SET WFSTAGEID = s.WFSTAGEID, WFSTATUSID = (SELECT MIN(WFSTATUSID) FROM Change_StatusDefinition d"
                + " WHERE d.WFSTAGEID = s.WFSTAGEID) FROM Change_StageDefinition s WHERE s.NAME = 'Release' AND c.CHANGEID = ? RETURNING c.CHANGEID", Long.valueOf(changeId));
        assertEquals("Release", call("GET", "/changes/" + changeId, null).json().getJSONObject("change").getJSONObject("stage").getString("internal_name"));
    }

    private String stageId(String internalName) throws Exception {
        return call("GET", "/change_stages", "{\"list_info\":{\"search_criteria\":{\"field\":\"internal_name\",\"condition\":\"is\",\"value\":\"" + internalName + "\"}}}")
                .json().getJSONArray("change_stages").getJSONObject(0).getString("id");
    }

    private static int status(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }
}
