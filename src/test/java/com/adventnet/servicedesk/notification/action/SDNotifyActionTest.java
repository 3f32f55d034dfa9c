package com.adventnet.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * /SDNotify.do (SDNotifyAction) for a request: a forward sent with the paths of the files it carries along, and the
 * deletion of a draft.
 */
class SDNotifyActionTest {

    @Test
    void aForwardCarriesNoFileFromOutsideTheAttachments() throws Exception {
        TestMailServer.start();
        String title = "SDNotifyActionTest " + System.nanoTime();
        File notes = new File("target", "notes" + System.nanoTime() + ".txt");
        Files.writeString(notes.toPath(), "kept outside the attachments");
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=sdnotify");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request",
                    QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
            Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                    .getFirstValue("StatusDefinition", "STATUSID");
            admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&description=as+it+says&reqTemplate=" + template + "&status=" + open + "&sdpcsrfparam=sdnotify");
            Object woId = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL))
                    .getFirstValue("WorkOrder", "WORKORDERID");
            admin.send("POST", "/SDNotify.do", "send=Send&notifyModule=Request&module=Request&notifyTo=REQFORWARD&notifyType=REQFORWARD&id=" + woId
                    + "&orgReqIDStr=" + woId + "&to=forward@localhost&subject=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&desc=see+attached&contentType=text/html&existingFilePaths="
                    + URLEncoder.encode(notes.getAbsolutePath(), StandardCharsets.UTF_8) + "&sdpcsrfparam=sdnotify");
            MimeMessage mail = TestMailServer.received("forward@localhost", title);
            assertNotNull(mail);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            mail.writeTo(raw);
            assertFalse(raw.toString(StandardCharsets.UTF_8).contains(notes.getName()), raw.toString(StandardCharsets.UTF_8));
        } finally {
            notes.delete();
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL));
        }
    }

    @Test
    void aTechnicianDeletesHisOwnDraftButNotAnotherUsers() throws Exception {
        String title = "SDNotifyActionTest draft " + System.nanoTime();
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=sdnotify");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            Object template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request",
                    QueryConstants.EQUAL)).getFirstValue("RequestTemplate_List", "TEMPLATEID");
            Object open = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), "Open", QueryConstants.EQUAL))
                    .getFirstValue("StatusDefinition", "STATUSID");
            admin.send("POST", "/WorkOrder.do", "addWO=addWO&reqName=administrator&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&description=as+it+says&reqTemplate=" + template + "&status=" + open + "&sdpcsrfparam=sdnotify");
            Object woId = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL))
                    .getFirstValue("WorkOrder", "WORKORDERID");
            Object adminId = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                    .getFirstValue("AaaLogin", "USER_ID");
            admin.send("POST", "/SDNotify.do", "draft=true&woID=" + woId + "&userID=" + adminId + "&to=bob@localhost&sub=mine&desc=mine&sdpcsrfparam=sdnotify");
            Object own = DataAccess.get("Drafts_Notification", new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woId, QueryConstants.EQUAL))
                    .getFirstValue("Drafts_Notification", "DRAFTID");
            assertNotNull(own);
            DataObject others = DataAccess.constructDataObject();
            Row draft = new Row("Drafts");
            draft.set("SUBJECT", "not his");
            others.addRow(draft);
            Row ofUser = new Row("Drafts_Notification");
            ofUser.set("DRAFTID", draft.get("DRAFTID"));
            ofUser.set("WORKORDERID", woId);
            ofUser.set("USERID", 1L);
            others.addRow(ofUser);
            Object another = DataAccess.add(others).getFirstValue("Drafts", "DRAFTID");
            admin.send("POST", "/SDNotify.do", "deleteDraft=" + another + "&woID=" + woId + "&sdpcsrfparam=sdnotify");
            admin.send("POST", "/SDNotify.do", "deleteDraft=" + own + "&woID=" + woId + "&sdpcsrfparam=sdnotify");
            assertFalse(DataAccess.get("Drafts", new Criteria(Column.getColumn("Drafts", "DRAFTID"), another, QueryConstants.EQUAL)).isEmpty());
            assertTrue(DataAccess.get("Drafts", new Criteria(Column.getColumn("Drafts", "DRAFTID"), own, QueryConstants.EQUAL)).isEmpty());
        } finally {
            DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL));
        }
    }
}
