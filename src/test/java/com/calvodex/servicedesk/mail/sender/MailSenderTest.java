package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestMailServer;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** MailSender.sendMail through the outgoing mail server the settings name. */
class MailSenderTest {

    @Test
    void aMailCarriesTheImagesOfItsOwnRecordOnly() throws Exception {
        TestMailServer.start();
        String subject = "Images " + System.nanoTime();
        String own = "/api/v3/changes/5/images/7";
        String others = "/api/v3/changes/9/notifications/5/images/8";
        MailSender.getInstance().sendMail(new OutgoingMailBuilder().setToAddress("bob@localhost").setTitle(subject).setContentType("text/html")
                .setDescription("<img src=\"" + own + "\"><img src=\"" + others + "\">").setModule("Change").setModuleId(5L).build());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        TestMailServer.received("bob@localhost", subject).writeTo(raw);
        String mail = raw.toString(StandardCharsets.UTF_8).replace("=\r\n", "");
        assertTrue(mail.contains(own), mail);
        assertFalse(mail.contains(others), mail);
    }
}
