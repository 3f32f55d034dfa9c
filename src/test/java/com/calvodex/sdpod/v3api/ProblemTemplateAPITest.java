package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The problem templates (problem_template, ProblemTemplateHandler): added, read (its layouts brought
 * in line with the problem's fields by ProblemTemplateTransformerUtil), listed, edited and deleted (marked so);
 * a problem added from one names it.
 */
class ProblemTemplateAPITest extends APIServletTestBase {

    private static final String NAME = "ptt_test template";

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "TITLE"), "ptt_test problem", QueryConstants.EQUAL));
        DataAccess.delete("ProblemTemplate", new Criteria(Column.getColumn("ProblemTemplate", "NAME"), new String[] {NAME, NAME + " 2"}, QueryConstants.IN));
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

    private static String names(JSONArray fields) {
        JSONArray names = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            names.put(((JSONObject) fields.get(i)).getString("name"));
        }
        return names.toString();
    }
}
