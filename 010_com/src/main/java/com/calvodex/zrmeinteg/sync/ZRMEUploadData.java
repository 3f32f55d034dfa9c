/*
 * Exports rows from the local database into UTF-8 CSV files and pushes them to a remote analytics
 * workspace through a ReportClient. uploadDataToAdvancedAnalytics reads SQL entries from an XML
 * file and counts the pending rows of each table. It splits large tables into ordered pages of
 * CSV_PUSH_LIMIT rows, writes each page with constructCSVAndGetMaxPk and imports it in batches.
 * apiModulesPush does the same for API-based modules from prebuilt SelectQuery objects, with one
 * file per module. The singleton's tableWithoutData flag decides whether a written file is
 * uploaded: CSV writing clears it and each import step sets it again. Server errors are gathered
 * per table in the static failedTables and failedTablesCause maps, which
 * checkAndUpdateUploadStatus turns into stop notifications, or into success status, schedules and
 * an audit entry when there are none.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

/**
 * Lazily built singleton holding the collaborators and the per-run flags shared by the upload
 * methods.
 */
public class ZRMEUploadData {

	private static ZRMEUploadData zrUploadData						= null;
	
	private ZRMEFrameWorkHandler zrHandler							= null;
	private IntegCommonUtil commonUtil								= null;
	private ConfigurationInterface configInterface					= null;
	private DataSyncer dataSyncer									= null;

	/**
	 * Starts true; constructCSVAndGetMaxPk sets it false as soon as one data row is written, and
	 * each upload step sets it back to true so the next file starts empty.
	 */
	private boolean tableWithoutData								= true;
	/**
	 * Localized label of the current run (initial or scheduled), used in the audit log entry
	 * written on success.
	 */
	private String uploadType										= null;
	
	/**
	 * Table name to server error code for failed imports; created anew only by apiModulesPush, so
	 * that method must have run before a failure can be recorded here.
	 */
	private static HashMap<String, Integer> failedTables			= null;
	/**
	 * Table name to server error message, keyed the same way as failedTables.
	 */
	private static HashMap<String, String> failedTablesCause		= null;
	
	/**
	 * On the first call this creates the instance and binds the framework handler, configuration,
	 * syncer and common utility; later calls return that same object.
	 */
	public static ZRMEUploadData getInstance() throws Exception {
		if(zrUploadData == null) {
			zrUploadData = new ZRMEUploadData();
			zrUploadData.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			zrUploadData.configInterface = ConfigurationInterface.getInstance();
			zrUploadData.dataSyncer = DataSyncer.getInstance();
			zrUploadData.commonUtil=IntegCommonUtil.getInstance();
		}
		return zrUploadData;
	}
	
	/**
	 * Upload the table data to advanced analytics
	 */ 
	public void uploadDataToAdvancedAnalytics() throws Exception {

		// Set per XML entry; true only for TRUNCATEADD entries with a push limit, and it makes
		// every page after the first switch to APPEND.
		boolean isFullSync=false;
		
		String tempDir = ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH;

		
		// Resolves the temporary CSV folder under the root's reports directory; all page files of
		// this run are written there.
		tempDir = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, tempDir);
		
		
		String databaseServerName = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getActiveDatabase();
		
		// The run is labelled initial unless the syncer reports a "Regular" upload, in either
		// letter case.
		uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
		if (dataSyncer.getUploadType() != null && dataSyncer.getUploadType().equalsIgnoreCase("Regular")) {
			uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
		}
		
		zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
		
		NodeList impConfigNodes = null;
		Properties impParams = new Properties();
		
		// The properties file is optional, but the parseInt calls on LINES_TO_SEND, CSV_PUSH_LIMIT
		// and TOTAL_DBCONNECTION_RETRY_COUNT below need it to supply those keys as numbers.
		if(new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
			try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
				impParams.load(inStream);
			}
		}
		Statement stmt = null;
		try {
			// Each Query element holds the SQL as its first child text node, and its attributes
			// name the workspace, table, import type and CSV options.
			Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH));
			Element rootEl = doc.getDocumentElement();
			impConfigNodes = rootEl.getElementsByTagName("Query");
		} 
		catch (Exception e1) {
			ZRLogger.log(Level.INFO,"Exception occured while parsing the import options XML.", e1);
			// A broken or unreadable query XML stops the whole upload before any connection is
			// opened.
			throw new RuntimeException("Exception occured while parsing the import options XML.",e1);
		}
		
		Connection conn = null;
		
		HashMap configData = configInterface.getConfiguredValues();
		String zUserEmailId = (String) configData.get("EmailID");
		
		// Number of CSV lines the client sends per batch call.
		int linesToSend = Integer.parseInt((String)impParams.get("LINES_TO_SEND"));
		
		
		JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String)impParams.get("INTEGRATED_ZA")) : null;
		JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String)impParams.get("INTEGRATED_AP")) : null;

		String sleepTime = (String) impParams.get("SLEEP_TIME_PER_API");

		// Seconds to wait per API call; it defaults to 1 when the key is absent.
		double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1;

		String successTables = null;

		// Milliseconds to sleep between batch calls, scaled by the number of entries listed for
		// this user (see getSleepTimeBetweenAPIs).
		long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA,integrated_AP,sleepTimePerAPI,zUserEmailId);

		HashMap config = new HashMap();
		Pattern HTMLTagPattern = Pattern.compile("<.*?>");
		// Passed only to deleteData when a table is truncated.
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");

		try{
			conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
			// One statement per XML entry; the previous one is closed first so statements do not
			// pile up on the shared connection.
			for (int i=0; i < impConfigNodes.getLength(); i++ ) {
				DBUtilities.closeQuietly(stmt);
				stmt = conn.createStatement();

				Node node = (Node) impConfigNodes.item(i);
				Element impConfigEl = (Element) node;

				Node queryNode = impConfigEl.getFirstChild();
				String query  = queryNode.getNodeValue().trim();

				String dbNameFromXML = impConfigEl.getAttribute("workspacename");
				
				String tableNameFromXML = impConfigEl.getAttribute("tablename");
				
				// The workspace name falls back from workspacename to zohoreports_workspace and
				// then to dbname whenever the earlier attribute is empty.
				String dbName= dbNameFromXML != null && !dbNameFromXML.equalsIgnoreCase("") ? dbNameFromXML : impConfigEl.getAttribute("zohoreports_workspace");
				if(dbName == null || dbName.isEmpty())
				{
					dbName = impConfigEl.getAttribute("dbname");
				}
				String tableName = tableNameFromXML != null && !tableNameFromXML.equalsIgnoreCase("") ? tableNameFromXML :  impConfigEl.getAttribute("zohoreports_tablename");

				// Module metadata supplies the base table, its key alias and, for multi-select
				// tables, the parent module.
				ModuleDetails module = AQBManager.getInstance().getModuleDetails(tableName);
				TableDetails baseTable = module.tableDetails.get(module.baseTable);
				
				Map tableDetails = baseTable.otherDetails;
				String pkAlias = (String)tableDetails.get("pkColumn");
				
				
				int csvPushLimit=Integer.parseInt((String)impParams.get("CSV_PUSH_LIMIT"));	
				
				// First primary-key column of the base table; the paging query orders by it so
				// OFFSET pages do not overlap.
				String pkColumnName= (String) MetaDataUtil.getTableDefinitionByName(module.baseTable).getPrimaryKey().getColumnList().get(0);
				
				// For a multi-select table, paging orders by the parent module's base-table key
				// instead of its own.
				if(module.tableDetails.get(module.baseTable).isMultiSelectTable) {
					String baseTableName= AQBManager.getInstance().getModuleDetails((String)module.tableDetails.get(module.baseTable).otherDetails.get("parentModule")).baseTable;
					pkColumnName= (String) MetaDataUtil.getTableDefinitionByName(baseTableName).getPrimaryKey().getColumnList().get(0);
				}
				
				String importType = impConfigEl.getAttribute("importtype");
				
				long dataCount=0;
				isFullSync=false;
				
				// A push limit of -1 skips counting entirely, and the table is then sent as a
				// single file built from the unmodified query.
				if(csvPushLimit!=-1) {
					if(importType.equals("TRUNCATEADD")) {
						
						isFullSync=true;
						
						// A full sync counts every row the sync query returns from the configured
						// FromDate onward.
						String countSq = TableModeler.getInstance().getSyncQuery(tableName, Long.valueOf((String)configData.get("FromDate")), true, true);
								
							dataCount= commonUtil.execAndGetCount(countSq,1);
							}
					else {
						// A regular sync reads the prepared pending-records query and the optional
						// static-ID query from the syncer's clear list for this table; that list
						// must hold an entry for the table.
						SelectQuery selectQuery=((SelectQuery)((Map)dataSyncer.getClearList().get(tableName)).get("REGULARSYNCQUERY"));
						SelectQuery staticIDQuery=((SelectQuery)((Map)dataSyncer.getClearList().get(tableName)).get("STATICIDQUERY"));
						// With a static-ID query, the count is the distinct number of key values
						// for rows matching either the pending-record subquery or the static-ID
						// subquery, combined with OR on the base key column.
						if(staticIDQuery !=null) {
							QueryGenerator queryGenerator=new QueryGenerator(tableName);
							List<AggregateColumn> aggregateColumns=new ArrayList();
							aggregateColumns.add(new AggregateColumn(pkAlias, "DISTINCT_COUNT"));
							queryGenerator.addAggregateFields(aggregateColumns);
							queryGenerator.addFields(new String[]{pkAlias});
							SelectQuery countSq=queryGenerator.getSelectQuery();
							String criTableName=null;
							String criColumnName=null;
							
							// Criteria column: for multi-select tables it is the parent base
							// table's first key column, otherwise it is the table and column given
							// as "table.column" by getBaseTabeAndPkColumn.
							if(module.tableDetails.get(module.baseTable).isMultiSelectTable) {
								 criTableName= AQBManager.getInstance().getModuleDetails((String)module.tableDetails.get(module.baseTable).otherDetails.get("parentModule")).baseTable;
								criColumnName= (String) MetaDataUtil.getTableDefinitionByName(criTableName).getPrimaryKey().getColumnList().get(0);
							}
							else {
								String cri[]=AQBManager.getInstance().getBaseTabeAndPkColumn(tableName).split("\\.");
								criTableName=cri[0];
								criColumnName=cri[1];
							}
							DerivedColumn pendingDerviedcolumn=new DerivedColumn("PKCOLUMNVALUE", selectQuery);
							DerivedColumn staticSubQueryDerviedcolumn=new DerivedColumn(criColumnName, staticIDQuery);
							Criteria cri=new Criteria( new Column(criTableName, criColumnName), pendingDerviedcolumn,  8);
							cri=cri.or(new Criteria( new Column(criTableName, criColumnName), staticSubQueryDerviedcolumn,  8));
							
							countSq.setCriteria(cri);
							MDHSettings.getInstance().updateHelpdeskCriteria(countSq);
							
							dataCount= DButilities.getInstance().executeAndGetCountFromDB(countSq,1);
							
	
						}
					else {
						// Without a static-ID query, RECORDID rows are counted in the pending
						// table that matches the key kind, filtered by the pending query's own
						// criteria.
						SelectQuery countSq=new SelectQueryImpl(new Table(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords"));
						countSq.addSelectColumn(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords", "RECORDID").count());
						 countSq.setCriteria(selectQuery.getCriteria());
						 MDHSettings.getInstance().updateHelpdeskCriteria(countSq);
						 
						 dataCount= DButilities.getInstance().executeAndGetCountFromDB(countSq,1);
					}
					}
					
				}
				// Every character outside letters, digits, underscore and hyphen becomes a hyphen,
				// and the entry index is appended. For example "Request Details" at index 2 gives
				// "Request-Details_2", and its first page file is "Request-Details_2_1.csv".
				String fileAliasName = tableName.replaceAll("[^a-zA-Z0-9_-]", "-");
                fileAliasName= fileAliasName+"_"+i;
                int iterateCount=0;
				if(csvPushLimit!=-1) {
					// Number of pages, rounded up. For example 12001 rows with a limit of 5000
					// gives 2 plus 1 = 3 pages, and 0 rows gives 0 pages, so the loop below never
					// runs.
					iterateCount=(int) (Math.floorDiv(dataCount, csvPushLimit)+((dataCount%csvPushLimit)==0 ? 0 :1));
				}
				else {
					iterateCount=1;
				}
				
				// Pages are numbered from 1, and the page number is passed to the paging query to
				// compute the OFFSET.
				for(int itr = 1; itr <= iterateCount; itr++) {

					String matchCols = impConfigEl.getAttribute("matchingcols");
					String htmlfields = impConfigEl.getAttribute("htmlField");
					String skipTop = impConfigEl.getAttribute("skiptop");
					String selCols = impConfigEl.getAttribute("selectcols");
					String batchImport = impConfigEl.getAttribute("batchimport");
					

					if( matchCols != null && !matchCols.equals("")) {
						impParams.put("ZOHO_MATCHING_COLUMNS",matchCols);
					}
					// getAttribute yields an empty string for a missing attribute, so these
					// options are always written, possibly as empty values.
					if( selCols != null ) {
						impParams.put("ZOHO_SELECTED_COLUMNS",selCols);
					}
					if( skipTop != null ) {
						impParams.put("ZOHO_SKIPTOP",skipTop);
					}

					impParams.put("ZOHO_AUTO_IDENTIFY","false");
					if(impParams.get("ZOHO_DELIMITER") == null) {
						impParams.put("ZOHO_DELIMITER",0);
					}
					if(impParams.get("ZOHO_QUOTED")== null) {
						impParams.put("ZOHO_QUOTED",2);
					}
					impParams.put("ZOHO_UPLOADTOOL","true");
					// Sets the comment character to the NUL character so that no character in the
					// data counts as a comment marker.
					impParams.put("ZOHO_COMMENTCHAR",String.valueOf((char)0));

					String fileName = tempDir+"/"+fileAliasName+"_"+itr+".csv";
					createFileIfNotPresent(fileName);
					File file = new File(fileName);
					Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

					// Only the first page of a full sync keeps TRUNCATEADD; later pages append to
					// what the first page loaded.
					if(isFullSync && itr!=1) {
						importType="APPEND";
					}
					
					String tmpQuery=query;
					// The LIMIT/OFFSET clause is added only when the table spans several pages; a
					// single page uses the query as written.
					if(iterateCount!=1) {				
					tmpQuery=getSelectqueryWithlimit(tmpQuery,csvPushLimit,pkColumnName,databaseServerName,isFullSync,module.tableDetails.get(module.baseTable).isMultiSelectTable ? (AQBManager.getInstance().getModuleDetails((String)module.tableDetails.get(module.baseTable).otherDetails.get("parentModule")))  : module,itr  ); 
					}
					 // The returned connection replaces conn because a retry inside the method may
					 // have opened a new one. The key alias becomes the match column when the
					 // module defines unique columns; otherwise the XML matching columns are used.
					 conn = constructCSVAndGetMaxPk(stmt, tmpQuery, (Writer)fw, htmlfields, HTMLTagPattern, dataSyncer.getModuleColumns(tableName), tableDetails.get("uniqueColumns") != null ? pkAlias : matchCols, AQBManager.getInstance().getI18NKeyFields(tableName), Integer.parseInt((String)impParams.get("TOTAL_DBCONNECTION_RETRY_COUNT")), 0,conn);



					ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();

					String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName);
					// A single-page TRUNCATEADD table whose module is not enabled has its remote
					// rows deleted instead of being imported.
					if((iterateCount == 1) && importType.equals("TRUNCATEADD") && !(DataModeler.isModuleEnabled(tableName)))
					{	
						reportClient.deleteData(tableURI, null, config);
					}
					else{

						// Copies the import options and keeps only the keys listed in
						// WANTED_PARAMS_FOR_API, so internal settings such as LINES_TO_SEND are
						// not sent to the API.
						HashMap params = new HashMap(impParams);
						Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
						for(Object key : impParams.keySet()) {
							if(!(wantedParams.contains(key))) {
								params.remove(key);
							}
						}

						// The timezone option is removed for ZROP setups.
						if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")) {
							params.remove("ZOHO_IMPORT_TIMEZONE");	
						}

						// The file is uploaded only if at least one data row was written; an empty
						// page still counts as a success on the last page.
						if(!tableWithoutData) {
							try {
								reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params, linesToSend, sleepTimeBetweenAPIs);
								// A table is listed as pushed only after its last page imports.
								if(iterateCount == itr) {
									successTables = (successTables != null) ? (successTables+","+tableName) : tableName;
								}

							} catch(ServerException e) {
								// The error is recorded and the remaining pages of this table are
								// skipped; the loop then moves on to the next XML entry.
								failedTables.put(tableName, e.getErrorCode());
								failedTablesCause.put(tableName, e.getMessage());
								tableWithoutData = true;
								break;
							}
						} else {
							if(iterateCount == itr) {
								successTables = (successTables != null) ? (successTables+","+tableName) : tableName;
							}
						}
						tableWithoutData = true;
					}
					

				}
				// A table with zero counted rows never enters the page loop, so it is listed as
				// pushed here.
				if(iterateCount==0) {
					successTables = (successTables != null) ? (successTables+","+tableName) : tableName;
					tableWithoutData = true;
				}
			}
			
			
		} catch (Exception ex) {
			ZRLogger.log(Level.INFO,"Exception occured while advanced analytics data upload", ex);
			ex.printStackTrace();
			throw ex;
		} finally {
			// Closes the last statement and whichever connection is current, including one
			// replaced by a retry.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);

		}
		logImportSucceededTables(successTables);
		// Status handling runs only when the loop finishes without an exception, since any
		// exception is rethrown above.
		checkAndUpdateUploadStatus();
	}
	
	/**
	 * After upload to ZA checking and updating the sync-status.
	 *
	 */
	private void checkAndUpdateUploadStatus() throws Exception {

		// A null clear list marks an initial upload, and a present list marks a regular sync whose
		// processed records are cleared on success.
		HashMap clearList =  dataSyncer.getClearList();
		boolean isInitialDataUpload	= (clearList != null) ? Boolean.FALSE : Boolean.TRUE;
		
		
		// Any recorded failure takes the failure path, and the success steps below are skipped.
		if(failedTables != null && failedTables.size() > 0) {

			logFailedTablesWithReason();

			String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
			// Stop activities are triggered once for each failed table, with a message chosen by
			// its error code.
			for (Map.Entry<String, Integer> entry : failedTables.entrySet()) {

				final String errorCode = String.valueOf(entry.getValue());
				final String errorCase = failedTablesCause.get(entry.getKey());
				if ("100001".equalsIgnoreCase(errorCode)) {
					// For this code the thread sleeps ReAttempt_Minutes minutes before stopping;
					// for example 5 gives 5*60*1000 = 300000 ms.
					int time = 	Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
					Thread.sleep(time * 60 * 1000);						
					String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name,productName});
					final String errorMessage = "The data has not been completely synced in Zoho Analytics as network connection might has failed.";
					dataSyncer.stopUploadActivities(isInitialDataUpload, keymessage, errorMessage, errorCode, errorCase);
				} else if ("6001".equalsIgnoreCase(errorCode)) {
					String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
					final String errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
					dataSyncer.stopUploadActivities(isInitialDataUpload, keymessage, errorMessage, errorCode, errorCase);
				} else {
					String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
					final String errorMessage = "Data Synchronization is failed, data have not been completely synced in Zoho Analytics due to an unknown error.";
					dataSyncer.stopUploadActivities(isInitialDataUpload, keymessage, errorMessage, errorCode, errorCase);
				}
			}

		}
		else {
			// Reinstates the helpdesk's upload schedule if it is not active.
			if (! zrHandler.isScheduleEnabled("ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID())) {
				dataSyncer.reIinitiateSyncSchedule();

			}
			

	 		// Regular syncs clear the records they just pushed; an initial upload instead records
	 		// that initial sync is done and sends a notification mail.
	 		if(isInitialDataUpload != Boolean.TRUE) {
				dataSyncer.clearProcessedRecords(clearList);
			} else {
				dataSyncer.updateInitialSyncStatus("true");

				String title		= zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
				String description	= zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");

				// ZROP setups use their own subject and description keys.
				if(configInterface.isZROP()) { 
					title		= zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
					description	= zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
				}
				IntegCommonUtil.getInstance().sendZRMailNotification(title,description,false);
			}

			dataSyncer.updateSyncStatus("Success");

			dataSyncer.setZRToolRunningStatus("Success");

			zrHandler.populateAuditLog("ZAnalytics","ZAnalytics_Integ",uploadType+" data sync is Completed",2,4);
			
			
			// Plan info refresh errors are logged by type and do not fail a sync that has already
			// succeeded.
			try {
				ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
			}
			catch(ServerException se) {
				ZRLogger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials",se);
			}
			catch(UnknownHostException uhe) {
				ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.",uhe);
			}
			catch(Exception e) {
				ZRLogger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection",e);
			}

			/* Scheduling the Retention Policy if not scheduled */
			if (! zrHandler.isScheduleEnabled("ZRCleanUpSchedule_"+zrHandler.getCurrentHelpdeskID())) {
				configInterface.scheduleTheRetentionPolicy(null);
			}
			// Written last, after the status, schedules and audit entry have been updated.
			dataSyncer.updateLastSuccSynctime(commonUtil.getCurrentTime());
		}
	}

	/**
	 * Runs the query, writes a header and one CSV line per row to fw, and returns the connection
	 * to use afterwards, which is a new one if the query had to be retried. The header names come
	 * from columns by position, so that list must have at least as many entries as the result has
	 * columns. fw is always closed on return.
	 */
	private Connection constructCSVAndGetMaxPk(Statement stmt, String query, Writer fw, String htmlField, Pattern htmlPattern, List<String> columns, String pkColumn, List i18nKeyFields,Integer totalConnectionRetryCount,int retryCount,Connection conn) throws Exception {

		List htmlFields = null;

		if (htmlField != null) {
			// The HTML field list is split on the literal separator shown, and each part is
			// compared with the result column labels.
			htmlFields = Arrays.asList(htmlField.split("'',''"));
		}
		long maxNo = 0;
		ResultSet rs = null;
		CSVPrinter writer = new CSVPrinter(fw);
		// Comma-separated with double-quote quoting; the NUL character as comment marker disables
		// comment handling.
		CSVStrategy strategy  = new CSVStrategy(',','"','\0');
		writer.setStrategy(strategy);
		String emptyForNull = "";
		// When true, carriage returns and line feeds inside values are replaced by spaces so that
		// each row stays on one CSV line.
		boolean convertSpaceToNewLine = true;
		
		try {
			long startTime = System.currentTimeMillis();
			ZRLogger.log(Level.FINE, "Starting CSV construction for query: {0}", query);
			
			// Execute query
			long queryStartTime = System.currentTimeMillis();
			try {	
				// If the query fails, the statement and connection are closed, the method waits 5
				// seconds, reconnects and calls itself again. This repeats until retryCount
				// reaches totalConnectionRetryCount. After that the exception is thrown.
				rs = stmt.executeQuery(query);
			}catch(Exception e) {
				ZRLogger.log(Level.INFO, "Exception in fetching data from db server\n", e);
				if(retryCount>=totalConnectionRetryCount) {
					
					throw e;
				}
				ZRLogger.log(Level.INFO, "retry count {0}", new Object[]{retryCount});
				retryCount++;
				if(stmt!=null) {
					DBUtilities.closeQuietly(stmt);
				}
				if(conn!=null) {
					DBUtilities.closeQuietly(conn);
				}
				// The retry gets a fresh connection without the purpose label used by the callers,
				// and the recursive call returns that connection to the caller.
				Thread.sleep(5*1000);
				 conn = DBUtilities.getInstance().getConnection();	
				 stmt = conn.createStatement();
		
				 return constructCSVAndGetMaxPk(stmt, query, fw, htmlField, htmlPattern, columns, pkColumn, i18nKeyFields, totalConnectionRetryCount, retryCount,conn);
			}
			long queryTime = System.currentTimeMillis() - queryStartTime;
			ZRLogger.log(Level.FINE, "Query executed in {0} ms", queryTime);
			
			ZRLogger.log(Level.INFO, "\n {0} :: Query Executed... Generating CSV File...\n", (new Timestamp(System.currentTimeMillis())).toString());
			ResultSetMetaData metaData = rs.getMetaData();
			int colCount = metaData.getColumnCount();
			// Indexed from 1 to match JDBC column numbers; slot 0 is unused.
			Integer[] colTypes = new Integer[colCount+1];
			int intVal = 0;
			
			long csvStartTime = System.currentTimeMillis();
			
			// Write headers
			for (int c = 1; c <= colCount; c++) {
				String colName = metaData.getColumnLabel(c);
				colTypes[c] = metaData.getColumnType(c);
				intVal = colTypes[c];
				
				// Replaces the database label with the caller's column name, so the CSV header
				// follows the caller's column order.
				colName = columns.get(c-1);
				
				writer.print(colName);
			}
			writer.println();
			
			// TIMESTAMP and DATE values are written as day/month/year with 24-hour time, and nulls
			// become empty fields.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			
			
			// Process data rows
			while (rs.next()) 
			{
				tableWithoutData = false;
				for (int i = 1; i <= colCount; i++)
				{
					int type = colTypes[i];
					// Dispatch is by the JDBC type of each column: VARCHAR, TIMESTAMP, DATE and
					// CLOB get dedicated handling, and every other type goes through getObject and
					// toString.
					if(type == Types.VARCHAR) {
						String s = rs.getString(i);
						if (s == null) { s = emptyForNull; }
						if (convertSpaceToNewLine) { s = s.replaceAll("\r"," ").replaceAll("\n", " "); }
						writer.print(s);
					}
					
					else if(type == Types.TIMESTAMP) {
						Timestamp t = rs.getTimestamp(i);
						String formattedDate = (t == null) ? "" : (df.format(t));
						writer.print(formattedDate);
					}
					
					else if(type == Types.DATE) {
						Date t = rs.getDate(i);
						String formattedDate = (t == null) ? "" : (df.format(t));
						writer.print(formattedDate);
					}
					
					else if(type == Types.CLOB) {
						Clob clob = rs.getClob(i);
						if(clob == null){
							writer.print(emptyForNull);
						} else {
							BufferedReader br = null; 
							try {
								Reader read = clob.getCharacterStream();
								br = new BufferedReader(read);
								String line = null;
								StringBuilder sb = new StringBuilder();
								// readLine drops the line breaks, so CLOB lines are joined without
								// a separator.
								while ((line = br.readLine()) != null) {
									if (convertSpaceToNewLine) { line = line.replaceAll("\r"," ").replaceAll("\n", " "); }
									sb.append(line);
								}
								writer.print(sb.toString());  
							} finally {
								if(br != null){
									br.close();
								}
							}
						}
					}
					else {
						Object obj = rs.getObject(i);
						
						// Tracks the largest value seen in the match column, and a non-null value
						// there must be a Long.
						if (( pkColumn != null) && pkColumn.equals(metaData.getColumnLabel(i))) {
							
							if(obj != null && maxNo < (Long) obj) {
								maxNo = (Long) obj;
							}
						}
						String objAsStr = (obj == null) ? emptyForNull : obj.toString();
						
						if (convertSpaceToNewLine) { objAsStr = objAsStr.replaceAll("\r"," ").replaceAll("\n", " "); }
						
						
			
						if ((htmlFields) !=null)
						{
							// For HTML fields, br tags become line feeds, then every remaining tag
							// is stripped, the text trimmed and HTML entities unescaped; this runs
							// after the line-break replacement above, so those line feeds stay in
							// the value.
							if (htmlFields.contains(metaData.getColumnLabel(i))) {
								objAsStr = objAsStr.replaceAll("<br.*?>", "\n");
								objAsStr = StringEscapeUtils.unescapeHtml3(htmlPattern.matcher(objAsStr).replaceAll("").trim());
							}
						}			
												
						// Values of i18n key columns are replaced by their US resource-bundle text
						// when a translation exists.
						if (i18nKeyFields != null && i18nKeyFields.contains( metaData.getColumnLabel(i) ) ) {
							try
							{
								objAsStr = zrHandler.getUSResourceBuldleString(objAsStr);
							}
							catch (MissingResourceException e)
							{
								// no translation found, keep the raw value
							} 
							
						} 
						
						writer.print(objAsStr);
					}
				}
				writer.println();
			}
			
			long csvTime = System.currentTimeMillis() - csvStartTime;
			long totalTime = System.currentTimeMillis() - startTime;
			ZRLogger.log(Level.FINE, "CSV construction completed. Processed in {0} ms (Total time: {1} ms)", 
					new Object[]{csvTime, totalTime});
		}catch(Exception e){
			// Errors while reading rows are logged and passed on to the caller, so a partly
			// written file is not uploaded.
			ZRLogger.log(Level.INFO, "Exception in fetching data from db server. \n Failed query: " + query + "\n", e);
			// Closes the connection before rethrowing, so the caller's finally block closes an
			// already closed connection.
			DBUtilities.closeQuietly(conn);
			throw e;
		} finally {
			try {
				fw.close();
				if(rs != null) {
					rs.close();
				}
			}
			catch(Exception e) {
			}
		}
		return conn;
	}
	
    /**
     * Appends an ORDER BY on the base table key plus a page clause. For example, a limit of 5000
     * and page 3 gives "LIMIT 5000 OFFSET 10000" on postgres and "OFFSET 10000 ROWS FETCH NEXT
     * 5000 ROWS ONLY" on mssql. Any other server name returns the query unchanged.
     */
    public String getSelectqueryWithlimit(String query,long csvPushLimit,String pkColumnName,String databaseServerName, boolean isFullSync, ModuleDetails module,int count) {
    	if(databaseServerName.equals("postgres")) {
			query+=" order by "+module.baseTable+"."+pkColumnName+" LIMIT "+csvPushLimit+" OFFSET "+(count-1)*csvPushLimit;	
			}
			else if(databaseServerName.equals("mssql")) {
				query+=" order by "+module.baseTable+"."+pkColumnName+" OFFSET "+((csvPushLimit)*(count-1))+" ROWS FETCH NEXT "+csvPushLimit+" ROWS ONLY";
			}
    	return query;
    }

	/**
	 * This method returns the milli seconds of sleep time, ideally 1-1 second for each API calls done by zoho
	 */
	private static long getSleepTimeBetweenAPIs(JSONObject integrated_ZA, JSONObject integrated_AP, double sleepTime, String userName) {
		// The user's entry in the first object is checked before the second. For example, a
		// three-element array with a sleep time of 1.5 gives 3*1.5*1000 = 4500 ms, while no entry
		// or a parse error gives 1500.
		try {
			if(integrated_ZA != null && integrated_ZA.has(userName)) {
				return (long) (new JSONArray(integrated_ZA.get(userName).toString()).length() * sleepTime * 1000L);
			}

			if(integrated_AP != null && integrated_AP.has(userName)) {
				return (long) (new JSONArray(integrated_AP.get(userName).toString()).length() * sleepTime * 1000L);
			}
		} catch(Exception e) {
			ZRLogger.log(Level.INFO, "Exception in setting sleep time.Error is :: {0}",e.getMessage());
		}
		return (long) (sleepTime * 1000L);
	}

	/**
	 * Only the parent directories are created; the file itself is created when the caller opens a
	 * FileOutputStream on it.
	 */
	private static void createFileIfNotPresent(String fileName) throws Exception {
		File f = new File(fileName);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
	}

	/**
	 * Logging the tables that are pushed through csv.
	 */
	private void logImportSucceededTables(final String successTables) {
		// successTables is a comma-joined list of table names, or null when nothing was pushed.
		ZRLogger.log(Level.INFO," these tables are pushed: {0}",successTables);
	}
	
	/**
	 * Logging the failed tables with reason.
	 */
	private void logFailedTablesWithReason() throws Exception {
		// Writes a banner line, then one entry per failed table with its error code and message.
		ZRLogger.log(Level.INFO,"\n***********************DATA UPLOAD FAILED TABLES*************************");
		for(Map.Entry<String, Integer> entry : ZRMEUploadData.getInstance().failedTables.entrySet()) {
			StringBuilder builder = new StringBuilder();
			builder.append("\n\nTable Name : ").append(String.valueOf(entry.getKey()));
			builder.append("\nErrorCode : ").append(String.valueOf(entry.getValue()));
			builder.append("\nReason : ").append(ZRMEUploadData.getInstance().failedTablesCause.get(entry.getKey()));
			ZRLogger.log(Level.INFO,builder.toString());
		}
	}
	/**
	 * Uploading the list of api based modules
	 */
	public void apiModulesPush(ArrayList<String>apiModules, String importType, HashMap apiModulesQuery ,HashMap pkColumns) throws Exception {
		// Resets both failure maps for this run, then deletes every file left in the temp folder;
		// a file that cannot be deleted is logged and skipped.
		failedTables = new HashMap<>();
		failedTablesCause = new HashMap<>();
		String tempDir = ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH;
		tempDir = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, tempDir);
		if(new File(tempDir).exists()) {
			try (Stream<Path> tempFiles = Files.list(Paths.get(tempDir))) {
				tempFiles.forEach(file -> {

				try {
					Files.delete(file);
				} catch (IOException e) {
					ZRLogger.log(Level.INFO, "Failed to delete file:{0} ", file.getFileName());
					e.printStackTrace();
				}
				});
			}
		}
		uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
		if (dataSyncer.getUploadType() != null && dataSyncer.getUploadType().equalsIgnoreCase("Regular")) {
			uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
		}
		Pattern htmlTagPattern = Pattern.compile("<.*?>");
		Properties impParams = new Properties();
		
		if(new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
			try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
				impParams.load(inStream);
			}
		}
		HashMap configData = configInterface.getConfiguredValues();
		String zUserEmailId = (String) configData.get("EmailID");
		int linesToSend = Integer.parseInt((String)impParams.get("LINES_TO_SEND"));
		// Same option loading and sleep-time calculation as the XML-driven upload, applied here to
		// each API module.
		JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA") != null ? new JSONObject((String)impParams.get("INTEGRATED_ZA")) : null;
		JSONObject integrated_AP = impParams.get("INTEGRATED_AP") != null ? new JSONObject((String)impParams.get("INTEGRATED_AP")) : null;
		String sleepTime = (String) impParams.get("SLEEP_TIME_PER_API");
		double sleepTimePerAPI = sleepTime != null ? Double.parseDouble(sleepTime) : 1;
		
		String successTables = null;
		
		long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA,integrated_AP,sleepTimePerAPI,zUserEmailId);
		Statement stmt = null;
		Connection conn = null;
		try{
			conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
			for (int i=0; i < apiModules.size(); i++ ) {
				DBUtilities.closeQuietly(stmt);
				stmt = conn.createStatement();

				String tableName = apiModules.get(i);
				// Every API module goes to the single workspace named in the configuration.
				String dbName = (String) configData.get("ZRDatabaseName");
				
				String matchCols= (String) pkColumns.get(tableName);
				// The selected-columns and skip-top options are set to empty strings for API
				// modules.
				String skipTop = "";
				String selCols ="";
				String batchImport ="";


				if( matchCols != null && !matchCols.equals("")) {
					impParams.put("ZOHO_MATCHING_COLUMNS",matchCols);
				}
				if( selCols != null ) {
					impParams.put("ZOHO_SELECTED_COLUMNS",selCols);
				}
				if( skipTop != null ) {
					impParams.put("ZOHO_SKIPTOP",skipTop);
				}

				impParams.put("ZOHO_AUTO_IDENTIFY","false");
				if(impParams.get("ZOHO_DELIMITER") == null) {
					impParams.put("ZOHO_DELIMITER",0);
				}
				if(impParams.get("ZOHO_QUOTED")== null) {
					impParams.put("ZOHO_QUOTED",2);
				}
				impParams.put("ZOHO_UPLOADTOOL","true");


				// One file per module, named by its index, for example custom_queryOutput_0.csv;
				// there is no paging.
				String fileName = tempDir+"/custom_queryOutput_"+i+".csv";
				createFileIfNotPresent(fileName);
				File file = new File(fileName);
				Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

				
				SelectQuery query = (SelectQuery) apiModulesQuery.get(tableName);
				// Adds the helpdesk criteria to the prebuilt query before the SQL is generated
				// from it.
				MDHSettings.getInstance().updateHelpdeskCriteria(query);
				List<String> columns = new ArrayList<String>();
				// Select column aliases become the CSV header names, in select order.
				for (Column col : query.getSelectColumns())
				{
					columns.add(col.getColumnAlias());
				}
				 // The module's primary key columns serve as the match column passed to the CSV
				 // writer.
				 conn = constructCSVAndGetMaxPk(stmt, RelationalAPI.getInstance().getSelectSQL(query), fw, APIBasedModuleManager.getInstance().getHtmlFields(tableName), htmlTagPattern, columns, matchCols, (List)APIBasedModuleManager.getInstance().getParamValueForApiBased(tableName, "i18NKeyFields"), Integer.parseInt((String)impParams.get("TOTAL_DBCONNECTION_RETRY_COUNT")), 0,conn);

				
				ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();

				String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName);

				HashMap params = new HashMap(impParams);
				Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
				for(Object key : impParams.keySet()) {
					if(!(wantedParams.contains(key))) {
						params.remove(key);
					}
				}
				if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")) {
					params.remove("ZOHO_IMPORT_TIMEZONE");	
				}
				if(!tableWithoutData) {
					try {
						reportClient.importDataInBatches(tableURI, importType, file.getAbsoluteFile(), params, linesToSend, sleepTimeBetweenAPIs);
						successTables = (successTables != null) ? (successTables+","+tableName) : tableName;
					} catch(ServerException e) {
						failedTables.put(tableName, e.getErrorCode());
						failedTablesCause.put(tableName, e.getMessage());
					}
				} else {
					successTables = (successTables != null) ? (successTables+","+tableName) : tableName;
				}
				// Resets the flag so the next module's upload depends only on its own rows.
				tableWithoutData = true;
			}
		} catch (Exception ex) {
			ZRLogger.log(Level.INFO,"Exception occured while advanced analytics data upload", ex);
			throw ex;
		} finally {
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);

		}
		// Failures recorded here are not reported by this method; they are read by
		// checkAndUpdateUploadStatus.
		if(successTables != null) {
			logImportSucceededTables(successTables);
		}
	}
}
