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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** A request's assets chosen on its page (/WorkOrder.do, selectedCIs): kept in WorkOrderToCI, within the seeded maximum. */
class RequestAssetPagesTest {

    @Test
    void anAssetChosenWithARequestIsAssociated() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 8000000000L;
        String title = "RequestAssetPagesTest " + id;
        WritableDataObject rows = new WritableDataObject();
        Row ci = new Row("CI");
        ci.set("CIID", id);
        ci.set("CINAME", "Laptop " + id);
        rows.addRow(ci);
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Laptop " + id);
        resource.set("CIID", id);
        rows.addRow(resource);
        DataAccess.add(rows);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=reqassets");
        try {
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open",
                    QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
            Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),
                    "Default Request", QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
            String added = admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + title.replace(' ', '+')
                    + "&reqTemplate=" + template + "&status=" + open + "&selectedCIs=" + id + "&sdpcsrfparam=reqassets");
            assertTrue(added.startsWith("302 /WorkOrder.do?woMode=viewWO&woID="), added);
            DataObject request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL));
            assertEquals(id, request.getFirstValue("WorkOrder", "CIID"));
            DataObject associated = DataAccess.get("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"),
                    request.getFirstValue("WorkOrder", "WORKORDERID"), QueryConstants.EQUAL));
            assertEquals(id, associated.getFirstValue("WorkOrderToCI", "CIID"));
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), id, QueryConstants.EQUAL));
        }
    }
}
