package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Notification templates through UserNotificationHandler: the users and xpaths to notify are EscalateToN rows
 * under the template's EscalateToMediator row; an edit keeps the stored type, and emptying both lists removes them.
 */
class UserNotificationTemplateAPITest extends APIServletTestBase {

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

    private static final String RECIPIENTS = "SELECT COUNT(*) FROM EscalateToN n JOIN NotificationContent c ON c.ESCALATETOID = n.ESCALATETOID"
            + " WHERE c.NOTIFICATIONCONTENTID = ?";

    @Test
    void aTemplateIsAddedReadEditedAndDeleted() throws Exception {
        String type = "wfnotification_test_" + System.nanoTime();
        Response added = call("POST", "/user_notification_templates", "{\"user_notification_template\":{\"subject\":\"Solution filed\","
                + "\"content\":\"A solution\",\"module\":\"Solution\",\"type\":\"" + type + "\",\"notify_to\":{\"users\":[{\"id\":\""
                + administrator + "\"}],\"xpaths\":[{\"xpath\":\"$requester\"}]}}}");
        assertEquals(201, added.code, added.body);
        long id = Long.parseLong(added.json().getJSONObject("user_notification_template").getString("id"));
        assertEquals(2, count(RECIPIENTS, id), "a user and an xpath under the template's mediator");

        Response read = call("GET", "/user_notification_templates/" + id, null);
        assertEquals(200, read.code, read.body);
        JSONObject notifyTo = read.json().getJSONObject("user_notification_template").getJSONObject("notify_to");
        JSONArray users = notifyTo.getJSONArray("users");
        assertEquals(1, users.length(), notifyTo.toString());
        assertEquals(String.valueOf(administrator), users.getJSONObject(0).getString("id"));
        assertEquals("$requester", notifyTo.getJSONArray("xpaths").getJSONObject(0).getString("xpath"));

        Response edited = call("PUT", "/user_notification_templates/" + id, "{\"user_notification_template\":{\"subject\":\"Solution changed\","
                + "\"notify_to\":{\"users\":[],\"xpaths\":[]}}}");
        assertEquals(200, edited.code, edited.body);
        JSONObject template = call("GET", "/user_notification_templates/" + id, null).json().getJSONObject("user_notification_template");
        assertEquals("Solution changed", template.getString("subject"));
        assertEquals(type, template.getString("type"), "the type is kept");
        assertEquals(0, count(RECIPIENTS, id));
        assertEquals(0, count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ? AND ESCALATETOID IS NOT NULL", id),
                "emptied lists leave no mediator");

        assertEquals(200, call("DELETE", "/user_notification_templates/" + id, null).code);
        assertFalse(count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", id) > 0);
    }

    @Test
    void aTemplateOfATypeWithoutTechniciansIsEdited() throws Exception {
        Response added = call("POST", "/user_notification_templates", "{\"user_notification_template\":{\"subject\":\"Request received\","
                + "\"content\":\"Thanks\",\"module\":\"Request\",\"type\":\"RequesterNotify_test_" + System.nanoTime() + "\"}}");
        assertEquals(201, added.code, added.body);
        long id = Long.parseLong(added.json().getJSONObject("user_notification_template").getString("id"));

        Response edited = call("PUT", "/user_notification_templates/" + id, "{\"user_notification_template\":{\"subject\":\"Request logged\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("Request logged", call("GET", "/user_notification_templates/" + id, null).json()
                .getJSONObject("user_notification_template").getString("subject"));
        assertEquals(200, call("DELETE", "/user_notification_templates/" + id, null).code);
    }

    @Test
    void aWorkflowNotificationKeepsItsRecipientsUnderItsTemplate() throws Exception {
        Response added = call("POST", "/wfnotifications", "{\"wfnotification\":{\"subject\":\"Change created\",\"content\":\"A change\","
                + "\"module\":\"change\",\"mode\":\"create\",\"notify_to\":{\"users\":[{\"id\":\"" + administrator + "\"}]}}}");
        assertEquals(201, added.code, added.body);
        JSONObject notification = added.json().getJSONObject("wfnotification");
        long id = Long.parseLong(notification.getString("id"));
        assertEquals("WFNotification_change_create_", notification.getString("notification_type"));
        assertEquals(1, count(RECIPIENTS, id));

        Response read = call("GET", "/wfnotifications/" + id, null);
        assertEquals(200, read.code, read.body);
        JSONArray users = read.json().getJSONObject("wfnotification").getJSONObject("notify_to").getJSONArray("users");
        assertEquals(String.valueOf(administrator), users.getJSONObject(0).getString("id"), "read through the template's recipients");

        Response edited = call("PUT", "/wfnotifications/" + id, "{\"wfnotification\":{\"module\":\"change\",\"notify_to\":{\"users\":[]}}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals(0, count(RECIPIENTS, id));
        assertEquals(200, call("DELETE", "/wfnotifications/" + id, null).code);

        Response capital = call("POST", "/wfnotifications", "{\"wfnotification\":{\"subject\":\"Change created\",\"module\":\"Change\","
                + "\"mode\":\"create\",\"notify_to\":{\"users\":[{\"id\":\"" + administrator + "\"}]}}}");
        assertEquals(201, capital.code, capital.body);
        id = Long.parseLong(capital.json().getJSONObject("wfnotification").getString("id"));
        Response noModule = call("PUT", "/wfnotifications/" + id, "{\"wfnotification\":{\"notify_to\":{\"users\":[]}}}");
        assertEquals(200, noModule.code, noModule.body);
        assertEquals(0, count(RECIPIENTS, id));
        assertEquals(200, call("DELETE", "/wfnotifications/" + id, null).code);
        Response groups = call("GET", "/wfnotification_groups", null);
        assertEquals(200, groups.code, groups.body);
    }

    @Test
    void aWorkflowNotificationOfAModuleWithoutRecipientKindsIsAddedReadAndEdited() throws Exception {
        Response added = call("POST", "/wfnotifications", "{\"wfnotification\":{\"subject\":\"Task overdue\",\"module\":\"Task\"}}");
        assertEquals(201, added.code, added.body);
        long id = Long.parseLong(added.json().getJSONObject("wfnotification").getString("id"));
        Response edited = call("PUT", "/wfnotifications/" + id, "{\"wfnotification\":{\"subject\":\"Task late\",\"notify_to\":{\"users\":[]}}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("Task late", call("GET", "/wfnotifications/" + id, null).json().getJSONObject("wfnotification").getString("subject"));
        assertEquals(200, call("DELETE", "/wfnotifications/" + id, null).code);
    }
}
