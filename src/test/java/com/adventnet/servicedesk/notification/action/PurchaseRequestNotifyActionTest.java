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
 * A purchase request read through the query builder's module purchaseRequest (server/app_relationships): its mail
 * (/Notify.do) goes to its requester, and an order is held back while a purchase request of it is canceled.
 */
class PurchaseRequestNotifyActionTest {

    /** A purchase request of that id, with its status and its requester (mailed at the address). */
    static DataObject purchaseRequest(long id, String status, String address) throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row statusRow = new Row("POStatus");
        statusRow.set("STATUSNAME", status);
        rows.addRow(statusRow);
        Row requester = new Row("AaaUser");
        requester.set("FIRST_NAME", "Requester " + id);
        rows.addRow(requester);
        Row info = new Row("AaaContactInfo");
        info.set("EMAILID", address);
        rows.addRow(info);
        Row ofRequester = new Row("AaaUserContactInfo");
        ofRequester.set("USER_ID", requester.get("USER_ID"));
        ofRequester.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofRequester);
        Row request = new Row("PurchaseRequest");
        request.set("REQUESTID", id);
        request.set("REQUESTERID", requester.get("USER_ID"));
        request.set("STATUSID", statusRow.get("STATUSID"));
        rows.addRow(request);
        return rows;
    }

    static void deletePurchaseRequest(DataObject rows) throws Exception {
        DataAccess.delete("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"),
                rows.getFirstValue("PurchaseRequest", "REQUESTID"), QueryConstants.EQUAL));
        DataAccess.delete("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"), rows.getFirstValue("POStatus", "STATUSID"),
                QueryConstants.EQUAL));
        DataAccess.delete("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), rows.getFirstValue("AaaUser", "USER_ID"),
                QueryConstants.EQUAL));
    }

    @Test
    void aPurchaseRequestsMailIsAddressedToItsRequester() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9400000000L;
        String address = "prrequester" + id + "@localhost";
        DataObject rows = purchaseRequest(id, "Open", address);
        DataAccess.add(rows);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=prnotify");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String form = admin.send("GET", "/Notify.do?notifyModule=PurchaseRequest&mode=E-Mail&notifyTo=Requester&subject=Laptops&id=" + id, null);
            assertTrue(form.contains("subject=Re : Laptops") && form.contains("to=" + address), form);
        } finally {
            deletePurchaseRequest(rows);
        }
    }

    @Test
    void anOrderIsHeldBackWhileAPurchaseRequestOfItIsCanceled() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 9500000000L;
        DataObject rows = purchaseRequest(id, "Canceled", "prcanceled" + id + "@localhost");
        Row order = new Row("PurchaseOrder");
        order.set("PURCHASEORDERID", id);
        rows.addRow(order);
        Row ofOrder = new Row("PRPOAssociation");
        ofOrder.set("REQUESTID", id);
        ofOrder.set("PURCHASEORDERID", id);
        rows.addRow(ofOrder);
        DataAccess.add(rows);
        try {
            assertTrue(new NotifyAction().isAssociatedPRCanceled(id));
            DataObject status = DataAccess.get("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"),
                    rows.getFirstValue("PurchaseRequest", "STATUSID"), QueryConstants.EQUAL));
            Row open = status.getFirstRow("POStatus");
            open.set("STATUSNAME", "Open");
            status.updateRow(open);
            DataAccess.update(status);
            assertFalse(new NotifyAction().isAssociatedPRCanceled(id));
        } finally {
            DataAccess.delete("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), id, QueryConstants.EQUAL));
            deletePurchaseRequest(rows);
        }
    }
}
