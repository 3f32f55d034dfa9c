package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat operations for technicians and requesters. Results go back as JSON with "result" ("success"
 * or "error") and an "operation_message" resource key, and open technician chats are cached per
 * instance in activeChats.
 */
public class ChatUtil {

    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * Keyed by chat id. Each value holds "status", "users" (user ids as strings) and
     * "chat_entity".
     */
    private Map<Long, HashMap> activeChats;

    /**
     * Reuses the open chat on this request in which the requester is still active, or creates one.
     * Every path returns a result and message key rather than throwing for the refusal cases.
     */
    public JSONObject startRequesterChatByTech(Long userId, Long workorderId, String sessionId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        String result = "error";
        String operationMesg = null;
        Long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
        Object userLoginName = ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
        
        // A technician who is the requester of the request cannot start a chat with themselves.
        if(userId.equals(requesterId)) {
            operationMesg = "common.chat.self.chat.error";
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        } else if(userLoginName != null) {
            // The requester's chat setting is bypassed when the requester is also a technician.
            if(isChatEnabled(requesterId, sdUtil.getUserType(requesterId)) || ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId)) {
                DataObject chatEntityObj = null;
                Long chatId = null;
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                Join requestJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                sql.addJoin(chatUsersJoin);
                sql.addJoin(requestJoin);
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

                ArrayList chatUsers = new ArrayList();
                chatUsers.add(userId);
                chatUsers.add(requesterId);
                
                ArrayList chatStatus = new ArrayList();
                // Status ids are passed as strings, so both "ongoing" and "unpicked" chats count
                // as open and get reused.
                chatStatus.add(getChatStatusID("ongoing").toString());
                chatStatus.add(getChatStatusID("unpicked").toString());
                
                Criteria entityCrit = new Criteria(new Column("ChatRequestMap", "REQUESTID"), workorderId, 0);
                Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), chatStatus.toArray(), 8);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), requesterId, 0);
                // The requester's ChatUsers row must be "active", so a chat the requester has left
                // is not reused.
                userCrit = userCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 0));
                sql.setCriteria(entityCrit.and(statusCrit).and(finishCrit).and(userCrit));
                chatEntityObj = DataAccessUtil.getInstance().get(sql);
                // A null result and a result without Chat rows are treated alike, and a new chat
                // is created.
                if(chatEntityObj == null || !chatEntityObj.containsTable("Chat")) {
                    chatEntityObj = addNewRequesterChatByTech(userId, workorderId);
                }
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long)chatRow.get("ID");
                ArrayList<Long> list = getChatUsers(chatId);
                // A chat with a single participant is reported as already existing for the
                // requester and is not joined.
                if(list != null && list.size() == 1) {
                    operationMesg = "chat.requester.chat.exist";
                    returnObj.put("result", "error");
                    returnObj.put("operation_message", operationMesg);
                    return returnObj;
                } else if(list != null && !list.contains(userId.toString())) {
                    operationMesg = "chat.tech.chat.exist";
                    returnObj.put("result", "error");
                    returnObj.put("operation_message", operationMesg);
                    return returnObj;
                }
                // Only the starting technician gets the "my_new_chat" push. The requester is not
                // notified here.
                if(chatId != null) {
                    Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
                    NotificationServlet.sendUserMessage(userId.toString(), mesg);
                    result = "success";
                    operationMesg = "api.chat.add.success";
                    returnObj.put("id", chatId.toString());
                    returnObj.put("result", result);
                    returnObj.put("operation_message", operationMesg);
                } 
            } else {
                operationMesg = "api.chat.user.chat.disabled.message";
                returnObj.put("result", result);
                returnObj.put("operation_message", operationMesg);
            }
        } else {
            operationMesg = "common.chat.no.login.exists";
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        }
        return returnObj;
    }

    /**
     * Creates a technician chat with both users active in one add call. Failures are only printed,
     * so the caller gets null if construction failed, or the unsaved object if the add failed.
     */
    private DataObject addNewTechChat(Long userId, Long toUserId) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " trying to chat with user:::: " + toUserId);
        DataObject chatObj = null;
        try {
            long currentTime = new Long(System.currentTimeMillis());
            chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            chatRow.set("STATUS", getChatStatusID("ongoing"));
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID", userId);  //senderId
            chatRow.set("LAST_MESG_TIME", currentTime);  //last message time.
            chatRow.set("CHAT_ENTITY", getChatEntityNumber("technician_chat"));  //chat entity.
            chatObj.addRow(chatRow);

            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);  //userId
            userStatus.set("STATUS", "active");
            userStatus.set("CHATID", chatRow.get("ID"));    //Long chatId
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);

            Row userStatus2 = new Row("ChatUsers");
            userStatus2.set("USERID", toUserId);  //userId
            userStatus2.set("STATUS", "active");
            userStatus2.set("CHATID", chatRow.get("ID"));    //Long chatId
            // Keeps the two join times distinct, with the initiator one millisecond earlier.
            userStatus2.set("TIME", currentTime+1);
            chatObj.addRow(userStatus2);

            chatObj = DataAccessUtil.getInstance().add(chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatObj;
    }
    
    //start a new chat between the tech and other tech
    public JSONObject startTechChat(JSONObject inputObj, Long userId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long technicianId = inputObj.getLong("technician");
        Long chatId = null;
        String result = "error";
        String operationMesg = null;
        Integer chat_entity = 0;
        if(!technicianId.toString().equals(userId.toString())) {
            boolean tech_chat_exists = false;
            ArrayList techList = new ArrayList();
            techList.add(userId);
            techList.add(technicianId);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            Join joinChatUser = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            sql.addJoin(joinChatUser);
            sql.addSelectColumn(Column.getColumn("Chat", "*"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), 0);
            Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), 8);
            sql.setCriteria(chatCrit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            // Each chat's ChatUsers rows are filtered in memory by CHATID to rebuild its
            // participant list.
            if(chatObj.containsTable("Chat")) {
                Iterator chatItr = chatObj.getRows("Chat");
                while(chatItr.hasNext()) {
                    Row chatRow = (Row)chatItr.next();
                    chatId = (Long)chatRow.get("ID");

                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chatId, 0);
                    Iterator chatUsersItr = chatObj.getRows("ChatUsers", crit);

                    ArrayList list = new ArrayList();
                    while(chatUsersItr.hasNext()) {
                        Row chatUserRow = (Row)chatUsersItr.next();
                        Long techId = (Long)chatUserRow.get("USERID");
                        list.add(techId);
                    }
                    if(list.contains(userId) && list.contains(technicianId)) {
                        tech_chat_exists = true;
                        // The existing chat's entity is kept so the cached map entry describes
                        // this chat.
                        chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
                        break;
                    }
                }
            } 

            if(tech_chat_exists == false) {
                DataObject techChatObj = addNewTechChat(userId, technicianId);
                Row techChatRow = techChatObj.getRow("Chat");
                chatId = (Long)techChatRow.get("ID");
                chat_entity = (Integer)techChatRow.get("CHAT_ENTITY");
            }
        } else {
            operationMesg = "sdp.common.operation.autherror";
        }
        // On success the chat is cached in activeChats, added to the session list and pushed to
        // the starting user. This runs for both reused and new chats.
        if(chatId != null) {
            result = "success";
            operationMesg = "api.chat.add.success";
            ArrayList list = new ArrayList();
            list.add(userId.toString());
            list.add(technicianId.toString());
            addTechChatMap(chatId, list, getChatEntityString(chat_entity));
            returnObj.put("id", chatId.toString());
            addTechChatsIntoSession(apiForm, chatId);
            Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);
        }
        returnObj.put("result", result);
        returnObj.put("operation_message", operationMesg);
        return returnObj;
    }

    /**
     * Replaces any earlier entry for the same chat id, always with status "Running".
     */
    private void addTechChatMap(Long chatId, ArrayList chatUsers, String chatEntity) {
        HashMap chatMap = new HashMap();
        chatMap.put("status", "Running");
        chatMap.put("users", chatUsers);
        chatMap.put("chat_entity", chatEntity);
        activeChats.put(chatId, chatMap);
    }

    public JSONArray getUserRecentChats(Long userId, JSONObject listInfoJson) throws Exception {
        return getUserChatHistory(userId, listInfoJson, false, false);
    }

    /**
     * Counts a chat once per recipient. Further messages in a chat already in chat_array neither
     * add a Chat_Notifications row nor raise the count.
     */
    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        JSONObject chatJSON = null;
        try {
            HashMap chatNotifMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            if (chatNotifMap != null) {
                chatJSON = (JSONObject) chatNotifMap.get(toUserId);
            }
            // With no cached entry for the user, the count is computed and the cache read again. A
            // still missing entry throws, and the error is only printed.
            if (chatJSON == null) {
                TechnicianSpaceUtil.getInstance().getChatNotificationCount(toUserId);
                chatNotifMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
                chatJSON = (JSONObject) chatNotifMap.get(toUserId);
            }
            JSONArray chatArray = (JSONArray) chatJSON.get("chat_array");
            boolean chat_id_exists = isChatIdExists(chatId, chatArray);
            if (!chat_id_exists) {
                // The row is stored before the cache changes. If the store fails it is only
                // printed, and the cached count still goes up.
                addChatNotification(fromUserId, toUserId, chatId);
                Integer count = (Integer) chatJSON.get("count");
                count = count + 1;
                chatArray.put(chatId);
                chatJSON.put("count", count);
                chatJSON.put("chat_array", chatArray);
                chatNotifMap.put(toUserId, chatJSON);
                ArrayList list = new ArrayList(1);
                list.add("Chat_Notifications");
                CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifMap, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by string form. Every element must be a Long, or the cast throws.
     */
    private boolean isChatIdExists(Long chatId, JSONArray chatArray) throws Exception {
        boolean value = false;
        int len = chatArray.length();
        for(int i = 0; i < len; i++) {
            Long id = (Long)chatArray.get(i);
            if(chatId.toString().equals(id.toString())) {
                value = true;
                break;
            }
        }
        return value;
    }

    private void addChatNotification(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        try {
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Chat_Notifications");
            row.set("CHATID", chatId);
            row.set("FROM_USER", fromUserId);
            row.set("TO_USER", toUserId);
            chatObj.addRow(row);
            ResourcesUtil.getInstance().add(chatObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //user accessing this chat . so set the notification row as read ie. by deleting.
    private void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
        try {
            HashMap chatNotifUserMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            JSONObject chatNotifJSON = null;
            if(chatNotifUserMap != null) {
                chatNotifJSON = (JSONObject)chatNotifUserMap.get(userId);
            }
            if(chatNotifJSON == null) {
                TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
                chatNotifUserMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
                chatNotifJSON = (JSONObject)chatNotifUserMap.get(userId);
            }
            // Nothing happens if the chat is not in the user's chat_array.
            if(chatNotifJSON != null && chatNotifJSON.has("count") && chatNotifJSON.has("chat_array")) {
                JSONArray chatArray = (JSONArray)chatNotifJSON.get("chat_array");
                int len = chatArray.length();
                for(int i=0;i<len;i++) {
                    Long arrayChatId = (Long)chatArray.get(i);
                    if(chatId.toString().equals(arrayChatId.toString())) {
                        Integer chatCount = chatNotifJSON.getInt("count");
                        if (chatCount > 0) {
                            chatCount = chatCount - 1;
                        }
                        chatNotifJSON.put("count", chatCount);
                        chatNotifJSON.put("chat_array", chatArray);
                        chatNotifUserMap.put(userId, chatNotifJSON);
                        ArrayList list = new ArrayList(1);
                        list.add("Chat_Notifications");
                        CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap, list);
                        deleteChatNotifRows(chatId, userId);
                        JSONObject chatObj = new JSONObject();
                        chatObj.put("chatcount", Integer.toString(chatCount));
                        chatObj.put("portalid", MDHThreadLocal.getHelpdesk());
                        // Payload example: {"chatcount":"2","portalid":...}, sent only to this
                        // user.
                        Message chatCountMesg = new Message(chatObj.toString(), 0L, "chat", "chat", "chat_notification", userId.toString());
                        NotificationServlet.sendUserMessage(userId.toString(), chatCountMesg);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception when updating user chat notification count" +userId,e);
        }
    }

    /**
     * Deletes only rows for this chat addressed to this user. Errors are logged without the
     * exception.
     */
    private void deleteChatNotifRows(Long chatId, Long toUserId) throws Exception {
        try {
            Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), chatId, 0);
            del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), toUserId, 0));
            ResourcesUtil.getInstance().delete(del_crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while deleting chatNotifications Rows");
        }
    }

    /**
     * Session list of technician chat ids without duplicates. The attribute is set again so a
     * newly created list is stored.
     */
    private void addTechChatsIntoSession(SDPAPIForm apiForm, Long chatId) throws Exception {
        HttpSession session = apiForm.getHttpWrapper().getSession();
        ArrayList chatList = (ArrayList)session.getAttribute("USER_TECH_CHATS");
        if(chatList == null) {
            chatList = new ArrayList();
            chatList.add(chatId);
        } else if(!chatList.contains(chatId)){
            chatList.add(chatId);
        }
        session.setAttribute("USER_TECH_CHATS", chatList);
    }

    /**
     * Chats between technicians follow the technician-chat setting, but "remove_chat" is still
     * allowed when that setting is off. Requesters need both the global requester setting and
     * their user group. Technicians in a requester chat pass if their own setting allows it or the
     * chat entity is "tech_req_chat".
     */
    public boolean isChatOperationEnabled(Long chatId, Long userId, String userType, String action) throws Exception {
        boolean is_tech_chat = isChatForTechnicians(chatId);
        if(is_tech_chat) {
            boolean isTechChatEnabled = isTechnicianChatEnabled();
            if(isTechChatEnabled) {
                return true;
            } else {
                if("remove_chat".equals(action)) {
                    return true;
                }
                return false;
            }
        } else if("Requester".equals(userType)) {
            boolean isReqChatEnabled = isRequesterChatEnabled();
            if(isReqChatEnabled) {
                return isChatEnabledForUserGroup(userId);
            }
            return false;
        } else {
            boolean isTechReqChatEnabled = isRequeterChatEnabledForTech(userId);
            return isTechReqChatEnabled || "tech_req_chat".equals(getChatEntityType(chatId));
        }
    }

    /**
     * Ids must be numeric strings. On any error the scan stops and the techs found online so far
     * are returned.
     */
    private ArrayList filterOfflineTechs(ArrayList techList) throws Exception {
        ArrayList newTechList = new ArrayList();
        try {
            int len = techList.size();
            for(int j=0;j<len;j++){
                String techId = (String)techList.get(j);
                boolean isOnline = techUtil.isTechnicianOnline(new Long(techId), "Technician");
                if(isOnline) {
                    newTechList.add(techId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTechList;
    }

    /**
     * Needs at least one message, since the first message gives the created time, and org.json
     * throws on an empty array. Example createddate: "05 Mar 2021, 14:07:09".
     */
    public JSONObject getChatRequestInfo(Long chatId, Long userId) throws Exception {
        JSONObject returnObj = new JSONObject();
        String chatStatus = getChatStatus(chatId);
        JSONObject chatObj = getChatInformation(0,0,chatId.toString(), "A",null, null);
        JSONArray messages = chatObj.getJSONArray("messages");
        Long created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        String chat_requesterId = getChatRequesterID(chatId);
        String woDesc = getWODescriptionContent(messages, true, userId);
        String userName = "";
        // Without a requester id the name stays empty, giving a subject such as "Chat #42 from ".
        if (chat_requesterId != null) {
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        }
        returnObj.put("requester", userName);
        returnObj.put("requester_id", chat_requesterId);
        returnObj.put("subject", "Chat #"+chatId+" from "+userName);
        returnObj.put("description", woDesc);
        returnObj.put("chat_type", chatStatus);
        if(created_time != null) {
            returnObj.put("createddate", DateTime.longdateToString(created_time, "dd MMM yyyy, HH:mm:ss"));
        }
        return returnObj;
    }

    /**
     * Open chats read the transcript, where "time" is a plain number. Completed or Dropped chats
     * read the chat information, where "time" is an object with "value".
     */
    public Long getChatCreatedTime(Long chatId) throws Exception {
        Long created_time = null;
        String chatStatus = getChatStatus(chatId);
        JSONArray messages = new JSONArray();
        if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)) {
            messages = getMesgTransJSON(chatId);
            created_time = messages.getJSONObject(0).getLong("time");
        } else {
            JSONObject chatObj = getChatInformation(0,0,chatId.toString(), "A",null, null);
            messages = chatObj.getJSONArray("messages");
            created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        }
        return created_time;
    }

    //filter tech from exclude or include group.
    private ArrayList filterExcludeOrIncludeGroupTechs(ArrayList techList, Long groupId) throws Exception {
        try {
            ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
            String crit = getChatCriteria();
            if(excludeOrIncludeGroupList.contains(groupId) && crit.equals("EXCLUDE")) {
                int len = techList.size();
                // walk backwards so removals do not shift the entries still to be checked
                for(int j=len-1;j>=0;j--){
                    String techId = (String)techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)) {
                        techList.remove(techId);
                    }
                }
            }
            if(!excludeOrIncludeGroupList.contains(groupId) && crit.equals("INCLUDE")) {
                int len = techList.size();
                for(int j=len-1;j>=0;j--){
                    String techId = (String)techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)) {
                        techList.remove(techId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techList;
    }

    /**
     * Summary of the last message. "type" is left out when null.
     */
    private JSONObject getLastMesgInfoObject(Long userId, Long currentTime, String trimmed_content, String type) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("sender", userId)
        .put("time", currentTime)
        .put("msg", trimmed_content);
        if(type != null) {
            obj.put("type", type);
        }
        return obj;
    }
}
