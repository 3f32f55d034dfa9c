/*
 * Adjusts request notifications (replies, conversations, drafts and system notices) around their
 * database write, using a per-request NotificationTransientObject that the before and after hooks
 * share. Before an add, the code fixes the sender, records the from-user, loads the parent work
 * order, decides the reopen flag and the queue, and may turn a reply into a conversation. After
 * the add, those same flags drive attachment copies, the apply of a recommended template through
 * an internal request update, custom triggers, reopening, merge history and a page message. After
 * a delete it runs the post-delete actions for the parent request, and the draft helpers keep the
 * work order's HASDRAFT field in step with its drafts.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestNotificationListener extends NotificationListener {
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Only adds are adjusted here, but every event type still reaches the parent hook at the
		// end.
		if (EventType.ADD.equals(event.getType())) {
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
			NotificationBean notificationBean = (NotificationBean) event.new_beanobj;
			// Saving a draft first looks up the same user's earlier draft on the same parent
			// request, keyed by user id and parent id.
			if(notificationBean.getIsDraft()){
				RequestNotificationAPIUtil.getInstance().getOldDraftForDeletion(event.request.userId,event.request.navigationInfo.getParentId(),event.request);
			}
			// When the API runs as the system user, or the transient marks a system sender, the
			// sender becomes the system user. The one exception is a chat conversation that
			// carries an explicit from-user, which keeps that user.
			if (ServiceDeskUtil.getInstance().isSystemUserInAPI() || notifyTrans.getIsSystemUserForSender()) {
				String notificationType = notificationBean.getNotificationType();
				if ("chat_conversation".equals(notificationType) && notifyTrans.getFromUserId() != null) {
					notificationBean.setSenderID(notifyTrans.getFromUserId());
				} else {
					notificationBean.setSenderID(ServiceDeskUtil.getInstance().getSystemUser()); 				
				}
			} else {
				// For ordinary callers, the from-user replaces the sender only when the
				// "from_move" thread-local entry is present.
				if(MDHThreadLocal.getAdditionalInfo("from_move") != null && notifyTrans.getFromUserId() != null) {
					notificationBean.setSenderID(notifyTrans.getFromUserId());
				}
			}
			
			// Setting the from_user_id if not already set
			if ((!notificationBean.getIsDraft()) && ("reply".equalsIgnoreCase(notificationBean.getNotificationType()) || "conversation".equalsIgnoreCase(notificationBean.getNotificationType())) && !ServiceDeskUtil.getInstance().getSystemUser().equals(event.request.userId) && !notifyTrans.getIsSystemNotification() && !notifyTrans.getIsFromMergeRequest() && notifyTrans.getFromUserId() == null) {
				// Example: a technician posting a non-draft reply with no from-user set gets his
				// own user id recorded. System, merge-generated and system-user posts are left
				// untouched.
				notifyTrans.setFromUserId(event.request.userId);
			}

			// Setting the workorder bean in the transient object.
			if (notifyTrans.getParentBean() == null) {
				// The parent work order id comes from the auth info of the parent path. Without it
				// no bean is loaded, and all the work-order logic below is skipped.
				Long woID = event.request.authInfo != null && event.request.authInfo.parentInfo != null ? event.request.authInfo.parentInfo.getParentId() : null;
				if (woID != null) {
					// The bean is cached on the transient, so afterDBEvent reads the same work
					// order.
					notifyTrans.setParentBean(WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woID));
				}
			}

			WorkOrder woBean = (WorkOrder) notifyTrans.getParentBean();

			// Notifications created from a conversation mail never set the reopen flag or the
			// queue here.
			if (woBean != null && !notifyTrans.getIsFromConversationMail()) {
				// In technician context, the flag is set only when the request's own requester
				// sends a reply or a template recommendation. Outside that context, any
				// conversation sets it.
				if (HdServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
					if (("reply".equalsIgnoreCase(notificationBean.getNotificationType()) || "recommend_template".equalsIgnoreCase(notificationBean.getNotificationType())) && event.request.userId.equals(woBean.getRequesterID())) {
						notifyTrans.setReOpenFlag(Boolean.TRUE);
					}
				} else if ("conversation".equalsIgnoreCase(notificationBean.getNotificationType())) {
					notifyTrans.setReOpenFlag(Boolean.TRUE);
				}

				// The queue defaults to the work order's group, unless a queue was already chosen
				// or sending is skipped.
				if (notifyTrans.getQueueId() == null && !notifyTrans.getSkipSendNotification()) {
					notifyTrans.setQueueId(woBean.getGroupID());
				}
			}
			
			// A reply may be turned into a conversation when the check on sender, requester and technician allows it.
			if(woBean != null){
				Long fromUserId = notifyTrans.getFromUserId();
				// Falls back to the calling user when no from-user was set, so the conversion
				// check always has a sender.
				fromUserId = fromUserId == null ? event.request.userId : fromUserId;
				if("reply".equals(notificationBean.getNotificationType()) && RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(fromUserId, woBean.getRequesterID(), woBean.getTechnicianID())){
					notificationBean.setNotificationType("conversation");
					// Marking so that the conversation triggers are invoked after the add.
					notifyTrans.setIsTriggerCanBeInvoked(Boolean.TRUE);
				}
			}
		}
		// Runs after the request-specific changes, so the parent hook sees the final sender and
		// type.
		super.beforeDBEvent(event);
	}
	
	/**
	 * If NotificationBean has SenderID as System user then it is marked as System notification.
	 * This method helps in that.
	 * 
	 * @param notifyBean
	 * @throws Exception
	 */
	protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception{
		//drafts, chat conversations and conversations are never marked as system notifications.
		if(!notifyBean.getIsDraft() && (HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())) && (!"chat_conversation".equalsIgnoreCase(notifyBean.getNotificationType())) && (!"conversation".equalsIgnoreCase(notifyBean.getNotificationType()))){
			// This only ever sets the flag to true. A bean that fails the check keeps whatever
			// flag it already had.
			notifyBean.setIsSystemNotification(true);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The new bean is read for every event; on delete it is replaced below by the old
		// read-only bean.
		NotificationBean reqNotifyBean = (NotificationBean) event.new_beanobj;
		NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
		if(event.getType().equals(EventType.ADD)){
			// Attachments from an incoming conversation mail are linked to the stored notification
			// once it has an id.
			if(notifytrans.getIsFromConversationMail()){
				RequestNotificationAPIUtil.getInstance().handleAttachments(notifytrans,reqNotifyBean);
			}


            //Copying the attachments of system notifications
            if(notifytrans.getIsSystemNotification()){
                // This needs the generated notification id, so it can only run after the insert.
                NotificationV3APIUtil.getInstance().copySystemNotificationAttachments(notifytrans, reqNotifyBean.getNotificationID(), reqNotifyBean, "RequestNotification", "RequestNotification");
            }
		}

		super.afterDBEvent(event);
		// The follow-up runs only for the request_notification entity; any other entity handled
		// here stops after the parent hook.
		if("request_notification".equals(event.request.entity.getName()) && event.getType().equals(EventType.ADD)){

			APIRequest apiRequest = event.request;
			Long woID = apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null ? apiRequest.authInfo.parentInfo.getParentId() : null;
			// Without a parent work order there is nothing to update, so the hook returns.
			if (woID == null) {
				return;
			}

			String notificationType = reqNotifyBean.getNotificationType();
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("notification");
			JSONObject updateRequestJson = null;

			if(reqNotifyBean.getRecommendTemplateId() != null) {
				// updateRequestJson is null at this point, and in org.json
				// JSONObject.NULL.equals(null) is true, so a fresh object is always created.
				if (JSONObject.NULL.equals(updateRequestJson)) {
					updateRequestJson = new JSONObject();
				}				
				JSONObject recomendTemplateJsonObj = new JSONObject();
				recomendTemplateJsonObj.put("id", reqNotifyBean.getRecommendTemplateId());
				updateRequestJson.put("recommend_template", recomendTemplateJsonObj);
				
				// The template choice is recorded as a RECOMMEND_TEMPLATE history entry under the
				// current user, and its HISTORYID is reused below.
				DataObject historyObject = WorkOrderUtil.getInstance().addWOHistory(HdServiceDeskUtil.getInstance().getUserId(), woID, "RECOMMEND_TEMPLATE", reqNotifyBean.getRecommendTemplateId().toString());
				Long ziaRecommendTemplateId = reqNotifyBean.getZiaRecommendTemplateId();
				// The AI suggestion is reported only when the chosen template equals the bean's
				// zia recommend template id. Example: both 42 is reported, while 42 against 17 is
				// not.
				if ((ziaRecommendTemplateId != null && ziaRecommendTemplateId.equals(reqNotifyBean.getRecommendTemplateId())) ) {
							
					AIUtil.recommendAISuggestion(woID, reqNotifyBean.getRecommendTemplateId(), "template",(Long) historyObject.getFirstValue("WorkOrderHistory", "HISTORYID"));
				}
			}

			WorkOrder bean = (WorkOrder) notifytrans.getParentBean();

			//To apply the recommended template on the request on adding a reply
			if((updateRequestJson != null) && ("reply".equals(notificationType))){
				WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
				// Skipping the template's mandatory-field check means the update does not stop on
				// fields the reply never supplies.
				woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
				HashMap transObj = new HashMap();
				transObj.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
				// Runs the request update as the calling user, with authorization and basic
				// validation skipped and key tracking off. The work-order transient is passed
				// under WORKORDER_TRANSIENT_OBJECT.
				InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request"), woID, updateRequestJson).setUserId(apiRequest.userId).setSkipAuthorization(true).setSkipBasicValidation(true).setTransientObj(transObj).setTrackKeys(Boolean.FALSE).setAPIURL("/requests/"+woID).buildAndInvoke();
				if(internalAPICallResult.isAPICallSuccessfull()) {
					EntityMessages messages = new EntityMessages();
					messages.addLocalizedSuccessMessage("sdp.requests.newrequest.updatesuccessmsg");
					event.request.er.addMessages(messages);
				} else {
					// On failure, the inner request's messages are copied into the outer response
					// instead of an exception being thrown.
					event.request.er.addMessages(internalAPICallResult.getApiRequest().er.getMessages());
				}
			}

			// The flag comes from beforeDBEvent and is set only when a reply was turned into a
			// conversation.
			if ("conversation".equals(notificationType) && notifytrans.getIsTriggerCanBeInvoked() && bean != null) {
				RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
			}
			/*Request data is not handled for system notifications*/
			if(!notifytrans.getIsSystemNotification()){
				RequestNotificationAPIUtil.getInstance().handleRequestData(reqNotifyBean,woID,bean);
			}
			
			//conversation related notifications for replies and conversations
			if("conversation".equals(notificationType) || "reply".equals(notificationType)){ 
				RequestNotificationAPIUtil.getInstance().handleConversationRelatedNotifications(reqNotifyBean,woID,bean,notifytrans);
			}
						
			Boolean isBouncedMail = Boolean.FALSE;
			
			//If mail is a bounced mail, then not reopening the request.
			HashMap mailProperties = notifytrans.getRequestMailProperties();
			// Only a mail-originated add carries the incomingMail property; for every other add,
			// isBouncedMail stays false.
			if (mailProperties!=null && mailProperties .containsKey("incomingMail")) {
				IncomingMail incomingMail =(IncomingMail) mailProperties.get("incomingMail");
				isBouncedMail = incomingMail.isBouncedMail;
			}
			
			// Reopening uses the flag decided before the insert and passes the notification
			// description to the parent request.
			if(notifytrans.getReOpenFlag() && !isBouncedMail){
				RequestNotificationAPIUtil.getInstance().setParentRequestPropertiesOnBean(bean, reqNotifyBean.getDescription(), event.request, notifytrans.getReOpenFlag());
			}

			// Merge history is written only when the merge also supplied the merged work order id.
			if (notifytrans.getIsFromMergeRequest() && reqNotifyBean.getMergedWOID() != null) { //creating history for merge
				RequestNotificationAPIUtil.getInstance().populateMergeInNotificationHistory(reqNotifyBean.getNotificationID(), reqNotifyBean.getMergedWOID(), apiRequest.userId);
			}
			
			if (NotificationConfig.getInstance().isPageNotificationsEnabled() && ("reply".equals(reqNotifyBean.getNotificationType()) || "conversation".equals(reqNotifyBean.getNotificationType()))) {
				// Sent only when page notifications are enabled. The "reply-end" message goes to
				// the acting user's own page for this request, keyed by the work order id.
				Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserNameFromAPIContext(), 5000L, ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), "request", "reply-end", woID.toString());
    			NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), messageObj, "request", woID.toString());
			}		
		}else if(event.getType().equals(EventType.DELETE) && "request_notification".equals(event.request.entity.getName())){
			APIRequest apiRequest = event.request;
			Long woID = apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null ? apiRequest.authInfo.parentInfo.getParentId() : null;
			if (woID == null) {
				return;
			}
			// On delete, the old read-only bean describes the removed notification.
			reqNotifyBean = (NotificationBean) event.old_ro_beanobj;
			
			RequestNotificationAPIUtil.getInstance().postDeleteActions(woID, reqNotifyBean);
		}
	}
	
	protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean isAdd) throws Exception{
		// This is the same as !isAdd after unboxing. On removal, HASDRAFT is cleared only when no
		// request_draft remains for this user on the request.
		if(isAdd == Boolean.FALSE){
			String apiURL = "/requests/"+moduleID+"/drafts";
			if(!NotificationV3APIUtil.getInstance().getIsDraftAvailable("request_draft", moduleID, apiURL, event.request.userId))
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE.booleanValue(), moduleID);
		} else{
			// Any added draft sets HASDRAFT to true without further checks.
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.TRUE.booleanValue(), moduleID);
		}
		
	}

	protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception {		
		NotificationBean reqNotifyBean = (NotificationBean) event.new_beanobj;
		// Drafts are removed only for a non-system sender, and never for system, merge, mail or
		// conversation notifications.
		if (!HdServiceDeskUtil.getInstance().getSystemUser().equals(reqNotifyBean.getSenderID())) {
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
			if(!notifyTrans.getIsSystemNotification() && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsFromConversationMail() && !"conversation".equals(reqNotifyBean.getNotificationType())){
				// The inner join limits the deletion to notifications linked to this work order
				// through Notify_WorkOrder.
				Join moduleJoin = new Join("RequestNotification", "Notify_WorkOrder",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN);
				Criteria moduleCriteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), moduleID, QueryConstants.EQUAL);
				NotificationV3APIUtil.getInstance().deleteDrafts("RequestNotification", event.getNavigationInfo().getParentEntity().getPluralName(), moduleJoin, moduleCriteria, Entity.getByName("request_draft"), moduleID);
				// HASDRAFT is cleared straight after the deletion, without re-checking for
				// remaining drafts.
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE.booleanValue(), moduleID);
			}
		}
	}
	
	protected void deleteExistingDraft(APIRequest apiRequest) throws Exception {
		NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		NotificationBean notificationBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		if(!notifyTrans.getIsSystemNotification() && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsFromConversationMail()){//existing drafts are kept for system, merge and mail notifications.
			// Uses the old draft id stored on the transient, scoped to the parent request id.
			RequestNotificationAPIUtil.getInstance().deleteExistingDraftForUser(notifyTrans.getOldDraftId(), apiRequest.navigationInfo.getParentId());
		}
	}
}
