/*
 * Migrates one request's notifications. getData fetches each notification through the migration
 * API under its parent request's URL, and getTransformedEntityData rewrites the result into the
 * target shape. The notification type is not read from that fetch; it comes from a static map of
 * conversation types, which is refilled from a conversation listing whenever the parent request id
 * differs from the one last loaded. The map and the last request id are both static, so every
 * instance shares them, and notifications are expected to arrive grouped by request. The transform
 * then translates type names through a fixed table, drops attachments, fills in a blank message id
 * and cuts long subjects.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

    /**
     * Request id whose conversation types currently fill notifTypeMap; it is null until the first
     * load, so the first call with a non-null id always loads.
     */
    private static Long woID;

    /**
     * Filled by the conversation listing in getConversationTypes and read in getData with the
     * notification's primary key.
     */
    private static Map notifTypeMap = new HashMap();

    public NotificationHandler() {
        logger.log(Level.INFO, "NotificationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        Long curr_woID = parentEntityDetails.getPrimaryKeyValue();
        // Reload the notification types when moving on to another request
        if (curr_woID != woID) {
            // Clearing first stops types from the previous request being matched against this
            // request's notifications.
            notifTypeMap.clear();
            getConversationTypes(curr_woID);
            woID = curr_woID;
        }
        JSONObject inputJSON = new JSONObject();
        // The type comes from the preloaded map; when the notification was not in the listing the
        // lookup gives null, and org.json's put with a null value leaves "type" out of the input.
        inputJSON.put("type", notifTypeMap.get(entityDetails.getPrimaryKeyValue()));
        inputJSON.put("frMigrationAPIcall", "true");
        // The url transient value is the parent path; for example, parent entity "request" with id
        // 42 gives "requests/42/".
        entityDetails.setTransientValue("url", parentEntityDetails.getEntityName()+"s/"+parentEntityDetails.getPrimaryKeyValue()+"/");
        // The notification is fetched under the parent collection, named as the parent entity name
        // plus "s", and the response goes straight into getTransformedEntityData.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(getPluralName(), entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName() + "s", parentEntityDetails.getPrimaryKeyValue(), inputJSON, null, entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }

    @Override
    public String getPluralName() throws Exception {
        // For example, entity name "notification" gives "notifications".
        return new String(entityName+"s");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The return value of the base transform is not used; the steps below work on entityData
        // as passed in.
        super.getTransformedEntityData(entityData);

        JSONObject entityJSON = (JSONObject) entityData.get("notification");

        // The source type is lowercased before lookup, so "REQUEST_REPLY" becomes "REQREPLY"; a
        // type not in the table keeps its source value, and a missing "type" key makes get throw
        // JSONException.
        String typeinOD = (String) opToodAttrMap.get(entityJSON.get("type").toString().toLowerCase());
        if (typeinOD != null) {
            entityJSON.put("type", typeinOD);
        }

        if (entityJSON.has("attachments")) {
            // Attachments are not carried over to the target.
            entityJSON.remove("attachments");
        }

        // A null or empty message id is replaced by one built from the time value; for example,
        // time value 12345 gives "chat_conversation@12345", and with no time field the result is
        // "chat_conversation@".
        if (entityJSON.get("messageid") == null || entityJSON.get("messageid") == JSONObject.NULL || entityJSON.get("messageid").equals("")) {
            String timestamp = "";
            if(entityJSON.has("time")){
                timestamp = entityJSON.getJSONObject("time").get("value").toString();
            }
            entityJSON.put("messageid", "chat_conversation@"+timestamp);
        }

        if(entityJSON.has("subject")){
            String title = entityJSON.optString("subject");
            if(title != null && title != JSONObject.NULL){
                // A subject longer than 250 characters keeps only its first 250; a shorter one is
                // unchanged.
                title = title.substring(0, Math.min(title.length(), 250));
                entityJSON.put("subject", title);
            }
        }

        return entityData;
    }

    /**
     * Maps lowercase source notification types to target type names; getTransformedEntityData is
     * the only reader.
     */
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

    /**
     * Loads up to 500 conversations, including system notifications, into notifTypeMap. A failure
     * is logged and thrown, so the types are loaded again for the next notification of this request.
     */
    private void getConversationTypes(Long woID) {
        try {
            SDPAPIForm apiForm = new SDPAPIForm();
            JSONObject inputData = new JSONObject();
            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 500L);
            inputData.put("list_info", list_info);
            inputData.put("system_notifications", true);
            apiForm.setAPIInputData(inputData);
            ConversationAPIUtil.getInstance().getAllConversationArray(woID, apiForm, true, notifTypeMap);
        } catch (Exception ex) {
            Logger.getLogger(NotificationHandler.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // Maps source attribute names to target names; for example, "sent_time" becomes "time".
        // The spelling "recipent" is used as it stands.
        Map<String,String> renamedAttributes = new HashMap();
        renamedAttributes.put("title", "subject");
        renamedAttributes.put("from", "sender");
        renamedAttributes.put("sent_time", "time");
        renamedAttributes.put("recipient", "recipent");
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("subject");
        list.add("messageid");
        return list;
    }
}
