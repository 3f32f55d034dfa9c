/*
 * Shared helpers for instance-level backup and restore, holding the key names, patterns and batch
 * sizes that the handlers use. A lazily built shared instance creates a timestamped backup folder
 * per thread, recording its paths in MDHThreadLocal additional info. It reads the ordered entity
 * list from OPToOPEntityDetails, merges JSON inputs, and finds a table's generated key column.
 * removeColumnDetailsFromMetaData and addColumnDetailsToMetaData work as a pair through a
 * caller-owned map: columns stripped from table metadata are stored there and later put back.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportImportUtil {

	/**
	 * Read once when the class loads; DEFAULTDACKUPDIRECTORY builds on it and ends with a
	 * separator, so file names can be appended directly.
	 */
	protected static final String SERVER_PATH = SDDataManager.getInstance().getRootDir();
	public static final String DEFAULTDACKUPDIRECTORY = SERVER_PATH + File.separator + "backup" + File.separator;
	protected static final String IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS = "IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS";
	protected static final String ESM_AUTHORIZATION_BY_FILTER = "ESMACCESSAUTHORIZEDBYFILTER";
	protected static final String SERVER_HOME = System.getProperty("server.dir");
	protected static final String ID = "id";
	protected static final String VALUES = "values";
	protected static final String IS = "is";
	protected static final String UNDERSCORE_CHARACTER = "_";
	protected static final String HYPHEN_CHARACTER = "-";
	protected static final String SLASH_CHARACTER = "/";
	protected static final String JSON_EXTENTION = ".json";
	protected static final String HTML = "html";
	protected static final String DATETIME = "datetime";
	protected static final String GET_LIST = "get_list";
	protected static final String GET_ALL = "get_all";
	protected static final String UPDATE = "SPECIAL_OPERATION";
	protected static final String DO_CONSTANT = "do";
	protected static final String FIELDS_REQUIRED = "fields_required";
	protected static final String HAS_MORE_ROW = "has_more_rows";
	protected static final String ROW_COUNT = "row_count";
	protected static final String SITE_ALREADY_FOUND = "Sites_Already_Found_In_Restoreation_Setup";
	protected static final String DEPARTMENT_ALREADY_FOUND = "Departments_Already_Found_In_Restoreation_Setup";
	protected static final String REGION_ALREADY_FOUND = "Region_Already_Found_In_Restoreation_Setup";
	protected static final String ORGROLES_ALREADY_FOUND = "OrgRoles_Already_Found_In_Restoreation_Setup";
	protected static final String DEPARTMENT_HEAD_UPADTE = "Department_Head_Update";
	protected static final String SYSTEM_USER = "System";
	/**
	 * Group 1 is the image URL path and group 2 its numeric id, e.g.
	 * src="/api/v3/requests/images/42" gives "/api/v3/requests/images/42" and "42"; the middle
	 * segment may hold only lowercase letters, digits, underscores and slashes.
	 */
	protected static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("<img[^>]+src=\"(/api/v3/[a-z0-9_/]+/images/(\\d+))\"");
	/**
	 * Not anchored, so it finds a pair anywhere in the text: "10_25" gives groups "10" and "25".
	 */
	protected static final Pattern RANGE_PATTERN = Pattern.compile("(\\d+)_(\\d+)");

	protected static final Integer ROW_COUNT_VALUE = 100;
	protected static final Integer VALUES_ARRAY_COUNT = 25;
	public static final String INSTANCE_LEVEL_BACKUP_RESTORE_PATH = "INSTANCE_LEVEL_BACKUP_RESTORE_PATH";
	protected static final String INSTANCE_LEVEL_BACKUP_RESTORE_FOLDER_NAME = "INSTANCE_LEVEL_BACKUP_RESTORE_FOLDER_NAME";
	protected static String ILBR_FOLDER_NAME;

	protected static final String UDF_FIELDS_OLD_VS_NEW_API_NAME = "UDF_FIELDS_OLD_VS_NEW_API_NAME";
	protected static final String ALTER_METADATA_COLUMNDEFINITIONS = "alter_metadata_columndefinitions";

	protected static final String HANDLE_ATTACHEMNTS = "handle_attachments";

	protected static final String ENTITY_NAME = "ENTITY_NAME";
	protected static final String TOTAL_COUNT = "TOTAL_COUNT";
	protected static final String SUCCESS_COUNT = "SUCCESS_COUNT";
	protected static final String FAILURE_COUNT = "FAILURE_COUNT";

	/*
	 * A variable which contains all the Instance Backup Restore Metadata entities in the order in which they have to be backedup/Restored
	 */
	private List<String> backupRestoreEntities = null;
	/**
	 * Holder for the shared instance handed out by getInstance.
	 */
	private static ExportImportUtil exportImportUtil = null;

	/**
	 * Captures the mentioned id and its type, e.g. mention="7" mention-type="user" gives "7" and
	 * "user"; the match is case-sensitive, so only "user" and "Technician" with that
	 * capitalisation match.
	 */
	protected static final Pattern MENTION_USER_ID_PATTERN = Pattern.compile("mention=\"(\\d+)\"\\s+mention-type=\"(user|Technician)\"");

	/**
	 * Creates the instance at most once under the class lock, checking again inside the lock so a
	 * racing thread does not build a second one; any exception is printed and the current field
	 * value is returned.
	 */
	protected static ExportImportUtil getInstance() {
		try {
			if (ExportImportUtil.exportImportUtil == null) {
				synchronized(ExportImportUtil.class){
					if (ExportImportUtil.exportImportUtil == null) {
						ExportImportUtil.exportImportUtil = new ExportImportUtil();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ExportImportUtil.exportImportUtil;
	}

	protected void createDirectory(String filePath) {
		File directory = new File(filePath);
		if (!directory.exists()) {
			// mkdir creates only the last path level, so the parent must already exist; its result
			// is ignored.
			directory.mkdir();
		}
	}

	protected void createInstanceBackupDir() {
		// The path is reset before the check, so a path left on this thread by an earlier run is
		// not reused.
		MDHThreadLocal.setAdditionalInfo(INSTANCE_LEVEL_BACKUP_RESTORE_PATH, null);
		if (MDHThreadLocal.getAdditionalInfo(INSTANCE_LEVEL_BACKUP_RESTORE_PATH) == null) {
			// Second resolution in month_day_year_hour_minute_second form, keeping folder names
			// from separate runs distinct.
			String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss").format(new Date().getTime());
			// The archive name is the helpdesk name looked up for the current helpdesk, then the
			// build number and the timestamp, placed under the backup directory with an .ezip
			// extension.
			MDHThreadLocal.setAdditionalInfo(INSTANCE_LEVEL_BACKUP_RESTORE_FOLDER_NAME, (DEFAULTDACKUPDIRECTORY + "instance_backup_" + MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk()) + "_" + SDDataManager.getInstance().getBuildNumber() + "_" + date + ".ezip"));
			// Same stem as the archive name but without the extension, and with the backup
			// directory normalised; this is the working folder.
			MDHThreadLocal.setAdditionalInfo(INSTANCE_LEVEL_BACKUP_RESTORE_PATH, Paths.get(DEFAULTDACKUPDIRECTORY).normalize() + File.separator + "instance_backup_" + MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk()) + "_" + SDDataManager.getInstance().getBuildNumber() + "_" + date);
			// Only the final folder is created, so the backup directory itself must already exist.
			createDirectory((String) MDHThreadLocal.getAdditionalInfo(INSTANCE_LEVEL_BACKUP_RESTORE_PATH));
		}
	}

	/**
	 * Reads the entity names once per instance and caches them, even when the list is empty, so
	 * later table changes are not seen; the list is sorted ascending by ORDERID, which is the
	 * order entities are processed in.
	 */
	protected List<String> getBackupRestoreEntities() throws Exception {
		if ( backupRestoreEntities == null ) {
			final List<String> entities = new ArrayList<>();
			final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("OPToOPEntityDetails"));
			query.addSelectColumn(Column.getColumn("OPToOPEntityDetails", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("OPToOPEntityDetails", "ORDERID"), true));
			final DataObject dObject = DataAccessUtil.getInstance().get(query);
			// With no rows the table is absent from the result, and an empty list is cached.
			if ( dObject.containsTable("OPToOPEntityDetails") ) {
				final Iterator<Row> it = dObject.getRows("OPToOPEntityDetails");
				while ( it.hasNext() ) {
					final Row rowObj = it.next();
					entities.add((String) rowObj.get(ENTITY_NAME));
				}
			}
			backupRestoreEntities = entities;
		}
		return backupRestoreEntities;
	}
	
	/**
	 * Merges additional info into inputJSON in place. An array is walked and each element, which
	 * must be an object, is merged in turn. For an object, missing keys are copied in, nested
	 * objects are merged recursively and array values are appended, while existing scalar values
	 * are kept. Example: {"a":1,"l":[1]} merged with {"a":2,"l":[2],"b":3} gives
	 * {"a":1,"l":[1,2],"b":3}.
	 */
	protected void mergeJSONObjForInternalAPICall(JSONObject inputJSON, Object additionalInfoJSON ){
		
		if(additionalInfoJSON instanceof JSONArray){
			for(int i = 0;i<((JSONArray) additionalInfoJSON).length();i++){
				mergeJSONObjForInternalAPICall(inputJSON, ((JSONArray) additionalInfoJSON).getJSONObject(i));
			}
		}
		if(additionalInfoJSON instanceof JSONObject){
			for(String key : ((JSONObject) additionalInfoJSON).keySet()){
				if(!inputJSON.has(key)){
					inputJSON.put(key, ((JSONObject) additionalInfoJSON).get(key)); //adding object	
				}else{
					// When the new value is an object or array, the existing value under that key
					// must be the same kind, or getJSONObject or getJSONArray throws.
					if(((JSONObject) additionalInfoJSON).get(key) instanceof JSONObject){
						mergeJSONObjForInternalAPICall(inputJSON.getJSONObject(key), ((JSONObject) additionalInfoJSON).get(key)); //adding nested object
					}else if(((JSONObject) additionalInfoJSON).get(key) instanceof JSONArray){
						for(int i=0;i<((JSONObject) additionalInfoJSON).getJSONArray(key).length();i++){
							inputJSON.getJSONArray(key).put(((JSONObject) additionalInfoJSON).getJSONArray(key).get(i)); //adding array object
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first primary key column that has a unique value generator, or null if none has
	 * one; SiteDefinition, matched ignoring case, always maps to SITEID without a metadata lookup.
	 */
	protected String getPKUVHColumnName(String tableName) throws MetaDataException	{
		if("SiteDefinition".equalsIgnoreCase(tableName)){
			return "SITEID";
		}
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		for ( String columnName : tableDefinition.getPrimaryKey().getColumnList() ) {
			if(tableDefinition.getColumnDefinitionByName(columnName).getUniqueValueGeneration()!=null)	{
				return columnName;
			}
		}
		return null;
	}
	
	/**
	 * Removes every column not in the allowed list from the table's metadata definition. The
	 * removed definitions are stored in specialHandlingObject under the table name, so
	 * addColumnDetailsToMetaData can restore them later; the two calls must be paired, or the
	 * metadata stays reduced.
	 */
	protected final void removeColumnDetailsFromMetaData(String tableName, List<String> columnAllowedInBackupRestoreList, Map<String,Object> specialHandlingObject) throws MetaDataException	{
		
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			
		List<ColumnDefinition> columnsToBeRemovedFromMetaData = new ArrayList<ColumnDefinition>();
		for(Object columnDefinitionObj: tableDefinition.getColumnList())	{
			ColumnDefinition columnDefinition = (ColumnDefinition)columnDefinitionObj;
			if(!columnAllowedInBackupRestoreList.contains(columnDefinition.getColumnName()))	{
				columnsToBeRemovedFromMetaData.add(columnDefinition);
			}
		}
		// When every column is allowed, nothing is removed and no entry is recorded.
		if(columnsToBeRemovedFromMetaData.size()>0)	{
			for(ColumnDefinition columnDefinition: columnsToBeRemovedFromMetaData)	{
				tableDefinition.removeColumnDefinition(columnDefinition.getColumnName());
			}
			Map<String, List<ColumnDefinition>> tableNameVsRemovedMetaColumn = new HashMap<>();
			tableNameVsRemovedMetaColumn.put(tableName, columnsToBeRemovedFromMetaData);
			
			// The first table creates the shared map, and later tables add to it; a repeat call
			// for the same table replaces that table's earlier list.
			if(!specialHandlingObject.containsKey(ALTER_METADATA_COLUMNDEFINITIONS))	{
				specialHandlingObject.put(ALTER_METADATA_COLUMNDEFINITIONS, tableNameVsRemovedMetaColumn);
			}
			else	{
				((Map<String, List<ColumnDefinition>>)specialHandlingObject.get(ALTER_METADATA_COLUMNDEFINITIONS)).put(tableName, columnsToBeRemovedFromMetaData);
			}
		}		
	}
	
	/**
	 * Puts each recorded column back on its table, then drops the key, so a second call does
	 * nothing until columns are removed again.
	 */
	protected final void addColumnDetailsToMetaData(Map<String,Object> specialHandlingObject) throws MetaDataException	{
		if(!specialHandlingObject.containsKey(ALTER_METADATA_COLUMNDEFINITIONS))	{
			return;
		}
		Map<String, List<ColumnDefinition>> TableNameVsColumnDefToBeAdded=(Map<String, List<ColumnDefinition>>)specialHandlingObject.get(ALTER_METADATA_COLUMNDEFINITIONS);
		for(Map.Entry<String, List<ColumnDefinition>> entry : TableNameVsColumnDefToBeAdded.entrySet())	{
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(entry.getKey());
			for(ColumnDefinition columnDefinition: entry.getValue())	{
				tableDefinition.addColumnDefinition(columnDefinition);
			}
		}
		specialHandlingObject.remove(ALTER_METADATA_COLUMNDEFINITIONS);
	}
}
