/*
 * Builds a one-element navigation list pointing at the attachments of the entity a solution
 * notification was copied from.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

public class SolutionNotificationValidator extends NotificationValidator {

    private static final String SOLUTION_NOTIFICATION = "solution_notification";

    public SolutionNotificationValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {

        ArrayList<NavigationInfo> navInfoList = new ArrayList<>();

        Entity entity = Entity.getByName(copiedFromModule);

        // A source of solution_notification is resolved to the solution entity, so the path uses
        // the solution's plural name.
        if(SOLUTION_NOTIFICATION.equals(copiedFromModule))
            entity = Entity.getByName("solution");

        String pluralName = null;
        if(entity != null)
        {
            pluralName = entity.getPluralName();
        }

        // Falls back to the module name plus s when no entity or only a blank plural name is
        // found; an unknown module foo with id 12 gives /foos/12/attachments.
        pluralName = pluralName != null && !"".equals(pluralName.trim()) ? pluralName : copiedFromModule + "s";

        String urlPath = "/" + pluralName + "/" + copiedFromModuleID + "/attachments";

        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        navInfoList.add(navigationInfo);

        return navInfoList;
    }

}
