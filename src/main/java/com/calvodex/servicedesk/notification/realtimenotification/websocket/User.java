/*
 * Holds one signed-in user's state in memory: the user id, the latest session id and every session
 * id the user connected with. For sessions opened from a mobile device, it also keeps the device
 * id keyed by session. NotificationUtil adds and removes sessions here and reads the device ids to
 * leave out of chat pushes.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class User {
	
	private String userId;	
	private List<String> sessionsList;
	private String sessionId = null;
	private Map<String,String> websocketOpenedDevices;
	
	/**
	 * Only the two-argument constructor creates the session list and device map that the session
	 * methods use.
	 */
	public User(){
		userId=null;
	}

	public User(String uid,String session){
		userId=uid;
		sessionId = session;
		sessionsList = new ArrayList<String>();
		websocketOpenedDevices = new HashMap<String,String>();
	}
	
	public String getId(){
		return userId;
	}
	
	public String getSessionId(){
		return sessionId;
	}
	
	public List getUserSessions(){
		// Returns the live list, not a copy.
		return sessionsList;
	}
    

	public void addUserSession(String sessionId, String mobile_deviceId){
		// Appends without a duplicate check, because NotificationUtil checks isUserSessionExists
		// first for a known user. A device id is recorded only when one was given.
		sessionsList.add(sessionId);
		if(mobile_deviceId != null){
			websocketOpenedDevices.put(sessionId,mobile_deviceId);
		}
	}
	
	public boolean isUserSessionExists(String sessionId){
		return sessionsList.contains(sessionId);
	}
	
	public void setSessionId(String session_id) {
		sessionId = session_id;
	}
	
	public void setId(String user_id) {
		userId = user_id;
	}
	
	public void removeSessionId(String sessionId){
		// Removes the session and its device id, if any.
		sessionsList.remove(sessionId);
		if(websocketOpenedDevices.containsKey(sessionId)){
			websocketOpenedDevices.remove(sessionId);
		}
	}
	
	public JSONArray getUserWebSocketOpenedMobileDevices() {
		Iterator<Map.Entry<String, String>> itr = websocketOpenedDevices.entrySet().iterator();
		JSONArray devicesArray = new JSONArray();
		while(itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			String deviceId = entry.getValue();
			devicesArray.put(deviceId);
		}
		return devicesArray;
	}
	
	public Map getUserWebSocketOpenedDevices() {
		return websocketOpenedDevices;
	}
	
}
