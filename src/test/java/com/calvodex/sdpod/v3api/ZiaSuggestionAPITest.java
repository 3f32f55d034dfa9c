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
}
