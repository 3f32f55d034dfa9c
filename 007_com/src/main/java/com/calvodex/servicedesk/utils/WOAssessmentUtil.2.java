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
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    
    /**
     * Writes the first assessment record of a new work order: one WO_Assessment row plus status,
     * group and technician entries, all timed from the same currTime.
     */
    public void getAssessmentDataOnInsert(DataObject woDObj) throws Exception {
        try {
            // Without a status row or a status id, no assessment rows are written and the method
            // returns quietly.
            if ((woDObj.getRow("WorkOrderStates") == null) || (woDObj.getRow("WorkOrderStates").getLong("STATUSID") == null)) {
                return;
            }
            HashMap<String, Object> map = getRequiredDataAsHashMap(woDObj);
            Long woId = (Long) map.get("WOId");
            Long technicianId = (Long) map.get("TechId");
            Long groupId = (Long) map.get("GroupId");
            Long currTime = System.currentTimeMillis();
            Long statusId = (Long) map.get("StatusId");
            boolean isTimerStoped = (Boolean) map.get("IsTimerStopped");
            boolean isPending = (Boolean) map.get("IsPending");

            if ((woDObj != null) && (!woDObj.isEmpty())) {
                DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
                Row woAssessRow = new Row("WO_Assessment");
                woAssessRow.set("WORKORDERID", woId);
                woAssessRow.set("EXECUTEDTIME", currTime);
                assessDO.addRow(woAssessRow);

                Row woStatusInfoRow = new Row("WO_Status_Info");
                // Every child row copies ASSESSMENTID from woAssessRow, so the assessment row has
                // to be built before any child row takes its value.
                woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woStatusInfoRow.set("STATUSID", statusId);
                // A request created in closed status gets a finished status entry and no SLA status entry.
                if (SDUtil.getStatusInternalName(statusId, "").equals("Closed")) {
                    // A closed status points to itself as the next status, with zero time spent,
                    // so this entry starts already finished.
                    woStatusInfoRow.set("NEXTSTATUSID", statusId);
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    // With no current user, the system user is recorded as the operation owner.
                    if (userId == null) {
                        userId = ServiceDeskUtil.getInstance().getSystemUser();
                    }
                    woStatusInfoRow.set("OPERATIONOWNERID", userId);
                    woStatusInfoRow.set("ENDTIME", currTime);
                    woStatusInfoRow.set("TIMESPENT", 0L);
                } else {
                    Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                    woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                    woSLAStatusInfoRow.set("STARTTIME", currTime);
                    assessDO.addRow(woSLAStatusInfoRow);
                }
                assessDO.addRow(woStatusInfoRow);

                Row woGroupInfoRow = new Row("WO_Group_Info");
                Row woTechInfoRow = new Row("WO_Tech_Info");
                woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woGroupInfoRow.set("GROUPID", groupId);

                // When the status is not pending, the group entry is closed at creation with zero
                // time spent. The technician entry below follows the same rule.
                if (!isPending) {
                    woGroupInfoRow.set("ENDTIME", currTime);
                    woGroupInfoRow.set("TIMESPENT", 0l);
                }
                assessDO.addRow(woGroupInfoRow);

                // An SLA timer row is started only while pending with the timer running. A pending
                // status with the timer stopped gets hold period rows instead.
                if (isPending && !isTimerStoped) {
                    Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
                    woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                    woSLAGroupInfoRow.set("STARTTIME", currTime);
                    assessDO.addRow(woSLAGroupInfoRow);
                }

                woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woTechInfoRow.set("TECHNICIANID", technicianId);

                if (!isPending) {
                    woTechInfoRow.set("ENDTIME", currTime);
                    woTechInfoRow.set("TIMESPENT", 0l);
                }
                assessDO.addRow(woTechInfoRow);

                if (isPending && !isTimerStoped) {
                    Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
                    woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                    woSLATechInfoRow.set("STARTTIME", currTime);
                    assessDO.addRow(woSLATechInfoRow);
                }
                /////// Updating the timer stopped in the table

                if (isTimerStoped && isPending) {
                    // Group and technician each get their own hold row on the same ASSESSMENTID,
                    // both opened at creation.
                    Row timerStoppedPeriod_GroupRow = new Row("Hold_Period_Group");
                    Row timerStoppedPeriod_TechRow = new Row("Hold_Period_Tech");
                    timerStoppedPeriod_GroupRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
                    timerStoppedPeriod_GroupRow.set("HOLD_TIME", System.currentTimeMillis());
                    assessDO.addRow(timerStoppedPeriod_GroupRow);
                    timerStoppedPeriod_TechRow.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
                    timerStoppedPeriod_TechRow.set("HOLD_TIME", currTime);
                    assessDO.addRow(timerStoppedPeriod_TechRow);
                }

                ////// End of updating the timer stopped in the table
                logger.log(Level.FINE, "getAssessmentDataOnInsert - assessDO : {0}", new Object[]{assessDO});
                // All rows go to the store in one add call on a single DataObject.
                ResourcesUtil.getInstance().add(assessDO);
            }

        } catch (Exception ex) {
            // Failures are printed and not rethrown, so the caller never sees an exception from
            // this method.
            ex.printStackTrace();
        }

    }


    /**
     * Brings the assessment up to date after a work order change. Status is handled first, then
     * the pending timers, with isStatusUpdated passed along.
     */
    public void getAssessmentDataOnUpdate(DataObject woDObj) throws Exception {
        try {
            if ((woDObj.getRow("WorkOrderStates") == null) || (woDObj.getRow("WorkOrderStates").getLong("STATUSID") == null)) {
                return;
            }
            Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);

            assessmentMap = addInfoToMap(assessmentMap);
            boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
            boolean isPending = (Boolean) assessmentMap.get("IsPending");
            boolean isPendingOld = (Boolean) assessmentMap.get("IsPendingOld");
            boolean timerNotStopedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");
            boolean isStatusUpdated = false;
            Boolean isSLAChanged = (Boolean) assessmentMap.get("isSLAChanged");
            // Without WorkOrderStates in the DataObject, the status is handled as action 1.
            int actionOnStatus = 1; // Default Status
            if (woDObj.containsTable("WorkOrderStates")) {
                actionOnStatus = getStatusAction(woDObj, assessmentMap);
            }
            // Updating Status
            switch (actionOnStatus) {
                case 1: {
                    isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                    break;
                }
                case 2: {
                    isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                    break;
                }
                case 3: {
                    // The closing flag is true only when the new status is Closed.
                    updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "").equals("Closed"));
                    break;
                }
                default: {
                    // An unmatched action touches the status entry only when the SLA has changed.
                    if (isSLAChanged) {
                        updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "").equals("Closed"));
                    }
                    break;
                }
            }

            if (isPending) {
                if (isTimerStoped) {
                    // Technician and group each have their own try, so a failure on one still lets
                    // the other be written.
                    try {
                        updateTechTimerStopAssessment(assessmentMap, isStatusUpdated);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for technician   {0}", e);
                    }
                    try {
                        updateGroupTimerStopAssessment(assessmentMap, isStatusUpdated);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for group  {0}", e);
                    }
                } else {
                    updateTechTimerRunningAssessment(assessmentMap, isStatusUpdated);
                    updateGroupTimerRunningAssessment(assessmentMap, isStatusUpdated);
                }
            } else {
                // For a change that is not pending, a queue-only change updates just the group
                // entry. Otherwise the technician and group entries are finished only if the old
                // status was pending.
                if (!woDObj.containsTable("WorkOrderStates") && woDObj.containsTable("WorkOrder_Queue")) {
                    updateOnlyGroupTimerRunningAssessment(woDObj);
                } else {
                    if (isPendingOld) {
                        setTechAsFinished(assessmentMap);
                        setGroupAsFinished(assessmentMap);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Closes the latest group entry of the work order when its queue changed. Returns true
     * whenever that entry exists, even if the group is the same; returns false when there is
     * nothing to update.
     */
    private boolean updateOnlyGroupTimerRunningAssessment(DataObject woDObj) throws Exception {
        Long woId = null;
        Long groupId = null;
        Long oldGroupId = null;
        Long siteId = null;
        Long slaId = null;

        if ((woDObj != null) && (!woDObj.isEmpty())) {
            Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
            if (wo_queueRow != null) {
                woId = (Long) wo_queueRow.get("WORKORDERID");
                groupId = (Long) wo_queueRow.get("QUEUEID");
                oldGroupId = (Long) wo_queueRow.getOriginalValue("QUEUEID");
            }
            Row wo_row = woDObj.getRow("WorkOrder");
            if (wo_row != null) {
                siteId = wo_row.getLong("SITEID");
                slaId = wo_row.getLong("SLAID");
                // A missing SLA or site is passed on as -1.
                slaId = slaId == null ? -1 : slaId;
                siteId = siteId == null ? -1 : siteId;
            }
        }
        Map<String, Object> assessmentMap = new HashMap<>();
        assessmentMap.put("WOId", woId);
        assessmentMap.put("GroupId", groupId);
        assessmentMap.put("OldgroupId", oldGroupId);

        String oldGroupStr = null;
        String groupStr = null;
        if (oldGroupId != null) {
            oldGroupStr = oldGroupId.toString();
        }
        if (groupId != null) {
            groupStr = groupId.toString();
        }
        // Old and new group ids are compared as strings. A null id stays a null string here.
        if (StringUtil.equals(groupStr, oldGroupStr)) {
            assessmentMap.put("IsGroupChanged", Boolean.FALSE);
        } else {
            assessmentMap.put("IsGroupChanged", Boolean.TRUE);
        }

        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));

        Join join1 = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sqi.addJoin(join1);
        join1 = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sqi.addJoin(join1);

        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sqi.setCriteria(crit);
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        // Rows come back newest first, and the getRow calls below rely on reading the latest
        // assessment.
        sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sqi);

        if (assessDO != null) {
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            if (woGroupInfoRow != null) {
                Long endTime = System.currentTimeMillis();
                Row timerStoppedPeriod_GroupRow = assessDO.getRow("Hold_Period_Group");
                boolean isGroupChanged = (Boolean) assessmentMap.get("IsGroupChanged");
                // With an unchanged group, nothing is written and the method still returns true.
                if (isGroupChanged) {
                    Long stoppedTimerTimePeriod = null;
                    if (timerStoppedPeriod_GroupRow != null) {
                        Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                        stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime, slaId, siteId, groupId == null ? -1 : groupId);
                        // An open hold period is closed at endTime, and its length is kept for the
                        // subtraction below.
                        timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
                        timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);
                        assessDO.updateRow(timerStoppedPeriod_GroupRow);
                    }
                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                    Long timeSpent = getTimeSpent(woId, actualStartTime, endTime, slaId, siteId, groupId == null ? -1 : groupId);
                    if (stoppedTimerTimePeriod != null) {
                        // Hold time is not counted as group time. For example, 10000 ms from
                        // getTimeSpent minus a 3000 ms hold gives TIMESPENT 7000.
                        timeSpent = timeSpent - stoppedTimerTimePeriod;
                    }
                    // NEXTGROUPID links the closed entry to the group it moved to.
                    woGroupInfoRow.set("NEXTGROUPID", groupId);
                    woGroupInfoRow.set("ENDTIME", endTime);
                    woGroupInfoRow.set("TIMESPENT", timeSpent);
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if (userId == null) {
                        userId = ServiceDeskUtil.getInstance().getSystemUser();
                    }
                    woGroupInfoRow.set("OPERATIONOWNERID", userId);
                    assessDO.updateRow(woGroupInfoRow);
                    logger.log(Level.FINE, "updateOnlyGroupTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
                    ResourcesUtil.getInstance().update(assessDO);
                    try {
                        // addGroupInfo runs only after the closing update is stored and gets the
                        // same endTime. If it fails, the error is logged and the stored update
                        // stays.
                        addGroupInfo(assessmentMap, endTime);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while updating timespent  {0} ", e);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the IsTechChanged, IsGroupChanged and IsStatusChanged flags by comparing current and
     * old ids as strings. Changes the given map in place and returns it.
     */
    private Map<String, Object> addInfoToMap(Map<String, Object> assessmentMap) throws Exception {
        Long techId = (Long) assessmentMap.get("TechId");
        Long oldTechId = (Long) assessmentMap.get("OldtechId");
        String oldTechStr = null;
        String techStr = null;
        if (oldTechId != null) {
            oldTechStr = oldTechId.toString();
        }
        if (techId != null) {
            techStr = techId.toString();
        }

        if (StringUtil.equals(techStr, oldTechStr)) {
            assessmentMap.put("IsTechChanged", Boolean.FALSE);
        } else {
            assessmentMap.put("IsTechChanged", Boolean.TRUE);
        }

        Long groupId = (Long) assessmentMap.get("GroupId");
        Long oldGroupId = (Long) assessmentMap.get("OldgroupId");
        String oldGroupStr = null;
        String groupStr = null;
        if (oldGroupId != null) {
            oldGroupStr = oldGroupId.toString();
        }
        if (groupId != null) {
            groupStr = groupId.toString();
        }

        if (StringUtil.equals(groupStr, oldGroupStr)) {
            assessmentMap.put("IsGroupChanged", Boolean.FALSE);
        } else {
            assessmentMap.put("IsGroupChanged", Boolean.TRUE);
        }

        Long statusId = (Long) assessmentMap.get("StatusId");
        Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
        String oldStautsStr = null;
        String statusStr = null;
        if (oldStatusId != null) {
            oldStautsStr = oldStatusId.toString();
        }
        if (statusId != null) {
            statusStr = statusId.toString();
        }

        if (StringUtil.equals(statusStr, oldStautsStr)) {
            assessmentMap.put("IsStatusChanged", Boolean.FALSE);
        } else {
            assessmentMap.put("IsStatusChanged", Boolean.TRUE);
        }
        return assessmentMap;
    }

}
