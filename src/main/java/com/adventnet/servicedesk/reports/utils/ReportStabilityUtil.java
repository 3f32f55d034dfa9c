/*
 * Keeps report generation within configured limits and exposes those limits. It sorts each report
 * into complexity level 1, 2 or 3 by scanning its SQL text or module, then rewrites the SQL with a
 * TOP or LIMIT row cap for that level. It admits the user into a per-level map of running reports,
 * and a request is refused with a ReportException when a user or level cap is reached. Callers run
 * applyReportStabilityRestriction first, then fillReport and exportReport, then endReportOperation
 * on the same thread. Per-user state passes between these calls through ReportUtil user properties
 * keyed by the user ID plus a suffix, and setConfiguration changes the limits in both the database
 * and memory.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Status;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.util.JRLoader;

public class ReportStabilityUtil {

	/**
	 * Created eagerly, but the limits are read from the database only when getInstance is called,
	 * so until then the fields hold the DEFAULT_ values.
	 */
	private static ReportStabilityUtil staticInstance = new ReportStabilityUtil();
	/**
	 * A query that names any of these columns is classed as level 1, the most restricted level;
	 * getTableAlias supplies the table name used in the regexes of getReportLevel.
	 */
	private static final List<Column> RESTRICTED_COLUMNS = Arrays.asList(Column.getColumn("WORKORDER", "DESCRIPTION"), Column.getColumn("WORKORDERTODESCRIPTION", "FULLDESCRIPTION"), Column.getColumn("REQUESTRESOLUTION", "RESOLUTION"));
	/**
	 * Checked only when no module is given (query reports); the test is a plain substring test, so
	 * "workorder" also matches inside names such as "workorder_fields".
	 */
	private static final List<String> RESTRICTED_TABLES = Arrays.asList("WORKORDER","ARC_WORKORDER");
	/**
	 * Compared with the module name that ReportUtil.getModuleName returns for tabular and matrix
	 * reports; a match gives level 2.
	 */
	private static final List<String> RESTRICTED_MODULES = Arrays.asList("sdp.home.summary.allRequestsTitle", "sdp.report.title.incidentrequest", "sdp.requests.viewrequest.servicerequests", "sdp.archive.arcRequests");
	/**
	 * Maps user ID to the ID of the thread running that user's report, one map per level;
	 * applyUserLimit and endReportOperation change these maps only while holding the singleton's
	 * lock.
	 */
	private static HashMap<Long, Long> reportUsersL1 = new HashMap<Long, Long>(); 
	private static HashMap<Long, Long> reportUsersL2 = new HashMap<Long, Long>(); 
	private static HashMap<Long, Long> reportUsersL3 = new HashMap<Long, Long>(); 
	public static final int DEFAULT_DESC_ROWS_LIMIT = 5000;
	public static final int DEFAULT_UDFCHAR_ROWS_LIMIT = 30000;
	public static final int DEFAULT_REQUEST_ROWS_LIMIT = 50000;
	public static final int DEFAULT_MAX_ROWS_LIMIT = 50000;
	public static final int DEFAULT_MAX_REPORT_USERS = 15;
	/**
	 * Minutes; fillReport and exportReport multiply it by 60000 to get milliseconds, so the
	 * default 20 becomes 1,200,000 ms.
	 */
	public static final int DEFAULT_REPORT_TIMEOUT = 20; //in minute
	
	private int l1ReportLimit = DEFAULT_DESC_ROWS_LIMIT;
	private int l2AReportLimit = DEFAULT_UDFCHAR_ROWS_LIMIT;
	private int l2BReportLimit = DEFAULT_REQUEST_ROWS_LIMIT;
	private int l3ReportLimit = DEFAULT_MAX_ROWS_LIMIT;
	/**
	 * Default cap on concurrent level 1 reports; once the configuration loads it becomes a quarter
	 * of l2MaxReportUsers.
	 */
	private int l1MaxReportUsers = 3;
	private int l2MaxReportUsers = DEFAULT_MAX_REPORT_USERS;
	private int reportTimeOut = DEFAULT_REPORT_TIMEOUT;
	/**
	 * Row cap for audit reports; it stays 0 until the "maxWorkstation" parameter is loaded or set.
	 */
	private int maxWorkstation = 0;
	private final static String ENTITY = "PerformanceSettings";
	
	/**
	 * Stays false while loading fails, so each getInstance call tries the load again until it
	 * succeeds.
	 */
	private static boolean isReportStabilityConfLoaded = Boolean.FALSE;
	private static Logger logger = Logger.getLogger(ReportStabilityUtil.class.getName());	
	
	/**
	 * Reads every row of the four categories in one query, then picks each parameter out of the
	 * DataObject by its PARAMETER value. PARAMVALUE is cast to String and parsed, so a missing row
	 * or a non-numeric value throws. Fields assigned before the failure keep their new values, and
	 * later ones keep their old values. False is returned so that the load is retried.
	 */
	private boolean loadReportStabilityConfiguration() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
			sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig","*"));
			sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig","CATEGORY"),new String[]{"ReportUsers", "ReportRows", "ReportTime", "AuditReport"},QueryConstants.IN));

			DataObject dataObject = DataAccessUtil.getInstance().get(sq);		
			l1ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"upperRowsLimit",QueryConstants.EQUAL)));
			l2AReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"udfCharRowsLimit",QueryConstants.EQUAL)));
			l3ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxRowsLimit",QueryConstants.EQUAL)));
			// There is no separate stored parameter for the request row limit; it always follows
			// maxRowsLimit.
			l2BReportLimit = l3ReportLimit;
			l2MaxReportUsers = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxReportUsers",QueryConstants.EQUAL)));
			// Integer division: a maxReportUsers of 15 allows 3 level 1 reports, and 10 allows 2.
			l1MaxReportUsers = l2MaxReportUsers / 4;
			reportTimeOut = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"reportTimeOut",QueryConstants.EQUAL)));
			maxWorkstation = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxWorkstation",QueryConstants.EQUAL)));
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while getting report stability configuration from database: " + e);
			e.printStackTrace();
			return Boolean.FALSE;
		}
		logger.log(Level.INFO, "Report Stability configuration loaded:");
		logger.log(Level.INFO, "\t l1ReportLimit (descRowsLimit) = " + l1ReportLimit);
		logger.log(Level.INFO, "\t l2AReportLimit (udfCharRowsLimit) = " + l2AReportLimit);
		logger.log(Level.INFO, "\t l2BReportLimit (requestRowsLimit) = " + l2BReportLimit);
		logger.log(Level.INFO, "\t l3ReportLimit (maxRowstLimit) = " + l3ReportLimit);
		logger.log(Level.INFO, "\t l2MaxReportUsers = " + l2MaxReportUsers);
		logger.log(Level.INFO, "\t l1MaxReportUsers = " + l1MaxReportUsers);
		logger.log(Level.INFO, "\t reportTimeOut = " + reportTimeOut);
		logger.log(Level.INFO, "\t maxWorkstation = " + maxWorkstation);
		return Boolean.TRUE;
	}
	
	private ReportStabilityUtil() {
	}
	
	/**
	 * Singleton for ReportStabilityUtil
	 * @return instance of ReportStabilityUtil
	 */
	public static ReportStabilityUtil getInstance() {
		// The check and the load are not synchronized together, so two first callers may both run
		// the load; each one reads the same rows.
		if(isReportStabilityConfLoaded == Boolean.FALSE) {
			isReportStabilityConfLoaded = staticInstance.loadReportStabilityConfiguration();
		}
		return staticInstance;
	}
	
	/**
	 * Enum for variuos report operations.
	 *
	 */
	public enum Operation {
		GENERATE_QUERY_REPORT,
		GENERATE_TABULAR_REPORT,
		GENERATE_AUDIT_REPORT,
		GENERATE_MATRIX_REPORT,
		/**
		 * For export, applyReportStabilityRestriction reuses the level stored by the earlier
		 * generate call instead of parsing a query.
		 */
		EXPORT_REPORT}
	
	/**
	 * Returns 1 when the SQL touches a restricted column, 2 when it touches a restricted table or
	 * module, and otherwise 3. The query argument is not read.
	 */
	private int getReportLevel(String queryString, SelectQueryImpl query, String module) throws Exception {
		String queryStringL = queryString.toLowerCase();
		int reportLevel = 3;
		String tableNameforRegex,columnNameforRegex,starRegex,tableRegex;
		starRegex = tableRegex = null;
		// Stops at the first column that proves level 1; a column that does not prove it leaves
		// the level at 3 and moves on to the next entry.
		for(Column columnName: RESTRICTED_COLUMNS){
			tableNameforRegex = columnName.getTableAlias();
			columnNameforRegex = columnName.getColumnName();
			starRegex = "(?i)(?s)\\b+select\\s\\*\\sfrom\\s("+tableNameforRegex+")";
			// Matches the whole lowercased query only if the table name appears bounded by
			// whitespace, a quote, a closing parenthesis or the ends of the string; for example
			// "select x from workorder wo" matches.
			tableRegex = "(?s)((.*)(\\s))?((.*)[\"])?"+tableNameforRegex.toLowerCase()+"([)](.*))?([\"](.*))?((\\s)(.*))?";
             if(queryStringL.matches((tableRegex))){
            	    boolean isStarQuery = false;
            	    // Matched against the whole original query, so only a query that consists
            	    // solely of select * from the table (any case) is caught here.
            	    Pattern p = Pattern.compile(starRegex);
      		        Matcher m;
      		        m = p.matcher(queryString);
            	    if(m.matches()){
            	    isStarQuery = true;
			    	reportLevel = 1;
            	    }
            	    if(isStarQuery)
            	       break;
            	    else{
            	    	// A column counts if it is qualified by the table name, or by the alias
            	    	// that follows the table name, or if it appears with no qualifier at all.
            	    	if(queryStringL.contains(columnNameforRegex.toLowerCase())){
            	    	   if(queryStringL.contains(tableNameforRegex.toLowerCase()+"."+columnNameforRegex.toLowerCase())){
            	    		  reportLevel = 1; 
            	    		  break;
            	    	   }
            	    	   else if(queryStringL.contains("."+columnNameforRegex.toLowerCase())){
            	    		   // The alias is taken as the first space-separated word of the text
            	    		   // from the index that StringUtil.getIndex returns. For "select
            	    		   // wo.description from workorder wo", "wo.description" is then found
            	    		   // and the level becomes 1. If the alias does not match, the level
            	    		   // is left unchanged.
            	    		   int tableIndex = StringUtil.getInstance().getIndex(queryString,"\\s+"+tableNameforRegex+"\\s+", "first", "end");
   			        		   String subString =queryString.substring(tableIndex);
   			        		   String arr[] = subString.split(" ");
   			        		   String aliasName = arr[0].trim().toLowerCase();
   			        		   if(queryStringL.contains(aliasName+"."+columnNameforRegex.toLowerCase())){
    	    	 	              reportLevel = 1; 
    	    	 	              break;
   			        		   }
    	    		   }
    	    		   else if(queryStringL.contains(columnNameforRegex.toLowerCase())) {
    	    			   reportLevel = 1; 
         	    		   break;
    	    		   }
    	    	   }
              }
         }
	   }	
		// Level 2 is decided by table names only for query reports (no module); tabular and matrix
		// reports are judged by their module instead.
		if(reportLevel!=1){
	 	  if(module == null) {
			   for(String table: RESTRICTED_TABLES) {
				   if(queryStringL.contains(table.toLowerCase())){
					  reportLevel=2;
				   	  break;
				   }
			      }
			   }
	 	   else if(RESTRICTED_MODULES.contains(module)) {
	 		  reportLevel=2;
		   	  }
	   }
	   return reportLevel;
	}
	
	
	/**
	 * Caps the result rows of the SQL by the report level, stores the chosen cap under userID +
	 * "_report_row_limit", and returns the rewritten SQL. Any text that does not start with
	 * "select " after trimming is returned as it is, and no cap is stored for it.
	 */
	private String applyRowLimit(int reportLevel, Long userID, Operation operation, String queryString) throws Exception {
		if(!queryString.trim().toLowerCase().startsWith("select ")) {
			return queryString;
		}
		// Defaults: level 1 gives 5000, level 2 gives 30000, and level 3 gives 50000.
		long rowLimit = reportLevel == 1 ? l1ReportLimit : reportLevel == 2 ? l2AReportLimit : l3ReportLimit;
		String regex = "(?i)(?s).*(\\budf_char\\d+\\b|\\*).*(\\bworkorder_fields\\b).*";		// Searching for report query that accesses UDF
		// The regex looks for a udf_char column or "*" followed later by workorder_fields. A level
		// 2 query without that pattern gets the request limit instead, which equals the max row
		// limit (50000 by default, not 30000).
		if(reportLevel == 2 && !queryString.matches(regex)) {
			rowLimit = l2BReportLimit;
		}
		// Stored before the operation-specific rewriting below, so for audit reports the property
		// holds the level-based value rather than the workstation cap.
		ReportUtil.getInstance().setUserReportProperties(userID + "_report_row_limit", rowLimit);
		if(operation == Operation.GENERATE_QUERY_REPORT) { //Applying row limit based on query
			if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")) { //Applying row limit based on query.
				// An existing DISTINCT TOP n is kept when n is already within the cap, and lowered
				// to the cap otherwise; for example, TOP 100000 with a cap of 5000 becomes TOP
				// 5000.
				if(queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+top+\\s+\\d+.*")) {
					Pattern pattern = Pattern.compile("(?i)(?s)select\\s+distinct\\s+top\\s+(.*?)\\s+");
					Matcher matcher = pattern.matcher(queryString);
					long topLimit = Long.MAX_VALUE;
					if(matcher.find()) {
						topLimit = Long.valueOf(matcher.group(1));
					}
					// If the number after TOP could not be read, topLimit stays at Long.MAX_VALUE,
					// so the cap is written in.
					if(topLimit > rowLimit) {
						queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+top\\s+\\d+", "select distinct top " + rowLimit);
					}
				}
				else if(queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+.*")) {
					// TOP must follow DISTINCT in SQL Server syntax, so the cap is inserted after
					// the keyword rather than after SELECT.
					queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+", "select distinct top "+ rowLimit + " ");
				}
				else if(queryString.matches("(?i)(?s)\\s*select\\s+top\\s+\\d+.*")) {
					Pattern pattern = Pattern.compile("(?i)select\\s+top\\s+(.*?)\\s+");
					Matcher matcher = pattern.matcher(queryString);
					long topLimit = Long.MAX_VALUE;
					if(matcher.find()) {
						topLimit = Long.valueOf(matcher.group(1));
					}
					if(topLimit > rowLimit) {
						queryString = queryString.replaceFirst("(?i)select\\s+top\\s+\\d+", "select top " + rowLimit);
					}
				}
				else {
					// The query is known to begin with select (checked at the top), so the first
					// match is the leading keyword.
					queryString = queryString.replaceFirst("(?i)select", "select top " + rowLimit);
				}
			}
			else {	//Other databases
				// Matches only a LIMIT clause with one or two numbers at the very end of the
				// query; any other query gets a LIMIT appended at the end.
				if(queryString.matches("(?i)(?s).*\\blimit\\s+((\\d+)|(\\d+\\s*[,]\\s*\\d+))\\s*$")) {
					// lastIndexOf finds the trailing clause even if "limit" appears earlier in the
					// text; the 5 skips the word itself.
					int limitIndex = queryString.toLowerCase().lastIndexOf("limit");
					String limitString = queryString.substring(limitIndex + 5).trim();
					if(limitString.matches("\\d+")) {
						long limitValue;
						try{
							limitValue = Long.valueOf(limitString);
						}
						catch(NumberFormatException e) {
							limitValue = Long.MAX_VALUE;
						}
						if(limitValue > rowLimit) {
							// A value too large for a long becomes Long.MAX_VALUE in the catch, so
							// it is also replaced by the cap.
							queryString = queryString.substring(0, limitIndex) + " limit " + rowLimit;
						}
					}
					else {
						// In the "a, b" form the second number is treated as the row count, and
						// the first number (the offset) is kept. For example, "limit 10, 100000"
						// with a cap of 5000 becomes "limit 10, 5000".
						String[] limitArray = limitString.split(",");
						long lowLimit;
						long highLimit;
						try {
							lowLimit = Long.valueOf(limitArray[0].trim());
						} 
						catch(NumberFormatException e) {
							lowLimit = 0;
						}
						try {
							highLimit = Long.valueOf(limitArray[1].trim());
						}
						catch(NumberFormatException e) {
							highLimit = Long.MAX_VALUE;
						}
						// An unparsable count is treated as unbounded and capped, while an
						// unparsable offset becomes 0.
						if(highLimit > rowLimit) {
							queryString = queryString.substring(0, limitIndex) + " limit " + lowLimit + ", " + rowLimit;
						}
					}
				}
				else {
					// For any other tail, a new LIMIT is simply appended.
					queryString = queryString + " limit " + rowLimit;
				}
			}
		}
		else if(operation == Operation.GENERATE_TABULAR_REPORT || operation == Operation.GENERATE_MATRIX_REPORT) { //Applying row limit on tabular report.
			if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")) {
				// Tabular and matrix SQL is capped without checking for an existing TOP or LIMIT.
				queryString = queryString.replaceFirst("(?i)select", "select top " + rowLimit);
			}
			else {
				queryString = queryString + " limit " + rowLimit;
			}
		}
		else if(operation == Operation.GENERATE_AUDIT_REPORT){ //Applying row limit on audit report.
			// Audit reports are capped by the configured maxWorkstation value, whatever their
			// level.
			rowLimit = getMaxWorkstation();
			if("mssql".equals(ReportUtil.getInstance().getActiveDBServer())) {
				// A literal text replacement; if the audit SQL does not contain exactly this
				// select-list text, the query is returned uncapped on SQL Server.
				queryString = queryString.replace("select distinct(ah.WORKSTATIONID)","select distinct top "+rowLimit+" ah.WORKSTATIONID");
			}
			else {
				queryString = queryString+ " limit " + rowLimit;
			}
		}
		return queryString;
	}
	
	
	/**
	 * Admits the user into one level map or throws a ReportException. The codes are 70001 when the
	 * user already has a report running, 70002 when the shared level 1 and 2 cap is reached, and
	 * 70003 when the level 1 cap is reached. Level 3 reports have no concurrency cap.
	 */
	private void applyUserLimit(int reportLevel, Long userID) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
		
		synchronized(this) {
			// One running report per user, counted across all three levels.
			if(reportUsersL1.containsKey(userID) || reportUsersL2.containsKey(userID) || reportUsersL3.containsKey(userID)) {
				logger.log(Level.INFO, "Report already runnning: while userid  ("+userID+") tried to run report.");
				throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
			}
			else if(reportLevel == 1 || reportLevel == 2) {
				// Levels 1 and 2 share one cap. With 15 allowed and 3 for level 1, a fourth level
				// 1 user is refused, while level 2 users are still admitted until the two maps
				// together hold 15 entries.
				if((reportUsersL2.size() + reportUsersL1.size()) >= l2MaxReportUsers) {
					logger.log(Level.INFO, "Max report limit reached: while userid  ("+userID+") tried to run report");
					throw new ReportException(bnd.getString("sdp.reports.generalLimitReached",new Object[]{l2MaxReportUsers}), 70002L);
				}
				else if(reportLevel == 1){
					if(reportUsersL1.size() >= l1MaxReportUsers) {
						logger.log(Level.INFO, "Max report limit reached: while userid (" + userID + ") tried to run report");
						throw new ReportException(bnd.getString("sdp.reports.descriptionLimitReached",new Object[]{l1MaxReportUsers}), 70003L);
					}
					// The thread ID is recorded so that only the same thread can release the slot
					// in endReportOperation.
					reportUsersL1.put(userID, Thread.currentThread().getId());
					logger.log(Level.INFO, "Put Thread Id: "+ Thread.currentThread().getId()+" in L1 for user ID: "+ userID);
				}
				else {
					reportUsersL2.put(userID, Thread.currentThread().getId());
					logger.log(Level.INFO, "Put Thread Id: "+ Thread.currentThread().getId()+" in L2 for user ID: "+ userID);
				}
			}
			else {
				reportUsersL3.put(userID, Thread.currentThread().getId());
				logger.log(Level.INFO, "Put Thread Id: "+ Thread.currentThread().getId()+" in L3 for user ID: "+ userID);
			}
		}
		logger.log(Level.INFO, "Report stability applied for userid:  ("+userID+")");
	}
	
	
	/**
	 * Determines the report complexity level (for export, the level stored earlier for the user is reused) and stores it.
	 * Based on the level it applies the row limit to the query and, for reports that are not scheduled, the user limit.
	 * @param userID
	 * @param operation
	 * @param isScheduledReport
	 * @return query with row limit applied, or null for export.
	 * @throws Exception
	 */
	public String applyReportStabilityRestriction(Long userID, Operation operation, boolean isScheduledReport) throws Exception {
		String queryString = null;
		SelectQueryImpl query = null;
		int reportLevel = 3;	//Default complexity level is set to 3.
		try {
			// The report ID is read only for the log line below.
			Object reportID = ReportUtil.getInstance().getUserReportProperties(userID+"_reportId");
			ServiceDeskUtil.getInstance().getUserName(userID);
			logger.log(Level.INFO, "Stability to be applied for report: "+reportID+ " userid: ("+userID+")");
			printReportUsers();
			// Export takes no query; queryString stays null, so the method returns null, and the
			// stored level (or 3 if none is stored) decides the user limit.
			if(operation == Operation.EXPORT_REPORT) {
				Integer storedLevel = (Integer) ReportUtil.getInstance().getUserReportProperties(userID+"_report_complexity_level");
				if(storedLevel != null) {
					reportLevel = storedLevel;
				}
			}
			else {
				if(operation == Operation.GENERATE_QUERY_REPORT) {
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userID+"_qreport_query");
					reportLevel = getReportLevel(queryString, null, null);
				}
				else if(operation==Operation.GENERATE_AUDIT_REPORT){
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userID+"_main_query");
					// Audit reports are fixed at level 2; their SQL is not scanned.
					reportLevel = 2;
				}
				else {
					if(operation == Operation.GENERATE_TABULAR_REPORT) {
						queryString = (String) ReportUtil.getInstance().getUserReportProperties(userID+"_query");
						query = (SelectQueryImpl) ReportUtil.getInstance().getUserReportProperties(userID+"_select_query_object");
						String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userID+"_moduleID"));
						reportLevel = getReportLevel(queryString, query, module);
					}
					else {//Matrix report
						queryString = (String) ReportUtil.getInstance().getUserReportProperties(userID+"_query");
						String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userID+"_moduleID"));
						reportLevel = getReportLevel(queryString, null, module);
					}
				}
				//Save the report level and apply row limit.
				ReportUtil.getInstance().setUserReportProperties(userID+"_report_complexity_level", reportLevel);
				// Row limiting is skipped only for an audit report whose query is null.
				if(operation != Operation.GENERATE_AUDIT_REPORT || queryString!=null){
					queryString = applyRowLimit(reportLevel, userID, operation, queryString);	//Apply row limit.
				}
			}
			// Scheduled reports take no slot, so endReportOperation for them finds nothing to
			// remove and only logs.
			if(isScheduledReport == Boolean.FALSE) {
				applyUserLimit(reportLevel, userID);	//Apply user limit. Not applied for scheduled reports.
			}
		}
		catch(ReportException e) {
			// Limit rejections are rethrown as they are, without the severe log that other
			// failures get below.
			throw e;
		}		
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while applying stability strategy on report", e);
			throw e;
		}
		return queryString;
	}
	
	
	/**
	 * Frees the user's slot, but only when the stored thread ID equals the calling thread's ID. A
	 * call from another thread, or for a user with no slot, only logs. Every successful
	 * applyUserLimit call that is not for a scheduled report therefore needs a matching call on
	 * the same thread.
	 */
	public void endReportOperation(Long userID) throws Exception {
		try {
			logger.log(Level.INFO, "End report operation for user ID: "+userID+ " called  by thread Id: "+ Thread.currentThread().getId());
			synchronized (this) {
				// applyUserLimit puts a user in at most one map, so at most one of these branches
				// can match.
				if(reportUsersL1.containsKey(userID) && reportUsersL1.get(userID).equals(Thread.currentThread().getId())){
					reportUsersL1.remove(userID);
					logger.log(Level.INFO, "Removed threadID: "+ Thread.currentThread().getId()+" from L1 for user ID: "+ userID);
				}
				else if(reportUsersL2.containsKey(userID) && reportUsersL2.get(userID).equals(Thread.currentThread().getId())){
					reportUsersL2.remove(userID);
					logger.log(Level.INFO, "Removed threadID: "+ Thread.currentThread().getId()+" from L2 for user ID: "+ userID);
				}
				else if(reportUsersL3.containsKey(userID) && reportUsersL3.get(userID).equals(Thread.currentThread().getId())){
					reportUsersL3.remove(userID);
					logger.log(Level.INFO, "Removed threadID: "+ Thread.currentThread().getId()+" from L3 for user ID: "+ userID);
				}
				else {
					logger.log(Level.INFO, "No condition match has occured for thread Id: "+ Thread.currentThread().getId());
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while applying stability strategy on report", e);
			throw e;
		}
	}
	
	/**
	 * 
	 * This method handles query operation of fill jasper report.
	 * 
	 * @param userID
	 * @param jasper_file
	 * @param map
	 * @param conn
	 * @param ds
	 * @return
	 * @throws Exception
	 */
	public JasperPrint fillReport(Long userID, String jasper_file, Map<String, Object> map, Connection conn, JRDataSource ds) throws Exception {
		try {
			JasperPrint print = null;
			// The compiled report is loaded from the file on every call.
			JasperReport jasperReport = (JasperReport) JRLoader.loadObject(new File( jasper_file ));
			JRBaseFiller filler = JRFiller.createFiller(DefaultJasperReportsContext.getInstance(), jasperReport );
			if(conn != null) {
				// Limits how long the connection waits on the database during the fill to
				// reportTimeOut minutes, for example 20 × 60000 = 1,200,000 ms. When a connection
				// is given it is used, and ds is ignored.
				conn.setNetworkTimeout(null, reportTimeOut*60000);
				print = filler.fill(map, conn);
			}
			else if(ds != null) {
				print = filler.fill(map, ds);
			}
			// REPORT_COUNT is the built-in Jasper count of processed records; it is stored for the
			// caller as userID + "_report_row_count".
			Integer rowCount = (Integer) filler.getVariableValue("REPORT_COUNT");
			ReportUtil.getInstance().setUserReportProperties(userID+"_report_row_count", rowCount);
			ReportUtil.getInstance().setUserReportProperties(userID+"_jasperprint_object", print);
		}
		catch(JRException e) {
			Throwable jasperCause = e.getCause();
			if(jasperCause != null) {
				Throwable actualCause = jasperCause.getCause();
				// A socket read timeout appears two levels below the JRException. It becomes a
				// ReportException with code 70004, and other fill errors are printed and rethrown
				// unchanged.
				if(actualCause != null && "Read timed out".equals(actualCause.getMessage())) {
					throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID)).getString("sdp.reports.reportGenerationTimedOut"), 70004L);
				}
			}
			e.printStackTrace();
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		// The print is read back from the user property and then removed, so that property never
		// holds it after this method returns.
		JasperPrint print = (JasperPrint) ReportUtil.getInstance().getUserReportProperties(userID+"_jasperprint_object");
		ReportUtil.getInstance().removeUserProperty(userID+"_jasperprint_object");
		return print;
	}
	
	/**
	 * This method handles export operation of report with timeout.
	 * @param userID - User ID
	 * @param exporter - JRExporter object configured with input and output
	 * @throws Exception - Export Exception
	 */
	public void exportReport(Long userID, JRExporter exporter) throws Exception {
		Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userID+"_report_complexity_level");
		// Level 3, or no stored level, exports on the calling thread with no time limit.
		if(level == null || level.intValue() > 2) { //report with complexity level 3 or no stored level is exported without time out
			exporter.exportReport();
		}
		else {	// report with complexity level 1 and 2 will have time out.
				AtomicReference<Exception> exportErrorRef = new AtomicReference<>();
				// Levels 1 and 2 export on a separate thread so the caller can stop waiting after
				// reportTimeOut minutes; any exception is carried back through exportErrorRef.
				Thread t = new Thread() {
					public void run() {
						try {
							exporter.exportReport();
						} catch (Exception e) {
							exportErrorRef.set(e);
						}
					}
				};
				t.start();
				// Waits at most reportTimeOut minutes; join returns earlier if the export
				// finishes.
				t.join(reportTimeOut*60000); 
				if(t.isAlive()) {		// Timed out for export
					// interrupt only sets the thread's interrupt flag, so an exporter that does
					// not check it may keep running after the 70004 exception is thrown.
					t.interrupt();
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
					throw new ReportException(bnd.getString("sdp.reports.reportExportTimedOut"), 70004L);
				}
				// An export failure inside the thread is rethrown here, in the caller's thread.
				if(exportErrorRef.get() != null) {
					throw exportErrorRef.get();
				}
		}
	}
	
	/**
	 * Logs each level map as user ID -> thread ID; any exception is logged and swallowed so that
	 * logging cannot stop a report.
	 */
	private void printReportUsers() {
		try {
			String msg = "Reports being used by:\n";
			msg += "L1 = {";
			for(Long userID: reportUsersL1.keySet()) {
				msg += "("+userID+") -> " + reportUsersL1.get(userID) + ", ";
			}
			msg += "}\nL2 = {";
			for(Long userID: reportUsersL2.keySet()) {
				msg += "("+userID+") -> " + reportUsersL2.get(userID) + ", ";
			}
			msg += "}\nL3 = {";
			for(Long userID: reportUsersL3.keySet()) {
				msg += "("+userID+") -> " + reportUsersL3.get(userID) + ", ";
			}
			msg += "}";
			logger.log(Level.INFO, msg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while printing users.");
			e.printStackTrace();
		}
		
	}
	/**
	 * 
	 * get max row limit from stabilityglobalconfig table
	 */
	 public Integer getMaxRowLimit()
	 {
		 return l3ReportLimit;	
	 }
	 /**
		 * 
		 * get udfChar row limit from stabilityglobalconfig table
		 */
	 public Integer getUDFCharRowLimit()
	 {
		return l2AReportLimit;	
	 }
	 /**
		 * 
		 * get request row limit from stabilityglobalconfig table
		 */
	 public Integer getRequestRowLimit()
	 {
		// Always equal to getMaxRowLimit, because the request limit follows maxRowsLimit on load
		// and in setConfiguration.
		return l2BReportLimit;		
	 }
	 /**
		 * 
		 * get desc row limit from stabilityglobalconfig table
		 */
	 public Integer getDescRowLimit()
	 {
		 return l1ReportLimit;	
	 }
	 /**
		 * 
		 * get report timeout from stabilityglobalconfig table
		 */
	 public Integer getReportTimeOut()
	 {
		return reportTimeOut;		
	 }

	 /**
	  * How many characters of a text-area column a report shows (the StabilityGlobalConfig
	  * parameter descCharactersSizeLimit); 0, when it is not set, shows them whole.
	  */
	 public int getDescCharactersSizeLimit()
	 {
		 // Read from the database on every call rather than cached; a non-numeric value or any
		 // failed lookup also gives 0.
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"descCharactersSizeLimit",QueryConstants.EQUAL);
			 Object value = DataAccessUtil.getInstance().get("StabilityGlobalConfig", criteria).getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
			 return value == null ? 0 : Integer.parseInt(value.toString().trim());
		 } catch (Exception e) {
			 logger.log(Level.SEVERE, "Exception while getting the description characters limit: " + e);
			 return 0;
		 }
	 }

	 /**
	  * The row cap that applyRowLimit uses for audit reports.
	  */
	 public int getMaxWorkstation(){
		 return maxWorkstation;
	 }
	 
	
	/**
	 * This method sets the new stability configuration(Report Row and users limit) and update the database.
	 * @param newL1ReportLimit = Report descRowsLimit.
	 * @param newL2ReportLimit = Report udfCharRowsLimit.
	 * @param newL3ReportLimit = Report maxRowstLimit (also used as requestRowsLimit).
	 * @param newL2MaxReportUsers = Report maxReportUsers.
	 * @param newReportTimeOut = Report reportTimeOut (in minutes).
	 * @param newMaxWorkstation = Audit report maxWorkstation.
	 * @throws Exception 
	 */
	public void setConfiguration(Integer newL1ReportLimit, Integer newL2ReportLimit, Integer newL3ReportLimit, 
			Integer newL2MaxReportUsers, Integer newReportTimeOut, Integer newMaxWorkstation) throws Exception {
		// Reads the same four categories as the loader, so that each changed parameter's row can
		// be staged in one DataObject.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig","*"));
		sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig","CATEGORY"),new String[]{"ReportUsers", "ReportRows", "ReportTime", "AuditReport"},QueryConstants.IN));
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		String msg = "";
		// Set when any parameter is staged; the transaction, audit history and system log run only
		// then.
		boolean updated = false;
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
		// Each argument is applied only if it is non-null, positive and different from the current
		// value; the in-memory field changes as soon as its row is staged.
		if(newL1ReportLimit != null && newL1ReportLimit.intValue() > 0 && newL1ReportLimit.intValue() != l1ReportLimit) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"upperRowsLimit",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newL1ReportLimit);
			dataObject.updateRow(row);
			msg = msg + "Row limit for report with request description/resolution updated to " + newL1ReportLimit + " from " + l1ReportLimit +".\n";
			fieldDiffArrayList.add(new FieldDiff("upperRowsLimit", Integer.valueOf(l1ReportLimit), newL1ReportLimit));
			l1ReportLimit = newL1ReportLimit;
			updated = true;
		}
		if(newL2ReportLimit != null && newL2ReportLimit.intValue() > 0 && newL2ReportLimit.intValue() != l2AReportLimit) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"udfCharRowsLimit",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newL2ReportLimit);
			dataObject.updateRow(row);
			msg = msg + "Row limit for report with request text additional fields updated to " + newL2ReportLimit + " from " + l2AReportLimit +".\n";
			fieldDiffArrayList.add(new FieldDiff("udfCharRowsLimit", Integer.valueOf(l2AReportLimit), newL2ReportLimit));
			l2AReportLimit = newL2ReportLimit;
			updated = true;
		}
		if(newL3ReportLimit != null && newL3ReportLimit.intValue() > 0 && newL3ReportLimit.intValue() != l3ReportLimit) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxRowsLimit",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newL3ReportLimit);
			dataObject.updateRow(row);
			msg = msg + "Report max row limit updated to " + newL3ReportLimit + " from " + l3ReportLimit +".\n";
			fieldDiffArrayList.add(new FieldDiff("maxRowsLimit", Integer.valueOf(l3ReportLimit), newL3ReportLimit));
			l3ReportLimit = newL3ReportLimit;
			// Changing the max row limit also moves the request row limit, which always mirrors
			// it.
			l2BReportLimit = l3ReportLimit;
			updated = true;
		}
		if(newL2MaxReportUsers != null && newL2MaxReportUsers.intValue() > 0 && newL2MaxReportUsers.intValue() != l2MaxReportUsers) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxReportUsers",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newL2MaxReportUsers);
			dataObject.updateRow(row);
			msg = msg + "Report max users limit updated to " + newL2MaxReportUsers + " from " + l2MaxReportUsers +".\n";
			fieldDiffArrayList.add(new FieldDiff("maxReportUsers", Integer.valueOf(l2MaxReportUsers), newL2MaxReportUsers));
			l2MaxReportUsers = newL2MaxReportUsers;
			// The level 1 user cap is recomputed as a quarter, for example 20 users allows 5 level
			// 1 reports.
			l1MaxReportUsers = l2MaxReportUsers / 4;
			updated = true;
		}
		if(newReportTimeOut != null && newReportTimeOut.intValue() > 0 && newReportTimeOut.intValue() != reportTimeOut) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"reportTimeOut",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newReportTimeOut);
			dataObject.updateRow(row);
			msg = msg + "Report timeout updated to " + newReportTimeOut + " minutes from " + reportTimeOut +" minutes.\n";
			fieldDiffArrayList.add(new FieldDiff("reportTimeOut", Integer.valueOf(reportTimeOut), newReportTimeOut));
			reportTimeOut = newReportTimeOut;
			updated = true;
		}
		// Unlike the other values, 0 is accepted here.
		if(newMaxWorkstation != null && newMaxWorkstation.intValue() > -1 && newMaxWorkstation.intValue() != maxWorkstation) {
			Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig","PARAMETER"),"maxWorkstation",QueryConstants.EQUAL));
			row.set("PARAMVALUE", newMaxWorkstation);
			dataObject.updateRow(row);
			msg = msg + "Max WorkStation limit updated to " + newMaxWorkstation + "  from "+ maxWorkstation + ".\n";
			fieldDiffArrayList.add(new FieldDiff("maxWorkstation", Integer.valueOf(maxWorkstation), newMaxWorkstation));
			maxWorkstation = newMaxWorkstation;
			updated = true;
		}
		
		
		// The staged rows are written in one user transaction. The old and new values are then
		// recorded in the admin audit history under the PerformanceSettings module with entity ID
		// 1.
		if(updated) {
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(dataObject);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				paramMap.put("module", ENTITY);
				paramMap.put("operation", "edit");
				paramMap.put("entityId", 1L);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null, paramMap);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while saving report stability settings: ", e);
				// Rolls back only if a transaction is still associated with the thread; the
				// exception is then rethrown to the caller.
				if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				throw e;
			}
			// The combined change message is also written to the system log.
			logger.log(Level.INFO, "Report stability settings updated by userid " + ServiceDeskUtil.getInstance().getUserId() + ":\n" + msg);
			ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Stability", msg, "", 2, 2);
		}
	}

}
