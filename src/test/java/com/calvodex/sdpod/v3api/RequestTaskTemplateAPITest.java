package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A request template's task templates (request_task_template, TaskTemplateAssociationValidator): a general task
 * template is linked to an active request template; a problem's task template, or a deleted request template, is refused.
 */
class RequestTaskTemplateAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        sql("DELETE FROM RequestTaskTemplate WHERE TEMPLATEID IN (SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = 'rtt_test task')");
        sql("DELETE FROM TaskTemplateDetails WHERE TEMPLATENAME = 'rtt_test task'");
        sql("DELETE FROM RequestTemplate_List WHERE TEMPLATENAME LIKE 'rtt_test template%'");
    }

    @Test
    void aTaskTemplateIsLinkedOnlyToAnActiveRequestTemplateOfItsModule() throws Exception {
        long active = template("rtt_test template", false);
        long deleted = template("rtt_test template deleted", true);
        String general = taskTemplate("general");
        String problems = taskTemplate("problem");

        Response added = call("POST", "/request_task_templates", link(active, general));
        assertEquals(201, added.code, added.body);
        assertEquals(general, added.json().getJSONObject("request_task_template").getJSONObject("task_template").getString("id"), added.body);

        Response otherModule = call("POST", "/request_task_templates", link(active, problems));
        assertEquals(400, otherModule.code, otherModule.body);
        assertEquals("task_template", firstMessage(otherModule).getString("field"), otherModule.body);

        Response inactive = call("POST", "/request_task_templates", link(deleted, general));
        assertEquals(400, inactive.code, inactive.body);
        assertEquals(4001, firstMessage(inactive).getInt("status_code"), inactive.body);
    }

    private static String link(long requestTemplate, String taskTemplate) {
        return "{\"request_task_template\":{\"request_template\":{\"id\":" + requestTemplate + "},\"task_template\":{\"id\":" + taskTemplate + "}}}";
    }

    private static String taskTemplate(String entity) throws Exception {
        Response added = call("POST", "/task_templates", "{\"task_template\":{\"name\":\"rtt_test task\",\"title\":\"Install\",\"associated_entity\":\"" + entity + "\"}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("task_template").getString("id");
    }

    private static long template(String name, boolean deleted) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO RequestTemplate_List (TEMPLATENAME, ISDELETED, IS_CATALOG_TEMPLATE) VALUES (?, ?, false) RETURNING TEMPLATEID")) {
            insert.setString(1, name);
            insert.setBoolean(2, deleted);
            try (ResultSet id = insert.executeQuery()) {
                id.next();
                return id.getLong(1);
            }
        }
    }

    private static void sql(String statement) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.createStatement().execute(statement);
        }
    }
}
