/*
 * Validates a task dependency before it is saved. After the inherited field checks, it blocks the
 * link when either end task is closed inside a project whose settings forbid operations on closed
 * records. It then loads both task beans, caches them on the request for later steps, and hands
 * them to the shared dependency-marking check. The method returns true whenever no exception is
 * thrown.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class TaskDependencyValidator extends DefaultEntityValidator {

    public TaskDependencyValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        super.doFieldValidation(diff, apiRequest, currentBean);

        TaskDependencyBean dependencyBean = (TaskDependencyBean) currentBean;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;

        // The IDs for the closed check come from the nested parent_task and child_task objects,
        // while the task lookups below use the bean's own getters instead.
        Long parentId = dependencyBean.optJSONObject("parent_task").optLong("id");
        Long childId = dependencyBean.optJSONObject("child_task").optLong("id");

        Entity entity = Entity.getByName("project_task");

        // Closed-status blocking applies only when the request path holds a project id, and a
        // closed task at either end rejects the dependency against the status field.
        if (navigationInfo.getEntityIdInPath("project")!=null){
            Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
            if (!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)) {
                if (ProjectSettingsUtil.isEntityClosed(entity, parentId) || ProjectSettingsUtil.isEntityClosed(entity, childId)) {
                    String parentName = "project/milestone/task";
                    throw new SDPAPIException("project.validation.onclose.parent.error", parentName,
                            APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
                }
            }
        }

        // The task entity name comes from the tasks field of the navigation parent, so tasks
        // resolve under whichever parent the request came through.
        String taskEntity = navigationInfo.getParentEntity().getFieldByName("tasks").getRefEntityName();
        String parentTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getParentTaskId());
        String childTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getChildTaskId());
        TaskBean parentTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getParentTaskId(), parentTaskPath, apiRequest.userId, false);
        TaskBean childTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getChildTaskId(), childTaskPath, apiRequest.userId, false);
        // The beans are cached on the request only as a pair, yet both of them, even a null one,
        // still go to the marking check.
        if(parentTask != null && childTask != null) {
            apiRequest.setTransientValue("parent_task", parentTask);
            apiRequest.setTransientValue("child_task", childTask);
        }

        TaskDependencyUtil.getInstance().validateTaskDependencyMarking(parentTask,childTask);
        return true;
    }
}
