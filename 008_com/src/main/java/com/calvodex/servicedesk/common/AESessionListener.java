/*
 * Sets an inactivity timeout, read once from the global security settings when the listener is
 * built, on each new HTTP session.
 */
package com.calvodex.servicedesk.common;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class AESessionListener implements HttpSessionListener {
	/**
	 * In seconds; 21600 is six hours, kept when the setting is missing or not a number. The
	 * setting is in minutes, so "30" becomes 1800.
	 */
	private int sessionTimout = 21600;
	
	public AESessionListener() {
		try{
			this.sessionTimout = (60 * Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT","SECURITY_SETTINGS")));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void sessionCreated(HttpSessionEvent event) {
        event.getSession().setMaxInactiveInterval(sessionTimout);
    }

	@Override
    public void sessionDestroyed(HttpSessionEvent event) {
    }
}
