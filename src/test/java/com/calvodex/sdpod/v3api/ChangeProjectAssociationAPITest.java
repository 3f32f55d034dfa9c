package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A change's projects (/api/v3/changes/{id}/projects, ChangeProjectAssociationHandler), behind the Projects licence. */
class ChangeProjectAssociationAPITest extends APIServletTestBase {

    @Test
    void refusesAChangesProjectsWhileTheLicenceLacksTheProjectsModule() throws Exception {
        long changeId = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Move the racks " + System.nanoTime());
        try {
            Response refused = call("GET", "/changes/" + changeId + "/projects", null);
            assertEquals(403, refused.code, refused.body);
            assertEquals(4002, firstMessage(refused).getInt("status_code"));
        } finally {
            TasksAPITest.insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", changeId);
        }
    }
}
