package com.calvodex.servicedesk.sdpapi.v2.executor.announcement;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestMailServer;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** An announcement added through the v2 API (/api/v2/announcements, SDPAnnouncementExecuter) by the signed-in administrator. */
class SDPAnnouncementExecuterTest {

    @Test
    void anAnnouncementAddedWithAMailIsMailedToItsAddress() throws Exception {
        TestMailServer.start();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=announce");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String title = "Canteen closed " + System.nanoTime();
        String input = "{\"announcement\":{\"title\":\"" + title + "\",\"content\":\"All day\",\"is_public\":true,\"from_date\":" + System.currentTimeMillis() + ",\"send_mail\":{\"to_address\":\"staff@mail.example\"}}}";
        String added = admin.send("POST", "/api/v2/announcements", "sdpcsrfparam=announce&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
        assertTrue(added.contains("\"status\":\"success\""), added);
        assertNotNull(TestMailServer.received("staff@mail.example", title), "the announcement is not mailed");
    }

    @Test
    void anUpdateWithoutAnIdAddsNoAnnouncement() throws Exception {
        String title = "Lift fixed " + System.nanoTime();
        String input = "{\"announcement\":{\"title\":\"" + title + "\",\"content\":\"x\",\"is_public\":true,\"from_date\":" + System.currentTimeMillis() + "}}";
        String updated = Webapp.call("PUT", "/api/v2/announcements?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
        String list = Webapp.get("/api/v2/announcements?input_data=" + URLEncoder.encode("{\"list_info\":{\"sort_field\":\"id\",\"sort_order\":\"A\",\"row_count\":1000}}", StandardCharsets.UTF_8));
        assertTrue(updated.contains("\"status\":\"failed\"") && list.contains("\"status\":\"success\"") && !list.contains(title), updated + list);
    }
}
