/*
 * Handles service catalog templates on top of the request template logic it extends: creating and
 * editing template rows, their five staged approver lists, resource and question ordering, user
 * and technician group mappings, and reading work order values from the service-specific UDF
 * tables. Approvers move as strings, either a plain user id or "<roleId>_orgRoleId". They go from
 * the form through handleServiceApprovers and addServiceApprovers into ServiceApproverMapping,
 * EscalateToMediator and EscalateToN rows, and come back out through getApproversForService. The
 * service id is passed between methods through SDPThreadLocal under "SERVICEID":
 * updateTemplateAttributes and copyTemplate set it, and the work order and UDF methods read it,
 * several of them throwing when it is missing. Approver lists and org roles are kept in CacheUtil
 * entries registered against their source tables, and the last methods read template and SLA links
 * from SC_TemplateSLAAssociation.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.setup.form.SCatalogTemplateForm;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTemplateUtil extends WOTemplateUtil {

    /**
     * Single shared instance handed out by getInstance; it may be an object of a registered
     * subclass rather than of this class itself.
     */
    private static ServiceTemplateUtil stUtil = null;

    private static Logger logger = Logger.getLogger(ServiceTemplateUtil.class.getName());

    /**
     * Values stored in RequestTemplate_List.RESOURCE_VIEW. Forms carry them as text, so
     * createTemplate and updateTemplateAttributes compare the form's value with
     * String.valueOf(RESOURCEVIEW_GRID), that is "2". Any other text, including "1", is stored as
     * RESOURCEVIEW_RELATIVE.
     */
    public static final int RESOURCEVIEW_RELATIVE=1;
    public static final int RESOURCEVIEW_GRID=2;
    

    /**
     * Lazily builds the singleton under the class lock. ServiceDeskUtil.getUtilClassInstance is
     * asked first for the class registered under "SERVICETEMPLATE_UTIL", which lets another
     * implementation take this role; a plain ServiceTemplateUtil is created only when that lookup
     * yields null. A registered object that is not a ServiceTemplateUtil fails the cast. Once set,
     * later calls return the same object without any lookup.
     */
    public static synchronized ServiceTemplateUtil getInstance() throws Exception {
        if (stUtil == null) {
            ServiceDeskUtil.getInstance();
            stUtil = (ServiceTemplateUtil) ServiceDeskUtil
                    .getUtilClassInstance("SERVICETEMPLATE_UTIL", null);
            if (stUtil == null) {
                stUtil = new ServiceTemplateUtil();
            }
        }
        return stUtil;
    }

    /**
     * Looks the template up by its fixed name through the inherited getTemplateId, so the result
     * depends on a template with exactly that name existing.
     */
    public Long getDefaultServiceItemID() throws Exception {
        return getTemplateId("Default Service Item");
    }

    /**
     * Service Approver starts here ...
     */
    /**
     * Method that adds particular user details with CostLimit set as 0 and
     * remarks as empty
     *
     * @throws Exception
     */
    public static void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception {

        // Only userID is taken from the arguments. Whatever is passed for the other parameters,
        // the stored row gets the fixed values set here: a cost limit of 0.0, no cost center, an
        // approver status of true and an empty description.
        Long uid = userID;
        Double cLimit = 0.0;
        Long ccID = null;
        boolean appStat = true;
        String d = "";

        // constructDataObject gives an empty container, and add inserts its single
        // SRApproverDetails row in one call.
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SRApproverDetails");
        row.set("APPROVER", uid);
        row.set("COSTLIMITUPTO", cLimit);
        row.set("CCID", ccID);
        row.set("APPROVERSTATUS", appStat);
        row.set("DESCRIPTION", d);
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Method that deletes approver details of the given users
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        logger.log(Level.FINE, "in deleteApproverDetails for users " + users);
        // An empty list ends the call with an exception before anything is deleted, from either
        // table.
        if (users.isEmpty()) {
            throw new Exception("No Users selected to delete!!!");
        }
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), QueryConstants.IN);
        logger.log(Level.FINE, "deleteApproverDetails >>> deltion criteria is " + criteria);
        ResourcesUtil.getInstance().delete(criteria);

        // now delete the users from EscalateToN for all service approver mappings
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));

        // Every ServiceApproverMapping row is read, with no template or stage filter. The later
        // delete therefore strips these users from every approval stage of every service template,
        // not just from one template.
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<Long>();

        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long) r.get("ESCALATETOID"));
        }

        // With no mappings there is no escalation list to clean, so the method ends after the
        // SRApproverDetails delete.
        if (escalateToIds.size() == 0) {
            return;
        }

        // The two IN criteria are ANDed, so a row is deleted only when it belongs to one of the
        // collected escalation lists and names one of the given users. Role entries carry
        // ORGROLEID instead of USERID and are not matched by the user criteria.
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), QueryConstants.IN);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Returns true, if the given user is a service approver
     */
    public static boolean isServiceApprover(Long approver) throws Exception {
        // Returns true as soon as any SRApproverDetails row names this user. The check queries the
        // database on every call instead of using the cached approver data.
        boolean isApprover = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        sq.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
        Criteria cri = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), approver, QueryConstants.EQUAL);

        sq.setCriteria(cri);

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (!dObj.isEmpty() && dObj.containsTable("SRApproverDetails")) {
            isApprover = true;
        }
        return isApprover;
    }

    /**
     * Get Service Approver Details default SQL
     */
    public SelectQuery getServiceApproverSQL() throws Exception {
        return getServiceApproverSQL(null);
    }

    /**
     * Builds the approver listing query. SRApproverDetails is inner-joined to AaaUser, so each row
     * is an approver who has a user record. Contact, SDUser and department tables are left-joined,
     * so missing contact or department data leaves nulls instead of dropping the user.
     */
    public SelectQuery getServiceApproverSQL(Long approverId) throws Exception {
        SelectQuery sq = null;
        sq = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
        Join joinAaaUser = new Join("SRApproverDetails", "AaaUser", new String[]{"APPROVER"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        Join joinUserContact = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        Join joinContactInfo = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        Join joinSDUser = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        Join joinUserDept = new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        Join joinDept = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);

        sq.addJoin(joinAaaUser);
        sq.addJoin(joinUserContact);
        sq.addJoin(joinContactInfo);
        sq.addJoin(joinSDUser);
        sq.addJoin(joinUserDept);
        sq.addJoin(joinDept);

        // Only users whose SDUser.STATUS is ACTIVE are kept. Because this criteria sits on a
        // left-joined table, a user with no SDUser row is filtered out as well.
        Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

        sq.setCriteria(cr);

        // A user with several departments or contact rows comes back on several result rows.
        // getServiceApprovers folds these rows together by USER_ID.
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));

        // Sorted ascending by first name; getServiceApprovers keeps this order by filling a
        // LinkedHashMap.
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), Boolean.TRUE));

        return sq;
    }

    /**
     * Returns the whole approver query result as one DataObject, cached in CacheUtil under
     * "SERVICEAPPROVERSDO" and registered against the listed tables. On a cache miss the query
     * runs and its result is cached. Any exception is printed and swallowed, so the return value
     * can be null.
     */
    public DataObject getServiceApproverDOFromCache() {
        DataObject servApproverDo = null;
        ArrayList<String> tableName = new ArrayList<String>();
        tableName.add("AaaUser");
        tableName.add("AaaUserContactInfo");
        tableName.add("SRApproverDetails");
        tableName.add("AaaUserContactInfo");
        tableName.add("AaaContactInfo");
        tableName.add("SDUser");
        try {
            servApproverDo = (DataObject) CacheUtil.getFromCache("SERVICEAPPROVERSDO", tableName, Boolean.FALSE);
            if (servApproverDo == null) {
                SelectQuery servApproverSQ = this.getServiceApproverSQL();
                servApproverDo = DataAccessUtil.getInstance().get(servApproverSQ);
                CacheUtil.addToCache("SERVICEAPPROVERSDO", servApproverDo, tableName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return servApproverDo;
    }

    public JSONObject getApproverIdForAPI(Long approverId, Boolean selectAll) throws Exception {
        Criteria filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), approverId, QueryConstants.EQUAL);
        DataObject approverDO = getServiceApproverDOFromCache();
        // Finds the approver among the cached rows instead of querying by id. A user who is not an
        // active service approver gives a null row, and the method then returns null.
        Row approverRow = approverDO.getRow("AaaUser", filterCriteria);
        if (approverRow != null) {
            // pick the contact info of this approver, not the first one in the cached DO
            Row contactInfoRow = approverDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), approverId, QueryConstants.EQUAL));
            Row approverEmailRow = contactInfoRow == null ? null : approverDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoRow.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
            // id and name are written as strings. email_id becomes JSONObject.NULL when the user
            // has no contact row or no EMAILID, so that key is present in every returned object.
            JSONObject userJSON = new JSONObject().put("id", approverRow.get("USER_ID").toString())
                    .put("name", approverRow.get("FIRST_NAME").toString())
                    .put("email_id", approverEmailRow == null || approverEmailRow.get("EMAILID") == null ? JSONObject.NULL : approverEmailRow.get("EMAILID").toString());
            return userJSON;
        }
        return null;
    }

    /**
     * Resolves an API approver reference in order of precedence. A numeric "id" wins; otherwise
     * "email_id" is turned into a user id through getUserIdForMail; otherwise "name" is matched
     * against FIRST_NAME. The chosen filter is then applied to the cached approver rows, so the
     * result is non-null only for a user who is also an active service approver. Example:
     * {"id":5,"email_id":"x"} uses only id 5, while {} builds no filter and returns null.
     */
    public Long validateAndGetApproverIdForAPI(JSONObject approverJSON) throws Exception {
        Criteria filterCriteria = null;
        // -1 marks a missing id, since optLong returns the default in that case.
        Long userId = approverJSON.optLong("id", -1L);
        String userEmail = approverJSON.optString("email_id", null);
        if (!userId.equals(-1L)) {
            filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        } else if (userEmail != null) {
            userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
            filterCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        } else {
            String userName = approverJSON.optString("name", null);
            if (userName != null) {
                // The last argument, false, turns off case sensitivity for the name match.
                filterCriteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false);
            }
        }
        DataObject approverDO = getServiceApproverDOFromCache();
        if (filterCriteria != null) {
            Row approverRow = approverDO.getRow("AaaUser", filterCriteria);
            if (approverRow != null) {
                return (Long) approverRow.get("USER_ID");
            }
        }
        return null;
    }

    /**
     * Method that returns details of all Service Approvers
     *
     * @return key - user id, value - Map with key as column name and value the
     * column value
     * @throws Exception
     */
    public Map<Long, Map<String, Object>> getServiceApprovers() throws Exception {
        // build up cache from DB
        List<String> cachedTables = new ArrayList<String>(6);
        // The cache entry is registered against these seven tables, which are the same tables the
        // approver query reads.
        cachedTables.add("SRApproverDetails");
        cachedTables.add("AaaUser");
        cachedTables.add("AaaUserContactInfo");
        cachedTables.add("AaaContactInfo");
        cachedTables.add("UserDepartment");
        cachedTables.add("DepartmentDefinition");
        cachedTables.add("SDUser");

        // Returns the cached map when there is one. Otherwise it builds the map from a raw DataSet
        // on its own connection and caches a read-only version of it. The map is keyed by user id
        // and keeps the first-name order of the query.
        Map<Long, Map<String, Object>> serviceApprDetails = (Map<Long, Map<String, Object>>) CacheUtil.getFromCache("SERVICE_APPROVERS", null, cachedTables,false);
        if (serviceApprDetails == null) {
            long start = System.currentTimeMillis();
            Connection conn = null;
            DataSet serviceApprsDs = null;
            try {
                Map<Long, Map<String, Object>> availableUsers = new HashMap<Long, Map<String, Object>>();
                serviceApprDetails = new LinkedHashMap<Long, Map<String, Object>>();
                conn = DBUtilities.getInstance().getConnection("Build up service approvers and their details cache");
                serviceApprsDs = RelationalAPI.getInstance().executeQuery(getServiceApproverSQL(), conn);
                // Each result row is one user, department and contact combination. The first row
                // seen for a user decides that user's e-mail and department, and later rows of the
                // same user reuse that map. Example: user 7 listed in department A and then in
                // department B yields one entry with DEPTNAME A.
                while (serviceApprsDs.next()) {
                    Long userId = (Long) serviceApprsDs.getAsLong("USER_ID");
                    Map<String, Object> userDetails = availableUsers.get(userId);
                    if (userDetails == null) {
                        Object userName = serviceApprsDs.getValue("FIRST_NAME");
                        Object email = serviceApprsDs.getValue("EMAILID");
                        Object deptName = serviceApprsDs.getValue("DEPTNAME");

                        userDetails = new HashMap<String, Object>();
                        userDetails.put("USER_ID", userId);
                        userDetails.put("FIRST_NAME", userName);
                        userDetails.put("EMAILID", email);
                        userDetails.put("DEPTNAME", deptName);

                        // remember the user so that repeated rows reuse the same details map
                        availableUsers.put(userId, userDetails);
                    }
                    // Putting an existing key again keeps its original position in the
                    // LinkedHashMap, so the order stays by first appearance.
                    serviceApprDetails.put(userId, userDetails);
                }
                // Wrapped read-only before caching, because every caller shares the one cached
                // instance.
                serviceApprDetails = Collections.unmodifiableMap(serviceApprDetails);
                CacheUtil.addToCache("SERVICE_APPROVERS", serviceApprDetails, cachedTables);
            } finally {
                if (serviceApprsDs != null) {
                    serviceApprsDs.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
            // Runs only when the cache was rebuilt, and is logged at WARNING level.
            logger.log(Level.WARNING, "Time taken to build up SERVICE_APPROVERS cache : " + (System.currentTimeMillis() - start) + " ms");
        }
        return serviceApprDetails;
    }

    /**
     * Method that returns details of all Service Approvers in the desired
     * format for approval list
     *
     * @throws Exception
     */
    public LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception {
        // Builds the list for choosing approvers. Org roles come first, keyed
        // "<roleId>_orgRoleId", followed by individual approvers keyed by their user id as text;
        // each key maps to NAME and EMAIL entries. The keys use the same format as
        // getApproversForService. Example: role 3 named Manager gives key "3_orgRoleId", and
        // approver 42 with mail a@b in department IT gives key "42" with EMAIL " [a@b] [IT]".
        RoleUtils roleUtil = RoleUtils.getInstance();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        LinkedHashMap<String, Map<String, String>> approversList = new LinkedHashMap<String, Map<String, String>>();
        try {
            Long requesterId = sdUtil.getUserId();

            DataObject orgRolesDO = getOrgRoles();
            Iterator<Row> orgRoleItr = orgRolesDO.getRows("OrgRoles");
            while (orgRoleItr.hasNext()) {
                Row orgRoleRow = orgRoleItr.next();
                Long roleId = (Long) orgRoleRow.get("ORGROLEID");
                String roleName = (String) orgRoleRow.get("ORGROLENAME");
                String roleDetails = "";
                // Only when the logged-in user is a requester are the role's actual users resolved
                // through RoleUtils and shown in EMAIL as " [name] [email] [dept]". For other user
                // types the EMAIL entry of a role stays empty.
                if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
                    String associatedEntity = (String) orgRoleRow.get("ASSOCIATEDENTITY");
                    List<Map<String, Object>> orgRoleUsers = roleUtil.getAssociatedUsers(roleId, roleName, associatedEntity, requesterId);
                    if (orgRoleUsers != null) {
                        for (Map<String, Object> userDetails : orgRoleUsers) {
                            String userName = (String) userDetails.get("FIRST_NAME");
                            String email = (String) userDetails.get("EMAILID");
                            String deptName = (String) userDetails.get("DEPTNAME");
                            roleDetails = " [" + userName + "]";
                            if (email != null && !"".equals(email)) {
                                roleDetails = roleDetails + " [" + email + "]";
                            }
                            if (deptName != null) {
                                roleDetails = roleDetails + " [" + deptName + "]";
                            }
                        }
                    }
                }
                Map<String, String> role = new HashMap<String, String>(2);
                role.put("NAME", roleName);
                role.put("EMAIL", roleDetails);
                approversList.put(roleId + "_orgRoleId", role);
            }

            // build up cache from DB
            List<String> cachedTables = new ArrayList<String>(6);
            cachedTables.add("SRApproverDetails");
            cachedTables.add("AaaUser");
            cachedTables.add("AaaUserContactInfo");
            cachedTables.add("AaaContactInfo");
            cachedTables.add("UserDepartment");
            cachedTables.add("DepartmentDefinition");
            cachedTables.add("SDUser");
            // The per-approver display entries are cached separately under
            // "SERVICE_APPROVERS_INFO". They are built from getServiceApprovers, so a miss here
            // can still reuse the SERVICE_APPROVERS cache.
            Map<String, Map<String, String>> serviceApprsInfo = (Map<String, Map<String, String>>) CacheUtil.getFromCache("SERVICE_APPROVERS_INFO", null, cachedTables,false);
            if (serviceApprsInfo == null) {
                serviceApprsInfo = new LinkedHashMap<String, Map<String, String>>();
                Map<Long, Map<String, Object>> serviceApprovers = getServiceApprovers();
                for (Map<String, Object> serviceApprover : serviceApprovers.values()) {
                    Object userId = serviceApprover.get("USER_ID");
                    String userName = (String) serviceApprover.get("FIRST_NAME");
                    String email = (String) serviceApprover.get("EMAILID");
                    String deptName = (String) serviceApprover.get("DEPTNAME");
                    String details = "";
                    // An empty or null e-mail is left out, and so is a null department. An
                    // approver with neither gets an empty EMAIL string.
                    if (email != null && !"".equals(email)) {
                        details = " [" + email + "]";
                    }
                    if (deptName != null) {
                        details = details + " [" + deptName + "]";
                    }

                    Map<String, String> approver = new HashMap<String, String>(2);
                    approver.put("NAME", userName);
                    approver.put("EMAIL", details);

                    serviceApprsInfo.put(userId.toString(), approver);
                }
                serviceApprsInfo = Collections.unmodifiableMap(serviceApprsInfo);
                CacheUtil.addToCache("SERVICE_APPROVERS_INFO", serviceApprsInfo, cachedTables);
            }
            // Approvers are added after the roles. Role keys end in "_orgRoleId" while user keys
            // are plain numbers, so the two sets of keys do not overwrite each other.
            approversList.putAll(serviceApprsInfo);
            logger.log(Level.FINE, "Service Approvers Details: {0} ", approversList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetching service approver details", e);
        }
        return approversList;
    }

    /**
     * Based on the templateId passed as argument
     *
     * @param templateId
     * @return the ids of the user groups associated
     * @throws Exception
     */
    public List<String> getUserGroupsForService(Long templateId) throws Exception {

        // Returns the ids, as text in ascending order, of the user groups mapped to the template.
        // Although the join is a LEFT_JOIN, the criteria on
        // ServiceUserGroupMapping.SERVICETEMPLATEID drops groups without a mapping, so only mapped
        // groups are returned.
        List<String> userGroupsForService = new ArrayList<String>(5);
        SelectQueryImpl sqiUG = new SelectQueryImpl(Table.getTable("UserGroups"));

        Join ugJoin = new Join("UserGroups", "ServiceUserGroupMapping", new String[]{"ID"}, new String[]{"USERGROUPID"}, Join.LEFT_JOIN);

        sqiUG.addJoin(ugJoin);

        sqiUG.addSelectColumn(Column.getColumn("UserGroups", "*"));
        sqiUG.addSelectColumn(Column.getColumn("ServiceUserGroupMapping", "*"));

        SortColumn sc = new SortColumn(Column.getColumn("UserGroups", "ID"), Boolean.TRUE);

        sqiUG.addSortColumn(sc);

        sqiUG.setCriteria(new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL));

        DataObject ugDO = ResourcesUtil.getInstance().get(sqiUG);
        logger.log(Level.FINE, " ugDO " + ugDO);
        Iterator it1 = ugDO.getRows("UserGroups");
        while (it1.hasNext()) {
            Row row = (Row) it1.next();
            String ugId = ((Long) row.get("ID")).toString();
            userGroupsForService.add(ugId);
        }

        logger.log(Level.FINE, "getUserGroupsForService >>> approvers for service [" + templateId + "] are " + userGroupsForService);
        return userGroupsForService;
    }

    /**
     * Based on the serviceID and stage passed as argument
     *
     * @param serviceID
     * @param stageId
     * @return the approvers associated
     * @throws Exception
     */
    public List<String> getApproversForService(Long serviceID, Long stageId) throws Exception {

        // Reads one stage's approvers by following ServiceApproverMapping, matched on template and
        // stage, to EscalateToMediator and then to its EscalateToN rows. Users come back as
        // "<userId>" and roles as "<roleId>_orgRoleId", the format that addServiceApprovers and
        // removeServiceApprovers parse. Example: rows with USERID 12 and with ORGROLEID 3 give
        // ["12", "3_orgRoleId"].
        List<String> approversForService = new ArrayList<String>(5);
        String[] escMedCol = {"ESCALATETOID"};
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Join joinMediator = new Join("ServiceApproverMapping", "EscalateToMediator", escMedCol, escMedCol, Join.INNER_JOIN);
        Join joinEtoN = new Join("EscalateToMediator", "EscalateToN", escMedCol, new String[]{"ESCALATETOID"}, Join.INNER_JOIN);

        sql.addJoin(joinMediator);
        sql.addJoin(joinEtoN);

        Criteria serviceCr = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), serviceID, QueryConstants.EQUAL);
        Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stageId, QueryConstants.EQUAL);
        sql.setCriteria(serviceCr.and(stageCr));

        sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
        sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));

        DataObject srapDO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = srapDO.getRows("EscalateToN");

        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // A row with USERID set is reported as a user; only when USERID is null is the row's
            // ORGROLEID used.
            if (row.get("USERID") != null) {
                approversForService.add(((Long) row.get("USERID")).toString());
            } else {
                approversForService.add(((Long) row.get("ORGROLEID")).toString() + "_orgRoleId");
            }
        }

        logger.log(Level.FINE, "getApproversForService >>> approvers for service [" + serviceID + "] are " + approversForService);
        return approversForService;
    }

    /**
     * Updates the service template attributes along with the resource
     * ordering, approvers, technician groups and user groups.
     *
     * @param rtDO
     * @param form
     */
    @Override
    protected void updateTemplateAttributes(ArrayList fieldList, RequestTemplateForm form, DataObject rtDO, Criteria oldRulesCR) throws Exception {
        // Copies the edited form into the existing template rows. rtDO must already hold the
        // RequestTemplate_List and RequestTemplate_Fields rows, and the form must be an
        // SCatalogTemplateForm, or the cast fails.
        SCatalogTemplateForm form2 = (SCatalogTemplateForm) form;
        String templateName = form2.getTemplateName();
        String comment = form2.getTempComments();
        Boolean showToRequester = form2.getShowToRequester();
        form2.getForRequester();
        Boolean isDeleted = form2.getIsDeleted();
        String serviceId = form2.getServiceID();
        String slaID = form2.getServiceSlaID();
        String cost = form2.getTotalServiceCost();
        String costDesc = form2.getCostDescription();
        boolean isAutoApproval = form2.getAutoApproval();
        boolean isAllShouldApprove = form2.getAllShouldApprove();
        boolean isFirstResponse = form2.getFirstResponse();
        boolean isAssignTechIfApproved = form2.getAssignTechIfApproved();
        boolean hasUserGroup = form.getSelectedUserGroupsId() != null && form.getSelectedUserGroupsId().length > 0;
        boolean hasGroup = form.getSelectedGroupsId() != null && form.getSelectedGroupsId().length > 0;

        // A missing deleted flag is stored as false.
        isDeleted = isDeleted == null ? false : isDeleted;
        // SERVICEID is put into SDPThreadLocal on this thread. setWorkOrderValues,
        // getWorkOrderSQL, getServiceUDFFields and addUDFQuerytoFetchList read the service id from
        // there rather than from their arguments.
        HashMap locals = new HashMap(5);
        locals.put("SERVICEID", serviceId);
        SDPThreadLocal.set(locals);
        Row rtfield = rtDO.getRow("RequestTemplate_Fields");
        Row rtlist = rtDO.getRow("RequestTemplate_List");

        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        rtlist.set("ALLSHOULDAPPROVE", isAllShouldApprove);
        rtlist.set("FIRSTRESPONSE", isFirstResponse);
        rtlist.set("ASSIGNTECHIFAPPROVED", isAssignTechIfApproved);
        rtlist.set("AUTOAPPROVAL", isAutoApproval);
        // The cost must be numeric text. new Double throws on null or on non-numeric text, which
        // stops the update before any approver or group change.
        rtlist.set("TOTAL_COST", new Double(cost));
        rtlist.set("COST_DESRIPTION", costDesc);
        rtlist.set("ISDELETED", isDeleted);
        rtlist.set("HAS_USER_GROUP", hasUserGroup);
        rtlist.set("HAS_GROUP", hasGroup);
        if(form2.getResourceViewType().equalsIgnoreCase(String.valueOf(ServiceTemplateUtil.RESOURCEVIEW_GRID))){
        rtlist.set("RESOURCE_VIEW", ServiceTemplateUtil.RESOURCEVIEW_GRID);
        }else{
        rtlist.set("RESOURCE_VIEW", ServiceTemplateUtil.RESOURCEVIEW_RELATIVE);
        }
        
        logger.log(Level.FINE, "updateTemplateAttributes >>> SLAID is " + slaID);
        // null leaves the stored SLAID as it is, "0" clears it, and any other value must parse as
        // a Long.
        if (slaID != null) {
            if ("0".equals(slaID)) {
                rtlist.set("SLAID", null);
            } else {
                rtlist.set("SLAID", new Long(slaID));
            }
        }
        // add the approver details based on the selection
        this.handleResourceOrdering(rtDO, form2, "edit");
        this.handleServiceApprovers(rtDO, form2, "edit");
        this.handleTechnicianGroup(form2, rtDO);

        // User group mappings follow the requester visibility flag. When the template is shown to
        // requesters, the selected groups are applied. When it is hidden, every
        // ServiceUserGroupMapping row of the template is deleted, except under an MSP license,
        // where the selection is still applied. showToRequester must not be null here.
        if (Boolean.parseBoolean(showToRequester.toString())) {
            UserGroupUtil.getInstance().handleUserGroups(rtDO, form2.getSelectedUserGroupsId(), "edit", "ServiceCatalog");
        } else if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
            Long tempId = new Long(form2.getTempId());
            Criteria delCrit = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), tempId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(delCrit);
        } else {
            UserGroupUtil.getInstance().handleUserGroups(rtDO, form2.getSelectedUserGroupsId(), "edit", "ServiceCatalog");
        }

        // Only marks the two rows as updated inside rtDO; this method does not store rtDO itself.
        rtDO.updateRow(rtlist);
        rtDO.updateRow(rtfield);
    }

    @Override
    protected void handleTechnicianGroup(RequestTemplateForm form, DataObject rtDO) throws Exception {
        // Always passes edit mode. addRequestTemplate calls TemplateToGroupUtil with add mode
        // itself.
        TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "edit");
    }

    /**
     * Parses the form's resource order JSON. It writes the column, order and expanded flag onto
     * the template's CatalogResource rows, and the column and order onto their Resource_Question
     * rows. The expected shape is an array of columns, each an array of resources. Each resource
     * is an array [resourceId, expandedFlag, firstColumnQuestionIds, optional
     * secondColumnQuestionIds], with every id given as a string.
     */
    private void handleResourceOrdering(DataObject rtDO, SCatalogTemplateForm form2, String mode) {

        logger.log(Level.FINE, "handleResourceOrdering >>> rtDO is " + rtDO);
        logger.log(Level.FINE, "handleResourceOrdering >>> form2.getResourceOrder():: " + form2.getResourceOrder());

        try {

            String resOrder = form2.getResourceOrder();

            JSONArray resJSON = new JSONArray(resOrder);

            logger.log(Level.FINE, "handleResourceOrdering >>> resJSON:: " + resJSON);
            logger.log(Level.FINE, "handleResourceOrdering >>> resJSON.length():: " + resJSON.length());

            // The template id comes from rtDO, so rtDO must already have its RequestTemplate_List
            // row. The resources and their questions are then loaded fresh into resDO, which
            // collects every change.
            Long templateID = (Long) rtDO.getValue("RequestTemplate_List", "TEMPLATEID", (Criteria) null);
            SelectQuery sql = this.getResourceDetailsSQL(templateID);
            DataObject resDO = DataAccessUtil.getInstance().get(sql);
            Row resRow, quesRow; 
            logger.log(Level.FINE, "handleResourceOrdering >>> resDO:: " + resDO);

            // i indexes the columns and j the position inside a column, and both are stored
            // 1-based. Example: [[["101","1",["5"]]],[["102","0",["6"]]]] puts resource 101 at
            // column 1, order 1, expanded, and resource 102 at column 2, order 1, not expanded.
            for (int i=0;i<resJSON.length();i++) {

                logger.log(Level.FINE, "handleResourceOrdering >>> resJSON[i]:: " + resJSON.get(i));

                JSONArray iArr = (JSONArray) resJSON.get(i);
                for (int j=0;j<iArr.length();j++) {

                    logger.log(Level.FINE, "handleResourceOrdering >>> iArr[j]:: " + iArr.get(j));
                    
                    JSONArray jArr = (JSONArray)iArr.get(j);
                    // Both values are read as strings. A JSON number here fails the String cast,
                    // and the catch then ends the whole ordering.
                    Long resourceID = Long.parseLong((String)jArr.get(0));
                     Long resourceExpanded=Long.parseLong((String)jArr.get(1));

                    logger.log(Level.FINE, "handleResourceOrdering >>> resourceID:: " + resourceID+", is_expendable::"+resourceExpanded );

                    Criteria resCri = new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID, QueryConstants.EQUAL);

                    // A resource id that is not among this template's resources gives a null row.
                    // The following set then throws, and nothing from this call is saved, because
                    // the update only happens after the loops.
                    resRow = resDO.getRow("CatalogResource", resCri);

                    resRow.set("RESOURCE_COLUMN", i+1);
                    resRow.set("RESOURCE_ORDER", j+1);
                    
                    // Only a flag value of 1 marks the resource as expanded; 0 or any other number
                    // clears IS_EXPENDABLE.
                    if(new Long("1").equals(resourceExpanded)){
                    resRow.set("IS_EXPENDABLE",Boolean.TRUE);
                    }else{
                    resRow.set("IS_EXPENDABLE",Boolean.FALSE);
                    }
                   
                    resDO.updateRow(resRow);

                    logger.log(Level.FINE, "handleResourceOrdering >>> jArr[2]:: " + jArr.get(2));
                    

                    // c is the question column being filled: 1 reads the array at index 2, and 2
                    // reads the array at index 3.
                    int c =1;

                    // questions of the first column are at index 2, of the second column at index 3
                    do{

                    	// get throws when the index is past the end, so every resource must carry
                    	// at least its first-column question array, even if it is empty.
                    	JSONArray kArr = (JSONArray)jArr.get(c + 1);
                	logger.log(Level.FINE, "handleResourceOrdering >>> kArr:: " + kArr );
                	
                	for(int k=0;k<kArr.length();k++){
                		logger.log(Level.FINE, "handleResourceOrdering >>> jArr["+k+"]:: " + kArr.get(k));
                        
                        Long quesID = Long.parseLong((String)kArr.get(k));

                        logger.log(Level.FINE, "handleResourceOrdering >>> quesID:: " + quesID);

                        // Questions are matched by both resource id and question id, so the same
                        // question under two resources keeps separate ordering rows.
                        Criteria quesCri = new Criteria(Column.getColumn("Resource_Question", "CatResID"),resourceID, QueryConstants.EQUAL);
                        quesCri = quesCri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"),quesID, QueryConstants.EQUAL));

                        logger.log(Level.FINE, "handleResourceOrdering >>> quesCri:: " + quesCri );
                        
                        quesRow = resDO.getRow("Resource_Question",quesCri);
                        
                        logger.log(Level.INFO, "handleResourceOrdering >>> quesRow:: " + quesRow);
                        
                        // QUESTION_COLUMN takes c, and QUESTION_ORDER takes the 1-based position.
                        // Example: ["5","6"] at index 2 gives question 5 column 1, order 1, and
                        // question 6 column 1, order 2.
                        quesRow.set("QUESTION_COLUMN",c);
                        quesRow.set("QUESTION_ORDER",k+1);
                        logger.log(Level.FINE, "handleResourceOrdering >>> quesRowModi:: " + quesRow);
                        
                        resDO.updateRow(quesRow);
                		
                	}


                    // After column 1, the loop goes on to column 2 only if index 3 holds a
                    // non-null value; isNull is also true when the index is past the end. After
                    // column 2, c goes back to 1 and the loop ends, so the body runs once or twice
                    // for each resource.
                    if(c==1 &&(!jArr.isNull(3))){
                    	logger.log(Level.FINE, "jArr.isNull(3)::"+jArr.isNull(3));
                    	c=2;
                    }else{
                    	c=1;
                    }

                }while(c==2);

                }

            }

                 logger.log(Level.FINE, "handleResourceOrdering >>> resDO:: " + resDO);
            	 // A single update stores all resource and question changes together.
            	 resDO = ResourcesUtil.getInstance().update(resDO);

        } catch(JSONException je){
            logger.log(Level.SEVERE,"Exception occurred while parsing JSON string", je);
        }
        catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }

    }

    /**
     * Starts from the template row and left-joins its resources, where CatalogResource.SERVICEID
     * holds the template id, and then each resource's questions. Only these two tables' columns
     * are selected, which gives exactly the rows that handleResourceOrdering edits.
     */
    public SelectQuery getResourceDetailsSQL(Long templateID) {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        Join joinRes = new Join("RequestTemplate_List", "CatalogResource", new String[]{"TEMPLATEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN);
        Join joinQues = new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID" }, Join.LEFT_JOIN);

        sql.addJoin(joinRes);
        sql.addJoin(joinQues);

        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
        
        logger.log(Level.FINE, "getResourceDetailsSQL >> " + sql );

        return sql;

    }

    /**
     * Creates a service template and returns its new TEMPLATEID. The first add stores the rows
     * built by createTemplate and setTemplateConfiguration and produces the id. The description
     * image URLs and the sort index need that id, so they are set afterwards and stored by a
     * second update, followed by the group mappings. A DataAccessException returns its error code
     * as a Long, and any other exception returns null. copyTemplate tells such results apart from
     * a real id by comparing with getTemplateId for the new name.
     */
    @Override
    public Long addRequestTemplate(RequestTemplateForm rtform, ArrayList fieldList) {
        try {
            SCatalogTemplateForm form = (SCatalogTemplateForm) rtform;
            this.addSiteAtEnd(fieldList);
            DataObject rtDO = ResourcesUtil.getInstance().constructDataObject();
            this.createTemplate(rtDO, form);
            this.setTemplateConfiguration(rtDO, fieldList);
            rtDO = ResourcesUtil.getInstance().add(rtDO);
            logger.log(Level.FINE, "addRequestTemplate >> added DO " + rtDO);
            Long rtid = (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");

            String descVal = (String) rtDO.getFirstValue("RequestTemplate_Fields", "DESCRIPTION");
			// updateImageURLInData receives the new template id, which is why this rewrite can
			// only happen after the add.
			if(descVal != null) {
				descVal = HdServiceDeskUtil.getInstance().updateImageURLInData(descVal, rtid, form.getImageList(), "ServiceTemplate", null, form.getFilePath());
				rtDO.set("RequestTemplate_Fields", "DESCRIPTION", descVal);
			}
            
            // With reordering enabled, the new template is placed one past the largest SORTINDEX
            // among the templates of the same parent service. Example: a maximum of 4 gives 5.
            // Otherwise SORTINDEX is not set here.
            Long sortIndex = 1L;
            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                Row newTempRow = rtDO.getRow("RequestTemplate_List");
                Long parentService = (Long) newTempRow.get("PARENT_SERVICE");
                sortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("RequestTemplate_List", parentService, Boolean.TRUE);
                newTempRow.set("SORTINDEX", ++sortIndex);
                rtDO.updateRow(newTempRow);
            }
            ResourcesUtil.getInstance().update(rtDO);
            // Call TemplateToGroupUtil class to handle Technician Groups
            TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "add");
            // User groups are mapped when the template is shown to requesters or under an MSP
            // license, the same rule that updateTemplateAttributes applies when editing.
            if (form.getShowToRequester() || ServiceDeskUtil.getInstance().isMSPLicense()) {
                // Call UserGroupUtil class to handle User Groups
                UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "add", "ServiceCatalog");
            }

            return rtid;
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occured while adding new template - {0}", dae);
            return new Long(dae.getErrorCode());
        } catch (Exception art) {
            logger.log(Level.SEVERE, "Exception occured while adding new template - {0}", art);
        }
        return null;
    }

    /**
     * Builds the new RequestTemplate_List row from the form and adds it, together with the stage
     * approver rows, to rtDO; nothing is stored here. The row is marked as a catalog template and
     * gets the current time in milliseconds as CREATEDTIME.
     */
    @Override
    protected void createTemplate(DataObject rtDO, RequestTemplateForm rtform) throws Exception {
        SCatalogTemplateForm form = (SCatalogTemplateForm) rtform;
        String templateName = form.getTemplateName();
        String comment = form.getTempComments();
        // CREATEDBY is optional; when it is given, it must be numeric text.
        Long createdByID = form.getCreatedByID() != null ? new Long(form.getCreatedByID()) : null;
        Boolean showToRequester = form.getShowToRequester();
        String serviceId = form.getServiceID();
        String slaID = form.getServiceSlaID();
        long tempCreatedTime = System.currentTimeMillis();
        String cost = form.getTotalServiceCost();
        String costDesc = form.getCostDescription();
        boolean isAutoApproval = form.getAutoApproval();
        boolean isAllShouldApprove = form.getAllShouldApprove();
        boolean isFirstResponse = form.getFirstResponse();
        boolean isAssignTechIfApproved = form.getAssignTechIfApproved();
        boolean triggerTaskOnCreate = form.getTriggerTaskOnCreate();
        boolean triggerTaskOnApprove = form.getTriggerTaskOnApprove();

        boolean hasUserGroup = form.getSelectedUserGroupsId() != null && form.getSelectedUserGroupsId().length > 0;
        boolean hasGroup = form.getSelectedGroupsId() != null && form.getSelectedGroupsId().length > 0;
        int resourceViewType=ServiceTemplateUtil.RESOURCEVIEW_RELATIVE;
        if(form.getResourceViewType().equalsIgnoreCase(String.valueOf(ServiceTemplateUtil.RESOURCEVIEW_GRID))){
            resourceViewType=ServiceTemplateUtil.RESOURCEVIEW_GRID;
        }
        logger.log(Level.INFO, "in ServiceTemplateUtil >> createTemplate\n templateName: " + templateName + "\n showToRequester: " + showToRequester
                + "\n serviceId: " + serviceId + "\n slaID: " + slaID + "\n autoApproval: " + isAutoApproval + "\n allShouldApprove: " + isAllShouldApprove
                + "\n firstResponse: " + isFirstResponse + "\n assignTechIfApproved: " + isAssignTechIfApproved + "\n cost: " + cost + "\n costDesc: " + costDesc);

        Row rtlist = new Row("RequestTemplate_List");
        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("CREATEDBY", createdByID);
        rtlist.set("CREATEDTIME", tempCreatedTime);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        rtlist.set("ALLSHOULDAPPROVE", isAllShouldApprove);
        rtlist.set("FIRSTRESPONSE", isFirstResponse);
        rtlist.set("ASSIGNTECHIFAPPROVED", isAssignTechIfApproved);
        rtlist.set("AUTOAPPROVAL", isAutoApproval);
        rtlist.set("TOTAL_COST", new Double(cost));
        rtlist.set("COST_DESRIPTION", costDesc);
        rtlist.set("HAS_USER_GROUP", hasUserGroup);
        rtlist.set("HAS_GROUP", hasGroup);
        rtlist.set("RESOURCE_VIEW", resourceViewType);
        rtlist.set("TRIGGERTASKONCREATE", triggerTaskOnCreate);
        rtlist.set("TRIGGERTASKONAPPROVE", triggerTaskOnApprove);
        logger.log(Level.FINE, "sla for service catalog template is " + slaID);
        rtlist.set("IS_CATALOG_TEMPLATE", Boolean.TRUE);
        // A template without a parent service is still built, with PARENT_SERVICE unset and only a
        // SEVERE log entry.
        if (serviceId != null) {
            rtlist.set("PARENT_SERVICE", new Long(serviceId));
        } else {
            logger.log(Level.SEVERE, "WARNING: service template without parent service ");
        }
        // null or "0" leaves SLAID unset; any other value must parse as a Long.
        if (slaID != null && !slaID.equals("0")) {
            rtlist.set("SLAID", new Long(slaID));
        }
        rtDO.addRow(rtlist);
        // The approvers are handled after the list row has been added, because addServiceApprovers
        // reads RequestTemplate_List from rtDO to get the template id.
        this.handleServiceApprovers(rtDO, form, "add");
        logger.log(Level.FINE, "createTemplate >> DO is  " + rtDO);
    }

    private void handleServiceApprovers(DataObject rtDO, SCatalogTemplateForm form, String mode) throws Exception {
        // Five fixed approval stages, numbered 1 to 5, each handled on its own with the form's
        // selection for that stage. setTemplateDetailsInForm reads the same five stages back.
        String[] approversForStageOne = form.getSelectedApproversForStageOne();
        this.handleServiceApprovers(approversForStageOne, rtDO, mode, 1l);

        String[] approversForStageTwo = form.getSelectedApproversForStageTwo();
        this.handleServiceApprovers(approversForStageTwo, rtDO, mode, 2l);

        String[] approversForStageThree = form.getSelectedApproversForStageThree();
        this.handleServiceApprovers(approversForStageThree, rtDO, mode, 3l);

        String[] approversForStageFour = form.getSelectedApproversForStageFour();
        this.handleServiceApprovers(approversForStageFour, rtDO, mode, 4l);

        String[] approversForStageFive = form.getSelectedApproversForStageFive();
        this.handleServiceApprovers(approversForStageFive, rtDO, mode, 5l);
    }

    /**
     * Applies one stage's selection. In add mode every selected approver is added. In edit mode
     * the stored approvers of the stage are compared with the selection, and only the differences
     * are added or removed. An empty or null selection in edit mode removes the stage's escalation
     * list. Duplicate entries in the array collapse in the set.
     */
    public void handleServiceApprovers(String[] approvers, DataObject rtDO, String mode, Long stageId) throws Exception {
        Row rtlist = rtDO.getRow("RequestTemplate_List");

        if (approvers != null && approvers.length > 0) {
            Set selApprovers = new HashSet(10);
            for (int i = 0; i < approvers.length; i++) {
                selApprovers.add(approvers[i]);
            }
            logger.log(Level.FINE, "handleServiceApprovers >> selected approvers are " + selApprovers);

                if ("add".equals(mode)) {
                    this.addServiceApprovers(selApprovers, rtDO, stageId);
                } else if ("edit".equals(mode)) {
                    Long serviceID = (Long) rtlist.get("TEMPLATEID");
                    Long escalateToID = null;

                    Set oldApprovers = new HashSet();
                    // The stage's mapping row is in rtDO only when rtDO was loaded with the
                    // ServiceApproverMapping join from getRequestTemplateSQL. Without it, no old
                    // approvers are known, and every selected approver is added.
                    if (rtDO.containsTable("ServiceApproverMapping")) {
                        Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stageId, QueryConstants.EQUAL);
                        Row r = rtDO.getRow("ServiceApproverMapping", stageCr);
                        if (r != null) {
                            escalateToID = (Long) r.get("ESCALATETOID");
                        }
                        oldApprovers = new HashSet(this.getApproversForService(serviceID, stageId));
                    }

                    // Example: stored {"12", "3_orgRoleId"} and selected {"12", "40"} give toAdd
                    // {"40"} and toDelete {"3_orgRoleId"}, and "12" is left alone.
                    Set toDelete = new HashSet(oldApprovers);
                    toDelete.removeAll(selApprovers);

                    Set toAdd = new HashSet(selApprovers);
                    toAdd.removeAll(oldApprovers);

                    if (toAdd.size() > 0) {
                        logger.log(Level.FINE, "handleServiceApprovers >> approvers to be added " + toAdd);
                        this.addServiceApprovers(toAdd, rtDO, stageId);
                    }

                    if (toDelete.size() > 0) {
                        logger.log(Level.FINE, "handleServiceApprovers >> approvers to be removed " + toDelete);
                        // escalateToID is null when this stage had no mapping row, and
                        // removeServiceApprovers then returns without deleting anything.
                        this.removeServiceApprovers(escalateToID, toDelete);
                    }
                }
            

        } else {
            // Clearing a stage deletes its EscalateToMediator row by escalation id, through
            // removeServiceApprovers with a null approver list. The ServiceApproverMapping row in
            // rtDO is not changed here.
            if ("edit".equals(mode) && rtDO.containsTable("ServiceApproverMapping")) {
                Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stageId, QueryConstants.EQUAL);
                Row r = rtDO.getRow("ServiceApproverMapping", stageCr);
                if (r != null) {
                    Long escalateToID = (Long) r.get("ESCALATETOID");
                    Long serviceID = (Long) rtlist.get("TEMPLATEID");
                    logger.log(Level.FINE, "removing all approvers for service " + serviceID);
                    this.removeServiceApprovers(escalateToID, null);
                }

            }
        }
    }

    /**
     * Adds one EscalateToN row per approver to rtDO for the given stage. It either reuses the
     * stage's existing escalation list or creates a new ServiceApproverMapping and
     * EscalateToMediator pair. Rows are only added to rtDO and reach the database when rtDO is
     * stored. A null stage is treated as stage 1.
     */
    public void addServiceApprovers(Collection approvers, DataObject rtDO, Long stageId) throws Exception {
        if (stageId == null) {
            stageId = 1l;
        }
        logger.log(Level.FINE, "in addServiceApprovers for " + approvers);
        Row rtlist = rtDO.getRow("RequestTemplate_List");
        Row sarRow = null;
        Row escMedRow = null;
        Long escalateToId = null;

        // A mapping row for this stage already present in rtDO means edit mode with existing
        // approvers, so the new EscalateToN rows join its escalation id.
        if (rtDO.containsTable("ServiceApproverMapping")) {
            Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stageId, QueryConstants.EQUAL);
            sarRow = rtDO.getRow("ServiceApproverMapping", stageCr);
            if (sarRow != null) {
                // edit mode & service approver is already defined. Get the escalate to id to add new approvers
                escalateToId = (Long) sarRow.get("ESCALATETOID");
                logger.log(Level.FINE, "Edit mode. ServiceApproverMapping exists. EscalateToId is " + escalateToId);
            } else {
                // edit mode & service approver is not defined. Analogous to add mode. Add approvers.
                sarRow = new Row("ServiceApproverMapping");
                escMedRow = new Row("EscalateToMediator");
                sarRow.set("SERVICETEMPLATEID", rtlist.get("TEMPLATEID"));
                // NOTIFICATIONID comes from getApprovalNotificationID and is null when that lookup
                // failed.
                sarRow.set("NOTIFICATIONID", this.getApprovalNotificationID());
                // ESCALATETOID is read from the new EscalateToMediator row before anything is
                // stored. This way the mapping row and the EscalateToN rows below carry the same
                // value as that row.
                sarRow.set("ESCALATETOID", escMedRow.get("ESCALATETOID"));
                sarRow.set("STAGEID", stageId);
                rtDO.addRow(sarRow);
                rtDO.addRow(escMedRow);
                logger.log(Level.FINE, "new ServiceApproverMapping & EscalateToMediator row added: \n" + sarRow + "\n" + escMedRow);
            }
        } else {
            // add mode.
            sarRow = new Row("ServiceApproverMapping");
            escMedRow = new Row("EscalateToMediator");
            sarRow.set("SERVICETEMPLATEID", rtlist.get("TEMPLATEID"));
            sarRow.set("NOTIFICATIONID", this.getApprovalNotificationID());
            sarRow.set("ESCALATETOID", escMedRow.get("ESCALATETOID"));
            sarRow.set("STAGEID", stageId);
            rtDO.addRow(sarRow);
            rtDO.addRow(escMedRow);
            logger.log(Level.FINE, "new ServiceApproverMapping & EscalateToMediator row added: \n" + sarRow + "\n" + escMedRow);
        }

        for (Object approver : approvers) {
            Row escToNRow = new Row("EscalateToN");
            // Each branch above sets exactly one of escalateToId and escMedRow, so every new row
            // gets the stage's escalation id.
            escToNRow.set("ESCALATETOID", (escalateToId != null) ? escalateToId : escMedRow.get("ESCALATETOID"));
            String approverUser = approver.toString();
            // The string format decides the column. A value containing "orgRoleId" is split at "_"
            // and its first part is stored as ORGROLEID, so "3_orgRoleId" gives 3. Any other value
            // must be a plain number and is stored as USERID, as with "42".
            if (approverUser.contains("orgRoleId")) {
                String[] approverUserid = approverUser.split("_");
                escToNRow.set("ORGROLEID", new Long(approverUserid[0].toString()));
            } else {
                escToNRow.set("USERID", new Long(approver.toString()));
            }
            logger.log(Level.FINE, "adding user [" + approver + "] as service approver for serviceitem " + rtlist.get("TEMPLATEID"));
            rtDO.addRow(escToNRow);
        }
    }

    /**
     * Deletes approvers of one stage's escalation list. When approvers are given, only their
     * EscalateToN rows under escalateToID are deleted. When the list is null, the
     * EscalateToMediator row with that id is deleted instead. The values use the same "<userId>"
     * and "<roleId>_orgRoleId" format as addServiceApprovers.
     */
    private void removeServiceApprovers(Long escalateToID, Collection approvers) throws Exception {
        if (escalateToID == null) {
            logger.log(Level.FINE, "escalateToID is null. returning from removeServiceApprovers.");
            return;
        }
        Criteria delCrit = null;
        Criteria delEscIDCrit = null;
        if (approvers != null) {
            delEscIDCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
            List<Long> apprToRemove = new ArrayList<Long>(10);

            ArrayList tmpEscalteOrgid = new ArrayList();
            for (Object approver : approvers) {
                if (approver.toString().contains("orgRoleId")) {
                    String approverOrgid[] = approver.toString().split("_");
                    tmpEscalteOrgid.add(new Long(approverOrgid[0].toString()));
                } else {
                    apprToRemove.add(new Long(approver.toString()));
                }
            }
            // The delete is limited to this stage's escalation id, so the same user or role in
            // other stages or templates is kept. The resulting shape is (ESCALATETOID = id AND
            // USERID IN users) OR (ESCALATETOID = id AND ORGROLEID IN roles). Each branch is
            // added only when users or roles, respectively, were given.
            if (!apprToRemove.isEmpty()) {
                delCrit = delEscIDCrit.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), apprToRemove.toArray(new Long[0]), QueryConstants.IN));
            }

            if (tmpEscalteOrgid != null && tmpEscalteOrgid.size() > 0) {
                Criteria roleCrit = delEscIDCrit.and(new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), tmpEscalteOrgid.toArray(new Long[0]), QueryConstants.IN));
                delCrit = (delCrit == null) ? roleCrit : delCrit.or(roleCrit);
            }
        } else {
            delCrit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
        }

        logger.log(Level.FINE, "removeServiceApprovers >> delete criteria for service approver removal is " + delCrit);
        ResourcesUtil.getInstance().delete(delCrit);
    }

    /**
     * Extends the base template query with a left join to ServiceApproverMapping, so a loaded
     * template DataObject carries its stage mapping rows, which handleServiceApprovers and
     * addServiceApprovers look for in edit mode. Because the join is a left join, a template
     * without approvers still loads.
     */
    @Override
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQuery sql = super.getRequestTemplateSQL(nameOrId);
        Join apprJoin = new Join("RequestTemplate_List", "ServiceApproverMapping", new String[]{"TEMPLATEID"}, new String[]{"SERVICETEMPLATEID"}, Join.LEFT_JOIN);
        sql.addJoin(apprJoin);
        sql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
        logger.log(Level.FINE, "service template sql is " + sql);
        return sql;
    }

    public SelectQuery getServiceTemplateSQL(Object nameOrId) throws Exception {
        return getRequestTemplateSQL(nameOrId);
    }

    /**
     * Returns the id of the Approval_Request notification content, which is stored on each new
     * approval mapping. When the lookup or the row access fails, only the message is logged and
     * null is returned.
     */
    private Long getApprovalNotificationID() {
        try {
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
            Row r = dob.getRow("NotificationContent");
            return (Long) r.get("NOTIFICATIONCONTENTID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return null;
    }

    /**
     * Service Approver ends here ...
     */
    /**
     * Override the WOTemplateUtil method to set the values for all service
     * catalog fields as well
     *
     * @param request - the current request, may be null
     * @param fields - ArrayList of FieldDetails
     * @param woID - the workorder id
     * @param woPersonality - DataObject of the workorder
     * @param requestTemplate - template id
     * @return HashMap of the field values mapped with formName
     * @throws Exception
     */
    @Override
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate, boolean isOverwrite) throws Exception {
        // isOverwrite is not passed on; both variants fill the fields the same way.
        return this.setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate);
    }
    /**
     * Reads a work order's values into the FieldDetail list and returns them keyed by form name.
     * The service id must be in SDPThreadLocal, or the method throws before reading any field.
     * When woPersonality is null, it is loaded through getWorkOrderSQL. If requestTemplate differs
     * from the work order's stored TEMPLATEID, the template was switched on the edit screen, and
     * non-blank template values take over.
     */
    @Override
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception {
        logger.log(Level.FINE, "in setWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        if (woPersonality == null) {
            logger.log(Level.FINE, "WO personality is null");
            SelectQuery sql = this.getWorkOrderSQL(woID);
            woPersonality = DataAccessUtil.getInstance().get(sql);
        }
        logger.log(Level.FINE, "setWorkOrderValues >>> DataObject is " + woPersonality);
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        if (serviceId == null) {
            throw new Exception("Service ID is null for Service Template.");
        }
        String serviceUdfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        String globalUdfTable = "ServiceCatalog_Fields";
        logger.log(Level.FINE, "udf table is " + serviceUdfTable);
        boolean templateChanged = false;
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
        woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: " + requestTemplate + " workorder tmeplate in DB: " + woTemplate);
        // The comparison is done on text, so requestTemplate must be the id as a decimal string
        // for an unchanged template to match.
        if (!requestTemplate.equals(woTemplate.toString())) {
            templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
        }
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();

            // Field names decide the table and column. A name containing "GUDF" is a global field
            // in ServiceCatalog_Fields, with the column starting at "GUDF". Other UDF names take
            // the table from the text before "_UDF" and the column from the first "UDF" onward,
            // matching the names getServiceUDFFields builds as table + "_" + column. Example:
            // "Svc_UDF_CHAR1" gives table Svc and column UDF_CHAR1. Non-UDF names go through the
            // inherited setTableColumn.
            if (fd.getIsUDF()) {
                if (fieldName.indexOf("GUDF") >= 0) {
                    tableName.append(globalUdfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                } else {
                    tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            } else {
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is " + fieldName + " tableName: " + tableName);
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                // LAST_TECH_UPDATE becomes formatted time text, with "N/A" passed as the fallback.
                // Other columns whose names contain DATE or TIME hold Long milliseconds and are
                // turned into their decimal text, except for 0 and -1, which stay Longs.
                // TIMESPENTONREQ is left as it is.
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString(((Long) value), "N/A");
                } else if (value != null) {
                    if (!fieldName.equals("TIMESPENTONREQ")) {
                        if (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) {//Date or Time is Long type
                            if (!(value.equals(new Long("0")) || value.equals(new Long("-1")))) {
                                Long date = (Long) value;
                                value = date.longValue() + "";
                            }
                        }
                    }

                }
                // unescape the apostrophe in the display name
                if (fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    if (respondedTime.contains("&#39;")) {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                // list the associated CIs as the display value
                if (("CIID".equals(fieldName)) && (request != null)) {
                    // The request is needed for its User-Agent header, so CIs are listed only when
                    // a request is given. When CIs exist, the value becomes the list of CI maps,
                    // and the display value is their names joined by commas, so ["A","B"] gives
                    // "A,B".
                    ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID), request.getHeader("User-Agent"));
                    if (ciList != null && !ciList.isEmpty()) {
                        value = ciList;
                        String dispVal = "";
                        StringBuffer buff = new StringBuffer();
                        Iterator itr = ciList.iterator();
                        while (itr.hasNext()) {
                            HashMap<String, Object> ciRow = (HashMap<String, Object>) itr.next();
                            String ciName = (String) ciRow.get("CINAME");
                            buff.append(ciName);
                            buff.append(",");
                        }
                        if (buff.length() > 0) {
                            dispVal = buff.substring(0, buff.length() - 1);
                        }
                        fd.setDisplayValue(dispVal);
                        fd.setListValues(null);
                    }
                }
                Object tempValue = fd.getValue();
                // When the template was switched on the edit screen, a non-blank template value
                // overrides the work order value. Blank means empty after removing "&nbsp;" and
                // trimming. The value "0" counts as unset.
                if (templateChanged && tempValue != null && !"".equals(tempValue.toString().replaceAll("&nbsp;", "").trim()) && !"0".equals(tempValue.toString())) {
                    logger.log(Level.FINE, "setting value for " + fd.getName() + " to " + tempValue);
                    fd.setValue(tempValue);
                    value = tempValue;
                }
                logger.log(Level.FINER, "Field " + fd.getName() + "'s template value is: " + fd.getValue() + " Workorder value is: " + value);
                // Writes the work order value into the field unless the template was switched and
                // the value is blank, or is a UDF holding "0"; in those cases the template value
                // set above stays. Example: after a switch, a work order value of "&nbsp; " leaves
                // the field as the template set it, while "High" replaces it.
                if (!templateChanged || (value != null && !"".equals(value.toString().replaceAll("&nbsp;", "").trim()) && (!fd.getIsUDF() || !"0".equals(value.toString())))) {
                    logger.log(Level.FINE, "setting value for " + fd.getName() + " to " + value);
                    fd.setValue(value);
                }
                // fieldValues records the resolved value whether or not it was written into the
                // field.
                fieldValues.put(fd.getFormName(), value);
            } catch (Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }

        // Second pass over the non-UDF lookup fields. Each field with a value gets its allowed
        // values from the definition lookup for that id, taken from the map filled above. STATUSID
        // is handled only when a request is available, because statusDefinitionFGA takes the
        // request.
        fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (!fd.getIsUDF()) {
                Object val = fieldValues.get(fd.getFormName());
                logger.log(Level.FINE, fd.getName() + ":-----:" + val);

                if (val != null) {
                    if (fieldName.equals("URGENCYID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("IMPACTID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("REQUESTTYPEID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("PRIORITYID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("LEVELID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("MODEID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("STATUSID")) {
                        if (request != null) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()))));
                        }
                    } else if (fieldName.equals("CATEGORYID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
                    } else if (fieldName.equals("CLOSURECODEID")) {
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
                    }
                }
            }
        }
        return fieldValues;
    }

    /**
     * This method is used to set default values for the service template fields.
     * The UDF columns considered are those of the service's own table,
     * ServiceCatalog_Fields and WorkOrder_Fields.
     * @param fields - ArrayList of fields whose default values are to be set.
     * @param reqTemplate - The request template with which the fields are associated.
     * @param fcDO - The DataObject of the given request template.
     * @throws Exception 
     */
    @Override
    public void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception {
        // Builds an IN criteria on ColumnAliases.TABLENAME and hands it to the inherited
        // four-argument version. The criteria covers the service's own UDF table when SERVICEID is
        // in the thread local, plus ServiceCatalog_Fields and WorkOrder_Fields. Unlike
        // setWorkOrderValues, a missing service id is allowed here and only leaves the service
        // table out.
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        Long serviceID = null;
        List tableList = new ArrayList<String>(3);

        if (serviceId != null) {
            serviceID = new Long(serviceId.toString());
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
            tableList.add(serviceTableName);
        }
        tableList.add("ServiceCatalog_Fields");
        tableList.add("WorkOrder_Fields");

        Criteria serviceUDFCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(new String[0]), QueryConstants.IN);
        logger.log(Level.FINE, "Service UDF criteria is " + serviceUDFCrit);
        setTemplateDefaultValues(fields, reqTemplate, fcDO, serviceUDFCrit);
    }

    /**
     * Returns the built-in fields of a service template: the base request fields, followed by
     * impact, impact details and urgency when ProblemModule is enabled. The parallel arrays of
     * ids, label keys, types and form names are read with a shared index, so they must keep the
     * same length and order.
     */
    @Override
    protected ArrayList getDefaultFields() throws Exception {
        ArrayList fldList = null;
        String baseFLId[] = new String[]{"REQUESTTYPEID", "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "EDITORID", "APPROVERS"};
        String problemFLId[] = new String[]{"IMPACTID", "IMPACTDETAILS", "URGENCYID"};
        String baseFLName[] = new String[]{"sdp.requests.common.requesttype", "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.newrequest.editor", "sdp.requests.newrequest.approvers"};
        String problemFLName[] = new String[]{"sdp.problem.impact", "sdp.problem.impactdetails", "sdp.itil.common.urgency"};
        String baseFLType[] = new String[]{"requestType", "status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "site", "Description", "RequesterDetails", "resolution", "emailcc", "editor", "approvers"};
        String problemFLType[] = new String[]{"impact", "Multi Line", "urgency"};
        String baseFLForm[] = new String[]{"requestType", "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "siteID", "description", "noProperty", "resolution", "emailCC", "editor", "approvers"};
        String problemFLForm[] = new String[]{"impact", "impactDetails", "urgency"};
        // With no sites defined, the same lists are used without the SITEID entry, and all four
        // arrays are swapped together. Adding a base field means adding it to both versions.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) {
            baseFLId = new String[]{"REQUESTTYPEID", "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "EDITORID", "APPROVERS"};
            baseFLName = new String[]{"sdp.requests.common.requesttype", "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.newrequest.editor", "sdp.requests.newrequest.approvers"};
            baseFLType = new String[]{"requestType", "status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "Description", "RequesterDetails", "resolution", "emailcc", "editor", "approvers"};
            baseFLForm = new String[]{"requestType", "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "description", "noProperty", "resolution", "emailCC", "editor", "approvers"};
        }
        fldList = new ArrayList();
        for (int i = 0; i < baseFLId.length; i++) {
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            String fieldName = fd.getName();
            if ("REQUESTTYPEID".equals(fieldName)) {
            }

            // Title, description, requester details and resolution span two columns; every other
            // base field spans one.
            if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            // Only these lookup fields get allowed values here; the rest are left as FieldDetail
            // creates them.
            if ("LEVELID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            } else if ("STATUSID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            } else if ("SITEID".equals(fieldName)) {
                Map sites = HdServiceDeskUtil.getInstance().getAllSite();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            } else if ("MODEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            } else if ("CATEGORYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            } else if ("PRIORITYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            } else if ("TECHNICIANID".equals(fieldName)) {
                TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
            } else if ("GROUPID".equals(fieldName)) {
                Map groupHash = QueueUtil.getInstance().getAllQueues();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
            } else if ("REQUESTTYPEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
            }
            fldList.add(fd);
        }
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            for (int i = 0; i < problemFLId.length; i++) {
                FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);
                String fieldName = fd.getName();
                fd.setColspan(1);
                fd.setFormName(problemFLForm[i]);
                if ("URGENCYID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
                } else if ("IMPACTID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
                }
                fldList.add(fd);
            }
        }
        logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS " + fldList.size() + "\n" + fldList);
        return fldList;
    }
    
    

    @Override
    protected ArrayList getUDFFields() throws Exception {
        // The returned UDFs come in this order: the global ServiceCatalog_Fields, the service's
        // own table, and then WorkOrder_Fields and WorkOrder_Multi_Fields through the inherited
        // two-argument variant.
        ArrayList udfList = new ArrayList(20);
        ArrayList globalUDFs = super.getUDFFields("ServiceCatalog_Fields");
        logger.log(Level.FINE, "getUDFFields >>> global udf fields are " + globalUDFs);
        udfList.addAll(globalUDFs);
        udfList.addAll(this.getServiceUDFFields());
        udfList.addAll(super.getUDFFields("WorkOrder_Fields", true));
        udfList.addAll(super.getUDFFields("WorkOrder_Multi_Fields", true));
        return udfList;
    }

     
    
   
    /**
     * Turns the ColumnAliases rows of the service's UDF table into FieldDetails named table + "_"
     * + column, with the same text as the form name, which setWorkOrderValues splits back at
     * "_UDF". The list is empty when no SERVICEID is in the thread local. Pick List fields get
     * their values from UDF_PickListValues, sorted by PickListID, with each value mapped to itself
     * in the list map; other types get empty lists.
     */
    private ArrayList getServiceUDFFields() throws Exception {
        logger.log(Level.FINE, "in getServiceUDFFields");
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        ArrayList ufl = new ArrayList();
        if (serviceId == null) {
            return ufl;
        }
        String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(udfTable);
        Iterator rows = udfDO.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row urow = (Row) rows.next();
            String id = (String) urow.get("COLUMNNAME");
            String name = (String) urow.get("ALIASNAME");
            String type = (String) urow.get("FIELD_TYPE");
            Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
            FieldDetail fd = new FieldDetail(udfTable + "_" + id, name, type);
            fd.setIsUDF(true);
            fd.setIsServiceUDF(true);
            fd.setFormName(udfTable + "_" + id);
            fd.setColspan(1);
            ArrayList pickListValues = new ArrayList();
            HashMap listVlaues = new HashMap();
            if (type.equals("Pick List")) {
                SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
                pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, QueryConstants.EQUAL);
                plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, QueryConstants.EQUAL));
                pickSQL.setCriteria(plCR);
                pickSQL.addSortColumn(new SortColumn("UDF_PickListValues", "PickListID", true));
                DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);
                logger.log(Level.FINE, "uplvDO " + uplvDO);
                Iterator rows1 = uplvDO.getRows("UDF_PickListValues");
                while (rows1.hasNext()) {
                    Row plRow = (Row) rows1.next();
                    String val = (String) plRow.get("VALUE");
                    pickListValues.add(val);
                    listVlaues.put(val, val);
                }
            }
            fd.setAllowedValues(pickListValues);
            fd.setListValues(listVlaues);
            fd.setColumnAliasId(columnAliasId);
            ufl.add(fd);
        }
        logger.log(Level.FINE, "getServiceUDFFields >>> Service udf fields are " + ufl);
        return ufl;
    }

    @Override
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
        // Base work order query with ServiceCatalog_Fields, plus left joins to the service's UDF
        // table and WorkOrder_Fields, so a work order missing rows in either of them still loads.
        // The service id must be in SDPThreadLocal. setCriteria replaces any criteria of the base
        // query with WORKORDERID equal to woID, which must be numeric.
        SelectQuery sql = this.getWorkOrderSQL(woID, "ServiceCatalog_Fields");
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        if (serviceId == null) {
            throw new Exception("Service ID is null for Service Template.");
        }
        String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        Join join_Service_Fields = new Join("WorkOrder", udfTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sql.addJoin(join_Service_Fields);
        Join join_Common_Fields = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sql.addJoin(join_Common_Fields);
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL));
        logger.log(Level.FINE, "getWorkOrderSQL >>> " + sql);
        return sql;
    }

    /**
     * Adds the joins to the service UDF tables and builds the criteria
     * matching work orders having a value in the removed fields
     *
     * @param removedFields - alias names of the removed UDF fields
     * @param woSql - the work order query to add the joins to
     * @param crit - the criteria to extend
     */
    @Override
    protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql, Criteria crit) throws Exception {
        // Adds joins so the work order query can find work orders that still hold a value in any
        // removed UDF. Alias names are looked up, ignoring case, in the merged ColumnAliases of
        // ServiceCatalog_Fields and the service table. A single field gets an inner join to the
        // table that holds it and a not-equal-null criteria that replaces crit. Several fields get
        // left joins to both tables, with not-equal-null criteria ORed onto crit.
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        if (serviceId == null) {
            throw new Exception("Service ID is null for Service Template.");
        }
        String serviceUDFTable = ServiceCatalogUtil.getInstance().getServiceTable(new Long(serviceId.toString()));
        String woPrimary[] = new String[]{"WORKORDERID"};
        String scPrimary[] = new String[]{"WORKORDERID"};
        String servPrimary[] = new String[]{"WORKORDERID"};
        Join joinSCF_inner = new Join("WorkOrder", "ServiceCatalog_Fields", woPrimary, scPrimary, Join.INNER_JOIN);
        Join joinSCF_left = new Join("WorkOrder", "ServiceCatalog_Fields", woPrimary, scPrimary, Join.LEFT_JOIN);
        Join join_Service_inner = new Join("WorkOrder", serviceUDFTable, woPrimary, servPrimary, Join.INNER_JOIN);
        Join join_Service_left = new Join("WorkOrder", serviceUDFTable, woPrimary, servPrimary, Join.LEFT_JOIN);

        DataObject globalDO = HdServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
        DataObject serviceDO = HdServiceDeskUtil.getInstance().getUDFDO(serviceUDFTable);
        DataObject allUDFDO = globalDO;
        // merge adds the service table's aliases into globalDO itself, so allUDFDO and globalDO
        // are the same object.
        allUDFDO.merge(serviceDO);
        logger.log(Level.FINE, "allUDFDO is " + allUDFDO);
        // Single field: when its alias is not found, the inner join to the service table is still
        // added, and crit is returned unchanged.
        if (removedFields.size() == 1) {
            String aliasName = (String) removedFields.get(0);
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL, Boolean.FALSE);
            String columnName = (String) allUDFDO.getValue("ColumnAliases", "COLUMNNAME", nameCrit);
            String tableName = (String) allUDFDO.getValue("ColumnAliases", "TABLENAME", nameCrit);
            logger.log(Level.FINER, "aliasName : {0} columnaName : {1} tableName : {2} ", new Object[]{aliasName, columnName, tableName});
            if (tableName != null && tableName.equals("ServiceCatalog_Fields")) {
                woSql.addJoin(joinSCF_inner);
            } else {
                woSql.addJoin(join_Service_inner);
            }
            if (columnName != null) {
                crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
            }
        } else {
            woSql.addJoin(joinSCF_left);
            woSql.addJoin(join_Service_left);
            Iterator fnIter = removedFields.iterator();
            // Aliases that resolve to no table or column add nothing. When crit came in null, the
            // first match starts a new criteria. Example: A in ServiceCatalog_Fields and B in the
            // service table give A not equal null OR B not equal null.
            while (fnIter.hasNext()) {
                String aliasName = (String) fnIter.next();
                Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, QueryConstants.EQUAL, Boolean.FALSE);
                String columnName = (String) allUDFDO.getValue("ColumnAliases", "COLUMNNAME", nameCrit);
                String tableName = (String) allUDFDO.getValue("ColumnAliases", "TABLENAME", nameCrit);
                logger.log(Level.FINER, "aliasName : {0} columnaName : {1} tableName : {2} ", new Object[]{aliasName, columnName, tableName});
                if (tableName != null && columnName != null) {
                    if (crit == null) {
                        crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
                    } else {
                        crit = crit.or(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
                    }
                }
            }
        }
        logger.log(Level.FINE, "addUDFQuerytoFetchList >> criteria is " + crit);
        return crit;
    }

    /**
     * Override the method of the base class to provide the extra fields like
     * attachment CI etc.
     *
     * @param mode - add/ edit/ view
     * @param userType - Requester or Technician
     * @param startPos - the position from where the fields need to be added
     */
    @Override
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
        logger.log(Level.FINE, "in getWOExtraFields >> mode: " + mode + " userType:" + userType + " startPos:" + startPos);
        // startPos is moved up to the next even number before numbering, so 7 becomes 8 and 8
        // stays 8. Each field then takes the next position in turn.
        if (startPos % 2 != 0) {
            startPos++;
        }
        String baseFLId[] = null;
        String baseFLName[] = null;
        String baseFLType[] = null;
        String baseFLForm[] = null;
        // The field set depends on mode and user type. Add shows attachments only, and edit adds
        // the dates and the reason memo for technicians. View lists the read-only request details,
        // with SLA, first-response time and closure fields only for technicians. The four arrays
        // of each branch are parallel and must keep the same length and order.
        if ("add".equals(mode)) {
            baseFLId =  new String[]{"ATTACHMENT"};
            baseFLName = new String[]{"sdp.common.attachments"};
            baseFLType = new String[]{"attachment"};
            baseFLForm = new String[]{"attachments"};
        } else if ("edit".equals(mode)) {
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "COMPLETEDDATE", "RESOLVEDDATE", "FR_DUETIME", "ATTACHMENT",
                    "REASON"};
                baseFLName = new String[]{"sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.request.details.responsetime", "sdp.common.attachments",
                    "sdp.request.edit.reason"};
                baseFLType = new String[]{"createddate", "respondeddate", "duebydate", "completeddate", "resolveddate", "frduebydate", "attachment",
                    "reason"};
                baseFLForm = new String[]{"createdTime", "respondedTime", "dueByDate", "completedTime", "resolvedTime", "frDueByDate", "attachments",
                    "memo"};
            } else {
                baseFLId = new String[]{"ATTACHMENT", "REASON"};
                baseFLName = new String[]{"sdp.common.attachments", "sdp.request.edit.reason"};
                baseFLType = new String[]{"attachment", "reason"};
                baseFLForm = new String[]{"attachments", "memo"};
            }
        } else if ("view".equals(mode)) {
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CIID","CREATEDBYID", "DEPTID", "SLAID", "SERVICEID", "TEMPLATEID",
                    "CREATEDTIME", "RESPONDEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "TIMESPENTONREQ",
                    "FR_DUETIME", "CLOSURECODEID","CLOSURECOMMENTS", "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.request.serviceaffected", "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate",
                    "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.reportcols.mod1.timespent",
                    "sdp.request.details.responsetime", "sdp.request.closurecode","sdp.request.closurecomments", "sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid","createdby", "department", "sla", "service", "templateName",
                    "createddate", "respondedtime", "duebydate", "completedtime", "resolvedtime", "timespenttoreq",
                    "frduebydate", "closurecode","closurecomments", "lastTechUpdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "sla", "requestServiceId", "templateName",
                    "createdTime", "respondedTime", "dueByDate", "completedTime", "resolvedTime",
                    "timeSpentToReq", "frDueByDate", "closureCode", "closureComments", "lastTechUpdate"};
            } else {
                baseFLId = new String[]{"CIID","CREATEDBYID", "DEPTID", "SERVICEID", "TEMPLATEID", "CREATEDTIME",
                    "RESPONDEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "TIMESPENTONREQ", "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.request.serviceaffected", "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate",
                    "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};

                baseFLType = new String[]{"workstationid","createdby", "department", "service", "templateName",
                    "createddate", "respondedtime", "duebydate", "completedtime", "resolvedtime", "timespenttoreq", "lasttechupdate"};

                baseFLForm = new String[]{"workstationID", "createdByID", "department", "requestServiceId", "templateName",
                    "createdTime", "respondedTime", "dueByDate", "completedTime", "resolvedTime",
                    "timeSpentToReq", "lastTechUpdate"};
            }
        }
        ArrayList fldList = new ArrayList();
        for (int i = 0; i < baseFLId.length; i++) {
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            // Reason and attachment fields span two columns, all others one. Every field starts
            // with an empty allowed-values list, and only CLOSURECODEID then gets its closure
            // codes.
            if (fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            fd.setPosition(startPos++);
            fd.setAllowedValues(new ArrayList());
            if (fd.getName().equals("CLOSURECODEID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }
            fldList.add(fd);
        }

        return fldList;
    }

    /**
     * Override the method to delete the fields which are not needed to be posted
     * at the time of request creation. Eg. approvers to be added
     *
     * @param fields - ArrayList containing the list of FieldDetails
     */
    @Override
    protected ArrayList removeCreateOnlyFields(ArrayList fields) {
        // The copy is changed while the original is iterated, so removing from the copy does not
        // disturb the iterator. Only APPROVERS is dropped, and the FieldDetail objects themselves
        // are shared with the input list.
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if ("APPROVERS".equals(fieldName)) {
                posFields.remove(fd);
            }
        }
        return posFields;
    }

    /**
     * Fills the form from the stored template. It sets the list columns, the five approval stages
     * in "<userId>" and "<roleId>_orgRoleId" form, and the selected user groups and technician
     * groups. When no template row matches, the form is left as it was. Group selections are set
     * only when at least one exists, so an empty selection leaves any earlier form value.
     */
    public void setTemplateDetailsInForm(Long templateId, SCatalogTemplateForm templateForm) throws Exception {

        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "COMMENTS"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "AUTOAPPROVAL"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "ALLSHOULDAPPROVE"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "FIRSTRESPONSE"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "ASSIGNTECHIFAPPROVED"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TOTAL_COST"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "COST_DESRIPTION"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "HAS_GROUP"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "SLAID"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "RESOURCE_VIEW"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TRIGGERTASKONCREATE"));
        sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TRIGGERTASKONAPPROVE"));

        sqi.setCriteria(c);
        DataObject rtDO = DataAccessUtil.getInstance().get(sqi);

        if (rtDO.containsTable("RequestTemplate_List")) {
            Row reqTemplateRow = rtDO.getRow("RequestTemplate_List");
            String templateName = (String) reqTemplateRow.get("TEMPLATENAME");
            String templateComments = (String) reqTemplateRow.get("COMMENTS");
            Boolean showToRequester = (Boolean) reqTemplateRow.get("SHOWTOREQUESTER");
            Boolean isDeleted = (Boolean) reqTemplateRow.get("ISDELETED");
            Boolean triggerTaskOnCreate = (Boolean)reqTemplateRow.get("TRIGGERTASKONCREATE");
            Boolean triggerTaskOnApprove = (Boolean)reqTemplateRow.get("TRIGGERTASKONAPPROVE");
            Long slaID = (Long) reqTemplateRow.get("SLAID");
            Boolean isAutoApproval = (Boolean) reqTemplateRow.get("AUTOAPPROVAL");
            Boolean isAllShouldApprove = (Boolean) reqTemplateRow.get("ALLSHOULDAPPROVE");
            Boolean isFirstResponse = (Boolean) reqTemplateRow.get("FIRSTRESPONSE");
            Boolean isAssignTechIfApproved = (Boolean) reqTemplateRow.get("ASSIGNTECHIFAPPROVED");
            Double cost = (Double) reqTemplateRow.get("TOTAL_COST");
            String costDesc = (String) reqTemplateRow.get("COST_DESRIPTION");
            Long serviceId = (Long) reqTemplateRow.get("PARENT_SERVICE");
            // RESOURCE_VIEW is read as an Integer and turned into "1" or "2", the text that
            // createTemplate and updateTemplateAttributes compare against.
            String resourceViewType =((Integer)reqTemplateRow.get("RESOURCE_VIEW")).toString();

            templateForm.setTempId(templateId.toString());
            templateForm.setServiceID(serviceId.toString());
            templateForm.setTemplateName(templateName);
            templateForm.setTempComments(templateComments);
            templateForm.setIsDeleted(isDeleted);
            templateForm.setTriggerTaskOnCreate(triggerTaskOnCreate);
            templateForm.setTriggerTaskOnApprove(triggerTaskOnApprove);

            templateForm.setShowToRequester(showToRequester);
            // A null SLAID leaves the form's SLA unchanged.
            if (slaID != null) {
                templateForm.setServiceSlaID(slaID.toString());
            }
            templateForm.setAllShouldApprove(isAllShouldApprove);
            templateForm.setFirstResponse(isFirstResponse);
            templateForm.setAutoApproval(isAutoApproval);
            templateForm.setAssignTechIfApproved(isAssignTechIfApproved);
            String costString = (cost != null ? cost.toString() : null);
            templateForm.setTotalServiceCost(costString);
            templateForm.setCostDescription(costDesc);
            templateForm.setResourceViewType(resourceViewType);

            List<String> selectedApproversForStageOne = ServiceTemplateUtil.getInstance().getApproversForService(templateId, 1L);
            templateForm.setSelectedApproversForStageOne(selectedApproversForStageOne.toArray(new String[0]));

            List<String> selectedApproversForStageTwo = ServiceTemplateUtil.getInstance().getApproversForService(templateId, 2L);
            templateForm.setSelectedApproversForStageTwo(selectedApproversForStageTwo.toArray(new String[0]));

            List<String> selectedApproversForStageThree = ServiceTemplateUtil.getInstance().getApproversForService(templateId, 3L);
            templateForm.setSelectedApproversForStageThree(selectedApproversForStageThree.toArray(new String[0]));

            List<String> selectedApproversForStageFour = ServiceTemplateUtil.getInstance().getApproversForService(templateId, 4L);
            templateForm.setSelectedApproversForStageFour(selectedApproversForStageFour.toArray(new String[0]));

            List<String> selectedApproversForStageFive = ServiceTemplateUtil.getInstance().getApproversForService(templateId, 5L);
            templateForm.setSelectedApproversForStageFive(selectedApproversForStageFive.toArray(new String[0]));

            TreeMap ugMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(templateId,"ServiceCatalog");

            if (ugMap != null && ugMap.size() > 0) {
                Object[] ugObjArr = ugMap.keySet().toArray();
                String[] ugStrArr = new String[ugObjArr.length];
                for (int i = 0; i < ugObjArr.length; i++) {
                    ugStrArr[i] = ugObjArr[i].toString();
                }
                templateForm.setSelectedUserGroupsId(ugStrArr);
            }
            TreeMap gMap = TemplateToGroupUtil.getInstance().getSelectedGroupsList(templateId);
            if (gMap != null && gMap.size() > 0) {
                Object[] gObjArr = gMap.keySet().toArray();
                String[] gStrArr = new String[gObjArr.length];
                for (int i = 0; i < gObjArr.length; i++) {
                    gStrArr[i] = gObjArr[i].toString();
                }
                templateForm.setSelectedGroupsId(gStrArr);
                logger.log(Level.INFO, "inside ServiceTemplate -> setSelectedGroupsId called");
            }
        }
    }

    /**
     * Makes copyCount copies of a template, and only for users with the SDAdmin role. The source
     * is read once into a form and two field lists. Each copy is added with the technician field
     * layout, then updated with the requester layout, and then gets the source's tasks, resources
     * and rules. A failing copy is written to the system log and skipped. The returned JSON holds
     * TemplateCounts, the number of successful copies, and RulesCopyResult from the last
     * successful rules copy, or empty text when none succeeded.
     */
    public JSONObject copyTemplate(Long templateId, int copyCount, String serviceId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new Exception("User does not have permission to copy service template");
        }

        String result;
        int resultCount = 0;
        SCatalogTemplateForm templateForm = new SCatalogTemplateForm();
        ServiceTemplateUtil.getInstance().setTemplateDetailsInForm(templateId, templateForm);
        // A given serviceId places the copies under another parent service; null keeps the
        // source's parent service.
        if (serviceId != null) {
            templateForm.setServiceID(serviceId);
        }
        ArrayList techFieldList = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, "Technician");
        ArrayList reqFieldList = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, "Requester");
        JSONObject serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
        JSONArray resList = serviceResources.getJSONArray("resources");

        String originalName = templateForm.getTemplateName();
        // A single timestamp in d MMM yyyy HH:mm:ss form is shared by all copies made in one call,
        // and the copy number keeps their names apart, as in "Name - Copy 2 [timestamp]".
        String timeStampStr = " [" + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date()) + "]";
        String newName;
        JSONObject rulesCopyResultJson = new JSONObject();
        result = "";
        for (int i = 0; i < copyCount; i++) {
            try {
                newName = originalName + " - Copy " + (i + 1) + timeStampStr;
                templateForm.setTemplateName(newName);
                // The thread-local service id is set again for every copy, because the add and
                // update paths read it.
                HashMap locals = new HashMap(5);
                locals.put("SERVICEID", templateForm.getServiceID());
                SDPThreadLocal.set(locals);
                Long copyTemplateId = ServiceTemplateUtil.getInstance().addRequestTemplate(templateForm, techFieldList);
                // An id that is null or does not belong to the new copy fails here, and that copy
                // is counted as failed.
                if (copyTemplateId == null || !copyTemplateId.equals(getTemplateId(newName))) {
                    throw new Exception("Copy " + newName + " could not be added");
                }
                // The same form is reused for the requester layout update, now pointed at the new
                // copy's id and already carrying the copy's name.
                templateForm.setForRequester(true);
                templateForm.setTempId(copyTemplateId.toString());
                ServiceTemplateUtil.getInstance().updateRequestTemplate(templateForm, reqFieldList);
                TemplateTaskReqUtils.getInstance().copyTemplateTasks(templateId, copyTemplateId);
                // Resources are copied only when the source template has any.
                if (resList.length() > 0) {
                    ServiceCatalogUtil.getInstance().addResourcesFromJSON(copyTemplateId, serviceResources);
                }
                result = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId, "SERVICE");
                resultCount++;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception when creating {0}th copy of template", (i + 1));
                e.printStackTrace();
                String msg = "Exception when creating copy " + (i + 1) + " for template - " + originalName;
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, e.getMessage(), 1, 1);
            }
        }
        if (resultCount > 0) {
            String msg = resultCount + " copies created for template - " + originalName;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, "", 2, 1);
        }
        rulesCopyResultJson.put("RulesCopyResult", result);
        rulesCopyResultJson.put("TemplateCounts", resultCount);
        return rulesCopyResultJson;
    }

    public DataObject getOrgRoles() throws Exception {
        DataObject orgRolesDO = null;
        ArrayList<String> tableName = new ArrayList<String>();
        tableName.add("OrgRoles");
        try {
            // A cache hit avoids taking the lock. On a miss the lock on this instance is taken and
            // the cache is checked again, so concurrent callers load the OrgRoles table only once.
            // Rows are sorted by role name. Errors are printed, and null is returned.
            orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, Boolean.FALSE);
            if (orgRolesDO == null) {
                synchronized (this) {
                    orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, Boolean.FALSE);
                    if (orgRolesDO == null) {
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
                        sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
                        sql.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
                        orgRolesDO = DataAccessUtil.getInstance().get(sql);
                        CacheUtil.addToCache("ORG_ROLES", orgRolesDO, tableName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return orgRolesDO;
    }

    /**
     * Maps each org role to the one user who fills it for userid, keyed by role id. With a null or
     * empty approverDesigList, every role is checked. Role 1 resolves to the user's department
     * head, role 2 to the person the user reports to, and any higher id to the first user
     * RoleUtils returns for that role. Roles with no user are only logged and left out. Example:
     * roles [1, 5] with department head 20 and role-5 users [31, 32] give {1=20, 5=31}.
     */
    public HashMap getUserIdforOrgRole(ArrayList approverDesigList, Long userid) throws Exception {
        HashMap roleUserMp = new HashMap();
        Long roleUserID = null;
        DataObject desigListDO = getOrgRoles();
        Criteria apprCrit = null;
        if (approverDesigList != null && !approverDesigList.isEmpty()) {
            apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(), QueryConstants.IN);
        }

        Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long orgRoleID = (Long) row.get("ORGROLEID");
            if (orgRoleID == 1) {// DEPT HEAD

                roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userid);

                logger.log(Level.INFO, "ssssssssssss::{0}", roleUserID);
                if (roleUserID != null) {
                    roleUserMp.put(orgRoleID, roleUserID);
                } else {
                    logger.log(Level.WARNING, "ServiceApproval : No Department Head found for the user's department ");
                }
            } else if (orgRoleID == 2) {// REPORTING TO
                roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
                logger.log(Level.INFO, "ssssssssssss--1::{0}", roleUserID);
                if (roleUserID != null) {
                    logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ::{0}", roleUserID);
                    roleUserMp.put(orgRoleID, roleUserID);
                } else {
                    logger.log(Level.WARNING, "Reportingto : No Reporting user found for the user's department ");
                }
            } else if (orgRoleID > 2) { // ORGROLES

                ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID);
                if (roleUserIds.size() > 0) {
                    roleUserMp.put(orgRoleID, roleUserIds.get(0));
                    logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}", roleUserMp);
                } else {
                    logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
                }
            }
        }
        return roleUserMp;
    }

    public HashMap getUserIdforOrgRole(Long userid) throws Exception {
        return this.getUserIdforOrgRole(null, userid);
    }

    protected void copyApprovalDetails(Long templateId, Long copyTemplateId) throws Exception {
    }

    /**
     * The SLAs associated with a service template (SC_TemplateSLAAssociation, as the template cache
     * keeps them).
     */
    public java.util.List<Long> getAssociatedSlas(Long templateId) throws Exception {
        // Reads the cached association rows from RequestTemplateCacheUtil and returns the
        // template's SLA ids in row order, each one once.
        java.util.List<Long> slas = new java.util.ArrayList<Long>();
        DataObject associations = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociationsDO();
        java.util.Iterator rows = associations.getRows("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Object slaId = ((Row) rows.next()).get("SLAID");
            if (slaId != null && !slas.contains(slaId)) {
                slas.add((Long) slaId);
            }
        }
        return slas;
    }

    /**
     * How many service templates the SLA is associated with.
     */
    public Integer getAssociatedTemplatesCount(Long slaId) throws Exception {
        // Counts the SLA's association rows with a fresh query, not the cache that
        // getAssociatedSlas uses.
        DataObject associations = ResourcesUtil.getInstance().get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLAID"), slaId, QueryConstants.EQUAL));
        int count = 0;
        java.util.Iterator rows = associations.getRows("SC_TemplateSLAAssociation");
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        return count;
    }

    /**
     * The service template's association with the SLA (SC_TemplateSLAAssociation) that a request
     * takes as its service SLA: of the template when one is given, else the SLA's first
     * (its default one when asked); null when the SLA has none.
     */
    public Long getServiceSlaId(Long templateId, Long slaId, boolean onlyDefault) throws Exception {
        // Returns the association's ID column, not the SLA id. The criteria always filters by SLA;
        // a non-null templateId narrows it to that template, and onlyDefault also requires
        // ISDEFAULT to be true. When several rows match, getFirstValue picks one of them.
        Criteria criteria = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLAID"), slaId, QueryConstants.EQUAL);
        if (templateId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        }
        if (onlyDefault) {
            criteria = criteria.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
        }
        DataObject associations = ResourcesUtil.getInstance().get("SC_TemplateSLAAssociation", criteria);
        return associations.containsTable("SC_TemplateSLAAssociation") ? (Long) associations.getFirstValue("SC_TemplateSLAAssociation", "ID") : null;
    }

    /**
     * The service template associations of the SLAs.
     */
    public java.util.List<Long> getServiceSlaIds(java.util.List<Long> slaIds) throws Exception {
        java.util.List<Long> ids = new java.util.ArrayList<Long>();
        // Collects the association ids of all rows whose SLAID is in the list. A result without
        // the association table gives an empty list.
        DataObject associations = ResourcesUtil.getInstance().get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLAID"), slaIds.toArray(), QueryConstants.IN));
        java.util.Iterator rows = associations.containsTable("SC_TemplateSLAAssociation") ? associations.getRows("SC_TemplateSLAAssociation") : java.util.Collections.emptyIterator();
        while (rows.hasNext()) {
            ids.add((Long) ((Row) rows.next()).get("ID"));
        }
        return ids;
    }
}
