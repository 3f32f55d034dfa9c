package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module's layout (layout: LayoutHandler, LayoutValidator, LayoutTransformer) added with the module
 * with its permission (CustomPermissionTransformer), its sections (section: SectionHandler, SectionValidator) added, read, edited and deleted.
 */
class CustomModuleLayoutAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_test_form", QueryConstants.EQUAL));
    }

    private Response defineModule() throws Exception {
        JSONObject field = new JSONObject().put("name", "name").put("primary_field", true);
        JSONObject section = new JSONObject().put("name", "General").put("fields", new JSONArray().put(field)).put("position", new JSONObject().put("row", 1));
        JSONObject layout = new JSONObject().put("name", "Standard").put("sections", new JSONArray().put(section));
        return call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "cm_test_form").put("api_plural_name", "cm_test_forms")
                .put("display_name", "Form").put("entity_type", "default").put("category", new JSONObject().put("name", "custom_module"))
                .put("permission", new JSONObject().put("allowed_users", "All").put("all", "[{\"field\":\"type\",\"values\":[\"incident\"]}]"))
                .put("layouts", new JSONArray().put(layout))).toString());
    }

    @Test
    void aModuleIsDefinedWithItsLayoutWhoseSectionsAreAddedEditedAndDeleted() throws Exception {
        Response module = defineModule();
        assertEquals(201, module.code, module.body);
        long moduleId = module.json().getJSONObject("module").getLong("id");
        Response permission = call("GET", "/modules/" + moduleId + "/permission", null);
        JSONObject type = permission.json().getJSONArray("custom_permissions").getJSONObject(0).getJSONArray("all").getJSONObject(0);
        assertEquals("Incident", type.getJSONArray("values").getJSONObject(0).getString("name"), permission.body);

        Response layouts = call("GET", "/modules/" + moduleId + "/layouts", null);
        assertEquals(200, layouts.code, layouts.body);
        JSONObject layout = layouts.json().getJSONArray("layouts").getJSONObject(0);
        assertEquals("General", layout.getJSONArray("sections").getJSONObject(0).getString("name"), layouts.body);
        String sections = "/modules/" + moduleId + "/layouts/" + layout.getLong("id") + "/sections";

        Response added = call("POST", sections, "{\"section\":{\"name\":\"Details\",\"fields\":[{\"name\":\"description\"}],\"position\":{\"row\":2}}}");
        assertEquals(201, added.code, added.body);
        long sectionId = added.json().getJSONObject("section").getLong("id");
        assertEquals(moduleId, added.json().getJSONObject("section").getJSONObject("entity").getLong("id"), added.body);

        assertEquals(200, call("PUT", sections + "/" + sectionId, "{\"section\":{\"name\":\"More\"}}").code);
        assertEquals("More", call("GET", sections + "/" + sectionId, null).json().getJSONObject("section").getString("name"));
        assertEquals(2, call("GET", sections, null).json().getJSONArray("sections").length());

        assertEquals(200, call("DELETE", sections + "/" + sectionId, null).code);
        assertEquals(1, call("GET", sections, null).json().getJSONArray("sections").length());

        Response renamed = call("PUT", "/modules/" + moduleId + "/layouts/" + layout.getLong("id"), "{\"layout\":{\"name\":\"Main\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertEquals(200, call("DELETE", "/modules/" + moduleId + "/layouts/" + layout.getLong("id"), null).code);
        assertEquals(0, call("GET", "/modules/" + moduleId + "/layouts", null).json().getJSONArray("layouts").length());
    }
}
