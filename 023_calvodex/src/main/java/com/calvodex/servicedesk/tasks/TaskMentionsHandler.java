/*
 * Supplies @mention suggestions for a task. loadUsersList takes the first value of the moduleid
 * and searchterm parameters and asks TaskUtils for the users permitted on that task.
 * loadPlaceholders returns localized role labels in a fixed order: task owner first, then the
 * project or milestone owner, then the project owner of a milestone task, each only when that
 * owner is set.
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

/**
 * Used while loading suggestion lists in @mentions tasks.  
 */
public class TaskMentionsHandler implements MentionsHandler {

	@Override
	public List loadUsersList(Map parameterMap) throws Exception {
		
		// Parameter values arrive as String arrays, and only the first element is read. A
		// non-numeric moduleid makes Long.parseLong throw NumberFormatException.
		Long taskId = Long.parseLong(((String[])(String[]) parameterMap.get("moduleid"))[0]);						
		String searchTerm = ((String[])(String[]) parameterMap.get("searchterm"))[0];			
		return TaskUtils.getInstance().getPermittedUsers(taskId, searchTerm, false);					
	}
	
	@Override
	public List loadPlaceholders(Map parameterMap) throws Exception {
			        		
		Long taskId = Long.parseLong(((String[])(String[]) parameterMap.get("moduleid"))[0]);
		TaskDetailsForm taskDetails = TaskUtils.getInstance().getTaskDetails(taskId);
		List<String> placeholders = new ArrayList<>();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		if(taskDetails.getOwnerID() != null)
		{
			placeholders.add(bnd.getString("mentions.taskowner"));
		}
				
		// The module is compared by calling equals on it, so the task's module must be non-null
		// here.
		if(taskDetails.getModule().equals("project"))
		{
			if(taskDetails.getAssocEntityOwner() != null)
				placeholders.add(bnd.getString("mentions.projectowner"));
		}
		if(taskDetails.getModule().equals("milestone"))
		{
			if(taskDetails.getAssocEntityOwner() != null)
				placeholders.add(bnd.getString("mentions.milestoneowner"));
			// For milestone tasks the milestone itself is loaded, because its project owner is not
			// available from the task details.
			MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(taskDetails.getAssocentity());
			if(milestoneForm.getProjectOwnerID() != null)
				placeholders.add(bnd.getString("mentions.projectowner"));
		}
		return placeholders;		
	}

}
