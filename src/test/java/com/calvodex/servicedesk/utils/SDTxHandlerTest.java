package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.transaction.RollbackException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDTxHandlerTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        new StandAlonePersistence().startDB();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS ToolsTxCheck (CHECKID BIGINT PRIMARY KEY, NOTE VARCHAR(50))");
            st.execute("DELETE FROM ToolsTxCheck");
        }
    }

    private static void addRow(long id) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ToolsTxCheck");
        row.set("CHECKID", id);
        row.set("NOTE", "tx " + id);
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    private static int count(long id) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT count(*) FROM ToolsTxCheck WHERE CHECKID = " + id)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void commitsTheWorkOrRollsItBackAndHandsTheErrorOn() throws Exception {
        SDTxHandler.runInTransaction(() -> addRow(1));
        assertEquals(1, count(1));

        Exception[] handled = new Exception[1];
        Exception thrown = assertThrows(IllegalStateException.class, () -> SDTxHandler.runInTransaction(() -> {
            addRow(2);
            throw new IllegalStateException("approval failed");
        }, e -> handled[0] = e));
        assertSame(thrown, handled[0]);
        assertEquals(0, count(2));

        RuntimeException nested = assertThrows(RuntimeException.class,
                () -> SDTxHandler.runInTransaction(() -> SDTxHandler.runInTransaction(() -> addRow(3))));
        assertTrue(nested.getMessage().startsWith("Txn status invalid"));
        assertEquals(0, count(3));
    }

    @Test
    void aFailedCommitReachesTheHandler() throws Exception {
        Exception[] handled = new Exception[1];
        Exception thrown = assertThrows(RollbackException.class, () -> SDTxHandler.runInTransaction(() -> {
            addRow(4);
            DataAccess.getTransactionManager().setRollbackOnly();
        }, e -> handled[0] = e));
        assertSame(thrown, handled[0]);
        assertEquals(0, count(4));
    }
}
