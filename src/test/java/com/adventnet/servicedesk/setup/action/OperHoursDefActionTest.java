package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

class OperHoursDefActionTest {

    @Test
    void theOrganisationsHoursAreSaved() throws Exception {
        TestDatabase.open();
        String days = "&monday=on&tuesday=on&wednesday=on&thursday=on&friday=on";
        try {
            assertEquals("200 <script>parent.addOperValue();</script>", Webapp.get("/OperHoursDef.do?mode=addValue&is24X7=off"
                    + "&startHours=9&startMinutes=0&endHours=17&endMinutes=30" + days).trim());
            DataObject hours = DataAccess.get("HoursOfOperation", (Criteria) null);
            assertEquals("09:00:00", hours.getFirstValue("HoursOfOperation", "STARTTIME"));
            assertEquals("17:30:00", hours.getFirstValue("HoursOfOperation", "ENDTIME"));
            DataObject sunday = DataAccess.get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "WEEKDAY"), "SUNDAY", 0));
            assertEquals(Boolean.FALSE, sunday.getFirstValue("DaysOfOperation", "ISWORKING"));
        } finally {
            Webapp.get("/OperHoursDef.do?mode=addValue&is24X7=on" + days + "&saturday=on&sunday=on");
        }
    }
}
