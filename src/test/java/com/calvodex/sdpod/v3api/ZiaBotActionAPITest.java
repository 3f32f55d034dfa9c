package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.ziabot.util.ZiaBotWorkflowUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Zia bot's actions and buttons (/api/v3/zia_bot_actions, zia_bot_buttons, ZiaBotHandler): an action that an
 * enabled button or the start node runs is not disabled; once its button is off, it is.
 */
class ZiaBotActionAPITest extends APIServletTestBase {

    private final String name = "zia_test_" + System.nanoTime();

    private static long sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (!statement.startsWith("SELECT")) {
                return c.createStatement().executeUpdate(statement);
            }
            ResultSet row = c.createStatement().executeQuery(statement);
            return row.next() ? row.getLong(1) : -1;
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        sql("DELETE FROM ZiaBot_ButtonDetails WHERE NAME = '" + name + "'");
        sql("DELETE FROM ZiaBot_ActionDetails WHERE ACTION_NAME = '" + name + "'");
        sql("UPDATE ZiaBot_NodeDetails SET ACTION_NAME = 'search_solutions' WHERE ACTION_NAME = '" + name + "'");
    }

    private static Response disable(String entity, long id) throws Exception {
        return call("PUT", "/" + entity + "s/" + id + "/_modify", "{\"" + entity + "\":{\"is_enabled\":false}}");
    }

    @Test
    void anActionInUseIsNotDisabled() throws Exception {
        sql("INSERT INTO ZiaBot_ActionDetails (ACTION_NAME, ISDEFAULT) VALUES ('" + name + "', false)");
        long action = sql("SELECT ID FROM ZiaBot_ActionDetails WHERE ACTION_NAME = '" + name + "'");
        sql("INSERT INTO ZiaBot_ButtonDetails (NAME, IS_DEFAULT, ACTIONID) VALUES ('" + name + "', false, " + action + ")");
        long button = sql("SELECT ID FROM ZiaBot_ButtonDetails WHERE NAME = '" + name + "'");

        Response refused = disable("zia_bot_action", action);
        assertEquals(400, refused.code, refused.body);
        assertEquals("Disable msg", firstMessage(refused).getString("message"));
        Response startNode = disable("zia_bot_action", sql("SELECT ID FROM ZiaBot_ActionDetails WHERE ACTION_NAME = 'search_solutions'"));
        assertEquals("Start node msg", firstMessage(startNode).getString("message"), startNode.body);

        assertEquals(200, disable("zia_bot_button", button).code);
        Response disabled = disable("zia_bot_action", action);
        assertEquals(200, disabled.code, disabled.body);
        assertEquals(0, sql("SELECT COUNT(*) FROM ZiaBot_ActionDetails WHERE IS_ENABLED AND ID = " + action));
    }

    @Test
    void aWorkflowWithAnUnknownNodeSavesNothing() throws Exception {
        long start = sql("SELECT ID FROM ZiaBot_NodeDetails WHERE ACTION_NAME = 'search_solutions'");
        JSONArray nodes = new JSONArray().put(new JSONObject().put("id", start).put("action", name)).put(new JSONObject().put("id", -1L));
        assertEquals("failure", ZiaBotWorkflowUtil.saveWorkflow(new JSONObject().put("nodes", nodes)).getString("status"));
        assertEquals(start, sql("SELECT ID FROM ZiaBot_NodeDetails WHERE ACTION_NAME = 'search_solutions'"));
    }
}
