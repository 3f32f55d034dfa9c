/*
 * Builds the data maps and HTML snippets that help-desk dashboard chart widgets render.
 * getChartData and getMSColumn3DChartData pick a builder by widget module and name. Each builder
 * gets a query from the dashboard query utilities, runs it through a CVTableModel, an
 * SDQueryExecutor transformer or plain JDBC, and shapes the rows into maps under keys such as
 * "pieDataProperties", "MSColumn3DDataProperties" or "StackedDataProperties". Time-bucketed charts
 * first seed zero-valued buckets with getMSinitMap, then fill the buckets whose label, from
 * getDisplayValue and getDisplayType, matches a result row. One shared instance comes from
 * getInstance, and widget property rows are cached under a single cache key.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls such as getWidgetName, getWidgetModule, getCVTableModel and insertMissingDates are not
 * declared here and resolve to members inherited from DashBoardUtil. Apart from the singleton and
 * the logger, the class keeps no fields, so every builder works only from its arguments, the
 * request and per-user preferences.
 */
public class HdDashBoardUtil extends DashBoardUtil
{
    /**
     * Shared instance handed out by getInstance; it is assigned only inside that synchronized
     * method, so it is created at most once per class loader.
     */
    private static HdDashBoardUtil dbUtil = null;
    private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());
    
    /**
     * Get an instance for HdDashBoardUtil class
     * @return An instance for HdDashBoardUtil class
     * @throws Exception
     */
    public static synchronized HdDashBoardUtil getInstance() throws Exception
    {
        // The lookup first asks ServiceDeskUtil for an implementation registered under
        // "HDDASHBOARD_UTIL", so a configured subclass can take the place of this one. It falls
        // back to a plain instance only when that lookup returns null. The cast throws
        // ClassCastException if the registered object is not an HdDashBoardUtil.
        if(dbUtil == null)
        {
            ServiceDeskUtil.getInstance();
            // ServiceDeskUtil.getInstance() runs just before this static lookup; its return value
            // is discarded.
            dbUtil = (HdDashBoardUtil) ServiceDeskUtil.getUtilClassInstance("HDDASHBOARD_UTIL",null);
            if(dbUtil == null){
                dbUtil = new HdDashBoardUtil();
            }
        }
        return dbUtil;
    }
    /**
     * get an ChartData for widgets
     * @return Map which contains data related to the Chart
     * @throws Exception 
     */
    public Map getChartData(HttpServletRequest request,String widgetId) throws Exception{
        //Map with widgets Queries
        Map chartData = new LinkedHashMap();
        // Module widgets (Change, Problem, Asset, Project) return straight from their branch,
        // while request widgets fall through to the shared return at the end. A widget name that
        // matches no branch returns the empty LinkedHashMap created above. model and sql are
        // filled only by the branches that go through a SelectQuery.
        CVTableModel model = null;
        //get the selectQuery
        SelectQuery sql = null;
        //get time interval
        String type = request.getParameter("type");
        // The name drives every branch below, so a widget id with no name yields the empty map,
        // unless its module routes it to the Asset or Project delegate, which receives the null
        // name.
        String widgetName = getWidgetName(widgetId);
        
        // The module is memoised in two request attributes keyed by widget id. A second call for
        // the same id in one request reuses the stored module, and a call for another id
        // overwrites both attributes. Example: widget 12 then 12 looks the module up once; widget
        // 12 then 13 looks it up twice. A stored null module also triggers a fresh lookup.
        String widgetModule = widgetId != null && widgetId.equals(request.getAttribute("widgetModuleId")) ? (String) request.getAttribute("widgetModule") : null;
        if(widgetModule == null){
            widgetModule = getWidgetModule(widgetId);
            request.setAttribute("widgetModule",widgetModule);
            request.setAttribute("widgetModuleId",widgetId);
        }
        
        // Inside the Change module only the three "by type" widget names and ChangeTypeChart
        // produce data; any other Change widget returns the empty map.
        if("Change".equals(widgetModule)){
            if("ChangeByType".equals(widgetName) || "OpenChangeByType".equals(widgetName) || "UnapprovedChangeByType".equals(widgetName)){
                chartData = getChangeByReportData(request);
            }
            else if("ChangeTypeChart".equals(widgetName)){
                chartData = getChangeTypeChartData(request);
            }
            return chartData ;
        }
        else if("Problem".equals(widgetModule) && "ProblemByType".equals(widgetName)){
            // Problem widgets other than ProblemByType are not matched here and fall through to
            // the name checks below.
            chartData  = getProblemByReportData(request);
            return chartData ;
        }
        else if("Asset".equals(widgetModule)){
        	// Asset and Project widgets are handed whole to their own dashboard utilities, which
        	// take the widget name (and id, for projects) and build the chart themselves.
        	return AssetDashboardUtil.getInstance().getChartDataForWidget(request,widgetName);
        }
        else if("Project".equals(widgetModule))	
        {
        	// The Project delegate gets the widget id as well as the name, unlike the Asset
        	// delegate.
        	return ProjectDashBoardUtil.getInstance().getChartProperties(widgetId, widgetName, request);
        }
        //get sql for draw chart
        else if("NewOpenRequests".equals(widgetName)){
            // The dial for new and open requests runs its own two count queries instead of a
            // model; see getNewOpenRequestsChartProperties.
            chartData  = getNewOpenRequestsChartProperties(request);
        }
        else if("SLAViolatedRequests".equals(widgetName) || "OLAViolatedRequests".equals(widgetName)){
            // The base widget query comes from the request and is then rewritten per widget by
            // getModifiedSql. The resulting model goes to getChartProperties, which sends it to
            // getSLAViolatedRequests or getOLAViolatedRequests by name.
            sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
            //call getModified SQL 
            sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql,widgetId,widgetName);
            model = getCVTableModel(sql);
            chartData  = getChartProperties(model,widgetId,widgetName,request);
        }
        else if("RequestsApprochingSLA".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName)){
            sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
            // The widget's criteria are ANDed with the status criterion built for the
            // "pending_timer_running" status type on WorkOrderStates. When the widget query has no
            // criteria, the status criterion becomes the whole filter, which avoids calling and()
            // on null.
            Criteria cri = sql.getCriteria();
            Criteria statusCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending_timer_running","WorkOrderStates");
            cri = cri != null ? cri.and(statusCrit) : statusCrit; 
            sql.setCriteria(cri);
            sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql,widgetId,widgetName);
            model = getCVTableModel(sql);
            chartData  = getChartProperties(model,widgetId,widgetName,request);
        }
        else if("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName)||
                "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByMode".equals(widgetName) ||
                "OpenRequestsByServiceCategory".equals(widgetName)){
            // The five "open requests by" pie widgets share one path; getOpenReqData later picks
            // the drill-down URL from the widget name.
            sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
            sql = HdDashBoardQueryUtil.getInstance().getModifiedSql(sql,widgetId,widgetName);
            model = getCVTableModel(sql);
            chartData  = getChartProperties(model,widgetId,widgetName,request);
        }
        else if("RequestsReceivedInLastXDays".equals(widgetName)){
            // The received/closed-in-last-X-days widgets use a raw SQL string, not a SelectQuery,
            // so they go to the String overload of getChartProperties, which reads the rows
            // through JDBC.
            String queryStr = HdDashBoardQueryUtil.getInstance().getReqReceivedInLastXDaysSQL(widgetId,widgetName,request);
            logger.log(Level.FINE,"queryStr for RequestsReceivedInLastXDays ==>>> {0}",queryStr);
            chartData  = getChartProperties(queryStr, widgetId, widgetName, request);
        }
        else if("RequestsClosedInLastXDays".equals(widgetName)){
            String queryStr = HdDashBoardQueryUtil.getInstance().getReqClosedInLastXDaysSQL(widgetId,widgetName,request);
            logger.log(Level.FINE,"queryStr for RequestsClosedInLastXDays ==>>> {0}",queryStr);
           chartData  = getChartProperties(queryStr, widgetId, widgetName, request);
        }
        else if("RequestSummaryByTime".equals(widgetName)){
            // The request summary and inflow widgets build their own queries from user preferences
            // and request parameters; see the two private builders below.
            chartData  = getChartPropertiesForReqSummary(request);
        }
        else if("RequestsInflowByTime".equals(widgetName)){
            chartData  = getChartPropertiesForRequestInflow(request);
        }
        else if("CSAT".equals(widgetName)){
        	// selectResponses is called with zero ids, null arrays and the bounds 0 and 100. The
        	// time filter on Survey_Response_Main.RESPONSETIME comes from the type request
        	// parameter and is added next, followed by the account criterion.
        	Long zero = 0L;
			Long[] nullArray = null;
			SelectQuery sq=SurveyUtil.getInstance().selectResponses(zero,nullArray,zero,zero,nullArray,nullArray, 0, 100);
            sq=HdDashBoardQueryUtil.getInstance().setFilterCriteria(type,"Survey_Response_Main","RESPONSETIME",sq);
            sq=HdDashBoardQueryUtil.getInstance().setAccountCriCSAT(sq);
            // The generated SQL string is only logged at FINE level; the report below is built
            // from the SelectQuery itself.
            String queryStrSQ = RelationalAPI.getInstance().getSelectSQL(sq);
        	logger.log(Level.FINE,"queryStr for CSAT ==>>> {0}",queryStrSQ);
        	// getReportChart returns JSON with a satisfaction_level object, which getCSATData
        	// reshapes for the chart, converting each level's value to a string.
        	JSONObject fromMainSurvey = SurveyUtil.getInstance().getReportChart(sq);
        	chartData  = getCSATData(fromMainSurvey);
        }
        else if("CSAT_Tech".equals(widgetName)){
        	// The CSAT_Tech, Tickets_Total and CSAT_Total queries are time-filtered by the type
        	// parameter; Assets_Managed takes no period.
        	sql = HdDashBoardQueryUtil.getInstance().getCSATTechSQL(type);
            logger.log(Level.FINE,"queryStr for Revenue CSAT_Tech ==>>> {0}",sql);
            chartData  = getTopTechData(sql);
        }
        else if("Tickets_Total".equals(widgetName)){
        	sql = HdDashBoardQueryUtil.getInstance().getTotalTicketsSQL(type);
            logger.log(Level.FINE,"queryStr for Revenue Revenue_Total ==>>> {0}",sql);
            chartData  = getTotalTicketData(sql);
        }
        else if("Assets_Managed".equals(widgetName)){
        	
        	// Assets_Managed is the one revenue-style tile whose query takes no time period.
        	sql  = HdDashBoardQueryUtil.getInstance().getAssetsManagedSQL();
            logger.log(Level.FINE,"queryStr for Revenue Revenue_Total ==>>> {0}",sql);
            chartData  = getAssetsManagedData(sql);
        }
        else if("CSAT_Total".equals(widgetName)){
        	sql = HdDashBoardQueryUtil.getInstance().getCSATTotalSQL(type);
        	chartData  = getCSATTotalData(sql);

        }
          
        // Request widgets reach this point with whatever map their branch produced, or the empty
        // map when no branch matched.
        return chartData ;
    } 
    
    /**
     * Return 2D chart data (Fusion chart data) for New and Open Requests
     * @param request The HttpServletRequest
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    private Map getNewOpenRequestsChartProperties(HttpServletRequest request) throws Exception{
        
        //get the selectQuery
        SelectQuery newOpenSQL = DashBoardQueryUtil.getInstance().getWidgetQuery(request);
        // Strips every select column by removing index 0 once per original column, so a query with
        // three columns loses all three. The count column added next is then column 1 of the
        // result.
        int size = newOpenSQL.getSelectColumns().size();
        while(size-->0){
            newOpenSQL.removeSelectColumn(0);
        }
        // The result is a single COUNT of WorkOrder.WORKORDERID over the widget's criteria.
        newOpenSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
        // The dashboard request rules are applied to the query before it runs, so both counts
        // below use the same modified query.
        HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(newOpenSQL);
        Connection conn = null;
        DataSet ds = null;
        int openReqCnt = 0 ;
        int newRewCnt = 0;
        try{
            // One connection serves both queries; it is closed only in the finally block.
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(newOpenSQL, conn);
            // No row leaves the count at 0. The value is cast to Integer, so the driver must
            // return an Integer for the count column.
            if(ds.next()){
                openReqCnt = (Integer) ds.getValue(1);
            }
            // The first DataSet is closed before the variable is reused, so the finally block only
            // has to close the second.
            ds.close();
            // Adds a criterion on WorkOrderStates.OWNERID compared with null and reruns the same
            // query, so the second count covers only the subset of requests that have no owner.
            // This needs the widget query to carry criteria: a null getCriteria() throws
            // NullPointerException, which the catch below swallows, leaving the unassigned count
            // at 0.
            newOpenSQL.setCriteria(newOpenSQL.getCriteria().and(new Criteria(new Column("WorkOrderStates","OWNERID"),null, 0)));
            ds = RelationalAPI.getInstance().executeQuery(newOpenSQL, conn);
            if(ds.next()){
                newRewCnt = (Integer) ds.getValue(1);
            }
        }
        catch(Exception e){
            // Failures are only printed; the chart is still built from whatever counts were read
            // before the exception, with 0 for the rest.
            e.printStackTrace();
        }
        finally{
            try{
                if(ds!= null){
                    ds.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                if(conn!= null){
                    conn.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        //get FusionChart data
        Map chartData = FusionChartUtil.getInstance().getDataForFusionChart(0,openReqCnt,newRewCnt);
        return chartData;
    }
    
    
    /**
     * Get multiseries 3D chart data(Fusion chart data) for Opened,SLA violated,OLA violated report 
     * @param request The HttpServletRequest
     * @param widgetId The widget Id for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getMSColumn3DChartData(HttpServletRequest request,String widgetId)throws Exception{
        //Map with widgets Queries
        Map chartData = new LinkedHashMap();
        //List of Data model Array
        ArrayList models = new ArrayList();
        // The RequestFlow and SLARequests widgets return their own maps at once. Any other widget
        // builds one CVTableModel per configured query and passes the list to the ArrayList
        // overload of getChartProperties. A null widget name returns the empty map.
        CVTableModel model = null;
        //get the selectQuery
        SelectQuery sql = null;
        String widgetName = getWidgetName(widgetId);
        String type = request.getParameter("type");
        if(widgetName != null){
            // RequestFlow draws pending versus completed counts per period, with type read from
            // the request as the period key.
            if(widgetName.equals("RequestFlow"))
            {
               sql  = HdDashBoardQueryUtil.getInstance().getTicketsFlowSQL(type);
               return getTicketsFlowData(sql,type);
            }
            else if("SLARequests".equals(widgetName)){
                // The SLA request chart logs its SQL at INFO level, unlike the other builders,
                // which log at FINE.
                sql = HdDashBoardQueryUtil.getInstance().getSLARequestSql(type);
                logger.log(Level.INFO,"queryStr for SLA ==>>> {0}",RelationalAPI.getInstance().getSelectSQL(sql));
                return getSLAReqData(sql, type);
            }
            else{
                // The widget's order query yields WidgetProperties rows whose PROPERTYVALUE
                // entries are query ids. Each id becomes one query and one model, added in the
                // order the DataObject returns them.
                sql = DashBoardQueryUtil.getInstance().getWidgetQueryOrderSQL(widgetId);
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                logger.log(Level.FINE,"dobj in getMSColumn3DChartData :: {0}",dobj);
                if(dobj != null && !dobj.isEmpty()){
                    // Model order matters: getSLAViolatedByColumnName treats the first model as
                    // the violated series and the second as the approaching-violation series.
                    Iterator it = dobj.get("WidgetProperties","PROPERTYVALUE");
                    while(it.hasNext()){
                        String queryId = (String) it.next();
                        sql = DashBoardQueryUtil.getInstance().getWidgetQuery(request,queryId);
                        // The SLA-violation-by widgets are narrowed to the "pending" status type.
                        // cri is used without a null check here, so these widget queries must
                        // carry criteria.
                        if("SLAViolationByTechnician".equals(widgetName)  || "SLAViolationByGroup".equals(widgetName)
                                || "SLAViolationByCategory".equals(widgetName) || "SLAViolationByServiceCategory".equals(widgetName) || "SLAViolationByLevel".equals(widgetName) ||
                                "SLAViolationByPriority".equals(widgetName)){
                            Criteria cri = sql.getCriteria();
                            cri = cri.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates"));
                             sql.setCriteria(cri);
                        }
                        // Unlike getChartData, this uses the base
                        // DashBoardQueryUtil.getModifiedSql, not the HdDashBoardQueryUtil version.
                        sql = DashBoardQueryUtil.getInstance().getModifiedSql(sql, widgetId, widgetName);
                        models.add(getCVTableModel(sql));
                    }
                    // Reached only when the order query returned rows; otherwise the empty map is
                    // returned.
                    chartData = getChartProperties(models,widgetId,widgetName);
                }
            }
        }
        return chartData;
    }
    /**
     * Return 2D chart data(Fusion chart data) of the specified RequestWidget
     * @param CVTable model for the Chart
     * @param widgetId The Widget Id for which data need to be fetched
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getChartProperties(CVTableModel chartData,String widgetId, String widgetName) throws Exception{
        // Request-less overload; it passes null as the request, which getOpenReqData and
        // getRequestsApprochingSLA then hand to SDResourceBundle.
        return getChartProperties(chartData,widgetId,widgetName,null);
    }
    
    /**
     * Return 2D chart data(Fusion chart data) of the specified RequestWidget
     * @param CVTable model for the Chart
     * @param widgetId The Widget Id for which data need to be fetched
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getChartProperties(CVTableModel chartData,String widgetId, String widgetName,HttpServletRequest request) throws Exception{
        // Routes a single-model chart by widget name; names not listed here return the empty map.
        Map chartProperties = new LinkedHashMap();
        if("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName)||
                "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByMode".equals(widgetName) ||
                "OpenRequestsByServiceCategory".equals(widgetName)){
            chartProperties = getOpenReqData(chartData,widgetName,request);
        }
        else if("SLAViolatedRequests".equals(widgetName)){
            chartProperties = getSLAViolatedRequests(chartData,widgetName);
        }
        else if("OLAViolatedRequests".equals(widgetName)){
           chartProperties = getOLAViolatedRequests(chartData,widgetName);
        }
        else if("RequestsApprochingSLA".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName)){
            chartProperties = getRequestsApprochingSLA(chartData,widgetId,widgetName,request);
        }
        logger.log(Level.FINER,"Returning chatProperties in getChartProperties ::: {0} ", chartProperties);
        return chartProperties;
    }
    
    /**
     * Return 3D BAr chart data(Fusion chart data) of the specified RequestWidget
     * @param query for the Chart
     * @param widgetId The widget Id for which data need to be fetched
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getChartProperties(String query,String widgetId, String widgetName,HttpServletRequest request) throws Exception{
        // The rows are split by their third column: rows flagged true go to the overdue series and
        // the rest to the normal series. Each row puts its first column as the key and its second
        // column as the value. Two rows with the same key in one series keep only the later value.
        Map chartProperties = new LinkedHashMap();
        Map bar3DDataProperties = new LinkedHashMap();
        Map bar3DOverDueDataProperties = new LinkedHashMap();
        SDResourceBundle bnd = new SDResourceBundle(request);
        if("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName)){
            Connection conn =null;
            Statement stmt = null;
            ResultSet rs = null;
            try{
                // DBUtilities hands out the connection with a description string; rs, stmt and
                // conn are closed quietly in reverse order in the finally block.
                conn = DBUtilities.getInstance().getConnection("Get dashboard chart properties");
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
                while(rs.next()){
                    // The third column is read as a boolean flag; a SQL NULL reads as false, so
                    // such a row lands in the normal series.
                    boolean isOverDue = rs.getBoolean(3);
                    if(isOverDue){
                        bar3DOverDueDataProperties.put(rs.getString(1), rs.getObject(2));
                        continue;
                    }
                    bar3DDataProperties.put(rs.getString(1), rs.getObject(2));
                }
            }
            catch(Exception e){
                // A query failure is only printed; both series then go on to insertMissingDates
                // with whatever rows were read.
                e.printStackTrace();
            }
            finally{
               DBUtilities.closeQuietly(rs);
               DBUtilities.closeQuietly(stmt);
               DBUtilities.closeQuietly(conn);
            }
        }
        logger.log(Level.FINER,"3DBarDataProperties in getChartProperties(query,widgetid,widgnetname) ::: {0} ", chartProperties);
        // Each series passes through insertMissingDates for this widget id and name, which
        // receives the rows read above as its input map.
        bar3DDataProperties = insertMissingDates(bar3DDataProperties, widgetId, widgetName);
        bar3DOverDueDataProperties = insertMissingDates(bar3DOverDueDataProperties, widgetId, widgetName);
        // The series name is stored in the same map as the date keys, under "dataSeriesName",
        // after the dates are filled.
        bar3DDataProperties.put("dataSeriesName",bnd.getString("sdp.dashboard.nonviolated.requests"));
        bar3DOverDueDataProperties.put("dataSeriesName",bnd.getString("sdp.dashboard.slaviolated.requests"));
        chartProperties.put("3DBarDataProperties", bar3DDataProperties);
        chartProperties.put("bar3DOverDueDataProperties", bar3DOverDueDataProperties);
        return chartProperties;
    }
    
    /**
     * returns month name fo the specified calendar
     * @param cal Calendar object
     * @return short month name of the calendar's date
     */
    private String getDisplayMonth(Calendar cal)
    {
       // Uses the JVM default locale, not the user's, so a server in an English locale gives
       // labels like "Jan".
       return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }  
    
    /**
     * Returns Display value for the Column
     * @param cal
     * @param displayType
     * @return 
     * @throws Exception 
     */
    protected String getDisplayValue(Calendar cal ,int displayType) throws Exception
    {
    	// displayType is one of the Calendar field constants. MONTH gives a short month name, both
    	// week fields give the "sdp.msp.dashboard.common.week" message formatted with the field's
    	// value, and DAY_OF_WEEK gives a short day name. Any other value returns "". The label
    	// doubles as a map key, so getMSinitMap and the transformers that look buckets up must
    	// pass the same displayType for a row to find its bucket.
    	String displayValue = "";
    	switch (displayType)
    	{
    		case Calendar.MONTH :
    			displayValue = getDisplayMonth(cal);
    			break;
    		// WEEK_OF_MONTH and WEEK_OF_YEAR share one message; only the number passed in differs,
    		// for example 2 for the second week of the month versus 35 for week 35 of the year.
    		case Calendar.WEEK_OF_MONTH :
    		case Calendar.WEEK_OF_YEAR :
    			ResourcesUtil res = ResourcesUtil.getInstance();
    			// cal.get(displayType) reads the week number in the Calendar's own
    			// first-day-of-week setting, so the same date can give a different number when
    			// that setting differs.
    			displayValue = res.getString(res.getResourceBundle(),"sdp.msp.dashboard.common.week", new Object[]{cal.get(displayType)});
    			break;
    		case Calendar.DAY_OF_WEEK :
    			displayValue = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    			break;
    	}
    	return displayValue;
    }
    
    
    
  //Ticket  Data
    
    public Map getTotalTicketData(SelectQuery query) throws Exception
    {
    	// The map built here is replaced by the one the transformer returns. The transformer
    	// stores each row's first column under one label, so with several rows only the last
    	// survives. The count is formatted by getValueInK, so 12500 shows as "12.50 K".
    	Map data = new LinkedHashMap();
        
        
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();

   
        String label = bnd.getString("sdp.msp.dashboard.completedrequests");
        
        
 
        data=(Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
        {
          public HashMap transform(DataSet rs)
            throws SQLException
          {
           // Built inside the transformer and returned as a HashMap, since the transform signature
           // here returns HashMap.
           Map data = new HashMap();
          
           while (rs.next())
            {

              long count = rs.getLong(1);
              data.put(label,getValueInK(count) );
            }
           
           return (HashMap) data;
          }
        });

        
        String from = "";
        String to = "";
        
        
        // The link window runs from the start of the current year to now, both in epoch
        // milliseconds.
        Calendar cal = Calendar.getInstance();
        
        		
        to = String.valueOf(cal.getTimeInMillis());
        
        // set(year, 0, 1, 0, 0, 0) moves to January 1 at 00:00:00 but leaves the millisecond field
        // as it was, so from carries the current millisecond fraction.
        cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        from = String.valueOf(cal.getTimeInMillis());
       
        
        
        
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        // The drill-down link carries the same window as CURRENTTIME and ENDTIME.
        chartProperties.put("link","/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&CURRENTTIME="+from+"&ENDTIME="+to);
        return chartProperties;
    	
    }
    
    
 //Assets Data
public Map getAssetsManagedData(SelectQuery query) throws Exception
{
	// Same shape as getTotalTicketData: one label, holding the last row's first column formatted
	// by getValueInK.
	Map data = new LinkedHashMap();
    
    
    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();

   
    String label = bnd.getString("sdp.msp.dashboard.managedassets");
    
    
    
  data=(Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
    {
      public HashMap transform(DataSet rs)
        throws SQLException
      {
       Map data = new HashMap();
      
       while (rs.next())
        {

          long count = rs.getLong(1);
          // Every row is written under the same label, so the map ends with at most one entry.
          data.put(label,getValueInK(count) );
        }
       
       return (HashMap) data;
      }
    });

    
 
    
    Map chartProperties = new LinkedHashMap();
    chartProperties.put("Data", data);
    // The link to the inventory page is added only for users holding the ViewInventoryWS role;
    // other users get the map without a "link" key.
    if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
  chartProperties.put("link","/InventoryHome.do");
    
    return chartProperties;
	
}
    
    
    //C sat Data
public Map getCSATTotalData(SelectQuery query) throws Exception
{
	// Same shape as the ticket tile, but the value is shown as a whole percentage, for example 87
	// becomes "87%", with no thousands formatting.
	Map data = new LinkedHashMap();
    
    
    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();

   
    String label = bnd.getString("sdp.msp.dashboard.customersatisfaction");
    
    
  
data=(Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
  {
    public HashMap transform(DataSet rs)
      throws SQLException
    {
     Map data = new HashMap();
    
     while (rs.next())
      {

        long count = rs.getLong(1);
        try
        {
        	// A long concatenated with "%" cannot fail, so this catch only guards the map put.
        	data.put(label, String.valueOf(count)+"%");
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }
      }
     
     return (HashMap) data;
    }
  });

    
 
    
    Map chartProperties = new LinkedHashMap();
    chartProperties.put("Data", data);
    // The survey report link is added only for SDAdmin users.
    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
   chartProperties.put("link","/SetUpWizard.do?forwardTo=surveyreports"); 
    return chartProperties;
	
}
    
    
    /**
     * Switches by digit count of the decimal string, not by size. 999 stays "999", while 1234
     * becomes "1.23 K". A negative value such as -100 has four characters and becomes "-0.10 K".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public String getValueInK (long value)
    {
    	
    	// A length over 3 means four or more characters, including the minus sign.
    	if (String.valueOf(value).length() > 3)
    	{
    		return String.format("%.2f",(double)value/1000) + " K";
    	}
    	else
    	{
    		return String.valueOf(value);
    	}
    }
    
  //C sat Tech
    public Map getTopTechData(SelectQuery query) throws Exception
    {
    
        // Each row holds a technician id in the first column and a score in the second. The id is
        // turned into a user name, which becomes the key, and the score is formatted to two
        // decimals. Two technicians with the same display name collapse into one entry, keeping
        // the later score.
        Map data = new LinkedHashMap();

        
    	data=(Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
        {
          public HashMap transform(DataSet rs)
            throws SQLException
          {
           Map data = new HashMap();
          
           while (rs.next())
            {

              long technicianid = rs.getLong(1);
              String technicianName = null;
              try {
				 // A missing user gives a null name, which is replaced by the localized "not
				 // assigned" text.
				 technicianName = ServiceDeskUtil.getInstance().getUserName(technicianid);
				
				if(technicianName == null){
					technicianName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
				}
 			} catch (Exception ex) {
				logger.log(Level.INFO, "Error in getting widget data {0}", ex.getMessage());
				ex.printStackTrace();
			}
             double value = rs.getDouble(2);
              // The double is formatted with two decimals in the default locale, for example 91.5
              // becomes "91.50"; the "%" sign is added as a chart suffix.
              data.put(technicianName, String.format("%.2f", value) );
             
            }
           
           return (HashMap) data;
          }
        });

        
    	
        	Map chartProperties = new LinkedHashMap();
        	// The bar data sits under "3DBarDataProperties"; y-axis values are shown and suffixed
        	// with "%".
        	chartProperties.put("3DBarDataProperties", data);
        	chartProperties.put("showYAxisValues","1");
        	chartProperties.put("numberSuffix", "%");
        	
        	
        return chartProperties;
    	
    }
    
    
    
  //CSAT Data
    public Map getCSATData(JSONObject surveyReport) throws Exception
{
        // The survey report must hold a "satisfaction_level" object with a "levels" array, or
        // getJSONObject and getJSONArray throw JSONException. optString returns "" when
        // "aggregate" is absent, so the centre label then ends with a space.
        Map chartProperties = new LinkedHashMap();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        // The aggregate becomes part of the centre label, after the localized "aggregate" text and
        // one space.
        String aggregate = surveyReport.getJSONObject("satisfaction_level").optString("aggregate");
        
        JSONArray levels = surveyReport.getJSONObject("satisfaction_level").getJSONArray("levels");
        for(int i = 0; i < levels.length(); i++)
        {
        	// Each level's "value" must be an Integer, because of the cast. It is rewritten in
        	// place as a string, for example 7 becomes "7", which changes the caller's JSON object
        	// as well.
        	JSONObject level = (JSONObject)levels.get(i);
        	Integer value = (Integer)level.get("value");
        	level.put("value", value.toString());
        }
	// The levels array itself, now holding string values, becomes the chart data.
	chartProperties.put("data", levels);
        Map editedproperties = new LinkedHashMap();
        editedproperties.put("defaultCenterLabel",bnd.getString("sdp.msp.dashboard.admin.survey.reports.aggregate")+" "+aggregate);
        editedproperties.put("baseFontSize","12");
        chartProperties.put("editedproperties", editedproperties);
        chartProperties.put("showValues","0");
        return chartProperties;
    }
    
    /**
     * Returns a Map to insert into MSColumn3DTable
     * @return Map with category Name and its data default value
     * @throws Exception
     */
    protected Map getMSinitMap() throws Exception
    {
    	// The default is twelve monthly buckets for last year, each holding a two-value list.
    	return getMSinitMap("last_year", true);
    }
    
    /**
     * Returns a Map to insert into MSColumn3DTable
     * @return Map with category Name and its data default value
     * @throws Exception
     */
    protected Map getMSinitMap(String type , Boolean doubleBar) throws Exception
    {
    	// Returns an insertion-ordered map from bucket label to "0", or to the list ["0","0"] when
    	// doubleBar is true. Callers look rows up by label and overwrite these zeros, so every
    	// bucket shows even without data. A null type throws NullPointerException at the switch,
    	// and an unknown type leaves the map empty.
    	Map data = new LinkedHashMap();
    	
    	int maxXPoints = 0 ;
    	int XInterval = 0 ;
    	
    	int displayType = 0;
    	
    	long toTime = 0;
    	
    	// The week start is stored as a number string; adding 1 turns it into a Calendar day
    	// constant, so a stored 0 maps to Calendar.SUNDAY (1). A non-numeric value throws
    	// NumberFormatException.
    	String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
    	// The week start is parsed here for every type but used only by the two week types.
    	int weekStart = new Integer(weekStartDay) ;
        
        Calendar cal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();
        
        int tmpMonth = cal.get(Calendar.MONTH);
    	
        // Moving to the 1st of the month before any month arithmetic keeps add and set from
        // rolling over, for example from January 31 into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        
	// Each case sets the starting date, the step field (XInterval) and the label field
	// (displayType). The year, month and week cases also set a fixed bucket count, while the
	// quarter cases set an end time instead.
	switch (type)
    	{
    		case "this_year" :
		    	cal.set(Calendar.MONTH, 0);
		        maxXPoints = 12;
		        XInterval = Calendar.MONTH ;
		        displayType = Calendar.MONTH;
    			break;
    		// Last year starts at January 1 of the previous year and runs through twelve monthly
    		// buckets.
    		case "last_year" :
    			cal.add(Calendar.YEAR, -1);
    			cal.set(Calendar.MONTH, 0);
		        maxXPoints = 12;
		        XInterval = Calendar.MONTH ;
		        displayType = Calendar.MONTH;
    			break;
    		// Setting MONTH to its own value leaves the month unchanged. The bucket count is the
    		// number of weeks the month spans, for example 5 or 6, and stepping by WEEK_OF_YEAR
    		// moves one week at a time while the labels use the week of the month.
    		case "this_month" :
	    		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		        // getActualMaximum follows the Calendar's first-day-of-week, so the bucket count
		        // depends on the locale's week rules.
		        maxXPoints = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
		    	XInterval = Calendar.WEEK_OF_YEAR ;
		    	displayType = Calendar.WEEK_OF_MONTH;
    			break;
    		case "last_month" :
    			cal.add(Calendar.MONTH, -1);
	    		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		        maxXPoints = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
		    	XInterval = Calendar.WEEK_OF_YEAR ;
		    	displayType = Calendar.WEEK_OF_MONTH;
    			break;
    		// Moves to the first month of the current quarter: (month/3)*3 from January. Example:
    		// August (7) gives 6, so July 1; toCal is then October 1, and weekly buckets run until
    		// that time is reached.
    		case "this_quarter" :
    			cal.set(cal.get(Calendar.YEAR), 0 , 1, 0, 0, 0);
    			// Integer division rounds the month down to the quarter start; only then are three
    			// months added to get the end.
    			cal.add(Calendar.MONTH, (tmpMonth/3)*3);
    			toCal.setTime(cal.getTime());
    			toCal.add(Calendar.MONTH, 3);
    			toTime = toCal.getTimeInMillis();
    			displayType = Calendar.WEEK_OF_YEAR ;
    			XInterval = Calendar.WEEK_OF_YEAR ;
    			break;
    		case "last_quarter" :
    			cal.set(cal.get(Calendar.YEAR), 0 , 1, 0, 0, 0);
    			// For last quarter the offset is one quarter back. From August (7) it is
    			// (2-1)*3=3, so April 1. From February (1) it is (0-1)*3=-3, which add() turns
    			// into October 1 of the previous year.
    			cal.add(Calendar.MONTH, (tmpMonth/3-1)*3);
    			toCal.setTime(cal.getTime());
    			toCal.add(Calendar.MONTH, 3);
    			toTime = toCal.getTimeInMillis();
    			displayType = Calendar.WEEK_OF_YEAR ;
    			XInterval = Calendar.WEEK_OF_YEAR ;
    			break;
    		// Both week types set the first day of the week from the configured start and move to
    		// that day at midnight, with every time field cleared. The week is then filled with
    		// seven daily buckets.
    		case "this_week" :
    			// The first day of the week is set on this Calendar before DAY_OF_WEEK, so the day
    			// is resolved within a week that starts on the configured day.
    			cal.setFirstDayOfWeek(weekStart+1);	
    			cal.set(Calendar.DAY_OF_WEEK, weekStart+1);
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			cal.set(Calendar.MILLISECOND, 0);
    	        maxXPoints = 7;
    	        XInterval = Calendar.DAY_OF_WEEK ;
    	        displayType = Calendar.DAY_OF_WEEK;
    			break;
    		case "last_week" :
    			cal.setFirstDayOfWeek(weekStart+1);	
    			cal.set(Calendar.DAY_OF_WEEK, weekStart+1);
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			cal.set(Calendar.MILLISECOND, 0);
    			// Last week steps one WEEK_OF_YEAR back after moving to the configured start day.
    			cal.add(Calendar.WEEK_OF_YEAR, -1);
    	        maxXPoints = 7;
    	        XInterval = Calendar.DAY_OF_WEEK ;
    	        displayType = Calendar.DAY_OF_WEEK;
    			break;
	}

	// Quarter types have no fixed count, so the loop runs by time until the end computed above.
	// Every other type loops maxXPoints times.
	if(type.contains("quarter"))
	{	
		while(cal.getTimeInMillis() < toTime)
		{
			if(doubleBar)
            {
                ArrayList barData = new ArrayList();
                barData.add("0");
                barData.add("0");
                // Each bucket gets its own two-element list, so later writes to one bucket do not
                // touch another.
                data.put(getDisplayValue(cal, displayType), barData );
            }
            else
            {    
                data.put(getDisplayValue(cal, displayType), "0" );
            }
			cal.add(XInterval, 1);
		}
		
	}
	else
	{
		// Labels come from the Calendar after each step. A label repeated within one range
		// overwrites the earlier entry and keeps its first position, which leaves fewer buckets
		// than maxXPoints.
		for(int i=0;i<maxXPoints;i++)
        {
			if(doubleBar)
            {
                ArrayList barData = new ArrayList();
                barData.add("0");
                barData.add("0");
                data.put(getDisplayValue(cal, displayType), barData );
            }
            else
            {    
                data.put(getDisplayValue(cal, displayType), "0" );
            }
		
			cal.add(XInterval, 1);
           
        }
	}
        return data;
    	
    }
    
    /**
     * Returns the same label field that getMSinitMap picks for each type, so rows can be matched
     * to the buckets seeded there. An unknown type returns 0, which getDisplayValue turns into "".
     */
    protected int getDisplayType(String type)
    {
    	int displayType = 0;
	switch (type)
    	{
    		case "this_week" :

    	        displayType = Calendar.DAY_OF_WEEK;
    			break;
    		case "last_week" :

    	        displayType = Calendar.DAY_OF_WEEK;
    			break;
    		case "this_year" :

    			displayType = Calendar.MONTH;
    			break;
    		case "last_year" :

    			displayType = Calendar.MONTH;
    			break;
    		case "this_month" :

    	    	displayType = Calendar.WEEK_OF_MONTH;
    			break;
    		case "last_month" :

    	    	displayType = Calendar.WEEK_OF_MONTH;
    			break;
    		case "this_quarter" :

    			displayType = Calendar.WEEK_OF_YEAR ;
    			break;
    		case "last_quarter" :

    			displayType = Calendar.WEEK_OF_YEAR ;
    			break;
	}
	// The returned constant is passed straight to getDisplayValue by the transformers, so it must
	// stay in step with the displayType chosen in getMSinitMap.
	return displayType;
    }
    
    /**
     * Series order matters: index 0 is pending and index 1 is completed, matching the two slots of
     * each bucket list filled in getTicketsFlowData.
     */
    private ArrayList getTicketFlowSeriesName() throws Exception
    {
    	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();

    	ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
        
        return dataSeriesNames;
    }
    
    /**
     * The colours are index-aligned with the series names: the first colour belongs to pending (or
     * violated), the second to completed (or not violated).
     */
    private ArrayList getTicketFlowSeriesColour() throws Exception
    {
    	ResourcesUtil.getInstance().getResourceBundle();

    	ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("FF585B");
        dataSeriesColor.add("51D614");
        
        return dataSeriesColor;
    }
    
    /**
     * Same pair of colours as the ticket-flow chart, applied to the violated and non-violated
     * series of getSLAReqData.
     */
    private ArrayList getSLAReqSeriesColour() throws Exception
    {
    	ResourcesUtil.getInstance().getResourceBundle();

    	ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("FF585B");
        dataSeriesColor.add("51D614");
        
        return dataSeriesColor;
    }
        
    /**
     * Executes the flow query and fills two-value buckets: index 0 holds the pending count and
     * index 1 the completed count. Year types read rows of year, month (1-based), count and flag;
     * all other types read week number, count and flag. A true flag means pending. A "urlMap"
     * entry with two drill-down links per filled bucket is stored in the same map as the buckets.
     */
    private Map getTicketsFlowData(SelectQuery query,String type) throws Exception
    {
    	Map timeSpentData = new LinkedHashMap();
       
        Map seriesData1 = new LinkedHashMap();
        // The transformer builds a new map, and its result replaces seriesData1.
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
      {
        @Override
        public Map transform(DataSet rs) throws SQLException
        { 
        	Calendar cal = Calendar.getInstance();
        
        
        
        	cal.set(Calendar.DAY_OF_MONTH , 1);
        	
        	Map seriesData = new HashMap();
        	Map urlMap = new LinkedHashMap();
            try
            {

            	// Buckets are seeded first, so periods with no rows still show zero bars.
            	seriesData = getMSinitMap(type, true);
                String open = null;
                String close = null;
                Long crtime=0L;
                Long endtime=0L;
                while (rs.next())
                {
                    open = null;
                    close = null;

                    // The type name decides the row layout; any type containing "year" is read as
                    // year and month rows.
                    if (type.contains("year"))
                    {
                        int year = rs.getInt(1);
                        int month = rs.getInt(2) - 1;
                        // Computes the window for the row's month. Example: row (2024, 3, 15,
                        // true) gives month index 2, endtime April 1 and crtime March 1, and sets
                        // "15" as the pending value of the "Mar" bucket. The second set() leaves
                        // the Calendar on the bucket's own month for the label lookup.
                        cal.set(year, month + 1, 1, 0, 0, 0);
                        endtime=cal.getTimeInMillis();
                        cal.set(year, month, 1, 0, 0, 0);
                        crtime=cal.getTimeInMillis();
                        // The fourth column picks the slot: true fills index 0 (pending), false
                        // fills index 1 (completed).
                        if (rs.getAsBoolean(4))
                        {
                            open = String.valueOf(rs.getInt(3));
                        }
                        else
                        {
                            close = String.valueOf(rs.getInt(3));
                        }
                    }
                    else
                    {
                        // Week rows use the week number within the Calendar's current year. The
                        // window starts on that week's Sunday at 00:00:00 and ends seven days
                        // later; milliseconds are not cleared.
                        int week = rs.getInt(1);
                        cal.set(Calendar.WEEK_OF_YEAR,week);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        // The start day is fixed to Sunday here, not the configured week start.
                        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        crtime=cal.getTimeInMillis();
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                        endtime=cal.getTimeInMillis();
                        // WEEK_OF_YEAR is set back after the seven-day add, so the label below is
                        // taken from the row's own week rather than the next one.
                        cal.set(Calendar.WEEK_OF_YEAR,week);
                        if (rs.getAsBoolean(3))
                        {
                            open = String.valueOf(rs.getInt(2));
                        }
                        else
                        {
                            close = String.valueOf(rs.getInt(2));
                        }
                    }
                    
                    // A row whose label matches no seeded bucket is dropped, so rows outside the
                    // range the seeds cover never show. Only non-null values replace the seeded
                    // "0", so a period with a pending row and no completed row keeps "0" for
                    // completed.
                    if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null)
                    {
                        ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                        if (open != null) monthData.set(0, open);
                        if (close != null) monthData.set(1, close);
                       
                        String columnValueStr = getDisplayValue(cal, getDisplayType(type)).toString();
    				    ArrayList tempUrlArr = new ArrayList();
	    				// The two links point at pending and completed request views bounded by
	    				// this bucket's crtime and endtime, in the same order as the series.
	    				tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Pending&globalViewName=Requests&fromModule=Dashboard&isBD=ture&CURRENTTIME="+crtime+"&ENDTIME="+endtime);
	    				tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&CURRENTTIME="+crtime+"&ENDTIME="+endtime);
	    				urlMap.put(columnValueStr, tempUrlArr);
	    				// The urlMap is stored inside the series map under "urlMap", alongside the
	    				// bucket labels.
	    				seriesData.put("urlMap",urlMap);
                    }
                    
                }
            }
            catch (SQLException e)
            {
                // SQL errors are rethrown to SDQueryExecutor; any other failure is logged, and the
                // partly filled buckets are still returned.
                throw e;
            }
            catch (Exception ex)
            {
            	// A failure in the seeding or label lookup lands here, and the buckets filled so
            	// far are still returned.
            	logger.log(Level.INFO, "Error in getting time spent widget data {0}", ex.getMessage());
                ex.printStackTrace();
            }

            return seriesData;
        }
    });
        
        
        
        
        // Series names, colours, legend position and bucket data are put together for the
        // multi-series column chart; values are hidden on the bars.
        timeSpentData.put("dataSeriesNames", getTicketFlowSeriesName());
        timeSpentData.put("dataSeriesColor", getTicketFlowSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues","0");
        return timeSpentData;
    }
    
    
    /**
     * Return MSColumn3DChart data(Fusion chart data) of the specified RequestWidget
     * @param Table model array for the Chart
     * @param widgetId The Widget Id for which data need to be fetched
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getChartProperties(ArrayList chartData,String widgetId, String widgetName) throws Exception{
        // Each SLA-violation-by widget maps to a grouping key for getSLAViolatedByColumnName;
        // unmatched names return the empty map.
        Map chartProperties = new LinkedHashMap();
        if("SLAViolationByPriority".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Priority");
        }
        else if("SLAViolationByLevel".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Level");
        }
        else if("SLAViolationByCategory".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Category");
        }
        else if("SLAViolationByServiceCategory".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Service");
        }
        else if("SLAViolationByGroup".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Group");
        }
        else if("SLAViolationByTechnician".equals(widgetName)){
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Technician");
        }
        else if("OLAViolationByGroup".equals(widgetName)){
            // OLAViolationByGroup reuses the "Group" grouping; getSLAViolatedByColumnName switches
            // its series name, table alias and views by the widget name.
            chartProperties = getSLAViolatedByColumnName(chartData,widgetId,widgetName,"Group");
        }
        return chartProperties;
    }
    
    /**
     * Same bucket filling as getTicketsFlowData, but index 0 holds the SLA-violated value and
     * index 1 the non-violated value. Values are read as doubles and floored, so 12.7 is shown as
     * "12.0". The links add isOD=true or false to the completed-requests view.
     */
    public Map getSLAReqData(SelectQuery query,String type) throws Exception
    {
    	Map timeSpentData = new LinkedHashMap();
       
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer()
      {
        @Override
        public Map transform(DataSet rs) throws SQLException
        { 
        	Calendar cal = Calendar.getInstance();
        
        
        
        	cal.set(Calendar.DAY_OF_MONTH , 1);
        	
        	Map seriesData = new HashMap();
        	Map urlMap = new LinkedHashMap();
            try
            {
               
                // Buckets are seeded as two-value lists so both series show for every period.
                seriesData = getMSinitMap(type, true);
                String slaviolated = null;
                String nonviolated = null;
                Long crtime=0L;
                Long endtime=0L;
                while (rs.next())
                {
                    slaviolated = null;
                    nonviolated = null;

                   
                   // Year types read year, month, value and flag; week types read week, value and
                   // flag, as in the flow chart.
                   if (type.contains("year"))
                    {
                        int year = rs.getInt(1);
                        int month = rs.getInt(2) - 1;
                        cal.set(year, month + 1, 1, 0, 0, 0);
                        endtime=cal.getTimeInMillis();
                        cal.set(year, month, 1, 0, 0, 0);
                        crtime=cal.getTimeInMillis();
                        if (rs.getAsBoolean(4))
                        {
                            // String.valueOf of a floored double keeps the ".0", so the value
                            // shows as, for example, "12.0".
                            slaviolated = String.valueOf(Math.floor(rs.getDouble(3)));
                        }
                        else
                        {
                            nonviolated = String.valueOf(Math.floor(rs.getDouble(3)));
                        }

                    }
                    else
                    {
                        int week = rs.getInt(1);
                        cal.set(Calendar.WEEK_OF_YEAR,week);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        crtime=cal.getTimeInMillis();
                        cal.add(Calendar.DAY_OF_MONTH, 7);
                        endtime=cal.getTimeInMillis();
                        cal.set(Calendar.WEEK_OF_YEAR,week);
                        if (rs.getAsBoolean(3))
                        {
                            slaviolated = String.valueOf(Math.floor(rs.getDouble(2)));
                        }
                        else
                        {
                            nonviolated = String.valueOf(Math.floor(rs.getDouble(2)));
                        }
                    }
                    
                    // As in the flow chart, rows whose label is not a seeded bucket are dropped,
                    // and only non-null values overwrite the zeros.
                    if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null)
                    {
                        ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                        if (slaviolated != null) monthData.set(0, slaviolated);
                        if (nonviolated != null) monthData.set(1, nonviolated);
                       
                        String columnValueStr = getDisplayValue(cal, getDisplayType(type)).toString();
    				    ArrayList tempUrlArr = new ArrayList();
	    				// The first link, for the violated series, passes isOD=true; the second,
	    				// for the non-violated series, passes isOD=false. Both use the same
	    				// window.
	    				tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&isOD=true&CURRENTTIME="+crtime+"&ENDTIME="+endtime);
	    				tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&isOD=false&CURRENTTIME="+crtime+"&ENDTIME="+endtime);
	    				urlMap.put(columnValueStr, tempUrlArr);
	    				seriesData.put("urlMap",urlMap);
                    }
                    
                }
            }
            catch (SQLException e)
            {
                throw e;
            }
            catch (Exception ex)
            {
            	logger.log(Level.INFO, "Error in getting time spent widget data {0}", ex.getMessage());
                ex.printStackTrace();
            }

            return seriesData;
        }
    });
        
        
        
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();

        ArrayList dataSeriesNames = new ArrayList();
        // The series names follow the bucket slot order: violated first, then non-violated.
        dataSeriesNames.add(bnd.getString("sdp.dashboard.slaviolated"));
        dataSeriesNames.add(bnd.getString("sdp.dashboard.nonviolated.requests"));
        timeSpentData.put("dataSeriesNames", dataSeriesNames);
        timeSpentData.put("dataSeriesColor", getSLAReqSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues","0");
        return timeSpentData;
    }

    /**
     * Return 2D chart data(Fusion chart data) for Open request report by priority,level,category,mode 
     * @param CVTable model for the Chart
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getOpenReqData(CVTableModel chartData,String widgetName,HttpServletRequest request)throws Exception{
        // Turns the model into pie slices. Column 0 holds the count, 1 the id, 2 the label and,
        // for priority, 3 the colour. The first five labelled rows get their own slices, later
        // labelled rows are summed into one "Others" slice, and rows without a label get a "not
        // assigned" slice. Each slice's link is a drill-down URL, which is URL-encoded again for
        // the chart.
        SDResourceBundle bnd = new SDResourceBundle(request);
        Map chartProperties = new LinkedHashMap();
        ArrayList pieDataProperties = new ArrayList();
        // The loop runs over the model's total record count, read once here.
        long totalRecordCnt = chartData.getTotalRecordsCount();
        
        //Get the user site for filtering the data
        Long accountId = WebClientUtil.getAccountId();
        // The dashboard site preference scopes the drill-down links; "-2" is turned into null
        // before it is encoded into the URLs.
        String siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
        if("-2".equals(siteId)){
            siteId=null;
        }
        
        // displayCount counts only labelled slices shown individually; othersCnt sums the counts
        // folded into "Others".
        int displayCount = 0 ; 
        int othersCnt = 0 ;
        boolean othersAdded = false;
        // Collects ",id" for every individually shown row, with "-" for a null id, for example
        // ",3,7,-". The string is appended to the "Others" link as addedIds.
        String addedIds ="";
        Long openStatusId = HdServiceDeskUtil.getInstance().getStatusID("Open");
        SDUtil.getInstance();
        // The localized name of the "Open" status becomes the Status value in every drill-down
        // URL.
        String openStatusName = SDUtil.getStatusName(openStatusId, null);
        for(int i=0; i<totalRecordCnt; i++){
            String url = null;
            PieDataProperties pdp = new PieDataProperties();
            // Columns are read by position, so the widget queries must keep count, id and label in
            // the first three columns.
            Object valueObj = chartData.getValueAt(i, 0);
            Object idObj = chartData.getValueAt(i, 1);
            Object labelObj = chartData.getValueAt(i, 2);
            // After five labelled slices, any further labelled row is added to othersCnt and gets
            // no slice of its own; its count must parse as an integer. Unlabelled rows still go to
            // the else branch, so a "not assigned" slice can appear after the fifth. Example:
            // eight labelled rows give five slices plus "Others" summing rows six to eight.
            if(displayCount >= 5 && labelObj != null){
                othersCnt += Integer.parseInt(valueObj.toString());
                if(i == totalRecordCnt){
                    pdp.value = othersCnt+"";
                    pdp.label =bnd.getString("sdp.requests.viewrequest.others");
                    pieDataProperties.add(pdp);
                    if("OpenRequestsByPriority".equals(widgetName)){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&priority=others&requestViewChanged=true";
                    }
                    else if("OpenRequestsByLevel".equals(widgetName)){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&level=others&requestViewChanged=true";
                    }
                    else if("OpenRequestsByCategory".equals(widgetName)){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&category=others&requestViewChanged=true";
                    }
                    else if("OpenRequestsByMode".equals(widgetName)){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=others&requestViewChanged=true";
                    }
                    else if("OpenRequestsByServiceCategory".equals(widgetName)){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Service&globalViewName=Requests&fromModule=Dashboard&service=others&requestViewChanged=true";
                    }
                    url = url+"&addedIds="+addedIds.toString();
                    pdp.link = URLEncoder.encode(url,"UTF-8");
                    othersAdded = true;
                }
            }
            else{
                // A null count takes the "not assigned" text as its value.
                if(valueObj != null ){
                    pdp.value = valueObj.toString();
                }
                else{
                    pdp.value = bnd.getString("sdp.common.notassigned");
                }
                // Every row shown individually adds its id, or "-" when the id is null, to
                // addedIds.
                if(idObj != null ){
                    addedIds=addedIds +","+ idObj.toString();
                }
                else{
                    addedIds=addedIds +","+ "-";
                }
                // Only rows with a label count toward the five individual slices; a null label
                // shows the "not assigned" text.
                if(labelObj != null ){
                    pdp.label = labelObj.toString();
                    displayCount++;
                }
                else{
                    pdp.label =bnd.getString("sdp.common.notassigned");
                }
                // The priority pie also takes its slice colour from column 3 when present; the
                // other widgets leave the colour unset.
                if("OpenRequestsByPriority".equals(widgetName)){
                   Object colorObj = chartData.getValueAt(i, 3);
                   if(colorObj != null){
                       pdp.color =colorObj.toString();
                   }
                   // columnNames and columnValues are parallel lists separated by the encoded
                   // separator %23%24%23: the label (URL-encoded), then the open status name, then
                   // the site.
                   url = "/DrillDownRequest.do?columnNames=Priority,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label,"UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Priority&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true";
                   // A slice whose label equals the "not assigned" text drops the priority column
                   // from the filter and passes priority=NA instead; the other widgets do the same
                   // with level, category, mode or service.
                   if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))){
                       url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Priority&globalViewName=Requests&fromModule=Dashboard&priority=NA&requestViewChanged=true";
                   }
                   // The finished URL is URL-encoded as a whole, so its already encoded parts are
                   // encoded a second time.
                   pdp.link = URLEncoder.encode(url,"UTF-8");
                }
                else if("OpenRequestsByLevel".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Level,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label,"UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Level&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true";
                    if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Level&globalViewName=Requests&fromModule=Dashboard&level=NA&requestViewChanged=true";
                    }
                     pdp.link = URLEncoder.encode(url,"UTF-8");
                }
                else if("OpenRequestsByCategory".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Category,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label,"UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Category&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true";
                    if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Category&globalViewName=Requests&fromModule=Dashboard&category=NA&requestViewChanged=true";
                    }
                     pdp.link = URLEncoder.encode(url,"UTF-8");
                }
                else if("OpenRequestsByMode".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Mode,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label,"UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+ XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true";
                    if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=NA&requestViewChanged=true";
                    }
                    pdp.link = URLEncoder.encode(url,"UTF-8");
                }
                else if("OpenRequestsByServiceCategory".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Service,Status,SITEID&columnValues="+URLEncoder.encode(pdp.label,"UTF-8")+"%23%24%23"+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+ XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Service&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true";
                    if(pdp.label.equals(bnd.getString("sdp.common.notassigned"))){
                        url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+ XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Service&globalViewName=Requests&fromModule=Dashboard&service=NA&requestViewChanged=true";
                    }
                    pdp.link = URLEncoder.encode(url,"UTF-8");
                }
                pieDataProperties.add(pdp);
            }
        }
        // Adds the "Others" slice after the loop when labelled rows were folded and no "Others"
        // slice exists yet. Its link filters only by open status and site, passes the widget's
        // grouping with the value others, and carries the ids in addedIds.
        if(othersAdded == false && othersCnt > 0 ){
            PieDataProperties pdp = new PieDataProperties();
            pdp.value = othersCnt+"";
            pdp.label =bnd.getString("sdp.requests.viewrequest.others");
            
               String url = null;
                if("OpenRequestsByPriority".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&priority=others&requestViewChanged=true";
                 }
                else if("OpenRequestsByLevel".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&level=others&requestViewChanged=true";
                 }
                else if("OpenRequestsByCategory".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&category=others&requestViewChanged=true";
                 }
                else if("OpenRequestsByMode".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Mode&globalViewName=Requests&fromModule=Dashboard&mode=others&requestViewChanged=true";
                 }
                 else if("OpenRequestsByServiceCategory".equals(widgetName)){
                    url = "/DrillDownRequest.do?columnNames=Status,SITEID&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"%23%24%23"+XSSEncoder.getInstance().encodeURL(siteId)+"&viewName=Open_System&GV=true&CN=Service&globalViewName=Requests&fromModule=Dashboard&service=others&requestViewChanged=true";
                 }
                 // The list of ids shown individually goes into the "Others" link.
                 url = url+"&addedIds="+addedIds.toString();
                 pdp.link = URLEncoder.encode(url,"UTF-8");
            pieDataProperties.add(pdp);
        }
        // Slices stay in model order, with "Others" appended last.
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    
    /**
     * Return 2D chart data(Fusion chart data) for Violated Requests Widget 
     * @param CVTable model for the Chart
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getSLAViolatedRequests(CVTableModel chartData,String widgetName)throws Exception{
        // Expects one row per overdue flag: column 0 holds an Integer count and column 1 a
        // Boolean. A second row with the same flag overwrites the first. The dial total is both
        // counts added together. Example: 40 on time and 10 overdue gives (0, 50, 10). A null flag
        // throws NullPointerException on unboxing.
        Map chartProperties = new LinkedHashMap();
        int openReqCnt = 0;
        int overDueRewCnt = 0;
        boolean overDueStatus = false;
        long totalRecordCnt = chartData.getTotalRecordsCount();
        for(int i=0; i<totalRecordCnt; i++){
           // The Boolean in column 1 decides which counter the row's count replaces.
           overDueStatus = (Boolean) chartData.getValueAt(i, 1);
           if(overDueStatus){
                overDueRewCnt = (Integer) chartData.getValueAt(i, 0);
           }
           else{
                openReqCnt =   (Integer) chartData.getValueAt(i, 0);
           }
        }
        //get FusionChart data
        Map fusionChartData = FusionChartUtil.getInstance().getDataForFusionChart(0,openReqCnt+overDueRewCnt,overDueRewCnt);
        return fusionChartData;
     }

    /**
     * Return 2D chart data(Fusion chart data) for Violated Requests Widget 
     * @param CVTable model for the Chart
     * @param widgetName The Widget Name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getOLAViolatedRequests(CVTableModel chartData,String widgetName)throws Exception{
        // Rows are matched by the status text in column 1, ignoring case: "Violated", "Not
        // Violated" or "Not Configured". Any other text is ignored. The dial total is the sum of
        // all three counts, and the marker is the violated count. Example: 5 violated, 20 not
        // violated and 3 not configured give (0, 28, 5).
        Map chartProperties = new LinkedHashMap();
        int openReqCnt = 0;
        int violatedReqCount = 0; 
        int nonViolatedReqCount=0;
        int notConfiguredReqCount =0;
        String olaStatus ="";
       
        
        long totalRecordCnt = chartData.getTotalRecordsCount();
        for(int i=0; i<totalRecordCnt; i++){
          // The status cell is cast to String, so the OLA query must return its status as text.
          olaStatus  = (String) chartData.getValueAt(i, 1);
           if("Violated".equalsIgnoreCase(olaStatus)){
               violatedReqCount = (Integer) chartData.getValueAt(i, 0);
           }
           else if("Not Violated".equalsIgnoreCase(olaStatus)){
               nonViolatedReqCount =   (Integer) chartData.getValueAt(i, 0);
           }
           else if("Not Configured".equalsIgnoreCase(olaStatus)){
               notConfiguredReqCount =   (Integer) chartData.getValueAt(i, 0);
           }
        }
        //get FusionChart data
        Map fusionChartData = FusionChartUtil.getInstance().getDataForFusionChart(0,notConfiguredReqCount+nonViolatedReqCount+violatedReqCount,violatedReqCount);
        return fusionChartData;
     }
    
    /**
     * Return 2D chart data(Fusion chart data) for RequestsApprochingSLA Widget 
     * @param chartData The CVTableModel 
     * @param widgetId The widget Id for which data need to be fetched
     * @param widgetName The Widget name for which data need to be fetched
     * @return Map which contains data related to the Chart
     * @throws Exception
     */
    public Map getRequestsApprochingSLA(CVTableModel chartData,String widgetId, String widgetName,HttpServletRequest request)throws Exception{
        // The widget's properties are minute thresholds, for example ["30","60","180"]. The
        // largest, 180, is removed and becomes the dial's upper range. Each remaining threshold
        // counts requests due after now and within that many minutes. Because every window starts
        // at now, the 60-minute count includes everything in the 30-minute count. The model holds
        // a count in column 0 and a due-by time in milliseconds in column 1.
        SDResourceBundle bnd = new SDResourceBundle(request);
        Map chartProperties = new LinkedHashMap();
        int openReqCnt = 0;
        int timeRange = 0;
        //get the widgetPropties for the specified widget
         ArrayList range= getWidgetPropertyValues(widgetId, widgetName);
         // maxRange starts at 0 and the comparison is strict, so the first largest value wins a
         // tie. If every value is 0 or less, index 0 is removed. An empty property list makes the
         // removal below throw IndexOutOfBoundsException.
         int tempRange = 0;
         int maxRange = 0;
         int maxRangeIndex =0;
         //get max value from the array
         for(int i=0 ; i<range.size(); i++){
            // Property values must be numeric strings; anything else throws NumberFormatException.
            tempRange = Integer.parseInt((String) range.get(i));
            if(tempRange > maxRange){
                maxRange = tempRange;
                maxRangeIndex = i;
            }
        }
        //Remove max value from the array, it is used as the upper limit
        range.remove(maxRangeIndex);
        // valueArr receives one map per remaining threshold, with "toolText" such as "30 Mins" and
        // "value", and then the TreeMap of threshold to count as its last element.
        ArrayList valueArr = new ArrayList();
        long totalRecordCnt = chartData.getTotalRecordsCount();
        // One timestamp is used for every comparison, so all windows share the same "now".
        long currentTime = System.currentTimeMillis();
        long timeDiff =0;
        //Sorted by range value
        TreeMap rangeMap = new TreeMap();
         for(int i=0; i< range.size(); i++){
             //to get 0 property if the value is not matched
             int tempCnt = 0;
             String rangeStr = range.get(i).toString();
             // The minutes are multiplied out in int arithmetic, so values above 35791 minutes
             // overflow before the comparison.
             timeRange = (new Integer(rangeStr)).intValue() * 60* 1000;
             for(int j=0; j<totalRecordCnt; j++){
                long dueByTime = (Long) chartData.getValueAt(j, 1);
                timeDiff = dueByTime - currentTime;
                // The lower bound is strict: a request due exactly now is not in any threshold
                // window, though the total below includes it.
                if( timeDiff > 0 && timeDiff <= timeRange){
                    tempCnt += (Integer) chartData.getValueAt(j, 0);
                }
            } 
             HashMap tempMap = new HashMap();
             tempMap.put("toolText", rangeStr+" Mins");
             tempMap.put("value", tempCnt);
             // The TreeMap keeps thresholds sorted numerically, for example 30 before 60, whatever
             // order the properties came in.
             rangeMap.put(new Integer(rangeStr), tempCnt);
             valueArr.add(i,tempMap);
         }
         //Add rangeMap to the array to get range values
         valueArr.add(rangeMap);
         // The upper limit is now plus the largest threshold; the int product again limits it to
         // values under 35792 minutes.
         long tempMaxRangeLong = currentTime+( (new Integer(maxRange)).intValue() * 60* 1000);
         //Get the requests which has due by time less than max range
         for(int k=0; k<totalRecordCnt; k++){
         int cntVal = (Integer) chartData.getValueAt(k, 0);
         long tempDueByTime = (Long) chartData.getValueAt(k, 1);
          // Both bounds are inclusive, so this total counts requests due from now up to and
          // including the largest threshold.
          if(tempDueByTime >= currentTime && tempDueByTime <= tempMaxRangeLong){
            openReqCnt += cntVal;
           }
        }
        //get FusionChart data
        Map fusionChartData = FusionChartUtil.getInstance().getDataForFusionChart(0,openReqCnt,valueArr);
        // The dial gets 0, the total within the largest window and the per-threshold list with its
        // TreeMap.
        return fusionChartData;
     } 
    /**
     * returns property Values of an widget
     * @param widgetId
     * @param widgetName
     * @return property values for the widget
     * @throws Exception
     */
    public ArrayList getWidgetPropertyValues(String widgetId, String widgetName)throws Exception{
        // Only the two "approaching" widgets build a properties query; any other name passes a
        // null query to DataAccessUtil.get. Values are collected in the DataObject's row order.
        ArrayList propValues = new ArrayList();
        SelectQuery sql = null;
        // getWidgetPropertiesSQL is asked for PROPERTYVALUE for this widget id, with the same true
        // flag used elsewhere in this class.
        if("RequestsApprochingSLA".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName)){
            sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId,"PROPERTYVALUE",true);
        }
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if(dobj != null && !dobj.isEmpty()){
            // Each WidgetProperties row adds its PROPERTYVALUE object as-is;
            // getRequestsApprochingSLA later casts these to String.
            Iterator it = dobj.getRows("WidgetProperties");
            Row r = null;
            while(it.hasNext()){
                r = (Row) it.next();
                propValues.add(r.get("PROPERTYVALUE"));
            }
        }
        return propValues; 
    }
    /**
     * returns criteria Object string for a specified widget
     * @param widgetId Widget Id of the widget for which criteria object required
     * @param widgetName Widget Name of the widget for which criteria object required
     * @return String representation of Object for the widget
     * @throws Exception
     */
    public String getWidgetCriteriaObj(String widgetId, String widgetName)throws Exception{
        // Reads from the cached widget-property DataObject. With a name, the property is picked by
        // property name alone, "Request_Received_In_Last_X_Days" or
        // "Request_Closed_In_Last_X_Days", regardless of widget id. Without a name, it is picked
        // by widget id. A missing value makes toString() throw NullPointerException.
        String widgetCriteriaObj = null;
        // Uses the cached DataObject, so the lookup does not query the database when the cache is
        // filled.
        DataObject dobj = getWidgetPropertyDO();
        if(dobj != null && !dobj.isEmpty()){
            if(widgetName != null){
                Criteria cri1= null;
                // Matching is case-insensitive here, unlike most name checks in this class.
                if("RequestsReceivedInLastXDays".equalsIgnoreCase(widgetName)){
                    cri1 = new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Request_Received_In_Last_X_Days", 0); 
                }
                else if("RequestsClosedInLastXDays".equalsIgnoreCase(widgetName)){
                    cri1 = new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Request_Closed_In_Last_X_Days", 0); 
                }
                // For any other widget name cri1 stays null, and getValue is called without a
                // filter.
                widgetCriteriaObj = dobj.getValue("WidgetProperties","PROPERTYVALUE",cri1).toString();
            }
            else{
                // Without a name, the first PROPERTYVALUE of the widget's rows is returned.
                Criteria cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, 0);
                 widgetCriteriaObj = dobj.getValue("WidgetProperties","PROPERTYVALUE",cri).toString();
            }
        } 
        return widgetCriteriaObj;
    }
        
    /**
     * Returns display message for dial widgets
     * @param request
     * @param widgetName
     * @param chartDataMap
     * @return with the displayText for updating the widget
     */
    public String getAngularDisplayMessage(HttpServletRequest request , String widgetName,Map chartDataMap)throws Exception{
        // Returns "" for widgets that are not dials.
        String displayText = "";
        // && binds tighter than ||, so the test reads as (widgetName non-null and NewOpenRequests
        // or SLAViolatedRequests) or SLARequests or OLAViolatedRequests. The literal-first equals
        // makes the null check redundant for the later names.
        if(widgetName != null && ("NewOpenRequests".equals(widgetName) || "SLAViolatedRequests".equals(widgetName))
                || "SLARequests".equals(widgetName) || "OLAViolatedRequests".equals(widgetName)){
           displayText = getAngularSingleDialMessage(request,widgetName,chartDataMap);
        }
        else if(widgetName != null && "RequestsApprochingSLA".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName)){
            // The same precedence applies: (non-null and RequestsApprochingSLA) or
            // RequestsApproachingOLA selects the three-threshold message.
            displayText = getAngularTwoDialMessage(request,widgetName,chartDataMap);
        }
        return displayText;
    }
    /**
     *  Returns display message for widgets having single dial
     * @param request
     * @param widgetName
     * @param trendPointsMap
     * @return DisplayText 
     * @throws Exception
     */
    public String getAngularSingleDialMessage(HttpServletRequest request , String widgetName,Map trendPointsMap)throws Exception{
        // Builds a two-cell HTML table under a single dial. The first cell shows point_endValue of
        // trend point "1", and the second shows chartProperties "upperLimit". Both link to request
        // list views chosen by the widget name. An empty or null map returns "". SLARequests
        // passes the caller's test but sets no text or URLs here, so its cells are empty.
        String displayText = "";
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        
       //get the Display name for Open
        Long openStatusId = HdServiceDeskUtil.getInstance().getStatusID("Open");
        SDUtil.getInstance();
        String openStatusName = SDUtil.getStatusName(openStatusId, null);
        // The map must hold "trendPoints" with an AngularDataProperties under "1" and a
        // "chartProperties" map; if either is missing, the lookups below throw.
        if(trendPointsMap != null && !trendPointsMap.isEmpty()){
            String textOne = "";
            String textTwo = "";
            String urlOne ="";
            String urlTwo="";
            if(widgetName != null){
                SDUtil.getInstance();
                textTwo = SDUtil.getStatusName(openStatusId,null);
                // New/open shows the unassigned count linked to the unassigned view, with the
                // total linked to all open requests.
                if("NewOpenRequests".equals(widgetName)){
                    textOne = bnd.getString("sdp.common.unAssign");
                    urlOne= "/DrillDownRequest.do?viewName=Unassigned_System&fromModule=Dashboard&columnNames=Status&columnValues="+XSSEncoder.getInstance().encodeURL(openStatusName)+"&globalViewName=Requests&requestViewChanged=true";
                    urlTwo= "/WOListView.do?viewName=Open_System&fromModule=Dashboard&globalViewName=Requests&requestViewChanged=true";
                }
                else if("SLAViolatedRequests".equals(widgetName)){
                    textOne = bnd.getString("sdp.dashboard.slaviolated");
                    urlOne= "/WOListView.do?viewName=OverdueOpen_System&fromModule=Dashboard&globalViewName=Requests";
                    urlTwo= "/WOListView.do?viewName=Open_System&fromModule=Dashboard&globalViewName=Requests&requestViewChanged=true";
                }
                else if("OLAViolatedRequests".equals(widgetName)){
                    textOne = bnd.getString("request.olaviolated");
                    urlOne= "/WOListView.do?viewName=OLA_Overdue_Open_System&fromModule=Dashboard&globalViewName=Requests";
                    urlTwo= "/WOListView.do?viewName=Open_System&fromModule=Dashboard&globalViewName=Requests";
                }
                
                // The trend-point map uses string keys, so the marker is fetched with "1", not an
                // integer.
                Map tempTRMap = (Map) trendPointsMap.get("trendPoints");
                AngularDataProperties adp = (AngularDataProperties) tempTRMap.get("1");
                
                Map tempCPMap = (Map) trendPointsMap.get("chartProperties");
                // Links open in a new window unless the global Dashboard setting "isNewWindow" is
                // "false", which switches them to "_self".
                String targetNewWindow = "_blank";
                if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))){
                     targetNewWindow = "_self";
                }
                // The second cell's title and text both show the localized open status name, and
                // its count is the dial's upperLimit.
                displayText = "<table width='190' align='center'><tr><td width='60%'><span class='dbrdchtnotesh' title='"+textOne+"'>"+textOne+"<br><a href='"+urlOne+"' target="+targetNewWindow+"><span class='dbrdchtnotescnt1'>"+XSSEncoder.getInstance().encodeHTML(adp.point_endValue)+"</span></a></td><td width='40%'><span class='dbrdchtnotesh' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(textTwo)+"'>"+XSSEncoder.getInstance().encodeHTML(textTwo)+"<br><a href='"+urlTwo+"' target="+targetNewWindow+"><span class='dbrdchtnotescnt2'>"+tempCPMap.get("upperLimit")+"</span></a></td></tr></table>";
            }
        }
        return displayText;
    }
    /**
     * Returns display message for widgets having multiple dials
     * @param request
     * @param widgetName
     * @param trendPointsMap
     * @return DisplayText 
     * @throws Exception
     */
    public String getAngularTwoDialMessage(HttpServletRequest request , String widgetName,Map trendPointsMap)throws Exception{
        // Builds a legend of three thresholds: the smallest from "dialProperties3", the middle
        // from "dialProperties" and the third fixed at 180. Each shows its count and links to the
        // overdue-today view with min set to that threshold. The tooltips come from
        // getRequestsApprochingSLA in the form "30 Mins", so the number is the text before "Mins".
        String displayText = "";
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        if(trendPointsMap != null && !trendPointsMap.isEmpty()){
            String textOne = "";
            String textTwo = "";
            String textThree= "";
            String minVal ="";
            String midVal = "";
            String maxVal="";
            // The OLA widget swaps the view for the OLA version; both URLs end with "min=" so a
            // threshold can be appended.
            String url ="/WOListView.do?viewName=Overdue_System_Today&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&min=";
            if("RequestsApproachingOLA".equals(widgetName)){
                url ="/WOListView.do?viewName=OLA_Overdue_System_Today&globalViewName=Requests&fromModule=Dashboard&min=";
            }
            if(widgetName != null){
                // These bundle strings are only defaults; the dial tooltips below replace them
                // when present.
                if("RequestsApprochingSLA".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName)){
                    textOne=bnd.getString("sdp.common.unAssign");
                    textTwo=  bnd.getString("sdp.dashboard.open");
                    // The third label is fixed text and always shows 180 minutes, whatever the
                    // dial's real upper limit is.
                    textThree="180Mins";
                }
               
                Map tempTRMap = (Map) trendPointsMap.get("trendPoints");
                logger.log(Level.FINE,"trendPoints in getAngularTwoDialMessage:: {0}",trendPointsMap);
                
               //get the Upper Limit from chartProperies
                Map chartProperties = (Map) trendPointsMap.get("chartProperties");
                // maxVal, the count shown under the third threshold, is the dial's upperLimit; it
                // stays "" when chartProperties is missing or empty.
                if(chartProperties != null && !chartProperties.isEmpty()){
                    Object tempMaxValObj = chartProperties.get("upperLimit");
                    if(tempMaxValObj != null){
                        maxVal = tempMaxValObj.toString();
                    }
                }
               //get the midValue form DialProperties
                Map dialProperties = (Map) trendPointsMap.get("dialProperties");
                if(dialProperties != null && !dialProperties.isEmpty()){
                    Object tempMidValObj = dialProperties.get("value");
                    if(tempMidValObj != null){
                         midVal = tempMidValObj.toString();
                    }
                    Object tempTextTwoObj = dialProperties.get("toolText");
                  if(tempTextTwoObj != null)
                  {
                	  textTwo= tempTextTwoObj.toString();
                  }
                   
                }
                //get the MinValue form DialProperties3 for the multiDial
                Map dialProperties3 = (Map) trendPointsMap.get("dialProperties3");
                // The smallest threshold and its count come from the third dial's properties; when
                // absent, the bundle default stays as textOne.
                if(dialProperties3 != null && !dialProperties3.isEmpty()){
                    Object tempMinValObj = dialProperties3.get("value");
                    if(tempMinValObj != null){
                         minVal = tempMinValObj.toString();
                    }
                    Object tempTextOneObj = dialProperties3.get("toolText");
                    if(tempTextOneObj != null)
                    {
                    	  textOne= tempTextOneObj.toString();
                    }
                    
                  
                }
                // Every label must contain "Mins": "30 Mins" gives "30". A tooltip or bundle
                // default without it makes indexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException.
                String textValOne = textOne.substring(0,textOne.indexOf("Mins")).trim();
                String textValTwo = textTwo.substring(0,textTwo.indexOf("Mins")).trim();
                String textValThree = textThree.substring(0,textThree.indexOf("Mins")).trim();
                String minStr=bnd.getString("sdp.common.mins");
                String targetNewWindow = "_blank";
                // Same new-window rule as the single-dial message.
                if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))){
                     targetNewWindow = "_self";
                }
                // The first row shows the three minute labels next to indicator spans; the second
                // row shows the counts, each linked with min set to its threshold.
                displayText="<table width='260' cellpadding='0' cellspacing='0' align='center'><tr><td><b class='dbrdchtnoteshbig'>"+bnd.getString("sdp.common.next")+"</b></td><td><span class='dbrdchtindic1'></span></td><td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValOne)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td>"
                        +"<td><span class='dbrdchtindic2'></span></td><td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValTwo)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td><td><span class='dbrdchtindic3'></span></td><td><b class='dbrdchtnotesh'>"+XSSEncoder.getInstance().encodeHTML(textValThree)+" "+XSSEncoder.getInstance().encodeHTML(minStr)+"</b></td>"
                                +"</tr><tr><td></td><td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValOne)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(minVal)+"</a></td><td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValTwo)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(midVal)+"</a></td><td></td><td><a href='"+url+XSSEncoder.getInstance().encodeURL(textValThree)+"' class='dbrdchtnotescnt2' target="+targetNewWindow+">"+XSSEncoder.getInstance().encodeHTML(maxVal)+"</a></td></tr></table>";
            
            }
        }
        return displayText;
    }
    
    /**
     * Returns Map Object and ArrayList for creating Column map
     * @param models ArrayList which contains the CVmodels for the required columns
     * @param widgetId widgetId of the specified widget
     * @param widgetName widgetName of the specified widget
     * @param groupBy columnName based on which the map will be created
     * @return Map Object for chart and MSColumn3DDataProperties
     * @throws Exception
     */
    public Map getSLAViolatedByColumnName(ArrayList models, String widgetId, String widgetName,String groupBy)throws Exception{
        // Builds an MS column map whose keys are group names, for example priority names, and
        // whose values are lists: index 0 is the violated count from the first model, index 1 the
        // approaching-violation count from the second. Every known name is seeded first, with "Not
        // Assigned" at the front, and names with only zero counts are dropped at the end. A
        // parallel urlMap holds one drill-down URL per list slot.
        Map chartDataMap = new LinkedHashMap();
        Map columnMap = new LinkedHashMap();
        Map urlMap = new LinkedHashMap();
        ArrayList dataSeriesNames = new ArrayList();
        // The first series is labelled OLA or SLA by widget name; the second is always
        // "Approaching Violation".
        if("OLAViolationByGroup".equals(widgetName)){
            dataSeriesNames.add("OLA Violated");
        }
        else{
            dataSeriesNames.add("SLA Violated");
        }
        dataSeriesNames.add("Approaching Violation");
        // The two colours are index-aligned with the two series names.
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("65a5cb");
        dataSeriesColor.add("eea211");
        chartDataMap.put("dataSeriesColor", dataSeriesColor);
        // tableAlias and columnAlias are placed in every link as table and column parameters. They
        // default to "wos"; Service uses "wo", Group uses "wo_queue" or "wo_ola", and Technician
        // uses "ti".
        String tableAlias = "wos";
        String columnAlias = null; 
        String propName = null;
        Hashtable fieldHT = null;
        // Each grouping names its threshold property and loads its id-to-name definitions, which
        // getColumnValuesAsKey turns into seeded keys plus a "columnIds__" name-to-id map.
        if("Priority".equals(groupBy)){
            columnAlias = "PRIORITYID";
            propName = "Aprch_SLA_By_priority_In_X_Mins";
            fieldHT=WorkOrderUtil.getInstance().priorityDefinition(null, true);
            columnMap = getColumnValuesAsKey(fieldHT);
        }
        else if("Level".equals(groupBy)){
            propName = "Aprch_SLA_By_Level_In_X_Mins";
            columnAlias = "LEVELID";
            fieldHT=WorkOrderUtil.getInstance().levelDefinition();
            columnMap = getColumnValuesAsKey(fieldHT);
        }
        else if("Service".equals(groupBy)){
            propName = "Aprch_SLA_By_ServiceCategory_In_X_Mins";
            tableAlias = "wo";
            columnAlias = "SERVICEID";
            fieldHT =SDUtil.serviceDefinition(null, true);
            columnMap = getColumnValuesAsKey(fieldHT);
        }
        else if("Category".equals(groupBy)){
            propName = "Aprch_SLA_By_Category_In_X_Mins";
            columnAlias = "CATEGORYID";
            fieldHT =WorkOrderUtil.getInstance().categoryDefinition(null, true);
            columnMap = getColumnValuesAsKey(fieldHT);
        }
        else if("Group".equals(groupBy)){
            propName = "Aprch_SLA_By_Group_In_X_Mins";
            tableAlias = "wo_queue";
            if("OLAViolationByGroup".equals(widgetName)){
                tableAlias = "wo_ola";
            }
            columnAlias = "QUEUEID";
            // For groups, the dashboard site preference limits the queues to that site. A
            // preference of "0" or none loads every queue.
            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
            String dashBoardSite =HdServiceDeskUtil.getInstance().getUserPreference(accountID,"DASHBOARD-SITE");
            // Any other preference must be numeric, since new Long throws NumberFormatException;
            // it is resolved through getReferedSiteID before queues are loaded.
            if(dashBoardSite != null && !dashBoardSite.equals("0")){
                Long siteId = null;
                siteId = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(dashBoardSite),4);
                fieldHT =QueueUtil.getInstance().getAllQueues(siteId);
            }
            else{
                fieldHT =QueueUtil.getInstance().getAllQueues();
            }
            columnMap = getColumnValuesAsKey(fieldHT);
        }
        else if("Technician".equals(groupBy)){
            // Technicians are read straight from AaaUser, keyed by FIRST_NAME, so two users with
            // the same first name share one key.
            propName = "Aprch_SLA_By_Technician_In_X_Mins";
            tableAlias = "ti";
            columnAlias = "USER_ID";
            columnMap = getColumnValuesAsKey("AaaUser", columnAlias, "FIRST_NAME");
        }
        
        //Get columnIds Map
        Map columnIds = (Map) columnMap.remove("columnIds__");
        //Get the DB Value for Approaching Violation
        
        String min = null;
        // The threshold in minutes comes from the cached widget-property DataObject, matched by
        // widget id and property name; it stays null when the cache is empty.
        DataObject dobj = getWidgetPropertyDO();
        if(!dobj.isEmpty()){
            Criteria cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, 0);
             cri = cri.and(new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), propName, 0));
             // min is cast to String and concatenated into the second model's view name.
             min = (String) dobj.getValue("WidgetProperties","PROPERTYVALUE",cri);
        }
        
        // The model index is the series index: 0 links to the overdue view and 1 to the
        // overdue-today view with min set to the threshold.
        for(int i =0; i<models.size(); i++){
            String viewName = "Overdue_System";
            if("OLAViolationByGroup".equals(widgetName)){
                viewName = "OLA_Overdue_System";
            }
            // Only the second model gets the threshold; the "&min=" text is part of viewName and
            // is URL-encoded with it.
            if(i==1){
                viewName = "Overdue_System_Today&min="+min;
                if("OLAViolationByGroup".equals(widgetName)){
                    viewName = "OLA_Overdue_System_Today&min="+min;
                }
            }
            CVTableModel model = (CVTableModel) models.get(i);
            logger.log(Level.FINE,"Model {0} in getSLAViolatedByColumnName :: {1}",new Object[]{i,model});
            if(model != null){
                // Rows are read by position: column 0 is the count and column 2 the group name.
                int rowCnt = model.getRowCount();
                for(int j=0; j<rowCnt; j++){
                   String url ="/WOListView.do?viewName="+XSSEncoder.getInstance().encodeURL(viewName)+"&requestViewChanged=true&globalViewName=Requests&fromModule=Dashboard&table="+ XSSEncoder.getInstance().encodeURL(tableAlias) +"&column="+ XSSEncoder.getInstance().encodeURL(columnAlias);
                   Object columnCnt = model.getValueAt(j,0);
                   // A null group name is counted under "Not Assigned", which is always seeded.
                   Object columnValue = model.getValueAt(j,2);
                   String columnValueStr = "Not Assigned";
                   if(columnValue != null){
                        columnValueStr = columnValue.toString();
                   }
                   Object tempArrObj = columnMap.get(columnValueStr);
                   Object tempUrlArrObj = urlMap.get(columnValueStr);
                   ArrayList tempArr = new ArrayList();
                   ArrayList tempUrlArr = new ArrayList();
                   // Every seeded key shares one ArrayList instance, so the list is cloned before
                   // any add; otherwise one count would show under every name.
                   if(tempArrObj != null){
                       tempArr = (ArrayList) tempArrObj;
                       tempArr =(ArrayList) tempArr.clone();
                   }
                   if(tempUrlArrObj != null){
                       tempUrlArr = (ArrayList) tempUrlArrObj;
                       tempUrlArr = (ArrayList) tempUrlArr.clone();
                   }
                   // Pads with 0 up to index i, so a name missing from the first model still puts
                   // its approaching count at index 1. Example: "High" only in the second model
                   // with 4 becomes [0, 4]; only in the first with 3 it becomes [3].
                   while(tempArr.size() < i){
                       tempArr.add(0);
                   }
                   while(tempUrlArr.size() < i){
                       tempUrlArr.add(0);
                   }
                   // The count is appended after padding; if one name appears twice in the same
                   // model, its list grows beyond the two slots.
                   tempArr.add(columnCnt);
                   Object urlIdVal = columnIds.get(columnValueStr);
                   // The link gets the group's id as value when the name is known; names found
                   // only in the data get a link without it.
                   if(urlIdVal != null){
                       url = url+"&value="+urlIdVal;
                   }
                   tempUrlArr.add(url);
                   columnMap.put(columnValueStr,tempArr);
                   urlMap.put(columnValueStr,tempUrlArr);
                }
            }
        }
        // Removing Zero values from the map
        Map newData = new LinkedHashMap();
        // The filter keeps a key when its first or last count is nonzero. Seeded names with no
        // rows still have [] and are skipped. Counts must be Integer, because of the casts.
        Iterator it1 = columnMap.keySet().iterator();
        while(it1.hasNext()){
            Object tempKeyObj = it1.next();
            ArrayList tempValArr =(ArrayList) columnMap.get(tempKeyObj);
            if(!tempValArr.isEmpty()){
                Object obj = tempValArr.get(0);
                // Checking both ends covers one-slot lists, where first and last are the same, and
                // two-slot lists.
                if(((Integer) obj).intValue() != 0 || ((Integer) tempValArr.get(tempValArr.size() - 1)).intValue() != 0){
                    newData.put(tempKeyObj,tempValArr);
                }
            }
        }
        columnMap =newData;
        
        // The urlMap is stored inside the data map under "urlMap", after the zero-count filter, so
        // it keeps links for names that were filtered out.
        columnMap.put("urlMap",urlMap);
        chartDataMap.put("MSColumn3DDataProperties", columnMap);
       return chartDataMap;
    }
    
    /**
     * Returns Map Object with cloumn name as key and an empty arrayitem
     * @param tableName Name of the specified table
     * @param pkColumn Primary column of the specified table
     * @param columnName Column name for getting the names from db
     * @return Map Object with cloumn name as key and an empty arrayitem
     * @throws Exception
     */
    public Map getColumnValuesAsKey(String tableName, String pkColumn, String columnName)throws Exception{
        // Reads every row of the table with no criteria. Each value in columnName becomes a key
        // that maps to one shared empty list, and its primary key is recorded under the reserved
        // key "columnIds__". Callers must remove "columnIds__" and copy a list before adding to
        // it. A null name throws NullPointerException. A repeated name keeps its first position
        // and takes the later id.
        Map columnValues = new LinkedHashMap();
        Map columnIds  = new LinkedHashMap();
        ArrayList valArr = new ArrayList();
        // "Not Assigned" is put first so it leads the insertion order.
        columnValues.put("Not Assigned", valArr);
        // The null cast picks the overload that takes a Criteria, so the whole table is read.
        DataObject dobj = DataAccessUtil.getInstance().get(tableName,(Criteria) null);
        if(dobj != null && !dobj.isEmpty() ){
            Iterator it = dobj.getRows(tableName);
            while(it.hasNext()){
                Row r = (Row) it.next();
                // The name is the map key; the same ArrayList object is stored for every key.
                String colName = r.get(columnName).toString();
                columnValues.put(colName, valArr);
                
                columnIds.put(colName,r.get(pkColumn));
            }
        }
        // The id map is stored under the reserved key in the same map; getSLAViolatedByColumnName
        // removes it before iterating.
        columnValues.put("columnIds__",columnIds);
        logger.log(Level.FINER,"columnValues:: {0}",columnValues);
        return columnValues;
    }
    
    /**
     * Returns Map Object with cloumn name as key and an empty arrayitem
     * @param idValueHash
     * @return Map Object with cloumn name as key and an empty arrayitem
     * @throws Exception
     */
    public Map getColumnValuesAsKey(Hashtable idValueHash)throws Exception{
        // Same result as the table overload, built from an id-to-name Hashtable. Hashtable
        // enumeration order is unspecified, so the names after "Not Assigned" come in no fixed
        // order. A null or empty table leaves only "Not Assigned" and the empty id map.
        Map columnValues = new LinkedHashMap();
        Map columnIds  = new LinkedHashMap();
        ArrayList valArr = new ArrayList();
        columnValues.put("Not Assigned", valArr);
        if(idValueHash != null && !idValueHash.isEmpty() ){
            // The ids come from the Hashtable's keys and the names from their values, so two ids
            // with the same name keep only the later id.
            Enumeration e = idValueHash.keys();
            while(e.hasMoreElements()){
                Object colId  = e.nextElement();
                String colName = idValueHash.get(colId).toString();
                columnValues.put(colName, valArr);
                columnIds.put(colName,colId);
            }
        }
        columnValues.put("columnIds__",columnIds);
        logger.log(Level.FINER,"columnValues:: {0}",columnValues);
        return columnValues;
    }
    
    /**
     * Returns the DataObject of all widget property rows. It is loaded on a cache miss and stored
     * under "DASHBOARD_WIDGET_PROPERTIES" together with the table name WidgetProperties. An empty
     * DataObject counts as a miss, so the query runs again on the next call.
     */
    public DataObject getWidgetPropertyDO() throws Exception {
        DataObject dobj =(DataObject) CacheUtil.getFromCache("DASHBOARD_WIDGET_PROPERTIES");
        // Both a missing entry and an empty one trigger a reload.
        if (dobj == null || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(null, "PROPERTYID", true);
            dobj = DataAccessUtil.getInstance().get(sql);
            ArrayList tableNames = new ArrayList();
            tableNames.add("WidgetProperties");
            // The table name list is passed with the entry, tying the cached value to the
            // WidgetProperties table.
            CacheUtil.addToCache("DASHBOARD_WIDGET_PROPERTIES", dobj, tableNames);
        }
        return dobj;
    }
    /**
     * Counts active tasks per owner. The count query is limited to the task status criterion, the
     * "HomeAllTasks" scope, trashed requests, releases and changes, the site, the support groups
     * and, for non-technicians, the manager-role scope. It is grouped by AaaUser.USER_ID and
     * sorted by count, highest first. The list holds OWNER and ACTIVE maps, then optional "Other"
     * and "Unassigned" rows, then a total row.
     */
    public ArrayList getTaskSummaryList(boolean isFullReport, String siteIdStr) throws Exception {
        
        Long siteId = null;
        
        // A non-null site must be numeric; Long.valueOf throws NumberFormatException otherwise.
        if (siteIdStr != null) {
            siteId = Long.valueOf(siteIdStr);
        }
        
        ArrayList taskList = new ArrayList();
        // The count is added to the select columns here; the model below reads owner name from
        // column 1 and count from column 2.
        SelectQueryImpl taskSqlImpl = TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
        Column openCount = Column.getColumn("TaskDetails", "TASKID").count();
        openCount.setColumnAlias("OpenTask");
        taskSqlImpl.addSelectColumn(openCount);
        // The task status criterion is built with the arguments false and true.
        Criteria statusCriteria =  TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        Criteria scopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null,null);
        if (scopeCriteria != null) {
            statusCriteria = statusCriteria.and(scopeCriteria);
        }
        // The three trash filters are applied in turn to the running criteria.
        statusCriteria =  TaskScopeUtils.getInstance().addRequestTrashCriteria(statusCriteria);
        statusCriteria =  TaskScopeUtils.getInstance().addReleaseTrashCriteria(statusCriteria);
        statusCriteria =  TaskScopeUtils.getInstance().addChangeTrashCriteria(statusCriteria);
        Criteria siteCriteria = getSiteCriteria(siteId);
        if (siteCriteria != null) {
            statusCriteria = statusCriteria.and(siteCriteria);
        }
        // Support group filtering may also change taskSqlImpl, which is passed in along with the
        // criteria.
        statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(taskSqlImpl, statusCriteria,true);
        // Non-technicians need WorkOrder joined, because getManagerRoleCriteriaForTask can filter
        // on WorkOrder.DEPTID.
        if(!HdServiceDeskUtil.getInstance().isTechnician()) {                                             
	   	    Long userID = ServiceDeskUtil.getInstance().getUserId();                                                                                                                      
	   	    taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
            Criteria requesterScopeCrit = getInstance().getManagerRoleCriteriaForTask(userID);
            statusCriteria = statusCriteria.and(requesterScopeCrit);
	}
        taskSqlImpl.setCriteria(statusCriteria);
        // The grouping, sort and range are set after getModifiedQuery, on the query that it
        // returns.
        taskSqlImpl = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
        List list = new ArrayList(1);
                list.add(Column.getColumn("AaaUser", "USER_ID"));

        // Grouping by owner id gives one count per owner.
        GroupByClause groupBy = new GroupByClause(list);
        taskSqlImpl.setGroupByClause(groupBy);
        // Sorting by the count, highest first, means the first five named rows are the busiest
        // owners.
        taskSqlImpl.addSortColumn(new SortColumn(openCount, false));
        Range range = new Range(0, -1); 
        taskSqlImpl.setRange(range);
       
        // A null model returns an empty list, with no total row.
        CVTableModel model = HdSelectQueryUtil.getInstance().getTableModel(taskSqlImpl);
        if(model!=null)
        {
            Locale locale = ResourcesUtil.getInstance().getLocale( ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int totalActive = 0, unAssignedActive = 0, othersActive = 0, size = 0;
        String ownerName = null;
        Integer activeCount = 0;
        int count = model.getRowCount();
        for(int i=0; i<count; i++)
        {
            // size counts every row, including the row with no owner, so an unassigned row near
            // the top takes one of the five places.
            size++;
            ownerName = (String) model.getValueAt(i, 1);
            activeCount = (Integer) model.getValueAt(i, 2);
            totalActive = totalActive + activeCount;
            // A null owner is the unassigned bucket; its count is kept apart and shown after
            // "Other".
            if(ownerName == null)
            {
                unAssignedActive = activeCount;
            }
            else if(size > 5 && !isFullReport)
            {
                othersActive = othersActive + activeCount;
            }
            else
            {
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER", ownerName);
                taskCountMap.put("ACTIVE", activeCount);
                taskList.add(taskCountMap);
            }
        }

        // Example: seven named rows in a partial report give five owner rows, one "Other" row
        // summing rows six and seven with OTHERS_AVAILABLE true, and the total.
        if(!isFullReport && othersActive > 0)
        {
            HashMap taskCountMap = new HashMap();
            taskCountMap.put("OWNER", bnd.getString("sdp.problem.actions.other"));
            taskCountMap.put("ACTIVE", othersActive);
            taskCountMap.put("OTHERS_AVAILABLE", true);
            taskList.add(taskCountMap);
        }
        // The unassigned row is added only when its count is above zero.
        if(unAssignedActive > 0)
        {
            HashMap taskCountMap = new HashMap();
            taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.unassigned"));
            taskCountMap.put("ACTIVE", unAssignedActive);
            taskList.add(taskCountMap);
        }
            // The total row is always last and sums every row, the unassigned and folded ones
            // included.
            HashMap taskCountMap = new HashMap();
            taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.total"));
            taskCountMap.put("ACTIVE", totalActive);
        taskList.add(taskCountMap);
        }
        
        // Empty when the model was null; otherwise it ends with the total row.
        return taskList;

    }
    /**
     * Turns the site preference into a criterion on TaskDetails.SITEID, or null when no site
     * filter applies.
     */
    protected Criteria getSiteCriteria(Long siteId)
    {
        Criteria siteCriteria = null;
        // Null, 0 and -2 give no criterion, meaning all sites.
        if (siteId != null && !(siteId.equals(0L) || siteId.equals(-2L))) // All site detected...
        {
                if (siteId.equals(-1L)) // Unspecified site detected
            {
                siteId = null;
            }
            // For -1 the id was set to null above, so this compares SITEID with null; any other id
            // is compared with its own value.
            siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), siteId, 0);
        }
            return siteCriteria;
     }
    /**
     * Builds a pie of pending problems grouped by priority, urgency or impact, as the user's
     * "PROBLEM-TYPE-VIEW" preference chooses. Each row has the max problem id, the group id, the
     * count, the definition id and the group name, in that order. Rows with a null group id show
     * the localized "n/a" text.
     */
    public Map getProblemByReportData(HttpServletRequest request) throws Exception
	{

		// The site comes from the request first, then from the dashboard preference, where "-2"
		// means all sites and is turned into null.
		String siteId = request.getParameter("site");
		if(siteId == null)
		{
			Long accountId =  WebClientUtil.getAccountId();
		    siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
		    if("-2".equals(siteId)){
		        siteId = null; 
		     }
			
		}
		// Admins are flagged to the site criterion builder through the SDAdmin role check.
		Criteria siteCriteria = com.adventnet.servicedesk.query.util.HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId , "Problem",ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
		
		// Any preference other than URGENCY or IMPACT keeps the priority table and its columns.
		String mod = "PRIORITY";
		String problemPreView = HdServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(),"PROBLEM-TYPE-VIEW");
		if(problemPreView!=null)
		{
			mod=problemPreView;
		}
		
		String tableName ="PriorityDefinition";
		String columnName ="PRIORITYNAME";
		String pkCol = "PRIORITYID";
		
		// Urgency and impact definitions keep their names in NAME, while priority uses
		// PRIORITYNAME.
		if(mod.equals("URGENCY"))
		{
			 tableName ="UrgencyDefinition";
			 columnName ="NAME";
			 pkCol = "URGENCYID";
		}
		else if(mod.equals("IMPACT"))
		{
			 tableName ="ImpactDefinition";
			 columnName ="NAME";
			 pkCol = "IMPACTID";
		}
		
		
		// Every non-grouped column is wrapped in max(), so each group returns one row.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
		// setColumnName after maximum() keeps the plain column name on the aggregate, and the
		// alias names the result column.
		Column col = Column.getColumn("Problem", "PROBLEMID").maximum();
		col.setColumnName("PROBLEMID");
		col.setColumnAlias("PROBLEMID");
		
		 Column colType = Column.getColumn("Problem", pkCol).maximum();
         colType.setColumnName(pkCol);
         colType.setColumnAlias(pkCol);
         Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
         colorCodePK.setColumnName(pkCol);
         colorCodePK.setColumnAlias(tableName + "." + pkCol);
	
		
		
		
		sql.addSelectColumn(col);
		// Impact is read through ProblemResolution, so the query joins Problem to
		// ProblemResolution and then to the impact definitions, grouping by the resolution's
		// impact id.
		if(mod.equals("IMPACT"))
		{
		    Column cc = Column.getColumn("ProblemResolution", pkCol).maximum();
		    cc.setColumnName(pkCol);
		    cc.setColumnAlias("ProblemResolution."+pkCol);
		    sql.addSelectColumn(cc);
			sql.addGroupByColumn(Column.getColumn("ProblemResolution", pkCol));
			sql.addJoin(new Join("Problem","ProblemResolution",new String[] {"PROBLEMID"},new String[] {"PROBLEMID"},1));
			sql.addJoin(new Join("ProblemResolution",tableName,new String[] {pkCol},new String[] {pkCol},1));
		}
		else
		{
			sql.addSelectColumn(colType);
			sql.addGroupByColumn(Column.getColumn("Problem", pkCol));
			sql.addJoin(new Join("Problem",tableName,new String[] {pkCol},new String[] {pkCol},1));
		}
		
		// The count sits in column 2, which the loop below reads as the slice value.
		sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID").count());
		sql.addSelectColumn(colorCodePK);
		Column col1 = Column.getColumn(tableName, columnName).maximum();
		col1.setColumnName(columnName);
		col1.setColumnAlias(tableName+"."+columnName);
		sql.addSelectColumn(col1);
		
		com.adventnet.servicedesk.query.util.HdSelectQueryUtil.getInstance();
		// Problem status must be one of the ids of the "pending" status type, ORed together.
		HashMap status = com.adventnet.servicedesk.query.util.HdSelectQueryUtil.getStatusByType("pending"); 
		Iterator iter = status.keySet().iterator(); 
		Criteria compCri = null; 
		while(iter.hasNext()) 
		{ 
			Long key = (Long)iter.next(); 
			Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, 0); 
			if(compCri != null){ 
				compCri = compCri.or(statCrit); 
			} 
			else{ 
				compCri = statCrit; 
			} 
		} 
		
		// The site criterion is ANDed to the status criterion only when one exists.
		Criteria finalCrit = compCri;
		if(siteCriteria!=null)
		{
			finalCrit = finalCrit.and(siteCriteria);
		}
		
		sql.setCriteria(finalCrit);
		// The model is limited by Range(0,100).
		sql.setRange(new Range(0,100));
		CVTableModelImpl impl = (CVTableModelImpl) com.adventnet.servicedesk.query.util.HdSelectQueryUtil.getInstance().getTableModel(sql);
		ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Column 1, the group id, decides whether column 4, the group name, is used as the label.
		for(int i = 0 ; i< impl.getTotalRecordsCount();i++)
		{
			// The bundle text has its "&#39;" entity replaced with a plain apostrophe before it is
			// used as a label.
			String disp = bnd.getString("sdp.common.na").replaceAll("&#39;", "'");
			if(impl.getValueAt(i,1) != null){
				disp = impl.getValueAt(i,4).toString();
			}
		
			PieDataProperties pdp = new PieDataProperties();
			pieDataProperties.add(pdp);
			pdp.value = impl.getValueAt(i,2).toString();
			pdp.label = disp;
		}
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties); 
        
        return chartProperties;
	}
    
    /**
     * Builds a pie of changes for one of three widgets, each with its own pair of preferences. The
     * time-period preference sets type (default this_week), and the view preference sets mod
     * (default CHANGETYPE). The time window goes through getCriteriaForCalendar on ChangeDetails,
     * and AccessTheChange builds the grouped model. For CHANGETYPE, labels come from the change
     * type definitions and colours from column 3; for other groupings the label is column 4.
     */
    public Map getChangeByReportData(HttpServletRequest request) throws Exception
    {
                      
                      String type = "this_week";
                      String mod = "CHANGETYPE";
                      AccessTheChange cmAcc = AccessTheChange.getInstance();
                      // The widget id comes from the request parameter, not the argument used in
                      // getChartData; a missing id leads to a null name, and equals() below throws
                      // NullPointerException.
                      String widgetId  = request.getParameter("widgetId");
                      String widGetName = DashBoardUtil.getInstance().getWidgetName(widgetId);
                      String prefName = null;
                      String prefTimeName = null;
                      // Any name other than the open or unapproved widget falls back to the
                      // general "CHANGE-TYPE" preferences.
                      if(widGetName.equals("OpenChangeByType"))
                      {
                    	  prefName="OPEN-CHANGE-TYPE-VIEW";
                    	  prefTimeName="OPEN-CHANGE-TYPE-TimePeriod-VIEW";
                      }
                      else if(widGetName.equals("UnapprovedChangeByType"))
                      {
                    	  prefName="UNAPPROVED-CHANGE-TYPE-VIEW";
                    	  prefTimeName="UNAPPROVED-CHANGE-TYPE-TimePeriod-VIEW";
                      }
                      else
                      {
                    	  prefName="CHANGE-TYPE-VIEW";
                    	  prefTimeName="CHANGE-TYPE-TimePeriod-VIEW";
                      }
                      //Get value from ChangeTypePreView
                      String changeTypePreView = HdServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(),prefTimeName);
                      // The time-period preference, read into changeTypePreView, decides the
                      // period key type.
                      if(changeTypePreView!=null)
                      {
                          type=changeTypePreView;
                      }
                      
                      //Get value from ChangeTimePeriodPreView
                      String changeTimePeriodPreView = HdServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(),prefName);
                      // The view preference, read into changeTimePeriodPreView, decides the
                      // grouping mod.
                      if(changeTimePeriodPreView!=null)
                      {
                          mod=changeTimePeriodPreView;
                      }
                      
                      // Maps change type id (Long) to display name, used for CHANGETYPE labels.
                      ReadOnlyMap changeTypes = (ReadOnlyMap) AccessTheChange.getAllChangeTypeDefinition();
                      
                      // The site parameter wins; otherwise the preference is used, and both "-2"
                      // and the text "null" become null.
                      String siteId = request.getParameter("site");
                      if(siteId == null)
                      {
                          Long accountId =  WebClientUtil.getAccountId();
                          siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
                          if("-2".equals(siteId) || "null".equals(siteId)){
                              siteId = null; 
                           }
                          
                      }
                      
                      Long fromTime=null;
                      Long toTime=null;
                      
                      // Period keys containing "nt_" run from today at 00:00:00 forward. "nt_7",
                      // "nt_15" and "nt_30" add that many days; any other "nt_" key leaves from
                      // and to equal.
                      if (type.indexOf("nt_") >=0 )
                      {
                          GregorianCalendar cal=new GregorianCalendar();
                          cal.set(Calendar.HOUR_OF_DAY,0);
                          cal.set(Calendar.MINUTE,0);
                          cal.set(Calendar.SECOND,0);
                          fromTime = new Long((cal.getTime()).getTime());
                          // Milliseconds are not cleared, so both bounds keep the current
                          // millisecond fraction.
                          if(type.equals("nt_7")){
                              cal.add(Calendar.DATE,7);
                          }
                          if(type.equals("nt_15")){
                              cal.add(Calendar.DATE,15);
                          }
                          if(type.equals("nt_30")){
                              cal.add(Calendar.DATE,30);
                          }
                          toTime = new Long((cal.getTime()).getTime());
                      }
                      else
                      {
                          // Other keys are resolved by DateTime into date1 and date2, in epoch
                          // milliseconds.
                          Hashtable from_to_times=DateTime.determine_From_To_Times(type);
                          fromTime= (Long)from_to_times.get("date1");
                          toTime = (Long)from_to_times.get("date2");
                      }
                      SDResourceBundle bnd = new SDResourceBundle(request);
                      
                      // The window becomes an overlap criterion on ChangeDetails scheduled start
                      // and end times.
                      Criteria crit = getCriteriaForCalendar(fromTime,toTime,"Change");
                      
                      // The grouping, period, criterion, site and widget name all go to
                      // AccessTheChange, which builds the model.
                      CVTableModelImpl impl = cmAcc.getCVModelForChart(mod, type, crit, siteId, widGetName);
                      ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
                      
                      // Non-type groupings take their label from column 4 when column 1 is
                      // non-null; the value is column 2.
                      if(!mod.equals("CHANGETYPE"))
                      {
   	                    for(int i = 0 ; i< impl.getTotalRecordsCount();i++)
   	                    {
   	                            PieDataProperties pdp = new PieDataProperties();
   	                            String disp = bnd.getString("sdp.common.na");
   	                            if(impl.getValueAt(i,1) != null){
   	                                    disp = impl.getValueAt(i,4).toString();
   	                            }
   	                            pdp.value = impl.getValueAt(i,2).toString();
   	                            pdp.label = disp;
   	                            pieDataProperties.add(pdp);
   	                    }
                      }
                      else
                      {
                    	  for(int i = 0 ; i< impl.getTotalRecordsCount();i++)
                          {
                                  PieDataProperties pdp = new PieDataProperties();
                                  String disp = bnd.getString("sdp.common.na");
                                  String color = "#cccccc";
                                  
                                  // A missing or blank colour in column 3 falls back to "#cccccc".
                                  if(impl.getValueAt(i,3) != null && !"".equals(impl.getValueAt(i,3).toString().trim())){
                                      
                                      color = (String)impl.getValueAt(i,3);
                                  }
                                  if(impl.getValueAt(i,1) != null){
                                	  
                                      // The label is looked up by the Long of column 1's text; an
                                      // id missing from the definitions gives a null label.
                                      disp = (String) changeTypes.get(new Long(impl.getValueAt(i,1).toString()));
                                  }
                                  pdp.value = impl.getValueAt(i,2).toString();
                                  pdp.label = disp;
                                  pdp.color =color;
                                  pieDataProperties.add(pdp);
                          }
                      }
                      
                Map chartProperties = new LinkedHashMap();
                chartProperties.put("pieDataProperties", pieDataProperties); 
                
                return chartProperties;
    }
    
    /**
     * Builds a change-type pie for the TIMEPERIOD parameter (default this_week) and the site
     * parameter. The period is resolved through DateTime and getCriteriaForCalendar; labels come
     * from the change type definitions and colours from column 3.
     */
    private Map getChangeTypeChartData(HttpServletRequest request)throws Exception{
        
        String type = "this_week";
        // The request parameter alone sets the period here; no preference is read.
        if(request.getParameter("TIMEPERIOD")!=null)
        {
            type=request.getParameter("TIMEPERIOD");
        }

        Hashtable from_to_times=DateTime.determine_From_To_Times(type);
        Long fromTime = (Long)from_to_times.get("date1");
        Long toTime = (Long)from_to_times.get("date2");
        Criteria crit = getCriteriaForCalendar(fromTime, toTime, "Change");
		
        String siteId = request.getParameter("site");
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The site parameter is passed as given, and null is not replaced by a preference.
        CVTableModelImpl impl = (CVTableModelImpl) AccessTheChange.getInstance().getCVModelForChangeTypeChart(crit, siteId);
        ReadOnlyMap changeTypes =AccessTheChange.getAllChangeTypeDefinition();
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
        for(int i = 0 ; i< impl.getTotalRecordsCount();i++)
        {
                PieDataProperties pdp = new PieDataProperties();
                String disp = bnd.getString("sdp.common.na");
                String color = "#cccccc";
                // Unlike getChangeByReportData, a blank colour is used as-is; only null falls back
                // to "#cccccc".
                if(impl.getValueAt(i,3) != null){
                    color =(String) impl.getValueAt(i,3);
                }
                if(impl.getValueAt(i,1) != null){
                    disp = (String) changeTypes.get(new Long(impl.getValueAt(i,1).toString()));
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
     * Builds a window criterion on a start and end column. Three alternatives, each bounding the
     * start and end columns against one or both window edges, are ORed together. Both columns are
     * then compared against 0. The long parameters mean a caller passing a null Long throws
     * NullPointerException on unboxing.
     */
    public Criteria getCriteriaForCalendar(long startTime, long endTime,String module) {
		String startColumn = "SCHEDULEDSTARTTIME";
		String endColumn = "SCHEDULEDENDTIME";
		String tableName = "TaskDetails";
		// "Request" uses WorkOrder created and due-by times, "Change" uses ChangeDetails scheduled
		// times, and any other module keeps TaskDetails scheduled times.
		if("Request".equals(module)){
			startColumn = "CREATEDTIME";
			endColumn = "DUEBYTIME";
			tableName = "WorkOrder";
		}
		if("Change".equals(module)){
			startColumn = "SCHEDULEDSTARTTIME";
			endColumn = "SCHEDULEDENDTIME";
			tableName = "ChangeDetails";
		}
		// The first alternative compares the start column with startTime and the end column with
		// endTime.
		Criteria startCrit= new Criteria(Column.getColumn(tableName, startColumn), new Long(startTime), 4);
		Criteria endCrit= new Criteria(Column.getColumn(tableName, endColumn),  new Long(endTime), 6);
		Criteria baseCrit = startCrit.and(endCrit);
		
		Criteria spanCrit1 = new Criteria(Column.getColumn(tableName, endColumn), new Long(endTime),4);
		Criteria spanCrit2 = new Criteria(Column.getColumn(tableName, startColumn), new Long(endTime), 6);
		Criteria baseCrit1 = spanCrit1.and(spanCrit2);
		
		Criteria spanCrit3 = new Criteria(Column.getColumn(tableName, endColumn),  new Long(startTime), 4);
		Criteria spanCrit4 = new Criteria(Column.getColumn(tableName, startColumn), new Long(startTime), 6);
		Criteria baseCrit2 = spanCrit3.and(spanCrit4);
		// The second alternative tests both columns against endTime, the third both against
		// startTime; any one of the three selects the row.
		Criteria reqCrit = baseCrit.or(baseCrit1).or(baseCrit2);
		
		// Both columns are compared against 0 with the same comparator, and that test is ANDed to
		// the whole OR.
		Criteria nullCrit = new Criteria(Column.getColumn(tableName, startColumn),Integer.valueOf("0"), 5);
		Criteria nullCrit1 = new Criteria(Column.getColumn(tableName, endColumn), Integer.valueOf("0"), 5);
		reqCrit = reqCrit.and(nullCrit.and(nullCrit1));
		return reqCrit;
	}
    
    
    /**
     * @param request
     * @return Map which contains the stacked chart data for the request summary
     * @throws Exception
     */
    private Map getChartPropertiesForReqSummary(HttpServletRequest request)throws Exception{
        // Builds a stacked chart of inbound, completed and overdue requests per bucket. Buckets
        // are single days, or seven days for month types, and each bucket adds one COUNT(CASE)
        // column to each of three queries, so each query returns one row. The dashboard site
        // preference and the INBOUND-TYPE preference (default last_week) pick the scope and the
        // period.
        Map chartProperties = new LinkedHashMap();
        
        Map siteHash = null;
        Long userAccountId = WebClientUtil.getAccountId();
        // With no site preference, admins and unrestricted users get "0" and everyone else gets
        // "-2"; the branches below give the two values different site filters.
        String siteId = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"DASHBOARD-SITE");
        if(siteId == null || "null".equals(siteId)){
        	    siteId ="-2";
        	    if(request.isUserInRole("SDAdmin") || !ServiceDeskUtil.getInstance().isRestrictedAccess())
        	    {
        	        siteId ="0";
        	    }
	}
        
        // The period key comes only from the preference; the request parameter is not read here.
        String type = "last_week";
        String  fromPref = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"INBOUND-TYPE");
		if(fromPref != null) {
			type = fromPref;
		}
        SDResourceBundle bundle = new SDResourceBundle(request);
        Map from_to_times = com.adventnet.servicedesk.common.DateTime.determine_From_To_Times(type);
        Long fromTime = (Long) from_to_times.get("date1");
        Long toTime = (Long) from_to_times.get("date2");
        int cnt=1;
        
        // Month types use seven-day buckets; every other period uses one-day buckets.
        int dayCount = 1;
        if(type.equals("this_month") || type.equals("last_month")) {
                dayCount = 7;
        }
        
        // The three queries share the same joins and site, queue and role criteria, but filter on
        // different time columns: CREATEDTIME, COMPLETEDTIME and DUEBYTIME.
        SelectQueryImpl requestDateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        SelectQueryImpl requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        SelectQueryImpl overdueCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Long weekStartTime = fromTime;
        Criteria requestDateCriteria = null;
        Criteria requestCompCriteria =null;
        Criteria overdueCompCriteria = null;
        GregorianCalendar monthCal = new GregorianCalendar();
        monthCal.setTimeInMillis(weekStartTime);
        
        String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
        int x = new Integer(weekStartDay)+1 ;
        monthCal.setFirstDayOfWeek(x);
        // An AtomicInteger holds the bucket counter because the anonymous transformers below
        // capture it and need a final reference. After N buckets it holds N+1, so the transformers
        // read columns 1 to N.
        final AtomicInteger colCount = new AtomicInteger(1);
        
        
        // Each pass covers the bucket from weekStartTime to weekEndTime-1 and adds the three count
        // columns for it.
        while (weekStartTime < toTime)
        {
	        monthCal.setTimeInMillis(weekStartTime);
	        
	        // The user's time zone is looked up on every pass; if the lookup fails or returns
	        // null, the default zone stays.
	        String timeZone = null;
	        try {
	    		timeZone = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	if(timeZone!=null){
	    		monthCal.setTimeZone(TimeZone.getTimeZone(timeZone));
	    	}
	        
	        // For day buckets the label index is the day of the week of the bucket start (1 is
	        // Sunday); for seven-day buckets it is the bucket's running number, so labels read
	        // "Week1", "Week2" and so on.
	        cnt=monthCal.get(Calendar.DAY_OF_WEEK);
	        if(dayCount>1){
	            cnt=colCount.intValue();
	        }
	        
	        // Adding calendar days, not a fixed number of milliseconds, keeps buckets on local
	        // midnight, so a bucket over a daylight-saving change lasts 23 or 25 hours.
	        monthCal.add(Calendar.DATE, dayCount);
	        long weekEndTime = monthCal.getTimeInMillis();
	        // The last bucket is clipped to the end of the period.
	        if(weekEndTime > toTime)
	        {
	            weekEndTime = toTime;
	        }
	        //Get Inbound data
	        CaseExpression date_Expr = new CaseExpression(getColumnName(type, cnt, bundle));
	        // A request counts in this bucket when CREATEDTIME falls between weekStartTime and
	        // weekEndTime-1, so a request created exactly at weekEndTime counts in the next
	        // bucket.
	        Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4 );
	        requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), (weekEndTime-1) , 6 ));
	        date_Expr.addWhen(requestDate_Crit,new Integer(1));
	       
	        // COUNT over a CASE with no ELSE counts only the rows that match, because non-matching
	        // rows give NULL.
	        Column requestDateColumn = Column.createFunction("COUNT", date_Expr);
	        requestDateColumn.setColumnName("CREATEDTIME");
	        requestDateColumn.setType(1);
	        // The bucket label is the column alias; the transformer reads it back through
	        // getColumnName and uses it as the x-axis category.
	        requestDateColumn.setColumnAlias(getColumnName(type , cnt , bundle));
	        requestDateColumn.setTableAlias("WORKORDER");
	        //Get Completed data
	        CaseExpression complete_Expr = new CaseExpression(getColumnName(type, cnt, bundle));
	        // The completed series uses the same bucket bounds on COMPLETEDTIME.
	        Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), weekStartTime, 4 );
	        requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), (weekEndTime-1) , 6 ));
	        complete_Expr.addWhen(requestComp_Crit,new Integer(1));
	       
	        Column requestCompColumn = Column.createFunction("COUNT", complete_Expr);
	        requestCompColumn.setColumnName("COMPLETEDTIME");
	        requestCompColumn.setType(1);
	        requestCompColumn.setColumnAlias(getColumnName(type , cnt , bundle));
	        requestCompColumn.setTableAlias("WORKORDER");
	        //Get Overdue data
	        CaseExpression overDue_Expr = new CaseExpression(getColumnName(type, cnt, bundle));
	        // The overdue series buckets on DUEBYTIME; its query also requires
	        // WorkOrderStates.ISOVERDUE.
	        Criteria requestoverDue_Crit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), weekStartTime, 4 );
	        requestoverDue_Crit = requestoverDue_Crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), (weekEndTime-1) , 6 ));
	        overDue_Expr.addWhen(requestoverDue_Crit,new Integer(1));
	        
	        Column requestoverDueColumn = Column.createFunction("COUNT", overDue_Expr);
	        requestoverDueColumn.setColumnName("DUEBYTIME");
	        requestoverDueColumn.setType(1);
	        requestoverDueColumn.setColumnAlias(getColumnName(type , cnt , bundle));
	        requestoverDueColumn.setTableAlias("WORKORDER");
	        
	        requestDateQry.addSelectColumn(requestDateColumn);
	        requestCompQry.addSelectColumn(requestCompColumn);
	        overdueCompQry.addSelectColumn(requestoverDueColumn);
	        // The next bucket starts where this one ended, so the buckets have no gap and no
	        // overlap.
	        weekStartTime = weekEndTime;
	        
	        // The counter moves on after every bucket and ends one above the bucket count.
	        colCount.incrementAndGet();
	    }
        
        
        // Both joins are added to all three queries: states for ISOVERDUE and queue for the
        // support-group criterion.
        Join join = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        Join join1 = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        // Every query is limited to rows with ISPARENT true.
        Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),new Boolean("true"), 0);
        //Create Query for INBOUND and OUTBOUND
        requestDateQry.addJoin(join);
        // The inbound query also needs CREATEDTIME inside the whole period, so rows outside every
        // bucket are not scanned.
        requestDateQry.addJoin(join1);
        Criteria createdTimeCrit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6 );
        createdTimeCrit = createdTimeCrit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME") , fromTime, 4 ));
        // The period bounds and the parent flag make up the base inbound criterion.
        requestDateCriteria = createdTimeCrit.and(isparent_crit);
        //OutBound Criteria
        requestCompQry.addJoin(join);
        requestCompQry.addJoin(join1);
        Criteria completedTImeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), toTime, 6 );
        completedTImeCrit = completedTImeCrit.and(new Criteria(Column.getColumn("WorkOrder","COMPLETEDTIME"), fromTime, 4 ));
        // The completed base criterion bounds COMPLETEDTIME to the period.
        requestCompCriteria = completedTImeCrit.and(isparent_crit);
        //OverDue Criteria
        overdueCompQry.addJoin(join);
        overdueCompQry.addJoin(join1);
        Criteria isoverDue_crit = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),new Boolean(true), 0);
        Criteria dueByTimeCrit = new Criteria(Column.getColumn("WorkOrder" , "DUEBYTIME"), toTime, 6 );
        dueByTimeCrit = dueByTimeCrit.and(new Criteria(Column.getColumn("WorkOrder","DUEBYTIME"), fromTime, 4 ));
        // The overdue base criterion bounds DUEBYTIME to the period and requires ISOVERDUE true.
        overdueCompCriteria = dueByTimeCrit.and(isoverDue_crit.and(isparent_crit));
        
        // The support-group criterion can be null; it is ANDed to all three at the end.
        Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        
        // Requesters skip every site filter and role restriction; instead, their requester scope
        // is ANDed into the support-group criterion, or replaces it when that is null.
        if(UserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())) {
        	Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            if(requesterScopedCrit != null && dashboardQueueCrit != null) {
            	dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            } else if(requesterScopedCrit != null) {
            	dashboardQueueCrit = requesterScopedCrit;
            }
        } else {
            if(siteId != null ){
                // "-1" limits all three queries to requests whose SITEID is null.
                if(siteId.equals("-1")){
                    Criteria site_crit = new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0);
                    requestDateCriteria = requestDateCriteria.and(site_crit);
                    requestCompCriteria = requestCompCriteria.and(site_crit);
                    overdueCompCriteria=overdueCompCriteria.and(site_crit);
                }
                else if(siteId.equals("-2")){
                	ServiceDeskUtil.getInstance();
                    // Under an MSP license, "-2" limits the site to the sites of the MSP account
                    // held in the thread-local under "1", for this user.
                    if(ServiceDeskUtil.isMSPLicense()){
                        siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String) MSPThreadLocal.get().get("1")),ServiceDeskUtil.getInstance().getUserId());
                        ArrayList<Long> site_Ids = new ArrayList<Long>();
                        Iterator it = siteHash.keySet().iterator();
                        while(it.hasNext()){
                            site_Ids.add((Long) it.next());
                        }
                        // With sites found, the site ids go into a list criterion; users with the
                        // "ViewRequestsNotInAnySite" role also see requests with a null SITEID.
                        if(site_Ids.size() > 0){
                            // The role check decides whether requests without a site are ORed into
                            // the list.
                            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                               
                               Criteria site_crit1 = new Criteria( Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8);
                               site_crit1 = site_crit1.or(new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0));
                               requestDateCriteria = requestDateCriteria.and(site_crit1);
                               requestCompCriteria = requestCompCriteria.and(site_crit1);
                               overdueCompCriteria = overdueCompCriteria.and(site_crit1);
                            }
                            else{ 
                                Criteria site_crit2 = new Criteria( Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8); 
                                requestDateCriteria = requestDateCriteria.and(site_crit2);
                                requestCompCriteria = requestCompCriteria.and(site_crit2);
                                overdueCompCriteria=overdueCompCriteria.and(site_crit2);
                            }
                        }
                        else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                            // With no sites found, that role limits the queries to requests
                            // without a site; without the role, no site filter is added.
                            Criteria site_crit2 = new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0);
                            requestDateCriteria = requestDateCriteria.and(site_crit2);
                            requestCompCriteria = requestCompCriteria.and(site_crit2);
                            overdueCompCriteria=overdueCompCriteria.and(site_crit2);
                        }   
                     }
                  else{
                	  // Without an MSP license, "-2" uses the user's own site criterion, unless
                	  // the user holds ViewScopedReq or ViewQueueReq, in which case site_crit
                	  // stays null.
                	  Criteria site_crit=null;
                	  Long userId = ServiceDeskUtil.getInstance().getUserId();
                	  // Either role skips building the user's site criterion.
                	  if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)){
                		  site_crit=HdSelectQueryUtil.getInstance().getSiteCriteria(userId,"WorkOrder","SITEID");
                	  }  
                   requestDateCriteria=requestDateCriteria.and(site_crit);
                   requestCompCriteria = requestCompCriteria.and(site_crit);
                   overdueCompCriteria=overdueCompCriteria.and(site_crit);
                  }
              }
              else if(siteId.equals("0")){
                   // "0" adds a site filter only under an MSP license with a nonzero account in
                   // the thread-local; otherwise no site filter applies.
                   if(ServiceDeskUtil.isMSPLicense()){
                        Long mspAccountId = new Long((String) MSPThreadLocal.get().get("1"));
                        // Account 0 means no account filter, so every site is included.
                        if(mspAccountId.longValue() != 0){
                            siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId,ServiceDeskUtil.getInstance().getUserId());
                            ArrayList<Long> site_Ids = new ArrayList<Long>();
                            Iterator it = siteHash.keySet().iterator();
                            while(it.hasNext()){
                                site_Ids.add((Long) it.next());
                            }
                            if(site_Ids.size() > 0){
                                Criteria site_crit3 = new Criteria( Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8);
                                requestDateCriteria = requestDateCriteria.and(site_crit3);
                                requestCompCriteria = requestCompCriteria.and(site_crit3);
                                overdueCompCriteria=overdueCompCriteria.and(site_crit3);
                            }
                        }
                   }
              }
              else{
                   // Any other value is taken as a single site id and compared with SITEID as a
                   // string.
                   Criteria site_crit4 = new Criteria( Column.getColumn("WorkOrder","SITEID"), siteId, 0);
                   requestDateCriteria = requestDateCriteria.and(site_crit4);
                   requestCompCriteria = requestCompCriteria.and(site_crit4);
                   overdueCompCriteria=overdueCompCriteria.and(site_crit4);
              }
            }
            // Restricted-access users also get the role restriction on each criterion; requesters
            // never reach this, being handled in the branch above.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                requestDateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateCriteria,false);
                requestCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria,false);
                overdueCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompCriteria,false);
            }
        }
        // The support-group or requester criterion goes on all three queries after the site rules.
        requestDateCriteria = requestDateCriteria.and(dashboardQueueCrit);
        requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
        overdueCompCriteria = overdueCompCriteria.and(dashboardQueueCrit);
        
        requestDateQry.setCriteria(requestDateCriteria);
        requestCompQry.setCriteria(requestCompCriteria);
        overdueCompQry.setCriteria(overdueCompCriteria);
        // The dashboard request rules and the MDH helpdesk criteria are applied to each query
        // before it is turned into SQL.
        HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(requestDateQry);
        HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(requestCompQry);
        HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(overdueCompQry);
        // MDHSettings updates the helpdesk criteria on each query after the dashboard request
        // rules.
        MDHSettings.getInstance().updateHelpdeskCriteria(requestDateQry);
        MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
        MDHSettings.getInstance().updateHelpdeskCriteria(overdueCompQry);
        
        // The queries are run from their SQL strings, through the string overload of execQuery.
        String requestDateQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(requestDateQry);
        String requestCompQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(requestCompQry);
        String overdueCompQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(overdueCompQry);
      
        // The stacked chart takes the asset dashboard's colour map for its series colours.
        StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(AssetDashboardUtil.getInstance().getUnmodifiableColorCodeMap());
	
		try
	    {
			// Each transformer expects one row. It collects the value and column label of columns
			// 1 to N and sums the counts through their string form; a null count would throw
			// NumberFormatException. No row leaves the map without "count", and the get("count")
			// below then throws, so the chart comes back empty.
			HashMap requestDateMap = (HashMap) SDQueryExecutor.execQuery(requestDateQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
		    {
		        public HashMap transform(DataSet ds) throws SQLException
		        {
		        	HashMap hMap = new HashMap();
		        	
		        	ArrayList inboundList = new ArrayList();
		        	ArrayList inboundListCN = new ArrayList();
		        	Integer count = Integer.valueOf("0");
		        	// The keys are put inside the loop, so they exist only when a row is read.
		        	while (ds.next())
					{
		        		// colCount is read after the bucket loop, so it equals the bucket count
		        		// plus one.
		        		for (int i = 1; i < colCount.intValue(); i++)
						{
		        			inboundList.add(ds.getValue(i));
		        			inboundListCN.add(ds.getColumnName(i));
		        			// Parsing the text form of each count to Integer gives the total shown
		        			// in the legend.
		        			count = count + new Integer(ds.getString(i));
						}
						hMap.put("inbound", inboundList);
						hMap.put("inboundCN", inboundListCN);
						hMap.put("count",count);
					}
					return hMap;
			
				}
		    });
		    
			HashMap requestCompMap = (HashMap) SDQueryExecutor.execQuery(requestCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
		    {
		        public HashMap transform(DataSet ds) throws SQLException
		        {
		        	HashMap hMap = new HashMap();
		        	
		        	ArrayList completedList = new ArrayList();
		        	ArrayList completedListCN = new ArrayList();
		        	Integer count1 = Integer.valueOf("0");
		        	while (ds.next())
					{
		        		for (int i = 1; i < colCount.intValue(); i++)
						{
		        			
		        			completedList.add(ds.getValue(i));
		        			completedListCN.add(ds.getColumnName(i));
		        			count1 = count1 + new Integer(ds.getString(i));
						}
							hMap.put("completed", completedList);
			        		hMap.put("completedCN", completedListCN);
			        		hMap.put("count1",count1);
		        	
					}
					return hMap;
			
				}
		    });
			
			HashMap overdueCompMap = (HashMap) SDQueryExecutor.execQuery(overdueCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
		    {
		        public HashMap transform(DataSet ds) throws SQLException
		        {
		        	HashMap hMap = new HashMap();
		        	
		        	ArrayList overDueList = new ArrayList();
		        	ArrayList overDueListCN = new ArrayList();
		        	Integer count2 = Integer.valueOf("0");
		        	while (ds.next())
					{
		        		for (int i = 1; i < colCount.intValue(); i++)
						{
		        			
		        			overDueList.add(ds.getValue(i));
		        			overDueListCN.add(ds.getColumnName(i));
		        			count2 = count2 + new Integer(ds.getString(i));
						}
							hMap.put("overDue", overDueList);
			        		hMap.put("overDueCN", overDueListCN);
			        		hMap.put("count2",count2);
		        	
					}
					return hMap;
			
				}
		    });
			
			// The three lists are read in parallel by index, so they must have the same length;
			// the bucket loop added the same columns to all three queries.
			ArrayList inboundList = (ArrayList)requestDateMap.get("inbound");
			ArrayList inboundListCN = (ArrayList)requestDateMap.get("inboundCN");
			// The totals become part of the legend names, for example "Inbound ( 42 )".
			String count = requestDateMap.get("count").toString();
			
			ArrayList completedList = (ArrayList)requestCompMap.get("completed");
			ArrayList completedListCN = (ArrayList)requestCompMap.get("completedCN");
			String count1 = requestCompMap.get("count1").toString();
			
			ArrayList overDueList = (ArrayList)overdueCompMap.get("overDue");
			ArrayList overDueListCN = (ArrayList)overdueCompMap.get("overDueCN");
			String count2 = overdueCompMap.get("count2").toString();
			
			String overDueKey = "OverDue";
			String completedKey = "Completed";
			String inboundKey = "Inbound";
		
			// The "&#39;" entity in each bundle label is replaced with an apostrophe before the
			// total is appended.
			String overDueDisplayName = bundle.getString("sdp.reports.reportHome.overdue").replaceAll("&#39;", "'") + " ( "+ count2 + " )";
			String inboundDisplayName = bundle.getString("sdp.reports.reportHome.inbound").replaceAll("&#39;", "'") + " ( "+ count + " )";
			String completedDisplayName = bundle.getString("sdp.reports.reportHome.completed").replaceAll("&#39;", "'") + " ( "+ count1 + " )";
		
			// For each bucket, overdue, inbound and completed values are added under the bucket's
			// label; convertTOLocale gives the shown category name.
			for (int i = 0; i < inboundList.size(); i++) 
			{
				String xAxisCategoryName = (String)overDueListCN.get(i);
				// The x-axis key is the column label, and each series has no link (null).
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), overDueKey, overDueDisplayName, (Number)overDueList.get(i), null);
			
			    xAxisCategoryName = (String)inboundListCN.get(i);
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), inboundKey, inboundDisplayName, (Number)inboundList.get(i), null);
			
				xAxisCategoryName = (String)completedListCN.get(i);
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), completedKey, completedDisplayName, (Number)completedList.get(i), null);
		
			}
		}
	    catch (Exception e)
	    {
	    	// Any failure in running or reading the queries is printed, and the chart is returned
	    	// with whatever data was added.
	    	e.printStackTrace();
	    }
        chartProperties.put("StackedDataProperties", stackedProp);
        
        return chartProperties;
    }
    
    /**
     * Builds a stacked chart of created, resolved and backlog requests per bucket. Request
     * parameters for site and type are saved as user preferences; otherwise the stored preferences
     * are used. The period is clipped to the end of today. Buckets are days, seven-day blocks for
     * month types, or calendar months for year types. The backlog series counts open requests at
     * each bucket's end, and every entry gets a drill-down link built from day-of-year offsets.
     */
    private Map getChartPropertiesForRequestInflow(HttpServletRequest request) throws Exception{
        String siteId=null;
        Map siteHash = null;
        Long userAccountId = WebClientUtil.getAccountId();
        // Month lengths for a non-leap year, indexed from January; the bucket loop sets February
        // to 29 in a leap year, and the link loop reads the same array.
        int[] monthDaysCount = {31,28,31,30,31,30,31,31,30,31,30,31};
        // A site parameter other than the text "null" is used and saved as the dashboard site
        // preference, so later dashboard calls see it too.
        if(request.getParameter("site")!=null && !"null".equals(request.getParameter("site")))
        {
        	siteId = request.getParameter("site");
        	// Saving the preference here also changes the site seen by the other dashboard
        	// builders that read "DASHBOARD-SITE".
        	ServiceDeskUtil.getInstance().setUserPreference(userAccountId,"DASHBOARD-SITE",siteId);
        }
        else
        {
        	siteId = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"DASHBOARD-SITE");
   	    	if(siteId == null || "null".equals(siteId)){
   	    	    siteId ="-2";
   	    	    if(request.isUserInRole("SDAdmin") || !ServiceDeskUtil.getInstance().isRestrictedAccess())
                            {
                                siteId ="0";
                            }
   	    	}
        }
        
        String type = "last_week";
        // A type parameter is used and saved as the "INFLOW-TYPE" preference; without one, the
        // stored preference or last_week applies.
        if(request.getParameter("type")!=null)
        {
        	type = request.getParameter("type");
        	// The saved period is read back by later inflow calls that arrive without a type
        	// parameter.
        	ServiceDeskUtil.getInstance().setUserPreference(userAccountId,"INFLOW-TYPE",type);
        }
        else
        {
	        String  fromPref = ServiceDeskUtil.getInstance().getUserPreference(userAccountId,"INFLOW-TYPE");
			if(fromPref != null) {
				type = fromPref;
			}
        }
        SDResourceBundle bundle = new SDResourceBundle(request);
        Map from_to_times = com.adventnet.servicedesk.common.DateTime.determine_From_To_Times(type);
        Long fromTime = (Long) from_to_times.get("date1");
        Long toTime = (Long) from_to_times.get("date2");
        
        //Clip toTime to the end of the current day
        GregorianCalendar currentDay = new GregorianCalendar();
    	// Sets today to 23:59:59 with the current milliseconds and uses it as the end when the
    	// period ends later, so no future buckets are drawn.
    	currentDay.set(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
    	if(currentDay.getTimeInMillis() < toTime)
    	{
    		toTime = currentDay.getTimeInMillis();
    	}
        
        int cnt=1;
        
        // Month and year types start with seven-day buckets; for year types the loop replaces this
        // with each month's length.
        int dayCount = 1;
        if(type.endsWith("month") || type.endsWith("year")) {
                dayCount = 7;
        }
        
        SelectQueryImpl requestCreateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        SelectQueryImpl requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        SelectQueryImpl CarryForwardCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Long weekStartTime = fromTime;
        Criteria requestCreateCriteria = null;
        Criteria requestCompCriteria =null;
        Criteria carryForwardCriteria = null;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(weekStartTime);
        // Weeks here start on Sunday, not on the configured week start that the summary chart
        // uses.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        final AtomicInteger colCount = new AtomicInteger(1);
        
    
        
        while (weekStartTime < toTime)
        {
        	cal.setTimeInMillis(weekStartTime);
        	String timeZone = null;
	        try {
	    		timeZone = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	if(timeZone!=null){
	    	    cal.setTimeZone(TimeZone.getTimeZone(timeZone));
	    	}
        	cnt=cal.get(Calendar.DAY_OF_WEEK);
	        // last_7_days and last_30_days, like month and year types, take their label index from
	        // the running column number, not the weekday.
	        if(type.equals("last_7_days") || type.equals("last_30_days") || dayCount>1){
	            cnt=colCount.intValue();
	        }
	        // Year buckets take the length of month number cnt, so the period must start in
	        // January: bucket 1 is 31 days, bucket 2 is 28, and so on.
	        if(type.endsWith("year")) {
	        	dayCount = monthDaysCount[cnt-1];
	        	
	        	// For February in a leap year, the bucket gets 29 days and the array is updated
	        	// too, so the link loop later uses 29. Example: a 2024 period gives a February
	        	// bucket from February 1 to March 1.
	        	if(cnt == 2 && cal.isLeapYear(cal.get(Calendar.YEAR))) {		//To handle February having 29 days in a leap year
	        		dayCount++;
	        		monthDaysCount[cnt - 1] = dayCount;
	        	}
	        }
	        
	        // Calendar days are added, so each bucket starts at the same local time of day.
	        cal.add(Calendar.DATE, dayCount);
	        long weekEndTime = cal.getTimeInMillis();
	        if(weekEndTime > toTime)
	        {
	            weekEndTime = toTime;
	        }
	        String displayColumnExpression = null;
	        // The rolling-day periods label each bucket with the user-formatted start date; the
	        // others use getColumnName.
	        if("last_7_days".equals(type) || "last_30_days".equals(type)) {
	        	GregorianCalendar date = new GregorianCalendar();
	        	date.setTimeInMillis(weekStartTime);
	        	ServiceDeskUtil.getInstance();
	        	// getDateAsString formats the bucket start for this user; the result becomes the
	        	// column alias and the x-axis category.
	        	displayColumnExpression = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), weekStartTime, null, true);
	        } else {
	        	displayColumnExpression = getColumnName(type, cnt, bundle);
	        }
	         
	        //Column Values for Created Requests
	        CaseExpression date_Expr = new CaseExpression(displayColumnExpression);
	        Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4 );
	        requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), (weekEndTime-1) , 6 ));
	        date_Expr.addWhen(requestDate_Crit,new Integer(1));
	       
	        Column requestDateColumn = Column.createFunction("COUNT", date_Expr);
	        requestDateColumn.setColumnName("CREATEDTIME");
	        requestDateColumn.setType(1);
	        requestDateColumn.setColumnAlias(displayColumnExpression);
	        requestDateColumn.setTableAlias("WORKORDER");
	        //Get Completed data
	        CaseExpression complete_Expr = new CaseExpression(displayColumnExpression);
	        // The completed series buckets on RESOLVEDTIME, not COMPLETEDTIME as in the summary
	        // chart.
	        Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekStartTime, 4 );
	        requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), (weekEndTime-1) , 6 ));
	        complete_Expr.addWhen(requestComp_Crit,new Integer(1));
	       
	        Column requestCompColumn = Column.createFunction("COUNT", complete_Expr);
	        requestCompColumn.setColumnName("RESOLVEDTIME");
	        requestCompColumn.setType(1);
	        requestCompColumn.setColumnAlias(displayColumnExpression);
	        requestCompColumn.setTableAlias("WORKORDER");
	        
	        //Carry forward calculation
	        CaseExpression carryForward_Expr = new CaseExpression(displayColumnExpression);
	        // The backlog count for a bucket compares CREATEDTIME with the bucket end, and
	        // RESOLVEDTIME with the same end or against 0, so each column gives the open requests
	        // as of that bucket's end.
	        Criteria carryForward_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime, 7);
	        carryForward_Crit = carryForward_Crit.and(	new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime, 4)
	        											.or(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), Integer.valueOf("0"), 0)));
	        carryForward_Expr.addWhen(carryForward_Crit, new Integer(1));
	        Column requestCarryForwardColumn = Column.createFunction("COUNT", carryForward_Expr);
	        requestCarryForwardColumn.setColumnName("CREATEDTIME");
	        requestCarryForwardColumn.setType(1);
	        requestCarryForwardColumn.setColumnAlias(displayColumnExpression);
	        requestCarryForwardColumn.setTableAlias("WORKORDER");
	        
	        requestCreateQry.addSelectColumn(requestDateColumn);
	        requestCompQry.addSelectColumn(requestCompColumn);
	        CarryForwardCompQry.addSelectColumn(requestCarryForwardColumn);
	        
	        weekStartTime = weekEndTime;
	        
	        colCount.incrementAndGet();
	    }
        
        
        Join join = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        Join join1 = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),new Boolean("true"), 0);
        //Created Criteria
        requestCreateQry.addJoin(join);
        requestCreateQry.addJoin(join1);
        Criteria createdTimeCrit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6 );
        createdTimeCrit = createdTimeCrit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME") , fromTime, 4 ));
        requestCreateCriteria = createdTimeCrit.and(isparent_crit);
        //Completed Criteria
        requestCompQry.addJoin(join);
        requestCompQry.addJoin(join1);
        Criteria completedTImeCrit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime, 6 );
        completedTImeCrit = completedTImeCrit.and(new Criteria(Column.getColumn("WorkOrder","RESOLVEDTIME"), fromTime, 4 ));
        requestCompCriteria = completedTImeCrit.and(isparent_crit);
        //Backlogs Criteria
        CarryForwardCompQry.addJoin(join);
        CarryForwardCompQry.addJoin(join1);
        // The backlog query has no period criterion, only the parent flag plus the site, role and
        // queue criteria added below.
        carryForwardCriteria = isparent_crit;
        
        // The site, requester and role rules below match those in getChartPropertiesForReqSummary,
        // applied to the created, resolved and backlog criteria.
        Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        
        if(UserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())) {
        	Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            if(requesterScopedCrit != null && dashboardQueueCrit != null) {
            	dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            } else if(requesterScopedCrit != null) {
            	dashboardQueueCrit = requesterScopedCrit;
            }
        } else {
            if(siteId != null ){
                if(siteId.equals("-1")){
                    Criteria site_crit = new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0);
                    requestCreateCriteria = requestCreateCriteria.and(site_crit);
                    requestCompCriteria = requestCompCriteria.and(site_crit);
                    carryForwardCriteria=carryForwardCriteria.and(site_crit);
                }
                else if(siteId.equals("-2")){
                	ServiceDeskUtil.getInstance();
                    if(ServiceDeskUtil.isMSPLicense()){
                        siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String) MSPThreadLocal.get().get("1")),ServiceDeskUtil.getInstance().getUserId());
                        ArrayList<Long> site_Ids = new ArrayList<Long>();
                        Iterator it = siteHash.keySet().iterator();
                        while(it.hasNext()){
                            site_Ids.add((Long) it.next());
                        }
                        if(site_Ids.size() > 0){
                            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                               
                               Criteria site_crit1 = new Criteria( Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8);
                               site_crit1 = site_crit1.or(new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0));
                               requestCreateCriteria = requestCreateCriteria.and(site_crit1);
                               requestCompCriteria = requestCompCriteria.and(site_crit1);
                               carryForwardCriteria = carryForwardCriteria.and(site_crit1);
                            }
                            else{ 
                                Criteria site_crit2 = new Criteria( Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8); 
                                requestCreateCriteria = requestCreateCriteria.and(site_crit2);
                                requestCompCriteria = requestCompCriteria.and(site_crit2);
                                carryForwardCriteria=carryForwardCriteria.and(site_crit2);
                            }
                        }
                        else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                            Criteria site_crit2 = new Criteria( Column.getColumn("WorkOrder","SITEID"), null, 0);
                            requestCreateCriteria = requestCreateCriteria.and(site_crit2);
                            requestCompCriteria = requestCompCriteria.and(site_crit2);
                            carryForwardCriteria=carryForwardCriteria.and(site_crit2);
                        }   
                     }
                  else{
                	  Criteria site_crit=null;
                	  Long userId = ServiceDeskUtil.getInstance().getUserId();
                	  if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)){
                		  site_crit=HdSelectQueryUtil.getInstance().getSiteCriteria(userId,"WorkOrder","SITEID");
                	  }  
                   requestCreateCriteria=requestCreateCriteria.and(site_crit);
                   requestCompCriteria = requestCompCriteria.and(site_crit);
                   carryForwardCriteria=carryForwardCriteria.and(site_crit);
                  }
              }
              else if(siteId.equals("0")){
                   if(ServiceDeskUtil.isMSPLicense()){
                        Long mspAccountId = new Long((String) MSPThreadLocal.get().get("1"));
                        if(mspAccountId.longValue() != 0){
                            siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId,ServiceDeskUtil.getInstance().getUserId());
                            ArrayList<Long> site_Ids = new ArrayList<Long>();
                            Iterator it = siteHash.keySet().iterator();
                            while(it.hasNext()){
                                site_Ids.add((Long) it.next());
                            }
                            if(site_Ids.size() > 0){
                                Criteria site_crit3 = new Criteria(Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(), 8);
                                requestCreateCriteria = requestCreateCriteria.and(site_crit3);
                                requestCompCriteria = requestCompCriteria.and(site_crit3);
                                carryForwardCriteria=carryForwardCriteria.and(site_crit3);
                            }
                        }
                   }
              }
              else{
                   Criteria site_crit4 = new Criteria( Column.getColumn("WorkOrder","SITEID"), siteId, 0);
                   requestCreateCriteria = requestCreateCriteria.and(site_crit4);
                   requestCompCriteria = requestCompCriteria.and(site_crit4);
                   carryForwardCriteria=carryForwardCriteria.and(site_crit4);
              }
            }
            // Restricted access adds the role restriction to each criterion, for non-requesters
            // only.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                requestCreateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCreateCriteria,false);
                requestCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria,false);
                carryForwardCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(carryForwardCriteria,false);
            }
        }
        requestCreateCriteria = requestCreateCriteria.and(dashboardQueueCrit);
        requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
        carryForwardCriteria = carryForwardCriteria.and(dashboardQueueCrit);
        
        requestCreateQry.setCriteria(requestCreateCriteria);
		requestCompQry.setCriteria(requestCompCriteria);
		CarryForwardCompQry.setCriteria(carryForwardCriteria);
		
		HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(requestCreateQry);
		HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(requestCompQry);
		HdSelectQueryUtil.getInstance().modifyDashBoardSQLForRequest(CarryForwardCompQry);
		MDHSettings.getInstance().updateHelpdeskCriteria(requestCreateQry);
		MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
		MDHSettings.getInstance().updateHelpdeskCriteria(CarryForwardCompQry);
		
		// The three queries run from their SQL strings through the string overload of execQuery.
		String requestCreateQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(requestCreateQry);
		String requestCompQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(requestCompQry);
		String CarryForwardCompQry_strsq = com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(CarryForwardCompQry);
		StackedJsonDataProperties stackedProp = new StackedJsonDataProperties(AssetDashboardUtil.getInstance().getUnmodifiableColorCodeMap());
	
	    try 
	    {
	    	// Created and resolved counts are summed over the buckets for the legend totals, as in
	    	// the summary chart.
	    	HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(requestCreateQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
		    {
	    		public HashMap transform(DataSet ds) throws SQLException
		        {			        	
	    			HashMap hMap = new HashMap();
			        	
	    			ArrayList createdList = new ArrayList();
	    			ArrayList createdListCN = new ArrayList();
	    			Integer count = Integer.valueOf("0");
	    			while (ds.next())
	    			{
	    				for (int i = 1; i < colCount.intValue(); i++)
	    				{
	    					createdList.add(ds.getValue(i));
	    					createdListCN.add(ds.getColumnName(i));
	    					count = count + new Integer(ds.getString(i));
	    				}
	    				hMap.put("created", createdList);
	    				hMap.put("createdCN", createdListCN);
	    				hMap.put("count",count);
	    			}
	    			return hMap;
					
				}
		    });
			    
	    	HashMap requestCompMap = (HashMap) SDQueryExecutor.execQuery(requestCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
			{
				public HashMap transform(DataSet ds) throws SQLException
				{			        	
					HashMap hMap = new HashMap();
					        	
					ArrayList completedList = new ArrayList();
					ArrayList completedListCN = new ArrayList();
					Integer count1 = Integer.valueOf("0");
					while (ds.next())
					{
						for (int i = 1; i < colCount.intValue(); i++)
						{
				        			
							completedList.add(ds.getValue(i));
								completedListCN.add(ds.getColumnName(i));
								count1 = count1 + new Integer(ds.getString(i));
						}
						hMap.put("completed", completedList);
						hMap.put("completedCN", completedListCN);
						hMap.put("count1",count1);
						        	
					}
					return hMap;
					
					}
				});
	    	
	    	HashMap carryForwardMap = (HashMap) SDQueryExecutor.execQuery(CarryForwardCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer()
			{
	    		public HashMap transform(DataSet ds) throws SQLException
	    		{			        	
	    			HashMap hMap = new HashMap();
	    			        	
	    			ArrayList carryForwardList = new ArrayList();
	    			ArrayList carryForwardListCN = new ArrayList();
	    			Integer count2 = Integer.valueOf("0");
	    			while (ds.next())
	    			{
	    				// Backlog values are collected per bucket but not summed.
	    				for (int i = 1; i < colCount.intValue(); i++)
	    				{
	    					carryForwardList.add(ds.getValue(i));
	    					carryForwardListCN.add(ds.getColumnName(i));
	    				}
	    				// The backlog total is the value of the last bucket, column colCount-1,
	    				// because the backlog at the period end is what counts. Example: four
	    				// buckets read the total from column 4.
	    				count2 = (new Integer(ds.getString(colCount.intValue()-1)));
	    				hMap.put("carryForward", carryForwardList);
	    				hMap.put("carryForwardCN", carryForwardListCN);
	    				hMap.put("count2",count2);
	    				
	    			}
	    			return hMap;
	    				
	    			}
	    		});
					
			ArrayList createdList = (ArrayList)requestCreatedMap.get("created");
			ArrayList createdListCN = (ArrayList)requestCreatedMap.get("createdCN");
			String count = requestCreatedMap.get("count").toString();
					
			ArrayList completedList = (ArrayList)requestCompMap.get("completed");
			ArrayList completedListCN = (ArrayList)requestCompMap.get("completedCN");
			String count1 = requestCompMap.get("count1").toString();
					
			ArrayList carryForwardList = (ArrayList)carryForwardMap.get("carryForward");
			ArrayList carryForwardListCN = (ArrayList)carryForwardMap.get("carryForwardCN");
			// A missing row leaves "count2" absent and throws here, so the chart comes back empty.
			String count2 = carryForwardMap.get("count2").toString();
					
			String carryForwardKey = "Backlog";
			String completedKey = "Completed";
			String createdKey = "Created";
					
			String createdDisplayName = bundle.getString("sdp.requests.history.created").replaceAll("&#39;", "'") + " ( "+ count + " )";
			String completedDisplayName = bundle.getString("sdp.reports.reportHome.completed").replaceAll("&#39;", "'") + " ( "+ count1 + " )";
			// The "&#39;" entity is replaced in each label before the total is appended, for
			// example "Backlog ( 17 )".
			String carryForwardDisplayName = bundle.getString("common.backlog").replaceAll("&#39;", "'") + " ( "+ count2 + " )";
			
			//To process data in linking
			int dayCnt = 1;
			// The links refer to buckets by year and day of year, starting from the day of year of
			// fromTime.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(fromTime));
			// DAY_OF_YEAR starts at 1 for January 1, so a period starting September 1 of a
			// non-leap year gives day 244.
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			int year = calendar.get(Calendar.YEAR);
			// Month types give every bucket a dayCnt of 7; year types take each month's length
			// below, and day types keep 1.
			if(type.endsWith("month")) {
				dayCnt = 7;
			}
			
			// The three link prefixes differ only in the view and the isInflow flag; day and
			// dayCnt are appended per bucket.
			String createdUrl = "n-/DrillDownRequest.do?viewName=All_Requests&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&&year=" + year + "&&day=";
			String completedUrl = "n-/DrillDownRequest.do?viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&&isInflow=true&&year=" + year + "&&day=";
			String carryForwardUrl = "n-/DrillDownRequest.do?viewName=All_Requests&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&&isInflow=true&&year=" + year + "&&day=";
			
			for (int i = 0; i < createdList.size(); i++) 
			{
				// For year types, the link span of bucket i is the length of month i, with the
				// February value updated above.
				if(type.endsWith("year")) {
					dayCnt = monthDaysCount[i];
				}
				
				// The last bucket's span is recounted from the clipped end. Example: this_month in
				// September, with today September 17, has buckets starting on days 244, 251 and
				// 258; the end is day 260, so the last span is 260-258+1=3. The rolling-day
				// periods keep a span of 1.
				if(i == createdList.size() - 1 && !type.equals("last_7_days") && !type.equals("last_30_days")) {
					Calendar endDay = Calendar.getInstance();
					endDay.setTimeInMillis(toTime - 1);
					// toTime-1 keeps an end that falls exactly at midnight on the previous day.
					dayCnt = (endDay.get(Calendar.DAY_OF_YEAR) - day) + 1;
				} 
				
				String xAxisCategoryName = (String)carryForwardListCN.get(i);
				// Each series entry takes its bucket's label, value and link, and the three series
				// share the same day and span.
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), carryForwardKey, carryForwardDisplayName, (Number)carryForwardList.get(i), carryForwardUrl + day + "&&dayCnt=" + dayCnt);
						    
				xAxisCategoryName = (String)createdListCN.get(i);
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), createdKey, createdDisplayName, (Number)createdList.get(i), createdUrl + day + "&&dayCnt=" + dayCnt);
							
				xAxisCategoryName = (String)completedListCN.get(i);
				stackedProp.putData(xAxisCategoryName, convertTOLocale(xAxisCategoryName, bundle), completedKey, completedDisplayName, (Number)completedList.get(i), completedUrl + day + "&&dayCnt=" + dayCnt);
				
				// The next bucket's link starts right after this bucket's span.
				day += dayCnt;
						
			}
		}
	    catch (Exception e)
		{
	    	// A failure is printed, and the chart keeps whatever entries were added before it.
	    	e.printStackTrace();
		}
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("StackedDataProperties", stackedProp);
        
        return chartProperties;
    }
    
    /**
     * Maps an English short weekday ("Mon" to "Sun") or "Week<n>" to its bundle text; "Week3"
     * gives the week label followed by 3. Text that matches neither falls back to index 0, the
     * Monday key. "Week0" gives the week label without a number, and non-digits after "Week" throw
     * NumberFormatException.
     */
    private String convertTOLocale(String s,SDResourceBundle bundle)
    {
    	String sout = null;
    	int count = 0;
    	// The two lists are parallel: index i of the English names matches index i of the bundle
    	// keys.
    	List s2 = Arrays.asList("Mon","Tue","Wed","Thu","Fri","Sat","Sun","Week");
        String[] s3 = {"sdp.days.short.mon","sdp.days.short.tue","sdp.days.short.wed","sdp.days.short.thu","sdp.days.short.fri","sdp.days.short.sat","sdp.days.short.sun","sdp.reports.CRGrouping.week"};
        // Only the number after the "Week" prefix is kept; the rest of the lookup uses the bare
        // word "Week".
        if(s.startsWith("Week")){
        	count = Integer.parseInt(s.substring(4));
        	s = "Week"; 
        }
        // The lookup is exact and case-sensitive, so "mon" or a translated day name is not found.
        int index = s2.indexOf(s);
        
        // A name not found (index -1) uses the first key.
        if(index<0)
        {
        	index = 0;
        }
        
        sout = s3[index];
        
        
        // The bundle text has "&#39;" replaced with an apostrophe.
        sout = bundle.getString(sout).replaceAll("&#39;", "'");
        // The week number is appended without a space, matching the form getColumnName produces.
        if(count>0){
          return sout+count;
        }
        return sout;
    }
    
    /**
     * Gives the bucket label used as the column alias. Month types give the week label plus count,
     * for example "Week2". Year types give the month name for count 1 to 12; any other count
     * throws ArrayIndexOutOfBoundsException. Other types give the weekday for count 1 to 7, with 1
     * as Sunday to match Calendar.DAY_OF_WEEK, or " " outside that range.
     */
    private String getColumnName(String type , int count, SDResourceBundle bnd) throws Exception
    {
    	// All twelve month names are read from the bundle on every call, even when the type does
    	// not need them.
    	String[] monthNames = {bnd.getString("sdp.Jan") , bnd.getString("sdp.Feb") , bnd.getString("sdp.Mar") , bnd.getString("sdp.Apr"),
    			             bnd.getString("sdp.May"), bnd.getString("sdp.Jun") , bnd.getString("sdp.Jul") , bnd.getString("sdp.Aug"),
    			             bnd.getString("sdp.Sep") , bnd.getString("sdp.Oct") , bnd.getString("sdp.Nov") , bnd.getString("sdp.Dec") };
    	// Only this_month and last_month are treated as week buckets here, while the inflow chart
    	// also uses seven-day buckets for other month keys.
    	if(type.equals("this_month") || type.equals("last_month")) {
        		return (bnd.getString("sdp.home.week") + count);
        }
        else if(type.endsWith("year")) {
        		// count is 1-based, so 1 gives January.
        		return monthNames[count - 1];
        }
        else {
        	// The day list starts on Sunday, so a DAY_OF_WEEK value maps straight to its label.
        	String[] days = { bnd.getString("sdp.days.short.sun") , bnd.getString("sdp.days.short.mon"), bnd.getString("sdp.days.short.tue") ,
                             bnd.getString("sdp.days.short.wed") , bnd.getString("sdp.days.short.thu") , bnd.getString("sdp.days.short.fri") , bnd.getString("sdp.days.short.sat") };
            // A count outside 1 to 7 gives a single space as the label.
            if(count > 0 && count <= 7){
                return days[count - 1];
            }
            
            // Every bucket outside that range gets the same single-space label.
            return " ";
        }
    }
    
    
    /**
     * Starts from tasks owned by the user and widens that by manager role. Role 1 adds work orders
     * of the user's department. Role 2 adds tasks in that department's site. Any other role, or
     * none, keeps only the user's own tasks. The department criterion uses WorkOrder.DEPTID, so
     * the query needs WorkOrder joined, as getTaskSummaryList does before calling this.
     */
    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception{
		Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
		// Without a manager role, this owner criterion is the whole result.
		Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userID,0);
		// A null role or one of 0 or less skips the department lookup.
		if(managerRole != null && managerRole > 0 ){
		 Long deptID =   DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID));
			// Role 1 ORs in WorkOrder.DEPTID equal to the user's department.
			if(managerRole == 1 ){
				Column woDepartmentCol = Column.getColumn("WorkOrder","DEPTID");
			 	requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol,deptID,0));
			}else if(managerRole == 2){
				// Role 2 ORs in TaskDetails.SITEID equal to the site of the user's department.
				Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
				requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails","SITEID"),reqSiteId,0));
			}
		}
		return requesterScopeCrit;
	}
    


}
