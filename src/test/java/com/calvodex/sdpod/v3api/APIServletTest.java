package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Calls to /api/v3 through APIServlet, as web.xml joins it, with an administrator signed in. */
class APIServletTest extends APIServletTestBase {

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
    void refusesAnIdPastTheLargestLongAsNoSuchEntity() throws Exception {
        Response response = call("GET", "/worklog_types/9999999999999999999", null);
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

    @Test
    void refusesTheModulesThatTheLicenceDoesNotHoldBeforeTheOperationRuns() throws Exception {
        String title = "Licence " + System.nanoTime();
        Response request = call(licensedBase, "POST", "/requests", "{\"request\":{\"subject\":\"" + title + "\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(403, request.code, request.body);
        assertEquals(4002, firstMessage(request).getInt("status_code"));
        Response problem = call(licensedBase, "POST", "/problems", "{\"problem\":{\"title\":\"" + title + "\"}}");
        assertEquals(403, problem.code, problem.body);
        assertEquals(4002, firstMessage(problem).getInt("status_code"));
        Response categories = call(licensedBase, "GET", "/service_categories", null);
        assertEquals(403, categories.code, categories.body);
        assertEquals(4002, firstMessage(categories).getInt("status_code"));
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT (SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?) + (SELECT COUNT(*) FROM Problem WHERE TITLE = ?)")) {
            select.setString(1, title);
            select.setString(2, title);
            try (ResultSet row = select.executeQuery()) {
                row.next();
                assertEquals(0, row.getInt(1));
            }
        }

        Response statuses = call(licensedBase, "GET", "/statuses", null);
        assertEquals(200, statuses.code, statuses.body);
        assertTrue(statuses.json().getJSONArray("statuses").length() > 0, statuses.body);

        // An entity the licence map does not name stops at its parent's module: a change's downtimes and worklogs.
        long change = ChangeHandlerAPITest.insertChange(title, "Planning");
        for (String path : new String[] {"/downtimes", "/worklogs"}) {
            Response refused = call(licensedBase, "GET", "/changes/" + change + path, null);
            assertEquals(4002, firstMessage(refused).getInt("status_code"), refused.body);
        }
        TasksAPITest.insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", change);
    }

    @Test
    void readsTheInputOfAPutSentAsAFormBody() throws Exception {
        Response added = call("POST", "/worklog_types", "{\"worklog_type\":{\"name\":\"Form " + System.nanoTime() + "\"}}");
        long id = added.json().getJSONObject("worklog_type").getLong("id");
        HttpURLConnection http = (HttpURLConnection) new URL(base + "/worklog_types/" + id).openConnection();
        http.setRequestMethod("PUT");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(("input_data=" + URLEncoder.encode("{\"worklog_type\":{\"description\":\"Sent as a form\"}}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        assertEquals("Sent as a form", call("GET", "/worklog_types/" + id, null).json().getJSONObject("worklog_type").getString("description"));
        call("DELETE", "/worklog_types/" + id, null);
    }
}
