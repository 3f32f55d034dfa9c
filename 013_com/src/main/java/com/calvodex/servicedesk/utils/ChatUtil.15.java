package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long, HashMap> activeChats;

    /**
     * Intimates the other users of an active chat that a member was added, removed or left,
     * and sends the affected member a separate message (iam_removed / iam_added / i_left).
     * @param chatId
     * @param userId
     * @param newMemberId
     * @param type - new_member_added/member_removed/member_left
     * @throws Exception
     */
    private void intimateAddRemoveMember(Long chatId, Long userId, Long newMemberId, String type) throws Exception {
        // Nothing is sent unless the chat is in the active chats map.
        if (activeChats.containsKey(chatId)) {
            ArrayList chatUsers = getChatUsers(chatId);
            try {
                // The list from getChatUsers is cloned so that removing the affected member does
                // not change the original list.
                ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();
                // User ids are held as strings, so the Long id is converted before the remove.
                // Only the first matching entry is removed.
                chatUsersClonse.remove(newMemberId.toString());

                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                JSONArray newMembersArray = new JSONArray();
                JSONObject newMemberObj = new JSONObject();
                newMemberObj.put("id", newMemberId);
                newMemberObj.put("name", sdUtil.getUserName(newMemberId));
                newMembersArray.put(newMemberObj);
                userObj.put("by_user", byUserObj);
                userObj.put("members_array", newMembersArray);

                Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
                // The other chat users receive members_array. The affected member is then sent a
                // shorter payload without it.
                NotificationServlet.sendUserMessage(chatUsersClonse, mesg, newMemberId.toString());

                if ("member_removed".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                } else if ("new_member_added".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                } else if ("member_left".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "i_left", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Intimate add/remove members of group chat for members added or removed except to those who are being removed.
     * @param chatId
     * @param userId
     * @param membersList
     * @param type - new_member_added/member_removed
     * @throws Exception
     */
    private void intimateAddRemoveMembers(Long chatId, Long userId, ArrayList membersList, String type) throws Exception {
        if (activeChats.containsKey(chatId)) {
            ArrayList chatUsers = getChatUsers(chatId);
            try {
                ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();

                // Recipients are pruned only for member_removed. For new_member_added, the
                // recipient list is every current chat user.
                if ("member_removed".equals(type)) {
                    int len = membersList.size();
                    for (int i = 0; i < len; i++) {
                        chatUsersClonse.remove(membersList.get(i).toString());
                    }
                }
                JSONObject userObj = new JSONObject();
                JSONArray newMembersArray = new JSONArray();
                int len = membersList.size();
                for (int i = 0; i < len; i++) {
                    // Each entry must be a numeric string. Any other object or text throws inside
                    // the try, and then no message is sent.
                    String techId = (String) membersList.get(i);
                    JSONObject newMemberObj = new JSONObject();
                    newMemberObj.put("id", new Long(techId));
                    newMemberObj.put("name", sdUtil.getUserName(new Long(techId)));
                    newMembersArray.put(newMemberObj);
                }
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                userObj.put("by_user", byUserObj);
                userObj.put("members_array", newMembersArray);

                Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse, mesg);

                if ("member_removed".equals(type)) {

                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
                    // Removed or added members get a payload without members_array, addressed by
                    // the list passed in.
                    NotificationServlet.sendUserMessage(membersList, remove_mesg);

                } else if ("new_member_added".equals(type)) {
                    userObj.remove("members_array");
                    Message added_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());
                    NotificationServlet.sendUserMessage(membersList, added_mesg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * when a chat is created for an entity, intimate the other chat users that they were added.
     * @param userId
     * @param chatId
     * @throws Exception
     */
    private void intimateNewEntityChat(Long userId, Long chatId) throws Exception {

        // Unlike the add/remove intimations, this does not check activeChats, and its exceptions
        // reach the caller.
        ArrayList chatUsers = getChatUsers(chatId);
        ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();
        // The creator is excluded because only the other users need the iam_added message.
        chatUsersClonse.remove(userId.toString());
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id", userId);
        byUserObj.put("name", sdUtil.getUserName(userId));
        userObj.put("by_user", byUserObj);
        // chat_type tells the recipients which kind of entity chat they were added to.
        userObj.put("chat_type", getChatEntityType(chatId));
        Message added_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());

        NotificationServlet.sendUserMessage(chatUsersClonse, added_mesg);
    }

    /**
     * Returns Time object with the keys value, display_value and formatted_value
     * @param time
     * @param userId
     * @return
     * @throws Exception
     */
    private JSONObject getTimeObject(Long time, Long userId) throws Exception {

        JSONObject timeObj = new JSONObject();
        timeObj.put("value", time);
        // display_value and formatted_value are both derived from the same time value for this
        // user.
        timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
        timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, time));
        return timeObj;
    }

    /**
     * when an entity gets deleted, if a chat exists for that entity deletes the chat data and notify the currently active chat users of that chat.
     * @param entityId
     * @param entity
     * @param userId
     * @throws Exception
     */
    public void deleteChatEntity(Long entityId, String entity, Long userId) throws Exception {

        logger.log(Level.INFO, "entity deleted by the user ::" + userId + " for the entity::::::::" + entity + " and entity id:::: " + entityId + " so deleting the chat for that entity if exists");

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
            chatCrit = chatCrit.and(new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber(entity), 0));
            sql.setCriteria(chatCrit);

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);

            if (chatObj.containsTable("Chat")) {
                // Only the first matching Chat row is handled, even if several chats match the
                // entity id and type.
                Row chatRow = chatObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");

                // Users are notified before the chat details are deleted and the cache entry is
                // removed, so getChatUsers still runs while both are present.
                intimateDeleteChatEntity(userId, chatId);

                deleteChatDetails(chatId);

                if (activeChats.containsKey(chatId)) {
                    activeChats.remove(chatId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception on deleting chat for the entity", e);
        }
    }

    /**
     * when an entity gets deleted notify the currently active chat users of that chat that the entity gets deleted.
     * @param userId
     * @param chatId
     * @throws Exception
     */
    private void intimateDeleteChatEntity(Long userId, Long chatId) throws Exception {
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id", userId);
        byUserObj.put("name", sdUtil.getUserName(userId));
        userObj.put("by_user", byUserObj);

        ArrayList chatUsers = getChatUsers(chatId);
        Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "chat_entity_deleted", chatId.toString());
        NotificationServlet.sendUserMessage(chatUsers, mesg);
    }

    /**
     * removes the chats held in memory from the active chats cache.
     * @throws Exception
     */
    public void removeChatCache() throws Exception {

        Object[] memoryChats = getMemoryChats();
        for (Object c : memoryChats) {
            // Removing a chat id that is not in the map leaves the map unchanged.
            Long chatId = (Long) c;
            activeChats.remove(chatId);
        }
    }

    /**
     * when a user gets deleted or his login gets removed, removes the user from the support group chats as well as active user map object.
     * @param userId
     * @param loggedInUserId
     * @throws Exception
     */
    public void deleteUserAssociatedChats(Long userId, Long loggedInUserId) throws Exception {

        logger.log(Level.INFO, "user tried ::::" + loggedInUserId + " to delete/login in removed for the user:::" + userId + " so deleting the user from the associated chats");
        try {

            SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            sql1.addJoin(chatUsersJoin);

            sql1.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql1.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));

            // Only support group chats are searched, so the user's membership in other chat types
            // is left as it is.
            Integer entityNumber = getChatEntityNumber("support_group_chat");
            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
            sql1.setCriteria(crit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);

            Iterator itr = chatObj.getRows("Chat");
            Row row = null;
            Long chatId = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                chatId = (Long) row.get("ID");
                // The user is dropped from the cached "users" list before the intimation.
                // Remaining members can then be notified while the removed user gets the separate
                // iam_removed message.
                if (activeChats.containsKey(chatId)) { // each active chat map holds its user ids under "users"
                    HashMap activeChatMap = activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    if (activeChatUsers.contains(userId.toString())) {
                        activeChatUsers.remove(userId.toString());
                    }
                }
                intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
            }
            // The ChatUsers rows for this user are removed only after every matching chat has been
            // intimated. They are persisted in a single update.
            chatObj.deleteRows("ChatUsers", userCrit);
            DataAccessUtil.getInstance().update(chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finishes the collaborators chat associated with the workorder, moves the chat transcript to a request notification and deletes the related chat details from the tables
     * @param workOrderId
     * @throws Exception
     */
    public void endCollaboratorsChat(Long workOrderId) throws Exception {
        logger.log(Level.INFO, "ending collaborators chat for the workorder::::" + workOrderId);
        try {
            DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat", workOrderId);
            if (chatEntityObj.containsTable("Chat")) {

                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                String lastMsgInfo = (String) chatRow.getString("LAST_MESG_INFO");

                // FINISH and STATUS are saved before the transcript is moved, so the chat is
                // marked completed even if the move throws.
                chatRow.set("FINISH", System.currentTimeMillis());
                chatRow.set("STATUS", getChatStatusID("completed"));

                chatEntityObj.updateRow(chatRow);
                DataAccessUtil.getInstance().update(chatEntityObj);

                // The transcript is copied to a request notification only when LAST_MESG_INFO is
                // set.
                if (lastMsgInfo != null) {
                    Long systemId = sdUtil.getSystemUser();
                    moveCollaboratorsChatDetails(chatId, workOrderId, systemId);
                }

                updateChatMap(chatId, null, "Completed", null);
                ArrayList chatUsers = getChatUsers(chatId);
                // The close message carries an empty body and sender; only the chat id identifies
                // it.
                Message close_mesg = new Message("", 5000L, "", "chat", "collaborators_chat_closed", chatId.toString());
                NotificationServlet.sendUserMessage(chatUsers, close_mesg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Long addChatToNotificationsUsingAPI(Long toUserID, Long fromUserId, String title, String description, String module, Boolean isPublic, Long moduleId) throws Exception {

        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setNotificationType("chat_conversation");
        notifyBean.setIsPublic(isPublic);

        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setModule(module);
        notifyTrans.setModuleId(moduleId);
        if (fromUserId != null) {
            notifyTrans.setFromUserId(fromUserId);
        }
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        // The notification is stored without being sent and without adding recipient details.
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);

        HashMap transientMap = new HashMap();
        transientMap.put("notification_transient_object", notifyTrans);

        InternalAPICallDetail.CRUDAPICallBuilder crudAPICallBuilder = (InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests" + "/" + moduleId + "/" + "notifications");
        crudAPICallBuilder = (InternalAPICallDetail.CRUDAPICallBuilder) crudAPICallBuilder.setTransientObj(transientMap);
        // The add API is always invoked as the system user, whatever fromUserId is.
        crudAPICallBuilder = (InternalAPICallDetail.CRUDAPICallBuilder) crudAPICallBuilder.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = crudAPICallBuilder.buildAndInvoke();

        if (internalAPICallResult.isAPICallSuccessfull()) {
            logger.log(Level.INFO, "Chat conversations has been added successfully to notifications");
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
            // Null is returned when the call fails or the response has no notification id. The
            // caller passes that result on unchanged.
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
                return reqResponseJSON.optLong("id");
            }
            return null;
        } else {
            logger.log(Level.SEVERE, "Error while converting chat conversations to notification using API call");
            return null;
        }
    }

    /**
     * Chat conversations are added as a request notification and chat attachments are added to that notification
     * @param chatId
     * @param workorderId
     * @param systemID
     * @throws Exception
     */
    private void moveCollaboratorsChatDetails(Long chatId, Long workorderId, Long systemID) throws Exception {
        // Messages are read once and reused for both the notification description and the
        // transcript entries.
        JSONArray messages = getMesgTransJSON(chatId);
        Long notifId = addChatToNotificationsUsingAPI(null, null, "Chat Conversation", getWODescriptionContent(messages, false, systemID), "request", false, workorderId);

        // corresponding history needs to be added
        DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
        // Each moved transcript also gets a CHAT_CONVERSATION history entry owned by the system
        // user.
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", workorderId);
        historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
        historyRow.set("OPERATION", "CHAT_CONVERSATION");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        woObj.addRow(historyRow);
        DataAccessUtil.getInstance().add(woObj);

        addChatAttachmentsToRequest(chatId, notifId, systemID, "RequestNotification");
        addChatTranScriptEntries(chatId, messages);
        // Chat info rows are deleted last, after the description, history, attachments and
        // transcript have been written from them.
        deleteChatInfoRows(chatId);

    }

    /**
     * during start up finish all the unfinished collaborators chats, in batches of 100, by moving the chat transcript to the request
     * @throws Exception
     */
    public void finishCollaboratorsChats() throws Exception {

        logger.log(Level.INFO, "finishing collaborators chats during sdp start up starts............");
        ArrayList chatList = new ArrayList();

        try {

            Long chatId;
            Long workorderId;
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "*"));

            Integer entityNumber = getChatEntityNumber("collaborators_chat");
            Range range = new Range(0, 100);
            sql.setRange(range);

            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
            sql.setCriteria(crit.and(finishCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);

            if (!chatObj.isEmpty()) {
                // The system user is looked up once, and only when there is at least one chat to
                // finish. It is reused for every batch.
                systemId = sdUtil.getSystemUser();
            }
            while (chatObj != null && !chatObj.isEmpty()) {

                Iterator iter = chatObj.getRows("Chat");
                Row row = null;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    chatId = (Long) row.get("ID");
                    workorderId = (Long) row.get("CHAT_ENTITYID");

                    // Rows are collected only for the closing log line.
                    chatList.add(row);

                    row.set("FINISH", System.currentTimeMillis());
                    row.set("STATUS", getChatStatusID("completed"));
                    chatObj.updateRow(row);

                    String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
                    if (lastMsgInfo != null) {
                        // The transcript is moved only for chats whose LAST_MESG_INFO is set.
                        // Other chats are just marked completed.
                        moveCollaboratorsChatDetails(chatId, workorderId, systemId);
                    }
                }

                // The FINISH and STATUS changes for the whole batch are saved here. If this save
                // is skipped, the same rows match again and the loop never ends.
                DataAccessUtil.getInstance().update(chatObj);
                // The range restarts at 0 on every pass because each finished chat now has FINISH
                // set and drops out of the FINISH-null criteria. The next query therefore returns
                // the following unfinished batch, and the loop ends when none are left.
                range = new Range(0, 100);
                sql.setRange(range);
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            // The end line is logged only when the loop exits without an exception.
            if (chatObj == null || chatObj.isEmpty()) {
                logger.log(Level.INFO, "finishing collaborators chats during sdp start up ends");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is logged even after an exception, listing the chats handled up to that point.
        logger.log(Level.INFO, "chat ids that finish collaborators chat during start up is............" + chatList);
    }

    /**
     * Builds the range and sort details (start, rowCount, sortBy, sort_type) from the list info.
     * @param listInfoJson
     * @return
     * @throws Exception
     */
    private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception {

        String sortBy = "D";
        boolean sort_type = false;   // sort_type - ascending/descending
        // Defaults without list info are start 0, 25 rows and sort order "D".
        int start = 0;
        int rowCount = 25;

        if (listInfoJson != null && listInfoJson.has("start_index")) {
            start = listInfoJson.getInt("start_index"); //No i18n
        }
        if (listInfoJson != null && listInfoJson.has("row_count")) {
            rowCount = listInfoJson.getInt("row_count"); //No i18n
            // A row_count above 100 falls back to the default of 25, not to 100.
            if (rowCount > 100) {
                rowCount = 25;
            }
        } else if (listInfoJson != null && listInfoJson.has("end_index")) {
            int end = listInfoJson.getInt("end_index");  //No i18n
            rowCount = end - start + 1;
        }
        if (listInfoJson != null && listInfoJson.has("sort_order")) {
            sortBy = listInfoJson.getString("sort_order"); //No i18n
            // Only "A" gives an ascending sort_type. The default "D" and any other value keep it
            // false.
            if ("A".equals(sortBy)) {
                sort_type = true;
            }
        }

        JSONObject obj = new JSONObject();
        obj.put("sort_type", sort_type); //No i18n
        obj.put("rowCount", rowCount);  //No i18n
        obj.put("start", start);  //No i18n
        obj.put("sortBy", sortBy);  //No i18n
        return obj;
    }

    /**
     * Returns the is_requester_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isRequesterChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        // getJSONObject throws if chat_settings is absent, so each setting lookup needs that key.
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_requester_chat_enabled")) {
            // Settings are held as strings. Boolean.parseBoolean gives true only for "true" in any
            // case, and any other value gives false.
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        }
        // An unset flag falls back to the global SDP chat setting.
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the is_tech_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isTechnicianChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_tech_chat_enabled")) {
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        }
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the is_collaborators_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isCollaboratorsChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_collaborators_chat_enabled")) {
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        }
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the mandate_support_group chat setting, false if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isSupportGroupMandate() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("mandate_support_group")) {
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        }
        // Unlike the chat-enabled flags, an unset mandate_support_group means false.
        return false;
    }

    /**
     * Returns the auto_tech_assign chat setting, false if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isAutoTechAssign() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("auto_tech_assign")) {
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        }
        return false;
    }

    /**
     * Returns the allow_new_req_chat chat setting, true if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isNewRequestChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("allow_new_req_chat")) {
            return Boolean.parseBoolean(chatObj.getString("allow_new_req_chat"));
        }
        // An unset allow_new_req_chat means enabled.
        return true;
    }
}
