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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Helpers that keep the per-group timers of work order assessments: group segments, their SLA
 * sub-segments and hold periods.
 */
public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * Ends the current group timer segment of a work order when its group changes or its status is
     * updated. It records hold and SLA time spent, then opens the next segment or hold.
     */
    private void updateGroupTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long groupId = (Long) assessProp.get("GroupId");
        Long slaId = (Long) assessProp.get("slaId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        Long siteId = (Long) assessProp.get("siteId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);
        join = new Join("WO_Assessment", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
        sql.addJoin(join);
        Join slaGroupJoin = new Join("WO_Group_Info","WO_SLA_Group_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, 1);
        sql.addJoin(slaGroupJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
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
        // getRow on WO_Assessment later takes the first row, so this sort decides which assessment
        // is treated as the last.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment","EXECUTEDTIME"),false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null) {
            // One timestamp ends every closed segment and starts every new hold row, so the closed
            // and new intervals meet with no gap or overlap.
            Long currTimeAsEndTime = System.currentTimeMillis();
            // These flags are unboxed, so assessProp must hold IsReopened, IsReopenFromResolved
            // and IsGroupChanged, or a NullPointerException follows.
            boolean isReopened = (boolean) assessProp.get("IsReopened");
            boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
            Row woGroupInfoRow = null;
            Long closeOrResolvedTime = null;
            Long assessmentId = null;
            // Outside a reopen, the group row still running (ENDTIME null) is used, falling back
            // to the last row returned. On reopen, the last row gives the end time recorded at
            // close or resolution and its assessment id.
            if (!isReopened && !isReopenFromResolved) {
                crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
                woGroupInfoRow = assessDO.getRow("WO_Group_Info", crit);
        if (woGroupInfoRow == null) {
            Iterator<?> itr = assessDO.getRows("WO_Group_Info");
            while(itr.hasNext()) {
               woGroupInfoRow = (Row) itr.next();
            }
        }
            } else {
                Iterator<?> itr = assessDO.getRows("WO_Group_Info");
                while (itr.hasNext()) {
                    woGroupInfoRow = (Row) itr.next();
                    closeOrResolvedTime = (Long) woGroupInfoRow.get("ENDTIME");
                    assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
                }
            }

            boolean isGroupChanged = (boolean) assessProp.get("IsGroupChanged");
            // At least one WO_Group_Info row must be present. With none, woGroupInfoRow is null
            // here and this call throws.
            Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
            if (!isGroupChanged) {
                // Without a group from the caller, the current queue is taken. If the work order
                // has no queue row, the exception is logged, groupId stays null, and that null is
                // written back for addGroupInfo.
                if (groupId == null) {
                    Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
                    try {
                        groupId = (Long) group_QueueRow.get("QUEUEID");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
                    }
                    assessProp.put("GroupId", groupId);
                }
                String groupIdStr = null, groupInfoGroupIdStr = null;
                if (groupId != null) {
                    groupIdStr = groupId.toString();
                }
                if (groupInfoGroupId != null) {
                    groupInfoGroupIdStr = groupInfoGroupId.toString();
                }
                boolean isEqual = StringUtil.equals(groupIdStr, groupInfoGroupIdStr);
                // A false from the caller is overridden when the stored group differs from the
                // current one.
                if (isEqual) {
                    isGroupChanged = false;
                } else {
                    isGroupChanged = true;
                }
            }
            if (isGroupChanged) {
                long totalHoldPeriod = 0L;
                Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"),woGroupInfoRow.get("ASSESSMENTID"), 0);
                Iterator<?> itr = assessDO.getRows("Hold_Period_Group", assessmentCriteria);
                while (itr.hasNext()) {
                    Row grpHoldRow = (Row) itr.next();
                    Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                    Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
                    if (holdOffTime == null) {
                        Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                        // Nulls go in as -1 so getTimeSpent treats them as absent instead of
                        // querying them again.
                        holdPeriod = getTimeSpent(woId, holdTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                        grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                        grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                        assessDO.updateRow(grpHoldRow);
                    }
                    totalHoldPeriod += holdPeriod;
                }
                Row woAssessRow = assessDO.getRow("WO_Assessment");
                Long lastAssessmentId = (Long) woAssessRow.get("ASSESSMENTID");
                // Filling NEXTGROUPID takes this row out of later runs of the query above, which
                // only picks rows whose NEXTGROUPID is null.
                woGroupInfoRow.set("NEXTGROUPID", groupId);
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId == null) {
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                woGroupInfoRow.set("OPERATIONOWNERID", userId);
                Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
                // A row that already has an end time keeps its recorded TIMESPENT.
                if (oldEndTime == null) {
                    Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
                    Long timeSpent = 0L;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessmentId, 0);
                    Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                    // When SLA sub-rows exist, the group time is the sum of their TIMESPENT, with
                    // open ones closed at now, and holds are not subtracted. Otherwise the span
                    // from EXECUTEDTIME to now, less the holds, counts: a span worth 10 h with 3 h
                    // of holds gives 7 h.
                    if (slaGroupRows.hasNext()) {
                        while (slaGroupRows.hasNext()) {
                            Row slaGroupRow = slaGroupRows.next();
                            Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                                slaGroupRow.set("TIMESPENT", slaTimeSpent);
                                slaGroupRow.set("ENDTIME", currTimeAsEndTime);
                                assessDO.updateRow(slaGroupRow);
                            }
                            timeSpent = timeSpent + slaTimeSpent;
                        }
                    } else {
                        timeSpent = getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId) - totalHoldPeriod;
                    }
                    woGroupInfoRow.set("ENDTIME", currTimeAsEndTime);
                    woGroupInfoRow.set("TIMESPENT", timeSpent);
                }
                assessDO.updateRow(woGroupInfoRow);
                logger.log(Level.FINE, "updateGroupTimerStopAssessment : assessDO - {0}", new Object[]{assessDO});
                ResourcesUtil.getInstance().update(assessDO);
                // The interval from close or resolution to now is added as a finished hold on the
                // last group row found above, so that row does not count it.
                if (isReopenFromResolved || isReopened) {
                    Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                    DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                    Row timerStopNewRow = new Row("Hold_Period_Group");
                    timerStopNewRow.set("ASSESSMENTID", assessmentId);
                    timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
                    timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                    timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
                    holdPeriodDO.addRow(timerStopNewRow);
                    logger.log(Level.FINE, "updateGroupTimerStopAssessment : holdPeriodDO (isReopenFromResolved || isReopened)- {0}", new Object[]{holdPeriodDO});
                    DataAccessUtil.getInstance().add(holdPeriodDO);
                }
                // The new group segment starts at the same instant and gets an open hold row with
                // no HOLD_OFF_TIME. The hold loops of a later call close it.
                Long assessId = addGroupInfo(assessProp, currTimeAsEndTime);
                DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row grpHoldRow = new Row("Hold_Period_Group");
                grpHoldRow.set("ASSESSMENTID", assessId);
                grpHoldRow.set("HOLD_TIME", currTimeAsEndTime);
                holdPeriodDO.addRow(grpHoldRow);
                logger.log(Level.FINE, "updateGroupTimerStopAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
                DataAccessUtil.getInstance().add(holdPeriodDO);
            } else if (isStatusUpdated) {
                // Every open hold row in the result is closed here, not only those of the current
                // group row.
                Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
                while (itr.hasNext()) {
                    Row grpHoldRow = (Row) itr.next();
                    Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                    if(holdOffTime == null) {
                        Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                        Long timeSpent = getTimeSpent(woId, holdTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                        grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                        grpHoldRow.set("HOLD_PERIOD", timeSpent);
                        assessDO.updateRow(grpHoldRow);
                    }
                }
                // On reopen the group timer restarts by clearing ENDTIME. The interval from close
                // or resolution to now is stored as a finished hold, so it does not count as time
                // spent.
                if (isReopened || isReopenFromResolved) {
                    woGroupInfoRow.set("ENDTIME", null);
                    Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                    DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                    Row timerStopNewRow = new Row("Hold_Period_Group");
                    timerStopNewRow.set("ASSESSMENTID", assessmentId);
                    timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
                    timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                    timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
                    holdPeriodDO.addRow(timerStopNewRow);
                    logger.log(Level.FINE, "updateGroupTimerStopAssessment (isReopened || isReopenFromResolved) : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
                    DataAccessUtil.getInstance().add(holdPeriodDO);
                }
                Long assessId = (Long) assessDO.getFirstValue("WO_Group_Info", "ASSESSMENTID");
                Criteria slaGroupCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0);
                Row slaGroupRow =assessDO.getRow("WO_SLA_Group_Info",slaGroupCriteria);
                // With no SLA row yet for this group row, one is created from the assessment's
                // EXECUTEDTIME to now, less all hold periods of the row.
                if (slaGroupRow == null) {
                    Row assessRow = assessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"),assessId,0));
                    Long startTime = (Long) assessRow.get("EXECUTEDTIME");
                    Row oldSLARow = new Row("WO_SLA_Group_Info");
                    oldSLARow.set("ASSESSMENTID", assessId);
                    oldSLARow.set("STARTTIME",startTime);
                    oldSLARow.set("ENDTIME",currTimeAsEndTime);
                    Long totalHoldPeriod = 0L;
                    Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"),assessId, 0);
                    Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group", holdCriteria);
                    while (holdRows.hasNext()) {
                        Row holdRow = holdRows.next();
                        Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                        // The open holds closed in the loop above are already updated in assessDO,
                        // so this sum includes them. Every hold row here must carry HOLD_PERIOD,
                        // or unboxing throws.
                        totalHoldPeriod += holdPeriod;
                    }
                    Long timeSpent = getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId) - totalHoldPeriod;
                    oldSLARow.set("TIMESPENT", timeSpent);
                    assessDO.addRow(oldSLARow);
                } else {
                    // Otherwise only the still-open SLA row is closed. Rows already ended are left
                    // as they are.
                    slaGroupCriteria = slaGroupCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
                    Row woSLAGroupInfoRow = assessDO.getRow("WO_SLA_Group_Info", slaGroupCriteria);
                    if (woSLAGroupInfoRow != null) {
                        Long slaStartTime = (Long) woSLAGroupInfoRow.get("STARTTIME");
                        woSLAGroupInfoRow.set("ENDTIME", currTimeAsEndTime);
                        Long timeSpent = getTimeSpent(woId, slaStartTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                        woSLAGroupInfoRow.set("TIMESPENT", timeSpent);
                        assessDO.updateRow(woSLAGroupInfoRow);
                    }
                }
                assessDO.updateRow(woGroupInfoRow);
                logger.log(Level.FINE, "updateGroupTimerStopAssessment : assessDO - {0}", new Object[]{assessDO});
                ResourcesUtil.getInstance().update(assessDO);
                // After a status update an open hold row starts now for the current group row, to
                // be closed by the next call.
                DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row holdPeriodRow = new Row("Hold_Period_Group");
                holdPeriodRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
                holdPeriodRow.set("HOLD_TIME", currTimeAsEndTime);
                holdPeriodDO.addRow(holdPeriodRow);
                logger.log(Level.FINE, "updateGroupTimerStopAssessment isStatusUpdated : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
                DataAccessUtil.getInstance().add(holdPeriodDO);
            }
        }
    }

    /**
     * Returns the time between startTime and endTime as computed by getTimeSpentOnReq for the work
     * order's site, group and SLA. A result of zero or below gives 0.
     */
    public long getTimeSpent(Long woId, Long startTime, Long endTime, Long slaID, Long siteID, Long groupId) throws Exception {
        long timeSpent=0L;
        // A value of -1 marks an explicitly absent SLA / group; null means look it up
        if(slaID == null) {
            slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
        } else if(slaID.equals(-1L)) {
            slaID = null;
        }
        // If either site or group is null, both are read from the work order, so a supplied site
        // is replaced too. A group of -1 does not trigger this lookup.
        if(siteID == null || groupId == null) {
            Criteria siteCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
            SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
            sql.setCriteria(siteCriteria);
            sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            DataObject dataObj = DataAccessUtil.getInstance().get(sql);
            siteID = (Long) dataObj.getFirstValue("WorkOrder", "SITEID");
            if (dataObj.containsTable("WorkOrder_Queue")) {
                groupId = (Long) dataObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
            }
            // A work order with no site is passed on as -1 rather than null.
            if (siteID == null) {
                siteID = -1L;
            }
        }
        // -1 becomes null only after the lookup, so it means no group rather than look it up.
        if(groupId != null && groupId == -1L) {
            groupId = null;
        }
        timeSpent=WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime, endTime, woId, siteID, groupId, slaID, false);
        if(timeSpent>0L){
            return timeSpent;
        }
        return 0L;
    }

    /**
     * Returns an empty list, not null, when the work order has no assessment rows.
     */
    private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, Long slaId, Long siteId, HttpServletRequest request) throws Exception {
        DataObject statusDObj = getStatusDObj(woId);
        if(!statusDObj.containsTable("WO_Assessment")) {
            return new ArrayList<JSONObject>();
        }
        return getStatusObject(statusDObj, request, woId, slaId, siteId);
    }

}
