package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.helpdesk.task.WorkFlowTask;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The timers of the requests' workflows through /api/v3/request_timers: a timer added for a
 * template (TimerHandler, RequestTimerValidator) starts on the template's requests
 * (WorkFlowListener, TimerActionDispatcher), and its due stage runs its actions once WorkFlowTask
 * polls it (TimerActionJobExecutor, run by the job scheduler as the server starts it).
 */
class RequestTimerAPITest extends APIServletTestBase {

    private Long timerId;

    @AfterEach
    void deleteTimer() throws Exception {
        if (timerId != null) {
            assertEquals(200, call("DELETE", "/request_timers/" + timerId, null).code);
        }
    }

    private static long defaultTemplate() throws Exception {
        return (Long) DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.EQUAL))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
    }

    private static Response addTimer(String token, String templates, String stages) throws Exception {
        return call("POST", "/request_timers", "{\"request_timer\":{\"name\":\"Timer " + token + "\",\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"" + token
                + "\"}]" + templates + ",\"stages\":" + stages + "}}");
    }

    @Test
    void aDueStageOfATimerRunsItsActionsOnTheRequest() throws Exception {
        TestMailServer.start();
        String token = "timer" + System.nanoTime();
        Response timer = addTimer(token, ",\"associated_templates\":{\"templates\":[{\"id\":\"" + defaultTemplate() + "\"}]}",
                "[{\"name\":\"At once\",\"duration\":0,\"actions\":[{\"type\":\"field_update\",\"field_update\":[{\"name\":\"priority\",\"value\":{\"name\":\"High\"}}]}]}]");
        assertEquals(201, timer.code, timer.body);
        timerId = timer.json().getJSONObject("request_timer").getLong("id");

        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Late " + token + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        long requestId = added.json().getJSONObject("request").getLong("id");
        new WorkFlowTask().executeTask(null);
        long until = System.currentTimeMillis() + 30000;
        JSONObject request = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        while (request.isNull("priority") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
            request = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        }
        assertEquals("High", request.getJSONObject("priority").getString("name"), request.toString());
    }

    @Test
    void refusesATimerItsValidatorsDoNotAccept() throws Exception {
        String stage = "[{\"name\":\"Soon\",\"duration\":60000,\"actions\":[{\"type\":\"field_update\",\"field_update\":[{\"name\":\"priority\",\"value\":{\"name\":\"High\"}}]}]}]";
        Response noTemplates = addTimer("x", "", stage);
        assertEquals(4012, firstMessage(noTemplates).getInt("status_code"), noTemplates.body);
        assertEquals("associated_templates", firstMessage(noTemplates).getString("field"), noTemplates.body);

        Response noActions = addTimer("x", ",\"associated_templates\":{\"for_all_templates\":true}", "[{\"name\":\"Soon\",\"duration\":60000,\"actions\":[]}]");
        assertEquals(4001, firstMessage(noActions).getInt("status_code"), noActions.body);
        assertEquals("stages", firstMessage(noActions).getString("field"), noActions.body);
    }
}
