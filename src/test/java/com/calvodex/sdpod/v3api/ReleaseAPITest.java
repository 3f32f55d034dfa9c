package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ModuleWFProcessor;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A release through ReleaseHandler: added with its template, stage and status, read, listed,
 * edited and deleted; ReleaseListener keeps each status it takes as a status comment.
 */
class ReleaseAPITest extends APIServletTestBase {

    private static long count(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement(sql)) {
            read.setLong(1, id);
            try (ResultSet rs = read.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * The calendar jobs the release's events queue. JobQueue logs each job's input as it writes the job;
     * the queue may run and delete a job before the test could count its JobDetails row.
     */
    private static final AtomicInteger calendarJobs = new AtomicInteger();

    private static final Handler queuedJobs = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getMessage().startsWith("addOneTimeJobToDB:::") && record.getMessage().contains("\"addReleaseEvent\"")) {
                calendarJobs.incrementAndGet();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Test
    void aReleaseIsAddedReadListedEditedAndDeleted() throws Exception {
        Logger jobQueue = Logger.getLogger("com.calvodex.jobscheduler.JobQueue");
        Level level = jobQueue.getLevel();
        jobQueue.setLevel(Level.FINE);
        jobQueue.addHandler(queuedJobs);
        calendarJobs.set(0);
        try {
            aReleaseIsAddedReadListedEditedAndDeletedQueueingItsCalendarJobs();
        } finally {
            jobQueue.removeHandler(queuedJobs);
            jobQueue.setLevel(level);
        }
    }

    private void aReleaseIsAddedReadListedEditedAndDeletedQueueingItsCalendarJobs() throws Exception {
        String title = "Release " + System.nanoTime();
        long jobsBefore = count("SELECT COALESCE(MAX(JOBID), 0) FROM JobDetails WHERE ? > 0", 1);
        long template = count("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"" + title + "\",\"template\":{\"id\":\"" + template + "\"}}}");
        assertEquals(201, added.code, added.body);
        assertEquals("requested", added.json().getJSONObject("release").getJSONObject("status").getString("internal_name"), "the template's status");
        long id = Long.parseLong(added.json().getJSONObject("release").getString("id"));
        assertEquals(1L, count("SELECT COUNT(*) FROM ReleaseStatusComments WHERE RELEASEID = ?", id), "the listener keeps the first status");

        Response read = call("GET", "/releases/" + id, null);
        assertEquals(200, read.code, read.body);
        assertEquals(title, read.json().getJSONObject("release").getString("title"));

        Response listed = call("GET", "/releases", "{\"list_info\":{\"search_criteria\":{\"field\":\"title\",\"condition\":\"is\",\"value\":\"" + title + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("releases").length(), listed.body);

        Response edited = call("PUT", "/releases/" + id, "{\"release\":{\"title\":\"" + title + " edited\",\"status\":{\"id\":\"5\"}}}");
        assertEquals(200, edited.code, edited.body);
        JSONObject release = edited.json().getJSONObject("release");
        assertEquals(title + " edited", release.getString("title"));
        assertEquals(2L, count("SELECT COUNT(*) FROM ReleaseStatusComments WHERE RELEASEID = ?", id), "a status change is kept too");

        assertEquals(200, call("DELETE", "/releases/" + id, null).code);
        assertEquals(0L, count("SELECT COUNT(*) FROM ReleaseDetails WHERE RELEASEID = ?", id));
        Response notes = call("GET", "/releases/" + id + "/notes", null);
        assertEquals(404, notes.code, notes.body);
        assertEquals(4007, firstMessage(notes).getInt("status_code"), notes.body);
        assertEquals(3, calendarJobs.get(), "each event of the release queues its calendar job");
        count("WITH d AS (DELETE FROM JobDetails WHERE INPUTJSON LIKE '%\"addReleaseEvent\"%' AND JOBID > ? RETURNING 1) SELECT COUNT(*) FROM d", jobsBefore);
        count("WITH d AS (DELETE FROM ReleaseStatusComments WHERE RELEASEID = ? RETURNING 1) SELECT COUNT(*) FROM d", id);
    }

    @Test
    void aNotificationWrittenOnAReleaseIsMailedAndKeptWithItsRecipients() throws Exception {
        TestMailServer.start();
        long template = count("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Mailed release\",\"template\":{\"id\":\"" + template + "\"},\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
        long id = Long.parseLong(added.json().getJSONObject("release").getString("id"));
        String subject = "Release window " + System.nanoTime();
        Response sent = call("POST", "/releases/" + id + "/notifications", "{\"release_notification\":{\"subject\":\"" + subject + "\",\"description\":\"<p>Tonight.</p>\",\"type\":\"notification\",\"to\":[{\"email_id\":\"cab@localhost\"}]}}");
        assertEquals(201, sent.code, sent.body);
        assertNotNull(TestMailServer.received("cab@localhost", subject), "the release's notification is not mailed");
        long notificationId = sent.json().getJSONObject("release_notification").getLong("id");
        JSONObject read = call("GET", "/releases/" + id + "/notifications/" + notificationId, null).json().getJSONObject("release_notification");
        assertEquals("cab@localhost", read.getJSONArray("to").getJSONObject(0).getString("email_id"), read.toString());
        assertEquals("<p>Tonight.</p>", read.getString("description"));
        assertEquals(200, call("DELETE", "/releases/" + id + "/notifications/" + notificationId, null).code);
        call("DELETE", "/releases/" + id, null);
        count("WITH d AS (DELETE FROM ReleaseNotification_Recipients WHERE NOTIFICATIONID = ? RETURNING 1) SELECT COUNT(*) FROM d", notificationId);
    }

    @Test
    void aReleaseMovesThroughTheMiddleStagesInTheirOwnStatus() throws Exception {
        long template = count("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Staged release\",\"template\":{\"id\":\"" + template + "\"}}}");
        String release = "/releases/" + added.json().getJSONObject("release").getString("id");
        for (long stage = 3; stage <= 8; stage++) {
            long status = count("SELECT COALESCE(MIN(STATUSID), 0) FROM ReleaseStageBasedStatus WHERE STAGEID = ?", stage);
            Response moved = call("PUT", release, "{\"release\":{\"stage\":{\"id\":\"" + stage + "\"},\"status\":{\"id\":\"" + status + "\"}}}");
            assertEquals(200, moved.code, "stage " + stage + ": " + moved.body);
        }
        call("DELETE", release, null);
    }

    /** ReleaseCommonListener: a template whose default values name no roles adds its release. */
    @Test
    void aReleaseIsAddedWithATemplateWhoseDefaultsNameNoRoles() throws Exception {
        long template = count("INSERT INTO ReleaseTemplateDetails (NAME, ISDEFAULT, ISEMERGENCY, ISDELETED, DEFAULTVALUES, LAYOUTS) SELECT 'No roles', false, false, false, "
                + "'{\"stage\": {\"id\": \"1\"}, \"status\": {\"id\": \"1\"}}', LAYOUTS FROM ReleaseTemplateDetails WHERE TEMPLATEID = (SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?) RETURNING TEMPLATEID", 0);
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("ReleaseTemplateDetails"));
        try {
            Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Release of no roles\",\"template\":{\"id\":\"" + template + "\"}}}");
            assertEquals(201, added.code, added.body);
            call("DELETE", "/releases/" + added.json().getJSONObject("release").getString("id"), null);
        } finally {
            count("WITH d AS (DELETE FROM ReleaseTemplateDetails WHERE TEMPLATEID = ? RETURNING 1) SELECT COUNT(*) FROM d", template);
        }
    }
    /** A release of the default template whose engineer is the administrator, with his address on the local mail server. */
    private static long releaseWithTheAdministratorAsEngineer(String title) throws Exception {
        TestMailServer.start();
        RequestNotificationTest.administratorWithAnAddress();
        long template = count("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"" + title + "\",\"template\":{\"id\":\"" + template + "\"},\"release_engineer\":{\"id\":\"" + administrator + "\"}}}");
        return Long.parseLong(added.json().getJSONObject("release").getString("id"));
    }

    @Test
    void anEditOfAReleaseIsMailedToWhoHoldsItsRolesAndKeptUnderIt() throws Exception {
        String title = "Edited release " + System.nanoTime();
        long id = releaseWithTheAdministratorAsEngineer(title);
        assertEquals(200, call("PUT", "/releases/" + id, "{\"release\":{\"title\":\"" + title + " 100% done\"}}").code);
        assertNotNull(TestMailServer.received("administrator@localhost", "The release " + title + " 100% done is updated"), "the release's engineer is not told of its edit");
        assertEquals(1L, count("SELECT COUNT(*) FROM Notify_Release WHERE RELEASEID = ?", id), "the mail is kept under the release");
        call("DELETE", "/releases/" + id, null);
    }

    @Test
    void aChangeLinkedToAReleaseIsMailedToItsEngineer() throws Exception {
        String title = "Linked release " + System.nanoTime();
        long id = releaseWithTheAdministratorAsEngineer(title);
        long change = ChangeHandlerAPITest.insertChange("Swap the switch " + System.nanoTime(), "Submission");
        assertEquals(201, call("POST", "/releases/" + id + "/changes", "{\"release_change_association\":{\"change\":{\"id\":" + change + "}}}").code);
        assertNotNull(TestMailServer.received("administrator@localhost", "A change is linked to the release " + title), "the release's engineer is not told of the change");
        call("DELETE", "/releases/" + id + "/changes/" + change, null);
        call("DELETE", "/releases/" + id, null);
    }
    @Test
    void aReleaseWorkflowsNotificationIsMailedToItsTemplatesUsers() throws Exception {
        String title = "Workflow release " + System.nanoTime();
        long id = releaseWithTheAdministratorAsEngineer(title);
        Response template = call("POST", "/user_notification_templates", "{\"user_notification_template\":{\"subject\":\"Go-live of ${title}\",\"content\":\"Tonight\","
                + "\"module\":\"Release\",\"type\":\"wfnotification_release_" + System.nanoTime() + "\",\"notify_to\":{\"users\":[{\"id\":\"" + administrator + "\"}]}}}");
        long templateId = Long.parseLong(template.json().getJSONObject("user_notification_template").getString("id"));
        MDHThreadLocal.setThreadLocal(MDHSettings.getInstance().getDefaultHelpdeskId(), administrator); // as MDHFilter sets it
        try {
            // the workflow's notification node, as WorkflowProcessor runs it for the release
            WorkflowProcessor.getInstance().executeNotificationStatement(SDPAPIUtil.getEntityBeanObject("release", id), NotificationUtil.getNotificationTemplateDetails(templateId),
                    ModuleWFProcessor.getModuleProcessorInstance("release"), false, "Tell the engineer", false);
        } finally {
            MDHThreadLocal.remove();
        }
        assertNotNull(TestMailServer.received("administrator@localhost", "Go-live of " + title), "the template's user is not told");
        call("DELETE", "/user_notification_templates/" + templateId, null);
        call("DELETE", "/releases/" + id, null);
    }
}
