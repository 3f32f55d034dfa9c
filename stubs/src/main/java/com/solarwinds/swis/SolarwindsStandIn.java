// Stand-in for the SolarWinds Information Service (SWQL over HTTP), with its sample data in orion.sql.
package com.solarwinds.swis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a SolarWinds Information Service on 127.0.0.1: answers
 * /SolarWinds/InformationService/v3/Json/Query?query=SWQL with {"results":[...]}, running the query
 * on an H2 database that a script fills (Orion.Nodes and the like). Basic authentication with the
 * given user and password. Run: java ... SolarwindsStandIn PORT SCRIPT.sql USER PASSWORD
 */
public class SolarwindsStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Connection db;
    private final String authorization;

    public SolarwindsStandIn(int port, String script, String user, String password) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:orion" + System.nanoTime()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        try (Statement st = db.createStatement()) {
            st.execute(script);
        }
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SolarWinds/InformationService/v3/Json/Query", this::query);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        SolarwindsStandIn standIn = new SolarwindsStandIn(Integer.parseInt(args[0]),
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), args[2], args[3]);
        System.out.println("SolarWinds stand-in on 127.0.0.1:" + standIn.getPort());
    }

    private void query(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "{\"Message\":\"Login failed\"}";
        } else {
            String raw = exchange.getRequestURI().getRawQuery();
            String swql = URLDecoder.decode(raw.substring(raw.indexOf("query=") + 6), "UTF-8");
            try {
                body = run(swql).toString();
            } catch (Exception e) {
                status = 400;
                body = new JSONObject().put("Message", String.valueOf(e.getMessage())).toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject run(String swql) throws Exception {
        JSONArray results = new JSONArray();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(swql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(md.getColumnLabel(i), value == null ? JSONObject.NULL : value);
                }
                results.put(row);
            }
        }
        return new JSONObject().put("results", results);
    }

    @Override
    public void close() throws Exception {
        server.stop(0);
        db.close();
    }
}
