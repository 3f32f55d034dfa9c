package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays live chat events over the websocket servlet. activeChats holds each chat's user ids, and
 * notifUtil keeps the pending chat requests and transfers until they are answered or expire.
 */
public class ChatUtil 
{
	private NotificationUtil notifUtil=null;
	private ServiceDeskUtil sdUtil = null;
	
	/**
	 * Each value map holds the chat's user ids, as strings, under the key "users".
	 */
	private Map<Long,HashMap> activeChats;
	
	private ArrayList chatDisabledTechList = null;
	
	
	/**
	 * The result has no "ownerId" or "groupId" key, rather than a null value, when the request has
	 * no state or queue row or that column is empty.
	 */
	private JSONObject getOwnerAndGroupID(Long workorderID) throws Exception {
		JSONObject obj = new JSONObject();
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqi.addJoin(join);
		Join join1 = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqi.addJoin(join1);
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderID,QueryConstants.EQUAL);
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));
		DataObject woDO = DataAccess.get(sqi);
		// A joined table may have no row for this request, so each one is checked before it is
		// read.
		if(woDO.containsTable("WorkOrderStates")) {
			Row row = woDO.getRow("WorkOrderStates");
			Long ownerId = (Long)row.get("OWNERID");
			if(ownerId != null) {
				obj.put("ownerId", ownerId);
			}
		}
		if(woDO.containsTable("WorkOrder_Queue")) {
			Row row = woDO.getRow("WorkOrder_Queue");
			Long groupId = (Long)row.get("QUEUEID");
			if(groupId != null) {
				obj.put("groupId", groupId);
			}
		}
		return obj;
	}
	
	/**
	 * The target technician gets the transfer offer, the requester is told unless converted, and
	 * the sender gets a copy. Errors are printed, not thrown.
	 */
	private void intimateTransferChat(Long from_userId,Long chatId,Long to_userId) throws Exception {
		try {
			JSONObject obj = new JSONObject();
			String requesterId= getChatRequesterID(chatId);
			if(requesterId != null) {
				obj.put("requester",sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id", requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id", workorderId);
				}
			}
			obj.put("from_user",sdUtil.getUserName(from_userId));
			Message transfer_chat = new Message(obj.toString(),this.getChatWaitTime(),from_userId.toString(),"chat","new_transfer_chat",chatId.toString());
			// The target id must be set before the message is stored. checkTransferChatAccept,
			// intimateCloseChat and the expiry sweep all find the transfer's target through
			// getToUserId.
			transfer_chat.setToUserId(to_userId.toString());
			NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
			
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message mesg = new Message(getTransferChatMessage(),5000L,requesterId,"chat","my_chat_transfer_msg",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}
			
			Message transfer_chat_mesg = new Message(obj.toString(),this.getChatWaitTime(),from_userId.toString(),"chat","my_new_transfer_chat",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), transfer_chat_mesg);
			notifUtil.addChatMemoryMessage(transfer_chat);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The other technicians are only told while the request is still stored. The requester is told
	 * in either case.
	 */
	private void intimateAcceptChat(Long from_userId,Long chatId,SDPAPIForm apiForm) throws Exception {
		try {
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null) {
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());
				apiForm.getHttpWrapper().getSession();
				Message mesg = new Message("",5000L,from_userId.toString(),"chat","my_new_chat",chatId.toString());
				NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message chatMsg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			// Once the request is removed, the expiry sweep can no longer drop a chat that has
			// been accepted.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Other users get only text, attachments and public notes. The sender always gets an echo,
	 * private notes included.
	 */
	private void intimateChatMessage(Long from_userId,Long chatId,String message,String type,boolean isPublicNote,SDPAPIForm apiForm, Long attachmentId, Long server_time) throws Exception {
		try {
			ArrayList chat_users = getChatUsers(chatId);
			// Filtering a copy leaves the stored user list in activeChats unchanged.
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();
			boolean isTechChat = this.isTechChat(chatId);
			
			if(isTechChat)
			{
				chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse);
			}
			else
			{
				chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			}
			
			String sessionId = "";
			if(apiForm != null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId();
			}
			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("type", type);
			obj.put("from_user",sdUtil.getUserName(from_userId));
			obj.put("from_userid",from_userId);
			if("attachment".equals(type))
			{
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json";
				obj.put("content_url", attlink);
			}
			Message new_chat_mesg = new Message(obj.toString(),5000L,from_userId.toString(),"chat","new_chat_message",chatId.toString());			
			if(server_time != null)
			{
				// A given server time replaces the message's own creation time, so every receiver
				// sees the same timestamp.
				new_chat_mesg.setCreationTime(server_time);
			}
			if("text".equals(type) || "attachment".equals(type) || ("note".equals(type) && isPublicNote))
			{
				NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg,from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing the stored transfer stops the expiry sweep and intimateCloseChat from acting on it
	 * again.
	 */
	private void intimateAcceptTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			
			
			apiForm.getHttpWrapper().getSession();
			Message accept_chat_mesg = new Message(sdUtil.getUserName(new Long(old_techId)),5000L,new_techId.toString(),"chat","transfer_accepted",chatId.toString());			
			NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			
			String requesterId = getChatRequesterID(chatId);			
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) 
			{
				Message mesg = new Message(sdUtil.getUserName(new_techId),5000L,requesterId,"chat","my_chat_transfered",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}			
			
			// Same memory key that intimateTransferChat stores the offer under.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");			
		} catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The old technician learns of the rejection. The stored transfer is cleared so it cannot
	 * later expire into a drop.
	 */
	private void intimateRejectTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			
			apiForm.getHttpWrapper().getSession();
			Message accept_chat_mesg = new Message(new_techId.toString(),5000L,new_techId.toString(),"chat","transfer_rejected",chatId.toString());			
			NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the old technician is told. The new one has not responded.
	 */
	private void intimateDropTransfer(String old_techId,Long chatId,Long new_techId) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_dropped",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void intimateDropChat(Long chatId) throws Exception {
		try {
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message chatMsg = new Message(getDropChatMessage(),5000L,requesterId,"chat","chat_dropped",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			// Removing the request keeps the expiry sweep from dropping this chat a second time.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The closer gets "my_chat_closed", while the other participants get the closer's name.
	 */
	private void intimateCloseChat(Long chatId,Long from_userId,SDPAPIForm apiForm) throws Exception {
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();
			chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			apiForm.getHttpWrapper().getSession();
			String user_name = sdUtil.getUserName(from_userId);
			Message close_chat_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());
			
			Message mesg = new Message("You",5000L,from_userId.toString(),"chat","my_chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			
			// A pending transfer of this chat is cancelled and its target told
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg != null) {
				String toUserId = msg.getToUserId();
				if(toUserId != null) {
					Message transfer_close_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","transfer_chat_closed",chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void intimateUpdateTitle(Long chatId,Long from_userId,SDPAPIForm apiForm,String title) throws Exception {
		try {
			apiForm.getHttpWrapper().getSession();
			Message mesg = new Message(title,5000L,from_userId.toString(),"chat","update_title",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * The chat id must be in activeChats. The list returned is the live stored list, so changes
	 * made to it change the chat; removeChatUser relies on this.
	 */
	private ArrayList getChatUsers(Long chatId) {
		HashMap chatMap = activeChats.get(chatId);
		return (ArrayList)chatMap.get("users");
	}
	
	/**
	 * Returns the first user typed "Requester", or null if there is none. Each user's type is
	 * looked up one by one.
	 */
	private String getChatRequesterID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++) {
			String userId = (String)chat_users.get(i);
			if("Requester".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first user typed "Technician", or null if there is none.
	 */
	private String getChatTechnicianID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++) {
			String userId = (String)chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}
	
	private void removeChatUser(String techId,Long chatId) {
		ArrayList chatUsers = getChatUsers(chatId);
		if(chatUsers != null && chatUsers.contains(techId)) {
			// techId is a String, so this removes by equality, not by index.
			chatUsers.remove(techId);
		}
	}
	 
	/**
	 * True only when a pending transfer of this chat is addressed to this user.
	 */
	private boolean checkTransferChatAccept(Long userId,Long chatId) throws Exception {
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		if(msg != null) {
			String toUserId = msg.getToUserId();
			if(toUserId != null && toUserId.equals(userId.toString())) {
				return true;
			}
		}
		return false;
	}
	 
	/**
	 * Drops chat requests and transfers whose expiry has passed, acting as the system user.
	 * Returns how many were removed. An expiry of 0 means the message never expires.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception {
		int count = 0;
		try {
			List<Message> removed = new ArrayList<>();			
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();
			for(int i=0;i< size ; i++) {
				Message mesg = chatMesgList.get(i);
				// Strictly after the expiry. With expiry 1000, a sweep at 1000 keeps the message
				// and one at 1001 removes it.
				if(mesg.getExpiry() != 0L && currentTime > mesg.getExpiry()) {
					String type = mesg.getType();
					String chatId = mesg.getId();
					if("new_chat_request".equals(type)) {
						dropNewChat(new Long(chatId), userId);
					} else if("new_transfer_chat".equals(type)) {
						String toUserId = mesg.getToUserId();
						if(toUserId != null) {
							// A transfer with no target is still removed and counted, but nobody
							// is told.
							dropTransferChat(new Long(chatId), new Long(toUserId));
						}
					}
					removed.add(mesg);
					count++;
				}
			}
			// Removal waits until after the scan, so the size read before the loop stays valid. If
			// an exception stops the sweep first, nothing is removed and the count so far is
			// returned.
			if(removed.size() > 0)
			{
				notifUtil.removeChatMemoryMessages(removed);
			}
		}  catch(Exception e) {
			 e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Lists online technicians other than the caller, leaving out chat-disabled ones. On any error
	 * the entries built so far are returned.
	 */
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception {
		JSONArray techArray = new JSONArray();
		try {
			String user_id = userId.toString();
			ArrayList techList = notifUtil.getLoggedInTechinicans();
			techList = filterOfflineTechs(techList);
			int size = techList.size();
			for(int i=0; i < size ; i++) {
				String techId = (String)techList.get(i);
				// Ids arrive as strings, but chatDisabledTechList is checked with a Long.
				if(!techId.equals(user_id) && !chatDisabledTechList.contains(new Long(techId))) {
					JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
					techArray.put(techObj);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return techArray;
    }
	
	/**
	 * Lists the support groups of the user's site, minus the excluded groups. A missing site, or
	 * one of -1, takes the groups for a null site.
	 */
	public JSONArray getUserSupportGroups(Long userId) throws Exception {
		JSONArray groupArray = new JSONArray();
		try {
			Long siteId = sdUtil.getRequesterSite(userId);
			TreeMap siteGroupsMap = new TreeMap();
			if(siteId == null || siteId.longValue() == -1) {
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			} else {
				Set refSites = (Set)ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
			    if(refSites.contains(siteId))
			    {	
			    	// A referring site uses the groups of the site it refers to
			    	JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
			    	if(siteReferObj.has(siteId.toString()))
			    	{					    	
			    		siteId = new Long(siteReferObj.getString(siteId.toString()));
			    	}
			    	else
			    	{
			    		siteId = null;
			    	}
			    }							
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
			}
			ArrayList exclude_groupslist = this.getExcludeGroupsList();
		    Set set = siteGroupsMap.entrySet();
            Iterator it = set.iterator(); 
            while(it.hasNext()) {                    
                Map.Entry me = (Map.Entry)it.next();
                Long groupId = (Long)me.getKey();
                // The exclude list holds Long values, so the key must be a Long for this check to
                // match.
                if(!exclude_groupslist.contains(groupId)) {
                	JSONObject groupObj = new JSONObject();
                	groupObj.put("id", groupId);
                	groupObj.put("name", me.getValue());
                	groupArray.put(groupObj);
                }
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
	    return groupArray;
    }
	
	/**
	 * A missing "exclude_sites" gives an empty list. "chat_settings" must be present, and each
	 * entry must be an object with a numeric "id".
	 */
	private ArrayList getExcludeSitesList() throws Exception {
		ArrayList siteList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_sites")) {
    		JSONArray sitesArray = chatObj.getJSONArray("exclude_sites");
        	int len = sitesArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject siteObj = sitesArray.getJSONObject(i);
        		siteList.add(siteObj.getLong("id"));
        	}
    	}
    	return siteList;
	}
	
	/**
	 * A missing "exclude_groups" gives an empty list. Ids are stored as Long.
	 */
	private ArrayList getExcludeGroupsList() throws Exception {
		ArrayList groupList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_groups")) {
    		JSONArray groupsArray = chatObj.getJSONArray("exclude_groups");
    		int len = groupsArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject groupObj = groupsArray.getJSONObject(i);
        		groupList.add(groupObj.getLong("id"));
        	}
    	}
    	return groupList;
	}
	
	/**
	 * A missing "exclude_technicians" gives an empty list. Ids are stored as Long.
	 */
	private ArrayList getExcludeTechsList() throws Exception {
		ArrayList techList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_technicians")) {
    		JSONArray techsArray = chatObj.getJSONArray("exclude_technicians");
    		int len = techsArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject techObj = techsArray.getJSONObject(i);
        		techList.add(techObj.getLong("id"));
        	}
    	}
    	return techList;
	}
	
	 /**
	  * Every chat id from getMemoryChats needs an entry in activeChats. Users are keyed by id,
	  * with their names as values.
	  */
	 public JSONArray getChatMemory() throws Exception {
		 Object[] memoryChats = getMemoryChats();
		 JSONArray chatArray = new JSONArray();
		 for(Object c : memoryChats) {
			 JSONObject chatObj = new JSONObject();
			 Long chatId = (Long)c;
			 ArrayList chat_users = getChatUsers(chatId);
			 JSONObject usersObj = new JSONObject();
			 int size = chat_users.size();
				for(int i=0;i<size;i++) {
					String userId = (String)chat_users.get(i);
					usersObj.put(userId,sdUtil.getUserName(new Long(userId)));
				}
				String chatStatus = getChatStatus(chatId);
				chatObj.put("chat_id",chatId);
				chatObj.put("status",chatStatus);
				chatObj.put("users",usersObj);
				chatArray.put(chatObj);
		 }
		 return chatArray;
	 }
	 
	 /**
	  * Each stored message text must parse as a JSON object. The first one that does not stops the
	  * loop, and the entries built so far are returned.
	  */
	 public JSONArray getUserMemoryChats(Long userId) throws Exception {
		 JSONArray chatAray = new JSONArray();
		 try {
			 List<Message> chatMessageList = notifUtil.getUserChatMemoryMessages(userId.toString());
			 for(Message chat_mesg : chatMessageList) {
				 JSONObject chatObj = new JSONObject();
				 String chat_type = chat_mesg.getType();
				 chatObj.put("id", chat_mesg.getId());
				 chatObj.put("expiry_time", chat_mesg.getExpiry());
				 chatObj.put("chat_type", chat_type);
				 chatObj.put("from",chat_mesg.getFrom());
				 // Sent with each entry so expiry_time can be compared with the server clock
				 // instead of the client's.
				 Long server_current_time = new Long(System.currentTimeMillis());
				 chatObj.put("server_current_time", server_current_time);
				 String message = chat_mesg.getMessage();
				 JSONObject obj = new JSONObject(message);
				 chatObj.put("message", obj);
				 Long start_time = chat_mesg.getCreationTime();
				 JSONObject timeObj = new JSONObject();
				 timeObj.put("value", start_time);
				 timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, start_time, "-"));
				 timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, start_time));
				 chatObj.put("start_time",timeObj);										
				 chatAray.put(chatObj);								
			 }
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		 return chatAray;
	 }
}
