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

/** A request added at /WorkOrder.do with a support group: its group row is written with the request (WorkOrder_Queue). */
class RequestGroupPageTest {

    private static final String TITLE = "RequestGroupPageTest";

    @Test
    void aRequestAddedWithItsGroupIsInTheGroup() throws Exception {
        TestDatabase.open();
        DataObject rows = DataAccess.constructDataObject();
        Row group = new Row("QueueDefinition");
        group.set("QUEUENAME", TITLE + System.nanoTime());
        rows.addRow(group);
        Object groupId = DataAccess.add(rows).getFirstValue("QueueDefinition", "QUEUEID");
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=reqgroup");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String added = admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + TITLE
                    + "&description=d&reqTemplate=1&status=1&group=" + groupId + "&sdpcsrfparam=reqgroup");
            assertTrue(added.startsWith("302 /WorkOrder.do?woMode=viewWO&woID="), added);
            Object woId = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE, QueryConstants.EQUAL))
                    .getFirstValue("WorkOrder", "WORKORDERID");
            assertEquals(groupId, DataAccess.get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId,
                    QueryConstants.EQUAL)).getFirstValue("WorkOrder_Queue", "QUEUEID"));
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE, QueryConstants.EQUAL));
            DataAccess.delete("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL));
        }
    }
}
