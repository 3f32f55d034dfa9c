package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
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
 * Pushes chat events to users through NotificationServlet and, when a chat has a requester, to
 * that requester's external application through SDPBotUtil. Per-chat state lives in activeChats.
 */
public class ChatUtil {
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	
	/**
	 * Keyed by chat id. Each value map holds a "users" list of user ids stored as Strings.
	 */
	private Map<Long,HashMap> activeChats;

	/**
	 * Every Exception is caught and printed, so callers never see a failure from this method.
	 */
	private void intimateChatMessage(Long chat_infoId,Long from_userId,Long chatId,String message,String type,boolean isPublicNote,SDPAPIForm apiForm,Long attachmentId,Long attach_size,Long server_time,String trimmed_message, String chat_message_time) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			// Filtering works on a shallow copy, so the list held in activeChats stays as it is.
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();

			// Technician chats and most other chats drop converted users. tech_req_chat recipients
			// go unfiltered.
			boolean isTechChat = isChatForTechnicians(chatId);
			if(isTechChat)
			{
				chatUsersClonse = filterConvertedUsers(isTechChat,chatUsersClonse,chatId);
			}
			else if(!"tech_req_chat".equals(getChatEntityType(chatId))){
				chatUsersClonse = filterReqTechChatConvertedUsers(chatId,chatUsersClonse);
			}
			String sessionId = "";
			if(apiForm!=null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId() ;
			}
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(chatId);

			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("trimmed_message", trimmed_message);
			obj.put("type", type);
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("from_userid", from_userId);
			obj.put("is_tech_chat", isChatForTechnicians(chatId));
			obj.put("portalid", rangePortalId);
			obj.put("chat_type",getChatEntityType(chatId) );
			if(chat_message_time!=null){
				obj.put("chat_message_time", chat_message_time);
			}
			if("attachment".equals(type)){
				// With attachmentId 42 and portal 3 this gives
				// "/api/v3/attachment/42?format=json&PORTALID=3".
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json&PORTALID="+rangePortalId;
				obj.put("content_url", attlink);
				obj.put("attach_size", attach_size);
			}

			Message new_chat_mesg = new Message(obj.toString(),5000L,from_userId.toString(),"chat", "new_chat_message",chatId.toString());

			// The creation time is overridden only when the caller supplies a server time.
			if(server_time != null){
				new_chat_mesg.setCreationTime(server_time);
			}
			new_chat_mesg.setChatInfoId(chat_infoId);

			String chat_entity = getChatEntityType(chatId);
			new_chat_mesg.setChatType(chat_entity);

			// Other participants get only text, attachments and public notes. The sender always
			// gets a copy, so a private note reaches the sender alone.
			if("text".equals(type) || "attachment".equals(type)|| ("note".equals(type) && isPublicNote)){
				NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg,from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(),new_chat_mesg);

			String requesterId = getChatRequesterID(chatId);
			// isPublicNote is added after the socket payload was serialized, so only the external
			// application sees it. Messages sent by the requester are not echoed back to them.
			if(requesterId!=null && !requesterId.equals(from_userId.toString())){
				obj.put("isPublicNote", isPublicNote);
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), message, chatId ,obj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On accept, the old technician, the new technician and the requester are told. The pending
	 * transfer entry is then cleared.
	 */
	private void intimateAcceptTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception{
		try{
			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			apiForm.getHttpWrapper().getSession();


			Message accept_chat_mesg = new Message(sdUtil.getUserName(new Long(old_techId)),5000L,new_techId.toString(),"chat", "transfer_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(new_techId.toString(),accept_chat_mesg);
			String requesterId = getChatRequesterID(chatId);

			// A converted requester gets no socket message, but the external application is still
			// told about the transfer.
			if(requesterId!=null && !isUserConverted(new Long(requesterId),chatId)){

				Message mesg = new Message(sdUtil.getUserName(new_techId), 5000L, requesterId, "chat", "my_chat_transfered", chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}

			if(requesterId!=null){
				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.transfered.to", new Object[]{sdUtil.getUserName(new_techId)}), chatId,null);
			}

			// Once removed, checkTransferChatAccept returns false for this chat and the expiry
			// sweep no longer drops it.
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void intimateRejectTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception{
		try{

			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_rejected",chatId.toString());			
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			apiForm.getHttpWrapper().getSession();


			Message accept_chat_mesg = new Message(new_techId.toString(),5000L,new_techId.toString(),"chat", "transfer_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(new_techId.toString(),accept_chat_mesg);

			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	private void intimateDropTransfer(String old_techId,Long chatId,Long new_techId) throws Exception{
		try{
			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_dropped",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateDropChat(Long chatId) throws Exception{
		try{
			String requesterId = getChatRequesterID(chatId);
			if(requesterId!=null && !isUserConverted(new Long(requesterId),chatId))
			{

				Message chatMsg =  new Message(getDropChatMessage(),5000L,requesterId,"chat","chat_dropped",chatId.toString());			
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");

			HashMap serviceChatMap = getServiceChatMap(chatId);
			if(requesterId!=null && serviceChatMap!=null){
				// The service chat map must hold a "serviceName" entry. Without it the exception
				// lands in the catch below.
				SDPBotUtil.getInstance().endIntegrationChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getDropChatMessage(), chatId ,null);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateCloseChat(Long chatId,Long from_userId) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();

			chatUsersClonse = filterReqTechChatConvertedUsers(chatId,chatUsersClonse);
			String user_name = sdUtil.getUserName(from_userId);

			Message close_chat_mesg = new Message(user_name,5000L,from_userId.toString(),"chat", "chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());

			// The closer gets its own "my_chat_closed" event, labelled "You", not the broadcast.
			Message mesg = new Message("You",5000L,from_userId.toString(),"chat", "my_chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),mesg);

			// A pending transfer target is told the chat closed, and the pending entry is removed.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_transfer_chat");
			if(msg != null){
				String toUserId = msg.getToUserId();

				if(toUserId!=null){
					Message transfer_close_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","transfer_chat_closed",chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");}
			}

			// Technicians still offered the unanswered chat request are told it closed.
			msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message closed_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_closed",chatId.toString());
				NotificationServlet.sendUserMessage(techList,closed_chat_mesg,from_userId.toString());
				notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId!=null)
			{
				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				HashMap serviceChatMap = getServiceChatMap(chatId);
				if(serviceChatMap!=null)
				{
					SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
					// The closing text says "you" when the requester closed the chat, else the
					// technician's name.
					if(requesterId.equals(from_userId.toString())){
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{bnd.getString("sdp.common.you")}), chatId,null);
					}
					else{
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId,null);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateUpdateTitle(Long chatId,Long from_userId,SDPAPIForm apiForm,String title)  throws Exception{
		try{
			JSONObject titleObj = new JSONObject();
			apiForm.getHttpWrapper().getSession();


			titleObj.put("title", title);
			titleObj.put("userid", from_userId);
			titleObj.put("name", sdUtil.getUserName(from_userId));
			Message mesg = new Message(titleObj.toString(),5000L,from_userId.toString(),"chat", "update_title",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),mesg);


			String chat_entity =getChatEntityType(chatId);
			// In requester_chat and technician_chat only the sender is updated. Other chat types
			// also broadcast to all users.
			if("requester_chat".equals(chat_entity) || "technician_chat".equals(chat_entity)){
				return;
			}
			titleObj.put("user", sdUtil.getUserName(from_userId));
			ArrayList chatUsers = getChatUsers(chatId);
			Message update_mesg = new Message(titleObj.toString(),5000L,from_userId.toString(),"chat", "update_title",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsers,update_mesg,from_userId.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the chat is not in activeChats. Otherwise returns the stored list itself,
	 * not a copy.
	 */
	private ArrayList getChatUsers(Long chatId){
		HashMap chatMap = activeChats.get(chatId);
		if(chatMap==null){
			return null;
		}
		return (ArrayList) chatMap.get("users");
	}
	/**
	 * For tech_req_chat the requester is read from the Chat row's SENDERID. Otherwise it is the
	 * first user whose type is "Requester", or null if none.
	 */
	protected String getChatRequesterID(Long chatId) throws Exception{
		String chat_entity = getChatEntityType(chatId);
		if("tech_req_chat".equals(chat_entity)){
			// for technician-to-requester chats the requester is the chat's sender
			Long senderId = (Long) DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"),chatId,0), "SENDERID");
			return senderId.toString();
		}

		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String) chat_users.get(i);
			if("Requester".equals(sdUtil.getUserType(new Long(userId))))
			{
				return userId;
			}
		}
		return null;
	}
	/**
	 * Returns the first participant typed "Technician", or null.
	 */
	private String getChatTechnicianID(Long chatId) throws Exception{
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String) chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId))))
			{
				return userId;
			}
		}
		return null;
	}

	/**
	 * The list holds Strings, so techId must be the String form of the id. remove(Object) removes
	 * only the first match.
	 */
	private void removeChatUser(String techId,Long chatId){
		 ArrayList chatUsers = getChatUsers(chatId);
		 if(chatUsers!=null   && chatUsers.contains(techId)   ){
			 chatUsers.remove(techId);
		 }
	}

	/**
	 * True only when a pending transfer exists and is addressed to userId.
	 */
	private boolean checkTransferChatAccept(Long userId,Long chatId) throws Exception{
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		if(msg != null){
			String toUserId = msg.getToUserId();
			if(toUserId!=null && toUserId.equals(userId.toString()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Entries with expiry 0 never expire. Only chats of the current thread's portal are handled.
	 * The return value counts the entries dropped.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception{
		int count = 0;
		try{
			List<Message> removed = new ArrayList<Message>();
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();

			Long threadPortalId = MDHThreadLocal.getHelpdesk();

			for(int i=0;i<size;i++){
				Message mesg = chatMesgList.get(i);

				if((mesg.getExpiry()!=0) && (currentTime > mesg.getExpiry())){
					String chatId = mesg.getId();
					Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
					//expire only the current portal chats
					if(rangePortalId != null && rangePortalId.equals(threadPortalId)){
						String type = mesg.getType();
						if("new_chat_request".equals(type)){
							dropNewChat(new Long(chatId),userId,false);
						}
						else if("new_transfer_chat".equals(type))
						{
							String toUserId = mesg.getToUserId();
							if(toUserId!=null){
								dropTransferChat(new Long(chatId),new Long(toUserId));
							}
						}
						// Expired transfers with no target are still removed and counted.
						removed.add(mesg);
						count++;
					}
				}
			}
			// Removal is batched after the loop so the list walked by index is not changed
			// mid-loop.
			if(removed.size()>0){
				notifUtil.removeChatMemoryMessages(removed);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	public JSONArray getLoggedInTechinicans(Long userId) throws Exception{
		return getLoggedInTechinicans(userId,null);
	}
	/**
	 * Returns online technicians other than userId, filtered by the chat criteria. INCLUDE keeps
	 * listed ids and EXCLUDE drops them. Any other value yields an empty array. For example,
	 * online [5,7] with INCLUDE [5] gives only 5.
	 */
	public JSONArray getLoggedInTechinicans(Long userId, Long chatID) throws Exception{
		JSONArray techArray = new JSONArray();
		try{
			String user_id = userId.toString();
			ArrayList techList = getModifiedTechList(chatID);
			techList = filterOfflineTechs(techList);
			// This removes only one occurrence. The check inside the loop skips any duplicate of
			// the caller.
			techList.remove(user_id);
			int size = techList.size();	
			
			ArrayList include_exclude_techlist = getExcludeOrIncludeTechsList();		
			String crit = getChatCriteria();

			for(int i=0;i<size;i++){
				String techId = (String) techList.get(i);
				if(!techId.equals(user_id)  ) {		
					// Online ids are Strings while the settings list holds Longs, hence the
					// conversion before contains.
					if(crit.equals("INCLUDE") && include_exclude_techlist.contains(new Long(techId)) ){
							JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}
					else if(crit.equals("EXCLUDE") && !include_exclude_techlist.contains(new Long(techId)) ){
							JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}						
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return techArray;
	}
	private ArrayList getModifiedTechList(Long chatID) throws Exception{
		return notifUtil.getLoggedInTechinicans();
	}
	/**
	 * Returns chat-enabled support groups for the requester's site. A null or -1 site means groups
	 * with no site.
	 */
	public JSONArray getUserSupportGroups(Long userId) throws Exception{
		JSONArray groupArray = new JSONArray();
		try{

			Long siteId = sdUtil.getRequesterSite(userId);
			TreeMap siteGroupsMap = new TreeMap();
			if(siteId!=null && siteId.longValue()!=-1){
				Set refSites = sdUtil.getPureReferedSites(4).keySet();
				// A referring site is replaced by its mapped site. If the refer model has no
				// mapping, groups for no site are used.
				if(refSites.contains(siteId)){

					JSONObject siteReferObj =  SiteUtil.getInstance().getSiteReferModel();

					if(siteReferObj.has(siteId.toString())){
						siteId = new Long(siteReferObj.getString(siteId.toString()));
					}
					else{
						siteId = null;
					}
				}
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
			}
			else{
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			}

			getExcludeOrIncludeGroupsList();



			Set set = siteGroupsMap.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				Map.Entry me = (Map.Entry) it.next();
				Long groupId = (Long) me.getKey();					
				if(isChatEnabledForTheGroup(groupId)){
						JSONObject groupObj = new JSONObject();
						groupObj.put("id",groupId );
						groupObj.put("name",me.getValue());
						groupArray.put(groupObj);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return groupArray;
	}
	
	/**
	 * Reads the "id" of each entry as a Long. A missing list key gives an empty list. A missing
	 * "chat_settings" object makes getJSONObject throw.
	 */
	private ArrayList getExcludeOrIncludeSitesList() throws Exception{
		ArrayList siteList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_sites")){
			JSONArray sitesArray = chatObj.getJSONArray("exclude_include_sites");
			int len = sitesArray.length();
			for(int i=0;i<len;i++){
				JSONObject siteObj = sitesArray.getJSONObject(i);
				siteList.add(new Long(siteObj.getLong("id")));
			}
		}
		return siteList;
	}
	private ArrayList getExcludeOrIncludeGroupsList() throws Exception{
		ArrayList groupList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_groups")){
			JSONArray groupsArray = chatObj.getJSONArray("exclude_include_groups");
			int len = groupsArray.length();
			for(int i=0;i<len;i++){
				JSONObject groupObj = groupsArray.getJSONObject(i);
				groupList.add(new Long(groupObj.getLong("id")));
			}
		}
		return groupList;
	}
	private ArrayList getExcludeOrIncludeTechsList() throws Exception{
		ArrayList techList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_technicians")){
			JSONArray techsArray = chatObj.getJSONArray("exclude_include_technicians");
			int len = techsArray.length();
			for(int i=0;i<len;i++){
				JSONObject techObj = techsArray.getJSONObject(i);
				techList.add(new Long(techObj.getLong("id")));
			}
		}
		return techList;
	}
	
	/**
	 * For each chat held in memory, gives its id, status and a map of user id to user name.
	 */
	public JSONArray getChatMemory() throws Exception {
		Object[] memoryChats = getMemoryChats();
		
		JSONArray chatArray = new JSONArray();
		for (Object c : memoryChats) {
			JSONObject chatObj = new JSONObject();
			Long chatId = (Long) c;
			ArrayList chat_users = getChatUsers(chatId);
			JSONObject usersObj = new JSONObject();
			int size = chat_users.size();
			for(int i=0;i<size;i++){
				String userId = (String) chat_users.get(i);
				usersObj.put(userId , sdUtil.getUserName(new Long(userId)));
			}
			String chatStatus = getChatStatus(chatId);
			chatObj.put("chat_id", chatId);
			chatObj.put("status", chatStatus);
			chatObj.put("users", usersObj);
			chatArray.put(chatObj);
		}
		return chatArray;
	}
}
