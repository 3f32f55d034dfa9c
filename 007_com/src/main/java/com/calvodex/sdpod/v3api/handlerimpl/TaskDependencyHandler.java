/*
 * Serves the task dependencies nested under a parent record, where the parent may be a task, a
 * release, a milestone, a custom module or another module with tasks. isAuthorized first checks
 * that dependencies are enabled for the module named by the first path segment. It then settles
 * access by the parent's kind, reusing the task handler's own check for reads. The parent and
 * child TaskBeans are stored as request transient values under the PARENT_TASK and CHILD_TASK
 * keys; convertToDO and the add-history path read them, so they must be set before either runs.
 * applyScopingRulesForSelectQuery limits listed dependencies to those whose tasks belong to the
 * parent record.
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

public class TaskDependencyHandler extends DefaultEntityHandler
{

    /**
     * These two keys serve twice: as transient-value keys on the APIRequest, and as the names of
     * the nested beans inside a TaskDependencyBean.
     */
    private static final String PARENT_TASK = "parent_task";
    private static final String       CHILD_TASK = "child_task";
    
    public TaskDependencyHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // This check runs before the skip-policy check below, so a request that skips
        // authorization is still refused when dependencies are unsupported for the module resolved
        // from the first path token.
        if(!CommonUtil.getInstance().isConfigSupported("dependencies",SDModuleUtil.getModuleDetailByApiPluralName(apiRequest.firstTokenInPath).getName(),"tasks")) {
            throw new SDPAPIException("unsupported.field", APICodes.CodeEnum.UNSUPPORTED_FIELD.getCode(), "dependency");
        }
        if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        NavigationInfo navigationInfo = info.parentInfo;
        if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))){
            // under a task only GET is allowed, subject to the default check
            return info.originalEntityOperation.equals(EntityOperation.GET) && super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        // The parent's "tasks" field gives the task entity type that belongs to this module; that
        // type's handler decides read access in the GET branch.
        Entity taskEntity = navigationInfo.getParentEntity().getFieldByName("tasks").getRefEntity();
        TaskHandler taskHandler = (TaskHandler)taskEntity.getHandlerInstance();
        // Only ADD, DELETE and GET can be allowed here; UPDATE and every other operation fall
        // through to the default and are refused.
        switch(info.originalEntityOperation)
        {
            case ADD:
            case DELETE:
                if ("releases".equals(apiRequest.firstTokenInPath)) {
                    // Release requests must carry a "stage" object with an "id" in the input JSON,
                    // and access depends on the current user's edit right on that stage.
                    Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
                    EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName("release"), navigationInfo.getParentId());
                    return ReleaseAuthUtil.getInstance().canEditStage(releaseBean,stageId, ServiceDeskUtil.getInstance().getUserId());
                }
                else {
                    // Outside releases the parent id is treated as the project id, with no owner.
                    // Under a milestone, the grandparent supplies the project and the milestone
                    // owner is passed as well.
                    Long projectId = navigationInfo.getParentId();
                    Long ownerId = null;
                    if("milestone".equals(navigationInfo.getParentEntity().getName())){
                        projectId = (Long)navigationInfo.getGrandParentInfo().getParentId();
                        ownerId = MileStoneUtil.getInstance().getMilestoneOwner((Long)navigationInfo.getParentId());
                    }
                    return TaskScopeUtils.getInstance().isAllowedToEditTask(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), null, ownerId, projectId);
                }
            case GET:
                AuthInfo taskAuthInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(taskEntity, EntityOperation.GET, apiRequest.navigationInfo, null, info.isGetList);
                // A list has no single record to check, so the task handler is asked with a null
                // bean.
                if(info.isGetList)
                {
                    return taskHandler.isAuthorized(taskAuthInfo,definedRoles,null,apiRequest);
                }
                TaskDependencyBean taskDependencyBean = (TaskDependencyBean)eob;
                TaskBean parentTaskBean = (TaskBean) taskDependencyBean.getEntityBeanObject(PARENT_TASK);
                TaskBean childTaskBean = (TaskBean) taskDependencyBean.getEntityBeanObject(CHILD_TASK);
                // A single dependency can be read if the user can see either end. For example, a
                // user who may view the parent task but not the child still gets the dependency.
                return taskHandler.isAuthorized(taskAuthInfo,definedRoles,parentTaskBean,apiRequest) || taskHandler.isAuthorized(taskAuthInfo,definedRoles,childTaskBean,apiRequest);

            default:return false;
        }

    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        // Both transient values must be present here; a null bean would fail on the isCompleted
        // and isPending calls.
        TaskBean parentTask = (TaskBean)apiRequest.getTransientValue(PARENT_TASK);
        TaskBean childTask = (TaskBean)apiRequest.getTransientValue(CHILD_TASK);
        // The child is triggered only when this parent is completed, the child is still pending,
        // and no other parent of the child is incomplete. Example: child C depends on A
        // (completed) and B (open), so hasUnCompletedParentTask is true and nothing is triggered.
        if(parentTask.isCompleted() && childTask.isPending() && !TaskDependencyUtil.getInstance().hasUnCompletedParentTask(childTask.getId(),false))
        {
            //All parent tasks are completed, so trigger the child task
            Entity taskEntity = apiRequest.navigationInfo.getParentEntity().getFieldByName("tasks").getRefEntity();
            // The trigger path is everything before "task_dependencies", then
            // "tasks/<childId>/_trigger". For example, ".../projects/5/task_dependencies" becomes
            // ".../projects/5/tasks/<childId>/_trigger".
            String reqPath = apiRequest.reqPath.substring(0,apiRequest.reqPath.indexOf("task_dependencies"))+"tasks/"+childTask.getId()+"/_trigger";
            // The trigger runs as an UPDATE convenience operation on the child task, before the
            // dependency itself is converted by the superclass.
            SDPAPIUtil.invokeConvenienceOperation(taskEntity.getName(),childTask.getId(),reqPath, EntityOperation.UPDATE,null,apiRequest.userId,null,null,true,false,false,true,null,false);
        }
        return super.convertToDO(apiRequest);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap,JSONObject additionalInfo)  throws  Exception
    {
        // The dependency's own id is recorded under this entity's name in the shared map, which is
        // then handed to every addHistoryForChildOperation call below.
        entityIDMap.put(this.entity.getName(), (Long) id);
        APIHandler handler;
        if(entityIDMap.containsKey("project")) {
            handler = Entity.getByName("project").getHandlerInstance();
        }
        else{
            handler = Entity.getByName("task").getHandlerInstance();
        }
        // history is recorded through the project handler when a project is involved, else through the task handler


        if(operation.equals("add"))
        {
            // Operation keys include the parent entity name; for a parent named "project" they are
            // "ADD_Parent_projectTaskDependency" and "ADD_Child_projectTaskDependency". Parents
            // whose name starts with "cm_" use the fixed keys "task_dependency_parent_add" and
            // "task_dependency_child_add" instead.
            String parentOperation = "ADD_Parent_"+info.getParentEntity().getName()+"TaskDependency";
            String childOperation = "ADD_Child_"+info.getParentEntity().getName()+"TaskDependency";
            if(info.getParentEntity().getName().startsWith("cm_")) {
                parentOperation = "task_dependency_parent_" + operation;
                childOperation = "task_dependency_child_" + operation;
            }
            // Two history entries are written, one per task. The "task" id in the map is
            // overwritten between the calls, so the parent's entry names the child as the related
            // bean and the child's entry names the parent.
            if(handler instanceof DefaultEntityHandler) {
                TaskBean parentTask = (TaskBean) APIContext.getAPIRequest().getTransientValue(PARENT_TASK);
                TaskBean childTask = (TaskBean) APIContext.getAPIRequest().getTransientValue(CHILD_TASK);
                entityIDMap.put("task", parentTask.getId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(),this.entity, parentOperation, desc, childTask, childDO, entityIDMap);
                entityIDMap.put("task", childTask.getId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(),this.entity, childOperation, desc, parentTask, childDO,entityIDMap);

            }
        }
        else if(operation.equals("delete"))
        {
            // The delete keys follow the same naming scheme as add, with the DELETE prefix, or
            // "task_dependency_*_delete" for "cm_" parents.
            String parentOperation = "DELETE_Parent_"+info.getParentEntity().getName()+"TaskDependency";
            String childOperation = "DELETE_Child_"+info.getParentEntity().getName()+"TaskDependency";
            if(info.getParentEntity().getName().startsWith("cm_")) {
                parentOperation = "task_dependency_parent_" + operation;
                childOperation = "task_dependency_child_" + operation;
            }
            if(handler instanceof DefaultEntityHandler) {
                // For deletes the task ids and nested beans come from the old bean held on the
                // request's authInfo, not from the transient values used for add.
                TaskDependencyBean dependencyBean = (TaskDependencyBean)APIContext.getAPIRequest().authInfo.oldBean;
                entityIDMap.put("task", dependencyBean.getParentTaskId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(),this.entity, parentOperation, desc,dependencyBean.getEntityBeanObject(CHILD_TASK) , childDO,entityIDMap);

                entityIDMap.put("task", dependencyBean.getChildTaskId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(),this.entity, childOperation, desc, dependencyBean.getEntityBeanObject(PARENT_TASK), childDO,entityIDMap);

            }

        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception
    {
        // Without navigation info the query is left exactly as given, with no scoping added.
        NavigationInfo navInfo = APIContext.getNavigationInfo();
        if(navInfo == null){
            return;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentID = navInfo.getParentId();
        // Under a task, the query's criteria are replaced so that it matches dependencies where
        // this task is either the parent (TASKID) or the child (CHILD_TASKID).
        if(parentEntity.isDescendantOf(Entity.getByName("base_task")))
        {
            Criteria crit = new Criteria(new Column("Task_Dependencies","CHILD_TASKID"), parentID,0);
            crit = crit.or(new Criteria(new Column("Task_Dependencies","TASKID"), parentID,0));
            query.setCriteria(crit);
            return;
        }
        Entity taskEntity = parentEntity.getFieldByName("tasks").getRefEntity();
        // This field links the task entity to the parent entity and supplies the table and column
        // used to filter tasks by parent id.
        Field relationshipField = EntityFields.getRelationshipField(taskEntity,parentEntity);

        /** Custom module tasks are scoped through the module's own task table. */
        boolean isCustomModule = parentEntity instanceof SDModule && ((SDModule)parentEntity).isCustomModule();

        // A non-custom parent with no relationship field to its tasks cannot be scoped, so the
        // request fails with error 4004.
        if(relationshipField == null && !isCustomModule)
        {
            throw new SDPAPIException(4004);
        }
        // Custom-module tasks are filtered through the module task table's INSTANCE_ID_P_REF
        // column and joined to Task_Dependencies on TASKID_C_REF.
        if(isCustomModule) {
            String cm_task_table = EntityFields.getFieldByName(parentEntity, "tasks").getTableName();
            query.setCriteria(new Criteria(Column.getColumn(cm_task_table, "INSTANCE_ID_P_REF"), parentID, 0));
            query.addJoin(new Join("Task_Dependencies", cm_task_table,new String[]{"TASKID"},new String[]{"TASKID_C_REF"},1));
        }
        else {
            // Other modules filter on the relationship column and join to Task_Dependencies on
            // TASKID.
            query.setCriteria(new Criteria(Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName()), parentID, 0));
            query.addJoin(new Join("Task_Dependencies", relationshipField.getTableName(),new String[]{"TASKID"},new String[]{"TASKID"},1));
        }
        // Release and change requests also read "stage.id" from the input JSON and add it to the
        // criteria already set, so only tasks in that stage are listed.
        if ("releases".equals(apiRequest.firstTokenInPath) || "changes".equals(apiRequest.firstTokenInPath)) {
            Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
            Criteria stageCrit = new Criteria(Column.getColumn(relationshipField.getTableName(), "STAGEID"), stageId, 0);
            query.setCriteria(query.getCriteria().and(stageCrit));
        }

    }
    /**
     * This method adds no criteria (it returns null) when another entity refers to task
     * dependencies.
     */
    public Criteria getCriteriaForRelationship(SelectQuery sq,Entity referringEntity,Long referringEntityId,Field referringField) throws SDPAPIException
    {
        return null;
    }

}
