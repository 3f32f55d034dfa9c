/*
 * Adjusts request notifications after the generic notification transform has filled the bean. Two
 * hooks hand the shared notification utilities the request-specific names they need for recipients
 * and notification types. When the notification is reached through a parent request, the close key
 * in its subject and description is replaced for that request. Notifications carrying a merged
 * request id also get their history attached.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestNotificationTransformer extends NotificationTransformer{
	public RequestNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	/**
	 * Passes the request-specific entity and recipients table names to the shared recipient
	 * lookup, and casts the bean to NotificationBean for it.
	 */
	protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
		NotificationV3APIUtil.getInstance().appendRecipientDetails("RequestNotification", "RequestNotification_Recipients", (NotificationBean) entityJson);
	}
	
	/**
	 * Delegates type replacement to the request utility with the flag fixed to false.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
		RequestNotificationAPIUtil.getInstance().replaceNotificationTypes(notifyBean, false);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The parent transform runs first, so subject, description and ids are already on the bean
		// when they are rewritten below.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		NotificationBean notifyBean = (NotificationBean) entityJson;
		// The parent id is taken as the request id; without navigation info or a parent id the
		// text is left untouched.
		if(navInfo != null && navInfo.getParentId() != null) {
			Long woID = navInfo.getParentId();
			notifyBean.setDescription(WorkOrderUtil.getInstance().replaceCloseKeyForTech(notifyBean.getDescription(), woID, HdServiceDeskUtil.getInstance().isSystemUserInAPI()));
			notifyBean.setSubject(WorkOrderUtil.getInstance().replaceCloseKeyForTech(notifyBean.getSubject(), woID, HdServiceDeskUtil.getInstance().isSystemUserInAPI()));
		}
		if(notifyBean.getMergedWOID() != null){
			JSONObject historyObj = RequestNotificationAPIUtil.getInstance().appendNotificationHistory(notifyBean.getNotificationID());
			// A history lookup that yields JSONObject.NULL leaves the bean without a notification
			// history key.
			if(!JSONObject.NULL.equals(historyObj)){
				notifyBean.setNotificationHistory(historyObj);
			}
		}
	}
}
