package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.helpdesk.task.CleanupScheduleTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migrations and the clean-up that the server schedules, run on the program's settings (by the scheduler with
 * ScheduledTasksTest's runOnItsSchedule, or as the scheduler runs the task), checked by the rows they change.
 */
class MigrationTasksTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    private static Object value(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement select = connection.prepareStatement(sql)) {
            select.setLong(1, id);
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? row.getObject(1) : null;
            }
        }
    }

    @Test
    void aTasksPlainWorklogDescriptionIsEncodedOnce(@TempDir Path home) throws Exception {
        long chargeId;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (ResultSet max = connection.createStatement().executeQuery("SELECT COALESCE(MAX(CHARGEID), 0) FROM ChargesTable")) {
                max.next();
                // Only the worklog added here is after the last one done.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_CHARGEID", "TaskWorklogDescEncode", String.valueOf(max.getLong(1)));
            }
            try (PreparedStatement charge = connection.prepareStatement("INSERT INTO ChargesTable (DESCRIPTION) VALUES (?) RETURNING CHARGEID")) {
                charge.setString(1, "Cable <5m> & plug\nreplaced");
                try (ResultSet row = charge.executeQuery()) {
                    row.next();
                    chargeId = row.getLong(1);
                }
            }
            try (PreparedStatement task = connection.prepareStatement("INSERT INTO TaskDetails (TITLE, MODULE) VALUES ('Swap the cable', 'general') RETURNING TASKID");
                 ResultSet row = task.executeQuery()) {
                row.next();
                try (PreparedStatement link = connection.prepareStatement("INSERT INTO TaskToCharge (TASKID, CHARGEID) VALUES (?, ?)")) {
                    link.setLong(1, row.getLong(1));
                    link.setLong(2, chargeId);
                    link.executeUpdate();
                }
            }
        }
        try {
            ScheduledTasksTest.runOnItsSchedule(home, "TaskWorklogDescEncode", "TaskWorklogDescEncodeTemplate",
                    () -> !"Cable <5m> & plug\nreplaced".equals(value("SELECT DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", chargeId)));
            assertEquals("Cable &lt;5m&gt; &amp; plug&#xa;replaced", value("SELECT DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", chargeId));
        } finally {
            GlobalConfigUtil.getInstance().deleteGlobalconfigRow("LAST_CHARGEID", "TaskWorklogDescEncode");
        }
    }

    @Test
    void theDailyCleanUpPostsTheOverviewQueriesNotYetPosted() throws Exception {
        StringBuilder received = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        long recordId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement query = connection.prepareStatement("INSERT INTO OverviewData (TECHNICIAN_EMAIL, FORM_MESSAGE, POSTED_FLAG) VALUES ('it@example.com', ?, false) RETURNING RECORD_ID")) {
            query.setString(1, "A demo of the CMDB " + System.nanoTime());
            try (ResultSet row = query.executeQuery()) {
                row.next();
                recordId = row.getLong(1);
            }
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("POST_URL", "Product_Overview", "http://127.0.0.1:" + server.getAddress().getPort() + "/overview");
        try {
            new CleanupScheduleTask().executeTask(null);
            assertEquals(Boolean.TRUE, value("SELECT POSTED_FLAG FROM OverviewData WHERE RECORD_ID = ?", recordId));
            assertTrue(received.toString().contains("businessEmail=it%40example.com"), received.toString());
        } finally {
            server.stop(0);
            GlobalConfigUtil.getInstance().deleteGlobalconfigRow("POST_URL", "Product_Overview");
        }
    }
}
