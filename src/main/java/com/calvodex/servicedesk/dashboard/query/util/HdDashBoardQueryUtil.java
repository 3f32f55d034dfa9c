/*
 * Builds the filters that limit help desk dashboard widgets to what the current user may see,
 * either as Criteria added to a SelectQuery or as raw SQL text for hand-written queries on each
 * database. Site scope comes from the user's saved DASHBOARD-SITE preference. Without it, admins
 * and all-access technicians get every site and other users get their own sites; scoped, queue and
 * manager roles and the saved DASHBOARD-QUEUEIDS support-group preference narrow it further.
 * applySiteCriteria serves SelectQuery widgets and finishes with applySupportGroupCriteria, while
 * the two last-X-days builders join getSiteCriteriaForSQL and getSupportGroupCritForSQL into their
 * WHERE clauses. getModifiedSql turns a widget query into a grouped, aggregated one using a cached
 * widget-to-column table.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HdDashBoardQueryUtil extends DashBoardQueryUtil {

    /**
     * Process-wide instance, set on the first getInstance call and reused afterwards; it may be a
     * configured subclass rather than this class.
     */
    private static HdDashBoardQueryUtil dbQryUtil = null;
    /**
     * Active database name, looked up once by the first raw-SQL builder and then reused to pick
     * the MySQL, SQL Server or PostgreSQL query text.
     */
    private static String dbName = null;
    

    private static Logger logger = Logger.getLogger(HdDashBoardQueryUtil.class.getName());

    /**
     * Returns the shared instance, preferring the class ServiceDeskUtil has registered under
     * DASHBOARD_UTIL and creating a plain HdDashBoardQueryUtil only when none is registered.
     * Internal calls go through getInstance(), so an override in the registered class takes
     * effect.
     */
    public static HdDashBoardQueryUtil getInstance() throws Exception {
        if(dbQryUtil == null) {
             ServiceDeskUtil.getInstance();
             dbQryUtil = (HdDashBoardQueryUtil)ServiceDeskUtil.getUtilClassInstance("DASHBOARD_UTIL", null);
             if(dbQryUtil == null){
                dbQryUtil = new HdDashBoardQueryUtil();
            }
        }
        return dbQryUtil;
    }


        /**
         * Adds the user's visibility filter to a widget query and returns the same query object.
         * For a non-admin dashboard user holding ViewScopedReq or ViewQueueReq, the site criteria
         * are ANDed with the owner/requester/queue restriction. For a dashboard user who is not a
         * technician, the manager-role criteria replace the site criteria entirely. In every other
         * case only the site criteria apply. The result is ANDed onto any criteria already on the
         * query, so existing filters are kept.
         */
        public SelectQuery applySiteCriteria(SelectQuery sql,HttpServletRequest request,boolean isFromDashboard) throws Exception{
        logger.log(Level.FINER,"inside HdDashBoardQueryUtil  applySiteCriteria ....");
        Criteria siteCriteria = getDashBoardSiteCriteria("WorkOrder", "SITEID",request);
        Criteria restrictedRoleCriteria = null;
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // The role restriction applies only on the dashboard path and never to SDAdmin; when there
        // are no site criteria, the role restriction alone becomes the filter.
        if((!request.isUserInRole("SDAdmin")) && isFromDashboard && ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userID)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userID)))){
            restrictedRoleCriteria = getRoleRestrictionCriteria(sql);
            if (siteCriteria != null) {
                if (restrictedRoleCriteria != null) {
                    siteCriteria = siteCriteria.and(restrictedRoleCriteria);
                }
            } else if (restrictedRoleCriteria != null) {
                     siteCriteria = restrictedRoleCriteria;
            }
        }
        else if(isFromDashboard && !HdServiceDeskUtil.getInstance().isTechnician()){
            // Requesters are filtered by getManagerRoleCriteria: their own requests, their
            // department's or their department's site, depending on the manager role. Site
            // preferences play no part here.
            restrictedRoleCriteria = getInstance().getManagerRoleCriteria(userID,false);
            siteCriteria = restrictedRoleCriteria;
            restrictedRoleCriteria = null;
        }
        Criteria sqlCri = sql.getCriteria();
        if(siteCriteria != null && !"".equals(siteCriteria)){
            if(sqlCri != null){
                sqlCri = sqlCri.and(siteCriteria);
            }
            else{
                sqlCri = siteCriteria;
            }
            sql.setCriteria(sqlCri);
        }
        // Support-group filtering runs after the site filter so that its criteria wrap the
        // site-filtered criteria already set on the query.
        if(isFromDashboard){
            applySupportGroupCriteria(sql,request,isFromDashboard);
        }
        return sql;
    }
    /**
     * Turns the effective site choice into a Criteria on tableAlias.columnAlias, or null when no
     * site filter applies. A saved DASHBOARD-SITE value wins; the literal text "null" counts as
     * unset. Otherwise admins and all-access technicians get "0" and everyone else "-2". "-1"
     * gives only the null-site criteria, "-2" the user's sites, "0" (admins only)
     * getSiteCriteriaForAdmin, and any other value an equality test on that id. For example, "-2"
     * with sites 3 and 5 and the ViewRequestsNotInAnySite role gives SITEID IN (3,5) OR SITEID =
     * null.
     */
    public Criteria getDashBoardSiteCriteria(String tableAlias, String columnAlias, HttpServletRequest request) throws Exception {
        String siteId = null;
        Criteria siteCriteria = null;
        Map sites = new Hashtable();
        ArrayList siteIds = new ArrayList();
        Long accountId = WebClientUtil.getAccountId();
        String fromPref1 = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
        if (fromPref1 != null && !fromPref1.equals("null")) {
            siteId = fromPref1;
        } else if (request.isUserInRole("SDAdmin") || ( ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) ){
            siteId = "0";
        }
        else {
            siteId = "-2";
        }
        if (siteId != null && siteId.equals("-1")) {
            Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
            if (nullCri != null) {
                siteCriteria = nullCri;
            }
        } else if (siteId != null && siteId.equals("-2")) {
            // Only the keys of the site map are used, as the site ids for the IN list; their order
            // follows the map's iteration order.
            sites = getInstance().getUserSiteIds();
            if (sites != null && !sites.isEmpty()) {
                Iterator sitesIter = sites.keySet().iterator();
                while (sitesIter.hasNext()) {
                    siteIds.add(sitesIter.next());
                }
                // 8 = IN
                siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteIds.toArray(), QueryConstants.IN);
                Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
                if (nullCri != null) {
                    siteCriteria = siteCriteria.or(nullCri);
                }
            } else {
                // A user with no sites sees only site-less requests when allowed, and otherwise
                // gets no site criteria from this branch.
                Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
                if (nullCri != null) {
                    siteCriteria = nullCri;
                }
            }
        } else if (siteId != null && siteId.equals("0") && (request.isUserInRole("SDAdmin") || (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())))) {
            siteCriteria = getInstance().getSiteCriteriaForAdmin(tableAlias, columnAlias);
        } else {
            // 0 = EQUAL
            siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteId, QueryConstants.EQUAL);
        }
        return siteCriteria;
    }
    /**
     * Site map of the logged-in user, keyed by site id; overridable so a subclass can supply a
     * different site set.
     */
    public Map getUserSiteIds() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Hook for an admin's all-sites choice; returning null here means admins get no site filter at
     * all.
     */
    public Criteria getSiteCriteriaForAdmin(String tableAlias, String columnAlias) throws Exception { 
        return (null);
    }
    /**
     * Returns a criterion matching rows whose site column is null, but only for users holding
     * ViewRequestsNotInAnySite; otherwise null, so callers add nothing.
     */
    public Criteria getNullCriteria(String tableAlias, String columnAlias) throws Exception {
        Criteria nullCri = null;
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            nullCri = new Criteria(new Column(tableAlias, columnAlias), null, QueryConstants.EQUAL);
        }
        return nullCri;
    }
    @Override
    public SelectQuery getModifiedSql(SelectQuery sql, String widgetId, String widgetName) throws Exception {
        logger.log(Level.FINER,"inside HdDashBoardQueryUtil  getModifiedSql ....");
        String groupByTable = null;
        String groupByColumn = null;
        ArrayList groupByCols = new ArrayList();
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_TO_GROUPBY_COLUMN");
        // On a cache miss the whole table is loaded with no criteria and cached against its table
        // name, so later calls for any widget are served from memory.
        if(dobj == null || dobj.isEmpty()){
            dobj = DataAccessUtil.getInstance().get("WidgetToGroupByColumn", (Criteria)null);
            List tableNames = new ArrayList();
            tableNames.add("WidgetToGroupByColumn");
            CacheUtil.addToCache("WIDGET_TO_GROUPBY_COLUMN", dobj, tableNames);
        }
        Criteria cri = new Criteria(new Column("WidgetToGroupByColumn","WIDGETID"),widgetId,QueryConstants.EQUAL);
        if(!dobj.isEmpty()){
            // Both values come from the row whose WIDGETID equals widgetId; an unknown widget id
            // leaves them null, and the group-by column is still built from them.
            groupByTable = (String)dobj.getValue("WidgetToGroupByColumn", "GROUPBYTABLE", cri);
            groupByColumn = (String)dobj.getValue("WidgetToGroupByColumn", "GROUPBYCOLUMN", cri);
            groupByCols.add(new Column(groupByTable,groupByColumn));
			if("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByMode".equals(widgetName) || "SLAViolatedRequests".equals(widgetName) || "RequestsApprochingSLA".equals(widgetName) || "SLAViolationByPriority".equals(widgetName) || "SLAViolationByLevel".equals(widgetName) || "SLAViolationByCategory".equals(widgetName) || "SLAViolationByGroup".equals(widgetName) || "SLAViolationByTechnician".equals(widgetName)){
				// Replace each select column with its aggregated form so the query can be grouped
				List selectColumnList = sql.getSelectColumns();
				int selectColumnCnt = selectColumnList.size();
				for(int i=0;i<selectColumnCnt;i++){
					Column col = (Column)selectColumnList.get(i);
					// Per column, by type: BIGINT ID columns become COUNT, except the category,
					// priority, level and mode ids on OpenRequestsBy widgets, which stay as they
					// are. Other BIGINT and all CHAR columns become MAX. BOOLEAN becomes MAX,
					// except ISOVERDUE on the SLA violation widgets, which is kept raw. A column
					// of any other type is removed and not added back.
					if(sql.removeSelectColumn(col)){
						String colName = col.getColumnName();
						String tableName = col.getTableAlias();
						String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnType(colName);
						logger.log(Level.FINEST,"colName ::::: {0}",colName);
						logger.log(Level.FINEST,"dataType ::::: {0}",dataType);
						if(widgetName.startsWith("OpenRequestsBy") && "BIGINT".equals(dataType) && (colName.equals("CATEGORYID") || colName.equals("PRIORITYID") || colName.equals("LEVELID") || colName.equals("MODEID")))
						{
							sql.addSelectColumn(col);
						}
						else if("BIGINT".equals(dataType) && colName.endsWith("ID")){
							sql.addSelectColumn(col.count());
						}
						else if("CHAR".equals(dataType) || "BIGINT".equals(dataType)){
							sql.addSelectColumn(col.maximum());
						}
						else if("BOOLEAN".equals(dataType)){
							if(widgetName.startsWith("SLAViolationBy") && colName.equals("ISOVERDUE"))
							{
								sql.addSelectColumn(col);
								// For SLAViolationBy widgets ISOVERDUE is also grouped on, so each
								// group is split into overdue and not-overdue rows;
								// SLAViolatedRequests keeps it raw without grouping by it.
								groupByCols.add(new Column(tableName,colName));
							}
                            else if(widgetName.equals("SLAViolatedRequests") && colName.equals("ISOVERDUE")){
                                sql.addSelectColumn(col);
                            }
                            else{
                                sql.addSelectColumn(col.maximum());
                            }

						}
					}
				}
			    sql.addGroupByColumns(groupByCols);
                if("RequestsApprochingSLA".equals(widgetName)){
                    // Approaching-SLA rows are sorted by due time in descending order;
                    // OpenRequestsBy widgets are sorted by request count, largest first.
                    SortColumn sortCol = new SortColumn(new Column("WorkOrder","DUEBYTIME"),false);
                    sql.addSortColumn(sortCol);
                }
				else if(widgetName.startsWith("OpenRequestsBy")){
					SortColumn sortCol = new SortColumn((new Column("WorkOrder","WORKORDERID")).count(),false);
					sql.addSortColumn(sortCol);
				}
			}
        }
        // The range is set on every path, including widgets that were not regrouped.
        sql.setRange(new Range(1, 0));
        return sql;
		
    }
	
    /**
     * Returns raw SQL counting parent requests created since N days ago, grouped by day of month
     * and by ISOVERDUE. N is the widget's saved criteria value; for example "7" moves the calendar
     * back seven days and compares CREATEDTIME, in epoch milliseconds, with that instant. The text
     * matches the active database: mysql, mssql or postgres, and null for any other name. A
     * non-numeric criteria value makes Integer.parseInt throw NumberFormatException.
     */
    public String getReqReceivedInLastXDaysSQL(String widgetId, String widgetName,HttpServletRequest request) throws Exception {
        String queryStr = null;
        if(dbName == null){
            dbName =  SDDataManager.getActiveDBName();
        }
        String criObj = HdDashBoardUtil.getInstance().getWidgetCriteriaObj(widgetId,widgetName);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -(Integer.parseInt(criObj)));
        long timeDiff = calendar.getTimeInMillis();
        if(dbName!= null && "mysql".equals(dbName))
        {
            // The wo and woq aliases in this text match the aliased fragments from
            // getSiteCriteriaForSQL(request,true) and getSupportGroupCritForSQL(true). Each
            // fragment starts with " AND " or is empty, so they append straight after the WHERE
            // conditions.
            queryStr = "select EXTRACT(DAY FROM FROM_UNIXTIME(wo.CREATEDTIME/1000)) CREATEDDATE,count(*),ISOVERDUE from workorder wo INNER JOIN workorderstates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = 1 AND wo.CREATEDTIME >= " + timeDiff + " "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by CREATEDDATE,ISOVERDUE order by 1";
        }
        else if(dbName!= null && "mssql".equals(dbName))
        {
            // The SQL Server form shifts the epoch seconds by the server's local offset from UTC
            // before taking the day, and orders by day descending.
            queryStr = "select DATEPART(day,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) 'createdtime', count(wo.WORKORDERID),ISOVERDUE from WorkOrder wo INNER JOIN WorkOrderStates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = 1 AND wo.CREATEDTIME >= " + timeDiff + " "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by DATEPART(day,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')),ISOVERDUE ORDER BY 1 DESC";
        }
        else if(dbName!= null && "postgres".equals(dbName))
        {
            queryStr = "select to_char(to_timestamp(wo.CREATEDTIME/ 1000),'FMDD') as createdtime, count(wo.WORKORDERID),ISOVERDUE from WorkOrder wo INNER JOIN WorkOrderStates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = '1' AND wo.CREATEDTIME >= " + timeDiff + " "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by to_char(to_timestamp(wo.CREATEDTIME/ 1000),'FMDD'),ISOVERDUE ORDER BY 1 DESC";
        }
        return queryStr;
    }

     /**
      * Same as the received-requests query, but it counts requests in closed status by
      * COMPLETEDTIME. The COMPLETEDTIME != 0 test leaves out requests with no completion time.
      */
     public String getReqClosedInLastXDaysSQL(String widgetId, String widgetName,HttpServletRequest request) throws Exception {
        String queryStr = null;
        if(dbName == null){
            dbName =  SDDataManager.getActiveDBName();
        }
        String criObj = HdDashBoardUtil.getInstance().getWidgetCriteriaObj(widgetId,widgetName);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -(Integer.parseInt(criObj)));
        long timeDiff = calendar.getTimeInMillis();
        String cri = null;   
        try {
            // The closed-status criteria are rendered to text and spliced into the SQL. If
            // building them throws NullPointerException, a fixed STATUSID = -100 criterion on wos
            // is used instead; any other exception is rethrown.
            cri = HdSelectQueryUtil.getInstance().getStatusCriteria("closed").toString();
        } catch (NullPointerException ex) {
            cri = new Criteria(Column.getColumn("wos", "STATUSID"), new Long(-100L), QueryConstants.EQUAL).toString();
        } catch (Exception e) {
            throw e;
        }
        if (dbName != null && "mysql".equals(dbName)) {
            queryStr = "select EXTRACT(DAY FROM FROM_UNIXTIME(COMPLETEDTIME/1000)) COMPLTEDDATE,count(*),ISOVERDUE from workorder wo INNER JOIN workorderstates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = 1 AND "+cri+" AND COMPLETEDTIME != 0 AND COMPLETEDTIME >= "+timeDiff+" "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by COMPLTEDDATE,ISOVERDUE order by 1";
        }
        else if (dbName != null && "mssql".equals(dbName)) {
            queryStr = "select DATEPART(day,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (COMPLETEDTIME/1000),'1970-01-01 00:00:00')) 'COMPLTEDDATE', count(wo.WORKORDERID),ISOVERDUE from WorkOrder wo INNER JOIN WorkOrderStates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = 1 AND "+cri+" AND COMPLETEDTIME != 0 AND COMPLETEDTIME >= "+timeDiff+" "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by DATEPART(day,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (COMPLETEDTIME/1000),'1970-01-01 00:00:00')),ISOVERDUE ";
        }
        else if (dbName != null && "postgres".equals(dbName)) {
            queryStr = "select to_char(to_timestamp(completedtime/ 1000),'FMDD') as COMPLTEDDATE, count(wo.WORKORDERID),ISOVERDUE from WorkOrder wo INNER JOIN WorkOrderStates wos ON wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Workorder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID where wo.ISPARENT = '1' AND "+cri+" AND COMPLETEDTIME != 0 AND COMPLETEDTIME >= "+timeDiff+" "+ getSiteCriteriaForSQL(request,true)+getSupportGroupCritForSQL(true)+" group by to_char(to_timestamp(completedtime/ 1000),'FMDD'),ISOVERDUE";
        }
        return queryStr;
    }
    
    /**
     * Same as the two-argument form with unaliased table names.
     */
    public String getSiteCriteriaForSQL(HttpServletRequest request) throws Exception {
        return getSiteCriteriaForSQL(request, false);
    }
      
    /**
     * Returns a raw SQL fragment, starting with " AND " or empty, that limits requests by site.
     * Non-technicians get the requester or manager scope from getRequesterScopedWorkOrderCriteria
     * instead, and their site preference is ignored. Otherwise the site id is chosen as in
     * getDashBoardSiteCriteria and rendered by getSiteCriteria.
     */
    public String getSiteCriteriaForSQL(HttpServletRequest request,boolean useAlias) throws Exception {
        String siteId = null;
        String siteCri = "";
        String requesterCrit = getInstance().getRequesterScopedWorkOrderCriteria(useAlias);
        if(requesterCrit != null){
            return requesterCrit;
        }
        Long accountId = WebClientUtil.getAccountId();
        String fromPref1 = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
        if (fromPref1 != null && !fromPref1.equals("null")) {
            siteId = fromPref1;
        }
        else if(request.isUserInRole("SDAdmin") || (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())))
        {
            siteId ="0";
        }
        else {
            siteId ="-2";      
        }
        siteCri = getSiteCriteria(siteId,request);
        return siteCri;
    }

    /**
     * Renders a site choice as SQL text: "-1" gives SITEID IS NULL, "-2" the user's site ids, "0"
     * no site condition, and any other value SITEID = that number. The user id for "-2" is read
     * from the session attribute userID. For example, sites 3 and 5 build ",3,5", the leading
     * comma is dropped, and the result is " AND SITEID IN (3,5)", with OR SITEID IS NULL added for
     * ViewRequestsNotInAnySite. Non-admins then pass the text through
     * applyRoleRestrictionForQuery; a null siteId returns "".
     */
    public String getSiteCriteria(String siteId,HttpServletRequest request) throws Exception {
        String siteCri = "";
        if (siteId != null) {
            if (siteId.equals("-1")) {
                siteCri = siteCri + " AND SITEID IS NULL";
            } else if (siteId.equals("-2")) {
                Map siteHash = ServiceDeskUtil.getInstance().getUserSites((Long) request.getSession().getAttribute("userID"));
                String siteIds = "";
                Iterator it = siteHash.keySet().iterator();
                while (it.hasNext()) {
                    siteIds = siteIds + "," + it.next();
                }
                if (siteIds.length() > 0) {
                    siteIds = siteIds.substring(1);
                    if (request.isUserInRole("ViewRequestsNotInAnySite")) {
                        siteCri = siteCri + " AND ( SITEID IN (" + siteIds + ") OR SITEID IS NULL )";
                    } else {
                        siteCri = siteCri + " AND SITEID IN (" + siteIds + ")";
                    }
                } else if (request.isUserInRole("ViewRequestsNotInAnySite")) {
                    siteCri = siteCri + " AND ( SITEID IS NULL )";
                }
            } else if (siteId.equals("0")) {
                logger.log(Level.FINE,"inside SDAdmin check...");
            } else {
                // Parsing to long means a value that is not a number throws NumberFormatException
                // instead of reaching the SQL.
                siteCri = siteCri + " AND SITEID = " + Long.parseLong(siteId.trim());
            }
            if(!request.isUserInRole("SDAdmin")){
                siteCri = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(siteCri,true);
            }
        }
        return siteCri;
    }
    
    /**
     * Builds the scoped-role filter: requests the user owns or requested, and for ViewQueueReq
     * also requests in the technician's scoped queues. It returns null when the user has neither
     * role.
     */
    private Criteria getRoleRestrictionCriteria(SelectQuery sql)throws Exception{
        Criteria restrictedRoleCriteria = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
         if ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId))) {
         Criteria ownerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL);
                Criteria requesterCriteria = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
                Criteria queueCriteria = null;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                    List groupList = ServiceDeskUtil.getInstance().getScopedQueuesOfTech(userId);
                    Object[] groupIds = null;
                    if (!groupList.isEmpty()) {
                        groupIds = groupList.toArray();
                    } else {
                        // With no scoped queues, a single -1 id is used in place of an empty IN
                        // list.
                        groupIds = new Long[1];
                        groupIds[0] = new Long(-1L);
                    }
                    try
                    {
                        String[] base = {"WORKORDERID"};
                        // Queue criteria need WorkOrder_Queue in the query, so a left join from
                        // WorkOrder is added; an exception from adding it is caught, and the
                        // criteria are still built.
                        sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue", base, base, "WorkOrder", "WorkOrder_Queue", Join.LEFT_JOIN));
                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                    }
                    queueCriteria = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groupIds, QueryConstants.IN);
                }

                if (queueCriteria != null) {
                    restrictedRoleCriteria = queueCriteria.or(ownerCriteria).or(requesterCriteria);
                } else {
                    restrictedRoleCriteria = ownerCriteria.or(requesterCriteria);
                }
        }                
        return restrictedRoleCriteria;
    }


    /**
     * As below, with the support groups the dashboard was asked for (their ids, comma separated)
     * in place of the user's saved ones; without any, the saved ones hold. The site's criteria
     * are the caller's.
     */
    public Criteria getSupportGroupCriteriaForTask(HttpServletRequest request, SelectQuery taskSqlImpl, Criteria crit, boolean fromDashboard, String siteIdStr, String groups){
        // Only the dashboard path with a non-blank group list takes the explicit ids; everything
        // else uses the saved-preference overload.
        if(!fromDashboard || groups == null || groups.trim().isEmpty())
        {
            return getSupportGroupCriteriaForTask(taskSqlImpl, crit, fromDashboard);
        }
        ArrayList<Long> groupIds = new ArrayList<Long>();
        for(String group : groups.split(","))
        {
            if(!group.trim().isEmpty())
            {
                // Blank entries are skipped, so "4, ,7," gives ids 4 and 7. An entry that is not a
                // number throws NumberFormatException out of this method.
                groupIds.add(Long.valueOf(group.trim()));
            }
        }
        Criteria groupCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupIds.toArray(), QueryConstants.IN);
        return crit != null ? crit.and(groupCrit) : groupCrit;
    }

     /**
      * ANDs the saved DASHBOARD-QUEUEIDS filter onto crit for task queries, matching
      * TaskDetails.GROUPID. A name-based preference filters on QueueDefinition.QUEUENAME, so a
      * TaskDetails-to-QueueDefinition join is added when the query lacks one. Any failure is
      * printed, and crit is returned with whatever had been ANDed before it.
      */
     public Criteria getSupportGroupCriteriaForTask(SelectQuery taskSqlImpl,Criteria crit, boolean fromDashboard){
        if(fromDashboard)
        {
            try{
                String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "DASHBOARD-QUEUEIDS");
                if(supportGroupIdStr != null && !(supportGroupIdStr.trim().isEmpty()))
                {
                    JSONObject userPrefQueueJson =  new JSONObject(supportGroupIdStr);
                    boolean addQueueDefJoin = userPrefQueueJson.has("queryid_for_names") ? true : false;
                    Criteria queueCrit = getInstance().getUserPreferenceQueueCriteria(userPrefQueueJson,"TaskDetails","GROUPID");
                    if(queueCrit != null)
                    {
                        if(crit != null){
                            crit = crit.and(queueCrit);
                        }
                        else
                        {
                            crit = queueCrit;
                        }
                        if(addQueueDefJoin)
                        {
                            Join queueDefJoin = new Join("TaskDetails", "QueueDefinition", new String[]{"GROUPID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN);
                            if(!taskSqlImpl.getJoins().contains(queueDefJoin)){
                                try{
                                    taskSqlImpl.addJoin(queueDefJoin);
                                }
                                catch(Exception exp){
                                    exp.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
        return crit;
    }

    /**
     * Filters a request query by the technician's saved support-group preference, on the dashboard
     * only. With findAlias true, aliases are taken from the tables already in the query; otherwise
     * each table name serves as its own alias. The queue criteria are ANDed with the existing
     * criteria and replace them. A WorkOrder_Queue join is added only if neither a WorkOrder nor a
     * WorkOrderStates join to it already exists. Errors are printed and leave the query as it was
     * at that point.
     */
    public void applySupportGroupCriteria(SelectQuery sql,HttpServletRequest request,boolean isFromDashboard,boolean findAlias){
        boolean isTech = false;
        try{
             // If the technician check fails, isTech stays false and no support-group filter is
             // applied.
             isTech = HdServiceDeskUtil.getInstance().isTechnician();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(isFromDashboard && isTech){
            try{
                String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(request,"DASHBOARD-QUEUEIDS");
                if(supportGroupIdStr != null && !(supportGroupIdStr.trim().isEmpty())){                    
                    HashMap<String, String> nameAliasMap = new HashMap<String, String>();
                    HashSet<String> neededTableSet = new HashSet<String>();
                    neededTableSet.add("WorkOrder");
                    neededTableSet.add("WorkOrder_Queue");
                    neededTableSet.add("WorkOrderStates");
                    neededTableSet.add("QueueDefinition");
                    if(findAlias)
                    {
                        ArrayList tableList = (ArrayList) sql.getTableList();
                        Iterator tableIt = tableList.iterator();
                        while(tableIt.hasNext())
                        {
                            Table t = (Table) tableIt.next();
                            if(neededTableSet.contains(t.getTableName()))
                            {
                                nameAliasMap.put(t.getTableName(), t.getTableAlias());
                            }
                        }
                    }
                    else
                    {
                        Iterator nameIt = neededTableSet.iterator();
                        while(nameIt.hasNext())
                        {
                            String aliasName = (String)nameIt.next();
                            nameAliasMap.put(aliasName, aliasName);
                        }
                    }
                    JSONObject userPrefQueueJson =  new JSONObject(supportGroupIdStr);
                    boolean addQueueDefJoin = userPrefQueueJson.has("queryid_for_names") ? true : false;
                    // Queue ids are matched on WorkOrder_Queue.QUEUEID, and queue names on
                    // QueueDefinition.QUEUENAME, each through the aliases in nameAliasMap.
                    Criteria queueCrit = getUserPreferenceQueueCriteria(userPrefQueueJson, nameAliasMap.get("WorkOrder_Queue"), "QUEUEID", nameAliasMap.get("QueueDefinition"), "QUEUENAME");
                    Criteria origCrit = sql.getCriteria();
                    if(origCrit != null && !origCrit.toString().isEmpty() && queueCrit != null)
                    {
                        queueCrit = queueCrit.and(origCrit);
                    }
                    if(queueCrit != null)
                    {
                        sql.setCriteria(queueCrit);
                    }
                    try
                    {
                        String[] base = {"WORKORDERID"};
                        Join queueTableJoin1 = new Join("WorkOrder", "WorkOrder_Queue", base, base, nameAliasMap.get("WorkOrder"), nameAliasMap.get("WorkOrder_Queue"), Join.LEFT_JOIN);
                        Join queueTableJoin2 = new Join("WorkOrderStates", "WorkOrder_Queue", base, base, nameAliasMap.get("WorkOrderStates"), nameAliasMap.get("WorkOrder_Queue"), Join.LEFT_JOIN);
                        boolean queueJoinExists = sql.getJoins().contains(queueTableJoin1) || sql.getJoins().contains(queueTableJoin2);
                        if(!queueJoinExists)
                        {
                            logger.log(Level.FINER,"WORKORDER_QUEUE JOIN is not already existing. Going to add that");
                            sql.addJoin(queueTableJoin1);
                        }
                        if(addQueueDefJoin)
                        {
                            // A name-based preference needs QueueDefinition joined to
                            // WorkOrder_Queue, because the name criterion refers to that table.
                            Join queueDefJoin = new Join("WorkOrder_Queue", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"},nameAliasMap.get("WorkOrder_Queue"),nameAliasMap.get("QueueDefinition"), Join.INNER_JOIN);
                            if(!sql.getJoins().contains(queueDefJoin)){
                                sql.addJoin(queueDefJoin);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }        
    }

    public void applySupportGroupCriteria(SelectQuery sql,HttpServletRequest request,boolean isFromDashboard)
    {
        applySupportGroupCriteria(sql,request,isFromDashboard, false);     
    }

    /**
     * Turns the saved preference into an IN criterion. When queryid_for_ids is present, the ids
     * from that stored query are matched on tableName.queueIdColumnName. Otherwise the names from
     * queryid_for_names are matched on tableNameAlternate.queueNameColumnName. A missing key reads
     * as 0 through optLong, and any id not above 0 returns null. If both keys are present, the ids
     * win.
     */
    public Criteria getUserPreferenceQueueCriteria(JSONObject userPrefQueueJson, String tableName, String queueIdColumnName, String tableNameAlternate, String queueNameColumnName)
    {
        Criteria queueCrit = null;
        try{
            if(userPrefQueueJson.has("queryid_for_ids"))
            {
                Long queryId = userPrefQueueJson.optLong("queryid_for_ids");
                if(queryId > 0)
                {
                    java.util.List userPrefQueueIdList = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
                        queueCrit = new Criteria(Column.getColumn(tableName,queueIdColumnName), userPrefQueueIdList.toArray(), QueryConstants.IN);       
                }
            }
            else
            {
               Long queryId = userPrefQueueJson.optLong("queryid_for_names");
                if(queryId > 0)
                {
                    java.util.List userPrefQueueNameListFromSql = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
                    String[] queueNameArr = new String[userPrefQueueNameListFromSql.size()];
                    queueNameArr = (String[])userPrefQueueNameListFromSql.toArray(queueNameArr);
                    queueCrit = new Criteria(Column.getColumn(tableNameAlternate,queueNameColumnName), queueNameArr, QueryConstants.IN);                  
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return queueCrit;
    }

    /**
     * Same, with names matched against QueueDefinition.QUEUENAME.
     */
    public Criteria getUserPreferenceQueueCriteria(JSONObject userPrefQueueJson, String tableName, String queueIdColumnName)
    {
        return getUserPreferenceQueueCriteria(userPrefQueueJson, tableName, queueIdColumnName, "QueueDefinition", "QUEUENAME");
    }

    /**
     * Returns " AND woq.QUEUEID IN (...) " (or WorkOrder_Queue.QUEUEID without alias) for the
     * saved support groups, or "" when there is no preference, no matching queue or an error. For
     * example, queues 4 and 7 with useAlias give " AND woq.QUEUEID IN (4,7) ".
     */
    public String getSupportGroupCritForSQL(boolean useAlias)
    {
        String critStr = null;
                  
        try
        {            
            String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "DASHBOARD-QUEUEIDS");
            if(supportGroupIdStr != null && !(supportGroupIdStr.trim().isEmpty()))
            {
                JSONObject userPrefQueueJson =  new JSONObject(supportGroupIdStr);
                supportGroupIdStr = getQueueIdCriteriaStr(userPrefQueueJson);
                logger.log(Level.INFO, "Support GroupId Criteria Str for dashboard : {0}", supportGroupIdStr);

                if(!(supportGroupIdStr.isEmpty()))
                {
                StringBuilder sb = new StringBuilder();
                sb.append(" AND ");
                sb.append(useAlias ? "woq" : "WorkOrder_Queue");
                sb.append(".").append("QUEUEID").append(" IN (").append(supportGroupIdStr).append(") ");
                critStr = sb.toString();
                }
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return critStr != null ? critStr : "";
    }

    /**
     * Produces a comma-separated list of queue ids from the saved preference. For queryid_for_ids
     * it joins the stored ids in order. For queryid_for_names it filters the cached
     * QueueDefinition rows by those names, further limited by scoped queues for scoped or queue
     * roles, or by site restriction for the Restrict site access role, and collects their QUEUEID
     * values. Errors yield whatever has been built so far.
     */
    private String getQueueIdCriteriaStr(JSONObject userPrefQueueJson)
    {
        StringBuilder queueCriteriaBuilder = new StringBuilder();
        try {
            List queueListGotFromSelectQuery = Collections.EMPTY_LIST;
            Long queryId = userPrefQueueJson.has("queryid_for_ids") ? userPrefQueueJson.optLong("queryid_for_ids") : userPrefQueueJson.optLong("queryid_for_names");
            if (queryId > 0) {
                queueListGotFromSelectQuery = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
            }
            int len = queueListGotFromSelectQuery.size();
            if(userPrefQueueJson.has("queryid_for_ids")){
                if (len > 0) {
                    queueCriteriaBuilder.append(queueListGotFromSelectQuery.get(0));
                }
                for (int i = 1; i < len; i++) {
                    queueCriteriaBuilder.append(",").append(queueListGotFromSelectQuery.get(i));
                }
            }
            else if (userPrefQueueJson.has("queryid_for_names")) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
                Criteria techPreferedQueueCrit = (len > 0? new Criteria(queueNameCol, queueListGotFromSelectQuery.toArray(), QueryConstants.IN, false): null );
                if ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)) || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId))) {
                    java.util.List scopedQueueIds = ServiceDeskUtil.getInstance().getScopedQueuesOfTech(userId);
                    Criteria scopedQueueIdCrit = null;
                    if (!scopedQueueIds.isEmpty()) {
                        scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), scopedQueueIds.toArray(), QueryConstants.IN);
                    }
                    else {
                        // With no scoped queues, the criterion compares QUEUEID to null rather
                        // than using an empty IN list.
                        scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), null, QueryConstants.EQUAL);
                    }
                    techPreferedQueueCrit = techPreferedQueueCrit != null? techPreferedQueueCrit.and(scopedQueueIdCrit): scopedQueueIdCrit;
                }             
                else if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId))
                {
                    Criteria siteRestrictCrit = ServiceDeskUtil.getInstance().getQueueCritForSiteRestrictedTech(userId);
                    techPreferedQueueCrit = (techPreferedQueueCrit != null)? techPreferedQueueCrit.and(siteRestrictCrit): siteRestrictCrit;
                }
                DataObject techQueueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
                Iterator rowsItr = techQueueDO.getRows("QueueDefinition", techPreferedQueueCrit);
                while(rowsItr.hasNext()){
                    Row r = (Row)rowsItr.next();
                    // Each id is followed by a comma, and the last one is trimmed below, so ids 4
                    // and 7 become "4,7".
                    queueCriteriaBuilder.append((Object) r.get("QUEUEID")).append(",");
                }
                int builderLen = queueCriteriaBuilder.length();
                if(builderLen > 0)
                {
                    queueCriteriaBuilder.deleteCharAt(builderLen - 1); //removing last comma
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return queueCriteriaBuilder.toString();
    }
    
    /**
     * Returns null for technicians, which tells getSiteCriteriaForSQL to apply site rules. For
     * other users it returns a fragment: manager role 1 limits to the requester's department, role
     * 2 to that department's site (IS NULL when the department has none), and no role or 0 to the
     * user's own requests. For example, role 1 and department 12 give " AND wo.DEPTID=12 ".
     */
    public String getRequesterScopedWorkOrderCriteria(boolean useAlias) throws Exception
    {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        if(!HdServiceDeskUtil.getInstance().isTechnician()){
            Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
            StringBuilder sb = new StringBuilder(" AND ");
            if (managerRole != null && managerRole != 0) {
                Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
                if (managerRole == 1) {
                    sb.append(useAlias ? "wo" : "WorkOrder").append(".").append("DEPTID").append("=").append(deptID).append(" ");
                } else if (managerRole == 2) {
                    Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
                    String reqSiteIdVal = (reqSiteId != null ? (" = " + reqSiteId) : " IS NULL ");
                    sb.append(useAlias ? "wo" : "WorkOrder").append(".").append("SITEID").append(reqSiteIdVal).append(" ");
                }
            } 
            else {
                sb.append(useAlias ? "wo" : "WorkOrder").append(".").append("REQUESTERID").append("=").append(userID).append(" ");
            }
            String siteCri = sb.toString();
            // A trimmed length of 3 means only "AND" was written, which happens for a manager role
            // other than 0, 1 or 2; "" is then returned so no dangling AND reaches the SQL.
            return (siteCri.trim().length() == 3 ? "" : siteCri);
        }
        return null;
    }
    /**
     * Criteria counterpart of the requester scope: REQUESTERID equals the user by default,
     * replaced by DEPTID for manager role 1 or by the department's SITEID for role 2.
     */
    public Criteria getManagerRoleCriteria(Long userID,boolean useAlias) throws Exception
        {
            String tableName = useAlias ? "wo" : "WorkOrder";
            Criteria managerCrit = new Criteria(Column.getColumn(tableName, "REQUESTERID"), userID, QueryConstants.EQUAL);
            Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID.longValue()));
            if(managerRole == 1)
            {
                managerCrit = new Criteria(Column.getColumn(tableName, "DEPTID"), deptID, QueryConstants.EQUAL);
            }
            else if(managerRole == 2)
            {
                Long siteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
                managerCrit = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
            }
            return managerCrit;
        }
}
