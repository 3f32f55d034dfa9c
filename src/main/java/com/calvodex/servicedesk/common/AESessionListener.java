package com.calvodex.servicedesk.common;

import com.adventnet.authentication.listener.SessionListener;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpSessionEvent;

/**
 * AESessionListener listens to every session and manages them to enable some session-specific functionality such as
 *not logging out a session with activity and logging out a session without activity in a configurable period of time.
 */
public class AESessionListener extends SessionListener {

    /**
     * Fallback of 21600 seconds (6 hours), kept when the configured value cannot be read or
     * parsed.
     */
    private int sessionTimout = 6*60*60; // Default session timeout
    /**
     * Reads the inactive session timeout (configured in minutes) from the security settings.
     */
    public AESessionListener() {
        try {
            // The setting is in minutes and the session API takes seconds, so 30 becomes 1800. Any
            // failure, missing or non-numeric, leaves the fallback.
            sessionTimout = 60 * Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT","SECURITY_SETTINGS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sessionCreated(HttpSessionEvent hsevent) {
        super.sessionCreated(hsevent);
        // Applied to each new session after the parent listener has run.
        hsevent.getSession().setMaxInactiveInterval(sessionTimout);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent hsevent) {
        super.sessionDestroyed(hsevent);
    }
}
