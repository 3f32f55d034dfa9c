/*
 * Handles release roles and release statuses around their database writes, and builds workflow
 * history entries for releases. Before a status is added or updated, its nested notification
 * template is given the module "Release" and a type built from the stage and status internal
 * names. After a status is deleted or marked deleted, the release workflow helper is told; on a
 * hard delete, the status's notification template is also deleted. A deleted role's "roles.<id>"
 * field is removed from release templates. That is the same API name the static APIRequest hook
 * registers, together with its column alias and entity mapping, when a role is added.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.workflow.util.ReleaseOPWorkFlowUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseAdminEntityListener implements EntityListener {
	 private static final Logger LOGGER = Logger.getLogger(ReleaseAdminEntityListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Both a hard delete and a soft-delete mark remove the role's dynamic field, so release
		// templates stop pointing at it either way.
		if(event.getEntity().getName().equals("release_role") && (EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted())) {
			String roleId=event.old_ro_beanobj.getId().toString();
			TemplateUtil.handleDynamicFieldDelete("release", "release_template", "roles."+roleId);
		}
		if(event.getEntity().getName().equals("release_status")) {
			EntityBeanObject oldStatusObj=event.old_ro_beanobj;
			if (EventType.DELETE.equals(event.getType())) {
			    // Only a hard delete removes the notification template; a status that is merely
			    // marked deleted keeps it.
			    Long notificationId = oldStatusObj.getJSONObject("notification_template").getLong("id");
			    JSONObject notifResult = SDPAPIUtil.invokeDeleteAPI("user_notification_template", notificationId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).er.getResultJSON(EntityOperation.DELETE);
			    // A failed template delete is only logged; control still reaches the workflow
			    // update below.
			    if(!"success".equals(notifResult.getJSONObject("response_status").getString("status"))) {
			    	LOGGER.log(Level.SEVERE, "Unable to delete notification template internally during release status delete");
			    }
			}
			if (EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted()) {
			    Long stageId = oldStatusObj.getEntityBeanObject("stage").getId();
			    String stageName = oldStatusObj.getEntityBeanObject("stage").optString("name");

			    // The last argument is true for a hard delete and false when the status is only
			    // marked deleted.
			    WorkflowUtil.getInstance("release").handleStatusDelete(stageId, stageName, oldStatusObj.getId(), oldStatusObj.optString("name"),!event.isMarkedAsDeleted());
			}
		}
		
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.getEntity().getName().equals("release_status") && (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))) {
			EntityBeanObject statusBean = event.new_beanobj;
			EntityBeanObject notification = statusBean.getEntityBeanObject("notification_template");
			notification.put("module", "Release");
			EntityBeanObject stageBean = statusBean.getEntityBeanObject("stage");
			// For example, stage internal name "build" and status internal name "done" give
			// "ReleaseStatus_E-Mail_build_done".
			String notificationType = "ReleaseStatus_E-Mail_" + stageBean.opt("internal_name")+ "_" + statusBean.opt("internal_name");
			notification.put("type", notificationType);
		}
		
	}

	/**
	 * This static overload works on the raw DataObject of an API request and acts only when a
	 * release role is added.
	 */
	public static void beforeDBEvent(APIRequest apiRequest, DataObject dob) throws Exception {
		if(apiRequest.entity.getName().equals("release_role") && apiRequest.operation.equals(EntityOperation.ADD)) {
			addRoleInfoInMappingTable(dob);
		}
		
	}
	
	private static void addRoleInfoInMappingTable(DataObject dob) throws Exception {
		Long entityID= SDModuleUtil.getModuleDetails("release_role").getId();
		Long categoryId = SDModuleUtil.getModuleDetails("release").getCategoryId();
		Long moduleId = SDModuleUtil.getModuleDetails("release").getId();
		// Generated values are filled in first, so the new ReleaseRoles row carries its id when
		// the next line reads it.
		dob=DataAccessUtil.getInstance().fillGeneratedValues(dob);
		String releaseRoleID= dob.getFirstRow("ReleaseRoles").get(1).toString();
		Row fieldRow= new Row("ColumnAliases");
		fieldRow.set("TABLENAME", "ReleaseRoleUserMapping");
		fieldRow.set("COLUMNNAME", "ROLETOUSERMAPPINGID");
		fieldRow.set("CATEGORY_ID",  categoryId);
		// With role id 301, the alias is "release.roles.301", the API name is "roles.301" and the
		// label is "Reference Field 301". The API name matches the field that afterDBEvent removes
		// when the role is deleted.
		fieldRow.set("ALIASNAME", "release.roles."+releaseRoleID);	
		fieldRow.set("FIELD_TYPE","Pick List");
		fieldRow.set("IS_UDF", "false");
		fieldRow.set("API_NAME", "roles."+releaseRoleID);
		fieldRow.set("REFERENCE_ENTITY_ID", entityID);
		fieldRow.set("ADMINLABEL","Reference Field "+releaseRoleID);
		dob.addRow(fieldRow);
		
		Row entityFieldRow= new Row("EntityFieldMapping");
		entityFieldRow.set("ENTITY_ID", moduleId);
		// The mapping links the release module to the alias row through that row's
		// COLUMNALIASESID.
		entityFieldRow.set("FIELD_ID",fieldRow.get("COLUMNALIASESID"));
		dob.addRow(entityFieldRow);
		
	}
	public static JSONObject transformWorkflowHistoryJSON(JSONObject historyJSON, Row row) throws Exception {
			// Requesters get no history entry; callers receive null instead.
			if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
				return null;
			}
			JSONObject historyObject = new JSONObject();

			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			Long userId=HdServiceDeskUtil.getInstance().getUserId();
			String operationTime=row.get("OPERATIONTIME").toString();
			String operation = (String) row.get("OPERATION");
			historyObject.put("id", row.get("HISTORYID"));
			historyObject.put("releases", historyJSON.get("release"));
			historyObject.put("by", historyJSON.get("by"));
			historyObject.put("operation", row.get("OPERATION"));
			historyObject.put("className", ReleaseOPWorkFlowUtil.getClassName(row));
			// The operation code is mapped to an i18n key, which is then localised for the current
			// user.
			historyObject.put("operation_name", bnd.getString(ReleaseOPWorkFlowUtil.WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.get(operation)));
			historyObject.put("diff",ReleaseOPWorkFlowUtil.populateWorkFlowHistory(operation, row.get("DESCRIPTION"), bnd));
			historyObject.put("description","null");
			historyObject.put("time",new JSONObject().put("value", operationTime));
			// OPERATIONTIME is parsed as a long and formatted into the user's date and time, with
			// "N/A" as the fallback. The raw value stays under "time".
			String date=ServiceDeskUtil.getDateAsString(userId, Long.valueOf(Long.parseLong(operationTime)) , "N/A", true);
			String time=ServiceDeskUtil.getTimeOnlyAsString(userId, Long.parseLong(operationTime), "N/A");
			final JSONObject client_time_Object = new JSONObject();
			client_time_Object.put("date",date);
			client_time_Object.put("time",time);
			historyObject.put("client_time",client_time_Object);
			return historyObject;

	}
	
	
}
