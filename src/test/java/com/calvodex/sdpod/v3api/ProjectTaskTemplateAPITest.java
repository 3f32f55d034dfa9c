package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * /api/v3/project_task_templates: ProjectTaskTemplateHandler over TaskTemplateHandler, a link of a
 * project template to an existing task template (ProjectTaskTemplate), once (ProjectTaskTemplateValidator).
 */
class ProjectTaskTemplateAPITest extends APIServletTestBase {

    @AfterEach
    void removeTemplates() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM TaskTemplateDetails WHERE TEMPLATENAME LIKE 'Probe task template%'");
            c.createStatement().executeUpdate("DELETE FROM ProjectTemplate WHERE TEMPLATENAME LIKE 'Probe project template%'");
        }
    }

    @Test
    void aTaskTemplateIsAddedUnderAProjectTemplateAndReadBack() throws Exception {
        String projectTemplate = projectTemplate("Probe project template 1");
        Response template = call("POST", "/task_templates", "{\"task_template\":{\"name\":\"Probe task template 1\",\"title\":\"Design\","
                + "\"description\":\"<div>Sketch</div>\",\"associated_entity\":\"project\"}}");
        assertEquals(201, template.code, template.body);
        Response added = call("POST", "/project_task_templates", "{\"project_task_template\":{\"task_template\":{\"id\":\""
                + template.json().getJSONObject("task_template").getString("id") + "\"},\"project_template\":{\"id\":\"" + projectTemplate + "\"}}}");
        assertEquals(201, added.code, added.body);
        JSONObject link = added.json().getJSONObject("project_task_template");

        JSONObject read = call("GET", "/project_task_templates/" + link.getString("id"), null).json().getJSONObject("project_task_template");
        assertEquals("Design", read.getString("title"));
        assertEquals("project", read.getString("associated_entity"));
        assertEquals(projectTemplate, read.getJSONObject("project_template").getString("id"));
        String templateId = read.getJSONObject("task_template").getString("id");
        assertNotEquals(link.getString("id"), templateId);
        assertEquals("Probe task template 1", call("GET", "/task_templates/" + templateId, null).json().getJSONObject("task_template").getString("name"));

        // the list of templates tells which modules' templates use each (TaskTemplateUtil)
        String modules = null;
        for (Object listed : call("GET", "/task_templates", "{\"list_info\":{\"row_count\":100}}").json().getJSONArray("task_templates")) {
            if (templateId.equals(((JSONObject) listed).getString("id"))) {
                modules = ((JSONObject) listed).getJSONArray("associated_modules").toString();
            }
        }
        assertEquals("[\"project_template\"]", modules);

        // a template removed takes its links with it
        assertEquals(200, call("DELETE", "/task_templates/" + templateId, null).code);
        assertEquals(0, count("SELECT COUNT(*) FROM ProjectTaskTemplate WHERE MAPPINGID = " + link.getString("id")));
    }

    @Test
    void anExistingTemplateIsLinkedAndUnlinkedWithoutBeingRemoved() throws Exception {
        String projectTemplate = projectTemplate("Probe project template 2");
        Response template = call("POST", "/task_templates", "{\"task_template\":{\"name\":\"Probe task template 2\",\"title\":\"Build\"}}");
        assertEquals(201, template.code, template.body);
        String templateId = template.json().getJSONObject("task_template").getString("id");

        Response linked = call("POST", "/project_task_templates", "{\"project_task_template\":{\"task_template\":{\"id\":\"" + templateId
                + "\"},\"project_template\":{\"id\":\"" + projectTemplate + "\"}}}");
        assertEquals(201, linked.code, linked.body);
        JSONObject link = linked.json().getJSONObject("project_task_template");
        assertEquals("Build", link.getString("title"));
        assertEquals(1, count("SELECT COUNT(*) FROM TaskTemplateDetails WHERE TEMPLATENAME = 'Probe task template 2'"));
        Response again = call("POST", "/project_task_templates", "{\"project_task_template\":{\"task_template\":{\"id\":\"" + templateId
                + "\"},\"project_template\":{\"id\":\"" + projectTemplate + "\"}}}");
        assertEquals(4008, firstMessage(again).getInt("status_code"), "a template is linked to a project template once (ProjectTaskTemplateValidator)");

        assertEquals(200, call("DELETE", "/project_task_templates/" + link.getString("id"), null).code);
        assertEquals(0, count("SELECT COUNT(*) FROM ProjectTaskTemplate WHERE TEMPLATEID = " + templateId));
        assertEquals(1, count("SELECT COUNT(*) FROM TaskTemplateDetails WHERE TEMPLATEID = " + templateId));
    }

    private static String projectTemplate(String name) throws Exception {
        Response added = call("POST", "/project_templates", "{\"project_template\":{\"name\":\"" + name + "\"}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("project_template").getString("id");
    }

    private static int count(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
