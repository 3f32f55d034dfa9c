/*
 * Enriches chat messages in API responses according to their message type. For GET and ADD it does
 * four things: it fetches the first attachment of attachment messages through an internal list
 * call, replaces the text of action messages with a rendered description, strips the chat note
 * from non-note messages, and adds mention details to text messages and to the message they reply
 * to. In list views, user references are expanded to partial user records. The "time" field gains
 * a formatted value for the current user. The sdUtil field is reassigned before each use.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(ChatMessageTransformer.class.getName());
    private ServiceDeskUtil sdUtil = null;
    public ChatMessageTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        APIRequest req = APIContext.getAPIRequest();
        new SDResourceBundle(req.userId);
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        EntityOperation operation = APIContext.getAPIRequest().operation;
        sdUtil = ServiceDeskUtil.getInstance();
        // Other operations pass through with only the base transformation.
        if (EntityOperation.GET.equals(operation) || EntityOperation.ADD.equals(operation)){
            String messageType = entityJson.getString("type");
            long  messageId = entityJson.getLong("id");
            // The chat id is taken from the navigation parent, so navInfo must be present for GET
            // and ADD.
            long chatid = navInfo.getParentId();
            if(messageType.equals("attachment")) {

                JSONObject newListInfo = new JSONObject();
                // Lists the message's attachments by path and keeps only the first one. For
                // example, chat 7 and message 42 query "/chats/7/messages/42/attachments". An
                // empty result makes getJSONObject(0) throw.
                APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment",newListInfo,"/chats/"+chatid+"/messages/"+messageId+"/attachments", null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
                JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
                entityJson.put("attachment", attachmentJson);
            }
            if(messageType.equals("action")){
                JSONObject actionObj = entityJson.getJSONObject("actions");
                // The stored text is replaced with the description that ChatUtil renders from the
                // actions object for the requesting user.
                String ret = ChatUtil.getInstance().getActionMessage(req.userId,actionObj);
                entityJson.remove("text");
                entityJson.put("text", ret);
            }
            // The chat_note key is kept only on note messages.
            if(!messageType.equals("note") ){
                entityJson.remove("chat_note");
            }
            if(messageType.equals("text")){
                String msgContent = entityJson.getString("text");
                JSONArray mentions= ChatUtil.getInstance().getMentionedUserDetails(msgContent);
                // Mentions are extracted from the raw text of the message and, when it has one, of
                // the message it replies to, which gets its own "mentions" key.
                EntityBeanObject replyToBean = entityJson.getEntityBeanObject("reply_to");
                entityJson.put("mentions",mentions);
                if(replyToBean != null){
                    String replyToMsgContent = replyToBean.getString("text");
                    JSONArray replyToMentions= ChatUtil.getInstance().getMentionedUserDetails(replyToMsgContent);
                    replyToBean.put("mentions",replyToMentions);
                }
            }
            JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
            // On ADD, a chat_message_time sent inside the input's chat_info is copied into the
            // response. Input without a chat_info object makes getJSONObject throw.
            if(EntityOperation.ADD.equals(operation) && inputData.getJSONObject("chat_info").has("chat_message_time")){
                entityJson.put("chat_message_time",inputData.getJSONObject("chat_info").getLong("chat_message_time"));
            }
        }
    }
    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        // After the base handling, a non-null user identifier is replaced with a partial user
        // record fetched by that id. This overrides whatever the base placed under the field name.
        if(refEntity.getName().equals("user") && fieldInRefEntity.isIdentifier() && value != null){
            JSONObject user = getRefEntityPartialData(Entity.getByName("user"),(Long)value);
            entityJSON.put(currentField.getName(), user);
        }
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if(field.getName().equals("time")) {
            value = super.getTransformedValue(field, value, listInfo);
            // Only a time value that the base turned into an object gets formatted_value, which is
            // computed from its numeric "value" for the current user id; a null or non-object
            // result is returned unchanged.
            if(value != null && value instanceof JSONObject) {
                JSONObject timeObj = (JSONObject)value;
                long timeVal = timeObj.getLong("value");
                sdUtil = ServiceDeskUtil.getInstance();
                long userId = sdUtil.getUserId();
                timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, timeVal));
            }
            return value;
        }
        return super.getTransformedValue(field, value, listInfo);
    }


}
