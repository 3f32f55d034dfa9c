package com.adventnet.servicedesk.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.helpdesk.mail.internal.MailFetcherService;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help desk's mailbox on a local mail server (GreenMail, SMTP and IMAP on 127.0.0.1): the seeded
 * incoming and outgoing servers pointed at its ports, fetching turned on, and the job scheduler and the
 * mail fetcher service started as the server starts them, with the task scheduler running the fetching
 * every second.
 */
class MailFetchingTest {

    private static GreenMail mailServer;
    private static MailFetcherService fetcherService;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        TestDatabase.open();
        mailServer = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap")}))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mailServer.start();
        update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'smtp'", mailServer.getSmtp().getPort());
        update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'imap'", mailServer.getImap().getPort());
        update("UPDATE CommonMailProperties SET MAILFETCHINTERVAL = ?", 1);
        update("UPDATE IncomingMailServer SET ISRUNNING = true WHERE ISENABLED = ?", true);
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home", "server"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        Thread jobScheduler = new Thread(new JobScheduler(), "JobScheduler");
        jobScheduler.setDaemon(true);
        jobScheduler.start();
        fetcherService = new MailFetcherService();
        fetcherService.create(null);
        fetcherService.start();
    }

    @AfterAll
    static void stop() throws Exception {
        fetcherService.stop();
        update("UPDATE IncomingMailServer SET ISRUNNING = false WHERE ISENABLED = ?", true);
        mailServer.stop();
    }

    @Test
    void aMailToTheHelpDeskBecomesARequest() throws Exception {
        String subject = "Printer out of toner " + System.nanoTime();
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "jane@localhost", subject, "The printer on the second floor prints blank pages.", mailServer.getSmtp().getServerSetup());
        assertTrue(waitFor("SELECT 1 FROM WorkOrder WHERE TITLE = ?", subject), "no request for " + subject);
        assertTrue(received("jane@localhost", subject), "jane is not told of her request " + subject);
    }

    /** Whether a mail whose subject holds the text reaches the address within 30 seconds. */
    private static boolean received(String address, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (jakarta.mail.internet.MimeMessage message : mailServer.getReceivedMessagesForDomain(address)) {
                if (message.getSubject() != null && message.getSubject().contains(text)) {
                    return true;
                }
            }
            Thread.sleep(500);
        }
        return false;
    }

    private static void update(String sql, Object value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value);
            statement.executeUpdate();
        }
    }

    private static boolean waitFor(String sql, String value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, value);
                try (ResultSet found = statement.executeQuery()) {
                    if (found.next()) {
                        return true;
                    }
                }
            }
            Thread.sleep(500);
        }
        return false;
    }
}
