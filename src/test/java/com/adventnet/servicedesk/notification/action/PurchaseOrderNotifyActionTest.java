package com.adventnet.servicedesk.notification.action;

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
 * is addressed to its vendor's contact.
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
}
