package com.adventnet.servicedesk.workorder.action;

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
 * /WOListView.do (WorkOrderListAction), the help desk's main page, as the administrator signed in: the page's request list
 * (RequestsView, WorkOrderListViewController) shows an open request of the view the action chose; picked up from the
 * list, the request is the administrator's, and the list's assign dialog (/AssignOwner.do, AssignRequestAction) shows
 * him as its technician (id 9918101).
 */
class WorkOrderListActionTest {

    @Test
    void anOpenRequestIsListedPickedUpAndAssignedFromTheList() throws Exception {
        TestDatabase.open();
        long woId = 9918101L;
        remove(woId);
        Object requester = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
        Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request",
                QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        DataObject request = DataAccess.constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", woId);
        wo.set("TITLE", "Printer on the third floor jams");
        wo.set("ISPARENT", true);
        wo.set("REQUESTERID", requester);
        wo.set("TEMPLATEID", template);
        wo.set("IS_CATALOG_TEMPLATE", false);
        wo.set("DUEBYTIME", -1L);
        wo.set("FR_DUETIME", -1L);
        wo.set("CREATEDTIME", System.currentTimeMillis());
        request.addRow(wo);
        Row description = new Row("WorkOrderToDescription");
        description.set("WORKORDERID", woId);
        description.set("FULLDESCRIPTION", "Every second page");
        request.addRow(description);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", woId);
        states.set("STATUSID", open);
        request.addRow(states);
        DataAccess.add(request);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=wolist");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String shown = admin.send("GET", "/WOListView.do", null);
            assertTrue(shown.startsWith("200 ") && shown.contains("id=\"viewName\">Open_System<"), shown);
            assertTrue(shown.contains("Printer on the third floor jams"), shown);
            String pickedUp = admin.send("POST", "/WOListView.do", "pickUpRequest=Pick+up&checkbox=" + woId + "&sdpcsrfparam=wolist");
            assertTrue(pickedUp.startsWith("200 ") && !pickedUp.contains("id=\"operationState\">failed<"), pickedUp);
            assertEquals(requester, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId,
                    QueryConstants.EQUAL)).getFirstValue("WorkOrderStates", "OWNERID"));
            String dialog = admin.send("GET", "/AssignOwner.do?woID=" + woId + "&srcFrom=WOListView", null);
            assertTrue(dialog.startsWith("200 ") && dialog.contains("technician=" + requester + ","), dialog);
        } finally {
            remove(woId);
        }
    }

    private static void remove(long woId) throws Exception {
        for (String table : new String[] { "WorkOrderStates", "WorkOrderToDescription", "WorkOrder" }) {
            DataAccess.delete(table, new Criteria(Column.getColumn(table, "WORKORDERID"), woId, QueryConstants.EQUAL));
        }
    }
}
