package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A technician's sticky note through /api/v3/sticky_notes (StickyNotesHandler): one note a user,
 * which only he lists, edits and deletes.
 */
class StickyNoteAPITest extends APIServletTestBase {

    @Test
    void aTechnicianKeepsOneNoteOfHisOwn() throws Exception {
        Response added = call("POST", "/sticky_notes", "{\"sticky_note\":{\"title\":\"To do\",\"content\":\"Call the printer vendor\"}}");
        assertEquals(201, added.code, added.body);
        long noteId = added.json().getJSONObject("sticky_note").getLong("id");
        try {
            Response second = call("POST", "/sticky_notes", "{\"sticky_note\":{\"title\":\"Another\"}}");
            assertNotEquals(201, second.code, second.body);

            Response edited = call("PUT", "/sticky_notes/" + noteId, "{\"sticky_note\":{\"content\":\"Vendor called\"}}");
            assertEquals(200, edited.code, edited.body);
            JSONArray listed = call("GET", "/sticky_notes", "{\"list_info\":{}}").json().getJSONArray("sticky_notes");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals("Vendor called", listed.getJSONObject(0).getString("content"));
            assertNotEquals(200, call("GET", "/sticky_notes/" + (noteId + 1000), null).code);
        } finally {
            assertEquals(200, call("DELETE", "/sticky_notes/" + noteId, null).code);
        }
    }
}
