/*
 * Adds Zia handling around writes to requests and notifications. A before-database hook and an
 * after-database hook share state through transient values on the request, so the before hook must
 * run first for the same request. Before an added system notification is saved, Zia parser content
 * is appended to its description unless the subject is one of the two parser acknowledgement
 * subjects. For other entities, the before hook decides on UPDATE whether a suggested template may
 * be applied and on DELETE collects parse ids. The after hook records suggestions on ADD, applies
 * the template on UPDATE and deletes parser notifications on DELETE.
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

public class ZiaListener implements EntityListener {
	private static Logger logger = Logger.getLogger(ZiaListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		try {
			// The UPDATE and DELETE branches hang off this name check, so they run only for
			// entities other than request_notification. An update or delete of a notification does
			// nothing here.
			if("request_notification".equalsIgnoreCase(event.getEntity().getName())) {
				if (event.getType().equals(EventType.ADD)) {
					NotificationBean notificationBean = (NotificationBean) event.request.inputData.getCurrentBeanObject();
					NotificationTransientObject transientObject = NotificationV3APIUtil.getNotificationTransientObject(event.request);
					// Notifications flagged to skip sending, and those not marked as system
					// notifications, keep their description unchanged.
					if (!transientObject.getSkipSendNotification() && Boolean.TRUE.equals(notificationBean.getIsSystemNotification())) {
						try {
							List<String> ignoredSubjects = new ArrayList<>();
							// Both sides are trimmed and lower-cased, so matching ignores case and
							// surrounding spaces. This keeps the parser's own acknowledgements
							// from having parser content appended.
							ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_ack", "SUBJECT").trim().toLowerCase());
							ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_nopredic_ack", "SUBJECT").trim().toLowerCase());
                            if(!ignoredSubjects.contains(notificationBean.getSubject().trim().toLowerCase())) {
								// The bridge implementation is loaded by name and a new instance
								// is created for each notification. The description it returns
								// replaces the original on the bean before the save.
								Class<?> sdBridge = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) sdBridge.newInstance();
                                String description = sdpBridge.appendZiaParserContent(notificationBean.getDescription(), notificationBean.getContentType());
                                notificationBean.setDescription(description);
                            }
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} else if (event.getType().equals(EventType.UPDATE)) {
				// This is reset to FALSE on every update, so afterDBEvent never sees a value left
				// from earlier on the same request. It turns TRUE only when every check below
				// passes.
				event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.FALSE);
				if(event.request.inputData!=null) {
					WorkOrder woBean = (WorkOrder) event.new_beanobj;
					if (woBean.has("zia_properties")) {
						JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
						if (ziaproperties.has("ziaSuggestedTemplateId")) {
							Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
							// The suggested template must equal the template being saved.
							// AIUtil.canPerformZiaSuggestion must also approve the woID, action
							// and template id sent to it.
							if (ziaSuggestedTemplate.equals(woBean.getTemplateID())) {
								JSONObject inputObject = new JSONObject().put("woID", woBean.getWorkOrderID()).put("action", "templateprediction").put("ziaSuggestedTemplateId", ziaSuggestedTemplate);
								if (AIUtil.canPerformZiaSuggestion(inputObject) ) {
									event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.TRUE);
								} else {
									logger.log(Level.INFO, "Zia Suggested template: {0} cannot be applied for the request: {1}", new Object[]{ziaSuggestedTemplate, woBean.getWorkOrderID()});
								}
							}
						}
					}
				}
			} else if (event.getType().equals(EventType.DELETE)) {
				try {
					// Parse ids are read while the request still exists and stored as PARSEIDS for
					// afterDBEvent. If the lookup fails, PARSEIDS stays unset and no notifications
					// are deleted later.
					Long workOrderId = event.old_ro_beanobj.getId();
					List<Long> parseIds = ZiaParserNotificationUtil.getInstance().getParseIdsForEntityId("request",workOrderId);
					event.request.setTransientValue("PARSEIDS", parseIds);
				} catch(Exception ex) {
					logger.log(Level.SEVERE, "Failed to get parseids", ex);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error in beforeDBEvent", e);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			logger.log(Level.INFO,"afterdbevent started");
			// The DELETE cleanup further down sits outside the zia_properties check, so it runs
			// even when the bean has none.
			// A delete has no new bean: the deleted request is the old one.
			if (event.request.inputData != null && (event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj) instanceof WorkOrder) {
				WorkOrder woBean = (WorkOrder) (event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj);
				if (woBean.has("zia_properties")) {
					JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
					// List fields missing from zia_properties are recorded as empty arrays. A
					// missing prediction is passed on as null, because optJSONObject returns null
					// when the key is absent.
					if (event.getType().equals(EventType.ADD)) {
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

					if (event.getType().equals(EventType.UPDATE)) {
						// This relies on beforeDBEvent having set CANAPPLYZIASUGGESTION on this
						// same request. A missing value counts as false.
						if (ziaproperties.has("ziaSuggestedTemplateId") && Boolean.TRUE.equals(event.request.getTransientValue("CANAPPLYZIASUGGESTION"))) {
							Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
							if(ziaSuggestedTemplate.equals(woBean.getTemplateID())) {
								AIUtil.applyAISuggestion(woBean.getWorkOrderID(), "templateprediction");
							}else{
								// The doubled quote is MessageFormat's escape for a single
								// apostrophe. A lone quote would open a quoted section and the
								// placeholders would not be filled.
								logger.log(Level.INFO, "The request''s template: {0} is different from the Zia predicted template ID: {1}", new Object[]{woBean.getTemplateID(),ziaSuggestedTemplate});
							}
						}
					}
				}
				// For example, if the lookup for a deleted request found ids 5 and 9, both are
				// passed along with the request's own id for deletion. A null or empty list skips
				// the call.
				if (event.getType().equals(EventType.DELETE)) {
					List<Long> parseIds = (List<Long>) event.request.getTransientValue("PARSEIDS");
					if(parseIds != null && !parseIds.isEmpty()) {
						ZiaParserNotificationUtil.getInstance().deleteParserNotifications("request",woBean.getWorkOrderID(),parseIds);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
	}

	// Not used by this listener; the per-request value is kept as the transient value "CANAPPLYZIASUGGESTION"
	public static boolean canApplyZiaSuggestion = false;
}
