/*
 * Keeps a module, table and column model, stored as an XML mapping file through AQBManager, in
 * step with a remote report database and with the local DONotificationModule table. Callers edit
 * the working mapping with the add and remove methods or writeNewXMLIntoWorkingXML. startModeling
 * then diffs a temporary snapshot of that file against the last synced copy and sends the matching
 * delete, add, rename and create calls through the report client. After a successful diff the
 * snapshot becomes the new synced copy. It also builds the SQL text used for full and incremental
 * data syncs. Static state is set once by getInstance and shared by every caller: collaborators, a
 * call counter that throttles remote calls, and the last processed file timestamp.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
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
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton whose static fields getInstance must fill before any instance method runs. Most
 * methods do nothing, or return an empty or null result, unless the current thread's helpdesk is
 * the default one.
 */
public class TableModeler 
{
	/**
	 * The single instance; it stays null until the first getInstance call.
	 */
	private static TableModeler tableModeler = null;
	
	/**
	 * Gateway to the XML module model; module, table and column edits all go through it.
	 */
	private static AQBManager aqb = null;
	
	/**
	 * Framework handler that supplies the root directory, the logger, data access and audit
	 * logging.
	 */
	private static ZRMEFrameWorkHandler zrHandler = null;
	
	/**
	 * Root directory. Every file path here is this value joined directly to a path constant, with
	 * no separator added.
	 */
	private static String serverDir = null;
	private static Logger logger = null;
	/**
	 * Full path of the working module XML, used only by getZRMEModuleAndSubModules.
	 */
	private static String zrMEModuleXMLPath = null;
	private static ConfigurationInterface zrConfigurator = null;
	private static IntegCommonUtil commonUtil = null;
	
	/**
	 * Cache key under which getZRInetgDO keeps the DONotificationModule data object.
	 */
	private static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
	
	/**
	 * Modification time of the working XML recorded after the last completed startModeling run; 0
	 * means no run has finished since the class loaded.
	 */
	private static long lastModifiedTime = 0;
	
	/**
	 * Remote calls made since the last pause; checkApiCallsCount and startModeling both change it.
	 */
	public static int apiCallsCount = 0;
	/**
	 * Calls allowed before checkApiCallsCount pauses; read once from the API_CALLS_LIMIT property.
	 */
	public static int apiCallsCountLimit = 0;
	
	/**
	 * Package-private so that code outside the package goes through getInstance, which also sets
	 * the static collaborators.
	 */
	TableModeler()
	{
}
	/**
	 * Synchronized lazy initialisation. The first call creates the instance and fills every static
	 * collaborator, and later calls return the same object.
	 */
	public static synchronized TableModeler getInstance() throws Exception
	{
		if(tableModeler == null)
		{
			tableModeler = new TableModeler();
			aqb = AQBManager.getInstance();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir = zrHandler.getRootDir();
			logger = zrHandler.getZRLogger();
			zrConfigurator = ConfigurationInterface.getInstance();
			commonUtil = IntegCommonUtil.getInstance();
			// Both parts are concatenated as they are, so the constant must carry its own leading
			// separator if one is needed.
			zrMEModuleXMLPath = serverDir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME;
			// Integer.parseInt throws NumberFormatException when the property is missing or not a
			// number.
			apiCallsCountLimit= Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));
		}
		return tableModeler;
		
	}
	/**
	 * Turns a JSON module description into TableDetails objects, hands them to AQBManager as a new
	 * module in the working XML, then records the module name in DONotificationModule. Each table
	 * needs either pkColumn, which marks a base table carrying the sync attributes, or
	 * parenttable, which marks a joined table. A table with neither aborts the whole call before
	 * anything is written.
	 */
	synchronized void addNewModule(JSONObject moduleJsonObj) throws Exception
	{
		// A non-default helpdesk leaves the model untouched.
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			  return;
		  }
		String serverdir = zrHandler.getRootDir();
		
			JSONObject jsonObject = moduleJsonObj;
			String moduleName = (String) jsonObject.get("name");
			JSONArray tables = (JSONArray) jsonObject.get("tables");
			// A missing or empty tables array writes nothing, and the module is not registered in
			// DONotificationModule either.
			if((tables != null) && (tables.length() > 0))
			{
				List<TableDetails> tableDetails=new ArrayList<TableDetails>(1);
				for(int i=0;i< tables.length(); i++)
				{
					TableDetails tableObj = new TableDetails();
					JSONObject table = (JSONObject)tables.get(i);
					tableObj.name = (String) table.get("name");
					if(tables.get(i) != null)
					{
						// Either key is enough; a table with neither throws and the module is not
						// added.
						if(! table.has("pkColumn") && !table.has("parenttable"))
						{
							logger.log(Level.INFO,"Mandatory parameters for a table are not passed====>>>"+tables.get(i));
							throw new Exception("Mandatory parameters for a table are not passed ===>>>"+tables.get(i));
						}
						// JSONObject.opt returns null for an absent key, so each optional
						// attribute below stays at its TableDetails default when the key is not
						// given.
						if(table.opt("pkColumn") != null)
						{
							tableObj.pkColumn = (String) table.get("pkColumn");
							if(table.opt("matchingcols") != null)
							{
								tableObj.matchingCols = (String) table.get("matchingcols");
							}
							if(table.opt("regularSyncCriteria") != null)
							{
								tableObj.regularSyncCriteria = (String) table.get("regularSyncCriteria");
							}
							if(table.opt("fullSyncCriteria") != null)
							{
								tableObj.fullSyncCriteria = (String) table.get("fullSyncCriteria");
							}
							if(table.get("description")!= null)
							{
								tableObj.description =(String) table.get("description");
							}
							if(table.opt("parentModule") != null)
							{
								tableObj.parentModule =(String) table.get("parentModule");
							}
							if(table.opt("createdTime") != null)
							{
								tableObj.createdTime =(String) table.get("createdTime");
							}
							if(table.opt("dependency") != null)
							{
								tableObj.dependency =(String) table.get("dependency");
							}
							if(table.opt("isTemplateTable") != null)
							{
								tableObj.isTemplateTable =(String) table.get("isTemplateTable");
							}
							if(table.opt("nonAppTables") != null)
							{
								tableObj.nonAppTables =(String) table.get("nonAppTables");
							}
							// Only the exact string "false" clears timeBound. A JSON boolean false
							// or any other value leaves the default, which getSyncQuery reads to
							// decide whether a full sync is bounded by date.
							if("false".equals(table.opt("timeBound")))
							{
								tableObj.timeBound =false;
							}
							if(table.opt("uniqueColumns") != null)
							{
								tableObj.uniqueColumns =(String) table.get("uniqueColumns");
							}
							// A custom query is taken only when both dialect variants are present.
							// The one matching the active DB server is used, and it is ignored if
							// it contains '*'. With no query, getSyncQuery later generates a
							// SELECT * from the model.
							if(table.opt("msquery")!= null && table.opt("pgquery")!= null )
							{
									String dbserver= ReportUtil.getInstance().getActiveDBServer();
									if(dbserver != null )
									{
									if(dbserver.equals("mssql") && table.opt("msquery").toString().indexOf('*') == -1)
									{
										tableObj.query =(String) table.get("msquery");
									}
									else if(dbserver.equals("postgres") && table.opt("pgquery").toString().indexOf('*') == -1)
									{
										tableObj.query =(String) table.get("pgquery");
									}
									}
							}
							if(table.opt("hugeDataDump") != null)
							{
								// Boolean.valueOf yields true only for "true" in any letter case;
								// any other text gives false.
								tableObj.hugeDataDump =Boolean.valueOf(table.get("hugeDataDump").toString());
							}
						}
						else if(table.opt("parenttable")!= null)
						{
							tableObj.parenttable = (String)table.get("parenttable");
							if(table.opt("joinwith") != null)
							{
								tableObj.joinwith = (String)table.get("joinwith");
							}
							if(table.opt("alias") != null)
							{
								tableObj.alias = (String)table.get("alias");
							}
						}
						// Columns are keyed by their name, so two entries with the same name leave
						// only the last one in the map.
						if(table.opt("columns") != null)
						{
							JSONArray columns = (JSONArray)table.get("columns");
							HashMap<String, ColumnDetails> columnList = new HashMap<String, ColumnDetails>();
							for(int c=0; c< columns.length(); c++)
							{
								JSONObject column = (JSONObject)columns.get(c);
								ColumnDetails colDetails = new ColumnDetails();
								// The alias and name keys are required, since JSONObject.get
								// throws when a key is absent. The alias is trimmed and passed
								// through replaceDoubleQuoteToSingleQuote before it is stored, and
								// removeColumn applies the same step when asked.
								String columAlias = ((String)column.get("alias")).trim();
								colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columAlias);
								colDetails.name = ((String)column.get("name")).trim();
								if(column.opt("hide") != null) {
									colDetails.hide=((String)column.get("hide")).trim();
								}
								if(column.opt("type") != null)
								{
									colDetails.type = ((String)column.get("type")).trim();
								}
								if(column.opt("replace") != null && column.opt("with") != null)
								{
									colDetails.replace = ((String)column.get("replace")).trim();
									colDetails.replaceWith = ((String)column.get("with")).trim();
								}
								// Only the string "true" sets isStatic; a JSON boolean true does
								// not equal the string and leaves it false.
								if(column.opt("isStatic")!= null && "true".equals(column.opt("isStatic")))
								{
									colDetails.isStatic =true;
								}
								if(column.opt("tempName")!= null)
								{
									colDetails.tempName =(String) column.get("tempName");
								}
								if(column.opt("lookup")!= null)
								{
									// getBoolean accepts a boolean or the strings "true" and
									// "false" and throws JSONException for anything else.
									colDetails.lookup =column.getBoolean("lookup");
								}
								if(column.opt("ignoreError")!= null)
								{
									colDetails.ignoreError =column.getBoolean("ignoreError");
								}
								columnList.put(colDetails.name,colDetails);
							}
							tableObj.columns=columnList;
						}
					tableDetails.add(tableObj);
					}
				}
				// Passes false as the fourth argument, while addNewTable passes true to the same
				// AQBManager method when adding a single child table.
				aqb.addNewModule(serverdir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME, moduleName,tableDetails,false,serverdir);
				// Registers the module only after the XML write has returned without an exception.
				addZRModuleInfo(moduleName);
			}
		
	
	}
	/**
	 * Throttles remote calls through a static counter shared by every caller. For example, with a
	 * limit of 100, calls 1 to 100 return at once. Call 101 logs, sleeps for 60 seconds, then
	 * resets the count to 0, so the next call counts as 1. The method is not synchronized.
	 */
	public void checkApiCallsCount() throws Exception
	{
		apiCallsCount++;
		if(apiCallsCount > apiCallsCountLimit)
		{
			logger.log(Level.INFO,"The api call count is "+apiCallsCount+". Putting it to sleep for a minute.");
			Thread.sleep(60*1000);
			apiCallsCount=0;
		}
		
	}
	/**
	 * Adds or renames columns on an existing remote table named after the module, using the
	 * COLUMNS array built by addingNewModuleInReports. An entry with TEMPNAME different from
	 * COLUMNNAME, compared ignoring case, is renamed from that name. An entry without TEMPNAME is
	 * added. An entry whose TEMPNAME equals its alias needs no call.
	 */
	void addColumnsInReports(String moduleName, JSONObject json) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			  return;
		  }
		ReportClient rc= ReportClientWrapper.getInstance().getReportClient();

		// The root user's email ID and the configured database name together address the remote
		// table.
		String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		
		checkApiCallsCount();
		String tableURI=rc.getURI(rootUserEmailId,zrConfigurator.getZRDatabaseName(), moduleName );
		JSONArray columnsList = (JSONArray)json.get("COLUMNS");
		// One config map serves every column. A lookup entry adds referred-table keys to it, and
		// the LOOKUP type replaces the column's own data type.
		HashMap config = new HashMap();
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
		for(int i=0;i< columnsList.length();i++)
		{
			JSONObject column = columnsList.getJSONObject(i);
			String columnAlias=(String) column.get("COLUMNNAME");
			String type =(String)column.get("DATATYPE");	
			String tempName = null;
			if(column.opt("TEMPNAME") != null)
			{
				tempName = (String)column.get("TEMPNAME");
			}
			if(column.opt("LOOKUPCOLUMN") != null)
			{
				JSONObject lookup =(JSONObject) column.get("LOOKUPCOLUMN");
				type="LOOKUP";
				// ABORT is sent as the conversion-error policy for lookup columns.
				String ifErrorOnConversion="ABORT";
				config.put("ZOHO_REFERREDTABLE",(String)lookup.get("TABLENAME"));
				config.put("ZOHO_REFERREDCOLUMN",(String)lookup.get("COLUMNNAME"));
				config.put("ZOHO_IFERRORONCONVERSION",ifErrorOnConversion);
			}
			try
			{
				// The counter advances for each column even when no remote call follows.
				checkApiCallsCount();
				if(tempName != null && !tempName.equalsIgnoreCase(columnAlias)){
				rc.renameColumn(tableURI, tempName, columnAlias, config);
				}
				else if(tempName == null)
				{
				rc.addColumn(tableURI, columnAlias, type, config);
				}
			}
			catch(ServerException se)
			{
				// These server codes mean the change is already in place, so the loop moves on to
				// the next column instead of failing.
				if(se.getErrorCode()==7128||se.getErrorCode()==7166 ||se.getErrorCode()==7107|| se.getErrorCode()==7105)//already exists
				{
					logger.log(Level.INFO,"column name already exists ========>"+columnAlias);
					continue;
				}
				else
				{
					String message="Exception in adding columns at Advanced analytics ";
					logger.log(Level.INFO,message,se);
					boolean ignoreError=false;
					// A column whose ignoreError is true lets the loop continue past any other
					// server error. Otherwise the ServerException is only logged and a plain
					// Exception carrying a generic message is thrown.
					if(column.opt("ignoreError") != null)
					{
						ignoreError = column.getBoolean("ignoreError");
					}
					if(!ignoreError)
					{
					throw new Exception(message);
				}
			}
		}
	}
}
	/**
	 * Adds columns to a table of a module that already exists in the model. An unknown module
	 * returns silently. It reads the same column keys as addNewModule, plus defaultVal and
	 * metaInfo, which only the exact string "false" can clear.
	 */
	synchronized void addColumns(String moduleName,String tableName,JSONArray columns) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			  return;
		  }
		  if(!isModuleExists(moduleName))
		  {
			  return;
		  }
		// Kept as a list, not a map, so duplicate names are passed on to AQBManager as given.
		List columnList = new ArrayList();
		for(int c=0; c< columns.length(); c++)
		{
			JSONObject column = (JSONObject)columns.get(c);
			ColumnDetails colDetails = new ColumnDetails();
			String columnAlias=((String)column.get("alias")).trim();
			colDetails.alias=commonUtil.replaceDoubleQuoteToSingleQuote(columnAlias);
			colDetails.name=((String)column.get("name")).trim();
			if(column.opt("type") != null)
			{
				colDetails.type=((String)column.get("type")).trim();
			}
			if(column.opt("replace") != null && column.opt("with") != null)
			{
				colDetails.replace=((String)column.get("replace")).trim();
				colDetails.replaceWith=((String)column.get("with")).trim();
			}
			if(column.opt("isStatic")!= null && "true".equals(column.opt("isStatic")))
			{
				colDetails.isStatic=true;
			}
			if(column.opt("tempName")!= null)
			{
				colDetails.tempName=(String) column.get("tempName");
			}
			if(column.opt("defaultVal")!= null && "false".equals(column.opt("defaultVal")))
			{
				colDetails.defaultVal=false;
			}
			if(column.opt("metaInfo")!= null && "false".equals(column.opt("metaInfo")))
			{
				colDetails.metaInfo=false;
			}
			if(column.opt("lookup")!= null)
			{
				colDetails.lookup = column.getBoolean("lookup");
			}
			if(column.opt("ignoreError")!= null)
			{
				colDetails.ignoreError =column.getBoolean("ignoreError");
			}
			columnList.add(colDetails);
		}
		aqb.addNewColumn(moduleName,tableName,columnList);
	}
	
	/**
	 * Removes one column, found by alias, from a table of an existing module. With
	 * replaceSpecialChars true, the alias goes through the same quote replacement applied when
	 * columns are stored, so a raw alias still matches the stored one.
	 */
	synchronized void removeColumn(String moduleName,String tableName,String alias, boolean replaceSpecialChars) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		if(!isModuleExists(moduleName))
		{
			return;
		}
		if(replaceSpecialChars){
		alias = commonUtil.replaceDoubleQuoteToSingleQuote(alias);
		}
		aqb.removeColumn(moduleName, tableName, alias.trim());
	}
	/**
	 * Removes the module from the working XML and then its DONotificationModule row. An unknown
	 * module changes nothing.
	 */
	synchronized void removeModule(String moduleName) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		String serverdir = zrHandler.getRootDir();
		String fileName = serverdir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME;
		if(isModuleExists(moduleName))
		{
			aqb.removeModule(fileName, moduleName,serverdir);
			removeZRModuleName(moduleName);
		}
	}
	
	/**
	 * Unlike removeModule, this does not first check that the module exists; the call goes
	 * straight to AQBManager.
	 */
	synchronized void removeTable(String moduleName,String tableName) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		aqb.removeTable(moduleName, tableName);
	}
	
	/**
	 * Adds one joined table entry, with no columns, to an existing module through AQBManager's
	 * addNewModule with the true flag. The JSON overload of addNewTable then adds the columns.
	 */
	synchronized void addNewTable(String moduleName,String tableName,String parentTable,String  tableAlias,String joinWithTable) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		String serverdir = zrHandler.getRootDir();
		TableDetails tableObj=new TableDetails();
		tableObj.name=tableName;
		tableObj.parenttable=parentTable;
		tableObj.alias=tableAlias;
		if(joinWithTable != null)
		{
			tableObj.joinwith=joinWithTable;
		}
		List<TableDetails> tableDetails=new ArrayList<TableDetails>(1);
		tableDetails.add(tableObj);
		
		aqb.addNewModule(serverdir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME, moduleName,tableDetails,true,serverdir);

	}
	/**
	 * Inserts a DONotificationModule row for the module only when a lookup by NAME finds none, so
	 * repeated adds of the same module leave a single row.
	 */
	void addZRModuleInfo(String moduleName) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		SelectQuery sq = new SelectQueryImpl(new Table("DONotificationModule"));
		Criteria criteria=new Criteria(Column.getColumn("DONotificationModule","NAME"),moduleName, 0);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("DONotificationModule","*"));
		DataObject daobCheck = zrHandler.getDataObject(sq);
		if(daobCheck.isEmpty()) {
			DataObject doab = zrHandler.constructDataObject();
		Row prow = new Row("DONotificationModule");
		prow.set("NAME", moduleName);
		doab.addRow(prow);
		zrHandler.addDataObject(doab);
		}
	}
	/**
	 * Deletes DONotificationModule rows matched by NAME; nothing else about the module is touched
	 * here.
	 */
	void removeZRModuleName(String moduleName) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		Criteria criteria=new Criteria(Column.getColumn("DONotificationModule","NAME"),moduleName, 0);
		zrHandler.deleteData(criteria);
	}
	/**
	 * Last step of startModeling: copies the temporary snapshot over the synced copy, so the next
	 * diff starts from what was just pushed. The copy happens only if a synced copy already
	 * exists. When it happens, the finally block deletes the temporary file whether or not the
	 * copy succeeded.
	 */
	public void copyZRMEModulesXMlFile() throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		File backupFile= new File(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);
		if(backupFile.exists())
		{
		try
		{
			// FileUtils.copyFile overwrites the destination. A failure is rethrown as a plain
			// Exception carrying a fixed message; the cause is only logged.
			FileUtils.copyFile(new File(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), new File(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
		}
		catch(Exception e)
		{
			String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy.xml";
			logger.log(Level.INFO,message,e);
			throw new Exception(message);
		}
		finally
		{
			File f= new File(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH);
			if(f.exists())
			{
				f.delete();
			}
		}
		}
	}
	/**
	 * Snapshots the working XML to the temporary path before a diff. startModeling,
	 * addingNewModuleInReports and the lookup checks then read this stable copy even if the
	 * working file changes meanwhile. A missing working file skips the copy.
	 */
	public void copyZRMEModulesXMlTempFile() throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		File backupFile= new File(serverDir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		if(backupFile.exists())
		{
		try
		{
			FileUtils.copyFile(new File(serverDir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME), new File(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
		}
		catch(Exception e)
		{
			String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy_temp.xml";
			logger.log(Level.INFO,message,e);
			throw new Exception(message);
		}
		}
	}
	/**
	 * Creates the remote table for a module new in this run. workModules maps each module to its
	 * tables, and each table to a map of column name to alias. All of the module's tables are
	 * flattened into one remote table named after the module. Types and lookup links are resolved
	 * per column, then the table is created, or columns are added for templates or tables that
	 * already exist. Finally the module is recorded in the SQL query XML and in
	 * DONotificationModule.
	 */
	void addingNewModuleInReports(String moduleName,ReportClient rc, HashMap workModules, HashMap config, String rootUserEmailId) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		logger.log(Level.INFO,"Adding module :"+moduleName+" in Working xml file");
		ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
		String pkcolumnAliasName=null;
		if(moduleObj != null)
		{
			Map<String, TableDetails> tableDetails= moduleObj.tableDetails;
			// The base table's otherDetails hold the module-level attributes: description, keys,
			// parentModule and isTemplateTable.
			Map mapPKColumn = (tableDetails.get(moduleObj.baseTable)).otherDetails;
			String description=(String) mapPKColumn.get("description");
			// uniqueColumns, when present, replaces pkColumn as the matching key recorded for the
			// module's import query.
			if(mapPKColumn.get("uniqueColumns")!= null)
			{
				pkcolumnAliasName = (String)mapPKColumn.get("uniqueColumns");
			}
			else
			{
				pkcolumnAliasName = (String)mapPKColumn.get("pkColumn");
			}
			String isTemplateTable = (String)mapPKColumn.get("isTemplateTable");
			JSONObject json = new JSONObject();
			HashMap newModule = (HashMap)workModules.get(moduleName);
			Iterator it = newModule.entrySet().iterator();
			JSONArray jsonArray=new JSONArray();
			// Becomes true as soon as the base table names a parentModule, and is then sent as
			// ZOHO_EXCLUDE_RESOURCE on table creation.
			boolean skipLicense=Boolean.FALSE;
			String referredModule=null;
			// Ensures the parent's primary key column gets its lookup entry only once, even if the
			// alias appears in several tables.
			Boolean mainPkColumnCreated= Boolean.FALSE;
			while (it.hasNext()) 
			{
		        Map.Entry pair = (Map.Entry)it.next();
		        String tableName = (String)pair.getKey();
		        HashMap columnMap = (HashMap)pair.getValue();
				// Reassigned on every table with the same values; the table name is always the
				// module name.
				json.put("TABLENAME", moduleName);
				json.put("TABLEDESCRIPTION", description);
				logger.log(Level.INFO,"Adding table Name in wokring xml file :"+tableName);
				Iterator it1 = columnMap.entrySet().iterator();
				while (it1.hasNext()) 
				{
					Map.Entry pair1 = (Map.Entry)it1.next();
					String columnName = (String)pair1.getKey();
					String columnAlias = (String)pair1.getValue();
					JSONObject colum= new JSONObject();
					colum.put("COLUMNNAME", columnAlias);
					logger.log(Level.INFO,"adding column "+columnName+" alias Name"+columnAlias);
					// Type resolution order: first the type declared in the module XML. Failing
					// that, the DB metadata of the table that getAcutalTableName finds in the
					// snapshot, otherwise of the current table. The result is then mapped by
					// getZRDataType, so an unmapped DB type leaves DATATYPE null.
					String type=aqb.getSDPDataType(moduleName, tableName, columnName);
					String hide=aqb.isColumnTypeHide(moduleName, tableName, columnName);
					String tempName=aqb.getColumnTemplateName(moduleName, tableName, columnName);
					colum.put("TEMPNAME", tempName);
					if(type==null)
					{
						logger.log(Level.INFO,"finding actual table Name module Name "+moduleName+" columnName "+columnName);
						
						String actualTableName = aqb.getAcutalTableName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH,moduleName,columnName);
						logger.log(Level.INFO,"actual Table Name"+actualTableName);
						if(actualTableName != null)
						{
							type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
						}
						else
						{
							type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
						}
						
					}
					if(type!=null)
					{
						type=getZRDataType(type);
					}
					logger.log(Level.INFO,"the "+columnName+" type is "+type);
					colum.put("DATATYPE", type);
					colum.put("DEFAULT", "null");
					colum.put("MANDATORY", "No");
					if(hide != null && hide.equalsIgnoreCase("yes")) {
						colum.put("ISHIDE", "true");
					}
					JSONObject lookup= new JSONObject();
					// With a parentModule, the column whose alias equals the parent's pkColumn
					// (ignoring case) becomes a NUMBER lookup into the parent module's table.
					if(mapPKColumn.get("parentModule") != null) {
						skipLicense=Boolean.TRUE;
						referredModule=(String) mapPKColumn.get("parentModule");
						String mainPKColumn = (String) mapPKColumn.get("pkColumn");
						if(mainPKColumn != null && !mainPkColumnCreated && mainPKColumn.equalsIgnoreCase(columnAlias))
						{
							colum.put("DATATYPE", "NUMBER");
							lookup.put("TABLENAME", referredModule);
							lookup.put("COLUMNNAME", columnAlias);
							colum.put("LOOKUPCOLUMN", lookup);
							mainPkColumnCreated=Boolean.TRUE;
						}
					}
					// referredModule carries over between columns. Once set, each column is tested
					// as a key of that module, and a miss clears it. When it is null,
					// getParentModuleName is asked whether the column alias belongs to some parent
					// module.
					Boolean isValidLookupColumn=Boolean.FALSE;
					if(referredModule != null)
					{
                      isValidLookupColumn= aqb.isModuleExistsForGivenPkColumn(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, referredModule, columnAlias);
					  if(!isValidLookupColumn){  //Not a lookup column
						referredModule=null;
					 }
				    }
					else {
						referredModule= aqb.getParentModuleName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, moduleName, columnAlias);
					}
					// A lookup is written only if AQBManager also confirms the column as a lookup.
					// referredModule is then cleared so the next column resolves its own parent.
					if(((referredModule != null) || isValidLookupColumn) && aqb.isLookUpColumn(moduleObj, columnName, columnAlias))
					{
						colum.put("DATATYPE", "NUMBER");
						lookup.put("TABLENAME", referredModule);
						lookup.put("COLUMNNAME", columnAlias);
						colum.put("LOOKUPCOLUMN", lookup);
						referredModule=null;
					}
					jsonArray.put(colum);
				}
			        
			}
			json.put("COLUMNS", jsonArray);
			json.put("SYSTEMTABLE", "true");
			logger.log(Level.INFO,"Table Creation Json String "+json.toString());
			checkApiCallsCount();
			// The URI addresses the database, not a table, because createTable names the table
			// inside the JSON.
			String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName()  );
			config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
			config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
			// Template tables already exist remotely, so the columns are added or renamed in place
			// rather than creating a table.
			if(isTemplateTable != null && "true".equalsIgnoreCase(isTemplateTable))
			{
				//Continue adding columns to the same table 
				addColumnsInReports(moduleName, json );
			}else
			{
				try
				{
					checkApiCallsCount();
					rc.createTable(uri, json.toString(), config);
				}
				catch(ServerException se)
				{
					// A table that already exists is treated as a template would be: its columns
					// are added.
					if(se.getErrorCode()==7111)//already exists
					{
						logger.log(Level.INFO,"Table is already exists , so adding columns ====>>>"+moduleName);
						addColumnsInReports(moduleName, json );
					}
					else 
					{
					  // This one server code is rethrown as IntegrationException 6005 so callers
					  // can tell it apart; other codes become a plain Exception.
					  if(se.getErrorCode() == 7005) {
						IntegrationException itr= new IntegrationException(6005);
						throw itr;
					  }
					  String message="Exception in creating table at zoho reports";
					logger.log(Level.INFO,message,se);
					throw new Exception(message);
					}
				}
				
			}
			// updateTableChangesInDatabaseSQLQueryXML adds a Query only when the module has none.
			// When matchingcols is set, that first call creates the entry and the second, with the
			// key alias, finds it already present.
			if(mapPKColumn.get("matchingcols") != null)
			{
				updateTableChangesInDatabaseSQLQueryXML(moduleName, (String)mapPKColumn.get("matchingcols"));
			}
			updateTableChangesInDatabaseSQLQueryXML(moduleName, pkcolumnAliasName);
			addZRModuleInfo(moduleName);
			
		}
	}

	/**
	 * Full schema sync. It first prunes model entries missing from the DB and, on a full sync,
	 * refreshes additional fields for every module. It then snapshots the working XML and, if that
	 * file changed since the last run, diffs the snapshot against the synced copy in two passes.
	 * The first pass walks synced modules to delete what vanished; the second walks working
	 * modules to create, add and rename. Any failure is logged and rethrown as
	 * IntegrationException 6006.
	 */
	public void startModeling(boolean isFullSync)throws Exception
	{
		try
		{
		// Runs before the helpdesk check; the methods it calls to remove entries check the
		// helpdesk themselves.
		removeInvalidSchema();
		
		if(isFullSync) {
			zrHandler.populateModuleAdditionalFields("AllModules");
		}
		
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		copyZRMEModulesXMlTempFile();
		// Each run starts the throttle count afresh, so a pause happens only after the configured
		// limit is passed within this run.
		TableModeler.apiCallsCount=0;
		// The timestamp comes from the working file, not the snapshot. It is recorded only after
		// the diff completes, so a failed run is retried on the next call.
		long time = commonUtil.getLastModifiedTime(serverDir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		// lastModifiedTime is 0 after startup, so the first run always diffs.
		if(isModuleXMLFileChanged(time))
		{
		logger.log(Level.INFO,"Inside taking the diff between zrmemodules.xml and zrmemodules_copy.xml file");
		// The snapshot plays the working side and the synced copy plays the old side of the
		// comparison.
		Document working = commonUtil.getAsXMLDoc(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH);
		Document copy = commonUtil.getAsXMLDoc(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);
		NodeList workList= working.getElementsByTagName("module");
		NodeList copyList= copy.getElementsByTagName("module");
		String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		ReportClient rc= ReportClientWrapper.getInstance().getReportClient();
		// As used below, each map goes from module name to a map keyed by table alias or name,
		// whose values map column name to alias.
		HashMap workModules=aqb.loadModulesMappings(workList, false);
		HashMap copyModules=aqb.loadModulesMappings(copyList,false);
		
		// Modules created in this run, so a module reached both as a dependency or parent and
		// through its own entry is created only once.
		List addedModuleList= new ArrayList();
		String uri;
		logger.log(Level.INFO,"comparing the copyxml file to working xml file, removing the removing the removed columns and modules at reports.zoho.com");
		// First pass: for every module in the synced copy, delete what the working copy no longer
		// has.
		for(int i=0; i< copyList.getLength();i++)
		{
			HashMap config = new HashMap();
			// ZOHO_DELETE_DEPEND_VIEW asks the server to drop views that depend on a deleted table
			// or column.
			config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
			config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			if(copyList.item(i).getAttributes().getNamedItem("name") != null)
			{
				String moduleName=copyList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				// A module gone from the working copy loses its remote view and its entry in the
				// SQL query XML.
				if(workModules.get(moduleName) == null)
				{
					logger.log(Level.INFO,"removing the table at reports.zoho.com , the table Name :"+moduleName);
					checkApiCallsCount();
					uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName()  );
					try {
					rc.deleteView(uri, moduleName, true, config);
					}
					catch(ServerException se)
					{
						// These codes mean the table is already gone remotely, so the query entry
						// is still removed.
						if(se.getErrorCode()==7138||se.getErrorCode()==7105)//already deleted table
						{
							logger.log(Level.INFO,"table already deleted Name :::"+moduleName);
						}else
						{
						String message="Exception in adding columns at Advanced Analytics";
						logger.log(Level.INFO,message,se);
						throw new Exception(message);
						}
					}
					removeTableChangesInDatabaseSQLQueryXML(moduleName);
				}
				else
				{
					logger.log(Level.INFO,"removing columns at reports.zoho.com, under the table "+moduleName);
					HashMap workTableMap = (HashMap)workModules.get(moduleName);
					HashMap copyTableMap=(HashMap)copyModules.get(moduleName);
					NodeList tables=copyList.item(i).getChildNodes();
					String tableURI;
					checkApiCallsCount();
					tableURI= rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(),moduleName);
					for(int j=0; j<tables.getLength() ;j++)
					{
						if(tables.item(j).getAttributes() != null && tables.item(j).getAttributes().getNamedItem("name") != null)
						{
							String tableName=tables.item(j).getAttributes().getNamedItem("name").getNodeValue();
							logger.log(Level.INFO,"finding the removed columns under the module "+moduleName+"table Name "+tableName);
							// The alias, when present, is the table key, matching how the module
							// maps key their tables.
							if(tables.item(j).getAttributes().getNamedItem("alias") != null)
							{
							tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							// A table dropped from the module takes all its synced column aliases
							// off the remote table.
							if(workTableMap.get(tableName) == null)
							{
								logger.log(Level.INFO,"removing the all columns under the module "+moduleName+" under table "+tableName+" as the table is removed in working xml file");
								HashMap copyColumnMap=(HashMap)copyTableMap.get(tableName);
								Iterator it = copyColumnMap.entrySet().iterator();
								while(it.hasNext())
								{
									Map.Entry pair = (Map.Entry)it.next();
									String columnAlias = (String)pair.getValue();
									checkApiCallsCount();
									try
									{
									rc.deleteColumn(tableURI, columnAlias, config);
									}
									catch(ServerException se)
									{
										if(se.getErrorCode()==7128||se.getErrorCode()==7166 ||se.getErrorCode()==7107|| se.getErrorCode()==7105)//column already deleted
										{
											logger.log(Level.INFO,"column already deleted Name :::"+columnAlias+" table Name ::"+tableName);
									    }
										else
										{
										String message="Exception in adding columns at Advanced Analytics";
										logger.log(Level.INFO,message,se);
										throw new Exception(message);
										}
									}
								}
							}
							else
							{
								HashMap workColumnMap=(HashMap)workTableMap.get(tableName);
								NodeList columns=tables.item(j).getChildNodes();
								for(int k=0; k < columns.getLength(); k++)
								{
									if(columns.item(k).getAttributes() != null)
									{
										boolean isStatic=false;
										// Static columns are never deleted remotely, even when the
										// working copy drops them.
										if(columns.item(k).getAttributes().getNamedItem("isStatic")!= null && "true".equals((columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())) )
										{
											isStatic = true;
										}
										if(!isStatic)
										{
										String columnName=columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
										String aliasName=columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
										// Columns are compared by name, so a column that only
										// changed its alias is not deleted here; the second pass
										// renames it.
										if(workColumnMap.get(columnName) == null)
										{
											// The current model is checked too. A column that is
											// static there under the same alias is kept even
											// though the synced copy did not mark it static.
											ColumnDetails currentColumn=(ColumnDetails)aqb.getModuleDetails(moduleName).tableDetails.get(tableName).columns.get(aliasName);
											if(currentColumn == null || !(currentColumn.isStatic)){
											logger.log(Level.INFO,"removing the column alias"+aliasName+" under the module"+moduleName+" under table Name"+tableName);
											checkApiCallsCount();
											try
											{
											rc.deleteColumn(tableURI, aliasName, config);
											}
											catch(ServerException se)
											{
												// Only this code is tolerated on column deletion
												// here; any other server error stops the run.
												if(se.getErrorCode()==7107)//column already deleted
												{
													logger.log(Level.INFO,"column already deleted Name :::"+aliasName+" table Name ::"+tableName);
											    }
												else
												{
												String message="Exception in adding columns at Advanced Analytics";
												logger.log(Level.INFO,message,se);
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
		// Second pass: for every module in the working copy, create new modules, add new tables
		// and columns, and rename changed aliases.
		for(int i=0; i< workList.getLength();i++)
		{
			HashMap config = new HashMap();
			config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
			if(workList.item(i).getAttributes().getNamedItem("name") != null)
			{
				String moduleName=workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				// A module absent from the synced copy is created whole, once.
				if(copyModules.get(moduleName) == null)
				{
					if(!addedModuleList.contains(moduleName))
					{
					addingNewModuleInReports(moduleName, rc ,workModules, config, rootUserEmailId);
					addedModuleList.add(moduleName);
					}
				}
				else
				{
					logger.log(Level.INFO,      " Inside comparing the ss the module name vvis already exists in zrmemodules.xml file, Module Name :"+moduleName);
					HashMap copyTableMap =(HashMap)copyModules.get(moduleName);
					HashMap workTableMap = (HashMap)workModules.get(moduleName);
					NodeList tables = workList.item(i).getChildNodes();
					String tableURI;
					checkApiCallsCount();
					tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(),moduleName);
					for(int j=0; j<tables.getLength() ;j++)
					{
						if(tables.item(j).getAttributes() != null && tables.item(j).getAttributes().getNamedItem("name") != null)
						{
							String tableName=tables.item(j).getAttributes().getNamedItem("name").getNodeValue();
							if(tables.item(j).getAttributes().getNamedItem("alias") != null)
							{
							tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							// For a module that already exists, the modules it depends on and a
							// parent module new in this run are created first, so lookup columns
							// added below can refer to them.
							ModuleDetails moduleOBj = aqb.getModuleDetails(moduleName);
							Map<String, TableDetails> moduleTable= moduleOBj.tableDetails;
							String referredModuleConstant=null;
							if(moduleTable != null && moduleTable.get(moduleOBj.baseTable) != null)
							{
							  Map mapPKColumn = (moduleTable.get(moduleOBj.baseTable)).otherDetails;
							  if(mapPKColumn.get("dependency") != null) 
					    	  {
						  	   String dependancyString= (String) mapPKColumn.get("dependency");
						       // dependency is a comma-separated list of module names; each one
						       // not yet synced or created is created now.
						       StringTokenizer st1= new StringTokenizer(dependancyString,",");
						       while (st1.hasMoreTokens()) {
							   String mName = st1.nextToken();
							   if(copyModules.get(mName)==null && !addedModuleList.contains(mName))
							   {
								   addingNewModuleInReports(mName, rc ,workModules, config, rootUserEmailId);
								   addedModuleList.add(mName);
							   }
					      	   }
					    	  }
							  if(mapPKColumn.get("parentModule") != null && copyModules.get(mapPKColumn.get("parentModule"))==null)
							  {
								 String mName= (String)mapPKColumn.get("parentModule");
								 // Set only when the parent is new in this run; it seeds the
								 // lookup check for the first column of each table below.
								 referredModuleConstant = mName;
								 if(!addedModuleList.contains(mName))
								  {
									addingNewModuleInReports(mName, rc ,workModules, config, rootUserEmailId);
									addedModuleList.add(mName);
								  }
							  }
							}
							// A table new to an existing module has every column added to the
							// remote table.
							if(copyTableMap.get(tableName)==null)
							{
								logger.log(Level.INFO,"table name "+tableName+"is not exists,So adding with associated columns");
								HashMap workColumnMap=(HashMap)workTableMap.get(tableName);
								MetaDataUtil.getTableDefinitionByName(tableName);
								TableDetails tableDetailsObj=moduleTable.get(tableName);
								if(workColumnMap != null)
								{
									
									String referredModule=referredModuleConstant;
									Iterator it = workColumnMap.entrySet().iterator();
									while (it.hasNext()) 
									{
								        Map.Entry pair = (Map.Entry)it.next();
								        String columnName = (String)pair.getKey();
								        String columnAlias = (String)pair.getValue();
								        // The model's ColumnDetails, found by alias, supplies the
								        // lookup and ignoreError flags for the column.
								        ColumnDetails columnObj=(ColumnDetails)tableDetailsObj.columns.get(columnAlias);
								        logger.log(Level.INFO," column Name"+columnName);
								        String type = aqb.getSDPDataType(moduleName, tableName, columnName);
								        if(type==null)
										{
											String actualTableName = aqb.getAcutalTableName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH,moduleName,columnName);
											if(actualTableName != null)
											{
												type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
											}
											else
											{
											type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
											}
										}
								        if(type!=null)
								        {
								        	type=getZRDataType(type);
								        }
									   
							        	Boolean isValidLookupColumn=Boolean.FALSE;
							        	if(referredModule!=null)
							        	{
							        	isValidLookupColumn=aqb.isModuleExistsForGivenPkColumn(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, referredModule, columnAlias);
							        	if(!isValidLookupColumn){  //Not a lookup column
							        			referredModule=null;
							        	}
							        	}else {
							        		referredModule = aqb.getParentModuleName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, moduleName, columnAlias);
							        	}
							        	       	
								        // A column becomes LOOKUP only if its model entry allows
								        // lookups and a referred module was found; referredModule
								        // is then cleared for the next column.
								        if( ( (referredModule != null) ||isValidLookupColumn) && (columnObj.lookup))
								        {
								        	type="LOOKUP";
								    		String ifErrorOnConversion="ABORT";
								    		config.put("ZOHO_REFERREDTABLE", referredModule);
								    		config.put("ZOHO_REFERREDCOLUMN", columnAlias);
								    		config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
								    		referredModule=null;
								    	 }
								        logger.log(Level.INFO,"column Type"+type);
										try{
											checkApiCallsCount();
											rc.addColumn(tableURI, columnAlias,type,config);
										}
										catch(ServerException se)
										{
											// Only this code counts as the column already existing
											// here; other errors throw unless the column sets
											// ignoreError.
											if(se.getErrorCode()==7128)//already exists
											{
												logger.log(Level.INFO,"Column already exists columnAlias "+columnAlias+" config "+config);
												continue;
											}
											else
											{
											String message="Exception in adding columns at Analytics";
											logger.log(Level.INFO,message,se);
											if(!columnObj.ignoreError){
											throw new Exception(message);
											}
											}
										}
								     }
								}
							}
							else
							{
								// For a table in both copies, each non-static column in the
								// working XML is compared with the synced column map by name.
								logger.log(Level.INFO,"the "+tableName + " is already exists , so comparing columns");
								HashMap copyColumnMap=(HashMap)copyTableMap.get(tableName);
								NodeList columns=tables.item(j).getChildNodes();
								String referredModule=referredModuleConstant;
								for(int k=0; k < columns.getLength(); k++)
								{
									if(columns.item(k).getAttributes() != null)
									{
										boolean isStatic=false;
										if(columns.item(k).getAttributes().getNamedItem("isStatic")!= null && "true".equals((columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())) )
										{
											isStatic = true;
										}
										if(!isStatic)
										{
										String columnName=columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
										String aliasName=columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
										// Read from the XML attributes: lookup defaults to true
										// and ignoreError to false when the attribute is absent.
										Boolean columnLookup = true;
										Boolean ignoreError =false;
										if(columns.item(k).getAttributes().getNamedItem("lookup")!= null)
										{
											columnLookup=Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("lookup").getNodeValue());
										}
										if(columns.item(k).getAttributes().getNamedItem("ignoreError")!= null)
										{
											ignoreError =Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("ignoreError").getNodeValue());
										}
										// A column name missing from the synced copy is added with
										// its resolved type, or as LOOKUP.
										if(copyColumnMap.get(columnName)==null)
										{
											logger.log(Level.INFO,"adding columns name "+columnName);
											MetaDataUtil.getTableDefinitionByName(tableName);
											String type=aqb.getSDPDataType(moduleName, tableName, columnName);
											if(type==null)
											{
												String actualTableName = aqb.getAcutalTableName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH,moduleName,columnName);
												if(actualTableName != null)
												{
													type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
												}
												else
												{
												type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
												}
											}
							            	if(type!=null)
							            	{
							            		type=getZRDataType(type);
							            	}
							            	
							            	Boolean isValidLookupColumn=Boolean.FALSE;
							            	if(referredModule!=null)
							            	{
							            	isValidLookupColumn=aqb.isModuleExistsForGivenPkColumn(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, referredModule, aliasName);
							            	if(!isValidLookupColumn){  //Not a lookup column
							            		referredModule=null;
							            	}
							            	}else {
							            		referredModule = aqb.getParentModuleName(serverDir+ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH, moduleName, aliasName);
							            	}
							            	            	
									        if( ( (referredModule != null) ||isValidLookupColumn) && (columnLookup))
									        {
									        	type="LOOKUP";
									    		String ifErrorOnConversion="ABORT";
									    		config.put("ZOHO_REFERREDTABLE", referredModule);
									    		config.put("ZOHO_REFERREDCOLUMN", aliasName);
									    		config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
									    		referredModule=null;
									    	 }
							            	logger.log(Level.INFO,"type "+type+"adding columns name "+columnName);
											try
											{
												checkApiCallsCount();
											    rc.addColumn(tableURI, aliasName,type,config);
											}
											catch(ServerException se)
											{
												if(se.getErrorCode()==7128)//already columns exists
												{
													logger.log(Level.INFO,"column Name already exists ====>>"+aliasName);
												}
												else
												{
												String message="Exception in adding columns at reports.zoho.com";
												logger.log(Level.INFO,message,se);
												if(!ignoreError){
													throw new Exception(message);
													}
												}
											}
										}
										else if(copyColumnMap.get(columnName)!=null && !copyColumnMap.get(columnName).equals(aliasName))
										{
											logger.log(Level.INFO,"renaming the column alias name finding old name and new name for the column :"+columnName);
											TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
											tableObj.getColumnType(columnName);
											String oldName = (String)copyColumnMap.get(columnName);
											logger.log(Level.INFO,"renaming the column alias name old Name "+oldName+" new Name "+aliasName);
											config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
											config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
											checkApiCallsCount();
											try
											{
											rc.renameColumn(tableURI, oldName, aliasName,config);
											}
											catch(ServerException se)
											{
												// These codes are logged and skipped: the old column
												// is treated as no longer present.
												if(se.getErrorCode()==7128||se.getErrorCode()==7166 ||se.getErrorCode()==7107|| se.getErrorCode()==7105)//already deleted / No such column exists 
												{
													logger.log(Level.INFO,"column already deleted Name :::"+aliasName+" table Name ::"+tableName);
											    }
												else
												{
												String message="Exception in renaming columns at Advanced Analytics";
												logger.log(Level.INFO,message,se);
												if(!ignoreError){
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
		// Reached both after a diff and when the file was unchanged. The timestamp is recorded,
		// then the snapshot is promoted to the synced copy.
		resetZRModulesXMLLastModifiedTime(time);
		copyZRMEModulesXMlFile();
		}catch(Exception ex)
		{
			// The original exception is only logged and printed; callers see a fixed
			// IntegrationException code.
			logger.log(Level.INFO,"Exception in comparing xml files ",ex);
			ex.printStackTrace();				
			throw new IntegrationException(6006);
		}
	}
   /**
    * Prunes the model of entries the database cannot back. It checks only modules registered in
    * DONotificationModule. A module goes if its base table is missing, a table goes if the DB
    * lacks it, and a column goes if the DB lacks it or its type does not map. Duplicate modules
    * and duplicate columns are also removed. currentEntity tracks the module, table and column
    * being checked so the error log shows where processing stopped.
    */
   public void removeInvalidSchema() throws Exception 
   {
	HashMap currentEntity=new HashMap();
	try 
	{
		HashMap modules=new HashMap();
		List moduleList = AQBManager.getInstance().getModuleList();
		Iterator moduleNames = moduleList.iterator();
		HashMap zrmemodules = getZRIntegModules();
		while(moduleNames.hasNext())
		{
			String moduleName = moduleNames.next().toString();
			currentEntity.clear();
			currentEntity.put("module", moduleName);
			// Modules that exist only in the XML model, with no DONotificationModule row, are not
			// checked.
			if(zrmemodules.containsKey(moduleName)) {
				ModuleDetails moduleObject = AQBManager.getInstance().getModuleDetails(moduleName);
				if(MetaDataUtil.getTableDefinitionByName(moduleObject.baseTable)==null) 
                {
					removeModule(moduleName);
					logger.log(Level.SEVERE,"Removing module:"+moduleName+" since it's base table is not present in db.");
					continue;
				}
			   TableDetails baseTableObject = moduleObject.tableDetails.get(moduleObject.baseTable);	
				// Only non-template modules are checked for a shared base table. If modules A and
				// B both use base table X, A is recorded first; when B arrives, A is removed and B
				// takes its place.
				if(baseTableObject.isTemplateTable==null||"false".equals(baseTableObject.isTemplateTable))
	 			{
					if(modules.containsKey(moduleObject.baseTable))
					{
						removeModule(modules.get(moduleObject.baseTable).toString());
						logger.log(Level.SEVERE,"Removing module:"+modules.get(moduleObject.baseTable).toString()+" since it is duplicated.");
					}
					modules.put(moduleObject.baseTable, moduleName);
	 			
				}
				// The loop walks a copy of the table map, so removeTable calls made inside it do
				// not alter the collection being iterated.
				LinkedHashMap tablesMap = new LinkedHashMap(moduleObject.tableDetails);
				Iterator tableItr=tablesMap.values().iterator();
				while(tableItr.hasNext())
				{
					TableDetails tableObj =(TableDetails)tableItr.next();
					String tableName = tableObj.name.toString();
					currentEntity.put("table", tableName);
					TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
					if(tableDefinition==null)
					{
						removeTable(moduleName, tableName);
						logger.log(Level.SEVERE,"Removing table:"+tableName+" since it is not present in db.");
						continue;
						}
					HashMap tableColumns=new HashMap();
					if(tableObj.columns != null)
					{
					LinkedHashMap columnsMap = new LinkedHashMap(tableObj.columns);
					Iterator columnItr=columnsMap.values().iterator();
					while(columnItr.hasNext())
					{
						ColumnDetails colObj =(ColumnDetails) columnItr.next();
						String colName= colObj.name;
						String colAlias=colObj.alias;
						boolean metaInfo=colObj.metaInfo;
						currentEntity.put("columnName", colName );
						currentEntity.put("columnAlias", colAlias );
						String type=null;
						// Missing columns skip the type lookup; getZRDataType(null) returns null,
						// so they fall into the removal branch below.
						boolean tableHasColumn = tableDefinition.hasColumn(colName);
						if(tableHasColumn)
						{
						  type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(colName).getDataType();
						}
						if(!tableHasColumn || getZRDataType(type)==null )
						{
							// Columns whose metaInfo is false are only logged, never removed.
							if(metaInfo)
							{
							removeColumn(moduleName, tableName, colAlias==null?colName:colAlias,false);
							}
							logger.log(Level.SEVERE,"Removing column:'"+tableName+"."+colName+"' since it is not present in db");
							continue;
						}
						else if(tableColumns.containsKey(colName))
						{
							// On a repeated column name, the alias kept earlier is removed and the
							// newer alias replaces it in tableColumns.
							removeColumn(moduleName, tableName,tableColumns.get(colName).toString(),false);
							logger.log(Level.SEVERE,"Removing column:'"+colName+"' with alias name '"+tableColumns.get(colName).toString()+"' since it is duplicated");
						}
						// Records the alias, or the name when the column has no alias, as the one
						// currently kept for this column name.
						tableColumns.put(colName, colAlias==null?colName:colAlias);
					}
						
				}
			
			}
				
		}
		}
	}catch(Exception e) 
	{
		logger.log(Level.SEVERE,"Error occurred while processing-"+currentEntity);
		throw e;
	}
}
	/**
	 * Appends a Query element for the module to the SQL queries XML, but only when no Query has
	 * the same tablename (ignoring case) and DONotificationModule holds an ID for the module. The
	 * file is rewritten in every case.
	 */
	void updateTableChangesInDatabaseSQLQueryXML(String moduleName,String matchcols) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		String fileName= serverDir+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH;
		logger.log(Level.INFO," Inside updating the module details in database_sql_queries.xml file , Module Name:"+moduleName+" matchcols : "+matchcols);
		HashMap modules = getZRIntegModules();
		Long moduleID=(Long)modules.get(moduleName);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		Node queries = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList= doc.getElementsByTagName("Query");
		boolean isAvailable=Boolean.FALSE;
		for(int i=0; i< nodeList.getLength(); i++)
		{
			String xmlModuleName=nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if(xmlModuleName.equalsIgnoreCase(moduleName)){
				isAvailable=Boolean.TRUE;
				break;
			}
		}
		if(!isAvailable && moduleID != null)
		{
			Element query   = doc.createElement("Query");
			checkApiCallsCount();
			query.setAttribute("dbname", zrConfigurator.getZRDatabaseName());
			query.setAttribute("id", moduleID.toString());
			// TRUNCATEADD is written as the import type; matchcols becomes the matching columns.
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
	 * Removes every Query element whose tablename equals the module name, ignoring case, then
	 * rewrites the file.
	 */
	void removeTableChangesInDatabaseSQLQueryXML(String moduleName) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		String fileName= serverDir+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH;
		logger.log(Level.INFO,"removing the module query in database_sql_queries.xml file , module Name"+moduleName);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		Node queries = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList= doc.getElementsByTagName("Query");
		// The node list from getElementsByTagName is live, so walking from the end keeps the
		// indexes still to visit valid as nodes are removed.
		for(int i=nodeList.getLength()-1; i>=0; i--)
		{
			String xmlModuleName=nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if(xmlModuleName.equalsIgnoreCase(moduleName)){
				queries.removeChild(doc.getElementsByTagName("Query").item(i));
			}
		}
		commonUtil.WriteIntoXMLFile(doc, fileName);	
	}
	/**
	 * Maps each registered module to its createdTime attribute from the model. Modules without
	 * that attribute are left out, and a non-default helpdesk gets an empty map.
	 */
	public HashMap getSyncTimeModuleList() throws Exception
	{
		HashMap moduleMap= new HashMap();
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return moduleMap;
		}
		HashMap modules = getZRIntegModules();
		Set s=modules.entrySet();
		 Iterator i = s.iterator();
		 while(i.hasNext())
		 {
			 Map.Entry map = (Map.Entry)i.next();
			 String moduleName= (String)map.getKey();
			 String value = aqb.getValueOfAttribute(moduleName,"createdTime");
			 if(value != null)
			 {
				 moduleMap.put(moduleName, value);
			 }
		 }
		 return moduleMap;
	}
	/**
	 * Maps a DB type or field label to a remote column type, ignoring case. For example,
	 * "Date/Time Field" gives DATE and "integer" gives NUMBER. Null or unlisted types return null,
	 * which callers treat as unsupported.
	 */
	public String getZRDataType(String type) throws Exception
	{
		String returnType=null;
		if("CHAR".equalsIgnoreCase(type)||"Single Line".equalsIgnoreCase(type)||"Pick List".equalsIgnoreCase(type)||"Multi Line".equalsIgnoreCase(type) || "Multi Line Text".equalsIgnoreCase(type))
		{
			returnType="MULTI_LINE";
		}
		else if("BIGINT".equalsIgnoreCase(type)||"Numeric Field".equalsIgnoreCase(type)||"integer".equalsIgnoreCase(type)||"Numeric".equalsIgnoreCase(type))
		{
			returnType="NUMBER";
		}
		else if("Date".equalsIgnoreCase(type)||"Date/Time Field".equalsIgnoreCase(type)||"Date/Time".equalsIgnoreCase(type))
		{
			returnType="DATE";
		}
		else if("DOUBLE".equalsIgnoreCase(type)||"Decimal".equalsIgnoreCase(type)||"Decimal Field".equalsIgnoreCase(type))
		{
			returnType="DECIMAL_NUMBER";
		}
		else if("BOOLEAN".equalsIgnoreCase(type))
		{
			returnType="BOOLEAN";
		}
		return returnType;
		
	}
	/**
	 * Returns the DONotificationModule rows from the cache, loading and caching them on a miss.
	 * The table name list passed with the entry ties the cache entry to that table. If any cache
	 * step fails, the rows are read straight from the DB without caching. A non-default helpdesk
	 * gets null.
	 */
	private static DataObject getZRInetgDO() throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("DONotificationModule");
		DataObject notificationModules = null;
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return notificationModules;
		}
		try {
			notificationModules = (DataObject)(CacheManager.getCacheRepository().getFromCache(NOTIFICATION_MODULES)); 
			if(notificationModules == null) { 
				notificationModules = DataAccessUtil.getInstance().get("DONotificationModule",(Criteria) null); 
				CacheManager.getCacheRepository().addToCache(NOTIFICATION_MODULES,notificationModules,tableName);
			}
		}catch(Exception ex) { 
			notificationModules = DataAccessUtil.getInstance().get("DONotificationModule",(Criteria) null); 
		}
		return notificationModules;
	}
	 public HashMap getZRIntegModulesKeyWithModuleID() throws Exception
	{
		// getZRInetgDO runs first, but the helpdesk check below returns before its possibly null
		// result is used.
		DataObject zrDataObj = getZRInetgDO();
		HashMap newModuels = new HashMap();
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return newModuels;
		}
		Iterator md = zrDataObj.getRows("DONotificationModule");
		while(md.hasNext())
		{
			Row row= (Row)md.next();
			// Keyed by MODULEID with NAME as the value, the reverse of getZRIntegModules.
			newModuels.put(row.get("MODULEID"), row.get("NAME"));
		}
		return newModuels;
	}
	
	static HashMap getZRIntegModules() throws Exception {
		DataObject zrDataObj = getZRInetgDO();
		HashMap newModuels = new HashMap();
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return newModuels;
		}
		Iterator md = zrDataObj.getRows("DONotificationModule");
		while(md.hasNext()) {
			Row row= (Row)md.next();
			// Keyed by NAME with MODULEID as the value; updateTableChangesInDatabaseSQLQueryXML
			// reads the ID from here.
			newModuels.put(row.get("NAME"), row.get("MODULEID"));
		}
		return newModuels;
	}
	/**
	 * A module counts as disabled when the framework says so, or when its DONotificationModule row
	 * has ISENABLED false. A module with no row counts as enabled.
	 */
	static Boolean isModuleEnabled(String moduleName) throws Exception {
		if(!ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName)) {
			return false;
		}
		DataObject zrDataObj = getZRInetgDO();
		Criteria criteria=new Criteria(Column.getColumn("DONotificationModule", "NAME"),moduleName,2);
		Row row = zrDataObj.getRow("DONotificationModule",criteria);
		if(row != null) {
			return (Boolean)row.get("ISENABLED");
		}
		return true;
		
	}
	/**
	 * Turns quoted boolean literals into SQL string literals, so "true" and "false" in double
	 * quotes become 'true' and 'false' in single quotes.
	 */
	String removeDoubleQuotesforVirutalColumns(String query) throws Exception
	{
		query = query.replace("\"false\"", "'false'");
		query = query.replace("\"true\"", "'true'");
		return query;
	}
	/**
	 * Builds the SQL to re-sync specific records. The base SELECT comes from the stored "query"
	 * attribute or is generated for all fields. Then regularSyncCriteria and the primary key list
	 * are appended, plus null checks that exclude disabled modules, CASE replacements and the
	 * helpdesk criteria. For a criteria of "T.ID in" and a null pkList, the filter reads " where
	 * T.ID in (0)".
	 */
	public String getRegularSyncQuery(String moduleName,Vector pkList) throws Exception
	{
		String query=null;
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return null;
		}
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if(module != null)
		{
			Map<String, TableDetails> tableDetails= module.tableDetails;
			Map map = (tableDetails.get(module.baseTable)).otherDetails;
			String criteria = (String ) map.get("regularSyncCriteria");
			String dependency = (String ) map.get("dependency");
			String parentModule = (String)map.get("parentModule");
			String rawQuery=null;
			// This reads the query from the base table's otherDetails map, whereas getSyncQuery
			// reads the TableDetails query field.
			if(map.get("query") != null)
			{
				query=(String)map.get("query");
			}
			else
			{
			QueryGenerator q = new QueryGenerator(moduleName);
			String[] ary={"*"};
			q.addFields(ary);
			SelectQuery sql = q.getSelectQuery();
			query=RelationalAPI.getInstance().getSelectSQL(sql);
			query=removeDoubleQuotesforVirutalColumns(query);
		    }
			String ignoreCriteria=null;
			// If the module itself is disabled, only its own base key must be null. Otherwise each
			// disabled dependency and a disabled parent add "<key> is null" terms joined by " and
			// ".
			if(!isModuleEnabled(moduleName))
			{
				ignoreCriteria=aqb.getBaseTabeAndPkColumn(moduleName)+" is null";
			}
			else {
			    if( dependency != null) {
			    	StringTokenizer st1= new StringTokenizer(dependency,",");
			    	while (st1.hasMoreTokens()) {
			           String mName= st1.nextToken();
			           if(!isModuleEnabled(mName)){
			        	   if(ignoreCriteria == null)
			        	   {
			        		   ignoreCriteria=aqb.getBaseTabeAndPkColumn(mName)+" is null";	
			        	   }
			        	   else
			        	   {
			        		   ignoreCriteria=ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(mName)+" is null";	
			        	   }
			           }
			     	}
			    }
			  if( parentModule != null && !isModuleEnabled(parentModule)){
				  if(ignoreCriteria == null)
	        	   {
	        		   ignoreCriteria=aqb.getBaseTabeAndPkColumn(parentModule)+" is null";	
	        	   }
	        	   else
	        	   {
	        		   ignoreCriteria=ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(parentModule)+" is null";	
	        	   }
			  }
			  
			}
			String pk=null;
			if(pkList != null)
			{
				// The Vector's text form goes through replaceParentheses before being appended
				// after the criteria.
				pk = commonUtil.replaceParentheses(pkList.toString());
			}
			else
			{
				pk="(0)";
			}
			query =query+" where "+criteria+" "+pk;
			if(ignoreCriteria != null)
			{
				query =query+" and "+ignoreCriteria;
			}
			// Each column reference is swapped, at its first occurrence only, for its CASE
			// expression.
			Map<String, String> selectCasePairs = getselectCasePairs(tableDetails);
			if(selectCasePairs != null) {
				for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()){
					query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
				}
			}
			// The helpdesk criteria are applied last, to the fully built query.
			query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
		}
		return query;
	 }
	
	 /**
	  * Builds, for every column with replace and with values, a map from its column reference to a
	  * CASE expression, in both plain and double-quoted forms. For table alias st, column NAME,
	  * replace "null,N/A" and with "Unknown", the plain key st.NAME maps to: (select case when
	  * st.NAME is null or st.NAME='N/A' then 'Unknown' else st.NAME end). Returns null only when
	  * tables is null.
	  */
	 public HashMap getselectCasePairs (Map<String, TableDetails> tables){
			if(tables != null) {
				HashMap<String, String> selectCaseMap = new HashMap<>();
				for (Map.Entry<String, TableDetails> table : tables.entrySet()){
					String tableName = table.getValue().alias;
					// Falls back to the table name when the alias is null or empty, so the keys
					// match how the generated query names the table.
					if(tableName == null || "".equals(tableName)){
						tableName = table.getValue().name;
					}
					String tableAlias = table.getValue().alias;
					Map<String, ColumnDetails> columns = table.getValue().columns;
					if(columns != null) {
						String columnName, value, msvalue, replaceWith, replace[];
						String key, mskey;
						for(Map.Entry<String, ColumnDetails> column : columns.entrySet()){
							ColumnDetails columnDetail = column.getValue();
							if(columnDetail.replace != null && columnDetail.replaceWith != null) {
								columnName = columnDetail.name;
								replace = columnDetail.replace.split(",");
								replaceWith = columnDetail.replaceWith;
								key = tableName +"."+ columnName;
								mskey = "\"" + tableName + "\".\"" + columnName + "\"";
								value = "(select case when " + key;
		 						msvalue = "(select case when " + mskey;
		 						for(int index = 0; index < replace.length; index++){
		 							// The literal "null" becomes an IS NULL test; any other value
		 							// becomes an equality against a quoted string.
		 							if("null".equals(replace[index])){
		 								replace[index] = " is " + replace[index];
		 							} else {
		 								replace[index] = "='" + replace[index] + "'";
		 							}
		 							if(index == 0){
		 								value += replace[index];
		 								msvalue += replace[index];
		 							} else {
		 								value += (" or " + key + replace[index]);
		 								msvalue += (" or " + mskey + replace[index]);
		 							}
		 						}
		 						// A with value of "null" stays an unquoted SQL NULL; anything else
		 						// is quoted.
		 						if(!("null".equals(replaceWith))){
		 							replaceWith = "'" + replaceWith + "'";
		 						}
		 						value += (" then " + replaceWith + " else " + key + " end)");
		 						msvalue += (" then " + replaceWith + " else " + mskey + " end)");
		 						selectCaseMap.put(key, value);
		 						selectCaseMap.put(mskey, msvalue);
							}
						}
					}
				}
				return selectCaseMap;
			}
			return null;
		}
	 
	/**
	 * Builds the SQL for a full or incremental sync from a date. The base SELECT is the stored
	 * TableDetails query or a generated SELECT *. The same disabled-module null checks, CASE
	 * replacements and helpdesk criteria as getRegularSyncQuery are applied.
	 */
	public String getSyncQuery(String moduleName,long fromDate,boolean isInitialSync) throws Exception
	{
		String criteria = null;
		String query=null;
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return null;
		}
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if(module != null)
		{
			Map<String, TableDetails> tableDetails= module.tableDetails;
			Map map = (tableDetails.get(module.baseTable)).otherDetails;
			String pkColumn = (String ) map.get("pkColumn");
			String dependency = (String ) map.get("dependency");
			String parentModule = (String)map.get("parentModule");
			if(tableDetails.get(module.baseTable).query != null) {
				query=tableDetails.get(module.baseTable).query;
			}
			else
			{
			QueryGenerator q = new QueryGenerator(moduleName);
			String[] ary={"*"};
			q.addFields(ary);
			SelectQuery sql = q.getSelectQuery();
			query=RelationalAPI.getInstance().getSelectSQL(sql);
			query=removeDoubleQuotesforVirutalColumns(query);
			}
			String ignoreCriteria=null;
			if(!isModuleEnabled(moduleName))
			{
				ignoreCriteria=aqb.getBaseTabeAndPkColumn(moduleName)+" is null";
			}
			else {
			    if( dependency != null) {
			    	StringTokenizer st1= new StringTokenizer(dependency,",");
			    	while (st1.hasMoreTokens()) {
			           String mName= st1.nextToken();
			           if(!isModuleEnabled(mName)){
			        	   if(ignoreCriteria == null)
			        	   {
			        		   ignoreCriteria=aqb.getBaseTabeAndPkColumn(mName)+" is null";	
			        	   }
			        	   else
			        	   {
			        		   ignoreCriteria=ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(mName)+" is null";	
			        	   }
			           }
			     	}
			    }
			  if( parentModule != null && !isModuleEnabled(parentModule)){
				  if(ignoreCriteria == null)
	        	   {
	        		   ignoreCriteria=aqb.getBaseTabeAndPkColumn(parentModule)+" is null";	
	        	   }
	        	   else
	        	   {
	        		   ignoreCriteria=ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(parentModule)+" is null";	
	        	   }
			  }
			  
			}
			// Incremental case: with regularSyncCriteria "T.LASTUPDATED" and fromDate 1000, the
			// filter is "T.LASTUPDATED>=1000". An initial sync or a fromDate of 0 uses
			// fullSyncCriteria instead, bounded by date only when the base table is time bound.
			if(!isInitialSync && fromDate != 0)
			{
				if(map.get("regularSyncCriteria") != null)
				{
					criteria=map.get("regularSyncCriteria")+">="+fromDate;
				}
			}
			else
			{
				if(map.get("fullSyncCriteria") != null)
				{
					criteria = map.get("fullSyncCriteria").toString();
					if(tableDetails.get(module.baseTable).timeBound)
					{
						criteria =criteria+">="+fromDate;
					}
				}
			}
			// With no criteria, no WHERE clause is added, so the disabled-module null checks are
			// not applied either.
			if(criteria != null)
			{
				if(ignoreCriteria != null)
				{
					query=query+ " where "+criteria+ " and "+ignoreCriteria;
				}
				else
				{
					query=query+ " where "+criteria;
				}
				}
			Map<String, String> selectCasePairs = getselectCasePairs(tableDetails);
			for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()){
					query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
			}
			query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
		} 
		return query;
	}
	/**
	 * Delegates to AQBManager with the working module XML path set by getInstance.
	 */
	public List getZRMEModuleAndSubModules(String moduleName,String pkID) throws Exception
	{
		return aqb.getZRMEModuleAndSubModules(zrMEModuleXMLPath, moduleName,pkID);
	}
	/**
	 * Returns false only when a time has been recorded and equals the given one; while nothing is
	 * recorded (0), it always reports a change.
	 */
	boolean isModuleXMLFileChanged(long time) throws Exception
	{
		if(lastModifiedTime!=0 && lastModifiedTime==time)
		{
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	/**
	 * Called by startModeling only after a completed diff, so a failed run leaves the old time and
	 * the next run diffs again.
	 */
	public void resetZRModulesXMLLastModifiedTime(long time) throws Exception
	{
		lastModifiedTime = time;
	}
	/**
	 * Trims both names, then adds the column with no declared type.
	 */
	synchronized void addNewColumn(String moduleName,String tableName,String aliasName,String columnName) throws Exception
	{
		addNewColumn(moduleName, tableName, aliasName.trim(), columnName.trim(),null);
	}
	/**
	 * Adds a single column, after trimming and quote replacement on its alias, with lookup forced
	 * off. Unlike addColumns, it does not check that the module exists.
	 */
	synchronized void addNewColumn(String moduleName,String tableName,String aliasName,String columnName,String type) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		aliasName=commonUtil.replaceDoubleQuoteToSingleQuote(aliasName);
		List columnList= new ArrayList();
		ColumnDetails pkcolDetails = new ColumnDetails();
		pkcolDetails.alias=aliasName.trim();
		pkcolDetails.name=columnName.trim();
		pkcolDetails.lookup=false;
		if(type != null)
		{
			pkcolDetails.type=type.trim();
		}
		columnList.add(pkcolDetails);
		aqb.addNewColumn(moduleName,tableName,columnList);
	}
	/**
	 * A module exists when AQBManager returns details for it from the model.
	 */
	boolean isModuleExists(String moduleName) throws Exception
	{
		ModuleDetails module =aqb.getModuleDetails(moduleName);
		if(module != null)
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Reads one attribute from the module's base table; returns null when the module or the
	 * attribute is missing.
	 */
	String getModuleAttributeValue(String moduleName,String attributeName)throws Exception
	{
		String query=null;
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if(module != null)
		{
			Map<String, TableDetails> tableDetails= module.tableDetails;
			Map map = (tableDetails.get(module.baseTable)).otherDetails;
			if(map.get(attributeName) != null) {
				String value=(String) map.get(attributeName);
				return value ;
			}
			return null;
		}
		return null ;
	}
	
	/**
	 * Edits the working XML file directly: on the first table matching by name in the first module
	 * matching by name, both ignoring case, it sets or appends one attribute, then writes the file
	 * and returns. With isAppend, an existing "X Y" plus "A" becomes "X Y A". No match leaves the
	 * file unwritten.
	 */
	void updateModuleAttributeValues(String moduleName,String tableName,String attributeName,String attributeValue,boolean isAppend)throws Exception {
		
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		String fileName= serverDir+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME;
		Document doc = commonUtil.getAsXMLDoc(fileName);
		NodeList nodeList= doc.getElementsByTagName("module");
		for(int i=0; i< nodeList.getLength(); i++)
		{
			String modName=nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			if(modName != null && moduleName.equalsIgnoreCase(modName))
			{
				NodeList tableList= ((Element)nodeList.item(i)).getElementsByTagName("table");
				
				for(int t=0; t< tableList.getLength(); t++)
				{
					String tablName=tableList.item(t).getAttributes().getNamedItem("name").getNodeValue();
					if(tableName != null && tableName.equalsIgnoreCase(tablName))
					{
						if(tableList.item(t).getAttributes().getNamedItem(attributeName) != null)
						{
							if(isAppend) {
								String newValue= tableList.item(t).getAttributes().getNamedItem(attributeName).getNodeValue()+" "+attributeValue;
								tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(newValue);
							}else {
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
						return ;
					}
				}	
			}
		}
		
	
	}
	/**
	 * Applies an incremental module XML to the working model. Each module entry marked delete is
	 * removed. For an existing module, each table is deleted, has its attributes updated, or is
	 * added with its columns. A new module has its whole subtree turned into JSON for
	 * addNewModule. Every entry not marked delete then has its additional fields refreshed.
	 */
	public void writeNewXMLIntoWorkingXML(String filePath) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		Document doc = commonUtil.getAsXMLDoc(filePath);
		NodeList nodeList= doc.getElementsByTagName("module");
		for(int i=0; i< nodeList.getLength(); i++)
		{
			String modName=nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			String modOperation=null;
			if(nodeList.item(i).getAttributes().getNamedItem("operation") != null)
			{
				modOperation=nodeList.item(i).getAttributes().getNamedItem("operation").getNodeValue();
			}
			String tempName=null;
			if(nodeList.item(i).getAttributes().getNamedItem("tempName") != null)
			{
				tempName=nodeList.item(i).getAttributes().getNamedItem("tempName").getNodeValue();
			}
			if(modOperation != null && "delete".equalsIgnoreCase(modOperation)) {
				removeModule(modName);
			}
		    else
		    {
			if(modName != null && isModuleExists(modName))
			{
				NodeList tableList= nodeList.item(i).getChildNodes();	
				for(int t=0; t< tableList.getLength(); t++)
				{
					if(tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null)
					{
					  String operation = null;
					  String tableAlias=null;
					  if(tableList.item(t).getAttributes().getNamedItem("operation") != null)
						{
						operation=tableList.item(t).getAttributes().getNamedItem("operation").getNodeValue();
						}
					  String tablName=tableList.item(t).getAttributes().getNamedItem("name").getNodeValue();
					  // Deleting a table uses its alias when present, matching how joined tables
					  // are keyed in the model.
					  if(operation != null && "delete".equalsIgnoreCase(operation)) 
					  {
							if(tableList.item(t).getAttributes().getNamedItem("alias") != null)
							{
							tablName=tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
							}
						  removeTable(modName,tablName);
					  }
					  else
					  {
						if(tableList.item(t).getAttributes().getNamedItem("alias") != null)
						{
						tableAlias=tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
						}
						// On a base table, every attribute except name and pkColumn is copied onto
						// the existing table, one file write per attribute.
						if(tableList.item(t).getAttributes().getNamedItem("pkColumn") != null)
						{
							NamedNodeMap attrList = tableList.item(t).getAttributes();
							for ( int attr=0; attr < attrList.getLength(); attr++) {
								Node atrNode=attrList.item(attr);
								String attrName=atrNode.getNodeName();
								String attrValue=atrNode.getNodeValue();
								if(!"name".equalsIgnoreCase(attrName) && !"pkColumn".equalsIgnoreCase(attrName))
								{
								    updateModuleAttributeValues(modName,tablName,attrName,attrValue,false);
								}
							}
								
						}
						// Tables naming a parent or a primary key are passed to addNewTable along
						// with their non-deleted columns.
						if(tableList.item(t).getAttributes() != null && (tableList.item(t).getAttributes().getNamedItem("parenttable")!=null || tableList.item(t).getAttributes().getNamedItem("pkColumn") != null) )
						{
							String parentTableName=null;
							String joinWithTable=null;
							if(tableList.item(t).getAttributes().getNamedItem("parenttable") != null)
							{
								parentTableName=tableList.item(t).getAttributes().getNamedItem("parenttable").getNodeValue();
							}
							if(tableList.item(t).getAttributes().getNamedItem("joinwith") != null)
							{
								joinWithTable=tableList.item(t).getAttributes().getNamedItem("joinwith").getNodeValue();
							}
							NodeList columnList= tableList.item(t).getChildNodes();
							JSONArray columnArray = new JSONArray();
							for(int col=0; col< columnList.getLength(); col++)
							{
								if(columnList.item(col).getAttributes() != null)
								{
									NamedNodeMap attrList = columnList.item(col).getAttributes();
									String alias = null;
									String name = null;
									String type = null;
									String replace = null;
									String replaceWith = null;
									String isStatic = null;
									if(attrList.getNamedItem("alias") != null && attrList.getNamedItem("name") != null)
									{
										// Deleting a column uses the alias as written, without
										// quote replacement.
										if(attrList.getNamedItem("operation") != null && "delete".equals(attrList.getNamedItem("operation").getNodeValue()))
										{
											removeColumn(modName,tablName, attrList.getNamedItem("alias").getNodeValue(),false);
										}
										else
										{
										JSONObject column=new JSONObject();
										column.put("alias", attrList.getNamedItem("alias").getNodeValue());
										column.put("name", attrList.getNamedItem("name").getNodeValue());
										if(attrList.getNamedItem("type") != null)
										{
											type=attrList.getNamedItem("type").getNodeValue();
											column.put("type", type);
										}
										if(attrList.getNamedItem("replace") != null && attrList.getNamedItem("with") != null)
										{
											replace=attrList.getNamedItem("replace").getNodeValue();
											replaceWith=attrList.getNamedItem("with").getNodeValue();
											column.put("replace", replace);
											column.put("with", replaceWith);
										}
										if(attrList.getNamedItem("isStatic") != null && "true".equals((attrList.getNamedItem("isStatic").getNodeValue())) )
										{
											isStatic ="true";
											column.put("isStatic", isStatic);
										}
										if(attrList.getNamedItem("tempName") != null )
										{
											column.put("tempName", attrList.getNamedItem("tempName").getNodeValue());
										}
										if(attrList.getNamedItem("metaInfo") != null && "false".equals(attrList.getNamedItem("metaInfo").getNodeValue()) )
										{
											column.put("metaInfo", "false");
										}
										if(attrList.getNamedItem("defaultVal") != null && "false".equals(attrList.getNamedItem("defaultVal").getNodeValue()) )
										{
											column.put("defaultVal", "false");
										}
										if(attrList.getNamedItem("ignoreError") != null && "true".equals(attrList.getNamedItem("ignoreError").getNodeValue()))
										{
											column.put("ignoreError", "true");
										}
										columnArray.put(column);
									}
								}
								}
							}
							// The JSON overload takes the column array before the alias, unlike
							// the five-argument overload.
							addNewTable(modName, tablName, parentTableName,  columnArray,tableAlias, joinWithTable);
						}
					 }
					}
				}
			}
			else if(modName != null)
			{
				JSONObject module=new JSONObject();
				module.put("name", modName);
				JSONArray tableArray = new JSONArray();
				module.put("tables",tableArray);
				NodeList tableList= nodeList.item(i).getChildNodes();	
				for(int t=0; t< tableList.getLength(); t++)
				{
					if(tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null)
					{
						String tablName=tableList.item(t).getAttributes().getNamedItem("name").getNodeValue();
						JSONObject table= new JSONObject();
						table.put("name", tablName);
						NamedNodeMap attrList = tableList.item(t).getAttributes();
						// Every attribute is copied as a string, so addNewModule receives values
						// such as timeBound or hugeDataDump in text form.
						for ( int attr=0; attr < attrList.getLength(); attr++) {
							Node atrNode=attrList.item(attr);
							String attrName=atrNode.getNodeName();
							String attrValue=atrNode.getNodeValue();
							table.put(attrName, attrValue);
						}
						NodeList columnList= tableList.item(t).getChildNodes();
						JSONArray columnArray = new JSONArray();
						for(int col=0; col< columnList.getLength(); col++)
						{
							if(columnList.item(col).getAttributes() != null)
							{
								JSONObject column=new JSONObject();
								NamedNodeMap colAttrList = columnList.item(col).getAttributes();
								for ( int attr=0; attr < colAttrList.getLength(); attr++) {
									Node atrNode=colAttrList.item(attr);
									String attrName=atrNode.getNodeName();
									String attrValue=atrNode.getNodeValue();
									column.put(attrName, attrValue);
								}
								columnArray.put(column);
								
							}
						}
						table.put("columns", columnArray);
						tableArray.put(table);
					}
				}
				addNewModule(module);
			}
			// Runs for every module entry not marked delete, after its changes have been applied.
			zrHandler.populateModuleAdditionalFields(modName);
		}
		}
		}
	/**
	 * Adds the table entry, then its columns, addressing the table by alias when one is given. An
	 * empty column array adds the table only.
	 */
	public void addNewTable(String moduleName,String tableName,String parentTable,JSONArray columns,String tableAlias,String joinWithTable) throws Exception
	{
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			return;
		}
		addNewTable(moduleName, tableName, parentTable,tableAlias, joinWithTable);
		if(columns.length() !=0)
		{
			addColumns(moduleName,tableAlias==null?tableName:tableAlias, columns);
		}
	}
	/**
	 * Copies tables with their views from the template database for modules not yet in the model.
	 * It first asks the server whether each is already a system table, and returns early if all
	 * are. Otherwise it copies them as one comma-separated list, optionally with data. A failure
	 * throws a plain Exception, or IntegrationException 6007 after auditing and mailing a notice.
	 */
	public void copyTableWithViews(List moduleNameList, String releaseTag, boolean withData) throws Exception {
		if(! MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
			  return;
		  }
		String message;
		HashMap zrConfigData = ConfigurationInterface.getInstance().getConfiguredValues();
		String templateDBName="ME ServiceDesk Plus Analytics";
		if(!zrConfigurator.isZROP())
		{
			templateDBName = "ME ServiceDesk Plus Analytics";
		}
		checkApiCallsCount();
		String databaseName = zrConfigurator.getZRDatabaseName();

		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		
		List actualNewModuleList=new ArrayList();
		HashMap config= new HashMap();
		String newModuleNames=null;
		
		// Only modules unknown to the model are considered. If none remain, the method returns
		// before any remote call.
		for(int i=0 ;i< moduleNameList.size(); i++)
		{
			String moduleName=(String)moduleNameList.get(i);
			if(!isModuleExists(moduleName))
			{
				actualNewModuleList.add(moduleName);
				 if(newModuleNames==null)
				 {
					 newModuleNames =moduleName;
				 }
				 else
				 {
					 newModuleNames =newModuleNames+","+moduleName;
				 }
			}
		}
         if(newModuleNames == null)
         {
        	 return;
         }
		config.put("TABLE_NAMES", newModuleNames);
		Boolean isCopied=Boolean.FALSE;
		try {
			checkApiCallsCount();
			Map result = reportClient.isSystemTable(reportClient.getURI((String)zrConfigData.get("EmailID"), zrConfigurator.getZRDatabaseName()), config);
		   int copiedTableCount=0;
		   for(int i=0; i< actualNewModuleList.size();i++)
		   {
			   String mName=(String)actualNewModuleList.get(i);
			   // A module counts as already present when the server's answer omits it or gives
			   // anything other than "false".
			   if(result.get(mName) == null|| !("false".equalsIgnoreCase((String)(result.get(mName)))))
			   {
			      copiedTableCount=copiedTableCount+1;
			   }
		   }
		   if(actualNewModuleList.size()==copiedTableCount)
		   {
			   isCopied=Boolean.TRUE;
		   }
		}
		catch(ServerException se)
		{
				logger.log(Level.INFO, "Exceptin in checking system table check error:::",se);
				throw new Exception("Exception in checking system table check"+se.getMessage());
			
		}
		if(isCopied) {
			return;
		}
		HashMap copyConfig = new HashMap();
		// Asks the server to copy dependent views, continue past individual failures, and mark the
		// copies as system tables.
		copyConfig.put("ZOHO_COPY_WITHDEPENDENTVIEW", true);
		copyConfig.put("ZOHO_CONTINUE_ONFAILURE", true);
		copyConfig.put("ISSYSTEMTABLE", true);
		try {
			if(withData) {
				copyConfig.put("ZOHO_COPY_WITHDATA", true);
			}
			reportClient.copyReport(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), newModuleNames, databaseName, (String) zrConfigData.get("TPLT_DBKey"), copyConfig);
		} catch (ServerException se) {

			message = "Exception Found, some tables are already exists with same name in copying tables in adavanced analytics";

			// This code is rethrown with a fixed message; the next one triggers an audit log entry
			// and a mail notification before the method throws.
			if (se.getErrorCode() == 15005) {
				logger.log(Level.INFO, message, se);
				throw new Exception(message);
			}else if(se.getErrorCode() == 15014){
				message=se.getMessage();
				logger.log(Level.INFO, "We're sorry to inform you that ME- Advanced AnalyticsPlus is not reconcilable to integrate new modules: "+message+", So we request you to upgrade the ME-A+ to utilize the benefit of the new module support");
				String subject=zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.subject");
				String description=zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.description");
				String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
				checkApiCallsCount();
				reportClient.getURI(rootUserEmailId,zrConfigurator.getZRDatabaseName() );
				zrHandler.populateAuditLog("Advanced Analytics", "Analytics_Integ", description, 2, 4);
				description = description+"<br><br>"+zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
				commonUtil.sendZRMailNotification(subject, description);
				IntegrationException it1=new IntegrationException(6007);
				throw it1;
		    }
			message = "Server Exception in copying tables from template";
			logger.log(Level.INFO, message, se);
			throw new Exception(message);
		}
	}
	
	/**
	 * Copies the template database, with its data, into a new database and returns the new
	 * database ID as text. Both names used are fixed strings, and the template key and email come
	 * from zrConfigData.
	 */
	public String copyDatabase(HashMap zrConfigData) throws Exception {
		String templateDBName="ME ServiceDesk Plus Analytics";
		if(!zrConfigurator.isZROP())
		{
			templateDBName = "ME ServiceDesk Plus Analytics";
		}
		String databaseName = "ME ServiceDesk Plus Analytics";

		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();

		HashMap config= new HashMap();
		config.put("ZOHO_COPY_DB_KEY", zrConfigData.get("TPLT_DBKey"));
		config.put("ZOHO_DATABASE_NAME", databaseName);
		config.put("ZOHO_DATABASE_DESC", zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
		config.put("ZOHO_COPY_WITHDATA", true);
		String dbID=null;
		// CreatedByService is passed through GiyME.revGiy before being sent.
		config.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String)zrConfigData.get("CreatedByService")));
		config.put("DBNAME", templateDBName);
		dbID=reportClient.copyDatabase(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), config).toString();
		
		return dbID;
	}
}
