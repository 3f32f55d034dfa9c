/*
 * Keeps the module definitions held by AQBManager, the working modules XML and the
 * DONotificationModule table in step with the remote report workspace, and builds the SQL used to
 * pull module data for sync. Callers edit definitions through addNewModule, addColumns,
 * writeNewXMLIntoWorkingXML and the remove methods. startModeling then diffs a snapshot of the
 * working XML against the last synced copy and replays added, removed and renamed modules and
 * columns through ReportClient. All collaborators and counters live in static fields set by
 * getInstance, which must run before any instance method. Remote calls made here pass through
 * checkApiCallsCount first, which throttles calls per time window.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.GiyME;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this is particular integration specific class. In this class it interacts with the AQB internally to get
 * required details and then processes those details and interacts with Analytics using the report client
 */

public class TableModeler
{
	/**
	 * Single shared instance. It and the static collaborators below are assigned together, only
	 * inside the first getInstance call, and are not reassigned afterwards.
	 */
	private static TableModeler tableModeler = null;
	private static AQBManager aqb = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Root directory captured once at first getInstance and used for most file paths here;
	 * addNewModule, removeModule and addNewTable ask zrHandler for the root again on each call
	 * instead.
	 */
	private static String serverDir = null;
	private static ConfigurationInterface zrConfigurator = null;

	private static IntegCommonUtil commonUtil = null;
	/**
	 * Cache key under which getZRInetgDO stores the DONotificationModule DataObject.
	 */
	private static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
	/**
	 * Modification time of the working modules XML recorded after the last completed
	 * startModeling. 0 means none has been recorded yet, which isModuleXMLFileChanged treats as
	 * changed.
	 */
	private static long lastModifiedTime = 0;

	/**
	 * Throttle state for checkApiCallsCount, public and static so every caller shares one window.
	 * apiCallsCount counts calls since the window began. apiCallsCountLimit is the count allowed
	 * before pausing, and 0 forces a reread of API_CALLS_LIMIT. apiCallsStartTime is when the
	 * window began, with 0 meaning not started.
	 */
	public static int apiCallsCount = 0;
	public static int apiCallsCountLimit = 0;
	public static Long apiCallsStartTime = 0L;
	
	/**
	 * Package-private. Code outside the package obtains the object through getInstance, which also
	 * sets the static fields the instance methods rely on.
	 */
	TableModeler()
	{}

	/**
	 * Lazily creates the singleton. Only on that first call does it look up AQBManager, the
	 * framework handler, its root directory, the configuration and the common utilities, and read
	 * API_CALLS_LIMIT as an integer. Synchronized so two threads cannot both see null and
	 * initialize twice. Integer.parseInt throws NumberFormatException if the property is absent or
	 * not a number.
	 */
	public static synchronized TableModeler getInstance() throws Exception
	{
		if (tableModeler == null)
		{
			tableModeler = new TableModeler();

			aqb = AQBManager.getInstance();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir = zrHandler.getRootDir();

			zrConfigurator = ConfigurationInterface.getInstance();
			commonUtil = IntegCommonUtil.getInstance();
			apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));
		}
		return tableModeler;
	}

	/**
	 * Turns a module JSON object of the form {name, tables:[...]} into TableDetails entries,
	 * registers them with AQB under the working modules XML, then records the module name in
	 * DONotificationModule. A table must carry pkColumn, making it a base table whose sync and
	 * metadata attributes are read, or parenttable, making it a joined table whose joinwith and
	 * alias are read. A table with neither aborts the whole call with an exception before AQB is
	 * touched. An empty tables array makes the call a no-op, and then no DONotificationModule row
	 * is added either.
	 */
	synchronized void addNewModule(JSONObject moduleJsonObj) throws Exception
	{
		String serverdir = zrHandler.getRootDir();

		// JSONObject.get throws JSONException when name or tables is missing, so both keys are
		// required.
		String moduleName = (String) moduleJsonObj.get("name");
		JSONArray tables = (JSONArray) moduleJsonObj.get("tables");
		if (tables != null && tables.length() > 0)
		{
			List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);

			for (int i = 0; i < tables.length(); i++)
			{
				TableDetails tableObj = new TableDetails();
				JSONObject table = (JSONObject) tables.get(i);
				tableObj.name = (String) table.get("name");
				if (tables.get(i) != null)
				{
					// Either key is enough. When both are present the pkColumn branch wins, and
					// parenttable, joinwith and alias are ignored.
					if (!table.has("pkColumn") && !(table.has("parenttable")))
					{
						ZRLogger.log(Level.INFO, "Mandatory parameters for a table are not passed====>>>" + tables.get(i));
						throw new Exception("Mandatory parameters for a table are not passed ===>>>" + tables.get(i));
					}
					else
					{
						if (table.opt("pkColumn") != null)
						{
							tableObj.pkColumn = (String) table.get("pkColumn");
							if (table.opt("matchingcols") != null)
							{
								tableObj.matchingCols = (String) table.get("matchingcols");
							}
							if (table.opt("regularSyncCriteria") != null)
							{
								tableObj.regularSyncCriteria = (String) table.get("regularSyncCriteria");
							}
							
							if (table.opt("fullSyncCriteria") != null)
							{
								tableObj.fullSyncCriteria = (String) table.get("fullSyncCriteria");
							}
							if (table.get("description") != null)
							{
								tableObj.description = (String) table.get("description");
							}
							if (table.opt("parentModule") != null)
							{
								tableObj.parentModule = (String) table.get("parentModule");
							}

							if (table.opt("createdTime") != null)
							{
								tableObj.createdTime = (String) table.get("createdTime");
							}
							
							if (table.opt("dependency") != null)
							{
								tableObj.dependency = (String) table.get("dependency");
							}
							if (table.opt("isTemplateTable") != null)
							{
								tableObj.isTemplateTable = (String) table.get("isTemplateTable");
							}
						
							if (table.opt("nonAppTables") != null)
							{
								tableObj.nonAppTables = (String) table.get("nonAppTables");
							}
							
							// Only the exact string "false" clears timeBound. Any other value,
							// including a JSON boolean false, leaves the TableDetails default.
							// getSyncQuery consults this flag before appending the >= fromDate
							// bound to fullSyncCriteria.
							if ("false".equals(table.opt("timeBound")))
							{
								tableObj.timeBound = false;
							}
							if (table.opt("uniqueColumns") != null)
							{
								tableObj.uniqueColumns = (String) table.get("uniqueColumns");
							}
							// A database-specific query is kept only when both msquery and pgquery
							// are given, the active server is mssql or postgres, and the chosen
							// text contains no '*'. Example: on postgres with pgquery "select a
							// from t", that text becomes the query; with "select * from t" it is
							// ignored and tableObj.query stays as TableDetails created it.
							if (table.opt("msquery") != null && table.opt("pgquery") != null)
							{
								String dbserver = ReportUtil.getInstance().getActiveDBServer();
								if (dbserver != null)
								{
									if (dbserver.equals("mssql") && table.opt("msquery").toString().indexOf('*') == -1)
									{
										tableObj.query = (String) table.get("msquery");
									}
									else if (dbserver.equals("postgres") && table.opt("pgquery").toString().indexOf('*') == -1)
									{
										tableObj.query = (String) table.get("pgquery");
									}
								}
							}
							
							if (table.opt("hugeDataDump") != null)
							{
								// Boolean.valueOf on the string form accepts "true" in any case
								// and treats everything else, including "yes", as false.
								tableObj.hugeDataDump = Boolean.valueOf(table.get("hugeDataDump").toString());
							}
						}
						else if (table.opt("parenttable") != null)
						{
							tableObj.parenttable = (String) table.get("parenttable");
							if (table.opt("joinwith") != null)
							{
								tableObj.joinwith = (String) table.get("joinwith");
							}
							if (table.opt("alias") != null)
							{
								tableObj.alias = (String) table.get("alias");
							}
						}
					}

					// Columns are keyed by their trimmed name, so two entries with the same name
					// keep only the last one.
					if (table.opt("columns") != null)
					{
						JSONArray columns = (JSONArray) table.get("columns");
						HashMap<String, ColumnDetails> columnList = new HashMap<String, ColumnDetails>();
						for (int c = 0; c < columns.length(); c++)
						{
							JSONObject column = (JSONObject) columns.get(c);
							ColumnDetails colDetails = new ColumnDetails();
							// alias and name are read with get, so each column must have both;
							// both are trimmed before use.
							String columAlias =((String) column.get("alias")).trim();
							// Double quotes in the alias are turned into single quotes, as in
							// addColumns and addNewColumn. This is why removeColumn must be asked
							// to replace special characters when it receives a raw alias.
							colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columAlias);
							colDetails.name = ((String) column.get("name")).trim();
							if(column.opt("hide") !=null)
							{
								colDetails.hide = ((String) column.get("hide")).trim();
							}
							if (column.opt("type") != null)
							{
								colDetails.type = ((String) column.get("type")).trim();
							}
							if (column.opt("replace") != null && column.opt("with") != null)
							{
								colDetails.replace = ((String) column.get("replace")).trim();
								colDetails.replaceWith = ((String) column.get("with")).trim();
							}

							// isStatic and metaInfo are compared with the exact strings "true" and
							// "false", so JSON booleans leave their defaults. lookup and
							// ignoreError instead go through getBoolean, which accepts either a
							// boolean or the strings "true"/"false" in any case.
							if (column.opt("isStatic") != null && ("true".equals(column.opt("isStatic"))))
							{
								colDetails.isStatic = true;
							}
							if(column.opt("tempName") != null){
								colDetails.tempName = (String) column.get("tempName");
							}
							if (column.opt("metaInfo") != null && "false".equals(column.opt("metaInfo")))
							{
								colDetails.metaInfo = false;
							}
							if(column.opt("lookup") != null){
								colDetails.lookup =  column.getBoolean("lookup");
							}
							if(column.opt("ignoreError") != null){
								colDetails.ignoreError =  column.getBoolean("ignoreError");
							}
							if(column.opt("formulaColumn") != null){
								colDetails.formulaColumn =  (String) column.get("formulaColumn");
							}
							columnList.put(colDetails.name, colDetails);
						}
						tableObj.columns = columnList;
					}
					tableDetails.add(tableObj);
				}
			}

			// Registers the module in the working modules XML, passing false where addNewTable,
			// used for tables of modules that already exist, passes true.
			aqb.addNewModule(zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),
					moduleName, tableDetails, false,serverdir);
			// Runs only after AQB accepted the module, so a failure there leaves no
			// DONotificationModule row.
			addZRModuleInfo(moduleName);
		}
	}
	
	/**
	 * Throttles remote calls. Each call counts itself; once the count exceeds the limit, it sleeps
	 * for whatever remains of ZRMEHandlerConstant.API_CALLS_WAIT_TIME since the window started,
	 * then starts a fresh window. Example with limit 3: calls one to three return at once. The
	 * fourth makes the count 4, sleeps out the remaining wait time, and resets count and start
	 * time to 0, so the fifth call opens a new window with count 1.
	 */
	public  void checkApiCallsCount() throws Exception {
		apiCallsCount++;
		// A limit of 0 means the value was never loaded or is configured as 0. While it stays 0
		// the property is reread on every call.
		if(apiCallsCountLimit==0) {
			apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));
		}
		if(apiCallsStartTime==0L) {
			apiCallsStartTime =System.currentTimeMillis();
		}
		if(apiCallsCount>apiCallsCountLimit) {
			ZRLogger.log(Level.INFO,"The api call count is "+apiCallsCount+". Putting it to sleep for a minute.");
			//If the wait time hasn't lapsed, wait for the rest of the time
			Long timeToSleep = ZRMEHandlerConstant.API_CALLS_WAIT_TIME-(System.currentTimeMillis()-apiCallsStartTime); 
			if(timeToSleep>0L) {
				Thread.sleep(timeToSleep);
			}
			apiCallsStartTime=0L;
			apiCallsCount = 0;
		}
	}

	/**
	 * Adds or renames columns on the remote table named after the module, one for each entry in
	 * json's COLUMNS array as built by addingNewModuleInReports. A column already present in the
	 * remote metadata is skipped. Otherwise, a TEMPNAME that differs from COLUMNNAME (ignoring
	 * case) means a rename from the template name, done only if that name still exists remotely.
	 * No TEMPNAME means an add using DATATYPE, and a TEMPNAME equal to the alias does nothing.
	 */
	void addColumnsInReports(String moduleName, JSONObject json) throws Exception
	{
		ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
		String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		// tableURI addresses the remote table named after the module, in the configured database,
		// under the root user's address.
		String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
		JSONArray columnsList = (JSONArray) json.get("COLUMNS");
		// Options sent with every add and rename call in this loop.
		HashMap config = new HashMap();
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		config.put("APLUSCompactVersion", zrConfigurator.getConfigDetails("APLUSCompactVersion"));
		for (int i = 0; i < columnsList.length(); i++)
		{
			JSONObject column = columnsList.getJSONObject(i);
			String columnAlias = (String) column.get("COLUMNNAME");
			String type = (String) column.get("DATATYPE");
			String tempName = null;
			if(column.opt("TEMPNAME") != null){
				tempName = (String) column.get("TEMPNAME");
			}
			// A LOOKUPCOLUMN entry overrides DATATYPE with LOOKUP, referring to its TABLENAME and
			// COLUMNNAME with conversion errors set to ABORT.
			if(column.opt("LOOKUPCOLUMN") != null)
			{
				JSONObject lookup = (JSONObject) column.get("LOOKUPCOLUMN");
				type = "LOOKUP";
				String ifErrorOnConversion = "ABORT";
				config.put("ZOHO_REFERREDTABLE", (String)lookup.get("TABLENAME"));
				config.put("ZOHO_REFERREDCOLUMN", (String)lookup.get("COLUMNNAME"));
				config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
			}
			// Each remote call is preceded by checkApiCallsCount so it counts toward the throttle
			// window.
			try
			{
				if (!aqb.checkColumnZRMetaData(moduleName, columnAlias))
				{
					if(tempName != null && ! tempName.equalsIgnoreCase(columnAlias))
					{
						if(aqb.checkColumnZRMetaData(moduleName,tempName))
						{
							checkApiCallsCount();
							rc.renameColumn(tableURI, tempName, columnAlias, config);
						}else{
							ZRLogger.log(Level.INFO, "column name already deleted ========>" + tempName);
						}
					}
					else if(tempName == null)
					{
						checkApiCallsCount();
						rc.addColumn(tableURI, columnAlias, type, config);
					}
				}
				else
				{
					ZRLogger.log(Level.INFO, "column name already exists ========>" + columnAlias);
				}
			}
			catch (ServerException se)
			{
			    // Error codes 7128, 7166, 7107 and 7105 are only logged, and the loop moves on.
			    // Any other ServerException is rethrown as a plain Exception unless the column
			    // JSON sets ignoreError to true.
			    if(se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 ||  se.getErrorCode() == 7105){
			        ZRLogger.log(Level.INFO, "column name already exists ========>" + columnAlias);
				}
				else{
					String message = "Exception in adding columns at Advanced analytics ";
					ZRLogger.log(Level.INFO, message, se);
					boolean ignoreError = false;
					if(column.opt("ignoreError") != null){
						ignoreError =  column.getBoolean("ignoreError");
					}
					if(!ignoreError){
						throw new Exception(message);
					}
					
				}

			}
		}
	}

	/**
	 * Adds column definitions to one table of an existing module in AQB; when the module is
	 * unknown the call does nothing and raises no error. Unlike addNewModule it reads defaultVal
	 * but not hide. It passes the columns as a list rather than a map keyed by name, so duplicate
	 * names are left to aqb.addNewColumn.
	 */
	synchronized void addColumns(String moduleName, String tableName, JSONArray columns) throws Exception
	{
		if (isModuleExists(moduleName))
		{
			List columnList = new ArrayList();
			for (int c = 0; c < columns.length(); c++)
			{
				JSONObject column = (JSONObject) columns.get(c);
				ColumnDetails colDetails = new ColumnDetails();
				String columnAlias =((String) column.get("alias")).trim();
				colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columnAlias);
				colDetails.name = ((String) column.get("name")).trim();
				if (column.opt("type") != null)
				{
					colDetails.type = ((String) column.get("type")).trim();
				}
				if (column.opt("replace") != null && column.opt("with") != null)
				{
					colDetails.replace = ((String) column.get("replace")).trim();
					colDetails.replaceWith = ((String) column.get("with")).trim();
				}

				if (column.opt("isStatic") != null && ("true".equals(column.opt("isStatic"))))
				{
					colDetails.isStatic = true;
				}
				if(column.opt("tempName") != null){
					colDetails.tempName = (String) column.get("tempName");
				}
				if (column.opt("defaultVal") != null && "false".equals(column.opt("defaultVal")))
				{
					colDetails.defaultVal = false;
				}
				if (column.opt("metaInfo") != null && "false".equals(column.opt("metaInfo")))
				{
					colDetails.metaInfo = false;
				}
				if(column.opt("lookup") != null){
					colDetails.lookup =  column.getBoolean("lookup");
				}
				if(column.opt("ignoreError") != null){
					colDetails.ignoreError =  column.getBoolean("ignoreError");
				}
				if(column.opt("formulaColumn") != null){
					colDetails.formulaColumn =  (String) column.get("formulaColumn");
				}

				columnList.add(colDetails);
			}
			aqb.addNewColumn(moduleName, tableName, columnList);
		}

	}

	/**
	 * Removes a column by alias from one table of an existing module; unknown modules are ignored.
	 * replaceSpecialChars should be true when the alias arrives raw, because stored aliases had
	 * double quotes turned into single quotes when they were added.
	 */
	synchronized void removeColumn(String moduleName, String tableName, String alias, boolean replaceSpecialChars) throws Exception
	{
		if (isModuleExists(moduleName))
		{
			if (replaceSpecialChars)
			{
				alias = commonUtil.replaceDoubleQuoteToSingleQuote(alias);
			}
			aqb.removeColumn(moduleName, tableName, alias.trim());
		}
	}

	/**
	 * Removes the module from the working modules XML through AQB and deletes its
	 * DONotificationModule row. The file path is computed before the existence check but is used
	 * only when the module exists.
	 */
	synchronized void removeModule(String moduleName) throws Exception
	{
		String serverdir = zrHandler.getRootDir();
		String fileName = zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		if (isModuleExists(moduleName))
		{
			aqb.removeModule(fileName, moduleName,serverdir);
			removeZRModuleName(moduleName);
		}
	}

	/**
	 * No existence check is made here, unlike removeColumn and removeModule. The call goes
	 * straight to AQB, so behaviour for an unknown module or table is whatever aqb.removeTable
	 * does.
	 */
	synchronized void removeTable(String moduleName, String tableName) throws Exception
	{
		aqb.removeTable(moduleName, tableName);

	}

	/**
	 * Builds a single joined-table entry from the name, parent, alias and optional join table,
	 * with no columns, and hands it to aqb.addNewModule with the flag set to true. Columns are
	 * added afterwards by the JSONArray overload through addColumns.
	 */
	synchronized void addNewTable(String moduleName, String tableName, String parentTable, String tableAlias, String joinWithTable) throws Exception
	{
		String serverdir = zrHandler.getRootDir();
		TableDetails tableObj = new TableDetails();
		tableObj.name = tableName;
		tableObj.parenttable = parentTable;
		tableObj.alias = tableAlias;
		if (joinWithTable != null)
		{
			tableObj.joinwith = joinWithTable;
		}
		List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
		tableDetails.add(tableObj);
		aqb.addNewModule(zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),
				moduleName, tableDetails, true,serverdir);

	}

	/**
	 * Inserts a DONotificationModule row only when no row with that NAME exists, so calling it
	 * again for the same module adds nothing. Only NAME is set on the new row here.
	 */
	void addZRModuleInfo(String moduleName) throws Exception
	{

		SelectQuery sq = new SelectQueryImpl(new Table("DONotificationModule"));
		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL);

		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("DONotificationModule", "*"));
		
		DataObject daobCheck = zrHandler.getDataObject(sq);
		if(daobCheck.isEmpty())
		{
			DataObject doab = zrHandler.constructDataObject();
			Row prow = new Row("DONotificationModule");
			prow.set("NAME", moduleName);
			doab.addRow(prow);
			zrHandler.addDataObject(doab);
		}
		

	}

	/**
	 * Deletes, through the framework handler, the DONotificationModule rows whose NAME equals
	 * moduleName.
	 */
	void removeZRModuleName(String moduleName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL);
		zrHandler.deleteData(criteria);
	}

	/**
	 * Promotes the temp snapshot to the last-synced copy. When the copy file exists, the temp file
	 * overwrites it, and the temp file is deleted in finally whether or not the copy succeeded. If
	 * the copy file does not exist, nothing is copied and the temp file is left in place.
	 * startModeling calls this last, so the next run diffs against what was just synced.
	 */
	public void copyZRMEModulesXMlFile() throws Exception
	{
		File backupFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
		if (backupFile.exists())
		{

			try
			{
				FileUtils.copyFile(
						new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)),
						new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)));
			}
			catch (Exception e)
			{
				// The failure is logged with its cause but rethrown as a plain Exception carrying
				// only this message.
				String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy.xml";
				ZRLogger.log(Level.INFO, message,e);
				throw new Exception(message);
			}
			finally{
				File f = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
				if(f.exists()){
					f.delete();
				}
			}

		}

	}

	/**
	 * Snapshots the working modules XML into the temp path at the start of startModeling; the diff
	 * and the AQB lookups during the run read that snapshot. Does nothing when the working file is
	 * missing.
	 */
	public void copyZRMEModulesXMlTempFile() throws Exception
	{
		File backupFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
		if (backupFile.exists())
		{
			try
			{
				FileUtils.copyFile(
						new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)),
						new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)));
			}
			catch (Exception e)
			{
				String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy_temp.xml";
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}
		}

	}

	/**
	 * Creates the remote table for a module that is in the working XML but not in the synced copy,
	 * or adds its columns if the table is already there. It then records a Query entry in
	 * database_sql_queries.xml and a DONotificationModule row. The creation JSON carries
	 * TABLENAME, TABLEDESCRIPTION and SYSTEMTABLE, plus one COLUMNS entry per column of every
	 * table listed for the module in workModules, with type, template name, hide flag and any
	 * lookup. Nothing happens when AQB has no details for the module.
	 */
	void addingNewModuleInReports(String moduleName, ReportClient rc, HashMap workModules, HashMap config, String rootUserEmailId)
			throws Exception
	{
		ZRLogger.log(Level.INFO, "Adding module :" + moduleName +" in Working xml file");
		ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
		String pkcolumnAliasName = null;
		if(moduleObj != null)
		{
			Map <String, TableDetails> tableDetails = moduleObj.tableDetails;
			// Module-level attributes such as description, pkColumn, uniqueColumns and
			// parentModule live only in the otherDetails of the base table.
			Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
			String description = (String) mapPKColumn.get("description");
			// uniqueColumns wins over pkColumn as the key. The chosen value becomes the
			// matchingcols of the Query entry unless matchingcols is set explicitly.
			if(mapPKColumn.get("uniqueColumns")!=null)
			{
				pkcolumnAliasName = (String)mapPKColumn.get("uniqueColumns");
			}
			else
			{
				pkcolumnAliasName = (String) mapPKColumn.get("pkColumn");
			}

			String isTemplateTable = (String) mapPKColumn.get("isTemplateTable");
			JSONObject json = new JSONObject();

			// workModules maps module name to a map of table name, which in turn maps column name
			// to alias, as built by aqb.loadModulesMappings.
			HashMap newModule = (HashMap) workModules.get(moduleName);
			Iterator it = newModule.entrySet().iterator();
			JSONArray jsonArray = new JSONArray();
			boolean skipLicense = Boolean.FALSE;
			String referredModule = null;
			Boolean mainPkColumnCreated = Boolean.FALSE;
			while (it.hasNext())
			{
				Map.Entry pair = (Map.Entry) it.next();
				String tableName = (String) pair.getKey();
				HashMap columnMap = (HashMap) pair.getValue();
				json.put("TABLENAME", moduleName);
				json.put("TABLEDESCRIPTION", description);
				ZRLogger.log(Level.INFO, "Adding table Name in wokring xml file :" + tableName);
				Iterator it1 = columnMap.entrySet().iterator();
				while (it1.hasNext())
				{
					Map.Entry pair1 = (Map.Entry) it1.next();
					String columnName = (String) pair1.getKey();
					String columnAlias = (String)pair1.getValue();
					JSONObject colum = new JSONObject();
					colum.put("COLUMNNAME", columnAlias);
					ZRLogger.log(Level.INFO, "adding column " + columnName+" alias Name"+columnAlias);
					// Types are resolved in order: the type AQB stored for the column; else the
					// database metadata of the table AQB reports as holding the column in the temp
					// snapshot; else the metadata of this table. The result is then mapped by
					// getZRDataType. Example: a stored "Pick List" becomes MULTI_LINE, and a
					// metadata type BIGINT becomes NUMBER.
					String type = aqb.getSDPDataType(moduleName, tableName, columnName);
					String hide=aqb.isColumnTypeHide(moduleName, tableName, columnName);
					String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
					colum.put("TEMPNAME", tempName);

					if(type == null)
					{
						ZRLogger.log(Level.INFO, "finding actual table Name module Name "+moduleName +" columnName "+columnName);
						String actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
								ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName,columnName);
						ZRLogger.log(Level.INFO, "actual Table Name" +actualTableName);
						if(actualTableName != null){
							type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName)
									.getDataType();
						}else{
							type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName)
									.getDataType();
						}

					}
					if(type != null){
						type= getZRDataType(type);
					}
					ZRLogger.log(Level.INFO, "the " + columnName + " type is " + type);
					colum.put("DATATYPE", type);
					// Every column is created optional, with the literal string "null" as its
					// default.
					colum.put("DEFAULT", "null");
					colum.put("MANDATORY", "No");
					if(hide != null && hide.equalsIgnoreCase("yes"))
					{
						colum.put("ISHIDE", "true");
					}
					JSONObject lookup = new JSONObject();
					// For a module with a parentModule, the first column whose alias equals
					// pkColumn (ignoring case) becomes a NUMBER lookup into the parent module, and
					// mainPkColumnCreated stops a second match. skipLicense is also set, and later
					// fills ZOHO_EXCLUDE_RESOURCE.
					if (mapPKColumn.get("parentModule") != null)
					{
						skipLicense = Boolean.TRUE;
						referredModule = (String) mapPKColumn.get("parentModule");
						String mainPKColumn = (String) mapPKColumn.get("pkColumn");
						if(mainPKColumn != null && ! mainPkColumnCreated && mainPKColumn.equalsIgnoreCase(columnAlias)){
							colum.put("DATATYPE", "NUMBER");
							lookup.put("TABLENAME", referredModule);
							lookup.put("COLUMNNAME", columnAlias);
							colum.put("LOOKUPCOLUMN", lookup);
							mainPkColumnCreated = Boolean.TRUE;
						}
					}
					// referredModule carries between columns. A parent reference is kept only
					// while isModuleExistsForGivenPkColumn confirms this alias in that module, and
					// is dropped otherwise. With no reference, getParentModuleName reads the temp
					// snapshot and may supply one for this alias.
					Boolean isValidLookupColumn = Boolean.FALSE;
					if(referredModule != null)
					{
						isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
								ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH) , referredModule, columnAlias);
						if(!isValidLookupColumn)
						{
							referredModule = null;
						}
					}
					else
					{
						referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
								ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnAlias);
					}

					// A lookup is added only when a referred module was found or confirmed and AQB
					// agrees the column is a lookup. referredModule is then cleared, so the next
					// column starts its own search.
					if ((referredModule != null  || isValidLookupColumn) && aqb.isLookUpColumn(moduleObj, columnName, columnAlias))
					{
						colum.put("DATATYPE", "NUMBER");
						lookup.put("TABLENAME", referredModule);
						lookup.put("COLUMNNAME", columnAlias);
						colum.put("LOOKUPCOLUMN", lookup);
						referredModule = null;
					}

					jsonArray.put(colum);

				}
			}
			json.put("COLUMNS", jsonArray);
			json.put("SYSTEMTABLE", "true");
			ZRLogger.log(Level.INFO, "Table Creation Json String "+json.toString());
			// skipLicense is true only when the base table names a parentModule.
			config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
			
			config.put("APLUSCompactVersion", zrConfigurator.getConfigDetails("APLUSCompactVersion"));
			
			// Template tables, and tables already in the remote metadata, are not created; their
			// columns are added or renamed through addColumnsInReports instead.
			if (! "true".equalsIgnoreCase(isTemplateTable) && !aqb.checkTableZRMetaData(moduleName))
			{
				try
				{
					String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
					checkApiCallsCount();
					rc.createTable(uri, json.toString(), config);
				}
				catch(ServerException se)
				{
					// Code 7111 takes the same path as an existing table and falls back to adding
					// columns, while 7005 becomes IntegrationException 6005. Any other server
					// error stops the method before the Query entry and the DONotificationModule
					// row are written.
					if(se.getErrorCode() == 7111)
					{
						ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>" + moduleName);
						addColumnsInReports(moduleName, json);
					}
					else if(se.getErrorCode() == 7005){
					    IntegrationException itr = new IntegrationException(6005);
					    throw itr;
					}
					else
					{
						String message = "Exception in creating table at zoho reports";
						ZRLogger.log(Level.INFO, message, se);
						throw new Exception(message);
					}
				}
			}
			else
			{
				ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>" + moduleName);
				addColumnsInReports(moduleName, json);
			}

			// An explicit matchingcols attribute is used as-is; otherwise the uniqueColumns or
			// pkColumn value chosen above is used.
			if (mapPKColumn.get("matchingcols") != null)
			{
				updateTableChangesInDatabaseSQLQueryXML(moduleName, ((String) mapPKColumn.get("matchingcols")));
			}
			else
			{
				updateTableChangesInDatabaseSQLQueryXML(moduleName, pkcolumnAliasName);
			}
			// addZRModuleInfo skips the insert when the row already exists, so modules first
			// registered through addNewModule get no second row.
			addZRModuleInfo(moduleName);
		}
		
	}

	/**
	 * Syncs the remote workspace with the working modules XML. It prunes definitions the database
	 * no longer backs and snapshots the working XML into the temp path. When the working file's
	 * modification time differs from the recorded one, or none is recorded, it diffs the snapshot
	 * against the last synced copy: first removing remotely what disappeared, then adding modules,
	 * tables and columns and renaming changed aliases. It then records the time and promotes the
	 * snapshot to the copy. Any exception is logged and replaced by IntegrationException 6006.
	 */
	public void startModeling(boolean isFullSync) throws Exception
	{
		try
		{
			// Runs before the snapshot, so modules, tables and columns missing from the database
			// are removed from the working XML before it is diffed.
			removeInvalidSchema();

			if (isFullSync)
			{
				zrHandler.populateModuleAdditionalFields("AllModules");
			}

			copyZRMEModulesXMlTempFile();
			// The throttle count restarts for each run, but apiCallsStartTime is left as it was.
			apiCallsCount = 0;
			long time = commonUtil.getLastModifiedTime(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
					ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
			if (isModuleXMLFileChanged(time))
			{

				ZRLogger.log(Level.INFO, "Inside taking the diff between zrmemodules.xml and zrmemodules_copy.xml file");
				// Reloads AQB's modules from the workspace metadata read through the report
				// client, before any remote change is made in this run.
				AQBManager.getInstance().loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
				// working is the snapshot taken at the start of this run; copy is the state
				// promoted at the end of the last completed run. Both are reduced to maps of
				// module to table to column name to alias for the comparison.
				Document working = commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
						ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
				Document copy = commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
						ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
				NodeList workList = working.getElementsByTagName("module");
				NodeList copyList = copy.getElementsByTagName("module");
				String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
				ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
				HashMap workModules = aqb.loadModulesMappings(workList,Boolean.FALSE);
				HashMap copyModules = aqb.loadModulesMappings(copyList, Boolean.FALSE);
				// Tracks modules created in this run, so a module reached both directly and as a
				// dependency or parent is created only once.
				List addedModuleList = new ArrayList();
				ZRLogger.log(Level.INFO,
						"comparing the copyxml file to working xml file, removing the removing the removed columns and modules at reports.zoho.com");
				// First pass, over the synced copy: anything present there but absent from the
				// working snapshot is removed remotely.
				for (int i = 0; i < copyList.getLength(); i++)
				{
				    HashMap config = new HashMap();
				    config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
					config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
					if ((copyList.item(i).getAttributes().getNamedItem("name")) != null)
					{
						String moduleName = copyList.item(i).getAttributes().getNamedItem("name").getNodeValue();
						// A module gone from the working snapshot is deleted remotely only when
						// the remote metadata still lists it. Its Query entry is dropped from
						// database_sql_queries.xml even when the remote delete was skipped.
						if (workModules.get(moduleName) == null)
						{
							ZRLogger.log(Level.INFO, "removing the table at reports.zoho.com , the table Name :" + moduleName);
							try
							{
								if(aqb.checkTableZRMetaData(moduleName))
								{
									String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
									checkApiCallsCount();
									rc.deleteView(uri, moduleName, true, config);
								}
								else
								{
									ZRLogger.log(Level.INFO, "table already deleted Name :::" + moduleName);
								}
							}
							catch(ServerException se)
							{
								// 7138 and 7105 are only logged; any other server error aborts the
								// run before the Query entry is removed.
								if(se.getErrorCode() == 7138 || se.getErrorCode() == 7105){
								    ZRLogger.log(Level.INFO, "table already deleted Name :::" + moduleName);
								}else{
								    String message = "Exception in adding columns at Advanced Analytics";
					                ZRLogger.log(Level.INFO, message, se);
									throw new Exception(message);
								}
							}
							removeTableChangesInDatabaseSQLQueryXML(moduleName);

						}
						else
						{
							ZRLogger.log(Level.INFO, "removing columns at reports.zoho.com, under the table " + moduleName);
							HashMap workTableMap = (HashMap) workModules.get(moduleName);
							HashMap copyTableMap = (HashMap) copyModules.get(moduleName);
							NodeList tables = copyList.item(i).getChildNodes();
							String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
							for (int j = 0; j < tables.getLength(); j++)
							{
								if ((tables.item(j).getAttributes() != null) && (tables.item(j).getAttributes().getNamedItem("name")) != null)
								{
									// Tables are keyed by the resolved dynamic table name, or by
									// the alias when the element has one, matching the keys in the
									// module maps.
									String tableName = zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes()
											.getNamedItem("name").getNodeValue());
									ZRLogger.log(Level.INFO, "finding the removed columns under the module " + moduleName + "table Name "
											+ tableName);
									if(tables.item(j).getAttributes().getNamedItem("alias") != null)
									{
										tableName = tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
									}
									// A table absent from the working snapshot loses every column
									// it had in the copy, with one deleteColumn for each alias
									// still present remotely.
									if (workTableMap.get(tableName) == null)
									{
										ZRLogger.log(Level.INFO, "removing the all columns under the module " + moduleName
												+ " under table " + tableName + " as the table is removed in working xml file");
										HashMap copyColumnMap = (HashMap) copyTableMap.get(tableName);
										Iterator it = copyColumnMap.entrySet().iterator();
										while (it.hasNext())
										{
											Map.Entry pair = (Map.Entry) it.next();
											String columnAlias = (String) pair.getValue();
											try
											{
											    if(aqb.checkColumnZRMetaData(moduleName, columnAlias)){
													checkApiCallsCount();
											        rc.deleteColumn(tableURI, columnAlias, config);
											    }else{
							                        ZRLogger.log(Level.INFO, "column already deleted Name :::" + columnAlias +" table Name ::"+ tableName);
							                    }
											}
											catch (ServerException se)
											{	
												// Codes 7128, 7166, 7107 and 7105 are only logged;
												// any other code stops the run.
												if(se.getErrorCode() == 7128 || se.getErrorCode() == 7166 
														|| se.getErrorCode() == 7107 ||se.getErrorCode() == 7105)
												{
													ZRLogger.log(Level.INFO, "column already deleted Name :::" + columnAlias +" table Name ::"+ tableName);
												}
												else{
	                                                String message = "Exception in adding columns at Advanced Analytics";
	                    			                ZRLogger.log(Level.INFO, message, se);
	                    							throw new Exception(message);
												}
												
											}
										}
									}
									else
									{
										// The table is in both files. Copy column elements whose
										// name is missing from the working column map are deleted,
										// except static ones.
										HashMap workColumnMap = (HashMap) workTableMap.get(tableName);
										NodeList columns = tables.item(j).getChildNodes();
										for (int k = 0; k < columns.getLength(); k++)
										{
											if (columns.item(k).getAttributes() != null)
											{
												boolean isStatic = false;
												if (columns.item(k).getAttributes().getNamedItem("isStatic") != null)
												{
													if ("true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue()))
													{
														isStatic = true;
													}
												}
												if ( ! isStatic)
												{
													String columnName = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
													String aliasName = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
													// Even when the copy marks the column as non-static,
													// the current AQB definition can mark it static, and
													// that also prevents the delete.
													if (workColumnMap.get(columnName) == null)
													{
														ColumnDetails currentColumn = aqb.getModuleDetails(moduleName).tableDetails.get(tableName).columns.get(aliasName);
														if (currentColumn != null && currentColumn.isStatic) {
															continue;
														}
														ZRLogger.log(Level.INFO, "removing the column alias" + aliasName
																+ " under the module" + moduleName + " under table Name" + tableName);
														try
														{
														    if(aqb.checkColumnZRMetaData(moduleName,aliasName)){
														        checkApiCallsCount();
														        rc.deleteColumn(tableURI, aliasName, config);
														    }else{
                                                                ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName +" table Name ::"+ tableName);
                                                            }
														}
														catch (ServerException se)
														{
															// Only 7107 is tolerated here, a narrower set than
															// in the table-removal path above.
															if(se.getErrorCode() == 7107)
															{
															    ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName +" table Name ::"+ tableName);
																}
															else{
                                                                String message = "Exception in adding columns at Advanced Analytics";
                                    			                ZRLogger.log(Level.INFO, message, se);
                                    							throw new Exception(message);
                                                            }
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Second pass, over the working snapshot: modules, tables and columns the copy
				// lacks are added, and changed aliases are renamed.
				for (int i = 0; i < workList.getLength(); i++)
				{
					HashMap config = new HashMap();
					config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
					config.put("APLUSCompactVersion", zrConfigurator.getConfigDetails("APLUSCompactVersion"));
					if ((workList.item(i).getAttributes().getNamedItem("name")) != null)
					{
						String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
						// A module new to the working snapshot is created whole by
						// addingNewModuleInReports, unless it was already created earlier in this
						// pass as a dependency or parent.
						if (copyModules.get(moduleName) == null)
						{
							if(!addedModuleList.contains(moduleName))
							{
								addingNewModuleInReports(moduleName, rc, workModules, config, rootUserEmailId);
								addedModuleList.add(moduleName);
							}

						}
						else
						{
							ZRLogger.log(Level.INFO,
									" Inside comparing the the module name is already exists in zrmemodules.xml file, Module Name :" + moduleName);
							HashMap copyTableMap = (HashMap) copyModules.get(moduleName);
							HashMap workTableMap = (HashMap) workModules.get(moduleName);
							NodeList tables = workList.item(i).getChildNodes();
							String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
							for (int j = 0; j < tables.getLength(); j++)
							{
								if ((tables.item(j).getAttributes() != null) && (tables.item(j).getAttributes().getNamedItem("name")) != null)
								{
									String tableName = zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
									if(tables.item(j).getAttributes().getNamedItem("alias") != null)
									{
										tableName = tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
									}
									// Before tables or columns are added, each module in the base
									// table's comma-separated dependency attribute, and its
									// parentModule, is created first if the copy lacks it and it
									// was not already created. Example: dependency "A,B" with only
									// B missing from the copy creates B once, and a later module
									// that also depends on B skips it through addedModuleList.
									ModuleDetails moduleOBj = aqb.getModuleDetails(moduleName);
									Map <String, TableDetails> moduleTable = moduleOBj.tableDetails;
									String referredModuleConstant = null;
									if(moduleTable != null && moduleTable.get(moduleOBj.baseTable) != null)
									{
										Map mapPKColumn = moduleTable.get(moduleOBj.baseTable).otherDetails;
										if (mapPKColumn.get("dependency") != null)
										{
											String dependancyString = (String) mapPKColumn.get("dependency");

											StringTokenizer st = new StringTokenizer(dependancyString,",");
											while(st.hasMoreTokens())
											{
												String mName = st.nextToken();
												if ((copyModules.get(mName) == null) && (! addedModuleList.contains(mName)))
												{
													addingNewModuleInReports(mName, rc, workModules, config, rootUserEmailId);
													addedModuleList.add(mName);
												}
											}
										}
										if ((mapPKColumn.get("parentModule") != null) && (copyModules.get((mapPKColumn.get("parentModule")) ) == null))
										{
											String mName = ((String) mapPKColumn.get("parentModule"));
											// referredModuleConstant is set only when the parent
											// module is new to the copy. It seeds the lookup
											// search for the columns added below.
											referredModuleConstant = mName;
											if(!addedModuleList.contains(mName)){
												addingNewModuleInReports(mName, rc, workModules, config, rootUserEmailId);
												addedModuleList.add(mName);
											}
										}
									}
									// A table new to the working snapshot gets all its working
									// columns added, typed as in addingNewModuleInReports. The
									// lookup decision here uses the column's own lookup flag
									// instead of aqb.isLookUpColumn.
									if (copyTableMap.get(tableName) == null)
									{
										ZRLogger.log(Level.INFO, "table name " + tableName + "is not exists,So adding with associated columns");
										HashMap workColumnMap = (HashMap) workTableMap.get(tableName);
										MetaDataUtil.getTableDefinitionByName(tableName);
										TableDetails tableDetailsObj = moduleTable.get(tableName);
										if(workColumnMap != null)
										{
											String referredModule = referredModuleConstant;
											Iterator it = workColumnMap.entrySet().iterator();
											while (it.hasNext())
											{
												Map.Entry pair = (Map.Entry) it.next();
												String columnName = (String) pair.getKey();
												String columnAlias = (String)pair.getValue();
												ColumnDetails columnObj = tableDetailsObj.columns.get(columnAlias);
												ZRLogger.log(Level.INFO, " column Name" + columnName);
												String type = aqb.getSDPDataType(moduleName, tableName, columnName);
												if(type == null)
												{
													String actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir +ZRMEHandlerConstant.ZREPORTS
															, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName,columnName );
													if(actualTableName != null){
														type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName)
																.getDataType();
													}else{
														type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName)
																.getDataType();
													}
												}
												if(type != null){
													type= getZRDataType(type);
												}
												Boolean isValidLookupColumn = Boolean.FALSE;
												if(referredModule != null)
												{
													isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
															ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH) , referredModule, columnAlias);
													if(!isValidLookupColumn)
													{
														referredModule = null;
													}
												}
												else
												{
													referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
															ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnAlias);
												}

												// LOOKUP options are written into config before
												// addColumn, and referredModule is cleared
												// afterwards so the next column starts its own
												// search.
												if ((referredModule != null || isValidLookupColumn) && columnObj.lookup)
												{
													type = "LOOKUP";
													String ifErrorOnConversion = "ABORT";
													config.put("ZOHO_REFERREDTABLE", referredModule);
													config.put("ZOHO_REFERREDCOLUMN", columnAlias);
													config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
													referredModule = null;
												}
												ZRLogger.log(Level.INFO, "column Type" + type);
												try
												{
												    if ( ! aqb.checkColumnZRMetaData(moduleName, columnAlias)){
												        checkApiCallsCount();
												        rc.addColumn(tableURI, columnAlias, type, config);
												    }else{
												        ZRLogger.log(Level.INFO, "Column already exists " + tableURI + " columnAlias "  + columnAlias + " config "+config);
													}
												}
												catch (ServerException se)
												{
													// Only 7128 is tolerated; other errors abort the run
													// unless the column's ignoreError is true.
													if(se.getErrorCode() == 7128){
														ZRLogger.log(Level.INFO, "Column already exists columnAlias " + columnAlias + " config " + config);
													}
													else
													{
														String message = "Exception in adding columns at Analytics";
														ZRLogger.log(Level.INFO, message, se);
														if(! columnObj.ignoreError){
															throw new Exception(message);
														}
													}
												}
											}
										}
									}
									else
									{
										// A table present in both files: each non-static working
										// column missing from the copy is added, and one whose
										// alias differs from the copy's alias is renamed.
										ZRLogger.log(Level.INFO, "the " + tableName + " is already exists , so comparing columns");
										HashMap copyColumnMap = (HashMap) copyTableMap.get(tableName);
										NodeList columns = tables.item(j).getChildNodes();
										String referredModule = referredModuleConstant;
										for (int k = 0; k < columns.getLength(); k++)
										{
											if (columns.item(k).getAttributes() != null)
											{
												boolean isStatic = false;
												if (columns.item(k).getAttributes().getNamedItem("isStatic") != null)
												{
													if ("true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue()))
													{
														isStatic = true;
													}
												}
												if ( ! isStatic)
												{
													String columnName = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
													String aliasName = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
													// Here lookup and ignoreError come from the working
													// XML attributes. lookup defaults to true when
													// absent and ignoreError to false, and
													// Boolean.valueOf treats anything but "true" (in any
													// case) as false.
													Boolean columnLookup = true;
													Boolean ignoreError = false;
													if(columns.item(k).getAttributes().getNamedItem("lookup") != null)
													{
														columnLookup = Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("lookup").getNodeValue());
													}
													if(columns.item(k).getAttributes().getNamedItem("ignoreError") != null)
													{
														ignoreError = Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("ignoreError").getNodeValue());
													}
													if (copyColumnMap.get(columnName) == null)
													{
														ZRLogger.log(Level.INFO, "adding columns name " + columnName);
														MetaDataUtil.getTableDefinitionByName(tableName);
														String type = aqb.getSDPDataType(moduleName, tableName, columnName);
														if(type == null)
														{
															String actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir +ZRMEHandlerConstant.ZREPORTS
																	,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH ), moduleName,columnName );
															if(actualTableName != null){
																type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName)
																		.getDataType();
															}else{
																type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName)
																		.getDataType();
															}
														}
														if(type != null){
															type= getZRDataType(type);
														}
														Boolean isValidLookupColumn = Boolean.FALSE;
														if(referredModule != null)
														{
															isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
																	ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH) , referredModule, aliasName);
															if(!isValidLookupColumn)
															{
																referredModule = null;
															}
														}
														else
														{
															referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
																	ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, aliasName);
														}
														if ((referredModule != null || isValidLookupColumn) && columnLookup)
														{
															type = "LOOKUP";
															String ifErrorOnConversion = "ABORT";
															config.put("ZOHO_REFERREDTABLE", referredModule);
															config.put("ZOHO_REFERREDCOLUMN", aliasName);
															config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
															referredModule = null;
														}
														ZRLogger.log(Level.INFO, "type " + type+"adding columns name " + columnName);
														try{
														    if ( ! aqb.checkColumnZRMetaData(moduleName, aliasName)){
														        checkApiCallsCount();
														        rc.addColumn(tableURI, aliasName, type, config);
														    }
															else{
																ZRLogger.log(Level.INFO, "column Name already exists ====>>" + aliasName);
															}
														}catch (ServerException se)
														{
															if(se.getErrorCode() == 7128){
																ZRLogger.log(Level.INFO, "column Name already exists ====>>" + aliasName);
															}
															else{
																String message = "Exception in adding columns at reports.zoho.com";
																ZRLogger.log(Level.INFO, message, se);
																if(! ignoreError){
																	throw new Exception(message);
																}
															}
														}

													} else if (copyColumnMap.get(columnName) != null && ! copyColumnMap.get(columnName).equals(aliasName))
													{
														ZRLogger.log(Level.INFO,
																"renaming the column alias name finding old name and new name for the column :" + columnName);
														TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);

														tableObj.getColumnType(columnName);

														String oldName = (String)copyColumnMap.get(columnName);
														String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
														if(tempName != null && !tempName.equalsIgnoreCase(oldName))
														{
															oldName = tempName;
														}

														ZRLogger.log(Level.INFO, "renaming the column alias name old Name " + oldName + " new Name " + aliasName);
														config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
														config.put("APLUSCompactVersion", zrConfigurator.getConfigDetails("APLUSCompactVersion"));
														try
														{
															if(aqb.checkColumnZRMetaData(moduleName, oldName)){
															    if ( ! aqb.checkColumnZRMetaData(moduleName, aliasName)){
															        checkApiCallsCount();
															        rc.renameColumn(tableURI, oldName, aliasName, config);
																}else{
																	ZRLogger.log(Level.INFO, "column already exists Name :::" + aliasName +" table Name ::"+ tableName);
																}
															}
															else{
																ZRLogger.log(Level.INFO, "column already deleted Name :::" + oldName +" table Name ::"+ tableName);
														     }
														}
														catch (ServerException se)
														{
															// These four codes are only logged; other errors
															// stop the run unless the column's ignoreError
															// attribute is true.
															if(se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 ||se.getErrorCode() == 7105)
															{
																ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName +" table Name ::"+ tableName);
															}
															else{
																String message = "Exception in renaming columns at Advanced Analytics";
																ZRLogger.log(Level.INFO, message, se);
																if(! ignoreError){
																	throw new Exception(message);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Both calls run whether or not anything changed, so the next call compares against
			// this run's time and the snapshot becomes the new baseline. Neither runs when an
			// exception escapes, so after a failed run the time no longer matches and the next run
			// diffs again.
			resetZRModulesXMLLastModifiedTime(time);
			copyZRMEModulesXMlFile();

		}
		catch (Exception ex)
		{
			ZRLogger.log(Level.INFO, "Exception in comparing xml files ", ex);
			ex.printStackTrace();
			// Callers see only IntegrationException 6006; the real cause is in the log and the
			// printed stack trace.
			throw new IntegrationException(6006);
		}
	}

	/**
	 * Drops from the module definitions whatever the database no longer backs, looking only at
	 * modules registered in DONotificationModule. It removes whole modules whose base table is
	 * gone, the earlier of two modules sharing a non-template base table, tables with no
	 * definition, and columns that are missing or repeated. Any exception is rethrown after the
	 * module, table and column being processed are logged.
	 */
	public void removeInvalidSchema() throws Exception
	{
		// Filled with the current module, table and column purely so the catch block can log where
		// processing stopped; it is cleared at the start of each module.
		HashMap currentEntity = new HashMap();
		try
		{
			// Maps base table to module name for the non-template modules seen so far, to detect
			// two modules built on the same base table.
			HashMap modules = new HashMap();

			List moduleList = AQBManager.getInstance().getModuleList();

			HashMap zrmemodules = getZRIntegModules();
			for (Iterator moduleNames = moduleList.iterator(); moduleNames.hasNext();)
			{
				String moduleName = moduleNames.next().toString();
				currentEntity.clear();
				currentEntity.put("module", moduleName);

				if (zrmemodules.containsKey(moduleName))
				{
					ModuleDetails moduleObject = AQBManager.getInstance().getModuleDetails(moduleName);

					// A module whose base table has no definition in the database metadata is
					// removed whole, and its tables are not examined.
					if (MetaDataUtil.getTableDefinitionByName(moduleObject.baseTable) == null)
					{
						removeModule(moduleName);
						ZRLogger.log(Level.SEVERE, "Removing module:" + moduleName + " since it's base table is not present in db.");
						continue;
					}

					TableDetails baseTableObject = moduleObject.tableDetails.get(moduleObject.baseTable);

					// Template base tables are left out of the duplicate check, so several
					// template modules may share a base table.
					if (baseTableObject.isTemplateTable == null || "false".equals(baseTableObject.isTemplateTable))
					{
						// On a duplicate, the module recorded earlier is removed and the current
						// one takes its place. Example: modules X then Y, both on base table T,
						// remove X and keep Y.
						if (modules.containsKey(moduleObject.baseTable))
						{
							removeModule(modules.get(moduleObject.baseTable).toString());
							ZRLogger.log(Level.SEVERE,
									"Removing module:" + modules.get(moduleObject.baseTable).toString() + " since it is duplicated.");
						}
						modules.put(moduleObject.baseTable, moduleName);
					}
					// Iterates over a copy of the tables map, so the loop does not depend on
					// changes that removeTable makes through AQB.
					LinkedHashMap tablesMap = new LinkedHashMap(moduleObject.tableDetails);
					Iterator tableItr = tablesMap.values().iterator();
					while (tableItr.hasNext())
					{
						TableDetails tableObj = (TableDetails) tableItr.next();
						String tableName = tableObj.name.toString();
						currentEntity.put("table", tableName);

						TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
						// A table with no definition is removed from the module, and its columns
						// are skipped.
						if (tableDefinition == null)
						{
							removeTable(moduleName, tableName);

							ZRLogger.log(Level.SEVERE, "Removing table:" + tableName + " since it is not present in db.");
							continue;
						}
						// Maps column name to alias within this table, to catch a second
						// definition of the same database column.
						HashMap tableColumns = new HashMap();
						if (tableObj.columns != null)
						{
							LinkedHashMap columnsMap = new LinkedHashMap(tableObj.columns);
							Iterator columnItr = columnsMap.values().iterator();
							while (columnItr.hasNext())
							{
								ColumnDetails colObj = (ColumnDetails) columnItr.next();
								String colName = colObj.name;
								String colAlias = colObj.alias;
								boolean metaInfo = colObj.metaInfo;
								currentEntity.put("columnName", colName);
								currentEntity.put("columnAlias", colAlias);

								String type = null;
								boolean tableHasColumn = tableDefinition.hasColumn(colName);
								if (tableHasColumn)
								{
									type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(colName).getDataType();
								}
								// getZRDataType returns unmapped types unchanged and returns null
								// only for null, so this reduces to the column existing with a
								// known type. A repeated column name removes the alias recorded
								// first and keeps the later one.
								if (tableHasColumn && getZRDataType(type) != null)
								{
									if (tableColumns.containsKey(colName))
									{
										removeColumn(moduleName, tableName, tableColumns.get(colName).toString(), false);
										ZRLogger.log(Level.SEVERE, "Removing column:'" + colName + "' with alias name '"
												+ tableColumns.get(colName).toString() + "' since it is duplicated");
									}
									tableColumns.put(colName, colAlias == null ? colName : colAlias);
								}
								else
								{
									// A missing or untyped column is removed only when metaInfo is
									// true; with metaInfo false it stays, though the log line is
									// written in both cases.
									if (metaInfo)
									{
										removeColumn(moduleName, tableName, colAlias == null ? colName : colAlias, false);
									}
									ZRLogger.log(Level.SEVERE, "Removing column:'" + tableName + "." + colName + "' since it is not present in db");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.SEVERE, "Error occurred while processing-" + currentEntity);
			throw e;
		}
	}

	/**
	 * Adds a Query element for the module to database_sql_queries.xml when none exists for it
	 * (tablename compared ignoring case) and the module has a MODULEID in DONotificationModule.
	 * The element uses TRUNCATEADD, the given matching columns, and empty selectcols and skiptop.
	 * The file is rewritten even when nothing was added.
	 */
	void updateTableChangesInDatabaseSQLQueryXML(String moduleName, String matchcols) throws Exception
	{
		String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		ZRLogger.log(Level.INFO,
				" Inside updating the module details in database_sql_queries.xml file , Module Name:" + moduleName+
				" matchcols : "+ matchcols );
		HashMap modules = getZRIntegModules();
		Long moduleID = (Long) modules.get(moduleName);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		Node queries = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList = doc.getElementsByTagName("Query");
		boolean isAvailable = Boolean.FALSE;
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename")
					.getNodeValue();
			if (xmlModuleName.equalsIgnoreCase(moduleName))
			{
				isAvailable = true;
				break;
			}
		}
		if (!isAvailable && moduleID != null)
		{
			Element query = doc.createElement("Query");
			query.setAttribute("dbname", zrConfigurator.getZRDatabaseName());
			query.setAttribute("id", moduleID.toString());
			query.setAttribute("importtype", "TRUNCATEADD");
			query.setAttribute("matchingcols", matchcols);
			query.setAttribute("selectcols", "");
			query.setAttribute("skiptop", "");
			query.setAttribute("tablename", moduleName);
			queries.appendChild(query);
		}
		commonUtil.WriteIntoXMLFile(doc, fileName);
	}

	/**
	 * Removes every Query element whose tablename matches the module ignoring case, then rewrites
	 * the file. The loop runs backwards because getElementsByTagName returns a live list: removing
	 * item i shifts later items down, and working from the end keeps every unvisited index valid.
	 */
	void removeTableChangesInDatabaseSQLQueryXML(String moduleName) throws Exception
	{
		String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		ZRLogger.log(Level.INFO, "removing the module query in database_sql_queries.xml file , module Name" + moduleName);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		Node queries = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList = doc.getElementsByTagName("Query");
		for (int i = nodeList.getLength() - 1; i >= 0; i--)
		{
			String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename")
					.getNodeValue();
			if (xmlModuleName.equalsIgnoreCase(moduleName))
			{
				queries.removeChild(doc.getElementsByTagName("Query").item(i));
			}
		}
		commonUtil.WriteIntoXMLFile(doc, fileName);
	}

	/**
	 * Returns a map from module name to createdTime attribute for registered modules that define
	 * one. Modules without the attribute are omitted, so an empty map means none do.
	 */
	public HashMap getSyncTimeModuleList() throws Exception
	{
		HashMap moduleMap = new HashMap();
		HashMap modules = getZRIntegModules();
		Set s = modules.entrySet();
		Iterator i = s.iterator();
		while (i.hasNext())
		{
			Map.Entry map = (Map.Entry) i.next();
			String moduleName = (String) map.getKey();
			String value = aqb.getValueOfAttribute(moduleName, "createdTime");

			if (value != null)
			{
				moduleMap.put(moduleName, value);
			}

		}
		return moduleMap;
	}

	/**
	 * Maps a database or field-type name to a remote column type, ignoring case. Example: "CHAR"
	 * and "Pick List" give MULTI_LINE, "integer" gives NUMBER, "Date/Time" gives DATE and "DOUBLE"
	 * gives DECIMAL_NUMBER. Any other value, including an already mapped one such as MULTI_LINE,
	 * comes back unchanged, and null returns null.
	 */
	public String getZRDataType(String type) throws Exception
	{
		String returnType = type;
		if ("CHAR".equalsIgnoreCase(type) || "Single Line".equalsIgnoreCase(type) || "Pick List".equalsIgnoreCase(type)
				|| "Multi Line".equalsIgnoreCase(type) || "Multi Line Text".equalsIgnoreCase(type))
		{
			returnType = "MULTI_LINE";
		}
		else if ("BIGINT".equalsIgnoreCase(type) || "Numeric Field".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)
				|| "Numeric".equalsIgnoreCase(type))
		{
			returnType = "NUMBER";
		}
		else if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type))
		{
			returnType = "DATE";
		}
		else if ("DOUBLE".equalsIgnoreCase(type) || "Decimal".equalsIgnoreCase(type) || "Decimal Field".equalsIgnoreCase(type))
		{
			returnType = "DECIMAL_NUMBER";
		}
		else if ("BOOLEAN".equalsIgnoreCase(type))
		{
			returnType = "BOOLEAN";
		}
		else if ("PLAIN".equalsIgnoreCase(type))
		{
			returnType = "PLAIN";
		}
		return returnType;
	}

	/**
	 * Returns module ID to name from the cached DONotificationModule rows; getZRIntegModules
	 * builds the reverse map.
	 */
	public HashMap getZRIntegModulesKeyWithModuleID() throws Exception
	{
		DataObject zrDataObj = getZRInetgDO();
		HashMap newModuels = new HashMap();

		Iterator md = zrDataObj.getRows("DONotificationModule");
		while (md.hasNext())
		{
			Row row = (Row) md.next();
			newModuels.put(row.get("MODULEID"), row.get("NAME"));
		}
		return newModuels;
	}

	/**
	 * Reads all DONotificationModule rows, first from the cache under NOTIFICATION_MODULES and
	 * otherwise from the database, storing the result in the cache with the table name attached.
	 * Any exception in the cache path, including a failed read there, falls back to one uncached
	 * read, and a failure of that read propagates.
	 */
	private static DataObject getZRInetgDO()  throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("DONotificationModule");
		DataObject notificationModules = null;
		try
		{
			notificationModules = (DataObject) CacheManager.getCacheRepository().getFromCache(NOTIFICATION_MODULES);
			if (notificationModules == null)
			{
				notificationModules = DataAccessUtil.getInstance().get("DONotificationModule", (Criteria) null);
				CacheManager.getCacheRepository().addToCache(NOTIFICATION_MODULES, notificationModules,tableName);
			}
		}
		catch(Exception ex) {
			notificationModules = DataAccessUtil.getInstance().get("DONotificationModule", (Criteria) null);
		}
		return notificationModules;
	}
	/**
	 * Returns module name to MODULEID; when two rows share a name, the row read later wins.
	 */
	static HashMap getZRIntegModules() throws Exception
	{
		DataObject zrDataObj = getZRInetgDO();
		HashMap newModuels = new HashMap();

		Iterator md = zrDataObj.getRows("DONotificationModule");
		while (md.hasNext())
		{
			Row row = (Row) md.next();
			newModuels.put(row.get("NAME"), row.get("MODULEID"));
		}
		return newModuels;
	}
	
	/**
	 * A module counts as enabled only if the framework handler reports it enabled and its
	 * DONotificationModule row, found with a LIKE match on NAME, has ISENABLED true. No matching
	 * row means enabled. A disabled answer from the framework returns at once without reading the
	 * table.
	 */
	static Boolean isModuleEnabled(String moduleName) throws Exception
	{
		if (!ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName)) {
			return Boolean.FALSE;
		}
		DataObject zrDataObj = getZRInetgDO();
		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.LIKE);
		Row row = zrDataObj.getRow("DONotificationModule", criteria);
		if(row != null)
		{
			return (Boolean) row.get("ISENABLED");
		}
		return true;
	}

	/**
	 * Rewrites double-quoted "true"/"false" in generated SQL as single-quoted literals, e.g. =
	 * "false" becomes = 'false'.
	 */
	String removeDoubleQuotesforVirutalColumns(String query) throws Exception
	{
		query = query.replace("\"false\"", "'false'");
		query = query.replace("\"true\"", "'true'");
		return query;
	}
	
	/**
	 * Builds the regular sync SQL for a module, limited by a primary-key subquery. The base text
	 * is the module's query attribute or, without one, a select of all fields from QueryGenerator.
	 * It becomes query + " where " + regularSyncCriteria + " " + "(" + the pkListQuery SQL + ")",
	 * followed by " and " plus any is-null conditions for disabled modules. The result is then
	 * rewritten by the select-case pairs and the helpdesk criteria from MDHSettings. Returns null
	 * for an unknown module.
	 */
	public String getRegularSyncQuery(String moduleName, SelectQuery pkListQuery) throws Exception
	{
		String query = null;
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			Map map = tableDetails.get(module.baseTable).otherDetails;
			String criteria = (String) map.get("regularSyncCriteria");
			String dependency = (String) map.get("dependency");
			String parentModule = (String) map.get("parentModule");
			String rawQuery = null;
			if(map.get("query") != null)
			{
				query = (String) map.get("query");
			}
			else
			{
				QueryGenerator q = new QueryGenerator(moduleName);
				String[] ary= {"*"};
				q.addFields(ary);
				SelectQuery sql = q.getSelectQuery();
				query = RelationalAPI.getInstance().getSelectSQL(sql);
				query= removeDoubleQuotesforVirutalColumns(query);
			}
			String ignoreCriteria = null;
			// When the module itself is disabled, only its own condition is used. Otherwise each
			// disabled dependency, and a disabled parent, adds one "is null" condition, joined
			// with " and ". Example: dependency "A,B" with B and parent P disabled gives pk(B) + "
			// is null and " + pk(P) + " is null", where pk() is aqb.getBaseTabeAndPkColumn.
			if(!isModuleEnabled(moduleName))
			{
				ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName)+" is null";
			}
			else
			{
				if(dependency!=null)
				{
					StringTokenizer st = new StringTokenizer(dependency,",");
					while(st.hasMoreTokens())
					{
						String mName = st.nextToken();
						if(!isModuleEnabled(mName))
						{
							if(ignoreCriteria == null)
							{
								ignoreCriteria = aqb.getBaseTabeAndPkColumn(mName)+" is null";
							}
							else
							{
								ignoreCriteria = ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(mName)+" is null";
							}
						}
					}
				}	
				if(parentModule!=null && !isModuleEnabled(parentModule))
				{
					if(ignoreCriteria == null)
					{
						ignoreCriteria = aqb.getBaseTabeAndPkColumn(parentModule)+" is null";
					}
					else
					{
						ignoreCriteria = ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(parentModule)+" is null";
					}
				}
			}
			String pk = "";
			// With no pkListQuery, pk stays empty and the where clause ends with the criteria
			// followed by a space.
			if(pkListQuery != null)
			{
				pk = "(" + RelationalAPI.getInstance().getSelectSQL(pkListQuery) + ")";
			}

			query = query + " where " + criteria + " " + pk;
			if(ignoreCriteria != null)
				query = query + " and " + ignoreCriteria;

			// Each replaceFirst swaps the first match of a column reference for its CASE
			// expression or formula; String.replaceFirst reads the key as a regular expression.
			Map<String, String> selectCasePairs = getselectCasePairs(tableDetails);
			if(selectCasePairs != null){
				for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet())
				{
					query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
				}
			}
			query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);

		}

		return query;
	}
	
	/**
	 * For every column that has replace/with or a formulaColumn, maps both the plain table.column
	 * reference and the quoted "table"."column" form to an SQL expression. The table part is the
	 * table alias, or the name when the alias is null or empty. Example: table Req, column STATUS,
	 * replace "1,null" and with "Open" give Req.STATUS mapped to (select case when Req.STATUS='1'
	 * or Req.STATUS is null then 'Open' else Req.STATUS end). A with value of "null" stays
	 * unquoted. A formulaColumn overwrites any case entry for the column. Returns null only for a
	 * null map.
	 */
	public HashMap getselectCasePairs(Map<String, TableDetails> tables)
	{
		if(tables != null ){
			HashMap<String,String> selectCaseMap = new HashMap<String,String>();
			for (Map.Entry<String, TableDetails> table : tables.entrySet())
			{
				String tableName = table.getValue().alias;
				if(tableName == null || "".equals(tableName)){
					tableName = table.getValue().name;
				}

				String tableAlias = table.getValue().alias;

				Map<String, ColumnDetails> columns = table.getValue().columns;
				if( columns != null ){
					for (Map.Entry<String, ColumnDetails> column : columns.entrySet())
					{
						ColumnDetails columnDetail = column.getValue();
						if(columnDetail.replace != null && columnDetail.replaceWith != null)
						{
							String columnName = columnDetail.name;
							String[] replace = columnDetail.replace.split(",");
							String replaceWith = columnDetail.replaceWith;

							String key = tableName+"."+columnName;
							String mskey = "\""+tableName+"\".\""+columnName+"\"";

							String value = "(select case when "+key;
							String msvalue = "(select case when "+mskey;
							
							for(int index=0; index<replace.length; index++) 
							{
								if("null".equals( replace[index]))
								{
									replace[index] = " is "+replace[index];
								}
								else
								{
									replace[index] = "='"+replace[index]+"'";
								}
								if(index == 0)
								{
									value = value+replace[index];
									msvalue = msvalue+replace[index];
								}
								else
								{
									value = value+" or "+key+replace[index];
									msvalue = msvalue+" or "+mskey+replace[index];
								}
							}
							if(!"null".equals( replaceWith))
							{
								replaceWith = "'"+replaceWith+"'";
							}

							
							value = value+" then "+replaceWith+" else "+key+" end)";
							msvalue = msvalue+" then "+replaceWith+" else "+mskey+" end)";
							
							selectCaseMap.put(key, value);
							selectCaseMap.put(mskey, msvalue);
						}

						if(columnDetail.formulaColumn != null)
						{
							String columnName = columnDetail.name;
							String key = tableName+"."+columnName;
							String mskey = "\""+tableName+"\".\""+columnName+"\"";

							selectCaseMap.put(key, columnDetail.formulaColumn);
							selectCaseMap.put(mskey, columnDetail.formulaColumn);
						}
					}
				}
			}
			return selectCaseMap;
		}
		return null;
	}

	/**
	 * Builds the sync SQL for a module: the base table's stored query, or else a generated select
	 * of all fields, plus a where clause only when a criteria applies. An initial sync or fromDate
	 * 0 uses fullSyncCriteria, appending ">=" fromDate only when the base table is timeBound.
	 * Otherwise it uses regularSyncCriteria + ">=" + fromDate; for example, "T.UPDATED" with
	 * fromDate 1700 gives " where T.UPDATED>=1700". Disabled-module conditions are built as in
	 * getRegularSyncQuery but dropped when there is no criteria.
	 */
	public String getSyncQuery(String moduleName, long fromDate, boolean isInitialSync)
			throws Exception
	{
		String criteria = null;
		String query = null;
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			Map map = tableDetails.get(module.baseTable).otherDetails;
			String pkColumn = (String) map.get("pkColumn");
			String dependency = (String) map.get("dependency");
			String parentModule = (String) map.get("parentModule");
			// Unlike getRegularSyncQuery, which reads the query attribute from otherDetails, this
			// uses the query field of the base TableDetails, which addNewModule fills from msquery
			// or pgquery.
			if(tableDetails.get(module.baseTable).query != null){
				query = tableDetails.get(module.baseTable).query;
			}else{
				QueryGenerator q = new QueryGenerator(moduleName);
				String[] ary= {"*"};
				q.addFields(ary);
				SelectQuery sql = q.getSelectQuery();
				query = RelationalAPI.getInstance().getSelectSQL(sql);
				query= removeDoubleQuotesforVirutalColumns(query);
			}

			String ignoreCriteria = null;
			if(!isModuleEnabled(moduleName))
			{
				ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName)+" is null";
			}
			else
			{
				if(dependency!=null)
				{
					StringTokenizer st = new StringTokenizer(dependency,",");
					while(st.hasMoreTokens())
					{
						String mName = st.nextToken();
						if(!isModuleEnabled(mName))
						{
							if(ignoreCriteria == null)
							{
								ignoreCriteria = aqb.getBaseTabeAndPkColumn(mName)+" is null";
							}
							else
							{
								ignoreCriteria = ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(mName)+" is null";
							}
						}
					}
				}
				if(parentModule!=null && !isModuleEnabled(parentModule))
				{
					if(ignoreCriteria == null)
					{
						ignoreCriteria = aqb.getBaseTabeAndPkColumn(parentModule)+" is null";
					}
					else
					{
						ignoreCriteria = ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(parentModule)+" is null";
					}
				}
			}

			// Select-case pairs and the helpdesk criteria are applied after this choice in every
			// case; a null module returns null.
			if (isInitialSync || fromDate == 0)
			{
				if (map.get("fullSyncCriteria") != null)
				{
					criteria = map.get("fullSyncCriteria").toString();
					if(tableDetails.get(module.baseTable).timeBound){
						criteria = criteria + ">=" + fromDate;
					}
				}
			}
			else
			{
				if (map.get("regularSyncCriteria") != null)
				{
					criteria = map.get("regularSyncCriteria") + ">=" + fromDate;
				}
			}

			if (criteria != null)
			{
				if (ignoreCriteria != null)
				{
					query = query + " where " + criteria + " and " + ignoreCriteria;
				}
				else
				{
					query = query + " where " + criteria;
				}
			}

			Map<String, String> selectCasePairs = getselectCasePairs(tableDetails);
			for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet())
			{
				query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
			}
			query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);

		}

		return query;

	}

	/**
	 * Delegates to AQB with the working modules XML path; the module and sub-module lookup for
	 * pkID happens there.
	 */
	public List getZRMEModuleAndSubModules(String moduleName, String pkID) throws Exception
	{
		String zrMEModuleXMLPath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
				ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		return aqb.getZRMEModuleAndSubModules(zrMEModuleXMLPath, moduleName, pkID);
	}

	/**
	 * True unless a time was recorded and equals the given one. Example: with 0 recorded, the
	 * first run gets true; with 1000 recorded, time 1000 gives false and time 1200 gives true.
	 */
	boolean isModuleXMLFileChanged(long time) throws Exception
	{
		if (lastModifiedTime != 0 && lastModifiedTime == time)
		{
			return false;
		}
		return true;
	}

	/**
	 * Stores the time that isModuleXMLFileChanged compares against; startModeling calls this only
	 * after a run completes.
	 */
	public void resetZRModulesXMLLastModifiedTime(long time) throws Exception
	{
		lastModifiedTime = time;
	}

	/**
	 * Convenience overload that trims both names and adds the column with no type.
	 */
	synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName) throws Exception
	{
		addNewColumn(moduleName, tableName, aliasName.trim(), columnName.trim(), null);
	}

	/**
	 * Adds one non-lookup column to a table through AQB, with double quotes in the alias turned
	 * into single quotes as on the other add paths. Unlike addColumns, no check is made here that
	 * the module exists.
	 */
	synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName, String type) throws Exception
	{
		aliasName= commonUtil.replaceDoubleQuoteToSingleQuote(aliasName);
		List columnList = new ArrayList();
		ColumnDetails pkcolDetails = new ColumnDetails();
		pkcolDetails.alias = aliasName.trim();
		pkcolDetails.name = columnName.trim();
		pkcolDetails.lookup = false;
		if (type != null)
			pkcolDetails.type = type.trim();
		columnList.add(pkcolDetails);

		aqb.addNewColumn(moduleName, tableName, columnList);
	}

	/**
	 * True when AQB holds details for the module; neither DONotificationModule nor the remote
	 * workspace is consulted.
	 */
	boolean isModuleExists(String moduleName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * With a table name, only that table is checked; with null, every table of the module is
	 * checked and the first match returns true. An unknown module or table gives false.
	 */
	boolean isColumnExists(String moduleName, String tableName, String columnAliasName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			if (tableName != null)
			{
				return isColumnExistsTable(tableDetails.get(tableName), columnAliasName);
			}
			else
			{
				for (Iterator<Map.Entry<String, TableDetails>> tablesIterator = tableDetails.entrySet().iterator(); tablesIterator.hasNext();)
				{
					if (isColumnExistsTable(tablesIterator.next().getValue(), columnAliasName))
					{
						return true;
					}
				}
			}

		}

		return false;
	}

	/**
	 * Compares against the keys of the table's columns map using exact, case-sensitive equality; a
	 * null table or null columns map gives false.
	 */
	boolean isColumnExistsTable(TableDetails table, String columnAliasName)
	{
		if (table != null && table.columns != null)
		{
			for (Iterator<String> columnsIterator = table.columns.keySet().iterator(); columnsIterator.hasNext();)
			{
				if (columnAliasName.equals(columnsIterator.next()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a base-table attribute of the module as a String, or null when the module or the
	 * attribute is absent.
	 */
	String getModuleAttributeValue(String moduleName, String attributeName) throws Exception
	{
		String query = null;
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			Map map = tableDetails.get(module.baseTable).otherDetails;

			if(map.get(attributeName) != null)
			{
				return (String)map.get(attributeName);
			}
			return null;
		}
		return null;

	}

	/**
	 * Sets or appends an attribute on the first table element whose resolved name matches
	 * tableName, inside the named module matched ignoring case, then writes the file and stops.
	 * isAppend joins old and new with a space, e.g. "a" then "b" gives "a b". A missing attribute
	 * is created with the new value alone. If nothing matches, the file is not written.
	 */
	void updateModuleAttributeValues(String moduleName, String tableName, String attributeName, String attributeValue, boolean isAppend) throws Exception
	{

		String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		NodeList nodeList = doc.getElementsByTagName("module");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			if (modName != null && moduleName.equalsIgnoreCase(modName))
			{
				NodeList tableList = ((Element) nodeList.item(i)).getElementsByTagName("table");
				for (int t = 0; t < tableList.getLength(); t++)
				{
					String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
					if (tableName != null && tableName.equalsIgnoreCase(tablName))
					{
						if (tableList.item(t).getAttributes().getNamedItem(attributeName) != null)
						{
							if (isAppend)
							{
								String newValue = tableList.item(t).getAttributes().getNamedItem(attributeName).getNodeValue() + " "
										+ attributeValue;
								tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(newValue);
							}
							else
							{
								tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(attributeValue);
							}
						}
						else
						{
							NamedNodeMap attributes = tableList.item(t).getAttributes();
							Node attNode = doc.createAttribute(attributeName);
							attNode.setNodeValue(attributeValue);
							attributes.setNamedItem(attNode);
						}
						commonUtil.WriteIntoXMLFile(doc, fileName);
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies a change XML to the working modules XML through AQB. For each module element,
	 * operation="delete" removes the module. A module AQB already knows gets table-level edits:
	 * deletes by alias or name, copied attributes for base tables, and added tables and columns.
	 * An unknown module is turned wholesale into the JSON form addNewModule expects.
	 * populateModuleAdditionalFields runs for every module that was not deleted.
	 */
	public void writeNewXMLIntoWorkingXML(String filePath) throws Exception
	{

		Document doc = commonUtil.getAsXMLDoc(filePath);
		NodeList nodeList = doc.getElementsByTagName("module");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			String modOperation = null;
			if (nodeList.item(i).getAttributes().getNamedItem("operation") != null)
			{
				modOperation = nodeList.item(i).getAttributes().getNamedItem("operation").getNodeValue();
			}
			String tempName = null;
			if(nodeList.item(i).getAttributes().getNamedItem("tempName") != null)
			{
				tempName =  nodeList.item(i).getAttributes().getNamedItem("tempName").getNodeValue();
			}
			
			// Delete is checked before anything else, and continue skips
			// populateModuleAdditionalFields for the removed module.
			if (modOperation != null && "delete".equalsIgnoreCase(modOperation))
			{
				removeModule(modName);
				continue;
			}
			if (modName != null && isModuleExists(modName))
			{
				NodeList tableList = nodeList.item(i).getChildNodes();
				for (int t = 0; t < tableList.getLength(); t++)
				{
					if ((tableList.item(t).getAttributes() != null) && (tableList.item(t).getAttributes().getNamedItem("name")) != null)
					{
						String operation = null;
						String tableAlias = null;
						if (tableList.item(t).getAttributes().getNamedItem("operation") != null)
						{
							operation = tableList.item(t).getAttributes().getNamedItem("operation").getNodeValue();
						}
						String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
						// A deleted table is removed under its alias when it has one, since
						// aliased tables are keyed by alias.
						if (operation != null && "delete".equalsIgnoreCase(operation))
						{
							if(tableList.item(t).getAttributes().getNamedItem("alias") != null)
							{
								tablName = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
							}
							removeTable(modName, tablName);
						}
						else
						{
							if(tableList.item(t).getAttributes().getNamedItem("alias") != null)
							{
								tableAlias = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
							}

							// For a base table (one with pkColumn), every attribute except name
							// and pkColumn is copied onto the working XML table through
							// updateModuleAttributeValues, replacing existing values.
							if (tableList.item(t).getAttributes().getNamedItem("pkColumn") != null)
							{
								NamedNodeMap attrList = tableList.item(t).getAttributes();
								for (int attr = 0; attr < attrList.getLength(); attr++)
								{
									Node atrNode = attrList.item(attr);
									String attrName = atrNode.getNodeName();
									String attrValue = atrNode.getNodeValue();
									if (!"name".equalsIgnoreCase(attrName) && !"pkColumn".equalsIgnoreCase(attrName))
									{
										updateModuleAttributeValues(modName, tablName, attrName, attrValue, false);
									}
								}
							}

							// Base tables and joined tables both go through addNewTable, which
							// registers the table and then adds the columns not marked for
							// deletion. Columns with operation="delete" are removed right away,
							// before the add.
							if (tableList.item(t).getAttributes() != null
									&& (tableList.item(t).getAttributes().getNamedItem("parenttable") != null || tableList.item(t).getAttributes()
											.getNamedItem("pkColumn") != null))
							{

								String parentTableName = null;
								String joinWithTable = null;
								if (tableList.item(t).getAttributes().getNamedItem("parenttable") != null)
								{
									parentTableName = tableList.item(t).getAttributes().getNamedItem("parenttable").getNodeValue();
								}
								if (tableList.item(t).getAttributes().getNamedItem("joinwith") != null)
								{
									joinWithTable = tableList.item(t).getAttributes().getNamedItem("joinwith").getNodeValue();
								}
								NodeList columnList = tableList.item(t).getChildNodes();
								JSONArray columnArray = new JSONArray();
								for (int col = 0; col < columnList.getLength(); col++)
								{
									if (columnList.item(col).getAttributes() != null)
									{
										NamedNodeMap attrList = columnList.item(col).getAttributes();
										String alias = null;
										String name = null;
										String type = null;
										String replace = null;
										String replaceWith = null;
										String isStatic = null;
										// Only column elements that carry both alias and name are
										// considered; others are skipped silently.
										if (attrList.getNamedItem("alias") != null && attrList.getNamedItem("name") != null)
										{
											if (attrList.getNamedItem("operation") != null && "delete".equals(attrList.getNamedItem("operation").getNodeValue()))
											{
												removeColumn(modName, tablName,attrList.getNamedItem("alias").getNodeValue(), false);
											}
											else
											{
												JSONObject column = new JSONObject();
												column.put("alias", attrList.getNamedItem("alias").getNodeValue());
												column.put("name", attrList.getNamedItem("name").getNodeValue());
												if (attrList.getNamedItem("type") != null)
												{
													type = attrList.getNamedItem("type").getNodeValue();
													column.put("type", type);

												}
												if (attrList.getNamedItem("replace") != null && attrList.getNamedItem("with") != null)
												{
													replace = attrList.getNamedItem("replace").getNodeValue();
													replaceWith = attrList.getNamedItem("with").getNodeValue();
													column.put("replace", replace);
													column.put("with", replaceWith);

												}
												// Flags are forwarded only in the form addColumns
												// tests for: isStatic and ignoreError when "true",
												// metaInfo and defaultVal when "false". Other values
												// are dropped, so the defaults apply.
												if (attrList.getNamedItem("isStatic") != null && "true".equals(attrList.getNamedItem("isStatic").getNodeValue()))
												{
													isStatic = "true";
													column.put("isStatic", isStatic);
												}
												if(attrList.getNamedItem("tempName") != null)
												{
													column.put("tempName", attrList.getNamedItem("tempName").getNodeValue());
												}

												if (attrList.getNamedItem("metaInfo") != null && "false".equals(attrList.getNamedItem("metaInfo").getNodeValue()))
												{
													column.put("metaInfo", "false");
												}
												
												if (attrList.getNamedItem("defaultVal") != null && "false".equals(attrList.getNamedItem("defaultVal").getNodeValue()))
												{
													column.put("defaultVal", "false");
												}
												
												if(attrList.getNamedItem("ignoreError") != null)
												{
													if("true".equals(attrList.getNamedItem("ignoreError").getNodeValue()))
													{
														column.put("ignoreError", "true");
													}
												}
												if(attrList.getNamedItem("formulaColumn") != null)
												{
													column.put("formulaColumn", attrList.getNamedItem("formulaColumn").getNodeValue());
												}

												columnArray.put(column);
											}

										}

									}

								}
								addNewTable(modName, tablName, parentTableName, columnArray, tableAlias, joinWithTable);
							}

						}
					}
				}
			}
			else if (modName != null)
			{
				// For a new module, every table and column attribute is copied as a string, so
				// addNewModule sees the same keys as in the XML. String "true"/"false" values for
				// lookup and ignoreError are accepted by JSONObject.getBoolean there.
				JSONObject module = new JSONObject();
				module.put("name", modName);

				JSONArray tableArray = new JSONArray();
				module.put("tables", tableArray);
				NodeList tableList = nodeList.item(i).getChildNodes();
				for (int t = 0; t < tableList.getLength(); t++)
				{
					if ((tableList.item(t).getAttributes() != null) && 
							(tableList.item(t).getAttributes().getNamedItem("name")) != null)
					{
						String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
						JSONObject table = new JSONObject();
						table.put("name", tablName);
						NamedNodeMap attrList = tableList.item(t).getAttributes();
						for (int attr = 0; attr < attrList.getLength(); attr++)
						{
							Node atrNode = attrList.item(attr);
							String attrName = atrNode.getNodeName();
							String attrValue = atrNode.getNodeValue();
							table.put(attrName, attrValue);
						}
						NodeList columnList = tableList.item(t).getChildNodes();
						JSONArray columnArray = new JSONArray();
						for (int col = 0; col < columnList.getLength(); col++)
						{
							if (columnList.item(col).getAttributes() != null)
							{
								JSONObject column = new JSONObject();
								NamedNodeMap colAttrList = columnList.item(col).getAttributes();
								for (int attr = 0; attr < colAttrList.getLength(); attr++)
								{
									Node atrNode = colAttrList.item(attr);
									String attrName = atrNode.getNodeName();
									String attrValue = atrNode.getNodeValue();
									column.put(attrName, attrValue);
								}
								columnArray.put(column);

							}

						}
						table.put("columns", columnArray);
						tableArray.put(table);

					}

				}
				// Throws if any table lacks both pkColumn and parenttable, leaving the module
				// unregistered.
				addNewModule(module);

			}
			zrHandler.populateModuleAdditionalFields(modName);

		}

	}

	/**
	 * Registers the table, then adds its columns under the alias when one is given, otherwise
	 * under the table name, matching how aliased tables are keyed elsewhere. An empty array adds
	 * the table only.
	 */
	public void addNewTable(String moduleName, String tableName, String parentTable, JSONArray columns, String tableAlias, String joinWithTable)
			throws Exception
	{
		addNewTable(moduleName, tableName, parentTable,  tableAlias, joinWithTable);
		if (columns.length() != 0)
		{
			addColumns(moduleName, (tableAlias == null ? tableName : tableAlias), columns);
		}
	}
	/**
	 * Copies tables with their dependent views from a template workspace, for the listed modules
	 * AQB does not yet define. It first asks isSystemTable about the comma-joined names. If every
	 * new module is reported as anything other than "false", or is absent from the answer, the
	 * copy is skipped. Example: new modules A and B with the answer {A: "false"} count one of two,
	 * so A and B are both copied. withData also copies the data.
	 */
	public void copyTableWithViews(List moduleNameList, String releaseTag, boolean withData) throws Exception
	{
		HashMap zrConfigData = ConfigurationInterface.getInstance().getConfiguredValues();
		String templateDBName = "ME ServiceDesk Plus Analytics";
		if(!zrConfigurator.isZROP()){			
			templateDBName = "ME ServiceDesk Plus Analytics";
		}		
		String databaseName = zrConfigurator.getZRDatabaseName();
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		List actualNewModuleList = new ArrayList();
		HashMap config = new HashMap();
		
		String newModuleNames = null;
		for(int i=0; i< moduleNameList.size(); i++)
		{
			String moduleName = (String) moduleNameList.get(i);
			if (! isModuleExists(moduleName))
			{
				actualNewModuleList.add(moduleName);
				if(newModuleNames == null)
				{
					newModuleNames = moduleName;
				}
				else
				{
					newModuleNames = newModuleNames+","+moduleName;
				}
			}
		}
		// When every listed module already exists, nothing is called, not even the throttle.
		if(newModuleNames == null)
		{
			return;
		}
		config.put("TABLE_NAMES", newModuleNames);
		Boolean isCopied = Boolean.FALSE;
		try
		{
			checkApiCallsCount();
			Map result = reportClient.isSystemTable(reportClient.getURI((String)zrConfigData.get("EmailID"), zrConfigurator.getZRDatabaseName()), config);
			int copiedTableCount = 0;
			for(int i=0;i<actualNewModuleList.size(); i++)
			{
				String mName = (String)actualNewModuleList.get(i);
				if(result.get(mName) == null || ! "false".equalsIgnoreCase((String)result.get(mName)))
				{
					copiedTableCount = copiedTableCount +1;
				}
			}
			if(actualNewModuleList.size() == copiedTableCount)
			{
				isCopied = Boolean.TRUE;
			}
		}
		catch (ServerException se)
		{
			ZRLogger.log(Level.INFO, "Exceptin in checking system table check error:::", se);
			throw new Exception("Exception in checking system table check"+se.getMessage());
		}

		if (!isCopied)
		{
			HashMap copyConfig = new HashMap();
			copyConfig.put("ZOHO_COPY_WITHDEPENDENTVIEW", true);
			copyConfig.put("ZOHO_CONTINUE_ONFAILURE", true);
			copyConfig.put("ISSYSTEMTABLE", true);
			try
			{
				if(withData) {
					copyConfig.put("ZOHO_COPY_WITHDATA", true);
				}
				reportClient.copyReport(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), newModuleNames, 
						databaseName, (String)zrConfigData.get("TPLT_DBKey"), copyConfig);
			}
			catch (ServerException se)
			{
				String message = "Exception Found, some tables are already exists with same name in copying tables in adavanced analytics";
				// 15005 and any other server error become plain Exceptions. 15014 also writes an
				// audit log entry and mails a notification built from resource bundle strings,
				// then throws IntegrationException 6007.
				if(se.getErrorCode() == 15005){
					ZRLogger.log(Level.INFO, message, se);
					throw new Exception(message);
				}
				else if(se.getErrorCode() == 15014){
					message = se.getMessage();
					ZRLogger.log(Level.INFO, "We're sorry to inform you that ME- Advanced AnalyticsPlus is not reconcilable to integrate new modules: "+ message +", So we request you to upgrade the ME-A+ to utilize the benefit of the new module support");
					String subject = zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.subject");
					String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.description");
					String rootUserEmailId  = ConfigurationInterface.getConfigDetails("EmailID");
					reportClient.getURI(rootUserEmailId,zrConfigurator.getZRDatabaseName());
					zrHandler.populateAuditLog("Advanced Analytics", "Analytics_Integ", description, 2, 4);
					description = description+"<br><br>"+zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
					commonUtil.sendZRMailNotification(subject, description);
					IntegrationException it = new IntegrationException(6007);
					throw it;
				}
				else{
				    message = "Server Exception in copying tables from template";
					ZRLogger.log(Level.INFO, message, se);
					throw new Exception(message);
				}
			}
		}

	}

	/**
	 * Copies the template database, with data, into a new workspace named by ZRDatabaseName, using
	 * the template key and owner address from zrConfigData, and returns the new database ID as a
	 * string. CreatedByService is passed through GiyME.revGiy before it is sent.
	 */
	public String copyDatabase(HashMap zrConfigData) throws Exception{
		String templateDBName = "ME ServiceDesk Plus Analytics";
		if(!zrConfigurator.isZROP()){			
			templateDBName = "ME ServiceDesk Plus Analytics";
		}		
		String databaseName = (String)zrConfigData.get("ZRDatabaseName");
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		HashMap config = new HashMap();
		config.put("ZOHO_COPY_DB_KEY", zrConfigData.get("TPLT_DBKey"));
		config.put("ZOHO_DATABASE_NAME", databaseName);
		config.put("ZOHO_DATABASE_DESC",zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
		config.put("ZOHO_COPY_WITHDATA", true);
		config.put("ZOHO_CREATEDBYSERVICE",GiyME.revGiy((String)zrConfigData.get("CreatedByService")));
		config.put("DBNAME", templateDBName);
		Object dbID = reportClient.copyDatabase(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), config);
		return dbID.toString();
	}
}
