/*
 * Adapts change notifications for API output. After the parent transformation it relabels the
 * notification type and adds recipient details, with the request marked as not coming from the web
 * client. When the request path is exactly this change's notifications list path, it also renames
 * "sender" to "from" and adds a content URL.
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

public class ChangeNotificationTransformer extends NotificationTransformer {
    public ChangeNotificationTransformer(Entity entity) {
        super(entity);
    }

    /**
     * A system-user sender becomes "system_notification", but a "CHG_INCOMING" type is checked
     * afterwards and wins when both apply. Any exception, such as a null sender id, is printed and
     * swallowed so the transformation continues.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        try {
            if (notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                notifyBean.setNotificationType("system_notification");
            }
            if (notifyBean.get("type").equals("CHG_INCOMING")) {
                notifyBean.setNotificationType("incoming");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Stored as a transient value on the current request before the parent builds recipient
        // details, so it also stays set for later steps of the same request.
        apiRequest.setTransientValue("fromWebClient", Boolean.FALSE);
        super.appendRecipientDetails(entityJson);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        replaceNotificationTypes((NotificationBean) entityJson);
        appendRecipientDetails(entityJson);
        // For example, parent id 5 gives "/changes/5/notifications". Only a request path equal to
        // that list path triggers the renaming, so a path to a single notification does not match.
        String urlPath = "/changes/"+navInfo.getParentId()+"/notifications";
        if(entityJson.get("type").equals("CHG_INCOMING")) {
            entityJson.put("type","incoming");
        }
        if(APIContext.getAPIRequest().reqPath != null && APIContext.getAPIRequest().reqPath.equals(urlPath)) {
            entityJson.put("from", entityJson.remove("sender"));
            // For example, notification 12 under change 5 gets
            // "/api/v3/changes/5/notifications/12".
            entityJson.put("content_url", "/api/v3"+urlPath+"/" + entityJson.get("id"));
        }
    }
}
