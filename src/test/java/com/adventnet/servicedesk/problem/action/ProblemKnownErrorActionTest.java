package com.adventnet.servicedesk.problem.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /ProblemKnownError.do (struts-config.xml, ProblemKnownErrorAction): a problem's analysis marked a known error, with its history. */
class ProblemKnownErrorActionTest {

    @Test
    void aProblemsAnalysisIsMarkedAKnownError() throws Exception {
        TestDatabase.open();
        long problem;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO Problem (TITLE, STATUSID) VALUES (?, 1) RETURNING PROBLEMID")) {
            insert.setString(1, "Disk full " + System.nanoTime());
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                problem = row.getLong(1);
            }
            // The analysis as the problem's impact details leave it (ImpactDetailsEntityHandler writes these columns only).
            connection.createStatement().executeUpdate("INSERT INTO ProblemResolution (PROBLEMID, IMPACTDESC) VALUES (" + problem + ", 'Nobody can save')");
        }
        Criteria ofProblem = new Criteria(Column.getColumn("ProblemResolution", "PROBLEMID"), problem, QueryConstants.EQUAL);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("POST", "/ProblemKnownError.do", "sdpcsrfparam=t0k3n&mode=update&ID=" + problem + "&markKE=on&keComments=Workaround+known");
            assertTrue(answer.startsWith("200 "), answer);
            DataObject analysis = DataAccess.get("ProblemResolution", ofProblem);
            assertEquals(Boolean.TRUE, analysis.getFirstValue("ProblemResolution", "KNOWNERROR"));
            assertEquals("Workaround known", analysis.getFirstValue("ProblemResolution", "KNOWNERROR_COMMENTS"));
            assertTrue(DataAccess.get("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "PROBLEMID"), problem, QueryConstants.EQUAL)).containsTable("ProblemHistory"));
        } finally {
            DataAccess.delete(ofProblem);
            DataAccess.delete(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problem, QueryConstants.EQUAL));
        }
    }

    @Test
    void aStageChangeInTheProblemsHistoryIsOneDiffRow() throws Exception {
        TestDatabase.open();
        long problem;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO Problem (TITLE, STATUSID) VALUES (?, 1) RETURNING PROBLEMID")) {
            insert.setString(1, "Stage moved " + System.nanoTime());
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                problem = row.getLong(1);
            }
            connection.createStatement().executeUpdate("WITH h AS (INSERT INTO ProblemHistory (PROBLEMID, OPERATIONOWNERID, OPERATIONTIME, OPERATION) VALUES ("
                    + problem + ", 1, 1000, 'UPDATE') RETURNING HISTORYID) INSERT INTO ProblemHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) SELECT HISTORYID, 'STAGEID', 'NULL', 'NULL' FROM h");
        }
        try {
            List entry = (List) ProblemAndChangeUtil.getInstance().getHistory(String.valueOf(problem), "Problem", null).get(0);
            List diff = (List) ((List) entry.get(1)).get(0);
            assertEquals(4, diff.size(), diff.toString());
            assertEquals("STAGEID", diff.get(3));
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                connection.createStatement().executeUpdate("DELETE FROM ProblemHistoryDiff WHERE HISTORYID IN (SELECT HISTORYID FROM ProblemHistory WHERE PROBLEMID = " + problem
                        + "); DELETE FROM ProblemHistory WHERE PROBLEMID = " + problem + "; DELETE FROM Problem WHERE PROBLEMID = " + problem);
            }
        }
    }
}
