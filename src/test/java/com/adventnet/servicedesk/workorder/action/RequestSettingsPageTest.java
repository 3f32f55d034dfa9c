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

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request added at /WorkOrder.do with the admin settings it names: its support group (which, deleted, stays as the request's),
 * a template added through the API.
 */
class RequestSettingsPageTest {

    private static final String TITLE = "RequestSettingsPageTest";

    @Test
    void aRequestAddedWithItsGroupIsInTheGroup() throws Exception {
        TestDatabase.open();
        DataObject rows = DataAccess.constructDataObject();
        Row group = new Row("QueueDefinition");
        group.set("QUEUENAME", TITLE + System.nanoTime());
        rows.addRow(group);
        Object groupId = DataAccess.add(rows).getFirstValue("QueueDefinition", "QUEUEID");
        try {
            Object woId = add("&reqTemplate=1&group=" + groupId);
            assertEquals(groupId, DataAccess.get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId,
                    QueryConstants.EQUAL)).getFirstValue("WorkOrder_Queue", "QUEUEID"));

            // the group deleted while its request is in it stays, marked deleted
            assertTrue(Webapp.call("DELETE", "/api/v3/support_groups/" + groupId, Webapp.SIGNED_IN, "1").startsWith("200 "));
            assertEquals(Boolean.TRUE, DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId,
                    QueryConstants.EQUAL)).getFirstValue("QueueDefinition", "ISDELETED"));
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE, QueryConstants.EQUAL));
            DataAccess.delete("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL));
        }
    }

    @Test
    void aRequestIsAddedWithATemplateAddedThroughTheAPI() throws Exception {
        TestDatabase.open();
        String name = TITLE + System.nanoTime();
        String template = Webapp.call("POST", "/api/v3/request_templates?input_data="
                + URLEncoder.encode("{\"request_template\":{\"name\":\"" + name + "\"}}", StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
        assertTrue(template.startsWith("201 "), template);
        Object templateId = new JSONObject(template.substring(4)).getJSONObject("request_template").getLong("id");
        try {
            Object woId = add("&reqTemplate=" + templateId);
            assertEquals(templateId, DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId,
                    QueryConstants.EQUAL)).getFirstValue("WorkOrder", "TEMPLATEID"));
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE, QueryConstants.EQUAL));
            DataAccess.delete("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,
                    QueryConstants.EQUAL));
        }
    }

    /** The request's id, added by the administrator signed in with the fields given. */
    private static Object add(String fields) throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=reqsettings");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String added = admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + TITLE + "&description=d&status=1"
                + fields + "&sdpcsrfparam=reqsettings");
        assertTrue(added.startsWith("302 /WorkOrder.do?woMode=viewWO&woID="), added);
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE, QueryConstants.EQUAL))
                .getFirstValue("WorkOrder", "WORKORDERID");
    }
}
