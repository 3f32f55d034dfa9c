package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.utils.WOTemplateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The field and form rules through /api/v3/ffrs (FFRHandler, FFRTransformer): a rule saved as the
 * rules page saves it is listed for its module with its event's name, its criteria (one per
 * criterion, its values gathered) and its actions under their action type.
 */
class FFRAPITest extends APIServletTestBase {

    @Test
    void listsAModulesGlobalRuleWithItsCriteriaAndActionsThenDeletesIt() throws Exception {
        String module = "FFRTEST" + System.nanoTime();
        JSONObject rule = new JSONObject().put("RULENAME", "Hide the impact").put("RuleEvent", "onform_load")
                .put("ISENABLED", true).put("USERTYPE", "Technician").put("OPERATIONTYPE", "new")
                .put("CRITERIAS", new JSONArray().put(new JSONObject().put("FIELDID", "PRIORITY").put("LISTENER", "change")
                        .put("CONDITION", "is").put("OPERATOR", "AND").put("VALUES", new JSONArray().put("2").put("3"))).toString())
                .put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "hide_action")
                        .put("FIELDS", new JSONArray().put(new JSONObject().put("FIELDID", "IMPACT").put("LISTENER", "change")))).toString());
        Long ruleId = WOTemplateUtil.getInstance().saveRuleData(rule, "-1", module, null, null);
        assertNotNull(ruleId);

        Response listed = call("GET", "/ffrs", "{\"list_info\":{\"search_criteria\":[{\"field\":\"module\",\"condition\":\"is\",\"values\":[\""
                + module + "\"]}]}}");
        assertEquals(200, listed.code, listed.body);
        JSONArray rules = listed.json().getJSONArray("ffrs");
        assertEquals(1, rules.length(), listed.body);
        JSONObject listedRule = rules.getJSONObject(0);
        assertEquals("onform_load", listedRule.getString("event"));
        assertEquals(module.toLowerCase(), listedRule.getString("module"));
        JSONArray criteria = listedRule.getJSONArray("criteria");
        assertEquals(1, criteria.length(), listed.body);
        assertEquals("priority", criteria.getJSONObject(0).getString("field"));
        assertEquals(2, criteria.getJSONObject(0).getJSONArray("values").length(), listed.body);
        JSONObject action = listedRule.getJSONArray("actions").getJSONObject(0).getJSONObject("hide_action");
        assertEquals("impact", action.getJSONArray("field").getString(0), listed.body);

        Response unfiltered = call("GET", "/ffrs", null);
        assertEquals(200, unfiltered.code, "a list without list_info: " + unfiltered.body);
        Response paged = call("GET", "/ffrs", "{\"list_info\":{\"row_count\":10}}");
        assertEquals(200, paged.code, "list_info without search_criteria: " + paged.body);

        assertEquals(200, call("DELETE", "/ffrs/" + ruleId, null).code);
        assertEquals(404, call("GET", "/ffrs/" + ruleId, null).code);
    }

    @Test
    void listsARuleWhoseActionIsAScript() throws Exception {
        String module = "FFRTEST" + System.nanoTime();
        JSONObject rule = new JSONObject().put("RULENAME", "Run a script").put("RuleEvent", "onform_load")
                .put("ISENABLED", true).put("USERTYPE", "Technician").put("OPERATIONTYPE", "new")
                .put("CRITERIAS", new JSONArray().put(new JSONObject().put("FIELDID", "PRIORITY").put("LISTENER", "change")
                        .put("CONDITION", "is").put("OPERATOR", "AND").put("VALUES", new JSONArray().put("2"))).toString())
                .put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "execute_script_action")).toString());
        Long ruleId = WOTemplateUtil.getInstance().saveRuleData(rule, "-1", module, "$CS.hide('impact');", null);
        assertNotNull(ruleId);

        Response listed = call("GET", "/ffrs", "{\"list_info\":{\"search_criteria\":[{\"field\":\"module\",\"condition\":\"is\",\"values\":[\""
                + module + "\"]}]}}");
        assertEquals(200, listed.code, listed.body);
        JSONObject action = listed.json().getJSONArray("ffrs").getJSONObject(0).getJSONArray("actions").getJSONObject(0);
        assertEquals("$CS.hide('impact');", action.getJSONObject("execute_script_action").getString("values"), listed.body);
        assertEquals(200, call("DELETE", "/ffrs/" + ruleId, null).code);
    }
}
