package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The migration to the cloud reads the software through the handler that conf/Helpdesk/OPtoODModuleHandlers.properties
 * names (SoftwareMigrationHandler): the managed software only, its type found by name (SoftwareRepository). Software
 * of its own (9915601, 9915602).
 */
class SoftwareMigrationHandlerTest {

    @Test
    void migratesTheManagedSoftwareOnly() throws Exception {
        TestDatabase.open();
        Properties handlers = new Properties();
        try (InputStream in = new FileInputStream("server/conf/Helpdesk/OPtoODModuleHandlers.properties")) {
            handlers.load(in);
        }
        EntityDataHandlerIfc handler = (EntityDataHandlerIfc) Class.forName(handlers.getProperty("software")).getDeclaredConstructor().newInstance();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) SELECT 9915601, 'Office suite', SOFTWARETYPEID"
                    + " FROM SoftwareType WHERE SOFTWARETYPE = 'Managed'");
            s.executeUpdate("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) SELECT 9915602, 'Torrent client', SOFTWARETYPEID"
                    + " FROM SoftwareType WHERE SOFTWARETYPE = 'Prohibited'");
            try {
                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SoftwareList"));
                query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
                DataObject migrated = DataAccess.get(handler.getEntitySelectQuery(query));
                Criteria ours = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long[] {9915601L, 9915602L}, QueryConstants.IN);
                List<Object> names = new ArrayList<>();
                migrated.getRows("SoftwareList", ours).forEachRemaining(row -> names.add(((Row) row).get("SOFTWARENAME")));
                assertEquals(List.of("Office suite"), names);
            } finally {
                s.executeUpdate("DELETE FROM SoftwareList WHERE SOFTWAREID IN (9915601, 9915602)");
            }
        }
    }

    @Test
    void aCategoryWithANullDescriptionGetsThePlaceholder() throws Exception {
        JSONObject data = new JSONObject().put("software_category", new JSONObject().put("name", "Database").put("description", JSONObject.NULL));
        new SoftwareCategoryMigrationHandler().getTransformedEntityData(data);
        assertEquals("-", data.getJSONObject("software_category").get("description"));
    }
}
