package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A life cycle's transition with its during rule, as the life cycle's publish writes them (internal calls to the
 * transition, wfrule and wfaction entities: TransitionHandler, WFRuleHandler, WFRuleActionHandler, WFActionHandler,
 * WFNotificationHandler), read back with each rule and its notification action in full.
 */
class TransitionRuleTest extends APIServletTestBase {

    private static JSONObject invoke(String entity, Long id, EntityOperation operation, JSONObject input) throws Exception {
        APIRequest request = SDPAPIUtil.invokeAPICall(entity, id, operation, input, null, null, true, true, true, administrator, true, new HashMap());
        JSONObject result = request.er.getResultJSON(operation);
        assertTrue(SDPAPIUtil.isAPICallSuccessfull(request), result.toString());
        return result.getJSONObject(entity);
    }

    @Test
    void aTransitionReadsItsDuringRuleWithTheRulesNotificationAction() throws Exception {
        String subject = "Moved " + System.nanoTime();
        Response template = call("POST", "/notification_templates", new JSONObject().put("notification_template",
                new JSONObject().put("subject", subject).put("content", "Moved on").put("module", "request")).toString());
        assertEquals(201, template.code, template.body);
        long templateId = template.json().getJSONObject("notification_template").getLong("id");

        long actionId = invoke("wfaction", null, EntityOperation.ADD, new JSONObject().put("name", "Tell the requester").put("type", "notification")
                .put("module", "request").put("notification_action", new JSONObject().put("notification_template", new JSONObject().put("id", templateId))))
                .getLong("id");
        long ruleId = invoke("wfrule", null, EntityOperation.ADD, new JSONObject().put("name", "On moving").put("module", "request")
                .put("actions", new JSONArray().put(new JSONObject().put("action", new JSONObject().put("id", actionId))))).getLong("id");
        long transitionId = invoke("transition", null, EntityOperation.ADD, new JSONObject().put("name", "Start work")
                .put("during", new JSONObject().put("during_rules", new JSONArray().put(new JSONObject().put("id", ruleId))))).getLong("id");

        try {
            assertDuringRuleRead(invoke("transition", transitionId, EntityOperation.GET, null), subject);
        } finally {
            DataAccess.delete("Transition", new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionId, QueryConstants.EQUAL));
            DataAccess.delete("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, QueryConstants.EQUAL));
            DataAccess.delete("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), ruleId, QueryConstants.EQUAL));
            DataAccess.delete("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionId, QueryConstants.EQUAL));
            assertEquals(200, call("DELETE", "/notification_templates/" + templateId, null).code);
        }
    }

    private static void assertDuringRuleRead(JSONObject transition, String subject) {
        JSONArray duringRules = transition.getJSONObject("during").getJSONArray("during_rules");
        assertEquals(1, duringRules.length(), transition.toString());
        JSONObject rule = duringRules.getJSONObject(0);
        assertEquals("On moving", rule.getString("name"), rule.toString());
        JSONObject action = rule.getJSONArray("actions").getJSONObject(0).getJSONObject("action");
        assertEquals("notification", action.getString("type"), action.toString());
        JSONObject notification = action.getJSONObject("notification_action");
        assertEquals(subject, notification.getJSONObject("notification_template").getString("subject"), notification.toString());
    }
}
