/*
 * Moves notification text out of statement beans into separate notification template records and
 * cleans those templates up when they stop being referenced. Before the database write, Approval
 * statements and Stage statuses that override notifications lose their subject, content and
 * notify_to keys. Those values go into sub-requests on the statement's notification_template
 * field, which either edit an existing template or add a new one. After the write, templates that
 * are no longer referenced are deleted. Stages that were added or deleted are also collected in
 * transient maps on the current API request under ADDED_STAGES_LIST and REMOVED_STAGES_LIST.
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

public class StatementListener implements EntityListener{
    private static final Logger LOGGER = Logger.getLogger(StatementListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Only ADD and UPDATE reshape the bean. The type name is read from the new bean, so both
        // events need a type object with a name.
        if(EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
            String stype=event.new_beanobj.getJSONObject("type").getString("name");
            if(Arrays.asList("Approval", "Stage").contains(stype)) {
                addEditNotificationTemplate(event);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // A newly added Stage is appended to three parallel lists keyed internal_name, id and
        // name. Index k of each list describes the same stage.
        if(EventType.ADD.equals(event.getType()) && "Stage".equals(event.new_beanobj.getJSONObject("type").getString("name"))){
            APIRequest r=APIContext.getAPIRequest();
            Map<String, ArrayList> map = new HashMap<String, ArrayList>();
            map.put("internal_name", new ArrayList());
            map.put("id", new ArrayList());
            map.put("name", new ArrayList());
            // If an earlier event in the same request already stored a non-empty map, it is reused
            // so stages accumulate. For example, two stages added in one request leave each list
            // with two entries. An absent or empty map falls back to the fresh one built above.
            Map<String, ArrayList> inMap = (HashMap)r.getTransientValue("ADDED_STAGES_LIST");
            if(inMap!=null && !inMap.isEmpty()) map = inMap;
            map.get("internal_name").add(event.new_beanobj.getString("stage_internal_name"));
            map.get("id").add(event.new_beanobj.getLong("stage_id"));
            map.get("name").add(event.new_beanobj.getString("name"));
            r.setTransientValue("ADDED_STAGES_LIST",map);
        } else if(EventType.DELETE.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
            // Cleanup is decided by the type stored on the old read-only bean, for both UPDATE and
            // DELETE.
            String stype=event.old_ro_beanobj.getJSONObject("type").getString("name");
            if(Arrays.asList("Approval", "Stage").contains(stype)) {
                removeNotificationTemplate(event);
            }

            // Only Stage deletions are recorded in REMOVED_STAGES_LIST. Updates to a stage never
            // add entries here.
            if(EventType.DELETE.equals(event.getType()) && stype.equals("Stage")) {
                APIRequest r=APIContext.getAPIRequest();
                Map<String, ArrayList> map = new HashMap<String, ArrayList>();
                map.put("internal_name", new ArrayList());
                map.put("id", new ArrayList());
                map.put("name", new ArrayList());
                Map<String, ArrayList> inMap = (HashMap)r.getTransientValue("REMOVED_STAGES_LIST");
                if(inMap!=null && !inMap.isEmpty()) map = inMap;
                map.get("internal_name").add(event.old_ro_beanobj.getString("stage_internal_name"));
                map.get("id").add(event.old_ro_beanobj.getLong("stage_id"));
                map.get("name").add(event.old_ro_beanobj.getString("name"));
                r.setTransientValue("REMOVED_STAGES_LIST",map);
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Mutates event.new_beanobj in place, removing the notification keys once they have been
     * copied into template input. Each template is then queued as a sub-request of the event's
     * request.
     */
    private static void addEditNotificationTemplate(EntityEvent event) throws Exception{
        APIRequest request = event.request;
        EventType eventType =event.getType();
        JSONObject inputData=null;
        StatementBean bean=(StatementBean)event.new_beanobj;;
        StatementBean oldbean=(StatementBean)event.old_ro_beanobj;
        String type=bean.getType().getString("name");

        // On UPDATE, the existing statement id is passed as parent of every template sub-request.
        // On ADD it is null.
        Long parentId = eventType.equals(EventType.UPDATE)?oldbean.getId():null;

        if(type.equals("Approval")){
            inputData=new JSONObject();
            inputData.put("subject", bean.optString("subject"));
            inputData.put("content", bean.optString("content"));
            inputData.put("notify_to",bean.optJSONObject("notify_to"));


            // The keys are removed only after their values have been copied into inputData.
            for (String x : new String[]{"subject", "content", "notify_to"}) bean.remove(x);

            // When the old bean holds a notification_content_id, the sub-request edits that
            // template. Only when no id is found are module and template type supplied, which a
            // new template needs.
            Long notificationContentId=null;
            if(eventType.equals(EventType.UPDATE) && oldbean.has("notification_content_id"))
                notificationContentId =oldbean.optLong("notification_content_id");

            if(notificationContentId==null)
                inputData.put("module", NotificationUtil.getNotificationModuleNameForEntityName(bean.getJSONObject("module").getString("name"))).put("type", WorkflowUtil.getNotificationTemplateType(type));

            addNotificationContentSubRequest(event.request,parentId,inputData,notificationContentId);
        } else if(type.equals("Stage")) {
            JSONArray statusesNew=bean.optJSONArray("statuses");
            // Each status is handled on its own. A status without override_notification
            // (optBoolean gives false when the key is missing) creates no template and keeps its
            // fields.
            for(int i=0;i<statusesNew.length();i++) {
                JSONObject statusNew=statusesNew.getJSONObject(i);
                Long id = statusNew.getLong("id");
                Boolean overrideNotification = statusNew.optBoolean("override_notification");
                if (overrideNotification) {
                    inputData=new JSONObject();
                    inputData.put("subject", statusNew.getString("subject"));
                    inputData.put("content", statusNew.getString("content"));
                    inputData.put("notify_to", statusNew.optJSONObject("notify_to"));
                    statusNew.remove("subject");
                    statusNew.remove("content");
                    statusNew.remove("notify_to");

                    Long notificationContentId=null;
                    if(eventType.equals(EventType.UPDATE)) {
                        JSONArray statusesOld=oldbean.optJSONArray("statuses");
                        JSONObject statusOld=null;
                        // Matches the old status by id to reuse its template. Example: a new
                        // status 5 that overrides finds old status 5. If old 5 also overrode and
                        // held notification_content_id 42, template 42 is edited; otherwise a new
                        // template is added.
                        for(int j=0;j<statusesOld.length();j++) {
                            if(statusesOld.getJSONObject(j).getLong("id")==id.longValue()){
                                statusOld=statusesOld.getJSONObject(j);
                                break;
                            }
                        }
                        if(statusOld!=null && statusOld.optBoolean("override_notification") && statusOld.has("notification_content_id")) 
                            notificationContentId=statusOld.getLong("notification_content_id");
                    }
                    if(notificationContentId==null) 
                        inputData.put("module", NotificationUtil.getNotificationModuleNameForEntityName(bean.getJSONObject("module").getString("name"))).put("type", WorkflowUtil.getNotificationTemplateType(type,id));

                    addNotificationContentSubRequest(request,parentId,inputData,notificationContentId);
                }
            }
        }        
    }

    /**
     * Wraps the input as user_notification_template data attached to the statement's
     * notification_template field. A null notificationContentId forces the sub-request operation
     * to ADD. Otherwise the sub-request keeps its default operation against that existing template
     * id.
     */
    private static void addNotificationContentSubRequest(APIRequest parentRequest, Long parentId, JSONObject inputData, Long notificationContentId) throws Exception{
        InputData inputDataNot = new InputData(inputData, Entity.getByName("user_notification_template"), notificationContentId);
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");
        APIRequest r=parentRequest.addSubRequest(fieldNotif, inputDataNot, true);
        if(notificationContentId==null)r.operation = EntityOperation.ADD;
    }

    /**
     * Deletes templates the statement no longer uses. A failed delete is logged and raises
     * SDPAPIException with code 4004, so templates later in a loop are left untouched.
     */
    private static void removeNotificationTemplate(EntityEvent event) throws Exception{
        EventType eventType=event.getType();
        StatementBean oldbean=(StatementBean)event.old_ro_beanobj;;
        StatementBean bean=(StatementBean)event.new_beanobj;;
        String type=oldbean.getType().getString("name");

        // Approval templates are removed only on DELETE. On UPDATE the Approval's template is kept
        // and edited through addEditNotificationTemplate.
        if(eventType.equals(EventType.DELETE) && "Approval".equals(type)) {
            Long notificationContentId=null;
            if(oldbean.has("notification_content_id")) 
                notificationContentId=oldbean.optLong("notification_content_id");
            if(notificationContentId!=null) {
                APIResult apiRequest = NotificationUtil.deleteNotificationTemplate(notificationContentId);
                if(apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{ notificationContentId});
                    throw new SDPAPIException ("sdp.admin.workflow.statement.deletenotificationcontenterror",4004);
                }
            }
        } else if("Stage".equals(type)) {
            // On delete, the template of every status that overrode notifications is removed.
            if(eventType.equals(EventType.DELETE)) {
                JSONArray statusesOld = oldbean.optJSONArray("statuses") ;
                for(int i=0;i<statusesOld.length();i++) {
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(i).optBoolean("override_notification");
                    if(oldOverrideNotification) {
                        Long notificationId = statusesOld.getJSONObject(i).getLong("notification_content_id");
                        if(notificationId != null) {
                            APIResult apiRequest = NotificationUtil.deleteNotificationTemplate(notificationId);
                            if(apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                                LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{ notificationId});
                                throw new SDPAPIException ("sdp.admin.workflow.statement.deletenotificationcontenterror",4004);
                            }
                        }
                    }
                }
            } else if(eventType.equals(EventType.UPDATE)) {
                JSONArray statusesOld = oldbean.optJSONArray("statuses") ;
                JSONArray statusesNew = bean.optJSONArray("statuses") ;
                // On update, an old overriding status keeps its template only if a new status with
                // the same id still overrides. Example: old status 3 overrode; if the new status 3
                // has override_notification false, or status 3 is gone, its template is deleted.
                for (int i = 0; i < statusesOld.length(); i++) {
                    Long oldid = statusesOld.getJSONObject(i).getLong("id");
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(i).optBoolean("override_notification");
                    if (oldOverrideNotification) {
                        boolean toBeDeleted = true;
                        // The inner scan stops at the first match, because toBeDeleted is part of
                        // the loop condition.
                        for(int j = 0; j< statusesNew.length() && toBeDeleted; j++) {
                            Long newid = statusesNew.getJSONObject(j).getLong("id");
                            Boolean newOverrideNotification = statusesNew.getJSONObject(j).optBoolean("override_notification");
                            if (newid.equals(oldid) && newOverrideNotification) {
                                toBeDeleted = false;
                            }
                        }
                        if (toBeDeleted) {
                            Long notificationId = statusesOld.getJSONObject(i).getLong("notification_content_id");
                            if(notificationId != null) {
                                APIResult apiRequest = NotificationUtil.deleteNotificationTemplate(notificationId);
                                if(apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{ notificationId});
                                    throw new SDPAPIException ("sdp.admin.workflow.statement.deletenotificationcontenterror",4004);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
