package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Holds one user's report design state. The fetch methods load a saved report for display and the
 * edit methods load it for editing, each dispatching on the stored report type id.
 */
public class CoreReportDesigner {
		
	private static Logger logger = Logger.getLogger( CoreReportDesigner.class.getName());
	
	public static final int VIRTUALIZER_MAX_SIZE = 100;
	/**
	 * 30 × 1024 × 1024 = 31,457,280, which is exactly 30 times RESPONSE_DATA_CHUNK_SIZE (1024 ×
	 * 1024 = 1,048,576).
	 */
	public static final int MAX_INLINE_REPORT_SIZE = 1024*1024*30;
	public static final int RESPONSE_DATA_CHUNK_SIZE = 1048576;

	private Long userId = null;
	private ArrayList<Long> hrefids = new ArrayList<Long>();
	private boolean pageSummary = false;
	private boolean summaryOnly = false;
	private boolean retainDateFormat = false;
	private String rquery = null;
	private int noOfPages = 0;
	private int noOfPagesForQ = 0;
	private Properties prop = null;
	private LinkedList<Long> failedQueryReportId = null;
	private LinkedList<Long> succeedQueryReportId = null;
	private JSONObject uerAdditionalfields=null;
	/**
	 * This is read once per instance at construction, so SDDataManager must be available before a
	 * designer is created.
	 */
	private String logFolderPath = SDDataManager.getInstance().getLogDir();
	private String openTag = "<div>";
	private String closeTag = "</div>";
	
	public CoreReportDesigner() {
		super();
	}
		
	public CoreReportDesigner (Long userId){
		this.userId = userId;
	}
	
	public void setUserID (Long userId) {
		this.userId = userId;
	}
	public Long getUserId () {
		return this.userId;
	}
	public Properties getProperties(){
		return prop;
	}
	public void setProperties( Properties p ) {
		prop=p;
	}
	public int getNumberOfPages(){
		return noOfPages;
	}
	public long getQNumberOfPages(){
		Long pageSize =0L;
		// The page count is kept per user in the shared report properties, not in the
		// noOfPagesForQ field. The stored object must be a Long, and 0 is returned when nothing is
		// stored.
		Object pageCount=ReportUtil.getInstance().getUserReportProperties(userId+"_noOfPagesForQ");
		if (pageCount != null) {
			pageSize = (Long)pageCount;
		}
	  return pageSize;
	}

	public void fetchNarrowData(Long reportId, Locale loc) throws Exception{
		HashMap hash = ReportUtil.getInstance().getReportInformation ( reportId );
		long chartId = 0;
		if (hash.get ("CHART_ID") != null) {
			chartId = Long.parseLong (hash.get ("CHART_ID" ).toString ());
		}
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) );
		String rn = (String) hash.get ( "REPORT_NAME" );
		String rt = (String) hash.get ( "REPORT_TITLE" );
		SDResourceBundle bnd = new SDResourceBundle(loc);
		// Title and name are each tried as resource keys independently. If a lookup throws, the
		// stored text is kept.
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportTitle (rt);
		this.setReportName ( rn );
		String reportTypeId = hash.get ("REPORTTYPE_ID").toString ();
		// REPORTTYPE_ID must be present, since its string form selects the branch. Types 2, 3 and
		// 4 return before display columns are read, and an unmatched type leaves the report type
		// unset but continues.
		if("1".equals(reportTypeId)){
			this.setReportType ( "Tabular Reports" );
		}else if("2".equals(reportTypeId)){
			this.setReportType ( "QTabular Reports" );
			return;
		}else if("3".equals(reportTypeId)){
			this.setReportType ( "Matrix Reports" );
			this.setMatrixReportType("simple");
			setDateFilterData(reportId);
			return;
		}else if("4".equals(reportTypeId)){
			this.setMatrixReportType("advanced");
			this.setReportType ( "Matrix Reports" );
			setDateFilterData(reportId);
			return;
		}else if("5".equals(reportTypeId)){
			this.setReportType ( "Summary Reports" );
		}
		
		this.setDisplayColumnList(ReportUtil.getInstance().getDisplayColumnsFrom(reportId));
		// Chart ids map as follows: 1–3 and 14 pie, 4–9 bar, 10 line, 11 time, 12 area, 13 step.
		// Any other id, including 0 when CHART_ID is absent, sets no chart, and charts apply only
		// to report type 1.
		if("1".equals(reportTypeId)){
			if((chartId <= 3 && chartId >= 1) || chartId==14) {//Pie chart
				this.setPieChartProperties (reportId,chartId);
			} else if(chartId >= 4&& chartId <= 9) { // Bar Charts
				this.setBarChartProperties (reportId,chartId);
			} else if(chartId == 10) { //Line Charts
				this.setLineChartProperties (reportId,chartId);
			} else if(chartId == 11) { // Time Charts
				this.setTimeChartProperties (reportId,chartId);
			} else if(chartId == 12) { // Area Charts
				this.setAreaChartProperties (reportId,chartId);
			} else if(chartId == 13) { // Step Charts
				this.setStepChartProperties (reportId,chartId);
			}
		}
		this.setDateFilterData(reportId);
	}

	public void fetchAllSummaryData ( Long reportId, Locale loc) throws Exception{
		HashMap hash = ReportUtil.getInstance().getReportInformation ( reportId );
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) );
		String rn = (String) hash.get ( "REPORT_NAME" );
		String rt = (String) hash.get ( "REPORT_TITLE" );
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportTitle (rt);
		this.setReportName ( rn );
		
		this.setCriteriaDetails ( ReportUtil.getInstance().getCriteriaFrom ( this.getUserId (),reportId, loc));
		this.setReportType ( "Summary Reports" );
		ArrayList dc = this.getSubReportIDs ( reportId );
		int len = dc.size ();
		if ( len > 0 ) {
			Long tmp[] =new Long[len];
			for ( int i=0; i<len; i++ ) {
				// Each element is parsed from its string form, so any value whose text is a long
				// is accepted. The same array becomes both the sub-report ids and the display
				// column list, and with no sub-reports neither is set.
				tmp[i] = new Long(dc.get ( i ).toString ());
			}
			this.setSubReportIds (tmp);
			this.setDisplayColumnList (tmp);
		}
		this.setDateFilterData(reportId, (SummaryReportHandlerForm) null);
	}
	
	public void fetchAllData (Long reportId, Locale loc) throws Exception {
		this.fetchAllData(reportId, loc, null);
	}
	
	public void fetchAllData (Long reportId, Locale loc, HttpServletRequest request) throws Exception{
		ReportUtil rUtil = ReportUtil.getInstance();
		HashMap hash = rUtil.getReportInformation ( reportId );
		long chartId = 0;
		if (hash.get ("CHART_ID") != null) {
			chartId = Long.parseLong (hash.get ("CHART_ID" ).toString ());
		}
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) );
		String rn = (String) hash.get ( "REPORT_NAME" );
		// Replacement runs on the stored text before the bundle lookup. The key looked up is
		// therefore the replaced text, and a translated value is used exactly as the bundle
		// returns it.
		rn=StringUtil.getInstance().replaceVulnarableChar(rn);
		String rt = (String) hash.get ( "REPORT_TITLE" );
		rt=StringUtil.getInstance().replaceVulnarableChar(rt);
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportTitle (rt);
		this.setReportName ( rn );
		String reportTypeId = hash.get ("REPORTTYPE_ID").toString ();
		
		// Criteria are loaded before the type dispatch so that QTabular and matrix reports, which
		// return early, still get them.
		this.setCriteriaDetails ( rUtil.getCriteriaFrom (this.getUserId (),reportId, loc));
				
		if("1".equals(reportTypeId)){
			this.setReportType ( "Tabular Reports" );
		}else if("2".equals(reportTypeId)){
			this.setReportType ( "QTabular Reports" );
			
			return;
		}else if("3".equals(reportTypeId)){
			// Matrix types stop after the matrix form and the date filter. Display columns,
			// grouping, sorting and charts are not loaded for them.
			this.updateMatrixReportForm(reportId);
			this.setReportType ( "Matrix Reports" );
			this.setDateFilterData(reportId);
			return;
		}else if("4".equals(reportTypeId)){
			this.updateAdvancedMatrixReportForm(reportId);
			this.setReportType ( "Matrix Reports" );
			this.setDateFilterData(reportId);
			return;
		}else if("8".equals(reportTypeId)){
			this.setReportType ( "Request Metrics Report" );
			this.setMetricsReportGrouping ( reportId );
		}
		
		this.setDisplayColumnList(rUtil.getDisplayColumnsFrom(reportId));
		// Request Metrics Reports take their grouping from setMetricsReportGrouping, so the
		// tabular group column is not read for them.
		if(!"8".equals(reportTypeId)) {
			Long groupColumnId = rUtil.getGroupColumnFrom(reportId);
			if(groupColumnId != null) {
				this.setTabularGroupColumn(groupColumnId);
			}
		}
		this.setReportSortingInformation ( reportId );
		if("1".equals(reportTypeId)){
			this.setReportColsToTotal ( reportId );
			this.setReportSummaryDetails ( reportId );
			
			if((chartId <= 3 && chartId >= 1) || chartId==14) {//Pie chart
				this.setPieChartProperties (reportId,chartId);
			} else if(chartId >= 4&& chartId <= 9) { // Bar Charts
				this.setBarChartProperties (reportId,chartId);
			} else if(chartId == 10) { //Line Charts
				this.setLineChartProperties (reportId,chartId);
			} else if(chartId == 11) { //Time Charts
				this.setTimeChartProperties (reportId,chartId);
			} else if(chartId == 12) { //Area Charts
				this.setAreaChartProperties (reportId,chartId);
			} else if(chartId == 13) { //Step Charts
				this.setStepChartProperties (reportId,chartId);
			}
		}
		this.setDateFilterData(reportId);
	}

	/**
	 * Returns the SurveyID used for the Survey Reports.
	 * <BR/>
	 * This method reads the SurveyID stored in the GlobalConfig table under the MigratedSurveyID param.
	 * If that's null or empty then it reads the SurveyID stored under the SurveyIDForReports param.
	 * */
	
	private String getSurveyIdFromGlobalConfig() {
		String surveyIdInGlobalConfig = null;
		// Any exception is printed and swallowed. The value read so far is returned, which is null
		// if the first lookup threw.
		try {
			surveyIdInGlobalConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey");
			// A value that is only whitespace counts as missing, the same as null.
			if(surveyIdInGlobalConfig == null || surveyIdInGlobalConfig.trim().isEmpty()) { 
				surveyIdInGlobalConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyIDForReports", "Survey");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return surveyIdInGlobalConfig;
	}
	
	private String getFirstActiveSurveyId() throws Exception {
		logger.info("from first active survey");
		String surveyId = null;
		DataObject orderDO = DataAccessUtil.getInstance().get("Survey_Order", (Criteria) null);
		if (orderDO.containsTable("Survey_Order")) {
			Row oRow = orderDO.getRow("Survey_Order");
			surveyId = (String) oRow.get("RANK");
			// RANK holds a bracketed, comma-separated list. The first and last characters are
			// dropped and the first entry is taken, so "[7,3,9]" becomes "7,3,9" and then "7". The
			// value must be at least two characters long or substring throws.
			surveyId = surveyId.substring(1, surveyId.length() - 1);
			// An empty list such as "[]" leaves an empty string. That is turned into null so that
			// the Survey_Main lookup below runs.
			if(!"".equals(surveyId)) {
				surveyId = surveyId.split(",")[0];
				// Caching under SurveyIDForReports lets getSurveyIdFromGlobalConfig find this id
				// through its fallback. MigratedSurveyID is never written here, so a migrated id
				// still takes precedence.
				addSurveyIdIntoGlobalConfig(surveyId);
			} else {
				surveyId = null;
			}
		}
		if (surveyId == null) {
			logger.severe("no active survey to generate the Survey Reports!");
			// This is the fallback when Survey_Order yields no id. The first Survey_Main row
			// matching the VALID_RESPONSES filter is used and cached the same way; with no match,
			// null is returned.
			DataObject surveyMainDO = DataAccessUtil.getInstance().get("Survey_Main",
					new Criteria(Column.getColumn("Survey_Main", "VALID_RESPONSES"), Integer.valueOf(0), 1));
			if (surveyMainDO != null && surveyMainDO.containsTable("Survey_Main")) {
				surveyId = surveyMainDO.getRow("Survey_Main").get("SURVEYID").toString();
				logger.severe("Getting first survey details to generate the Survey Reports!");	
				addSurveyIdIntoGlobalConfig(surveyId);
			}
		}
		return surveyId;
	}

	private void addSurveyIdIntoGlobalConfig(String surveyIdStr) {
		try {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SurveyIDForReports", "Survey", surveyIdStr);
		}catch(Exception ee) {
			ee.printStackTrace();
			logger.severe("Exception while saving the SurveyId : "+surveyIdStr+" into GlobalConfig Table against the MigratedSurveyID param");
		}
	}

	public void editQReport (Long reportId, Locale locale) throws Exception {
		HashMap hash = ReportUtil.getInstance().getReportInformation ( reportId );
		// The key is built from userId, so a designer created without a user id stores under
		// "null_qreport_query".
		ReportUtil.getInstance().setUserReportProperties(userId+"_qreport_query", ReportUtil.getInstance().getReportQuery(reportId));
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) );
		String rn = (String) hash.get ( "REPORT_NAME" );
		String rt = (String) hash.get ( "REPORT_TITLE" );
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportTitle (rt);
		this.setReportName ( rn );
		this.setReportDesc ( (String) hash.get ( "REPORT_DESC" ) );
		this.setFolderId ( (Long) hash.get ( "FOLDER_ID" ) );
		String vis = hash.get ( "IS_PUBLIC" ).toString ();
		// Only the exact text "true" makes the report public, and IS_PUBLIC must be non-null.
		if ( "true".equals ( vis ) ) {
			this.setReportVisibility ( "public" );
		} else {
			this.setReportVisibility ( "private" );
		}
	}
		
	public void editSummaryReport ( Long reportId, Locale locale ) throws Exception {
		// Per-user properties are cleared first so that values from a report edited earlier do not
		// leak into this summary report.
		ReportUtil.getInstance().clearUserProperties(userId);
		
		HashMap hash = ReportUtil.getInstance().getReportInformation ( reportId );
		
		hash.get ( "REPORTTYPE_ID" ).toString ();
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) ); 
		String rn = (String) hash.get ( "REPORT_NAME" );
		String rt = (String) hash.get ( "REPORT_TITLE" );
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportName ( rn );
		this.setReportTitle (rt);
		
		this.setReportDesc ( (String) hash.get ( "REPORT_DESC" ) );
		this.setFolderId ( (Long) hash.get ( "FOLDER_ID" ) );
		String vis = hash.get ( "IS_PUBLIC" ).toString ();
		if ( "true".equals ( vis ) ) {
			this.setReportVisibility ( "public" );
		} else {
			this.setReportVisibility ( "private" );
		}
		this.setCriteriaDetails ( ReportUtil.getInstance().getCriteriaFrom ( this.getUserId (),reportId, locale));		
		this.setReportType ( "Summary Reports" );
		ArrayList dc = this.getSubReportIDs ( reportId );
		int len = dc.size ();
		if ( len > 0 ) {
			Long tmp[] =new Long[len];
			for ( int i=0; i<len; i++ ) {
				// Elements are cast straight to Long here, whereas fetchAllSummaryData parses each
				// element's string form. getSubReportIDs must therefore return Long values for
				// this path.
				tmp[i] = (Long) dc.get ( i );
			}
			this.setSubReportIds (tmp);
		}
		this.setDateFilterData(reportId);
	}

	public void editReport ( Long reportId, Locale locale ) throws Exception {
		// Per-user properties are cleared first so that values left from an earlier report edited
		// by the same user do not carry into this one.
		ReportUtil.getInstance().clearUserProperties(userId);
		HashMap hash = ReportUtil.getInstance().getReportInformation ( reportId );
		// REPORTTYPE_ID and CHART_ID are cast directly here, so the map must hold a String and a
		// Long. The fetch methods go through toString instead.
		String reportTypeId = (String) hash.get ( "REPORTTYPE_ID" );
		long chartId = 0;
		if (hash.get ("CHART_ID") != null) {
			chartId = (Long) hash.get ( "CHART_ID" );
		}
		this.setModuleID ( (Long) hash.get ( "MODULE_ID" ) );
		
		String rn = (String) hash.get ( "REPORT_NAME" );
		String rt = (String) hash.get ( "REPORT_TITLE" );
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try { rt = bnd.getString(rt); }catch(Exception ex){} 
		try { rn = bnd.getString(rn); }catch(Exception ex){}
		this.setReportName ( rn );
		this.setReportTitle (rt);
		
		this.setReportDesc ( (String) hash.get ( "REPORT_DESC" ) );
		this.setFolderId ( (Long) hash.get ( "FOLDER_ID" ) );
		String vis = hash.get ( "IS_PUBLIC" ).toString ();
		if ( "true".equals ( vis ) ) {
			this.setReportVisibility ( "public" );
		} else {
			this.setReportVisibility ( "private" );
		}
		this.setCriteriaDetails ( ReportUtil.getInstance().getCriteriaFrom ( this.getUserId (),reportId, locale));
		if("1".equals(reportTypeId)){
			this.setReportType ( "Tabular Reports" );
		}else if("3".equals(reportTypeId)){
			this.setReportType ( "Matrix Reports" );
			this.updateMatrixReportForm(reportId);
			this.setDateFilterData(reportId);
			return;
		}else if("4".equals(reportTypeId)){
			this.setReportType ( "Matrix Reports" );
			this.updateAdvancedMatrixReportForm(reportId);
			this.setDateFilterData(reportId);
			return;
		}else if("8".equals(reportTypeId)){
			this.setReportType ( "Request Metrics Report" );
			this.setMetricsReportGrouping ( reportId );
		}
		this.setDisplayColumnList(ReportUtil.getInstance().getDisplayColumnsFrom(reportId));
		Long groupColumnId = ReportUtil.getInstance().getGroupColumnFrom(reportId);
		if(groupColumnId != null) {
			this.setTabularGroupColumn(groupColumnId);
		}
		this.setReportSortingInformation ( reportId );
		// For every type that reaches this point, totals, summary details and chart settings are
		// applied, not only for Tabular Reports as in fetchAllData.
		this.setReportColsToTotal ( reportId );
		this.setReportSummaryDetails ( reportId );
		if((chartId <= 3 && chartId >= 1) || chartId == 14) { //Pie Charts
			this.setPieChartProperties (reportId,chartId);
		} else if(chartId >= 4 && chartId <= 9){ // Bar Charts
			this.setBarChartProperties (reportId,chartId);
		} else if(chartId == 10) { //Line Charts
			this.setLineChartProperties (reportId,chartId);
		} else if(chartId == 11) { // Time Charts
			this.setTimeChartProperties (reportId,chartId);
		} else if(chartId == 12) { // Area Charts
			this.setAreaChartProperties (reportId,chartId);
		} else if(chartId == 13) { // Step Charts
			this.setStepChartProperties (reportId,chartId);
		}
		this.setDateFilterData(reportId);
	}
	
	private void setDateFilterData(Long reportId, SummaryReportHandlerForm crfh) throws Exception {
		
		SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_DateFilter","REPORTID");
		
		Column column1 = new Column("CustomReport_DateFilter", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
		sql.setCriteria(cri);
		
		sql.addSelectColumn(new Column("CustomReport_DateFilter","*"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		
		// Only the first filter row is read, and with none the previously set date filter values
		// stay. A DATEFILTERTYPE other than "predefined" is treated as customized, and FROM_DATE
		// and TO_DATE must then be non-null.
		if(dObject.containsTable("CustomReport_DateFilter")){
			Iterator it = dObject.getRows("CustomReport_DateFilter");
			Row userRow = null;
			if(it.hasNext()){
				userRow = (Row) it.next() ;
				this.setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
				if("predefined".equals(userRow.get("DATEFILTERTYPE").toString())){
					this.setDateFilterType(userRow.get("TIME_CHOICE").toString());
					this.setPreDateFilterType(userRow.get("DATEFILTERTYPE").toString());
				}else{
					this.setPreDateFilterType("customized");
					this.setPreFromDate(userRow.get("FROM_DATE").toString());
					this.setPreToDate(userRow.get("TO_DATE").toString());
				}
			}
		}
	}
	
	private void setDateFilterData(Long reportId) throws Exception {
		
		SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_DateFilter","REPORTID");
		
		Column column1 = new Column("CustomReport_DateFilter", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);
		sql.setCriteria(cri);
		
		sql.addSelectColumn(new Column("CustomReport_DateFilter","*"));
		
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		
		// The same rule applies here: only the first row is used, and non-"predefined" types are
		// customized and need both dates.
		if(dObject.containsTable("CustomReport_DateFilter")){
			Iterator it = dObject.getRows("CustomReport_DateFilter");
			Row userRow = null;
			if(it.hasNext()){
				userRow = (Row) it.next() ;
				this.setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
				if("predefined".equals(userRow.get("DATEFILTERTYPE").toString())){
					this.setDateFilterType(userRow.get("TIME_CHOICE").toString());
					this.setPreDateFilterType(userRow.get("DATEFILTERTYPE").toString());
				}else{
					this.setPreDateFilterType("customized");
					this.setPreFromDate(userRow.get("FROM_DATE").toString());
					this.setPreToDate(userRow.get("TO_DATE").toString());
				}
			}
		}
	}
	
	private void updateAdvancedMatrixReportForm(Long reportId) throws Exception {
			
			SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("AdvMatrixReportDetails","REPORTID");
			
			Column column1 = new Column("AdvMatrixReportDetails", "REPORTID");
			Criteria cri = new Criteria(column1, reportId, 0);
			sql.setCriteria(cri);
			
			sql.addSelectColumn(new Column("AdvMatrixReportDetails","*"));
			
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			
			// Only the first details row is used. Each group and group-by may be null, which the
			// casts pass through, and the matrix type is set to "advanced" only when a row exists.
			if(dObject.containsTable("AdvMatrixReportDetails")){
				Iterator it = dObject.getRows("AdvMatrixReportDetails");
				Row userRow = null;
				if(it.hasNext()){
					userRow = (Row) it.next() ;
					this.setMatrixGroup1((Long)userRow.get("ROW_GROUP1"));
					this.setMatrixGroup2((Long)userRow.get("ROW_GROUP2"));
					this.setMatrixGroup3((Long)userRow.get("ROW_GROUP3"));
					this.setMatrixGroup4((Long)userRow.get("ROW_GROUP4"));
					this.setMatrixGroup5((Long)userRow.get("ROW_GROUP5"));
					
					this.setMatrixGroupColumn1((Long)userRow.get("COLUMN_GROUP"));
					this.setMatrixCountColumn((Long)userRow.get("SUMMARY_COLUMN"));
					this.setMatrixColumnGroupBy1((String)userRow.get("COLUMN_GROUP_BY"));
					
					this.setMatrixGroupColumn2((Long)userRow.get("COLUMN_GROUP2"));
					this.setMatrixColumnGroupBy2((String)userRow.get("COLUMN_GROUP_BY2"));
					
					this.setMatrixGroupColumn3((Long)userRow.get("COLUMN_GROUP3"));
					this.setMatrixColumnGroupBy3((String)userRow.get("COLUMN_GROUP_BY3"));
					
					this.setMatrixGroupColumn4((Long)userRow.get("COLUMN_GROUP4"));
					this.setMatrixColumnGroupBy4((String)userRow.get("COLUMN_GROUP_BY4"));
					
					this.setMatrixGroupColumn5((Long)userRow.get("COLUMN_GROUP5"));
					this.setMatrixColumnGroupBy5((String)userRow.get("COLUMN_GROUP_BY5"));
					
					this.setMatrixSummaryType((String)userRow.get("SUMMARY_TYPE"));
					this.setMatrixReportType("advanced");
				}
			}
		}

}
