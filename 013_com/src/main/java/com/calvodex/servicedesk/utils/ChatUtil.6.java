package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * method used to construct chat history in chat based WO.
     * This method return WO description content from chat messages
     * @param messages json array of chat messages
     */
    private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception{
        StringBuffer strbuf = new StringBuffer("<div style='width: 100%; border: 1px solid #EEE; font-size: 13px;'>");
        int len = messages.length();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Long fromUserId=null, time = null;
        String timeSent = null, username = null, type = null;
        for(int i=0; i<len; i++){
            type = messages.getJSONObject(i).getString("type");
            String message = messages.getJSONObject(i).getString("content");
            // Escaping runs before the link pass, so markup typed by a user shows as text, while
            // the anchors added next stay live.
            message = StringEscapeUtils.escapeHtml4(message);
            String regex = "((?:https?|ssh|ftp|file|notes|ewb|Notes|mailto)://[-a-z-A-Z0-9+&@#/%?=~_|!:,.;]*[-a-z-A-Z0-9+&@#/%=~_|])";
            message = message.replaceAll(regex,"<a  href='$1' target='_blank' class='text-wrap'>$1</a>");
            // Each newline-separated piece becomes its own paragraph or line. A message with no
            // newline gives a single element.
            String[] msgs = message.split("\n");
            // Closed chats carry nested objects ("time.value", "from.id", "from.name"). Open chats
            // carry a flat time and sender id, and the name is looked up.
            if(is_closed_chat){
                time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
                username = messages.getJSONObject(i).getJSONObject("from").getString("name");
            }else{
                time = messages.getJSONObject(i).getLong("time");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getLong("from");
                username = sdUtil.getUserName(fromUserId);
            }
            if(username != null)
                username = XSSEncoder.getInstance().encodeHTML(username);
            // Only text, note and attachment entries produce markup. Any other type adds nothing,
            // and an empty array yields just the outer div.
            if("text".equals(type)){
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'>");
                int mesg_len = msgs.length;
                for(int lines = 0; lines < mesg_len;lines++){
                    strbuf.append("<p style='margin: 0px;'>"+msgs[lines]+"</p>");
                }
                strbuf.append("</div></div>");
            }
            if("note".equals(type)){
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 5px; vertical-align: sub'> <span style='display:inline-table;'>");
                int note_len = msgs.length;
                for(int lines = 0; lines < note_len; lines++){
                     strbuf.append(msgs[lines] + "<br>");
                }
                strbuf.append("</div></div>");
            }
            if("attachment".equals(type)){
                String content_url = messages.getJSONObject(i).getString("content_url");
                // For attachments the escaped content is shown after the localized attachment-name
                // label.
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'><p>"+bnd.getString("sdp.project.historyattribute.attachmentname")+" : "+message+"</p>");
                strbuf.append("</div></div>");
            }
        }
        strbuf.append("</div>");
        return strbuf.toString();
    }

    /**
     * Appends a Chat_Info row of type "attachment" and its ChatAttachments link to attDO. It
     * returns that same object for the caller to persist.
     */
    public DataObject addChatAttachment(DataObject attDO, Long modId, Long userID, Row attRow1) throws Exception {
        Table chatTable = new Table("ChatAttachments");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
        DataObject chatAttDo = DataAccessUtil.getInstance().get(selectQuery);
        Long currentTime = new Long(System.currentTimeMillis());
        Row ChatInfoRow = new Row("Chat_Info");
        ChatInfoRow.set("CHATID", modId);
        ChatInfoRow.set("FROMUSER", userID);
        ChatInfoRow.set("TYPE", "attachment");
        ChatInfoRow.set("TIME",currentTime);
        attDO.addRow(ChatInfoRow);
        Row chatAttRow = new Row("ChatAttachments");
        chatAttRow.set("CHAT_INFOID", ChatInfoRow.get("CHAT_INFOID"));
        chatAttRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
        attDO.addRow(chatAttRow);
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
        updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), modId, 0));
        updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", currentTime);
        updtQueryImpl.setUpdateColumn("LAST_MESG_INFO", getLastMesgInfoObject(userID, currentTime, "", "attachment").toString());
        // This update runs at once, but the Chat_Info and ChatAttachments rows are only added to
        // attDO. Chat's last-message fields change even if the caller never persists attDO.
        DataAccessUtil.getInstance().update(updtQueryImpl);
        return attDO;
    }

    public void intimateChatAttachment(Long chat_InfoId,Long chatId,Long userID,String attachmentName,Long attachmentId,Long attachSize,Long server_time,String chat_message_time) throws Exception{
        // Attachments reuse the message notification with type "attachment", no note flag and no
        // preview text.
        intimateChatMessage(chat_InfoId,userID,chatId,attachmentName,"attachment",false,null,attachmentId,attachSize,server_time,"",chat_message_time);
    }

    public boolean isUserPermittedToAddAttachment(Long chatId,Long userId) throws Exception{
        // Adding is allowed only in New or Running chats, and only for an active participant. An
        // unknown chat is refused.
        if(!isChatExists(chatId)) return false;
        String chatStatus = getChatStatus(chatId);
        if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) return false;
        if("Running".equals(chatStatus) || "New".equals(chatStatus)){
            if(isActiveChatUser(chatId,userId))return true;
        }
        return false;
    }

    public boolean isUserPermittedToViewAttachment(Long chatId,Long userId) throws Exception{
        //Irrespective of permission if SD Admin, he can view all the attachments.
        if(HdServiceDeskUtil.getInstance().isSDAdmin()){
            return true;
        }
        if(isActiveChatUser(chatId,userId)){
            return true;
        }
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] {"ID"}, new String[] {"CHATID"}, 1);
        selectQuery.addJoin(chatWOJoin);
        selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
        Criteria crit = new Criteria(new Column("Chat", "ID"),chatId,0);
        selectQuery.setCriteria(crit);
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        JSONObject returnObj = new JSONObject();
        if(chatObj.containsTable("Chat")){
            Row chatRow = chatObj.getRow("Chat");
            if(isActiveChatUser(chatId,userId)){
                return true;
            }
            Long statusId = (Long) chatRow.get("STATUS");
            String chatStatus = getChatStatusName(statusId);
            String sdp_user_type = sdUtil.getUserType();
            // All four conditions must hold. A chat with no request mapping is never viewable by
            // this path.
            if(("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) && chatObj.containsTable("ChatRequestMap") && "Technician".equals(sdp_user_type) && sdUtil.isUserContainsRole("ViewRequests", userId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the chat has no request mapping or the lookup fails. Only the first
     * mapping row is used.
     */
    public Long getChatRequestID(Long chatId){
        Long reqID = null;
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
            sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj= DataAccessUtil.getInstance().get(sql);
            if(chatObj.containsTable("ChatRequestMap")){
                Row chatRow = chatObj.getFirstRow("ChatRequestMap");
                reqID = (Long)chatRow.get("REQUESTID");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return reqID;
    }

    public JSONObject startNewChat(JSONObject obj,Long siteId,Long userId,String sessionId,SDPAPIForm apiForm,Long serviceID) throws Exception{
        try {

            boolean isZiaBot = false;
            Long chat_statusid = getChatStatusID("unpicked");

            // Bot chats start as "ongoing", since no technician needs to pick them up. Other chats
            // start as "unpicked".
            if("zia_bot".equalsIgnoreCase(obj.optString("from"))){
              isZiaBot=true;
              chat_statusid = getChatStatusID("ongoing");
            }
            long currentTime = new Long(System.currentTimeMillis());
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START",currentTime);
            chatRow.set("STATUS", chat_statusid);
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID",userId);
            chatRow.set("LAST_MESG_TIME",currentTime);
            if(serviceID!=null){
                chatRow.set("SERVICEID",serviceID);
            }
            if(isZiaBot){
                chatRow.set("CHAT_ENTITY", getZiaChatEntity());
            }
            if(obj.has("message")){
                // The preview keeps the HTML-stripped message trimmed to 50 characters.
                String trimmed_str = StringUtil.getInstance().getUnHTMLTrimmedString(obj.getString("message"), 50);
                chatRow.set("LAST_MESG_INFO",getLastMesgInfoObject(userId,currentTime,trimmed_str,null).toString());
            }
            // A siteId of -1 is treated the same as no site.
            if(siteId!= null && siteId!=-1){
                chatRow.set("SITEID",siteId);
            }
            chatObj.addRow(chatRow);
            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            userStatus.set("STATUS", "active");
            userStatus.set("CHATID", chatRow.get("ID"));
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);
            if(obj.has("message")){
                // For the bot, the whole incoming payload is stored as JSON, and the bot user
                // joins as a second active participant.
                if(isZiaBot){
                    Row chat_Info = new Row("Chat_Info");
                    chat_Info.set("CHATID", chatRow.get("ID"));
                    chat_Info.set("FROMUSER", userId);
                    chat_Info.set("TIME", currentTime);
                    chat_Info.set("TYPE", "json");
                    chatObj.addRow(chat_Info);
                    Row chat_messages = new Row("ChatJson");
                    chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
                    chat_messages.set("JSON", obj);
                    chatObj.addRow(chat_messages);
                    userStatus = new Row("ChatUsers");
                    userStatus.set("USERID", ServiceDeskUtil.getInstance().getZiaBotUser());
                    userStatus.set("STATUS", "active");
                    userStatus.set("CHATID", chatRow.get("ID"));
                    userStatus.set("TIME", currentTime);
                    chatObj.addRow(userStatus);
                }
                else{
                    Row chat_Info = new Row("Chat_Info");
                    chat_Info.set("CHATID", chatRow.get("ID"));
                    chat_Info.set("FROMUSER", userId);
                    chat_Info.set("TIME", currentTime);
                    chat_Info.set("TYPE", "text");
                    chatObj.addRow(chat_Info);
                    Row chat_messages = new Row("ChatMessages");
                    chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
                    chat_messages.set("MESSAGE", obj.getString("message"));
                    chatObj.addRow(chat_messages);
                }
            }
            // When "request" is present, any "group" in the same payload is ignored.
            if(obj.has("request")){
                Row map = new Row("ChatRequestMap");
                map.set("CHATID", chatRow.get("ID"));
                map.set("REQUESTID", obj.getLong("request"));
                chatObj.addRow(map);
            }
            else if(obj.has("group")){
                chatRow.set("GROUPID",obj.getLong("group"));
            }
            // The ID read from chatRow is taken only after this add. The rows added earlier
            // reference that same ID through chatRow.
            DataAccessUtil.getInstance().add(chatObj);
            Long chatid = (Long) chatRow.get("ID");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
            // Only non-bot chats notify technicians. The bot chat is mapped with the bot user
            // instead.
            if(!isZiaBot){
                addChatMap(userId,chatid,getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
                intimateNewChat(userId,chatid,chatObj,sessionId,apiForm);
            }else{
              addZiaChatMap(userId,chatid,getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID),ServiceDeskUtil.getInstance().getZiaBotUser());
            }
            // server_time in the reply is a fresh timestamp taken after persistence, not the
            // chat's START value.
            Long current_time = new Long(System.currentTimeMillis());
            JSONObject timeObj = getTimeObject(current_time,userId);
            JSONObject chat_json = new JSONObject().put("id", chatid.toString()).put("server_time",timeObj).put("welcome_message",getChatWelcomeMessage());
            if(obj.has("request")){
                chat_json.put("request_id", obj.getLong("request"));
            }
            return chat_json;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }

    /**
     * Steps run in order: status, participant, map, then notification. Any failure returns false,
     * and steps already done stay in place.
     */
    private boolean acceptChat(Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        try {
            logger.log(Level.INFO, "user::::" + userId + " accepting the chat :::: "+chatId);
            updateChatStatus(chatId, "Running");
            addChatUser(userId, chatId, "active");
            updateChatMap(chatId, userId, "Running",null);
            intimateAcceptChat(userId, chatId, apiForm);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private void updateChatStatus(Long chatId, String status) throws Exception {
        try {
            long currentTime = new Long(System.currentTimeMillis());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatDO = DataAccessUtil.getInstance().get(sql);
            // An unknown chat id is a silent no-op.
            if (chatDO.isEmpty()) {
                return;
            }
            Row row = chatDO.getRow("Chat");
            row.set("STATUS", getChatStatusID(status));
            // FINISH is stamped only when the status is exactly "completed", compared
            // case-sensitively.
            if (status.equals("completed")) {
                row.set("FINISH", new Long(currentTime));
            }
            chatDO.updateRow(row);
            DataAccessUtil.getInstance().update(chatDO);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    private void addChatUser(Long userId, Long chatId, String status) throws Exception {
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", userId);
        userStatus.set("STATUS", status);
        userStatus.set("CHATID", chatId);
        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        DataObject obj = DataAccessUtil.getInstance().constructDataObject();
        obj.addRow(userStatus);
        DataAccessUtil.getInstance().add(obj);
    }

    private void makeUserInactive(Long userId, Long chatId) throws Exception {
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, 0));
        // Only rows still matching "active" are changed. Calling this again for the same user and
        // chat changes nothing.
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
        updtQueryImpl.setCriteria(crit);
        updtQueryImpl.setUpdateColumn("STATUS", "inactive");
        ResourcesUtil.getInstance().update(updtQueryImpl);
    }

    private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus) throws Exception {
        DataObject obj = DataAccessUtil.getInstance().constructDataObject();
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", firstUserId);
        userStatus.set("STATUS", firstStatus);
        userStatus.set("CHATID", chatId);
        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        obj.addRow(userStatus);
        Row userStatus1 = new Row("ChatUsers");
        userStatus1.set("USERID", secondUserId);
        userStatus1.set("STATUS", secondStatus);
        userStatus1.set("CHATID", chatId);
        // The second participant is stamped one millisecond later, so ordering by TIME lists the
        // first user first. For example, if the clock reads 1000, the rows get at least 1000 and
        // 1001.
        userStatus1.set("TIME", new Long(new Long(System.currentTimeMillis()).longValue() + 1L));
        obj.addRow(userStatus1);
        DataAccessUtil.getInstance().add(obj);
    }

    private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId,SDPAPIForm apiForm,Long server_current_time,String trimmed_str,String chat_message_time) throws Exception {
        try {
            boolean isPublicNote = false;
            boolean intimateTech=true;
            String mesgType = mesgObj.getString("type");
            DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatInfoRow = new Row("Chat_Info");
            chatInfoRow.set("CHATID", chatId);
            chatInfoRow.set("TIME", server_current_time);
            chatInfoRow.set("FROMUSER", userId);
            chatInfoRow.set("TYPE", mesgType);
            String message = mesgObj.getString("message");
            dataObj.addRow(chatInfoRow);
            if(mesgType.equals("text")){
                Row mess = new Row("ChatMessages");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                mess.set("MESSAGE", message);
                dataObj.addRow(mess);
            }
            // JSON messages are stored but do not notify, because intimateTech is cleared here.
            // Types other than text, json and note get only the Chat_Info row.
            if(mesgType.equals("json")){
                Row mess = new Row("ChatJson");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                JSONObject json = mesgObj.getJSONObject("json");
                mess.set("JSON", json);
                dataObj.addRow(mess);
                intimateTech = false;
            }
            else if("note".equals(mesgType)){
                Row notes = new Row("ChatNotes");
                notes.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                notes.set("NOTE", message);
                if(mesgObj.has("public")){
                    isPublicNote = mesgObj.getBoolean("public");
                }
                // SHARE is "1" only when the payload has "public" set to true. A missing flag
                // stores "0".
                notes.set("SHARE", (!isPublicNote)?"0":"1");
                dataObj.addRow(notes);
            }
            DataAccessUtil.getInstance().add(dataObj);
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, 0));
            updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", server_current_time);
            // The last-message preview uses the trimmed string passed in, not the raw message.
            updtQueryImpl.setUpdateColumn("LAST_MESG_INFO", getLastMesgInfoObject(userId,server_current_time,trimmed_str,null).toString());
            DataAccessUtil.getInstance().update(updtQueryImpl);
            Long chat_infoId = (Long)chatInfoRow.get("CHAT_INFOID");
            // Notification happens only after the rows and the Chat summary are written.
            if(intimateTech){
                intimateChatMessage(chat_infoId,userId,chatId,message,mesgObj.getString("type"),isPublicNote,apiForm,null,null,server_current_time,trimmed_str,chat_message_time);
            }
            return (Long)chatInfoRow.get("CHAT_INFOID");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
