/*
 * Keeps workflow side data consistent around saves and deletes. beforeDBEvent refuses to delete
 * the default workflow. afterDBEvent reports stage conflicts when a workflow is switched to allow
 * only its own stages. It writes a history entry when a workflow is marked deleted and schedules
 * jobs for stage changes. It clears template links to inactive workflows and always ends by
 * writing a user audit record. Stage lists pass between steps as request transient values keyed
 * REMOVED_STAGES_LIST and ADDED_STAGES_LIST.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class WorkflowEntityListener implements EntityListener{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		// Only the old bean is consulted, since a delete carries no new bean.
		if(EventType.DELETE.equals(event.getType()) && event.old_ro_beanobj.optBoolean("is_default")) {
			String i18nResKey = "sdp.admin.workflow.defaultworkflowdelete";
			throw new SDPAPIException(i18nResKey, 4002);
		}
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
 		String entityName = WorkflowUtil.getModule((WorkflowBean)event.new_beanobj);
 		String allowed_stages_config = (String) event.new_beanobj.get("allowed_stages_config");
 		
 		if(EventType.UPDATE.equals(event.getType())) {
 			
 			// True only when this update changed allowed_stages_config and its new value is
 			// ONLY_WF_STAGES.
 			boolean isSetToOnlyWFStagesSetting = event.differingValues.containsKey("allowed_stages_config") && ((FieldDiff) event.differingValues.get("allowed_stages_config")).getNewValue().equals("ONLY_WF_STAGES");
			
 			if(isSetToOnlyWFStagesSetting) {
 				if(entityName.equals("change")) {
 					WorkflowBean workflow = (WorkflowBean)event.new_beanobj;
 					ChangeWorkflowUtil.getInstance().getStagesNotInWorkflow(workflow.getId(), workflow);
 				}
 				else if(entityName.equals("release")) {
 					// For release workflows the stages in conflict between the old and new
 					// workflow are stored as a map with "id" and "name" lists, which the stage-job
 					// branch below then picks up.
 					ArrayList<Long> conflictingStages = ReleaseUtil.getInstance().getConflictingStages((WorkflowBean)event.old_ro_beanobj, (WorkflowBean)event.new_beanobj);
 					ArrayList<String> conflictingStageNames = (ArrayList<String>) ReleaseUtil.getInstance().getStageNames(conflictingStages);
 					Map<String,ArrayList> stageDetails = new HashMap<>();
 					stageDetails.put("id", conflictingStages);
 					stageDetails.put("name", conflictingStageNames);
 					event.request.setTransientValue("REMOVED_STAGES_LIST", stageDetails);
 				}
			}
 			//mark as deleted scenario
 			if(event.isMarkedAsDeleted()) {
 				
 				// Marking a workflow deleted is recorded as an "edit" history row plus one diff
 				// row for the entity's inactive field, added to the loaded workflow DataObject and
 				// written in one update.
 				Entity workflowEntity  = event.getEntity();
 				
 				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Workflow"));
				sqlImpl.addSelectColumn(Column.getColumn("Workflow","*"));
				sqlImpl.setCriteria(new Criteria(Column.getColumn("Workflow","WORKFLOWID"), event.request.entityId, 0));
				DataObject workflowDO = DataAccessUtil.getInstance().get(sqlImpl);
				
				//History record
				Row historyRow = new Row(workflowEntity.getHistoryTable());
				historyRow.set("OPERATION", "edit");
				historyRow.set("OPERATIONOWNERID", event.request.userId);
				historyRow.set("OPERATIONTIME", System.currentTimeMillis());
				historyRow.set(workflowEntity.getHistoryFKCol(),event.request.entityId);
				workflowDO.addRow(historyRow);
				
				FieldDiff fieldDiff = (FieldDiff) event.differingValues.get(APIFrameworkUtil.getInactiveField(workflowEntity).getName());
				String fieldOrColName = fieldDiff.getFieldOrColName();
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
				
				Row diffRow = new Row(workflowEntity.getHistoryDiffTable());
				diffRow.set("COLUMNNAME", fieldOrColName);
				diffRow.set("PREV_VALUE", oldVal);
				diffRow.set("CURRENT_VALUE", newVal);
				// Links the diff row to its history row through HISTORYID.
				diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				workflowDO.addRow(diffRow);
				
				DataAccessUtil.getInstance().update(workflowDO);
	 				 				
 			}
 			else if(allowed_stages_config.equals("ONLY_WF_STAGES") && ( event.request.getTransientValue("REMOVED_STAGES_LIST") != null || event.request.getTransientValue("ADDED_STAGES_LIST") != null)) {
 			
	 			Map<String,ArrayList> removedStages = event.request.getTransientValue("REMOVED_STAGES_LIST") != null ? (Map<String, ArrayList>) event.request.getTransientValue("REMOVED_STAGES_LIST") : null;
	 			Map<String,ArrayList> addedStages = event.request.getTransientValue("ADDED_STAGES_LIST") != null ? (Map<String, ArrayList>) event.request.getTransientValue("ADDED_STAGES_LIST") : null;
	 			
	 			WorkflowUtil.getInstance(entityName).scheduleJobOnModifyStagesOperations(event.request.entityId, removedStages, addedStages);
	 		}
 		}
 		
 		// Checked for every event type, not just updates, so any marked-deleted workflow loses its
 		// template links.
 		if (event.isMarkedAsDeleted()) {
			handleInactiveWorkflowForTemplate(event.old_ro_beanobj.getId(), entityName);
 		}
		
		//User audit logs
 		JSONObject userAudit = new JSONObject();
 		String userAuditAction = EntityOperation.getOperationForMethod(event.request.operation.getHttpMethod()).toString();
		// Picks the audit ID: for bulk requests the entity currently being processed, for adds the
		// new bean's ID, otherwise the request's entity ID.
		Long moduleId = event.request.isBulkOperation() ? event.request.inputData.getCurrentEntityID() : ("ADD".equals(userAuditAction) ? event.new_beanobj.getId() : event.request.entityId);
		String wfName = (event.new_beanobj != null) ? event.new_beanobj.getString("name") : event.old_ro_beanobj.getString("name");
		// A request flagged "duplicate" is audited as "copy"; the module reads, for example,
		// "change_workflow".
		userAudit.put("action", event.request.getTransientValue("duplicate") != null ? "copy" : userAuditAction);
 		userAudit.put("module", entityName+"_workflow");
		userAudit.put("module_id", moduleId);
		userAudit.put("name", wfName);		
		UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
 	}

	/**
	 * Sets the workflow column to null in every template row pointing at this workflow:
	 * ChangeTemplate.WFID for change and ReleaseTemplateDetails.WORKFLOWID for release. Exceptions
	 * are printed, not rethrown.
	 */
	private static void handleInactiveWorkflowForTemplate(Long wfId, String entity) throws Exception {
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
			Criteria cri = new Criteria(Column.getColumn(tableName, columnName), wfId, 0);
			updateQuery.setCriteria(cri);
			updateQuery.setUpdateColumn(columnName, null);
			ResourcesUtil.getInstance().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Tells the framework that no notification is needed when a delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
