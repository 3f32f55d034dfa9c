package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A field's allowed values from a cached entity (CachedEntityHandler): a sorted page leaves the shared cached rows in their order. */
class CachedAllowedValuesAPITest extends APIServletTestBase {

    @Test
    void aSortedPageLeavesTheCachedRowsInTheirOrder() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (String name : new String[] {"Alpha", "Zulu"}) {
            Response added = call("POST", "/worklog_types", "{\"worklog_type\":{\"name\":\"" + name + " " + System.nanoTime() + "\"}}");
            assertEquals(201, added.code, added.body);
            ids.add(added.json().getJSONObject("worklog_type").getLong("id"));
        }
        Entity worklog = Entity.getByName("worklog");
        CachedEntityHandler types = (CachedEntityHandler) Entity.getByName("worklog_type").getHandlerInstance();
        types.getAllowedValues(worklog, worklog.getFieldByName("type"), null, null, null, new ListInfo(new JSONObject("{\"sort_field\":\"name\",\"sort_order\":\"asc\"}")));
        Object first = types.getFromCache().getFirstValue("WorkLogTypeDefinition", "WORKLOGTYPEID");
        types.getAllowedValues(worklog, worklog.getFieldByName("type"), null, null, null, new ListInfo(new JSONObject("{\"sort_field\":\"name\",\"sort_order\":\"desc\"}")));
        assertEquals(first, types.getFromCache().getFirstValue("WorkLogTypeDefinition", "WORKLOGTYPEID"));
        for (Long id : ids) {
            call("DELETE", "/worklog_types/" + id, null);
        }
    }
}
