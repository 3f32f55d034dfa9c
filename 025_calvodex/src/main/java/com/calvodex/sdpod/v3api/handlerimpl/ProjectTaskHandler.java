/*
 * Decides who may get, add, edit or delete tasks that belong to projects, optionally nested under
 * a milestone, and limits which task rows list queries return. isAuthorized first validates
 * closed-status restrictions, then for client requests gathers task details, finds the milestone
 * owner and maps the operation to a named project permission. applyScopingRulesForSelectQuery
 * filters tasks by module and project scope, using project and milestone ids read from the
 * navigation info. modifyNavigationInfo re-roots navigation at the task's real path, or under a
 * milestone named in the body of an add, before the parent TaskHandler logic runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

public class ProjectTaskHandler extends TaskHandler {


    public ProjectTaskHandler(Entity entity)
    {
        super(entity);
    }
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The project id is resolved up front and used by every permission check below; it may be
        // null, which matters for milestone paths.
        Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
        // This validation runs for every request, including imports and requests that skip
        // authorization, because it comes before the client check.
        ProjectSettingsUtil.validateClosedStatusRestrictions(entity, apiRequest, eob);
        if(apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization){
            HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity, eob);
            // The details map is also kept on the request as "taskdetailsmap", so later steps of
            // the same request can read it.
            apiRequest.setTransientValue("taskdetailsmap", map);
            Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
            String parentName = (String) map.get("parentName");
            Long parentId = (Long) map.get("parentId");
            EntityOperation operation = (EntityOperation) map.get("operation");
            NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
            // A path starting with "milestones" that resolves no project is rejected with error
            // 4007.
            if((projectId == null) && apiRequest.firstTokenInPath.equals("milestones")){
                throw new SDPAPIException(4007);
            }
            Long milestoneOwnerId = null;
            // For writes, the milestone owner is read from the parent bean already held by the
            // navigation info; for GET it is queried from MileStoneDetails by parent id. It stays
            // null when the parent is not a milestone or has no owner.
            if("milestone".equals(parentName)) {
                if(operation != EntityOperation.GET) {
                    milestoneOwnerId = navigationInfo.getParentBean().optJSONObject("owner") != null ? navigationInfo.getParentBean().getJSONObject("owner").getLong("id") : null;
                }
                else{
                    SelectQuery milOwnerQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                    milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
                    milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
                    milOwnerQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), parentId, 0));
                    DataObject milOwnerObj = DataAccessUtil.getInstance().get(milOwnerQuery);
                    milestoneOwnerId = (Long)milOwnerObj.getFirstValue("MileStoneDetails", "OWNERID");
                }
            }
            String action = null;
            // A list request is one on a base_task descendant with no entity id.
            boolean isGetList = apiRequest.entity.isDescendantOf(Entity.getByName("base_task")) && apiRequest.entityId == null;
	        // Allowed-values lookups for status, priority or type in the resource_mgmt context
	        // need only ViewProject permission.
	        if("allowed_values".equals(apiRequest.convenienceOperationName) && "resource_mgmt".equals(apiRequest.inputData.getContextParam())
                    && Arrays.asList("status", "priority", "type").contains(apiRequest.navigationInfo.getRefField().getName())) {
                return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null);
            }
            try {
            switch(operation) {
            case GET:
                if(isGetList) {
                    // A user counts as an active project member when getUserProjectRole returns a
                    // role for them.
                    boolean isActiveMemberInProject = PermissionUtil.getInstance().getUserProjectRole(apiRequest.userId, projectId) != null;
                    // Under a milestone, ViewAssociatedMilestones admits the milestone owner or an
                    // active member with assigned tasks there. ViewAssociatedTasks admits only the
                    // latter. Example: a member with ViewAssociatedMilestones, not the owner, with
                    // a count of 0 is refused. With neither permission, plain membership decides.
                    if (parentName.equals("milestone")) {
                    		if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", projectId, null, null)) {
                                return apiRequest.userId.equals(milestoneOwnerId) || (isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId,apiRequest.userId)>0);
                            }
                        else if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {
                            return (isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId,apiRequest.userId)>0);
                        }
					}
					return isActiveMemberInProject;
				} else {
                    // A single-task GET is checked as ViewProjectTask below.
                    action = "ViewProjectTask";
				}
                break;
            case ADD:
                action = "AddProjectTask";
                break;
            case UPDATE:
                action = "EditProjectTask";
                break;
            case DELETE:
                action = "DeleteProjectTask";
                break;
            }
            // Both the milestone owner and the task owner are passed, so ownership reaches the
            // permission check.
            return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, projectId, milestoneOwnerId, taskOwner);
        }
            catch(Exception e) {
            		// Any exception thrown while checking permissions denies access instead of
            		// propagating.
            		return false;
            }
        }
        // Server-side requests, imports and requests flagged to skip authorization are allowed
        // once the closed-status validation has passed.
        return true;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        try{
            Long milestoneId = null;
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            String parentName = navigationInfo.getParentEntity().getName();
            Long projectId = navigationInfo.getParentId();
            // The base criterion matches tasks whose MODULE column holds the parent entity's name.
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentName, 0);
            // Under a milestone, the project id comes from the grandparent and the milestone id
            // from the parent. Otherwise the parent is the project, and milestone-module tasks are
            // also matched. Example: for /projects/5/tasks, tasks with module project or milestone
            // are scoped to project 5 with a null milestone id.
            if("milestone".equals(parentName)){
                projectId = navigationInfo.getGrandParentInfo().getParentId();
                milestoneId = navigationInfo.getParentId();
            }
            else{
                criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", 0));
            }
            // The scope criterion is added to the combined module condition, so it restricts both
            // alternatives.
            criteria = criteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks","TaskToProjects",projectId,milestoneId));
            query.setCriteria(criteria);
        }
        catch (Exception e){
            // On failure the error is printed and passed on to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // When the stored full path of the task is not a prefix of the request path, navigation is
        // rebuilt from that full path. This way a task reached by another route is resolved under
        // its own parents.
        if(entityId != null && apiRequest.reqPath != null) {
            String reqPath = TaskUtil.getInstance().getFullPath("task", entityId);
            if(!apiRequest.reqPath.startsWith(reqPath)) {
                return APIFrameworkUtil.getNavigationInfo(reqPath);
            }
        }
        else if(apiRequest.operation.equals(EntityOperation.ADD)) {
            NavigationInfo grandParent = info.getGrandParentInfo();
            EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
            if(grandParent == null && !currentBeanObject.isNull("milestone")) {
                apiRequest.setTransientValue("isNavInfoChanged", true);
                Entity parentEntity = Entity.getByName("milestone");
                Field childField = EntityFields.getFieldByName(parentEntity, "tasks");
                return new NavigationInfo(parentEntity, currentBeanObject.getJSONObject("milestone").getLong("id"), childField, info);
            }
        }
        return super.modifyNavigationInfo(entityId, info);
    }

}
