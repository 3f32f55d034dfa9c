package com.calvodex.servicedesk.actionplugin.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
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

    @Test
    void aRuleThatUpdatesTheRequestKeepsItsUpdateWhenEdited() throws Exception {
        String name = "Raise the priority " + System.currentTimeMillis();
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"\",\"trigger\":\"1\",\"executiontime\":\"1\",\"type\":\"PRE\"}],"
                + "\"criteria\":[{\"selcrit\":\"9\",\"selcon\":\"3\",\"values\":\"2\"}],"
                + "\"action\":[{\"update\":{\"PRIORITYID\":3}}]}";
        String saved = Webapp.get("/RequestExternalAuto.do?action=saveAutoAction&module=request&items=" + URLEncoder.encode(items, StandardCharsets.UTF_8));
        assertEquals("200 success", saved);
        long ruleId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT RULEID FROM RuleDefinition WHERE RULENAME = ?")) {
            select.setString(1, name);
            try (ResultSet rule = select.executeQuery()) {
                rule.next();
                ruleId = rule.getLong(1);
            }
        }
        try {
            String edit = Webapp.get("/RequestExternalAuto.do?action=editAutoAction&module=request&action_id=" + ruleId);
            assertTrue(edit.startsWith("200 {"), edit);
            JSONObject action = new JSONObject(edit.substring(4)).getJSONArray("action").getJSONObject(0);
            assertEquals(3, action.getJSONObject("update").getInt("PRIORITYID"), edit);
            // saved again from its edit, the rule's update is changed in place
            items = items.replace("\"PRIORITYID\":3", "\"PRIORITYID\":4");
            saved = Webapp.get("/RequestExternalAuto.do?action=saveAutoAction&module=request&action_id=" + ruleId + "&items=" + URLEncoder.encode(items, StandardCharsets.UTF_8));
            assertEquals("200 success", saved);
            edit = Webapp.get("/RequestExternalAuto.do?action=editAutoAction&module=request&action_id=" + ruleId);
            action = new JSONObject(edit.substring(4)).getJSONArray("action").getJSONObject(0);
            assertEquals(4, action.getJSONObject("update").getInt("PRIORITYID"), edit);
        } finally {
            Webapp.get("/RequestExternalAuto.do?action=deleteAutoAction&module=request&action_id=" + ruleId);
        }
    }

    @Test
    void aRuleSavedFromItsEditKeepsItsOr() throws Exception {
        String name = "Priority or status " + System.currentTimeMillis();
        // the criteria as the edit gives them: each one's comp joins it to the ones before it
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"\",\"trigger\":\"1\",\"executiontime\":\"1\",\"type\":\"PRE\"}],"
                + "\"criteria\":[{\"selcrit\":\"9\",\"selcon\":\"3\",\"values\":\"2\",\"comp\":\"and\"},{\"selcrit\":\"13\",\"selcon\":\"3\",\"values\":\"1\",\"comp\":\"or\"}],"
                + "\"action\":[{\"update\":{\"PRIORITYID\":3}}]}";
        assertEquals("200 success", Webapp.get("/RequestExternalAuto.do?action=saveAutoAction&module=request&items=" + URLEncoder.encode(items, StandardCharsets.UTF_8)));
        long ruleId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT RULEID FROM RuleDefinition WHERE RULENAME = ?")) {
            select.setString(1, name);
            try (ResultSet rule = select.executeQuery()) {
                rule.next();
                ruleId = rule.getLong(1);
            }
        }
        try {
            String edit = Webapp.get("/RequestExternalAuto.do?action=editAutoAction&module=request&action_id=" + ruleId);
            assertTrue(edit.startsWith("200 {"), edit);
            JSONArray criteria = new JSONObject(edit.substring(4)).getJSONArray("criteria");
            assertEquals("or", criteria.getJSONObject(1).getString("comp"), edit);
            assertEquals("2", criteria.getJSONObject(0).getString("values"), edit);
        } finally {
            Webapp.get("/RequestExternalAuto.do?action=deleteAutoAction&module=request&action_id=" + ruleId);
        }
    }
}
