package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Problems, changes, tasks, solutions and projects through /api/v3, each served by the classes the registry names for it. */
class ModulesAPITest extends APIServletTestBase {

    private static JSONObject addAndReadBack(String path, String entity, String input) throws Exception {
        Response added = call("POST", path, "{\"" + entity + "\":" + input + "}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject(entity).getString("id");
        Response read = call("GET", path + "/" + id, null);
        assertEquals(200, read.code, read.body);
        return read.json().getJSONObject(entity);
    }

    @Test
    void addsAProblemAndListsIt() throws Exception {
        String title = "Mail queue stalls " + System.nanoTime();
        assertEquals(title, addAndReadBack("/problems", "problem", "{\"title\":\"" + title + "\",\"description\":\"Every night\"}").getString("title"));
        Response listed = call("GET", "/problems", "{\"list_info\":{\"search_criteria\":{\"field\":\"title\",\"condition\":\"is\",\"value\":\"" + title + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("problems").length());
    }

    @Test
    void addsAChangeWhoseTransformerLeavesOutTheSiteWhileSitesAreOff() throws Exception {
        JSONObject change = addAndReadBack("/changes", "change", "{\"title\":\"Upgrade the mail server\",\"site\":5}");
        assertEquals("Upgrade the mail server", change.getString("title"));
        assertFalse(change.has("site"), change.toString());
    }

    @Test
    void addsAGeneralTask() throws Exception {
        JSONObject task = addAndReadBack("/tasks", "task", "{\"title\":\"Replace the toner\"}");
        assertEquals("Replace the toner", task.getString("title"));
        assertEquals("general", task.getString("module"));
    }

    @Test
    void addsASolutionAndRefusesOneWithoutItsDescription() throws Exception {
        assertEquals("Reset a password", addAndReadBack("/solutions", "solution", "{\"title\":\"Reset a password\",\"description\":\"Use the portal\"}").getString("title"));
        Response refused = call("POST", "/solutions", "{\"solution\":{\"title\":\"No steps\"}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals(4012, firstMessage(refused).getInt("status_code"));
    }

    @Test
    void refusesAProjectWhileTheLicenceLacksTheProjectsModule() throws Exception {
        Response refused = call("POST", "/projects", "{\"project\":{\"title\":\"Office move\"}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals(4002, firstMessage(refused).getInt("status_code"));
    }
}
