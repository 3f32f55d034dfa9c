/*
 * Builds metadata and schema for custom entities. It turns entity and template definitions into
 * JSON descriptions of fields and operations. It creates, alters and drops dynamic tables: a base
 * table keyed by INSTANCE_ID, plus multiselect, history and history-diff tables that reference it.
 * It also registers additional-field sub-modules for reports, and reads or updates custom-field
 * attributes through internal API calls. getEntityConfig calls getDefaultTemplateFieldsForEntity,
 * which resolves the default template and hands its id to getTemplateFields. Derived table
 * definitions read their parent's live metadata, so a base table must be created before its
 * multiselect or history table, and the history table before the history-diff table.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers; the sole field is the logger, so calls share no state except the database
 * itself.
 */
public class CustomModuleUtil {

	private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());

	/**
	 * Fetches EntityDefinition and TemplateDefinition rows together, filtered by the entity
	 * display name and a default template, and builds fields from the first TemplateDefinition
	 * row. If no TemplateDefinition row comes back, it throws, so an entity without a default
	 * template is reported as not defined. If several templates match, only the first row's
	 * template is used.
	 */
	public static JSONArray getDefaultTemplateFieldsForEntity(String entityName) throws Exception {
		String tableNames[] = {"EntityDefinition","TemplateDefinition"};
		List<String> tableList = Arrays.asList(tableNames);
		Criteria condition = new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), entityName, QueryConstants.EQUAL);
		condition.and(new Criteria(Column.getColumn("TemplateDefinition", "IS_DEFAULT"), true, QueryConstants.EQUAL));
		DataObject dob= DataAccessUtil.getInstance().get(tableList,condition);
		if(dob.containsTable("TemplateDefinition")){
			Row row = dob.getFirstRow("TemplateDefinition");
			return getTemplateFields((Long)row.get("TEMPLATEID"));
		}
		throw new Exception("No entity is defined with given name : "+entityName);
	}
	
	
	/**
	 * Assembles the JSON config for one entity from its EntityDefinition row. The path is the API
	 * plural name after a slash: plural "laptops" gives "/laptops". The handler name and the
	 * history foreign key column INSTANCE_ID are fixed. The history table names come straight from
	 * the row. The field list comes from the default template, so this throws whenever
	 * getDefaultTemplateFieldsForEntity does.
	 */
	public static JSONObject getEntityConfig(String entityName) throws Exception{
		JSONObject entityJSON = new JSONObject();
		Criteria cond = new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), entityName, QueryConstants.EQUAL);
		Row row = DataAccessUtil.getInstance().get("EntityDefinition",cond).getFirstRow("EntityDefinition");
		entityJSON.put("fields", getDefaultTemplateFieldsForEntity(entityName));
		entityJSON.put("entity_name", entityName);
		entityJSON.put("path", "/"+row.get("API_PLURAL_NAME"));
		entityJSON.put("handler", "DefaultEntityHandler");
		entityJSON.put("history_table", row.get("HISTORY_TABLE"));
		entityJSON.put("history_fkcolumn", "INSTANCE_ID");
		entityJSON.put("history_diff_table", row.get("HISTORY_DIFF_TABLE"));
		entityJSON.put("operations", getDefaultEntityOperations());
		return entityJSON;
	}
	
	/**
	 * Loads the template, its TemplateFields rows and the CustomFieldDefinition rows in one
	 * DataObject. For each TemplateFields row it finds the CustomFieldDefinition row with the same
	 * FIELDID and builds one field JSON, in the order the rows are returned. A template with no
	 * TemplateFields rows gives an empty array.
	 */
	public static JSONArray getTemplateFields(Long templateId) throws Exception{
		JSONArray fieldArray = new JSONArray();
		String tableNames[] = {"TemplateDefinition","CustomFieldDefinition","TemplateFields"};
		List<String> tableList = Arrays.asList(tableNames);
		Criteria condition = new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		DataObject dob= DataAccessUtil.getInstance().get(tableList,condition);
		if(dob.containsTable("TemplateFields")){
			Iterator<Row> udfRows = dob.getRows("TemplateFields");
			while(udfRows.hasNext()){
				Row row= udfRows.next();
				Long id = (Long)row.get("FIELDID");
				Criteria rowCrit = new Criteria(Column.getColumn("CustomFieldDefinition", "FIELDID"), id, QueryConstants.EQUAL);
				Row fieldRow = dob.getRow("CustomFieldDefinition",rowCrit);
				String fieldType = (String) fieldRow.get("FIELD_TYPE");	
				// The stored FIELD_TYPE text is mapped to a CustomFieldType; its API type becomes
				// "type". IDENTIFIER and REF_ENTITY types get the extra keys set just below.
				CustomFieldType cusFieldType =  CustomFieldType.getFieldType(fieldType);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", (String)fieldRow.get("NAME"));
				fieldJson.put("type", cusFieldType.getApiType());
				if(cusFieldType == CustomFieldType.IDENTIFIER){
					fieldJson.put("identifier", true);//$NON-NLS-1$
				}
				if(cusFieldType == CustomFieldType.REF_ENTITY){
					fieldJson.put("entity", (String) fieldRow.get("REF_ENTITY"));//$NON-NLS-1$
				}
				
				String relMapping = (String)fieldRow.get("RELATIONAL_MAPPING"); //$NON-NLS-1$
				fieldJson.put("relational_mapping", relMapping);

				// Default precedence: the field definition's default is written first, and a
				// non-empty template default overwrites it. For example, field default "Low" with
				// template default "High" gives "High", while an empty or null template default
				// keeps "Low". If both are empty, no "default" key is written.
				String fieldDefVal = (String) fieldRow.get("DEFAULT_VALUE");
				String tempDefVal = (String) row.get("DEFAULT_VALUE");
				if(fieldDefVal != null && !"".equals(fieldDefVal)) { //$NON-NLS-1$
					fieldJson.put("default", fieldDefVal); //$NON-NLS-1$
				}
				if(tempDefVal != null && !"".equals(tempDefVal)) { //$NON-NLS-1$
					fieldJson.put("default", tempDefVal); //$NON-NLS-1$
				}
				
				fieldJson.put("collection", fieldRow.get("COLLECTION")); //$NON-NLS-1$
				// nullable is the inverse of the template row's MANDATORY flag, so a mandatory
				// field is reported as not nullable. The unboxing requires MANDATORY to be
				// non-null, or a NullPointerException ends the whole call.
				fieldJson.put("nullable", !(Boolean)row.get("MANDATORY")); //$NON-NLS-1$
				fieldJson.put("readonly", row.get("READONLY")); //$NON-NLS-1$
				// CONSTRAINTS holds JSON object text. When present it is parsed and nested under
				// "constraints". Text that is not a JSON object makes the whole method throw, not
				// just this field.
				String constraintStr = (String) fieldRow.get("CONSTRAINTS");//$NON-NLS-1$
				if(constraintStr != null) {
					JSONObject constraints = new JSONObject(constraintStr);
					fieldJson.put("constraints", constraints);
				}
				fieldArray.put(fieldJson);
				
			}
		}
		return fieldArray;
	}
	
	/**
	 * Every entity gets the same five operations, in the order add, get, get_list, edit, delete.
	 * Each is an object holding only its name.
	 */
	private static JSONArray getDefaultEntityOperations(){
		JSONArray oper = new JSONArray();
		JSONObject json = new JSONObject().put("name", "add");
		oper.put(json);
		json = new JSONObject().put("name", "get");
		oper.put(json);
		json = new JSONObject().put("name", "get_list");
		oper.put(json);
		json = new JSONObject().put("name", "edit");
		oper.put(json);
		json = new JSONObject().put("name", "delete");
		oper.put(json);
		return oper;
	}
	
	/**
	 * Chooses the table createDynamicTable builds. Every value except BASE names its table by
	 * appending a suffix to the base name: _multiselect, _history or _historydiff.
	 */
	public static enum TableType{BASE,MULTISELECT,HISTORY,HISTORYDIFF};
	  
	/**
	 * Creates the physical table for the chosen kind, then records it as a DynamicTables row under
	 * the module "Custom Module". tableName must be the base name on entry. It is then rewritten
	 * to the name of the table actually created, so the DynamicTables row matches it. For example,
	 * base "Laptop" with HISTORY records "Laptop_history".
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
	            // When the recorded table name contains UserAdditionalFields, the DynamicTables
	            // row is added through MDHSettings.addAllHelpdeskData. Every other table's row
	            // goes through DataAccessUtil.add.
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
	     * Defines the base table with a single BIGINT INSTANCE_ID column as its primary key, named
	     * <base>_PK. Further columns can be added with addDynamicColumn.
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
	     * Defines <base>_multiselect. Its INSTANCE_ID is both its primary key and a foreign key,
	     * <base>_multiselect_FK1, to the base table's INSTANCE_ID. So each base instance has at
	     * most one row here. The key uses constraint value 1, the value getFKConstraint gives for
	     * cascade.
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
	     * Defines <base>_history. HISTORYID is a generated primary key. INSTANCE_ID references the
	     * base table (_FK1), and OPERATIONOWNERID references SDUser.USERID (_FK2). OPERATION,
	     * DESCRIPTION and OPERATIONTIME hold each change's details. Both foreign keys use
	     * constraint value 1.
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

	        // The generator name is qualified by the table, for example
	        // "Laptop_history.HISTORYID", so history tables of different entities never share a
	        // generator name.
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

	        // The owner key is named _FK2 so it stays distinct from the INSTANCE_ID key _FK1 on
	        // the same table.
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
	     * Defines <base>_historydiff, which holds one row per changed column. HISTORYDIFFID is a
	     * generated primary key and HISTORYID references the history table. COLUMNNAME, PREV_VALUE
	     * and CURRENT_VALUE hold the change itself.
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

	    /**
	     * Adds one column through an ALTER TABLE built only from the given name, data type and
	     * maximum length. No default, nullability or value generation is set. On failure it logs
	     * the table and column and rethrows the original exception, so the caller still sees the
	     * real cause.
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
	        	LOGGER.info("Dynamic Column creation failed for table : "+tableName+" and column :"+columnName); //$NON-NLS-1$ //$NON-NLS-2$
	        	throw e;
	        }
	    }

	    /**
	     * Adds a foreign key from localCol to refCol, reading both tables' registered metadata, so
	     * both tables and columns must already exist. fkConstraint is a value such as
	     * getFKConstraint returns.
	     */
	    public static void addForeignKey(String localTable, String refTable, String localCol, String refCol, int fkConstraint) throws Exception {
	        TableDefinition localTableDef = MetaDataUtil.getTableDefinitionByName(localTable);
	        TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(refTable);
	        ColumnDefinition localCd = localTableDef.getColumnDefinitionByName(localCol);   //NO I18N
	        ColumnDefinition refCd = refTableDef.getColumnDefinitionByName(refCol);
	        List<ForeignKeyDefinition> fkds = localTableDef.getForeignKeyList();
	        
	        // The constraint name starts from the current foreign key count plus one, skipping
	        // names already in use. For example, a table with 2 foreign keys gets "<table>_FK3".
	        int count = fkds.size() + 1;
	        while (hasForeignKeyName(fkds, localTable + "_FK" + count)) { //NO I18N
	            count++;
	        }
	        ForeignKeyDefinition fkd = getFK(localTable + "_FK" + count, fkConstraint, localCd, refCd, refTable); //NO I18N
	        AlterTableQuery alterTableQuery = new AlterTableQueryImpl(localTable);
	        alterTableQuery.addForeignKey(fkd);
	        DataAccessUtil.getInstance().alterTable(alterTableQuery);
	    }
	    
	    /**
	     * Compares names ignoring case, so an existing "laptop_fk3" also blocks "Laptop_FK3". With
	     * an empty list it returns false, and the first candidate name is used.
	     */
	    private static boolean hasForeignKeyName(List<ForeignKeyDefinition> fkds, String fkName) {
	        for (ForeignKeyDefinition fkd : fkds) {
	            if (fkName.equalsIgnoreCase(fkd.getName())) {
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Drops a column only when the table's metadata lists it, so an absent column is a silent
	     * no-op. Foreign keys that use the column are removed first, in their own ALTER, so no
	     * constraint still names the column when it is dropped. Any failure is logged with the
	     * table and column and rethrown.
	     */
	    public static void removeColumn(String tableName, String columnName) throws Exception {
	        try {
	            AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
	            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
	            if (tableDef.hasColumn(columnName)) {
	                removeForeignKeys(tableName, columnName);
	                alterTableQuery.removeColumn(columnName);
	                DataAccessUtil.getInstance().alterTable(alterTableQuery);
	            }
	        } catch (Exception ex) {
	            LOGGER.info("Dynamic Column removal failed for table:"+tableName+" column: "+columnName);
	            throw ex;
	        }
	    }
	    
	    /**
	     * Collects every foreign key whose local columns include the column and removes them all
	     * in one ALTER. A composite key that merely includes the column is removed as a whole. If
	     * the column is absent, or no key uses it, no ALTER is issued.
	     */
	    public static void removeForeignKeys(String tableName, String columnName) throws Exception {
	        AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
	        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
	        if (tableDef.hasColumn(columnName)) {
	            List<ForeignKeyDefinition> fkDefs = tableDef.getForeignKeyList();
	            List<String> fkNames = new ArrayList();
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
	     * Builds SELECT MAX(colName) FROM tableName and passes it to
	     * DButilities.executeAndGetCountFromDB. The long it returns is boxed and returned as an
	     * Object.
	     */
	    public static Object getMaxValue(String tableName, String colName) throws Exception {
	        long maxVal;
	        Table table = Table.getTable(tableName);
	        SelectQuery sqImpl = new SelectQueryImpl(table);
	        sqImpl.addSelectColumn(Column.getColumn(table.getTableName(), colName).maximum());
	        maxVal = DButilities.getInstance().executeAndGetCountFromDB(sqImpl, 1);
	        return maxVal;
	    }

	    /**
	     * Builds a single-column foreign key definition, from localCD to refCD in refTable, with
	     * the given constraint value. It only builds the object; the caller must attach it to a
	     * TableDefinition or an ALTER query.
	     */
	    public static ForeignKeyDefinition getFK(String fkName, int fkConstraint, ColumnDefinition localCD, ColumnDefinition refCD, String refTable) throws Exception {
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
	    
	    // Maps an API constraint name to its numeric FK constraint; anything else means cascade (1)
	    public static int getFKConstraint(String fkCons) {
	        // For example, "set_null" gives 2, "set_default" gives 3, "restrict" gives 0, and
	        // "cascade" or any unknown text gives 1. The match is case-sensitive, and a null
	        // argument throws NullPointerException on the first equals.
	        int fkConstraint = 1;
	        if (fkCons.equals("set_null")) {
	            fkConstraint = 2;
	        } else if (fkCons.equals("set_default")) {
	            fkConstraint = 3;
	        } else if (fkCons.equals("restrict")) {
	            fkConstraint = 0;
	        }
	        return fkConstraint;
	    }
	    
	    public static void dropTable(String tableName) {
	        try {
	            // The DynamicTables row is deleted only when the drop succeeds. Any failure is
	            // logged and rethrown.
	            DataAccessUtil.getInstance().dropTable(tableName);
	            // Only the DynamicTables row matching both this table name and the "Custom Module"
	            // module is deleted, so rows that other modules record under the same name are
	            // left alone.
	            Criteria condition = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, 2); //NO I18N
	            condition = condition.and(new Criteria(Column.getColumn("DynamicTables", "MODULE"), "Custom Module", 2)); //NO I18N
	            DataAccessUtil.getInstance().delete(condition);
	        } catch (Exception e) {
	        	LOGGER.info("Table deletion failed for table : "+ tableName);
	            e.printStackTrace();
	            throw new RuntimeException(e);
	        }
	    }
	    
	    public static boolean isCMDB(APIRequest apiRequest) {
	    	return true;
	    }
	    
	    public static Long getParentId(APIRequest apiRequest) {
	    	return -1L;
	    }
	    
		/**
		 * Looks up a template id by display name. It returns 0 when no row matches, so callers
		 * must treat 0 as not found. If several templates share the name, the first row returned
		 * wins.
		 */
		public static long getCustomTemplateId(String templateName) throws Exception{
			long templateId = 0L;
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("TemplateDefinition"));//$NON-NLS-1$
			sql.addSelectColumn(Column.getColumn("TemplateDefinition","*"));//$NON-NLS-1$ //$NON-NLS-2$
			sql.setCriteria(new Criteria(Column.getColumn("TemplateDefinition","DISPLAY_NAME"),templateName,QueryConstants.EQUAL));//$NON-NLS-1$ //$NON-NLS-2$
			DataObject templateDO = (DataObject) DataAccessUtil.getInstance().get(sql);
			if(templateDO !=null && !templateDO.isEmpty()){
				templateId = (Long) templateDO.getFirstRow("TemplateDefinition").get("TEMPLATEID");
			}
			return templateId; 
		}
		
		/**
		 * Sorts the template's fields by FIELD_INDEX descending and fetches a single row with
		 * Range(1,1), so that row holds the maximum. For example, indexes 1, 4 and 2 give 4. A
		 * template with no fields gives 0, so a caller adding max+1 starts at 1. The read goes
		 * through MDHSettings.getAllHelpdeskData rather than DataAccessUtil.
		 */
		public static long getMaxIndexforTemplate(Long templateId) throws Exception{
			Long maxIndex = 0L;
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("TemplateFields"));//$NON-NLS-1$
			sql.addSelectColumn(Column.getColumn("TemplateFields","*"));//$NON-NLS-1$ //$NON-NLS-2$
			sql.setCriteria(new Criteria(Column.getColumn("TemplateFields","TEMPLATEID"),templateId,QueryConstants.EQUAL));//$NON-NLS-1$ //$NON-NLS-2$
			sql.addSortColumn(new SortColumn(Column.getColumn("TemplateFields", "FIELD_INDEX"), false)); //$NON-NLS-1$
			sql.setRange(new Range(1,1));
			DataObject templateFieldDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
			if(templateFieldDO !=null && !templateFieldDO.isEmpty()){
				maxIndex = (Long) templateFieldDO.getFirstRow("TemplateFields").get("FIELD_INDEX");
			}
			return maxIndex; 
		}
		
		 /**
		  * Registers the UserAdditionalFields table as a LEFT-joined report sub-module on parent
		  * modules, joined on USERID = INSTANCE_ID. For "User", the user report module is always
		  * linked, and outside asset builds the time spent, survey and all-requests modules are
		  * linked too. For "Technician", only those three are linked, and only outside asset
		  * builds. Any other name registers nothing. An exception ends the remaining steps and is
		  * printed, not thrown, so the caller gets no signal.
		  */
		 public static  void addSubModules(String name){
				 try {
					 ReportAPI reportAPI = ReportAPI.getInstance();
					 // Sets the thread-local flag is_user_submodule to "true" before any report
					 // call. It is not cleared in this method.
					 MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");//NO I18N 
					 if("User".equals(name))
					 {
						 String reportModuleName = ReportUtil.getReportModuleNameFromInternalCiType(name);
						 Long userAFsubModuleId = reportAPI.addSubModule(reportModuleName,"User Additional Fields","UserAdditionalFields","requaf", "sduser.USERID=requaf.INSTANCE_ID","LEFT"); 
						 // Each pair of column entries shares one order id, one past the parent
						 // module's current maximum; a maximum of 17 gives 18. The first entry
						 // exposes INSTANCE_ID inside the new sub-module. The second is registered
						 // on the parent module and carries the new sub-module's id.
						 Long orderid= reportAPI.getMaximumOrderIdForModule(reportModuleName)+1;
						 reportAPI.addReportColumnDetails(userAFsubModuleId,"INSTANCE_ID",null,"INSTANCE_ID",null,false,false,-1L,"java.lang.Long",orderid,false,null); 
						 reportAPI.addReportColumnDetails(reportModuleName,"SDUser details","USERID",null,"USERID",null,false,false,userAFsubModuleId,"java.lang.Long",orderid,false,null);
						 if(!ServiceDeskUtil.getInstance().isAssetBuild()) {	
							 // The same three-step registration is repeated for the time spent,
							 // survey and all-requests modules. These join on sdpeople.USERID
							 // rather than sduser.USERID. The id and order variables are reused
							 // for each module in turn.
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
							 // Technician sub-modules use the same UserAdditionalFields table with
							 // the alias techuaf and join on sdtechpeople.USERID. The same
							 // order-id pairing is used for each of the three modules.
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

		/**
		 * Maps report module keys to the display name of the additional-fields sub-module under
		 * them. For the user report module, it adds an entry for that module itself. In
		 * service-desk builds it also adds entries for the three request-related modules: keys
		 * with the suffix "_1" name the User sub-module and bare keys name the Technician one, so
		 * the two sub-modules on the same parent get distinct keys. For any other module, only the
		 * three Technician entries are added, and outside service-desk builds the map is empty.
		 */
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
		
		/**
		 * Returns the TYPENAME of the CIType with this id, or null when no CIType row comes back.
		 */
		public static String getCITypeName(Long ciTypeID) throws Exception {
			
			DataObject allCITypesDO = ResourcesUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, QueryConstants.EQUAL)); //$NON-NLS-1$

			if(allCITypesDO.containsTable("CIType")){
	    		return (String) allCITypesDO.getFirstRow("CIType").get("TYPENAME");
	    	}   	
			return null;
		}
		
		/**
		 * Reads one custom field through the internal GET custom_field API, navigating under
		 * /custom_templates/<templateId>/fields. It reshapes the result into a CI attribute JSON
		 * with fieldName, description, fieldType, dataType, values, defaultValue and templateId.
		 */
		public static JSONObject getAttributeProperties(Long attributeId, Long templateId ) throws Exception {
			JSONObject jsonObject = new JSONObject();
			String urlPath = "/custom_templates/" + templateId + "/fields";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

			APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall("custom_field", attributeId,EntityOperation.GET, null, navInfo, false,null);

			JSONObject apiCFResultJSON = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONObject("custom_field");
			String fieldType = apiCFResultJSON.get("field_type").toString();
			String dataType = null;
			// Display types map to a code and a data type. Single Line, Multi Line and Pick List
			// become single-line, multi-line and pick-list, each with String. Numeric becomes
			// numeric with Number, and Date/Time becomes date-time with DateTime. Any other type
			// passes through unchanged with a null dataType.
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

			// Only Pick List fields carry their allowed values, copied in order from each item's
			// "value". Every other type gets an empty array. The check uses the original
			// field_type text, not the converted code.
			if (apiCFResultJSON.get("field_type").equals("Pick List")) {

				JSONArray pickListValuesJSONArray = apiCFResultJSON.getJSONArray("allowed_values");
				String pickListValues[] = new String[pickListValuesJSONArray.length()];
				for (int i = 0; i < pickListValuesJSONArray.length(); i++) {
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
		 * Reads attribute data from either a servlet request or a map, builds an UPDATE body for
		 * the custom field, and sends it through the internal API. It returns the field id on
		 * success, or -1 on any other final status or any exception. attributeId is parsed before
		 * the try, so a missing or non-numeric id throws NumberFormatException to the caller
		 * instead of returning -1.
		 */
		public static Long updateCIAttribute(Object obj) {
			Long fieldId = Long.valueOf(getValue(obj,"attributeId"));
			String templateId = getValue(obj,"templateId");
			String fieldName = getValue(obj,"attName");
			String description = getValue(obj,"attDescription");
			String defaultValue = getValue(obj,"attDefaultValue");
			JSONObject inputData2 = new JSONObject();
			APIRequest apiRequest = null;
			try {
				if ("pick-list".equals(getValue(obj,"fieldType"))) {
					String pickListJSON = (getValue(obj,"pickListJSON"));

					// Pick list values arrive as JSON text such as {"values":["A","B%23C"]}. Each
					// becomes an allowed_values item with %23 turned back into '#', so "B%23C"
					// becomes "B#C". An empty or absent pickListJSON leaves allowed_values out of
					// the update body.
					if (pickListJSON != null && !"".equals(pickListJSON)) {
						JSONArray pickListItems = new JSONArray();
						JSONObject jsonObject = new JSONObject(pickListJSON);
						JSONArray jsonArr = jsonObject.getJSONArray("values");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject val = new JSONObject();
							val.put("value", jsonArr.get(i).toString().replace("%23", "#"));
							pickListItems.put(val);
						}
						inputData2.put("allowed_values", pickListItems);
					}
				}
				// default_value is added to the body only when the input supplies one.
				if (defaultValue != null) {
					inputData2.put("default_value", defaultValue);
				}
				inputData2.put("display_name", fieldName);
				inputData2.put("description", description);

				String urlPath = "/custom_templates/" + templateId + "/fields";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
				apiRequest = SDPAPIUtil.invokeAPICall("custom_field", fieldId, EntityOperation.UPDATE,inputData2, navInfo, null, false, null, true, null);
				// Success is judged only by the response's final status; any status other than
				// SUCCESS returns -1.
				if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					return fieldId;
				} else {
					return fieldId = -1l;
				}

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception when updating attribute {0} for CI Type {1}", new Object[] {fieldId,templateId});
				e.printStackTrace();
				return fieldId = -1l;
			}
		}
		
		/**
		 * Reads the parameter from an HttpServletRequest, and otherwise treats obj as a HashMap of
		 * strings. Any other type fails the cast. A missing key gives null in either case.
		 */
		private static String getValue(Object obj, String key) {
			if(obj instanceof HttpServletRequest) {
				HttpServletRequest request = (HttpServletRequest) obj;
				return request.getParameter(key);
			}
			else {
				HashMap map = (HashMap) obj;
				return (String) map.get(key);
			}
		}
}
