package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Request life cycles through /api/v3/lifecycles: LifeCycleHandler, its listener and transformer, and the drafts' handler. */
class LifeCycleAPITest extends APIServletTestBase {

    @Test
    void anAddedLifeCycleHoldsTheDefaultFlowAsItsDraft() throws Exception {
        String name = "Incident flow " + System.nanoTime();
        Response added = call("POST", "/lifecycles", "{\"lifecycle\":{\"name\":\"" + name + "\",\"module\":\"request\",\"description\":\"Desk flow\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("lifecycle").getLong("id");

        JSONObject lifeCycle = call("GET", "/lifecycles/" + id, null).json().getJSONObject("lifecycle");
        assertEquals(name, lifeCycle.getString("name"));
        assertTrue(lifeCycle.getBoolean("has_draft"), lifeCycle.toString());
        assertFalse(lifeCycle.getBoolean("is_published"), lifeCycle.toString());

        Response draft = call("GET", "/lifecycles/" + id + "/_drafts", null);
        assertEquals(200, draft.code, draft.body);
        JSONArray nodes = draft.json().getJSONObject("lifecycle").getJSONArray("nodes");
        JSONObject open = null;
        for (int i = 0; i < nodes.length(); i++) {
            if ("Open".equals(nodes.getJSONObject(i).optString("name"))) {
                open = nodes.getJSONObject(i);
            }
        }
        assertTrue(open != null && open.has("color"), "the Open node takes its status's colour: " + nodes);
        assertEquals(4, draft.json().getJSONObject("lifecycle").getJSONArray("transitions").length(), draft.body);

        Response again = call("POST", "/lifecycles", "{\"lifecycle\":{\"name\":\"" + name + "\",\"module\":\"request\"}}");
        assertEquals(400, again.code, again.body);
        assertEquals(4009, firstMessage(again).getInt("status_code"), again.body);
    }
}
