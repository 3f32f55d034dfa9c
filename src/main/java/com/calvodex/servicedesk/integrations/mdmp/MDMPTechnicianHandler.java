/*
 * Keeps service desk technician accounts in step with an MDMP server and mirrors the result in
 * local tables. The add, update and delete entry points first check through MDMSDPUtil that the
 * server is ready. They then turn the AaaLogin row and the technician form (or, for deletes, each
 * login row) into a Properties bag and pass it to handleMDMTechnician. That method builds a JSON
 * payload, sends it with MDMSDPUtil.requestMDM and, when the status is accepted, sets the
 * HelpDeskCrew login flag and the account's MDMP role link. setMDMPIntegrationDetails works on its
 * own: it gathers integration status flags into a map stored on the request for display.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MDMPTechnicianHandler {

    private static final Logger LOGGER = Logger.getLogger(MDMSDPUtil.class.getName());
    /**
     * The two role names counted as MDMP roles; both role lookups filter on this list with IN, so
     * a role with any other name is never returned or linked.
     */
    private static final String[] MDMP_ROLES = {"MDMPAdmin", "MDMPGuest"};
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static MDMPTechnicianHandler mdmHandler = null;
    /**
     * Internal operation codes; handleMDMTechnician maps ADD_USER, UPDATE_USER and DELETE_USER to
     * request types 1, 2 and 3 for requestMDM.
     */
    private static final int ADD_USER = 0;
    private static final int UPDATE_USER = 1;
    private static final int DELETE_USER = 2;

    public static MDMPTechnicianHandler getInstance() {
        if (mdmHandler == null) {
            mdmHandler = new MDMPTechnicianHandler();
        }
        return mdmHandler;
    }

    /**
     * The whole body sits inside the try, so if any status check throws, the error is logged and
     * the request gets no mdmpIntegMap attribute at all.
     */
    public void setMDMPIntegrationDetails(Long acctID, HttpServletRequest request) throws Exception {
        HashMap mdmpIntegMap = new HashMap();
        try {
            boolean isMDMPIntegrated = MDMSDPUtil.getInstance().isMDMPIntegrated();
            boolean isMDMPMenuEnabled = MDMSDPUtil.getInstance().isMDMPMenuEnabled();
            boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible(); //SDP and MDM Plus builds are compatible
            boolean isMDMPKeyValid = MDMSDPUtil.getInstance().isMDMPKeyValid();
            boolean isMDMPServerRunning = MDMSDPUtil.getInstance().isMDMPServerRunning();
            // Menu enablement is not part of this. For example, integrated, compatible and key
            // valid but server not running gives MDMP_CONFIGURED false.
            boolean isMDMPConfigured = isMDMPIntegrated && isMDMPBuildCompatible && isMDMPKeyValid && isMDMPServerRunning;

            boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame(); //DC MDM and MDM Plus are the Same

            mdmpIntegMap.put("MDMP_INTEGRATED", isMDMPIntegrated);
            mdmpIntegMap.put("MDMP_MENU_ENABLED", isMDMPMenuEnabled);
            mdmpIntegMap.put("MDMP_COMPATIBLE", isMDMPBuildCompatible);
            mdmpIntegMap.put("MDMP_KEY_VALID", isMDMPKeyValid);
            mdmpIntegMap.put("MDMP_RUNNING", isMDMPServerRunning);

            mdmpIntegMap.put("MDMP_CONFIGURED", isMDMPConfigured);
            mdmpIntegMap.put("MDMP_DC_SAME", isDCMDMPSame);

            //Getting the Technician Role in MDMP
            String mdmpRole = MDMSDPUtil.getInstance().getMDMPRole(acctID);
            // A null role means the account holds neither MDMP role, so MDMP_ROLE is left out of
            // the map and MDMP_LOGIN_ENABLED is false.
            if (mdmpRole != null) {
                mdmpIntegMap.put("MDMP_ROLE", mdmpRole);
                mdmpIntegMap.put("MDMP_LOGIN_ENABLED", true);
            } else {
                mdmpIntegMap.put("MDMP_LOGIN_ENABLED", false);
            }

            mdmpIntegMap.put("DC_MDM_INTEGRATED", MDMSDPUtil.getInstance().isDCMDMIntegrated());
            mdmpIntegMap.put("DC_MDM_MENU_ENABLED", MDMSDPUtil.getInstance().isDCMDMMenuEnabled());

            request.setAttribute("mdmpIntegMap", mdmpIntegMap);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting MDMP Integration detail{0}", ex);
        }
    }

    /**
     * Sends the technician to MDMP only when the server is ready and the DC MDM instance is not
     * the same as MDMP. Otherwise it returns an empty string, as it also does unless
     * handleMDMTechnician reports a license limit.
     */
    public String addUserDetails(HttpServletRequest req, DataObject userDO, TechnicianDefForm form) {
        String errorMessage = "";
        try {
            boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
            boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();

            if (isMDMPServerReady && !isDCMDMPSame) {
                Properties props = new Properties();
                convertUserDetailsToProps(props, userDO, form);
                errorMessage = handleMDMTechnician(req, props, ADD_USER);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception ", e);
        }
        return errorMessage;
    }

    public String updateUserDetails(HttpServletRequest req, String oldDomainName, DataObject userDO, TechnicianDefForm form) {
        String errorMessage = "";
        try {
            boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
            boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();

            if (isMDMPServerReady && !isDCMDMPSame) {
                Properties props = new Properties();
                // Properties is a Hashtable and rejects null values, so the old domain is stored
                // only when one is given.
                if (oldDomainName != null) {
                    props.put("oldDomainName", oldDomainName);
                }
                convertUserDetailsToProps(props, userDO, form);
                errorMessage = handleMDMTechnician(req, props, UPDATE_USER);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception ", e);
        }
        return errorMessage;
    }

    /**
     * Checks only server readiness, not the DC MDM match. Each row becomes a delete request with
     * no loginID or role, so on an accepted status the HelpDeskCrew flag for that USER_ID is set
     * to false. The method returns an empty string in every case.
     */
    public String deleteUserDetails(HttpServletRequest req, List<Row> userDetailsList, TechnicianDefForm form) {
        String errorMessage = "";
        try {
            boolean isMDMPServerReady = MDMSDPUtil.getInstance().isMDMPServerReady();
            if (isMDMPServerReady) {
                Properties props;
                Row aaaLogInRow;
                for (int i = 0; i < userDetailsList.size(); i++) {
                    aaaLogInRow = userDetailsList.get(i);
                    props = new Properties();
                    props.put("userID", aaaLogInRow.get("USER_ID"));
                    props.put("userName", aaaLogInRow.get("NAME"));
                    props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
                    handleMDMTechnician(req, props, DELETE_USER);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception ", e);
        }
        return errorMessage;
    }

    /**
     * This method is used for getting the MDMP user role of the given account.
     */
    public String getMDMPRolesForUser(Long acctID) throws Exception {
        LOGGER.entering("MDMPTechnicianHandler", "getMDMPRolesForUser", acctID);
        new Hashtable();
        // The left joins to AaaAuthorizedRole and AaaRoleToCategory let the criteria below pick
        // roles by account, service, category mapping and name.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));

        Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN);
        sq.addJoin(join);

        String[] baseTableColumns1 = new String[]{"ROLE_ID"};
        String[] referencedTableColumns1 = new String[]{"ROLE_ID"};
        Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);

        // The role must be held by this account and belong to the service desk's AAA service.
        Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), acctID, QueryConstants.EQUAL);

        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
        crit = crit.and(serviceIDCrit);

        // Requiring a non-null ROLE_ID on the left-joined category table keeps only roles that
        // have a category mapping.
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, QueryConstants.NOT_EQUAL);
        crit = crit.and(criteria);

        // Only the names in MDMP_ROLES qualify, so the result is one of those two names or null.
        Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), MDMP_ROLES, QueryConstants.IN);
        crit = crit.and(sdAppRoleCrit);

        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        LOGGER.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);

        String roleName = null;

        // If several rows match, only the first AaaRole row's name is returned; with no rows the
        // result stays null.
        if (userRoles.size("AaaRole") > 0) {
            Row row = userRoles.getRow("AaaRole");
            roleName = (String) row.get("NAME");
        }
        LOGGER.exiting("MDMPTechnicianHandler", "getDCRolesForUser", roleName);
        return roleName;
    }

    /**
     * Sets ISMDMPLOGIN for the technician. When enabling, it also links the account found by
     * loginID to the role named mdmpRole, adding an AaaAuthorizedRole row or moving the account's
     * current MDMP role row to it. Disabling only clears the
     * flag and leaves existing role rows as they are.
     */
    private void updateHelpDeskScrewTable(Long techID, Long loginID, boolean status, String mdmpRole) throws Exception {
        UpdateQueryImpl updateSql = new UpdateQueryImpl("HelpDeskCrew");
        Criteria crit = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), techID, QueryConstants.EQUAL);
        updateSql.setCriteria(crit);
        updateSql.setUpdateColumn("ISMDMPLOGIN", status);
        // The login flag is written before any role handling, and the disable path stops after
        // this step.
        ResourcesUtil.getInstance().update(updateSql);
        if (status) {
            //If the status is enabled for login then associating the role to the user
            DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
            // The MDMP roles are looked up by name alone, with no service filter.
            Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), mdmpRole, QueryConstants.EQUAL);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
            // Loads both MDMP role rows at once so that the new and the current role IDs can each
            // be picked out in memory with getValue.
            sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), MDMP_ROLES, QueryConstants.IN));
            sql.addSelectColumn(Column.getColumn(null, "*"));
            DataObject aaaRoleTbl = DataAccessUtil.getInstance().get(sql);
            //Getting the account id for the user
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
            // The account is found through the AccountInfo personality by login ID, and its first
            // ACCOUNT_ID is used.
            Long acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");

            //Role id of the MDMP role to associate with the account
            Long roleId = (Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);
            // For example, with current role MDMPGuest and requested MDMPAdmin, the account's
            // guest row is updated to the admin role ID. When the two names match, nothing is
            // written.
            String currentRole = getMDMPRolesForUser(acctID);
            if (currentRole == null) {
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", acctID);
                r_auth_role.set("ROLE_ID", roleId);
                associateRole.addRow(r_auth_role);
                ResourcesUtil.getInstance().add(associateRole);
            } else if (!currentRole.equals(mdmpRole)) {
                //Moving the account from its current MDMP role to the new one
                Long oldRoleId = (Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", new Criteria(Column.getColumn("AaaRole", "NAME"), currentRole, QueryConstants.EQUAL));
                UpdateQueryImpl roleSql = new UpdateQueryImpl("AaaAuthorizedRole");
                Criteria roleCrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), acctID, QueryConstants.EQUAL);
                roleCrit = roleCrit.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), oldRoleId, QueryConstants.EQUAL));
                roleSql.setCriteria(roleCrit);
                roleSql.setUpdateColumn("ROLE_ID", roleId);
                ResourcesUtil.getInstance().update(roleSql);
            }
        }
    }

    /**
     * Fills the bag that handleMDMTechnician reads. USER_ID goes in as "userID" and is later used
     * as the HelpDeskCrew TECHNICIANID.
     */
    private void convertUserDetailsToProps(Properties props, DataObject userDO, TechnicianDefForm form) throws Exception {
        Row aaaUserRow = null;
        Long loginID;
        Long techID = loginID = null;
        String userName = null;
        // Without an AaaLogin table, the IDs and name stay null and the password row is looked up
        // with a null techID.
        if (userDO.containsTable("AaaLogin")) {
            aaaUserRow = userDO.getRow("AaaLogin");
            loginID = (Long) aaaUserRow.get("LOGIN_ID");
            techID = (Long) aaaUserRow.get("USER_ID");
            userName = (String) aaaUserRow.get("NAME");
        }
        props.put("userID", techID);
        props.put("loginID", loginID);
        props.put("userName", userName);
        props.put("userDomain", form.getUserDomain());
        Row aaaPassRow = DCTechnicianUtil.getInstance().getLoginPswd(techID);
        // A hash is sent only when the form carries a new password and the stored algorithm is
        // bcrypt. The salt is the current time in milliseconds as a string and is sent along with
        // the hash.
        if ((form.getUserPwd() != null) && ("bcrypt".equals(aaaPassRow.get("ALGORITHM")))) {
            String salt = String.valueOf(System.currentTimeMillis());
            props.put("password", AuthUtil.getEncryptedPassword(form.getUserPwd(), salt));
            props.put("salt", salt);
        }
        props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
        props.put("email", form.getEmail());
        props.put("phNumber", form.getPhone());
        // MDMP login follows the form's DC login field, taking "on" or "true" in any case. When it
        // is not set, no "role" key is added, and handleMDMTechnician reads that as disabling
        // login.
        String isEnableMDMPLogin = form.getIsEnableDCLogin();
        if ((isEnableMDMPLogin != null) && ((isEnableMDMPLogin.equalsIgnoreCase("on")) || isEnableMDMPLogin.equalsIgnoreCase("true"))) {
            String mdmpRole = "MDMPAdmin";
            String dcRole = form.getDcRole();
            // DCGuest maps to MDMPGuest, and every other DC role maps to MDMPAdmin.
            if (dcRole.equalsIgnoreCase("DCGuest")) {
                mdmpRole = "MDMPGuest";
            }
            props.put("role", mdmpRole);
        }

    }

    private String handleMDMTechnician(HttpServletRequest req, Properties props, int userRequestType) {
        String statusMessage = "";
        try {
            boolean enableMDMPLogin = false;
            // A role in the bag is the only signal for enabling login; a missing role turns the
            // local flag off.
            String mdmpRole = (String) props.get("role");
            if (mdmpRole != null) {
                enableMDMPLogin = true;
            }

            JSONObject userParamJSON = new JSONObject();
            userParamJSON.put("user_name", props.get("userName"));
            // org.json drops a key put with a null value, so password and salt are left out of the
            // payload when no new password was hashed.
            userParamJSON.put("password", props.get("password"));
            userParamJSON.put("salt", props.get("salt"));
            userParamJSON.put("email_id", props.get("email"));
            userParamJSON.put("ad_domain", props.get("userDomain"));
            // The payload falls back to MDMPAdmin when no role is set, even though the local flag
            // will be cleared in that case.
            userParamJSON.put("role", props.getProperty("role", "MDMPAdmin"));


            String apiIdentifier = "sdp_technician";
            // request type codes understood by MDMSDPUtil.requestMDM
            int requestType = -1;
            switch (userRequestType) {
                case ADD_USER:
                    requestType = 1;
                    break;
                case UPDATE_USER:
                    requestType = 2;
                    break;
                case DELETE_USER:
                    // A delete names the user in the API path, for example "sdp_technician/tech1".
                    apiIdentifier = apiIdentifier.concat("/").concat(props.getProperty("userName"));  //No I18N
                    requestType = 3;
                    break;
                default:
                    break;
            }
            // A null response leaves local tables unchanged and returns an empty message.
            JSONObject mdmResponseJSON = MDMSDPUtil.getInstance().requestMDM(apiIdentifier, userParamJSON, requestType);
            if (mdmResponseJSON != null) {
                int statusCode = mdmResponseJSON.getInt("statusCode");
                // 409 counts as accepted together with 200 and 202, so an add for a user MDMP
                // already has still updates the local flag and role.
                if (statusCode == 200 || statusCode == 202 || statusCode == 409) {
                    updateHelpDeskScrewTable((Long) props.get("userID"), (Long) props.get("loginID"), enableMDMPLogin, mdmpRole);
                    LOGGER.log(Level.INFO, "Successfully updated the user details to MDMP");    //No I18N
                }
                // For a 400, only error code COM0023 produces a message, read from the localized
                // resource bundle; any other code returns an empty string.
                if (statusCode == 400) {	// bad request; error code COM0023 means license limit reached
                    String response = mdmResponseJSON.optString("responseBody", "{}");	//No I18N
                    JSONObject responseBodyJSON = new JSONObject(response);
                    String errorcode = responseBodyJSON.optString("error_code");
                    if (errorcode.equalsIgnoreCase("COM0023")) {
                        statusMessage = ResourcesUtil.getInstance().getResourceBundle(req).getString("mdm.license_limit_reached");
                    }
                    LOGGER.log(Level.INFO, "Successfully updated the user details to MDMP");    //No I18N
                }
            }

        } catch (Exception e) {
            // Any failure here, including local table updates, is logged and swallowed, and the
            // caller gets whatever message was set before it.
            LOGGER.log(Level.WARNING, "Exception in updateSDPUserToMDMP", e);
        }
        return statusMessage;

    }

}
