/*
 * Serves the dashboard's widgets. It resolves a widget id against cached WidgetDefinition rows to
 * get the widget's name, display name, module, owner and graph type. It fetches the chart data and
 * turns it into the JSON a chart draws, either a multi-series column chart or a pie. One shared
 * instance is chosen in getInstance; outside asset builds it comes from a class loaded by name.
 * The class also builds per-user widget descriptions with a time-period dropdown, reads queue
 * lists out of stored query criteria, lists the web tabs a user may open through the dashboards
 * list API with a per-user cache, and writes user audit entries.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardUtil {
	/**
	 * The shared instance handed out by getInstance, filled on the first call and kept from then
	 * on.
	 */
	private static DashBoardUtil dbUtil = null;
	private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());
	private static final String TIMEPERIOD_DROPDOWN_TITLE = "sdp.dashboard.common.select.title.timeperiod";
	/**
	 * Maps each time-period option id to its resource key. Being a LinkedHashMap, it keeps the
	 * order of the put calls, and the dropdown built in getWidgetFilter lists its options in that
	 * order.
	 */
	private static final Map<String, String> TIME_OPTIONS_MAP = new LinkedHashMap<>();

	static {
		// The static block runs once, when the class loads, so the license is checked only then.
		// Under an SCP license the two week options come before the year options.
		if(ServiceDeskUtil.isSCPLicense()) {
        TIME_OPTIONS_MAP.put("this_week", "sdp.reports.thisweek");
        TIME_OPTIONS_MAP.put("last_week", "sdp.reports.lastweek");
		}
		TIME_OPTIONS_MAP.put("this_year", "sdp.msp.dashboard.common.thisyear");
		TIME_OPTIONS_MAP.put("last_year", "sdp.msp.dashboard.common.lastyear");
		TIME_OPTIONS_MAP.put("this_month", "sdp.reports.thismonth");
		TIME_OPTIONS_MAP.put("last_month", "sdp.reports.lastmonth");
		TIME_OPTIONS_MAP.put("this_quarter", "sdp.msp.dashboard.common.thisquarter");
		TIME_OPTIONS_MAP.put("last_quarter", "sdp.msp.dashboard.common.lastquarter");
	}

	/**
	 * Builds the instance on the first call. In an asset build it is a plain DashBoardUtil.
	 * Otherwise HdDashBoardUtil is loaded by name and its static no-argument getInstance is
	 * called, and the result is cast to DashBoardUtil. Any failure (class not found, invocation
	 * error, failed cast) prints the trace and falls back to a plain instance, which is then
	 * cached like any other.
	 */
	public static DashBoardUtil getInstance() throws Exception {
		
		try {
			if (dbUtil == null) {
				if (ServiceDeskUtil.getInstance().isAssetBuild()) {
					dbUtil = new DashBoardUtil();
				} else {
					
					Class dbUtilClass = Class
						.forName("com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil");
					// A null parameter-type array selects the no-argument getInstance, and invoke
					// with a null receiver works because that method is static.
					Method getInstance = dbUtilClass.getMethod("getInstance", null);
					dbUtil = (DashBoardUtil)getInstance.invoke(null, null);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbUtil = new DashBoardUtil();
		}
		return dbUtil;

	}

	/**
	 * The rows of the widget's query as a table model, as the list views read them.
	 */
	public com.adventnet.model.table.CVTableModel getCVTableModel(SelectQuery sql) throws Exception {
		return com.adventnet.client.util.LookUpUtil.getCVManagerForTable().getData(new com.adventnet.customview.CustomViewRequest(sql)).getModel();
	}

	/**
	 * Builds the chart JSON string for one widget. The widget id comes from the request parameter,
	 * then the request attribute, then "1"; a request with no parameter and attribute "5" uses
	 * "5". getWidgetGraphType also stores the localized widgetDisplayName attribute. The graph
	 * type picks the data source and the JSON builder: "MSColumn3D" uses the column pair, and
	 * every other type uses getChartData and the pie builder. Any YAxisPrefix and YAxisSuffix
	 * entries left in the data map are copied onto the result.
	 */
	public String getJSONData(HttpServletRequest request) throws Exception {

		JSONObject chartJson = null;
		String displayText = "";
		
		String widgetId = request.getParameter("widgetId");
		widgetId = widgetId == null ? (String) request.getAttribute("widgetId") : widgetId;
		widgetId = widgetId == null ? "1" : widgetId;
		String widgetGraphType = getWidgetGraphType(widgetId, request);
		String widgetName = getWidgetName(widgetId);
		request.setAttribute("widgetName", widgetName);
		
		Map chartDataMap = null;
		
		if(widgetGraphType != null && "MSColumn3D".equals(widgetGraphType)){
			chartDataMap = getMSColumn3DChartData(request, widgetId);
			// The count is taken before constructMSColumn3DChartJSON removes "urlMap" from the
			// same map, so a urlMap entry is left out of it here.
			Map columnData = (Map) chartDataMap.get("MSColumn3DDataProperties");
			int columnCnt = columnData.size() - (columnData.containsKey("urlMap") ? 1 : 0);
			request.setAttribute("MSColumn3DCount", columnCnt);
		} else{
			chartDataMap = getChartData(request, widgetId);
		}
		
		String module = (String) request.getAttribute("widgetModule");
		// A widgetModule attribute set by the caller takes precedence over the MODULE column of
		// the widget's definition.
		module = module == null ? getWidgetModule(widgetId) : module;
		
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		AeSdpBridgeInterface sdpBridge = null;
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
		{
			// The bridge is created only in service desk builds. Elsewhere it stays null, so the
			// Project clause below can never grant linking there.
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		
		// Linking is granted to SDAdmin users, or when the user holds the view permission that
		// matches the widget's module.
		boolean linkingDataReq = (request.isUserInRole("SDAdmin") 
				|| ("Project".equals(module) && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab())
				|| ("Request".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewRequests"))
				|| ("Change".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewChanges"))
				|| ("Problem".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewProblems"))
				|| ("Asset".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS")));
		
		// A POSummary widget is also granted linking by the ViewPurchaseOrder permission when the
		// checks above did not grant it.
		if(!linkingDataReq && "POSummary".equals(widgetName)){
			linkingDataReq = sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");
		}
		
		// *********** Construct JSON Data ****************
		
		if ("MSColumn3D".equals(widgetGraphType)) {
			// Both builders remove their data entry from chartDataMap. By the time the YAxis keys
			// are checked below, the map no longer holds the chart rows.
			chartJson = constructMSColumn3DChartJSON(chartDataMap, request);	
		} else {
			chartJson = constructPie2DChartJSON(chartDataMap);
		}
		
		if(chartDataMap.containsKey("YAxisPrefix")){
			chartJson.put("YAxisPrefix", chartDataMap.get("YAxisPrefix"));
		}
		if(chartDataMap.containsKey("YAxisSuffix")){
			chartJson.put("YAxisSuffix", chartDataMap.get("YAxisSuffix"));
		}
		chartJson.put("displayText", displayText);
		
		return chartJson.toString();
	}

	/**
	 * Turns the pieDataProperties list into the "data" array, one entry per slice, each produced
	 * by the slice's own getPieDataInMap. Without that entry the result is an empty object with no
	 * "data" key. Linking defaults to true here when no linkingDataReq key is present, while the
	 * column builder defaults to false.
	 */
	private JSONObject constructPie2DChartJSON(Map chartProperties) throws Exception {
		JSONObject pie2DJson = new JSONObject();
		
		ArrayList<PieDataProperties> data = (ArrayList)chartProperties.remove("pieDataProperties");
		if (data != null) {
			boolean linkingReq = chartProperties.containsKey("linkingDataReq") ? (boolean) chartProperties.get("linkingDataReq") : true;
			final JSONArray pieDataArr =new JSONArray();
			for (PieDataProperties obj : data) {
				pieDataArr.put(obj.getPieDataInMap(linkingReq));
			}
			pie2DJson.put("data", pieDataArr);
		}
		 
		return pie2DJson;
	}
	
	/**
	 * Returns a new empty LinkedHashMap. getJSONData reads MSColumn3DDataProperties from the
	 * result: a map from category key to a list holding one value per series, with an optional
	 * urlMap entry.
	 */
	public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception{
		Map chartData = new LinkedHashMap();
		
		return chartData;
	}
	
	/**
	 * Builds the column chart: categoriesList holds the category labels and dataset holds one
	 * series object per series name, or a single unnamed series when no names are given. Each
	 * series holds one point per category, with the label and the value at that series' index. For
	 * example, data {A:[3,5], B:[1,2]} with series names [Open, Closed] gives Open points A=3 and
	 * B=1, and Closed points A=5 and B=2. "graphType" is always set, even when no data entry is
	 * present.
	 */
	public JSONObject constructMSColumn3DChartJSON(Map chartDataProperties, HttpServletRequest request) throws Exception{
		JSONObject msColumnJson = new JSONObject();
		SDResourceBundle bnd =new SDResourceBundle(request);
		
		Map data = (Map)chartDataProperties.remove("MSColumn3DDataProperties"); 
		logger.log(Level.FINE, "Data in constructMSColumn3DChart::: {0} ", data);
		
		if(data!=null){
			boolean linkingReq = chartDataProperties.containsKey("linkingDataReq") ? (boolean) chartDataProperties.get("linkingDataReq") : false; 						
			// urlMap is removed before the keys are walked, so it never becomes a category. Links
			// are looked up by the displayed label, so the "Not Assigned" list must be stored
			// under its localized text.
			Map urlMap = (Map)data.remove("urlMap");
			String label = "label";
			String value = "value";
			
			int keyIndex = 0;
			// Maps each category position to its label. The value loop below matches points to
			// labels by counting positions, which works because keySet and values of the same
			// unchanged map iterate in the same order.
			Hashtable keyMap = new Hashtable();
			
			JSONArray categoryList = new JSONArray();
			
			for(Iterator it = data.keySet().iterator(); it.hasNext();){
				String keyStr = it.next().toString();
				// "Not Assigned" is the only key shown in translated form; every other key is
				// shown as it stands.
				if("Not Assigned".equals(keyStr)){
					keyStr = bnd.getString("sdp.common.notassigned");
				}
				keyMap.put(keyIndex, keyStr);
				categoryList.put(keyStr);
				keyIndex++;
			}
			
			
			// Defaults to one series, which reads index 0 of each category's value list.
			int dataSetCnt = 1; //********** Based On number of Data (Value) inside Array List
			ArrayList dataSeriesNames = (ArrayList) chartDataProperties.get("dataSeriesNames");
			if(dataSeriesNames != null)
				dataSetCnt = dataSeriesNames.size();
			
			JSONArray dataSetJsonArr = new JSONArray();
			msColumnJson.put("dataset", dataSetJsonArr);
			msColumnJson.put("categoriesList",categoryList);
			for(int cnt = 0; cnt < dataSetCnt; cnt++){
				JSONObject dataSetValObj = new JSONObject();
				
				if(dataSeriesNames != null)
					dataSetValObj.put("seriesname", dataSeriesNames.get(cnt));
				
				JSONArray dataArr =new JSONArray();
				// With no categories the series is not attached, so "dataset" stays an empty
				// array.
				if(!data.isEmpty()) {
					dataSetValObj.put("data", dataArr);
					dataSetJsonArr.put(dataSetValObj);
				}
				
				int keyCnt=0;
				for(Iterator iter = data.values().iterator(); iter.hasNext();){
					JSONObject dataJson = new JSONObject();
					// The point is added to the array before it is filled, so a point whose lookup
					// fails still appears, with whatever it got before the failure.
					dataArr.put(dataJson);
					ArrayList dataSetArr = (ArrayList)iter.next();
					try {
						dataJson.put(label, keyMap.get(keyCnt));
						dataJson.put(value, dataSetArr.get(cnt));
						try {
							if (linkingReq) {
							    ArrayList urlArr = (ArrayList)urlMap.get((String)keyMap.get(keyCnt));
							    // The link gets an "n-" prefix by default. It is replaced by the
							    // bare URL when the Dashboard global config isNewWindow is
							    // "false". If the URL list or index is missing, the inner catch
							    // only prints, and the label and value stay.
							    dataJson.put("link", "n-"+urlArr.get(cnt));
							    if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow","Dashboard"))){
								dataJson.put("link", urlArr.get(cnt));
							    }
							}
						} catch (Exception ex) {
						    ex.printStackTrace();
						}
					} catch (Exception e) {
						// Reached when a category's value list is shorter than the series count.
						// For example, category A with [4] and two series gives the second series
						// A=0, with the label already set.
						dataJson.put(value, "0");
					}
					keyCnt++;
				}	
			}
		}
		msColumnJson.put("graphType", "MSColumn3D");
		logger.log(Level.FINE, "Final MSColumnJson is {0}", msColumnJson);
		return msColumnJson;
	}
	
	/**
	 * Whether graphType is a chart the dashboard draws: the widgets' MSColumn3D or one of the
	 * fusion chart types of the report widgets.
	 */
	public boolean isValidGraphType(String graphType) {
		if ("MSColumn3D".equals(graphType)) {
			return true;
		}
		for (JFreeDatasetToFusionDataConvertor.GraphTypeEnum type : JFreeDatasetToFusionDataConvertor.GraphTypeEnum.values()) {
			if (type.isNamed(graphType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the cached definitions are empty or no row has that id.
	 */
	public String getWidgetName(String widgetId) throws Exception {
		String widgetName = null;

		// Reads from the cached definition rows, not the database, on every call except a cache
		// miss.
		DataObject dobj = getWidgetDefinitionDO();
		if (dobj != null && !dobj.isEmpty()) {
			Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			widgetName = (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
		}
		return widgetName;
	}
	
	/**
	 * The MODULE column of the widget's definition row, as text, or null when no row matches.
	 */
	public String getWidgetModule(String widgetId) throws Exception {
		String widgetModuleName = null;

		DataObject dobj = getWidgetDefinitionDO();
		if (dobj != null && !dobj.isEmpty()) {
			Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			Row r = dobj.getRow("WidgetDefinition", cri);
			if(r != null){
				widgetModuleName = r.get("MODULE").toString();
			}
		}
		return widgetModuleName;
	}

	/**
	 * Keeps the whole WidgetDefinition result cached under WIDGET_DEFINITION and ties it to the
	 * WidgetDefinition table. An empty result counts as a miss, so it is queried again on the next
	 * call. It uses the same query as getWidgetGraphType, which caches its result separately.
	 */
	private DataObject getWidgetDefinitionDO() throws Exception {
	
		DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_DEFINITION");
		
		if (dobj == null || dobj.isEmpty()) {
			SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
			dobj = DataAccessUtil.getInstance().get(sql);

			List tableNames = new ArrayList();
			tableNames.add("WidgetDefinition");

			CacheUtil.addToCache("WIDGET_DEFINITION", dobj, tableNames);
		}

		return dobj;
		
	}
	/**
	 * Returns the raw DISPLAYNAME, which callers such as getWidgetDetailJson pass to the resource
	 * bundle as a key.
	 */
	public String getWidgetDisplayName(String widgetId) throws Exception {
		String widgetDisplayName = null;
		
		DataObject dobj = getWidgetDefinitionDO();
		if (dobj != null && !dobj.isEmpty()) {
			Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			Row r = dobj.getRow("WidgetDefinition", cri);
			if(r != null){
				widgetDisplayName = r.get("DISPLAYNAME").toString();
			}
		}
		
		return widgetDisplayName;
	}
	/**
	 * Reverse lookup of getWidgetName: it matches on WIDGETNAME and returns the id as text, or
	 * null when nothing matches.
	 */
	public String getWidgetId(String widgetName) throws Exception{
	    String widgetId = null;
	    DataObject dobj = getWidgetDefinitionDO();
	    if (dobj != null && !dobj.isEmpty()) {
		Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETNAME"), widgetName, QueryConstants.EQUAL);
		Row r = dobj.getRow("WidgetDefinition",cri);
		if(r != null){
			widgetId = r.get("WIDGETID").toString();
		}
	    }
	    return widgetId;
	}
	/**
	 * Returns the CREATEDBY user of the widget, or -1 when the id is null or no definition row
	 * matches.
	 */
	public long getWidgetOwner(Long widgetId) throws Exception{
		long createdBy = -1;
		if(widgetId != null)
		{
			DataObject dobj = getWidgetDefinitionDO();
			if (dobj != null && !dobj.isEmpty()) {
				Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETID"), widgetId,QueryConstants.EQUAL);
				Row r = dobj.getRow("WidgetDefinition",cri);
				if(r != null){
					createdBy = (long) r.getLong("CREATEDBY");
				}
			}
		
		}
		
		return createdBy;
		
	}
	/**
	 * False when the id is null, when no row matches, or when the row's ISPUBLIC is false.
	 */
	public boolean isPublicWidget(Long widgetId) throws Exception{
		boolean isPublic = false;
		if(widgetId != null)
		{
			DataObject dobj = getWidgetDefinitionDO();
			if (dobj != null && !dobj.isEmpty()) {
				Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETID"), widgetId,QueryConstants.EQUAL);
				Row r = dobj.getRow("WidgetDefinition",cri);
				if(r != null){
					isPublic = (boolean) r.getBoolean("ISPUBLIC");
				}
			}
		
		}
		
		return isPublic;
	}

	/**
	 * Queries WidgetShareMapping directly, without any cache, and returns SHARE_TYPE of the first
	 * mapping row. Any exception, including one from reading a missing row, is printed and gives
	 * an empty string.
	 */
	public String getWidgetShareType(Long widgetId) {

		try {

			SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetShareMapping"));
			select.addSelectColumn(Column.getColumn("WidgetShareMapping", "SHAREID"));
			select.addSelectColumn(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"));

			Criteria widgetIdCrit = new Criteria(Column.getColumn("WidgetShareMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			select.setCriteria(widgetIdCrit);

			DataObject dataObject  = DataAccessUtil.getInstance().get(select);
			Row row = dataObject.getFirstRow("WidgetShareMapping");

			return (String) row.getString("SHARE_TYPE");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";

	}
	
	/**
	 * Calls AssetDashboardUtil.getInstance and its getChartDataForWidget(request, widgetName) by
	 * reflection. getDeclaredMethod finds only methods declared in that class itself. Any failure
	 * is printed and returns a new empty LinkedHashMap, so callers always get a map.
	 */
	public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
		String widgetName = getWidgetName(widgetId);
		try {
		
		Class assetDashboardUtil = Class.forName("com.adventnet.servicedesk.asset.util.AssetDashboardUtil");
		Class[] cParams = {HttpServletRequest.class, String.class};
		Method getInstance = assetDashboardUtil.getDeclaredMethod("getInstance");
		Method getChartDataForWidget = assetDashboardUtil.getDeclaredMethod("getChartDataForWidget", cParams);
		Object getInstanceObj = getInstance.invoke(null);
		
		return (Map)getChartDataForWidget.invoke(getInstanceObj, request, widgetName);
		}
		catch(Exception ex){
			ex.printStackTrace();
		return new LinkedHashMap();	
		}
	}

	/**
	 * Returns the first PROPERTYVALUE among the widget's properties, or null when it has none.
	 * getWidgetGraphType uses it as the message argument for the "last X days" widgets.
	 */
	public String getWidgetCriteriaObj(String widgetId, String widgetName) throws Exception {
		String widgetCriteriaObj = null;
				
		SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, null, true);		
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		if (dobj != null && !dobj.isEmpty()) {
			widgetCriteriaObj = dobj.getFirstValue("WidgetProperties", "PROPERTYVALUE").toString();
		}
		
		return widgetCriteriaObj;
	}
	/**
	 * Resolves the widget's GRAPHTYPE id to GraphType.TYPE through a separate WIDGET_GRAPH_TYPE
	 * cache, which is tied to both the WidgetDefinition and GraphType tables. As a side effect it
	 * localizes the display name and stores it in the widgetDisplayName request attribute. It
	 * returns null, and sets no attribute, when the cached rows are empty.
	 */
	public String getWidgetGraphType(String widgetId, HttpServletRequest request) throws Exception {
		String widgetGraphType = null;
		String widgetDisplayName = null;
		String widgetName = null;
		SDResourceBundle bnd =new SDResourceBundle(request);
	
	
		DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");

		if (dobj == null || dobj.isEmpty()) {
			SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
			dobj = DataAccessUtil.getInstance().get(sql);

			List tableNames = new ArrayList();
			tableNames.add("WidgetDefinition");
			tableNames.add("GraphType");

			CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
		}
		if (dobj != null && !dobj.isEmpty()) {
			Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			widgetDisplayName = (String) dobj.getValue("WidgetDefinition", "DISPLAYNAME", c);
			widgetName =  (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
			Criteria graphCri = new Criteria(new Column("GraphType","TYPEID"),dobj.getValue("WidgetDefinition", "GRAPHTYPE", c),QueryConstants.EQUAL);
			widgetGraphType = (String) dobj.getValue("GraphType", "TYPE", graphCri);
			
			try{
				// The two "last X days" widgets fill their message argument with the stored
				// property value, such as a day count. Every other widget is looked up as a plain
				// key.
				if("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName)){
					widgetDisplayName = bnd.getString(widgetDisplayName, new Object[]{getWidgetCriteriaObj(widgetId, widgetName)});	
				} else{
					widgetDisplayName = bnd.getString(widgetDisplayName);
				}
			} catch(Exception e){ logger.log(Level.FINEST,"Key Missing in Properties : {0}",e);}
			
			request.setAttribute("widgetDisplayName", widgetDisplayName);
		}
		
		return widgetGraphType;
	}
	
	/**
	 * Collects each WidgetProperties row into the JSON as name to value, both as text. A later row
	 * with the same name overwrites an earlier one.
	 */
	public JSONObject getWidgetPropertyValue(String widgetId) throws Exception {
		SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, null, true);
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		JSONObject properties = new JSONObject();
		if (dobj.containsTable("WidgetProperties")) {
			Row row = null;
			Iterator it = dobj.getRows("WidgetProperties");
			while (it.hasNext()) {
				row = (Row) it.next();
				String propertyName = dobj.getValue("WidgetProperties", "PROPERTYNAME", row).toString();
				String propertyValue = dobj.getValue("WidgetProperties", "PROPERTYVALUE", row).toString();
				properties.put(propertyName, propertyValue);
			}
		}
		return properties;
	}
	/**
	 * Works only when the stored query's criteria is a single IN condition. It then returns the
	 * column name and the list of IN values; a value that is not an array gives an empty list. Any
	 * other criteria is logged at SEVERE and gives an empty object, and an exception gives
	 * whatever was filled before it.
	 */
	public JSONObject getUserPreferenceQueuesWithColumnForQueryId(Long queryId) {

		List queues = Collections.EMPTY_LIST;
		JSONObject queueWithCol = new JSONObject();

		try {

			SelectQuery select = (SelectQuery) QueryUtil.getSelectQuery(queryId);
			Criteria crit = select.getCriteria();

			if (crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN) {

				Object valObj = crit.getValue();
				if (valObj instanceof Object[]) {
					queues = Arrays.asList(((Object[]) valObj));
				}
				queueWithCol.put("column", crit.getColumn().getColumnName());
				queueWithCol.put("values", queues);
			} else {
				logger.log(Level.SEVERE, "Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return queueWithCol;
	}

	/**
	 * Same check as getUserPreferenceQueuesWithColumnForQueryId, but returns only the values. The
	 * result is either the shared immutable empty list or a fixed-size list over the criteria's
	 * array, so callers cannot add to it.
	 */
	public List getUserPreferenceQueuesForQueryId(Long queryId) {

		List queues = Collections.EMPTY_LIST;
		try {

			SelectQuery select = (SelectQuery) QueryUtil.getSelectQuery(queryId);
			Criteria crit = select.getCriteria();

			if (crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN) {

				Object valObj = crit.getValue();
				if (valObj instanceof Object[]) {
					queues = Arrays.asList(((Object[]) valObj));
				}

			} else {
				logger.log(Level.SEVERE, "Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return queues;
	}
	/**
	 * Keeps each key and its order and replaces each value with its localized text.
	 */
	private static Map<String, String> convertMapValuesToI18NValues(Map<String, String> map, SDResourceBundle bnd) throws Exception {
		Map<String, String> resultMap = new LinkedHashMap<>();
		Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			resultMap.put(entry.getKey(), bnd.getString(entry.getValue()));
		}
		return resultMap;
	}

	/**
	 * Builds the time-period dropdown from the user's stored preference. With no preference the
	 * default is "this_week" under an SCP license and "this_year" otherwise. The options follow
	 * TIME_OPTIONS_MAP, each as an id with its localized name; without the SCP license they start
	 * this_year, last_year, this_month.
	 */
	private static JSONObject getWidgetFilter(SDResourceBundle bnd, Long accountId, String userPrefName) throws Exception {
		String type = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), userPrefName);
		logger.log(Level.FINE, "user pref {0} userprefname {1}", new Object[] {type, userPrefName});
		if (type == null)
		{
			type = "this_year";
			if(ServiceDeskUtil.isSCPLicense()) {
			type = "this_week";
			}
		}
		JSONObject group = new JSONObject();
		group.put("name", "type");
		group.put("title", bnd.getString(TIMEPERIOD_DROPDOWN_TITLE));
		group.put("selected_option", type);

		Map<String, String> valToI18NVal = convertMapValuesToI18NValues(TIME_OPTIONS_MAP, bnd);
		final JSONArray options = new JSONArray();
		Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			JSONObject optionObj = new JSONObject();
			optionObj.put("id", entry.getKey());
			optionObj.put("displayname", entry.getValue());
			options.put(optionObj);
		}
		group.put("options", options);
		return group;
	}
	/**
	 * Describes one widget for the dashboard. data_widgetid is the id given by the caller. The
	 * definition id looked up by widgetName is used only for the URL and the display name.
	 */
	public JSONObject getWidgetDetailJson(SDResourceBundle bnd, String data_widgetid,  String module, boolean isGraphBasedReport, String widgetName, Long accountId, String userPrefKey, String baseUrl) throws Exception {
		JSONObject chart = new JSONObject();
		chart.put("module", module);
		chart.put("isgraph", isGraphBasedReport);
		String widgetid = getWidgetId(widgetName);
		// The id is appended with "&" when the URL already has a query. "/x" becomes
		// "/x?widgetId=7" and "/x?a=1" becomes "/x?a=1&widgetId=7".
		String urlConj=(baseUrl.contains("?"))?"&":"?";
		if(widgetid !=null){
		    baseUrl = baseUrl+urlConj+"widgetId="+widgetid;
		}
		    
		chart.put("url", baseUrl);
		chart.put("onchangeurl",baseUrl);// refresh widget
		if(bnd != null){
			chart.put("widget_displayname", bnd.getString(getWidgetDisplayName(widgetid)));
		}
		chart.put("widgetid", data_widgetid);
		// The filter dropdown is added only when a preference key is given.
		if (userPrefKey != null) {
			chart.put("optionlist", new JSONArray().put(getWidgetFilter(bnd, accountId, userPrefKey)));
		}
		return chart;
	}
	/**
	 * Reads the personalization stored under "WidgetFilter-<view>_<widget>", for example
	 * "WidgetFilter-Home_OpenRequests" for view Home and widget OpenRequests. Returns its
	 * "selected" value as text, or null when the entry or key is missing or the read fails.
	 */
	public String getSelectedFilter(String widgetName,String viewName)
	{
		try {
				JSONObject data = PersonalizationUtil.getInstance().getPersonalization("WidgetFilter-"+viewName+"_"+widgetName);
				if (data != null && data.has("selected")) 
				{
					return data.get("selected").toString();
				}	
				else 
				{
					return null;
				}	
			}catch(Exception e){e.printStackTrace();}
			
				return null;

	}
	/**
	 * Lists the default asset dashboard widgets the user may see, in a fixed order with ids 1 to
	 * 4. All_Assets needs the Assets module and ViewInventoryWS, and the IT help desk edition adds
	 * WorkStations and Software. Outside a remote server, slot 4 holds one contract/PO widget,
	 * chosen by role.
	 */
	public List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request,Long accountId, String siteId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		List<JSONObject> allWidgets = new ArrayList<>();
		Integer assetsWidgetId = null;
		JSONObject widgetJson = null;
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
		        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) {
			assetsWidgetId = 1;
				widgetJson = DashBoardWidgetDetailsEnum.All_Assets.getWidgetDetailJson(request,bnd, accountId, siteId, assetsWidgetId.toString());
				widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.All_Assets.name());
				allWidgets.add(widgetJson);
			if (MDHSettings.getInstance().isITHelpdesk()) {
				assetsWidgetId = 2;
					widgetJson = DashBoardWidgetDetailsEnum.WorkStations.getWidgetDetailJson(request,bnd, accountId, siteId, assetsWidgetId.toString());
					widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.WorkStations.name());
					allWidgets.add(widgetJson);
				assetsWidgetId = 3;
					widgetJson = DashBoardWidgetDetailsEnum.Software.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
					widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.Software.name());
					allWidgets.add(widgetJson);
				}
			}
		}
		if(!ServiceDeskUtil.getInstance().isRemoteServer())
		{
			assetsWidgetId = 4;
			// Holding both roles gives the combined PO_Contracts widget. Holding one role gives
			// that role's single summary, and holding neither leaves slot 4 empty.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder"))
			{		
				widgetJson = DashBoardWidgetDetailsEnum.PO_Contracts.getWidgetDetailJson(request,bnd, accountId, siteId, assetsWidgetId.toString());
				widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.PO_Contracts.name());
				allWidgets.add(widgetJson);
			}
			else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))
			{
				
				widgetJson = DashBoardWidgetDetailsEnum.ContractSummaryDetails.getWidgetDetailJson(request,bnd, accountId, siteId, assetsWidgetId.toString());
				widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.ContractSummaryDetails.name());
				allWidgets.add(widgetJson);
			}
			else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder"))
			{
				
				widgetJson = DashBoardWidgetDetailsEnum.POSummaryDetails.getWidgetDetailJson(request, bnd, accountId, siteId, assetsWidgetId.toString());
				widgetJson.put("widgetName", DashBoardWidgetDetailsEnum.POSummaryDetails.name());
				allWidgets.add(widgetJson);
			}
		}
		return allWidgets;
	}

	/**
	 * Reads diminfo.TableGraphWidgets from the dashboard's customization JSON. Each key, such as
	 * "Table_12" or "Graph_12", has its prefix stripped to find the name of widget 12. The result
	 * maps the original key to that name. Any failure, including a non-numeric dashboard id, is
	 * printed and returns what was gathered so far.
	 */
	public JSONObject getTableGraphInDashboard(String dashboardId) {

		JSONObject tableGraphSelectedWidgets = new JSONObject();
		try {
			String widgetDimension = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(Long.valueOf(Long.parseLong(dashboardId)));
			JSONObject tableGraphWidgets = new JSONObject(widgetDimension).getJSONObject("diminfo").getJSONObject("TableGraphWidgets");

			Iterator<String> keys = tableGraphWidgets.keys();
			while (keys.hasNext()) {
				String widgetId = keys.next();
				String widgetName = this.getWidgetName(widgetId.replace("Table_", "").replace("Graph_", ""));
				tableGraphSelectedWidgets.put(widgetId, widgetName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tableGraphSelectedWidgets;
	}
	
	/**
	 * Name of the LRU cache that holds each user's web tab list under the user id.
	 */
	private static final String USER_WEB_TABS="USER_WEB_TABS";

    /**
     * Tabs are cached per user in the LRU cache and dropped when any of the listed tables change.
     * Errors in getUserWebTabsFromAPI reach the catch here, so any failure returns an uncached
     * empty array.
     */
    public static JSONArray getUserAllowedWebTabs(Long userId) throws Exception
    {
        JSONArray webTabs=new JSONArray();
        try {
            JSONArray userWebTabs=(JSONArray)CacheUtil.getFromLRUCache(USER_WEB_TABS, userId);
            if(userWebTabs!=null)
            return userWebTabs;
            
            userWebTabs=getUserWebTabsFromAPI(userId);
            
            List<String> tableNames=new ArrayList<>();
            tableNames.add("ManagerialDashboardDetails");
            tableNames.add("DashboardViewDefinition");
            tableNames.add("DashboardViewToUserMapping");
            tableNames.add("SDAuthorizedRole");
            tableNames.add("DepartmentDefinition");
            tableNames.add("QueueRoleToUserMapping");
            tableNames.add("Queue_Technician");
            tableNames.add("UserGroups");
            tableNames.add("SiteRoleToUserMapping");
            tableNames.add("RegionRoleToUserMapping");
            tableNames.add("DeptRoleToUserMapping");
            tableNames.add("OrganizationRoleToUserMapping");
            tableNames.add("WidgetDimensionDetail");
            
            CacheUtil.addToLRUCache(USER_WEB_TABS, userId, userWebTabs, tableNames);
            
            return userWebTabs;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return webTabs;
    }

    /**
     * Fetches the dashboards marked "for webtab" through the list API as the given user, and turns
     * each into a tab with id "home-view-<id>", its name as i18n_key, and a URL. Errors are
     * printed and rethrown to getUserAllowedWebTabs.
     */
    private static JSONArray getUserWebTabsFromAPI(Long userId) throws Exception
    {
        JSONArray userWebsTabs=new JSONArray();
        try
        {
        JSONObject inputData=new JSONObject();
        // The request asks for 100 rows, so no more than 100 tabs are built from a single call.
        inputData.put("list_info", new JSONObject().put("row_count", 100));
        inputData.put("for", "webtab");
        
        APIResult webtabs=SDPAPIUtil.invokeListAPICall("dashboard", inputData, null, "/dashboards", null, userId, false, false, null, null,null, Boolean.valueOf(false)).result;
        JSONArray respJSON=(JSONArray) webtabs.getResultJSON(EntityOperation.GET).get("dashboards");
        int len=respJSON.length();
        for(int i=0;i<len;i++)
        {
            JSONObject webtabDetails=new JSONObject();
            JSONObject webtab=respJSON.getJSONObject(i);
            
            String id=webtab.getString("id");
            String key=webtab.getString("name");
            webtabDetails.put("id", "home-view-"+id);
            webtabDetails.put("i18n_key", key);
      
            // diminfo arrives as a JSON string inside widget_info and is parsed again here. A
            // missing urlinfo or ExtUrlInfo throws, and that aborts the whole list.
            JSONObject extUrlInfoJson= new JSONObject(webtab.getJSONObject("widget_info").getString("diminfo")).getJSONObject("urlinfo").getJSONObject("ExtUrlInfo");
            
            // Each ExtUrlInfo entry overwrites "url", so the last entry iterated decides it. Once
            // any new_tab entry has set isNewWebTab, that flag stays. An empty ExtUrlInfo leaves
            // the tab without a URL.
            extUrlInfoJson.keySet().forEach(keyName->{
            
                JSONObject details= extUrlInfoJson.getJSONObject(keyName);
                String target=details.optString("target");
                if("new_tab".equals(target))
                {
                    String url= details.optString("url");
                    webtabDetails.put("url", url);
                    webtabDetails.put("isNewWebTab", true);
                }
                else
                {
                    webtabDetails.put("url", "/ui/home?view_type=home-view-"+id);
                }
            });
            
            userWebsTabs.put(webtabDetails);
         
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return userWebsTabs;
    }
    
    /**
     * Records one audit entry with mode "application". Failures are only printed, so the caller
     * continues whether or not the entry is written.
     */
    public void addUserAuditLog(String module,String subModule,String action,String name,Long id) {
		try
		{
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module",module);
			userAuditObject.put("mode","application");
			userAuditObject.put("action",action);
			userAuditObject.put("name",name);
			userAuditObject.put("sub_module",subModule);
			userAuditObject.put("module_id",id);
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	

}
