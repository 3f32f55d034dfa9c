package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The organization's operational hours saved on their page, as a support group of no site reads them. */
class OperHoursDefActionTest {

    @Test
    void theOrganisationsHoursAreSaved() throws Exception {
        TestDatabase.open();
        String days = "&monday=on&tuesday=on&wednesday=on&thursday=on&friday=on";
        // a site that uses the organization's hours
        Criteria site = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), 9907401L, QueryConstants.EQUAL);
        DataObject refer = DataAccess.constructDataObject();
        Row setting = new Row("SiteConfigSettings");
        setting.set("SITEID", 9907401L);
        setting.set("CONFIGID", 1L);
        setting.set("SETTINGDETAIL", "refer");
        refer.addRow(setting);
        DataAccess.add(refer);
        List<Object> copies = new ArrayList<>();
        try {
            assertEquals("200 <script>parent.addOperValue();</script>", Webapp.get("/OperHoursDef.do?mode=addValue&is24X7=off"
                    + "&startHours=9&startMinutes=0&endHours=17&endMinutes=30" + days).trim());
            DataObject hours = DataAccess.get("HoursOfOperation", (Criteria) null);
            assertEquals("09:00:00", hours.getFirstValue("HoursOfOperation", "STARTTIME"));
            assertEquals("17:30:00", hours.getFirstValue("HoursOfOperation", "ENDTIME"));
            DataObject sunday = DataAccess.get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "WEEKDAY"), "SUNDAY", QueryConstants.EQUAL));
            assertEquals(Boolean.FALSE, sunday.getFirstValue("DaysOfOperation", "ISWORKING"));
            Object copy = DataAccess.get("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), 9907401L, QueryConstants.EQUAL))
                    .getFirstValue("OperationalHoursDef", "OPERATIONALHOURSDEFID");
            copies.add(copy);
            assertEquals("09:00:00", DataAccess.get("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"),
                    copy, QueryConstants.EQUAL)).getFirstValue("HoursOfOperation", "STARTTIME"), "the referring site's copy has the hours");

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
            DataAccess.delete("SiteConfigSettings", site);
            Criteria siteHours = new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), 9907401L, QueryConstants.EQUAL);
            DataAccess.get("OperationalHoursDef", siteHours).get("OperationalHoursDef", "OPERATIONALHOURSDEFID").forEachRemaining(copies::add);
            DataAccess.delete("OperationalHoursDef", siteHours);
            for (String table : new String[] {"HoursOfOperation", "DaysOfOperation"}) {
                DataAccess.delete(table, new Criteria(Column.getColumn(table, "OPERATIONALHOURSDEFID"), copies.toArray(), QueryConstants.IN));
            }
        }
    }
}
