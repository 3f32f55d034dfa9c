package com.calvodex.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /BusinessViewMoreInfo.do: the open requests of a business view's CIs, those of the CI asked for apart. */
class BusinessViewMoreInfoActionTest {

    @Test
    void aRequestOfTheViewsCIIsListed() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 8500000000L;
        String title = "BusinessViewMoreInfoActionTest " + id;
        WritableDataObject rows = new WritableDataObject();
        Row ci = new Row("CI");
        ci.set("CIID", id);
        ci.set("CINAME", "Server " + id);
        rows.addRow(ci);
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Server " + id);
        resource.set("CIID", id);
        rows.addRow(resource);
        Row inView = new Row("RelationshipViewData");
        inView.set("ID", id);
        inView.set("VIEWID", id);
        inView.set("CIID", id);
        rows.addRow(inView);
        DataAccess.add(rows);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=bvmoreinfo");
        try {
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open",
                    QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
            Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),
                    "Default Request", QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
            admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + title.replace(' ', '+') + "&reqTemplate=" + template
                    + "&status=" + open + "&selectedCIs=" + id + "&sdpcsrfparam=bvmoreinfo");
            String answer = admin.send("GET", "/BusinessViewMoreInfo.do?viewId=" + id + "&ciId=" + id, null);
            assertTrue(answer.startsWith("200 "), answer);
            JSONArray requests = new JSONObject(answer.substring(4)).getJSONObject("baseCIData").getJSONArray("requestData");
            assertEquals(1, requests.length(), answer);
            assertEquals(title, requests.getJSONObject(0).getString("title"));
            assertEquals("Server " + id, requests.getJSONObject(0).getJSONArray("attributes").getJSONObject(0).getJSONObject("fieldValue")
                    .getString(String.valueOf(id)));
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), id, QueryConstants.EQUAL));
            DataAccess.delete("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "ID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), id, QueryConstants.EQUAL));
        }
    }

    @Test
    void anOpenProblemOfTheViewsCIShowsItsOwner() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 8600000000L;
        Object owner = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        Object ownerName = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), owner, QueryConstants.EQUAL))
                .getFirstValue("AaaUser", "FIRST_NAME");
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open",
                QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
        WritableDataObject rows = new WritableDataObject();
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Server " + id);
        resource.set("CIID", id);
        rows.addRow(resource);
        Row inView = new Row("RelationshipViewData");
        inView.set("ID", id);
        inView.set("VIEWID", id);
        inView.set("CIID", id);
        rows.addRow(inView);
        Row problem = new Row("Problem");
        problem.set("PROBLEMID", id);
        problem.set("TITLE", "BusinessViewMoreInfoActionTest " + id);
        problem.set("OWNERID", owner);
        problem.set("STATUSID", open);
        rows.addRow(problem);
        Row onAsset = new Row("ProblemToAsset");
        onAsset.set("PROBLEMID", id);
        onAsset.set("ASSETID", id);
        rows.addRow(onAsset);
        DataAccess.add(rows);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=bvmoreinfo");
        try {
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("GET", "/BusinessViewMoreInfo.do?viewId=" + id + "&ciId=" + id, null);
            assertTrue(answer.startsWith("200 "), answer);
            JSONArray problems = new JSONObject(answer.substring(4)).getJSONObject("baseCIData").getJSONArray("problemData");
            assertEquals(1, problems.length(), answer);
            assertEquals(ownerName, problems.getJSONObject(0).getJSONArray("attributes").getJSONObject(1).opt("fieldValue"), answer);
        } finally {
            DataAccess.delete("ProblemToAsset", new Criteria(Column.getColumn("ProblemToAsset", "PROBLEMID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), id, QueryConstants.EQUAL));
            DataAccess.delete("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "ID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
        }
    }

    @Test
    void aProblemOfTheViewsServiceIsListedWhenItsAssetHasNoCI() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 8700000000L;
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open",
                QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
        WritableDataObject rows = new WritableDataObject();
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Printer " + id);
        rows.addRow(resource);
        Row service = new Row("ServiceDefinition");
        service.set("SERVICEID", id);
        service.set("NAME", "Service " + id);
        service.set("CIID", id);
        rows.addRow(service);
        Row inView = new Row("RelationshipViewData");
        inView.set("ID", id);
        inView.set("VIEWID", id);
        inView.set("CIID", id);
        rows.addRow(inView);
        Row problem = new Row("Problem");
        problem.set("PROBLEMID", id);
        problem.set("TITLE", "BusinessViewMoreInfoActionTest " + id);
        problem.set("STATUSID", open);
        rows.addRow(problem);
        Row onAsset = new Row("ProblemToAsset");
        onAsset.set("PROBLEMID", id);
        onAsset.set("ASSETID", id);
        rows.addRow(onAsset);
        Row onService = new Row("ProblemToService");
        onService.set("PROBLEMID", id);
        onService.set("SERVICEID", id);
        rows.addRow(onService);
        DataAccess.add(rows);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=bvmoreinfo");
        try {
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("GET", "/BusinessViewMoreInfo.do?viewId=" + id + "&ciId=" + id, null);
            assertTrue(answer.startsWith("200 "), answer);
            assertEquals(1, new JSONObject(answer.substring(4)).getJSONObject("baseCIData").getJSONArray("problemData").length(), answer);
        } finally {
            DataAccess.delete("ProblemToService", new Criteria(Column.getColumn("ProblemToService", "PROBLEMID"), id, QueryConstants.EQUAL));
            DataAccess.delete("ProblemToAsset", new Criteria(Column.getColumn("ProblemToAsset", "PROBLEMID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), id, QueryConstants.EQUAL));
            DataAccess.delete("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "ID"), id, QueryConstants.EQUAL));
            DataAccess.delete("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
        }
    }
}
