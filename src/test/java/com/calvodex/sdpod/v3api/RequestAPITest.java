package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Requests (work orders) and their notes through /api/v3: WorkOrderHandler with the module's validator, listener and transformer, and the notes' handler. */
class RequestAPITest extends APIServletTestBase {

    @Test
    void addsARequestForTheAdministratorWithItsHistory() throws Exception {
        String subject = "Printer jammed on floor 2 " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"description\":\"Paper stuck\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(201, added.code, added.body);
        JSONObject request = added.json().getJSONObject("request");
        assertEquals("Open", request.getJSONObject("status").getString("name"), added.body);
        assertEquals(administrator, request.getJSONObject("requester").getLong("id"), added.body);
        assertEquals("Paper stuck", request.getString("description"), added.body);
        assertTrue(request.getJSONObject("created_time").getLong("value") > 0, added.body);
        assertEquals(List.of("CREATE"), history(request.getLong("id")), added.body);

        Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\"}}}");
        assertEquals(200, list.code, list.body);
        assertEquals(1, list.json().getJSONArray("requests").length(), list.body);
    }

    @Test
    void aListSearchesAReferenceFieldByItsDottedName() throws Exception {
        String subject = "Dotted search " + System.nanoTime();
        assertEquals(201, call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"},\"priority\":{\"name\":\"High\"}}}").code);
        for (String priority : new String[] {"High", "Low"}) {
            Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\",\"priority.name\":\"" + priority + "\"}}}");
            assertEquals(200, list.code, list.body);
            assertEquals(priority.equals("High") ? 1 : 0, list.json().getJSONArray("requests").length(), list.body);
        }
    }

    @Test
    void aListSearchesAReferenceFieldForAnEmptyValue() throws Exception {
        String subject = "Empty reference search " + System.nanoTime();
        assertEquals(201, call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"},\"priority\":{\"name\":\"High\"}}}").code);
        Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\",\"priority\":{\"name\":null}}}}");
        assertEquals(200, list.code, list.body);
        assertEquals(0, list.json().getJSONArray("requests").length(), list.body);
    }

    @Test
    void appliesTheBusinessRulesOfARequestAsItIsAdded() throws Exception {
        String token = "toner" + System.nanoTime();
        DataObject rule = DataAccess.constructDataObject();
        SelectQuery matching = new SelectQueryImpl(Table.getTable("WorkOrder"));
        matching.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "*" + token + "*", QueryConstants.LIKE));
        Row query = QueryUtil.addSelectQueryIntoDO(matching, rule);
        Row definition = new Row("RuleDefinition");
        definition.set("RULENAME", "High priority for " + token);
        definition.set("ORDERID", 1L);
        definition.set("MODULE", "Request");
        definition.set("TYPE", "PRE");
        definition.set("WHENTOEXEC", 1);
        definition.set("TIMETOEXECUTE", 1);
        for (String flag : new String[] {"ISDEACTIVATED", "ISCASCADE", "NOTIFYBYEMAIL", "NOTIFYBYSMS"}) {
            definition.set(flag, false);
        }
        definition.set("OVERRIDEVALUES", true);
        rule.addRow(definition);
        Row ruleQuery = new Row("Rule_SelectQuery");
        ruleQuery.set("RULEID", definition.get("RULEID"));
        ruleQuery.set("QUERYID", query.get("QUERYID"));
        rule.addRow(ruleQuery);
        Row action = new Row("Rule_ActionsMap");
        action.set("RULEID", definition.get("RULEID"));
        action.set("ACTIONTYPE", "UPDATE");
        rule.addRow(action);
        Row values = new Row("Rule_WOStates");
        values.set("ACTIONID", action.get("ACTIONID"));
        values.set("RULEID", definition.get("RULEID"));
        values.set("PRIORITYID", 4L);
        rule.addRow(values);
        DataAccess.add(rule);

        Response matched = call("GET", "/requests/" + addRequest("Out of " + token), null);
        assertEquals("High", matched.json().getJSONObject("request").getJSONObject("priority").getString("name"), matched.body);
        Response other = call("GET", "/requests/" + addRequest("Paper jam " + System.nanoTime()), null);
        assertTrue(other.json().getJSONObject("request").isNull("priority"), other.body);
    }

    @Test
    void closesARequestWithItsHistory() throws Exception {
        long requestId = addRequest("Monitor flickers " + System.nanoTime());
        Response closed = call("PUT", "/requests/" + requestId + "/_close", null);
        assertEquals(200, closed.code, closed.body);
        Response read = call("GET", "/requests/" + requestId, null);
        assertEquals("Closed", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
        assertEquals(List.of("CREATE", "CLOSE"), history(requestId));

        Response again = call("PUT", "/requests/" + requestId + "/_close", null);
        assertEquals(400, again.code, again.body);
        assertEquals(4001, firstMessage(again).getInt("status_code"), again.body);
    }

    @Test
    void theCloseMandatoryFieldsOfAnUnknownRequestAnswerWhyTheyFailed() throws Exception {
        Response fields = call("GET", "/requests/" + System.nanoTime() + "/_status_mandatory_fields", null);
        assertEquals(4007, firstMessage(fields).getInt("status_code"), fields.body);
    }

    @Test
    void reopensAClosedRequestForATechnicianWhoMayNotEditItClosed() throws Exception {
        long requestId = addRequest("Projector dim " + System.nanoTime());
        ROLES.removeIf("EditClosedRequest"::equals);
        try {
            Response open = call("PUT", "/requests/" + requestId + "/_reopen", null);
            assertEquals(4001, firstMessage(open).getInt("status_code"), open.body);
            call("PUT", "/requests/" + requestId + "/_close", null);
            Response reopened = call("PUT", "/requests/" + requestId + "/_reopen", null);
            assertEquals(200, reopened.code, reopened.body);
        } finally {
            ROLES.add("EditClosedRequest");
        }
        Response read = call("GET", "/requests/" + requestId, null);
        assertEquals("Open", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
    }

    @Test
    void assignsARequestToAGroupAndATechnician() throws Exception {
        long requestId = addRequest("Keyboard missing keys " + System.nanoTime());
        long groupId = call("POST", "/groups", "{\"group\":{\"name\":\"Hardware " + System.nanoTime() + "\"}}").json().getJSONObject("group").getLong("id");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement member = connection.prepareStatement("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, ?)")) {
            member.setLong(1, groupId);
            member.setLong(2, administrator);
            member.executeUpdate();
        }
        Response toGroup = call("PUT", "/requests/" + requestId + "/_assign", "{\"request\":{\"group\":{\"id\":\"" + groupId + "\"}}}");
        assertEquals(200, toGroup.code, toGroup.body);
        Response pickedUp = call("PUT", "/requests/" + requestId + "/_pickup", null);
        assertEquals(200, pickedUp.code, pickedUp.body);

        JSONObject request = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        assertEquals(groupId, request.getJSONObject("group").getLong("id"), request.toString());
        assertEquals(administrator, request.getJSONObject("technician").getLong("id"), request.toString());
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement diff = connection.prepareStatement("SELECT d.PREV_VALUE, d.CURRENT_VALUE FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d"
                     + " ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME = ? ORDER BY d.HISTORYDIFFID")) {
            diff.setLong(1, requestId);
            for (String[] change : new String[][] {{"QUEUEID", String.valueOf(groupId)}, {"OWNERID", String.valueOf(administrator)}}) {
                diff.setString(2, change[0]);
                try (ResultSet rows = diff.executeQuery()) {
                    assertTrue(rows.next(), change[0]);
                    assertEquals(null, rows.getString(1), change[0]);
                    assertEquals(change[1], rows.getString(2), change[0]);
                }
            }
        }
    }

    @Test
    void readsAStoredRequestBackWithItsStatusAndRequester() throws Exception {
        String subject = "Mouse broken " + System.nanoTime();
        long requester = addUser("Requester " + System.nanoTime());
        long requestId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement request = connection.prepareStatement("INSERT INTO WorkOrder (TITLE, REQUESTERID, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE)"
                     + " SELECT ?, ?, ?, TEMPLATEID, false FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID");
             PreparedStatement states = connection.prepareStatement("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, HASATTACHMENT)"
                     + " SELECT ?, STATUSID, false FROM StatusDefinition WHERE STATUSNAME = 'Open'")) {
            request.setString(1, subject);
            request.setLong(2, requester);
            request.setLong(3, System.currentTimeMillis());
            try (ResultSet added = request.executeQuery()) {
                added.next();
                requestId = added.getLong(1);
            }
            states.setLong(1, requestId);
            states.executeUpdate();
        }
        Response read = call("GET", "/requests/" + requestId, null);
        assertEquals(200, read.code, read.body);
        JSONObject request = read.json().getJSONObject("request");
        assertEquals(subject, request.getString("subject"));
        assertEquals("Open", request.getJSONObject("status").getString("name"), read.body);
        assertEquals(requester, request.getJSONObject("requester").getLong("id"), read.body);

        Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"subject\":\"" + subject + "\"}}}");
        assertEquals(200, list.code, list.body);
        assertEquals(1, list.json().getJSONArray("requests").length(), list.body);
        assertEquals("Open", list.json().getJSONArray("requests").getJSONObject(0).getJSONObject("status").getString("name"), list.body);
    }

    private static long addUser(String name) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID")) {
            insert.setString(1, name);
            try (ResultSet user = insert.executeQuery()) {
                user.next();
                return user.getLong(1);
            }
        }
    }

    private static long addRequest(String subject) throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /** The request's history operations, oldest first. */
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

    @Test
    void addsANoteToARequestAndListsIt() throws Exception {
        long requestId = addRequest("Printer jammed " + System.nanoTime());
        Response note = call("POST", "/requests/" + requestId + "/notes", "{\"request_note\":{\"description\":\"Called the user\",\"show_to_requester\":true}}");
        assertEquals(201, note.code, note.body);
        Response notes = call("GET", "/requests/" + requestId + "/notes", "{\"list_info\":{}}");
        assertEquals(200, notes.code, notes.body);
        assertEquals(1, notes.json().getJSONArray("request_notes").length(), notes.body);
        assertEquals("Called the user", notes.json().getJSONArray("request_notes").getJSONObject(0).getString("description"));
    }

    @Test
    void addsAWorklogToALinkedRequest() throws Exception {
        long requestId = addRequest("Laptop rebuilt " + System.nanoTime());
        long dockId = addRequest("Dock rebuilt " + System.nanoTime());
        Response linked = call("POST", "/requests/" + requestId + "/_link_requests", "{\"link_requests\":[{\"linked_request\":{\"id\":\"" + dockId + "\"},\"comments\":\"same desk\"}]}");
        assertEquals(201, linked.code, linked.body);
        Response list = call("GET", "/requests/" + requestId + "/_link_requests", null);
        assertEquals(dockId, list.json().getJSONArray("link_requests").getJSONObject(0).getJSONObject("linked_request").getLong("id"), list.body);
        assertEquals("same desk", list.json().getJSONArray("link_requests").getJSONObject(0).getString("comments"), list.body);
        Response worklog = call("POST", "/requests/" + requestId + "/worklogs", "{\"worklog\":{\"description\":\"Reimaged\",\"time_spent\":3600000,\"owner\":{\"id\":" + administrator + "},\"add_time_for_linked_requests\":true}}");
        assertEquals(201, worklog.code, worklog.body);
        assertEquals(1, call("GET", "/requests/" + requestId + "/worklogs", "{\"list_info\":{}}").json().getJSONArray("worklogs").length());
        assertEquals(1, call("GET", "/requests/" + dockId + "/worklogs", "{\"list_info\":{}}").json().getJSONArray("worklogs").length());
    }

    @Test
    void deletesARequestOnlyFromTheTrash() throws Exception {
        long requestId = addRequest("Old scanner " + System.nanoTime());
        Response active = call("DELETE", "/requests/" + requestId, null);
        assertEquals(4017, firstMessage(active).getInt("status_code"), active.body);
        assertEquals(200, call("DELETE", "/requests/" + requestId + "/_move_to_trash", null).code);
        JSONObject trashed = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        assertTrue(trashed.getBoolean("is_trashed"), trashed.toString());
        assertEquals(administrator, trashed.getJSONObject("deleted_by").getLong("id"), trashed.toString());
        Response deleted = call("DELETE", "/requests/" + requestId, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(404, call("GET", "/requests/" + requestId, null).code);
    }

    @Test
    void deletingAPendingRequestDecrementsItsAssetsRequestCount() throws Exception {
        long requestId = addRequest("Dock loose " + System.nanoTime());
        long ci = System.nanoTime();
        TasksAPITest.insert("UPDATE WorkOrder SET CIID = ? WHERE WORKORDERID = ? RETURNING CIID", ci, requestId);
        TasksAPITest.insert("INSERT INTO WorkOrderToCI (WORKORDERID, CIID) VALUES (?, ?) RETURNING CIID", requestId, ci);
        TasksAPITest.insert("INSERT INTO CIInfo_OtherApps (CIID, COUNT, MODULE) VALUES (?, 2, 'Request') RETURNING CIID", ci);
        assertEquals(200, call("DELETE", "/requests/" + requestId + "/_move_to_trash", null).code);
        assertEquals(200, call("DELETE", "/requests/" + requestId, null).code);
        assertEquals(1, TasksAPITest.insert("SELECT COUNT FROM CIInfo_OtherApps WHERE CIID = ?", ci));
    }

    @Test
    void refusesARequestWithoutASubjectOrWithAnUnknownStatus() throws Exception {
        Response noSubject = call("POST", "/requests", "{\"request\":{\"description\":\"no subject given\"}}");
        assertEquals(400, noSubject.code, noSubject.body);
        assertEquals(4012, firstMessage(noSubject).getInt("status_code"), noSubject.body);

        Response unknownStatus = call("POST", "/requests", "{\"request\":{\"subject\":\"Printer jammed\",\"status\":{\"name\":\"Waiting " + System.nanoTime() + "\"}}}");
        assertEquals(400, unknownStatus.code, unknownStatus.body);
        assertEquals(4001, firstMessage(unknownStatus).getInt("status_code"), unknownStatus.body);
        assertEquals("status", firstMessage(unknownStatus).getString("field"), unknownStatus.body);
    }
}
