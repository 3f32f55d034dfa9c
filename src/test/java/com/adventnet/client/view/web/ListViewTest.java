package com.adventnet.client.view.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The list views (/<ViewName>.cc): the view's controller lists the program's rows with the columns of its configuration. */
class ListViewTest {

    @Test
    void theHolidayListShowsTheSitesHolidays() throws Exception {
        TestDatabase.open();
        long site = System.nanoTime() % 1000000;
        WritableDataObject holidays = new WritableDataObject();
        for (String description : new String[] { "New year", "Founders day", "Harvest" }) {
            Row holiday = new Row("HolidayDefinition");
            holiday.set("SITEID", site);
            holiday.set("DESCRIPTION", description);
            holiday.set("HOLIDAYDATE", java.sql.Date.valueOf("2031-01-0" + (description.length() % 9 + 1)));
            holiday.set("ISRECURRING", description.startsWith("F"));
            holidays.addRow(holiday);
        }
        DataAccess.add(holidays);
        String page = Webapp.get("/HolidayListView.cc?SITEID=" + site + "&_PL=2");
        assertTrue(page.startsWith("200 ") && page.contains("<th>Date</th>") && page.contains("1 - 2 of 3"), page);
    }

    @Test
    void aRequestersAssetsAreListedWithTheirBarCodes() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L;
        WritableDataObject asset = new WritableDataObject();
        Row type = new Row("ComponentType");
        type.set("COMPONENTTYPENAME", "Printer " + id);
        asset.addRow(type);
        Row product = new Row("ComponentDefinition");
        product.set("COMPONENTID", id);
        product.set("COMPONENTNAME", "LaserJet " + id);
        product.set("COMPONENTTYPEID", type.get("COMPONENTTYPEID"));
        asset.addRow(product);
        Row resource = new Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Printer " + id);
        resource.set("COMPONENTID", id);
        asset.addRow(resource);
        Row owner = new Row("ResourceOwner");
        owner.set("RESOURCEID", id);
        owner.set("USERID", id);
        asset.addRow(owner);
        Row barcode = new Row("Barcodes");
        barcode.set("RESOURCEID", id);
        barcode.set("BARCODE", "BC-" + id);
        asset.addRow(barcode);
        DataAccess.add(asset);
        String page = Webapp.get("/RequesterAssetsList.cc?userId=" + id);
        assertTrue(page.startsWith("200 ") && page.contains("<td>Printer " + id + "</td>") && page.contains("<td>BC-" + id + "</td>") && page.contains("1 - 1 of 1"), page);
    }

    @Test
    void aProblemsTitleLinksToItsDetailsOnlyForThoseWhoMayViewProblems() throws Exception {
        TestDatabase.open();
        String title = "Printer jams " + System.nanoTime();
        WritableDataObject problems = new WritableDataObject();
        Row problem = new Row("Problem");
        problem.set("TITLE", title);
        problem.set("REPORTEDTIME", System.currentTimeMillis());
        problems.addRow(problem);
        DataAccess.add(problems);
        try {
            // The test's session holds the SDAdmin role alone, without ViewProblems.
            String page = Webapp.get("/Problems.cc?_PL=1000");
            assertTrue(page.startsWith("200 ") && page.contains("<td>" + title + "</td>") && !page.contains("/ProblemDetails.cc?PROBLEMID=" + problem.get("PROBLEMID")), page);
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String linked = admin.send("POST", "/Problems.cc", "sdpcsrfparam=t0k3n&_PL=1000");
            assertTrue(linked.contains("<a href=\"/ProblemDetails.cc?PROBLEMID=" + problem.get("PROBLEMID") + "&amp;fromListView=true\">" + title + "</a>"), linked);
        } finally {
            DataAccess.delete("Problem", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Problem", "PROBLEMID"), problem.get("PROBLEMID"), com.adventnet.ds.query.QueryConstants.EQUAL));
        }
    }

    @Test
    void theAdminsCommonListShowsAModesNameAndDescription() throws Exception {
        TestDatabase.open();
        String name = "Walk-in " + System.nanoTime();
        WritableDataObject mode = new WritableDataObject();
        Row row = new Row("ModeDefinition");
        row.set("MODENAME", name);
        row.set("MODEDESCRIPTION", "At the desk");
        row.set("ISDELETED", false);
        mode.addRow(row);
        DataAccess.add(mode);
        try {
            // CommonListController reads the model's table, id, name and description columns (HdAdminUtil.getConfModelDetails)
            String page = Webapp.get("/CommonList.cc?forwardTo=mode");
            assertTrue(page.startsWith("200 ") && page.contains(">" + name + "</a></td><td>At the desk</td>"), page);
        } finally {
            DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ModeDefinition", "MODENAME"), name, 0));
        }
    }

    @Test
    void theRequestTemplatesListShowsTheDefaultTemplate() throws Exception {
        // The controller's query selects all of the template table's columns; the transformers read some of them.
        String page = Webapp.get("/IncidentTemplateListView.cc");
        assertTrue(page.startsWith("200 ") && page.contains("Default Request</"), page);
    }

    @Test
    void aServiceFieldsEditLinkWithAnEmptyServiceIdOpensServiceZero() throws Exception {
        TestDatabase.open();
        WritableDataObject field = new WritableDataObject();
        Row row = new Row("ColumnAliases");
        row.set("ALIASNAME", "Asset tag " + System.nanoTime());
        row.set("TABLENAME", "WorkOrder_Fields");
        row.set("FIELD_TYPE", "CharField");
        field.addRow(row);
        DataAccess.add(field);
        try {
            String page = Webapp.get("/RequestAdditionalFieldListView.cc?udfModule=Service&entityId=");
            assertTrue(page.startsWith("200 ") && page.contains("Service_add_fields.jsp?ServiceId=0&amp;id=" + row.get("COLUMNALIASESID") + "'"), page);
        } finally {
            DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases", "COLUMNALIASESID"), row.get("COLUMNALIASESID"), 0));
        }
    }

    @Test
    void aSolutionIsListedUnderItsTopicWithItsLinkStatusAndTopic() throws Exception {
        TestDatabase.open();
        String title = "Reset a password " + System.nanoTime();
        WritableDataObject solution = new WritableDataObject();
        Row topic = new Row("KB_Topics");
        topic.set("TOPICNAME", "Accounts <" + title + ">");
        solution.addRow(topic);
        Row row = new Row("Solution");
        row.set("TITLE", title);
        row.set("DESCRIPTION", "<p>Open the <b>profile</b></p>");
        row.set("TOPICID", topic.get("TOPICID"));
        row.set("STATUSID", com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"));
        solution.addRow(row);
        Row info = new Row("SolutionInfo");
        info.set("SOLUTIONID", row.get("SOLUTIONID"));
        info.set("ISPUBLIC", true);
        info.set("CREATEDBY", 1L);
        solution.addRow(info);
        DataAccess.add(solution);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        // The topic's solutions only; the transformer escapes the topic, cuts the description to its text and shows the status.
        String page = admin.send("POST", "/Solutions.cc", "sdpcsrfparam=t0k3n&TopicId=" + topic.get("TOPICID"));
        String link = "AddSolution.do?submitaction=viewsolution&amp;fromListView=true&amp;solutionID=" + row.get("SOLUTIONID");
        assertTrue(page.contains("<td><a href=\"" + link + "\">" + row.get("SOLUTIONID") + "</a></td>") && page.contains("Accounts &amp;lt;" + title + "&amp;gt;")
                && page.contains("&gt;Open the profile&lt;") && page.contains("class='listapprove'") && page.contains("1 - 1 of 1"), page);
    }
}
