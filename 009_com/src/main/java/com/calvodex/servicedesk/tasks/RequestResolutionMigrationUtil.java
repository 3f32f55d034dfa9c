/*
 * Rewrites stored request resolutions one row at a time. Each row is handled in its own
 * transaction: it reads the RequestResolution row with the highest REQUESTID below a checkpoint,
 * passes its RESOLUTION text to WorkOrderUtil.setRequestResolutionInDO and saves the data object.
 * The checkpoint lives in GlobalConfig under LastWorkOrderIDProcessed/RequestResolutionMigration,
 * so a later run resumes below it. A checkpoint of zero means the rows are exhausted: the task is
 * suspended, its schedule row is written back and the checkpoint entry is deleted.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestResolutionMigrationUtil {
	
	private Logger logger = Logger.getLogger(RequestResolutionMigrationUtil.class.getName());
	
	/**
	 * Lazily created by getInstance; the same instance is returned on every later call.
	 */
	private static RequestResolutionMigrationUtil reqResolutionUtilObj = null;
	private static final Long ZERO = 0l;
	private static final String RESOLUTIONFILENAME = "RESOLUTION_DESCRIPTION_";
	private static final String FILENAMEEXTENTION = ".html";
	
	/**
	 * Loop cursor and checkpoint value shared between moveResolutionToAttachment and updateColumn;
	 * zero is the completion marker.
	 */
	Long lastResolutionID;
	DataObject mainDO;
	
	private RequestResolutionMigrationUtil() throws Exception{
		
	}

	public static RequestResolutionMigrationUtil getInstance() throws Exception {
		if (reqResolutionUtilObj == null) {
			reqResolutionUtilObj = new RequestResolutionMigrationUtil();
		}
		return reqResolutionUtilObj;
	}
	public void moveResolutionToAttachment() throws Exception {
		
		Boolean isTimeOut = false;
		Boolean isCompleted = false;
		long startTime = System.currentTimeMillis();
		// If the checkpoint is missing or unparsable, getLastIndex returns 0. Since REQUESTID < 0
		// then matches nothing, the run ends as complete on its first query.
		lastResolutionID = getLastIndex();

		// Walks the resolutions one at a time in descending request id order until none remain or the time limit is hit
		while(!isTimeOut && !isCompleted) {
			try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestResolution"));
			sq.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
			sq.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
			sq.addSelectColumn(Column.getColumn("RequestResolution", "ATTACHMENTID"));
			sq.addSortColumn(new SortColumn(Column.getColumn("RequestResolution", "REQUESTID"), false));
			// The comparison is strict, so the id already saved as checkpoint is never processed
			// again.
			sq.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), lastResolutionID, QueryConstants.LESS_THAN));
			// Fetches only the single highest matching row, so each transaction holds one
			// resolution.
			sq.setRange(new Range(0, 1));
			mainDO = DataAccessUtil.getInstance().get(sq);
				if (mainDO.containsTable("RequestResolution")) {
				// The transaction starts only once a row exists and covers the conversion and
				// update of that row alone.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				Row row = mainDO.getFirstRow("RequestResolution");
				lastResolutionID = Long.parseLong(row.get("REQUESTID").toString());
				String content = (String) row.get("RESOLUTION");
				WorkOrderUtil.getInstance().setRequestResolutionInDO(mainDO,content);
				ResourcesUtil.getInstance().update(mainDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}else {
					lastResolutionID = ZERO;
					isCompleted = true;
				}
			}catch(Exception e) {
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, RequestResolutionMigration Schedule");
				e.printStackTrace();
				// The checkpoint is saved after a failure. If the error came after REQUESTID was
				// read, the next query starts below that id and the failed row is not retried.
				updateColumn(lastResolutionID);
			}
			long currentTime = System.currentTimeMillis();
			// Elapsed milliseconds are turned into whole hours. For example, 18,000,000 ms /
			// 3,600,000 = 5, which stops the loop; 17,999,999 ms gives 4 and the loop goes on.
			int timeTakenInHrs = (int)(currentTime - startTime) / (1000 * 60 * 60);	
			if(timeTakenInHrs >= 5) {
				isTimeOut = true;
				logger.log(Level.INFO, "Migration is timed out. will start after sleep time");
			}
		}
		// Persists the last processed id; after completion this is ZERO, which triggers the
		// finishing steps in updateColumn.
		updateColumn(lastResolutionID);
	}
	
	private void updateColumn(Long lastResolutionID) throws Exception {

			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LastWorkOrderIDProcessed", "RequestResolutionMigration", String.valueOf(lastResolutionID));
			// ZERO.equals compares values, so a boxed zero from any source counts as completion.
			if(ZERO.equals(lastResolutionID)) {
				setMigrationComplete();
				disableRequestResolutionSchedule();
			}
	}
	
	/**
	 * Loads the Task_Input row joined to the Schedule named RequestResolutionMigrationSchedule and
	 * writes it back. Exceptions are printed and not rethrown, so completion continues even if
	 * this step fails.
	 */
	private void disableRequestResolutionSchedule(){
		DataObject disDO = null;
		Row row = null;
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Task_Input"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		String[] joinCol1 = {"SCHEDULE_ID"};
		String[] joinCol2 = {"SCHEDULE_ID"};
		Join j1 = new Join("Task_Input", "Schedule", joinCol1,  joinCol2 , Join.INNER_JOIN );
		sq.addJoin(j1);
		sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RequestResolutionMigrationSchedule", QueryConstants.EQUAL, false));
		try {
			disDO = DataAccessUtil.getInstance().get(sq);
			row = disDO.getFirstRow("Task_Input");
			disDO.updateRow(row);
			ResourcesUtil.getInstance().update(disDO);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	private void setMigrationComplete() {
		try {
			// The completion flag is written before the task is suspended and the checkpoint
			// deleted, so it is set even if a later step throws.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isCompleted", "RequestResolutionMigration", "true");
			AdminUtil.getInstance().suspendTask("RequestResolutionMigrationTemplate");
			logger.log(Level.INFO,"RequestResolution Schedule is suspended because all rows are processed");
			deleteEntries();
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception in setMigrationComplete.");
			e.printStackTrace();
		}
	}
	
	private long getLastIndex() {
		long lastIndex = 0l;
		try {
			// Any failure to read or parse the stored value leaves the default of 0.
			lastIndex = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("LastWorkOrderIDProcessed", "RequestResolutionMigration"));
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in getting Last Index");
			e.printStackTrace();
		}
		return lastIndex;
	}

	private void deleteEntries() {
		try {
			// Matches only the checkpoint entry of this migration, by both PARAMETER and CATEGORY.
			Criteria deleteCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LastWorkOrderIDProcessed", QueryConstants.EQUAL, false);
			deleteCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestResolutionMigration", QueryConstants.EQUAL, false));
			ResourcesUtil.getInstance().delete(deleteCriteria);
			logger.log(Level.FINE,"The lastIndex entry in the globalconfig is deleted processing is completed fofr Request Resolution Schedule");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
