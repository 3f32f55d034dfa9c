package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
    {

    private ServiceDeskUtil sdUtil = null;

    /**
     * Returns at most one entry, holding chat_id and chat_infoid of the user's newest ongoing Zia
     * chat in which the user is an active participant. The array is empty when nothing matches or
     * the query throws.
     */
    public JSONArray getUserActiveZiaChats(Long userId) {
    	JSONArray chatAray = new JSONArray();
    	try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
            selectQuery.addSelectColumn(Column.getColumn("Chat","ID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info","CHAT_INFOID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info","CHATID"));
            selectQuery.addSelectColumn(Column.getColumn("ChatUsers","ID"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, 1);
            selectQuery.addJoin(chatUsersJoin);
            Join chatinfoJoin = new Join("Chat", "Chat_Info", new String[] { "ID" }, new String[] { "CHATID" }, 1);
            selectQuery.addJoin(chatinfoJoin);
            Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
            Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
        	Criteria crit = new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),0);
        	crit = crit.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getZiaChatEntity() , 0));
        	selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
        	selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","CHAT_INFOID"), false)); // recent chat ack will have higher id
        	// Only the first row under the descending CHAT_INFOID sort is kept.
        	selectQuery.setRange(new Range(0, 1));
        	DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        	if(!chatObj.isEmpty()) {
        		JSONObject chat_Obj = new JSONObject();
                Row chatrow = chatObj.getFirstRow("Chat_Info");
                Long chat_id = (Long) chatrow.get("CHATID");
                Long chat_infoid = (Long) chatrow.get("CHAT_INFOID");
                chat_Obj.put("chat_id", chat_id).put("chat_infoid",chat_infoid);
        		chatAray.put(chat_Obj);
        	}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	return chatAray;
    }

    /**
     * Lists chats for one filter, which defaults to "ongoing". Filters carrying a period suffix
     * are split into a status and a START-time criterion. A filter with no known status yields an
     * empty array. Any exception is printed, and the chats built so far are returned.
     */
    public JSONArray getTypeChat(JSONObject listInfoJson) throws Exception
        {
        JSONArray chatAray = new JSONArray();
        try
            {
            String chatType = "ongoing";
            Criteria chatTimeCrit = null;
            if (listInfoJson.has("filter"))
                {
                chatType = listInfoJson.getString("filter");
                }
            if ("missed_today".equals(chatType) || "missed_this_week".equals(chatType) || "missed_this_month".equals(chatType) || "missed_this_year".equals(chatType) || "missed_last_year".equals(chatType))
                {
                // strip the "missed_" prefix to get the time period
                String new_chat_type = chatType.substring(7, chatType.length());
                // "missed_this_week" becomes "this_week", because "missed_" is 7 characters long.
                chatTimeCrit = getChatTimeCriteria(new_chat_type, "START");
                chatType = "missed";
                }
            if ("completed_today".equals(chatType) || "completed_this_week".equals(chatType) || "completed_this_month".equals(chatType) || "completed_this_year".equals(chatType) || "completed_last_year".equals(chatType))
                {
                // strip the "completed_" prefix to get the time period
                String new_chat_type = chatType.substring(10, chatType.length());
                // "completed_last_year" becomes "last_year", because "completed_" is 10 characters
                // long. The period is still matched against START, not FINISH.
                chatTimeCrit = getChatTimeCriteria(new_chat_type, "START");
                chatType = "completed";
                }
            // A null id means the filter names no known status, so an empty list is returned.
            Long statusId = getChatStatusID(chatType);
            if (statusId == null)
                {
                return chatAray;
                }
            String sortBy = "D";
            boolean sort_type = true;
            int start = 0;
            int rowCount = 25;
            JSONObject search_field_obj = new JSONObject();
            if (listInfoJson.has("start_index"))
                {
                start = listInfoJson.getInt("start_index");
                }
            if (listInfoJson != null && listInfoJson.has("row_count"))
                {
                // row_count takes precedence over end_index. A value above 100 falls back to the
                // default of 25, not to 100.
                rowCount = listInfoJson.getInt("row_count");
                if (rowCount > 100)
                    {
                    rowCount = 25;
                    }
                }
            else if (listInfoJson != null && listInfoJson.has("end_index"))
                {
                int end = listInfoJson.getInt("end_index");
                // end_index is inclusive: start 10 and end 19 give 10 rows.
                rowCount = end - start + 1;
                }
            if (listInfoJson.has("sort_order"))
                {
                sortBy = listInfoJson.getString("sort_order");
                if ("A".equals(sortBy))
                    {
                    // Any sort_order other than "A" keeps the descending default.
                    sort_type = false;
                    }
                }
            if (listInfoJson.has("search_fields"))
                {
                Object search_field_str = listInfoJson.get("search_fields");
                // search_fields may arrive as an empty string. Only a non-empty value is read as
                // an object, since getJSONObject would throw on a string.
                if (!"".equals(search_field_str))
                    {
                    search_field_obj = listInfoJson.getJSONObject("search_fields");
                    }
                }
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);
            Long chatUserId = null;
            Long chat_wait_time = getChatWaitTime();
            Criteria chatCrit = new Criteria(new Column("Chat", "STATUS"), statusId, 0);
            if ("unpicked".equals(chatType))
                {
                // The cutoff is the current time minus the chat wait time. The same wait value
                // sets expiry_time for these chats below.
                long time = new Long(System.currentTimeMillis()) - chat_wait_time;
                chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), Long.valueOf(time), 5));
                }
            if (search_field_obj.has("group"))
                {
                JSONObject group_type = search_field_obj.getJSONObject("group");
                if (group_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "GROUPID"), Long.valueOf(group_type.getLong("id")), 0));
                    }
                }
            if (search_field_obj.has("site"))
                {
                JSONObject site_type = search_field_obj.getJSONObject("site");
                if (site_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SITEID"), Long.valueOf(site_type.getLong("id")), 0));
                    }
                }
            if (search_field_obj.has("requester"))
                {
                JSONObject requester_type = search_field_obj.getJSONObject("requester");
                if (requester_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SENDERID"), Long.valueOf(requester_type.getLong("id")), 0));
                    }
                }
            if (search_field_obj.has("technician"))
                {
                JSONObject tech_type = search_field_obj.getJSONObject("technician");
                if (tech_type.has("id"))
                    {
                    Table chatUsersTable = new Table("ChatUsers");
                    SelectQuery sq1 = new SelectQueryImpl(chatUsersTable);
                    // Selected as a distinct CHATID so that one chat listed several times for the
                    // technician contributes a single id.
                    Column dist = new Column("ChatUsers", "CHATID").distinct();
                    dist.setColumnName("CHATID");
                    dist.setColumnAlias("CHATID");
                    dist.setTableAlias("ChatUsers");
                    Join join = new Join("ChatUsers", "Chat", new String[] { "CHATID" }, new String[] { "ID" }, 1);
                    sq1.addJoin(join);
                    sq1.addSelectColumn(dist);
                    sq1.addSelectColumn(new Column("ChatUsers", "ID"));
                    sq1.addSelectColumn(new Column("ChatUsers", "TIME"));
                    sq1.addSelectColumn(new Column("Chat", "ID"));
                    sq1.addSelectColumn(new Column("Chat", "SENDERID"));
                    sq1.addSelectColumn(new Column("Chat", "STATUS"));
                    Column col = Column.getColumn("Chat", "SENDERID");
                    // Matches the participant against the chat's own SENDERID column, and also
                    // restricts it to the technician id given in the filter.
                    Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), col, 1);
                    crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), Long.valueOf(tech_type.getLong("id")), 0));
                    sq1.setCriteria(crit.and(chatCrit));
                    if ("completed".equals(chatType))
                        {
                        sq1.addSelectColumn(new Column("Chat", "FINISH"));
                        sq1.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
                        }
                    else
                        {
                        sq1.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), sort_type));
                        }
                    // This fetches one row past the requested count. For example, start 0 and
                    // rowCount 25 asks for rows 0 through 25, which is 26 rows.
                    Range limit = new Range(start, rowCount + 1);
                    sq1.setRange(limit);
                    DataObject chatUserObj = DataAccessUtil.getInstance().get(sq1);
                    Iterator it1 = chatUserObj.getRows("ChatUsers");
                    ArrayList chatList = new ArrayList();
                    while (it1.hasNext())
                        {
                        Row chatUserRow = (Row) it1.next();
                        chatList.add((Long) chatUserRow.get("CHATID"));
                        }
                    int size = chatList.size();
                    if (size > 0)
                        {
                        // The chats found for the technician become an id list on the main query.
                        // No match ends the call with an empty array.
                        chatCrit = chatCrit.and(new Criteria(new Column("Chat", "ID"), chatList.toArray(), 8));
                        }
                    else
                        {
                        return new JSONArray();
                        }
                    }
                }
            selectQuery.addSelectColumn(new Column("Chat", "*"));
            if (chatTimeCrit != null)
                {
                chatCrit = chatCrit.and(chatTimeCrit);
                }
            // Only requester chats are listed, whatever the filter.
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat") , 0));
            selectQuery.setCriteria(chatCrit);
            if ("completed".equals(chatType))
                {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
                }
            else
                {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "START"), sort_type));
                }
            // With a technician filter, paging was already applied to the chat-id subquery and the
            // main query is limited to those ids. Applying start again here would offset the
            // results a second time.
            if (!(search_field_obj.has("technician")))
                {
                Range limit = new Range(start, rowCount + 1);
                selectQuery.setRange(limit);
                }
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            int dataObjectSize = chatObj.size("Chat");
            ArrayList chatList = new ArrayList();
            if (dataObjectSize > 0)
                {
                Iterator iter = chatObj.getRows("Chat");
                Long userId = this.sdUtil.getUserId();
                Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                while (iter.hasNext())
                    {
                    JSONObject chat_Obj = new JSONObject();
                    Row chatRow = (Row) iter.next();
                    Long chat_Id = (Long) chatRow.get("ID");
                    Long group_Id = (Long) chatRow.get("GROUPID");
                    Long site_Id = (Long) chatRow.get("SITEID");
                    Long start_Time = (Long) chatRow.get("START");
                    Long end_Time = (Long) chatRow.get("FINISH");
                    String title = (String) chatRow.get("TITLE");
                    chatList.add(chat_Id);
                    if (title != null)
                        {
                        chat_Obj.put("title", title);
                        }
                    if (start_Time != null)
                        {
                        JSONObject timeObj = getTimeObject(start_Time, userId);
                        chat_Obj.put("start_time", timeObj);
                        }
                    if (end_Time != null)
                        {
                        JSONObject timeObj = getTimeObject(end_Time, userId);
                        chat_Obj.put("finish_time", timeObj);
                        }
                    // A group or site id of 0 is treated the same as having none.
                    if (group_Id != null && group_Id != 0)
                        {
                        JSONObject groupObj = new JSONObject();
                        groupObj.put("id", group_Id);
                        groupObj.put("name", groupTable.get(group_Id));
                        chat_Obj.put("group", groupObj);
                        }
                    if (site_Id != null && site_Id != 0)
                        {
                        JSONObject siteObj = new JSONObject();
                        siteObj.put("id", site_Id);
                        siteObj.put("name", this.sdUtil.getSiteName(site_Id));
                        chat_Obj.put("site", siteObj);
                        }
                    if ("unpicked".equals(chatType))
                        {
                        chat_Obj.put("server_current_time", new Long(System.currentTimeMillis()));
                        // expiry_time is START plus the wait time. The client can compare it with
                        // server_current_time.
                        chat_Obj.put("expiry_time", start_Time + chat_wait_time);
                        }
                    Long user_Id = (Long) chatRow.get("SENDERID");
                    if (user_Id != null)
                        {
                        JSONObject requesterObj = getChatUserObject(user_Id, null, false);
                        chat_Obj.put("requester", requesterObj);
                        }
                    chat_Obj.put("id", chat_Id);
                    chatAray.put(chat_Obj);
                    }
                }
            // The technician is attached only for ongoing and completed lists. One query fetches
            // active participants for every listed chat, and they are then filtered in memory per
            // chat.
            if (("ongoing".equals(chatType) || "completed".equals(chatType)) && chatList.size() > 0)
                {
                SelectQuery chatUsersQuery = getChatUsersSelectQuery();
                Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatList.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
                // The sort must stay ascending on TIME so that the last matching row for each chat
                // is the latest active participant. Reversing it would pick the earliest one.
                chatUsersQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
                chatUsersQuery.setCriteria(crit);
                DataObject userObj = DataAccessUtil.getInstance().get(chatUsersQuery);
                int chatArraySize = chatAray.length();
                for (int i = 0; i < chatArraySize; i++)
                    {
                    JSONObject obj = chatAray.getJSONObject(i);
                    Long id = obj.getLong("id");
                    Criteria chatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), id, 0);
                    Iterator it1 = userObj.getRows("ChatUsers", chatUserCrit);
                    Long technicianId = null;
                    Row lastRow = null;
                    // the most recently joined active user is taken as the technician
                    while (it1.hasNext())
                        {
                        lastRow = (Row) it1.next();
                        }
                    if (lastRow != null)
                        {
                        technicianId = (Long) lastRow.get("USERID");
                        }
                    if (technicianId != null)
                        {
                        JSONObject techObj = getChatUserObject(technicianId, null, false);
                        obj.put("technician", techObj);
                        }
                    }
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        return chatAray;
        }

    /**
     * Builds the detail view of one chat: messages page, title, status, entity, portal,
     * participants and notification count. chatId must be a numeric string because it is passed to
     * new Long. Any exception is printed, and the object filled so far is returned.
     */
    private JSONObject getChatInformation(int start, int rowCount, String chatId, String sortType, Long userId, SDPAPIForm apiForm) throws Exception
        {
        String chatTitle;
        Long workorderId;
        Long activeTechId = null;
        Boolean is_tech_chat = false;
        JSONObject obj = new JSONObject();
        try
            {
            JSONArray messages = new JSONArray();
            Long otherUserId = null;
            SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
            // Participants are ordered by join time for getChatUsersJSON.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            Row chatRow = chatObj.getRow("Chat");
            chatTitle = (String) chatRow.get("TITLE");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
            Long chat_entityid = (Long) chatRow.get("CHAT_ENTITYID");
            is_tech_chat = isChatForTechnicians(chat_entity);
            Long last_mesg_time = (Long) chatRow.get("LAST_MESG_TIME");
            String last_mesg_json = (String) chatRow.get("LAST_MESG_INFO");
            Long serviceID = (Long) chatRow.get("SERVICEID");
            String last_chat_mesg = "-";
            if (chatTitle == null)
                {
                // A missing title is sent as an empty string rather than null.
                chatTitle = "";
                }
            Long requesterId = (Long) chatRow.get("SENDERID");
            Long status = (Long) chatRow.get("STATUS");
            Long helpdeskId = (Long) chatRow.get("HELPDESKID");
            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
            JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
            JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
            workorderId = null;
            if (chatObj.containsTable("ChatRequestMap"))
                {
                Row mappingRow = chatObj.getRow("ChatRequestMap");
                workorderId = (Long) mappingRow.get("REQUESTID");
                }
            String chatStatus = getChatStatusName(status);
            // Completed and dropped chats read messages through the completed-chat path, and every
            // other status through the ongoing path.
            if ("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
                {
                messages = getChatMsgsForCompletedChats(start, rowCount, sortType, chatId, allUsersObj);
                }
            else
                {
                messages = getChatMsgsForOngoingChats(start, rowCount, sortType, chatId, allUsersObj, null);
                }
            if (chatUsersObj.has("activeTechnician"))
                {
                activeTechId = chatUsersObj.getLong("activeTechnician");
                }
            String chat_status_name = getChatStatusName(chatStatus);
            String chat_entity_string = getChatEntityString(chat_entity);
            if ("support_group_chat".equals(chat_entity_string))
                {
                // Support group chats take their title from the entity id, with the stored title
                // passed along.
                chatTitle = getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
                }
            obj.put("messages", messages);
            obj.put("request_id", workorderId);
            obj.put("title", chatTitle);
            obj.put("id", chatId);
            obj.put("status", chat_status_name);
            obj.put("is_tech_chat", is_tech_chat);
            obj.put("chat_entity", chat_entity_string);
            obj.put("chat_entityId", chat_entityid);
            obj.put("portalid", helpdeskId);
            obj.put("portal_status", portalStatus);
            if(serviceID!=null)
                {
                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                obj.put("serviceName" ,serviceName );
                }
            if (last_mesg_time != null)
                {
                JSONObject timeObj = getTimeObject(last_mesg_time, userId);
                obj.put("last_mesg_time", timeObj);
                }
            if (last_mesg_json != null)
                {
                last_chat_mesg = getLastMesgString(last_mesg_json, userId, chat_entity_string);
                }
            // "-" is sent when the chat has no LAST_MESG_INFO.
            obj.put("last_chat_mesg", last_chat_mesg);
            if ("unpicked".equals(chat_status_name))
                {
                Long start_time = (Long) chatRow.get("START");
                obj.put("server_current_time", new Long(System.currentTimeMillis()));
                obj.put("expiry_time", start_time + getChatWaitTime());
                // Unpicked chats also report whether this user may pick the chat up.
                obj.put("is_user_permitted", checkIsUserPermitted(new Long(chatId), userId, "pickup"));
                }
            // Because && binds tighter than ||, a tech_req_chat takes this branch whatever
            // is_tech_chat is, while a technician_chat needs is_tech_chat to be true.
            if (is_tech_chat && "technician_chat".equals(chat_entity_string) || "tech_req_chat".equals(chat_entity_string))
                {
                // the other participant is the chat user that is not the current user
                Criteria ChatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), new Long(chatId), 0);
                ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, 1));
                Row chatUserRow = chatObj.getRow("ChatUsers", ChatUserCrit);
                // requesterId is overwritten with the other participant, so the "requester" entry,
                // is_user_converted and the login-name check further down all describe that user
                // rather than the chat's sender.
                requesterId = (Long) chatUserRow.get("USERID");
                otherUserId = (Long) chatUserRow.get("USERID");
                }
            if (otherUserId != null)
                {
                obj.put("other_user", getChatUserObject(otherUserId, allUsersObj, is_tech_chat));
                }
            obj.put("requester", getChatUserObject(requesterId, allUsersObj, is_tech_chat));
            if (activeTechId != null)
                {
                obj.put("technician", getChatUserObject(activeTechId, allUsersObj, is_tech_chat));
                }
            obj.put("is_user_converted", isUserConverted(requesterId, new Long(chatId)));
            // The count is read only after this update, so MISSED_CHAT_COUNT already reflects this
            // chat being opened.
            updateChatNotificationCount(userId, new Long(chatId));
            JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
            Integer chatCount = chatCountObj.getInt("count");
            obj.put("MISSED_CHAT_COUNT", chatCount);
            if (is_tech_chat && userId != null)
                {
                String action = apiForm.getSophisticatedOperation();
                // Opening from history does not add the chat to the session's technician chats.
                if (is_tech_chat && !"from_history".equals(action))
                    {
                    addTechChatsIntoSession(apiForm, new Long(chatId));
                    }
                if ("technician_chat".equals(chat_entity_string))
                    {
                    String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
                    boolean is_tech_login_exists = false;
                    if (loginName != null)
                        {
                        is_tech_login_exists = true;
                        }
                    obj.put("is_tech_login_exists", is_tech_login_exists);
                    }
                }
            if (!"technician_chat".equals(chat_entity_string) && !"requester_chat".equals(chat_entity_string))
                {
                JSONArray groupUsersArray = new JSONArray();
                Iterator userIter = chatObj.getRows("ChatUsers");
                while (userIter.hasNext())
                    {
                    Row chatUserRow = (Row) userIter.next();
                    Long groupUserId = (Long) chatUserRow.get("USERID");
                    groupUsersArray.put(getChatUserObject(groupUserId, allUsersObj, true));
                    }
                obj.put("group_users", groupUsersArray);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        return obj;
        }

}
