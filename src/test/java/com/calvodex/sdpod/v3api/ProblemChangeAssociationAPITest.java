package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A problem linked to a change through /api/v3/problems/{id}/changes (problem_change_association with
 * ProblemChangeAssociationListener): a problem already linked to a change takes no other.
 */
class ProblemChangeAssociationAPITest extends APIServletTestBase {

    private static long add(String path, String entity, String json) throws Exception {
        Response added = call("POST", path, "{\"" + entity + "\":" + json + "}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject(entity).getLong("id");
    }

    @Test
    void aLinkedProblemTakesNoOtherChange() throws Exception {
        long problem = add("/problems", "problem", "{\"title\":\"Mail queue stalls " + System.nanoTime() + "\"}");
        long first = ChangeHandlerAPITest.insertChange("Replace the mail relay", "Submission");
        long second = ChangeHandlerAPITest.insertChange("Tune the mail relay", "Submission");

        Response linked = call("POST", "/problems/" + problem + "/changes", "{\"problem_change_association\":{\"change\":{\"id\":" + first + "}}}");
        assertEquals(201, linked.code, linked.body);

        Response refused = call("POST", "/problems/" + problem + "/changes", "{\"problem_change_association\":{\"change\":{\"id\":" + second + "}}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals(4008, firstMessage(refused).getInt("status_code"));
    }
}
