/*
 * Refreshes mobile caches after database writes. An update to a push_notification entity updates
 * the cached read count for the requesting user. Any event on a mobile_device entity rebuilds the
 * mobile devices cache. beforeDBEvent does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;

public class MobileDeviceListener implements EntityListener
{
    
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		
	}
    
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
        Entity entity = event.getEntity();
        // Other entity names, and push_notification events that are not updates, pass through with
        // no action.
        if (entity.getName().equals("push_notification")) {
            if(event.getType() == EventType.UPDATE){
                // The count argument is fixed at 1, and the user id comes from the event's
                // request.
                MobilePushNotification.getInstance().updateNotificationsReadCountInCache(1, event.request.userId);
            }
        }
        else if (entity.getName().equals("mobile_device")) {
            SDPAPIMobileDeviceUtil.getInstance().initMobileDevicesCache();
        }
        
	}


    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
