/*
 * Supplies task-specific data to the shared mention feature: which users can be mentioned on a
 * task, which owner placeholders apply, how placeholders in a comment are expanded, and which
 * receivers are rejected. Request parameters arrive as string arrays keyed "moduleid" and
 * "searchterm", and each method takes only the first value. loadPlaceholders builds its list from
 * the task bean and, for milestone tasks, from the milestone's own details. The other methods
 * delegate their lookups to TaskUtil.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * <code>TaskMentionsHandler</code>
 * 
 * This class handles the mentions related functionality for the task entity.
 * 
 */
public class TaskMentionsHandler implements MentionsHandler {

    @Override
    public List loadUsersList(Map parameterMap) throws Exception {
        // Only the first array element is read, so a missing or non-numeric "moduleid" throws
        // before any lookup runs.
        Long taskId = Long.parseLong(((String[]) parameterMap.get("moduleid"))[0]);
        String searchTerm = ((String[]) parameterMap.get("searchterm"))[0];
        return TaskUtil.getInstance().getPermittedUsers(taskId, searchTerm, false);
    }

    @Override
    public List loadPlaceholders(Map parameterMap) throws Exception {
        Long taskId = Long.parseLong(((String[]) parameterMap.get("moduleid"))[0]);
        // The bean is loaded for the current user, and that same user id also picks the resource
        // bundle for the placeholder labels.
        TaskBean bean = TaskUtil.getInstance().getTaskBean("task", taskId, null, ServiceDeskUtil.getInstance().getUserId(), true);
        List<String> placeholders = new ArrayList<>();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // Placeholders are added in a fixed order: task owner first, then milestone owner, then
        // project owner.
        if (bean.getOwner() != null) {
            placeholders.add(bnd.getString("mentions.taskowner"));
        }
        // The project-owner label is added only for project tasks whose details hold an Owner
        // other than JSONObject.NULL, which is how an empty owner appears here.
        if (bean.getAssociatedEntityName().equals("project") && bean.getAssociatedEntityDetails().get("Owner") != JSONObject.NULL) {
            placeholders.add(bnd.getString("mentions.projectowner"));
        }
        if (bean.getAssociatedEntityName().equals("milestone")) {
            if (bean.getAssociatedEntityDetails().get("Owner") != JSONObject.NULL) {
                placeholders.add(bnd.getString("mentions.milestoneowner"));
            }
            // For a milestone task, the project owner comes from the milestone's own record, so
            // such a task can get both the milestone-owner and the project-owner labels.
            MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(bean.getAssociatedEntityId());
            if (milestoneForm.getProjectOwnerID() != null) {
                placeholders.add(bnd.getString("mentions.projectowner"));
            }
        }
        return placeholders;
    }

    @Override
    public String parsePlaceholders(String entity, Long entityId, String comment, List<Long> mentions, List userList) throws Exception {
        return TaskUtil.getInstance().parsePlaceholders(comment, entityId, mentions, userList);
    }

    @Override
    public List<String> getRejectedUsersList(String entity, Long entityId, Long parentId, List<Long> receivers) throws Exception {
        // The parent is resolved from the task's full path. When no navigation info is found,
        // "general" is used and the caller's parentId passes through unchanged; otherwise the
        // caller's parentId is overwritten.
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(TaskUtil.getInstance().getFullPath(entity, entityId));
        String parentEntity;
        if (navigationInfo == null) {
            parentEntity = "general";
        } else {
            parentEntity = navigationInfo.getParentEntity().getName();
            parentId = navigationInfo.getParentId();
        }
        return TaskUtil.getInstance().getRejectedUsersList(parentEntity, entityId, parentId, null, receivers);
    }

}
