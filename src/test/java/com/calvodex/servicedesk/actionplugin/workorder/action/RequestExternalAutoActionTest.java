package com.calvodex.servicedesk.actionplugin.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The custom triggers' page asks for a module's operations (ActionExecutionUtil.getModuleImpl: the task's TaskCustomTriggerImpl). */
class RequestExternalAutoActionTest {

    @Test
    void theTaskTriggersListTheTaskOperations() throws Exception {
        String answer = Webapp.get("/RequestExternalAuto.do?action=getTriggerActionData&module=task");
        assertTrue(answer.startsWith("200 {"), answer);
        JSONObject values = new JSONObject(answer.substring(4));
        assertEquals(6, values.getJSONArray("triggerInfo").length());
        assertEquals("TASK_CREATE", values.getJSONArray("triggerInfo").getJSONObject(0).getString("sname"));
        assertTrue(values.getJSONObject("operationHours").has("1"));
    }
}
