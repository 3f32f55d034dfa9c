package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The recent items through /api/v3: a user's list holds his own items only (RecentItemHandler). */
class RecentItemAPITest extends APIServletTestBase {

    @Test
    void theListHoldsTheUsersOwnItemsOnly() throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        long[][] items = {{9904001L, administrator}, {9904002L, 9904999L}};
        for (long[] item : items) {
            Row recent = new Row("RecentItems");
            recent.set("ITEMID", item[0]);
            recent.set("USERID", item[1]);
            recent.set("MODULENAME", "Request");
            recent.set("TITLE", "Recent item test " + item[0]);
            recent.set("URL", "WorkOrder.do?woMode=viewWO&woID=" + item[0]);
            recent.set("DATE", System.currentTimeMillis());
            rows.addRow(recent);
        }
        DataAccess.add(rows);
        try {
            Response list = call("GET", "/recent_items", "{\"list_info\":{\"row_count\":100}}");
            assertEquals(200, list.code, list.body);
            JSONArray recent = list.json().getJSONArray("recent_items");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < recent.length(); i++) {
                titles.add(recent.getJSONObject(i).getString("title"));
            }
            assertTrue(titles.contains("Recent item test 9904001") && !titles.contains("Recent item test 9904002"), titles.toString());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "TITLE"), "Recent item test*", QueryConstants.LIKE));
        }
    }
}
