package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request's checklist (/api/v3/requests/{id}/checklists: ModuleChecklistHandler, ModuleChecklistValidator)
 * and its items (.../checklist_items: ModuleChecklistItemHandler, ModuleChecklistItemValidator,
 * ModuleChecklistItemListener): an item added is listed, its value completes it and is kept in the request's
 * history, and the checklist is verified only once its items are completed.
 */
class ModuleChecklistAPITest extends APIServletTestBase {

    @Test
    void aRequestsChecklistItemIsAddedListedAndCompleted() throws Exception {
        Response item = call("POST", "/item_details", "{\"item_detail\":{\"name\":\"Cable checked " + System.nanoTime() + "\",\"field_type\":\"Single Line\"}}");
        assertEquals(201, item.code, item.body);
        long itemId = item.json().getJSONObject("item_detail").getLong("id");
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Checklist " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");
        String checklists = "/requests/" + requestId + "/checklists";

        Response checklist = call("POST", checklists, "{\"module_checklist\":{\"name\":\"Before closing\"}}");
        assertEquals(201, checklist.code, checklist.body);
        assertEquals("Not Verified", checklist.json().getJSONObject("module_checklist").getJSONObject("status").getString("name"));
        String path = checklists + "/" + checklist.json().getJSONObject("module_checklist").getLong("id");
        String items = path + "/checklist_items";
        Response added = call("POST", items, "{\"module_checklist_item\":{\"item\":{\"id\":\"" + itemId + "\"},\"order\":1}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("module_checklist_item").getLong("id");

        JSONArray listed = call("GET", items, null).json().getJSONArray("module_checklist_items");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(itemId, listed.getJSONObject(0).getJSONObject("item").getLong("id"));
        assertEquals(false, listed.getJSONObject(0).getBoolean("is_completed"));

        String verified = "{\"module_checklist\":{\"status\":{\"name\":\"Verified\"}}}";
        assertEquals(400, call("PUT", path, verified).code, "verified while an item is not completed");

        Response valued = call("PUT", items + "/" + id, "{\"module_checklist_item\":{\"cl_value\":\"done\"}}");
        assertEquals(200, valued.code, valued.body);
        JSONObject after = call("GET", items + "/" + id, null).json().getJSONObject("module_checklist_item");
        assertEquals(true, after.getBoolean("is_completed"), after.toString());
        Response done = call("PUT", path, verified);
        assertEquals(200, done.code, done.body);
        Criteria history = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "UPDATE_checklist_item", QueryConstants.EQUAL));
        assertFalse(DataAccess.get("WorkOrderHistory", history).isEmpty(), "the value's change is not in the request's history");
    }

    /** A checklist of more items than a page of its item list is not verified while its last item is not completed. */
    @Test
    void aChecklistIsNotVerifiedWhileAnItemPastTheFirstPageIsNotCompleted() throws Exception {
        Response item = call("POST", "/item_details", "{\"item_detail\":{\"name\":\"Port checked " + System.nanoTime() + "\",\"field_type\":\"Single Line\"}}");
        assertEquals(201, item.code, item.body);
        long itemId = item.json().getJSONObject("item_detail").getLong("id");
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Checklist " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        String checklists = "/requests/" + request.json().getJSONObject("request").getLong("id") + "/checklists";
        Response checklist = call("POST", checklists, "{\"module_checklist\":{\"name\":\"Before moving\"}}");
        assertEquals(201, checklist.code, checklist.body);
        String path = checklists + "/" + checklist.json().getJSONObject("module_checklist").getLong("id");
        for (int order = 1; order <= 11; order++) {
            Response added = call("POST", path + "/checklist_items", "{\"module_checklist_item\":{\"item\":{\"id\":\"" + itemId + "\"},\"order\":" + order + "}}");
            assertEquals(201, added.code, added.body);
            if (order <= 10) {
                long id = added.json().getJSONObject("module_checklist_item").getLong("id");
                assertEquals(200, call("PUT", path + "/checklist_items/" + id, "{\"module_checklist_item\":{\"cl_value\":\"done\"}}").code);
            }
        }
        Response verified = call("PUT", path, "{\"module_checklist\":{\"status\":{\"name\":\"Verified\"}}}");
        assertEquals(400, verified.code, verified.body);
    }
}
