package com.adventnet.servicedesk.query.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    /**
     * Role based request restriction criteria
     *
     * @param woAlias
     * @param wosAlias
     * @param queueAlias
     * @return crit
     * @throws Exception
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias) throws Exception {
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        // Requesters are filtered only by project association. None of the technician role checks
        // below apply to them.
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            return ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(loggedInUserId, woAlias);
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            // A null criteria means no restriction is added for administrators.
            return (Criteria) null;
        } else {
            Criteria ownerCrit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), loggedInUserId, 0);
            Criteria requesterCrit = new Criteria(Column.getColumn(woAlias, "REQUESTERID"), loggedInUserId,
                    0);
            Criteria finalCrit = null;
            // The roles are checked in this order, so ViewScopedReq wins when a user holds
            // several. A technician with none of the three roles also gets null.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                finalCrit = ownerCrit.or(requesterCrit);
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                Criteria queueCriteria = getQueueCriteria(loggedInUserId, queueAlias, "QUEUEID");
                finalCrit = ownerCrit.or(requesterCrit);
                if (queueCriteria != null) {
                    finalCrit = finalCrit.or(queueCriteria);
                }
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                Criteria siteCrit = getSiteCriteria(loggedInUserId, woAlias, "SITEID");
                finalCrit = ownerCrit.or(requesterCrit);
                if (siteCrit != null) {
                    finalCrit = finalCrit.or(siteCrit);
                }
            }
            logger.log(Level.FINE, "getRestrictionRoleCriteria >> {0}", finalCrit);
            return finalCrit;
        }
    }

    public Criteria getSiteCriteria(Long loggedInUserId, String tableName, String columnName) throws Exception {
        SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedInUserId,
                0);
        siteSq.setCriteria(userCri);
        siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        DerivedColumn column = new DerivedColumn("SITEID", siteSq);
        // Comparator 8 matches the column against the SITEID values returned by the subquery, so
        // the user's site mapping is read when the outer query runs.
        Criteria siteCrit = new Criteria(Column.getColumn(tableName, columnName), column, 8);

        // Under an MSP license, rows with no site are never added, even when the user has
        // ViewRequestsNotInAnySite.
        if (!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            Criteria noSiteCrit = new Criteria(Column.getColumn(tableName, columnName), null, 0);
            siteCrit = siteCrit.or(noSiteCrit);
        }
        return siteCrit;
    }

    /**
     * used to get all requests for the perticular ci in Configuration Items
     *
     * @param ciId
     * @return
     * @throws Exception
     */
    public SelectQuery getWsRequestSQ(String ciId) throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        Long userId = cred.getUserId();
        HashMap map = new HashMap();
        map.put("USER_ID", userId);
        logger.log(Level.FINE, "ciId : {0} userId :{1}", new Object[]{ciId, userId});
        SelectQuery sqImpl = getInstance().getSelectQuery("All_Requests", map);

        // The existing criteria of All_Requests is kept by ANDing it in below, so its own
        // restrictions still apply.
        Criteria oldCrit = sqImpl.getCriteria();
        String[] baseColumn = {"WORKORDERID"};
        String[] refColumn = {"WORKORDERID"};
        // "wo" is the alias used inside All_Requests, so the join must name it rather than the
        // table.
        sqImpl.addJoin(new Join("wo", "WorkOrderToCI", baseColumn, refColumn, 1));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));

        Criteria c = new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), (String) ciId, 0);
        if (oldCrit != null) {
            c = c.and(oldCrit);
        }
        if (cred.getRoles().contains("ViewQueueReq")) {// No I18N
            Criteria qTechCrit = null;
            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), (Long) userId, 0);
            Vector qtechs = DBUtilities.getInstance().getResultVector("Queue_Technician", criteria, "QUEUEID");
            // The queue ids are ORed together. If the technician is in no queue, only owner and
            // requester matching remain.
            for (int i = 0; i < qtechs.size(); i++) {
                // The result vector is expected to hold Long values, or this cast fails.
                Criteria cqtech = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), (Long) qtechs.get(i), 0);
                if (qTechCrit != null) {
                    qTechCrit = qTechCrit.or(cqtech);
                } else {
                    qTechCrit = cqtech;
                }
            }
            Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), (Long) userId, 0);// No I18N
            Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"), (Long) userId,
                    0);// NO I18N
            if (qTechCrit != null) {
                ownerCrit = qTechCrit.or(ownerCrit);// No I18N
            }
            ownerCrit = ownerCrit.or(requesterCrit);
            c = c.and(ownerCrit);
        }
        sqImpl.setCriteria(c);
        return sqImpl;
    }

    /**
     * Returns the email id of the requester using the USERID
     *
     * @param userid
     * @return email id
     */
    public String getUserEmailId(Long userid) throws Exception {

        String email = "";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j1 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"},
                1);
        sq.addJoin(j1);
        Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},
                new String[]{"CONTACTINFO_ID"}, 1);
        sq.addJoin(j2);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, 0);
        sq.setCriteria(c1);

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        // An empty string is returned when the user has no contact row or no email. With several
        // contact rows, only the first email is used.
        if (dob != null && dob.getFirstValue("AaaContactInfo", "EMAILID") != null) {
            email = dob.getFirstValue("AaaContactInfo", "EMAILID").toString();
        }
        return email;
    }

    public Criteria getSiteCritForReport(String siteId, String tableName, boolean isAdmin) throws Exception {
        Map sites = new Hashtable();
        Criteria siteCriteria = null;

        // The literal string "null" is treated like a missing value. Restricted technicians fall
        // back to their own sites (-2); admins and all-access technicians fall back to no filter
        // (0).
        if (siteId == null || "null".equals(siteId)) {
            if (!isAdmin && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                siteId = "-2";
            } else {
                siteId = "0";
            }
        }
        // Only this check trims whitespace. "-1", "-2" and plain ids must arrive untrimmed-equal.
        if (siteId.trim().equals("0")) {
            return siteCriteria;
        } else if (siteId.equals("-1")) {
            siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
        } else if (siteId.equals("-2")) {
            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            // If the user has no sites and lacks ViewRequestsNotInAnySite, the criteria stays
            // null.
            if (sites != null && !sites.isEmpty()) {
                Object[] siteArr = sites.keySet().toArray();
                siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteArr, 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableName, "SITEID"), null, 0));
                }
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
            }
        } else {
            // Any other value is matched as a single site id.
            siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, 0);
        }

        return siteCriteria;
    }

    public Criteria getCriteriaForDashboard(HttpServletRequest request, Criteria open_c, Criteria theCrit) throws Exception {
        // Only the first attribute present among priority, level, category and mode is used.
        // Values other than "NA" and "others" leave theCrit unchanged.
        if (request.getAttribute("priority") != null) {
            String priValue = (String) request.getAttribute("priority");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "PRIORITYID"), null,
                        0);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "PRIORITYID", open_c, theCrit);
            }
        } else if (request.getAttribute("level") != null) {
            String priValue = (String) request.getAttribute("level");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "LEVELID"), null, 0);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "LEVELID", open_c, theCrit);
            }
        } else if (request.getAttribute("category") != null) {
            String priValue = (String) request.getAttribute("category");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "CATEGORYID"), null, 0);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "CATEGORYID", open_c, theCrit);
            }
        } else if (request.getAttribute("mode") != null) {
            String priValue = (String) request.getAttribute("mode");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "MODEID"), null, 0);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wo", "MODEID", open_c, theCrit);
            }
        } else {
            // This branch is reached only when none of the four attributes is set.
            theCrit = getSiteDashBoradSC(request, open_c, theCrit);
        }

        return theCrit;
    }

    public Criteria getOthersCriteria(HttpServletRequest request,
                                      String tableAlias, String columnAlias, Criteria open_c, Criteria theCrit) throws Exception {
        // addedIds is a comma separated id list to exclude; a "-" entry excludes the unassigned (null) values
        String addedIds = (String) request.getAttribute("addedIds");
        Criteria addedIdsCri = null;
        if (addedIds != null) {
            // The list is expected to start with a comma, as in ",3,5,-", so a "-" entry is never
            // at index 0. Any text before the first comma is skipped by the parse.
            if (addedIds.indexOf('-') > 0) {
                addedIdsCri = new Criteria(Column.getColumn(tableAlias, columnAlias), null, 1);
            }
            ArrayList addedIdsArr = new ArrayList();
            int i = 0;
            String tempStr = null;
            int strtIndex = 0;
            int endIndex = 0;
            // Each pass takes the text between the first two commas and keeps the rest from the
            // second comma on. For ",3,5,-" the passes give "3", "5" and "-", so the ids are [3,
            // 5].
            while (addedIds.length() > 0) {
                strtIndex = addedIds.indexOf(',');
                endIndex = addedIds.indexOf(',', (strtIndex + 1));
                tempStr = null;
                if (endIndex > 0) {
                    tempStr = addedIds.substring(strtIndex + 1, endIndex);
                    addedIds = addedIds.substring(endIndex);
                } else {
                    tempStr = addedIds.substring(strtIndex + 1);
                    addedIds = "";
                }
                // The "-" marker only switches on the non-null condition above. It is never used
                // as an id.
                if (!"-".equals(tempStr)) {
                    addedIdsArr.add(tempStr);
                }
                i++;
            }
            if (addedIdsCri != null) {
                addedIdsCri = addedIdsCri.and(new Criteria(Column.getColumn(tableAlias, columnAlias),
                        addedIdsArr.toArray(), 9));
            } else {
                addedIdsCri = new Criteria(Column.getColumn(tableAlias, columnAlias), addedIdsArr.toArray(),
                        9);
            }
            // Only the exclusion is ANDed onto open_c, so any theCrit passed in is dropped when
            // addedIds is present.
            theCrit = open_c.and(addedIdsCri);
        }
        return theCrit;
    }

    public void handleRequesterAdditionInConsole(HashMap<String, String> hm) throws Exception {
        StringBuilder sb = new StringBuilder();
        // This builds "key=value" pairs joined by commas. For {a=1, b=2} the result is "a=1,b=2",
        // in HashMap order.
        if ((hm != null) && (hm.size() > 0)) {
            Iterator it = hm.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                sb.append(pairs.getKey()).append("=").append(pairs.getValue()).append(",");
            }
        }
        String data = sb.toString();

        // This drops the trailing comma. An empty map leaves data as "".
        if (!data.equals("")) {
            data = data.substring(0, data.length() - 1);
        }
        logger.log(Level.INFO, "data in handleRequesterAdditionInConsole:", data);
        String protocol = ServiceDeskUtil.getInstance().getScheme();
        String urlStr = protocol + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl();
        // The whole pair list is URL-encoded so it travels as the single data query parameter.
        data = URLEncoder.encode(data, "UTF8");
        String servlet = "/servlet/ITMSSDPIntfServlet?action=handleRequesterAdditionInConsole&data=" + data;
        PostMethod post = null;
        try {
            post = new PostMethod(urlStr + servlet);
            HttpClient httpclient = new HttpClient();
            httpclient.executeMethod(post);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The connection is released even when executeMethod throws.
            if (post != null) {
                post.releaseConnection();
            }
        }

    }

    public String getAccountName(Long accountId) throws Exception {
        String accountName = null;
        Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, 0);
        // This returns null when no organization has the given id.
        accountName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", cri, "NAME");
        return accountName;
    }

    public SelectQuery getRequestsForCI(Criteria crt, Boolean isService) {
        SelectQueryImpl woSqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] baseTableColumns1 = {"WORKORDERID"};
        String[] referencedTableColumns1 = {"WORKORDERID"};
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
        woSqImpl.addJoin(join_wo1_wos1);

        String[] baseTableColumns2 = {"STATUSID"};
        String[] referencedTableColumns2 = {"STATUSID"};
        Join join_wo2_stat2 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns2, referencedTableColumns2, 1);
        woSqImpl.addJoin(join_wo2_stat2);

        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, 1);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String[] baseTableColumns4 = {"REQUESTERID"};
        String[] referencedTableColumns4 = {"USERID"};
        Join join_wo4_sduser4 = new Join("WorkOrder", "SDUser", baseTableColumns4, referencedTableColumns4, 1);
        woSqImpl.addJoin(join_wo4_sduser4);

        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "Title"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME", "CreatedDate"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID", "WOID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID", "SID"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "Status"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
        woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Requester"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        // isService is unboxed here, so a null value throws. Service lookups skip the
        // WorkOrderToCI join, so the caller's criteria must not refer to that table.
        if (!isService) {
            String[] baseTableColumns5 = {"WORKORDERID"};
            String[] referencedTableColumns5 = {"WORKORDERID"};
            Join join_wo4_res4 = new Join("WorkOrder", "WorkOrderToCI", baseTableColumns5, referencedTableColumns5, 1);
            woSqImpl.addJoin(join_wo4_res4);
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
        }
        woSqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        woSqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
        woSqImpl.setCriteria(crt);

        return woSqImpl;
    }

    public Criteria getQueueCriteria(Long loggedInUserId, String queueAlias, String column) throws Exception {
        SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        queueQry.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), loggedInUserId,
                0);
        queueQry.setCriteria(queueCriteria);
        DerivedColumn column1 = new DerivedColumn("QUEUEID", queueQry);
        // Comparator 8 against the derived column limits rows to the queues the technician is
        // mapped to in Queue_Technician.
        queueCriteria = new Criteria(Column.getColumn(queueAlias, column), column1, 8);
        return queueCriteria;
    }

    public Criteria getQueueCriteriaFromName(String queueName, String queueAlias) throws Exception {
        SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),
                queueName, 0);
        queueQry.setCriteria(queueCriteria);
        DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);
        // A queue name shared by several QueueDefinition rows matches all of their ids.
        queueCriteria = new Criteria(Column.getColumn(queueAlias, "QUEUEID"), column, 8);
        return queueCriteria;
    }

    public DataObject getCustomFilterDO() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "FILTER_NAME"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "IS_ADVANCEDSEARCH"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "QUERYID"));
        Join join = new Join("CustomFilter_Details", "CustomFilter_SQL", new String[]{"FILTERID"},
                new String[]{"FILTERID"}, 2);
        sql.addJoin(join);
        SortColumn sc = new SortColumn(Column.getColumn("CustomFilter_Details", "FILTER_NAME"), true);
        sql.addSortColumn(sc);

        // Only MODULE_ID 1 rows are read, sorted by filter name.
        Criteria c = new Criteria(Column.getColumn("CustomFilter_Details", "MODULE_ID"), new Long(1L), 0);//1 - for custom filters
        sql.setCriteria(c);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        ArrayList tableNames = new ArrayList();
        tableNames.add("CustomFilter_Details");
        tableNames.add("CustomFilter_SQL");
        // This call also stores the result in the cache under CUSTOM_FILTERS_DO, tied to both
        // tables.
        SDCacheUtil.addToCache("CUSTOM_FILTERS_DO", dObj, tableNames);
        return dObj;
    }

    public Long getEndTimeToday() throws Exception {
        Calendar cal = new GregorianCalendar(Locale.US);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // set() does not reset MILLISECOND, so the result carries the current millisecond (0–999)
        // after 23:59:59. The default time zone is used; Locale.US does not change it.
        cal.set(year, month, day, 23, 59, 59);
        Date date = cal.getTime();
        long timeMillis = date.getTime();
        return new Long(timeMillis);

    }

    public Long getStartTimeToday() throws Exception {
        Calendar cal = new GregorianCalendar(Locale.US);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // As above, the value lands between 00:00:00.000 and 00:00:00.999 of the current day in
        // the default time zone.
        cal.set(year, month, day, 0, 0, 0);
        Date date = cal.getTime();
        long timeMillis = date.getTime();
        return new Long(timeMillis);

    }
}
