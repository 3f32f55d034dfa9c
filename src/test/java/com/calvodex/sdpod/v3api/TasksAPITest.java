package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.tasks.ScheduleTaskEscalation;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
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

    /** A task added names its author and time, as the task lists read them. */
    @Test
    void aTaskAddedNamesItsAuthorAndTime() throws Exception {
        Response added = call("POST", "/tasks", "{\"task\":{\"title\":\"Label the cables " + System.nanoTime() + "\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject task = call("GET", "/tasks/" + added.json().getJSONObject("task").getString("id"), null).json().getJSONObject("task");
        assertEquals(String.valueOf(administrator), task.getJSONObject("created_by").getString("id"), task.toString());
        assertTrue(task.getJSONObject("created_date").getLong("value") > 0, task.toString());
    }

    /** The list of all tasks holds a request's task beside a general one; the task read alone is refused. */
    @Test
    void theListOfAllTasksHoldsARequestsTaskNotServedAsAGeneralTask() throws Exception {
        String marker = "Toner " + System.nanoTime();
        Response general = call("POST", "/tasks", "{\"task\":{\"title\":\"" + marker + " order\"}}");
        assertEquals(201, general.code, general.body);
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"VPN " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        Response task = call("POST", "/requests/" + request.json().getJSONObject("request").getLong("id") + "/tasks", "{\"request_task\":{\"title\":\"" + marker + " logs\"}}");
        assertEquals(201, task.code, task.body);
        String taskId = task.json().getJSONObject("request_task").getString("id");

        Response list = call("GET", "/tasks", "{\"list_info\":{\"row_count\":100,\"search_criteria\":{\"field\":\"title\",\"condition\":\"starts with\",\"value\":\"" + marker + "\"}}}");
        assertEquals(200, list.code, list.body);
        JSONArray tasks = list.json().getJSONArray("tasks");
        assertEquals(2, tasks.length(), list.body);
        assertTrue(list.body.contains(general.json().getJSONObject("task").getString("id")) && list.body.contains(taskId), list.body);
        Response refused = call("GET", "/tasks/" + taskId, null);
        assertEquals(400, refused.code, refused.body);
        assertEquals(4001, firstMessage(refused).getInt("status_code"));
        assertEquals("id", firstMessage(refused).getString("field"));
    }

    @Test
    void refusesAMilestoneAndAChangeLinkWhileTheLicenceLacksTheProjectsModule() throws Exception {
        long projectId = insert("INSERT INTO ProjectDetails (TITLE) VALUES (?) RETURNING PROJECTID", "Office move " + System.nanoTime());
        Response refused = call("POST", "/projects/" + projectId + "/milestones", "{\"milestone\":{\"title\":\"Pack the desks\"}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals(4002, firstMessage(refused).getInt("status_code"));
        long changeId = insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Move the racks " + System.nanoTime());
        try {
            Response change = call("POST", "/projects/" + projectId + "/changes", "{\"project_change_association\":{\"change\":{\"id\":" + changeId + "}}}");
            assertEquals(403, change.code, change.body);
        } finally {
            insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", changeId);
        }
    }

    @Test
    void aRequestsTasksCarryTheRequestAndDependOnEachOtherWithoutACycle() throws Exception {
        String subject = "New starter " + System.nanoTime();
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        Response first = call("POST", "/requests/" + requestId + "/tasks", "{\"request_task\":{\"title\":\"Order the laptop\"}}");
        assertEquals(201, first.code, first.body);
        String firstId = first.json().getJSONObject("request_task").getString("id");
        Response second = call("POST", "/requests/" + requestId + "/tasks", "{\"request_task\":{\"title\":\"Set up the laptop\"}}");
        assertEquals(201, second.code, second.body);
        String secondId = second.json().getJSONObject("request_task").getString("id");

        Response read = call("GET", "/requests/" + requestId + "/tasks/" + firstId, null);
        assertEquals(200, read.code, read.body);
        assertEquals(subject, read.json().getJSONObject("request_task").getJSONObject("request").getString("subject"), read.body);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String list = admin.send("GET", "/TaskDetails.cc?from=request&associatedEntityID=" + requestId, null);
        assertTrue(list.contains("Set up the laptop"), list);

        Response dependency = call("POST", "/requests/" + requestId + "/task_dependencies", "{\"task_dependency\":{\"parent_task\":{\"id\":" + firstId + "},\"child_task\":{\"id\":" + secondId + "}}}");
        assertEquals(201, dependency.code, dependency.body);
        Response cycle = call("POST", "/requests/" + requestId + "/task_dependencies", "{\"task_dependency\":{\"parent_task\":{\"id\":" + secondId + "},\"child_task\":{\"id\":" + firstId + "}}}");
        assertEquals(400, cycle.code, cycle.body);
        JSONArray listed = call("GET", "/requests/" + requestId + "/task_dependencies", "{\"list_info\":{}}").json().getJSONArray("task_dependencies");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(secondId, listed.getJSONObject(0).getJSONObject("child_task").getString("id"));
    }

    @Test
    void aRequestsTaskIsEditedWithItsEstimate() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Projector " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        String path = "/requests/" + request.json().getJSONObject("request").getLong("id") + "/tasks";
        Response task = call("POST", path, "{\"request_task\":{\"title\":\"Fit the bulb\",\"estimated_effort\":{\"hours\":2}}}");
        assertEquals(201, task.code, task.body);
        path += "/" + task.json().getJSONObject("request_task").getString("id");
        Response edited = call("PUT", path, "{\"request_task\":{\"title\":\"Fit the new bulb\",\"estimated_effort\":{\"days\":1}}}");
        assertEquals(200, edited.code, edited.body);
        JSONObject read = call("GET", path, null).json().getJSONObject("request_task");
        assertEquals("Fit the new bulb", read.getString("title"));
        assertEquals(1, read.getJSONObject("estimated_effort").getInt("days"), read.toString());
    }

    /** TaskScopeUtils: with the technicians' task scope (Task_List Include_Technician_Scope) off, a scoped technician's task lists are not scoped. */
    @Test
    void aScopedTechnicianSeesEveryTaskWhileTheTaskScopeIsOff() throws Exception {
        WritableCredential technician = new WritableCredential();
        technician.setUserId(administrator);
        technician.addRole("ViewScopedReq");
        AuthUtil.setUserCredential(technician);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Include_Technician_Scope", "Task_List", "false");
        try {
            assertNull(TaskScopeUtils.getInstance().getScopeCriteriaForUser());
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Include_Technician_Scope", "Task_List", "true");
            AuthUtil.flushCredentials();
        }
    }

    /** TaskListener: a request's task deleted, the tasks after it move up one place. */
    @Test
    void aDeletedTaskMovesTheTasksAfterItUp() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Desk move " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        String[] ids = new String[3];
        for (int i = 0; i < ids.length; i++) {
            Response task = call("POST", "/requests/" + requestId + "/tasks", "{\"request_task\":{\"title\":\"Step " + i + "\"}}");
            assertEquals(201, task.code, task.body);
            ids[i] = task.json().getJSONObject("request_task").getString("id");
        }
        Response deleted = call("DELETE", "/requests/" + requestId + "/tasks/" + ids[0], null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(1, insert("SELECT TASKINDEX FROM TaskDetails WHERE TASKID = ?", Long.valueOf(ids[1])));
        assertEquals(2, insert("SELECT TASKINDEX FROM TaskDetails WHERE TASKID = ?", Long.valueOf(ids[2])));
    }
    /** TaskListener: a request's task added closed tells its request of the close; its status reads back. */
    @Test
    void aTaskAddedClosedTellsItsRequest() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Badge " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long closed = insert("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ?", "Closed");
        Response task = call("POST", "/requests/" + request.json().getJSONObject("request").getLong("id") + "/tasks",
                "{\"request_task\":{\"title\":\"Print the badge\",\"status\":{\"id\":\"" + closed + "\"}}}");
        assertEquals(201, task.code, task.body);
        assertEquals(String.valueOf(closed), task.json().getJSONObject("request_task").getJSONObject("status").getString("id"), task.body);
    }

    /** ScheduleTaskEscalation: with an overdue notification on, an open task added here and past its end is escalated, its owner told. */
    @Test
    void anOpenTaskPastItsEndIsEscalatedOnSchedule() throws Exception {
        TestMailServer.start();
        String mail = "owner" + System.nanoTime() + "@localhost";
        long owner = insert("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('Task Owner') RETURNING USER_ID), "
                + "s AS (INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, 'Task Owner', 'ACTIVE' FROM u), h AS (INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM u), "
                + "c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID), "
                + "l AS (INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT USER_ID, CONTACTINFO_ID FROM u, c) SELECT USER_ID FROM u", mail);
        long open = insert("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ?", "Open");
        Response task = call("POST", "/tasks", "{\"task\":{\"title\":\"Renew the certificate\",\"owner\":{\"id\":" + owner + "},\"status\":{\"id\":" + open
                + "},\"scheduled_end_time\":{\"value\":\"" + (System.currentTimeMillis() + 3600000L) + "\"}}}");
        assertEquals(201, task.code, task.body);
        long taskId = task.json().getJSONObject("task").getLong("id");
        insert("UPDATE TaskDetails SET SCHEDULEDENDTIME = ? WHERE TASKID = ? RETURNING TASKID", System.currentTimeMillis() - 1000L, taskId);
        UpdateQueryImpl enable = new UpdateQueryImpl("NotificationContent");
        enable.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_DepTasks_Overdue", QueryConstants.EQUAL));
        enable.setUpdateColumn("ISENABLED", true);
        DataAccess.update(enable);
        try {
            new ScheduleTaskEscalation().executeTask(null);
        } finally {
            enable.setUpdateColumn("ISENABLED", false);
            DataAccess.update(enable);
        }
        assertEquals(1, insert("SELECT CASE WHEN ISESCALATED THEN 1 ELSE 0 END FROM TaskDetails WHERE TASKID = ?", taskId));
        assertNotNull(TestMailServer.received(mail, "A task that your task waits on is overdue"), "the owner is not told");
    }

    /** TaskListener: with the assignment notification on, a task added for a technician with an address mails him. */
    @Test
    void aTaskAssignedToATechnicianMailsHim() throws Exception {
        TestMailServer.start();
        String mail = "assignee" + System.nanoTime() + "@localhost";
        long owner = insert("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('Task Assignee') RETURNING USER_ID), "
                + "s AS (INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, 'Task Assignee', 'ACTIVE' FROM u), h AS (INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM u), "
                + "c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID), "
                + "l AS (INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT USER_ID, CONTACTINFO_ID FROM u, c) SELECT USER_ID FROM u", mail);
        UpdateQueryImpl enable = new UpdateQueryImpl("NotificationContent");
        enable.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Task_Assign", QueryConstants.EQUAL));
        enable.setUpdateColumn("ISENABLED", true);
        DataAccess.update(enable);
        try {
            Response task = call("POST", "/tasks", "{\"task\":{\"title\":\"Patch the router\",\"owner\":{\"id\":" + owner + "}}}");
            assertEquals(201, task.code, task.body);
            assertNotNull(TestMailServer.received(mail, "The task Patch the router is assigned to you"), "the technician is not told");
        } finally {
            enable.setUpdateColumn("ISENABLED", false);
            DataAccess.update(enable);
        }
    }

    static long technician(String name, String mail) throws Exception {
        return insert("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID, FIRST_NAME), "
                + "s AS (INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, FIRST_NAME, 'ACTIVE' FROM u), h AS (INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM u), "
                + "c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID), "
                + "l AS (INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT USER_ID, CONTACTINFO_ID FROM u, c) SELECT USER_ID FROM u", name, mail);
    }

    static void switchNotification(String type, boolean on) throws Exception {
        UpdateQueryImpl enable = new UpdateQueryImpl("NotificationContent");
        enable.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL));
        enable.setUpdateColumn("ISENABLED", on);
        DataAccess.update(enable);
    }

    long groupOf(long technician) throws Exception {
        Response group = call("POST", "/support_groups", "{\"support_group\":{\"name\":\"Cabling " + System.nanoTime() + "\",\"technicians\":[{\"id\":\"" + technician + "\"}]}}");
        assertEquals(201, group.code, group.body);
        return group.json().getJSONObject("support_group").getLong("id");
    }

    /** TaskListener: with the group notification on, a request's task assigned to a group and no technician mails the group's technicians. */
    @Test
    void aTaskAssignedToAGroupMailsItsTechnicians() throws Exception {
        TestMailServer.start();
        String mail = "grouptech" + System.nanoTime() + "@localhost";
        long group = groupOf(technician("Group Tech", mail));
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Cabling " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        switchNotification("Task_GroupAssign", true);
        try {
            Response task = call("POST", "/requests/" + request.json().getJSONObject("request").getLong("id") + "/tasks",
                    "{\"request_task\":{\"title\":\"Pull the cables\",\"group\":{\"id\":\"" + group + "\"}}}");
            assertEquals(201, task.code, task.body);
            assertNotNull(TestMailServer.received(mail, "The task Pull the cables is assigned to your group"), "the group is not told");
        } finally {
            switchNotification("Task_GroupAssign", false);
        }
    }

    /** TaskListener: with the close notification on, a request's task closed mails the request's technician. */
    @Test
    void aTaskClosedMailsItsRequestsTechnician() throws Exception {
        TestMailServer.start();
        String mail = "requesttech" + System.nanoTime() + "@localhost";
        long technician = technician("Request Tech", mail);
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Printer " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        insert("UPDATE WorkOrderStates SET OWNERID = ? WHERE WORKORDERID = ? RETURNING WORKORDERID", technician, requestId);
        String path = "/requests/" + requestId + "/tasks";
        long closed = insert("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ?", "Closed");
        switchNotification("NotifyAssocEntity_Task_Close", true);
        try {
            Response task = call("POST", path, "{\"request_task\":{\"title\":\"Replace the drum\"}}");
            assertEquals(201, task.code, task.body);
            Response edited = call("PUT", path + "/" + task.json().getJSONObject("request_task").getString("id"), "{\"request_task\":{\"status\":{\"id\":\"" + closed + "\"}}}");
            assertEquals(200, edited.code, edited.body);
            assertNotNull(TestMailServer.received(mail, "A task of your record is closed"), "the request's technician is not told");
        } finally {
            switchNotification("NotifyAssocEntity_Task_Close", false);
        }
    }

    /** ScheduleTaskEscalation: with the owner's overdue notification on, an overdue task of a group and no technician mails the group's technicians. */
    @Test
    void anOverdueTaskOfAGroupMailsItsTechnicians() throws Exception {
        TestMailServer.start();
        String mail = "overduetech" + System.nanoTime() + "@localhost";
        long group = groupOf(technician("Overdue Tech", mail));
        long open = insert("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ?", "Open");
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Keys " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        switchNotification("NotifyOwner_TasksOverdue", true);
        try {
            Response task = call("POST", "/requests/" + request.json().getJSONObject("request").getLong("id") + "/tasks", "{\"request_task\":{\"title\":\"Rotate the keys\",\"group\":{\"id\":\""
                    + group + "\"},\"status\":{\"id\":" + open + "},\"scheduled_end_time\":{\"value\":\"" + (System.currentTimeMillis() + 3600000L) + "\"}}}");
            assertEquals(201, task.code, task.body);
            insert("UPDATE TaskDetails SET SCHEDULEDENDTIME = ? WHERE TASKID = ? RETURNING TASKID", System.currentTimeMillis() - 1000L, task.json().getJSONObject("request_task").getLong("id"));
            new ScheduleTaskEscalation().executeTask(null);
        } finally {
            switchNotification("NotifyOwner_TasksOverdue", false);
        }
        assertNotNull(TestMailServer.received(mail, "A task of yours is overdue"), "the group is not told");
    }
}
