/*
 * Turns an advanced-search or custom-filter form into a saved filter and a stored report query,
 * and reads saved filters back for display. createCVSQL drives the save path: matchColumnIds picks
 * the display columns, getCriteriaColumns reads up to 15 criteria rows from the form,
 * CustomReportDesigner builds the SelectQuery, and saveFilter writes CustomFilter_Details and
 * CustomFilter_CritCols rows. The query is then persisted, linked to the filter through
 * CustomFilter_SQL, and its id is cached per owner, where getAdvSearchCacheInfo and
 * getFilterIDFromQID later find it. getFilterDetails and getCriteriaFrom load the stored criteria
 * and render them as JSON.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.CustomReportDesigner;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.workorder.form.CustomFilterForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared instance and the logger, so every method works only from its
 * arguments, the current user id and the database.
 */
public class WOAdvancedSearchUtil 
{
	/**
	 * Holds the one instance handed out by getInstance; it stays null until the first call.
	 */
	private static volatile WOAdvancedSearchUtil advSearchUtil = null;
	private static Logger logger = Logger.getLogger(WOAdvancedSearchUtil.class.getName());
	
	private WOAdvancedSearchUtil()
	{
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static WOAdvancedSearchUtil getInstance()
	{
		if(advSearchUtil == null)
		{
			advSearchUtil = new WOAdvancedSearchUtil();
		}
		return advSearchUtil;
	}
	
	/**
	 * Saves the form as a filter, then stores the generated query and sets the request attribute
	 * "viewName" to "<queryId>_MyView". For example, a stored query id of 42 gives "42_MyView".
	 * Nothing is stored and the attribute is not set when saveFilter returns null.
	 */
	public void createCVSQL(HttpServletRequest request,CustomFilterForm cf) throws Exception
	{
		Locale locale = ResourcesUtil.getInstance().getLocale(request);
		Long owner_id = HdServiceDeskUtil.getInstance().getUserId();
		// Converting the module id to a String here is needed because matchColumnIds compares it
		// against "1" and "8". Calling toString also means the form must carry a non-null module
		// id.
		String mid = cf.getModuleID().toString();
		String id = cf.getFilterID();
		CustomReportDesigner crd = new CustomReportDesigner(owner_id);
		crd.setModuleID(new Long(mid));
		crd.setPreDateFilterType("customized");
		// The designer's display columns come from the view configuration for this module, in the
		// order that matchColumnIds finds them.
		Long[] column_ids = matchColumnIds(request,mid);
		crd.setDisplayColumnList(column_ids);
		// The form is passed where a CustomReportHandlerForm is expected, so its numbered criteria
		// getters must be reachable through reflection on its superclass.
		ArrayList<CriteriaDetails> vv = getCriteriaColumns(cf);
		crd.setCriteriaDetails(vv);
		// true and the "select_query_object" key are what this code relies on to get the built
		// SelectQuery back from the map returned by getQuery.
		SelectQuery sql =(SelectQuery)(crd.getQuery(locale,true).get("select_query_object"));
		logger.log(Level.INFO, "Advanced search query:::"+RelationalAPI.getInstance().getSelectSQL(sql));
        Long filterID1 = null;
        // When a filter id is present it is parsed as a Long to edit that filter; otherwise null
        // asks saveFilter to create a new one. A search form overrides either choice inside
        // saveFilter.
        if(id != null)
		{
			filterID1 = saveFilter(crd,owner_id,cf,new Long(id));
		}
		else
		{
			filterID1 = saveFilter(crd,owner_id,cf,null);
		}
         // store select query
		if(filterID1 != null)
		{
			 // The SelectQuery is written into its own DataObject and added first, because its
			 // generated QUERYID is needed for the CustomFilter_SQL link row below.
			 DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			 QueryUtil.addSelectQueryIntoDO(sql, dataObject);
			 DataObject dObj = ResourcesUtil.getInstance().add(dataObject); 
			 Row aRow = dObj.getRow("SelectQuery");
			 // The id is read from the DataObject returned by add, not from the one that was
			 // built, since that returned object is where the generated QUERYID is read.
			 Long queryId = (Long)aRow.get("QUERYID");
			 // adding query id to CustomFilter_SQL table
			 DataObject do1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			 // The link row ties the saved filter to its stored query. getFilterIDFromQID later
			 // resolves this link in the reverse direction.
			 Row r1 = new Row("CustomFilter_SQL");
			 r1.set("FILTERID",filterID1);
			 r1.set("QUERYID",queryId);
			 do1.addRow(r1);
			 do1 = ResourcesUtil.getInstance().add(do1);
			 // Caching the owner-to-query mapping lets getAdvSearchCacheInfo answer the next
			 // lookup without querying CustomFilter_Details again.
			 updateAdvSearchCacheInfo(owner_id, queryId);
			 String datafor = queryId + "_MyView";
			 request.setAttribute("viewName", datafor);
		}
	}
	
	/**
	 * Stores queryId under the "ADVANCEDSEARCH" key for this owner, passing "CustomFilter_SQL" as
	 * the table list. getAdvSearchCacheInfo reads the entry back with the same list.
	 */
	private void updateAdvSearchCacheInfo(Long ownerId,Long queryId) throws Exception
	{
		List tableName = new ArrayList();
		tableName.add("CustomFilter_SQL");
		CacheUtil.addToCache("ADVANCEDSEARCH", ownerId, queryId, tableName);
	}
	
	/**
	 * Returns the current user's advanced-search query id, first from the cache and otherwise from
	 * the database. A database miss leaves queryId null, and that null is cached as well.
	 */
	public Long getAdvSearchCacheInfo() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("CustomFilter_SQL");
		Long ownerId = HdServiceDeskUtil.getInstance().getUserId();
		// The key, owner and table list match what updateAdvSearchCacheInfo stores, so an entry
		// written there is found here.
		Long queryId = (Long)CacheUtil.getFromCache("ADVANCEDSEARCH", ownerId, tableNames, true);
		logger.log(Level.INFO, "queryid to be stored in cache::"+queryId);
		 // On a cache miss the owner's advanced-search filter is looked up by owner id and by the
		 // fixed name that saveFilter gives search filters.
		 if(queryId==null){
		        SelectQueryImpl advSql = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
		        advSql.addSelectColumn(Column.getColumn("CustomFilter_Details", "*"));
		        advSql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "*"));
		        Join fidJoin = new Join("CustomFilter_Details","CustomFilter_SQL", new String[]{"FILTERID"},new String[]{"FILTERID"}, Join.LEFT_JOIN);
		        advSql.addJoin(fidJoin);
		     Criteria filtercrit = new Criteria(Column.getColumn("CustomFilter_Details", "OWNERID"),ownerId,QueryConstants.EQUAL);
		     // For owner 5 this matches FILTER_NAME "advancedSearch_5", the name saveFilter writes
		     // when the form carries search fields.
		     filtercrit = filtercrit.and(new Criteria(Column.getColumn("CustomFilter_Details", "FILTER_NAME"),"advancedSearch_"+ownerId,QueryConstants.EQUAL));
		     advSql.setCriteria(filtercrit);
		     DataObject filterDO = DataAccessUtil.getInstance().get(advSql);
		     // The left join keeps a filter row even when it has no linked query, so the
		     // CustomFilter_SQL table must be checked before its first row is read.
		     if(!filterDO.isEmpty() && filterDO.containsTable("CustomFilter_SQL")) {
		         Row row = filterDO.getFirstRow("CustomFilter_SQL");
		         queryId = (Long)row.get("QUERYID");
		     }
		    // The result is written back even when it is null, so the next call for this owner
		    // takes the cached path.
		    CacheUtil.addToCache("ADVANCEDSEARCH", ownerId, queryId, tableNames);
		 }
		return queryId;
	}
	
	/**
	 * Reads criteria rows 1 to 15 from the form through reflection and returns one CriteriaDetails
	 * for each row that has a non-empty column id, in row order.
	 */
	private ArrayList<CriteriaDetails> getCriteriaColumns(CustomReportHandlerForm crf) throws Exception
	{
		ArrayList<CriteriaDetails> v=new ArrayList<CriteriaDetails>();
		// getDeclaredMethod only finds methods declared on that exact class. The numbered getters
		// must be declared on the form's direct superclass, or NoSuchMethodException is thrown.
		Class c = crf.getClass().getSuperclass();
		Method m1 = null;
		Method m2 = null;
		Method m3 = null;
		Method m4 = null;
		Method m5 = null;
		// The empty arrays select and call the no-argument getters.
		Class param_types[] = {};
		Object param_values[] = {};
		String col_id =null;
		String cri_id =null;
		String cri_name =null;
		String values =null;
		String match_type=null;
		CriteriaDetails cds = null;
		// read the numbered criteria rows through the form's getters
		for(int i=1; i<=15; i++ ){
			// All fifteen getters of each kind must exist, even for rows the user left blank,
			// because every lookup runs before the emptiness test.
			m1 = c.getDeclaredMethod("getColumnID"+i,param_types);
			col_id =(String)m1.invoke(crf, param_values);
			m2 = c.getDeclaredMethod("getCriteriaID"+i,param_types);
			cri_id =(String)m2.invoke(crf, param_values);
			// Only the criteria id is trimmed. Column ids, values and names are used exactly as
			// the form returns them.
			if(cri_id!=null)
				cri_id = cri_id.trim();
			m3 = c.getDeclaredMethod("getValues"+i,param_types);
			values =(String)m3.invoke(crf, param_values);
			m4 = c.getDeclaredMethod("getCriteriaName"+i,param_types);
			cri_name =(String)m4.invoke(crf, param_values);
			// Row i takes its match type from getMatchTypeID(i+1), so it holds the and/or that
			// joins it to the next row. For example, row 3 reads getMatchTypeID4. Row 15 has no
			// successor, and a missing match type also becomes "-".
			if(i<15){
				int j=1+i;
				m5 = c.getDeclaredMethod("getMatchTypeID"+j,param_types);
				match_type =(String)m5.invoke(crf, param_values);
				if(match_type==null)
					match_type="-";
			}
			else{ match_type="-"; }
			// Rows with a null or empty column id are skipped. Later rows still count, so the
			// returned list can have gaps compared with the form's numbering.
			if (col_id!=null && !("".equals(col_id))){
				cds = new CriteriaDetails();
				// The column id must be a decimal number; any other text throws
				// NumberFormatException and aborts the whole save.
				cds.columnID=new Long(col_id);
				cds.criteriaID=cri_id;
				cds.criteriaName=cri_name;
				cds.value=values;
				cds.matchType=match_type;
				v.add(cds);
			}
		}
		return v;
	}

	/**
	 * Maps the columns configured for a module's list view to report column ids. Module "1" uses
	 * RequestsView and module "8" uses CustomerView. moduleid must be numeric, because it is
	 * parsed for the query below.
	 */
	public Long[] matchColumnIds(HttpServletRequest request, String moduleid) throws Exception
	{
		String viewName = null;
		// Any other module id leaves viewName null, and null is then used as the CONFIGNAME value
		// in the criteria further down.
		if(moduleid != null && moduleid.equals("1"))
		{
			viewName = "RequestsView";
		}
		else if(moduleid != null && moduleid.equals("8"))
		{
			viewName = "CustomerView";
		}
		// Loads the module's report columns that are shown and not mapped to another sub-module
		// (MAP2SUBMODULE equal to -1). The loop below searches this set in memory.
		SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		Join join =new Join(Table.getTable("ReportSubModules"), Table.getTable("ReportColumnDetails"), new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, Join.LEFT_JOIN);
		sq1.addJoin(join);
		sq1.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sq1.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"));
		sq1.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
		sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
		sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"));
		sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"));
		// new Long throws NumberFormatException for a null or non-numeric moduleid, despite the
		// null checks above.
		Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),new Long(moduleid),QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"),new Long(-1L),QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"),true,QueryConstants.EQUAL);
		criteria = criteria.and(criteria1).and(criteria2);
		sq1.setCriteria(criteria);
		DataObject ac_do = DataAccessUtil.getInstance().get(sq1);
		// These aliases are the keys shared by the map built below and the COLUMNALIAS values of
		// the view configuration; "Sub Category" includes its space. Each entry is resolved at
		// most once.
		String []mc_cols ={"Category","CompletedTime","CreatedDate","DueBy","Group","Level","Mode","Owner","Priority","Requester","Status","Title","UDF_CHAR1","UDF_CHAR10","UDF_CHAR11","UDF_CHAR12","UDF_CHAR13","UDF_CHAR14","UDF_CHAR15","UDF_CHAR16","UDF_CHAR17","UDF_CHAR18","UDF_CHAR19","UDF_CHAR20","UDF_CHAR21","UDF_CHAR22","UDF_CHAR23","UDF_CHAR24","UDF_CHAR2","UDF_CHAR3","UDF_CHAR4","UDF_CHAR5","UDF_CHAR6","UDF_CHAR7","UDF_CHAR8","UDF_CHAR9","UDF_DATE1","UDF_DATE2","UDF_DATE3","UDF_DATE4","UDF_DATE5","UDF_DATE6","UDF_DATE7","UDF_DATE8","UDF_LONG1","UDF_LONG2","UDF_LONG3","UDF_LONG4","UDF_LONG5","UDF_LONG6","UDF_LONG7","UDF_LONG8","WOID","City","CompanyName","Country","Industry","Sla","Timezone","Sub Category","Item","Urgency","Impact","RequestType","Department","OnBehalfOf"};
		Iterator it = ac_do.getRows("ReportColumnDetails");
		HashMap hm = new HashMap();
		// Builds hm from alias to COLUMN_ID. Named columns are resolved only for module "1", while
		// the UDF columns are tried for every module.
		for(int j=0;j<mc_cols.length;j++)
		{
			String mc = mc_cols[j];
			// For module "1" each named column must have its report row among the loaded ones.
			// Here r is used without a null test, so a missing row throws NullPointerException.
			if(moduleid != null && moduleid.equals("1"))//for requests
			{
				if(mc.equals("Category")){
					// Some aliases need more than COLUMN_NAME to pick one row. Several columns
					// share names such as NAME or FIRST_NAME, so the alias or the display key
					// narrows the match.
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"CATEGORYNAME",QueryConstants.EQUAL));
					hm.put("Category",r.get("COLUMN_ID"));
				}
				if(mc.equals("Department")){
					Criteria crit1 = new Criteria(new Column("ReportColumnDetails","COLUMN_NAME"),"DEPTNAME",QueryConstants.EQUAL);
					Criteria crit2 = crit1.and(new Criteria(new Column("ReportColumnDetails","COLUMN_ALIAS"),"Department Name",QueryConstants.EQUAL));
					Row r = ac_do.getRow("ReportColumnDetails", crit2);
					hm.put("Department",r.get("COLUMN_ID"));
				}
				if(mc.equals("Sub Category")){
					Criteria crit1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"NAME",QueryConstants.EQUAL);
					Criteria crit2 = crit1.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"),"Sub Category",QueryConstants.EQUAL));
					Row r = ac_do.getRow("ReportColumnDetails", crit2);
					hm.put("Sub Category",r.get("COLUMN_ID"));
				}
				if(mc.equals("Item")){
					Criteria crit1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"NAME",QueryConstants.EQUAL);
					Criteria crit2 = crit1.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"),"Category Item",QueryConstants.EQUAL));
					Row r = ac_do.getRow("ReportColumnDetails", crit2);
					hm.put("Item",r.get("COLUMN_ID"));
				}
				if(mc.equals("Urgency")){
					Criteria crit1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"NAME",QueryConstants.EQUAL);
					Criteria crit2 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"),"Urgency",QueryConstants.EQUAL);
					Row r = ac_do.getRow("ReportColumnDetails", crit1.and(crit2));
					hm.put("Urgency",r.get("COLUMN_ID"));
				}
				if(mc.equals("RequestType")){
					Criteria crit1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"NAME",QueryConstants.EQUAL);
					Criteria crit2 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"),"Request type",QueryConstants.EQUAL);
					Row r = ac_do.getRow("ReportColumnDetails", crit1.and(crit2));
					hm.put("RequestType",r.get("COLUMN_ID"));
				}
				if(mc.equals("Impact")){
					Criteria crit1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"NAME",QueryConstants.EQUAL);
					Criteria crit2 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"),"Impact",QueryConstants.EQUAL);
					Row r = ac_do.getRow("ReportColumnDetails", crit1.and(crit2));
					hm.put("Impact",r.get("COLUMN_ID"));
				}
				if(mc.equals("CompletedTime")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"COMPLETEDTIME",QueryConstants.EQUAL));
					hm.put("CompletedTime",r.get("COLUMN_ID"));
				}
				if(mc.equals("CreatedDate")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"CREATEDTIME",QueryConstants.EQUAL));
					hm.put("CreatedDate",r.get("COLUMN_ID"));
				}
				if(mc.equals("DueBy")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"DUEBYTIME",QueryConstants.EQUAL));
					hm.put("DueBy",r.get("COLUMN_ID"));
				}
				if(mc.equals("Group")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"QUEUENAME",QueryConstants.EQUAL));
					hm.put("Group",r.get("COLUMN_ID"));
				}
				if(mc.equals("Level")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"LEVELNAME",QueryConstants.EQUAL));
					hm.put("Level",r.get("COLUMN_ID"));
				}

				if(mc.equals("Mode")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"MODENAME",QueryConstants.EQUAL));
					hm.put("Mode",r.get("COLUMN_ID"));
				}

				if(mc.equals("Owner")){
					// Owner, Requester and OnBehalfOf all use COLUMN_NAME FIRST_NAME, and only
					// their DISPLAY_NAME keys tell them apart.
					Criteria c = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"FIRST_NAME",QueryConstants.EQUAL);
					Criteria c1 = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.reportcols.mod1.techname",QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					hm.put("Owner",r.get("COLUMN_ID"));
				}
				if(mc.equals("Priority")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"PRIORITYNAME",QueryConstants.EQUAL));
					hm.put("Priority",r.get("COLUMN_ID"));
				}
				if(mc.equals("Requester")){
					Criteria c = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"FIRST_NAME",QueryConstants.EQUAL);
					Criteria c1 = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.reportcols.mod1.requestername",QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					hm.put("Requester",r.get("COLUMN_ID"));
				}	
				if(mc.equals("Status")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"STATUSNAME",QueryConstants.EQUAL));
					hm.put("Status",r.get("COLUMN_ID"));
				}	
				if(mc.equals("Title")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"TITLE",QueryConstants.EQUAL));
					hm.put("Title",r.get("COLUMN_ID"));
				}
				if(mc.equals("WOID")){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"WORKORDERID",QueryConstants.EQUAL));
					hm.put("WOID",r.get("COLUMN_ID"));
				}
				
				if(mc.equals("OnBehalfOf")){
					Criteria c = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"FIRST_NAME",QueryConstants.EQUAL);
					Criteria c1 = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.common.obouser",QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					hm.put("OnBehalfOf",r.get("COLUMN_ID"));
				}
			}
			// UDF columns are optional; an alias whose report row is absent is left out of hm and
			// is dropped from the result later.
			if(mc.equals("UDF_CHAR1")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR1",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR1",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR10")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR10",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR10",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR11")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR11",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR11",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR12")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR12",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR12",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR13")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR13",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR13",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR14")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR14",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR14",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR15")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR15",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR15",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR16")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR16",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR16",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR17")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR17",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR17",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR18")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR18",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR18",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR19")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR19",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR19",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR20")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR20",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR20",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR21")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR21",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR21",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR22")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR22",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR22",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR23")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR23",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR23",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR24")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR24",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR24",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR2")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR2",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR2",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR3")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR3",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR3",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR4")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR4",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR4",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR5")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR5",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR5",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR6")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR6",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR6",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR7")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR7",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR7",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR8")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR8",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR8",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_CHAR9")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_CHAR9",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_CHAR9",r.get("COLUMN_ID"));
			}
	
			if(mc.equals("UDF_DATE1")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE1",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE1",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE2")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE2",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE2",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE3")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE3",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE3",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE4")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE4",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE4",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE5")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE5",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE5",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE6")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE6",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE6",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE7")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE7",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE7",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_DATE8")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_DATE8",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_DATE8",r.get("COLUMN_ID"));
			}
	
			if(mc.equals("UDF_LONG1")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG1",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG1",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG2")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG2",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG2",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG3")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG3",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG3",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG4")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG4",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG4",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG5")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG5",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG5",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG6")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG6",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG6",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG7")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG7",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG7",r.get("COLUMN_ID"));
			}
			if(mc.equals("UDF_LONG8")){
				Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"),"UDF_LONG8",QueryConstants.EQUAL));
				if(r != null)
					hm.put("UDF_LONG8",r.get("COLUMN_ID"));
			}
		}
	
		// Reads the column aliases configured for the chosen list view; their order decides the
		// order of the returned ids.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
		sq.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
		sq.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
		Criteria crit = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"),viewName,QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject DO1 = DataAccessUtil.getInstance().get(sq);
		// With no configured columns, an empty array is returned rather than null.
		if(DO1.isEmpty()){
			return new Long[0];
		}
	
		it = DO1.getRows("ACColumnConfiguration");
		Vector vec = new Vector();
		while(it.hasNext())
		{
			Row r=(Row)it.next();
			// COLUMNALIAS must be a non-null String, because equals is called on it.
			String column_id = (String)r.get("COLUMNALIAS");
			for(int i=0;i<mc_cols.length;i++)
			{
				// A configured alias is kept only if it is one of the known aliases and was
				// resolved in hm. For example, "Status" with COLUMN_ID 301 adds "301", while an
				// alias outside the list adds nothing.
				if(column_id.equals(mc_cols[i]))
				{
					Long report_col = (Long)hm.get(mc_cols[i]);
					if(report_col!=null)
						vec.add(report_col.toString());
				}
			}
		}
		// The ids were collected as strings, so makeLongArray parses them back to Long values.
		return makeLongArray(vec);
	}

	/**
	 * Converts a Vector of decimal strings into a Long array of the same length and order. An
	 * empty Vector gives a zero-length array, and any element that is not a String or not numeric
	 * throws.
	 */
	public Long[] makeLongArray(Vector v)
	{
			int size = v.size();
		Long Str[] = new Long[size];
		for(int i=0;i<v.size();i++)
		{
			String ss = (String)v.elementAt(i);
			Str[i] = Long.parseLong(ss);
		}
		return Str;
	}
	
	/**
	 * Finds the filter linked to a stored query through CustomFilter_SQL. A null query id means
	 * the current user's advanced-search query, taken from getAdvSearchCacheInfo.
	 */
	public Long getFilterIDFromQID(Long queryID) throws Exception
	{
		if(queryID==null)
		{
			queryID=getInstance().getAdvSearchCacheInfo();
		}
		Criteria crit = new Criteria(Column.getColumn("CustomFilter_SQL","QUERYID"), queryID, QueryConstants.EQUAL);
		// The result is null when no link row matches the query id.
		Long filterID = (Long)DBUtilities.getInstance().getResultObject("CustomFilter_SQL", crit, "FILTERID");
		return filterID;
	}

	/**
	 * Creates or updates a CustomFilter_Details row and writes the designer's criteria as
	 * CustomFilter_CritCols rows, returning the saved FILTERID or null. Search forms always reuse
	 * the owner's single advanced-search filter, whatever filterID is passed.
	 */
	public Long saveFilter(CustomReportDesigner crd,Long owner_id,CustomFilterForm cf,Long filterID)throws Exception
	{
		//save all records.
		Long filterID1 = null;
		DataObject saveDO = null;
		Row r = null;
		Long queryID = null;
		String searchFilter = cf.getSearchFilter();
		String searchHideFilter = cf.getSearchHideFilter();
		String operation = null;
		// Either search field being non-null, even an empty string, switches to search mode.
		if(searchFilter != null || searchHideFilter != null)
		{
			operation = "Search";
		}
		// queryID is still null here, so the lookup goes through getAdvSearchCacheInfo and yields
		// the owner's advanced-search filter, or null when there is none. A null result makes this
		// call create a new filter.
		if(operation != null && operation.equals("Search"))
		{
			filterID = getFilterIDFromQID(queryID);
		}
		if(filterID != null)//editing.
		{
			// Old criteria and the old query link are deleted before the filter is reloaded, so
			// the reloaded DataObject carries only the details row and the criteria written below
			// fully replace the previous ones.
			deleteFilterEntries(filterID);
			// If the reload finds no details row, r stays null, and the criteria loop below then
			// needs r for FILTERID.
			saveDO = getEditDO(filterID);
			if(!saveDO.isEmpty() && saveDO.containsTable("CustomFilter_Details")){
				r = saveDO.getFirstRow("CustomFilter_Details");
				r.set("FILTER_NAME",cf.getFilterName());
				r.set("MODULE_ID",cf.getModuleID());
				// Only the exact value "private" makes the filter non-public; null or any other
				// value gives IS_PUBLIC true.
				String ispublic = cf.getIsPublic();
				if(ispublic != null && ispublic.equals("private"))
					r.set("IS_PUBLIC",false);
				else
					 r.set("IS_PUBLIC",true);
				// In search mode the form's filter name is overwritten with
				// "advancedSearch_<owner>", which is the name getAdvSearchCacheInfo searches for.
				if(operation != null && operation.equals("Search")){
			    	String filterName = "advancedSearch_"+owner_id;
			    	r.set("FILTER_NAME",filterName);
			    	r.set("IS_ADVANCEDSEARCH",true);
			    }else
			 	    r.set("IS_ADVANCEDSEARCH",false);	
				saveDO.updateRow(r);
			}
		}else { //new .
			// A new details row gets OWNERID below. Edited rows keep their stored owner.
			saveDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			r = new Row("CustomFilter_Details");            			
			r.set("FILTER_NAME",cf.getFilterName());
			r.set("MODULE_ID",cf.getModuleID());
			String ispublic = cf.getIsPublic();
			if(ispublic != null && ispublic.equals("private"))
				r.set("IS_PUBLIC",false);
			else
				r.set("IS_PUBLIC",true);
			if(operation != null && operation.equals("Search")){
		    	String filterName = "advancedSearch_"+owner_id;
		    	r.set("FILTER_NAME",filterName);
		    	r.set("IS_ADVANCEDSEARCH",true);
		    }else
		 	    r.set("IS_ADVANCEDSEARCH",false);	
			r.set("OWNERID",owner_id);
			saveDO.addRow(r);
		}
		//for criteria record.
		ArrayList criteria_details = crd.getCriteriaDetails();
		// Criteria rows are added to the same DataObject as the details row, so one add or update
		// call writes them together.
		if(criteria_details!=null && criteria_details.size()>0){
			CriteriaDetails cd = null;
			Row row5 = null;
			for ( int i=0; i<criteria_details.size(); i++ ){
				cd = (CriteriaDetails)criteria_details.get(i);
				if ( cd != null ){
					row5 = new Row("CustomFilter_CritCols");
					// FILTERID is copied from the details row so that each criteria row references
					// the filter being saved.
					row5.set("FILTERID",r.get("FILTERID"));
					row5.set("COLUMN_ID",cd.columnID);
					if ( cd.criteriaID!=null ){
						try{
							// A criteria id that is not numeric is reported on stderr and the row
							// is saved without CRITERIA_ID rather than failing the save.
							row5.set("CRITERIA_ID",Long.valueOf(cd.criteriaID));
						}catch(Exception ex){ ex.printStackTrace(); }
					}
					row5.set("MATCH_TYPE",cd.matchType );
					row5.set("VALUE",cd.value );
					saveDO.addRow(row5);
				}
			}
		}
		DataObject dobj = null;
		// queryID is never assigned in this method, so add runs exactly when no filter id was
		// found, and update runs for an edited or reused filter.
		if(filterID == null && queryID == null)
	    	dobj = ResourcesUtil.getInstance().add(saveDO);
	    else
	    	dobj = ResourcesUtil.getInstance().update(saveDO);
		// The saved id is read from the returned DataObject; null is returned when it has no
		// details row.
		if(!dobj.isEmpty() && dobj.containsTable("CustomFilter_Details")){
		 	filterID1 = (Long)dobj.getFirstValue("CustomFilter_Details", "FILTERID");
		}
		return filterID1;
	}
	
	/**
	 * Loads one filter's details row with its criteria and query-link rows. The left joins keep
	 * the details row even when either child table has no match.
	 */
	public DataObject getEditDO(Long filterID) throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
		// The first join brings the criteria rows in, so deleteFilterEntries and getFilterDetails
		// can check whether any exist.
		Join j=new Join(Table.getTable("CustomFilter_Details"),Table.getTable("CustomFilter_CritCols"),new String[] {"FILTERID"},new String[]{"FILTERID"},Join.LEFT_JOIN); //left join
		sql.addJoin(j);
		Join j1 = new Join(Table.getTable("CustomFilter_Details"),Table.getTable("CustomFilter_SQL"),new String[] {"FILTERID"},new String[]{"FILTERID"},Join.LEFT_JOIN);
		sql.addJoin(j1);
		sql.addSelectColumn(Column.getColumn("CustomFilter_Details","*"));
		sql.addSelectColumn(Column.getColumn("CustomFilter_CritCols","*"));
		sql.addSelectColumn(Column.getColumn("CustomFilter_SQL","*"));
		Criteria crit=new Criteria(Column.getColumn("CustomFilter_Details","FILTERID"),filterID,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Deletes a filter's criteria rows and its query link, leaving its details row in place;
	 * saveFilter relies on that before rewriting criteria. The filter must exist, because its
	 * details row is read without a check.
	 */
	public void deleteFilterEntries(Long filterID) throws Exception
	{
			DataObject dObj = getEditDO(filterID);
			Row row = dObj.getRow("CustomFilter_Details");
			// The id is re-read from the loaded row, so the deletes below use the value stored in
			// the database.
			filterID=(Long)row.get("FILTERID");
			// Each delete runs only when the loaded filter has rows in that child table.
			if(dObj.containsTable("CustomFilter_CritCols"))
			{
				Criteria crit = new Criteria(Column.getColumn("CustomFilter_CritCols","FILTERID"),filterID,QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			}
			if(dObj.containsTable("CustomFilter_SQL")){
				Criteria crit = new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),filterID,QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			}
	}
	
	/**
	 * Returns the filter's criteria as a JSON array in stored order, each element holding
	 * matchtype, columnid, criteriaid, value and a display string. A null filterID resolves to the
	 * current user's advanced-search filter.
	 */
	public JSONArray getFilterDetails(Locale locale, Long filterID) throws Exception{
		SDResourceBundle bnd=new SDResourceBundle(locale);
		CustomFilterForm cf = new CustomFilterForm();
		JSONArray filterJSON = new JSONArray();
		Long owner_id = HdServiceDeskUtil.getInstance().getUserId();
		// This passes null, so getFilterIDFromQID looks up the cached advanced-search query and
		// returns its linked filter.
		if(filterID == null )
		{
			filterID = getFilterIDFromQID(filterID);
		}
		DataObject do1 = getEditDO(filterID);
		// A filter id with no details row yields an empty array.
		if(do1.containsTable("CustomFilter_Details"))
		{
			Row r = do1.getRow("CustomFilter_Details");
			cf.setFilterName(r.get("FILTER_NAME").toString());
			Boolean ispublic = (Boolean)r.get("IS_PUBLIC");
			ispublic.booleanValue();
			if(filterID == null)
				filterID = (Long)r.get("FILTERID");
			Vector v= getCriteriaFrom(owner_id,filterID,locale);
			String col_id = null;
			CriteriaDetails cd = null;
			Class param_types[] = {Class.forName("java.lang.String")};
			Object param_values[] = new Object[1];
			cf.getClass().getSuperclass();
			int i = 1;
			// The stored match type is shifted back by one row: element j shows the connector
			// saved on row j-1, and the first element shows "-". For rows saved as
			// (A,"and"),(B,"-") the output is A with "-", then B with "and".
			String mTypeVal = "-";
			for( int j=0; j < v.size(); j++){
				JSONObject critObj = new JSONObject();
				critObj.put("matchtype", mTypeVal);
				cd = (CriteriaDetails)v.get(j);
				mTypeVal= cd.matchType;
				critObj.put("columnid", cd.columnID);
				critObj.put("criteriaid", cd.criteriaID);
				Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), cd.columnID, QueryConstants.EQUAL);
				// Every criterion's column must have a DATA_TYPE, because compareTo is called on
				// the result.
				Long colDataType = (Long) DBUtilities.getInstance().getResultObject("ReportColumnDetails", crit, "DATA_TYPE");
				// For data type 6 the value is parsed as a Long and formatted with
				// SDUtil.getTimeAsString for the current user, falling back to the localized "not
				// available" text.
				if(colDataType.compareTo(new Long("6"))==0){
					String naStr=bnd.getString("sdp.common.na");
					String dispValue= SDUtil.getTimeAsString(owner_id,new Long(cd.value),naStr);
					critObj.put("dispvalue", dispValue);
				}else if (colDataType.compareTo(new Long("7"))==0){
					// cd.value must be numeric for both data types 6 and 7, or new Long throws
					// NumberFormatException.
					Long seconds = new Long(cd.value)/1000;
					Long minutes = seconds/60;
					Long hours = minutes/60;
					minutes = minutes%60;
					String dispValue= hours.toString() + bnd.getString("sdp.projects.daydiff.hours") + " " + minutes.toString() + bnd.getString("sdp.projects.daydiff.minutes");
					critObj.put("dispvalue", dispValue);
				} else {
					critObj.put("dispvalue", cd.value);
				}
				critObj.put("value", cd.value);
				String jsonKey = "critrow_"+i;
				filterJSON.put(critObj);
				i++;
			}
		}
		return filterJSON;
	}
	
	/**
	 * Loads a filter's criteria in FILTER_CRITERIA_ID order, with localized column names and
	 * criteria names. owner_id is not used in the query.
	 */
	public static Vector getCriteriaFrom(Long owner_id,Long filter_id,Locale loc) throws Exception
	{
		Vector v=new Vector();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CustomFilter_CritCols"));
		String[] bs={"CRITERIA_ID"};
		String[] rf={"CRITERIA_ID"};
		// Both joins are inner joins, so a criteria row whose CRITERIA_ID or COLUMN_ID has no
		// match in ReportCriteria or ReportColumnDetails is left out.
		Join join1=new Join("CustomFilter_CritCols","ReportCriteria",bs,rf,Join.INNER_JOIN);
		sql.addJoin(join1);
		String[] s0={"COLUMN_ID"};
		String[] s1={"COLUMN_ID"};
		Join join2=new Join("CustomFilter_CritCols","ReportColumnDetails",s0,s1,Join.INNER_JOIN);
		sql.addJoin(join2);
		Column column1 = Column.getColumn("CustomFilter_CritCols", "FILTERID");
		Criteria cri =new Criteria(column1,filter_id,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomFilter_CritCols","*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_NAME"));
		// Ascending FILTER_CRITERIA_ID gives the order that getFilterDetails relies on for its
		// match-type shift.
		sql.addSortColumn(new SortColumn("CustomFilter_CritCols", "FILTER_CRITERIA_ID", true));
		DataObject dObject=DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomFilter_CritCols")){
			SDResourceBundle bnd=new SDResourceBundle(loc);
			Iterator it=dObject.getRows("CustomFilter_CritCols");
			CriteriaDetails cd=null;
			String col_id=null,cri_id=null;Column col=null;Criteria c=null;String col_name=null;
			while(it.hasNext()){
				Row userRow=(Row)it.next();
				cd=new CriteriaDetails();
				// COLUMN_ID, CRITERIA_ID, MATCH_TYPE and VALUE must all be non-null, because
				// toString is called on each.
				col_id=userRow.get("COLUMN_ID").toString();
				cri_id=userRow.get("CRITERIA_ID").toString();
				cd.matchType=userRow.get("MATCH_TYPE").toString();
				cd.value=userRow.get("VALUE").toString();
				cd.columnID = new Long(userRow.get("COLUMN_ID").toString());
				cd.criteriaID=userRow.get("CRITERIA_ID").toString();
				col=Column.getColumn("ReportColumnDetails","COLUMN_ID");
				c=new Criteria(col,col_id,QueryConstants.EQUAL);
				Iterator it1=dObject.getRows("ReportColumnDetails",c);
				if(it1.hasNext()) {
					Row userRow1=(Row)it1.next();
					col_name=userRow1.get("DISPLAY_NAME").toString();
					// DISPLAY_NAME is treated as a resource key; if the bundle lookup throws, the
					// raw key is used as the column name.
					try{
						cd.columnName = bnd.getString(col_name);
					}catch(Exception e){
						cd.columnName = col_name;
					}
				}
				// Each criterion is matched back to its joined rows in the DataObject to get its
				// display name and criteria name.
				col=Column.getColumn("ReportCriteria","CRITERIA_ID");
				c=new Criteria(col,cri_id,QueryConstants.EQUAL);
				Iterator it2=dObject.getRows("ReportCriteria",c);
				if(it2.hasNext()){
					Row userRow1=(Row)it2.next();
					cd.criteriaName=userRow1.get("CRITERIA_NAME").toString();
				}
				v.add(cd);
			}
		}
		return v;
	}

	/**
	 * Replaces a known operator or connector word, such as "is" or "greater than", with its
	 * localized label and turns the HTML apostrophe entity back into a quote. Any other word is
	 * returned unchanged; cvalue must not be null.
	 */
	public String getCriteriaValues(String cvalue,HttpServletRequest request) throws Exception
	{
		//and,or,is,greater than etc..
		if(cvalue.equals("and")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.and").replaceAll("&#39;", "'");
		}else if(cvalue.equals("or")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'");	
		}else if(cvalue.equals("is")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.1").replaceAll("&#39;", "'");
		}else if(cvalue.equals("is not")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.2").replaceAll("&#39;", "'");
		}else if(cvalue.equals("greater than")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.12").replaceAll("&#39;", "'");
		}else if(cvalue.equals("greater or equal")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.13").replaceAll("&#39;", "'");
		}else if(cvalue.equals("less than")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.22").replaceAll("&#39;", "'");
		}else if(cvalue.equals("less or equal")){
			cvalue =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.criteria.24").replaceAll("&#39;", "'");
		}else if(cvalue.equals("contains")){
			cvalue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains").replaceAll("&#39;", "'");	
		}else if(cvalue.equals("does not contain")){
			cvalue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain").replaceAll("&#39;", "'");	
		}else if(cvalue.equals("begins with")){
			cvalue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins").replaceAll("&#39;", "'");	
		}else if(cvalue.equals("ends with")){
			cvalue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends").replaceAll("&#39;", "'");	
		}
		// Matching is exact and case-sensitive, so "Is" is returned as given.
		return cvalue;
	}
}
