/*
 * Binds each WebSocket handshake to a servicedesk User before the endpoint opens. A "requestFrom"
 * header value of "sdpmobilenative" selects the AUTHTOKEN header and the mobile auth key lookup;
 * any other value uses the TECHNICIAN_KEY header and the technician key lookup. Without a key
 * header, the user ID comes from the HTTP session. The resolved User is stored in the endpoint's
 * user properties under the User class name, where endpoints can read it.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class WebSocketConfigurator extends ServerEndpointConfig.Configurator
{
	private static Logger logger=Logger.getLogger(WebSocketConfigurator.class.getName()); 

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
    {
    	try
    	{
	        HttpSession httpSession = ((HttpSession)request.getHttpSession());
	        List<String> requestFromList = request.getHeaders().get("requestFrom");
	        // Only the first value counts when the header repeats; a missing or empty header
	        // leaves requestFrom null, which takes the technician-key branch.
	        String requestFrom = (requestFromList != null && requestFromList.size() >= 1) ? requestFromList.get(0) : null;
	        List tech_key_list;
	        if("sdpmobilenative".equals(requestFrom))
	        {
	        	tech_key_list = (List)request.getHeaders().get("AUTHTOKEN");
	        }
	        else
	        {
	        	tech_key_list = (List)request.getHeaders().get("TECHNICIAN_KEY");
	        }
	        String userId = null;
	        String mobile_deviceId = null;
	
	        if(tech_key_list != null && tech_key_list.size()>0)
	        {
	        	String tech_key = (String) tech_key_list.get(0);
	        	DataObject keyDO;
	        	if("sdpmobilenative".equals(requestFrom))
	        	{
	        		keyDO = MobileAuthKeyUtil.getMobileAuthKeyDo(tech_key);
	        	}
	        	else
	        	{
	        		keyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(tech_key);
	        	}
	        	// An unknown key yields no AaaLogin row, so userId stays null and no User is
	        	// stored.
	        	if(keyDO != null && keyDO.containsTable("AaaLogin")){
	    			Row aaaLoginRow = keyDO.getRow("AaaLogin");
	    			userId = ((Long)aaaLoginRow.get("USER_ID")).toString();
	    		}
	        	
	        	List mobile_device_list = (List) request.getHeaders().get("mobile-deviceid");
	        	if(mobile_device_list != null && mobile_device_list.size() > 0) {
	    			mobile_deviceId = (String) mobile_device_list.get(0); 
	    		}
	        }
	        else
	        {
	        	// Browser path: this needs a session carrying "userID". With no session or
	        	// attribute, the exception goes to the catch below.
	        	userId = httpSession.getAttribute("userID").toString();
	        }
	        if(userId != null){
	    		NotificationUtil util = NotificationUtil.getInstance();
	    		// The session ID keys the user when a session exists; otherwise the mobile device
	    		// ID does, and it is null if no device header was sent.
	    		User user = util.getCurrentUser(userId, httpSession != null ? httpSession.getId() : mobile_deviceId, mobile_deviceId);
	    		config.getUserProperties().put(User.class.getName(), user);
	    	}
    	}
    	catch(Exception e)
    	{
    		// Failures are only printed, so the handshake still completes, just with no User
    		// property.
    		e.printStackTrace();
    	}
    }

}
