package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps per-work-order assessment rows: status periods in WO_Status_Info and group periods in
 * WO_Group_Info with their hold periods, each hung off a WO_Assessment row. Durations come from
 * getTimeSpentInMinutes.
 */
public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * Opens a new group period for WOId/GroupId starting now and returns its assessment id.
     * GroupId may be null; the caller may already have put a queue id there instead.
     */
    private Long addGroupInfo(Map<String, Object> map) throws Exception {
        Long woId = (Long) map.get("WOId");
        Long groupId = (Long) map.get("GroupId");
        DataObject assessDO = DataAccess.constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", System.currentTimeMillis()); //current time
        assessDO.addRow(woAssessRow);
        Row woGroupInfoRow = new Row("WO_Group_Info");
        // The link row takes its ASSESSMENTID from the assessment row, so both rows are stored
        // with the same value.
        woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woGroupInfoRow.set("GROUPID", groupId);
        assessDO.addRow(woGroupInfoRow);
        // The id is read from the DataObject returned by add, not from the rows built above.
        DataObject grpDObj = DataAccess.add(assessDO);
        Row groupRow = grpDObj.getRow("WO_Group_Info");
        Long assessmentId = (Long) groupRow.get("ASSESSMENTID");
        return assessmentId;
    }

    /**
     * Returns 1 or 3 when not pending, chosen only by the timer flag. When pending it returns 2 or
     * 4. It also returns 4 when the DataObject has no WorkOrderStates row.
     */
    private int getStatusAction(DataObject dobj, Map<String, Object> assessMap) throws Exception {
        Row woStatesRow = dobj.getRow("WorkOrderStates");
        if (woStatesRow != null) {
            Long oldStatusId = (Long) woStatesRow.getOriginalValue("STATUSID");
            Long statusId = (Long) woStatesRow.get("STATUSID");
            // Both flags must be present in the map; a missing key fails when unboxed to boolean.
            boolean isPending = (boolean) assessMap.get("IsPending");
            boolean isTimerStopped = (boolean) assessMap.get("IsTimerStopped");
            if (!isPending) 
            {
                if (isTimerStopped) 
                {
                    return 1; 
                } else 
                {
                    return 3;
                }
            } else 
            {
                Long woId = (Long) assessMap.get("WOId");
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
                Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
                sqi.addJoin(join);
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
                sqi.setCriteria(crit);
                // Fetches every status period recorded for this work order, not just the newest.
                DataObject statusIdDObj = DataAccess.get(sqi);
                Iterator itr = statusIdDObj.getRows("WO_Status_Info");
                Long currentStatusId = null;
                // currentStatusId ends as the value from the last row iterated. An open period (no
                // NEXTSTATUSID) contributes its own STATUSID. With no rows it stays null, and the
                // equals check below is then false.
                while (itr.hasNext()) {
                    Row woStatusInfoRow = (Row) itr.next();
                    currentStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    if (currentStatusId == null) {
                        currentStatusId = (Long) woStatusInfoRow.get("STATUSID");
                    }
                }
                // A new status equal to the last recorded one counts as unchanged even if it
                // differs from the original value.
                if (oldStatusId.equals(statusId) || statusId.equals(currentStatusId))
                {
                    return 4; // Status not changed
                } else if (!oldStatusId.equals(statusId)) {
                    return 2; // Status changed
                }
            }
        }
        return 4;
    }

    /**
     * Returns true when the newest status period was found and the work order was reopened or its
     * status changed. Returns false when there is no status period or neither flag is set.
     */
    private boolean updateStatusAssessment(Map<String, Object> assessProp, boolean isClosed) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long statusId = (Long) assessProp.get("StatusId");
        Long endTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        // The join plus the descending sort and the single-row range select only the newest
        // assessment that has a status period.
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false)); //Descending Order
        sql.setRange(new Range(1, 1));
        DataObject assessDO = DataAccess.get(sql);
        if (assessDO != null) {
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null) {
                // IsReopened and IsStatusChanged must be present; a missing key fails when
                // unboxed.
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isStatusChanged = (boolean) assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                Long timeSpent = getTimeSpentInMinutes(woId, startTime, endTime); // Time in Minutes
                String statusComment = null;
                // A missing or unreadable comment is only logged, and the period is stored with a
                // null comment.
                try {
                    if (Operation.getMessageProperties() != null && Operation.getMessageProperties().containsKey("COMMENT_INFO")) {
                        statusComment = (String) Operation.getMessageProperties().get("COMMENT_INFO");
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while getting status comment" + ex);
                }
                // Reopen writes two periods. The first runs from the previous end to now and
                // covers the closed span (last next status to the new status). The second starts
                // now with the new status and no end.
                if (isReopened)
                {
                    Long lastNxtStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccess.constructDataObject();
                    // With no new status, an empty DataObject is added and true is still returned.
                    if (statusId != null) {
                        Long closedTime = (Long) woStatusInfoRow.get("ENDTIME"); // Previous end time
                        timeSpent = getTimeSpentInMinutes(woId, closedTime, endTime); // closed time to current time
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", closedTime);
                        reopenDO.addRow(woAssessRow);
                        Row woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", lastNxtStatusId);
                        woStatusInfoReopenRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoReopenRow.set("ENDTIME", endTime); // Current Time
                        woStatusInfoReopenRow.set("TIMESPENT", timeSpent); //close to reopen 
                        woStatusInfoReopenRow.set("COMMENTS", statusComment);
                        reopenDO.addRow(woStatusInfoReopenRow);
                        woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", endTime);
                        reopenDO.addRow(woAssessRow);
                        woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", statusId);
                        reopenDO.addRow(woStatusInfoReopenRow);
                    }
                    DataAccess.add(reopenDO);
                    return true;
                } else if (isStatusChanged)
                {
                    Long statusEndTime = null;
                    try {
                        statusEndTime = (Long) woStatusInfoRow.get("ENDTIME");
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while getting status end time");
                    }
                    // Only an open period is closed; one that already has an end time is left as
                    // it is.
                    if (statusEndTime == null) {
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        woStatusInfoRow.set("TIMESPENT", timeSpent);
                        woStatusInfoRow.set("COMMENTS", statusComment);
                        assessDO.updateRow(woStatusInfoRow);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                    }
                    // A new period is opened only when the work order is not being closed.
                    if (!isClosed) {
                        addStatusInfo(assessProp);
                        return true;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when no group period exists for the work order. Otherwise it returns
     * true, even when nothing was written.
     */
    private boolean updateGroupTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long groupId = (Long) assessProp.get("GroupId");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        // The inner join keeps only assessments with a group period. Hold periods and the queue
        // are optional. With the descending sort, the first group row is expected to be the
        // newest.
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Assessment", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false)); //Descending Order

        DataObject assessDO = DataAccess.get(sql);
        if (assessDO != null) {
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            if (woGroupInfoRow != null) {
                boolean isGroupChanged = (boolean) assessProp.get("IsGroupChanged");
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
                Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
                if (!isGroupChanged) {
                    if (groupInfoGroupId != groupId) {
                        isGroupChanged = true;
                    }
                    // Without a group, the queue id stands in as the group. It is written back
                    // into assessProp so addGroupInfo below records the same value. With no queue
                    // row the failure is logged and the value stays null.
                    if (groupId == null) {
                        Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
                        try {
                            groupId = (Long) group_QueueRow.get("QUEUEID");
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while getting a non group assigned value");
                        }
                        assessProp.put("GroupId", groupId);
                    }
                    // Both ids are compared by value through their string forms. This result
                    // decides isGroupChanged, replacing the reference check above.
                    String groupIdStr = null;
                    if (groupId != null) {
                        groupIdStr = groupId.toString();
                    }
                    String groupInfoGroupIdStr = null;
                    if (groupInfoGroupId != null) {
                        groupInfoGroupIdStr = groupInfoGroupId.toString();
                    }
                    boolean isEqual = StringUtil.equals(groupIdStr, groupInfoGroupIdStr);
                    if (isEqual) {
                        isGroupChanged = false;
                    } else {
                        isGroupChanged = true;
                    }
                }
                Long endTime = System.currentTimeMillis();
                if (isGroupChanged) {
                    long totalHoldPeriod = 0;
                    // Closes every still-open hold period of the work order at endTime, across all
                    // of its assessments.
                    Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group");
                    while (itrHold.hasNext()) {
                        Row grpHoldRow = (Row) itrHold.next();
                        Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                        Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
                        if (holdOffTime == null) {
                            //update hold time and hold period
                            Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                            holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
                            grpHoldRow.set("HOLD_OFF_TIME", endTime);
                            grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                            assessDO.updateRow(grpHoldRow);
                        }
                        totalHoldPeriod += holdPeriod;
                    }
                    woGroupInfoRow.set("NEXTGROUPID", groupId);
                    Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
                    // Only a group period that is still open gets an end time and duration. Its
                    // time excludes holds recorded against this assessment only. Example: started
                    // 120 minutes ago with holds of 30 and 15 minutes gives 75.
                    if (oldEndTime == null) {
                        Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                        Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                        Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
                        Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), currentAssessId, 0);
                        Long holdTimeSpent = new Long(0);
                        Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Group", holdCrit);
                        while (holdPeriodItr.hasNext()) {
                            Row holdPeriodGroupRow = (Row) holdPeriodItr.next();
                            Long localHoldTimeSpent = (Long) holdPeriodGroupRow.get("HOLD_PERIOD");
                            // A hold with no stored period is measured from its hold time to its
                            // hold-off time, or to now if it is still open.
                            if (localHoldTimeSpent == null)
                            {
                                Long holdTime = (Long) holdPeriodGroupRow.get("HOLD_TIME");
                                Long holdOffTime = (Long) holdPeriodGroupRow.get("HOLD_OFF_TIME");
                                if (holdOffTime == null) {
                                    holdOffTime = endTime;
                                }
                                localHoldTimeSpent = getTimeSpentInMinutes(woId, holdTime, holdOffTime);
                            }
                            holdTimeSpent = holdTimeSpent + localHoldTimeSpent;
                        }
                        Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - holdTimeSpent; // Time in Minutes
                        woGroupInfoRow.set("ENDTIME", endTime);
                        woGroupInfoRow.set("TIMESPENT", timeSpent);
                    }
                    assessDO.updateRow(woGroupInfoRow);
                    if (isReopened || (isReopenFromResolved && isStatusUpdated))
                    {
                        // The loop runs at least once because a group row exists, so
                        // lastAssessmentId is set before toString below. Both values come from the
                        // last row iterated.
                        Iterator<?> it = assessDO.getRows("WO_Group_Info");
                        Long closeStartTime = null;
                        Long lastAssessmentId = null;
                        Row wo_Group_InfoRow = null;
                        while (it.hasNext()) {
                            wo_Group_InfoRow = (Row) it.next();
                            closeStartTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                            lastAssessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                        }
                        Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
                        Row timerStopRow = null;
                        Long lastOnHoldAssessmentId = null;
                        while (itr.hasNext()) {
                            timerStopRow = (Row) itr.next();
                            lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
                        }
                        Long timeSpent = getTimeSpentInMinutes(woId, closeStartTime, endTime); // closedTime to current time 
                        String lastOnHoldAssessmentIdStr = null;
                        if (lastOnHoldAssessmentId != null) {
                            lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
                        }
                        boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
                        // If that assessment already has holds, any open ones are closed.
                        // Otherwise the closed-to-reopen span is recorded as a new hold on it, so
                        // it is subtracted from group time.
                        if (isEqual) {
                            Iterator<?> holdItr = assessDO.getRows("Hold_Period_Group");
                            while (holdItr.hasNext())
                            {
                                Row grpHoldRow = (Row) holdItr.next();
                                Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                                if (holdOffTime == null) {
                                    Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                                    Long holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
                                    grpHoldRow.set("HOLD_OFF_TIME", endTime);
                                    grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                                    assessDO.updateRow(grpHoldRow);
                                }
                            }
                        } else {
                            DataObject holdPeriodDO = DataAccess.constructDataObject();
                            Row timerStopNewRow = new Row("Hold_Period_Group");
                            timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                            timerStopNewRow.set("HOLD_TIME", closeStartTime);
                            timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                            timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                            holdPeriodDO.addRow(timerStopNewRow);
                            DataAccess.add(holdPeriodDO);
                        }
                    }
                    // The old group period is stored before the new one is opened by addGroupInfo.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                    addGroupInfo(assessProp);
                } else {
                    // With the group unchanged and no status update, nothing is written.
                    if (isStatusUpdated) {
                        if (!isReopened && !isReopenFromResolved)
                        { //Close any open hold periods in the assessment
                            Long timeSpent = null;
                            Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
                            while (itr.hasNext()) {
                                Row timerStoppedPeriod_GroupRow = (Row) itr.next();
                                Long holdOffTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_OFF_TIME");
                                if (holdOffTime == null) {
                                    Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                                    timeSpent = getTimeSpentInMinutes(woId, timerStopStartTime, endTime);
                                    timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);  //Current Time
                                    timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", timeSpent);
                                    assessDO.updateRow(timerStoppedPeriod_GroupRow);
                                }
                            }
                            ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                        } else { //In Reopening case
                            Iterator<?> it = assessDO.getRows("WO_Group_Info");
                            Long closeStartTime = null;
                            Long lastAssessmentId = null;
                            Row wo_Group_InfoRow = null;
                            Long closedTime = null;
                            while (it.hasNext()) {
                                wo_Group_InfoRow = (Row) it.next();
                                lastAssessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                                closedTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                            }
                            // Clearing ENDTIME makes the current group period open again. Its
                            // former end time becomes the start of a hold period covering the
                            // closed span.
                            closeStartTime = (Long) woGroupInfoRow.get("ENDTIME");
                            woGroupInfoRow.set("ENDTIME", null);
                            assessDO.updateRow(woGroupInfoRow);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                            // The span is measured from the end time of the last group row
                            // iterated, which may differ from the current row's end time.
                            Long timeSpent = getTimeSpentInMinutes(woId, closedTime, System.currentTimeMillis()); // closed time to current time

                            DataObject holdPeriodDO = DataAccess.constructDataObject();
                            Row timerStopNewRow = new Row("Hold_Period_Group");
                            timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                            timerStopNewRow.set("HOLD_TIME", closeStartTime);
                            timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                            timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                            holdPeriodDO.addRow(timerStopNewRow);
                            DataAccess.add(holdPeriodDO);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

}
