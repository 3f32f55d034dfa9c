/*
 * Builds help-desk dashboard data: widget chart maps for the problem-by-type pie and asset
 * widgets, and a per-owner summary of pending tasks. Both paths assemble a select query from
 * criteria pieces. Task criteria come from getSiteCriteria, the support-group filter and, for
 * requesters, getManagerRoleCriteriaForTask. Problem charts pick priority, urgency or impact from
 * the saved chart filter for the current view, which getViewType resolves. Site values arrive as
 * strings, with "0", "-1" and "-2" treated as special cases. getDashboardSpecificFilter reads
 * per-dashboard site and group choices from the user's dashboard personalization.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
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
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HdDashBoardUtil extends DashBoardUtil{

    /**
     * Shared instance, created lazily on the first getInstance call and reused afterwards.
     */
    private static HdDashBoardUtil dbUtil = null;
    private static Logger logger  = Logger.getLogger(HdDashBoardUtil.class.getName());
    /**
     * The first call asks ServiceDeskUtil for a class registered under HDDASHBOARD_UTIL, which can
     * supply a subclass. If none is registered it falls back to a plain HdDashBoardUtil, and later
     * calls return that same object.
     */
    public static HdDashBoardUtil getInstance()throws Exception
    {
        if(dbUtil == null)
        {
            dbUtil = (HdDashBoardUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("HDDASHBOARD_UTIL",null);
            if(dbUtil == null)
            {
                dbUtil = new HdDashBoardUtil();
            }
        }
        return dbUtil;
    }

    /**
     * Returns an empty LinkedHashMap for any widget this class does not handle, and also when the
     * site check below fails. Only the Problem/ProblemByType and Asset modules produce data.
     */
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {

        Map chartData = new LinkedHashMap();
        String widgetName = getWidgetName(widgetId);
        // Cached on the request with its widget id so the same widget skips the module lookup.
        String widgetModule = widgetId != null && widgetId.equals(request.getAttribute("widgetModuleId")) ? (String)request.getAttribute("widgetModule") : null;
        if(widgetModule == null){
        	widgetModule = getWidgetModule(widgetId);
            request.setAttribute("widgetModule", widgetModule);
            request.setAttribute("widgetModuleId", widgetId);
        }
		// Site "0" is allowed only for holders of the SDAdmin role or users in the all-access
		// technician map. A concrete site id other than "-2" must pass the logged-in technician's
		// site validation, and a null site skips both checks. A non-numeric site makes
		// Long.valueOf throw.
		if("Problem".equals(widgetModule) && "ProblemByType".equals(widgetName)){
			String siteId = request.getParameter("site");
			if("0".equals(siteId)){
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                    return chartData;
                }
			}
			else if(siteId != null && !"-2".equals(siteId)){
				if(!TechSiteMappingUtil.getInstance().validateLoggedInSiteTech(Long.valueOf(siteId))){
					return chartData;
				}
			}
            chartData = getProblemByReportData(request);
            return chartData;
        }
		else if("Asset".equals(widgetModule)){
        	return AssetDashboardUtil.getInstance().getChartDataForWidget(request, widgetName);
        }
		return chartData;
    }


    /**
     * Returns one map per listed owner with OWNER and ACTIVE keys, then optional Others and
     * Unassigned rows and always a Total row. The list is empty if the query yields null.
     * siteIdStr must be numeric or null, and groups is passed to the support-group filter.
     */
    public ArrayList getTaskSummaryList(HttpServletRequest request, boolean isFullReport,String siteIdStr,String groups) throws Exception {
        Long siteId = null;
        if(siteIdStr != null){
            siteId = Long.valueOf(siteIdStr);
        }
        ArrayList taskList = new ArrayList();

        SelectQueryImpl taskSqlImpl = TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
        Column openCount = Column.getColumn("TaskDetails", "TASKID").count();
        openCount.setColumnAlias("OpenTask");
        taskSqlImpl.addSelectColumn(openCount);

        // To get the pending tasks Criteria
        Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);

        //To get the Tasks linked to requests the requester is allowed to view
        Criteria scopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
        if(scopeCriteria != null){
            statusCriteria = statusCriteria.and(scopeCriteria);
        }

        // To apply site criteria
        Criteria siteCriteria = getSiteCriteria(siteId);
        if(siteCriteria!=null){
            statusCriteria=statusCriteria.and(siteCriteria);
        }
        // To apply support group filter
        statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(request,taskSqlImpl,statusCriteria,true,siteIdStr,groups);
        //For requester, we need to show only the tasks which she can access via the workorder of the tasks
        if(!(HdServiceDeskUtil.getInstance().isTechnician())){
            // Loads and caches the UserManager DataObject when absent, registering UserManager and
            // AaaUser as the tables tied to that cache entry.
            DataObject deptDO=(DataObject)CacheUtil.getFromCache("USER_MANAGER");
            if(deptDO==null){
                deptDO=DataAccessUtil.getInstance().get("UserManager",(Criteria)null);
                ArrayList tablesList=new ArrayList();
                tablesList.add("UserManager");
                tablesList.add("AaaUser");
                CacheUtil.addToCache("USER_MANAGER",deptDO,tablesList);
            }
            Long userID = ServiceDeskUtil.getInstance().getUserId()  ;
            Criteria userRoleIDCriteria = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            int managerRole = 0 ;
            // The WorkOrder join has to be present because the manager-role criterion can test
            // WorkOrder.DEPTID.
            taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
            Criteria requesterScopeCrit =  HdDashBoardUtil.getInstance().getManagerRoleCriteriaForTask(userID);
            statusCriteria = statusCriteria.and(requesterScopeCrit);
        }
        taskSqlImpl.setCriteria(statusCriteria);
        // Grouping and sorting are applied to the query returned by getModifiedQuery, not to the
        // one built above.
        taskSqlImpl = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
        // Rows are grouped by owner id and first name, so each row carries one owner's
        // pending-task count. Results are ordered by first name.
        List list = new ArrayList(1);
        list.add(Column.getColumn("AaaUser", "USER_ID"));
        list.add(Column.getColumn("AaaUser", "FIRST_NAME"));
        GroupByClause groupBy = new GroupByClause(list);
        taskSqlImpl.setGroupByClause(groupBy);
        DataAccessUtil.setRangeWithSort(taskSqlImpl, new Range(0, -1), new SortColumn[]{new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true)});

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(taskSqlImpl,false);
        if(resultObj!=null){
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            int totalActive = 0;
            int unAssignedActive = 0;
            int othersActive = 0;
            int size = 0;
            int count = resultObj.size();
            // Row index 1 is the owner's first name and index 2 the Integer count. The size
            // counter advances on every row, including the unassigned one.
            for(int i=0;i<count;i++) {
                size = size+1;
                String ownerName = (String) resultObj.get(i)[1];
                Integer activeCount = (Integer) resultObj.get(i)[2];
                totalActive += activeCount;
                // The null-owner row is stored rather than added, so only one unassigned count is
                // kept. It is still included in totalActive.
                if(ownerName == null){
                    unAssignedActive = activeCount;
                }
                else {
                    // In the short report only the first five rows are listed. For example, with
                    // seven named owners, rows six and seven have their counts summed into
                    // othersActive. The null-owner row, when present, also uses up one of the five
                    // slots.
                    if(size > 5 && !isFullReport){
                        othersActive += activeCount;
                    }
                    else{
                        HashMap taskCountMap = new HashMap();
                        taskCountMap.put("OWNER",ownerName);
                        taskCountMap.put("ACTIVE",activeCount);
                        taskList.add(taskCountMap);
                    }
                }
            }
            // The Others row is flagged OTHERS_AVAILABLE and added only in the short report when
            // at least one owner was folded into it.
            if(!isFullReport && othersActive>0){
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER",bnd.getString("sdp.problem.actions.other"));
                taskCountMap.put("ACTIVE",othersActive);
                taskCountMap.put("OTHERS_AVAILABLE",true);
                taskList.add(taskCountMap);
            }
            // Unassigned and Total come last. Total is the sum of every row, listed, folded or
            // unassigned.
            if(unAssignedActive>0){
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER",bnd.getString("sdp.reports.reportHome.unassigned"));
                taskCountMap.put("ACTIVE",unAssignedActive);
                taskList.add(taskCountMap);
            }
            HashMap taskCountMap = new HashMap();
            taskCountMap.put("OWNER",bnd.getString("sdp.reports.reportHome.total"));
            taskCountMap.put("ACTIVE",totalActive);
            taskList.add(taskCountMap);
        }
        return taskList;
    }

    /**
     * Returns a Boolean for "isEnabled", a JSONArray of groups for "group", a site id String for
     * "site", and null otherwise. It also returns null when the dashboard-specific mode is off or
     * nothing is stored for this dashboard.
     */
    public Object getDashboardSpecificFilter(HttpServletRequest request, String filterType) throws Exception {
        //Site and supportgroup filter
        JSONObject dashSettings = PersonalizationUtil.getInstance().getPersonalization("Dashboard_Settings");
        if(dashSettings != null){
            // getString throws when the settings exist but lack siteGroupFilter. The caught case
            // is only a missing settings object.
            boolean isEnabled = "dashboard_specific".equals(dashSettings.getString("siteGroupFilter"));
            if("isEnabled".equals(filterType)){
                return isEnabled;
            }
            if(isEnabled){
                // Selections are stored per dashboard under keys suffixed with the request's
                // dashboardId attribute, for example group_selected_ followed by that id.
                String dashboardId = (String) request.getAttribute("dashboardId");
                if("group".equals(filterType)) {
                    return dashSettings.optJSONArray("group_selected_" + dashboardId);
                }
                else if("site".equals(filterType)) {
                    JSONObject siteData = dashSettings.optJSONObject("site_selected_" + dashboardId);
                    if(siteData != null){
                        return siteData.optString("id",null);
                    }
                }
            }
        }
        else if("isEnabled".equals(filterType)){
            return false;
        }
        return null;
    }

    /**
     * Returns null for a null, 0 or -2 site, meaning tasks are not filtered by site. Any other id
     * gives a TaskDetails.SITEID comparison.
     */
    protected Criteria getSiteCriteria(Long siteId){
        Criteria siteCriteria = null;
        if(siteId != null && !siteId.equals(0L) && !siteId.equals(-2L)){
            // -1 is turned into a null value for the SITEID comparison, so the criterion compares
            // the site column against null.
            if(siteId.equals(-1L)){
                siteId = null;
            }
            siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"),siteId, 0);
        }
        return siteCriteria;
    }

	/**
	 * Tasks owned by the user always match. Manager role 1 widens this to work orders in the
	 * user's department, and role 2 to tasks in the site of that department. A null, zero or other
	 * role leaves only ownership. Role 1 relies on the caller having joined WorkOrder.
	 */
	public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception {
				Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
				Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
				if ((managerRole != null) && (managerRole > 0)) {
					Long deptID = DBUtilities.getInstance().getDepartmentOfRequester( new Long(userID));
					if (managerRole == 1) {
						Column woDepartmentCol = Column.getColumn("WorkOrder", "DEPTID");
						requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol, deptID, 0));
					} else if (managerRole == 2) {
						Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
						requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), reqSiteId, 0));
					}
				}

		return requesterScopeCrit;
	}
     /**
      * Site comes from the request's "site" parameter. If that is absent it comes from the
      * DASHBOARD-SITE user preference, where "-2" is cleared to null before the site criterion is
      * built.
      */
     public Map getProblemByReportData(HttpServletRequest request) throws Exception  {
        String siteId = request.getParameter("site");
        if(siteId == null){
            Long accountId = AuthenticationUtil.getAccountID();
            siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(),"DASHBOARD-SITE");
            if("-2".equals(siteId)){
                siteId = null;
            }
        }
        Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId,"Problem",ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));

        // The chart groups by priority unless the saved ProblemChart filter for this view names
        // URGENCY or IMPACT. Any other saved value keeps the priority table and columns.
        String mod = "PRIORITY";
        String viewType=getViewType(request);
        String problemPreView = super.getSelectedFilter("ProblemChart",viewType);
        if(problemPreView != null){
            mod = problemPreView;
        }
        String tableName= "PriorityDefinition";
        String columnName= "PRIORITYNAME";
        String pkCol = "PRIORITYID";
        if(mod.equals("URGENCY")) {
            tableName = "UrgencyDefinition";
            columnName = "NAME";
            pkCol = "URGENCYID";
        }
        else if(mod.equals("IMPACT")) {
            tableName = "ImpactDefinition";
            columnName = "NAME";
            pkCol = "IMPACTID";
        }
        // Each aggregated column is renamed and aliased so the table model exposes it under a
        // known name. For example, max(PRIORITYID) is aliased PriorityDefinition.PRIORITYID for
        // the colour key.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
        Column col = Column.getColumn("Problem","PROBLEMID").maximum();
        col.setColumnName("PROBLEMID");
        col.setColumnAlias("PROBLEMID");

        Column colType = Column.getColumn("Problem",pkCol).maximum();
        colType.setColumnName(pkCol);
        colType.setColumnAlias(pkCol);

        Column colorCodePK = Column.getColumn(tableName,pkCol).maximum();
        colorCodePK.setColumnName(pkCol);
        colorCodePK.setColumnAlias(tableName+"."+pkCol);

        sql.addSelectColumn(col);
        // Impact is taken from ProblemResolution, joined on PROBLEMID, while priority and urgency
        // are read directly from the Problem row. Grouping follows whichever column supplies the
        // type id.
        if(mod.equals("IMPACT")){
            Column cc = Column.getColumn("ProblemResolution",pkCol).maximum();
            cc.setColumnName(pkCol);
            cc.setColumnAlias("ProblemResolution."+pkCol);
            sql.addSelectColumn(cc);
            sql.addGroupByColumn(Column.getColumn("ProblemResolution",pkCol));
            sql.addJoin(new Join("Problem","ProblemResolution",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1));
            sql.addJoin(new Join("ProblemResolution", tableName, new String[]{pkCol},new String[]{pkCol}, 1));
        } else {
            sql.addSelectColumn(colType);
            sql.addGroupByColumn(Column.getColumn("Problem", pkCol));
            sql.addJoin(new Join("Problem",tableName, new String[]{pkCol},new String[]{pkCol}, 1));
        }

        sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID").count());
        sql.addSelectColumn(colorCodePK);

        Column col1 = Column.getColumn(tableName,columnName).maximum();
        col1.setColumnName(columnName);
        col1.setColumnAlias(tableName+"."+columnName);
        sql.addSelectColumn(col1);

        // Builds an OR of the pending status ids, so only open problems are counted before the
        // site criterion is ANDed on.
        HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
        Iterator iter = status.keySet().iterator();
        Criteria compCri = null;
        while(iter.hasNext()){
            Long key = (Long) iter.next();
            Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"),key,0);
            if(compCri!=null){
                compCri =  compCri.or(statCrit);
            }
            else{
                compCri = statCrit;
            }
        }
        Criteria finalCrit = compCri;

        if(siteCriteria!=null){
            finalCrit = finalCrit.and(siteCriteria);
        }
        sql.setCriteria(finalCrit);
        // At most the range 0 to 100 of grouped rows is read, sorted on the max problem id column.
        DataAccessUtil.setRangeWithSort(sql, new Range(0, 100), new SortColumn[]{new SortColumn(col, true)});
        CVTableModelImpl impl = (CVTableModelImpl) (Object) HdSelectQueryUtil.getInstance().getTableModel(sql);
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Each grouped row becomes one pie slice, whose value is that type's problem count.
        for(int i=0;i < impl.getTotalRecordsCount();i++) {
            String disp = bnd.getString("sdp.common.na").replaceAll("&#39;", "'");
            // Selected columns are: 0 max id, 1 type id, 2 count, 3 colour key, 4 name. A null
            // type id is shown as the N/A text with &#39; turned into an apostrophe.
            if (impl.getValueAt(i, 1) != null) {
                disp = impl.getValueAt(i, 4).toString();
            }

            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = impl.getValueAt(i, 2).toString();
            pdp.label = disp;
        }
         Map chartProperties = new LinkedHashMap();
         chartProperties.put("pieDataProperties",pieDataProperties);
         return chartProperties;
     }
     /**
      * A viewType parameter wins over viewId. When both are missing, the default dashboard view
      * from ManagerialDashBoardUtil is used.
      */
     public String  getViewType(HttpServletRequest request){
        String viewType = request.getParameter("viewType");
        if(viewType != null){
            return viewType;
        }
        String viewId = request.getParameter("viewId");
        if(viewId != null){
            return viewId;
        }
        return ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
     }
}
