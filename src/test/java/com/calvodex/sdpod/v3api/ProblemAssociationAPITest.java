package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A problem's links to requests through /api/v3 (request_problem_association: ProblemRequestAssociationHandler with
 * MtoNJSONDOConverter and ProblemAssociationUtil, ProblemRequestAssociationListener).
 */
class ProblemAssociationAPITest extends APIServletTestBase {

    private static long addRequest(String subject) throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    private static long count(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement select = connection.prepareStatement(sql)) {
            select.setLong(1, id);
            try (ResultSet row = select.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void aProblemLinksRequestsWithTheirHistoryOnceEachAndUnlinksThem() throws Exception {
        Response problem = call("POST", "/problems", "{\"problem\":{\"title\":\"Printers drop off the network " + System.nanoTime() + "\"}}");
        assertEquals(201, problem.code, problem.body);
        long problemId = problem.json().getJSONObject("problem").getLong("id");
        long first = addRequest("Printer 1 offline");
        long second = addRequest("Printer 2 offline");

        Response linked = call("POST", "/problems/" + problemId + "/requests", "{\"request_problem_association\":{\"request\":{\"id\":" + first + "}}}");
        assertEquals(201, linked.code, linked.body);
        assertEquals(201, call("POST", "/problems/" + problemId + "/requests", "{\"request_problem_association\":{\"request\":{\"id\":" + second + "}}}").code);
        JSONArray links = call("GET", "/problems/" + problemId + "/requests", "{\"list_info\":{}}").json().getJSONArray("request_problem_associations");
        assertEquals(2, links.length(), links.toString());
        assertEquals(2, count("SELECT COUNT(*) FROM ProblemHistory WHERE OPERATION = 'attach_incident' AND PROBLEMID = ?", problemId));
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE d.COLUMNNAME = 'PROBLEMID' AND h.WORKORDERID = ?", first));

        Response again = call("POST", "/problems/" + problemId + "/requests", "{\"request_problem_association\":{\"request\":{\"id\":" + first + "}}}");
        assertEquals(400, again.code, again.body);
        assertEquals(4008, firstMessage(again).getInt("status_code"));

        assertEquals(200, call("DELETE", "/problems/" + problemId + "/requests/" + first, null).code);
        assertEquals(1, call("GET", "/problems/" + problemId + "/requests", "{\"list_info\":{}}").json().getJSONArray("request_problem_associations").length());
    }
}
