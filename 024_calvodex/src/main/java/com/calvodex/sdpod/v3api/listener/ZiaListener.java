/*
 * Hooks Zia AI features into entity events, with two request-scoped transient values carrying
 * state from beforeDBEvent to afterDBEvent. Before the write, it appends Zia parser content to new
 * system notifications, decides whether a suggested template may be applied on a request update
 * (CANAPPLYZIASUGGESTION), and collects parse ids on delete (PARSEIDS). After the write, it
 * records suggestions for new work orders, applies an allowed template prediction, deletes parser
 * notifications using the stored ids, and queues sentiment analysis for new records of entities
 * with a sentiment field. Both methods catch and log every exception, so Zia failures never abort
 * the entity operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIASuggestion;
import com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaListener implements EntityListener
{
    private static Logger logger = Logger.getLogger(ZiaListener.class.getName()) ;
    /**
     * Not used by this listener; the per-request value is kept as the transient value
     * "CANAPPLYZIASUGGESTION", set in beforeDBEvent on a request update and read in afterDBEvent.
     */
    public static boolean canApplyZiaSuggestion =false;
    @Override
    public void beforeDBEvent(final EntityEvent event) throws Exception {
        try {
            if ("request_notification".equalsIgnoreCase(event.getEntity().getName())) {
                if (event.getType().equals(EventType.ADD)) {
                    NotificationBean notificationBean = (NotificationBean) (Object) event.request.inputData.getCurrentBeanObject();
                    NotificationTransientObject transientObject = NotificationV3APIUtil.getNotificationTransientObject(event.request);
                    // Parser content is added only to system notifications that are actually going
                    // to be sent.
                    if ((!transientObject.getSkipSendNotification()) && Boolean.TRUE.equals(notificationBean.getIsSystemNotification())) {
                        try {
                            List<String> ignoredSubjects = new ArrayList<>();
                            // Subjects are trimmed and lowercased on both sides, so differences in
                            // case or surrounding spaces do not matter. Matching either of the two
                            // parser acknowledgement subjects skips the append.
                            ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_ack", "SUBJECT").trim().toLowerCase());
                            ignoredSubjects.add(NotificationFactory.getInstance().getNotificationConfigEntry("zia_parser_nopredic_ack", "SUBJECT").trim().toLowerCase());

                            if (!ignoredSubjects.contains(notificationBean.getSubject().trim().toLowerCase())) {
                                // The bridge is loaded reflectively by class name. Any failure is
                                // printed by the inner catch, and the description is left
                                // unchanged.
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                String description = sdpBridge.appendZiaParserContent(notificationBean.getDescription(), notificationBean.getContentType());
                                notificationBean.setDescription(description);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else if (event.getEntity().getName().equalsIgnoreCase("request") && event.getType().equals(EventType.UPDATE)) {
                // The value is reset to FALSE first, so afterDBEvent never sees a stale TRUE. It
                // becomes TRUE only when the suggested template equals the request's template and
                // AIUtil allows it. For example, a suggestion of 5 with template 5 gets checked,
                // while template 7 keeps it FALSE.
                event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.FALSE);
                if(event.request.inputData!=null){  
                    WorkOrder woBean = (WorkOrder) event.new_beanobj;
                    if (woBean.has("zia_properties")) {
                        JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
                        if (ziaproperties.has("ziaSuggestedTemplateId")) {
                             Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
                             if(ziaSuggestedTemplate.equals(woBean.getTemplateID())){
                                 JSONObject inputObject = new JSONObject().put("woID", woBean.getWorkOrderID()).put("action", "templateprediction").put("ziaSuggestedTemplateId", ziaSuggestedTemplate);
                                 if(AIUtil.canPerformZiaSuggestion(inputObject)){
                                     event.request.setTransientValue("CANAPPLYZIASUGGESTION", Boolean.TRUE);
                                 }else{
                                      logger.log(Level.INFO, "Zia Suggested template: {0} cannot be applied for the request: {1}", new Object[]{ziaSuggestedTemplate, woBean.getWorkOrderID()});
                                 }
                             }
                            
                         }
                     }
                }
            } else if (event.getType().equals(EventType.DELETE)) {
                try {
                    Long workOrderId = event.new_beanobj.getId();
                    List<Long> parseIds = ZiaParserNotificationUtil.getInstance().getParseIdsForEntityId("request", workOrderId);
                    event.request.setTransientValue("PARSEIDS", parseIds);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to get parseids", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in beforeDBEvent", e);
        }
    }

    @Override
    public void afterDBEvent(final EntityEvent event) throws Exception {
     try {
         logger.log(Level.INFO,"afterdbevent started");
         if(event.request.inputData!=null){
              // Only work order beans go through the suggestion and parser cleanup logic.
              if (event.new_beanobj instanceof WorkOrder) {
                    WorkOrder woBean = (WorkOrder) event.new_beanobj;
                    if (woBean.has("zia_properties")) {
                        JSONObject ziaproperties = woBean.getJSONObject("zia_properties");

                        if (event.getType().equals(EventType.ADD)) {
                            ZIASuggestion ziaSuggestion = new ZIASuggestion();
                            ziaSuggestion.setWorkOrderId(woBean.getWorkOrderID());
                            ziaSuggestion.setRequesterId(woBean.getRequesterID());
                            ziaSuggestion.setTechnicianId(woBean.getTechnicianID());
                            ziaSuggestion.setCategoryId(woBean.getCategoryID());
                            ziaSuggestion.setTemplateId(woBean.getTemplateID());
                            ziaSuggestion.setPrediction(ziaproperties.optJSONObject("prediction"));
                            // Missing applied, discarded or Zia-applied lists are recorded as
                            // empty arrays.
                            ziaSuggestion.setUserAppliedList(ziaproperties.has("appliedlist") ? (JSONArray) ziaproperties.getJSONArray("appliedlist") : new JSONArray());
                            ziaSuggestion.setUserDiscardList(ziaproperties.has("discardedlist") ? (JSONArray) ziaproperties.getJSONArray("discardedlist") : new JSONArray());
                            ziaSuggestion.setZiaAppliedList(ziaproperties.has("ziaAppliedList") ? (JSONArray) ziaproperties.getJSONArray("ziaAppliedList") : new JSONArray());
                            AIUtil.recordZiaSuggestion(ziaSuggestion);
                        }
                        // Applying needs the TRUE flag from beforeDBEvent, and the template is
                        // checked again against the saved bean.
                        if (event.getType().equals(EventType.UPDATE) && ziaproperties.has("ziaSuggestedTemplateId") && Boolean.TRUE.equals(event.request.getTransientValue("CANAPPLYZIASUGGESTION"))) {
                            Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
                            if (ziaSuggestedTemplate.equals(woBean.getTemplateID())) {
                                AIUtil.applyAISuggestion(woBean.getWorkOrderID(), "templateprediction");
                            } else {
                                // The doubled quote is needed because java.util.logging formats
                                // with MessageFormat, where a single quote starts literal text and
                                // would stop {0} and {1} from being filled in.
                                logger.log(Level.INFO, "The request''s template: {0} is different from the Zia predicted template ID: {1}", new Object[]{woBean.getTemplateID(), ziaSuggestedTemplate});
                            }
                        }
                    }

                    // Cleanup for deletes sits outside the zia_properties check, so it runs even
                    // when the bean has no Zia properties.
                    if (event.getType().equals(EventType.DELETE)) {
                        List<Long> parseIds = (List<Long>) event.request.getTransientValue("PARSEIDS");
                        if (parseIds != null && !parseIds.isEmpty()) {
                            ZiaParserNotificationUtil.getInstance().deleteParserNotifications("request", woBean.getWorkOrderID(), parseIds);
                        }
                    }
                }
         }

        // The sentiment step is independent of the work order logic above. It needs a
        // non-rebranded setup, an entity with a sentiment field, a parent entity, and an ADD
        // operation on the request.
        if(!RebrandUtil.getInstance().isRebrand() && event.getEntity()!=null
                && event.getEntity().getFieldByName("sentiment")!=null
                && event.getNavigationInfo()!=null
                && event.getNavigationInfo().getParentEntity()!=null
                && event.request.operation.equals(EntityOperation.ADD) ){
            JSONObject sentimentData = new JSONObject();
            sentimentData.put("NOTIFICATIONTYPE",((NotificationBean) (Object) event.new_beanobj).getNotificationType());
            sentimentData.put("MODULE",event.getNavigationInfo().getParentEntity().getName() );
            NotificationTransientObject notiftrans= NotificationV3APIUtil.getNotificationTransientObject(event.request);
            // The merge flag is sent only when a notification transient object exists.
            if (notiftrans!=null){
               sentimentData.put("ISFROMMERGEREQUEST",notiftrans.getIsFromMergeRequest());
            }
            if(AIUtil.canAnalyseSentiment(sentimentData)) {
                // The record id exists only after the write, which is why the URL and conversation
                // id are filled in here, after the eligibility check.
                sentimentData.put("NAVIGATIONINFOURL", event.request.reqPath + "/" + event.new_beanobj.getId());
                sentimentData.put("CONVERSATIONID",  event.new_beanobj.getId());
                sentimentData.put("CONVERSATIONENTITYNAME", event.getEntity().getName());
                AIUtil.addSentimentAnalysisJobtoQueue(sentimentData);
            }
        }
        
        }catch (Exception e) {
         logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
