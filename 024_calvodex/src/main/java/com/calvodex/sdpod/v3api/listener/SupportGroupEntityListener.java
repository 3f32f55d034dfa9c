/*
 * Keeps data tied to a support group in step with its record. Before an add, it makes sure the
 * three escalation entries for request add, edit and unpick notifications exist, creating a
 * group_escalation sub-request for any the input lacks. Before a delete that is not
 * MARKED_AS_DELETED, it updates solution topics linked to the group. After an update, it syncs
 * group chat members and renames the group in OLA and template-to-group mappings. After such a
 * delete, it removes the group chat, OLA entries and template mapping.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityListener implements EntityListener {
    /**
     * Field names on the support group bean that hold its escalation entries.
     */
    public static final String REQUEST_ADD_NOTIFY = "request_add_notify";
    public static final String REQUEST_EDIT_NOTIFY = "request_edit_notify";
    public static final String REQUEST_UNPICK_NOTIFY = "request_unpick_notify";
    /**
     * Fixed names written into the matching escalation entries.
     */
    public static final String NOTIFY_REQ_ADD_IN_QUEUE = "NOTIFY_REQ_ADD_IN_QUEUE";
    public static final String NOTIFY_REQ_EDIT_IN_QUEUE = "NOTIFY_REQ_EDIT_IN_QUEUE";
    public static final String NOTIFY_UNPICK_REQ_IN_QUEUE = "NOTIFY_UNPICK_REQ_IN_QUEUE";

    private static Logger logger=Logger.getLogger(SupportGroupEntityListener.class.getName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.info("afterDBEvent of Support Group started");
        EntityOperation opr=event.request.operation;
        String queue=null;
        Long queueid=null;
        Long siteId=null;

        // A null new bean means the group is being removed. The name and id come from the old
        // bean, and siteId stays null, so deleteFromOLA receives a null site.
        if(event.new_beanobj==null){
            queueid=event.old_ro_beanobj.getLong("id");
            queue=event.old_ro_beanobj.getString("name");
        }else{
            queue=event.new_beanobj.getString("name");
            queueid=event.new_beanobj.getLong("id");
            // The site is optional. Without a site object, siteId is null.
            siteId = event.new_beanobj.optJSONObject("site") == null ? null : event.new_beanobj.getJSONObject("site").getLong("id");
        }

        // Builds id-to-name maps of old and new technicians so chat membership can be diffed. OLA
        // and template mappings are renamed from the old name to the new one, using the new site
        // id.
        if(opr==EntityOperation.UPDATE){
            String old_queue=event.old_ro_beanobj.getString("name");
            Hashtable olduser=new Hashtable();
            Hashtable newuser=new Hashtable();
            JSONArray techniciansOld= event.old_ro_beanobj.getJSONArray("technicians");
            JSONArray techniciansNew=event.new_beanobj.getJSONArray("technicians");
            for(int i=0;i<techniciansOld.length();i++){
                olduser.put(techniciansOld.getJSONObject(i).getLong("id"),techniciansOld.getJSONObject(i).get("name"));
            }
            for(int i=0;i<techniciansNew.length();i++){
                newuser.put(techniciansNew.getJSONObject(i).getLong("id"),techniciansNew.getJSONObject(i).get("name"));
            }

            ChatUtil.getInstance().updateUsersForGroupChat(queueid, MDHUsers.getInstance().getUserId(), olduser, newuser);
            SLAUtil.getInstance().renameOLAName(old_queue, queue, siteId);
            TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping(queue, old_queue);
        }
        else if(opr==EntityOperation.DELETE && !event.getType().toString().equals("MARKED_AS_DELETED")) {
            ChatUtil.getInstance().deleteChatEntity(queueid,"support_group_chat",MDHUsers.getInstance().getUserId());
            SLAUtil.getInstance().deleteFromOLA(queue, siteId);
            WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queue);
        }
        logger.info("afterDBEvent of Support Group ended");
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        if(eventType == EventType.ADD ){
            APIRequest apiRequest = event.request;
            JSONObject eobj=apiRequest.inputData.getCurrentBeanObject();
            handleAddQueueEscalation(apiRequest,eobj,REQUEST_ADD_NOTIFY,NOTIFY_REQ_ADD_IN_QUEUE);
            handleAddQueueEscalation(apiRequest,eobj,REQUEST_EDIT_NOTIFY,NOTIFY_REQ_EDIT_IN_QUEUE);
            handleAddQueueEscalation(apiRequest,eobj,REQUEST_UNPICK_NOTIFY,NOTIFY_UNPICK_REQ_IN_QUEUE);
        }
        // The topic lookup by group id runs before the write, while the group record still exists.
        // The same MARKED_AS_DELETED exclusion applies here.
        if(event.request.operation==EntityOperation.DELETE && !event.getType().toString().equals("MARKED_AS_DELETED")){
            long queueid=event.old_ro_beanobj.getLong("id");
            ArrayList toptopics=SolutionUtil.getInstance().getIDsforQueue("topic",queueid);
            SolutionUtil.getInstance().updateHasSupportGrp("topic",toptopics);
        }
    }

    /**
     * If the input lacks the escalation field, it adds a group_escalation child request with
     * operation ADD. If the field is present, its name is overwritten, so the stored entry always
     * carries the fixed name passed in.
     */
    private void handleAddQueueEscalation(APIRequest apiRequest, JSONObject eobj, String request_x_notify , String inputFieldName) throws Exception{
        if(!eobj.has(request_x_notify)){
            JSONObject queueEscalationInput = new JSONObject();
            queueEscalationInput.put("name", inputFieldName);
            InputData notifyInputData = new InputData(queueEscalationInput, Entity.getByName("group_escalation"), null);
            APIRequest notifyRequest = apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, request_x_notify) , notifyInputData, false);
            notifyRequest.operation = EntityOperation.ADD;
        }else {
            eobj.getJSONObject(request_x_notify).put("name", inputFieldName);
        }
    }
}
