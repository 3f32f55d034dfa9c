package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A request's child requests (/requests/{id}/associate_child_requests: the association module associate_child_request,
 * served by ChildRequestHandler with ChildRequestValidator and ChildRequestTransformer as its configuration names them):
 * a child linked and listed under its parent, and counted among its open children; a parent no longer pending takes
 * no child.
 */
class ChildRequestAPITest extends APIServletTestBase {

    private static long addRequest(String subject) throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    private static Response link(long parent, long child) throws Exception {
        return call("POST", "/requests/" + parent + "/associate_child_requests",
                "{\"associate_child_request\":{\"destination\":{\"id\":\"" + child + "\"}}}");
    }

    private static void sql(String statement, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement update = connection.prepareStatement(statement)) {
            update.setLong(1, id);
            update.executeUpdate();
        }
    }

    @Test
    void aChildIsLinkedUnderItsPendingParentAndAClosedParentTakesNone() throws Exception {
        long parent = addRequest("Office move");
        long child = addRequest("Move the printers");
        try {
            Response linked = link(parent, child);
            assertEquals(201, linked.code, linked.body);
            JSONArray children = call("GET", "/requests/" + parent + "/associate_child_requests", "{\"list_info\":{}}").json().getJSONArray("associate_child_requests");
            assertEquals(1, children.length(), children.toString());
            assertEquals(child, children.getJSONObject(0).getJSONObject("destination").getLong("id"));
            // The life cycle's mandatory child requests (RequestMandatoryFieldsCondition) count it while it is open.
            JSONArray unclosed = WorkOrderAPIUtil.getInstance().getUnclosedChildRequests(parent);
            assertEquals(1, unclosed.length(), unclosed.toString());
            assertEquals(String.valueOf(child), unclosed.getJSONObject(0).getString("id"));

            sql("UPDATE WorkOrderStates SET STATUSID = (SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = 'Closed') WHERE WORKORDERID = ?", parent);
            Response refused = link(parent, addRequest("Move the phones"));
            assertEquals(400, refused.code, refused.body);
            assertEquals(4001, firstMessage(refused).getInt("status_code"));
        } finally {
            sql("DELETE FROM ChildRequestMapping WHERE SOURCE_INSTANCE_ID = ?", parent);
        }
    }
}
