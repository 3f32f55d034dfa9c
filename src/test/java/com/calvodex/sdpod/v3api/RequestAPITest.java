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
    void readsAStoredRequestBackWithItsStatusAndRequester() throws Exception {
        String subject = "Mouse broken " + System.nanoTime();
        long requester = addUser("Requester " + System.nanoTime());
        long requestId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement request = connection.prepareStatement("INSERT INTO WorkOrder (TITLE, REQUESTERID, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE)"
                     + " SELECT ?, ?, ?, TEMPLATEID, false FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID");
             PreparedStatement states = connection.prepareStatement("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, HASATTACHMENT)"
                     + " SELECT ?, STATUSID, false FROM StatusDefinition WHERE STATUSNAME = 'Open'")) {
            request.setString(1, subject);
            request.setLong(2, requester);
            request.setLong(3, System.currentTimeMillis());
            try (ResultSet added = request.executeQuery()) {
                added.next();
                requestId = added.getLong(1);
            }
            states.setLong(1, requestId);
            states.executeUpdate();
        }
        Response read = call("GET", "/requests/" + requestId, null);
        assertEquals(200, read.code, read.body);
        JSONObject request = read.json().getJSONObject("request");
        assertEquals(subject, request.getString("subject"));
        assertEquals("Open", request.getJSONObject("status").getString("name"), read.body);
        assertEquals(requester, request.getJSONObject("requester").getLong("id"), read.body);

        Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\"}}}");
        assertEquals(200, list.code, list.body);
        assertEquals(1, list.json().getJSONArray("requests").length(), list.body);
        assertEquals("Open", list.json().getJSONArray("requests").getJSONObject(0).getJSONObject("status").getString("name"), list.body);
    }

    private static long addUser(String name) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID")) {
            insert.setString(1, name);
            try (ResultSet user = insert.executeQuery()) {
                user.next();
                return user.getLong(1);
            }
        }
    }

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
    void refusesARequestWithoutASubjectOrWithAnUnknownStatus() throws Exception {
        Response noSubject = call("POST", "/requests", "{\"request\":{\"description\":\"no subject given\"}}");
        assertEquals(400, noSubject.code, noSubject.body);
        assertEquals(4012, firstMessage(noSubject).getInt("status_code"), noSubject.body);

        Response unknownStatus = call("POST", "/requests", "{\"request\":{\"subject\":\"Printer jammed\",\"status\":{\"name\":\"Waiting " + System.nanoTime() + "\"}}}");
        assertEquals(400, unknownStatus.code, unknownStatus.body);
        assertEquals(4001, firstMessage(unknownStatus).getInt("status_code"), unknownStatus.body);
        assertEquals("status", firstMessage(unknownStatus).getString("field"), unknownStatus.body);
    }
}
