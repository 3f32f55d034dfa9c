package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The proxy settings (proxy_setting: ProxyEntityHandler over NetworkProxyDetails), as the program's proxy reader sees them. */
class ProxySettingsAPITest extends APIServletTestBase {

    @Test
    void theProxyAddedThroughTheAPIIsTheOneTheProgramUsesUntilDeleted() throws Exception {
        Response added = call("POST", "/proxy_settings", "{\"proxy_setting\":{\"host\":\"127.0.0.1\",\"port\":\"3128\",\"username\":\"squid\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("proxy_setting").getLong("id");
        try {
            ProxySettingsForm proxy = ProxySettingsUtil.getInstance().getProxyDetails();
            assertEquals(id, proxy.getProxyId());
            assertEquals("127.0.0.1", proxy.getProxyHost());
            assertEquals("3128", proxy.getProxyPort());
            assertEquals("squid", proxy.getProxyUserName());

            Response noPort = call("PUT", "/proxy_settings/" + id, "{\"proxy_setting\":{\"port\":null}}");
            assertEquals(4012, firstMessage(noPort).getInt("status_code"), noPort.body);
        }
        finally {
            assertEquals(200, call("DELETE", "/proxy_settings/" + id, null).code);
        }
        assertNull(ProxySettingsUtil.getInstance().getProxyDetails().getProxyId());
    }

    @Test
    void aSaveRefusedForItsBlankHostLeavesTheStoredProxyInUse() throws Exception {
        Response added = call("POST", "/proxy_settings", "{\"proxy_setting\":{\"host\":\"127.0.0.1\",\"port\":\"3128\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("proxy_setting").getLong("id");
        try {
            assertEquals("127.0.0.1", ProxySettingsUtil.getInstance().getProxyDetails().getProxyHost());
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String page = admin.send("POST", "/ProxySettings.do", "submitaction=addUpdateProxySettings&proxyHost=&proxyPort=3129&sdpcsrfparam=t0k3n");
            ProxySettingsForm proxy = ProxySettingsUtil.getInstance().getProxyDetails();
            assertEquals("127.0.0.1", proxy.getProxyHost(), page);
            assertEquals("3128", proxy.getProxyPort(), page);
        }
        finally {
            assertEquals(200, call("DELETE", "/proxy_settings/" + id, null).code);
        }
    }
}
