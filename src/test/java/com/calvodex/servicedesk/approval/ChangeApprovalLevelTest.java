package com.calvodex.servicedesk.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.transformer.ChangeApprovalTransformer;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The change module of the multi-level approvals: MultiLevelApprovalUtil loads its classes at start, and a level that
 * a change's trigger adds for the change's stage (ChangeOldUIUtil) is read back through the change's mapping table
 * and stage column, current in the change's stage only (change id 9913001).
 */
class ChangeApprovalLevelTest {

    @Test
    void aChangesLevelIsAddedForItsStageAndReadThroughTheChangeModule() throws Exception {
        TestDatabase.open();
        HashMap change = MultiLevelApprovalUtil.allInstances.get("change");
        assertTrue(change.get("approval_handler") instanceof ChangeApprovalHandler);
        assertTrue(change.get("approval_validator") instanceof ChangeApprovalValidator);
        assertTrue(change.get("approval_transformer") instanceof ChangeApprovalTransformer);
        assertTrue(change.get("approval_listener") instanceof ChangeApprovalListener);

        long changeId = 9913001L, stageId = 9913002L, otherStage = 9913003L;
        Long approver = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID");
        Criteria ofChange = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
        DataObject details = DataAccess.constructDataObject();
        Row row = new Row("ChangeDetails");
        row.set("CHANGEID", changeId);
        row.set("TITLE", "i13b change with an approval level");
        row.set("WFSTAGEID", stageId);
        details.addRow(row);
        DataAccess.add(details);
        MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
        try {
            ChangeOldUIUtil.getInstance().addApprovalViaTrigger(changeId, new ArrayList<String>(Collections.singletonList(approver.toString())), approver);

            DerivedColumn ofStage = mla.getLevelIdsDerivedColumn(changeId, "change", stageId, null);
            DataObject levels = DataAccessUtil.getInstance().get(mla.getApprovalLevelSelectQuery(ofStage, "*"));
            assertEquals(1, levels.size("ApprovalLevel"));
            Long levelId = (Long) levels.getFirstValue("ApprovalLevel", "id");
            assertEquals(MultiLevelApprovalUtil.to_be_sent, levels.getFirstValue("ApprovalLevel", "status_id"));
            DataObject approvals = mla.getApprovalLevelWithApprovalsReminderDO(ofStage, true, true);
            assertEquals(approver, approvals.getFirstValue("ApprovalDetails", "APPROVERID"));
            assertTrue(DataAccessUtil.getInstance().get(mla.getApprovalLevelSelectQuery(mla.getLevelIdsDerivedColumn(changeId, "change", otherStage, null), "*")).isEmpty());

            APIRequest request = APIRequest.getInstance(null, null, true, EntityOperation.GET, false, false, approver);
            request.setTransientValue("approval_module", "change");
            request.setTransientValue("stageid", stageId);
            APIContext.setAPIrequest(request);
            assertEquals(stageId, mla.getStageIdFromDB(levelId));
            assertTrue(mla.isCurrentLevel(request, changeId, levelId, "change", false));
            request.setTransientValue("stageid", otherStage);
            assertFalse(mla.isCurrentLevel(request, changeId, levelId, "change", false), "a stage the change is not in has a current level");
        } finally {
            APIContext.removeAPIRequest();
            ArrayList<Object> levelIds = new ArrayList<Object>();
            DataObject mappings = DataAccess.get("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL));
            mappings.getRows("Change_ApprovalLevel").forEachRemaining(mapping -> levelIds.add(((Row) mapping).get("LevelID")));
            if (!levelIds.isEmpty()) {
                DataAccess.delete("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN));
                DataAccess.delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), QueryConstants.IN));
            }
            DataAccess.delete("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL));
            DataAccess.delete("ChangeDetails", ofChange);
        }
    }
}
