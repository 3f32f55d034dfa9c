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
 * ColumnAliases row, read, listed, renamed and deleted; a second field of the same name is refused.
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
            assertTrue(call("DELETE", "/" + id, null).startsWith("200 "));
        }
        assertFalse(call("GET", "", null).contains(name));
    }
}
