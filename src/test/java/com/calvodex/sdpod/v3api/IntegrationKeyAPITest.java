package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.IntegrationKeyUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /api/v3/integration_keys: IntegrationKeyEntityHandler, its validator and transformer; IntegrationKeyUtil finds the key by its plain value. */
class IntegrationKeyAPITest extends APIServletTestBase {

    private Long added;

    @AfterEach
    void removeKey() throws Exception {
        if (added != null) {
            assertEquals(200, call("DELETE", "/integration_keys/" + added, null).code);
        }
    }

    @Test
    void anAddedKeyIsShownOnceInPlainAndFindsItsOwner() throws Exception {
        Response added = call("POST", "/integration_keys", "{\"integration_key\":{\"name\":\"Probe key 1\",\"roles\":[{\"id\":" + roleId("SDAdmin") + "}]}}");
        assertEquals(201, added.code, added.body);
        JSONObject key = added.json().getJSONObject("integration_key");
        this.added = key.getLong("id");
        String plain = key.getString("key");
        assertEquals(36, plain.length(), added.body);
        assertEquals("active", key.getString("status"), added.body);
        Response read = call("GET", "/integration_keys/" + this.added, null);
        assertEquals(1, read.json().getJSONObject("integration_key").getJSONArray("roles").length(), read.body);

        DataObject found = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(plain);
        assertNotNull(found);
        assertEquals(administrator, ((Number) found.getFirstRow("IntegrationKeyDefinition").get("TECHNICIANID")).longValue());
        assertNull(IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(plain + "X"));
        assertNotNull(IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(plain), "the key is found again (the cache keeps it encrypted)");
    }

    @Test
    void aKeyWithNoRoleOrARoleTwiceIsRefused() throws Exception {
        Response restricted = call("POST", "/integration_keys", "{\"integration_key\":{\"name\":\"Probe key 2\",\"roles\":[]}}");
        assertEquals(4001, firstMessage(restricted).getInt("status_code"), restricted.body);
        assertEquals("roles", firstMessage(restricted).getString("field"), restricted.body);

        Response twice = call("POST", "/integration_keys", "{\"integration_key\":{\"name\":\"Probe key 3\",\"roles\":[{\"id\":" + roleId("SDAdmin") + "},{\"id\":" + roleId("SDAdmin") + "}]}}");
        assertEquals(4001, firstMessage(twice).getInt("status_code"), twice.body);
    }

    private static long roleId(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT ROLE_ID FROM AaaRole WHERE NAME = '" + name + "'")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
