package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The request's custom menus through /api/v3/custom_menus (CustomMenuHandler over MenuAction): added, edited and
 * deleted by the administrator, each step in the menu's history (/_history), where an entry other than an edit
 * names its field by the custom menu's label.
 */
class CustomMenuAPITest extends APIServletTestBase {

    @Test
    void keepsAMenusHistoryUnderTheCustomMenuLabel() throws Exception {
        String name = "Restart the print spooler " + System.nanoTime();
        Response added = call("POST", "/custom_menus", "{\"custom_menu\":{\"name\":\"" + name + "\"}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("custom_menu").getString("id");
        Response edited = call("PUT", "/custom_menus/" + id, "{\"custom_menu\":{\"description\":\"Runs on the print server\"}}");
        assertEquals(200, edited.code, edited.body);

        Response history = call("GET", "/custom_menus/" + id + "/_history", null);
        assertEquals(200, history.code, history.body);
        JSONArray entries = history.json().getJSONArray("history");
        assertFalse(entries.isEmpty(), history.body);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (!"edit".equals(entry.getString("operation"))) {
                assertEquals("Custom menu", entry.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"), history.body);
            }
        }
        assertEquals(200, call("DELETE", "/custom_menus/" + id, null).code);
        Response gone = call("GET", "/custom_menus/" + id, null);
        assertEquals(4001, firstMessage(gone).getInt("status_code"), gone.body);
    }
}
