/*
 * Manages the database side and metadata of dynamic and custom modules. It builds table
 * definitions and alters tables through the persistence metadata layer, and records each created
 * table as a DynamicTables row. It reads module, category, status, field and template data, partly
 * through shared caches, and resolves a module's place in the module hierarchy tree to build and
 * cache one DynamicEntity per module. It also reads and updates custom fields through v3 API
 * calls, and registers report sub-modules and report columns through ReportAPI. The table builders
 * depend on each other: a base table must exist before its multiselect or history table, and a
 * history table must exist before its history diff table, because each later definition reads the
 * earlier table's metadata for its foreign key.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleUtil {
	
	private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());
	public static final String DYNAMIC_ENTITY_MAP = "DYNAMIC_ENTITIES_MAP";
	public static final String ENTITY_LAYOUT_MAP = "ENTITY_LAYOUT_MAP";
	public static final String LAYOUT_FIELD_MAP = "LAYOUT_FIELD_MAP";

	/**
	 * Custom modules are on with their licence.
	 */
	public static boolean isCustomModuleEnabled() {
		return SDPAPIUtil.validateLicenseForEntity("custom_module");
	}

	/**
	 * Creates a table keyed by pkCol whose key references refTable's primary key, in module
	 * HelpDeskDynamic, then registers it in DynamicTables. isMultiSelect is unboxed in
	 * getBaseTableDef, so a null value raises a NullPointerException, which is caught and rethrown
	 * wrapped like any other failure. Because the table is created first, a failure while adding
	 * the row leaves the table in place with no DynamicTables row.
	 */
	public static void createDynamicTable(String tableName, String refTable, String pkCol, 
			Boolean isMultiSelect) {
		try {
			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
			TableDefinition td = getBaseTableDef(tableName, refTableDef, pkCol, isMultiSelect);
			String moduleName = "HelpDeskDynamic";
			// The table is created before its DynamicTables row is added. Any failure in either
			// step is logged and rethrown.
			DataAccessUtil.getInstance().createTable(moduleName, td);
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE", moduleName);
			row.set("TABLENAME", tableName);
			dataObject.addRow(row);
			// This is a substring test, so any table name containing UserAdditionalFields anywhere
			// takes the MDHSettings branch instead of a plain add.
			if (tableName.contains("UserAdditionalFields")) {
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			} else {
				DataAccessUtil.getInstance().add(dataObject);
			}
		} catch (Exception e) {
			LOGGER.info("Dynamic Table creation failed for table : "+tableName);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the definition used by the four-argument createDynamicTable. For example, with table
	 * Foo, a refTable Bar keyed on BARID, pkColName BARID and multi-select on, the columns are
	 * MULTISELECT_ID (generated, primary key Foo_PK) and BARID, plus foreign key Foo_FK1 from
	 * BARID to Bar. With multi-select off, BARID itself is the primary key.
	 */
	private static TableDefinition getBaseTableDef(String baseTableName, TableDefinition refTableDef, String pkColName, Boolean isMultiSelect) throws Exception {
		TableDefinition td = new TableDefinition();
		td.setTableName(baseTableName);
		td.setDisplayName(baseTableName);
		
		ColumnDefinition cd = null;
		// Auto-unboxing of the Boolean happens here, so null is not treated as false.
		if(isMultiSelect) {
			cd = new ColumnDefinition();
			cd.setColumnName("MULTISELECT_ID");
			cd.setDataType("BIGINT");
			cd.setMaxLength(19);
			td.addColumnDefinition(cd);
			UniqueValueGeneration uvh = new UniqueValueGeneration();
			uvh.setGeneratorName(baseTableName+".MULTISELECT_ID");
			cd.setUniqueValueGeneration(uvh);
		}
		// cd is reassigned to the pkColName column. That column, not MULTISELECT_ID, is the local
		// column of the foreign key built below.
		cd = new ColumnDefinition();
		cd.setColumnName(pkColName);
		cd.setDataType("BIGINT");
		cd.setMaxLength(19);
		td.addColumnDefinition(cd);
		
		PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
		pkd.setName(baseTableName+"_PK");
		pkd.setTableName(baseTableName);
		pkd.addColumnName(isMultiSelect?"MULTISELECT_ID":pkColName);
		td.setPrimaryKey(pkd);
		
		// Only the first primary-key column of refTable is referenced, so a table with a composite
		// key is linked by its leading column alone.
		String pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(pkCol);
		String fkName = baseTableName+"_FK1";
		// Constraint 1 is the same value getFKConstraint returns for any unrecognised name.
		ForeignKeyDefinition fk = getFK(fkName, 1, cd, refCD, refTableDef.getTableName());
		td.addForeignKey(fk);
		return td;
	}
		
	/**
	 * Adds one column with a single ALTER TABLE; dataType and maxLength are passed through without
	 * checks. On failure the table and column are logged and the original exception is rethrown
	 * unchanged.
	 */
	public static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength) throws Exception {
		ColumnDefinition colDef = new ColumnDefinition();
		colDef.setColumnName(columnName);
		colDef.setTableName(tableName);
		colDef.setDataType(dataType);
		colDef.setMaxLength(maxLength);
		try {
			AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
			alterTable.addColumn(colDef);
			DataAccessUtil.getInstance().alterTable(alterTable);
		} catch (Exception e) {
			LOGGER.info("Dynamic Column creation failed for table : "+tableName +" and column :"+columnName);
			throw e;
		}
	}

	/**
	 * Adds a single-column foreign key named localTable_FK followed by the first number, counting
	 * from 1, that the table does not already use. For example, if Foo has Foo_FK1 and Foo_FK2 the
	 * new key is Foo_FK3; if it has only Foo_FK2, the new key is Foo_FK1. Both tables and both
	 * columns must already exist in the metadata.
	 */
	public static void addForeignKey(String localTable, String refTable, String localCol, String refCol, int fkConstraint) throws Exception {
		TableDefinition localTableDef = MetaDataUtil.getTableDefinitionByName(localTable);
		TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
		ColumnDefinition localCd = localTableDef.getColumnDefinitionByName(localCol);
		ColumnDefinition refCd = refTableDef.getColumnDefinitionByName(refCol);
		int count = 1;
		String partialName = localTable+"_FK";
		String fkName = partialName+count;
		List<ForeignKeyDefinition> foreignKeyList = localTableDef.getForeignKeyList();
		List<String> fkNames = foreignKeyList.stream().map(ForeignKeyDefinition::getName).collect(Collectors.toList());
		while(fkNames.contains(fkName)) {
			fkName = partialName+(++count);
		}
		ForeignKeyDefinition fkd = getFK(fkName, fkConstraint, localCd, refCd, refTable);
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(localTable);
		alterTableQuery.addForeignKey(fkd);
		DataAccessUtil.getInstance().alterTable(alterTableQuery);
	}

	/**
	 * Does nothing when the column is absent. Foreign keys on the column are dropped first, in
	 * their own ALTER, so no constraint still names the column when it is removed. If the column
	 * removal then fails, those keys are already gone. Failures are logged and rethrown.
	 */
	public static void removeColumn(String tableName, String columnName) throws Exception{
		try {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			if(tableDef.hasColumn(columnName)) {
				removeForeignKeys(tableName, columnName);
				alterTableQuery.removeColumn(columnName);
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		} catch (Exception ex) {
			LOGGER.info("Dynamic Column removal failed for table:" + tableName + " column: " + columnName);
			throw ex;
		}
	}

	/**
	 * Collects every foreign key whose getFkColumns() contains the column and drops them all in
	 * one ALTER, so a composite key that includes the column is dropped whole. No ALTER runs when
	 * the column is absent or no key uses it.
	 */
	public static void removeForeignKeys(String tableName, String columnName)throws Exception {
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if(tableDef.hasColumn(columnName)) {
			List<ForeignKeyDefinition> fkDefs = tableDef.getForeignKeyList();
			List<String> fkNames = new ArrayList<String>();
			for (ForeignKeyDefinition fkDef : fkDefs) {
				if (fkDef.getFkColumns().contains(columnName)) {
					fkNames.add(fkDef.getName());
				}
			}
			if (!fkNames.isEmpty()) {
				for (String fkName : fkNames) {
					alterTableQuery.removeForeignKey(fkName);
				}
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		}
	}
	
	/**
	 * Selects MAX(colName) from the table and reads the value back through
	 * executeAndGetCountFromDB with 1. The long result is returned boxed as a Long, even though
	 * the declared type is Object.
	 */
	public static Object getMaxValue(String tableName,String colName) throws Exception {
		Table table = Table.getTable(tableName);
		SelectQuery sqImpl = new SelectQueryImpl(table);
		sqImpl.addSelectColumn(Column.getColumn(table.getTableName(), colName).maximum());
		long maxVal = DButilities.getInstance().executeAndGetCountFromDB(sqImpl, 1);
		return maxVal;
	}

	/**
	 * Builds a foreign key with exactly one column pair. The master table name is passed
	 * separately rather than read from refCD, so the caller must pass the table that owns refCD.
	 */
	public static ForeignKeyDefinition getFK(String fkName, int fkConstraint, ColumnDefinition localCD, ColumnDefinition refCD,
			String refTable) throws Exception {
		ForeignKeyDefinition fkd = new ForeignKeyDefinition();
		fkd.setName(fkName);
		fkd.setConstraints(fkConstraint);
		fkd.setMasterTableName(refTable);
		ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
		fkcd.setLocalColumnDefinition(localCD);
		fkcd.setReferencedColumnDefinition(refCD);
		fkd.addForeignKeyColumns(fkcd);
		return fkd;
	}

	/**
	 * Maps a constraint name, ignoring case, to its number: set_null gives 2, set_default gives 3,
	 * restrict gives 0. Anything else, including null, gives 1, since equalsIgnoreCase on a
	 * literal returns false for null.
	 */
	public static int getFKConstraint(String fkCons) {
		int fkConstraint = 1;
		if("set_null".equalsIgnoreCase(fkCons)) {
			fkConstraint = 2;
		}
		else if("set_default".equalsIgnoreCase(fkCons)) {
			fkConstraint = 3;
		}
		else if("restrict".equalsIgnoreCase(fkCons)){
			fkConstraint = 0;
		}
		return fkConstraint;
	}
	
	/**
	 * Drops the table, then deletes DynamicTables rows whose TABLENAME matches tableName and whose
	 * MODULE matches Custom Module, the value that the TableType overload of createDynamicTable
	 * writes. Failures are logged and swallowed, unlike creation. If the drop throws, the row
	 * deletion is not attempted.
	 */
	public static void dropTable(String tableName) {
		try {
			DataAccessUtil.getInstance().dropTable(tableName);
			Criteria condition = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, QueryConstants.LIKE);
			condition = condition.and(new Criteria(Column.getColumn("DynamicTables", "MODULE"), "Custom Module", QueryConstants.LIKE));
			DataAccessUtil.getInstance().delete(condition);
		} catch (Exception e) {
			LOGGER.info("Table deletion failed for table : "+tableName);
			e.printStackTrace();
		}
	}

	public static boolean isCMDB(APIRequest apiRequest) {
			return true;
	}
	
	/**
	 * Filters the cached copy of the whole EntityReportModule table in memory instead of querying,
	 * and returns the REPORT_ID of each matching row; the list is empty when the module has no
	 * reports.
	 */
	public static List<Long> getReportIdForModule(Long moduleId) throws Exception {
		List<Long> reportIds = new ArrayList<Long>();
		DataObject reportDO = getEntityReportDO();
		Criteria criteria = new Criteria(Column.getColumn("EntityReportModule", "ENTITY_ID"),moduleId,QueryConstants.EQUAL);
		DataObject filteredDO = reportDO.getDataObject("EntityReportModule", criteria);
		Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			reportIds.add((Long) row.getLong(("REPORT_ID")));
		}
		return reportIds;
	}

	  
   /**
    * Same in-memory filter as getReportIdForModule, but with an IN over several module ids. Any
    * failure is logged and turned into SDPAPIException 4004.
    */
   private static ArrayList<Long> getReportIdsForModules(List<Long> moduleIds) throws Exception {
		ArrayList<Long> reportIdsToRet = new ArrayList();
		
		try {
			DataObject reportDO = getEntityReportDO();
			Criteria criteria = new Criteria(Column.getColumn("EntityReportModule", "ENTITY_ID"), moduleIds.toArray(),QueryConstants.IN);
			DataObject filteredDO = reportDO.getDataObject("EntityReportModule", criteria);
			
			Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");
			while(iterator.hasNext()) {
				
				Row row = iterator.next();
				reportIdsToRet.add(row.getLong("REPORT_ID"));
			}
			
			return reportIdsToRet;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			throw new SDPAPIException(4004);
		}
	}

	
	
	/**
	 * On a cache miss, reads every EntityReportModule row with a null criteria and stores the
	 * result under ENTITY_REPORT, registered against the EntityReportModule table. Both report-id
	 * lookups above share this copy.
	 */
	private static DataObject getEntityReportDO() throws Exception {
	  DataObject reportDO = (DataObject)CacheUtil.getFromCache("ENTITY_REPORT");
	   if(reportDO == null) {
			reportDO = DataAccessUtil.getInstance().get(("EntityReportModule"), (Criteria)null);
			CacheUtil.addToCache("ENTITY_REPORT", reportDO, Arrays.asList(new String[]{ "EntityReportModule"}));
	  }
	  return reportDO;
 	}
	
  /**
   * Despite the name, returns report ids. It first reads the ENTITY_ID of each EntityFieldMapping
   * row for the field, then passes those module ids to getReportIdsForModules. Any failure on the
   * way is logged and rethrown as SDPAPIException 4004.
   */
  public static ArrayList<Long> getReportModulesForField(Long fieldId) throws Exception {
		ArrayList<Long> reportIds = new ArrayList();
		
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			List<Object[]> resultObj = (List)DButilities.getInstance().executeAndGetValueFromDB(selectQuery, false);
			Iterator<Object[]> idRows = resultObj.iterator();
			
		 	ArrayList<Long> moduleIds = new ArrayList();
			
			while(idRows.hasNext()) {
				// Going through String.valueOf accepts any numeric type the query returns. A null
				// id becomes the text "null", fails to parse, and ends as error 4004.
				moduleIds.add(Long.parseLong(String.valueOf(idRows.next()[0])));
			}
			reportIds = getReportIdsForModules(moduleIds);
			return reportIds;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
			throw new SDPAPIException(4004);
		}
	}   
	
	

 
	public static long getCustomTemplateId(String templateName) throws Exception {
		long templateId = 0;
		return templateId;
	}

	/**
	 * Matches API_NAME exactly and returns the ENTITY_ID of the first matching row, or null when
	 * no row matches.
	 */
	public static Long getEntityID(String entityName) throws Exception{
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, QueryConstants.EQUAL));//No I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("EntityDefinition")) {
			Row row = dObj.getFirstRow("EntityDefinition");
			return (Long)row.getLong("ENTITY_ID");
		}
		return toReturn;
	}

	/**
	 * The id of the category of entities of that name (EntityCategories: asset, cmdb…); null for
	 * none, or when it can't be read (logged: ProductTypeEntityUtil asks for it outside a try).
	 */
	public static Long getCategoryId(String categoryName) {
		try {
			DataObject dObj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL, false));
			return dObj.containsTable("EntityCategories") ? dObj.getFirstRow("EntityCategories").getLong("CATEGORY_ID") : null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The category " + categoryName + " could not be read", e);
			return null;
		}
	}

	/**
	 * The name of a module's status (EntityStatus: published, draft, retired…) of that id; null
	 * for none.
	 */
	public static String getStatusName(Long statusId) {
		return getNames("EntityStatus", "STATUS_ID").get(statusId);
	}

	/**
	 * The id of the module status of that name; null for none.
	 */
	public static Long getStatusId(String statusName) {
		// Linear scan of the cached names. If two statuses share a name, the one returned is
		// whichever the HashMap iteration reaches first.
		for (java.util.Map.Entry<Long, String> status : getNames("EntityStatus", "STATUS_ID").entrySet()) {
			if (status.getValue() != null && status.getValue().equals(statusName)) {
				return status.getKey();
			}
		}
		return null;
	}

	/**
	 * Per-table cache of id-to-NAME maps, filled only by getNames and guarded by its lock. It is
	 * keyed by table alone, so a table read once with one id column is returned as it is even if a
	 * later call names another id column.
	 */
	private static final java.util.Map<String, java.util.Map<Long, String>> NAMES = new HashMap<>();

	/**
	 * The NAME of each row of the table by its id, read once (a failed read is logged and read
	 * again next time).
	 */
	private static synchronized java.util.Map<Long, String> getNames(String table, String idColumn) {
		java.util.Map<Long, String> names = NAMES.get(table);
		if (names == null) {
			names = new HashMap<>();
			try {
				DataObject dObj = DataAccessUtil.getInstance().get(table, (Criteria) null);
				// If reading fails partway through, the partly filled map is returned but not
				// stored, so the next call reads the table again. A map that is stored is the same
				// instance handed to every later caller.
				Iterator<Row> rows = dObj.getRows(table);
				while (rows.hasNext()) {
					Row row = rows.next();
					names.put(row.getLong(idColumn), row.getString("NAME"));
				}
				NAMES.put(table, names);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The names of " + table + " could not be read", e);
			}
		}
		return names;
	}

	/**
	 * The fields of the entity (ColumnAliases), id to API name.
	 */
	public static org.apache.commons.collections4.BidiMap<Long, String> getFieldIdNameMap(Long entityId) throws com.calvodex.sdpod.v3api.SDPAPIException {
		// Rows with a null API_NAME are skipped. DualHashBidiMap keeps values unique, so if two
		// rows share an API name, putting the second removes the first id, and only the last one
		// read stays. A read failure becomes SDPAPIException 4004.
		org.apache.commons.collections4.BidiMap<Long, String> fields = new org.apache.commons.collections4.bidimap.DualHashBidiMap<>();
		try {
			DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			if (dObj.containsTable("ColumnAliases")) {
				java.util.Iterator rows = dObj.getRows("ColumnAliases");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					if (row.get("API_NAME") != null) {
						fields.put(row.getLong("COLUMNALIASESID"), (String) row.get("API_NAME"));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The fields of entity " + entityId + " could not be read", e);
			throw new com.calvodex.sdpod.v3api.SDPAPIException(4004);
		}
		return fields;
	}

	/**
	 * Reads CIType through ResourcesUtil and returns TYPENAME for the id, or null when no row
	 * matches.
	 */
	public static String getCITypeName(Long ciTypeID) throws Exception {
		DataObject allCITypesDO = ResourcesUtil.getInstance().get("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, QueryConstants.EQUAL));
		if(allCITypesDO.containsTable("CIType")){
			return (String)allCITypesDO.getFirstRow("CIType").get("TYPENAME");
		}else{
			return null;
		}
		
		
	}
	
	/**
	 * Fetches a custom field with a v3 GET under /custom_templates/<templateId>/fields and
	 * reshapes it into the JSON form with keys fieldName, description, ciTypeId, fieldType,
	 * dataType, values, defaultValue and templateId. org.json get throws when field_type,
	 * display_name, description or default_value is missing from the response.
	 */
	public static JSONObject  getAttributeProperties(Long attributeId, Long templateId) throws Exception {
		JSONObject jsonObject = new JSONObject();
		String fieldType;
		String dataType;

		String urlPath = "/custom_templates/" + templateId + "/fields";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall("custom_field", attributeId, EntityOperation.GET, null,
				navInfo, false, null);
		JSONObject apiCFResultJSON = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("custom_field");
		
		fieldType = apiCFResultJSON.get("field_type").toString();

		dataType = null;
		// Label mapping: Single Line, Multi Line and Pick List become single-line, multi-line and
		// pick-list with dataType String; Numeric becomes numeric with Number; Date/Time becomes
		// date-time with DateTime. Any other label passes through unchanged with dataType left
		// null, and org.json's put drops a null value, so the dataType key is then absent.
		if (fieldType != null && ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType))) {
			dataType = "String";
			if ("Single Line".equals(fieldType)) {
				fieldType = "single-line";
			} else if ("Multi Line".equals(fieldType)) {
				fieldType = "multi-line";
			} else if ("Pick List".equals(fieldType)) {
				fieldType = "pick-list";
			}
		} else if (fieldType != null && "Numeric".equals(fieldType)) {
			dataType = "Number";
			fieldType = "numeric";
		} else if (fieldType != null && "Date/Time".equals(fieldType)) {
			dataType = "DateTime";
			fieldType = "date-time";
		}
		jsonObject.put("fieldName", apiCFResultJSON.get("display_name"));
		jsonObject.put("description", apiCFResultJSON.get("description"));
		jsonObject.put("ciTypeId", 4);
		jsonObject.put("fieldType", fieldType);
		jsonObject.put("dataType", dataType);
		// Compares the raw field_type from the response, because fieldType has already been
		// rewritten to pick-list by this point.
		if (apiCFResultJSON.get("field_type").equals("Pick List")) {
			JSONArray pickListValuesJSONArray = apiCFResultJSON.getJSONArray("allowed_values");
			String pickListValues[] = new String[pickListValuesJSONArray.length()];
			for (int i = 0; i < pickListValuesJSONArray.length(); i++) {
				// Each allowed value must be a JSON object whose value entry is a string; anything
				// else throws a ClassCastException to the caller.
				JSONObject item = (JSONObject) pickListValuesJSONArray.get(i);
				pickListValues[i] = (String) item.get("value");
			}
			jsonObject.put("values", pickListValues);
		} else {
			jsonObject.put("values", new String[0]);
		}
		jsonObject.put("defaultValue", apiCFResultJSON.get("default_value"));
		jsonObject.put("templateId", templateId);

		return jsonObject;
	}
	
	/**
	 * Updates a custom field's name, description, default value and, for pick lists, its allowed
	 * values. Input is read from request parameters or a HashMap, and the change is sent as a v3
	 * UPDATE under /custom_templates/<templateId>/fields. Returns the field id when the final
	 * status is SUCCESS, and -1 on any other status or on an exception inside the try.
	 */
	public static Long updateCIAttribute(Object obj) {

		// This parse is outside the try, so a missing or non-numeric attributeId throws a
		// NumberFormatException to the caller instead of returning -1.
		Long fieldId = Long.valueOf(getValue(obj, "attributeId"));
		String templateId = getValue(obj, "templateId");
		String fieldName = getValue(obj, "attName");
		String description = getValue(obj, "attDescription");
		String defaultValue = getValue(obj, "attDefaultValue");

		JSONObject inputData2 = new JSONObject();

		try {

			if ("pick-list".equals(getValue(obj, "fieldType"))) {
				// pickListJSON must be a JSON object with a values array. Each entry is turned
				// into {"value": ...}, and an empty or absent string leaves allowed_values out of
				// the update.
				String pickListJSON = getValue(obj, "pickListJSON");
				if (pickListJSON != null && !"".equals(pickListJSON)) {
					JSONArray pickListItems = new JSONArray();
					JSONObject jsonObject = new JSONObject(pickListJSON);
					JSONArray jsonArr = jsonObject.getJSONArray("values");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject val = new JSONObject();
						// Turns encoded hash signs back into text; for example, A%23B is sent as
						// A#B.
						val.put("value", jsonArr.get(i).toString().replace("%23", "#"));
						pickListItems.put(val);
					}
					inputData2.put("allowed_values", pickListItems);
				}
			}
			if (defaultValue != null) {
				inputData2.put("default_value", defaultValue);
			}
			// org.json's put removes a key when given null, so a missing name or description is
			// left out of the update rather than sent as null.
			inputData2.put("display_name", fieldName);
			inputData2.put("description", description);

			String urlPath = "/custom_templates/" + templateId + "/fields";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("custom_field", fieldId, EntityOperation.UPDATE,
					inputData2, navInfo, null, false, null, true, null);
			if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				return fieldId;
			} else {
				return fieldId = -1l;

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception when updating attribute {0} for CI Type {1}",
					new Object[] { fieldId, templateId });
			e.printStackTrace();
			return fieldId = -1l;
		}

	}
	
	/**
	 * Reads a request parameter when obj is an HttpServletRequest; otherwise obj must be a HashMap
	 * holding String values. Any other type, or a non-String value, throws a ClassCastException.
	 */
	private static String getValue(Object obj, String key) {
		if (obj instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) obj;
			return request.getParameter(key);
		}
		HashMap map = (HashMap) obj;
		return (String) map.get(key);
	}
	
	/**
	 * Looks the module up by name in the shared module hierarchy tree, passing false as the lookup
	 * flag; getModuleDetailByApiPluralName makes the same call with true.
	 */
	public static SDModuleDetail getModuleDetails(String name) {
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		SDModuleDetail module = moduleTree.getModuleDetail(name,false);
		return module;
	}
	
	public static SDModuleDetail getModuleDetails(Long moduleId) {
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		SDModuleDetail module = moduleTree.getModuleDetail(moduleId);
		return module;
	}
	
	public static SDModuleDetail getModuleDetailByApiPluralName(String pluralName) {
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		SDModuleDetail module = moduleTree.getModuleDetail(pluralName,true);
		return module;
	}
	
	/**
	 * Takes the first id returned by getParentModules as the root, which relies on
	 * getAllParents(true) listing the root first. A module with no parents is its own root.
	 */
	public static SDModuleDetail getRootModuleDetails(Long currentModuleId) {
		SDModuleDetail rootModuleObj = null;
		List<Long> parentModulesList = getParentModules(currentModuleId);
		if (!parentModulesList.isEmpty()) {
			Long rootModuleID = parentModulesList.get(0);
			rootModuleObj = getModuleDetails(rootModuleID);
		} else {
			rootModuleObj = getModuleDetails(currentModuleId);
		}
		return rootModuleObj;
	}
	
	/**
	 * Returns the ids of the module's parents in the order getAllParents(true) gives them.
	 * getRootModuleDetails reads the first entry as the root.
	 */
	public static ArrayList<Long> getParentModules(Long moduleId) {
		ArrayList<Long> parentIdList = new ArrayList<Long>();
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		ArrayList<SDModuleDetail> parentList = moduleTree.getModuleNode(moduleId).getAllParents(true);
		for(SDModuleDetail module : parentList) {
			parentIdList.add(module.getId());
		}
		return parentIdList;
	}
	
	/**
	 * Returns the ids of every child the tree node reports for the module, in the order the tree
	 * gives them.
	 */
	public static ArrayList<Long> getChildModules(Long moduleId) {
		ArrayList<Long> childrenIdList = new ArrayList<Long>();
		ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
		ArrayList<SDModuleDetail> childrenList = moduleTree.getModuleNode(moduleId).getAllChildren();
		for(SDModuleDetail module : childrenList) {
			childrenIdList.add(module.getId());
		}
		return childrenIdList;
	}
	
	/**
	 * Returns the DynamicEntity for a module, from the LRU cache named DYNAMIC_ENTITY_MAP, keyed
	 * by module id, when present. On a miss it builds one from the template entity of the module's
	 * category and its path under the root module. module must not be null, since its id is read
	 * before any check.
	 */
	public static Entity getDynamicEntityByModule(SDModuleDetail module) {
		DynamicEntity entity = null;
		Long moduleId=module.getId();
		
		try {
			// A cache failure is ignored and handled as a miss, so the entity is rebuilt.
			entity = (DynamicEntity) CacheUtil.getFromLRUCache(DYNAMIC_ENTITY_MAP,moduleId);
		} catch(Exception ex) {
			// Ignore
		}
		if(entity == null) {
		
			SDModuleDetail rootModule = (module != null )? getRootModuleDetails(moduleId) : null;
			if (module != null && rootModule != null) {
				TemplateEntity templateEntity = getTemplateEntity(module.getCategoryId());
				if (templateEntity == null) {
					// This returns before the caching step, so a category without a usable
					// template entity is looked up again on the next call.
					return null;
				}
				// For a child module, the path joins both plural names, for example
				// /assets/laptops for root assets and child laptops, and the module id is passed
				// as the last argument. A root module gets /assets and null there.
				if(!moduleId.equals(rootModule.getId())) {
					String path = "/"+rootModule.getApiPluralName()+"/"+module.getApiPluralName();
					String parent = getParentName(templateEntity, module);
					templateEntity.setParentEntityName(parent);
					entity = new DynamicEntity(templateEntity, module.getName(), path, module.getApiPluralName(), rootModule.getId(), moduleId);
				}else {
					String path = "/"+rootModule.getApiPluralName();
					String parent = getParentName(templateEntity, rootModule);
					templateEntity.setParentEntityName(parent);
					entity = new DynamicEntity(templateEntity, module.getName(), path, module.getApiPluralName(), rootModule.getId(), null);
				}
			}
			try {
				// The result is cached against EntityDefinition, and any caching error is ignored.
				CacheUtil.addToLRUCache(DYNAMIC_ENTITY_MAP,moduleId, entity,Arrays.asList(new String[]{ "EntityDefinition"}));
			} catch(Exception ex) {
				// Ignore
			}
		}
		return entity;
	}
	
	/**
	 * The default layout of a module, as the module entity keeps it.
	 */
	public static JSONObject getDefaultLayout(Entity moduleEntity, Long moduleId) throws Exception {
		return SDModuleUtil.getDefaultLayout(moduleEntity, moduleId);
	}

	private static String getParentName(TemplateEntity templateEntity, SDModuleDetail module) {
		return null;
	}
	
	/**
	 * The name of a module category (entity_category), or null when it cannot be read.
	 */
	public static String getCategoryName(Long categoryId) {
		try {
			return SDPAPIUtil.getEntityBeanObject("entity_category", categoryId).getString("name");
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Unable to get the name of the category with id : " + categoryId, ex);
			return null;
		}
	}

	/**
	 * Reads the category's template_entity name and looks up the entity of that name. Any failure,
	 * including an entity that is not a TemplateEntity, is logged and gives null.
	 */
	private static TemplateEntity getTemplateEntity(Long categoryId) {
		try {
			EntityBeanObject catBean = SDPAPIUtil.getEntityBeanObject("entity_category", categoryId);
			String templateEnt = catBean.getString("template_entity");
			return (TemplateEntity) Entity.getByName(templateEnt);
		} catch(Exception ex) {
			LOGGER.severe("Unable to get the template entity for the category with id : "+categoryId);
			ex.printStackTrace();
			return null;
		}
	}


	/**
	 * Adds a report column for each reportable field of the template entity to the report module's
	 * sub-module. Order ids count up from 1: a plain field takes one and a reference field takes
	 * two. For example, fields name then owner, where owner is a reference, get 1 for name, 2 for
	 * owner's joined name column and 3 for its id column. A failure is logged and stops the loop,
	 * and the columns already added stay.
	 */
	public static void addTemplateEntityReportColumns(Entity templateEntity, Long reportModuleId) {
		if(templateEntity==null){
			return;
		}

		Long orderId = 1l;
		Long subModuleId;
		try {
			subModuleId = ReportAPI.getInstance().getSubModuleID(reportModuleId,null);
			for(Field field : templateEntity.getFields()){
				
				// UDF holders, standalone CRUD fields, collections and internal fields get no
				// report column.
				if(field.isUDFFieldHolder() || field.isStandaloneCRUD() || field.isCollection() || field.isInternal()){
					continue;
				}
				
				Boolean displayStatus = Boolean.TRUE;
				Long map2submodule = -1l;
				
				if(field.getRefEntity() != null){
					String tableName = field.getTableName();
					String columnName = field.getColumnName();
					
					Entity refEnt = field.getRefEntity();
					String refTable = refEnt.getIdentifierField().getTableName();
					
					// The alias keeps joins for two references to the same table apart. For
					// example, column OWNER on table Asset referring to an entity held in SDUser
					// with id column USERID gives alias SDUser_OWNER and criteria
					// Asset.OWNER=SDUser_OWNER.USERID, in a LEFT join sub-module named
					// Report_<reportModuleId>_OWNER.
					String refTableAlias = refTable + "_"+ columnName;
					String refIdColumn = refEnt.getIdentifierField().getColumnName();
					String refColumn = refEnt.getFieldByName("name").getColumnName();
					
					String criteria = tableName + "." + columnName + "=" + refTableAlias+"."+refIdColumn;
					map2submodule = ReportAPI.getInstance().addSubModule(
							reportModuleId, "Report_" + reportModuleId + "_" + columnName,refTable, refTableAlias,criteria, "LEFT");
					// The referenced entity's name column is shown under the field's display name,
					// so the raw id column added next is hidden.
					ReportAPI.getInstance().addReportColumnDetails(map2submodule, refColumn, null,field.getDisplay_name(), null, false,displayStatus, -1L, String.class.getName(), orderId++,false,null);
					displayStatus = Boolean.FALSE;
				}
				// map2submodule stays -1 for plain fields; for references, it links the hidden id
				// column to the join sub-module just added.
				ReportAPI.getInstance().addReportColumnDetails(subModuleId, field.getColumnName(), null,field.getDisplay_name(), null, Boolean.FALSE,displayStatus, map2submodule, getReportDataType(field.getFieldType()), orderId++,field.isSelectable(),null);
			}
		} catch (Exception e) {
			LOGGER.severe("Template entity fields Report column creation failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a field type to a Java class name for report columns: BOOLEAN to Boolean, DATE and
	 * DATETIME to Date, LONG and REFERED_FIELD to Long, DOUBLE to Double, and every other type to
	 * String. A null type throws a NullPointerException at the switch.
	 */
	public static String getReportDataType(FieldType fieldType){
		String dataType = null;
		switch (fieldType) {
			case BOOLEAN:
					dataType = Boolean.class.getName();
				break;
			case DATE:
			case DATETIME:
					dataType = Date.class.getName();
				break;
			case LONG:
			case REFERED_FIELD:
					dataType = Long.class.getName();
				break;
			case DOUBLE:
				dataType = Double.class.getName();
				break;	
			default:
				dataType = String.class.getName();
				break;
		}
		return dataType;
	}
	
	/**
	 * Returns the ENTITY_ID of the TemplateDefinition row for the template, or null when no row
	 * matches.
	 */
	public static Long getEntityIdForTemplate(Long templateId) throws Exception {
		Long entityId = null;
		Criteria crit = new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"), templateId,
				QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("TemplateDefinition", crit);
		if (dob.containsTable("TemplateDefinition")) {
			entityId = (Long) dob.getFirstValue("TemplateDefinition", "ENTITY_ID");
		}
		return entityId;
	}
	
	/**
	 * Both this and getEntityName look the id up in the module hierarchy tree rather than the
	 * database.
	 */
	public static boolean canEntityBeReferred(Long entityId) {
		SDModuleDetail moduleDetail = getModuleDetails(entityId);
		return moduleDetail.canBeReferred();
	}
	
	public static String getEntityName(Long entityId) {
		SDModuleDetail moduleDetail = getModuleDetails(entityId);
		return moduleDetail.getName();
	}
	
	/**
	 * No sort order is set, so when a field is mapped to several modules the row returned is not
	 * fixed. getEntitiesForField sorts by ID.
	 */
	public static Long getEntityIDForField(Long fieldID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldID, QueryConstants.EQUAL));//No I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("EntityFieldMapping")) {
			Row row = dObj.getFirstRow("EntityFieldMapping");
			return (Long)row.getLong("ENTITY_ID");
		}
		return null;
	}

	/**
	 * The ids of the modules the field is mapped to (EntityFieldMapping), in the order of the
	 * mappings; empty when it is mapped to none.
	 */
	public static List<Long> getEntitiesForField(Long fieldID) throws Exception {
		List<Long> entityIds = new ArrayList<Long>();
		if (fieldID == null) {
			return entityIds;
		}
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldID, QueryConstants.EQUAL));
		// Sorting on the mapping ID ascending gives the ids in the order the mappings were
		// numbered.
		sql.addSortColumn(new SortColumn(Column.getColumn("EntityFieldMapping", "ID"), true));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(sql).getRows("EntityFieldMapping");
		while (rows.hasNext()) {
			entityIds.add(rows.next().getLong("ENTITY_ID"));
		}
		return entityIds;
	}

	/**
	 * Selects which table createDynamicTable builds: the base table, or the _multiselect, _history
	 * or _historydiff table derived from it.
	 */
	public static enum TableType{BASE,MULTISELECT,HISTORY,HISTORYDIFF};
	  
	/**
	 * Builds the definition from the base name, then switches tableName to the derived name so the
	 * DynamicTables row records the table actually created. For example, Laptop with HISTORY
	 * creates and registers Laptop_history. Tables are created in module Asset but registered as
	 * Custom Module, the value dropTable deletes by. A null type throws at the switch and leaves
	 * through the same wrapped RuntimeException.
	 */
	public  static void createDynamicTable(String tableName,TableType type){
	        TableDefinition td = null;
	        try {
	            switch (type) {
	            case BASE://# NO I18N
	                td = getBaseTableDef(tableName);
	                break;
	            case MULTISELECT://# NO I18N
	                td = getMultiSelectTableDef(tableName);
	                tableName = tableName + "_multiselect";//# NO I18N
	                break;
	            case HISTORY:
	                td = getHistoryTableDef(tableName);
	                tableName = tableName + "_history";//NO I18N
	                break;
	            case HISTORYDIFF:
	                td = getHistoryDiffTableDef(tableName);
	                tableName = tableName + "_historydiff";//NO I18N
	                break;
	            default:
	                break;
	            }
	            DataAccessUtil.getInstance().createTable("Asset", td);//NO I18N
	            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
	            Row row = new Row("DynamicTables");//NO I18N
	            row.set("MODULE", "Custom Module");//NO I18N
	            row.set("TABLENAME", tableName);//NO I18N
	            dataObject.addRow(row);
	            // Same substring routing as the other createDynamicTable: names containing
	            // UserAdditionalFields are added through MDHSettings.
	            if(tableName.contains("UserAdditionalFields")) { //$NON-NLS-1$
	            	MDHSettings.getInstance().addAllHelpdeskData(dataObject);
	            }
	            else {
	            	DataAccessUtil.getInstance().add(dataObject);
	            }
	        } catch (Exception e) {
	        	// Failures are logged and rethrown, so a caller can tell that the table or its
	        	// DynamicTables row may not exist.
	        	LOGGER.info("Dynamic Table creation failed for table : "+ tableName);
	            e.printStackTrace();
	            throw new RuntimeException(e);
	        }
	    }

	    /**
	     * The base table has a single column, INSTANCE_ID, filled by the generator named
	     * <table>.INSTANCE_ID and serving as primary key <table>_PK.
	     */
	    private static TableDefinition getBaseTableDef(String baseTableName) {
	        TableDefinition td = new TableDefinition();
	        td.setTableName(baseTableName);
	        td.setDisplayName(baseTableName);
	        //INSTANCE ID
	        ColumnDefinition cd = new ColumnDefinition();
	        cd.setColumnName("INSTANCE_ID");     //NO I18N
	        cd.setDataType("BIGINT");   //NO I18N
	        cd.setMaxLength(19);

	        UniqueValueGeneration uvh = new UniqueValueGeneration();
	        uvh.setGeneratorName(baseTableName + ".INSTANCE_ID");  //NO I18N
	        cd.setUniqueValueGeneration(uvh);

	        td.addColumnDefinition(cd);

	        //PK Constraint
	        PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
	        pkd.setName(baseTableName + "_PK");  //NO I18N
	        pkd.setTableName(baseTableName);
	        pkd.addColumnName("INSTANCE_ID");  //NO I18N
	        td.setPrimaryKey(pkd);
	        return td;
	    }

	    /**
	     * INSTANCE_ID is both the primary key and a foreign key to the base table's INSTANCE_ID,
	     * and it has no generator. Each row therefore takes an existing base instance's id, and
	     * there is at most one row per instance.
	     */
	    private static TableDefinition getMultiSelectTableDef(String baseTableName) throws Exception {
	        String msTableName = baseTableName + "_multiselect";  //NO I18N
	        TableDefinition td = new TableDefinition();
	        td.setTableName(msTableName);
	        td.setDisplayName(msTableName);
	        //INSTANCE ID
	        ColumnDefinition cd = new ColumnDefinition();
	        cd.setColumnName("INSTANCE_ID");     //NO I18N
	        cd.setDataType("BIGINT");   //NO I18N
	        cd.setMaxLength(19);
	        td.addColumnDefinition(cd);
	        //PK
	        PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
	        pkd.setName(msTableName + "_PK");         //NO I18N
	        pkd.setTableName(msTableName);
	        pkd.addColumnName("INSTANCE_ID");         //NO I18N
	        td.setPrimaryKey(pkd);
	        //FK
	        TableDefinition refTd = MetaDataUtil.getTableDefinitionByName(baseTableName);
	        ColumnDefinition refCD = refTd.getColumnDefinitionByName("INSTANCE_ID");//NO I18N
	        ForeignKeyDefinition fkd = getFK(msTableName + "_FK1", 1, cd, refCD, baseTableName); //NO I18N
	        td.addForeignKey(fkd);
	        return td;
	    }

	    /**
	     * History rows get their own generated HISTORYID key and point to the base instance
	     * through INSTANCE_ID and to SDUser.USERID through OPERATIONOWNERID. OPERATION and
	     * DESCRIPTION are CHAR, and OPERATIONTIME is a BIGINT.
	     */
	    private static TableDefinition getHistoryTableDef(String baseTableName) throws Exception {
	        String historyTableName = baseTableName + "_history"; //NO I18N
	        TableDefinition td = new TableDefinition();
	        td.setTableName(historyTableName);
	        td.setDisplayName(historyTableName);
	        // HISTORYID
	        ColumnDefinition cd = new ColumnDefinition();
	        cd.setColumnName("HISTORYID");         //NO I18N
	        cd.setDataType("BIGINT");         //NO I18N
	        cd.setMaxLength(19);

	        UniqueValueGeneration uvh = new UniqueValueGeneration();
	        uvh.setGeneratorName(historyTableName + ".HISTORYID");  //NO I18N
	        cd.setUniqueValueGeneration(uvh);

	        td.addColumnDefinition(cd);

	        //PK Constraint
	        PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
	        pkd.setName(historyTableName + "_PK");         //NO I18N
	        pkd.setTableName(historyTableName);
	        pkd.addColumnName("HISTORYID");         //NO I18N
	        td.setPrimaryKey(pkd);

	        //INSTANCE ID
	        cd = new ColumnDefinition();
	        cd.setColumnName("INSTANCE_ID");         //NO I18N
	        cd.setDataType("BIGINT");         //NO I18N
	        cd.setMaxLength(19);
	        td.addColumnDefinition(cd);
	        //FK
	        TableDefinition refTd = MetaDataUtil.getTableDefinitionByName(baseTableName);
	        ColumnDefinition refCD = refTd.getColumnDefinitionByName("INSTANCE_ID");//NO I18N
	        ForeignKeyDefinition fkd = getFK(historyTableName + "_FK1", 1, cd, refCD, baseTableName); //NO I18N
	        td.addForeignKey(fkd);

	        //OPERATION  : CHAR
	        cd = new ColumnDefinition();
	        cd.setColumnName("OPERATION"); //NO I18N
	        cd.setDataType("CHAR"); //NO I18N
	        td.addColumnDefinition(cd);

	        //OPERATIONOWNERID
	        cd = new ColumnDefinition();
	        cd.setColumnName("OPERATIONOWNERID"); //NO I18N
	        cd.setDataType("BIGINT");  //NO I18N
	        td.addColumnDefinition(cd);

	        // SDUser must exist in the metadata too, since OPERATIONOWNERID references its USERID.
	        refTd = MetaDataUtil.getTableDefinitionByName("SDUser");   //NO I18N
	        refCD = refTd.getColumnDefinitionByName("USERID");   //NO I18N
	        fkd = getFK(historyTableName + "_FK2", 1, cd, refCD, "SDUser"); //NO I18N
	        td.addForeignKey(fkd);

	        //DESCRIPTION
	        cd = new ColumnDefinition();
	        cd.setColumnName("DESCRIPTION"); //NO I18N
	        cd.setDataType("CHAR"); //NO I18N
	        td.addColumnDefinition(cd);

	        //OPERATIONTIME
	        cd = new ColumnDefinition();
	        cd.setColumnName("OPERATIONTIME"); //NO I18N
	        cd.setDataType("BIGINT"); //NO I18N
	        td.addColumnDefinition(cd);

	        return td;
	    }

	    /**
	     * Diff rows get a generated HISTORYDIFFID and point to their history row through
	     * HISTORYID. COLUMNNAME, PREV_VALUE and CURRENT_VALUE hold one changed column each as
	     * CHAR.
	     */
	    private  static TableDefinition getHistoryDiffTableDef(String baseTableName) throws Exception {
	        String historyTableName = baseTableName + "_history"; //NO I18N
	        String historyDiffTableName = baseTableName + "_historydiff";
	        TableDefinition td = new TableDefinition();
	        td.setTableName(historyDiffTableName);
	        td.setDisplayName(historyDiffTableName);

	        ColumnDefinition cd = new ColumnDefinition();
	        cd.setColumnName("HISTORYDIFFID");         //NO I18N
	        cd.setDataType("BIGINT");         //NO I18N
	        cd.setMaxLength(19);

	        UniqueValueGeneration uvh = new UniqueValueGeneration();
	        uvh.setGeneratorName(historyDiffTableName + ".HISTORYDIFFID");  //NO I18N
	        cd.setUniqueValueGeneration(uvh);

	        td.addColumnDefinition(cd);

	        //PK Constraint
	        PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
	        pkd.setName(historyDiffTableName + "_PK");  //NO I18N
	        pkd.setTableName(historyDiffTableName);
	        pkd.addColumnName("HISTORYDIFFID");  //NO I18N
	        td.setPrimaryKey(pkd);

	        //HISTORYID
	        cd = new ColumnDefinition();
	        cd.setColumnName("HISTORYID");  //NO I18N
	        cd.setDataType("BIGINT");  //NO I18N
	        cd.setMaxLength(19);
	        td.addColumnDefinition(cd);
	        //FK
	        TableDefinition refTd = MetaDataUtil.getTableDefinitionByName(historyTableName);
	        ColumnDefinition refCD = refTd.getColumnDefinitionByName("HISTORYID");//NO I18N
	        ForeignKeyDefinition fkd = getFK(historyDiffTableName + "_FK1", 1, cd, refCD, historyTableName); //NO I18N
	        td.addForeignKey(fkd);

	        //COLUMNNAME
	        cd = new ColumnDefinition();
	        cd.setColumnName("COLUMNNAME");  //NO I18N
	        cd.setDataType("CHAR");  //NO I18N
	        td.addColumnDefinition(cd);

	        //PREV_VALUE
	        cd = new ColumnDefinition();
	        cd.setColumnName("PREV_VALUE");  //NO I18N
	        cd.setDataType("CHAR");  //NO I18N
	        td.addColumnDefinition(cd);

	        //CURRENT_VALUE
	        cd = new ColumnDefinition();
	        cd.setColumnName("CURRENT_VALUE");  //NO I18N
	        cd.setDataType("CHAR");  //NO I18N
	        td.addColumnDefinition(cd);
	        return td;
	    }

	    public static Long getParentId(APIRequest apiRequest) {
	    	return -1L;
	    }
	    
		/**
		 * Reads through MDHSettings, across the help desks.
		 */
		public static long getMaxIndexforTemplate(Long templateId) throws Exception{
			Long maxIndex = 0L;
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("TemplateFields"));//$NON-NLS-1$
			sql.addSelectColumn(Column.getColumn("TemplateFields","*"));//$NON-NLS-1$ //$NON-NLS-2$
			sql.setCriteria(new Criteria(Column.getColumn("TemplateFields","TEMPLATEID"),templateId,QueryConstants.EQUAL));//$NON-NLS-1$ //$NON-NLS-2$
			// Sorting FIELD_INDEX descending and limiting the range to one row leaves the highest
			// index. For example, indexes 3, 7 and 5 give 7, and a template with no fields gives
			// 0.
			sql.addSortColumn(new SortColumn(Column.getColumn("TemplateFields", "FIELD_INDEX"), false)); //$NON-NLS-1$
			sql.setRange(new Range(1,1));
			DataObject templateFieldDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
			if(templateFieldDO !=null && !templateFieldDO.isEmpty()){
				maxIndex = (Long) templateFieldDO.getFirstRow("TemplateFields").get("FIELD_INDEX");
			}
			return maxIndex; 
		}
		
		 /**
		  * Registers additional-field report sub-modules for User or Technician; any other name
		  * adds nothing. For User, the user report module gets a LEFT join on UserAdditionalFields
		  * aliased requaf, and on non-asset builds three more report modules get the same join
		  * through sdpeople. For Technician, only non-asset builds get the techuaf joins through
		  * sdtechpeople. Errors print a stack trace and are swallowed, so sub-modules added before
		  * a failure stay.
		  */
		 public static  void addSubModules(String name){
				 try {
					 ReportAPI reportAPI = ReportAPI.getInstance();
					 // Set before any ReportAPI call and not cleared in this method, so the flag
					 // stays on the current thread afterwards.
					 MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");//NO I18N 
					 if("User".equals(name))
					 {
						 String reportModuleName = ReportUtil.getReportModuleNameFromInternalCiType(name);
						 Long userAFsubModuleId = reportAPI.addSubModule(reportModuleName,"User Additional Fields","UserAdditionalFields","requaf", "sduser.USERID=requaf.INSTANCE_ID","LEFT"); 
						 // Both columns of one sub-module share this order id, one past the
						 // module's current highest. The INSTANCE_ID column sits in the new
						 // sub-module, and the USERID column sits in the report module and links
						 // to it.
						 Long orderid= reportAPI.getMaximumOrderIdForModule(reportModuleName)+1;
						 reportAPI.addReportColumnDetails(userAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
						 reportAPI.addReportColumnDetails(reportModuleName,"SDUser details","USERID",null,"USERID",null,false,false,userAFsubModuleId,"java.lang.Long",orderid,false,null);
						 if(!ServiceDeskUtil.getInstance().isAssetBuild()) {	
							 userAFsubModuleId = reportAPI.addSubModule("sdp.header.timespent","User Additional Fields","UserAdditionalFields","requaf", "sdpeople.USERID=requaf.INSTANCE_ID","LEFT"); 
							 orderid= reportAPI.getMaximumOrderIdForModule("sdp.header.timespent")+1;
							 reportAPI.addReportColumnDetails(userAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.header.timespent","Requester People Attributes And Fields","USERID",null,"USERID",null,false,false,userAFsubModuleId,"java.lang.Long",orderid,false,null);
							 userAFsubModuleId = reportAPI.addSubModule("sdp.header.survey","User Additional Fields","UserAdditionalFields","requaf", "sdpeople.USERID=requaf.INSTANCE_ID","LEFT"); 
							 orderid= reportAPI.getMaximumOrderIdForModule("sdp.header.survey")+1;
							 reportAPI.addReportColumnDetails(userAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.header.survey","Requester People Attributes And Fields","USERID",null,"USERID",null,false,false,userAFsubModuleId,"java.lang.Long",orderid,false,null);
							 userAFsubModuleId = reportAPI.addSubModule("sdp.home.summary.allRequestsTitle","User Additional Fields","UserAdditionalFields","requaf", "sdpeople.USERID=requaf.INSTANCE_ID","LEFT"); 
							 orderid= reportAPI.getMaximumOrderIdForModule("sdp.home.summary.allRequestsTitle")+1;
							 reportAPI.addReportColumnDetails(userAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.home.summary.allRequestsTitle","Requester People Attributes And Fields","USERID",null,"USERID",null,false,false,userAFsubModuleId,"java.lang.Long",orderid,false,null);
						 }
					 }
					 else if("Technician".equals(name))
					 {
						 if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
							 Long techAFsubModuleId = reportAPI.addSubModule("sdp.header.timespent","Technician Additional Fields","UserAdditionalFields","techuaf", "sdtechpeople.USERID=techuaf.INSTANCE_ID","LEFT"); 
							 Long orderid= reportAPI.getMaximumOrderIdForModule("sdp.header.timespent")+1;
							 reportAPI.addReportColumnDetails(techAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.header.timespent","Technician People Attributes And Fields","USERID",null,"USERID",null,false,false,techAFsubModuleId,"java.lang.Long",orderid,false,null);
							 techAFsubModuleId = reportAPI.addSubModule("sdp.header.survey","Technician Additional Fields","UserAdditionalFields","techuaf", "sdtechpeople.USERID=techuaf.INSTANCE_ID","LEFT"); 
							 orderid= reportAPI.getMaximumOrderIdForModule("sdp.header.survey")+1;
							 reportAPI.addReportColumnDetails(techAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.header.survey","Technician People Attributes And Fields","USERID",null,"USERID",null,false,false,techAFsubModuleId,"java.lang.Long",orderid,false,null);
							 techAFsubModuleId = reportAPI.addSubModule("sdp.home.summary.allRequestsTitle","Technician Additional Fields","UserAdditionalFields","techuaf", "sdtechpeople.USERID=techuaf.INSTANCE_ID","LEFT"); 
							 orderid= reportAPI.getMaximumOrderIdForModule("sdp.home.summary.allRequestsTitle")+1;
							 reportAPI.addReportColumnDetails(techAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
							 reportAPI.addReportColumnDetails("sdp.home.summary.allRequestsTitle","Technician People Attributes And Fields","USERID",null,"USERID",null,false,false,techAFsubModuleId,"java.lang.Long",orderid,false,null);	
						 }
					 }
				 }
				 catch (Exception e) 
				 {
					 e.printStackTrace();	
				 }
		 }

		@SuppressWarnings("unchecked")
		public static HashMap<String, String> getModuleSubModuleMap(String reportModuleName) throws Exception {
			HashMap<String, String> moduleSubModuleMap = new HashMap();
			String userCIType = "";
			try {
				userCIType =  ReportUtil.getReportModuleNameFromInternalCiType("User");
			} 
			catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
			// If the lookup above returns "", any non-empty module name takes the else branch.
			if(userCIType.equals(reportModuleName)) {
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					// These three report modules hold both a user and a technician sub-module, and
					// a map keeps one value per key, so the user entries use keys with _1 added.
					moduleSubModuleMap.put("sdp.home.summary.allRequestsTitle_1", "User Additional Fields");
					moduleSubModuleMap.put("sdp.header.timespent_1", "User Additional Fields");
					moduleSubModuleMap.put("sdp.header.survey_1", "User Additional Fields");
					moduleSubModuleMap.put("sdp.home.summary.allRequestsTitle", "Technician Additional Fields");
					moduleSubModuleMap.put("sdp.header.timespent", "Technician Additional Fields");
					moduleSubModuleMap.put("sdp.header.survey", "Technician Additional Fields");
				}
				moduleSubModuleMap.put(reportModuleName, "User Additional Fields");
			}
			else {
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					moduleSubModuleMap.put("sdp.home.summary.allRequestsTitle", "Technician Additional Fields");
					moduleSubModuleMap.put("sdp.header.timespent", "Technician Additional Fields");
					moduleSubModuleMap.put("sdp.header.survey", "Technician Additional Fields");
				}
			}
			return moduleSubModuleMap;
		}
}
