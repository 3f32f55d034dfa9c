package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The workflow's action types through the v3 API (StatementTypeHandler): "for" keeps the actions
 * of rules or of triggers, each with the workflow modules; the workflow reads their ids by name (WorkflowActionUtil).
 */
class StatementTypeAPITest extends APIServletTestBase {

    @Test
    void theActionsOfTriggersAreListedWithTheirModules() throws Exception {
        Response response = call("GET", "/statement_types", "{\"for\":\"trigger_actions\",\"list_info\":{\"row_count\":100}}");
        assertEquals(200, response.code, response.body);
        JSONArray types = response.json().getJSONArray("statement_types");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            names.add(type.getString("name"));
            assertTrue(type.getJSONArray("module_list").toList().contains("request"), response.body);
        }
        assertEquals(Set.of("Notification", "CustomFunction", "Webhook", "Task"), names, response.body);

        Long fieldUpdate = WorkflowActionUtil.getActionTypeIdByName("FieldUpdate");
        assertNotNull(fieldUpdate);
    }
}
