package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.Test;

/**
 * Service requests associated to a purchase order: the order's requests, read through the query builder's module
 * purchaseRequest (server/app_relationships) from the order down, are not associated twice (ids 9903301...).
 */
class WorkOrderToPurchaseOrderUtilTest {

    @Test
    void aRequestIsAssociatedToAnOrderOnce() throws Exception {
        TestDatabase.open();
        long first = 9903301L;
        long second = 9903302L;
        long order = 9903303L;
        Criteria ofRequests = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[]{first, second}, QueryConstants.IN);
        Criteria ofOrder = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), order, QueryConstants.EQUAL);
        DataAccess.delete("WorkOrder", ofRequests);
        DataAccess.delete("PurchaseOrder", ofOrder);
        DataObject rows = DataAccess.constructDataObject();
        for (long id : new long[]{first, second}) {
            Row wo = new Row("WorkOrder");
            wo.set("WORKORDERID", id);
            wo.set("TITLE", "monitor " + id);
            wo.set("ISPARENT", true);
            wo.set("ISSHARED", false);
            wo.set("REQUESTERID", 1L);
            wo.set("IS_CATALOG_TEMPLATE", true);
            rows.addRow(wo);
        }
        Row po = new Row("PurchaseOrder");
        po.set("PURCHASEORDERID", order);
        rows.addRow(po);
        Row associated = new Row("WorkOrderToPurchaseOrder");
        associated.set("WORKORDERID", first);
        associated.set("PURCHASEORDERID", order);
        rows.addRow(associated);
        DataAccess.add(rows);
        try {
            WorkOrderToPurchaseOrderUtil util = WorkOrderToPurchaseOrderUtil.getInstance();
            assertFalse(util.associateWorkOrdersToPurchaseOrder(new Long[]{first}, order));
            assertTrue(util.associateWorkOrdersToPurchaseOrder(new Long[]{first, second}, order));
            assertEquals(2, DataAccess.get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"),
                    order, QueryConstants.EQUAL)).size("WorkOrderToPurchaseOrder"));
        } finally {
            DataAccess.delete("WorkOrder", ofRequests);
            DataAccess.delete("PurchaseOrder", ofOrder);
        }
    }
}
