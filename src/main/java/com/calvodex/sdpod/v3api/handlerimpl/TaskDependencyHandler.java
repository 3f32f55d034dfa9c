/*
 * Handles the task-dependency entity of the v3 API. It decides who may add, delete or read
 * dependencies, triggers a pending child task when its completed parent leaves it with no
 * uncompleted parents, writes history on both linked tasks, and limits list queries to visible
 * dependencies. Authorization and scoping both branch on the navigation parent. Under a task,
 * dependencies are read-only and filtered by either end. Under a container such as a project,
 * milestone or release, access comes from the handler of that container's task entity. convertToDO
 * and the "add" history branch read the parent and child TaskBeans from the request's transient
 * values under "parent_task" and "child_task", so those values must be set before they run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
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
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyHandler extends DefaultEntityHandler {

    /**
     * Serves as the transient-value key for the parent TaskBean and as the name of the nested
     * parent bean inside a TaskDependencyBean; CHILD_TASK works the same way for the child.
     */
    private static final String PARENT_TASK = "parent_task";
    private static final String CHILD_TASK = "child_task";

    public TaskDependencyHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = info.parentInfo;
        // Under a task parent, only GET can pass; every other operation is refused before the
        // superclass check runs.
        if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
            return info.originalEntityOperation.equals(EntityOperation.GET) && super.isAuthorized(info, definedRoles, eob, apiRequest);
        }

        Entity taskEntity = TaskUtil.getTaskEntity(navigationInfo.getParentEntity());
        TaskHandler taskHandler = (TaskHandler)taskEntity.getHandlerInstance();
        switch(info.originalEntityOperation) {
            case ADD :
            case DELETE : {
                // For release paths, edit rights depend on the stage whose id is in the input JSON
                // at "stage.id"; org.json throws if that object or key is absent.
                if("releases".equals(apiRequest.firstTokenInPath)) {
                    Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
                    EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName("release"), navigationInfo.getParentId());
                    return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageId,
                            ServiceDeskUtil.getInstance().getUserId());
                }
                Long projectId = navigationInfo.getParentId();
                Long ownerId = null;
                // For a milestone, the project id comes from the grandparent navigation level, and
                // the milestone owner is passed so the owner counts in the edit check.
                if("milestone".equals(navigationInfo.getParentEntity().getName())) {
                    projectId = navigationInfo.getGrandParentInfo().getParentId();
                    ownerId = MileStoneUtil.getInstance().getMilestoneOwner(navigationInfo.getParentId());
                }
                return TaskScopeUtils.getInstance().isAllowedToEditTask(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), null, ownerId, projectId);
            }
            case GET : {
                AuthInfo taskAuthInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(taskEntity, EntityOperation.GET, apiRequest.navigationInfo, null, info.isGetList);
                // A list request has no single bean, so it is checked as task-level GET access
                // with a null bean.
                if(info.isGetList) {
                    return taskHandler.isAuthorized(taskAuthInfo, definedRoles, null, apiRequest);
                } else {
                    // For a single record, access is granted if either linked task is readable,
                    // tried parent first.
                    TaskDependencyBean taskDependencyBean = (TaskDependencyBean)eob;
                    TaskBean parentTaskBean = (TaskBean)taskDependencyBean.getEntityBeanObject(PARENT_TASK);
                    TaskBean childTaskBean = (TaskBean)taskDependencyBean.getEntityBeanObject(CHILD_TASK);
                    // Authorized if either the parent or the child task is accessible
                    return taskHandler.isAuthorized(taskAuthInfo, definedRoles, parentTaskBean, apiRequest) || taskHandler.isAuthorized(taskAuthInfo, definedRoles, childTaskBean, apiRequest);
                }
            }


        }
        // Operations other than ADD, DELETE and GET, such as UPDATE, fall out of the switch and
        // are denied.
        return false;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Both transient task beans are dereferenced without a null check, so they must already be
        // present on the request.
        TaskBean parentTask = (TaskBean)apiRequest.getTransientValue(PARENT_TASK);
        TaskBean childTask = (TaskBean)apiRequest.getTransientValue(CHILD_TASK);

        /*
        If parent task is completed and if child task is in 'pending' status and does not have uncompleted parents, then we execute
        the 'trigger' convenience operation on the child task.
        */
        if(parentTask.isCompleted() && childTask.isPending() && !TaskDependencyUtil.getInstance().hasUnCompletedParentTask(childTask.getId(), false)) {
            // The trigger path keeps everything before "task_dependencies" and appends the child's
            // trigger path, e.g. "projects/5/task_dependencies" with child 42 becomes
            // "projects/5/tasks/42/trigger".
            Entity taskEntity = TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity());
            String reqPath = apiRequest.reqPath.substring(0,apiRequest.reqPath.indexOf("task_dependencies")) + "tasks/" + childTask.getId() +"/trigger";
            SDPAPIUtil.invokeConvenienceOperation(taskEntity.getName(), childTask.getId(), reqPath, EntityOperation.UPDATE, null, apiRequest.userId, null,null, true, false, false, true, null, false);
        }
        // Any trigger runs before the superclass builds the DataObject for the dependency itself.
        return super.convertToDO(apiRequest);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Records this dependency's id under the entity's own name so the history calls below
        // receive it in the id map.
        entityIDMap.put(entity.getName(), (Long) id);

        APIHandler handler;
        // The project handler is used when a project id is in the map, otherwise the task handler;
        // if the chosen handler is not a DefaultEntityHandler, no history is written.
        if (entityIDMap.containsKey("project")) {
            handler = Entity.getByName("project").getHandlerInstance();
        } else {
            handler = Entity.getByName("task").getHandlerInstance();
        }

        if (operation.equals("add")) {
            if(handler instanceof DefaultEntityHandler) {
                TaskBean parentTask = (TaskBean)APIContext.getAPIRequest().getTransientValue(PARENT_TASK);
                TaskBean childTask = (TaskBean)APIContext.getAPIRequest().getTransientValue(CHILD_TASK);
                // The "task" entry is overwritten before each call, so the order matters: the
                // parent task's entry is logged with the child bean, then the child task's entry
                // with the parent bean.
                entityIDMap.put("task", parentTask.getId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "ADD_Parent_" + info.getParentEntity().getName() + "TaskDependency", desc, childTask, childDO, entityIDMap);

                entityIDMap.put("task", childTask.getId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "ADD_Child_" + info.getParentEntity().getName() + "TaskDependency", desc, parentTask, childDO, entityIDMap);
            }
        } else if (operation.equals("delete")) {
            if(handler instanceof DefaultEntityHandler) {
                // On delete, task ids and beans come from the pre-delete bean in authInfo.oldBean
                // rather than from transient values.
                TaskDependencyBean dependencyBean = (TaskDependencyBean) APIContext.getAPIRequest().authInfo.oldBean;
                entityIDMap.put("task", dependencyBean.getParentTaskId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "DELETE_Parent_" + info.getParentEntity().getName() + "TaskDependency", desc, dependencyBean.getEntityBeanObject(CHILD_TASK), childDO, entityIDMap);

                entityIDMap.put("task", dependencyBean.getChildTaskId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "DELETE_Child_" + info.getParentEntity().getName() + "TaskDependency", desc, dependencyBean.getEntityBeanObject(PARENT_TASK), childDO, entityIDMap);
            }
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = APIContext.getNavigationInfo();
        // Without navigation context, the query is left unscoped.
        if(navInfo == null) {
            return;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentID = navInfo.getParentId();
        // Under a task, this shows dependencies where that task is either the child or the parent,
        // and it replaces any criteria already on the query.
        if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
            Criteria crit = new Criteria(new Column("Task_Dependencies", "CHILD_TASKID"), parentID, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(new Column("Task_Dependencies", "TASKID"), parentID, QueryConstants.EQUAL));
            query.setCriteria(crit);
            return;
        }

        Entity taskEntity = TaskUtil.getTaskEntity(parentEntity);
        TaskHandler handler = (TaskHandler) taskEntity.getHandlerInstance();
        // A task entity with no relationship field to the parent fails the request with code 4004.
        Field relationshipField = EntityFields.getRelationshipField(taskEntity, parentEntity);
        if(relationshipField == null) {
            throw new SDPAPIException(4004);
        }

        // The subquery selects ids of tasks the user may see, joined with every table of the task
        // entity so the task handler's scoping criteria can refer to their columns.
        SelectQuery scopingSubQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        scopingSubQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));

        for(String tableName : taskEntity.getAllTables()) {
            if(!tableName.equals("TaskDetails")) {
                QueryConstructor.addJoin(scopingSubQuery, tableName, QueryConstructor.getSuitableFK("TaskDetails", tableName), true);
            }
        }

        // The task handler's scoping goes onto the subquery, not the dependency query.
        handler.applyScopingRulesForSelectQuery(scopingSubQuery, apiRequest);

        // Release requests narrow the visible tasks to the input stage, and milestone paths narrow
        // them to the milestone in parentID; both AND with whatever criteria the task handler set.
        if("releases".equals(apiRequest.firstTokenInPath)) {	//No-I18N
            Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), stageId, QueryConstants.EQUAL);		//No-I18N
            scopingSubQuery.setCriteria(scopingSubQuery.getCriteria().and(stageCrit));
        }else if(apiRequest.reqPath.contains("milestone")){
            Criteria mileCrit = new Criteria(Column.getColumn("TaskToProjects", "MILESTONEID"), parentID, QueryConstants.EQUAL);
            scopingSubQuery.setCriteria(scopingSubQuery.getCriteria().and(mileCrit));
        }

        DerivedColumn taskIdColumn = new DerivedColumn("TASKID",scopingSubQuery);
        Criteria scopingCriteria = new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskIdColumn, QueryConstants.IN);
        // Under a milestone, both ends must be in the visible set; elsewhere, either end is
        // enough.
        if(apiRequest.reqPath.contains("milestone")) {
            scopingCriteria = scopingCriteria.and(new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIdColumn, QueryConstants.IN));
        } else {
            scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIdColumn, QueryConstants.IN));
        }
        // This replaces any criteria already on the query rather than adding to it.
        query.setCriteria(scopingCriteria);
    }

    /**
     * Returns null for every relationship; parent filtering is done in
     * applyScopingRulesForSelectQuery.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        return null;
    }
}
