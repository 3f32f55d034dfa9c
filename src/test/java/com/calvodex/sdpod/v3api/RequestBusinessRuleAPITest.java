package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The request business rules of the v3 workflow engine through /api/v3: a rule added to a group
 * (RequestBusinessRuleHandler, its validator and transformer) applies its actions to the requests
 * added after it whose events and criteria it meets (WorkFlowListener, RequestWorkFlowRulesExecutor,
 * the action dispatchers, RequestWorkFlowHistory).
 */
class RequestBusinessRuleAPITest extends APIServletTestBase {

    private long groupId;

    @BeforeEach
    void addGroup() throws Exception {
        Response group = call("POST", "/request_business_rule_groups",
                "{\"request_business_rule_group\":{\"name\":\"Rules " + System.nanoTime() + "\",\"module_type\":\"incident_request\"}}");
        assertEquals(201, group.code, group.body);
        groupId = group.json().getJSONObject("request_business_rule_group").getLong("id");
    }

    @AfterEach
    void deleteGroup() throws Exception {
        Response deleted = call("DELETE", "/request_business_rule_groups/" + groupId, null);
        assertEquals(200, deleted.code, deleted.body);
    }

    @Test
    void aRuleAddedChangesTheRequestsAddedAfterIt() throws Exception {
        String token = "toner" + System.nanoTime();
        Response rule = addRule(token, "[{\"type\":\"field_update\",\"field_update\":[{\"name\":\"priority\",\"value\":{\"name\":\"High\"}}]}]");
        assertEquals(201, rule.code, rule.body);
        JSONObject added = rule.json().getJSONObject("request_business_rule");
        assertEquals("field_update", added.getJSONArray("actions").getJSONObject(0).getString("type"), rule.body);

        long matching = addRequest("Out of " + token);
        JSONObject request = call("GET", "/requests/" + matching, null).json().getJSONObject("request");
        assertEquals("High", request.getJSONObject("priority").getString("name"), request.toString());
        assertTrue(history(matching).contains("WORKFLOW_APPLIED_BUSINESS_RULE"), history(matching).toString());

        long other = addRequest("Paper jam " + System.nanoTime());
        assertTrue(call("GET", "/requests/" + other, null).json().getJSONObject("request").isNull("priority"));
    }

    @Test
    void refusesARuleItsValidatorDoesNotAccept() throws Exception {
        Response unknownField = call("POST", "/request_business_rules", "{\"request_business_rule\":{\"name\":\"Rule " + System.nanoTime() + "\",\"module_type\":\"incident_request\",\"group\":{\"id\":\""
                + groupId + "\"},\"criteria\":[{\"field\":\"no_such_field\",\"condition\":\"is\",\"value\":\"x\"}],\"actions\":[{\"type\":\"negate\",\"negate\":{\"reason\":\"No\"}}]}}");
        assertEquals(4001, firstMessage(unknownField).getInt("status_code"), unknownField.body);
        assertEquals("criteria", firstMessage(unknownField).getString("field"), unknownField.body);

        Response unknownAction = addRule("x" + System.nanoTime(), "[{\"type\":\"no_such_action\"}]");
        assertEquals(4001, firstMessage(unknownAction).getInt("status_code"), unknownAction.body);
        assertEquals("actions", firstMessage(unknownAction).getString("field"), unknownAction.body);

        Response scriptAndFunction = addRule("x" + System.nanoTime(), "[{\"type\":\"script\",\"script\":{\"script_command\":\"note.sh\"}},{\"type\":\"custom_function\",\"custom_function\":{\"id\":\"1\"}}]");
        assertEquals(4001, firstMessage(scriptAndFunction).getInt("status_code"), scriptAndFunction.body);

        Response noGroup = call("POST", "/request_business_rules", "{\"request_business_rule\":{\"name\":\"Rule " + System.nanoTime() + "\",\"module_type\":\"incident_request\",\"actions\":[]}}");
        assertEquals(4012, firstMessage(noGroup).getInt("status_code"), noGroup.body);
    }

    @Test
    void organizingRefusesAGroupWithoutAnIdAndMovesNone() throws Exception {
        long order = TasksAPITest.insert("SELECT ORDERID FROM WFGroup WHERE ID = ?", groupId);
        Response organized = call("PUT", "/request_business_rule_groups/_organize", "{\"request_business_rule_groups\":[{\"id\":\"" + groupId + "\"},{\"name\":\"Other\"}]}");
        assertEquals(400, organized.code, organized.body);
        assertEquals(4012, firstMessage(organized).getInt("status_code"), organized.body);
        assertEquals(order, TasksAPITest.insert("SELECT ORDERID FROM WFGroup WHERE ID = ?", groupId));
    }

    @Test
    void aScriptActionAddsTheNoteItsOutputAsksFor() throws Exception {
        long requestId = runScript("{\"OPERATIONNAME\":\"ADD_NOTE\",\"INPUT_DATA\":[{\"note\":{\"description\":\"Checked by the rule\"}}]}");
        JSONArray notes = call("GET", "/requests/" + requestId + "/notes", "{\"list_info\":{}}").json().getJSONArray("request_notes");
        assertEquals(1, notes.length(), notes.toString());
        assertTrue(notes.getJSONObject(0).getString("description").contains("Checked by the rule"), notes.toString());
    }

    @Test
    void aScriptThatPrintsALongNoteAddsIt() throws Exception {
        String description = "Checked line by line. ".repeat(4000);
        long requestId = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> runScript("{\"OPERATIONNAME\":\"ADD_NOTE\",\"INPUT_DATA\":[{\"note\":{\"description\":\"" + description + "\"}}]}"));
        assertEquals(1, call("GET", "/requests/" + requestId + "/notes", "{\"list_info\":{}}").json().getJSONArray("request_notes").length());
    }

    @Test
    void anApprovalToARoleThatNoUserHoldsIsRecordedAsFailed() throws Exception {
        String role = "Approver " + System.nanoTime();
        TasksAPITest.insert("INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME) VALUES (?, ?) RETURNING ORGROLEID", System.nanoTime(), role);
        long requestId = runScript("{\"OPERATIONNAME\":\"ADD_APPROVAL\",\"INPUT_DATA\":[\"" + role + "\"]}");
        assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND DESCRIPTION LIKE '%return.operation.failure%'", requestId));
    }

    /** A request matched by a rule whose script's output asks for the given operation. */
    private long runScript(String operation) throws Exception {
        Path scripts = Paths.get(SDDataManager.getInstance().getRootDir(), "integration", "custom_scripts");
        Path executorFile = scripts.resolve("executor_files").resolve("note-" + System.nanoTime() + ".txt");
        Path output = scripts.resolve(executorFile.getFileName() + ".json");
        Files.createDirectories(executorFile.getParent());
        Files.writeString(output, "{\"result\":\"success\",\"operation\":[" + operation + "]}");
        Files.writeString(executorFile, "cat " + output.getFileName());
        try {
            String token = "scanner" + System.nanoTime();
            assertEquals(201, addRule(token, "[{\"type\":\"script\",\"script\":{\"script_command\":\"" + executorFile.getFileName() + "\"}}]").code);
            return addRequest("Broken " + token);
        } finally {
            Files.deleteIfExists(executorFile);
            Files.deleteIfExists(output);
        }
    }

    private Response addRule(String token, String actions) throws Exception {
        return call("POST", "/request_business_rules", "{\"request_business_rule\":{\"name\":\"Rule " + token + "\",\"module_type\":\"incident_request\",\"group\":{\"id\":\"" + groupId
                + "\"},\"events\":[\"created\"],\"criteria\":[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"" + token + "\"}],\"actions\":" + actions + "}}");
    }

    private static long addRequest(String subject) throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    private static List<String> history(long requestId) throws Exception {
        List<String> operations = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? ORDER BY HISTORYID")) {
            query.setLong(1, requestId);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    operations.add(rows.getString(1));
                }
            }
        }
        return operations;
    }
}
