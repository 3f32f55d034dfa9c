/*
 * Keeps mobile caches in step with saved entities: an updated push_notification adjusts the acting
 * user's read count in the cache, and a mobile_device event reloads the device cache.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;

public class MobileDeviceListener implements EntityListener {

	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		
		Entity entity = event.getEntity(); 
		
		if(entity.getName().equals("push_notification"))
		{
			if(event.getType() == EventType.UPDATE)
			{
				MobilePushNotification.getInstance().updateNotificationsReadCountInCache(1,event.request.userId);
			}
		}
		else if(entity.getName().equals("mobile_device"))
		{
			// There is no event type check here, so adds, updates and deletes of devices all
			// rebuild the cache.
			SDPAPIMobileDeviceUtil.getInstance().initMobileDevicesCache();
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
