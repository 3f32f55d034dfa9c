package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A request's own pages as the administrator signed in: added at /WorkOrder.do (WorkOrderAction), shown and printed;
 * copied (/CopyWorkOrder.do); linked to another and the link taken off (/LinkRequest.do, /RemoveRequestLink.do); its
 * time entries added and listed (/WorkLogListView.cc), one edited and deleted (/WorkLogAction.do).
 */
class RequestPagesTest {

    private static final String TITLE = "RequestPagesTest ";
    private Webapp.Session admin;

    @BeforeEach
    void signIn() throws Exception {
        TestDatabase.open();
        removeRequests();
        admin = new Webapp.Session("sdpcsrfcookie=reqpages");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
    }

    @AfterEach
    void removeRequests() throws Exception {
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE + "*", QueryConstants.LIKE));
    }

    @Test
    void aRequestAddedOnItsPageIsShownAndPrinted() throws Exception {
        long woId = add("monitor flickers");
        String shown = admin.send("GET", "/WorkOrder.do?woMode=viewWO&woID=" + woId, null);
        assertTrue(shown.startsWith("200 ") && shown.contains(TITLE + "monitor flickers"), shown);
        // A reply without attachments, recorded as the mail job records it; the printed page lists the conversations.
        Long requester = (Long) DataAccess.get("WorkOrder", byId("WorkOrder", woId)).getFirstValue("WorkOrder", "REQUESTERID");
        Long reply = NotificationFactory.getInstance().populateNotificationTable(requester, requester, "Re: monitor", "on its way",
                "REQREPLY", null, "administrator@localhost", null, null, null);
        HdServiceDeskUtil.getInstance().populateNotifyWO(reply, woId, "REQREPLY", false);
        // And the requester's own mail on the thread, a conversation without attachments (RequestMailUtil.addConversation).
        HashMap<String, Object> mail = new HashMap<>(Map.of("PARENTWOID", woId, "REQUESTERID", requester, "TITLE", "Re: monitor", "DESCRIPTION", "still flickers", "ISPUBLIC", true));
        WorkOrderUtil.getInstance().addConversationEntries(mail);
        // And the mail that tells of an approval's outcome (ApprovalUtil.updateApprovalDetails).
        TestMailServer.start();
        ApprovalUtil.getInstance().sendNotification(woId, "administrator@localhost", "Approved", "approved", requester, null, "APPR_NOT", "Request");
        String printed = admin.send("GET", "/WorkOrder.do?woMode=printWO&woID=" + woId, null);
        assertTrue(printed.startsWith("200 ") && printed.contains("<h1>Request Details</h1>") && printed.contains("woFieldDetails"), printed);
        // The technician's print of all the mails, the approval's among them.
        String all = admin.send("GET", "/WorkOrder.do?woMode=printWO&converMode=AllReplies&woID=" + woId, null);
        assertTrue(all.startsWith("200 ") && all.contains("<h1>Request Details</h1>") && all.contains("woFieldDetails"), all);
    }

    @Test
    void aRequestSentForApprovalIsApprovedByTheApproversAnswer() throws Exception {
        long woId = add("new laptop");
        String approver = "boss" + woId + "@approvers.test";
        DataObject rows = DataAccess.constructDataObject();
        com.adventnet.persistence.Row user = new com.adventnet.persistence.Row("AaaUser");
        user.set("FIRST_NAME", "Boss " + woId);
        rows.addRow(user);
        com.adventnet.persistence.Row info = new com.adventnet.persistence.Row("AaaContactInfo");
        info.set("EMAILID", approver);
        rows.addRow(info);
        com.adventnet.persistence.Row ofUser = new com.adventnet.persistence.Row("AaaUserContactInfo");
        ofUser.set("USER_ID", user.get("USER_ID"));
        ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
        rows.addRow(ofUser);
        DataAccess.add(rows);
        TestMailServer.start();
        // As a workflow's approval action sends it (RequestApprovalActionDispatcher) for the signed-in administrator, to an
        // approver with an address.
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID"));
        credential.setLoginName("administrator");
        AuthUtil.setUserCredential(credential);
        try {
            HashMap<String, Object> details = new HashMap<>(Map.of("TO", approver, "SUBJECT", "Approve request " + woId,
                    "DESCRIPTION", "Approve it: $ApprovalLink", "ITEMID", Long.toString(woId), "contentType", "text/plain", "userID", 1L, "SENDNOTIFICATION", "true"));
            details.put("USER_IDS", user.get("USER_ID").toString());
            ApprovalUtil.getInstance().submitForApproval(details, "Request", true);
            assertTrue(TestMailServer.received("approvers.test", "Approve request " + woId) != null, "no approval mail");
            ApprovalUtil approvals = ApprovalUtil.getInstance();
            assertEquals(approvals.getApprStatusId("Pending Approval"), approvals.getApprovalStatus(woId));
            // The approver's answer as the approval mail's handler takes it (ApprovalMailHandler.processApproval).
            ApprovalBean answer = new ApprovalBean();
            answer.setApprovalId(DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), approver, QueryConstants.EQUAL))
                    .getFirstValue("ApprovalDetails", "APPROVALID").toString());
            answer.setModule("Request");
            answer.setApprovalAction("Approve");
            answer.setComment("fine");
            answer.setApprovedBy(user.get("USER_ID").toString());
            WorkOrderUtil.getInstance().updateApprovalDetails(answer, answer.getEntityId(), answer.getModule());
            assertEquals(approvals.getApprStatusId("Approved"), approvals.getApprovalStatus(woId));
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    @Test
    void aCopyIsANewRequestAndTheOriginalKeepsItsState() throws Exception {
        long woId = add("keyboard missing keys");
        String copied = admin.send("POST", "/CopyWorkOrder.do", "workOrderID=" + woId + "&submitCopy=Copy&noOfCopies=1&sdpcsrfparam=reqpages");
        assertTrue(copied.startsWith("200 "), copied);
        List<Long> ids = ids("keyboard missing keys");
        assertEquals(2, ids.size());
        for (long id : ids) {
            assertFalse(DataAccess.get("WorkOrderToDescription", byId("WorkOrderToDescription", id)).isEmpty(), "description of " + id);
            assertFalse(DataAccess.get("WorkOrderStates", byId("WorkOrderStates", id)).isEmpty(), "states of " + id);
        }
    }

    @Test
    void aRequestWhoseSlaIsNoLongerDefinedIsCopied() throws Exception {
        long woId = add("screen cracked");
        DataObject wo = DataAccess.get("WorkOrder", byId("WorkOrder", woId));
        wo.set("WorkOrder", "SLAID", 9905201L);
        DataAccess.update(wo);
        admin.send("POST", "/CopyWorkOrder.do", "workOrderID=" + woId + "&submitCopy=Copy&noOfCopies=1&sdpcsrfparam=reqpages");
        assertEquals(2, ids("screen cracked").size());
    }

    @Test
    void aLinkedRequestIsUnlinkedAndTheParentHasNoLinkLeft() throws Exception {
        long parent = add("mail is slow");
        long child = add("mail is slow again");
        String linked = admin.send("POST", "/LinkRequest.do", "parentId=" + parent + "&Submit=submit&childId=" + child
                + "&linkRequestComment=same&sdpcsrfparam=reqpages");
        assertTrue(linked.startsWith("200 "), linked);
        assertEquals(parent, states(child).getFirstValue("WorkOrderStates", "LINKEDWORKORDERID"));
        assertEquals(true, states(parent).getFirstValue("WorkOrderStates", "HASLINKEDREQUEST"));
        String removed = admin.send("POST", "/RemoveRequestLink.do", "parentId=" + parent + "&removeLink=Remove&childId=" + child
                + "&sdpcsrfparam=reqpages");
        assertTrue(removed.startsWith("200 ") && removed.contains("Success"), removed);
        assertNull(states(child).getFirstValue("WorkOrderStates", "LINKEDWORKORDERID"));
        assertEquals(false, states(parent).getFirstValue("WorkOrderStates", "HASLINKEDREQUEST"));
    }

    @Test
    void theLinkPageOfAViewNotInTheViewListIsShownWithoutATitle() throws Exception {
        long woId = add("printer jams");
        String page = admin.send("GET", "/LinkRequest.do?woID=" + woId + "&viewType=No_Such_View", null);
        assertTrue(page.startsWith("200 ") && !page.contains("id=\"ViewTitle\""), page);
    }

    @Test
    void aTimeEntryIsAddedEditedAndDeleted() throws Exception {
        long woId = add("laptop battery");
        long end = System.currentTimeMillis();
        String entry = "associatedEntity=request&associatedEntityID=" + woId + "&request=" + woId + "&technicianid="
                + DataAccess.get("WorkOrder", byId("WorkOrder", woId)).getFirstValue("WorkOrder", "REQUESTERID")
                + "&ts_endtime=" + end + "&tech_charge=10&other_charge=0&sdpcsrfparam=reqpages";
        String added = admin.send("POST", "/WorkLogAction.do", "submitaction=AddNew&ts_starttime=" + (end - 3600000L)
                + "&description=new+battery&" + entry);
        assertTrue(added.contains("sdp.worklog.addnew.successmessage"), added);
        String another = admin.send("POST", "/WorkLogAction.do", "submitaction=AddNew&ts_starttime=" + (end - 600000L)
                + "&description=spare+battery&" + entry);
        assertTrue(another.contains("sdp.worklog.addnew.successmessage"), another);
        String listed = admin.send("GET", "/WorkLogListView.cc?associatedEntity=request&associatedEntityID=" + woId, null);
        assertTrue(listed.startsWith("200 ") && listed.contains("new battery") && listed.contains("spare battery"), listed);
        Object chargeId = DataAccess.get("WorkOrderToCharge", byId("WorkOrderToCharge", woId)).getFirstValue("WorkOrderToCharge", "CHARGEID");
        String edited = admin.send("POST", "/WorkLogAction.do", "submitaction=UpdateWorkLog&chargeid=" + chargeId + "&ts_starttime="
                + (end - 7200000L) + "&description=two+batteries&" + entry);
        assertTrue(edited.contains("sdp.worklog.update.successmessage"), edited);
        DataObject charge = DataAccess.get("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL));
        assertEquals("two batteries", charge.getFirstValue("ChargesTable", "DESCRIPTION"));
        String deleted = admin.send("POST", "/WorkLogAction.do", "submitaction=DeleteWorkLog&checkbox=" + chargeId + "&" + entry);
        assertTrue(deleted.contains("sdp.worklog.delete.successmessage"), deleted);
        assertTrue(DataAccess.get("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL)).isEmpty());
    }

    @Test
    void anOnHoldScheduleWithoutCommentsIsStored() throws Exception {
        long woId = add("printer jam");
        Object open = states(woId).getFirstValue("WorkOrderStates", "STATUSID");
        try {
            String saved = admin.send("POST", "/CompleteRequest.do", "requestinprogress=true&selectedStatus=" + open + "&date1="
                    + (System.currentTimeMillis() + 3600000L) + "&woID=" + woId + "&sdpcsrfparam=reqpages");
            assertTrue(saved.startsWith("302 /WorkOrder.do?woMode=viewWO&woID=" + woId), saved);
            assertEquals(open, DataAccess.get("ONHOLDSCHEDULER", byId("ONHOLDSCHEDULER", woId)).getFirstValue("ONHOLDSCHEDULER", "CHANGESTATUSID"));
        } finally {
            DataAccess.delete(byId("ONHOLDSCHEDULER", woId));
        }
    }

    @Test
    void aRequestIsClosedWithItsResolution() throws Exception {
        long woId = add("cable loose");
        Object closed = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Closed", QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
        admin.send("POST", "/RequestResolution.do", "woID=" + woId + "&woStatus=" + closed + "&resolution=Replaced+the+cable&addResolutionButton=Save&sdpcsrfparam=reqpages");
        assertEquals(closed, states(woId).getFirstValue("WorkOrderStates", "STATUSID"));
    }

    @Test
    void aResolutionDeletesOnlyItsOwnAttachments() throws Exception {
        long mine = add("fan noisy");
        long other = add("fan rattles");
        admin.send("POST", "/RequestResolution.do", "woID=" + other + "&resolution=Oiled+it&addResolutionButton=Save&attach=oil.txt&attSize=3&sdpcsrfparam=reqpages");
        Object attachment = AttachmentUtil.getInstance().getAttachments("WOResolution", other).keys().nextElement();
        admin.send("POST", "/RequestResolution.do", "woID=" + mine + "&resolution=Cleaned+it&addResolutionButton=Save&toBeDeleted=" + attachment + "&sdpcsrfparam=reqpages");
        assertEquals(false, DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachment, QueryConstants.EQUAL))
                .getFirstValue("SDeskAttachment", "ISDELETED"));
    }

    @Test
    void aTechnicianCopiesNoRequestOutsideHisScope() throws Exception {
        long woId = add("dock not charging");
        // Another's request: neither raised by, assigned to, nor last edited by the administrator.
        DataObject wo = DataAccess.get("WorkOrder", byId("WorkOrder", woId));
        wo.set("WorkOrder", "REQUESTERID", 1L);
        DataAccess.update(wo);
        DataObject woStates = states(woId);
        woStates.set("WorkOrderStates", "OWNERID", null);
        woStates.set("WorkOrderStates", "EDITORID", 1L);
        DataAccess.update(woStates);
        String role = " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID, AaaRole r WHERE l.NAME = 'administrator' AND r.NAME = ";
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            // The administrator as a technician who sees only the requests he raised or is assigned.
            st.executeUpdate("INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'ViewScopedReq' FROM AaaRole");
            st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID" + role + "'ViewScopedReq'");
            st.executeUpdate("DELETE FROM AaaAuthorizedRole WHERE (ACCOUNT_ID, ROLE_ID) IN (SELECT a.ACCOUNT_ID, r.ROLE_ID" + role + "'SDAdmin')");
            try {
                Webapp.Session tech = new Webapp.Session("sdpcsrfcookie=reqpages");
                tech.send("GET", "/Login.jsp", null);
                tech.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
                tech.send("POST", "/CopyWorkOrder.do", "workOrderID=" + woId + "&submitCopy=Copy&noOfCopies=1&sdpcsrfparam=reqpages");
                assertEquals(1, ids("dock not charging").size());
            } finally {
                st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID" + role + "'SDAdmin'");
                st.executeUpdate("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'ViewScopedReq')");
                st.executeUpdate("DELETE FROM AaaRole WHERE NAME = 'ViewScopedReq'");
            }
        }
    }

    private long add(String subject) throws Exception {
        Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
        Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request",
                QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        String added = admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + (TITLE + subject).replace(' ', '+')
                + "&description=as+it+says&reqTemplate=" + template + "&status=" + open + "&sdpcsrfparam=reqpages");
        assertTrue(added.startsWith("302 /WorkOrder.do?woMode=viewWO&woID=") || added.contains("id=\"operationState\">success<"), added);
        List<Long> ids = ids(subject);
        assertNotEquals(0, ids.size());
        return ids.get(ids.size() - 1);
    }

    private static List<Long> ids(String subject) throws Exception {
        DataObject requests = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), TITLE + subject, QueryConstants.EQUAL));
        List<Long> ids = new ArrayList<>();
        for (Iterator<?> rows = requests.getRows("WorkOrder"); rows.hasNext();) {
            ids.add((Long) ((com.adventnet.persistence.Row) rows.next()).get("WORKORDERID"));
        }
        ids.sort(null);
        return ids;
    }

    private static DataObject states(long woId) throws Exception {
        return DataAccess.get("WorkOrderStates", byId("WorkOrderStates", woId));
    }

    private static Criteria byId(String table, long woId) {
        return new Criteria(Column.getColumn(table, "WORKORDERID"), woId, QueryConstants.EQUAL);
    }
}
