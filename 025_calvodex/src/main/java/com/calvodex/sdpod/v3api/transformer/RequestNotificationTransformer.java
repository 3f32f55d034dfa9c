/*
 * Prepares request notifications for API output. Type rewriting goes to the request notification
 * utility. After the base transform, embedded "KEY=" or "dcID=" tokens in the subject and
 * description are rewritten by the work-order utility when a parent request ID is known.
 * Notifications with a merged work order get their history attached.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestNotificationTransformer extends NotificationTransformer
{

	public RequestNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	protected void replaceNotificationTypes(NotificationBean notifyBean) 
	{
		RequestNotificationAPIUtil.getInstance().replaceNotificationTypes(notifyBean,false);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{	
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		// The cast requires the bean passed in to be a NotificationBean.
		NotificationBean notifyBean = (NotificationBean) entityJson;
	
		// The rewrite needs the parent work order ID, so notifications read without a parent keep
		// their text as stored.
		if(navInfo!=null && navInfo.getParentId() !=null)
		{
			Long woID = navInfo.getParentId();
			String description = notifyBean.getDescription();
			String subject = notifyBean.getSubject();
			if(description != null && (description.contains("KEY=") || description.contains("dcID=")) ) //Encrypted Keys should be replaced in Notification description.
			{
				// The flag passed tells the work-order utility whether the API caller is the
				// system user.
				notifyBean.setDescription(WorkOrderUtil.getInstance().replaceCloseKeyForTech(description, woID, HdServiceDeskUtil.getInstance().isSystemUserInAPI() ));
			}
			if(subject != null && (subject.contains("KEY=") || subject.contains("dcID=")))
			{
				notifyBean.setSubject(WorkOrderUtil.getInstance().replaceCloseKeyForTech(subject, woID, HdServiceDeskUtil.getInstance().isSystemUserInAPI() ));
			}
		}
		// History is fetched by the notification's own ID, and only for notifications that carry a
		// merged work order ID; a JSONObject.NULL result leaves the history unset.
		if(notifyBean.getMergedWOID()!=null) {
			JSONObject historyObj = RequestNotificationAPIUtil.getInstance().appendNotificationHistory(notifyBean.getNotificationID());
			if(!JSONObject.NULL.equals(historyObj)) {
				notifyBean.setNotificationHistory(historyObj);
			}
		}
	}
}
