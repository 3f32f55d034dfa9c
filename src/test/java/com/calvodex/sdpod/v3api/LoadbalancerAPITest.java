package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The load balancer's app servers and settings through /api/v3: servers marked deleted are not
 * listed, one not yet configured is removed outright, and adding one is refused without the
 * load balancer's licence; the settings read as this server's (no cluster). Rows of their own
 * (names lbtest-*).
 */
class LoadbalancerAPITest extends APIServletTestBase {

    private static final Criteria OURS = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "NAME"), "lbtest-*", QueryConstants.LIKE);

    private static Long addServer(String name, String status) throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row row = new Row("LoadbalancerAppServerDetails");
        row.set("NAME", name);
        row.set("IP_ADDRESS", "192.0.2.10");
        row.set("PORT", 8090);
        row.set("PROTOCOL", "http");
        row.set("ISPRIMARY", false);
        row.set("STATUSID", LoadbalancerUtil.getInstance().getLoadbalancerStatusID(status));
        rows.addRow(row);
        return (Long) DataAccess.add(rows).getFirstValue("LoadbalancerAppServerDetails", "ID");
    }

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("LoadbalancerAppServerDetails", OURS);
    }

    @Test
    void appServersAreListedRemovedAndRefusedWithoutTheLicence() throws Exception {
        Long notConfigured = addServer("lbtest-new", "NOTCONFIGURED");
        addServer("lbtest-gone", "DELETED");

        Response list = call("GET", "/loadbalancer_servers", null);
        assertEquals(200, list.code, list.body);
        JSONArray servers = list.json().getJSONArray("loadbalancer_servers");
        String names = servers.toString();
        assertTrue(names.contains("lbtest-new"), names);
        assertFalse(names.contains("lbtest-gone"), names);

        Response removed = call("DELETE", "/loadbalancer_servers/" + notConfigured, null);
        assertEquals(200, removed.code, removed.body);
        assertTrue(DataAccess.get("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), notConfigured,
                QueryConstants.EQUAL)).isEmpty());

        Response added = call("POST", "/loadbalancer_servers", "{\"loadbalancer_server\":{\"name\":\"lbtest-other\",\"port\":\"8090\",\"protocol\":\"http\"}}");
        assertEquals(400, added.code, added.body);
        assertEquals(7001, firstMessage(added).getInt("status_code"), added.body);
    }

    @Test
    void theSettingsAreThisServersWhileNoClusterIsConfigured() throws Exception {
        Response settings = call("GET", "/loadbalancer_settings", null);
        assertEquals(200, settings.code, settings.body);
        JSONObject data = settings.json().getJSONObject("loadbalancer_settings");
        assertEquals(false, data.get("is_enabled"), settings.body);
        assertEquals(443, data.get("loadbalancer_port"), settings.body);
        JSONObject other = data.getJSONObject("other_configurations");
        assertFalse(other.getBoolean("is_license_applied"));
        assertFalse(other.getBoolean("is_networkpath_configured"));

        Response toggled = call("PUT", "/loadbalancer_settings/_toggle_maintenance", "{\"loadbalancer_settings\":{\"is_maintenance_mode\":true}}");
        assertEquals(11002, firstMessage(toggled).getInt("status_code"), toggled.body);
    }
}
