package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTask;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tasks that the server starts, run by the scheduler on the program's own settings with the
 * task's period shortened to a second, checked by what they leave in the database (ids 9902xxx).
 */
class ScheduledTasksTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /** Starts the scheduler on server/conf with the schedule's period set to a second, until done holds. */
    static void runOnItsSchedule(Path home, String schedule, String template, Callable<Boolean> done) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), Files.readString(programConf.resolve("scheduler.conf"))
                .replaceAll("(?m)^schedule\\." + schedule + " = \\d+$", "schedule." + schedule + " = 1"));
        try {
            Scheduler.getInstance().start(home.toFile());
            assertEquals(3, Scheduler.getInstance().getScheduledTaskAdminStatus(schedule, template));
            long end = System.currentTimeMillis() + 20000;
            while (!done.call() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus(schedule, template, 4);
        }
    }

    @Test
    void slaEscalationMarksAnOpenRequestPastItsDueTimeOverdue(@TempDir Path home) throws Exception {
        long id = 9902001L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL);
        Criteria ofStatus = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Tasks test open", QueryConstants.EQUAL);
        DataAccess.delete("WorkOrderStates", ofRequest);
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("StatusDefinition", ofStatus);
        DataObject status = DataAccess.constructDataObject();
        Row open = new Row("StatusDefinition");
        open.set("STATUSNAME", "Tasks test open");
        open.set("INTERNALNAME", "Tasks test open");
        open.set("ISPENDING", true);
        open.set("STATUSSTOPCLOCK", false);
        status.addRow(open);
        DataAccess.add(status);

        DataObject request = DataAccess.constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("ISPARENT", true);
        wo.set("DUEBYTIME", System.currentTimeMillis() - 3600000L);
        request.addRow(wo);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", id);
        states.set("STATUSID", status.getFirstValue("StatusDefinition", "STATUSID"));
        states.set("ISOVERDUE", false);
        states.set("ISESCALATED", false);
        request.addRow(states);
        DataAccess.add(request);

        Callable<Boolean> overdue = () -> Boolean.TRUE.equals(DataAccess.get("WorkOrderStates", ofRequest)
                .getFirstValue("WorkOrderStates", "ISOVERDUE"));
        runOnItsSchedule(home, "SLAEscalationSchedule", "SLAEscalationTemplate", overdue);
        assertTrue(overdue.call(), "the request past its due time was not marked overdue");
    }

    @Test
    void statisticsCollectionWritesTheTemplateUsageCountedSinceTheLastRun(@TempDir Path home) throws Exception {
        Criteria ofTemplate = new Criteria(Column.getColumn("TemplateStatistics", "TEMPLATEID"), 9902101L, QueryConstants.EQUAL);
        DataAccess.delete("TemplateStatistics", ofTemplate);
        TemplateUsageCounter.getInstance().incrementCounter("9902101");
        TemplateUsageCounter.getInstance().incrementCounter("9902101");

        Callable<Object> used = () -> DataAccess.get("TemplateStatistics", ofTemplate).getFirstValue("TemplateStatistics", "USEDCOUNT");
        runOnItsSchedule(home, "StatisticsCollectionSchedule", "StatisticsCollectionTemplate", () -> used.call() != null);
        assertEquals(2L, used.call());
    }

    @Test
    void theDailyDiskCheckRecordsTheDatabaseSizeInTheSystemLog(@TempDir Path home) throws Exception {
        Criteria threshold = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "DiskSpaceNotification", QueryConstants.EQUAL);
        DataObject setting = DataAccess.get("StabilityGlobalConfig", threshold);
        Row disk = setting.getFirstRow("StabilityGlobalConfig");
        Object seeded = disk.get("PARAMVALUE");
        disk.set("PARAMVALUE", "100");
        setting.updateRow(disk);
        DataAccess.update(setting);
        long before = System.currentTimeMillis();
        Criteria dbSize = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Database", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "DBSize", QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), before, QueryConstants.GREATER_EQUAL));

        Callable<Object> size = () -> DataAccess.get("ErrorLog", dbSize).getFirstValue("ErrorLog", "MESSAGE");
        runOnItsSchedule(home, "DiskSpaceLogFileSizeNotificationSchedule", "DiskSpaceLogFileSizeNotificationTemplate",
                () -> size.call() != null);
        disk.set("PARAMVALUE", seeded);
        setting.updateRow(disk);
        DataAccess.update(setting);
        assertTrue(Long.parseLong((String) size.call()) > 0, "no database size recorded");
    }

    @Test
    void requestAgingClosesAResolvedRequestPastItsAutoCloseTime(@TempDir Path home) throws Exception {
        long id = 9902201L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL);
        Criteria aging = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", QueryConstants.EQUAL);
        DataAccess.delete("WorkOrderStates", ofRequest);
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("GlobalConfig", aging);
        Long resolved = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");

        DataObject data = DataAccess.constructDataObject();
        Row days = new Row("GlobalConfig");
        days.set("CATEGORY", "RequestAgingConfiguration");
        days.set("PARAMETER", "AgingDays");
        days.set("PARAMVALUE", "1");
        data.addRow(days);
        long now = System.currentTimeMillis();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("ISPARENT", true);
        wo.set("CLOSEDBYDENIAL", false);
        wo.set("HASDEPENDENCY", false);
        wo.set("IS_CATALOG_TEMPLATE", false);
        wo.set("CREATEDTIME", now - 3 * 86400000L);
        wo.set("RESOLVEDTIME", now - 2 * 86400000L);
        wo.set("AUTOCLOSETIME", now - 86400000L);
        wo.set("TIMESPENTONREQ", 0L);
        data.addRow(wo);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", id);
        states.set("STATUSID", resolved);
        data.addRow(states);
        DataAccess.add(data);

        Callable<Boolean> isClosed = () -> closed.equals(DataAccess.get("WorkOrderStates", ofRequest)
                .getFirstValue("WorkOrderStates", "STATUSID"));
        try {
            runOnItsSchedule(home, "RequestAgingSchedule", "RequestAgingTemplate", isClosed);
        } finally {
            DataAccess.delete("GlobalConfig", aging);
        }
        assertTrue(isClosed.call(), "the resolved request past its auto-close time was not closed");
        DataObject closedRequest = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        assertTrue(closedRequest.getFirstValue("WorkOrder", "COMPLETEDTIME") != null, "the closed request has no completion time");
        assertTrue((Long) closedRequest.getFirstValue("WorkOrder", "TIMESPENTONREQ") >= 3 * 86400000L - 60000L,
                "the time spent (round the clock, with no operational hours set) was not counted");
        DataObject history = DataAccess.get("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "CLOSE", QueryConstants.EQUAL)));
        Object historyId = history.getFirstValue("WorkOrderHistory", "HISTORYID");
        assertTrue(historyId != null, "the closing is not in the request's history");
        assertEquals(String.valueOf(closed), DataAccess.get("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"),
                historyId, QueryConstants.EQUAL)).getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE"));
    }

    @Test
    void taskEscalationMarksAPendingTaskPastItsEndOverdue(@TempDir Path home) throws Exception {
        long id = 9902301L;
        Criteria ofTask = new Criteria(Column.getColumn("TaskDetails", "TASKID"), id, QueryConstants.EQUAL);
        Criteria ofStatus = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Task escalation test open", QueryConstants.EQUAL);
        DataAccess.delete("TaskDetails", ofTask);
        DataAccess.delete("StatusDefinition", ofStatus);
        DataObject status = DataAccess.constructDataObject();
        Row open = new Row("StatusDefinition");
        open.set("STATUSNAME", "Task escalation test open");
        open.set("INTERNALNAME", "Task escalation test open");
        open.set("ISPENDING", true);
        open.set("STATUSSTOPCLOCK", false);
        status.addRow(open);
        DataAccess.add(status);

        DataObject task = DataAccess.constructDataObject();
        Row row = new Row("TaskDetails");
        row.set("TASKID", id);
        row.set("TITLE", "Task escalation test task");
        row.set("MODULE", "general");
        row.set("STATUSID", status.getFirstValue("StatusDefinition", "STATUSID"));
        row.set("CREATEDDATE", System.currentTimeMillis() - 7200000L);
        row.set("SCHEDULEDENDTIME", System.currentTimeMillis() - 3600000L);
        row.set("ISOVERDUE", false);
        row.set("ISESCALATED", false);
        task.addRow(row);
        DataAccess.add(task);

        // The task overdue notifications as the schema seeds them, switched off: the task is only marked.
        Callable<Boolean> overdue = () -> Boolean.TRUE.equals(DataAccess.get("TaskDetails", ofTask).getFirstValue("TaskDetails", "ISOVERDUE"));
        runOnItsSchedule(home, "TaskEscalationSchedule", "TaskEscalationTemplate", overdue);
        assertTrue(overdue.call(), "the pending task past its scheduled end was not marked overdue");
    }

    @Test
    void slaEscalationMailsWhomTheLevelEscalatesToWithinTheSchedulesPeriodAfterItsTime(@TempDir Path home) throws Exception {
        TestMailServer.start();
        long id = 9902401L;
        String address = "escalated" + System.nanoTime() + "@localhost";
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataObject rows = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Escalated technician");
        rows.addRow(user);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", address);
        rows.addRow(info);
        Row ofUser = new Row("AaaUserContactInfo");
        ofUser.set("USER_ID", user.get("USER_ID"));
        ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofUser);
        Row mediator = new Row("EscalateToMediator");
        rows.addRow(mediator);
        Row escalateTo = new Row("EscalateToN");
        escalateTo.set("ESCALATETOID", mediator.get("ESCALATETOID"));
        escalateTo.set("USERID", user.get("USER_ID"));
        rows.addRow(escalateTo);
        Row sla = new Row("SLADefinition");
        sla.set("SLANAME", "Escalating SLA " + id);
        sla.set("OVERRIDEOH", true);
        sla.set("ISDELETED", false);
        sla.set("ISSERVICESLA", false);
        rows.addRow(sla);
        Row rules = new Row("SLA_SelectQuery");
        rules.set("SLAID", sla.get("SLAID"));
        rows.addRow(rules);
        Row level = new Row("SLAEscalation");
        level.set("SLAID", sla.get("SLAID"));
        level.set("LEVEL", 1L);
        level.set("STATUS", true);
        level.set("ESCALATETOID", mediator.get("ESCALATETOID"));
        level.set("ESCAFTERDAYS", 0L);
        level.set("ESCAFTERHOURS", 0L);
        level.set("ESCAFTERMINUTES", 1L);
        level.set("ESCTOTICKETOWNER", false);
        level.set("ESCALATION_TYPE", "SLA");
        rows.addRow(level);
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("ISPARENT", true);
        wo.set("TITLE", "Printer jammed " + id);
        wo.set("SLAID", sla.get("SLAID"));
        wo.set("IS_CATALOG_TEMPLATE", false);
        wo.set("CREATEDTIME", System.currentTimeMillis() - 3600000L);
        wo.set("DUEBYTIME", System.currentTimeMillis() - 120000L);
        rows.addRow(wo);
        Row thread = new Row("WorkOrder_Threaded");
        thread.set("WORKORDERID", id);
        thread.set("THD_WOID", id);
        rows.addRow(thread);
        Row description = new Row("WorkOrderToDescription");
        description.set("WORKORDERID", id);
        description.set("FULLDESCRIPTION", "It jams");
        rows.addRow(description);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", id);
        states.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        states.set("ISOVERDUE", false);
        states.set("ISESCALATED", false);
        rows.addRow(states);
        DataAccess.add(rows);
        DataObject defaults = DataAccess.get("DefaultConfigValue", (Criteria) null);
        Row enabled = defaults.getFirstRow("DefaultConfigValue");
        Object seeded = enabled.get("ENABLESLAESC");
        enabled.set("ENABLESLAESC", true);
        defaults.updateRow(enabled);
        DataAccess.update(defaults);

        // The scheduler started on the program's own settings (the escalation every five minutes), its run made now.
        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.copy(programConf.resolve("scheduler.conf"), conf.resolve("scheduler.conf"));
        try {
            Scheduler.getInstance().start(home.toFile());
            Scheduler.getInstance().setScheduledTaskAdminStatus("SLAEscalationSchedule", "SLAEscalationTemplate", 4);
            new SLAEscalationTask().executeTask(null);
            assertNotNull(TestMailServer.received(address, "Request overdue ##RE-" + id + "## : Printer jammed"), "the escalation was not mailed");
            assertEquals(true, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id,
                    QueryConstants.EQUAL)).getFirstValue("WorkOrderStates", "ISESCALATED"));
        } finally { // the other tests' requests meet no SLA
            enabled.set("ENABLESLAESC", seeded);
            defaults.updateRow(enabled);
            DataAccess.update(defaults);
            DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
            DataAccess.delete("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
        }
    }

    @Test
    void aFirstResponseEscalationLeavesTheRequestOpenToItsResolutionEscalations(@TempDir Path home) throws Exception {
        TestMailServer.start();
        long id = 9902451L;
        String address = "responder" + System.nanoTime() + "@localhost";
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL);
        DataAccess.delete("WorkOrderStates", ofRequest);
        DataAccess.delete("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataObject rows = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Responding technician");
        rows.addRow(user);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", address);
        rows.addRow(info);
        Row ofUser = new Row("AaaUserContactInfo");
        ofUser.set("USER_ID", user.get("USER_ID"));
        ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofUser);
        Row mediator = new Row("EscalateToMediator");
        rows.addRow(mediator);
        Row escalateTo = new Row("EscalateToN");
        escalateTo.set("ESCALATETOID", mediator.get("ESCALATETOID"));
        escalateTo.set("USERID", user.get("USER_ID"));
        rows.addRow(escalateTo);
        Row sla = new Row("SLADefinition");
        sla.set("SLANAME", "Responding SLA " + id);
        sla.set("OVERRIDEOH", true);
        sla.set("ISDELETED", false);
        sla.set("ISSERVICESLA", false);
        rows.addRow(sla);
        Row rules = new Row("SLA_SelectQuery");
        rules.set("SLAID", sla.get("SLAID"));
        rows.addRow(rules);
        // One level of each kind, a minute after the first response's and the resolution's due times.
        for (String type : new String[] {"FR_SLA", "SLA"}) {
            Row level = new Row("SLAEscalation");
            level.set("SLAID", sla.get("SLAID"));
            level.set("LEVEL", 1L);
            level.set("STATUS", true);
            level.set("ESCALATETOID", mediator.get("ESCALATETOID"));
            level.set("ESCAFTERDAYS", 0L);
            level.set("ESCAFTERHOURS", 0L);
            level.set("ESCAFTERMINUTES", 1L);
            level.set("ESCTOTICKETOWNER", false);
            level.set("ESCALATION_TYPE", type);
            rows.addRow(level);
        }
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("ISPARENT", true);
        wo.set("TITLE", "No answer " + id);
        wo.set("SLAID", sla.get("SLAID"));
        wo.set("IS_CATALOG_TEMPLATE", false);
        wo.set("CREATEDTIME", System.currentTimeMillis() - 3600000L);
        wo.set("FR_DUETIME", System.currentTimeMillis() - 120000L);
        wo.set("RESPONDEDTIME", 0L);
        wo.set("DUEBYTIME", System.currentTimeMillis() + 3600000L);
        rows.addRow(wo);
        Row thread = new Row("WorkOrder_Threaded");
        thread.set("WORKORDERID", id);
        thread.set("THD_WOID", id);
        rows.addRow(thread);
        Row description = new Row("WorkOrderToDescription");
        description.set("WORKORDERID", id);
        description.set("FULLDESCRIPTION", "Nobody answered");
        rows.addRow(description);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", id);
        states.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        states.set("ISOVERDUE", false);
        states.set("ISESCALATED", false);
        rows.addRow(states);
        DataAccess.add(rows);
        DataObject defaults = DataAccess.get("DefaultConfigValue", (Criteria) null);
        Row enabled = defaults.getFirstRow("DefaultConfigValue");
        Object seeded = enabled.get("ENABLESLAESC");
        enabled.set("ENABLESLAESC", true);
        defaults.updateRow(enabled);
        DataAccess.update(defaults);
        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.copy(programConf.resolve("scheduler.conf"), conf.resolve("scheduler.conf"));
        try {
            Scheduler.getInstance().start(home.toFile());
            Scheduler.getInstance().setScheduledTaskAdminStatus("SLAEscalationSchedule", "SLAEscalationTemplate", 4);
            new SLAEscalationTask().executeTask(null);
            assertNotNull(TestMailServer.received(address, "Request not responded ##RE-" + id + "## : No answer"), "the first response's escalation was not mailed");
            assertEquals(false, DataAccess.get("WorkOrderStates", ofRequest).getFirstValue("WorkOrderStates", "ISESCALATED"),
                    "the first response's last level marked the request escalated, so its resolution levels would never be sent");
        } finally {
            enabled.set("ENABLESLAESC", seeded);
            defaults.updateRow(enabled);
            DataAccess.update(defaults);
            DataAccess.delete("WorkOrderStates", ofRequest);
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
            DataAccess.delete("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
        }
    }

    @Test
    void approvalRemindersMailTheApproverOfARequestStillPendingWhenItsReminderIsDue(@TempDir Path home) throws Exception {
        TestMailServer.start();
        long id = 9902501L;
        String approver = "approver" + System.nanoTime() + "@reminded.test";
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        DataAccess.delete("ApprovalStageMapping", new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder", ofRequest);
        DataObject rows = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Reminded approver");
        rows.addRow(user);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", approver);
        rows.addRow(info);
        Row ofUser = new Row("AaaUserContactInfo");
        ofUser.set("USER_ID", user.get("USER_ID"));
        ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofUser);
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("ISPARENT", true);
        wo.set("TITLE", "New monitor " + id);
        wo.set("IS_CATALOG_TEMPLATE", false);
        wo.set("CREATEDTIME", System.currentTimeMillis() - 3 * 86400000L);
        rows.addRow(wo);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", id);
        states.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        rows.addRow(states);
        DataAccess.add(rows);

        // Reminders switched on, the request sent for approval as a workflow's approval action sends it.
        Criteria enabled = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "APPROVAL_REMINDER", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL));
        setParamValue(enabled, "true");
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID"));
        credential.setLoginName("administrator");
        AuthUtil.setUserCredential(credential);
        try {
            HashMap<String, Object> details = new HashMap<>(Map.of("TO", approver, "SUBJECT", "Approve request " + id,
                    "DESCRIPTION", "Approve it: $ApprovalLink", "ITEMID", Long.toString(id), "contentType", "text/plain", "userID", 1L, "SENDNOTIFICATION", "true"));
            details.put("USER_IDS", user.get("USER_ID").toString());
            ApprovalUtil.getInstance().submitForApproval(details, "Request", true);
        } finally {
            AuthUtil.flushCredentials();
            setParamValue(enabled, "false");
        }
        Object approvalId = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), approver, QueryConstants.EQUAL))
                .getFirstValue("ApprovalDetails", "APPROVALID");
        Criteria ofReminder = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        DataObject reminder = DataAccess.get("ApprovalReminder", ofReminder);
        Row due = reminder.getFirstRow("ApprovalReminder");
        assertTrue((Long) due.get("APPR_REMIND_TIME") > System.currentTimeMillis(), "the reminder is not due after the days to take action");
        // The days to take action gone by with the approval still pending.
        due.set("APPR_REMIND_TIME", System.currentTimeMillis() - 60000L);
        reminder.updateRow(due);
        DataAccess.update(reminder);

        runOnItsSchedule(home, "ApprovalReminderSchedule", "ApprovalReminderTemplate",
                () -> Long.valueOf(1L).equals(DataAccess.get("ApprovalReminder", ofReminder).getFirstValue("ApprovalReminder", "REMINDER_COUNT")));
        MimeMessage reminded = TestMailServer.received(approver, "Approvals awaiting your action");
        assertNotNull(reminded, "the approver was not reminded");
        // The seeded mail with the approver's name and the link to his pending approvals in place of its variables.
        String body = GreenMailUtil.getBody(reminded);
        assertTrue(body.matches("(?s).*Dear Reminded approver, approvals are awaiting your action: <a href='\\S+/HomePage\\.do\\?viewType=My'>\\S+</a>\\s.*"), body);
        assertEquals(1L, DataAccess.get("ApprovalReminder", ofReminder).getFirstValue("ApprovalReminder", "REMINDER_COUNT"));
        assertTrue(!DataAccess.get("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "ApprovalReminder", QueryConstants.EQUAL))).isEmpty(),
                "the reminder is not in the request's history");
    }

    private static void setParamValue(Criteria config, String value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setCriteria(config);
        update.setUpdateColumn("PARAMVALUE", value);
        DataAccess.update(update);
    }
}
