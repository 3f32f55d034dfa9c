/*
 * Listener hooks that run around saves of a release and of its role-to-user mappings. On a release
 * add, the event hook fills default roles from the template properties on the request and checks
 * the site/group pair, then adds default descriptive fields and queues attachment sub-requests.
 * The DataObject hook runs before the write and copies the manager, requester and engineer users
 * into ReleaseDetails columns. After the write, the event hook compares the old and new role
 * assignments per role and sends one notification for assigned users and one for removed users.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common Listener class to do actions which is common to perform for any level
 * Release
 */
public class ReleaseCommonListener extends ReleaseBaseListener {

	private static final Logger LOGGER = Logger.getLogger(ReleaseCommonListener.class.getName());
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	public static ReleaseCommonListener releaseCommonListener = null;

	public static ReleaseCommonListener getInstance() {
		if (releaseCommonListener == null) {
			releaseCommonListener = new ReleaseCommonListener();
		}
		return releaseCommonListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		String entityName = event.getEntity().getName();
		if(eventType.equals(EventType.ADD)) {
			EntityBeanObject releaseBean = event.new_beanobj;
			APIRequest apiRequest = event.request;
			// The template properties must already be on the request as a transient value, because
			// the next line reads the default values from them without a null check.
			HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
			JSONObject defaultJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
			// Client requests with a Referer outside the API doc page skip role defaults and the
			// site/group check. Non-client requests, requests without a Referer and API doc
			// requests get both.
			if(apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer") != null
				&& !apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc")) { // from client i.e., we're skipping apidoc operation.
				//do nothing.. 
			} else {
				// Roles are filled before the site/group check so that the check can strip
				// defaulted roles again when the defaulted site and group do not fit together.
				fillDefaultValuesForRoles(releaseBean, defaultJSON);
				ValidateDefaultSGTandRemove(releaseBean, apiRequest.operation);
			}
			// Descriptive and attachment defaults are applied on every add, whatever the request
			// origin.
			addDefaultDescriptiveFields(releaseBean, defaultJSON, event);
			addDefaultAttachmentFields(releaseBean, defaultJSON, event);	
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		// Both maps go from role id to the list of user ids to notify for that role.
		HashMap<Long,ArrayList> assignedUsersToBeNotified = new HashMap<Long,ArrayList>();
		HashMap<Long,ArrayList> removedUsersToBeNotified = new HashMap<Long,ArrayList>();
		String entityName = event.getEntity().getName();
		EntityBeanObject newBean = event.new_beanobj;
		EntityBeanObject oldBean = event.old_ro_beanobj;
		Long releaseId = null;
		EntityBeanObject releaseBean = null;
		if (entityName.equals("release_to_release_role")) { // DIRECTLY INVOKED FROM APIREQUEST to add or remove an entry in release_to_role table
			// For a mapping row the event bean is the mapping itself, so the release is loaded by
			// the parent id from the navigation info.
			releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(event.request.navigationInfo.getParentId());
			releaseId = releaseBean.getId();
			if (eventType.equals(EventType.ADD)) {
				ArrayList userArray = new ArrayList();
				userArray.add(newBean.getEntityBeanObject("user").getId());
				assignedUsersToBeNotified.put(newBean.getEntityBeanObject("role").getLong("id"), userArray);
			} else if(eventType.equals(EventType.DELETE)) {
				ArrayList userArray = new ArrayList();
				// On delete only the old bean holds the user and role, so the ids are read from
				// it.
				userArray.add(Long.valueOf(oldBean.getJSONObject("user").getLong("id")));
				removedUsersToBeNotified.put(oldBean.getJSONObject("role").getLong("id"), userArray);
			}
		} else {
			releaseBean = event.new_beanobj;
			releaseId = releaseBean.getId();
			JSONArray roles = releaseBean.optJSONArray("roles");
			// Because && binds tighter than ||, this means: an add with a non-empty roles array,
			// or an update whose differing values include roles.
			if(eventType.equals(EventType.ADD) && roles != null && roles.length()>0 || (eventType.equals(EventType.UPDATE) && event.differingValues!=null && event.differingValues.containsKey("roles"))) {
				if(eventType.equals(EventType.UPDATE)) {
					// On update every old role-user pair is first counted as removed; the loop
					// below cancels pairs that are still present. Example: old (R1,U1),(R2,U2) and
					// new (R1,U1),(R2,U3) leave R2 removed U2, R2 assigned U3, and an empty list
					// for R1.
					JSONArray oldRoles = (JSONArray) event.differingValues.get("roles").getOldValue();
					for(int index=0;index<oldRoles.length();index++) {
						JSONObject userRoleJson = oldRoles.getJSONObject(index);
						Long roleID = userRoleJson.getJSONObject("role").optLong("id");
						Long userId = userRoleJson.getJSONObject("user").optLong("id");
						// optLong gives 0 when the user has no id, so such entries are skipped.
						if(userId != 0) {
							ArrayList removedUsers = removedUsersToBeNotified.get(roleID);
							if(removedUsers == null) {
								removedUsers = new ArrayList();
								removedUsersToBeNotified.put(roleID, removedUsers);
							}
							removedUsers.add(userId);
						}
					}
				}
				ArrayList addedUsers = new ArrayList();
				for (int i=0; roles != null && i<roles.length(); i++) {
					JSONObject userRoleJson = roles.getJSONObject(i);
					Long roleID = userRoleJson.getJSONObject("role").optLong("id");
					Long userId = userRoleJson.getJSONObject("user").optLong("id");
					if(userId != 0) {
						ArrayList userlist = removedUsersToBeNotified.get(roleID);
						if(userlist != null && userlist.contains(userId)) { //for add to be removed from Removed users if present
							// userId is a Long, so remove(Object) runs and drops the matching id,
							// not the element at that index.
							userlist.remove(userId);
						} else {
							addedUsers = assignedUsersToBeNotified.get(roleID);
							if(addedUsers == null) {
								addedUsers = new ArrayList();
								assignedUsersToBeNotified.put(roleID, addedUsers);
							}
							addedUsers.add(userId);
						}
					}
				}
			}
		}
		// Both notifications are called on every after-event, including when the maps are empty,
		// such as an update that did not touch roles.
		ReleaseUtil.getInstance().notifyUsingTemplate("Release_RoleAssigned", releaseBean, releaseId, "role",	assignedUsersToBeNotified);
		ReleaseUtil.getInstance().notifyUsingTemplate("ReleaseRoleRemoved", releaseBean, releaseId, "role",	removedUsersToBeNotified);
	
	}

	/**
	 * Method which will populate the prominent user in release details table from releaseBean
	 * 
	 * @param releaseDO
	 * @param apirequest
	 * @throws Exception
	 */
	@Override
	public void beforeDBEvent(DataObject releaseDO, APIRequest apirequest) throws Exception {
		// Release saves mirror roles into ReleaseDetails; mapping rows do so only for top-level
		// requests, so mapping sub-requests created by a release save are left to the release
		// branch.
		String entityName = apirequest.entity.getName();
		EntityOperation operation = apirequest.operation;
		if (entityName.equals("release")) {
			populatePromientUserInRelDetailsTable(releaseDO, apirequest);
		} else if (!apirequest.isSubRequest() && entityName.equals("release_to_release_role")) {
			if (EntityOperation.ADD.equals(operation)) {
				resetUserIdInMainTable(releaseDO, apirequest, true);
			} else if (EntityOperation.DELETE.equals(operation)) {
				resetUserIdInMainTable(releaseDO, apirequest, false);
			}
		}
	}

	/**
	 * Add/Update prominent user for the operation
	 * 
	 * @param releaseDO
	 * @param apirequest
	 * @throws Exception
	 */
	private void populatePromientUserInRelDetailsTable(DataObject releaseDO, APIRequest apirequest) throws Exception {
		EntityBeanObject newBean = apirequest.inputData.getCurrentBeanObject();
		// Runs only when the input carries a roles key; otherwise the stored columns are left
		// unchanged.
		if (!newBean.has("roles")) {
			return;
		}
		// Generated values are filled first so that RELEASEID can be read from the ReleaseDetails
		// row of a new release.
		releaseDO = DataAccessUtil.getInstance().fillGeneratedValues(releaseDO);
		Long entityid = (Long) releaseDO.getFirstValue("ReleaseDetails", "RELEASEID");
		Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityid, QueryConstants.EQUAL);
		Row releaseDetailsRow = releaseDO.getRow("ReleaseDetails");
		Long requesterid = null, engineerid = null, managerid = null, userId;
		// An explicit null for roles is treated as an empty list, which clears all three columns
		// below.
		JSONArray roleArray = newBean.isNull("roles") ? new JSONArray() : newBean.optJSONArray("roles");
		for (int i = 0; i < roleArray.length(); i++) {
			JSONObject userRoleJson = roleArray.getJSONObject(i);
			JSONObject roleJSON = userRoleJson.getJSONObject("role");
			String roleName = roleJSON.optString("internal_name");
			userId = userRoleJson.optJSONObject("user") != null ? userRoleJson.optJSONObject("user").optLong("id") : null;
			// Roles with other internal names are ignored; if a role name appears twice, the last
			// entry wins.
			switch (roleName) {
				case "release_manager":
					managerid = userId;
					break;
				case "release_requester":
					requesterid = userId;
					break;
				case "release_engineer": engineerid = userId; break;
			}
		}
		// All three columns are always written, so a prominent role missing from the input is set
		// to null.
		releaseDetailsRow.set("RELEASEMANAGERID", managerid);
		releaseDetailsRow.set("INITIATORID", requesterid);
		releaseDetailsRow.set("TECHNICIANID", engineerid);
		releaseDO.updateRow(releaseDetailsRow);
	}
	
	/**
	 * Set or reset prominent user in main table for the added or removed user
	 * 
	 * @param releaseRoleMappingDO
	 * @throws Exception
	 */
	
	@SuppressWarnings("unchecked")
	private void resetUserIdInMainTable(DataObject releaseRoleMappingDO, APIRequest apiRequest, boolean isAddOperation)
			throws Exception {
		Row releaseRoleRow = releaseRoleMappingDO.getRow("ReleaseRoleUserMapping");
		Long roleID = (Long) releaseRoleRow.get("ROLEID");
		String roleName = ReleaseAdminUtil.getInstance().getReleaseRoleDetails(roleID, true).optString("internal_name");
		// Only the engineer, manager and requester roles have a column in ReleaseDetails; mappings
		// for other roles change nothing here.
		if (Arrays
				.asList(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName())
				.contains(roleName)) {
			// The column is found through the parent entity field whose name equals the role
			// internal name.
			String relMainColumn = apiRequest.navigationInfo.getParentEntity().getFieldByName(roleName).getColumnName();
			Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"),
					apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
			DataObject releaseDetailsDO = DataAccessUtil.getInstance().get("ReleaseDetails", crit);
			// The fetched ReleaseDetails data is merged into the mapping DataObject so the row
			// update below is saved together with the mapping.
			releaseRoleMappingDO.merge(releaseDetailsDO);
			Row releaseDetailsRow = releaseDetailsDO.getRow("ReleaseDetails");
			if (isAddOperation) {
				releaseDetailsRow.set(relMainColumn, releaseRoleRow.get("USERID"));
			} else {
				// A removed mapping clears the column instead of picking another user.
				releaseDetailsRow.set(relMainColumn, null);
			}
			releaseRoleMappingDO.updateRow(releaseDetailsRow);
		}
	}
	
	
	/**
	 * Validating default site and group combination from db
	 * @param releaseBean
	 * @param operationName
	 * @throws Exception
	 */
	
	private void ValidateDefaultSGTandRemove(EntityBeanObject releaseBean, EntityOperation operationName) throws Exception {
		// Keys returned by getTrackedJSONKeys are treated here as the fields the caller supplied,
		// as opposed to filled defaults.
		List<String> userGivenFields = releaseBean.getTrackedJSONKeys();
		// If the caller gave both site and group, their pair is not checked here.
		if(userGivenFields.contains("site") && userGivenFields.contains("group")) {
			return;
		}
		try {
			// When validateSG throws, the defaulted site, group and roles are dropped together,
			// and the fields the caller supplied are kept.
			QueueUtil.getInstance().validateSG(null, releaseBean, operationName);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "SGT compatiblity failed after default value gets filled.");
			if(!userGivenFields.contains("group")) {
				releaseBean.remove("group");
			}
			if(!userGivenFields.contains("site")) {
				releaseBean.remove("site");
			}
			if(!userGivenFields.contains("roles")) {
				releaseBean.remove("roles");
			}
			return;
		}
		// After a passing check, defaulted roles are narrowed by site. Example: the caller gives
		// only site, so group and roles are defaults, and filterRoleTechsBySite runs. If the
		// caller gave roles, the defaulted site or group is dropped instead.
		if((!userGivenFields.contains("site") || !userGivenFields.contains("group")) && !userGivenFields.contains("roles")) {
			ReleaseUtil.getInstance().filterRoleTechsBySite(releaseBean);
		} else if(userGivenFields.contains("roles") && (!userGivenFields.contains("site") || !userGivenFields.contains("group"))) {
			if(!userGivenFields.contains("group")) {
				releaseBean.remove("group");
			}
			if(!userGivenFields.contains("site")) {
				releaseBean.remove("site");
			}
		}
	}
	
	/**
	 * Validating default roles for UserType and group and Role combination from db
	 * @param releaseBean
	 * @param defaultJson
	 * @throws Exception
	 */
	
	private void fillDefaultValuesForRoles(EntityBeanObject releaseBean, JSONObject defaultJson) throws Exception {
		JSONArray userGivenRolesArray = releaseBean.optJSONArray("roles") != null ? releaseBean.optJSONArray("roles") : new JSONArray();
		// An explicit empty roles array means no roles, so no defaults are added; a missing roles
		// key does get defaults.
		if(releaseBean.has("roles") && userGivenRolesArray.length() == 0) {
			return;
		}
		JSONArray defaultRoleArray = defaultJson.optJSONArray("roles") != null ? defaultJson.optJSONArray("roles") : new JSONArray();
		Boolean isDefaultRoleAdded = false;
		// Role ids from the caller's entries; a default role with the same id is skipped so that
		// caller choices win.
		Set userGivenRoles = new HashSet();
		HashMap<Long, JSONObject> detailedRoles = new HashMap<Long, JSONObject>();
		for (int i = 0; i < userGivenRolesArray.length(); i++) {
			JSONObject roleuserJSON = userGivenRolesArray.optJSONObject(i);
			Long roleID = roleuserJSON.optJSONObject("role").optLong("id");
			userGivenRoles.add(roleID);
		}
		for(int k=0; k<defaultRoleArray.length(); k++) {
			JSONObject defaultroleObj = defaultRoleArray.getJSONObject(k);
			JSONObject roleObj = defaultroleObj.getJSONObject("role");
			Long roleID = roleObj.getLong("id");
			if(!userGivenRoles.contains(roleID)) {
				JSONObject userObj = defaultroleObj.optJSONObject("user");
				JSONObject roleBehavior = new JSONObject();
				// Role details are cached for this call, so a role id repeated in the defaults is
				// looked up once.
				if(!detailedRoles.containsKey(roleID)) {
					roleBehavior = ReleaseAdminUtil.getInstance().getReleaseRoleDetails(roleID, true);
					detailedRoles.put(roleID, roleBehavior);
				}
				else {
					roleBehavior = detailedRoles.get(roleID);
				}
				String userType = roleBehavior.getString("user_type");
				try {
					// A default user that fails the role's user-type check is logged and left out,
					// while the other defaults are still added.
					ReleaseUtil.getInstance().validateUserForUserType(userType, userObj, roleBehavior.getString("name"), releaseBean);
					isDefaultRoleAdded = true;
					JSONObject value = new JSONObject().put("role",roleObj).put("user",userObj);
					userGivenRolesArray.put(value);
	 			} catch (SDPAPIException ex) {
	 				LOGGER.log(Level.SEVERE, "User type validation failed for role entity");
	 				ex.printStackTrace();
	 			}
			}
		}
		// The bean is merged only when at least one default role passed validation, so the
		// caller's roles stay untouched otherwise.
		if(isDefaultRoleAdded) {
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("roles",userGivenRolesArray);
			releaseBean.merge(tempJSON);
		}
	}
	
	/**
	 * Method to add descriptive summary default fields in release
	 * 
	 * @param releaseBean
	 * @param defaultJson
	 */

	private void addDefaultDescriptiveFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
		LOGGER.log(Level.FINE, "Adding base default plans for the new releaseBean");
		// Defaults are keyed by internal_name, so a later entry with the same name replaces an
		// earlier one before the merge.
		JSONArray descPlans = defaultJson.has("descriptive_fields") ? defaultJson.optJSONArray("descriptive_fields") : new JSONArray();
		JSONObject defaultPlansJson = new JSONObject();
		for (int i = 0; i < descPlans.length(); i++) {
			JSONObject descPlan = descPlans.getJSONObject(i);
			String planName = descPlan.getString("internal_name");
			defaultPlansJson.put(planName, descPlan);
		}
		releaseBean.merge(defaultPlansJson);
	}

	
	/**
	 * Method to add descriptive attachment default fields in release
	 * 
	 * @param releaseBean
	 * @param defaultJson
	 */
	
	private void addDefaultAttachmentFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
		LOGGER.log(Level.FINE, "Adding base default plans for the new releaseBean");
		JSONArray docPlans = defaultJson.has("attachment_fields") ? defaultJson.optJSONArray("attachment_fields") : new JSONArray();
		for (int i = 0; i < docPlans.length(); i++) {
			JSONObject docPlan = docPlans.getJSONObject(i);
			// Each default attachment field becomes an ADD sub-request on the attachment_fields
			// field of the event's entity.
			InputData inputData = new InputData(docPlan, Entity.getByName("release_attachment_field"), (Long)null,true);
			event.request.addSubRequest(EntityFields.getFieldByName(event.getEntity(), "attachment_fields"), inputData ,true).operation = EntityOperation.ADD;
		}
	}

}
