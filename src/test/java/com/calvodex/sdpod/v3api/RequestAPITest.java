package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests (work orders) and their notes through /api/v3: the request module's validator and the notes' handler. */
class RequestAPITest extends APIServletTestBase {

    /** The system user and the request template that a request without one takes, as the product's installation holds them (the template's form has no fields yet). */
    @BeforeAll
    static void installationData() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement system = connection.prepareStatement("INSERT INTO AaaUser (FIRST_NAME) SELECT 'System' WHERE NOT EXISTS (SELECT 1 FROM AaaUser WHERE FIRST_NAME = 'System')");
             PreparedStatement template = connection.prepareStatement("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, ISDELETED, IS_CATALOG_TEMPLATE, SHOWTOREQUESTER) SELECT m.ID, 'Default Request', false, false, true FROM (SELECT COALESCE(MAX(TEMPLATEID), 0) + 1 AS ID FROM RequestTemplate_List) m WHERE NOT EXISTS (SELECT 1 FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request')");
             PreparedStatement fields = connection.prepareStatement("INSERT INTO RequestTemplate_Fields (TEMPLATEID) SELECT TEMPLATEID FROM RequestTemplate_List l WHERE TEMPLATENAME = 'Default Request' AND NOT EXISTS (SELECT 1 FROM RequestTemplate_Fields f WHERE f.TEMPLATEID = l.TEMPLATEID)")) {
            system.executeUpdate();
            template.executeUpdate();
            fields.executeUpdate();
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
    void refusesARequestWithoutASubjectAndOneWithFieldsItsTemplateLacks() throws Exception {
        Response noSubject = call("POST", "/requests", "{\"request\":{\"description\":\"no subject given\"}}");
        assertEquals(400, noSubject.code, noSubject.body);
        assertEquals(4012, firstMessage(noSubject).getInt("status_code"), noSubject.body);

        Response notInTemplate = call("POST", "/requests", "{\"request\":{\"subject\":\"Printer jammed\",\"description\":\"Tray 2\"}}");
        assertEquals(400, notInTemplate.code, notInTemplate.body);
        JSONObject message = firstMessage(notInTemplate);
        assertEquals(4001, message.getInt("status_code"), message.toString());
        assertEquals(Set.of("subject", "description"), new HashSet<>(message.getJSONArray("fields").toList()));
    }
}
