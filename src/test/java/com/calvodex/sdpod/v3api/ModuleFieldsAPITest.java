package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module's additional field (udf_field: UDFHandler, UDFListener adding its column to the category's table) and
 * the options of a pick list (option: OptionHandler under the field), used in a record of the module.
 */
class ModuleFieldsAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_test_asset", QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            Criteria mapped = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), modules.toArray(), QueryConstants.IN);
            List<Object> fields = new ArrayList<>();
            DataAccess.get("EntityFieldMapping", mapped).getRows("EntityFieldMapping").forEachRemaining(row -> fields.add(row.get("FIELD_ID")));
            DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
            if (!fields.isEmpty()) {
                Criteria ofFields = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fields.toArray(), QueryConstants.IN);
                List<String> columns = new ArrayList<>();
                DataAccess.get("ColumnAliases", ofFields).getRows("ColumnAliases").forEachRemaining(row -> columns.add(row.get("TABLENAME") + " DROP COLUMN IF EXISTS " + row.get("COLUMNNAME")));
                DataAccess.delete("ColumnAliases", ofFields);
                try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
                    for (String column : columns) {
                        statement.execute("ALTER TABLE " + column);
                    }
                }
            }
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    @Test
    void aPickListFieldGetsOptionsAndARecordTakesOne() throws Exception {
        Response module = call("POST", "/modules", "{\"module\":{\"name\":\"cm_test_asset\",\"api_plural_name\":\"cm_test_assets\",\"display_name\":\"Test asset\",\"category\":{\"name\":\"custom_module\"}}}");
        assertEquals(201, module.code, module.body);
        long moduleId = module.json().getJSONObject("module").getLong("id");

        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"Colour\",\"field_type\":\"Pick List\",\"module\":{\"id\":\"" + moduleId + "\"}}}");
        assertEquals(201, field.code, field.body);
        JSONObject fieldJSON = field.json().getJSONObject("udf_field");
        long fieldId = fieldJSON.getLong("id");

        Response option = call("POST", "/udf_fields/" + fieldId + "/options", "{\"option\":{\"name\":\"Red\"}}");
        assertEquals(201, option.code, option.body);
        long optionId = option.json().getJSONObject("option").getLong("id");

        String fieldName = fieldJSON.getString("name");
        Response record = call("POST", "/cm_test_assets", "{\"cm_test_asset\":{\"name\":\"Laptop\",\"udf_fields\":{\"" + fieldName + "\":{\"id\":\"" + optionId + "\"}}}}");
        assertEquals(201, record.code, record.body);
        long recordId = record.json().getJSONObject("cm_test_asset").getLong("id");

        Response read = call("GET", "/cm_test_assets/" + recordId, null);
        assertEquals(200, read.code, read.body);
        assertEquals("Red", read.json().getJSONObject("cm_test_asset").getJSONObject("udf_fields").getJSONObject(fieldName).getString("name"), read.body);
    }
}
