package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls to /api/v3 through APIServlet, as web.xml joins it, with an administrator signed in. */
class APIServletTest {

    private static Tomcat tomcat;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.open();
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-v3api").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "APIV3Servlet", new APIServlet());
        context.addServletMappingDecoded("/api/v3/*", "APIV3Servlet");
        FilterDef signIn = new FilterDef();
        signIn.setFilterName("signIn");
        signIn.setFilter((Filter) (request, response, chain) -> {
            WritableCredential credential = new WritableCredential();
            credential.setUserId(1L);
            credential.addRole("SDAdmin");
            AuthUtil.setUserCredential(credential);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthUtil.flushCredentials();
            }
        });
        context.addFilterDef(signIn);
        FilterMap everything = new FilterMap();
        everything.setFilterName("signIn");
        everything.addURLPattern("/*");
        context.addFilterMap(everything);
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api/v3";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void addsAWorklogTypeThroughItsHandlerAndReadsItBack() throws Exception {
        String name = "Onsite visit " + System.nanoTime();
        Response added = call("POST", "/worklog_types", "{\"worklog_type\":{\"name\":\"" + name + "\",\"description\":\"Travel to the customer\"}}");
        assertEquals(201, added.code, added.body);
        JSONObject worklogType = added.json().getJSONObject("worklog_type");
        assertEquals(name, worklogType.getString("name"));
        long id = Long.parseLong(worklogType.getString("id"));

        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT NAME, DESCRIPTION FROM WorkLogTypeDefinition WHERE WORKLOGTYPEID = ?")) {
            select.setLong(1, id);
            try (ResultSet row = select.executeQuery()) {
                assertTrue(row.next());
                assertEquals(name, row.getString(1));
                assertEquals("Travel to the customer", row.getString(2));
            }
        }

        Response read = call("GET", "/worklog_types/" + id, null);
        assertEquals(200, read.code, read.body);
        assertEquals(name, read.json().getJSONObject("worklog_type").getString("name"));

        Response listed = call("GET", "/worklog_types", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"" + name + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("worklog_types").length());

        assertEquals(200, call("DELETE", "/worklog_types/" + id, null).code);
        Response gone = call("GET", "/worklog_types/" + id, null);
        assertEquals(400, gone.code, gone.body);
        assertEquals(4001, gone.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void refusesAnEntityThatTheRegistryDoesNotName() throws Exception {
        Response response = call("GET", "/no_such_things", null);
        assertEquals(404, response.code, response.body);
        assertEquals(4007, firstMessage(response).getInt("status_code"));
    }

    @Test
    void refusesAnAddWithoutAMandatoryField() throws Exception {
        Response response = call("POST", "/worklog_types", "{\"worklog_type\":{\"description\":\"no name given\"}}");
        assertEquals(400, response.code, response.body);
        JSONObject message = firstMessage(response);
        assertEquals(4012, message.getInt("status_code"));
        assertTrue(message.toString().contains("name"), message.toString());
    }

    private static JSONObject firstMessage(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    private static Response call(String method, String path, String inputData) throws Exception {
        String url = base + path + (inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        int code = http.getResponseCode();
        InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
        return new Response(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        JSONObject json() {
            return new JSONObject(body);
        }
    }
}
