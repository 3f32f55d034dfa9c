package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A solution's Zia vector search schedule (AIConfigUtil, ZiaSolVecSearchTemplate), dropped with the solution by ZiaVectorSearchListener. */
class ZiaVectorSearchListenerTest extends APIServletTestBase {

    private static int schedules(String name) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?")) {
            count.setString(1, name);
            try (ResultSet row = count.executeQuery()) {
                row.next();
                return row.getInt(1);
            }
        }
    }

    @AfterAll
    static void signOut() {
        inDefaultHelpdesk = false;
    }

    @Test
    void aDeletedSolutionsVectorScheduleIsDropped(@TempDir Path home) throws Exception {
        // The task engine with the program's task templates, and no schedules of its own.
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        SolutionAPITest.signedInAsTechnician();
        long topicId = System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement topic = connection.prepareStatement("INSERT INTO KB_Topics (TOPICID, TOPICNAME, SOLUTION_COUNT) VALUES (?, ?, 0)")) {
            topic.setLong(1, topicId);
            topic.setString(2, "Printers " + topicId);
            topic.executeUpdate();
        }
        Response added = call("POST", "/solutions", "{\"solution\":{\"title\":\"Unjam a printer " + topicId + "\",\"description\":\"Open tray 2\",\"topic\":{\"id\":" + topicId + "}}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("solution").getString("id");
        String schedule = "ZiaSolVecSearchTask_" + id;
        assertEquals(0, schedules(schedule), "an unapproved solution is not searched");

        // Its vectors scheduled, as an approved public solution's are (the once-only ZiaSolVecSearchTemplate).
        AIConfigUtil.addVectorSolutionSearchSchedule(id);
        assertEquals(1, schedules(schedule));

        assertEquals(200, call("DELETE", "/solutions/" + id, null).code);
        assertEquals(0, schedules(schedule));
    }
}
