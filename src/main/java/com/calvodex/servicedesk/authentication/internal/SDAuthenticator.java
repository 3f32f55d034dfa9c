/*
 * Extends ADSAuthenticator with its own commit, logout and abort phases. commit puts the principal
 * and one RolePrincipal per role on the subject, records the roles and host on a
 * WritableCredential, opens an account session unless the request comes from the mobile app, and
 * sets committed. logout gets the session id through a SessionIdCallback and closes that session.
 * abort calls logout only when committed is set, then adds a credential that describes the failed
 * attempt.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

public class SDAuthenticator extends ADSAuthenticator {
	private static Logger logger = Logger.getLogger(SDAuthenticator.class.getName());
	
	public boolean commit() throws LoginException {
        // Returns false before the subject, roles or session are touched.
        if (principal == null) {
            logger.log(Level.SEVERE, "principal obj is null, commit failed");
            return false;
        }
        if (!subject.getPrincipals().contains(principal)) {
            subject.getPrincipals().add(principal);
        }
        
        new LoginUtil().commit(accountDO, request, subject);
        List roleList = getRoles();
        WritableCredential wcr = constructWritableCredential();
        wcr.setHostName(hostName);
        String roleName = null;
        int noOfRoles = roleList.size();
        // For example, two roles give two RolePrincipals on the subject and two role entries on
        // the credential.
        for (int i = 0; i < noOfRoles; i++) {
            roleName = (String) roleList.get(i);

            subject.getPrincipals().add(new RolePrincipal(roleName));

            wcr.addRole(roleName);
        }

        // Mobile app requests do not get an account session
        if(!AuthenticationUtil.isRequestFromMobileApp(request))
        {
        	// For mobile app requests the credential is left without a session id.
        	Long sessionId = createAccSession();
        	wcr.setSessionId(sessionId);
        }
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINEST, "[{0}] successfully logged in from the host [{1}]", new Object[]{principal.getName(), hostName});

        // abort reads this flag to decide whether a session has to be closed.
        committed = true;

        return true;
    }
	
	public boolean logout() throws LoginException {
        logger.log(Level.FINEST, "logout invoked");

        // Without a handler the session id cannot be obtained, so logout fails instead of going
        // on.
        if (callbackHandler == null) {
            throw new LoginException("No callbackHandler specified");
        }

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new SessionIdCallback();

        Long sessionId = null;
        try {
            callbackHandler.handle(callbacks);
            sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
            logger.log(Level.FINEST, "sessionId obtained via callback is : {0}", sessionId);
        }
        catch (Exception e) {
        	// Any failure of the handler becomes a LoginException, and no session is closed.
        	logger.log(Level.FINEST, "Error occured while handling callbacks: ",e);
            throw new LoginException("Error occured while handling callbacks");
        }
        closeAccSession(sessionId);

        return true;
    }
	
	public boolean abort() throws LoginException {
        logger.log(Level.FINEST, "abort invoked");
        
        new LoginUtil().abort(request, accountDO, loginName, serviceName);
        if (committed) {
            logout();
        }
        // This credential carries the host, login, service and domain names, but no roles and no
        // session id.
        WritableCredential wcr = new WritableCredential();
        wcr.setHostName(hostName);
        wcr.setLoginName(loginName);
        wcr.setServiceName(serviceName);
        wcr.setDomainName(domainName);
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINEST, "Login failed for [{0}] from the host [{1}]", new Object[]{loginName, hostName});
 	    // Clearing the principal makes a later commit return false.
 	    principal = null;
        return true;
    }

}
