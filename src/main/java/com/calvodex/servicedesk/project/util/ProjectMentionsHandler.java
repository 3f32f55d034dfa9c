/*
 * Supplies mention candidates for a project: users that match a search term, and a placeholder
 * list that holds the project-owner label only when the project has an owner.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mentions.MentionsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProjectMentionsHandler implements MentionsHandler{

	@Override
	public List loadUsersList(Map parameterMap) throws Exception {
		// Only the first value of each String array parameter is used; a missing key or a
		// non-numeric id throws.
		Long projectId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
		return ProjectUtil.getInstance().getUsersToSelect(searchTerm,null, projectId);
		
	}

	@Override
	public List loadPlaceholders(Map paramaterMap) throws Exception {
		Long projectId = Long.parseLong(((String[])paramaterMap.get("moduleid"))[0]);
		// The label uses the same "mentions.projectowner" key, read from the current user's
		// bundle, that MilestoneCommentNotificationHandler compares placeholders against.
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		List<String> placeholders = new ArrayList<>();
		// A project without an owner gets an empty list, so no placeholder is offered.
		if((ProjectUtil.getInstance().getProjectOwner(projectId) != null)) {
			placeholders.add(bnd.getString("mentions.projectowner"));
		}
		return placeholders;
	}

}
