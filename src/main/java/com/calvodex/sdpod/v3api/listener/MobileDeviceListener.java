/*
 * After database events, keeps mobile caches current. An update to a push_notification adjusts the
 * request user's cached read count by one. Any event on a mobile_device rebuilds the mobile
 * devices cache. Other entities and push_notification adds or deletes are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;

public class MobileDeviceListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent entityEvent) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent entityEvent) throws Exception {
		Entity entity = entityEvent.getEntity(); 
		if(entity.getName().equals("push_notification"))
		{
			if(entityEvent.getType() == EventType.UPDATE) {
				// Each update counts as one read for the user who made the request.
				MobilePushNotification.getInstance().updateNotificationsReadCountInCache(1, entityEvent.request.userId);
			}
		}
		else if(entity.getName().equals("mobile_device") )
		{
			SDPAPIMobileDeviceUtil.getInstance().initMobileDevicesCache();
		}

	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
