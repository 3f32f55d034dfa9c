package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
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

    @Test
    void aCcAddressAlsoInTheToListIsRecordedOnce() throws Exception {
        TestMailServer.start();
        Long id = NotificationFactory.getInstance().populateNotificationTable(null, null, "Copies", "hello", null, null, "bob@localhost", "bob@localhost,ann@localhost");
        assertEquals(2, DataAccess.get("Notification_Recipients", new Criteria(Column.getColumn("Notification_Recipients", "NOTIFICATIONID"), id, QueryConstants.EQUAL)).size("Notification_Recipients"));
    }

    private static void smtpPort(int port) throws Exception {
        TestMailServer.update("UPDATE MailPortDetails SET PORT = ? WHERE EMAILTYPE = 'smtp'", port);
        CacheManager.getCacheRepository().removeCachedData(Collections.singletonList("MailPortDetails"));
    }
}
