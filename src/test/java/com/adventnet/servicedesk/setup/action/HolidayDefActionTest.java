package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HolidayDefActionTest {

    @Test
    void anAddedHolidayIsWrittenForTheSite() throws Exception {
        TestDatabase.open();
        String description = "Founders day " + System.nanoTime();
        String shown = Webapp.get("/HolidayDef.do?mode=add&date=" + URLEncoder.encode("24 Dec 2031", StandardCharsets.UTF_8)
                + "&siteID=7301&isRecurring=on&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8));
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"result\">Success<"), shown);

        DataObject added = DataAccess.get("HolidayDefinition",
                new Criteria(Column.getColumn("HolidayDefinition", "DESCRIPTION"), description, QueryConstants.EQUAL));
        assertEquals(7301L, added.getFirstValue("HolidayDefinition", "SITEID"));
        assertEquals(Boolean.TRUE, added.getFirstValue("HolidayDefinition", "ISRECURRING"));
        DataObject logged = DataAccess.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*" + description + "*",
                QueryConstants.LIKE));
        assertEquals("Add", logged.getFirstValue("ErrorLog", "ACTION"), "the system log records the admin's change");
    }
}
