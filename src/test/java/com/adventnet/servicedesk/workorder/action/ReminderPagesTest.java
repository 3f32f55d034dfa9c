package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A technician's reminders on their pages (ReminderDisplay.do, AllReminders.do) are the reminders of /api/v3/reminders. */
class ReminderPagesTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startTaskEngine() throws Exception {
        // The task engine with the program's task templates (a reminder of the API is scheduled), and no schedules of its own.
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String api(String method, String path, String input) throws Exception {
        return Webapp.call(method, "/api/v3" + path + (input == null ? "" : "?input_data=" + encode(input)), Webapp.SIGNED_IN, "1");
    }

    @AfterEach
    void removeReminders() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM TaskTable WHERE TASKTEXT LIKE 'ReminderPagesTest%'");
        }
    }

    @Test
    void aReminderAddedOnThePageIsAnOpenReminderOfTheAPIClosedThereFromThePageAndOneOfTheAPIIsListedOnThePage() throws Exception {
        TestDatabase.open();
        String text = "ReminderPagesTest page " + System.nanoTime();
        String added = Webapp.get("/ReminderDisplay.do?submit=" + encode("Reminder display add") + "&date1=" + (System.currentTimeMillis() + 3600000)
                + "&date2=0&remText=" + encode(text));
        assertTrue(added.startsWith("200 ") && added.contains("success"), added);
        long id = (Long) DataAccess.get("TaskTable", new Criteria(Column.getColumn("TaskTable", "TASKTEXT"), text, QueryConstants.EQUAL))
                .getFirstValue("TaskTable", "TASKID");

        String open = api("GET", "/reminders", "{\"list_info\":{\"row_count\":100,\"sort_field\":\"id\",\"sort_order\":\"desc\",\"filter_by\":{\"name\":\"open\"}}}");
        assertTrue(open.startsWith("200 ") && open.contains(text), open);

        assertTrue(Webapp.get("/ReminderDisplay.do?remId=" + id + "&ischeck=Yes").contains("success"));
        String closed = api("GET", "/reminders/" + id, null);
        assertEquals("Closed", new JSONObject(closed.substring(4)).getJSONObject("reminder").getJSONObject("status").getString("internal_name"), closed);

        String fromApi = "ReminderPagesTest API " + System.nanoTime();
        String post = api("POST", "/reminders", "{\"reminder\":{\"summary\":\"" + fromApi + "\",\"date\":{\"value\":" + (System.currentTimeMillis() + 3600000) + "}}}");
        assertTrue(post.startsWith("201 "), post);
        String page = Webapp.get("/AllReminders.do");
        assertTrue(page.contains(fromApi), page);
    }
}
