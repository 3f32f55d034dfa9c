package com.adventnet.servicedesk.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Problems deleted together from the list (SDAjaxServlet, module deleteProblem: ProblemManagementUtil.deleteProblems). */
class ProblemDeleteTest {

    private static long insert(Connection connection, String sql, String title) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(sql)) {
            insert.setString(1, title + " " + System.nanoTime());
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void eachDeletedProblemsRequestNoLongerHasAProblem() throws Exception {
        TestDatabase.open();
        long[] requests = new long[2];
        String ids = "";
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (int i = 0; i < requests.length; i++) {
                requests[i] = insert(connection, "INSERT INTO WorkOrder (TITLE, HASPROBLEM) VALUES (?, true) RETURNING WORKORDERID", "Printer down");
                long problem = insert(connection, "INSERT INTO Problem (TITLE, STATUSID) VALUES (?, 1) RETURNING PROBLEMID", "Printers down");
                connection.createStatement().executeUpdate("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (" + problem + ", " + requests[i] + ")");
                ids += "&PROBLEMID=" + problem;
            }
        }
        Criteria ofRequests = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[] {requests[0], requests[1]}, QueryConstants.IN);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=pr0bl3m");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("POST", "/servlet/SDAjaxServlet", "sdpcsrfparam=pr0bl3m&module=deleteProblem" + ids);
            assertTrue(answer.contains("success"), answer);
            for (long request : requests) {
                assertEquals(false, DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request, QueryConstants.EQUAL))
                        .getFirstValue("WorkOrder", "HASPROBLEM"), "request " + request);
            }
        } finally {
            DataAccess.delete(ofRequests);
        }
    }
}
