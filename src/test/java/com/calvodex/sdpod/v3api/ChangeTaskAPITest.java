package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A change's tasks (/api/v3/changes/{id}/tasks, entity change_task, ChangeTaskHandler): the handler authorizes each by
 * the permissions of the task's change stage, which the change's licence gates; without the Change module nothing is
 * added or listed.
 */
class ChangeTaskAPITest extends APIServletTestBase {

    @Test
    void aChangesTasksAreRefusedWhileTheLicenceLacksTheChangeModule() throws Exception {
        long changeId = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE, WFSTAGEID) SELECT ?, WFSTAGEID FROM Change_StageDefinition WHERE NAME = 'Planning' RETURNING CHANGEID", "Patch the routers " + System.nanoTime());
        try {
            Response added = call("POST", "/changes/" + changeId + "/tasks", "{\"change_task\":{\"title\":\"Back up the configuration\"}}");
            // The stage's permissions are read under the change's licence, which refuses (a failure, 4004).
            assertEquals(4004, firstMessage(added).getInt("status_code"), added.body);
            Response listed = call("GET", "/changes/" + changeId + "/tasks", "{\"list_info\":{}}");
            assertEquals(4004, firstMessage(listed).getInt("status_code"), listed.body);
            assertEquals(0L, TasksAPITest.insert("SELECT COUNT(*) FROM ChangeToTaskDetails WHERE CHANGEID = ?", changeId));
        } finally {
            TasksAPITest.insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", changeId);
        }
    }
}
