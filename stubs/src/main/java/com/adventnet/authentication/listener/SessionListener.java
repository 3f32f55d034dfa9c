// Stand-in for the sign-in service's session listener (com.adventnet.authentication.listener.SessionListener): ends the
// sign-in of a session that is destroyed.
package com.adventnet.authentication.listener;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

    private static final Logger LOGGER = Logger.getLogger(SessionListener.class.getName());

    @Override
    public void sessionCreated(HttpSessionEvent event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        Credential credential = (Credential) event.getSession().getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
        if (credential != null && credential.getSessionId() != null) {
            try {
                PAM.logout(credential.getSessionId());
            }
            catch (LoginException e) {
                LOGGER.log(Level.WARNING, "Unable to close the account session " + credential.getSessionId(), e);
            }
        }
    }
}
