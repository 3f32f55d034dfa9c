package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module of the configuration type (the admin_instance template: AdminInstanceHandler): a record of it marked
 * inactive through its convenience operation.
 */
class ConfigurationModuleAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_test_region", QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    @Test
    void aRecordOfAConfigurationModuleIsMarkedInactive() throws Exception {
        Response module = call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "cm_test_region").put("api_plural_name", "cm_test_regions")
                .put("display_name", "Region").put("entity_type", "configuration").put("category", new JSONObject().put("name", "custom_module"))).toString());
        assertEquals(201, module.code, module.body);
        Response added = call("POST", "/cm_test_regions", "{\"cm_test_region\":{\"name\":\"North\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("cm_test_region").getLong("id");

        Response marked = call("PUT", "/cm_test_regions/" + id + "/_mark_as_inactive", null);
        assertEquals(200, marked.code, marked.body);
        Response read = call("GET", "/cm_test_regions/" + id, null);
        assertTrue(read.json().getJSONObject("cm_test_region").getBoolean("inactive"), read.body);
    }
}
