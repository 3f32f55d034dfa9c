package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Topics through TopicHandler, TopicValidator and TopicListener: a sub topic under its parent in
 * the tree, and a topic that holds solutions deleted only once its solutions have a topic to go to.
 */
class TopicAPITest extends APIServletTestBase {

    private static String add(String json) throws Exception {
        Response added = call("POST", "/topics", json);
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("topic").getString("id");
    }

    @Test
    void aTopicGivenItsSupportGroupsWithoutTheFlagIsAdded() throws Exception {
        String topic = add("{\"topic\":{\"name\":\"Printers\",\"support_group_mapping\":[]}}");
        assertEquals(200, call("DELETE", "/topics/" + topic, null).code);
    }

    @Test
    void aTopicWithSolutionsIsDeletedOnlyWithATopicForThem() throws Exception {
        String network = add("{\"topic\":{\"name\":\"Network\"}}");
        String wifi = add("{\"topic\":{\"name\":\"Wifi\",\"parent\":{\"id\":\"" + network + "\"}}}");

        Response tree = call("GET", "/topics/_get_topic_tree", null);
        assertEquals(200, tree.code, tree.body);
        JSONArray topics = tree.json().getJSONArray("topics");
        boolean nested = false;
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            if (topic.get("id").toString().equals(network)) {
                nested = topic.getJSONArray("sub_topics").getJSONObject(0).get("id").toString().equals(wifi);
            }
        }
        assertTrue(nested, tree.body);

        Response solution = call("POST", "/solutions", "{\"solution\":{\"title\":\"Rejoin the network\",\"description\":\"Forget it first\",\"topic\":{\"id\":\"" + wifi + "\"}}}");
        assertEquals(201, solution.code, solution.body);
        String solutionId = solution.json().getJSONObject("solution").getString("id");

        Response refused = call("DELETE", "/topics/" + wifi, null);
        assertEquals(400, refused.code, refused.body);

        Response deleted = call("DELETE", "/topics/" + wifi, "{\"topic\":{\"solution_to_topic\":\"" + network + "\"}}");
        assertEquals(200, deleted.code, deleted.body);
        Response moved = call("GET", "/solutions/" + solutionId, null);
        assertEquals(network, moved.json().getJSONObject("solution").getJSONObject("topic").get("id").toString(), moved.body);
        assertEquals(1, call("GET", "/topics/" + network, null).json().getJSONObject("topic").getLong("solution_count"));

        assertEquals(200, call("DELETE", "/solutions/" + solutionId, null).code);
        assertEquals(200, call("DELETE", "/topics/" + network, null).code);
    }

    @Test
    void anEmptyTopicIsDeletedWithATargetSentAsANumberOrAsNull() throws Exception {
        String printers = add("{\"topic\":{\"name\":\"Printers\"}}");
        String toner = add("{\"topic\":{\"name\":\"Toner\"}}");
        String ink = add("{\"topic\":{\"name\":\"Ink\"}}");

        Response byNumber = call("DELETE", "/topics/" + toner, "{\"topic\":{\"solution_to_topic\":" + printers + "}}");
        assertEquals(200, byNumber.code, byNumber.body);
        Response byNull = call("DELETE", "/topics/" + ink, "{\"topic\":{\"solution_to_topic\":null}}");
        assertEquals(200, byNull.code, byNull.body);

        assertEquals(200, call("DELETE", "/topics/" + printers, null).code);
    }
}
