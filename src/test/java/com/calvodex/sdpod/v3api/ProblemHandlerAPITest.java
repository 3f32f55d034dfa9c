package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The problems through /api/v3 with their handler (ProblemHandler): add, read, list, edit and delete stay the
 * framework's; the problem's own operations are ProblemConvenienceOperations'.
 */
class ProblemHandlerAPITest extends APIServletTestBase {

    @Test
    void aProblemIsPickedUpClosedOnceAndDeleted() throws Exception {
        String title = "Mail queue stalls " + System.nanoTime();
        Response added = call("POST", "/problems", "{\"problem\":{\"title\":\"" + title + "\"}}");
        assertEquals(201, added.code, added.body);
        long problemId = added.json().getJSONObject("problem").getLong("id");
        assertEquals(200, call("PUT", "/problems/" + problemId, "{\"problem\":{\"description\":\"Since the upgrade\"}}").code);
        Response listed = call("GET", "/problems", "{\"list_info\":{\"search_fields\":{\"title\":\"" + title + "\"}}}");
        assertEquals(1, listed.json().getJSONArray("problems").length(), listed.body);

        Response pickedUp = call("PUT", "/problems/" + problemId + "/_pickup", null);
        assertEquals(200, pickedUp.code, pickedUp.body);
        Response closed = call("PUT", "/problems/" + problemId + "/_close", null);
        assertEquals(200, closed.code, closed.body);
        JSONObject problem = call("GET", "/problems/" + problemId, null).json().getJSONObject("problem");
        assertEquals(administrator, problem.getJSONObject("technician").getLong("id"), problem.toString());
        assertEquals("Closed", problem.getJSONObject("status").getString("name"), problem.toString());
        assertEquals("Since the upgrade", problem.getString("description"), problem.toString());

        Response again = call("PUT", "/problems/" + problemId + "/_close", null);
        assertEquals(400, again.code, again.body);
        assertEquals(4001, firstMessage(again).getInt("status_code"), again.body);

        assertEquals(200, call("DELETE", "/problems/" + problemId, null).code);
        assertEquals(404, call("GET", "/problems/" + problemId, null).code);
    }
}
