package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflows at /api/v3/workflows (workflow over Workflow, WorkflowEntityListener): added for a module, the default one kept, another deleted. */
class WorkflowAPITest extends APIServletTestBase {

    @Test
    void aReleaseWorkflowIsAddedAndDeletedOnceNoLongerTheDefault() throws Exception {
        Response added = call("POST", "/workflows", "{\"workflow\":{\"name\":\"Probe workflow " + System.nanoTime()
                + "\",\"module\":{\"name\":\"release\"},\"is_default\":true}}");
        assertEquals(201, added.code, added.body);
        JSONObject workflow = added.json().getJSONObject("workflow");
        assertEquals("release", workflow.getJSONObject("module").getString("name"), added.body);
        assertEquals("ALL_STAGES", workflow.getString("allowed_stages_config"), added.body);
        String id = workflow.getString("id");
        assertEquals(200, call("GET", "/workflows/" + id, null).code);

        Response refused = call("DELETE", "/workflows/" + id, null);
        assertEquals(4002, firstMessage(refused).getInt("status_code"), refused.body);
        assertEquals(200, call("PUT", "/workflows/" + id, "{\"workflow\":{\"is_default\":false}}").code);
        Response deleted = call("DELETE", "/workflows/" + id, null);
        assertEquals(200, deleted.code, deleted.body);
    }
}
