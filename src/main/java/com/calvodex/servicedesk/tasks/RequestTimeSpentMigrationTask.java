/*
 * Scheduled task that, for each helpdesk, recomputes the time spent on requests whose stored time
 * spent is zero though their status is not pending, then marks that helpdesk as migrated in
 * GlobalConfig. executeTask first checks the cached GlobalConfig and returns at once when no
 * listed helpdesk still has its flag at "false". Otherwise it switches the thread's helpdesk to
 * each one in turn and skips those whose IS_COMPLETED flag reads "true". Matching work orders are
 * read in pages of 100 sorted by ID, recomputed through WorkOrderTimerUtil and saved back. The
 * caller's helpdesk ID is put back on the thread at the end in every case.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestTimeSpentMigrationTask implements Task{
	
    private Logger logger = Logger.getLogger(RequestTimeSpentMigrationTask.class.getName());
	
	public RequestTimeSpentMigrationTask() {
        logger.log(Level.INFO, "RequestTimeSpentMigrationTask instantiated");
    }
	
	@Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
		// Saved so the finally block can restore the thread's helpdesk after it is switched for
		// each portal.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        logger.log(Level.INFO, "Request Time Spent Migration Task started");
        try {
            Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            if (isMigrationCompleted(helpdeskMap)) {
                return;
            }
            Iterator itr = helpdeskMap.keySet().iterator();
            while (itr.hasNext()) {
                Long helpdeskID = (Long) itr.next();
				// Work orders left at zero, because they were recomputed as zero or failed, still
				// match the query on the next pass; their count sets where the next page starts.
				ArrayList<Long> timeSpentZeroWOIds = new ArrayList<Long>();//No I18N
				int skipWOIdLength = 0;
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                try {
                    Boolean isMigrationCompleted = isMigrationCompletedForGivenPortal(helpdeskID);
                    if (!isMigrationCompleted) {
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "TIMESPENTONREQ"));
						sql.addSelectColumn(Column.getColumn("WorkOrderStates", "REOPENED"));
						sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
						SortColumn woSort = new SortColumn(Column.getColumn("WorkOrder","WORKORDERID"), true);
						sql.addSortColumn(woSort);
                        Join woStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);											
                        Join woStatusJoin = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN);
                        // Selects rows with TIMESPENTONREQ 0 and a non-pending status that either
                        // have an SLA, or have no SLA and were never reopened.
                        Criteria fixCriteria = new Criteria(Column.getColumn("WorkOrder", "TIMESPENTONREQ"), 0L, QueryConstants.EQUAL);
						fixCriteria = fixCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.FALSE, QueryConstants.EQUAL));
						Criteria slaIssueCriteria = new Criteria(Column.getColumn("WorkOrder", "SLAID"), null , QueryConstants.NOT_EQUAL);	
						Criteria reOpenedCriteria = new Criteria(Column.getColumn("WorkOrder", "SLAID"), null , QueryConstants.EQUAL);	
						reOpenedCriteria = reOpenedCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "REOPENED"),Boolean.FALSE, QueryConstants.EQUAL));
						slaIssueCriteria = slaIssueCriteria.or(reOpenedCriteria);
						fixCriteria = fixCriteria.and(slaIssueCriteria);
                        sql.addJoin(woStatesJoin);
                        sql.addJoin(woStatusJoin);
                        sql.setCriteria(fixCriteria);
						// First page: up to 100 rows from the start of the ID-sorted result.
						sql.setRange(new Range(1,100));//No I18N
                        DataObject fixWOData = DataAccessUtil.getInstance().get(sql);
                        // Repeats until a page comes back with no WorkOrder rows. Rows fixed on
                        // one pass no longer have zero time spent, so they drop out of the next
                        // query and only the skipped rows stay ahead of the page start.
                        while (fixWOData.containsTable("WorkOrder")) {
                            Iterator woItr = fixWOData.getRows("WorkOrder");
                            while (woItr.hasNext()) {
                                Row row = (Row) woItr.next();
                                Long woId = (Long) row.get("WORKORDERID");//No I18N
                                try {
                                    Long slaId = (Long) row.get("SLAID");//No I18N
                                    Long createdTime = (Long) row.get("CREATEDTIME");//No I18N
                                    Long siteId = (Long) row.get("SITEID");//No I18N
                                    Long completedTime = (Long) row.get("COMPLETEDTIME");//No I18N
                                    Long timeSpentOnReqModified = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woId, siteId, slaId,Boolean.TRUE);
									// A zero result would leave the row matching the query again,
									// so it is recorded for skipping instead of being written.
									if (timeSpentOnReqModified == 0) {
		                            	timeSpentZeroWOIds.add(woId);
		                            	continue;
		                            }
                                    row.set("TIMESPENTONREQ", timeSpentOnReqModified);
                                    fixWOData.updateRow(row);
                                } catch (Exception e) {
                                    //skiping stamp calculation for given workorder id
									timeSpentZeroWOIds.add(woId);
                                    // Failed rows are counted as skipped too, so a work order
                                    // whose calculation throws is not fetched again in this run.
                                    logger.log(Level.SEVERE, "Exception time spent migration for workorder : {0}", woId);//No I18N
                                    e.printStackTrace();
                                }
                            }
                            // Saves this page before the next read, because the next range relies
                            // on the fixed rows no longer matching.
                            DataAccessUtil.getInstance().update(fixWOData);
							// Example: with 3 skipped rows so far, the next page is Range(4, 100),
							// starting just past them.
							skipWOIdLength = timeSpentZeroWOIds.size() + 1;//No i18N
							sql.setRange(new Range(skipWOIdLength, 100));
                            fixWOData = DataAccessUtil.getInstance().get(sql);
                        }
						// The completion flag is set only after the paging loop ends; a failure
						// here is logged and leaves the flag as it was.
						try {
                            UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");//No I18N
                            Criteria gcCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestTimeSpentMigration", QueryConstants.EQUAL);//No I18N
                            gcCrit1 = gcCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", QueryConstants.EQUAL));//No I18N
                            gcCrit1 = gcCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));//No I18N
                            updateQuery.setCriteria(gcCrit1);
                            updateQuery.setUpdateColumn("PARAMVALUE", "true");
                            DataAccessUtil.getInstance().update(updateQuery);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to update migration configuration RequestTimeSpentMigration");
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // A failure for one helpdesk is logged and the loop moves on to the next
                    // helpdesk.
                    logger.log(Level.SEVERE, "Error while handling migration for the portal : {0}", new Object[]{helpdeskID});
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while running Request Time Spent Migration Task");
            e.printStackTrace();
        }finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
        logger.log(Level.INFO, "Request Time Spent Migration Task completed");
    }
	
	 /**
	  * Reads one helpdesk's IS_COMPLETED flag from the cached GlobalConfig data object, not the
	  * database. It gives true only when a matching row has PARAMVALUE "true", so a missing row or
	  * an empty cache means the helpdesk is migrated.
	  */
	 private Boolean isMigrationCompletedForGivenPortal(Long helpdeskId) throws Exception {
        logger.log(Level.FINE, "Checking criteria conversion status for the portal : {0}", new Object[]{helpdeskId});
        Boolean isMigrationCompleted = Boolean.FALSE;
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestTimeSpentMigration", QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if (globalConfigObject != null && !globalConfigObject.isEmpty()) {
            Row row = globalConfigObject.getRow("GlobalConfig", c);
            if (row != null) {
                String paramValue = (String) row.get("PARAMVALUE");
                if (paramValue != null && "true".equals(paramValue)) {
                    isMigrationCompleted = Boolean.TRUE;
                }
            }
        }
        return isMigrationCompleted;
    }
	

    /**
     * Returns false once the cache holds any IS_COMPLETED row set to "false" for one of the given
     * helpdesks. Otherwise it returns true, which also covers an empty or null cache and helpdesks
     * with no row at all, unlike the per-helpdesk check where a missing row means not done.
     */
    private Boolean isMigrationCompleted(Map helpdeskMap) throws Exception {
        logger.log(Level.FINE, "Checking migration completed for all the portal");
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestTimeSpentMigration", QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "false", QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskMap.keySet().toArray(), QueryConstants.IN));
        DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if (globalConfigObject != null && !globalConfigObject.isEmpty()) {
            Iterator itr = globalConfigObject.getRows("GlobalConfig", c);
            if (itr.hasNext()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
	/**
	 * Stopping is not supported; any call throws UnsupportedOperationException.
	 */
	@Override
    public void stopTask() throws TaskExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");//No I18N
    }
	
}
