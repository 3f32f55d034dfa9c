/*
 * Keeps a change's completed time in step with its status and sends close notifications around
 * database writes of a change. beforeDBEvent runs when the status changes, or when an added change
 * carries a status. It stamps completed_time when the new status is close-prominent, or clears it
 * when the change leaves such a status. Each touched field is recorded in a per-request exclusion
 * set for notifications. afterDBEvent sends close notifications, cancels associated tasks when the
 * status is the Close stage's canceled status, and audits successful bulk closes.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseListener implements CMBaseListener {
    /**
     * Set by the first getInstance call and returned by every later call.
     */
    public static CMCloseListener cmClsListener = null;
    private static ChangeManagementUtil chgMngtUtil;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static final Logger LOGGER = Logger.getLogger(CMCloseListener.class.getName());

    static {
        // A failure is only logged and not rethrown, so class loading still completes.
        try {
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            chgMngtUtil = ChangeManagementUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
        }
    }
    private CMCloseListener() {

    }

    public static CMCloseListener getInstance() {
        if (cmClsListener == null) {
            cmClsListener = new CMCloseListener();
        }
        return cmClsListener;
    }
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // differingValues can be null, in which case statusDiff stays null.
        FieldDiff statusDiff = event.differingValues == null ? null : (FieldDiff) event.differingValues.get("status");
        // Since && binds tighter than ||, this fires for a status change in any operation, or for
        // an ADD whose new bean has a status.
        if(statusDiff != null || event.request.operation == EntityOperation.ADD && event.new_beanobj.has("status")) {
            setOrResetCompletedTime(event, statusDiff);
        }
    }

    private void setOrResetCompletedTime(EntityEvent event, FieldDiff statusDiff) throws Exception {
        JSONArray statusIDS = chgAdminOD.getCloseProminentStatusIDS();
        EntityBeanObject newBean = event.new_beanobj;
        JSONObject statusJSON = newBean.optJSONObject("status");
        // Without a status object in the new bean there is nothing to compare, so completed_time
        // is left alone.
        if(statusJSON == null) { return; }
        // optLong yields 0 when the status has no id.
        Long newStatusId = statusJSON.optLong("id");
        // An added change has no earlier status, so the time is only ever stamped here and never
        // cleared.
        if(event.request.operation == EntityOperation.ADD) {
            for(int p=0; p < statusIDS.length(); p++) {
                JSONObject id = statusIDS.getJSONObject(p);
                if(id.getLong("id") == newStatusId){
                    JSONObject completedJSON = new JSONObject();
                    completedJSON.put("completed_time",new JSONObject().put("value",System.currentTimeMillis()));
                    // Merges {"completed_time":{"value":now in millis}} into the bean being saved.
                    newBean.merge(completedJSON);
                    // Records the field so the change's own notifications skip this derived value.
                    excludeFieldFromNotification(event.request,"completed_time");
                    return;
                }
            }
        } else if(statusDiff != null) {
            // A null old value never equals a close id, so no clearing happens.
            Long oldStatusId = (Long) statusDiff.getOldValue();
            for(int p=0; p < statusIDS.length(); p++) {
                JSONObject id = statusIDS.getJSONObject(p);
                Long closeStatusId = id.getLong("id");
                // The new-status match is checked before the old-status clear in each pass. With
                // close ids [10,20], moving from 10 to 30 clears completed_time on the first pass.
                // Moving from 10 to 20 clears it on the first pass, then merges a fresh timestamp
                // on the second and returns.
                if (closeStatusId.equals(newStatusId)){
                    JSONObject completedJSON = new JSONObject();
                    completedJSON.put("completed_time",new JSONObject().put("value",System.currentTimeMillis()));
                    newBean.merge(completedJSON);
                    excludeFieldFromNotification(event.request,"completed_time");
                    return;
                }
                if(closeStatusId.equals(oldStatusId)) {
                    newBean.put("completed_time", JSONObject.NULL);
                    excludeFieldFromNotification(event.request,"completed_time");
                }
            }
        }
    }

    public void afterDBEvent(EntityEvent event)throws Exception {
        // Notifications are handled first, before the status lookups below.
        handleCloseNotifications(event);
        // Takes the first stage whose internal name is Close, then the first canceled status
        // within that stage.
        Long closeStageID = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
        Long cancelStatusID = chgAdminOD.getChangeStatusJsonFromInternalName("canceled",closeStageID).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
        JSONObject statusJSON = event.new_beanobj.optJSONObject("status");
        Long changeId = event.new_beanobj.optLong("id");
        if(statusJSON != null && cancelStatusID.equals(statusJSON.optLong("id"))) {
            ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);
        }
        // The bulk-close path marks the request with this transient value. The audit entry is
        // written only when the request's final status is SUCCESS.
        if(event.request.getTransientValue("fromChangeBulkClose") != null && event.request.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", "Bulk_close");
            userAudit.put("module", "change");
            userAudit.put("module_id", event.request.inputData.getCurrentEntityID());
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }
    }

    /**
     * No-op: this listener does not alter the DataObject before conversion.
     */
    public void preConvertToDO(DataObject dobject,APIRequest request)throws Exception
    {
    }

    private void handleCloseNotifications(EntityEvent event) throws Exception {
        EntityOperation operation = event.request.operation;
        JSONObject stageJSON = event.new_beanobj.optJSONObject("stage");
        JSONObject statusJSON = event.new_beanobj.optJSONObject("status");
        Boolean toSendNotification = false;
        LOGGER.log(Level.INFO,"Sending Notifications for change close");
        // On ADD the field only needs to be present; on UPDATE it must be among the changed
        // values. Other operations never notify.
        Boolean isStagePresent = (EntityOperation.ADD == operation && event.new_beanobj.has("stage")) ||
                                 (EntityOperation.UPDATE == operation && event.differingValues.containsKey("stage"));
        Boolean isStatusPresent = (EntityOperation.ADD == operation && event.new_beanobj.has("status")) ||
                                 (EntityOperation.UPDATE == operation && event.differingValues.containsKey("status"));
        if(isStagePresent || isStatusPresent) {
            // A missing status leaves statusID null, which matches no close id below.
            Long statusID = statusJSON == null ? null : statusJSON.optLong("id");
            String stageInternalName = stageJSON == null ? null : stageJSON.optString("internal_name");
            // Both conditions must hold. For example, stage Close with status id 5 and close ids
            // [3,5] sends; stage Close with status 7 does not.
            if("Close".equals(stageInternalName)) {
                JSONArray closeIDS = chgAdminOD.getCloseProminentStatusIDS();
                for(int i=0; i < closeIDS.length(); i++) {
                    Long id = closeIDS.getJSONObject(i).getLong("id");
                    if(id.equals(statusID)) {
                        toSendNotification = true;
                        break;
                    }
                }
            }
        }
        if(toSendNotification) {
            if(NotificationUtil.getInstance().isNotificationEnabled("ChangeClosed")) {
                ArrayList clsTechUsers = ChangeODAPIUtil.getInstance().getUsersToBeNotified("ChangeClosed");
                // The ChangeClosed template goes out only when that notification is enabled and at
                // least one user is returned.
                if(clsTechUsers != null && clsTechUsers.size() != 0) {
                    // CHANGE_DO is read from the request's transient values and passed as is to
                    // the template.
                    DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");
                    ChangeODAPIUtil.getInstance().notifyUsingTemplate(clsTechUsers, event.request.entityId, "ChangeClosed", changeDO, null);
                }
            }
            // The project owner is notified whenever the change counts as closed, whether or not
            // ChangeClosed is enabled.
            ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(event.new_beanobj.getId(),"Notify_Project_onChange_Closed_Cancelled_Rejected");
        }
    }

    /**
     * Creates the request's exclusion set on first use and stores it back, so later calls add to
     * the same set. Repeated names collapse in the HashSet, and a null request or field name is
     * ignored.
     */
    private void excludeFieldFromNotification(APIRequest apiRequest, String fieldName) {
        if(apiRequest == null || fieldName == null) { return; }

        Set<String> excluded = (Set<String>) apiRequest.getTransientValue("NOTIFICATION_EXCLUDED_FIELDS");
        if(excluded == null){
            excluded = new HashSet<>();
            apiRequest.setTransientValue("NOTIFICATION_EXCLUDED_FIELDS",excluded);
        }
        excluded.add(fieldName);
    }
}
