package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long, HashMap> activeChats;

    /**
     * Builds the HTML transcript for a chat, one block per message, with the outer box opened here
     * and closed after the loop. An empty array yields just the empty outer box. Messages whose
     * type is not text, note or attachment add nothing.
     */
    private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception {
        StringBuffer strbuf = new StringBuffer("<div style='width: 100%; border: 1px solid #EEE; font-size: 13px;'>");
        int len = messages.length();
        // The reader's locale is used for the attachment label and the timestamps, so the same
        // transcript renders differently per user.
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Long fromUserId = null;
        Long time = null;
        String timeSent = null;
        String username = null;
        String type = null;
        for (int i = 0; i < len; i++) {
            type = messages.getJSONObject(i).getString("type");
            String message = messages.getJSONObject(i).getString("content");
            // Each line of a message becomes its own paragraph or break. String.split drops
            // trailing empty pieces, so "a\n\nb" gives three lines with an empty middle one, while
            // "a\n\n" gives just one.
            String[] msgs = message.split("\n");
            // Closed chats use a nested shape, with time as {value} and from as {id, name}, so the
            // stored name is shown. Open chats carry a plain time and sender id, and the name is
            // looked up now.
            if (is_closed_chat) {
                time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
                username = messages.getJSONObject(i).getJSONObject("from").getString("name");
            } else {
                time = messages.getJSONObject(i).getLong("time");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getLong("from");
                username = sdUtil.getUserName(fromUserId);
            }
            if ("text".equals(type)) {
                // Username and message text are HTML-encoded before insertion. timeSent comes from
                // the date formatter and goes in as is.
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'>");
                int mesg_len = msgs.length;
                for (int lines = 0; lines < mesg_len; lines++) {
                    strbuf.append("<p style='margin: 0px;'>" + XSSEncoder.getInstance().encodeHTML(msgs[lines]) + "</p>");
                }
                strbuf.append("</div></div>");
            }
            if ("note".equals(type)) {
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 5px; vertical-align: sub'> <span style='display:inline-table;'>");
                int note_len = msgs.length;
                for (int lines = 0; lines < note_len; lines++) {
                    strbuf.append(XSSEncoder.getInstance().encodeHTML(msgs[lines]) + "<br>");
                }
                strbuf.append("</div></div>");

            }
            if ("attachment".equals(type)) {
                // attachment entries must carry a content url
                messages.getJSONObject(i).getString("content_url");
                // The attachment's display name is the message content, and it is encoded like any
                // other text.
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'><p>" + bnd.getString("sdp.project.historyattribute.attachmentname") + " : " + XSSEncoder.getInstance().encodeHTML(message) + "</p>");
                strbuf.append("</div></div>");

            }

        }
        strbuf.append("</div>");
        return strbuf.toString();
    }

    public DataObject addChatAttachment(DataObject attDO, Long modId, Long userID, Row attRow1) throws Exception {

        Table chatTable = new Table("ChatAttachments");

        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
        DataAccess.get(selectQuery);

        Row ChatInfoRow = new Row("Chat_Info");
        ChatInfoRow.set("CHATID", modId);
        ChatInfoRow.set("FROMUSER", userID);
        ChatInfoRow.set("TYPE", "attachment");
        ChatInfoRow.set("TIME", new Long(System.currentTimeMillis()));
        attDO.addRow(ChatInfoRow);
        Row chatAttRow = new Row("ChatAttachments");
        chatAttRow.set("CHAT_INFOID", ChatInfoRow.get("CHAT_INFOID"));
        chatAttRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
        attDO.addRow(chatAttRow);
        return attDO;
    }

    public void intimateChatAttachment(Long chatId, Long userID, String attachmentName, Long attachmentId, Long server_time) throws Exception {
        this.intimateChatMessage(userID, chatId, attachmentName, "attachment", false, null, attachmentId, server_time);
    }

    /**
     * Attachments can only be added to an existing chat in New or Running state, and only by one
     * of its active users. Every other status, not just Completed and Dropped, ends in false.
     */
    public boolean isUserPermittedToAddAttachment(Long chatId, Long userId) throws Exception {

        if (this.isChatExists(chatId) == false) {
            return false;
        }
        String chatStatus = this.getChatStatus(chatId);
        if ("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) {
            return false;
        }
        if ("Running".equals(chatStatus) || "New".equals(chatStatus)) {
            boolean isActiveChatUser = this.isActiveChatUser(chatId, userId);
            if (isActiveChatUser == true) {
                return true;
            }

        }
        return false;
    }

    /**
     * Admins and active chat users can always view attachments. Anyone else must be a technician
     * with the ViewRequests role, and the chat must be Completed or Dropped and linked to a
     * request.
     */
    public boolean isUserPermittedToViewAttachment(Long chatId, Long userId) throws Exception {
        if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
            return true;
        }
        if (this.isActiveChatUser(chatId, userId)) {
            return true;
        }
        Table chatTable = new Table("Chat");

        SelectQuery selectQuery = new SelectQueryImpl(chatTable);

        Join chatWOJoin = new Join("Chat", "ChatRequestMap",
                new String[]{"ID"}, new String[]{"CHATID"}, 1);
        selectQuery.addJoin(chatWOJoin);
        selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        selectQuery.addSelectColumn(new Column("Chat", "STATUS"));

        Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
        selectQuery.setCriteria(crit);
        DataObject chatObj = DataAccess.get(selectQuery);
        if (chatObj.containsTable("Chat")) {
            Row chatRow = chatObj.getRow("Chat");
            if(this.isActiveChatUser(chatId, userId)) {
                return true;
            }
            Long statusId = (Long) chatRow.get("STATUS");
            String chatStatusName = getChatStatusName(statusId);
            String sdp_user_type = sdUtil.getUserType();
            if (("Completed".equals(chatStatusName) || "Dropped".equals(chatStatusName)) && chatObj.containsTable("ChatRequestMap") && "Technician".equals(sdp_user_type) && sdUtil.isUserContainsRole("ViewRequests",userId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns null when the chat has no request mapping, and also on any query error, which is
     * only printed. If several mappings exist, the first row wins.
     */
    public Long getChatRequestID(Long chatId) {
        Long reqID = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
            sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccess.get(sql);
            if (chatObj.containsTable("ChatRequestMap")) {
                Row chatRow = chatObj.getFirstRow("ChatRequestMap");
                reqID = (Long) chatRow.get("REQUESTID");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqID;
    }

    /**
     * Holds the instance lock for the whole creation, including the activeChats insert. Any
     * failure is logged and yields null instead of an exception, so callers must check for null.
     */
    public synchronized JSONObject startNewChat(JSONObject obj, Long siteId, Long userId, String sessionId, SDPAPIForm apiForm) throws Exception {

        try {
            long currentTime = new Long(System.currentTimeMillis());
            DataObject chatObj = DataAccess.constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            // The stored status starts as "unpicked", while the in-memory map entry starts as
            // "New".
            chatRow.set("STATUS", getChatStatusID("unpicked")); // No I18N
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID", userId);
            // Both null and -1 mean no site, and SITEID is left unset.
            if (siteId != null && siteId != -1) {
                chatRow.set("SITEID", siteId);
            }
            chatObj.addRow(chatRow);

            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            userStatus.set("STATUS", "active");
            // The user row, message row and request map reuse the chat's ID from the same
            // DataObject, so all of them are saved in the one add below.
            userStatus.set("CHATID", chatRow.get("ID"));
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);
            // The opening message is optional. Without it, no Chat_Info row is created.
            if (obj.has("message")) {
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
            // A request link takes precedence, and "group" is ignored whenever "request" is
            // present. A non-numeric value throws and makes the method return null.
            if (obj.has("request")) {
                Row map = new Row("ChatRequestMap");
                map.set("CHATID", chatRow.get("ID"));
                map.set("REQUESTID", new Long(obj.getString("request")));
                chatObj.addRow(map);
            } else if (obj.has("group")) {
                chatRow.set("GROUPID", new Long(obj.getString("group")));
            }
            DataAccess.add(chatObj);
            Long chatid = (Long) chatRow.get("ID");
            // The chat is registered in memory and announced only after the database add succeeds.
            // A failed add leaves no map entry and sends no notification.
            this.addChatMap(userId, chatid);
            this.intimateNewChat(userId, chatid, chatObj, sessionId, apiForm);
            JSONObject timeObj = new JSONObject();
            // Each field reads the clock again, so value, display_value and formatted_value can
            // differ by a few milliseconds.
            timeObj.put("value", new Long(System.currentTimeMillis()));
            timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()), "-"));
            timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, new Long(System.currentTimeMillis())));
            JSONObject chat_json = new JSONObject().put("id", chatid.toString()).put("server_time", timeObj).put("welcome_message", this.getChatWelcomeMessage());
            if (obj.has("request")) {
                chat_json.put("request_id", new Long(obj.getString("request")));
            }
            return chat_json;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }

        return null;

    }

    /**
     * Returns false if any step throws, but steps already done are not undone. updateChatStatus
     * swallows its own errors, so a failed status update never reaches this catch.
     */
    private boolean acceptChat(Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        try {
            logger.log(Level.INFO, "user::::" + userId + " accepting the chat :::: " + chatId);

            updateChatStatus(chatId, "Running");

            addChatUser(userId, chatId, "active");

            updateChatMap(chatId, userId, "Running");

            //intimating others
            intimateAcceptChat(userId, chatId, apiForm);
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Does nothing when the chat row is missing. Errors are logged, not rethrown, despite the
     * throws clause.
     */
    private void updateChatStatus(Long chatId, String status) throws Exception {

        try {
            long currentTime = new Long(System.currentTimeMillis());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatDO = DataAccess.get(sql);

            if (chatDO.isEmpty()) {
                return;
            }
            Row row = chatDO.getRow("Chat");
            row.set("STATUS", this.getChatStatusID(status));
            // Only the exact lowercase "completed" stamps FINISH. Dropped chats, which pass
            // "missed", keep FINISH empty.
            if (status.equals("completed")) {
                row.set("FINISH", currentTime);
            }
            chatDO.updateRow(row);
            DataAccess.update(chatDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }

    }

    /**
     * Always inserts a new row rather than updating one, so a user can end up with several
     * ChatUsers rows for the same chat.
     */
    private void addChatUser(Long userId, Long chatId, String status) throws Exception {
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", userId);
        userStatus.set("STATUS", status);
        userStatus.set("CHATID", chatId);

        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        DataObject obj = DataAccess.constructDataObject();
        obj.addRow(userStatus);
        DataAccess.add(obj);
    }

    private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus) throws Exception {
        DataObject obj = DataAccess.constructDataObject();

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
        // The second clock read is at least the first, so the +1 keeps the second row's TIME
        // strictly later and the two rows never tie on TIME.
        userStatus1.set("TIME", new Long(System.currentTimeMillis()) + 1);
        obj.addRow(userStatus1);
        DataAccess.add(obj);
    }

    /**
     * Types other than text and note store only the Chat_Info row. "message" is read for every
     * type, so a missing one makes the method return null with nothing saved.
     */
    private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId, SDPAPIForm apiForm, Long server_current_time) throws Exception {

        try {
            boolean isPublicNote = false;
            String mesgType = mesgObj.getString("type");
            DataObject dataObj = DataAccess.constructDataObject();
            Row chatInfoRow = new Row("Chat_Info");
            chatInfoRow.set("CHATID", chatId);
            chatInfoRow.set("TIME", server_current_time);
            chatInfoRow.set("FROMUSER", userId);
            chatInfoRow.set("TYPE", mesgType);
            dataObj.addRow(chatInfoRow);

            //add details for text messages and notes into tables
            if (mesgType.equals("text")) {
                Row mess = new Row("ChatMessages");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                mess.set("MESSAGE", mesgObj.getString("message"));
                dataObj.addRow(mess);
            } else if ("note".equals(mesgType)) {
                Row notes = new Row("ChatNotes");
                notes.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                notes.set("NOTE", mesgObj.getString("message"));
                // Notes default to private, and SHARE becomes "1" only when "public" is true.
                if (mesgObj.has("public")) {
                    isPublicNote = mesgObj.getBoolean("public");
                }
                notes.set("SHARE", !isPublicNote ? "0" : "1");//No I18N
                dataObj.addRow(notes);
            }
            DataAccess.add(dataObj);
            this.intimateChatMessage(userId, chatId, mesgObj.getString("message"), mesgObj.getString("type"), isPublicNote, apiForm, null, server_current_time);

            return (Long) chatInfoRow.get("CHAT_INFOID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unknown actions are refused.
     */
    public boolean checkIsUserPermitted(Long chatId, Long userId, String action) throws Exception {

        // Pickup is allowed only for technicians listed on the pending new-chat notification. Drop
        // is also allowed for active chat users, and pickup falls through to false.
        if ("pickup".equals(action) || "drop".equals(action)) {
            Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
            if (msg != null) {
                ArrayList techList = (msg.getTechList());
                if (techList.contains(userId.toString())) {
                    return true;
                }
            }
            if ("drop".equals(action)) {
                return this.isActiveChatUser(chatId, userId);
            }

        }
        if ("new_message".equals(action)) {
            return this.isActiveChatUser(chatId, userId);
        }
        // Renaming and transferring are limited to active users who are technicians.
        if ("update_title".equals(action) || "transfer".equals(action)) {
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            if ("Technician".equals(userType) && this.isActiveChatUser(chatId, userId)) {
                return true;
            }
        }
        if ("close".equals(action)) {
            return this.isActiveChatUser(chatId, userId);
        }
        if ("create_request".equals(action)) {
            // Admins skip all checks for create_request. close_create_request has no admin bypass.
            if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                return true;
            }
            if (this.isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests",userId)) {
                return true;
            }
            return false;
        }
        if ("close_create_request".equals(action)) {
            if ((this.isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests",userId))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Any failure, including a chat that doesn't exist, makes this return false.
     */
    private boolean setChatTitle(Long chatId, String title) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "TITLE"));
            Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccess.get(sql);

            Row chatRow = chatObj.getFirstRow("Chat");
            chatRow.set("TITLE", title);
            chatObj.updateRow(chatRow);
            DataAccess.update(chatObj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * User ids are stored as strings, matching the string comparison against the notification's
     * tech list. The in-memory status names are capitalised and differ from the names passed to
     * updateChatStatus.
     */
    private void addChatMap(Long userId, Long chatId) {
        HashMap chatMap = new HashMap();
        chatMap.put("status", "New");
        ArrayList chatUsers = new ArrayList();
        chatUsers.add(userId.toString());
        chatMap.put("users", chatUsers);
        chatMap.put("is_tech_chat", false);
        activeChats.put(chatId, chatMap);
    }

    /**
     * Expects an entry already registered for chatId. A null userId or null status skips that part
     * of the update, and users are appended without a duplicate check.
     */
    private void updateChatMap(Long chatId, Long userId, String status) {
        HashMap activeChatMap = activeChats.get(chatId);
        if (userId != null) {
            ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
            activeChatUsers.add(userId.toString());
        }
        if (status != null) {
            activeChatMap.put("status", status);
        }
    }

    public void dropNewChat(Long chatId, Long userId) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " dropping the chat and id:::: " + chatId);
        try {
            this.updateChatStatus(chatId, "missed");
            this.updateChatMap(chatId, null, "Dropped");
            this.moveChatDetails(chatId, userId);
            this.intimateDropChat(chatId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void closeChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " closing the chat and id:::: " + chatId);
        try {
            this.updateChatStatus(chatId, "completed");
            this.moveChatDetails(chatId, userId);
            this.updateChatMap(chatId, null, "Completed");
            this.intimateCloseChat(chatId, userId, apiForm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void transferChat(Long chatId, Long fromUserId, Long toUserId) throws Exception {
        logger.log(Level.INFO, "user::::" + fromUserId + " transferring chat with id:::: " + chatId + " to::::" + toUserId);
        try {
            // Neither side is active after this. The target stays idle until acceptTransferChat
            // makes it active.
            addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
            this.intimateTransferChat(fromUserId, chatId, toUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void acceptTransferChat(Long chatId, Long newTechId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::" + newTechId + " accepting transfer chat with id:::: " + chatId);
        try {
            String techId = this.getChatTechnicianID(chatId);
            // The current technician is removed before the new one is added as active.
            this.removeChatUser(techId, chatId);
            this.addChatUser(newTechId, chatId, "active");
            this.updateChatMap(chatId, newTechId, null);
            this.intimateAcceptTransfer(techId, chatId, newTechId, apiForm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
