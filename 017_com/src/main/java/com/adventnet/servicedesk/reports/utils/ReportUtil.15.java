package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUtil {
	private static Logger logger = Logger.getLogger(ReportUtil.class
			.getName());

	public static String reportsBaseTable = "CustomReport_Details";
	public static String reportsBaseTablePKColumn = "REPORTID"; // PKcolumn name in CustomReport table


	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = null;

		java.util.Locale locale = ResourcesUtil.getInstance().getLocale(
				userId);
		java.util.Properties prop = new java.util.Properties();
		// The locale above comes from the caller, but the report itself is built as the system
		// user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id", userId + "");

		prop.setProperty("reportId", reportId + "");

		prop.setProperty("report_type", reportFormat);

		String icon = SDDataManager.getInstance().getRootDir() + "custom";
		icon += File.separator + "customimages" + File.separator
				+ "CompanyLogo.gif";

		if (getInstance().isOrgLogoEnabled()) {
			prop.setProperty("logo", icon);
		}

		String fpath = SDDataManager.getInstance().getRootDir() + "integration"
		+ File.separator + "custom_schedule_reports";
		if (!new File(fpath).isDirectory()) {
			new File(fpath).mkdir();
		}
		String reportFile = null;
		HashMap<String, Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(reportId);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (report != null) {
			String reportTitle = (String) report.get("REPORT_TITLE");
			// Commas, quotes and ampersands become underscores before the title is used as a
			// bundle key. If there is no such key, the sanitized title is kept.
			reportTitle = reportTitle.replace(',', '_');
			reportTitle = reportTitle.replace('\'', '_');
			reportTitle = reportTitle.replace('\"', '_');
			reportTitle = reportTitle.replace('&', '_');
			// The chart file name is per report and helpdesk, e.g. report 12 in helpdesk 3 gives
			// "12_3_csh.png".
			prop.setProperty("graph_path", fpath + File.separator + reportId
					+ "_" + helpdeskId + "_csh.png");
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try {
				reportTitle = bnd.getString(reportTitle);
			} catch (Exception e) {
				;
			}
			Long reportType = (Long) report.get("REPORTTYPE_ID");
			logger.log(Level.INFO, "REPORT_TYPE = " + reportType);
			// Designer properties for the system user are cleared before and after generation so
			// values from an earlier run do not leak into this one.
			getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject
			.getDesignerObject(userId);

			// for MSP customers only
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				java.util.Properties crdProp = crd.getProperties();
				
				if(crdProp==null){
					
					crdProp = new java.util.Properties();
					crd.setProperties(crdProp);
				}
				if(accountId==null)
				{
					// A missing account is sent to the designer as 0.
					accountId = new Long(0);

				}
				
				crdProp.setProperty("account_id", accountId + "");
				crdProp.setProperty("site_id", siteId + "");
				prop.setProperty("account_id", accountId + "");
				prop.setProperty("site_id", siteId + "");
				
				
			}


			// The report type selects the generator: 3 or 4 matrix, 1 tabular, 5 summary, 6 audit.
			// Any other type runs as an SQL report exporting all pages.
			if (reportType.equals(new Long(3))
					|| reportType.equals(new Long(4))) {
				byteArrayOutputStream = crd
				.generateMatrixReportCompiledJasper(null, prop);
			} else if (reportType.equals(new Long(1))) {
				byteArrayOutputStream = crd
				.generateReportCompiledJasper(null, prop);
			} else if (reportType.equals(new Long(5))) {
				byteArrayOutputStream = crd.generateCompiledSummaryReport(
						null, prop);
			} else if (reportType.equals(new Long(6))) {
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);
			} else {
				prop.setProperty("EXPORT_ALL_PAGES",
				"true");
				byteArrayOutputStream = DesignerObject
				.getDesignerObject(userId).generateSQLReport(
						null, reportTitle, false, prop,
						new DefaultReportCustomizer(), true);
			}

		}
		getInstance().clearUserProperties(userId);
		// Null when the report ID is not among the known reports.
		return byteArrayOutputStream;
	}

	
	public List getHiddenCITypeNames() throws Exception{
		List hiddenCITypes = new ArrayList();
		Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"),Boolean.FALSE,0);
		DataObject daOb = DataAccessUtil.getInstance().get("CIType",cri);
		String hiddenCIType = null;
		if(!(daOb==null)){
			Iterator itr = daOb.getRows("CIType");
			while (itr.hasNext()){
				Row row = (Row) itr.next();
				hiddenCIType = (String) row.get("TYPENAME");
				hiddenCITypes.add(hiddenCIType);
			}
		}
		// Empty when no CI type is hidden.
		return hiddenCITypes;		
	}



	public DataObject getReportSubModules() throws Exception {	
		ArrayList<String> table = new ArrayList<String>();
		table.add(new String("ReportSubModules"));
		// The cached DataObject is tied to the ReportSubModules table and is reloaded and
		// re-cached only on a miss.
		DataObject subModuleDO = (DataObject) CacheUtil.getFromCache("ReportSubModules", table, false);
		if (subModuleDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			subModuleDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
		}
		return subModuleDO;
	}
	
	public Boolean isTextAreaColumn(String columnName, String submoduleID) throws Exception {
		
		DataObject subModulesDO = getReportSubModules();
		// The submodule ID must exist. The row found is used without a null check.
		Row submoduleRow = subModulesDO.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),submoduleID,0)) ;
		String tableName= (String)submoduleRow.get("TABLE_NAME");

		ArrayList escapeColumns = ResourcesUtil.getInstance().getEscapeColumns();
		// Escape columns are listed as "TABLE.column", so the key is built the same way.
		Boolean isTextAreaColumn =(escapeColumns.contains(tableName+"."+columnName));

		return isTextAreaColumn;
	}

	public String replaceEncryptionMethods(String reportQuery) throws Exception{
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		java.util.Locale loc = getLocale(userID);	
		SDResourceBundle bnd = new SDResourceBundle(loc);
		try{
			int columnPosition=0;
			String endChar=")";
			String encryptionMethod="pgp_sym_decrypt(";
			String dbserver = ReportUtil.getInstance().getActiveDBServer();
			// On MSSQL the column is the third argument (index 2) and the call must end with ") ".
			// Otherwise it is the first argument and the call ends at the first ")".
			if("mssql".equalsIgnoreCase(dbserver)){
				encryptionMethod="decryptbykeyautocert(";
				columnPosition=2;
				endChar=") ";
			}

			while(reportQuery.contains(encryptionMethod))
			{
				// escaped for the regex used by split
				encryptionMethod=encryptionMethod.replace("(","\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				String functionContent= splitQuery[1];
				// The call ends at the first end marker, so nested parentheses inside the call cut
				// it short. A missing marker throws and the query is replaced by the error text.
				int endIndex=functionContent.indexOf(endChar);
				String functionAppendedName=functionContent.substring(0, endIndex);
				String[] params = functionAppendedName.split(",");
				String columnName=params[columnPosition];
				logger.log(Level.FINE,"Decrypted columns "+columnName);
				encryptionMethod=encryptionMethod.replace("\\(","(");		
				// String.replace matches literally, so the escaped parenthesis is put back before
				// rebuilding the call text. Every identical call is swapped for its bare column,
				// e.g. "pgp_sym_decrypt(col,key)" becomes "col".
				reportQuery=reportQuery.replace(encryptionMethod+functionAppendedName+endChar,columnName);
			}
			if(reportQuery.contains(encryptionMethod) ){
				reportQuery= bnd.getString("sdp.reports.query.replacementerror");	
			}
		}catch(Exception e){
			reportQuery= bnd.getString("sdp.reports.query.replacementerror");
			e.printStackTrace();
		}
		return reportQuery;
	}
	
	public String getNoDataMessage() {
		 return getNoDataMessage(Boolean.FALSE.booleanValue());
	 }
	
	public String getNoDataMessage(boolean isWidget) {
		String noDataMessage = "No data to display";	
		try {
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil
						.getLocale(userId));
			if(isWidget){
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
		else {
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in getting no data message key"
							+ e.getMessage());
			// Any failure falls back to the English text.
			noDataMessage = "No data to display";			
		}
		return noDataMessage;
	}
	
	public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName, String childPKColumnName) throws Exception {
		SelectQueryImpl sql = null;		
		sql = new SelectQueryImpl(Table.getTable(reportsBaseTable));
		String[] bs1 = { reportsBaseTablePKColumn };
		String[] rf1 = { childPKColumnName };
		// Joins the report table's REPORTID to the given child key column.
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join(reportsBaseTable, childTableName, bs1, rf1, 2);
		sql.addJoin(join1);
		return sql;	
	}

	public static Long getReportModuleId(String internalCiType) {
		// Returns 0 when no module matches or the lookup fails.
		Long moduleId = 0L;
		try {
			String moduleName = getReportModuleNameFromInternalCiType(internalCiType);
			DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules",
					new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),
							moduleName, 0));
			if (reportDataObject != null && !reportDataObject.isEmpty()) {
				Row reportRow = reportDataObject.getFirstRow("Report_Modules");
				moduleId = (Long) reportRow.get("MODULE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moduleId;
	}

	public ArrayList<Long> getUserSubModuleIds() throws Exception {
		ArrayList<Long> subModuleIDs = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(
				Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields",
				0);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow = null;
			while (it.hasNext()) {
				subModuleRow = (Row) it.next();
				subModuleIDs.add((Long) subModuleRow.get("SUBMODULE_ID"));
			}
		}
		// Empty when no submodule uses UserAdditionalFields.
		return subModuleIDs;
	}

	public void updateUserRelatedRCDetails(String oldcolumnName, String newColumnName, ArrayList<Long> subModuleids)
			throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules", "ReportColumnDetails",
				new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));

		Criteria encryptedCriteria = new Criteria(
				Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),
				subModuleids.toArray(), 8);

		Criteria displayCriteria = new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				oldcolumnName, 2);
		displayCriteria = displayCriteria.or(new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				"User_" + oldcolumnName, 2));
		displayCriteria = displayCriteria.or(new Criteria(
				Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),
				"Tech_" + oldcolumnName, 2));
		encryptedCriteria = encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			// submodules of other modules keep their User_/Tech_ prefix
			Iterator submoduleit = dObject.getRows("ReportSubModules",
					new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId,
							1));
			while (submoduleit.hasNext()) {
				Row subModuleRow = (Row) submoduleit.next();
				Long subModuleId = (Long) subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",
						new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,
								0));
				while (colIterator.hasNext()) {
					String newColumnNameTemp = "";
					Row reportColRow = null;
					reportColRow = (Row) colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					// A matched name with neither prefix is set to an empty string.
					if (reportColumnName.startsWith("User_")) {
						newColumnNameTemp = "User_" + newColumnName;
					} else if (reportColumnName.startsWith("Tech_")) {
						newColumnNameTemp = "Tech_" + newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
				}
			}

			Iterator usersubmoduleit = dObject.getRows("ReportSubModules",
					new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId,
							0));
			while (usersubmoduleit.hasNext()) {
				Row subModuleRow = (Row) usersubmoduleit.next();
				Long subModuleId = (Long) subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",
						new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,
								0));
				while (colIterator.hasNext()) {
					Row reportColRow = null;
					reportColRow = (Row) colIterator.next();
					// Columns of the User module take the new name with no prefix.
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
				}
			}
			// All renamed rows are written in one update at the end.
			DataAccessUtil.getInstance().update(dObject);
		}
	}
	
	public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addJoin(new Join("InternalCIType","CIType", new String[] {"TYPEID"}, new String[] {"TYPEID"},
				1));
		sql.setCriteria(new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0));

		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		// Returns the CIType name linked by TYPEID, or null when there is no linked CIType row.
		if (dObj.containsTable("CIType")) {
			Row CITypeRow = dObj.getFirstRow("CIType");
			return (String) CITypeRow.get("TYPENAME");
		}
		return null;
	}
	
	public String revertSpecialCharacters(String text){
		if (text != null) {
			text = text.replace("&lt;", "<");
			text = text.replace("&gt;", ">");
			text = text.replace("&quot;", "\"");
			// "&amp;" is decoded after the other entities so "&amp;lt;" becomes "&lt;" rather than
			// "<".
			text = text.replace("&amp;", "&");
			// Non-breaking space entities are removed, not turned into spaces.
			text = text.replace("&nbsp;", "");
			text = text.replace("&#39;", "'");
		}
		return text;
	}	

	static ResultSet executeReportQuery(String query, Connection connection) throws SQLException {
		int timeout = 0;
		ResultSet resultSet = null;
		try {
			timeout = connection.getNetworkTimeout();
			// report timeout is in minutes
			connection.setNetworkTimeout(null, ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60000);
			resultSet = connection.createStatement().executeQuery(query);
		} finally {
			// restore the previous network timeout
			connection.setNetworkTimeout(null, timeout);
		}
		return resultSet;
	}

	static ResultSet executeReportQuery(String query, Statement statement) throws SQLException {
		// The query timeout is in seconds, e.g. 5 minutes gives 300.
		statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
		return statement.executeQuery(query);
	}

	String removeNonPrintableCharacters(String string) {		
		return string;

	}
	



	/** 
	 * Builds an expression text that formats a Long time value in the user's time zone.
	 * @param element
	 * @param nullValue
	 * @param dateFormat
	 * @throws Exception
	 */
	String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Without a current user, dates are formatted for the system user.
		if(userId==null) {
			userId=ServiceDeskUtil.getInstance().getSystemUser();			
		}
		// This produces expression text, not a value. Null or non-positive times show nullValue,
		// and the user ID is written in as a literal.
		return element + " != null ? ( " +
				element+".longValue() <= 0 ? \""+nullValue+"\" : "+
				"com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long("+element+") ," +
				"\""+dateFormat+"\",Long.valueOf("+userId+"))) : \""+nullValue+"\"";
	}

	/**
	 * Builds an expression text that formats a Date value in the user's time zone.
	 * @param element
	 * @param nullValue
	 * @param dateFormat
	 * @param isDate
	 * @throws Exception
	 */
	String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat, boolean isDate) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Same expression for Date values, using getTime(). There is no system-user fallback here.
		return element + " != null ? ( " +
				"new Long("+element+".getTime())"+" <= 0 ? \""+nullValue+"\" : "+
				"com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long("+element+".getTime()) ," +
				"\""+dateFormat+"\",Long.valueOf("+userId+"))) : \""+nullValue+"\"";
	}
}
