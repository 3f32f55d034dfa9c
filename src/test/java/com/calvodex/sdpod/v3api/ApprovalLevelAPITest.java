package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

import com.adventnet.mfw.TestMailServer;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A release's approval levels through /api/v3 (ApprovalLevelHandler, ApprovalHandler, the release module's
 * ReleaseApprovalHandler, ReleaseApprovalValidator and ReleaseApprovalListener): a level of the submission stage added
 * with two approvers, one of whom is enough (a rule the release does not know refused), listed,
 * sent to him (the Approval_Release mail with his approval's link; pending; told in the release's history), approved by him (the approval and the level approved), and reset when the release comes back to that stage.
 */
class ApprovalLevelAPITest extends APIServletTestBase {

    @Test
    void aReleasesLevelIsAddedApprovedAndResetWithItsStage() throws Exception {
        Object template = DataAccess.get("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("ReleaseTemplateDetails", "TEMPLATEID");
        String title = "Release with approvals " + System.nanoTime();
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"" + title + "\",\"template\":{\"id\":\"" + template + "\"},\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
        assertEquals(201, added.code, added.body);
        String releaseId = added.json().getJSONObject("release").getString("id");
        String release = "/releases/" + releaseId;
        try {
            Object other = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL)).getFirstValue("AaaUser", "USER_ID");
            Response level = call("POST", release + "/approval_levels", "{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":\"1\"},\"rule\":{\"type\":\"percent\",\"value\":\"anyone_approves\"},"
                    + "\"approvals\":[{\"approver\":{\"id\":\"" + administrator + "\"}},{\"approver\":{\"id\":\"" + other + "\"}}]}}");
            assertEquals(201, level.code, level.body);
            JSONObject levelJSON = level.json().getJSONObject("approval_level");
            assertEquals(1L, levelJSON.getLong("level"));
            String levelPath = release + "/approval_levels/" + levelJSON.getString("id");

            Response levels = call("GET", release + "/approval_levels", null);
            assertEquals(200, levels.code, levels.body);
            assertEquals(1, levels.json().getJSONArray("approval_levels").length(), levels.body);
            assertEquals("anyone_approves", levelJSON.getJSONObject("rule").getString("value"));
            assertEquals(400, call("POST", release + "/approval_levels", "{\"approval_level\":{\"name\":\"Other\",\"stage\":{\"id\":\"1\"},\"rule\":{\"type\":\"percent\",\"value\":\"most\"}}}").code,
                    "a rule the release's validator does not know is taken");
            JSONArray approvals = call("GET", levelPath + "/approvals", "{\"list_info\":{\"sort_field\":\"id\"}}").json().getJSONArray("approvals");
            assertEquals(2, approvals.length());
            JSONObject approval = approvals.getJSONObject(0);
            assertEquals(MultiLevelApprovalUtil.to_be_sent, approval.getJSONObject("status").getLong("id"));

            TestMailServer.start();
            if (!DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), administrator, QueryConstants.EQUAL)).containsTable("AaaUserContactInfo")) {
                DataObject contact = DataAccess.constructDataObject();
                Row info = new Row("AaaContactInfo");
                info.set("EMAILID", "administrator@localhost");
                contact.addRow(info);
                Row ofUser = new Row("AaaUserContactInfo");
                ofUser.set("USER_ID", administrator);
                ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
                contact.addRow(ofUser);
                DataAccess.add(contact);
            }
            Response sent = call("PUT", levelPath + "/approvals/_send_notification", null);
            assertEquals(200, sent.code, sent.body);
            assertEquals(approval.getString("id"), sent.json().getJSONObject("approval").getJSONArray("mail_sent_success_approvals").get(0).toString());
            MimeMessage mail = TestMailServer.received("administrator@localhost", "Your approval is required for the release " + title);
            assertNotNull(mail, "the approver is not asked");
            assertTrue(GreenMailUtil.getBody(mail).contains("/ui/releases?entity_id=" + releaseId), GreenMailUtil.getBody(mail));
            Criteria sentHistory = new Criteria(Column.getColumn("ReleaseHistory", "RELEASEID"), Long.valueOf(releaseId), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ReleaseHistory", "OPERATION"), "release_approval_notification_sent", QueryConstants.EQUAL));
            assertTrue(DataAccess.get("ReleaseHistory", sentHistory).containsTable("ReleaseHistory"), "the release's history tells the approval was sent");
            assertEquals(MultiLevelApprovalUtil.pending, call("GET", levelPath + "/approvals/" + approval.getString("id"), null).json().getJSONObject("approval").getJSONObject("status").getLong("id"));

            Response approved = call("PUT", levelPath + "/approvals/" + approval.getString("id") + "/_approve", "{\"approval\":{\"comments\":\"Go ahead\"}}");
            assertEquals(200, approved.code, approved.body);
            JSONObject approvalNow = call("GET", levelPath + "/approvals/" + approval.getString("id"), null).json().getJSONObject("approval");
            assertEquals(MultiLevelApprovalUtil.approved, approvalNow.getJSONObject("status").getLong("id"));
            assertEquals("Go ahead", approvalNow.getString("comments"));
            assertEquals(MultiLevelApprovalUtil.approved, call("GET", levelPath, null).json().getJSONObject("approval_level").getJSONObject("status").getLong("id"),
                    "one approval is enough where anyone approves");
            assertEquals(400, call("PUT", levelPath + "/approvals/" + approval.getString("id") + "/_reject", null).code, "an approval acted on is taken again");

            assertEquals(200, call("PUT", release, "{\"release\":{\"stage\":{\"id\":\"2\"},\"status\":{\"id\":\"2\"}}}").code);
            Response back = call("PUT", release, "{\"release\":{\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
            assertEquals(200, back.code, back.body);
            assertTrue(call("GET", levelPath, null).json().getJSONObject("approval_level").getBoolean("deleted"), "the stage's levels are reset when the release comes back to it");
        } finally {
            call("DELETE", release, null);
            SelectQueryImpl levels = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
            levels.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
            levels.setCriteria(new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), Long.valueOf(release.substring(release.lastIndexOf('/') + 1)), QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), new DerivedColumn("LevelID", levels), QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), new DerivedColumn("LevelID", levels), QueryConstants.IN));
        }
    }
}
