package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module's sub-entity (sub_entity: SubEntityHandler, SubEntityValidator, SubEntityListener making the
 * module's mapping table, SubEntityTransformer) and its permission (sub_entity_permission: SubEntityPermissionHandler).
 */
class CustomModuleSubEntityAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), new String[] {"cm_test_order", "cm_test_line"}, QueryConstants.IN));
    }

    private long defineModule(String name, String type) throws Exception {
        Response module = call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", name).put("api_plural_name", name + "s")
                .put("display_name", name).put("entity_type", type).put("status", new JSONObject().put("name", "published"))
                .put("category", new JSONObject().put("name", "custom_module"))).toString());
        assertEquals(201, module.code, module.body);
        return module.json().getJSONObject("module").getLong("id");
    }

    @Test
    void aSubEntityIsAddedReadEditedAndDeleted() throws Exception {
        long order = defineModule("cm_test_order", "default");
        long line = defineModule("cm_test_line", "sub_entity");
        String path = "/modules/" + order + "/sub_entities";

        Response added = call("POST", path, "{\"sub_entity\":{\"name\":\"lines\",\"singular_name\":\"line\",\"sub_entity\":{\"id\":" + line + "}}}");
        assertEquals(201, added.code, added.body);
        JSONObject subEntity = added.json().getJSONObject("sub_entity");
        assertEquals("SubEntityRef_" + order, subEntity.getString("table_name"), added.body);
        assertFalse(subEntity.getBoolean("is_subform"), added.body);
        long id = subEntity.getLong("id");

        Response permission = call("GET", path + "/" + id + "/permission", null);
        assertEquals("{\"post\":[\"put\"],\"get\":[\"get\"],\"delete\":[\"put\",\"delete\"],\"put\":[\"put\"]}",
                permission.json().getJSONArray("sub_entity_permissions").getJSONObject(0).getString("condition"), permission.body);

        String condition = path + "/" + id + "/permission/" + permission.json().getJSONArray("sub_entity_permissions").getJSONObject(0).getLong("id");
        assertEquals(200, call("PUT", condition, "{\"sub_entity_permission\":{\"condition\":\"{\\\"get\\\":[\\\"get\\\"]}\"}}").code);
        assertEquals("{\"get\":[\"get\"]}", call("GET", condition, null).json().getJSONObject("sub_entity_permission").getString("condition"));
        assertEquals(200, call("PUT", path + "/" + id, "{\"sub_entity\":{\"singular_name\":\"order line\"}}").code);
        assertEquals("order line", call("GET", path + "/" + id, null).json().getJSONObject("sub_entity").getString("singular_name"));
        assertEquals(1, call("GET", path, null).json().getJSONArray("sub_entities").length());
        assertEquals(400, call("PUT", path + "/" + id, "{\"sub_entity\":{\"sub_entity\":{\"id\":" + order + "}}}").code);

        assertEquals(200, call("DELETE", path + "/" + id, null).code);
        assertEquals(0, call("GET", path, null).json().getJSONArray("sub_entities").length());
    }

    @Test
    void aModuleThatIsNoSubEntityIsRefused() throws Exception {
        long order = defineModule("cm_test_order", "default");
        long other = defineModule("cm_test_line", "default");
        assertEquals(400, call("POST", "/modules/" + order + "/sub_entities", "{\"sub_entity\":{\"name\":\"lines\",\"sub_entity\":{\"id\":" + other + "}}}").code);
    }
}
