package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A change's problems at /api/v3/changes/{id}/problems (change_problem_association with
 * ChangeProblemAssociationHandler): behind the licence's problem module, which this install lacks, a user
 * is refused; the change's own calls (skipping authorization, as moving it to trash does) list the linked
 * problem as the problem itself and unlink it, and the problem's side then shows no change.
 */
class ChangeProblemAssociationAPITest extends APIServletTestBase {

    private static long add(String path, String entity, String json) throws Exception {
        Response added = call("POST", path, "{\"" + entity + "\":" + json + "}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject(entity).getLong("id");
    }

    @Test
    void aChangesProblemIsListedAndUnlinked() throws Exception {
        String title = "Print spooler hangs " + System.nanoTime();
        long problem = add("/problems", "problem", "{\"title\":\"" + title + "\"}");
        long change = ChangeHandlerAPITest.insertChange("Replace the print server", "Submission");
        Response linked = call("POST", "/problems/" + problem + "/changes", "{\"problem_change_association\":{\"change\":{\"id\":" + change + "}}}");
        assertEquals(201, linked.code, linked.body);

        Response refused = call("POST", "/changes/" + change + "/problems", "{\"change_problem_association\":{\"problem\":{\"id\":" + problem + "}}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals(4002, firstMessage(refused).getInt("status_code"));

        JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(change, administrator);
        assertEquals(1, problems.length(), problems.toString());
        assertEquals(title, problems.getJSONObject(0).getString("title"));

        ChangeODAPIUtil.getInstance().dissociateBulkAssociations(change, "problems", "change_problem_association", problems, administrator, true);
        Response left = call("GET", "/problems/" + problem + "/changes", null);
        assertEquals(200, left.code, left.body);
        assertEquals(0, left.json().getJSONArray("problem_change_associations").length(), left.body);
    }
}
