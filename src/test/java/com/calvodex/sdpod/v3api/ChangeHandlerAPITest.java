package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A change added (through the default template), read, edited, moved to the trash (ChangeTrashDeleteUtil) and deleted
 * through /api/v3/changes, served by 024's ChangeHandler.
 */
class ChangeHandlerAPITest extends APIServletTestBase {

    @Test
    void addsReadsEditsTrashesAndDeletesAChange() throws Exception {
        String title = "Move the file server " + System.nanoTime();
        Response added = call("POST", "/changes", "{\"change\":{\"title\":\"" + title + "\"}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("change").getString("id");

        Response read = call("GET", "/changes/" + id, null);
        assertEquals(200, read.code, read.body);
        assertEquals(title, read.json().getJSONObject("change").getString("title"));
        // Added without a template: the default template's stage and status.
        assertEquals("Submission", read.json().getJSONObject("change").getJSONObject("stage").getString("internal_name"));
        assertEquals("Requested", read.json().getJSONObject("change").getJSONObject("status").getString("internal_name"));
        assertFalse(read.json().getJSONObject("change").isNull("created_time"));

        Response list = call("GET", "/changes", null);
        assertEquals(200, list.code, list.body);
        assertTrue(list.body.contains(title), list.body);

        Response edited = call("PUT", "/changes/" + id, "{\"change\":{\"title\":\"" + title + " (edited)\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals(title + " (edited)", call("GET", "/changes/" + id, null).json().getJSONObject("change").getString("title"));

        assertEquals(400, call("DELETE", "/changes/" + id, null).code, "a change outside the trash is not deleted");
        Response trashed = call("PUT", "/changes/" + id + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, trashed.code, trashed.body);
        assertFalse(call("GET", "/changes/" + id, null).json().getJSONObject("change").isNull("deleted_time"));

        Response deleted = call("DELETE", "/changes/" + id, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(404, call("GET", "/changes/" + id, null).code);
    }
}
