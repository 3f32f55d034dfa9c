package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Requests (work orders) and their notes through /api/v3, served by the request module's validator, listener and transformer. */
class RequestAPITest extends APIServletTestBase {

    @Test
    void addsARequestWithANoteAndReadsThemBack() throws Exception {
        String subject = "Printer jammed " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"description\":\"Tray 2\"}}");
        assertEquals(201, added.code, added.body);
        long id = Long.parseLong(added.json().getJSONObject("request").getString("id"));

        Response read = call("GET", "/requests/" + id, null);
        assertEquals(200, read.code, read.body);
        JSONObject request = read.json().getJSONObject("request");
        assertEquals(subject, request.getString("subject"));

        Response note = call("POST", "/requests/" + id + "/notes", "{\"request_note\":{\"description\":\"Called the user\"}}");
        assertEquals(201, note.code, note.body);
        Response notes = call("GET", "/requests/" + id + "/notes", "{\"list_info\":{}}");
        assertEquals(200, notes.code, notes.body);
        assertEquals("Called the user", notes.json().getJSONArray("request_notes").getJSONObject(0).getString("description"));
    }
}
