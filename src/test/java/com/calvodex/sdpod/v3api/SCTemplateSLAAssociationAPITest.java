package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A service template's SLA association as read through the API (SCTemplateSLAAssociationTransformer):
 * its template says whether it is deleted and names its service category. Rows of its own.
 */
class SCTemplateSLAAssociationAPITest extends APIServletTestBase {

    private static final long CATEGORY = 9915501L;

    private static long insert(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    private static void execute(Connection connection, String sql, long value) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, value);
            statement.executeUpdate();
        }
    }

    @Test
    void theTemplateOfAnAssociationNamesItsCategory() throws Exception {
        long template;
        long sla;
        long association;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, "DELETE FROM ServiceDefinition WHERE SERVICEID = ?", CATEGORY);
            insert(connection, "INSERT INTO ServiceDefinition (SERVICEID, NAME, ISDELETED) VALUES (?, 'Printing', false) RETURNING SERVICEID", CATEGORY);
            // Written through the persistence layer, which drops the cached templates.
            DataObject rows = DataAccess.constructDataObject();
            Row row = new Row("RequestTemplate_List");
            row.set("TEMPLATENAME", "Toner " + System.nanoTime());
            row.set("PARENT_SERVICE", CATEGORY);
            row.set("ISDELETED", false);
            row.set("STATUS", "ACTIVE");
            row.set("IS_CATALOG_TEMPLATE", true);
            rows.addRow(row);
            DataAccess.add(rows);
            template = (Long) row.get("TEMPLATEID");
            sla = insert(connection, "INSERT INTO SLADefinition (SLANAME) VALUES (?) RETURNING SLAID", "Toner SLA " + System.nanoTime());
            association = insert(connection, "INSERT INTO SC_TemplateSLAAssociation (TEMPLATEID, SLAID, ISDEFAULT) VALUES (?, ?, true) RETURNING ID", template, sla);
        }
        try {
            Response read = call("GET", "/service_template_sla_associations/" + association, null);
            assertEquals(200, read.code, read.body);
            JSONObject readTemplate = read.json().getJSONObject("service_template_sla_association").getJSONObject("template");
            assertFalse(readTemplate.getBoolean("deleted"), read.body);
            assertEquals("Printing", readTemplate.getJSONObject("service_category").getString("name"), read.body);
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                execute(connection, "DELETE FROM SC_TemplateSLAAssociation WHERE ID = ?", association);
                execute(connection, "DELETE FROM SLADefinition WHERE SLAID = ?", sla);
                execute(connection, "DELETE FROM ServiceDefinition WHERE SERVICEID = ?", CATEGORY);
            }
            DataAccess.delete("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), template, QueryConstants.EQUAL));
        }
    }
}
