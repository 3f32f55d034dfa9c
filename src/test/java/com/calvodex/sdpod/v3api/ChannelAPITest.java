package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A channel through ChannelValidator (and ChannelUtil): added with a name alone, it is a public team channel, running,
 * with the roles' default permissions; a blank name is refused, on an add as on an edit.
 */
class ChannelAPITest extends APIServletTestBase {

    private static final List<Long> channels = new ArrayList<>();

    @AfterAll
    static void remove() throws Exception {
        if (channels.isEmpty()) {
            return;
        }
        String ids = channels.toString().replace('[', '(').replace(']', ')');
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM ChannelRolePermissions WHERE CHANNELID IN " + ids);
            s.executeUpdate("DELETE FROM Channel WHERE ID IN " + ids);
        }
    }

    @Test
    void aChannelTakesItsDefaultsAndKeepsAName() throws Exception {
        Response added = call("POST", "/channels", "{\"channel\":{\"name\":\"Operations\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject channel = added.json().getJSONObject("channel");
        channels.add(channel.getLong("id"));
        assertEquals("team", channel.getString("type"), added.body);
        assertEquals(true, channel.getBoolean("is_public"), added.body);
        assertEquals("Running", channel.getJSONObject("status").getString("name"), added.body);
        assertEquals(2, channel.getJSONArray("permissions").length(), added.body);

        Response blank = call("POST", "/channels", "{\"channel\":{\"name\":\"  \"}}");
        assertEquals(4012, firstMessage(blank).getInt("status_code"), blank.body);

        Response unnamed = call("PUT", "/channels/" + channel.getLong("id"), "{\"channel\":{\"name\":\"\"}}");
        assertEquals(4002, firstMessage(unnamed).getInt("status_code"), unnamed.body);
    }

    @Test
    void aNameOfSpacesIsRefusedOnAnEdit() throws Exception {
        Response added = call("POST", "/channels", "{\"channel\":{\"name\":\"Support\"}}");
        assertEquals(201, added.code, added.body);
        channels.add(added.json().getJSONObject("channel").getLong("id"));
        Response blank = call("PUT", "/channels/" + channels.get(channels.size() - 1), "{\"channel\":{\"name\":\"  \"}}");
        assertEquals(403, blank.code, blank.body);
        assertEquals(4002, firstMessage(blank).getInt("status_code"), blank.body);
    }
}
