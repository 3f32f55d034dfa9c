package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** A service SLA, written through the persistence layer, which drops the cached SLAs. */
    private static long addSLA(String name) throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row row = new Row("SLADefinition");
        row.set("SLANAME", name + System.nanoTime());
        row.set("ISSERVICESLA", true);
        rows.addRow(row);
        DataAccess.add(rows);
        return (Long) row.get("SLAID");
    }

    /** A template, an SLA and their default association, rows of the test's own: template, sla, association. */
    private static long[] addAssociation() throws Exception {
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
            sla = addSLA("Toner SLA ");
            association = insert(connection, "INSERT INTO SC_TemplateSLAAssociation (TEMPLATEID, SLAID, ISDEFAULT) VALUES (?, ?, true) RETURNING ID", template, sla);
        }
        return new long[] {template, sla, association};
    }

    private static void removeAssociation(long[] ids) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, "DELETE FROM SC_TemplateSLAAssociation WHERE ID = ?", ids[2]);
            execute(connection, "DELETE FROM SLADefinition WHERE SLAID = ?", ids[1]);
            execute(connection, "DELETE FROM ServiceDefinition WHERE SERVICEID = ?", CATEGORY);
        }
        DataAccess.delete("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), ids[0], QueryConstants.EQUAL));
    }

    @Test
    void theTemplateOfAnAssociationNamesItsCategory() throws Exception {
        long[] ids = addAssociation();
        try {
            Response read = call("GET", "/service_template_sla_associations/" + ids[2], null);
            assertEquals(200, read.code, read.body);
            JSONObject readTemplate = read.json().getJSONObject("service_template_sla_association").getJSONObject("template");
            assertFalse(readTemplate.getBoolean("deleted"), read.body);
            assertEquals("Printing", readTemplate.getJSONObject("service_category").getString("name"), read.body);
        } finally {
            removeAssociation(ids);
        }
    }

    /** SCTemplateSLAAssociationValidator: an association's SLA is not changed, its other fields are. */
    @Test
    void anAssociationKeepsItsSLA() throws Exception {
        long[] ids = addAssociation();
        long other = addSLA("Other SLA ");
        try {
            Response edited = call("PUT", "/service_template_sla_associations/" + ids[2],
                    "{\"service_template_sla_association\":{\"is_default_sla\":false}}");
            assertEquals(200, edited.code, edited.body);
            assertFalse(edited.json().getJSONObject("service_template_sla_association").getBoolean("is_default_sla"), edited.body);
            Response moved = call("PUT", "/service_template_sla_associations/" + ids[2],
                    "{\"service_template_sla_association\":{\"sla\":{\"id\":" + other + "}}}");
            assertNotEquals(200, moved.code, moved.body);
            assertTrue(moved.body.contains("sla"), moved.body);
        } finally {
            removeAssociation(ids);
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                execute(connection, "DELETE FROM SLADefinition WHERE SLAID = ?", other);
            }
        }
    }

    /** SCTemplateSLAAssociationValidator: a template mapped to user groups takes those groups only. */
    @Test
    void anAssociationTakesItsTemplatesUserGroupsOnly() throws Exception {
        long[] ids = addAssociation();
        long mapped;
        long other;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            mapped = insert(connection, "INSERT INTO UserGroups (NAME) VALUES (?) RETURNING ID", "Mapped " + System.nanoTime());
            other = insert(connection, "INSERT INTO UserGroups (NAME) VALUES (?) RETURNING ID", "Other " + System.nanoTime());
        }
        DataObject rows = DataAccess.constructDataObject();
        Row mapping = new Row("ServiceUserGroupMapping");
        mapping.set("USERGROUPID", mapped);
        mapping.set("SERVICETEMPLATEID", ids[0]);
        rows.addRow(mapping);
        DataAccess.add(rows);
        try {
            String path = "/service_template_sla_associations/" + ids[2];
            assertEquals(200, call("PUT", path, "{\"service_template_sla_association\":{\"is_default_sla\":false}}").code);
            Response refused = call("PUT", path, "{\"service_template_sla_association\":{\"user_groups\":[{\"id\":" + other + "}]}}");
            assertNotEquals(200, refused.code, refused.body);
            assertTrue(refused.body.contains("user_groups"), refused.body);
            Response taken = call("PUT", path, "{\"service_template_sla_association\":{\"user_groups\":[{\"id\":" + mapped + "}]}}");
            assertEquals(200, taken.code, taken.body);
        } finally {
            DataAccess.delete("ServiceUserGroupMapping", new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), ids[0], QueryConstants.EQUAL));
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                execute(connection, "DELETE FROM SC_TemplateSLAAssn_UG WHERE ASSOCIATIONID = ?", ids[2]);
                execute(connection, "DELETE FROM UserGroups WHERE ID = ?", mapped);
                execute(connection, "DELETE FROM UserGroups WHERE ID = ?", other);
            }
            removeAssociation(ids);
        }
    }
}
