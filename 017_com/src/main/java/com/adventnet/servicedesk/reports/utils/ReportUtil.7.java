package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportUtil {
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
	static String ID = "id";
	
	/**
	 * Returns COLUMN_ID to display label for filterable columns, ordered by the translated label.
	 * filterDateColumn keeps only Date-typed columns. Null colids means no restriction by column
	 * id.
	 */
	public HashMap getFilterColumns(boolean filterDateColumn, String[] colids,Locale locale) throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
		String [] joinColumns = {"TYPE_ID"};
		Join join = new Join("QueryFilterColumn","RDTDefinition",joinColumns,joinColumns,1);
		sql.addJoin(join);
		Criteria cri =null;
		if(filterDateColumn){
			Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
		 	cri = new Criteria(column,"java.util.Date",0);
		}
		if(colids !=null){
			Column column = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
			if(cri ==null){
				cri = new Criteria(column,colids,8);
			}else{
				cri = cri.and(column, colids, 8);
			}
		}
		if(cri !=null){
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));
		RelationalAPI.getInstance().getSelectSQL(sql);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		
		String displayColumn=null;
		DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("QueryFilterColumn")){
			Iterator it = dObject.getRows("QueryFilterColumn");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				// ALIAS must be non-null. It is used as a resource key, and a missing key keeps
				// the raw alias.
				displayColumn =userRow.get("ALIAS").toString();
				try{
					displayColumn=bnd.getString(displayColumn);
				}
				catch(Exception ex){
					logger.log(Level.FINE, "Ignore Error---->"+ex.getMessage());
				}
				userRow.set("ALIAS",displayColumn);				
				filteredCols.addRow(userRow);			 	       
			} 
		}	
		
		// The sort runs after translation, so order follows the text shown in the user's locale.
		// The LinkedHashMap keeps that order.
		filteredCols.sortRows("QueryFilterColumn", new SortColumn[] {new SortColumn(new Column("QueryFilterColumn","ALIAS"),Boolean.TRUE)});
		
		Iterator it = filteredCols.getRows("QueryFilterColumn");
		while(it.hasNext()) {
			Row userRow = (Row)it.next();
			hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));			 	       
		} 
		return hash;
	}
	
	/**
	 * Same as getFilterColumns, but reads the CI filter column table.
	 */
	public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids,Locale locale) throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));
		String [] joinColumns = {"TYPE_ID"};
		Join join = new Join("CIQueryFilterColumn","RDTDefinition",joinColumns,joinColumns,1);
		sql.addJoin(join);
		Criteria cri =null;
		if(filterDateColumn){
			Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
		 	cri = new Criteria(column,"java.util.Date",0);
		}
		if(colids !=null){
			Column column = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
			if(cri ==null){
				cri = new Criteria(column,colids,8);
			}else{
				cri = cri.and(column, colids, 8);
			}
		}
		if(cri !=null){
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));
		RelationalAPI.getInstance().getSelectSQL(sql);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		String displayColumn=null;
		DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CIQueryFilterColumn")){
			Iterator it = dObject.getRows("CIQueryFilterColumn");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				displayColumn =userRow.get("ALIAS").toString();
				try{
					displayColumn=bnd.getString(displayColumn);
				}
				catch(Exception ex){
					logger.log(Level.FINE, "Ignore Error---->"+ex.getMessage());
				}
				userRow.set("ALIAS",displayColumn);				
				filteredCols.addRow(userRow);			 	       
			} 
		}	
		
		// The sort runs after translation, so the order follows the localized labels.
		filteredCols.sortRows("CIQueryFilterColumn", new SortColumn[] {new SortColumn(new Column("CIQueryFilterColumn","ALIAS"),Boolean.TRUE)});
		
		Iterator it = filteredCols.getRows("CIQueryFilterColumn");
		while(it.hasNext()) {
			Row userRow = (Row)it.next();
			hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));			 	       
		} 
		return hash;
	}
	
	/**
	 * Maps QUERYID to TITLE. The LinkedHashMap keeps the order of the returned rows.
	 */
	public HashMap getQuerySummaryReports() throws Exception{
		HashMap hash= new LinkedHashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueryReport"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("QueryReport")){
			Iterator it = dObject.getRows("QueryReport");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				hash.put(userRow.get("QUERYID"),userRow.get("TITLE"));			 	       
			} 
		}
		return hash;
	}
	
	
	public HashMap getCIQueryReportTitle() throws Exception{
		// A plain HashMap, so callers get no ordering of titles.
		HashMap hash=new HashMap();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CIQueryReport"));
		sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));
		sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("CIQueryReport")){
			for(Iterator itr=dObj.getRows("CIQueryReport");itr.hasNext();){
				Row row=(Row)itr.next();
				hash.put(row.get("QUERYID"),row.get("TITLE"));
			}
		}
		return hash;
	}
	
	
	/**
	 * Collects filter rows from parameters named "<index>_filterColumn_<id>", ordered by numeric
	 * index. Each name must split into at least three parts and start with a number, or this
	 * throws. Rows with a blank criteriaValue_<id> are skipped.
	 */
	public ArrayList getCriteriaColumns(HttpServletRequest req) throws Exception {
		String param = null;
		CriteriaDetails cds = null;
		HashMap<String,String> criIds = new LinkedHashMap<String,String>();
		ArrayList<CriteriaDetails> criterias = new ArrayList<CriteriaDetails>();
		ArrayList<String> tmp = new ArrayList<String>();
		for(Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			param =(String) e.nextElement();
			if( (param!=null) && (param.indexOf("filterColumn_")>=0) ) {
				String[] tmpparams = param.split("_");
				// For "3_filterColumn_7" this maps "3" to "7", so the row then reads
				// criteriaValue_7, selectCriteria_7 and matchType_7.
				criIds.put(tmpparams[0], tmpparams[2]);
				tmp.add(tmpparams[0]);
			}
		}
		
		int colSize = criIds.size();
		if(colSize>0) {
			Long[] indexs = new Long[colSize];
			for(int i=0; i<colSize; i++) {
				indexs[i] = new Long(tmp.get(i));
			}
			// Sorting as Long puts index 10 after 2, which a string sort would not.
			Arrays.sort(indexs);
			String filterColumn = null;
			for(int i=0; i<colSize; i++) {
				String criteriaValue = req.getParameter("criteriaValue_"+criIds.get(indexs[i].toString()));
				if(criteriaValue!=null && !"".equals(criteriaValue.trim())) {
					String theStr = indexs[i] + "_filterColumn_"+criIds.get(indexs[i].toString());
					filterColumn = req.getParameter(theStr);
					cds = new CriteriaDetails();
					// A missing column parameter becomes -1 rather than null.
					cds.columnID = (filterColumn==null?new Long(-1):new Long(filterColumn));
					cds.criteriaID = req.getParameter("selectCriteria_"+criIds.get(indexs[i].toString()));
					cds.value = criteriaValue;
					// The last index always gets "and", whatever matchType it sent. When the last
					// row is skipped for a blank value, the row before keeps its submitted match
					// type.
					if(i!=(colSize-1)) {
						cds.matchType = req.getParameter("matchType_"+criIds.get(indexs[i].toString()));
					} else {
						cds.matchType = "and";
					}
					criterias.add(cds);
				}
			}
		}
		return criterias;
	}
	
	/**
	 * The query may be null, which returns an empty string. Braces and dollar signs become
	 * underscores, so the date placeholders are matched below as _P_fromdate_ and _P_todate_.
	 */
	public String replaceDate(String query,ReportUtil rutil,Long userId) throws Exception {
		if(query==null) {
			return "";
		}
		query=query.replace('{','_');
		query=query.replace('}','_');
		query=query.replace('$','_');
		
		String preDateFilterType = (String)rutil.getUserReportProperties(userId+"_preDateFilterType");
		if(preDateFilterType!=null) {
			if("predefined".equals(preDateFilterType)) {
				String filterId = (String)rutil.getUserReportProperties(userId+"_dateFilterType");
				// Filter ids "1" to "8" map to named ranges. Any other id leaves both placeholders
				// in the query.
				if("1".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_today>");
					query= query.replaceAll("_P_todate_","<to_today>");
				} else if("2".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thisweek>");
					query= query.replaceAll("_P_todate_","<to_thisweek>");
				} else if("3".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastweek>");
					query= query.replaceAll("_P_todate_","<to_lastweek>");
				} else if("4".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thismonth>");
					query= query.replaceAll("_P_todate_","<to_thismonth>");
				} else if("5".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastmonth>");
					query= query.replaceAll("_P_todate_","<to_lastmonth>");
				} else if("6".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_thisquarter>");
					query= query.replaceAll("_P_todate_","<to_thisquarter>");
				} else if("7".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_lastquarter>");
					query= query.replaceAll("_P_todate_","<to_lastquarter>");
				} else if("8".equals(filterId)) {
					query= query.replaceAll("_P_fromdate_","<from_yesterday>");
					query= query.replaceAll("_P_todate_","<to_yesterday>");
				}
				
			} else {
				if(rutil.getUserReportProperties(userId+"_preFromDate")!=null && !rutil.getUserReportProperties(userId+"_preFromDate").toString().trim().equals("")) {
					query= query.replaceAll(" " + getDateLongValue(rutil.getUserReportProperties(userId+"_preFromDate").toString()),
                                   " datetolong('" +rutil.getUserReportProperties(userId+"_preFromDate") +"')");
				}
				if(rutil.getUserReportProperties(userId+"_preToDate")!=null && !rutil.getUserReportProperties(userId+"_preToDate").toString().trim().equals("")) {
					query= query.replaceAll(" " + getDateLongValue(rutil.getUserReportProperties(userId+"_preToDate").toString()),
                                   " datetolong('" +rutil.getUserReportProperties(userId+"_preToDate") +"')");
				}
			}
		}
		return query;
            
	}
	
	public String getDateLongValue(String textDate) throws Exception { 
		return getDateLongValue(textDate, "DayStart");
	}
    /**
     * Parses yyyy-MM-dd in the current user's time zone. "DayEnd" gives 23:59:59.999; any other
     * type gives midnight. For the same date, DayEnd is 86,399,999 ms after DayStart.
     */
    public String getDateLongValue(String textDate, String type) throws Exception {
        String longValue = textDate;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dateFormat.setTimeZone(tz);
            Date d = dateFormat.parse(textDate);
            d.getTime();
            cal.setTime(d);
            if(type.equals("DayEnd")) {
                cal.set(Calendar.HOUR_OF_DAY,23);
                cal.set(Calendar.MINUTE,59);
                cal.set(Calendar.SECOND,59);
                cal.set(Calendar.MILLISECOND,999);
            } else {
		// Milliseconds are not reset here; the parsed date already carries none.
		cal.set(Calendar.HOUR_OF_DAY,0);
	        cal.set(Calendar.MINUTE,0);
       		cal.set(Calendar.SECOND,0);
            }
            longValue = (new Long(cal.getTime().getTime())).toString();
        }catch(Exception e) {
        	logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
        }
        return longValue;
    }
	
	/**
	 * Returns column ids ordered by COLUMN_ORDER, or null, not an empty array, when the report has
	 * no display columns.
	 */
	public Long[] getDisplayColumnsFrom(Long reportId) throws Exception {

		Long[] dispColumns = null;
		SelectQueryImpl sql;
		sql=getBaseTableAsJoininSQ("CustomReport_DisplayCols","REPORTID");
		Column column = Column.getColumn("CustomReport_DisplayCols", "REPORTID");
		Criteria cri = new Criteria(column,reportId,0);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
		sql.addSortColumn(new SortColumn("CustomReport_DisplayCols","COLUMN_ORDER",true));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("CustomReport_DisplayCols")){
			dispColumns = new Long[dObject.size("CustomReport_DisplayCols")];
			int i = 0;
			Iterator it = dObject.getRows("CustomReport_DisplayCols");
			while(it.hasNext()) {
				Row userRow = (Row)it.next();	
				dispColumns[i++] = (Long)userRow.get("COLUMN_ID");
			} 
		}
		return dispColumns;
	}

	/**
	 * Only the first grouping row is used. Returns null when none exists.
	 */
	public Long getGroupColumnFrom(Long reportId) throws Exception {

		Long columnId = null;
		SelectQueryImpl sql;
		sql=getBaseTableAsJoininSQ("CustomReport_Grouping","REPORTID");
		Column column = Column.getColumn("CustomReport_Grouping", "REPORTID");
		Criteria cri = new Criteria(column,reportId,0);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReport_Grouping", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_Grouping")){
			Iterator it = dObject.getRows("CustomReport_Grouping");
			if(it.hasNext()) {
				Row userRow = (Row)it.next();	
				columnId = (Long)userRow.get("COLUMN_ID");
			} 
		}
		return columnId;
	}


	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception{
		return getAvailableModuleDisplayColumns(moduleId,locale,null);
	}
	
	/**
	 * A null forPage is what the two-argument overload passes.
	 */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception{
		
		DataObject responseDO = getColumnDetails(moduleId,null,locale,forPage);
		return responseDO;
		}

	
	
	//updating additional fields

	public void updateAdditionalFields() throws Exception{
		

		// Maps the id column keys to their entity ids for addORUpdate.
		HashMap hMap = new HashMap();
		hMap.put("orguserid",CustomModuleUtil.getEntityID("orguser"));
		hMap.put("userid",CustomModuleUtil.getEntityID("user"));
		hMap.put("technicianid",CustomModuleUtil.getEntityID("technician"));
		SelectQueryImpl selectQuery=new SelectQueryImpl(Table.getTable("ColumnAliases"));
		// Selected under the alias held in ID.
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID", ID));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases",
				"IS_ENCRYPTED"), Boolean.valueOf(false), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases",
				"IS_UDF"), Boolean.valueOf(true), 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases",
				"INACTIVE"), Boolean.valueOf(false), 0));
	    criteria = criteria.and(Column.getColumn("ColumnAliases", "FIELD_TYPE"),
				new String[]{"Attachment", "Html"}, 9);
		selectQuery.setCriteria(criteria);
		//adding helpdesk criteria
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
		LinkedHashMap<Long, RowMap<String, Object>> dynamicColumnDetails = SDQueryExecutor.execQuery(selectQuery,
				HashDSTransformer.getTransformer(), true);
		ArrayList<String> allServiceTables=new ArrayList<>();
		// Service category tables are loaded reflectively only outside asset builds. In asset
		// builds the list stays empty.
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            allServiceTables.addAll(sdpBridge.getAllServiceCategoryTables());
		}
		if (dynamicColumnDetails != null && !dynamicColumnDetails.isEmpty()) {
			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = dynamicColumnDetails.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Long, RowMap<String, Object>> entry = it.next();
				HashMap<String, Object> userRow = entry.getValue();
				addORUpdate(userRow,hMap,allServiceTables);
			}
		}
		// Runs even when no field matched, so removed columns are still cleaned up.
		updateRemovedAdditionalFields(allServiceTables);

	}
	
	
	/**
	 * Builds the list of field tables: the fixed tables, service tables, then any new TABLENAME
	 * found in the cached ColumnAliases rows. Each cached row must have a TABLENAME.
	 */
	private void updateRemovedAdditionalFields(ArrayList<String> allServiceTables) throws Exception{
		LinkedHashMap<Long, RowMap<String, Object>> hashMap = getHashFromCache("ColumnAliases");
		ArrayList tables = new ArrayList();
		tables.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		tables.addAll(allServiceTables);
		tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"));
		tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"));
		if (hashMap != null) {
			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = hashMap.entrySet().iterator();
			String tableName = null;
			while (it.hasNext()) {
				Map.Entry<Long, RowMap<String, Object>> entry = it.next();
				tableName = entry.getValue().get("TABLENAME").toString();
				// Only cached table names are checked for duplicates, so a table is queried once.
				if (!tables.contains(tableName)) {
					tables.add(tableName);
				}
			}
		}
		int size = tables.size();
		if (size > 0)
		{
			String tableName =null;
			for (int i = 0; i < size; i++) {
				tableName= (String)tables.get(i);
				SelectQueryImpl sql;
				sql=new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
				String [] joinColumns = {"SUBMODULE_ID"};
				Join join = new Join("ReportColumnDetails","ReportSubModules",joinColumns,joinColumns,2);
				sql.addJoin(join);
				Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("ReportColumnDetails"))
				{
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;
					while(it.hasNext()) 
					{
						userRow = (Row)it.next();
						// Deletes the report column rows of that table's submodules when
						// isColumnRemoved reports the column as gone.
						if(isColumnRemoved(tableName,(String)userRow.get("COLUMN_NAME"))) 
						{
							ResourcesUtil.getInstance().delete(userRow);
						} 
					} 
				}
			}
		}
	}
	
	
}
