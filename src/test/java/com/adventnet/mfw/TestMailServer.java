package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.jobscheduler.JobScheduler;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A local mail server (GreenMail: SMTP and IMAP on 127.0.0.1, any sign-in accepted) on free ports, with the
 * seeded incoming and outgoing mail servers pointed at them, and the job scheduler that sends the
 * notifications started as the server starts it. One for all the tests.
 */
public final class TestMailServer {
    private static GreenMail mailServer;

    private TestMailServer() {
    }

    public static synchronized GreenMail start() throws Exception {
        if (mailServer == null) {
            TestDatabase.open();
            mailServer = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "imap")}))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            mailServer.start();
            update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'smtp'", mailServer.getSmtp().getPort());
            update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'imap'", mailServer.getImap().getPort());
            Thread jobScheduler = new Thread(new JobScheduler(), "JobScheduler");
            jobScheduler.setDaemon(true);
            jobScheduler.start();
        }
        return mailServer;
    }

    public static void update(String sql, Object value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value);
            statement.executeUpdate();
        }
    }

    /** The first mail to the address whose subject holds the text, waited for up to 30 seconds; null when none comes. */
    public static MimeMessage received(String address, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (MimeMessage message : mailServer.getReceivedMessagesForDomain(address)) {
                if (message.getSubject() != null && message.getSubject().contains(text)) {
                    return message;
                }
            }
            Thread.sleep(500);
        }
        return null;
    }
}
