package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.mfw.TestMailServer;

import org.junit.jupiter.api.Test;

/** An announcement through /api/v3 (AnnouncementHandler, AnnouncementListener): mailed to the addresses it names. */
class AnnouncementAPITest extends APIServletTestBase {

    @Test
    void anAnnouncementIsMailedToTheAddressesItNames() throws Exception {
        TestMailServer.start();
        String title = "Office closed " + System.nanoTime();
        long now = System.currentTimeMillis();
        Response added = call("POST", "/announcements", "{\"announcement\":{\"title\":\"" + title + "\",\"content\":\"On Friday\",\"is_public\":true,"
                + "\"from_date\":{\"value\":\"" + now + "\"},\"to_date\":{\"value\":\"" + (now + 86400000L) + "\"},\"email_ids\":[\"staff@localhost\"]}}");
        assertEquals(201, added.code, added.body);
        assertNotNull(TestMailServer.received("staff@localhost", title), "the announcement is not mailed");
    }
}
