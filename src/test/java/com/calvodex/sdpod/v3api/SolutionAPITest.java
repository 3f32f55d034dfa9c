package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.imports.ImportUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Solutions through /api/v3, as SolutionHandler, its validator, listener and transformer serve them. */
class SolutionAPITest extends APIServletTestBase {

    private static long topicCount(long topicId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement count = connection.prepareStatement("SELECT SOLUTION_COUNT FROM KB_Topics WHERE TOPICID = ?")) {
            count.setLong(1, topicId);
            try (ResultSet row = count.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    /** The administrator (user 1) as a technician of the help desk, as the installation holds him. */
    static void signedInAsTechnician() throws Exception {
        inDefaultHelpdesk = true;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement user = connection.prepareStatement("INSERT INTO SDUser (USERID, FIRSTNAME) SELECT 1, 'administrator' WHERE NOT EXISTS (SELECT 1 FROM SDUser WHERE USERID = 1)");
             PreparedStatement portal = connection.prepareStatement("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT 1, (SELECT MIN(ID) FROM HelpDeskDetails), 'ACTIVE'"
                     + " WHERE NOT EXISTS (SELECT 1 FROM PortalUsers WHERE USERID = 1)");
             PreparedStatement technician = connection.prepareStatement("INSERT INTO PortalTechnicians (ID, USERID) SELECT ID, 1 FROM PortalUsers WHERE USERID = 1"
                     + " AND NOT EXISTS (SELECT 1 FROM PortalTechnicians WHERE USERID = 1)")) {
            user.executeUpdate();
            portal.executeUpdate();
            technician.executeUpdate();
        }
    }

    @AfterAll
    static void signOut() {
        inDefaultHelpdesk = false;
    }

    @Test
    void addsListsEditsAndDeletesASolutionCountedInItsTopic() throws Exception {
        signedInAsTechnician();
        long topicId = System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement topic = connection.prepareStatement("INSERT INTO KB_Topics (TOPICID, TOPICNAME, SOLUTION_COUNT) VALUES (?, ?, 0)")) {
            topic.setLong(1, topicId);
            topic.setString(2, "Passwords " + topicId);
            topic.executeUpdate();
        }
        String title = "Reset a password " + topicId;
        Response added = call("POST", "/solutions", "{\"solution\":{\"title\":\"" + title + "\",\"description\":\"Use the portal\",\"topic\":{\"id\":" + topicId + "}}}");
        assertEquals(201, added.code, added.body);
        JSONObject solution = added.json().getJSONObject("solution");
        assertEquals("UnApproved", solution.getJSONObject("approval_status").getString("name"));
        assertEquals(String.valueOf(administrator), solution.getJSONObject("created_by").getString("id"));
        assertEquals(1, topicCount(topicId));
        String id = solution.getString("id");

        Response listed = call("GET", "/solutions", "{\"list_info\":{\"search_criteria\":{\"field\":\"title\",\"condition\":\"is\",\"value\":\"" + title + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("solutions").length());

        Response edited = call("PUT", "/solutions/" + id, "{\"solution\":{\"description\":\"Use the self-service portal\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("Use the self-service portal", edited.json().getJSONObject("solution").getString("description"));

        JSONObject links = call("GET", "/solutions/" + id + "/_links", null).json().getJSONObject("links");
        assertEquals("/solutions/" + id, links.getJSONObject("delete").getString("href"));
        assertEquals(false, links.has("expire"), links.toString());
        JSONObject topicMeta = call("GET", "/solutions/_metainfo", null).json().getJSONObject("metainfo").getJSONObject("fields").getJSONObject("topic");
        assertEquals("string", topicMeta.getJSONObject("fields").getJSONObject("name").getString("type"));
        assertEquals(true, ImportUtil.getInstance().getModuleFieldForImport("solution").getJSONObject("title").getBoolean("mandatory"));

        // Another technician's solution, approved by the administrator (the solutions' approver).
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement author = connection.prepareStatement("UPDATE SolutionInfo SET CREATEDBY = (SELECT MIN(USERID) FROM SDUser WHERE USERID <> ?) WHERE SOLUTIONID = ?")) {
            author.setLong(1, administrator);
            author.setLong(2, Long.parseLong(id));
            author.executeUpdate();
        }
        Response approved = call("PUT", "/solutions/" + id + "/_approve", "{\"solution\":{\"comment\":\"Checked\"}}");
        assertEquals(200, approved.code, approved.body);
        assertEquals("Approved", approved.json().getJSONObject("solution").getJSONObject("approval_status").getString("name"));

        Response noComment = call("PUT", "/solutions/" + id + "/_expire", "{\"solution\":{}}");
        assertEquals(400, noComment.code, noComment.body);
        assertEquals(4012, firstMessage(noComment).getInt("status_code"));

        assertEquals(200, call("DELETE", "/solutions/" + id, null).code);
        assertEquals(0, topicCount(topicId));
    }

    @Test
    void findsASolutionByItsKeywordAndAnswersItsNotificationTemplates() throws Exception {
        signedInAsTechnician();
        long topicId = System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement topic = connection.prepareStatement("INSERT INTO KB_Topics (TOPICID, TOPICNAME, SOLUTION_COUNT) VALUES (?, ?, 0)")) {
            topic.setLong(1, topicId);
            topic.setString(2, "Printers " + topicId);
            topic.executeUpdate();
        }
        String keyword = "toner" + topicId;
        String found = call("POST", "/solutions", "{\"solution\":{\"title\":\"Replace the toner\",\"description\":\"Open the tray\",\"keywords\":[\"" + keyword
                + "\",\"printer\"],\"topic\":{\"id\":" + topicId + "}}}").json().getJSONObject("solution").getString("id");
        String other = call("POST", "/solutions", "{\"solution\":{\"title\":\"Clear a paper jam\",\"description\":\"Open the door\",\"keywords\":[\"printer\"],"
                + "\"topic\":{\"id\":" + topicId + "}}}").json().getJSONObject("solution").getString("id");

        Response listed = call("GET", "/solutions", "{\"list_info\":{\"search_criteria\":{\"field\":\"keywords\",\"condition\":\"contains\",\"value\":\"" + keyword + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("solutions").length(), listed.body);
        assertEquals(found, listed.json().getJSONArray("solutions").getJSONObject(0).getString("id"));

        // Its notification templates are asked by module and type; without them the call is refused.
        assertEquals(200, call("GET", "/solutions/" + found + "/_notification_templates", "{\"notification_template\":{\"module\":\"Solution\",\"type\":\"forward\"}}").code);
        Response noType = call("GET", "/solutions/" + found + "/_notification_templates", null);
        assertEquals(400, noType.code, noType.body);
        assertEquals(4012, firstMessage(noType).getInt("status_code"));

        call("DELETE", "/solutions/" + found, null);
        call("DELETE", "/solutions/" + other, null);
    }

    @Test
    void keepsTheSolutionSettingsAndRefusesAnUnknownReviewDateAction() throws Exception {
        Response saved = call("PUT", "/solution_settings", "{\"solution_setting\":{\"review_date_reached\":\"markExpired\"}}");
        assertEquals(200, saved.code, saved.body);
        assertEquals("markExpired", call("GET", "/solution_settings", null).json().getJSONObject("solution_setting").getString("review_date_reached"));
        Response refused = call("PUT", "/solution_settings", "{\"solution_setting\":{\"review_date_reached\":\"forget\"}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals(4001, firstMessage(refused).getInt("status_code"));
    }

    @Test
    void refusesASolutionWithoutATopicAndOneThatExpiresBeforeItsReview() throws Exception {
        Response noTopic = call("POST", "/solutions", "{\"solution\":{\"title\":\"No topic\",\"description\":\"Steps\"}}");
        assertEquals(400, noTopic.code, noTopic.body);
        assertEquals(4012, firstMessage(noTopic).getInt("status_code"));

        Response dates = call("POST", "/solutions", "{\"solution\":{\"title\":\"Dates\",\"description\":\"Steps\",\"topic\":{\"id\":1},"
                + "\"review_date\":{\"value\":\"2000\"},\"expiry_date\":{\"value\":\"1000\"}}}");
        assertEquals(400, dates.code, dates.body);
        assertEquals(4001, firstMessage(dates).getInt("status_code"));
    }
}
