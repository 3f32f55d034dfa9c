package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds chat settings input and chat listings and summaries. Both fields start null.
 */
public class ChatUtil {
    private NotificationUtil notifUtil = null;
    	private ServiceDeskUtil sdUtil = null;
    
    	/**
    	 * Maps API setting keys to column-style keys. Only keys present in the input are copied,
    	 * so an empty input gives an empty object and absent settings stay untouched.
    	 */
    	protected JSONObject getChatInputObj(JSONObject chatSettingsObj)throws Exception{
    		JSONObject obj = new JSONObject();
    		if (chatSettingsObj.has("is_enabled")) {
    			obj.put("IS_CHAT_ENABLED", chatSettingsObj.get("is_enabled"));
    		}
    		if (chatSettingsObj.has("wait_time")) {
    			int chat_wait_time = chatSettingsObj.getInt("wait_time");
    			// Wait times above 300 are stored as 300L, and smaller values, including
    			// negatives, are copied unchanged. For example, 450 becomes 300 and 120 stays 120.
    			// getInt throws if wait_time is not numeric.
    			if (chat_wait_time > 300) {
    				// cap the wait time at 300
    				obj.put("CHAT_WAIT_TIME", new Long(300L));
    			}
    			else {
    				obj.put("CHAT_WAIT_TIME", chatSettingsObj.get("wait_time"));
    			}
    		}
    		if (chatSettingsObj.has("missed_message")) {
    			obj.put("MISSED_CHAT_MESSAGE", chatSettingsObj.get("missed_message"));
    		}
    		if (chatSettingsObj.has("transfer_message")) {
    			obj.put("TRANSFER_CHAT_MESSAGE", chatSettingsObj.get("transfer_message"));
    		}
    		if (chatSettingsObj.has("welcome_message")) {
    			obj.put("WELCOME_CHAT_MESSAGE", chatSettingsObj.get("welcome_message"));
    		}
    		if(chatSettingsObj.has("auto_req_creation")){
    			obj.put("AUTO_REQUEST_CREATION", chatSettingsObj.get("auto_req_creation"));
    		}
    		if (chatSettingsObj.has("is_requester_chat_enabled")) {
    			obj.put("IS_REQUESTER_CHAT_ENABLED", chatSettingsObj.get("is_requester_chat_enabled"));
    		}
    		if (chatSettingsObj.has("is_ext_chat_enabled")) {
    			obj.put("IS_EXT_CHAT_ENABLED", chatSettingsObj.get("is_ext_chat_enabled"));
    		}
    	
    		if(chatSettingsObj.has("include_exclude_criteria")){
    			// getString requires a string value. Anything other than "include" in any case
    			// becomes EXCLUDE; for example, "Include" gives INCLUDE and "none" gives EXCLUDE.
    			if (chatSettingsObj.getString("include_exclude_criteria").equalsIgnoreCase("INCLUDE")) {
    	    			obj.put("CHAT_INC_EXC_CRIT", "INCLUDE");
    	    		}
    	    		else {
    	    			obj.put("CHAT_INC_EXC_CRIT", "EXCLUDE");
    	    		}
    		}
    	
    		if(chatSettingsObj.has("allow_new_req_chat")){
    			obj.put("ALLOW_NEW_REQ_CHAT", chatSettingsObj.get("allow_new_req_chat"));
    		}
    		if(chatSettingsObj.has("auto_tech_assign")){
    			obj.put("AUTO_TECH_ASSIGN", chatSettingsObj.get("auto_tech_assign"));
    		}
    		if(chatSettingsObj.has("mandate_support_group")){
    			obj.put("MANDATE_SUPPORT_GROUP", chatSettingsObj.get("mandate_support_group"));
    		}
    		if (chatSettingsObj.has("is_tech_chat_enabled")) {
    			obj.put("IS_TECH_CHAT_ENABLED", chatSettingsObj.get("is_tech_chat_enabled"));
    		}
    		if (chatSettingsObj.has("is_collaborators_chat_enabled")) {
    			obj.put("IS_COLLABORATORS_CHAT_ENABLED", chatSettingsObj.get("is_collaborators_chat_enabled"));
    		}
    		return obj;
    	}
    	
    	/**
    	 * Each count is a string. A status missing from ChatStates passes a null ID into the count
    	 * query.
    	 */
    	public JSONObject getChatSummaryObj() throws Exception {
    		JSONObject chatSummaryObj = new JSONObject();
    		JSONObject chatObj = new JSONObject();
    		chatObj.put("ongoing", getChatStatusSize(getChatStatusID("ongoing"), "ongoing"));
    		chatObj.put("unpicked", getChatStatusSize(getChatStatusID("unpicked"), "unpicked"));
    		chatObj.put("missed", getChatStatusSize(getChatStatusID("missed"), "missed"));
    		chatSummaryObj.put("chat_summary", chatObj);
    		
    		return chatSummaryObj;
    	}    

    /**
     * Counts chats of one status that belong to the requester_chat entity and returns the count as
     * a string. This method never throws; errors give "0".
     */
    private String getChatStatusSize(Long statusId, String chatType) throws Exception{
    		int size = 0;
    		try {
    			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
    					
                Criteria chatCrit =  new Criteria(Column.getColumn("Chat","STATUS"),statusId,0);
                // Only requester_chat chats are counted, whatever the status.
                chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
    			
    			Column c = Column.getColumn("Chat", "STATUS").count();
    			c.setColumnName("STATUS");
    			
    			if ("unpicked".equals(chatType)) {
    				// The cutoff is the current time in milliseconds minus getChatWaitTime(), so
    				// only chats whose START meets that bound count as unpicked.
    				long time = new Long(System.currentTimeMillis()) - getChatWaitTime();
    				chatCrit =  chatCrit.and(new Criteria(new Column("Chat", "START"),Long.valueOf(time),5));
    			}
    			
    			sqlImpl.setCriteria(chatCrit);
    			sqlImpl.addSelectColumn(c);
    					
    			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
    			if (model != null) {
    				// The count is the single cell at row 0, column 0. Any failure, including a
    				// non-Integer value, lands in the catch, and the count stays "0".
    				Object obj = model.getValueAt(0, 0);
    				size = (Integer) obj;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		return Integer.toString(size);
    	}

    	/**
    	 * Converts an API chat type to its ChatStates ID through the cached table. It returns null
    	 * when the table or the matching row is absent, and an unknown type resolves to the
    	 * Running state.
    	 */
    	public Long getChatStatusID(String chatType) throws Exception {
    		// getChatStatusName(Long) reads and fills the same CHATSTATES_LIST entry, so both
    		// methods must load the table the same way.
    		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
    		if (chatStatesObj == null) {
    			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
    			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
    			chatStatesObj = DataAccessUtil.getInstance().get(sql);

    			ArrayList list = new ArrayList(1);
    			list.add("ChatStates");
    			// The cached object is registered with ChatStates as its only dependent table.
    			CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
    		}
    		if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
    			Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), getChatStatusType(chatType), 2, false);
    			Row row = chatStatesObj.getRow("ChatStates", crit);
    			if (row != null) {
    				Long statusId = (Long) row.get("ID");
    				return statusId;
    			}
    		}
    		return null;
    	}

        private String getChatStatusName(Long statusId) throws Exception{
    		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
    		if (chatStatesObj == null) {
    			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
    			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
    			chatStatesObj = DataAccessUtil.getInstance().get(sql);

    			ArrayList list = new ArrayList(1);
    			list.add("ChatStates");
    			CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
    		}
    		if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
    			Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
    			Row row = chatStatesObj.getRow("ChatStates", crit);
    			if (row != null) {
    				String status = (String) row.get("STATUS");
    				return status;
    			}
    		}
    		return null;
        }

    	/**
    	 * Converts a stored status to its API name. Any other value, null included, yields
    	 * "Running", which is not an API name.
    	 */
    	private String getChatStatusName(String chatType) {
    		if ("Running".equals(chatType)) {
    			return "ongoing";
    		}
    		else if ("New".equals(chatType)) {
    			return "unpicked";
    		}
    		else if ("Dropped".equals(chatType)) {
    			return "missed";
    		}
    		else if ("Completed".equals(chatType)) {
    			return "completed";
    		}
    		else {
    			return "Running";
    		}
    	}

    	/**
    	 * Inverse of the method above; unrecognized or null types map to "Running", so they are
    	 * treated as ongoing.
    	 */
    	private String getChatStatusType(String chatType) {
    		if ("ongoing".equals(chatType)) {
    			return "Running";
    		}
    		else if ("unpicked".equals(chatType)) {
    			return "New";
    		}
    		else if ("missed".equals(chatType)) {
    			return "Dropped";
    		}
    		else if ("completed".equals(chatType)) {
    			return "Completed";
    		}
    		else {
    			return "Running";
    		}
    	}

    	/**
    	 * Returns null when ReportUtil gives no range, so callers must check before combining it.
    	 * Entries 0 and 1 bound the column from both sides.
    	 */
    	private Criteria getChatTimeCriteria(String chatType,String column) throws Exception {
    		Criteria chatTimeCrit = null;
    		ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
    			if (dateList != null) {
    				chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), 4);
    				chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), 6));
    		}
    		return chatTimeCrit;
    	}
    	
    	/**
    	 * Returns the first listed user whose id differs from currentUserId, or null when there is
    	 * none or on any error. With more than two users, the order from getChatUsers decides
    	 * which user is returned.
    	 */
    	private Long getChatOtherUserId(Long chatId, Long currentUserId) throws Exception {
    		Long otherUserId = null;
    		try {
    			ArrayList chat_users = getChatUsers(chatId);
    			int len = chat_users.size();
    			for (int j=0;j<len;j++) {
    				String techId = (String) chat_users.get(j);
    				if (!techId.equals(currentUserId.toString())) {
    					return new Long(techId);
    				}
    			}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		return otherUserId;
    	}

    	/**
    	 * Lists the caller's ongoing chats as JSON, and the result depends on the session user
    	 * type; any other type gets an empty array. sdUtil and notifUtil must be set beforehand,
    	 * since sdUtil is read before the try. Any later exception is printed, and the array is
    	 * returned with whatever was added before the failure.
    	 */
    	public JSONArray getUserActiveChats(Long userId, SDPAPIForm apiForm) throws Exception{		
    		JSONArray chatAray = new JSONArray();
    		String sdp_user_type = sdUtil.getUserType();
    		try {
    			if ("Requester".equals(sdp_user_type)) {
    				Table chatTable = new Table("Chat");
    				SelectQuery selectQuery = new SelectQueryImpl(chatTable);
    				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
    						1);					
    				Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, 1);
    				selectQuery.addJoin(chatWOJoin);
    				selectQuery.addJoin(chatUsersJoin);
    				Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active",2);
    				crit = crit .and(new Criteria(Column.getColumn("ChatUsers","USERID"), userId, 0));
    				crit = crit .and(new Criteria(Column.getColumn("Chat","STATUS"), getChatStatusID("ongoing"), 0));
    				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
    				chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0));
    				crit = crit.and(chatTypeCrit);
    				selectQuery.setCriteria(crit);
    				selectQuery.addSelectColumn(new Column("Chat", "ID"));
    				selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
    				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
    				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
    				selectQuery.addSelectColumn(new Column("Chat", "START"));
    				selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
    				selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
    				selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
    				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));

    				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
    				if(!chatObj.isEmpty()){
    					Iterator iter = chatObj.getRows("Chat");
    					while(iter.hasNext()){
    						Row chatRow = (Row)iter.next();
    						Long chat_Id = (Long)chatRow.get("ID");
    						JSONObject chat_Obj = new JSONObject();
    						chat_Obj.put("id", chat_Id);
    						Long statusId = (Long)chatRow.get("STATUS");
    						String status_name = getChatStatusName(statusId);
    						// Two hops are needed: stored ID to stored status such as "Running",
    						// then to the API name "ongoing". An unknown ID gives null, and null
    						// ends as "Running".
    						status_name = getChatStatusName(status_name);
    						Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
    						String chat_entity_str = getChatEntityString(chat_entity);
    						chat_Obj.put("chat_entity", chat_entity_str);							
    						if ("ongoing".equals(status_name)) {
    							Long otherUserId = getChatOtherUserId(chat_Id, userId);
    							if (otherUserId != null) {
    								chat_Obj.put("other_user", getChatUserObject(otherUserId, null, true));
    							}
    						}
    						Long star_tTime = (Long)chatRow.get("START");
    						if(star_tTime != null){
    							JSONObject timeObj = getTimeObject(star_tTime, userId);
    							chat_Obj.put("start_time", timeObj);
    						}														
    						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
    						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
    						
    						if(wo_row != null){
    							chat_Obj.put("request_id", (Long)wo_row.get("REQUESTID"));
    						}
                                                    Long serviceID = (Long) chatRow.get("SERVICEID");
                                                    if (serviceID != null) {
                                                        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                                        chat_Obj.put("serviceName",serviceName);
                                                    }
                                                    Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                                                    String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                                                    chat_Obj.put("status", status_name);
                                                    chat_Obj.put("portalid", helpdeskId);
                                                    chat_Obj.put("portal_status", portalStatus);
                                                    chatAray.put(chat_Obj);
    					}
    				}
    				// requester chat memory table
    				List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());										
    				// In-memory requester chats have no Chat row yet. They are always reported as
    				// unpicked requester_chat entries and follow the persisted chats in the array.
    				for (Message chat_mesg : chatMessageList) {
    					JSONObject chat_Obj = new JSONObject();
    					String id = chat_mesg.getId();
    					String chatMesg = chat_mesg.getMessage();
    					// The message body must be JSON and the id must parse as a Long. Otherwise
    					// the outer catch ends the whole listing with the chats collected so far.
    					JSONObject chatMesgObj = new JSONObject(chatMesg);
    					if (chatMesgObj.has("workorder")) {
    						chat_Obj.put("request_id", chatMesgObj.get("workorder"));
    					}
    					chat_Obj.put("id", new Long(id));
    					Long created_time = chat_mesg.getCreationTime();
    					JSONObject timeObj = getTimeObject(created_time, userId);
    					chat_Obj.put("start_time", timeObj);
    					chat_Obj.put("status", "unpicked");
    					chat_Obj.put("chat_entity", "requester_chat");
                                            chat_Obj.put("serviceName", chatMesgObj.optString("serviceName"));
                                            chatAray.put(chat_Obj);
    				}								
    			}
    			else if ("Technician".equals(sdp_user_type)) {				
    				SelectQuery selectQuery = getChatUsersSelectQuery();				
    				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" }, 1);
    				selectQuery.addJoin(chatWOJoin);
    				selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
    				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));								
    				Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
    				Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
    				Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
    				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0);
    				// When requester chat is off for this technician, crit is dropped so that only
    				// session-held technician chats can match. With no such chats the empty array
    				// is returned before any query runs.
    				if (isRequeterChatEnabledForTech(userId)) {
    					chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
    				}
    				else {
    					crit = null;
    					HttpSession session = apiForm.getHttpWrapper().getSession();
    					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
    					int tech_len = 0;
    					if (techToTechList != null) {
    						tech_len = techToTechList.size();
    					}
    					if (tech_len == 0) {
    						return chatAray;
    					}
    				}
    				// without requester chats only the technician chats from the session are listed
    				if (crit != null) {
    					crit = crit.and(chatTypeCrit);
    				}
    				if (apiForm != null) {									
    					HttpSession session = apiForm.getHttpWrapper().getSession();
    					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
    					if (techToTechList != null) {
    						// The session list is pruned to chats that are still Running and in
    						// which this user is still active. It is written back only when its
    						// size changed, so an unchanged list keeps the same session object.
    						ArrayList newTechToTechList = new ArrayList();
    						int length = techToTechList.size();
    						for (int i = 0; i < length; i++) {
    							Long chatId = (Long) techToTechList.get(i);
    							String chat_status = getChatStatus(chatId);
    							if (isActiveChatUser(chatId, userId) && ("Running".equals(chat_status))) {
                                                            newTechToTechList.add(techToTechList.get(i));
    							}
    						}
    						int new_length = newTechToTechList.size();
    						if (length != new_length) {
    							session.setAttribute("USER_TECH_CHATS", newTechToTechList);
    						}
    						// The remaining ids are ORed onto the status criteria, so these chats
    						// are listed even when their entity type is not in chatTypeCrit.
    						Criteria chatIdsCrit = new Criteria(Column.getColumn("Chat", "ID"), newTechToTechList.toArray(), 8);
    						crit = (crit != null) ? crit.or(chatIdsCrit) : chatIdsCrit;
    					}
    				}
    				selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));																
    				// Rows are sorted by the time the user joined the chat.
    				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
    				
    				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);									
    				if (!chatObj.isEmpty()) {						
    					Iterator iter = chatObj.getRows("Chat");
    					while(iter.hasNext()){
    						Row chatRow = (Row)iter.next();
    						Long chat_Id = (Long)chatRow.get("ID");
    						Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
    						String chat_entity_str = getChatEntityString(chat_entity);	
    						JSONObject chat_Obj = new JSONObject();
    						chat_Obj.put("id", chat_Id);
    						String title = (String)chatRow.get("TITLE");
    						Long star_tTime = (Long)chatRow.get("START");							
    						Long user_Id = (Long)chatRow.get("SENDERID");
    						Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
    						Long helpdeskId = (Long)chatRow.get("HELPDESKID");
    						String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                                                    Long serviceID = (Long) chatRow.get("SERVICEID");
    						// For technician and tech-requester chats the person shown is the
    						// other participant, not the sender. That user id also drives
    						// start_time and the requester/other_user objects below.
    						if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
    							user_Id = getChatOtherUserId(chat_Id, userId);
    						}							
    						// The chat_entity string comes from the stored integer, and
    						// is_tech_chat decides how the user object is built.
    						chat_Obj.put("chat_entity", chat_entity_str);
    						chat_Obj.put("chat_entityId", chat_entityId);
    						Boolean is_tech_chat = isChatForTechnicians(chat_entity);
    						chat_Obj.put("is_tech_chat", is_tech_chat);
    						chat_Obj.put("portalid", helpdeskId);
                                                    chat_Obj.put("portal_status", portalStatus);
    						if ("support_group_chat".equals(chat_entity_str)) {
    							title = getChatTitleForSupportGroupChat(chat_entityId, title);
    						}							
    						if (title != null) {
    							chat_Obj.put("title", title);
    						}								
    						if(star_tTime != null){
    							// start_time is built for user_Id, the sender or other
    							// participant, not for the viewing user as in the requester
    							// branch.
    							JSONObject timeObj = getTimeObject(star_tTime, user_Id);
    							chat_Obj.put("start_time", timeObj);
    						}
    						if (user_Id != null) {
                                                            // The same object is stored under both requester and
                                                            // other_user.
                                                            JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
    							chat_Obj.put("requester", requesterObj);
    							chat_Obj.put("other_user", requesterObj);
    						}
                                                    if (serviceID != null) {
                                                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                                            chat_Obj.put("serviceName", serviceName);
                                                    }
    						Long statusId = (Long)chatRow.get("STATUS");
    						String status_name = getChatStatusName(statusId);
    						chat_Obj.put("status", getChatStatusName(status_name));
    						
    						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);							
    						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);							
    						if (wo_row != null) {
    							chat_Obj.put("request_id", (Long)wo_row.get("REQUESTID"));
    						}
                                                    chatAray.put(chat_Obj);
                                                }
    					// Returns early only when rows were found; an empty result falls through
    					// to the same empty array below.
    					return chatAray;
    				}
    			}						
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		return chatAray;
    	}
  }
