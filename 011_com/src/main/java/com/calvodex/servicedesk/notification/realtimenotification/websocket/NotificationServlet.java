/*
 * Runs a WebSocket endpoint that keeps a static registry of open sockets, keyed first by user id
 * and then by login session id, and pushes JSON notification messages to them. onOpen registers a
 * socket or turns away an expired or duplicate session, and onClose unregisters it. When a user's
 * last session goes, onClose clears that user's in-memory state and broadcasts a logout. The
 * static send methods filter recipients by module registration and, for chat messages tied to a
 * non-production portal, by portal ownership. They then resolve each user through NotificationUtil
 * and write to every open socket that user has. With load balancing enabled, messages are also
 * forwarded to other nodes unless the current thread is relaying a synced message.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

@ServerEndpoint(value="/getNotifications",configurator = WebSocketConfigurator.class)
public class NotificationServlet implements Serializable{
	/**
	 * Maps user id to login session id to the sockets of that session. Hashtable and Vector lock
	 * each single call, and onOpen and onClose also hold this table's monitor for their multi-step
	 * updates.
	 */
	private static Hashtable<String,Hashtable<String,Vector<NotificationServlet>>>user_websockets = new Hashtable<String,Hashtable<String,Vector<NotificationServlet>>>();
	private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
	private String userId=null;
	private Session session = null;
	private String sessionId=null;
	private User user = null;

	@OnOpen
	public void onOpen(Session session,EndpointConfig config) throws Exception{
		// The endpoint configuration marks expired sessions with this user property. The client
		// gets a close_websocket message, then the socket is closed. userId stays null, so onClose
		// returns at once for this socket.
		if(Boolean.TRUE.equals(config.getUserProperties().get("SESSION_EXPIRED"))) {
			try {
				Message expiredMsg = new Message("", 5000l, "", "GeneralNotifications", "close_websocket", "");
				session.getBasicRemote().sendText(expiredMsg.getMessageJSON("").toString());
			} catch(Exception e) {
				logger.log(Level.WARNING, "Exception while sending close_websocket for expired session", e);
			} finally {
				session.close();
			}
			return;
		}
		
		// The User object is put into the user properties during the handshake. Its id and session
		// id become this socket's keys in the registry.
		user = (User)config.getUserProperties().get(User.class.getName());
		userId = user.getId();
		sessionId = user.getSessionId();

		this.session = session;

		// The configured timeout is in minutes and is converted to milliseconds, for example 30
		// becomes 30*60*1000 = 1,800,000.
		int websocket_timeOut = NotificationConfig.getInstance().getWebsocketIdleTimeout();

		synchronized(user_websockets){
		Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(userId);

		// First socket for this user. Both registry levels are created, and a login notice is
		// broadcast to the other logged-in users.
		if(userHash == null){
			userHash = new Hashtable<String,Vector<NotificationServlet>>();
			Vector user_session_vector = new Vector();
			user_session_vector.add(this);
			userHash.put(sessionId , user_session_vector);
			user_websockets.put(userId,userHash);
			session.setMaxIdleTimeout(websocket_timeOut*60*1000);
			sendUserLogINMessage(userId);
		}else{
			Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);
			// New login session for a user who is already connected. It is registered without any
			// login broadcast.
			if(user_session_vector == null){
				user_session_vector = new Vector();
				user_session_vector.add(this);
				session.setMaxIdleTimeout(websocket_timeOut*60*1000);
				userHash.put(sessionId,user_session_vector);
			}else{
				// This login session already has a socket, so the new one is told to close and is
				// never registered. Its later onClose removes nothing, because the session vector
				// still holds the other socket.
				Message messageObj = new Message(userId,5000L,userId,"GeneralNotifications","close_websocket",userId);
				session.getBasicRemote().sendText(messageObj.getMessageJSON(userId).toString());
			}

		}
		}

	}

	@OnClose
	public void onClose(Session session,CloseReason reason) throws Exception{
		try{
			// A null userId means onOpen returned early for an expired session.
			if(userId==null){
				return;
			}
			synchronized(user_websockets){
			Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(userId);
			if(userHash == null){
				return;
			}
			Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);
			
			if(user_session_vector!=null){
				user_session_vector.remove(this);
			}
			
			// Once a session's last socket is gone, its entry is dropped here and in
			// NotificationUtil's session tracking.
			if(user_session_vector != null){
				int size = user_session_vector.size();
				if(size == 0){
					userHash.remove(sessionId);
					NotificationUtil.getInstance().removeUserSessionId(userId,sessionId);
				}
			}	

			// No sessions are left for the user. The user is removed from the registry and from
			// NotificationUtil memory, and a logout is broadcast.
			int userSize = userHash.size();
			if(userSize == 0){
				user_websockets.remove(userId);
				logger.log(Level.FINE,"Removing user info from memory for the user::::: {0}",new Object[]{userId});
				NotificationUtil.getInstance().removeUserFromMemory(userId);
				sendUserLogOutMessage(userId);
			}
			}

			String close_code_reason = null;
			if(reason.getCloseCode()!=null){
				close_code_reason = reason.getCloseCode().toString();
			}
			// Only abnormal or policy-violation closes also discard the session's channel info and
			// the user's opened tech chats. Normal closes keep them.
			if("CLOSED_ABNORMALLY".equals(close_code_reason)||"VIOLATED_POLICY".equals(close_code_reason)){
				NotificationUtil.getInstance().removeUserChannelInfo(sessionId,userId);
		    	NotificationUtil.getInstance().removeUserOpenedTechChats(userId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@OnMessage
	public String onMessage(String message, Session session) {
		try{
			JSONObject jsonObj = new JSONObject(message);
			// Incoming text must be JSON with an action field. Malformed input only prints a stack
			// trace, and returning null sends no reply.
			jsonObj.getString("action");
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@OnError
	public void onError(Throwable e){
		e.printStackTrace();
	}

	public Session getSession(){
		return session;
	}

	/**
	 * Delivers a prepared JSON string to every open socket of one user on this node. Sockets found
	 * closed are pruned from their session vector as it goes.
	 */
	public static void sendMessage(String techId,String message){
		if(AELoadbalancerUtil.getInstance().isEnabled())	{
			// The isWsMsgSync thread-local flag marks a message that arrived from another node, so
			// it is not sent back out to the cluster.
			if(!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isWsMsgSync"))) {
				// send message to other nodes
				AELoadbalancerUtil.getInstance().sendWebSocketMessage(techId, message);
			}
		}
		Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(techId);

		if(userHash==null) {
			return;
		}

		// Both the session keys and each socket vector are copied first. This lets closed sockets
		// be removed from the live vector while the loop runs. Empty vectors and user entries are
		// left in place here.
		List<String> userhashset = new ArrayList<String>(userHash.keySet());
		Iterator<String> itr = userhashset.iterator();
		while(itr.hasNext()){
			String key = itr.next();
			Vector<NotificationServlet> user_session_vector = userHash.get(key);
			if(user_session_vector == null){
				continue;
			}

			ArrayList<NotificationServlet> tabList = new ArrayList<NotificationServlet>(user_session_vector);

			for(NotificationServlet notif_servlet : tabList){
				if(!notif_servlet.getSession().isOpen()){
					logger.log(Level.FINE,"session is already closed in sendMessage for user ::::: {0}",new Object[]{techId});
					user_session_vector.remove(notif_servlet);
					continue;
				}
				notif_servlet.sendMessage(message);
			}
		}
	}

	/**
	 * The instance lock keeps concurrent senders to the same socket from overlapping on its
	 * blocking basic remote. A failed send is logged and not rethrown.
	 */
	public synchronized void sendMessage(String message){
		try{
			session.getBasicRemote().sendText(message);
		}catch(Exception e1){
			logger.log(Level.SEVERE,"Exception while sending message to the user ::::: {0}",new Object[]{userId});
			e1.printStackTrace();
		}
	}

	/**
	 * Get portal owner ids if the message is related to a non-production portal
	 */
	private static List<Long> getNonProdPortalOwners(Message message) {
		// A null result means no owner filtering applies. A list, even an empty one, restricts
		// delivery to the ids it contains. Any exception yields an empty list, which blocks every
		// recipient.
		try {
			// Only chat messages are portal-scoped, and login, logout and chat_notification types
			// are delivered without this check.
			if (message == null || !"chat".equals(message.getModule()) || Set.of("user_login", "user_logout", "chat_notification").contains(message.getType())) {
				return null;
			}
			String chatId = message.getId();
			if (chatId == null || !MDHSettings.getInstance().isMDHSetup()) {
				return null;
			}
			// The message id is read as a chat id and must be numeric. Otherwise Long.valueOf
			// throws, and the catch returns an empty list.
			Long portalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(chatId));
			if (portalId == null || MDHSettings.getInstance().isProductionHelpdesk(portalId)) {
				return null;
			}
			List<Long> ownerIds = MDHSettings.getInstance().getHelpdeskOwnerIds(portalId);
			return ownerIds != null ? ownerIds : Collections.emptyList();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting portal owners for the chat : " + message.getId(), e);
		}
		return Collections.emptyList();
	}

	/**
	 * Returns true when the user should be skipped. For example, with owners [7], userId "7" gives
	 * false and is delivered, while "8" gives true and is skipped. A non-numeric id is skipped.
	 */
	private static boolean isNotPreProdPortalOwner(List<Long> portalOwnerIds, String userId) {
		if (portalOwnerIds == null) {
			return false;
		}
		try {
			return !portalOwnerIds.contains(Long.valueOf(userId));
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Invalid user id while filtering portal owners : {0}", userId);
			return true;
		}
	}

	/**
	 * userList holds String user ids. Ids that NotificationUtil cannot resolve to a User are
	 * silently skipped. The JSON is rebuilt per recipient because getMessageJSON takes the
	 * recipient's id.
	 */
	public static void sendUserMessage(ArrayList userList,Message message){
		 String module = message.getModule();
		if(!NotificationUtil.getInstance().isModuleEnabled(module)){
			logger.log(Level.WARNING,"Unregistered module. Module : {0}",new Object[]{module});
			return;
		}
		int size = userList.size();
		User user = null;
		List<Long> portalOwnerIds = getNonProdPortalOwners(message);
		for(int i=0;i<size;i++){
			String techId = (String)userList.get(i);
			if(isNotPreProdPortalOwner(portalOwnerIds, techId)) {
				continue;
			}
			user = NotificationUtil.getInstance().getUser(techId);
			if(user!=null){
				String technicianId = user.getId();
				sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
			}
		}
	}

	/**
	 * Same as the plain list variant, but it skips ignoreUserId and also pushes to the recipient's
	 * mobile devices. Unresolved users only get their chat count updated. Each per-user failure is
	 * caught, so the loop continues.
	 */
	public static void sendUserMessage(ArrayList userList,Message message,String ignoreUserId){
		 String module = message.getModule();
		if(!NotificationUtil.getInstance().isModuleEnabled(module)){
			logger.log(Level.WARNING,"Unregistered module. Module : {0}",new Object[]{module});
			return;
		}

		int size = userList.size();
		User user = null;
		List<Long> portalOwnerIds = getNonProdPortalOwners(message);
		for(int i=0;i<size;i++){
			String techId = (String)userList.get(i);
			if(isNotPreProdPortalOwner(portalOwnerIds, techId)){
				continue;
			}
			if(!techId.equals(ignoreUserId)){
				user = NotificationUtil.getInstance().getUser(techId);
				if(user!=null){
					String technicianId = user.getId();
					sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
					//send push notification to mobile devices
					try{
						NotificationUtil.getInstance().pushChatNotificationToUserMobileDevices(techId,message,user);
					}catch (Exception e) {
					   e.printStackTrace();
					}
				}else{
					try{
						NotificationUtil.getInstance().updateUserChatCount(techId,message);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	public static void sendUserMessage(String userId,Message message){
		String module = message.getModule();
		boolean is_module_enabled = false;
		// The "request" module is checked against the page-module registry, and every other module
		// against the general module registry.
		if("request".equals(module)){
			is_module_enabled = NotificationUtil.getInstance().isPageModuleEnabled(module);
		}else{
			is_module_enabled = NotificationUtil.getInstance().isModuleEnabled(module);
		}
		if(!is_module_enabled){
			logger.log(Level.WARNING,"Unregistered module. Module : {0}",new Object[]{module});
			return;
		}
		List<Long> portalOwnerIds = getNonProdPortalOwners(message);
		if (isNotPreProdPortalOwner(portalOwnerIds, userId)) {
			return;
		}
		User user = NotificationUtil.getInstance().getUser(userId);
		if(user!=null){
			String technicianId = user.getId();
			sendMessage(technicianId,message.getMessageJSON(technicianId).toString());
		}
	}

	/**
	 * Sends to each user currently viewing the given module record, except userId. Each send goes
	 * through the single-user sendUserMessage, which checks the message's own module again.
	 */
	public static void sendUserPageMessage(String userId,Message message,String module,String moduleId){

		if(!NotificationUtil.getInstance().isPageModuleEnabled(module)){
			logger.log(Level.WARNING,"Unregistered module. Module : {0}",new Object[]{module});
			return;
		}

		HashMap usersMap = NotificationUtil.getInstance().getPageUsersMap(module,moduleId);

		if(usersMap!=null){
			Iterator it = usersMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry pair = (Map.Entry)it.next();
				String pageUserId = (String)pair.getKey();
				if(userId!=null && userId.equals(pageUserId)){
					continue;
				}
				sendUserMessage(pageUserId,message);
			}
		}
	}

	public static void sendUserLogOutMessage(String userId){
		try{
			String status = null;
			// A technician's logout is announced only while the bridge still reports that
			// technician online. For other user types it is always announced. The bridge is
			// created by reflection from its class name.
			if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				if(sdpBridge.isTechnicianOnline(new Long(userId),"Technician")){
					status = "user_logout";
				}
			}else{
				status = "user_logout";
			}

			if("user_logout".equals(status)){
				Message logout_msg = new Message("",5000L,userId,"chat","user_logout",userId);
				ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
				// Recipients are all logged-in users except the one logging out.
				sendUserMessage(intimate_tech_list,logout_msg,userId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendUserLogINMessage(String userId){
		try{
			// A technician's login is announced only if the bridge reports them online. Other user
			// types are always announced.
			String status = "user_login";
			if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				if(!sdpBridge.isTechnicianOnline(new Long(userId),"Technician")){
					status = "user_logout";
				}
			}

			if("user_login".equals(status)){
				Message login_msg = new Message("",5000L,userId,"chat","user_login",userId);
				ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
				sendUserMessage(intimate_tech_list,login_msg,userId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops a whole login session entry without closing its sockets. A later onClose for those
	 * sockets finds no session entry and changes nothing more. Opened tech chats are cleared even
	 * when the user has no registry entry.
	 */
	public static void removeUserInfo(String loggedInUserId,String loggedInUserSessionId){
		logger.log(Level.FINE,"Removing user info from the memory for the user ::::: {0}",loggedInUserId);
		Hashtable<String,Vector<NotificationServlet>> userHash = user_websockets.get(loggedInUserId);
    	NotificationUtil.getInstance().removeUserOpenedTechChats(loggedInUserId);
		
		if(userHash == null){
			logger.log(Level.INFO,"NotificationServlet is empty in for removing for the user ::::: {0}",loggedInUserId);	
			return;
		}

		// If the session id is not registered, the user entry is left alone, but the id is still
		// removed from NotificationUtil. That removal is skipped only when the user had no
		// registry entry at all.
		if(userHash.containsKey(loggedInUserSessionId)){
			userHash.remove(loggedInUserSessionId);		
			int userSize = userHash.size();
			if(userSize == 0){
				user_websockets.remove(loggedInUserId);
				NotificationUtil.getInstance().removeUserFromMemory(loggedInUserId);
				sendUserLogOutMessage(loggedInUserId);
			}
		}
		NotificationUtil.getInstance().removeUserSessionId(loggedInUserId,loggedInUserSessionId);		
	}
}
