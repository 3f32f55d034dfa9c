package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

    //Map structure
//    activeChats(Long chatId-HashMap)
//    HashMap(chatDetails)
//    {
//      "status"(String)-running/closed,
//      "users"(ArrayList)-"1","2","3"...,
//      "chat_entity"(String),
//      "chat_entityid"(Long)
//    }
    private Map<Long, HashMap> activeChats;


    private String getLastMesgString(String last_mesg_json, Long userId, String chat_entity_str) throws Exception {
        JSONObject last_mesg_obj = new JSONObject(last_mesg_json);
        String last_chat_mesg = "";
        // The JSON must carry "sender". A "type" key marks an attachment, and otherwise "msg"
        // holds the text.
        Long lastChatUserId = last_mesg_obj.getLong("sender");
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        if (last_mesg_obj.has("type")) {
            // Ids are compared as strings so that equal values match even when the Long objects
            // are different instances.
            if (userId.toString().equals(lastChatUserId.toString())) {
                last_chat_mesg = bnd.getString("chat.attachment.added.by.me");
            } else {
                String userName = sdUtil.getUserName(lastChatUserId);
                Object[] userNameArray = {userName};
                MessageFormat mf = new MessageFormat(bnd.getString("chat.attachment.added.by.user"));
                last_chat_mesg = mf.format(userNameArray);
            }
            return last_chat_mesg;
        } else {
            last_chat_mesg = last_mesg_obj.getString("msg");
            // In requester and technician chats, a message from the other party is shown without a
            // name prefix. Every other case gets "You :text" or "<sender name> :text".
            if (("requester_chat".equals(chat_entity_str) || "technician_chat".equals(chat_entity_str)) && !userId.toString().equals(lastChatUserId.toString())) {
                return last_chat_mesg;
            } else {
                String userName = bnd.getString("sdp.common.you");
                if (!userId.toString().equals(lastChatUserId.toString())) {
                    userName = sdUtil.getUserName(lastChatUserId);
                }
                last_chat_mesg = userName + " :" + last_chat_mesg;
                return last_chat_mesg;
            }
        }
    }

    private Integer getChatEntityNumber(String entity) {
    	// Unknown entities map to -1. No entity uses 3. "ziabot_chat" alone is matched ignoring
    	// case.
    	Integer value = -1;
    	if ("requester_chat".equals(entity)) {
    		value = 0;
    	} else if ("technician_chat".equals(entity)) {
    		value = 1;
    	} else if ("support_group_chat".equals(entity)) {
    		value = 2;
    	}else if("collaborators_chat".equals(entity)) {
    		value = 4;
		}else if("fluid_group_chat".equals(entity)){
    		value = 5;
		}else if("ziabot_chat".equalsIgnoreCase(entity)){
			value = 6;
		}else if("tech_req_chat".equals(entity)){
			value = 7;
		}
    	return value;
    }

	public Integer getZiaChatEntity(){
		return getChatEntityNumber("ziabot_chat");
	}

    /**
     * Reverse of getChatEntityNumber. Unknown values, including 3 and -1, give null. A null
     * valueId throws on unboxing.
     */
    private String getChatEntityString(Integer valueId) {
    	String entity_name = null;
    	if (valueId == 0) {
    		entity_name = "requester_chat";
    	} else if (valueId == 1) {
    		entity_name = "technician_chat";
    	} else if (valueId == 2) {
    		entity_name = "support_group_chat";
    	}else if(valueId == 4) {
    		entity_name = "collaborators_chat";
    	}else if(valueId == 5){
    		entity_name = "fluid_group_chat";
		}else if(valueId ==6){
			entity_name = "ziabot_chat";
		}else if(valueId == 7){
    		entity_name = "tech_req_chat";
		}
    	return entity_name;
    }


    /*    All the chats for a particular entity
     1. Find for an ongoing chat for that entity. If there is no ongoing chat, Start a new chat
     2. For a collaborators chat, add the user to chat users if not there
     3. Start the chat and send the chatId to the client
     */
    public JSONObject startEntityChat(Long entityId, String entity, Long userId, SDPAPIForm apiForm, Long newUserId,JSONArray selectiveTechs,String reqChatTitle) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long chatId = null;
        String result = "error";
        String operationMesg = null;
        try {
            DataObject chatEntityObj = null;
            ArrayList chatUsersList = new ArrayList();
            boolean is_chat_exists = true;
            boolean is_new_user_added = false;
            // A fluid group chat is never reused. chatEntityObj stays null here, so the check
            // below always creates a new chat.
            if("fluid_group_chat".equals(entity)){
                ArrayList activeChatUsers = new ArrayList();
            }else {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat", "ChatUsers",
                        new String[]{"ID"}, new String[]{"CHATID"}, 1);
                sql.addJoin(chatUsersJoin);
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

                Integer entityNumber = getChatEntityNumber(entity);
                Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);

                sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));


                chatEntityObj = DataAccessUtil.getInstance().get(sql);
            }

            if (chatEntityObj == null || !chatEntityObj.containsTable("Chat")) {
                //Chat not started for this entity.
                chatEntityObj = addNewEntityChat(userId, entityId, entity, newUserId,selectiveTechs,reqChatTitle);
                is_chat_exists = false;
            }

            // If addNewEntityChat failed, this throws and the catch below swallows it. The
            // returned object then has no "result" or "operation_message", because those are put
            // only at the end.
            Row chatRow = chatEntityObj.getRow("Chat");
            chatId = (Long) chatRow.get("ID");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");

            if (chatId != null) {
                result = "success";
                operationMesg = "api.chat.add.success";

                //Getting UserId of current chat users
                Iterator chatUsersItr = chatEntityObj.getRows("ChatUsers");
                Row chatUsersRow = null;
                while (chatUsersItr.hasNext()) {
                    chatUsersRow = (Row) chatUsersItr.next();
                    Long techId = (Long) chatUsersRow.get("USERID");
                    chatUsersList.add(techId.toString());
                }

                //adding user to chat
                if("collaborators_chat".equals(entity) && !chatUsersList.contains(userId.toString())){
                    // Only collaborator chats add the requesting user. Other entity chats rely on
                    // the members set when the chat was created.
                    addChatUser(userId, chatId, "active");
                    chatUsersList.add(userId.toString());
                    is_new_user_added = true;
                }



                // Users are kept as strings, matching the toString checks used throughout.
                addChatEntityMap(chatId, chatUsersList, getChatEntityString(chat_entity), entityId);

                returnObj.put("id", chatId.toString());

                //adding chatId into technician session to track the presence
                addTechChatsIntoSession(apiForm, chatId);
				Message mesg = new Message("",5000L,userId.toString(),"chat","my_new_chat",chatId.toString());
				NotificationServlet.sendUserMessage(userId.toString(), mesg);
                if("collaborators_chat".equals(entity)){
                    ArrayList techsNotInChat = new ArrayList();
                    Hashtable allCollaborators = getCollaboratorsList(entityId);
                    // Collaborators watching the request but not yet in the chat get a separate
                    // notice from the members already in it.
                    for (Object techId : allCollaborators.keySet()) {
                        if (!chatUsersList.contains(techId.toString())) {
                            techsNotInChat.add(techId.toString());
                        }
                    }
					//Notifies the collaborators who are not in the chat
                    Message collaborators_not_in_chat_mesg = new Message(entityId.toString(),5000L,userId.toString(),"chat","collaborators_not_active_in_chat",chatId.toString());
                    NotificationServlet.sendUserMessage(techsNotInChat,collaborators_not_in_chat_mesg);
                    Message collaborators_mesg = new Message(entityId.toString(),5000L,userId.toString(),"chat","quick_chat_started",chatId.toString());
                    NotificationServlet.sendUserMessage(chatUsersList, collaborators_mesg);
                }
                // A fluid group chat is announced only when it was just created. A reused chat of
                // another type only announces the newly added user.
                if("fluid_group_chat".equals(entity) && !is_chat_exists){
                    intimateNewEntityChat(userId,chatId);
                }
                if(is_new_user_added){
                    intimateUserJoinedMessage(chatId,userId);
                }

            }
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    private DataObject addNewEntityChat(Long userId, Long entityId, String entity, Long newUserId,JSONArray selectiveTechs,String reqChatTitle) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " trying to start the " + entity + " for the entity:::: " + entityId);
        DataObject chatObj = null;
        try {
            long currentTime = new Long(System.currentTimeMillis());
            Row chatRow = null;
            chatObj = DataAccessUtil.getInstance().constructDataObject();
            Hashtable chatEntityTechs = new Hashtable();
            String title = null;

            if ("support_group_chat".equals(entity)) {
                chatEntityTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(entityId.toString());
                // The queue row must exist in the cache, otherwise queueRow.get throws. The title
                // is "QueueName" or "QueueName, SiteName".
                DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
                Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), entityId, 0);
                Row queueRow = queueObj.getRow("QueueDefinition", crit);
                Long siteId = (Long) queueRow.get("SITEID");
                title = (String) queueRow.get("QUEUENAME");

                if (siteId != null) {
                    title = title + ", " + sdUtil.getSiteName(siteId);
                }
            }
            else if("collaborators_chat".equals(entity)){

				Hashtable collaborators = new Hashtable();
                int len = selectiveTechs.length();
                for(int i=0;i<len;i++){
                    // The Long "id" is the key, because the login check below looks technicians up
                    // by Long. selectiveTechs must not be null for collaborator chats.
                    collaborators.put(selectiveTechs.getJSONObject(i).getLong("id"),selectiveTechs.getJSONObject(i).get("id").toString());
                }

                chatEntityTechs = collaborators;
                title = reqChatTitle;
            }

            else if("fluid_group_chat".equals(entity)){
                // Hashtable rejects null keys and values, so newUserId must not be null for a
                // fluid group chat.
                chatEntityTechs.put(newUserId,newUserId);
                title = sdUtil.getUserName(newUserId);

                //Getting existing chat users of that entity
                ArrayList chatUsers = getChatUsers(entityId);
                int len = chatUsers.size();
                for(int i=0;i<len;i++){
                    Long techId = new Long((String)chatUsers.get(i));
                    title = title+ ","+sdUtil.getUserName(techId);
                    chatEntityTechs.put(techId,techId);
                }
                // Nulling entityId leaves CHAT_ENTITYID unset for a fluid group chat, so the
                // lookup by entity id never finds it and each start creates a new chat.
                // getChatUsers above still receives the original id.
                entityId = null;
            }

            //Setting the title for the chat
            int chattitle_len = title.length();
            // Titles of 250 characters or more are cut to their first 248 (a 300-character title
            // becomes 248 characters, a 249-character one is kept). A null title, e.g. for
            // technician_chat, throws here and the outer catch returns a data object with no Chat
            // row.
            if( chattitle_len >= 250){
                title = title.substring(0,248);
            }

            //Adding new chat
            chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            chatRow.set("STATUS", getChatStatusID("ongoing"));
            chatRow.set("TITLE", title);
            chatRow.set("SENDERID", userId);
            chatRow.set("LAST_MESG_TIME", currentTime);
            chatRow.set("CHAT_ENTITY", getChatEntityNumber(entity));
            if (entityId != null) {
                chatRow.set("CHAT_ENTITYID", entityId);
            }
            chatObj.addRow(chatRow);

            //Adding users into ChatUsers table  --- By default adding all the technicians of the entity
            //who have a login into the new chat

            Iterator iter = chatEntityTechs.keySet().iterator();
            LinkedHashMap loginExistsTechMap = sdUtil.getLoginExistsTechnicians();
            while (iter.hasNext()) {
                Long techId = (Long) iter.next();
                if (loginExistsTechMap.containsKey(techId)) {
                    Row userStatus = new Row("ChatUsers");
                    userStatus.set("USERID", techId);
                    userStatus.set("STATUS", "active");
                    userStatus.set("CHATID", chatRow.get("ID"));
                    userStatus.set("TIME", new Long(System.currentTimeMillis()));
                    chatObj.addRow(userStatus);
                }
            }
            // The caller reads the Chat ID and ChatUsers rows from the returned object, so it
            // replaces the local one.
            chatObj = DataAccessUtil.getInstance().add(chatObj);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }


    private String getChatTitleForSupportGroupChat(Long groupId,String title) throws Exception{
        try {
            DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            Row queueRow = queueObj.getRow("QueueDefinition", crit);
            // If the queue is not found or the lookup fails, the title passed in is returned
            // unchanged.
            if(queueRow != null) {
                title = (String) queueRow.get("QUEUENAME");
                Long siteId = (Long) queueRow.get("SITEID");
                if (siteId != null) {
                    title = title + ", " + sdUtil.getSiteName(siteId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return title;
    }




        /*adding chat details into the list of chat activities
         * DS:
         * activeChats(Long chatId-HashMap)
         *
         * HashMap(chatDetails)
         * {
         *   "status"(String)-running/closed,
         *   "users"(ArrayList)-"1","2","3"...,
         *   "chat_entity"(String),
         *   "chat_entityid"(Long)
         * }
         * */

    private void addChatEntityMap(Long chatId, ArrayList chatUsers, String chatEntity, Long entityId) {
        // Replaces any existing entry for chatId. The users list is stored by reference, so
        // removing users from the map's list edits this same list.
        HashMap chatMap = new HashMap();
        chatMap.put("status", "Running");
        chatMap.put("users", chatUsers);
        chatMap.put("chat_entity",chatEntity);
        chatMap.put("chat_entityid",entityId);
        activeChats.put(chatId, chatMap);
    }

    public String getChatEntityType(Long chatId){
        String entity_type = null;
        // chatId must be in activeChats, otherwise chatMap is null and this throws.
        HashMap chatMap = activeChats.get(chatId);
        if(chatMap.containsKey("chat_entity")){
            entity_type = (String) chatMap.get("chat_entity");
        }
        return entity_type;
    }

    private Long getChatEntityId(Long chatId){
        Long chat_entityId = null;
        HashMap chatMap = activeChats.get(chatId);
        if(chatMap.containsKey("chat_entityid")){
            chat_entityId = (Long) chatMap.get("chat_entityid");
        }
        return chat_entityId;
    }

    private boolean isChatForTechnicians(Integer chat_entity){
        // Positive values other than 6 (ziabot) and 7 (tech_req) count as technician chats.
        // Requester chats (0) and unknown entities (-1) do not.
        if(chat_entity > 0 && chat_entity != 6 && chat_entity != 7){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Reads the cached entity string, so chatId must be in activeChats, or chatMap.get throws.
     */
    public boolean isChatForTechnicians(Long chatId){
    	HashMap chatMap = activeChats.get(chatId);
		String chat_entity = (String) chatMap.get("chat_entity");
		if("technician_chat".equals(chat_entity) || "support_group_chat".equals(chat_entity)||
                "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)){
			return true;
		}else{
			return false;
		}
	}

    /*returns whether user is permitted in that entity
     * @entity type of the entity
     * @userId technician/requester Id
     * @entityId ID of the entity like ticketId, userId
     * */

    public boolean isUserPermittedInEntity(String entity, Long userId, Long entityId) throws Exception {
        ArrayList userEntityList = new ArrayList();
        if ("support_group_chat".equals(entity)) {
            userEntityList = sdUtil.getGroupsForTechnician(userId);

        } else if ("collaborators_chat".equals(entity)) {
            Hashtable collaborators = getCollaboratorsList(entityId);
            int size = collaborators.size();
            // With one collaborator or none, this falls through to the empty userEntityList and
            // returns false. Any entity type not listed here also returns false.
            if (size > 1) {
                return collaborators.containsKey(userId);
            }
        } else if("fluid_group_chat".equals(entity)){
            ArrayList chatUsersList = getChatUsers(entityId);
            return chatUsersList.contains(userId.toString());
        }
        return userEntityList.contains(entityId);
    }

    private Hashtable getCollaboratorsList(Long woId) throws Exception {
        Hashtable collaborators = new Hashtable();
        // Collaborators are the listeners on the channel "request##<woId>". Each listener must be
        // a numeric string, stored as a Long key with its string form as the value.
        Channel channel = notifUtil.getChannel("request##" + woId.toString());
        if (channel != null) {
            Object[] channelListeners = channel.getUsers();
            for (Object user : channelListeners) {
                String userId = (String) user;
                collaborators.put(new Long(userId), userId);
            }
        }
        return collaborators;
    }

    private DataObject getChatEntityDataObject(String entity, Long entityId) throws Exception{
        logger.log(Level.INFO,"getting chat type dataobject for the type::: "+entity+" and entityId:::"+entityId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
        Join chatUsersJoin = new Join("Chat", "ChatUsers",
                new String[]{"ID"}, new String[]{"CHATID"}, 1);
        sql.addJoin(chatUsersJoin);
        sql.addSelectColumn(Column.getColumn("Chat", "*"));
        sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

        Integer entityNumber = getChatEntityNumber(entity);
        Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
        Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
        Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);

        sql.setCriteria(chatTypeCrit.and(entityCrit));
        // This second setCriteria replaces the first one, so only chats without a FINISH value are
        // returned.
        sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));

        DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
        return chatEntityObj;
    }

    public Long addNewUserToChatEntity(String entity, Long entityId, Long userId,Long loggedInUserId) throws Exception{
        ArrayList usersList = new ArrayList();
        usersList.add(userId);
        return addNewUsersToChatEntity(entity,entityId,usersList,loggedInUserId);
    }

    public Long addNewUsersToChatEntity(String entity, Long entityId, ArrayList usersList,Long loggedInUserId) throws Exception{
        Long chatId = null;
        try {
            logger.log(Level.INFO, "adding users to the chat type::: " + entity + "  and entity id::: " + entityId + " and users list::: " + usersList);
            DataObject chatEntityObj = getChatEntityDataObject(entity, entityId);
            // Returns null when the entity has no ongoing chat. usersList must hold Long values.
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long) chatRow.get("ID");
                int len = usersList.size();
                // With no acting user given, the system user is named as the one who added the
                // members.
                if(loggedInUserId == null){
                    loggedInUserId = sdUtil.getSystemUser();
                }

                for (int i = 0; i < len; i++) {
                    Long userId = (Long) usersList.get(i);
                    Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
                    Row userRow = chatEntityObj.getRow("ChatUsers", userCrit);
                    // Users already in ChatUsers are skipped, so repeated or duplicate ids add no
                    // second row.
                    if (userRow == null) {
                        Row userStatus = new Row("ChatUsers");
                        userStatus.set("USERID", userId);
                        userStatus.set("STATUS", "active");
                        userStatus.set("CHATID", chatId);
                        userStatus.set("TIME", new Long(System.currentTimeMillis()));
                        chatEntityObj.addRow(userStatus);
                        // The in-memory map and the member-added notice apply only to chats
                        // already in activeChats. Others change only in the database, on the
                        // update below.
                        if(activeChats.containsKey(chatId)){
                            updateChatMap(chatId,userId,null,null);
                            intimateAddRemoveMember(chatId,loggedInUserId,userId,"new_member_added");
                        }
                    }

                }
                DataAccessUtil.getInstance().update(chatEntityObj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatId;
    }

    public void delUserFromChatEntity(String entity, Long entityId, Long userId) throws Exception{
        ArrayList usersList = new ArrayList();
        usersList.add(userId);
        delUsersFromChatEntity(entity,entityId,usersList);
    }

    public void delUsersFromChatEntity(String entity, Long entityId, ArrayList usersList) throws Exception{
        try {
            logger.log(Level.INFO, "deleting users from the chat type::: " + entity + "  and entity id::: " + entityId + " and users list::: " + usersList);
            DataObject chatEntityObj = getChatEntityDataObject(entity, entityId);
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long)chatRow.get("ID");

                Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), usersList.toArray(), 8);
                chatEntityObj.deleteRows("ChatUsers",userCrit);
                DataAccessUtil.getInstance().update(chatEntityObj);

                // The database rows are removed for every listed user. The cached user list is
                // updated only when the chat is in activeChats, and it holds ids as strings, hence
                // the toString.
                if(activeChats.containsKey(chatId)) {
                    HashMap activeChatMap = activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    int len = usersList.size();
                    for(int i=0;i<len;i++){
                        Long userId = (Long)usersList.get(i);
                        if(activeChatUsers.contains(userId.toString())){
                            activeChatUsers.remove(userId.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*Adding the current user to all the support group chats in which he is a part of
     * @userId
     * @loggedInUserId*/
    public void addUserToSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception{
        // userGroupList lists the support groups whose ongoing chats the user is added to.
        addUserToChatUsersTable(userGroupList,"support_group_chat",userId,loggedInUserId);
    }

    public void addUserToSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception{
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while(it.hasNext()){
                Long orgId = (Long)it.next();
                // Each helpdesk is loaded into the thread-local before its groups are read. The
                // finally block restores the caller's helpdesk, and an exception stops the loop
                // for the remaining helpdesks.
                MDHThreadLocal.loadHelpdeskDetails(orgId);
                ArrayList userGroupList = sdUtil.getGroupsForTechnician(userId);
                addUserToChatUsersTable(userGroupList,"support_group_chat",userId,loggedInUserId);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while deleting user from support group chats from all portals",e);
        }finally {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

}
