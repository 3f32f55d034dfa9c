package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Support groups through SupportGroupEntityHandler: a group added with its technicians and mail address
 * is read with them and its escalations; a
 * deleted one is marked deleted and its technicians and escalations go with it.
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
    void aGroupShowsItsEscalationsAndTakesThemAlongWhenDeleted() throws Exception {
        Response added = call("POST", "/support_groups", "{\"support_group\":{\"name\":\"Network " + System.nanoTime() + "\",\"technicians\":[{\"id\":\"" + administrator + "\"}],\"group_email_id\":[\"network" + System.nanoTime() + "@example.com\"]}}");
        assertEquals(201, added.code, added.body);
        long group = Long.parseLong(added.json().getJSONObject("support_group").getString("id"));
        execute("INSERT INTO QueueEscalation (QUEUEID, CATEGORY, ESCALATETOID) VALUES (?, 'NOTIFY_REQ_ADD_IN_QUEUE', 4)", group);

        Response read = call("GET", "/support_groups/" + group, null);
        assertEquals(200, read.code, read.body);
        JSONObject escalation = read.json().getJSONObject("support_group").getJSONArray("escalations").getJSONObject(0);
        assertEquals("NOTIFY_REQ_ADD_IN_QUEUE", escalation.getString("category"));
        assertEquals(String.valueOf(administrator), read.json().getJSONObject("support_group").getJSONArray("technicians").getJSONObject(0).getString("id"), read.body);
        assertEquals(1, read.json().getJSONObject("support_group").getJSONArray("group_email_id").length(), read.body);

        Response deleted = call("DELETE", "/support_groups/" + group, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(0L, count("SELECT COUNT(*) FROM Queue_Technician WHERE QUEUEID = ?", group), "its technicians go");
        assertEquals(0L, count("SELECT COUNT(*) FROM QueueEscalation WHERE QUEUEID = ?", group), "its escalations go");
    }
}
