package com.adventnet.servicedesk.home.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

class AnnouncementViewActionTest {

    /** An announcement made by a new technician (whose name the page shows). */
    private static long addAnnouncement(String title) throws Exception {
        long id = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
        long now = System.currentTimeMillis();
        DataObject dobj = DataAccess.constructDataObject();
        Row author = new Row("AaaUser");
        author.set("FIRST_NAME", "Howard Stern");
        dobj.addRow(author);
        Row row = new Row("Announcement");
        row.set("ANNOUNCEID", id);
        row.set("TITLE", title);
        row.set("MESSAGE", "The mail server is down <tonight>");
        row.set("ISPUBLIC", true);
        row.set("HAS_USER_GROUP", false);
        row.set("CREATEDDATE", now);
        row.set("DATE_FROM", now - 60000);
        row.set("DATE_TO", now + 3600000);
        row.set("USERID", author.get("USER_ID"));
        dobj.addRow(row);
        DataAccess.add(dobj);
        return id;
    }

    @Test
    void aPublicAnnouncementIsShownWithItsAuthor() throws Exception {
        TestDatabase.open();
        String title = "Maintenance " + System.nanoTime();
        long shownId = addAnnouncement(title);

        String shown = Webapp.get("/AnnounceView.do?id=" + shownId);
        assertTrue(shown.startsWith("200 ") && shown.contains("<h2 id=\"title\">" + title + "<"), shown);
        assertTrue(shown.contains("The mail server is down &lt;tonight&gt;") && shown.contains(">Howard Stern<"), shown);
    }

    @Test
    void detailsAskedWithAnIdThatHasNoAnnouncementKeepTheOthers() throws Exception {
        TestDatabase.open();
        long id = addAnnouncement("Outage " + System.nanoTime());
        String details = Webapp.get("/servlet/SDAjaxServlet?module=announcement&from=submit&action=getDetails&announceids=" + id + "," + (id + 1));
        assertTrue(details.startsWith("200 ") && details.contains("\"key" + id + "\""), details);
    }
}
