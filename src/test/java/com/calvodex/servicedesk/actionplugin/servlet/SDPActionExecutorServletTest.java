package com.calvodex.servicedesk.actionplugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * /servlet/SDPActionExecutorServlet: a requestData call is fetched by the server and its answer handed back.
 */
class SDPActionExecutorServletTest {

    @Test
    void onlyAnAdministratorHasTheServerFetchAUrl() throws Exception {
        TestDatabase.open();
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/status", exchange -> {
            byte[] body = "fetched".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
        String form = "sdpcsrfparam=fx&requestData=" + URLEncoder.encode("{\"url\":\"http://127.0.0.1:" + target.getAddress().getPort()
                + "/status\",\"method_type\":\"get\"}", StandardCharsets.UTF_8);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=fx");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String fetched = admin.send("POST", "/servlet/SDPActionExecutorServlet", form);
            assertTrue(fetched.startsWith("200 ") && fetched.contains("\"response_data\":\"fetched\""), fetched);

            String login = "req" + System.nanoTime();
            Webapp.Session adder = new Webapp.Session(null);
            adder.send("GET", "/Login.jsp", null);
            String added = adder.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator"
                    + "&operation=AddRequester&name=" + login + "&email=" + login + "@example.org&loginName=" + login + "&pwd=secret12", null);
            assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
            Webapp.Session requester = new Webapp.Session("sdpcsrfcookie=fx");
            requester.send("GET", "/Login.jsp", null);
            assertEquals("302 /HomePage.do", requester.send("POST", "/j_security_check", "j_username=" + login + "&j_password=secret12"));
            assertEquals("200 {}", requester.send("POST", "/servlet/SDPActionExecutorServlet", form));
        } finally {
            target.stop(0);
        }
    }
}
