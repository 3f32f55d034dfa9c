/*
 * Exports one help desk instance's data into a backup archive by overriding the hooks of the
 * inherited backup class. process expands the requested module list, loads the tables for those
 * modules and hands control to the inherited process. Each table is written as .sql INSERT files
 * whose rows are limited to the thread-local helpdesk and, when a support group is given, to that
 * group's queue. While rows are written, the code gathers the user, department, site and
 * SelectQuery ids the rows refer to, along with each table's exported primary keys. startBackup
 * turns the gathered ids into properties, XML and JSON side files. endBackup zips the tables, the
 * side files and the attachment folders, keeping attachment folders only for ids that were
 * exported. additionalCriteria is shared per-table state: dumpTable sets it before a dump and
 * clears it afterwards.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.generator.DDXMLGenerator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The fields below gather state across every table of one run, and the shown code never resets the
 * id lists or maps. One object therefore serves a single export; main creates a fresh object for
 * each run.
 */
public class ExportInstance extends SDBackUp {
	private static Logger log = Logger.getLogger(ExportInstance.class.getName());
    /**
     * Keyed by table name. Each value is a Map from column name to the distinct positive values
     * read from that table's MDH foreign-key columns. The dump methods fill it for the columns
     * that getMdhTableFKColDetails lists for the table.
     */
    private Map<String, Object> usedMDHFKData = new HashMap<String, Object>();
    /**
     * Same shape as usedMDHFKData: table name maps to a column-to-distinct-positive-values map. It
     * is filled from the columns that getTableVsCommonDataColumns lists for the table.
     */
    private Map<String, Object> usedNullableCommonData = new HashMap<String, Object>();
    /**
     * Filled by loadRefNullableMDHChildVsParent, starting from HelpDeskDetails. Only the first
     * parent of each list is read, and it is used to build the join chain in
     * getModifiedQueryForNullableMDHTable.
     */
    private Map<String, ArrayList<String>> childTableVsParentRefNullableMDH = new HashMap<String, ArrayList<String>>(); //Contains the child table vs the tables it refers to
    /**
     * The primary keys exported per table. A table that already has an entry here gets its earlier
     * .sql rows read back and rewritten on the next dump. zipDirectory uses these keys to keep
     * only the attachment folders whose numeric names were exported.
     */
    private Map<String, ArrayList<Long>> parentTablesVsPkColumnIds = new HashMap<String, ArrayList<Long>>(); //Contains the table vs the pk ids exported for it
    /**
     * Columns listed here are tagged #AUTOID in the INSERT header even though they are not the
     * table's identifier column.
     */
    private Map<String, ArrayList<String>> tableVsSeqColumn = new HashMap<String, ArrayList<String>>() ; //Contains tables contains sequences column
    /**
     * Non-null only while processSpecializedTables runs. Both dump methods use it as the criteria
     * for a table when additionalCriteria is null.
     */
    private Map<String, String> tableVsCriteria = new HashMap<String, String>(); //Overriding the criteria for the specialized tables
    /**
     * Key is "Table#lowercasecolumn" and the value is the column name as stored.
     * processHeaderColumns uses it so that mixed-case column names keep their real case.
     */
    private Map<String, String> caseInsensitiveColumns = new HashMap<String, String>(5);
    /**
     * These lists are filled while rows are dumped. A contains check before each add keeps the
     * user, department and site lists distinct.
     */
    private ArrayList<Long> usedUserIds = new ArrayList<Long>();
    private ArrayList<Long> usedDeptIds = new ArrayList<Long>();
    private ArrayList<Long> usedSiteIds = new ArrayList<Long>();
    private ArrayList<Long> usedSelectQueryIds = new ArrayList<Long>(); //Contains the SelectQuery ids referred by the exported rows
    /**
     * Extra files built during the run. addTablesToZIP adds them to the archive and
     * deleteAllTempFiles removes them.
     */
    private ArrayList<String> zipFiles = new ArrayList<String>();
    private ArrayList<String> exportModuleNames = null;
	/**
	 * Direct MDH tables whose HELPDESKID is nullable. It also serves as the visited set that stops
	 * loadRefNullableMDHChildVsParent from recursing into the same table twice.
	 */
	private LinkedList<String> nullbleMDHTables =  new LinkedList<String>();
	/**
	 * When true, queries on the mapped child tables join up to their nullable-MDH parents, and the
	 * attachment path gets no helpdesk-id subfolder.
	 */
	private boolean isITInstanceExported = false;
	/**
	 * A SQL condition without the WHERE keyword. dumpTable sets it for the current table and sets
	 * it back to null once super.dumpTable returns, so it never carries over to the next table.
	 */
	private String additionalCriteria = null;
	/**
	 * The support group and site names come from the command-line arguments in main. A non-null
	 * supportGroupId switches dumpTable and zipDirectory to queue-based filtering.
	 */
	private String supportGroupName = null;
	private String  siteName = null;
	private String  supportGroupId = null;
	/**
	 * Set by endBackup before each folder is zipped. It selects which table's exported ids
	 * zipDirectory uses to filter the numeric attachment folders.
	 */
	private String attachmentTableName = null;
	private ExportInstanceUtil exportInstanceUtil = null;
	
	/**
	 * Folder names under rootdir/inlineimages that endBackup zips in the first archive part and,
	 * when createNewDataForZips is set, again in the second.
	 */
	private List<String> inlineimagesModules= new ArrayList<String>() {{
		add("RequestTemplate");
		add("WorkOrder");
		add("ServiceTemplate");
		add("task_template");
		}};
		
	/**
	 * Maps an inline-image folder name to the table whose exported primary keys filter its numeric
	 * subfolders. zipDirectory looks up the parent folder name of each numeric entry. An unmapped
	 * name resolves to a null table, which gets no pk list, so that entry is kept.
	 */
	private Map<String,String> inlineimagesFolderDetails= new HashMap<String,String>(){{
		put("WorkOrder","WorkOrder");
		put("RequestTemplate","RequestTemplate_Fields");
		put("ServiceTemplate","RequestTemplate_Fields");
		put("task_template","TaskTemplateDetails");
		put("task","TaskDetails");
		put("Notes","Notes");
		put("worklog","ChargesTable");
		put("comment","Comments");
	}};
				
    /**
     * Builds the helper, decides whether the thread-local helpdesk is an IT helpdesk, and seeds
     * the sequence columns that must be tagged #AUTOID.
     */
    public ExportInstance() {
    	exportInstanceUtil = new ExportInstanceUtil();
    	try {
    		// A helpdesk must already be set on MDHThreadLocal. If this check throws,
    		// isITInstanceExported stays false and the export takes the non-IT query and path
    		// rules.
    		isITInstanceExported = MDHSettings.getInstance().isITHelpdesk(MDHThreadLocal.getHelpdesk());
    	}catch(Exception e) {
    		log.log( Level.INFO , "Error occurred while checking this is IT instance");
    		e.printStackTrace(); 
    	}
    	tableVsSeqColumn.put("RuleTemplatesMap", new ArrayList<String>(Arrays.asList("TEMPLATEID")));
    	tableVsSeqColumn.put("AdminAuditHistory", new ArrayList<String>(Arrays.asList("ENTITYID")));
    	tableVsSeqColumn.put("Node", new ArrayList<String>(Arrays.asList("ENTITYID")));
    	tableVsSeqColumn.put("LastDependentWO", new ArrayList<String>(Arrays.asList("LASTDEPENDENTREQUESTID")));
    	// For example, both REQDEPENDENCYID and WORKORDERID of WODependency get the #AUTOID suffix
    	// in the header, whatever their parent column is.
    	tableVsSeqColumn.put("WODependency", new ArrayList<String>(Arrays.asList("REQDEPENDENCYID","WORKORDERID")));
    	tableVsSeqColumn.put("WODependencyMarking", new ArrayList<String>(Arrays.asList("REQDEPENDENCYID","DEPENDSONID", "DEPENDENTID")));
    }
   
    /**
     * Expands the module list before running the inherited backup. main always passes {"Request"}.
     */
    private void process(final String[] exportModuleList) throws Exception {
    	exportModuleNames = new ArrayList<>(Arrays.asList(exportModuleList));
    	// Request pulls in the companion configuration modules it depends on. The list is an
    	// ArrayList, so a name the caller already passed is added a second time.
    	if(exportModuleNames.contains("Request")) {

    		exportModuleNames.add("SRequest");
    		exportModuleNames.add("RuleDefinition");
    		exportModuleNames.add("Lifecycle");
    		exportModuleNames.add("Transition");
    		exportModuleNames.add("TaskDetails");
    		exportModuleNames.add("ReqDefaultProps");
    		exportModuleNames.add("RuleData");
    		exportModuleNames.add("RequestTemplate_List");
    		exportModuleNames.add("SLADefinition");
    		exportModuleNames.add("MenuAction");
    		exportModuleNames.add("Checklist");
    		exportModuleNames.add("AdminAuditHistory");
    		exportModuleNames.add("WFAction");
    		exportModuleNames.add("WFRule");
    		exportModuleNames.add("ServiceDefinition");
    		exportModuleNames.add("ModuleChecklist");
    		exportModuleNames.add("ResolutionTemplate");
    		exportModuleNames.add("ReplyTemplate");
    		exportModuleNames.add("TaskMandatoryFields");
    		exportModuleNames.add("OperationalHoursDef");
    		exportModuleNames.add("HolidayDefinition");
    		exportModuleNames.add("LeaveTypeDefinition");
    		exportModuleNames.add("SiteConfigSettings");
    	}
    	// Loads the table list for the expanded modules into the helper before the inherited run
    	// starts.
    	exportInstanceUtil.loadModuleSpecificTableList(exportModuleNames);
    	super.process();
    }

    /**
     * Handles the logic for selecting the Instance data based on Helpdesk id or Nullable HelpdeskID
     * @param selectColumnList - Select Column List in a given query to be executed
     * @param tableName - Respective tableName used to fetch the help desk id field
     * @param criteria - Additional criteria used for the given query
     * @return - Query with helpdesk criteria appended with the given criteria and columns to be selected
     * @throws Exception - If is throws exception
     */
    private String updateHelpdeskCriteria(final String selectColumnList,final String tableName, final String criteria) throws Exception {
		// Example for an ordinary table Foo with columns "MAX(Foo.ID)" and criteria " WHERE x": it
		// builds "SELECT MAX(Foo.ID) FROM Foo WHERE x" and passes that to
		// updateHelpdeskCriteriaForReport to add the helpdesk filter.
		String query = "";
		String  nullableParentTableName = null;
		// Only IT instances, and only tables mapped under a nullable MDH parent, get the joined
		// FROM clause. The second containsKey check is then always true, and it records the first
		// parent for the OrgRoles case below.
		if( isITInstanceExported && childTableVsParentRefNullableMDH.keySet().contains(tableName) ) {
			query = getModifiedQueryForNullableMDHTable(tableName, selectColumnList);
			if(childTableVsParentRefNullableMDH.containsKey(tableName)) {
				nullableParentTableName = childTableVsParentRefNullableMDH.get(tableName).get(0);
			}
		}else {
			query = "SELECT "+ selectColumnList +" FROM "+tableName;
		}
		// Common tables are shared across helpdesks, so no helpdesk filter is added. Only the
		// caller's criteria, if any, is appended.
		if( exportInstanceUtil.getCommonTableNames().contains(tableName) ) {
			return  query+ " "+  (criteria==null ? "" : criteria) ;
		}else {
			if("OrgRoles".equalsIgnoreCase(tableName) || "RoleDefinition".equalsIgnoreCase(tableName)) {
				// Role tables also keep rows with a NULL HELPDESKID. With criteria " WHERE x", the
				// tail becomes " OR ( HELPDESKID IS NULL AND ( x ) )", so those rows still obey
				// the same condition.
				return MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query+(criteria==null ? "" : criteria) ) + " OR ( HELPDESKID IS NULL"+getNullHelpdeskCriteria(criteria)+" )";
			}else if("OrgRoles".equalsIgnoreCase(nullableParentTableName)) {
				// When the join chain starts at OrgRoles, the null check is qualified with the
				// table name, because the joined tables may have their own HELPDESKID column.
				return MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query+(criteria==null ? "" : criteria) ) + " OR ( OrgRoles.HELPDESKID IS NULL"+getNullHelpdeskCriteria(criteria)+" )";
			} else {
				return  MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query + (criteria==null ? "" : criteria) );
			}
		}
	}
    
    /**
     * Turns a WHERE clause into an AND term for the null-helpdesk branch. For example, " WHERE
     * A.ID <= 500" becomes " AND (  A.ID <= 500 )". Null or blank criteria give "". The keyword is
     * stripped only when it starts the trimmed text, in any case.
     */
    private String getNullHelpdeskCriteria(final String criteria) {
    	if(criteria == null || criteria.trim().isEmpty()) {
    		return "";
    	}
    	String condition = criteria.trim();
    	if(condition.toUpperCase().startsWith("WHERE")) {
    		condition = condition.substring(5);
    	}
    	return " AND ( "+condition+" )";
    }
    
    /**
     * Function used by IT desk instances, where the direct MDH table which contains null values for nullable fk refers to other ids as well.
     * @param tableName - Respective table name to construct query with nullable helpdesk id check
     * @param selectColumnList - Respective table columns to be selected
     * @return - Query joining with the Nullable helpdesk id table
     * @throws Exception 
     */
    private String getModifiedQueryForNullableMDHTable(String tableName, String selectColumnList) throws Exception {
    	// Recursive. With child C mapped to parent P, and P having no parent of its own, it
    	// returns "SELECT cols FROM P INNER JOIN C ON P.ref = C.local". The join uses only the
    	// first foreign key between the two tables and that key's first column.
    	String parentTableName = null;
    	if(childTableVsParentRefNullableMDH.containsKey(tableName)) {
			parentTableName = childTableVsParentRefNullableMDH.get(tableName).get(0);
		}
    	// A table without a recorded parent is the top of the chain and starts the FROM clause.
    	// The recursion unwinds from there, adding one INNER JOIN per level.
    	if(parentTableName == null ) {
    		if( nullbleMDHTables.contains(tableName)) {
    			return "SELECT "+ selectColumnList +" FROM "+tableName;
    		}else {
    			return "SELECT "+ selectColumnList +" FROM "+tableName;
    		}
    	}else {
    		ForeignKeyColumnDefinition fkcd =  (ForeignKeyColumnDefinition)((ForeignKeyDefinition)MetaDataUtil.getForeignKeys(tableName,parentTableName).get(0)).getForeignKeyColumns().get(0);
    		return getModifiedQueryForNullableMDHTable(parentTableName,selectColumnList)+" INNER JOIN "+tableName+" ON "+parentTableName+"."+fkcd.getReferencedColumnDefinition().getColumnName()+" = "+tableName+"."+fkcd.getLocalColumnDefinition().getColumnName();
    	}
    }
    
    /**
     * Process the required details to be used for the backup execution. All details are formatted required for MySql execution
     * @param header - Backup file header format
     * @param columnCount - Total columns in a given table
     * @param tableName - Respective table name
     * @param metaData - Given table metadata used to get the respective columns name to be backedup till transformation
     * @return - All details required for further backup execution 
     * @throws Exception - Throws exception
     */
    private Map<String, ArrayList<Long>> processHeaderColumns(final StringBuffer header, int columnCount, String tableName, ResultSetMetaData metaData) throws Exception {
    	// Builds the "INSERT INTO T (...) VALUES" header with all number columns first and all
    	// other columns after them. This matches the row layout, where number values come before
    	// the #MDHNUMBERENDSHERE# marker and text values after it. It returns 1-based ResultSet
    	// indexes grouped by kind; the dump methods use them to place values and to record
    	// referenced ids.
    	Map<String, ArrayList<Long>> columnDetails = new HashMap<String, ArrayList<Long>>(4); // Column index details by type
        columnDetails.put("QUERYIDX", new ArrayList<Long>(0)); // Indexes of the columns referring SelectQuery
        ArrayList<Long> userColumnIndex = new ArrayList<Long>(); // Indexes of the user table columns
        ArrayList<Long> techColumnIndex = new ArrayList<Long>(); // Indexes of the Technician table columns
        ArrayList<Long> deptColumnIndex = new ArrayList<Long>(); // Indexes of the dept table columns
        ArrayList<Long> siteColumnIndex = new ArrayList<Long>(); // Indexes of the site table columns
        ArrayList<Long> numberColumnIndex = new ArrayList<Long>();
        // The helper's number-column list is keyed by table name and holds upper-case column
        // names, which is why names are compared in upper case below.
        List numberColumnList = ( List ) exportInstanceUtil.getNumberTableCols(conn).get(tableName);
	    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
        header.append("INSERT INTO " + tableName + " (");
        StringBuffer textheader = new StringBuffer();
        for (int i = 1; i <= columnCount; i++) {
            String columnName = metaData.getColumnName(i);
            // The ResultSet may report a column in any case. A mixed-case column recorded by
            // loadMixedCaseColumnNames keeps its stored name; every other column is upper-cased.
            if(caseInsensitiveColumns.get(tableName+"#"+columnName.toLowerCase())!=null){
                columnName = caseInsensitiveColumns.get(tableName+"#"+columnName.toLowerCase());
            }
            else{
                columnName = columnName.toUpperCase();
            }
            // OFFSET is quoted and suffixed "#OFFSET". The quoted form is what gets compared with
            // the number-column list next, so the column is placed by that comparison.
            if(columnName.equals("OFFSET"))
            {
                columnName = "\"" + columnName + "\"#OFFSET";
            }
            if (numberColumnList.contains(columnName.toUpperCase())) {
                numberColumnIndex.add(Long.valueOf(i));
                if((MDHSettings.getInstance().isColumnReferringUserTableForInstanceBackup(tableName,columnName)))
                {
                    columnName = columnName + "#USER";
                    userColumnIndex.add(Long.valueOf(i));
                }
                else if (  (MDHSettings.getInstance().isReferringPortalTechUserIDColumnForInstanceBackup(tableName, columnName)) 
                		|| ( "PortalTechnicians".equalsIgnoreCase(tableName) && "USERID".equalsIgnoreCase(columnName) ) ) {
                	columnName = columnName + "#USER";
                    userColumnIndex.add(Long.valueOf(i));
                } 
                else if(exportInstanceUtil.isColumnReferringDeptTable(tableName, columnName))
                {
                    columnName = columnName + "#DEPT";
                    deptColumnIndex.add(Long.valueOf(i));
                }
                else if(exportInstanceUtil.isColumnReferringSiteTable(tableName, columnName))
                {
                    columnName = columnName + "#SITE";
                    siteColumnIndex.add(Long.valueOf(i));
                }
                else if(exportInstanceUtil.isReferringPortalTechIDColumn(tableName, columnName))
                {
                    columnName = columnName + "#TECH";
                    techColumnIndex.add(Long.valueOf(i));
                }
                else if( "HELPDESKID".equals(columnName) ){
                	columnName = columnName+"#HELPDESK";
                }
                else if( columnName.equalsIgnoreCase(getIdentifierColumn(tableObj)) || MDHSettings.getInstance().isReferringMDHTableForInstanceBackup(tableObj, columnName ) ||  ( tableVsSeqColumn.get(tableName) != null && tableVsSeqColumn.get(tableName).contains(columnName) ) ) {
                    columnName = columnName + "#AUTOID";
                }else {
                	// The remaining number columns are tagged by their foreign-key parent. No
                	// parent gives #NUMBER; SelectQuery.QUERYID gives #SELECTQUERY and records the
                	// index in QUERYIDX; any other parent gives #COMMONCOLUMNID. If the column
                	// definition cannot be found, the exception is printed and the column is
                	// tagged #NUMBER.
                	ColumnDefinition pColDef = null;
                	try {
                		pColDef = tableObj.getColumnDefinitionByName(columnName).getParentColumn();
                	}catch(Exception e) {
                		e.printStackTrace();
                	}
                	if( pColDef == null ) {
                		columnName = columnName + "#NUMBER";
                	}else if( "SelectQuery".equals(pColDef.getTableName()) && "QUERYID".equals(pColDef.getColumnName())){
                		columnDetails.get("QUERYIDX").add(Long.valueOf(i));
                		columnName = columnName+"#SELECTQUERY";
                	}else {
                		columnName = columnName + "#COMMONCOLUMNID";
                	}
                }
                header.append(columnName + ",");
            } else {
                textheader.append("," + columnName);
            }
        }
        // The header always starts with INSERT INTO, so this block always runs. Example with
        // number column ID and text column NAME: "...(ID#AUTOID," loses its comma, then ",NAME" is
        // appended. With only text columns the header ends in "(", so the leading comma of the
        // text list is dropped instead.
        if(header.length() > 0){
            if(header.charAt(header.length() - 1) == ',') {
                header.deleteCharAt(header.length() - 1);
            } else if(textheader.length() > 0) {
                textheader.deleteCharAt(0);
            }
            header.append(textheader);
            header.append(") VALUES \n");
        }
        columnDetails.put("NUM_COLUMNS_IDX",numberColumnIndex);
        columnDetails.put("USER_COLUMNS_IDX",userColumnIndex);
        columnDetails.put("DEPT_COLUMNS_IDX",deptColumnIndex);
        columnDetails.put("SITE_COLUMNS_IDX",siteColumnIndex);
        columnDetails.put("TECH_COLUMNS_IDX",techColumnIndex);
        return columnDetails;
    }
    
    /**
     * Returns the name of the field, which is autogenerated one
     * @param tableObj - TableDefinition Object of the respective table to detect the respective pkColumn
     * @return - Return the autogenerated column name
     * @throws Exception
     */
    private String getIdentifierColumn(TableDefinition tableObj) throws Exception {
		// getPkDetails is keyed by the lower-cased table name. A configured pk is returned only
		// when its column has a UVG name; otherwise the result is null. With no configured pk, the
		// first primary-key column that has unique value generation is returned. A table with no
		// such column yields null.
		String pkColumn = (String) getPkDetails().get(tableObj.getTableName().toLowerCase());
		if( pkColumn == null ) {
			PrimaryKeyDefinition pkDef = tableObj.getPrimaryKey();
			if(pkDef!=null) {
				for(String columnName : pkDef.getColumnList() ) {
					if( tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null ) {
						return columnName;
					}
				}
			}
		}else {
			if(tableObj.getColumnDefinitionByName(pkColumn).UVGName() == null) {
				return null;
			}
		}
		return pkColumn;
	}
  
	/**
      Method used to backup the dynamic tables used in other modules.
      Steps taken to be accomplished with this method:
      1) Get all the dynamic tables list of the current helpdesk by referring both DynamicTables table
      2) Backup all the dynamic tables in Moduleareawise
     */
    private void exportDynamicTablesDetails() throws Exception{
		// Gathers the dynamic tables used by this helpdesk, grouped by module. It writes one
		// pruned data-dictionary XML per module and a dynamic_modules.txt listing the modules; all
		// of these files are queued in zipFiles.
		HashMap<String, ArrayList<String>> usedModulesVsTables = new HashMap<String,ArrayList<String>>(0);
		// IT instances also include every dynamic table the helper lists, as long as it is among
		// the tables being backed up, whether or not DynamicTables has a row for it.
		if(isITInstanceExported) {
			List<String> dynamicTableList = exportInstanceUtil.getDynamicTableList();
			for(String tableName : dynamicTableList) {
				if(tableNames.contains(tableName)) {
					exportInstanceUtil.addValueIntoMap(usedModulesVsTables, MetaDataUtil.getTableDefinitionByName(tableName).getModuleName(), tableName);
				}
			}
		}
		int size = tableNames.size();
		int startIndex = 0, endIndex = 0;
		// Table names are sent in IN lists of at most 199. For example, 450 names are queried as
		// [0,199), [199,398) and [398,450). The loop step at the end uses the same 199, so the two
		// values must change together.
		int batchSize = 199;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicTables"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "HELPDESKID"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
		while(startIndex < size) {
			endIndex = startIndex + batchSize;
			if(endIndex > size) {
		    	endIndex = size;
		    }
			Criteria criteria  = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableNames.subList(startIndex, endIndex).toArray(), QueryConstants.IN);
			// Only DynamicTables rows owned by the current helpdesk are read. The same query
			// object is reused, with its criteria replaced on each batch.
			criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
			sqImpl.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sqImpl);
			if(dObj.containsTable("DynamicTables")) {
				for( Iterator it = dObj.getRows("DynamicTables"); it.hasNext(); ) {
		        	Row row = (Row) it.next();
		        	String tableName = (String)row.get("TABLENAME");
		        	exportInstanceUtil.addValueIntoMap(usedModulesVsTables, MetaDataUtil.getTableDefinitionByName(tableName).getModuleName(), tableName);
		        }
			}
			startIndex = startIndex+199;
			if(startIndex > size) {
				startIndex = size;
			}		
		}
		/**
		 * Once Dynamic table list is collected by module wise, take the module wise details and remove the tables which are
		 * not required for this instance and store in a file.
		 */
		for( String moduleName : usedModulesVsTables.keySet() ) {
			// The generated data dictionary covers the whole module. removeUnwantedTables then
			// cuts it down to the tables collected for that module.
			DataDictionary dic = SchemaBrowserUtil.getDataDictionary(moduleName);
		    File file = new File(backupDir + separator + moduleName + "_backup.xml");
		    file.createNewFile();
		    DDXMLGenerator.generateDD(dic, new FileOutputStream(file));
		    removeUnwantedTables(backupDir + separator + moduleName + "_backup.xml", usedModulesVsTables.get(moduleName) );
		}
		BufferedWriter bw = exportInstanceUtil.getWriterForFile(backupDir + separator + "dynamic_modules.txt");
	    // Turns the key set's text "[ModA, ModB]" into "ModA" and " ModB" on separate lines. Only
	    // the brackets and commas are replaced, so each later line keeps its leading space.
	    bw.write(usedModulesVsTables.keySet().toString().replaceAll("\\[|\\]","").replaceAll(",","\n"));
	    bw.close();
	    zipFiles.add(backupDir + separator + "dynamic_modules.txt");
	}
    
    /**
     * Parses a generated DD XML file, removes every table element whose name attribute is not in
     * tableNames, rewrites the file in place and queues it for the archive.
     */
    private void removeUnwantedTables(String filePath, ArrayList<String> tableNames) throws Exception{
    	File file = new File(filePath);
    	final File dummyFile = new File("localhost.dtd");
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// Every external entity, including the DOCTYPE's DTD, is resolved to the file
		// localhost.dtd in the working directory. The file is created if absent, so parsing needs
		// no real DTD. If resolving fails, it returns null and the parser falls back to its
		// default resolution.
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
			    try {
			    	dummyFile.createNewFile();
			        return new InputSource(new FileInputStream("localhost.dtd"));
			    } catch(Exception e) {
			        e.printStackTrace();
			        return null;
			    }
		    }
		});
		Document doc = docBuilder.parse(file);
		Element rootElement = doc.getDocumentElement();
		NodeList tableList = doc.getElementsByTagName("table");
		// Elements are collected first and removed afterwards, because the NodeList from
		// getElementsByTagName is live. Removing nodes while iterating over it would shift the
		// indexes and skip elements.
		ArrayList<Element> removableElements = new ArrayList<Element>();
	    for(int i=0; i<tableList.getLength() ; i++){
	    	Element element = (Element)tableList.item(i);
	    	if(!tableNames.contains(element.getAttribute("name"))) {
	    		removableElements.add(element);
	    	}
	    }
	    for(Element e : removableElements){
	    	e.getParentNode().removeChild(e);
	    }
	    // The rewritten file keeps the original DOCTYPE system id. The placeholder DTD file is
	    // deleted only after the rewrite.
	    writeToFile(rootElement, filePath, doc.getDoctype());
	    zipFiles.add(filePath);
	    dummyFile.delete();
    }
    
    
    /**
     * Serializes rootElement, indented, into fileName, declaring docType's system id. Every
     * exception is caught and printed. With a null docType, the NullPointerException is caught the
     * same way, and the file is left as it was before the call.
     */
    private void writeToFile(Element rootElement,String fileName,DocumentType docType){
		try{
			TransformerFactory fac = TransformerFactory.newInstance(); 
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
			File file = new File(fileName);
			if(!file.exists()){
				file.createNewFile();
			}
			DOMSource  domSource = new DOMSource(rootElement); 
			FileWriter writer = new FileWriter(file);
			StreamResult streamResult = new StreamResult(writer);  
			trans.transform(domSource, streamResult);
			if(writer!=null){
				writer.flush();
				writer.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
    
    /**
     * Collects the tables referring the given table, recording the nullable direct MDH tables and the child vs parent references
     * @param tableName
     * @param referredMDH
     * @throws MetaDataException
     * @throws Exception
     */
    private void loadRefNullableMDHChildVsParent(String tableName,Set<String> referredMDH) throws MetaDataException, Exception {
		// Walks the foreign keys that point at tableName. A direct MDH table with a nullable
		// HELPDESKID is added to nullbleMDHTables and explored once. A non-MDH table is recorded
		// as a child of tableName and explored the first time it is seen. A direct MDH table with
		// a non-nullable HELPDESKID ends that branch. Example: HelpDeskDetails <- A (nullable MDH)
		// <- B (non-MDH) gives nullbleMDHTables [A] and B -> [A].
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		if (referringTables != null && referringTables.size() > 0) {
			for (final ForeignKeyDefinition referTable : referringTables) {
				String slaveTableName = referTable.getSlaveTableName();
				if (MDHSettings.getInstance().isDirectMDHTable(slaveTableName)) {
    		    	//Need to find the child table details below this referred mdh tables
					if ( MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable() ) {
						if(!nullbleMDHTables.contains(slaveTableName)) {
							nullbleMDHTables.add(slaveTableName);
							loadRefNullableMDHChildVsParent(slaveTableName, referredMDH);
						}
					}
    		    }else {
    		    	// referredMDH is the live key set of childTableVsParentRefNullableMDH, as
    		    	// passed by startBackup. It must be tested before addValueIntoMap, because
    		    	// afterwards the key would always be present and no table would be explored.
    		    	boolean alreadyMapped = referredMDH.contains(slaveTableName);
    		    	exportInstanceUtil.addValueIntoMap(childTableVsParentRefNullableMDH, slaveTableName, tableName);//Collecting the child tables referring the given table
			    	if( !alreadyMapped) {
			    		loadRefNullableMDHChildVsParent(slaveTableName,referredMDH);
			    	}
    		    }
			}
		}
	}
	
	/**
	 * Get the UVH details from Uvhvalues and conffile table for given tables. Internally this method collects
	 * the criteria for the exported tablename.columnname and fetch the corresponding value in app with JSON format
	 * @param tableName - UVH values used for an table and column
	 * @param exportedPKIds - Exported pk ids details to get the UVH details
	 * @param pkColumnName - pkColumnname used for this UVH entries
	 */
    private void exportUVHValuesForTable(String tableName,ArrayList<Long> exportedPKIds,String pkColumnName) {
		// Collects, per ConfFile URL, the PATTERN and GENVALUES of the UVHValues rows whose
		// generated value is one of the exported keys. The result is written as {url: [{PATTERN,
		// GENVALUES}, ...]} to <table>_UVH.txt. Nothing is written when no row matches. Every
		// error is printed and not rethrown, so the table's dump still succeeds.
		if( pkColumnName == null || exportedPKIds == null || exportedPKIds.size() == 0 ) {
			return;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			JSONObject uvhValuesForTable = new JSONObject();
			int size = exportedPKIds.size();
			int startIndex = 0, endIndex = 0;
			int batchSize = 199;
			while(startIndex < size) {
				endIndex = startIndex + batchSize;
				if(endIndex > size) {
			    	endIndex = size;
			    }
				// Closes the previous batch's statement and result set before preparing the next
				// one. The ids go in IN lists of 199, like the other batched loops.
				exportInstanceUtil.closeTheGivenObjects(rs, ps);
				// Only the column part of the qualified pk is used, in lower case. For example,
				// "WorkOrder.WORKORDERID" is matched as "workorderid". The id list's text "[1, 2]"
				// becomes "1, 2" for the IN clause.
				ps = conn.prepareStatement("SELECT ConfFile.FILEID, GENVALUES, PATTERN, URL, COLUMN_NAME FROM ConfFile INNER JOIN  UVHValues ON ConfFile.FILEID = UVHValues.FILEID WHERE UVHValues.TABLE_NAME='" + tableName + "' AND UVHValues.COLUMN_NAME='"+pkColumnName.substring(pkColumnName.indexOf(".") + 1).toLowerCase()+"' AND UVHValues.GENVALUES IN (" + exportedPKIds.subList(startIndex, endIndex).toString().replaceAll("\\[|\\]", "") + ")");
				rs = ps.executeQuery();
				while(rs.next()) {
					String url = rs.getString("URL");
					// The key keeps the URL from its first "conf" onwards. For example,
					// "/x/conf/a.xml" is stored as "conf/a.xml".
					url = url.substring(url.indexOf("conf"),url.length());
					JSONArray values = uvhValuesForTable.optJSONArray(url);
					if( values == null ) {
						values = new JSONArray();
						uvhValuesForTable.put(url, values);
					}
					JSONObject uvhDetails = new JSONObject();
					uvhDetails.put( "PATTERN", rs.getString("PATTERN") );
					uvhDetails.put( "GENVALUES", rs.getString("GENVALUES") );
					values.put(uvhDetails);
				}
				startIndex = startIndex+199;
				if(startIndex > size) {
					startIndex = size;
				}		
			}
			if(uvhValuesForTable.length()>0) {
				File f = new File(getBackupDir() + separator + tableName.toLowerCase() + "_UVH.txt");
				f.createNewFile();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
				bw.write(uvhValuesForTable.toString());
				bw.flush();
				bw.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			exportInstanceUtil.closeTheGivenObjects(rs, ps);
		}
	}
    
    /**
     * Handles all the processings involved for exporting the common data columns details
     * @throws Exception
     */
    private void exportUsedCommonData() throws Exception {
    	// Runs after the main table dump. Specialized tables are dumped first, because their rows
    	// add more user, department, site and SelectQuery ids, and the files below are built from
    	// those lists.
    	processSpecializedTables();
    	if(usedSelectQueryIds.size()>0) {
    		// Builds one DataObject for every SelectQuery id referred to by exported rows and
    		// writes it as selectquery_data.xml.
    		DataObject dObj = QueryUtil.getSelectQueryDO(usedSelectQueryIds.toArray(new Long[usedSelectQueryIds.size()]));
    		if(dObj.containsTable("SelectQuery")) {
    			Do2XmlConverter.transform(dObj, backupDir+separator+"selectquery_data.xml", true);
    		}
    	}
    	HashMap<String,String> keyValues = new HashMap<String,String>(5);
    	if(usedUserIds.size() >0){
    		// LEFT JOINs keep users that have no login, account or contact row. Their missing
    		// fields come back NULL, and createPropertiesFile skips NULL values.
    		String query = "SELECT AaaUser.USER_ID,FIRST_NAME, LAST_NAME, NAME, EMAILID, DOMAINNAME, ACCOUNT_ID FROM AAAUser LEFT JOIN AAALogin ON AAAUser.USER_ID=AaaLogin.USER_ID LEFT JOIN AaaAccount ON AaaLogin.LOGIN_ID = AaaAccount.LOGIN_ID LEFT JOIN AAAUserContactInfo ON AAAUser.USER_ID=AAAUserContactInfo.USER_ID LEFT JOIN AAAContactInfo ON AAAUserContactInfo.CONTACTINFO_ID=AAAContactInfo.CONTACTINFO_ID WHERE AAAUser.USER_ID IN ";
    		keyValues.put("LoginName", "NAME");
    		keyValues.put("DomainName", "DOMAINNAME");
    		keyValues.put("FirstName", "FIRST_NAME");
    		keyValues.put("LastName", "LAST_NAME");
    		keyValues.put("EmailId", "EMAILID");
    		keyValues.put("AccountId", "ACCOUNT_ID");
    		createPropertiesFile(query,"user.properties","USER_ID", keyValues, null,null, usedUserIds);
    	}
    	if(usedDeptIds.size() >0){
    		String query = "SELECT DEPTID,DEPTNAME,SITEID FROM DepartmentDefinition LEFT JOIN SDOrganization on SDOrganization.ORG_ID=DepartmentDefinition.SITEID WHERE DEPTID IN ";
    		// The same key map is reused for departments, so it is cleared first.
    		keyValues.clear();
    		keyValues.put("DepartmentName","DEPTNAME");
    		keyValues.put("SiteId","SITEID");
    		@SuppressWarnings("rawtypes")
			ArrayList deptSiteIds = createPropertiesFile(query,"department.properties","DEPTID",keyValues,null,"SITEID",usedDeptIds);
    		// Departments are written before sites, because their SITEID values are merged into
    		// usedSiteIds here. A department with a NULL SITEID contributes 0, since
    		// ResultSet.getLong maps NULL to 0.
    		for(Object deptSiteId : deptSiteIds){
    			if(!usedSiteIds.contains(deptSiteId)){
    				usedSiteIds.add(Long.valueOf(deptSiteId.toString()));
    			}
    		}
    	}
    	if(usedSiteIds.size() >0){
    		String query = "SELECT SITEID,NAME FROM SiteDefinition INNER JOIN SDOrganization on SiteDefinition.SITEID=SDOrganization.ORG_ID WHERE SITEID IN ";
    		// With no key map, each line is "SITEID=NAME".
    		createPropertiesFile(query,"site.properties","SITEID",null,"NAME",null,usedSiteIds);
    	}		
    	BufferedWriter bw = exportInstanceUtil.getWriterForFile(backupDir+separator+"portal_details.json");
    	if(bw!=null) {
    		// The JSON carries the helpdesk id, its portal short name, the allocated block ends
    		// and a random value. The same random value is saved in GlobalConfig by the call, so
    		// the file and the database row hold matching values.
    		bw.write(new JSONObject().put("id", MDHThreadLocal.getHelpdesk()).put("helpdesktype",MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk())).put("allocatedendsequence",getAllocatedEndSequenceRange()).put("backuprandomValue",addGlobalConfigEntryForInstaceBackup()).toString());
    		bw.flush();
    		bw.close();
    	}
    	bw = exportInstanceUtil.getWriterForFile(backupDir+separator+"exportmodulelist.json");
    	if(bw!=null) {
    		bw.write(new JSONObject().put("ModuleList",exportModuleNames).toString());
    		bw.flush();
    		bw.close();
    	}
    }
    
    /**
     * Creates or updates the InstanceLevelBackup row in GlobalConfig with a new random long and
     * today's ISO date, then returns the value as text. When several rows match, only the first is
     * updated.
     */
    private String addGlobalConfigEntryForInstaceBackup() throws Exception{
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		sqlQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"InstanceLevelBackup",QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
		Random random = new Random();
        Long randomValue = random.nextLong();
		if(!dObj.containsTable("GlobalConfig")){
			dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY","InstanceLevelBackup");
			row.set("PARAMETER", "RandomValue");
			row.set("PARAMVALUE", randomValue.toString());
			row.set("DESCRIPTION",LocalDate.now().toString());
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
		}else{
			Row row = dObj.getFirstRow("GlobalConfig");
			row.set("PARAMVALUE", randomValue.toString());
			row.set("DESCRIPTION",LocalDate.now().toString());
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
		return randomValue.toString();
	}
    
    /**
     * Splits each ESMSequenceConfig range into blocks of MAX_NO_OF_ROWS_PER_HELPDESK (call it N)
     * and returns every block's end, sorted. For example, start 1 and end 3N give diff (3N-0)/N =
     * 3, so the ends are N, 2N and 3N. The division truncates, so a range shorter than one block
     * adds nothing.
     */
    private List<Long> getAllocatedEndSequenceRange() throws Exception{
		DataObject dObject = null;
		Row rowObj = null;
		Map<Long,Long> allocatedSequenceDetails = new HashMap<Long,Long>();
		dObject = DataAccessUtil.getInstance().get("ESMSequenceConfig", (Criteria) null);
		if(dObject.containsTable("ESMSequenceConfig")){
			for(Iterator it = dObject.getRows("ESMSequenceConfig");it.hasNext();){
				rowObj = (Row)it.next();
				// Rows are keyed by START_SEQUENCE, so a repeated start keeps only the last row's
				// end.
				allocatedSequenceDetails.put((Long)rowObj.get("START_SEQUENCE"),(Long)rowObj.get("END_SEQUENCE"));
			}
		}
		List<Long> allocatedEndSequences = new ArrayList<Long>();
		if(allocatedSequenceDetails.size()>0) {
			Long end = null, diff = null;
			for( Long start: allocatedSequenceDetails.keySet()) {
				end = allocatedSequenceDetails.get(start);
				diff = ( end - (start-1) )/MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
				// A range that is exactly one block adds its END_SEQUENCE directly. Larger ranges
				// add computed block ends, and a remainder smaller than a block adds no end.
				if(diff == 1) {
					allocatedEndSequences.add(end);
				}else {
					for(Long i = 1l ; i <= diff ; ++i) {
						allocatedEndSequences.add(start-1+(i*MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK));
					}
				}
			}
			Collections.sort(allocatedEndSequences);		
		}
		return allocatedEndSequences;
	}
    
    /**
     * Process the special tables handling   
     * @throws Exception
     */
    private void processSpecializedTables ()throws Exception {
    	// Dumps the specialized tables with criteria from the helper. While tableVsCriteria is
    	// set, both dump methods read each table's condition from it. A table already dumped in
    	// the main pass has its earlier rows read back and kept. The finally block nulls the map,
    	// even on failure, so later dumps do not pick the criteria up again.
    	try {
    		tableVsCriteria = exportInstanceUtil.getSpecialTableVsCriteria();  
    		dumpTables(getPkDetails(), new ArrayList<String>(tableVsCriteria.keySet()));
    		for(String tableName : new ArrayList<String>(tableVsCriteria.keySet())) {
    			// Only the base <table>.sql is queued here. Extra part files go into
    			// extendedTableListArray, which is not handled here.
    			zipFiles.add(backupDir + separator + tableName.toLowerCase() + ".sql");
    			File f = new File(getBackupDir() + separator + tableName.toLowerCase() + "_UVH.txt");
    			if(f.exists()) {
    				zipFiles.add(getBackupDir() + separator + tableName.toLowerCase() + "_UVH.txt");
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    		throw e;
    	}finally {
    		tableVsCriteria = null;
    	}
    }
    
    /**
     * Generic method to create Property file for user,department and site details along with which can support other details
     * @param query
     * @param fileName
     * @param uniqueColumnName
     * @param keyNameVsColumnName
     * @param columnName
     * @param columnNameToReturn
     * @param criteriaValues
     * @return
     * @throws Exception 
     */
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList  createPropertiesFile(String query,String fileName,String uniqueColumnName,Map<String,String> keyNameVsColumnName,String columnName,String columnNameToReturn,ArrayList<Long> criteriaValues) throws Exception {
		// Writes a properties file for the given ids, fetched in IN-list batches of 199. query
		// must end with "IN ". With a key map, each non-null column gives a line such as
		// "5_FirstName=Ann". Without one, the line is "5=value". It returns the columnNameToReturn
		// values read from each row, in row order.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		BufferedWriter bw = null;
		ArrayList returnList = new ArrayList();
		try {
			String equalSym = "=",underScoreSym = "_";
			int linesLength = 0;
			int size = criteriaValues.size();
			int startIndex = 0, endIndex = 0;
			int batchSize = 199;
			bw = exportInstanceUtil.getWriterForFile(backupDir+separator+fileName);
			while(startIndex < size) {
				endIndex = startIndex + batchSize;
				if(endIndex > size) {
			    	endIndex = size;
			    }
				exportInstanceUtil.closeTheGivenObjects(rs, pstmt);
				// For example, ids [3, 8] are appended as " (3, 8)" after the query's trailing "IN
				// ".
				pstmt = conn.prepareStatement(query +" ("+ criteriaValues.subList(startIndex, endIndex).toString().replaceAll("\\[|\\]", "") +")");
				rs = pstmt.executeQuery();
				while(rs.next()){
					String uniqueColumnValue = rs.getString(uniqueColumnName);
					if(keyNameVsColumnName == null){
						bw.write(uniqueColumnValue+equalSym+rs.getString(columnName));
						bw.newLine();
					}else{
						for(String key : keyNameVsColumnName.keySet()){
							String columnValue =  rs.getString(keyNameVsColumnName.get(key));
							/* while importing those columns value doesn't exit in the tables, so skipping it (without export) */
							if(columnValue != null){
								bw.write(uniqueColumnValue+underScoreSym+key+equalSym+columnValue);
								bw.newLine();
							}
						}
					}
					if( columnNameToReturn != null ) {
						returnList.add( rs.getLong(columnNameToReturn) );
					}
					// Every row adds 5, so the count is a multiple of 1000 every 200 rows, and the
					// writer is flushed then.
					linesLength+=5;//Line per field
					if(linesLength%1000==0){
						bw.flush();
					}
				}
				startIndex = startIndex+199;
				if(startIndex > size) {
					startIndex = size;
				}		
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			exportInstanceUtil.closeTheGivenObjects(rs, pstmt);
			// The writer is flushed and closed even on failure, so the lines written so far stay
			// in the file.
			bw.flush();
			bw.close();
		}
		return returnList;
	}
	
	/**
	 * Adds a side file to the archive only when it was produced, because each of these files is
	 * written only when its data exists.
	 */
	private void zipUsedCommonData(String fileName) throws Exception{
		File f = new File(backupDir + File.separator+ fileName );
		if(f.exists()){
			addToZip(f);
		}
	}
	
	/**
	 * Records every column whose stored name is not all upper case. With postgres, the plain != is
	 * used. Otherwise the COLLATE clause forces a case-sensitive comparison, since a
	 * case-insensitive default collation would treat the name and its upper-case form as equal. A
	 * failure is rethrown.
	 */
	private void loadMixedCaseColumnNames() throws Exception{
		Statement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.createStatement();
			if("postgres".equalsIgnoreCase(dbserver)) {
				rs = statement.executeQuery(" SELECT TABLE_NAME, COLUMN_NAME FROM ColumnDetails LEFT JOIN TableDetails ON ColumnDetails.TABLE_ID=TableDetails.TABLE_ID WHERE COLUMN_NAME != UPPER(COLUMN_NAME) ");
			}else {
				rs = statement.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM ColumnDetails LEFT JOIN TableDetails ON ColumnDetails.TABLE_ID=TableDetails.TABLE_ID WHERE COLUMN_NAME != UPPER(COLUMN_NAME) COLLATE Latin1_General_CS_AS " );				
			}
			while(rs.next()){
				caseInsensitiveColumns.put(rs.getString("table_name")+"#"+rs.getString("column_name").toLowerCase(),rs.getString("column_name"));
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			exportInstanceUtil.closeTheGivenObjects(rs, statement);
		}
	}
	
	/**
	 * Construct a query for given table name which needs to be backedup
	 * @param tableName - given table name which needs to construct the query.
	 * @param query -- Based on this new query string will be appended to a  view query which joins with parent tables
	 * @return
	 * @throws Exception 
	 */
	private String addSubQuery(String tableName, String query) throws Exception{
		// Climbs the child-to-parent chain from the helper. Example with T -> P -> Q: the first
		// call gives "SELECT P.pcol FROM P", the next appends " INNER JOIN Q ON P.ccol = Q.qcol",
		// and Q, which has no parent, ends the climb. A table with no parent returns the query
		// unchanged, which is null on the first call.
		String parentTableName = exportInstanceUtil.getChildTableVsParentTableNames().get(tableName);
		if(parentTableName != null && !"".equalsIgnoreCase(parentTableName)){
			Map relationshipColumns = MDHSettings.getInstance().getRelationshipColumnsForInstanceBackup(parentTableName,tableName,false);
			String childColumnName = (String) relationshipColumns.get(tableName);
			String parentColumnName = (String) relationshipColumns.get(parentTableName);
			if(query == null){
				query ="SELECT "+parentTableName+"."+parentColumnName+" FROM "+parentTableName;
			}else{
				query = query +" INNER JOIN "+ parentTableName+" ON "+ tableName+"."+childColumnName+" = "+parentTableName+"."+parentColumnName ;
			}
			return addSubQuery(parentTableName, query);
		}
		return query;
	}
	/**
	 * Sets additionalCriteria for a support-group export. The criteria compares
	 * QueueDefinition.QUEUEID with supportGroupId.
	 */
	private void loadAdditionalCriteria(String tableName) throws Exception{
		// Attachments are kept when a request, service request, description, resolution,
		// conversation, task or note in the queue refers to them. Every notification-template and
		// notify attachment is kept without a queue check.
		if ("SDeskAttachment".equalsIgnoreCase(tableName)) {
			Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), supportGroupId, QueryConstants.EQUAL, false);
			additionalCriteria = "( (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WorkOrderAttachment INNER JOIN WorkOrder_Queue ON WorkOrderAttachment.WORKORDERID = WorkOrder_Queue.WORKORDERID " +
	    				"INNER JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM SWorkOrderAttachment INNER JOIN SWorkOrderStates ON SWorkOrderAttachment.WORKORDERID = SWorkOrderStates.WORKORDERID INNER JOIN QueueDefinition ON SWorkOrderStates.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WorkOrderToDescription INNER JOIN WorkOrder_Queue ON WorkOrderToDescription.WORKORDERID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition " +
	    				"ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM RequestResolution INNER JOIN WorkOrder_Queue ON RequestResolution.REQUESTID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON " +
	    				"WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM ConversationAttachment INNER JOIN Conversation ON ConversationAttachment.CONVERSATIONID = Conversation.CONVERSATIONID INNER JOIN WorkOrder_Queue ON " +
	    				"Conversation.WORKORDERID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM TaskAttachments INNER JOIN WorkOrderToTaskDetails ON TaskAttachments.TASKID = WorkOrderToTaskDetails.TASKID INNER JOIN WorkOrder_Queue ON " +
	    				"WorkOrderToTaskDetails.WORKORDERID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) ) OR  " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WoResolutionAttachment INNER JOIN WorkOrder_Queue ON WoResolutionAttachment.WORKORDERID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON " +
	    				"WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + ")) OR   " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM NotificationTemplateAttachments)) OR   " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM Notify_Attachments)) OR   " +
	    		"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM NotesAttachment INNER JOIN WorkOrderNotes ON NotesAttachment.NOTESID = WorkOrderNotes.NOTESID INNER JOIN WorkOrder_Queue ON " +
	    				"WorkOrderNotes.WORKORDERID = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID WHERE "+ criteria.toString() + "))";
		} else {
			// For other tables, the parent chain must reach QueueDefinition for the WHERE below to
			// be valid. A table with no parent gets no criteria here.
			String subQuery = addSubQuery(tableName, null);
			if (subQuery != null) {
				Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), supportGroupId, QueryConstants.EQUAL);
				subQuery = subQuery +" WHERE "+criteria.toString();
				String parentTableName = exportInstanceUtil.getChildTableVsParentTableNames().get(tableName);
				Map relationshipColumns = MDHSettings.getInstance().getRelationshipColumnsForInstanceBackup(parentTableName, tableName, false);
				String columnName = (String) relationshipColumns.get(tableName);
				// WorkOrderStates is always matched on WORKORDERID, whatever the relationship map
				// gives.
				if("WorkOrderStates".equalsIgnoreCase(tableName)){
					columnName = "WORKORDERID";
				}
				additionalCriteria = tableName + "."+ columnName + " IN ( " + MDHSettings.getInstance().updateHelpdeskCriteriaForReport(subQuery) + " ) ";
				// PMTaskToWorkOrder also keeps rows for service requests in the queue.
				// ChargesTable and the WorkLog_Fields tables also keep charges linked through
				// tasks of the queue's requests.
				if ("PMTaskToWorkOrder".equalsIgnoreCase(tableName)) {
					additionalCriteria = additionalCriteria + " OR " + tableName + "." + columnName + " IN ( SELECT SWorkOrder.WORKORDERID FROM SWorkOrder INNER JOIN SWorkOrderStates ON SWorkOrder.WORKORDERID = SWorkOrderStates.WORKORDERID INNER JOIN QueueDefinition ON SWorkOrderStates.QUEUEID  = QueueDefinition.QUEUEID  WHERE "+criteria.toString()+" )";
				} else if("ChargesTable".equals(tableName) || tableName.startsWith("WorkLog_Fields")){
					additionalCriteria = additionalCriteria + " OR " + tableName + "." + columnName + " IN ( SELECT TaskToCharge.CHARGEID FROM  TaskToCharge JOIN TaskDetails ON TaskToCharge.TASKID  = TaskDetails.TASKID  INNER JOIN WorkOrderToTaskDetails ON TaskDetails.TASKID  = WorkOrderToTaskDetails.TASKID  INNER JOIN WorkOrder ON WorkOrderToTaskDetails.WORKORDERID  = WorkOrder.WORKORDERID  INNER JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID  = WorkOrder_Queue.WORKORDERID INNER JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID  = QueueDefinition.QUEUEID WHERE "+criteria.toString()+" )";
				}
			} 
		}
	}

    @Override
    protected void dumpTable(String tableName, String pkColumn) throws Exception {
        // Qualifies the pk, for example WORKORDERID becoming "WorkOrder.WORKORDERID", because the
        // dump queries may join other tables.
        if (pkColumn != null) {
            pkColumn = tableName + '.' + pkColumn;
        }
    	// A support-group export uses the queue criteria. Otherwise, the note, comment,
    	// external-task and menu-action-status tables are limited through their mapping tables to
    	// this instance's range or helpdesk.
    	if(supportGroupId != null) {
    		loadAdditionalCriteria(tableName);
    	}else if ("Notes".equalsIgnoreCase(tableName) || "NotesAttachment".equalsIgnoreCase(tableName)) {
			additionalCriteria = " ( NOTESID IN ( SELECT NOTESID FROM WorkOrderNotes WHERE ("+MDHSettings.getInstance().getRangeWhereItemInStringForInstanceBackup("WorkOrderNotes", "WORKORDERID")+")) ) ";
		}else if("Comments".equalsIgnoreCase(tableName)) {
			additionalCriteria = "( COMMENTID IN ( SELECT COMMENTID FROM TaskToComment WHERE ("+MDHSettings.getInstance().getRangeWhereItemInStringForInstanceBackup("TaskToComment", "TASKID")+")) ) ";
		}else if("ExternalTask".equalsIgnoreCase(tableName) || "ExternalTaskDetails".equalsIgnoreCase(tableName)) {
			additionalCriteria = "( TASKID IN ( "+MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT TASKID FROM WorkOrderToExternalTasks")+" ) ) ";
		} else if("MenuActionStatus".equalsIgnoreCase(tableName)){
	        	additionalCriteria =  "( ACTION_STATUS_ID IN ( "+MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT ACTION_STATUS_ID FROM WorkOrderToMenuActionStatusMapper")+" ) ) ";
	    }
        
        // This chain runs after the one above, so for these tables its criteria replaces any
        // support-group criteria.
        if("ExternalActions".equalsIgnoreCase(tableName)){
        	additionalCriteria = "( EXECUTORID IN ( SELECT EXECUTORID FROM MenuToExecutor WHERE ( "+MDHSettings.getInstance().getRangeWhereItemInStringForInstanceBackup("MenuToExecutor", "MENUID")+")) ) ";
        }else if("ApprovalStage".equalsIgnoreCase(tableName) || "ApprovalDetails".equalsIgnoreCase(tableName)){
        	additionalCriteria = "( APPROVAL_STAGEID IN ( SELECT APPROVAL_STAGEID FROM ApprovalStageMapping WHERE ( "+MDHSettings.getInstance().getRangeWhereItemInStringForInstanceBackup("ApprovalStageMapping", "WORKORDERID")+")) ) ";
        }else if("Approval_Messageid".equalsIgnoreCase(tableName) || "ApprovalReminder".equalsIgnoreCase(tableName) || "ApprovalHistory".equalsIgnoreCase(tableName)){
        	additionalCriteria = "( APPROVALID IN ( SELECT APPROVALID FROM ApprovalDetails LEFT JOIN ApprovalStageMapping ON ApprovalDetails.APPROVAL_STAGEID = ApprovalStageMapping.APPROVAL_STAGEID WHERE ( "+MDHSettings.getInstance().getRangeWhereItemInStringForInstanceBackup("ApprovalStageMapping", "WORKORDERID")+")) )";
        }
        super.dumpTable(tableName, pkColumn);
        // Clearing it here keeps one table's condition from applying to the next table.
        additionalCriteria = null;
    }
    
    @Override
    protected void deleteAllTempFiles() throws Exception{
    	super.deleteAllTempFiles();
    	if(tableNames != null){
			int len = tableNames.size();
			for(int i=0;i<len;i++){
				new File(backupDir + separator + MDHSettings.getInstance().getDynamicTableName(tableNames.get(i).toString()).toLowerCase() + "_UVH.txt").delete();
			}
			int len1 = extendedTableListArray.size();
			for(int i=0;i<len1;i++){
				new File(backupDir + separator + MDHSettings.getInstance().getDynamicTableName(extendedTableListArray.get(i).toString()).toLowerCase() + "_UVH.txt").delete();
			}
		}
    	new File(backupDir + separator + "user.properties").delete();
		new File(backupDir + separator + "department.properties").delete();
		new File(backupDir + separator + "site.properties").delete();
		new File(backupDir + separator + "selectquery_data.xml").delete();
		new File(backupDir + separator + "portal_details.json").delete();
		new File(backupDir + separator + "exportmodulelist.json").delete();
		for(String file : zipFiles) {
			new File(file).delete();
		}
	}
    
    @Override
    protected ArrayList getAllTables() throws Exception {
		// Lists the tables from the TableDetails metadata table that are creatable and are MDH
		// tables for this export, in TABLE_ORDER, then passes the list to
		// PersistenceUtil.sortTables. With no TableDetails table, or on a query error, which is
		// only printed, the list may be empty or partial.
		String dbserverName = ConnectionUtil.getActiveDBServer();
		List<String> tableList = new ArrayList<String>();

		// The adapter may report the metadata table in either case, so both spellings are checked.
		if (ConnectionUtil.dbAdapter.getTables(conn).contains("tabledetails") || ConnectionUtil.dbAdapter.getTables(conn).contains("TableDetails")) {
			Statement s = null;
			ResultSet rs = null;
			try {
				String sql = "";
				// The boolean literal depends on the database: true for postgres, 'true' for
				// mssql, and 1 for all others.
				if ("postgres".equals(dbserverName)) {
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true and TABLE_NAME in ("+exportInstanceUtil.getMDHTables()+") order by TABLE_ORDER";
				} else if ("mssql".equals(dbserverName)) {
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE='true' and TABLE_NAME in ("+exportInstanceUtil.getMDHTables()+") order by TABLE_ORDER";
				} else {
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=1 and TABLE_NAME in ("+exportInstanceUtil.getMDHTables()+") order by TABLE_ORDER";
				}
				s = conn.createStatement();
				rs = s.executeQuery(sql);
				while (rs.next()) {
					tableList.add(rs.getString(2));
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				exportInstanceUtil.closeTheGivenObjects(rs, s);
			}
		}

		tableList = PersistenceUtil.sortTables(tableList);

		return (ArrayList) tableList;
	}  

    @Override
    protected void startBackup() throws Exception{
    	// The order matters. Dynamic-table XML is built first. Mixed-case names must be loaded
    	// before any header is built. The nullable-MDH map must exist before any helpdesk criteria
    	// is built, and it is passed its own live key set. The common data is exported only when
    	// the inherited run reports success.
    	exportDynamicTablesDetails();
    	loadMixedCaseColumnNames();
    	loadRefNullableMDHChildVsParent("HelpDeskDetails", childTableVsParentRefNullableMDH.keySet());
        super.startBackup();
        if(dbbackupstatus){
			exportUsedCommonData();
		}
    }
    
    
    @Override
    protected void dumpTableUsingCriteria(String table, String pkColumn) throws Exception{
        /**
		 * To backup table dump to .sql file
		 * Rows are fetched in pk ranges of defaultFetchSize
		 */
		int fileindex=0;
		long size=0;
		boolean isFirstWriteCompleted = false;
		boolean hasResultSet = true;
		int fetchSize = this.defaultFetchSize;
		// attempt counts failed tries; it is incremented on each failure and reset to 1 after a
		// successful dump. The fifteenth try gives up with an exception instead of retrying again.
		if(attempt>=15){
			throw new Exception("Unable to get the data from ["+table+"] table");
		}
		PreparedStatement cstmt=null;
		ResultSet rcount=null;
		long maxPKColumnValue=0;		
		// The specialized-table condition is used only when dumpTable set none.
		if(additionalCriteria == null && tableVsCriteria != null) {
			additionalCriteria = tableVsCriteria.get(table);
		}
		try {	
			cstmt = conn.prepareStatement(updateHelpdeskCriteria(" MAX("+pkColumn+") ",table,additionalCriteria == null ? null : " WHERE "+additionalCriteria));
			rcount= cstmt.executeQuery();
			psCount++;
			if(rcount.next()) {
				maxPKColumnValue= rcount.getLong(1);
			}
			rcount.close();
		}
		catch (Exception e) {
			dbhealthstatus=false;
			attempt++;
			log.log( Level.INFO , "ERROR = *"+e.getMessage()+"* Query = SELECT max("+pkColumn+") FROM "+table);
			logout.write("ERROR = *"+e.getMessage()+"* Query = SELECT max("+pkColumn+") FROM "+table);
			conn = getConnection();
			dumpTableUsingLimit(table);
			return;
		}
		finally{
			exportInstanceUtil.closeTheGivenObjects(rcount, cstmt);
		}
		// The key is the start of the allowed range, minus one. For example, a start of 1,000,001
		// gives 1,000,000, so a table whose MAX(pk) is 1,002,500 is paged as if its largest key
		// were 2500.
		Long instanceStartRange = MDHSettings.getInstance().getAllowedRange().keySet().iterator().next()-1;//Instance start range is the index from where need to start the backup
		// Common tables are paged from key 0. This is checked after MAX is read, so it only
		// changes which base is subtracted below.
		if(exportInstanceUtil.getCommonTableNames().contains(table)) {//Checking this after getting max pk value as all tables should consider range for next rows
    		instanceStartRange = 0L;
    	}
		// A result of 0 means the table has no rows, or MAX is NULL, and the value stays 0. That
		// single first window then covers the whole table.
		if(maxPKColumnValue != 0) {//Reducing instance startrange from existing maxpkvalue
			maxPKColumnValue -= instanceStartRange;
		}
		// The first window takes keys up to start + fetchSize. With fetchSize 1000 and a start of
		// 1,000,000, that is pk <= 1,001,000.
		String instanceRangeCriteria = pkColumn == null ? "" : " WHERE " + pkColumn + " <= " +  ( instanceStartRange + fetchSize ) ;
		if(additionalCriteria != null) {
			instanceRangeCriteria = instanceRangeCriteria + (instanceRangeCriteria.isEmpty() ? (" WHERE "+additionalCriteria) : (" AND "+additionalCriteria));//Handling for specialized tables
		}
		logout.write(table+" Max(pk) = "+ maxPKColumnValue +"\n");
		String selectColumnList = "";
		PreparedStatement stmt = null;
		// When some columns need special char handling, the query lists every column explicitly
		// and wraps the marked ones. The header is built from this query's own ResultSet metadata,
		// so the column order stays consistent.
		if(scharTableCols.containsKey(table))
		{
			ArrayList<String> scharCols = scharTableCols.get(table);
			HashMap metadata = getMetaData(table);
			int k=0;
			for(Object objname : metadata.keySet())
			{
				k++;
				String colName = objname.toString();
				if(scharCols.contains(colName.toUpperCase()))
				{
					colName = getModifiedColumnForScharType(colName);
				}
				else
				{
					colName = table+"."+colName;
				}
				selectColumnList = selectColumnList + colName;
			    if(k != metadata.size())
			    {
			    	selectColumnList = selectColumnList+",";
			    }
			}
			stmt = conn.prepareStatement(updateHelpdeskCriteria(selectColumnList,table,instanceRangeCriteria));
		}
		else
		{
			stmt = conn.prepareStatement(updateHelpdeskCriteria(table+".*",table,instanceRangeCriteria));
		}
		psCount++;
		ResultSet rs=null;
		try{
			rs = stmt.executeQuery();
		}catch (Exception ex) {
			attempt++;
			logout.write("\nError when fetching rows from table ");
			ex.printStackTrace(new PrintWriter(logout));
			log.log( Level.INFO , "ERROR = *"+ex.getMessage()+"*");
			logout.write("\nERROR = *"+ex.getMessage()+"*");
			conn = getConnection();
			dumpTableUsingLimit(table);
			dbhealthstatus=false;
			return;
		}
			
		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();
		HashMap metadata = getMetaData(table);
		File backupfile = new File(backupDir + separator+ table.toLowerCase() + ".sql");
		// An existing entry means this table's file was already written earlier in this run, for
		// example by the specialized-table pass. The file is then not recreated here, and its rows
		// are read back instead.
		if(parentTablesVsPkColumnIds.get(table) == null) { //Already partly created file is required for this table, so skipping its creation and reading and loading into buffer from it
			backupfile.createNewFile();
		}
		StringBuffer buffer = new StringBuffer();
		BufferedReader fileReader = null;
		try {
			// Skips the header line, then loads the rows up to the first blank line. The
			// FileOutputStream opened below truncates the file, so this is the only copy of the
			// earlier rows, and they are rewritten after the new header.
			if(parentTablesVsPkColumnIds.get(table) != null) {//Read the file and load it into buffer
				fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(backupfile),"UTF-8"));
				if(fileReader != null) {
					fileReader.readLine();
					String line = fileReader.readLine();
					while(line != null && !"".equalsIgnoreCase(line.trim())) {
						buffer.append(line+"\n");
						line = fileReader.readLine();
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			exportInstanceUtil.closeTheGivenObjects(fileReader);
		}
			
		FileOutputStream fout= new FileOutputStream(backupfile);
		BufferedWriter out=new BufferedWriter(new OutputStreamWriter(fout,"UTF8"));
		int max_col_size = 0;
		try
		{
			ArrayList<Long> exportedPkIds = new ArrayList<Long>();
			StringBuffer textBuffer = new StringBuffer();
			StringBuffer header = new StringBuffer();
			//Process header columns
			Map<String, ArrayList<Long>> columnDetails = processHeaderColumns( header, colCount, table, metaData);
			// Parallel arrays: index 0 pairs the common-data columns with usedNullableCommonData,
			// and index 1 pairs the MDH foreign-key columns with usedMDHFKData.
			ArrayList<String> fkColumnDetails[] = new ArrayList[]{ (ArrayList) exportInstanceUtil.getTableVsCommonDataColumns().get(table),(ArrayList) exportInstanceUtil.getMdhTableFKColDetails().get(table) };
			Map<String, Object> usedColumnsIds[] = new Map[] { usedNullableCommonData, usedMDHFKData };
			// Measured relative to instanceStartRange: it is the upper key of the last window,
			// minus the start.
			long fetchedRowSize = fetchSize;
			String nullString="NULL";
			String falseString="false";
			String booleanTrue="1";
		 	String booleanFalse="0";
			String emptyString="";
			String singleQuote = "'";
			String backSlash = "\\";
			String i18nchar="N'";
			String parenthesis="(";
			String commaspace=", ";
			String schar="S'CHAR@N'";
			String schar_end="S'CHAR@N";
			// Every text value is prefixed with this marker, and every row splits numbers from
			// text with #MDHNUMBERENDSHERE#. Example row: "(5, 7,#MDHNUMBERENDSHERE#,
			// ##MDH##N'abc', ##MDH##NULL);".
			String splitColumn="##MDH##";
			ArrayList<Long> numColumnIndex = columnDetails.get("NUM_COLUMNS_IDX");
			ArrayList<Long> userColIndex = columnDetails.get("USER_COLUMNS_IDX");
			ArrayList<Long> techColIndex = columnDetails.get("TECH_COLUMNS_IDX");
			ArrayList<Long> deptColIndex = columnDetails.get("DEPT_COLUMNS_IDX");
			ArrayList<Long> siteColIndex = columnDetails.get("SITE_COLUMNS_IDX");
			boolean isNumberColumn = false,isUserColumn=false,isTechColumn = false,isDeptColumn = false,isSiteColumn = false;
			String workOrderCostValue ="";
			while (true) {
				while (rs.next()) { //Executed for rows in a table
					hasResultSet = true;
					// Stores the key of every exported row. The result set column is read by its
					// bare name, without the table prefix.
					exportedPkIds.add( rs.getLong(pkColumn.substring(pkColumn.indexOf(".") + 1)) );
					//Populating Parent Mdh FK and Nullable references common data used to export separately at end
					for(int i=0; i<fkColumnDetails.length ; ++i) {//Common and MDH
		        		if(fkColumnDetails[i] != null) {
		            		Map<String, ArrayList<Long>> data = (Map<String, ArrayList<Long>>) usedColumnsIds[i].get(table);
		            		if(data == null) {
		            			usedColumnsIds[i].put(table, new HashMap<String, ArrayList<Long>>(2));
		            			data = (Map<String, ArrayList<Long>>) usedColumnsIds[i].get(table);
		            		}
		            		for(String col : fkColumnDetails[i]) {
		            			ArrayList<Long> values = data.get(col);
		            			if(values == null) {
		            				data.put(col, new ArrayList<Long>(10));
		            				values = data.get(col);
		            			}
		            			// getLong returns 0 for NULL, so the > 0 test skips both NULLs and
		            			// zeros, and contains keeps each column's values distinct.
		            			Long val = rs.getLong(col);
		            			if(val > 0 && !values.contains(val)){
		            				values.add(val);
		            			}
		            		}
		            	}
		            }
					buffer.append(parenthesis);
					 
					for (int i = 0; i < colCount; i++) { // Executed for each columns

						// The category flags are recomputed at every number column. They are read
						// only inside the numColumnIndex guard below, so their stale values on
						// text columns are never used.
						if(numColumnIndex.contains(Long.valueOf(i + 1)))
						{
							Long val = Long.valueOf(i+1);
							isNumberColumn = true;
							isUserColumn = userColIndex.contains(val);
							isTechColumn = techColIndex.contains(val);
							isDeptColumn = deptColIndex.contains(val);
							isSiteColumn = siteColIndex.contains(val);

						}
						// A separator is added only between values of the same kind (a number after the row's first), and text
						// values get one only after the first text value.
						if (i > 0) {
							if(isNumberColumn){
								if(buffer.charAt(buffer.length() - 1) != '(') buffer.append(commaspace);
							}else if(textBuffer.length() > 0) {
								textBuffer.append(commaspace);
							}
						}
						Object value = rs.getObject(i + 1);
						if (value == null) {
							if(isNumberColumn){
								buffer.append(nullString);
							}else{
								textBuffer.append(splitColumn+nullString); 
							}
						} else {
							String colData = null;
							// A Clob is read line by line and the lines are joined with newline.
							// An empty Clob becomes "".
							if (value instanceof Clob) {
								Clob clob = (Clob) value;
								BufferedReader read = (BufferedReader) clob.getCharacterStream();
								String tmp = read.readLine();
								while (tmp != null) {
									if(colData == null) {
										colData = tmp;
								    } else {
								    	colData = colData + newline + tmp;
								    }
								    tmp = read.readLine();
								}
								if(colData == null) {
									colData = emptyString;
								}
							} else {
								colData = value.toString();
							}
							// A literal backslash followed by t gets one more backslash, so text
							// like a\tb keeps its two characters through the import.
							if(colData.contains("\\t"))//storing actual \t not tab value 
							{
								colData = colData.replace("\\t","\\\\t");
							}
							// A text value passes through format, and its line breaks are replaced
							// by newlinechar. It is then cut to the declared size when that size
							// is from 1 to 3999.
							if (isTextColumn(metaData.getColumnTypeName(i + 1))) {
								colData = format(colData);
								colData = colData.replaceAll(newline, newlinechar);
								try{
									// The size comes from getMetaData, keyed by the lower-case
									// column name. A missing or non-numeric size gives 0, which
									// means no truncation.
									max_col_size = Integer.parseInt(metadata.get(metaData.getColumnName(i + 1).toLowerCase()).toString());
								}
								catch(Exception e){
									max_col_size = 0;
								}
								int numberOfQuotes = 0;
					    		if(max_col_size >0 && max_col_size < 4000){
					    			// Example: a declared size of 10 and a 15-character value. The
					    			// value is cut to 9 characters, and the quotes ending at the
					    			// ninth character are counted. An odd count gets an extra
					    			// closing quote when the value is written. Trailing
					    			// backslashes are then trimmed, so the closing quote cannot be
					    			// escaped.
					    			if(colData.length() > max_col_size){
					    				max_col_size = max_col_size-1;
					    				/* To avoid last escape character in the sql data */ 
					    				int temp_size = max_col_size-1;
					    				while(colData.charAt(temp_size)=='\''){
					    					temp_size--;
					    					numberOfQuotes++;
					    				}
					    				colData = colData.substring(0,max_col_size);
					    				while(colData.endsWith(backSlash)){
							    			max_col_size = max_col_size -1;
							    			colData = colData.substring(0,max_col_size);
							    		}
					    			}
				    				else{
			    					// A value within its size is not cut, but any trailing
			    					// backslashes are still removed.
			    					max_col_size = colData.length();
				    				while(colData.endsWith(backSlash)){
				    					max_col_size = max_col_size-1;
				    					colData = colData.substring(0,max_col_size);
					    			}
				    			}
					    		}
					    		ArrayList<String> scharCols = scharTableCols.get(table);
								// Text values are written as N'...'. Columns flagged for special
								// char handling are wrapped as S'CHAR@N'...'S'CHAR@N instead.
								if(numberOfQuotes%2 == 0){
									if (scharTableCols.containsKey(table) && scharCols.contains(metaData.getColumnName(i + 1).toUpperCase())) {
					    				textBuffer.append(splitColumn).append(schar).append(colData).append(singleQuote).append(schar_end);
					    			} else {
					    				textBuffer.append(splitColumn).append(i18nchar).append(colData).append(singleQuote);
					    			}
								}else{
									if (scharTableCols.containsKey(table) && scharCols.contains(metaData.getColumnName(i + 1).toUpperCase())) {
										textBuffer.append(splitColumn).append(schar).append(colData).append(singleQuote).append(singleQuote).append(schar_end);
					    			} else {
					    				textBuffer.append(splitColumn).append(i18nchar).append(colData).append(singleQuote).append(singleQuote);
					    			}
								}
							} else if (isDateTimeColumn(metaData.getColumnTypeName(i + 1))) {
								// Values of the datetime type are parsed and reformatted to
								// seconds precision, so a trailing fraction such as .0 is dropped.
								// Every hyphen is then written as --D--.
								if("datetime".equalsIgnoreCase(metaData.getColumnTypeName(i + 1))) {
									DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									java.util.Date tempDate = formatter.parse(colData);
									colData = formatter.format(tempDate);
								}
								colData=colData.replaceAll("-", "--D--");
								textBuffer.append(splitColumn+i18nchar+colData+singleQuote);
							} else if (isBooleanColumn(metaData.getColumnTypeName(i + 1))) {
								// These WorkOrder flag columns are always exported as '0',
								// whatever their stored value.
								if("WorkOrder".equalsIgnoreCase(table) && ("HASCHANGE".equalsIgnoreCase(metaData.getColumnName(i+1))
										|| "HASCAUSEDBYCHANGE".equalsIgnoreCase(metaData.getColumnName(i+1))
										|| "HASPROBLEM".equalsIgnoreCase(metaData.getColumnName(i+1))
										|| "HASPROJECT".equalsIgnoreCase(metaData.getColumnName(i+1))
										|| "HASPO".equalsIgnoreCase(metaData.getColumnName(i+1))
										|| "HASPR".equalsIgnoreCase(metaData.getColumnName(i+1)))){
									textBuffer.append(splitColumn+singleQuote+booleanFalse+singleQuote);
								}
								else if(falseString.equals(colData)||booleanFalse.equals(colData)||"f".equals(colData)) {
									textBuffer.append(splitColumn+singleQuote+booleanFalse+singleQuote);
								} else {
									textBuffer.append(splitColumn+singleQuote+booleanTrue+singleQuote);
								}
							} else if(isNumberColumn) {
								buffer.append(colData);
							} else {
								// TOTAL_COST of WorkOrder is written with the SERVICE_COST text
								// last read, or "0" when none was read. This relies on
								// SERVICE_COST coming before TOTAL_COST in the column order.
								if("WorkOrder".equalsIgnoreCase(table) && ("SERVICE_COST".equalsIgnoreCase(metaData.getColumnName(i+1)) || "TOTAL_COST".equalsIgnoreCase(metaData.getColumnName(i+1)))){
									if("SERVICE_COST".equalsIgnoreCase(metaData.getColumnName(i+1))){
										workOrderCostValue = colData;
									}else if("TOTAL_COST".equalsIgnoreCase(metaData.getColumnName(i+1))){
										if(workOrderCostValue == null || workOrderCostValue.trim()==""){
											workOrderCostValue = "0";
										}
										colData = workOrderCostValue;
									}
								}
								textBuffer.append(splitColumn+colData);
							}
							// Number values are also checked against the user, department, site,
							// technician and SelectQuery indexes, and the first matching kind
							// records the value. Technician ids go into usedUserIds. SelectQuery
							// ids are appended without a duplicate check.
							if(numColumnIndex.contains(Long.valueOf(i+1)) && colData != null) {//If supporting a number based columns
								Long lastAppendedVal = Long.valueOf(colData);
								//Condition block used to populate the used dept, user, site, select query id values
								if (isUserColumn && !usedUserIds.contains(lastAppendedVal)) {
									usedUserIds.add(lastAppendedVal);
									isUserColumn = false;
								} else if (isDeptColumn && !usedDeptIds.contains(lastAppendedVal)) {
									usedDeptIds.add(lastAppendedVal);
									isDeptColumn = false;
								} else if (isSiteColumn && !usedSiteIds.contains(lastAppendedVal)) {
									usedSiteIds.add(lastAppendedVal);  
									isSiteColumn = false;
								} else if(isTechColumn && !usedUserIds.contains(lastAppendedVal))  //Append techId in userIds as well
		            			{
		            				usedUserIds.add(lastAppendedVal);
		            				isTechColumn=false;
		            			}else if(columnDetails.get("QUERYIDX").contains(Long.valueOf(i+1))){
		            				usedSelectQueryIds.add(lastAppendedVal);
		            			}
							}
						}
						isNumberColumn = false;
					}
					buffer.append(",#MDHNUMBERENDSHERE#, " + textBuffer + ");\n");
					textBuffer = new StringBuffer();
				} 
				rs.close();
				// The size adds the buffer's capacity, which is at least its length, to judge when
				// to split into a new part file.
				size+=buffer.capacity(); 
				// Once the header has been written, rows are appended until maxsizeForSql is
				// reached. Then the file is closed and a new part such as workorder_1.sql is
				// started with its own header. The part's name is added to extendedTableListArray.
				if(isFirstWriteCompleted) {
					if(size < maxsizeForSql){
						out.write(buffer.toString());
						buffer = new StringBuffer();
						textBuffer = new StringBuffer();
					}else{
						out.close();
						fout.close();
						size=buffer.capacity();
						fileindex++;
						String filename=table.toLowerCase()+"_"+fileindex;
						backupfile = new File(backupDir + separator+ filename + ".sql");
						backupfile.createNewFile();
						fout= new FileOutputStream(backupfile);
						out=new BufferedWriter(new OutputStreamWriter(fout,"UTF8"));
						out.write(header.toString());
						out.write(buffer.toString());
						buffer = new StringBuffer();
						textBuffer = new StringBuffer();
						extendedTableListArray.add(filename);
					}
				} else {
					// The header is written only with the first rows. Windows that return nothing
					// leave the truncated file empty.
					if(buffer.length() != 0){
						out.write(header.toString());
						out.write(buffer.toString());
						buffer = new StringBuffer();
						textBuffer = new StringBuffer();
						isFirstWriteCompleted = true;
					}
				}
				// If the last window returned no rows, it jumps to the next existing key. Example:
				// after an empty window up to relative 2000, MIN(pk) above it is 1,050,001. That
				// sets the position to 50,000, so the next window covers relative keys 50,000 to
				// 51,000.
				if(!hasResultSet) { //Modify criteria to next unsuccessful batch
					instanceRangeCriteria =  " WHERE " + pkColumn +" > "+ ( fetchedRowSize + instanceStartRange )   ;
					if(additionalCriteria != null) {
						instanceRangeCriteria = instanceRangeCriteria+" AND "+additionalCriteria;
					}
					exportInstanceUtil.closeTheGivenObjects(stmt);
					stmt = conn.prepareStatement(updateHelpdeskCriteria("min("+pkColumn+")",table,instanceRangeCriteria));
					rs = stmt.executeQuery();
					psCount++;
					if(rs.next()) {
						long nextPkValue = rs.getLong(1);
						fetchedRowSize = nextPkValue - 1;
						fetchedRowSize -= instanceStartRange;
					}
					rs.close();
				}
				// Example with a relative max of 2500 and fetchSize 1000: the windows are
				// (1000,2000] and then (2000,3000], with the position capped at 2500. The next
				// pass stops when the position equals the max. A table whose max is below
				// fetchSize needs only the first window.
				if (maxPKColumnValue >= fetchSize) {
					if(fetchedRowSize == maxPKColumnValue) {
						break;
					}
					exportInstanceUtil.closeTheGivenObjects(stmt);
					// For mssql, the connection is replaced every 5000 prepared statements counted
					// in psCount.
					if (dbserver.equalsIgnoreCase("mssql") && psCount % 5000 == 0) {
						logout.write("\n Closing the existing connection and creating a new one due to preparedstatement count" + psCount);
						if (conn != null && !conn.isClosed()) {
							try {
								conn.close();
							} catch (Exception e) {
								logout.write("\n Exception while closing the connection" + e.getMessage());
								e.printStackTrace();
							}
						}
						conn = ConnectionUtil.getConnection(dbserver);
						logout.write("\n Proceeding Backup with new connection");
					}
					fetchedRowSize += fetchSize;
					long retrive_offset = fetchedRowSize;
					if(fetchedRowSize > maxPKColumnValue) {
						fetchedRowSize = maxPKColumnValue;
					}
					String criteria = " WHERE " + pkColumn +" <= "+ ( instanceStartRange + retrive_offset ) + " AND " + pkColumn + " > "+ ( instanceStartRange + (retrive_offset-fetchSize) ) ;
					if(additionalCriteria != null) {
						criteria = criteria+" AND "+ additionalCriteria;
					}
					if(scharTableCols.containsKey(table))
					{
						stmt = conn.prepareStatement(updateHelpdeskCriteria(selectColumnList,table,criteria));
					}
					else
					{
						stmt = conn.prepareStatement(updateHelpdeskCriteria(table+".*",table,criteria));
					}
					rs = stmt.executeQuery();
					// It is cleared before the new window is read, and the row loop sets it back
					// to true as soon as any row arrives.
					hasResultSet = false;
					psCount++;
				}
				if(fetchedRowSize > maxPKColumnValue) {
					break;
				}
			}
			out.flush();
			// The keys from this call are added to the table's list. The UVH export covers only
			// this call's keys and rewrites <table>_UVH.txt.
			if(pkColumn != null && exportedPkIds.size() > 0) {
				if( parentTablesVsPkColumnIds.get(table) != null ) {
					parentTablesVsPkColumnIds.get(table).addAll(exportedPkIds);
				}else {
					parentTablesVsPkColumnIds.put(table,exportedPkIds);
				}
				exportUVHValuesForTable(table,exportedPkIds,pkColumn);//UVH values for a table to be exported
			}

		}
		catch (Exception sqle) {
			// Only lost-connection messages are retried. The partial base .sql is deleted, the
			// method waits 10 seconds and reconnects, then dumps the whole table again. Any other
			// error is logged and rethrown.
			if(sqle.getMessage().contains("Connection object is closed") || sqle.getMessage().contains("TDS Protocol error:") || sqle.getMessage().contains("I/O error occurred")){
				logout.write("\nERROR = *"+sqle.getMessage()	+"*\n");
				sqle.printStackTrace();
				try{
	   				rs.close();
	   				stmt.close();
	   				out.flush();
	   				fout.close();
	   				out.close();
	   				logout.write("\nBackup table in progress is "+table.toLowerCase() + ".sql \n");
		   			new File(backupDir + separator+ table.toLowerCase() + ".sql").delete();
		   			logout.write("\nSQL File deleted :: "+table.toLowerCase() + ".sql \n");
	   			}catch (Exception ex) {
	   				ex.printStackTrace();
	   				throw ex;
	   			}
				logout.write("\nIt looks like database connection get lost while taking the backup, and now application will try to establish the db connection and continue with the backup in with 10 sec intervals. Attempt "+attempt+". \n");
				Thread.sleep(10000);
	   			attempt++;
	   			dbhealthstatus=false;
	   			conn=getConnection();
	   			logout.write("\nReestablishing the connection again. Attempt:"+attempt+". \n");
				dumpTableUsingCriteria(table, pkColumn);
				return;
			}
			logout.write("\nERROR = *"+sqle.getMessage()+"*\n");
			sqle.printStackTrace();
			throw sqle;
		} 
		finally {
			exportInstanceUtil.closeTheGivenObjects(stmt);
			try {
		   		fout.close();
		   		out.close();
		   	} catch (Exception ex) {
		   		ex.printStackTrace();
		   	}
		}
		attempt=1;
    }
    
    @Override
    protected void dumpTableUsingLimit(String table) throws Exception {
		// Dumps a table by row count instead of key ranges. mysql with more than 1000 rows pages
		// with ORDER BY 1 LIMIT/OFFSET; every other case reads all rows in one query. Unlike
		// dumpTableUsingCriteria, it always starts a fresh file and records no primary keys or UVH
		// values.
		int fileindex=0;
		long size=0;
		boolean isFirstWriteCompleted = false;
		Long instanceStartRange = MDHSettings.getInstance().getAllowedRange().keySet().iterator().next()-1;//Instance start range is the index from where need to start the backup
    	if(exportInstanceUtil.getCommonTableNames().contains(table)) {//Common tables are not restricted to the instance range
    		instanceStartRange = 0L;
    	}
    	if(attempt>=15) {
    		throw new Exception("Unable to get the data from ["+table+"] table");
    	}
		PreparedStatement cstmt=null;
		long totalRowsCount=0;
		ResultSet rcount=null;
		if(additionalCriteria == null && tableVsCriteria != null) {
			additionalCriteria = tableVsCriteria.get(table);
		}
		try {			
			cstmt = conn.prepareStatement(updateHelpdeskCriteria("count(*)",table,additionalCriteria == null ? null : " WHERE "+additionalCriteria));
			psCount++;
			rcount= cstmt.executeQuery();
			if(rcount.next()) {
				// The row count is read as an int and widened to long.
				totalRowsCount= rcount.getInt(1);
			}
		}catch(Exception e) {
			dbhealthstatus=false;
			attempt++;
			logout.write("\nERROR = *"+e.getMessage()+"*");
			conn=getConnection();
			dumpTableUsingLimit(table);
			return;
		}finally{
			exportInstanceUtil.closeTheGivenObjects(rcount, cstmt);
		}
		logout.write(table+" count = "+totalRowsCount+"\n");
		String comma = ",";
		String colName1 = "";
		PreparedStatement stmt = null;
		String criteria = null;
		if(additionalCriteria != null) {
			criteria = (" WHERE "+additionalCriteria);
		}
		// Only mysql pages by offset, and the offset is shifted by instanceStartRange.
		if(totalRowsCount > 1000 && "mysql".equals(dbserver)) {
			stmt = conn.prepareStatement(updateHelpdeskCriteria(table+".*",table,criteria)+" order by 1 limit "+(instanceStartRange+1000) +" offset "+instanceStartRange);
		}else {
			if(scharTableCols.containsKey(table))
			{
				ArrayList<String> scharCols = scharTableCols.get(table);
				HashMap metadata = getMetaData(table);
				int k=0;
				for(Object objname : metadata.keySet())
				{
					k++;
					String colName = objname.toString();
					if(scharCols.contains(colName.toUpperCase()))
					{
						colName = getModifiedColumnForScharType(colName);
					}
					else
					{
						colName = table+"."+colName;
					}
					colName1 = colName1 + colName;
			        if(k != metadata.size())
			        {
			        	colName1 = colName1+",";
			        }
				}
				stmt = conn.prepareStatement(updateHelpdeskCriteria(colName1,table,criteria));
			}
			else
			{
				stmt = conn.prepareStatement(updateHelpdeskCriteria(table+".*",table,criteria));
			}
		}
		psCount++;
		ResultSet rs=null;
		try{
			rs = stmt.executeQuery();
		}catch (Exception ex) {
			attempt++;
			logout.write("\nERROR = *"+ex.getMessage()+"*");
			conn=getConnection();
			dumpTableUsingLimit(table);
			dbhealthstatus=false;
			return;
		}
		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();
		HashMap metadata = getMetaData(table);
		File backupfile = new File(backupDir + separator+ table.toLowerCase() + ".sql");	
		backupfile.createNewFile();
		FileOutputStream fout= new FileOutputStream(backupfile);
		BufferedWriter out=new BufferedWriter(new OutputStreamWriter(fout,"UTF8"));
		int max_col_size = 0;
		try
		{
			StringBuffer buffer = new StringBuffer();
			StringBuffer header = new StringBuffer();
			StringBuffer textBuffer = new StringBuffer();
			//Process header columns
			Map<String, ArrayList<Long>> columnDetails = processHeaderColumns( header, colCount, table, metaData);
			// Number of rows requested so far. It starts at 1000 for the first page.
			long rows = 1000;
			String nullString="NULL";
			String bitType="bit";
			String falseString="false";
			String booleanTrue="1";
		 	String booleanFalse="0";
			String emptyString="";
			String singleQuote = "'";
			String doubleQuote = "''";
			String backSlash = "\\";
			String i18nchar="N'";
			String parenthesis="(";
			String commaspace=", ";
			String schar="S'CHAR@N'";
			String schar_end="S'CHAR@N";
			String splitColumn="##MDH##";
			ArrayList<Long> userColumnIndex = columnDetails.get("USER_COLUMNS_IDX");
			ArrayList<Long> techColumnIndex = columnDetails.get("TECH_COLUMNS_IDX");
			ArrayList<Long> deptColumnIndex = columnDetails.get("DEPT_COLUMNS_IDX");
			ArrayList<Long> siteColumnIndex = columnDetails.get("SITE_COLUMNS_IDX");
			ArrayList<Long> numColumnIndex = columnDetails.get("NUM_COLUMNS_IDX");
			boolean isNumberColumn = false,isUserColumn=false,isTechColumn = false,isDeptColumn = false,isSiteColumn = false;
			ArrayList<String> fkColumnDetails[] = new ArrayList[]{ (ArrayList) exportInstanceUtil.getTableVsCommonDataColumns().get(table),(ArrayList) exportInstanceUtil.getMdhTableFKColDetails().get(table) };
			Map<String, Object> usedColumnsIds[] = new Map[] { usedNullableCommonData, usedMDHFKData };
		
			while (true) {
				while (rs.next()) { //Executed for rows in a table
					for(int i=0; i<fkColumnDetails.length ; ++i) {//Common and MDH
	            		if(fkColumnDetails[i] != null) {
	            			Map<String, ArrayList<Long>> data = (Map<String, ArrayList<Long>>) usedColumnsIds[i].get(table);
	            			if(data == null) {
	            				usedColumnsIds[i].put(table, new HashMap<String, ArrayList<Long>>(2));
	            				data = (Map<String, ArrayList<Long>>) usedColumnsIds[i].get(table);
	            			}
	            			for(final String col : fkColumnDetails[i]) {
	            				ArrayList<Long> values = data.get(col);
	            				if(values == null) {
	            					data.put(col, new ArrayList<Long>(10));
	            					values = data.get(col);
	            				}
	            				Long val = rs.getLong(col);
	            				if(val > 0 && !values.contains(val)){
		            				values.add(val);
		            			}
			            	}
		            	}
		            }
					buffer.append(parenthesis);
					 
					for (int i = 0; i < colCount; i++) { // Executed for each columns

						if(numColumnIndex.contains(Long.valueOf(i+1)))
						{
							Long val = Long.valueOf(i+1);
							isNumberColumn = true;
							isUserColumn = userColumnIndex.contains(val);
							isTechColumn = techColumnIndex.contains(val);
							isDeptColumn = deptColumnIndex.contains(val);
							isSiteColumn = siteColumnIndex.contains(val);
						}
						
						if (i > 0) {
							if(isNumberColumn){
								if(buffer.charAt(buffer.length() - 1) != '(') buffer.append(commaspace);
							}else if(textBuffer.length() > 0) {
								textBuffer.append(commaspace);
							}
						}
						Object value = rs.getObject(i + 1);
						if (value == null) {
							if(isNumberColumn){
								buffer.append(nullString);
							}else{
								textBuffer.append(splitColumn+nullString);
							}
						} else {
							String colData = null;
							if (value instanceof Clob) {
								Clob clob = (Clob) value;
								BufferedReader read = (BufferedReader) clob.getCharacterStream();
								String tmp = read.readLine();
								while (tmp != null) {
									if(colData == null) {
										colData = tmp;
								    } else {
								    	colData = colData + newline + tmp;
								    }
								    tmp = read.readLine();
								}
								if(colData == null) {
									colData = emptyString;
								}
							} else {
								colData = value.toString();
							}
							if(colData.contains("\\t"))//storing actual \t not tab value 
							{
								colData = colData.replace("\\t","\\\\t");
							}
							if (isTextColumn(metaData.getColumnTypeName(i + 1))) {
								colData = format(colData);
								colData = colData.replaceAll(newline, newlinechar);
								try{
									max_col_size = Integer.parseInt(metadata.get(metaData.getColumnName(i + 1).toLowerCase()).toString());
								}
								catch(Exception e){
									max_col_size = 0;
								}
								int numberOfQuotes = 0;
					    		if(max_col_size >0 && max_col_size < 4000){
					    			if(colData.length() > max_col_size){
					    				max_col_size = max_col_size-1;
					    				/* To avoid last escape character in the sql data */ 
					    				int temp_size = max_col_size-1;
					    				while(colData.charAt(temp_size)=='\'')
					    				{
					    					temp_size--;
					    					numberOfQuotes++;
					    				}
					    				colData = colData.substring(0,max_col_size);
					    				while(colData.endsWith(backSlash)){
							    			max_col_size = max_col_size -1;
							    			colData = colData.substring(0,max_col_size);
							    		}
					    			}
				    			else{
				    				max_col_size = colData.length();
									while(colData.endsWith(backSlash)){
				    					max_col_size = max_col_size-1;
				    					colData = colData.substring(0,max_col_size);
					    			}
				    			}
					    		}
					    		ArrayList<String> scharCols = scharTableCols.get(table);
								if(numberOfQuotes%2 == 0)
								{
									if (scharTableCols.containsKey(table) && scharCols.contains(metaData.getColumnName(i + 1).toUpperCase())) {
					    				textBuffer.append(splitColumn).append(schar).append(colData).append(singleQuote).append(schar_end);
					    			} else {
					    				textBuffer.append(splitColumn).append(i18nchar).append(colData).append(singleQuote);
					    			}
								}
								else
								{
									if (scharTableCols.containsKey(table) && scharCols.contains(metaData.getColumnName(i + 1).toUpperCase())) {
										textBuffer.append(splitColumn).append(schar).append(colData).append(singleQuote).append(singleQuote).append(schar_end);
					    			} else {
					    				textBuffer.append(splitColumn).append(i18nchar).append(colData).append(singleQuote).append(singleQuote);
					    			}
								}
							} else if (isDateTimeColumn(metaData.getColumnTypeName(i + 1))) {
								if("datetime".equalsIgnoreCase(metaData.getColumnTypeName(i + 1))) {
									DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									java.util.Date tempDate = formatter.parse(colData);
									colData = formatter.format(tempDate);
								}
								colData=colData.replaceAll("-", "--D--");
								textBuffer.append(splitColumn+i18nchar+colData+singleQuote);
							} else if (isBooleanColumn(metaData.getColumnTypeName(i + 1))) {
								// Unlike the key-range dump, this path has no WorkOrder flag
								// override.
								if(falseString.equals(colData) || booleanFalse.equals(colData) || "f".equals(colData)) {
									textBuffer.append(splitColumn+singleQuote+booleanFalse+singleQuote);
								}else {
									textBuffer.append(splitColumn+singleQuote+booleanTrue+singleQuote);
								}
							} else if(isNumberColumn) {
								buffer.append(colData);
							} else {
								// Unlike the key-range dump, this path has no WorkOrder cost
								// override.
								textBuffer.append(splitColumn+colData);
							}
							if(numColumnIndex.contains(Long.valueOf(i+1)) && colData != null) {//If supporting a number based columns
								Long lastAppendedVal = Long.valueOf(colData);
								//Condition block used to populate the used dept, user, site, select query id values
								if (isUserColumn && !usedUserIds.contains(lastAppendedVal)) {
									usedUserIds.add(lastAppendedVal);
									isUserColumn = false;
								} else if (isDeptColumn && !usedDeptIds.contains(lastAppendedVal)) {
									usedDeptIds.add(lastAppendedVal);
									isDeptColumn = false;
								} else if (isSiteColumn && !usedSiteIds.contains(lastAppendedVal)) {
									usedSiteIds.add(lastAppendedVal);  
									isSiteColumn = false;
								} else if(isTechColumn && !usedUserIds.contains(lastAppendedVal))  //Append techId in userIds as well
		            			{
		            				usedUserIds.add(lastAppendedVal);
		            				isTechColumn=false;
		            			}else if(columnDetails.get("QUERYIDX").contains(Long.valueOf(i+1))){
		            				usedSelectQueryIds.add(lastAppendedVal);
		            			}
							}
						}
						isNumberColumn = false;
					}
					buffer.append(",#MDHNUMBERENDSHERE#, " + textBuffer + ");\n");
					textBuffer = new StringBuffer();
				}
				rs.close();
				size+=buffer.capacity(); 
				if(isFirstWriteCompleted) {
					if(size < maxsizeForSql){
						out.write(buffer.toString());
						buffer = new StringBuffer();
					}else{
						out.close();
						fout.close();
						size=buffer.capacity();
						fileindex++;
						String filename=table.toLowerCase()+"_"+fileindex;
						backupfile = new File(backupDir + separator+ filename + ".sql");
						backupfile.createNewFile();
						fout= new FileOutputStream(backupfile);
						out=new BufferedWriter(new OutputStreamWriter(fout,"UTF8"));
						out.write(header.toString());
						out.write(buffer.toString());
						buffer = new StringBuffer();
						textBuffer = new StringBuffer();
						extendedTableListArray.add(filename);
					}
				} else {
					if(buffer.length() != 0){
						out.write(header.toString());
						out.write(buffer.toString());
						buffer = new StringBuffer();
						textBuffer = new StringBuffer();
						isFirstWriteCompleted = true;
					}
				}
				// Example with 2500 rows: rows goes to 2000, which reads 1000 rows at offset
				// start+1000. Then it goes to 3000, which is capped to 2500, so it reads 500 rows
				// at offset start+2000. The next pass stops because rows equals the total.
				if(totalRowsCount >= 1000 && "mysql".equals(dbserver)) {
					if(rows==totalRowsCount) {
						break;
					}
					long retrive_rows = 1000; 
					rows +=1000;
					long retrive_offset=rows;
					if(rows > totalRowsCount) {
						rows=totalRowsCount;
						retrive_rows = totalRowsCount%1000;
					}
					stmt = conn.prepareStatement(updateHelpdeskCriteria(table+".*",table,criteria)+" order by 1 limit "+retrive_rows+" offset "+(instanceStartRange+retrive_offset-1000));
					rs = stmt.executeQuery();
					psCount++;
				}
				// Non-mysql servers, and mysql tables handled by the single query, stop after that
				// one read.
				if(rows > totalRowsCount || !"mysql".equals(dbserver)) {
					break;
				}
			}
			out.flush();
		}
		catch (Exception sqle) {
			// As in the key-range dump, a lost connection deletes the partial file, waits 10
			// seconds, reconnects and starts the table again. Any other error is rethrown.
			if(sqle.getMessage().contains("Connection object is closed") || sqle.getMessage().contains("TDS Protocol error:") || sqle.getMessage().contains("I/O error occurred")){
				logout.write("\nERROR = *"+sqle.getMessage()	+"* \n");
				sqle.printStackTrace();
				try{
	   				rs.close();
	   				out.flush();
	   				stmt.close();
	   				fout.close();
	   				out.close();
	   				log.log( Level.INFO , "Backup table in progress is "+table.toLowerCase() + ".sql \n");
	   				logout.write("\nBackup table in progress is "+table.toLowerCase() + ".sql \n");
		   			new File(backupDir + separator+ table.toLowerCase() + ".sql").delete();
		   			logout.write("\nSQL File deleted :: "+table.toLowerCase() + ".sql \n");
				}catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}
				log.log( Level.INFO , "It looks like database connection get lost while taking the backup, and now application will try to establish the db connection and continue with the backup in with 10 sec intervals. Attempt "+attempt+". \n");
				logout.write("\nIt looks like database connection get lost while taking the backup, and now application will try to establish the db connection and continue with the backup in with 10 sec intervals. Attempt "+attempt+". \n");
	   			Thread.sleep(10000);
	   			attempt++;
	   			dbhealthstatus=false;
	   			conn=getConnection();
	   			log.log( Level.INFO , "Reestablishing the connection again. Attempt :"+attempt+". \n");
	   			logout.write("\nReestablishing the connection again. Attempt:"+attempt+". \n");
				dumpTableUsingLimit(table);
				return;
			} else {
				logout.write("\nERROR = *"+sqle.getMessage()+"*\n");
				sqle.printStackTrace();
				throw sqle;
			}
		} 
		finally {
			fout.close();
			exportInstanceUtil.closeTheGivenObjects(rs, stmt);
		}
		attempt=1;
    }
    
    @Override
    protected void createBuildInfoXml(String build_number) throws Exception {
		// Writes backup_info.xml with the date, database name, server type, build number, table
		// count, a backup id taken from the same Date in milliseconds, and the type
		// instanceLevelBackup. It also sets dbserver, which the dump methods read for their mysql
		// and mssql checks.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document document = docBuilder.newDocument();

                Element root = document.createElement("backup-info");
                document.appendChild(root);
                Date dateObj = new Date();
                Element backup_date = document.createElement("backup-date");
                backup_date.appendChild(document.createTextNode(dateObj.toString()));
                root.appendChild(backup_date);

                String dbname = ConnectionUtil.getDataBase();
                Element db = document.createElement("database");
                db.appendChild(document.createTextNode(dbname));
                root.appendChild(db);
                logout.write("\ndatabase name : "+dbname+"\n");

                dbserver = ConnectionUtil.getActiveDBServer();
                Element dbtype = document.createElement("db-server");
                dbtype.appendChild(document.createTextNode(dbserver));
                root.appendChild(dbtype);

                Element build_num = document.createElement("build-number");
                build_num.appendChild(document.createTextNode(build_number));
                root.appendChild(build_num);
                Element number_of_table = document.createElement("number-of-table");
                number_of_table.appendChild(document.createTextNode(tableNames.size()+""));
                root.appendChild(number_of_table);
                Element backupid = document.createElement("backupid"); 
                backupid.appendChild(document.createTextNode(Long.toString(dateObj.getTime()))); 
                root.appendChild(backupid);
                Element backupTable = document.createElement("backup-type");
                backupTable.appendChild(document.createTextNode("instanceLevelBackup"));
                root.appendChild(backupTable);
                String build_info = backupDir + separator + "backup_info.xml";
                log.log( Level.INFO , "backup_info.xml        : "+new File(build_info).createNewFile() );
                log.log( Level.INFO , "-------------------------------------------------------------");
                
                Source xmlSource = new DOMSource(document);
                FileOutputStream buildInfoStream = new FileOutputStream(build_info);
                Result result = new StreamResult(buildInfoStream);

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			transformer.transform(xmlSource, result);
		} finally {
			buildInfoStream.close();
		}
	}
    
    @Override
    protected void addTablesToZIP() throws Exception {
    	// Adds the UVH file of every table and split part that has one, the common-data side files
    	// that exist, and the queued extra files.
    	super.addTablesToZIP();//Adds all other tables using filename<tablename>.sql
		int len = tableNames.size();
		for(int i=0;i<len;i++){
			File file = new File(backupDir + separator+ MDHSettings.getInstance().getDynamicTableName(tableNames.get(i).toString()).toLowerCase() + "_UVH.txt");
			if(file.exists()){
				addToZip(file);
			}
		}
		int len1 = extendedTableListArray.size();
		for(int j=0;j<len1;j++){
			File file = new File(backupDir + separator+ MDHSettings.getInstance().getDynamicTableName(extendedTableListArray.get(j).toString()).toLowerCase() + "_UVH.txt");
			if(file.exists()){
				addToZip(file);
			}
		}
		zipUsedCommonData("user.properties");
		zipUsedCommonData("department.properties");
		zipUsedCommonData("site.properties");
		zipUsedCommonData("selectquery_data.xml");
		zipUsedCommonData("portal_details.json");
		zipUsedCommonData("exportmodulelist.json");
		for(String fileName : zipFiles) {
			File file = new File(fileName);
			if(file.exists()){
				addToZip(file);
			}
		}
	}
     
     @Override
     protected void endBackup() throws Exception{
		// Zips the attachment folders, each filtered by the ids of a matching table, then builds
		// the .data archive parts. The attachment root comes from GlobalConfig. A missing value or
		// "FileAttachments" means rootdir. Non-IT instances use a subfolder named after the
		// helpdesk id.
		logout.write("\nCompressing backup file\n");
		logout.flush();
		String rootdir =  SDDataManager.getInstance().getRootDir();
		String attachmentPath = null;
		Statement stmt = null;
		ResultSet rs = null;
		// filelist.txt is created in the backup folder before any folder is zipped.
		fileList = new FileOutputStream(new File(backupDir + separator+"filelist.txt"));
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where CATEGORY='FileAttachment' AND PARAMETER = 'Attachment_Path'");
			if(rs.next()) {
				attachmentPath = rs.getString("PARAMVALUE");
			}
			if(attachmentPath == null || "FileAttachments".equals(attachmentPath)){
				attachmentPath = rootdir;
			}
		}catch (Exception e) {
			logout.write("\nError occured while taking the file attachments path from database.");
			e.printStackTrace();
		}finally {
			exportInstanceUtil.closeTheGivenObjects(rs, stmt);
		}
		attachmentPath = attachmentPath+File.separator+"fileAttachments";
		if(!isITInstanceExported) {
			attachmentPath = (attachmentPath+ File.separator + MDHThreadLocal.getHelpdesk());
		}
		
		// Each folder is zipped with attachmentTableName set to the table whose exported keys
		// select its numeric entries. For example, Request and note folders use SDeskAttachment,
		// and the SRequest folder uses SWorkOrder.
		attachmentTableName = "SDeskAttachment";  //Value used to skip the attachments whose ids were not exported for this table
		zipDirectoryWithOutPassword("Request",attachmentPath);
		attachmentTableName = "SWorkOrder";
		zipDirectoryWithOutPassword("SRequest",attachmentPath);
		attachmentTableName = "Conversation";
		zipDirectoryWithOutPassword("Conversation",attachmentPath);
		attachmentTableName = "TaskDetails";
		zipDirectoryWithOutPassword("Task",attachmentPath);
		attachmentTableName = "SDeskAttachment";
		zipDirectoryWithOutPassword("note",attachmentPath);
		attachmentTableName = "SDeskAttachment";
		zipDirectoryWithOutPassword("notification_template",attachmentPath);
		attachmentTableName = "Notification";
		zipDirectoryWithOutPassword("Notifications", attachmentPath);
		// Inline-image folders pick their table per entry through inlineimagesFolderDetails. The
		// name is reset to null afterwards, so icons and integration files are zipped unfiltered.
		attachmentTableName = "inlineimages";
		for (String inlineModuleFolderName : inlineimagesModules) {
			zipDirectoryWithOutPassword(inlineModuleFolderName,rootdir+separator+"inlineimages");
		}
		attachmentTableName = null;
		
		zipDirectoryWithOutPassword("templateicons",rootdir+separator+"custom");
		zipDirectoryWithOutPassword("serviceicons",rootdir+separator+"custom");
		zipDirectoryWithOutPassword("integration", rootdir);

		filenamecount = 1;
        ithzip = 0;
		closeDigestFile();
        // The archive name is the file name up to "_part_" followed by the part number. For
        // example, "b_part_9.data" gives "b_part_1.data".
        StringBuffer sb = new StringBuffer().append(backupDir).append(separator).append(backupFileName.substring(0, backupFileName.lastIndexOf("_part_"))).append("_part_").append(filenamecount).append(".data");
		ithzip = initZipOut(sb.toString());
		checkSum.put(filenamecount, sb.toString());
		createDigestFile(sb.toString());
		
        addToZip(backupDir + separator+ "backup_info.xml");
        addTablesToZIP();
        
        // The second part holds the compressed attachment and icon folders, and it is built only
        // when createNewDataForZips is set.
        if(createNewDataForZips){
            filenamecount++;
            closeDigestFile();
            sb = new StringBuffer().append(backupDir).append(separator).append(backupFileName.substring(0, backupFileName.lastIndexOf("_part_"))).append("_part_").append(filenamecount).append(".data");
            ithzip = initZipOut(sb.toString());
    		checkSum.put(filenamecount, sb.toString());
    		createDigestFile(sb.toString());
            zipCompressedFiles("Request");
            zipCompressedFiles("SRequest");
            zipCompressedFiles("Conversation");
            zipCompressedFiles("Task");
            zipCompressedFiles("note");
            zipCompressedFiles("notification_template");
       		zipCompressedFiles("templateicons");
            zipCompressedFiles("serviceicons");
            zipCompressedFiles("integration");
            zipCompressedFiles("Notifications");
            for (String inlineModuleFolderName : inlineimagesModules) {
            	zipCompressedFiles(inlineModuleFolderName);
			}
        }
		closeZip();
	}
	
	@Override
	public void zipDirectory(String dir) throws Exception {                 
        	// Recursively zips a directory, skipping numeric-named entries whose id was not
        	// exported. Inline images are always filtered when their table has a key list. Other
        	// attachment folders are filtered only in support-group exports. SDeskAttachment also
        	// keeps ids exported as WorkOrder keys. For example, folder 12 under SRequest is kept
        	// only if 12 is among the exported SWorkOrder keys.
        	File d = new File(dir);                                 
        	if (d.exists()) {                                               
            		if (!d.isDirectory()) {                                 
                		throw new IllegalArgumentException("Compress: not a directory:  " + dir);       
            		}                                                       
            		String[] entries = d.list();                            
            		if ( entries == null ) {                                
                		return;                                         
            		}                                                       
            		int len = entries.length;                               

              	  	for(int i = 0; i < len; i++) {                          
                		File f = new File(d, entries[i]);               
		                long alength = f.length();                      
				boolean ignoreFile = Boolean.TRUE;
				if(attachmentTableName != null && f.getName().matches("[0-9]+")) { //If zipping for a table, ignore other attachments belongs to others
					Long id = Long.valueOf( f.getName() );
					if(attachmentTableName.equals("inlineimages")) {
						// A folder whose table has no key list, or whose parent name is unmapped,
						// is kept.
						if(parentTablesVsPkColumnIds.get(inlineimagesFolderDetails.get(f.getParentFile().getName())) != null && !parentTablesVsPkColumnIds.get(inlineimagesFolderDetails.get(f.getParentFile().getName())).contains(id)) {
							continue;
						}
					} else if(supportGroupId != null && parentTablesVsPkColumnIds.get(attachmentTableName) != null && !parentTablesVsPkColumnIds.get(attachmentTableName).contains(id)) {
						if("SDeskAttachment".equalsIgnoreCase(attachmentTableName) && parentTablesVsPkColumnIds.get("WorkOrder") != null && parentTablesVsPkColumnIds.get("WorkOrder").contains(id)) {
							ignoreFile = Boolean.FALSE;
						}
						if(ignoreFile) {
							continue;
						}
					}
				}
				if (f.isDirectory()) {                          
		                	zipDirectory(f.getPath());              
		                } else {                                                
               			try{
						FileInputStream in = new FileInputStream(f);
						try{
							String absolutePath = f.getPath();
							String subStr = absolutePath.substring(getStartIdx(absolutePath));
							addEntry(subStr,in,alength,f);
						}
						catch (Exception e) {
	                    	logout.write("\nError while zipping the directory/file "+f);
	                    	throw e;
	                    }
						finally {
							in.close();
						}
					} catch(Exception e) {
						logout.write("\n" + d +separator+entries[i]+"\n");
						// Access errors add the file to skippedFilesList. Other failures end the
						// backup.
						if(e.getMessage().contains("cannot access") || e.getMessage().contains("Access is denied") || checkForProblematicFile(e, entries[i])){
							e.printStackTrace(new PrintWriter(logout));
							skippedFilesList.add(f.getCanonicalPath());
						} else {
							throw e;
						}
					}
                		}                                                       
            		}                                                               
        	}     
    	}
	
	@Override
	protected int getStartIdx(String absolutePath){
		// Decides where each zip entry's name starts, so entries begin at the module folder.
		// SRequest is tested before Request because every SRequest path also contains Request. For
		// example, ".../fileAttachments/SRequest/12/a.txt" becomes "SRequest/12/a.txt". Inline
		// images start at zipFileName.
		int idx = super.getStartIdx(absolutePath);
		if(absolutePath.indexOf("fileAttachments") == idx) {
			if(absolutePath.contains("SRequest")) {
				idx = absolutePath.indexOf("SRequest");
			}else if(absolutePath.contains("Request")) {
	            idx = absolutePath.indexOf("Request");
	        }else if (absolutePath.contains("Conversation")) {
	            idx = absolutePath.indexOf("Conversation");
	        }else if (absolutePath.contains("Task")) {
	            idx = absolutePath.indexOf("Task");
	        }else if (absolutePath.contains("note")) {
	            idx = absolutePath.indexOf("note");
	        } else if (absolutePath.contains("notification_template")) {
	            idx = absolutePath.indexOf("notification_template");
	        } else if (absolutePath.contains("Notifications")) {
	            idx = absolutePath.indexOf("Notifications");
	        }
		}else if(absolutePath.contains("serviceicons")){
			 idx = absolutePath.indexOf("serviceicons");
		}else if(absolutePath.contains("templateicons")){
            idx = absolutePath.indexOf("templateicons");
        }
		else if(absolutePath.contains("inlineimages")) {
        	idx = absolutePath.indexOf(zipFileName);    
       	}
        else if(absolutePath.contains("integration")){
            idx = absolutePath.indexOf("integration");
        }
		return idx;
	}
	
	@Override
	public String getBackupDir() throws Exception{
		// The folder name is the helpdesk name, followed by _group and _site when those are given.
		// Three cases: with no sdp.backup.home and no scheduled folder, it is
		// rootdir/backup/<name>_<prefix>. A scheduled folder gives <schedule>/<prefix>, without
		// the name. Otherwise it is <home>/<name>_<prefix>. For example, IT, Net and HQ with
		// "b_part_1.data" give "IT_Net_HQ_b".
		backupDir = System.getProperty("sdp.backup.home");
		String backupFolderName = supportGroupName != null ? (MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk())+"_" + supportGroupName) : MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk());
		if(siteName != null && !"".equalsIgnoreCase(siteName)) {
			backupFolderName = backupFolderName+"_"+siteName;
		}
		if (backupDir == null) {
			if(schedule_backdir ==null){
				backupDir = SDDataManager.getInstance().getRootDir() + separator + "backup" + separator + backupFolderName + "_" + backupFileName.substring(0,backupFileName.lastIndexOf("_part_"));
			}
			else{
				backupDir = schedule_backdir + separator + backupFileName.substring(0,backupFileName.lastIndexOf("_part_"));
			}
	    } else {
			backupDir = System.getProperty("sdp.backup.home")+ separator + backupFolderName + "_" + backupFileName.substring(0,backupFileName.lastIndexOf("_part_"));
	    }
		if (!(new File(backupDir)).exists()) {
			(new File(backupDir)).mkdirs();
			logout.write("\nBackupDirectory : "+backupDir+" is created\n");
	    }
	    return backupDir;
	}
	
	@Override
	public String getBackupFileName(String build_number) throws Exception {
		// Reuses the inherited naming and marks the file as an instance backup.
		String backupFileName = super.getBackupFileName(build_number);
		return backupFileName.replace("fullbackup", "instancebackup"); 
	}

	@Override
	public boolean isDCConfiguredAtDB() throws Exception {
		return false;
	}
	
	public static void main(String[] args) throws Exception {
        // Command line: args[0] is the helpdesk name, matched ignoring case. args[1] is an
        // optional support group name and args[2] an optional site name. It refuses to run while
        // the server is up, initializes persistence, sets the thread-local helpdesk and exports
        // the Request module.
        Map<Long,String> helpdeskDetails;
        String helpdeskName;
        try{
        	RestoreSDBackupUtil restoreUtil = new RestoreSDBackupUtil();
        	String []connectionDetails = restoreUtil.fetchConnectionDetails();
        	if(restoreUtil.isServerAlreadyRunning(Integer.parseInt(connectionDetails[1]))){
	    		log.log( Level.INFO , "====================================================================================================================");
	    		log.log( Level.INFO , "SEVERE : Server is running...please stop the server");
	    		log.log( Level.INFO , "====================================================================================================================");
	    		System.exit(1);
	    	}
        	if(args.length > 0){
        		System.setProperty("server.home", SDDataManager.getInstance().getRootDir());
        		String confDir = System.getProperty("server.dir") + File.separator + "conf";
	        	PersistenceInitializer.initializeDB(confDir);
	    		PersistenceInitializer.initializeMickey(false, false);
	        	helpdeskName = args[0];
	        	// The flag is set before the MDH settings lookups, and it is removed again before
	        	// exit.
	        	MDHThreadLocal.setAdditionalInfo("instanceBackUpAndRestore","true");
	        	helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
	        	for(Long helpdeskId : helpdeskDetails.keySet()){
	        		if(helpdeskDetails.get(helpdeskId).equalsIgnoreCase(helpdeskName)){
	        			MDHThreadLocal.setHelpdeskId(helpdeskId);
	        			MDHSettings.getInstance().getReferredMDHTablesForInstanceBackup();
	        			MDHSettings.getInstance().isMDHSetup();
	        			break;
	        		}
	        	}
	        }
	        // An unmatched helpdesk name leaves the thread-local helpdesk null, so the run ends
	        // here with status 1.
	        if(args.length == 0 || MDHThreadLocal.getHelpdesk() == null){
	        	log.log( Level.INFO , "==========================================================");
	        	log.log( Level.INFO , "Invalid helpdesk name found for the instance level backup.");
	        	log.log( Level.INFO , "==========================================================");
	        	System.exit(1);
	        }
        }
        catch (Exception e) {
        	e.printStackTrace();
        	System.exit(1);
        	return;
        }
        finally{
        	try{
	        	// The export sits in finally, but it runs only when the try block completes
	        	// normally. Every failure path above calls System.exit, which does not return.
	        	ExportInstance exportInstanceObj = new ExportInstance();
	        	if(args.length > 1 && args[1] != null && !"".equals(args[1])){
	        		exportInstanceObj.supportGroupName = args[1];
	        		exportInstanceObj.siteName = args.length > 2 ? args[2] : null;
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
					sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
					sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
					sqImpl.addJoin(new Join("QueueDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},Join.LEFT_JOIN));
					// The support group is found by queue name. With a site name, the queue's site
					// must have that name; without one, only queues with no site match.
					Criteria criteria  = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), exportInstanceObj.supportGroupName, QueryConstants.EQUAL,false);
					if(exportInstanceObj.siteName != null && !"".equalsIgnoreCase(exportInstanceObj.siteName.trim())) {
						criteria = criteria.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), exportInstanceObj.siteName, QueryConstants.EQUAL,false));
					}else {
						criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
					}
					sqImpl.setCriteria(criteria);
					DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
					if(!dObj.containsTable("QueueDefinition")){
						exportInstanceObj.supportGroupName = null;
		        		exportInstanceObj.siteName = null;
						log.log( Level.INFO , "======================================================================");
						log.log( Level.INFO , "\t\t\tGiven support group name not found.\t\t\t\t\t\t\t");
						log.log( Level.INFO , "======================================================================");
						System.exit(1);
					}else{
						Row row = dObj.getFirstRow("QueueDefinition");
						exportInstanceObj.supportGroupId = row.get("QUEUEID").toString();
					}
		        }
	        	exportInstanceObj.process(new String[] {"Request"});
	        	if(skipFileExists){
					log.log( Level.INFO , "======================================================================");
					log.log( Level.INFO , "Some files were skipped during this backup");
					log.log( Level.INFO , "Some portion of these files seems to be locked by other process(like Anti-virus software etc. ).");
					log.log( Level.INFO , "List of the skipped files can be found in 'skippedFiles.txt' present in the .data file generated during this backup.");
					log.log( Level.INFO , "======================================================================");
					log.log( Level.INFO , "======================================================================");
					log.log( Level.INFO , "Backup status : PARTIAL");
					log.log( Level.INFO , "Time Taken: " + min+ " min "+seconds+" secs" );
					log.log( Level.INFO , "======================================================================");
				}else{
					log.log( Level.INFO , "======================================================================");
					log.log( Level.INFO , "Backup completed Successfully");
					log.log( Level.INFO , "Time Taken: " + min+ " min "+seconds+" secs" );
					log.log( Level.INFO , "======================================================================");
				}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        		log.log( Level.INFO , "======================================================================");
        		log.log( Level.INFO , "Some error occured during instancelevel backup. Please refer SDPbackup.log file from bin directory");
        		log.log( Level.INFO , "======================================================================");
			}
            MDHThreadLocal.removeAdditionalInfo("instanceBackUpAndRestore");
            MDHThreadLocal.setHelpdeskId(null);
            // It exits with status 0 even when the export failed, because the outcome is reported
            // only in the log.
            System.exit(0);
        }
        
    }
}
