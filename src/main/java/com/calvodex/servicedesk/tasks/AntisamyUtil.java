/*
 * Runs a resumable batch job that rewrites stored text columns through an AntiSamy policy and
 * tracks progress for each column in GlobalConfig. clean loads the policy and lists pending
 * "Table.COLUMN" entries from the GlobalConfig tracking rows. It walks each column's table
 * downward in primary-key windows of 25, scanning and saving each value and storing the new lower
 * bound after every batch. When a column reaches 0 it is marked done. Once every escapeList column
 * is done, or no tracking rows exist, the AntisamyTemplate schedule is suspended and the Antisamy
 * flag is set.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.tools.TableDataCount;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntisamyUtil 
{
	/**
	 * Category names ("Table.COLUMN") whose tracking rows decide completion in updateColumn;
	 * getEscapeList rebuilds the list before it is used.
	 */
	private ArrayList escapeList ;
	private Logger logger = Logger.getLogger(AntisamyUtil.class.getName());
	private static AntisamyUtil antisamyUtilObj = null;
	/**
	 * Loop state for clean lives in fields of the shared instance, so each clean call overwrites
	 * it, and progress survives between runs only through GlobalConfig.
	 */
	Iterator i;
	Long min;
	Long max;
	long total;
	int totalColumns = 0;
	/**
	 * Width of each primary-key window; each batch covers keys in (max - 25, max].
	 */
	int interval = 25;
	DataObject mainDO;
	boolean flag = true;
	Integer count;
	String temp[];
	private AntisamyUtil() throws Exception{
		
	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static AntisamyUtil getInstance() throws Exception
	{
		if(antisamyUtilObj == null) 
			antisamyUtilObj = new AntisamyUtil();
		
		return antisamyUtilObj;
	}
	
	public void clean() throws Exception {
		getEscapeList();
		String rowValue = null;
		Policy policy = null;
		String tableName;
		String pkColumnName;
		TableDefinition basetTableObj=null;
		// TableDataCount.process fills the per-table row counts that clean reads below.
		TableDataCount tableCountObj=new TableDataCount();
		tableCountObj.process();
		String policyFileLocation = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "antisamy-sdp-policy.xml";
		// Without a readable policy nothing is scanned and no tracking row is changed.
		try {
			policy=Policy.getInstance(policyFileLocation);
		} catch (PolicyException pe) {
			logger.log(Level.INFO, "Policy file for antisamy not found or error while reading the policy file", pe);
			return;
		}
		AntiSamy antisamyObj = new AntiSamy();
		// After deleteEntries has removed the tracking rows this is false, and the else branch
		// only suspends the schedule again and resets the flag.
		if (checkMigrated()) {
			logger.log(Level.FINE, "Check for migrated build is true");
			ArrayList antisamyColumns = getFilterColumns();
			for(int j = 0;j < antisamyColumns.size(); j++) {
				String entry = (String) antisamyColumns.get(j);
				try {
					// Entries are split on the dot, so each must be "Table.COLUMN"; a missing part
					// throws and is handled by the catch below, which marks the entry done.
					temp = entry.split("\\.");
					tableName = temp[0];
					String columnName = temp[1];
					
					/* Get Primary Key Column Name */
					try {
						basetTableObj= MetaDataUtil.getTableDefinitionByName(tableName);
					} catch (MetaDataException ex) {
						logger.log(Level.SEVERE, "Error while MetaDataUtil.getTableDefinitionByName when processing table {0}", tableName);
						throw ex;
					}
					// Only the first primary-key column is used as the batch key, and it is
					// compared with long bounds, so batching relies on it holding numbers.
					pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
					logger.log(Level.FINE, "TableName: {0}", tableName);
					logger.log(Level.FINE, "ColumnName: {0}", columnName);
					logger.log(Level.FINE, "PrimaryKeyColumn: {0}", pkColumnName);
					
					// The per-table count is only logged; batching uses the stored position
					// instead.
					count = (Integer) tableCountObj.getTableCountMap().get(tableName);
					logger.log(Level.FINE, "Total Records {0}", count );
					/* Resume from the primary key position stored for this column */
					total = getCount(entry);
					flag = true;
					 
					// Stored positions at or below 25 still start from 25, so a small table is
					// done in one window: total 10 gives max 25 and min 0, covering keys above 0
					// up to 25.
					max = (total > interval) ? total : (long)interval;
					 
					// A stored position of 0 means nothing is left, so the column is marked
					// complete without any query.
					if(total == 0 ){
						flag = false;
						updateColumn(entry, 0);
					}
					long t1 = System.currentTimeMillis();
					while(flag){
						// Windows walk downward and min never drops below 0; with total 60 the
						// windows are (35,60], (10,35] and (0,10], after which max is 0.
						min = (max - interval >= 0) ? max - interval : 0L ;
						
						/* Fetch the rows from DB */
						SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
						sq.addSelectColumn(Column.getColumn(tableName, pkColumnName));
						sq.addSelectColumn(Column.getColumn(tableName, columnName));
						sq.setCriteria(new Criteria(Column.getColumn(tableName, pkColumnName), 
								max, QueryConstants.LESS_EQUAL).and(new Criteria(Column.getColumn(tableName, pkColumnName), 
										min, QueryConstants.GREATER_THAN)));
						// History-diff rows need COLUMNNAME so the loop below can filter them by
						// which field changed.
						if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff")||tableName.equalsIgnoreCase("ProjectHistoryDiff") || tableName.equalsIgnoreCase("TaskDetailsHistoryDiff") || tableName.equalsIgnoreCase("Arc_TaskDetailsHistoryDiff")){
							sq.addSelectColumn(Column.getColumn(tableName, "COLUMNNAME"));
						}
						mainDO = DataAccessUtil.getInstance().get(sq);
						i = mainDO.getRows(tableName);

						while(i.hasNext()){

							Row row = (Row) i.next();

							String content = (String)row.get(columnName);   

							// WorkOrderHistoryDiff rows are scanned only when COLUMNNAME contains
							// DESCRIPTION, NOTE or RESOLUTION; the others are left as stored.
							if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff")){
								rowValue = (String) row.get("COLUMNNAME");
								if(!rowValue.contains("DESCRIPTION") && !rowValue.contains("NOTE") && !rowValue.contains("RESOLUTION")){
									continue;
								}
							}
							// For these three tables, only rows whose COLUMNNAME contains
							// "Comments" are scanned.
							if(tableName.equalsIgnoreCase("ProjectHistoryDiff") || tableName.equalsIgnoreCase("TaskDetailsHistoryDiff") || tableName.equalsIgnoreCase("Arc_TaskDetailsHistoryDiff")){
								rowValue = (String) row.get("COLUMNNAME");
								if(!rowValue.contains("Comments")){
									continue;
								}
							}
							// Values from the five comment-style tables are escaped to HTML first,
							// so AntiSamy sees text with only <br /> markup.
							content=specialHandlings(tableName, content);

							CleanResults cr = null;
							String cleanContent = null;
							try{
								// A policy or scan error skips just this row and leaves its stored
								// value unchanged.
								cr = antisamyObj.scan(content, policy, AntiSamy.SAX);
							}catch (PolicyException pe) {
								logger.log(Level.INFO, "Problem reading the policy file :{0}", policyFileLocation);
								continue;
							}catch (ScanException se) {
								logger.log(Level.INFO, "Problem while scanning the xml");
								continue;
							}
							try{//this is to check null problem
								cleanContent = cr.getCleanHTML();
							}catch(NullPointerException ne){
								logger.log(Level.INFO, "NullPointer exception while processing with antisamy {0}", entry);
							}
							if(cleanContent == null){
								continue;
							}
							// Each cleaned value replaces the stored one in the batch DataObject;
							// the database is written once per window below.
							row.set(columnName, cleanContent);
							mainDO.updateRow(row);
						}
						// The batch is saved before the resume position moves, so if a run stops
						// between the two steps, the same window is processed again next time.
						ResourcesUtil.getInstance().update(mainDO);
						max = min;
						// Storing 0 here also marks the column complete and may end the whole job
						// through updateColumn.
						updateColumn(entry, max);
						if(max <= 0){
							flag = false;
						}
					}
					long t2 = System.currentTimeMillis();
					logger.log(Level.FINE, "Time for this table in millis:{0}", String.valueOf(t2-t1));
				}
			
				catch (Exception e) {
					// Any failure for a column, including a bad entry or missing metadata, records
					// position 0. That marks the column complete, so it is not retried and the
					// next entry goes ahead.
					e.printStackTrace();
					updateColumn(entry,0);
				}

			}

		}
		else{
			// With no tracking rows, the schedule is suspended and the Antisamy flag is set, as on
			// normal completion.
			AdminUtil.getInstance().suspendTask("AntisamyTemplate");
			logger.log(Level.FINE, "Antisamy Schedule suspended due to no migration work");
			updateAntisamyParameter();
		}
    
	}
	/**
	 * Turns plain-text comments into escaped HTML with <br /> line breaks. Existing <br /> tags
	 * become newlines first so they come back as breaks and are not escaped. & is escaped before <
	 * and > so that "&lt;" is not turned into "&amp;lt;". For example, "a<b\nc" becomes "a&lt;b<br
	 * />c".
	 */
	private String specialHandlings(String tableName, String content) {
		
		List tableNames=new ArrayList(Arrays.asList("Comments","ProjectHistoryDiff","TaskDetailsHistoryDiff","Arc_TaskDetailsHistoryDiff","Arc_TaskComments"));
		// Matching uses List.contains, so it is case-sensitive, unlike the equalsIgnoreCase checks
		// in clean.
		if(tableNames.contains(tableName) && content!=null){
			// br special handlings
			content=content.replaceAll("<br />", "\n");
			//& special handlings
			content=content.replaceAll("&", "&amp;");
			//< special handlings
			content=content.replaceAll("<","&lt;");
			//> special handlings
			content=content.replaceAll(">","&gt;");
			// The pattern tries "\r\n" before "\n", so a CRLF ending is replaced whole and no
			// carriage return is left behind.
			content=content.replaceAll("(\r\n|\n)", "<br />");
		}
		return content;
	}
	/**
	 * Lists the columns the job covers. updateColumn counts only GlobalConfig rows whose CATEGORY
	 * appears here, so a listed entry with no tracking row does not hold completion back.
	 * Duplicate entries have no effect because the list is only checked with contains.
	 */
	private void getEscapeList(){
		escapeList = new ArrayList();
		escapeList.add("ChangeToClosureCode.COMMENTS");
		escapeList.add("ChangeTplt_Desc.DESCRIPTION");
		escapeList.add("ChangeToDescription.FULL_DESCRIPTION");
		escapeList.add("ChangeDetails.DESCRIPTION");
		escapeList.add("ChangeResolution.BACKOUTPLAN");
		escapeList.add("ChangeResolution.CHECKLIST");
		escapeList.add("ChangeResolution.IMPACTDESC");
		escapeList.add("ChangeResolution.RESOLUTION");
		escapeList.add("ChangeResolution.REVIEW");
		escapeList.add("ChangeResolution.ROLLOUTPLAN");
		escapeList.add("ChangeHistoryDiff.PREV_VALUE");
		escapeList.add("ChangeHistoryDiff.CURRENT_VALUE");
		escapeList.add("Problem.DESCRIPTION");
		escapeList.add("ProblemToDescription.FULL_DESCRIPTION");
		escapeList.add("ProblemResolution.ROOTCAUSE");
		escapeList.add("ProblemResolution.SYMPTOMS");
		escapeList.add("ProblemResolution.IMPACTDESC");
		escapeList.add("ProblemResolution.WORKAROUND");
		escapeList.add("ProblemResolution.RESOLUTION");
		escapeList.add("ProblemHistoryDiff.PREV_VALUE");
		escapeList.add("ProblemHistoryDiff.CURRENT_VALUE");
		escapeList.add("RequestTemplate_Fields.DESCRIPTION");
		escapeList.add("RequestTemplate_Fields.RESOLUTION");
		escapeList.add("WorkOrder.DESCRIPTION");
		escapeList.add("ConversationDescription.DESCRIPTION");  
		escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
		escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
		escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
		escapeList.add("RequestResolution.RESOLUTION"); 
		escapeList.add("SWorkOrder.DESCRIPTION");
		escapeList.add("Notification.NOTIFICATIONDESCRIPTION");
		escapeList.add("NotificationContent.CONTENT");
		escapeList.add("Notification.MESSAGEID");
		escapeList.add("Announcement.MESSAGE");
		escapeList.add("ResolutionTemplate.DESCRIPTION");
		escapeList.add("Solution.DESCRIPTION"); 
		escapeList.add("ComponentDefinition.COMMENTS");
		escapeList.add("ProjectHistoryDiff.PREV_VALUE");
		escapeList.add("ProjectHistoryDiff.CURRENT_VALUE");
		escapeList.add("ProjectDescription.DESCRIPTION");
		escapeList.add("MileStoneDescription.DESCRIPTION");
		escapeList.add("TaskDescription.DESCRIPTION");
		escapeList.add("ChargesTable.DESCRIPTION");
		escapeList.add("Notes.NOTESTEXT");
		escapeList.add("NotificationToDesc.DESCRIPTION");
		escapeList.add("Comments.COMMENT");
		escapeList.add("Arc_TaskComments.COMMENT");
		escapeList.add("ProjectHistoryDiff.PREV_VALUE");
		escapeList.add("ProjectHistoryDiff.CURRENT_VALUE");
		escapeList.add("TaskDetailsHistoryDiff.PREV_VALUE");
		escapeList.add("TaskDetailsHistoryDiff.CURRENT_VALUE");
		escapeList.add("Arc_TaskDetailsHistoryDiff.PREV_VALUE");
		escapeList.add("Arc_TaskDetailsHistoryDiff.CURRENT_VALUE");
		//Refer special handlings to filter out all the entries that require special attention like newline

	}


	/**
	 * Returns true only when the first GlobalConfig row whose CATEGORY matches column has
	 * PARAMETER "true" in any letter case. With no matching row, the iterator's next() throws and
	 * the exception is rethrown.
	 */
	private Boolean checkColumn(String column) throws Exception{
		Boolean isComplete = false;
		Row row = null;
		Iterator i = null;
		String tableName = "GlobalConfig";
		String parameterColumn = "PARAMETER";
		String category = "CATEGORY";

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
		sq.addSelectColumn(Column.getColumn(tableName, category));
		sq.addSelectColumn(Column.getColumn(tableName, parameterColumn));
		sq.setCriteria(new Criteria(Column.getColumn(tableName, category),column,QueryConstants.LIKE,false)); 


		try{
			DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
			i = globalConfigDO.getRows(tableName);
		}
		catch (Exception e){
			e.printStackTrace();

		} 

		try{
			row = (Row) i.next();
		}catch(Exception e){
			logger.log(Level.FINE, "No such element exception found at checkColumn");
			throw e;	
		}


		String parameter = (String) row.get(parameterColumn);
		if("true".equalsIgnoreCase(parameter))
		{
			isComplete = true;
		}
		else
		{
			isComplete = false;
		}
		return isComplete;
	}

	/**
	 * Stores max as the resume position for one column, and a max of 0 also marks that column
	 * complete. When no escapeList entry remains incomplete, the schedule is suspended, the flag
	 * is set and all tracking rows are deleted.
	 */
	private void updateColumn(String column, long max) throws Exception {
		Iterator iterator = null;
		Row row = null;
		int count = 0;
		String temp = null;
		DataObject globalConfigDO = null;
		String tableName = "GlobalConfig";
		String isCompleted = "PARAMETER";
		String columnName = "CATEGORY";
		String maxSize = "PARAMVALUE";
		String description = "DESCRIPTION";

		// All GlobalConfig rows are fetched with no criteria, so the lookup below compares
		// CATEGORY with exact, case-sensitive equals.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
		sq.addSelectColumn(Column.getColumn(tableName, columnName));
		sq.addSelectColumn(Column.getColumn(tableName, isCompleted));
		sq.addSelectColumn(Column.getColumn(tableName, maxSize));
		sq.addSelectColumn(Column.getColumn(tableName, description));

		try{
			globalConfigDO = DataAccessUtil.getInstance().get(sq);
			iterator = globalConfigDO.getRows(tableName);
		}
		catch (Exception e){

			logger.log(Level.INFO, "Exception in data Access");
		}

		while(iterator.hasNext()){
			row = (Row) iterator.next();
			temp = (String) row.get(columnName);
			if(temp.equals(column)){
				row.set(maxSize, String.valueOf(max));
				if(max == 0) {
					row.set(isCompleted, "true");
				}
				globalConfigDO.updateRow(row);
				// Only the first row with this category is changed.
				break;
			}

		}

		try{
			ResourcesUtil.getInstance().update(globalConfigDO);
		}catch(Exception e){

			logger.log(Level.INFO, "Exception while updating dataobject");
			e.printStackTrace();
		}

		// The recount reads the same in-memory DataObject, so it already sees the change made
		// above.
		try{
			iterator = globalConfigDO.getRows(tableName);
			while(iterator.hasNext()){
				row = (Row) iterator.next();
				String checkPresent = (String) row.get(columnName);
				if(escapeList.contains(checkPresent)){
					String countComplete = (String) row.get(isCompleted);
					if(!"true".equalsIgnoreCase(countComplete)){
						count++;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		if(count == 0){
			AdminUtil.getInstance().suspendTask("AntisamyTemplate");
			logger.log(Level.INFO, "Antisamy Schedule suspended is because all columns are processed");
			updateAntisamyParameter();
			deleteEntries();
		}
	}

	/**
	 * Returns the stored PARAMVALUE of the first row whose CATEGORY equals column, parsed with
	 * Long.valueOf, so it must hold a decimal number. Returns 0 when no row matches, which clean
	 * treats as already finished.
	 */
	public long getCount(String column){
		DataObject globalConfigDO = null;
		Iterator iterator = null;
		long count = 0;
		String tableName = "GlobalConfig";
		String isCompleted = "PARAMETER";
		String columnName = "CATEGORY";
		String maxSize = "PARAMVALUE";

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
		sq.addSelectColumn(Column.getColumn(tableName, columnName));
		sq.addSelectColumn(Column.getColumn(tableName, isCompleted));
		sq.addSelectColumn(Column.getColumn(tableName, maxSize));
		try{
			globalConfigDO = DataAccessUtil.getInstance().get(sq);
			iterator = globalConfigDO.getRows(tableName);
		}
		catch (Exception e){

			logger.log(Level.INFO, "Exception in data Access");
		}

		while(iterator.hasNext()){
			Row row = (Row) iterator.next();
			String temp = (String) row.get(columnName);
			if(temp.equals(column)){
				count = Long.valueOf((String) row.get(maxSize));
				break;
			}
		}

		return count;
	}

	/**
	 * Sets PARAMVALUE to "true" on the GlobalConfig rows whose CATEGORY matches "Antisamy"; the
	 * completion paths in clean and updateColumn both call it, and failures are only printed.
	 */
	private void updateAntisamyParameter()
	{
		UpdateQueryImpl antisamyParameterUpdateQuery = new UpdateQueryImpl("GlobalConfig");
		antisamyParameterUpdateQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Antisamy", QueryConstants.LIKE,false));
		antisamyParameterUpdateQuery.setUpdateColumn("PARAMVALUE", "true");
		try
		{
			ResourcesUtil.getInstance().update(antisamyParameterUpdateQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the tracking rows (DESCRIPTION matching "Antisamy table"), which makes checkMigrated
	 * return false on the next run.
	 */
	private void deleteEntries()
	{
		try{
			Criteria deleteCriteria = new Criteria(Column.getColumn("GlobalConfig", "DESCRIPTION"), "Antisamy table", QueryConstants.LIKE, false);
			ResourcesUtil.getInstance().delete(deleteCriteria);
			logger.log(Level.FINE,"The antisamy entries in the globalconfig are deleted as antisamy processing is completed");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A failing query is rethrown, so it is not taken as having no work.
	 */
	private boolean checkMigrated() throws Exception {
		
		String tableName = "GlobalConfig";
		String descriptionColumn = "DESCRIPTION";
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
		sq.addSelectColumn(Column.getColumn(tableName, descriptionColumn));
		sq.setCriteria(new Criteria(Column.getColumn(tableName, descriptionColumn),"Antisamy table",QueryConstants.LIKE,false));
		
		try {
			DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
			// Any tracking row, finished or not, makes this true.
			if (globalConfigDO.containsTable(tableName)) {
				return true;
			} 
			else
				return false;
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Pending columns are the tracking rows whose PARAMETER is still "false". Each one also
	 * increments totalColumns.
	 */
	private ArrayList getFilterColumns() {
		if(escapeList != null) {
			getEscapeList();
		}
		ArrayList antisamyColumns = new ArrayList();
		String globalConfigTable = "GlobalConfig";
		String descriptionColumn = "DESCRIPTION";
		String categoryColumn = "CATEGORY";
		String parameterColumn = "PARAMETER";
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(globalConfigTable));
		sq.addSelectColumn(Column.getColumn(globalConfigTable, "GLOBALCONFIGID"));
		sq.addSelectColumn(Column.getColumn(globalConfigTable, descriptionColumn));
		sq.addSelectColumn(Column.getColumn(globalConfigTable, categoryColumn));
		sq.setCriteria(new Criteria(Column.getColumn(globalConfigTable, descriptionColumn),"Antisamy table",QueryConstants.LIKE,false)
				.and(new Criteria(Column.getColumn(globalConfigTable, parameterColumn),"false",QueryConstants.LIKE,false)));
		try {
			DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
			Iterator iterator = globalConfigDO.getRows(globalConfigTable);
			while (iterator.hasNext()) {
				Row globalConfigRow = (Row) iterator.next();
				antisamyColumns.add(globalConfigRow.get(categoryColumn));
				logger.log(Level.INFO, "row added::"+globalConfigRow.get(categoryColumn));
				// totalColumns is a field of the shared instance that nothing resets, so the
				// logged figure adds up across calls.
				totalColumns++;
			}
			logger.log(Level.INFO, "totalColumns::"+totalColumns);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return antisamyColumns;
	}
}
