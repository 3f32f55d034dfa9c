/*
 * Adjusts request notification JSON after the generic notification transform. When the
 * notification is fetched under a parent, close-key links in the description and subject are
 * rewritten for that parent request. Notifications with a merged request id get their history
 * attached. Requesters have the sentiment field removed.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestNotificationTransformer extends NotificationTransformer {

	public RequestNotificationTransformer(Entity entity) {
		super(entity);
	}
	
	/**
	 * Type replacement is delegated to the request notification utility, with false passed as its
	 * second argument.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean){
		RequestNotificationAPIUtil.getInstance().replaceNotificationTypes(notifyBean, false);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo,additionalInfo, navInfo);
		NotificationBean notifyBean = (NotificationBean) entityJson;
		// The parent id from navigation is used as the request id for the close-key rewrite;
		// without a parent nothing is rewritten.
		if(navInfo != null && navInfo.getParentId() != null) {    
		               
		        	Long woID = navInfo.getParentId();
		        	String description = notifyBean.getDescription();
		        	String subject = notifyBean.getSubject();
		            // Text is rewritten only when it contains a "KEY=" or "dcID=" marker; null
		            // text is left as it is.
		            if(description != null && (description.contains("KEY=") || description.contains("dcID=")))
		            {
		                notifyBean.setDescription(WorkOrderUtil.getInstance().replaceCloseKeyForTech(description,woID, HdServiceDeskUtil.getInstance().isSystemUserInAPI()));		                		                		               
		            }
		            
		            if(subject != null && (subject.contains("KEY=") || subject.contains("dcID=")))
		            {
		                notifyBean.setSubject(WorkOrderUtil.getInstance().replaceCloseKeyForTech(subject,woID,HdServiceDeskUtil.getInstance().isSystemUserInAPI()));		                		                		                
		            }         
		            
		               
		}
		// History is fetched only when a merged request id is present, and a JSON-null result
		// leaves the bean unchanged.
		if(notifyBean.getMergedWOID() != null)
		{			
			JSONObject historyObj = RequestNotificationAPIUtil.getInstance().appendNotificationHistory(notifyBean.getNotificationID());
			if(!(JSONObject.NULL.equals(historyObj)))
        	{
        		notifyBean.setNotificationHistory(historyObj);
        	}
		}
		long loggedInUserID = APIContext.getAPIRequest().userId;
		String userType = HdServiceDeskUtil.getInstance().getUserType(Long.valueOf(loggedInUserID));	   	
	   	// Sentiment is hidden when the logged-in user's type is requester, compared without regard
	   	// to case.
	   	if("requester".equalsIgnoreCase(userType)){	   		
	   		notifyBean.remove("sentiment");
	   	}
	}
    
}
