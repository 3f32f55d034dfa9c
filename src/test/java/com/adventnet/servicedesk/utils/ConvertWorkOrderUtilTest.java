package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A service request's purchase requests and orders, read through the query builder's module serviceRequest
 * (server/app_relationships), which decide whether it may become an incident (ids 9903201...).
 */
class ConvertWorkOrderUtilTest {

    @Test
    void aServiceRequestKnowsItsClosedPurchaseRequestAndCanceledOrder() throws Exception {
        TestDatabase.open();
        long woId = 9903201L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataAccess.delete("WorkOrder", ofRequest);
        DataAccess.delete("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), woId, QueryConstants.EQUAL));
        DataAccess.delete("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), woId, QueryConstants.EQUAL));
        DataObject rows = DataAccess.constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", woId);
        wo.set("TITLE", "laptop for a new hire");
        wo.set("ISPARENT", true);
        wo.set("ISSHARED", false);
        wo.set("REQUESTERID", 1L);
        wo.set("IS_CATALOG_TEMPLATE", true);
        rows.addRow(wo);
        Row closed = new Row("POStatus");
        closed.set("STATUSNAME", "Closed");
        rows.addRow(closed);
        Row canceled = new Row("POStatus");
        canceled.set("STATUSNAME", "Canceled");
        rows.addRow(canceled);
        Row pr = new Row("PurchaseRequest");
        pr.set("REQUESTID", woId);
        pr.set("STATUSID", closed.get("STATUSID"));
        rows.addRow(pr);
        Row ofPR = new Row("WOToPurchaseRequests");
        ofPR.set("WORKORDERID", woId);
        ofPR.set("REQUESTID", woId);
        rows.addRow(ofPR);
        Row po = new Row("PurchaseOrder");
        po.set("PURCHASEORDERID", woId);
        po.set("STATUSID", canceled.get("STATUSID"));
        rows.addRow(po);
        Row ofPO = new Row("WorkOrderToPurchaseOrder");
        ofPO.set("WORKORDERID", woId);
        ofPO.set("PURCHASEORDERID", woId);
        rows.addRow(ofPO);
        DataAccess.add(rows);
        try {
            JSONObject association = ConvertWorkOrderUtil.getInstance().getSRToPOAndPRAssociation(woId);
            assertTrue(association.getBoolean(ConvertWorkOrderUtil.HASPR) && association.getBoolean(ConvertWorkOrderUtil.HASCLOSEDPR)
                    && association.getBoolean(ConvertWorkOrderUtil.HASPO) && association.getBoolean(ConvertWorkOrderUtil.HASCANCELLEDPO),
                    association.toString());
        } finally {
            DataAccess.delete("WorkOrder", ofRequest);
            DataAccess.delete("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), woId, QueryConstants.EQUAL));
            DataAccess.delete("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), woId, QueryConstants.EQUAL));
            DataAccess.delete("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"),
                    new Object[]{closed.get("STATUSID"), canceled.get("STATUSID")}, QueryConstants.IN));
        }
    }
}
