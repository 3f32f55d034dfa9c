package com.adventnet.servicedesk.tools;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports an exported instance into the current helpdesk. oldVsNewCommonData maps a table name to
 * a map of old ID strings to new ID strings. newVsOldDynamicTables maps a dynamic table's new name
 * to its exported name.
 */
public class ImportInstance extends RestoreSDBackup {

	private ExportInstanceUtil exportInstanceUtil = null;
	private Map<String, Object> oldVsNewCommonData = new HashMap<>();
	private HashMap<String, String> newVsOldDynamicTables = new HashMap<>();
	private boolean isITInstance = false;
	private Long maxWorkorderId = 0L;
	private static Logger log = Logger.getLogger(ImportInstance.class.getName());

	/**
	 * Sets the sequence generator's current batch end for the table's identifier column
	 * to the maximum value present in the table.
	 */
	private void updateSeqGenState(String table) throws Exception {
		TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(table);
		String columName = getIdentifierColumn(table);
		if (columName != null) { 
		String seqName = tDef.getColumnDefinitionByName(columName).UVGName();
		// A column without a UVG name has no sequence to update.
		if(seqName == null){
			return;
		}
		String seqTable, criteria = "";

		// IT instances keep sequence rows in SeqGenState without a helpdesk filter. Otherwise
		// SDSeqGenState rows are scoped to the current thread's helpdesk.
		if (isITInstance) {
			seqTable = "SeqGenState";
		} else {
			seqTable = "SDSeqGenState";
			criteria = " AND HELPDESKID = "+MDHThreadLocal.getHelpdesk();
		}

		ResultSet rs = null;
		Statement stmt = null;
		Connection con = null;
			try {
				con = RelationalAPI.getInstance().getConnection();
				stmt = con.createStatement();
				String query = "SELECT * FROM "+seqTable+" WHERE SEQNAME = '"+seqName+"'"+criteria;
				rs = stmt.executeQuery(query);
				Boolean seqRowExists = false;
				while(rs.next()){
					seqRowExists = true;
				}
				closeTheGivenObjects(rs);
				query = "SELECT MAX("+columName+") AS MAX FROM "+table;
				// Limits MAX to the current helpdesk's rows. getLong returns 0 for SQL NULL, so an
				// empty table yields 0, not null.
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);
				rs = stmt.executeQuery(query);
				Long maxPKColumnValue=null;
				while(rs.next()){
					maxPKColumnValue = rs.getLong("max");
				}
				// A maximum of 1, or one outside the helpdesk's allowed range, leaves the sequence
				// state untouched.
				if(maxPKColumnValue==null || maxPKColumnValue == 1 || (!MDHSettings.getInstance().isInAllowedRange(maxPKColumnValue))){
					return;
				}
				// Side effect: the WorkOrder maximum is remembered in maxWorkorderId.
				if("WorkOrder".equalsIgnoreCase(table)){
					maxWorkorderId = maxPKColumnValue;
				}
				if (seqRowExists) {
					// The subquery recomputes MAX with the same helpdesk criteria, so it writes
					// the value read above into the existing row.
					PreparedStatement ps = con.prepareStatement("UPDATE "+seqTable+" SET CURRENTBATCHEND = (("+MDHSettings.getInstance().updateHelpdeskCriteriaForReport("SELECT MAX("+columName+") FROM "+table)+")) WHERE SEQNAME = '"+seqName+"'"+criteria);
					ps.executeUpdate();
				} else {
					DataObject dObj = DataAccess.constructDataObject();
					Row r = new Row(seqTable);
					r.set("CURRENTBATCHEND", maxPKColumnValue);
					r.set("SEQNAME", seqName);
					if (!"SeqGenState".equals(seqTable)) {
						r.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
					}
					dObj.addRow(r);
					DataAccess.add(dObj);
				}
				
			} catch (Exception e) {
				// Failures are only printed, and the caller carries on with the sequence state
				// unchanged.
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(rs, stmt, con);
			}
		} else {
			log.log(Level.INFO, "No UVG found for table "+table);
		}
	}

	private String getExportedFileForTable(String table,  String path, String fileExt){
		if(newVsOldDynamicTables!=null){
			String oldTableName = newVsOldDynamicTables.get(table);
			if(oldTableName!=null){
				// Dynamic tables are read from the file named after their exported name. Example:
				// path "/bk", table "T2" exported as "T1" and fileExt ".xml" give "/bk/t1.xml".
				return path+File.separator+oldTableName.toLowerCase()+fileExt;
			}
		}
		return path+File.separator+table.toLowerCase()+fileExt;
	}


	private String getDynamicTableName(String tableName){

		if(tableName!=null && !"".equalsIgnoreCase(tableName) && newVsOldDynamicTables.size()!=0){
			// Reverse lookup from exported name to new name. The input is returned unchanged when
			// no entry matches.
			for(String newTableName:newVsOldDynamicTables.keySet()){
				if(newVsOldDynamicTables.get(newTableName).equals(tableName)){
					tableName = newTableName;
					break;
				}
			}
		}
		return tableName;

	}


	protected String getNewDataValueForTable(String table, String oldvalue, String colname, Boolean isfortableHierarchy) throws Exception{

		// Get the parent's details.
		String[] pTblDetails;
		if (isfortableHierarchy) {
			// Hierarchy lookups try the MDH foreign-key map first, then the common-column map.
			// Keys have the form "table#column".
			pTblDetails = (String[]) exportInstanceUtil.getMdhTablesVsFkDetails().get(table + "#" + colname);
			if (pTblDetails == null) {
				pTblDetails = (String[]) exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + colname);
			}
		}else {
			pTblDetails = (String[]) exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + colname);
		}

		Object val = null;

		if (pTblDetails == null) {
			log.log(Level.INFO, "NO parent details found : "+table+"#"+colname);
			// Without parent details, the value is translated through the table's own map.
			return getNewDataValue(table, oldvalue);
		}
		// From here on, table names the parent table, whose old-to-new map translates the value.
		table = pTblDetails[0];
		val = oldVsNewCommonData.get(table);
		if (val == null) {

			String pkCol = pTblDetails[1];
			if (pkCol == null) {
				log.log(Level.INFO, "SEEMS not exported : "+table);
				return null;
			}
			val = oldVsNewCommonData.get(table);
			if (val == null) {
				return null;
			}
		}
		// oldvalue must not be null. Returns null when the old ID has no mapping.
		return (String) ((Map) val).get(oldvalue.toString());
	}



	protected String getNewDataValue (String tableName, String oldvalue) throws Exception {
		Object val = null;
		val = oldVsNewCommonData.get(tableName);

		if (val == null) {
			return null;
		}
		// Returns null when the table has no map or the old ID is unmapped. oldvalue must not be
		// null.
		return (String) ((Map) val).get(oldvalue.toString());
	}

	private String getSelectQueryChildColumn(String table) {
		ArrayList columns = (ArrayList) exportInstanceUtil.getTableVsCommonDataColumns().get(table);
		if (columns == null) {
			return null;
		}

		String[] fkDetails = (String[]) exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + "QUERYID");
		// A column is returned only when its foreign key points at QUERYID of SelectQuery or
		// SelectTable. Tables without common-data columns give null.
		if ((fkDetails != null) && fkDetails[0].matches("SelectQuery|SelectTable") && "QUERYID".equals(fkDetails[1])) {
			return fkDetails[1];
		}

		for (String s : (ArrayList<String>) columns) {
			fkDetails = (String[]) exportInstanceUtil.getTableCommonColumnVsFkDetails().get(table + "#" + s);

			if (fkDetails[0].matches("SelectQuery|SelectTable") && "QUERYID".equals(fkDetails[1])) {
				return s;
			}
		}
		return null;
	}

	private String getAttachmentPath() throws IOException {

		String attachmentPath = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			con = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
			stmt = con.createStatement();
			rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where CATEGORY='FileAttachment' AND PARAMETER='Attachment_Path'");

			if(rs.next()){
				attachmentPath = rs.getString("PARAMVALUE");
			}

			// An unset path, or the plain value "FileAttachments", falls back to the server root
			// directory. After an exception the method returns whatever was read so far, possibly
			// null.
			if (attachmentPath == null || "FileAttachments".equals(attachmentPath)) {
				attachmentPath = SDDataManager.getInstance().getRootDir();

			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(stmt, rs, con);
		}
		return attachmentPath;
	}

	private void updatePendingIndexRecords(){

		ResultSet rs  = null;
		Statement stmt = null;
		Connection con = null;
		try{
			String query = "SELECT MODULEID,BASETABLE FROM SearchModule WHERE NAME = 'Request'";

			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			Long moduleID =null;
			String baseTable=null;

			while(rs.next()){
				moduleID = rs.getLong("MODULEID");
				baseTable = rs.getString("BASETABLE");
			}


			// Existing pending records for the module are cleared first, so the insert below does
			// not queue a request twice.
			stmt.executeUpdate("DELETE FROM PENDINGINDEXRECORDS WHERE MODULEID = "+moduleID+" AND HELPDESKID = "+MDHThreadLocal.getHelpdesk());

			String pkColumnName = getIdentifierColumn(baseTable);

			// Queues every request of this helpdesk with OPERATIONID 1, using the base table's key
			// as both RECORDID and PKCOLUMNVALUE. If several SearchModule rows are named Request,
			// the last one read wins.
			query = "INSERT INTO PENDINGINDEXRECORDS(RECORDID, MODULEID, PKCOLUMNVALUE, OPERATIONID, HELPDESKID) SELECT "+pkColumnName+","+moduleID+","+pkColumnName+", 1, HELPDESKID FROM "+baseTable +" WHERE HELPDESKID = "+MDHThreadLocal.getHelpdesk();

			stmt.executeUpdate(query);
			// RECORDID values came from the base table, not from the sequence, so the sequence is
			// moved past them afterwards.
			updateSeqGenState("PendingIndexRecords");
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(rs, stmt, con);
		}
	}

	private void deleteRequestPersView(){

		ResultSet rs  = null;
		Statement stmt = null;
		Connection con = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();

			ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView", "AssociatedProjectRequests", "AssociatedChangeIncidents", "AssociatedIncidents", "WorkLogListView"));


			for (String persView : tableNames)  {
				if (!isITInstance) {
					persView = persView+"_HD_"+MDHThreadLocal.getHelpdesk();
				}
				// LIKE treats "_" as any single character. Example: helpdesk 5 gives
				// '%RequestsView_HD_5_PERSVIEW_%'.
				stmt.executeUpdate("DELETE FROM ViewConfiguration WHERE VIEWNAME LIKE '%"+persView+"_PERSVIEW_%'");
			}


		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeTheGivenObjects(rs, stmt, con);
		}


	}

	private boolean deleteDirectory(File directory) {

		if(directory.exists()){
			File[] files = directory.listFiles();
			if(null!=files){
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		// Returns only whether the top directory was removed, so a failed delete inside it shows
		// up here as false. Also false when the directory does not exist.
		return(directory.delete());
	}


	private void correctRelationalCriteriaValue() throws Exception{
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("RelationalCriteria"));
		sqlQuery.addSelectColumn(Column.getColumn("RelationalCriteria", "*")); 
		sqlQuery.setCriteria(new Criteria(Column.getColumn("RelationalCriteria", "VALUE"), "*ChangeQueueDefinitionValue",2));
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
		if(dObj.containsTable("RelationalCriteria")){
			Iterator it = dObj.getRows("RelationalCriteria");
			while(it.hasNext()){
				Row rowObj = (Row) it.next();

				String value = (String)rowObj.get("VALUE");
				value = value.replaceAll("ChangeQueueDefinitionValue","");
				String newValue = "";

				if(value!=null && !"".equalsIgnoreCase(value)){
					if(value.contains("!%%!")){
						String[] ids = value.split("!%%!");
						// The first element after the split is always dropped, so a list must
						// start with the separator. Example: "!%%!7!%%!9" splits to ["", "7", "9"]
						// and is rebuilt as "!%%!" plus the new IDs for 7 and 9. An unmapped ID is
						// written as the text "null".
						ids = Arrays.copyOfRange(ids, 1, ids.length);
						for(String id:ids){
							newValue = newValue+"!%%!"+(String) ((Map)oldVsNewCommonData.get("QueueDefinition")).get(id.toString());
						}
					}else{
						newValue = (String) ((Map)oldVsNewCommonData.get("QueueDefinition")).get(value.toString()); 
					}
				}else{
					newValue = value;
				}
				rowObj.set("VALUE",newValue);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
	}



	private void correctGlobalConfigValues() throws Exception{
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*")); 
		Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), new String[]{"SystemErrorNotification","LeaveListNotification","Task","CLOSE_REQUEST_ON_DENIAL","Request_Move"},8);
		cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"ESCALATETOID","CLOSEREQUESTSTATUS","CLOSURE_TASK_STATUS","CLOSURE_CODE","Move_Status","Move_Closure_Code"},8));

		sqlQuery.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
		if(dObj.containsTable("GlobalConfig")){
			Iterator it = dObj.getRows("GlobalConfig");
			while(it.hasNext()){
				Row rowObj = (Row) it.next();
				String value = (String)rowObj.get("PARAMVALUE");
				String newValue = value;
				if(value!=null && !"".equalsIgnoreCase(value)){
					// PARAMVALUE must hold a number. A non-numeric value throws before the update,
					// so no row of this batch is written.
					newValue = getCurrentHelpdeskSequenceId(Long.valueOf(value)).toString();
				}
				rowObj.set("PARAMVALUE",newValue);
			}
			DataAccessUtil.getInstance().update(dObj);
		} 


		if (isITInstance) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ESMSecureAttachmentConfig"));
			query.addSelectColumn(Column.getColumn("ESMSecureAttachmentConfig", "*"));
			dObj = DataAccessUtil.getInstance().get(query);
			if(dObj.containsTable("ESMSecureAttachmentConfig")){
				// Only the first configuration row is used.
				Row rowObj = dObj.getFirstRow("ESMSecureAttachmentConfig");
				UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
				uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 0));
				uquery.setUpdateColumn("AUTHENTICATIONID", rowObj.get("AUTHENTICATIONID"));
				ResourcesUtil.getInstance().update(uquery);
			}
		}

	}

	private void addAdditionalFieldIntoMickeyClient() throws Exception{
		ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("WorkOrder_","WorkLog_Fields","ServiceCatalog_Fields"));
		ArrayList<String> listViewNames = new ArrayList<String>();
		for(String tableName:tableNames){
			SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sqlQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*")); 
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),  tableName+"*",2,false);
			sqlQuery.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
			if(dObj.containsTable("ColumnAliases")){
				listViewNames.clear();
				if("WorkOrder_".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView","AssociatedProjectRequests","AssociatedChangeIncidents","AssociatedIncidents"));
				}else if("WorkLog_Fields".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("WorkLogListView"));
				}else if("ServiceCatalog_Fields".equalsIgnoreCase(tableName)){
					listViewNames = new ArrayList<String>(Arrays.asList("RequestsView", "RequesterReqView","ArchiveRequestsView"));
				}
				Iterator it = dObj.getRows("ColumnAliases");
				while(it.hasNext()){
					Row rowObj = (Row) it.next();
					boolean isDateTime = false;
					if("Date/Time".equalsIgnoreCase((String)rowObj.get("FIELD_TYPE"))){
						isDateTime = true;
					}
					String columnName = (String) rowObj.get("COLUMNNAME");

					// Each aliased column is added to every listed portal view, flagged as
					// date/time when FIELD_TYPE is "Date/Time".
					for(int i=0;i<listViewNames.size();i++)
						addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName(listViewNames.get(i)), columnName, columnName, true, isDateTime, false);
				}

			}

		}
	}

	private void deleteUnwantedSchedule() throws Exception{
		
		// Any failure here, including in the final delete, is swallowed without logging.
		try{
			if((Map)oldVsNewCommonData.get("SWorkOrder")!=null){
				for(String id:(Set<String>) ((Map)oldVsNewCommonData.get("SWorkOrder")).keySet()){
					DataObject dObj = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*DELETE_THIS_SCHEDULE"+id,2));
					if(dObj.containsTable("Schedule")){
						Iterator it = dObj.getRows("Schedule");
						while(it.hasNext()){
							Row rowObj = (Row) it.next();
							UpdateQuery uquery = new UpdateQueryImpl("Schedule");
							uquery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), rowObj.get("SCHEDULE_NAME"), 0));
							// Keeps the text before the marker. For example,
							// "NightlyDELETE_THIS_SCHEDULE42" becomes "Nightly" when 42 is a key
							// of the SWorkOrder map.
							uquery.setUpdateColumn("SCHEDULE_NAME", ((String)rowObj.get("SCHEDULE_NAME")).split("DELETE_THIS_SCHEDULE")[0]);
							ResourcesUtil.getInstance().update(uquery);
						}
					}
				}
			}

			// This runs after the renaming loop, so schedules whose marker ended in an imported
			// SWorkOrder key have already lost the marker and survive. Every other name still
			// containing the marker is deleted.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*DELETE_THIS_SCHEDULE*",2));
		}
		catch(Exception e){}
	}
	
	/**
	* Deletes task details, charges and notifications that are no longer linked to a request (or, for charges, to a task).
	*/
	private void deleteUnwantedEntries() throws Exception{
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		DerivedColumn column = new DerivedColumn("TASKID", sql);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TaskDetails", "TASKID"), column, 9));
		
		sql = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "CHARGEID"));
		DerivedColumn column1 = new DerivedColumn("CHARGEID", sql);
	
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("TaskToCharge"));
		sql1.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
		DerivedColumn column2 = new DerivedColumn("CHARGEID", sql1);
		// A charge is deleted only when it is linked neither to a request nor to a task.
		Criteria cri = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), column1, 9);
		cri = cri.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), column2, 9));		
		
		
		
		DataAccessUtil.getInstance().delete(cri);
		
		sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
		DerivedColumn column3 = new DerivedColumn("NOTIFICATIONID", sql);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), column3, 9));
		
	}
	

}
