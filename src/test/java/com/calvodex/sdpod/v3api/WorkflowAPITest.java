package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflows at /api/v3/workflows (workflow over Workflow, WorkflowEntityListener): added for a module, the default one kept. */
class WorkflowAPITest extends APIServletTestBase {

    @Test
    void aReleaseWorkflowIsAddedAndTheDefaultOneIsNotDeleted() throws Exception {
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
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM Workflow WHERE WORKFLOWID = " + id);
        }
    }
}
