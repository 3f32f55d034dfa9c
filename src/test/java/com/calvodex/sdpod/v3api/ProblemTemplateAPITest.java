package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The problem templates (problem_template, ProblemTemplateHandler): added, read (its layouts brought
 * in line with the problem's fields by ProblemTemplateTransformerUtil), listed, edited and deleted (marked so);
 * a problem added from one names it; copied with its task templates (problem_task_template) and their dependencies.
 */
class ProblemTemplateAPITest extends APIServletTestBase {

    private static final String NAME = "ptt_test template";

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "TITLE"), "ptt_test problem", QueryConstants.EQUAL));
        sql("DELETE FROM Temp_TaskDependencies WHERE TASKID IN (SELECT l.MAPPINGID FROM ProblemTaskTemplate l JOIN ProblemTemplate t ON t.TEMPLATEID = l.PROBLEMTEMPLATEID"
                + " WHERE t.NAME LIKE 'ptt_test template%')");
        DataAccess.delete("ProblemTemplate", new Criteria(Column.getColumn("ProblemTemplate", "NAME"), new String[] {NAME, NAME + " 2", NAME + " copy"}, QueryConstants.IN));
        DataAccess.delete("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATENAME"), "ptt_test task", QueryConstants.EQUAL));
    }

    @Test
    void aTemplateIsKeptAndAProblemAddedFromIt() throws Exception {
        String layouts = "[{\\\"name\\\":\\\"general\\\",\\\"sections\\\":[{\\\"name\\\":\\\"s\\\",\\\"fields\\\":[{\\\"name\\\":\\\"description\\\"},{\\\"name\\\":\\\"gone_field\\\"}]}]}]";
        Response added = call("POST", "/problem_templates", "{\"problem_template\":{\"name\":\"" + NAME + "\",\"layouts\":\"" + layouts + "\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("problem_template").getLong("id");

        Response read = call("GET", "/problem_templates/" + id, null);
        assertEquals(200, read.code, read.body);
        JSONArray fields = read.json().getJSONObject("problem_template").getJSONArray("layouts").getJSONObject(0)
                .getJSONArray("sections").getJSONObject(0).getJSONArray("fields");
        assertEquals("[\"description\",\"title\"]", names(fields), fields.toString());

        Response list = call("GET", "/problem_templates", null);
        assertEquals(200, list.code, list.body);
        assertTrue(list.body.contains(NAME), list.body);

        Response edited = call("PUT", "/problem_templates/" + id, "{\"problem_template\":{\"name\":\"" + NAME + " 2\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals(NAME + " 2", call("GET", "/problem_templates/" + id, null).json().getJSONObject("problem_template").getString("name"));

        Response problem = call("POST", "/problems", "{\"problem\":{\"title\":\"ptt_test problem\",\"template\":{\"id\":" + id + "}}}");
        assertEquals(201, problem.code, problem.body);
        long problemId = problem.json().getJSONObject("problem").getLong("id");
        assertEquals(id, call("GET", "/problems/" + problemId, null).json().getJSONObject("problem").getJSONObject("template").getLong("id"));

        // a deleted template stays for the problems made from it, marked deleted
        assertEquals(200, call("DELETE", "/problem_templates/" + id, null).code);
        assertEquals(true, DataAccess.get("ProblemTemplate", new Criteria(Column.getColumn("ProblemTemplate", "TEMPLATEID"), id, QueryConstants.EQUAL))
                .getFirstValue("ProblemTemplate", "ISDELETED"));
    }

    @Test
    void aTemplateIsCopiedWithItsTaskTemplatesAndTheirDependencies() throws Exception {
        String first = call("POST", "/task_templates", "{\"task_template\":{\"name\":\"ptt_test task\",\"title\":\"Analyse\"}}").json().getJSONObject("task_template").getString("id");
        String second = call("POST", "/task_templates", "{\"task_template\":{\"name\":\"ptt_test task\",\"title\":\"Fix\"}}").json().getJSONObject("task_template").getString("id");
        Response added = call("POST", "/problem_templates", "{\"problem_template\":{\"name\":\"" + NAME + "\",\"layouts\":\"[]\","
                + "\"task_templates\":[{\"task_template\":{\"id\":" + first + "}},{\"task_template\":{\"id\":" + second + "}}]}}");
        assertEquals(201, added.code, added.body);
        JSONArray links = added.json().getJSONObject("problem_template").getJSONArray("task_templates");
        assertEquals(first, links.getJSONObject(0).getJSONObject("associated_task_template").getString("id"), links.toString());
        sql("INSERT INTO Temp_TaskDependencies (TASKID, CHILD_TASKID) VALUES (" + links.getJSONObject(0).getString("id") + ", " + links.getJSONObject(1).getString("id") + ")");

        Response copied = call("POST", "/problem_templates/" + added.json().getJSONObject("problem_template").getString("id") + "/_copy_template",
                "{\"copy_template\":{\"copy_template_name\":\"" + NAME + " copy\"}}");
        assertEquals(201, copied.code, copied.body);
        JSONArray copies = copied.json().getJSONObject("problem_template").getJSONArray("task_templates");
        assertEquals(second, copies.getJSONObject(1).getJSONObject("associated_task_template").getString("id"), copies.toString());
        assertTrue(!links.getJSONObject(0).getString("id").equals(copies.getJSONObject(0).getString("id")), "the copy has links of its own");
        // the dependency between the source's links stands between the copy's (ProblemAPIUtil.handleTaskTemplateIDtoMappingId)
        try (Connection c = RelationalAPI.getInstance().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT CHILD_TASKID FROM Temp_TaskDependencies WHERE TASKID = " + copies.getJSONObject(0).getString("id"))) {
            assertTrue(rs.next(), "the dependency is copied");
            assertEquals(copies.getJSONObject(1).getLong("id"), rs.getLong(1));
        }
    }

    private static void sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate(statement);
        }
    }

    private static String names(JSONArray fields) {
        JSONArray names = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            names.put(((JSONObject) fields.get(i)).getString("name"));
        }
        return names.toString();
    }
}
