package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tags through /api/v3/tags (TagHandler): a tag deleted is taken off the requests it was on,
 * each of which records it in its history. A request of its own (id 9915401).
 */
class TagAPITest extends APIServletTestBase {

    private static final Long REQUEST = 9915401L;
    private static final Criteria REQUEST_HISTORY = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), REQUEST, QueryConstants.EQUAL);

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("WorkOrder_Tags", new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), REQUEST, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrderHistory", REQUEST_HISTORY);
        DataAccess.delete("Tags", new Criteria(Column.getColumn("Tags", "TAGNAME"), "tagtest-*", QueryConstants.LIKE));
    }

    @Test
    void aDeletedTagIsTakenOffItsRequestsWithTheirHistory() throws Exception {
        Response added = call("POST", "/tags", "{\"tag\":{\"name\":\"tagtest-printer\"}}");
        assertEquals(201, added.code, added.body);
        long tagId = added.json().getJSONObject("tag").getLong("id");
        DataObject onRequest = DataAccess.constructDataObject();
        Row link = new Row("WorkOrder_Tags");
        link.set("WORKORDERID", REQUEST);
        link.set("TAGID", tagId);
        onRequest.addRow(link);
        DataAccess.add(onRequest);

        Response deleted = call("DELETE", "/tags/" + tagId, null);
        assertEquals(200, deleted.code, deleted.body);
        assertTrue(DataAccess.get("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), tagId, QueryConstants.EQUAL)).isEmpty());
        DataObject history = DataAccess.get("WorkOrderHistory", REQUEST_HISTORY);
        assertEquals("TAG_REMOVED", history.getFirstValue("WorkOrderHistory", "OPERATION"), "the request records the tag's removal");
    }
}
