/*
 * Builds the data behind the help desk dashboard widgets: a pie of open problems grouped by
 * priority, urgency or impact, open task counts per owner, zero-filled labelled series for period
 * charts, and per-technician bar values. One shared instance comes from getInstance, which prefers
 * a class registered under a key and falls back to this one. getChartData picks the source by the
 * widget's module and name, and checks the site parameter against the user's roles before any
 * query runs. The queries are built from criteria and joins, run through the persistence layer,
 * and returned as maps and lists that the chart layer reads by key.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetDashboardUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Module Specific implementations for the DashBoardUtil
 */
public class HdDashBoardUtil extends DashBoardUtil
{

	/**
	 * Shared instance, null until the first getInstance call and reused after it.
	 */
	private static HdDashBoardUtil dbUtil = null;
    private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());


    /**
     * Returns the Singleton instance of HdDashBoardUtil
     *
     * @return HdDashBoardUtil
     * @exception Exception
     */
    public static HdDashBoardUtil getInstance() throws Exception
	{
        if (dbUtil == null)
        {
        	// The result is discarded; the call is made before the registry of utility classes is
        	// read.
        	ServiceDeskUtil.getInstance();
        	// A class registered under this key replaces this one; it must extend HdDashBoardUtil
        	// or the cast throws ClassCastException.
        	dbUtil = (HdDashBoardUtil) ServiceDeskUtil.getUtilClassInstance(
        			"HDDASHBOARD_UTIL", null);
        	if(dbUtil == null) { dbUtil = new HdDashBoardUtil(); }
        }
        return dbUtil;
    }

    /**
     * Returns the dataProperties of a Chart (<I>PieChart Only</I>) which the user
     * needs to see in UI.
     *
     * @param request
     * @param widgetId
     * @return  Map -  chartDataProperties
     * @throws Exception
     */

    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        Map chartData = new LinkedHashMap();
        CVTableModel model = null;
        SelectQuery sql = null;
        String widgetName = getWidgetName(widgetId);
        // The module is stored on the request with its widget id, so later calls for the same
        // widget in the same request skip the lookup.
        String widgetModule = (String)request.getAttribute("widgetModule");
        if (widgetModule == null || !Objects.equals(widgetId, request.getAttribute("widgetModuleId"))) {
            widgetModule = getWidgetModule(widgetId);
            request.setAttribute("widgetModule", widgetModule);
            request.setAttribute("widgetModuleId", widgetId);
        }
        // Only the ProblemByType widget of the Problem module and any Asset widget produce data;
        // every other widget gets the empty map.
        if("Problem".equals(widgetModule) && "ProblemByType".equals(widgetName) ) {
            // Site checks: "0" needs the SDAdmin role or a place in the all-access technician map,
            // "-1" needs the ViewRequestsNotInAnySite role, and any other value but null and "-2"
            // must be a site the logged-in technician is mapped to. A failed check returns the
            // empty map, and a non-numeric value makes Long.valueOf throw.
            String siteId = request.getParameter("site");
            if ("0".equals(siteId)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                    return chartData;
                }
            } else if ("-1".equals(siteId)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    return chartData;
                }
            } else if (siteId != null && !"-2".equals(siteId)) {
                if (!TechSiteMappingUtil.getInstance().validateLoggedInSiteTech(Long.valueOf(siteId))) {
                    return chartData;
                }
            }

            chartData = getProblemByReportData(request);
        } else if ("Asset".equals(widgetModule)){
        	chartData = AssetDashboardUtil.getInstance().getChartDataForWidget(request, widgetName);

        }

        return chartData;
    }
    
	/**
	 * Counts open tasks per owner for the task summary widget. It returns one map per row with
	 * OWNER and ACTIVE, then an optional Other row, an optional unassigned row and a closing total
	 * row.
	 */
	public ArrayList getTaskSummaryList(HttpServletRequest request, boolean isFullReport,String siteIdStr,String groups) throws Exception
	{
		// A null site string means no site filter; a non-numeric one throws NumberFormatException.
		Long siteId = null;
		if(siteIdStr!=null)
			siteId = Long.valueOf(siteIdStr);
		
		ArrayList taskList = new ArrayList();
       	
		SelectQueryImpl taskSqlImpl = TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
		Column openCount = Column.getColumn("TaskDetails", "TASKID").count();
		openCount.setColumnAlias("OpenTask");
        taskSqlImpl.addSelectColumn(openCount);
	    Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
	   
	    
	    // Task scope, site and support group criteria are ANDed onto the pending status criterion,
	    // so each one only narrows the count.
	    Criteria scopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
	    	
	    if(scopeCriteria != null){
	    	statusCriteria = statusCriteria.and(scopeCriteria);
	    }
	    
	    Criteria siteCriteria = getSiteCriteria(siteId);
	    if (siteCriteria != null)
	    {
	    	statusCriteria = statusCriteria.and(siteCriteria);
	    }
	    // Besides returning the combined criterion, this call is also given the query, so it may
	    // add the joins that its group criterion needs.
	    statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(request, taskSqlImpl, statusCriteria,true,siteIdStr,groups);
	    if(HdServiceDeskUtil.getInstance().isTechnician()) {
	    	
		} else {
			// On a cache miss the UserManager rows are loaded and cached, and the entry is tied to
			// the UserManager and AaaUser tables.
			DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
			if (deptDO == null)
			{
				deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria) null);
				ArrayList tablesList = new ArrayList();
				tablesList.add("UserManager");
				tablesList.add("AaaUser");
				CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
			}
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			Criteria userManagerCri = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
			Integer impactedCategoryType = Integer.valueOf(0);
			
				// WorkOrder is joined because the manager criterion can test WorkOrder.DEPTID.
				taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));

				Criteria requesterScopeCrit = getInstance().getManagerRoleCriteriaForTask(userID);
				statusCriteria = statusCriteria.and(requesterScopeCrit);
			
		}
		taskSqlImpl.setCriteria(statusCriteria);
		taskSqlImpl = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
		List list = new ArrayList(1);
		// Counts are grouped per owner, so each result row carries one owner and its count.
		list.add((Column)Column.getColumn("AaaUser", "USER_ID"));

		GroupByClause groupBy = new GroupByClause(list);
		taskSqlImpl.setGroupByClause(groupBy);

		Range range = new Range(0, -1);
		taskSqlImpl.setRange(range);
		List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(taskSqlImpl, false);
		if (resultObj != null)
		{
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        	SDResourceBundle bnd = new SDResourceBundle(locale);
			int size = 0, totalActive = 0, unAssignedActive = 0, othersActive=0,count=0;
			HashMap taskCountMap = null;
			String ownerName=null;
			
			count=resultObj.size();
			// Column 1 is the owner name and column 2 the count. size counts every row, the
			// null-owner row included, so that row uses up one of the five named slots. Example
			// with isFullReport false and rows A=4, B=3, null=2, C=2, D=1, E=1, F=1: A, B, C and D
			// are listed, E and F go into Other=2, Unassigned=2 and Total=14.
			for(int i=0;i<count;i++){
				++size;
				ownerName = (String)resultObj.get(i)[1];
				Integer activeCount=(Integer)resultObj.get(i)[2];
				totalActive += activeCount.intValue();
				
				if (ownerName == null)
				{
					// Plain assignment, not a sum, so a second null-owner row would replace the
					// first.
					unAssignedActive = activeCount.intValue();
				} else if (size > 5 && !isFullReport){
						othersActive += activeCount.intValue();
				} else {
					
					taskCountMap = new HashMap();
					taskCountMap.put("OWNER", ownerName);
					taskCountMap.put("ACTIVE", activeCount);
					
					taskList.add(taskCountMap);
				}
			}
			// The summed Other row is added only to the short report, and it carries
			// OTHERS_AVAILABLE so the full list can be offered.
			if(!isFullReport && othersActive >0){
				taskCountMap = new HashMap();
				taskCountMap.put("OWNER", bnd.getString("sdp.problem.actions.other"));
				taskCountMap.put("ACTIVE", othersActive);
				taskCountMap.put("OTHERS_AVAILABLE", true);
				taskList.add(taskCountMap);
			}
			
			if (unAssignedActive > 0)
			{
				taskCountMap = new HashMap();
				taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.unassigned"));
				taskCountMap.put("ACTIVE", unAssignedActive);
				
				
				taskList.add(taskCountMap);
			}
			
			// Added whenever the query returned rows; if the result is null the list stays empty.
			taskCountMap = new HashMap();
			taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.total"));
			taskCountMap.put("ACTIVE", totalActive);
			
			
			taskList.add(taskCountMap);
		}
		
		return taskList;
	}
    
    /**
     * Reads the user's Dashboard_Settings personalization. It returns a Boolean for "isEnabled",
     * the selected groups as a JSON array for "group", and the selected site id string for "site"
     * when dashboard-specific filtering is on; in every other case it returns null.
     */
    public Object getDashboardSpecificFilter(HttpServletRequest request,String filterType) throws Exception
    {
    	JSONObject dashSettings = PersonalizationUtil.getInstance().getPersonalization("Dashboard_Settings");
    	if(dashSettings!=null)
		{
			// getString throws a JSONException when siteGroupFilter is absent from the saved
			// settings.
			boolean isEnabled = "dashboard_specific".equals(dashSettings.getString("siteGroupFilter"));
			
			if("isEnabled".equals(filterType)){
				
				return isEnabled;
			}else if(isEnabled)
			{
				// The group and site selections are stored per dashboard under keys that end with
				// this id.
				String dashboardId = (String) request.getAttribute("dashboardId");
				
				if("group".equals(filterType))
				{
					return dashSettings.optJSONArray("group_selected_"+dashboardId);
					
				}
				else if("site".equals(filterType))
				{
					JSONObject siteData = dashSettings.optJSONObject("site_selected_"+dashboardId);
					if(siteData!=null)
					return siteData.optString("id",null);
				}
			}
		}
    	else if("isEnabled".equals(filterType))
		{
    		return false;
		}
    	
		return null;
    	
    }
    
    /**
     * Null, 0 and -2 give no criterion, so no site filter is applied. -1 gives SITEID equal to
     * null. Any other id gives SITEID equal to that id.
     */
    protected Criteria getSiteCriteria(Long siteId)
	{
		Criteria siteCriteria = null;
		if (siteId != null && !siteId.equals(new Long(0)) && !siteId.equals(new Long(-2)))
		{
			if (siteId.equals(new Long(-1))){
				siteId=null; // -1 matches tasks that are not in any site
			}
			siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), siteId, QueryConstants.EQUAL);
		}
		return siteCriteria;
	}
    
    /**
     * Always matches tasks owned by the user. With manager role 1 it also matches tasks whose work
     * order is in the user's department, so WorkOrder must be joined. With role 2 it also matches
     * tasks in the site of that department. A null role, a role of zero or less, and any other
     * value keep only the owner match.
     */
    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception
    {
		Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID); //No I18N
		Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, QueryConstants.EQUAL);
		
		if ((managerRole != null) && managerRole.intValue() > 0)
		{
				Long deptID =  DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID.longValue()));
				if(managerRole.intValue() == 1){
					Column woDepartmentCol = Column.getColumn("WorkOrder", "DEPTID");
					requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol, deptID, QueryConstants.EQUAL));
				} else if (managerRole.intValue() == 2) {
					Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
					requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), reqSiteId, QueryConstants.EQUAL));
				}
				
			
		}
		return requesterScopeCrit;
	}
   
    /**
     * Builds the open-problem pie. Pending problems are grouped by their priority, urgency or
     * impact id, and each group's label and count is returned under pieDataProperties.
     */
    public Map getProblemByReportData(HttpServletRequest request) throws Exception {
        String siteId = request.getParameter("site");
        // Without a site parameter, the user's saved DASHBOARD-SITE preference is used, and "-2"
        // there is treated as no site.
        if(siteId == null ){
            Long accountId = AuthenticationUtil.getAccountID();
            siteId =  ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
            if ("-2".equals(siteId)) {
                siteId = null;
            }
        }
        Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId,"Problem", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
        // Priority is the default grouping. A saved ProblemChart filter for the current view can
        // switch it to URGENCY or IMPACT; any other value keeps the priority tables.
        String mod = "PRIORITY";
        String viewType = getViewType(request);
        String problemPreView = super.getSelectedFilter("ProblemChart", viewType);
        if (problemPreView != null) {
            mod = problemPreView;
        }
        String tableName = "PriorityDefinition";
        String columnName = "PRIORITYNAME";
        String pkCol = "PRIORITYID";
        if (mod.equals("URGENCY")) {
            tableName = "UrgencyDefinition";
            columnName = "NAME";
            pkCol = "URGENCYID";
        }
        else if (mod.equals("IMPACT")) {
            tableName = "ImpactDefinition";
            columnName = "NAME";
            pkCol = "IMPACTID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
        // Every selected column except the count is a maximum renamed to its plain name. This lets
        // the query group only by the definition id while its results keep readable column names.
        Column col = Column.getColumn("Problem","PROBLEMID").maximum();
        col.setColumnName("PROBLEMID");
        col.setColumnAlias("PROBLEMID");
        Column colType = Column.getColumn("Problem",pkCol).maximum();
        colType.setColumnName(pkCol);
        colType.setColumnAlias(pkCol);
        Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
        colorCodePK.setColumnName(pkCol);
        colorCodePK.setColumnAlias(tableName+"."+pkCol);
        sql.addSelectColumn(col);
        // Impact is read from ProblemResolution, not from Problem, and reached through PROBLEMID.
        // The left joins keep problems that have no resolution or definition, so they form a group
        // with a null id.
        if (mod.equals("IMPACT")) {
            Column cc = Column.getColumn("ProblemResolution",pkCol).maximum();
            cc.setColumnName(pkCol);
            cc.setColumnAlias("ProblemResolution."+pkCol);
            sql.addSelectColumn(cc);
            sql.addGroupByColumn(Column.getColumn("ProblemResolution",pkCol));
            sql.addJoin(new Join("Problem","ProblemResolution", new String[] {"PROBLEMID"}, new String[] {"PROBLEMID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("ProblemResolution",tableName, new String[] {pkCol}, new String[] {pkCol}, Join.LEFT_JOIN));
        } else {
            sql.addSelectColumn(colType);
            sql.addGroupByColumn(Column.getColumn("Problem",pkCol));
            sql.addJoin(new Join("Problem", tableName, new String[] {pkCol}, new String[] {pkCol}, Join.LEFT_JOIN));
        }
        sql.addSelectColumn(Column.getColumn("Problem","PROBLEMID").count());
        sql.addSelectColumn(colorCodePK);
        Column col1 = Column.getColumn(tableName, columnName).maximum();
        col1.setColumnName(columnName);
        col1.setColumnAlias(tableName+"."+columnName);
        sql.addSelectColumn(col1);
        HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
        // ORs together one equality per pending status id, so a problem in any pending status is
        // counted.
        Iterator iter = status.keySet().iterator();
        Criteria compCri = null;
        while (iter.hasNext()) {
			Long key = (Long) iter.next();
			Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, QueryConstants.EQUAL);
			if (compCri != null)
				compCri = compCri.or(statCrit);
			else
				compCri = statCrit;
		}
		Criteria finalCrit = compCri;
		
		
		if (siteCriteria != null)
			finalCrit =  finalCrit.and(siteCriteria);
		
		sql.setCriteria(finalCrit);
        sql.setRange(new Range(0,100));
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
        PieDataProperties pdp;
        // Labels are resolved in the request's locale.
        SDResourceBundle bnd = new SDResourceBundle(request);
        for (int i = 0; i < impl.getTotalRecordsCount(); i++) {
            String disp = bnd.getString("sdp.common.na").replaceAll("&#39;", "'");
            // Columns follow select order: 0 max PROBLEMID, 1 the grouped id, 2 the count, 3 the
            // definition id, 4 the definition name. A null id in column 1 means problems with no
            // priority, urgency or impact set, so they are labelled with the "not applicable"
            // text, with &#39; turned back into an apostrophe.
            if (impl.getValueAt(i,1) != null) {
                disp = impl.getValueAt(i, 4).toString();
            }
            pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            // The group's count becomes the slice value as a string.
            pdp.value = impl.getValueAt(i,2).toString();
            pdp.label = disp;
        }

        Map chartProperties = new  LinkedHashMap();
        chartProperties.put("pieDataProperties",pieDataProperties);
        
        return chartProperties;
    }


    /**
     * An explicit viewType parameter comes first, then viewId, then the user's default dashboard
     * view.
     */
    public String getViewType(HttpServletRequest request) {
        String viewType = request.getParameter("viewType");

        if(viewType != null) {
            return viewType;
        }
        String viewId = request.getParameter("viewId");
        if  (viewId != null) {
            return viewId;
        }
        return ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
    }

    /* ================= the charts by period (the MSP edition's widgets) ================= */

    /** The short name of the calendar's month. */
    private String getDisplayMonth(Calendar cal)
    {
        return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * The label of the period the calendar is in: its month, its week ("Week n") or its day of the
     * week, as the display type says.
     */
    protected String getDisplayValue(Calendar cal, int displayType) throws Exception
    {
        // Returns "" when the display type matches no case.
        String displayValue = "";
        switch (displayType)
        {
            case Calendar.MONTH :
                displayValue = getDisplayMonth(cal);
                break;
            case Calendar.WEEK_OF_MONTH :
            case Calendar.WEEK_OF_YEAR :
                ResourcesUtil res = ResourcesUtil.getInstance();
                displayValue = res.getString(res.getResourceBundle(), "sdp.msp.dashboard.common.week", new Object[]{cal.get(displayType)});
                break;
            case Calendar.DAY_OF_WEEK :
                displayValue = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                break;
        }
        return displayValue;
    }

    /** The calendar field a period type is shown by: months of a year, weeks of a month or quarter, days of a week. */
    protected int getDisplayType(String type)
    {
        // An unknown type returns 0, which matches no case in getDisplayValue, so its labels are
        // empty. A null type makes the string switch throw NullPointerException.
        int displayType = 0;
        switch (type)
        {
            case "this_week" :
            case "last_week" :
                displayType = Calendar.DAY_OF_WEEK;
                break;
            case "this_year" :
            case "last_year" :
                displayType = Calendar.MONTH;
                break;
            case "this_month" :
            case "last_month" :
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "this_quarter" :
            case "last_quarter" :
                displayType = Calendar.WEEK_OF_YEAR;
                break;
        }
        return displayType;
    }

    /**
     * The labels of the period type's points (the months of the year, the weeks of the month or
     * quarter, the days of the week), each with "0", or with ["0", "0"] for a chart of two bars.
     */
    protected Map getMSinitMap(String type, Boolean doubleBar) throws Exception
    {
        // Labels are keys of an insertion-ordered map, so points keep their time order, and two
        // points with the same label would merge into one.
        Map data = new LinkedHashMap();
        int maxXPoints = 0;
        int XInterval = 0;
        int displayType = 0;
        long toTime = 0;
        // Calendar numbers Sunday as 1, so weekStart + 1 makes a stored 0 mean Sunday.
        int weekStart = Integer.parseInt(ServiceDeskUtil.getInstance().getWeekStartDay());
        Calendar cal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();
        int tmpMonth = cal.get(Calendar.MONTH);
        // Starting on day 1 makes the year and month cases begin on the first of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        switch (type)
        {
            case "this_year" :
            case "last_year" :
                if ("last_year".equals(type))
                {
                    cal.add(Calendar.YEAR, -1);
                }
                cal.set(Calendar.MONTH, 0);
                maxXPoints = 12;
                XInterval = Calendar.MONTH;
                displayType = Calendar.MONTH;
                break;
            case "this_month" :
            case "last_month" :
                if ("last_month".equals(type))
                {
                    cal.add(Calendar.MONTH, -1);
                }
                // The number of points is the month's own count of weeks, and each step moves the
                // date one week ahead.
                maxXPoints = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
                XInterval = Calendar.WEEK_OF_YEAR;
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "this_quarter" :
            case "last_quarter" :
                // Example: in August tmpMonth is 7, so this_quarter adds 7/3*3 = 6 months to
                // January 1 and starts at July 1, and the weeks run until October 1. For
                // last_quarter in January, (0 - 1) * 3 = -3 gives October 1 of the previous year.
                cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                cal.add(Calendar.MONTH, ("this_quarter".equals(type) ? tmpMonth / 3 : tmpMonth / 3 - 1) * 3);
                toCal.setTime(cal.getTime());
                toCal.add(Calendar.MONTH, 3);
                toTime = toCal.getTimeInMillis();
                displayType = Calendar.WEEK_OF_YEAR;
                XInterval = Calendar.WEEK_OF_YEAR;
                break;
            case "this_week" :
            case "last_week" :
                cal.setFirstDayOfWeek(weekStart + 1);
                cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                if ("last_week".equals(type))
                {
                    cal.add(Calendar.WEEK_OF_YEAR, -1);
                }
                maxXPoints = 7;
                XInterval = Calendar.DAY_OF_WEEK;
                displayType = Calendar.DAY_OF_WEEK;
                break;
        }
        // Quarters stop by time, since a quarter has no fixed number of weeks; every other type
        // stops after maxXPoints steps.
        for (int i = 0; type.contains("quarter") ? cal.getTimeInMillis() < toTime : i < maxXPoints; i++)
        {
            // Unboxing a null doubleBar throws NullPointerException.
            if (doubleBar)
            {
                ArrayList barData = new ArrayList();
                barData.add("0");
                barData.add("0");
                data.put(getDisplayValue(cal, displayType), barData);
            }
            else
            {
                data.put(getDisplayValue(cal, displayType), "0");
            }
            cal.add(XInterval, 1);
        }
        return data;
    }

    /** A count of four figures or more in thousands ("1.23 K"), else as it is. */
    public String getValueInK(long value)
    {
        // The length counts a minus sign, so -100 becomes "-0.10 K". Example: 1234 gives "1.23 K"
        // and 999 gives "999". The format uses the default locale's decimal separator.
        if (String.valueOf(value).length() > 3)
        {
            return String.format("%.2f", (double) value / 1000) + " K";
        }
        return String.valueOf(value);
    }

    /**
     * The bars of the technicians: the query's rows are (technician, value); a technician who is
     * no one is shown as not assigned.
     */
    public Map getTopTechData(SelectQuery query) throws Exception
    {
        Map data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>()
        {
            public Map transform(DataSet rs) throws SQLException
            {
                Map techData = new LinkedHashMap();
                while (rs.next())
                {
                    // Row column 1 is the technician id and column 2 the value.
                    long technicianid = rs.getLong(1);
                    String technicianName = null;
                    try
                    {
                        technicianName = ServiceDeskUtil.getInstance().getUserName(technicianid);
                        if (technicianName == null)
                        {
                            // A technician with no name is shown with the resource text for not
                            // assigned.
                            technicianName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.log(Level.INFO, "Error in getting widget data {0}", ex.getMessage());
                        // When the lookup fails, the id itself becomes the label, so the row is
                        // still shown.
                        technicianName = String.valueOf(technicianid);
                    }
                    // Two technicians with the same name would overwrite each other's entry in the
                    // map, so the second one gets its id appended.
                    if (techData.containsKey(technicianName))
                    {
                        technicianName = technicianName + " (" + technicianid + ")";
                    }
                    techData.put(technicianName, String.format("%.2f", rs.getDouble(2)));
                }
                return techData;
            }
        });
        // The bars go under 3DBarDataProperties, with the Y axis values shown and a percent
        // suffix.
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("3DBarDataProperties", data);
        chartProperties.put("showYAxisValues", "1");
        chartProperties.put("numberSuffix", "%");
        return chartProperties;
    }
}
