/*
 * Works out which database tables an instance export must cover for a chosen set of modules, by
 * walking foreign-key metadata from each module's main table. loadModuleSpecificTableList is the
 * entry point and must run before anything reads allowedTables or the detail maps. It gathers each
 * module's parent tables (through loadParentTableDetails) and child tables (through
 * getAllChildTables). It then drops tables owned by modules not being exported, fixed exclusion
 * lists with their descendants, and dynamic tables of other helpdesks. While walking, it records
 * foreign-key column mappings in shared maps, which the protected getters expose as the live
 * objects; the other helpers order tables, build SQL name lists, read integer columns, open UTF-8
 * writers and close JDBC/IO objects.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * All collected state lives in instance fields that are filled once and never cleared, so the
 * results reflect the helpdesk held by MDHThreadLocal when the loading methods first ran.
 */
public class ExportInstanceUtil {

	private static Logger log = Logger.getLogger(ExportInstanceUtil.class.getName());
	
	/**
	 * Maps a module name to every table that refers, directly or transitively, to the module's
	 * main table, leaving out ignoreRequestChildTables; lists for exported modules are trimmed in
	 * place by loadModuleSpecificTableList.
	 */
	private HashMap<String, ArrayList<String>> moduleVsChildTables = new HashMap<String, ArrayList<String>>();

	/**
	 * Maps a table name, as returned by the TableDetails query, to its upper-cased INTEGER and
	 * BIGINT column names; filled by getNumberTableCols.
	 */
	private HashMap<String, ArrayList<String>> numberTableCols = new HashMap<String, ArrayList<String>>();

	/**
	 * Filled by MDHSettings for DepartmentDefinition; each value is either a single column-name
	 * String or an ArrayList of column names, which is why isColumnReferringDeptTable tests both
	 * types.
	 */
	private Map<String, Object> referredDeptTables = new LinkedHashMap<String, Object>();

	/**
	 * Same shape as referredDeptTables but loaded for SiteDefinition; read by
	 * isColumnReferringSiteTable.
	 */
	private Map<String, Object> referredSiteTables = new LinkedHashMap<String, Object>();
	
	/**
	 * Maps a module name to the parent tables reached through its foreign keys; the entry must
	 * exist before loadParentTableDetails runs for that module, because that method adds to the
	 * list without a null check.
	 */
	private Map<String, ArrayList<String>> moduleVsParentTables = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Maps a parent table to the tables seen holding a foreign key to it during the parent walk,
	 * in discovery order.
	 */
	private Map<String, ArrayList<String>> mdhFKTablesVsChildDetails = new LinkedHashMap<String, ArrayList<String>>(0);
	
	/**
	 * Maps a table to its foreign-key columns that point at an MDH table for instance backup, plus
	 * two ATTACHMENTID entries added by hand at the end of loading.
	 */
	private Map<String, ArrayList<String>> mdhTableFKColDetails = new LinkedHashMap<String, ArrayList<String>>(0);
	
	/**
	 * Maps a table to the foreign-key columns that processCommonDataTablesRelations classifies as
	 * common data.
	 */
	private Map<String, ArrayList<String>> tableVsCommonDataColumns = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Keyed "table#column", holding {parent table, parent column} for each foreign key recorded in
	 * mdhTableFKColDetails.
	 */
	private Map<String, String[]> mdhTablesVsFkDetails = new LinkedHashMap<String, String[]>(0);
	
	/**
	 * Keyed "table#column", holding the root {table, column} reached by following the
	 * parent-column chain from the referenced column.
	 */
	private Map<String, String[]> tableCommonColumnVsFkDetails = new HashMap<String, String[]>();

	/**
	 * Maps a table to a raw SQL WHERE fragment used to pick its rows; filled on the first call to
	 * getSpecialTableVsCriteria.
	 */
	private Map<String, String> specialTableVsCriteria = new HashMap<String, String>();

  	/**
  	 * Maps a child table to one parent table: the first one found by loadAllChildTables wins, and
  	 * the fixed entries put afterwards overwrite those found by the walk.
  	 */
  	private Map<String, String> childTableVsParentTableNames = new HashMap<String, String>();

	// Child tables that are not followed when collecting the child tables of a table
  	private ArrayList<String> ignoreRequestChildTables = new ArrayList<String>(Arrays.asList("WorkOrderToCI","ChatRequestMap", "SurveyPerRequest", "WOToDeletedCI","SWorkOrderToCI", "ZIA_ReopenPrediction", "WFWebhookMapping"));
  	
  	/**
  	 * Holds "module#table" keys so that loadParentTableDetails visits each table once per module,
  	 * which also stops endless recursion on foreign-key cycles.
  	 */
  	private ArrayList<String> processedTableList = new ArrayList<String>();
	
	/**
	 * Allowed tables and special-criteria tables that isMDHTableForInstanceBackup does not report
	 * as MDH tables.
	 */
	private ArrayList<String> commonTableNames = new ArrayList<String>();

	/**
	 * Stays null until loading completes; once set, it also marks that loadModuleSpecificTableList
	 * has already run.
	 */
	private ArrayList<String> allowedTables;

	/**
	 * Builds allowedTables and every detail map in one pass; the module names must be keys of
	 * getModuleVstableName, and the match is case-sensitive.
	 */
	protected void loadModuleSpecificTableList(ArrayList<String> exportModuleList) throws Exception {
		// A second call returns at once, even with a different module list, so the tables from the
		// first call stay in effect.
		if(allowedTables != null) {
      		return;
    	}   
		Map<String, String> moduleVsTableName = getModuleVstableName();
		List<String> moduleNames = new ArrayList<String>(moduleVsTableName.keySet());
		// All requested names are checked before any metadata walk, so an unknown module aborts
		// with an Exception naming it and leaves nothing half-built.
		for(int i=0; i < exportModuleList.size(); i++){
			if(!moduleNames.contains(exportModuleList.get(i))) {
				throw new Exception("GIVEN MODULE NOT FOUND/SUPPORTED ::" + exportModuleList.get(i));
			}
		}

		// Every known module is walked, not only the exported ones, because the child tables of
		// the others are needed below to subtract shared children.
		for(String moduleName : moduleNames) {
			moduleVsParentTables.put(moduleName, new ArrayList<String>(0));
			loadParentTableDetails(moduleName, moduleVsTableName.get(moduleName));
			// Request also takes a hand-picked set of extra parent tables and the special-criteria
			// tables; each one is walked for its own parents and then added to the module's parent
			// list.
			if("Request".equalsIgnoreCase(moduleName)){
				ArrayList<String> requestParentTables = new ArrayList<String> ( Arrays.asList("Category_Technician","Category_ChangeManager","Queue_Technician","Queue_Email",
						"DefaultConfigValue","AnnouncementType","ApprovalDetails","ApprovalReminder","Approval_Messageid","ApprovalHistory","EscalateToN","PriorityMatrix",
						"UserSiteMapping","SDRoles","SDAuthorizedRole","AaaImpliedRole","UserPersonalize","NotesAttachment","ExternalTaskDetails","Notification_Recipients",
						"NotificationToDesc", "ESMSecureAttachmentConfig", "BusinessService", MDHSettings.getInstance().getDynamicTableName("SupportGroup"), "WFRuleSiteToGroupMapping", "NotificationTemplateAttachments",
						MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"),"LastDependentWO","WODependency","WODependencyMarking",
						"UserManager","Notify_Attachments","QueueRoleToUserMapping","RoleDefinition"));
		
				requestParentTables.addAll(getSpecialTableVsCriteria().keySet());
				// The default helpdesk exports ITService, while any other helpdesk exports its
				// dynamic ServicesCI table instead.
				if(MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())){
					requestParentTables.add("ITService");
				} else {
					requestParentTables.add(MDHSettings.getInstance().getDynamicTableName("ServicesCI"));
				}
				for(String tableName : requestParentTables){
					loadParentTableDetails(moduleName, tableName);
					// The name is added after its walk, so it can already be present if an earlier
					// walk reached it; the merge into allowedTables below skips repeats.
					moduleVsParentTables.get(moduleName).add(tableName);
				}
			}
			moduleVsChildTables.put(moduleName, new ArrayList<String>(0));
			getAllChildTables(moduleVsTableName.get(moduleName), moduleVsChildTables.get(moduleName));
		}
		// moduleNames is a copy of the key set, so after this it holds only the modules that are
		// not being exported.
		moduleNames.removeAll(exportModuleList);
		// For each exported module, any child table that a non-exported module also reaches is
		// dropped; for example, a table referring to both WorkOrder and Problem leaves Request's
		// list when only Request is exported.
		for(int k = 0; k < exportModuleList.size() ; k++) {
			String moduleName = exportModuleList.get(k);
			// This is the list stored in moduleVsChildTables itself, so the removals below change
			// that map directly.
			List<String> exportTables = moduleVsChildTables.get(moduleName);
			for(int i = 0; i < moduleNames.size(); i++) {
				for(String excludeTableName : moduleVsChildTables.get(moduleNames.get(i))) {
					// Only the first match is removed, which is enough because getAllChildTables
					// never adds a name twice.
					int index = exportTables.indexOf(excludeTableName);
					if(index != -1) {
						exportTables.remove(index);
					}
				}
			}
			// The children that remain are walked for their parents, so the tables they refer to
			// join the module's parent list and its foreign-key maps.
			for(String tableName : exportTables) {
				loadParentTableDetails(moduleName, tableName);
			}
		}
		// Merge order for each exported module is its main table, then its parents, then its
		// children, with repeats skipped by the contains checks.
		allowedTables = new ArrayList<String>();
		for(int i = 0; i < exportModuleList.size() ; i++) {
			String moduleName = exportModuleList.get(i);
			if(!allowedTables.contains(moduleVsTableName.get(moduleName))){
				allowedTables.add(moduleVsTableName.get(moduleName));
			}
			if(moduleVsParentTables.get(moduleName) != null) { 
				for(String parentTableName : moduleVsParentTables.get(moduleName)) {
					if(!allowedTables.contains(parentTableName)) {
						allowedTables.add(parentTableName);
					}
				}
			}
			if(moduleVsChildTables.get(moduleName) != null){
				for(String childTableName : moduleVsChildTables.get(moduleName)) {
					if(!allowedTables.contains(childTableName)) {
						allowedTables.add(childTableName);
					}
				}
			}
		}
		// These tables are excluded together with every table that refers to them, because
		// getAllChildTables appends their descendants to excludedTables.
		List<String> ignoreTableList = new ArrayList<String>(Arrays.asList("ErrorLog", "Report_Modules", "SoftwareManufacturer", "SWComplianceType", "OSType", "OutgoingMailServer", "SoftwareUserAccessTypes", "SoftwareInstallationTypes","SoftwareComplianceTracking", "SoftwareCategory","SoftwareType", "Arc_WorkOrder" ));
		ArrayList<String> excludedTables = new ArrayList<String>();
		excludedTables.addAll(ignoreTableList);
		for(String table : ignoreTableList) {
			getAllChildTables(table, excludedTables);
		}
		// These names are excluded on their own, without their descendants.
		excludedTables.addAll(new ArrayList<String>(Arrays.asList( "HelpDeskDetails", "HelpDeskStatusDefinition", "HelpDeskTypeDefinition", "UserDefaultHelpDesk",
				"SDSeqGenState", "AI_Task_Input", "ConfFileToHelpdesk", "RecentItems", "SelectQuery", "AaaAccount", "AaaLogin", "AaaAccAdminProfile", "EntityCategories",
				"EntityDefinition", "CatalogResource", "URLEncryptionDetails", "LevelInfo", "POApprovalStatus", "PurchaseApprovalDetails", "ApprovalLevel", "SDUser", "AaaUser",
				"DomainInfo", "PortalUsers", "TimeZoneDefinition", "CIType", "ComponentType", "RegionDefinition", "SiteDefinition", "DepartmentDefinition", 
				"SDOrganization", "ResourceCategory", "ResourceType", "CIStatus", "AaaService",
				"AI_WOSuggestion","AI_WODiscardDetails","Custom_Schedule_CFMapping")));
		// Special-criteria tables leave allowedTables here but are added back to commonTableNames
		// below, and getMDHTables appends them during an instance restore.
		excludedTables.addAll(getSpecialTableVsCriteria().keySet());
		// BusinessService is kept only when the current helpdesk is the default one.
		if(!MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())){
			excludedTables.add("BusinessService");
		}
		allowedTables.removeAll(excludedTables);

		removeOtherPortalDynamicTables(allowedTables);
		
		// Special tables were removed from allowedTables above, so the two loops below do not add
		// the same name twice.
		for(String tableName : allowedTables) {
			if(!MDHSettings.getInstance().isMDHTableForInstanceBackup(tableName)){
				commonTableNames.add(tableName);
			}
		}
		for(String tableName : getSpecialTableVsCriteria().keySet()){
			if(!MDHSettings.getInstance().isMDHTableForInstanceBackup(tableName)){
				commonTableNames.add(tableName);
			}
		}
		// The walk from these roots fills childTableVsParentTableNames; because the first parent
		// found wins, the order of roots decides which parent a shared child gets.
		ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("WorkOrder","SWorkOrder","TaskDetails","ChargesTable","ModuleChecklist","Notes"));
		for(String tableName : tableNames) {
			loadAllChildTables(tableName);
		}
		// The fixed mappings below overwrite whatever parent the walk recorded for these tables.
		childTableVsParentTableNames.put("TaskDetails","WorkOrderToTaskDetails");
		childTableVsParentTableNames.put("ChargesTable","WorkOrderToCharge");
		childTableVsParentTableNames.put("TaskTable","WorkOrderToTaskTable");
		childTableVsParentTableNames.put("ModuleChecklist","WorkOrderToChecklist");
		childTableVsParentTableNames.put("WorkOrder","WorkOrder_Queue");
		childTableVsParentTableNames.put("SWorkOrderStates","QueueDefinition");
		childTableVsParentTableNames.put("SWorkOrder","SWorkOrderStates");
		childTableVsParentTableNames.put("WorkOrder_Queue","QueueDefinition");
		childTableVsParentTableNames.put("Comments","TaskToComment");
		childTableVsParentTableNames.put("TaskToComment","TaskDetails");
		childTableVsParentTableNames.put("Notes","WorkOrderNotes");
		childTableVsParentTableNames.put("ExternalTask","WorkOrderToExternalTasks");
		childTableVsParentTableNames.put("ExternalTaskDetails","ExternalTask");
		childTableVsParentTableNames.put("MenuActionStatus","WorkOrderToMenuActionStatusMapper");

		// The two maps are filled by MDHSettings with the tables and columns that refer to
		// department and site rows.
		MDHSettings.getInstance().loadReferredTablesForInstanceBackup("DepartmentDefinition", referredDeptTables);
		MDHSettings.getInstance().loadReferredTablesForInstanceBackup("SiteDefinition", referredSiteTables);

		// The entries below record by hand that the ATTACHMENTID columns of these two tables point
		// at SDeskAttachment.
		addValueIntoMap(mdhTableFKColDetails, "RequestResolution", "ATTACHMENTID");
		mdhTablesVsFkDetails.put("RequestResolution#ATTACHMENTID", new String[]{"SDeskAttachment", "ATTACHMENTID"});
		addValueIntoMap(mdhTableFKColDetails, "WorkOrderToDescription", "ATTACHMENTID");
		mdhTablesVsFkDetails.put("WorkOrderToDescription#ATTACHMENTID", new String[]{"SDeskAttachment", "ATTACHMENTID"});
	}

	/**
	 * Depth-first walk over the tables that refer to tableName; the containsKey check stops cycles
	 * and keeps the first parent found, and the root itself is recorded only if some later walk
	 * reaches it as a child.
	 */
	private void loadAllChildTables(String tableName) throws MetaDataException{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		if(referringTables != null) {
			for(ForeignKeyDefinition fkd : referringTables) {
				String childTableName = fkd.getSlaveTableName();
				if(!this.childTableVsParentTableNames.containsKey(childTableName)) {
    				this.childTableVsParentTableNames.put(childTableName, tableName);
    				loadAllChildTables(childTableName);
				}
			}
		}
	}
	
	/**
	 * Depth-first walk that appends each referring table to the given list and recurses into it;
	 * the list is both the result and the visited set, and names in ignoreRequestChildTables are
	 * neither added nor followed.
	 */
	private void getAllChildTables(String tableName,ArrayList<String> excludedTables) throws MetaDataException{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		if(referringTables != null) {
			for(ForeignKeyDefinition fkd : referringTables) {
				String childTableName = fkd.getSlaveTableName();
				if(!excludedTables.contains(childTableName) && !ignoreRequestChildTables.contains(childTableName)) {
    				excludedTables.add(childTableName);
    				getAllChildTables(childTableName,excludedTables);
				}
			}
		}
	}

	/**
	 * Records the foreign-key parents of tableName for a module and recurses into them, filling
	 * mdhFKTablesVsChildDetails, mdhTableFKColDetails, mdhTablesVsFkDetails and
	 * moduleVsParentTables along the way.
	 */
	private void loadParentTableDetails(String moduleName, String tableName) throws Exception{
		
		// Tables with no metadata definition are skipped silently, so a hard-coded name that is
		// absent from the schema adds nothing.
		if(processedTableList.contains(moduleName + "#" +tableName) || MetaDataUtil.getTableDefinitionByName(tableName) == null) {
			return; 
		}
		// The key is marked before recursing, so a foreign-key cycle back to this table stops at
		// the check above.
		processedTableList.add(moduleName + "#" +tableName);
		processCommonDataTablesRelations(tableName);
		List<ForeignKeyDefinition> referredFKParentTables = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyList();
		if(referredFKParentTables != null && referredFKParentTables.size() > 0) {
			String parentTableName, childColumnName;
			for(ForeignKeyDefinition fkd : referredFKParentTables){
				parentTableName = fkd.parentTableName();
				// Self-referencing foreign keys are skipped, so a table never becomes its own
				// parent or child.
				if(tableName.equals(parentTableName)) {
					continue;
				}
				addValueIntoMap(mdhFKTablesVsChildDetails, parentTableName, tableName);
				// Column mappings are kept only for parents that are MDH tables; each local column
				// maps to the referenced column, so a composite key yields one entry per column.
				if(MDHSettings.getInstance().isMDHTableForInstanceBackup(parentTableName)){
					for(ForeignKeyColumnDefinition fkcd : fkd.getForeignKeyColumns()){
						childColumnName = fkcd.getLocalColumnDefinition().getColumnName();
						addValueIntoMap(mdhTableFKColDetails, tableName, childColumnName);
						mdhTablesVsFkDetails.put(tableName+"#"+childColumnName, new String[]{parentTableName, fkcd.getReferencedColumnDefinition().getColumnName()});
					}
				}
				// Recursion happens only the first time a parent joins the module's list, which
				// keeps the walk to one visit per parent.
				if(!moduleVsParentTables.get(moduleName).contains(parentTableName)) {
					moduleVsParentTables.get(moduleName).add(parentTableName);
					loadParentTableDetails(moduleName, parentTableName);
				}
			}
		}
	}

	/**
	 * Returns the given names that TableDetails marks CREATETABLE, in TABLE_ORDER; names missing
	 * from TableDetails or not marked CREATETABLE are dropped, and the caller's list is left
	 * unchanged because only the local variable is reassigned.
	 */
	protected List<String> getTablesInOrder(List<String> tables,Connection conn) throws Exception{
		Statement statement=null;
		ResultSet resultSet = null;
		// Turns the list into a quoted IN list: [A, B] prints as "[A, B]", loses its brackets to
		// "A, B", and becomes "A','B", which the SQL wraps as 'A','B'.
		String tableNames = tables.toString().replaceAll("\\[|\\]", "").replaceAll(",( )*", "','");
		try{
			String sql = "";
			// Each database needs its own boolean literal for CREATETABLE, so the query text is
			// chosen by the active server type.
			if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
				sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true and TABLE_NAME in ('"+tableNames+"') order by TABLE_ORDER";
			} else if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
				sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE='true' and TABLE_NAME in ('"+tableNames+"') order by TABLE_ORDER";
			} else {
				sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=1 and TABLE_NAME in ('"+tableNames+"') order by TABLE_ORDER";
			}
			statement = conn.createStatement();
			resultSet = statement.executeQuery(sql);
			// A new LinkedList holds the result so that the rows come back in the database's
			// order.
			tables = new LinkedList<String>();
			while (resultSet.next()) {
				tables.add(resultSet.getString(2));
			}
		} finally {
			closeTheGivenObjects(resultSet, statement);
		}
		return tables;
	}

	/**
	 * Marks the foreign-key columns of tableName that hold data shared across helpdesks and
	 * stores, for each one, the root table and column it finally refers to.
	 */
	private void processCommonDataTablesRelations(String tableName) throws Exception {
		// Only tables that had at least one common column get a key, so a table with none is
		// examined again on every call.
		if(tableVsCommonDataColumns.containsKey(tableName) || MetaDataUtil.getTableDefinitionByName(tableName) == null) {  
      		return;
    	} 
    	TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
		List<ForeignKeyDefinition> referredFKParentTables = tableObj.getForeignKeyList();
		if(referredFKParentTables != null && referredFKParentTables.size() > 0) {
			String parentTableName, childColumnName, parentColumnName;
			for(ForeignKeyDefinition fkd : referredFKParentTables){
				parentTableName = fkd.parentTableName();
				TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(parentTableName);
				List<ForeignKeyColumnDefinition> columnList = fkd.getForeignKeyColumns();
				for(ForeignKeyColumnDefinition fkcd : columnList) {
					childColumnName = fkcd.getLocalColumnDefinition().getColumnName();
					// References to HelpDeskDetails never count; for a direct MDH parent, the
					// column counts only when that parent's HELPDESKID is nullable; otherwise it
					// counts when MDHSettings does not report it as referring to an MDH table.
					if(!"HelpDeskDetails".equals(parentTableName) && 
							(MDHSettings.getInstance().isDirectMDHTable(parentTableName) ? 
								parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable() : 
								!MDHSettings.getInstance().isReferringMDHTableForInstanceBackup(tableObj, childColumnName))){
						addValueIntoMap(tableVsCommonDataColumns, tableName, childColumnName);
						parentColumnName = fkcd.getReferencedColumnDefinition().getColumnName();
						// A new array is passed because getOriginalParentDetails overwrites its
						// argument in place.
						String[] parentFKDetails = getOriginalParentDetails(new String[]{parentTableName, parentColumnName});
						tableCommonColumnVsFkDetails.put(tableObj.getTableName()+"#"+childColumnName, parentFKDetails);
					}
				}
			}
		}
    }
	
	
	/**
	 * Follows getParentColumn from the given {table, column} until a column has no parent, writing
	 * each step into the same array and returning it; for example, if B.X has parent A.Y and A.Y
	 * has none, {B, X} ends as {A, Y}.
	 */
	private String[] getOriginalParentDetails(String[] tableDetails) throws MetaDataException {
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableDetails[0]);
		ColumnDefinition parentColumnDef = tableObj.getColumnDefinitionByName(tableDetails[1]).getParentColumn();
		if(parentColumnDef == null) {
			return tableDetails;
		}
		tableDetails[0] = parentColumnDef.getTableName();
		tableDetails[1] = parentColumnDef.getColumnName();
		return getOriginalParentDetails(tableDetails);
	}

	/**
	 * Appends value to the list stored under paramName, creating the list on first use; repeats
	 * are ignored, so each list keeps the order in which values were first added.
	 */
	protected void addValueIntoMap(Map<String, ArrayList<String>> mapObj, String paramName, String value) {
		ArrayList<String> listValues = mapObj.get(paramName);
		if(listValues == null) {
			listValues = new ArrayList<String>();
			mapObj.put(paramName, listValues);
		}
		if(!listValues.contains(value)) {
			listValues.add(value);
		}
	}
	
	/**
	 * Removes from the given list the dynamic tables owned by other helpdesks: the fixed dynamic
	 * names when this is not the default helpdesk, then every name that DynamicTables records
	 * under a different HELPDESKID.
	 */
	private void removeOtherPortalDynamicTables(List<String> tables) throws Exception{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		boolean isITInstanceExported = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpdeskId);
		if(!isITInstanceExported){
			tables.removeAll(getDynamicTableList());
		}
		int size = tables.size();
		// The names are sent in IN lists of at most 199 entries; with 450 names the batches are 0
		// to 199, 199 to 398 and 398 to 450, and an empty list sends no query.
		int startIndex=0, endIndex=0, batchSize = 199;
		ArrayList<String> dynamicTableNames = new ArrayList<String>();
		// One query object is reused for every batch, and setCriteria replaces the previous
		// batch's criteria each time.
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicTables"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "HELPDESKID"));
		sqImpl.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
		while(startIndex < size){
			endIndex = startIndex+batchSize;
			if(endIndex > size){
				endIndex = size;
			}
			Criteria criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tables.subList(startIndex, endIndex).toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), helpdeskId, QueryConstants.NOT_EQUAL));
			sqImpl.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sqImpl);
			
			if(dObj.containsTable("DynamicTables")){
				Iterator it = dObj.getRows("DynamicTables");
				while(it.hasNext()){
					Row row = (Row)it.next();
					dynamicTableNames.add((String) row.get("TABLENAME"));
				}
			}
			// The step matches batchSize; capping at size ends the loop after the last partial
			// batch.
			startIndex += 199;
			if(startIndex > size) {
				startIndex = size;
			}
		}
		// Removal waits until all batches have run, because the batches are sublist views of the
		// same list and must not change size while the loop is reading them.
		tables.removeAll(dynamicTableNames);
	}
	
	/**
	 * Closes each non-null argument that is one of the listed JDBC or IO types, in argument order;
	 * a failure is printed and the loop moves on, so later objects are still closed, and other
	 * types are ignored.
	 */
	protected void closeTheGivenObjects(Object... obj){
		for(int i=0; i<obj.length; i++){
			try{
			if(obj[i] != null){
				if(obj[i] instanceof Connection){
					((Connection)obj[i]).close();
				} else if(obj[i] instanceof Statement){
					((Statement) obj[i]).close();
				} else if (obj[i] instanceof Reader) {
					((Reader) obj[i]).close();
				} else if (obj[i] instanceof Writer) {
					((Writer) obj[i]).close();
				} else if (obj[i] instanceof InputStream) {
					((InputStream) obj[i]).close();
        		} else if (obj[i] instanceof OutputStream) {
					((OutputStream) obj[i]).close();
				} else if (obj[i] instanceof ResultSet) {
					((ResultSet) obj[i]).close();
				}
			}
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns table name to SQL WHERE fragment, built on the first call and cached after that, so
	 * the helpdesk ID embedded in the last two entries is the one current at that first call.
	 */
	protected Map<String, String> getSpecialTableVsCriteria() throws Exception{
		if(specialTableVsCriteria.size() > 0){
			return specialTableVsCriteria;
		}
		
		specialTableVsCriteria.put("Form_Customizer", "((FORM_NAME = 'CloseRequest_opt' AND FIELD_NAME = 'CloseComment') OR (FORM_NAME = 'CloseRequest') OR  (FORM_NAME LIKE 'WorkOrder_%') )");
		specialTableVsCriteria.put("GlobalConfig", "((CATEGORY = 'TASK' and (PARAMETER  = 'CLOSEPARENTREQUEST' or PARAMETER = 'CLOSEREQUESTSTATUS'))  or (CATEGORY='RequestFeatures' AND PARAMETER='FORM_NAME') or CATEGORY='CLOSE_REQUEST_ON_DENIAL' or (CATEGORY = 'RequestAgingConfiguration' AND PARAMETER = 'AgingDays') or (CATEGORY = 'MailSendOption' AND PARAMETER = 'SendType')  or (GlobalConfig.CATEGORY = 'PriorityMatrix' AND GlobalConfig.PARAMETER = 'TechOverride')or ( PARAMETER = 'TaskCompletionStatus' ) OR (CATEGORY IN ('PrintPreview','ApprovalPreview','StopTimer','RequesterFeatures','BackupTech','ReOpenConfiguration','ApprovalAction', 'REQUEST_CLOSE','ServiceCost','APPROVAL_REMINDER','ShowSuggestionsToRequesters','AutoApprovalAction','AUTOASSIGN','CONFIGURED_WEEK_START_DAY','Request_Catalog','TemplateLayoutSettings','SystemErrorNotification', 'LeaveListNotification', 'Notification_For_Approval_Action', 'EMailNotification','Notification_For_Approval_Action', 'LeaveQueueNotification', 'SystemErrorNotification', 'RequestAgingConfiguration', 'CLOSE_REQUEST_ON_DENIAL', 'RequestFeatures')) OR ((CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%CloseOption%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%ReOpenOption%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%GlobalReOpenOption%') OR  (CATEGORY LIKE '%Worklog%' AND  PARAMETER LIKE '%Include_non_operational_hours%') OR  (CATEGORY LIKE '%ApprovalRestriction%' AND  PARAMETER LIKE '%RestrictionType%') OR  (CATEGORY LIKE '%ApprovalRestriction%' AND  PARAMETER LIKE '%AllowSelfApproval%') OR  (CATEGORY LIKE '%TECHAUTOASSIGN%' AND  PARAMETER LIKE '%CONSIDER_STOPTIMER%') OR  (CATEGORY LIKE '%ApprovalAction%' AND  PARAMETER LIKE '%RequiresLogin%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%SHOW_SITE_DETAILS%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%StopTimer%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%ShowPreviousApprovals%') OR  (CATEGORY LIKE '%SSP%' AND  PARAMETER LIKE '%MERGE_INCIDENT_SERVICE%') OR  (CATEGORY LIKE '%SSP%' AND  PARAMETER LIKE '%DISABLE_DEFAULT_REQUEST_TEMPLATE%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%ShowRequesters%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%ShowSLATime%') OR  (CATEGORY LIKE '%RequestFeatures%' AND  PARAMETER LIKE '%ShowApprovalTab%') OR  (CATEGORY = 'ApprovalEmailReplyAction' AND PARAMETER = 'EnableAcknowledgeMentNotification') OR (CATEGORY = 'Worklog' AND PARAMETER = 'Include_non_operational_hours') OR (CATEGORY LIKE '%WOToPOAssociation%' AND  PARAMETER LIKE '%canRequesterViewPO%') OR  (CATEGORY LIKE '%StatusChangeReason%'AND  PARAMETER LIKE '%mandatory%') OR  (CATEGORY LIKE '%ShowSuggestionsToRequesters%' AND  PARAMETER LIKE '%CSI_Include%') OR  (CATEGORY LIKE '%ShowSuggestionsToRequesters%' AND  PARAMETER LIKE '%AutoSuggestToken%') OR  (CATEGORY LIKE '%Request_ListView%'AND  PARAMETER LIKE '%Show_Task_Count_In_Request_ListView%') OR  (CATEGORY LIKE '%Request_ListView%'AND  PARAMETER LIKE '%Show_Task_Count_Above_Request_ListView%') OR  (CATEGORY LIKE '%Request%' AND  PARAMETER LIKE '%Respondedtime_Through_Notes%') OR  (CATEGORY LIKE '%Request_CC_Notification%' AND  PARAMETER LIKE '%Include_CC_From_Email%') OR  (CATEGORY LIKE '%Request%' AND  PARAMETER LIKE '%Respondedtime_Through_WorkLog%') OR  (CATEGORY LIKE '%DYNAMICNOTIFICATIONS%' AND  PARAMETER LIKE '%ISENABLED%') OR  (CATEGORY LIKE '%DYNAMICNOTIFICATIONS%' AND  PARAMETER LIKE '%REFRESHINTERVAL%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%ON_BEHALF_OF_USERFIELD%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%SHOW_OBOUSERS%') OR  (CATEGORY LIKE '%RequestDependency%' AND  PARAMETER LIKE '%RequestCountLimit%') OR  (CATEGORY LIKE '%ProjectAssociation%'AND  PARAMETER LIKE '%ShowtoRequester%') OR  (CATEGORY LIKE '%SurveyResults%'AND  PARAMETER LIKE '%CAN_VIEW%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%EDIT_REQUEST_TYPE%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%IS_UPDATE_REASON_MANDATORY%') OR  (CATEGORY LIKE '%ShowSuggestionsToTechnicians%' AND  PARAMETER LIKE '%IsEnabled%') OR  (CATEGORY LIKE '%PriorityMatrix%' AND  PARAMETER LIKE '%TechOverride%') OR  (CATEGORY LIKE '%PortalSettings%' AND  PARAMETER LIKE '%QuickCreate%') OR  (CATEGORY LIKE '%RequesterFeatures%' AND  PARAMETER LIKE '%RequesterSearch%') OR  (CATEGORY LIKE '%ServiceCost%' AND  PARAMETER LIKE '%UserTypesToView%') OR  (CATEGORY LIKE '%Request_Move%' AND  PARAMETER LIKE '%Delete_Or_Retain%') OR  (CATEGORY LIKE '%Request_Move%' AND  PARAMETER LIKE '%Move_Status%') OR  (CATEGORY LIKE '%Request_Move%' AND  PARAMETER LIKE '%Move_Max_Limit%') OR  (CATEGORY LIKE '%Request_Move%' AND  PARAMETER LIKE '%Move_Closure_Code%')))");
		specialTableVsCriteria.put("ColumnAliases", "(TABLENAME LIKE 'WorkLog_Fields%' OR TABLENAME LIKE 'WorkOrder_%' OR TABLENAME LIKE 'ServiceReq_%' OR TABLENAME LIKE 'ServiceCatalog_Fields%'  OR TABLENAME LIKE 'Checklist_Fields%')");
		specialTableVsCriteria.put("UDF_PickListValues", "(TABLENAME LIKE 'WorkLog_Fields%' OR TABLENAME LIKE 'WorkOrder_%' OR TABLENAME LIKE 'ServiceReq_%' OR TABLENAME LIKE 'ServiceCatalog_Fields%'  OR TABLENAME LIKE 'Checklist_Fields%')");
		specialTableVsCriteria.put("NotificationContent", "( MODULE = 'Request' )");
		// The KEY column needs different quoting on each server, and GlobalPersonalize gets no
		// entry when the server is neither postgres nor mssql.
		if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
			specialTableVsCriteria.put("GlobalPersonalize", "( KEY LIKE 'request_details_%' )");
		} else if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
			specialTableVsCriteria.put("GlobalPersonalize", "( [KEY] LIKE 'request_details_%' )");
		}
		specialTableVsCriteria.put("InternalCIType", "( TYPENAME = 'Support Group' OR TYPENAME = 'Services' OR TYPENAME = 'IT Service' OR TYPENAME = 'Business Service' )");
		specialTableVsCriteria.put("CI", "( CITYPEID IN (SELECT TYPEID FROM CIType WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')))");
		specialTableVsCriteria.put("QueueDefinition", "(CIID IN (SELECT CIID FROM CI INNER JOIN CIType ON CI.CITYPEID = CIType.TYPEID  WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')))");	
		specialTableVsCriteria.put("Queue_Technician", "( Queue_Technician.QUEUEID IN ( SELECT QUEUEID FROM QueueDefinition INNER JOIN CI ON QueueDefinition.CIID = CI.CIID INNER JOIN CIType ON CI.CITYPEID = CIType.TYPEID  WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')) )");	
		specialTableVsCriteria.put("QueueEscalation", "( QueueEscalation.QUEUEID IN ( SELECT QUEUEID FROM QueueDefinition INNER JOIN CI ON QueueDefinition.CIID = CI.CIID INNER JOIN CIType ON CI.CITYPEID = CIType.TYPEID  WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')) )");	
		specialTableVsCriteria.put("ServiceDefExt", "( ServiceDefExt.GROUPID IN ( SELECT QUEUEID FROM QueueDefinition INNER JOIN CI ON QueueDefinition.CIID = CI.CIID INNER JOIN CIType ON CI.CITYPEID = CIType.TYPEID  WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')) )");	
		specialTableVsCriteria.put("BaseElement", "(CIID IN (SELECT CIID FROM CI INNER JOIN CIType ON CI.CITYPEID = CIType.TYPEID  WHERE ( OTHERMAPTO = 'groups' OR OTHERMAPTO = 'IT Service')))");
		specialTableVsCriteria.put("SDeskAttachment", "( (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WorkOrderAttachment)) OR (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM SWorkOrderAttachment)) OR " +
				" (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM TaskAttachments INNER JOIN TaskDetails ON TaskAttachments.TASKID = TaskDetails.TASKID WHERE TaskDetails.MODULE = 'general' OR TaskDetails.MODULE = 'request')) OR " +
				"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM ConversationAttachment)) OR (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WoResolutionAttachment)) OR " +
				"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM NotesAttachment))  OR (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM NotificationTemplateAttachments)) OR " +
				"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM WorkOrderToDescription))  OR (ATTACHMENTID IN ( SELECT ATTACHMENTID FROM RequestResolution)) OR " +
				"(ATTACHMENTID IN ( SELECT ATTACHMENTID FROM Notify_Attachments )) )");
		specialTableVsCriteria.put("TaskTable", "( MODULE = 'Request' )");
		specialTableVsCriteria.put("TaskEngine_Task", "( TASK_NAME = 'ScheduledRequestTemplate' )");
		specialTableVsCriteria.put("Scheduled_Task", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("Task_Input", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("Schedule", "( SCHEDULE_NAME LIKE 'ScheduledRequest%' )");
		specialTableVsCriteria.put("Periodic", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("Composite", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("ScheduleDetails", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("Calendar", "( SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME LIKE 'ScheduledRequest%') )");
		specialTableVsCriteria.put("ESMSecureAttachmentConfig", "( HELPDESKID  = "+MDHThreadLocal.getHelpdesk()+" )");
		specialTableVsCriteria.put("AttachmentAuthConfig", "( ID IN (SELECT AUTHENTICATIONID FROM SDeskAttachment WHERE HELPDESKID = "+MDHThreadLocal.getHelpdesk()+") )  OR ( ID IN (SELECT AUTHENTICATIONID FROM ESMSecureAttachmentConfig WHERE HELPDESKID = "+MDHThreadLocal.getHelpdesk()+") ) ");
		return specialTableVsCriteria;
	}

	/**
	 * Loads every INTEGER and BIGINT column per table from TableDetails and ColumnDetails, once;
	 * if the query finds nothing, the map stays empty and the next call queries again.
	 */
	protected HashMap<String, ArrayList<String>> getNumberTableCols(Connection conn) throws Exception {
		if(numberTableCols.size() > 0) {
			return numberTableCols;
		}
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try{
			pstmt = conn.prepareStatement("SELECT * FROM TableDetails td JOIN ColumnDetails cd ON td.TABLE_ID = cd.TABLE_ID WHERE cd.DATA_TYPE IN ('INTEGER','BIGINT')");
			resultSet = pstmt.executeQuery();
			while(resultSet.next()){
				String tableName = resultSet.getString("table_name"); // No I18N
				// Column names are upper-cased; table names are kept as the database returns them.
				addValueIntoMap(numberTableCols, tableName, resultSet.getString("column_name").toUpperCase());
			}
		} catch (Exception e) {
			// The exception is printed and rethrown, so the caller still sees the failure, and the
			// finally block closes the statement either way.
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(resultSet, pstmt);
		}
		return numberTableCols;
	}

	/**
	 * True when the department reference recorded for tableName is this column, or a list
	 * containing it; an unknown table gives false.
	 */
	public boolean isColumnReferringDeptTable(String tableName, String columnName){
		if(referredDeptTables.containsKey(tableName)){
			Object referredColumnObj = referredDeptTables.get(tableName);
			if((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) ||
				(referredColumnObj instanceof ArrayList && ((ArrayList)referredColumnObj).contains(columnName))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isColumnReferringDeptTable, against the site reference map.
	 */
	public boolean isColumnReferringSiteTable(String tableName, String columnName){
		if(referredSiteTables.containsKey(tableName)){
			Object referredColumnObj = referredSiteTables.get(tableName);
			if((referredColumnObj instanceof String && referredColumnObj.equals(columnName))||
				(referredColumnObj instanceof ArrayList && ((ArrayList)referredColumnObj).contains(columnName))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each entry for the table is split on "###" and its second part is compared with columnName;
	 * any exception, including an entry without "###", is printed and the method returns false.
	 */
	public boolean isReferringPortalTechIDColumn(String tableName, String columnName) throws Exception{
		try{
			List<String> refColumnList = (List) MDHSettings.getInstance().getPortalTechnicianRefTablesForInstanceBackup().get(tableName);
			if(refColumnList != null){
				for(String refcolumnNames : refColumnList){
					if(columnName.equals(refcolumnNames.split("###")[1])){
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A new list is built on each call, so callers such as removeOtherPortalDynamicTables can use
	 * it without changing later results.
	 */
	protected List<String> getDynamicTableList(){
		return new ArrayList<String>(Arrays.asList("WorkOrder_Fields","SWorkOrder_Fields","Arc_WorkOrder_Fields"
				,"WorkOrder_Multi_Fields","SWorkOrder_Multi_Fields","Arc_WorkOrder_Multi_Fields"
				,"ServiceCatalog_Fields","SServiceCatalog_Fields","Arc_ServiceCatalog_Fields"
				,"Project_Fields",
				"ProjectTemplate_Fields","SupportGroup","WorkLog_Fields","Arc_WorkLog_Fields"));
	}
	
	/**
	 * Maps each supported module name to its main table; a new map is built on each call, and its
	 * key set is the list that loadModuleSpecificTableList validates against.
	 */
	private Map<String, String> getModuleVstableName(){
		return new HashMap<String, String>(){{
			put("Request","WorkOrder");
			put("SRequest","SWorkOrder");
			put("RuleDefinition", "RuleDefinition");
			put("Lifecycle", "Lifecycle");
			put("Transition", "Transition");
			put("TaskDetails", "TaskDetails");
			put("ReqDefaultProps", "ReqDefaultProps");
			put("RuleData", "RuleData");
			put("RequestTemplate_List", "RequestTemplate_List");
			put("SLADefinition", "SLADefinition");
			put("MenuAction", "MenuAction");
			put("Checklist", "Checklist");
			put("AdminAuditHistory", "AdminAuditHistory");
			put("WFAction", "WFAction");
			put("WFRule", "WFRule");
			put("ServiceDefinition", "ServiceDefinition");
			put("ModuleChecklist", "ModuleChecklist");
			put("ResolutionTemplate", "ResolutionTemplate");
			put("ReplyTemplate", "ReplyTemplate");
			put("TaskMandatoryFields", "TaskMandatoryFields");
			put("OperationalHoursDef", "OperationalHoursDef");
			put("HolidayDefinition", "HolidayDefinition");
			put("LeaveTypeDefinition", "LeaveTypeDefinition");
			put("SiteConfigSettings", "SiteConfigSettings");
			put("ComponentDefinition", "ComponentDefinition");
			put("Questions", "Questions");
			put("CatalogResource","CatalogResource");
			put("MailServer", "MailPortDetails");
			put("Problem", "Problem");
			put("Change", "ChangeDetails");
			put("Project", "ProjectDetails");
			put("Solution", "Solution");
			put("PurchaseOrder", "PurchaseOrder");
			put("PurchaseRequest", "PurchaseRequest");
			put("Contract", "MaintenanceContract");
			put("Survey", "Survey_Main");
			put("Arc_WorkOrder", "Arc_WorkOrder");
			put("Announcement", "Announcement");
			put("ChangeTemplate","ChangeTemplate");
			put("ReleaseModule","ReleaseDetails");
		
		}};
	}

	/**
	 * Returns allowedTables as a quoted, comma-separated list for SQL, so it needs
	 * loadModuleSpecificTableList to have run first.
	 */
	protected String getMDHTables() throws Exception{
		// During an instance restore the special tables are appended to allowedTables itself, so a
		// second call appends them again.
		if("true".equals(MDHThreadLocal.getAdditionalInfo("instanceRestore"))){
			allowedTables.addAll(new ArrayList<String>(getSpecialTableVsCriteria().keySet()));
		}
		String tableNames = allowedTables.toString(); 
		// Removes the surrounding brackets of the list's toString; the replace below then gives,
		// for example, [A, B] as 'A', 'B'.
		tableNames = tableNames.substring(1,tableNames.length()-1);
		return "'"+tableNames.replaceAll(",( )*", "', '")+"'";
	} 
		
	/**
	 * Opens a UTF-8 buffered writer on filePath; the stream is opened without append, so an
	 * existing file's content is replaced whichever flag is passed, and the caller owns and must
	 * close the writer.
	 */
	protected BufferedWriter getWriterForFile(String filePath, boolean returnExistFile) throws IOException {
		File file = new File(filePath);
		if(!returnExistFile || !file.exists()) {
			file.createNewFile();
		}
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF8"));
	}

	/**
	 * Same as the two-argument version with returnExistFile false.
	 */
	protected BufferedWriter getWriterForFile(String filePath) throws IOException {
		return getWriterForFile(filePath, false);
	}
	
	/**
	 * This and the getters below return the live internal collections, so changes a caller makes
	 * are seen by every later user of this instance.
	 */
	protected Map<String, String[]> getMdhTablesVsFkDetails() {
		return mdhTablesVsFkDetails;
	}

	protected Map<String, ArrayList<String>> getTableVsCommonDataColumns() {
		return tableVsCommonDataColumns;
	}

	protected Map<String, ArrayList<String>> getMdhTableFKColDetails() {
		return mdhTableFKColDetails;
	}

	protected Map<String, String[]> getTableCommonColumnVsFkDetails() {
		return tableCommonColumnVsFkDetails;
	}

	protected ArrayList<String> getCommonTableNames() {
		return commonTableNames;
	}

	protected Map<String, String> getChildTableVsParentTableNames(){
		return childTableVsParentTableNames;
	}
}
