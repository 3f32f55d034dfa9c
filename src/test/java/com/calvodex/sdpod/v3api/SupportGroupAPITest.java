package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Support groups through SupportGroupEntityHandler, its validator and listener: a group added with its technicians,
 * mail address and the users its new requests notify gets one escalation a category (request added, edited, unpicked),
 * read back once under its notify field; a technician who leaves the group leaves its escalations; an escalation is
 * edited through the group; a deleted group is marked deleted and its technicians and escalations go with it.
 */
class SupportGroupAPITest extends APIServletTestBase {

    private static long count(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement(sql)) {
            read.setLong(1, id);
            try (ResultSet rs = read.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void execute(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);
            statement.executeUpdate();
        }
    }

    @Test
    void aGroupIsAddedWithItsEscalationsEditedThroughThemAndDeletedWithThem() throws Exception {
        String admin = "{\"id\":\"" + administrator + "\"}";
        Response added = call("POST", "/support_groups", "{\"support_group\":{\"name\":\"Network " + System.nanoTime() + "\",\"technicians\":[" + admin + "],\"group_email_id\":[\"network" + System.nanoTime() + "@example.com\"],"
                + "\"request_add_notify\":{\"escalation_users\":[" + admin + "]}}}");
        assertEquals(201, added.code, added.body);
        long group = Long.parseLong(added.json().getJSONObject("support_group").getString("id"));
        assertEquals(3L, count("SELECT COUNT(*) FROM QueueEscalation WHERE QUEUEID = ?", group), "one escalation a category");

        Response read = call("GET", "/support_groups/" + group, null);
        assertEquals(200, read.code, read.body);
        JSONObject bean = read.json().getJSONObject("support_group");
        assertEquals("NOTIFY_REQ_ADD_IN_QUEUE", bean.getJSONObject("request_add_notify").getString("name"), read.body);
        assertEquals(1, bean.getJSONObject("request_add_notify").getJSONArray("escalation_users").length(), "read once: " + read.body);
        assertEquals(0, bean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users").length(), read.body);
        assertEquals(String.valueOf(administrator), bean.getJSONArray("technicians").getJSONObject(0).getString("id"), read.body);
        assertEquals(1, bean.getJSONArray("group_email_id").length(), read.body);

        // Another technician in the administrator's place: he leaves the escalations too; the unpicked requests'
        // escalation edited through the group: whom it notifies, and when.
        long other;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet rs = connection.createStatement().executeQuery("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('Group Tech') RETURNING USER_ID), "
                     + "s AS (INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, 'Group Tech', 'ACTIVE' FROM u), h AS (INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM u) SELECT USER_ID FROM u")) {
            rs.next();
            other = rs.getLong(1);
        }
        String tech = "{\"id\":\"" + other + "\"}";
        Response edited = call("PUT", "/support_groups/" + group, "{\"support_group\":{\"technicians\":[" + tech + "],\"request_unpick_notify\":{\"escalation_users\":[" + tech + "],\"escalation_after_hours\":2}}}");
        assertEquals(200, edited.code, edited.body);
        bean = edited.json().getJSONObject("support_group");
        assertEquals(0, bean.getJSONObject("request_add_notify").getJSONArray("escalation_users").length(), edited.body);
        assertEquals(String.valueOf(other), bean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users").getJSONObject(0).getString("id"), edited.body);
        assertEquals(2L, count("SELECT ESCAFTERHOURS FROM QueueEscalation WHERE QUEUEID = ? AND CATEGORY = 'NOTIFY_UNPICK_REQ_IN_QUEUE'", group));
        assertEquals(3L, count("SELECT COUNT(*) FROM QueueEscalation WHERE QUEUEID = ?", group), "edited, not added");

        Response deleted = call("DELETE", "/support_groups/" + group, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(0L, count("SELECT COUNT(*) FROM Queue_Technician WHERE QUEUEID = ?", group), "its technicians go");
        assertEquals(0L, count("SELECT COUNT(*) FROM QueueEscalation WHERE QUEUEID = ?", group), "its escalations go");
        assertEquals(0L, count("SELECT COUNT(*) FROM EscalateToN WHERE ESCALATETOID = ?", bean.getJSONObject("request_unpick_notify").getLong("id")), "with whom they notify");
        execute("DELETE FROM HelpDeskCrew WHERE TECHNICIANID = ?", other);
        execute("DELETE FROM SDUser WHERE USERID = ?", other);
        execute("DELETE FROM AaaUser WHERE USER_ID = ?", other);
    }
}
