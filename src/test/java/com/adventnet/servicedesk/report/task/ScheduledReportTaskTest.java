package com.adventnet.servicedesk.report.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.Webapp;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report scheduled on the schedules' page (/ReportScheduler.do) by the administrator signed in (his reports' roles),
 * its schedule's task (ScheduledReportTask) bound by the task scheduler under an id of its own (not one of an earlier
 * start's tasks), shown again on its edit page, and run: the report mailed as a CSV attachment; a schedule deleted on the
 * page is not run.
 */
class ScheduledReportTaskTest {

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void aReportScheduledOnItsPageIsMailedWithItsRows(@TempDir Path home) throws Exception {
        TestDatabase.open();
        TestMailServer.start();
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        // a task of an earlier start, whose id the schedules made after this start must not take
        long earlier;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet last = connection.createStatement().executeQuery("SELECT COALESCE(MAX(INSTANCE_ID), 0) + 1000 FROM Task_Input")) {
            last.next();
            earlier = last.getLong(1);
        }
        execute("INSERT INTO Task_Input (INSTANCE_ID, ADMIN_STATUS) VALUES (?, 4)", earlier);
        Scheduler.getInstance().start(home.toFile());
        String title = "Scheduled report task " + System.nanoTime();
        long task;
        long module;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO TaskDetails (TITLE, CREATEDDATE) VALUES (?, ?) RETURNING TASKID");
             PreparedStatement select = connection.prepareStatement("SELECT MODULE_ID FROM Report_Modules WHERE MODULE_NAME = 'sdp.reports.tasks'")) {
            insert.setString(1, title);
            insert.setLong(2, System.currentTimeMillis());
            try (ResultSet added = insert.executeQuery(); ResultSet modules = select.executeQuery()) {
                added.next();
                task = added.getLong(1);
                modules.next();
                module = modules.getLong(1);
            }
        }
        String encoded = URLEncoder.encode(title, StandardCharsets.UTF_8);
        Webapp.Session browser = new Webapp.Session(null);
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        browser.send("GET", "/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID=" + module, null);
        browser.send("GET", "/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=14", null);
        String folder = browser.send("GET", "/CustomReportHandler.do?module=create_new_folder&folder_desc=Tasks&folder_name=" + encoded, null).substring(4);
        String saved = browser.send("GET", "/CustomReportHandler.do?module=save_report_as&reportName=" + encoded + "&desc=Tasks&ispublic=false&folderId="
                + folder + "&folder_id=" + folder, null);
        String reportId = saved.substring("200 success_".length()).trim();
        Criteria ours = new Criteria(Column.getColumn("ReportScheduleTask", "REPORTID"), Long.valueOf(reportId), QueryConstants.EQUAL);
        try {
            String scheduled = browser.send("GET", "/ReportScheduler.do?mode=save&reportName=" + reportId + "&scheduleType=Once&onceDate="
                    + LocalDate.now().plusDays(1) + "&onceHours=9&onceMinutes=0&to=reports@localhost&format=CSV&message=Weekly&subject=" + encoded, null);
            assertEquals("200 Schedule information saved successfully!!!", scheduled);
            Row schedule = DataAccess.get("ReportScheduleTask", ours).getFirstRow("ReportScheduleTask");
            assertNotNull(schedule.get("TASKID"), "the schedule has no id to be read by");
            assertTrue((Long) schedule.get("INSTANCE_ID") > earlier, "the schedule took the id of an earlier start's task");
            String edited = browser.send("GET", "/ReportScheduler.do?mode=edit&instance_id=" + schedule.get("INSTANCE_ID"), null);
            assertTrue(edited.contains("onceHours=9,") && edited.contains("onceMinutes=0,"), edited);

            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            try {
                Scheduler.getInstance().executeAsynchronously(ScheduledReportTask.class.getName(), 0, DataAccess.get("Task_Input",
                        new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), schedule.get("INSTANCE_ID"), QueryConstants.EQUAL)), null, null, null, null);
            } finally {
                MDHThreadLocal.remove();
            }
            MimeMessage mail = TestMailServer.received("reports@localhost", title);
            assertNotNull(mail, "the scheduled report is not mailed");
            Multipart parts = (Multipart) mail.getContent();
            String attached = "";
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                if (part.getFileName() != null) {
                    attached = new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            assertTrue(attached.contains(task + "," + title), attached);
            assertEquals(1L, (long) DataAccess.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Reports", QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "ReportID : " + reportId + "\n*", QueryConstants.LIKE))).size("ErrorLog"), "the report's run is not in the system log");

            // a schedule deleted on the page before its time is not run (saved a second on: a schedule's name holds the second
            // it is saved in, and two of one report in the same second would share it); its minute is ten seconds or more away, so
            // that it is not due before the page deletes it
            Thread.sleep(1000);
            LocalDateTime next = LocalDateTime.now().plusSeconds(70).withSecond(0).withNano(0);
            browser.send("GET", "/ReportScheduler.do?mode=save&reportName=" + reportId + "&scheduleType=Once&onceDate=" + next.toLocalDate()
                    + "&onceHours=" + next.getHour() + "&onceMinutes=" + next.getMinute() + "&to=reports@localhost&format=CSV&subject=Deleted+" + encoded, null);
            Object deleted = DataAccess.get("ReportScheduleTask", new Criteria(Column.getColumn("ReportScheduleTask", "SUBJECT"), "Deleted " + title,
                    QueryConstants.EQUAL)).getFirstValue("ReportScheduleTask", "INSTANCE_ID");
            assertEquals("200 true", browser.send("GET", "/ReportScheduler.do?mode=delete&instance_id=" + deleted, null));
            Thread.sleep(Duration.between(LocalDateTime.now(), next).toMillis() + 5000);
            for (MimeMessage received : TestMailServer.start().getReceivedMessagesForDomain("reports@localhost")) {
                assertFalse(received.getSubject().startsWith("Deleted"), "a deleted schedule's report is mailed");
            }
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus((String) DataAccess.get("ReportScheduleTask", ours).getFirstValue("ReportScheduleTask", "SCHEDULENAME"),
                    "ScheduledReportTemplate", 4);
            DataAccess.delete(ours);
            browser.send("GET", "/CustomReportHandler.do?module=delete_report&report_id=" + reportId, null);
            browser.send("GET", "/CustomReportHandler.do?module=delete_folder&folder_id=" + folder, null);
            execute("DELETE FROM TaskDetails WHERE TASKID = ?", task);
            execute("DELETE FROM Task_Input WHERE INSTANCE_ID = ?", earlier);
        }
    }

    @Test
    void aMonthlyScheduleOnAWeekdayIsSavedOnThatWeekday(@TempDir Path home) throws Exception {
        TestDatabase.open();
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        String title = "Monthly report " + System.nanoTime();
        String encoded = URLEncoder.encode(title, StandardCharsets.UTF_8);
        Webapp.Session browser = new Webapp.Session(null);
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        long module;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet modules = connection.createStatement().executeQuery("SELECT MODULE_ID FROM Report_Modules WHERE MODULE_NAME = 'sdp.reports.tasks'")) {
            modules.next();
            module = modules.getLong(1);
        }
        // from the reports' home, which forgets the report the designer ran before
        browser.send("GET", "/CustomReportHandler.do", null);
        browser.send("GET", "/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID=" + module, null);
        browser.send("GET", "/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=14", null);
        String folder = browser.send("GET", "/CustomReportHandler.do?module=create_new_folder&folder_desc=Tasks&folder_name=" + encoded, null).substring(4);
        String saved = browser.send("GET", "/CustomReportHandler.do?module=save_report_as&reportName=" + encoded + "&desc=Tasks&ispublic=false&folderId="
                + folder + "&folder_id=" + folder, null);
        String reportId = saved.substring("200 success_".length()).trim();
        Criteria ours = new Criteria(Column.getColumn("ReportScheduleTask", "REPORTID"), Long.valueOf(reportId), QueryConstants.EQUAL);
        try {
            // on a weekday, Monday (2), in January (0), at nine
            String scheduled = browser.send("GET", "/ReportScheduler.do?mode=save&reportName=" + reportId + "&scheduleType=Monthly&weekOrDay=WeekDay"
                    + "&dayOfWeek=2&selectedMonths=0&monthlyHours=9&monthlyMinutes=0&to=reports@localhost&format=CSV&subject=" + encoded, null);
            assertEquals("200 Schedule information saved successfully!!!", scheduled);
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement read = connection.prepareStatement("SELECT c.DAY_OF_WEEK FROM Calendar c JOIN Schedule s ON s.SCHEDULE_ID = c.SCHEDULE_ID"
                         + " WHERE s.SCHEDULE_NAME LIKE ?")) {
                // (a composite schedule: its parts' names begin with its own)
                read.setString(1, DataAccess.get("ReportScheduleTask", ours).getFirstValue("ReportScheduleTask", "SCHEDULENAME") + "%");
                try (ResultSet day = read.executeQuery()) {
                    assertTrue(day.next(), "no schedule saved");
                    assertEquals(2, day.getInt(1));
                }
            }
        } finally {
            if (DataAccess.get("ReportScheduleTask", ours).containsTable("ReportScheduleTask")) {
                Scheduler.getInstance().setScheduledTaskAdminStatus((String) DataAccess.get("ReportScheduleTask", ours).getFirstValue("ReportScheduleTask", "SCHEDULENAME"),
                        "ScheduledReportTemplate", 4);
            }
            DataAccess.delete(ours);
            browser.send("GET", "/CustomReportHandler.do?module=delete_report&report_id=" + reportId, null);
            browser.send("GET", "/CustomReportHandler.do?module=delete_folder&folder_id=" + folder, null);
            browser.send("GET", "/CustomReportHandler.do", null);
        }
    }
}
