package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A project template's milestones at /api/v3/project_templates/{id}/milestone_templates (milestone_template over MilestoneTemplate). */
class MilestoneTemplateAPITest extends APIServletTestBase {

    @Test
    void aMilestoneTemplateIsAddedUnderItsProjectTemplateAndListed() throws Exception {
        Response template = call("POST", "/project_templates", "{\"project_template\":{\"name\":\"Probe milestone template " + System.nanoTime() + "\"}}");
        assertEquals(201, template.code, template.body);
        String templateId = template.json().getJSONObject("project_template").getString("id");
        String path = "/project_templates/" + templateId + "/milestone_templates";
        Response untitled = call("POST", path, "{\"milestone_template\":{\"description\":\"No title\"}}");
        assertEquals(4012, firstMessage(untitled).getInt("status_code"), untitled.body);

        Response added = call("POST", path, "{\"milestone_template\":{\"title\":\"Design\"}}");
        assertEquals(201, added.code, added.body);
        Response list = call("GET", path, null);
        assertEquals(200, list.code, list.body);
        JSONArray milestones = list.json().getJSONArray("milestone_templates");
        assertEquals(1, milestones.length(), list.body);
        JSONObject milestone = milestones.getJSONObject(0);
        assertEquals("Design", milestone.getString("title"), list.body);
        assertEquals(String.valueOf(administrator), milestone.getJSONObject("created_by").getString("id"), list.body);
        // The template's milestones go with it.
        assertEquals(200, call("DELETE", "/project_templates/" + templateId, null).code);
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet left = c.createStatement().executeQuery("SELECT COUNT(*) FROM MilestoneTemplate WHERE PROJECTTEMPLATEID = " + templateId)) {
            left.next();
            assertEquals(0, left.getInt(1));
        }
    }
}
