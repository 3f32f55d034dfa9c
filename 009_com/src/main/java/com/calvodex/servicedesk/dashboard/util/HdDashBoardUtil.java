/*
 * Builds the data maps behind dashboard chart widgets for requests, tasks, problems and changes,
 * plus the HTML notes shown under dial charts. getChartData and getMSColumn3DChartData resolve a
 * widget's name and module, build or fetch its query through DashBoardQueryUtil or
 * HdDashBoardQueryUtil, and run it into a DataObject, a CVTableModel or a raw JDBC result set.
 * That result goes to the getChartProperties overload chosen by its argument type, which
 * dispatches again on the widget name to a builder. Builders return LinkedHashMaps keyed by names
 * such as pieDataProperties, 3DBarDataProperties, MSColumn3DDataProperties or
 * StackedDataProperties, or the map FusionChartUtil produces. Shared state is the singleton, the
 * cached widget property DataObject, the request attributes widgetModule and widgetModuleId, and
 * user preferences such as DASHBOARD-SITE that several builders both read and write.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetDashboardUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers this class calls but does not declare, such as getWidgetName, getWidgetModule,
 * getCVTableModel and insertMissingDates, come from DashBoardUtil or its ancestors.
 */
public class HdDashBoardUtil extends DashBoardUtil {
	/**
	 * Holds the shared instance once getInstance has created it; every later getInstance call
	 * returns this same object.
	 */
	private static HdDashBoardUtil dbUtil = null;
	private static String dbName = null;
	private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());
	
	/**
	 * Synchronized so two first callers cannot both see null and create two instances. It first
	 * asks ServiceDeskUtil for a class registered under HDDASHBOARD_UTIL and casts it to this
	 * type, so a registered class that is not an HdDashBoardUtil makes the cast throw. Only when
	 * the lookup returns null does it fall back to a plain new instance.
	 */
	public static synchronized HdDashBoardUtil getInstance() throws Exception {
		if (dbUtil == null) {
			ServiceDeskUtil.getInstance();
            dbUtil = (HdDashBoardUtil)ServiceDeskUtil.getUtilClassInstance("HDDASHBOARD_UTIL" , null);
			if(dbUtil == null) {
				dbUtil =  new HdDashBoardUtil();
			}
		}
		return dbUtil;
	}

	/**
	 * Main entry for single-query widgets. The module decides whether the work is handed to
	 * change, problem, asset or project code. Any widget not handled there falls through to the
	 * request widgets below, and a name matching none of them yields an empty LinkedHashMap.
	 */
	public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
		Map chartData = new LinkedHashMap();
		CVTableModel model = null;
		SelectQuery sql = null;
		String widgetName = getWidgetName(widgetId);
		// The module is memoized in request attributes keyed by widget id. A second call for the
		// same widget in the same request reuses it, while a call for another widget overwrites
		// both attributes with that widget's values.
		String widgetModule = widgetId != null && widgetId.equals(request.getAttribute("widgetModuleId")) ? (String)request.getAttribute("widgetModule") : null;
		if(widgetModule == null) {
			widgetModule = getWidgetModule(widgetId);
			request.setAttribute("widgetModule", widgetModule);
			request.setAttribute("widgetModuleId", widgetId);
		}
		
		// The Change branch always returns, so a Change widget with any other name gets an empty
		// map. A Problem widget other than ProblemByType does not return here; it drops into the
		// request-widget checks below.
		if("Change".equals(widgetModule)) { 
            if("ChangeByType".equals(widgetName)) {
                chartData = getChangeByReportData(request);
            } else if("ChangeTypeChart".equals(widgetName)) {
	        	chartData = getChangeTypeChartData(request);
	        } 
			return chartData;
		} else if("Problem".equals(widgetModule) ) {
			if("ProblemByType".equals(widgetName)){
				chartData = getProblemByReportData(request);
				return chartData;
			}
        } else if("Asset".equals(widgetModule)) {
        	return AssetDashboardUtil.getInstance().getChartDataForWidget(request, widgetName);
		} else if("Project".equals(widgetModule)) {
			return ProjectDashBoardUtil.getInstance().getChartProperties(widgetId, widgetName, request);
		}
		
		// NewOpenRequests is the only widget read into a DataObject rather than a table model, and
		// it skips getModifiedSql, so it reaches the DataObject overload of getChartProperties.
		if("NewOpenRequests".equals(widgetName)){
			sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			chartData = getChartProperties(dobj, widgetName);
		}else if("SLAViolatedRequests".equals(widgetName)){
			sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
			sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql, widgetId, widgetName);
			model = getCVTableModel(sql);
			chartData = getChartProperties(model, widgetId, widgetName , request);
		}else if("RequestsApprochingSLA".equals(widgetName)){
			sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
			// The pending_timer_running status filter is ANDed onto whatever criteria the widget
			// query already carries. The query therefore has to come back with criteria set, since
			// and() is called on it directly.
			Criteria cri = sql.getCriteria();
			cri = cri.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running", "WorkOrderStates"));
			sql.setCriteria(cri);
			sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql, widgetId, widgetName);
			model = getCVTableModel(sql);
			chartData = getChartProperties(model, widgetId, widgetName, request);

		} else if("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByMode".equals(widgetName)) {
			sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
			sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql, widgetId, widgetName); 
			model = getCVTableModel(sql);
			chartData = getChartProperties(model, widgetId, widgetName, request);
		}
		else if("RequestsReceivedInLastXDays".equals(widgetName))
		{
			// These two widgets produce plain SQL text rather than a SelectQuery. The String
			// overload of getChartProperties runs that text over JDBC and splits the rows by their
			// overdue flag.
			String queryStr = HdDashBoardQueryUtil.getInstance().getReqReceivedInLastXDaysSQL(widgetId,widgetName,request);
			logger.log(Level.FINE,"queryStr for RequestsReceivedInLastXDays ==>>> {0}",queryStr);
			chartData = getChartProperties(queryStr,widgetId, widgetName,request);
		}
		else if("RequestsClosedInLastXDays".equals(widgetName))
		{
			String queryStr = HdDashBoardQueryUtil.getInstance().getReqClosedInLastXDaysSQL(widgetId,widgetName,request);
			logger.log(Level.FINE,"queryStr for RequestsClosedInLastXDays ==>>> {0}",queryStr);
			chartData = getChartProperties(queryStr,widgetId, widgetName,request);
		}
		else if("RequestSummaryByTime".equals(widgetName)){
			chartData=getChartPropertiesForReqSummary(request);
		}
		return chartData;
	}
	/**
	 * Each PROPERTYVALUE returned by the widget's order query is a query id, and each id yields
	 * one CVTableModel in the order the rows come back. getSLAViolatedByColumnName relies on that
	 * order: index 0 becomes the first series and index 1 the second. A null widget name or an
	 * empty property set returns an empty map.
	 */
	public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
		Map chartData = new LinkedHashMap();
		ArrayList models = new ArrayList();
		CVTableModel model = null;
		SelectQuery sql = null;
		String widgetName = getWidgetName(widgetId);
		if(widgetName != null) {
			sql = DashBoardQueryUtil.getInstance().getWidgetQueryOrderSQL(widgetId);
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			logger.log(Level.FINE,"dobj in getMSColumn3DChartData :: {0}",dobj);
			if(dobj != null && !dobj.isEmpty()) {
				Iterator it = dobj.get("WidgetProperties", "PROPERTYVALUE");
				String queryId = null;
				while(it.hasNext()) {
					queryId = (String)it.next();
					sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request, queryId);
					// For the five SLA-by-column widgets, every sub-query is limited to pending
					// statuses before it is modified. As at the RequestsApprochingSLA branch, the
					// built query must already carry criteria for and() to be applied.
					if("SLAViolationByTechnician".equals(widgetName) || "SLAViolationByGroup".equals(widgetName)
							|| "SLAViolationByCategory".equals(widgetName) || "SLAViolationByLevel".equals(widgetName) || "SLAViolationByPriority".equals(widgetName)) {
						Criteria cri = sql.getCriteria();
						cri = cri.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
						sql.setCriteria(cri);
					}
					// This path uses DashBoardQueryUtil.getModifiedSql, whereas getChartData uses
					// the HdDashBoardQueryUtil version.
					sql = DashBoardQueryUtil.getInstance().getModifiedSql(sql, widgetId, widgetName);
					models.add(getCVTableModel(sql));
				}
				
				chartData = getChartProperties(models, widgetId, widgetName);
			}
		}
		return chartData;
	}
	

	/**
	 * Only NewOpenRequests is handled for DataObject input; any other name gives an empty map.
	 */
	public Map getChartProperties(DataObject chartData, String widgetName) throws Exception {
		Map chartProperties = new LinkedHashMap();
		
			if("NewOpenRequests".equals(widgetName)){
				chartProperties = getNewAndOpenReqData(chartData);
			}
		return chartProperties;
	}
	
	
	/**
	 * Passes a null request on. The open-request and approaching-SLA builders then construct their
	 * SDResourceBundle from that null request.
	 */
	public Map getChartProperties(CVTableModel chartData, String widgetId, String widgetName) throws Exception {
		return getChartProperties(chartData, widgetId, widgetName, null);
	}
	
	/**
	 * Dispatches table-model results by widget name; names that are not listed return an empty
	 * map.
	 */
	public Map getChartProperties(CVTableModel chartData, String widgetId, String widgetName, HttpServletRequest request) throws Exception {
		Map chartProperties = new LinkedHashMap();
		
		if("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByMode".equals(widgetName)) {
			chartProperties = getOpenReqData(chartData, widgetName, request);
		}else if("SLAViolatedRequests".equals(widgetName)){
			chartProperties = getSLAViolatedRequests(chartData, widgetName);
		}else if("RequestsApprochingSLA".equals(widgetName)){
			chartProperties = getRequestsApprochingSLA(chartData, widgetId, widgetName , request);
		}
		logger.log(Level.FINER,"Returning chatProperties in getChartProperties ::: {0} " , chartProperties);
		return chartProperties;
	}
	
	/* Runs the given query and splits its rows into a non-overdue and an overdue 3D bar data map,
     * both filled up with the missing dates and returned in one map.
     */
    public Map getChartProperties(String query, String widgetid, String widgetName,HttpServletRequest request) throws Exception {
	    Map chartProperties = new LinkedHashMap();
	    Map bar3DDataProperties = new LinkedHashMap();
	    Map bar3DOverDueDataProperties = new LinkedHashMap();
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    Connection conn = null;
	    Statement stmt = null;
	    // Only these two widget names run the query. For any other name both maps stay empty
	    // before the missing dates are inserted.
	    if("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName))
	    {
	    	try{
			    conn = DBUtilities.getInstance().getConnection("Get dashboard chart properties");
			    stmt = conn.createStatement();
			    ResultSet rs = stmt.executeQuery(query);
			    while(rs.next()) {
			    	// Expected columns are 1 a date key as text, 2 the count and 3 an overdue
			    	// boolean. A key repeated within the same bucket overwrites the earlier count.
			    	boolean isOverDue = rs.getBoolean(3);
			    	if(isOverDue){
			    		bar3DOverDueDataProperties.put(rs.getString(1), rs.getObject(2));
			    	}else{
			    		bar3DDataProperties.put(rs.getString(1), rs.getObject(2));
			    	}
				}
			}catch(Exception e){
			    throw e;
			}finally{
			    // Runs whether or not the query fails. Under JDBC, closing the statement also
			    // closes the result set it produced, and the connection goes back through
			    // DBUtilities.
			    stmt.close();
			    DBUtilities.getInstance().closeConnection(conn);
			}
	    }
	    logger.log(Level.FINER,"3DBarDataProperties in getChartProperties(query,widgetid,widgnetname) ::: {0} " , chartProperties);
	    bar3DDataProperties = insertMissingDates(bar3DDataProperties , widgetid , widgetName);
	    bar3DOverDueDataProperties = insertMissingDates(bar3DOverDueDataProperties , widgetid , widgetName);
	    // The series name is put into the same map as the date keys, after the dates have been
	    // filled in. A consumer that iterates this map must therefore skip the dataSeriesName key.
	    bar3DDataProperties.put("dataSeriesName", bnd.getString("sdp.dashboard.nonviolated.requests"));
	    bar3DOverDueDataProperties.put("dataSeriesName", bnd.getString("sdp.dashboard.slaviolated.requests"));
	    
	    // The two series are returned under different key styles, 3DBarDataProperties and
	    // bar3DOverDueDataProperties, and the front end reads them by these exact names.
	    chartProperties.put("3DBarDataProperties", bar3DDataProperties);
	    
	    chartProperties.put("bar3DOverDueDataProperties" , bar3DOverDueDataProperties);
	    return chartProperties;
    }
	
	/**
	 * Turns the widget name into the groupBy token that getSLAViolatedByColumnName switches on.
	 * Names that are not listed return an empty map.
	 */
	public Map getChartProperties(ArrayList chartData, String widgetId, String widgetName) throws Exception {
		Map chartProperties = new LinkedHashMap();
		if("SLAViolationByPriority".equals(widgetName)) {
			chartProperties = getSLAViolatedByColumnName(chartData, widgetId, widgetName, "Priority");
		} else if("SLAViolationByLevel".equals(widgetName)) {
			chartProperties = getSLAViolatedByColumnName(chartData, widgetId, widgetName, "Level");
		} else if("SLAViolationByCategory".equals(widgetName)) {
			chartProperties = getSLAViolatedByColumnName(chartData, widgetId, widgetName, "Category");
		}else if("SLAViolationByGroup".equals(widgetName)) {
			chartProperties = getSLAViolatedByColumnName(chartData, widgetId, widgetName, "Group");
		}else if("SLAViolationByTechnician".equals(widgetName)) {
			chartProperties = getSLAViolatedByColumnName(chartData, widgetId, widgetName, "Technician");
		}
		return chartProperties;
	}

	/* Builds the single dial chart data from the number of open requests and the number of
     * requests without an owner.
     */
	public Map getNewAndOpenReqData(DataObject chartData) throws Exception {
		Map chartDataProperties = new LinkedHashMap(); 
		int openReqCnt = 0;
		int newRewCnt = 0;
		if(!chartData.isEmpty()) {
			// The open count is the number of WorkOrder rows in the DataObject. The second count
			// walks the WorkOrderStates rows that match the OWNERID criterion one by one, because
			// the iterator gives no size. Example: 12 WorkOrder rows with 3 matching state rows
			// leads to getDataForFusionChart(0, 12, 3).
			openReqCnt = chartData.size("WorkOrder");
			Criteria newReqCri = new Criteria(new Column("WorkOrderStates", "OWNERID"), null, 0);
			Iterator it = chartData.getRows("WorkOrderStates", newReqCri);
			while(it.hasNext()) {
				newRewCnt++;
				it.next();
			}
		}
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt, newRewCnt);
		
		return chartDataProperties;
	}
	
	/**
	 * Builds pie slices from a model whose column 0 is the count, column 1 the id, column 2 the
	 * label and, for priority only, column 3 the color. Labelled rows become their own slices
	 * until five are shown, and later labelled rows are summed into one Others slice. A row with a
	 * null label keeps its own "not assigned" slice however late it comes. Example: counts A10,
	 * B8, C6, D5, E4, F3, null2, G1 give slices A to E, "not assigned" 2 and Others 4.
	 */
	public Map getOpenReqData(CVTableModel chartData, String widgetName , HttpServletRequest request) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		Map chartProperties = new LinkedHashMap();
		ArrayList pieDataProperties = new ArrayList();
		long totalRecordCnt = chartData.getTotalRecordsCount();
		Long accountId = com.adventnet.client.util.web.WebClientUtil.getAccountId();
		String siteId  = ServiceDeskUtil.getInstance().getUserPreference(accountId,"DASHBOARD-SITE");
		// A stored site preference of -2 becomes null before it is encoded into the drill-down
		// links.
		if("-2".equals(siteId)){
			siteId = null;
			}
		int displayCount = 0;
		int othersCnt = 0;
		boolean othersAdded = false;
		String addedIds = "";
		// The Open status id and its display name are looked up once, outside the loop, and the
		// name is used as a column value in every drill-down link built below.
		Long openStatusId = HdServiceDeskUtil.getInstance().getStatusID("Open");
		SDUtil.getInstance();
		String openStatusName = SDUtil.getStatusName(openStatusId, null);
		for(int i = 0; i < totalRecordCnt;i++) {
			String url = null;
			PieDataProperties pdp = new PieDataProperties();
			Object valueObj = chartData.getValueAt(i, 0);
			Object idObj  = chartData.getValueAt(i, 1);
			Object labelObj  = chartData.getValueAt(i, 2);
			// displayCount only grows for labelled rows, so this test sends the sixth and later
			// labelled rows into othersCnt. Their count is parsed from text, so a null count on
			// such a row would throw.
			if(displayCount >= 5 && labelObj != null) {
				othersCnt += Integer.parseInt(valueObj.toString());
				if(i == totalRecordCnt) {
					pdp.value = othersCnt + "";
					pdp.label = bnd.getString("sdp.requests.viewrequest.others");
					pieDataProperties.add(pdp);
					if("OpenRequestsByPriority".equals(widgetName)){ 
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&priority=others";
					}else if("OpenRequestsByLevel".equals(widgetName)){
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&level=others";
					}else if("OpenRequestsByCategory".equals(widgetName)){
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&category=others";
					}else if("OpenRequestsByMode".equals(widgetName)){
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=others";
					}
					url = url+"&addedIds="+addedIds.toString();
					pdp.link = URLEncoder.encode(url, "UTF-8");
					othersAdded = true;
				}
			}else {
				
				// A row with a null count gets the "not assigned" text as its value instead of a
				// number.
				if(valueObj != null) {
					pdp.value = valueObj.toString();
				}else {
					pdp.value = bnd.getString("sdp.common.notassigned");
				}
				if(idObj != null) {
					// addedIds collects the ids of the rows shown as their own slices as a
					// comma-led list, with - standing for a null id. Example: ids 3, 7 and null
					// give ",3,7,-".
					addedIds += "," + idObj.toString();
				}else {
					addedIds += ",-";
				}
				if(labelObj != null) {
					pdp.label = labelObj.toString();
					displayCount++;
				}else {
					pdp.label = bnd.getString("sdp.common.notassigned");
				}
				// Each drill-down link lists column names and, in the same order, the values
				// joined by the encoded separator %23%24%23. The label is encoded with URLEncoder
				// and the status and site with XSSEncoder. The whole URL is then URL-encoded once
				// more when it is stored in pdp.link.
				if("OpenRequestsByPriority".equals(widgetName)) {
					// Only the priority widget reads column 3, and the slice keeps the color from
					// the model when it is present.
					Object colorObj = chartData.getValueAt(i, 3);
					if(colorObj != null) {
						pdp.color = colorObj.toString();
					}
					
					url = "/DrillDownRequest.do?columnNames=Priority,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label, "UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)
					+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Priority&globalViewName=Requests&fromModule=Dashboard";
					// A slice labelled "not assigned" cannot be filtered by its label, so the link
					// drops that column and adds a priority=NA flag instead. The level, category
					// and mode branches below do the same with their own flag names.
					if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))) {
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)
						+ "%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Priority&globalViewName=Requests&fromModule=Dashboard&priority=NA";
					}
					pdp.link = URLEncoder.encode(url, "UTF-8");
					
				} else if("OpenRequestsByLevel".equals(widgetName)) {
					
					url = "/DrillDownRequest.do?columnNames=Level,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label, "UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"
					+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Level&globalViewName=Requests&fromModule=Dashboard";
					if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))) {
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)
						+ "%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Level&globalViewName=Requests&fromModule=Dashboard&level=NA";
					}
					pdp.link = URLEncoder.encode(url, "UTF-8");
					
				} else if("OpenRequestsByCategory".equals(widgetName)) {
					
					url = "/DrillDownRequest.do?columnNames=Category,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label, "UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"
					+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Category&globalViewName=Requests&fromModule=Dashboard";
					if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))) {
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)
						+ "%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Category&globalViewName=Requests&fromModule=Dashboard&category=NA";
					}
					pdp.link = URLEncoder.encode(url, "UTF-8");
					
				} else if("OpenRequestsByMode".equals(widgetName)) {
					
					url = "/DrillDownRequest.do?columnNames=Mode,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label, "UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"
					+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard";
					if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))) {
						url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)
						+ "%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=NA";
					}
					pdp.link = URLEncoder.encode(url, "UTF-8");
				}
				pieDataProperties.add(pdp);
			}
		}
		// The Others slice is appended after the loop whenever any labelled rows were folded into
		// it. Its link carries addedIds so that it records which ids already have their own
		// slices. All four variants of this link use CN=Mode.
		if(!othersAdded && othersCnt > 0) {
			PieDataProperties pdp = new PieDataProperties();
			
				pdp.value = othersCnt + "";
				pdp.label = bnd.getString("sdp.requests.viewrequest.others");

			String url = null;
			if("OpenRequestsByPriority".equals(widgetName)){ 
				url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&priority=others";
			}else if("OpenRequestsByLevel".equals(widgetName)){
				url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&level=others";
			}else if("OpenRequestsByCategory".equals(widgetName)){
				url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&category=others";
			}else if("OpenRequestsByMode".equals(widgetName)){
				url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=others";
			}
			url = url+"&addedIds="+addedIds.toString();
			pdp.link = URLEncoder.encode(url, "UTF-8");
			pieDataProperties.add(pdp);
		}
		chartProperties.put("pieDataProperties", pieDataProperties);
		return chartProperties;
	}
	
	/**
	 * The model is expected to hold at most one row per overdue flag, with column 0 an Integer
	 * count and column 1 a Boolean flag. Each row overwrites the counter of its flag, so with
	 * repeats the last row wins. Example: rows (40, false) and (7, true) call
	 * getDataForFusionChart(0, 47, 7).
	 */
	public Map getSLAViolatedRequests(CVTableModel chartData, String widgetName) throws Exception {
		Map chartDataProperties = new LinkedHashMap(); 
		int openReqCnt = 0;
		int overDueRewCnt = 0;
		boolean overDueStatus = false;
		long totalRecordCnt = chartData.getTotalRecordsCount();
		for(int i = 0; i < totalRecordCnt;i++) {	
			overDueStatus = (Boolean)chartData.getValueAt(i, 1);
			if(overDueStatus) {
				overDueRewCnt = (Integer)chartData.getValueAt(i, 0);
			}else {
				openReqCnt = (Integer)chartData.getValueAt(i, 0);
			}
		}
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt + overDueRewCnt, overDueRewCnt);
		return chartDataProperties;
	}
	
	/**
	 * The widget's property values are minute thresholds given as text. The largest is taken out
	 * and used for the dial's total; each remaining threshold becomes a bucket counting requests
	 * due after now and within that many minutes. Buckets are cumulative, so one request can count
	 * in several.
	 */
	public Map getRequestsApprochingSLA(CVTableModel chartData, String widgetId, String widgetName , HttpServletRequest request) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		Map chartDataProperties = new LinkedHashMap();
		int openReqCnt = 0;
		int timeRange = 0;
		ArrayList range = getWidgetPropertyValues(widgetId, widgetName);
		int tempRange = 0;
		int maxRange = 0;
		int maxRangeIndex = 0;
		// Finds the largest threshold and its index. With an empty list, or with no value above 0,
		// index 0 is removed, and an empty list then throws IndexOutOfBoundsException.
		for(int i = 0;i < range.size();i++){
			tempRange = Integer.parseInt((String)range.get(i));
			if(tempRange > maxRange){
				maxRange = tempRange;
				maxRangeIndex = i;
			}
		}
		range.remove(maxRangeIndex);
		ArrayList valueArr = new ArrayList();
		long totalRecordCnt = chartData.getTotalRecordsCount();
		long currentTime = System.currentTimeMillis();
		long timeDiff = 0;
		TreeMap rangeMap = new TreeMap();
		for(int i = 0;i < range.size();i++) {
			int tempCnt = 0;
			String rangeStr = range.get(i).toString();
			// Converts minutes to milliseconds in int arithmetic. A threshold above 35791 minutes
			// overflows before the value is widened to long. Example: 30 becomes 1,800,000.
			timeRange = new Integer(rangeStr).intValue() * 60 * 1000;
			for(int j = 0; j < totalRecordCnt;j++) {	
				// Column 1 must be a Long due-by time in milliseconds and column 0 an Integer
				// count. A row due exactly now (difference 0) is left out of every bucket.
				long dueByTime = (Long)chartData.getValueAt(j, 1);
				timeDiff = dueByTime - currentTime; 
				if(timeDiff > 0 && timeDiff <= timeRange){
					tempCnt += (Integer)chartData.getValueAt(j, 0);
				}
			}
			// The toolText "<n> Mins" format is what getAngularTwoDialMessage later cuts at "Mins"
			// to recover the minute count for its labels and links.
			HashMap tempMap = new HashMap();
			tempMap.put("toolText", rangeStr+" Mins");//No I18n
			tempMap.put("value", tempCnt);//No I18n
			// Besides the per-threshold maps at indexes 0 to n-1, a TreeMap of threshold to count
			// sorted by minutes is appended as the last element of valueArr.
			rangeMap.put(new Integer(rangeStr),tempCnt);
			valueArr.add(i, tempMap);
		}
		valueArr.add(rangeMap);
		// The total window runs from now to now plus the largest threshold. Unlike the buckets, it
		// includes a request due exactly now. Example: thresholds 30, 60 and 180 use 180 for the
		// total and 30 and 60 as buckets.
		long tempMaxRangeLong = currentTime + (new Integer(maxRange).intValue() * 60 * 1000);
		for(int k = 0; k < totalRecordCnt;k++) {
			int cntVal = (Integer)chartData.getValueAt(k, 0);
			long tempDueByTime = (Long)chartData.getValueAt(k, 1);
			if(tempDueByTime >= currentTime && tempDueByTime <= tempMaxRangeLong){
				openReqCnt = openReqCnt + cntVal; 
			}
		} 
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt, valueArr);
		return chartDataProperties;
	}
	
	/**
	 * Only RequestsApprochingSLA gets a query built here. The PROPERTYVALUE of each
	 * WidgetProperties row is returned in the order the query yields them, and an empty result
	 * gives an empty list.
	 */
	public ArrayList getWidgetPropertyValues(String widgetId, String widgetName) throws Exception {
		ArrayList propValues = new ArrayList();
		SelectQuery sql = null;
		if("RequestsApprochingSLA".equals(widgetName)) {
			sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, "PROPERTYVALUE", true);
		}
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		if(dobj != null && !dobj.isEmpty()) {
			Iterator it = dobj.getRows("WidgetProperties");
			Row r = null;
			while(it.hasNext()) {
				r = (Row)it.next();
				propValues.add(r.get("PROPERTYVALUE"));
			}
		}
		return propValues;
	}
	
	/**
	 * Reads from the cached widget property DataObject. With a widget name, the lookup is by
	 * property name for the two LastXDays widgets and widgetId is not used. Without a name, the
	 * lookup is by widget id. An empty DataObject returns null.
	 */
	public String getWidgetCriteriaObj(String widgetId, String widgetName) throws Exception {
		String widgetCriteriaObj = null;
		DataObject dobj = getWidgetPropertyDO();
		if(dobj != null && !dobj.isEmpty()) {
			if(widgetName != null) {
				Criteria cri1 = null;
				if("RequestsReceivedInLastXDays".equalsIgnoreCase(widgetName)){
					cri1 =  new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Request_Received_In_Last_X_Days", 0);//No I18N
				}else if("RequestsClosedInLastXDays".equalsIgnoreCase(widgetName)){
					cri1 =  new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Request_Closed_In_Last_X_Days", 0);//No I18N
				}
				widgetCriteriaObj = dobj.getValue("WidgetProperties", "PROPERTYVALUE", cri1).toString();//No I18N
			}
			else {
				Criteria cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, 0);
				widgetCriteriaObj = dobj.getValue("WidgetProperties", "PROPERTYVALUE", cri).toString();
			}
		}
		return widgetCriteriaObj;
	}
	
	/**
	 * Only the two single-dial widgets and RequestsApprochingSLA get a message; any other name
	 * gets an empty string.
	 */
	public String getAngularDisplayMessage(HttpServletRequest request, String widgetName, Map chartDataMap) throws Exception {
		String displayText = "";
		if(widgetName != null && ("NewOpenRequests".equals(widgetName)|| "SLAViolatedRequests".equals(widgetName))) {
			displayText = getAngularSingleDialMessage(request, widgetName, chartDataMap);
		}else if(widgetName != null && ("RequestsApprochingSLA".equals(widgetName))) {
			displayText = getAngularTwoDialMessage(request, widgetName, chartDataMap);
		}
		return displayText;
	}
	
	/**
	 * Expects the FusionChartUtil map shape: trendPoints with an entry "1" holding an
	 * AngularDataProperties, and chartProperties with upperLimit. The left cell shows the trend
	 * point's end value linked to the unassigned or overdue view, and the right cell shows
	 * upperLimit linked to the open view. A null or empty map gives an empty string.
	 */
	public String getAngularSingleDialMessage(HttpServletRequest request, String widgetName, Map trendPointsMap) throws Exception {
		String displayText = "";
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		Long openStatusId = HdServiceDeskUtil.getInstance().getStatusID("Open");
		if(trendPointsMap != null && !trendPointsMap.isEmpty()) {
			String textOne = "";
			String textTwo = "";
			String urlOne = "";
			String urlTwo = "";
			if(widgetName != null) {
				SDUtil.getInstance();
				textTwo = SDUtil.getStatusName(openStatusId, null);
				if("NewOpenRequests".equals(widgetName)) {
					textOne = bnd.getString("sdp.common.unAssign");
					urlOne = "/WOListView.do?viewName=Unassigned_System&fromModule=Dashboard&globalViewName=Requests";
					urlTwo = "/WOListView.do?viewName=Open_System&fromModule=Dashboard&globalViewName=Requests";
				}else if("SLAViolatedRequests".equals(widgetName)) {
					textOne = bnd.getString("sdp.dashboard.slaviolated");
					urlOne = "/WOListView.do?viewName=OverdueOpen_System&fromModule=Dashboard&globalViewName=Requests";
					urlTwo = "/WOListView.do?viewName=Open_System&fromModule=Dashboard&globalViewName=Requests";
				}
				// For a widget name other than the two handled above, the texts and URLs stay
				// empty but the map is still read. A missing trendPoints or chartProperties entry
				// throws here.
				Map tempTRMap = (Map)trendPointsMap.get("trendPoints");
				AngularDataProperties adp = (AngularDataProperties)tempTRMap.get("1");
				Map tempCPMap = (Map)trendPointsMap.get("chartProperties");
				String targetNewWindow = "_blank"; //No I18N
						// Only the literal config value "false" opens links in the same window;
						// anything else, including no value, keeps _blank. The same rule is
						// repeated in the two-dial message.
						if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard")))
						{
							targetNewWindow = "_self"; //No I18N
						}
				displayText = "<table width='190' align='center'><tr><td width='60%'><span class='dbrdchtnotesh' title='"+textOne+"'>"+textOne+"<br><a href='"+urlOne+"' target="+targetNewWindow+"><span class='dbrdchtnotescnt1'>"+XSSEncoder.getInstance().encodeHTML(adp.point_endValue)+"</span></a></td>"+
						"<td width='40%'><span class='dbrdchtnotesh' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(textTwo)+"'>"+XSSEncoder.getInstance().encodeHTML(textTwo)+"<br><a href='"+urlTwo+"' target="+targetNewWindow+"><span class='dbrdchtnotescnt2'>"+tempCPMap.get("upperLimit")+"</span></a></td></tr></table>";
			}
		}
		return displayText;
	}
	
	
	/**
	 * Builds a three-column note for RequestsApprochingSLA. dialProperties3 supplies the first
	 * threshold and its count, dialProperties the second, and chartProperties' upperLimit the
	 * third count. The third label is always the fixed "180Mins" text.
	 */
	public String getAngularTwoDialMessage(HttpServletRequest request, String widgetName, Map trendPointsMap) throws Exception {
		String displayText = "";
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		if(trendPointsMap != null && !trendPointsMap.isEmpty()) {
			String textOne = "";
			String textTwo = "";
			String textThree = "";
			String minVal = "";
			String midVal = "";
			String maxVal = "";
			String url = "/WOListView.do?viewName=Overdue_System_Today&globalViewName=Requests&fromModule=Dashboard&min=";
			if(widgetName != null) {
				if("RequestsApprochingSLA".equals(widgetName)) {
					textOne = bnd.getString("sdp.common.unAssign");
					textTwo = bnd.getString("sdp.dashboard.open");
					textThree = "180Mins";
				}
				Map tempTRMap = (Map)trendPointsMap.get("trendPoints");
				logger.log(Level.FINE,"trendPoints in getAngularTwoDialMessage:: {0}" , trendPointsMap);
				Map chartProperties = (Map)trendPointsMap.get("chartProperties");
				if(chartProperties != null && !chartProperties.isEmpty()) {
					Object tempMaxValObj = chartProperties.get("upperLimit");
					if(tempMaxValObj != null) {
						maxVal = tempMaxValObj.toString();
					}
				}
				Map dialProperties = (Map)trendPointsMap.get("dialProperties");
				if(dialProperties != null && !dialProperties.isEmpty()) {
					Object tempMidValObj = dialProperties.get("value");
					if(tempMidValObj != null) {
						midVal = tempMidValObj.toString();
					}
					Object tempTextTwoObj = dialProperties.get("toolText");
					if(tempTextTwoObj != null) {
						textTwo = tempTextTwoObj.toString();
					}					
				}
				Map dialProperties3 = (Map)trendPointsMap.get("dialProperties3");
				if(dialProperties3 != null && !dialProperties3.isEmpty()) {
					Object tempMinValObj = dialProperties3.get("value");
					if(tempMinValObj != null) {
						minVal = tempMinValObj.toString();
					}
					Object tempTextOneObj = dialProperties3.get("toolText");
					if(tempTextOneObj != null) {
						textOne = tempTextOneObj.toString();
					}					
				}
				// Every label must contain "Mins", or indexOf returns -1 and substring throws.
				// That holds when the dial maps carry the "<n> Mins" toolText built in
				// getRequestsApprochingSLA. Example: "30 Mins" becomes "30".
				String textValOne = textOne.substring(0, textOne.indexOf("Mins")).trim();
				String textValTwo = textTwo.substring(0, textTwo.indexOf("Mins")).trim();
				String textValThree = textThree.substring(0, textThree.indexOf("Mins")).trim();
				String minStr = bnd.getString("sdp.common.mins");
				String targetNewWindow = "_blank"; //No I18N
						if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard")))
						{
							targetNewWindow = "_self"; //No I18N
						}
				// Each count is linked to the Overdue_System_Today view with its own minute value
				// appended after min=.
				displayText = "<table width='260' cellpadding='0' cellspacing='0' align='center'><tr><td><b class='dbrdchtnoteshbig'>"+bnd.getString("sdp.common.next")+"</b></td><td><img class='dbrdchtindic1' src='images/spacer.gif'></td>"+
							  "<td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValOne)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td><td><img class='dbrdchtindic2' src='images/spacer.gif'></td>"+
							  "<td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValTwo)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td><td><img class='dbrdchtindic3' src='images/spacer.gif'></td>"+
							  "<td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValThree)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td></tr>"+
							  "<tr><td></td><td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValOne)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(minVal)+"</a></td>"+
							  "<td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValTwo)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(midVal)+"</a></td>"+
							  "<td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValThree)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(maxVal)+"</a></td></tr>"+
							  "</table>";
			}
		}
		return displayText;
	}
	
	/**
	 * Builds multi-series column data. The category keys are seeded with every known value of the
	 * grouped field plus "Not Assigned", and each model in models adds one series entry per row.
	 * The two series names and colors are positional and line up with models index 0 and 1. A
	 * parallel urlMap holds one drill-down link per series entry.
	 */
	public Map getSLAViolatedByColumnName(ArrayList models, String widgetId, String widgetName, String groupBy) throws Exception {
		Map chartDataMap = new LinkedHashMap();
		Map columnMap = new LinkedHashMap();
		Map urlMap = new LinkedHashMap();
		ArrayList dataSeriesNames = new ArrayList();
		dataSeriesNames.add("SLA Violated");
		dataSeriesNames.add("Approaching Violation");
		
		ArrayList dataSeriesColor = new ArrayList();
		dataSeriesColor.add("65a5cb");
		dataSeriesColor.add("eea211");
		
		chartDataMap.put("dataSeriesColor", dataSeriesColor);
		// The table and column aliases go into each link's table= and column= parameters. Group
		// and Technician override the default table alias.
		String tableAlias = "wos";
		String columnAlias = null;
		String propName = null;
		Hashtable fieldHT = null;
		if("Priority".equals(groupBy)) {
			columnAlias = "PRIORITYID";
			propName = "Aprch_SLA_By_priority_In_X_Mins";
			fieldHT = WorkOrderUtil.getInstance().priorityDefinition(null,true);
			columnMap = getColumnValuesAsKey(fieldHT);
		} else if("Level".equals(groupBy)) {
			propName = "Aprch_SLA_By_Level_In_X_Mins";
			columnAlias = "LEVELID";
			fieldHT = WorkOrderUtil.getInstance().levelDefinition();
			columnMap = getColumnValuesAsKey(fieldHT);
		} else if("Category".equals(groupBy)) {
			propName = "Aprch_SLA_By_Category_In_X_Mins";
			columnAlias = "CATEGORYID";
			fieldHT = WorkOrderUtil.getInstance().categoryDefinition(null,true);
			columnMap = getColumnValuesAsKey(fieldHT);
		} else if("Group".equals(groupBy)) {
			propName = "Aprch_SLA_By_Group_In_X_Mins";
			tableAlias = "wo_queue";
			columnAlias = "QUEUEID";
			Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
			String dashBoardSite  = HdServiceDeskUtil.getInstance().getUserPreference(accountID,"DASHBOARD-SITE");
			// A missing or "0" dashboard site lists all queues; any other value is first resolved
			// through getReferedSiteID and only that site's queues are listed.
			if(dashBoardSite == null || dashBoardSite.equals("0")) {
				fieldHT = QueueUtil.getInstance().getAllQueues();
			}else {
				Long siteId = null;
				siteId = ServiceDeskUtil.getInstance().getReferedSiteID(Long.valueOf(dashBoardSite),4);
				fieldHT = QueueUtil.getInstance().getAllQueues(siteId);
			}
			columnMap = getColumnValuesAsKey(fieldHT);
		} else if("Technician".equals(groupBy)) {
			propName = "Aprch_SLA_By_Technician_In_X_Mins";
			tableAlias = "ti";
			columnAlias = "USER_ID";
			columnMap = getColumnValuesAsKey("AaaUser", columnAlias, "FIRST_NAME");
		}
		// The name-to-id map is taken out of columnMap so it never becomes a chart category. It
		// supplies the &value= id in each link.
		Map columnIds = (Map)columnMap.remove("columnIds__");
		String min = null;
		// The minute threshold comes from the property named for this grouping on this widget and
		// is added to links of the second series only. An empty property DataObject leaves it
		// null, and the link then carries min=null.
		DataObject dobj = getWidgetPropertyDO();
		if(!dobj.isEmpty()) {
			Criteria cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, 0);
			cri = cri.and(new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), propName, 0));
			min = (String)dobj.getValue("WidgetProperties", "PROPERTYVALUE", cri);
		}
		for(int i = 0;i < models.size(); i++) {
			
			String viewName = "Overdue_System";
			if(i == 1) {
				viewName = "Overdue_System_Today";
			}
			CVTableModel model = (CVTableModel)models.get(i);
			logger.log(Level.FINE,"Model {0} in getSLAViolatedByColumnName :: {1}" , new Object[] {i , model});
			if(model != null) {
				int rowCnt = model.getRowCount();
				
				for(int j = 0;j < rowCnt;j++) {
					
					String url = "/WOListView.do?viewName="+XSSEncoder.getInstance().encodeURL(viewName)+(i == 1 ? "&min="+min : "")+"&globalViewName=Requests&fromModule=Dashboard&table="+XSSEncoder.getInstance().encodeURL(tableAlias)+"&column="+XSSEncoder.getInstance().encodeURL(columnAlias);
					Object columnCnt = model.getValueAt(j, 0);
					// Column 0 is the count and column 2 the display name. A null name is filed
					// under "Not Assigned", the key that getColumnValuesAsKey seeds.
					Object columnValue = model.getValueAt(j, 2);
					String columnValueStr = "Not Assigned";
					if(columnValue != null) {
						columnValueStr = columnValue.toString();
					}
					Object tempArrObj = columnMap.get(columnValueStr);
					Object tempUrlArrObj = urlMap.get(columnValueStr);
					ArrayList tempArr = new ArrayList();
					ArrayList tempUrlArr = new ArrayList();
					// Every seeded key points at one shared empty ArrayList, so the list is cloned
					// before anything is appended. Appending in place would add the count to every
					// category at once.
					if(tempArrObj != null){
						tempArr = (ArrayList)tempArrObj;
						tempArr = (ArrayList)tempArr.clone();
					}
					if(tempUrlArrObj != null){
						tempUrlArr = (ArrayList)tempUrlArrObj;
						tempUrlArr = (ArrayList)tempUrlArr.clone();
					}
					// Pads with zeros so that model i's count lands at index i. Example: a value
					// missing from model 0 but counting 3 in model 1 becomes [0, 3].
					while(tempArr.size() < i) {
						tempArr.add(0);
					}
					while(tempUrlArr.size() < i) {
						tempUrlArr.add(0);
					}
					tempArr.add(columnCnt);
					Object urlIdVal = columnIds.get(columnValueStr);
					if(urlIdVal != null) {
						url += "&value="+urlIdVal;
					}
					tempUrlArr.add(url);
					columnMap.put(columnValueStr,tempArr);
					urlMap.put(columnValueStr,tempUrlArr);
				}
			}
		}
		Map newData = new LinkedHashMap();
		Iterator it1 = columnMap.keySet().iterator();
		while(it1.hasNext()) {
			Object tempKeyObj = it1.next();
			ArrayList tempValArr = (ArrayList)columnMap.get(tempKeyObj);
			// Keeps only categories whose first-series count is nonzero. Categories never seen
			// keep the empty shared list and are dropped, and so are [0, 3]-style entries with
			// only a second-series count. Example: [4, 2] is kept.
			if(!tempValArr.isEmpty()){				
				Object obj = tempValArr.get(0);
				if(((Integer)obj).intValue() != 0) {
					newData.put(tempKeyObj, tempValArr);
				}
			}
		}
		columnMap = newData;
		
		// urlMap is stored inside the same map as the categories, so code that iterates
		// MSColumn3DDataProperties sees an extra urlMap key.
		columnMap.put("urlMap", urlMap);
		chartDataMap.put("MSColumn3DDataProperties", columnMap);
		
		return chartDataMap;
	}
	
	/**
	 * Reads the whole table. Each row's columnName value becomes a key pointing at one shared
	 * empty list, and columnIds maps that name to the row's pkColumn value; a duplicate name keeps
	 * the later row's id. "Not Assigned" comes first, and columnIds__ is added last for the caller
	 * to remove. A null name value throws on toString.
	 */
	public Map getColumnValuesAsKey(String tableName, String pkColumn, String columnName) throws Exception {
		Map columnValues = new LinkedHashMap();
		Map columnIds = new LinkedHashMap();
		ArrayList valArr = new ArrayList();
		columnValues.put("Not Assigned", valArr);
		DataObject dobj = DataAccessUtil.getInstance().get(tableName, (Criteria)null);
		if(dobj != null && !dobj.isEmpty()) {
			Iterator it = dobj.getRows(tableName);
			while(it.hasNext()) {
				Row r = (Row)it.next();
				String colName = r.get(columnName).toString();
				columnValues.put(colName, valArr);
				columnIds.put(colName, r.get(pkColumn));
			}
		}
		columnValues.put("columnIds__", columnIds);
		logger.log(Level.FINER,"columnValues:: {0}", columnValues);
		return columnValues;
	}
	
	/**
	 * Same seeding as the table variant, but the Hashtable maps id to name. Its enumeration order
	 * is not defined, so the category order follows the hash order rather than any sort.
	 */
	public Map getColumnValuesAsKey(Hashtable idValueHash) throws Exception {
		Map columnValues = new LinkedHashMap();
		Map columnIds = new LinkedHashMap();
		ArrayList valArr = new ArrayList();
		columnValues.put("Not Assigned", valArr);
		if(idValueHash != null && !idValueHash.isEmpty()) {
			Enumeration e = idValueHash.keys();
			while (e.hasMoreElements()) {
				Object colId = e.nextElement();
				String colName = idValueHash.get(colId).toString();
				columnValues.put(colName, valArr);
				columnIds.put(colName, colId);
			}
		}
		columnValues.put("columnIds__", columnIds);
		logger.log(Level.FINER,"columnValues:: {0}" , columnValues);
		return columnValues;
	}
	
	/**
	 * Serves all widget properties from the cache key DASHBOARD_WIDGET_PROPERTIES and stores the
	 * result with the WidgetProperties table name. An empty result is queried again on every call,
	 * because the empty check treats it like a cache miss.
	 */
	public DataObject getWidgetPropertyDO() throws Exception {
		DataObject dobj = (DataObject)CacheUtil.getFromCache("DASHBOARD_WIDGET_PROPERTIES");
		if(dobj == null || dobj.isEmpty()) {
			SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(null, "PROPERTYID", true);
			dobj = DataAccessUtil.getInstance().get(sql);
			ArrayList tableNames = new ArrayList();
			tableNames.add("WidgetProperties");
			CacheUtil.addToCache("DASHBOARD_WIDGET_PROPERTIES", dobj, tableNames);
		}
		return dobj;
	}

	/**
	 * Counts pending tasks per owner, grouped by AaaUser.USER_ID and sorted by count with the
	 * largest first. The criteria are built up in this order: status, user and project scope,
	 * request trash, site, and support group. Non-technicians additionally get a WorkOrder join
	 * and the manager-role scope. The returned list holds owner rows, then Others, Unassigned and
	 * Total, each a map with OWNER and ACTIVE.
	 */
	public ArrayList getTaskSummaryList(boolean isFullReport,String siteIdStr) throws Exception {
		Long siteId = null;
		if(siteIdStr!=null) {
			siteId = Long.valueOf(siteIdStr);
		}
		ArrayList taskList = new ArrayList();
		SelectQueryImpl taskSqlImpl = TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
		Column openCount = Column.getColumn("TaskDetails", "TASKID").count();
		openCount.setColumnAlias("OpenTask");
		taskSqlImpl.addSelectColumn(openCount);
		Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
		Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
		scopeCriteria = TaskSummaryUtils.getInstance().getProjectScopeCriteria(scopeCriteria);
		if(scopeCriteria!=null ){
			statusCriteria = statusCriteria.and(scopeCriteria);	
		}
		statusCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(statusCriteria);
		Criteria siteCriteria = getSiteCriteria(siteId);
		if(siteCriteria!=null){
			statusCriteria = statusCriteria.and(siteCriteria);
		}
		// The support group helper receives the query as well as the criteria, so it can add joins
		// to taskSqlImpl.
		statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(taskSqlImpl,statusCriteria,true);
		if(!HdServiceDeskUtil.getInstance().isTechnician()) { //a user who is not a technician only sees tasks within his requester scope
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));
			// Joining WorkOrder first is what lets the department branch of
			// getManagerRoleCriteriaForTask test WorkOrder.DEPTID.
			Criteria requesterScopeCrit = getInstance().getManagerRoleCriteriaForTask(userID);
			statusCriteria = statusCriteria.and(requesterScopeCrit);
		}

		taskSqlImpl.setCriteria(statusCriteria);
		// The criteria are set before getModifiedQuery, while the group-by, sort and range are
		// added to the query that comes back.
		taskSqlImpl = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
		List list = new ArrayList(1);
		list.add(Column.getColumn("AaaUser", "USER_ID"));
		GroupByClause groupBy = new GroupByClause(list);
		taskSqlImpl.setGroupByClause(groupBy);
		taskSqlImpl.addSortColumn(new SortColumn(openCount, false));
		Range range = new Range(0, -1); 
		taskSqlImpl.setRange(range);
		CVTableModel model = (CVTableModel)HdSelectQueryUtil.getInstance().getTableModel(taskSqlImpl);
		if(model!=null){
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
			SDResourceBundle bnd = new SDResourceBundle(locale);
			int totalActive = 0;
			int unAssignedActive = 0;
			int othersActive = 0;
			int size = 0;
			int count = model.getRowCount();
			// Model column 1 is the owner name and column 2 the Integer count. size also counts
			// the null-owner row, so an unassigned row near the top leaves fewer named owners
			// shown. A null-owner count is assigned rather than added, so the last such row wins.
			// Example: 9, 7, unassigned 5, 4, 3, 2, 1 list 9, 7, 4 and 3, then Others 3,
			// Unassigned 5 and Total 31.
			for(int i=0;i<count;i++){
				size++;
				String ownerName = (String)model.getValueAt(i, 1);
				Integer activeCount = (Integer)model.getValueAt(i, 2);
				totalActive += activeCount;
				if(ownerName == null){
					unAssignedActive = activeCount;
				} else {
					if(size > 5 && !isFullReport){
						othersActive += activeCount;
					} else {
						HashMap  taskCountMap = new HashMap ();
						taskCountMap.put("OWNER",ownerName);
						taskCountMap.put("ACTIVE",activeCount);
						taskList.add(taskCountMap);
					}
				}
			}
			// The Others row appears only in the short report, and it carries an OTHERS_AVAILABLE
			// flag that the other rows lack.
			if(!isFullReport && othersActive > 0) {
				HashMap  taskCountMap = new HashMap ();
				taskCountMap.put("OWNER",bnd.getString("sdp.problem.actions.other"));
				taskCountMap.put("ACTIVE",othersActive);
				taskCountMap.put("OTHERS_AVAILABLE",true);
				taskList.add(taskCountMap);
			}
			if(unAssignedActive > 0) {
				HashMap  taskCountMap = new HashMap ();
				taskCountMap.put("OWNER",bnd.getString("sdp.reports.reportHome.unassigned"));
				taskCountMap.put("ACTIVE",unAssignedActive);
				taskList.add(taskCountMap);
			}
			HashMap  taskCountMap = new HashMap ();
			taskCountMap.put("OWNER",bnd.getString("sdp.reports.reportHome.total"));
			taskCountMap.put("ACTIVE",totalActive);
			taskList.add(taskCountMap);
		}
		return taskList;
	}
	
	/**
	 * Null, 0 and -2 add no site filter. -1 becomes a TaskDetails.SITEID criterion with a null
	 * value, and any other id becomes a criterion on that id.
	 */
	protected Criteria getSiteCriteria(Long siteId)
	{
		Criteria siteCriteria = null;
		if (siteId != null && !(siteId.equals(0l) || siteId.equals(-2l))) {
			if (siteId.equals(-1l)) {
				siteId = null;
			}
			siteCriteria = new Criteria(Column
					.getColumn("TaskDetails", "SITEID"), siteId,
					0);
		}
		return siteCriteria;

	}
	
	/**
	 * Pie data of pending problems grouped by priority, urgency or impact. A MOD parameter is
	 * saved as the PROBLEM-TYPE-VIEW preference; otherwise the saved preference or PRIORITY is
	 * used. Any MOD value other than URGENCY or IMPACT keeps the priority tables.
	 */
	public Map getProblemByReportData( HttpServletRequest request) throws Exception { 
		  
    	String siteId = request.getParameter("site"); // NO OUTPUTENCODING
    	if(siteId == null) {
			Long accountId = com.adventnet.client.util.web.WebClientUtil.getAccountId();
			siteId  = ServiceDeskUtil.getInstance().getUserPreference(accountId,"DASHBOARD-SITE");
			if("-2".equals(siteId)){
				siteId = null;
			}
		}
		// The site comes from the site parameter, else from the DASHBOARD-SITE preference with -2
		// turned into null. The report criteria are built with the user's SDAdmin role taken into
		// account.
		Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId,"Problem",request.isUserInRole("SDAdmin"));
    	
    	String mod = "PRIORITY";
        
        
    	if(request.getParameter("MOD") != null){ //NO OUTPUTENCODING
    		
    		mod = request.getParameter("MOD"); //No OUTPUTENCODING
    		HdServiceDeskUtil.getInstance().setUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "PROBLEM-TYPE-VIEW", mod);
   		} else {
   			String problemPreView = HdServiceDeskUtil.getInstance().getUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "PROBLEM-TYPE-VIEW");
   			if(problemPreView != null){
   				mod = problemPreView;
   			}
       	}     
        
        String tableName = "PriorityDefinition";
        String columnName = "PRIORITYNAME";
        String pkCol = "PRIORITYID";
        
        if(mod.equals("URGENCY")){
        	tableName = "UrgencyDefinition";
        	columnName = "NAME";
        	pkCol = "URGENCYID";
        } else if(mod.equals("IMPACT")) {
        	tableName = "ImpactDefinition";
        	columnName = "NAME";
        	pkCol = "IMPACTID";
        
        }
        SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("Problem"));
        
        
        // Every selected column is aggregated with max, renamed and aliased so that grouped result
        // columns keep plain names. The definition table's key is aliased with its table prefix to
        // keep it apart from the Problem column of the same name.
        Column col = Column.getColumn("Problem", "PROBLEMID").maximum();
        col.setColumnName("PROBLEMID");
        col.setColumnAlias("PROBLEMID");
        
        Column colType = Column.getColumn("Problem", pkCol).maximum();
        colType.setColumnName(pkCol);
        colType.setColumnAlias(pkCol);
        
        Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
		colorCodePK.setColumnName(pkCol);
		colorCodePK.setColumnAlias(tableName+"."+pkCol);
        
        sql.addSelectColumn(col);
        
        // Impact is not read from Problem, so grouping and joins go through ProblemResolution. The
        // other modes group on the Problem column and join the definition table directly.
        if(mod.equals("IMPACT"))
        {
        	 Column cc = Column.getColumn("ProblemResolution", pkCol).maximum();
        	 cc.setColumnName(pkCol);
        	 cc.setColumnAlias("ProblemResolution."+pkCol);
        	 sql.addSelectColumn(cc);
        	 sql.addGroupByColumn(Column.getColumn("ProblemResolution", pkCol));                         
             sql.addJoin(new Join("Problem","ProblemResolution",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1));
             sql.addJoin(new Join("ProblemResolution",tableName,new String[]{pkCol},new String[]{pkCol},1));
        }        
        else
        {
        	sql.addSelectColumn(colType);
            sql.addGroupByColumn(Column.getColumn("Problem", pkCol));                         
            sql.addJoin(new Join("Problem",tableName,new String[]{pkCol},new String[]{pkCol},1)); 
        }

        
        // The result columns end up ordered as 0 max problem id, 1 grouped id, 2 count, 3
        // definition key and 4 definition name, which is what the loop below reads.
        sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID").count());
        sql.addSelectColumn(colorCodePK);

        Column col1 = Column.getColumn(tableName, columnName).maximum();
        col1.setColumnName(columnName);
        col1.setColumnAlias(tableName+"."+columnName);
        sql.addSelectColumn(col1);
       
        HdSelectQueryUtil.getInstance();
		// The pending status ids are ORed into one criterion. With no pending statuses compCri
		// stays null, and adding a site criterion to it would then throw.
		HashMap status = HdSelectQueryUtil.getStatusByType("pending");
		Iterator iter = status.keySet().iterator();
		Criteria compCri = null;
		while(iter.hasNext())
		{
			Long key =(Long) iter.next();
			
			Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"),key,0);
			
			if(compCri != null)
			{
				compCri =compCri.or(statCrit);
			}
			else
			{
				compCri =statCrit;
			}
		}
		Criteria finalCrit = compCri;
		if(siteCriteria != null){
	    	finalCrit = finalCrit.and(siteCriteria);
	    }
		sql.setCriteria(finalCrit);
		sql.setRange(new com.adventnet.ds.query.Range(0, 100));     
		com.adventnet.model.table.CVTableModelImpl impl =(com.adventnet.model.table.CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
		SDResourceBundle bnd = new SDResourceBundle(request);
        for( int i = 0 ; i<impl.getTotalRecordsCount(); i++)
        {
        	// The bundle text may contain the &#39; entity, which is turned back into a plain
        	// apostrophe for the chart label. A row whose grouped id in column 1 is null keeps
        	// this NA label, while the others use the name in column 4.
        	String disp = bnd.getString("sdp.common.na").replaceAll("&#39;","\'");
        	if(impl.getValueAt(i,1)!=null)
        	{
        		disp = impl.getValueAt(i,4).toString();
        	}
        	
        	PieDataProperties pdp =new PieDataProperties();
        	pieDataProperties.add(pdp);
        	pdp.value =impl.getValueAt(i,2).toString();
        	pdp.label =disp;
        	
        }
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", pieDataProperties);
	
		return chartProperties;
	}

	/**
	 * Pie data of changes within a time period, grouped by the MOD column. TIMEPERIOD and MOD
	 * parameters are each saved as preferences, and the saved values are used when a parameter is
	 * absent. The defaults are this_week and CHANGETYPE.
	 */
	public Map getChangeByReportData( HttpServletRequest request) throws Exception { 
		String type = "this_week"; //NO OUTPUTENCODING
		String mod = "CHANGETYPE"; //NO OUTPUTENCODING
		AccessTheChange cmAcc = AccessTheChange.getInstance();
				
		
		if(request.getParameter("TIMEPERIOD")!=null)//NO OUTPUTENCODING
		{
    		type =  request.getParameter("TIMEPERIOD"); //NO OUTPUTENCODING
    		HdServiceDeskUtil.getInstance().setUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "CHANGE-TYPE-TimePeriod-VIEW",type);
    		
   		}else{
   			String changeTypePreView = HdServiceDeskUtil.getInstance().getUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "CHANGE-TYPE-TimePeriod-VIEW");
   			if(changeTypePreView != null){
   				type = changeTypePreView;
   			}
   		}
		
		if(request.getParameter("MOD")!=null)
		{
    		
    		mod = request.getParameter("MOD"); //NO OUTPUTENCODING
    		HdServiceDeskUtil.getInstance().setUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "CHANGE-TYPE-VIEW",mod);
   		}else{
   			String changeTimePeriodPreView = HdServiceDeskUtil.getInstance().getUserPreference(com.adventnet.client.util.web.WebClientUtil.getAccountId(), "CHANGE-TYPE-VIEW");
   			if(changeTimePeriodPreView != null){
   				mod = changeTimePeriodPreView;
   			}
   		}	
			
			 
		// Maps change type id, as a Long, to its display name. Only the CHANGETYPE branch uses it
		// for labels.
		ReadOnlyMap changeTypes = AccessTheChange.getAllChangeTypeDefinition();
		
		String siteId = request.getParameter("site"); //NO OUTPUTENCODING
		if(siteId == null) {
			Long accountId = com.adventnet.client.util.web.WebClientUtil.getAccountId();
			siteId  = ServiceDeskUtil.getInstance().getUserPreference(accountId,"DASHBOARD-SITE");
			// Besides -2, a preference stored as the text "null" also means no site.
			if("-2".equals(siteId) || "null".equals(siteId)){
				siteId = null;
			}
		}
		Long fromTime;
		Long toTime;
		// Any period containing nt_ starts at today's 00:00:00 and ends 7, 15 or 30 days later for
		// nt_7, nt_15 and nt_30. Another nt_ value gives a window of zero length. Milliseconds are
		// not reset, so both ends keep the current millisecond of the clock.
		if(type.indexOf("nt_") >=0)
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			fromTime = new Long(cal.getTime().getTime());
			if(type.equals("nt_7"))
			{
				cal.add(Calendar.DATE,7);
			}
			if(type.equals("nt_15"))
			{
				cal.add(Calendar.DATE,15);
			}
			if(type.equals("nt_30"))
			{
				cal.add(Calendar.DATE,30);
			}
			toTime = new Long(cal.getTime().getTime());
		}
		else
		{
			// All other period names are resolved by DateTime.determine_From_To_Times, which
			// returns the bounds under date1 and date2.
			Hashtable from_to_times = DateTime.determine_From_To_Times(type);
			fromTime = (Long)from_to_times.get("date1");
	    	toTime = (Long)from_to_times.get("date2");
		}
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		Criteria crit =getCriteriaForCalendar(fromTime,toTime,"Change");
		CVTableModelImpl impl =(CVTableModelImpl) cmAcc.getCVModelForChart(mod,type,crit,siteId);
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
		// For modes other than CHANGETYPE, the label comes from column 4 when column 1 is not
		// null, and no color is set. The CHANGETYPE branch names slices through changeTypes and
		// takes column 3 as the color.
		if(!mod.equals("CHANGETYPE"))
        {
			for( int i = 0 ; i<impl.getTotalRecordsCount(); i++) {
				
				PieDataProperties pdp = new PieDataProperties();
				String disp = bnd.getString("sdp.common.na"); 
	        	if(impl.getValueAt(i,1)!=null){
	        		disp = impl.getValueAt(i,4).toString();
	        	}
	        	
	        	pdp.value =impl.getValueAt(i,2).toString();
	        	pdp.label =disp;
	        	pieDataProperties.add(pdp);
	        }
        }
        else
        {
        	for( int i = 0 ; i<impl.getTotalRecordsCount(); i++) {	
	            PieDataProperties pdp = new PieDataProperties();
	           	String disp = bnd.getString("sdp.common.na"); 
	        	String color = "#cccccc"; //default color for null pie data 
	        	// A null or blank color in column 3 falls back to the gray default.
	        	if(impl.getValueAt(i,3) != null && !"".equals(impl.getValueAt(i,3).toString().trim())) {
	        		color = (String)impl.getValueAt(i,3);
	        	}
	        	if(impl.getValueAt(i,1)!=null) {
	        		disp = (String)changeTypes.get(new Long(impl.getValueAt(i,1).toString()));
	        	}
	        	pdp.value = impl.getValueAt(i,2).toString();
	        	pdp.label = disp;
	        	pdp.color  = color;
	        	pieDataProperties.add(pdp);
	        }
        }
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", pieDataProperties);
		
		return chartProperties;
	}
	
	/**
	 * A leaner change type pie. It saves no preferences, has no nt_ periods and takes the site
	 * only from the request parameter. A color is used whenever it is not null, even when blank.
	 */
	private Map getChangeTypeChartData(HttpServletRequest request) throws Exception {
		String type = "this_week";
		if(request.getParameter("TIMEPERIOD")!=null) {
    		type =  request.getParameter("TIMEPERIOD");
   		}
		Hashtable from_to_times = DateTime.determine_From_To_Times(type);
    	Long fromTime = (Long)from_to_times.get("date1");
    	Long toTime = (Long)from_to_times.get("date2");
    	
		Criteria crit =getCriteriaForCalendar(fromTime,toTime,"Change");
		String siteId = request.getParameter("site");
		SDResourceBundle bnd = new SDResourceBundle(request);
		CVTableModelImpl impl =(CVTableModelImpl) AccessTheChange.getInstance().getCVModelForChangeTypeChart(crit, siteId);
		ReadOnlyMap changeTypes = AccessTheChange.getAllChangeTypeDefinition();
		
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<>();
		for( int i = 0 ; i<impl.getTotalRecordsCount(); i++) {
			PieDataProperties pdp = new PieDataProperties();
			String disp = bnd.getString("sdp.common.na"); 
			String color = "#cccccc"; //default color for null pie data
			
			if(impl.getValueAt(i,3) != null) {
				color = (String)impl.getValueAt(i,3);
			}
			if(impl.getValueAt(i,1)!=null) {
				disp = (String)changeTypes.get(new Long(impl.getValueAt(i,1).toString()));
			}
			
			pdp.value = impl.getValueAt(i,2).toString();
			pdp.label = disp;
			pdp.color = color;
			pieDataProperties.add(pdp);
		}
			
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", pieDataProperties);
		return chartProperties;
	}
	/**
	 * Chooses the start and end columns by module, with the TaskDetails schedule columns for any
	 * module that is neither Request nor Change. The three overlap criteria are ORed together,
	 * then ANDed with two criteria comparing the start and end columns to 0. Boxed Long arguments
	 * from callers are unboxed into these long parameters, so a null bound throws.
	 */
	public Criteria getCriteriaForCalendar(long startTime, long endTime, String module)
	{
	  String startColumn = "SCHEDULEDSTARTTIME";
	  String endColumn = "SCHEDULEDENDTIME";
	  String tableName = "TaskDetails";
	  
	  //for requests module
	  
	  if("Request".equals(module))
	  {
		startColumn = "CREATEDTIME";
		endColumn = "DUEBYTIME";
		tableName = "WorkOrder";
	  }
	  //for changes module
	  if("Change".equals(module))
	  {
		startColumn = "SCHEDULEDSTARTTIME";
		endColumn = "SCHEDULEDENDTIME";
		tableName = "ChangeDetails";
	  }
		// lies completely within the period
		Criteria startCrit =new Criteria(Column.getColumn(tableName,startColumn),new Long(startTime),4);
		Criteria endCrit =new Criteria(Column.getColumn(tableName,endColumn),new Long(endTime),6);
        Criteria baseCrit = startCrit.and(endCrit);
        
        // spans the end of the period
        startCrit =new Criteria(Column.getColumn(tableName,endColumn),new Long(endTime),4);
		endCrit =new Criteria(Column.getColumn(tableName,startColumn),new Long(endTime),6);
        Criteria baseCrit1 = startCrit.and(endCrit);
        
        // spans the start of the period
        startCrit =new Criteria(Column.getColumn(tableName,endColumn),new Long(startTime),4);
		endCrit =new Criteria(Column.getColumn(tableName,startColumn),new Long(startTime),6);
        Criteria baseCrit2 = startCrit.and(endCrit);
		Criteria reqCrit =baseCrit.or(baseCrit1).or(baseCrit2);
		
		Criteria nullCrit=new Criteria(Column.getColumn(tableName,startColumn),new Integer(0),5);
		Criteria nullCrit1=new Criteria(Column.getColumn(tableName,endColumn),new Integer(0),5);
		
		reqCrit = reqCrit.and(nullCrit.and(nullCrit1));
	
		return reqCrit;
	} 
	/**
	 * Builds a stacked chart of requests created, completed and overdue per time bucket. The site
	 * and period come from request parameters, which are saved as the DASHBOARD-SITE and
	 * INBOUND-TYPE preferences, or else from the saved preferences. Three SQL strings are
	 * assembled with one count column per bucket and run over JDBC.
	 */
	private Map getChartPropertiesForReqSummary(HttpServletRequest request) throws Exception
	{
		String siteId = null;
		Map siteHash=null;
		 Long userAccountId = com.adventnet.client.util.web.WebClientUtil.getAccountId();
	    
	    if (request.getParameter("site") != null && !"null".equals(request.getParameter("site"))) {
	    	siteId = request.getParameter("site");
	    	ServiceDeskUtil.getInstance().setUserPreference(userAccountId,"DASHBOARD-SITE",siteId);
	    } else {
	    	siteId = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"DASHBOARD-SITE");
	    	// With no saved site the value is -2. SDAdmin users and all-access technicians get 0
	    	// instead.
	    	if(siteId == null || "null".equals(siteId)){
	    		siteId = "-2";
	    		if(request.isUserInRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
	    			siteId = "0";
	    		}
	    	}
	    }
	
	    String type= "last_week";
	    if (request.getParameter("type") != null) {
	    	type = request.getParameter("type");
    		ServiceDeskUtil.getInstance().setUserPreference(userAccountId,"INBOUND-TYPE",type);
    	} else {
    		String fromPref = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"INBOUND-TYPE");
    		if(fromPref != null) {
    			type = fromPref;
    		}
    	}
    	SDResourceBundle bundle = new SDResourceBundle(request);
    	
    	Map from_to_times = DateTime.determine_From_To_Times(type);
    	Long fromTime = (Long)from_to_times.get("date1");
    	Long toTime = (Long)from_to_times.get("date2");
    	
    	Long weekStartTime = null;
    	int cnt=1;
    	int dayCount = 1;
    	// Monthly periods use 7-day buckets, and every other period uses 1-day buckets.
    	if(type.equals("this_month") || type.equals("last_month")){
    		dayCount = 7;
    		}
    	
    	String requestDateQry =  "Select ";
    	String requestCompQry =  "Select ";
    	String overdueCompQry =  "Select ";
    	
    	weekStartTime =  fromTime;
    	GregorianCalendar monthCal=new GregorianCalendar();
    	monthCal.setTimeInMillis(weekStartTime);
    	String weekStartDay=ServiceDeskUtil.getInstance().getWeekStartDay();
    	int x=new Integer(weekStartDay);
    	monthCal.setFirstDayOfWeek(x+1);
    	int colCount = 1;
    	// Walks the period bucket by bucket and clips the last bucket to toTime. Daily buckets
    	// name their column by DAY_OF_WEEK; weekly buckets use the running column number. Example:
    	// a 30-day month gives Week1 to Week5, with Week5 covering the last 2 days.
    	while(weekStartTime < toTime ){
    		
    		monthCal.setTimeInMillis(weekStartTime);
    		cnt = monthCal.get(Calendar.DAY_OF_WEEK);
    		if(dayCount > 1) 
    			{
    			cnt = colCount;
    			}
    		
    		monthCal.add(Calendar.DATE, dayCount);
    		long weekEndTime =monthCal.getTimeInMillis();
    		
    		if(weekEndTime > toTime){
    			weekEndTime = toTime;
    		} 
    		
    		if(colCount > 1){
    			requestDateQry = requestDateQry + ",";
    			requestCompQry = requestCompQry + ",";
    			overdueCompQry = overdueCompQry + ",";
    			}
    		
    		// Each bucket's bounds run from its start to its end minus 1, so adjacent buckets
    		// never count the same millisecond. The three queries differ only in the time column
    		// tested and the alias they share.
    		requestDateQry = requestDateQry + " count(CASE when WorkOrder.CREATEDTIME >= " + weekStartTime +
    			" AND WorkOrder.CREATEDTIME <= " + (weekEndTime-1) + " THEN 1 ELSE NULL END) as \"" + getColumnName(type, cnt)+"\"";
    		
    		requestCompQry = requestCompQry + " count(CASE when COMPLETEDTIME >= " + weekStartTime +
    			" AND COMPLETEDTIME <= " + (weekEndTime-1) + " THEN 1 ELSE NULL END) as \"" + getColumnName(type, cnt)+"\"";
    		
    		overdueCompQry = overdueCompQry + " count(CASE when DUEBYTIME >= " + weekStartTime +
    			" AND DUEBYTIME <= " + (weekEndTime-1) + " THEN 1 ELSE NULL END) as \"" + getColumnName(type, cnt)+"\"";
    		
    		weekStartTime = weekEndTime;
    		colCount++;
    	}
    	
    	// Only parent work orders are counted. The overdue query also requires the ISOVERDUE flag,
    	// so it counts overdue requests whose due-by time falls in each bucket.
    	requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where "+"WorkOrder.ISPARENT='1'";
    	requestCompQry = requestCompQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where "+"WorkOrder.ISPARENT='1'";
    	overdueCompQry = overdueCompQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrderStates.ISOVERDUE='1' and " + "WorkOrder.ISPARENT='1'";
    	
    	// Requesters get the queue criterion plus their requester scope text and skip the site and
    	// role filters. Everyone else gets site filtering and a role restriction, followed by the
    	// queue criterion appended last.
    	String dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
    	if(UserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())){
    		String requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
    		if(requesterScopedCrit != null){
    			dashboardQueueCrit = dashboardQueueCrit + requesterScopedCrit;
    			}
    	}else{
    		if (siteId != null) {
    			if(siteId.equals("-1")){
    				requestDateQry = requestDateQry + " AND SITEID IS NULL" ; 
    				requestCompQry = requestCompQry + " AND SITEID IS NULL" ; 
    				overdueCompQry = overdueCompQry + " AND SITEID IS NULL" ; 
    			}else if(siteId.equals("-2")){
    				ServiceDeskUtil.getInstance();
    				if(ServiceDeskUtil.isMSPLicense()){
    					siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String)MSPThreadLocal.get().get("1")),ServiceDeskUtil.getInstance().getUserId());
    				}
    				else{	
    					siteHash = ServiceDeskUtil.getInstance().getUserSites((Long)request.getSession().getAttribute("userID"));
    				}
    				String siteIds = "";
    				Iterator it = siteHash.keySet().iterator();
    				while(it.hasNext()){
    					siteIds += "," + it.next();
    					}
    				if(siteIds.length() >0){
    					siteIds = siteIds.substring(1);
    					
    					if(request.isUserInRole("ViewRequestsNotInAnySite")){
    						requestDateQry = requestDateQry + " AND ( SITEID IN ("+ siteIds + ") OR SITEID IS NULL )" ;
    						requestCompQry = requestCompQry + " AND ( SITEID IN ("+ siteIds + ") OR SITEID IS NULL )";
    						overdueCompQry = overdueCompQry + " AND ( SITEID IN ("+ siteIds + ") OR SITEID IS NULL )";
    					}else{
    						requestDateQry = requestDateQry + " AND SITEID IN ("+ siteIds + ")" ;
    					    requestCompQry = requestCompQry + " AND SITEID IN ("+ siteIds + ")";
    					    overdueCompQry = overdueCompQry + " AND SITEID IN ("+ siteIds + ")";
    					}
    				}else{
    					//User may not have any site assigned.
    					if(request.isUserInRole("ViewRequestsNotInAnySite")){
    						requestDateQry = requestDateQry + " AND ( SITEID IS NULL )" ; 
    						requestCompQry = requestCompQry + " AND ( SITEID IS NULL )" ; 
    						overdueCompQry = overdueCompQry + " AND ( SITEID IS NULL )" ; 
    					}
    				}
    			}else if(siteId.equals("0")){
    				if(ServiceDeskUtil.isMSPLicense()){
						Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
						if(mspAccountId!=0l)
						{
							siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId,ServiceDeskUtil.getInstance().getUserId());
							StringBuilder siteIds = new StringBuilder();
							boolean appendSiteId=false;
							Iterator it = siteHash.keySet().iterator();
		    				while(it.hasNext()){
		    					siteIds = siteIds.append("," + it.next());
		    					appendSiteId=true;
		    				}
		    				if(appendSiteId==true){
		    					String siteList = siteIds.substring(1);
		    					requestDateQry = requestDateQry + " AND SITEID IN (" + siteList + ")";
		    				    requestCompQry = requestCompQry + " AND SITEID IN (" + siteList + ")";
		    				    overdueCompQry = overdueCompQry + " AND SITEID IN (" + siteList + ")";
		    				}
						}
					}
    			}else{
    				// only a numeric site id goes into the query text
    				String siteCondition = siteId.matches("-?\\d+") ? siteId : "NULL";
    				requestDateQry = requestDateQry + " AND SITEID = "+ siteCondition;
    				requestCompQry = requestCompQry + " AND SITEID = "+ siteCondition;
    			    overdueCompQry = overdueCompQry + " AND SITEID = "+ siteCondition;
    			}
    		}
    		// The role restriction is applied after the site filters and before the queue
    		// criterion is appended.
    		requestDateQry =DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateQry,false);
        	requestCompQry =DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompQry,false);
        	overdueCompQry =DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompQry,false);
    	}
    	requestDateQry = requestDateQry + dashboardQueueCrit;
    	requestCompQry = requestCompQry + dashboardQueueCrit;
    	overdueCompQry = overdueCompQry + dashboardQueueCrit;
    	
    	
    	
    	
    	StackedJsonDataProperties stackedProp =new StackedJsonDataProperties(AssetDashboardUtil.getInstance().getUnmodifiableColorCodeMap());
    	ResultSet set = null;
    	ResultSet set1 = null;
    	ResultSet set2 = null;
		// All three statements share one connection. Each aggregate query returns a single row.
		Connection conn = DBUtilities.getInstance().getConnection("Requests By Time Graph");
		Statement stmt = conn.createStatement();
		Statement stmt1 = conn.createStatement();
		Statement stmt2 = conn.createStatement();
    	try{
    	 set= stmt.executeQuery(requestDateQry);
    	 set1= stmt1.executeQuery(requestCompQry);
    	 set2= stmt2.executeQuery(overdueCompQry);
    	int count=0;
    	int count1=0;
    	int count2=0;
    	
    	ArrayList overDueList= new ArrayList();
    	ArrayList inboundList= new ArrayList();
    	ArrayList completedList= new ArrayList();
    	
    	ArrayList overDueListCN= new ArrayList();
    	ArrayList inboundListCN= new ArrayList();
    	ArrayList completedListCN= new ArrayList();
    	
		// Advances all three result sets together and reads columns 1 to colCount-1, parsing each
		// count from text. The per-series totals feed the legend names, for example "Inbound ( 42
		// )".
		while( set.next() && set1.next() && set2.next()){
			
			for(int i=1;i<colCount;i++){
				overDueList.add(new Integer(set2.getString(i)));
				inboundList.add(new Integer(set.getString(i)));
				completedList.add(new Integer(set1.getString(i)));
				
				
				overDueListCN.add(set2.getMetaData().getColumnName(i));
				inboundListCN.add(set.getMetaData().getColumnName(i));
				completedListCN.add(set1.getMetaData().getColumnName(i));
				
				count2 = count2 + new Integer(set2.getString(i));
				count = count + new Integer(set.getString(i));
				count1 = count1 + new Integer(set1.getString(i));
			}
		}
		String overDueKey="OverDue";
		String completedKey="Completed";
		String inboundKey="Inbound";
		
		String overDueDisplayName= bundle.getString("sdp.reports.reportHome.overdue").replaceAll("&#39;","\'")+" ( "+ count2 + " )";
		String inboundDisplayName= bundle.getString("sdp.reports.reportHome.inbound").replaceAll("&#39;","\'")+" ( "+ count + " )";
		String completedDisplayName= bundle.getString("sdp.reports.reportHome.completed").replaceAll("&#39;","\'") +" ( "+ count1 +" )";
		
		
		// Each bucket gets three putData calls that share its alias as the category key.
		// convertTOLocale supplies the localized axis label.
		for(int i=0;i<inboundList.size();i++){

			String xAxisCategoryName =(String) overDueListCN.get(i);
			stackedProp.putData(xAxisCategoryName,convertTOLocale(xAxisCategoryName,bundle),overDueKey,overDueDisplayName,(Number)overDueList.get(i),null);
			
			xAxisCategoryName =(String) inboundListCN.get(i);
			stackedProp.putData(xAxisCategoryName,convertTOLocale(xAxisCategoryName,bundle),inboundKey,inboundDisplayName,(Number)inboundList.get(i),null);
			
			xAxisCategoryName =(String) completedListCN.get(i);
			stackedProp.putData(xAxisCategoryName,convertTOLocale(xAxisCategoryName,bundle),completedKey,completedDisplayName,(Number)completedList.get(i),null);
			
			}
    	}catch(Exception e)
    		{
    		throw e;
    		}finally {
    			// Errors while closing are printed and swallowed so the connection is still
    			// returned. If a query failed before all result sets existed, set.close throws a
    			// NullPointerException that this inner catch absorbs.
    			try{
    				stmt.close();
    				stmt1.close();
    				stmt2.close();
    				
    				set.close();
    				set1.close();
    				set2.close();
					}catch(Exception ee){
						ee.printStackTrace();
					}
				DBUtilities.getInstance().closeConnection(conn);
    			}
		
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("StackedDataProperties", stackedProp);
		return chartProperties;
		
	}
	/**
	 * Turns a column alias into a localized label. A WeekN alias becomes the week text followed by
	 * N, and a day name becomes its short day text. Any unknown alias, including the blank " "
	 * from getColumnName, falls back to index 0, the Monday key. Example: "Week3" gives the week
	 * label followed by 3.
	 */
	private String convertTOLocale(String s,SDResourceBundle bundle)
	{
		String sout=null;
		int count=0;	
		String s1=(String)s;
		List s2 = Arrays.asList(new String[] { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "Week"});
		String s3[]={"sdp.days.short.mon","sdp.days.short.tue","sdp.days.short.wed","sdp.days.short.thu","sdp.days.short.fri","sdp.days.short.sat","sdp.days.short.sun","sdp.reports.CRGrouping.week"};
		
		if(s1.startsWith("Week")){
			count=Integer.parseInt(s1.substring(4));
			s1="Week";
			}
		int index=s2.indexOf(s1);
		if(index<0)
			index=0;
		sout=s3[index];
		sout = bundle.getString(sout).replaceAll("&#39;","\'");
		if(count>0)
			return sout+count;
		else
			return sout;
		
	}
	
	/**
	 * Monthly periods name buckets Week plus the count. Otherwise a count from 1 to 7 maps to Sun
	 * through Sat, matching Calendar.DAY_OF_WEEK where Sunday is 1, and any other count gives " ".
	 */
	private String getColumnName(String type, int count) throws Exception {
		if(type.equals("this_month") ||  type.equals("last_month")){
			return ("Week"+count);
			} else {
				String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
				if (count > 0 && count <= 7){
				return (days[count-1]);
				}else{
					return " ";
					}
				}
	}
	/**
	 * Always matches tasks owned by the user. Role 1 also matches tasks whose WorkOrder is in the
	 * user's department, which needs the WorkOrder join added by getTaskSummaryList. Role 2
	 * instead matches tasks in the department's site. A null or non-positive role keeps only the
	 * owner criterion.
	 */
	public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception{
		Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
		Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userID ,0);
		if(managerRole != null && managerRole>0){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long( userID));
			if (managerRole == 1){
				Column woDepartmentCol = Column.getColumn("WorkOrder", "DEPTID");
				requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol, deptID ,0));
			}else if (managerRole == 2){
				Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
				requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails","SITEID"), reqSiteId  ,0));
			}
		}
		return requesterScopeCrit;
		}
}
