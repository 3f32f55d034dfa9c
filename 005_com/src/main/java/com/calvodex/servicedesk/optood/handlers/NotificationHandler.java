/*
 * Fetches one notification of a parent request from the source system and reshapes it for the
 * target. getData looks up the notification's type in a map that getConversationTypes fills for
 * the current parent, asks the migration util for the raw JSON, then passes it to
 * getTransformedEntityData. The parent id and the type map are static, so every instance shares
 * one cache, and it is refilled only when the parent id changes. The transform maps the type,
 * drops attachments, supplies a missing message id, shortens the subject and filters the to and cc
 * addresses.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

    /**
     * Parent id whose types are cached; set back to null when loading fails, so the next call with
     * a non-null parent id loads again.
     */
    private static Long woID;
    /**
     * Looked up by this notification's primary key and filled by ConversationAPIUtil for the
     * cached parent only.
     */
    private static Map notifTypeMap = new HashMap();

    public NotificationHandler(){
        logger.log(Level.INFO, "NotificationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        Long curr_woID = parentEntityDetails.getPrimaryKeyValue();

        // Refresh the cached conversation types only when the parent request changes
        if (!Objects.equals(curr_woID, woID)) {
            woID = curr_woID;
            notifTypeMap.clear();
            this.getConversationTypes(curr_woID);
        }

        JSONObject inputJSON = new JSONObject();
        // A notification absent from the map gives null, and org.json's put with null removes the
        // key, so no type is sent.
        inputJSON.put("type", notifTypeMap.get(entityDetails.getPrimaryKeyValue()));    //No I18N
        inputJSON.put("frMigrationAPIcall", "true");    //No I18N
        // Built from the parent, e.g. entity name request and key 42 give requests/42/.
        this.entityDetails.setTransientValue("url", parentEntityDetails.getEntityName() + "s/" + parentEntityDetails.getPrimaryKeyValue() + "/"); //No I18N
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(getPluralName(), entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName() + "s", parentEntityDetails.getPrimaryKeyValue(), inputJSON, null, entityDetails.getApiFramework());

        entityData = this.getTransformedEntityData(entityData);
        return entityData;
    }

    @Override
    public String getPluralName() throws Exception {
        return new String(entityName + "s");    //No I18N
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // Base transform runs first; the steps below read subject and time, which are the target
        // names in getOPtoODAtrributeMap.
        super.getTransformedEntityData(entityData);

        JSONObject entityJSON = (JSONObject) entityData.get("notification"); //No I18N

        // Lower-cased because opToodAttrMap keys are lower case, so Request_Reply becomes
        // REQREPLY; unmapped types are kept, and a missing type key makes get throw.
        String typeinOD = (String) opToodAttrMap.get(entityJSON.get("type").toString().toLowerCase());  //No I18N
        if (typeinOD != null) {
            entityJSON.put("type", typeinOD);   //No I18N
        }

        if (entityJSON.has("attachments")) {    //No I18N
            entityJSON.remove("attachments");   //No I18N
        }

        // A missing, JSON-null or empty message id becomes chat_conversation@ plus time.value, or
        // chat_conversation@ alone when there is no time.
        if ((entityJSON.opt("messageid") == null) || (entityJSON.opt("messageid") == org.json.JSONObject.NULL) || (entityJSON.opt("messageid").equals(""))) {    //No I18N
            String timestamp = "";  //No I18N
            if (entityJSON.has("time")) {   //No I18N
                timestamp = entityJSON.getJSONObject("time").get("value").toString();   //No I18N
            }
            entityJSON.put("messageid", "chat_conversation@" + timestamp);  //No I18N
        }

        if (entityJSON.has("subject")) {    //No I18N
            String title = entityJSON.optString("subject"); //No I18N
            if ((title != null) && (title != org.json.JSONObject.NULL)) {
                // A 300-character subject is cut to its first 250; shorter ones are unchanged.
                title = title.substring(0, Math.min(title.length(), 250));
                entityJSON.put("subject", title);   //No I18N
            }
        }

        // Only a non-empty to or cc array is filtered; other values stay as they are.
        if (entityJSON.has("to") && entityJSON.optJSONArray("to") != null && entityJSON.optJSONArray("to").length() > 0) {
            entityJSON.put("to", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("to")));
        }

        if (entityJSON.has("cc") && entityJSON.optJSONArray("cc") != null && entityJSON.optJSONArray("cc").length() > 0) {
            entityJSON.put("cc", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("cc")));
        }
        return entityData;
    }

    /**
     * Requests up to 500 conversations of the parent, system notifications included.
     */
    private void getConversationTypes(Long woID) {
        try {
            SDPAPIForm apiForm = new SDPAPIForm();
            JSONObject inputData = new JSONObject();
            JSONObject list_info = new JSONObject();
            list_info.put("row_count", Long.valueOf(500L));  //No IT18N
            inputData.put("list_info", list_info);
            inputData.put("system_notifications", true);
            apiForm.setAPIInputData(inputData);
            ConversationAPIUtil.getInstance().getAllConversationArray(woID, apiForm, true, notifTypeMap);

        } catch (Exception ex) {
            NotificationHandler.woID = null;
            Logger.getLogger(NotificationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        Map<String, String> renamedAttributes = new HashMap<String, String>();
        renamedAttributes.put("title", "subject"); //No I18N
        renamedAttributes.put("from", "sender");   //No I18N
        renamedAttributes.put("sent_time", "time");    //No I18N
        renamedAttributes.put("recipient", "recipent");    //No I18N
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();

        // The two fields getTransformedEntityData writes: the shortened subject and a synthesised
        // messageid.
        list.add("subject");
        list.add("messageid");

        return list;
    }
    private static HashMap opToodAttrMap = new HashMap();

    static {
        opToodAttrMap.put("request_reply", "REQREPLY");
        opToodAttrMap.put("request_forward", "REQFORWARD");
        opToodAttrMap.put("request_tech_reply", "REQTECH");
        opToodAttrMap.put("request_approval", "REQ_APPROVAL");
        opToodAttrMap.put("request_resend", "RESEND");
        opToodAttrMap.put("system_notification", "SYSTEM");
        opToodAttrMap.put("chat_conversation", "CONVERSATION");
    }

}
