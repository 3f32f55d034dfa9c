/*
 * Customizes notification output for releases. ReleaseAPIUtil first rewrites the notification
 * types, then the type becomes system_notification when the sender is the system user. Recipients
 * are appended from the ReleaseNotification_Recipients data after the current API request is
 * flagged as not coming from the web client.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;

public class ReleaseNotificationTransformer extends NotificationTransformer
{
  public ReleaseNotificationTransformer(Entity entity)
  {
    super(entity);
  }

  protected void replaceNotificationTypes(NotificationBean notifyBean)
  {
    ReleaseAPIUtil.getInstance().replaceNotificationTypes(notifyBean, false);
    // Comparison failures, such as a null sender ID, are printed and swallowed, which leaves the
    // type set in the first step.
    try {
      if (notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser())) {
        notifyBean.setNotificationType("system_notification");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
    APIRequest apiRequest = APIContext.getAPIRequest();
    apiRequest.setTransientValue("fromWebClient", Boolean.valueOf(false));
    NotificationV3APIUtil.getInstance().appendRecipientDetails("ReleaseNotification", "ReleaseNotification_Recipients", (NotificationBean)entityJson);
  }
}
