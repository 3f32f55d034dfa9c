package com.adventnet.servicedesk.tools;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Restores one helpdesk's exported data into this instance. Deletes and drops are limited to the
 * current helpdesk (MDHThreadLocal) wherever the code adds a criteria.
 */
public class ImportInstance extends RestoreSDBackup
{
	private ExportInstanceUtil exportInstanceUtil = null;
	private Map<String,ArrayList<String>> childVsParentRefNullableMDH = new HashMap<String,ArrayList<String>>();
    private boolean isITInstance = false;
	private static Logger log = Logger.getLogger(ImportInstance.class.getName());
   
	@Override
	protected void dropExistingDynamicTables(String dbserver, LinkedHashMap dynamicTablesHM, LinkedHashMap exitingDynamicTablesHM)
	{
		ArrayList<String> ignoreDynamicTables = new ArrayList<String>(Arrays.asList("ServiceCatalog_Fields", "SServiceCatalog_Fields", "SWorkOrder_Fields", "SWorkOrder_Multi_Fields", "WorkLog_Fields", "WorkOrder_Fields", "WorkOrder_Multi_Fields"));
		for (Object obj : exitingDynamicTablesHM.keySet())
		{
			String tableName = (String) obj;
			String moduleName = (String) exitingDynamicTablesHM.get(obj);
			// Tables that are in the backup, CMDB tables and the fixed field tables are kept. Only
			// the remaining tables are dropped.
			if (dynamicTablesHM.containsKey(tableName) || "CMDB".equalsIgnoreCase(moduleName) || ignoreDynamicTables.contains(tableName))
			{
				continue;
			}
			try
			{
				DataAccessUtil.getInstance().dropTable(tableName);
				if (tableName.startsWith("Service") || tableName.startsWith("SService"))
				{
					DataAccessUtil.getInstance().dropTable("Arc_" + tableName);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected List getTableList() throws Exception
	{
		exportInstanceUtil.loadModuleSpecificTableList(getImportModuleNames());
		String dbserverName = ConnectionUtil.getActiveDBServer();
		LinkedList<String> tableList = new LinkedList<String>();

		// When no TableDetails table exists, an empty list is returned.
		if (ConnectionUtil.dbAdapter.getTables(con).contains("tabledetails") || ConnectionUtil.dbAdapter.getTables(con).contains("TableDetails"))
		{
			Statement s = null;
			ResultSet rs = null;
			try
			{
				String sql = "";
				// Each database takes a different boolean literal. Rows come back in TABLE_ORDER,
				// which the delete loop relies on.
				if ("postgres".equals(dbserverName))
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				else if ("mssql".equals(dbserverName))
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE='true' and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				else
				{
					sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=1 and TABLE_NAME in (" + exportInstanceUtil.getMDHTables() + ") order by TABLE_ORDER";
				}
				s = con.createStatement();
				rs = s.executeQuery(sql);
				while (rs.next())
				{
					tableList.add(rs.getString(2));
				}
			}
			finally
			{
				closeTheGivenObjects(rs, s);
			}
		}
		return tableList;
	}

	@Override
	protected LinkedHashMap getDynamicTableList() throws Exception
	{
		LinkedHashMap dynamicTableVsModuleNames = new LinkedHashMap();
		Statement stmt = null;
		stmt = con.createStatement();
		// Column 2 holds the table name and column 3 the module.
		ResultSet rs = stmt.executeQuery("SELECT * FROM DynamicTables WHERE TABLENAME IN (" + exportInstanceUtil.getMDHTables() + ")");
		try
		{
			while (rs.next())
			{
				dynamicTableVsModuleNames.put(rs.getString(2), rs.getString(3));
			}
			Criteria criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), dynamicTableVsModuleNames.keySet().toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			DataAccess.delete(criteria);

			// Service and SService tables also have an Arc_ table registered, and that
			// registration is removed as well.
			for (Object obj : dynamicTableVsModuleNames.keySet())
			{
				if (((String) obj).startsWith("Service") || ((String) obj).startsWith("SService") )
				{
					criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "Arc_" + (String) obj, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
					DataAccess.delete(criteria);
				}
			}
			// DynamicTables is added to the returned map only after the deletes, so its own rows
			// are not deleted by name.
			dynamicTableVsModuleNames.put("DynamicTables",  "Asset");
		}
		catch (Exception e)
		{
	        log.log(Level.INFO, "e===" + e);
		}
		finally
		{
			closeTheGivenObjects(rs, stmt);
		}
		return dynamicTableVsModuleNames;
	}

	@Override
	protected Map<String, DataDictionary> getModuleVsDataDictionary() throws Exception
	{
		Map<String, DataDictionary> moduleVsDataDic = new HashMap<String, DataDictionary>(4);
		ArrayList<String> modules = new ArrayList<String>(4);
		modules.add("CMDB");
		modules.add("Helpdesk");
		modules.add("HelpDeskDynamic");
		modules.add("Asset");
		ArrayList<String> exportedModules = getExportedModules();
		for (String module : modules)
		{
			// Exported modules use the <module>_backup.xml file under the root dir. Other modules
			// use the current schema.
			if (exportedModules.contains(module))
			{
				moduleVsDataDic.put(module, DataDictionaryParser.getDataDictionary((new File(SDDataManager.getInstance().getRootDir() + File.separator + module + "_backup.xml")).toURI().toURL()));
			}
			else
			{
				moduleVsDataDic.put(module, SchemaBrowserUtil.getDataDictionary(module));
			}
		}
		return moduleVsDataDic;
	}

	@Override
	protected LinkedHashMap dynamicTablesList(String dbserver) throws Exception
	{
		LinkedHashMap<String,String> dynamicTableNamesVsModuleName = getExportedDynamicTableNames();

		Criteria criteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), dynamicTableNamesVsModuleName.keySet().toArray(), 8);
		criteria = criteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		DataAccess.delete(criteria);

		DataObject dObj = DataAccess.constructDataObject();
		ArrayList<String> ignoreDynamicTables = new ArrayList<String>() ;
		// In an IT instance the fixed field tables get no DynamicTables row.
		if(isITInstance){
			ignoreDynamicTables =new ArrayList<String>(Arrays.asList("ServiceCatalog_Fields", "SServiceCatalog_Fields", "SWorkOrder_Fields", "SWorkOrder_Multi_Fields", "WorkLog_Fields", "WorkOrder_Fields", "WorkOrder_Multi_Fields"));
		}
				
		for(String dynamicTableName: dynamicTableNamesVsModuleName.keySet()){
			if (ignoreDynamicTables.contains(dynamicTableName))
			{
				continue;
			}
			Row row = new Row("DynamicTables");
			row.set("TABLENAME", dynamicTableName);
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("MODULE", dynamicTableNamesVsModuleName.get(dynamicTableName));
			dObj.addRow(row);
		}
		DataAccess.add(dObj);

		criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), dynamicTableNamesVsModuleName.keySet().toArray(), 8);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		DataAccess.delete(criteria);
		
		// This is added after the rows are inserted, so DynamicTables is returned but never
		// inserted as a row.
		dynamicTableNamesVsModuleName.put("DynamicTables", "Asset");
		return dynamicTableNamesVsModuleName;
	}

	@Override
	protected void deleteTableData(String dbserver,List delTables) throws Exception
	{ 
		Statement stmt = null;
		Boolean oldAutoCommitBoolean = con.getAutoCommit();
		try {
			removeAdditionFieldFromMickeyClient();
			removeCommonEntries();
			// Each delete commits on its own. The caller's auto-commit setting is put back in
			// finally.
			con.setAutoCommit(true);
			String deleteQuery = null;
			String deleteTableName = null; 
			int size = delTables.size();   
			// Progress marks: with 200 tables the divider is 4, so one "=" is logged per 4 tables,
			// about 50 in all. Below 50 tables the divider is 0 and the 50 marks are logged after
			// the loop instead.
			int divider = size / 50;  
			stmt = con.createStatement();
			String deleteStr = "DELETE FROM ";
			Map<String, String> specialHandlingTables=exportInstanceUtil.getSpecialTableVsCriteria(); 
			ArrayList<String> ignoreTableList = new ArrayList<String>(Arrays.asList("InternalCIType","DynamicTables"));
			// Walks the table list backwards, so each table is emptied before the tables listed
			// ahead of it in TABLE_ORDER.
			for (int i = size - 1; i >= 0; i--) {
				deleteTableName = (String)delTables.get(i);
				if(divider != 0 && i % divider == 0){
					log.log(Level.INFO, "=");
				}
				// Common tables, InternalCIType and DynamicTables are kept. AttachmentAuthConfig
				// is still deleted even when it is a common table.
				if((exportInstanceUtil.getCommonTableNames().contains(deleteTableName) || ignoreTableList.contains(deleteTableName) ) && !("AttachmentAuthConfig".equalsIgnoreCase(deleteTableName)) ){
					continue;
				}
				Criteria mdhCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(deleteTableName,false);
				
				if(isITInstance && "SDeskAttachment".equalsIgnoreCase(deleteTableName)){
					UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
					uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 0));
					uquery.setUpdateColumn("AUTHENTICATIONID",null);
					ResourcesUtil.getInstance().update(uquery);
				}	
				String criteriaStr = "";
				if(mdhCriteria != null){
					criteriaStr = criteriaStr+"("+mdhCriteria.toString()+")";
				}
				if(isITInstance){
					if(childVsParentRefNullableMDH.keySet().contains(deleteTableName)){
					String nullableMDHCriteria = updateNullableMDHCriteria(deleteTableName,null);
				        if(nullableMDHCriteria!=null){
					    criteriaStr = (criteriaStr!=null && !criteriaStr.isEmpty()) ?criteriaStr+" AND "+nullableMDHCriteria:nullableMDHCriteria;
				        }
					}

				}
				String specialCriteria = specialHandlingTables.get(deleteTableName);
				// The special criteria is never applied to SDeskAttachment.
				if(!"SDeskAttachment".equalsIgnoreCase(deleteTableName)&&specialCriteria != null && !"".equalsIgnoreCase(specialCriteria)){
					criteriaStr = (criteriaStr!=null && !criteriaStr.isEmpty()) ? criteriaStr+" AND "+ specialCriteria : specialCriteria;
				}
				
				// With no criteria at all, the whole table is deleted.
				deleteQuery = deleteStr + deleteTableName + ((criteriaStr != null && !criteriaStr.isEmpty()) ? " WHERE "+criteriaStr: "");
				ArrayList<Long> usedQueryIds = null;
				ResultSet rs	=	null;
				try{
					// The referenced query ids are read before the delete, because afterwards the
					// rows holding them are gone.
					String selectQueryChildColumnName = getSelectQueryChildColumn(deleteTableName);
					if(selectQueryChildColumnName != null){
						rs = stmt.executeQuery("SELECT " + selectQueryChildColumnName + " FROM " + deleteTableName + " WHERE "+ selectQueryChildColumnName  + " IS NOT NULL AND " + mdhCriteria);
						usedQueryIds = new ArrayList<Long>(0);
						while(rs.next()){
							usedQueryIds.add(rs.getLong(selectQueryChildColumnName));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally{
					closeTheGivenObjects(rs, null);
				}
				
				try {
					if("ESMSecureAttachmentConfig".equalsIgnoreCase(deleteTableName)){
						// This must run before ESMSecureAttachmentConfig is emptied, because the
						// subquery needs its AUTHENTICATIONID values to find the rows to remove.
						stmt.executeUpdate(" DELETE FROM AttachmentAuthConfig WHERE ( ID IN ( SELECT AUTHENTICATIONID FROM ESMSecureAttachmentConfig WHERE HELPDESKID = " + MDHThreadLocal.getHelpdesk() + ") )");
					}
					stmt.executeUpdate(deleteQuery);
                    if(usedQueryIds != null && usedQueryIds.size() > 0){
                    	String usedSelectQueryIds = usedQueryIds.toString();
                    	// For ids [5, 12], toString gives "[5, 12]". The brackets are cut and the
                    	// spaces removed, giving "5,12".
                    	stmt.executeUpdate(deleteStr + "SelectQuery WHERE QUERYID in ("+ usedSelectQueryIds.substring(1, usedSelectQueryIds.length() - 1).replaceAll(",( )*", ",") +")" );
                    }
				} catch (SQLException e) {
					e.printStackTrace();
					log.log(Level.INFO, (e.getMessage() + " : " + deleteQuery + "\n"));
					restoreUtil.writeToLog("\n******************Error occurred while deletion of all the table,\n"
							+ " Note: Reinitialize, start and stop the application and perform the restore*************\n");
					throw e;
				}
			}
			if (divider == 0) {
				for(int i = 0; i < 50; i++){
					log.log(Level.INFO, "=");
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			con.setAutoCommit(oldAutoCommitBoolean);
			closeTheGivenObjects(stmt);	
		} 
	}
}
