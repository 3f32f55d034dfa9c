/*
 * Hooks into release persistence and fills in related data at three points. Before a release is
 * added, it fills in template default roles, checks the site and group pair, and adds default
 * descriptive and attachment fields. Before the write, it copies the manager, requester and
 * engineer role users into the ReleaseDetails row. After the write, it compares old and new role
 * assignments to find which users were added to or removed from each role, then refreshes the role
 * cache and sends notifications. On updates it also syncs, deletes or disables OPM downtimes
 * according to the stages the release has passed.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil.ReleaseRoles;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil.ReleaseStages;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseCommonListener extends ReleaseBaseListener {

    private static final Logger LOGGER = Logger.getLogger(ReleaseCommonListener.class.getName());

    /**
     * Lazily created shared instance; it is public and static, so any caller can read or replace
     * it directly.
     */
    public static ReleaseCommonListener releaseCommonListener = null;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static ReleaseCommonListener getInstance() {
        if (releaseCommonListener == null) {
            releaseCommonListener = new ReleaseCommonListener();
        }
        return releaseCommonListener;
    }

    /**
     * Acts only on ADD events. The request must carry the RELEASE_TEMPLATE_PROPERTIES transient
     * map with a DEFAULT_TEMPLATE_VALUES_FIELDS entry, or the lookups below fail.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        event.getEntity().getName();
        if (eventType.equals(EventType.ADD)) {
            EntityBeanObject releaseBean = event.new_beanobj;
            APIRequest apiRequest = event.request;
            HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
            JSONObject defaultJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
            // Role defaults and the site/group check run only when the request is not from the
            // client, has no Referer, or has a Referer containing the API documentation path.
            // Descriptive and attachment defaults below run for every add.
            if (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation")) {
                this.fillDefaultValuesForRoles(releaseBean, defaultJSON);
                this.ValidateDefaultSGTandRemove(releaseBean, apiRequest.operation);
            }
            this.addDefaultDescriptiveFields(releaseBean, defaultJSON, event);
            this.addDefaultAttachmentFields(releaseBean, defaultJSON, event);
        }
    }

    /**
     * Builds two maps keyed by role id, one of newly assigned users and one of removed users, plus
     * a set of touched user ids. These feed the cache refresh and notifications that run at the
     * end for every event type.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        HashMap<Long, ArrayList<Long>> assignedUsersToBeNotified = new HashMap();    //map with role id as key and array of modified user ids as value
        HashMap<Long, ArrayList<Long>> removedUsersToBeNotified = new HashMap();
        HashSet<Long> modifiedUserIds = new HashSet();//to update the release role cache
        String entityName = event.getEntity().getName();
        EntityBeanObject newBean = event.new_beanobj;
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject releaseBean;
        Long releaseId;
        // A role mapping row was added or deleted on its own, so the release is loaded through the
        // parent id in the navigation info. Only one user and one role change in this case.
        if (entityName.equals("release_to_release_role")) {
            releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(event.request.navigationInfo.getParentId());
            releaseId = releaseBean.getId();
            if (eventType.equals(EventType.ADD)) {
                ArrayList<Long> userArray = new ArrayList();
                long userId = newBean.getEntityBeanObject("user").getId();
                userArray.add(userId);
                assignedUsersToBeNotified.put(newBean.getEntityBeanObject("role").getLong("id"), userArray);
                modifiedUserIds.add(userId);
            } else if (eventType.equals(EventType.DELETE)) {
                ArrayList<Long> userArray = new ArrayList();
                long userId = oldBean.getJSONObject("user").getLong("id");
                userArray.add(userId);
                removedUsersToBeNotified.put(oldBean.getJSONObject("role").getLong("id"), userArray);
                modifiedUserIds.add(userId);
            }
        } else {
            releaseBean = event.new_beanobj;
            releaseId = releaseBean.getId();
            JSONArray roles = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
            // Because && binds tighter than ||, this is true for an ADD whose bean has a non-empty
            // roles array, or for an UPDATE whose field diff includes roles.
            if (eventType.equals(EventType.ADD) && roles != null && !roles.isEmpty() || eventType.equals(EventType.UPDATE) && event.differingValues != null && event.differingValues.containsKey("roles")) {
                if (event.differingValues != null) {
                    JSONArray oldRoles = (JSONArray) ((FieldDiff) event.differingValues.get("roles")).getOldValue();
                    // Every old role/user pair with a user is first counted as removed. optLong
                    // returns 0 when the user has no id, so roles left unassigned are skipped.
                    for (int i = 0; i < oldRoles.length(); ++i) {
                        JSONObject userRoleJson = oldRoles.getJSONObject(i);
                        Long roleID = userRoleJson.getJSONObject("role").optLong("id");
                        long userId = userRoleJson.getJSONObject("user").optLong("id");
                        if (userId != 0L) {
                            ArrayList<Long> removedUsers = removedUsersToBeNotified.get(roleID);
                            if (removedUsers == null) {
                                removedUsers = new ArrayList();
                                removedUsersToBeNotified.put(roleID, removedUsers);
                            }
                            removedUsers.add(userId);
                            modifiedUserIds.add(userId);
                        }
                    }
                }
                // Each new pair that was already in the removed list is unchanged, so it is taken
                // back out of that list. Any other pair counts as an assignment. Example: old is
                // (role 5, user 7); new is (5, 7) and (6, 9). Role 5 is cancelled and dropped, and
                // the assigned map ends as {6: [9]}.
                for (int i = 0; i < roles.length(); ++i) {
                    JSONObject userRoleJson = roles.getJSONObject(i);
                    Long roleID = userRoleJson.getJSONObject("role").optLong("id");
                    Long userId = userRoleJson.getJSONObject("user").optLong("id");
                    if (userId != 0L) {
                        ArrayList<Long> userList = removedUsersToBeNotified.get(roleID);
                        if (userList != null && userList.contains(userId)) {
                            // userId is a boxed Long, so this calls remove(Object) and deletes the
                            // matching value rather than the element at an index.
                            userList.remove(userId);
                            // This can drop a user who is still added to or removed from another
                            // role. The loops below add such users back.
                            modifiedUserIds.remove(userId);
                            if (userList.isEmpty()) {
                                removedUsersToBeNotified.remove(roleID);
                            }
                        } else {
                            ArrayList<Long> addedUsers = assignedUsersToBeNotified.get(roleID);
                            if (addedUsers == null) {
                                addedUsers = new ArrayList();
                                assignedUsersToBeNotified.put(roleID, addedUsers);
                            }
                            addedUsers.add(userId);
                            modifiedUserIds.add(userId);
                        }
                    }
                }
                // A user still assigned to or removed from any role stays in the modified set.
                for (ArrayList<Long> removedUsers : removedUsersToBeNotified.values()) {
                    modifiedUserIds.addAll(removedUsers);
                }
                for (ArrayList<Long> addedUsers : assignedUsersToBeNotified.values()) {
                    modifiedUserIds.addAll(addedUsers);
                }
            }
        }
        // These three calls run for every event, including those that left both maps empty.
        ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(modifiedUserIds);
        ReleaseUtil.getInstance().notifyUsingTemplate("Release_RoleAssigned", releaseBean, releaseId, "role", assignedUsersToBeNotified);
        ReleaseUtil.getInstance().notifyUsingTemplate("ReleaseRoleRemoved", releaseBean, releaseId, "role", removedUsersToBeNotified);
        if (eventType.equals(EventType.UPDATE)) {
            // Downtime sync runs only on updates that change status. It relies on differingValues
            // being present for updates.
            if (DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled() && event.differingValues.containsKey("status")) {
                JSONObject oldStageJSON = event.old_ro_beanobj.optJSONObject("stage");
                JSONObject stageJson = event.new_beanobj.optJSONObject("stage");
                // These are the stages that come after testing. An old stage in this list is used
                // to detect a move back before testing.
                List<String> crossedStageNames = Arrays.asList(ReleaseStages.UAT, ReleaseStages.DEPLOYMENT, ReleaseStages.TRAINING, ReleaseStages.REVIEW, ReleaseStages.CLOSE).stream().map(ReleaseStages::getInternalName).collect(Collectors.toList());
                List<String> previousStageNames = Arrays.asList(ReleaseStages.IMPLEMENTATION, ReleaseStages.TESTING, ReleaseStages.SUBMISSION, ReleaseStages.PLANNING).stream().map(ReleaseStages::getInternalName).collect(Collectors.toList());

                EntityBeanObject status = (EntityBeanObject) ReleaseUtil.getInstance().checkAndFillReleaseSubEntitiesInBean(releaseBean, "status");
                String status_type = status.optString("status_type");
                // The four flags compare old and new positions against the deployment stage, using
                // isStageCrossed on the old and new beans.
                Boolean isPrevStagBeforeDeployment = !ReleaseUtil.getInstance().isStageCrossed(event.old_ro_beanobj, ReleaseStages.DEPLOYMENT.getInternalName());
                Boolean isCurrStageAfterDeployment = ReleaseUtil.getInstance().isStageCrossed(event.new_beanobj, ReleaseStages.DEPLOYMENT.getInternalName());
                Boolean isPrevStageAfterDeployment = ReleaseUtil.getInstance().isStageCrossed(event.old_ro_beanobj, ReleaseStages.DEPLOYMENT.getInternalName());
                Boolean isCurrStageBeforeDeployment = !ReleaseUtil.getInstance().isStageCrossed(event.new_beanobj, ReleaseStages.DEPLOYMENT.getInternalName());
                Boolean isTestingCrossed = ReleaseUtil.getInstance().isStageCrossed(event.new_beanobj, ReleaseStages.TESTING.getInternalName());
                // First decision: reaching testing with a Success status type pushes downtimes to
                // OPM. Moving back from a post-testing stage to one where testing is no longer
                // crossed deletes them instead.
                if ("testing".equalsIgnoreCase(stageJson.getString("internal_name")) && "Success".equals(status_type)) {
                    DowntimeOPMSyncUtil.getInstance().syncDowntimesWithOPM(releaseId, "Release");
                } else if (crossedStageNames.contains(oldStageJSON.getString("internal_name")) && !ReleaseUtil.getInstance().isStageCrossed(releaseBean, "testing")) {
                    DowntimeOPMSyncUtil.getInstance().deleteDowntimesFromOPM(releaseId, "Release");
                }
                // Second, independent decision, so both can fire in one update. Closing,
                // cancelling or moving past deployment disables downtimes. Moving back before
                // deployment while testing is still crossed syncs them again.
                if (ReleaseUtil.getInstance().isClosed_Cancelled(releaseBean)) {//release closed or cancelled state
                    DowntimeOPMSyncUtil.getInstance().disableDowntimesFromOPM(releaseId, "Release");
                } else if (isPrevStagBeforeDeployment && isCurrStageAfterDeployment) {//previous stage is before deployment and current stage after deployment
                    DowntimeOPMSyncUtil.getInstance().disableDowntimesFromOPM(releaseId, "Release");
                } else if (isPrevStageAfterDeployment && isCurrStageBeforeDeployment && isTestingCrossed) {
                    DowntimeOPMSyncUtil.getInstance().syncDowntimesWithOPM(releaseId, "Release");
                }
            }
        }
    }

    /**
     * Works on the DataObject about to be written. For release writes it sets the prominent role
     * columns. For direct role-mapping add or delete requests it updates the single matching
     * column. Sub-requests of that entity are skipped here.
     */
    @Override
    public void beforeDBEvent(DataObject releaseDO, APIRequest apirequest) throws Exception {
        String entityName = apirequest.entity.getName();
        EntityOperation operation = apirequest.operation;
        if (entityName.equals("release")) {
            this.populatePromientUserInRelDetailsTable(releaseDO, apirequest);
        } else if (!apirequest.isSubRequest() && entityName.equals("release_to_release_role")) {
            if (EntityOperation.ADD.equals(operation)) {
                this.resetUserIdInMainTable(releaseDO, apirequest, true);
            } else if (EntityOperation.DELETE.equals(operation)) {
                this.resetUserIdInMainTable(releaseDO, apirequest, false);
            }
        }
    }

    /**
     * Runs only when the input bean carries roles. fillGeneratedValues is called first so that
     * RELEASEID is available on a new row.
     */
    private void populatePromientUserInRelDetailsTable(DataObject releaseDO, APIRequest apirequest) throws Exception {
        EntityBeanObject newBean = apirequest.inputData.getCurrentBeanObject();
        if (!newBean.has("roles")) {
            return;
        }
        releaseDO = DataAccessUtil.getInstance().fillGeneratedValues(releaseDO);
        Long entityid = (Long) releaseDO.getFirstValue("ReleaseDetails", "RELEASEID");
        new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityid, 0);
        Row releaseDetailsRow = releaseDO.getRow("ReleaseDetails");
        Long requesterId = null;
        Long engineerId = null;
        Long managerId = null;
        JSONArray roleArray = ReleaseUtil.getInstance().getRolesUserArray(newBean);
        // Only roles listed here are copied to ReleaseDetails. The map is keyed by role id, and
        // each value holds the role's internal_name.
        HashMap<Long, HashMap<String, String>> prominentReleaseRoles = (HashMap<Long, HashMap<String, String>>) ReleaseAdminUtil.getInstance().getProminentReleaseRoles();
        for (int i = 0; i < roleArray.length(); ++i) {
            JSONObject userRoleJson = roleArray.getJSONObject(i);
            JSONObject roleJSON = userRoleJson.getJSONObject("role");
            Long roleID = roleJSON.getLong("id");
            if (prominentReleaseRoles.containsKey(roleID)) {
                String roleName = prominentReleaseRoles.get(roleID).get("internal_name");
                // A role entry without a user key gives null. If the same prominent role appears
                // twice, the later entry wins.
                Long userId = userRoleJson.has("user") ? userRoleJson.optJSONObject("user").optLong("id") : null;
                switch (roleName) {
                    case "release_manager":
                        managerId = userId;
                        break;
                    case "release_requester":
                        requesterId = userId;
                        break;
                    case "release_engineer":
                        engineerId = userId;
                }
            }
        }
        // All three columns are written on every call, so a prominent role missing from the array
        // clears its column. Example: roles holding only a manager with user 12 set
        // RELEASEMANAGERID to 12 and the other two columns to null.
        releaseDetailsRow.set("RELEASEMANAGERID", managerId);
        releaseDetailsRow.set("INITIATORID", requesterId);
        releaseDetailsRow.set("TECHNICIANID", engineerId);
        releaseDO.updateRow(releaseDetailsRow);
    }

    /**
     * Keeps one ReleaseDetails column in step with a single role-mapping row. An add stores the
     * mapped user; a delete nulls the column.
     */
    private void resetUserIdInMainTable(DataObject releaseRoleMappingDO, APIRequest apiRequest, boolean isAddOperation) throws Exception {
        Row releaseRoleRow = releaseRoleMappingDO.getRow("ReleaseRoleUserMapping");
        Long roleID = (Long) releaseRoleRow.get("ROLEID");
        String roleName = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleID, "id").optString("internal_name");
        // Only the engineer, manager and requester roles have a column on the release. Other roles
        // return without changes.
        if (Arrays.asList(ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseRoles.RELEASE_MANAGER.getInternalName(), ReleaseRoles.RELEASE_REQUESTER.getInternalName()).contains(roleName)) {
            // The column is found through the parent release field whose name equals the role's
            // internal name.
            String relMainColumn = apiRequest.navigationInfo.getParentEntity().getFieldByName(roleName).getColumnName();
            Criteria crit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), apiRequest.navigationInfo.getParentId(), 0);
            DataObject releaseDetailsDO = DataAccessUtil.getInstance().get("ReleaseDetails", crit);
            // The ReleaseDetails row is merged into the mapping DataObject so its update is saved
            // in the same write as the mapping row.
            releaseRoleMappingDO.merge(releaseDetailsDO);
            Row releaseDetailsRow = releaseDetailsDO.getRow("ReleaseDetails");
            if (isAddOperation) {
                releaseDetailsRow.set(relMainColumn, releaseRoleRow.get("USERID"));
            } else {
                releaseDetailsRow.set(relMainColumn, null);
            }
            releaseRoleMappingDO.updateRow(releaseDetailsRow);
        }
    }

    /**
     * Validates the site and group pair after template defaults were filled, and only when site or
     * group was not among the tracked keys, which are treated as the fields given in the request.
     */
    private void ValidateDefaultSGTandRemove(EntityBeanObject releaseBean, EntityOperation operationName) throws Exception {
        List<String> userGivenFields = releaseBean.getTrackedJSONKeys();
        if (!userGivenFields.contains("site") || !userGivenFields.contains("group")) {
            try {
                // If the combination fails, the untracked values among group, site and roles are
                // removed. This drops the filled-in defaults and keeps the given values, and the
                // add goes ahead without them.
                QueueUtil.getInstance().validateSG(null, releaseBean, operationName);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "SGT compatiblity failed after default value gets filled.");
                if (!userGivenFields.contains("group")) {
                    releaseBean.remove("group");
                }
                if (!userGivenFields.contains("site")) {
                    releaseBean.remove("site");
                }
                if (!userGivenFields.contains("roles")) {
                    releaseBean.remove("roles");
                }
                return;
            }
            // Inside the outer check this reduces to roles not being given. In that case default
            // role technicians are filtered by site.
            if ((!userGivenFields.contains("site") || !userGivenFields.contains("group")) && !userGivenFields.contains("roles")) {
                ReleaseUtil.getInstance().filterRoleTechsBySite(releaseBean);
            } else if (userGivenFields.contains("roles") && (!userGivenFields.contains("site") || !userGivenFields.contains("group")) && !userGivenFields.contains("group")) {
                releaseBean.remove("group");
            }
        }
    }

    /**
     * Adds template default roles for role ids the caller did not supply. A roles key holding an
     * empty array counts as an explicit choice of no roles, so nothing is added.
     */
    private void fillDefaultValuesForRoles(EntityBeanObject releaseBean, JSONObject defaultJson) throws Exception {
        JSONArray userGivenRolesArray = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
        if (releaseBean.has("roles") && userGivenRolesArray.length() == 0) {
            return;
        }
        JSONArray defaultRoleArray = defaultJson.optJSONArray("roles") != null ? defaultJson.optJSONArray("roles") : new JSONArray();
        Boolean isDefaultRoleAdded = false;
        Set userGivenRoles = new HashSet();
        HashMap<Long, JSONObject> detailedRoles = new HashMap();
        for (int i = 0; i < userGivenRolesArray.length(); ++i) {
            JSONObject roleuserJSON = userGivenRolesArray.optJSONObject(i);
            Long roleID = roleuserJSON.optJSONObject("role").optLong("id");
            userGivenRoles.add(roleID);
        }
        for (int k = 0; k < defaultRoleArray.length(); ++k) {
            JSONObject defaultroleObj = defaultRoleArray.getJSONObject(k);
            JSONObject roleObj = defaultroleObj.getJSONObject("role");
            Long roleID = roleObj.getLong("id");
            if (!userGivenRoles.contains(roleID)) {
                JSONObject userObj = defaultroleObj.optJSONObject("user");
                JSONObject roleBehavior = new JSONObject();
                // Role details are looked up once per role id and kept in detailedRoles, so
                // repeated default entries for a role reuse the first lookup.
                if (!detailedRoles.containsKey(roleID)) {
                    roleBehavior = ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleID, "id");
                    detailedRoles.put(roleID, roleBehavior);
                } else {
                    roleBehavior = detailedRoles.get(roleID);
                }
                String userType = roleBehavior.getString("user_type");
                // The default user must fit the role's user_type. A role whose check throws
                // SDPAPIException is logged and left out, while the remaining defaults are still
                // processed.
                try {
                    ReleaseUtil.getInstance().validateUserForUserType(userType, userObj, roleBehavior.getString("name"), releaseBean);
                    isDefaultRoleAdded = true;
                    JSONObject value = new JSONObject().put("role", roleObj).put("user", userObj);
                    userGivenRolesArray.put(value);
                } catch (SDPAPIException ex) {
                    LOGGER.log(Level.SEVERE, "User type validation failed for role entity");
                    ex.printStackTrace();
                }
            }
        }
        // The bean is changed only when at least one default was appended, so a release with no
        // applicable defaults keeps its roles as given.
        if (isDefaultRoleAdded) {
            JSONObject tempJSON = new JSONObject();
            tempJSON.put("roles", userGivenRolesArray);
            releaseBean.merge(tempJSON);
        }
    }

    /**
     * Turns the default descriptive_fields array into an object keyed by each entry's
     * internal_name before merging it into the bean. When two entries share a name, the later one
     * replaces the earlier.
     */
    private void addDefaultDescriptiveFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
        JSONArray descPlans = defaultJson.has("descriptive_fields") ? defaultJson.optJSONArray("descriptive_fields") : new JSONArray();
        JSONObject defaultPlansJson = new JSONObject();
        for (int i = 0; i < descPlans.length(); ++i) {
            JSONObject descPlan = descPlans.getJSONObject(i);
            String planName = descPlan.getString("internal_name");
            defaultPlansJson.put(planName, descPlan);
        }
        releaseBean.merge(defaultPlansJson);
    }

    /**
     * Each default attachment field becomes its own ADD sub-request on the release's
     * attachment_fields field, built from InputData for the release_attachment_field entity.
     */
    private void addDefaultAttachmentFields(EntityBeanObject releaseBean, JSONObject defaultJson, EntityEvent event) throws Exception {
        JSONArray docPlans = defaultJson.has("attachment_fields") ? defaultJson.optJSONArray("attachment_fields") : new JSONArray();
        for (int i = 0; i < docPlans.length(); ++i) {
            JSONObject docPlan = docPlans.getJSONObject(i);
            InputData inputData = new InputData(docPlan, null, Entity.getByName("release_attachment_field"), (Long) null, true);
            event.request.addSubRequest(EntityFields.getFieldByName(event.getEntity(), "attachment_fields"), inputData, true).operation = EntityOperation.ADD;
        }
    }
}
