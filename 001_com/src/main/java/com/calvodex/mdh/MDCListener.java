/*
 * Keeps in-memory records of which tables hang off HelpDeskDetails through foreign keys up to date
 * as table metadata changes, and tells the other load-balanced app servers about each change.
 * metaDataChanged reads the event's operation type and passes table and foreign-key definitions to
 * the add, load and remove helpers. Those helpers share two pieces of state: the caches on the
 * MDHSettings singleton, and the static LongSequenceGenerator.seqNamesOfMDHTables list of
 * generator names. After the caches are updated, a background thread records the change in
 * LoadbalancerMetaDataCacheSync and notifies the other servers.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MDCListener implements MetaDataChangeListener {

	@Override
	public void metaDataChanged(MetaDataChangeEvent changeEvent) {
		try {
			String tableName=null;	
			ForeignKeyDefinition fkDefObj=null;
			// Sequence names are registered before the foreign keys are classified, so generator
			// names are recorded for tables whose masters were already tracked.
			if(1==changeEvent.getOperationType()) 
			{			
				tableName=changeEvent.getObject().toString();		
				TableDefinition tableDefObj=MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefObj != null) {								
					addSequenceName(tableDefObj);
				}			
				if(tableDefObj.getForeignKeyList()!=null) {
					for(Object foreignKeyDefinitionObj:tableDefObj.getForeignKeyList()) {				
						addToMDHTableList(tableName, (ForeignKeyDefinition) foreignKeyDefinitionObj, 1);
					}
				}
			}
			else if(3==changeEvent.getOperationType())
			{
				// Removes the table from each of the three caches it belongs to; a table may sit
				// in several of them at once.
				tableName=((TableDefinition)changeEvent.getObject()).getTableName();	
				if(MDHSettings.getInstance().isReferredNullableMDHTable(tableName))
				{
					MDHSettings.getInstance().removeReferredNullableMDHTableFromCache(tableName);
				}
				if(MDHSettings.getInstance().isMDHTable(tableName)) 
				{
					MDHSettings.getInstance().removeReferredMDHTableFromCache(tableName);				
				}
				if(MDHSettings.getInstance().isDirectMDHTable(tableName)) 
				{
					MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);
				}
			}
			else if(2==changeEvent.getOperationType())
			{
				AlterTableQuery alterTableQuery = (AlterTableQuery) changeEvent.getObject();
				tableName = alterTableQuery.getTableName();
				// A single alter query can hold several operations; each is handled on its own in
				// the order given.
				for (AlterOperation alterOperation : alterTableQuery.getAlterOperations()) {				
					if(6==alterOperation.getOperationType())
					{
						// For type 6 the alter object is the new ForeignKeyDefinition, and the
						// table's current definition is re-read to pick up sequence names.
						fkDefObj = (ForeignKeyDefinition)alterOperation.getAlterObject();
						addSequenceName(MetaDataUtil.getTableDefinitionByName(tableName));
						addToMDHTableList(tableName, fkDefObj, 2);
					}
					else if(7==alterOperation.getOperationType() || 14==alterOperation.getOperationType())
					{	
						// Only a tracked table that no longer has a HelpDeskDetails or tracked
						// master is pruned. isReferringMDHTable already drops that table from the
						// caches, and removeReferredMDHTables then walks its child tables.
						if(MDHSettings.getInstance().getReferredMDHTables().contains(tableName) && !isReferringMDHTable(tableName)) {
							removeReferredMDHTables(tableName);
						}
					}
					else if(9==alterOperation.getOperationType())
					{
						addSequenceName(MetaDataUtil.getTableDefinitionByName(tableName));
					}	
				}
			}
			// Cross-server sync is skipped while a migration is running or when the load balancer
			// is off.
			if(!MDHSettings.getInstance().isMigrationOperationInvoked() && AELoadbalancerUtil.getInstance().isEnabled()) {
				String name = null;
				TableDefinition tableObj = null;
				if(1==changeEvent.getOperationType()) {
					name = changeEvent.getObject().toString();
					tableObj = MetaDataUtil.getTableDefinitionByName(tableName);

				} else if(3==changeEvent.getOperationType()) {
					tableObj = ((TableDefinition)changeEvent.getObject());
					name = tableObj.getTableName();
				}
				else if(2==changeEvent.getOperationType()) {
					AlterTableQuery alterTableQuery = (AlterTableQuery) changeEvent.getObject();
					name = alterTableQuery.getTableName();
				} 
				String moduleName = null;
				if((MDHSettings.getInstance().isHelpDeskCreationInProcess() || MDHSettings.getInstance().isHelpDeskDeletionInProcess()) && tableObj != null) {
					moduleName = tableObj.getDescription();

				}
				// When the thread-local Helpdesk_Creation_In_Progress flag is TRUE, no sync entry
				// is written; a null name also skips it.
				if(name != null && !Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("Helpdesk_Creation_In_Progress"))) {
					int operation = changeEvent.getOperationType();
					moduleName = MetaDataUtil.getModuleNameOfTable(name);
					addMemorySyncEntryToAllOtherSecondaries(name,operation,moduleName);
				}
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sorts a table by one of its foreign keys. A key to HelpDeskDetails that includes its ID
	 * column, on a table that is not a core table, makes the table both direct and referred. A key
	 * to a table already referred makes it referred only. For example, T referencing
	 * HelpDeskDetails(ID) becomes direct, and U referencing T becomes referred. In both cases the
	 * tables that refer to it are then loaded; the multi-portal reload for LB runs only when
	 * operation is 1.
	 */
	private void addToMDHTableList(String tableName,ForeignKeyDefinition fkDefObj, int operation) throws Exception
	{
		String masterTableName = fkDefObj.getMasterTableName();
		if("HelpDeskDetails".equals(masterTableName) && fkDefObj.getFkRefColumns().contains("ID") && !MDHSettings.getInstance().isHelpDeskCoreTable(tableName)) 
		{				
			MDHSettings.getInstance().addDirectMDHTableToCache(tableName);
			MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
			loadReferredTables(MDHSettings.getInstance().getMDHTables(),tableName);
			if(AELoadbalancerUtil.getInstance().isLBSetup() && 1 == operation) {
				MDHSettings.getInstance().reloadMultiPortalTablesForLB();
			}
		}
		else if(MDHSettings.getInstance().getReferredMDHTables().contains(masterTableName))
		{
			MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
			loadReferredTables(MDHSettings.getInstance().getMDHTables(),tableName);
			if(AELoadbalancerUtil.getInstance().isLBSetup() && 1 == operation) {
				MDHSettings.getInstance().reloadMultiPortalTablesForLB();
			}
		}		
	}
	@Override
	public void preMetaDataChange(MetaDataPreChangeEvent changeEvent) {



	}
	/**
	 * For each primary-key column with unique value generation, records the generator name if any
	 * master table is HelpDeskDetails or an MDH table. The break stops scanning masters after the
	 * first match, and the contains check keeps the list free of duplicates.
	 */
	private void addSequenceName(TableDefinition tableDefObj) throws Exception
	{
		List<String> pkColumnList=tableDefObj.getPrimaryKey().getColumnList();
		UniqueValueGeneration uvg = null;
		String seqname = null;
		for(String columnName:pkColumnList) {
			uvg=tableDefObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration();
			if(uvg!=null) {			
				List<String> masterTableNames=MetaDataUtil.getMasterTableNames(tableDefObj.getTableName());
				for(String masterTable:masterTableNames) {
					if("HelpDeskDetails".equals(masterTable) || MDHSettings.getInstance().isMDHTable(masterTable)) {
						seqname = uvg.getGeneratorName();
						if(!LongSequenceGenerator.seqNamesOfMDHTables.contains(seqname)) {
							LongSequenceGenerator.seqNamesOfMDHTables.add(seqname);
						}
						break;
					}
				}
			}
		}		
	}
	/**
	 * Walks depth-first over the slave tables whose foreign keys point at fkTable. Each new slave
	 * is added straight into the list returned by getReferredMDHTables, its sequence names are
	 * registered, and the walk recurses into it. Because the table is added before the recursion,
	 * a foreign-key cycle ends when it reaches a table that is already referred. The walk stops
	 * early for non-MDH tables, and no slave is added when fkTable or the slave is a referred PK
	 * user table.
	 */
	private void loadReferredTables(List<String> mdhtables,String fkTable) throws Exception
	{
		if (MDHSettings.getInstance().getNonMDHTables().contains(fkTable)) {
			return;
		}
		TableDefinition tableObj= null;
		List<ForeignKeyDefinition> referringTables=MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
		if(referringTables!=null && referringTables.size()>0) { 
			for(ForeignKeyDefinition referTable:referringTables) {	
				if(!mdhtables.contains(referTable.getSlaveTableName())) 
				{
					tableObj=MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
					if(!MDHSettings.getInstance().getReferredMDHTables().contains(tableObj.getTableName()) && !mdhtables.contains(tableObj.getTableName()) && !MDHSettings.getInstance().getReferredPKUserTables().contains(tableObj.getTableName()) && !MDHSettings.getInstance().getReferredPKUserTables().contains(fkTable))
					{				
						MDHSettings.getInstance().getReferredMDHTables().add(tableObj.getTableName());
						addSequenceName(tableObj);
						loadReferredTables(mdhtables,tableObj.getTableName());
					}
				}
			}
		}
	}
	/**
	 * Drops the generator names of every generated primary-key column without checking master
	 * tables, the reverse of addSequenceName.
	 */
	private void removeSequenceName(TableDefinition tableDefObj) throws Exception
	{
		UniqueValueGeneration uvg = null;
		for(String columnName:tableDefObj.getPrimaryKey().getColumnList()) {
			uvg=tableDefObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration();
			if(uvg!=null) {
				LongSequenceGenerator.seqNamesOfMDHTables.remove(uvg.getGeneratorName());					
			}
		}
	}
	/**
	 * Visits the child tables of tableName. A child is pruned and recursed into only when it is
	 * still referred and has lost every HelpDeskDetails or referred master. A child that still has
	 * another tracked master is kept, and its descendants are not visited.
	 */
	private void removeReferredMDHTables(String tableName) throws Exception
	{		
		List<ForeignKeyDefinition> referringTables=MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		if(referringTables!=null && referringTables.size()>0) { 
			String childTableName=null;
			for(ForeignKeyDefinition referTable:referringTables) {	
				childTableName=referTable.getSlaveTableName();
				if(MDHSettings.getInstance().getReferredMDHTables().contains(childTableName) && !isReferringMDHTable(childTableName)) {
					removeReferredMDHTables(childTableName);
				}
			}
		}
	}
	/**
	 * Not a pure check: when no master qualifies, the table is removed from the direct and
	 * referred caches and its sequence names are dropped before false is returned. The loop goes
	 * on after a match, but the result is the same.
	 */
	private boolean isReferringMDHTable(String tableName) throws Exception
	{
		Boolean isreferringMDHTable=Boolean.FALSE;
		List<String> masterTableNames=MetaDataUtil.getMasterTableNames(tableName);
		if(masterTableNames!=null && masterTableNames.size()>0) {
			for(String masterTableName: masterTableNames) {
				if("HelpDeskDetails".equals(masterTableName) || MDHSettings.getInstance().getReferredMDHTables().contains(masterTableName)) {
					isreferringMDHTable=Boolean.TRUE;
				}
			}
		}
		if(!isreferringMDHTable) {
			MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);
			MDHSettings.getInstance().removeReferredMDHTableFromCache(tableName);
			removeSequenceName(MetaDataUtil.getTableDefinitionByName(tableName));
		}
		return isreferringMDHTable;
	}
	
	/**
	 * Runs on a new thread so the listener returns without waiting for database writes or network
	 * calls; errors are only printed.
	 */
	private void addMemorySyncEntryToAllOtherSecondaries(String tableName, int operation, String moduleName) {
		new Thread(() -> {
			try {
				SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("LoadbalancerMetaDataCacheSync"));
				Criteria ci= new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSync", "TABLE_NAME"), tableName, 0);
				sqImpl.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "ID"));
				sqImpl.setCriteria(ci);
				// Keeps one sync row per table name: an existing row is updated in place,
				// otherwise a new one is inserted.
				DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
				Row syncRow = dobj.getRow("LoadbalancerMetaDataCacheSync");
				long cacheSyncId;
				if (syncRow == null) {
					Row row = new Row("LoadbalancerMetaDataCacheSync");
					row.set("MODIFIED_TIME",System.currentTimeMillis());
					row.set("TABLE_NAME",tableName);
					row.set("MODULE_NAME",moduleName);
					row.set("OPERATION",operation);
					DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
					dataObj.addRow(row);
					dataObj = DataAccessUtil.getInstance().add(dataObj);
					// The generated ID is read back from the DataObject that add returns.
					cacheSyncId = dataObj.getFirstRow("LoadbalancerMetaDataCacheSync").getLong("ID");
				} else {
					cacheSyncId = syncRow.getLong("ID");
					Criteria syncCrit = new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSync", "ID"),cacheSyncId, 0);
					UpdateQuery updateQuery = new UpdateQueryImpl("LoadbalancerMetaDataCacheSync");
					updateQuery.setCriteria(syncCrit);
					updateQuery.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
					updateQuery.setUpdateColumn("TABLE_NAME", tableName);
					updateQuery.setUpdateColumn("OPERATION", operation);
					updateQuery.setUpdateColumn("MODULE_NAME", moduleName);
					DataAccessUtil.getInstance().update(updateQuery);
				}

				// Every other server gets a mapping row with IS_SYNCED false, including
				// disconnected ones; only servers not in DISCONNECTED status are notified now,
				// with the new mapping ID as the id parameter.
				DataObject dObject = AELoadbalancerUtil.getInstance().getAllOtherServersDO();
				if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
					Row rowObj = null;
					Long serverID = null;
					Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						serverID = rowObj.getLong("ID");
						Row mappingRow = new Row("LoadbalancerMetaDataCacheSyncMapping");
						mappingRow.set("APPSERVER_ID",serverID);
						mappingRow.set("CACHE_SYNC_ID",cacheSyncId);
						mappingRow.set("IS_SYNCED",false);
						DataObject insertObject = DataAccessUtil.getInstance().constructDataObject();
						insertObject.addRow(mappingRow);
						DataObject addedDataObject = DataAccessUtil.getInstance().add(insertObject);
						JSONObject paramObject = new JSONObject();
						paramObject.put("id",(Object) addedDataObject.getFirstValue("LoadbalancerMetaDataCacheSyncMapping","ID"));	
						if(!("DISCONNECTED".equals(AELoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"))))) {
							AELoadbalancerUtil.getInstance().notifyToOtherAppServer("sync_file_metadata_changes", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), paramObject, null, false, null, serverID);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}).start();
	}
}
