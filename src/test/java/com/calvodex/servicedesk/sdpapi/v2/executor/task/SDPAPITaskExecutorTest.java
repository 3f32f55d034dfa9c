package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/requests/<id>/tasks (SDPAPITaskExecutor): the request's tasks through the task list view, with the estimated effort the executor works out. */
class SDPAPITaskExecutorTest {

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
    void aRequestsTasksAreListedWithTheirEstimatedEffort() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String added = admin.send("POST", "/api/v3/requests", "sdpcsrfparam=t0k3n&input_data="
                + URLEncoder.encode("{\"request\":{\"subject\":\"Toner low " + System.nanoTime() + "\",\"requester\":{\"name\":\"administrator\"}}}", StandardCharsets.UTF_8));
        assertTrue(added.startsWith("201 "), added);
        long request = new JSONObject(added.substring(4)).getJSONObject("request").getLong("id");
        String title = "Order a cartridge " + System.nanoTime();
        long task = insert("INSERT INTO TaskDetails (TITLE, MODULE, ESTIMATEDEFFORTDAYS, ESTIMATEDEFFORTHOURS, ESTIMATEDEFFORTMINUTES) VALUES (?, 'request', 0, 2, 30) RETURNING TASKID", title);
        insert("INSERT INTO WorkOrderToTaskDetails (TASKID, WORKORDERID) VALUES (?, ?) RETURNING TASKID", task, request);
        insert("INSERT INTO TaskDetails (TITLE, MODULE, ESTIMATEDEFFORTDAYS, ESTIMATEDEFFORTHOURS, ESTIMATEDEFFORTMINUTES) VALUES (?, 'general', 0, 0, 0) RETURNING TASKID", "Not the request's " + title);

        String answer = admin.send("GET", "/api/v2/requests/" + request + "/tasks", null);
        assertTrue(answer.startsWith("200 "), answer);
        JSONObject listed = new JSONObject(answer.substring(4));
        assertEquals("success", listed.getJSONObject("response_status").getString("status"), answer);
        JSONArray tasks = listed.getJSONArray("tasks");
        assertEquals(1, tasks.length(), answer);
        assertEquals(task, tasks.getJSONObject(0).getLong("id"));
        assertEquals(title, tasks.getJSONObject(0).getString("title"));
        assertEquals(request, tasks.getJSONObject(0).getLong("request"));
        assertEquals("2 Hrs 30 Mins", tasks.getJSONObject(0).getString("estimated_effort"), answer);
    }
}
