/*
 * Migration handler that lets name columns move into a database whose collation may treat as equal
 * names that the source keeps apart. validatehandleColTablesProp turns the handleColTables
 * property into processTables. For each listed table, postInvokeForCreateTable widens the
 * destination name column if needed, and preInvokeForInsert stores every name as "id,name" so
 * inserts cannot collide. After copying, the static handleCollationDuplicates strips the prefixes,
 * merges rows that then clash, and restores the column width and unique index. The steps share
 * state only through the static maps, so they must run in that order: validate, create, insert,
 * cleanup.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.handler.AbstractDBMigrationHandler;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollationDBMigrationHandler extends AbstractDBMigrationHandler {
	private static final Logger LOGGER = Logger.getLogger(CollationDBMigrationHandler.class.getName());
	/**
	 * Opened lazily on the first postInvokeForCreateTable call and reused for each later table.
	 * The source connection is read for current lengths, and the destination connection receives
	 * the ALTER.
	 */
	private Connection srcCon = null;
	private Connection destCon = null;
	
	// Below HashMaps are to represent records of collation duplicated keys in different tables corresponding to table name  
	public static HashMap<String, Boolean> isColumnAltered = new HashMap<String, Boolean>();
	/**
	 * The keys are also the only table names validatehandleColTablesProp accepts. Each value is
	 * the name column that gets the id prefix and whose unique index is rebuilt.
	 */
	public static HashMap<String, String> tableVsAlterColMap = new HashMap<String, String>()  {{
				put("SoftwareList", "SOFTWARENAME");
				put("SoftwareManufacturer", "NAME");
				}};
	/**
	 * Primary key column whose value becomes the prefix; its digit count is added to the widened
	 * column size.
	 */
	public static HashMap<String, String> tableVsPrimaryColMap = new HashMap<String, String>() {{
				put("SoftwareList", "SOFTWAREID");
				put("SoftwareManufacturer", "SWMANUFACTURERID");
				}};
	/**
	 * Filled by updateduplicates with the prefixed values ("id,name") whose prefix could not be
	 * stripped because of a unique-key clash.
	 */
	public static HashMap<String, ArrayList<String>> collationDuplicates = new HashMap<String, ArrayList<String>>();
	/**
	 * Defined column length from before widening, used to shrink the column back.
	 */
	public static HashMap<String, Integer> tableVsThresholdMap = new HashMap<String, Integer>();
	public static ArrayList<String> processTables = new ArrayList<String>(); //correct duplicates only for these tables

	public static final String COLLATE_ISSUE_PROPERTY = "handleColTables";
	/**
	 * Tables that reference a processed table's primary column, plus that table itself; consulted
	 * by getIgnoreSanity and accumulated across calls.
	 */
	public static List<String> ignoreSanity = new ArrayList<>();
	/**
	 * Set to false when the metadata lookup fails, which makes getIgnoreSanity use
	 * DEFAULT_COLLATION_IGNORE_TABLES; nothing shown sets it back to true.
	 */
	public static boolean canUseignoreSanity=true;
	public static final List<String> DEFAULT_COLLATION_IGNORE_TABLES = Arrays.asList(
			"AgreementProducts", "CALUsageInfo", "ComponentDefinitionSoftware", "DowngradeLicenses", "HotFixSoftwareInfo",
			"MeteringConfigToSWMapping", "Question_Software_Options", "ReconciledSW", "SoftwareAttachment", "SoftwareInfo",
			"SoftwareImages", "SuiteScanRule", "SuiteSoftwares", "SwAuditHistory", "SWComplianceDetails",
			"SWComplianceBySite", "SWMeter", "SWMeterHistory", "CompliancePendingList", "UpgradeLicenses",
			"SoftwareList", "SoftwareLicenseTypes", "LicenseAgreement", "SoftwareManufacturer");
	
	public CollationDBMigrationHandler() throws Exception {
		
	}
	
	/**
	 * Every table reaches the hooks; the filtering by processTables happens inside each hook.
	 */
	public boolean processTable(String tableName){
		return true;
	}
	
	public void preInvokeForCreateTable(String tableName) throws Exception{
		
	}
	
	public void preInvokeForFetchdata(SelectQuery sQuery) throws Exception{
		
	}
	
	@Override
	public List<String> getSelectColumns(SelectQuery sQuery) throws Exception{
		return super.getSelectColumns(sQuery);		
	}
	
	public Row preInvokeForInsert(Row row) throws Exception{
		// Prefixing the primary key makes each value distinct even where the destination collation
		// treats names as equal: id 17 with name "Acme" is stored as "17,Acme". updateduplicates
		// later removes the prefix. This relies on postInvokeForCreateTable having widened the
		// column first.
		if(processTables.contains(row.getTableName())){
			//handle softwarename case sensitive duplicates
			row.set(tableVsAlterColMap.get(row.getTableName()), String.valueOf(row.get(tableVsPrimaryColMap.get(row.getTableName())))+","+String.valueOf(row.get(tableVsAlterColMap.get(row.getTableName()))));
		}
			
		return row;
	}
	
	public void postInvokeForCreateTable(String tableName) throws Exception {
		try
		{
			// Fetched once here and kept in the fields for the remaining tables.
			if(srcCon == null)
			{
			srcCon = DBMigrationUtil.getSrcConnection();
			}
			if(destCon == null)
			{
			destCon = DBMigrationUtil.getDestConnection();
			}
			if(processTables.contains(tableName)){
				String alterColName = tableVsAlterColMap.get(tableName);
				String primaryColName = tableVsPrimaryColMap.get(tableName);
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				td.getForeignKeyList();
				ColumnDefinition cd = td.getColumnDefinitionByName(alterColName);
				// The defined size is stored so handleCollationDuplicates can shrink the column
				// back to it.
				int threshold = cd.getMaxLength();
				tableVsThresholdMap.put(tableName, threshold);
				LOGGER.log(java.util.logging.Level.INFO, "Defined Max length of column {0} is {1}", new Object[]{alterColName,threshold});
				// The required width is the longest source name, plus one for the comma, plus the
				// digit count of the largest id. A longest name of 250 and a largest id of 123456
				// give 250+1+6 = 257, which exceeds a defined 250 and triggers the ALTER.
				int maxlength = getMaxLength(srcCon, tableName, alterColName, true);
				maxlength = maxlength+1; //comma between id and name
				maxlength += getMaxLength(srcCon, tableName, primaryColName, false);
				
				if(maxlength > threshold){
					String query = "ALTER TABLE "+ tableName +" ALTER COLUMN "+ alterColName +" NVARCHAR("+maxlength+");";
					executeUpdateQuery(destCon, query);
					// Recorded in both branches so the cleanup step knows whether to drop the
					// index and shrink the column.
					isColumnAltered.put(tableName, true);
					LOGGER.log(java.util.logging.Level.INFO, "{0} Column can max size is altered to {1}", new Object[]{tableName,maxlength});
				}else{
					isColumnAltered.put(tableName, false);
					LOGGER.log(java.util.logging.Level.INFO, "{0} Column size need not to be altered", tableName);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception in post invocation of create table for table ", tableName);
			throw e;
		}
		
	}
	
	/**
	 * For each table in processTables, in order, this records the referencing tables for sanity
	 * skipping, strips the id prefixes while collecting clashes, and merges each clash into its
	 * surviving row. If the column was widened, it then rebuilds the unique index around an ALTER
	 * back to the stored width. The index is dropped first because the column it covers is
	 * altered. The shrink comes after merging has deleted or renamed the prefixed rows it could
	 * match.
	 */
	public static void handleCollationDuplicates() throws Exception{
		Connection destConnection = null;
		try{
		destConnection = DBMigrationUtil.getDestConnection();
		for(String tableName : processTables){
			// Reads source metadata; if this lookup fails, getIgnoreSanity falls back to the
			// default list instead of failing the cleanup.
			addSanityIgnoreTables(tableName, tableVsPrimaryColMap.get(tableName),DBMigrationUtil.getSrcConnection());
			updateduplicates(tableName, destConnection);
			if("SoftwareList".equalsIgnoreCase(tableName)){
				removeDuplicatesInSw(destConnection);
				if(isColumnAltered.get(tableName)){
					String query = "DROP INDEX SoftwareList_UK ON SoftwareList";
					executeUpdateQuery(destConnection, query);
					query = "ALTER TABLE SOFTWARELIST ALTER COLUMN SOFTWARENAME NVARCHAR("+String.valueOf(tableVsThresholdMap.get("SoftwareList"))+");";
					executeUpdateQuery(destConnection, query);
					query = "CREATE UNIQUE INDEX SoftwareList_UK ON SoftwareList (SOFTWARENAME, HELPDESKID)";
					executeUpdateQuery(destConnection, query);
				}
			}
			else if("SoftwareManufacturer".equalsIgnoreCase(tableName)){
				removeDuplicatesInSwManufacturer(destConnection);
				if(isColumnAltered.get(tableName)){
					String query = "DROP INDEX SOFTWAREMANUFACTURER_UK1 ON SOFTWAREMANUFACTURER";
					executeUpdateQuery(destConnection, query);
					query = "ALTER TABLE SOFTWAREMANUFACTURER ALTER COLUMN NAME NVARCHAR("+String.valueOf(tableVsThresholdMap.get("SoftwareManufacturer"))+");";
					executeUpdateQuery(destConnection, query);
					query = "CREATE UNIQUE INDEX SOFTWAREMANUFACTURER_UK1 ON SOFTWAREMANUFACTURER (NAME)";
					executeUpdateQuery(destConnection, query);
				}
			}
		}
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception while handling CollationDuplicates ", e);
			throw e;
		}finally{
			// Only the destination connection opened in this method is closed here.
			if(destConnection != null){
				destConnection.close();
			}
		}
	}
	
	/**
	 * Reads the comma-separated handleColTables system property, which must be set. Names match
	 * the map keys ignoring case and surrounding spaces, and the canonical key is stored, so "
	 * softwarelist" adds "SoftwareList". The first unknown name returns false, but names before it
	 * stay in processTables. A name given twice is added twice.
	 */
	public static boolean validatehandleColTablesProp(){
		//valid table names for now: "SoftwareList", "SoftwareManufacturer"       
		String[] tables = System.getProperty(COLLATE_ISSUE_PROPERTY).split(",");
		for(String table : tables){
			boolean isvalid = false;
			String validTableName = null;
			for(String validtable : tableVsAlterColMap.keySet()){
				if(table.trim().equalsIgnoreCase(validtable)){
					isvalid = true;
					validTableName = validtable;
				}
			}
			if(!isvalid){
				return false;
			}
			processTables.add(validTableName);
		}
		
		return true;
	}

	/**
	 * Answers from the list built by addSanityIgnoreTables, or from
	 * DEFAULT_COLLATION_IGNORE_TABLES once that lookup has failed.
	 */
	public static boolean getIgnoreSanity(String tableName){
		if (canUseignoreSanity){
			return ignoreSanity.contains(tableName);
		} else{
			return DEFAULT_COLLATION_IGNORE_TABLES.contains(tableName);
		}
	}

	/**
	 * For a string column this returns the longest value length. Otherwise it returns the number
	 * of decimal digits of the largest value read as an int, so a largest id of 123456 yields 6.
	 * On an empty table the SQL NULL maximum reads as 0, which gives 0 for a string column and 1
	 * for a numeric one.
	 */
	public int getMaxLength(Connection con,String tableName,String columnName,boolean isColumnString) throws SQLException{
		int maxLength=-1;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.createStatement();
			if(isColumnString){
				rs = stmt.executeQuery("SELECT MAX(LENGTH("+columnName+")) AS MaxLength FROM "+tableName+";");
			}else{
				rs = stmt.executeQuery("SELECT MAX("+columnName+") AS MaxLength FROM "+tableName+";");
			}
			while (rs.next()) {
				maxLength = (isColumnString) ? rs.getInt("MaxLength") : String.valueOf(rs.getInt("MaxLength")).length();
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting the Max Length of the column {0} from table {1} in source DB",new Object[]{columnName,tableName});
			LOGGER.log(Level.SEVERE,"Exception ",e);
			throw e;
		}finally{
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
		}
		return maxLength;
	}
	
	/**
	 * Shared by the widen, index drop, shrink and index recreate steps; it logs the failing
	 * statement before rethrowing.
	 */
	public static void executeUpdateQuery(Connection con,String query) throws SQLException{
		Statement stmt = null;
		try{
			stmt = con.createStatement();
			stmt.executeUpdate(query);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while executing the query {0}", query);
			LOGGER.log(Level.SEVERE,"Exception", e);
			throw e;
		}finally{
			if (stmt!=null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Runs each statement in list order with a fresh prepared statement. Statements starting with
	 * lowercase "update" get (originalId, duplicateId), which moves references from the second id
	 * to the first. Statements starting with "delete" get only duplicateId. Callers put the delete
	 * last, so references are moved before the row is removed.
	 */
	private static void executeRemoveDuplicatesQuery(ArrayList queryList,Long originalId,Long duplicateId,Connection con) throws Exception{
		PreparedStatement preparedStatement = null;
		for (int i = 0; i < queryList.size(); i++) {
		String query = queryList.get(i).toString();
		preparedStatement = con.prepareStatement(query);
		try {
		if (query.startsWith("update")) {
			preparedStatement.setLong(1, originalId);
			preparedStatement.setLong(2, duplicateId);
		} else if (query.startsWith("delete")) {
			preparedStatement.setLong(1, duplicateId);
		}
		preparedStatement.executeUpdate();
		} finally {
			preparedStatement.close();
		}
		}
	}
	
	/**
	 * Each entry, such as "17,Acme", splits into duplicate id 17 and name "Acme"; the split is at
	 * the first comma only, so names containing commas stay whole. The row now holding that plain
	 * name survives: references in three tables move to it, and row 17 is deleted. An entry with
	 * no matching row is left unchanged.
	 */
	private static void removeDuplicatesInSwManufacturer(Connection con) throws Exception{
		String tableName = "SoftwareManufacturer";
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try{
			ArrayList swManufacturerQuery = new ArrayList();
			swManufacturerQuery.add("update softwarelicensetypes set swmanufacturerid=? where swmanufacturerid=?");
			swManufacturerQuery.add("update licenseagreement set swmanufacturerid=? where swmanufacturerid=?");
			swManufacturerQuery.add("update softwarelist set swmanufacturerid=? where swmanufacturerid=?");
			swManufacturerQuery.add("delete from softwaremanufacturer where swmanufacturerid=?");
			LOGGER.log(java.util.logging.Level.INFO, "SoftwareManufacturer Duplicates : {0}", collationDuplicates.get(tableName).size());
			printduplicates(tableName);
			for(int i=0; i< collationDuplicates.get(tableName).size();i++){
			   String entry = collationDuplicates.get(tableName).get(i).toString();
			   Long duplicateId = Long.parseLong(entry.split(",")[0]);
			   Long originalId = duplicateId;
			   String value = entry.split(",", 2)[1];
			   // The result set and statement from the previous entry are closed before the next
			   // lookup.
			   if(rs != null){
				   rs.close();
			   }
			   if(preparedStatement != null){
				   preparedStatement.close();
			   }
			   preparedStatement = con.prepareStatement("select swmanufacturerid,name from softwaremanufacturer where name=?");
			   preparedStatement.setString(1, value);
			   rs = preparedStatement.executeQuery();
			   if(rs.next()){
				   originalId = Long.parseLong(rs.getString(1));
				   executeRemoveDuplicatesQuery(swManufacturerQuery, originalId, duplicateId, con);
			   }	   
			 }
			LOGGER.log(java.util.logging.Level.INFO, "Successfully removed the SoftwareManufacturer Duplicates");
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception while removing the Duplicate entries in SoftwareManufacturer Table ", e);
			throw e;
		}
		finally{
			if(rs != null){
				rs.close();
			}
			if(preparedStatement !=null){
				preparedStatement.close();
			}
		}
	}
	
	/**
	 * Works like removeDuplicatesInSwManufacturer over the software reference columns. It matches
	 * the survivor only within the same HELPDESKID, with two nulls counting as equal, in line with
	 * the (SOFTWARENAME, HELPDESKID) unique index.
	 */
	private static void removeDuplicatesInSw(Connection con) throws Exception{
		String tableName = "SoftwareList";
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		try{
			ArrayList softwareQuery = new ArrayList();
			softwareQuery.add("update agreementproducts set softwareid=? where softwareid=?");
		   	softwareQuery.add("update calusageinfo set softwareid=? where softwareid=?");
		   	softwareQuery.add("update calusageinfo set clientsoftwareid=? where clientsoftwareid=?");
		   	softwareQuery.add("update componentdefinitionsoftware set softwareid=? where softwareid=?");
		   	softwareQuery.add("update downgradelicenses set downgradedfrom=? where downgradedfrom=?");
		   	softwareQuery.add("update downgradelicenses set downgradedto=? where downgradedto=?");
		   	softwareQuery.add("update softwareattachment set softwareid=? where softwareid=?");
		   	softwareQuery.add("update softwareinfo set softwareid=? where softwareid=?");
		   	softwareQuery.add("update suitesoftwares set suitesoftwareid=? where suitesoftwareid=?");
		   	softwareQuery.add("update suitesoftwares set softwareid=? where softwareid=?");
		   	softwareQuery.add("update swaudithistory set softwareid=? where softwareid=?");
		   	softwareQuery.add("update swmeter set softwareid=? where softwareid=?");
		   	softwareQuery.add("update swmeterhistory set softwareid=? where softwareid=?");
		   	softwareQuery.add("update upgradelicenses set upgradedfrom=? where upgradedfrom=?");
		   	softwareQuery.add("update upgradelicenses set upgradedto=? where upgradedto=?");
		   	softwareQuery.add("delete from SoftwareList where softwareid=?");
	
		   	//look up the id of the Managed software type, defaulting to 2
		   	preparedStatement = con.prepareStatement("select softwaretypeid from softwaretype where softwaretype=?");
			preparedStatement.setString(1, "Managed");
			Long defaultManagedSoftwareType = (long) 2;
			rs = preparedStatement.executeQuery();
			if(rs.next()){
			   	defaultManagedSoftwareType = Long.parseLong(rs.getString(1));
			}
		
		   LOGGER.log(java.util.logging.Level.INFO,"SoftwareList Duplicates : {0}",collationDuplicates.get(tableName).size());
		   printduplicates(tableName);
		   for(int i=0; i< collationDuplicates.get(tableName).size();i++){
			   String entry = collationDuplicates.get(tableName).get(i).toString();
			   Long duplicateId = Long.parseLong(entry.split(",")[0]);
			   Long originalId = duplicateId;
			   String value = entry.split(",", 2)[1];
			   if(rs != null){
				   rs.close();
			   }
			   if(preparedStatement != null){
				   preparedStatement.close();
			   }
			   preparedStatement = con.prepareStatement("select s.softwareid,s.softwarename,s.softwaretypeid from softwarelist s, softwarelist d where s.softwarename=? and d.softwareid=? and (s.helpdeskid=d.helpdeskid or (s.helpdeskid is null and d.helpdeskid is null))");
			   preparedStatement.setString(1, value);
			   preparedStatement.setLong(2, duplicateId);
			   rs = preparedStatement.executeQuery();
			   if(rs.next()){ //case insensitive single record to make duplcate matching records, this will ensure only 1 record in duplicate table
				   originalId = Long.parseLong(rs.getString(1));
			   	   Long swType = Long.parseLong(rs.getString(3));
			   	   // If the matched row has the Managed type, it survives and the prefixed row is
			   	   // deleted. Otherwise the ids are swapped: references move onto the prefixed
			   	   // row, the matched row is deleted, and the prefixed row then takes the plain
			   	   // name, which no longer clashes.
			   	   if(swType.equals(defaultManagedSoftwareType)){
					   executeRemoveDuplicatesQuery(softwareQuery, originalId, duplicateId, con);
				   }else{
				   		executeRemoveDuplicatesQuery(softwareQuery, duplicateId, originalId, con);
			   			PreparedStatement updateStatement = con.prepareStatement("update softwarelist set softwarename=? where softwareid=?");
						try {
						updateStatement.setString(1, value);
						updateStatement.setLong(2, duplicateId);
						updateStatement.executeUpdate();
						} finally {
							updateStatement.close();
						}
				   }
			   }	   
		}
		LOGGER.log(java.util.logging.Level.INFO, "SoftwareList Duplicates Removed Successfully");
	}
	catch(Exception e){
		LOGGER.log(java.util.logging.Level.SEVERE, "Exception while removing the Duplicate entries in SoftwareList Table ", e);
		throw e;
	}
	finally{
		if(rs != null){
			rs.close();
		}
		if(preparedStatement !=null){
			preparedStatement.close();
		}
	}
	}
	
	/**
	 * Requires updateduplicates to have stored an entry for the table; logs each prefixed value.
	 */
	public static void printduplicates(String tableName){
		for (String duplicate:collationDuplicates.get(tableName)) {
			LOGGER.log(java.util.logging.Level.INFO, duplicate);
		}
	}

	/**
	 * Reads every row in primary-key order and strips the "id," prefix from each value containing
	 * it, so "17,Acme, Inc" becomes "Acme, Inc". If an update fails with a message containing the
	 * duplicate-key text, the prefixed value is kept and listed as a clash; any other failure
	 * aborts. The list, possibly empty, replaces the table's entry in collationDuplicates.
	 */
	public static void updateduplicates(String tableName, Connection con) throws SQLException{
		ArrayList<String> duplicates = new ArrayList<String>();
		ResultSet rs = null;
		PreparedStatement preparedStatement = null;
		
		String alterColName = tableVsAlterColMap.get(tableName);
		String primaryColName = tableVsPrimaryColMap.get(tableName);
		
		try {
			String selectQuery = "select "+primaryColName+", "+alterColName+" from "+tableName+" order by " + primaryColName;  
			preparedStatement = con.prepareStatement(selectQuery);
			rs = preparedStatement.executeQuery();
			while(rs.next()) {
				Long id = Long.parseLong(rs.getString(1));
				String name = rs.getString(2);
				if(name.contains(id+",")){
					PreparedStatement updateStatement = con.prepareStatement("update " + tableName + " set " + alterColName + "=? where " + primaryColName + "=?");
					
					updateStatement.setString(1, name.split(",", 2)[1]);
					updateStatement.setLong(2, id);
					try {
					    updateStatement.executeUpdate();
		   			}
					catch(Exception e) {
						LOGGER.log(java.util.logging.Level.SEVERE, "Exception while executing update query ",e);
						if(e.getMessage().contains("The duplicate key value is (")){
							LOGGER.log(java.util.logging.Level.INFO, "Duplicate key found. {0} is added in {1} List. ",  new Object[]{name,tableName});
							duplicates.add(name);
						}else{
							throw e;
						}
					}
					finally {
						updateStatement.close();
					}
	   			}
		    }
			collationDuplicates.put(tableName, duplicates);
		}
		catch(Exception e){
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception while updating the {0} Table ",tableName);
			LOGGER.log(java.util.logging.Level.SEVERE, "Exception ",e);
			throw e;
		}
		finally{
			if(rs != null){
				rs.close();
			}
			if(preparedStatement !=null){
				preparedStatement.close();
			}
		}
	}
	/**
	 * Queries the metadata tables of the given database for every table whose foreign key column
	 * points at columnName of tableName, then adds those tables and tableName to ignoreSanity.
	 * Errors are logged rather than thrown, and they switch getIgnoreSanity to the default list.
	 */
	public static void addSanityIgnoreTables(String tableName, String columnName, Connection conn){
		Statement stmt = null;
		ResultSet result = null;
		String query = "SELECT DISTINCT td.TABLE_NAME FROM TABLEDETAILS td INNER JOIN COLUMNDETAILS cd ON td.TABLE_ID=cd.TABLE_ID INNER JOIN FKCOLUMNDEFINITION fd ON fd.FK_LOCAL_COL_ID=cd.COLUMN_ID WHERE fd.FK_REF_COL_ID = (SELECT cd.COLUMN_ID FROM TABLEDETAILS td INNER JOIN COLUMNDETAILS cd ON td.TABLE_ID=cd.TABLE_ID WHERE td.TABLE_NAME='"+tableName+"' and cd.COLUMN_NAME='"+columnName+"');";
		try{
			stmt = conn.createStatement();
			result = stmt.executeQuery(query);
			while(result.next()) {
				ignoreSanity.add(result.getString("TABLE_NAME"));
			}
			ignoreSanity.add(tableName); //add the requested table in the list
			LOGGER.log(java.util.logging.Level.INFO, "Successfully added the ignoreTables in addSanityIgnoreTables for table : {0}", new Object[]{tableName});
		}catch(Exception e){
			LOGGER.log(java.util.logging.Level.WARNING, "Exception while adding addSanityIgnoreTables : " ,e);
			canUseignoreSanity = false; //fall back to DEFAULT_COLLATION_IGNORE_TABLES
		}finally {
			try {
				if(result != null) 							{result.close();}
		    	if(stmt != null) 								{stmt.close();}
			}catch (Exception ex){
				LOGGER.log(Level.SEVERE, "Exception occurred while closing resources #### "+ex);
			}
		}
		
		return;
	}
}
