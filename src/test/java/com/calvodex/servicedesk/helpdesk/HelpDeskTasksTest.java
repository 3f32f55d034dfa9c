package com.calvodex.servicedesk.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditService;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.calvodex.servicedesk.kbase.task.SolutionEscalationTask;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The help desk's start service and its scheduled tasks, checked by what they leave in the database (ids 9912xxx). */
class HelpDeskTasksTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void theStartClosesTheSessionsTheLastRunLeftOpen() throws Exception {
        Criteria ofSession = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), 9912001L, QueryConstants.EQUAL);
        DataAccess.delete("AaaAccSession", ofSession);
        DataObject sessions = DataAccess.constructDataObject();
        Row session = new Row("AaaAccSession");
        session.set("SESSION_ID", 9912001L);
        session.set("ACCOUNT_ID", 1L);
        session.set("STATUS", "ACTIVE");
        session.set("OPENTIME", System.currentTimeMillis());
        sessions.addRow(session);
        DataAccess.add(sessions);

        SLAAuditService service = new SLAAuditService();
        service.create(null);
        service.start();
        assertEquals("CLOSED", DataAccess.get("AaaAccSession", ofSession).getFirstValue("AaaAccSession", "STATUS"));
    }

    @Test
    void aSolutionPastItsExpiryDateIsMarkedExpired() throws Exception {
        Long id = 9912101L;
        DataAccess.delete("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL));
        DataAccess.delete("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), id, QueryConstants.EQUAL));
        DataObject rows = DataAccess.constructDataObject();
        Row solution = new Row("Solution");
        solution.set("SOLUTIONID", id);
        solution.set("TITLE", "Tasks test printer drivers");
        solution.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"));
        rows.addRow(solution);
        Row info = new Row("SolutionInfo");
        info.set("SOLUTIONID", id);
        info.set("EXPIRY_DATE", System.currentTimeMillis() - 86400000L);
        info.set("CREATEDTIME", System.currentTimeMillis() - 2 * 86400000L);
        rows.addRow(info);
        DataAccess.add(rows);

        new SolutionEscalationTask().executeTask(null);
        Criteria ofSolution = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL);
        assertEquals(Boolean.TRUE, DataAccess.get("SolutionInfo", ofSolution).getFirstValue("SolutionInfo", "EXPIRYDATE_ELAPSED"));
        assertEquals(SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired"), DataAccess.get("Solution",
                new Criteria(Column.getColumn("Solution", "SOLUTIONID"), id, QueryConstants.EQUAL)).getFirstValue("Solution", "STATUSID"));
    }

    @Test
    void theStartMarksAChatLeftUnpickedOnARequestMissed() throws Exception {
        long id = 9912201L;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM ChatUsers WHERE CHATID = " + id);
            s.executeUpdate("DELETE FROM ChatRequestMap WHERE CHATID = " + id);
            s.executeUpdate("DELETE FROM Chat WHERE ID = " + id);
            s.executeUpdate("DELETE FROM WorkOrder WHERE WORKORDERID = " + id);
            s.executeUpdate("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (" + id + ", 'Tasks test chat')");
            s.executeUpdate("INSERT INTO Chat (ID, TITLE, CHAT_ENTITY, STATUS, START, LAST_MESG_INFO) SELECT " + id
                    + ", 'Tasks test chat', 0, ID, 0, '{}' FROM ChatStates WHERE STATUS = 'New'");
            s.executeUpdate("INSERT INTO ChatRequestMap (CHATID, REQUESTID) VALUES (" + id + ", " + id + ")");
            s.executeUpdate("INSERT INTO ChatUsers (CHATID, USERID, STATUS, TIME) SELECT " + id + ", USER_ID, 'active', 0 FROM AaaLogin WHERE NAME = 'administrator'");
        }

        SLAAuditService service = new SLAAuditService();
        service.create(null);
        service.start();
        assertEquals(ChatUtil.getInstance().getChatStatusID("missed"),
                DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "ID"), id, QueryConstants.EQUAL)).getFirstValue("Chat", "STATUS"));
    }
}
