/*
 * Handles tasks that sit under projects and milestones, on top of the general task handler.
 * Authorization turns the request into a project permission check, with task lists allowed by
 * project membership and, under a milestone, by milestone ownership or assigned tasks. Query
 * scoping limits tasks to the project, or to one milestone, through the module column and the
 * project scope criteria. Navigation is reshaped so a new task given a milestone is placed under
 * that milestone and an existing task is resolved by its full path; filters on group fields are
 * dropped.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTaskHandler extends TaskHandler {

    public ProjectTaskHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only client requests are checked; other requests, imports and skip-authorization
        // requests pass at once.
        if(!apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) return true;
        // TaskUtil gathers owner, parent, operation and navigation into a map read by key below;
        // ownerId may be absent.
        HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity, eob);     // No I18N
        Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;                         // No I18N
        String parentName = (String) map.get("parentName");                                               // No I18N
        Long parentId = (Long) map.get("parentId");                                                       // No I18N
        EntityOperation operation = (EntityOperation) map.get("operation");                               // No I18N
        NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");                       // No I18N

        Long projectId = navigationInfo.getEntityIdInPath("project");                          // No I18N
        // A path under milestones with no project in it is rejected with 4007 instead of going
        // through a permission check.
        if(projectId == null && apiRequest.firstTokenInPath.equals("milestones")){
            throw new SDPAPIException(4007);
        }

        Long milestoneOwnerId = null;
        if ("milestone".equals(parentName)) {                                                             // No I18N
            Object milestoneOwner = SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "owner");               // No I18N
            milestoneOwnerId = milestoneOwner != null ? (Long) milestoneOwner : null;
        }

        String action = null;
        // A list request is a task-type entity with no entity id in the request.
        boolean isGetList = apiRequest.entity.isDescendantOf(Entity.getByName("base_task")) && apiRequest.entityId == null;
        // Allowed values for status, priority or type in the resource_mgmt context need only
        // ViewProject on the project.
        if(("allowed_values").equals(apiRequest.convenienceOperationName) && ("resource_mgmt").equals(apiRequest.inputData.getContextParam()) && Arrays.asList("status", "priority", "type").contains(apiRequest.navigationInfo.getRefField().getName())){    // No I18N
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null);                                     // No I18N
        }
        try {
            switch (operation) {
                case GET: {
                    if (isGetList) {
                        // Membership here means the user has a role in this project.
                        boolean isActiveMemberInProject = PermissionUtil.getInstance().getUserProjectRole(apiRequest.userId, projectId) != null;
                        if (parentName.equals("milestone")) {                                                        // No I18N
                            // Under a milestone, ViewAssociatedMilestones lets the milestone owner
                            // or a member with at least one assigned task there list tasks;
                            // without it, ViewAssociatedTasks needs a member with an assigned
                            // task. With neither permission, or under another parent, membership
                            // alone decides.
                            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", projectId, null, null)) {                // No I18N
                                return apiRequest.userId.equals(milestoneOwnerId) || (isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId, apiRequest.userId) > 0);
                            } else if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {             // No I18N
                                return isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId, apiRequest.userId) > 0;
                            }
                        }
                        return isActiveMemberInProject;
                    } else {
                        // A single task, like add, edit and delete, maps to an action that is
                        // checked below together with the milestone and task owners.
                        action = "ViewProjectTask";                                                                 // No I18N
                    }
                    break;
                }
                case ADD: {                                                                                       // No I18N
                    action = "AddProjectTask";                                                                  // No I18N
                    break;
                }

                case UPDATE: {
                    action = "EditProjectTask";                                                                 // No I18N
                    break;
                }

                case DELETE:{
                    action = "DeleteProjectTask";                                                                // No I18N
                    break;
                }
            }
            return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, projectId, milestoneOwnerId, taskOwner);
        } catch (Exception e) {
            return false;
        }
    }
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // referEntData may be a single object or an array, in which case its first element is
        // used; null stays null.
        JSONObject referEntJSON = referEntData!=null ? (referEntData instanceof JSONArray ? ((JSONArray)referEntData).getJSONObject(0) : (JSONObject)referEntData) : null;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String parentEntity;
        // Convenience operations with a grandparent take the entity above the immediate parent,
        // else the immediate parent.
        if(apiRequest.convenienceOperationName != null && navigationInfo.getGrandParentInfo() != null){
            parentEntity = navigationInfo.getGrandParentInfo().getParentEntity().getName();
        }
        else{
            parentEntity = navigationInfo.getParentEntity().getName();                                                                                 // No I18N
        }

        String fieldName = referringField.getName();                                                                                                   // No I18N
        // For owner and marked_owner, the incoming criteria is replaced by the TaskUtil one; other
        // fields keep it unchanged.
        if(("owner").equals(fieldName) || ("marked_owner").equals(fieldName)){
            return TaskUtil.getInstance().getCriteriaForProjectTaskOwnerAllowedValues(apiRequest, referEntJSON, navigationInfo, parentEntity);
        }
        return cri;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        try {
            Criteria criteria;
            Long milestoneId = null;
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            String parentName = navigationInfo.getParentEntity().getName();                                                         // No I18N
            Long projectId = navigationInfo.getParentId();
            // Tasks are matched on MODULE equal to the parent's name.
            criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentName, QueryConstants.EQUAL);                // No I18N
            // Under a milestone the project id comes from the grandparent and only that
            // milestone's tasks match; under a project, tasks whose module is milestone also
            // match, so a project lists its milestone tasks as well.
            if ("milestone".equals(parentName)) {                                                                                   // No I18N
                projectId = navigationInfo.getGrandParentInfo().getParentId();
                milestoneId = navigationInfo.getParentId();
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", QueryConstants.EQUAL));// No I18N
            }

            // The module test is combined with the project scope criteria for the resolved project
            // and milestone.
            criteria = criteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", projectId, milestoneId));    // No I18N
            query.setCriteria(criteria);
        } catch (Exception e) {
            // On failure the exception is printed and passed on to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Without an entity id or request path, only an add may be rerouted; everything else uses
        // the inherited navigation.
        if (entityId == null || apiRequest.reqPath == null) {                                                   // No I18N
            if (apiRequest.operation.equals(EntityOperation.ADD)) {                                             // No I18N
                NavigationInfo grandParent = info.getGrandParentInfo();
                EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
                // An add with no grandparent and a milestone in the body gets a navigation with
                // that milestone as parent, the tasks field as child field and the given info
                // above it.
                if (grandParent == null && !currentBeanObject.isNull("milestone")) {                            // No I18N
                    Entity parentEntity = Entity.getByName("milestone");                                        // No I18N
                    Field childField = EntityFields.getFieldByName(parentEntity, "tasks");                // No I18N
                    return new NavigationInfo(parentEntity, currentBeanObject.getJSONObject("milestone").getLong("id"), childField, info);
                }
            }
            return super.modifyNavigationInfo(entityId, info);
        }
        // For an existing task, the navigation is rebuilt from its full path when the request path
        // does not start with that path.
        String reqPath = TaskUtil.getInstance().getFullPath("task", entityId);                          // No I18N
        if (!apiRequest.reqPath.startsWith(reqPath)) {
            return APIFrameworkUtil.getNavigationInfo(reqPath);
        }
        return super.modifyNavigationInfo(entityId, info);
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // The filter is always built for the task module, whatever module was passed in.
        Object critObj = super.getCriteriaForFilter(filterBy,"task");
        if(!JSONObject.NULL.equals(critObj)){
            JSONArray arr = (JSONArray) critObj;
            for(int i=0;i<arr.length();i++){
                JSONObject obj = arr.getJSONObject(i);
                Object field =obj.opt("field");
                // Group and marked_group conditions are removed from the returned array. Example:
                // fields [group, marked_group, status] leave [status], since i returns to 0 after
                // each removal at index 0.
                if(field.equals("group") || field.equals("marked_group")){
                    // step back so the element shifted into this index is checked too
                    arr.remove(i--);
                }

            }
        }
        return critObj;
    }
}
