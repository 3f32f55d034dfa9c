/*
 * Keeps the MDH table caches in MDHSettings and the sequence-name list in LongSequenceGenerator in
 * step with schema changes reported by the metadata layer. A created table only has its generated
 * primary-key sequences registered. Drops and alterations are handled only while MDHSettings
 * reports a migration in progress. An added foreign key to HelpDeskDetails(ID) marks the table as
 * direct and referred and walks its referring tables recursively. Operation types 7 and 14
 * re-check whether a referred table still points at any MDH table and cascade removals down its
 * children.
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

import java.util.List;

/**
 *  Listener class to manage tables creation/deletion/alteration for MDH
 *
 */
@SuppressWarnings("unchecked")
public class MDCListener implements MetaDataChangeListener {

	@Override
	public void metaDataChanged(MetaDataChangeEvent event) {

		try {

			String tableName = null;
			String masterTableName=null;
			TableDefinition tableDefObj = null;
			ForeignKeyDefinition fkDefObj = null;
			// Creation is handled whether or not a migration is running; the drop and alter
			// branches below both require isMigrationOperationInvoked.
			if(1 == event.getOperationType()){ // table created

				tableName = event.getObject().toString();
				tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefObj!=null) {

					addSequenceName(tableDefObj);

				}

			}else if((3 == event.getOperationType()) && (MDHSettings.getInstance().isMigrationOperationInvoked())){ // table dropped

				// For a drop the event carries a TableDefinition, whereas the creation branch
				// reads the name from the event object's toString.
				tableName = ((TableDefinition) event.getObject()).getTableName();
				// The three cache checks are independent, so a table held in several caches is
				// removed from each one.
				if(MDHSettings.getInstance().isReferredNullableMDHTable(tableName))
				{
					MDHSettings.getInstance().removeReferredNullableMDHTableFromCache(tableName);
				}
				if(MDHSettings.getInstance().isMDHTable(tableName)){

					MDHSettings.getInstance().removeReferredMDHTableFromCache(tableName);

				}
				if(MDHSettings.getInstance().isDirectMDHTable(tableName)){

					MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);

				}

			}else if(2 == event.getOperationType() && MDHSettings.getInstance().isMigrationOperationInvoked() ){ // table altered

				AlterTableQuery alterTableQuery = (AlterTableQuery) event.getObject();
				for (AlterOperation alterOperation : alterTableQuery.getAlterOperations()) {

					if(alterOperation.getOperationType() == 6){ // foreign key added

						fkDefObj = (ForeignKeyDefinition) alterOperation.getAlterObject();
						tableName = alterTableQuery.getTableName();
						tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
						// Runs before the table is cached below, so its sequences are registered
						// only when a master table is HelpDeskDetails or already counts as an MDH
						// table.
						addSequenceName(tableDefObj);

						masterTableName = fkDefObj.getMasterTableName();
						//checking the foreign key table contains reference MDH table
						if("HelpDeskDetails".equals(masterTableName) && fkDefObj.getFkRefColumns().contains("ID")){

							MDHSettings.getInstance().addDirectMDHTableToCache(tableName);
							MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
							loadReferredTables(MDHSettings.getInstance().getMDHTables(), tableName);

						}else if(MDHSettings.getInstance().getReferredMDHTables().contains(masterTableName)){

							MDHSettings.getInstance().addReferredMDHTableToCache(tableName);

						}

					}else if(alterOperation.getOperationType() == 7 || alterOperation.getOperationType() == 14){

						tableName = alterTableQuery.getTableName();
						if(MDHSettings.getInstance().getReferredMDHTables().contains(tableName))
						{
							// isReferringMDHTable also removes the table from the caches and drops
							// its sequence names when it returns false, so the cascade below
							// starts from an already-cleared table.
							if(!isReferringMDHTable(tableName))
							{
								removeReferredMDHTables(tableName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure is printed and swallowed, so the metadata change itself goes ahead and
			// the caches may be left partly updated if the loop stopped midway.
			e.printStackTrace();
		}
	}

	@Override
	public void preMetaDataChange(MetaDataPreChangeEvent arg0) {

		//nothing to do.
	}

	/**
	 * Used to add sequence name in MDH cache
	 */
	private void addSequenceName(TableDefinition tableDefObj) throws Exception{

		// Only primary-key columns are looked at; a table with no generated key column adds
		// nothing.
		List<String> pkColumnList = tableDefObj.getPrimaryKey().getColumnList();
		UniqueValueGeneration uvg = null;
		String seqname = null; 

		for (String columnName : pkColumnList) { 

			uvg = tableDefObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration();		
			if(uvg!=null){

				List<String> masterTableNames = MetaDataUtil.getMasterTableNames(tableDefObj.getTableName());
				for (String masterTable : masterTableNames) {

					// The break leaves only the master-table loop, so each generated key column
					// adds its generator name at most once per call.
					if("HelpDeskDetails".equals(masterTable) || MDHSettings.getInstance().isMDHTable(masterTable)){

						seqname = uvg.getGeneratorName(); 
						LongSequenceGenerator.seqNamesOfMDHTables.add(seqname);
						break;
					}
				}
			}
		}
	}

	/**
	 * This method will check the tables referring to the modified tables and add to cache
	 * 
	 * @param mdhtables - tables already known as MDH tables
	 * @param fkTable - checking referred tables of this fkTable
	 * @throws Exception
	 */
	private void loadReferredTables(List<String> mdhtables, String fkTable) throws Exception {

		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
		// A null or empty list of referring keys ends this branch of the walk.
		if (referringTables != null && referringTables.size() > 0) {
			for (ForeignKeyDefinition referTable : referringTables) {
				if (!mdhtables.contains(referTable.getSlaveTableName())) {
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
					// Skipping tables that are already referred or already MDH tables stops the
					// recursion from revisiting a table, which also ends cycles in the key graph.
					if(MDHSettings.getInstance().getReferredMDHTables().contains(tableObj.getTableName()) || mdhtables.contains(tableObj.getTableName()))
					{
						continue;
					}
					// The walk also stops when the child or the current parent appears in
					// getReferredPKUserTables.
					if(MDHSettings.getInstance().getReferredPKUserTables().contains(tableObj.getTableName()) || MDHSettings.getInstance().getReferredPKUserTables().contains(fkTable))
					{
						continue;
					}

					// The table is added to the referred collection before recursing, so a cycle
					// back to it is skipped by the check above.
					MDHSettings.getInstance().getReferredMDHTables().add(tableObj.getTableName());
					addSequenceName(tableObj);
					loadReferredTables(mdhtables, tableObj.getTableName());
				}
			}
		}
	}

	/**
	 * used to remove sequence name from MDH cache
	 */
	private void removeSequenceName(TableDefinition tableDefObj) throws Exception{

		UniqueValueGeneration uvg = null; 

		for (String columnName : tableDefObj.getPrimaryKey().getColumnList()) { 

			uvg = tableDefObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration();		
			if(uvg!=null){
				// Generator names are removed for every generated key column, without the
				// master-table check that addSequenceName applies.
				LongSequenceGenerator.seqNamesOfMDHTables.remove(uvg.getGeneratorName());
			}
		}
	}

	/**
	 * This method will remove the tables referring to the modified tables from cache if it is not cross linking other mdh tables
	 * 
	 * @param tableName - removing referred tables of this tableName
	 * @throws Exception
	 */
	private void removeReferredMDHTables(String tableName) throws Exception
	{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		if (referringTables != null && referringTables.size() > 0) 
		{
			String childTableName=null;
			for (ForeignKeyDefinition referTable : referringTables) 
			{
				childTableName = referTable.getSlaveTableName();
				// The child is only cascaded if it is still referred and, after re-checking,
				// points at no MDH table. Example: A is referred through a key to HelpDeskDetails
				// and B refers only to A. Once A's key goes, A is cleared, so B fails the check
				// and is cleared next.
				if(MDHSettings.getInstance().getReferredMDHTables().contains(childTableName) && !isReferringMDHTable(childTableName))
				{
					removeReferredMDHTables(childTableName);
				}
			}
		}
	}

	/**
	 * This method will check if the tables referring any mdh tables
	 * 
	 * @param tableName
	 * @return true if the table refers HelpDeskDetails or a referred MDH table
	 * @throws Exception
	 */
	private boolean isReferringMDHTable(String tableName) throws Exception
	{
		Boolean isreferringMDHTable=false;
		List<String> masterTableNames = MetaDataUtil.getMasterTableNames(tableName);
		if(masterTableNames!=null && masterTableNames.size()>0)
		{
			// The loop does not stop at the first match; the result is true if any master is
			// HelpDeskDetails or a referred table.
			for (String masterTableName : masterTableNames) {

				if("HelpDeskDetails".equals(masterTableName)){
					isreferringMDHTable=true;
				}
				else if(MDHSettings.getInstance().getReferredMDHTables().contains(masterTableName))
				{
					isreferringMDHTable=true;
				}
			}
		}
		// This method also mutates the caches, so calling it only to test a table also clears that
		// table when it no longer refers to an MDH table.
		if(!isreferringMDHTable)
		{
			MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);
			MDHSettings.getInstance().removeReferredMDHTableFromCache(tableName);
			removeSequenceName(MetaDataUtil.getTableDefinitionByName(tableName));
		}
		return isreferringMDHTable;
	}

}
