package com.adventnet.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * /Notify.do (NotifyAction) for a purchase order: the form names the order by its custom id, read with its items, and
 * is addressed to its vendor's contact; an approved order's Ordered mail (its status read through the v3 entity
 * purchase_order) too.
 */
class PurchaseOrderNotifyActionTest {

    @Test
    void anOrdersVendorIsMailedAtItsContactAddress() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9300000000L;
        String address = "povendor" + id + "@localhost";
        DataObject rows = ContractNotifyActionTest.vendor(id, address);
        Row order = new Row("PurchaseOrder");
        order.set("PURCHASEORDERID", id);
        order.set("POCUSTOMID", "PO-" + id);
        order.set("PONAME", "Laptops");
        order.set("VENDORID", id);
        rows.addRow(order);
        DataAccess.add(rows);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=ponotify");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=PurchaseOrder&mode=E-Mail&notifyTo=Vendor&id=" + id, null);
            assertTrue(form.contains("subject=Notification for PurchaseOrder # PO-" + id) && form.contains("to=" + address), form);
        } finally {
            DataAccess.delete("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), id, QueryConstants.EQUAL));
            ContractNotifyActionTest.deleteVendor(id);
        }
    }

    @Test
    void anApprovedOrdersOrderedMailIsAddressedToItsVendor() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9600000000L;
        String address = "poordered" + id + "@localhost";
        DataObject rows = ContractNotifyActionTest.vendor(id, address);
        DataObject request = PurchaseRequestNotifyActionTest.purchaseRequest(id, "Open", "porequester" + id + "@localhost");
        rows.merge(request);
        Row order = new Row("PurchaseOrder");
        order.set("PURCHASEORDERID", id);
        order.set("POCUSTOMID", "PO-" + id);
        order.set("VENDORID", id);
        order.set("STATUSID", request.getFirstValue("POStatus", "STATUSID"));
        rows.addRow(order);
        Row ofOrder = new Row("PRPOAssociation");
        ofOrder.set("REQUESTID", id);
        ofOrder.set("PURCHASEORDERID", id);
        rows.addRow(ofOrder);
        DataAccess.add(rows);
        DataObject level = DataAccess.constructDataObject();
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=poordered");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=PurchaseOrder&mode=E-Mail&notifyTo=Ordered&id=" + id, null);
            assertTrue(form.contains("subject=Notification for PurchaseOrder # PO-" + id) && form.contains("to=" + address), form);
            // an open order with an approval level waits on its approval: no Ordered mail
            Row levelRow = new Row("ApprovalLevel");
            levelRow.set("level", 1L);
            level.addRow(levelRow);
            Row ofLevel = new Row("Purchase_ApprovalLevel");
            ofLevel.set("EntityID", id);
            ofLevel.set("LevelID", levelRow.get("id"));
            level.addRow(ofLevel);
            DataAccess.add(level);
            form = admin.send("GET", "/Notify.do?notifyModule=PurchaseOrder&mode=E-Mail&notifyTo=Ordered&id=" + id, null);
            assertFalse(form.contains("to=" + address), form);
        } finally {
            if (level.containsTable("ApprovalLevel")) {
                DataAccess.delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), level.getFirstValue("ApprovalLevel", "id"), QueryConstants.EQUAL));
            }
            DataAccess.delete("Purchase_ApprovalLevel", new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), id, QueryConstants.EQUAL));
            DataAccess.delete("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), id, QueryConstants.EQUAL));
            PurchaseRequestNotifyActionTest.deletePurchaseRequest(request);
            ContractNotifyActionTest.deleteVendor(id);
        }
    }
}
