/*
 * Keeps one process-wide instance holding the in-memory state for real-time notifications. That
 * state covers signed-in users by id, page channels keyed "module##id", subscribed module and
 * page-module names, pending chat messages and each user's open technician chats. Page channels
 * exist only for subscribed page modules, so subscribePageModule must run before addPageUser,
 * createPage or the page queries do anything. Removing a page user also prunes listener sessions
 * the user no longer holds, and an emptied channel is dropped and its collaborators chat ended.
 * Chat messages are filtered per recipient and pushed out through the notification plugin and the
 * servlet.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationUtil {

	/**
	 * Created lazily by getInstance, and every caller then shares this one object and its
	 * collections.
	 */
	private static NotificationUtil instance  = null;

	/**
	 * Keyed by user id as a string, and each value holds that user's session ids and mobile device
	 * ids.
	 */
	private Map<String,User> activeUsers;

	/**
	 * Holds pending chat requests and transfers, which stay until removed explicitly. Expiry is
	 * only checked when reading in getUserChatMemoryMessages.
	 */
	private List<Message> chatMemoryMessages;
	
	/**
	 * Keyed by module + "##" + id, the same format removeUserChannelInfo splits apart again.
	 */
	private Map<String,Channel> activeChannels;

	private List<String> activeModules;
	
	private List<String> activePageModules;

	/**
	 * Per user id, the open chat ids in insertion order without duplicates. Only the synchronized
	 * methods at the end of the class touch this map.
	 */
	private Map<String,ArrayList> userOpenedTechChats = new HashMap<String,ArrayList>();

	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	
	private NotificationUtil() {
		this.activeUsers = new HashMap<String,User>();
		this.activeChannels = new HashMap<String,Channel>();
		this.chatMemoryMessages = new ArrayList<Message>();
		this.activeModules = new ArrayList<String>();
		this.activePageModules = new ArrayList<String>();
	}

	/**
	 * Nothing resets the instance, so all state lasts as long as the loaded class.
	 */
	public static NotificationUtil getInstance() {
		if ( instance == null ) {
			instance = new NotificationUtil();
		}
		return instance;
	}
	
	public void subscribeModule(String moduleName) {
		// The contains check keeps names unique, so subscribing the same module twice does
		// nothing.
		if(!activeModules.contains(moduleName)) {
			activeModules.add(moduleName);
			logger.log(Level.INFO, "Subscription successful. Module : {0}", moduleName);
		}
	}
	
	public void subscribePageModule(String moduleName) {
		if(!activePageModules.contains(moduleName)) {
			activePageModules.add(moduleName);
			logger.log(Level.INFO, "Subscription successful. Page module : {0}", moduleName);
		}
	}
	
	public boolean isModuleEnabled(String moduleName) {
		return activeModules.contains(moduleName);
	}
	
	public boolean isPageModuleEnabled(String moduleName) {
		return activePageModules.contains(moduleName);
	}

	/**
	 * Returns the existing record or creates one, and a session id is added only when it is not
	 * yet known, so repeated handshakes from one session don't duplicate it. Example: user "5"
	 * connecting from session A and then from B ends with one User holding sessions [A, B] and
	 * current session B.
	 */
	public User getCurrentUser(String userId, String sessionId, String mobile_deviceId){
		User u = activeUsers.get(userId);
		if(u == null){
			u = new User(userId, sessionId);
			u.addUserSession(sessionId, mobile_deviceId);
			activeUsers.put(userId, u);

		} else {
			boolean isSessionExists = u.isUserSessionExists(sessionId);
			if(!isSessionExists){
				u.addUserSession(sessionId, mobile_deviceId);
				// Also makes the newest session the user's current one.
				u.setId(userId);
				u.setSessionId(sessionId);
			}
		}
		return u;
	}
	public User getUser(String userId) {
	        return activeUsers.get(userId);
	}
	
	public Object[] getUsers() {
		// The array is a copy of the key set taken at call time.
		return activeUsers.keySet().toArray();
	}
	
	public void removeUserFromMemory(String userId){
		// Drops the whole record with all its sessions, whereas removeUserSessionId removes just
		// one session.
		if(activeUsers.containsKey(userId)){
			activeUsers.remove(userId);
		}
	}

	public void removeUserSessionId(String userId, String sessionId){
		if(activeUsers.containsKey(userId)){
			User u = activeUsers.get(userId);
			if(u != null){
			u.removeSessionId(sessionId);
			}
		}
	}

	public ArrayList getLoggedInTechinicans() throws Exception{
		ArrayList techList = new ArrayList();
		Object[] users = getUsers();
		for(Object u : users){
			String userId = (String)u;
			// Each key is parsed as a Long for the type lookup, so a non-numeric user id throws to
			// the caller.
			if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
				techList.add(userId);
			}
		}
		return techList;
	}
	
	public ArrayList getLoggedInUsers() throws Exception{
		ArrayList techList = new ArrayList();
		Object[] users = getUsers();
		for(Object u : users){
			String userId = (String)u;
			techList.add(userId);
		}
		return techList;
	}

	public ArrayList getLoggedInRequesters() throws Exception{
		ArrayList requesterList = new ArrayList();
		Object[] users = getUsers();
		for(Object u : users){
			String userId = (String)u;
			if(MDHUsers.getInstance().isPortalRequester(new Long(userId))){
				requesterList.add(userId);
			}
		}
		return requesterList;
	}

	
	public boolean isUserLoggedIn(String userId) throws Exception {
		User user = activeUsers.get(userId);
		if (user == null) {
			return false;
		}
		return true;
	}
	
	public ArrayList getLogginedInGroupTechs (Long groupId) throws Exception {
		ArrayList groupTechList = new ArrayList();
		DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
		// Group members come from the cached Queue_Technician rows with the matching QUEUEID. Ids
		// are compared as strings because the active-user keys are strings.
		Criteria crit = new Criteria(new Column("Queue_Technician","QUEUEID"),groupId, QueryConstants.EQUAL);
		ArrayList techList = getLoggedInTechinicans();
		
		Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);
		while(grpIter.hasNext()){
			Row groupRow = (Row) grpIter.next();
			Long techId = (Long)groupRow.get("TECHNICIANID");
			if (techList.contains(techId.toString())) {
				groupTechList.add(techId.toString());
			}
		}
		return groupTechList;
	}
	
	public ArrayList getLogginedInSiteTechs (Long siteId) throws Exception {
		ArrayList siteTechList = new ArrayList();
		ArrayList techList = getLoggedInTechinicans();
		// The table's Long keys are the site's technicians; they are intersected with the
		// signed-in technicians and returned as strings.
		Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId); 
		Set<Long> keys = techTable.keySet();
		Iterator<Long> itr = keys.iterator();
		while (itr.hasNext()) {
			Long techId = itr.next();
			if (techList.contains(techId.toString())) {
				siteTechList.add(techId.toString());
			}
		}
		return siteTechList;
	}

	public void addChatMemoryMessage(Message message){
		chatMemoryMessages.add(message);
	}

	public void removeChatMemoryMessage(String chat_id,String type){
		// Only the first message matching both id and type is removed. Breaking right after remove
		// keeps the for-each iterator from advancing over the changed list, which would throw
		// ConcurrentModificationException.
		for(Message m : chatMemoryMessages){
			String memory_chat_id= m.getId();
			String chat_type = m.getType();
			if(chat_id.equals(memory_chat_id) && type.equals(chat_type)){
				chatMemoryMessages.remove(m);
				break;
			}
		}
	}

	public void removeChatMemoryMessages(List removed){
		// Removes every stored message that equals one in the given list.
		chatMemoryMessages.removeAll(removed);
	}

	/**
	 * Returns the new_chat_request messages sent by this user, with no expiry check. An error
	 * while scanning returns whatever was collected so far.
	 */
	public List getRequesterChatMemoryMessages(String userId){
		List<Message> user_chat_list = new ArrayList<Message>();
		try {
			long currentTime = new Long(System.currentTimeMillis()).longValue();	
			for(Message m : chatMemoryMessages){
				String type = m.getType();
				if("new_chat_request".equals(type)){
					String from = m.getFrom();
					if(from.equals(userId)) {
						user_chat_list.add(m);	
					}
				}
			}
		} catch (Exception e) {

		}
		return user_chat_list;
	}

	/**
	 * Collects what a user should see: unexpired chat requests whose technician list contains the
	 * user, and transfers addressed to the user. An expiry of 0 means the message never expires.
	 * For example, expiry 1000 at currentTime 1500 is skipped.
	 */
	public List getUserChatMemoryMessages(String userId){

		List<Message> user_chat_list = new ArrayList<Message>();
		try {
			long currentTime = new Long(System.currentTimeMillis()).longValue();	
			for(Message m : chatMemoryMessages){
				if (m.getExpiry() != 0 && m.getExpiry() <= currentTime) {
					continue;
				}
				String type = m.getType();
				if("new_chat_request".equals(type)){
					ArrayList techList = m.getTechList();
					if(techList.contains(userId)) {
						user_chat_list.add(m);	
					}
				} else if("new_transfer_chat".equals(type)) {
					String toUserId = m.getToUserId();
					if(toUserId != null && userId.equals(toUserId)) {
						user_chat_list.add(m);	
					}
				}
			}
		} catch (Exception e) {

		}
		return user_chat_list;

	}
	
	public ArrayList getChatMemoryMessages() {
		// A shallow copy, so changing the returned list leaves the stored one untouched.
		ArrayList mesgList = new ArrayList();
		for(Message m : chatMemoryMessages){
			mesgList.add(m);
		}
		return mesgList;
	}
	
	public Message getChatMemoryMessage(String chatId,String type) {
		// Stays null when no message has both the id and the type.
		Message msg = null;
		for(Message m : chatMemoryMessages){
			String id = m.getId();
			String mesg_type = m.getType();
			if(id.equals(chatId) && mesg_type.equals(type)){
				msg = m;
				break;
			}
		}
		return msg;
	}

	/**
	 * Sends the message (of the module it names) to the signed-in users of the list, except the
	 * sender.
	 */
	public void sendMessage(ArrayList userList, Message message, String module, String fromUserId) {
		NotificationServlet.sendUserMessage(userList, message, fromUserId);
	}

	/**
	 * Sends the message to the users on the module's page of that id, except the sender.
	 */
	public void sendPageMessage(String fromUserId, Message message, String module, String moduleId) {
		NotificationServlet.sendUserPageMessage(fromUserId, message, module, moduleId);
	}

	public Object[] getChannels() {
		return activeChannels.keySet().toArray();
	}
	
	/**
	 * Called when a channel's listeners change: the channels nobody listens to any more are
	 * dropped.
	 */
	public void updateActiveChannels() {
		// Removing through the values view deletes the matching map entries too.
		activeChannels.values().removeIf(channel -> channel.getChannelUsersCount() == 0);
	}

	public Channel getChannel(String channelID) {
		return activeChannels.get(channelID);
	}
	
	public void addPageUser(String userId,String sessionId,String id,String module){
		
		// Requests for unregistered page modules are ignored. Otherwise, the channel is created
		// when its first listener arrives.
		if(!isPageModuleEnabled(module)) {
			logger.log(Level.INFO, "Unregistered page module : "+module);
			return;
		}

		Channel page = activeChannels.get(module+"##"+ id);
		if(page == null) {
			page = createPage( module, id);
		}
		page.addListener(userId,sessionId);
	}	

	/**
	 * Returns the channel's listener count after removal, or -1 when the module is unregistered or
	 * the page has no channel.
	 */
	public int removePageUser(String userid, String sessionId, String module, String id) {

		if(!isPageModuleEnabled(module)) {
			logger.log(Level.INFO, "Unregistered page module : "+module);
			return -1;
		}
		
		int count = -1;
		Channel page = activeChannels.get(module+"##"+id);
		if(page !=null){
			count = page.removeListener(userid,sessionId);
			try {
				// After the given session, the user's other listener sessions on this page that
				// are no longer among the user's signed-in sessions are removed as well.
				ArrayList page_tech_page_session_list = page.getUsersList(userid);
				if(page_tech_page_session_list != null){
					User user = getUser(userid);
					if(user != null){
						List user_loggedin_session_list = user.getUserSessions();
						int user_session_size = page_tech_page_session_list.size();
						for(int i=0;i<user_session_size;i++){
							String page_sessionId =(String)page_tech_page_session_list.get(i);
							if(!user_loggedin_session_list.contains(page_sessionId)){
								count = page.removeListener(userid,page_sessionId);
							}
						}

					}

				}	

			} catch (Exception e) {
				e.printStackTrace();
			}
			int active_count = page.getChannelUsersCount();
			// An empty channel is removed, and when the collaborators chat is enabled, the chat
			// for this page id is ended. That step parses the id as a Long, and any failure there
			// is printed.
			if(active_count ==0){
				activeChannels.remove(module+"##"+id);
				try {
					// The bridge class is loaded by name through reflection on every call.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					if (sdpBridge.isCollaboratorsChatEnabled()) {
						sdpBridge.endCollaboratorsChat(new Long(id));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * Returns the existing channel for the key or registers a new one. Returns null for an
	 * unregistered module.
	 */
	public Channel createPage( String module, String id) {
	
		if(!isPageModuleEnabled(module)) {
			logger.log(Level.INFO, "Unregistered page module : "+module);
			return null;
		}

		Channel page = activeChannels.get(module+"##"+id);
		if(page==null){
			page = new Channel(module,id);
			activeChannels.put(module+"##"+id, page);
		}
		return page;
	}

	/**
	 * Returns null for an unregistered module and an empty array when the page has no channel.
	 * Otherwise, it lists the other signed-in users with at least one page session still among
	 * their signed-in sessions, each with id and display name, leaving out the requesting user.
	 */
	public JSONArray getWOPageUsersArray(String module,String moduleId,String userId) throws Exception {

		if(!isPageModuleEnabled(module)) {
			logger.log(Level.INFO, "Unregistered page module : "+module);
			return null;
		}

		JSONArray usersArray = new JSONArray();
		Channel page = activeChannels.get(module+"##"+moduleId);

		if(page==null){
			return usersArray;
		} 

		JSONArray page_users_array = new JSONArray();
		Object[] channelListeners = page.getUsers();
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		for(Object page_user:channelListeners){
			String page_techId = (String )page_user;
			if(isUserLoggedIn(page_techId)){
				ArrayList page_tech_page_session_list = page.getUsersList(page_techId);
				User user = getUser(page_techId);
				List user_loggedin_session_list = user.getUserSessions();
				boolean is_user_session_exist = false;
				int user_session_size = page_tech_page_session_list.size();
				for(int i=0;i<user_session_size;i++){
					String sessionId =(String)page_tech_page_session_list.get(i);
					if(user_loggedin_session_list.contains(sessionId)){
						is_user_session_exist = true;
						break;
					}
				}
				if(is_user_session_exist){
					if(!page_techId.equals(userId)) {
						page_users_array = page_users_array.put(new JSONObject()
								.put("id", page_techId)
								.put("name", util.getUserName(Long.valueOf(Long.parseLong(page_techId)))));
					}
				}
			}
		}
		return page_users_array;
	}

	public HashMap getPageUsersMap(String module,String id){
		
		if(!isPageModuleEnabled(module)) {
			logger.log(Level.INFO, "Unregistered page module : "+module);
			return null;
		}

		Channel page = activeChannels.get(module+"##"+id);
		if(page==null){
			return null;
		} else {
			return page.getPageUsersMap();
		}
	}
	
	public void updateUserChatCount(String toUserId,Message message) throws Exception {
		try {
			String module = message.getModule();
			// Only chat-module messages are handled. A new_chat_message updates the stored
			// notification count for sender, recipient and chat id. Both new messages and new
			// requests are then pushed to the recipient with no device left out.
			if ("chat".equals(module)) {
				String type = message.getType();
				if("new_chat_message".equals(type)){
					String fromUserId = message.getFrom();
					String toUserType =  ServiceDeskUtil.getInstance().getUserType(new Long(toUserId));
					String fromUserType =  ServiceDeskUtil.getInstance().getUserType(new Long(fromUserId));
					String chatId = message.getId();
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.updateChatNotifCount(new Long(fromUserId), new Long(toUserId), new Long(chatId));
				}
				if ("new_chat_message".equals(type) || "new_chat_request".equals(type) ) {
					pushChatNotificationToUser(toUserId,message,null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pushChatNotificationToUserMobileDevices(String toUserId,Message message,User user) throws Exception {
		try {
			String type = message.getType();
			String module = message.getModule();
			// The device ids from the user's open WebSocket sessions are passed along as devices
			// to leave out of the push.
			if ("chat".equals(module) && ("new_chat_message".equals(type) || "new_chat_request".equals(type) ) ) {
				JSONArray ignoreMobileDevicesList = user.getUserWebSocketOpenedMobileDevices();
				pushChatNotificationToUser(toUserId,message,ignoreMobileDevicesList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void pushChatNotificationToUser(String toUserId,Message message,JSONArray ignoreMobileDevicesList) throws Exception {
		try {
			String fromUserId = message.getFrom();
			String chatId = message.getId();
			String chat_type = message.getChatType();
			// Only requester and technician chats are pushed. The payload carries the module, chat
			// id, a text naming the sender, the recipient id and the message, plus the ignore list
			// when it is non-empty.
			if ("requester_chat".equals(chat_type) || "technician_chat".equals(chat_type)) {
				JSONObject chatObj = new JSONObject();
				chatObj.put("module", "chat");
				chatObj.put("moduleid",chatId);
				chatObj.put("description","New chat message from "+ServiceDeskUtil.getInstance().getUserName(new Long(fromUserId)));
				JSONObject userDetails = new JSONObject();
				userDetails.put("userid", new Long(toUserId));
				chatObj.put("userdetails", userDetails);
				chatObj.put("chat_message", message);
				if (ignoreMobileDevicesList != null && ignoreMobileDevicesList.length()>0) {
					chatObj.put("ignore_mobile_devices", ignoreMobileDevicesList);
				}
				NotificationActionInvoker.getInstance().pushChatNotification(chatObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONArray registerNewPageUser(String moduleId, String module, String userId,String sessionId) throws Exception {

		// Registers the session on the page and returns the other users now viewing it. An
		// exception leaves the empty array, while an unregistered module yields null.
		JSONArray woPageUserArray = new JSONArray();
		try {
			addPageUser(userId,sessionId,moduleId,module);
			woPageUserArray = getWOPageUsersArray(module,moduleId,userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return woPageUserArray;
	}
	
	public void removeUserChannelInfo(String sessionId, String userId) throws Exception {
		// Walks every channel, splitting its key "module##id" back into module and page id, and
		// removes this session wherever the user is a listener.
		Object[] allChannels = getChannels();
		for (Object c : allChannels) {
			String channelId = (String) c;
			String woID = channelId.split("##")[1];
			String module = channelId.split("##")[0];
			Channel channel = getChannel(channelId);
			Object[] channelListeners = channel.getUsers();
			for (Object user : channelListeners) {
				String channelUserId = (String) user;
				if (userId.equals(channelUserId)) {
					int count = removePageUser(userId,sessionId,module,woID);
					// A count of 0 means the user no longer listens on that page, so a
					// removePageUser message carrying the user's name is sent to it.
					if(count==0){
						Message removeUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(userId))),5000l,userId,module,"removePageUser",woID);
						NotificationServlet.sendUserPageMessage(userId, removeUserMessage,module,woID); 
					}
				}
			}
		}
	}

	
	/**
	 * The technicians' chats that the user has open in his chat window (listed among his active chats until he
	 * removes one).
	 */
	public synchronized void addUserOpenedTechChat(String userId, String chatId) {
		// Creates the user's list on first use and keeps each chat id once.
		ArrayList chats = userOpenedTechChats.computeIfAbsent(userId, k -> new ArrayList());
		if (!chats.contains(chatId)) {
			chats.add(chatId);
		}
	}

	public synchronized void removeUserOpenedTechChat(String userId, String chatId) {
		ArrayList chats = userOpenedTechChats.get(userId);
		if (chats != null) {
			chats.remove(chatId);
		}
	}

	public synchronized ArrayList getUserOpenedTechChatList(String userId) {
		// Returns a copy, so callers cannot change the stored list, and an unknown user gets an
		// empty list.
		return new ArrayList(userOpenedTechChats.getOrDefault(userId, new ArrayList()));
	}
}
