package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The organization's operational hours saved on their page, as a support group of no site reads them. */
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

            // a support group of no site follows them
            String group = Webapp.call("POST", "/api/v3/support_groups?input_data=" + URLEncoder.encode("{\"support_group\":{\"name\":\"OH"
                    + System.nanoTime() + "\"}}", StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
            JSONObject followed = new JSONObject(group.substring(4)).getJSONObject("support_group").getJSONObject("operational_hours");
            Webapp.call("DELETE", "/api/v3/support_groups/" + new JSONObject(group.substring(4)).getJSONObject("support_group").getString("id"),
                    Webapp.SIGNED_IN, "1");
            assertEquals("selected_hours", followed.getString("type"), followed.toString());
            assertEquals(9 * 3600000L, followed.getJSONObject("hours").getJSONObject("monday").getLong("start_time"));
            assertFalse(followed.getJSONObject("hours").has("sunday"));
        } finally {
            Webapp.get("/OperHoursDef.do?mode=addValue&is24X7=on" + days + "&saturday=on&sunday=on");
        }
    }
}
