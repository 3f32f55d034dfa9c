package com.adventnet.servicedesk.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.servicedesk.helpdesk.mail.internal.MailFetcherService;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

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
 * The help desk's mailbox (helpdesk@localhost) on the local mail server, fetching turned on for the
 * seeded incoming server, and the mail fetcher service started as the server starts it, with the task
 * scheduler running the fetching every second.
 */
class MailFetchingTest {

    private static GreenMail mailServer;
    private static MailFetcherService fetcherService;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        mailServer = TestMailServer.start();
        TestMailServer.update("UPDATE CommonMailProperties SET MAILFETCHINTERVAL = ?", 1);
        TestMailServer.update("UPDATE IncomingMailServer SET ISRUNNING = true WHERE ISENABLED = ?", true);
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home", "server"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        fetcherService = new MailFetcherService();
        fetcherService.create(null);
        fetcherService.start();
    }

    @AfterAll
    static void stop() throws Exception {
        fetcherService.stop();
        TestMailServer.update("UPDATE IncomingMailServer SET ISRUNNING = false WHERE ISENABLED = ?", true);
    }

    @Test
    void aMailToTheHelpDeskBecomesARequestOfItsSenderWhoIsTold() throws Exception {
        String subject = "Printer out of toner " + System.nanoTime();
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "jane@localhost", subject, "The printer on the second floor prints blank pages.", mailServer.getSmtp().getServerSetup());
        assertNotNull(requestOf(subject, "jane@localhost"), "no request of jane for " + subject);
        assertNotNull(TestMailServer.received("jane@localhost", subject), "jane is not told of her request " + subject);
    }

    @Test
    void aReplyToTheAcknowledgementBecomesAConversationOfTheRequest() throws Exception {
        String subject = "Keyboard misses keys " + System.nanoTime();
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "joe@localhost", subject, "The keys F and J are missing.", mailServer.getSmtp().getServerSetup());
        Long requestId = requestOf(subject, "joe@localhost");
        MimeMessage acknowledgement = TestMailServer.received("joe@localhost", subject);
        assertNotNull(acknowledgement, "joe is not told of his request " + subject);
        MimeMessage reply = new MimeMessage(mailServer.getSmtp().createSession());
        reply.setFrom(new InternetAddress("joe@localhost"));
        reply.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@localhost"));
        reply.setSubject("Re: " + acknowledgement.getSubject());
        reply.setHeader("In-Reply-To", acknowledgement.getMessageID());
        reply.setText("Still missing after a restart.");
        Transport.send(reply);
        assertNotNull(waitFor("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", requestId), "the reply is no conversation of request " + requestId);
    }

    @Test
    void aMailNamingAProblemBecomesANotificationOfTheProblem() throws Exception {
        long problemId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO Problem (TITLE) VALUES (?) RETURNING PROBLEMID")) {
            insert.setString(1, "Backups fail " + System.nanoTime());
            try (ResultSet id = insert.executeQuery()) {
                id.next();
                problemId = id.getLong(1);
            }
        }
        GreenMailUtil.sendTextEmail("helpdesk@localhost", "joe@localhost", "Re: Backups fail ##PB-" + problemId + "##", "The tape drive reports errors.", mailServer.getSmtp().getServerSetup());
        assertNotNull(waitFor("SELECT n.NOTIFICATIONID FROM Notify_Problem p JOIN Notification n ON n.NOTIFICATIONID = p.NOTIFICATIONID WHERE p.PROBLEMID = ? AND n.NOTIFICATIONTYPE = ?", problemId, "PB_INCOMING"),
                "the mail is no notification of problem " + problemId);
    }

    @Test
    void aMailOfTwoAlternativeSectionsDescribesItsRequestWithEachSectionOnce() throws Exception {
        String subject = "Screen flickers " + System.nanoTime();
        MimeMultipart first = new MimeMultipart("alternative");
        first.addBodyPart(part("The screen flickers.", "text/plain"));
        first.addBodyPart(part("<p>The screen flickers.</p>", "text/html"));
        MimeMultipart second = new MimeMultipart("alternative");
        second.addBodyPart(part("It started today.", "text/plain"));
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(part(first, first.getContentType()));
        mixed.addBodyPart(part(second, second.getContentType()));
        MimeMessage mail = new MimeMessage(mailServer.getSmtp().createSession());
        mail.setFrom(new InternetAddress("jane@localhost"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@localhost"));
        mail.setSubject(subject);
        mail.setContent(mixed);
        Transport.send(mail);
        Long requestId = requestOf(subject, "jane@localhost");
        assertNotNull(requestId, "no request of jane for " + subject);
        String description;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT FULLDESCRIPTION FROM WorkOrderToDescription WHERE WORKORDERID = ?")) {
            select.setLong(1, requestId);
            try (ResultSet found = select.executeQuery()) {
                found.next();
                description = found.getString(1);
            }
        }
        assertEquals(2, description.split("The screen flickers").length, description);
        assertTrue(description.contains("It started today."), description);
    }

    @Test
    void aMailOfNestedAlternativeSectionsDescribesItsRequestOnce() throws Exception {
        String subject = "Mouse stutters " + System.nanoTime();
        MimeMultipart inner = new MimeMultipart("alternative");
        inner.addBodyPart(part("The mouse stutters.", "text/plain"));
        inner.addBodyPart(part("<p>The mouse stutters.</p>", "text/html"));
        MimeMultipart outer = new MimeMultipart("alternative");
        outer.addBodyPart(part(inner, inner.getContentType()));
        MimeMessage mail = new MimeMessage(mailServer.getSmtp().createSession());
        mail.setFrom(new InternetAddress("jane@localhost"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@localhost"));
        mail.setSubject(subject);
        mail.setContent(outer);
        Transport.send(mail);
        Long requestId = requestOf(subject, "jane@localhost");
        assertNotNull(requestId, "no request of jane for " + subject);
        String description;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT FULLDESCRIPTION FROM WorkOrderToDescription WHERE WORKORDERID = ?")) {
            select.setLong(1, requestId);
            try (ResultSet found = select.executeQuery()) {
                found.next();
                description = found.getString(1);
            }
        }
        assertEquals(2, description.split("The mouse stutters").length, description);
    }

    @Test
    void aMailKeptAsAnErrorMailKeepsItsHeaders() throws Exception {
        MimeMessage mail = new MimeMessage(mailServer.getSmtp().createSession());
        mail.setFrom(new InternetAddress("jane@localhost"));
        mail.setSubject("Mouse lost");
        mail.setText("The mouse is gone.");
        mail.saveChanges();
        String source = new IncomingMail(mail).getOriginalMimeContent();
        assertTrue(source.contains("Subject: Mouse lost") && source.contains("The mouse is gone."), source);
    }

    @Test
    void anInlineImageTheTextOnlyLinksToIsLoadedAsAnAttachment() throws Exception {
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(part("<p>The <a href=\"cid:screenshot.png@localhost\">screenshot</a> shows the error.</p>", "text/html"));
        MimeBodyPart image = new MimeBodyPart();
        image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2, 3}, "image/png")));
        image.setContentID("<screenshot.png@localhost>");
        related.addBodyPart(image);
        MimeMessage mail = new MimeMessage(mailServer.getSmtp().createSession());
        mail.setFrom(new InternetAddress("jane@localhost"));
        mail.setSubject("Error on save");
        mail.setContent(related);
        mail.saveChanges();
        MailScheduleBean scheduleBean = new MailScheduleBean();
        scheduleBean.setIncomingMail(new IncomingMail(mail));
        ProcessMessageHandler.getInstance().loadProperties(scheduleBean);
        IncomingMail loaded = scheduleBean.getIncomingMail();
        assertTrue(loaded.hasAttachments && !loaded.hasInline && loaded.attachmentList.size() == 1, loaded.attachmentList + " " + loaded.hasInline);
    }

    private static MimeBodyPart part(Object content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(content, type);
        return part;
    }

    /** The request of that subject whose requester has the address, waited for up to 30 seconds. */
    private static Long requestOf(String subject, String address) throws Exception {
        return waitFor("SELECT w.WORKORDERID FROM WorkOrder w JOIN AaaUserContactInfo u ON u.USER_ID = w.REQUESTERID"
                + " JOIN AaaContactInfo c ON c.CONTACTINFO_ID = u.CONTACTINFO_ID WHERE w.TITLE = ? AND c.EMAILID = ?", subject, address);
    }

    private static Long waitFor(String sql, Object... values) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                try (ResultSet found = statement.executeQuery()) {
                    if (found.next()) {
                        return found.getLong(1);
                    }
                }
            }
            Thread.sleep(500);
        }
        return null;
    }
}
