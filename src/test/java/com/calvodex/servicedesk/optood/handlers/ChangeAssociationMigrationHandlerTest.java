package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The migration to the cloud takes a problem's change (ProblemToChangeMapping) through the handler that
 * conf/Helpdesk/OPtoODModuleHandlers.properties names: only links whose change and problem both fall in the
 * migration's window, each posted under its change. Rows of its own (9917601…).
 */
class ChangeAssociationMigrationHandlerTest {

    @Test
    void migratesTheLinksInsideTheWindowUnderTheirChange() throws Exception {
        TestDatabase.open();
        Properties handlers = new Properties();
        try (InputStream in = new FileInputStream("server/conf/Helpdesk/OPtoODModuleHandlers.properties")) {
            handlers.load(in);
        }
        DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName(handlers.getProperty("problem_change_association"))
                .getDeclaredConstructor().newInstance();
        EntityDetailsForm details = new EntityDetailsForm();
        details.setEntityName("problem_change_association");
        details.setPrimaryKeyDefinition("ProblemToChangeMapping:problemid");
        // A link table has no created time of its own: the window is the handler's, over the change and the problem.
        details.setIsAdminEntity(true);
        handler.entityDetails = details;
        handler.startTime = 1000L;
        handler.endTime = 2000L;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ChangeDetails (CHANGEID, CREATEDTIME) VALUES (9917601, 1500), (9917602, 2500)");
            s.executeUpdate("INSERT INTO Problem (PROBLEMID, REPORTEDTIME) VALUES (9917611, 1200), (9917612, 1300), (9917613, 900)");
            // In the window; its change after the window; its problem before it.
            s.executeUpdate("INSERT INTO ProblemToChangeMapping (PROBLEMID, CHANGEID) VALUES (9917611, 9917601), (9917612, 9917602), (9917613, 9917601)");
            try {
                assertEquals(1L, handler.getTotalCount());
                assertEquals(9917611L, handler.getNextBatch().get(0));
                details.setPrimaryKeyValue(9917611L);
                JSONObject link = handler.getData(details).getJSONObject("problem_change_association");
                assertEquals("9917611", link.getJSONObject("problem").getString("id"));
                assertEquals("9917601", link.getJSONObject("change").getString("id"));
                assertEquals("changes/9917601/problems", handler.getMetaDataJSON(null, "problem_change_association").getString("url"));
            } finally {
                s.executeUpdate("DELETE FROM ProblemToChangeMapping WHERE PROBLEMID IN (9917611, 9917612, 9917613)");
                s.executeUpdate("DELETE FROM Problem WHERE PROBLEMID IN (9917611, 9917612, 9917613)");
                s.executeUpdate("DELETE FROM ChangeDetails WHERE CHANGEID IN (9917601, 9917602)");
            }
        }
    }
}
