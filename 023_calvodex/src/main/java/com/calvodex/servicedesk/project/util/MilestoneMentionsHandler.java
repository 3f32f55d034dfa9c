/*
 * Answers mention requests for a single milestone. Each method takes the milestone id from the
 * first value of the "moduleid" parameter array. The user search and the placeholders come from
 * MileStoneUtil. The access check first loads the milestone so that its project and owner can be
 * passed to ProjectPermissionUtil.
 */
package com.calvodex.servicedesk.project.util;

import com.calvodex.servicedesk.mentions.MentionsHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;

import java.util.List;
import java.util.Map;

public class MilestoneMentionsHandler implements MentionsHandler{

    @Override
    public List loadUsersList(Map parameterMap) throws Exception {
        String[] milestoneIdArr = (String[]) parameterMap.get("moduleid");
        // Only the first array element is read, and Long.parseLong throws NumberFormatException
        // when it is not numeric, so a bad id fails the request.
        Long milestoneId = Long.parseLong(milestoneIdArr[0]);

        String[] searchTermArr = (String[]) parameterMap.get("searchterm");
        String searchTerm = searchTermArr[0];
        // The search term is passed as given, with no trimming or empty check here.
        return MileStoneUtil.getInstance().getUsersToSelect(milestoneId, searchTerm);
    }

    @Override
    public List loadPlaceholders(Map parameterMap) throws Exception {
        String[] milestoneIdArr = (String[]) parameterMap.get("moduleid");
        Long milestoneId = Long.parseLong(milestoneIdArr[0]);

        MileStoneForm mileStoneForm = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
        return MileStoneUtil.getInstance().getPlaceholders(mileStoneForm);
    }

    @Override
    public boolean isAuthorized(Map parameterMap) throws Exception {
        String[] milestoneIdArr = (String[]) parameterMap.get("moduleid");
        Long milestoneId = Long.parseLong(milestoneIdArr[0]);

        // The milestone is loaded only to supply its project id and owner id, so the
        // VIEW_MILESTONE check is evaluated against that project and owner.
        MileStoneForm mileStoneForm = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
        return ProjectPermissionUtil.getInstance().isUserPermittedTo(ProjectPermission.VIEW_MILESTONE, mileStoneForm.getProjectid(), mileStoneForm.getOwnerid(),null);
    }
}
