package com.adventnet.servicedesk.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A subcategory moved to another category (SubCategoryListener) or an item to another
 * subcategory (ItemListener): only the requests filed under the old parent follow, over the local
 * PostgreSQL with requests of their own (9907xxx).
 */
class HdAdminUtilCategoryMoveTest {
    private static final Long[] REQUESTS = {9907001L, 9907002L};

    private static void request(DataObject rows, long id, long category, long subCategory, long item) throws Exception {
        Row request = new Row("WorkOrder");
        request.set("WORKORDERID", id);
        request.set("ISPARENT", true);
        rows.addRow(request);
        Row row = new Row("WorkOrderStates");
        row.set("WORKORDERID", id);
        row.set("CATEGORYID", category);
        row.set("SUBCATEGORYID", subCategory);
        row.set("ITEMID", item);
        rows.addRow(row);
    }

    private static Object value(long request, String column) throws Exception {
        return DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, QueryConstants.EQUAL))
                .getFirstValue("WorkOrderStates", column);
    }

    @BeforeEach
    void requests() throws Exception {
        TestDatabase.open();
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        request(rows, 9907001L, 9907101L, 9907201L, 9907301L);
        request(rows, 9907002L, 9907102L, 9907201L, 9907301L);
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), REQUESTS, QueryConstants.IN));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), REQUESTS, QueryConstants.IN));
    }

    @Test
    void onlyTheRequestsUnderTheOldParentFollowTheMove() throws Exception {
        HdAdminUtil.getInstance().updateNewCategory(9907101L, 9907103L, 9907201L);
        assertEquals(9907103L, value(9907001L, "CATEGORYID"));
        assertEquals(9907102L, value(9907002L, "CATEGORYID"));

        HdAdminUtil.getInstance().updateNewSubCategory(9907201L, 9907202L, 9907301L);
        assertEquals(9907202L, value(9907001L, "SUBCATEGORYID"));
        assertEquals(9907202L, value(9907002L, "SUBCATEGORYID"));
    }
}
