/*
 * Keeps a change's completion time and close-related side effects in step with its status. Before
 * the save, beforeDBEvent stamps completed_time when an added or updated change lands on a
 * close-type status, and clears it when an update leaves one. After the save, afterDBEvent sends
 * close notifications, cancels the change's tasks when the status is the canceled status of the
 * Close stage, and writes a user audit entry for successful bulk closes. The admin and management
 * utilities are held in static fields filled once when the class loads.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseListener implements CMBaseListener {

	public static CMCloseListener cmClsListener = null;
	private static ChangeManagementUtil chgMngtUtil;
	private static ChangeAdminODAPIUtil chgAdminOD;
	private static final Logger LOGGER = Logger.getLogger(CMCloseListener.class.getName());

	static {
		// A failure in either getInstance call is only logged, so class loading still succeeds and
		// the field that was not set stays null.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgMngtUtil = ChangeManagementUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
		}
	}

	private CMCloseListener() {

	}
	
	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static CMCloseListener getInstance() {
		if (cmClsListener == null) {
			cmClsListener = new CMCloseListener();
		}
		return cmClsListener;
	}
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // differingValues can be null, so the status diff is read only when the map exists; the
        // time logic runs when status changed on an update or was supplied on an add.
        FieldDiff statusDiff = event.differingValues == null ? null : (FieldDiff) event.differingValues.get("status");
        if(statusDiff!=null || (event.request.operation == EntityOperation.ADD && event.new_beanobj.has("status")) ) {
            setOrResetCompletedTime(event, statusDiff);
        }
    }

    private void setOrResetCompletedTime(EntityEvent event, FieldDiff statusDiff) throws Exception {
        // Each entry is a status object whose id field marks a change as closed.
        JSONArray statusIDS = chgAdminOD.getCloseProminentStatusIDS();
        EntityBeanObject newBean = event.new_beanobj;
        JSONObject statusJSON = newBean.optJSONObject("status");
        if(statusJSON == null) {
            return;
        }
        // optLong gives 0 when the status has no id, so such a status matches a close status only
        // if one has id 0.
        Long newStatusId = statusJSON.optLong("id");
        // An add has no old status, so only a match on the new status matters here.
        if (event.request.operation == EntityOperation.ADD) {
            for (int p = 0; p < statusIDS.length(); p++) {
                JSONObject id = statusIDS.getJSONObject(p);
                if(id.getLong("id") == newStatusId.longValue()) {
                    JSONObject completedJSON = new JSONObject();
                    completedJSON.put("completed_time", new JSONObject().put("value", System.currentTimeMillis()));
                    newBean.merge(completedJSON);
                    return;
                }
            }
        } else if(statusDiff!=null){
            // Assumes the diff's old value is a Long; any other type fails this cast.
            Long oldStatusId = (Long) statusDiff.getOldValue();

            for (int p = 0; p < statusIDS.length(); p++) {
                JSONObject id = statusIDS.getJSONObject(p);
                Long closeStatusId = id.getLong("id");

                // A match on the new status wins and returns at once, even if an earlier entry
                // matched the old status and already cleared the time.
                if (closeStatusId.equals(newStatusId)) {
                    JSONObject completedJSON = new JSONObject();
                    completedJSON.put("completed_time", new JSONObject().put("value", System.currentTimeMillis()));
                    newBean.merge(completedJSON);
                    return;
                } if (closeStatusId.equals(oldStatusId)) {
                    // Example: close ids [5, 7], old status 5, new status 2: entry 5 misses the
                    // new id but equals the old one, so completed_time becomes JSON null, and
                    // entry 7 changes nothing.
                    newBean.put("completed_time",JSONObject.NULL);
                }
            }
        }
    }


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Notifications are handled before the cancel lookup, so they are already sent if a later
        // lookup throws.
        handleCloseNotifications(event);
        // Takes the first stage with internal name Close, then the first status named canceled
        // within that stage.
        Long closeStageID = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
        Long cancelStatusID = chgAdminOD.getChangeStatusJsonFromInternalName("canceled", closeStageID).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
        JSONObject statusJSON = event.new_beanobj.optJSONObject("status");

        if (cancelStatusID.equals(statusJSON.optLong("id"))) {
            ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(event.request.entityId);
        }
        // The audit entry is written only when the request was flagged as coming from a bulk close
        // and its final status is SUCCESS.
        if (event.request.getTransientValue("fromChangeBulkClose") != null && event.request.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", "Bulk_close");
            userAudit.put("module", "change");
            userAudit.put("module_id", event.request.inputData.getCurrentEntityID());
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }
    }
    @Override
    public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
    }

	private void handleCloseNotifications(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		JSONObject stageJSON = event.new_beanobj.optJSONObject("stage");
		JSONObject statusJSON = event.new_beanobj.optJSONObject("status");
		Boolean toSendNotification = false;
		LOGGER.log(Level.INFO, "Sending Notifications for change close");

		// On an add, stage or status counts when the new bean has it; on an update, only when it
		// appears in differingValues. Because && binds tighter than ||, each side pairs one
		// operation with its own check.
		Boolean isStagePresent = (EntityOperation.ADD == operation) && event.new_beanobj.has("stage") ||  (EntityOperation.UPDATE == operation) && event.differingValues.containsKey("stage");
		Boolean isStatusPresent = (EntityOperation.ADD == operation) && event.new_beanobj.has("status") ||  (EntityOperation.UPDATE == operation) && event.differingValues.containsKey("status");
		if (isStagePresent || isStatusPresent) {
            Long statusID = statusJSON.optLong("id");
            String stageInternalName = stageJSON.optString("internal_name");
			// Both must hold: stage internal name Close and a status id in the close-prominent
			// list; for example, stage Close with a non-close status sends nothing.
			if ("Close".equals(stageInternalName)) {
                    JSONArray closeIDS = chgAdminOD.getCloseProminentStatusIDS();
                    for (int i = 0; i < closeIDS.length(); i++) {
                        Long id = closeIDS.getJSONObject(i).getLong("id");
                        if (id.equals(statusID)) {
                            toSendNotification = true;
                            break;
                        }
                    }
			}
		}
		if (toSendNotification) {
			// User mail needs the ChangeClosed notification to be enabled and at least one
			// recipient; the CHANGE_DO data object comes from the request's transient values.
			if (NotificationUtil.getInstance().isNotificationEnabled("ChangeClosed")) {
				ArrayList clsTechUsers = ChangeODAPIUtil.getInstance().getUsersToBeNotified("ChangeClosed");
				if (clsTechUsers != null && clsTechUsers.size() != 0) {
					DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");
					ChangeODAPIUtil.getInstance().notifyUsingTemplate(clsTechUsers, event.request.entityId, "ChangeClosed", changeDO, null);
				}
			}
			// The project owner is notified whenever the close condition holds, whatever the
			// ChangeClosed setting is.
			ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(event.new_beanobj.getId(),"Notify_Project_onChange_Closed_Cancelled_Rejected");
		}
	}
}
