package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An integrated application's service, added and deleted through /api/v2/integrations, is handed
 * to its handler by its service name (IntegrationName): the handler tests the application's
 * address (its "url" variable) before the service is saved and acts on it once saved.
 */
class IntegrationHandlersTest {

    private static String call(String method, String path, String input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return Webapp.call(method, "/api/v2/integrations" + path + query, Webapp.SIGNED_IN, "1");
    }

    @Test
    void adManagerPlusIsTestedAtItsAddressAndRefusedWhereNothingAnswers() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer admp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admp.createContext("/servlet/ProductConfig", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"BUILD_NUMBER\":7300}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        admp.start();
        String url = "http://127.0.0.1:" + admp.getAddress().getPort();
        String input = "{\"integrations\":{\"name\":\"ADManager Plus\",\"actions\":[],\"variables\":[{\"name\":\"url\",\"value\":\"" + url + "\"}]}}";
        try {
            String added = call("POST", "", input);
            assertTrue(added.contains("\"success\""), added);
            Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
            assertEquals(url, IntegrationUtil.getInstance().getIntegrationVariables(serviceID).getJSONObject("url").getString("value"));
            assertTrue(asked.get(0).startsWith("appName=CalvoDex ADManager Plus&host="), asked.toString());
            assertEquals("7300", GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION"));

            assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
            assertNull(IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus"));
            assertTrue(IntegrationUtil.getInstance().getIntegrationVariables(serviceID).isEmpty());
        } finally {
            admp.stop(0);
        }
        String refused = call("POST", "", input);
        assertFalse(refused.contains("\"success\""), refused);
        assertNull(IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus"));
    }
}
