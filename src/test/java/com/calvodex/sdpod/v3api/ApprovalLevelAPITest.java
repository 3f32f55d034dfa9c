package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A release's approval levels through /api/v3 (ApprovalLevelHandler, ApprovalHandler, the release module's
 * ReleaseApprovalHandler and ReleaseApprovalListener): a level of the submission stage added with its approver, listed,
 * approved by him (the approval and the level approved), and reset when the release comes back to that stage.
 */
class ApprovalLevelAPITest extends APIServletTestBase {

    @Test
    void aReleasesLevelIsAddedApprovedAndResetWithItsStage() throws Exception {
        Object template = DataAccess.get("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("ReleaseTemplateDetails", "TEMPLATEID");
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Release with approvals " + System.nanoTime() + "\",\"template\":{\"id\":\"" + template + "\"},\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
        assertEquals(201, added.code, added.body);
        String release = "/releases/" + added.json().getJSONObject("release").getString("id");
        try {
            Response level = call("POST", release + "/approval_levels", "{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":\"1\"},\"approvals\":[{\"approver\":{\"id\":\"" + administrator + "\"}}]}}");
            assertEquals(201, level.code, level.body);
            JSONObject levelJSON = level.json().getJSONObject("approval_level");
            assertEquals(1L, levelJSON.getLong("level"));
            String levelPath = release + "/approval_levels/" + levelJSON.getString("id");

            Response levels = call("GET", release + "/approval_levels", null);
            assertEquals(200, levels.code, levels.body);
            assertEquals(1, levels.json().getJSONArray("approval_levels").length(), levels.body);
            JSONArray approvals = call("GET", levelPath + "/approvals", null).json().getJSONArray("approvals");
            assertEquals(1, approvals.length());
            JSONObject approval = approvals.getJSONObject(0);
            assertEquals(MultiLevelApprovalUtil.to_be_sent, approval.getJSONObject("status").getLong("id"));

            Response approved = call("PUT", levelPath + "/approvals/" + approval.getString("id") + "/_approve", "{\"approval\":{\"comments\":\"Go ahead\"}}");
            assertEquals(200, approved.code, approved.body);
            JSONObject approvalNow = call("GET", levelPath + "/approvals/" + approval.getString("id"), null).json().getJSONObject("approval");
            assertEquals(MultiLevelApprovalUtil.approved, approvalNow.getJSONObject("status").getLong("id"));
            assertEquals("Go ahead", approvalNow.getString("comments"));
            assertEquals(MultiLevelApprovalUtil.approved, call("GET", levelPath, null).json().getJSONObject("approval_level").getJSONObject("status").getLong("id"));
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
            DataAccess.delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), new DerivedColumn("LevelID", levels), QueryConstants.IN));
        }
    }
}
