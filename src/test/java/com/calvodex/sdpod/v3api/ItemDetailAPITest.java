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
 * marked deleted (kept as the old version of an item in use) is not.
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
}
