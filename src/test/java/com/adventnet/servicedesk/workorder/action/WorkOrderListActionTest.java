package com.adventnet.servicedesk.workorder.action;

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
 * (RequestsView, WorkOrderListViewController) shows an open request of the view the action chose, and the list's
 * assign dialog (/AssignOwner.do, AssignRequestAction) shows the request's technician (id 9918101).
 */
class WorkOrderListActionTest {

    @Test
    void theRequestListShowsAnOpenRequest() throws Exception {
        TestDatabase.open();
        long woId = 9918101L;
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        Object requester = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
        DataObject request = DataAccess.constructDataObject();
        Row wo = new Row("WorkOrder");
        wo.set("WORKORDERID", woId);
        wo.set("TITLE", "Printer on the third floor jams");
        wo.set("ISPARENT", true);
        wo.set("REQUESTERID", requester);
        wo.set("CREATEDTIME", System.currentTimeMillis());
        request.addRow(wo);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", woId);
        states.set("STATUSID", open);
        states.set("OWNERID", requester);
        request.addRow(states);
        DataAccess.add(request);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=wolist");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String shown = admin.send("GET", "/WOListView.do", null);
            assertTrue(shown.startsWith("200 ") && shown.contains("id=\"viewName\">Open_System<"), shown);
            assertTrue(shown.contains("Printer on the third floor jams"), shown);
            String dialog = admin.send("GET", "/AssignOwner.do?woID=" + woId + "&srcFrom=WOListView", null);
            assertTrue(dialog.startsWith("200 ") && dialog.contains("technician=" + requester + ","), dialog);
        } finally {
            DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        }
    }
}
