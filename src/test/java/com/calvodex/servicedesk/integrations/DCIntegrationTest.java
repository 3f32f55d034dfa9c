package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The Desktop Central tools of a request's page (DCIntegration): each user's action goes to Desktop Central (its
 * Associated_Applications address, here a server of the test) with the API key that Desktop Central gives that user.
 */
class DCIntegrationTest {

    @Test
    void eachUsersRemoteControlGoesWithThatUsersOwnKey() throws Exception {
        TestDatabase.open();
        List<String> connectedWith = new ArrayList<>();
        HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dc.createContext("/api/1.0/userManagement/users/getAPIKeyForSDPUser", exchange -> {
            String user = exchange.getRequestURI().getQuery().replace("user=", "");
            reply(exchange, "{\"status\":\"success\",\"message_response\":{\"users\":{\"APIKEY\":\""
                    + Base64.getEncoder().encodeToString(("key-" + user).getBytes(StandardCharsets.UTF_8)) + "\"}}}");
        });
        dc.createContext("/api/1.0/som/computers", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("Authorization");
            reply(exchange, key != null && key.startsWith("key-")
                    ? "{\"message_response\":{\"computers\":[{\"domain_netbios_name\":\"D\",\"resource_id\":\"301\",\"computer_live_status\":\"1\"}]}}"
                    : "{\"error_code\":\"1002\"}");
        });
        dc.createContext("/api/1.0/remotecontrol/computers/connect", exchange -> {
            connectedWith.add(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, "{\"status\":\"success\",\"message_response\":{\"computers\":{\"connection_uri\":\"u\",\"connection_id\":\"c\"}}}");
        });
        dc.start();
        setAddress("http", "127.0.0.1", String.valueOf(dc.getAddress().getPort()));
        try {
            for (String login : new String[] { "administrator", "system" }) {
                WritableCredential credential = new WritableCredential();
                credential.setUserId((Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), login, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID"));
                credential.setLoginName(login);
                credential.setDomainName("-");
                AuthUtil.setUserCredential(credential);
                JSONObject tool = new JSONObject().put("action", "remotecontrol").put("requestId", "9931101").put("computerName", "desk-1");
                JSONObject result = new DCIntegration().execute(new ExecutorData(new HashMap(), null, null, tool));
                assertEquals("success", result.optString("sdp_status"), result.toString());
            }
            assertEquals("[key-administrator, key-system]", connectedWith.toString());
        } finally {
            dc.stop(0);
            AuthUtil.flushCredentials();
            setAddress(null, null, null);
        }
    }

    /** The schema lists DesktopCentral with no server. */
    private static void setAddress(String protocol, String server, String port) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("Associated_Applications");
        update.setCriteria(new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "DesktopCentral", QueryConstants.EQUAL));
        update.setUpdateColumn("PROTOCOL", protocol);
        update.setUpdateColumn("SERVER", server);
        update.setUpdateColumn("PORT", port);
        DataAccess.update(update);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
