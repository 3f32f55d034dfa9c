/*
 * Keeps the notification templates owned by Approval and Stage workflow statements in step with
 * the statements. Before an add or update, the subject, content and recipients are taken out of
 * the statement bean, or out of each stage status that overrides its notification. They are queued
 * as sub-requests on the API request that add a new user notification template or edit the
 * existing one. After an update or delete, templates the statement or a status no longer uses are
 * deleted, and a failed deletion aborts with an SDPAPIException. Deleting a Stage statement also
 * appends its internal name, id and name to a REMOVED_STAGES_LIST transient value on the current
 * API request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The before hook works on the new bean to build template sub-requests, while the after hook reads
 * the old read-only bean to find template ids to remove.
 */
public class StatementListener implements EntityListener {

    /**
     * Used only to record the id of a notification template whose deletion came back FAILED, just
     * before the exception is thrown.
     */
    private static final Logger LOGGER = Logger.getLogger(StatementListener.class.getName());
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Runs for add and update only, because only those events carry new notification text to
        // store.
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            /**
             * APPROVAL AND STAGE STATEMENTS CARRY THEIR OWN NOTIFICATION CONTENT
             */
            String statementType = event.new_beanobj.getJSONObject("type").getString("name");
            // The type name is compared exactly, so only the names Approval and Stage in this
            // exact case reach the template handling.
            if (Arrays.asList("Approval", "Stage").contains(statementType)) {
                addEditNotificationTemplate(event);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        /**
         * DELETE THE NOTIFICATION CONTENT NO LONGER USED BY APPROVAL AND STAGE
         * STATEMENTS, AND RECORD REMOVED STAGES
         */
        if (EventType.DELETE.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            // The old bean's type decides the cleanup, because the template ids to delete belong
            // to the version already stored.
            String statementType = event.old_ro_beanobj.getJSONObject("type").getString("name");
            if (Arrays.asList("Approval", "Stage").contains(statementType)) {
                removeNotificationTemplate(event);
            }
            // Only a Stage deletion is recorded; updates and Approval deletions stop after the
            // template cleanup.
            if(EventType.DELETE.equals(event.getType()) && statementType.equals("Stage")){
                APIRequest apiRequest = APIContext.getAPIRequest();
                // Starts with three empty lists kept in parallel, so index i of internal_name, id
                // and name all describe the same removed stage.
                Map removedStageDetails = new HashMap();
                removedStageDetails.put("internal_name",new ArrayList());
                removedStageDetails.put("id",new ArrayList());
                removedStageDetails.put("name",new ArrayList());
                // A map left by an earlier Stage deletion in the same request replaces the fresh
                // one, so two deletions give lists of length two rather than two separate maps.
                Map removedStages = (HashMap) apiRequest.getTransientValue("REMOVED_STAGES_LIST");
                if(removedStages != null && !removedStages.isEmpty()){
                    removedStageDetails = removedStages;
                }
                ((ArrayList)removedStageDetails.get("internal_name")).add(event.old_ro_beanobj.getString("stage_internal_name"));
                ((ArrayList)removedStageDetails.get("id")).add(event.old_ro_beanobj.getLong("stage_id"));
                ((ArrayList)removedStageDetails.get("name")).add(event.old_ro_beanobj.getString("name"));
                // Writing the map back is what stores it on the first deletion; later calls modify
                // the same map in place.
                apiRequest.setTransientValue("REMOVED_STAGES_LIST",removedStageDetails);
            }
        }
    }

    /**
     * Always answers false for this listener, whatever the event.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Moves notification fields out of the statement into template input and queues one
     * sub-request for an Approval statement, or one for each overriding status of a Stage
     * statement.
     */
    private static void addEditNotificationTemplate(EntityEvent event) throws Exception {
        APIRequest request = event.request;
        EventType eventType = event.getType();
        StatementBean newBean = (StatementBean) event.new_beanobj;
        StatementBean oldBean = (StatementBean) event.old_ro_beanobj;
        String statementType = newBean.getType().getString("name");
        // Only an update has a stored statement id; on add it stays null.
        Long statementId = eventType.equals(EventType.UPDATE) ? oldBean.getId() : null;
        if (statementType.equals("Approval")) {	  //approval statement type
            // The values are copied before the fields are removed, so they survive only in the
            // template input and not in the statement bean.
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("subject", newBean.optString("subject"));
            inputJSON.put("content", newBean.optString("content"));
            inputJSON.put("notify_to", newBean.optJSONObject("notify_to"));
            for(String field : new String[]{"subject","content","notify_to"}){
                newBean.remove(field);
            }
            Long notificationContentId = null;
            // On update an existing content id is reused, so the sub-request edits that template
            // instead of creating a second one.
            if (eventType.equals(EventType.UPDATE) && oldBean.has("notification_content_id")) {
                notificationContentId = oldBean.optLong("notification_content_id");
            }
            // Module and type are supplied only when a new template is created; an edit keeps the
            // template's existing ones.
            if (notificationContentId == null) {
                inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
                        .put("type", WorkflowUtil.getNotificationTemplateType(statementType));
            }
            addNotificationContentSubRequest(event.request, statementId, inputJSON, notificationContentId);

        } else if (statementType.equals("Stage")) {
            // Each status is handled on its own, so a stage with three overriding statuses queues
            // three sub-requests.
            JSONArray statuses = newBean.optJSONArray("statuses");
            for (int statusIndex = 0; statusIndex < statuses.length(); statusIndex++) {
                JSONObject statusNew = statuses.getJSONObject(statusIndex);
                Long statusId = statusNew.getLong("id");
                // optBoolean yields false when the flag is missing, so such statuses queue no
                // template.
                Boolean overrideNotification = statusNew.optBoolean("override_notification");
                if (overrideNotification) {
                    JSONObject inputJSON = new JSONObject();
                    // Unlike the Approval branch, getString throws if subject or content is absent
                    // instead of falling back to an empty string.
                    inputJSON.put("subject", statusNew.getString("subject"));
                    inputJSON.put("content", statusNew.getString("content"));
                    inputJSON.put("notify_to", statusNew.optJSONObject("notify_to"));
                    statusNew.remove("subject");
                    statusNew.remove("content");
                    statusNew.remove("notify_to");
                    Long notificationContentId = null;
                    if (eventType.equals(EventType.UPDATE)) {
                        JSONArray statusesOld = oldBean.optJSONArray("statuses");
                        JSONObject statusOld = null;
                        // The old status is matched by id. For example, new status 5 matched to
                        // old status 5 with the override set and content id 42 edits template 42;
                        // if old status 5 had no override, a new template is added.
                        for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                            if (statusesOld.getJSONObject(oldStatusIndex).getLong("id") == statusId.longValue()) {
                                statusOld = statusesOld.getJSONObject(oldStatusIndex);
                                break;
                            }
                        }
                        if (statusOld != null && statusOld.optBoolean("override_notification") && statusOld.has("notification_content_id")) {
                            notificationContentId = statusOld.getLong("notification_content_id");
                        }
                    }
                    if (notificationContentId == null) {
                        // The template type here also depends on the status id, unlike the
                        // Approval case.
                        inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
                                .put("type", WorkflowUtil.getNotificationTemplateType(statementType, statusId));
                    }
                    addNotificationContentSubRequest(request, statementId, inputJSON, notificationContentId);
                }
            }
        }
    }
        
    /**
     * Wraps the input as data for the user_notification_template entity, addressed by the given
     * id, and attaches it under the statement's notification_template field.
     */
    private static void addNotificationContentSubRequest(APIRequest request, Long statementId, JSONObject inputJSON, Long notificationContentId) throws Exception {
        InputData inputDataNot = new InputData(inputJSON, Entity.getByName("user_notification_template"), notificationContentId);
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");
        APIRequest subrequest = request.addSubRequest(fieldNotif, inputDataNot, true);
        // With no id the sub-request is forced to ADD; with an id it keeps the operation
        // addSubRequest assigned.
        if (notificationContentId == null) {
            subrequest.operation = EntityOperation.ADD;
        }
    }

    /**
     * Deletes templates that the stored statement used and the event leaves unused, throwing code
     * 4004 on the first failed deletion.
     */
    private static void removeNotificationTemplate(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        StatementBean oldBean = (StatementBean) event.old_ro_beanobj;
        StatementBean newBean = (StatementBean) event.new_beanobj;
        String statementType = oldBean.getType().getString("name");

        // Approval templates are deleted only when the statement is deleted; on update the same
        // template is edited by the before hook.
        if (eventType.equals(EventType.DELETE) && "Approval".equals(statementType) ) {
            Long notificationContentId = null;
            if (oldBean.has("notification_content_id")) {
                notificationContentId = oldBean.optLong("notification_content_id");
            }
            if (notificationContentId != null) {
                // The result's final status is checked; a FAILED status is logged and stops the
                // event with error code 4004.
                APIResult result = NotificationUtil.deleteNotificationTemplate(notificationContentId);
                if (result.er.getFinalStatus() == MessageType.FAILED) {
                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationContentId});
                    throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                }
            }
        } else if ("Stage".equals(statementType)) {
            if (eventType.equals(EventType.DELETE)) {
                JSONArray statusesOld = oldBean.optJSONArray("statuses");
                // On delete, every status of the old bean that overrides its notification has its
                // template deleted.
                for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");
                    if (oldOverrideNotification) {
                        Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");
                        if (notificationId != null) {
                            APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);
                            if (result.er.getFinalStatus() == MessageType.FAILED) {
                                LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationId});
                                throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                            }
                        }
                    }
                }
            } else if (eventType.equals(EventType.UPDATE)) {
                JSONArray statusesOld = oldBean.optJSONArray("statuses");
                JSONArray statusesNew = newBean.optJSONArray("statuses");

                // For example, old statuses 1 (content 10) and 2 (content 20) both override; new
                // status 1 overrides and new status 2 does not, so template 20 is deleted and 10
                // is kept.
                for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                    Long oldStatusId = statusesOld.getJSONObject(oldStatusIndex).getLong("id");
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");
                    if (oldOverrideNotification) {
                        boolean toBeDeleted = true;
                        // The toBeDeleted test in the loop condition stops the search at the first
                        // new status with the same id that still overrides.
                        for (int newStatusIndex = 0; newStatusIndex < statusesNew.length() && toBeDeleted; newStatusIndex++) {
                            Long newStatusId = statusesNew.getJSONObject(newStatusIndex).getLong("id");
                            Boolean newOverrideNotification = statusesNew.getJSONObject(newStatusIndex).optBoolean("override_notification");
                            if (newStatusId.equals(oldStatusId) && newOverrideNotification) {
                                toBeDeleted = false;
                            }
                        }
                        if (toBeDeleted) {
                            Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");
                            if (notificationId != null) {
                                APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);
                                if (result.er.getFinalStatus() == MessageType.FAILED) {
                                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationId});
                                    throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
