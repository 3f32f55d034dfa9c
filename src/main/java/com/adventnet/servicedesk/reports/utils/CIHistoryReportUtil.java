/*
 * Builds a configuration-item history report with JasperReports, exports it to a byte stream, and
 * saves or reloads the report's settings. Settings are not kept in fields but in ReportUtil's
 * per-user property store, under keys made of the user id plus a suffix such as "_moduleID", so
 * every instance built with the same user id reads and writes the same values. fetchAllData loads
 * a saved report's rows into that store, and generateReport reads them back. generateReport loads
 * the main query and sub-queries from CIQueryReport and CISubQueryReport, localizes them and
 * adapts them to the database, then reads their column metadata. It then builds a design through
 * QuerySummaryReport, compiles it to a per-user .jasper file, fills it over a pooled connection
 * and exports it. addNew writes the stored settings back as CustomReport_Details, filter,
 * date-filter and mapping rows, first deleting the earlier copy when an existing report is being
 * edited.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.io.IOUtils;

/**
 * Each instance carries only a user id and a flag; all other report settings live per user in
 * ReportUtil, so the setters or fetchAllData must run before generateReport or addNew read them.
 */
public class CIHistoryReportUtil {

	private Long userId                                      = null;
	/**
	 * Static, so one value is shared by every instance and every user: the page count of whichever
	 * report was filled last, set to 0 when that fill produced no pages.
	 */
	private static int noOfPagesForQ                       = 0;
	private boolean fresh_report                             = false;
	private static Logger logger = Logger.getLogger(CIHistoryReportUtil.class.getName());

	/**
	 * The user id is the prefix of every key this instance writes, so two instances created with
	 * the same id see each other's settings.
	 */
	public CIHistoryReportUtil(Long userId) {
		this.userId = userId;
	}


	/**
	 * @return Returns the no of Pages for the generated query.
	 */

	public static int getQNumberOfPages() {
		// Returns the count left by the most recent generateReport call of any instance, not
		// necessarily one made through this object.
		return noOfPagesForQ;
	}

	public void setDateFilterColumn(Long dateFilterColumn) throws Exception {
		// The key is the user id followed by the suffix, e.g. user 5 writes "5_dateFilterColumn";
		// getDateFilterColumn reads the same key, and a non-null value turns on the date range in
		// generateReport and addReportCriteria.
		ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterColumn", dateFilterColumn);
	}

	public void setPreDateFilterType(String preDateFilterType) throws Exception{
		// Holds "predefined" or, once fetchAllData has run, "customized"; generateReport and
		// addNew take the predefined path only on the exact text "predefined".
		ReportUtil.getInstance().setUserReportProperties(userId+"_preDateFilterType", preDateFilterType);
	}

	public void setDateFilterType(String dateFilterType) throws Exception{
		// For predefined filters this is the numeric time-choice id as text; generateReport and
		// addNew parse it with new Long, so non-numeric text makes them throw
		// NumberFormatException.
		ReportUtil.getInstance().setUserReportProperties(userId+"_dateFilterType", dateFilterType);
	}
	public void setPreFromDate(String preFromDate) throws Exception{
		// Start of a custom range, as text that ReportUtil.getDateLongValue accepts; used only
		// when the filter type is not "predefined".
		ReportUtil.getInstance().setUserReportProperties(userId+"_preFromDate", preFromDate);
	}
	public void setPreToDate(String preToDate) throws Exception{
		// End of a custom range; generateReport and addNew pass it to getDateLongValue with
		// "DayEnd", so the whole of that day is included.
		ReportUtil.getInstance().setUserReportProperties(userId+"_preToDate", preToDate);
	}

	/**
	 * @param historyReportId The historyReportId to set.
	 */
	public void setHistoryReport(Long historyReportId) throws Exception{
		// Id of the CIQueryReport row whose main query and sub-queries generateReport runs;
		// fetchAllData stores the QUERYID mapped to the report here.
		ReportUtil.getInstance().setUserReportProperties(userId+"_historyReportId",historyReportId);
	}


	public void setFreshReport(boolean fresh_report) {
		this.fresh_report=fresh_report;
	}


	/**
	 * @return Returns the history report Id.
	 */
	public Long getHistoryReportId() {
		// Null until setHistoryReport or fetchAllData has stored a value for this user id.
		return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_historyReportId");
	}

	public String getReportTitle() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportTitle");
	}

	/**
	 * @param moduleID The moduleID to set.
	 */
	public void setModuleID(Long moduleID) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_moduleID",moduleID);
	}

	/**
	 * @return Returns the preDateFilterType.
	 */
	public String getPreDateFilterType() {
		// Same key that setPreDateFilterType and fetchAllData write.
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preDateFilterType");
	}

	/**
	 * @return Returns the dateFilterType.
	 */
	public String getDateFilterType() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterType");
	}

	/**
	 * @return Returns the preFromDate.
	 */
	public String getPreFromDate() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preFromDate");
	}

	/**
	 * @return Returns the preToDate.
	 */
	public String getPreToDate() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_preToDate");
	}

	/**
	 * @return Returns the dateFilterColumn.
	 */
	public Long getDateFilterColumn(){
		// A null result means the report has no date filter; a value of -1 keeps the date range
		// out of the query in addReportCriteria.
		return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_dateFilterColumn");
	}

	/**
	 * @param reportTitle The reportTitle to set.
	 */
	public void setReportTitle(String reportTitle,HttpServletRequest req) throws Exception{
		// The locale comes from the request when there is one, otherwise from the user id, so
		// callers without a request, such as fetchAllData, still get the user's language.
		Locale locale = null;
		if(req != null){
			 locale = ResourcesUtil.getInstance().getLocale(req);
		}else{
			 locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// The title is tried as a resource key; when the lookup throws, the given text is stored
		// unchanged, so a plain title passes straight through.
		try{
			reportTitle = bnd.getString(reportTitle);
		}catch(Exception e){
			//do nothing
		}
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportTitle", reportTitle);
	}
	/**
	 * @param reportType The reportType to set.
	 */
	public void setReportType(String reportType) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportType",reportType);
	}


		/**
	 * @param reportDesc The reportDesc to set.
	 */
	public void setReportDesc(String reportDesc) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportDesc", reportDesc);
	}

	/**
	 * @return Returns the reportDesc.
	 */
	public String getReportDesc() {
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportDesc");
	}

	/**
	 * @param folderId The folderId to set.
	 */
	public void setFolderId(Long folderId) throws Exception {
		ReportUtil.getInstance().setUserReportProperties(userId+"_folderId", folderId);
	}

	/**
	 * @return Returns the folderId
	 */
	public Long getFolderId() {
		return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_folderId");
	}

	/**
	 * @param visibility The report visibility to set.
	 */
	public void setReportVisibility(String visibility) throws Exception{
		// Stored as the text "public" or "private"; addNew turns only "public" into IS_PUBLIC
		// true.
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportVisibility", visibility);
	}

	/**
	 * @return Returns the report visibility, "public" if not set.
	 */
	public String getReportVisibility(){
		// A visibility that was never set counts as public, so addNew saves such a report with
		// IS_PUBLIC true.
		String visibility = (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportVisibility");
		if(visibility == null){
			visibility = "public";
		}
		return visibility;
	}

	private CoreReportDesigner getDesignerObject(Long userId,HttpServletRequest req) throws Exception{
		// Pass-through to ReportUtil with the user id and request the caller supplies, which may
		// differ from this instance's user id.
		return ReportUtil.getInstance().getDesignerObject(userId,req);
	}


	/**
	 * @return Returns the moduleID
	 */
	public Long getModuleID(){
		return (Long) ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
	}


	/**
	 * @param criteriaDetails The criteriaDetails to set.
	 */
	public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_criteriaDetails", criteriaDetails);
	}

	/**
	 * @return Returns the criteriaDetails.
	 */
	public ArrayList getCriteriaDetails() {
		return (ArrayList) ReportUtil.getInstance().getUserReportProperties(userId+"_criteriaDetails");
	}


	/**
	 * @param reportName The reportName to set.
	 */
	public void setReportName(String reportName) throws Exception{
		ReportUtil.getInstance().setUserReportProperties(userId+"_reportName",reportName);
	}


	/**
	 * @return Returns the reportName.
	 */
	public String getReportName(){
		return (String) ReportUtil.getInstance().getUserReportProperties(userId+"_reportName");
	}

	/**
	 * Loads a saved report for editing: the user's stored settings are cleared first so nothing
	 * from an earlier report survives, then refilled from the report_id request parameter.
	 * clearUserProperties and getDesignerObject use the userId argument while fetchAllData stores
	 * under this instance's user id, so the two must match. The module id that fetchAllData stored
	 * is read back to list that module's display columns, which go on the request as
	 * "display_columns". Always returns an empty string.
	 */
	public String editReport(HttpServletRequest req,Long userId,Locale locale) throws Exception{
		ReportUtil rutil      = ReportUtil.getInstance();
		rutil.clearUserProperties(userId);
		CoreReportDesigner crd = getDesignerObject(userId,req);
		fetchAllData(req.getParameter("report_id"),locale);
		crd.getReportType();
		DataObject dObj         = rutil.getAvailableModuleDisplayColumns(getModuleID(),locale);
		req.setAttribute("display_columns",dObj.getRows("ReportColumnDetails"));
		// Stored under "_reportId", where addNew looks for it to replace this report instead of
		// adding a new one; a missing or non-numeric report_id throws NumberFormatException here,
		// after the settings have already been loaded.
		rutil.setUserReportProperties(userId+"_reportId", new Long(req.getParameter("report_id")));
		return "";
	}


	/**
	 * This method will return you the byte array of the generated report file.
	 *
	 * @param request HttpServletRequest object.
	 * @param prop Properties object containing the appropriate report properties
	 *
	 * The Report Properties are stored as key-value pairs. Available properties :
	 * reportId : The reportId of the persisted report settings, required to get the column details, QueryReportConfiguration details etc.
	 *
	 * @param loc indicatres the locale of preference
	 *
	 */

	public ByteArrayOutputStream generateCompiledReport(HttpServletRequest request,Properties prop, java.util.Locale loc) throws Exception{


		// Starts empty; without a reportId property this empty stream is returned closed, and
		// closing a ByteArrayOutputStream does not stop it being read.
		java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();


		if(prop.getProperty("reportId") != null){
			// The saved settings must be in the per-user store first, because generateReport takes
			// everything except the export options from there.
			this.fetchAllData(prop.getProperty("reportId"),loc);
			byteArrayOutputStream = this.generateReport(request,prop);
		}else{

			byteArrayOutputStream.close();


		}

		return byteArrayOutputStream;
	}

	/**
	 * This method will fetch the data depending on the reportId.
	 * @throws Exception
	 */

	private void fetchAllData(String reportId,java.util.Locale loc) throws Exception{
		// Querying CustomReport table.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));

		// Both joins are left joins on REPORTID, so a report without a date filter or without a
		// query mapping still returns its CustomReport_Details row.
		String [] bs1={"REPORTID"};
		String[] rf1={"REPORTID"};
		Join join1 = new Join("CustomReport_Details","CIQueryReport_DateFilter", bs1,rf1, Join.LEFT_JOIN);
		sql.addJoin(join1);

		String [] bs2={"REPORTID"};
		String[] rf2={"REPORTID"};
		Join join2 = new Join("CustomReport_Details","QueryReportMapping", bs2,rf2, Join.LEFT_JOIN);
		sql.addJoin(join2);

		sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		sql.addSelectColumn(Column.getColumn("QueryReportMapping", "*"));
		sql.addSelectColumn(Column.getColumn("CIQueryReport_DateFilter", "*"));

		Column column1 = Column.getColumn("CustomReport_Details", "REPORTID");
		// One report id selects at most one row per table; the id is compared as the string given.
		Criteria cri = new Criteria(column1, reportId, QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Only the first row of each table is used; a table absent from the result leaves the
		// values already stored for that part of the settings untouched.
		if(dObject.containsTable("CustomReport_Details")) {
			Iterator it = dObject.getRows("CustomReport_Details");
			if(it.hasNext()) {
				Row userRow = (Row) it.next();
				SDResourceBundle bnd = new SDResourceBundle(loc);
				String reporttitle = (String) userRow.get("REPORT_TITLE");
				reporttitle = StringUtil.getInstance().replaceVulnarableChar(reporttitle);
				String reportname = (String) userRow.get("REPORT_NAME");
				reportname = StringUtil.getInstance().replaceVulnarableChar(reportname);
				// Both names are tried as resource keys inside one try, so if the title lookup
				// throws the name is never looked up and both keep their stored text.
				try{
					reporttitle = bnd.getString(reporttitle);
					reportname = bnd.getString(reportname);
				}catch(Exception e){
					//do nothing
				}

				// No request is passed, so setReportTitle picks the user's own locale and tries
				// the title as a key once more before storing it.
				setReportTitle(reporttitle,null);
				setReportName(reportname);
				setFolderId((Long)userRow.get("FOLDER_ID"));
				setModuleID((Long)userRow.get("MODULE_ID"));
				setReportDesc((String)userRow.get("REPORT_DESC"));
				// IS_PUBLIC is compared through toString, so a Boolean true and the text "true"
				// both mark the report public; any other value makes it private.
				if("true".equals(userRow.get("IS_PUBLIC").toString())){
					setReportVisibility("public");
				}else{
					setReportVisibility("private");
				}
			}
		}

		if(dObject.containsTable("CIQueryReport_DateFilter")) {
			Iterator it = dObject.getRows("CIQueryReport_DateFilter");
			if(it.hasNext()) {
				Row userRow = (Row) it.next();
				// COLUMN_ID becomes the date filter column, which is what switches the date range
				// on in generateReport.
				setDateFilterColumn((Long)userRow.get("COLUMN_ID"));
				setPreDateFilterType((String)userRow.get("DATEFILTERTYPE"));
				if(userRow.get("TIME_CHOICE") != null){
					// TIME_CHOICE is kept as text so getDateFilterType can later be parsed back
					// with new Long.
					setDateFilterType(userRow.get("TIME_CHOICE").toString());
					setPreDateFilterType(userRow.get("DATEFILTERTYPE").toString());
				}
				// Any filter type other than "predefined", null included, is normalized to
				// "customized", and FROM_DATE and TO_DATE must then both be present because they
				// are read through toString.
				if(!"predefined".equals(getPreDateFilterType())){
					setPreDateFilterType("customized");
					setPreFromDate(userRow.get("FROM_DATE").toString());
					setPreToDate(userRow.get("TO_DATE").toString());

				}
			}
		}


		if(dObject.containsTable("QueryReportMapping")) {
			Iterator it = dObject.getRows("QueryReportMapping");
			if(it.hasNext()) {
				Row userRow = (Row) it.next();
				// The mapped QUERYID becomes the history report id that generateReport loads.
				setHistoryReport((Long)userRow.get("QUERYID"));
			}

		}
		if(reportId!=null){
			// Criteria are loaded last through ReportUtil by the numeric report id; Long.valueOf
			// throws NumberFormatException for a non-numeric id.
			setCriteriaDetails(ReportUtil.getInstance().getCriteriaFrom(userId,Long.valueOf(reportId),loc));
		}
	}

	/**
	 * Fills and exports the report described by the per-user store and returns the export in the
	 * stream. From prop only reportId, EXPORT_ALL_PAGES, logo and report_type are read; the
	 * request, when present, decides the locale, the print-preview file name, whether only the
	 * first page is exported and whether the fill is kept as the user's preview. On failure the
	 * message goes on the request as "error" and the exception is rethrown; the stream is closed
	 * in every case, which does not stop its bytes being read.
	 */
	public ByteArrayOutputStream generateReport(HttpServletRequest req,Properties prop) throws Exception{
		java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
		String toReturn = "";
		long startTime = System.currentTimeMillis();
		StringBuffer logBuffer = new StringBuffer();
		Locale locale =null;
		if(req != null ){
			locale = ResourcesUtil.getInstance().getLocale(req);
		}else{
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}
		SDResourceBundle bnd = new SDResourceBundle(locale);
    	// getQueryReportDetails returns null when its result has no CIQueryReport table, in which
    	// case the next use of qr throws NullPointerException.
    	Long historyReportId = getHistoryReportId();
    	QueryReport qr = null;
    	ArrayList sub_qry=null;
		qr = getQueryReportDetails(historyReportId);
		sub_qry = getSubQueryReportDetails(historyReportId);

		// The main query may contain the key text sdp.inventory.ci.history, which is swapped for
		// its translation before the query runs.
		qr.QUERY = changeQueryAsi18nSupport(qr.QUERY, bnd);

		String reportId = prop.getProperty("reportId");
		// Compiled designs go under <root>reports/<userId>/, and the folder is created when it is
		// missing.
		String jasper_file = SDDataManager.getInstance().getRootDir()+"reports";
		logBuffer.append("ReportID : ").append(reportId);
		logBuffer.append("\n");
		logBuffer.append("Report started by ").append(ServiceDeskUtil.getInstance().getUserName(userId)).append(" on ").append(getCurrentTimeStamp());
		logBuffer.append("\n");
		   if(!(new File(jasper_file+File.separator+userId).isDirectory())) {
                	new File(jasper_file+File.separator+userId).mkdirs();
            	}
		// File name choice: print_preview.jasper for the print_preview module, <reportId>.jasper
		// for a saved report, else temp.jasper; e.g. user 5 with report 301 compiles to
		// reports/5/301.jasper.
		if(req != null && "print_preview".equals(req.getParameter("module"))){
			jasper_file = jasper_file+File.separator+userId+File.separator+"print_preview.jasper";
		}else{
			if(reportId != null){
				jasper_file = jasper_file+File.separator+userId+File.separator+reportId+".jasper";
			}else{
				jasper_file = jasper_file+File.separator+userId+File.separator+"temp.jasper";

			}
		}
		Connection conn = null;
        java.util.Map map = new java.util.LinkedHashMap();
		JRVirtualizer virtualizer = null;
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			
	        
	    
			// The main query is rewritten for SQL Server before its metadata is read, so the
			// column ids match the form that actually runs.
			String dbserver = ReportUtil.getInstance().getActiveDBServer();
			if("mssql".equals(dbserver)){
				qr.QUERY = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(qr.QUERY);
			}
	        // Passing no sub-report means no MAP2 or ORDERBY position is rewritten for the main
	        // query.
	        HashMap mcol_details   = getQueryColumnDetails(qr.QUERY,null,locale);
	        // Linked maps keep query column order, which getColumnName relies on when it counts
	        // positions.
	        HashMap col_details    = new java.util.LinkedHashMap();
	        HashMap subreport_coldetails = new java.util.LinkedHashMap();

	        // getSubQueryReportDetails always returns a list, possibly empty, so size never sees
	        // null.
	        int sub_qry_size = sub_qry.size();
	        if(sub_qry_size > 0){
				for(int i=0;i<sub_qry_size;i++) {
				   SubQueryReport sqr = (SubQueryReport) sub_qry.get(i);
				  
				   // English defaults, kept whenever the matching resource lookup throws.
				   String removed ="removed";
				   String added ="added";
				   String to ="to";
				   String changedfrom = " changed from ";
				   String by ="by";
				   String at ="at";
				   String editMode ="Edit mode";
				   String manual ="Manual";
				   String csvImport ="THEN 'Csv Import'";
				   String api ="THEN 'API'";
				   String ADImport ="THEN 'AD Import'";
				   String LDAPImport ="THEN 'LDAP Import'";
				   
				   try {
					removed = bnd.getString("sdp.inventory.resource.history.removed");
				} catch (Exception e1) {}
				   try {
						added = bnd.getString("sdp.itil.propview.added");
					} catch (Exception e1) {}
				   try {
						to = bnd.getString("sdp.purchase.history.to");
					} catch (Exception e1) {}
				   try {
						changedfrom = bnd.getString("sdp.purchase.history.changedfrom");
					} catch (Exception e1) {}
				   try {
						by = bnd.getString("sdp.purchase.history.by");
					} catch (Exception e1) {}
				   try {
						at = bnd.getString("sdp.common.history.at");
					} catch (Exception e1) {}
				   try {
						editMode = bnd.getString("sdp.edit.mode");
					} catch (Exception e1) {}
				   
				   try {
					manual = bnd.getString("sdp.history.manual");
				} catch (Exception e1) {}
				   
				   try {
					csvImport = bnd.getString("sdp.history.csv.import");
				} catch (Exception e1) {}
				   
				   try {
					api = bnd.getString("sdp.admin.api.key.head");
				} catch (Exception e1) {}
				   
				   try {
					ADImport = bnd.getString("sdp.history.AD.import");
				} catch (Exception e1) {}
				   
				   try {
					LDAPImport = bnd.getString("sdp.history.LDAP.import");
				} catch (Exception e1) {}

				 // The four source names are wrapped as THEN '<text>' so they replace only the
				 // CASE branch values written as THEN 'key' in the stored sub-query.
				 csvImport = "THEN '"+csvImport+"'";
				
				 api = "THEN '"+api+"'";
				
				 ADImport = "THEN '"+ADImport+"'";
				
				 LDAPImport = "THEN '"+LDAPImport+"'";

				   // Each key text embedded in the stored sub-query is replaced by its localized
				   // wording, e.g. sdp.itil.propview.added becomes the translated word for added;
				   // each replacement works on the previous one's result.
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.inventory.resource.history.removed", removed);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.itil.propview.added", added);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.purchase.history.to", to);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.purchase.history.changedfrom", changedfrom);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.purchase.history.by", by);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.common.history.at", at);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.edit.mode", editMode);
				   sqr.QUERY = sqr.QUERY.replaceAll("sdp.history.manual", manual);
				   sqr.QUERY = sqr.QUERY.replaceAll("THEN 'sdp.history.csv.import'", csvImport);
				   sqr.QUERY = sqr.QUERY.replaceAll("THEN 'sdp.admin.api.key.head'", api);
				   sqr.QUERY = sqr.QUERY.replaceAll("THEN 'sdp.history.AD.import'", ADImport);
				   sqr.QUERY = sqr.QUERY.replaceAll("THEN 'sdp.history.LDAP.import'", LDAPImport);

				   // Per database: SQL Server gets the compatibility rewrite and casts
				   // cihisdtls.ADDITIONALINFO to nvarchar(4000); PostgreSQL only triggers
				   // ReportUtil's check of its helper functions and keeps the query; every other
				   // server has each BIGINT replaced with CHAR.
				   if("mssql".equals(dbserver)){
			        	    sqr.QUERY = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(sqr.QUERY);
					    sqr.QUERY = sqr.QUERY.replaceAll("cihisdtls.ADDITIONALINFO", "cast(cihisdtls.ADDITIONALINFO as nvarchar(4000))");
				   }else if("postgres".equals(dbserver)){
					 ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
				   }
				   else{
			          sqr.QUERY = sqr.QUERY.replaceAll("BIGINT","CHAR");
				   }
				   HashMap tmp = null;

				   // A non-blank GROUPBY is appended only for the metadata read; sqr.QUERY itself
				   // stays without it, and that is the text later used for the sub-report.
				   if(sqr.GROUPBY != null && !sqr.GROUPBY.trim().equals("")) {
						tmp = getQueryColumnDetails(sqr.QUERY + " GROUP BY "+sqr.GROUPBY,sqr,locale);
				   }else {
						tmp = getQueryColumnDetails(sqr.QUERY,sqr,locale);
				   }

				   // Sub-report columns are listed per sub-query id in result order, for the
				   // designer's sub-report layout.
				   subreport_coldetails.put(sqr.SUBQUERYID,getSubReportColumns(tmp));

                   // Sub-query columns are merged first and the main query's columns last, so on a
                   // shared column id the main query's ColumnData wins while the id keeps its
                   // first position.
                   merge(col_details,tmp);
				}
			}
			merge(col_details,mcol_details);

			// map holds the Jasper parameters: title, the optional pagination flag,
			// fromdate/todate and the virtualizer.
			map.put("title",qr.TITLE);
			logBuffer.append("Report Title : ").append(getReportTitle());
			logBuffer.append("\n");
			
			// Any value of EXPORT_ALL_PAGES, even an empty one, makes the fill ignore pagination.
			if(prop.getProperty("EXPORT_ALL_PAGES") != null){
				map.put("IS_IGNORE_PAGINATION",Boolean.TRUE); 
			}
			
			// fromdate and todate fill the $P{fromdate} and $P{todate} placeholders that
			// addReportCriteria writes into the queries; without a date filter column they are not
			// set.
			Long dateFilterColumn = getDateFilterColumn();
			if(dateFilterColumn != null){
				if("predefined".equals(getPreDateFilterType())){
					// The filter type's name becomes a DateTime key in lower case with
					// underscores, e.g. a name "Last Week" becomes "last_week"; date1 and date2 of
					// the result are the range bounds.
					String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
					filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
					Hashtable ht = DateTime.determine_From_To_Times(filter_type);
					map.put("fromdate",(Long)ht.get("date1"));
					map.put("todate",(Long) ht.get("date2"));
				}else{
					// A custom range runs from its from date up to the end of its to date's day,
					// through the "DayEnd" option.
					map.put("fromdate",new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
					map.put("todate",new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(),"DayEnd")));
				}
			}

			String paramColumnName = null;
			// PARAMCOLUMN and HEADERCOLUMN hold 1-based positions in the main query's column list;
			// getColumnName turns them into column ids.
			if(qr.PARAMCOLUMN != null){
				paramColumnName = getColumnName(qr.PARAMCOLUMN,mcol_details);
			}

			String headerColumnName = null;
			if(qr.HEADERCOLUMN != null) {
				headerColumnName = getColumnName(qr.HEADERCOLUMN,mcol_details);
			}

			
			// The designer gets the merged columns of the main and sub-queries, so sub-report
			// fields can be typed as well.
			QuerySummaryReport sr = new QuerySummaryReport(locale, col_details,userId);
			String created_on_msg = "Created on";
			try{
				created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
			}catch(Exception e){
				//do nothing
			}
			sr.setCreatedOni18nMessage(created_on_msg);
			sr.setLogo(prop.getProperty("logo"));
			if(qr.ICON_FILE != null) {
				// The icon name stored with the query is resolved under
				// <root>custom/customimages/.
				qr.ICON_FILE = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+qr.ICON_FILE;
				sr.setSummaryHeaderIcon(qr.ICON_FILE);
			}

					// This lookup has no fallback, so if it throws the exception leaves
					// generateReport through the error handler below.
					String address = bnd.getString("sdp.reports.customreport.generatedby")+" ";
					address+=ReportUtil.getInstance().getUserName(userId);
					sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
					// The main query gets the date range and, when PARAMCOLUMN is set and not
					// "-1", the user's filter criteria; true selects the main-table name of the
					// date column.
					sr.addMainQuery(addReportCriteria(qr.QUERY,qr.PARAMCOLUMN,true,locale));
					java.util.Vector col_ids = getColumnIDs(mcol_details);
			sr.addFields(col_ids);
			// The param column is removed only after addFields has received the full list and
			// before addDetails uses it.
			if(paramColumnName != null){
				col_ids.remove(paramColumnName);
			}
			String reportTitle = getReportTitle();
			try{
				// The stored title is tried as a resource key once more, in the locale of this
				// run.
				reportTitle = bnd.getString(reportTitle);
			}catch(Exception e){
				//do nothing
			}
			sr.addTitle(reportTitle);
			sr.setSubReportDetails(sub_qry);
			sr.setSubReportColDetails(subreport_coldetails);
			// Sub-queries get only the date range, never the user's criteria, because
			// addReportCriteria is passed "-1" for them.
			sr.addSubReportQuery(getSubReportQuery(sub_qry,locale));
			if(paramColumnName != null) {

               sr.setParamColumn(paramColumnName);
			}

			sr.setSubReportIds(getSubReportIds(sub_qry));
			sr.addDetails(col_ids,headerColumnName);

			  JasperDesign jd = sr.getDesign();
		
			  // The design is compiled on every run, overwriting any earlier file of the same name
			  // for this user.
			  JasperCompileManager.compileReportToFile(jd, jasper_file);
			JasperPrint print =null;
			// The virtualizer goes to the fill as a parameter and is cleaned up in the finally
			// block.
			virtualizer = CoreReportDesigner.getVirtualizer();
			map.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			try {
				// The connection lives only for the fill and is closed even when the fill throws.
				conn  = relapi.getConnection();
				print = JasperFillManager.fillReport(jasper_file, map, conn);
			}finally {
				DBUtilities.closeQuietly(conn);
			}
			// With no pages nothing is exported, the stream stays empty and the user's stored row
			// count is set to 0.
			if(print != null && print.getPages().size()>0) {

			if(print == null) {
				throw new Exception("Unable to generate html file!!!");
			}
			// Recorded in the shared static, and read back by getQNumberOfPages and the log below.
			noOfPagesForQ = print.getPages().size();
			String report_type = prop.getProperty("report_type");
			JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type,byteArrayOutputStream,print);

			// With a request only page index 0 is exported; without one the exporter gets no page
			// index.
			if(req != null && noOfPagesForQ > 0) {
				exporter.setParameter(JRExporterParameter.PAGE_INDEX,new Integer(0));
			}
			exporter.exportReport();
		 }else {
		noOfPagesForQ = 0;
		ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", 0);
		 }

		 // For interactive runs other than print preview, the parameter map and the filled print
		 // are kept for this user through ReportUtil.
		 if(req != null && !("print_preview".equals(req.getParameter("module")))){
		ReportUtil.getInstance().setUserReportProperties(userId+"_previewmap", map);
		 ReportUtil.getInstance().writeJasperPrintIntoFile(print,userId);
		 }

			}catch(Exception e) {
			e.printStackTrace();
			if(req != null) {
			req.setAttribute("error",e.getMessage());
			}
			throw e;
			}finally {
				// The virtualizer entry is also taken out of map, because that same map was stored
				// as the user's preview map and should not keep a cleaned-up virtualizer.
				if(virtualizer != null){
					virtualizer.cleanup() ;
					map.remove(JRParameter.REPORT_VIRTUALIZER);
				}
				IOUtils.closeQuietly(byteArrayOutputStream);
			}

	        long endTime = System.currentTimeMillis();
	        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
	        logBuffer.append("\n");
	        // Integer division gives whole seconds, e.g. 2750 ms is logged as 2.
	        logBuffer.append("Time Taken (in secs)  : ").append((endTime-startTime)/1000);
	        logBuffer.append("\n");
	        logBuffer.append("No of pages : ").append(noOfPagesForQ);
	        logBuffer.append("\n");
	        logBuffer.append("Report Type: ").append("Audit Report");	  
	        logBuffer.append("\n");
	        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));	        	        
	        logger.log(Level.INFO, "Report Details are {0}",logBuffer);
	        try{
	            // The system log gets at most the first 3500 characters of the buffer; a failure
	            // there is only printed and logged, never rethrown.
	            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4);
	        }catch(Exception ex) {
	        	ex.printStackTrace();
	        	logger.log(Level.INFO, "Report Details are {0}",logBuffer);
	        }
		return byteArrayOutputStream;
	}

	/**
	 * Adds the date-range clause, and for the main query the user's filter criteria, to query,
	 * then for PostgreSQL turns N'...' literals into plain '...'. The query is returned untouched,
	 * PostgreSQL step included, when ReportUtil has no history column name for the date column or
	 * when param is null. When no date filter column is stored, or it is -1, only the PostgreSQL
	 * step is applied.
	 */
	private String addReportCriteria(String query,String param,boolean mainColumnOnly,Locale locale) throws Exception{
		Long dateFilterColumn = getDateFilterColumn();
		if( dateFilterColumn != null){
			if(dateFilterColumn != -1){
				String column = ReportUtil.getInstance().getCIHistoryColumnName(dateFilterColumn,mainColumnOnly);
				if(column == null){
        			return query;
				}

				if(param == null){
					return query;
				}
				
				// MDHSettings adjusts the query first, so the where and order searches below run
				// on its result.
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
				
				
			String whereCon="";
				// Queries mentioning SDOrganization match the chosen column OR the userHis
				// operation time, joined with "and" when the text already contains where anywhere,
				// otherwise with a new where; all other queries get a fresh WHERE on
				// history.OPERATIONTIME and ignore the chosen column.
				if(query.contains("SDOrganization")){
				String andWhere = "where";
				if(query.toLowerCase().contains("where")){
					andWhere = "and";
				}
				whereCon =andWhere+" "+"(("+column+" >= $P{fromdate} and "+column+" <= $P{todate})";
				whereCon =whereCon+" OR (userHis.OPERATIONTIME >= $P{fromdate} and userHis.OPERATIONTIME <= $P{todate}))";
				}else{
					whereCon =" WHERE "+"( history.OPERATIONTIME >= $P{fromdate} and history.OPERATIONTIME <=$P{todate})";

				}
				
				
				// The user's criteria are added only for the main query; sub-queries pass "-1".
				if(!"-1".equals(param)){
					Criteria cri = setCriteria(getModuleID(),locale,false,false);
					if(cri != null){
						whereCon = whereCon +" and "+cri.toString();
					}
				}
				// The clause goes in before the first "order" found in lower case and the
				// character just before it is dropped, e.g. "select x from t ORDER BY x" becomes
				// "select x from t <clause> ORDER BY x"; without "order" the clause is appended.
				int index = query.toLowerCase().indexOf("order");
				if(index >=0){
					query = query.substring(0,index -1)+ " "+whereCon+ " "+query.substring(index,query.length());
				}else{
					query = query+ " "+whereCon;
				}
			}
		}
		
		
		String dbserver = ConnectionUtil.getActiveDBServer();
		logger.log(Level.INFO, "DEBUG : debug added {0}", dbserver);
		if("postgres".equals(dbserver)){
			// Removes the N prefix before each quoted literal, e.g. N'abc' becomes 'abc'.
			query=query.replaceAll("N'","'");
		}
		return query;
	}


	/**
	 * Chains the stored criteria into one Criteria, left to right: each entry is joined to what
	 * came before with the match type of the previous entry that had a known column, where "and"
	 * gives AND and anything else, null included, gives OR. For example A marked "and", then B
	 * marked "or", then C yields A AND B, then OR C. Entries whose column id has no TableColumn
	 * from ReportUtil are skipped entirely; entries with criteriaID "-1" add nothing but still
	 * pass on their match type. The result is null when no entry contributes.
	 */
	private Criteria setCriteria(Long moduleId,Locale locale,boolean isCustomView,boolean isOldCustomView) throws Exception{
		ArrayList columnIds = getCriteriaColumnIds();
		HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId,columnIds.toArray(),locale);
		CriteriaDetails cd = null;
		TableColumn tc     = null;
		Criteria cri       = null;
		Criteria datecri = null;
		Column col         = null;
        String matchType   = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		if(criteriaDetails != null && criteriaDetails.size() > 0 && criteriaDetails != null) {

			for(int i=0;i<criteriaDetails.size();i++) {
				cd = (CriteriaDetails) criteriaDetails.get(i);
				// cds is keyed by Long column id, so the id is wrapped as a Long before the
				// lookup.
				tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
				if(tc != null) {
					col = new Column(tc.tableAlias,tc.columnName);
					if(cri != null) {

						if("and".equals(matchType)) {
							if(!"-1".equals(cd.criteriaID)) {
								cri = cri.and(getCriteria(cd,col,isCustomView,isOldCustomView));
							}
						}else {
							if(!"-1".equals(cd.criteriaID)) {
							  cri = cri.or(getCriteria(cd,col,isCustomView,isOldCustomView));

							}
						}
					}else {
						if(!"-1".equals(cd.criteriaID)) {

							cri = getCriteria(cd,col,isCustomView,isOldCustomView);

						}
					}

                    // The match type applies to the next entry, not to this one; a null match type
                    // keeps the previous one.
                    if(cd.matchType != null){
                        matchType = cd.matchType.trim();
                    }
				}

			} // End of for loop
		}
		// cri will be the criteria applied on user defined columns excluding
	    // date column.

        if((cri != null) && (datecri != null)){
			return cri.and(datecri);
		}else if( (datecri != null) && (cri == null) ){
			return datecri;
		}else {
        	return cri;
		}

	}

	/**
	 * Adds the new report template to the selected folder.
	 * @param req The servlet request
	 * @return DataObject The added report data.
	 * @throws Exception
	 */
	public DataObject addNew(HttpServletRequest req) throws Exception{
		// Every report saved here gets REPORTTYPE_ID 7.
		int reportTypeId = 7;
		ReportUtil reportUtil = ReportUtil.getInstance();
		// Set by editReport; when present the old report is deleted and saved again under the same
		// REPORTID, keeping its schedule task and owner.
		Long reportId  = (Long) reportUtil.getUserReportProperties(userId+"_reportId");
		java.util.HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames((String[])null);
		// getFolderId must be set, because its toString is the lookup key for the folder name used
		// in the log entry.
		String folderName = (String)hashFolderNames.get(getFolderId().toString());
		Long reportOwnerId = userId;
		DataObject reportScheduleTaskDO = ResourcesUtil.getInstance().constructDataObject();
		HashMap prevConfig = null;
		if(reportId != null) {

			reportScheduleTaskDO = reportUtil.getReportScheduleTaskDO(reportId);
			// When canDeleteReport answers "-1", the delete runs with owner -1 instead of this
			// user.
			if("-1".equals(reportUtil.canDeleteReport(reportId,userId)))
				reportOwnerId = new Long(-1);
			// The previous configuration is read before the delete so the original OWNERID is kept
			// and a change notification can be mailed after the save.
			prevConfig = reportUtil.getReportInformation(reportId);


			reportUtil.deleteReport(reportOwnerId,reportId,false);
		}

		DataObject DO = ResourcesUtil.getInstance().constructDataObject();

		String reportName = getReportName();
		Row row1 = new Row("CustomReport_Details");
		// Only an edited report carries its old id here; for a new one REPORTID is read back from
		// row1 after the add, for the log entry.
		if(reportId != null) {
			row1.set("REPORTID",reportId);
		}
        row1.set("REPORT_NAME",getReportName());
        row1.set("REPORT_DESC",getReportDesc());
		row1.set("MODULE_ID",getModuleID());
		row1.set("FOLDER_ID",getFolderId());
		String reportTitle = getReportTitle();
		// A title still "Untitled" falls back to the report name when one is set.
		if("Untitled".equals(reportTitle) && reportName != null ){
			reportTitle = reportName;
		}
		row1.set("REPORT_TITLE",reportTitle);
        row1.set("REPORTTYPE_ID",Integer.valueOf(reportTypeId));
		if("public".equals(getReportVisibility())){
			row1.set("IS_PUBLIC",Boolean.TRUE);
		}else{
			row1.set("IS_PUBLIC",Boolean.FALSE);
		}

		if(prevConfig == null){
		row1.set("OWNERID",reportOwnerId);
		}else{
			row1.set("OWNERID",prevConfig.get("OWNERID"));
		}

		ArrayList criteriaDetails = getCriteriaDetails();
		Long dateFilterColumn = getDateFilterColumn();
		if(criteriaDetails != null && criteriaDetails.size() > 0) {
			CriteriaDetails cd = null;
			Row row5 = null;
			for(int i=0;i<criteriaDetails.size();i++){
				cd = (CriteriaDetails) criteriaDetails.get(i);
				// Skips null entries, the placeholder column -1 and the date filter column, which
				// is saved in CIQueryReport_DateFilter instead.
				if(cd != null && cd.columnID.longValue() != -1 && !(cd.columnID.equals(dateFilterColumn))) {
					row5 = new Row("CustomReportFilterColumns");
					row5.set("REPORTID",row1.get("REPORTID"));
					row5.set("COLUMN_ID",cd.columnID);
					row5.set("CRITERIA_ID",cd.criteriaID);
					row5.set("MATCH_TYPE",cd.matchType);
					Locale locale = ResourcesUtil.getInstance().getLocale(req);
					String colType = reportUtil.getColumnType(cd.columnID,getModuleID(), locale);
					// Date values are saved as millisecond text and time values through
					// convertToMS; when conversion throws the value is saved as typed. The
					// converted text also replaces cd.value in the stored criteria list, since cd
					// is that list's object.
					if("java.util.Date".equals(colType)){
						try{
							cd.value = reportUtil.getDateLongValue(cd.value);
						}catch(Exception e){
							cd.value = cd.value;
						}
					}else if("java.sql.Time".equals(colType)){
						try{
							cd.value = reportUtil.convertToMS(cd.value).toString();
						}catch(Exception e){
							cd.value = cd.value;
						}
					}
					row5.set("VALUE",cd.value);

					DO.addRow(row5);
				}
			}
		}

		// Predefined filters save TIME_CHOICE only; custom ones save FROM_DATE and the end of
		// TO_DATE's day, which fetchAllData reads back the same way.
		if(dateFilterColumn != null){
			String preDateFilterType = getPreDateFilterType();
		 	Row row5a = new Row("CIQueryReport_DateFilter");
		 	row5a.set("REPORTID",row1.get("REPORTID"));
		 	row5a.set("COLUMN_ID",dateFilterColumn);
		 	row5a.set("DATEFILTERTYPE",preDateFilterType);
			if("predefined".equals(preDateFilterType)){
				row5a.set("TIME_CHOICE",new Long(getDateFilterType()));
			}else{
				row5a.set("FROM_DATE",reportUtil.getDateLongValue(getPreFromDate()));
				row5a.set("TO_DATE",reportUtil.getDateLongValue(getPreToDate(),"DayEnd"));
			}
			DO.addRow(row5a);
		}
		Long historyReportId = getHistoryReportId();
		if(historyReportId != null) {
			Row rowa = new Row("QueryReportMapping");
		 	rowa.set("REPORTID",row1.get("REPORTID"));
		 	rowa.set("QUERYID",historyReportId);
		 	DO.addRow(rowa);
		}
		DO.addRow(row1);

		// An existing schedule task is carried over by pointing its REPORTID at the saved report.
		if(!reportScheduleTaskDO.isEmpty()){
			/*Replace the old ID with new ID*/
			reportScheduleTaskDO.set("ReportScheduleTask","REPORTID",row1.get("REPORTID"));
			DO.append(reportScheduleTaskDO);
		}
		DataObject dObj = ResourcesUtil.getInstance().add(DO);
		if(prevConfig != null)
			reportUtil.sendMailNotification(prevConfig,Boolean.TRUE.booleanValue(),userId);
    	reportId = (Long) row1.get("REPORTID");
      	ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report",
			                              "Report Added\nReport ID:"+reportId+"\nReport Name: "+reportName+"\nFolder ID: "+getFolderId()+"\nFolder Name: "+folderName,
		                                  "Report Added",2, 1);
		// renameJasper gets the added data and the user id after the add.
		reportUtil.renameJasper(dObj,userId);

		return dObj;

	}

	private ArrayList getCriteriaColumnIds(){
		// Column ids of all stored criteria in list order, duplicates kept; empty when no criteria
		// are stored.
		ArrayList v = new ArrayList();
		CriteriaDetails cd = null;
		ArrayList criteriaDetails = getCriteriaDetails();
		if(criteriaDetails != null) {
			for(int i=0;i<criteriaDetails.size();i++) {
				cd = (CriteriaDetails) criteriaDetails.get(i);
				v.add(cd.columnID);
			}
		}
		return v;
	}


	private java.util.Vector getColumnIDs(HashMap hash) throws Exception{
		// Keys in the map's iteration order, which for the linked maps used here is query column
		// order.
		java.util.Vector v = new java.util.Vector(hash.size());
		for(java.util.Iterator it = hash.keySet().iterator();it.hasNext();) {
			v.add(it.next());
		}
		return v;
	}

	private java.util.Hashtable getSubReportQuery(ArrayList subReports,Locale locale) throws Exception{
		// Maps each sub-query id to its query with only the date range added, since "-1" is passed
		// as param; a repeated id keeps the last query.
		java.util.Hashtable hash = new java.util.Hashtable();
		SubQueryReport srq = null;
		int size = subReports.size();
		for(int i=0;i<size;i++) {
			srq = (SubQueryReport) subReports.get(i);
			hash.put(srq.SUBQUERYID,addReportCriteria(srq.QUERY,"-1",false,locale));
		}
		return hash;
	}
	
	
	private  String changeQueryAsi18nSupport(String query,SDResourceBundle bnd) {
		// Falls back to "CI History" when the resource lookup throws.
		String ciHistory="CI History";		
		try {
			ciHistory = bnd.getString("sdp.inventory.ci.history");
		} catch (Exception e) {	}
		query = query.replaceAll("sdp.inventory.ci.history", ciHistory);
		return query;
	}


 	private String[] getSubReportIds(ArrayList subReports) throws Exception{
		// Ids in the same order as the sub-query list, which is the order they were loaded.
		int size = subReports.size();
		String[] tmp = new String[size];
		for(int i=0;i<size;i++) {
			tmp[i]= ((SubQueryReport) subReports.get(i)).SUBQUERYID;
		}
		return tmp;
	}


   /**
    * Resolves a 1-based position to the COLUMN_ID of the entry at that position in iteration
    * order, e.g. "2" over columns a, b, c gives b's id. Zero, negative and out-of-range positions
    * give null, and Integer.parseInt throws NumberFormatException for non-numeric text.
    */
   private String getColumnName(String col_id,HashMap col_details) throws Exception{
	if(col_id == null) {
		return null;
	}

	int id = Integer.parseInt(col_id.toString());
	int index = 1;
	for(java.util.Iterator it=col_details.keySet().iterator();it.hasNext();) {
		Object obj = it.next();
		if(index == id) {
			return ((ColumnData)col_details.get(obj)).COLUMN_ID;
		}
		index++;
	}
	return null;
}


	/**
	 * Reads the query's columns and keys them by COLUMN_ID in result order. For a sub-query, MAP2
	 * and ORDERBY arrive as 1-based positions and are rewritten in place to the id of the column
	 * at that position, e.g. MAP2 "3" becomes the third column's id. A parse failure leaves -1, so
	 * nothing is rewritten; since both parses share one try, a bad MAP2 also leaves ORDERBY alone,
	 * and an id already rewritten on an earlier run stays as it is.
	 */
	private HashMap getQueryColumnDetails(String query,SubQueryReport srq,Locale locale) throws Exception{

		int map_column = -1;
		int groupcol = -1;
		try {

				if(srq != null) {
					if(srq.MAP2 != null) {
						map_column = Integer.parseInt(srq.MAP2.toString());
					}
					if(srq.ORDERBY != null) {
						groupcol = Integer.parseInt(srq.ORDERBY.toString());
					}
				}

		}catch(Exception ex) {
		}
		ArrayList<ColumnData> sqlCols     = getSQLColumns(query,true,locale);
		HashMap tmp_hash = new LinkedHashMap();
		int i=1;
		for (ColumnData cd : sqlCols) {
			// Fallback: a column without an id is keyed by its 1-based index as text.
			if(cd.COLUMN_ID == null ) {
				cd.COLUMN_ID = (cd.COLUMN_INDEX+"");
			}

			if(map_column == i) {
				srq.MAP2 = cd.COLUMN_ID;
			}

			if(groupcol == i) {
				srq.ORDERBY = cd.COLUMN_ID;
			}

			// An equal id from a later column replaces the earlier entry's value but keeps its
			// position.
			tmp_hash.put(cd.COLUMN_ID,cd);

			i++;
		}
		return tmp_hash;

	}

	/**
	 * Returns the column details of the given query, read from the metadata of the query run with a false where condition.
	 */
	public static ArrayList getSQLColumns(String query,boolean parseDateFunction,Locale locale) throws Exception{
		// Date columns found by ReportUtil are reported as java.util.Date whatever their SQL type;
		// parseDateColumns also supplies the rewritten SQL used from here on.
		query = ReportUtil.getInstance().removeUnwantedEmptySpaces(query);
		Vector date_columns = null;
		if(parseDateFunction){
			Properties sprop = ReportUtil.getInstance().parseDateColumns(query);
			query = (String) sprop.get("SQL");
			date_columns = (Vector) sprop.get("DATE_FUNCTION_CI");
		}
		ArrayList sqlCols = null;
		StringUtil strUtil = StringUtil.getInstance();
		// To get metadata without rows, a query without where gets "where (1=0)" inserted before
		// its last group by, or else its last order by. With neither clause, "where 1 = 0" is
		// appended when "from" appears after position 0. A query that already has a where runs as
		// is; e.g. "select a from t order by a" becomes "select a from t  where (1=0) order by a".
		int whereLastIndex = strUtil.getIndex(query,"where","last","start");
		int groupByIndex = strUtil.getIndex(query,"group by","last","start");
		int orderByIndex = strUtil.getIndex(query,"order by","last","start");
		if(whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)){
			orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
			StringBuffer buff = new StringBuffer(query);
			buff.insert(orderByIndex,' ');
			buff.insert(orderByIndex+1,"where (1=0) ");
			query = buff.toString();
		}else if(whereLastIndex == -1 && query.toLowerCase().indexOf("from") > 0){
			query = query+" where 1 = 0";
		}
		Connection conn = null;
		ResultSet dst = null;
		try{
			RelationalAPI.getInstance();
			// The connection is taken under the label "Get SQL columns" and closed in finally
			// together with the result set.
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			String dbserver = ConnectionUtil.getActiveDBServer();
			logger.log(Level.INFO, "DEBUG : debug added {0}", dbserver);
			if("postgres".equalsIgnoreCase(dbserver)){
				query = query.replaceAll("N'","'");
			}
			query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
			dst = ReportUtil.executeReportQuery(query,conn);
			ResultSetMetaData rsm = dst.getMetaData();
			int numberOfColumns = rsm.getColumnCount();
			sqlCols = new ArrayList(numberOfColumns);
			ColumnData cd = null;
			for(int i=1;i<=numberOfColumns;i++) {
				cd = new ColumnData();
				// COLUMN_ID combines table and column name so equal column names from different
				// tables stay apart in maps keyed by it; DISPLAY_NAME is the column label, which
				// may be an alias.
				cd.COLUMN_ID = rsm.getTableName(i)+"."+rsm.getColumnName(i);
				cd.COLUMN_INDEX = i;
				cd.COLUMN_NAME = rsm.getColumnName(i);
				cd.DISPLAY_NAME = rsm.getColumnLabel(i);
				if(date_columns != null && date_columns.contains(Integer.valueOf(i))){
					cd.DATA_TYPE = "java.util.Date";
				}else{
					cd.DATA_TYPE = rsm.getColumnClassName(i);
				}
				sqlCols.add(cd);
			}
		}catch(Exception e){
			throw e;
		}finally{
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(conn);
		}
		return sqlCols;
	}

	/**
	 * Copies all entries of src into dest.
	 * @throws Exception
	 */

	private void merge(HashMap dest,HashMap src) throws Exception{

		// put on a key already present in a LinkedHashMap keeps that key's position and only
		// replaces its value.
		for(java.util.Iterator it = src.keySet().iterator();it.hasNext();) {
			Object obj = it.next();
			dest.put(obj,src.get(obj));
		}

	}


	private java.util.Vector getSubReportColumns(HashMap col_details) throws Exception{
		// Collects each entry's COLUMN_ID, in iteration order; for maps from getQueryColumnDetails
		// these equal the keys.
		java.util.Vector cols = new java.util.Vector(col_details.size());
		for(java.util.Iterator it =col_details.keySet().iterator();it.hasNext();) {
			Object obj    = it.next();
			ColumnData cd = (ColumnData) col_details.get(obj);
			cols.add(cd.COLUMN_ID);
		}
		return cols;

	}

	public QueryReport getQueryReportDetails(Long queryId) throws Exception{
		// Same lookup without site ids, so the query's "##" marker is not replaced.
		return getQueryReportDetails(queryId,null);
	}


	private String getCurrentTimeStamp(){
		// Current local time, to the second, in yyyy-MM-dd HH:mm:ss form, for the report log.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());

	}


	/**
	 * Loads the CIQueryReport row for queryId; with site ids, the last "##" in its query is
	 * replaced by the site list. Returns null when the result has no CIQueryReport table, and a
	 * QueryReport with null fields when the table has no row. QUERYID, QUERY and TITLE are read
	 * through toString, while PARAMCOLUMN, ICON_FILE and HEADERCOLUMN stay null when their columns
	 * are null.
	 */
	public QueryReport getQueryReportDetails(Long queryId,Long[] siteIds) throws Exception{

		QueryReport qr = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryReport"));

		sql.addSelectColumn(Column.getColumn("CIQueryReport", "*"));

		Criteria cri = new Criteria(Column.getColumn("CIQueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("CIQueryReport")) {
			Iterator it = dObject.getRows("CIQueryReport");
			qr = new QueryReport();
			if(it.hasNext()) {

				Row userRow = (Row) it.next();
				qr.QUERYID = userRow.get("QUERYID").toString();
				if(siteIds != null ){
					qr.QUERY   = addSiteCriteria(userRow.get("QUERY").toString(),siteIds);
				}else{
					qr.QUERY   = userRow.get("QUERY").toString();
				}
				if(userRow.get("PARAMCOLUMN") != null){
					qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
				}
				if(userRow.get("ICON_FILE") != null){
					qr.ICON_FILE = userRow.get("ICON_FILE").toString();
				}
				if(userRow.get("HEADERCOLUMN") != null){
					qr.HEADERCOLUMN    = userRow.get("HEADERCOLUMN").toString();
				}

				qr.TITLE = userRow.get("TITLE").toString();
			}

		}
		return qr;
	}

	public ArrayList getSubQueryReportDetails(Long queryId) throws Exception{
		return getSubQueryReportDetails(queryId, null);
	}

	/**
	 * Builds one SubQueryReport per matching CISubQueryReport row, in the order the DataObject
	 * returns them, and an empty list when none match. MAP2, GROUPBY and ORDERBY stay null when
	 * their columns are null; SUBQUERYID, QUERYID, QUERY and TITLE are read through toString.
	 */
	public ArrayList getSubQueryReportDetails(Long queryId,Long[] siteIds) throws Exception{
		ArrayList data = new ArrayList();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CISubQueryReport"));

		sql.addSelectColumn(Column.getColumn("CISubQueryReport", "*"));

		Criteria cri = new Criteria(Column.getColumn("CISubQueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("CISubQueryReport")) {
			SubQueryReport qr = null;
			Iterator it = dObject.getRows("CISubQueryReport");
			while(it.hasNext()) {

				qr = new SubQueryReport();

				Row userRow = (Row) it.next();
				qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
				qr.QUERYID = userRow.get("QUERYID").toString();

				if(siteIds != null ){
					qr.QUERY   = addSiteCriteria(userRow.get("QUERY").toString(),siteIds);
				}else{
					qr.QUERY   = userRow.get("QUERY").toString();
				}

				if(userRow.get("MAP2") != null){
					qr.MAP2 = userRow.get("MAP2").toString();
				}

				qr.TITLE = userRow.get("TITLE").toString();

				if(userRow.get("GROUPBY")!= null){
					qr.GROUPBY = userRow.get("GROUPBY").toString();
				}

				if(userRow.get("ORDERBY") != null){
					qr.ORDERBY = userRow.get("ORDERBY").toString();
				}
				data.add(qr);
			}
		}
		return data;
	}

	/**
	 * Replaces only the last "##" with the comma-separated site ids, e.g. ids 3 and 7 turn "IN
	 * (##)" into "IN (3,7)". A query without "##" is returned as it is. An empty array leaves an
	 * empty buffer, whose deleteCharAt(-1) throws StringIndexOutOfBoundsException, which is caught
	 * so that "-1" is used instead.
	 */
	private String addSiteCriteria(String query,Long[] siteIds) throws Exception{
		int ixHash = query.lastIndexOf("##");
		if(ixHash == -1){
			return query;
		}
		StringBuffer tmpQuery = new StringBuffer(query);
		StringBuffer sitesBuffer = new StringBuffer();
		for(int i=0;i< siteIds.length;i++){
			sitesBuffer.append(siteIds[i]+"");
			sitesBuffer.append(",");
		}
		try{
			sitesBuffer = sitesBuffer.deleteCharAt(sitesBuffer.length() - 1);
		}catch(StringIndexOutOfBoundsException si){
			sitesBuffer.append("-1");
		}
		tmpQuery.replace(ixHash, ixHash+2, sitesBuffer.toString());

		return tmpQuery.toString();
	}
	/**
	 * @return Returns the  Criteria.
	 */
	private Criteria getCriteria(CriteriaDetails cd,Column col,boolean isCustomView,boolean isOldCustomView) throws Exception{

		// The criteria id names the operator; a null id throws, and new Long below needs a numeric
		// id.
		String cri_name = cd.criteriaID;

		if(cri_name == null) {
			throw new Exception("Unknown operator name specified.");
		}
		cri_name = cri_name.trim();

		// Finding operator type.
		String type = getCriteriaType(new Long(cri_name));
		Criteria cri = null;
		ArrayList tmp = null;

		if("String".equals(type)) {

			// Is

			if("1".equals(cri_name)) {
				// Operator 1 (is): one value gives equality, with none or "none" meaning equality
				// with null; several values are ORed, e.g. a, none gives col = a OR col = null.
				tmp = parseString(cd.value.toString());
				int len = tmp.size();
				if(len == 1){
					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.EQUAL);
					}else{
						cri = new Criteria(col,tmp.get(0),QueryConstants.EQUAL,false);
					}
				}else{
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.EQUAL);
							}else{
								cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
							}
						}else{
							if(cri == null) {
								cri = new Criteria(col,tmp.get(i),QueryConstants.EQUAL,false);
							}else {
								cri = cri.or(new Criteria(col,tmp.get(i),QueryConstants.EQUAL,false));
							}
						}
					}
				}
			}

			// Is not
			else if("2".equals(cri_name)) {

				// Operator 2 (is not): one value gives col <> v OR col = null, so rows with no
				// value still match; several values are ANDed as inequalities and, unless none was
				// among them, the whole is ORed with col = null.
				tmp = parseString(cd.value.toString()) ;
				int len = tmp.size();
				if(len == 1){
					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.NOT_EQUAL,false);
					}else{
						cri = new Criteria(col,tmp.get(0),QueryConstants.NOT_EQUAL,false);
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL,false));
					}
				}else{
					boolean noneAdded = false;
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							noneAdded = true;
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.NOT_EQUAL,false);
							}else{
								cri = cri.and(new Criteria(col,null,QueryConstants.NOT_EQUAL,false));
							}
						}else{
							if(cri == null) {
								cri = new Criteria(col,tmp.get(i),QueryConstants.NOT_EQUAL);
							}else {
								cri = cri.and(new Criteria(col,tmp.get(i),QueryConstants.NOT_EQUAL));
							}
						}
					}
					if(!noneAdded){
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
				}
			}

			// contains
			else if("3".equals(cri_name)) {

				// Operator 3 (contains): each value becomes the LIKE pattern %v%, several ORed;
				// parseString never returns null, so the null checks never skip the work.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){
					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.LIKE);
					}else{
					    cri = new Criteria(col,"%"+tmp.get(0)+"%",QueryConstants.LIKE,false);
					}
				}else if(tmp != null){
					int len = tmp.size();
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.LIKE);
							}else{
								cri = cri.or(new Criteria(col,null,QueryConstants.LIKE));
							}
						}else{
							if(cri == null) {
								cri = new Criteria(col,"%"+tmp.get(i)+"%",QueryConstants.LIKE,false);

							}else {
								cri = cri.or(new Criteria(col,"%"+tmp.get(i)+"%",QueryConstants.LIKE,false));
							}
						}
					}
				}
			}

			// not contains
			else if("4".equals(cri_name)) {

				// Operator 4 (does not contain): follows operator 2 with NOT LIKE %v%; a single
				// value also matches null, and for several the null match is added only when none
				// was not listed.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){

					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.NOT_LIKE);
					}else{
						cri = new Criteria(col,"%"+tmp.get(0)+"%",QueryConstants.NOT_LIKE,false);
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
				}else if(tmp != null){
					int len = tmp.size();
					boolean noneAdded = false;
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							noneAdded = true;
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.NOT_LIKE);
							}else{
								cri = cri.and(new Criteria(col,null,QueryConstants.NOT_LIKE));
							}

						}else{
							if(cri == null) {
								cri = new Criteria(col,"%"+tmp.get(i)+"%",QueryConstants.NOT_LIKE,false);
							}else {
								cri = cri.and(new Criteria(col,"%"+tmp.get(i)+"%",QueryConstants.NOT_LIKE,false));
							}
						}
					}
					if(!noneAdded){
						cri = cri.or(new Criteria(col,null,QueryConstants.EQUAL));
					}
				}
			}

			// Starts With
			else if("5".equals(cri_name)) {
				// Operator 5 (starts with): each value becomes the pattern v%, several ORed.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){
					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.LIKE,false);
					}else{
					    cri = new Criteria(col,tmp.get(0)+"%",QueryConstants.LIKE,false);
					}
				}else if(tmp != null){
					int len = tmp.size();
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.LIKE);
							}else{
								cri = cri.or(new Criteria(col,null,QueryConstants.LIKE));
							}
						}else{
							if(cri == null) {
								cri = new Criteria(col,tmp.get(i)+"%",QueryConstants.LIKE,false);

							}else {
								cri = cri.or(new Criteria(col,tmp.get(i)+"%",QueryConstants.LIKE,false));
							}
						}
					}
				}

			}

			// Ends With
			else if("6".equals(cri_name)) {

				// Operator 6 (ends with): a single value becomes the pattern %v, and several
				// values are ORed.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){
					if( "\"none\"".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.LIKE,false);
					}else{
					    cri = new Criteria(col,"%"+tmp.get(0),QueryConstants.LIKE,false);
					}
				}else if(tmp != null){
					int len = tmp.size();
					for(int i=0;i<len;i++) {
						if( tmp.get(i).equals("\"none\"") || tmp.get(i).equals("none") ){
							if(cri == null){
								cri = new Criteria(col,null,QueryConstants.LIKE,false);
							}else{
								cri = cri.or(new Criteria(col,null,QueryConstants.LIKE,false));
							}
						}else{
							if(cri == null) {
								cri = new Criteria(col,"*"+tmp.get(i),QueryConstants.LIKE,false);

							}else {
								cri = cri.or(new Criteria(col,"*"+tmp.get(i),QueryConstants.LIKE,false));
							}
						}
					}
				}
			}

		}else if("Number".equals(type)) {
			// Equal to
			if("7".equals(cri_name)) {

				// Operator 7 (equal): a single value containing ':' goes through convertToMS and
				// one containing MB through convertMBToBytes before the compare; several values
				// are ORed without conversion.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){

					if(cd.value.indexOf(":")>=0){
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB")>=0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					}

					if( "none".equals(cd.value.trim().toLowerCase()) || "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.EQUAL);
					}else{
					    cri = new Criteria(col,cd.value,QueryConstants.EQUAL);
					}

				}else if(tmp != null){
					int len = tmp.size();
					for(int i=0;i<len;i++) {
						if(cri == null) {
							cri = new Criteria(col,tmp.get(i),QueryConstants.EQUAL,false);

						}else {
							cri = cri.or(new Criteria(col,tmp.get(i),QueryConstants.EQUAL,false));
						}
					}
				}

			}

			// Not equal to
			else if("8".equals(cri_name)) {

				// Operator 8 (not equal): one converted value, or several ANDed inequalities
				// without conversion.
				tmp = parseString(cd.value.toString());

				if(tmp != null && tmp.size() == 1){

					if(cd.value.indexOf(":")>=0){
						cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
					}else if(cd.value.indexOf("MB")>=0){
						cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
					}

					if( "none".equals(cd.value.trim().toLowerCase()) && "none".equals(cd.value.trim().toLowerCase()) ){
						cri = new Criteria(col,null,QueryConstants.NOT_EQUAL);
					}else{
						cri = new Criteria(col,cd.value,QueryConstants.NOT_EQUAL);
					}

				}else if(tmp != null){
					int len = tmp.size();
					for(int i=0;i<len;i++) {
						if(cri == null) {
							cri = new Criteria(col,tmp.get(i),QueryConstants.NOT_EQUAL);
						}else {
							cri = cri.and(new Criteria(col,tmp.get(i),QueryConstants.NOT_EQUAL));
						}
					}
				}
                        // Applied to both the single and the multi-value case, so rows whose value
                        // is null also match.
                        cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
			}

			//contains
			else if("contains".equals(cri_name)) {
				// Text operators in the Number branch use * as wildcard and OR every value after
				// the first into the criteria.
				tmp = parseString(cd.value.toString());
				cri = new Criteria(col,"*"+tmp.get(0)+"*",QueryConstants.LIKE);
				for (int i=1;i<tmp.size();i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",QueryConstants.LIKE);
				}

			}

			// not contains
			else if("not contains".equals(cri_name)) {

			    tmp = parseString(cd.value.toString());
				cri = new Criteria(col,"*"+tmp.get(0)+"*",QueryConstants.NOT_LIKE);
				for (int i=1;i<tmp.size();i++) {
					cri = cri.or(col,"*"+tmp.get(i)+"*",QueryConstants.NOT_LIKE);
				}

			}

			// strats with
			else if("start with".equals(cri_name)) {

				tmp = parseString(cd.value.toString());
				cri = new Criteria(col,"'"+tmp.get(0)+"*'",QueryConstants.LIKE);
				for (int i=1;i<tmp.size();i++) {
					cri = cri.or(col,"'"+tmp.get(i)+"*'",QueryConstants.LIKE);
				}

			}

			// ends with
			else if("end with".equals(cri_name)) {

				tmp = parseString(cd.value.toString());
				cri = new Criteria(col,"'*"+tmp.get(0)+"'",QueryConstants.LIKE);
				for (int i=1;i<tmp.size();i++) {
					cri = cri.or(col,"'*"+tmp.get(i)+"'",QueryConstants.LIKE);
				}

			}

			else if("9".equals(cri_name)) {
				// Operators 9, 10, 12 and 13 compare one value, converted as for operator 7, with
				// <, <=, > and >= in that order.
				if(cd.value.indexOf(":")>=0){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB")>=0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
				}

				cri = new Criteria(col,cd.value,QueryConstants.LESS_THAN);

			}

			else if("10".equals(cri_name)) {

				if(cd.value.indexOf(":")>=0){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB")>=0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
				}
				cri = new Criteria(col,cd.value,QueryConstants.LESS_EQUAL);

			}


			else if("12".equals(cri_name)) {

				if(cd.value.indexOf(":")>=0){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB")>=0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
				}
				cri = new Criteria(col,cd.value,QueryConstants.GREATER_THAN);

			}


			else if("13".equals(cri_name)) {

				if(cd.value.indexOf(":")>=0){
					cd.value = ReportUtil.getInstance().convertToMS(cd.value).toString();
				}else if(cd.value.indexOf("MB")>=0){
					cd.value = ReportUtil.getInstance().convertMBToBytes(cd.value).toString();
				}
				cri = new Criteria(col,cd.value,QueryConstants.GREATER_EQUAL);
			}
		} else if( "Date".equals(type) ) {

			// Operator 20 (on a day): the value's day from parseDate bounds the range, zero and
			// null values are excluded, and cd.value is replaced by the start millis as text.
			if("20".equals(cri_name)) {

				if( "none".equals(cd.value.trim().toLowerCase()) && "none".equals(cd.value.trim().toLowerCase()) ){
					cri = new Criteria(col,null,QueryConstants.EQUAL);
				}else{
					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri=new Criteria(col,temp[0],QueryConstants.GREATER_EQUAL);
					cri=cri.and(col,temp[1],QueryConstants.LESS_EQUAL);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
        			cri = cri.and(scri);
					cd.value = temp[0].toString();
				}
			}

			else if("21".equals(cri_name))
			{
				// Operator 21 (not on a day): before the day's start, after its end, or null.
				if( "none".equals(cd.value.trim().toLowerCase()) && "none".equals(cd.value.trim().toLowerCase()) ){
					cri = new Criteria(col,null,QueryConstants.NOT_EQUAL);
				}else{

					Long[] temp = parseDate(cd.value,isCustomView,isOldCustomView);
					cri=new Criteria(col,temp[0],QueryConstants.LESS_THAN);
					cri=cri.or(col,temp[1],QueryConstants.GREATER_THAN);
					Criteria scri = new Criteria(col,null,QueryConstants.EQUAL );
					cri = cri.or(scri);
					cd.value = temp[0].toString();
				}
			}

			else if("22".equals(cri_name)) {

				// Operator 22: before the start of the given day, excluding 0, null and -1; the
				// stored value becomes that start.
				if((cd.value != null) && !(cd.value.trim().equals(""))) {
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
					cri = new Criteria(col,cd.value,QueryConstants.LESS_THAN);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					scri = scri.and(col,new Long(-1),QueryConstants.NOT_EQUAL);
					cri = cri.and(scri);
				}
			}


			else if("24".equals(cri_name)) {
				// Operator 24: at or before the end of the given day, excluding 0, null and -1.
				if((cd.value != null) && !(cd.value.trim().equals(""))) {
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
					cri = new Criteria(col,cd.value,QueryConstants.LESS_EQUAL);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					scri = scri.and(col,new Long(-1),QueryConstants.NOT_EQUAL);
					cri = cri.and(scri);
				}
			}
			else if("23".equals(cri_name)) {
				// Operator 23: after the end of the given day, excluding 0 and null.
				if((cd.value != null) && !(cd.value.trim().equals(""))) {
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[1].toString();
					cri = new Criteria(col,cd.value,QueryConstants.GREATER_THAN);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					cri = cri.and(scri);
				}
			}
			else if("25".equals(cri_name)) {
				// Operator 25: at or after the start of the given day, excluding 0 and null.
				if((cd.value != null) && !(cd.value.trim().equals(""))) {
					cd.value = parseDate(cd.value,isCustomView,isOldCustomView)[0].toString();
					cri = new Criteria(col,cd.value,QueryConstants.GREATER_EQUAL);
					Criteria scri = new Criteria(col,new Long(0),QueryConstants.NOT_EQUAL);
					scri = scri.and(col,null,QueryConstants.NOT_EQUAL);
					cri = cri.and(scri);
				}
			}
			else if("between".equals(cri_name)){
				// The value is split at " to " and both bounds are compared as raw text; a value
				// without " to " throws ArrayIndexOutOfBoundsException.
				String[] temp = cd.value.split(" to ");
				cri=new Criteria(col,temp[0],QueryConstants.GREATER_EQUAL);
				cri=cri.and(col,temp[1],QueryConstants.LESS_EQUAL);
			}
		}
		else if("Boolean".equals(type)) {
			// Blank values add no criteria; otherwise yes, no and none, quoted or not, map to
			// TRUE, FALSE and null.
			if((cd.value != null) && !(cd.value.trim().equals(""))) {
				// Is
				if("18".equals(cri_name)) {
					// Operator 18 (is): equality with the mapped value; any other text leaves cri
					// null.
					if(("yes".equals(cd.value))||("\"yes\"".equals(cd.value)))
					{
                        cri = new Criteria(col, Boolean.TRUE, QueryConstants.EQUAL);
                    }else if(("no".equals(cd.value))||("\"no\"".equals(cd.value))){
                            cri = new Criteria(col, Boolean.FALSE, QueryConstants.EQUAL);
					}
					else if(("none".equals(cd.value))||("\"none\"".equals(cd.value))){
                            cri = new Criteria(col, null, QueryConstants.EQUAL);
                    }
				}
				else if("19".equals(cri_name)) {
					// Operator 19 (is not): inequality with TRUE or FALSE ORed with null, so unset
					// rows match too; none gives not-equal-to-null.
					if(("yes".equals(cd.value))||("\"yes\"".equals(cd.value)))
					{
                        cri = new Criteria(col, Boolean.TRUE, QueryConstants.NOT_EQUAL);
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
                    }else if(("no".equals(cd.value))||("\"no\"".equals(cd.value))){
						cri = new Criteria(col, Boolean.FALSE, QueryConstants.NOT_EQUAL);
						cri = cri.or(new Criteria(col, null, QueryConstants.EQUAL));
					}
					else if(("none".equals(cd.value))||("\"none\"".equals(cd.value))){
                            cri = new Criteria(col, null, QueryConstants.NOT_EQUAL);
					}
				}
			}
		}else {
			// Only the four types above are handled; any other type throws.
			throw new Exception("Unknown type !!!");
		}
		// May be null, e.g. for an operator id not listed in its type's branch or an unrecognized
		// Boolean value.
		return cri;
	}


	/**
	 * Splits the given value into a list of values, separated by commas; a value enclosed in double quotes
	 * is split at the quoted entries.
	 */
	private ArrayList parseString(String data) throws Exception{
        ArrayList v = new ArrayList();
        // Quoted form: the outer quotes are stripped and the inner text is split where a quote is
        // followed by optional spaces or tabs and a comma, e.g. "a", "b" gives a and b; the
        // value's quotes are left in place when no comma follows.
        if(data.startsWith("\"") && data.endsWith("\"")){
            data = data.substring(1,data.length()-1);
            StringBuffer buffer=new StringBuffer(data);
            int len = buffer.length();
		    int start = 0;
            int j;
            char c;

            for(int i=0;i<len;i++) {
                 c = buffer.charAt(i);
                 if(c=='"') {
                    j=i;
                    j++;
                    c=buffer.charAt(j);
                    while ((c==' ')||(c=='\t')) {
                        j++;
                        c=buffer.charAt(j);
                  	   }
                    c=buffer.charAt(j);
                    if(c==',') {
                        v.add(data.substring(start,i));
                        j++;
                        c=buffer.charAt(j);
                        while ((c==' ')||(c=='\t')) {
                            j++;
                            c=buffer.charAt(j);
                        } // End of while.
                        start=j+1;
                    }
                    i=j;
                 }
			} // End of for.
            v.add(data.substring(start,len));
        }else{
            // Unquoted text is split on commas and each part trimmed only when the first comma is
            // after position 0, e.g. "x, y" gives x and y; otherwise the whole text is one
            // untrimmed value, so ",x" stays ",x".
            if(data.indexOf(",")>0){
                String tmp[] = data.split(",");
                int len = tmp.length;
                for(int i=0;i<len;i++) {
					 v.add(tmp[i].trim());
                }
			}else{
				 v.add(data);
			}
		}
		return v;
	}

	/**
	 * This method will return date arrays,represents starting & ending time of the cureent day.
	 *
	 * @param baseDate represents the date as yyyy-MM-dd or in milliseconds.
	 */
	private Long[] parseDate(String baseDate,boolean isCustomView,boolean isOldCustomView) throws Exception{

		// Returns the start and end of the day containing baseDate in the server's default time
		// zone, e.g. a yyyy-MM-dd value gives 00:00:00.000 and 23:59:59.999 of that day. For
		// custom views that are not old-style, both bounds instead keep base's hour, minute and
		// second with milliseconds cleared, so they are equal. Text that is neither yyyy-MM-dd nor
		// a number makes Long.parseLong throw NumberFormatException.
		baseDate = getLongValue(baseDate);
		long millis=Long.parseLong(baseDate);
		java.util.Calendar base = java.util.Calendar.getInstance(java.util.Locale.US);
		base.setTimeInMillis(millis);
		java.util.Calendar from=java.util.Calendar.getInstance(java.util.Locale.US);
		from.clear();
		from.set(java.util.Calendar.YEAR, base.get(java.util.Calendar.YEAR));
		from.set(java.util.Calendar.MONTH, base.get(java.util.Calendar.MONTH));
		from.set(java.util.Calendar.DATE, base.get(java.util.Calendar.DATE));

		if(isCustomView && !isOldCustomView){
			from.set(java.util.Calendar.HOUR, base.get(java.util.Calendar.HOUR));
			from.set(java.util.Calendar.MINUTE, base.get(java.util.Calendar.MINUTE));
			from.set(java.util.Calendar.SECOND, base.get(java.util.Calendar.SECOND));
			from.set(java.util.Calendar.AM_PM, base.get(java.util.Calendar.AM_PM));
		}

		java.util.Calendar to=java.util.Calendar.getInstance(java.util.Locale.US);
		to.clear();
		to.set(java.util.Calendar.YEAR, base.get(java.util.Calendar.YEAR));
		to.set(java.util.Calendar.MONTH, base.get(java.util.Calendar.MONTH));
		to.set(java.util.Calendar.DATE, base.get(java.util.Calendar.DATE));

		if(isCustomView && !isOldCustomView){
			to.set(java.util.Calendar.HOUR, base.get(java.util.Calendar.HOUR));
			to.set(java.util.Calendar.MINUTE, base.get(java.util.Calendar.MINUTE));
			to.set(java.util.Calendar.SECOND, base.get(java.util.Calendar.SECOND));
			to.set(java.util.Calendar.AM_PM, base.get(java.util.Calendar.AM_PM));
		}else{
			to.set(java.util.Calendar.HOUR, 23);
			to.set(java.util.Calendar.MINUTE, 59);
			to.set(java.util.Calendar.SECOND, 59);
			to.set(java.util.Calendar.MILLISECOND, 999);
		}


		Long [] l= new Long[2];
		l[0] = new Long((from.getTime()).getTime());
		l[1] = new Long((to.getTime()).getTime());
		return l;

    }


	/**
	 * This method returns the required long value.
	 */
	private String getLongValue(String dateString) throws Exception{
		// yyyy-MM-dd text becomes the millis of that day's midnight in the default zone; null or
		// blank gives "-1"; text that fails to parse is returned unchanged, so a millisecond value
		// passes through.
		String longValue = "-1";
		try{
			if( (dateString == null ) || (dateString.trim().equals("")) ) {
				return longValue;
			}

				java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
				String toReturn                   = (Long.valueOf(format.parse(dateString).getTime())).toString();
				return toReturn;

		} catch(Exception e){
			longValue = dateString;
		}
		return longValue;

	}

	/**
	 * This method returns the type of operator.
	 */

	private String getCriteriaType(Long crid) throws Exception {
		// Two lookups: the operator row by CRITERIA_ID, then its type row by that row's
		// CRITERIA_TYPEID, whose CRITERIA_TYPE text is returned.
		DataObject dObj = ReportUtil.getInstance().getReportCriterias();
		Row rcri = dObj.getRow("ReportCriteria",new Criteria(Column.getColumn("ReportCriteria","CRITERIA_ID"),crid,QueryConstants.EQUAL));
		dObj = ReportUtil.getInstance().getReportCriteriaTypes();
		rcri = dObj.getRow("ReportCriteriaType",new Criteria(Column.getColumn("ReportCriteriaType","CRITERIA_TYPEID"),rcri.get("CRITERIA_TYPEID"),QueryConstants.EQUAL));
		return (String) rcri.get("CRITERIA_TYPE");
	}

	 private String getTrimmedLogMessage(StringBuffer logBuffer){
		    String message = null;
		    try{
    			    // Caps the message at its first 3500 characters; shorter buffers are returned
    			    // whole.
    			    if(logBuffer.length()>3500){
				        message = logBuffer.substring(0,3500);
			    }else{
				        message = logBuffer.toString();		    
			    }
		    }catch(Exception ex){
		        ex.printStackTrace();
		        logger.log(Level.INFO, "Original Message is {0}",logBuffer);
		    }
		    return message;
        	}

}
