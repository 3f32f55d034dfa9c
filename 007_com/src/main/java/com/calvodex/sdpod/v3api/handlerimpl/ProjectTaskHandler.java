/*
 * Checks access to tasks that sit in projects and milestones, and limits which of those tasks are
 * listed, on top of the general task handler. isAuthorized first rejects adding or updating
 * comments, worklogs and uploads on a completed task or under a closed parent when the project
 * turns off operations on closed status. For client requests that are not imports and do not skip
 * authorization, it then turns the operation into a project permission check.
 * applyScopingRulesForSelectQuery filters list queries by the project or milestone in the path.
 * modifyNavigationInfo points a task at its real parent path, or on add nests it under the
 * milestone given in the input.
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
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTaskHandler extends TaskHandler {

	public ProjectTaskHandler(Entity entity) {
		super(entity);

	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob,
			APIRequest apiRequest) throws Exception {

		final String convOp = apiRequest.convenienceOperationName;
		boolean entityOperations = apiRequest.operation.equals(EntityOperation.ADD)
				|| apiRequest.operation.equals(EntityOperation.UPDATE);

		// operations on comments(comment, base_worklog) and uploads are entity list
		// operations on the task; base_worklog ones carry no 'convenienceOperationName'.
		boolean isEntityList = Entity.getByName("comment").equals(apiRequest.entity)
				|| "upload".equals(convOp)
				|| (convOp == null && Entity.getByName("base_worklog").equals(apiRequest.entity));

		// projectId can be null for requests outside a project, and then the closed-status checks
		// below are skipped.
		Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
		// Only add and update of comment, worklog or upload sub-entities are checked, so reading
		// them on a closed task still passes this block.
		if (projectId != null && entityOperations && isEntityList) {
			// The checks below run only while the project setting that allows operations on closed
			// status is off.
			if (!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)) {
				if (eob != null) {
					JSONObject statusObj = eob.getJSONObject("status");
					if (statusObj != null) {
						boolean taskCompleted = TaskClosingRulesUtil.getInstance()
								.isCompletedTask(statusObj.getLong("id"));
						if (taskCompleted) {
							throw new SDPAPIException("project.validation.onclose.error",
									APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());
						}
					}
				}
				// The parent's name for the error message comes from a transient value on the
				// request, not from the navigation info.
				if (apiRequest.navigationInfo != null && ProjectSettingsUtil.isParentEntityClosed(apiRequest)) {
					String parentName = (String) apiRequest.getTransientValue("parentName");
					throw new SDPAPIException("project.validation.onclose.parent.error", parentName,
							APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
				}
			}
		}
		// Requests not from a client, imports, and requests set to skip authorization bypass every
		// permission check and reach the final return true.
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport
				&& !apiRequest.requestPolicy.skipAuthorization) {
			HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo,
					this.entity, eob);
			// The details map is kept on the request under taskdetailsmap, beside the values read
			// from it here.
			apiRequest.setTransientValue("taskdetailsmap", map);
			Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
			String parentName = (String) map.get("parentName");
			Long parentId = (Long) map.get("parentId");
			EntityOperation operation = (EntityOperation) map.get("operation");
			NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");

			// A milestones path that yields no project id is rejected with code 4007 before any
			// permission lookup.
			if (projectId == null && apiRequest.firstTokenInPath.equals("milestones")) {
				throw new SDPAPIException(4007);
			}
			Long milestoneOwnerId = null;
			if ("milestone".equals(parentName)) {
				// For GET the milestone owner is read from MileStoneDetails by parentId. Other
				// operations take it from the parent bean's owner object and leave it null when
				// there is none.
				if (operation == EntityOperation.GET) {
					SelectQuery milOwnerQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
					milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
					milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
					milOwnerQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"),
							parentId, 0));
					DataObject milOwnerObj = DataAccessUtil.getInstance().get(milOwnerQuery);
					milestoneOwnerId = (Long) milOwnerObj.getFirstValue("MileStoneDetails", "OWNERID");
				} else {
					milestoneOwnerId = (navigationInfo.getParentBean().optJSONObject("owner") != null)
							? Long.valueOf(navigationInfo.getParentBean().getJSONObject("owner").getLong("id"))
							: null;
				}
			}
			String action = null;
			// A list request is a base_task descendant with no entity id, for example a GET on the
			// tasks of milestone 9.
			boolean isGetList = apiRequest.entity.isDescendantOf(Entity.getByName("base_task"))
					&& apiRequest.entityId == null;

			// Allowed values for status, priority or type in the resource_mgmt context need only
			// ViewProject on the project.
			if ("allowed_values".equals(apiRequest.convenienceOperationName)
					&& "resource_mgmt".equals(apiRequest.inputData.getContextParam())
					&& Arrays.asList("status", "priority", "type")
							.contains(apiRequest.navigationInfo.getRefField().getName())) {
				return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null);
			}

			try {
				// The switch uses the operation from the details map, not apiRequest.operation.
				switch (operation) {
				case GET:
					if (isGetList) {
						boolean isActiveMemberInProject = PermissionUtil.getInstance()
								.getUserProjectRole(apiRequest.userId, projectId) != null;
						// Under a milestone, a user with ViewAssociatedMilestones gets the list as
						// its owner or as an active member with at least one assigned task there.
						// A non-owner member with zero assigned tasks gets false here and is not
						// given the plain membership result.
						if (parentName.equals("milestone")) {
							if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones",
									projectId, null, null)) {
								return ((apiRequest.userId.equals(milestoneOwnerId))
										|| (isActiveMemberInProject && ProjectUtil.getInstance()
												.getCountOfAssignedTasks(parentId, apiRequest.userId) > 0));
							}
							// if the user does not have "ViewAssociatedMilestones"
							else if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks",
									projectId, null, null)) {
								return (isActiveMemberInProject && ProjectUtil.getInstance()
										.getCountOfAssignedTasks(parentId, apiRequest.userId) > 0);
							}
						}
						// Lists under a project, or under a milestone without either milestone
						// permission, need only an active project role.
						return isActiveMemberInProject;
					} else {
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
				default:
					break;
				}

				// The project id, the milestone owner and the task owner all go into the
				// permission check. The default case reaches it with a null action.
				return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, projectId, milestoneOwnerId,
						taskOwner);
			} catch (Exception e) {
				// Any exception in the permission steps above ends in denial, not an error to the
				// caller.
				return false;
			}
		}
		return true;
	}


	/**
	 * Failures here are printed and passed on to the caller.
	 */
	@Override
	// restricts the list to tasks of the project or milestone in the path, within the user's project scope
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		try {
			Long milestoneId = null;
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// The parent id is taken as the project id unless the parent is a milestone.
			String parentName = navigationInfo.getParentEntity().getName();
			Long projectId = navigationInfo.getParentId();

			Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentName,
					0);
			// Under a milestone, for example milestone 9 of project 5, the project id comes from
			// the grandparent (5) and the milestone id from the parent (9), and only tasks with
			// module milestone match.
			if ("milestone".equals(parentName)) {
				projectId = navigationInfo.getGrandParentInfo().getParentId();
				milestoneId = navigationInfo.getParentId();
			} else {
				// Under any other parent, tasks whose module is the parent name or milestone both
				// match, so milestone tasks appear in the project list.
				criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"),
						"milestone", 0));
			}

			// The project scope criteria are ANDed onto the module filter built above, using the
			// project and milestone ids found there.
			criteria = criteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks",
					"TaskToProjects", projectId, milestoneId));
			query.setCriteria(criteria);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// With an entity id, the task's full path is computed. If the request path does not begin
		// with it, navigation is rebuilt from that full path so the task resolves under its actual
		// parent.
		if (entityId != null && apiRequest.reqPath != null) {
			String reqPath = TaskUtil.getInstance().getFullPath("task", entityId);
			if (!apiRequest.reqPath.startsWith(reqPath)) {
				return APIFrameworkUtil.getNavigationInfo(reqPath);
			}
		} else if (apiRequest.operation.equals(EntityOperation.ADD)) {
			NavigationInfo grandParent = info.getGrandParentInfo();
			EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
			// On add with no grandparent and a milestone in the input, navigation becomes
			// milestone tasks nested over the given info, and isNavInfoChanged is set on the
			// request.
			if (grandParent == null && !currentBeanObject.isNull("milestone")) {
				apiRequest.setTransientValue("isNavInfoChanged", true);
				Entity parentEntity = Entity.getByName("milestone");
				Field childField = EntityFields.getFieldByName(parentEntity, "tasks");
				return new NavigationInfo(parentEntity, currentBeanObject.getJSONObject("milestone").getLong("id"), childField, info);
			}
		}
		// Every other case is left to TaskHandler.
		return super.modifyNavigationInfo(entityId, info);
	}
}
