package com.calvodex.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * /ConvertWorkOrder.do (ConvertWorkOrderAction) as an administrator: an incident becomes a service request only with
 * the service catalog licensed; without a licence the request stays as it was (ids 9903101...).
 */
class ConvertWorkOrderActionTest {

    @Test
    void withoutAServiceCatalogLicenceAnIncidentIsNotConverted() throws Exception {
        TestDatabase.open();
        long woId = 9903101L;
        long incidentTemplate = 9903103L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder", ofRequest);
        DataObject request = DataAccess.constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", woId);
        wo.set("TITLE", "join3 incident");
        wo.set("ISPARENT", true);
        wo.set("ISSHARED", false);
        wo.set("REQUESTERID", 1L);
        wo.set("TEMPLATEID", incidentTemplate);
        wo.set("IS_CATALOG_TEMPLATE", false);
        request.addRow(wo);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", woId);
        request.addRow(states);
        DataAccess.add(request);

        String answer = Webapp.call("POST", "/ConvertWorkOrder.do?workOrderId=" + woId + "&newTemplateId=9903102&newServiceId=9903104"
                + "&isFieldsOverwrite=on&sdpcsrfparam=join3", Webapp.SIGNED_IN, "1", "Cookie", "sdpcsrfcookie=join3");
        assertTrue(answer.startsWith("200 ") && answer.contains("id=\"ErrorMsg\">Permission failure<")
                && answer.contains("id=\"url\">/WOListView.do<"), answer);
        DataObject kept = DataAccess.get("WorkOrder", ofRequest);
        assertEquals(false, kept.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"));
        assertEquals(incidentTemplate, kept.getFirstValue("WorkOrder", "TEMPLATEID"));
    }
}
