package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreReportDesigner{
	private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
	private Long userId = null;

	private ArrayList<Long> hrefids = new ArrayList<Long>();
	private boolean retainDateFormat = false;
	/**
	 * rquery holds the last report SQL built by getQuery.
	 */
	private String rquery = null;
    
    /* This method is used to build the query with the given criteria */
    public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor, boolean isReport) throws Exception{
    				
        System.currentTimeMillis();
        // qry returns report_query, showQuerySQL_query and select_query_object, plus chart_query
        // and the multivalue_ keys when they apply.
        Hashtable qry = new Hashtable(2);
        Long module_id = getModuleID();
        String reportType = getReportType();
        
        if(module_id == null) {
             throw new Exception("No module selected !!!");
        }

        Long disp_columns[] = getDisplayColumnList();
        Long matrixGroup1 = getMatrixGroup1();
        Long matrixGroup2 = getMatrixGroup2();
        Long matrixGroup3 = getMatrixGroup3();
        Long matrixGroup4 = getMatrixGroup4();
        Long matrixGroup5 = getMatrixGroup5();
        Long matrixCountColumn = getMatrixCountColumn();
        Long matrixGroupColumn1 = getMatrixGroupColumn1();    
        Long matrixGroupColumn2 = getMatrixGroupColumn2();  
        Long matrixGroupColumn3 = getMatrixGroupColumn3();  
        Long matrixGroupColumn4 = getMatrixGroupColumn4();  
        Long matrixGroupColumn5 = getMatrixGroupColumn5();  
        // With no display columns, the select list is derived from the matrix settings: from
        // eleven matrix slots for an advanced matrix, or from the simple top, left and count
        // columns otherwise.
        if(disp_columns == null) {
        	if(matrixGroup1 != null && "advanced".equals(getMatrixReportType())) {
        		//fall back when no groups are chosen
        		if(matrixCountColumn == null && matrixGroupColumn1 == null){
        			matrixCountColumn = matrixGroup2;
            		matrixGroupColumn1 = matrixGroup3;
            		
            		// these will be added as -1 separately
            		matrixGroup2= new Long(-1);
            		matrixGroup3= new Long(-1);
        		}else if(matrixGroupColumn1 == null){
        			matrixGroupColumn1 = matrixCountColumn;
        			matrixCountColumn = matrixGroup3;
        			matrixGroup3= matrixGroup2;
        			matrixGroup2= new Long(-1);
        		}
        		
        		// The slot order is fixed: five matrix groups, then the count column, then five
        		// group columns. A -1 in a slot means no column.
        		disp_columns = new Long[11];
                disp_columns[0] = matrixGroup1;
                disp_columns[1] = matrixGroup2;
                disp_columns[2] = matrixGroup3;
                disp_columns[3] = matrixGroup4;
                disp_columns[4] = matrixGroup5;
                disp_columns[5] = matrixCountColumn;
                disp_columns[6] = matrixGroupColumn1;
                disp_columns[7] = matrixGroupColumn2;
                disp_columns[8] = matrixGroupColumn3;
                disp_columns[9] = matrixGroupColumn4;
                disp_columns[10] = matrixGroupColumn5;
        	}else {
        		disp_columns = new Long[3];
        	    disp_columns[0] = getSimpleTopColumn();
                disp_columns[1] = getSimpleLeftColumn();
                disp_columns[2] = getSimpleMatrixCountColumn();
                // a string column cannot be used as the summary column
                if(disp_columns[1] != null && (disp_columns[2] == null || disp_columns[1] == disp_columns[2]) ){
                	HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id.longValue()), locale);
                	ColumnData summary_col = (ColumnData)colDetails.get(disp_columns[1]);
                    if(summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")){
                    	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                        throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                    }
                }
        	}
        }
    	Join join1 = null;
     	ArrayList disp_cols = convert2Array(disp_columns);
     	/* Get Tabular Grouping Column */
     	Long tabular_group_column = getTabularGroupColumn();
     	// -1 means no column. The contains check keeps disp_cols free of duplicates.
     	if(tabular_group_column != null && !(new Long(-1)).equals(tabular_group_column) && !disp_cols.contains(tabular_group_column)){
     		disp_cols.add(tabular_group_column);
     	}
     	
     	/*Adding the metrics group by columns*/
     	ArrayList metricGroupColumns = getMetricsGroupColumns();
     	for(int i=0;i<metricGroupColumns.size();i++){
        	if(metricGroupColumns.get(i) != null && !(new Long(-1)).equals(metricGroupColumns.get(i)) && !disp_cols.contains(metricGroupColumns.get(i))){
              		disp_cols.add(metricGroupColumns.get(i));
            	}
     	}
	
     	Long dateFilterColumn = getDateFilterColumn();
     	String preDateFilterType = getPreDateFilterType();
     	ArrayList dateCriteriaList = null;
     	
     	//The date criteria are not built for a Custom View
     	if(dateFilterColumn != null && !isCustomView) {
		     dateCriteriaList = new ArrayList();
		     if("predefined".equals(preDateFilterType)) {
		         String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
		         // The filter type name is lowercased with spaces turned into underscores. For
		         // example, "This Month" becomes "this_month".
		         filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
	             ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
	             CriteriaDetails cds1 = new CriteriaDetails();
	             cds1.columnID = dateFilterColumn;
	             cds1.criteriaID = "25";
	             cds1.criteriaName = "greater or equal";
	             // The from and to bounds come back as milliseconds and are formatted as
	             // yyyy-MM-dd in the user's time zone.
	             cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()),"yyyy-MM-dd",userId); 
	             cds1.matchType = "and";
	             dateCriteriaList.add(cds1);

	             CriteriaDetails cds2 = new CriteriaDetails();
	             cds2.columnID = dateFilterColumn;
	             cds2.criteriaID = "24";
	             cds2.criteriaName = "less or equal";
	             cds2.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()),"yyyy-MM-dd",userId); 
	             cds2.matchType = "and";
	             dateCriteriaList.add(cds2);         
	     }else {
	             CriteriaDetails cds1 = new CriteriaDetails();
	             cds1.columnID = dateFilterColumn;
	             cds1.criteriaID = "25";
	             cds1.criteriaName = "greater or equal";
	             // An empty converted value means no bound on that side, so that criterion is
	             // skipped. The end date is converted with "DayEnd".
	             cds1.value = ReportUtil.getInstance().getDateLongValue(getPreFromDate());
	             cds1.matchType = "and";
	             if(!cds1.value.equals("")){
	 	             dateCriteriaList.add(cds1);         
	             }

	             CriteriaDetails cds2 = new CriteriaDetails();
	             cds2.columnID = dateFilterColumn;
	             cds2.criteriaID = "24";
	             cds2.criteriaName = "less or equal";
	             cds2.value = ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd");
	             cds2.matchType = "and";
	             if(!cds2.value.equals("")){
	 	             dateCriteriaList.add(cds2);         
	             }
         }    
     }
     ArrayList criteriaDetails = getCriteriaDetails();
     ArrayList joinRequireSMList = new ArrayList();
     // Criteria columns are added so their tables are joined. For API calls, their submodule IDs
     // are also collected.
     if(criteriaDetails!=null && criteriaDetails.size()>0){
        ArrayList criteriaColumnIds = getCriteriaColumnIds();
        if(isFromAPI) {
            DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
            Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), 8);
            Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
            while(smListItr.hasNext()){
              Row rcd = (Row) smListItr.next();
              joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
            }
        }
        disp_cols = append(disp_cols,criteriaColumnIds);
     }

	  if(dateFilterColumn != null && !disp_cols.contains(dateFilterColumn)){
	         disp_cols.add(dateFilterColumn); 
	  }

	     
	  // Each chart type adds the columns it needs so that the joins cover them.
	  HashMap chartProperties = getChartProperties();
	  if(chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
	         long chartType = Long.parseLong(chartProperties.get("chartType").toString());

             if((chartType >= 1L && chartType <= 3L) ||
                        chartType == 14L) {
                  Long column = (Long) chartProperties.get("group_column");
	          if(!disp_cols.contains(column))
		      disp_cols.add(column);
                  column = (Long) chartProperties.get("data_column");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
             }
	     else if(chartType >= 4L && chartType <= 9L) {
                  Long column = (Long) chartProperties.get("barXGroup1");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("barXGroup2");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("barYCountColumn");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
            }
            else if(chartType == 10L) {
                  Long column = (Long) chartProperties.get("lineXDate");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("lineXGroup");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
            }
            else if(chartType == 11L) {
                  Long column = (Long) chartProperties.get("timeXDate");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("timeXGroup");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("timeYCountColumn");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
            }
            else if(chartType == 12L) {
                  Long column = (Long) chartProperties.get("areaXDate");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("areaXGroup");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
            }
            else if(chartType == 13L) {
                  Long column = (Long) chartProperties.get("stepXGroup1");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
                  column = (Long) chartProperties.get("stepXGroup2");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
		  column = (Long) chartProperties.get("stepYCountColumn");
                  if(!disp_cols.contains(column))
                      disp_cols.add(column);
 } 
         }	     
         
         // Link column IDs are looked up for the chosen columns and added so they are joined and
         // selected.
         hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols, module_id);
         
         //Adding the Hrefcols to the displayColumns
         if(hrefids.size() > 0) {
            disp_cols = append(disp_cols,hrefids);
         }
         
         
         
         ArrayList sortCols = getTabularOrder();
   	     int size = sortCols == null ? 0 : sortCols.size();
	  	 if(size > 0){
        	if(isFromAPI) {
            	Long[] apiSortCols = new Long[size];
            	int index = 0;
            	for(Object sortCol : sortCols) {
                	apiSortCols[index++] = ((OrderDetails)sortCol).getColumnId();
            	}
            	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
            	Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, 8);
            	Iterator smListItr = dObject.getRows("ReportColumnDetails", requireJoincr);
            	while(smListItr.hasNext()){
               		Row rcd = (Row) smListItr.next();
              		joinRequireSMList.add((Long) rcd.get("SUBMODULE_ID"));
            	}
        	}
		     for(int i = 0; i < size; i++){
		         if(!disp_cols.contains(((OrderDetails)sortCols.get(i)).getColumnId())){
		             disp_cols.add(((OrderDetails)sortCols.get(i)).getColumnId()); 
		         }
		     }
	  	 }
		 //Requeststatusmetrics report
		 Long statusColumnId = null;
		 // The status column ID is kept so the ISPENDING condition below can find its table alias.
		 DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
		 if(reportType.equals("Request Metrics Report")) {
			 statusColumnId = addParentColumnID(dObject, disp_cols, "STATUSNAME", "sdp.reportcols.mod1.requeststatus");
		 }
		/* Add the parent columns needed by the selected columns. */
        ArrayList<Long> dispColsCloned = (ArrayList<Long>) disp_cols.clone();
     	for(Long col : dispColsCloned){
     		Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), col, 0);
     		Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
            if(colRow != null){
            	String dispName = (String)colRow.get("DISPLAY_NAME");
            	if("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName)){
            		addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
            	}else if("status.changed.by".equals(dispName)) {
            		addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
            	}else if("technician.changed.by".equals(dispName)) {
            		addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
            	}else if("group.changed.by".equals(dispName)) {
            		addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
            	}
            }
     	}
		      
	   // The first join-table row is the base table; the rest are joined to it. getJoin may return
	   // null, and that table is then skipped.
	   Vector joinTables = new CustomReportDBParser().getJoinTables(module_id, disp_cols);

     String dbserver = ReportUtil.getInstance().getActiveDBServer();
            
     // Get Base Table Details i.e. The first element in the array 
     Row td = (Row)joinTables.get(0);
     Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
      
     // Construct select query class
     SelectQueryImpl sql = new SelectQueryImpl(base_table);
        
     // Join other tables with the base table if any
     int len = joinTables.size();
     for (int i=1; i<len; i++) {
        join1 = getJoin(joinTables, i);
	    if(join1!=null)
            sql.addJoin(join1);
     }
        
     Criteria cri = setCriteria(module_id,locale,dateCriteriaList,isCustomView, isOldCustomView, isReport);
     sql.setCriteria(cri);

     /*
      * Request metrics only take requests that have a due by time or a first response due time.
      * With a status column, only completed requests are taken.
      */
     if(reportType.equals("Request Metrics Report")) {
         // Request Metrics rows are limited by conditions on DUEBYTIME or FR_DUETIME. With a
         // status column, they must also have ISPENDING false.
         Criteria requestMetricsBasicCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "DUEBYTIME"), 0, 5);
         requestMetricsBasicCriteria = requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(), "FR_DUETIME"), 0, 5));
         if(statusColumnId != null) {
                    HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId }, locale);
                    TableColumn tableInfo = (TableColumn)colDetails.get(statusColumnId);
                    
                    Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), Boolean.FALSE , 0);
                    requestMetricsBasicCriteria = requestMetricsBasicCriteria.and(completedCriteria);
         }
         Criteria existingCriteria = sql.getCriteria();
         // The metrics condition is ANDed onto any existing criteria, or used alone when there are
         // none.
         existingCriteria = existingCriteria == null ? requestMetricsBasicCriteria : existingCriteria.and(requestMetricsBasicCriteria);
         sql.setCriteria(existingCriteria);
     }
     if(!isCustomView) {
		// This runs before the chart clone, so the chart query inherits the custom-report changes.
		sql = alterCustomReportSQL(sql, userId);
     }
        
    // The chart query is cloned at this point so it keeps the joins, criteria and custom-report
    // changes but none of the select, sort and group columns added to sql below.
    SelectQueryImpl sql_chart = (SelectQueryImpl)sql.clone();
    //Adding all the group and Order columns 
    //when there is GroupBy column or order by columns then only adding those columns
    HashMap gc = null;
    // cols puts the tabular group column first, then the sort columns. For example, group 7 with
    // sorts 3 and 5 gives [7, 3, 5].
    if((tabular_group_column != null && !(new Long(-1)).equals(tabular_group_column)) || ( sortCols != null && sortCols.size() > 0)){
	    size = sortCols == null ? 0 : sortCols.size();
	    if(tabular_group_column != null && !(new Long(-1)).equals(tabular_group_column)){
	        size = size + 1;
	    }
	    Long[] cols = new Long[size];
	    int startIndex = 0;
	    if(tabular_group_column != null && !(new Long(-1)).equals(tabular_group_column)){
	        cols[startIndex++] = tabular_group_column;
	    }
	    if(sortCols != null && sortCols.size() > 0) {
	        for(int i = 0; i < sortCols.size(); i++){
	            cols[startIndex++] = ((OrderDetails)sortCols.get(i)).getColumnId();
	         }
	     }
	    
	    if(size > 0){
	        gc = ReportUtil.getInstance().getColumnTableDetails(module_id, cols, locale);
   	  	}
    }    
    
    // The group column is selected and sorted ascending before any other sort column, so rows come
    // out grouped. Custom views alias it by columnAlias; reports alias it by display name.
    if(tabular_group_column != null && !(new Long(-1)).equals(tabular_group_column) && gc != null && gc.size() > 0){
        TableColumn gcol = (TableColumn)gc.get(tabular_group_column);
        Column col = new Column(gcol.tableAlias, gcol.columnName);
        col.setColumnName(gcol.columnName);
        if(isCustomView) {
        	col.setColumnAlias(gcol.columnAlias);
        }else {
        	col.setColumnAlias(gcol.displayName);
        }
        sql.addSelectColumn(col);
        
        col.setColumnName(gcol.columnName);
        if(isCustomView) {
        	col.setColumnAlias(gcol.columnAlias);
        }else {
        	col.setColumnAlias(gcol.displayName);
        }
        sql.addSortColumn(new SortColumn(col, true));
    }
	
    // gc is never null when sortCols is non-empty, because the block above always loads it in that
    // case.
    size = sortCols == null ? 0 : sortCols.size();
   	if(size > 0){
        TableColumn scol = null;
      	for(int i = 0; i < size; i++){
        OrderDetails orderDetails = (OrderDetails)sortCols.get(i);
        scol = (TableColumn)gc.get(orderDetails.getColumnId());
        if(scol != null) {
  			Column sortCol = new Column(scol.tableAlias, scol.columnName);
  			sortCol.setColumnName(scol.columnName);
  			sortCol.setTableAlias(scol.tableAlias);
  			// A sort column already on the query, such as the group column, is not added a second
  			// time.
  			if((!isSortColumnAlreadyAdded(sql,sortCol))){
  				sql.addSortColumn(new SortColumn(sortCol, orderDetails.isAscending()));
  			}
        }
      	}
    }
   /* 
	* Sort by the matrix group columns of the advanced custom report.
	*/    
   if(matrixGroup1!= null){
	   HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[] {getMatrixGroupColumn1(),getMatrixGroupColumn2(),getMatrixGroupColumn3(),getMatrixGroupColumn4(),getMatrixGroupColumn5()}, locale);
        if(mdate.size() > 0){
        	TableColumn scol = (TableColumn)mdate.get(getMatrixGroupColumn1());
            if(scol!=null) {
                sql.addSortColumn(new SortColumn(new Column(scol.tableAlias, scol.columnName), true));
            }
            if(getMatrixGroupColumn2() != null && !(new Long(-1)).equals(getMatrixGroupColumn2())){
                TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn2());
                if(groupCol!=null){
                sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                }
            }
            if(getMatrixGroupColumn3() != null && !(new Long(-1)).equals(getMatrixGroupColumn3())){
                TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn3());
                if(groupCol!=null){
                sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                }
            }
            if(getMatrixGroupColumn4() != null && !(new Long(-1)).equals(getMatrixGroupColumn4())){
                TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn4());
                if(groupCol!=null){
                 sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                 }
             }
            if(getMatrixGroupColumn5() != null && !(new Long(-1)).equals(getMatrixGroupColumn5())){
                TableColumn groupCol = (TableColumn)mdate.get(getMatrixGroupColumn5());
                if(groupCol!=null){
                 sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                 }
             }
         }     

       }
	   
	   
/*
 * Group, select and sort by the metrics group columns.
 */
if(metricGroupColumns != null && metricGroupColumns.size() > 0){
    HashMap metricGroupColumnDetails = null;
    // metricCols is sized to the full list but filled only with real column IDs, so trailing slots
    // stay null. For example, [4, -1, 9] gives [4, 9, null].
    Long[] metricCols = new Long[metricGroupColumns.size()];
    int metricStartIndex = 0;
    for(int i=0;i<metricGroupColumns.size();i++) {
        Long groupCol = (Long)metricGroupColumns.get(i);
        if(groupCol != null && (new Long(-1)).equals(groupCol) == false) {
        metricCols[metricStartIndex++]=groupCol;
        }
    }
    
    metricGroupColumnDetails = ReportUtil.getInstance().getColumnTableDetails(module_id,metricCols, locale);
    List groupByList = new ArrayList();
    // Each metric group column is selected, sorted ascending and grouped on, in list order.
    for(int i=0;i<metricGroupColumns.size();i++){
        Long groupCol = (Long)metricGroupColumns.get(i);
        if(groupCol != null && (new Long(-1) ).equals(groupCol) == false) {
             TableColumn tc = (TableColumn)metricGroupColumnDetails.get(groupCol);
             groupByList.add(Column.getColumn(tc.tableAlias,tc.columnName,tc.displayName));
             sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
             sql.addSortColumn(new SortColumn(new Column(tc.tableAlias, tc.columnName), true));
         }
     }
    if(groupByList.size()>0){
    GroupByClause gbc=new GroupByClause(groupByList);
    sql.setGroupByClause(gbc);
    }
   }	   
   // disp_cols is rebuilt here from the display columns plus the link columns only. Criteria, date
   // filter, sort, chart and parent columns added earlier only widen the joins and are not
   // selected.
   Long[] tmp_cols = concat(disp_columns, hrefids);
   HashMap ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp_cols, locale);
    /* Adding Select Columns */
        disp_cols = convert2Array(tmp_cols);
      
        TableColumn tc = null;
      
        len = disp_cols.size();
        ArrayList dateCols = null;
        Vector multiValueColumnIds = new Vector();
        Hashtable multiValueColumnHash = new Hashtable();
        Vector multiValueColumnDetails = new Vector();
        if(retainDateFormat == true) {
        	dateCols = new ArrayList();
        }
        for(int i=0; i<len; i++) {
            tc = (TableColumn)ct.get((Long)disp_cols.get(i));
            if(tc != null) {
                // For API calls, multi-value columns are left out of the select list. Their ID
                // maps to "alias.column" text for the multi-value functions.
                if(isFromAPI && tc.apiDisplayName != null) {
                    multiValueColumnIds.add((Long)disp_cols.get(i));
                    multiValueColumnHash.put(disp_cols.get(i).toString(), (new Column(tc.tableAlias, tc.columnName)).toString());
                }else{
            		if(isCustomView) {
            			sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));	
            		}
            		else{
                        String colAlias = tc.columnAlias;
                        if(reportType.equals("Request Metrics Report")) {
                            //Display for Count column
                        	if(colAlias.startsWith("Count_")) {
                            	Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName, tc.displayName);
                            	countColumn = countColumn.count();
                            	countColumn.setColumnAlias(tc.displayName);
                            	countColumn.setTableAlias(tc.tableAlias);
                            	sql.addSelectColumn(countColumn);
                            }
                            //Display for Average column
                            else if(colAlias.startsWith("Average_")) {			
                            	Column countColumn = Column.getColumn(tc.tableAlias, tc.columnName, tc.displayName);
                                countColumn = countColumn.average();
                                countColumn.setColumnAlias(tc.displayName);
                                countColumn.setTableAlias(tc.tableAlias);
                                sql.addSelectColumn(countColumn);			
                            }
                            //Display for Percentage column
                            else if(colAlias.startsWith("Percentage_") || colAlias.startsWith("Compliance_")) {
                            	// The base table is joined a second time under the alias
                            	// columnAlias + tableAlias, on WORKORDERID and on the flag column.
                            	// Percentage_ matches rows where the flag is true; Compliance_
                            	// matches rows where it is false.
                            	String newTableAlias = tc.columnAlias + tc.tableAlias;
                                Criteria joinCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "WORKORDERID"), Column.getColumn(newTableAlias,"WORKORDERID"), 0);
                                if(colAlias.startsWith("Percentage_")){
                                	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias,tc.columnName), true, 0));
                                }else{
                                	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias,tc.columnName), false, 0));
                                }
                                Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, 1);
                                sql.addJoin(newJoin);
            
                                // The percentage is count(joined rows) * 100 / count(column) in
                                // BIGINT, so the result is truncated. For example, 30 of 40 gives
                                // 3000 / 40 = 75, and 2 of 3 gives 200 / 3 = 66.
                                Column c1 = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(newTableAlias,tc.columnName).count(), 100);		
                                c1.setDataType("BIGINT");

                                Column c3 = Column.getColumn(tc.tableAlias,tc.columnName);
                                c3 = c3.count();
                                c3.setDataType("BIGINT");
                                
                                Column c2 = Column.createOperation(Operation.operationType.DIVIDE, c1, c3);
                                c2.setDataType("BIGINT");
                                
                                // The ratio is returned only when the condition on the count c3
                                // holds; otherwise the CASE yields 0.
                                CaseExpression ce = new CaseExpression(tc.displayName);
                                ce.addWhen(new Criteria(c3, 0, 1), c2);
                                ce.elseVal(0L);
                                ce.setDataType("BIGINT");
            
                                sql.addSelectColumn(ce);
                            }else {
                                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
                            }  
                          
                       }else if("java.lang.Boolean".equals(tc.dataType)) {
            			   sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
                       }else {
            			sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
            		}
            	}
                // dateCols is non-null whenever retainDateFormat is true, because it is created
                // above under the same flag.
                if(retainDateFormat == true && "java.util.Date".equals(tc.dataType) ) {
                	dateCols.add(tc.tableAlias+"."+tc.columnName);
                }
            
        	 }	
           }      
        }
           // The vector always holds these two entries once filled, so the isEmpty check below
           // depends only on isFromAPI.
           multiValueColumnDetails.add(multiValueColumnIds);
           multiValueColumnDetails.add(multiValueColumnHash);     
          if(chartProperties!=null && chartProperties.size()>0 && !isCustomView) {
              long chartType = Long.parseLong(chartProperties.get("chartType").toString());
          
              // The null placeholder comes from the replace_null_as setting, defaulting to "NA".
              // It is localized when the bundle has it and kept raw otherwise, and quotes are
              // stripped because it ends up in SQL.
              Hashtable fld =ReportUtil.getInstance().getReportSettingVariables();
	      String def_value = (String)fld.get("replace_null_as");
	      if(def_value == null) {
		    def_value = "NA";
	      }
	      
              try{
                    SDResourceBundle bnd = new SDResourceBundle(locale);
		    def_value = bnd.getString(def_value);
		    def_value = def_value.replaceAll("'", "");
              }catch(Exception e){
              }

              if((chartType >= 1L && chartType <= 3L) ||
                        chartType == 14L) {
                 
                  Long group_column = (Long) chartProperties.get("group_column");
                  Long data_column = (Long) chartProperties.get("data_column");
                  String summary_by = (String) chartProperties.get("summary_by");
                
                  if(data_column == null || data_column.longValue() == -1) {
		      //If no data column is selected take group column as data column
                      data_column = group_column;
                  }
                
                  Long tmp[] = {group_column, data_column};
	   
                  ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
                  tc = (TableColumn)ct.get(data_column);
                  boolean isNumericColumn = false;
			      
                  // def_value is never reset inside a branch. Once a Date, Boolean, Integer, Long
                  // or Double column sets it to "0", every later coalesce in that branch also uses
                  // "0", even for a text column.
                  if("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) ||
	                         "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) ||
	                         "java.lang.Double".equals(tc.dataType) ) {
	              def_value = "0";
		      isNumericColumn = true;
		    
	          }
                
	          // A count summary gives COUNT plus a group by on the data column. Any other summary
	          // gives SUM with no group by on it.
	          if("count".equals(summary_by)) {
                     sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
		     sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
	          }
	          else {
	         	  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "SUM", def_value));
	          }
		    
                  // The ORDER BY is appended as raw text and refers to select positions: count
                  // first, descending. A date group column sorts by position 2, ascending.
                  String order_by = " order by 1 desc";
                  isNumericColumn = false;
                
                  tc = (TableColumn)ct.get(group_column);
                  if("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) ||
	                         "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) ||
	                         "java.lang.Double".equals(tc.dataType)) {
	               def_value = "0";
		       isNumericColumn = true;
		       if("java.util.Date".equals(tc.dataType)) {
		             order_by = " order by 2 asc";
	         	}
		    
	          }
		    
                  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
		  sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
                
                  addMSPAggrigateColumn(sql ,sql_chart);
                
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		      		// "BINARY " is stripped from the generated SQL before the ordering is
		      		// appended.
		      		tmpQry = tmpQry.replaceAll("BINARY ","");
                  tmpQry += order_by;
                
                  qry.put("chart_query", tmpQry);
              }
	      else if(chartType >= 4L && chartType <= 9L) {
	
		  //Warning : Do not change the order in which the columns are added as the order by
		  // clause depends upon the type of the first of the select columns
		  Long barXGroup1 = (Long) chartProperties.get("barXGroup1");
		  Long barXGroup2 = (Long) chartProperties.get("barXGroup2");
		  Long barYCountColumn = (Long) chartProperties.get("barYCountColumn");
		  String order_by = " order by 1 desc";
		  
		  // A single-group bar chart uses the first group for both axes.
		  if(barXGroup2 == null) {
		      barXGroup2 = barXGroup1;
		  }

		  Long tmp[] = {barXGroup1, barXGroup2, barYCountColumn};
		
		  ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
		  tc = (TableColumn)ct.get(barYCountColumn);
		  boolean isNumericColumn = false;
		  if("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) ||
		                     "java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) ||
		                     "java.lang.Double".equals(tc.dataType)) {
	          def_value = "0";
		  isNumericColumn = true;
		          
		 }
            
         sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
		 sql_chart.addGroupByColumn(getCoalesceFunction(tc, isNumericColumn, null, def_value));
		   
		 boolean isNumericColumn1 = false;
		 TableColumn tc1 = (TableColumn)ct.get(barXGroup1);
		 // Here only Date, Boolean and Long group columns switch the ordering to position 1
		 // ascending, or position 2 for Date.
		 if("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) ||
		                      "java.lang.Long".equals(tc1.dataType)) {
	          isNumericColumn1 = true;
		  def_value = "0";
		  order_by = " order by 1 asc";
		  if("java.util.Date".equals(tc1.dataType)) {
		          order_by = " order by 2 asc";
	          }
		 }
		  
		 sql_chart.addSelectColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value));
		 sql_chart.addGroupByColumn(getCoalesceFunction(tc1, isNumericColumn1, null, def_value)); 
		  
		 boolean isNumericColumn2 = false;
		 TableColumn tc2 = (TableColumn)ct.get(barXGroup2);
		 if(tc2 != null) {
		      if("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) ||
	                       "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) ||
	                       "java.lang.Double".equals(tc2.dataType)) {
	              isNumericColumn2 = true;
		      def_value = "0";
	          }
			  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value));
			  // The second group coalesces nulls to "1" in GROUP BY but to def_value in the select
			  // list.
			  sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, "1"));
		   
		  }
		  
		  addMSPAggrigateColumn(sql ,sql_chart);
		  
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
	      	/* Query restructuring for Stacked BarCharts (2D and 3D) */
			  if((chartType == 6L || chartType == 7L) && isNumericColumn1) {
				logger.log(Level.INFO,"isNumeric of GroupBy term is " + isNumericColumn1);
				logger.log(Level.INFO,"Restructuring Query for Stacked Bar Chart (2D/3D)");
				String groupByClause = "GROUP BY ";
				List<Function> functionList = sql_chart.getGroupByColumns();
				// For stacked bar charts with a numeric first group, the generated GROUP BY is cut
				// off and rebuilt from bare columns. Any text after "GROUP BY" in tmpQry is
				// dropped with it.
				tmpQry = tmpQry.split("GROUP BY")[0];
				for (Function f : functionList) {
					Object[] functionArgs=f.getFunctionArguments();					
					// Each group-by entry may be nested functions, so the first argument is
					// unwrapped until it is a Column. For example, COALESCE(t.c, 0) becomes t.c.
					while(!functionArgs[0].getClass().getName().equals("com.adventnet.ds.query.Column")){
						functionArgs=((Function) functionArgs[0]).getFunctionArguments();
					}
					groupByClause += ((Column)functionArgs[0]).getTableAlias()+".";
					groupByClause += ((Column)functionArgs[0]).getColumnName()+", ";
				}
				// This trims the trailing ", " from the last column, giving "GROUP BY a.x, b.y".
				groupByClause = groupByClause.substring(0, groupByClause.length()-2);
				logger.log(Level.FINE,"GroupBy Clause is : " + groupByClause);
				tmpQry += groupByClause ;
				logger.log(Level.FINE,"tmpQry is : " + tmpQry);
			  }
		      tmpQry = tmpQry.replaceAll("BINARY ","");
              tmpQry += order_by;
              qry.put("chart_query", tmpQry);
          }
	  else if(chartType == 10L) {
              Long lineXDate = (Long) chartProperties.get("lineXDate");
              Long lineXGroup = (Long) chartProperties.get("lineXGroup");
              // The line and area charts use the group column as the Y column as well.
              Long lineYCountColumn = lineXGroup;
                
              Long tmp[] = {lineXDate, lineXGroup, lineYCountColumn};
	
              ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
              tc = (TableColumn)ct.get(lineYCountColumn);
                
              sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));
		
	      TableColumn tc1 = (TableColumn)ct.get(lineXDate);
	    
              sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));
            
              TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
                
              boolean isNumericColumn2 = false;
              if("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) ||
	                      "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) ||
	                      "java.lang.Double".equals(tc2.dataType)) {
	          def_value = "0";
		  isNumericColumn2 = true;
	      }
	 
	      // The date axis is always coalesced as numeric with 0.
	      sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
              sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value));
                
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		      tmpQry = tmpQry.replaceAll("BINARY ","");
              qry.put("chart_query", tmpQry);
          }
	  else if(chartType == 11L) {
              Long timeXDate = (Long) chartProperties.get("timeXDate");
              Long timeXGroup = (Long) chartProperties.get("timeXGroup");
              Long timeYCountColumn = (Long) chartProperties.get("timeYCountColumn");
                
              Long tmp[] = {timeXDate, timeXGroup, timeYCountColumn};
	
              ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
              tc = (TableColumn)ct.get(timeYCountColumn);
                
              sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));
		
	      TableColumn tc1 = (TableColumn)ct.get(timeXDate);
	    
              sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));
            
              TableColumn tc2 = (TableColumn)ct.get(timeXGroup);
                
              boolean isNumericColumn2 = false;
              if("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) ||
	                      "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) ||
	                      "java.lang.Double".equals(tc2.dataType)) {
	          def_value = "0";
		  isNumericColumn2 = true;
	      }
	 
	      sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
              sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value));
                
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		      tmpQry = tmpQry.replaceAll("BINARY ","");
              qry.put("chart_query", tmpQry);
          }
	  else if(chartType == 12L) {
              Long lineXDate = (Long) chartProperties.get("areaXDate");
              Long lineXGroup = (Long) chartProperties.get("areaXGroup");
              Long lineYCountColumn = lineXGroup;
                
              Long tmp[] = {lineXDate, lineXGroup, lineYCountColumn};
	
              ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
              tc = (TableColumn)ct.get(lineYCountColumn);
                
              sql_chart.addSelectColumn(new Column(tc.tableAlias, tc.columnName));
		
	      TableColumn tc1 = (TableColumn)ct.get(lineXDate);
	    
              sql_chart.addSortColumn(new SortColumn(tc1.tableAlias, tc1.columnName, true));
            
              TableColumn tc2 = (TableColumn)ct.get(lineXGroup);
                
              boolean isNumericColumn2 = false;
              if("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) ||
	                      "java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) ||
	                      "java.lang.Double".equals(tc2.dataType)) {
	          def_value = "0";
		  isNumericColumn2 = true;
	      }
			  sql_chart.addSelectColumn(getCoalesceFunction(tc1, true, null, "0"));
              sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value));
                
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
                    tmpQry = tmpQry.replaceAll("BINARY ","");
              qry.put("chart_query", tmpQry);
          }
	  else if(chartType == 13L) {
		  Long stepXGroup1 = (Long) chartProperties.get("stepXGroup1");
		  Long stepXGroup2 = (Long) chartProperties.get("stepXGroup2");
		  Long stepYCountColumn = (Long) chartProperties.get("stepYCountColumn");
		  
		  if(stepXGroup2 == null) {
		      stepXGroup2 = stepXGroup1;
		  }

		  Long tmp[] = {stepXGroup1, stepXGroup2, stepYCountColumn};
		
		  ct = ReportUtil.getInstance().getColumnTableDetails(module_id, tmp, locale);
		  tc = (TableColumn)ct.get(stepYCountColumn);
		  boolean isNumericColumn = false;
		  if("java.util.Date".equals(tc.dataType) || "java.lang.Boolean".equals(tc.dataType) ||
				"java.lang.Integer".equals(tc.dataType) || "java.lang.Long".equals(tc.dataType) ||
				"java.lang.Double".equals(tc.dataType)) {
			  def_value = "0";
			  isNumericColumn = true;
		  }
		   
		  sql_chart.addSelectColumn(getCoalesceFunction(tc, isNumericColumn, "COUNT", def_value));
		   
		  TableColumn tc1 = (TableColumn)ct.get(stepXGroup1);
		  boolean isNumericColumn2 = false;
		  if("java.util.Date".equals(tc1.dataType) || "java.lang.Boolean".equals(tc1.dataType) ||
				"java.lang.Integer".equals(tc1.dataType) || "java.lang.Long".equals(tc1.dataType) ||
				"java.lang.Double".equals(tc1.dataType)) {
			  def_value = "0";
			  isNumericColumn2 = true;
		  }
		  // The step chart's first group is grouped on as a bare column, inserted at group-by
		  // position 0.
		  sql_chart.addGroupByColumn(new Column(tc1.tableAlias, tc1.columnName, tc1.displayName),0);
		   
		  TableColumn tc2 = (TableColumn)ct.get(stepXGroup2);
		  boolean isNumericColumn3 = false;

		  if(tc2 != null) {
			  if("java.util.Date".equals(tc2.dataType) || "java.lang.Boolean".equals(tc2.dataType) ||
					"java.lang.Integer".equals(tc2.dataType) || "java.lang.Long".equals(tc2.dataType) ||
					"java.lang.Double".equals(tc2.dataType)) {
				  def_value = "0";
				  isNumericColumn3 = true;
			  }
			  sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn3, null, "1"));
		   
		  }
		  
		  sql_chart.addSelectColumn(getCoalesceFunction(tc1, isNumericColumn2, null, def_value));
		  if(tc2 != null) {
			  sql_chart.addSelectColumn(getCoalesceFunction(tc2, isNumericColumn3, null, def_value));
		  }
		 
		  addMSPAggrigateColumn(sql ,sql_chart);
                                // Recreating the query with modified data for MDH.
                                MDHSettings.getInstance().updateHelpdeskCriteria(sql_chart);
                                String tmpQry = RelationalAPI.getInstance().getSelectSQL(sql_chart);
		      tmpQry = tmpQry.replaceAll("BINARY ","");
              qry.put("chart_query", tmpQry);
	   }
       }
       // This runs after every chart query has been built, so it changes only the report query.
       alterFinalReportSQL(sql, userId);
       logger.log(Level.INFO,"SQL in CoreReportDesigner : {0}" , sql);
       logger.log(Level.INFO,"SQL String : {0}" , RelationalAPI.getInstance().getSelectSQL(sql));
	   
		// The show-query copy is taken before the MDH criteria are applied, so the query shown to
		// the user does not carry them.
		SelectQuery showQueryOptionSQL = (SelectQuery) sql.clone();
		
		// MDH criteria go on the report query only when it is not opened in the query editor and
		// is not a custom view.
		if(!openWithQueryEditor && !isCustomView) {
		  	MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		}
		
	    qry.put("select_query_object", sql);

		// Here "BINARY" is removed without the trailing space, unlike the chart queries.
		rquery = RelationalAPI.getInstance().getSelectSQL(sql).replaceAll("BINARY","");
		String showQuerySQL = RelationalAPI.getInstance().getSelectSQL(showQueryOptionSQL).replaceAll("BINARY","");

       /*
        * For API requests, get the details of the multi-value columns
        * and make sure the required database functions exist.
        */
       if(isFromAPI == true && multiValueColumnDetails.isEmpty() == false) {
		List gcColList = sql.getGroupByColumns();
		boolean isgroupByAdded = false;
		if(gcColList != null && gcColList.isEmpty() == false){
			isgroupByAdded = true;
		}
		HashMap apiMap = getAPIReportSQLDetails(multiValueColumnDetails,locale,isgroupByAdded);
		String functionStr = (String)apiMap.get("multivalue_functions");
		qry.put("multivalue_functions",functionStr);
		qry.put("multivalue_columnHeader",(Hashtable)apiMap.get("multivalue_columnHeader"));
		qry.put("multivalue_columnRDT", (Hashtable)apiMap.get("multivalue_columnRDT"));
		qry.put("multicolumn_details", (Hashtable)apiMap.get("multicolumn_details"));

		// Before the multi-value functions are used, the server-specific check for them runs.
		if("postgres".equals(dbserver)) {
			ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
		}else if("mssql".equals(dbserver)) {
			ReportUtil.getInstance().isSQLFunctionsAlreadyCreated();
		}

	}
        // CUSTOM_CRITERIA strings from the join tables are concatenated in join order, with no
        // separator. The result is appended to the chart, report and show queries.
        String customCriteria = null;
        len = joinTables.size();
        for(int i = 0; i < len; i++){
            td = (Row)joinTables.get(i);
            if(td.get("CUSTOM_CRITERIA") != null ){
                if(customCriteria == null) {  
                  customCriteria = (String)td.get("CUSTOM_CRITERIA");
                }
                else {
                  customCriteria += (String)td.get("CUSTOM_CRITERIA");
                }
            }
        }

	    if(customCriteria != null){
	        String chart_query = (String)qry.get("chart_query");
                if ( chart_query != null )  {
                	qry.put("chart_query", appendQuery(chart_query, customCriteria));
	        }
	        rquery = appendQuery(rquery, customCriteria);
	        showQuerySQL = appendQuery(showQuerySQL, customCriteria);
	    }
		
		if(retainDateFormat == true && dateCols.size() > 0) {
			int date_cols_size = dateCols.size();
			for(int j=0;j<date_cols_size;j++) {
				String columnName = (String)dateCols.get(j);
				// replaceAll takes the name as a regex, so the dot in "alias.column" matches any
				// character. Every occurrence is wrapped as longtodate(alias.column).
				rquery = rquery.replaceAll(columnName, "longtodate("+columnName+")");
				showQuerySQL = showQuerySQL.replaceAll(columnName, "longtodate("+columnName+")");
			}
		} 
		
		//Replace the column references suffixed with "_" by a CHAR(1) cast.
		len = disp_cols.size();
		// Any "alias.column_" reference is turned into a one-character cast. For example, "t.C_"
		// becomes "CAST(t.C AS CHAR(1))". Custom views are left as is.
		for(int i=0; i<len; i++) {
		    tc = (TableColumn)ct.get(disp_cols.get(i));
            if(tc != null && !isCustomView) {
               rquery = rquery.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
			   showQuerySQL = showQuerySQL.replaceAll(tc.tableAlias+"."+tc.columnName+"_", "CAST("+tc.tableAlias+"."+tc.columnName+" AS CHAR(1))");
            }
        }
   
		String moduleName = ReportUtil.getInstance().getModuleName(getModuleID());
		String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try{
           defaultValue = bnd.getString(defaultValue);
        }
       	catch(Exception e){
           
        }
		// the value is put inside an SQL string literal
		if(defaultValue != null) {
			// The value goes inside a quoted SQL literal, so single quotes are doubled. For
			// example, it's becomes it''s.
			defaultValue = defaultValue.replace("'", "''");
		}
		// For the tasks module, an extra "Estimated Effort Str" column is spliced in before
		// ESTIMATEDEFFORT. It joins non-zero days, hours and minutes with localized units, for
		// example "1 day 2 hrs ", and shows defaultValue when the effort is 0.
		if(moduleName.equals("sdp.reports.tasks") && rquery.indexOf("ESTIMATEDEFFORT") != -1){
        	if("postgres".equals(dbserver)) {
	  	  		// The match text must equal the generated SQL exactly. Postgres output has
	  	  		// unquoted aliases and uses || to join text.
	  	  		rquery = rquery.replace("taskdet.ESTIMATEDEFFORT AS", "(case when taskdet.estimatedeffort = 0 then '"+defaultValue+"' else (case when taskdet.estimatedeffortdays != 0 then (taskdet.estimatedeffortdays || ' "+bnd.getString("sdp.contract.printView.day")+" ') else '' end || case when taskdet.estimatedefforthours != 0 then (taskdet.estimatedefforthours || ' "+bnd.getString("sdp.common.hrs")+" ') else '' end || case when taskdet.estimatedeffortminutes != 0 then (taskdet.estimatedeffortminutes || ' "+bnd.getString("sdp.common.mins")+" ') else '' end) end) AS \"Estimated Effort Str\" , taskdet.ESTIMATEDEFFORT AS");
	  		} else {
	  	  		// The other servers quote identifiers and join text with +, so each number is cast
	  	  		// to varchar(10) first.
	  	  		rquery = rquery.replace("\"taskdet\".\"ESTIMATEDEFFORT\" AS", "CASE WHEN \"taskdet\".\"ESTIMATEDEFFORT\" = 0 THEN '"+defaultValue+"' ELSE (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTDAYS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTDAYS\" AS varchar(10)) + ' "+bnd.getString("sdp.contract.printView.day")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTHOURS\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTHOURS\" AS varchar(10)) + ' "+bnd.getString("sdp.common.hrs")+" ' ELSE ''END) + (CASE WHEN \"taskdet\".\"ESTIMATEDEFFORTMINUTES\" != 0 THEN CAST(\"taskdet\".\"ESTIMATEDEFFORTMINUTES\" AS varchar(10)) + ' "+bnd.getString("sdp.common.mins")+" ' ELSE ''END) END AS \"Estimated Effort Str\" , \"taskdet\".\"ESTIMATEDEFFORT\" AS");
	  		}
	  	}
	  	System.out.println("RQ = " +rquery);
	  	System.out.println("CQ = " +qry.get("chart_query"));
       	qry.put("report_query", rquery);
		qry.put("showQuerySQL_query", showQuerySQL);
       	return qry;
   }
    
}
