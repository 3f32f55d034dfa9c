package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A problem's tasks through /api/v3/problems/{id}/tasks (the problem_task entity on TaskHandler, ProblemToTaskDetails)
 * and its worklogs through /api/v3/problems/{id}/worklogs (WorklogHandler, ProblemToCharge): several added under one
 * problem, listed, edited and deleted.
 */
class ProblemTaskAPITest extends APIServletTestBase {

    @Test
    void aProblemHoldsSeveralTasks() throws Exception {
        String problem = "/problems/" + call("POST", "/problems", "{\"problem\":{\"title\":\"Backups fail " + System.nanoTime() + "\"}}")
                .json().getJSONObject("problem").getString("id");
        try {
            Response first = call("POST", problem + "/tasks", "{\"problem_task\":{\"title\":\"Read the backup log\"}}");
            assertEquals(201, first.code, first.body);
            Response second = call("POST", problem + "/tasks", "{\"problem_task\":{\"title\":\"Check the tape drive\"}}");
            assertEquals(201, second.code, second.body);
            String task = problem + "/tasks/" + first.json().getJSONObject("problem_task").getString("id");

            Response edited = call("PUT", task, "{\"problem_task\":{\"title\":\"Read the backup and system logs\"}}");
            assertEquals(200, edited.code, edited.body);
            assertEquals("Read the backup and system logs", call("GET", task, null).json().getJSONObject("problem_task").getString("title"));

            assertEquals(200, call("DELETE", task, null).code);
            JSONArray listed = call("GET", problem + "/tasks", null).json().getJSONArray("tasks");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals("Check the tape drive", listed.getJSONObject(0).getString("title"));
        } finally {
            call("DELETE", problem, null);
        }
    }

    @Test
    void aProblemHoldsSeveralWorklogs() throws Exception {
        String problem = "/problems/" + call("POST", "/problems", "{\"problem\":{\"title\":\"Printer offline " + System.nanoTime() + "\"}}")
                .json().getJSONObject("problem").getString("id");
        try {
            Response first = call("POST", problem + "/worklogs", "{\"worklog\":{\"description\":\"Traced the spooler\",\"time_spent\":3600000}}");
            assertEquals(201, first.code, first.body);
            Response second = call("POST", problem + "/worklogs", "{\"worklog\":{\"description\":\"Replaced the driver\",\"time_spent\":1800000}}");
            assertEquals(201, second.code, second.body);

            assertEquals(200, call("DELETE", problem + "/worklogs/" + first.json().getJSONObject("worklog").getString("id"), null).code);
            JSONArray listed = call("GET", problem + "/worklogs", null).json().getJSONArray("worklogs");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals("Replaced the driver", listed.getJSONObject(0).getString("description"));
        } finally {
            call("DELETE", problem, null);
        }
    }
}
