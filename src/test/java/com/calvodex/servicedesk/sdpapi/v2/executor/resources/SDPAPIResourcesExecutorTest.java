package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/questions (SDPAPIResourcesExecutor, ResourceQuestionUtil): a resource question with priced options added, edited, read and deleted. */
class SDPAPIResourcesExecutorTest {

    private static String call(String method, String path, String input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return Webapp.call(method, "/api/v2/questions" + path + query, Webapp.SIGNED_IN, "1");
    }

    private static JSONObject question(String answer) {
        assertTrue(answer.startsWith("200 "), answer);
        JSONObject body = new JSONObject(answer.substring(4));
        Object questions = body.has("questions") ? body.get("questions") : body.getJSONObject("operation").getJSONObject("details").get("questions");
        return (JSONObject) questions;
    }

    @Test
    void aQuestionKeepsItsOptionsCosts() throws Exception {
        String name = "Which memory " + System.nanoTime();
        String added = call("POST", "", "{\"questions\":{\"question\":\"" + name + "\",\"type\":\"pick_list\",\"show_cost\":true,"
                + "\"answer_options\":[{\"name\":\"8 GB\",\"cost\":40},{\"name\":\"16 GB\",\"cost\":75.5}]}}");
        JSONObject question = question(added);
        String id = question.get("id").toString();

        call("PUT", "/" + id, "{\"questions\":{\"question\":\"" + name + "\",\"type\":\"pick_list\",\"show_cost\":true,"
                + "\"answer_options\":[{\"name\":\"8 GB\",\"cost\":45},{\"name\":\"16 GB\",\"cost\":75.5}]}}");
        JSONArray options = question(call("GET", "/" + id, null)).getJSONArray("answer_options");
        assertEquals(2, options.length(), options.toString());
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            assertEquals("8 GB".equals(option.getString("name")) ? 45.0 : 75.5, Double.parseDouble(option.get("cost").toString()), options.toString());
        }

        assertTrue(call("DELETE", "/" + id, null).startsWith("200 "));
        assertTrue(!call("GET", "/" + id, null).contains(name));
    }
}
