package com.calvodex.servicedesk.sdpapi.v2.executor.solutiontorequest;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/requests/<id>/associated_solutions and /api/v2/solutions/<id>/associated_requests (SDPAPISolutiontoRequestExecutor): the list view of the parent's associations, each with its solution and its request. */
class SDPAPISolutiontoRequestExecutorTest {

    private static JSONObject call(Webapp.Session admin, String method, String path, String input) throws Exception {
        String answer = admin.send(method, path, input == null ? null : "sdpcsrfparam=t0k3n&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
        assertTrue(answer.startsWith("20"), answer);
        return new JSONObject(answer.substring(4));
    }

    private static long insert(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement insert = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void aRequestsSolutionsAndASolutionsRequestsAreListedUnderTheParent() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String subject = "Paper jam " + System.nanoTime();
        long request = call(admin, "POST", "/api/v3/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"}}}")
                .getJSONObject("request").getLong("id");
        long topic = insert("INSERT INTO KB_Topics (TOPICNAME) VALUES (?) RETURNING TOPICID", "Printers " + System.nanoTime());
        String title = "Open the rear tray " + System.nanoTime();
        try {
            long solution = call(admin, "POST", "/api/v2/solutions", "{\"solution\":{\"title\":\"" + title + "\",\"description\":\"Pull the paper out\",\"topic\":{\"id\":\"" + topic + "\"}}}")
                    .getJSONObject("solutions").getLong("id");
            long mapping = insert("INSERT INTO SolutionToRequest (REQUESTID, SOLUTIONID, ASSOCIATIONTYPE) VALUES (?, ?, 'applied') RETURNING MAPPINGID", request, solution);

            JSONObject solutions = call(admin, "GET", "/api/v2/requests/" + request + "/associated_solutions", null);
            JSONArray listed = solutions.getJSONArray("solution_to_request");
            assertEquals(1, listed.length(), solutions.toString());
            assertEquals(mapping, listed.getJSONObject(0).getLong("id"));
            assertEquals("applied", listed.getJSONObject(0).getString("association_type"));
            assertEquals(title, listed.getJSONObject(0).getJSONObject("solution").getString("title"), solutions.toString());
            assertEquals("Pull the paper out", listed.getJSONObject(0).getJSONObject("solution").getString("description"));
            assertEquals(request, listed.getJSONObject(0).getJSONObject("request").getLong("id"));

            JSONObject requests = call(admin, "GET", "/api/v2/solutions/" + solution + "/associated_requests", null);
            listed = requests.getJSONArray("solution_to_request");
            assertEquals(1, listed.length(), requests.toString());
            assertEquals(subject, listed.getJSONObject(0).getJSONObject("request").getString("title"), requests.toString());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), request, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topic, QueryConstants.EQUAL));
        }
    }
}
