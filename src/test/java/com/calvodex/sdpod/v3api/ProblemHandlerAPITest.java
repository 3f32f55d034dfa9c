package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The problems through /api/v3 with their handler (ProblemHandler): add, read, list, edit and delete stay the
 * framework's; the problem's own operations are ProblemConvenienceOperations'.
 */
class ProblemHandlerAPITest extends APIServletTestBase {

    @Test
    void aProblemIsPickedUpClosedOnceAndDeleted() throws Exception {
        String title = "Mail queue stalls " + System.nanoTime();
        Response added = call("POST", "/problems", "{\"problem\":{\"title\":\"" + title + "\"}}");
        assertEquals(201, added.code, added.body);
        long problemId = added.json().getJSONObject("problem").getLong("id");
        assertEquals(200, call("PUT", "/problems/" + problemId, "{\"problem\":{\"description\":\"Since the upgrade\"}}").code);
        Response listed = call("GET", "/problems", "{\"list_info\":{\"search_fields\":{\"title\":\"" + title + "\"}}}");
        assertEquals(1, listed.json().getJSONArray("problems").length(), listed.body);

        Response pickedUp = call("PUT", "/problems/" + problemId + "/_pickup", null);
        assertEquals(200, pickedUp.code, pickedUp.body);
        Response closed = call("PUT", "/problems/" + problemId + "/_close", null);
        assertEquals(200, closed.code, closed.body);
        JSONObject problem = call("GET", "/problems/" + problemId, null).json().getJSONObject("problem");
        assertEquals(administrator, problem.getJSONObject("technician").getLong("id"), problem.toString());
        assertEquals("Closed", problem.getJSONObject("status").getString("name"), problem.toString());
        assertEquals("Since the upgrade", problem.getString("description"), problem.toString());

        Response again = call("PUT", "/problems/" + problemId + "/_close", null);
        assertEquals(400, again.code, again.body);
        assertEquals(4001, firstMessage(again).getInt("status_code"), again.body);

        assertEquals(200, call("DELETE", "/problems/" + problemId, null).code);
        assertEquals(404, call("GET", "/problems/" + problemId, null).code);
    }

    @Test
    void aProblemsConversationsAreItsNotificationsNewestFirstAndItsTemplateIsFilledFromIt() throws Exception {
        long problemId = call("POST", "/problems", "{\"problem\":{\"title\":\"DNS slow " + System.nanoTime() + "\"}}").json().getJSONObject("problem").getLong("id");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement notification = connection.prepareStatement("INSERT INTO Notification (NOTIFICATIONDATE, NOTIFICATIONTITLE, NOTIFICATIONTYPE) VALUES (?, ?, 'PR_NOT_GNRL') RETURNING NOTIFICATIONID");
                 PreparedStatement link = connection.prepareStatement("INSERT INTO Notify_Problem (NOTIFICATIONID, PROBLEMID) VALUES (?, ?)")) {
                for (int i = 1; i <= 2; i++) {
                    notification.setLong(1, i);
                    notification.setString(2, "Reply " + i);
                    try (ResultSet id = notification.executeQuery()) {
                        id.next();
                        link.setLong(1, id.getLong(1));
                    }
                    link.setLong(2, problemId);
                    link.executeUpdate();
                }
            }
            try {
                Response first = call("GET", "/problems/" + problemId + "/_conversations", "{\"list_info\":{\"row_count\":1}}");
                JSONArray conversations = first.json().getJSONArray("conversations");
                assertEquals(1, conversations.length(), first.body);
                assertEquals("Reply 2", conversations.getJSONObject(0).getString("subject"), first.body);
                assertEquals(true, first.json().getJSONObject("list_info").getBoolean("has_more_rows"), first.body);
                Response oldest = call("GET", "/problems/" + problemId + "/_conversations", "{\"list_info\":{\"sort_order\":\"asc\"}}");
                assertEquals("Reply 1", oldest.json().getJSONArray("conversations").getJSONObject(0).getString("subject"), oldest.body);

                Response template = call("GET", "/problems/" + problemId + "/_notification_templates", "{\"template_type\":\"PR_NOT_GNRL_TECH\"}");
                assertEquals(200, template.code, template.body);
                assertEquals(true, template.json().getJSONObject("notification_templates").getString("subject").contains("[Problem ID: " + problemId + "]"), template.body);
            } finally {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM Notification WHERE NOTIFICATIONID IN (SELECT NOTIFICATIONID FROM Notify_Problem WHERE PROBLEMID = ?)");
                     PreparedStatement unlink = connection.prepareStatement("DELETE FROM Notify_Problem WHERE PROBLEMID = ?")) {
                    delete.setLong(1, problemId);
                    delete.executeUpdate();
                    unlink.setLong(1, problemId);
                    unlink.executeUpdate();
                }
                call("DELETE", "/problems/" + problemId, null);
            }
        }
    }
    @Test
    void aNotificationSentFromAProblemIsKeptUnderItAndReadBack() throws Exception {
        long problemId = call("POST", "/problems", "{\"problem\":{\"title\":\"VPN drops " + System.nanoTime() + "\"}}").json().getJSONObject("problem").getLong("id");
        Response refused = call("POST", "/problems/" + problemId + "/notifications", "{\"problem_notification\":{\"subject\":\"VPN drops\",\"type\":\"PR_NOT_GNRL\"}}");
        assertEquals(400, refused.code, "a notification with no one to send it to is refused: " + refused.body);
        Response sent = call("POST", "/problems/" + problemId + "/notifications", "{\"problem_notification\":{\"subject\":\"VPN drops\",\"description\":\"<p>Looking into it.</p>\",\"type\":\"PR_NOT_GNRL\",\"to\":[{\"email_id\":\"user@localhost\"}]}}");
        assertEquals(201, sent.code, sent.body);
        long notificationId = sent.json().getJSONObject("problem_notification").getLong("id");
        Response list = call("GET", "/problems/" + problemId + "/notifications", "{\"list_info\":{}}");
        assertEquals(200, list.code, list.body);
        assertEquals(1, list.json().getJSONArray("problem_notifications").length(), list.body);
        JSONObject read = call("GET", "/problems/" + problemId + "/notifications/" + notificationId, null).json().getJSONObject("problem_notification");
        assertEquals("pr_not_gnrl", read.getString("type"), read.toString());
        assertEquals("<p>Looking into it.</p>", read.getString("description"), read.toString());
        assertEquals(200, call("DELETE", "/problems/" + problemId + "/notifications/" + notificationId, null).code);
        assertEquals(0, call("GET", "/problems/" + problemId + "/notifications", "{\"list_info\":{}}").json().getJSONArray("problem_notifications").length());
        call("DELETE", "/problems/" + problemId, null);
    }
}
