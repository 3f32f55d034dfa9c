/*
 * Answers admin GET requests with JSON text describing the in-memory state of the real-time
 * notification layer. It can report every channel with its listening users, one request's channel,
 * the channels one user listens on, every connected user with their sessions, or the chat messages
 * held in memory. doGet first checks the SDAdmin role, then the COMMUNICATION_FRAMEWORK /
 * DEBUG_SERVLET global setting, and only then dispatches on the action parameter. Each branch
 * leaves its result in one string, and the method ends by writing that string, so a refused,
 * unknown or failed action still gets a reply (a plain message or an empty string) under a JSON
 * content type.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.User;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class GetChannelInfoServlet extends HttpServlet {

	
	@SuppressWarnings("deprecation")
	public void doGet( HttpServletRequest request, HttpServletResponse response )
	{
 		// Stays empty when the action parameter matches no branch, so the body is then just an
 		// empty line.
 		String value = "";
 		
 		try {
 			// The role check comes first, so a non-admin is refused without the global config
 			// being read.
 			boolean isSDAdmin  = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
 			
 			String action = request.getParameter("action");
 	 		
 			
 			if(!isSDAdmin) {
 				
 				value = "You are not authorized to perfom this action";
 			
 			} else if(!isCommFrameWorkDebugServletEnabled()) {
 				
 				value = "Servlet is not enabled, please contact admin";
 			
 			} else if("getAllChannels".equals(action)) {

 				// Maps each channel id to an object whose keys are "userId-->user name" and whose
 				// values are that user's shortened session ids.
 				JSONObject obj = new JSONObject();
 				
				// One try wraps the whole walk, so an exception on any channel or user stops it
				// and the JSON built so far is still returned.
				try {
					Object[] allChannels = NotificationUtil.getInstance().getChannels();
					for(Object c:allChannels) {
						String channelId = (String) c;
						Channel channel = NotificationUtil.getInstance().getChannel(channelId);
						JSONObject listenersObj = new JSONObject();
						Object[] channelListeners = channel.getUsers();
						for(Object user:channelListeners) {
							String userId = (String) user;
							ArrayList usersList = channel.getUsersList(userId);
							ArrayList sessionList = new ArrayList();
							int size = usersList.size();
							for(int i=0; i<size; i++) {
								String sessionId = (String) usersList.get(i);
								// Only the first five characters are exposed, e.g. "ABCDEFGH12"
								// becomes "ABCDE........"; an id shorter than five characters
								// makes substring throw and ends the walk through the catch below.
								sessionId = sessionId.substring(0,5)+"........";
								sessionList.add(sessionId); 
							}
							// new Long is why doGet suppresses deprecation warnings; a non-numeric
							// user id throws NumberFormatException here, again ending the walk.
							String key = userId + "-->" + ServiceDeskUtil.getInstance().getUserName(new Long(userId));
							listenersObj.put(key, sessionList);
						}
						obj.put(channelId, listenersObj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
 				value = obj.toString();

 			} else if("getRequestChannelInfo".equals(action)) {
 				
 				String requestId = request.getParameter("requestId");
 				
 				// Request channels are keyed "request##" plus the id, so a missing requestId
 				// parameter looks up "request##null" and gets the not-found message.
 				Channel channel = NotificationUtil.getInstance().getChannel("request##"+requestId);
 				
 				if(channel == null) {
 					
 					value = "No channel exits for the given requestId";
 				
 				} else {
 					
 					JSONObject obj = new JSONObject();
 	 				
 					try {
						
 						JSONObject listenersObj = new JSONObject();
 						
 						Object[] channelListeners = channel.getUsers();
 						
 						for(Object user:channelListeners) {
 							String userId = (String) user;
 							ArrayList usersList = channel.getUsersList(userId);
 							ArrayList sessionList = new ArrayList();
 							int size = usersList.size();
 							for(int i=0; i<size; i++) {
 								String sessionId = (String) usersList.get(i);
 								sessionId = sessionId.substring(0,5)+"........";
 								sessionList.add(sessionId); 
 							}
 							String key = userId + "-->" + ServiceDeskUtil.getInstance().getUserName(new Long(userId));
 							listenersObj.put(key, sessionList);
 						}
 						// The single entry uses the same channel key and the same listener layout
 						// as getAllChannels.
 						obj.put("request##"+requestId, listenersObj);
 						
 					} catch (Exception e) {
						e.printStackTrace();
					}
 	 				value = obj.toString();
 				}
 			} else if("getActiveChannelsForUser".equals(action)) {
 				
 				String activeUserId = request.getParameter("userId");
 				
 				// Without a userId parameter the logged-in user is used; if that lookup throws,
 				// the id stays null and "No user present" is returned.
 				if(activeUserId == null) {

 					try {
 						Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
 						activeUserId = loggedUserID.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
 					
 				}
 				
 				if(activeUserId == null) {
 					
 					value = "No user present";
 					
 				} else {
 					JSONObject obj = new JSONObject();
 	 				
 					try {
 						
 						Object[] allChannels = NotificationUtil.getInstance().getChannels();
 						for(Object c:allChannels) {
 							String channelId = (String) c;
 							Channel channel = NotificationUtil.getInstance().getChannel(channelId);
 							JSONObject listenersObj = new JSONObject();
 							Object[] channelListeners = channel.getUsers();
 							
 							for(Object user:channelListeners) {
 								String userId = (String) user;
 								// Only the matching user's sessions are kept, and here the key is
 								// the bare user id without the user name.
 								if(activeUserId.equals(userId)) {
 									ArrayList usersList = channel.getUsersList(userId);
 	 								ArrayList sessionList = new ArrayList();
 									int size = usersList.size();
 									for(int i=0; i<size; i++) {
 										String sessionId = (String) usersList.get(i);
 										sessionId = sessionId.substring(0,5)+"........";
 										sessionList.add(sessionId); 
 									}
 									listenersObj.put(userId, sessionList);
 								}
 							}
 							// Channels the user does not listen on are dropped, so the result
 							// lists only that user's channels.
 							if(listenersObj.length()>0) {
 								obj.put(channelId, listenersObj);
 							}
 						}
					} catch (Exception e) {
						e.printStackTrace();
					}
 	 				value = obj.toString();
 				}
 			} else if("getActiveUsers".equals(action)) {
 				
				// This call sits outside the inner try, so a failure here reaches the outer catch
				// and the reply is an empty string.
				Object[] allusers = NotificationUtil.getInstance().getUsers();
				
				JSONObject userObj = new JSONObject();
				
				try {
					for(Object c:allusers) {
						String userId = (String) c;
						User user = NotificationUtil.getInstance().getUser(userId);
						List userList = user.getUserSessions(); 
						int size = userList.size();
						ArrayList sessionList = new ArrayList();
						Map websocketOpendDeviecesMap = user.getUserWebSocketOpenedDevices();
						for(int i=0; i<size; i++) {
							String sessionId = (String) userList.get(i);
							// Sessions that appear as keys in the opened-devices map are labelled
							// as device sessions, all others as web, e.g. "ABCDE :::::: From
							// Device".
							if(websocketOpendDeviecesMap.containsKey(sessionId)) {
								sessionId = sessionId.substring(0,5)+" :::::: From Device";
							} else {
								sessionId = sessionId.substring(0,5)+" :::::: From Web";
							}
							sessionList.add(sessionId); 
						}
						String key = userId + "-->" + ServiceDeskUtil.getInstance().getUserName(new Long(userId));
						userObj.put(key, sessionList);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
 				
 				value = userObj.toString();

 			} else if("getChatMemoryMessages".equals(action)) {
 				
 				JSONArray mesgArray = new JSONArray();
 				// Each message is rendered for the logged-in user; with no inner try, any failure
 				// here leaves the reply empty.
 				Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
 				ArrayList<Message> chatMesgList = NotificationUtil.getInstance().getChatMemoryMessages();
 				int size = chatMesgList.size();
 				for(int i=0; i<size; i++) {
 					Message mesg = chatMesgList.get(i);
 					mesgArray.put(mesg.getMessageJSON(loggedUserID.toString()));
 				}
 				value = mesgArray.toString();
 			}
 			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Writing sits in its own try, so a reply is still attempted after any error caught above.
		try {
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(value);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
	}

	/**
	 * Defaults to enabled: a missing config cache or row keeps it on, and only a DEBUG_SERVLET row
	 * whose PARAMVALUE is "false" in any case turns it off. A null PARAMVALUE throws, and doGet's
	 * outer catch then sends an empty reply.
	 */
	private boolean isCommFrameWorkDebugServletEnabled() throws Exception{

  		boolean isEnabled = true;
  		
  		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
  		
  		if(globalConfigDO!=null)
  		{
  			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"COMMUNICATION_FRAMEWORK",QueryConstants.EQUAL);
  			Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DEBUG_SERVLET",QueryConstants.EQUAL));
  			Row row = globalConfigDO.getRow("GlobalConfig",globalConfigCriteria);
  			
  			if(row!=null) {
  				String value = (String) row.get("PARAMVALUE");
  				if(value.equalsIgnoreCase("false")) {
  					isEnabled = false;
  				}
  			}
  		}
  		return isEnabled;
  		
  	}
}
