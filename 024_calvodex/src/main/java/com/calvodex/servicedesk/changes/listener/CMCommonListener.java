/*
 * Prepares and follows up on writes of change records. Before the database write, beforeDBEvent
 * fills in default role assignments from the change template (on add only), copies the template's
 * emergency flag and works out the approval status from the change's stage and status. After the
 * write, afterDBEvent sends role add/remove notifications, clears recent items on delete, resets
 * approval levels on revisited stages, keeps downtime sync in step with release stage and approval
 * status, and realigns group/technician when the site changes. preConvertToDO adds a
 * status-comment row when the request carried a stage. All methods share static helper instances
 * set once in a static block, behind a single lazily created instance.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonListener implements CMBaseListener {

	private static final Logger LOGGER = Logger.getLogger(CMCommonListener.class.getName());

	/**
	 * Holds the one instance, created on the first getInstance call.
	 */
	private static CMCommonListener cmCommonListener;

	/**
	 * The helper fields below are assigned once in the static block and read by every event
	 * method.
	 */
	private static ChangeManagementUtil chgMngtUtil;

	private static ChangeODAPIUtil chgODUtil;

	private static ChangeTemplateODAPIUtil chgTpltUtil;

	private static ChangeAdminODAPIUtil chgAdminOD;

	private static CMApprovalUtil cmApprovalUtil;

	static {
		// Assignments run in order, so if one getInstance throws, the error is only logged and the
		// fields assigned after it stay null for the life of the class.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgMngtUtil = ChangeManagementUtil.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
			chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
			cmApprovalUtil = CMApprovalUtil.getInstance();

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
		}

	}

	private CMCommonListener() {

	}

	/**
	 * Returns the shared instance, creating it on first use; the constructor is private, so this
	 * is the only way to obtain one.
	 */
	public static CMCommonListener getInstance() {
		if (cmCommonListener == null) {
			cmCommonListener = new CMCommonListener();
		}
		return cmCommonListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Default roles are filled only for new changes, while the emergency flag and approval
		// status are recomputed on every event before the write.
		if (event.getType().equals(EventType.ADD)) {
			populateDefaultValuesForRoles(event);
		}

		setIsEmergencyFlag(event);

		setApprovalStatusFlag(event);

	}

	/**
	 * Reads the template JSON for this request and adds template roles only when the input has no
	 * roles key at all.
	 */
	private void populateDefaultValuesForRoles(EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "Populating default values for change roles.");
		EntityBeanObject changeBean = event.new_beanobj;
		JSONObject templateJSON = chgTpltUtil.getTemplateJson(null, event.request);
		if (!changeBean.has("roles")) {
			// user haven't given any roles as an input. So it goes for default.
			// If user want to remove the role, they
			// should provide input as: roles : []
			addDefaultRoles(changeBean, templateJSON);
		}
	}

	/**
	 * Walks the template's change.roles list and appends each default role the caller did not
	 * already give (matched by id or by name) once its holder passes a check chosen by the role's
	 * user_type: ALL needs no check unless an MSP license is active, where the role must be
	 * allowed for the user in the change's account; TECH needs a technician valid for the site;
	 * COTECH needs one valid for the site and group; SUPGRP needs a group valid for the site. The
	 * bean's roles are replaced only if at least one role was appended.
	 */
	private void addDefaultRoles(EntityBeanObject changeBean, JSONObject templateJSON) throws Exception {
		JSONArray userGivenRolesArray = changeBean.optJSONArray("roles") != null ? changeBean.optJSONArray("roles")
				: new JSONArray();
		JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
		JSONArray defaultRoleValues = defaultValues.optJSONArray("roles");
		HdUserAdminUtil hdUtil = HdUserAdminUtil.getInstance();
		Set<Long> userGivenRoles = new HashSet<Long>();
		Set<String> userGivenRolesName = new HashSet<String>();
		HashMap<Long, JSONObject> detailedRoles = new HashMap<Long, JSONObject>();
		// Site and group ids feed the technician and group checks below; each is null when the
		// bean has no such object.
		Long siteId = changeBean.optJSONObject("site") != null ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupId = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id")
				: null;
		boolean isDefaultRoleAdded = false;

		// Collects ids and names of caller-given roles so template defaults for the same role are
		// not added twice; entries that are not JSON objects are skipped.
		for (int d = 0; d < userGivenRolesArray.length(); d++) {
			JSONObject value = userGivenRolesArray.optJSONObject(d);
			if (value != null) {
				JSONObject role = value.optJSONObject("role");
				userGivenRoles.add(role.optLong("id"));
				userGivenRolesName.add(role.optString("name"));
			}
		}

		for (int k = 0; k < defaultRoleValues.length(); k++) {
			JSONObject roleValue = defaultRoleValues.getJSONObject(k);
			JSONObject role = roleValue.getJSONObject("role");
			Long roleID = role.getLong("id");
			String roleName = role.optString("name");
			boolean isRoleToBeAdded = false, toAddLabel = false;

			if (!(userGivenRoles.contains(roleID) || userGivenRolesName.contains(roleName))) {
				JSONObject roleBehavior;
				// Role details are fetched once per role id within this call, so a template
				// listing the same role twice triggers a single lookup.
				if (!detailedRoles.containsKey(roleID)) {
					JSONObject result = chgAdminOD.getChangeRolesThroAPI(roleID);
					roleBehavior = result.optJSONObject("change_role");
					detailedRoles.put(roleID, roleBehavior);
				} else {
					roleBehavior = detailedRoles.get(roleID);
				}

				JSONObject user = roleValue.optJSONObject("user");
				long labelID = roleValue.optLong("label_id");
				String internalName = roleBehavior.optString("internal_name");
				String userType = roleBehavior.optString("user_type");

				// Support-group roles hold a group, not a user, so the holder is read from the
				// group key instead.
				if (userType.equals("SUPGRP")) {
					user = roleValue.optJSONObject("group");
				}

				// With no holder, the role is added only as a label entry, and only when label_id
				// is non-zero and the role's internal name is SDSharedRole; both flags are set
				// together in that case.
				if (user == null) {
					toAddLabel = isRoleToBeAdded = (labelID != 0l && "SDSharedRole".equalsIgnoreCase(internalName));
				} else {
					isRoleToBeAdded = (("ALL").equalsIgnoreCase(userType)
							&& (!ServiceDeskUtil.isMSPLicense() || (MSPFactory.getMSPDeskUtil().roleCanbeAdded(
									user.optLong("id"), changeBean.getJSONObject("account").getLong("id")))))
							|| (("TECH").equalsIgnoreCase(userType) && (hdUtil.validateAndGetTechIdForAPI(user, siteId,
									null, null)) != null)
							|| (("COTECH").equalsIgnoreCase(userType) && (hdUtil.validateAndGetTechIdForAPI(user, siteId,
									groupId, null)) != null)
							|| (("SUPGRP").equalsIgnoreCase(userType)
									&& (QueueUtil.getInstance().validateAndGetGroupIdForAPI(user, siteId, null)) != null);
				}

				if (isRoleToBeAdded) {
					JSONObject value = new JSONObject();
					value.put("role", role);
					if (userType.equals("SUPGRP")) {
						value.put("group", user);
					} else {
						// The label path stores label_id and no user; every other added role
						// stores the validated user object.
						value = toAddLabel ? value.put("label_id", labelID) : value.put("user", user);
					}
					userGivenRolesArray.put(value);
					isDefaultRoleAdded = true;
				}
			}
		}
		// Merging only when something was added leaves the bean without a roles key if no default
		// qualified.
		if (isDefaultRoleAdded) {
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("roles", userGivenRolesArray);
			changeBean.merge(tempJSON);
		}
	}

	/**
	 * optBoolean yields false when the template lacks is_emergency, so the emergency field is
	 * always written and replaces any value the caller sent.
	 */
	private void setIsEmergencyFlag(EntityEvent event) throws Exception {
		EntityBeanObject currentBean = event.new_beanobj;
		JSONObject templateDetailsJSON = chgTpltUtil.getTemplateJson(null, event.request);
		Boolean isEmergency = templateDetailsJSON.optJSONObject("change_template").optBoolean("is_emergency");
		JSONObject isEmergencyJSON = new JSONObject();
		isEmergencyJSON.put("emergency", isEmergency);
		LOGGER.log(Level.INFO, "Setting Emergency flag >>> " + isEmergency);
		currentBean.merge(isEmergencyJSON);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		// Notifications run first, before any of the stage, site or approval follow-up below.
		sendRolesNotifications(event);

		Long changeId = event.new_beanobj.getId();
		EntityOperation operation = event.request.operation;

		// Recent-item entries are removed for deletes, except for the move_to_trash convenience
		// operation.
		if (operation == EntityOperation.DELETE && !"move_to_trash".equals(event.request.convenienceOperationName)) {
			ServiceDeskUtil.getInstance().deleteRecentItems(changeId,
					ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Change");
		}
		// When the stage changes to one the change has already been in, approval levels are reset
		// unless the RestrictResetLevels setting is true: a change without a workflow resets
		// levels for that stage, one with a workflow deletes that stage's levels.
		if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("stage")) {
			Long stageId = event.new_beanobj.getJSONObject("stage").getLong("id");
			boolean isStageVisited = ChangeApprovalValidator.getInstance().isStageVisited(changeId,
					new JSONArray().put(stageId));
			boolean restrictResetLevels = Boolean.parseBoolean(
					chgODUtil.getChangeConfigParamValue("ChangeApprovals", "RestrictResetLevels"));

			if (isStageVisited && !restrictResetLevels) {
				if (event.new_beanobj.isNull("workflow")) {
					cmApprovalUtil.resetApprovalLevels(changeId, stageId);
				} else {
					cmApprovalUtil.deleteApprovalLevelsOfAStage(changeId, stageId);
				}
			}
			// With downtime sync on, moving from before the Release stage to at or past it
			// disables the change's downtimes; moving back from past Release to before it re-syncs
			// them, but only while the approval status is Approved.
			if (DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled()) {
				Boolean isPrevStagBeforeRelease = !ChangeODAPIUtil.getInstance().isStageCrossed(event.old_ro_beanobj,
						"Release");
				Boolean isCurrStageAfterRelease = ChangeODAPIUtil.getInstance().isStageCrossed(event.new_beanobj,
						"Release");
				Long closeStageID = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
				Long.valueOf((chgAdminOD.getChangeStatusJsonFromInternalName("canceled", closeStageID))
						.getJSONArray("change_statuses").getJSONObject(0).getLong("id"));
				Long.valueOf(event.new_beanobj.getJSONObject("status").getLong("id"));
				Long.valueOf(event.old_ro_beanobj.getJSONObject("status").getLong("id"));
				if (isPrevStagBeforeRelease && isCurrStageAfterRelease) {
					DowntimeOPMSyncUtil.getInstance().disableDowntimesFromOPM(changeId, "Change");
				}
				Boolean isPrevStageAfterRelease = ChangeODAPIUtil.getInstance().isStageCrossed(event.old_ro_beanobj,
						"Release");
				Boolean isCurrStageBeforeRelease = !ChangeODAPIUtil.getInstance().isStageCrossed(event.new_beanobj,
						"Release");
				JSONObject approvalStatus = event.new_beanobj.optJSONObject("approval_status");
				Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved");
				if (isPrevStageAfterRelease && isCurrStageBeforeRelease && (approvalStatus != null)
						&& (approvedStatus.equals(approvalStatus.optLong("id")))) {
					DowntimeOPMSyncUtil.getInstance().syncDowntimesWithOPM(changeId, "Change");
				}
			}
		}

		// A site change passes the new site id (null when the site was cleared) so group and
		// technician on the change's tasks can be adjusted.
		if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("site")) {
			Long siteId = null;
			if (!event.new_beanobj.isNull("site")) {
				siteId = event.new_beanobj.getJSONObject("site").getLong("id");
			}
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(siteId, changeId, "change");
		}
		// With downtime sync on, an approval status change to Approved syncs downtimes. For
		// example, going from Approved to Denied, Pending Approval, Yet To Initiate or no status
		// deletes them.
		if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("approval_status")) {
			Boolean sync_downtimes = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
			if (sync_downtimes) {
				JSONObject approvalStatus = event.new_beanobj.optJSONObject("approval_status");
				Long approvalStatusId = null;
				if (approvalStatus != null) {
					approvalStatusId = approvalStatus.optLong("id");
				}
				Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved"),
						pendingApprovalStatus = MultiLevelApprovalUtil.getApprStatusId("Pending Approval"),
						yetToInitiate = MultiLevelApprovalUtil.getApprStatusId("Yet To Initiate"),
						deniedStatus = MultiLevelApprovalUtil.getApprStatusId("Denied");
				if (approvedStatus.equals(approvalStatusId)) {
					DowntimeOPMSyncUtil.getInstance().syncDowntimesWithOPM(changeId, "Change");
				}
				JSONObject previousApprovalStatus = event.old_ro_beanobj.optJSONObject("approval_status");
				Long previousApprovalStatusId = null;
				if (previousApprovalStatus != null) {
					previousApprovalStatusId = previousApprovalStatus.optLong("id");
				}
				if (approvedStatus.equals(previousApprovalStatusId)
						&& (approvalStatusId == null || pendingApprovalStatus.equals(approvalStatusId)
								|| (yetToInitiate.equals(approvalStatusId)) || deniedStatus.equals(approvalStatusId))) {
					DowntimeOPMSyncUtil.getInstance().deleteDowntimesFromOPM(changeId, "Change");
				}
			}
		}
	}

	/**
	 * Builds two maps from role id to user ids, one for newly assigned users and one for removed
	 * users, then passes both to the notifier. A group assignment expands to all technicians of
	 * that group.
	 */
	private void sendRolesNotifications(EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "After DBEvent called.");
		EntityOperation operation = event.request.operation;
		HashMap<Long, ArrayList> assignedUsersToBeNotified = new HashMap<Long, ArrayList>();
		HashMap<Long, ArrayList> removedUsersToBeNotified = new HashMap<Long, ArrayList>();
		String entityName = event.getEntity().getName();
		Long changeId = null;
		// This entity is a single role assignment under a change, so the change id comes from the
		// parent change and only that one assignment is added or removed.
		if (entityName.equals("change_to_change_role")) {
			changeId = chgODUtil.getParentChangeJSON(event.request, null, Boolean.TRUE).getLong("id");
			if (event.request.operation.equals(EntityOperation.ADD)) {
				ArrayList userArray = new ArrayList();
				if (event.new_beanobj.has("group")) {
					Long groupId = event.new_beanobj.getJSONObject("group").getLong("id");
					userArray.addAll(TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId));
				} else if (event.new_beanobj.has("user")) {
					userArray.add(event.new_beanobj.getJSONObject("user").getLong("id"));
				}
				assignedUsersToBeNotified.put(event.new_beanobj.getJSONObject("role").getLong("id"), userArray);
			} else if (event.request.operation.equals(EntityOperation.DELETE)) {
				ArrayList userArray = new ArrayList();
				if (event.old_ro_beanobj.has("group")) {
					Long groupId = event.old_ro_beanobj.getJSONObject("group").getLong("id");
					userArray.addAll(TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId));
				} else if (event.old_ro_beanobj.has("user")) {
					userArray.add(event.old_ro_beanobj.getJSONObject("user").getLong("id"));
				}
				removedUsersToBeNotified.put(event.old_ro_beanobj.getJSONObject("role").getLong("id"), userArray);
			}
		} else {
			changeId = event.new_beanobj.getId();
			JSONArray roles = event.new_beanobj.optJSONArray("roles");

			// Add notifications should go to all the roles on added.
			if ((EntityOperation.ADD == operation && roles != null && roles.length() > 0)
					|| (EntityOperation.UPDATE == operation && event.differingValues.containsKey("roles"))) {
				JSONArray oldRoles;
				// Collect the users of the previous roles as removed
				if (event.differingValues != null) {
					oldRoles = (JSONArray) ((FieldDiff) event.differingValues.get("roles")).getOldValue();
					for (int index = 0; index < oldRoles.length(); index++) {
						JSONObject assignentJson = oldRoles.getJSONObject(index);
						JSONObject role = assignentJson.getJSONObject("role");
						Long roleID = role.getLong("id");
						ArrayList users = removedUsersToBeNotified.get(roleID);
						// Zero means no holder of that kind; a user holder takes precedence over a
						// group.
						Long userId = Long.valueOf(0), groupId = Long.valueOf(0);
						if (!assignentJson.isNull("user")) {
							userId = assignentJson.getJSONObject("user").optLong("id");
						} else if (!assignentJson.isNull("group")) {
							groupId = assignentJson.getJSONObject("group").optLong("id");
						}
						if (userId != 0) {
							if (users == null) {
								users = new ArrayList();
								removedUsersToBeNotified.put(roleID, users);
							}
							users.add(userId);
						}
						if (groupId != 0) {
							if (users == null) {
								users = new ArrayList();
								removedUsersToBeNotified.put(roleID, users);
							}
							users.addAll(TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId));
						}
					}
				}
				for (int s = 0; s < roles.length(); s++) {
					JSONObject value = roles.getJSONObject(s);
					Long userId = Long.valueOf(0), groupId = Long.valueOf(0);
					if (!value.isNull("user")) {
						userId = value.getJSONObject("user").optLong("id");
					} else if (!value.isNull("group")) {
						groupId = value.getJSONObject("group").optLong("id");
					}
					JSONObject role = value.optJSONObject("role");
					Long roleID = role.getLong("id");
					if (userId != 0) {
						ArrayList users = removedUsersToBeNotified.get(roleID);
						if (users != null && users.contains(userId)) {
							// Removes by object, not by index, since userId is a Long.
							users.remove(userId);
						} else {
							ArrayList addedUsers = assignedUsersToBeNotified.get(roleID);
							if (addedUsers == null) {
								addedUsers = new ArrayList();
								assignedUsersToBeNotified.put(roleID, addedUsers);
							}
							addedUsers.add(userId);
						}
					}
					// All technicians of a newly assigned group are added first, and any of them
					// already recorded as removed for the same role are then dropped from both
					// lists, so unchanged holders get no notice.
					if (groupId != 0) {
						ArrayList addedUsers = assignedUsersToBeNotified.get(roleID);
						if (addedUsers == null) {
							addedUsers = new ArrayList();
							assignedUsersToBeNotified.put(roleID, addedUsers);
						}
						ArrayList<Long> usersInGroup = TechQueueMappingUtil.getInstance()
								.getGroupAssociatedTechs(groupId);
						addedUsers.addAll(usersInGroup);
						ArrayList removedUsers = removedUsersToBeNotified.get(roleID);
						if (removedUsers != null) {
							for (Long i : usersInGroup) {
								if (removedUsers.remove(i)) {
									addedUsers.remove(i);
								}
							}
						}
					}
				}
			}
		}
		// The CHANGE_DO transient value is passed to both notifiers; they are called even when a
		// map is empty.
		DataObject changeDataObject = (DataObject) event.request.getTransientValue("CHANGE_DO");
		chgODUtil.notifyRoles(assignedUsersToBeNotified, changeId, changeDataObject);
		chgODUtil.notifyRemovedUsers(removedUsersToBeNotified, changeId, changeDataObject);
	}

	/**
	 * Derives the approval status before the write. If the stage is Approval, the Approved status
	 * gives Approved and Rejected gives Denied. Otherwise a pre-approved change type gives
	 * Approved, and an Approval stage not in the change's workflow gives none. Submission or
	 * Planning gives Yet To Initiate, and the Approval stage itself gives Pending Approval. Any
	 * other case keeps the value already on the bean. The result is always merged, even when the
	 * id is null.
	 */
	private void setApprovalStatusFlag(EntityEvent event) throws Exception {
		EntityBeanObject currentBean = event.new_beanobj;
		EntityBeanObject oldBean = event.old_ro_beanobj;
		// Stage and status ids are looked up by internal name on every call, so they match
		// whatever the admin setup currently holds.
		Long appStg = chgAdminOD.getStageDetailsByInternalName("Approval").getLong("id");
		Long submnId = chgAdminOD.getStageDetailsByInternalName("Submission").getLong("id");
		Long plngId = chgAdminOD.getStageDetailsByInternalName("Planning").getLong("id");
		Long appSts = ChangeAdminUtil.getInstance().getApprovedStatusId(appStg);
		Long rejSts = ChangeAdminUtil.getInstance().getStatusId(appStg, "Rejected");
		Long currStgId = currentBean.optJSONObject("stage").optLong("id");
		Long currStsId = currentBean.optJSONObject("status").optLong("id");
		Long pendingApproval = MultiLevelApprovalUtil.getApprStatusId("Pending Approval");
		Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved");
		Long deniedStatus = MultiLevelApprovalUtil.getApprStatusId("Denied");
		Long yetToInitiateStatus = MultiLevelApprovalUtil.getApprStatusId("Yet To Initiate");
		Long approvalStatusId = currentBean.isNull("approval_status") ? null
				: currentBean.getJSONObject("approval_status").getLong("id");
		if (currStgId != null && currStsId != null) {
			if (appStg.equals(currStgId) && appSts.equals(currStsId)) {
				approvalStatusId = approvedStatus;
			} else if (appStg.equals(currStgId) && rejSts.equals(currStsId)) {
				approvalStatusId = deniedStatus;
			} else {
				// optLong returns 0 when change_type has no id, so the pre-approval lookup runs
				// with id 0 rather than being skipped.
				Long changeTypeId = (currentBean.optJSONObject("change_type") != null)
						? currentBean.optJSONObject("change_type").optLong("id")
						: null;
				LOGGER.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : " + changeTypeId);
				if (changeTypeId != null && isChangePreApproved(changeTypeId)) {
					approvalStatusId = approvedStatus;
				} else if (!ChangeWorkflowUtil.getInstance().isStageParticipating(currentBean.getId(), appStg,
						currentBean)) {
					approvalStatusId = null;
				} else if (currStgId.equals(submnId) || currStgId.equals(plngId)) {
					// In Submission or Planning, the status is reset to Yet To Initiate for new
					// changes, when the old record had no approval status, or when
					// RestrictResetLevels is not true; otherwise the current value is kept.
					if (oldBean == null || !oldBean.has("approval_status") || oldBean.isNull("approval_status")
							|| !Boolean.parseBoolean(ChangeODAPIUtil.getInstance()
									.getChangeConfigParamValue("ChangeApprovals", "RestrictResetLevels"))) {
						approvalStatusId = yetToInitiateStatus;
					}
				} else if (currStgId.equals(appStg)) {
					approvalStatusId = pendingApproval;
				}
			}
		}

		LOGGER.log(Level.INFO, "updateApprovalDetails() :: approval status set as : " + approvalStatusId);

		JSONObject approval_status = new JSONObject();
		JSONObject approvalStatusIdJSON = new JSONObject();
		approvalStatusIdJSON.put("id", approvalStatusId);
		approval_status.put("approval_status", approvalStatusIdJSON);
		currentBean.merge(approval_status);
	}

	/**
	 * Reads the pre_approved flag of the change type from the cached admin partial data.
	 */
	private static boolean isChangePreApproved(Long ctID) throws Exception {
		EntityBeanObject changeTypePartialData = (EntityBeanObject) chgAdminOD.getAdminPartialDataFromCache(
				"change_type", "id", ctID);
		return changeTypePartialData.getBoolean("pre_approved");
	}

	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {

		// A status-comment row is written only when the request carried user-given status info
		// containing a stage.
		JSONObject statusJSON = (JSONObject) request.getTransientValue("USER_GIVEN_STATUSINFO");

		JSONObject stageInfo = (statusJSON != null && !statusJSON.isNull("stage")) ? statusJSON.optJSONObject("stage")
				: null;

		if (stageInfo != null) {
			Row changeRow = dobject.getFirstRow("ChangeDetails");
			EntityBeanObject changeBean = request.inputData.getCurrentBeanObject();
			// Stage and status are read from the ChangeDetails row being saved, so the comment
			// records the values actually stored, not the raw input.
			Long stage = new Long(changeRow.get("WFSTAGEID").toString());
			Long status = new Long(changeRow.get("WFSTATUSID").toString());

			Row stsCommentsRow = new Row("ChangeStatusComments");
			stsCommentsRow.set("CHANGEID", changeRow.get("CHANGEID"));
			stsCommentsRow.set("WFSTAGEID", stage);
			stsCommentsRow.set("WFSTATUSID", status);
			stsCommentsRow.set("COMMENTS", changeBean.opt("comment"));
			stsCommentsRow.set("COMMENTEDON", System.currentTimeMillis());

			long userId = APIContext.getLoggedInUserId();
			// Both COPY_CHANGE and ORG_USER_ID must be present for the commenter to be taken from
			// the request instead of the logged-in user.
			if (request.getTransientValue("COPY_CHANGE") != null
					&& request.getTransientValue("ORG_USER_ID") != null) { // copy request: use the original user given for it
				userId = (long) request.getTransientValue("ORG_USER_ID");
			}
			stsCommentsRow.set("COMMENTEDBY", userId);
			dobject.addRow(stsCommentsRow);
		}

	}

	/**
	 * Renames field names in a history diff through the change utility before it is returned.
	 */
	public JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		return ChangeODAPIUtil.getInstance().convertHistoryDiffFieldNames(histDiff);
	}
}
