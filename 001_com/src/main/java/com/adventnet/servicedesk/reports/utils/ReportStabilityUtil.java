/*
 * Guards report runs by sorting each report query into level 1, 2 or 3 by the request tables and
 * columns it touches, capping its rows in the SQL by level, and admitting a bounded number of
 * concurrent report users. Limits are loaded from StabilityGlobalConfig rows into one singleton,
 * and each setter mirrors its value into an external cache that the getters read first. A run
 * calls applyReportStabilityRestriction, then fillReport or exportReport under a timeout in
 * minutes, then endReportOperation from the same thread to free the user's slot. setConfiguration
 * saves admin changes to the table with audit history.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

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

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizationHelper;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.export.Exporter;

import org.json.JSONObject;

public class ReportStabilityUtil {

	/**
	 * The one instance; every static setter writes into its fields, and getInstance returns it
	 * after trying to load the configuration.
	 */
	private static final ReportStabilityUtil STATIC_INSTANCE = new ReportStabilityUtil();

	/**
	 * Columns whose mention in a query makes it level 1, which has the strictest row and user
	 * caps. getReportLevel uses each entry's table alias and column name, so the ARC_ entries
	 * catch the same columns on archived tables.
	 */
	private static final List<Column> RESTRICTED_COLUMNS = Arrays.asList(
			Column.getColumn("WORKORDER", "DESCRIPTION"),
			Column.getColumn("WORKORDERTODESCRIPTION", "FULLDESCRIPTION"),
			Column.getColumn("REQUESTRESOLUTION", "RESOLUTION"),
			Column.getColumn("ARC_WORKORDER", "DESCRIPTION"),
			Column.getColumn("ARC_WORKORDERTODESCRIPTION", "FULLDESCRIPTION"),
			Column.getColumn("ARC_REQUESTRESOLUTION", "RESOLUTION"));

	/**
	 * Tables whose name appearing in a query without a module makes the report level 2. The check
	 * is a plain substring test, so arc_workorder, and any table name that contains workorder,
	 * already matches through the first entry.
	 */
	private static final List<String> RESTRICTED_TABLES = Arrays.asList("WORKORDER","ARC_WORKORDER");

	/**
	 * Resource keys compared against the module name from ReportUtil.getModuleName. A tabular or
	 * matrix report on one of these modules is level 2 even when its query names no restricted
	 * table.
	 */
	private static final List<String> RESTRICTED_MODULES = Arrays.asList("sdp.home.summary.allRequestsTitle",
			"sdp.report.title.incidentrequest", "sdp.requests.viewrequest.servicerequests", "sdp.archive.arcRequests");

	/**
	 * Fallback maps, one per level, from user id to the id of the thread running that user's
	 * report. They are used only when the external cache has no entry under the matching key.
	 */
	private static HashMap<Long, Long> reportUsersL1 = new HashMap<>();
	private static HashMap<Long, Long> reportUsersL2 = new HashMap<>();
	private static HashMap<Long, Long> reportUsersL3 = new HashMap<>();
	/**
	 * Each cache key is the upper-cased simple class name plus a suffix, which gives
	 * REPORTSTABILITYUTIL_L1_REPORT_USERS here.
	 */
	private static final String L1_REPORT_USERS = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L1_REPORT_USERS";
	private static final String L2_REPORT_USERS = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L2_REPORT_USERS";
	private static final String L3_REPORT_USERS = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L3_REPORT_USERS";


	/**
	 * Replaces the fallback map and stores the same map in the external cache. applyUserLimit and
	 * endReportOperation call all three setters after each change, so the cached copies reflect
	 * the update.
	 */
	private static void setReportUsersL1(HashMap<Long, Long> reportUsersL1){
		ReportStabilityUtil.reportUsersL1 = reportUsersL1;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L1_REPORT_USERS, reportUsersL1);
	}

	/**
	 * Returns the cached map when one is stored, and the static fallback otherwise. Callers change
	 * the returned map and then pass it back to the setter.
	 */
	private static HashMap<Long, Long> getReportUsersL1(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L1_REPORT_USERS);
		return object !=null ? (HashMap<Long, Long>)object : reportUsersL1;
	}

	private static void setReportUsersL2(HashMap<Long, Long> reportUsersL2){
		ReportStabilityUtil.reportUsersL2 = reportUsersL2;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L2_REPORT_USERS, reportUsersL2);
	}

	private static HashMap<Long, Long> getReportUsersL2(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L2_REPORT_USERS);
		return object !=null ? (HashMap<Long, Long>)object : reportUsersL2;
	}

	private static void setReportUsersL3(HashMap<Long, Long> reportUsersL3){
		ReportStabilityUtil.reportUsersL3 = reportUsersL3;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L3_REPORT_USERS, reportUsersL3);
	}

	private static HashMap<Long, Long> getReportUsersL3(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L3_REPORT_USERS);
		return object !=null ? (HashMap<Long, Long>)object : reportUsersL3;
	}

	/**
	 * Defaults used as the starting values of the limit fields until
	 * loadReportStabilityConfiguration replaces them.
	 */
	public static final int DEFAULT_DESC_ROWS_LIMIT = 5000;
	public static final int DEFAULT_UDFCHAR_ROWS_LIMIT = 30000;
	public static final int DEFAULT_REQUEST_ROWS_LIMIT = 50000;
	public static final int DEFAULT_MAX_ROWS_LIMIT = 50000;
	public static final int DEFAULT_MAX_REPORT_USERS = 15;
	public static final int DEFAULT_REPORT_TIMEOUT = 20;

	/**
	 * Row cap for level 1 reports, stored in StabilityGlobalConfig as upperRowsLimit; the constant
	 * below is its cache key.
	 */
	private int l1ReportLimit = DEFAULT_DESC_ROWS_LIMIT;
	private static final String L1_REPORT_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L1_REPORT_LIMIT";
	/**
	 * Row cap for level 2 queries that reference a udf_char column or * together with
	 * request_additional_fields, stored as udfCharRowsLimit.
	 */
	private int l2AReportLimit = DEFAULT_UDFCHAR_ROWS_LIMIT;
	private static final String L2A_REPORT_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L2A_REPORT_LIMIT";
	/**
	 * Row cap for the other level 2 queries. It has no parameter row of its own and is set to the
	 * level 3 cap wherever that cap changes.
	 */
	private int l2BReportLimit = DEFAULT_REQUEST_ROWS_LIMIT;
	private static final String L2B_REPORT_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L2B_REPORT_LIMIT";
	/**
	 * Row cap for level 3 reports and the starting row count for API reports, stored as
	 * maxRowsLimit.
	 */
	private int l3ReportLimit = DEFAULT_MAX_ROWS_LIMIT;
	private static final String L3_REPORT_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L3_REPORT_LIMIT";
	/**
	 * Row cap that getRowCountForAPIReport applies when a MultiSelect column is displayed; it
	 * starts at DEFAULT_DESC_ROWS_LIMIT, 5000.
	 */
	private int maxMultiValueFieldsRowsLimit = DEFAULT_DESC_ROWS_LIMIT;
	/**
	 * Number of concurrent level 1 users allowed. It is derived as a quarter of l2MaxReportUsers
	 * with a minimum of 1, so the starting value 3 matches 15 / 4 rounded down.
	 */
	private int l1MaxReportUsers = 3;
	private static final String L1_MAX_REPORT_USERS = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L1_MAX_REPORT_USERS";
	/**
	 * Combined cap on concurrent level 1 and level 2 users, stored as maxReportUsers.
	 */
	private int l2MaxReportUsers = DEFAULT_MAX_REPORT_USERS;
	private static final String L2_MAX_REPORT_USERS = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_L2_MAX_REPORT_USERS";
	/**
	 * Minutes that fillReport and exportReport wait for their worker thread, stored as
	 * reportTimeOut.
	 */
	private int reportTimeOut = DEFAULT_REPORT_TIMEOUT;
	private static final String REPORT_TIMEOUT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_REPORT_TIMEOUT";
	/**
	 * Value read from the reportLinkExpiry parameter; setConfiguration accepts only 1 to 365. Like
	 * maxFieldsCount, maxRowsPerPage and maxRowsToBeExported, it lives only in this instance and
	 * is not mirrored to the cache.
	 */
	private int reportLinkExpiry = 7;
	/**
	 * Audit report row cap, applied as the TOP or LIMIT value in applyRowLimit for
	 * GENERATE_AUDIT_REPORT.
	 */
	private int maxWorkstation = 0;
	private static final String MAX_WORKSTATION = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_MAX_WORKSTATION";
	/**
	 * Exposed through getCriteriaValuesLimit and getDescCharactersSizeLimit. Unlike the row caps,
	 * setConfiguration accepts zero for these two.
	 */
	private int criteriaValuesLimit = 0;
	private static final String CRITERIA_VALUES_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_CRITERIA_VALUES_LIMIT";
	private int descCharactersSizeLimit = 0;
	private static final String DESC_CHARACTERS_SIZE_LIMIT = ReportStabilityUtil.class.getSimpleName().toUpperCase()+"_DESC_CHARACTERS_SIZE_LIMIT";
	private int maxFieldsCount = 50;
	private int maxRowsPerPage = 50;
	private int maxRowsToBeExported = 20000;

	/**
	 * Entity name recorded with the audit history when setConfiguration saves changes.
	 */
	private static final String ENTITY = "performance_settings";

	/**
	 * Stays false until a load succeeds, so after a failure getInstance retries the database read
	 * on every call.
	 */
	private static boolean isReportStabilityConfLoaded = Boolean.FALSE;

	private static final Logger LOGGER = Logger.getLogger(ReportStabilityUtil.class.getName());

	/**
	 * Each setter writes the field on STATIC_INSTANCE and the decimal string of the value to the
	 * cache. The matching getter parses the cached string back and falls back to the field only
	 * when the cache returns null.
	 */
	private static void setL1ReportLimit(int l1ReportLimit){
		STATIC_INSTANCE.l1ReportLimit = l1ReportLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L1_REPORT_LIMIT, String.valueOf(l1ReportLimit));
	}

	private static int getL1ReportLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L1_REPORT_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l1ReportLimit;
	}

	private static void setL2AReportLimit(int l2AReportLimit){
		STATIC_INSTANCE.l2AReportLimit = l2AReportLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L2A_REPORT_LIMIT, String.valueOf(l2AReportLimit));
	}

	private static int getL2AReportLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L2A_REPORT_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l2AReportLimit;
	}

	private static void setL2BReportLimit(int l2BReportLimit){
		STATIC_INSTANCE.l2BReportLimit = l2BReportLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L2B_REPORT_LIMIT, String.valueOf(l2BReportLimit));
	}

	private static int getL2BReportLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L2B_REPORT_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l2BReportLimit;
	}

	private static void setL3ReportLimit(int l3ReportLimit){
		STATIC_INSTANCE.l3ReportLimit = l3ReportLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L3_REPORT_LIMIT, String.valueOf(l3ReportLimit));
	}

	private static int getL3ReportLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L3_REPORT_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l3ReportLimit;
	}

	private static void setL1MaxReportUsers(int l1MaxReportUsers){
		STATIC_INSTANCE.l1MaxReportUsers = l1MaxReportUsers;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L1_MAX_REPORT_USERS, String.valueOf(l1MaxReportUsers));
	}

	private static int getL1MaxReportUsers(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L1_MAX_REPORT_USERS);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l1MaxReportUsers;
	}

	private static void setL2MaxReportUsers(int l2MaxReportUsers){
		STATIC_INSTANCE.l2MaxReportUsers = l2MaxReportUsers;
		ExternalCacheRepositoryImpl.getInstance().addToCache(L2_MAX_REPORT_USERS, String.valueOf(l2MaxReportUsers));
	}

	private static int getL2MaxReportUsers(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(L2_MAX_REPORT_USERS);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.l2MaxReportUsers;
	}

	private static void setReportTimeout(int reportTimeOut){
		STATIC_INSTANCE.reportTimeOut = reportTimeOut;
		ExternalCacheRepositoryImpl.getInstance().addToCache(REPORT_TIMEOUT, String.valueOf(reportTimeOut));
	}

	private static int getReportTimeout(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(REPORT_TIMEOUT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.reportTimeOut;
	}

	private static void setMax_Workstation(int maxWorkstation){
		STATIC_INSTANCE.maxWorkstation = maxWorkstation;
		ExternalCacheRepositoryImpl.getInstance().addToCache(MAX_WORKSTATION, String.valueOf(maxWorkstation));
	}

	private static int getMax_Workstation(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(MAX_WORKSTATION);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.maxWorkstation;
	}

	private static void setCriteriaValuesLimit(int criteriaValuesLimit){
		STATIC_INSTANCE.criteriaValuesLimit = criteriaValuesLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(CRITERIA_VALUES_LIMIT, String.valueOf(criteriaValuesLimit));
	}

	private static int getCriteria_ValuesLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(CRITERIA_VALUES_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.criteriaValuesLimit;
	}

	private static void setDescCharactersSizeLimit(int descCharactersSizeLimit){
		STATIC_INSTANCE.descCharactersSizeLimit = descCharactersSizeLimit;
		ExternalCacheRepositoryImpl.getInstance().addToCache(DESC_CHARACTERS_SIZE_LIMIT, String.valueOf(descCharactersSizeLimit));
	}

	private static int getDesc_CharactersSizeLimit(){
		Object object = ExternalCacheRepositoryImpl.getInstance().getFromCache(DESC_CHARACTERS_SIZE_LIMIT);
		return  object !=null ? Integer.parseInt(object.toString()) : STATIC_INSTANCE.descCharactersSizeLimit;
	}

	/**
	 * Reads every parameter from StabilityGlobalConfig, applies it through the setters in the
	 * order shown, and returns true on success. Each PARAMVALUE is cast to String and parsed, so a
	 * missing row or a non-numeric value throws and the method returns false. Setters that ran
	 * before that point keep their new values.
	 */
	private boolean loadReportStabilityConfiguration()
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
			sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
			// One query fetches the rows of all six categories. Each getValue call below then
			// picks a row from this DataObject by PARAMETER.
			sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] { "ReportUsers", "ReportRows", "ReportTime", "AuditReport", "Reports", "APIReports" }, 8));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);

			// A parameter row is found by its exact PARAMETER name; these names must match the
			// ones that setConfiguration and updateConfiguration write.
			setL1ReportLimit(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", 0))));
			setL2AReportLimit(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", 0))));
			setL3ReportLimit(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", 0))));

			// The level 2 request cap has no row of its own. It is set to the level 3 cap just
			// loaded, read back through the cache getter.
			setL2BReportLimit(getL3ReportLimit());

			setL2MaxReportUsers(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", 0))));

			// Level 1 gets a quarter of the total user slots, rounded down, with a floor of 1: 15
			// gives 3, 8 gives 2, 4 gives 1 and 3 gives 1.
			setL1MaxReportUsers(getL2MaxReportUsers() < 4?1:getL2MaxReportUsers()/4);

			setReportTimeout(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", 0))));
			setMax_Workstation(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", 0))));
			setCriteriaValuesLimit(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "criteriaValuesLimit", 0))));
			setDescCharactersSizeLimit(Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "descCharactersSizeLimit", 0))));

			// These four values are set on the fields directly, without the cache.
			maxRowsPerPage = Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsPerPage", 0)));
			maxRowsToBeExported = Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsToBeExported", 0)));
			maxFieldsCount = Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxFieldsCount", 0)));
			reportLinkExpiry = Integer.valueOf((String)dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportLinkExpiry", 0)));
		}
		catch (Exception e)
		{
			// Returning false keeps isReportStabilityConfLoaded false, so the next getInstance
			// call tries again.
			LOGGER.log(Level.SEVERE, "Report :: Exception while getting report stability configuration from database: ", e);
			return Boolean.FALSE;
		}

		// The summary logs the fields of this instance, which is STATIC_INSTANCE, so it shows the
		// values the setters just stored.
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("Report Stability configuration loaded details:");
		logBuffer.append("\n l1ReportLimit (descRowsLimit) = ").append(l1ReportLimit);
		logBuffer.append("\n l2AReportLimit (udfCharRowsLimit) = ").append(l2AReportLimit);
		logBuffer.append("\n l2BReportLimit (requestRowsLimit) = ").append(l2BReportLimit);
		logBuffer.append("\n l3ReportLimit (maxRowstLimit) = ").append(l3ReportLimit);
		logBuffer.append("\n l2MaxReportUsers = ").append(l2MaxReportUsers);
		logBuffer.append("\n l1MaxReportUsers = ").append(l1MaxReportUsers);
		logBuffer.append("\n reportTimeOut = ").append(reportTimeOut);
		logBuffer.append("\n maxWorkstation = ").append(maxWorkstation);
		logBuffer.append("\n criteriaValuesLimit = ").append(criteriaValuesLimit);
		logBuffer.append("\n descCharactersSizeLimit = ").append(descCharactersSizeLimit);
		logBuffer.append("\n maxRowsPerPage = ").append(maxRowsPerPage);
		logBuffer.append("\n maxRowsToBeExported = ").append(maxRowsToBeExported);
		logBuffer.append("\n maxFieldsCount = ").append(maxFieldsCount);
		logBuffer.append("\n reportLinkExpiry = ").append(reportLinkExpiry);

		LOGGER.log(Level.FINE, "{0}", logBuffer);
		
		return Boolean.TRUE;
	}

	/**
	 * Private, so that STATIC_INSTANCE is the only instance.
	 */
	private ReportStabilityUtil()
	{

	}

	/**
	 * Returns the singleton, first attempting the configuration load if no earlier load has
	 * succeeded. On failure, the defaults and any partly applied values stay in effect.
	 */
	public static ReportStabilityUtil getInstance()
	{
		if (!isReportStabilityConfLoaded)
			isReportStabilityConfLoaded = STATIC_INSTANCE.loadReportStabilityConfiguration();
		return STATIC_INSTANCE;
	}

	/**
	 * Report kinds handled by applyRowLimit. EXPORT_REPORT rewrites no query and reuses the level
	 * stored by the generating operation.
	 */
	public static enum Operation {GENERATE_QUERY_REPORT, GENERATE_TABULAR_REPORT, GENERATE_AUDIT_REPORT, GENERATE_MATRIX_REPORT, EXPORT_REPORT}

	/**
	 * Returns 1 when the query names a restricted column, and 2 when it names a restricted table
	 * (for query reports, where module is null) or belongs to a restricted module. Otherwise it
	 * returns 3. The lower-cased query is tested against each RESTRICTED_COLUMNS entry in order,
	 * and the first level 1 hit ends the loop. For example, select wo.description from workorder
	 * wo matches WORKORDER and contains .description. It takes wo as the alias after the table
	 * name, finds wo.description, and gives 1.
	 */
	private int getReportLevel(String queryString, SelectQueryImpl query, String module) throws Exception {
		String queryStringL = queryString.toLowerCase();
		// Starts at the least restricted level; only a hit lowers it.
		int level = 3;
		for (Column columnName : RESTRICTED_COLUMNS) {
			String tableNameforRegex = columnName.getTableAlias();
			String columnNameforRegex = columnName.getColumnName();
			// matches() needs the whole query. This therefore holds only for select * from
			// followed by the table name, with single whitespace characters between them and
			// nothing after.
			String starRegex = "(?i)(?s)\\b+select\\s\\*\\sfrom\\s("+tableNameforRegex+")";
			// Matches when the lower-cased table name stands as its own token. It must be preceded
			// by whitespace, a double quote or the start, and followed by a closing parenthesis, a
			// double quote, whitespace or the end. So workorder matches in from workorder wo, but
			// an occurrence only inside arc_workorder or workordertodescription does not.
			String tableRegex = "(?s)((.*)(\\s))?((.*)[\"])?"+tableNameforRegex.toLowerCase()+"([)](.*))?([\"](.*))?((\\s)(.*))?";
		if(queryStringL.matches(tableRegex)){
			/*
			 * for evaluating regex
			 */
			Pattern p = Pattern.compile(starRegex);
			Matcher m = p.matcher(queryString);
			if (m.matches()){
				/*
				 * complete select query for restricted table
				 */
				level = 1;
				break;
			}
			// Once the table check passes, a query that mentions the column name is level 1 in
			// three cases: when it is written as table.column, when it is written as alias.column
			// for the alias after the table name, or, when no .column appears anywhere, by the
			// bare name. A dotted reference through some other alias leaves the level unchanged.
			if (queryStringL.contains(columnNameforRegex.toLowerCase())) {
				if(queryStringL.contains(tableNameforRegex.toLowerCase()+"."+columnNameforRegex.toLowerCase())){
					/*
					 * full column name followed by table name
					 */
					level = 1;
					break;
				}
				if (queryStringL.contains("."+columnNameforRegex.toLowerCase())){
					// The index that StringUtil returns for the table name between whitespace is
					// used as the start of the remainder. The first space-separated token of that
					// remainder, taken from the original-case query and then lower-cased, is used
					// as the alias.
					int tableIndex = StringUtil.getInstance().getIndex(queryString, "\\s+"+tableNameforRegex + "\\s+","first","end");
					String subString = queryString.substring(tableIndex);
					String[] arr=subString.split(" ");
					String aliasName = arr[0].trim().toLowerCase();
					/*
					 * aliasName.columnName
					 */
					if (queryStringL.contains(aliasName+"."+columnNameforRegex.toLowerCase())) {
						level = 1;
						break;
					}
				}
				else {
					/*
					 * when columnName exists in the query but not with tableName
					 */
					level = 1;
					break;
				}
			}
		}
	}
		// The level 2 checks run only when no restricted column was found.
		if(level!=1){
			// Query reports pass a null module and are judged by table names with a plain
			// substring test. Tabular and matrix reports are judged by their module alone, so a
			// restricted module gives 2 whatever tables the query uses.
			if (module == null) {
				for (String tableName : RESTRICTED_TABLES) {
					if (queryStringL.contains(tableName.toLowerCase())) {
						level = 2;
						/*
						 * for restricted tables
						 */
						break;
					}
				}
			} else if (RESTRICTED_MODULES.contains(module))
				level = 2;
		}
		return level;
	}

	/**
	 * Rewrites a SELECT so the database returns at most the row cap for the level, records that
	 * cap under userId_report_row_limit, and returns the new query. Query reports keep an existing
	 * TOP or trailing LIMIT when it is already no larger than the cap. Tabular and matrix reports
	 * get the cap added unconditionally, and audit reports use the workstation limit instead.
	 */
	private String applyRowLimit(int level,Long userId,Operation operation,String queryString) throws Exception{
		if(!queryString.trim().toLowerCase().startsWith("select")){
			/*
			 * Statements other than select are returned unchanged
			 */
			return queryString;
		}
		// Level 1 takes the description cap, level 2 the udf_char cap, and any other level the
		// maximum cap.
		long limit = level == 1 ? getL1ReportLimit() : level == 2 ? getL2AReportLimit() : getL3ReportLimit();
		// Matches when a numbered udf_char column, or a *, appears as a word somewhere before
		// request_additional_fields. Level 2 queries without that pattern switch to the request
		// cap. With defaults, select * from request_additional_fields keeps 30000, while a level 2
		// query on workorder alone gets 50000.
		String regex = "(?i)(?s).*(\\budf_char\\d+\\b|\\*).*(\\brequest_additional_fields\\b).*";
		if(level == 2 && !queryString.matches(regex)){
			limit = getL2BReportLimit();
		}
		// Stored before the query is rewritten, so the level's cap is recorded even for audit
		// reports, whose rewrite uses a different number.
		ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_limit", limit);
		if(operation == Operation.GENERATE_QUERY_REPORT){
			// SQL Server gets a TOP after SELECT or SELECT DISTINCT; other databases get a
			// trailing LIMIT.
			if (ReportUtil.getInstance().getActiveDBServer().equals("mssql")) {
				// An existing TOP is lowered only when it exceeds the cap. With a cap of 5000,
				// select distinct top 100000 becomes select distinct top 5000, while top 100
				// stays.
				if (queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+top+\\s+\\d+.*")) {
					Matcher m=Pattern.compile("(?i)(?s)select\\s+distinct\\s+top\\s+(.*?)\\s+").matcher(queryString);
					// If no number is captured, the old limit counts as unbounded, so the TOP is
					// replaced.
					long oldLimit = Long.MAX_VALUE;
					if(m.find()){
						oldLimit = Long.valueOf(m.group(1));
					}
					if(oldLimit > limit){
						queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+top\\s+\\d+", "select distinct top "+limit);
					}
				}
				else if (queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+.*")){
					// DISTINCT without TOP gets the TOP inserted after DISTINCT, because in SQL
					// Server syntax TOP follows DISTINCT.
					queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+","select distinct top "+limit+" ");
				}
				else if (queryString.matches("(?i)(?s)\\s*select\\s+top\\s+\\d+.*")){
					Matcher m=Pattern.compile("(?i)select\\s+top\\s+(.*?)\\s+").matcher(queryString);
					long oldLimit = Long.MAX_VALUE;
					if(m.find()){
						oldLimit = Long.valueOf(m.group(1));
					}
					if (oldLimit > limit) {
						queryString = queryString.replaceFirst("(?i)select\\s+top\\s+\\d+",
								"select top " + limit);
					}
				}
				else {
					// The first select, matched in any case, becomes select top followed by the
					// cap.
					queryString = queryString.replaceFirst("(?i)select",
							"select top " + limit);
				}
			}
			else {

				// Matches a trailing limit n, or limit offset, count, at the very end of the
				// query. A LIMIT inside a subquery or followed by other text does not count, and a
				// new LIMIT is appended instead.
				if (queryString.matches("(?i)(?s).*\\blimit\\s+((\\d+)|(\\d+\\s*[,]\\s*\\d+))\\s*$")) {
					// lastIndexOf on the lower-cased copy finds the trailing clause that the regex
					// guaranteed; everything from there is cut off and rebuilt.
					int endIndex = queryString.toLowerCase().lastIndexOf("limit");
					String limitValue = queryString.substring(endIndex + 5).trim();
					long oldLimit;
					// A single number is the row count. Digits too large for a long fail to parse
					// and are treated as unbounded, so the cap replaces them.
					if (limitValue.matches("\\d+")) {
						try {
							oldLimit = Long.valueOf(limitValue);
						}
						catch (NumberFormatException e) {
							oldLimit = Long.MAX_VALUE;
						}
						if (oldLimit > limit) {
							queryString = queryString.substring(0, endIndex) + " limit " + limit;
						}
					}
					else {
						// For offset, count, the offset is kept and only the count is capped: with
						// a cap of 50000, limit 10, 100000 becomes limit 10, 50000.
						String[] limits = limitValue.split(",");
						long lowerLimit;
						try {
							lowerLimit = Long.valueOf(limits[0].trim());
						}
						catch (NumberFormatException e) {
							lowerLimit = 0;
						}
						try {
							oldLimit = Long.valueOf(limits[1].trim());
						}
						catch (NumberFormatException e) {
							oldLimit = Long.MAX_VALUE;
						}
						if (oldLimit > limit) {
							queryString = queryString.substring(0, endIndex) + " limit " + lowerLimit + ", " + limit;
						}
					}
				}
				else {
					// With no trailing limit, the cap is appended after a leading space.
					queryString += " limit " + limit;
				}
			}
		}
		else if(operation == Operation.GENERATE_TABULAR_REPORT || operation == Operation.GENERATE_MATRIX_REPORT){
			// Tabular and matrix queries get the cap without any check for an existing TOP or
			// LIMIT.
			if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")){
				/*
				 * MSSQL
				 */
				queryString=queryString.replaceFirst("(?i)select","select top "+limit);
			}
			else{
				queryString+=" limit "+limit;
			}
		}
		else if(operation == Operation.GENERATE_AUDIT_REPORT){
			// Audit reports are capped by maxWorkstation rather than by the level's row cap.
			limit=getMaxWorkstation();
			if("mssql".equals(ReportUtil.getInstance().getActiveDBServer())) {
				// replace is a literal, case-sensitive match on this exact text; a query written
				// any other way reaches SQL Server without a TOP.
				queryString=queryString.replace("select distinct(ah.WORKSTATIONID)","select distinct top "+limit+" ah.WORKSTATIONID");
			}
			else {
				queryString+=" limit "+limit;
			}
		}
		return queryString;

	}


	/**
	 * Admits the user to the level's pool or throws a ReportException. The code is 70001 when the
	 * user already runs a report at any level, 70002 when levels 1 and 2 together hold
	 * l2MaxReportUsers users, and 70003 when level 1 holds l1MaxReportUsers users. Level 3 users
	 * are recorded but never counted against a cap. For example, with 15 slots, 2 users at level 1
	 * and 10 at level 2, a new level 1 user passes both checks (12 < 15, 2 < 3).
	 */
	private void applyUserLimit(int level,Long userId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		// The monitor and the LoadbalancerSynchronized resource together cover the read, the
		// checks and the write-back of the three maps. try-with-resources closes the resource even
		// when a check throws.
		synchronized (this) {
			try(LoadbalancerSynchronized sync=new LoadbalancerSynchronized()){
				HashMap<Long, Long> reportUsersL1 = getReportUsersL1();
				HashMap<Long, Long> reportUsersL2 = getReportUsersL2();
				HashMap<Long, Long> reportUsersL3 = getReportUsersL3();
				// A user id can hold only one slot across all levels.
				if (reportUsersL1.containsKey(userId) || reportUsersL2.containsKey(userId) || reportUsersL3.containsKey(userId)) {
					LOGGER.log(Level.INFO, "Report :: Report already runnning: while userid  ({0}) tried to run report.", userId);
					throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
				}
				else {
					if (level == 1 || level == 2) {
						if (reportUsersL2.size() + reportUsersL1.size() >= getL2MaxReportUsers()) {
							LOGGER.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
							throw new ReportException(bnd.getString("sdp.reports.generalLimitReached", new Object[]{getL2MaxReportUsers()}), 70002L);
						}
						if (level == 1) {
							if (reportUsersL1.size() >= getL1MaxReportUsers()) {
								LOGGER.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
								throw new ReportException(bnd.getString("sdp.reports.descriptionLimitReached", new Object[]{getL1MaxReportUsers()}), 70003L);
							}
							// The stored value is this thread's id; endReportOperation frees the
							// slot only when it is called from the same thread.
							reportUsersL1.put(userId, Thread.currentThread().getId());
							LOGGER.log(Level.INFO, "Report :: Put Thread Id: {0} in L1 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
						} else {
							reportUsersL2.put(userId, Thread.currentThread().getId());
							LOGGER.log(Level.INFO, "Report :: Put Thread Id: {0} in L2 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
						}
					} else {
						reportUsersL3.put(userId, Thread.currentThread().getId());
						LOGGER.log(Level.INFO, "Report :: Put Thread Id: {0} in L3 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
					}
				}
				// Reached only when no check threw, so a rejected request leaves the stored maps
				// unchanged.
				setReportUsersL1(reportUsersL1);
				setReportUsersL2(reportUsersL2);
				setReportUsersL3(reportUsersL3);
			}
			LOGGER.log(Level.INFO, "Report stability applied for userid:  (" + userId + ")");
		}
		LOGGER.log(Level.INFO, "Report :: Report stability applied for userid:  {0}", userId);
	}

	/**
	 * Entry point before a report runs. It finds the level and stores it under
	 * userId_report_complexity_level, rewrites the query with the row cap, and takes a user slot
	 * unless the report is scheduled. It returns the rewritten query, or null for exports. Every
	 * input comes from per-user properties that the caller must set under the userId prefix, such
	 * as userId_query for tabular and matrix reports. A ReportException from the slot check is
	 * rethrown as is; any other exception is logged first.
	 */
	public String applyReportStabilityRestriction(Long userId, Operation operation, boolean isScheduledReport) throws Exception {
		String queryString = null;
		SelectQueryImpl query = null;
		int level = 3;
		try {
			Object reportID = ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
			ServiceDeskUtil.getInstance().getUserName(userId);
			LOGGER.log(Level.INFO, "Report :: Stability to be applied for report: {0} userid: ({1})", new Object[]{reportID, userId});
			printReportUsers();
			// Exports reuse the level stored by the earlier generate call, default to 3 when none
			// is stored, and rewrite no query.
			if (operation == Operation.EXPORT_REPORT) {
				Integer storedLevel = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
				if (storedLevel != null) {
					level = storedLevel;
				}
			} else {
				if (operation == Operation.GENERATE_QUERY_REPORT) {
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_helpdesk_report_query");
					level = getReportLevel(queryString, null, null);
				} else if (operation == Operation.GENERATE_AUDIT_REPORT) {
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_main_query");
					// Audit reports are always level 2, which also sends their export through the
					// timed path.
					level = 2;
				} else if (operation == Operation.GENERATE_TABULAR_REPORT) {
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
					query = (SelectQueryImpl) ReportUtil.getInstance().getUserReportProperties(userId + "_select_query_object");
					String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
					level = getReportLevel(queryString, query, module);
				} else if (operation == Operation.GENERATE_MATRIX_REPORT) {
					queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
					String module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
					level = getReportLevel(queryString, null, module);
				}
				ReportUtil.getInstance().setUserReportProperties(userId + "_report_complexity_level", level);
				// Only an audit report with no stored main query skips the rewrite; the other
				// operations always pass their query on.
				if (operation != Operation.GENERATE_AUDIT_REPORT || queryString != null) {
					queryString = applyRowLimit(level, userId, operation, queryString);
				}
			}
			// Scheduled reports bypass the concurrent-user caps entirely but still get the row
			// cap.
			if (!isScheduledReport) {
				applyUserLimit(level, userId);
			}
			return queryString;
		} catch (ReportException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
			throw e;
		}
	}

	/**
	 * Frees the caller's slot by removing the user from the first map whose entry holds the
	 * current thread's id. A call from any other thread, or for a user without a slot, only logs.
	 * The three maps are written back to the cache either way.
	 */
	public void endReportOperation(Long userId) throws Exception {
		try {
			LOGGER.log(Level.INFO, "Report :: End report operation for user ID: {0} called  by thread Id: {1}", new Object[]{userId,Thread.currentThread().getId()});
			synchronized (this) {
				try(LoadbalancerSynchronized sync=new LoadbalancerSynchronized()){
					HashMap<Long, Long> reportUsersL1 = getReportUsersL1();
					HashMap<Long, Long> reportUsersL2 = getReportUsersL2();
					HashMap<Long, Long> reportUsersL3 = getReportUsersL3();
					/*
					 *  while removing users we will be checking for the same thread
					 */
					if (reportUsersL1.containsKey(userId) && reportUsersL1.get(userId).equals(Thread.currentThread().getId())) {
						reportUsersL1.remove(userId);
						LOGGER.log(Level.INFO, "Report :: Removed threadID: {0} from L1 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
					} else if (reportUsersL2.containsKey(userId) && reportUsersL2.get(userId).equals(Thread.currentThread().getId())) {
						reportUsersL2.remove(userId);
						LOGGER.log(Level.INFO, "Report :: Removed threadID: {0} from L2 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
					} else if (reportUsersL3.containsKey(userId) && reportUsersL3.get(userId).equals(Thread.currentThread().getId())) {
						reportUsersL3.remove(userId);
						LOGGER.log(Level.INFO, "Report :: Removed threadID: {0} from L3 for user ID: {1}", new Object[]{Thread.currentThread().getId(), userId});
					} else {
						LOGGER.log(Level.INFO, "Report :: No condition match has occured for thread Id: {0}", Thread.currentThread().getId());
					}
					setReportUsersL1(reportUsersL1);
					setReportUsersL2(reportUsersL2);
					setReportUsersL3(reportUsersL3);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
			throw e;
		}
	}

	/**
	 * Fills the compiled report on a worker thread and waits up to the report timeout, which is 20
	 * minutes or 1,200,000 ms by default; a timeout of 0 makes join wait without limit. On
	 * timeout, the worker is interrupted and a ReportException with code 70004 is thrown.
	 * Otherwise, the REPORT_COUNT row count is stored under userId_report_row_count and the filled
	 * print is returned.
	 */
	public JasperPrint fillReport(Long userId,String jasper_file, Map<String, Object> map,Connection conn,JRDataSource ds) throws Exception {
		AtomicReference<Integer> rowCountRef = new AtomicReference<>();
		AtomicReference<JasperPrint> printRef = new AtomicReference<>();
		// The virtualizer is bound to the worker thread, so it is created, set and cleared inside
		// run rather than by the caller.
		Thread t = new Thread() {
			@Override
			public void run() {
				JRVirtualizer virtualizer=null;
				try {
					virtualizer=CoreReportDesigner.getVirtualizer();
					JRVirtualizationHelper.setThreadVirtualizer(virtualizer);
					JasperPrint print=null;
					JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
					DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
					// Missing fonts are ignored instead of failing the fill; the property is set
					// on the shared default context that the filler is created from.
					defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font",String.valueOf(Boolean.TRUE));
					jasperReport.setJasperReportsContext(defaultJasperReportsContext);
					JRBaseFiller filler = JRFiller.createFiller(defaultJasperReportsContext, jasperReport);
					// A JDBC connection takes precedence over the data source; with neither, print
					// stays null.
					if(conn!=null){
						print=filler.fill(map, conn);
					}
					else if(ds!=null){
						print=filler.fill(map, ds);
					}
					Integer rowCount = (Integer) filler.getVariableValue("REPORT_COUNT");
					printRef.set(print);
					rowCountRef.set(rowCount);
				} catch(Exception e){
					// A fill failure is printed and not rethrown, so the caller receives a null
					// print and a null row count rather than an exception.
					e.printStackTrace();
				} finally {
					if(virtualizer!=null){
						virtualizer.cleanup();
					}
					// Runs whether the fill finished or failed, so the virtualizer and its thread
					// binding are released either way.
					JRVirtualizationHelper.clearThreadVirtualizer();
				}
			}
		};
		t.start();
		t.join(getReportTimeout()*60000);
		if(t.isAlive()) {
			t.interrupt();
			throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.reportGenerationTimedOut"),70004L);
		}
		// Read only after join returned with the thread finished, so the references hold whatever
		// the worker set.
		Integer rowCount = rowCountRef.get();
		JasperPrint print = printRef.get();
		ReportUtil.getInstance().setUserReportProperties(userId+"_report_row_count", rowCount);
		return print;
	}

	/**
	 * Exports level 1 and level 2 reports on a worker thread under the same timeout as fillReport.
	 * It throws ReportException 70004 when the timeout expires and rethrows any exception the
	 * exporter raised. Level 3, or a user with no stored level, exports on the calling thread with
	 * no timeout.
	 */
	public void exportReport(Long userId, Exporter exporter) throws Exception {
		Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
		/* Check report complexity */
		if (level != null && level <= 2) {
			/*
			 * Separate thread for exporting such reports
			 */
			AtomicReference<Exception> exportErrorRef = new AtomicReference<>();
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						exporter.exportReport();
					} catch(Exception e){
						// Captured here so the calling thread can rethrow it after join.
						exportErrorRef.set(e);
					}
				}
			};
			t.start();
			t.join(getReportTimeout()*60000);
			if(t.isAlive()) {
				t.interrupt();
				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
				throw new ReportException(bnd.getString("sdp.reports.reportExportTimedOut"),70004L);
			}
			if(exportErrorRef.get() != null) {
				throw exportErrorRef.get();
			}
		}
		else {
			exporter.exportReport();
		}
	}

	/**
	 * Logs each level's map as user id -> thread id. Any failure is logged and swallowed, so it
	 * never blocks the restriction that calls it.
	 */
	private void printReportUsers() {
		try {
			String msg = "Reports being used by:\nL1 = {";
			HashMap<Long, Long> reportUsersL1 = getReportUsersL1();
			HashMap<Long, Long> reportUsersL2 = getReportUsersL2();
			HashMap<Long, Long> reportUsersL3 = getReportUsersL3();
			for(Long userId : reportUsersL1.keySet())
			{
				msg += "(" + userId + ") -> " + String.valueOf(reportUsersL1.get(userId)) + ", ";
			}
			msg += "}\nL2 = {";

			for(Long userId : reportUsersL2.keySet())
			{
				msg += "(" + userId + ") -> " + String.valueOf(reportUsersL2.get(userId)) + ", ";
			}
			msg += "}\nL3 = {";

			for(Long userId : reportUsersL3.keySet())
			{
				msg += "(" + userId + ") -> " + String.valueOf(reportUsersL3.get(userId)) + ", ";
			}
			msg += "}";
			LOGGER.log(Level.INFO, msg);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Report :: Exception while printing users.", e);
		}
	}

	/**
	 * The public getters read through the cache getters, so a value in the external cache wins
	 * over this instance's field.
	 */
	public Integer getMaxRowLimit() {
		return getL3ReportLimit();
	}

	public Integer getUDFCharRowLimit() {
		return getL2AReportLimit();
	}

	public Integer getRequestRowLimit() {
		return getL2BReportLimit();
	}

	public Integer getDescRowLimit() {
		return getL1ReportLimit();
	}

	public Integer getReportTimeOut() {
		return getReportTimeout();
	}

	public int getMaxWorkstation() {
		return getMax_Workstation();
	}

	public int getCriteriaValuesLimit(){
		return getCriteria_ValuesLimit();
	}

	public int getDescCharactersSizeLimit(){
		return getDesc_CharactersSizeLimit();
	}

	/**
	 * Caps the per-page row count at the in-memory level 3 field and stores the result. With a cap
	 * of 50000, a value of 50 stays 50, while 60000 becomes 50000 and stays so.
	 */
	public int getRowsPerPageForAPIReport() {
		maxRowsPerPage = maxRowsPerPage < l3ReportLimit ? maxRowsPerPage : l3ReportLimit;
		return maxRowsPerPage;
	}

	public int getMaxRowsToBeExported() {
		return maxRowsToBeExported;
	}

	public int getMaxFieldsCount() {
		return maxFieldsCount;
	}

	/**
	 * Applies admin changes to the limits. Each argument that is non-null, in range and different
	 * from the current value updates four things: its StabilityGlobalConfig row in the fetched
	 * DataObject, its field or cache entry, the change message and the audit list. Row caps, the
	 * user cap and the timeout need values above 0. The workstation, criteria, description, page,
	 * export and field limits accept 0. Link expiry must be 1 to 365. Nothing is written when no
	 * argument changes a value.
	 */
	public void setConfiguration(Integer newL1ReportLimit, Integer newL2ReportLimit, Integer newL3ReportLimit, Integer newL2MaxReportUsers, Integer newReportTimeOut, Integer newMaxWorkstation, Integer newCriteriaValuesLimit, Integer newDescCharactersSizeLimit, Integer newMaxRowsPerPage, Integer newMaxRowsToBeExported, Integer newMaxFieldsCount, Integer newReportLinkExpiry) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] {"ReportUsers", "ReportRows", "ReportTime", "AuditReport", "Reports", "APIReports"}, 8));
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		StringBuilder msg=new StringBuilder();
		boolean updated = false;
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		// Current values are taken from the cache getters first, so both the comparisons and the
		// from values in the messages use the effective settings.
		int l1ReportLimit = getL1ReportLimit();
		int l2AReportLimit = getL2AReportLimit();
		int l3ReportLimit = getL3ReportLimit();
		int l2MaxReportUsers = getL2MaxReportUsers();
		int reportTimeOut = getReportTimeout();
		int maxWorkstation = getMaxWorkstation();
		int criteriaValuesLimit = getCriteria_ValuesLimit();
		int descCharactersSizeLimit = getDescCharactersSizeLimit();

		if(newL1ReportLimit!=null && newL1ReportLimit>0 && newL1ReportLimit!=l1ReportLimit){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", 0));
			row.set("PARAMVALUE", newL1ReportLimit);
			dataObject.updateRow(row);
			msg.append("Row limit for report with request description/resolution updated to ").append(newL1ReportLimit).append(" from ").append(l1ReportLimit).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("upper_rows_limit",l1ReportLimit,newL1ReportLimit));

			setL1ReportLimit(newL1ReportLimit);
			updated=true;
		}
		if(newL2ReportLimit!=null && newL2ReportLimit>0 && newL2ReportLimit!=l2AReportLimit){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", 0));
			row.set("PARAMVALUE", newL2ReportLimit);
			dataObject.updateRow(row);
			msg.append("Row limit for report with request text additional fields updated to ").append(newL2ReportLimit).append(" from ").append(l2AReportLimit).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("udf_char_rows_limit",l2AReportLimit,newL2ReportLimit));
			setL2AReportLimit(newL2ReportLimit);
			updated=true;
		}
		// Changing the maximum cap also moves the level 2 request cap, which is kept equal to it.
		if(newL3ReportLimit!=null && newL3ReportLimit>0 && newL3ReportLimit!=l3ReportLimit){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", 0));
			row.set("PARAMVALUE", newL3ReportLimit);
			dataObject.updateRow(row);
			msg.append("Report max row limit updated to ").append(newL3ReportLimit).append(" from ").append(l3ReportLimit).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_rows_limit",l3ReportLimit,newL3ReportLimit));
			setL3ReportLimit(newL3ReportLimit);
			setL2BReportLimit(newL3ReportLimit);
			updated=true;
		}
		if(newL2MaxReportUsers!=null && newL2MaxReportUsers>0 && newL2MaxReportUsers!=l2MaxReportUsers){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", 0));
			row.set("PARAMVALUE", newL2MaxReportUsers);
			dataObject.updateRow(row);
			msg.append("Report max users limit updated to ").append(newL2MaxReportUsers).append(" from ").append(l2MaxReportUsers).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_report_users",l2MaxReportUsers,newL2MaxReportUsers));
			setL2MaxReportUsers(newL2MaxReportUsers);
			// The level 1 user cap is recomputed as a quarter of the new total, with a minimum of
			// 1, as during loading.
			setL1MaxReportUsers(newL2MaxReportUsers < 4?1:newL2MaxReportUsers/4);
			updated=true;
		}
		if(newReportTimeOut!=null && newReportTimeOut>0 && newReportTimeOut!=reportTimeOut){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", 0));
			row.set("PARAMVALUE", newReportTimeOut);
			dataObject.updateRow(row);
			msg.append("Report timeout updated to ").append(newReportTimeOut).append(" minutes from ").append(reportTimeOut).append(" minutes.\n");
			fieldDiffArrayList.add(new FieldDiff("report_timeout",reportTimeOut,newReportTimeOut));
			setReportTimeout(newReportTimeOut);
			updated=true;
		}
		if(newMaxWorkstation!=null && newMaxWorkstation>-1 && newMaxWorkstation!=maxWorkstation){
			Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", 0));
			row.set("PARAMVALUE", newMaxWorkstation);
			dataObject.updateRow(row);
			msg.append("Max WorkStation limit updated to ").append(newMaxWorkstation).append("  from ").append(maxWorkstation).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_workstation",maxWorkstation,newMaxWorkstation));
			setMax_Workstation(newMaxWorkstation);
			updated=true;
		}
		if(newCriteriaValuesLimit!=null && newCriteriaValuesLimit>-1 && newCriteriaValuesLimit!=criteriaValuesLimit){
			updateConfiguration(dataObject,"criteriaValuesLimit",newCriteriaValuesLimit);
			msg.append("Maximum criteria values limit updated to ").append(newCriteriaValuesLimit).append(" from ").append(criteriaValuesLimit).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("criteria_values_limit",criteriaValuesLimit,newCriteriaValuesLimit));
			setCriteriaValuesLimit(newCriteriaValuesLimit);
			updated=true;
		}
		if(newDescCharactersSizeLimit!=null && newDescCharactersSizeLimit>-1 && newDescCharactersSizeLimit!=descCharactersSizeLimit){
			updateConfiguration(dataObject,"descCharactersSizeLimit",newDescCharactersSizeLimit);
			msg.append("Maximum Description characters limit updated to ").append(newDescCharactersSizeLimit).append(" from ").append(descCharactersSizeLimit).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("desc_characters_size_limit",descCharactersSizeLimit,newDescCharactersSizeLimit));
			setDescCharactersSizeLimit(newDescCharactersSizeLimit);
			updated=true;
		}
		// These settings are compared with, and stored in, this instance's fields only, not the
		// cache.
		if(newMaxRowsPerPage!=null && newMaxRowsPerPage>-1 && newMaxRowsPerPage!=maxRowsPerPage){
			updateConfiguration(dataObject,"maxRowsPerPage",newMaxRowsPerPage);
			msg.append("Maximum Rows per page updated to ").append(newMaxRowsPerPage).append(" from ").append(maxRowsPerPage).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_rows_per_page",maxRowsPerPage,newMaxRowsPerPage));
			maxRowsPerPage = newMaxRowsPerPage;
			updated=true;
		}
		if(newMaxRowsToBeExported!=null && newMaxRowsToBeExported>-1 && newMaxRowsToBeExported!=maxRowsToBeExported){
			updateConfiguration(dataObject,"maxRowsToBeExported",newMaxRowsToBeExported);
			msg.append("Maximum rows limit to be exported updated to ").append(newMaxRowsToBeExported).append(" from ").append(maxRowsToBeExported).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_rows_to_be_exported",maxRowsToBeExported,newMaxRowsToBeExported));
			maxRowsToBeExported = newMaxRowsToBeExported;
			updated=true;
		}
		if(newMaxFieldsCount!=null && newMaxFieldsCount>-1 && newMaxFieldsCount!=maxFieldsCount){
			updateConfiguration(dataObject,"maxFieldsCount",newMaxFieldsCount);
			msg.append("Maximum Fields count updated to ").append(newMaxFieldsCount).append(" from ").append(maxFieldsCount).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_fields_count",maxFieldsCount,newMaxFieldsCount));
			maxFieldsCount = newMaxFieldsCount;
			updated=true;
		}
		if(newMaxRowsPerPage!=null && newMaxRowsPerPage>-1 && newMaxRowsPerPage!=maxRowsPerPage){
			updateConfiguration(dataObject,"maxRowsPerPage",newMaxRowsPerPage);
			msg.append("Maximum Rows per page updated to ").append(newMaxRowsPerPage).append(" from ").append(maxRowsPerPage).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_rows_per_page",maxRowsPerPage,newMaxRowsPerPage));
			maxRowsPerPage = newMaxRowsPerPage;
			updated=true;
		}
		if(newMaxRowsToBeExported!=null && newMaxRowsToBeExported>-1 && newMaxRowsToBeExported!=maxRowsToBeExported){
			updateConfiguration(dataObject,"maxRowsToBeExported",newMaxRowsToBeExported);
			msg.append("Maximum rows limit to be exported updated to ").append(newMaxRowsToBeExported).append(" from ").append(maxRowsToBeExported).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_rows_to_be_exported",maxRowsToBeExported,newMaxRowsToBeExported));
			maxRowsToBeExported = newMaxRowsToBeExported;
			updated=true;
		}
		if(newMaxFieldsCount!=null && newMaxFieldsCount>-1 && newMaxFieldsCount!=maxFieldsCount){
			updateConfiguration(dataObject,"maxFieldsCount",newMaxFieldsCount);
			msg.append("Maximum Fields count updated to ").append(newMaxFieldsCount).append(" from ").append(maxFieldsCount).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("max_fields_count",maxFieldsCount,newMaxFieldsCount));
			maxFieldsCount = newMaxFieldsCount;
			updated=true;
		}
		if(newReportLinkExpiry!=null && newReportLinkExpiry>0 && newReportLinkExpiry!=reportLinkExpiry && newReportLinkExpiry <=365){
			updateConfiguration(dataObject,"reportLinkExpiry",newReportLinkExpiry);
			msg.append("Report link expiry limit updated to ").append(newReportLinkExpiry).append(" from ").append(reportLinkExpiry).append(".\n");
			fieldDiffArrayList.add(new FieldDiff("report_link_expiry",reportLinkExpiry,newReportLinkExpiry));
			reportLinkExpiry = newReportLinkExpiry;
			updated=true;
		}
		// All staged rows are saved in one user transaction, and the audit entry is written after
		// the commit. On failure, the transaction is rolled back and the exception is rethrown.
		if(updated){
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(dataObject);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				/*
				 * audit data
				 */
				ReportUtil.getInstance().populatingAdminAuditHistory(fieldDiffArrayList,null,null,null,1L,ENTITY,"UPDATE");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Report :: Exception while saving report stability settings: ", e);
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw e;
			}

			// The change log and the system log entry are written only after a successful save.
			LOGGER.log(Level.INFO, "Report :: Report stability settings updated by userid ({0}):\n{1}", new Object[] {ServiceDeskUtil.getInstance().getUserId(), msg});
			ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Stability", String.valueOf(msg), "", 2, 2);
		}
	}

	/**
	 * Stages a new PARAMVALUE on the row named paramName inside dataObject; nothing reaches the
	 * database until the caller updates the DataObject.
	 */
	public void updateConfiguration(DataObject dataObject,String paramName,Integer newValue) throws Exception {
		Row row = dataObject.getRow("StabilityGlobalConfig",new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), paramName, 0));
		row.set("PARAMVALUE", newValue);
		dataObject.updateRow(row);
	}

	/* row count limit for report exported from API report */
	public int getRowCountForAPIReport(ArrayList<String> disp_cols, String entityName) throws Exception{
		// Same as the three-argument form with isForExport false.
		return getRowCountForAPIReport(disp_cols, entityName, false);
	}

	/**
	 * Picks the row cap for an API report from its entity and displayed columns, starting from the
	 * level 3 cap. Later checks overwrite earlier ones. A MultiSelect column sets the multi-value
	 * cap. Then, for request, a description, resolution, short_description or content column sets
	 * the level 1 cap; failing that, a udf_fields.udf_sline or udf_mline column sets the udf_char
	 * cap. With defaults, a request with one MultiSelect and one udf_fields.udf_sline column ends
	 * at 30000, not 5000.
	 */
	public int getRowCountForAPIReport(ArrayList<String> disp_cols, String entityName, boolean isForExport) throws Exception{
		int row_count = getL3ReportLimit(); //default case

		// When MDHThreadLocal.isESMDirectory() is false and the entity is one of ReportUtil's
		// asset and CMDB entity names, the entity's actual record count is returned instead of a
		// cap.
		if(!MDHThreadLocal.isESMDirectory() && ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(entityName)){
			String identifierFieldName = EntityFields.getIdentifierField(Entity.getByName(entityName)).getName();
			// Only a count of the identifier field is requested, and get_total_count asks for
			// list_info.total_count, which is returned as the row count.
			String functionCol = identifierFieldName + ":count";
			ArrayList<String> fieldRequired = new ArrayList<>();
			fieldRequired.add(functionCol);
			JSONObject input = new JSONObject();
			input.put("start_index", 1);
			input.put("fields_required", fieldRequired);
			input.put("get_total_count", true);

			JSONObject listInfo = APIReportUtil.getInstance().getMergedResponseObject(input, entityName, ServiceDeskUtil.getInstance().getUserId(), false, 0, false).getJSONObject("list_info");
			return listInfo.getInt("total_count");
		}

		for(String displayColumn : disp_cols) {
			ColumnData columnData = APIReportConfig.getInstance().getColumnDataFromId(entityName,displayColumn, isForExport);
			if (columnData != null) {
				if ("MultiSelect".equals(columnData.display_type)) {
					row_count = maxMultiValueFieldsRowsLimit; //limiting rows if multi select fields are selected
				}
			}
		}//end of for

		if ("request".equals(entityName)) {
			if(disp_cols.contains("description") || disp_cols.contains("resolution") || disp_cols.contains("short_description") || disp_cols.contains("content")) {
				row_count = getL1ReportLimit(); //while requesting desc we set limit of worst case
			}
			else {
				for(String columnId : disp_cols) {
					if(columnId.matches("udf_fields\\.udf_((s|m)line).*")) {
						row_count = getL2AReportLimit();
					}
				}
			}
		}
		return row_count;
	}

	/**
	 * Value of the reportLinkExpiry setting, 7 until it is loaded or changed.
	 */
	public int getReportLinkExpiry()
	{
		return reportLinkExpiry;
	}

}
