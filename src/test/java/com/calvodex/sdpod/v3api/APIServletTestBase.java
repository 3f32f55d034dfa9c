package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.mdh.MDHFilter;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts APIServlet at /api/v3/*, as web.xml joins it (after the sign-in and MDHFilter, which puts the call in its help
 * desk), with the administrator signed in; calls it over HTTP. The tests begin behind the licence, which the licence
 * stand-in never holds: the servlet at /api/v3/* serves a call from the step after the licence step; the servlet as the
 * program builds it, licence step included, answers at /licensed/api/v3/* (licensedBase).
 */
abstract class APIServletTestBase {

    private static Tomcat tomcat;
    /** Whether the calls are made in the installation's help desk (where a portal technician is one). */
    static volatile boolean inDefaultHelpdesk;
    static String base;
    static String licensedBase;
    /** The administrator's user id (login "administrator"). */
    static long administrator;
    /** The administrator's roles, as the product gives them (AaaAuthorizedRole). */
    static final List<String> ROLES = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.open();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet login = connection.createStatement().executeQuery("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")) {
            login.next();
            administrator = login.getLong(1);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet roles = connection.createStatement().executeQuery("SELECT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                     + " JOIN AaaAuthorizedRole x ON x.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = x.ROLE_ID WHERE l.NAME = 'administrator'")) {
            while (roles.next()) {
                ROLES.add(roles.getString(1));
            }
        }
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-v3api").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "APIV3Servlet", new APIServlet() {
            @Override
            protected void checkLicense(APIRequest apiRequest, APIHandler handler) {
            }
        });
        context.addServletMappingDecoded("/api/v3/*", "APIV3Servlet");
        Tomcat.addServlet(context, "LicensedAPIV3Servlet", new APIServlet());
        context.addServletMappingDecoded("/licensed/api/v3/*", "LicensedAPIV3Servlet");
        FilterDef signIn = new FilterDef();
        signIn.setFilterName("signIn");
        signIn.setFilter((Filter) (request, response, chain) -> {
            WritableCredential credential = new WritableCredential();
            credential.setUserId(administrator);
            credential.setLoginName("administrator");
            credential.setDomainName("-");
            for (String role : ROLES) {
                credential.addRole(role);
            }
            AuthUtil.setUserCredential(credential);
            if (inDefaultHelpdesk) {
                // The help desk the request is in, as MDHFilter sets it for a signed-in user.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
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
        FilterDef helpdesk = new FilterDef();
        helpdesk.setFilterName("MDHFilter");
        helpdesk.setFilter(new MDHFilter());
        context.addFilterDef(helpdesk);
        FilterMap helpdeskEverything = new FilterMap();
        helpdeskEverything.setFilterName("MDHFilter");
        helpdeskEverything.addURLPattern("/*");
        context.addFilterMap(helpdeskEverything);
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api/v3";
        licensedBase = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/licensed/api/v3";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static JSONObject firstMessage(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    static Response call(String method, String path, String inputData) throws Exception {
        return call(base, method, path, inputData);
    }

    static Response call(String servlet, String method, String path, String inputData) throws Exception {
        String url = servlet + path + (inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        int code = http.getResponseCode();
        InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
        return new Response(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static final class Response {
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
