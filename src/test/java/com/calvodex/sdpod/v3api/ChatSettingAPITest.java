package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The chat settings through ChatSettingHandler on RowBasedSettingsOldHandler: read, they hold every setting (the
 * missing rows added with their defaults) and the external chat's snippet; a wait time above five minutes is stored
 * as five minutes, and a flag that is neither true nor false is refused.
 */
class ChatSettingAPITest extends APIServletTestBase {

    private final Map<String, String> stored = new HashMap<>();

    @BeforeEach
    void keep() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT PARAMETER, VALUE FROM Chat_Settings")) {
            while (rs.next()) {
                stored.put(rs.getString(1), rs.getString(2));
            }
        }
    }

    @AfterEach
    void restore() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
             PreparedStatement value = c.prepareStatement("UPDATE Chat_Settings SET VALUE = ? WHERE PARAMETER = ?")) {
            s.executeUpdate("DELETE FROM Chat_Settings WHERE PARAMETER NOT IN ('" + String.join("', '", stored.keySet()) + "', '')");
            for (Map.Entry<String, String> setting : stored.entrySet()) {
                value.setString(1, setting.getValue());
                value.setString(2, setting.getKey());
                value.executeUpdate();
            }
        }
        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Chat_Settings"));
    }

    private static String value(JSONArray settings, String parameter) {
        for (int i = 0; i < settings.length(); i++) {
            if (parameter.equals(settings.getJSONObject(i).getString("parameter"))) {
                return settings.getJSONObject(i).get("value").toString();
            }
        }
        return null;
    }

    @Test
    void theSettingsAreReadWholeAndSavedWithinTheirLimits() throws Exception {
        Response read = call("GET", "/chat_settings", null);
        assertEquals(200, read.code, read.body);
        JSONArray settings = read.json().getJSONArray("chat_settings");
        assertEquals("false", value(settings, "AUTOCLOSE_IDLE_CHATS"), read.body);
        assertTrue(value(settings, "EXTERNAL_CHAT") != null, read.body);

        Response saved = call("PUT", "/chat_settings", "{\"chat_settings\":[{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"900\"},"
                + "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]}");
        assertEquals(200, saved.code, saved.body);
        assertEquals("300", value(call("GET", "/chat_settings", null).json().getJSONArray("chat_settings"), "CHAT_WAIT_TIME"));

        Response refused = call("PUT", "/chat_settings", "{\"chat_settings\":[{\"parameter\":\"IS_CHAT_ENABLED\",\"value\":\"yes\"},"
                + "{\"parameter\":\"IS_DEFAULT_SITE_ADDED\",\"value\":\"false\"}]}");
        assertEquals(4001, firstMessage(refused).getInt("status_code"), refused.body);
    }

    @Test
    void aSaveWithoutTheDefaultSiteFlagIsStored() throws Exception {
        Response saved = call("PUT", "/chat_settings", "{\"chat_settings\":[{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"120\"}]}");
        assertEquals(200, saved.code, saved.body);
        assertEquals("120", value(call("GET", "/chat_settings", null).json().getJSONArray("chat_settings"), "CHAT_WAIT_TIME"));
    }
}
