package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A Site24x7 integration added through /api/v2/integrations (Site24x7IntegrationHandler): the
 * generated code is traded for tokens at the data centre's accounts server and the token is
 * checked at its Site24x7 server (both settings, here servers of the test) before the service is
 * saved with its tokens; a token that Site24x7 refuses leaves no service.
 */
class Site24x7IntegrationTest {

    @Test
    void aSite24x7IntegrationIsSavedWithTheTokensThatSite24x7Takes() throws Exception {
        List<String> asked = new ArrayList<>();
        int[] status = { 401 };
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/oauth/v2/token", exchange -> {
            asked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.createContext("/api/monitors", exchange -> {
            asked.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        site.start();
        String address = "http://127.0.0.1:" + site.getAddress().getPort();
        Webapp.url("/");
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EU", "SITE24X7_DOMAIN", address);
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EU", "SITE24X7_ACCOUNTS_DOMAIN", address);
        if (RSAUtil.getPublicKey() == null) {
            RSAUtil.init();
        }
        String input = "{\"integrations\":{\"name\":\"Site24x7 Integration\",\"actions\":[],\"app_service_action\":[{\"actions\":["
                + "{\"key\":\"client_id\",\"value\":\"c-1\"},{\"key\":\"client_secret\",\"value\":\"" + RSAUtil.encrypt("s-1") + "\"},"
                + "{\"key\":\"generated_code\",\"value\":\"" + RSAUtil.encrypt("g-1") + "\"},{\"key\":\"data_center\",\"value\":\"EU\"},{\"key\":\"refresh_token\",\"value\":\"\"}]}]}}";
        try {
            String refused = call("POST", "", input);
            assertFalse(refused.contains("\"success\""), refused);
            assertNull(IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration"));
            assertEquals("grant_type=authorization_code&client_id=c-1&client_secret=s-1&code=g-1", asked.get(0));
            assertEquals("Zoho-oauthtoken at-1", asked.get(1));

            status[0] = 200;
            String added = call("POST", "", input);
            assertTrue(added.contains("\"success\""), added);
            Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("Site24x7 Integration");
            assertEquals("rt-1", IntegrationUtil.getInstance().getIntegrationVariables(serviceID).getJSONObject("refresh_token").getString("value"));
            status[0] = 401;
            String edited = call("PUT", "/" + serviceID, input.replace("{\"integrations\":{", "{\"integrations\":{\"id\":" + serviceID + ","));
            assertFalse(edited.contains("\"success\""), edited);
            assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
        } finally {
            site.stop(0);
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EU", "SITE24X7_DOMAIN", "http://127.0.0.1:8024");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EU", "SITE24X7_ACCOUNTS_DOMAIN", "http://127.0.0.1:8024");
        }
    }

    private static String call(String method, String path, String input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return Webapp.call(method, "/api/v2/integrations" + path + query, Webapp.SIGNED_IN, "1");
    }
}
