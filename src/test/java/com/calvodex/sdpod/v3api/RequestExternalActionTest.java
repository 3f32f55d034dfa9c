package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A request's external action, as the external action jobs run it: its executor (conf/ModuleActionExecutors.properties) reads the request and applies what the action returns. */
class RequestExternalActionTest extends APIServletTestBase {

    @Test
    void theRequestsExecutorAddsTheNoteTheActionReturns() throws Exception {
        String subject = "External action " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("request").getLong("id");

        ActionExecutor executor = ActionExecutionUtil.getInstance().getModuleActionExecutor("Request");
        HashMap props = new HashMap();
        props.put("MENUNAME", "Notify the vendor");
        assertNotNull(executor.fetchEntityAsJSON(id, props), "the executor reads the request it acts on");

        JSONObject returned = new JSONObject("{\"message\":\"Sent\",\"operation\":[{\"OPERATIONNAME\":\"ADD_NOTE\",\"INPUT_DATA\":[{\"notes\":\"{\\\"notestext\\\":\\\"Vendor ticket 42\\\"}\"}]}]}");
        executor.handleReturnOperation(id, returned, new ExecutorData(props, new JSONObject(), null, null));
        Response notes = call("GET", "/requests/" + id + "/notes", "{\"list_info\":{}}");
        assertEquals(200, notes.code, notes.body);
        assertEquals(1, notes.json().getJSONArray("request_notes").length(), notes.body);
    }
}
