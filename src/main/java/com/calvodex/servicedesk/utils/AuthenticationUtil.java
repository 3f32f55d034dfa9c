/*
 * Authentication helpers for the API login flow. They look up the domains a login name belongs to,
 * read login-related global settings and the configured PAM modules, and check the JSON login
 * input. They then run a PAM login with the module chosen by auth_type, and issue an auth token
 * and role code for the user under their default helpdesk. authenticateUser comes first; once the
 * login succeeds, populateKeyAndRoles builds the user_info payload, and getV3JsonAndStatus or
 * writeResponse turns either that payload or an SDPAPIException into a v3 response body with an
 * HTTP status. Shared state is the static modules table and the domain and PAM-module lists kept
 * in CacheUtil under fixed keys.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.PAM;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIServletRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationUtil {

    /**
     * Key under which every error detail JSON built in this class stores its human-readable text.
     */
    public static final String ERROR_MESSAGE_STRING = "message";
    private static Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());

    // Maps the auth_type given in the request to the PAM login module name
    public static Properties modules = new Properties();

    static {
        // Keys are lower case, and authenticateUser lowercases the incoming auth_type before
        // looking it up, so "AD_Auth" resolves to SDRelationalLoginModule; any key outside these
        // three is rejected as unknown.
        modules.setProperty("local_auth", "RememberMeLoginModule");
        modules.setProperty("ad_auth", "SDRelationalLoginModule");
        modules.setProperty("ldap_auth", "LDAPLoginModule");
    }

    /**
     * Collects DOMAINNAME from every AaaLogin row matching the name, ordered ascending by
     * DOMAINNAME, with "-" shown as "Not in Domain". On any exception the stack trace is printed
     * and the rows gathered so far are returned, possibly an empty list.
     */
    public static ArrayList<String> searchDomain(String username) {
        ArrayList<String> domains = new ArrayList<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            Join idJoin = new Join("AaaLogin", "SDUser",
                    new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
            query.addJoin(idJoin);
            // Matches on the login name; the later criteria are ANDed onto this one.
            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.EQUAL, false);

            Join domainJoin;
            // With AD authentication on, the domain must match a DomainInfo row by name and be
            // public. Otherwise the user must belong to an imported LDAP adapter. Because these
            // criteria test columns of left-joined tables, rows without a matching domain or
            // adapter drop out, just as with an inner join.
            if (ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                domainJoin = new Join("SDUser", "DomainInfo",
                        new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), Column
                        .getColumn("DomainInfo", "DOMAINNAME"), QueryConstants.LIKE));
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), "true", QueryConstants.LIKE));
            } else {
                domainJoin = new Join("SDUser", "LDAPAdapter",
                        new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, Join.LEFT_JOIN);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), "true", QueryConstants.EQUAL));
            }
            query.addJoin(domainJoin);
            query.setCriteria(finalCriteria);
            // Ascending sort on the login's domain name gives a stable dropdown order.
            SortColumn sortColumn = new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true);
            query.addSortColumn(sortColumn);
            logger.log(Level.FINE, "Query to fetch domain name for given loginname {0} ", RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dataObject = ResourcesUtil.getInstance().get(query);
            Iterator it = dataObject.getRows("AaaLogin");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String domain = null;
                domain = (String) row.get("DOMAINNAME");
                // "-" is the value this code treats as no domain, and it is shown with a readable
                // label.
                if ("-".equals(domain)) {
                    domain = "Not in Domain";
                }
                domains.add(domain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    public static ArrayList<String> searchLocalAuthDomain(String username) {
        return AuthenticationUtil.searchLocalAuthDomain(username, null);
    }

    /**
     * Returns the domain names of logins with the given name, for local authentication. On an
     * asset build the query is rooted at PortalTechnicians, and on an MSP license with a non-null
     * accountId it is narrowed to logins whose department belongs to a site of that account.
     * Errors are printed and the partial list is returned.
     */
    public static ArrayList<String> searchLocalAuthDomain(String username, String accountId) {
        ArrayList<String> domains = new ArrayList<>();
        try {
            SelectQueryImpl query;
            // Outside asset builds the query starts straight from AaaLogin. On asset builds it
            // walks PortalTechnicians to PortalUsers to SDUser to AaaLogin. There the criterion on
            // AaaLogin.NAME discards the left-join rows without a login, so only logins reachable
            // from a portal technician remain.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            }
            else {
                query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                query.addJoin(new Join("PortalTechnicians", "PortalUsers",  new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("PortalUsers", "SDUser",  new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                Join join = new Join("SDUser", "AaaLogin", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN);
                query.addJoin(join);
            }
            query.addSelectColumn(new Column("AaaLogin", "*"));
            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), username, QueryConstants.EQUAL, false);

            // The inner joins run login to department to site to account mapping, so a user with
            // no department in a site mapped to accountId yields no rows. A null accountId, or a
            // non-MSP license, skips this filter entirely.
            if (ServiceDeskUtil.isMSPLicense() && accountId != null) {
                Join userDept = new Join("AaaLogin", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
                query.addJoin(userDept);
                Join deptSite = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN);
                query.addJoin(deptSite);
                Join siteAccount = new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
                query.addJoin(siteAccount);

                finalCriteria = finalCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            }

            query.setCriteria(finalCriteria);
            SortColumn sortColumn = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);
            query.addSortColumn(sortColumn);
            logger.log(Level.FINE, "Query to fetch local auth domain name for given loginname {0} ", RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dataObject = ResourcesUtil.getInstance().get(query);
            Iterator iterator = dataObject.getRows("AaaLogin");
            boolean bolNotInDomain = false;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domain = (String) row.get("DOMAINNAME");
                domain = "-".equals(domain) ? "Not in Domain" : domain;
                // Each null DOMAINNAME row sets the flag instead of being added. After the loop
                // a single "Not in Domain" is appended after the sorted rows, however many null
                // rows there were.
                if(domain == null)
                    bolNotInDomain = true;
                else
                    domains.add(domain);
            }
            if(bolNotInDomain)
                domains.add("Not in Domain");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Lists DomainInfo names, either all of them or only those with ISPUBLIC true. Each variant is
     * cached under its own key ("PUBLIC_DOMAIN_NAMES" or "ALL_DOMAIN_NAMES"). The rows are not
     * sorted, so the order is whatever the data layer returns.
     */
    public static ArrayList<String> getAllDomainForLogin(boolean onlyPublic) throws Exception {
        String key = onlyPublic ? "PUBLIC_DOMAIN_NAMES" : "ALL_DOMAIN_NAMES";
        // A cache hit skips the query; a miss, which yields null, rebuilds the list and stores it.
        ArrayList<String> domains = (ArrayList<String>) CacheUtil.getFromCache(key);
        if (domains == null) {
            domains = new ArrayList<>();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
            if (onlyPublic) {
                sq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sq);

            Iterator iterator = dObject.getRows("DomainInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domainName = (String) row.get("DOMAINNAME");
                domains.add(domainName);
            }
            // The list is cached together with the table name DomainInfo.
            CacheUtil.addToCache(key, domains, Collections.singletonList("DomainInfo"));
        }
        // The cached list itself is never handed out. ArrayList.clone gives a shallow copy, so
        // callers may add or remove entries without changing what later callers get from the
        // cache.
        return (ArrayList<String>) domains.clone();
    }

    /**
     * Whether the request comes from the mobile app: its APICLIENT header "sdp_mobile" or its
     * requestFrom header "sdpmobilenative".
     */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        return request != null && ("sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom")));
    }

    /**
     * Reads the enableDomainDropdown flag from the LoginInfo settings; only the text "true", in
     * any case, enables it. A null value makes equalsIgnoreCase throw NullPointerException, which
     * is swallowed without a trace, and the method returns false.
     */
    public static boolean isDomainDropdownEnabled() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo").
                    equalsIgnoreCase("true");
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Same pattern as isDomainDropdownEnabled, for the ShowFilteredDomainList flag: false on a
     * null value or on any error.
     */
    public static boolean isDomainFilteringEnabled() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo").
                    equalsIgnoreCase("true");
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Same pattern, reading ALLOW_MOBILEAPPS_FOR_REQUESTERS from RequesterFeatures: false unless
     * the value is "true".
     */
    public static boolean isApiAllowedForRequester() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_MOBILEAPPS_FOR_REQUESTERS", "RequesterFeatures").
                    equalsIgnoreCase("true");
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
            return false;
        }
    }
    
    /**
     * Unlike the other flag readers, this one defaults to true. A null value or any lookup failure
     * leaves local authentication enabled, and only an explicit value other than "true" disables
     * it.
     */
    public static boolean isLocalAuthEnabled() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("Enable_LocalAuthentication_Login", "User_Login").
                    equalsIgnoreCase("true");
        } catch (Exception ex) {
            if (!(ex instanceof NullPointerException)) {
                ex.printStackTrace();
            }
            return true;
        }
    }

    /**
     * AD is enabled when SDRelationalLoginModule is among the configured PAM module names; a
     * failure to load that list counts as disabled.
     */
    public static boolean isAdAuthEnabled() {
        try {
            return AuthenticationUtil.getSdPamList().contains("SDRelationalLoginModule");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * LDAP is enabled when LDAPLoginModule is in the configured PAM module list; errors count as
     * disabled.
     */
    public static boolean isLdapAuthEnabled() {
        try {
            return AuthenticationUtil.getSdPamList().contains("LDAPLoginModule");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the login JSON, which needs auth_type, username and password, decrypts the password
     * if encryption is on, and checks that the requested method is known and enabled. It then
     * calls PAM.login with the module name passed as the AUTHRULE_NAME parameter. The method
     * either returns true or throws SDPAPIException: 4012 or 4001 for bad input, 4510 for a
     * disabled method or a failed decryption, 4002 for a failed login.
     */
    public static boolean authenticateUser(JSONObject inputJson, HttpServletRequest request) throws Exception {
        String authType = ensureAndGetString(inputJson, "auth_type");
        final String username = ensureAndGetString(inputJson, "username");
        final String domain = AuthenticationUtil.getDomainFromInputJson(inputJson);
        String password = ensureAndGetString(inputJson, "password");

        // The password is decrypted with RSA before auth_type is checked, so a decryption failure
        // is reported (4510) even when the auth_type is unknown.
        boolean requestIsEncrypted = (new LoginUtil()).isPasswordEncryptEnabled();
        if (requestIsEncrypted) {
            try {
                password = SecurityUtil.getInstance().decryptDataWithRSA(password);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Unable to decrypt the given password.");
                throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "Unable to decrypt the given password."));
            }
        }

        // Lowercasing before the lookup makes auth_type case-insensitive against the lower-case
        // keys of modules.
        authType = authType.toLowerCase();
        if (!modules.containsKey(authType)) {
            logger.log(Level.INFO, "Unknown auth_type provided: " + authType);
            throw new SDPAPIException(4001, new JSONObject().put(ERROR_MESSAGE_STRING, "Unknown auth_type provided"));
        }

        // Each method's own switch is checked: local auth against the global setting, AD and LDAP
        // against the configured PAM module list.
        if ("local_auth".equals(authType) && !isLocalAuthEnabled()) {
            logger.log(Level.INFO, "Local Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "Local Authentication is not enabled"));
        }

        if ("ad_auth".equals(authType) && !isAdAuthEnabled()) {
            logger.log(Level.INFO, "AD Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "AD Authentication is not enabled"));
        }

        if ("ldap_auth".equals(authType) && !isLdapAuthEnabled()) {
            logger.log(Level.INFO, "LDAP Authentication is not enabled");
            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "LDAP Authentication is not enabled"));
        }

        // These parameters are supplied to PAM.login through the request wrapper. DOMAIN_NAME is
        // added only when a domain survived getDomainFromInputJson, so it is never sent for LDAP
        // or for an empty domain.
        Map<String, String[]> parameterMap = new TreeMap<>();
        parameterMap.put("AUTHRULE_NAME", new String[]{modules.getProperty(authType)});
        if (domain != null) {
            parameterMap.put("DOMAIN_NAME", new String[]{domain});
        }

        SDPAPIServletRequestWrapper req = new SDPAPIServletRequestWrapper(request, parameterMap);
        try {
            PAM.login(username, password, "AdventNetServiceDesk", req);
        }
        catch (LoginException le) {
        	// Every LoginException ends in code 4002. Request attributes choose the message,
        	// checked in order: a captcha_image attribute, then account_locked, and otherwise the
        	// generic wrong-credentials message.
        	le.printStackTrace();
            if (request.getAttribute("captcha_image") != null) {
                logger.log(Level.SEVERE, "Invalid Captcha for " + username);
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "You have exceeded the maximum number of attempts. Login in mobile browser and try again"));
            }
            if (request.getAttribute("account_locked") != null) {
                logger.log(Level.SEVERE, "Account is locked for " + username);
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Your Account has been locked. Please contact your administrator or try later"));
            }
            logger.log(Level.SEVERE, "Exception while logging in as " + username);
            throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong"));
        }
        return true;
    }

    /**
     * Returns the names of the configured PAM modules ordered by SDPamConf.EXECORDER, ascending,
     * by joining SDPamConf to AaaPamModule. The list is cached under "SD_PAM_LIST", and, as with
     * the domain lists, a clone is returned so the cached copy cannot be changed by callers.
     */
    public static ArrayList<String> getSdPamList() throws Exception {
        ArrayList<String> sdPamList = (ArrayList<String>) CacheUtil.getFromCache("SD_PAM_LIST");
        if (sdPamList == null) {
            sdPamList = new ArrayList<>();

            SelectQuery query = new SelectQueryImpl(Table.getTable("SDPamConf"));
            query.addSelectColumn(Column.getColumn("SDPamConf", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "NAME"));
            Join aaaPamModuleJoin = new Join("SDPamConf", "AaaPamModule", new String[]{"PAMMODULE_ID"}, new String[]{"PAMMODULE_ID"}, Join.INNER_JOIN);
            query.addJoin(aaaPamModuleJoin);
            SortColumn execColAsc = new SortColumn(Column.getColumn("SDPamConf", "EXECORDER"), true);
            query.addSortColumn(execColAsc);

            DataObject dO = ResourcesUtil.getInstance().get(query);
            Iterator iterator = dO.getRows("AaaPamModule");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                sdPamList.add(row.getString("NAME"));
            }
            // The list is registered with both source table names, SDPamConf and AaaPamModule.
            CacheUtil.addToCache("SD_PAM_LIST", sdPamList, Arrays.asList("SDPamConf", "AaaPamModule"));
        }
        return (ArrayList<String>) sdPamList.clone();
    }

    /**
     * Builds {"user_info":{"auth_token":...,"role_code":...}} for a user who is already
     * authenticated. It resolves the user id, rejects requesters barred from the mobile app, and
     * finds the user's default helpdesk. Under that helpdesk it fetches a mobile key for the
     * device (mobile calls) or the existing technician key (other calls). Missing user gives 4004;
     * the other failures give 4002.
     */
    public static JSONObject populateKeyAndRoles(String username, String domainName, boolean callFromMobileApp,
            HttpServletRequest request) throws Exception {
        JSONObject resultJson = new JSONObject();
        // A name and domain pair that resolves to no user id ends in 4004 with no message detail.
        Long userId = SDPAPIUtil.getInstance().getUserIdForUserDomainNames(username, domainName);
        if (userId == null) {
            logger.log(Level.SEVERE,
                    "userID is null. Couldn't load technician key for the user : '" + username + "' Domain : '" + domainName + "'");
            throw new SDPAPIException(4004);
        }

        // The catch also sees the 4002 thrown just above and rethrows it unchanged unless its
        // message is the exact no-instance text. Only an exception carrying that text is turned
        // into a 4002 with a user-facing message.
        try {
            Boolean hasAccess = SDPAPIUtil.getInstance().canRequesterAccessMobileApp(userId);
            if (Boolean.FALSE.equals(hasAccess)) {
                String message = "Requesters are not allowed to use mobile application";
                logger.log(Level.SEVERE, message + "Username: '" +  username + "' Domain : '" + domainName + "'");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
        } catch (Exception e) {
            if ("You don't have access to any instance.".equals(e.getMessage())) {
                String message = "User doesn't have access to any instance.";
                logger.log(Level.SEVERE, message + "Username: '" +  username + "' Domain : '" + domainName + "'");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
            throw e;
        }

        // A null default helpdesk means the user has no instance to work in, and the login stops
        // here with 4002.
        Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request);
        if (portalId == null) {
            logger.log(Level.SEVERE,
                    "User doesn't have access to any instance or API not allowed for requester. Username: '" + username + "' Domain : '" + domainName + "'");
            throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "User doesn't have access to any instance or API not allowed for requester"));
        }
        // The thread's current helpdesk is saved so the finally block can restore it. The key
        // lookups below then run under the user's default helpdesk, and the thread is left as it
        // was on both success and failure.
        Long threadPortalId = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(portalId);
            Long loginID = TechnicianKeyUtil.getInstance().getLoginID(userId);
            String authToken;
            if (callFromMobileApp) {
                // Mobile calls create or update a key bound to the device id from getDeviceUid;
                // the token is read from MOBILE_AUTH_KEY in the returned data.
                String deviceUid = AuthenticationUtil.getDeviceUid(request);
                DataObject dataObject = MobileAuthKeyUtil.addOrUpdateMobileAppKey(loginID, deviceUid);
                authToken = (String) dataObject.getFirstValue("MobileAuthKey", "MOBILE_AUTH_KEY");
            }
            else {
                DataObject technicianKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
                // Non-mobile calls do not generate a key: if none exists for the login, the login
                // fails with 4002.
                if (technicianKeyDO == null || technicianKeyDO.isEmpty()) {
                    logger.log(Level.INFO, "Failed to get the TechKey");
                    throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Technician Key not generated for the user"));
                }
                authToken = (String) technicianKeyDO.getFirstValue("TechnicianKeyDefinition", "TECHNICIANKEY");
            }

            JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("auth_token", authToken);

            // Role code lets clients detect a change in the user's roles
            List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
            // Equal role lists give equal codes, so a client can compare role_code across logins
            // to notice a role change without receiving the roles themselves.
            int roleCode = Math.abs(userRoles.hashCode());
            userInfoJson.put("role_code", roleCode);
            resultJson.put("user_info", userInfoJson);
            return resultJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(threadPortalId);
        }
    }

    /**
     * Builds the token response for a mobile session that is already logged in, with the user
     * taken from the current session context. The body part of the v3 response is returned,
     * without the HTTP status, for both success and error.
     */
    public static JSONObject getV3KeyAndRolesForMobile(HttpServletRequest request) {
        JSONObject resultJson;
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if(userId == null) {
                // getSession(false) returns null when there is no session. The resulting
                // NullPointerException is caught below and, not being an SDPAPIException, ends up
                // as a generic 4004 through getV3JsonAndStatus.
                Object samlErrorCode = request.getSession(false).getAttribute("SAML_errorCode");
                if(samlErrorCode != null) {
                    String message = "SAML authentication failed with error code "+samlErrorCode;
                    logger.log(Level.SEVERE, message);
                    throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
                }
                String message = "Unknown error occurred!";
                throw new SDPAPIException(4004, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
            String username = ServiceDeskUtil.getInstance().getLoginName();
            
            String domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
            resultJson = AuthenticationUtil.getV3JsonAndStatus(AuthenticationUtil.populateKeyAndRoles(username, domain, true, request));
        }
        catch (Exception e) {
            // Exceptions of any kind are passed on. SDPAPIExceptions keep their code, and anything
            // else is replaced by a 4004 inside getV3JsonAndStatus.
            resultJson = AuthenticationUtil.getV3JsonAndStatus(e);
        }
        return resultJson.getJSONObject("response_json");
    }

    /**
     * Wraps a result JSONObject, an SDPAPIException or an array of them into {"response_json":...,
     * "http_status":...}. Any other input, including null, is logged and treated as a 4004
     * failure. Success gives 200; on failure the status comes only from the first exception's
     * error code, though every exception is recorded as a message.
     */
    public static JSONObject getV3JsonAndStatus(Object errorsOrResultJson) {
        boolean isFailure = (errorsOrResultJson instanceof SDPAPIException) || (errorsOrResultJson instanceof SDPAPIException[]);
        boolean isSuccess = (errorsOrResultJson instanceof JSONObject);
        if (!(isSuccess || isFailure)) {
            logger.log(Level.SEVERE, "writeResponse supports writing only SDPAPIException, SDPAPIException[] or JSONObject. Provided " + (errorsOrResultJson == null ? "null" : errorsOrResultJson.getClass()));
            errorsOrResultJson = new SDPAPIException(4004);
            isFailure = true;
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result");
        EntityMessages em = new EntityMessages();
        
        er.addMessages(em);
        SDPAPIException[] exceptions = new SDPAPIException[0];
        if (isSuccess) {
            er.setData((JSONObject) errorsOrResultJson);
        }
        else {
            // A single exception is boxed into a one-element array, so both failure forms go
            // through the same loop.
            exceptions = (errorsOrResultJson instanceof SDPAPIException[]) ? (SDPAPIException[]) errorsOrResultJson : new SDPAPIException[]{(SDPAPIException) errorsOrResultJson};
            for (SDPAPIException se : exceptions) {
                em.addFailure(se);
            }
        }
        // For example, a 4002 failure gets whatever status APIFrameworkUtil maps 4002 to, while a
        // successful result is fixed at 200.
        int httpStatus = isFailure ? APIFrameworkUtil.getHttpStatusCode(exceptions[0].getErrorCode()) : 200;
        return new JSONObject().put("response_json", er.getResultJSON(EntityOperation.GET)).put("http_status", httpStatus);
    }

    /**
     * Writes the v3 body from getV3JsonAndStatus as application/json with its computed status.
     */
    public static void writeResponse(HttpServletResponse response, Object errorsOrResultJson) {
        JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(errorsOrResultJson);
        APIFrameworkUtil.writeResponse(response, v3Json.getJSONObject("response_json").toString(), "application/json", v3Json.getInt("http_status"));
    }

    /**
     * Returns the last segment of the request URI: "/api/v3/login" gives "login". A null URI or
     * "/" gives null. A trailing slash is ignored because split drops trailing empty strings, so
     * "/a/b/" gives "b".
     */
    public static String getOperationName(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        if (requestURI != null && !requestURI.equals("/")) {
            String[] tokens = requestURI.split("/");
            return tokens[tokens.length - 1];
        }
        return null;
    }
    
    /**
     * Tries the device-uid header, then the device_id header, then the deviceUid session
     * attribute; blank header values count as absent.
     */
    public static String getDeviceUid(HttpServletRequest request)
    {
        String deviceUid = request.getHeader("device-uid");
        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            deviceUid = request.getHeader("device_id");
        }

        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            // getSession() creates a session when none exists. The attribute is returned as is, so
            // the result may still be null or blank.
            deviceUid = (String) request.getSession().getAttribute("deviceUid");
        }

        return deviceUid;
    }
    
    /**
     * Reads a request parameter and parses it as a JSON object: a missing parameter gives 4012,
     * text that does not parse gives 4001. Both carry the property name.
     */
    public static JSONObject ensureAndGetJson(HttpServletRequest request, String property) throws SDPAPIException {

        String jsonString = request.getParameter(property);
        if (jsonString == null) {
            logger.log(Level.SEVERE, "Invalid Input. Parameter '" + property + "' not provided");
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING, "Invalid Input. Property '" + property + "' not found in the request"));
        }
        try {
            return new JSONObject(jsonString);
        }
        catch (JSONException je) {
            je.printStackTrace();
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING, "'" + property + "' is not a valid Json String"));
        }
    }

    /**
     * Returns the property as a non-empty String. A missing key gives 4012 (from
     * ensureAndGetProperty), and an empty string also gives 4012. Any non-String value gives 4001
     * naming its class, which includes a JSON null, since org.json returns it as JSONObject.NULL
     * rather than Java null.
     */
    public static String ensureAndGetString(JSONObject jsonObject, String property) throws SDPAPIException {

        Object value = ensureAndGetProperty(jsonObject, property);
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            logger.log(Level.SEVERE, "Invalid Input. Property " + property + " can't be empty");
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING, "Invalid Input. Property '" + property + "' can't be empty"));
        }

        if (!(value instanceof String)) {
            String message = "Invalid Input. Expected Property '" + property + "' as String, got " + value.getClass();
            logger.log(Level.SEVERE, message);
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING, message));
        }

        return (String) value;
    }

    /**
     * Only checks that the key is present: a missing key gives 4012, and any present value, of
     * whatever type, is returned for the caller to check.
     */
    public static Object ensureAndGetProperty(JSONObject jsonObject, String property) throws SDPAPIException {

        if (!jsonObject.has(property)) {
            logger.log(Level.SEVERE, "Invalid Input. Missing " + property);
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING, "Invalid Input. Missing '" + property + "'"));
        }

        return jsonObject.get(property);
    }
    
    /**
     * Reads the optional domain for the login; auth_type must be present and non-empty, as checked
     * by ensureAndGetString.
     */
    public static String getDomainFromInputJson(JSONObject inputJson) throws SDPAPIException {
    	String authType = ensureAndGetString(inputJson, "auth_type");
        
        // A missing domain key gives null.
        String domain = inputJson.has("domain") ? inputJson.getString("domain") : null;
        
        // LDAP login ignores the domain; an empty domain means none
        if (domain != null && domain.isEmpty() || "ldap_auth".equalsIgnoreCase(authType)) {
            // For example, {"auth_type":"LDAP_AUTH","domain":"corp"} yields null, and so does any
            // auth_type with "domain":"", while {"auth_type":"ad_auth","domain":"corp"} keeps
            // "corp".
            domain = null;
        }
    	
    	return domain;
    }
}
