/*
 * Handles change events around closing. Before the write, a status change stamps or clears
 * completed_time, depending on whether the new or the old status is one of the close-prominent
 * status IDs. After the write, it sends ChangeClosed notifications when they are enabled and the
 * change sits in the Close stage with such a status, and it cancels the change's tasks when the
 * status is the Close stage's canceled status. The single instance comes from getInstance, and the
 * helper utilities are loaded once in the static initializer.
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
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseListener extends CMBaseListener {

	/**
	 * Created lazily on the first getInstance call, with no locking around the null check.
	 */
	public static CMCloseListener cmClsListener = null;

	private static ChangeManagementUtil chgMngtUtil;
	private static ChangeAdminODAPIUtil chgAdminOD;
	private static final Logger LOGGER = Logger.getLogger(CMCloseListener.class.getName());


	static {

		// If the first lookup throws, neither field is assigned and both stay null, so the methods
		// that use them fail later instead of here.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgMngtUtil = ChangeManagementUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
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


	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		// With no diff map there is no status change to react to, so nothing is stamped or
		// cleared.
		FieldDiff statusDiff = (event.differingValues == null) ? null : event.differingValues.get("status");

		if (statusDiff != null) {
			setOrResetCompletedTime(statusDiff, event.new_beanobj);
		}

	}

	/**
	 * Scans the close-prominent statuses. A match on the new status stamps the time and stops the
	 * scan, and a match on the old status clears it. With IDs [5,7], old 5 and new 3, entry 5
	 * clears the time and entry 7 does nothing. With old 3 and new 7, entry 7 stamps it. The new
	 * status must be non-null, because the comparison unboxes it.
	 */
	private void setOrResetCompletedTime(FieldDiff statusDiff, EntityBeanObject newBean) throws Exception {
		JSONArray statusIDS = chgAdminOD.getCloseProminentStatusIDS();
		Long oldStatusId = (Long) statusDiff.getOldValue(), newStatusId = (Long) statusDiff.getNewValue();
		for (int p = 0; p < statusIDS.length(); p++) {
			JSONObject id = statusIDS.getJSONObject(p);
			if (id.getLong("id") == newStatusId) {
				JSONObject completedJSON = new JSONObject();
				// The completed time is nested as {"value": millis} and merged into the bean, not
				// put directly.
				completedJSON.put("completed_time", new JSONObject().put("value", System.currentTimeMillis()));
				newBean.merge(completedJSON);
				break;
			} else {

				if (oldStatusId != null && id.getLong("id") == oldStatusId) {
					newBean.put("completed_time", JSONObject.NULL);
				}
			}
		}
	}


	public void afterDBEvent(EntityEvent event) throws Exception {

		EntityOperation operation = event.request.operation;

		// The Close stage ID and its "canceled" status ID are looked up again on every call,
		// taking the first match of each.
		Long closeStageID = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
		Long cancelStatusID = chgAdminOD.getChangeStatusJsonFromInternalName("canceled", closeStageID).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
		
		JSONObject stageJSON = event.new_beanobj.optJSONObject("stage");
		JSONObject statusJSON = event.new_beanobj.optJSONObject("status");
		Boolean toSendNotification = false;

		if (NotificationUtil.getInstance().isNotificationEnabled("ChangeClosed")) {
			LOGGER.log(Level.INFO, "Sending Notifications for change close");
			// On ADD a key counts as present when the new bean has it. On UPDATE it counts only
			// when the diff has it, which requires differingValues to be non-null. Any other
			// operation counts as neither.
			Boolean isStagePresent = EntityOperation.ADD == operation && event.new_beanobj.has("stage") || EntityOperation.UPDATE == operation && event.differingValues.containsKey("stage");
			Boolean isStatusPresent = EntityOperation.ADD == operation && event.new_beanobj.has("status") || EntityOperation.UPDATE == operation && event.differingValues.containsKey("status");
			if (isStagePresent || isStatusPresent) {
				// optLong yields 0 for a status without an id, and 0 then matches no close status.
				Long statusID = statusJSON == null ? null : statusJSON.optLong("id");
				String stageInternalName = stageJSON == null ? null : stageJSON.optString("internal_name");
				// A notification needs both the Close stage, matched by internal name, and a
				// status from the close-prominent list.
				if ("Close".equals(stageInternalName)) {
					JSONArray closeIDS = chgAdminOD.getCloseProminentStatusIDS();
					Long id;
					for (int i = 0; i < closeIDS.length(); i++) {
						id = closeIDS.getJSONObject(i).getLong("id");
						if (id.equals(statusID)) {
							toSendNotification = true;
							break;
						}
					}
				}
			}
			if(toSendNotification)
			{
				// If nobody is configured to receive ChangeClosed, neither the template mail nor
				// the project-owner notice is sent.
				ArrayList clsTechUsers = CMQueryUtil.getInstance().getUsersToBeNotified("ChangeClosed");
				if(clsTechUsers != null && clsTechUsers.size() != 0){
					DataObject changeDO = (DataObject)event.request.getTransientValue("CHANGE_DO");
					chgMngtUtil.notifyUsingTemplate(clsTechUsers, event.request.entityId, "ChangeClosed", changeDO,null);
					ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(event.new_beanobj.getId(), "Notify_Project_onChange_Closed_Cancelled_Rejected");
				}
			}

		}

		// Runs whether or not notifications are enabled. Any change whose new status equals the
		// canceled status of the Close stage has its associated tasks cancelled.
		if(statusJSON != null && cancelStatusID.equals(statusJSON.optLong("id"))){
			CMQueryUtil.getInstance().cancelTasksAssociatedToChange(event.request.entityId);
		}
	}


	/**
	 * Closing adds no rows of its own to the data object.
	 */
	@Override
	public void addDetailsInDO(DataObject dobject, APIRequest request) throws Exception {

	}

}
