package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A service catalog's resource questions at /api/v3/questions (QuestionValidator, QuestionTransformer,
 * QuestionListener): options kept in order with the question, the validator's refusals, and a question that a
 * field and form rule names kept from deletion.
 */
class QuestionAPITest extends APIServletTestBase {

    private static long insert(String sql, String key, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql + " RETURNING " + key)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static String question(String type, String options) {
        return "{\"question\":{\"question\":\"Which size " + System.nanoTime() + "\",\"type\":\"" + type + "\""
                + (options == null ? "" : ",\"answer_options\":" + options) + "}}";
    }

    @Test
    void aQuestionKeepsItsOptionsAndIsMarkedDeleted() throws Exception {
        Response added = call("POST", "/questions", question("radio", "[{\"name\":\"Small\",\"order\":2},{\"name\":\"Large\",\"order\":1}]"));
        assertEquals(201, added.code, added.body);
        JSONObject saved = added.json().getJSONObject("question");
        long id = Long.parseLong(saved.getString("id"));
        assertEquals("qstn_radio_" + id, saved.getString("field_key"));
        assertEquals("0", saved.getString("associated_resources_count"));

        JSONArray options = call("GET", "/questions/" + id, null).json().getJSONObject("question").getJSONArray("answer_options");
        assertEquals(2, options.length());
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            assertEquals("Small".equals(option.getString("name")) ? 2 : 1, option.getInt("order"));
        }
        assertEquals(200, call("DELETE", "/questions/" + id, null).code);
        assertTrue(call("GET", "/questions/" + id, null).json().getJSONObject("question").getBoolean("deleted"), "marked deleted, as its options refer to it");
    }

    @Test
    void theValidatorRefusesBadOptions() throws Exception {
        String[][] refused = {
            {"text", "[{\"name\":\"a\",\"order\":1}]", "4001", "answer_options"},
            {"radio", null, "4012", "answer_options"},
            {"radio", "[{\"name\":\"a\",\"order\":1},{\"name\":\"a\",\"order\":2}]", "4008", "answer_options"},
            {"radio", "[{\"name\":\"a\",\"order\":1},{\"name\":\"b\",\"order\":3}]", "4001", "answer_options.order"},
            {"radio", "[{\"name\":\"a\",\"order\":1},{\"name\":\"b\",\"order\":1}]", "4008", "answer_options.order"},
            {"radio", "[{\"name\":\"a\",\"order\":1,\"cost\":5}]", "4001", "answer_options.cost"},
        };
        for (String[] c : refused) {
            Response response = call("POST", "/questions", question(c[0], c[1]));
            assertEquals(400, response.code, response.body);
            assertEquals(Integer.parseInt(c[2]), firstMessage(response).getInt("status_code"), response.body);
            assertEquals(c[3], firstMessage(response).getString("field"), response.body);
        }
        Response costless = call("POST", "/questions", "{\"question\":{\"question\":\"Cost " + System.nanoTime()
                + "\",\"type\":\"radio\",\"has_cost\":true,\"answer_options\":[{\"name\":\"a\",\"order\":1}]}}");
        assertEquals("answer_options.cost", firstMessage(costless).getString("field"), "a costed question needs one option with a cost");
    }

    @Test
    void aQuestionThatAFormRuleNamesIsNotDeleted() throws Exception {
        Response added = call("POST", "/questions", question("select", "[{\"name\":\"Red\",\"order\":1}]"));
        long id = Long.parseLong(added.json().getJSONObject("question").getString("id"));
        long field = insert("INSERT INTO RuleFormField (FIELDNAME) VALUES (?)", "FIELDID", "RES_5_select_" + id);
        long rule = insert("INSERT INTO RuleData (RULENAME, FIELDID) VALUES (?, ?)", "RULEID", "Colour rule", field);
        try {
            Response refused = call("DELETE", "/questions/" + id, null);
            assertTrue(refused.body.contains("Colour rule"), refused.body);
            assertEquals(false, call("GET", "/questions/" + id, null).json().getJSONObject("question").getBoolean("deleted"), "the question stays");
        } finally {
            execute("DELETE FROM RuleData WHERE RULEID = ?", rule);
            execute("DELETE FROM RuleFormField WHERE FIELDID = ?", field);
        }
        assertEquals(200, call("DELETE", "/questions/" + id, null).code);
    }
}
