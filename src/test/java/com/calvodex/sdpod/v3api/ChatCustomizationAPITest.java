package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The chat window's customizations through ChatCustomizationsHandler: the admin audit history tells an add under the
 * chat type's module, and a reset removes the customization.
 */
class ChatCustomizationAPITest extends APIServletTestBase {

    @Test
    void anAddIsAuditedUnderItsChatTypeAndAResetRemovesIt() throws Exception {
        Response added = call("POST", "/chat_customizations", "{\"chat_customizations\":{\"chat_type\":1,\"customization_json\":\"{\\\"color\\\":\\\"#336699\\\"}\"}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("chat_customizations").get("id").toString();

        Response reset = call("PUT", "/chat_customizations/" + id + "/_reset", null);
        assertEquals(200, reset.code, reset.body);
        assertEquals(404, call("GET", "/chat_customizations/" + id, null).code);

        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement history = c.prepareStatement("SELECT OPERATION, MODULE FROM AdminAuditHistory WHERE ENTITY = 'chat_customizations'"
                     + " AND ENTITYID = ?")) {
            history.setLong(1, Long.parseLong(id));
            try (ResultSet rs = history.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("add", rs.getString(1));
                assertEquals("1", rs.getString(2));
            }
            String ofIt = " WHERE HISTORYID IN (SELECT HISTORYID FROM AdminAuditHistory WHERE ENTITY = 'chat_customizations' AND ENTITYID = " + id + ")";
            c.createStatement().executeUpdate("DELETE FROM AdminAuditHistoryDiff" + ofIt);
            c.createStatement().executeUpdate("DELETE FROM AdminAuditHistoryJson" + ofIt);
            c.createStatement().executeUpdate("DELETE FROM AdminAuditHistory" + ofIt);
        }
    }
}
