/*
 * Supplies the notification validator with the attachment navigation target for a problem
 * notification.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

public class ProblemNotificationValidator extends NotificationValidator {

    public ProblemNotificationValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long problemID, Long parentNotificationID, String module) throws Exception {
        String urlPath = null;
        ArrayList<NavigationInfo> navInfoList=new ArrayList<>();
        // Only the problem_notification module, in any case, builds a path; e.g. problem 5 and
        // notification 9 give /problems/5/notifications/9/attachments.
        if (module.equalsIgnoreCase("problem_notification")) {
            urlPath = "/problems/" + problemID + "/notifications/" + parentNotificationID + "/attachments";
        }
        if (urlPath != null) {
            NavigationInfo navigationInfo=APIFrameworkUtil.getNavigationInfo(urlPath);
            navInfoList.add(navigationInfo);
            return navInfoList;
        }
        // Any other module gets null rather than an empty list.
        return null;
    }
}
