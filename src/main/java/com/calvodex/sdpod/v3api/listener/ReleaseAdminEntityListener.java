/*
 * Keeps release configuration consistent around writes to release roles and release statuses.
 * Before a status is added or updated, its nested notification template is stamped with the
 * Release module and a type built from the stage and status internal names; on update that
 * template is split off into a sub-request. After a status is deleted or marked deleted, its
 * workflow references are cleaned up, and a hard delete also removes its notification template.
 * Deleting a role drops its dynamic field from release templates. The static beforeDBEvent adds
 * alias and mapping rows for a newly added role, and transformWorkflowHistoryJSON shapes a
 * workflow history row for display.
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
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.workflow.util.ReleaseOPWorkFlowUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entity Listener class for release entities
 */
public class ReleaseAdminEntityListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(ReleaseAdminEntityListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        // A role counts as gone on a hard delete or when marked deleted; its template field key
        // roles.<id> matches the API name set in addRoleInfoInMappingTable.
        if (event.getEntity().getName().equals("release_role") && (EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted())) {
            String roleId = event.old_ro_beanobj.getId().toString();
            TemplateUtil.handleDynamicFieldDelete("release", "release_template", "roles." + roleId);
        }

        if (event.getEntity().getName().equals("release_status")) {

            EntityBeanObject oldStatusObj = event.old_ro_beanobj;

            if (EventType.DELETE.equals(event.getType())) {
                // Only a hard delete removes the linked notification template, done as the system
                // user; a non-success status is only logged and does not stop the status cleanup
                // below.
                Long notificationId = oldStatusObj.getJSONObject("notification_template").getLong("id");
                JSONObject notifResult = SDPAPIUtil.invokeDeleteAPI("user_notification_template", notificationId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).er.getResultJSON(EntityOperation.DELETE);
                if (!"success".equals(notifResult.getJSONObject("response_status").getString("status"))) {
                    LOGGER.log(Level.SEVERE, "Unable to delete notification template internally during release status delete");
                }
            }

            if (EventType.DELETE.equals(event.getType()) || event.isMarkedAsDeleted()) {
                Long stageId = oldStatusObj.getEntityBeanObject("stage").getId();
                String stageName = oldStatusObj.getEntityBeanObject("stage").optString("name");
                // The last argument is true for a hard delete and false when the status is only
                // marked deleted.
                WorkflowUtil.getInstance("release").handleStatusDelete(stageId, stageName, oldStatusObj.getId(), oldStatusObj.optString("name"), !event.isMarkedAsDeleted());
            }
        }
    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (event.getEntity().getName().equals("release_status") && (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))) {
            EntityBeanObject statusBean = event.new_beanobj;
            EntityBeanObject notification = statusBean.getEntityBeanObject("notification_template");
            notification.put("module", "Release");
            EntityBeanObject stageBean = statusBean.getEntityBeanObject("stage");
            // Example: stage internal name Build and status internal name Done give
            // ReleaseStatus_E-Mail_Build_Done; a missing internal name comes back from opt as null
            // and is concatenated as the text null.
            String notificationType = "ReleaseStatus_E-Mail_" + stageBean.opt("internal_name") + "_" + statusBean.opt("internal_name");
            notification.put("type", notificationType);

            // On update the template is saved through its own sub-request on the
            // notification_template field and removed from the status bean, so the status write
            // carries no nested template; on add it stays nested in the status.
            if (event.getType().equals(EventType.UPDATE)) {
                APIRequest apiRequest = event.request;
                InputData notifEntityData = new InputData(notification, Entity.getByName("user_notification_template"), notification.getId(), apiRequest.requestPolicy.fromClient);
                apiRequest.addSubRequest(EntityFields.getFieldByName(Entity.getByName("release_status"), "notification_template"), notifEntityData, true);
                statusBean.remove("notification_template");
            }
        }
    }

    /**
     * Static hook that receives the pending data object; only a release role add gets the mapping
     * rows.
     */
    public static void beforeDBEvent(APIRequest apiRequest, DataObject dob) throws Exception {

        if (apiRequest.entity.getName().equals("release_role") && apiRequest.operation.equals(EntityOperation.ADD)) {
            addRoleInfoInMappingTable(dob);
        }

    }

    private static void addRoleInfoInMappingTable(DataObject dob) throws Exception {
        Long entityID = CustomModuleUtil.getModuleDetails("release_role").getId();
        Long categoryId = CustomModuleUtil.getModuleDetails("release").getCategoryId();
        Long moduleId = CustomModuleUtil.getModuleDetails("release").getId();
        // Generated values are filled first so the new role row has its id (read from column index
        // 1 of the first ReleaseRoles row) before that id is built into alias and API names.
        dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
        String releaseRoleID = dob.getFirstRow("ReleaseRoles").get(1).toString();
        Row fieldRow = new Row("ColumnAliases");
        fieldRow.set("TABLENAME", "ReleaseRoleUserMapping");
        fieldRow.set("COLUMNNAME", "ROLETOUSERMAPPINGID");
        fieldRow.set("CATEGORY_ID", categoryId);
        // Example: role id 12 gives alias release.roles.12, API name roles.12 and admin label
        // Reference Field 12.
        fieldRow.set("ALIASNAME", "release" + "." + "roles." + releaseRoleID);
        fieldRow.set("FIELD_TYPE", "Pick List");
        fieldRow.set("IS_UDF", "false");
        fieldRow.set("API_NAME", "roles." + releaseRoleID);
        fieldRow.set("REFERENCE_ENTITY_ID", entityID);
        fieldRow.set("ADMINLABEL", "Reference Field " + releaseRoleID);
        dob.addRow(fieldRow);

        Row entityFieldRow = new Row("EntityFieldMapping");
        entityFieldRow.set("ENTITY_ID", moduleId);
        // The entity field mapping takes the alias row's COLUMNALIASESID and links the new field
        // to the release module id.
        entityFieldRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
        dob.addRow(entityFieldRow);
    }

    public static JSONObject transformWorkflowHistoryJSON(JSONObject historyJSON, Row row) throws Exception {

        // Requesters get null instead of a history entry.
        if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
            return null;
        }

        JSONObject historyObject = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // OPERATIONTIME is kept as text for the time value and parsed as a long for the formatted
        // date and time strings.
        String operationTime = row.get("OPERATIONTIME").toString();
        String operation = (String) row.get("OPERATION");
        historyObject.put("id", row.get("HISTORYID"));
        historyObject.put("releases", historyJSON.get("release"));
        historyObject.put("by", historyJSON.get("by"));
        historyObject.put("operation", row.get("OPERATION"));
        historyObject.put("className", ReleaseOPWorkFlowUtil.getClassName(row));
        historyObject.put("operation_name", bnd.getString(ReleaseOPWorkFlowUtil.WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.get(operation)));
        historyObject.put("diff", ReleaseOPWorkFlowUtil.populateWorkFlowHistory(operation, row.get("DESCRIPTION"), bnd));
        // description is set to the literal string null, not to JSON null.
        historyObject.put("description", "null");
        historyObject.put("time", new JSONObject().put("value", operationTime));
        String date = ServiceDeskUtil.getDateAsString(userId, Long.valueOf(Long.parseLong(operationTime)), "N/A", true); // No I18N
        String time = ServiceDeskUtil.getTimeOnlyAsString(userId, Long.parseLong(operationTime), "N/A");
        JSONObject client_time_Object = new JSONObject();
        client_time_Object.put("date", date); // No I18N
        client_time_Object.put("time", time); // No I18N
        historyObject.put("client_time", client_time_Object); // No I18N

        return historyObject;
    }
}
