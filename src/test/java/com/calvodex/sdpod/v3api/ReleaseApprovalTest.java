package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler;
import com.calvodex.servicedesk.release.listener.ReleaseApprovalListener;
import com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The release module of the multi-level approvals: MultiLevelApprovalUtil loads its handler, validator and
 * listener; a level of the release's stage is read through ReleaseApprovalLevel, its approver is asked by the
 * Approval_Release mail, and his pending approvals are those of the release's current stage.
 */
class ReleaseApprovalTest extends APIServletTestBase {

    @Test
    void aReleasesLevelIsReadMailedAndPendingInItsStage() throws Exception {
        HashMap release = MultiLevelApprovalUtil.allInstances.get("release");
        assertTrue(release.get("approval_handler") instanceof ReleaseApprovalHandler);
        assertTrue(release.get("approval_validator") instanceof ReleaseApprovalValidator);
        assertTrue(release.get("approval_listener") instanceof ReleaseApprovalListener);

        String title = "Release for approval " + System.nanoTime();
        Object template = DataAccess.get("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "ISDEFAULT"), true, QueryConstants.EQUAL)).getFirstValue("ReleaseTemplateDetails", "TEMPLATEID");
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"" + title + "\",\"template\":{\"id\":\"" + template + "\"},\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
        assertEquals(201, added.code, added.body);
        long releaseId = Long.parseLong(added.json().getJSONObject("release").getString("id"));
        Long levelId = null, approvalId = null;
        MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
        ReleaseApprovalHandler handler = ReleaseApprovalHandler.getInstance();
        try {
            DataObject levelDO = DataAccess.constructDataObject();
            Row level = new Row("ApprovalLevel");
            level.set("is_deleted", false);
            level.set("level", 1L);
            level.set("status_id", MultiLevelApprovalUtil.pending);
            levelDO.addRow(level);
            levelId = (Long) DataAccess.add(levelDO).getFirstValue("ApprovalLevel", "id");
            DataObject mapping = DataAccess.constructDataObject();
            Row map = new Row("ReleaseApprovalLevel");
            map.set("EntityID", releaseId);
            map.set("LevelID", levelId);
            map.set("StageID", 1L);
            mapping.addRow(map);
            Row approval = new Row("ApprovalDetails");
            approval.set("approval_level_id", levelId);
            approval.set("APPROVERID", administrator);
            approval.set("STATUSID", MultiLevelApprovalUtil.pending);
            approval.set("ISDELETED", false);
            mapping.addRow(approval);
            approvalId = (Long) DataAccess.add(mapping).getFirstValue("ApprovalDetails", "APPROVALID");

            DataObject levels = DataAccessUtil.getInstance().get(mla.getApprovalLevelSelectQuery(mla.getLevelIdsDerivedColumn(releaseId, "release", 1L, null), "*"));
            assertEquals(levelId, levels.getFirstValue("ApprovalLevel", "id"));
            assertTrue(DataAccessUtil.getInstance().get(mla.getApprovalLevelSelectQuery(mla.getLevelIdsDerivedColumn(releaseId, "release", 2L, null), "*")).isEmpty());
            APIRequest request = APIRequest.getInstance(null, null, true, EntityOperation.GET, false, false, administrator);
            APIContext.setAPIrequest(request);
            request.setTransientValue("approval_module", "release");
            assertEquals(1L, mla.getStageIdFromDB(levelId));

            JSONObject mail = handler.getNotificationJSON(releaseId, administrator);
            assertTrue(mail.getString("title").contains(title), mail.toString());
            String[] contents = handler.replaceApprovalLink(mail.getString("description"), releaseId, "release", administrator, null, approvalId);
            assertTrue(contents[0].contains("/ui/releases?entity_id=" + releaseId), contents[0]);

            Criteria mine = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), administrator, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
            assertEquals(approvalId, pendingApproval(handler.getModuleCriteriaForAllApprovals(mine, "my_pending_approvals")));
            UpdateQueryImpl toStage2 = new UpdateQueryImpl("ReleaseApprovalLevel");
            toStage2.setUpdateColumn("StageID", 2L);
            toStage2.setCriteria(new Criteria(Column.getColumn("ReleaseApprovalLevel", "LevelID"), levelId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().update(toStage2);
            assertEquals(null, pendingApproval(handler.getModuleCriteriaForAllApprovals(mine, "my_pending_approvals")), "a level of a stage the release is not in is pending");
            assertFalse(handler.canUserApprove());
        } finally {
            APIContext.removeAPIRequest();
            if (levelId != null) {
                DataAccess.delete("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
                DataAccess.delete("ReleaseApprovalLevel", new Criteria(Column.getColumn("ReleaseApprovalLevel", "LevelID"), levelId, QueryConstants.EQUAL));
                DataAccess.delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
            }
            assertEquals(200, call("DELETE", "/releases/" + releaseId, null).code);
        }
    }

    private static Long pendingApproval(Criteria criteria) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.setCriteria(criteria);
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("ApprovalDetails", "APPROVALID");
    }
}
