/*
 * Decides whether an API request may go ahead, by one of three routes: a username and password
 * login, a user already logged in to the session, or a technician key or auth token.
 * invokeApiAuthentication sends form-based requests through authenticateAPIRequest. Paths
 * containing "auth" take the login route: local PAM, an external directory or the IT360 console
 * check, followed by role population. Every other path takes the session or key route. Each
 * failure records an i18n response key on the SDPAPIForm and, for API version 1 only, writes an
 * error body through SDPAPIUtil; later versions get those keys as error statuses and an exception.
 * authenticateAPICall is a separate static entry that throws a v3 SDPAPIException carrying an i18n
 * key and HTTP status instead of writing a response.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Holds no per-request state apart from the cached singleton, so one instance serves all requests;
 * isADEnabled and authenticateUserCredentials are protected so a subclass returned by getInstance
 * can replace them.
 */
public class SDPAPIAuthenticationUtil {

    private static Logger logger = Logger.getLogger(SDPAPIAuthenticationUtil.class.getName());

    /**
     * Shared instance, assigned only inside the synchronized getInstance so at most one is
     * created.
     */
    private static SDPAPIAuthenticationUtil authenticationUtil = null;

    public SDPAPIAuthenticationUtil() {
    }

    /**
     * Lookup exceptions are logged and swallowed rather than rethrown, so a bad configured class
     * name still leaves callers with a working base instance.
     */
    public static synchronized SDPAPIAuthenticationUtil getInstance() {
        if (authenticationUtil == null) {
            // The edition's class named SDPAPI_AUTHENTICATION_UTIL, else this one.
            try {
                authenticationUtil = (SDPAPIAuthenticationUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPI_AUTHENTICATION_UTIL", null);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(SDPAPIAuthenticationUtil.class.getName()).log(java.util.logging.Level.SEVERE, "The edition's API authentication could not be made", e);
            }
        }
        // Covers both a lookup that threw and one that returned null, so getInstance never returns
        // null.
        if (authenticationUtil == null) {
            authenticationUtil = new SDPAPIAuthenticationUtil();
        }
        return authenticationUtil;
    }

    /**
     * Returns true when the request is authenticated; for the session and key routes apiForm then
     * carries the technician id. For version 1 a false result means an error body has already been
     * written; versions 2 and up throw instead of returning false.
     */
    public boolean invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getOperationName() == null) {
            apiForm.setOperationName(request.getParameter("OPERATION_NAME"));
        }

        // A session user (id neither null nor -1) who asked for no format gets "json", so error
        // bodies for such requests use JSON rather than the helpers' defaults.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId != null && userId.longValue() != -1L && format == null) {
            format = "json";
        }
        boolean result = authenticateAPIRequest(request, response, apiForm, format);
        // Version 1 errors were already written by the setErrorMessageInResponse helpers, so only
        // later versions need the collected keys turned into statuses before throwing.
        if (!result && apiForm.getApiVersion() > 1) {
            loadAuthenticationMessages(apiForm);
            throw new ServiceDeskException("Authentication failed for the API Request.");
        }
        return result;
    }

    /**
     * Any path info containing the substring "auth", such as "/auth" or "/authenticate", selects
     * the login route; null path info always falls to the session or key route.
     */
    private boolean authenticateAPIRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.notenabled");
            // A disabled API is rejected before any credential, session or key is looked at.
            return setErrorMessageInResponse("Failed", "SDP API is disabled. Operation not performed.", response, apiForm, format);
        } else {
            //authenticate request
            if ((request.getPathInfo() != null) && (request.getPathInfo().indexOf("auth") != -1)) {
                if (!invokeAuthenticationFunctions(request, response, apiForm, format)) {
                    return false;
                }
            } else {
                // An existing session user is accepted without checking a key or operation name;
                // only its id is copied onto the form.
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId != null && userId.longValue() != -1L) {
                    apiForm.setTechnicianID(userId);
                    return true;
                } else {
                    if (!validateTechnicianKey(request, response, apiForm, format)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false after recording a response key whenever the parameters are missing, decryption
     * fails, the login is refused or role population reports a failure.
     */
    private boolean invokeAuthenticationFunctions(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        String userName = request.getParameter("username");
        String password = request.getParameter("password");
        // Decryption runs only when the header is exactly "true" and the password is not all
        // whitespace; a decryption error stops the login before any credential check.
        if ("true".equals(request.getHeader("encryptedPwd")) && ((password != null) && (!password.trim().equals("")))) {
            try {
                password = SecurityUtil.getInstance().decryptDataWithRSA(password);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Unable to decrypt the given password.");
                apiForm.setAuthenticationResponseKey("mobile.app.password.decrypt.failed");
                // The six-argument overload with an empty operation string sends the error without
                // the form's operation name.
                return setErrorMessageInResponse("Failed", "Unable to decrypt the given password.", "", response, apiForm, format); //NO I18N
            }
        }

        if ((userName != null && !userName.equals("")) && (password != null && !password.equals(""))) { //No need to translate
            try {
                String loginName = userName;
                // With IT360, "DOM\jdoe" splits on the single backslash into ["DOM","jdoe"], so
                // loginName becomes "jdoe"; a name starting with a backslash (index 0) is kept
                // whole, and "DOM\" yields one element, so the index throws and the catch below
                // reports wrong credentials.
                if (ServiceDeskUtil.isIT360 && (userName.indexOf("\\") > 0)) { //No I18N
                    String[] loggedinName = userName.split("\\\\");
                    loginName = loggedinName[1];
                }

                // The full name, domain prefix included, stays on the form during plugin login
                // because authenticatePluginModules and authenticateIT360Plugin split it again
                // themselves.
                apiForm.setUserName(userName);
                apiForm.setPassword(password);

                if (!authenticatePluginModules(request, response, apiForm, format)) {
                    return false;
                }
                // The bare name replaces it only after success, so authenticateTechRoles populates
                // roles for the account name without its domain.
                apiForm.setUserName(loginName);
            } catch (Exception ee) {
                if (request.getAttribute("captcha_image") != null) { //No I18N
                    apiForm.setAuthenticationResponseKey("sdp.admin.custom.security.account.lock.reached.maxfailed.attempts");
                    return setErrorMessageInResponse("Failed", "You have exceeded the maximum number of attempts. Login in mobile browser and try again", "", response, apiForm, format); //No I18N
                }
                if (request.getAttribute("account_locked") != null) { //No I18N
                    apiForm.setAuthenticationResponseKey("sdp.scan.troubleshoot.vmware.cause3");
                    return setErrorMessageInResponse("Failed", "Your Account has been locked. Please contact your administrator or try later", "", response, apiForm, format); //No I18N
                }
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
                return setErrorMessageInResponse("Failed", "Username and/or password provided is wrong", "", response, apiForm, format); //NO I18N
            }

            //authenticateUserRoles
            if (!authenticateTechRoles(request, response, apiForm, format)) {
                return false;
            }
        } else {
            // In case 'username' and 'password' are not present in request
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
            // The helper's false result is ignored here and false is returned explicitly, with the
            // same effect as returning it.
            setErrorMessageInResponse("Failed", "Username and/or password provided is wrong", "", response, apiForm, format); //NO I18N
            return false;
        }
        return true;
    }

    /**
     * Local PAM is used only when neither AD nor LDAP applies, and it signals failure by throwing
     * to the caller's catch. The external route instead returns false after writing its own error.
     * An IT360 name with a domain prefix forces the external route whatever the AD setting.
     */
    private boolean authenticatePluginModules(HttpServletRequest req, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        boolean isADEnabled = isADEnabled(req);
        boolean isLDAPEnabled = SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled();

        //IT360 logins given as DOMAIN\\user go through the domain authentication
        String userName = apiForm.getUserName();
        if (ServiceDeskUtil.isIT360 && (userName.indexOf("\\") > 0)) {
            isADEnabled = true;
        }

        //if login through local authentication
        if (!isADEnabled && !isLDAPEnabled) {
            authenticateUserCredentials(req, apiForm);
        } //if login through external modules
        else if (!authenticateIT360Plugin(req, response, apiForm, format)) {
            return false;
        }
        return true;
    }

    /**
     * True only on a Windows host with AD enabled in the settings and a "domain" request parameter
     * present. For example, a Linux host gives false, and a Windows host with AD on but no domain
     * parameter also gives false.
     */
    protected boolean isADEnabled(HttpServletRequest request) throws Exception {
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isADEnabled = false;
        if (osName != null && osName.indexOf("windows") != -1) {
            isADEnabled = SDPAPIUtil.getInstance().isADAuthenticationEnabled();
        }
        isADEnabled = isADEnabled & (request.getParameter("domain") != null);
        return isADEnabled;
    }

    /*
     * Authenticate through PAM using Local authentication
     */
    protected void authenticateUserCredentials(HttpServletRequest req, SDPAPIForm apiForm) throws Exception {
        // Runs a PAM login and lets its exceptions propagate, so callers treat a thrown exception
        // as refused credentials; on success it replaces the current credential with one that
        // includes the user's roles.
        String userName = apiForm.getUserName();
        String password = apiForm.getPassword();
        HttpSession session = req.getSession();
        try {
            //bypass 2-factor auth for mobile, SDPTray or AssetExplorer
            String userAgent = req.getHeader("User-Agent");
            // The session flag is set only for user agents containing one of the listed client
            // tokens, and the finally block removes it, so it applies to this single login only.
            if (userAgent != null && (userAgent.contains("SDP/") || userAgent.contains("AE/") || userAgent.contains("AssetExplorer/"))) {
                session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", true);
            }

            // An explicit domain parameter wins; otherwise searchDomain looks one up, and its "Not
            // in Domain" result is treated as no domain.
            String userDomain = req.getParameter("domain");
            if (userDomain == null) {
                userDomain = SDPAPIUtil.getInstance().searchDomain(userName, true);
                if ("Not in Domain".equals(userDomain)) { //NO I18N
                    userDomain = null;
                }
            }
            // AUTHRULE_NAME is always supplied, while DOMAIN_NAME and the localAuthDomainName
            // attribute are added only for a non-empty domain; both branches then pass these
            // values to PAM through the wrapped request.
            Map domainMap = new TreeMap();
            domainMap.put("AUTHRULE_NAME", new String[]{"RememberMeLoginModule"}); //NO I18N
            if (userDomain != null && (!userDomain.equals(""))) {
                req.setAttribute("localAuthDomainName", userDomain);
                domainMap.put("DOMAIN_NAME", new String[]{userDomain}); //NO I18N
                SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req, domainMap);
                PAM.login(userName, password, "AdventNetServiceDesk", wrappedRequest); //No I18N
            } else {
                SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req, domainMap);
                PAM.login(userName, password, "AdventNetServiceDesk", wrappedRequest); //No I18N
            }
            // When a credential is present after login, it is rebuilt from the account record for
            // the same login name and domain, given its roles, and stored back as the current
            // credential; a null credential skips the refresh.
            Credential cred = AuthUtil.getUserCredential();
            if (cred != null) {
                WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(cred.getLoginName(), "AdventNetServiceDesk", cred.getDomainName()));
                //Refresh the user credential with the user's roles
                MDHUsers.getInstance().addRolesForUser(wcr);
                Credential c = AuthUtil.transform(wcr);
                AuthUtil.setUserCredential(c);
            }
        } finally {
            // Runs even when PAM.login throws, so a failed attempt cannot leave the bypass flag on
            // the session.
            session.removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
        }
    }

    /*
     * Authenticate using IT360 plugin - Active Directory and LDAP
     */
    private boolean authenticateIT360Plugin(HttpServletRequest req, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        // Returns true on acceptance. On refusal it writes an error and returns false, unless the
        // local fallback below applies.
        String userName = apiForm.getUserName();
        String domName = null;
        // Same backslash split as the caller; domName stays empty when the name has no prefix, so
        // the console check always receives a domainName parameter.
        if (ServiceDeskUtil.isIT360 && (userName.indexOf("\\") > 0)) { // NO I18N
            String[] loggedinName = userName.split("\\\\"); //NO I18N
            userName = loggedinName[1];
            domName = loggedinName[0];
        }
        String password = apiForm.getPassword();
        boolean authenticate = false;
        if (ServiceDeskUtil.isIT360) {
            ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
            String protocol = sdutil.getScheme();
            // The console check posts to this server's own web URL, e.g. scheme "https" plus "://"
            // plus the configured host and port.
            String urlStr = protocol + "://" + sdutil.getSDWebUrl(); //NO I18N
            if (domName == null) {
                domName = "";
            }
            String servlet = "/servlet/ITMSRequestHandlerServlet?requestType=autheticateInConsole"; //No I18N
            PostMethod post = null;
            try {
                post = new PostMethod(urlStr + servlet);
                post.addParameter("userName", userName);
                post.addParameter("password", password);
                post.addParameter("domainName", domName);
                HttpClient httpclient = new HttpClient();
                httpclient.executeMethod(post);
                String respStr = post.getResponseBodyAsString();
                // Only a body that trims to exactly "true" counts as accepted; any other body, or
                // any exception during the call, leaves authenticate false.
                if ("true".equals(respStr.trim())) { //NO I18N
                    authenticate = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Releasing in finally returns the HTTP connection whether the call succeeded,
                // failed or threw.
                if (post != null) {
                    post.releaseConnection();
                }
            }
        } else {
            authenticate = SDPAPIUtil.getInstance().authenticate(userName, password, req.getParameter("domain")); //NO I18N
        }

        // When the external check fails but both LDAP and local authentication are enabled, a
        // local PAM login is tried. If it throws, the exception reaches
        // invokeAuthenticationFunctions' catch; if it returns, the login counts as accepted.
        if ((!authenticate) && (SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled() && ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled())) {
            logger.log(Level.FINE, "Local Authentication after LDAP fails.");
            authenticateUserCredentials(req, apiForm);
            authenticate = true;
        }

        if (!authenticate) {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.failed");
            return setErrorMessageInResponse("Failed", "User authentication failed. Try again.", "", response, apiForm, format); //NO I18N
        }
        return true;
    }

    /**
     * SDPAPIUtil returns a message string whose substrings decide the outcome: the login failure,
     * requester and deviceUid texts each end the login with false. Any other string, including
     * null, is written as the response body by the five-argument overload and the login succeeds.
     */
    private boolean authenticateTechRoles(HttpServletRequest req, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        String requestFrom = req.getHeader("requestFrom");
        String responseString = SDPAPIUtil.getInstance().authenticateUserAndPopulateRoles(apiForm.getUserName(), format, requestFrom, req);
        if (responseString != null && (responseString.indexOf("Login Failed") != -1)) {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.login.failed.techkey.notgenerated");
            return setErrorMessageInResponse("Failed", responseString, responseString, response, apiForm, format); //NO I18N
        } else if (responseString != null && (responseString.indexOf("Requesters are not allowed") != -1)) {
            apiForm.setAuthenticationResponseKey("sdp.admin.ssp.mobile.apps.requesters.notallowedmsg");
            return setErrorMessageInResponse("Failed", responseString, responseString, response, apiForm, format); //NO I18N
        } else if ((responseString != null) && (responseString.contains("deviceUid not found"))) {
            logger.log(Level.SEVERE, "deviceUid not found | device-uid : " + req.getHeader("device-uid"));
            // The deviceUid text is replaced by the localized incompatible-app message from the
            // request's resource bundle before being sent.
            responseString = new SDResourceBundle(req).getString("mobile.app.incompatible");
            apiForm.setAuthenticationResponseKey("mobile.app.incompatible");
            return setErrorMessageInResponse("Failed", responseString, responseString, response, apiForm, format); //NO I18N
        } else {
            setErrorMessageInResponse(responseString, response, format, requestFrom, apiForm);
        }
        return true;
    }

    /**
     * The operation name must not be null, empty or the literal text "null" in any case. The key
     * is then taken from the TECHNICIAN_KEY header, else the TECHNICIAN_KEY parameter, else the
     * AUTHTOKEN header, else the AUTHTOKEN parameter. For example, with only TECHNICIAN_KEY=abc as
     * a parameter, "abc" is used and AUTHTOKEN is never read.
     */
    private boolean validateTechnicianKey(HttpServletRequest req, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        String requestFrom = req.getHeader("requestFrom");
        String operationName = apiForm.getOperationName();
        if (operationName != null && !"".equals(operationName) && !"null".equalsIgnoreCase(operationName)) {
            logger.log(Level.INFO, "SDPAPI ENABLED - operation name " + operationName);
            ArrayList parameterList = Collections.list(req.getParameterNames());
            logger.log(Level.INFO, "List of parameters received in API Request " + parameterList);
            String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
            if (techKey == null) {
                techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
            }
            try {
                DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, requestFrom, operationName, apiForm);
                logger.log(Level.INFO, "The KEY DO for technician  - is empty " + (keyDO == null || keyDO.isEmpty()));
                // A null or empty DataObject means no stored key matched the supplied one.
                if (keyDO == null || keyDO.isEmpty()) {
                    apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.failed");
                    return setErrorMessageInResponse("Failed", "Authentication failed for input key. Operation not performed.", response, apiForm, format); //NO I18N
                } else {
                    if (!validateTechnicianDO(keyDO, req, response, apiForm, format)) {
                        return false;
                    }
                }
            } catch (SDPAPIException sdpapiex) {
                // Two exact exception messages are replaced by user-facing texts; any other
                // SDPAPIException is sent with its own message.
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
                if ("Mobile App Session Expired due to inactivity".equals(sdpapiex.getMessage())) { // NO I18N
                    Exception e = new Exception("Session expired due to inactivity. Please log in again.");
                    return setErrorMessageInResponse("Failed", e, response, apiForm, format); // NO I18N
                }
                if ("MobileAuthKey not found in database".equals(sdpapiex.getMessage())) { // NO I18N
                    Exception e = new Exception("The authtoken provided in the request is invalid. Please log in again.");
                    // Native mobile clients whose auth key format fails the compatibility check
                    // get an upgrade message instead of the invalid-token text.
                    if ("sdpmobilenative".equals(requestFrom) && !MobileAuthKeyUtil.isMobileAuthKeyCompatible(req)) {
                        e = new Exception("Login failed because of incompatible mobile app. Upgrade your mobile app and try again.");
                    }
                    return setErrorMessageInResponse("Failed", e, response, apiForm, format); // NO I18N
                }
                return setErrorMessageInResponse("Failed", sdpapiex, response, apiForm, format); //NO I18N
            } catch (Exception e) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
                return setErrorMessageInResponse("Failed", e, response, apiForm, format); //NO I18N
            }

            // A VALIDATE_KEY request stops here after its key has passed: the "Success" status is
            // written and false is returned, so no operation runs for it.
            if ("VALIDATE_KEY".equals(operationName)) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.invalid");
                return setErrorMessageInResponse("Success", "Technician key in the request is invalid.", response, apiForm, format); //NO I18N
            }
        } else {
            // No response key is recorded for this case, so later API versions collect no message
            // from it.
            return setErrorMessageInResponse("Failed", "No operation name specified in request. Invalid request.", "", response, apiForm, format); //NO I18N
        }
        return true;
    }

    private boolean validateTechnicianDO(DataObject keyDO, HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {

        String requestFrom = request.getHeader("requestFrom");
        // Credentials and the technician id are loaded for every caller before the mobile-only
        // role check below.
        SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
        Long technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
        apiForm.setTechnicianID(technicianID);

        // Only "sdpmobilenative" clients, compared without regard to case, must send a roleCode
        // header matching the technician's current roles.
        if (requestFrom != null && requestFrom.equalsIgnoreCase("sdpmobilenative")) {

            String roleCode = request.getHeader("roleCode");

            if (roleCode == null) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.noroles");
                return setErrorMessageInResponse("Roles_Changed", "No role code received. So could not authenticate.", "", response, apiForm, format); //NO I18N
            }

            try {
                if (SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), technicianID)) {
                    return true;
                } else {
                    apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
                    return setErrorMessageInResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, apiForm, format); //NO I18N
                }
            } catch (Exception ee) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
                return setErrorMessageInResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, apiForm, format); //NO I18N
            }
        }
        return true;
    }

    /**
     * Writes the raw output only for version 1, defaulting format to "xml" and requestFrom to an
     * empty string; later versions write nothing here.
     */
    public void setErrorMessageInResponse(String output, HttpServletResponse response, String format, String requestFrom, SDPAPIForm apiForm) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().writeOutputResponse(output, response, format != null ? format : "xml", requestFrom != null ? requestFrom : ""); //NO I18N
        }
    }

    /**
     * Uses the form's operation name, while the six-argument overload lets callers pass an empty
     * one.
     */
    public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        return setErrorMessageInResponse(apiConstant, errorMsg, apiForm.getOperationName(), response, apiForm, format);
    }

    /**
     * Always returns false, so callers can return its result as their failure value; the body is
     * written only for version 1.
     */
    public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, String operation, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, errorMsg, operation, response, format);
        }
        return false;
    }

    /**
     * Same as the string overload but hands the exception to sendErrorResponse, which builds the
     * message from it.
     */
    public boolean setErrorMessageInResponse(String apiConstant, Exception ex, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, ex, apiForm.getOperationName(), response, format);
        }
        return false;
    }

    /**
     * Each collected key, in order, becomes an error status with code "0"; an empty list adds
     * nothing, and versions below 2 return at once.
     */
    private void loadAuthenticationMessages(SDPAPIForm apiForm) throws Exception {
        //add an error status for each collected authentication response key
        if (apiForm.getApiVersion() < 2) {
            return;
        }

        if (apiForm.getAuthenticationResponseKeys().size() > 0) {
            List responseKeys = apiForm.getAuthenticationResponseKeys();

            for (int i = 0; i < responseKeys.size(); i++) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", (String) responseKeys.get(i)));
            }
        }
    }
    
    /**
     * Static and independent of the singleton. It throws a v3 SDPAPIException with an i18n key and
     * HTTP status rather than writing a response, and returns normally only when the request is
     * authenticated.
     */
    public static void authenticateAPICall(HttpServletRequest req) throws com.calvodex.sdpod.v3api.SDPAPIException, Exception{
        if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.notenabled",4030);
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String requestFrom = req.getHeader("requestFrom");
        // Native mobile requests ignore any session user, so a session with user 42 and
        // requestFrom "sdpmobilenative" still has to present a valid key.
        if("sdpmobilenative".equals(requestFrom)){
            userId=null;
        }
        if(userId == null || userId.longValue() == -1L){
            String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
            if (techKey == null) {
                techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
            }
            DataObject keyDO = null;
            try{
                if ("sdpmobilenative".equals(requestFrom)) {
                    // Mobile tokens are checked by MobileAuthKeyUtil, while every other key goes
                    // through authenticateTech without a form.
                    keyDO = MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(techKey);
                }else{
                    keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, requestFrom, null);
                }
                // Loading credentials sits inside the try, so a failure there is also reported as
                // an invalid key with 401.
                SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
            }catch(Exception ex){
                // Exact exception messages map to specific i18n keys; any unmatched message keeps
                // the invalid-key default, and every case uses status 401.
                String expMsg = ex.getMessage();
                String i18nkey = "sdp.api.authentication.techkey.invalid";
                int errorCode = HttpServletResponse.SC_UNAUTHORIZED;
                if("Key received in the request is expired. Cannot use the key for further API requests.".equals(expMsg)){
                    i18nkey = "sdp.api.authentication.techkey.expired";
                }else if("Key received in the request is not active. Cannot perform operation.".equals(expMsg)){
                    i18nkey = "sdp.api.authentication.techkey.inactive";
                }else if("Mobile App Session Expired due to inactivity".equals(expMsg)){
                    i18nkey = "mobile.app.authtoken.expired"; // NO I18N
                }else if("MobileAuthKey not found in database".equals(expMsg)){
                    i18nkey = "mobile.app.authtoken.invalid"; // NO I18N
                    if("sdpmobilenative".equals(requestFrom) && !MobileAuthKeyUtil.isMobileAuthKeyCompatible(req)){
                        i18nkey = "mobile.app.incompatible"; // NO I18N
                    }
                }else if("Unauthorized to access this service desk instance.".equals(expMsg)){
                	i18nkey = "sdp.api.unauthorized.access.for.portal"; // NO I18N
                }
                throw new com.calvodex.sdpod.v3api.SDPAPIException(i18nkey,errorCode);
            }
            // Logout requests from the native app skip the role check, so they proceed without a
            // roleCode header or with changed roles.
            if(!req.getRequestURI().contains("app_resources/logout") && "sdpmobilenative".equals(requestFrom)){				// NO I18N
                String roleCode = req.getHeader("roleCode");																			// NO I18N
                // A native request without a roleCode header is rejected with 403 before any role
                // lookup.
                if (roleCode == null) {
                    throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.techkey.noroles",HttpServletResponse.SC_FORBIDDEN);
                }
                try {
                    Long techID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
                    if (!SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), techID)) {
                        throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed",HttpServletResponse.SC_FORBIDDEN);
                    }
                } catch (Exception ex) {
                    throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed",HttpServletResponse.SC_FORBIDDEN);
                }
            }
        }
    }
}
