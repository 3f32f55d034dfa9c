package com.calvodex.servicedesk.sdpapi.v2.executor.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/solutions (SDPAPISolutionExecutor over SolutionUtil): a solution added, read, edited (its form body) and deleted, answered with the executor's default fields; its input checked; the list through its list view. */
class SDPAPISolutionExecutorTest {

    private static JSONObject call(Webapp.Session admin, String method, String path, String input) throws Exception {
        String form = input == null ? null : "sdpcsrfparam=t0k3n&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        String answer = admin.send(method, "/api/v2/solutions" + path, form);
        assertTrue(answer.startsWith("200 "), answer);
        return new JSONObject(answer.substring(4));
    }

    @Test
    void aSolutionAddedIsAnsweredWithItsFields() throws Exception {
        TestDatabase.open();
        long topic;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet row = connection.createStatement().executeQuery("INSERT INTO KB_Topics (TOPICNAME) VALUES ('Network " + System.nanoTime() + "') RETURNING TOPICID")) {
            row.next();
            topic = row.getLong(1);
        }
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String title = "Renew the DHCP lease " + System.nanoTime();
        try {
            JSONObject added = call(admin, "POST", "", "{\"solution\":{\"title\":\"" + title + "\",\"description\":\"ipconfig /renew\",\"topic\":{\"id\":\"" + topic + "\"}}}")
                    .getJSONObject("solutions");
            assertEquals(title, added.getString("title"), added.toString());
            assertEquals(topic, added.getLong("topic"));

            JSONObject read = call(admin, "GET", "/" + added.get("id"), null).getJSONObject("solutions");
            assertEquals(title, read.getString("title"), read.toString());
            assertEquals("ipconfig /renew", read.getString("description"));

            JSONObject edited = call(admin, "PUT", "/" + added.get("id"), "{\"solution\":{\"title\":\"" + title + " (edited)\"}}").getJSONObject("solutions");
            assertEquals(title + " (edited)", edited.getString("title"), edited.toString());
            title = title + " (edited)";

            assertEquals("success", call(admin, "DELETE", "/" + added.get("id"), null).getJSONObject("response_status").getString("status"));
            assertEquals(0, DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL)).size("Solution"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topic, QueryConstants.EQUAL));
        }
    }

    @Test
    void aSolutionWithoutItsTitleAndTopicIsRefusedAndNotAdded() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String description = "Restart the spooler " + System.nanoTime();
        try {
            JSONObject status = call(admin, "POST", "", "{\"solution\":{\"description\":\"" + description + "\"}}").getJSONObject("response_status");
            assertEquals("failed", status.getString("status"), status.toString());
            assertTrue(status.toString().contains("title") && status.toString().contains("topic"), status.toString());
            assertEquals(0, DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "DESCRIPTION"), "*" + description + "*", QueryConstants.LIKE)).size("Solution"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("Solution", "DESCRIPTION"), "*" + description + "*", QueryConstants.LIKE));
        }
    }

    @Test
    void solutionsAreListedThroughTheirListViewPagedByTheCallsListInfo() throws Exception {
        TestDatabase.open();
        long topic;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet row = connection.createStatement().executeQuery("INSERT INTO KB_Topics (TOPICNAME) VALUES ('Naming " + System.nanoTime() + "') RETURNING TOPICID")) {
            row.next();
            topic = row.getLong(1);
        }
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String title = "Flush the DNS cache " + System.nanoTime();
        try {
            long id = call(admin, "POST", "", "{\"solution\":{\"title\":\"" + title + "\",\"description\":\"ipconfig /flushdns\",\"topic\":{\"id\":\"" + topic + "\"}}}")
                    .getJSONObject("solutions").getLong("id");
            String page = "{\"list_info\":{\"row_count\":\"1\"}}";
            JSONObject listed = call(admin, "GET", "?input_data=" + URLEncoder.encode(page, StandardCharsets.UTF_8), null);
            assertEquals("success", listed.getJSONObject("response_status").getString("status"), listed.toString());
            assertEquals(1, listed.getJSONArray("solutions").length(), listed.toString());
            assertEquals("1", listed.getJSONObject("list_info").getString("row_count"));
            assertTrue(listed.getJSONObject("list_info").getLong("total_count") >= 1, listed.toString());
            String blanks = "{\"list_info\":{\"row_count\":\"1\",\"sort_field\":\"\",\"search_fields\":{}}}";
            assertEquals(1, call(admin, "GET", "?input_data=" + URLEncoder.encode(blanks, StandardCharsets.UTF_8), null).getJSONArray("solutions").length());

            String all = "{\"list_info\":{\"row_count\":\"1000\",\"sort_field\":\"id\",\"sort_order\":\"D\"}}";
            JSONArray solutions = call(admin, "GET", "?input_data=" + URLEncoder.encode(all, StandardCharsets.UTF_8), null).getJSONArray("solutions");
            JSONObject mine = null;
            for (int i = 0; i < solutions.length(); i++) {
                mine = solutions.getJSONObject(i).getLong("id") == id ? solutions.getJSONObject(i) : mine;
            }
            assertTrue(mine != null, solutions.toString());
            assertEquals(title, mine.getString("title"));
            assertEquals(topic, mine.getLong("topic"));
            assertTrue(mine.get("key_words") instanceof JSONArray, mine.toString());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topic, QueryConstants.EQUAL));
        }
    }
}
