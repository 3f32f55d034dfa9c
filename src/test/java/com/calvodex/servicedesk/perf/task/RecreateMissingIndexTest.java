package com.calvodex.servicedesk.perf.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The task indexes a foreign key that no index of the database leads. */
class RecreateMissingIndexTest {

    @Test
    void aForeignKeyWithoutIndexGetsOne() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS RmiSlave; DROP TABLE IF EXISTS RmiMaster;"
                    + "CREATE TABLE RmiMaster (ID BIGINT PRIMARY KEY); CREATE TABLE RmiSlave (ID BIGINT PRIMARY KEY, MASTERID BIGINT CONSTRAINT RmiSlave_FK REFERENCES RmiMaster (ID))");
            MetaDataUtil.schemaChanged();
            new RecreateMissingIndex().executeTask(null);
            ResultSet rs = s.executeQuery("SELECT indexdef FROM pg_indexes WHERE tablename = 'rmislave'");
            boolean indexed = false;
            while (rs.next()) {
                indexed |= rs.getString(1).toLowerCase().contains("(masterid)");
            }
            s.execute("DROP TABLE RmiSlave; DROP TABLE RmiMaster");
            MetaDataUtil.schemaChanged();
            assertTrue(indexed);
        }
    }
}
