/*
 * Serves task dependency records nested under a parent that owns tasks: a project, milestone,
 * release, change, custom module or a task itself. isAuthorized first requires dependencies to be
 * enabled for the module, then decides by parent and operation. On save, convertToDO can trigger a
 * pending child task once its parent is complete. propagateHistoryToParent writes one history
 * entry for each task in the pair. applyScopingRulesForSelectQuery limits reads to the parent's
 * dependencies. convertToDO and the add history path cast the request's "parent_task" and
 * "child_task" transient values, so these must be set before either one runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyHandler extends DefaultEntityHandler {

	/**
	 * These two keys serve as request transient-value keys, as sub-object keys on the dependency
	 * bean, and as table aliases in the milestone join.
	 */
	private static final String PARENT_TASK = "parent_task";
	private static final String CHILD_TASK = "child_task";
	
	public TaskDependencyHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The module comes from the first path token, so every request goes through this check,
		// including requests with authorization skipped.
		if(!CommonUtil.getInstance().isConfigSupported("dependencies",SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath).getName(),"tasks")) {
			throw new SDPAPIException("unsupported.field",APICodes.CodeEnum.UNSUPPORTED_FIELD.getCode(),"dependency");
		}	
		// When either skip flag is set, none of the checks below run and the method falls through
		// to return true.
		if (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
			NavigationInfo navigationInfo = info.parentInfo;

			// Under a task parent, only GET can pass, and it uses the default role check; add,
			// delete and update all return false here.
			if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
				return (info.originalEntityOperation.equals(EntityOperation.GET)) && super.isAuthorized(info, definedRoles, eob, apiRequest);
			}
			
			// The parent's "tasks" field points to the task entity of this module, and that
			// entity's handler makes the GET decisions below.
			Entity taskEntity = navigationInfo.getParentEntity().getFieldByName("tasks").getRefEntity();
			TaskHandler taskHandler = (TaskHandler) taskEntity.getHandlerInstance();
			switch (info.originalEntityOperation) {
			case ADD:
			case DELETE:
			{
				// For releases, the stage id is read from the input JSON at "stage.id", and the
				// answer is whether the current user can edit that stage of the release.
				if("releases".equals(apiRequest.firstTokenInPath)){
				Long stageId=apiRequest.inputData.getInputJSON().getJSONObject(
				"stage").getLong("id");
				EntityBeanObject releaseBean=EntityBeanUtil.getTempObject(Entity.getByName("release"),navigationInfo.getParentId());
				return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageId,ServiceDeskUtil.getInstance().getUserId());
				}
				
				if("changes".equals(apiRequest.firstTokenInPath)){
					Long stageId=apiRequest.inputData.getInputJSON().getJSONObject(
					"stage").getLong("id");
					
					EntityBeanObject changeBean=EntityBeanUtil.getTempObject(Entity.getByName("change"),navigationInfo.getParentId());
					// The last flag is TRUE only when the stage id is -1. The per-stage map is
					// then read by the stage id as a string, and optBoolean gives false when
					// "edit" is absent.
					JSONObject stagesPerm = AccessTheChange.getInstance().getmodifiedPermissionForAllStages(changeBean.getLong("id"),apiRequest,Boolean.FALSE, stageId != -1 ? Boolean.FALSE:Boolean.TRUE);
					JSONObject stagePerm = stagesPerm.getJSONObject(String.valueOf(stageId));
					return stagePerm.optBoolean("edit");
					}
				
				// The project id defaults to the parent id. Under a milestone it is taken from the
				// grandparent, and the milestone owner is also passed to the edit check.
				Long projectId = navigationInfo.getParentId();
				Long ownerId = null;
				if("milestone".equals(navigationInfo.getParentEntity().getName())) {
					projectId = navigationInfo.getGrandParentInfo().getParentId();
					ownerId = MileStoneUtil.getInstance().getMilestoneOwner(navigationInfo.getParentId());
				}
				
				// Deleting under a project path with operations on closed status turned off fails
				// if either the parent task or the child task of the dependency is closed.
				if (info.originalEntityOperation.equals(EntityOperation.DELETE)
						&& navigationInfo.getEntityIdInPath("project") != null
						&& !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)) {
					
					Entity projectTaskEntity = Entity.getByName("project_task");
					TaskDependencyBean dependencyBean = (TaskDependencyBean) eob;
					if (dependencyBean != null && (ProjectSettingsUtil.isEntityClosed(projectTaskEntity, dependencyBean.getParentTaskId())
							|| ProjectSettingsUtil.isEntityClosed(projectTaskEntity, dependencyBean.getChildTaskId()))) {
						
						String parentName = "project/milestone/task";
						throw new SDPAPIException("project.validation.onclose.parent.error", parentName, APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(),"status");
					}
				}
				// Add and delete finally come down to whether the user may edit tasks of the
				// parent. For releases and changes, the stage checks above have already returned.
				return TaskScopeUtils.getInstance().isAllowedToEditTask(
						navigationInfo.getParentEntity().getName(),
						navigationInfo.getParentId(), null,ownerId,projectId);
			}
			case GET:
				// Builds an AuthInfo for a GET on the task entity, so that dependency reads follow
				// the task read rules.
				AuthInfo taskAuthInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(taskEntity, EntityOperation.GET, apiRequest.navigationInfo, null, info.isGetList);
			
				// A list request has no single bean, so the task handler decides with a null bean.
				if (info.isGetList) {
					return taskHandler.isAuthorized(taskAuthInfo, definedRoles, null,apiRequest);
				}
				
				TaskDependencyBean taskDependencyBean = (TaskDependencyBean) eob;
				TaskBean parentTaskBean = (TaskBean) taskDependencyBean.getEntityBeanObject(PARENT_TASK);
				TaskBean childTaskBean =  (TaskBean) taskDependencyBean.getEntityBeanObject(CHILD_TASK);
				// Reading one dependency is allowed when the user can view either of its two
				// tasks.
				return taskHandler.isAuthorized(taskAuthInfo, definedRoles,parentTaskBean,apiRequest) || taskHandler.isAuthorized(taskAuthInfo, definedRoles, childTaskBean,apiRequest);
			default:
				return false;
			}
		}
		return true;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		TaskBean parentTask = (TaskBean)apiRequest.getTransientValue(PARENT_TASK);
		TaskBean childTask = (TaskBean)apiRequest.getTransientValue(CHILD_TASK);
			
		// The child is triggered only when this dependency completes its last uncompleted parent.
		// The trigger is issued before the dependency row itself is converted.
		if(parentTask.isCompleted() && childTask.isPending() && !TaskDependencyUtil.getInstance().hasUnCompletedParentTask(childTask.getId(), false)){
			Entity taskEntity = apiRequest.navigationInfo.getParentEntity().getFieldByName("tasks").getRefEntity();
			// trigger the child task, as none of its parent tasks is left uncompleted
			final String reqPath = apiRequest.reqPath.substring(0, apiRequest.reqPath.indexOf("task_dependencies")) + "tasks/"+ childTask.getId() + "/_trigger";
			// Example: a reqPath of "/projects/5/task_dependencies" with child id 42 becomes
			// "/projects/5/tasks/42/_trigger", which runs as an UPDATE on the task entity.
			SDPAPIUtil.invokeConvenienceOperation(taskEntity.getName(), childTask.getId(), reqPath, EntityOperation.UPDATE, null, apiRequest.userId, null, null, true, false, false, true, null, false);
		}
		return super.convertToDO(apiRequest);
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc,
			DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Records this dependency's id under its entity name so that history entries can refer to
		// it.
		entityIDMap.put(entity.getName(), (Long) id);
		APIHandler handler;
//		to differentiate added/removed dependency in parent history based on operation case.
//		i.e. in case of project/task history projectId, project history should be updated, instead task history.
		if(entityIDMap.containsKey("project")) {
			handler = Entity.getByName("project").getHandlerInstance();
		}
		else {
			handler = Entity.getByName("task").getHandlerInstance();
		}
		// Only "add" and "delete" produce history; any other operation writes nothing.
		if(operation.equals("add")){
			// Example: under a "project" parent these become "ADD_Parent_projectTaskDependency"
			// and "ADD_Child_projectTaskDependency".
			String parentOperation = "ADD_Parent_" + info.getParentEntity().getName()+"TaskDependency";
			String childOperation = "ADD_Child_" + info.getParentEntity().getName()+"TaskDependency";
			// Adding sdp cm_ task  history with task dependecy
			if (info.getParentEntity().getName().startsWith("cm_")) {
				parentOperation = "task_dependency_parent_" + operation;
				childOperation = "task_dependency_child_" + operation;
			}
			// A handler that is not a DefaultEntityHandler gets no history entries.
			if(handler instanceof DefaultEntityHandler) {
				TaskBean parentTask = (TaskBean)APIContext.getAPIRequest().getTransientValue(PARENT_TASK);
				TaskBean childTask = (TaskBean)APIContext.getAPIRequest().getTransientValue(CHILD_TASK);
				
				// The same map is reused, and its "task" entry is overwritten between the two
				// calls. The first entry goes to the parent task and names the child; the second
				// goes to the child and names the parent.
				entityIDMap.put("task", parentTask.getId());
				((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, parentOperation, desc, childTask, childDO, entityIDMap);
				entityIDMap.put("task", childTask.getId());
				((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, childOperation, desc, parentTask, childDO, entityIDMap);
			}
		}
		else if(operation.equals("delete")){
			String parentOperation = "DELETE_Parent_" + info.getParentEntity().getName()+"TaskDependency";
			String childOperation = "DELETE_Child_" + info.getParentEntity().getName()+"TaskDependency";
			// Adding sdp cm_ task  history with task dependecy
			if (info.getParentEntity().getName().startsWith("cm_")) {
				parentOperation = "task_dependency_parent_" + operation;
				childOperation = "task_dependency_child_" + operation;
			}
			if(handler instanceof DefaultEntityHandler) {
				// On delete, both task ids and beans come from the bean captured before deletion,
				// in authInfo.oldBean, not from the transient values.
				TaskDependencyBean dependencyBean = (TaskDependencyBean)APIContext.getAPIRequest().authInfo.oldBean;
				
				entityIDMap.put("task", dependencyBean.getParentTaskId());
				((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, parentOperation, desc, dependencyBean.getEntityBeanObject(CHILD_TASK), childDO, entityIDMap);
				entityIDMap.put("task", dependencyBean.getChildTaskId());
				((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, childOperation, desc, dependencyBean.getEntityBeanObject(PARENT_TASK), childDO, entityIDMap);
			}
		}
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		// Without a navigation context, the query is left unscoped.
		if (navInfo == null) { 
			return;
		}
		Entity parentEntity = navInfo.getParentEntity();
		Long parentID = navInfo.getParentId();
		if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
			// A task parent matches dependencies where it is either the child or the parent. This
			// replaces any existing criteria and returns before the stage filter.
			Criteria crit = new Criteria(new Column("Task_Dependencies", "CHILD_TASKID"), parentID, 0);
			crit = crit.or(new Criteria(new Column("Task_Dependencies", "TASKID"), parentID, 0));
			query.setCriteria(crit);
			return;
		}
		Entity taskEntity = parentEntity.getFieldByName("tasks").getRefEntity();
		Field relationshipField = EntityFields.getRelationshipField(taskEntity, parentEntity);
		boolean isCustomModule = (parentEntity instanceof SDModule) ? ((SDModule) parentEntity).isCustomModule() : false;
		// Error 4004 is raised when the task entity has no relationship to the parent and the
		// parent is not a custom module.
		if (relationshipField == null && !isCustomModule) {
			throw new SDPAPIException(4004);
		}
		if (isCustomModule) {
			String cm_task_table = EntityFields.getFieldByName(parentEntity, "tasks").getTableName();
			// For a custom module, dependencies are matched through its task mapping table, using
			// the instance reference column and the task reference column.
			query.setCriteria(new Criteria(Column.getColumn(cm_task_table, "INSTANCE_ID_P_REF"), parentID, 0));
			query.addJoin(new Join("Task_Dependencies", cm_task_table, new String[] {"TASKID"}, new String[] { "TASKID_C_REF" }, 1));
		} else if ("milestone".equals(parentEntity.getName())) {
			// For a milestone, the mapping table is joined twice, once as parent_task and once as
			// child_task, and both tasks must belong to the milestone.
			query.setCriteria(new Criteria(Column.getColumn(PARENT_TASK, relationshipField.getColumnName()), parentID, 0));
			query.addJoin(new Join("Task_Dependencies", relationshipField.getTableName(), new String[] {"TASKID"}, new String[] { "TASKID" }, "Task_Dependencies", PARENT_TASK, 1));
			query.addJoin(new Join("Task_Dependencies", relationshipField.getTableName(), new String[] {"CHILD_TASKID"}, new String[] { "TASKID" }, "Task_Dependencies", CHILD_TASK, 1));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(CHILD_TASK, relationshipField.getColumnName()), parentID, 0)));
		} else {
			// For other parents only the TASKID side is joined, so a dependency is listed when its
			// parent task belongs to the parent.
			query.setCriteria(new Criteria(Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName()), parentID, 0));
			query.addJoin(new Join("Task_Dependencies", relationshipField.getTableName(), new String[] {"TASKID"}, new String[] { "TASKID" }, 1));
		}
		// Release and change reads are also narrowed to the stage given at "stage.id" in the
		// input, using the STAGEID column of the relationship table.
		if("releases".equals(apiRequest.firstTokenInPath) || "changes".equals(apiRequest.firstTokenInPath)){
			Long stageId= apiRequest.inputData.getInputJSON().getJSONObject(
					"stage").getLong("id");
			Criteria stageCrit = new Criteria(Column.getColumn(relationshipField.getTableName(), "STAGEID"), stageId, 0);
			query.setCriteria(query.getCriteria().and(stageCrit));
		}
	}

	/**
	 * Relationship lookups get no extra criteria from this handler.
	 */
	public  Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException{
		return null;
	}
}
