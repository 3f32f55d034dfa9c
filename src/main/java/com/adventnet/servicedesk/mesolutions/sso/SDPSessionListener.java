/*
 * Reacts to HTTP session expiry by clearing per-user state. For a technician session it deletes
 * the stored availability status. It then removes the session's SSO mapping and, if a ticket was
 * bound to that session, asks the integrated plugin server to log that ticket out. Creation events
 * are ignored. Every failure is logged and swallowed, so the container's session teardown is never
 * interrupted by this listener.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SDPSessionListener implements HttpSessionListener{
	
	private static Logger logger = Logger.getLogger(SDPSessionListener.class.getName());

	public void sessionCreated(HttpSessionEvent se){		
				
	}

	public void sessionDestroyed(HttpSessionEvent se){
		String sessId = se.getSession().getId();
		try{
			Long userID = (Long)se.getSession().getAttribute("userID");
			String userType = (String)se.getSession().getAttribute("userType");
			// Both attributes must be present, so sessions without a logged-in user skip the
			// availability cleanup.
			if(userID != null && userType != null){
				if("Technician".equals(userType)){
					TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userID);  
				}
				
			}			
			logger.log(Level.FINE,"userID inside sdpsessionlistener : "+userID);
			String ticketId = SDPAuthenticationUtil.getInstance().removeSession(sessId);			
			if(ticketId != null){
				// For ticket T the path becomes
				// /logout.do?action=dcpluginlogout&integrationMode=true&ticket=T, which is then
				// appended to the plugin servlet URL.
				StringBuffer urlString = new StringBuffer("/logout.do");
				urlString.append("?");
				urlString.append("action=dcpluginlogout");
				urlString.append("&");
				urlString.append("integrationMode=true");
				urlString.append("&");
				urlString.append("ticket="+ticketId);
					boolean isDCSeverAndPluginEnabled = DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();				
					if(isDCSeverAndPluginEnabled){
						String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
						servletUrl += urlString;
						URLConnection uc = DCUtil.getInstance().getURLConnection(servletUrl, "UTF-8");
						uc.connect();
						// Opening and closing the input stream makes the request actually go out;
						// the response body is never read.
						uc.getInputStream().close();
					}			
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in sessionDestroyed() of SDPSessionListener : " + e.getMessage());
		}
	}
}
