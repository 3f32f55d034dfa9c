package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scheduled request (a preventive maintenance task, SWorkOrder 9913301) bound in the help desk to a schedule of
 * its own and run by the scheduler (ScheduledRequestTemplate, ScheduledRequestTask, through PMTaskUtil and the
 * request API): a request with its title, by its requester, mapped to the scheduled one; and a monthly schedule on
 * a weekday saved from /ScheduleRequest.do (ScheduleRequestAction) with its day.
 */
class ScheduledRequestTaskTest {

    private static void execute(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void theSchedulerAddsTheScheduledRequest(@TempDir Path home) throws Exception {
        TestDatabase.open();
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        long scheduled = 9913301L;
        String schedule = "ScheduledRequestTaskTestSchedule";
        long requester;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")) {
                rs.next();
                requester = rs.getLong(1);
            }
            execute(c, "DELETE FROM PMTaskToWorkOrder WHERE SWORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrder WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrderStates WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SReqTask_Input WHERE WORKORDERID = ?", scheduled);
            execute(c, "INSERT INTO SWorkOrder (WORKORDERID, REQUESTERID, TITLE, DESCRIPTION, IS_CATALOG_TEMPLATE) VALUES (?, ?, 'Monthly backup check', 'Check the backups', false)", scheduled, requester);
            execute(c, "INSERT INTO SWorkOrderStates (WORKORDERID) VALUES (?)", scheduled);
        }
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(),
                conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        // a periodic schedule stored and bound as the page stores and binds it (ScheduleRequestAction), first run two
        // seconds on
        DataObject scheduleDO = DataAccess.constructDataObject();
        Row row = new Row("Schedule");
        row.set("SCHEDULE_NAME", schedule);
        scheduleDO.addRow(row);
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", row.get("SCHEDULE_ID"));
        periodic.set("START_DATE", System.currentTimeMillis() + 2000);
        periodic.set("TIME_PERIOD", 24L);
        periodic.set("UNIT_OF_TIME", "Hours");
        scheduleDO.addRow(periodic);
        DataAccess.add(scheduleDO);
        Long instance;
        try {
            instance = (Long) CalendarScheduler.enableTaskInputForSchedule(schedule, "ScheduledRequestTemplate", "CommonActivities")
                    .getFirstValue("Task_Input", "INSTANCE_ID");
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                execute(c, "INSERT INTO SReqTask_Input (INSTANCE_ID, WORKORDERID) VALUES (?, ?)", instance, scheduled);
            }
        } finally {
            MDHThreadLocal.remove();
        }

        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = c.prepareStatement("SELECT w.TITLE, w.REQUESTERID FROM PMTaskToWorkOrder m JOIN WorkOrder w ON w.WORKORDERID = m.WORKORDERID WHERE m.SWORKORDERID = ?")) {
            read.setLong(1, scheduled);
            boolean added = false;
            for (long end = System.currentTimeMillis() + 20000; !added && System.currentTimeMillis() < end; Thread.sleep(200)) {
                try (ResultSet rs = read.executeQuery()) {
                    added = rs.next();
                    if (added) {
                        assertEquals("Monthly backup check", rs.getString(1));
                        assertEquals(requester, rs.getLong(2));
                    }
                }
            }
            Scheduler.getInstance().setScheduledTaskAdminStatus(schedule, "ScheduledRequestTemplate", 4);
            assertTrue(added, "no request was added from the scheduled request");
            execute(c, "DELETE FROM SReqTask_Input WHERE INSTANCE_ID = ?", instance);
            execute(c, "DELETE FROM SWorkOrderStates WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrder WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM Task_Input WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)", schedule);
            execute(c, "DELETE FROM Periodic WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)", schedule);
            execute(c, "DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", schedule);
        }
    }

    @Test
    void aMonthlyScheduleOnAWeekdayIsSavedFromThePage() throws Exception {
        TestDatabase.open();
        String title = "Weekday check " + System.nanoTime();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long template;
            try (ResultSet rs = c.createStatement().executeQuery("SELECT TEMPLATEID FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request'")) {
                rs.next();
                template = rs.getLong(1);
            }
            String saved = admin.send("POST", "/ScheduleRequest.do", "sdpcsrfparam=t0k3n&save=Save&reqTemplate=" + template
                    + "&reqName=administrator&description=Check&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&scheduleType=Monthly&weekOrDay=WeekDay&dayOfWeek=2&selectedMonths=0&monthlyHours=9&monthlyMinutes=0");
            assertTrue(saved.startsWith("200 "), saved);
            long scheduled;
            try (PreparedStatement read = c.prepareStatement("SELECT WORKORDERID FROM SWorkOrder WHERE TITLE = ?")) {
                read.setString(1, title);
                try (ResultSet rs = read.executeQuery()) {
                    assertTrue(rs.next(), "no scheduled request saved");
                    scheduled = rs.getLong(1);
                }
            }
            try (PreparedStatement read = c.prepareStatement("SELECT c.DAY_OF_WEEK FROM Calendar c JOIN Schedule s ON s.SCHEDULE_ID = c.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?")) {
                read.setString(1, "ScheduledRequest" + scheduled + "_1");
                try (ResultSet rs = read.executeQuery()) {
                    assertTrue(rs.next(), "no schedule saved");
                    assertEquals(2, rs.getInt(1));
                }
            } finally {
                admin.send("POST", "/ScheduleRequest.do", "sdpcsrfparam=t0k3n&mode=delete&id=" + scheduled);
            }
        }
    }
}
