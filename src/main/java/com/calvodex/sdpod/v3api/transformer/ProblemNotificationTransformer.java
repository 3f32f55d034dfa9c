/*
 * Handles notifications tied to problems on top of NotificationTransformer. It relabels some
 * notification types as system notifications, and lower-cases the type of records read under a
 * problem parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemNotificationTransformer extends NotificationTransformer {
    private static final Logger LOGGER = Logger.getLogger(ProblemNotificationTransformer.class.getName());

    public ProblemNotificationTransformer(Entity entity) {
        super(entity);
    }

    /**
     * The type becomes "system_notification" when it is null, or when the system user sent the
     * notification and the type does not contain "incoming" in any case. A system-sent
     * "Problem_Created" is relabelled, while "Incoming_Mail" is kept. Errors are logged and
     * swallowed, leaving the type unchanged.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        try {
            if(notifyBean.getNotificationType() == null || (notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser()) && !(notifyBean.getNotificationType().toLowerCase().contains("incoming")))) {
                notifyBean.setNotificationType("system_notification");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while replacing notification type in ProblemNotificationTransformer", e);
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();

        // The type is lower-cased only when the navigation parent is the problem entity.
        // apiRequest is dereferenced without a null check, and getString throws if "type" is
        // absent.
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null &&
                apiRequest.navigationInfo.getParentEntity().equals(Entity.getByName("problem"))) {
                entityJson.put("type", entityJson.getString("type").toLowerCase());
        }
    }
}
