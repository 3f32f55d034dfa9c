package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.servicedesk.helpdesk.mail.internal.MailFetcherService;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.testutil.Webapp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail settings' start and stop of fetching (/FetchStatus.do) as an administrator uses them, with the task
 * scheduler running and the seeded incoming server on the local mail server, fetching every second.
 */
class FetchStatusActionTest {

    private static GreenMail mailServer;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        mailServer = TestMailServer.start();
        TestMailServer.update("UPDATE CommonMailProperties SET MAILFETCHINTERVAL = ?", 1);
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home", "server"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
    }

    @Test
    void startedTheScheduleFetchesTheMailboxAndStoppedItIsSuspended() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String started = admin.send("POST", "/FetchStatus.do", "sdpcsrfparam=t0k3n&operation=start");
            assertTrue(started.startsWith("200 ") && started.contains("Configure Email"), started);
            assertEquals("200", admin.send("POST", "/FetchStatus.do", "sdpcsrfparam=t0k3n&operation=start").substring(0, 3));
            assertEquals(1L, count("SELECT COUNT(*) FROM MailFetchingSchedule m JOIN Schedule s ON s.SCHEDULE_ID = m.SCHEDULEID"
                    + " WHERE s.SCHEDULE_NAME LIKE 'MailFetchingSchedule%' AND m.HELPDESKID IS NOT NULL"), "the help desk's one schedule, started twice");
            assertEquals(1L, count("SELECT COUNT(*) FROM MailFetchingSchedule"), "no entry is left of the schedule started before");

            String subject = "Scanner jams " + System.nanoTime();
            GreenMailUtil.sendTextEmail("helpdesk@localhost", "ann@localhost", subject, "Every page jams.", mailServer.getSmtp().getServerSetup());
            long end = System.currentTimeMillis() + 30000;
            while (count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", subject) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            assertEquals(1L, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", subject), "the mail is no request");
        } finally {
            String stopped = admin.send("POST", "/FetchStatus.do", "sdpcsrfparam=t0k3n&operation=stop");
            assertTrue(stopped.startsWith("200 ") && stopped.contains("Configure Email"), stopped);
        }
        assertEquals(1L, count("SELECT COUNT(*) FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID"
                + " WHERE s.SCHEDULE_NAME LIKE 'MailFetchingSchedule%' AND t.ADMIN_STATUS = 4"), "the stopped schedule's task is suspended");
        assertEquals("200 ", admin.send("GET", "/FetchStatus.do?operation=start", null).substring(0, 4));
        assertEquals(0L, count("SELECT COUNT(*) FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID"
                + " WHERE s.SCHEDULE_NAME LIKE 'MailFetchingSchedule%' AND t.ADMIN_STATUS = 3"), "a start that is no POST starts nothing");
    }

    @Test
    void aScheduleLeftStartedIsStartedAgainWithTheServer() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        admin.send("POST", "/FetchStatus.do", "sdpcsrfparam=t0k3n&operation=start");
        String schedule = "SELECT COUNT(*) FROM MailFetchingSchedule WHERE SCHEDULEID = ?";
        long started = count("SELECT MAX(SCHEDULEID) FROM MailFetchingSchedule");
        MailFetcherService fetcherService = new MailFetcherService();
        fetcherService.create(null);
        fetcherService.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (count(schedule, started) == 1 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertNotEquals(1L, count(schedule, started), "the server's start adds the schedule again (its incoming server is not set running)");
        } finally {
            fetcherService.stop();
        }
    }

    private static long count(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet found = statement.executeQuery()) {
                found.next();
                return found.getLong(1);
            }
        }
    }
}
