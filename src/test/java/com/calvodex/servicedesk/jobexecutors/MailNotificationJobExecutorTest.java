package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The mails that IntegrationKeyUtil and AELoadbalancerUtil queue as MAIL_NOTIFICATION_JOB while the job
 * scheduler runs (ENTITY_NAME integration_key, load_balancer) reach their addressee.
 */
public class MailNotificationJobExecutorTest {

    private static final long ADMINISTRATOR = 2L;

    @Test
    void anIntegrationKeysExpiryIsMailedToItsOwner() throws Exception {
        GreenMail mail = TestMailServer.start();
        String name = "Probe key " + System.nanoTime();
        IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("before_expiry", 1L, ADMINISTRATOR, name, "probe-key", System.currentTimeMillis());
        assertTrue(received(mail, emailOf(ADMINISTRATOR), name), "the integration key's mail is not sent");
    }

    @Test
    void aLoadBalancerAlertIsMailedToTheAdmins() throws Exception {
        GreenMail mail = TestMailServer.start();
        String address = emailOf(ADMINISTRATOR);
        AELoadbalancerUtil.getInstance().sendNotitifactionForLoadbalancer("cache-server-down");
        assertTrue(received(mail, address, "the cache server is down"), "the load balancer's mail is not sent");
    }

    /** The user's address, given one (administrator@localhost) when he has none. */
    public static String emailOf(long user) throws Exception {
        String email = ServiceDeskUtil.getInstance().getUserEMailID(user);
        if (email == null) {
            DataObject contact = DataAccess.constructDataObject();
            Row info = new Row("AaaContactInfo");
            info.set("EMAILID", "administrator@localhost");
            contact.addRow(info);
            Row ofUser = new Row("AaaUserContactInfo");
            ofUser.set("USER_ID", user);
            ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
            contact.addRow(ofUser);
            DataAccess.add(contact);
            email = "administrator@localhost";
        }
        return email;
    }

    private static boolean received(GreenMail mail, String address, String text) throws Exception {
        for (int i = 0; i < 60; i++) {
            for (MimeMessage message : mail.getReceivedMessagesForDomain(address)) {
                if (String.valueOf(message.getSubject()).contains(text) || GreenMailUtil.getBody(message).contains(text)) {
                    return true;
                }
            }
            Thread.sleep(500);
        }
        return false;
    }
}
