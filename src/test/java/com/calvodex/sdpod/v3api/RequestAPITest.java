package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Requests (work orders) and their notes through /api/v3: the request module's validator and the notes' handler. */
class RequestAPITest extends APIServletTestBase {

    @Test
    void addsANoteToARequestAndListsIt() throws Exception {
        long requestId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO WorkOrder (TITLE, CREATEDTIME) VALUES (?, ?) RETURNING WORKORDERID")) {
            insert.setString(1, "Printer jammed " + System.nanoTime());
            insert.setLong(2, System.currentTimeMillis());
            try (ResultSet added = insert.executeQuery()) {
                added.next();
                requestId = added.getLong(1);
            }
        }
        Response note = call("POST", "/requests/" + requestId + "/notes", "{\"request_note\":{\"description\":\"Called the user\",\"show_to_requester\":true}}");
        assertEquals(201, note.code, note.body);
        Response notes = call("GET", "/requests/" + requestId + "/notes", "{\"list_info\":{}}");
        assertEquals(200, notes.code, notes.body);
        assertEquals(1, notes.json().getJSONArray("request_notes").length(), notes.body);
        assertEquals("Called the user", notes.json().getJSONArray("request_notes").getJSONObject(0).getString("description"));
    }

    @Test
    void refusesARequestWithoutASubject() throws Exception {
        Response response = call("POST", "/requests", "{\"request\":{\"description\":\"no subject given\"}}");
        assertEquals(400, response.code, response.body);
        JSONObject message = firstMessage(response);
        assertEquals(4012, message.getInt("status_code"), message.toString());
    }
}
