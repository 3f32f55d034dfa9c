/*
 * Extends field validation of a task dependency by loading its parent and child tasks and checking
 * that the dependency may be marked between them. Both tasks are looked up under the task entity
 * of the request's parent navigation entity. They are stored on the request as transient values
 * when both are found.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Map;

public class TaskDependencyValidator extends DefaultEntityValidator
{
    public TaskDependencyValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
    {
        super.doFieldValidation(diff, apiRequest, currentBean);
        TaskDependencyBean dependencyBean = (TaskDependencyBean) currentBean;
        // The parent entity in the navigation decides which task entity the ids are looked up in.
        String taskEntity = TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity()).getName();
        String parentTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getParentTaskId());
        String childTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getChildTaskId());
        TaskBean parentTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getParentTaskId(), parentTaskPath, apiRequest.userId, false);
        TaskBean childTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getChildTaskId(), childTaskPath, apiRequest.userId, false);
        // Transient values are set only when both tasks were loaded; the dependency check below
        // still receives a null task otherwise.
        if(parentTask != null && childTask != null)
        {
            apiRequest.setTransientValue("parent_task", parentTask);
            apiRequest.setTransientValue("child_task", childTask);
        }
        TaskDependencyUtil.getInstance().validateTaskDependencyMarking(parentTask, childTask);
        // Returns true whenever no call above throws.
        return true;
    }
}
