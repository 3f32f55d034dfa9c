package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request's note edited through /api/v3/requests/{id}/notes/{id} (RequestNotesListener): the
 * edit stamps the note with its time and its editor, in place of those of its add.
 */
class RequestNotesListenerAPITest extends APIServletTestBase {

    @Test
    void anEditedNoteCarriesTheEditsTime() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Notes " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        Response added = call("POST", "/requests/" + requestId + "/notes", "{\"request_note\":{\"description\":\"Called the user\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject note = added.json().getJSONObject("request_note");
        long addedAt = note.getJSONObject("created_time").getLong("value");

        Thread.sleep(20);
        Response edited = call("PUT", "/requests/" + requestId + "/notes/" + note.getLong("id"), "{\"request_note\":{\"description\":\"Called the user twice\"}}");
        assertEquals(200, edited.code, edited.body);
        JSONObject after = call("GET", "/requests/" + requestId + "/notes/" + note.getLong("id"), null).json().getJSONObject("request_note");
        assertTrue(after.getJSONObject("created_time").getLong("value") > addedAt, after.toString());
        assertEquals(administrator, after.getJSONObject("created_by").getLong("id"));
    }
}
