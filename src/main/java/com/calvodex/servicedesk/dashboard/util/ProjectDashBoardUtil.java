/*
 * Builds the data for the project dashboard widgets. It runs database queries that count projects
 * or milestones, either grouped by priority, type, site, department, owner or status, or split
 * into months, weeks or days. It then shapes the results into pie-slice or stacked-bar chart
 * properties, each carrying a drill-down link. getChartProperties picks the query builder and
 * chart shaper from the widget name and stores the request's "type" as a user preference. The
 * criteria helpers are shared with getListViewCriteriaForDashboard, which rebuilds the same
 * filters from the widget JSON carried in those links. The chart shapers read colorMap and
 * displayStringMap, which only getInstance fills.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.PriorityUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDashBoardUtil {
	
	/**
	 * Lazily created shared instance, set once inside the synchronized getInstance.
	 */
	private static ProjectDashBoardUtil projDBUtil = null;
	/**
	 * Status internal name that the on-schedule, delayed, cost-violation and hours-violation
	 * criteria require.
	 */
	private static String closedProjectInternalName = "Closed";
	/**
	 * Resource keys indexed by the Calendar.MONTH value (0 for January), used to label the six
	 * monthly bars.
	 */
	private static String[] monthStringList = {"sdp.month.jan", "sdp.month.feb", "sdp.month.mar", "sdp.month.apr", "sdp.month.may", "sdp.month.jun", "sdp.month.jul", "sdp.month.aug", "sdp.month.sep", "sdp.month.oct", "sdp.month.nov", "sdp.month.dec"};
	/**
	 * Resource keys indexed so that 0 is Sunday, the same order as Calendar.DAY_OF_WEEK minus one;
	 * the milestone chart rotates this by the configured week start day.
	 */
	private static String[] dayStringList = {"sdp.days.short.sun", "sdp.days.short.mon", "sdp.days.short.tue", "sdp.days.short.wed", "sdp.days.short.thu", "sdp.days.short.fri", "sdp.days.short.sat"};
	
	/**
	 * Series name to hex colour for the stacked charts; the keys must match the series names used
	 * by the monthly and due charts.
	 */
	private static HashMap<String, String> colorMap = new HashMap<String, String>();
	/**
	 * Series name to resource key for the localized legend or category label.
	 */
	private static HashMap<String, String> displayStringMap = new HashMap<String, String>();
	
	/**
	 * Synchronized, so the lookup and the map filling happen once even under concurrent first
	 * calls. A class registered under "PROJECTDASHBOARD_UTIL" is used when the lookup returns one;
	 * otherwise a plain instance is created. Either way the static maps are filled on that first
	 * call only.
	 */
	public static synchronized ProjectDashBoardUtil getInstance() throws Exception{
		if (projDBUtil == null) {
			ServiceDeskUtil.getInstance();
			projDBUtil = (ProjectDashBoardUtil)ServiceDeskUtil.getUtilClassInstance("PROJECTDASHBOARD_UTIL",null);
			
			if(projDBUtil == null)
			{
				projDBUtil = new ProjectDashBoardUtil();
			}
			projDBUtil.initColorMap();
			projDBUtil.initDisplayStringMap();
		}
		return projDBUtil;
	}
	
	/**
	 * Returns an empty map for unknown widget names. The pie widgets return a "pieDataProperties"
	 * entry and the others a "StackedDataProperties" entry. Every branch except the
	 * last-six-months widgets also saves the raw "type" parameter as a per-widget user preference,
	 * so the widget reopens with the same choice.
	 */
	public Map getChartProperties(String widgetId, String widgetName, HttpServletRequest request) throws Exception{
		Map chartProperties = new LinkedHashMap();
		if("PendingProjByPriorityNType".equals(widgetName) || "PendingProjBySiteNDept".equals(widgetName)){
			// The raw "type" parameter picks the grouping column; any value other than the
			// expected one falls back to the second grouping, for example project type instead of
			// priority.
			CVTableModel model = DashBoardUtil.getInstance().getCVTableModel(getQueryForPendingProject(widgetName, request.getParameter("type")));
			chartProperties = getSimpleGraphData(model, widgetName, request);
			if("PendingProjByPriorityNType".equals(widgetName))
			{
				ServiceDeskUtil.getInstance().setUserPreference(request,"PENDING-PROJ-PRI-TYPE",request.getParameter("type"));
			}
			else
			{
				ServiceDeskUtil.getInstance().setUserPreference(request,"PENDING-PROJ-SITE-TYPE",request.getParameter("type"));
			}
		}
		else if("OverdueNDueProjByOwner".equals(widgetName) || "ProjHourNCostVioaltionByOwner".equals(widgetName)){
			CVTableModel model = DashBoardUtil.getInstance().getCVTableModel(getQueryForProjectByOwner(widgetName, request.getParameter("type")));
			chartProperties = getSimpleGraphData(model, widgetName, request);
			if("OverdueNDueProjByOwner".equals(widgetName))
			{
				ServiceDeskUtil.getInstance().setUserPreference(request,"PROJ-DUE-OVERDUE-TYPE",request.getParameter("type"));
			}
			else{
				ServiceDeskUtil.getInstance().setUserPreference(request,"PROJ-VIOLATION-TYPE",request.getParameter("type"));
			}
		}
		else if("PendingProjByStatus".equals(widgetName))
		{
			ServiceDeskUtil.getInstance().setUserPreference(request,"PROJ-BY-STATUS-TYPE",request.getParameter("type"));
			chartProperties = getChartPropertiesProjStackedWithPriority(request, widgetName);
		}else if("ProjectCreatedNClosed".equals(widgetName) || "ProjectDelayedNOnSchedule".equals(widgetName) || "ProjectHourNCostViolation".equals(widgetName) ){
			chartProperties = getChartPropertiesForLas6Months(request, widgetName);
		}else if("ProjectDueThisMonth".equals(widgetName)){
			chartProperties = getChartPropertiesForDueProjects(request, widgetName);
			ServiceDeskUtil.getInstance().setUserPreference(request,"PROJ-DUE-MONTH-TYPE",request.getParameter("type"));
		}else if("MilestoneDueThisWeek".equals(widgetName)){
			chartProperties = getChartPropertiesForDueMilestones(request, widgetName);
			ServiceDeskUtil.getInstance().setUserPreference(request,"MILESTONE-DUE-TYPE",request.getParameter("type"));
		}
		return chartProperties;
	}
	
	/**
	 * Counts projects that are not completed, grouped by the id and name of their priority,
	 * project type, site or department. The type "Priority" or "Site" selects the first grouping
	 * and anything else, including null, selects the second. Left joins keep projects with no
	 * value in the grouping column, so they form a group with a null id and name.
	 */
	public SelectQuery getQueryForPendingProject(String widgetName, String type) throws Exception{
		
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		// The status join is always needed because the final criteria filter on
		// ProjectStatus.ISCOMPLETED.
		selectQuery.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
		ArrayList<Column> columnList = new ArrayList<Column>();
		if("PendingProjByPriorityNType".equals(widgetName)){
			if("Priority".equals(type))
			{
				selectQuery.addJoin(new Join("ProjectDetails","PriorityDefinition",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},Join.LEFT_JOIN));
				columnList.add(Column.getColumn("PriorityDefinition", "PRIORITYID"));
				columnList.add(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			}
			else{
				selectQuery.addJoin(new Join("ProjectDetails","ProjectTypeDefinition",new String[]{"PROJECTTYPEID"},new String[]{"PROJECTTYPEID"},Join.LEFT_JOIN));
				columnList.add(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"));
				columnList.add(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPENAME"));
			}
		}
		if("PendingProjBySiteNDept".equals(widgetName)){
			if("Site".equals(type))
			{
				// Site is stored as an organization id, so SITEID joins to ORG_ID rather than to a
				// column of the same name.
				selectQuery.addJoin(new Join("ProjectDetails","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},Join.LEFT_JOIN));
				columnList.add(Column.getColumn("SDOrganization", "ORG_ID"));
				columnList.add(Column.getColumn("SDOrganization", "NAME"));
			}
			else{
				selectQuery.addJoin(new Join("ProjectDetails","DepartmentDefinition",new String[]{"DEPARTMENTID"},new String[]{"DEPTID"},Join.LEFT_JOIN));
				columnList.add(Column.getColumn("DepartmentDefinition", "DEPTID"));
				columnList.add(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
			}
		}
		// The count is added before the grouping columns, so result column 0 is the count, 1 the
		// id and 2 the name. getSimpleGraphData reads the columns in exactly that order.
		selectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
    	// Largest groups come first, which is what lets getSimpleGraphData keep the first five as
    	// their own slices and fold the rest into "others".
    	selectQuery.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "PROJECTID").count(),false));
		selectQuery.addSelectColumns(columnList);
		
		selectQuery.addGroupByColumns(columnList);
		// Only pending projects are counted, and only those the current user may list, through the
		// permission criteria from ProjectPermissionUtil.
		selectQuery.setCriteria(new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"),false,Criteria.EQUAL).and(listViewCriteria));
		selectQuery.setRange(new Range(1, 0));
		
		return selectQuery;
	}
	
	/**
	 * Counts projects per owner, grouped by user id and first name, so the result columns are
	 * count, id and name as getSimpleGraphData expects. For the due/overdue widget, "Overdue"
	 * selects overdue and any other type selects due. For the violation widget, "Cost" selects
	 * cost overruns and anything else selects hours overruns, limited to projects that ended in
	 * the last six months.
	 */
	public SelectQuery getQueryForProjectByOwner(String widgetName, String type) throws Exception{
		
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		selectQuery.addJoin(new Join("ProjectDetails","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
		ArrayList<Column> columnList = new ArrayList<Column>();
		columnList.add(Column.getColumn("AaaUser", "USER_ID"));
		columnList.add(Column.getColumn("AaaUser", "FIRST_NAME"));
		
		if("OverdueNDueProjByOwner".equals(widgetName)){
			selectQuery.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
			if("Overdue".equals(type))
			{
				selectQuery.setCriteria(getOverDueProjectCriteria());
			}else{
				selectQuery.setCriteria(getDueProjectCriteria());
			}
		}
		if("ProjHourNCostVioaltionByOwner".equals(widgetName)){
			// The window is relative to now, so the count shifts daily. For example, at noon on
			// the 15th it starts from noon on the 15th six months earlier, and only later end
			// times match.
			Calendar closedTime = Calendar.getInstance();
			closedTime.add(Calendar.MONTH, -6);
			// Joins estimations because the violation criteria compare its cost and hours columns,
			// and joins status because they require the "Closed" internal name.
			selectQuery.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), closedTime.getTimeInMillis(), Criteria.GREATER_THAN);
			if("Cost".equals(type))
			{
				selectQuery.setCriteria(cri.and(getCostViolatedProjrctCriteria()));
			}else{
				selectQuery.setCriteria(cri.and(getHoursViolatedProjrctCriteria()));
			}
		}
		
		selectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
    	selectQuery.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "PROJECTID").count(),false));
		selectQuery.addSelectColumns(columnList);
		
		selectQuery.addGroupByColumns(columnList);
		// Appends the permission filter to whatever criteria the widget branch above set.
		selectQuery.setCriteria(selectQuery.getCriteria().and(listViewCriteria));
		selectQuery.setRange(new Range(1, 0));
		
		return selectQuery;
	}
	
	/**
	 * Counts projects per status, with result columns status id, status name and count. The type
	 * "Due" selects due projects and any other value selects overdue. The stacked chart uses these
	 * rows for its x-axis categories and their totals.
	 */
	public SelectQueryImpl getStatusQuery(String widgetName, HttpServletRequest request)throws Exception{
		
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		
		ArrayList<Column> columnList = new ArrayList<Column>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		selectQuery.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
		
		columnList.add(Column.getColumn("ProjectStatus", "STATUSID"));
		columnList.add(Column.getColumn("ProjectStatus", "STATUSNAME"));
		selectQuery.addSelectColumns(columnList);
		selectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
		if("Due".equals(request.getParameter("type"))){
			selectQuery.setCriteria(getDueProjectCriteria());
		}
		else{
			selectQuery.setCriteria(getOverDueProjectCriteria());
		}
		selectQuery.addGroupByColumns(columnList);
		selectQuery.setCriteria(selectQuery.getCriteria().and(listViewCriteria));
		
		
		return selectQuery;
	}
	
	/**
	 * Counts projects per pair of raw priority id and status id, with result columns priority,
	 * status and count, under the same due/overdue filter as getStatusQuery. The stacked chart
	 * places each count in the priority series at the matching status category.
	 */
	public SelectQueryImpl getProjectStatusStackedWithPriorityQuery(String widgetName, HttpServletRequest request)throws Exception{
		
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		
		ArrayList<Column> columnList = new ArrayList<Column>();
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		selectQuery.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
		
		columnList.add(Column.getColumn("ProjectDetails", "PRIORITYID"));
		columnList.add(Column.getColumn("ProjectDetails", "STATUSID"));
		selectQuery.addSelectColumns(columnList);
		selectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
		if("Due".equals(request.getParameter("type"))){
			selectQuery.setCriteria(getDueProjectCriteria());
		}
		else{
			selectQuery.setCriteria(getOverDueProjectCriteria());
		}
		selectQuery.addGroupByColumns(columnList);
		selectQuery.setCriteria(selectQuery.getCriteria().and(listViewCriteria));
		
		
		return selectQuery;
	}
	
	/**
	 * A project is due when it is not completed and its scheduled end is either missing or not yet
	 * passed, so projects without a scheduled end always count as due.
	 */
	public Criteria getDueProjectCriteria(){
		Long currentTime = (new Date()).getTime();
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), false, Criteria.EQUAL);
		Criteria cri1 = new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), null, Criteria.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), currentTime, Criteria.GREATER_EQUAL);
		
		return cri.and(cri1.or(cri2));
	}
	
	/**
	 * Overdue means not completed and a scheduled end before now; a missing scheduled end never
	 * satisfies the comparison, so such projects are never overdue.
	 */
	public Criteria getOverDueProjectCriteria(){
		Long currentTime = (new Date()).getTime();
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), false, Criteria.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), currentTime, Criteria.LESS_THAN));
		
		return cri;
	}
	
	/**
	 * Compares two columns of the same row: the project is closed and its actual end is on or
	 * before its scheduled end.
	 */
	public Criteria getOnSecheduleProjectCriteria(){
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, Criteria.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), Criteria.LESS_EQUAL));
		
		return cri;

	}
	
	/**
	 * The complement of the on-schedule test among closed projects that have both end times: the
	 * actual end falls strictly after the scheduled end.
	 */
	public Criteria getDelayedProjectCriteria(){
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, Criteria.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), Criteria.GREATER_THAN));
		
		return cri;

	}
	
	/**
	 * Needs ProjectEstimations in the query; callers add that join before using this criteria.
	 */
	public Criteria getCostViolatedProjrctCriteria(){
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, Criteria.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"), Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"), Criteria.GREATER_THAN));
		
		return cri;
	}
	
	/**
	 * Like the cost test but on task hours, and it likewise needs the ProjectEstimations join.
	 */
	public Criteria getHoursViolatedProjrctCriteria(){
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), closedProjectInternalName, Criteria.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"), Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"), Criteria.GREATER_THAN));
		
		return cri;
	}

	/**
	 * Same due rule as projects, applied to the milestone's scheduled end. The status check reads
	 * ProjectStatus, which the milestone chart joins on MileStoneDetails.STATUSID.
	 */
	public Criteria getDueMilestoneCriteria(){
		Long currentTime = (new Date()).getTime();
		Criteria cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), false, Criteria.EQUAL);
		Criteria cri1 = new Criteria(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME"), null, Criteria.EQUAL);
		Criteria cri2 = new Criteria(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME"), currentTime, Criteria.GREATER_EQUAL);
		
		return cri.and(cri1.or(cri2));
	}
	
	/**
	 * Selects the calendar month m months from the current one, in the default time zone, as the
	 * range after the first midnight of that month up to and including the first midnight of the
	 * next. For example, with m = -5 in March it matches times after midnight on 1 October and up
	 * to midnight on 1 November. A time exactly at midnight on the 1st therefore counts toward the
	 * previous month.
	 */
	public Criteria getMonthCrieria(String dateColumn,int m){
		 Calendar time = Calendar.getInstance();
		 // Months are added before the day is reset. Calendar clamps the day (the 31st minus one
		 // month lands on the last day of the shorter month), and the day is then forced to 1, so
		 // no month is skipped.
		 time.add(Calendar.MONTH, m);
	        
	     time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), 1, 0, 0, 0);
	     time.set(Calendar.MILLISECOND, 0);
	        
	     Criteria cri = new Criteria(Column.getColumn("ProjectDetails",dateColumn), time.getTimeInMillis(),Criteria.GREATER_THAN);
	        
	     time.add(Calendar.MONTH, 1);
	     cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", dateColumn), time.getTimeInMillis(), Criteria.LESS_EQUAL));
		return cri;
	}
	
	/**
	 * Selects week w, counted from 1, of the month m months from now, with weeks starting on the
	 * configured day. Each week is clipped to the month's bounds. Returns null once the clipped
	 * week is empty, which callers treat as the end of the month. For example, with Sunday starts
	 * and the 1st on a Wednesday, week 1 is the 1st to the 3rd and week 2 starts on the 4th.
	 */
	public Criteria getWeekCriteria(String dateColumn,int m, int w) {
		Criteria cri = null;
		
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MONTH, m);
        
        time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), 1, 0, 0, 0);
        time.set(Calendar.MILLISECOND, 0);
        
        Long monthStart = time.getTimeInMillis();
        time.add(Calendar.MONTH, 1);
        Long monthEnd = time.getTimeInMillis();
        // Steps back to the 1st of the month, so the week arithmetic starts from the month start
        // rather than the next month.
        time.add(Calendar.MONTH, -1);
        
        String weekStartDay = "0";
		try {
			weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The setting is taken as 0 for Sunday, and one is added to turn it into a Calendar day
        // constant. If the lookup throws, "0" is kept; a non-numeric setting throws
        // NumberFormatException here.
        int x = new Integer(weekStartDay);
        time.setFirstDayOfWeek(x+1);
        // Moves back to the first day of the week that contains the 1st, which may be in the
        // previous month; the clipping below then trims it.
        time.set(Calendar.DAY_OF_WEEK, time.getFirstDayOfWeek());
        
        time.add(Calendar.DATE, (w-1) * 7);
        
        Long WeekStart = time.getTimeInMillis();
        time.add(Calendar.DATE, 7);
        Long weekEnd = time.getTimeInMillis();   
        
        // clip the week to the boundaries of the month
        Long startTime = Math.max(WeekStart, monthStart);
        Long endTime = Math.min(weekEnd, monthEnd);
        if(startTime < endTime)
        {
        	// The range is half-open, [start, end), so adjacent weeks never count the same instant
        	// twice.
        	cri = new Criteria(Column.getColumn("ProjectDetails", dateColumn), startTime, Criteria.GREATER_EQUAL);
        	cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", dateColumn), endTime, Criteria.LESS_THAN));
        }
        
		return cri;
	}
	
	/**
	 * Selects day d, counted from 1, of the week w weeks after the current one, on
	 * MileStoneDetails, as a half-open range over one local day. For example, with weeks starting
	 * Monday (setting "1"), w = 1 and d = 3 select next week's Wednesday. Unlike getWeekCriteria
	 * it never returns null.
	 */
	public Criteria getDayCriteria(String dateColumn,int w, int d) {
		Calendar time = Calendar.getInstance();
		String weekStartDay = "0";
		try {
			weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
		} catch (Exception e) {
			e.printStackTrace();
		}
        int x = new Integer(weekStartDay);
        time.setFirstDayOfWeek(x+1);
        time.set(Calendar.DAY_OF_WEEK, time.getFirstDayOfWeek());
        time.add(Calendar.DATE, (w * 7) + d-1);
        
        // Clears the time of day kept from "now", so the range starts at midnight.
        time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE), 0, 0, 0);
        time.set(Calendar.MILLISECOND, 0);
   
        Criteria cri = new Criteria(Column.getColumn("MileStoneDetails",dateColumn), time.getTimeInMillis(),Criteria.GREATER_EQUAL);
        
        time.add(Calendar.DATE, 1); 
        cri = cri.and(new Criteria(Column.getColumn("MileStoneDetails", dateColumn), time.getTimeInMillis(), Criteria.LESS_THAN));
		return cri;

	}
	
	/**
	 * Uses two queries on one connection. The status query gives the x-axis categories and their
	 * totals, PriorityUtil gives the priority series plus an unassigned series, and the stacked
	 * query fills each series-by-status cell. Only cells present in the stacked query results get
	 * a data point. Any exception is printed and swallowed; the map is still returned, holding
	 * null if the failure came before stackedProp was created.
	 */
	private Map<String,StackedJsonDataProperties> getChartPropertiesProjStackedWithPriority(HttpServletRequest request, String widgetName) throws Exception{
		
		Connection conn = null;
		SDResourceBundle bundle = new SDResourceBundle(request);
		StackedJsonDataProperties stackedProp = null;
		HashMap<String,String> priorityColor = new HashMap<String,String>();
		
		HashMap<Long,String> xAxis = new HashMap<Long,String>();
		HashMap<Long,String> yAxis = new HashMap<Long,String>();
		HashMap<Long, HashMap<Long,Long>> yAxisList = new HashMap<Long,HashMap<Long,Long>>();
		HashMap<Long,Long> xAxisCount = new HashMap<Long,Long>();
		try{
			
			SelectQueryImpl sqImpl = getStatusQuery(widgetName, request);
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			DataSet ds = rapi.executeQuery(sqImpl,conn);
			while(ds.next())
			{
				// Status ids map to names and to total counts; the total is shown after the
				// category name.
				xAxis.put(ds.getAsLong(1),ds.getAsString(2));
				xAxisCount.put(ds.getAsLong(1), ds.getAsLong(3));
			}
			// Each priority id maps to a list whose element 0 is the name and element 1 the
			// colour; colours are keyed by name because the series are named by priority name.
			HashMap<Long,ArrayList<Object>> priorities = PriorityUtil.getInstance().getPriorityDefinition(true);
			// Key 0 is the unassigned series, used for rows whose priority id reads as 0.
			yAxis.put(new Long(0), bundle.getString("sdp.reports.reportHome.unassigned"));
			yAxisList.put(new Long(0),new HashMap<Long,Long>());
			
			for(Long key :priorities.keySet())
			{
				yAxis.put(key, (String)priorities.get(key).get(0));
				yAxisList.put(key, new HashMap<Long,Long>());
				priorityColor.put((String)priorities.get(key).get(0), (String)priorities.get(key).get(1));
			}
			priorityColor.put(bundle.getString("sdp.reports.reportHome.unassigned"), "#9999ff");
			stackedProp = new StackedJsonDataProperties(priorityColor);
			sqImpl = getProjectStatusStackedWithPriorityQuery(widgetName, request);
			rapi = RelationalAPI.getInstance();
			ds = rapi.executeQuery(sqImpl,conn);
			
			while(ds.next())
			{
				// Each row must carry a priority id that is a key of yAxisList, meaning a defined
				// priority or 0.
				yAxisList.get(ds.getAsLong(1)).put(ds.getAsLong(2), ds.getAsLong(3));
			}
			
			JSONObject widgetJSON = new JSONObject();
			widgetJSON.put("name", widgetName);
			widgetJSON.put("type", request.getParameter("type"));
	
			// Both axes iterate over HashMaps, so the order of series and categories follows
			// hashing, not the query order.
			for(Long key : yAxis.keySet())
			{
				HashMap<Long,Long> hashMap = yAxisList.get(key);
				for(Long key2 : xAxis.keySet())
				{
					
					Number value = 0;
					if(hashMap.containsKey(key2))
					{
						value = hashMap.get(key2);
						String url = "";
						
						// Unassigned is detected by comparing with the localized label. Named
						// cells drill down by status and priority names; the unassigned series
						// sends "unassigned_column" so that the drill-down adds PRIORITYID IS
						// NULL.
						if(!yAxis.get(key).equals(bundle.getString("sdp.reports.reportHome.unassigned"))){
							JSONObject widgetCriteriaJSON = new JSONObject();
							// widgetJSON is shared across cells; its criteria are replaced before
							// each URL is built, and toString captures the current state.
							widgetJSON.put("criteria", widgetCriteriaJSON);
							url = "n-/DrillDownProject.do?columnNames=STATUSID,PRIORITYID&columnValues=" + XSSEncoder.getInstance().encodeURL(xAxis.get(key2)) + "," + XSSEncoder.getInstance().encodeURL(yAxis.get(key)) + "&fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
						}
						else{
							JSONObject widgetCriteriaJSON = new JSONObject();
							widgetCriteriaJSON.put("unassigned_column","PRIORITYID");
							widgetJSON.put("criteria", widgetCriteriaJSON);
							url = "n-/DrillDownProject.do?columnNames=STATUSID&columnValues=" + XSSEncoder.getInstance().encodeURL(xAxis.get(key2)) + "&fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
						}
						// The whole URL, whose parts are already encoded, is encoded again so it
						// can be embedded as a single value in the chart data.
						url = URLEncoder.encode(url,"UTF-8");
						// The category text is the status name followed by its total in
						// parentheses, so a status with 12 matching projects shows as name(12).
						stackedProp.putData(xAxis.get(key2) +"("+xAxisCount.get(key2)+")", xAxis.get(key2) +"("+xAxisCount.get(key2)+")", yAxis.get(key), yAxis.get(key), value,url);
					}
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try{
				conn.close();
			}catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
		Map<String,StackedJsonDataProperties> chartProperties = new LinkedHashMap<String,StackedJsonDataProperties>();
		chartProperties.put("StackedDataProperties",stackedProp);
		
		return chartProperties;
	}

	/**
	 * Counts due projects per week of this month or, with type "next_month", of next month,
	 * running one count query per week. Each point links to a drill-down whose criteria carry
	 * due_month and week, and getListViewCriteriaForDashboard turns these back into the same
	 * filter. Exceptions are printed and the points gathered so far are kept.
	 */
	private Map<String,StackedJsonDataProperties> getChartPropertiesForDueProjects(HttpServletRequest request, String widgetName) throws Exception{
		
		Connection conn = null;
		SDResourceBundle bundle = new SDResourceBundle(request);
		StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(colorMap);
		
		try{
			ArrayList<Long> dueList = new ArrayList<Long>();
			
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			
			int noOfWeeksInMonth = 0;
			int month = 0;
			
			if("next_month".equals(request.getParameter("type"))){
				month = 1;
			}
			
			Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
			
			SelectQueryImpl sqImpl = getModifiedChartQuery("PROJECT");
			sqImpl.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
			sqImpl.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
			
			// Six weeks is the most a month can span: a 31-day month whose 1st is the last day of
			// a week covers 1 day, then 4 full weeks, then 2 days.
			for(int i=0; i < 6; i++){
				Criteria cri = getWeekCriteria("SCHEDULEDENDTIME", month,i+1);
				if(cri != null){
					cri = cri.and(getDueProjectCriteria());
					cri = cri.and(listViewCriteria);
					cri = getModifiedChartCriteria(cri);
					// The same query object is reused, and only its criteria are replaced for each
					// week.
					sqImpl.setCriteria(cri);
					DataSet ds = rapi.executeQuery(sqImpl,conn);
					// An aggregate count with no grouping returns exactly one row, so advancing
					// once is enough before reading column 1.
					ds.next();
					// Inserting at index i appends, since the list holds exactly i earlier counts.
					dueList.add(i, ds.getAsLong(1));
					noOfWeeksInMonth++;
				}else{
					break;
				}
			}
			
			
			JSONObject widgetJSON = new JSONObject();
			widgetJSON.put("name", widgetName);
			JSONObject widgetCriteriaJSON = new JSONObject();
			widgetCriteriaJSON.put("due_month", month);
			for(int i=1; i<=noOfWeeksInMonth; i++){
				widgetCriteriaJSON.put("week", i);
				widgetJSON.put("criteria", widgetCriteriaJSON);
				String url = "n-/DrillDownProject.do?fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
				
				url = URLEncoder.encode(url,"UTF-8");
				
				// Week labels combine the localized "Week" text with the 1-based week number,
				// matching the "week" value in the link.
				stackedProp.putData(bundle.getString(displayStringMap.get("Week")) + " " + i, bundle.getString(displayStringMap.get("Week")) + " " + i, "Due", "", dueList.get(i-1), url);
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try{
				conn.close();
			}catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
		Map<String,StackedJsonDataProperties> chartProperties = new LinkedHashMap<String,StackedJsonDataProperties>();
		chartProperties.put("StackedDataProperties",stackedProp);
		
		return chartProperties;
	}
	
	/**
	 * Counts due milestones per day of this week or, with type "next_week", of next week, running
	 * seven count queries. The permission criteria are built for MileStoneDetails, and the points
	 * carry no drill-down link.
	 */
	private Map<String,StackedJsonDataProperties> getChartPropertiesForDueMilestones(HttpServletRequest request, String widgetName) throws Exception{
		
		Connection conn = null;
		SDResourceBundle bundle = new SDResourceBundle(request);
		StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(colorMap);
		
		try{
			ArrayList<Long> dueList = new ArrayList<Long>();
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			
			int week = 0;
			if("next_week".equals(request.getParameter("type"))){
				week = 1;
			}
			Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("MileStoneDetails");
			SelectQueryImpl sqImpl = getModifiedChartQuery("MILESTONE");
			sqImpl.addJoin(new Join("MileStoneDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
			sqImpl.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID").count());
			// Always seven iterations: getDayCriteria never returns null, so no stop check is
			// needed.
			for(int i=0; i < 7; i++){
				Criteria cri = getDayCriteria("SCHEDULEDENDTIME", week, i+1);
				cri = cri.and(getDueMilestoneCriteria());
				cri = cri.and(listViewCriteria);
				cri = getModifiedChartCriteria(cri);
				sqImpl.setCriteria(cri);
				DataSet ds = rapi.executeQuery(sqImpl,conn);
				ds.next();
				dueList.add(i, ds.getAsLong(1));
			}
			
			String weekStartDay = "0";
			// This lookup is not guarded as it is in getDayCriteria; if it throws, the catch below
			// runs and no points are added.
			weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
	        int x = new Integer(weekStartDay);
			for(int i=0; i < 7; i++){
				// Day labels are rotated by the week start day. For example, with x = 1 the first
				// bar gets index 1 (Monday) and the seventh wraps to (6 + 1) % 7 = 0 (Sunday).
				stackedProp.putData(bundle.getString(dayStringList[(i+x)%7]), bundle.getString(dayStringList[(i+x)%7]), "Due", "", dueList.get(i), null);
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try{
				conn.close();
			}catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
		Map<String,StackedJsonDataProperties> chartProperties = new LinkedHashMap<String,StackedJsonDataProperties>();
		chartProperties.put("StackedDataProperties",stackedProp);
		
		return chartProperties;
	}
	
	/**
	 * Builds two series per month for the last six months, the current month included. The pairs
	 * are Created/Closed by creation time, On Sechedule/Delayed by actual end time, or Cost
	 * Violation/Hours Violation by actual end time. The series names also key colorMap and
	 * displayStringMap, and they go into each link's "type" so the drill-down can rebuild the
	 * matching filter.
	 */
	private Map<String,StackedJsonDataProperties> getChartPropertiesForLas6Months(HttpServletRequest request, String widgetName) throws Exception{		
		Connection conn = null;
		SDResourceBundle bundle = new SDResourceBundle(request);
		StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(colorMap);
		
		try{
			ArrayList<Integer> monthList = new ArrayList<Integer>();
			ArrayList<Long> y1List = new ArrayList<Long>();
			ArrayList<Long> y2List = new ArrayList<Long>();
			String y1Name = "Created";
			String y2Name = "Closed";
			Criteria cri = null;
			
			Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
			
			RelationalAPI rapi = RelationalAPI.getInstance();
			DataSet ds = null;
			conn = rapi.getConnection();
			Calendar cal = Calendar.getInstance();
			SelectQueryImpl sqImpl = null;
			// The calendar starts six months back and is advanced before each read. For example,
			// in March it records October (9) through March (2), which line up with the offsets -5
			// to 0 used by getMonthCrieria.
			cal.add(Calendar.MONTH, -6);
			for(int i=0;i<6;i++)
			{
				// A fresh query is built every month because the cost branch adds a join. The
				// second query of the same month reuses it, so the hours criteria also have the
				// estimations join.
				sqImpl = getModifiedChartQuery("PROJECT");
				sqImpl.addJoin(new Join("ProjectDetails","ProjectStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN));
				sqImpl.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID").count());
				if("ProjectCreatedNClosed".equals(widgetName))
				{
					cri = getMonthCrieria("CREATEDTIME", i-5);
				}else if("ProjectDelayedNOnSchedule".equals(widgetName) || "ProjectHourNCostViolation".equals(widgetName)){
					cri = getMonthCrieria("ACTUALENDTIME", i-5);
					if("ProjectHourNCostViolation".equals(widgetName))
					{
						y1Name = "Cost Violation";
						sqImpl.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
						cri = cri.and(getCostViolatedProjrctCriteria());
					}else{
						y1Name = "On Sechedule";
						cri = cri.and(getOnSecheduleProjectCriteria());
					}
				}
				
				sqImpl.setCriteria(getModifiedChartCriteria(cri.and(listViewCriteria)));
			
				ds = rapi.executeQuery(sqImpl,conn);
				ds.next();
				y1List.add(ds.getAsLong(1));
				
				if("ProjectCreatedNClosed".equals(widgetName))
				{
					cri = getMonthCrieria("CREATEDTIME", i-5);
					// The closed series counts projects created in that month whose STATUSID
					// equals 2, not projects closed during that month.
					cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), new Integer(2), Criteria.EQUAL));
				}else if("ProjectDelayedNOnSchedule".equals(widgetName) || "ProjectHourNCostViolation".equals(widgetName)){
					cri = getMonthCrieria("ACTUALENDTIME", i-5);
					if("ProjectHourNCostViolation".equals(widgetName))
					{
						y2Name = "Hours Violation";
						cri = cri.and(getHoursViolatedProjrctCriteria());
					}else{
						y2Name = "Delayed";
						cri = cri.and(getDelayedProjectCriteria());
					}
				}
				sqImpl.setCriteria(getModifiedChartCriteria(cri.and(listViewCriteria)));
				ds = rapi.executeQuery(sqImpl,conn);
				ds.next();
				y2List.add(ds.getAsLong(1));
				cal.add(Calendar.MONTH, 1);
				monthList.add(cal.get(Calendar.MONTH));
			}
			JSONObject widgetJSON = new JSONObject();
			widgetJSON.put("name", widgetName);
			JSONObject widgetCriteriaJSON = new JSONObject();
			// widgetCriteriaJSON is reused, so each month overwrites the same month key, and each
			// URL snapshots the JSON as it stands at that moment.
			for(int i=0;i<6;i++)
			{
				if("ProjectCreatedNClosed".equals(widgetName)){
					widgetCriteriaJSON.put("created_month", i-5);
					}else{
					widgetCriteriaJSON.put("closed_month", i-5);
				}
				widgetJSON.put("type", y1Name);
				widgetJSON.put("criteria", widgetCriteriaJSON);
				String url = "n-/DrillDownProject.do?fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
				url = URLEncoder.encode(url,"UTF-8");
				stackedProp.putData(bundle.getString(monthStringList[monthList.get(i)]), bundle.getString(monthStringList[monthList.get(i)]), y1Name, bundle.getString(displayStringMap.get(y1Name)), y1List.get(i), url);
				widgetJSON.put("type", y2Name);
				widgetJSON.put("criteria", widgetCriteriaJSON);
				url = "n-/DrillDownProject.do?fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
				url = URLEncoder.encode(url,"UTF-8");
				stackedProp.putData(bundle.getString(monthStringList[monthList.get(i)]), bundle.getString(monthStringList[monthList.get(i)]), y2Name, bundle.getString(displayStringMap.get(y2Name)), y2List.get(i), url);
			}
		
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try{
				conn.close();
			}catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
		Map<String,StackedJsonDataProperties> chartProperties = new LinkedHashMap<String,StackedJsonDataProperties>();
		chartProperties.put("StackedDataProperties",stackedProp);
		
		return chartProperties;
	}
	
	/**
	 * Base query for the chart counts, on ProjectDetails or MileStoneDetails. Returns null for any
	 * other module. It is public and non-final, so a class returned by the lookup in getInstance
	 * may override it.
	 */
	public SelectQueryImpl getModifiedChartQuery(String module) throws Exception     {
		SelectQueryImpl sqImpl = null;
		if("PROJECT".equals(module))
		{
			sqImpl = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		}
		else if("MILESTONE".equals(module))
		{
			sqImpl = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		}
		return sqImpl;
	}
	
	/**
	 * Returns the criteria unchanged. Every chart count query in this class passes its final
	 * criteria through here just before running.
	 */
	public Criteria getModifiedChartCriteria(Criteria crit) throws Exception
	{
		
		return crit;
	}
	
	/**
	 * The keys must match the series names used in getChartPropertiesForLas6Months, including
	 * their exact spelling, plus "Week" for the due-project bars.
	 */
	private void initDisplayStringMap(){
		
		displayStringMap.put("Created", "sdp.requests.history.created");
		displayStringMap.put("Closed", "sdp.requests.history.closed");
		
		displayStringMap.put("On Sechedule", "sdp.projects.daydiff.ontime");
		displayStringMap.put("Delayed", "sdp.dashboard.project.delayed");
		
		displayStringMap.put("Cost Violation", "sdp.dashboard.project.costviolation");
		displayStringMap.put("Hours Violation", "sdp.dashboard.project.hoursviolation");
			
		displayStringMap.put("Week", "sdp.reports.CRGrouping.week");
		
	}
	
	/**
	 * Series colours by the same names; "Due" is the single series of both the due-project and
	 * due-milestone charts.
	 */
	private void initColorMap(){
		
		colorMap.put("Created", "#7D9CCA");
		colorMap.put("Closed", "#E80000");
		colorMap.put("On Sechedule", "#7D9CCA");
		colorMap.put("Delayed", "#E80000");
		colorMap.put("Cost Violation", "#7D9CCA");
		colorMap.put("Hours Violation", "#E80000");
		
		colorMap.put("Due", "#FF6600");
	}

	/**
	 * Reads rows as count, id and label, with the largest first. The first five labelled rows
	 * become their own slices, and later labelled rows are summed into one "others" slice, added
	 * at the last labelled row. Rows with a null label always get their own "not assigned" slice.
	 * For example, counts 9, 7, 5, 4, 3, 2 and 1, all labelled, give slices 9, 7, 5, 4 and 3, then
	 * others = 3.
	 */
	private Map<String,ArrayList<PieDataProperties>>  getSimpleGraphData(CVTableModel chartData, String widgetName, HttpServletRequest request) throws Exception{
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		Map<String,ArrayList<PieDataProperties>> chartProperties = new LinkedHashMap<String,ArrayList<PieDataProperties>>();
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
		long totalRecordCnt = chartData.getTotalRecordsCount();
		int displayCount = 0;
		int othersCnt = 0;
		JSONArray addedIds = new JSONArray();
		String columnName = "";
		
		// The name of the ProjectDetails column sent in drill-down links. It must be one that
		// getDrillDownColumnName accepts, or the drill-down throws.
		if("PendingProjByPriorityNType".equals(widgetName))
		{
			if("Priority".equals(request.getParameter("type")))
			{
				columnName = "PRIORITYID";
			}
			else
			{
				columnName = "PROJECTTYPEID";
			}
		}
		else if("PendingProjBySiteNDept".equals(widgetName))
		{
			if("Site".equals(request.getParameter("type")))
			{
				columnName = "SITEID";
			}
			else
			{
				columnName = "DEPARTMENTID";
			}
		}else{
			columnName = "OWNERID";
		}
		
		JSONObject widgetJSON = new JSONObject();
		widgetJSON.put("name", widgetName);
		widgetJSON.put("type", request.getParameter("type"));
		
		// The loop bound comes from the model's total record count; the query's sort order makes
		// the first rows the largest.
		for (int i=0; i<totalRecordCnt; i++)
		{
			String url = "";
			PieDataProperties pdp = new PieDataProperties();
			Object valueObj = chartData.getValueAt(i, 0);
			Object idObj = chartData.getValueAt(i, 1);
			Object labelObj =  chartData.getValueAt(i, 2);
			// The hook may map a label to null, which keeps that row out of "others" and shows it
			// as not assigned.
			labelObj = getLabelObject(labelObj,idObj,widgetName,request.getParameter("type"));
			// after five slices, the remaining labelled rows are summed into a single "others" slice
			if(displayCount>=5 && labelObj != null) {
				// The value column is a count, so it is parsed as an integer and summed.
				othersCnt+=Integer.parseInt(valueObj.toString());
				if(isLastLabelledRow(chartData, i, totalRecordCnt, widgetName, request.getParameter("type")))
				{
					pdp.value = othersCnt + "";
					pdp.label = bnd.getString("sdp.requests.viewrequest.others");
					
					JSONObject widgetCriteriaJSON = new JSONObject();
					widgetCriteriaJSON.put("others",columnName);
					widgetCriteriaJSON.put("added_ids", addedIds);
					widgetJSON.put("criteria", widgetCriteriaJSON);
					
					url = "/DrillDownProject.do?fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
					
					pdp.link = URLEncoder.encode(url,"UTF-8");
					
					pieDataProperties.add(pdp);
				}
			}else{
				
				if(valueObj != null)
				{
					pdp.value = valueObj.toString();
				}
				else
				{
					pdp.value = bnd.getString("sdp.common.notassigned");
				}
				
				// Ids are recorded even when null. A null entry tells the "others" drill-down that
				// the unassigned group already has its own slice.
				addedIds.put(idObj);
				
				if(labelObj != null)
				{
					pdp.label = labelObj.toString();
				}
				else
				{
					pdp.label = bnd.getString("sdp.common.notassigned");
				}
				JSONObject widgetCriteriaJSON = new JSONObject();
				// Unassigned is detected by the localized label. Such a slice drills down with
				// "unassigned_column", which the drill-down turns into an IS NULL test on that
				// column.
				if(pdp.label.equals(bnd.getString("sdp.common.notassigned")))
				{
					widgetCriteriaJSON.put("unassigned_column",columnName);
					widgetJSON.put("criteria", widgetCriteriaJSON);
					url = "/DrillDownProject.do?fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
				}else{
					widgetJSON.put("criteria", widgetCriteriaJSON);		
					// Named slices pass the label, not the id, as the column value.
					url = "/DrillDownProject.do?columnNames="+columnName+"&columnValues=" + XSSEncoder.getInstance().encodeURL(pdp.label) + "&fromModule=Dashboard&widgetJSON=" + XSSEncoder.getInstance().encodeURL(widgetJSON.toString());
				}
				pdp.link = URLEncoder.encode(url,"UTF-8");
				
				pieDataProperties.add(pdp);
				displayCount++;
			}
		}
		chartProperties.put("pieDataProperties",pieDataProperties);
		return chartProperties;		
	}
	
	/**
	 * Default hook that returns the label as given; both getSimpleGraphData and isLastLabelledRow
	 * call it, so they agree on which rows count as labelled.
	 */
	public Object getLabelObject(Object labelObj, Object idObj, String widgetName , String type)throws Exception
	{
		return labelObj;
	}

	/**
	 * Returns true when no later row has a non-null label, so the "others" slice is added exactly
	 * once, at the final labelled row, even if unlabeled rows follow. For example, with labelled
	 * rows up to index 7 and a null-label row at 8, the slice is added at row 7.
	 */
	private boolean isLastLabelledRow(CVTableModel chartData, int row, long totalRecordCnt, String widgetName, String type) throws Exception
	{
		for (int j = row + 1; j < totalRecordCnt; j++)
		{
			if (getLabelObject(chartData.getValueAt(j, 2), chartData.getValueAt(j, 1), widgetName, type) != null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Rebuilds the filter behind a drill-down link from its widget JSON. It uses "name" to pick
	 * the widget, "type" to pick the series, and "criteria" for month, week, unassigned and others
	 * settings. Month and week offsets are applied relative to the current date. The permission
	 * criteria are always appended. If the widget name or type matches no branch, cri stays null
	 * before the unassigned and others steps.
	 */
	public Criteria getListViewCriteriaForDashboard(JSONObject widgetJSON) throws Exception {
		Criteria cri = null;
		Criteria listViewCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		
		String widgetName = widgetJSON.getString("name");
		String widgetType = widgetJSON.optString("type");
		
		JSONObject widgetCriteriaJSON = widgetJSON.getJSONObject("criteria");
		if("ProjectDueThisMonth".equals(widgetName))
		{
			cri = getDueProjectCriteria();
			// Uses the same due rule and week clipping as the due-project chart, so the list
			// matches the clicked bar when opened in the same period.
			cri = cri.and(getWeekCriteria("SCHEDULEDENDTIME", widgetCriteriaJSON.getInt("due_month"), widgetCriteriaJSON.getInt("week")));
		}else if("ProjectCreatedNClosed".equals(widgetName)){
			cri = getMonthCrieria("CREATEDTIME", widgetCriteriaJSON.getInt("created_month"));
			if("Closed".equals(widgetType))
			{
				// Without type "Closed", the Created series shows every project created in that
				// month.
				cri = cri.and(new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), "Closed", Criteria.EQUAL));
			}
		}else if("ProjectDelayedNOnSchedule".equals(widgetName)){
			cri = getMonthCrieria("ACTUALENDTIME", widgetCriteriaJSON.getInt("closed_month"));
			if("On Sechedule".equals(widgetType)){
				cri = cri.and(getOnSecheduleProjectCriteria());
			}else{
				cri = cri.and(getDelayedProjectCriteria());
			}
			
		}else if("ProjectHourNCostViolation".equals(widgetName) || "ProjHourNCostVioaltionByOwner".equals(widgetName)){
			if("ProjectHourNCostViolation".equals(widgetName))
			{
				cri = getMonthCrieria("ACTUALENDTIME", widgetCriteriaJSON.getInt("closed_month"));
			}else{
				Calendar closedTime = Calendar.getInstance();
				closedTime.add(Calendar.MONTH, -6);
				cri = new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), closedTime.getTimeInMillis(), Criteria.GREATER_THAN);
			}
			// optString returns an empty string when "type" is absent, and every string starts
			// with the empty string. So "Cost Violation", "Cost" (the owner widget's type) and a
			// missing type all select cost; any other value selects hours.
			if("Cost Violation".startsWith(widgetType)){
				cri = getCostViolatedProjrctCriteria().and(cri);
			}else{
				cri = getHoursViolatedProjrctCriteria().and(cri);
			}
		}else if("PendingProjByStatus".equals(widgetName) || "OverdueNDueProjByOwner".equals(widgetName))
		{
			// A type other than "Due" or "Overdue" leaves cri null.
			if(("PendingProjByStatus".equals(widgetName) || "OverdueNDueProjByOwner".equals(widgetName)) && "Due".equals(widgetType))
			{
				cri = getDueProjectCriteria();
			}
			else if(("PendingProjByStatus".equals(widgetName) || "OverdueNDueProjByOwner".equals(widgetName)) && "Overdue".equals(widgetType)){
				cri = getOverDueProjectCriteria();
			}
		}
		else if(("PendingProjByPriorityNType".endsWith(widgetName) || "PendingProjBySiteNDept".endsWith(widgetName)) ){
			cri = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), false, Criteria.EQUAL);
		}
		
		if(widgetCriteriaJSON.has("unassigned_column")){
			// The column name is checked against a fixed set before use in the query; an unknown
			// name throws IllegalArgumentException.
			cri = cri.and(new Criteria(Column.getColumn("ProjectDetails", getDrillDownColumnName(widgetCriteriaJSON.getString("unassigned_column"))), null, Criteria.EQUAL));
		}
		if(widgetCriteriaJSON.has("others")){
			JSONArray jsonArray = widgetCriteriaJSON.getJSONArray("added_ids");
			ArrayList<Integer> idList = new ArrayList<Integer>();
			// stays true only when no null id was shown as its own slice, so unassigned rows belong to "others"
			Boolean nullInOthers = true;
			for(int i=0;i<jsonArray.length();i++){
				if(jsonArray.isNull(i)){
					nullInOthers = false;
				}else{
					// Ids are parsed through their string form, so numeric JSON values and numeric
					// strings both work.
					idList.add(Integer.valueOf(jsonArray.opt(i).toString()));
				}
			}
			Integer[] array = idList.toArray(new Integer[idList.size()]);
			String othersColumn = getDrillDownColumnName(widgetCriteriaJSON.getString("others"));
			// SQL NOT IN never matches a null column. That is why unassigned projects have to be
			// added with an explicit IS NULL when they were not shown as their own slice.
			Criteria othersCri = new Criteria(new Column("ProjectDetails", othersColumn),array,Criteria.NOT_IN);
			if(nullInOthers)
			{
				othersCri = othersCri.or(new Criteria(new Column("ProjectDetails", othersColumn),null,Criteria.EQUAL));
			}
			cri = cri.and(othersCri);
		}
		
		return cri.and(listViewCriteria);
	}
	
	/**
	 * Allows only the five ProjectDetails columns used by the pie and stacked drill-downs. Any
	 * other value, null included, throws IllegalArgumentException, so the name never reaches the
	 * query unchecked.
	 */
	private String getDrillDownColumnName(String columnName) {
		if("PRIORITYID".equals(columnName) || "PROJECTTYPEID".equals(columnName) || "SITEID".equals(columnName)
				|| "DEPARTMENTID".equals(columnName) || "OWNERID".equals(columnName))
		{
			return columnName;
		}
		throw new IllegalArgumentException("Unknown drill down column: " + columnName);
	}
	
}
