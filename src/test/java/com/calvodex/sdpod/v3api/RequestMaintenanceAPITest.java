package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Request maintenances (scheduled requests) at /api/v3/request_maintenances (RequestMaintenanceValidator,
 * RequestMaintenanceListener, RequestMaintenanceUtil): kept with the request's defaults and the template tasks
 * given, the request's site, group and technician check on its request copy, and a requester whom no user
 * matches added.
 */
class RequestMaintenanceAPITest extends APIServletTestBase {

    private static long count(String sql, Object value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void aMaintenanceIsKeptOpenWithTheTemplateTasksGiven() throws Exception {
        Response added = call("POST", "/request_maintenances", "{\"request_maintenance\":{\"subject\":\"Printer service\","
                + "\"requester\":{\"name\":\"administrator\"},\"request_template_task_ids\":[\"301\",\"302\"]}}");
        assertEquals(201, added.code, added.body);
        long id = Long.parseLong(added.json().getJSONObject("request_maintenance").getString("id"));
        JSONObject got = call("GET", "/request_maintenances/" + id, null).json().getJSONObject("request_maintenance");
        assertEquals("Open", got.getJSONObject("status").getString("name"), got.toString());
        assertEquals("Default Request", got.getJSONObject("template").getString("name"));
        assertEquals(2, count("SELECT COUNT(*) FROM SWorkOrderTasks WHERE SWORKORDERID = ?", id));

        assertEquals(200, call("PUT", "/request_maintenances/" + id, "{\"request_maintenance\":{\"request_template_task_ids\":[\"303\"]}}").code);
        assertEquals(1, count("SELECT COUNT(*) FROM SWorkOrderTasks WHERE SWORKORDERID = ?", id));
        assertEquals(200, call("DELETE", "/request_maintenances/" + id, null).code);
    }

    @Test
    void aTechnicianOutsideTheGroupIsRefused() throws Exception {
        long group;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO QueueDefinition (QUEUENAME, ISDELETED) VALUES (?, false) RETURNING QUEUEID")) {
            insert.setString(1, "Maintenance group " + System.nanoTime());
            try (ResultSet rs = insert.executeQuery()) {
                rs.next();
                group = rs.getLong(1);
            }
        }
        try {
            Response refused = call("POST", "/request_maintenances", "{\"request_maintenance\":{\"subject\":\"Disk check\",\"requester\":{\"name\":\"administrator\"},"
                    + "\"group\":{\"id\":\"" + group + "\"},\"technician\":{\"id\":\"" + administrator + "\"}}}");
            assertEquals(400, refused.code, refused.body);
            String field = firstMessage(refused).getString("field");
            assertTrue(field.equals("technician") || field.equals("group"), "checked on the request copy, as a request's: " + refused.body);
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM QueueDefinition WHERE QUEUEID = ?")) {
                delete.setLong(1, group);
                delete.executeUpdate();
            }
        }
    }

    @Test
    void aRequesterWhomNoUserMatchesIsAdded() throws Exception {
        String name = "Maintenance requester " + System.nanoTime();
        Response added = call("POST", "/request_maintenances", "{\"request_maintenance\":{\"subject\":\"Backup check\",\"requester\":{\"name\":\"" + name + "\"}}}");
        assertEquals(201, added.code, added.body);
        JSONObject maintenance = added.json().getJSONObject("request_maintenance");
        assertEquals(name, maintenance.getJSONObject("requester").getString("name"));
        assertNotEquals(administrator, maintenance.getJSONObject("requester").getLong("id"));
        assertEquals(200, call("DELETE", "/request_maintenances/" + maintenance.getString("id"), null).code);
    }
}
