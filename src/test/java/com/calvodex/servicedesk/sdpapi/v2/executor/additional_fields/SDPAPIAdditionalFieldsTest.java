package com.calvodex.servicedesk.sdpapi.v2.executor.additional_fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /api/v2/additional_fields (SDPAPIAdditionalFields with the handler conf/udf_entities.json names for the module:
 * IncidentAdditionalFieldHandler for a request's field): a field added as a column of WorkOrder_Fields with its
 * ColumnAliases row, read, listed, renamed and deleted; a second field of the same name is refused; a pick list's options
 * (UDF_PickListValues) kept and replaced by an edit.
 */
class SDPAPIAdditionalFieldsTest {

    private static String call(String method, String path, String input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return Webapp.call(method, "/api/v2/additional_fields" + path + query, Webapp.SIGNED_IN, "1");
    }

    private static String field(String name, String type) {
        return new JSONObject().put("additional_fields", new JSONObject().put("module", "request").put("sub_module", "incident")
                .put("name", name).put("field_type", type)).toString();
    }

    @Test
    void aRequestFieldIsAddedReadRenamedAndDeleted() throws Exception {
        String name = "Cost centre " + System.nanoTime();
        String added = call("POST", "", field(name, "single line"));
        assertTrue(added.startsWith("200 "), added);
        JSONObject body = new JSONObject(added.substring(4));
        JSONObject created = body.getJSONObject("additional_field");
        String id = created.getString("id");
        try {
            assertEquals(name, created.getString("name"));
            assertEquals("Single Line", created.getString("field_type"));
            assertTrue(created.getString("column_name").startsWith("UDF_CHAR"), created.toString());

            String again = call("POST", "", field(name, "single line"));
            assertFalse(again.contains("\"additional_field\""), again);

            assertTrue(call("GET", "/" + id, null).contains(name));
            assertTrue(call("GET", "", null).contains(name));

            String renamed = call("PUT", "/" + id, field(name + " renamed", "single line"));
            assertTrue(renamed.contains(name + " renamed"), renamed);
        } finally {
            String deleted = call("DELETE", "/" + id, null);
            assertTrue(deleted.contains("\"status\":\"success\""), deleted);
        }
        assertFalse(call("GET", "", null).contains(name));
    }

    @Test
    void aPickListKeepsItsOptionsAndAnEditReplacesThem() throws Exception {
        String name = "Floor " + System.nanoTime();
        JSONObject input = new JSONObject(field(name, "pick list"));
        input.getJSONObject("additional_fields").put("allowed_values", new org.json.JSONArray().put(new JSONObject().put("name", "First")).put(new JSONObject().put("name", "Second")));
        String added = call("POST", "", input.toString());
        assertTrue(added.contains("\"First\"") && added.contains("\"Second\""), added);
        String id = new JSONObject(added.substring(4)).getJSONObject("additional_field").getString("id");
        try {
            input.getJSONObject("additional_fields").put("allowed_values", new org.json.JSONArray().put(new JSONObject().put("name", "Third")));
            call("PUT", "/" + id, input.toString());
            String read = call("GET", "/" + id, null);
            assertTrue(read.contains("\"Third\"") && !read.contains("\"First\""), read);
        } finally {
            String deleted = call("DELETE", "/" + id, null);
            assertTrue(deleted.contains("\"status\":\"success\""), deleted);
        }
    }
}
