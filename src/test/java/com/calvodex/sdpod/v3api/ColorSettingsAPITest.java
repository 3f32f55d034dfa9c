package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A module's list colours through the v3 API (ColorSettingsHandler, ColorSettingsValidator): the
 * module's settings read with each value's current name (values gone are dropped), turned off,
 * and a field the module cannot colour by refused.
 */
class ColorSettingsAPITest extends APIServletTestBase {

    @Test
    void aModulesColoursAreReadByNameAndTurnedOff() throws Exception {
        long priority;
        String priorityName;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT PRIORITYID, PRIORITYNAME FROM PriorityDefinition ORDER BY PRIORITYID LIMIT 1");
             ResultSet rows = select.executeQuery()) {
            rows.next();
            priority = rows.getLong(1);
            priorityName = rows.getString(2);
        }
        assertEquals(4001, firstMessage(call("POST", "/color_settings", settings("mode", priority))).getInt("status_code"));

        Response added = call("POST", "/color_settings", settings("priority", priority));
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("color_setting").getLong("id");
        try {
            Response read = call("GET", "/color_settings/_request", null);
            assertEquals(200, read.code, read.body);
            JSONArray values = new JSONObject(read.json().getJSONObject("color_setting").getString("color_json"))
                    .getJSONArray("other_settings").getJSONObject(0).getJSONArray("values");
            assertEquals(1, values.length(), read.body);
            assertEquals(priorityName, values.getJSONObject(0).getString("name"));

            Response updated = call("PUT", "/color_settings/" + id, "{\"color_setting\":{\"is_enabled\":true}}");
            assertEquals(200, updated.code, updated.body);

            Response off = call("PUT", "/color_settings/" + id + "/_mark_as_inactive", null);
            assertEquals(200, off.code, off.body);
            assertFalse(call("GET", "/color_settings/" + id, null).json().getJSONObject("color_setting").getBoolean("is_enabled"));
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM COLOR_SETTINGS WHERE COLOR_SETTINGSID = ?")) {
                delete.setLong(1, id);
                delete.executeUpdate();
            }
        }
    }

    private static String settings(String field, long priority) {
        JSONObject colors = new JSONObject().put("other_settings", new JSONArray().put(new JSONObject().put("field", field)
                .put("values", new JSONArray().put(new JSONObject().put("id", priority).put("color", "#ff0000"))
                        .put(new JSONObject().put("id", 987654321L).put("color", "#000000")))));
        return new JSONObject().put("color_setting", new JSONObject().put("module", "request").put("color_json", colors)).toString();
    }
}
