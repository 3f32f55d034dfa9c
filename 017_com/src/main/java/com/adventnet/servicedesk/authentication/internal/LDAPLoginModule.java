/*
 * Implements a JAAS-style login module that checks a user's password by binding to an LDAP
 * directory whose settings are stored per user in the database. authenticate gathers the name,
 * password, service and servlet request through callbacks, then runs the CSRF, already-logged-in,
 * bad-login and captcha checks through LoginUtil. Only then does it attempt the bind through
 * authenticateUser, createLdapInitContext and getLDAPDO. On success commit attaches the user and
 * role principals and a session credential to the Subject, and abort records the failed attempt.
 * The instance fields (request, accountDO, loginName, serviceName, domainName, principal,
 * committed) carry state from authenticate into commit, abort and logout, so authenticate must run
 * first.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class LDAPLoginModule extends ADSAuthenticator {

    /**
     * Shared by all instances, so log output from concurrent logins interleaves.
     */
    private static Logger logger = Logger.getLogger(LDAPLoginModule.class.getName());
    /**
     * Kept from initialize; the shown methods never read it again.
     */
    private Map sharedState = null;
    private Map options = null;
    /**
     * Set from the ALLOW_ANONYMOUS_LOGIN option in initialize and false otherwise.
     */
    private boolean allowAnonymousLogin = false;
    /**
     * Set in authenticate from the NameCallback and reused by abort when it records the failed
     * attempt.
     */
    protected String loginName = null;
    /**
     * Holds the decoded password, or the form-decoded one for non-API calls, just before the LDAP
     * bind.
     */
    protected String passWord = null;
    /**
     * Receives the servlet request under the key "request" once the ServletCallback supplies one.
     */
    protected Properties prop = new Properties();
    
    public LDAPLoginModule() {
    }

    /**
     * Must run before authenticate, because authenticate calls callbackHandler.handle and the
     * other methods read subject.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        logger.log(Level.INFO, "LDAPLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
        if (options.get("ALLOW_ANONYMOUS_LOGIN") != null) {
            // Boolean(String) yields true only for "true" in any letter case; any other text, such
            // as "yes", gives false.
            allowAnonymousLogin = new Boolean((String) options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();
            logger.log(Level.FINEST, "allowAnonymousLogin value obtained from options is : {0}", new Boolean(allowAnonymousLogin));
        }
    }

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.INFO, "LDAPLoginModule : login called");
        boolean isApiCall = false;
        try {
            if (!AuthenticationUtil.isLdapAuthEnabled()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reads the inherited request field before the callbacks run, so a request must already be
        // set on this module at this point.
        String requestURI = request.getRequestURI();
        // Only these two exact URIs count as API calls; they skip the CSRF check and the form
        // password decoding further down.
        isApiCall = requestURI.equals("/sdpapi/auth") || requestURI.equals("/api/v3/app_resources/authenticate");
        LoginUtil login = new LoginUtil();
        if (!isApiCall) {
            login.validateLoginPageCSRF(request);
        }
        String showChangePwd = "false";
        Long userId = null;

        if (callbackHandler == null) {
            throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
        }
        logger.log(Level.FINEST, "Callback Handler Name {0}", new Object[]{callbackHandler});
        // Cleared so that a failure before the NameCallback is handled leaves commit with nothing
        // to add.
        principal = null;
        Object credential = null;
        ServletCallback servletCallback = new ServletCallback();
        Callback[] callbacks = {new NameCallback("Enter the name : "),
            new PasswordCallback("Enter the password : ", true),
            new ServiceCallback(),
            servletCallback
        };
        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }
        int callbacksize = callbacks.length;
        // The array always holds exactly these four callbacks, so each branch below runs once in
        // the order listed.
        for (int i = 0; i < callbacksize; i++) {
            logger.log(Level.FINEST, "callback : {0}/{1}", new Object[]{new Integer(i), new Integer(callbacksize)});
            Callback c = callbacks[i];
            if (c instanceof NameCallback) {
                NameCallback nc = (NameCallback) c;
                // Only a null name or a name of exactly one space is rejected here; an empty
                // string still becomes a principal.
                if (nc == null || nc.getName() == null || (nc.getName()).equals(" ")) {
                    logger.finest("Cancel button clicked, hence quiting");
                    throw new InvalidParameterException("Parameters recieved via callback is null");
                } else {
                    principal = new UserPrincipal(nc.getName());
                }
                logger.log(Level.FINEST, "Principal obtained via NameCallback : {0}", principal);
                loginName = principal != null ? principal.getName() : "unknown";
            } else if (c instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback) c;
                credential = pc.getPassword();
                logger.log(Level.FINEST, "Password obtained via PasswordCallback");
            } else if (c instanceof ServiceCallback) {
                serviceName = ((ServiceCallback) c).getServiceName();
                logger.log(Level.FINEST, "service name obtained via ServiceCallback is : {0}", serviceName);
            } else if (c instanceof ServletCallback) {
                // Replaces the request read earlier with the one the handler returns; a null
                // return leaves prop without a "request" entry.
                request = ((ServletCallback) c).getHttpServletRequest();
                if (request != null) {
                    prop.put("request", request);
                }
                logger.log(Level.FINEST, "Request obtained via ServletCallback : {0}", request);
            } else {
                logger.log(Level.FINEST, "unknown callback received. ignoring this callback : {0}", c);
            }
        }
        logger.log(Level.FINEST, "details obtained from the callbacks are principal : {0}, credential : {1}, service : {2}, ServletRequest : {3}", new Object[]{principal, credential, serviceName, request});
        byte[] password = null;
        boolean result = false;
        // A null credential, meaning no password was supplied, matches none of these types and
        // fails with the final branch.
        if (credential instanceof byte[]) {
            logger.log(Level.FINEST, "password obtained via callback is instance of byte []");
            password = (byte[]) (byte[]) credential;
        } else if (credential instanceof char[]) {
            logger.log(Level.FINEST, "password obtained via callback is instance of char []");
            String passwordString = new String((char[]) (char[]) credential);
            try {
                password = passwordString.getBytes("UTF-8");
            } catch (Exception e) {
                FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
                flex.initCause(e.fillInStackTrace());
                throw flex;
            }
        } else if (credential instanceof String) {
            logger.log(Level.FINEST, "password obtained via callback is instance of string");
            password = AuthUtil.convertToByteArray((String) credential);
        } else {
            logger.log(Level.FINEST, "password obtained via callback is not instance of byte [] or char[] or string");
            throw new FailedLoginException("Credential type obtained is not supported");
        }
        if (request.getParameter("DOMAIN_NAME") != null) {
            domainName = request.getParameter("DOMAIN_NAME");
        }
        logger.log(Level.INFO, "Going to authorize the user");

        logger.log(Level.INFO, "received data >>> domain:{0}",
                new Object[]{domainName});

        // With no DOMAIN_NAME parameter the later checks and the directory lookup use "-" as the
        // domain name.
        if (domainName == null) {
            domainName = "-";
        }

        RememberMeUtil remMeUtil = new RememberMeUtil();

        try {
            // Passes the raw DOMAIN_NAME parameter, which can be null, rather than the "-" default
            // set above.
            userId = remMeUtil.getUserId(loginName, request.getParameter("DOMAIN_NAME"));

            // The "User Already Login" exception thrown here is caught just below and rewrapped,
            // so callers see the generic message with the original as its cause.
            if (login.isUserAlreadyLogin(request, userId, false)) {
                throw new LoginException("User Already Login");
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.FINEST, "Exception thrown while login : {0}", new Object[]{e.getMessage()});
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }

        try {
            // Returns the account DataObject that commit and abort reuse, and the service name is
            // then overwritten with the one stored in AaaService.
            accountDO = login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
            serviceName = (String) accountDO.getFirstValue("AaaService", "NAME");
        } catch (Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
            fle.initCause(e.fillInStackTrace());
            throw fle;
        }

        Row passwordRow = null;
        try {
            // A missing account or password row ends the login before any LDAP contact, and the
            // caller gets the same generic message as for a wrong password.
            if (!accountDO.containsTable("AaaAccount")) {
                logger.log(Level.FINEST, "user dataobject fetched for login : {0} to access service : {1} do not contain AaaAccount row",
                        new Object[]{loginName, serviceName});
                login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg(
                        "No account configured for login : {0} to access service : {1}",
                        new Object[]{loginName, serviceName});
                throw new LoginException(message);
            }

            if (!accountDO.containsTable("AaaPassword")) {
                logger.log(Level.FINEST, "user dataobject fetched do not contain Password row");
                login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
                String message = ResourcesUtil.formatLogMsg(
                        "No password configured for login : {0} to access service : {1}",
                        new Object[]{loginName, serviceName});
                throw new LoginException(message);
            }
            passwordRow = accountDO.getFirstRow("AaaPassword");
        } catch (DataAccessException dae) {
            login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
            String message = ResourcesUtil.formatLogMsg(
                    "Exception occured while fetching account details for user : {0} to access service : {1} ",
                    new Object[]{loginName, serviceName});
            LoginException nsae = new LoginException(message);
            nsae.initCause(dae.fillInStackTrace());
            throw nsae;
        }

        // Cleared on every attempt before the checks below run.
        request.setAttribute("AUTHENTICATE_BYEPASS", false);
        // If the account is locked or a captcha is required, the bind is skipped, result stays
        // false and the login fails below.
        if (request.getAttribute("account_locked") == null && !login.isCaptchaAuthEnabled(request, accountDO)) {

            try {

                passWord = new String(password, "UTF-8");

                // Any exception here, including the FailedLoginException for a form password that
                // cannot be decoded, is only logged, so result stays false.
                try {
                    if (!isApiCall) {
                        String formPassword = login.getUserPasswordFromForm(request, passWord);
                        if (formPassword == null) {
                            throw new FailedLoginException("Invalid Password");
                        }
                        passWord = formPassword;
                    }
                    result = authenticateUser(loginName, passWord, serviceName, domainName);
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception Occurred during LDAP Authentication", exp);
                }

                // A successful bind is not enough on its own: result is replaced by
                // isUserAllowedToLogin, which can still turn the login down.
                if (result) {

                    remMeUtil.addOrRemoveDetailsAfterSuccess(servletCallback.getHttpServletRequest(), loginName, domainName);
                    request.getSession().setAttribute("SDLoginStatus", "Authenticated");

                    // Looks the id up again with the defaulted domain name, so the "-" case finds
                    // the same record that was bound.
                    userId = remMeUtil.getUserId(loginName, domainName);
                    result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every failed path ends here: the session is invalidated before the generic message is
        // sent, so no attributes from the attempt remain.
        if (!result) {
            request.getSession().invalidate();
            login.sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
            throw new FailedLoginException("Invalid Password");
        }
        // These attributes are set only after a successful login and record the user id and that
        // LDAP was the method used.
        request.getSession().setAttribute("isUserLoggingIn", "true");
        request.getSession().setAttribute("LoggedUserId", userId);
        request.getSession().setAttribute("USER_AUTHENTICATED_TYPE", "LDAP_AUTH");
        // Always true by this point, since a null domain was replaced with "-" above.
        if (domainName != null) {
            request.getSession().setAttribute("USER_LOGGED_IN_DOMAIN", domainName);
        }

        try {
            HttpSession session = request.getSession();

            // When IsSasBuild is false the flag lives on the session; otherwise it lives only on
            // this request.
            if (!ServiceDeskUtil.getInstance().IsSasBuild()) {
                session.setAttribute("showChangePassword", showChangePwd);
            } else {
                request.setAttribute("showChangePassword", showChangePwd);
            }

            // Clears the captcha and lock markers so that a later attempt in the same session
            // starts without them.
            request.getSession().removeAttribute("captcha_text");
            request.removeAttribute("captcha_image");
            request.removeAttribute("account_locked");
            logger.log(Level.INFO, "LDAPLoginModule ---> removeAttribute : captcha_image");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // to check concurrent login
        login.AddUserToConcurrentLoginCheckMap(request, userId, result);
        // Always true here, since every false result has already thrown above.
        return result;
    }

    /**
     * Returns false without changing the Subject when authenticate never set a principal.
     */
    public boolean commit() throws LoginException {
        if (principal == null) {
            logger.log(Level.SEVERE, "principal obj is null, commit failed");
            return false;
        }

        // The check keeps a second commit on the same Subject from adding the user principal
        // twice.
        if (!subject.getPrincipals().contains(principal)) {
            subject.getPrincipals().add(principal);
        }

        (new LoginUtil()).commit(accountDO, request, subject);

        // Each role becomes both a RolePrincipal on the Subject and a role entry on the
        // credential.
        List roleList = getRoles();
        WritableCredential wcr = constructWritableCredential();
        wcr.setHostName(hostName);
        String roleName = null;
        int noOfRoles = roleList.size();
        for (int i = 0; i < noOfRoles; i++) {
            roleName = (String) roleList.get(i);
            subject.getPrincipals().add(new RolePrincipal(roleName));
            wcr.addRole(roleName);
        }
        // The session id stored on the credential is the one logout later reads back through
        // SessionIdCallback to close the session.
        Long sessionId = createAccSession();
        wcr.setSessionId(sessionId);
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINEST, "[{0}] successfully logged in from the host [{1}]", new Object[]{principal.getName(), hostName});
        // Tells abort that a session was opened and must be closed through logout.
        committed = true;
        return true;
    }

    /**
     * Needs a callback handler able to answer SessionIdCallback, because the session to close
     * comes only from the handler and not from this module's fields.
     */
    public boolean logout() throws LoginException {
        logger.log(Level.FINEST, "logout invoked");
        if (callbackHandler == null) {
            throw new LoginException("No callbackHandler specified");
        }

        Callback[] callbacks = {
            new SessionIdCallback()
        };
        Long sessionId = null;
        try {
            callbackHandler.handle(callbacks);
            sessionId = ((SessionIdCallback) callbacks[0]).getSessionId();
            logger.log(Level.FINEST, "sessionId obtained via callback is : {0}", sessionId);
        } catch (Exception e) {
            logger.log(Level.FINEST, "Error occured while handling callbacks: ", e);
            throw new LoginException("Error occured while handling callbacks");
        }
        closeAccSession(sessionId);
        return true;
    }

    /**
     * Undoes a committed login through logout, then leaves a credential holding only the attempt's
     * host, login, service and domain so the failure can be traced.
     */
    public boolean abort() throws LoginException {
        logger.log(Level.FINEST, "abort invoked");
        (new LoginUtil()).abort(request, accountDO, loginName, serviceName);

        if (committed) {
            logout();
        }

        WritableCredential wcr = new WritableCredential();
        wcr.setHostName(hostName);
        wcr.setLoginName(loginName);
        wcr.setServiceName(serviceName);
        wcr.setDomainName(domainName);

        //set this wcr into the subject's public credential
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINEST, "Login failed for [{0}] from the host [{1}]", new Object[]{loginName, hostName});
        // Clearing the principal makes any later commit on this instance return false.
        principal = null;
        return true;
    }

    /**
     * Returns true only when the bind succeeds; a NamingException for bad credentials or any other
     * failure is logged at FINE and reported as false.
     */
    public boolean authenticateUser(String username, String inputPassword, String service, String domainName)

    {

        // An empty password would make the simple bind unauthenticated and succeed without checking anything
        if (inputPassword == null || inputPassword.isEmpty()) {
            return false;
        }
        try {
            createLdapInitContext(username, inputPassword, domainName);
            return true;
        } catch (NamingException e) {
            logger.log(Level.FINE, "Failed to validate password ", e);
            return false;
        } catch (Exception ex) {
            logger.log(Level.FINE, "Failed to validate password ", ex);
            return false;

        }
    }

    /**
     * Binds as the user's stored DN against the directory configured for that user; it returns
     * normally only when the bind succeeds, so the caller treats "no exception" as a valid
     * password.
     */
    private void createLdapInitContext(String username, Object credential, String domainName) throws javax.naming.NamingException, Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        //Using the Sun LDAP provider as default. Customer can provide their own property value
        String factoryName = null;
        String providerURL = null;
        String userDN = null;
        String isSSL = null;
        
        try
        {
            // If the lookup returns null, containsTable throws; the catch below swallows that,
            // userDN stays null and the NamingException below is thrown.
            DataObject dataObj = getLDAPDO(username, domainName);
            
            if(dataObj.containsTable("LDAPAdapter"))
            {
                Row resRow = dataObj.getFirstRow("LDAPAdapter");
                // Takes the SDUser row linked to the first LDAPAdapter row, so only the first
                // configured directory is used.
                Row sdUserRow = dataObj.getRow("SDUser", resRow);
                
                factoryName = (String)resRow.get("INITIAL_CONTEXT_FACTORY");
                providerURL = (String)resRow.get("DOMAINCONTROLLER");
                isSSL = (String)resRow.get("IS_SECURED");
                userDN = (String)sdUserRow.get("USER_DN");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // A missing or blank DN stops the bind here, before any connection is made; a user without
        // a stored DN cannot log in this way.
        if(userDN == null || userDN.trim().isEmpty()) {
            throw new NamingException("No user DN configured for the user");
        }
        // A null INITIAL_CONTEXT_FACTORY column falls back to the JDK's LDAP provider.
        if(factoryName == null) {
            factoryName = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put("java.naming.factory.initial", factoryName);
        //set security credentials, note simple authentication (cleartext unless SSL is configured)
        env.put("java.naming.security.authentication", "simple");

        //set Authentication Properties

        env.put("java.naming.provider.url", providerURL);
        env.put("java.naming.security.principal", userDN);
        env.put("java.naming.security.credentials", credential);
        // SSL is requested only when IS_SECURED is exactly "SSL"; any other value, in any letter
        // case, leaves the protocol unset.
        if(isSSL != null && "SSL".equals(isSSL)) {
            env.put("java.naming.security.protocol", "ssl");
         }
        //Bind to the directory with the user's DN and password; a successful bind validates the password.
        LdapContext ctx;                
        // Creating the context performs the bind, so a wrong password surfaces here as a
        // NamingException; the context is closed at once because it is needed only for the check.
        ctx = new InitialLdapContext(env, null);
        ctx.close();
    }
    
    /**
     * Fetches the login, SDUser and LDAPAdapter rows for one login name and domain name, or null
     * if the query throws.
     */
    private DataObject getLDAPDO(String username, String domainName)
    {
        try
        {
            SelectQueryImpl queryImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
            
            Column column = Column.getColumn("AaaLogin", "USER_ID");
            queryImpl.addSelectColumn(column);
            
            column = Column.getColumn("AaaLogin", "*");
            queryImpl.addSelectColumn(column);
            
            column = Column.getColumn("LDAPAdapter", "*");
            queryImpl.addSelectColumn(column);
            
            column = Column.getColumn("SDUser", "*");
            queryImpl.addSelectColumn(column);
            
            
            // Links AaaLogin.USER_ID to SDUser.USERID, and the next join links the user to the
            // LDAPAdapter row sharing its LDAP_ID.
            Join join = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            queryImpl.addJoin(join);
            
            join = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, 2);
            queryImpl.addJoin(join);
            
            // Both the name and the domain name must match, so "-" as the domain name finds only
            // rows stored with that exact value.
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 0);       
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), (domainName), 0));
            
            queryImpl.setCriteria(criteria);
            
            DataObject dataObj =  DataAccessUtil.getInstance().get(queryImpl);
            
            return dataObj;
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
}
