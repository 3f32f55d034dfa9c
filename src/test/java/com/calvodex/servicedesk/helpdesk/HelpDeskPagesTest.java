package com.calvodex.servicedesk.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The help desk's pages (Struts actions of WEB-INF/struts-config.xml) as a signed-in administrator calls them. */
class HelpDeskPagesTest {

    private static Object closingRule(String field) throws Exception {
        return DataAccess.get("TaskMandatoryFields", new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), field, QueryConstants.EQUAL))
                .getFirstValue("TaskMandatoryFields", "ISENABLED");
    }

    @Test
    void theTaskClosingRulesAreSavedAndShownAgain() throws Exception {
        TestDatabase.open();
        try {
            String saved = Webapp.get("/TaskClosingRules.do?submitaction=saveClosingRules&owner=true&worklogs=true");
            assertTrue(saved.startsWith("200 "), saved);
            assertEquals(Boolean.TRUE, closingRule("owner"));
            assertEquals(Boolean.FALSE, closingRule("group"));
            String shown = Webapp.get("/TaskClosingRules.do?submitaction=viewClosingRules");
            assertTrue(shown.contains("owner=true") && shown.contains("group=false"), shown);
        } finally {
            Webapp.get("/TaskClosingRules.do?submitaction=saveClosingRules");
        }
    }

    @Test
    void aStatusAddedOnItsPageIsOfferedAndOpenedForEditing() throws Exception {
        TestDatabase.open();
        String name = "Awaiting parts " + System.nanoTime();
        try {
            String added = Webapp.get("/StatusDef.do?name=" + name.replace(' ', '+') + "&description=parts&isPending=true&addButton=Add");
            assertTrue(added.startsWith("200 "), added);
            Long id = (Long) DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL))
                    .getFirstValue("StatusDefinition", "STATUSID");
            assertTrue(StatusUtil.getInstance().getStatusDefinition(false).containsKey(id), "the new status is not among the active ones");
            String edit = Webapp.get("/StatusDef.do?id=" + id + "&mode=edit");
            assertTrue(edit.startsWith("200 ") && edit.contains(name), edit);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL));
        }
    }

    @Test
    void theSolutionImportHandsOutItsSampleSheet() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String sample = admin.send("GET", "/ImportXLSSolution.do?operation=sampleXLS", null);
        // the workbook keeps its headers in UTF-16
        assertTrue(sample.startsWith("200 ") && sample.replace("\u0000", "").contains("Publish in Portal"), sample);
    }

    private static long insert(String sql, Object... values) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement insert = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            try (java.sql.ResultSet row = insert.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void autoCloseTurnedOnAndOffOnTheClosingRulesPageResumesAndSuspendsTheRequestAging(@TempDir Path home) throws Exception {
        TestDatabase.open();
        // The request aging as the start binds it (server/conf/scheduler.conf), alone.
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of(System.getProperty("server.home"), "conf", "task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "schedule.RequestAgingSchedule = 86400\nstart.RequestAgingSchedule = RequestAgingTemplate\n");
        Scheduler.getInstance().start(home.toFile());
        String page = "/CloseRequestFilter.do?saveButton=Save&closeOnDenialDays=0&closeOnDenialHours=0&requestAge=5&autoClose=";
        try {
            assertTrue(Webapp.get(page + "true").startsWith("200 "));
            assertEquals(3, Scheduler.getInstance().getScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate"));
            assertTrue(Webapp.get(page + "false").startsWith("200 "));
            assertEquals(4, Scheduler.getInstance().getScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate"));
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate", 4);
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", QueryConstants.EQUAL));
        }
    }

    @Test
    void autoCloseTurnedOffKeepsTheRequestAgingRunningForTheCloseOnDenial(@TempDir Path home) throws Exception {
        TestDatabase.open();
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of(System.getProperty("server.home"), "conf", "task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "schedule.RequestAgingSchedule = 86400\nstart.RequestAgingSchedule = RequestAgingTemplate\n");
        Scheduler.getInstance().start(home.toFile());
        String page = "/CloseRequestFilter.do?saveButton=Save&closeOnDenialDays=2&closeOnDenialHours=0&requestAge=5&enableCloseOnDenial=denial"
                + "&closeOnDenialComments=denied&closeOnDenialResolution=denied&autoClose=";
        try {
            assertTrue(Webapp.get(page + "true").startsWith("200 "));
            assertEquals(3, Scheduler.getInstance().getScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate"));
            assertTrue(Webapp.get(page + "false").startsWith("200 "));
            assertEquals(3, Scheduler.getInstance().getScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate"));
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus("RequestAgingSchedule", "RequestAgingTemplate", 4);
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CLOSE_REQUEST_ON_DENIAL", QueryConstants.EQUAL));
        }
    }

    @Test
    void aRequestsLastApprovalDeletedFromItsListIsMarkedDeletedWithItsHistory() throws Exception {
        TestDatabase.open();
        long request = insert("INSERT INTO WorkOrder (TITLE, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE) SELECT ?, ?, TEMPLATEID, false FROM RequestTemplate_List"
                + " WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID", "Needs approval", System.currentTimeMillis());
        long stage = System.nanoTime() % 1000000000L;
        insert("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, 1) RETURNING WORKORDERID", request);
        insert("INSERT INTO ApprovalStageMapping (APPROVAL_STAGEID, SHOWNOTESTOTECH, WORKORDERID) VALUES (?, false, ?) RETURNING APPROVAL_STAGEID", stage, request);
        long approval = insert("INSERT INTO ApprovalDetails (APPROVAL_STAGEID, EMAIL, STATUSID, ISDELETED, STAGEID) SELECT ?, 'boss@example.org', STATUSID, false, 1"
                + " FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Pending Approval' RETURNING APPROVALID", stage);

        String answer = Webapp.get("/ApprovalList.do?mode=delete&approvalId=" + approval + "&woID=" + request + "&stageId=1");
        assertEquals("200 {\"status\":\"success\"}", answer);
        assertEquals(Boolean.TRUE, DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, QueryConstants.EQUAL))
                .getFirstValue("ApprovalDetails", "ISDELETED"));
        assertEquals("boss@example.org", DataAccess.get("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), request, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "DELETEAPPROVAL", QueryConstants.EQUAL))).getFirstValue("WorkOrderHistory", "DESCRIPTION"));
    }

    @Test
    void theProductOverviewShowsTheProductAndKeepsTheQueriesSentFromIt() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=overview");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        // without the product's data in the session the action hands over to the servlet, which puts it there
        assertEquals("302 /Overview.do", admin.send("GET", "/Overview.do", null));
        String page = admin.send("GET", "/Overview.do", null);
        assertTrue(page.startsWith("200 ") && page.contains(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getBuildNumber()), page);

        String email = "overview" + System.nanoTime() + "@example.org";
        try {
            // no address to post to: kept, not posted, and the page is told so (0)
            assertEquals("200 0", admin.send("POST", "/servlet/OverviewServlet", "sdpcsrfparam=overview&action=store&businessEmail=" + email + "&requestMessage=Assets&modulesInterestedIn=Assets"));
            assertTrue(admin.send("GET", "/servlet/OverviewServlet?action=getRecentQueries&postedFlag=false", null).contains(email));
            assertTrue(!admin.send("GET", "/servlet/OverviewServlet?action=getRecentQueries&postedFlag=true", null).contains(email));
        } finally {
            DataAccess.delete("OverviewData", new Criteria(Column.getColumn("OverviewData", "TECHNICIAN_EMAIL"), email, QueryConstants.EQUAL));
        }
    }

    @Test
    void theCategoriesImportShowsTheColumnsOfTheFileUploaded() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=csi");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        // the upload is kept under the user's folder of the working directory's Attachments
        java.io.File kept = new java.io.File("Attachments");
        try {
            String mapping = admin.upload("/ImportCSI.do", "categories.csv", "Category,Sub Category,Item\nHardware,Printer,Toner\n", "sdpcsrfparam", "csi", "step", "mapfields");
            assertTrue(mapping.startsWith("200 ") && mapping.contains("<li>Sub Category</li>") && mapping.contains(">categories.csv<"), mapping);
            // a second upload of the same name is kept beside the first
            String again = admin.upload("/ImportCSI.do", "Categories.CSV", "Category\n", "sdpcsrfparam", "csi", "step", "mapfields");
            assertTrue(again.contains(">Categories(1).CSV<"), again);
        } finally {
            for (java.io.File file : org.apache.commons.io.FileUtils.listFiles(kept, null, true)) {
                if (file.getName().toLowerCase().startsWith("categories")) {
                    file.delete();
                }
            }
        }
    }

    @Test
    void theSurveysAdministrationListsTheSurveysOfATypeAndRefusesAnUnknownOne() throws Exception {
        TestDatabase.open();
        String page = Webapp.get("/SurveyListView.do");
        assertTrue(page.startsWith("200 ") && page.contains("UGLimit"), page);
        String listed = Webapp.get("/SurveyListView.do?action=getSurveyList&type=allticket");
        assertTrue(listed.startsWith("200 {"), listed);
        assertTrue(Webapp.get("/SurveyListView.do?action=getSurveyList&type=every").startsWith("400 "));
        // a template is loaded by its id: none given, nothing to answer
        assertTrue(Webapp.get("/SurveyView.do?action=loadTemplate").startsWith("204"));
        // no action named: the survey page itself
        String survey = Webapp.get("/SurveyView.do");
        assertTrue(survey.startsWith("200 ") && survey.contains("<h1>Survey</h1>"), survey);
        // the administrator's preview of a survey (FillSurveyAction)
        String preview = Webapp.get("/SurveyDetails.do?action=previewSurvey&surveyID=1");
        assertTrue(preview.startsWith("200 ") && preview.contains("id=\"survey\""), preview);
    }

    @Test
    void aSurveyAnswerFromAnUnknownLinkIsToldTheLinkIsInvalid() throws Exception {
        TestDatabase.open();
        // the answer's surveyData names no saved link (FillSurveyAction.saveSurvey)
        String saved = Webapp.get("/SurveyDetails.do?action=saveSurvey&response=%7B%22surveyData%22%3A%22nosuchkey%22%7D");
        assertTrue(saved.startsWith("200 ") && saved.contains("Invalid url"), saved);
    }

    @Test
    void theAdminClientIsOpenedOnTheAdminTab() throws Exception {
        TestDatabase.open();
        // EmberServlet keeps the user's tab and hands over to the client's page, ember/index.jsp
        String page = Webapp.get("/servlet/EmberServlet");
        assertTrue(page.startsWith("200 ") && page.contains("<h1>Admin</h1>"), page);
        assertTrue(com.adventnet.servicedesk.utils.ServiceDeskUtil.userTabMap.containsValue("Admin"));
    }

    @Test
    void anActionThatFailsSendsTheBrowserToTheErrorPage() throws Exception {
        TestDatabase.open();
        // NTLMV2Filter answers an action's exception (here a solution id that is no number) with a page that refreshes to /AuthError.jsp
        String failed = Webapp.get("/SolutionDetails.do?solID=abc");
        assertTrue(failed.startsWith("401 ") && failed.contains("URL=&#x2f;AuthError.jsp"), failed);
        String page = Webapp.get("/AuthError.jsp?ErrorMsg=Error");
        assertTrue(page.startsWith("200 ") && page.contains("You are not authorised"), page);
    }

    @Test
    void aTemplatesFieldAndFormRulesAreShownWithItsFields() throws Exception {
        TestDatabase.open();
        Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.EQUAL))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
        String page = Webapp.get("/FieldFormRules.do?action=getRulesList&module=INCIDENT&templateId=" + template);
        assertTrue(page.startsWith("200 ") && page.contains("id=\"FieldDetails\"") && page.contains("id=\"TemplateEventRules\""), page);
    }

    @Test
    void theHeadersQuickLinksAreSavedByAnAdministratorAndListedOnceTurnedOn() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=links");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String links = "{\"display_name\":\"Quick Links\",\"show_to_requesters\":\"false\",\"added_creator_link\":[{\"name\":\"Wiki\","
                    + "\"url\":\"https://wiki.example.org\",\"description\":\"The team's wiki\",\"index\":1,\"show_to_requesters\":false}]}";
            assertEquals("200 {\"status\":\"success\"}", admin.send("POST", "/CreatorLinks.do", "sdpcsrfparam=links&action=saveConfigDetails&quick_links="
                    + java.net.URLEncoder.encode(links, "UTF-8")).trim());
            // off: no links for anyone
            assertTrue(!admin.send("GET", "/CreatorLinks.do?action=getLinks", null).contains("wiki.example.org"));
            admin.send("POST", "/CreatorLinks.do", "sdpcsrfparam=links&action=saveEnableStatus&quick_links=" + java.net.URLEncoder.encode("{\"is_enabled\":\"true\"}", "UTF-8"));
            String listed = admin.send("GET", "/CreatorLinks.do?action=getLinks", null);
            assertTrue(listed.contains("\"name\":\"Wiki\"") && listed.contains("https://wiki.example.org"), listed);
        } finally {
            DataAccess.delete("CreatorLinkDetails", new Criteria(Column.getColumn("CreatorLinkDetails", "NAME"), "Wiki", QueryConstants.EQUAL));
            com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().updateGlobalConfigValue("is_enabled", "CreatorLinks", "false");
        }
    }

    @Test
    void theCIsToAssociateWithARequestAreFilteredByTypeAndSite() throws Exception {
        TestDatabase.open();
        String page = Webapp.get("/AssociateCIList.do?module=request&selectedCount=0");
        assertTrue(page.startsWith("200 ") && page.contains("id=\"module\">request<") && page.contains("id=\"showNoSiteFilter\"")
                && page.contains("id=\"selectedCount\">0<"), page);
    }

    @Test
    void aRelationshipViewsMoreInfoListsTheRequestsProblemsAndChangesOfItsCIs() throws Exception {
        TestDatabase.open();
        assertTrue(Webapp.get("/BusinessViewMoreInfo.do").contains("\"ERROR\":\"Invalid or null viewId\""));
        String info = Webapp.get("/BusinessViewMoreInfo.do?viewId=0&ciId=0");
        assertTrue(info.startsWith("200 {") && info.contains("\"baseCIData\"") && info.contains("\"otherCIData\"") && !info.contains("ERROR"), info);
    }

    @Test
    void theRequestsCustomTriggersAndMenusAreListedForTheAdministrator() throws Exception {
        TestDatabase.open();
        String triggers = Webapp.get("/RequestExternalAuto.do?action=getAutoActionListView");
        assertTrue(triggers.startsWith("200 {") && triggers.contains("ACTIIONS"), triggers);
        String menus = Webapp.get("/RequestExternalMenu.do?action=getMenuActionListView");
        assertTrue(menus.startsWith("200 {"), menus);
        String page = Webapp.get("/RequestExternalAuto.do?action=loadActionListPage");
        assertTrue(page.startsWith("200 ") && page.contains("execution_time_msg"), page);
    }

    @Test
    void requestsEditedTogetherTakeTheValuesGiven() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=bulk");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        long[] requests = new long[2];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = insert("INSERT INTO WorkOrder (TITLE, CREATEDTIME, DUEBYTIME, FR_DUETIME, TEMPLATEID, IS_CATALOG_TEMPLATE) SELECT ?, ?, -1, -1, TEMPLATEID, false"
                    + " FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID", "Bulk " + i, System.currentTimeMillis());
            insert("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, 1) RETURNING WORKORDERID", requests[i]);
            insert("INSERT INTO WorkOrderToDescription (WORKORDERID, FULLDESCRIPTION) VALUES (?, '') RETURNING WORKORDERID", requests[i]);
        }
        long template = (Long) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requests[0], QueryConstants.EQUAL)).getFirstValue("WorkOrder", "TEMPLATEID");
        long high = (Long) DataAccess.get("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), "High", QueryConstants.EQUAL)).getFirstValue("PriorityDefinition", "PRIORITYID");

        String shown = admin.send("GET", "/BulkEditRequest.do?reqIDs=" + requests[0] + "--" + template + "," + requests[1] + "--" + template, null);
        assertTrue(shown.startsWith("200 ") && shown.contains("bulkUpdate"), shown);
        String saved = admin.send("POST", "/BulkEditRequest.do", "sdpcsrfparam=bulk&bulkUpdateButton=Update&priority=" + high
                + "&requestIDs=" + requests[0] + "--" + template + "&requestIDs=" + requests[1] + "--" + template);
        assertTrue(saved.startsWith("200 "), saved);
        for (long request : requests) {
            assertEquals(high, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, QueryConstants.EQUAL))
                    .getFirstValue("WorkOrderStates", "PRIORITYID"));
        }
    }

    @Test
    void anAssetsRequestHistoryShowsTheAssetAndAnUnknownOneIsRefused() throws Exception {
        TestDatabase.open();
        long id = System.nanoTime() % 1000000000L + 5000000000L;
        com.adventnet.persistence.WritableDataObject asset = new com.adventnet.persistence.WritableDataObject();
        com.adventnet.persistence.Row resource = new com.adventnet.persistence.Row("Resources");
        resource.set("RESOURCEID", id);
        resource.set("RESOURCENAME", "Scanner " + id);
        asset.addRow(resource);
        com.adventnet.persistence.Row ci = new com.adventnet.persistence.Row("CI");
        ci.set("CIID", id);
        ci.set("CINAME", "Scanner " + id);
        ci.set("CITYPEID", DataAccess.get("CIType", (Criteria) null).getFirstValue("CIType", "TYPEID"));
        asset.addRow(ci);
        DataAccess.add(asset);
        try {
            String page = Webapp.get("/WsRequestHistory.do?wsId=" + id);
            assertTrue(page.startsWith("200 ") && page.contains("Scanner " + id) && page.contains("WsRequestListView.cc?wsId=" + id), page);
            // The link to the asset's requests opens their list (its controller reads the CI as ciid).
            String requests = Webapp.get("/" + page.replaceAll("(?s).*href=\"(WsRequestListView[^\"]*)\".*", "$1").replace("&amp;", "&"));
            assertTrue(requests.startsWith("200 "), requests);
            String unknown = Webapp.get("/WsRequestHistory.do?wsId=" + (id + 1));
            assertTrue(unknown.startsWith("200 ") && !unknown.contains("WsRequestListView.cc"), unknown);
        } finally {
            DataAccess.delete("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
            DataAccess.delete("CI", new Criteria(Column.getColumn("CI", "CIID"), id, QueryConstants.EQUAL));
        }
    }

    @Test
    void theSLAPagesListThePrioritiesAndTheServiceSLAsStayBehindTheServiceCatalogLicence() throws Exception {
        TestDatabase.open();
        String requestSLAs = Webapp.get("/SLADef.do");
        assertTrue(requestSLAs.contains("<h1>SLADef</h1>") && requestSLAs.contains("&quot;value&quot;:&quot;High&quot;"), requestSLAs);
        // the Service Catalog module is the licence's, which no start has
        String serviceSLAs = Webapp.get("/ServiceSLA.do");
        assertTrue(serviceSLAs.contains("You are not authorised to view this page"), serviceSLAs);
    }

    @Test
    void theAdministratorSavesTheTechniciansAutoAssignment() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=taa");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String saved = admin.send("POST", "/TechAutoAssignConfig.do", "sdpcsrfparam=taa&save=Save&enableTAA=false&model=Round+Robin&onlineTechsOnly=false"
                + "&whenToExec=1&taaWhileAddTo=all&allowException=false&allowExclusion=false");
        assertTrue(saved.contains("Save success") && !saved.contains("You are not authorised"), saved);
    }

    @Test
    void aBusinessRuleIsAddedWithItsDefaultNotificationsAndEditedOnItsPage() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=rule");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "Rule" + System.nanoTime();
        String added = admin.send("POST", "/BusinessRuleDef.do", "sdpcsrfparam=rule&addButton=Save&ruleName=" + name + "&description=Page");
        Criteria named = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), name, QueryConstants.EQUAL);
        Object ruleId = DataAccess.get("RuleDefinition", named).getFirstValue("RuleDefinition", "RULEID");
        try {
            assertTrue(added.contains("Add success"), added);
            // its mail's and its SMS's notifications, from the defaults
            assertEquals(2, DataAccess.get("RuleNotificationMapping", new Criteria(Column.getColumn("RuleNotificationMapping", "RULEID"), ruleId, QueryConstants.EQUAL))
                    .size("RuleNotificationMapping"));
            String edited = admin.send("POST", "/BusinessRuleDef.do", "sdpcsrfparam=rule&updateButton=Save&ruleID=" + ruleId + "&ruleName=" + name + "b&description=Page");
            assertTrue(edited.contains("Save success") && !edited.contains("Default error"), edited);
            assertTrue(DataAccess.get("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), name + "b", QueryConstants.EQUAL)).containsTable("RuleDefinition"));
        } finally { // the other tests' requests meet no rule of the page
            DataAccess.delete(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("RuleNotificationMapping", "RULEID"), ruleId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), new String[]{"BusinessRule_EMail_" + ruleId,
                    "BusinessRule_SMS_" + ruleId}, QueryConstants.IN));
        }
    }

    @Test
    void anSLAIsAddedOnItsPageWithItsEscalationAndTheOverridesLeftUnchecked() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=sla");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "SLA" + System.nanoTime();
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i <= 5; i++) {
            levels.append("&escalateAfterDays" + i + "=0&escalateAfterHours" + i + "=0&escalateAfterMinutes" + i + "=0&notifyList" + i + "=");
        }
        String saved = admin.send("POST", "/SLADef.do", "sdpcsrfparam=sla&addButton=Save&slaName=" + name + "&dueByDays=0&dueByHours=4&dueByMinutes=0"
                + "&frDueByDays=0&frDueByHours=1&frDueByMinutes=0" + levels + "&checkbox1=on&actionValues="
                + java.net.URLEncoder.encode("\"[{\\\"position\\\":1,\\\"queueid\\\":\\\"\\\",\\\"technicianid\\\":\\\"1\\\",\\\"priorityid\\\":\\\"\\\",\\\"levelid\\\":\\\"\\\"}]\"", "UTF-8"));
        assertTrue(saved.startsWith("200 "), saved);
        DataObject sla = DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLANAME"), name, QueryConstants.EQUAL));
        assertTrue(sla.containsTable("SLADefinition"), saved);
        assertEquals(Boolean.FALSE, sla.getFirstValue("SLADefinition", "OVERRIDEHOLIDAYS"));
        Object slaId = sla.getFirstValue("SLADefinition", "SLAID");
        Criteria escalations = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, QueryConstants.EQUAL);
        try {
            assertTrue(DataAccess.get("SLAEscalation", escalations).containsTable("SLAEscalation"), saved);
            String request = admin.send("POST", "/api/v3/requests", "sdpcsrfparam=sla&input_data=" + java.net.URLEncoder.encode("{\"request\":{\"subject\":\""
                    + name + "\",\"requester\":{\"name\":\"administrator\"}}}", "UTF-8"));
            assertEquals(slaId, DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), name, QueryConstants.EQUAL))
                    .getFirstValue("WorkOrder", "SLAID"), request); // the page's SLA, with no criteria, meets every request
            String shown = admin.send("GET", "/SLADef.do?id=" + slaId + "&mode=edit", null);
            assertTrue(shown.contains("slaName=" + name) && !shown.contains("Default error"), shown);
            // saved again: the organization's SLA is read with its stored query
            String edited = admin.send("POST", "/SLADef.do", "sdpcsrfparam=sla&updateButton=Save&slaID=" + slaId + "&slaName=" + name + "&dueByDays=0&dueByHours=6"
                    + "&dueByMinutes=0&frDueByDays=0&frDueByHours=1&frDueByMinutes=0" + levels + "&actionValues=" + java.net.URLEncoder.encode("\"[]\"", "UTF-8"));
            assertEquals(6L, ((Number) DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL))
                    .getFirstValue("SLADefinition", "DUEBYHOURS")).longValue(), edited);
        } finally { // the other tests' requests meet no SLA
            DataAccess.delete(escalations);
            DataAccess.delete(new Criteria(Column.getColumn("SLADefinition", "SLANAME"), name, QueryConstants.EQUAL));
        }
    }

    @Test
    void aServiceAddedFromItsPageIsRecordedAndShown() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=svc");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String name = "Service " + System.nanoTime();
        // a 1x1 GIF header, reaching Struts' form file through the security filter
        String added = admin.uploadAs("/ServiceDef.do", "serviceCatLogo", "logo.gif", "GIF89a\u0001\u0000\u0001\u0000\u0000\u0000\u0000;", "sdpcsrfparam", "svc", "from", "SCatalogList", "addButton", "Add", "saveAndAddAnother", "true", "ciName", name, "description", "Mail");
        Criteria byName = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), name, QueryConstants.EQUAL);
        DataObject service = DataAccess.get("ServiceDefinition", byName);
        Object id = service.getFirstValue("ServiceDefinition", "SERVICEID");
        try {
            assertTrue(added.contains("<dd id=\"RESULT\">SUCCESS</dd>") && String.valueOf(service.getFirstValue("ServiceDefinition", "IMAGENAME")).toLowerCase().endsWith(".gif"), added);
            String shown = Webapp.get("/ServiceDef.do?mode=edit&SERVICEID=" + id);
            assertTrue(shown.contains("SERVICENAME=" + name + ",") && shown.contains("SERVICEDESC=Mail"), shown);
        } finally {
            ServiceDefUtil.getInstance().deleteServiceCategories(new String[] { String.valueOf(id) }, false);
        }
    }

    @Test
    void aUserGroupEditedAndDeletedOnItsPageLeavesNoStoredQueryBehind() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=ug");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        int queries = DataAccess.get("SelectQuery", (Criteria) null).size("SelectQuery");
        String name = "Engineers" + System.nanoTime();
        String filter = "&userGroupName=" + name + "&criteria=4&criteria=4&condition=1&condition=1&value=Eng&value=Ops&relation=OR&relation=OR";
        admin.send("POST", "/UserGroupsDef.do", "sdpcsrfparam=ug&addButton=Save" + filter);
        Object id = DataAccess.get("UserGroups", new Criteria(Column.getColumn("UserGroups", "NAME"), name, QueryConstants.EQUAL)).getFirstValue("UserGroups", "ID");
        admin.send("POST", "/UserGroupsDef.do", "sdpcsrfparam=ug&updateButton=Save&userGroupId=" + id + filter);
        String deleted = admin.send("POST", "/UserGroupsDef.do", "sdpcsrfparam=ug&mode=delete&userGroupId=" + id);
        assertTrue(deleted.contains("<STATUS>200</STATUS>"), deleted);
        assertEquals(queries, DataAccess.get("SelectQuery", (Criteria) null).size("SelectQuery"));
    }

    @Test
    void theApprovalRemindersMailIsSavedOnItsSettingsPage() throws Exception {
        TestDatabase.open();
        Criteria reminderMail = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ApprovalReminder", QueryConstants.EQUAL);
        DataObject seeded = DataAccess.get("NotificationContent", reminderMail);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=apprremind");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            assertEquals("200 true", admin.send("POST", "/servlet/SDAjaxServlet", "sdpcsrfparam=apprremind&module=admin&action=saveApprovalReminderDesc"
                    + "&subjectVal=Approvals+waiting&tokenValue=" + java.net.URLEncoder.encode("Dear $FullName: $MyPendingApprovalLink", java.nio.charset.StandardCharsets.UTF_8)));
            DataObject saved = DataAccess.get("NotificationContent", reminderMail);
            assertEquals("Approvals waiting", saved.getFirstValue("NotificationContent", "SUBJECT"));
            assertEquals("Dear $FullName: $MyPendingApprovalLink", saved.getFirstValue("NotificationContent", "CONTENT"));
        } finally {
            com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().updateNotificationContent("ApprovalReminder",
                    (String) seeded.getFirstValue("NotificationContent", "SUBJECT"), (String) seeded.getFirstValue("NotificationContent", "CONTENT"));
        }
    }

    @Test
    void theHeadersRecentItemsGoOnPastATitlePaddedWithSpaces() throws Exception {
        TestDatabase.open();
        Object administrator = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        // the newest first: over 22 characters only by its trailing spaces (HeaderUtil.getRecentItems cuts at 22)
        String[] titles = {"Header item older", "Header item padded          "};
        DataObject rows = DataAccess.constructDataObject();
        for (int i = 0; i < titles.length; i++) {
            Row recent = new Row("RecentItems");
            recent.set("ITEMID", 9905001L + i);
            recent.set("USERID", administrator);
            recent.set("MODULENAME", "Request");
            recent.set("TITLE", titles[i]);
            recent.set("URL", "WorkOrder.do?woMode=viewWO&woID=" + (9905001L + i));
            recent.set("DATE", System.currentTimeMillis() + i);
            rows.addRow(recent);
        }
        DataAccess.add(rows);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=recent");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String items = admin.send("GET", "/servlet/SDAjaxServlet?action=GetRecentItems", null);
            assertTrue(items.contains("\"text\":\"Header item padded\"") && items.contains("\"text\":\"Header item older\""), items);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "TITLE"), "Header item*", QueryConstants.LIKE));
        }
    }

    @Test
    void theHeaderTellsTheSignedInUser() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=header");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String header = admin.send("GET", "/servlet/SDAjaxServlet?action=GetHeaderDetails", null);
        assertTrue(header.contains("\"USERNAME\":\"administrator\""), header);
    }
}
