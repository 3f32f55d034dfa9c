/*
 * Creates and changes database schema at runtime through the persistence metadata layer. It can
 * create plain tables, tables keyed to a reference table, two-column mapping tables and
 * association tables, and it can add or modify columns, foreign keys and indexes, or remove
 * columns and tables. Each method builds TableDefinition, ColumnDefinition, ForeignKeyDefinition
 * or IndexDefinition objects, or an AlterTableQuery, and hands them to DataAccessUtil to run. New
 * tables are recorded as a row in DynamicTables under the ServiceDeskPlus module, and two of the
 * table creators also append the name to a per-request list in the API thread-local. The
 * synchronized entry points hold the class lock and run inside a try-with-resources
 * LoadbalancerSynchronized scope, while the ...ToQuery variants only add a step to a query the
 * caller supplies and runs.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * All members are static and the class keeps no instance state; the only state it shares across
 * calls is the list held in the API thread-local.
 */
public class DynamicMetaDataUtil {

	private static final Logger LOGGER = Logger.getLogger(DynamicMetaDataUtil.class.getName());

	public static final String ASSET = "Asset";

	public static final String SERVICEDESKPLUS = "ServiceDeskPlus";

	/**
	 * The four messages below are the SDPAPIException texts raised when a table, column, foreign
	 * key or index with the requested name is already present; each is paired with its own
	 * APICodes code.
	 */
	public static final String TABLE_ALREADY_EXIST = "Table with the same name already exist";

	public static final String COLUMN_ALREADY_EXIST = "Column with the same name already exist";

	public static final String FK_CONSTRAINT_ALREADY_EXIST = "Foreign Key Constraint with the same name already exist";

	public static final String INDEX_ALREADY_EXIST = "Index with the same name already exist";

	/**
	 * Each constant's name becomes a table-name prefix in getMappingTableName, so SUB_ENTITY_MAP
	 * leads to names such as SUB_ENTITY_MAP_1.
	 */
	public static enum TABLE_PREFIX {
		SUB_ENTITY_MAP, ASSOCIATION
	}

	/**
	 * Appends tableName to the list stored in the API thread-local under
	 * custom_module_DYNAMIC_TABLES, creating the list on first use and putting it back under the
	 * same key. Names are not checked for duplicates. Any failure, such as a stored value that is
	 * not an ArrayList, is logged and swallowed, so the caller's table creation still completes
	 * normally.
	 */
	private static void updateDynamicTableListInThreadLocal(String tableName) {
		try {
			Object dynamicTableObj = APIContext.getThreadLocal().get("custom_module_DYNAMIC_TABLES");
			List<String> dynamicTablesList = dynamicTableObj != null ? (ArrayList<String>) dynamicTableObj : new ArrayList<String>();
			dynamicTablesList.add(tableName);
			APIContext.getThreadLocal().put("custom_module_DYNAMIC_TABLES", dynamicTablesList);
		} catch(Exception e) {
			LOGGER.info("Failed to update dynamic Table in APIThread Local: " + tableName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a table whose primary key is a single generated BIGINT column, or, when refTable is
	 * given, a table from getBaseTableDef that points to refTable's key. It then records the table
	 * in DynamicTables and in the thread-local list. The moduleName argument is replaced with
	 * ServiceDeskPlus before use. Every exception is logged and not rethrown, including the
	 * already-exists SDPAPIException raised inside the try, so the method returns normally whether
	 * or not the table was made.
	 */
	public synchronized static void createDynamicTable (String tableName, String refTable, String pkCol, Boolean isRef, String moduleName) {
		//by default create dynamic table in ServiceDeskPlus module
		moduleName = SERVICEDESKPLUS;
		try(LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			// This check runs while the class lock is held for the whole method, so two calls in
			// this JVM cannot both pass it for the same name.
			if(MetaDataUtil.getTableDefinitionByName(tableName) != null) {
				LOGGER.log(Level.SEVERE, "Table already exists with name: " + tableName);
				throw new SDPAPIException(DynamicMetaDataUtil.TABLE_ALREADY_EXIST, APICodes.CodeEnum.TABLE_ALREADY_EXISTS.getCode());
			}
			TableDefinition td = null;
			// A null or empty refTable selects the standalone branch below.
			if (refTable !=null && !refTable.isEmpty()) {
				//inheritance scenario
				TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
				//isRef decides whether the base table gets its own generated primary key column
				td = getBaseTableDef(tableName, refTableDef, pkCol, isRef);
			}
			else {
				// Standalone table: one BIGINT(19) column named pkCol, filled from a generator
				// named table.column (table Foo with column FOO_ID gives Foo.FOO_ID), and a
				// primary key Foo_PK over that column alone.
				td = new TableDefinition(false);
				td.setTableName(tableName);
				ColumnDefinition colDef = new ColumnDefinition();
				colDef.setTableName(tableName);
				colDef.setColumnName(pkCol);
				colDef.setDataType("BIGINT");
				colDef.setMaxLength(19);
				UniqueValueGeneration uvh = new UniqueValueGeneration();
				uvh.setGeneratorName(tableName + "." + pkCol);
				colDef.setUniqueValueGeneration(uvh);
				td.addColumnDefinition(colDef);

				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(tableName + "_PK");
				pkDef.setTableName(tableName);
				pkDef.addColumnName(pkCol);
				td.setPrimaryKey(pkDef);
			}
			// The table is created before its registry row is written, so a failed create leaves
			// no DynamicTables row behind.
			DataAccessUtil.getInstance().createTable(moduleName, td);

			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE",moduleName);
			row.set("TABLENAME",tableName);
			dataObject.addRow(row);
			// Any table name containing UserAdditionalFields has its registry row written through
			// MDHSettings.addAllHelpdeskData; every other name takes the plain DataAccessUtil.add
			// path.
			if(tableName.contains("UserAdditionalFields")){
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			} else {
				DataAccessUtil.getInstance().add(dataObject);
			}
			
			// Reached only after both the create and the registry insert succeed, because any
			// earlier exception jumps straight to the catch.
			updateDynamicTableListInThreadLocal(tableName);
		} catch (Exception e) {
			LOGGER.info("Dynamic Table creation failed for table : "+tableName);
			e.printStackTrace();
		}	
	}

	/**
	 * Builds a join table with two BIGINT(19) columns, added as childColumn then parentColumn, and
	 * a composite primary key of (parentColumn, childColumn). parentColumn references
	 * parentTable's key through tableName_FK1, and childColumn references childTable's key through
	 * tableName_FK2, both with constraint value 1. Unlike createDynamicTable, failures are logged
	 * and then rethrown to the caller.
	 */
	public static void createMappingTable(String tableName, String parentTable, String childTable, String parentColumn, String childColumn) throws Exception{
		try {
			TableDefinition td = new TableDefinition(false);
			td.setTableName(tableName);
			ColumnDefinition cd = new ColumnDefinition();
			cd.setColumnName(childColumn);
			cd.setTableName(tableName);
			cd.setDataType("BIGINT");
			cd.setMaxLength(19);
			td.addColumnDefinition(cd);

			ColumnDefinition pd = new ColumnDefinition();
			pd.setColumnName(parentColumn);
			pd.setTableName(tableName);
			pd.setDataType("BIGINT");
			pd.setMaxLength(19);

			td.addColumnDefinition(pd);

			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(tableName + "_PK");
			pkDef.setTableName(tableName);
			pkDef.addColumnName(parentColumn);
			pkDef.addColumnName(childColumn);

			td.setPrimaryKey(pkDef);

			// Only the first primary-key column of each referenced table is used as the
			// foreign-key target.
			TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(parentTable);
			String pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
			ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(pkCol);

			String fkName = tableName + "_FK1";
			// The master table name passed to getFK comes from the referenced column definition,
			// not from the parentTable argument.
			ForeignKeyDefinition fk = getFK(fkName, 1, pd, refCD, refCD.getTableName());
			td.addForeignKey(fk);

			refTableDef = MetaDataUtil.getTableDefinitionByName(childTable);
			pkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
			refCD = refTableDef.getColumnDefinitionByName(pkCol);

			fkName = tableName + "_FK2";
			fk = getFK(fkName, 1, cd, refCD, refCD.getTableName());

			td.addForeignKey(fk);
			// Mapping tables are always created in the ServiceDeskPlus module and registered with
			// a plain DataAccessUtil.add, like createDynamicTable's non-helpdesk path.
			DataAccessUtil.getInstance().createTable(SERVICEDESKPLUS, td);

			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DynamicTables");
			row.set("MODULE",SERVICEDESKPLUS);
			row.set("TABLENAME",tableName);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
			
			updateDynamicTableListInThreadLocal(tableName);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Mapping table for parent : {0} and child {1} failed", new String[] {parentTable, childTable});
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Builds a table definition without creating it. The table points to refTableDef's first
	 * primary-key column through a BIGINT column of the same name and a foreign key
	 * baseTableName_FK1 with constraint 1. When isRef is true, the table also gets its own
	 * generated pkColName column, and that column becomes the primary key. When isRef is false,
	 * the copied reference column is the primary key, so each row pairs with at most one reference
	 * row. Example: base Ext, reference key REFID and isRef false gives the single column REFID
	 * and key Ext_PK(REFID).
	 */
	public static TableDefinition getBaseTableDef(String baseTableName,TableDefinition refTableDef, String pkColName, Boolean isRef) throws Exception{
		TableDefinition td = new TableDefinition();
		td.setTableName(baseTableName);
		td.setDisplayName(baseTableName);

		if(isRef){
			ColumnDefinition cd = new ColumnDefinition();
			cd.setColumnName(pkColName);
			cd.setDataType("BIGINT");
			cd.setMaxLength(19);
			td.addColumnDefinition(cd);
			// The generator name follows the same table.column pattern as standalone tables, for
			// example Ext.EXT_ID.
			UniqueValueGeneration uvh = new UniqueValueGeneration();
			uvh.setGeneratorName(baseTableName + "." + pkColName);
			cd.setUniqueValueGeneration(uvh);
		}
		String refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		ColumnDefinition cd = new ColumnDefinition();
		cd.setColumnName(refPkCol);
		cd.setDataType("BIGINT");
		cd.setMaxLength(19);
		td.addColumnDefinition(cd);

		PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
		pkd.setName(baseTableName + "_PK");
		pkd.setTableName(baseTableName);
		pkd.addColumnName((isRef? pkColName : refPkCol));
		td.setPrimaryKey(pkd);


		ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(refPkCol);
		String fkName = baseTableName + "_FK1";
		// Unlike the mapping-table builders, the master table name here is taken from refTableDef
		// itself.
		ForeignKeyDefinition fk = getFK(fkName, 1, cd, refCD, refTableDef.getTableName());

		td.addForeignKey(fk);
		return td;
	}
	
	/**
	 * Adds one column using a single-step AlterTableQuery built by addDynamicColumnToQuery. The
	 * duplicate-name check runs under the class lock but before the LoadbalancerSynchronized scope
	 * opens; a duplicate raises SDPAPIException with COLUMN_ALREADY_EXISTS. Errors from the alter
	 * step are logged and rethrown.
	 */
	public synchronized static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength,Object defaultValue, boolean isNullable) throws Exception{
		TableDefinition tableDef;
        tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if(tableDef.hasColumn(columnName)) {
			LOGGER.log(Level.SEVERE, "Column already exists with name: " + columnName);
			throw new SDPAPIException(DynamicMetaDataUtil.COLUMN_ALREADY_EXIST, APICodes.CodeEnum.COLUMN_ALREADY_EXISTS.getCode());
		}
		try(LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
			addDynamicColumnToQuery(tableName, columnName, dataType, maxLength, defaultValue, isNullable, alterTable);
			DataAccessUtil.getInstance().alterTable(alterTable);
		} catch (Exception e) {
			LOGGER.info("Dynamic Column creation failed for table : "+tableName +" and column :"+columnName);
			throw e;
		}
		
	}

	/**
	 * Sets the maxLength and nullability of an existing column, and sets its default only when
	 * defaultValue is non-null; a null defaultValue leaves the default held in the fetched
	 * definition unchanged. The data type is carried over from that definition. This alter runs
	 * without the class lock or a LoadbalancerSynchronized scope.
	 */
	public static void modifyDynamicColumn(String tableName, String columnName, int maxLength, Object defaultValue, boolean isNullable) throws Exception {
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		ColumnDefinition cd = tableDef.getColumnDefinitionByName(columnName);
		cd.setMaxLength(maxLength);
		if (defaultValue!=null) {
			cd.setDefaultValue(defaultValue);
		}
		cd.setNullable(isNullable);
		AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
		alterTable.modifyColumn(columnName, cd);
		DataAccessUtil.getInstance().alterTable(alterTable);
	}

	/**
	 * Adds an add-column step to the caller's query without running it, so several columns can
	 * share one alter. For the boolean custom-field data type, the default is forced to false
	 * after any given default is applied. For example, a boolean column passed defaultValue true
	 * is still added with default false.
	 */
	public static void addDynamicColumnToQuery(String tableName, String columnName, String dataType, int maxLength,Object defaultValue, boolean isNullable, AlterTableQuery alterTable) throws Exception{
		ColumnDefinition colDef = new ColumnDefinition();
		colDef.setColumnName(columnName);
		colDef.setTableName(tableName);
		colDef.setDataType(dataType);
		colDef.setMaxLength(maxLength);
		colDef.setNullable(isNullable);
		if (defaultValue!=null) {
			colDef.setDefaultValue(defaultValue);
		}
		if(dataType.equals(CustomModuleConstants.CustomFieldType.BOOLEAN.getDBDataType())){
			colDef.setDefaultValue(false);
		}
		alterTable.addColumn(colDef);
	}

	/**
	 * Runs a one-step alter that holds the foreign key built by addForeignKeyToQuery, under the
	 * class lock and inside a LoadbalancerSynchronized scope; exceptions propagate to the caller.
	 */
	public synchronized static void addForeignKey(String localTable, String refTable, String localCol, String refCol, int fkConstraint) throws Exception{
		try(LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(localTable);
			addForeignKeyToQuery(localTable, refTable, localCol, refCol, fkConstraint, alterTableQuery);
			DataAccessUtil.getInstance().alterTable(alterTableQuery);
		}
	}

	/**
	 * Picks the first free name of the form localTable_FKn, counting n up from 1 against the
	 * foreign-key names already defined on localTable. It then adds a key from localCol to
	 * refTable.refCol, with the given constraint, to the caller's query. Example: with Foo_FK1 and
	 * Foo_FK2 present, the loop settles on Foo_FK3; with only Foo_FK2 present, it takes Foo_FK1.
	 */
	public static void addForeignKeyToQuery(String localTable, String refTable, String localCol, String refCol, int fkConstraint, AlterTableQuery alterTableQuery) throws Exception {
		TableDefinition localTableDef = MetaDataUtil.getTableDefinitionByName(localTable);
		TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
		ColumnDefinition localCd = localTableDef.getColumnDefinitionByName(localCol);
		ColumnDefinition refCd = refTableDef.getColumnDefinitionByName(refCol);
		int count = 1;
		String partialName = localTable + "_FK";
		String fkName = partialName + count;
		//verifying FK names against the table's existing foreign keys
		List<ForeignKeyDefinition> foreignKeyList = localTableDef.getForeignKeyList();
		// Names are gathered once before the loop, and the loop tests only against this snapshot.
		List<String> fkNames = foreignKeyList.stream().map(ForeignKeyDefinition::getName).collect(Collectors.toList());
		while(fkNames.contains(fkName)){
			count = count + 1;
			fkName = partialName + count;
		}
		ForeignKeyDefinition fkd = getFK(fkName, fkConstraint, localCd, refCd, refTable);
		if(localTableDef.getForeignKeyDefinitionByName(fkName) != null) {
			LOGGER.log(Level.SEVERE, "Foreign Key already exists with name: " + fkName);
			throw new SDPAPIException(DynamicMetaDataUtil.FK_CONSTRAINT_ALREADY_EXIST, APICodes.CodeEnum.FK_CONSTRAINT_ALREADY_EXIST.getCode());
		}
		alterTableQuery.addForeignKey(fkd);
	}

	/**
	 * Adds a one-column index named table_column_IDX, for example Foo_STATUS_IDX, and refuses with
	 * INDEX_ALREADY_EXISTS when an index of exactly that name already exists. Because the name
	 * comes only from the table and column, a second call for the same pair always fails that
	 * check.
	 */
	public synchronized static void addIndexColumn(String tableName, String columnName) throws Exception {
		try(LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			String indexName = tableName + "_" + columnName + "_IDX";
			if(td.getIndexDefinitionByName(indexName) != null) {
				LOGGER.log(Level.SEVERE, "Index already exists with name: " + indexName);
				throw new SDPAPIException(DynamicMetaDataUtil.INDEX_ALREADY_EXIST, APICodes.CodeEnum.INDEX_ALREADY_EXISTS.getCode());
			}
			IndexDefinition idxDef = new IndexDefinition();
			idxDef.setName(indexName);
			idxDef.addIndexColumnDefinition(new IndexColumnDefinition(td.getColumnDefinitionByName(columnName), false));
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addIndex(idxDef);
			DataAccessUtil.getInstance().alterTable(atq);
		}
	}

	/**
	 * Drops a column. First, in a separate alter run by removeForeignKeys, it drops every foreign
	 * key on the table whose local columns include this column, so the column carries no
	 * constraint when it is removed. An absent column is a no-op. Failures are logged and
	 * rethrown.
	 */
	public static void removeColumn(String tableName, String columnName) throws Exception{
		try {
			AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			if(tableDef.hasColumn(columnName)){
				removeForeignKeys(tableName,columnName);
				alterTableQuery.removeColumn(columnName);
				DataAccessUtil.getInstance().alterTable(alterTableQuery);
			}
		} catch (Exception ex) {
			LOGGER.info("Dynamic Column removal failed for table:"+tableName + " column: "+columnName);
			throw ex;
		}
	}

	/**
	 * Collects the name of every foreign key on tableName whose FK column list contains
	 * columnName, and removes them all in one alter. When no key matches or the column is absent,
	 * no alter is run.
	 */
	public static void removeForeignKeys(String tableName,String columnName) throws Exception{
		AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		if(tableDef.hasColumn(columnName)){
			List<ForeignKeyDefinition> fkDefs = tableDef.getForeignKeyList();
			List<String> fkNames = new ArrayList<>();
			for(ForeignKeyDefinition fkDef : fkDefs){
				if(fkDef.getFkColumns().contains(columnName)){
					fkNames.add(fkDef.getName());
				}
			}
			if(!fkNames.isEmpty()){
				for(String fkName : fkNames){
					alterTableQuery.removeForeignKey(fkName);
				}
				DataAccessUtil.getInstance().alterTable(alterTableQuery);

			}
		}
	}

	//Builds a single-column foreign key definition
	public static ForeignKeyDefinition getFK(String fkName, int fkConstraint, ColumnDefinition localCD, ColumnDefinition refCD, String refTable) throws Exception{
		// fkConstraint is stored unchanged and refTable becomes the master table name, so callers
		// must pass a name that agrees with the table refCD belongs to.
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
	 * Maps a constraint keyword, ignoring case, to its integer value: set_null gives 2,
	 * set_default gives 3 and restrict gives 0. Anything else, including null or an unrecognised
	 * word, falls back to 1, because equalsIgnoreCase on a literal returns false for null.
	 * Example: SET_NULL yields 2.
	 */
	public static int getFKConstraint(String fkCons) {
		int fkConstraint = 1;
		if ("set_null".equalsIgnoreCase(fkCons)) {
			fkConstraint = 2;
		}
		else if ("set_default".equalsIgnoreCase(fkCons)) {
			fkConstraint = 3;
		}
		else if ("restrict".equalsIgnoreCase(fkCons)) {
			fkConstraint = 0;
		}
		return fkConstraint;
	}



	/**
	 * Drops the table, then deletes its DynamicTables rows whose TABLENAME and MODULE match with
	 * LIKE, where MODULE is ServiceDeskPlus. If the drop throws, the registry delete is skipped.
	 * All errors are logged and swallowed, and the thread-local list is left as it is.
	 */
	public static void dropTable(String tableName) {
		try {
			DataAccessUtil.getInstance().dropTable(tableName);
			Criteria condition = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, QueryConstants.LIKE);
			condition = condition.and(new Criteria(Column.getColumn("DynamicTables", "MODULE"), SERVICEDESKPLUS, QueryConstants.LIKE));
			DataAccessUtil.getInstance().delete(condition);
		} catch(Exception e) {
			LOGGER.info("Table deletion failed for table : "+tableName);
			e.printStackTrace();
		}
	}

	/**
	 * When the parent entity has no images field yet, creates a SUB_ENTITY_MAP_n table that links
	 * the parent's identifier table to the media entity's. It then adds a HELPDESKID column with a
	 * foreign key to HelpDeskDetails.ID, and registers the link as an images collection field
	 * through a ColumnAliases row with an EntityFieldMapping row. When the field already exists,
	 * only the closing log line runs.
	 */
	public static void getMediaMappingTable(Long parentEntityID) throws Exception {

		String tableName = getMappingTableName(DynamicMetaDataUtil.TABLE_PREFIX.SUB_ENTITY_MAP);

		// The parent entity is resolved from its id through SDModuleUtil; the child is always the
		// media entity.
		Entity parentEntity = Entity.getByName(SDModuleUtil.getEntityName(parentEntityID));
		Field field = parentEntity.getFieldByName("images");

		Entity childEntity = Entity.getByName("media");

		if(field == null) {
			// A negative helpdesk id makes HELPDESKID nullable with no default; otherwise the
			// column is not nullable and defaults to the current helpdesk id. Example: helpdesk 5
			// gives default 5 and nullable false, while -1 gives nullable true and default null.
			Long helpDeskId = MDHThreadLocal.getHelpdesk();
			boolean isNullable = helpDeskId < 0L ? true : false;
			// Column names are the identifier column names with _P_REF and _C_REF appended, so an
			// identifier column ID gives ID_P_REF on the parent side and ID_C_REF on the child
			// side.
			DynamicMetaDataUtil.createMappingTable(tableName, parentEntity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getTableName(), parentEntity.getIdentifierField().getColumnName() + "_P_REF", childEntity.getIdentifierField().getColumnName() + "_C_REF");
			DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 19, helpDeskId < 0L ? null : helpDeskId, isNullable);
			// This call opens its own alter, class lock and LoadbalancerSynchronized scope,
			// separate from the two calls above.
			DynamicMetaDataUtil.addForeignKey(tableName, "HelpDeskDetails", "HELPDESKID", "ID", 1);

			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();

			// The alias row points at the mapping table and its child reference column instead of
			// a column of the parent table, and marks the field as a sub-entity collection that
			// references the media entity.
			Row row = new Row("ColumnAliases");
			row.set("API_NAME", "images");
			row.set("ALIASNAME",((SDModule)childEntity).getDisplayPluralName());
			row.set("SINGULAR_NAME", "image");  
			row.set("REFERENCE_ENTITY_ID", SDModuleUtil.getEntityID(childEntity.getName())); 
			row.set("COLLECTION", true); 
			row.set("STANDALONE_CRUD", true);
			row.set("IS_UDF", false);
			row.set("FORM_FIELD", false);
			row.set("TUPLE_PROPERTIES", null);
			//for mapping tables add mapping table name 
			row.set("TABLENAME",tableName); 
			row.set("COLUMNNAME", childEntity.getIdentifierField().getColumnName() + "_C_REF");
			row.set("FIELD_TYPE", CustomModuleConstants.CustomFieldType.SUB_ENTITY.getFieldName());
			row.set("LISTVIEW_DEFAULT", false); 
			row.set("INTERNAL", false); 
			row.set("DELETE", null); 
			dobj.addRow(row);

			Row efmRow = new Row("EntityFieldMapping");
			efmRow.set("ENTITY_ID", parentEntityID);
			efmRow.set("ASSOCIATED", true);
			efmRow.set("IS_REMOVABLE", false);
			// The EntityFieldMapping row goes into the same data object through addChildRowIntoDO,
			// so the single update call below writes both rows.
			PersistenceUtil.addChildRowIntoDO(dobj, efmRow);
			DataAccessUtil.getInstance().update(dobj);
		}
		LOGGER.log(Level.INFO, "additional field table for column creation: "+tableName);
	}

	/**
	 * Returns the first name prefix_n, with n counting from 1, that has no table definition.
	 * Example: if SUB_ENTITY_MAP_1 exists and SUB_ENTITY_MAP_2 does not, it returns
	 * SUB_ENTITY_MAP_2. The name is not reserved; it only counts as taken once a table with that
	 * name exists.
	 */
	public static String getMappingTableName(TABLE_PREFIX tablePrefix) throws MetaDataException {
		int i = 1;
		String table = tablePrefix.name().toUpperCase();
		String tableName = table + "_" + i;
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		while(td != null) {
			++ i;
			tableName = table + "_" + i;
			td = MetaDataUtil.getTableDefinitionByName(tableName);
		}
		return tableName;
	}
	
	/**
	 * Table with a generated INSTANCE_ID key, required source and destination ids, and optional
	 * association type and module relationship, joined by FK1 to FK4. The registry row goes
	 * through ResourcesUtil, the thread-local list is not updated, and exceptions are rethrown.
	 */
	public static void createDynamicAssociationTable(String tableName, Long srcModuleId, Long destModuleId) throws Exception {
		try {
			// Only the identifier table names of the two modules are needed; the first primary-key
			// columns of those tables become the FK1 and FK2 targets below.
			String srcRefTableName = SDModuleUtil.getModuleDetails(srcModuleId).getIdentifierField().getTableName();
			String destRefTableName  = SDModuleUtil.getModuleDetails(destModuleId).getIdentifierField().getTableName();
			
			 TableDefinition tableDefinition = new TableDefinition();
			 tableDefinition.setTableName(tableName);
			 tableDefinition.setDisplayName(tableName);
			 
		     ColumnDefinition pkCol = new ColumnDefinition();
		     pkCol.setDataType("BIGINT");
		     pkCol.setColumnName("INSTANCE_ID");
		     pkCol.setNullable(false);
		     pkCol.setMaxLength(19);
		     // The generator is named after the table, as in Assoc.INSTANCE_ID, so each
		     // association table gets its own generator name.
		     UniqueValueGeneration uniqueValueGeneration = new UniqueValueGeneration();
		     uniqueValueGeneration.setGeneratorName(tableName+".INSTANCE_ID");
		     pkCol.setUniqueValueGeneration(uniqueValueGeneration);
		     tableDefinition.addColumnDefinition(pkCol);
		     
		     ColumnDefinition srcColumnDefinition = new ColumnDefinition();
		     srcColumnDefinition.setColumnName("SOURCE_INSTANCE_ID");
		     srcColumnDefinition.setDisplayName("SOURCE_INSTANCE_ID");
		     srcColumnDefinition.setDataType("BIGINT");
		     srcColumnDefinition.setMaxLength(19);
		     srcColumnDefinition.setNullable(false);
		     tableDefinition.addColumnDefinition(srcColumnDefinition);
		     
		     ColumnDefinition destColumnDefinition = new ColumnDefinition();
		     destColumnDefinition.setColumnName("DESTINATION_INSTANCE_ID");
		     destColumnDefinition.setDisplayName("DESTINATION_INSTANCE_ID");
		     destColumnDefinition.setDataType("BIGINT");
		     destColumnDefinition.setNullable(false);
		     destColumnDefinition.setMaxLength(19);
		     tableDefinition.addColumnDefinition(destColumnDefinition);

		     ColumnDefinition relColumnDefinition = new ColumnDefinition();
		     relColumnDefinition.setColumnName("ASSOCIATION_TYPEID");
		     relColumnDefinition.setDisplayName("ASSOCIATION_TYPEID");
		     relColumnDefinition.setDataType("BIGINT");
		     relColumnDefinition.setNullable(true);
		     relColumnDefinition.setMaxLength(19);
		     tableDefinition.addColumnDefinition(relColumnDefinition);

		     ColumnDefinition modRelColumnDefinition = new ColumnDefinition();
		     modRelColumnDefinition.setColumnName("MODULERELATIONSHIP_ID");
			 modRelColumnDefinition.setDisplayName("MODULERELATIONSHIP_ID");
			 modRelColumnDefinition.setDataType("BIGINT");
			 modRelColumnDefinition.setNullable(true);
			 modRelColumnDefinition.setMaxLength(19);
			 tableDefinition.addColumnDefinition(modRelColumnDefinition);
		     
		     TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(srcRefTableName);
		     // As in the other builders, only the first primary-key column of each referenced
		     // table is used as the target.
		     String refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		     ColumnDefinition refCD = refTableDef.getColumnDefinitionByName(refPkCol);
		     ForeignKeyDefinition fk = getFK(tableName + "_FK1", 1, srcColumnDefinition, refCD, refCD.getTableName());
		     tableDefinition.addForeignKey(fk);

		     refTableDef = MetaDataUtil.getTableDefinitionByName(destRefTableName);
		     refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		     refCD = refTableDef.getColumnDefinitionByName(refPkCol);
		     fk = getFK(tableName + "_FK2", 1, destColumnDefinition, refCD, refCD.getTableName());
		     tableDefinition.addForeignKey(fk);
		     
		     refTableDef = MetaDataUtil.getTableDefinitionByName("AssociationType");
		     refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		     refCD = refTableDef.getColumnDefinitionByName(refPkCol);
		     fk = getFK(tableName + "_FK3", 1, relColumnDefinition, refCD, refCD.getTableName());
		     tableDefinition.addForeignKey(fk);

		     refTableDef = MetaDataUtil.getTableDefinitionByName("ModuleRelationship");
		     refPkCol = (String) refTableDef.getPrimaryKey().getColumnList().get(0);
		     refCD = refTableDef.getColumnDefinitionByName(refPkCol);
		     fk = getFK(tableName + "_FK4", 1, modRelColumnDefinition, refCD, refCD.getTableName());
		     tableDefinition.addForeignKey(fk);
		     
		     PrimaryKeyDefinition primaryKeyDefinition = new PrimaryKeyDefinition();
		     primaryKeyDefinition.setName(tableName + "_PK");
		     primaryKeyDefinition.setTableName(tableName);
		     primaryKeyDefinition.addColumnName("INSTANCE_ID");
		     tableDefinition.setPrimaryKey(primaryKeyDefinition);			
		     
		     // Creation comes before the registry row, so a failure here leaves DynamicTables
		     // unchanged and goes to the catch, which rethrows.
		     DataAccessUtil.getInstance().createTable(SERVICEDESKPLUS, tableDefinition);
		     DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		     Row row = new Row("DynamicTables");
		     row.set("MODULE",SERVICEDESKPLUS);
		     row.set("TABLENAME",tableName);
		     dataObject.addRow(row);
		     ResourcesUtil.getInstance().add(dataObject);
		}
		 catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
}
