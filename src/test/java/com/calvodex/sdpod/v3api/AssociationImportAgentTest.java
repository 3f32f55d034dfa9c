package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.imports.AssociationImportAgent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The CI relationships' import agent on an association between two modules of CI types: a row's source CI found by
 * name (in a module and site, or by its type alone) gives the path the row is added under, and a relationship type
 * named by its inverse name is found and marks the row inverse; a row that names a link again finds it.
 */
class AssociationImportAgentTest extends APIServletTestBase {

    private static final String[] MODULES = {"cm_imptest_server", "cm_imptest_db", "cm_imptest_link"};

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        ModuleAssociationAPITest.dropModules(MODULES);
        sql("DELETE FROM CI WHERE CINAME LIKE 'imptest%'", "DELETE FROM CIType WHERE TYPENAME LIKE 'Imptest%'",
                "DELETE FROM SDOrganization WHERE NAME = 'Imptest Site'", "DELETE FROM AssociationType WHERE NAME = 'Imptest runs on'",
                "DELETE FROM ImportIDMappings WHERE MODULE = 'cm_imptest_link'");
        APIContext.removeAPIRequest();
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String one : statements) {
                statement.execute(one);
            }
        }
    }

    private static long id(String query) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); ResultSet result = connection.createStatement().executeQuery(query)) {
            result.next();
            return result.getLong(1);
        }
    }

    @Test
    void aRowsSourceCIAndInverseTypeAreResolved() throws Exception {
        for (String module : new String[] {"server", "db"}) {
            assertEquals(201, call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "cm_imptest_" + module)
                    .put("api_plural_name", "cm_imptest_" + module + "s").put("display_name", "Imptest " + module).put("category", new JSONObject().put("name", "custom_module"))
                    .put("permission", new JSONObject().put("allowed_users", "All").put("all", "[]"))).toString()).code);
        }
        Response link = call("POST", "/module_relationships", new JSONObject().put("module_relationship", new JSONObject().put("name", "cm_imptest_link")
                .put("api_plural_name", "cm_imptest_links").put("display_name", "Imptest links").put("source_module", new JSONObject().put("name", "cm_imptest_server"))
                .put("destination_module", new JSONObject().put("name", "cm_imptest_db")).put("cardinality", "many_to_many")
                .put("source_api_name", "db").put("source_api_plural_name", "dbs").put("source_display_name", "Databases")
                .put("destination_api_name", "server").put("destination_api_plural_name", "servers").put("destination_display_name", "Servers")).toString());
        assertEquals(201, link.code, link.body);
        sql("INSERT INTO CIType (TYPEID, TYPENAME) SELECT COALESCE(MAX(TYPEID), 0) + 1, 'Imptest server' FROM CIType",
                "INSERT INTO SDOrganization (ORG_ID, NAME) SELECT COALESCE(MAX(ORG_ID), 0) + 1, 'Imptest Site' FROM SDOrganization",
                "INSERT INTO CI (CINAME, CITYPEID) SELECT 'imptest-web', TYPEID FROM CIType WHERE TYPENAME = 'Imptest server'",
                "INSERT INTO CI (CINAME, CITYPEID, SITEID) SELECT 'imptest-web', TYPEID, ORG_ID FROM CIType, SDOrganization WHERE TYPENAME = 'Imptest server' AND NAME = 'Imptest Site'",
                "INSERT INTO CI (CINAME, CITYPEID) SELECT 'imptest-app', TYPEID FROM CIType WHERE TYPENAME = 'Imptest server'",
                "INSERT INTO AssociationType (NAME, INVERSE_NAME) VALUES ('Imptest runs on', 'Imptest hosts')");
        long webInSite = id("SELECT CIID FROM CI WHERE CINAME = 'imptest-web' AND SITEID IS NOT NULL");
        long app = id("SELECT CIID FROM CI WHERE CINAME = 'imptest-app'");
        long type = id("SELECT ASSOCIATION_TYPEID FROM AssociationType WHERE NAME = 'Imptest runs on'");

        // The agent runs inside the API call of the import.
        APIContext.setAPIrequest(APIRequest.getInstance(null, null, true, EntityOperation.ADD, false, false, administrator));
        AssociationImportAgent agent = new AssociationImportAgent("cm_imptest_link");
        agent.initialise(new JSONObject().put("entity", "cm_imptest_link").put("mappings", new JSONObject()).put("addReferEntityIfNotExists", false), administrator);
        Entity entity = Entity.getByName("cm_imptest_link");
        Properties mappings = new Properties();
        mappings.put("source", "Source CI");
        mappings.put("relationship_type", "Type");
        Vector<String> headers = new Vector<>(List.of("Source CI", "Type"));

        assertEquals("cm_imptest_servers/" + webInSite + "/dbs", agent.getReqPathForImport(entity, null, null, mappings, headers,
                new Vector<>(List.of("imptest-web##Imptest server##Imptest Site", "Imptest hosts"))));
        Vector<String> row = new Vector<>(List.of("imptest-app", "Imptest hosts"));
        String path = agent.getReqPathForImport(entity, null, null, mappings, headers, row);
        assertEquals("cm_imptest_servers/" + app + "/dbs", path);

        JSONObject input = agent.getInputData(null, null, entity, mappings, headers, row, path);
        assertTrue(input.getBoolean("is_inverse"), input.toString());
        JSONObject body = agent.preProcessDataBeforeImport("cm_imptest_link", input, EntityOperation.ADD, null, new Properties());
        assertFalse(body.has("source"), body.toString());
        assertEquals(type, body.getJSONObject("relationship_type").getLong("id"), body.toString());
        assertFalse(agent.getInputData(null, null, entity, mappings, headers, new Vector<>(List.of("imptest-app", "Imptest runs on")), path).getBoolean("is_inverse"));

        // A row that names a link again (its source and destination by name) finds it, so the import updates it.
        long server = call("POST", "/cm_imptest_servers", new JSONObject().put("cm_imptest_server", new JSONObject().put("name", "imptest-s1")).toString()).json().getJSONObject("cm_imptest_server").getLong("id");
        long db = call("POST", "/cm_imptest_dbs", new JSONObject().put("cm_imptest_db", new JSONObject().put("name", "imptest-d1")).toString()).json().getJSONObject("cm_imptest_db").getLong("id");
        Response added = call("POST", "/cm_imptest_servers/" + server + "/dbs", new JSONObject().put("cm_imptest_link", new JSONObject().put("destination", new JSONObject().put("id", String.valueOf(db)))
                .put("relationship_type", new JSONObject().put("id", String.valueOf(type)))).toString());
        assertEquals(201, added.code, added.body);
        JSONObject again = new JSONObject().put("source", new JSONObject().put("name", "imptest-s1")).put("destination", new JSONObject().put("name", "imptest-d1"))
                .put("relationship_type", new JSONObject().put("name", "Imptest hosts"));
        assertEquals(added.json().getJSONObject("cm_imptest_link").getLong("id"), agent.getEntityId(entity, again, -1L));
    }
}
