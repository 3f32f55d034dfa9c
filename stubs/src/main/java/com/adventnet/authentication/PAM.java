// Stand-in for the sign-in service's login entry (com.adventnet.authentication.PAM): runs the JAAS login modules that
// conf/jaas.conf under the server home lists for the service, and keeps the signed-in user's credential in the session.
package com.adventnet.authentication;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.URIParameter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PAM {

    private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());
    private static final Map<Long, LoginContext> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Signs the user in to the service: the login modules check the name and password, and the credential
     * they build is kept in the request's session and for the current thread.
     */
    public static void login(String loginName, String password, String serviceName, HttpServletRequest request) throws LoginException {
        LoginCallbackHandler handler = new LoginCallbackHandler(loginName, password, serviceName, request);
        LoginContext context = new LoginContext(serviceName, new Subject(), handler, getConfiguration());
        context.login();
        Credential credential = getCredential(context.getSubject());
        handler.sessionId = credential.getSessionId();
        if (credential.getSessionId() != null) {
            SESSIONS.put(credential.getSessionId(), context);
        }
        HttpSession session = request.getSession();
        session.setAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE, credential);
        session.setAttribute("JSESSIONIDSSO", session.getId());
        AuthUtil.setUserCredential(credential);
        LOGGER.log(Level.INFO, "{0} signed in to {1}", new Object[] { loginName, serviceName });
    }

    /** Checks the name and password with the service's login modules, without keeping the sign-in. */
    public static LoginContext authenticate(String loginName, String password, String serviceName, HttpServletRequest request)
            throws LoginException {
        LoginContext context = new LoginContext(serviceName, new Subject(),
                new LoginCallbackHandler(loginName, password, serviceName, request), getConfiguration());
        context.login();
        return context;
    }

    /** Ends the sign-in with that session id: its login modules close the account session. */
    public static void logout(Long sessionId) throws LoginException {
        LoginContext context = sessionId == null ? null : SESSIONS.remove(sessionId);
        if (context != null) {
            context.logout();
        }
        AuthUtil.flushCredentials();
    }

    private static Credential getCredential(Subject subject) throws LoginException {
        for (WritableCredential wcr : subject.getPublicCredentials(WritableCredential.class)) {
            return AuthUtil.transform(wcr);
        }
        throw new PAMException("The login modules gave no credential");
    }

    private static Configuration getConfiguration() throws LoginException {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "jaas.conf");
        try {
            return Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toURI()));
        }
        catch (NoSuchAlgorithmException e) {
            LoginException le = new LoginException("Unable to read " + file);
            le.initCause(e);
            throw le;
        }
    }

    /** Answers the login modules' callbacks from the sign-in's arguments. */
    private static class LoginCallbackHandler implements CallbackHandler {

        private final String loginName;
        private final String password;
        private final String serviceName;
        private final HttpServletRequest request;
        private Long sessionId;

        LoginCallbackHandler(String loginName, String password, String serviceName, HttpServletRequest request) {
            this.loginName = loginName;
            this.password = password;
            this.serviceName = serviceName;
            this.request = request;
        }

        @Override
        public void handle(Callback[] callbacks) {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(loginName);
                }
                else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                }
                else if (callback instanceof ServiceCallback) {
                    ((ServiceCallback) callback).setServiceName(serviceName);
                }
                else if (callback instanceof ServletCallback) {
                    ((ServletCallback) callback).setHttpServletRequest(request);
                }
                else if (callback instanceof DomainCallback) {
                    ((DomainCallback) callback).setDomainName(request == null ? null : request.getParameter("DOMAIN_NAME"));
                }
                else if (callback instanceof SessionIdCallback) {
                    ((SessionIdCallback) callback).setSessionId(sessionId);
                }
            }
        }
    }
}
