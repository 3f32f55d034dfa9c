package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The worklogs of a request and of a task, through the worklog entity under each parent: each kept with its author and time. */
class WorklogAPITest extends APIServletTestBase {

    private static void keepsTwoWorklogs(String parentPath, String parent) throws Exception {
        for (String description : new String[] {"Diagnosed", "Fixed"}) {
            Response added = call("POST", parentPath + "/worklogs", "{\"worklog\":{\"description\":\"" + description + "\",\"time_spent\":1800000,\"owner\":{\"id\":" + administrator + "}}}");
            assertEquals(201, added.code, added.body);
            JSONObject worklog = added.json().getJSONObject("worklog");
            assertEquals(String.valueOf(administrator), worklog.getJSONObject("created_by").getString("id"), added.body);
            assertTrue(worklog.getJSONObject("created_time").getLong("value") > 0, added.body);
        }
        Response listed = call("GET", parentPath + "/worklogs", "{\"list_info\":{}}");
        assertEquals(2, listed.json().getJSONArray("worklogs").length(), listed.body);
        assertEquals(parent, listed.json().getJSONArray("worklogs").getJSONObject(0).getString("associated_entity"), listed.body);
    }

    @Test
    void aRequestAndATaskKeepEachOfTheirWorklogsWithItsAuthor() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Slow laptop " + System.nanoTime() + "\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(201, request.code, request.body);
        keepsTwoWorklogs("/requests/" + request.json().getJSONObject("request").getString("id"), "request");
        Response task = call("POST", "/tasks", "{\"task\":{\"title\":\"Replace the disk " + System.nanoTime() + "\"}}");
        assertEquals(201, task.code, task.body);
        keepsTwoWorklogs("/tasks/" + task.json().getJSONObject("task").getString("id"), "task");
    }
}
