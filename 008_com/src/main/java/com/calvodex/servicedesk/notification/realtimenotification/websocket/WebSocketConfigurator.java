/*
 * Runs during each WebSocket handshake to find out which user is connecting and stores that user's
 * in-memory record in the endpoint config's user properties, keyed by the User class name. When a
 * TECHNICIAN_KEY header is present, it is resolved to a login row that gives the user id, and the
 * optional mobile-deviceid header is read as well. Otherwise, the id comes from the HTTP session's
 * userID attribute.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.TechnicianKeyUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class WebSocketConfigurator extends ServerEndpointConfig.Configurator {
	
	private static Logger logger = Logger.getLogger(WebSocketConfigurator.class.getName());
	
	public void modifyHandshake(ServerEndpointConfig config,HandshakeRequest request,HandshakeResponse response) {
	
		try {
			HttpSession httpSession = (HttpSession) request.getHttpSession();
			// Each header name maps to all the values sent under it, and only the first value is
			// used.
			List tech_key_list = (List)request.getHeaders().get("TECHNICIAN_KEY");
			String userId = null;
			String mobile_deviceId = null;
			if( tech_key_list != null && tech_key_list.size() >0 ) {	
				String tech_key = (String)tech_key_list.get(0);
				DataObject keyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(tech_key);
				if(keyDO != null && keyDO.containsTable("AaaLogin")) {
					Row aaaLoginRow = keyDO.getRow("AaaLogin");
					userId = ((Long)aaaLoginRow.get("USER_ID")).toString();
				}
				List mobile_device_list = (List)request.getHeaders().get("mobile-deviceid");
				if(mobile_device_list != null && mobile_device_list.size() >0) {
					mobile_deviceId = (String)mobile_device_list.get(0);
				}
		    } else {
		    	userId = httpSession.getAttribute("userID").toString();
		    }
			if(userId != null){
		    	NotificationUtil util = NotificationUtil.getInstance();
		 		// The record is fetched or created under the user id, using the HTTP session id as
		 		// the session key or, when there is no session, the device id.
		 		User user = util.getCurrentUser(userId, httpSession != null ? httpSession.getId() : mobile_deviceId,mobile_deviceId);
		    	config.getUserProperties().put(User.class.getName(), user);
		    } 
		   
		} catch (Exception e) {
			// Any failure is only printed, so the handshake still completes but no User is stored
			// for the endpoint.
			e.printStackTrace();
		}
	}
	
}
