package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A site's operational hours (its hours and working days) listed through /api/v3/operational_hours
 * (OperationalHourHandler), searched by the site, page by page.
 */
class OperationalHourAPITest extends APIServletTestBase {

    private static final long SITE = 9934001L;
    private static final Criteria OF_SITE = new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), SITE, QueryConstants.EQUAL);

    @AfterEach
    void cleanUp() throws Exception {
        DataObject defs = DataAccess.get("OperationalHoursDef", OF_SITE);
        if (!defs.isEmpty()) {
            Criteria ofDef = new Criteria(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"), defs.getFirstValue("OperationalHoursDef", "OPERATIONALHOURSDEFID"), QueryConstants.EQUAL);
            DataAccess.delete("HoursOfOperation", ofDef);
            DataAccess.delete("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "OPERATIONALHOURSDEFID"), defs.getFirstValue("OperationalHoursDef", "OPERATIONALHOURSDEFID"), QueryConstants.EQUAL));
            DataAccess.delete("OperationalHoursDef", OF_SITE);
        }
        DataAccess.delete("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), SITE, QueryConstants.EQUAL));
        DataAccess.delete("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), SITE, QueryConstants.EQUAL));
    }

    @Test
    void aSitesHoursAreListed() throws Exception {
        DataObject site = DataAccess.constructDataObject();
        Row org = new Row("SDOrganization");
        org.set("ORG_ID", SITE);
        org.set("NAME", "Hours test site");
        site.addRow(org);
        Row definition = new Row("SiteDefinition");
        definition.set("SITEID", SITE);
        definition.set("ISDELETED", false);
        site.addRow(definition);
        Row def = new Row("OperationalHoursDef");
        def.set("SITEID", SITE);
        def.set("ISBASE", false);
        site.addRow(def);
        DataAccess.add(site);
        Object defId = DataAccess.get("OperationalHoursDef", OF_SITE).getFirstValue("OperationalHoursDef", "OPERATIONALHOURSDEFID");
        DataObject hours = DataAccess.constructDataObject();
        Row time = new Row("HoursOfOperation");
        time.set("OPERATIONALHOURSDEFID", defId);
        time.set("STARTTIME", "08:30:00");
        time.set("ENDTIME", "17:00:00");
        hours.addRow(time);
        for (String day : new String[] {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"}) {
            Row days = new Row("DaysOfOperation");
            days.set("OPERATIONALHOURSDEFID", defId);
            days.set("WEEKDAY", day);
            days.set("ISWORKING", !"SUNDAY".equals(day));
            hours.addRow(days);
        }
        DataAccess.add(hours);

        String search = "\"search_criteria\":{\"field\":\"site.id\",\"condition\":\"is\",\"value\":\"" + SITE + "\"}";
        Response listed = call("GET", "/operational_hours", "{\"list_info\":{" + search + "}}");
        assertEquals(200, listed.code, listed.body);
        JSONArray all = listed.json().getJSONArray("operational_hours");
        assertEquals(1, all.length(), all.toString());
        JSONObject hour = all.getJSONObject(0);
        assertEquals(SITE, hour.getJSONObject("site").getLong("id"));
        JSONObject of = hour.getJSONObject("hours_of_operation");
        assertEquals("8:30-17:0", of.getInt("start_hours") + ":" + of.getInt("start_minutes") + "-" + of.getInt("end_hours") + ":" + of.getInt("end_minutes"));
        JSONArray days = hour.getJSONArray("days_of_operation");
        assertEquals(7, days.length());
        for (int i = 0; i < days.length(); i++) {
            assertEquals(!"SUNDAY".equals(days.getJSONObject(i).getString("weekday")), days.getJSONObject(i).getBoolean("isworking"), days.toString());
        }
        // Read by its id, it gives the same hours and days.
        JSONObject one = call("GET", "/operational_hours/" + hour.get("id"), null).json().getJSONObject("operational_hour");
        assertTrue(of.similar(one.getJSONObject("hours_of_operation")), one.toString());
        assertTrue(days.similar(one.getJSONArray("days_of_operation")), one.toString());
        // A page after the last is empty (the instance backup reads the list page by page until then).
        assertEquals(0, call("GET", "/operational_hours", "{\"list_info\":{\"start_index\":2," + search + "}}").json().getJSONArray("operational_hours").length());
    }
}
