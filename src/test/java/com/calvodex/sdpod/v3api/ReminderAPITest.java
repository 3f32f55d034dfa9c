package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /api/v3/reminders: BaseReminderHandler, its validator's scheduler (SchedulerHandler) and ScheduledTaskReminder's mail. */
class ReminderAPITest extends APIServletTestBase {

    @TempDir
    static Path home;

    @BeforeAll
    static void startTaskEngine() throws Exception {
        // The task engine with the program's task templates, and no schedules of its own.
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
    }

    @AfterEach
    void removeReminders() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM TaskTable WHERE TASKTEXT LIKE 'Probe reminder%'");
        }
    }

    @Test
    void aReminderIsStoredListedAndMailedToItsOwnerAtItsTime() throws Exception {
        TestMailServer.start();
        if (!DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), administrator, QueryConstants.EQUAL)).containsTable("AaaUserContactInfo")) {
            DataObject contact = DataAccess.constructDataObject();
            Row info = new Row("AaaContactInfo");
            info.set("EMAILID", "administrator@localhost");
            contact.addRow(info);
            Row ofUser = new Row("AaaUserContactInfo");
            ofUser.set("USER_ID", administrator);
            ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
            contact.addRow(ofUser);
            DataAccess.add(contact);
        }
        String summary = "Probe reminder " + System.nanoTime();
        // Due in a minute or so, told at its time (no lead time).
        long date = System.currentTimeMillis() + 61000;
        Response added = call("POST", "/reminders", "{\"reminder\":{\"summary\":\"" + summary + "\",\"date\":{\"value\":" + date + "}}}");
        assertEquals(201, added.code, added.body);
        JSONObject reminder = added.json().getJSONObject("reminder");
        assertEquals("Open", reminder.getJSONObject("status").getString("internal_name"));
        assertEquals(administrator, reminder.getJSONObject("created_by").getLong("id"));
        assertNotNull(reminder.optJSONObject("scheduler"), added.body);

        JSONArray listed = call("GET", "/reminders", "{\"list_info\":{\"row_count\":100}}").json().getJSONArray("reminders");
        boolean found = false;
        for (int i = 0; i < listed.length(); i++) {
            found |= summary.equals(listed.getJSONObject(i).getString("summary"));
        }
        assertTrue(found, listed.toString());

        MimeMessage mail = null;
        for (int i = 0; i < 3 && mail == null; i++) {
            mail = TestMailServer.received("administrator@localhost", summary);
        }
        assertNotNull(mail, "the owner is not told of the reminder " + summary);
    }

    @Test
    void aReminderWhoseTimeHasPassedIsRefused() throws Exception {
        long date = System.currentTimeMillis() + 600000;
        // Told an hour ahead of a time ten minutes away: the telling would be in the past.
        Response refused = call("POST", "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder late\",\"date\":{\"value\":" + date + "},\"remind_before\":3600000}}");
        assertEquals(5002, firstMessage(refused).getInt("status_code"), refused.body);
    }

    @Test
    void aReminderMovedToAnotherTimeIsRescheduledAndOneClosedIsClosed() throws Exception {
        long date = System.currentTimeMillis() + 3600000;
        Response added = call("POST", "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder moved\",\"date\":{\"value\":" + date + "}}}");
        assertEquals(201, added.code, added.body);
        JSONObject reminder = added.json().getJSONObject("reminder");
        long first = reminder.getJSONObject("scheduler").getLong("id");

        Response moved = call("PUT", "/reminders/" + reminder.getLong("id"), "{\"reminder\":{\"date\":{\"value\":" + (date + 3600000) + "}}}");
        assertEquals(200, moved.code, moved.body);
        long second = moved.json().getJSONObject("reminder").getJSONObject("scheduler").getLong("id");
        assertTrue(second != first, moved.body);
        assertEquals(1, DataAccess.get("TaskScheduleReminder", new Criteria(Column.getColumn("TaskScheduleReminder", "TASKID"), reminder.getLong("id"), QueryConstants.EQUAL)).size("TaskScheduleReminder"));

        // Its text alone edited: the schedule stays.
        Response renamed = call("PUT", "/reminders/" + reminder.getLong("id"), "{\"reminder\":{\"summary\":\"Probe reminder renamed\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertEquals(second, renamed.json().getJSONObject("reminder").getJSONObject("scheduler").getLong("id"), renamed.body);

        Response closed = call("PUT", "/reminders/" + reminder.getLong("id") + "/_close", null);
        assertEquals(200, closed.code, closed.body);
        assertEquals("Closed", call("GET", "/reminders/" + reminder.getLong("id"), null).json().getJSONObject("reminder").getJSONObject("status").getString("internal_name"));
    }

    @Test
    void aReminderAddedOnARequestIsListedUnderIt() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Reminded request\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(201, request.code, request.body);
        long woId = request.json().getJSONObject("request").getLong("id");
        long date = System.currentTimeMillis() + 3600000;
        // another reminder of the same user, on no request: not listed under this one
        assertEquals(201, call("POST", "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder of no request\",\"date\":{\"value\":" + date + "}}}").code);
        Response added = call("POST", "/requests/" + woId + "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder of a request\",\"date\":{\"value\":" + date + "}}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("reminder").getLong("id");
        assertEquals(id, DataAccess.get("WorkOrderToTaskTable", new Criteria(Column.getColumn("WorkOrderToTaskTable", "WORKORDERID"), woId, QueryConstants.EQUAL))
                .getFirstValue("WorkOrderToTaskTable", "TASKID"));
        JSONArray listed = call("GET", "/requests/" + woId + "/reminders", null).json().getJSONArray("reminders");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(id, listed.getJSONObject(0).getLong("id"));
    }

    @Test
    void aReminderAddedOnAProblemIsListedUnderIt() throws Exception { // as a change's and a release's, by their link tables
        Response problem = call("POST", "/problems", "{\"problem\":{\"title\":\"Reminded problem " + System.nanoTime() + "\"}}");
        assertEquals(201, problem.code, problem.body);
        long problemId = problem.json().getJSONObject("problem").getLong("id");
        Response added = call("POST", "/problems/" + problemId + "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder of a problem\",\"date\":{\"value\":"
                + (System.currentTimeMillis() + 3600000) + "}}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("reminder").getLong("id");
        assertEquals(id, DataAccess.get("ProblemToTaskTable", new Criteria(Column.getColumn("ProblemToTaskTable", "PROBLEMID"), problemId, QueryConstants.EQUAL))
                .getFirstValue("ProblemToTaskTable", "TASKID"));
        Response another = call("POST", "/problems/" + problemId + "/reminders", "{\"reminder\":{\"summary\":\"Probe reminder of a problem, second\",\"date\":{\"value\":"
                + (System.currentTimeMillis() + 7200000) + "}}}");
        assertEquals(201, another.code, another.body);
        JSONArray listed = call("GET", "/problems/" + problemId + "/reminders", null).json().getJSONArray("reminders");
        assertEquals(2, listed.length(), listed.toString());
        assertEquals(id, listed.getJSONObject(0).getLong("id"));
    }
}
