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
 * Service requests associated to a purchase order and detached from it: the order's requests, read through the query
 * builder's module purchaseRequest (server/app_relationships) from the order down, are not associated twice; a detach
 * looks, through the module purchaseorders, for the requests among the order's archived ones (ids 9903301...).
 */
class WorkOrderToPurchaseOrderUtilTest {

    private static Row serviceRequest(long id) throws Exception {
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", id);
        wo.set("TITLE", "monitor " + id);
        wo.set("ISPARENT", true);
        wo.set("ISSHARED", false);
        wo.set("REQUESTERID", 1L);
        wo.set("IS_CATALOG_TEMPLATE", true);
        return wo;
    }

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
        rows.addRow(serviceRequest(first));
        rows.addRow(serviceRequest(second));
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

    @Test
    void aRequestIsDetachedFromAnOrderWithArchivedRequests() throws Exception {
        TestDatabase.open();
        long live = 9903311L;
        long archived = 9903312L;
        long order = 9903313L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), live, QueryConstants.EQUAL);
        Criteria ofArchived = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), archived, QueryConstants.EQUAL);
        Criteria ofOrder = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), order, QueryConstants.EQUAL);
        DataAccess.delete("WorkOrder", ofRequest);
        DataAccess.delete("Arc_WorkOrder", ofArchived);
        DataAccess.delete("PurchaseOrder", ofOrder);
        DataObject rows = DataAccess.constructDataObject();
        rows.addRow(serviceRequest(live));
        Row arc = new Row("Arc_WorkOrder");
        arc.set("WORKORDERID", archived);
        arc.set("TITLE", "old docking station");
        rows.addRow(arc);
        Row po = new Row("PurchaseOrder");
        po.set("PURCHASEORDERID", order);
        po.set("POCUSTOMID", "PO-" + order);
        rows.addRow(po);
        Row associated = new Row("WorkOrderToPurchaseOrder");
        associated.set("WORKORDERID", live);
        associated.set("PURCHASEORDERID", order);
        rows.addRow(associated);
        Row archivedAssociation = new Row("Arc_WorkOrderToPurchaseOrder");
        archivedAssociation.set("WORKORDERID", archived);
        archivedAssociation.set("PURCHASEORDERID", order);
        rows.addRow(archivedAssociation);
        DataAccess.add(rows);
        try {
            assertTrue(WorkOrderToPurchaseOrderUtil.getInstance().detachWorkOrdersFromPurchaseOrder(new Long[]{live}, order));
            assertTrue(DataAccess.get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"),
                    order, QueryConstants.EQUAL)).isEmpty());
        } finally {
            DataAccess.delete("WorkOrder", ofRequest);
            DataAccess.delete("Arc_WorkOrder", ofArchived);
            DataAccess.delete("PurchaseOrder", ofOrder);
        }
    }
}
