/*
 * Provides the data for mention suggestions on a task. Both methods read the task id from the
 * "moduleid" request parameter. loadUsersList returns the permitted users that match the search
 * term. loadPlaceholders returns the localized owner placeholders that apply to the task.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mentions.MentionsHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskMentionsHandler implements MentionsHandler {

    /**
     * Parameter values are String arrays and only the first element is used. A missing key throws
     * NullPointerException, and a non-numeric id throws NumberFormatException.
     */
    public List loadUsersList(Map parameterMap) throws Exception {
        Long taskId = Long.parseLong(((String[]) parameterMap.get("moduleid"))[0]);
        String searchTerm = ((String[]) parameterMap.get("searchterm"))[0];
        return TaskUtils.getInstance().getPermittedUsers(taskId, searchTerm);
    }

    public List loadPlaceholders(Map parameterMap) throws Exception {
        Long taskId = Long.parseLong(((String[]) parameterMap.get("moduleid"))[0]);
        TaskDetailsForm taskDetails = TaskUtils.getInstance().getTaskDetails(taskId);
        List<String> placeholders = new ArrayList<>();
        // The labels are read from a bundle for the current user, so the placeholders come back in
        // that user's language.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (taskDetails.getOwnerID() != null) {
            placeholders.add(bnd.getString("mentions.taskowner"));
        }
        // A project task can offer a project-owner placeholder. A milestone task can offer a
        // milestone-owner placeholder and, through the milestone's details, a project-owner
        // placeholder as well.
        if (taskDetails.getModule().equals("project")) {
            if (taskDetails.getAssocEntityOwner() != null) {
                placeholders.add(bnd.getString("mentions.projectowner"));
            }
        }
        if (taskDetails.getModule().equals("milestone")) {
            if (taskDetails.getAssocEntityOwner() != null) {
                placeholders.add(bnd.getString("mentions.milestoneowner"));
            }
            MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(taskDetails.getAssocentity());
            if (milestoneForm.getProjectOwnerID() != null) {
                placeholders.add(bnd.getString("mentions.projectowner"));
            }
        }
        return placeholders;
    }
}
