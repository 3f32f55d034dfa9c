/*
 * Turns an HTTP request to add or update a technician into a TechnicianDefForm and stores it. The
 * reply is an ordered map whose OPERATIONSTATUS and MESSAGE entries report success or the first
 * check that failed. handleTechnician drives the flow: for updates it finds the existing
 * technician and checks the caller's site rights, then copies each request parameter onto the
 * form. It calls getAssociatedSites, setTechnicianUDF and getAssociatedRole to fill sites, custom
 * attributes and roles, then stores the form through the CMDB or the user-admin utility. Site
 * names become ids through getSiteId, and role names through getRoleArrayList.
 */
package com.adventnet.servicedesk.servlet.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.servlet.util.SiteOperationUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.action.SDTechnicianDefAction;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Each handler holds one UserAdminUtil and one duplicate-handling flag, so a setting made through
 * setThrowErrorOnDuplicates applies to every request that instance handles.
 */
public class TechnicianHandler {
    private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());
    /**
     * Used for login-name lookups, both to reject an add whose login already exists in the domain
     * and to confirm the technician before a password change.
     */
    UserAdminUtil userUtil = new UserAdminUtil();
    /**
     * Defaults to true, so an update stops when the technician lookup reports several matching
     * rows; when set to false the update proceeds with whatever id the lookup returned.
     */
    private boolean throwErrorOnDuplicates = true;
    /**
     * Sentinel that callers send to clear a field: a parameter equal to "NULL" (exact case) is
     * stored as an empty string, a zero cost or an empty queue list instead of being skipped,
     * while a blank parameter leaves most fields unset.
     */
    private static final String STRING_NULL = "NULL";
    private static final String STRING_EMPTY = "";

    /**
     * This private properties is used to set whether the API call should return error (true) when fails for duplicate entry 
     * or not (false).
     */
    protected void setThrowErrorOnDuplicates(boolean throwErrorOnDuplicates) {
            this.throwErrorOnDuplicates = throwErrorOnDuplicates;
    }
    /**
     * Validates and applies an AddTechnician or UpdateTechnician request, returning
     * OPERATIONSTATUS, MESSAGE and, after a successful add, the new userid. Validation failures
     * come back through the map with an early return; only exceptions from unguarded lookups
     * escape. The operation parameter must be present, because it is trimmed without a null check.
     */
    public LinkedHashMap handleTechnician(HttpServletRequest request) throws ServletException, IOException, Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        String userType = "SDCrew";
        String operation = request.getParameter("operation").trim();
        String name = request.getParameter("name");
        String employeeId = request.getParameter("employeeId");
        String email = request.getParameter("email");
        String phone = request.getParameter("phone");
        String mobile = request.getParameter("mobile");
        String smsMailId = request.getParameter("smsMailId");
        String costPerHr = request.getParameter("costPerHr");
        String departmentName = request.getParameter("departmentName");
        String techSiteName = request.getParameter("techSiteName");
        String jobTitle = request.getParameter("jobTitle");
        String associateGroups = request.getParameter("associateGroups");
        String approvePurchaseOrder = request.getParameter("approvePurchaseOrder");

        // isValidDomain's result replaces the raw parameter, and this value is used both for the
        // login-name clash check and when the user is stored.
        String userDomainName = request.getParameter("userDomainName");
        userDomainName = UserOperationUtil.getInstance().isValidDomain(userDomainName);
        String oldUName = request.getParameter("techUserName");
        String oldLoginName = request.getParameter("techLoginName");
        String oldEmailId = request.getParameter("techEmailId");
        String oldDomainName = request.getParameter("techDomainName");

        String technicianId = request.getParameter("userid");
        // The old name, login, email and domain identify the technician being updated and go to
        // getRequesterID with isTech set. The map is read back below for hasMultipleRows, a key
        // this method never sets itself, so the lookup is expected to add it.
        HashMap userMap = new HashMap();
        userMap.put("name", oldUName);
        userMap.put("loginName", oldLoginName);
        userMap.put("email", oldEmailId);
        userMap.put("isTech", true);
        userMap.put("domainName", oldDomainName);
        // A null result means no user matched the old identifiers; the add branch does not use
        // techID and checks the login name instead.
        Long techID = UserOperationUtil.getInstance().getRequesterID(userMap);

        // A site administrator who belongs to no site and also holds the "Resources not in any
        // site" role is refused before any field is read.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                Map userSitesMap = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                if (userSitesMap.size() == 0 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", ServiceDeskUtil.getInstance().getUserId())) {
                        hashOutput.put("OPERATIONSTATUS", "Failure");
                        hashOutput.put("MESSAGE", "User doesnot have enough permission to perform the operation");
                        return hashOutput;
                }
        }
        // Unboxing this value requires the key to be present in userMap, or a NullPointerException
        // escapes the method.
        if (operation.equalsIgnoreCase("UpdateTechnician") && throwErrorOnDuplicates) {
            boolean hasMultipleRows = (boolean) userMap.get("hasMultipleRows");
            if (hasMultipleRows) {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "Unable to edit requester as multiple rows found in db");
                return hashOutput;

            }
        }

        // Set only on update when no new email is sent but one is already stored, so the
        // purchase-order approval check can accept the stored address.
        boolean isEmailAvailable = false;
        // When the identifier lookup finds nothing, the raw userid parameter is used instead, but
        // only if isValidUser accepts it; otherwise techID stays null and an update is refused
        // below.
        if (techID == null) {
            if (UserOperationUtil.getInstance().isValidUser(technicianId)) {
                techID = Long.parseLong(technicianId);
            }
        }
        // The non-technician check runs before the null check, so an id that exists but belongs to
        // a non-technician gets the more specific message.
        if (operation.equalsIgnoreCase("UpdateTechnician") && techID != null && !UserOperationUtil.getInstance().isTechnician(techID)) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "Unable to edit. User found is not a technician");
            return hashOutput;
        }
        if (operation.equalsIgnoreCase("UpdateTechnician") && techID == null) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No technician found with the specified input");
            return hashOutput;
        }

        // Fills gaps from the stored record. A blank cost falls back to the saved cost through
        // String.valueOf, so the cost block below still validates it; for example, no costPerHr
        // and a stored 25.0 give "25.0".
        if (operation.equalsIgnoreCase("UpdateTechnician")) {
            Map userDetailsMap = UserOperationUtil.getInstance().getCostAndEmail(techID);
            logger.log(Level.INFO, "userDetailsMap is {0}", userDetailsMap);
            if (userDetailsMap != null) {
                if ((email == null || email.equals("")) && (userDetailsMap.get("email") != null && !userDetailsMap.get("email").equals(""))) {
                    isEmailAvailable = true;
                }
                if ((costPerHr == null || costPerHr.equals("")) && (userDetailsMap.get("cost") != null && !userDetailsMap.get("cost").equals(""))) {
                    costPerHr = String.valueOf(userDetailsMap.get("cost"));
                }
            }
        }

        String loginName = null;
        String pwd = null;
        String retypePassword = null;
        String associateRoles = null;
        // Collects every value to be stored; the add and update branches at the end persist this
        // one form.
        TechnicianDefForm techForm = new TechnicianDefForm();

        if (operation.equals("UpdateTechnician") && (oldUName == null || oldUName.equals("")) && (oldLoginName == null || oldLoginName.equals("")) && (oldEmailId == null || oldEmailId.equals(""))&& (techID == null || techID.toString().equals(""))) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", " Please provide necessary inputs to select technician");
            return hashOutput;
        }

        // A missing name fails an add immediately. On update, the old name sent for the lookup is
        // reused as the full name, which setTechnicianUDF later copies into CI_CI_CINAME.
        if (name == null || name.trim().equals("")) {
            if (operation.equals("AddTechnician")) {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "name cannot be empty");
                return hashOutput;
            } else {
                if (operation.equals("UpdateTechnician")) {
                    if (oldUName != null && !oldUName.equals("")) {
                        techForm.setFullName(oldUName);
                    }
                }
            }
        } else {
            // A name of exactly "NULL" becomes empty, and it still passes the add check above
            // because that emptiness test ran on the raw value.
            name = name.equals(STRING_NULL)?STRING_EMPTY:name.trim();
            techForm.setFullName(name);
        }

        // Each optional contact field follows the same pattern: absent or blank leaves the form
        // field unset, "NULL" stores an empty string, and anything else is trimmed; for example, "
        // 555-0100 " becomes "555-0100".
        if (employeeId != null && !employeeId.trim().equals("")) {
            employeeId = employeeId.equals(STRING_NULL)?STRING_EMPTY:employeeId.trim();
            techForm.setEmployeeID(employeeId);
        }

        if (email != null && !email.trim().equals("")) {
            email = email.equals(STRING_NULL)?STRING_EMPTY:email.trim();
            techForm.setEmail(email);
        }

        if (phone != null && !phone.trim().equals("")) {
            phone = phone.equals(STRING_NULL)?STRING_EMPTY:phone.trim();
            techForm.setPhone(phone);
        }
        if (mobile != null && !mobile.trim().equals("")) {
            mobile = mobile.equals(STRING_NULL)?STRING_EMPTY:mobile.trim();
            techForm.setMobile(mobile);
        }
        if (smsMailId != null && !smsMailId.trim().equals("")) {
            smsMailId = smsMailId.equals(STRING_NULL)?STRING_EMPTY:smsMailId.trim();
            techForm.setSmsID(smsMailId);
        }

        logger.log(Level.INFO, "email : " + email + ", phone : " + phone + ", mobile : " + mobile + ", smsMailId" + smsMailId);

        // The cost is validated by parsing but stored as the trimmed text. "NULL" and anything
        // Double.parseDouble rejects both become "0.0"; for example, " 12.5 " is stored as "12.5"
        // and "twelve" as "0.0".
        if (costPerHr != null && !costPerHr.trim().equals("")) {
            if (costPerHr.trim().equals(STRING_NULL)) {
                techForm.setCost("0.0");
            } else {
                try {
                    Double.parseDouble(costPerHr.trim());
                    techForm.setCost(costPerHr.trim());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    techForm.setCost("0.0");
                }
            }
        }

        // Only updates mark the form as coming from the API; adds leave the flag at the form's
        // default.
        if (operation.equalsIgnoreCase("UpdateTechnician")) {
            techForm.setIsFromAPI(true);
        }

        logger.log(Level.INFO, "Going to add departmentName : " + departmentName);
        logger.log(Level.INFO, "techSiteName : " + techSiteName);
        // A department is resolved only when one is named, and always within a site: the named
        // site, or the no-site department list when the site is absent or "Default". Lookup
        // failures in the named-site path are logged and leave the department unset instead of
        // failing the request.
        if (departmentName != null && !departmentName.trim().equals("")) {
            departmentName = departmentName.trim();
            if (techSiteName != null && !techSiteName.trim().equalsIgnoreCase("Default")) {
                techSiteName = techSiteName.trim();
                String techSiteId = null;
                try {
                    // getSiteId returns null for an unknown site, which makes toString throw. The
                    // catch leaves techSiteId null, so both unknown names and query errors end at
                    // the "Invalid techSiteName" log.
                    techSiteId = getSiteId(techSiteName).toString();
                    logger.log(Level.INFO, "The siteId for " + techSiteName + " is" + techSiteId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting siteId for tecSiteName : " + e);
                    e.printStackTrace();
                }
                if (techSiteId == null || techSiteId.equals("")) {
                    logger.log(Level.INFO, "Invalid techSiteName");
                } else {
                    boolean isValidSite = true;
                    // Under restricted SDP_REQUEST access, the technician can only be placed in a
                    // department of a site returned by the caller's getUserPermittedSites.
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                        Map userSites = SiteOperationUtil.getInstance().getUserPermittedSites(null);
                        if (!userSites.containsKey(new Long(techSiteId))) {
                            isValidSite = false;
                        }
                    }
                    if (isValidSite) {
                        String deptId = null;
                        try {
                            deptId = AssetUtil.getInstance().getDepartmentId(departmentName, techSiteName).toString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (deptId != null && !deptId.equals("")) {
                            logger.log(Level.INFO, "The deptId for " + departmentName + " is " + deptId);
                            // The form's department-name field receives the department id as a
                            // string, not the department's name.
                            techForm.setDeptName(deptId);
                        } else {
                            logger.log(Level.INFO, "The specified department doesn't exist in the site");
                        }
                    }
                }


            } else {
                // With no named site, restricted access requires site id 0 among the caller's
                // permitted sites before the department is looked up.
                boolean isValidSite = true;
                if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                    Map userSites = SiteOperationUtil.getInstance().getUserPermittedSites(null);
                    if (!userSites.containsKey(new Long("0"))) {
                        isValidSite = false;
                    }
                }
                if (isValidSite) {
                    logger.log(Level.INFO, "Going to add default department");
                    Long siteId = null;
                    logger.log(Level.INFO, "Gooing to add in Not in any site");
                    // Looks the department up by name with SITEID compared against the null siteId
                    // above, and takes the first DEPTID if several rows match.
                    SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentDefinition"));
                    Criteria crit = new Criteria(new Column("DepartmentDefinition", "DEPTNAME"), departmentName, QueryConstants.EQUAL);
                    crit.and(new Criteria(new Column("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                    sq.setCriteria(crit);
                    sq.addSelectColumn(new Column("DepartmentDefinition", "DEPTID"));
                    DataObject dobj = DataAccessUtil.getInstance().get(sq);
                    if (!dobj.isEmpty() && dobj.containsTable("DepartmentDefinition")) {
                        String deptId = (((Long) dobj.getFirstValue("DepartmentDefinition", "DEPTID")).toString());
                        logger.log(Level.INFO, "***********************The deptId : " + deptId + "*********************");
                        techForm.setDeptName(deptId);
                    }
                }
            }
        }

        // "NULL" clears the job title; any other non-blank value is trimmed and stored.
        if (jobTitle != null && !jobTitle.trim().equals("")) {
            if (jobTitle.equals(STRING_NULL)) {
                techForm.setJobTitle(STRING_EMPTY);
            } else {
                techForm.setJobTitle(jobTitle.trim());
            }
        }
        // getAssociatedSites throws when a site administrator would end up with no site, and its
        // message becomes the failure MESSAGE.
        String[] assSites;
        Vector techSites = new Vector();
        try {
            assSites = this.getAssociatedSites(request);
        } catch (Exception ex) {
            String message = ex.getMessage();
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", message);
            return hashOutput;
        }
        techForm.setAssociatedSites(assSites);
        // techSites holds the resolved site id strings, with "null" for Default, so each group
        // below is accepted only if its site is one of the technician's sites.
        techSites.addAll(Arrays.asList(assSites));
        logger.log(Level.INFO, "The sites associated to the technician after end of loop is {0}", techForm.getAssociatedSites());
        logger.log(Level.INFO, "techSites is  {0}", techSites);


        logger.log(Level.INFO, "associateGroups is  {0}", associateGroups);

        // Each comma-separated entry is either "Site-Group", split at the first hyphen, or a bare
        // group name that belongs to Default. For example, "London-Network, Printers" looks up
        // Network in London, and looks up Printers only if techSites contains "null". Groups that
        // resolve to no queue id are dropped without an error.
        if (associateGroups != null && !associateGroups.trim().equals("")) {
            associateGroups = associateGroups.trim();
            String[] groups = associateGroups.split(",");
            ArrayList groupArray = new ArrayList();
            for (int i = 0; i < groups.length; i++) {
                int idx = groups[i].indexOf("-");
                String siteName = null;
                String groupName = null;
                String siteID = null;
                if (idx != -1) {
                    siteName = groups[i].substring(0, idx).trim();
                    groupName = groups[i].substring(idx + 1).trim();
                    // For a named site, getReferedSiteID with 4 must return non-null, or continue
                    // skips the entry. If the site lookup throws, siteID stays null and the group
                    // is tried under Default instead.
                    if (!siteName.equalsIgnoreCase("Default")) {

                        try {
                            Long site = getSiteId(siteName);
                            Long isCommonSite = AdminOperationalUtil.getInstance().getReferedSiteID(site, new Integer(4));
                            if(isCommonSite != null){
                                siteID = String.valueOf(site);
                            }
                            else{
                                continue;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (siteID != null) {
                            if (techSites.contains(siteID)) {
                                // A group whose site is not among the technician's sites is
                                // ignored, even if the group exists.
                                Long groupID = (Long) UserOperationUtil.getInstance().getQueueID(siteID, groupName);
                                if (groupID != null) {
                                    groupArray.add(String.valueOf(groupID));
                                }
                            }
                        } else if (techSites.contains("null")) {
                            Long groupID = (Long) UserOperationUtil.getInstance().getQueueID(siteID, groupName);
                            if (groupID != null) {
                                groupArray.add(String.valueOf(groupID));
                            }
                        }
                    } else if (techSites.contains("null")) {
                        Long groupID = (Long) UserOperationUtil.getInstance().getQueueID(siteID, groupName);
                        if (groupID != null) {
                            groupArray.add(String.valueOf(groupID));
                        }
                    }
                } else {
                    groupName = groups[i].trim();
                    if (techSites.contains("null")) {
                        Long groupID = (Long) UserOperationUtil.getInstance().getQueueID(siteID, groupName);
                        if (groupID != null) {
                            groupArray.add(String.valueOf(groupID));
                        }
                    }
                }
            }
            logger.log(Level.INFO, "groupArray at the end is {0}", groupArray);
            // The collected ids replace the form's queue list, so groups that all fail to resolve
            // set an empty array.
            String[] groupID = new String[groupArray.size()];
            groupArray.toArray(groupID);
            techForm.setAssociatedQueues(groupID);
        } else if (operation.equalsIgnoreCase("UpdateTechnician")) {
            if (associateGroups != null && associateGroups.equals(STRING_NULL)) {
                String[] groupID = new String[]{};
                techForm.setAssociatedQueues(groupID);
            } else {
                Hashtable techSiteTable = QueueUtil.getInstance().getQueuesOfTech(techID);
                ArrayList<String> techSiteList = new ArrayList<String>();
                Enumeration techSitesEnum = techSiteTable.keys();
                while (techSitesEnum.hasMoreElements()) {
                    techSiteList.add(techSitesEnum.nextElement().toString());
                }
                String techSiteArray[] = techSiteList.toArray(new String[techSiteList.size()]);
                techForm.setAssociatedQueues(techSiteArray);
            }
        }

        // Must run after the name handling above, because it copies getFullName into the
        // CI_CI_CINAME attribute.
        setTechnicianUDF(request, techForm);
        String enableLogin = request.getParameter("enableLogin");
        loginName = request.getParameter("loginName");
        pwd = request.getParameter("pwd");
        retypePassword = request.getParameter("retypePassword");
        boolean isLoginEnabled=false;
        boolean removeLogin=false;

        // Login is enabled only on add, and only when enableLogin is "true" in any case, a login
        // name is given, and the password is present and not "NULL". For updates isLoginEnabled
        // stays false, so the license and login blocks below apply to adds only.
        if(operation.equalsIgnoreCase("AddTechnician")){
            if (enableLogin == null || enableLogin.trim().equals("")) {
                isLoginEnabled = false;
            } else if (enableLogin.trim().equalsIgnoreCase("true") && loginName != null && !loginName.trim().equals("") && pwd != null && !pwd.trim().equals("NULL")) {
                isLoginEnabled = true;
            } else {
                    isLoginEnabled = false;
            }
        }

        logger.log(Level.INFO, "Inside update technician and removeLogin is {0} ", removeLogin);
        logger.log(Level.INFO, "Inside update technician and isLoginEnabled is {0} ", isLoginEnabled);

        // The license count is checked before anything is stored; if the check itself throws,
        // isTechAddAllowed stays true and the add continues.
        if (isLoginEnabled) {
                SDTechnicianDefAction sdTechAction = new SDTechnicianDefAction();
                boolean isTechAddAllowed = true;
                try {
                         isTechAddAllowed = sdTechAction.checkForLicenseCount(request);
                } catch (Exception e) {
                         logger.log(Level.SEVERE, "Exception at isTechnicianAllowed check : " + e);
                         e.printStackTrace();
                }
                if (isTechAddAllowed == false) {
                        hashOutput.put("OPERATIONSTATUS", "Failure");
                        hashOutput.put("MESSAGE", "License Exceeded. Cannot add technician.");
                        logger.log(Level.SEVERE, "License not allowed to add Technician");
                        return hashOutput;
                }
                // Set login name & password
                if (loginName != null && !loginName.equals("")) {
                        techForm.setUserName(loginName);
                }
                if (pwd != null && !pwd.equals(STRING_NULL)) {
                        techForm.setUserPwd(pwd);
                }

                logger.log(Level.INFO, "Enabled login for the Technician and getting login details");
                techForm.setProvideLogin("on");
        }

        // Purchase-order approval needs an enabled login and an email. On add, "true" without an
        // email, any other value, or a missing parameter all store false. This must run before
        // getAssociatedRole, which reads getCanApprovePO to decide on the SDApprovePO role.
        if (isLoginEnabled == true && approvePurchaseOrder != null && !approvePurchaseOrder.trim().equals("")) {
            if (approvePurchaseOrder.trim().equalsIgnoreCase("true")) {
                if (email != null && !email.equals("")) {
                    techForm.setCanApprovePO(true);
                    logger.log(Level.INFO, "Technician can approve POs");
                } else {
                    if (operation.equalsIgnoreCase("UpdateTechnician")) {
                        if (isEmailAvailable) {
                            techForm.setCanApprovePO(true);
                        }
                    } else {
                        techForm.setCanApprovePO(false);
                    }
                }
            } else {
                techForm.setCanApprovePO(false);
                logger.log(Level.INFO, "Technician can not approve POs");
            }
        } else if (operation.equalsIgnoreCase("AddTechnician")) {
            techForm.setCanApprovePO(false);
        }

        // Errors while building roles are only printed, so the request continues with whatever
        // roles the form already holds.
        try {
            String[] assRole = getAssociatedRole(request, techForm, isLoginEnabled);
            techForm.setAssignedRoles(assRole);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        logger.log(Level.INFO, "Going to add technician");
        // For an add with login enabled, an existing user with the same login name in the same
        // domain blocks the add. Without login, the clash check is skipped and userId stays null,
        // so the add runs.
        if (operation.equalsIgnoreCase("AddTechnician")) {
            DataObject addUserDO = null;
                try {
                            logger.log(Level.INFO, "************Going to add Technician************");
                            logger.log(Level.INFO, "Going to add technician");

                            // check with login enabled
                            Long userId = null;
                            if (isLoginEnabled) {
                                userId = userUtil.getUserIdForUserDomainNames(loginName, userDomainName);
                            }
                            if (userId == null) {
                                    //Going to Add Resources
                                    logger.log(Level.INFO, "Going to add Technician");
                                    // The CI type id comes from the edited "Technician" CI type
                                    // and is concatenated with "" to get a string; the form's full
                                    // name doubles as the CI name.
                                    String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician")) + "";
                                    techForm.setCiName(techForm.getFullName());
                                    techForm.setCiTypeId(ciTypeId);
                                    // Asset builds store the technician as a CMDB CI, and other
                                    // builds go through HdUserAdminUtil. Either way, the returned
                                    // DataObject supplies the AaaUser USER_ID sent back as userid.
                                    if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                                        addUserDO = CMDBUtil.getInstance().handleAddCI(techForm);
                                    } else {
                                        addUserDO = HdUserAdminUtil.getInstance().addUserDetails(techForm, "Technician", userDomainName);
                                    }
                                    logger.log(Level.INFO, "Successfully added the Technician : " + name + "  UserType :" + " Technician");
                                    logger.log(Level.INFO, "User :: " + name + " added with user type :: Technician");
                                    // The form is cleared only after storing; afterwards only the
                                    // returned DataObject is read, not the form.
                                    UserAdminUtil.getInstance().setFormValuesNull(techForm);
                                    hashOutput.put("OPERATIONSTATUS", "Success");
                                    Object uId = addUserDO.getFirstValue("AaaUser", "USER_ID");
                                    hashOutput.put("userid", uId);
                                    hashOutput.put("MESSAGE", "Technician " + name + " added successfully");
                                    logger.log(Level.INFO, "Technician added Successfully");

                            } else if (isLoginEnabled && (userId != null)) {

                                    hashOutput.put("OPERATIONSTATUS", "Failure");
                                    hashOutput.put("MESSAGE", "User with specified login name already exists");
                                    logger.log(Level.SEVERE, "Found user with the same login name :: Unable to add Technician");
                            }

                } catch (Exception e) {
                        // Any exception while adding rolls the work back through
                        // ServiceDeskUtil.rollback and puts the exception text into MESSAGE.
                        String msg = "Exception while adding technician";
                        ServiceDeskUtil.rollback(msg);
                        hashOutput.put("OPERATIONSTATUS", "Failure");
                        hashOutput.put("MESSAGE", "Exception Occured: " + e);
                        logger.log(Level.SEVERE, "Exception :: " + e);
                        e.printStackTrace();
                }
        } else if (operation.equalsIgnoreCase("UpdateTechnician") && techID != null) {
            techForm.setUserID(techID.toString());
            // A site administrator editing their own record gets an empty site array in place of
            // the sites resolved earlier.
            if (ServiceDeskUtil.getInstance().getUserId().equals(techID) && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                String[] associatedSitesId = new String[]{};
                techForm.setAssociatedSites(associatedSitesId);
            }
            // A password change runs only when chngPwd is "true" in any case, and only if the
            // login name sent as techLoginName resolves, with domain "-", to the same user as
            // techID. Otherwise the request fails before any other field is saved.
            String chngPwd = request.getParameter("chngPwd");
            String newPwd = request.getParameter("newPwd");
            // To change password
            if (chngPwd != null && !chngPwd.equals("") && chngPwd.equalsIgnoreCase("true")) {
                // Change password :
                try {
                    if (!techID.equals(userUtil.getUserIdForUserDomainNames(oldLoginName, "-"))) {
                        hashOutput.put("OPERATIONSTATUS", "Failure");
                        hashOutput.put("MESSAGE", "Unable to change password for the specified technician");
                        return hashOutput;
                    }
                    UserOperationUtil.getInstance().chngPwdForUser(oldLoginName, newPwd);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating password*****" + e);
                    e.printStackTrace();
                    hashOutput.put("OPERATIONSTATUS", "Failure");
                    hashOutput.put("MESSAGE", "Exception while updating password : " + e.getMessage());
                    return hashOutput;
                }
            }

            // When associatedRoles is sent, the list parsed here replaces what getAssociatedRole
            // set on the form. When it is empty, the SDCo-ordinator default is skipped, because
            // isLoginEnabled is false on update.
            try {
                associateRoles = request.getParameter("associatedRoles");
                logger.log(Level.INFO, "*****************" + associateRoles + "**********************");

                if (associateRoles == null || associateRoles.equals("")) {
                    if (isLoginEnabled == true) {
                        String role = AuthUtil.getRoleId("SDCo-ordinator").toString();
                        String[] assignedRoles = new String[]{role};
                        techForm.setAssignedRoles(assignedRoles);
                        logger.log(Level.INFO, "***********Since associatedroles==null SDCo-ordinator is assigned");
                        logger.log(Level.INFO, "Since associatedroles==null SDCo-ordinator is assigned");
                    }
                } else {
                    logger.log(Level.INFO, "***********The roles before comma seperated : " + associateRoles + "************");
                    logger.log(Level.INFO, "Roles :: " + associateRoles);
                    ArrayList roleList = getRoleArrayList(associateRoles.trim());
                    String[] assignedRoles = new String[roleList.size()];
                    roleList.toArray(assignedRoles);
                    logger.log(Level.INFO, "The associated roles are");
                    for (int i = 0; i < assignedRoles.length; i++) {
                        logger.log(Level.INFO, assignedRoles[i]);
                    }
                    techForm.setAssignedRoles(assignedRoles);
                    logger.log(Level.INFO, "The roles has been assigned to the technician");
                    logger.log(Level.INFO, "Role assinged to the technician");
                }

            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occured while adding role");
                logger.log(Level.SEVERE, "Exception while adding role ::: " + e);
                e.printStackTrace();
            }

            // The CI id and CI type id for techID are both needed: toString on a null id throws,
            // and the update then ends in the failure branch below.
            try {
                if (removeLogin) {
                    UserAdminUtil.getInstance().toRemoveLoginDetail(null, techID.toString());
                }
                Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(techID));
                Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
                techForm.setCiId(userCiId.toString());
                techForm.setCiTypeId(userCITypeId.toString());
                // The CI name comes from the stored user name for techID, not from the request's
                // name parameter.
                String userName = ServiceDeskUtil.getInstance().getUserName(new Long(techID));
                techForm.setCiName(userName);
                if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    CMDBUtil.getInstance().updateCIDetails(techForm);
                } else {
                    // Non-asset builds save with the user type "SDCrew" set at the start of the
                    // method.
                    HdUserAdminUtil.getInstance().saveUserDetails(techForm, userType, userDomainName);
                }
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Technician updated successfully");
            } catch (Exception e) {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "Exception while updateing : " + e.getMessage());
                logger.log(Level.SEVERE, "Exception while updating technician :: " + e.getMessage(), e);
            }
        }
        return hashOutput;
     }

     /**
      * Copies the technician custom attributes gathered from the request by
      * setCIAdditionalAttributes onto the form, together with the full name under CI_CI_CINAME.
      * Any exception is printed, and the form comes back without them. Returns the same form
      * instance it was given.
      */
     public TechnicianDefForm setTechnicianUDF(HttpServletRequest request, TechnicianDefForm form) throws Exception {
        try {
                HashMap attributes = CMDBUtil.getInstance().setCIAdditionalAttributes(request, "Technician");
                attributes.put("CI_CI_CINAME", form.getFullName());
                form.setAllCIDataHash(attributes);

        } catch (Exception ex) {
                ex.printStackTrace();
        }
        return form;
    }

    /**
     * Finds a site that is not deleted by its organization name. SiteDefinition is left-joined to
     * SDOrganization on SITEID = ORG_ID, and the SITEID of the first matching row is returned.
     * Returns null when no site matches.
     */
    protected Long getSiteId(String siteName) throws Exception {
        Long siteId = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));

        String[] siteIdd = {"SITEID"};
        String[] org_Id = {"ORG_ID"};
        Join join1 = new Join("SiteDefinition", "SDOrganization", siteIdd, org_Id, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        Criteria crt = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false);
        crt = crt.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        sqImpl.setCriteria(crt);
        DataObject siteDO = DataAccessUtil.getInstance().get(sqImpl);
        if (siteDO.containsTable("SiteDefinition")) {
            Row siteRow = siteDO.getFirstRow("SiteDefinition");
            siteId = (Long) siteRow.get("SITEID");
        }
        return siteId;
    }

    /**
     * Turns the comma-separated associateSites names into site id strings, with "null" for the
     * Default site, and keeps only sites among the caller's own associated sites. Default is
     * granted only to SDAdmin callers. An SDSiteAdmin caller who ends up with no site gets an
     * exception, and handleTechnician returns its message as the failure.
     */
    protected String[] getAssociatedSites(HttpServletRequest request) throws Exception {

        String associateSites = request.getParameter("associateSites");
        String[] associatedSitesId = new String[10];
        // With no sites named on an add, an SDAdmin caller's technician goes to Default and an
        // SDSiteAdmin caller is refused; the check is on the caller's roles, not the technician's.
        if (associateSites == null || associateSites.trim().equals("")) {
            if (request.getParameter("operation").trim().equalsIgnoreCase("AddTechnician")) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    String temp[] = {"null"};
                    associatedSitesId = temp;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                    String temp[] = {};
                    associatedSitesId = temp;
                    throw new Exception("User doesnot have permission to create technician for site Default");

                }
            }
        } else {
            associateSites = associateSites.trim();
            logger.log(Level.INFO, "Sites before comma seperated : " + associateSites);
            String[] Sites = associateSites.split(",");
            logger.log(Level.INFO, "Sites[] : " + Sites);
            String[] associatedSites = new String[Sites.length];
            ArrayList siteArray = new ArrayList();
            Map techAssociatedSites = UserOperationUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
            try {
                for (int i = 0; i < Sites.length; i++) {
                    associatedSites[i] = Sites[i].trim();
                    // "Default" in any case maps to "null" for SDAdmin callers and is dropped for
                    // everyone else.
                    if (associatedSites[i].equalsIgnoreCase("Default")) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            siteArray.add("null");
                        }
                    } else {
                        try {
                            // The named site is mapped through getReferedSiteID with 7. A null
                            // result, or any exception during the lookup, is treated like Default,
                            // so only an SDAdmin caller gets "null".
                            Long siteId = getSiteId(associatedSites[i]);
                            siteId =  AdminOperationalUtil.getInstance().getReferedSiteID(siteId,new Integer(7));                            
                            logger.log(Level.INFO,"siteId : "+siteId);                            
                            if (siteId != null) {
                                // A resolved site is kept only if it appears in the caller's
                                // associated sites; for example, with caller sites {3, 5}, names
                                // resolving to 3 and 8 give ["3"].
                                if (techAssociatedSites.containsKey(siteId)) {                                    
                                    siteArray.add(siteId.toString());
                                }
                            } else {
                                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                                    siteArray.add("null");
                                }
                            }
                        } catch (Exception ex) {
                            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                                siteArray.add("null");
                            }
                        }
                    }
                }
                logger.log(Level.INFO,"siteArray : "+siteArray);                                    
                // Duplicates are not removed, so "Default,Default" from an SDAdmin caller yields
                // ["null", "null"].
                associatedSitesId = new String[siteArray.size()];
                siteArray.toArray(associatedSitesId);
                // This check applies whether or not the caller also holds SDAdmin.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && associatedSitesId.length == 0) {
                    throw new Exception("User doesnot have permission to create technician for site Default");
                }

                logger.log(Level.INFO, "The sites associated to the technician successfully");
                logger.log(Level.INFO, "Sites associated to the technician");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while associating sites : " + e);
                e.printStackTrace();
                // The exception is rethrown after logging so that handleTechnician can return its
                // message.
                throw e;
            }
        }
        return associatedSitesId;
    }

    /**
     * Builds the role id list for the form. With no associatedRoles and login enabled, one default
     * is chosen: SDApprovePO if the form may approve purchase orders, otherwise SDGuest. Named
     * roles go through getRoleArrayList, SDApprovePO is appended when approval is allowed, and an
     * add with login that still has no roles gets SDGuest. Depends on getCanApprovePO having been
     * set first.
     */
    protected String[] getAssociatedRole(HttpServletRequest request, TechnicianDefForm techForm, boolean isLoginEnabled) throws Exception {
        String associateRoles = request.getParameter("associatedRoles");
        String[] assRoles = new String[10];
        logger.log(Level.INFO, "associatedRoles : " + associateRoles);
        if (associateRoles == null || associateRoles.equals("")) {
	            if (isLoginEnabled == true) {
                    String role = null;
                    if (techForm.getCanApprovePO()) {
                            role = AuthUtil.getRoleId("SDApprovePO").toString();
                    } else {
                            role = AuthUtil.getRoleId("SDGuest").toString();
                            logger.log(Level.INFO, "In else block role=" + role);
                    }
		            String[] assignedRoles = new String[]{role};
                    assRoles = assignedRoles;
                    logger.log(Level.INFO, "Since associatedroles==null SDCo-ordinator is assigned");
	            }
        } else {
                associateRoles = associateRoles.trim();
                String rolesArray[] = null;
                ArrayList roleArray = getRoleArrayList(associateRoles);
                if (techForm.getCanApprovePO()) {
                    String roleID = AuthUtil.getRoleId("SDApprovePO").toString();
                    roleArray.add(roleID);
                }
                // For example, an add with login whose associatedRoles is "SDAdmin", sent by a
                // caller without SDAdmin, resolves to no ids, so SDGuest is used.
                if (roleArray.size() == 0 && request.getParameter("operation").trim().equalsIgnoreCase("AddTechnician") && isLoginEnabled) {
                    String role = AuthUtil.getRoleId("SDGuest").toString();
                    String[] assignedRoles = new String[]{role};
                    techForm.setAssignedRoles(assignedRoles);
                    roleArray.add(role);
                    logger.log(Level.INFO, "Since associatedroles==null SDCo-ordinator is assigned");
                }
                rolesArray = new String[roleArray.size()];
                roleArray.toArray(rolesArray);
                assRoles = rolesArray;
                logger.log(Level.INFO, "Roles assinged to the technician is " + rolesArray);
        }
        return assRoles;
    }

    /**
     * Maps each comma-separated role name to its role id string through AuthUtil.getRoleId.
     * SDAdmin is added only for a caller holding SDAdmin, and SDSiteAdmin only for a caller
     * holding either role. The two exclude each other, so the first one listed wins:
     * "SDSiteAdmin,SDAdmin" from an SDAdmin caller yields only the SDSiteAdmin id. Only the final
     * fallback catches lookup errors, printing them and skipping that name.
     */
    protected ArrayList getRoleArrayList(String associateRoles) throws Exception {
        String[] tempAssignedRoles = associateRoles.split(",");
        ArrayList roleArray = new ArrayList();
        for (int i = 0; i < tempAssignedRoles.length; i++) {
                String role = tempAssignedRoles[i].trim();
                if (role.equalsIgnoreCase("SDAdmin")) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        String roleID = AuthUtil.getRoleId("SDAdmin").toString();
                        String siteAdminRoleId = AuthUtil.getRoleId("SDSiteAdmin").toString();
                        if (!roleArray.contains(siteAdminRoleId)) {
                            roleArray.add(roleID);
                        }
                    }
                } else if (role.equalsIgnoreCase("SDSiteAdmin")) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                        String roleID = AuthUtil.getRoleId("SDSiteAdmin").toString();
                        String adminRoleID = AuthUtil.getRoleId("SDAdmin").toString();
                        if (!roleArray.contains(adminRoleID)) {
                            roleArray.add(roleID);
                        }
                    }
                } else if (role.equalsIgnoreCase("SDChangeManager")) {
                    String roleID = AuthUtil.getRoleId("SDChangeManager").toString();
                    roleArray.add(roleID);
                } else if (role.equalsIgnoreCase("SDReport")) {
                    String roleID = AuthUtil.getRoleId("SDReport").toString();
                    roleArray.add(roleID);
                } else if (role.equalsIgnoreCase("SDCo-ordinator")) {
                    String roleID = AuthUtil.getRoleId("SDCo-ordinator").toString();
                    roleArray.add(roleID);
                } else {
                    try {
                        String roleID = AuthUtil.getRoleId(role).toString();
                        roleArray.add(roleID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
        }
        return roleArray;
    }
}
