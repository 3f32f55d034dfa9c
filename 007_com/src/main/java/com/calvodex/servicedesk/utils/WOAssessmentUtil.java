package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that keeps the per-work-order assessment rows (group periods, hold periods, SLA
 * segments) in step with changes to the work order's status, queue and SLA.
 */
public class WOAssessmentUtil {

    private static WOAssessmentUtil assessmentUtil = null;
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    private static final String KEY_STATUS_ID = "StatusId";
    private static final String KEY_TECH_ID = "TechId";
    private static final String KEY_OLD_TECH_ID = "OldtechId";
    private static final String KEY_OLD_STATUS_ID = "OldstatusId";
    private static final String KEY_WORKORDER_ID = "WOId";
    private static final String KEY_IS_PENDING = "IsPending";
    private static final String KEY_IS_TIMER_STOPPED = "IsTimerStopped";
    private static final String KEY_GROUP_ID = "GroupId";
    private static final String KEY_CURRENT_GROUP_ID = "CurrentGroupId";
    private static final String KEY_OLD_GROUP_ID = "OldgroupId";
    private static final String KEY_IS_PENDING_OLD = "IsPendingOld";
    private static final String KEY_IS_TIMER_NOT_STOPPED_FOR_OLD = "IsTimerNotStopedOld";
    private static final String STATUS_TYPE_ACTIVE = "Active";
    private static final String STATUS_TYPE_CLOSED = "Closed";
    private static final String KEY_IS_REOPENED = "IsReopened";
    private static final String KEY_IS_REOPENED_RESOLVED = "IsReopenFromResolved";
    private static final String KEY_IS_GROUP_CHANGED = "IsGroupChanged";
    private static final String KEY_IS_TECH_CHANGED = "IsTechChanged";
    private static final String KEY_IS_STATUS_CHANGED = "IsStatusChanged";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TIME = "time";
    private static final String JSON_KEY_COMMENTS = "comments";
    private static final String JSON_KEY_TIME_IN_MINUTES = "timeInMinutes";
    private static final String JSON_KEY_START_TIME = "sTime";
    private static final String JSON_KEY_END_TIME = "eTime";
    private static final String JSON_KEY_COLOR = "color";
    private static final String JSON_KEY_SUPPORT_REP = "SRep";
    private static final String JSON_KEY_GROUP = "Group";
    private static final String STRING_HYPHEN = "-";
    private static final String JSON_KEY_SLA = "SLA";
    private static final String JSON_KEY_OVERDUE = "Overdue";
    private static final String JSON_KEY_FR_SLA = "FR_SLA";
    private static final String JSON_KEY_FR_OVERDUE = "FR_Overdue";
    private static final String JSON_KEY_IS_CLOSED = "isClosed";
    private static final String JSON_KEY_CLOSED_COLOR = "closedColor";
    private static final String JSON_KEY_CLOSED_NAME = "closedName";
    private static final String JSON_KEY_OTHER_INFO = "otherInfo";
    private static final String JSON_KEY_GROUP_INFO = "GroupChartInfo";
    private static final String JSON_KEY_TECH_CHART_INFO = "TechChartInfo";
    private static final String JSON_KEY_STATUS_CHART_INFO = "StatusChartInfo";
    private static final String JSON_KEY_TECH_SUMMATION = "techSumation";
    private static final String JSON_KEY_GROUP_SUMMATION = "groupSumation";
    private static final String JSON_KEY_REAL_TIME = "realTime";
    private static final String JSON_KEY_LABEL = "label";
    public static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";
    private static final String TECHNICIAN = "technician";
    private static final String GROUP = "group";
    private static final String JSON_KEY_ID = "id";

    private static final String IS_SLA_CHANGED = "isSLAChanged";
    private static final String OLD_SLA_ID = "oldSLAId";
    private static final String SLA_ID = "slaId";
    private static final String SITE_ID = "siteId";

    private WOAssessmentUtil() throws Exception {
        logger.log(Level.INFO, "Inside WOAssessmentUtil ...");
        rUtil = ResourcesUtil.getInstance();
    }

    /**
     * Synchronized so that two callers arriving before the first instance exists cannot each build
     * one and take separate ResourcesUtil handles.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
        if (assessmentUtil == null) {
            assessmentUtil = new WOAssessmentUtil();
        }
        return assessmentUtil;
    }

    /**
     * Acts only when the data object carries WorkOrderStates or WorkOrder_Queue. The total,
     * unassigned and on-hold age columns are refreshed whenever either table is present, even when
     * no branch above matched.
     */
    public void workOrderAssessment(DataObject woDObj) throws Exception {
        logger.log(Level.FINE, "inside workOrderAssessment : woDObj - {0}", new Object[]{woDObj});
        if (woDObj.containsTable("WorkOrderStates") || woDObj.containsTable("WorkOrder_Queue")) {
            // Assumes the caller passes a WritableDataObject; any other DataObject fails here with
            // a ClassCastException that reaches the caller.
            WritableDataObject wDObj = (WritableDataObject) woDObj;
            HashMap<String, String> insertMap = wDObj.getActionsFor("insert");
            HashMap<String, String> updateMap = wDObj.getActionsFor("update");
            // Any non-null insert map wins, so update actions on the same object are then ignored.
            // A WorkOrderStates insert takes precedence over a queue-only insert.
            if (insertMap != null) {
                if (insertMap.containsKey("WorkOrderStates")) {
                    getAssessmentDataOnInsert(woDObj);
                } else if (insertMap.containsKey("WorkOrder_Queue")) {
                    insertOnlyGroupForAssessment(woDObj);
                }
            } else if (updateMap != null && (updateMap.containsKey("WorkOrderStates") || updateMap.containsKey("WorkOrder_Queue") || updateMap.containsKey("WorkOrder"))) {
                getAssessmentDataOnUpdate(woDObj);
            }
            updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(woDObj);
        }
    }
        /**
         * Closes every open group period of the work order at one instant. If the current status
         * is pending, it then opens a new period for the new queue. Exceptions are printed and
         * swallowed, so updates already written stay in place if the later add fails.
         */
        private void insertOnlyGroupForAssessment(DataObject woDObj) throws Exception {
        // One timestamp serves both as the end of the closed periods and the start of the new one,
        // so the periods meet with no gap.
        Long systemTime = System.currentTimeMillis();
        try {
            if (woDObj != null && !woDObj.isEmpty()) {
                Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
                Long woId = null;
                Long groupId = null;
                Long siteId = null;
                Long slaId = null;
                Row wo_row = woDObj.getRow("WorkOrder");
                if (wo_row != null) {
                    siteId = wo_row.getLong("SITEID");
                    slaId = wo_row.getLong("SLAID");
                    // -1 stands in for a missing SLA or site so getTimeSpent always receives a
                    // value. Both stay null when the data object has no WorkOrder row.
                    slaId = slaId == null ? -1L : slaId.longValue();
                    siteId = siteId == null ? -1L : siteId.longValue();
                }
                if (wo_queueRow != null) {
                    woId = (Long) wo_queueRow.get("WORKORDERID");
                    groupId = (Long) wo_queueRow.get("QUEUEID");
                    // Only the queue row is in this object, so the status is read from the stored
                    // WorkOrderStates.
                    Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
                    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
                    Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
                    sqi.addJoin(join);
                    join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
                    sqi.addJoin(join);
                    Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
                    sqi.addJoin(slaJoin);
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
                    sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
                    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
                    sqi.setCriteria(crit);
                    DataObject assessDO = DataAccessUtil.getInstance().get(sqi);
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0);
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
                    // Iterates the group periods that still have no end time.
                    Iterator<?> itr = assessDO.getRows("WO_Group_Info", crit);
                    while (itr.hasNext()) {
                        Row woGroupInfoRow = (Row) itr.next();
                        Long assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
                        Long endTime = (Long) woGroupInfoRow.get("ENDTIME");
                        long timeSpent = 0;
                        crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                        Row assessmentRow = assessDO.getRow("WO_Assessment", crit);
                        Long executionTime = (Long) assessmentRow.get("EXECUTEDTIME");
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, 0);
                        // With no SLA segments, group time is the elapsed time since the
                        // assessment minus the hold period still open. With segments, group time
                        // is the sum of the segment times.
                        Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
                        if (slaRow == null) {
                            crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
                            crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, 0));
                            Row timerStoppedPeriodRow = assessDO.getRow("Hold_Period_Group", crit);
                            if (timerStoppedPeriodRow != null) {
                                Long timerStoppedTime = (Long) timerStoppedPeriodRow.get("HOLD_TIME");
                                // The open hold is closed at systemTime and its length is kept for
                                // the subtraction below. Only the hold row with no HOLD_OFF_TIME
                                // is considered.
                                timeSpent = getTimeSpent(woId, timerStoppedTime, systemTime, slaId, siteId, groupId == null ? -1L : groupId);
                                timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);
                                timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);
                                assessDO.updateRow(timerStoppedPeriodRow);
                            }
                            // Example: assessment executed at minute 0, open hold from minute 40,
                            // now minute 100. The hold period is 60, and the group gets 100 - 60 =
                            // 40, measured by getTimeSpent.
                            timeSpent = getTimeSpent(woId, executionTime, systemTime, slaId, siteId, groupId == null ? -1L : groupId) - timeSpent;
                        } else {
                            Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                            while (slaRows.hasNext()) {
                                Row slaGroupRow = slaRows.next();
                                Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
                                // Segments already closed keep their stored TIMESPENT. Only the
                                // open segment is ended at systemTime. Example: closed segments of
                                // 30 and 15 plus one opened 20 minutes ago gives 65.
                                if (slaTimeSpent == null) {
                                    Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
                                    slaTimeSpent = getTimeSpent(woId, slaStartTime, systemTime, slaId, siteId, groupId == null ? -1L : groupId);
                                    slaGroupRow.set("ENDTIME", systemTime);
                                    slaGroupRow.set("TIMESPENT", slaTimeSpent);
                                    assessDO.updateRow(slaGroupRow);
                                }
                                timeSpent += slaTimeSpent;
                            }
                        }
                        // The next group and the operation owner are recorded only when closing a
                        // period that had no end. With no current user, the system user becomes
                        // the owner.
                        if (endTime == null) {
                            woGroupInfoRow.set("NEXTGROUPID", groupId);
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            if (userId == null) {
                                userId = ServiceDeskUtil.getInstance().getSystemUser();
                            }
                            woGroupInfoRow.set("OPERATIONOWNERID", userId);
                        }
                        woGroupInfoRow.set("ENDTIME", systemTime);
                        woGroupInfoRow.set("TIMESPENT", timeSpent);
                        assessDO.updateRow(woGroupInfoRow);
                        logger.log(Level.FINE, "insertOnlyGroupForAssessment : assessDO - {0}", new Object[]{assessDO});
                        // The whole assessDO is written after each closed period, so earlier
                        // periods are already stored if a later iteration fails.
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                    // A new group period starts only for a pending status. Otherwise the work
                    // order is left with no open group period.
                    if (isPending) {
                        DataObject newAssessDO = DataAccessUtil.getInstance().constructDataObject();
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", systemTime);
                        newAssessDO.addRow(woAssessRow);
                        Row woGroupInfoNewRow = new Row("WO_Group_Info");
                        // The child rows take ASSESSMENTID from the unsaved assessment row so that
                        // all rows are added together in one data object.
                        woGroupInfoNewRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woGroupInfoNewRow.set("GROUPID", groupId);
                        newAssessDO.addRow(woGroupInfoNewRow);
                        // A clock-stopping status opens a hold row instead of an SLA segment. This
                        // matches the closing logic above, which looks for SLA segments first.
                        if (isClockStop) {
                            Row timerStoppedPeriodGroupRow = new Row("Hold_Period_Group");
                            timerStoppedPeriodGroupRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                            timerStoppedPeriodGroupRow.set("HOLD_TIME", systemTime);
                            newAssessDO.addRow(timerStoppedPeriodGroupRow);
                        } else {
                            Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
                            woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                            woSLAGroupInfoRow.set("STARTTIME", systemTime);
                            newAssessDO.addRow(woSLAGroupInfoRow);
                        }
                        logger.log(Level.FINE, "insertOnlyGroupForAssessment - newAssessDO : {0}", new Object[]{newAssessDO});
                        DataAccessUtil.getInstance().add(newAssessDO);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

        /**
         * Collects the current and original status, technician, group and SLA of a work order
         * under the KEY_ and JSON-style keys. Returns an empty map for a null or empty object. Any
         * exception is logged and swallowed, so callers may get a partly filled map.
         */
        public HashMap<String, Object> getRequiredDataAsHashMap(DataObject woDObj) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        try {
            Long woId = null;
            if (woDObj != null && !woDObj.isEmpty()) {
                Row wosRow = woDObj.getRow("WorkOrderStates");
                Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
                Row woRow = woDObj.getRow("WorkOrder");
                Long slaId = null;
                Long oldSLAId = null;
                Long statusId = null;
                Long oldStatusId = null;
                Long groupId = null;
                Long oldGroupId = null;
                Long technicianId = null;
                Long oldTechnicianId = null;
                Long siteId = null;
                Long currentGroupId = null;
                // Defaults apply when the status lookups below throw.
                boolean isTimerNotStoped = Boolean.TRUE;
                boolean isTimerNotStopedOld = Boolean.TRUE;
                boolean isPending = Boolean.FALSE;
                // Null means the old pending state is not known yet; the queue branch below fills
                // it only in that case.
                Boolean isPendingOld = null;
                if (wosRow != null) {
                    woId = (Long) wosRow.get("WORKORDERID");
                    technicianId = (Long) wosRow.get("OWNERID");
                    oldTechnicianId = (Long) wosRow.getOriginalValue("OWNERID");
                    statusId = (Long) wosRow.get("STATUSID");
                    oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                    if (oldStatusId != null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                        isTimerNotStopedOld = isCompletedStatus(oldStatusId);
                    } else {
                        try {
                            isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                            isTimerNotStopedOld = isCompletedStatus(statusId);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "status id is null for first time", ex);
                        }
                    }
                    map.put(KEY_STATUS_ID, statusId);
                    map.put(KEY_TECH_ID, technicianId);
                    map.put(KEY_OLD_TECH_ID, oldTechnicianId);
                    map.put(KEY_OLD_STATUS_ID, oldStatusId);
                }
                if (wo_queueRow != null) {
                    groupId = (Long) wo_queueRow.get("QUEUEID");
                    oldGroupId = (Long) wo_queueRow.getOriginalValue("QUEUEID");
                    // Queue-only change: the status comes from the stored WorkOrderStates row.
                    if (wosRow == null) {
                        woId = (Long) wo_queueRow.get("WORKORDERID");
                        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
                        statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");
                    }
                    if (isPendingOld == null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                        isTimerNotStopedOld = isCompletedStatus(statusId);
                    }
                }
                else {
                    map.put(KEY_CURRENT_GROUP_ID, WorkOrderUtil.getInstance().getWorkorderGroupId(woId));
                }
                try {
                    isTimerNotStoped = isCompletedStatus(statusId);
                    isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "status id is null while geting value from cache.  {0}", e);
                }
                if (woRow == null) {
                    // Loaded from storage when the object holds no WorkOrder row; the SLA is then
                    // reported as unchanged.
                    woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", woId);
                    slaId = (Long) woRow.get("SLAID");
                    siteId = (Long) woRow.get("SITEID");
                    map.put(SLA_ID, slaId);
                    map.put(OLD_SLA_ID, slaId);
                    map.put(IS_SLA_CHANGED, Boolean.FALSE);
                    map.put(SITE_ID, siteId);
                }
                else {
                    slaId = (Long) woRow.get("SLAID");
                    oldSLAId = (Long) woRow.getOriginalValue("SLAID");
                    Boolean isSLAChanged = Boolean.FALSE;
                    siteId = (Long) woRow.get("SITEID");
                    // Null-safe inequality. Null to 5 and 5 to null count as changed; null to null
                    // and 5 to 5 do not.
                    if ((slaId != null && !slaId.equals(oldSLAId)) || (oldSLAId != null && !oldSLAId.equals(slaId))) {
                        isSLAChanged = Boolean.TRUE;
                    }
                    map.put(IS_SLA_CHANGED, isSLAChanged);
                    map.put(OLD_SLA_ID, oldSLAId);
                    map.put(SLA_ID, slaId);
                    map.put(SITE_ID, siteId);
                }
                map.put(KEY_WORKORDER_ID, woId);
                map.put(KEY_IS_PENDING, isPending);
                // The IsTimerStopped key carries the isCompletedStatus result for the current
                // status.
                map.put(KEY_IS_TIMER_STOPPED, isTimerNotStoped);
                map.put(KEY_GROUP_ID, groupId);
                map.put(KEY_OLD_GROUP_ID, oldGroupId);
                map.put(KEY_IS_PENDING_OLD, isPendingOld);
                map.put(KEY_IS_TIMER_NOT_STOPPED_FOR_OLD, isTimerNotStopedOld);
                // Old type is Closed only when the old status is not pending and isCompletedStatus
                // is false. New type is Active when the status is pending or isCompletedStatus is
                // true. IsReopened is true only for Closed to Active. Example: old not pending and
                // not completed, new pending gives IsReopened true. Old not pending and completed
                // gives IsReopenFromResolved true and old type Active.
                String oldStatusType = STATUS_TYPE_ACTIVE;
                String statusType = STATUS_TYPE_CLOSED;
                boolean isReopenFromResolved = false;
                if (!isPendingOld) {
                    if (isTimerNotStopedOld) {
                        isReopenFromResolved = true;
                    } else {
                        oldStatusType = STATUS_TYPE_CLOSED;
                    }
                }
                if (isPending) {
                    statusType = STATUS_TYPE_ACTIVE;
                } else if (isTimerNotStoped) {
                    statusType = STATUS_TYPE_ACTIVE;
                }
                
                if (STATUS_TYPE_CLOSED.equals(oldStatusType) && STATUS_TYPE_ACTIVE.equals(statusType)) {
                    map.put(KEY_IS_REOPENED, Boolean.TRUE);
                } else {
                    map.put(KEY_IS_REOPENED, Boolean.FALSE);
                }
                map.put(KEY_IS_REOPENED_RESOLVED, isReopenFromResolved);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
        }
        return map;
    }
	
        }
