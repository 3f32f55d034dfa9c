package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the group and SLA timers of a work order's assessments. It closes open hold periods and
 * SLA segments when the group, status or SLA changes, and records how long each group held the
 * request.
 */
public class WOAssessmentUtil
{
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * Returns true only when the work order has a WO_Group_Info row. Otherwise nothing is written
     * and false is returned. IsGroupChanged, IsReopened and IsReopenFromResolved are unboxed, so
     * they must be present in assessProp whenever that row exists. GroupId may be written back
     * into assessProp.
     */
    private boolean updateGroupTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception
    {
        Long woId = (Long) assessProp.get("WOId");
        Long groupId = (Long) assessProp.get("GroupId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
		Long slaId = (Long) assessProp.get("slaId");
		Long siteId = (Long) assessProp.get("siteId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        Long statusId = (Long) assessProp.get("StatusId");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info",
                new String[]
                {
                    "ASSESSMENTID"
                }, new String[]
                {
                    "ASSESSMENTID"
                }, 2);

        sql.addJoin(join);

        join = new Join("WO_Group_Info", "Hold_Period_Group",
                new String[]
                {
                    "ASSESSMENTID"
                }, new String[]
                {
                    "ASSESSMENTID"
                }, 1);

        sql.addJoin(join);

        join = new Join("WO_Assessment", "WorkOrder_Queue",
                new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);

        sql.addJoin(join);
        Join slaGroupJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
        sql.addJoin(slaGroupJoin);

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
        sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));

        // The sort is newest first, so getFirstRow("WO_Assessment") returns the latest assessment.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null)
        {
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            Row assessRow = assessDO.getFirstRow("WO_Assessment");
            if (woGroupInfoRow != null)
            {
                // A missing key here throws NullPointerException on unboxing.
                boolean isGroupChanged = (Boolean) assessProp.get("IsGroupChanged");
                boolean isReopened = (Boolean) assessProp.get("IsReopened");
                boolean isReopenFromResolved = (Boolean) assessProp.get("IsReopenFromResolved");

                Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
                // When the caller did not flag a group change, the change is worked out again by
                // comparing the ids as strings. Two null ids count as equal, so they mean no
                // change.
                if (!isGroupChanged)
                {
                    if (groupInfoGroupId != groupId)
                    {
                        isGroupChanged = true;
                    }

                    // With no group given, the work order's queue id is used instead and written
                    // back into assessProp, so addGroupInfo sees the same value.
                    if (groupId == null)
                    {
                        Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
                        // A failure here is only logged, and groupId stays null.
                        try
                        {
                            groupId = (Long) group_QueueRow.get("QUEUEID");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
                        }
                        assessProp.put("GroupId", groupId);
                    }

                    String groupIdStr = null;
                    if (groupId != null)
                    {
                        groupIdStr = groupId.toString();
                    }
                    String groupInfoGroupIdStr = null;
                    if (groupInfoGroupId != null)
                    {
                        groupInfoGroupIdStr = groupInfoGroupId.toString();
                    }
                    boolean isEqual = StringUtil.equals(groupIdStr, groupInfoGroupIdStr);
                    if (isEqual)
                    {
                        isGroupChanged = false;
                    }
                    else
                    {
                        isGroupChanged = true;
                    }
                }
                // A single timestamp is taken so that every hold period, SLA segment and group end
                // closed in this call ends at the same instant.
                Long endTime = System.currentTimeMillis();
                if (isGroupChanged)
                {
                    long totalHoldPeriod = 0l;
                    Iterator itrHold = assessDO.getRows("Hold_Period_Group");
                    while (itrHold.hasNext())
                    {
                        Row grpHoldRow = (Row) itrHold.next();
                        Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                        Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
                        // Only open hold periods (no HOLD_OFF_TIME) are closed at endTime with
                        // their measured length. Rows already closed keep their stored
                        // HOLD_PERIOD.
                        if (holdOffTime == null)
                        {
                            Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                            Long holdPeriodId = (Long) grpHoldRow.get("HOLD_PERIOD_ID");
                            // Null SLA, site and group ids are passed to getTimeSpent as -1.
                            holdPeriod = getTimeSpent(woId, holdTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                    siteId == null ? -1 : siteId, groupId == null? -1 : groupId);
                            grpHoldRow.set("HOLD_OFF_TIME", endTime);
                            grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                            assessDO.updateRow(grpHoldRow);
                        }
                        totalHoldPeriod = totalHoldPeriod + holdPeriod;
                    }
                    woGroupInfoRow.set("NEXTGROUPID", groupId);

                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if (userId == null)
                    {
                        userId = ServiceDeskUtil.getInstance().getSystemUser();
                    }
                    woGroupInfoRow.set("OPERATIONOWNERID", userId);
                    Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
                    // Group time is computed only once. A group row that already has ENDTIME keeps
                    // its ENDTIME and TIMESPENT.
                    if (oldEndTime == null)
                    {
                        Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                        Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                        Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
                        Long timeSpent = 0l;
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), currentAssessId, 0);
                        Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                        // When the assessment has SLA segments, time spent is the sum of their
                        // TIMESPENT, and any open segment is closed at endTime first. Otherwise it
                        // is the whole span from EXECUTEDTIME minus this assessment's holds. For
                        // example, a 10,000 ms span with holds of 3,000 and 2,000 gives 5,000.
                        if (slaGroupRows.hasNext()) {
                            while (slaGroupRows.hasNext()) {
                                Row slaGroupRow = slaGroupRows.next();
                                Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
                                if (slaTimeSpent == null) {
                                    Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
                                    slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                            siteId == null ? -1 : siteId, groupId == null? -1 : groupId);
                                    slaGroupRow.set("TIMESPENT", slaTimeSpent);
                                    slaGroupRow.set("ENDTIME", endTime);
                                    assessDO.updateRow(slaGroupRow);
                                }
                                timeSpent = timeSpent + slaTimeSpent;
                            }
                        } else {
                            Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), currentAssessId, 0);
                            Long holdTimeSpent = 0l;
                            Iterator holdPeriodItr = assessDO.getRows("Hold_Period_Group", holdCrit);
                            while (holdPeriodItr.hasNext()) {
                                Row holdPeriodGroupRow = (Row) holdPeriodItr.next();
                                Long localHoldTimeSpent = (Long) holdPeriodGroupRow.get("HOLD_PERIOD");
                                holdTimeSpent = holdTimeSpent + localHoldTimeSpent;
                            }
                            timeSpent = getTimeSpent(woId, actualStartTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                    siteId == null ? -1 : siteId, groupId == null? -1 : groupId) - holdTimeSpent;
                        }
                        woGroupInfoRow.set("ENDTIME", endTime);
                        woGroupInfoRow.set("TIMESPENT", timeSpent);
                    }
                    assessDO.updateRow(woGroupInfoRow);

                    // On a reopen, the interval from the group's ENDTIME to now is recorded as a
                    // hold. If the latest hold row belongs to this assessment, its open period is
                    // closed. Otherwise a new closed hold row is added.
                    if (isReopened || (isReopenFromResolved && isStatusUpdated))
                    {
                        Long closeStartTime = null;
                        Long lastAssessmentId = null;
                        Row wo_Group_InfoRow = assessDO.getRow("WO_Group_Info");
                        if (wo_Group_InfoRow != null)
                        {
                            closeStartTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                            lastAssessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                        }
                        Iterator itr = assessDO.getRows("Hold_Period_Group");
                        Row timerStopRow = null;
                        Long lastOnHoldAssessmentId = null;
                        // After the loop, lastOnHoldAssessmentId holds the assessment of the last
                        // hold row returned.
                        while (itr.hasNext())
                        {
                            timerStopRow = (Row) itr.next();
                            lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
                        }
                        Long timeSpent = getTimeSpent(woId, closeStartTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                    siteId == null ? -1 : siteId, groupId == null? -1 : groupId);

                        String lastOnHoldAssessmentIdStr = null;
                        if (lastOnHoldAssessmentId != null)
                        {
                            lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
                        }

                        boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
                        if (isEqual)
                        {
                            Iterator holdItr = assessDO.getRows("Hold_Period_Group");
                            while (holdItr.hasNext())
                            {
                                Row grpHoldRow = (Row) holdItr.next();
                                Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                                if (holdOffTime == null)
                                {
                                    Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                                    Long holdPeriod = getTimeSpent(woId, holdTime, endTime,
                                            oldSLAId == null ? -1 : oldSLAId,
                                            siteId == null ? -1 : siteId, groupId == null? -1 : groupId);
                                    grpHoldRow.set("HOLD_OFF_TIME", endTime);
                                    grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                                    assessDO.updateRow(grpHoldRow);
                                }
                            }
                        }
                        else
                        {
                            // The new hold row is stored through its own DataObject with add, not
                            // through assessDO.
                            DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                            Row timerStopNewRow = new Row("Hold_Period_Group");
                            timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                            timerStopNewRow.set("HOLD_TIME", closeStartTime);
                            timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                            timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                            holdPeriodDO.addRow(timerStopNewRow);
                            logger.log(Level.FINE, "updateGroupTimerRunningAssessment : holdPeriodDO - {0}", new Object[]
                            {
                                holdPeriodDO
                            });
                            DataAccessUtil.getInstance().add(holdPeriodDO);
                        }
                    }
                    logger.log(Level.FINE, "updateGroupTimerRunningAssessment : assessDO - {0}", new Object[]
                    {
                        assessDO
                    });
                    // addGroupInfo gets the same endTime that closed this group's row.
                    ResourcesUtil.getInstance().update(assessDO);
                    addGroupInfo(assessProp, endTime);
                }
                else if (isStatusUpdated)
                {
                    // This is a reopen with no group change. The group row's ENDTIME is cleared so
                    // its timer runs again, and the closed interval is added as a hold row on
                    // assessDO.
                    if (isReopened || isReopenFromResolved)
                    {
                        Long lastAssessmentId = null;
                        Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
                        Long closedTime = null;
                        if (wo_Group_InfoRow != null)
                        {
                            lastAssessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                            closedTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                        }

                        Long closeStartTime = (Long) woGroupInfoRow.get("ENDTIME");
                        woGroupInfoRow.set("ENDTIME", null);

                        assessDO.updateRow(woGroupInfoRow);

                        // This reads the clock again, so the stored period can be slightly longer
                        // than HOLD_OFF_TIME minus HOLD_TIME.
                        Long timeSpent = getTimeSpent(woId, closedTime, System.currentTimeMillis(),
                                oldSLAId == null ? -1 : oldSLAId,
                                siteId == null ? -1 : siteId, groupId == null? -1 : groupId);

                        Row timerStopNewRow = new Row("Hold_Period_Group");
                        timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                        timerStopNewRow.set("HOLD_TIME", closeStartTime);
                        timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                        timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                        assessDO.addRow(timerStopNewRow);
                    }
                    else
                    {
                        // For any other status change, every open hold period is closed at
                        // endTime.
                        Long stoppedTimerTimePeriod = null;
                        Long oldStatusId = (Long) assessProp.get("OldstatusId");
                        Iterator itr = assessDO.getRows("Hold_Period_Group");
                        while (itr.hasNext())
                        {
                            Row timerStoppedPeriod_GroupRow = (Row) itr.next();

                            Long holdOffTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null)
                            {
                                Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                                stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime,
                                        oldSLAId == null ? -1 : oldSLAId,
                                        siteId == null ? -1 : siteId, groupId == null? -1 : groupId);

                                timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
                                timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);

                                assessDO.updateRow(timerStoppedPeriod_GroupRow);
                            }
                        }
                    }

                    Long oldStatusId = (Long) assessProp.get("OldstatusId");
                    Long assessId = (Long) assessDO.getFirstValue("WO_Group_Info", "ASSESSMENTID");
                    Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info", new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0));
                    // An assessment with no SLA segment gets one covering EXECUTEDTIME to endTime
                    // minus its holds. Later totals can then be summed from segments alone.
                    if (slaGroupRow == null) {
                        Long startTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long totalHoldPeriod = 0l;
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, 0);
                        Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group", holdCriteria);
                        while (holdRows.hasNext()) {
                            Row holdRow = holdRows.next();
                            Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                            totalHoldPeriod += holdPeriod;
                        }
                        Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                siteId == null ? -1 : siteId, groupId == null? -1 : groupId) - totalHoldPeriod;
                        Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
                        oldSLAGroupRow.set("ASSESSMENTID", assessId);
                        oldSLAGroupRow.set("STARTTIME", startTime);
                        oldSLAGroupRow.set("ENDTIME", endTime);
                        oldSLAGroupRow.set("TIMESPENT", timeSpent);
                        assessDO.addRow(oldSLAGroupRow);
                    }

                    // A new open SLA segment starts at endTime only when the old status is either
                    // not pending or stops the clock.
                    if (oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))) {
                        Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
                        woSLAGroupInfoRow.set("ASSESSMENTID", assessId);
                        woSLAGroupInfoRow.set("STARTTIME", endTime);
                        assessDO.addRow(woSLAGroupInfoRow);
                    }
                    logger.log(Level.FINE, "updateGroupTimerRunningAssessment : assessDO - {0}", new Object[]
                    {
                        assessDO
                    });
                    ResourcesUtil.getInstance().update(assessDO);
                }
                else if(isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)){
                    Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
                    Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
                    Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
                    Long lastAssessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessmentId, 0);
                    Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);

                    if(slaGroupRow == null){
                        Long totalHoldPeriod = 0l;
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), lastAssessmentId, 0);
                        Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group", holdCriteria);
                        while (holdRows.hasNext()) {
                            Row holdRow = holdRows.next();
                            Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                            totalHoldPeriod += holdPeriod;
                        }
                        Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                            siteId == null ? -1 : siteId, groupId == null? -1 : groupId) - totalHoldPeriod;
                        Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
                        oldSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
                        oldSLAGroupRow.set("STARTTIME", startTime);
                        oldSLAGroupRow.set("ENDTIME", endTime);
                        oldSLAGroupRow.set("TIMESPENT", timeSpent);
                        assessDO.addRow(oldSLAGroupRow);
                    }
                    else{
                        // Only the segment with a null ENDTIME is closed, and closed segments are
                        // left alone. If no segment is open, nothing is closed, but a new segment
                        // is still added below.
                        slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
                        slaGroupRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
                        if(slaGroupRow != null){
                            startTime = (Long) slaGroupRow.get("STARTTIME");
                            slaGroupRow.set("ENDTIME", endTime);
                            Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId == null ? -1 : oldSLAId,
                                siteId == null ? -1 : siteId, groupId == null? -1 : groupId);
                            slaGroupRow.set("TIMESPENT", timeSpent);
                            assessDO.updateRow(slaGroupRow);
                        }
                    }
                    Row newSLAGroupRow = new Row("WO_SLA_Group_Info");
                    newSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
                    newSLAGroupRow.set("STARTTIME", endTime);
                    assessDO.addRow(newSLAGroupRow);
                    logger.log(Level.FINE, "updateGroupTimerRunningAssessment : assessDO - {0}", new Object[]
                    {
                        assessDO
                    });
                    // This branch saves through DataAccessUtil, while the other two branches save
                    // through ResourcesUtil.
                    DataAccessUtil.getInstance().update(assessDO);
                }
                // true is returned whenever a group row existed, even if no branch changed
                // anything.
                return true;
            }
        }
        return false;
    }

}
