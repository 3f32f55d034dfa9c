/*
 * Stores a tabular report's layout as child rows keyed by the report's REPORTID, and reads those
 * rows back into a report object. On save, the base class first produces the report row. Then
 * display columns, aggregated columns, the grouping column, sort order, summary flags and one
 * chart-properties row are added to the caller's DataObject. On load, each reader queries one
 * child table by REPORTID and fills either an APITabularReportConfig, using the name-based columns
 * (COLUMN_NAME, *_COLUMNNAME), or a CoreReportDesigner, using the id-based columns. The only
 * shared state is the lazily created singleton.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class APITabularReportData extends APIReportData{
	
    /**
     * Shared instance, created on the first getInstance call and returned to every later caller.
     */
    private static APITabularReportData apiTabularReportData=null;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private APITabularReportData(){
		
	}
	
	/**
	 * Lazily creates the single instance on first use; later calls return that same object.
	 */
	public static APITabularReportData getInstance(){
		if(apiTabularReportData==null){
			apiTabularReportData = new APITabularReportData();
		}
		return apiTabularReportData;
	}
	
	/**
	 * Adds one CustomReport_ColsToTotal row that sets one aggregation flag for one column.
	 * columnName names the flag column, e.g. "IS_SUM". A column listed under both sum and average
	 * therefore gets two rows, each with a single flag set to TRUE. setReportColsToTotal later
	 * folds these rows back into per-aggregation lists.
	 */
	private void addSummaryColumnDetails(String columnName, Object columnsId, DataObject dataObject, Object reportId) throws Exception{
        Row row =  new Row("CustomReport_ColsToTotal");
        row.set("REPORTID", reportId);
        row.set("COLUMN_NAME", columnsId);
        row.set(columnName,Boolean.TRUE);
        dataObject.addRow(row);
	}
	
	/**
	 * Builds the properties row for the chart's family, or returns null when chartId matches none
	 * of the five checks; saveDataInDB then adds nothing. The checks run in a fixed order (single
	 * series, bar, multi series, time series, area) and the first match decides the table. The
	 * keys read from chartProperties are the same keys the set*ChartProperties readers below put
	 * back into their maps.
	 */
	private Row saveChartInfoInDB(Row reportRow, Long chartId, HashMap chartProperties){
		Row chartRow=null;
		APIReportUtil.getInstance();
		// Single-series charts are stored in PieChartProperties, with the group column, the data
		// column, the display format and the summary type.
		if(ReportUtil.getInstance().isSingleSeriesChart(chartId)){
			chartRow = new Row("PieChartProperties");
			chartRow.set("REPORTID", reportRow.get("REPORTID"));
			chartRow.set("FIRST_GROUP_COLUMNNAME", chartProperties.get("group_column"));
			chartRow.set("SECOND_GROUP_COLUMNNAME", chartProperties.get("data_column"));
			chartRow.set("FORMAT_ID", chartProperties.get("display_format"));
			chartRow.set("SUMMARY_TYPE", chartProperties.get("summary_by"));
		}else if(ReportUtil.getInstance().isBarChartFamily(chartId)){
			chartRow = new Row("BarChartProperties");
			chartRow.set("REPORTID", reportRow.get("REPORTID"));
			// A "-1" from the client means no second X group and is stored as null. Any other
			// value, including null, is stored as given.
			Object barXGroup2 = "-1".equals(chartProperties.get("barXGroup2"))? null : chartProperties.get("barXGroup2")  ;
			chartRow.set("BARXGROUP1_COLUMNNAME", chartProperties.get("barXGroup1"));
			chartRow.set("BARXGROUP2_COLUMNNAME", barXGroup2);
			Object barYCountColumn = "-1".equals(chartProperties.get("barYCountColumn"))?  chartProperties.get("barXGroup1") : chartProperties.get("barYCountColumn")  ;
			chartRow.set("BARYCOUNT_COLUMNNAME", barYCountColumn);//sometimes the BarYCount will not present in the chartProperties 
		    ///(like the BarYCount column and BarXGroup 1 will be same during this case)
		    //So, getting the BarXGroup1  and setting the value for BarYCount Column in that case
			chartRow.set("BARYTARGETFROM", chartProperties.get("barYtargetFrom"));
			chartRow.set("BARYTARGETTO", chartProperties.get("barYtargetTo"));
			chartRow.set("BARCHARTBY", chartProperties.get("barChartBy")); 
		}else if(ReportUtil.getInstance().isMultiSeriesChart(chartId)){
			chartRow = new Row("LineChartProperties");
			chartRow.set("REPORTID", reportRow.get("REPORTID"));
			chartRow.set("LINEXDATE_COLUMNNAME", chartProperties.get("lineXDate"));
			chartRow.set("LINEXGROUP_COLUMNNAME", chartProperties.get("lineXGroup"));
			chartRow.set("LINEYCOUNT_COULMNNAME", chartProperties.get("lineXGroup"));
			chartRow.set("DATEFORMAT", chartProperties.get("lineDateFormat"));
		}else if(ReportUtil.getInstance().isTimeSeriesChart(chartId)){
			chartRow = new Row("TimeChartProperties");
			chartRow.set("REPORTID", reportRow.get("REPORTID"));
			chartRow.set("TIMEXDATE_COLUMNNAME", chartProperties.get("timeXDate"));
			chartRow.set("TIMEXGROUP_COLUMNNAME", chartProperties.get("timeXGroup"));
			chartRow.set("TIMEYCOUNT_COLUMNNAME", chartProperties.get("timeYCountColumn"));
			chartRow.set("DATEFORMAT", chartProperties.get("timeDateFormat"));
		}else if(ReportUtil.getInstance().isAreaChart(chartId)){ 
			chartRow = new Row("AreaChartProperties");
			chartRow.set("REPORTID", reportRow.get("REPORTID"));
			chartRow.set("AREAXDATE_COLUMNNAME", chartProperties.get("areaXDate"));
			chartRow.set("AREAXGROUP_COLUMNNAME", chartProperties.get("areaXGroup"));
			chartRow.set("AREAYCOUNT_COLUMNNAME", chartProperties.get("areaXGroup"));
			chartRow.set("DATEFORMAT", chartProperties.get("areaDateFormat"));
		}
		return chartRow;
	}
	
	@Override
	protected Row saveDataInDB(DataObject dataObject, APIReportConfig rc) throws Exception{
        Row reportRow = super.saveDataInDB(dataObject, rc);
        
        APITabularReportConfig trc = (APITabularReportConfig) rc;
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        
        String[] displayColumns = trc.getDisplayColumns();
        String[] cntCols = trc.getCntCols();
        String[] sumCols = trc.getSumCols();
        String[] avgCols = trc.getAvgCols();
        String[] minCols = trc.getMinCols();
        String[] maxCols = trc.getMaxCols();
        
        if(displayColumns != null){
	        int len = displayColumns.length;
	        //Adding DisplayColumns Details
	        for(int i = 0; i < len; i++){
	        	// Invalid ids are skipped, but COLUMN_ORDER still comes from the position in the
	        	// original array. For ["a","bad","c"] the stored orders are "1" and "3", leaving a
	        	// gap. The order is stored as a String.
	        	if(apiReportUtil.isValidColumnId(displayColumns[i])){
	        		Row displayRow = new Row("CustomReport_DisplayCols");
			        displayRow.set("REPORTID", reportRow.get("REPORTID"));
			        displayRow.set("COLUMN_NAME", displayColumns[i]);
			        displayRow.set("COLUMN_ORDER", String.valueOf(i+1));
			        dataObject.addRow(displayRow);
	        	}
	        }
        }
        // Aggregation rows are written only when at least one display column was supplied, even if
        // every one of them failed validation. The aggregation column ids are not passed through
        // isValidColumnId.
        if(displayColumns != null && displayColumns.length>0){
	        //Adding Count Column Details
	        int length = cntCols == null ? 0 : cntCols.length;
	        // A null array counts as zero columns, so each missing aggregation list is simply
	        // skipped.
	        for(int i=0;i<length;i++){
	        	addSummaryColumnDetails("IS_COUNT",cntCols[i],dataObject, reportRow.get("REPORTID"));
	        }
	             
	        //Adding Sum Column Details
	        length = sumCols == null ? 0 : sumCols.length;
	        for(int i=0;i<length;i++){
	        	addSummaryColumnDetails("IS_SUM",sumCols[i],dataObject,reportRow.get("REPORTID"));
	        }
	        
	        //Adding Average Column Details
	        length = avgCols == null ? 0 : avgCols.length;
	     
	        
	        for(int i=0;i<length;i++){
	        	addSummaryColumnDetails("IS_AVG",avgCols[i],dataObject,reportRow.get("REPORTID"));
	        }
	        
	        //Adding Minimum Column Details
	        length = minCols == null ? 0 : minCols.length;
	        for(int i=0;i<length;i++){
	        	// Minimum columns are flagged IS_SMALL and maximum columns IS_LARGE.
	        	// setReportColsToTotal maps the flags back the same way.
	        	addSummaryColumnDetails("IS_SMALL",minCols[i],dataObject,reportRow.get("REPORTID"));
	        }
	        
	        //Adding Maximum Column Details
	        length = maxCols == null ? 0 : maxCols.length;
	        for(int i=0;i<length;i++){
	        	addSummaryColumnDetails("IS_LARGE",maxCols[i],dataObject,reportRow.get("REPORTID"));
	        }
        }
        
        //Adding Grouping columns Detail
        String groupByColumn = trc.getGroupByColumn();
        // Only one grouping column is stored, and only when it passes isValidColumnId.
        if(apiReportUtil.isValidColumnId(groupByColumn)){
        	Row groupRow = new Row("CustomReport_Grouping");
	        groupRow.set("REPORTID", reportRow.get("REPORTID"));
	        groupRow.set("COLUMN_NAME", groupByColumn);
	        dataObject.addRow(groupRow);
        }

        //Adding Sorting Details
        ArrayList<OrderDetails> orderBy = trc.getSortInformation();
        // A null sort list is treated as empty, so no sorting rows are written.
        int size = orderBy != null ? orderBy.size() : 0;
        
        if(size > 0){
        	for(int i = 0; i < size; i++){
        		Object columnID=orderBy.get(i).getColumnId();
        		// When the entity has no column data for the id, the last dot-separated part is
        		// removed and the rest is used. For "a.b.c" that gives "a.b"; an id without a dot
        		// is kept as it is. Validation then runs on the result.
        		ColumnData cd =  APIReportConfig.getInstance().getColumnDataFromId(rc.getEntityName(), columnID.toString() );
        		if(cd == null){
        			String columnIdStr = columnID.toString();
			        int lastDotIndex = columnIdStr.lastIndexOf('.');
			        columnID = (lastDotIndex != -1) ? columnIdStr.substring(0, lastDotIndex) : columnIdStr;//to handle report sorting goto column having null columnName
				}
        		if(apiReportUtil.isValidColumnId(columnID)) {
	        		Row sortRow = new Row("CustomReport_Sorting");
			        sortRow.set("REPORTID", reportRow.get("REPORTID"));
			        sortRow.set("COLUMN_NAME",columnID);
			        sortRow.set("SORT_TYPE", orderBy.get(i).isAscending());
			        // SORT_ORDER is the 1-based list position, so a skipped entry leaves a gap.
			        // For example, if entry 2 of 3 is invalid, orders 1 and 3 are stored.
			        // getReportSortingInformation then places them in slots 0 and 2 and fills slot
			        // 1 with a placeholder.
			        sortRow.set("SORT_ORDER",Long.valueOf(i+1));
			        dataObject.addRow(sortRow);
        		}
        	}
        }  
        
        //Adding Report Summarized Details
        boolean groupBySummary = trc.getGroupBySummary();
        boolean pageSummary = trc.getPageSummary();
        boolean reportSummary = trc.getReportSummary();
        boolean summaryOnly = trc.getSummaryOnly();
        // The summary row is written only when at least one flag is true. With no row,
        // setReportSummaryDetails leaves the target's flags untouched.
        if(groupBySummary || pageSummary || reportSummary || summaryOnly){
	        Row summaryRow = new Row("CustomReport_Summary");
	        summaryRow.set("REPORTID", reportRow.get("REPORTID"));
	        summaryRow.set("GROUP_SUMMARY", Boolean.valueOf(groupBySummary));
	        summaryRow.set("PAGE_SUMMARY", Boolean.valueOf(pageSummary));
	        summaryRow.set("REPORT_SUMMARY", Boolean.valueOf(reportSummary));
	        summaryRow.set("SUMMARY_ONLY", Boolean.valueOf(summaryOnly));
	        dataObject.addRow(summaryRow);
        }
          
        Long chartId = trc.getChartId();
        // Chart details are stored only when a chart id is set. A null row from saveChartInfoInDB
        // (an unmatched chart family) is dropped.
        if(chartId != null){
        	 Row chartRow = saveChartInfoInDB(reportRow, chartId, trc.getChartProperties());
        	 if(chartRow != null){	 
        		 dataObject.addRow(chartRow);
        	 }	
       	}
        return reportRow;    
	}
	
	
	
	
	/**
	 * Returns the grouping column of the report: COLUMN_NAME when isAPISupported, otherwise
	 * COLUMN_ID. Returns null when the report has no grouping row. This reader queries through
	 * DataAccessUtil, whereas the other readers use ResourcesUtil.
	 */
	public Object getGroupColumn(Long reportId, boolean isAPISupported) throws Exception {
             Object columnId = null;
             String columnName= isAPISupported ? "COLUMN_NAME":"COLUMN_ID";
             SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("CustomReport_Grouping", "REPORTID");
             Column column1 = Column.getColumn("CustomReport_Grouping", "REPORTID");
             Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
             sql.setCriteria(cri);
             sql.addSelectColumn(Column.getColumn("CustomReport_Grouping", "GROUPING_COLID"));
             sql.addSelectColumn(Column.getColumn("CustomReport_Grouping", "COLUMN_ID"));
             sql.addSelectColumn(Column.getColumn("CustomReport_Grouping", "COLUMN_NAME"));
             DataObject dObject = DataAccessUtil.getInstance().get(sql);
             if(dObject.containsTable("CustomReport_Grouping")){
                 Iterator it = dObject.getRows("CustomReport_Grouping");
                 // Only the first row is read; saveDataInDB writes at most one grouping row per
                 // call.
                 if(it.hasNext()){
                     Row userRow = (Row)it.next();
                     columnId = userRow.get(columnName);
                   }
                }
              return columnId;
           }
	
	
	/**
	 * Rebuilds the sort list by slot. Entries carry COLUMN_NAME when isAPISupported, otherwise
	 * COLUMN_ID, with the stored SORT_TYPE as the ascending flag.
	 */
	public ArrayList<OrderDetails> getReportSortingInformation(Long reportId, boolean isAPISupported) throws Exception{
        String columnName= isAPISupported ? "COLUMN_NAME":"COLUMN_ID";
		ArrayList<OrderDetails> sortCols = new ArrayList<OrderDetails>(3);
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("CustomReport_Sorting", "REPORTID");
		Column column1 = new Column("CustomReport_Sorting", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_Sorting", "SORTING_COLID"));
		sql.addSelectColumn(new Column("CustomReport_Sorting", "COLUMN_ID"));
		sql.addSelectColumn(new Column("CustomReport_Sorting", "COLUMN_NAME"));
		sql.addSelectColumn(new Column("CustomReport_Sorting", "SORT_ORDER"));
		sql.addSelectColumn(new Column("CustomReport_Sorting", "SORT_TYPE"));
		// Rows arrive ordered by SORT_ORDER ascending. The fallback for a row with a null
		// SORT_ORDER reuses the slot of the row read just before it.
		sql.addSortColumn(new SortColumn("CustomReport_Sorting", "SORT_ORDER", true));
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_Sorting")){
			int size = dObject.size("CustomReport_Sorting");
			// The list holds at least three slots once the table is present, pre-filled with placeholder id
			// -1 ascending. Slots with no stored row keep the placeholder. If the table is absent,
			// an empty list is returned.
			sortCols.add(0, new OrderDetails(Long.valueOf(-1), true));
			sortCols.add(1, new OrderDetails(Long.valueOf(-1), true));
			sortCols.add(2, new OrderDetails(Long.valueOf(-1), true));
			if(size > 0){
				Iterator it = dObject.getRows("CustomReport_Sorting");
				int sort_order=0;
				while (it.hasNext()) {
					Row userRow = (Row) it.next();
					if(userRow.get("SORT_ORDER") != null){
						// SORT_ORDER is 1-based and maps to slot SORT_ORDER-1; the list grows with
						// placeholders for values above 3. A row with a null SORT_ORDER takes the slot of the row
						// before it, or slot 0 if it is the first.
						sort_order = Integer.valueOf(userRow.get("SORT_ORDER").toString());
					    sort_order--;
				    }
					// Example: a row with SORT_ORDER 5 maps to slot 4. The three-slot list grows
					// to five, and slot 3 gets a placeholder.
					while(sortCols.size() <= sort_order){
						sortCols.add(new OrderDetails(Long.valueOf(-1), true));
					}
					// If two rows map to the same slot, the one read later overwrites the earlier
					// one.
					sortCols.set(sort_order, new OrderDetails(userRow.get(columnName),userRow.getBoolean("SORT_TYPE")));
				}
			}
		}
		return sortCols;
	}

	/**
	 * Reads every CustomReport_ColsToTotal row of the report and sorts each row's column into the
	 * count, sum, average, max and min lists by its flags. The lists are then set on the target
	 * object. An obj that is an APIReportConfig is filled by column name and cast to
	 * APITabularReportConfig. Any other obj is cast to CoreReportDesigner and filled by column id.
	 */
	public void setReportColsToTotal(Long reportId, Object obj) throws Exception{
		Vector cnt = new Vector();
		Vector sum = new Vector();
		Vector avg = new Vector();
		Vector min = new Vector();
		Vector max = new Vector();
		boolean isAPISupported = obj instanceof APIReportConfig;
		String columnName= isAPISupported ? "COLUMN_NAME":"COLUMN_ID";
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("CustomReport_ColsToTotal", "REPORTID");
		Column column1 = new Column("CustomReport_ColsToTotal", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "SUMMARYCOLID"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "COLUMN_ID"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "COLUMN_NAME"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "IS_COUNT"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "IS_SUM"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "IS_AVG"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "IS_LARGE"));
		sql.addSelectColumn(new Column("CustomReport_ColsToTotal", "IS_SMALL"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_ColsToTotal")){
			Iterator it = dObject.getRows("CustomReport_ColsToTotal");
			while (it.hasNext()) {
				Row userRow = (Row) it.next();
				// One row can add its column to several lists. For example, IS_SUM and IS_AVG both
				// true puts the column in both sum and avg. Each list keeps row order.
				Object columnValue = userRow.get(columnName);
				// Flags are compared through toString against "true", so a stored Boolean TRUE
				// matches.
				if("true".equals(userRow.get("IS_COUNT").toString())){
					cnt.add(columnValue);
				}
				if("true".equals(userRow.get("IS_SUM").toString())){
					sum.add(columnValue);
				}
				if("true".equals(userRow.get("IS_AVG").toString())){
					avg.add(columnValue);
				}
				if("true".equals(userRow.get("IS_LARGE").toString())){
					max.add(columnValue);
				}
				if("true".equals(userRow.get("IS_SMALL").toString())){
					min.add(columnValue);
				}
			}
		}
		
		// The API target takes String arrays from APIReportUtil. The designer takes Long arrays
		// from ReportUtil.
		if(isAPISupported){
			APITabularReportConfig trc = (APITabularReportConfig) obj;
			APIReportUtil apiReportUtil = APIReportUtil.getInstance();
			trc.setCntCols(apiReportUtil.convertToStringArray(cnt.toArray()));
			trc.setSumCols(apiReportUtil.convertToStringArray(sum.toArray()));
			trc.setAvgCols(apiReportUtil.convertToStringArray(avg.toArray()));
			trc.setMaxCols(apiReportUtil.convertToStringArray(max.toArray()));
			trc.setMinCols(apiReportUtil.convertToStringArray(min.toArray()));
		}else{
			CoreReportDesigner crd = (CoreReportDesigner) obj;
			ReportUtil reportUtil = ReportUtil.getInstance();
			crd.setCountColumns(reportUtil.convertToLongArray(cnt.toArray()));
			crd.setSumColumns(reportUtil.convertToLongArray(sum.toArray()));
			crd.setAvgColumns(reportUtil.convertToLongArray(avg.toArray()));
			crd.setMaxColumns(reportUtil.convertToLongArray(max.toArray()));
			crd.setMinColumns(reportUtil.convertToLongArray(min.toArray()));
		}
	}

	/**
	 * Copies the report's stored summary flags onto the target, using only the first
	 * CustomReport_Summary row. Flags are only ever set to true. A stored false, or a missing row,
	 * leaves the target's current value in place.
	 */
	public void setReportSummaryDetails(Long reportId, Object obj) throws Exception{
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		CoreReportDesigner crd = null;
		APITabularReportConfig trc = null;
		if(isAPISupported){
			trc = (APITabularReportConfig) obj;
		}else{
			crd = (CoreReportDesigner) obj;
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("CustomReport_Summary", "REPORTID");
		Column column1 = new Column("CustomReport_Summary", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("CustomReport_Summary", "*"));
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReport_Summary")){
			Iterator it = dObject.getRows("CustomReport_Summary");
			if(it.hasNext()){
				Row userRow = (Row) it.next();
				if("true".equals(userRow.get("GROUP_SUMMARY").toString())){
					if(isAPISupported){
						trc.setGroupBySummary(true);
					}else{
						crd.setGroupSummary(true);
					}
				}
				if("true".equals(userRow.get("PAGE_SUMMARY").toString())){
					if(isAPISupported){
						trc.setPageSummary(true);
					}else{
						crd.setPageSummary(true);
					}
				}
				if("true".equals(userRow.get("REPORT_SUMMARY").toString())){
					if(isAPISupported){
						trc.setReportSummary(true);
					}else{
						crd.setReportSummary(true);
					}
				}
				// On the API path SUMMARY_ONLY is applied through setReportSummary, so a stored
				// summary-only flag comes back as reportSummary. On the designer path it calls
				// showSummaryDetails.
				if("true".equals(userRow.get("SUMMARY_ONLY").toString())){
					if(isAPISupported){
						trc.setReportSummary(true);
					}else{
						crd.showSummaryDetails(true);
					}
				}
			}
		}
	}
	
	/**
	 * Loads the first PieChartProperties row of the report into a map and sets it on the target.
	 * The map uses the keys saveChartInfoInDB reads for single-series charts, plus chartType. The
	 * API target gets the *_COLUMNNAME values and the designer gets the *_COLUMNID values. Nothing
	 * is set when no row exists.
	 */
	public void setPieChartProperties(Long reportId, long chartId, Object obj) throws Exception {
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		String firstGroup,secondGroup;
		if(isAPISupported){
			firstGroup = "FIRST_GROUP_COLUMNNAME";
			secondGroup = "SECOND_GROUP_COLUMNNAME";
		}else{
			firstGroup = "FIRST_GROUP_COLUMNID";
			secondGroup = "SECOND_GROUP_COLUMNID";
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("PieChartProperties", "REPORTID");
		Column column1 = new Column("PieChartProperties", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("PieChartProperties", "*"));
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("PieChartProperties")){
			Iterator it = dObject.getRows("PieChartProperties");
			if(it.hasNext()){
				// The LinkedHashMap keeps insertion order, so chartType is always the first key.
				// The primitive chartId is boxed into a Long.
				HashMap hash = new LinkedHashMap(5);
				Row userRow = (Row) it.next();
				hash.put("chartType", chartId);
				hash.put("group_column", userRow.get(firstGroup));
				hash.put("data_column", userRow.get(secondGroup));
				// FORMAT_ID is read as a Long, while the other values are passed through as
				// stored.
				hash.put("display_format", userRow.getLong("FORMAT_ID"));
				hash.put("summary_by", userRow.get("SUMMARY_TYPE"));
				if(isAPISupported){
					((APITabularReportConfig)obj).setChartProperties(hash);
				}else{
					((CoreReportDesigner)obj).setChartProperties(hash);
				}
			}
		}
	}
	
	/**
	 * Loads the first BarChartProperties row into a map keyed barXGroup1, barXGroup2,
	 * barYCountColumn and barChartBy, plus chartType. The API target reads the *_COLUMNNAME
	 * columns and the designer reads the id columns. The map has no barYtargetFrom or barYtargetTo
	 * keys, although saveChartInfoInDB writes those.
	 */
	public void setBarChartProperties(Long reportId, long chartId, Object obj) throws Exception {
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		String barXGroup1,barXGroup2,barYCount;
		if(isAPISupported){
			barXGroup1 = "BARXGROUP1_COLUMNNAME";
			barXGroup2 = "BARXGROUP2_COLUMNNAME";
			barYCount  = "BARYCOUNT_COLUMNNAME";
		}else{
			barXGroup1 = "BARXGROUP1";
			barXGroup2 = "BARXGROUP2";
			barYCount  = "BARYCOUNTCOULMN";
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("BarChartProperties", "REPORTID");
		Column column1 = new Column("BarChartProperties", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("BarChartProperties", "REPORTID"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARXGROUP1"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARXGROUP1_COLUMNNAME"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARXGROUP2"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARXGROUP2_COLUMNNAME"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARYCOUNTCOULMN"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARYCOUNT_COLUMNNAME"));
		sql.addSelectColumn(new Column("BarChartProperties", "BARCHARTBY"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("BarChartProperties")){
			Iterator it = dObject.getRows("BarChartProperties");
			if(it.hasNext()){
				HashMap hash = new LinkedHashMap(5);
				Row userRow = (Row) it.next();
				hash.put("chartType", chartId);
				hash.put("barXGroup1", userRow.get(barXGroup1));
				// A second group stored as null comes back as null, not as the "-1" marker the
				// save path accepts.
				hash.put("barXGroup2", userRow.get(barXGroup2));
				hash.put("barYCountColumn", userRow.get(barYCount));
				hash.put("barChartBy", userRow.getString("BARCHARTBY"));
				if(isAPISupported){
					((APITabularReportConfig)obj).setChartProperties(hash);
				}else{
					((CoreReportDesigner)obj).setChartProperties(hash);
				}
			}
		}
	}
	
	/**
	 * Loads the first LineChartProperties row into a map keyed lineXDate, lineXGroup,
	 * lineYCountColumn and lineDateFormat, plus chartType. The API target reads the name columns
	 * and the designer reads LINEXDATE, LINEXGROUP and LINEYCOUNTCOULMN.
	 */
	public void setLineChartProperties(Long reportId, long chartId, Object obj) throws Exception {
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		String lineXDate,lineXGroup,lineYCount;
		if(isAPISupported){
			lineXDate = "LINEXDATE_COLUMNNAME";
			lineXGroup = "LINEXGROUP_COLUMNNAME";
			lineYCount = "LINEYCOUNT_COULMNNAME";
		}else{
			lineXDate = "LINEXDATE";
			lineXGroup = "LINEXGROUP";
			lineYCount = "LINEYCOUNTCOULMN";
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("LineChartProperties", "REPORTID");
		Column column1 = new Column("LineChartProperties", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("LineChartProperties", "REPORTID"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEXDATE"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEXDATE_COLUMNNAME"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEXGROUP"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEXGROUP_COLUMNNAME"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEYCOUNTCOULMN"));
		sql.addSelectColumn(new Column("LineChartProperties", "LINEYCOUNT_COULMNNAME"));
		sql.addSelectColumn(new Column("LineChartProperties", "DATEFORMAT"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("LineChartProperties")){
			Iterator it = dObject.getRows("LineChartProperties");
			if(it.hasNext()){
				HashMap hash = new LinkedHashMap(5);
				Row userRow = (Row) it.next();
				hash.put("chartType", chartId);
				hash.put("lineXDate", userRow.get(lineXDate));
				hash.put("lineXGroup", userRow.get(lineXGroup));
				hash.put("lineYCountColumn", userRow.get(lineYCount));
				// DATEFORMAT is shared by both paths and read as a String.
				hash.put("lineDateFormat", userRow.getString("DATEFORMAT"));
				if(isAPISupported){
					((APITabularReportConfig)obj).setChartProperties(hash);
				}else{
					((CoreReportDesigner)obj).setChartProperties(hash);
				}
			}
		}
	}
	
	/**
	 * Loads the first TimeChartProperties row into a map keyed timeXDate, timeXGroup,
	 * timeYCountColumn and timeDateFormat, plus chartType. These match the keys saveChartInfoInDB
	 * reads for time-series charts, so a loaded map can be saved again. The target type decides
	 * between the name and id columns.
	 */
	public void setTimeChartProperties(Long reportId, long chartId, Object obj) throws Exception {
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		String timeXDate,timeXGroup,timeYCount;
		if(isAPISupported){
			timeXDate = "TIMEXDATE_COLUMNNAME";
			timeXGroup = "TIMEXGROUP_COLUMNNAME";
			timeYCount = "TIMEYCOUNT_COLUMNNAME";
		}else{
			timeXDate = "TIMEXDATE";
			timeXGroup = "TIMEXGROUP";
			timeYCount = "TIMEYCOUNTCOULMN";
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("TimeChartProperties", "REPORTID");
		Column column1 = new Column("TimeChartProperties", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("TimeChartProperties", "REPORTID"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEXDATE"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEXDATE_COLUMNNAME"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEXGROUP"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEXGROUP_COLUMNNAME"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEYCOUNTCOULMN"));
		sql.addSelectColumn(new Column("TimeChartProperties", "TIMEYCOUNT_COLUMNNAME"));
		sql.addSelectColumn(new Column("TimeChartProperties", "DATEFORMAT"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("TimeChartProperties")){
			Iterator it = dObject.getRows("TimeChartProperties");
			if(it.hasNext()){
				HashMap hash = new LinkedHashMap(5);
				Row userRow = (Row) it.next();
				hash.put("chartType", chartId);
				hash.put("timeXDate", userRow.get(timeXDate));
				hash.put("timeXGroup", userRow.get(timeXGroup));
				hash.put("timeYCountColumn", userRow.get(timeYCount));
				hash.put("timeDateFormat", userRow.getString("DATEFORMAT"));
				if(isAPISupported){
					((APITabularReportConfig)obj).setChartProperties(hash);
				}else{
					((CoreReportDesigner)obj).setChartProperties(hash);
				}
			}
		}
	}
	
	/**
	 * Loads the first AreaChartProperties row into a map keyed areaXDate, areaXGroup,
	 * areaYCountColumn and areaDateFormat, plus chartType. The API target reads the *_COLUMNNAME
	 * columns, and the designer reads AREAXDATE, AREAXGROUP and AREAYCOUNTCOULMN. Nothing is set
	 * when the report has no area row.
	 */
	public void setAreaChartProperties(Long reportId, long chartId, Object obj) throws Exception {
		boolean isAPISupported = obj instanceof APITabularReportConfig;
		String areaXDate,areaXGroup,areaYCount;
		if(isAPISupported){
			areaXDate = "AREAXDATE_COLUMNNAME";
			areaXGroup = "AREAXGROUP_COLUMNNAME";
			areaYCount = "AREAYCOUNT_COLUMNNAME";
		}else{
			areaXDate = "AREAXDATE";
			areaXGroup = "AREAXGROUP";
			areaYCount = "AREAYCOUNTCOULMN";
		}
		SelectQueryImpl sql = this.getBaseTableAsJoinInSQ("AreaChartProperties", "REPORTID");
		Column column1 = new Column("AreaChartProperties", "REPORTID");
		Criteria cri = new Criteria(column1,reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(new Column("AreaChartProperties", "REPORTID"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAXDATE"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAXDATE_COLUMNNAME"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAXGROUP"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAXGROUP_COLUMNNAME"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAYCOUNTCOULMN"));
		sql.addSelectColumn(new Column("AreaChartProperties", "AREAYCOUNT_COLUMNNAME"));
		sql.addSelectColumn(new Column("AreaChartProperties", "DATEFORMAT"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		if(dObject.containsTable("AreaChartProperties")){
			Iterator it = dObject.getRows("AreaChartProperties");
			if(it.hasNext()){
				HashMap hash = new LinkedHashMap(5);
				Row userRow = (Row) it.next();
				hash.put("chartType", chartId);
				hash.put("areaXDate", userRow.get(areaXDate));
				hash.put("areaXGroup", userRow.get(areaXGroup));
				// saveChartInfoInDB reads no areaYCountColumn key: it fills AREAYCOUNT_COLUMNNAME
				// from areaXGroup. This value therefore does not affect a later save.
				hash.put("areaYCountColumn", userRow.get(areaYCount));
				hash.put("areaDateFormat", userRow.getString("DATEFORMAT"));
				if(isAPISupported){
					((APITabularReportConfig)obj).setChartProperties(hash);
				}else{
					((CoreReportDesigner)obj).setChartProperties(hash);
				}
			}
		}
	}
		
}
