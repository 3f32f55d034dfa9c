package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Categories, subcategories and items through /api/v3: a subcategory moved under another category
 * takes the requests filed under it and its old category along (SubCategoryListener); a category of a CSI model
 * added (CategoryHandler's add_csi_model) is offered on the request's form; rows of their own (ids 9908xxx).
 */
class CategoryAPITest extends APIServletTestBase {
    private static final Long[] CATEGORIES = {9908101L, 9908102L};
    private static final Long[] REQUESTS = {9908001L, 9908002L};

    private static Object requestValue(long request, String column) throws Exception {
        return DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, QueryConstants.EQUAL))
                .getFirstValue("WorkOrderStates", column);
    }

    @BeforeEach
    void rows() throws Exception {
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        for (Long id : CATEGORIES) {
            Row category = new Row("CategoryDefinition");
            category.set("CATEGORYID", id);
            category.set("CATEGORYNAME", "Category API test " + id);
            category.set("ISDELETED", false);
            rows.addRow(category);
        }
        Row subCategory = new Row("SubCategoryDefinition");
        subCategory.set("SUBCATEGORYID", 9908201L);
        subCategory.set("NAME", "Category API test printers");
        subCategory.set("CATEGORYID", 9908101L);
        subCategory.set("ISDELETED", false);
        rows.addRow(subCategory);
        for (Long id : REQUESTS) {
            Row request = new Row("WorkOrder");
            request.set("WORKORDERID", id);
            request.set("ISPARENT", true);
            rows.addRow(request);
        }
        Row underIt = new Row("WorkOrderStates");
        underIt.set("WORKORDERID", 9908001L);
        underIt.set("CATEGORYID", 9908101L);
        underIt.set("SUBCATEGORYID", 9908201L);
        rows.addRow(underIt);
        Row elsewhere = new Row("WorkOrderStates");
        elsewhere.set("WORKORDERID", 9908002L);
        elsewhere.set("CATEGORYID", 9908101L);
        rows.addRow(elsewhere);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), REQUESTS, QueryConstants.IN));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), REQUESTS, QueryConstants.IN));
        DataAccess.delete("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), 9908201L, QueryConstants.EQUAL));
        DataAccess.delete("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), CATEGORIES, QueryConstants.IN));
    }

    @Test
    void aSubcategoryMovedUnderAnotherCategoryTakesItsRequestsAlong() throws Exception {
        Response moved = call("PUT", "/subcategories/9908201", "{\"subcategory\":{\"category\":{\"id\":9908102}}}");
        assertEquals(200, moved.code, moved.body);
        assertEquals(9908102L, moved.json().getJSONObject("subcategory").getJSONObject("category").getLong("id"));
        assertEquals(9908102L, DataAccess.get("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), 9908201L,
                QueryConstants.EQUAL)).getFirstValue("SubCategoryDefinition", "CATEGORYID"));
        assertEquals(9908102L, requestValue(9908001L, "CATEGORYID"));
        assertEquals(9908101L, requestValue(9908002L, "CATEGORYID"));
    }

    @Test
    void addsACategoryWithItsSubcategoryAndItemThroughTheCsiModelAndDeletesIt() throws Exception {
        String name = "Hardware " + System.nanoTime();
        Response added = call("POST", "/categories/_add_csi_model", "{\"csi_model\":{\"categories\":[{\"name\":\"" + name
                + "\",\"subcategories\":[{\"name\":\"Printer\",\"items\":[{\"name\":\"Toner\"}]}]}]}}");
        assertEquals(201, added.code, added.body);
        JSONObject category = null;
        JSONArray categories = call("GET", "/categories/_get_csi_model", null).json().getJSONObject("csi_model").getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (name.equals(categories.getJSONObject(i).getString("name"))) {
                category = categories.getJSONObject(i);
            }
        }
        assertEquals("Toner", category.getJSONArray("subcategories").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("name"));

        // Its subcategory still refers to it: the delete only marks it deleted.
        assertEquals(200, call("DELETE", "/categories/" + category.getString("id"), null).code);
        assertEquals(Boolean.TRUE, DataAccess.get("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"),
                Long.valueOf(category.getString("id")), QueryConstants.EQUAL)).getFirstValue("CategoryDefinition", "ISDELETED"));
    }

    /** A category of a CSI model added is offered on the request's form (WorkOrderUtil.categoryDefinition). */
    @Test
    void aCategoryOfACSIModelAddedIsOffered() throws Exception {
        String name = "Category API test facilities " + System.nanoTime();
        try {
            Response added = call("POST", "/categories/_add_csi_model", new JSONObject().put("csi_model", new JSONObject()
                    .put("categories", new JSONArray().put(new JSONObject().put("name", name)))).toString());
            assertEquals(201, added.code, added.body);
            assertEquals(true, WorkOrderUtil.getInstance().categoryDefinition().containsValue(name), "the category is not offered");
        } finally {
            DataAccess.delete("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), name, QueryConstants.EQUAL));
        }
    }
}
