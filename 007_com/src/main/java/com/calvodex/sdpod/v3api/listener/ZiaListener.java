/*
 * Adds Zia AI handling around database writes. When a request notification is added as a system
 * notification that will be sent, Zia parser content is appended to its description, unless the
 * subject is one of the parser's own acknowledgement subjects. For other entities, updates and
 * deletes are handled as work orders. On update, beforeDBEvent decides whether a Zia-suggested
 * template may be applied and stores the answer as the transient value CANAPPLYZIASUGGESTION,
 * which afterDBEvent reads back. afterDBEvent records suggestions on add, and on delete it removes
 * parser notifications using parse ids fetched before the delete. Both methods catch and log
 * exceptions, so a Zia failure does not fail the entity operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIASuggestion;
import com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

	public class ZiaListener implements EntityListener
	{
		private static Logger logger = Logger.getLogger(ZiaListener.class.getName());
		/**
		 * Not used by this listener; the decision from beforeDBEvent to afterDBEvent is kept per
		 * request as the transient value "CANAPPLYZIASUGGESTION".
		 */
		public static boolean canApplyZiaSuggestion = false;		
		@Override
		public void beforeDBEvent(EntityEvent event) throws Exception 
		{
			try
			{	
				// The notification entity is matched by name, ignoring case. Every other entity
				// falls through to the update and delete branches below, which treat the bean as a
				// work order.
				if("request_notification".equalsIgnoreCase(event.getEntity().getName())) 
				{
					if(event.getType().equals(EventType.ADD)) 
					{
						NotificationBean notificationBean = (NotificationBean) event.request.inputData.getCurrentBeanObject();
						NotificationTransientObject transientObject = NotificationV3APIUtil.getNotificationTransientObject(event.request);
						if(!transientObject.getSkipSendNotification() && transientObject.getIsSystemNotification()) //Only for system notifications that are going to be sent
						{
							try
							{
								// The ignored subjects and the notification's subject are all
								// trimmed and lower-cased, so the match ignores case and
								// surrounding spaces; for example, " Ack " matches "ack".
								List<String> ignoredSubjects = new ArrayList<String>();
								ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_ack", "SUBJECT").trim().toLowerCase());
								ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_nopredic_ack", "SUBJECT").trim().toLowerCase());
	
								if(!ignoredSubjects.contains(notificationBean.getSubject().trim().toLowerCase()))
								{
									//This subject notifications should not contain zia parsed content as this are the notifications sent from the parser itself
									Class clazz = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
									Object object = clazz.newInstance();
									AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) object;
									String description = sdpBridge.appendZiaParserContent(notificationBean.getDescription(), notificationBean.getContentType());
									notificationBean.setDescription(description);
								}
							}
							catch(Exception ex)
							{
									ex.printStackTrace();
							}
						}
					}
				}
				else if(event.getType().equals(EventType.UPDATE)) 
				{
					// The value is reset to false first, so afterDBEvent sees true only when every
					// check below passes: zia_properties holds a suggested template id, that id
					// equals the bean's template id, and AIUtil allows the suggestion.
					event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.FALSE);
					if(event.request.inputData != null) 
					{
						WorkOrder woBean = (WorkOrder) event.new_beanobj;
						if(woBean.has("zia_properties")) 
						{
							JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
							if(ziaproperties.has("ziaSuggestedTemplateId")) 
							{
								Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
								if(ziaSuggestedTemplate.equals(woBean.getTemplateID())) 
								{
									JSONObject inputObject = new JSONObject().put("woID", woBean.getWorkOrderID()).put("action", "templateprediction").put("ziaSuggestedTemplateId", ziaSuggestedTemplate);
									if(AIUtil.canPerformZiaSuggestion(inputObject))
									{
										event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.TRUE);
									}
									else
									{
										logger.log(Level.INFO, "Zia Suggested template: {0} cannot be applied for the request: {1}", new Object[] {ziaSuggestedTemplate, woBean.getWorkOrderID()});
									}
								}
							}
						}
					}
				}
				else if(event.getType().equals(EventType.DELETE)) 
				{
					try {
						// Parse ids are looked up before the delete and stored as PARSEIDS for
						// afterDBEvent. If the lookup fails, the error is logged and the value
						// stays unset.
						Long workOrderId = event.old_ro_beanobj.getId();
						java.util.List<Long> parseIds = com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil.getInstance().getParseIdsForEntityId("request", workOrderId);
						event.request.setTransientValue("PARSEIDS", parseIds);
					} catch(Exception ex) {
						logger.log(Level.SEVERE, "Failed to get parseids", ex);
					}
				}
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Error in beforeDBEvent", e);
			}
		}

		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			try
			{
				logger.log(Level.INFO, "afterdbevent started");
				// This guard also covers DELETE, which has no new bean: the deleted request is the old
				// one. Parser notifications are removed only when input data exists.
				if(event.request.inputData != null && ((event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj) instanceof WorkOrder)){
					com.calvodex.sdpod.v3api.bean.WorkOrder woBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) (event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj);
					if(woBean.has("zia_properties")) {
						JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
						// On add, the work order's ids and the prediction are recorded together
						// with the user-applied, user-discarded and Zia-applied lists. Any list
						// missing from zia_properties is recorded as an empty array.
						if(event.getType().equals(EventType.ADD)) 
						{
							ZIASuggestion ziaSuggestion = new ZIASuggestion();
							ziaSuggestion.setWorkOrderId(woBean.getWorkOrderID());
							ziaSuggestion.setRequesterId(woBean.getRequesterID());
							ziaSuggestion.setTechnicianId(woBean.getTechnicianID());
							ziaSuggestion.setCategoryId(woBean.getCategoryID());
							ziaSuggestion.setTemplateId(woBean.getTemplateID());
							ziaSuggestion.setPrediction(ziaproperties.optJSONObject("prediction"));
							ziaSuggestion.setUserAppliedList(ziaproperties.has("appliedlist") ? ziaproperties.getJSONArray("appliedlist") : new JSONArray());
							ziaSuggestion.setUserDiscardList(ziaproperties.has("discardedlist") ? ziaproperties.getJSONArray("discardedlist") : new JSONArray());
							ziaSuggestion.setZiaAppliedList(ziaproperties.has("ziaAppliedList") ? ziaproperties.getJSONArray("ziaAppliedList") : new JSONArray());
							AIUtil.recordZiaSuggestion(ziaSuggestion);
						}
						if(event.getType().equals(EventType.UPDATE)) 
						{
							// The template is applied only when beforeDBEvent stored TRUE and the
							// saved template id still equals the suggestion. A mismatch is only
							// logged.
							if(ziaproperties.has("ziaSuggestedTemplateId") && Boolean.TRUE.equals(event.request.getTransientValue("CANAPPLYZIASUGGESTION")))
							{
								Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
								if(ziaSuggestedTemplate.equals(woBean.getTemplateID())) 
								{
									AIUtil.applyAISuggestion(woBean.getWorkOrderID(), "templateprediction");
								} else {
									logger.log(Level.INFO, "The request''s template: {0} is different from the Zia predicted template ID: {1}", new Object[] {woBean.getTemplateID(), ziaSuggestedTemplate});
								}
							}
						}
					}
					// Delete does not depend on zia_properties. It removes parser notifications
					// only when beforeDBEvent stored a non-empty PARSEIDS list.
					if(event.getType().equals(EventType.DELETE)) {
							java.util.List<Long> parseIds = (java.util.List<Long>)event.request.getTransientValue("PARSEIDS");
							if(parseIds != null && !parseIds.isEmpty()) {
								com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil.getInstance().deleteParserNotifications("request", woBean.getWorkOrderID(), parseIds);
							}
                        }
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
}
