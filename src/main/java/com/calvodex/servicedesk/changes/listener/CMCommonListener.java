/*
 * Applies the rules common to every change event. Before the write, an ADD fills in default roles
 * and descriptive plans from the change template stored on the request, and every event sets the
 * emergency flag from that template. After the write, it works out which users were assigned to or
 * removed from each role, either from a change_to_change_role add or delete or from the change's
 * roles diff, and notifies both groups. A stage change that returns to an already visited stage
 * also resets or deletes that stage's approval levels.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonListener extends CMBaseListener {

	/**
	 * Single instance, created lazily by getInstance with no locking.
	 */
	private static CMCommonListener cmCommonListener;

	private static ChangeAdminODAPIUtil chgAdminOD;
	private static ChangeManagementUtil chgMngtUtil;
	private static ChangeODAPIUtil chgODUtil;

	private static final Logger LOGGER = Logger.getLogger(CMCommonListener.class.getName());

	static {
		try{
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgMngtUtil = ChangeManagementUtil.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error getting instance of utils" + ex.getMessage());
		}
	}

	private CMCommonListener(){

	}

	public static CMCommonListener getInstance(){
		if(cmCommonListener == null){
			cmCommonListener = new CMCommonListener();
		}
		return cmCommonListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception{
		
		// Defaults are filled in only on ADD. The emergency flag is set on every event, so the
		// template's value always overwrites whatever the caller sent.
		if(event.getType().equals(EventType.ADD)) {
			populateDefaultValues(event);
		}

		setIsEmergencyFlag(event);

		return;
	}

	private void populateDefaultValues(EntityEvent event) throws Exception
	{ 
		LOGGER.log(Level.INFO,"Populating default values for change roles.");

		EntityBeanObject changeBean = event.new_beanobj;

		JSONObject templateJSON = chgODUtil.getTemplateTransientValue(null,event.request);

		// Default roles are added when the request did not come from a client, or when the client
		// sent no roles array. Default plans are always added on ADD.
		if((!event.request.requestPolicy.fromClient) || changeBean.optJSONArray("roles") == null) { 
			addDefaultRoles(changeBean,templateJSON);
		}

		addDefaultPlans(changeBean,templateJSON);

	}

	/**
	 * Appends each template default role that the caller did not already give, by id or by name,
	 * and that passes the check for its role's user type. The bean is changed only if at least one
	 * role was added.
	 */
	private void addDefaultRoles(EntityBeanObject changeBean, JSONObject templateJSON) throws Exception{

		// The caller's own array is reused, so defaults are appended after the user-given roles.
		JSONArray userGivenRolesArray = (changeBean.optJSONArray("roles") != null) ? changeBean.optJSONArray("roles") : new JSONArray();
		JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
		JSONArray defaultRoleValues = defaultValues.optJSONArray("roles");
		
		HdUserAdminUtil hdUtil = HdUserAdminUtil.getInstance();
		
		// A default role is skipped if either its id or its name matches a user-given role.
		Set<Long> userGivenRoles = new HashSet();
		Set<String> userGivenRolesName = new HashSet();
		// Caches each role's behaviour by role id, so a role listed more than once in the defaults
		// is fetched through the API only once.
		HashMap<Long,JSONObject> detailedRoles = new HashMap(); 

		// optLong yields 0 when site or group has no id. A missing site or group object gives
		// null.
		Long siteId = (changeBean.optJSONObject("site") != null) ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupId = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id") : null;

		JSONObject role;
		boolean isDefaultRoleAdded = false;
		
		for(int d =0;d<userGivenRolesArray.length();d++){
			JSONObject value = userGivenRolesArray.optJSONObject(d);
			// Entries that are not objects are skipped. Each object entry must carry a "role"
			// object.
			if(value != null){
				role = value.optJSONObject("role");
				userGivenRoles.add(role.optLong("id"));
				userGivenRolesName.add(role.optString("name"));
			}
		}
		
		for(int k=0;k<defaultRoleValues.length();k++){

			JSONObject roleValue = defaultRoleValues.getJSONObject(k);
			role = roleValue.getJSONObject("role");
			Long roleID = role.getLong("id");
			String roleName = role.optString("name");
			boolean isRoleToBeAdded = false, toAddLabel = false;

			if(!userGivenRoles.contains(roleID) && !userGivenRolesName.contains(roleName)){

				JSONObject roleBehavior;

				if(!detailedRoles.containsKey(roleID)){
					JSONObject result = chgAdminOD.getChangeRolesThroAPI(roleID);
					roleBehavior = result.optJSONObject("change_role");
					detailedRoles.put(roleID,roleBehavior);
				}
				else{
					roleBehavior = detailedRoles.get(roleID);
				}

				JSONObject user = roleValue.optJSONObject("user");
				long labelID = roleValue.optLong("label_id");
				String internalName = roleBehavior.optString("internal_name");
				String userType = roleBehavior.optString("user_type");

				// Roles of type SUPGRP take the template's group instead of its user. This check
				// is case-sensitive.
				if(userType.equals("SUPGRP")){
					user = roleValue.optJSONObject("group");
				}

				if(user == null){
					// With no user or group, the role is added as a label only when label_id is
					// non-zero and the role's internal name is SDSharedRole, ignoring case.
					isRoleToBeAdded = toAddLabel = labelID != 0 && "SDSharedRole".equalsIgnoreCase(internalName);
				}
				else{
					// A role with a user is added only if the check for its user type passes. ALL
					// uses the MSP account rule, TECH needs a technician valid for the site,
					// COTECH also needs the group, and SUPGRP needs a group valid for the site.
					// Any other user type is never added.
					isRoleToBeAdded = ("ALL".equalsIgnoreCase(userType) && isRoleToBeAddedForAllUsers(user,siteId,changeBean))
							|| ("TECH".equalsIgnoreCase(userType) && (hdUtil.validateAndGetTechIdForAPI(user,siteId,null,null) != null))   
							|| ("COTECH".equalsIgnoreCase(userType) && (hdUtil.validateAndGetTechIdForAPI(user,siteId,groupId,null) != null))
							|| ("SUPGRP".equalsIgnoreCase(userType) && ((QueueUtil.getInstance().validateAndGetGroupIdForAPI(user,siteId, null)) != null)); 
				}

				if(isRoleToBeAdded){
					JSONObject value = new JSONObject();
					value.put("role", role);
					if(userType.equals("SUPGRP")){
						value.put("group", user);
					}
					else{
						// A label role carries label_id. Any other non-SUPGRP role carries its
						// user.
						value = toAddLabel ? value.put("label_id", labelID) : value.put("user", user);
					}
					userGivenRolesArray.put(value);
					isDefaultRoleAdded = true;
				}
			}

		}

		// Merges the whole roles array back only when something was appended, which leaves the
		// bean untouched otherwise.
		if(isDefaultRoleAdded){
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("roles",userGivenRolesArray);
			changeBean.merge(tempJSON);
		}

	}

	/**
	 * Without an MSP license this always returns true. Under MSP, the user must be a requester of
	 * the change's account or one of its technicians. The change bean must then carry an account
	 * with an id.
	 */
	protected boolean isRoleToBeAddedForAllUsers(JSONObject user,
			Long siteId,EntityBeanObject changeBean) throws Exception{

		boolean isRoleToBeAdded = true;

		if(ServiceDeskUtil.isMSPLicense()){

			Long userId = user.optLong("id"), accountID = changeBean.getJSONObject("account").getLong("id");
			boolean isAccountRequester = accountID.equals(MSPFactory.getAccountUtil().getRequesterAccount(userId)),
					isAccountTechnician = MSPFactory.getAccountUtil().getAccountTechs(accountID, ServiceDeskUtil.getInstance().getUserId()).containsKey(userId) ;

			if(!isAccountRequester && !isAccountTechnician)
				isRoleToBeAdded = false;

		}

		return isRoleToBeAdded;
	}

	/**
	 * Turns every descriptive field of the template into a key of the change bean under the
	 * field's name. When the request carries COPY_CHANGE, a copied plan's non-null description and
	 * its attachments replace the template's, stamped with the current request user and time. A
	 * copied plan with no description but with non-empty attachments contributes only the
	 * attachments.
	 */
	private void addDefaultPlans(EntityBeanObject changeBean, JSONObject templateJSON) throws SDPAPIException {

		LOGGER.log(Level.INFO,"Adding default plans for the new Change");
		
		JSONArray plans = templateJSON.getJSONObject("change_template").getJSONObject("change").getJSONArray("descriptive_fields");
		boolean copyChange = APIContext.getAPIRequest().getTransientValue("COPY_CHANGE") != null ;
		JSONObject defaultPlansJson = new JSONObject();
		JSONObject copyPlan;
		
		for(int index=0;index<plans.length();index++){

			JSONObject plan = plans.getJSONObject(index);
			String planName = plan.getString("name");

			if(copyChange){
				copyPlan = changeBean.optJSONObject(planName);
				
				if(copyPlan != null && !copyPlan.isNull("description")){
					String desc = copyPlan.optString("description");
					plan.put("description", desc);
					plan.put("attachments",copyPlan.opt("attachments"));
					plan.put("updated_by", new JSONObject().put("id",APIContext.getAPIRequest().userId));
					plan.put("updated_on", new JSONObject().put("value", System.currentTimeMillis()));
				}
				else if(copyPlan != null && copyPlan.optJSONArray("attachments") != null && !copyPlan.optJSONArray("attachments").isEmpty()){
					plan.put("attachments",copyPlan.opt("attachments"));
				}
			}
			
			defaultPlansJson.put(planName, plan);
		}

		// Key tracking is switched on before the plans are merged into the bean.
		changeBean.trackUserGivenJSONKeys(true);
		changeBean.merge(defaultPlansJson);

	}

	private void setIsEmergencyFlag(EntityEvent event) throws Exception{

		EntityBeanObject currentBean = event.new_beanobj;
		JSONObject templateDetailsJSON  = chgODUtil.getTemplateTransientValue(null,event.request);
		// optBoolean yields false when the template has no is_emergency flag, so such changes are
		// marked non-emergency.
		Boolean isEmergency = templateDetailsJSON.optJSONObject("change_template").optBoolean("is_emergency");
		JSONObject isEmergencyJSON = new JSONObject();

		isEmergencyJSON.put("emergency",isEmergency);
		LOGGER.log(Level.INFO,"Setting Emergency flag >>> " + isEmergency);

		currentBean.merge(isEmergencyJSON);
	}

	public void afterDBEvent(EntityEvent event) throws Exception {

		LOGGER.log(Level.INFO,"After DBEvent called.");

		EntityOperation operation = event.request.operation;

		// Both maps go from role id to the list of user ids to notify. For events not handled
		// below they stay empty.
		HashMap<Long,ArrayList> assignedUsersToBeNotified = new HashMap<Long,ArrayList>(),removedUsersToBeNotified = new HashMap<Long,ArrayList>();
		String entityName = event.getEntity().getName();
		Long changeId = null;

		// For a role assignment, the change id comes from the parent change on the request. An ADD
		// puts the new assignment's users into the assigned map and a DELETE puts the old
		// assignment's users into the removed map. A group takes priority over a user, and a group
		// expands to all its queue technicians.
		if(entityName.equals("change_to_change_role")){
			changeId = chgODUtil.getParentChangeJSON(event.request).getLong("id");
			if(event.request.operation.equals(EntityOperation.ADD)){
				ArrayList userArray = new ArrayList();
				if (event.new_beanobj.has("group")) {
					Long groupId = event.new_beanobj.getJSONObject("group").getLong("id");
					userArray.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet());
				}
				else if(event.new_beanobj.has("user")) {
					userArray.add(event.new_beanobj.getJSONObject("user").getLong("id"));
				}
				assignedUsersToBeNotified.put(event.new_beanobj.getJSONObject("role").getLong("id"),userArray);
			}

			else if(event.request.operation.equals(EntityOperation.DELETE)){
				ArrayList userArray = new ArrayList();
				if (event.old_ro_beanobj.has("group")) {
					Long groupId = event.old_ro_beanobj.getJSONObject("group").getLong("id");
					userArray.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet());
				}
				else if(event.old_ro_beanobj.has("user")) {
					userArray.add(event.old_ro_beanobj.getJSONObject("user").getLong("id"));
				}
				removedUsersToBeNotified.put(event.old_ro_beanobj.getJSONObject("role").getLong("id"),userArray);
			}
		}
		else{
			changeId = event.new_beanobj.getId();
			JSONArray roles = event.new_beanobj.optJSONArray("roles");

			// Handles an ADD with a non-empty roles list, or an UPDATE whose diff has roles. An
			// UPDATE needs differingValues to be non-null. On ADD a null diff skips the old-roles
			// pass.
			if((EntityOperation.ADD == operation && roles != null && roles.length() > 0) || (EntityOperation.UPDATE == operation && event.differingValues.containsKey("roles"))) {
				if(event.differingValues != null){
					// Old role holders are first recorded as removed. The pass over the new roles
					// then cancels out anyone still holding the same role.
					JSONArray oldRoles = (JSONArray) event.differingValues.get("roles").getOldValue();

					JSONObject role;
					JSONObject assignentJson;
					Long userId, groupId;

					for (int index = 0; index < oldRoles.length(); index++) {
						assignentJson = oldRoles.getJSONObject(index);
						role = assignentJson.getJSONObject("role");
						Long roleID = role.getLong("id");
						ArrayList users = removedUsersToBeNotified.get(roleID);
						userId = 0L;
						groupId = 0L;

						// A user takes priority over a group. An entry whose user and group are
						// both missing or null contributes nobody.
						if (!assignentJson.isNull("user")) {
							userId = assignentJson.getJSONObject("user").optLong("id");
						} else if (!assignentJson.isNull("group")) {
							groupId = assignentJson.getJSONObject("group").optLong("id");
						}

						if(userId != 0){
							if(users == null){
								users = new ArrayList();
								removedUsersToBeNotified.put(roleID,users);
							}
							users.add(userId);
						}

						if(groupId != 0){
							if(users == null){
								users = new ArrayList();
								removedUsersToBeNotified.put(roleID, users);
							}
							users.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet());
						}
					}
				}

				for(int s =0;s<roles.length();s++){
					JSONObject value = roles.getJSONObject(s);
					Long userId = 0L;
					Long groupId = 0L;

					if (!value.isNull("user")) {
						userId = value.getJSONObject("user").optLong("id");
					} else if (!value.isNull("group")) {
						groupId = value.getJSONObject("group").optLong("id");
					}
					JSONObject role = value.optJSONObject("role");
					Long roleID = role.getLong("id");

					// Example: old role 10 held by [4]. A new role 10 with user 4 removes 4 from
					// the removed list and notifies nobody, while user 5 instead yields assigned
					// {10: [5]}. userId is a Long, so remove deletes the element, not an index.
					if(userId != 0L){
						ArrayList users = removedUsersToBeNotified.get(roleID);
						if(users != null && users.contains(userId)){
							users.remove(userId);
						}
						else{
							ArrayList addedUsers = assignedUsersToBeNotified.get(roleID);
							if(addedUsers == null){
								addedUsers = new ArrayList();
								assignedUsersToBeNotified.put(roleID,addedUsers);
							}
							addedUsers.add(userId);
						}
					}

					// Every queue technician of the group is added as assigned. Those also in the
					// removed list are dropped from both lists. With group technicians {4, 6} and
					// removed [4], the result is removed [] and assigned [6].
					if(groupId != 0L){

						ArrayList addedUsers = assignedUsersToBeNotified.get(roleID);

						if(addedUsers == null){
							addedUsers = new ArrayList();
							assignedUsersToBeNotified.put(roleID,addedUsers);
						}

						Set<Long> usersInGroup = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet();

						addedUsers.addAll(usersInGroup);
						ArrayList removedUsers = removedUsersToBeNotified.get(roleID);

						if(removedUsers != null){
							for(Long i : usersInGroup){
								if(removedUsers.remove(i)){
									addedUsers.remove(i);
								}
							}
						}

					}
				}
			}

			// On an UPDATE that changes the stage, approval levels are touched only if the new
			// stage was visited before and RestrictResetLevels is not "true". A missing value
			// parses as false. Without a workflow the levels are reset, and with one the stage's
			// levels are deleted.
			if(operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("stage")){

				Long stageId = event.new_beanobj.getJSONObject("stage").getLong("id");
				boolean isStageVisited = ChangeApprovalValidator.getInstance().isStageVisited(changeId,new JSONArray().put(stageId));
				boolean restrictResetLevels = Boolean.parseBoolean(chgMngtUtil.getChangeConfigParamValue("ChangeApprovals","RestrictResetLevels"));

				if(isStageVisited && !restrictResetLevels){
					if(event.new_beanobj.isNull("workflow")){
						ChangeOldUIUtil.getInstance().resetApprovalLevels(changeId,stageId);
					}
					else{
						ChangeOldUIUtil.getInstance().deleteApprovalLevelsOfAStage(changeId,stageId);
					}
				}

			}

		}

		// Both notifications are sent on every call, possibly with empty maps, using the change
		// data object stored on the request.
		DataObject changeDO = (DataObject)event.request.getTransientValue("CHANGE_DO");

		chgMngtUtil.notifyRoles(assignedUsersToBeNotified,changeId, changeDO);
		chgMngtUtil.notifyRemovedUsers(removedUsersToBeNotified,changeId, changeDO);

	}


	@Override
	public void addDetailsInDO(DataObject dobject, APIRequest request) throws Exception {

	}


	/**
	 * A change's history diff entry without a display name takes that of the change's field of its
	 * name, else the name itself.
	 */
	public JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// Changes the given JSON in place and returns the same object. The field name is looked up
		// among the fields of the "change" entity.
		JSONObject field = histDiff.getJSONObject("field");
		Field changeField = EntityFields.getFieldByName(Entity.getByName("change"), field.getString("name"));
		field.put("display_name", changeField != null && changeField.getDisplayValue() != null ? changeField.getDisplayValue() : field.getString("name"));
		return histDiff;
	}
}
