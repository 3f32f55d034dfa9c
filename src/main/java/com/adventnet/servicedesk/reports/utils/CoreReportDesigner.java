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
import java.util.LinkedHashMap;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.Vector;
import com.adventnet.ds.query.Table;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import javax.servlet.http.HttpServletResponse;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import org.apache.commons.io.IOUtils;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import java.util.Date;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ResourceBundle;
import java.sql.ResultSetMetaData;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import java.sql.Statement;
import java.sql.Types;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;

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
					new Criteria(Column.getColumn("Survey_Main", "VALID_RESPONSES"), Integer.valueOf(0), QueryConstants.NOT_EQUAL));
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
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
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
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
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
			Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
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


    private void updateMatrixReportForm(Long reportId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("MatrixReportDetails" , "REPORTID");
        Column column1 = new Column("MatrixReportDetails","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("MatrixReportDetails" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("MatrixReportDetails"))
        {
            Iterator it = dObject.getRows("MatrixReportDetails");
            // Only the first matching row is read. If none matches, no setter is called and the
            // matrix type is not set to "simple".
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                setSimpleLeftColumn((Long)userRow.get("GROUP_LEFT_COLUMN"));
                setSimpleTopColumn((Long)userRow.get("GROUP_TOP_COLUMN"));
                setSimpleMatrixCountColumn((Long)userRow.get("SUMMARY_COLUMN"));
                setSimpleMatrixSummaryType((String)userRow.get("SUMMARY_TYPE"));
                setMatrixReportType("simple");
            }
        }

    }

    private void setBarChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("BarChartProperties" , "REPORTID");
        Column column1 = new Column("BarChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("BarChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("BarChartProperties"))
        {
            Iterator it = dObject.getRows("BarChartProperties");
            if(it.hasNext())
            {
                // LinkedHashMap keeps chartType first and the other keys in insertion order. The
                // capacity matches the five keys put.
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                // chartId arrives as a primitive and is boxed so that every chart map carries
                // chartType as a Long.
                hash.put("chartType", new Long(chartId));
                hash.put("barXGroup1", userRow.get("BARXGROUP1"));
                hash.put("barXGroup2", userRow.get("BARXGROUP2"));
                hash.put("barYCountColumn", userRow.get("BARYCOUNTCOULMN"));
                // BARCHARTBY is stored as its string form, while the group and count columns keep
                // the type the row holds.
                hash.put("barChartBy", userRow.get("BARCHARTBY").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setLineChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("LineChartProperties" , "REPORTID");
        Column column1 = new Column("LineChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("LineChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("LineChartProperties"))
        {
            Iterator it = dObject.getRows("LineChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("lineXDate", userRow.get("LINEXDATE"));
                hash.put("lineXGroup", userRow.get("LINEXGROUP"));
                hash.put("lineYCountColumn", userRow.get("LINEYCOUNTCOULMN"));
                // The date format is passed on as a String. The X date and group values are stored
                // as read.
                hash.put("lineDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setTimeChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("TimeChartProperties" , "REPORTID");
        Column column1 = new Column("TimeChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("TimeChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("TimeChartProperties"))
        {
            Iterator it = dObject.getRows("TimeChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("timeXDate", userRow.get("TIMEXDATE"));
                hash.put("timeXGroup", userRow.get("TIMEXGROUP"));
                hash.put("timeYCountColumn", userRow.get("TIMEYCOUNTCOULMN"));
                hash.put("timeDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);
            }
        }

    }

    private void setAreaChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("AreaChartProperties" , "REPORTID");
        Column column1 = new Column("AreaChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("AreaChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("AreaChartProperties"))
        {
            Iterator it = dObject.getRows("AreaChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("areaXDate", userRow.get("AREAXDATE"));
                hash.put("areaXGroup", userRow.get("AREAXGROUP"));
                hash.put("areaYCountColumn", userRow.get("AREAYCOUNTCOULMN"));
                hash.put("areaDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setStepChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("StepChartProperties" , "REPORTID");
        Column column1 = new Column("StepChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("StepChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("StepChartProperties"))
        {
            Iterator it = dObject.getRows("StepChartProperties");
            if(it.hasNext())
            {
                // Step charts carry only four keys, with no date format and no chart-by value.
                HashMap hash = new LinkedHashMap(4);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("stepXGroup1", userRow.get("STEPXGROUP1"));
                hash.put("stepXGroup2", userRow.get("STEPXGROUP2"));
                hash.put("stepYCountColumn", userRow.get("STEPYCOUNTCOULMN"));
                setChartProperties(hash);

            }
        }
    }

    private void setPieChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("PieChartProperties" , "REPORTID");
        Column column1 = new Column("PieChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("PieChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("PieChartProperties"))
        {
            Iterator it = dObject.getRows("PieChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                // Pie charts map the first group column to group_column and the second to
                // data_column.
                hash.put("group_column", userRow.get("FIRST_GROUP_COLUMNID"));
                hash.put("data_column", userRow.get("SECOND_GROUP_COLUMNID"));
                hash.put("display_format", userRow.get("FORMAT_ID"));
                hash.put("summary_by", userRow.get("SUMMARY_TYPE"));
                setChartProperties(hash);
            }
        }
    }

    private void setReportSummaryDetails(Long reportId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Summary" , "REPORTID");
        Column column1 = new Column("CustomReport_Summary","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Summary" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Summary"))
        {
            Iterator it = dObject.getRows("CustomReport_Summary");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                // Only a value whose text is exactly "true" turns a flag on. A flag that is
                // already on is never turned off here.
                if("true".equals(userRow.get("GROUP_SUMMARY").toString()))
                    setGroupSummary(true);
                if("true".equals(userRow.get("PAGE_SUMMARY").toString()))
                    setPageSummary(true);
                if("true".equals(userRow.get("REPORT_SUMMARY").toString()))
                    setReportSummary(true);
                if("true".equals(userRow.get("SUMMARY_ONLY").toString()))
                    showSummaryDetails(true);
            }
        }

    }

    private void setReportSortingInformation(Long reportId) throws Exception{
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Sorting" , "REPORTID");
        Column column1 = new Column("CustomReport_Sorting","REPORTID");
        Criteria cri = new Criteria(column1,reportId,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Sorting" , "*"));
        // Rows arrive in ascending SORT_ORDER. If two rows share a position, the later one
        // overwrites the earlier in its slot.
        sql.addSortColumn(new SortColumn("CustomReport_Sorting" ,"SORT_ORDER",true));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Sorting"))
        {
            int size = dObject.size("CustomReport_Sorting");
            ArrayList sortCols = new ArrayList(3);
            // The list always holds exactly three slots, one per sort level. Each slot starts as
            // column -1, ascending, and keeps that value when no row fills it. Later set() calls
            // replace slots and never change the size.
            sortCols.add(0,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            sortCols.add(1,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            sortCols.add(2,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            if(size > 0){
                Iterator it = dObject.getRows("CustomReport_Sorting");
                Long col_id = null;
                int sort_order = 0;
                while(it.hasNext())
                {
                    Row userRow1 = (Row)it.next();
                    if( userRow1.get("SORT_ORDER") != null ) {
                       sort_order = new Integer(userRow1.get("SORT_ORDER").toString()).intValue();
                       // SORT_ORDER is stored 1-based, so it is shifted down to a list index. For
                       // example, SORT_ORDER 2 fills slot 1, and only values 1 to 3 map onto the
                       // three slots.
                       sort_order--;
                    }else{
                       // A row without SORT_ORDER is treated as the only sort level and goes to
                       // slot 0.
                       sort_order = 0;//in case of one order
                    }
                    sortCols.set( sort_order , new OrderDetails((Long) userRow1.getLong("COLUMN_ID"),userRow1.getBoolean("SORT_TYPE")));
                }
            }
            // The order list is only passed on when the sorting table is present. Otherwise the
            // existing tabular order stays untouched.
            setTabularOrder(sortCols);
        }

    }

    private void setReportColsToTotal(Long reportId) throws Exception{
        Vector cnt = new Vector();
        Vector sum = new Vector();
        Vector avg = new Vector();
        Vector min = new Vector();
        Vector max = new Vector();
        SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_ColsToTotal" , "REPORTID");
        Column column1 = new Column("CustomReport_ColsToTotal","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_ColsToTotal" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_ColsToTotal"))
        {
            Iterator it = dObject.getRows("CustomReport_ColsToTotal");
            String col_id = null;
            while(it.hasNext())
            {
                Row userRow1 = (Row)it.next();
                // Column ids are collected as strings and only turned into longs by toLongArray.
                col_id = userRow1.get("COLUMN_ID").toString();
                // The flags are independent, so one column can land in several lists. For example,
                // IS_SUM and IS_AVG both true puts its id in sum and avg.
                if("true".equals(userRow1.get("IS_COUNT").toString()))
                    cnt.add(col_id);
                if("true".equals(userRow1.get("IS_SUM").toString()))
                    sum.add(col_id);
                if("true".equals(userRow1.get("IS_AVG").toString()))
                    avg.add(col_id);
                // IS_LARGE feeds the max list and IS_SMALL feeds the min list.
                if("true".equals(userRow1.get("IS_LARGE").toString()))
                    max.add(col_id);
                if("true".equals(userRow1.get("IS_SMALL").toString()))
                    min.add(col_id);
            }
        }
        // These setters run even when the table is absent or has no rows. In that case each
        // receives an empty vector, so previous totals are replaced.
        setCountColumns(ReportUtil.getInstance().toLongArray(cnt));
        setSumColumns(ReportUtil.getInstance().toLongArray(sum));
        setAvgColumns(ReportUtil.getInstance().toLongArray(avg));
        setMaxColumns(ReportUtil.getInstance().toLongArray(max));
        setMinColumns(ReportUtil.getInstance().toLongArray(min));
    }    

    private ArrayList getSubReportIDs(Long reportId) throws Exception
    {
        ArrayList v =new ArrayList();
        // This query reads SubReportDisplayItems directly, without the joined base-table query the
        // other loaders use.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubReportDisplayItems"));
        Column column1 = new Column("SubReportDisplayItems","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("SubReportDisplayItems" , "*"));
        // Sub-report ids are returned in ascending DISPLAY_ORDER. The list is empty when the
        // report has none.
        sql.addSortColumn(new SortColumn("SubReportDisplayItems","DISPLAY_ORDER",true));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportDisplayItems"))
        {
            Iterator it = dObject.getRows("SubReportDisplayItems");
            while(it.hasNext())
            {
                Row userRow = (Row)it.next();
                v.add((Long)userRow.get("SUBREPORT_ID"));
            }
        }
        return v;
    }

    public String getCriteriaType(Long crid) throws Exception{
        DataObject dObj = ReportUtil.getInstance().getReportCriterias();
        Row rcri = dObj.getRow("ReportCriteria",new Criteria(Column.getColumn("ReportCriteria","CRITERIA_ID"),crid,QueryConstants.EQUAL));
        dObj = ReportUtil.getInstance().getReportCriteriaTypes();
        // This is a two-step lookup. The criteria id gives a CRITERIA_TYPEID, and that id is
        // resolved to its CRITERIA_TYPE name. Both tables come from ReportUtil rather than from a
        // fresh query.
        rcri = dObj.getRow("ReportCriteriaType",new Criteria(Column.getColumn("ReportCriteriaType","CRITERIA_TYPEID"),rcri.get("CRITERIA_TYPEID"),QueryConstants.EQUAL));
        return (String)rcri.get("CRITERIA_TYPE");
    }


    
    private HashMap getParamHeaderColumnID() throws Exception
    {
        // The map is left empty when no SummaryMainReportDetails row matches. Callers then get no
        // PARAM_COLUMN, HEADER_COLUMN or ICON_FILE keys.
        HashMap hash = new LinkedHashMap(2);
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Report_Modules"));
        sql.addSelectColumn(new Column("Report_Modules", "*"));
        Column column = new Column("Report_Modules","MODULE_ID");
        Criteria cri = new Criteria(column,getModuleID() ,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules"))
        {
            Iterator it = dObject.getRows("Report_Modules");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                Long tmp_id = (Long)userRow.get("PARENT_ID");
                if(tmp_id != null )
                {
                   parent_id = tmp_id.toString();
                }
            }
        }

        // the module's own details, falling back to its parent module's
        sql = new SelectQueryImpl(new Table("SummaryMainReportDetails"));
        sql.addSelectColumn(new Column("SummaryMainReportDetails", "*"));
        Column column1 = new Column("SummaryMainReportDetails","MODULE_ID");
        cri = new Criteria(column1,getModuleID() ,QueryConstants.EQUAL);
        if(parent_id != null ) {
           // parent_id is held as a String, and it is compared against the same MODULE_ID column.
           cri = cri.or(new Criteria(column1, parent_id, QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);
        dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("SummaryMainReportDetails"))
        {
            Iterator it = dObject.getRows("SummaryMainReportDetails");
            // The OR criteria can return both the module's row and its parent's row. No sort
            // column is set, so the row used is simply the first one returned.
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                hash.put("PARAM_COLUMN", userRow.get("PARAM_COLUMN").toString());
                hash.put("HEADER_COLUMN", userRow.get("HEADER_COLUMN").toString());
                hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
            }
        }

        return hash;
    }

    private void addSummaryColumnDetails(String columnName, Long columnsId, DataObject dObj, Object reportId) throws Exception
    {
        Row row = new Row("CustomReport_ColsToTotal");
        row.set("REPORTID", reportId);
        row.set("COLUMN_ID", columnsId);
        // Only the named flag column is set on the new row. For example, passing "IS_SUM" marks
        // that column as summed for the report. The row is added to dObj but not persisted here.
        row.set(columnName, new Boolean(true));
        dObj.addRow(row);
    }


    public DataObject saveReport(HttpServletRequest req) throws Exception{
        // Saving always creates a new report through addNew. It never updates an existing one.
        return addNew(req);
    }

    
    /**
     * Builds and saves one custom report from this user's designer state. If a report id is
     * already stored for the user, the old report is deleted and the new rows reuse its REPORTID,
     * so the save works as an update. Each report type returns from its own branch after a single
     * add call.
     */
    private DataObject addNew(HttpServletRequest req) throws Exception {
        String reportType = getReportType();
        ReportUtil reportUtil = ReportUtil.getInstance();
        Locale loc = ResourcesUtil.getInstance().getLocale(req);
        SDResourceBundle bnd = new SDResourceBundle(loc);
        int reportTypeId = -1;
        // The required-property checks below all run before the stored report is deleted. A failed
        // check, with code 70001, leaves the existing report untouched.
        if ("Tabular Reports".equals(reportType)) {
            reportTypeId = 1;
            if (getDisplayColumnList() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else if ("Summary Reports".equals(reportType)) {
            reportTypeId = 5;
            if (getSubReportIds() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else if ("QTabular Reports".equals(reportType)) {
            reportTypeId = 2;
        } else if ("Request Metrics Report".equals(reportType)) {
            reportTypeId = 8;
        } else if ("simple".equals(getMatrixReportType())) {
            reportTypeId = 3;
            if (getSimpleLeftColumn() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else {
            reportTypeId = 4;
            if (getMatrixGroupColumn1() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        }
        // This check runs after the chain above. A "CIHistory Reports" type first falls into one
        // of the matrix branches, and must pass that branch's null check before it is set to 6.
        if ("CIHistory Reports".equals(reportType)) {
            reportTypeId = 6;
        }
        Long reportId = (Long) reportUtil.getUserReportProperties(userId + "_reportId");
        Long reportOwnerId = userId;
        DataObject widgetDetailsDO = null;
        // Anything other than exactly "public", including null, is treated as private here and in
        // IS_PUBLIC.
        boolean isPrivateReport = !"public".equals(getReportVisibility());
        DataObject reportScheduleTaskDO = ResourcesUtil.getInstance().constructDataObject();
        HashMap prevConfig = null;
        // The schedule task, widget details and previous settings are read before deleteReport
        // runs, so they can be written back under the same REPORTID.
        if (reportId != null) {
            reportScheduleTaskDO = reportUtil.getReportScheduleTaskDO(reportId);
            widgetDetailsDO = reportUtil.getWidgetDetailsDO(reportId);
            // An owner of -1 only reaches the row when getReportInformation returns null.
            // Otherwise OWNERID is copied from the previous settings.
            if ("-1".equals(reportUtil.canDeleteReport(reportId, userId))) {
                reportOwnerId = new Long(-1);
            }
            prevConfig = reportUtil.getReportInformation(reportId);
            reportUtil.deleteReport(userId, reportId, false);
        }
        Row row1,row2;
        DataObject DO = ResourcesUtil.getInstance().constructDataObject();

        // The title is always overwritten with the report name, whatever title was set before.
        setReportTitle(getReportName());
        row1 = new Row("CustomReport_Details");
        // A new report gets no REPORTID here. Child rows below copy the value from row1 rather
        // than from reportId, so they refer to the same report in both cases.
        if (reportId != null) {
            row1.set("REPORTID", reportId);
        }
        row1.set("REPORT_NAME", getReportName());
        row1.set("REPORT_DESC", getReportDesc());
        row1.set("MODULE_ID", getModuleID());
        row1.set("FOLDER_ID", getFolderId());
        row1.set("REPORT_TITLE", getReportTitle());
        row1.set("REPORTTYPE_ID", Integer.valueOf(reportTypeId));
        if ("public".equals(getReportVisibility())) {
            row1.set("IS_PUBLIC", new Boolean(true));
        } else {
            row1.set("IS_PUBLIC", new Boolean(false));
        }
        if (prevConfig == null) {
           row1.set("OWNERID", reportOwnerId);
        } else {
           row1.set("OWNERID", prevConfig.get("OWNERID"));
        }
        // An empty DataObject means there was no earlier report or it had no schedule. Otherwise
        // the schedule row is pointed at row1's REPORTID and saved with it.
        if (!reportScheduleTaskDO.isEmpty()) {
            reportScheduleTaskDO.set("ReportScheduleTask", "REPORTID", row1.get("REPORTID"));
            DO.append(reportScheduleTaskDO);
        }
        // Query reports return before criteria, date filter and chart rows are built, so none of
        // those are stored for type 2. The same stored query text goes into all three query
        // columns.
        if (reportTypeId == 2) {
            DO.addRow(row1);
            reportUtil.getActiveDBServer();

            row2 = new Row("CustomReportQuery");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("REPORT_QUERY_MSSQL", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            row2.set("REPORT_QUERY_POSTGRESQL", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            row2.set("REPORT_QUERY", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }

        //Adding Criteria - General
        ArrayList criteriaDetails = getCriteriaDetails();
        Long dateFilterColumn = getDateFilterColumn();
        if (criteriaDetails != null && criteriaDetails.size() > 0) {
            CriteriaDetails cd = null;
            Row row5 = null;
            for (int i = 0; i < criteriaDetails.size(); i++) {
                cd = (CriteriaDetails) criteriaDetails.get(i);
                // Null entries, column -1 and the date filter column are skipped. The date filter
                // column is stored separately in CustomReport_DateFilter below.
                if (cd != null && cd.columnID.longValue() != -1 && !cd.columnID.equals(dateFilterColumn)) {
                    row5 = new Row("CustomReportFilterColumns");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("COLUMN_ID", cd.columnID);
                    row5.set("CRITERIA_ID", cd.criteriaID);
                    row5.set("MATCH_TYPE", cd.matchType);
                    Locale locale = ResourcesUtil.getInstance().getLocale(req);
                    String colType = reportUtil.getColumnType(cd.columnID,getModuleID(),locale);
                    // Date values are stored as a long value and time values as milliseconds. If
                    // conversion throws, the text is stored unchanged. The converted value is
                    // written back into the CriteriaDetails object held in the user's properties.
                    if("java.util.Date".equals(colType)) {
                      try {
                       cd.value = reportUtil.getDateLongValue(cd.value);
                      }catch(Exception e) {
			    cd.value = cd.value;
                      }
                    } else if("java.sql.Time".equals(colType)) {
                      try {
                       cd.value = reportUtil.convertToMS(cd.value).toString();
                      }catch(Exception e){
			    cd.value = cd.value;
                      }
                    }
                    row5.set("VALUE", cd.value);

                    DO.addRow(row5);
                    
                }

            }
        }
        //Adding Criteria - Date Filter 
        if (dateFilterColumn != null) {
            String preDateFilterType = getPreDateFilterType();
            Row row5 = new Row("CustomReport_DateFilter");
            row5.set("REPORTID", row1.get("REPORTID"));
            row5.set("COLUMN_ID", dateFilterColumn);
            row5.set("DATEFILTERTYPE", preDateFilterType);
            // "predefined" stores only a time choice. Any other filter type stores an explicit
            // range, with the end date converted using the "DayEnd" option.
            if ("predefined".equals(preDateFilterType)) {
                row5.set("TIME_CHOICE", new Long(getDateFilterType()));
            } else {
                row5.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
                row5.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
            }

            DO.addRow(row5);
        }

        // Criteria and date filter rows are already in DO at this point, so they are saved with
        // matrix, summary and tabular reports alike.
        if (reportTypeId == 3) {
            DO.addRow(row1);

            row2 = new Row("MatrixReportDetails");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("GROUP_LEFT_COLUMN", getSimpleLeftColumn());
            row2.set("GROUP_TOP_COLUMN", getSimpleTopColumn());
            row2.set("SUMMARY_COLUMN", getSimpleMatrixCountColumn());
            row2.set("SUMMARY_TYPE", getSimpleMatrixSummaryType());

            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (widgetDetailsDO != null) {
                reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
            }
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }
        if (reportTypeId == 4) {
            DO.addRow(row1);

            row2 = new Row("AdvMatrixReportDetails");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("ROW_GROUP1", getMatrixGroup1());
            // Optional row groups are stored only when present and not negative. A negative id
            // leaves the column unset.
            if (getMatrixGroup2() != null && getMatrixGroup2() >= 0) {
                row2.set("ROW_GROUP2", getMatrixGroup2());
            }
            if (getMatrixGroup3() != null && getMatrixGroup3() >= 0) {
                row2.set("ROW_GROUP3", getMatrixGroup3());
            }
            if (getMatrixGroup4() != null && getMatrixGroup4() >= 0) {
                row2.set("ROW_GROUP4", getMatrixGroup4());
            }
            if (getMatrixGroup5() != null && getMatrixGroup5() >= 0) {
                row2.set("ROW_GROUP5", getMatrixGroup5());
            }
            
            HashMap advancedMatrixDateColumns =  ReportUtil.getInstance().getDateColumns(getModuleID(),loc);
            row2.set("COLUMN_GROUP", getMatrixGroupColumn1());            
            // The group-by setting is kept only when the column is one of the module's date
            // columns. For other columns it is not stored.
            if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
                row2.set("COLUMN_GROUP_BY", getMatrixColumnGroupBy1());
            }
            if (getMatrixGroupColumn2() != null && getMatrixGroupColumn2() >= 0) {
                row2.set("COLUMN_GROUP2", getMatrixGroupColumn2());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
                 row2.set("COLUMN_GROUP_BY2", getMatrixColumnGroupBy2());
                }
            }
            if (getMatrixGroupColumn3() != null && getMatrixGroupColumn3() >= 0) {
                row2.set("COLUMN_GROUP3", getMatrixGroupColumn3());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
                 row2.set("COLUMN_GROUP_BY3", getMatrixColumnGroupBy3());
                }
            }
            if (getMatrixGroupColumn4() != null && getMatrixGroupColumn4() >= 0) {
                row2.set("COLUMN_GROUP4", getMatrixGroupColumn4());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
                 row2.set("COLUMN_GROUP_BY4", getMatrixColumnGroupBy4());
                }
            }
            if (getMatrixGroupColumn5() != null && getMatrixGroupColumn5() >= 0) {
                row2.set("COLUMN_GROUP5", getMatrixGroupColumn5());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
                 row2.set("COLUMN_GROUP_BY5", getMatrixColumnGroupBy5());
                }
            }
            row2.set("SUMMARY_COLUMN", getMatrixCountColumn());
            row2.set("SUMMARY_TYPE", getMatrixSummaryType());

            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (widgetDetailsDO != null) {
                reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
            }
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }
        if (reportTypeId == 5) {
            DO.addRow(row1);

            Long[] display_cols = getSubReportIds();
            Row row5 = null;
            int len = display_cols == null ? 0 : display_cols.length;
            for (int i = 0; i < len; i++) {
                // DISPLAY_ORDER is the position in the submitted array, so skipped -1 entries
                // leave gaps: [7, -1, 9] gives orders 1 and 3. A null element throws here.
                if (display_cols[i].longValue() != -1) {
                    row5 = new Row("SubReportDisplayItems");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("SUBREPORT_ID", display_cols[i]);
                    row5.set("DISPLAY_ORDER", new Long(i + 1));
                    DO.addRow(row5);
                }
            }
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);

            return dObj;
        }

        long chartId = 0;
        HashMap chartProperties = getChartProperties();
        // chartType must parse as a long, otherwise Long.parseLong throws and nothing is saved.
        // CHART_ID is set before row1 is added to DO.
        if (chartProperties != null && chartProperties.get("chartType") != null) {
            chartId = Long.parseLong(chartProperties.get("chartType").toString());
            row1.set("CHART_ID", new Long(chartId));
        }
        DO.addRow(row1);

       //Adding Report Fields
        HashMap summary = null;
        Long[] display_cols = getDisplayColumnList();
        if (display_cols != null) {
            int len = display_cols.length;
            Row row5 = null;
            for (int i = 0; i < len; i++) {
                // COLUMN_ORDER is numbered by array position, as with sub-reports, so skipped -1
                // entries leave gaps in the order.
                if (display_cols[i].longValue() != -1) {
                    row5 = new Row("CustomReport_DisplayCols");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("COLUMN_ID", display_cols[i]);
                    row5.set("COLUMN_ORDER", new Long(i + 1));
                    DO.addRow(row5);
                }
            }
        }
        // Aggregate rows are added only when at least one display column was submitted. Each call
        // records one summary flag for one column.
        if (display_cols != null && display_cols.length > 0) {
            Long[] count = getCountColumns();
            Long[] sum = getSumColumns();
            Long[] avg = getAvgColumns();
            Long[] min = getMinColumns();
            Long[] max = getMaxColumns();

            int length = count == null ? 0 : count.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_COUNT", count[i], DO, row1.get("REPORTID"));
            }

            length = sum == null ? 0 : sum.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_SUM", sum[i], DO, row1.get("REPORTID"));
            }

            length = avg == null ? 0 : avg.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_AVG", avg[i], DO, row1.get("REPORTID"));
            }

            length = min == null ? 0 : min.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_SMALL", min[i], DO, row1.get("REPORTID"));
            }

            length = max == null ? 0 : max.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_LARGE", max[i], DO, row1.get("REPORTID"));
            }
        }
        //Adding Report Field End

        //Adding Groups  
        // Adding tabular report group column
        Long tabular_group_column = getTabularGroupColumn();
        if (tabular_group_column != null && tabular_group_column.longValue() != -1) {
            Row row4 = new Row("CustomReport_Grouping");
            row4.set("REPORTID", row1.get("REPORTID"));
            row4.set("COLUMN_ID", tabular_group_column);
            DO.addRow(row4);
        }
        ArrayList metricGroupColumns = getMetricsGroupColumns();
        // getMetricsGroupColumns must not return null, since size() is called without a check.
        // GROUP_ORDER is the list position plus one, so skipped entries leave gaps.
        if (metricGroupColumns.size() > 0) {
            for (int i = 0; i < metricGroupColumns.size(); i++) {
                Long groupCol = (Long) metricGroupColumns.get(i);
                if (groupCol != null && !groupCol.equals(new Long(-1))) {
                    Row groupRow = new Row("CustomReport_Grouping");
                    groupRow.set("REPORTID", row1.get("REPORTID"));
                    groupRow.set("COLUMN_ID", groupCol);
                    groupRow.set("GROUP_ORDER", new Long(i + 1));
                    DO.addRow(groupRow);
                }
            }
        }
        //Adding Sort Order Start
        Row row9;
        ArrayList sortCols = getTabularOrder();
        int size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                OrderDetails orderDetails = (OrderDetails) sortCols.get(i);

                // Every entry must be an OrderDetails with a non-null column id. Entries of -1 are
                // skipped but still use up a SORT_ORDER number.
                if (!orderDetails.getColumnId().equals(new Long(-1))) {
                    row9 = new Row("CustomReport_Sorting");
                    row9.set("REPORTID", row1.get("REPORTID"));
                    row9.set("COLUMN_ID", orderDetails.getColumnId());
                    row9.set("SORT_TYPE", orderDetails.isAscending());
                    row9.set("SORT_ORDER", new Long(i + 1));
                    DO.addRow(row9);
                }
            }
        }
        boolean group_summary = getGroupSummary();
        boolean report_summary = getReportSummary();

        // The summary row is written only when at least one flag is set, and then all four flags
        // are stored explicitly.
        if (group_summary || pageSummary || report_summary|| summaryOnly) {
            Row row6 = new Row("CustomReport_Summary");
            row6.set("REPORTID", row1.get("REPORTID"));
            if (group_summary) {
                row6.set("GROUP_SUMMARY", new Boolean(true));
            } else {
                row6.set("GROUP_SUMMARY", new Boolean(false));
            }
            if (pageSummary) {
                row6.set("PAGE_SUMMARY", new Boolean(true));
            } else {

                row6.set("PAGE_SUMMARY", new Boolean(false));
            }
            if (report_summary) {
                row6.set("REPORT_SUMMARY", new Boolean(true));
            } else {

                row6.set("REPORT_SUMMARY", new Boolean(false));
            }

            if(summaryOnly) {
                row6.set("SUMMARY_ONLY", new Boolean(true));
            }else{
                row6.set("SUMMARY_ONLY", new Boolean(false));
            }
            DO.addRow(row6);
        }
        if (chartId > 0) {

            Row row7 = null;
            // Ids outside 1 to 14 leave row7 null, so the report keeps its CHART_ID with no
            // properties row.
            if ((chartId <= 3 && chartId >= 1) || (chartId == 14)) { //Pie Chart

                row7 = new Row("PieChartProperties");
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("FIRST_GROUP_COLUMNID", chartProperties.get("group_column"));
                row7.set("SECOND_GROUP_COLUMNID", chartProperties.get("data_column"));
                row7.set("FORMAT_ID", chartProperties.get("display_format"));
                row7.set("SUMMARY_TYPE", chartProperties.get("summary_by"));

            } else if (chartId >= 4 && chartId <= 9) { //BarChart

                row7 = new Row("BarChartProperties");
                Object barxChart2 = chartProperties.get("barXGroup2");
                // Only a Long -1 is turned into null. A -1 given as an Integer or a string is
                // stored as it is.
                barxChart2 = Long.valueOf(-1L).equals(barxChart2) ? null : barxChart2;
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("BARXGROUP1", chartProperties.get("barXGroup1"));
                row7.set("BARXGROUP2", barxChart2);
                row7.set("BARYCOUNTCOULMN", chartProperties.get("barYCountColumn"));
                row7.set("BARYTARGETFROM", chartProperties.get("barYtargetFrom"));
                row7.set("BARYTARGETTO", chartProperties.get("barYtargetTo"));
                row7.set("BARCHARTBY", chartProperties.get("barChartBy"));

            } else if (chartId == 10) { //LineChart

                row7 = new Row("LineChartProperties"); /* No I18n */

                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("LINEXDATE", chartProperties.get("lineXDate"));
                row7.set("LINEXGROUP", chartProperties.get("lineXGroup"));
                row7.set("LINEYCOUNTCOULMN", chartProperties.get("lineXGroup"));
                row7.set("DATEFORMAT", chartProperties.get("lineDateFormat"));

            }else if (chartId == 11) { //Time Chart

                row7 = new Row("TimeChartProperties"); /* No I18n */
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("TIMEXDATE", chartProperties.get("timeXDate"));
                row7.set("TIMEXGROUP", chartProperties.get("timeXGroup"));
                row7.set("TIMEYCOUNTCOULMN", chartProperties.get("timeYCountColumn"));
                row7.set("DATEFORMAT", chartProperties.get("timeDateFormat"));

            }  else if (chartId == 12) { //Area Chart

                row7 = new Row("AreaChartProperties"); /* No I18n */
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("AREAXDATE", chartProperties.get("areaXDate"));
                row7.set("AREAXGROUP", chartProperties.get("areaXGroup"));
                row7.set("AREAYCOUNTCOULMN", chartProperties.get("areaXGroup"));
                row7.set("DATEFORMAT", chartProperties.get("areaDateFormat"));

            }else if (chartId == 13) { //Step Chart

                row7 = new Row("StepChartProperties"); /* No I18n */

                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("STEPXGROUP1", chartProperties.get("stepXGroup1"));
                row7.set("STEPXGROUP2", chartProperties.get("stepXGroup2"));
                row7.set("STEPYCOUNTCOULMN", chartProperties.get("stepYCountColumn"));
              
            }

            if (row7 != null) {
                DO.addRow(row7);
            }
        }
       //saving the DO
        DataObject dObj = ResourcesUtil.getInstance().add(DO);
        // After the add, widget details are re-attached, the previous settings go into the change
        // notification, and renameJasper runs on the saved object. The query and summary branches
        // above do not re-attach widget details.
        if (widgetDetailsDO != null) {
            reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
        }
        if (prevConfig != null) {
            reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
        }
        
        reportUtil.renameJasper(dObj, userId);
        return dObj;     
    }
    
    public void setReportType(String reportType) throws Exception {
        // Designer state is keyed by userId plus a suffix, so each user's draft is kept apart. A
        // null userId gives keys starting with "null_".
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportType", reportType); /* No I18N */
    }

    /** The report type **/
    public String getReportType() {
        // Defaults to "Tabular Reports" when nothing is stored, which sends addNew down the
        // tabular branch and requires a display column list.
        String reportType = (String)(ReportUtil.getInstance().getUserReportProperties(userId + "_reportType")/* No I18N */);
        if (reportType == null) {
            reportType ="Tabular Reports";
        }
        return reportType;
    }

    public void setModuleID(Long mid) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", mid); /* No I18N */
    }

    /** ModuleId **/
    public Long getModuleID() {
        return (Long)(ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID")/* No I18N */);
    }

   public void setDisplayColumnList(Long[] displayCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_displayColumn", displayCols); /* No I18N */
    }

   /** List of Display Columns **/
    public Long[] getDisplayColumnList() {
        return (Long[])(ReportUtil.getInstance().getUserReportProperties(userId + "_displayColumn")/* No I18N */);
    }
    public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_criteriaDetails", criteriaDetails); /* No I18N */
    }

    /** ArrayList of Criteria details. ie columnId, criteriaId, matchtype, value. **/
    public ArrayList getCriteriaDetails() {
        return (ArrayList)(ReportUtil.getInstance().getUserReportProperties(userId + "_criteriaDetails")/* No I18N */);
    }

   public void setTabularGroupColumn(Long tabularGroupColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_tabular_group_column", tabularGroupColumn); /* No I18N */
    }
    
    //Reporting Tool Related Methods Start

    /**
     * Returns the Group By column for tabular reports
     */
   public Long getTabularGroupColumn()
	{
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_tabular_group_column");
	}
   public void setSubReportIds(Long[] sub_report_id)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId +"_subreportIds", sub_report_id);
   }
   public Long[] getSubReportIds()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_subreportIds");
   } 
   public void setTabularOrder(ArrayList orderBy) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_orderBy", orderBy);
   }
   /**
    * Returns the tabular sort order, padded to three entries with unset columns.
    * @return ArrayList
    */
   public ArrayList getTabularOrder()
   {
	// Placeholders are OrderDetails with column -1 and flag true. For example, one stored entry
	// gets two placeholders appended, giving three. A list of three or more comes back unchanged.
	ArrayList order = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_orderBy");
	int size = order == null ? 0 : order.size();
	if(order == null || size < 3)
	{
		if(order == null)
		order = new ArrayList(size);
		// Counting from size+1 to 3 appends exactly 3 - size entries.
		for(int i=size+1; i<=3; i++)
		order.add(new OrderDetails(new Long(-1), new Boolean(true)));
	}
	return order;
   }
   public void setReportTitle(String report_title) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", report_title);
   } 
   public String getReportTitle()
   {
	String title = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
	// Callers always get a title; an unset one reads as "Untitled".
	if(title==null) { title="Untitled"; } 
	return title;
   }
   public void setGroupSummary(boolean group_summary) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_group_summary", new Boolean(group_summary));
   }
   public boolean getGroupSummary()
   {
      // An unset flag reads as false.
      Boolean group_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_group_summary");
      if(group_summary!=null) { return group_summary.booleanValue();}
      return false;
   }
   public void setPageSummary(boolean page_summary)
   {
      this.pageSummary = page_summary;
   }
   
   public void setReportSummary(boolean report_summary) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_report_summary", new Boolean(report_summary));
   }
   public boolean getReportSummary()
   {
      Boolean report_summary = (Boolean)ReportUtil.getInstance().getUserReportProperties(userId+"_report_summary");
      if(report_summary!=null) { return report_summary.booleanValue();}
      return false;
   }
   
   public void setCountColumns(Long[] cntCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_countCols", cntCols);
   } 
   public Long[] getCountColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_countCols");
   } 
   
   public void setSumColumns(Long[] sumCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_sumCols", sumCols);
   } 
   public Long[] getSumColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_sumCols");
   }
   
   public void setAvgColumns(Long[] avgCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_avgCols", avgCols);
   } 
   public Long[] getAvgColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_avgCols");
   }
   
   public void setMaxColumns(Long[] maxCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_maxCols", maxCols);
   } 
   public Long[] getMaxColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_maxCols");
   }
   
   public void setMinColumns(Long[] minCols) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_minCols", minCols);
   } 
   public Long[] getMinColumns()
   {
	return (Long[]) ReportUtil.getInstance().getUserReportProperties(userId+"_minCols");
   }
   
   public boolean isChartAvailable()
   {
	// A missing map and an empty map both mean there is no chart.
	HashMap chartProperties = getChartProperties();
	if(chartProperties == null || chartProperties.size() == 0)
	return false;
	return true;
   }
   public void setChartProperties(HashMap chartProperties)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_chartDetails", chartProperties);	   
   } 
   public HashMap getChartProperties()
   {
	return (HashMap) ReportUtil.getInstance().getUserReportProperties(userId+"_chartDetails");
   }
   public void setReportVisibility(String visibility)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
   }
   public String getReportVisibility()
   {
	String visibility = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
	// An unset visibility reads as "public".
	if(visibility == null) { visibility = "public"; }
	return visibility;
   } 
   public void setFolderId(Long folderId) throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
   }
   public Long getFolderId()
   {
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
   } 
   public void setReportDesc(String report_desc)throws Exception
   {
        // Null is stored as "", so getReportDesc never returns null.
        report_desc = report_desc == null ? "" : report_desc;
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", report_desc);
   }
   public String getReportDesc()
   {
           String desc = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
           if(desc == null) { desc=""; }
	return desc;
   }
   public void setReportName(String report_name)throws Exception
   {
	ReportUtil.getInstance().setUserReportProperties(userId+"_reportName", report_name);
   } 
   public String getReportName()
   {
	String reportName = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
	// An unset name reads as "Untitled", the same default as the title.
	if(reportName==null) { reportName="Untitled"; } 
	return reportName;
   }
   public void setMatrixGroupColumn1(Long matrixGroupColumn1) throws Exception{
	
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn1", matrixGroupColumn1);
    }
    public Long getMatrixGroupColumn1(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn1");
    }
    
    public void setMatrixGroupColumn2(Long matrixGroupColumn2) throws Exception{
	
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn2", matrixGroupColumn2);
    }
    public Long getMatrixGroupColumn2(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn2");
    }
    
    
    public void setMatrixGroupColumn3(Long matrixGroupColumn3) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn3", matrixGroupColumn3);
    }
    public Long getMatrixGroupColumn3(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn3");
    }
    
    public void setMatrixGroupColumn4(Long matrixGroupColumn4) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn4", matrixGroupColumn4);
    }
    public Long getMatrixGroupColumn4(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn4");
    }
    
    public void setMatrixGroupColumn5(Long matrixGroupColumn5) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroupColumn5", matrixGroupColumn5);
    }
    public Long getMatrixGroupColumn5(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroupColumn5");	
    } 
    
    public void setMatrixGroup1(Long matrixGroup1) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup1", matrixGroup1);
    }
    public Long getMatrixGroup1(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup1");	
    }
    
    public void setMatrixGroup2(Long matrixGroup2) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup2", matrixGroup2);
    }
    public Long getMatrixGroup2(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup2");
    }
    
    public void setMatrixGroup3(Long matrixGroup3) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup3", matrixGroup3);
    }
    public Long getMatrixGroup3(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup3");
    }
    
    public void setMatrixGroup4(Long matrixGroup4) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup4", matrixGroup4);
    }
    public Long getMatrixGroup4(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup4");
    }
    
    public void setMatrixGroup5(Long matrixGroup5) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixGroup5", matrixGroup5);
    }
    public Long getMatrixGroup5(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixGroup5");
    }
    
    public void setMatrixCountColumn(Long matrixCountColumn) throws Exception{
		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixCountColumn", matrixCountColumn);
    }
    public Long getMatrixCountColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_matrixCountColumn");
    }
    
    public void showSummaryDetails(boolean bool)
    {
	this.summaryOnly = bool;
    }
    
    public void setMatrixReportType(String matrixReportType) throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixReportType", matrixReportType);	
    }
    public String getMatrixReportType(){
        String matrixReportType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixReportType");
        // An unset matrix type reads as "simple".
        if(matrixReportType == null) { matrixReportType = "simple"; }
	return matrixReportType;
    }
    public void setSimpleTopColumn(Long simpleTopColumn) throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleTopColumn", simpleTopColumn);	
    }
    public Long getSimpleTopColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleTopColumn");	
    }    
    
    public void setSimpleLeftColumn(Long simpleLeftColumn)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleLeftColumn", simpleLeftColumn);	
    }
    public Long getSimpleLeftColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleLeftColumn");	
    }     
   
    public void setSimpleMatrixCountColumn(Long simpleMatrixCountColumn)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixCountColumn", simpleMatrixCountColumn);	
    }
    public Long getSimpleMatrixCountColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixCountColumn");
    }
    
    public void setSimpleMatrixSummaryType(String simpleMatrixSummaryType)throws Exception{		
	ReportUtil.getInstance().setUserReportProperties(userId+"_simpleMatrixSummaryType", simpleMatrixSummaryType);	
    }
    public String getSimpleMatrixSummaryType(){
        String simpleMatrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_simpleMatrixSummaryType");
        // An unset summary type reads as "Count", matching getMatrixSummaryType.
        if(simpleMatrixSummaryType == null) { simpleMatrixSummaryType = "Count"; }
        return simpleMatrixSummaryType;
    }   
    
    public void setDateFilterColumn(Long dateFilterColumn)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
    }
    public Long getDateFilterColumn(){
	return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
    }
    
    public void setDateFilterType(String dateFilterType)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
    }
    public String getDateFilterType(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
    }
    
    public void setPreDateFilterType(String preDateFilterType)throws Exception{
    ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);    
    }
    public String getPreDateFilterType(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
    }
    
    public void setPreFromDate(String preFromDate)throws Exception{
    ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
    }
    public String getPreFromDate(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
    }
    
    public void setPreToDate(String preToDate)throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
    }
    public String getPreToDate(){
	return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
    }
    public void setMatrixSummaryType(String matrixSummaryType) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixSummaryType", matrixSummaryType);
    }
    public String getMatrixSummaryType(){
        String matrixSummaryType = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixSummaryType");
        if(matrixSummaryType == null) { matrixSummaryType = "Count"; }
	return matrixSummaryType;
    }
    
    public void setMatrixColumnGroupBy1(String matrixColumnGroupBy1) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy1", matrixColumnGroupBy1);
    }
    public String getMatrixColumnGroupBy1(){
        String matrixColumnGroupBy1 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy1");
        // Only group 1 also treats the stored string "-1" as unset. Groups 2 to 5 default to
        // "Year,Month" only when null.
        if(matrixColumnGroupBy1 == null || matrixColumnGroupBy1.equals("-1")) { matrixColumnGroupBy1 = "Year,Month"; }
	return matrixColumnGroupBy1;
    }
    
    public void setMatrixColumnGroupBy2(String matrixColumnGroupBy2) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy2", matrixColumnGroupBy2);
    }
    public String getMatrixColumnGroupBy2(){
        String matrixColumnGroupBy2 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy2");
        if(matrixColumnGroupBy2 == null) { matrixColumnGroupBy2 = "Year,Month"; }
	return matrixColumnGroupBy2;
    }
    
    public void setMatrixColumnGroupBy3(String matrixColumnGroupBy3) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy3", matrixColumnGroupBy3);
    }
    public String getMatrixColumnGroupBy3(){
        String matrixColumnGroupBy3 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy3");
        if(matrixColumnGroupBy3 == null) { matrixColumnGroupBy3 = "Year,Month"; }
	return matrixColumnGroupBy3;
    }
    
    public void setMatrixColumnGroupBy4(String matrixColumnGroupBy4) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy4", matrixColumnGroupBy4);
    }
    public String getMatrixColumnGroupBy4(){
        String matrixColumnGroupBy4 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy4");
        if(matrixColumnGroupBy4 == null) { matrixColumnGroupBy4 = "Year,Month"; }
	return matrixColumnGroupBy4;
    }
    
    public void setMatrixColumnGroupBy5(String matrixColumnGroupBy5) throws Exception{
	ReportUtil.getInstance().setUserReportProperties(userId+"_matrixColumnGroupBy5", matrixColumnGroupBy5);
    }
    public String getMatrixColumnGroupBy5(){
        String matrixColumnGroupBy5 = (String)ReportUtil.getInstance().getUserReportProperties(userId+"_matrixColumnGroupBy5");
        if(matrixColumnGroupBy5 == null) { matrixColumnGroupBy5 = "Year,Month"; }
	return matrixColumnGroupBy5;
    }
    
    public void setMetricsGroupColumns(ArrayList groupColumns) throws Exception
    {
	ReportUtil.getInstance().setUserReportProperties(userId+"_metricsGroupColumns", groupColumns);
    }
    public ArrayList getMetricsGroupColumns()
    {
        // Placeholders are Long -1. For example, two stored columns get three placeholders
        // appended, giving five. A list of five or more comes back unchanged.
        ArrayList groupColumns = (ArrayList)ReportUtil.getInstance().getUserReportProperties(userId+"_metricsGroupColumns");
        int size = groupColumns == null ? 0 : groupColumns.size();
	if(groupColumns == null || size < 5)
	{
		if(groupColumns == null)
		groupColumns = new ArrayList(size);
		for(int i=size+1; i<=5; i++)
		groupColumns.add(new Long(-1));
	}
	return groupColumns;
    }
    
    /**
     * Generate the chart images with the execution of the query
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return boolean 
     */
    public boolean getChart(HttpServletRequest req,HttpServletResponse res)throws Exception{
		// The stored chart query is the fallback. A reportId request parameter replaces it with
		// the query built for that report, and a non-numeric reportId throws
		// NumberFormatException.
		String chart_query=(String)ReportUtil.getInstance().getUserReportProperties(userId+"_chart_query");
		if(req.getParameter("reportId")!=null){ 
			Long reportId = new Long( req.getParameter("reportId") );
			chart_query=getChartQuery(reportId);
		}
		Long date_filter_col=getDateFilterColumn();
		String pre_Date_Filter = getPreDateFilterType();	  
		// Date bounds are rewritten only when a date filter column is set and the filter kind is
		// "predefined". Other filter kinds leave the query as it is.
		if(date_filter_col!=null)
	  	{
	    	if("predefined".equals(pre_Date_Filter))
	    	{
			// The stored date filter type must be a numeric string here, or new Long throws.
			String filter_type=ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
			// The type name becomes a lookup key by lowercasing and swapping spaces for
			// underscores. For example, "Last Week" becomes "last_week".
			filter_type = filter_type.toLowerCase().replaceAll(" ","_");
			ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
			// replaceDate is skipped when there is no query, so a null query still reaches the
			// fallback page below.
			if(chart_query!=null){ chart_query=replaceDate(chart_query,ht); }
	    	}
	  	}
		Connection conn=null;
		ResultSet rs=null;
		try{
			// Without a query, a minimal HTML page replaces the chart and the writer is closed.
			// Callers must not write to the response after a false return.
			if(chart_query==null){
				PrintWriter writer=res.getWriter();
				writer.println("<HTML>");
				// The report title comes from user-entered data, so it is HTML-encoded before
				// going into the page.
				writer.println("<HEAD><TITLE>"+XSSEncoder.getInstance().encodeHTML(getReportTitle())+"</TITLE></HEAD>");
				writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
				writer.println("Unable to generate graph view");
				writer.println("</TD></TR></TABLE></BODY>");
				writer.println("</HTML>");
				writer.close();
				return false;
			}
			RelationalAPI.getInstance();
			// The connection and result set are closed in the finally block on every path,
			// including the early returns.
			conn=DBUtilities.getInstance().getConnection("Get Charts For Report");
			rs=ReportUtil.executeReportQuery(chart_query,conn);
			// module_id is a required request parameter. If it is missing or non-numeric,
			// Integer.parseInt throws before any chart is built.
			int tmp_mid = Integer.parseInt( req.getParameter("module_id"));
			Locale locale = ResourcesUtil.getInstance().getLocale( req );
			HashMap colDetails=ReportUtil.getInstance().getColumnDetails(new Long( tmp_mid ),locale);
			Properties prop=new Properties();
			// userId must be set before this call, because toString on it fills the chart's
			// user_id property.
			prop.setProperty("user_id",userId.toString());
			// This local prop is separate from the prop field. The chart code sees only user_id.
			Hashtable graph_dt=generateChart(rs,colDetails,prop,true,locale);
			if(graph_dt!=null){
				// On success nothing is written to the response. The encoded image is passed on
				// through the "report_image" request attribute, and the caller renders it.
				req.setAttribute("report_image",(String)graph_dt.get("encodedImg"));
				return true;
			}else{
				// A null result from generateChart gets the same fallback page as a missing query.
				PrintWriter writer=res.getWriter();
				writer.println("<HTML>");
				writer.println("<HEAD><TITLE>"+XSSEncoder.getInstance().encodeHTML(getReportTitle())+"</TITLE></HEAD>");
				writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
				writer.println("Unable to generate graph view");
				writer.println("</TD></TR></TABLE></BODY>");
				writer.println("</HTML>");
				writer.close();
				return false;
			}
		}catch(Exception e){
			throw e;
		}finally{
			// closeQuietly is used so that a failure while closing cannot hide an exception thrown
			// by the query or the chart.
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(conn);			
		}
    }
    
    /**
     * Shortens labels only for chart ids 6 and 7. A null label or null id returns the label
     * unchanged.
     */
    public String trimChartLabel(Long chartId,String labelName)throws Exception{
    	String trimmedLabel = "";
    	if(labelName==null || chartId==null){ return labelName; }
    	if(chartId.longValue()== 6 || chartId.longValue()== 7){
    		// The labelLengthSBC setting must be present and be an Integer. A value of 0 turns
    		// trimming off.
    		int labelLength = ((Integer)ReportUtil.getInstance().getReportSettingVariables().get("labelLengthSBC")).intValue();
    		// The test is >=, so a label exactly labelLength long still gets ".." added. With
    		// labelLength 10, "Open requests" becomes "Open reque.." and "Open tasks" becomes
    		// "Open tasks..".
    		if( labelLength != 0 && labelName.length() >= labelLength){
    			trimmedLabel = labelName.substring(0,labelLength);		    		
    		}else{
    			// Shorter labels are returned as they are, without "..".
    			return labelName;
    		}
return trimmedLabel + "..";
}
return labelName;
}

	// Builds the chart for the configured chart type from the report's result set.
	private Hashtable generateChart(ResultSet rs, HashMap colDetails, Properties prop, boolean tooltip,Locale locale) throws Exception{
		Hashtable graph_dt = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// The title, dataset and axis entries below are written into the map returned here.
		HashMap chartProperties = this.getChartProperties();
		if(chartProperties != null && chartProperties.get("chartType") != null){
			populateWidgetPropertiesForChart(prop, chartProperties); 
			// A chartType that is not a decimal number makes parseLong throw before any chart is
			// built.
			long chartType = Long.parseLong(chartProperties.get("chartType").toString());
			String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
			// The null replacement setting is first tried as a resource key. If the lookup throws,
			// the raw setting text is used as is.
			try{ defaultValue = bnd.getString(defaultValue); }catch(Exception e){};
			// Types 1 to 3 and 14 are pie-style charts and share one pie dataset. Type 1 draws a
			// 2D pie, 14 a ring, and both 2 and 3 fall to the 3D pie below.
			if((chartType >=1 && chartType <= 3) || (chartType == 14)){
				// Both columns are dereferenced below without a null check, so group_column and
				// data_column must resolve in colDetails.
				ColumnData grp = (ColumnData)colDetails.get((Long)chartProperties.get("group_column"));
				ColumnData cnt = (ColumnData)colDetails.get((Long)chartProperties.get("data_column"));
				String data_type = null;
				DefaultPieDataset dataset = new DefaultPieDataset();
				// The date test uses the group column's type, while the other tests use the data
				// column's type.
				if("java.util.Date".equals(grp.DATA_TYPE)){
					String date = null;
					Long data_set = null;
					Long l = null;
					Long dateValue = null;
					while(rs.next()){
						// For a SQL NULL, getLong returns 0. The null replacement text is passed
						// with each value so the formatter can label such rows.
						dateValue = rs.getLong(2);
						date = getDateFormatForGraph(rs.getLong(2),defaultValue);
						try{
							l = rs.getLong(1);
							data_set = (Long)dataset.getValue(date);
							// A label missing from the dataset makes this lookup or its unboxing
							// throw, so the catch stores the row's value as the first entry. Later
							// rows whose dates format to the same label are added to it, e.g. 5
							// and 3 on one day give 8.
							dataset.setValue(date, new Long(l.longValue() + data_set.longValue()));
						}catch(Exception e){
							dataset.setValue(date, l);
						}
					}
					// The reported data type is Long for date, String and Boolean groupings
					// because their values are read with getLong.
					data_type = "java.lang.Long";
				}
				else if("java.lang.Long".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						// In the non-date branches setValue replaces the value, so a repeated key
						// keeps only the last row's number instead of a sum.
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Long";

				}				
				else if("java.lang.Double".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(DoubleFormat.format(rs.getString(2)), rs.getDouble(1));
					}
					data_type = "java.lang.Double";

				}
				else if("java.lang.Integer".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Integer";

				}
				else if("java.lang.String".equals(cnt.DATA_TYPE)){
					while(rs.next()){
						dataset.setValue(rs.getString(2), rs.getLong(1));
					}
					data_type = "java.lang.Long";
				}
				else if("java.lang.Boolean".equals(cnt.DATA_TYPE)){
					String bool=null;
					while(rs.next()){
						bool = rs.getString(2);
						// "0" or "false" in any case is labelled false. Every other value, NULL
						// included, is labelled true, and the column's display name is prefixed to
						// both labels.
						if ("0".equals(bool)||"false".equalsIgnoreCase(bool)){
							bool = cnt.DISPLAY_NAME+ " (false)";
						}
						else{
							bool = cnt.DISPLAY_NAME+ " (true)";

						}
						dataset.setValue(bool, rs.getLong(1));
					}
					data_type = "java.lang.Long";	
				}
				String graph_title = grp.DISPLAY_NAME;
				// summary_by must be present. Exactly "count" gives " Vs Count" and any other
				// value gives " Vs Sum".
				if("count".equals(chartProperties.get("summary_by").toString())){
					graph_title = graph_title+" Vs Count";
				}
				else{
					graph_title = graph_title+" Vs Sum";
				}
				chartProperties.put("title", graph_title);  
				chartProperties.put("dataset", dataset);
				chartProperties.put("data_type",data_type);
				if(chartType == 1){
					graph_dt = ChartGenerator.generate2DPieChart(chartProperties,tooltip);
				}
				else if(chartType == 14){
					graph_dt = ChartGenerator.generateRingChart(chartProperties,tooltip);
				}
				else{
					graph_dt = ChartGenerator.generate3DPieChart(chartProperties,tooltip);
				}
			}
			else if(chartType >=4 && chartType <= 9){
				// barXGroup2 may be absent. The first branch needs all three columns, the second
				// only the first group and the count column.
				ColumnData xbarg1 = (ColumnData)colDetails.get((Long)chartProperties.get("barXGroup1"));
				ColumnData xbarg2 = (ColumnData)colDetails.get((Long)chartProperties.get("barXGroup2"));
				ColumnData ybar = (ColumnData)colDetails.get((Long)chartProperties.get("barYCountColumn"));
				String data_type = null;
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				if(xbarg1 != null && xbarg2 != null && ybar != null){
					if("java.lang.Long".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									// Same accumulate-or-create step as the pie chart. Column 1 is
									// the value, column 2 the category and column 3 the series.
									// Raw dates that format to one label are summed into a single
									// cell.
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								// When the second group is the date, the formatted date becomes
								// the series and column 2 becomes the category. This is the
								// reverse of the branch above.
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){                                                                                                  
								
								// Double category keys go through DoubleFormat.format before
								// trimming, and other types use the raw string.
								String doubleValue = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(rs.getString(2)):rs.getString(2); 
								dataset.setValue(rs.getLong(1), rs.getString(3),trimChartLabel(chartType,doubleValue));
							}
						}
					}
					else if("java.lang.Double".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = DoubleFormat.format(rs.getString(3));
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								String value = rs.getString(3);
								value = "java.lang.Double".equals(xbarg2.DATA_TYPE)?DoubleFormat.format(value):value;
								String key = rs.getString(2);
								key = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(key):key;
								dataset.setValue(rs.getDouble(1), value,trimChartLabel(chartType,key));
							}
						}
					}
					else if("java.lang.Integer".equals(ybar.DATA_TYPE)){
						data_type = ybar.DATA_TYPE;
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(3),trimChartLabel(chartType,rs.getString(2)));
							}
						}
					}
					else if("java.lang.String".equals(ybar.DATA_TYPE)){
						// A String count column is tallied as Long values from column 1.
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = trimChartLabel(chartType,rs.getString(2));
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){                                                                                                  
								dataset.setValue(rs.getLong(1), rs.getString(3),trimChartLabel(chartType,rs.getString(2)));
							}
						}
					}
					else if("java.lang.Boolean".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = Boolean.valueOf(rs.getBoolean(3)).toString();
								date = trimChartLabel(chartType,getDateFormatForGraph(rs.getLong(2),defaultValue));
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xbarg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								// In this branch the series comes from column 3 as a date and the
								// category from column 3 read as a boolean.
								date = trimChartLabel(chartType,Boolean.valueOf(rs.getBoolean(3)).toString());
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){       
								String legend = Boolean.valueOf(rs.getBoolean(3)).toString();
								// Rows from the column named IS_VIOLATED, in any case, get
								// localized violated / not violated legends instead of "true" /
								// "false".
								if(xbarg2 != null && xbarg2.COLUMN_NAME.equalsIgnoreCase("IS_VIOLATED")){
									Boolean value = rs.getBoolean(3);
									if(value){
										legend= bnd.getString("common.violated");
									}
									else{
										legend= bnd.getString("common.not.violated");
									}
								} 
								String valueStr = rs.getString(2);
								valueStr = "java.lang.Double".equals(xbarg1.DATA_TYPE)?DoubleFormat.format(valueStr):valueStr;														
								dataset.setValue(rs.getLong(1), legend,trimChartLabel(chartType,valueStr));
							}
						}
					}
				}
				else if(xbarg1 != null && ybar != null){
					if("java.lang.Long".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n =  dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.util.Date".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n =  dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}					
					else if("java.lang.Double".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Double";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), DoubleFormat.format(rs.getString(2)), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.Integer".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Integer";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.String".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(2), xbarg1.DISPLAY_NAME);
							}
						}
					}
					else if("java.lang.Boolean".equals(ybar.DATA_TYPE)){
						data_type = "java.lang.Long";
						if("java.util.Date".equals(xbarg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(date,xbarg1.DISPLAY_NAME);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), date, xbarg1.DISPLAY_NAME);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), date, xbarg1.DISPLAY_NAME);
								}
							}
						}
						else{
							while(rs.next()){
								// The category key here is a Boolean object, not its string form.
								dataset.setValue(rs.getLong(1), new Boolean(rs.getBoolean(2)), xbarg1.DISPLAY_NAME);
							}
						}
					}
				}
				chartProperties.put("dataset", dataset);
				chartProperties.put("data_type",data_type);
				chartProperties.put("title", this.getReportTitle());
				// The axis name reads xbarg1, so barXGroup1 must resolve even when neither
				// population branch ran.
				chartProperties.put("x-axis-name", xbarg1.DISPLAY_NAME);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				// Types 4 to 9 share one category dataset and only the renderer differs. 4 and 6
				// are flat, 5 and 7 are 3D, 6 and 7 are stacked, 8 is layered and 9 is overlaid.
				if(chartType == 4){
					graph_dt = ChartGenerator.generateBarChart(chartProperties,tooltip);
				}
				else if(chartType == 6){
					graph_dt = ChartGenerator.generateBarChartStacked(chartProperties,tooltip);	
				}
				else if(chartType == 5){
					graph_dt = ChartGenerator.generateBarChart3D(chartProperties,tooltip);		
				}
				else if(chartType == 7){
					graph_dt = ChartGenerator.generateBarChartStacked3D(chartProperties,tooltip);	
				}
				else if(chartType == 8){
					graph_dt = ChartGenerator.generateLayeredBarChart(chartProperties,tooltip);	
				}
				else if(chartType == 9){
					graph_dt = ChartGenerator.generateOverLaidBarChart(chartProperties,tooltip);	
				}
			}
			else if(chartType == 10){
				ColumnData ldate = (ColumnData)colDetails.get((Long)chartProperties.get("lineXDate"));
				ColumnData lgroup = (ColumnData)colDetails.get((Long)chartProperties.get("lineXGroup"));
				// lcount aliases lgroup, so the null check below only tests the date and group
				// columns.
				ColumnData lcount = lgroup;
				String dformat = chartProperties.get("lineDateFormat").toString().trim();
				// The formatter uses the request locale, so month and day names in the column keys
				// follow it.
				SimpleDateFormat sdf = new SimpleDateFormat(dformat,locale);
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				chartProperties.put("title", this.getReportTitle());  
				chartProperties.put("data_type","java.lang.Long");
				// If either column is missing, no chart is built for this type and null is
				// returned.
				if(ldate != null && lgroup != null && lcount != null){
					// One Calendar is reused for every row. setTimeInMillis replaces its whole
					// time, so nothing carries over between rows.
					Calendar cal = Calendar.getInstance(locale);
					Number tmpl = null;
					String row = null;
					String col = null;
					long val = 0l;
					if("java.util.Date".equals(lgroup.DATA_TYPE)){					
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = getDateFormatForGraph(rs.getLong(3),defaultValue);
							// The column key is the date in column 2 formatted with the configured
							// pattern, so its granularity decides how rows merge. A pattern such
							// as "MMM yyyy" folds every row of a month into one column.
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								// Line and area charts count rows and ignore column 1. The first
								// hit stores 1.0 and each later hit adds 1, so three rows with the
								// same group in the same formatted period give 3.
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else if("java.lang.Boolean".equals(lgroup.DATA_TYPE)){
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							// Only the exact string "1" counts as yes. "true", "0", NULL and
							// anything else become "no".
							if("1".equals(row)){
								row="yes";
							}
							else{
								row="no";
							}
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else{
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							row = "java.lang.Double".equals(lgroup.DATA_TYPE)?DoubleFormat.format(row):row; 
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}

					chartProperties.put("x-axis-name", lgroup.DISPLAY_NAME);
					chartProperties.put("dataset", dataset);
					chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
					graph_dt = ChartGenerator.generateLineChart(chartProperties,tooltip);
				}
			}
			else if(chartType == 11){
				ColumnData tdate = (ColumnData)colDetails.get((Long)chartProperties.get("timeXDate"));
				ColumnData tgroup = (ColumnData) colDetails.get((Long)chartProperties.get("timeXGroup"));
				ColumnData tcount = (ColumnData)colDetails.get((Long)chartProperties.get("timeYCountColumn"));
				String dformat = chartProperties.get("timeDateFormat").toString().trim();
				// The time series dataset is built by getTimeSeriesData from the raw result set.
				// The tdate and tcount columns are looked up but not read here.
				TimeSeriesCollection tsd = getTimeSeriesData(dformat, rs, tgroup, defaultValue);			
				chartProperties.put("title", this.getReportTitle());
				chartProperties.put("x-axis-name", tgroup.DISPLAY_NAME);
				chartProperties.put("dataset", tsd);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				graph_dt = ChartGenerator.generateTimeSeriesChart(chartProperties,tooltip);
			}
			else if(chartType == 12){
				// The area chart fills its dataset exactly like the line chart above and differs
				// only in its property keys and renderer.
				ColumnData ldate = (ColumnData)colDetails.get((Long)chartProperties.get("areaXDate"));
				ColumnData lgroup = (ColumnData)colDetails.get((Long)chartProperties.get("areaXGroup"));
				ColumnData lcount = lgroup;
				String dformat = chartProperties.get("areaDateFormat").toString().trim();
				SimpleDateFormat sdf = new SimpleDateFormat(dformat,locale);
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				chartProperties.put("title", this.getReportTitle());  
				chartProperties.put("data_type","java.lang.Long");
				if(ldate != null && lgroup != null && lcount != null){
					Calendar cal = Calendar.getInstance(locale);
					Number tmpl = null;
					String row = null;
					String col = null;
					long val = 0l;
					if("java.util.Date".equals(lgroup.DATA_TYPE)){					
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = getDateFormatForGraph(rs.getLong(3),defaultValue);
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else if("java.lang.Boolean".equals(lgroup.DATA_TYPE)){
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							if("1".equals(row)){
								row="yes";
							}
							else{
								row="no";
							}
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}
					else{
						while(rs.next()){
							cal.setTimeInMillis(rs.getLong(2));
							row = rs.getString(3);
							// Double group values are formatted so that the row key matches what
							// the chart labels show.
							row = "java.lang.Double".equals(lgroup.DATA_TYPE)?DoubleFormat.format(row):row; 
							col = sdf.format(cal.getTime());
							try{
								tmpl = dataset.getValue(row,col);
								dataset.setValue(tmpl.longValue()+1,row,col);
							}
							catch(Exception e){
								dataset.setValue(1.0d, row, col);
							}
						}
					}

					chartProperties.put("x-axis-name", lgroup.DISPLAY_NAME);
					chartProperties.put("dataset", dataset);
					chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
					graph_dt = ChartGenerator.generateAreaChart(chartProperties,tooltip);
				}
			}
			else if(chartType == 13){
				// Type 13 fills its dataset like the bar charts but does not trim labels and does
				// not set a data_type entry.
				ColumnData xstepg1 = (ColumnData)colDetails.get((Long)chartProperties.get("stepXGroup1"));
				ColumnData xstepg2 = (ColumnData)colDetails.get((Long)chartProperties.get("stepXGroup2"));
				ColumnData ystep = (ColumnData)colDetails.get((Long)chartProperties.get("stepYCountColumn"));
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				if(xstepg1 != null && xstepg2 != null && ystep != null){
					if("java.lang.Long".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								// Column 3 is the series and column 2, formatted as a date, is the
								// category. Dates that format alike are summed.
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.Double".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.Integer".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), rs.getString(3), rs.getString(2));
							}
						}
					}
					else if("java.lang.String".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = rs.getString(3);
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else if("java.util.Date".equals(xstepg2.DATA_TYPE)){
							String grp2 = null;
							String date = null;
							Number n = null;
							while(rs.next()){
								grp2 = getDateFormatForGraph(rs.getLong(3),defaultValue);
								date = rs.getString(2);
								try{ 
									n = dataset.getValue(grp2,date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), grp2, date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), grp2, date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), rs.getString(3), rs.getString(2));
							}
						}
					}
				}
				else if(xstepg1 != null && ystep != null){
					// With one group, all rows share a single series key. Categories repeated
					// across rows are summed in the date branch and overwritten in the others.
					if("java.lang.Long".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()),"", date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.Double".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Double(rs.getDouble(1) + n.doubleValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getDouble(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getDouble(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.Integer".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Integer(rs.getInt(1) + n.intValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getInt(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getInt(1), "", rs.getString(2));
							}
						}
					}
					else if("java.lang.String".equals(ystep.DATA_TYPE)){
						if("java.util.Date".equals(xstepg1.DATA_TYPE)){
							String date = null;
							Number n = null;
							while(rs.next()){
								date = getDateFormatForGraph(rs.getLong(2),defaultValue);
								try{
									n = dataset.getValue("",date);
									dataset.setValue(new Long(rs.getLong(1) + n.longValue()), "", date);
								}catch(Exception e){
									dataset.setValue(rs.getLong(1), "", date);
								}
							}
						}
						else{
							while(rs.next()){
								dataset.setValue(rs.getLong(1), "", rs.getString(2));
							}
						}
					}
				}
				chartProperties.put("dataset", dataset);
				chartProperties.put("title", this.getReportTitle());
				// The axis name reads xstepg1, so stepXGroup1 must resolve.
				chartProperties.put("x-axis-name", xstepg1.DISPLAY_NAME);
				chartProperties.put("y-axis-name", bnd.getString("sdp.reports.customReport.reportcount"));
				graph_dt = ChartGenerator.generateStepChart(chartProperties,tooltip);
			}
			// A chartType outside 1 to 14 builds nothing and returns null.
			return graph_dt;
		}
		// Also returned when no chart properties or no chartType are configured.
		return null;
	}


	private String getDateFormatForGraph(Long dateValue,String dformat) throws Exception
	{
	    String dformat1 = dformat;
	    SimpleDateFormat sdf = null;
	    // A positive value is formatted in the user's date format. Anything else returns dformat
	    // unchanged as the label.
	    if(dateValue == null || dateValue > 0){
	    	ServiceDeskUtil.getInstance();
			sdf = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
	    	dformat1 =  sdf.format(TimeFormat.getYearMonthDay(dateValue));
	    }
		return dformat1;
	}

	/**
	 * Rows are grouped into one series per distinct column 3 value, with column 2 as the timestamp
	 * in milliseconds. Each row adds 1 to its period regardless of column 1. For example, three
	 * rows in the same month under "Month" give that month a value of 3.
	 */
	private TimeSeriesCollection getTimeSeriesData(String dformat,ResultSet rs,ColumnData tgroup,String multiAggraget) throws Exception
	{
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		// Insertion order is kept, so series appear in the order their groups first occur in the
		// result set.
		HashMap map = new LinkedHashMap();
		Class c = null;
		if("Year".equals(dformat))
		{
			c = Year.class;
		}
		else if("Month".equals(dformat))
		{
			c = Month.class;
		}
		else if("Day".equals(dformat))
		{
			c = Day.class;
		}
		else if("Week".equals(dformat))
		{
			c = Week.class;
		}
		else if("Quarter".equals(dformat)){
		    c = Quarter.class;
		}
		String grp_col = null;
		Vector v = null;
                Locale locale = ReportUtil.getInstance().getLocale(null);	// for timeseries in chart
                Calendar cal = Calendar.getInstance(locale);	// for timeseries in chart
		TimeSeriesData tsd = null;
		if("java.util.Date".equals(tgroup.DATA_TYPE))
		{
			while(rs.next())
			{
				// getLong returns 0 for SQL NULL. Such rows, and any non-positive date, are
				// labelled with multiAggraget instead of a formatted date.
				grp_col = getDateFormatForGraph(rs.getLong(3),multiAggraget);
                
                                cal.setTimeInMillis(rs.getLong(2));
				
				if(map.get(grp_col)!=null)
				{
					v=(Vector)map.get(grp_col);
                                        tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				else
				{
					v=new Vector();
					tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				map.put(grp_col,v);
			}
		}
                else if("java.lang.Boolean".equals(tgroup.DATA_TYPE))
                {
                    while(rs.next())
                    {
                        // getBoolean returns false for SQL NULL, so null rows join the "false"
                        // series.
                        grp_col = new Boolean(rs.getBoolean(3)).toString();

                        cal.setTimeInMillis(rs.getLong(2));

                        if(map.get(grp_col)!=null)
                        {
                                v=(Vector)map.get(grp_col);
                                tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
                                v.add(tsd);
                        }
                        else
                        {
                                v=new Vector();
                                tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
                                v.add(tsd);
                        }
                        map.put(grp_col,v);
                    }
                }
		else
		{
			while(rs.next())
			{
                            grp_col = rs.getString(3);
                            // Double groups are formatted before use as keys, so rows with the
                            // same formatted text share one series.
                            grp_col = "java.lang.Double".equals(tgroup.DATA_TYPE) ? DoubleFormat.format(grp_col) : grp_col;
                                
                                cal.setTimeInMillis(rs.getLong(2));
                                
				if(map.get(grp_col)!=null)
				{
					v=(Vector)map.get(grp_col);
                                        tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				else
				{
					v=new Vector();
					tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				map.put(grp_col,v);
			}
		}
		// An empty result set yields an empty collection.
		if((map!=null) && (map.size()>0))
		{
		    TimeSeries ts = null;
		    Iterator it = map.keySet().iterator();
		    while(it.hasNext())
		    {
			String group_data = (String)it.next();
			ts = new TimeSeries(group_data,c);
			v = (Vector)map.get(group_data);
			int size = v.size();
			
			for(int i=0;i<size;i++)
			{
			    tsd = (TimeSeriesData)v.get(i);
			    // a period that already exists makes add fail; its count is incremented instead
			    try
			    {
				ts.add(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE),1.0);
			    }
			    catch(Exception e)
			    {
				Number l = ts.getValue(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE));
				ts.update(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE),l.longValue()+1L);
			    }
			}
			dataset.addSeries(ts);
		    }
                    dataset.setDomainIsPointsInTime(true);
		}
		return dataset;
	}

	public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception 
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		System.currentTimeMillis();
		boolean jasper_avail = false;
		
		String jasper_file = SDDataManager.getInstance().getRootDir()+ "reports";
		
		String reportId =  prop.getProperty("reportId");
		if(!(new File(jasper_file + File.separator + userId)).isDirectory()){
			(new File(jasper_file + File.separator + userId)).mkdirs();
		}
		File userFolder = new File(jasper_file + File.separator + userId);
		jasper_file = jasper_file + File.separator + userId+ File.separator + reportId + ".jasper";
		// The per-user report file is used only if it resolves inside the user's folder and
		// exists. A reportId whose path leaves the folder falls back to temp.jasper below.
		jasper_avail =  isInsideFolder(userFolder, new File(jasper_file)) && new File(jasper_file).exists();
		
		if(!jasper_avail){
			jasper_file = SDDataManager.getInstance().getRootDir()+ "reports";
			jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
			jasper_avail = new File(jasper_file).exists();
			if(!jasper_avail){
				throw new Exception("Unable to generate preview");
			}
		}
		
		HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId+"_previewmap");
		if(map == null){
			throw new Exception("Unable to generate preview");
		}
		// Pagination is ignored so the whole preview fills one page, which is why only page 0 is
		// inspected below.
		map.put("IS_IGNORE_PAGINATION",new Boolean(true));
		JRVirtualizer virtualizer = null;
		try {
			ReportStabilityUtil
					.getInstance()
					.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			map.put("REPORT_VIRTUALIZER", virtualizer);
			RelationalAPI.getInstance();
			Connection con = null;
			try
			{
				JasperPrint print = null;
				try{
					// The connection is needed only for the fill. It is closed before export,
					// which works from the filled print alone.
					con = DBUtilities.getInstance().getConnection("Matrix Report Preview");
		    		print = JasperFillManager.fillReport(jasper_file, map, con);
				}
				finally{
					DBUtilities.closeQuietly(con);
				}	
				
				List list1 = print.getPages();
				
				JRPrintPage jpp = (JRPrintPage)list1.get(0);
				List list2 = jpp.getElements();
				
				JRPrintElement jpe = null;
				JRPrintElement jpe1 = null;
					
				// max is the largest X of any top-level element or of any element nested one frame
				// deep. All resizing and the page width derive from it.
				int max = 0;
				int index = 0;
				for(int j=0;j<list2.size();j++){		
					jpe = (JRPrintElement) list2.get(j);
					if(jpe instanceof JRTemplatePrintFrame ) {
	     			    JRTemplatePrintFrame jpf = (JRTemplatePrintFrame) jpe;
	    	     	    	List list3 = jpf.getElements();
	    	     	    	for(int k=0; k<list3.size();k++) {
	    	     	    		jpe1 = (JRPrintElement) list3.get(k);
	    	     	    		if(jpe1.getX()>max){
	    	     	    			max = jpe1.getX();
	    	     	    		}             	     	        
	    	     	    	}
					}	
					
					if(jpe.getX()>max){
						max = jpe.getX();
					}
				}
				
				// elements whose width is one of these marker values are resized to the content width
				for(int j=0;j<list2.size();j++){		
					jpe = (JRPrintElement) list2.get(j);
					if(jpe.getWidth() ==100000){
						jpe.setWidth(max+100);						
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100001){
						jpe.setWidth(max+100);						
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100002){
						jpe.setWidth(265);
						jpe.setX(max-165);
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100003){
						jpe.setWidth(max/2);
						jpe.setX(5);
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100004){
						jpe.setWidth((max/2)+90);
						jpe.setX((max/2)+10);
						list2.set(j ,jpe);						 
					}
				}
				
				// An element stretched to max+100 fits within this width with 20 units to spare.
				print.setPageWidth(max+120);
				if(print==null){
					throw new Exception("Unable to generate html file!!!");
				}
				else{
	    			String report_type=prop.getProperty("report_type");
	    			JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
	    			// The title band is left out only when the removeTitle setting is "true" and
	    			// no module property is given.
	    			if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true") && prop.getProperty("module")==null){
	    				JROriginExporterFilter ex =new JROriginExporterFilter();
	    				ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
	    				exporter.setParameter(JRExporterParameter.FILTER,ex);
	    			}
					exporter.exportReport();
				}
			}
			catch(Exception e){
				throw e;
			}
		} 
		finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			if(virtualizer != null){
				virtualizer.cleanup();
				map.remove("REPORT_VIRTUALIZER");
			}
			// Closing a ByteArrayOutputStream has no effect on its contents, so the returned
			// stream is still readable.
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
    	return byteArrayOutputStream;
    }

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
	 * appended so that a folder "/reports/12" does not match a file under "/reports/123".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator)){
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop) throws Exception
	{
		return generateMatrixReport(req, prop,false);
	}

    /**
     * Compiles a simple or advanced matrix layout, fills it from the database, and fits the page
     * width to the content. It exports in the format named by report_type and returns the exported
     * bytes.
     */
    public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer=new StringBuffer();
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory())
          new File(jasper_file+File.separator+userId).mkdirs();

        String reportId = prop.getProperty("reportId");
        if(reportId != null) {
            // Without a reportId every run for the user compiles into the same temp.jasper,
            // overwriting the previous one.
            jasper_file+=(File.separator+userId+File.separator+reportId+".jasper");
        }
        else {
            jasper_file+=(File.separator+userId+File.separator+"temp.jasper");
        }

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");

        long module_id = getModuleID();

        // pick up the locale from request
        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);

        // get the report_query
        String report_query = (String)getQuery(locale, false, false, false, false, true).get("report_query");
        String showQuerySQL = (String)getQuery(locale, false, false, false, false, true).get("showQuerySQL_query");
        ReportUtil.getInstance().setUserReportProperties(userId+"showQuerySQL_query", showQuerySQL);
        ReportUtil.getInstance().setUserReportProperties(userId+"_query", report_query);

        Map map =  new LinkedHashMap();
        // Keeps the filled output on a single page, which the resize pass after filling depends
        // on.
        map.put("IS_IGNORE_PAGINATION" , new java.lang.Boolean(true));

        map.put("title", getReportTitle());
        logBuffer.append("Report Title : ").append(getReportTitle());
        logBuffer.append("\n");

        //Get the dates if its set for the report
        Long dateFilterColumn = getDateFilterColumn();
        String preDateFilterType = getPreDateFilterType();
        if(dateFilterColumn!=null)
        {
            if("predefined".equals(preDateFilterType))
            {
                String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                // The display name becomes the key getFromToDate expects, for example "This Month"
                // to "this_month". Index 0 of the result is the from date, index 1 the to date.
                filter_type = filter_type.toLowerCase().replaceAll(" ","_");
                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                map.put("fromdate1", ht.get(0));
                map.put("todate1", ht.get(1));
            }
            else
            {
                // For custom ranges each bound is set only when the conversion gives a non-empty
                // value. The end date is taken at day end.
                if(!(ReportUtil.getInstance().getDateLongValue(getPreFromDate())).equals(""))
                {
                    map.put("fromdate1" ,  new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                }
                if(!ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd").equals(""))
                {
                    map.put("todate1" ,  new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
                }
            }
        }

        JRVirtualizer virtualizer = null;
        try
        {
            // The query used from here on is the one returned by the stability check, not the one
            // read earlier. Every call here is matched by endReportOperation in the finally block,
            // even when generation fails.
            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_MATRIX_REPORT, (req == null ? true : false));
            // get the details of the columns that is seleted
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
            JasperDesign jd;
            if("simple".equals(getMatrixReportType()))
            {
                SetupMatrixReportPage smrp = new SetupMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                try
                {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    if(!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        try {
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        } catch(Exception ex) {}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        // The setting is tried as a bundle key first; if that fails, the raw value
                        // is shown.
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch(Exception ex) {}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                if(!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));
                    smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));
                    String address = bnd.getString("sdp.reports.customreport.generatedby")+" ";
                    address+=ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
                }
                ColumnData top = (ColumnData)colDetails.get(getSimpleTopColumn());
                ColumnData left = (ColumnData)colDetails.get(getSimpleLeftColumn());
                ColumnData summary_col = (ColumnData)colDetails.get(getSimpleMatrixCountColumn());
                // With no summary column chosen, the left column is summarized instead.
                if(summary_col == null)
                {
                    summary_col = left;
                }

                // create the advanced report jrxml file depending upon the column ids
                jd = smrp.getJasperDesign(top, left, summary_col, getSimpleMatrixSummaryType(), report_query, locale, isWidget);

                //compile the jrxml
                JasperCompileManager.compileReportToFile(jd, jasper_file);
            }
            else
            {
                SetupAdvancedMatrixReportPage smrp =  new SetupAdvancedMatrixReportPage();
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                fld.get("date_format").toString();
                try
                {
                    int width = Integer.parseInt(fld.get("cell_width").toString());
                    int height = Integer.parseInt(fld.get("cell_height").toString());
                    if(!isWidget) {
                        String created_on_msg = "Created on";
                        String total_msg = "Total";
                        try {
                            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                            total_msg = bnd.getString("sdp.common.total");
                        } catch(Exception ex) {}
                        smrp.setCreatedOni18nMessage(created_on_msg);
                        smrp.setTotali18nMessage(total_msg);
                    }
                    String replace_null_as = fld.get("replace_null_as").toString();
                    try {
                        replace_null_as = bnd.getString(replace_null_as);
                    } catch(Exception ex) {}
                    smrp.replaceNullValueAs(replace_null_as);
                    smrp.setCellWidth(width);
                    smrp.setCellHeight(height);
                    smrp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                    smrp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }

                if(!isWidget) {
                    smrp.setLogo(prop.getProperty("logo"));
                    smrp.setDateFilterColumn((ColumnData)colDetails.get(dateFilterColumn));
                    String address_org = bnd.getString("sdp.reports.customreport.generatedby")+" ";
                    address_org+=ReportUtil.getInstance().getUserName(userId);
                    smrp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org);
                }

                Hashtable hash = new Hashtable();
                // Row group 1 and column group 1 are put without a null check. Hashtable rejects
                // null values, so both must resolve to a known column.
                hash.put("group-1", colDetails.get(getMatrixGroup1()));

                if(colDetails.get(getMatrixGroup2()) != null)
                    hash.put("group-2", colDetails.get(getMatrixGroup2()));
                if(colDetails.get(getMatrixGroup3()) != null)
                    hash.put("group-3", colDetails.get(getMatrixGroup3()));
                if(colDetails.get(getMatrixGroup4()) != null)
                    hash.put("group-4", colDetails.get(getMatrixGroup4()));
                if(colDetails.get(getMatrixGroup5()) != null)
                    hash.put("group-5", colDetails.get(getMatrixGroup5()));

                // With no count column chosen, the deepest row group that resolves is counted,
                // falling back to group 1.
                if(colDetails.get(getMatrixCountColumn()) == null)
                {
                    if(colDetails.get(getMatrixGroup5())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup5()));
                    else if(colDetails.get(getMatrixGroup4())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup4()));
                    else if(colDetails.get(getMatrixGroup3())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup3()));
                    else if(colDetails.get(getMatrixGroup2())!=null)
                        hash.put("count_column", colDetails.get(getMatrixGroup2()));
                    else
                        hash.put("count_column", colDetails.get(getMatrixGroup1()));
                }
                else
                    hash.put("count_column", colDetails.get(getMatrixCountColumn()));

                hash.put("column-group-1", colDetails.get(getMatrixGroupColumn1()));
                HashMap advancedMatrixDateColumns = ReportUtil.getInstance().getDateColumns(module_id, locale);
                // A group-by setting is passed only when the column group is a date column for
                // this module.
                if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
                    hash.put("column_groupby-1", getMatrixColumnGroupBy1());
                }

                if(colDetails.get(getMatrixGroupColumn2()) != null)
                {
                    hash.put("column-group-2", colDetails.get(getMatrixGroupColumn2()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
                        hash.put("column_groupby-2", getMatrixColumnGroupBy2());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn3()) != null)
                {
                    hash.put("column-group-3", colDetails.get(getMatrixGroupColumn3()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
                        hash.put("column_groupby-3", getMatrixColumnGroupBy3());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn4()) != null)
                {
                    hash.put("column-group-4", colDetails.get(getMatrixGroupColumn4()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
                        hash.put("column_groupby-4", getMatrixColumnGroupBy4());
                    }
                }
                if(colDetails.get(getMatrixGroupColumn5()) != null)
                {
                    hash.put("column-group-5", colDetails.get(getMatrixGroupColumn5()));
                    if(advancedMatrixDateColumns !=null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
                        hash.put("column_groupby-5", getMatrixColumnGroupBy5());
                    }
                }
                hash.put("summary_type",getMatrixSummaryType());

                jd = smrp.getJasperDesign(hash, report_query, locale, isWidget);
                //compile the jrxml
                JasperCompileManager.compileReportToFile(jd, jasper_file);
            }
            // Details starts empty for every run.
            map.put("Details", new LinkedHashMap());
            map.put("query", report_query);
            RelationalAPI.getInstance();
            // The fill receives the virtualizer through the REPORT_VIRTUALIZER parameter.
            virtualizer = getVirtualizer();
            map.put("REPORT_VIRTUALIZER", virtualizer);
            JasperPrint print = null;
            Connection conn = null;
            // The connection is held only for the fill and is closed whether or not the fill
            // succeeds.
            try {
                conn = DBUtilities.getInstance().getConnection("Generate Matrix Report");
                //To fill the report from the reportdata resulted from the user given query
	        print = JasperFillManager.fillReport(jasper_file,map,conn);
	    }
            finally {
	        DBUtilities.closeQuietly(conn);
	    }
    	    if(print == null) {
    		throw new Exception("Unable to generate html file!!!");
    	    }

        //To resize all the elements to fit the page
        List list1 = (List)print.getPages();
        // Only the first page is read. That works because IS_IGNORE_PAGINATION is set, so the
        // whole output is on one page; turning pagination on would make the resize and the empty
        // check see only part of the report.
        JRPrintPage jpp = (JRPrintPage)list1.get(0);
        List list2 = (List)jpp.getElements();
        JRPrintElement jpe=null,jpe1=null;
        int max = 0;
        int index = 0;

        //checks for no data found
        boolean isEmptyReport = Boolean.TRUE;
        for(int j=0; j<list2.size();j++)
        {
            jpe = (JRPrintElement)list2.get(j);
            if(jpe instanceof JRTemplatePrintFrame)
            {
                JRTemplatePrintFrame jpf = (JRTemplatePrintFrame)jpe;
                List list3 = (List)jpf.getElements();
                for(int k=0; k<list3.size();k++)
                {
                    jpe1 = (JRPrintElement)list3.get(k);
                    if(isEmptyReport && (jpe1 instanceof JRTemplatePrintFrame)) {
                        if(((JRTemplatePrintFrame)jpe1).getElements().get(0) instanceof JRTemplatePrintText) {
                            if(bnd.getString("sdp.report.nodatamessage").equals(((JRTemplatePrintText)((JRTemplatePrintFrame)jpe1).getElements().get(0)).getFullText())) {
                                ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
                            }
                            else {
                                isEmptyReport = Boolean.FALSE;
                            }
                        }
                    }
                    // max ends as the largest x of any top-level element or of any element nested
                    // one frame deep. It drives every width and position below.
                    if(jpe1.getX()>max)
                        max = jpe1.getX();
                }
            }
            if(jpe.getX()>max)
                max = jpe.getX();
        }
        for(int j=0; j<list2.size();j++)
        {
            jpe= (JRPrintElement)list2.get(j);
            // Elements filled at one of these marker widths are stretched or moved to fit the
            // widest content. With max 800: 100000 and 100001 become 900 wide, 100002 becomes 265
            // wide at x 635, 100003 becomes 400 wide at x 5, and 100004 becomes 490 wide at x 410.
            if(jpe.getWidth()==100000)
            {
                jpe.setWidth(max + 100);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100001)
            {
                jpe.setWidth(max + 100);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100002)
            {
                jpe.setWidth(265);
                jpe.setX(max-165);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100003)
            {
                jpe.setWidth(max/2);
                jpe.setX(5);
                list2.set(j, jpe);
            }
            else if(jpe.getWidth()==100004)
            {
                jpe.setWidth((max/2)+90);
                jpe.setX((max/2)+10);
                list2.set(j, jpe);
            }
        }
        // The page is 120 wider than the rightmost x, so with max 800 the page is 920 wide.
        print.setPageWidth(max+120);
        String report_type = prop.getProperty("report_type");
        JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
        exporter.exportReport();
        // Widget callers get the bytes as the "report" request attribute as well as the return
        // value.
        if(isWidget)
        {
            req.setAttribute("report", byteArrayOutputStream);
        }
        // Only request-driven runs store the preview parameters and write the filled print for
        // preview; runs without a request skip both.
        if(req != null) {
            ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
            ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);//To preview the report

        }
    }
    catch (Exception exception)
    {
        throw exception;
    }
    finally
        {
            // Runs on success and on failure, so the operation started by the stability check is
            // always ended and the virtualizer's swapped pages are released.
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            if (virtualizer != null)
            {
               virtualizer.cleanup();
               map.remove("REPORT_VIRTUALIZER");
            }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be returned below.
        IOUtils.closeQuietly(byteArrayOutputStream);
        }
        long endTime = System.currentTimeMillis();

        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        // Integer division truncates, so 2999 ms logs as 2.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime)/1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(getReportType());
        logBuffer.append("\n");
        logBuffer.append("Matrix Report Type: ").append(getMatrixReportType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO,"Report Details are {0}",logBuffer);
        // The query is logged only at FINE, after passing through replaceEncryptionMethods.
        String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);
        logger.log(Level.FINE,"Report Query: {0}",log_query);

        //Write the info into system log
        try
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","",getTrimmedLogMessage(logBuffer),"",2, 4);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.INFO,"Report Details are {0}",logBuffer);
        }
        return byteArrayOutputStream;
    }

    /**
     * Returns null when the tabular group column is not among the given column details.
     */
    private ColumnData getGroupColumn(HashMap colDetails) throws Exception {
        return (ColumnData) colDetails.get(getTabularGroupColumn());
    }


    /**
     * Loads the saved report named by reportId, then generates it. The reportId property must hold
     * a number, or the Long constructor throws.
     */
    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllData(reportId, locale, req);
        return generateMatrixReport(req, prop);
    }

    /**
     * Loads the saved summary report named by reportId, then generates it. reportId must parse as
     * a number.
     */
    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllSummaryData(reportId, locale);
        return generateSummaryReport(req,prop);
    }

    /**
     * Loads the saved report named by reportId, then generates the tabular report.
     */
    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception
    {
        String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";

        Locale locale = null;
        if(req != null) {
        	locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
        	locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

    	Long reportId =  new Long(prop.getProperty("reportId"));

        //create the directory to have reports specific to the user
        if(!new File(jasper_file+File.separator+userId).isDirectory()) {
            new File(jasper_file+File.separator+userId).mkdirs();
        }
        fetchAllData(reportId, locale, req);
        return generateReport(req, prop);
    }


    /**
     * A given reportId is returned unchanged. Otherwise the summary report of the module is looked
     * up, then that of each parent module in turn, and 0 is returned when none is found.
     */
    public Long getReportId(Long reportId, Long moduleId) throws Exception
    {
      if(reportId==null)
      {
    	  Criteria crit1 = new Criteria(new Column("SummaryMainReportDetails","module_id"),moduleId,QueryConstants.EQUAL);
    	  Row reportRow  = DataAccessUtil.getInstance().get("SummaryMainReportDetails",crit1).getRow("SummaryMainReportDetails");
		  Long rId = null;
    	  if(reportRow != null)
    	  {
    		  rId = (Long)reportRow.get("REPORTID");
    	  }
    	  else
    	  {
    		  // fall back to the report of the parent module
    		  Long parentModuleId = getParentModuleId(moduleId);
    		  if(parentModuleId!=null)
    		  {
    			  rId = getReportId(reportId, parentModuleId);
    		  }
    	  }
    	  if(rId!=null)
    	  {
    		  return rId;
    	  }
    	  else
    	  {
    		  return new Long(0);
    	  }
      }
      else
      {
    	  return reportId;
      }

    }

    /**
     * Builds the summary layout: a main query plus sub-report queries, with the parameter column
     * taken from getParamHeaderColumnID. A non-null request means preview, and then only page 0 is
     * exported. Without a request, userId must be set.
     */
    public ByteArrayOutputStream generateSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        Locale locale = null;
        if (req != null) {
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
            // Without a request, userId must already be set, or unboxing throws.
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId");

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");

        // The root directory is joined directly to "reports", so it must end with a separator. For
        // user 5 and report 12 the file is <root>reports/5/12.jasper, and temp.jasper is used when
        // there is no reportId.
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        if (reportId != null) {
            jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
        }
        else {
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String query = null;
        Hashtable qry = getSummarySubQuery(locale, false);
        query = getSummaryMainQuery(locale, false);

        ArrayList columnIds1 = ReportUtil.getInstance().getSubReportColumnIds(getSubReportIds());
        ArrayList columnIds2 = ReportUtil.getInstance().getMainReportColumnIds(getModuleID(), false);
        HashMap hpid = getParamHeaderColumnID();
        String param_id = (String) hpid.get("PARAM_COLUMN");
        String header_id = (String) hpid.get("HEADER_COLUMN");

        ArrayList columnIds = append(columnIds1, columnIds2);
        HashMap colDetails = ReportUtil.getInstance().getSummaryColumnDetails(getModuleID(), columnIds, locale);

        SummaryReport sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
        // These literals are kept when the bundle lookup throws.
        String created_on_msg = "Created on"; // No I18N
        try {
            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg"); // No I18N
        }
        catch (Exception e) {
            /* do nothing */}
        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();

        // This settings value is replaced below by the user's own date format, but the setting
        // must still exist or toString throws.
        String date_format = fld.get("date_format").toString(); // No I18N
        ServiceDeskUtil.getInstance();
        date_format = ServiceDeskUtil.getDateFormatForUser(userId);
        sr.setDateFormat(date_format);
        sr.setCreatedOni18nMessage(created_on_msg);
        sr.setLogo(prop.getProperty("logo"));
        String address = (bnd.getString("sdp.reports.customreport.generatedby") + " "); // No I18N

        address += ReportUtil.getInstance().getUserName(userId);
        sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
        sr.addMainQuery(query);
        sr.addFields(columnIds2);
        sr.addTitle(getReportTitle());
        String replace_null_as = fld.get("replace_null_as").toString(); // No I18N
        try {
            // The configured value is tried as a bundle key. If no entry exists, the raw value is
            // shown for nulls.
            replace_null_as = bnd.getString(replace_null_as);
        }
        catch (Exception e) {
            /* if i18n alphabet is not there we will display value as well. */
        }

        sr.replaceNullValueAs(replace_null_as);
        String icon = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + hpid.get("ICON_FILE");
        sr.setSummaryHeaderIcon(icon);
        // Passing a Long removes the parameter column by value, not by index, so it is not
        // repeated in the details.
        columnIds2.remove(new Long(param_id));
        sr.addSubReportQuery(qry);
        sr.setParamColumn(param_id);
        sr.setSubReportIds(getSubReportIds());
        sr.addDetails(columnIds2, header_id);
        JasperDesign jd = sr.getDesign();
        JasperCompileManager.compileReportToFile(jd, jasper_file);

        HashMap map = new LinkedHashMap();
        map.put("title", getReportTitle());
        logBuffer.append("Report Title : ").append(getReportTitle());
        logBuffer.append("\n");
        JRVirtualizer virtualizer = null;
        try {
            virtualizer = getVirtualizer();
            // The virtualizer lets filled pages be swapped out of memory. It is always cleaned up
            // in the finally block.
            map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
            Long date_filter_column = getDateFilterColumn();
            String date_filter_type = getPreDateFilterType();
            if (date_filter_column != null) {
                if ("predefined".equals(date_filter_type)) { // No I18N
                    // The filter name is normalised to a key, for example "Last Week" becomes
                    // "last_week". getFromToDate returns the from bound at index 0 and the to
                    // bound at index 1.
                    String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); // No I18N
                    ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));
                }
                else {

                    // An empty string from getDateLongValue means that bound is not set, so the
                    // parameter is left out of the map. The to-date is converted with the "DayEnd"
                    // option.
                    if (!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")) { // No I18N
                        map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                    }
                    if (!ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd").equals("")) { // No I18N
                        map.put("todate", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd")));
                    }
                }
            }

            try {
                Connection con = null;
                JasperPrint jp = null;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate summary report");
                    jp = JasperFillManager.fillReport(jasper_file, map, con);
                }
                finally {
                    DBUtilities.closeQuietly(con);
                }
                // No export is done when the fill gives no pages, so the returned stream stays
                // empty.
                if (jp != null && jp.getPages().size() > 0) {
                    if (jp == null) {
                        throw new Exception("Unable to generate html file!!!"); // No I18N
                    }
                    noOfPages = jp.getPages().size();
                    String report_type = prop.getProperty("report_type"); // No I18N
                    JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, jp);

                    // For preview
                    if (req != null && noOfPages > 0) {
                        // A preview exports only the first page (index 0). Background runs export
                        // every page.
                        exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                    }

                    exporter.exportReport();
                }
                else {
                    // An empty summary records a row count of 0 for this user.
                    ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_count", 0);
                }
                if (req != null) {
                    ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                    ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
                }
            }
            catch (Exception e) {
                throw e;
            }
            long endTime = System.currentTimeMillis();
            logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
            logBuffer.append("\n");
            // This is integer division, so 2999 ms is logged as 2 seconds.
            logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
            logBuffer.append("\n");
            logBuffer.append("No of pages : ").append(getNumberOfPages());
            logBuffer.append("\n");
            logBuffer.append("Report Type: ").append(getReportType());
            logBuffer.append("\n");
            logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
            String log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
            logger.log(Level.FINE, "Report Query: {0}", log_query);

            try {
                // A failure to write the system log does not fail the report. The details are
                // logged again at INFO instead.
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4); // No I18N
            }
            catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, "Report Details are {0}", logBuffer);
            }
        }
        finally {
            if (virtualizer != null) {
                virtualizer.cleanup();
                // The same map object is stored as the preview map, so the virtualizer entry is
                // dropped once it has been cleaned up.
                map.remove(JRParameter.REPORT_VIRTUALIZER);
            }
            // Closing a ByteArrayOutputStream has no effect, so the caller can still read the
            // bytes returned below.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    /**
     * Builds the tabular layout with optional chart, grouping and aggregate footers. The run is
     * wrapped in ReportStabilityUtil restriction and fill. A non-null request means preview, and
     * then the filled print and parameter map are stored for the user.
     */
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        Locale locale = null;

        if (req != null) {
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
            // Without a request, userId must already be set, or unboxing throws.
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }
        String report_query = null;
        String chart_query = null;

        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId");
        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        if (reportId != null) {
            jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
        }
        else {
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }

        Long module_id = getModuleID();
        Hashtable qry = getQuery(locale, false, false, false, false, true);
        report_query = (String) qry.get("report_query");
        String showQuerySQL = (String) qry.get("showQuerySQL_query");
        // Per-user keys are userId plus a suffix, for example user 5 gives "5_query" but
        // "5showQuerySQL_query" with no underscore. Readers must use the same strings.
        ReportUtil.getInstance().setUserReportProperties(userId + "showQuerySQL_query", showQuerySQL);
        ReportUtil.getInstance().setUserReportProperties(userId + "_query", report_query);
        chart_query = (String) qry.get("chart_query");
        ReportUtil.getInstance().setUserReportProperties(userId + "_select_query_object", qry.get("select_query_object"));
        String out_file = null;
        try {
            // From here on, report_query is whatever the stability restriction returns. The
            // unrestricted query was already stored under the "_query" key. Every exit from this
            // try reaches endReportOperation.
            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT, (req == null));
            if (chart_query != null) {
                ReportUtil.getInstance().setUserReportProperties(userId + "_chart_query", chart_query);
            }
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(module_id, locale);
            Hashtable graph_dt = null;
            Map map = new LinkedHashMap();
            map.put("title", getReportTitle());
            logBuffer.append("Report Title : ").append(getReportTitle());
            logBuffer.append("\n");
            // In background runs (no request), the page footer is removed. For every format except
            // PDF, pagination is also ignored. The report_type property must be present here.
            if (req == null) {
                map.put("REMOVE_PAGE_FOOTER", "true");
                String report_type = prop.getProperty("report_type"); // No I18N
                if (!report_type.equals("PDF")) {
                    map.put(JRParameter.IS_IGNORE_PAGINATION, new Boolean(true));
                }
            }
            Long date_filter_column = getDateFilterColumn();
            String date_filter_type = getPreDateFilterType();
            if (date_filter_column != null) {
                if ("predefined".equals(date_filter_type)) { // No I18N
                    String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); // No I18N
                    ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));
                    if (chart_query != null) {
                        // Chart date placeholders are rewritten only for predefined filters. A
                        // custom range leaves chart_query as built.
                        chart_query = replaceDate(chart_query, ht);
                    }
                }
                else {
                    if (!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")) { // No I18N
                        map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                    }
                    if (!ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd").equals("")) { // No I18N
                        map.put("todate", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd")));
                    }

                }
            }

            RelationalAPI.getInstance();
            out_file = prop.getProperty("report_file"); // No I18N
            JRVirtualizer virtualizer = null;
            try {

                java.sql.Connection con = null;
                ResultSet rs = null;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate report");
                    // Generate graph
                    HashMap chartProperties = getChartProperties();
                    // The chart query runs on its own connection, which is closed before the
                    // design is compiled. The "graph" parameter is set only when generateChart
                    // returns a table.
                    if (chartProperties != null && chartProperties.size() > 0) {
                        rs = ReportUtil.executeReportQuery(chart_query, con);
                        graph_dt = generateChart(rs, colDetails, prop, false, locale);
                        if (graph_dt != null) {
                            map.put("graph", graph_dt.get("encodedImg"));
                        }
                    }
                }
                finally {
                    DBUtilities.closeQuietly(rs);
                    DBUtilities.closeQuietly(con);
                }

                SetupReportPage srp = new SetupReportPage(colDetails);
                srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                SDResourceBundle bnd = new SDResourceBundle(locale);
                try {

                    // Every setting below comes from the same lookup, so one missing or
                    // non-numeric size aborts this whole block. The messages, field sizes and date
                    // formats that follow are then left at SetupReportPage's defaults, and the
                    // report is still built.
                    int stext = Integer.parseInt(fld.get("stext_field_size").toString()); // No I18N
                    int text = Integer.parseInt(fld.get("text_field_size").toString()); // No I18N
                    int date = Integer.parseInt(fld.get("date_field_size").toString()); // No I18N
                    int time = Integer.parseInt(fld.get("time_field_size").toString()); // No I18N
                    int number = Integer.parseInt(fld.get("number_field_size").toString()); // No I18N
                    String date_format = fld.get("date_format").toString(); // No I18N
                    String replace_null_as = fld.get("replace_null_as").toString(); // No I18N
                    String created_on_msg = "Created on"; // No I18N
                    String count = "Count"; // No I18N
                    String sum = "Sum"; // No I18N
                    String avg = "Avg"; // No I18N
                    String min = "Min"; // No I18N
                    String max = "Max"; // No I18N
                    String report_summary = "Report Summary"; // No I18N
                    try {
                        created_on_msg = bnd.getString("sdp.reports.default.createdonmsg"); // No I18N
                        count = bnd.getString("sdp.reports.default.summary_count"); // No I18N
                        sum = bnd.getString("sdp.reports.default.summary_sum"); // No I18N
                        avg = bnd.getString("sdp.reports.default.summary_avg"); // No I18N
                        min = bnd.getString("sdp.reports.default.summary_min"); // No I18N
                        max = bnd.getString("sdp.reports.default.summary_max"); // No I18N
                        report_summary = bnd.getString("sdp.reports.default.summary_rs"); // No I18N
                    }
                    catch (Exception e) {
                        /* do nothing */
                    }
                    srp.setCreatedOni18nMessage(created_on_msg);
                    srp.setCounti18nMessage(count);
                    srp.setAvgi18nMessage(avg);
                    srp.setSumi18nMessage(sum);
                    srp.setMini18nMessage(min);
                    srp.setMaxi18nMessage(max);
                    srp.setReportSummaryi18nMessage(report_summary);
                    try {
                        // The configured value is tried as a bundle key. If no entry exists, the
                        // raw value is shown for nulls.
                        replace_null_as = bnd.getString(replace_null_as);
                    }
                    catch (Exception e) {
                        /* if i18n alphabet is not there we will display value as well. */
                    }
                    srp.replaceNullValueAs(replace_null_as);
                    String total_rec = "Total records"; // No I18N
                    try {
                        total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg"); // No I18N
                    }
                    catch (Exception e) {
                        /* do nothing */
                    }
                    srp.setTotalRecordsi18nMessage(total_rec);
                    srp.setFieldSize(stext, text, date, time, number);
                    ServiceDeskUtil.getInstance();
                    // The user's time format becomes the row date format. The plain date format is
                    // used for group headers.
                    date_format = ServiceDeskUtil.getTimeFormatForUser(userId);
                    srp.setDateFormat(date_format);
                    ServiceDeskUtil.getInstance();
                    date_format = ServiceDeskUtil.getDateFormatForUser(userId);
                    srp.setGroupDateFormat(date_format);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                srp.setLogo(prop.getProperty("logo"));
                ArrayList dcl = new ArrayList();
                ArrayList metricGroupColumns = getMetricsGroupColumns();
                // The column order in dcl is: metric group columns (null and -1 skipped, no
                // duplicates), then display columns, then the tabular group column if it is not
                // already present.
                for (int i = 0; i < metricGroupColumns.size(); i++) {
                    Long groupCol = (Long) metricGroupColumns.get(i);
                    if (groupCol != null && !new Long("-1").equals(groupCol)) { // No I18N
                        if (!dcl.contains(groupCol)) {
                            dcl.add(groupCol);
                        }
                    }
                }

                dcl.addAll(convert2Array(getDisplayColumnList()));
                Long tabular_group_column = getTabularGroupColumn();
                if (tabular_group_column != null && !new Long("-1").equals(tabular_group_column)) { // No I18N
                    if (!dcl.contains(tabular_group_column)) {
                        dcl.add(tabular_group_column);
                    }
                }

                ArrayList cnt = convert2Array(getCountColumns());
                ArrayList sum = convert2Array(getSumColumns());
                ArrayList avg = convert2Array(getAvgColumns());
                ArrayList min = convert2Array(getMinColumns());
                ArrayList max = convert2Array(getMaxColumns());
                // Asking for any aggregate switches off removal of empty columns.
                if (cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0) {
                    srp.removeEmptyColumn(false);
                }

                srp.addQuery(report_query);
                Long requestMetricsReportModID = ReportUtil.getInstance().getModuleIdByName("request.metrics.report"); // No I18N
                if (!fld.get("disableLink").toString().equals("true") && !module_id.equals(requestMetricsReportModID)) {
                    srp.setHREFColumns(hrefids);
                }
                else {
                    srp.displayHyperLink(true);
                }
                srp.addFields(dcl, tabular_group_column, locale.getLanguage());

                srp.setDateFilterColumn(date_filter_column);
                // The group column is added to the fields first and only then removed from dcl, so
                // it is not repeated among the header, footer and detail columns. Passing a Long
                // makes this a remove by value, not by index.
                dcl.remove(tabular_group_column);
                for (int i = 0; i < hrefids.size(); i++) {
                    Long tmpHrefid = hrefids.get(i);
                    if (!dcl.toString().equals(tmpHrefid.toString())) {
                        dcl.remove(tmpHrefid);
                    }
                }
                String address_org = bnd.getString("sdp.reports.customreport.generatedby") + " "; // No I18N

                address_org += ReportUtil.getInstance().getUserName(userId);
                if (graph_dt != null) {
                    // The third argument is true only when a chart image was produced.
                    srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org, true, locale, false);
                }
                else {
                    srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org, false, locale, false);
                }
                // A value of -1, like null, means no grouping. The page header flag is false only
                // for grouped reports.
                if (tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) {
                    ColumnData gc = getGroupColumn(colDetails);
                    srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max, getGroupSummary());
                    srp.addPageHeader(dcl, false);
                }
                else {
                    srp.addPageHeader(dcl, true);
                }
                boolean footerSummary = getReportSummary();
                if (footerSummary) {
                    srp.addReportFooter(dcl, cnt, sum, avg, min, max, null);
                }
                String no_data_message = ReportUtil.getInstance().getNoDataMessage();
                srp.addNoDataMessage(no_data_message);

                // In summary-only mode the details band is left out, and only the header, group
                // and footer sections are shown.
                if (!summaryOnly) {
                    srp.addDetails(dcl);
                }
                virtualizer = getVirtualizer();
                map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
                JasperDesign jd = srp.getDesign();
                JasperCompileManager.compileReportToFile(jd, jasper_file);
                JasperPrint jp = null;
                int networkTimeout = 0;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate report");
                    // The timeout is read before the fill because ReportStabilityUtil.fillReport
                    // may change it on this connection.
                    networkTimeout = con.getNetworkTimeout();
                    jp = ReportStabilityUtil.getInstance().fillReport(userId, jasper_file, map, con, null);
                }
                finally {
                    // Restore the connection's network timeout if the fill changed it
                    if (con.getNetworkTimeout() != networkTimeout) {
                        con.setNetworkTimeout(null, networkTimeout);
                    }
                    DBUtilities.closeQuietly(con);
                }
                if (jp != null && jp.getPages().size() > 0) {
                    long m_startTime = System.currentTimeMillis();
                    noOfPages = jp.getPages().size();
                    long mid_endTime = System.currentTimeMillis();
                    String report_type = prop.getProperty("report_type"); // No I18N
                    JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, jp);

                    // For preview
                    if (req != null && noOfPages > 0) {
                        exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                    }
                    exporter.exportReport();
                }
                else {
                    // With no pages, an empty output file marks the run. createNewFile leaves an
                    // existing file untouched, and out_file must be set.
                    new File(out_file).createNewFile();
                }
                if (req != null) {
                    ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                    ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
                }

            }
            catch (Exception e) {
                throw e;
            }
            finally {
                ReportStabilityUtil.getInstance().endReportOperation(userId);
                if (virtualizer != null) {
                    virtualizer.cleanup();
                    map.remove(JRParameter.REPORT_VIRTUALIZER);
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        finally {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(getReportType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);
        logger.log(Level.FINE, "Report Query: {0}", log_query);

        try {
            // A failure to write the system log does not fail the report. The details are logged
            // again at INFO instead.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4); // No I18N
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }
        return byteArrayOutputStream;
    }

	public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try { 
			// Every exit, including a failure here, passes through the finally block that calls
			// endReportOperation for this user.
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
			String reportId = prop.getProperty("reportId");

			if (!new File(jasper_file + File.separator + userId).isDirectory()) {
				new File(jasper_file + File.separator + userId).mkdirs();
			}
			// The literal string "null" counts as no reportId, so the shared temp.jasper in the
			// user's directory is filled instead.
			if (reportId != null && !"null".equals(reportId)) {
				String userDir = new File(jasper_file + File.separator + userId).getCanonicalPath();
				jasper_file = jasper_file + File.separator + userId + File.separator + reportId + 
						".jasper";
				// The resolved .jasper file must sit inside the user's own directory, or the call
				// fails with "Invalid report id". A reportId containing ".." segments that
				// resolves elsewhere is rejected. The trailing separator stops user 12 from
				// matching a sibling directory "123".
				if (!new File(jasper_file).getCanonicalPath().startsWith(userDir + File.separator)) {
					throw new Exception("Invalid report id");
				}
			}
			else {
				jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
			}
			HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId + 
					"_previewmap");
			if (map == null) {
				throw new Exception("Unable to generate preview");
			}
			map.put("REMOVE_PAGE_FOOTER", "true");
			// added for removing the pagination
			map.put("IS_IGNORE_PAGINATION",new Boolean(true));

			JRVirtualizer virtualizer = null;

			try {
				virtualizer = getVirtualizer();
				map.put("REPORT_VIRTUALIZER", virtualizer);
				JasperPrint print = null;
				Connection conn = null;
				try {
					conn = DBUtilities.getInstance().getConnection("Tabular report preview");
					print = JasperFillManager.fillReport(jasper_file, map, conn);
					// Under an MSP licence the report is filled again, and that fill replaces the
					// first print. It uses the custom data source when one exists, otherwise the
					// connection.
					if (ServiceDeskUtil.getInstance().isMSPLicense()) {
						Long reportIdL = null;
						if (reportId != null) {
							try {
								// A non-numeric reportId is only logged, and reportIdL stays null
								// when it is passed to getReportId.
								reportIdL = Long.parseLong(reportId);
							}
							catch (Exception ex) {
								logger.log(Level.INFO, "Report Id is non numeric", reportId);
							}
						}
						reportIdL = getReportId(reportIdL, getModuleID());
						JRDataSource dsource = ReportUtil.getInstance().getCustomDataSource(reportIdL, 0L, map);
						setDataSources(map, getSubReportIds(), getModuleID());
						if (dsource == null) {
							print = JasperFillManager.fillReport(jasper_file, map, conn);
						}
						else {
							print = JasperFillManager.fillReport(jasper_file, map, dsource);
						}
					}
				} 
				finally {
					// The connection is closed as soon as filling ends, so everything after this
					// point works only on the filled print.
					DBUtilities.closeQuietly(conn);
				}
				// A null print or one with no pages exports nothing, and the caller receives an
				// empty stream.
				if (print != null && print.getPages().size() > 0) {
					String report_type = prop.getProperty("report_type");
					JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
					// Titles are dropped only when the removeTitle setting is "true" and the
					// request carries no "module" property. The setting must be present, since
					// toString is called on it.
					if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true") && prop.getProperty("module") == null) { 
						JROriginExporterFilter ex = new JROriginExporterFilter();        				
						ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
						exporter.setParameter(JRExporterParameter.FILTER, ex);
					}
					ReportStabilityUtil.getInstance().exportReport(userId, exporter);
				}
			} 
			catch (Exception e) {
				throw e;
			}
			finally {
				if (virtualizer != null) {
					virtualizer.cleanup();
					// The virtualizer is taken out of the map again, so the map holds no
					// cleaned-up virtualizer after this call.
					map.remove("REPORT_VIRTUALIZER");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			// Closing a ByteArrayOutputStream has no effect, so the returned bytes remain
			// readable.
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Every '{', '}' and '$' becomes '_', so "$P{fromdate}" turns into "_P_fromdate_" before
	 * substitution. ht must hold at least two entries: from-date first, to-date second.
	 */
	private String replaceDate(String chartQuery,ArrayList ht)
	{
		chartQuery = chartQuery.replace('{', '_');
		chartQuery = chartQuery.replace('}', '_');
		chartQuery = chartQuery.replace('$', '_');
		chartQuery=chartQuery.replaceAll("_P_fromdate_",ht.get(0).toString());
		chartQuery=chartQuery.replaceAll("_P_todate_",ht.get(1).toString());
		return chartQuery;
	}



	public ByteArrayOutputStream getPage(HttpServletRequest req, Properties prop) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		JRVirtualizer virtualizer = null;
		try {
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			// The thread virtualizer is set before the print is restored, so the restored pages
			// use it. It is cleared again in finally.
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			JasperPrint print = ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);

			if (print == null) {
				throw new Exception("Unable to generate html file!!!");
			}
			// The page count stays in this instance after the call.
			noOfPages = print.getPages().size();
			JRExporter exporter = ReportUtil.getInstance().getReportExporter("HTML", byteArrayOutputStream, print);
			int page_index = 1;
			// When EXPORT_ALL_PAGES is present every page is exported. Otherwise PAGE_INDEX is
			// parsed with Integer.parseInt and defaults to 1, and a non-numeric value throws.
			if (prop.getProperty("EXPORT_ALL_PAGES") == null) {
				if (prop.getProperty("PAGE_INDEX") != null) {
					page_index = Integer.parseInt(prop.getProperty("PAGE_INDEX"));
				}
				if (noOfPages > 0) {
					exporter.setParameter(JRExporterParameter.PAGE_INDEX, page_index);
				}
			}
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);
		}
		finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
				JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	public ByteArrayOutputStream export(String exportFileType) throws Exception {
		JRVirtualizer virtualizer = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
			JasperPrint print = ReportUtil.getInstance().restoreJasperPrintObjectFromFile(userId);
			if (print == null) {
				throw new Exception("Unable to generate html file!!!");
			}
			JRExporter exporter = ReportUtil.getInstance().getReportExporter(exportFileType, byteArrayOutputStream, print);
			// Here the title is removed whenever removeTitle is "true", without the "module" check
			// used by the preview.
			if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true")) {
				JROriginExporterFilter ex = new JROriginExporterFilter();        				
				ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
				exporter.setParameter(JRExporterParameter.FILTER, ex);
			}
			ReportStabilityUtil.getInstance().exportReport(userId, exporter);
		}
		finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
				JRVirtualizationHelper.clearThreadVirtualizer();
			}
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Gets the chart query from the custom report query table
	 * @param reportId
	 * @return String
	 * @throws Exception
	 */
	private String getChartQuery(Long reportId) throws Exception {
		String query = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportQuery"));
		sql.addSelectColumn(new Column("CustomReportQuery", "REPORTID"));
		sql.addSelectColumn(new Column("CustomReportQuery", "CHART_QUERY"));
		Column column1 = new Column("CustomReportQuery", "REPORTID");
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject = ResourcesUtil.getInstance().get(sql);
		// If the table is absent from the result the method returns null. If it is present with no
		// rows it throws. Only the first row is read.
		if (dObject.containsTable("CustomReportQuery")) {
			Row userRow = null;
			Iterator it = dObject.getRows("CustomReportQuery");
			if (it.hasNext()) {
				userRow = (Row) it.next();
				query = (String) userRow.get("CHART_QUERY");
			}
			else {
				throw new Exception("Query not found !!!");
			}
		}
		return query;
	}

	private String getSummaryMainQuery(Locale locale, boolean useAlias) throws Exception {
		String query = null;
		Long module_id = getModuleID();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}
		ArrayList criteriaDetails = getCriteriaDetails();
		Long dateFilterColumn = getDateFilterColumn();
		String preDateFilterType = getPreDateFilterType();
		ArrayList columnIds = ReportUtil.getInstance().getMainReportColumnIds(module_id, false);
		ArrayList cri_ids = getCriteriaColumnIds();
		columnIds = append(columnIds, cri_ids);

		if(dateFilterColumn!=null)
		{
			if("predefined".equals(preDateFilterType))
			{
				String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
				// The filter name is lower-cased with spaces turned into underscores, e.g. "Last
				// Week" becomes "last_week".
				filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
				ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);

				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				// ht holds epoch-millisecond strings, which are formatted as yyyy-MM-dd for the
				// lower and upper bounds.
				cds1.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(0).toString()).longValue()));
				cds1.matchType = "and";

				criteriaDetails.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				cds2.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(ht.get(1).toString()).longValue()));
				cds2.matchType = "and";

				criteriaDetails.add(cds2);
			}
			else
			{
				CriteriaDetails cds1 = new CriteriaDetails();
				cds1.columnID = dateFilterColumn;
				cds1.criteriaID = "25";
				cds1.criteriaName = "greater or equal";
				cds1.value = ReportUtil.getInstance().getDateLongValue(getPreFromDate());
				cds1.matchType = "and";

				criteriaDetails.add(cds1);

				CriteriaDetails cds2 = new CriteriaDetails();
				cds2.columnID = dateFilterColumn;
				cds2.criteriaID = "24";
				cds2.criteriaName = "less or equal";
				// The custom to-date is resolved with "DayEnd", so the upper bound covers the
				// whole last day.
				cds2.value = ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd");
				cds2.matchType = "and";

				criteriaDetails.add(cds2);
			}			
		}		
		// The date column is selected as well, so its table is part of the join set.
		if (dateFilterColumn != null && !columnIds.contains(dateFilterColumn)) {
			columnIds.add(dateFilterColumn);
		}

		CustomReportDBParser parser = new CustomReportDBParser();
		Vector joinTables = parser.getJoinTables(module_id, columnIds);
		// The first join table is the base table, and joins are built only from index 1 onward.
		Row td = (Row) joinTables.get(0);
		Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		SelectQueryImpl sql = new SelectQueryImpl(base_table);
		int len = joinTables.size();
		Join join = null;
		for (int j = 1; j < len; j++) {
			join = getJoin(joinTables, j);
			if (join != null) {
				sql.addJoin(join);
			}
		}
		if (criteriaDetails != null && criteriaDetails.size() > 0) {
			Criteria cri = null;
			// Criteria are built only when criteria columns exist, even if criteriaDetails is
			// non-empty.
			if (cri_ids.size() > 0) {
				cri = setCriteria1(module_id, locale, cri_ids);
			}
			if (cri != null) {
				sql.setCriteria(cri);
			}
		}
		HashMap ct = ReportUtil.getInstance().getSummaryColumnTableDetails(columnIds, module_id, locale);
		TableColumn tc = null;
		len = columnIds.size();
		HashMap hpid = getParamHeaderColumnID();
		String param_id = (String)hpid.get("PARAM_COLUMN");
		ReportUtil.getInstance().getActiveDBServer();
		for (int j = 0; j < len; j++) {
			tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
			if (tc != null) {
				if (useAlias) {
					sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
				}
				else {
					// Without aliases each column is wrapped in MAX. Name and alias are set again
					// on the returned column, so the output keeps the display name next to the
					// GROUP BY below.
					Column cc = new Column(tc.tableAlias, tc.columnName, tc.displayName);
					cc = cc.maximum();
					cc.setColumnName(tc.columnName);
					cc.setColumnAlias(tc.displayName);
					sql.addSelectColumn(cc);
				}
			}
		}
		// Grouping is by the parameter column alone, and only when it has table details.
		if (param_id != null) {
			tc = (TableColumn) ct.get(new Long(param_id));
			if (tc != null) {
				List list = new ArrayList(1);
				list.add(new Column(tc.tableAlias, tc.columnName));
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
			}
		}

		// The query is altered for the user before the SQL text is produced.
		alterCustomReportSQL(sql,userId);
		query = RelationalAPI.getInstance().getSelectSQL(sql);
		String customCriteria = null;
		len = joinTables.size();
		// Custom criteria from all join tables are joined in join order with no separator between
		// them.
		for (int i = 0; i < len; i++) {
			td = (Row) joinTables.get(i);
			if (td.get("CUSTOM_CRITERIA") != null) {
				if(customCriteria == null)
				{
					customCriteria = (String)td.get("CUSTOM_CRITERIA");	
				}
				else
				{
					customCriteria = customCriteria + (String)td.get("CUSTOM_CRITERIA");
				}
			}
		}

		if (customCriteria != null) {
			query = appendQuery(query, customCriteria);
		}

		// Every "BINARY " in the generated SQL is removed, wherever it appears.
		query=query.replaceAll("BINARY ", "");

		return query;
	}


	/**
	 * Returns one SQL string per subreport id. Subreports without columns are skipped and have no
	 * entry. A null id array throws.
	 */
	private Hashtable getSummarySubQuery(Locale locale, boolean useAlias) throws Exception {
		Hashtable qry = new Hashtable();
		Long module_id = getModuleID();
		if (module_id == null) {
			throw new Exception("No module selected !!!");
		}

		Long[] subreportIds = getSubReportIds();
		if(subreportIds != null)
		{
			int size = subreportIds.length;
			ArrayList columnIds = null;
			Join join = null;
			for(int i=0;i<size;i++)
			{
				columnIds = ReportUtil.getInstance().getSubReportColumnIds(subreportIds[i]);
				if(columnIds == null || columnIds.size() == 0)
				{
					continue;
				}

				CustomReportDBParser parser = new CustomReportDBParser();
				Vector joinTables = parser.getJoinTables(module_id, columnIds);

				Row td = (Row) joinTables.get(0);
				Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
				SelectQueryImpl sql = new SelectQueryImpl(base_table);
				int len = joinTables.size();
				for (int j = 1; j < len; j++) {
					join = getJoin(joinTables, j);
					if (join != null) {
						sql.addJoin(join);
					}
				}
				ArrayList criteriaDetails = getCriteriaDetails();
				if (criteriaDetails != null && criteriaDetails.size() > 0) {
					ArrayList crid = getCriteriaIds(columnIds);
					if (crid.size() > 0) {
						sql.setCriteria(setCriteria1(module_id, locale, crid));
					}
				}

				HashMap ct = ReportUtil.getInstance().getColumnTableDetails(module_id, columnIds, locale);
				TableColumn tc = null;
				len = columnIds.size();
				for (int j = 0; j < len; j++) {
					tc = (TableColumn) ct.get(new Long(columnIds.get(j).toString()));
					if (tc != null) {
						if (useAlias) {
							sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.columnAlias));
						}
						else {
							sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
						}
					}
				}
				qry.put(subreportIds[i], RelationalAPI.getInstance().getSelectSQL(sql));
			}
		}
		else
		{
			throw new Exception("No sub module selected !!!");
		}

		return qry;
	}

	public void setRetainDateFormat(boolean retainDateFormat) {
		this.retainDateFormat = retainDateFormat;
	}

	/**
	 * Returns the column ids of criteria whose column is in columnIds. Null entries are skipped,
	 * and a column with several criteria appears more than once.
	 */
	private ArrayList getCriteriaIds(ArrayList columnIds) throws Exception {
		ArrayList v = new ArrayList();
		ArrayList criteriaDetails = getCriteriaDetails();
		int size = criteriaDetails.size();
		CriteriaDetails crid = null;
		for (int i = 0 ; i < size ; i++) {
			crid = (CriteriaDetails) criteriaDetails.get(i);
			if(crid != null)
			{
				if (columnIds.contains(crid.columnID)) {
					v.add(crid.columnID);
				}
			}
		}
		return v;
	}

	/**
	 * The shorter overloads pass false for every flag they omit.
	 */
	public Hashtable getQuery(Locale locale, boolean isCustomView) throws Exception
	{
		return getQuery(locale, isCustomView, false, false, false, false);
	}
	public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI) throws Exception
	{
		return getQuery(locale, isCustomView, isFromAPI, false, false, false);
	}
	public Hashtable getQuery(Locale locale, boolean isCustomView, boolean isFromAPI, boolean isOldCustomView, boolean openWithQueryEditor) throws Exception
	{
		return getQuery(locale, isCustomView, isFromAPI, isOldCustomView, openWithQueryEditor, false);
	}
    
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
                if(disp_columns[1] != null && (disp_columns[2] == null || disp_columns[1].equals(disp_columns[2])) ){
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
            Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), criteriaColumnIds.toArray(), QueryConstants.IN);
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
                	apiSortCols[index++] = (Long) ((OrderDetails)sortCol).getColumnId();
            	}
            	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(module_id);
            	Criteria requireJoincr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), apiSortCols, QueryConstants.IN);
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
     		Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), col, QueryConstants.EQUAL);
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
         Criteria requestMetricsBasicCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "DUEBYTIME"), 0, QueryConstants.GREATER_THAN);
         requestMetricsBasicCriteria = requestMetricsBasicCriteria.or(new Criteria(Column.getColumn(base_table.getTableAlias(), "FR_DUETIME"), 0, QueryConstants.GREATER_THAN));
         if(statusColumnId != null) {
                    HashMap colDetails = ReportUtil.getInstance().getColumnTableDetails(module_id, new Long[]{statusColumnId }, locale);
                    TableColumn tableInfo = (TableColumn)colDetails.get(statusColumnId);
                    
                    Criteria completedCriteria = new Criteria(Column.getColumn(tableInfo.tableAlias, "ISPENDING"), Boolean.FALSE , QueryConstants.EQUAL);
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
	            cols[startIndex++] = (Long) ((OrderDetails)sortCols.get(i)).getColumnId();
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
                                Criteria joinCriteria = new Criteria(Column.getColumn(base_table.getTableAlias(), "WORKORDERID"), Column.getColumn(newTableAlias,"WORKORDERID"), QueryConstants.EQUAL);
                                if(colAlias.startsWith("Percentage_")){
                                	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias,tc.columnName), true, QueryConstants.EQUAL));
                                }else{
                                	joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(tc.tableAlias,tc.columnName), false, QueryConstants.EQUAL));
                                }
                                Join newJoin = new Join(base_table.getTableName(), base_table.getTableAlias(), tc.tableName, newTableAlias, joinCriteria, Join.LEFT_JOIN);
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
                                ce.addWhen(new Criteria(c3, 0, QueryConstants.NOT_EQUAL), c2);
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
			  sql_chart.addGroupByColumn(getCoalesceFunction(tc2, isNumericColumn2, null, def_value));
		   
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

    /**
     * Builds the Criteria for the given CriteriaDetails with the report defaults
     * (not a custom view, not an old custom view, a report).
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col)
        throws Exception {
            return getCriteria(cd, col, false, false, true);
    }

    /**
     * The COLUMN_ID of the row matching both column name and display name is added to disp_cols
     * once. When no row matches, this returns null and leaves the list alone.
     */
    private Long addParentColumnID(DataObject dObject, ArrayList disp_cols, String columnName, String displayName) throws Exception {
        Long parentColId = null;
        Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
        parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL));
        Row parentColRow = dObject.getRow("ReportColumnDetails", parentColCriteria);
        if(parentColRow != null) {
            parentColId = (Long) parentColRow.get("COLUMN_ID");
            if(!disp_cols.contains(parentColId)) {
                disp_cols.add(parentColId);
            }
        }
        return parentColId;
    }
    private boolean isSortColumnAlreadyAdded(SelectQuery sql, Column sortColumn) {
        List cols = sql.getSortColumns();
        SortColumn sort = null;
        for (Object column : cols) {
            sort = (SortColumn) column;
            // Only table alias and column name are compared, and sort direction is ignored. A sort
            // column with a null alias throws here.
            if(sort.getTableAlias().equals(sortColumn.getTableAlias()) && sort.getColumnName().equals(sortColumn.getColumnName())) {
                return true;
            }
        }
        return false;
    }
    
    
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql,Long userId) throws Exception{

	return sql;
	}


    public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sql_chart) throws Exception {}

    public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql,Long userId) throws Exception {

        return sql;

    }


    public HashMap getAPIReportSQLDetails(Vector multiValueColumnDetails,Locale locale,boolean isgroupByAdded) throws Exception{
	// Element 0 must be the Vector of column IDs, and element 1 a Hashtable from column-ID string
	// to SQL expression. An empty Vector returns null, not an empty map.
	if(multiValueColumnDetails.isEmpty()){
	    return null;
	}
	String dbserver = ReportUtil.getInstance().getActiveDBServer();
	Vector multiValueColumnIds = (Vector)multiValueColumnDetails.get(0);
	Hashtable multiValueColumnHash = (Hashtable)multiValueColumnDetails.get(1);
	Long moduleId = getModuleID();
	SDResourceBundle bnd = new SDResourceBundle(locale);

        logger.log(Level.FINE,"multiValueColumnIds = "+multiValueColumnIds);
	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
	Vector submoduleIds = new Vector();
        DataObject reportSubModuleDO1 = ReportUtil.getInstance().getSubModules(moduleId, null);
        Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), multiValueColumnIds.toArray(), QueryConstants.IN);
        Iterator columnItr = dObject.getRows("ReportColumnDetails",cr);
	Hashtable columnHeader = new Hashtable();
	Hashtable columnGroupConcat = new Hashtable();
	Hashtable multiColumnDetails = new Hashtable();
        Hashtable newMultiColumnDetails = new Hashtable();
	Hashtable columnRDT = new Hashtable();
        while(columnItr.hasNext()){
            Row columnRow = (Row) columnItr.next();
            Long subModuleId = (Long) columnRow.get("SUBMODULE_ID");
	    Long colId = (Long) columnRow.get("COLUMN_ID");
	    String displayName = (String) columnRow.get("DISPLAY_NAME");
	    String apidisplayName = (String) columnRow.get("APIDISPLAY_NAME");
	    try{
		// A name with no bundle entry, or one whose lookup throws, stays as stored.
		displayName = bnd.getString(displayName);
	    }catch(Exception e){
            }
	    try{
		apidisplayName = bnd.getString(apidisplayName);
	    }catch(Exception e){
            }

	    // This is keyed by the localized display name, so columns sharing a name keep only the
	    // last data type.
	    columnRDT.put(displayName,(Long)columnRow.get("DATA_TYPE"));
	    // Only the text "true", in any case, counts as true. A null value throws.
	    boolean apidisplay_status = Boolean.valueOf(columnRow.get("APIDISPLAY_STATUS").toString());
	    // Columns are grouped by their localized API display name. For non-MySQL servers only the
	    // first column of a group creates a function, and later columns only extend the header.
	    if(columnHeader.containsKey(apidisplayName)){
	    	String headerName = (String)columnHeader.get(apidisplayName);
    		headerName += displayName+"; ";
    		columnHeader.put(apidisplayName,headerName);
            // replaceAll reads apidisplayName as a regular expression, so characters such as '('
            // or '.' in it change what is removed. The header "TechA; B; " with API name "Tech"
            // gives "A; B; ".
            multiColumnDetails.put(apidisplayName, headerName.replaceAll(apidisplayName, ""));
		if("mysql".equals(dbserver)) {
		    if(apidisplay_status){
			if(columnGroupConcat.containsKey(apidisplayName)){
			    String grupconcatStr = (String)columnGroupConcat.get(apidisplayName);
			    grupconcatStr += ",\";\","+multiValueColumnHash.get(colId.toString());
			    columnGroupConcat.put(apidisplayName,grupconcatStr);
			}
			else{
			    columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));  
			}
		    }
		}
            }else{
			String headerValue=null; 
		    if("postgres".equals(dbserver)){
		    headerValue=apidisplayName;
		    }
		    else{
                        headerValue=apidisplayName.toString();

		    }
                	// For the first column of a group, the display name joins the header only when
                	// APIDISPLAY_STATUS is true. Later columns are always added at line 120.
                	if(apidisplay_status){
            		    headerValue = headerValue+displayName+"; ";
                	}
                	columnHeader.put(apidisplayName,headerValue);
			if("mysql".equals(dbserver)) {
			    if(apidisplay_status){
				columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
			    }
			}
			else if ("postgres".equals(dbserver)){
                            Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL);
                            Row subModuleRow1 = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr1);
                            if(subModuleRow1 != null) {
                                String tableName = (String) subModuleRow1.get("TABLE_NAME");
                                subModuleRow1.get("SUBMODULE_ID").toString();
                                // Only the part before the first '=' of the submodule CRITERIA is
                                // kept, so "T.ID=X" becomes max(T.ID). If no submodule row
                                // matches, the group gets no function.
                                String criteria = ((String)subModuleRow1.get("CRITERIA")).split("=") [0];
                                criteria = "max"+"("+criteria+")";
                                columnGroupConcat.put(apidisplayName, "GC"+tableName+"("+criteria);
                           }
			}else{
                            Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL);
                            Row subModuleRow = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr);
                            if(subModuleRow != null) {
                                String tableName = (String) subModuleRow.get("TABLE_NAME");
                                subModuleRow.get("SUBMODULE_ID").toString();
                                String criteria = ((String)subModuleRow.get("CRITERIA")).split("=") [0];
                                criteria = "max"+"("+criteria+")";
                                columnGroupConcat.put(apidisplayName, "dbo.GC"+tableName+"("+criteria);
                           }
			}
            }
        }
        Map<String,String> map =multiColumnDetails;
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while(it.hasNext()){

            Map.Entry<String,String> entry = it.next();
            String value = entry.getValue();
            // split drops trailing empty strings but keeps " ", so "A; B; " yields [A, B, ""]
            // after trimming.
            String[] val = value.split(";");
            ArrayList alist = new ArrayList();
            for(int i=0;i<val.length;i++)
            {
                alist.add(val[i].trim());
              
            }
            newMultiColumnDetails.put(entry.getKey(), alist);

        }

        String functionName="";
	// Hashtable order is unspecified, so the order of the functions in the returned string need
	// not follow the input IDs.
	Iterator columnHeaderItr = columnHeader.keySet().iterator();
	while(columnHeaderItr.hasNext()){
	    String apiDisplayName = (String)columnHeaderItr.next();
	    String columnHeaderName = (String)columnHeader.get(apiDisplayName);
	    columnHeader.put(apiDisplayName,columnHeaderName);
	    if("mysql".equals(dbserver)){
		// For MySQL the stored text opens a CONCAT that is still unclosed, and the ") SEPARATOR"
		// here closes it. With expressions x and y under API name "Tech" the result is
		// GROUP_CONCAT(DISTINCT CONCAT(x,";",y) SEPARATOR "\n") AS "Tech".
		String gcName = "GROUP_CONCAT("+columnGroupConcat.get(apiDisplayName)+") SEPARATOR \"\\n\") AS \""+apiDisplayName+"\"";
		columnGroupConcat.put(apiDisplayName,gcName);
	    }
            else if("postgres".equals(dbserver)){
                String gcName = columnGroupConcat.get(apiDisplayName)+")";
                gcName = columnGroupConcat.get(apiDisplayName)+")  \""+columnHeaderName+"\"";
                // This cuts at the first double quote, so the header name appended just above is
                // dropped again. Only "GCtbl(max(col))" plus two trailing spaces remains.
                gcName = gcName.substring(0,gcName.indexOf('\"'));
    			columnGroupConcat.put(apiDisplayName,gcName);
    		}
            
            else{
            	String gcName = columnGroupConcat.get(apiDisplayName)+") AS \""+apiDisplayName+"\"";
                columnGroupConcat.put(apiDisplayName,gcName);
            }

		 			if("postgres".equals(dbserver)){
		 			 // The result looks like ,GCtbl(max(col))  AS "Tech". The spaces kept by the
		 			 // cut separate the call from AS.
		 			 functionName += ","+columnGroupConcat.get(apiDisplayName)+"AS \""+apiDisplayName+"\"";
		}
		else{
			 functionName += ","+columnGroupConcat.get(apiDisplayName);
		}

        }
        logger.log(Level.FINE,"submoduleIds = "+submoduleIds);
	logger.log(Level.FINE,"columnHeader = "+columnHeader);
	logger.log(Level.FINE,"SQL Query AFTER API CHANGES = "+functionName);
        HashMap returnMap = new HashMap();
        returnMap.put("multivalue_functions", functionName);
        returnMap.put("multivalue_columnHeader", columnHeader);
        returnMap.put("multivalue_columnRDT", columnRDT);
        returnMap.put("multicolumn_details", newMultiColumnDetails);
        return returnMap;

    }

    /**
     * @param query original query
     * @param customCriteria criteria to append
     * @return combined query
     */

    private String appendQuery(String query,String customCriteria){

	// A null query is returned as null. customCriteria must not be null.
	if(query != null){
	    String groupAndOrderby = null;
	    StringUtil strUtil = StringUtil.getInstance();
	    // group by is checked first, so any order by after it moves along in the same tail. Each
	    // keyword must have spaces around it and cannot start the query.
	    if(query.toLowerCase().indexOf(" group by ") > 0){
	       	int groupIndex = strUtil.getIndex(query," group by ","first","start");
		groupAndOrderby = query.substring(groupIndex,query.length());
		query = query.substring(0,groupIndex);
            }
	    else if(query.toLowerCase().indexOf(" order by ") > 0){
		int orderIndex = strUtil.getIndex(query," order by ","first","start");
		groupAndOrderby = query.substring(orderIndex,query.length());
		query = query.substring(0,orderIndex);
            }

	    // Any "where" after index 0, in any case, counts as an existing WHERE clause.
	    if(query.toLowerCase().indexOf("where") > 0){
		// Criteria that already start with and/or are appended as they are, so they must carry
		// their own leading space.
		if(customCriteria.toLowerCase().trim().indexOf("and") == 0 || customCriteria.toLowerCase().trim().indexOf("or") == 0)
		    query += customCriteria;
		else
		    query += " AND "+customCriteria;

            }else{
                
                // With no WHERE yet, the leading and/or word is cut off before WHERE is added.
                if(customCriteria.toLowerCase().trim().indexOf("and") == 0){
		    int andIndex = strUtil.getIndex(customCriteria,"and ","first","end");
		    query += " WHERE "+customCriteria.substring(andIndex,customCriteria.length());
		}
		else if(customCriteria.toLowerCase().trim().indexOf("or") == 0){
		    int orIndex = strUtil.getIndex(customCriteria,"or ","first","end");
		    query += " WHERE "+customCriteria.substring(orIndex,customCriteria.length());
		}
		else{
		    query += " WHERE ("+customCriteria+")";
		}
	    }
	    if(groupAndOrderby != null){
		query += " "+groupAndOrderby;
	    }
        }
	return query;
    }

    /**
     * Returns the final query.
     * 
     * @return the query
     */
    public String getReportQuery() {
        return rquery;
    }

    /**
     * The IDs from cols come first, then ids. cols loses every ID already in ids, so the caller's
     * list is changed. ids {5,7} with cols [7,9] gives {9,5,7}. A null ids or an empty cols
     * returns ids itself.
     */
    private Long[] concat(Long[] ids, ArrayList cols) throws Exception {
        Long[] tmp = ids;
        if (ids != null && cols != null && cols.size() > 0) {
            // remove dupes
            for (int i = 0; i < ids.length; i++) {
                if (cols.contains(ids[i])) {
                    // ids[i] is a Long, so this calls remove(Object), not removal by index.
                    cols.remove(ids[i]);
                }
            }
            int size = cols.size();

            tmp = new Long[ids.length + size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                tmp[count++] = new Long(cols.get(i).toString());
            }
            for (int i = 0; i < ids.length; i++) {
                tmp[count++] = ids[i];
            }
        }
        return tmp;
    }

    /**
     * This uses the same left fold as setCriteria, over getCriteriaDetails() only, with the report
     * defaults and no date criteria. A row whose column has no entry in columnIds is skipped.
     */
    private Criteria setCriteria1(Long moduleId, Locale locale, ArrayList columnIds) throws Exception {
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Column col = null;
        String matchType = null;
        ArrayList criteriaDetails = getCriteriaDetails();
        for (int i = 0; i < criteriaDetails.size(); i++) {
            cd = (CriteriaDetails) criteriaDetails.get(i);
            tc = (TableColumn) cds.get(cd.columnID);
            if (tc != null) {
                col = new Column(tc.tableAlias, tc.columnName);
                if (cri != null) {
                    if ("and".equals(matchType)) {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.and(getCriteria(cd, col));
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.or(getCriteria(cd, col));
                        }
                    }
                } else {
                    if (!"-1".equals(cd.criteriaID)) {
                        cri = getCriteria(cd, col);
                    }
                }
                if (cd.matchType != null) {
                    matchType = cd.matchType.trim();
                }
            }
        }
        return cri;
    }
    private Criteria setCriteria(Long moduleId, Locale locale, ArrayList dateCriteriaList,boolean isCustomView,boolean isOldCustomView,boolean isReport) throws Exception {
        ArrayList columnIds = getCriteriaColumnIds();
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
	Criteria datecri = null;
        Column col = null;
        String matchType = null;
        ArrayList criteriaDetails = getCriteriaDetails();
	if(criteriaDetails != null && criteriaDetails.size() > 0 && criteriaDetails != null){
	    for (int i = 0; i < criteriaDetails.size(); i++) {
	        cd = (CriteriaDetails) criteriaDetails.get(i);
	        tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
	        if (tc != null) {
	            col = new Column(tc.tableAlias, tc.columnName);
	            // Each criterion is joined to the result so far with the previous row's match
	            // type, folding left without precedence. A(and), B(or), C gives (A AND B) OR C.
	            // Any match type other than "and", including none, means OR.
	            if (cri != null) {
	                if ("and".equals(matchType)) {
			   if (!"-1".equals(cd.criteriaID)) {
	                        cri = cri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                } else {
	                    if (!"-1".equals(cd.criteriaID)) {
	                        cri = cri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                }
	            } else {
	                if (!"-1".equals(cd.criteriaID)) {
	                    cri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
	                }
	            }
	            // This is recorded even when the row added nothing because its criteria ID is
	            // "-1", so it still decides the next join. Columns without table details leave it
	            // unchanged.
	            if (cd.matchType != null) {
	                matchType = cd.matchType.trim();
	            }
	        }
	    }
	}
	
	// matchType is not reset here, so a date row without its own match type inherits the last one
	// seen above.
	if(dateCriteriaList != null){
	    for (int i = 0; i < dateCriteriaList.size(); i++) {
	        cd = (CriteriaDetails) dateCriteriaList.get(i);
	        columnIds.add(new Long(cd.columnID.longValue()));
	        // Each date column ID is added to columnIds and the details are fetched again, so the
	        // new column can be resolved.
	        cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
	        tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
	        if (tc != null) {
	            col = new Column(tc.tableAlias, tc.columnName);
	            if (datecri != null) {
	                if ("and".equals(matchType)) {
			    if (!"-1".equals(cd.criteriaID)) {
		                datecri = datecri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                } else {
	                   if (!"-1".equals(cd.criteriaID)) {
	                        datecri = datecri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
		  	}
	            } else {
	                if (!"-1".equals(cd.criteriaID)) {
	                    datecri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
	                }
	            }
	            if (cd.matchType != null) {
	                matchType = cd.matchType.trim();
	            }
	        }
	    }
	}
	// Column and date criteria are always joined with AND. The result is null when neither
	// produced anything.
	if( cri != null && datecri != null ) {
	    return cri.and(datecri);
	}
	else if(datecri != null && cri == null) {
	    return datecri;
	}
	else {
		return cri;
	}
    }
    
    /**
     * data must not be null. Text wrapped in double quotes is read as quoted items separated by
     * commas, so "\"a\", \"b\"" gives [a, b]. Other text is split on commas and trimmed.
     */
    private ArrayList parseString(String data) throws Exception {
        ArrayList v = new ArrayList();
        char c;
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, (data.length()-1));
            StringBuffer buffer = new StringBuffer(data);
            int len = buffer.length();
            int start = 0;
            for (int i = 0; i < len; i++) {
                c = buffer.charAt(i);
                if (c == '"') {
                    int j = i;
                    if ((j+1) < len) {
                        j++;
                        c = buffer.charAt(j);
                    }
                    while ((c == ' ' || c == '\t') && (j+1) < len) {
                        j++;
                        c = buffer.charAt(j);
                    }
                    c = buffer.charAt(j);
                    if (c == ',') {
                        v.add(data.substring(start, i));
                        if ((j+1) < len) {
                            j++;
                            c = buffer.charAt(j);
                        }
                        while ((c == ' ' || c == '\t') && (j+1) < len) {
                            j++;
                            c = buffer.charAt(j);
                        }
                        // j now points at the next item's opening quote, so start skips past it.
                        start = j + 1;
                    }
                    i = j;
                }
            }
            v.add(data.substring(start, len));
        } else {
            // If the first comma is at index 0, the text is not split at all and is added
            // untrimmed.
            if (data.indexOf(",") > 0) {
                String [] tmp = data.split(",");
                int len = tmp.length;
                for (int i = 0; i < len; i++) {
                    v.add(tmp[i].trim());
                }
                return v;
            }
            v.add(data);
        }
        return v;
    }

	/**
	 *
	 * @param cd Criteria details
	 * @param col Column
	 * @param isCustomView Boolean
	 * @param isOldCustomView Boolean
	 * @param isReport Boolean
	 * @throws java.lang.Exception
	 */
	private Criteria getCriteria(CriteriaDetails cd, Column col, boolean isCustomView, boolean isOldCustomView, boolean isReport) throws Exception {
		String cri_name = cd.criteriaID;
		if(cri_name == null){
			throw new Exception("Unknown operator name specified.");

		}
		cri_name = cri_name.trim();
		// The operator id must be numeric text; its type ("String", "Number", "Date", "Boolean")
		// picks the branch, and any other type throws below.
		String type = getCriteriaType(new Long(cri_name));
		Criteria cri = null;
		ArrayList tmp = null;
		// A value equal to this word, bare or in double quotes, selects rows with no value;
		// reports use "null", views use "none".
		String noneString = "none";
		if(isReport){
			noneString = "null";
		}
		if ("String".equals(type)) {
			if ("1".equals(cri_name)) { //is
				tmp = parseString(cd.value);
				int len = tmp.size();
				if(len == 1){
					// With one value the raw input is trimmed and lower-cased before the check, so
					// "None" also matches; the multi-value loop compares tokens exactly.
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.EQUAL);
					}
					else{
						cri = new Criteria(col, tmp.get(0), QueryConstants.EQUAL,false);
					}
				}
				else{
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.EQUAL);
							} else {
								cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i), QueryConstants.EQUAL,false);
							} else {
								cri = cri.or(new Criteria(col, tmp.get(i), QueryConstants.EQUAL,false));
							}
						}
					}
				}
				
			} else if ("2".equals(cri_name)) { //is not
				tmp = parseString(cd.value);
				int len = tmp.size();
				if(len == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.NOT_EQUAL,false);
					}
					else{
						cri = new Criteria(col, tmp.get(0), QueryConstants.NOT_EQUAL,false);
						// An "is not" on one value also keeps rows whose column is null, so empty
						// values count as different.
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL,false));
					}
				}
				else{
					boolean noneAdded = false;
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals( ("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							noneAdded = true;
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.NOT_EQUAL,false);
							} else {
								// Exclusions are ANDed so a row must differ from every listed
								// value.
								cri = cri.and(new Criteria(col, null, QueryConstants.NOT_EQUAL,false));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL);
							} else {
								cri = cri.and(new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL));
							}
						}
					}
					// Without a none token, null rows are ORed back in; with one, the ANDed
					// not-null term already excludes them.
					if(!noneAdded){
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
					}
				}
			} else if ("3".equals(cri_name)) { //contains
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.LIKE);
					}
					else{
						cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.LIKE,false);
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.LIKE);
							} else {
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*" + tmp.get(i) + "*", QueryConstants.LIKE,false);
							} else {
								cri = cri.or(new Criteria(col, "*" + tmp.get(i) + "*", QueryConstants.LIKE,false));
							}
						}
					}
				}
			} else if ("4".equals(cri_name)) { //does not contain
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.NOT_LIKE);
					}
					else{
						cri = new Criteria(col, "*"+tmp.get(0)+"*", QueryConstants.NOT_LIKE,false);
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					boolean noneAdded = false;
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							noneAdded = true;
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.NOT_LIKE);
							} else {
								cri = cri.and(new Criteria(col, null, QueryConstants.NOT_LIKE));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*" + tmp.get(i) + "*", QueryConstants.NOT_LIKE,false);
							} else {
								cri = cri.and(new Criteria(col, "*" + tmp.get(i) + "*", QueryConstants.NOT_LIKE,false));
							}
						}
					}
					if(!noneAdded){
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
					}
				}
			} else if("5".equals(cri_name)) { //start with
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.LIKE,false);
					}
					else{
						cri = new Criteria(col,tmp.get(0)+"*", QueryConstants.LIKE,false);
						// A second pattern with openTag in front also matches values stored inside
						// a div; for "abc" the patterns are abc* and <div>abc*.
						cri = cri.or(new Criteria(col,openTag+tmp.get(0)+"*", QueryConstants.LIKE,false));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.LIKE);
							} else {
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, tmp.get(i)+ "*", QueryConstants.LIKE,false);
								cri = cri.or(new Criteria(col, openTag+tmp.get(i) + "*", QueryConstants.LIKE,false));
							} else {
								cri = cri.or(new Criteria(col, tmp.get(i)+ "*", QueryConstants.LIKE,false));
								cri = cri.or(new Criteria(col, openTag+tmp.get(i) + "*", QueryConstants.LIKE,false));
							}
						}
					}
				}
			} else if("6".equals(cri_name)) { //end with
				tmp = parseString(cd.value);
				if(tmp != null && tmp.size() == 1){
					if(("\""+noneString+"\"").equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.LIKE,false);
					}
					else{
						cri = new Criteria(col,"*"+tmp.get(0), QueryConstants.LIKE,false);
						// Same for end-with: for "abc" the patterns are *abc and *abc</div>.
						cri = cri.or(new Criteria(col,"*"+tmp.get(0)+closeTag, QueryConstants.LIKE,false));
					}
				}
				else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(tmp.get(i).equals(("\""+noneString+"\"")) || tmp.get(i).equals(noneString)){
							if (cri == null) {
								cri = new Criteria(col, null, QueryConstants.LIKE,false);
							} else {
								cri = cri.or(new Criteria(col, null, QueryConstants.LIKE,false));
							}
						}
						else{
							if (cri == null) {
								cri = new Criteria(col, "*"+tmp.get(i), QueryConstants.LIKE,false);
								cri = cri.or(new Criteria(col,"*"+tmp.get(i)+closeTag, QueryConstants.LIKE,false));
							} else {
								cri = cri.or(new Criteria(col, "*"+tmp.get(i), QueryConstants.LIKE,false));
								cri = cri.or(new Criteria(col,"*"+tmp.get(i)+closeTag, QueryConstants.LIKE,false));
							}
						}
					}
				}
			}
		} else if ("Number".equals(type)) {
			if ("7".equals(cri_name)) {        //is
				tmp = parseString(cd.value);
				if (tmp != null && tmp.size() == 1) {
					if(cd.value.indexOf(":") >= 0){
						// A value with ":" is turned into milliseconds and one with "MB" into
						// bytes, and the converted text is written back into cd.value for the
						// caller. The multi-value branch below skips this conversion.
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB") >= 0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
					}
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.EQUAL);
					}
					else{
						cri = new Criteria(col, cd.value, QueryConstants.EQUAL);
					}
				} else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(cri == null){
							cri = new Criteria(col, tmp.get(i), QueryConstants.EQUAL,false);
						}
						else{
							cri = cri.or(new Criteria(col,tmp.get(i), QueryConstants.EQUAL,false));
						}
					}
				}
			} else if ("8".equals(cri_name)) {        //is not
				tmp = parseString(cd.value);
				if (tmp != null && tmp.size() == 1) {
					if(cd.value.indexOf(":") >= 0){
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB") >= 0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
					}
					
					if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
						cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
					}
					else{
						cri = new Criteria(col, cd.value, QueryConstants.NOT_EQUAL);
					}
				} else if (tmp != null) {
					int len = tmp.size();
					for (int i = 0; i < len; i++) {
						if(cri == null){
							cri = new Criteria(col, tmp.get(i), QueryConstants.NOT_EQUAL);
						}
						else{
							cri = cri.and(new Criteria(col,tmp.get(i), QueryConstants.NOT_EQUAL));
						}
					}
				}
				cri = cri.or(new Criteria(col,null, QueryConstants.EQUAL));
				
				
			} else if("contains".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"*"+tmp.get(0)+"*",QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",QueryConstants.LIKE);
				}
			} else if("not contains".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"*"+tmp.get(0)+"*",QueryConstants.NOT_LIKE);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",QueryConstants.NOT_LIKE);
				}
			} else if("start with".equals(cri_name)) { 
				tmp = parseString(cd.value);
				cri = new Criteria(col,"'"+tmp.get(0)+"*'",QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"'"+tmp.get(i)+"*'",QueryConstants.LIKE);
				}
			} else if("end with".equals(cri_name)) {
				tmp = parseString(cd.value);
				cri = new Criteria(col,"'*"+tmp.get(0)+"'",QueryConstants.LIKE);
				for(int i=1; i<tmp.size(); i++) {
					cri = cri.or(col,"'*"+tmp.get(i)+"'",QueryConstants.LIKE);
				}
			} 
			else if ("9".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, QueryConstants.LESS_THAN);
			} else if ("10".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, QueryConstants.LESS_EQUAL);
			} else if ("12".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, QueryConstants.GREATER_THAN);
			} else if ("13".equals(cri_name)) {
				if(cd.value.indexOf(":") >= 0 ){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB") >= 0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();								
				}
				cri = new Criteria(col, cd.value, QueryConstants.GREATER_EQUAL);
			}

		} else if ("Date".equals(type)) {
			if ("20".equals(cri_name)) {            //is
				
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, QueryConstants.EQUAL);
				}
				else{
					// The day's [start, end] in the user's time zone makes "is" a range match on
					// that day.
					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri = new Criteria(col, temp[0], QueryConstants.GREATER_EQUAL);
					cri = cri.and(col, temp[1], QueryConstants.LESS_EQUAL);
					// Stored 0 and null mean no date, so they are excluded from a match.
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					cri = cri.and(scri);
					// cd.value is replaced with the start millis so later use of cd sees the
					// resolved date.
					cd.value = temp[0].toString();
				}
				
			} else if ("21".equals(cri_name)) {    // is not
				
				if(noneString.equals(cd.value.trim().toLowerCase()) || noneString.equals(cd.value.trim().toLowerCase())){
					cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
				}
				else{
					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri = new Criteria(col, temp[0], QueryConstants.LESS_THAN);
					// "is not" is the complement: before the start, after the end, or no value.
					cri = cri.or(col, temp[1], QueryConstants.GREATER_THAN);
					Criteria scri = new Criteria(col,null,QueryConstants.EQUAL);
					cri = cri.or(scri);
					cd.value = temp[0].toString();
				}
			} else if ("22".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
				cri = new Criteria(col, cd.value, QueryConstants.LESS_THAN);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					// These two operators also exclude -1, which 23 and 25 do not.
					scri = scri.and(col,new Long(-1),QueryConstants.NOT_EQUAL);
				cri = cri.and(scri);
			}
			} else if ("24".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
				cri = new Criteria(col, cd.value, QueryConstants.LESS_EQUAL);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					scri = scri.and(col,new Long(-1),QueryConstants.NOT_EQUAL);
				cri = cri.and(scri);
			}
			} else if ("23".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
				cri = new Criteria(col, cd.value, QueryConstants.GREATER_THAN);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
				cri = cri.and(scri);
			}
			} else if ("25".equals(cri_name)) {
				if(cd.value != null && (!cd.value.trim().equals(""))){
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
				cri = new Criteria(col, cd.value, QueryConstants.GREATER_EQUAL);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
				cri = cri.and(scri);
			}
			} else if ("between".equals(cri_name)) {
				// The value must hold both bounds separated by " to "; they are passed on as text,
				// not parsed.
				String[] temp = cd.value.split(" to ");
				cri = new Criteria(col, temp[0], QueryConstants.GREATER_EQUAL);
				cri = cri.and(col, temp[1], QueryConstants.LESS_EQUAL);
			}
		} else if ("Boolean".equals(type)) {
			// An empty Boolean value yields no criterion (null) rather than an error.
			if(cd.value == null || (cd.value.trim().equals(""))){
				return cri;
			}
			if ("18".equals(cri_name)) {
				// Only exact "yes"/"no", optionally quoted, are recognised; other values leave cri
				// null.
				if("yes".equals(cd.value) || ("\"yes\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.TRUE, QueryConstants.EQUAL);
				} else if("no".equals(cd.value) || ("\"no\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.FALSE, QueryConstants.EQUAL);
				} else if(noneString.equals(cd.value)  || (("\""+noneString+"\"")).equals(cd.value)){
					cri = new Criteria(col, null, QueryConstants.EQUAL);
				}
			} else if ("19".equals(cri_name)) {
				if("yes".equals(cd.value) || ("\"yes\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.TRUE, QueryConstants.NOT_EQUAL);
					cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));		// include the rows with null values in the result
				} else if("no".equals(cd.value) || ("\"no\"").equals(cd.value)) {
					cri = new Criteria(col, Boolean.FALSE, QueryConstants.NOT_EQUAL);
					cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));		// include the rows with null values in the result
				} else if(noneString.equals(cd.value) || (("\""+noneString+"\"")).equals(cd.value)){
					cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
				}
			}

		} else {
			throw new Exception("Unknown type !!!");
		}
		
		return cri;
	}

	// Converts a yyyy-MM-dd date to milliseconds; returns "-1" for an empty value and the input itself if it cannot be parsed.
	private String getLongValue(String dateString) throws Exception {
		String longValue = "-1";
		try {
			if(dateString == null || dateString.trim().equals("")){
				return longValue;
			}
			return TimeZoneUtil.getMilliSecondsPersonalized(dateString, "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()).toString();
		}
		catch(Exception e){
			longValue = dateString;
			System.out.println("Error : " + e.getMessage());
			return longValue;
		}
	}

     private Long[] parseDate(String baseDate, boolean isCustomView,boolean isOldCustomView) throws Exception
	{
		// An empty input becomes "-1" here, so parseDate then works from -1 ms instead of failing.
		baseDate = getLongValue(baseDate);
		long millis = Long.parseLong(baseDate);
		// Also stores the user id in the field as a side effect.
		userId = ServiceDeskUtil.getInstance().getUserId();
		Calendar base = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		base.setTimeInMillis(millis);

        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		// clear() zeroes every field, so any time field not copied below stays at midnight.
		from.clear();
		from.set(Calendar.YEAR, base.get(Calendar.YEAR));
		from.set(Calendar.MONTH, base.get(Calendar.MONTH));
		from.set(Calendar.DATE, base.get(Calendar.DATE));
		// New custom views keep the time of day; old views and reports widen to the whole day.
		if(isCustomView && !isOldCustomView)
		{
			// HOUR is the 12-hour field, so AM_PM must be copied with it. Milliseconds are not
			// copied, so from and to come out equal; for 2:30:15.400 PM both are 14:30:15.000.
			from.set(Calendar.HOUR, base.get(Calendar.HOUR));
			from.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
			from.set(Calendar.SECOND, base.get(Calendar.SECOND));
			from.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
		}
		Calendar to = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		to.clear();
		to.set(Calendar.YEAR, base.get(Calendar.YEAR));
		to.set(Calendar.MONTH, base.get(Calendar.MONTH));
		to.set(Calendar.DATE, base.get(Calendar.DATE));
		if(isCustomView && !isOldCustomView)
		{
			to.set(Calendar.HOUR, base.get(Calendar.HOUR));
			to.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
			to.set(Calendar.SECOND, base.get(Calendar.SECOND));
			to.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
		}
		else
		{
			// With AM_PM cleared, HOUR 23 rolls to 23:00, giving an end of 23:59:59.999,
			// 86,399,999 ms after the start on a normal day.
			to.set(Calendar.HOUR, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 999);
		}
		Long[] l = new Long[2];
		l[0] = new Long(from.getTime().getTime());
		l[1] = new Long(to.getTime().getTime());
		return l;
	}
	

	private Join getJoin(Vector joinTables, int index) throws Exception{
		return getJoin(joinTables, index, false);
	}

	private Join getJoin(Vector joinTables, int index, boolean isFromAPI) throws Exception{
            return getJoin(joinTables, index, isFromAPI, new ArrayList());  
    }

    /**
     * The row's CRITERIA has the form "base.col=ref.col"; for "wo.ID=req.WOID" the base alias is
     * "wo", basecols {"ID"} and refcols {"WOID"}.
     */
    private Join getJoin(Vector joinTables, int index, boolean isFromAPI, ArrayList joinRequireSMList) throws Exception{
		Row td = (Row) joinTables.get(index);
		String[] tmp_cri = td.get("CRITERIA").toString().split("=");
		// A multi-value table from the API is joined only when its sub-module is in
		// joinRequireSMList.
		if (isFromAPI && (Boolean)td.get("ISMULTIVALUE") && !joinRequireSMList.contains((Long)td.get("SUBMODULE_ID"))) {
			// multi-value tables are joined only when their sub-module is required
			return null; 
		}
		// A criteria without "=" gives no join.
		if(tmp_cri.length == 1){
			return null;
		}
		Table ref = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		String[] refcols = {tmp_cri[1].substring(tmp_cri[1].indexOf('.') + 1)};
		String joinType = td.get("JOIN_TYPE").toString();
		String base_alias = (tmp_cri[0].substring(0, tmp_cri[0].indexOf('.'))).trim();
		int len = joinTables.size();
		// td is reused to find the base table by alias; if no row has that alias, the last row in
		// the list is used as base.
		for (int i = 0; i < len; i++) {
			td = (Row) joinTables.get(i);
			if (td.get("TABLE_ALIAS").toString().trim().equals(base_alias)) {
				break;
			}
		}
		Table base = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
		String[] basecols = {tmp_cri[0].substring(tmp_cri[0].indexOf('.') + 1)};

		return new Join(base, ref, basecols, refcols, getJoinType(joinType));
	}
	
	/**
	 * Returns null, not an empty list, when the parameter is missing or "-1"; the value is a
	 * 1-based JDBC column index.
	 */
	private ArrayList getSummaryColumn(HttpServletRequest req, String summaryName, ResultSetMetaData rsm) throws Exception{
		ArrayList cols = null;
		String col = req.getParameter(summaryName);
		if(col != null && !col.equals("-1")){
			int column_index = Integer.parseInt(col);
			cols = new ArrayList(1);
			ColumnData cd = new ColumnData();
			cd.COLUMN_INDEX = column_index;
			cd.COLUMN_NAME = rsm.getColumnName(column_index);
			cd.DISPLAY_NAME = rsm.getColumnLabel(column_index);
			cd.DATA_TYPE = rsm.getColumnClassName(column_index);
			cols.add(cd);
		}
		return cols;
	}


    /**
     * Generates a report from an SQL query.
     *
     * @return the helpdesk query when called for the API, otherwise the exported report as a ByteArrayOutputStream
     * @throws Exception
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop) throws Exception {
        return generateSQLReport(req, reportTitle, recreate, prop, null, false);
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule) throws Exception {
        return (ByteArrayOutputStream) generateSQLReport(req, reportTitle, recreate, prop, rendererClass, fromCustomSchedule, false, null, null);
    }

    public Object generateSQLReport(final HttpServletRequest req, String reportTitle, final boolean recreate, final Properties prop, DefaultReportCustomizer rendererClass, final boolean fromCustomSchedule, boolean isApi, String query, Long reportId) throws Exception {
        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean)prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean)prop.get("is_from_flexi_export") : Boolean.FALSE;
        if (prop.get("user_id")!=null) {
            userId = Long.parseLong(prop.get("user_id").toString());
        }
        long system_userID = ServiceDeskUtil.getInstance().getSystemUser();
        if (userId != system_userID && !isInternalQuery && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport") &&!is_from_flexi_export) {
            logger.log(Level.INFO, "you do not have permission to generate query report");
            throw new Exception("you do not have permission to generate query report");
        }
        final long startTime = System.currentTimeMillis();
        final StringBuffer logBuffer = new StringBuffer();
        if (!isApi) {
            this.setReportName(reportTitle);
            this.setReportTitle(reportTitle);
        }
        if (prop.getProperty("reportId")!=null && reportId == null) {
            reportId = new Long(prop.getProperty("reportId"));
        }
        String renamejasper = "";
        if (prop.getProperty("EXPORT_ALL_PAGES")!=null) {
            renamejasper = "query_";
        }
        String jasper_file = null;
        if (!isApi) {
            
            logBuffer.append("ReportID : ").append(reportId);
            logBuffer.append("\n");
            logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
            logBuffer.append("\n");
            jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
            if (!new File(jasper_file + File.separator + userId).isDirectory()) {
                new File(jasper_file + File.separator + userId).mkdirs();
            }
            if (req != null && "print_preview".equals(req.getParameter("module"))) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else if (recreate && !(new File(jasper_file + File.separator + userId + File.separator + reportId+renamejasper+".jasper")).exists() || reportId==null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else if (reportId == null) {
                jasper_file = jasper_file + File.separator + userId + File.separator + renamejasper + "temp.jasper";
            }
            else {
                jasper_file = jasper_file + File.separator + userId + File.separator + reportId + renamejasper +".jasper"; 
            }   
        }
        
        
    	ResultSet rs = null;
    	JRVirtualizer virtualizer = null;
		final HashMap map = new LinkedHashMap();
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			if (query==null) {
				if (req != null) {
					query = req.getParameter("query");
					if (query == null && prop.getProperty("SQL_QUERY") == null) {
						query = (String)ReportUtil.getInstance().getUserReportProperties(userId + "_qreport_query");
					}
                    if (query == null) {
                        query = ReportUtil.getInstance().getReportQuery(reportId);
                    }
				} else if (reportId != null) {
                    query = ReportUtil.getInstance().getReportQuery(reportId);
                }
                if (query == null) {
                    query = prop.getProperty("SQL_QUERY");
                    if (query == null && isApi) {
                        throw new SDPAPIException(4001);
                    }
                }
			}
			if (query != null) {
				query = query.trim();
				query = ReportUtil.getInstance().removeNonPrintableCharacters(query);
				if (query.endsWith(";")) {
					query = query.substring(0, query.length()-1);
				}
			}
			if (((query == null) || query.trim().equals("")) && reportId==null) {
				if (req!=null) {
					req.setAttribute("error", "Invalid query");
				}
				return null;
			}
			
            String oldQuery = query;
            String updatedQuery = null;
            loadSuccessAndFailedReportIds();

            Boolean isQueryChanged = false;
            try{
                if(!isInternalQuery && (reportId == null  || !(succeedQueryReportId.contains(reportId) || failedQueryReportId.contains(reportId)))) {
                    OldSchemaReplacer replacer = new OldSchemaReplacer(query).replace();
                    isQueryChanged = replacer.isReplaced;
                    if(isQueryChanged) {
                        updatedQuery = replacer.newQuery.replace("\n", " ");
                        query = updatedQuery;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                if(reportId != null){
                    addInFile(false,reportId,reportTitle,oldQuery,updatedQuery,null);
                }
                logger.log(Level.FINE,"Exception occured while replacing old table for the query: {0}",query);
            }

            String dbserver = ReportUtil.getInstance().getActiveDBServer();
            Locale loc = null;
            if (req!=null) {
                loc = ResourcesUtil.getInstance().getLocale(req);
            }
            else {
                loc = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
            }
            SDResourceBundle bnd = new SDResourceBundle(loc);
            String queryInLowerCase = query.toLowerCase();
            if((queryInLowerCase.contains("adminaudithistory")||queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            	throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables") ;
            }
			if(!isInternalQuery){
				ArrayList tableList = ReportUtil.getInstance().initReservedTableList();
				String lowerCaseQuery = query.toLowerCase();
				for (int j=0;j<tableList.size();j++){
					Object table = tableList.get(j);
                    if(table != null) {
                        String baseFromTable = (String) table;
                        if (lowerCaseQuery.contains(baseFromTable.toLowerCase())) {
                            logger.log(Level.SEVERE, "Restricted table '{0}' found in the query", tableList.get(j));
                            throw new Exception("Restricted table found in query: " + tableList.get(j));
                        }
                    }
				}
			}
			ReportUtil.getInstance().setUserReportProperties( userId+"_qreport_query", query);
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				query = ReportUtil.getInstance().parseReportQuery(query);
			}
            query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT,req == null);
            Properties sprop = null;
            if (!isInternalQuery) {
                query = ReportUtil.parseDateCriteriaColumns(query, null);
                sprop = ReportUtil.parseDateColumns(query);
                query = (String) sprop.get("SQL");
                query = query.replaceAll("##", ",");
                if ("mssql".equals(dbserver)) {
                    query = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(query);
                }
                else if ("postgres".equals(dbserver)) {
                    ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                }

                if (query.indexOf("<SITE_CRITERIA>") >= 0) {
                    query = query.replaceAll("<SITE_CRITERIA>",getSiteCriteria(query));
                }
            }
			String report_type = null;
			Connection conn = null;
        	Statement stmt = null;
			JasperPrint print = null;
			try {
				conn = DBUtilities.getInstance().getConnection("Generate SQL report");
				conn.setReadOnly(true);
				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if("postgres".equals(dbserver)){
                    stmt.execute("SET LOCAL sdp.helpdeskid = "+MDHThreadLocal.getHelpdesk());
                }
                else{
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = (long) 10;
                    if(dbVersion != null){
                        sqlVersion = Long.parseLong(dbVersion.substring(0,2));
                    }
                    try{
                        if(sqlVersion > 12){
                            stmt.execute("DECLARE @HELPDESKID INT = "+MDHThreadLocal.getHelpdesk()+" EXEC sys.sp_set_session_context @key = N'HELPDESKID', @value = @HELPDESKID;");
                        }
                        else{
                            stmt.execute("SET CONTEXT_INFO "+MDHThreadLocal.getHelpdesk());
                        }
                    }
                    catch (Exception ee){
                        ReportUtil.getInstance().createMSSQLFunctions();
                    }
                }
				String helpdeskQuery = null;
				try {
                    query = ReportUtil.getInstance().fillDate(query);
                    if(!isInternalQuery && !"postgres".equals(dbserver)){
                        String invalidQueryMessage = bnd.getString("sdp.reports.invalid.sqlquery");
                        if(!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }
                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
					Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);
					if (isApi) {
						return helpdeskQuery;
					}
					rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    if(reportId != null && isQueryChanged){
                        addInFile(true,reportId,reportTitle,oldQuery,updatedQuery,helpdeskQuery);
                    }
				}
                catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage().contains("ERROR: canceling statement due to user request")) {
                        throw new ReportException(bnd.getString("sdp.reports.reportGenerationTimedOut"), 70004L);
                    }
                    logger.log(Level.FINE, "Exception occured for the query: {0}", helpdeskQuery);
                    if (reportId != null) {
                        addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery);
                    }
                    if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }
                finally {
                    try {
                        if(!conn.isClosed()) {
                            conn.setReadOnly(false);
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                    }
                }
				Hashtable fld;
				if (rs.next()) {
					rs.beforeFirst();
				}
				map.put("title",reportTitle);

                logBuffer.append("Report Title : ").append(getReportTitle());
                logBuffer.append("\n");

                report_type = prop.getProperty("report_type");
                if (prop.getProperty("EXPORT_ALL_PAGES")!=null && !"PDF".equals(report_type)) {
                    map.put("IS_IGNORE_PAGINATION",new Boolean(true));
				}
				try {
					/**
					 * Regenerates the jasper file only if it does not exist or the recreate flag is set.
					 */
					if (!(new File(jasper_file)).exists() || recreate) {
						SetupReportPage srp = null;
						if (rendererClass == null) {
                            rendererClass = new DefaultReportCustomizer();
                        }
						srp = new SetupReportPage(rendererClass);
						srp.setServerURL(ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl());
						fld = ReportUtil.getInstance().getReportSettingVariables();
						try {
							int stext = Integer.parseInt(fld.get("stext_field_size").toString());
							int text = Integer.parseInt(fld.get("text_field_size").toString());
							int date = Integer.parseInt(fld.get("date_field_size").toString());
							int time = Integer.parseInt(fld.get("time_field_size").toString());
							int number = Integer.parseInt(fld.get("number_field_size").toString());

							String format = fld.get("date_format").toString();
							String replace_null_as = prop.getProperty("replace_null_as");
							if (replace_null_as == null) {
								replace_null_as = fld.get("replace_null_as").toString();
							}
							String created_on_msg = "Created on";
							String count = "Count";
							String sum = "Sum";
							String avg = "Avg";
							String min = "Min";
							String max = "Max";
							String report_summary = "Report Summary";
							try {
								created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
								count = bnd.getString("sdp.reports.default.summary_count");
								sum = bnd.getString("sdp.reports.default.summary_sum");
								avg = bnd.getString("sdp.reports.default.summary_avg");
								min = bnd.getString("sdp.reports.default.summary_min");
								max = bnd.getString("sdp.reports.default.summary_max");
								report_summary = bnd.getString("sdp.reports.default.summary_rs");
							}
							catch (Exception e){}
							srp.setCreatedOni18nMessage(created_on_msg);
							srp.setCounti18nMessage(count);
							srp.setAvgi18nMessage(avg);
							srp.setSumi18nMessage(sum);
							srp.setMini18nMessage(min);
							srp.setMaxi18nMessage(max);
							try {
								replace_null_as = bnd.getString(replace_null_as);
							}catch (Exception e){}
							srp.replaceNullValueAs(replace_null_as);
							String total_rec = "Total records";
							try {
							total_rec =	bnd.getString("sdp.reports.default.totalrecordsmsg");
							}catch (Exception e){}
							srp.setTotalRecordsi18nMessage(total_rec);
							srp.setFieldSize(stext,text,date,time,number);
							srp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
							srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
						}
						catch (Exception e){
							e.printStackTrace();
						}
						if (prop.getProperty("logo")!=null) {
                            srp.setLogo(prop.getProperty("logo"));
                        }
						ResultSetMetaData rsm = rs.getMetaData();
						Locale locale = null;
						if (req==null) {
							locale = ReportUtil.getInstance().getLocale(userId);
						}
						else {
							locale = ResourcesUtil.getInstance().getLocale(req);
						}
						if (sprop != null) {
                            srp.setDateColumnIndexes((Vector)sprop.get("DATE_FUNCTION_CI"));
                            Hashtable date_formats = ((Hashtable)sprop.get("DATE_FORMAT"));
                            if (date_formats != null) {
                                srp.setDateColumnFormat(date_formats);
                            }
                        }
                        else if (isInternalQuery) {
                            srp.setDateColumnIndexes((Vector)prop.get("date_column_indexes"));
                		}
						ColumnData group_column=null;
						ArrayList cnt=null, sum=null, avg=null, min=null, max=null;
						if(prop.getProperty("SQL_QUERY")== null){
							group_column = ReportUtil.getGroupColumn(query, rsm);
							}
						if (req!=null) {
							cnt = this.getSummaryColumn(req, "qcount", rsm);
							sum = this.getSummaryColumn(req, "qsum", rsm);
							avg = this.getSummaryColumn(req, "qavg", rsm);
							min = this.getSummaryColumn(req, "qmin", rsm);
							max = this.getSummaryColumn(req, "qmax", rsm);
						}
						if (cnt != null || sum != null || avg != null || min != null || max != null) {
							srp.removeEmptyColumn(false);
						}
						srp.addFields(rsm, group_column, locale.getLanguage());
						String address=bnd.getString("sdp.reports.customreport.generatedby") + " ";
                        address+= ReportUtil.getInstance().getUserName(userId);
						if (!fromCustomSchedule) {
							srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address, false,locale, false);
						}
						if (group_column != null) {
							srp.addGroupColumn(group_column, ReportUtil.getInstance().getSQLColumnDetails(rsm, group_column),cnt, sum, avg, min, max);
							srp.addPageHeader(rsm, group_column, false);
						} else {
                            srp.addPageHeader(rsm, null, true);
                        }
						srp.addDetails(rsm, group_column, null);
						String noDataMessage= ReportUtil.getInstance().getNoDataMessage();
						srp.addNoDataMessage(noDataMessage);
						JasperDesign jd = srp.getDesign();
                        JasperCompileManager.compileReportToFile(jd, jasper_file);                    }
					virtualizer = getVirtualizer();
					map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
                    print = ReportStabilityUtil.getInstance().fillReport(userId,jasper_file, map, null,
							new CustomDataSource(rs));
				} catch (Exception e) {
					e.printStackTrace();
					if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
					throw e;
				}
			}
			finally {
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
			noOfPagesForQ = print.getPages().size();
			ReportUtil.getInstance().setUserReportProperties(userId + "_noOfPagesForQ",new Long(noOfPagesForQ));


            Boolean fromListViewExport = (prop.containsKey("from_listview_export"))? (Boolean)prop.get("from_listview_export") : Boolean.FALSE;

			
			JRExporter exporter = null;

            boolean isCSVXLS = false;
            if(print == null){
                throw new Exception("Unable to generate html file!!!");
            }
            exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);

            if("true".equals(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString())){
                if (prop.getProperty("module")==null && isCSVXLS) {
                    JROriginExporterFilter ex = new JROriginExporterFilter();
                    ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
                    exporter.setParameter(JRExporterParameter.FILTER, ex);
                }
            }

			if (prop.getProperty("EXPORT_ALL_PAGES")==null && req!=null) {
                if(noOfPagesForQ>0){
                    exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                }
			}
			exporter.exportReport();
            if (req!=null && prop.getProperty("EXPORT_ALL_PAGES")==null && !"print_preview".equals(req.getParameter("module"))) {
				ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (req != null) {
                req.setAttribute("error", e.getMessage());
            }
			throw e;
		} finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
				map.remove(JRParameter.REPORT_VIRTUALIZER);
			}
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
		}
        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Query Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().fillDate(query);
        log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
        logger.log(Level.FINE, "Report Query: {0}"  , log_query);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }
		return byteArrayOutputStream;
	}


    private void addInFile(boolean isSucceed, Long reportId, String reportTitle, String old_query, String report_query, String helpdeskQuery) throws Exception {
        
        String fileName = isSucceed ? "SucceedQuery.html" : "FailedQuery.html";
        File file = new File(logFolderPath + File.separator + fileName);
        // This is whole megabytes, rounded down. A file of 5.9 MB counts as 5 and is kept;
        // deletion starts at 6 MB. A missing file has length 0.
        int fileLength = (int)(file.length() / (1024 * 1024));
        if (fileLength > 5) {
            
            // After deletion, fileExists below is false, so a new file with a header is started.
            // Ids already held in the in-memory lists are not removed.
            file.delete();
        }
        // The id lists must already be set by loadSuccessAndFailedReportIds. The id is recorded,
        // and the query stored, before the file write, so a failed write does not undo them.
        if (isSucceed) {
            this.succeedQueryReportId.add(reportId);
            if (report_query != null) {
                this.updateReportQuery(reportId, report_query);
            }
        }
        else {
            this.failedQueryReportId.add(reportId);
        }
        // This is checked after the possible delete, so a file that was just removed gets a fresh
        // header.
        final boolean fileExists = file.exists();
        FileWriter writer = null;
        try {
            final String helpdeskName = MDHSettings.getInstance().getHelpdeskDetails().get(MDHThreadLocal.getHelpdesk());
            if (!fileExists) {
                writer = new FileWriter(file);
                final String title = isSucceed ? "Succeeded Queries" : "Failed Queries";
                // The header and the first row are written together. "</table>" is kept on its own
                // line because later appends search for it.
                final String html = "<html><head><title>" + file.getName() + "</title></head><body><center><h2>" + title + "</h2></center>\n<table border ='1'>\n<tr><th>\n" + "Report ID" + "</th><th>" + "Report Title" + "</th><th>" + "Portal Name" + "</th><th>" + "Old Query" + "</th><th>" + "Updated Query" + "</th><th>" + "Helpdesk Query" + "</th><th>" + "Time" + "</th></tr>\n" + this.getHTMLEntry(reportId, reportTitle, old_query, report_query, helpdeskQuery, helpdeskName) + "</table>\n" + "</body>\n" + "</html>";
                writer.write(html);
            }
            else {
                final BufferedReader reader = new BufferedReader(new FileReader(file));
                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The new row goes in just before the closing "</table>" line, so rows stay
                    // inside the table. If that line is missing, the file is written back with no
                    // entry added.
                    if ("</table>".equals(line)) {
                        builder.append(this.getHTMLEntry(reportId, reportTitle, old_query, report_query, helpdeskQuery, helpdeskName));
                    }
                    builder.append(line).append("\n");
                }
                // The writer truncates the file, so it is opened only after the whole file has
                // been read into the builder.
                writer = new FileWriter(file, false);
                writer.write(builder.toString());
                reader.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Exception occured while adding HTML entry");
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (final Exception e2) {
                    e2.printStackTrace();
                    CoreReportDesigner.logger.log(Level.INFO, "Exception occured while closing file");
                }
            }
        }
    }
    
    private String getHTMLEntry(final Long reportId, final String reportTitle, final String old_query, final String report_query, final String helpdeskQuery, final String helpdeskName) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // loadFromHTMLFile depends on this layout: the row opens with a line that is exactly
        // "<tr>", and the unescaped report id comes next as "<td>id</td>" on its own line. Keep
        // both when changing the markup.
        return "<tr>\n<td>" + reportId + "</td>\n<td>" + this.escapeHTML(reportTitle) + "</td>\n<td>" + this.escapeHTML(helpdeskName) + "</td>\n<td>" + this.escapeHTML(old_query) + "</td>\n<td>" + this.escapeHTML(report_query) + "</td>\n<td>" + this.escapeHTML(helpdeskQuery) + "</td>\n<td>" + this.getCurrentTimeStamp() + "</td>\n" + "</tr>\n";
    }
    
    private String escapeHTML(final String value) {
        // Null is written as the text "null". Example: "a<b" becomes "a&lt;b".
        if (value == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private void loadSuccessAndFailedReportIds() throws Exception {
        try {
            // Each list is read from its file only once per instance. After that, addInFile keeps
            // the in-memory list in step with the file.
            if (this.succeedQueryReportId == null) {
                this.succeedQueryReportId = this.loadFromHTMLFile(new File(this.logFolderPath + File.separator + "SucceedQuery.html"));
            }
            if (this.failedQueryReportId == null) {
                this.failedQueryReportId = this.loadFromHTMLFile(new File(this.logFolderPath + File.separator + "FailedQuery.html"));
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Exception occured while loading IDs from HTML file");
            throw e;
        }
    }
    
    private LinkedList<Long> loadFromHTMLFile(final File file) throws Exception {
        final LinkedList<Long> reportIdList = new LinkedList<Long>();
        // A missing file gives an empty list, never null.
        if (!file.exists()) {
            return reportIdList;
        }
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        while (line != null) {
            if ("<tr>".equals(line)) {
                // The first cell of each row holds the report id
                line = reader.readLine();
                if (line.startsWith("<td>")) {
                    // The first cell of a data row is written as "<td>42</td>", so cutting the
                    // first 4 and the last 5 characters leaves "42". A first cell that is not a
                    // number throws NumberFormatException, which loadSuccessAndFailedReportIds
                    // logs and rethrows.
                    final String id = line.substring(4, line.length() - 5);
                    reportIdList.add(Long.parseLong(id));
                }
                // The next line has already been read, so the loop skips another read and checks
                // that line again. The header row starts with "<tr><th>", which never equals
                // "<tr>", so it is never read as a data row.
                continue;
            }
            line = reader.readLine();
        }
        reader.close();
        return reportIdList;
    }
    
    private void updateReportQuery(final Long reportId, final String query) throws Exception {
        final Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL);
        final DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
        final Row row = dataObject.getRow("CustomReportQuery", (Criteria)null);
        if (row != null) {
            final String[] columnNames = { "REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL" };
            for (int rowIter = 0; rowIter < columnNames.length; ++rowIter) {
                // Only the query columns that already hold a value are overwritten, so a report
                // keeps only the database variants it already had.
                if (row.get(columnNames[rowIter]) != null) {
                    row.set(columnNames[rowIter], query);
                }
            }
            dataObject.updateRow(row);
        }
        // This runs even when no row matched the report id.
        MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
    }
    
    /**
     * Returns "" when the user has no "Restrict site access" role.
     */
    private String getSiteCriteria(final String query) throws Exception {
        String criteria = "";
        try {
            final boolean isSiteRestricted = ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", this.userId);
            if (isSiteRestricted) {
                final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(this.userId);
                final List restrictedSites = new ArrayList();
                // Site ids are collected as strings. The list's toString gives "[1, 2]", and the
                // substring below turns that into "1, 2".
                for (final Iterator it = siteDetails.keySet().iterator(); it.hasNext(); restrictedSites.add(it.next().toString())) {}
                criteria = " WHERE ";
                // The clause is joined with AND if the query already contains " where " (any case,
                // with spaces on both sides); otherwise it opens with WHERE. Example: " AND
                // ResourceLocation.SITEID IN (1, 2)".
                if (query.toLowerCase().indexOf(" where ") >= 0) {
                    criteria = " AND ";
                }
                final boolean isUnassignSiteIncluded = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", this.userId);
                if (isUnassignSiteIncluded) {
                    criteria = criteria + " (ResourceLocation.SITEID IS NULL";
                    criteria = criteria + " OR ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + "))";
                }
                else {
                    criteria = criteria + " ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + ")";
                }
            }
        }
        catch (final Exception exp) {
            exp.printStackTrace();
        }
        return criteria;
    }
    
    private int getJoinType(final String joinType) throws Exception {
        int type = 2;
        // Only "LEFT" and "INNER" are accepted. They are matched case-sensitively after trimming.
        // Null or any other value throws.
        if (joinType != null && "LEFT".equals(joinType.trim())) {
            type = 1;
        }
        else {
            if (joinType == null || !"INNER".equals(joinType.trim())) {
                throw new Exception("Specified join not applicable !!!");
            }
            type = 2;
        }
        return type;
    }
    
    /**
     * Null input gives an empty list, never null.
     */
    private ArrayList convert2Array(final Long[] str) {
        ArrayList v = new ArrayList();
        if (str != null) {
            final int len = str.length;
            v = new ArrayList(len);
            for (int i = 0; i < len; ++i) {
                v.add(str[i]);
            }
        }
        return v;
    }
    
    private ArrayList getCriteriaColumnIds() {
        final ArrayList v = new ArrayList();
        CriteriaDetails cd = null;
        final ArrayList criteriaDetails = this.getCriteriaDetails();
        if (criteriaDetails != null) {
            for (int i = 0; i < criteriaDetails.size(); ++i) {
                cd = (CriteriaDetails)criteriaDetails.get(i);
                v.add(cd.columnID);
            }
        }
        return v;
    }
    
    /**
     * This changes v in place and returns the same list.
     */
    private ArrayList append(final ArrayList v, final ArrayList it) {
        for (int i = 0; i < it.size(); ++i) {
            v.add(it.get(i));
        }
        return v;
    }
    
    private String getCurrentTimeStamp() {
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
    
    private String getTrimmedLogMessage(final StringBuffer logBuffer) {
        String message = null;
        try {
            // The message is cut to the first 3500 characters. If an exception occurs, null is
            // returned.
            if (logBuffer.length() > 3500) {
                message = logBuffer.substring(0, 3500);
            }
            else {
                message = logBuffer.toString();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Original Message is {0}", logBuffer);
        }
        return message;
    }
    
    protected String getSelectedModuleName() throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
        final Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        final Criteria cri = new Criteria(column, this.getModuleID(), QueryConstants.EQUAL);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules")) {
            final Iterator it = dObject.getRows("Report_Modules");
            // Only the first matching row is used. Returns null when the module does not exist.
            if (it.hasNext()) {
                final Row userRow = (Row)it.next();
                return (String)userRow.get("MODULE_NAME");
            }
        }
        return null;
    }
    
    public String generateChartForWidget(final HttpServletRequest request, final Properties prop) throws Exception {
        Locale locale = null;
        // Without a request, the locale comes from the user id.
        if (request != null) {
            locale = ResourcesUtil.getInstance().getLocale(request);
        }
        else {
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(this.userId));
        }
        String report_query = null;
        String chart_query = null;
        final long module_id = this.getModuleID();
        final Hashtable qry = this.getQuery(locale, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
        report_query = (String)qry.get("report_query");
        // Queries are stored under keys built from the user id, so each user's latest query
        // replaces the previous one.
        ReportUtil.getInstance().setUserReportProperties(this.userId + "_query", report_query);
        chart_query = (String)qry.get("chart_query");
        if (chart_query != null) {
            ReportUtil.getInstance().setUserReportProperties(this.userId + "_chart_query", chart_query);
        }
        final HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
        Hashtable graph_dt = null;
        final Map map = new LinkedHashMap();
        map.put("title", this.getReportTitle());
        final Long dateFilterColumn = this.getDateFilterColumn();
        final String preDateFilterType = this.getPreDateFilterType();
        if (dateFilterColumn != null && "predefined".equals(preDateFilterType)) {
            String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(this.getDateFilterType()));
            // Example: "Last Week" becomes "last_week". Index 0 of the result is the from date and
            // index 1 is the to date.
            filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
            final ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
            map.put("fromdate", ht.get(0));
            map.put("todate", ht.get(1));
            if (chart_query != null) {
                chart_query = this.replaceDate(chart_query, ht);
            }
        }
        final String out_file = prop.getProperty("report_file");
        final HashMap chartProperties = this.getChartProperties();
        // The chart is built only when the report has chart properties. Otherwise only out_file is
        // returned.
        if (chartProperties != null && chartProperties.size() > 0) {
            Connection conn = null;
            ResultSet rs = null;
            try {
                conn = DBUtilities.getInstance().getConnection("Generate report");
                final Integer level = (Integer)ReportUtil.getInstance().getUserReportProperties(this.userId + "_report_complexity_level");
                rs = ReportUtil.executeReportQuery(chart_query, conn);
                prop.setProperty("IS_WIDGET_CHART", "true");
                // A width or height that is not a number is skipped with only a printed trace.
                // Valid values are stored after going through Long.
                if (request.getParameter("widget_width") != null) {
                    try {
                        final Long widgetWidth = new Long(request.getParameter("widget_width"));
                        prop.setProperty("WIDGET_WIDTH", String.valueOf(widgetWidth));
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (request.getParameter("widget_height") != null) {
                    try {
                        final Long widgetHeight = new Long(request.getParameter("widget_height"));
                        prop.setProperty("WIDGET_HEIGHT", String.valueOf(widgetHeight));
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
                String reportId = null;
                if ("true".equals(request.getParameter("isFusionChart"))) {
                    prop.setProperty("isFusionChart", "true");
                }
                else {
                    String chart_file = SDDataManager.getInstance().getRootDir() + "inlineimages";
                    reportId = prop.getProperty("reportId");
                    if (!new File(chart_file + File.separator + "dashimg").isDirectory()) {
                        new File(chart_file + File.separator + "dashimg").mkdirs();
                    }
                    if (!new File(chart_file + File.separator + "dashimg" + File.separator + this.userId).isDirectory()) {
                        final File userDir = new File(chart_file + File.separator + "dashimg" + File.separator + this.userId);
                        userDir.mkdirs();
                        // The user directory and the image are removed only when the JVM exits.
                        // The image is overwritten on each call.
                        userDir.deleteOnExit();
                    }
                    // A reportId property that is missing or not numeric throws here. The image
                    // path is inlineimages/dashimg/<userId>/<reportId>.png under the root dir.
                    chart_file = chart_file + File.separator + "dashimg" + File.separator + this.userId + File.separator + Long.parseLong(reportId) + ".png";
                    final File chartImage = new File(chart_file);
                    chartImage.deleteOnExit();
                    prop.setProperty("CHART_FILE_NAME", chart_file);
                }
                graph_dt = this.generateChart(rs, colDetails, prop, false, locale);
                if (graph_dt != null) {
                    if (prop.containsKey("isFusionChart")) {
                        request.setAttribute("fusionData", graph_dt.get("fusionData"));
                        // A fusion chart has no image file. Its data goes to the request, and the
                        // method returns null instead of out_file.
                        return null;
                    }
                    final String chart_file_name = "/inlineimages/dashimg/" + this.userId + "/" + reportId + ".png";
                    // The millisecond suffix makes the URL differ on every call, so the browser
                    // fetches the regenerated image.
                    request.setAttribute("report_image", chart_file_name + "?" + System.currentTimeMillis());
                    request.setAttribute("tooltip", (String)graph_dt.get("htmlToolTip"));
                }
            }
            finally {
				// The result set and connection are closed even when chart building throws.
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(conn);
            }
        }
        return out_file;
    }
    
    private void populateWidgetPropertiesForChart(final Properties reportProperties, final HashMap chartProperties) {
        try {
            final String isWidgetChart = reportProperties.getProperty("IS_WIDGET_CHART");
            if (isWidgetChart != null) {
                chartProperties.put("IS_WIDGET_CHART", Boolean.valueOf(isWidgetChart));
            }
            final String widgetWidthStr = reportProperties.getProperty("WIDGET_WIDTH");
            final String widgetHeightStr = reportProperties.getProperty("WIDGET_HEIGHT");
            // Width and height are copied only as a pair. A value that is not an integer throws,
            // which is caught, and keys set before it stay in the map.
            if (widgetWidthStr != null && widgetHeightStr != null) {
                chartProperties.put("WIDGET_WIDTH", new Integer(reportProperties.getProperty("WIDGET_WIDTH")));
                chartProperties.put("WIDGET_HEIGHT", new Integer(reportProperties.getProperty("WIDGET_HEIGHT")));
            }
            final String chartPath = reportProperties.getProperty("CHART_FILE_NAME");
            if (chartPath != null) {
                chartProperties.put("graph", chartPath);
            }
            if (reportProperties.containsKey("isFusionChart")) {
                // This is stored as the string "true", while IS_WIDGET_CHART is stored as a
                // Boolean.
                chartProperties.put("isFusionChart", "true");
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static JRVirtualizer getVirtualizer() throws Exception {
        final String useReportPerformanceFix = GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix", "Report");
        JRVirtualizer virtualizer = null;
        // "true" selects the gzip virtualizer, which compresses pages in memory. Any other value
        // pages out to files under the root "reports" directory. In both cases 100 pages are kept
        // in memory.
        if (useReportPerformanceFix.equals("true")) {
            virtualizer = new JRGzipVirtualizer(100);
        }
        else {
            virtualizer = new JRFileVirtualizer(100, SDDataManager.getInstance().getRootDir() + "reports");
        }
        return virtualizer;
    }
    
    private Column getCoalesceFunction(final TableColumn tc, final boolean isNumericColumn, final String summary_by, final String def_value) throws Exception {
        Column col = null;
        try {
            if (isNumericColumn) {
                // Numeric values are cast to NCHAR(30) and right-trimmed, so COALESCE combines
                // text with the string default.
                col = Column.createFunction("CAST", new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), new Function.ReservedParameter("NCHAR(30)") });
                col = Column.createFunction("RTRIM", new Object[] { col });
                col = Column.createFunction("COALESCE", new Object[] { col, def_value });
                if (summary_by != null) {
                    // The summary function wraps the COALESCE, so nulls are replaced by the
                    // default before summarising.
                    col = Column.createFunction(summary_by, new Object[] { col });
                }
                col.setType(Types.JAVA_OBJECT);
                col.setColumnAlias(tc.displayName);
            }
            else {
                col = Column.createFunction("COALESCE", new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), def_value });
                if (summary_by != null) {
                    col = Column.createFunction(summary_by, new Object[] { col });
                }
                col.setType(Types.JAVA_OBJECT);
                col.setColumnAlias(tc.displayName);
            }
            return col;
        }
        catch (final Exception ex) {
            CoreReportDesigner.logger.log(Level.INFO, "Exception is getting while construting the coalesce funtion {0}", ex);
            throw ex;
        }
    }
    
    private Long getParentModuleId(final Long moduleId) throws Exception {
        final Criteria crit1 = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        final Row reportRow = DataAccessUtil.getInstance().get("Report_Modules", crit1).getRow("Report_Modules");
        Long parentId = null;
        // Returns null when the module row is missing or has no parent.
        if (reportRow != null) {
            parentId = (Long)reportRow.get("PARENT_ID");
        }
        return parentId;
    }
    
    public void setDataSources(final Map map, final Long[] subReportIds, final Long moduleID) throws Exception {
        if (subReportIds != null) {
            final long reportId = this.getReportId(null, moduleID);
            for (int i = 0; i < subReportIds.length; ++i) {
                final long subreportId = subReportIds[i];
                final JRDataSource subDataSource = ReportUtil.getInstance().getCustomDataSource(reportId, subreportId, (HashMap)map);
                if (subDataSource != null) {
                    // Each sub report's source is stored under "subdatasource_<id>". Sub reports
                    // with no data source get no key, and a null array leaves the map unchanged.
                    map.put("subdatasource_" + subreportId, subDataSource);
                }
            }
        }
    }
    
    /**
     * Grouping columns are read in ascending GROUP_ORDER. Example: two columns [7, 9] become [7,
     * 9, -1, -1, -1]. More than five are kept as they are. If no grouping rows exist, the group
     * columns are left unchanged.
     */
    private void setMetricsReportGrouping(final Long reportId) throws Exception {
        final SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Grouping", "REPORTID");
        final Column column1 = new Column("CustomReport_Grouping", "REPORTID");
        final Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Grouping", "*"));
        sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));
        final DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Grouping")) {
            final ArrayList groupCols = new ArrayList(5);
            final Iterator<Row> groupIter = dObject.getRows("CustomReport_Grouping");
            int i = 0;
            while (groupIter.hasNext()) {
                final Row groupRow = groupIter.next();
                final Long columnId = (Long)groupRow.get("COLUMN_ID");
                groupCols.add(columnId);
            }
            // Pad to five grouping levels with -1
            for (int j = groupCols.size(); j < 5; ++j) {
                groupCols.add(new Long(-1L));
            }
            this.setMetricsGroupColumns(groupCols);
        }
    }
}
