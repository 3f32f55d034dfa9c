/*
 * Supplies mention candidates for a milestone: users that match a search term, and the
 * placeholders the milestone offers.
 */
package com.calvodex.servicedesk.project.util;

import com.calvodex.servicedesk.mentions.MentionsHandler;

import java.util.List;
import java.util.Map;

public class MilestoneMentionsHandler implements MentionsHandler{

	@Override
	public List loadUsersList(Map parameterMap) throws Exception {
		// Parameters arrive as String arrays and only the first value is used; a missing key or a
		// non-numeric id throws.
		Long milestoneId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
		return MileStoneUtil.getInstance().getUsersToSelect(milestoneId, searchTerm);
	}

	@Override
	public List loadPlaceholders(Map parameterMap) throws Exception {
		Long milestoneId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
		return MileStoneUtil.getInstance().getPlaceholders(MileStoneUtil.getInstance().getMileStoneDetails(milestoneId));
	}

}
