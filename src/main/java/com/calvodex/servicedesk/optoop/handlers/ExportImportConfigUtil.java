/*
 * Keeps the bookkeeping for instance-level backup and restore: backup history rows in
 * InstanceBackUpHistory and their files under the server's backup folder, in-progress flags and
 * timestamps in GlobalConfig, restore summaries in InstanceRestoreHistory, and per-helpdesk
 * restore failure files under the logs folder. The backup listing runs getInstanceBackupFiles,
 * which calls fetchBackupLogs and getTotalCount; both build their query with
 * constructBackupLogsQuery, so the page and the count match the same rows.
 * constructResponseListInfo then copies the paging info into the response.
 * setBackupOperationInProgress stores the start time, which populateBackupLogs reads back through
 * fetchLastBackupTime, so the history row must be written before deleteBackupInProgressStatus
 * removes that time. All callers share one instance from getInstance, and SERVER_DIR is read once
 * when the class loads.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.tools.BackUp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExportImportConfigUtil {

	private static ExportImportConfigUtil exportImportConfigUtil = null;
	private static final String SERVER_DIR = System.getProperty("server.dir");
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call; the class keeps no per-instance fields.
	 */
	public static ExportImportConfigUtil getInstance(){
		if(exportImportConfigUtil == null){
			exportImportConfigUtil = new ExportImportConfigUtil();
		}
		return exportImportConfigUtil;
	}
	
	private static final String BACKUP_FOLDER_PATH = "backup";
	/**
	 * Category used for every backup and restore flag row this class writes to GlobalConfig.
	 */
	protected static final String INSTANCE_BACKUP_RESTORE = "INSTANCE_BACKUP_RESTORE";	
	private static final String INSTANCE_BACKUP_IN_PROGRESS = "INSTANCE_BACKUP_IN_PROGRESS";
	private static final String INSTANCE_LAST_BACKUP_TIME = "INSTANCE_LAST_BACKUP_TIME";	
	private static final String INSTANCE_RESTORE_IN_PROGRESS = "INSTANCE_RESTORE_IN_PROGRESS";
	/**
	 * Response key for the restore summary array in fetchBackupRestoreConfig.
	 */
	protected static final String INSTANCE_RESTORE_SUMMARY = "INSTANCE_RESTORE_SUMMARY";
	private static final String INSTANCE_LAST_RESTORE_TIME = "INSTANCE_LAST_RESTORE_TIME";
	private static final String INSTANCE_BACKUP_FILES = "INSTANCE_BACKUP_FILES";
	
	/**
	 * Reads row_count, start_index and an optional search_fields.BACKUPFILENAME from list_info,
	 * and edits that list_info in place before copying it into the result. Throws if the backup
	 * folder is missing or is not a directory.
	 */
	public JSONObject getInstanceBackupFiles(HttpServletRequest request,JSONObject inputData) throws Exception
	{

	    JSONObject result = new JSONObject();

	    JSONArray instanceBackupFilesList = new JSONArray();
		
		int recordsPerPage = inputData.getJSONObject("list_info").getInt("row_count");
		
		// Integer division gives a 1-based page number, and Math.round on an int changes nothing.
		// For example, start_index 21 with row_count 10 gives 21/10 = 2, so page 3; start_index 0
		// gives page 1. A row_count of 0 throws ArithmeticException.
		int pageNumber = 1+Math.round(inputData.getJSONObject("list_info").getInt("start_index")/recordsPerPage);
		
		String searchFileName = null;
		
		if(inputData.getJSONObject("list_info").has("search_fields"))
		{
			// When search_fields is present it must hold BACKUPFILENAME, because getString throws
			// on a missing key.
			searchFileName = inputData.getJSONObject("list_info").getJSONObject("search_fields").getString("BACKUPFILENAME");	
		}
	    
	    String folderPath = SERVER_DIR+File.separator+BACKUP_FOLDER_PATH;
	    File folder = new File(folderPath);
	    
	    if(folder.exists() && folder.isDirectory())
	    {
	    	instanceBackupFilesList = fetchBackupLogs(searchFileName, pageNumber, recordsPerPage);			
			
			result.put(INSTANCE_BACKUP_FILES, instanceBackupFilesList);
			
			// The count query ignores the page and row limits; only the file name search narrows
			// it.
			Long count = getTotalCount(searchFileName, pageNumber, recordsPerPage);
			inputData.getJSONObject("list_info").put("total_count", count);
			
			int startIndex = inputData.getJSONObject("list_info").getInt("start_index");
			// A start_index of 0 becomes 1 when there are rows, so the echoed list_info is 1-based
			// like the query range.
			if(inputData.getJSONObject("list_info").getInt("start_index") == 0 && count > 0)
			{
				startIndex = 1;
				inputData.getJSONObject("list_info").put("start_index", 1);
			}
			
			// has_more_rows is true when the total goes past the last row of this page. With a
			// total of 25, page 3 and 10 rows per page, 25 > 30 is false, so row_count becomes 25
			// - 21 + 1 = 5, the rows actually left on the last page.
			if(count > pageNumber*recordsPerPage) {
				inputData.getJSONObject("list_info").put("has_more_rows", Boolean.TRUE);	    				
			}
			else {
				inputData.getJSONObject("list_info").put("has_more_rows", Boolean.FALSE);
				inputData.getJSONObject("list_info").put("row_count", count-startIndex+1);
			}
			
			constructResponseListInfo(inputData, result);

	    }
	    else
	    {
	    	throw new Exception("Error while fetching files from Instance Backup Folder ");
	    }
	    
	    return result;
	}

	/**
	 * Builds the count form of the backup log query, which uses only searchFileName, and returns
	 * the number the database reports.
	 */
	public long getTotalCount(String searchFileName, int pageNumber, int recordsPerPage) throws Exception
	{
		SelectQuery sql = constructBackupLogsQuery(searchFileName, pageNumber, recordsPerPage, true);
		return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}

	/**
	 * The DELETE_FILE_NAMES parameter holds a JSON array of BACKUPID values, not file names. The
	 * history rows are deleted first, then each named file is removed from the backup folder; a
	 * file that is already gone is skipped.
	 */
	public void deleteInstanceBackupFiles(HttpServletRequest request) throws Exception
    {
	    String folderPath = SERVER_DIR+File.separator+BACKUP_FOLDER_PATH;
	    
	    JSONArray filesIdToDelete = new JSONArray(request.getParameter("DELETE_FILE_NAMES")); 
	    
	    List<String> fileNames = fetchDeletedFileNameFromBackupLog(filesIdToDelete);
	    
	    for(String fileName: fileNames)
	    {
		    File file=new File(folderPath+File.separator+fileName);
		      
		    if(file.exists())	file.delete();
	    }
    }

	/**
	 * Each id is parsed with Long.parseLong on its string form, so numbers and numeric strings
	 * both work. A non-numeric id throws NumberFormatException before any query runs.
	 */
	private List<String> fetchDeletedFileNameFromBackupLog(JSONArray filesIdToDelete) throws Exception 
	{
		List<String> fileNames = new ArrayList<String>();
	    
	    Long fileIDArray[] = new Long[filesIdToDelete.length()];
	    
	    int size = 0;
	    
		for(Object fileID: filesIdToDelete)
		{
		    fileIDArray[size] = Long.parseLong(fileID.toString());
		    size++;
		}

		SelectQueryImpl deleteBackupFilesSql = new SelectQueryImpl(Table.getTable("InstanceBackUpHistory"));
		
	    deleteBackupFilesSql.addSelectColumn(Column.getColumn("InstanceBackUpHistory", "*"));
	    
	    Criteria deleteCrit = new Criteria(Column.getColumn("InstanceBackUpHistory", "BACKUPID"), fileIDArray, QueryConstants.IN);
	    
	    deleteBackupFilesSql.setCriteria(deleteCrit);
	    
	    // File names are collected before the delete below, because the rows are gone once it
	    // runs.
	    DataObject deletedFile = ResourcesUtil.getInstance().get(deleteBackupFilesSql);
	    
	    Iterator<Row> deletedFileRows = deletedFile.getRows("InstanceBackUpHistory");
	    
	    while(deletedFileRows.hasNext())
	    {
	    	Row fileObj = deletedFileRows.next();

		    fileNames.add(fileObj.get("BACKUPFILENAME").toString());
	    }
	    
	    // Reuses the same IN criteria as the read, so the rows deleted are exactly the rows whose
	    // names were returned.
	    ResourcesUtil.getInstance().delete(deleteCrit);
	    
		return fileNames;
	}
	
	/**
	 * Turns one page of history rows into JSON objects, newest first. PASSWORD is passed through
	 * as stored.
	 */
	public JSONArray fetchBackupLogs(String searchFileName, int pageNumber, int recordsPerPage) throws Exception
	{
		JSONArray instanceBackupFilesList = new  JSONArray();
		
	    Iterator<Row> backupLogs = ResourcesUtil.getInstance().get(constructBackupLogsQuery(searchFileName, pageNumber, recordsPerPage, false)).getRows("InstanceBackUpHistory");
	    
	    while(backupLogs.hasNext())
	    {
	    	Row backupDataRow = backupLogs.next();
	    	
	    	JSONObject fileObj = new JSONObject();
	    	
	    	fileObj.put("BACKUPID", backupDataRow.get("BACKUPID"));
			fileObj.put("BACKUPFILENAME", backupDataRow.get("BACKUPFILENAME"));
			fileObj.put("BACKUP_START_TIME",backupDataRow.get("BACKUP_START_TIME"));
			
			String status = backupDataRow.getString("STATUS");
			if("sdp.common.success".equalsIgnoreCase(status))
			{
			    String filePath = SERVER_DIR+File.separator+BACKUP_FOLDER_PATH+File.separator+backupDataRow.get("BACKUPFILENAME");
			    
			    // A successful backup whose file no longer exists on disk is reported as
			    // ae.backup.fileNotFound. Only the returned JSON changes; the stored row keeps its
			    // status.
			    if(!new File(filePath).exists()) status = "ae.backup.fileNotFound";
			}
			fileObj.put("STATUS", status);
			
			fileObj.put("PASSWORD",backupDataRow.get("PASSWORD"));
			
			instanceBackupFilesList.put(fileObj);

	    }
		return instanceBackupFilesList;
	}

	/**
	 * With isCount true, the query selects only a count of BACKUPID, with no range or sort.
	 * Otherwise it selects all columns, sorts by BACKUP_START_TIME descending, and limits the rows
	 * to one page.
	 */
	private SelectQuery constructBackupLogsQuery(String searchFileName, int pageNumber, int recordsPerPage, boolean isCount) throws Exception
	{
	    SelectQueryImpl backupLogSql = new SelectQueryImpl(Table.getTable("InstanceBackUpHistory"));
	    
	    if(!isCount)
	    {
	    	backupLogSql.addSelectColumn(Column.getColumn("InstanceBackUpHistory", "*"));
			// The range start is 1-based: page 3 with 10 rows per page starts at row 21.
			int startIndex = ((pageNumber-1)*recordsPerPage)+1;
			Range range = new Range(startIndex, recordsPerPage);
			backupLogSql.setRange(range);
			SortColumn sortColumn = new SortColumn(Column.getColumn("InstanceBackUpHistory", "BACKUP_START_TIME"), false);
			backupLogSql.addSortColumn(sortColumn);
	    }
	    else
	    {
	    	backupLogSql.addSelectColumn(Column.getColumn("InstanceBackUpHistory", "BACKUPID").count());
	    }

    	if(searchFileName != null)
    	{
    		// The search text is wrapped in * wildcards for a contains match, so "db" becomes
    		// "*db*". This is the only criteria set on the query, so the count and list forms
    		// filter the same way.
    		Criteria c = new Criteria(Column.getColumn("InstanceBackUpHistory","BACKUPFILENAME"),"*"+searchFileName+"*",QueryConstants.LIKE);
    		backupLogSql.setCriteria(c);
    	}
    	
		return backupLogSql;
	}
    
	/**
	 * Writes one history row for the backup that just finished. BACKUP_START_TIME comes from the
	 * INSTANCE_LAST_BACKUP_TIME value saved by setBackupOperationInProgress, and BACKUP_END_TIME
	 * is the current time.
	 */
	public void populateBackupLogs(String status) throws Exception
	{
		WritableDataObject writableDataObject = new WritableDataObject();
		Row backupRow = new Row("InstanceBackUpHistory");
		
		// The thread-local backup path gets the .ezip extension, and only its last path segment is
		// stored, so the row names a file inside the backup folder.
		String fullFileName = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+".ezip";
		String shortFileName =  java.nio.file.Paths.get(fullFileName).getFileName().toString();

		backupRow.set("BACKUPFILENAME", shortFileName);
		backupRow.set("BACKUP_START_TIME",fetchLastBackupTime());
		backupRow.set("BACKUP_END_TIME", System.currentTimeMillis());
		backupRow.set("STATUS", status);
		
	    String passwordIdStr =  BackUp.getInstance().getPassword();

		// PASSWORD is set only when BackUp returns one.
		if(passwordIdStr != null)
		{
			backupRow.set("PASSWORD",passwordIdStr);
		}
		
		writableDataObject.addRow(backupRow);
		
		DataAccessUtil.getInstance().add(writableDataObject);
	}
	
	/**
	 * Marks a backup as running and records its start time in milliseconds, both under
	 * INSTANCE_BACKUP_RESTORE.
	 */
	public void setBackupOperationInProgress()throws Exception{
		String lastBackupTime = String.valueOf(System.currentTimeMillis());
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(INSTANCE_BACKUP_IN_PROGRESS, INSTANCE_BACKUP_RESTORE, Boolean.TRUE.toString());
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(INSTANCE_LAST_BACKUP_TIME, INSTANCE_BACKUP_RESTORE, lastBackupTime);
	}
	
	/**
	 * fetchBackupRestoreConfig treats any non-null value as in progress, so the flag is cleared by
	 * deleting the row rather than by storing false.
	 */
	public String isBackupOperationInProgress()throws Exception{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(INSTANCE_BACKUP_IN_PROGRESS,INSTANCE_BACKUP_RESTORE);
	}
	
	public String fetchLastBackupTime()throws Exception{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(INSTANCE_LAST_BACKUP_TIME,INSTANCE_BACKUP_RESTORE);
	}
	
	/**
	 * Removes both the flag and the start time, so populateBackupLogs must already have read the
	 * time.
	 */
	public void deleteBackupInProgressStatus()throws Exception{
		GlobalConfigUtil.getInstance().deleteGlobalconfigRow(INSTANCE_BACKUP_IN_PROGRESS,INSTANCE_BACKUP_RESTORE);
		GlobalConfigUtil.getInstance().deleteGlobalconfigRow(INSTANCE_LAST_BACKUP_TIME,INSTANCE_BACKUP_RESTORE);
	}
	
	/**
	 * Unlike the backup flags, the restore flags are read by direct GlobalConfig queries limited
	 * to the current helpdesk.
	 */
	public String isRestoreOperationInProgress()throws Exception{
		return getGlobalConfigEntry(INSTANCE_RESTORE_IN_PROGRESS);
	}
	
	public String fetchLastRestoreTime()throws Exception{
		return getGlobalConfigEntry(INSTANCE_LAST_RESTORE_TIME);
	}
	
	/**
	 * Adds fresh flag and time rows. deleteRestoreInProgressStatus is the counterpart that removes
	 * them.
	 */
	public void setRestoreOperationInProgress()throws Exception{
		updateRestoreStausAndTime();
	}
	
	public void deleteRestoreInProgressStatus()throws Exception{
		// Deletes rows by PARAMETER alone; this criteria names no HELPDESKID or CATEGORY.
		DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),new String[] {INSTANCE_RESTORE_IN_PROGRESS,INSTANCE_LAST_RESTORE_TIME}, QueryConstants.IN));
	}
	
	/**
	 * Filters by parameter name and the current thread's helpdesk id, reads through
	 * getAllHelpdeskData, and returns null when no row matches.
	 */
	private String getGlobalConfigEntry(String instanceRestoreInProgress) throws Exception {

		SelectQueryImpl select = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
		select.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), instanceRestoreInProgress, QueryConstants.EQUAL));
		select.setCriteria(select.getCriteria().and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)));
		DataObject DObj = MDHSettings.getInstance().getAllHelpdeskData(select);

		if (DObj.isEmpty()) {
			return null;
		}

		String result = DObj.getRow("GlobalConfig").getString("PARAMVALUE");
		return result;
	}
	
	/**
	 * Writes the flag row and the restore time row in one add. The time is stored as a long and
	 * later read back as a string, then parsed in fetchBackupRestoreConfig.
	 */
	private void updateRestoreStausAndTime() throws Exception 
	{
		DataObject dObject = new WritableDataObject();
		Row globalRow = new Row("GlobalConfig");
		globalRow.set("CATEGORY", INSTANCE_BACKUP_RESTORE);
		globalRow.set("PARAMETER", INSTANCE_RESTORE_IN_PROGRESS);
		globalRow.set("PARAMVALUE", Boolean.TRUE.toString());
		globalRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dObject.addRow(globalRow);

		Row globalRestoreTimeRow = new Row("GlobalConfig");
		globalRestoreTimeRow.set("CATEGORY", INSTANCE_BACKUP_RESTORE);
		globalRestoreTimeRow.set("PARAMETER", INSTANCE_LAST_RESTORE_TIME);
		globalRestoreTimeRow.set("PARAMVALUE", System.currentTimeMillis());
		globalRestoreTimeRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dObject.addRow(globalRestoreTimeRow);
		
		DataAccessUtil.getInstance().add(dObject);
	}
	
	/**
	 * Adds no helpdesk filter and reads across all helpdesk data. Returns true if any
	 * INSTANCE_RESTORE_IN_PROGRESS row exists, whatever its value.
	 */
	public boolean isRestoreOperationInProgressInAnyPortal() throws DataAccessException {
		SelectQueryImpl select = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
		select.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ExportImportConfigUtil.INSTANCE_RESTORE_IN_PROGRESS, QueryConstants.EQUAL));
		DataObject DObj = MDHSettings.getInstance().getAllHelpdeskData(select);
		if (DObj.isEmpty()) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Runs the same parameter-only query, but reads it through DataAccessUtil instead of
	 * getAllHelpdeskData.
	 */
	public boolean isRestoreOperationInProgressInSamePortal() throws Exception {

		SelectQueryImpl select = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
		select.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
		select.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), ExportImportConfigUtil.INSTANCE_RESTORE_IN_PROGRESS, QueryConstants.EQUAL));
		DataObject DObj = DataAccessUtil.getInstance().get(select);
		if (DObj.isEmpty()) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Builds the settings payload: the in-progress flags as booleans from non-null checks, the
	 * last times as longs or as an empty string when absent, and the restore summary with
	 * list_info counts.
	 */
	public JSONObject fetchBackupRestoreConfig() throws Exception{

		JSONObject result = new JSONObject();

		result.put("IS_DEMO_BUILD", SDDataManager.getInstance().isDemoBuild());

		result.put("INSTANCE_BACKUP_IN_PROGRESS", getInstance().isBackupOperationInProgress()!=null);
	
		String lastBackupTime = getInstance().fetchLastBackupTime();
		// A stored time that is not numeric makes Long.parseLong throw NumberFormatException.
		result.put("INSTANCE_LAST_BACKUP_TIME", lastBackupTime!=null ? Long.parseLong(lastBackupTime) : "");		
		
		result.put("INSTANCE_RESTORE_IN_PROGRESS", getInstance().isRestoreOperationInProgress()!=null);
		
		String lastRestoreTime = fetchLastRestoreTime();
		result.put("INSTANCE_LAST_RESTORE_TIME", lastRestoreTime!=null ? Long.parseLong(lastRestoreTime) : "");
		
		JSONArray summary = fetchInstanceRestoreSummary();
		result.put("list_info", new JSONObject());
		// Counts default to 0 and are replaced by the summary length only when a summary exists;
		// otherwise the INSTANCE_RESTORE_SUMMARY key is left out.
		result.getJSONObject("list_info").put("total_count", 0);
		result.getJSONObject("list_info").put("row_count", 0);
		if(summary!=null)
		{
			result.getJSONObject("list_info").put("total_count", summary.length());
            result.getJSONObject("list_info").put("row_count", summary.length());
			result.put(INSTANCE_RESTORE_SUMMARY, summary);
		}
		
		return result;
	}

	/**
	 * Parses HISTORY_JSONARRAY from the first InstanceRestoreHistory row and adds a localized
	 * entity name to each entry. Any exception inside the try returns null, so callers see the
	 * same result as when there is no history. The database read comes before the try, so its
	 * exceptions still propagate.
	 */
	public JSONArray fetchInstanceRestoreSummary() throws Exception 
	{  
		DataObject dObj = DataAccessUtil.getInstance().get(QueryConstructor.get("InstanceRestoreHistory", (Criteria) null));
		JSONArray responseJSONArray = null;
		try
		{
			if(!dObj.containsTable("InstanceRestoreHistory"))
			{
				return null;
			}
			
			Row row = dObj.getFirstRow("InstanceRestoreHistory");
			
			responseJSONArray = new JSONArray(row.getString("HISTORY_JSONARRAY"));
			
			for(Object jsonObject : responseJSONArray)
			{
				JSONObject responseJSON = (JSONObject) jsonObject;
				
				String instanceEntityName = responseJSON.getString("ENTITY_NAME");
				InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(instanceEntityName);

				String entityName = instanceEntityName;
				String entityNameByLocale = instanceEntityName;
				// When the entity has an i18n key, the label comes from the resource bundle for
				// the current user's locale; otherwise the raw entity name is used.
				if(instanceEntity.geti18NDisplayName() != null)
				{
					entityNameByLocale =  ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId())).getString(instanceEntity.geti18NDisplayName()); 
				}

				responseJSON.put("ENTITY_NAME_BY_LOCALE", entityNameByLocale);
				responseJSON.put("ENTITY_NAME", entityName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return responseJSONArray;
	}

    /**
     * Stores the caller's JSON array string as a new history row. fetchInstanceRestoreSummary
     * reads only the first row of that table.
     */
    public void addInstanceRestoreSummary(String summaryArray) throws Exception
    {
    	Row row = new Row("InstanceRestoreHistory");
    	row.set("HISTORY_JSONARRAY",summaryArray);
    	DataObject dataObject = new WritableDataObject();
    	dataObject.addRow(row);
    	ResourcesUtil.getInstance().add(dataObject);
    }
    
    public void initializeInstanceEntity()
    {
    	InstanceBREntityMetaDataHolder.InstanceEntity.initialize();
    }
    
    /**
     * Overwrites this helpdesk's failure file with the whole JSON object.
     * fetchFailureLogsForEntity expects the shape entity name → record id →
     * response_status.messages. An IOException is printed and not rethrown.
     */
    public void writeFailureLogs(JSONObject instanceRestoreFailureResponse)
    {
    	String failureLogFilePath = SERVER_DIR + File.separator + "logs" + File.separator + "instanceRestoreFailureLogs_"+MDHThreadLocal.getHelpdesk()+".txt";
    	try
    	{
	    	File failureLogFile = Paths.get(failureLogFilePath).normalize().toFile();
			FileUtils.write(failureLogFile, instanceRestoreFailureResponse.toString(), StandardCharsets.UTF_8);
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads the same per-helpdesk file and turns one entity's failures into ID, STATUS_CODE and
     * MESSAGE rows. A missing file throws an exception whose message is a resource key. An entity
     * that is absent from the file gives an empty array with both counts at 0.
     */
    public JSONObject fetchFailureLogsForEntity(String entityName) throws Exception
    {
    	String failureLogFilePath = SERVER_DIR + File.separator + "logs" + File.separator + "instanceRestoreFailureLogs_"+MDHThreadLocal.getHelpdesk()+".txt";
    	try
    	{
    		File failureLogFile = Paths.get(failureLogFilePath).normalize().toFile();
    		if(!failureLogFile.exists())
    		{
    			throw new Exception("instance.backup.restore.failure.log.missing");
    		}
    		
    		JSONObject failureResponseObject = new JSONObject(FileUtils.readFileToString(failureLogFile, StandardCharsets.UTF_8));
    		JSONArray array = new JSONArray();
    		if( failureResponseObject.has(entityName))
    		{
    			for(String key: failureResponseObject.getJSONObject(entityName).keySet())
    			{
    				JSONObject jsonObject = new JSONObject();
        			jsonObject.put("ID", key);
        			// Only the first message of each record is read.
        			jsonObject.put("STATUS_CODE", failureResponseObject.getJSONObject(entityName).getJSONObject(key).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("status_code"));
        			jsonObject.put("MESSAGE", failureResponseObject.getJSONObject(entityName).getJSONObject(key).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("message"));
        			array.put(jsonObject);
    			}
    		}
    		JSONObject result = new JSONObject().put("INSTANCE_RESTORE_FAILURE_SUMMARY", array);
    		result.put("list_info", new JSONObject());
    		result.getJSONObject("list_info").put("total_count", array.length());
    		result.getJSONObject("list_info").put("row_count", array.length());
    		return result;
    	}
    	catch(IOException e)
    	{
    		throw e;
    	}
    }
    
	/**
	 * Strips the sort and search keys from the input's list_info, which changes the caller's
	 * object. It then copies the remaining keys into a new list_info on the response, replacing
	 * any list_info already there.
	 */
	public void constructResponseListInfo(JSONObject inputJSON,JSONObject responseJSON)
    {
    	inputJSON.getJSONObject("list_info").remove("sort_field");
    	inputJSON.getJSONObject("list_info").remove("sort_order");
    	inputJSON.getJSONObject("list_info").remove("search_fields");
    	responseJSON.put("list_info",new JSONObject());
    	for(String key: inputJSON.getJSONObject("list_info").keySet())
    	{
    		responseJSON.getJSONObject("list_info").put(key, inputJSON.getJSONObject("list_info").get(key));
    	}
    }
    
    /**
     * Logs a system entry naming the current helpdesk when the operation is "backup" or "restore",
     * ignoring case; any other value logs nothing.
     */
    public void populateErrorLog(String operation)
    {
    	if("backup".equalsIgnoreCase(operation))
    	{
    		ErrorLogUtil.getInstance().populateCommonSystemLog("ESM", "Admin", "Triggerd instance backup operation for "+MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()), "", 2, 7);
    	}
    	else if("restore".equalsIgnoreCase(operation))
    	{
    		ErrorLogUtil.getInstance().populateCommonSystemLog("ESM", "Admin", "Triggerd instance restore operation for "+MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()), "", 2, 7);
    	}
    }
}
