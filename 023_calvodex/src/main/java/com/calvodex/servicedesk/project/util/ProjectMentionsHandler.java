/*
 * Answers mention requests for a whole project, identified by the first value of the "moduleid"
 * parameter. Matching users come from ProjectUtil. The only placeholder offered is a localized
 * project-owner label. Access is granted when the current user holds VIEW_PROJECT on that project.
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

        String[] projectIdArr = (String[]) parameterMap.get("moduleid");
        Long projectId = Long.parseLong(projectIdArr[0]);

        String[] searchTermArr = (String[]) parameterMap.get("searchterm");
        String searchTerm = searchTermArr[0];

        // The middle argument is null, so the user search is narrowed by the term and the project
        // alone.
        return ProjectUtil.getInstance().getUsersToSelect(searchTerm,null,projectId);
    }

    @Override
    public List loadPlaceholders(Map parameterMap) throws Exception {

        String[] projectIdArr = (String[]) parameterMap.get("moduleid");
        Long projectId = Long.parseLong(projectIdArr[0]);

        // The bundle is built for the current user, so the placeholder label is in that user's
        // language.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        List<String> placeholders = new ArrayList<String>();
        // The owner placeholder is added only when the project has an owner, so a project without
        // one yields an empty list rather than null.
        if (ProjectUtil.getInstance().getProjectOwner(projectId) != null) {
            placeholders.add(bnd.getString("mentions.projectowner"));
        }
        return placeholders;
    }

    @Override
    public boolean isAuthorized(Map parameterMap) throws Exception {
        String[] projectIdArr = (String[]) parameterMap.get("moduleid");
        Long projectId = Long.parseLong(projectIdArr[0]);
        // Owner is null here, unlike the milestone handler, so the check depends on the project
        // alone.
        return ProjectPermissionUtil.getInstance().isUserPermittedTo(ProjectPermission.VIEW_PROJECT, projectId, null,null);
    }
}
