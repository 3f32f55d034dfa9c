package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat helpers covering settings lookups, who may chat, membership changes when technicians are
 * edited, transcripts, and chat deletion. Most public methods print and swallow exceptions, so
 * callers get a default value instead of a failure.
 */
public class ChatUtil {
    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long, HashMap> activeChats;

    private ArrayList getExcludeOrIncludeUserGroupList() throws Exception {
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("exclude_include_user_groups")) {
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();

            for(int i = 0; i < size; ++i) {
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }
        }

        return userGroupList;
    }

    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        boolean isRequesterChatEnabled = this.isRequesterChatEnabled();
        if (isRequesterChatEnabled) {
            return this.isChatEnabledForTheUser(userId);
        } else {
            return false;
        }
    }

    public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
        ArrayList excludeOrIncludeUserGroupList = this.getExcludeOrIncludeUserGroupList();
        String crit = this.getChatCriteria();
        // With EXCLUDE and an empty list nobody is excluded, so every user may chat without the
        // group lookup. With INCLUDE and an empty list nobody can match, and the loop below
        // returns false.
        if (excludeOrIncludeUserGroupList.size() == 0 && "EXCLUDE".equals(crit)) {
            return true;
        } else {
            ArrayList userGroupsList = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
            int len = userGroupsList.size();
            // A user in no group cannot belong to an excluded group, so EXCLUDE lets them chat.
            // Under INCLUDE they fall through to false.
            if (len == 0 & "EXCLUDE".equals(crit)) {
                return true;
            } else {
                // A single qualifying group is enough. Under EXCLUDE, a user in groups 1 and 2
                // with only 1 excluded still gets true through group 2.
                for(int i = 0; i < len; ++i) {
                    Long userGroupId = (Long)userGroupsList.get(i);
                    if ("EXCLUDE".equals(crit) && !excludeOrIncludeUserGroupList.contains(userGroupId)) {
                        return true;
                    }

                    if ("INCLUDE".equals(crit) && excludeOrIncludeUserGroupList.contains(userGroupId)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Fills defaults for keys missing from stored settings, so readers can call getString without
     * checking. The three per-audience flags copy the overall "is_enabled" value. getString throws
     * if "is_enabled" itself is missing.
     */
    private JSONObject addMissedParameters(JSONObject chatObj) throws Exception {
        if (!chatObj.has("is_requester_chat_enabled")) {
            chatObj.put("is_requester_chat_enabled", chatObj.getString("is_enabled"));
        }

        if (!chatObj.has("auto_req_creation")) {
            chatObj.put("auto_req_creation", "false");
        }

        if (!chatObj.has("auto_tech_assign")) {
            chatObj.put("auto_tech_assign", "false");
        }

        if (!chatObj.has("allow_new_req_chat")) {
            chatObj.put("allow_new_req_chat", "true");
        }

        if (!chatObj.has("mandate_support_group")) {
            chatObj.put("mandate_support_group", "false");
        }

        if (!chatObj.has("is_tech_chat_enabled")) {
            chatObj.put("is_tech_chat_enabled", chatObj.getString("is_enabled"));
        }

        if (!chatObj.has("is_collaborators_chat_enabled")) {
            chatObj.put("is_collaborators_chat_enabled", chatObj.getString("is_enabled"));
        }

        return chatObj;
    }

    private void intimateUserJoinedMessage(Long chatId, Long userId) throws Exception {
        try {
            JSONObject userObj = new JSONObject();
            JSONObject byUserObj = new JSONObject();
            byUserObj.put("id", userId);
            byUserObj.put("name", this.sdUtil.getUserName(userId));
            userObj.put("by_user", byUserObj);
            ArrayList chatUsers = this.getChatUsers(chatId);
            // Works on a copy so the list from getChatUsers stays unchanged while the joining
            // user's id string is removed from the recipients.
            ArrayList chatUsersClonse = (ArrayList)chatUsers.clone();
            chatUsersClonse.remove(userId.toString());
            Message joinedMesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "user_joined", chatId.toString());
            NotificationServlet.sendUserMessage(chatUsersClonse, joinedMesg, userId.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty object when the entity has no chat or the lookup fails. Otherwise it holds
     * the chat id and the ids of every chat user.
     */
    public JSONObject getEntityChatJSON(Long entityId, String entity) throws Exception {
        JSONObject chatObj = new JSONObject();

        try {
            DataObject chatEntityObj = this.getChatEntityDataObject(entity, entityId);
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long)chatRow.get("ID");
                chatObj.put("id", chatId);
                JSONArray usersArray = new JSONArray();
                Iterator it = chatEntityObj.getRows("ChatUsers");

                while(it.hasNext()) {
                    Row chatUserRow = (Row)it.next();
                    usersArray.put((Long)chatUserRow.get("USERID"));
                }

                chatObj.put("users", usersArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }

    /**
     * Throws if the setting is missing. Callers compare the value against "EXCLUDE" and "INCLUDE".
     */
    public String getChatCriteria() throws Exception {
        JSONObject settings  = this.getChatSettingsObj();
        JSONObject setObj = settings.getJSONObject("chat_settings");
        return setObj.getString("include_exclude_criteria");
    }

    /**
     * A login name of "" means the user has no login. Chat membership follows the change: gaining
     * a login adds the user to chats, losing it removes them, and keeping it reconciles old
     * against new support groups. Any exception is printed and not rethrown.
     */
    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception {
        try {
            UserBean oldBean = null;
            UserBean newBean = null;
            if (userBeanObj.has("oldBean")) {
                oldBean = (UserBean)userBeanObj.get("oldBean");
            }

            if (userBeanObj.has("newBean")) {
                newBean = (UserBean)userBeanObj.get("newBean");
            }

            Long loggedInUserId = apiRequest.userId;
            boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
            ArrayList groupList = new ArrayList();
            ArrayList oldGroupList = new ArrayList();
            JSONArray new_support_group_array;
            int len;
            int i;
            // groupList holds the new support groups and oldGroupList the old ones. An absent bean
            // or an absent "support_group" key leaves the list empty.
            if (newBean != null && newBean.has("support_group")) {
                new_support_group_array = newBean.getJSONArray("support_group");
                len = new_support_group_array.length();

                for(i = 0; i < len; ++i) {
                    JSONObject new_support_group_obj = new_support_group_array.getJSONObject(i);
                    Long new_support_group_id = new_support_group_obj.getLong("id");
                    groupList.add(new_support_group_id);
                }
            }

            JSONArray old_support_group_array;
            if (oldBean != null && oldBean.has("support_group")) {
                old_support_group_array = oldBean.getJSONArray("support_group");
                len = old_support_group_array.length();

                for(i = 0; i < len; ++i) {
                    JSONObject old_support_group_obj = old_support_group_array.getJSONObject(i);
                    Long old_support_group_id = old_support_group_obj.getLong("id");
                    oldGroupList.add(old_support_group_id);
                }
            }

            if (apiRequest.operation == EntityOperation.ADD) {
                String login_name = newBean.getLoginName();
                // On add, only a technician who has a login joins chats, and only outside an MDH
                // setup.
                if (!isMDHSetup && "technician".equals(entity_name) && !"".equals(login_name)) {
                    this.addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                }
            } else if (apiRequest.operation == EntityOperation.UPDATE) {
                String old_login_name = oldBean.getLoginName();
                String new_login_name = newBean.getLoginName();
                if (!isMDHSetup && "technician".equals(entity_name)) {
                    if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user:::" + newBean.getId());
                        this.addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user:::" + newBean.getId());
                        this.delUserFromSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::" + newBean.getId());
                        this.updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                } else if (isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "technician".equals(entity_name)) {
                    if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::" + newBean.getId());
                        this.updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                } else if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)) {
                    if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user:::" + newBean.getId());
                        this.delUserFromSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    } else if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user:::" + newBean.getId());
                        this.addUserToSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    }
                }
            } else if (apiRequest.operation == EntityOperation.DELETE && !isMDHSetup && "technician".equals(entity_name)) {
                this.delUserFromSupportGroupChats(oldBean.getId(), loggedInUserId, oldGroupList);
                this.delUserFromFluidGroupChats(oldBean.getId(), loggedInUserId);
                this.delUserFromCollaboratorsChat(oldBean.getId(), loggedInUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public HashMap getServiceChatMap(Long chatID) {
        HashMap chatMap = this.activeChats.get(chatID);
        // Returns null both when the chat is not active and when it has no "serviceName" entry.
        return chatMap != null && chatMap.containsKey("serviceName") ? chatMap : null;
    }

    private ArrayList getMobileRegisteredTechList() throws Exception {
        ArrayList techList = new ArrayList();

        try {
            String isProduction = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION");
            boolean isProductionMode = Boolean.parseBoolean(isProduction);
            Map<String, ArrayList<String>> mobile_registered_users = SDPAPIMobileDeviceUtil.getInstance().mobileRegisteredUsers(isProductionMode);
            // Registered-user keys have the form userId + separator + deviceType. split takes a
            // regex, and this separator holds no regex metacharacters.
            String separator = "####----####";
            Iterator<String> userIter = mobile_registered_users.keySet().iterator();

            while(userIter.hasNext()) {
                String userIdSeparator = userIter.next();
                String userId = userIdSeparator.split(separator)[0];
                String deviceType = userIdSeparator.split(separator)[1];
                // Keeps each user once, and only if they have an Apple device and are a
                // technician. Production mode comes from config, and any value other than "true"
                // means false.
                if (!techList.contains(userId) && SDPAPIMobileDeviceUtil.DeviceType.apple.toString().equals(deviceType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
                    techList.add(userId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return techList;
    }

    public ArrayList getRegisteredUsersGroupTechs(Long groupId, ArrayList techList) throws Exception {
        ArrayList groupTechList = new ArrayList();
        DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
        Criteria crit = new Criteria(new Column("Queue_Technician", "QUEUEID"), groupId, 0);
        Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);

        while(grpIter.hasNext()) {
            Row groupRow = (Row)grpIter.next();
            Long techId = (Long)groupRow.get("TECHNICIANID");
            // techList holds ids as strings, so each Long id is converted before the lookup. The
            // result is strings as well.
            if (techList.contains(techId.toString())) {
                groupTechList.add(techId.toString());
            }
        }

        return groupTechList;
    }

    public ArrayList getRegisteredUsersSiteTechs(Long siteId, ArrayList techList) throws Exception {
        ArrayList siteTechList = new ArrayList();
        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
        Set<Long> keys = techTable.keySet();
        Iterator<Long> itr = keys.iterator();

        while(itr.hasNext()) {
            Long techId = itr.next();
            if (techList.contains(techId.toString())) {
                siteTechList.add(techId.toString());
            }
        }

        return siteTechList;
    }

    public JSONObject getTranscriptObj(String action, Long userId, Long chatId, SDPAPIForm apiForm) {
        JSONObject resultObj = new JSONObject();

        try {
            String chat_status = this.getChatStatus(chatId);
            resultObj.put("is_tech_auto_assign", this.isAutoTechAssign());
            resultObj.put("status", chat_status);
            // The requester is always included. The technician is added only for completed chats.
            JSONObject requester = this.getChatUserObject(Long.valueOf(this.getChatRequesterID(chatId)), null, this.isChatForTechnicians(chatId));
            resultObj.put("requester", requester);
            if ("Completed".equals(chat_status)) {
                JSONObject technician = this.getChatUserObject(Long.valueOf(this.getChatTechnicianID(chatId)), null, this.isChatForTechnicians(chatId));
                resultObj.put("technician", technician);
            }

            resultObj.put("request_id", this.getChatRequestID(chatId));
            SelectQuery selectQuery = this.getChatInfoSelectQuery(String.valueOf(chatId));
            // Sorts chat users by TIME ascending before the transcript text is built.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            JSONObject userObj = this.getChatUsersJSON(chatObj, Long.valueOf(this.getChatRequesterID(chatId))).getJSONObject("allUsers");
            JSONArray messages = this.getChatMsgsForCompletedChats(0, 0, "A", String.valueOf(chatId), userObj);
            String transcript = this.getWODescriptionContent(messages, true, userId);
            resultObj.put("transcript", transcript);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObj;
    }

    /**
     * A chat can be mapped to a request only if it exists as a requester chat, has no request
     * mapping yet, and is missed or completed. An SDAdmin may then always map it. Anyone else must
     * be a technician who is an active user of the chat. Any error gives false.
     */
    public boolean checkIsChatIdValidForReqMapping(Long chatId,Long userId) throws Exception {
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
            query.addSelectColumn(new Column("Chat","ID"));
            query.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
            query.addSelectColumn(new Column("Chat","STATUS"));
            query.addSelectColumn(new Column("ChatRequestMap","*"));
            Criteria criteria = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            criteria =criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), this.getChatEntityNumber("requester_chat"), 0));
            query.setCriteria(criteria);
            query.addJoin(new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1));
            DataObject chatObj = ResourcesUtil.getInstance().get(query);
            if(!chatObj.containsTable("Chat")) {
                return false;
            }
            // Any ChatRequestMap row means the chat is already linked to a request.
            if(chatObj.containsTable("ChatRequestMap")) {
                return false;
            }
            // Filters the fetched chat row on the missed and completed status ids. A null row
            // means the status is neither.
            Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), new Long[]{this.getChatStatusID("missed"), this.getChatStatusID("completed")}, 8);
            Row chatRow = chatObj.getRow("Chat", crit);
            if (chatRow == null) {
                return false;
            }

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                return true;
            } else if (!"Technician".equals(this.sdUtil.getUserType(userId)) || !this.isActiveChatUser(chatId, userId)) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 for a dropped chat, 2 for a completed one, and 0 for every other status.
     */
    public int getReqChatTypeForChatId(Long chatId){
        String chat_status = this.getChatStatus(chatId);
        if("Dropped".equals(chat_status)) {
            return 1;
        }else if("Completed".equals(chat_status)) {
            return 2;
        }
        return 0;
    }


    /**
     * Which keys appear depends on userType. Technicians get tech, requester and collaborator
     * flags, and requesters get their own set. Every other type gets only IS_SDP_CHAT_ENABLED. A
     * failure part way leaves the keys filled so far.
     */
    public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception {
        JSONObject chatObj = new JSONObject();

        try {
            chatObj.put("IS_SDP_CHAT_ENABLED", this.getIsSDPChatEnabled());
            if ("Technician".equals(userType)) {
                chatObj.put("IS_TECH_CHAT_ENABLED", this.isTechnicianChatEnabled());
                chatObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER", this.isRequeterChatEnabledForTech(userId));
                chatObj.put("IS_COLLABORATORS_CHAT_ENABLED", this.isCollaboratorsChatEnabled());
            }

            if ("Requester".equals(userType)) {
                chatObj.put("IS_CHAT_ENABLED_FOR_USER", this.isChatEnabled(userId, userType));
                chatObj.put("IS_NEW_REQ_CHAT_ENABLED", this.getIsNewReqChatEnabled());
                chatObj.put("IS_SUPPORT_GROUP_MANDATE", this.isSupportGroupMandate());
                chatObj.put("IS_SDP_EXT_CHAT_ENABLED", this.getIsExtChatEnabled());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }

    public void deleteChatDetails(Long chatId) throws Exception {
        try {
            // Attachment paths are read before the chat rows are deleted, because they come from
            // joins on those rows.
            DataObject chatAttachmentsObj = this.getChatAttachmentsDataObj(chatId);
            ArrayList attachmentsList = new ArrayList();
            if (chatAttachmentsObj != null && chatAttachmentsObj.containsTable("SDeskAttachment")) {
                Iterator iter = chatAttachmentsObj.getRows("SDeskAttachment");

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    String attachmentPath = (String)row.get("ATTACHMENTPATH");
                    attachmentsList.add(attachmentPath);
                }
            }

            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            this.resutil.delete(del_crit);
            // Files are removed only after the database delete succeeds. If that delete throws,
            // the files stay.
            if (attachmentsList.size() > 0) {
                AttachmentUtil.getInstance().deleteAttachments(attachmentsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inner joins from Chat through Chat_Info and ChatAttachments to SDeskAttachment, so only
     * messages that carry attachments appear. Returns null if the query fails.
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception {
        DataObject chatObj = null;

        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);
            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 2);
            selectQuery.addJoin(join1);
            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2);
            selectQuery.addJoin(join2);
            Join join3 = new Join("ChatAttachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            selectQuery.addJoin(join3);
            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
            selectQuery.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTID"));
            selectQuery.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            selectQuery.setCriteria(crit);
            chatObj = this.resutil.get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }

}
