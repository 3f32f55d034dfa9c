package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * A request added with Zia's suggestions (its zia_properties) has them kept by ZiaListener as its zia_wo_suggestion.
 */
class ZiaSuggestionAPITest extends APIServletTestBase {

    @Test
    void aRequestAddedWithZiaPropertiesKeepsItsSuggestion() throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"VPN drops\",\"requester\":{\"id\":\"" + administrator + "\"},"
                + "\"zia_properties\":{\"prediction\":{\"category\":\"Network\"},\"appliedlist\":[\"category\"],\"discardedlist\":[]}}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement query = connection.prepareStatement("SELECT REQUESTERID, PREDICTION, USER_APPLIED_LIST FROM ZiaWOSuggestion WHERE WORKORDERID = ?")) {
            query.setLong(1, id);
            ResultSet rs = query.executeQuery();
            assertEquals(true, rs.next(), "no suggestion kept");
            assertEquals(administrator, rs.getLong(1));
            assertEquals("{\"category\":\"Network\"}", rs.getString(2));
            assertEquals("[\"category\"]", rs.getString(3));
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                    PreparedStatement delete = connection.prepareStatement("DELETE FROM ZiaWOSuggestion WHERE WORKORDERID = ?")) {
                delete.setLong(1, id);
                delete.executeUpdate();
            }
        }
    }

    @Test
    void aDeletedRequestsParserPredictionsGo() throws Exception {
        long id = call("POST", "/requests", "{\"request\":{\"subject\":\"Parsed mail " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}")
                .json().getJSONObject("request").getLong("id");
        long parseId = System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement prediction = connection.prepareStatement("INSERT INTO ZIA_PARSERPREDICTION (PARSEID, ACTIONDATE) VALUES (?, 0)");
                PreparedStatement mapped = connection.prepareStatement("INSERT INTO ZIA_PARSER_WORKORDER (PARSEID, WORKORDERID) VALUES (?, ?)")) {
            prediction.setLong(1, parseId);
            prediction.executeUpdate();
            mapped.setLong(1, parseId);
            mapped.setLong(2, id);
            mapped.executeUpdate();
        }
        call("DELETE", "/requests/" + id + "/_move_to_trash", null);
        assertEquals(200, call("DELETE", "/requests/" + id, null).code);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement query = connection.prepareStatement("SELECT COUNT(*) FROM ZIA_PARSERPREDICTION WHERE PARSEID = ?")) {
            query.setLong(1, parseId);
            ResultSet rs = query.executeQuery();
            rs.next();
            assertEquals(0, rs.getInt(1), "the deleted request's parser predictions stay");
        }
    }
}
