package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Announcements through /api/v3/announcements (AnnouncementHandler, AnnouncementListener): an
 * administrator adds one and deletes it (the listener tells the signed-in users and mails the
 * addresses given; a deleted one is taken off Desktop Central when it was sent there). Titles
 * of their own (annctest-*).
 */
class AnnouncementAPITest extends APIServletTestBase {

    private static final Criteria OURS = new Criteria(Column.getColumn("Announcement", "TITLE"), "annctest-*", QueryConstants.LIKE);

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("Announcement", OURS);
    }

    @Test
    void anAnnouncementIsAddedAndDeleted() throws Exception {
        long from = System.currentTimeMillis() - 60000;
        Response added = call("POST", "/announcements", "{\"announcement\":{\"title\":\"annctest-maintenance\",\"description\":\"The mail server is down tonight\","
                + "\"from_date\":{\"value\":" + from + "},\"is_public\":true}}");
        assertEquals(201, added.code, added.body);
        DataObject stored = DataAccess.get("Announcement", OURS);
        assertEquals("The mail server is down tonight", stored.getFirstValue("Announcement", "MESSAGE"));
        long id = (Long) stored.getFirstValue("Announcement", "ANNOUNCEID");

        Response deleted = call("DELETE", "/announcements/" + id, null);
        assertEquals(200, deleted.code, deleted.body);
        assertTrue(DataAccess.get("Announcement", OURS).isEmpty());
    }
}
