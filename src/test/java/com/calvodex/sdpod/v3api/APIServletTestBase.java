package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts APIServlet at /api/v3/*, as web.xml joins it, with an administrator signed in; calls it over HTTP. */
abstract class APIServletTestBase {

    /** The administrator's roles, as the product gives them. */
    private static final String[] ROLES = {"SDAdmin", "ViewRequests", "CreateRequests", "ModifyRequests", "DeleteRequests", "ViewProblems", "ModifyProblems",
            "DeleteProblems", "ViewChanges", "ModifyChanges", "DeleteChanges", "ViewSolutions", "ModifySolutions", "DeleteSolutions"};

    private static Tomcat tomcat;
    /** Whether the calls are made in the installation's help desk (where a portal technician is one). */
    static volatile boolean inDefaultHelpdesk;
    static String base;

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
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api/v3";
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
        String url = base + path + (inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, "UTF-8"));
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
