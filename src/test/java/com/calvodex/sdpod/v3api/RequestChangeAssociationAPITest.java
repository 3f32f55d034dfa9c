package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request's initiated and caused-by changes, /api/v3/requests/{id}/request_initiated_change and
 * /request_caused_by_change (RequestAssociationHandler, RequestAssociationListener): one change
 * each, the change given back whole, not the same change both ways, the request's flags kept in step.
 */
class RequestChangeAssociationAPITest extends APIServletTestBase {

    @Test
    void aRequestKeepsOneInitiatedChangeAndNotTheSameAsTheCausingOne() throws Exception {
        long first = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Replace the switch " + System.nanoTime());
        long second = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Patch the firmware " + System.nanoTime());
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Switch down " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        String path = "/requests/" + requestId + "/request_initiated_change";

        Response linked = call("POST", path, link("request_initiated_change", first));
        assertEquals(201, linked.code, linked.body);
        assertEquals(Boolean.TRUE, flag("HASCHANGE", requestId));
        JSONArray changes = call("GET", path, null).json().getJSONArray("request_initiated_change");
        JSONObject change = changes.getJSONObject(0).getJSONObject("change");
        assertEquals(first, change.getLong("id"), changes.toString());
        assertEquals(false, changes.getJSONObject(0).has("request"), changes.toString());

        Response another = call("POST", path, link("request_initiated_change", second));
        assertEquals(4008, firstMessage(another).getInt("status_code"), another.body);
        Response same = call("POST", "/requests/" + requestId + "/request_caused_by_change", link("request_caused_by_change", first));
        assertEquals(4001, firstMessage(same).getInt("status_code"), same.body);

        Response unlinked = call("DELETE", path + "/" + first, null);
        assertEquals(200, unlinked.code, unlinked.body);
        assertEquals(Boolean.FALSE, flag("HASCHANGE", requestId));
    }

    private static String link(String entity, long changeId) {
        return "{\"" + entity + "\":{\"change\":{\"id\":" + changeId + "}}}";
    }

    private static Boolean flag(String column, long requestId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT " + column + " FROM WorkOrder WHERE WORKORDERID = ?")) {
            query.setLong(1, requestId);
            try (ResultSet rows = query.executeQuery()) {
                rows.next();
                return rows.getBoolean(1);
            }
        }
    }
}
