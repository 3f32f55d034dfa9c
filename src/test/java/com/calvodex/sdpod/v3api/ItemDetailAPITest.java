package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A checklist's item details through the v3 API (ItemDetailHandler): an item added is listed, one
 * marked deleted (kept as the old version of an item in use) is not; its field's constraints are
 * checked (ItemDetailsEntityValidator) and kept.
 */
class ItemDetailAPITest extends APIServletTestBase {

    @Test
    void anAddedItemIsListedAndADeletedOneIsNot() throws Exception {
        Response added = call("POST", "/item_details", "{\"item_detail\":{\"name\":\"i15b kept\"}}");
        assertEquals(201, added.code, added.body);
        long kept = added.json().getJSONObject("item_detail").getLong("id");
        long deleted;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO ItemDetails (NAME, ISDELETED) VALUES ('i15b deleted', true)",
                     new String[] {"itemdetailsid"})) {
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                deleted = keys.getLong(1);
            }
        }
        try {
            Response list = call("GET", "/item_details", "{\"list_info\":{\"row_count\":100,\"search_criteria\":"
                    + "{\"field\":\"name\",\"condition\":\"starts with\",\"values\":[\"i15b\"]}}}");
            assertEquals(200, list.code, list.body);
            JSONArray items = list.json().getJSONArray("item_details");
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                ids.add(items.getJSONObject(i).getLong("id"));
            }
            assertTrue(ids.contains(kept), list.body);
            assertFalse(ids.contains(deleted), list.body);
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM ItemDetails WHERE ITEMDETAILSID IN (?, ?)")) {
                delete.setLong(1, kept);
                delete.setLong(2, deleted);
                delete.executeUpdate();
            }
        }
    }

    @Test
    void anItemsConstraintsAreCheckedAndKept() throws Exception {
        Response added = call("POST", "/item_details", "{\"item_detail\":{\"name\":\"i15b limited\",\"field_type\":\"Single Line\","
                + "\"constraints\":[{\"constraint_name\":\"min_length\",\"constraint_value\":\"2\"},"
                + "{\"constraint_name\":\"max_length\",\"constraint_value\":\"20\"}]}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("item_detail").getLong("id");
        try {
            JSONArray constraints = call("GET", "/item_details/" + id, null).json().getJSONObject("item_detail").getJSONArray("constraints");
            assertEquals(2, constraints.length(), constraints.toString());
            assertTrue(constraints.toString().contains("\"constraint_value\":\"20\""), constraints.toString());
            assertEquals(4008, firstMessage(call("POST", "/item_details", "{\"item_detail\":{\"name\":\"i15b limited\"}}")).getInt("status_code"));
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM ItemDetails WHERE ITEMDETAILSID = ?")) {
                delete.setLong(1, id);
                delete.executeUpdate();
            }
        }
        assertEquals(4001, refused("{\"name\":\"i15b min over max\",\"field_type\":\"Single Line\",\"constraints\":["
                + "{\"constraint_name\":\"min_length\",\"constraint_value\":\"9\"},{\"constraint_name\":\"max_length\",\"constraint_value\":\"3\"}]}"));
        assertEquals(4001, refused("{\"name\":\"i15b bad range\",\"field_type\":\"Numeric\",\"constraints\":["
                + "{\"constraint_name\":\"num_range\",\"constraint_value\":\"10:5\"}]}"));
        assertEquals(4011, refused("{\"name\":\"i15b unknown\",\"field_type\":\"Single Line\",\"constraints\":["
                + "{\"constraint_name\":\"pattern\",\"constraint_value\":\"x\"}]}"));
        assertEquals(4012, refused("{\"name\":\"i15b radio\",\"field_type\":\"Radio\"}"));
    }

    private int refused(String item) throws Exception {
        Response response = call("POST", "/item_details", "{\"item_detail\":" + item + "}");
        assertEquals(400, response.code, response.body);
        return firstMessage(response).getInt("status_code");
    }
}
