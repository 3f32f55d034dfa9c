/*
 * Builds navigation data for release notification attachments, returning a map that has either a
 * NavigationInfo under navInfo or a fixed path under urlPath.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;

public class ReleaseNotificationValidator extends NotificationValidator {

    public ReleaseNotificationValidator(Entity e) {
        super(e);
    }

    protected HashMap getModuleNavInfo(Long releaseID, Long parentNotificationID, Long attachmentID, String module) throws Exception {
        HashMap releaseNavInfo = new HashMap();
        NavigationInfo navInfo = null;
        // Any other module name yields an empty map.
        if (module.equalsIgnoreCase("release_notification")) {
            if (attachmentID != null) {
                // For example, release 5, notification 7 and attachment 9 resolve
                // "/releases/5/notifications/7/attachments/9".
                navInfo = APIFrameworkUtil.getNavigationInfo("/releases/" + releaseID + "/notifications/" + parentNotificationID + "/attachments/" + attachmentID);
                releaseNavInfo.put("navInfo", navInfo);
            } else {
                String urlPath = "/releases/notifications/attachments";
                releaseNavInfo.put("urlPath", urlPath);
            }
        }
        return releaseNavInfo;
    }
}
