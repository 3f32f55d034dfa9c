package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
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
    void aServiceIsEditedWithTheInputOfAFormBody() throws Exception {
        String name = "Edited " + System.nanoTime();
        assertTrue(call("POST", "", "{\"integrations\":{\"name\":\"" + name + "\",\"description\":\"old\",\"actions\":[],\"variables\":[]}}").contains("\"success\""));
        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(name);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=ed");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        // a PUT's form body, which the container leaves unread: the wrapper takes its input_data
        String edited = admin.send("PUT", "/api/v2/integrations/" + serviceID, "sdpcsrfparam=ed&input_data="
                + URLEncoder.encode("{\"integrations\":{\"description\":\"new\"}}", StandardCharsets.UTF_8));
        assertTrue(edited.contains("\"description\":\"new\""), edited);
        assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
    }

    @Test
    void aVariableSentWithoutAValueKeepsItsStoredOne() throws Exception {
        String name = "Kept " + System.nanoTime();
        assertTrue(call("POST", "", "{\"integrations\":{\"name\":\"" + name + "\",\"actions\":[],\"variables\":[{\"name\":\"region\",\"value\":\"eu\"}]}}").contains("\"success\""));
        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(name);
        String edited = call("PUT", "/" + serviceID, "{\"integrations\":{\"variables\":[{\"name\":\"region\",\"value\":null}]}}");
        assertTrue(edited.contains("\"success\""), edited);
        assertEquals("eu", IntegrationUtil.getInstance().getIntegrationVariables(serviceID).getJSONObject("region").get("value"));
        assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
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

    /**
     * A Key Manager Plus menu (an ExternalActions "class" executor, KMPIntegration) run from a
     * request's page posts its action to the application at the service's url, signed with its
     * access token; the service's delete turns its menus off (KMPHandler).
     */
    @Test
    void aKeyManagerPlusMenuActionReachesTheApplication() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer kmp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kmp.createContext("/api/pki/restapi/appAction", exchange -> {
            asked.add(exchange.getRequestHeaders().getFirst("AUTHTOKEN") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"result\":{\"status\":\"Success\",\"message\":\"2 certificates\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        kmp.start();
        String added = call("POST", "", "{\"integrations\":{\"name\":\"Key Manager Plus\",\"actions\":[],\"variables\":[{\"name\":\"url\",\"value\":\"http://127.0.0.1:"
                + kmp.getAddress().getPort() + "/\"},{\"name\":\"accesstoken\",\"value\":\"kmp-key\",\"is_encrypted\":true}]}}");
        assertTrue(added.contains("\"success\""), added);
        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("Key Manager Plus");
        DataObject menu = DataAccess.constructDataObject();
        Row menuRow = new Row("MenuAction");
        menuRow.set("NAME", "Certificates of the request");
        menuRow.set("MODULE", "Request");
        menuRow.set("ISENABLED", true);
        menuRow.set("IS_ALL_ROLES", true);
        menuRow.set("FOR_TEMPLATES", 1);
        menuRow.set("APP_ID", serviceID);
        menu.addRow(menuRow);
        Row executor = new Row("ExternalActions");
        executor.set("EXECUTORID", 9914401L);
        executor.set("EXECUTIONTYPE", "class");
        executor.set("EXECUTOR", "com.calvodex.servicedesk.integrations.kmp.KMPIntegration");
        menu.addRow(executor);
        Object menuId = DataAccess.add(menu).getFirstValue("MenuAction", "MENUID");
        Row link = new Row("MenuToExecutor");
        link.set("MENUID", menuId);
        link.set("EXECUTORID", 9914401L);
        DataObject links = DataAccess.constructDataObject();
        links.addRow(link);
        DataAccess.add(links);
        Criteria ofMenu = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=kmp");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String data = "{\"MENUID\":\"" + menuId + "\",\"action\":\"getCertificates\",\"common_name\":\"mail.example.com\"}";
            String answer = admin.send("POST", "/servlet/SDPActionExecutorServlet", "sdpcsrfparam=kmp&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
            assertTrue(answer.startsWith("200 ") && answer.contains("2 certificates"), answer);
            assertEquals(1, asked.size(), asked.toString());
            assertTrue(asked.get(0).startsWith("kmp-key INPUT_DATA={\"operation\":{\"Details\":{") && asked.get(0).contains("mail.example.com")
                    && !asked.get(0).contains("MENUID"), asked.toString());

            assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
            assertEquals(Boolean.FALSE, DataAccess.get("MenuAction", ofMenu).getFirstValue("MenuAction", "ISENABLED"));
        } finally {
            kmp.stop(0);
            DataAccess.delete(new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), 9914401L, QueryConstants.EQUAL));
            DataAccess.delete(ofMenu);
        }
    }

    /**
     * EventLog Analyzer (ELAHandler): a build older than 12522 is refused; a newer one is registered
     * with and its syslog forwarder kept as "ELAForward", which goes with the service.
     */
    @Test
    void eventLogAnalyzerForwardsTheLogsOnlyFromItsSupportedBuild() throws Exception {
        int[] build = { 12000 };
        HttpServer ela = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ela.createContext("/servlet/GetProductVersion", exchange -> {
            byte[] body = ("{\"PRODUCT_NAME\":\"CalvoDex EventLog Analyzer\",\"BUILD_NUMBER\":" + build[0] + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ela.createContext("/RestAPI/ELAExternalApplicationAPI", exchange -> {
            byte[] body = "{\"SYSLOG_PORT\":5140}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ela.start();
        String input = "{\"integrations\":{\"name\":\"EventLog Analyzer\",\"actions\":[],\"variables\":[{\"name\":\"url\",\"value\":\"http://127.0.0.1:"
                + ela.getAddress().getPort() + "\"},{\"name\":\"selected_logs\",\"value\":\"[\\\"accessLogs\\\"]\"}]}}";
        try {
            String refused = call("POST", "", input);
            assertFalse(refused.contains("\"success\""), refused);
            assertNull(IntegrationUtil.getInstance().getIntegrationServiceID("EventLog Analyzer"));
            assertNull(LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward"));

            build[0] = 12600;
            String added = call("POST", "", input);
            assertTrue(added.contains("\"success\""), added);
            assertEquals(5140, LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward").get("SYSLOG_PORT"));
            Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("EventLog Analyzer");
            assertTrue(call("DELETE", "/" + serviceID, null).contains("\"success\""));
            assertNull(LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward"));
        } finally {
            ela.stop(0);
        }
    }

    /** Mobile Device Manager Plus (MDMHandler): a key that the server refuses (401) leaves no service. */
    @Test
    void mobileDeviceManagerPlusIsRefusedWithAKeyItsServerRefuses() throws Exception {
        int[] status = { 401 };
        HttpServer mdm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mdm.createContext("/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mdm.start();
        String input = "{\"integrations\":{\"name\":\"Mobile Device Manager Plus\",\"actions\":[],\"variables\":[{\"name\":\"url\",\"value\":\"http://127.0.0.1:"
                + mdm.getAddress().getPort() + "\"},{\"name\":\"accesstoken\",\"value\":\"mdm-key\"}]}}";
        try {
            String refused = call("POST", "", input);
            assertFalse(refused.contains("\"success\""), refused);
            assertNull(IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus"));
            status[0] = 200;
            assertTrue(call("POST", "", input).contains("\"success\""));
            assertTrue(call("DELETE", "/" + IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus"), null).contains("\"success\""));
        } finally {
            mdm.stop(0);
        }
    }
}
