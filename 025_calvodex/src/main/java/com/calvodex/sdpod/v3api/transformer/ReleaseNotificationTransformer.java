/*
 * Rewrites a release notification's type through the release utility, then labels any notification
 * whose sender is the system user as "system_notification", overriding the type the utility set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;

public class ReleaseNotificationTransformer extends NotificationTransformer
{

	public ReleaseNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	protected void replaceNotificationTypes(NotificationBean notifyBean) 
	{
		ReleaseAPIUtil.getInstance().replaceNotificationTypes(notifyBean,false);
		try
		{
			// Any exception here, such as a null sender ID, is only printed, so the type set by
			// the release utility stays.
			if(notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser()))
			{
				notifyBean.setNotificationType("system_notification");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
