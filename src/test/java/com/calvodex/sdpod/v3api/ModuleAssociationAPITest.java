package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An association between two custom modules (module_relationship: ModuleRelationshipListener makes its table and the
 * field by which each side reaches its links), a link added from the source side (InstanceRelationshipHandler and its
 * validator) and listed from both sides.
 */
class ModuleAssociationAPITest extends APIServletTestBase {

    private static final String[] MODULES = {"cm_test_car", "cm_test_driver", "cm_test_car_driver"};

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        dropModules(MODULES);
    }

    /** Drops the modules of these names, their associations' tables and fields. */
    static void dropModules(String[] names) throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), names, QueryConstants.IN);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (modules.isEmpty()) {
            return;
        }
        List<String> tables = new ArrayList<>();
        Criteria relationships = new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), modules.toArray(), QueryConstants.IN);
        DataAccess.get("ModuleRelationship", relationships).getRows("ModuleRelationship").forEachRemaining(row -> tables.add(row.getString("TABLENAME")));
        DataAccess.delete("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), modules.toArray(), QueryConstants.IN));
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String table : tables) {
                if (table != null) {
                    statement.execute("DROP TABLE IF EXISTS " + table);
                    statement.execute("DELETE FROM DynamicTables WHERE TABLENAME = '" + table + "'");
                }
            }
        }
        DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
        DataAccess.delete("EntityDefinition", ours);
    }

    private long add(String path, String entity, JSONObject record) throws Exception {
        Response added = call("POST", path, new JSONObject().put(entity, record).toString());
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject(entity).getLong("id");
    }

    @Test
    void aLinkAddedFromTheSourceIsListedFromBothSides() throws Exception {
        for (String module : new String[] {"cm_test_car", "cm_test_driver"}) {
            add("/modules", "module", new JSONObject().put("name", module).put("api_plural_name", module + "s").put("display_name", module).put("category", new JSONObject().put("name", "custom_module"))
                .put("permission", new JSONObject().put("allowed_users", "All").put("all", "[]")));
        }
        add("/module_relationships", "module_relationship", new JSONObject().put("name", "cm_test_car_driver").put("api_plural_name", "cm_test_car_drivers")
                .put("display_name", "Car drivers").put("source_module", new JSONObject().put("name", "cm_test_car"))
                .put("destination_module", new JSONObject().put("name", "cm_test_driver")).put("cardinality", "many_to_many")
                .put("source_api_name", "driver").put("source_api_plural_name", "drivers").put("source_display_name", "Drivers")
                .put("destination_api_name", "car").put("destination_api_plural_name", "cars").put("destination_display_name", "Cars")
                .put("association_type", new JSONObject().put("name", "Related to")));
        long car = add("/cm_test_cars", "cm_test_car", new JSONObject().put("name", "Volvo"));
        long ann = add("/cm_test_drivers", "cm_test_driver", new JSONObject().put("name", "Ann"));

        add("/cm_test_cars/" + car + "/drivers", "cm_test_car_driver", new JSONObject().put("destination", new JSONObject().put("id", String.valueOf(ann))));

        Response drivers = call("GET", "/cm_test_cars/" + car + "/drivers", null);
        assertEquals(200, drivers.code, drivers.body);
        JSONArray links = drivers.json().getJSONArray("cm_test_car_drivers");
        assertEquals(1, links.length(), drivers.body);
        assertEquals("Ann", links.getJSONObject(0).getJSONObject("destination").getString("name"), drivers.body);

        Response cars = call("GET", "/cm_test_drivers/" + ann + "/cars", null);
        assertEquals(200, cars.code, cars.body);
        assertEquals("Volvo", cars.json().getJSONArray("cm_test_car_drivers").getJSONObject(0).getJSONObject("source").getString("name"), cars.body);
    }
}
