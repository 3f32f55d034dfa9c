package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.icegreen.greenmail.util.GreenMail;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** NotificationFactory.sendMailNotification through the outgoing mail server the settings name. */
class NotificationFactoryTest {

    @Test
    void aMailGoesOutOnceTheServerIsBackWhenNoAlternateServerIsSet() throws Exception {
        GreenMail mail = TestMailServer.start();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        smtpPort(closed);
        try {
            assertThrows(ServiceDeskException.class, () -> NotificationFactory.getInstance().sendMailNotification("bob@localhost", "Server down", "hello", null, "text/plain"));
        } finally {
            smtpPort(mail.getSmtp().getPort());
        }
        String subject = "Server back " + System.nanoTime();
        NotificationFactory.getInstance().sendMailNotification("bob@localhost", subject, "hello", null, "text/plain");
        assertNotNull(TestMailServer.received("bob@localhost", subject), "the mail went to no host (\"null\") after the failure");
    }

    private static void smtpPort(int port) throws Exception {
        TestMailServer.update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'smtp'", port);
        CacheManager.getCacheRepository().removeCachedData(Collections.singletonList("MailPortDetails"));
    }
}
