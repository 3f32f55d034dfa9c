package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The service catalog's resource sections at /api/v3/resource_sections (ResourceSectionHandler,
 * ResourceSectionValidator, ResourceQuestionUtil): the questions' layout and their options, a question that another section
 * of the same template asks, and a deleted section's place in its templates.
 */
class ResourceSectionAPITest extends APIServletTestBase {

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static int order(long template, long resource) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT RESOURCE_ORDER FROM ResourceTemplateMapping WHERE TEMPLATEID = ? AND RESOURCEID = ?")) {
            statement.setLong(1, template);
            statement.setLong(2, resource);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static long question() throws Exception {
        Response added = call("POST", "/questions", "{\"question\":{\"question\":\"Memory " + System.nanoTime() + "\",\"type\":\"text\"}}");
        return Long.parseLong(added.json().getJSONObject("question").getString("id"));
    }

    private static String section(String associations) {
        return "{\"resource_section\":{\"name\":\"Hardware " + System.nanoTime() + "\",\"is_expandable\":true,\"question_associations\":" + associations + "}}";
    }

    private static String at(long question, int row, int column) {
        return "{\"question\":{\"id\":\"" + question + "\"},\"position\":{\"row\":" + row + ",\"column\":" + column + "}}";
    }

    private static long add(String body) throws Exception {
        Response added = call("POST", "/resource_sections", body);
        assertEquals(201, added.code, added.body);
        return Long.parseLong(added.json().getJSONObject("resource_section").getString("id"));
    }

    @Test
    void theLayoutIsCheckedAndKept() throws Exception {
        long q1 = question(), q2 = question();
        long id = add(section("[" + at(q1, 1, 1) + "," + at(q2, 1, 2) + "]"));
        JSONObject got = call("GET", "/resource_sections/" + id, null).json().getJSONObject("resource_section");
        JSONObject second = got.getJSONArray("question_associations").getJSONObject(1);
        assertEquals(2, second.getJSONObject("position").getInt("column"), got.toString());
        assertEquals(q2, second.getJSONObject("question").getLong("id"));

        Response radio = call("POST", "/questions", "{\"question\":{\"question\":\"Disk " + System.nanoTime() + "\",\"type\":\"radio\",\"answer_options\":[{\"name\":\"SSD\",\"order\":1}]}}");
        long q3 = Long.parseLong(radio.json().getJSONObject("question").getString("id"));
        Response options = call("GET", "/resource_sections/" + add(section("[" + at(q3, 1, 1) + "]")) + "/_question_options", null);
        assertEquals(200, options.code, options.body);
        assertEquals("SSD", options.json().getJSONObject("resources").getJSONArray("qstn_radio_" + q3).getJSONObject(0).getString("name"), options.body);

        String[] refused = {at(q1, 1, 1) + "," + at(q2, 1, 1), at(q1, 2, 1) + "," + at(q2, 1, 1), at(q1, 1, 1) + "," + at(q2, 3, 1), at(q1, 1, 3)};
        for (String layout : refused) {
            Response response = call("POST", "/resource_sections", section("[" + layout + "]"));
            assertEquals(400, response.code, layout + " " + response.body);
            assertEquals("position", firstMessage(response).getString("field"), response.body);
        }
    }

    @Test
    void aTemplateAsksAQuestionOnceAndADeletedSectionLeavesItsPlaceUntilEnabled() throws Exception {
        long q1 = question(), q2 = question();
        long shown = add(section("[" + at(q1, 1, 1) + "]"));
        long other = add(section("[" + at(q2, 1, 1) + "]"));
        long last = add(section("[" + at(q2, 1, 1) + "]"));
        long template = System.nanoTime();
        execute("INSERT INTO ResourceTemplateMapping (RESOURCEID, TEMPLATEID, RESOURCE_COLUMN, RESOURCE_ORDER, ISDELETED) VALUES (?, ?, 1, 1, false), (?, ?, 1, 2, false), (?, ?, 1, 3, false)",
                shown, template, other, template, last, template);
        try {
            Response conflict = call("PUT", "/resource_sections/" + other, "{\"resource_section\":{\"question_associations\":[" + at(q2, 1, 1) + "," + at(q1, 2, 1) + "]}}");
            assertEquals(4004, firstMessage(conflict).getInt("status_code"), conflict.body);

            assertEquals(200, call("DELETE", "/resource_sections/" + shown, null).code);
            assertEquals(-1, order(template, shown));
            assertEquals(1, order(template, other), "the sections after it move up");
            assertEquals(2, order(template, last));

            Response enabled = call("PUT", "/resource_sections/" + shown + "/_enable_associations", null);
            assertEquals(200, enabled.code, enabled.body);
            assertEquals(3, order(template, shown), "shown again last");
        } finally {
            execute("DELETE FROM ResourceTemplateMapping WHERE TEMPLATEID = ?", template);
        }
    }

    @Test
    void theFirstListedSectionCountsItsTemplates() throws Exception {
        String name = "Monitor " + System.nanoTime();
        long id = add("{\"resource_section\":{\"name\":\"" + name + "\",\"question_associations\":[" + at(question(), 1, 1) + "]}}");
        long template = System.nanoTime();
        execute("INSERT INTO ResourceTemplateMapping (RESOURCEID, TEMPLATEID, RESOURCE_COLUMN, RESOURCE_ORDER, ISDELETED) VALUES (?, ?, 1, 1, false)", id, template);
        try {
            Response listed = call("GET", "/resource_sections", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"" + name + "\"}}}");
            assertEquals(200, listed.code, listed.body);
            assertEquals(1, listed.json().getJSONArray("resource_sections").getJSONObject(0).getLong("associated_templates_count"), listed.body);
        } finally {
            execute("DELETE FROM ResourceTemplateMapping WHERE TEMPLATEID = ?", template);
        }
    }
}
