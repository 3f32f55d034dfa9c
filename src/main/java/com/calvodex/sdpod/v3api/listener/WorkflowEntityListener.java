/*
 * Guards and follows up workflow changes for the change and release modules. Before a delete it
 * refuses to remove the default workflow. After a write it handles the switch to ONLY_WF_STAGES,
 * writes history rows when the workflow is marked inactive, and detaches inactive workflows from
 * templates. It ends every after-write event with a user audit entry. A release switch stores the
 * removed stages as the request transient value REMOVED_STAGES_LIST, which the later branch reads
 * to schedule follow-up work.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkflowEntityListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Only the delete event is checked, using the stored bean's is_default flag; the throw
        // with code 4002 stops the delete before the database is touched.
        if (EventType.DELETE.equals(event.getType()) && event.old_ro_beanobj.optBoolean("is_default")) {
            throw new SDPAPIException("sdp.admin.workflow.defaultworkflowdelete",4002);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        // On delete there is no new bean, so the module name and later the audit name come from
        // the old read-only bean.
        String entityName=WorkflowUtil.getModule((WorkflowBean) (event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj));
        String allowed_stages_config = event.new_beanobj != null ? (String)event.new_beanobj.get("allowed_stages_config") : null;
        if (EventType.UPDATE.equals(event.getType())) {
            // True only when this update changed allowed_stages_config and its new value is
            // ONLY_WF_STAGES; updates that keep the setting unchanged skip this block.
            boolean isSetToOnlyWFStagesSetting = event.differingValues.containsKey("allowed_stages_config") && event.differingValues.get("allowed_stages_config").getNewValue().equals("ONLY_WF_STAGES");
            if (isSetToOnlyWFStagesSetting) {
                if(entityName.equals("change")){
                    WorkflowBean workflow = (WorkflowBean) event.new_beanobj;
                    ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(workflow.getId(),workflow);
                }else if(entityName.equals("release")){
                    // For release workflows, stages that conflict between the old and new workflow
                    // are collected as parallel id and name lists. They are kept on the request so
                    // the scheduling branch below can act on them in the same call.
                    ArrayList<Long> conflictingStages = ReleaseUtil.getInstance().getConflictingStages((WorkflowBean) event.old_ro_beanobj, (WorkflowBean) event.new_beanobj);
                    ArrayList<String> conflictingStageNames = (ArrayList) ReleaseUtil.getInstance().getStageNames(conflictingStages);
                    Map<String, ArrayList> stageDetails = new HashMap();
                    stageDetails.put("id", conflictingStages);
                    stageDetails.put("name", conflictingStageNames);
                    event.request.setTransientValue("REMOVED_STAGES_LIST", stageDetails);
                }
            }
            // Marking a workflow inactive is audited by hand: a history row for an edit by the
            // current user at the current time, plus a diff row for the entity's inactive field,
            // added to the loaded Workflow data object and saved in one update.
            if (event.isMarkedAsDeleted()) {
                Entity workflowEntity = event.getEntity();
                SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Workflow"));
                sqlImpl.addSelectColumn(Column.getColumn("Workflow", "*"));
                sqlImpl.setCriteria(new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), event.request.entityId, QueryConstants.EQUAL));
                DataObject workflowDO = DataAccessUtil.getInstance().get(sqlImpl);
                Row historyRow = new Row(workflowEntity.getHistoryTable());
                historyRow.set("OPERATION", "edit");
                historyRow.set("OPERATIONOWNERID", event.request.userId);
                historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
                historyRow.set(workflowEntity.getHistoryFKCol(), event.request.entityId);
                workflowDO.addRow(historyRow);
                FieldDiff fieldDiff = event.differingValues.get(APIFrameworkUtil.getInactiveField(workflowEntity).getName());
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Row diffRow = new Row(workflowEntity.getHistoryDiffTable());
                diffRow.set("COLUMNNAME", fieldOrColName);
                diffRow.set("PREV_VALUE", oldVal);
                diffRow.set("CURRENT_VALUE", newVal);
                // The diff row reuses the history row's HISTORYID so both rows are stored as one
                // linked history entry.
                diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                workflowDO.addRow(diffRow);
                DataAccessUtil.getInstance().update(workflowDO);
            } else if (allowed_stages_config.equals("ONLY_WF_STAGES") && (event.request.getTransientValue("REMOVED_STAGES_LIST")) != null) {
                // Reached only on updates that do not mark the workflow inactive, when the stored
                // setting is ONLY_WF_STAGES and a removed-stage map is present on the request.
                WorkflowUtil.getInstance(entityName).scheduleJobOnRemovedStagesOperations(event.request.entityId,(Map<String, ArrayList>) event.request.getTransientValue("REMOVED_STAGES_LIST"));
            }
        }
        // Any event that marks the workflow inactive also clears it from the templates that
        // reference it.
        if (event.isMarkedAsDeleted()) {
            handleInactiveWorkflowForTemplate(event.old_ro_beanobj.getId(),entityName);
        }
        JSONObject userAudit = new JSONObject();
        String userAuditAction = EntityOperation.getOperationForMethod(event.request.operation.getHttpMethod()).toString();
        // A bulk operation takes the id of the entity being processed from the input. An add takes
        // the id assigned to the new bean. Every other operation uses the id in the request path.
        Long moduleId = event.request.isBulkOperation() ? event.request.inputData.getCurrentEntityID(): "ADD".equals(userAuditAction) ? event.new_beanobj.getId() : event.request.entityId;
        String wfName = (event.new_beanobj!=null) ? event.new_beanobj.getString("name"): event.old_ro_beanobj.getString("name");
        // A transient duplicate value on the request turns the audited action into copy instead of
        // the HTTP-derived operation.
        userAudit.put("action", (event.request.getTransientValue("duplicate") != null) ? "copy" : userAuditAction );
        userAudit.put("module",entityName+"_workflow");
        userAudit.put("module_id",moduleId);
        userAudit.put("name", wfName);
        UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Change templates keep the workflow in ChangeTemplate.WFID and release templates in
     * ReleaseTemplateDetails.WORKFLOWID. Every template row pointing at wfId has that column set
     * to null. Errors are printed and swallowed, so the workflow update itself still completes.
     */
    private static void handleInactiveWorkflowForTemplate(Long wfId,String entity) throws Exception {
        try {
            String tableName = null;
            String columnName = null;

            if (entity.equals("change")) {
                tableName = "ChangeTemplate";
                columnName = "WFID";
            } else if (entity.equals("release")) {
                tableName = "ReleaseTemplateDetails";
                columnName = "WORKFLOWID";
            }

            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
            Criteria cri = new Criteria(Column.getColumn(tableName, columnName), wfId, QueryConstants.EQUAL);
            updateQuery.setCriteria(cri);
            updateQuery.setUpdateColumn(columnName, null);
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
