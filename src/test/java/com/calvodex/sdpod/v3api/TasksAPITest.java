package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Tasks through /api/v3, served by the task handlers (GeneralTaskHandler on TaskHandler for the general tasks,
 * MilestoneHandler and the project's tasks behind the Projects licence).
 */
class TasksAPITest extends APIServletTestBase {

    static long insert(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement insert = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void aRequestsTaskIsNotServedAsAGeneralTask() throws Exception {
        long taskId = insert("INSERT INTO TaskDetails (TITLE, MODULE) VALUES (?, 'request') RETURNING TASKID", "Swap the disk");
        Response refused = call("GET", "/tasks/" + taskId, null);
        assertEquals(400, refused.code, refused.body);
        assertEquals(4001, firstMessage(refused).getInt("status_code"));
        assertEquals("id", firstMessage(refused).getString("field"));
    }

    @Test
    void refusesAMilestoneWhileTheLicenceLacksTheProjectsModule() throws Exception {
        long projectId = insert("INSERT INTO ProjectDetails (TITLE) VALUES (?) RETURNING PROJECTID", "Office move " + System.nanoTime());
        Response refused = call("POST", "/projects/" + projectId + "/milestones", "{\"milestone\":{\"title\":\"Pack the desks\"}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals(4002, firstMessage(refused).getInt("status_code"));
    }
}
