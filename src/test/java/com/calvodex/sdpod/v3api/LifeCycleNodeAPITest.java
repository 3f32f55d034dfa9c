package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A life cycle's nodes through /api/v3/nodes: NodeHandler, from the nodes' cache. */
class LifeCycleNodeAPITest extends APIServletTestBase {

    @Test
    void aNodeIsReadWithTheStatusItStandsFor() throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row node = new Row("Node");
        node.set("ENTITY", "status");
        node.set("ENTITYID", 3L);
        node.set("UIATTRIBUTES", "{\"x\":10}");
        rows.addRow(node);
        DataAccess.add(rows);
        Object id = node.get("NODEID");
        try {
            Response read = call("GET", "/nodes/" + id, null);
            assertEquals(200, read.code, read.body);
            JSONObject got = read.json().getJSONObject("node");
            assertEquals("status", got.getString("entity"), read.body);
            assertEquals(3L, got.getLong("entity_id"), read.body);
        } finally {
            DataAccess.delete("Node", new Criteria(Column.getColumn("Node", "NODEID"), id, QueryConstants.EQUAL));
        }
    }
}
