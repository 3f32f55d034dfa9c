/*
 * Shared, lazily created notification helper for the problem module; it takes the parent's list of
 * directories allowed for attachment copying and adds "problem" to it.
 */
package com.calvodex.sdpod.v3api.notification.problem;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.List;

public class ProblemNotificationAPIUtil extends NotificationV3APIUtil {
    static ProblemNotificationAPIUtil problemNotificationAPIUtil=null;

    @Override
    protected List<String> getAllowedFileAttachmentsDirForCopy(String module){
        List allowedDirectoryNames = super.getAllowedFileAttachmentsDirForCopy(module);
        // Appends to whatever list the parent returned, so that list has to be modifiable.
        allowedDirectoryNames.add("problem");
        return allowedDirectoryNames;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ProblemNotificationAPIUtil getInstance(){
        if(problemNotificationAPIUtil==null){
            problemNotificationAPIUtil = new ProblemNotificationAPIUtil();
        }
        return problemNotificationAPIUtil;
    }
}
