package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Priorities through PriorityHandler: one added takes its id as its order; one that a request uses
 * is only marked deleted when deleted, and leaves the priority matrix; one that nothing uses goes.
 */
class PriorityAPITest extends APIServletTestBase {

    private static Object[] stored(long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement("SELECT PRIORITYORDER, ISDELETED, (SELECT COUNT(*) FROM PriorityMatrix m WHERE m.PRIORITYID = p.PRIORITYID) FROM PriorityDefinition p WHERE PRIORITYID = ?")) {
            read.setLong(1, id);
            try (ResultSet rs = read.executeQuery()) {
                return rs.next() ? new Object[] {rs.getLong(1), rs.getBoolean(2), rs.getLong(3)} : null;
            }
        }
    }

    private static void execute(String sql, long... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setLong(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void aPriorityInUseIsMarkedDeletedAndLeavesTheMatrix() throws Exception {
        Response added = call("POST", "/priorities", "{\"priority\":{\"name\":\"Urgent " + System.nanoTime() + "\",\"color\":\"#ff0000\"}}");
        assertEquals(201, added.code, added.body);
        long used = Long.parseLong(added.json().getJSONObject("priority").getString("id"));
        assertEquals(used, stored(used)[0], "the order is the priority's id");

        long request = 9913201L;
        execute("DELETE FROM WorkOrderStates WHERE WORKORDERID = ?", request);
        execute("DELETE FROM WorkOrder WHERE WORKORDERID = ?", request);
        execute("INSERT INTO WorkOrder (WORKORDERID, ISPARENT) VALUES (?, true)", request);
        execute("INSERT INTO WorkOrderStates (WORKORDERID, PRIORITYID) VALUES (?, ?)", request, used);
        execute("DELETE FROM PriorityMatrix WHERE IMPACTID = ?", 9913201L);
        execute("INSERT INTO PriorityMatrix (IMPACTID, URGENCYID, PRIORITYID) VALUES (?, 1, ?)", 9913201L, used);

        Response deleted = call("DELETE", "/priorities/" + used, null);
        assertEquals(200, deleted.code, deleted.body);
        Object[] kept = stored(used);
        assertTrue((Boolean) kept[1], "the priority a request uses is marked deleted");
        assertEquals(0L, kept[2], "its rows of the priority matrix are removed");

        Response unused = call("POST", "/priorities", "{\"priority\":{\"name\":\"Someday " + System.nanoTime() + "\"}}");
        long unusedId = Long.parseLong(unused.json().getJSONObject("priority").getString("id"));
        assertEquals(200, call("DELETE", "/priorities/" + unusedId, null).code);
        assertEquals(null, stored(unusedId), "a priority that nothing uses is removed");
        assertFalse(used == unusedId);
    }
}
