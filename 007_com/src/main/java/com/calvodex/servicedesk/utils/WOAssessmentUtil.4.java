package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * Records a status change, reopen or SLA change against the work order's latest assessment. It
     * reads WOId, StatusId, slaId, oldSLAId, siteId, CurrentGroupId, isSLAChanged, IsReopened and
     * IsStatusChanged from assessProp. It returns true only when the reopen or status-change
     * branch runs, and false otherwise, including after an SLA-change update.
     */
    private boolean updateStatusAssessment(Map<String, Object> assessProp, boolean isClosed) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long statusId = (Long) assessProp.get("StatusId");
        Long slaId = (Long) assessProp.get("slaId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        Long siteId = (Long) assessProp.get("siteId");
        Long groupId = (Long) assessProp.get("CurrentGroupId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        Long endTime = System.currentTimeMillis();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Join slaStatusJoin = new Join("WO_Status_Info", "WO_SLA_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(slaStatusJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
        // Newest assessment first, so the rows picked below belong to the most recent assessment.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null) {
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null) {
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isStatusChanged = (boolean) assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                // A null SLA, site or group is passed as -1. Time is measured against the old SLA,
                // from the latest assessment's start until now.
                long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                WorkOrderUtil.getInstance();
                // The pending comment is read and cleared before branching, so it is used by at
                // most one status record whichever branch runs.
                String statusComment = (String) WorkOrderUtil.STATUS_CHANGE_COMMENTS.get();
                WorkOrderUtil.getInstance();
                WorkOrderUtil.STATUS_CHANGE_COMMENTS.remove();
                // A reopen writes two assessments. The first spans from the close time to now,
                // going from the last next status to the new status. The second starts now with an
                // open status record and an open SLA segment. If StatusId is null, nothing is
                // added and this still returns true.
                if (isReopened) {
                    Long lastNxtStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccessUtil.getInstance().constructDataObject();
                    if (statusId != null) {
                        Long closedTime = (Long) woStatusInfoRow.get("ENDTIME");
                        Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
                        // Time spent is recomputed from the close time, not from the assessment
                        // start, so the closed period is counted on its own record.
                        timeSpent = getTimeSpent(woId, closedTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", closedTime);
                        reopenDO.addRow(woAssessRow);
                        Row woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", lastNxtStatusId);
                        woStatusInfoReopenRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoReopenRow.set("ENDTIME", endTime);
                        woStatusInfoReopenRow.set("TIMESPENT", timeSpent);
                        woStatusInfoReopenRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        // With no user in context, the change is attributed to the system user.
                        if (userId == null) {
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoReopenRow.set("OPERATIONOWNERID", userId);
                        reopenDO.addRow(woStatusInfoReopenRow);
                        woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", endTime);
                        reopenDO.addRow(woAssessRow);
                        woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", statusId);
                        // This SLA segment is left without an end time. It is closed later by the
                        // status-change or SLA-change branch.
                        Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                        woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woSLAStatusInfoRow.set("STARTTIME", endTime);
                        reopenDO.addRow(woSLAStatusInfoRow);
                        reopenDO.addRow(woStatusInfoReopenRow);
                    }
                    logger.log(Level.FINE, "updateStatusAssessment : reopenDO - {0}", new Object[]{reopenDO});
                    DataAccessUtil.getInstance().add(reopenDO);
                    return true;
                } else if (isStatusChanged) {
                    Long statusEndTime = null;
                    try {
                        statusEndTime = (Long) woStatusInfoRow.get("ENDTIME");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while getting status end time");
                    }
                    // The current record is closed only if it is still open. An already-closed
                    // record is left as it is, but a new status record may still be added below.
                    if (statusEndTime == null) {
                        Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Status_Info", slaCriteria);
                        // When SLA segments exist, time spent is their sum rather than the whole
                        // span. Open segments are closed at now. For example, a closed segment of
                        // 30 minutes plus an open one started 15 minutes ago gives 45 minutes.
                        if (slaRows.hasNext()) {
                            timeSpent = 0;
                            while (slaRows.hasNext()) {
                                Row slaStatusRow = slaRows.next();
                                Long slaTimeSpent = (Long) slaStatusRow.get("TIMESPENT");
                                if (slaTimeSpent == null) {
                                    Long slaStartTime = (Long) slaStatusRow.get("STARTTIME");
                                    slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                                    slaStatusRow.set("ENDTIME", endTime);
                                    slaStatusRow.set("TIMESPENT", slaTimeSpent);
                                    assessDO.updateRow(slaStatusRow);
                                }
                                timeSpent += slaTimeSpent;
                            }
                        }
                        woStatusInfoRow.set("TIMESPENT", timeSpent);
                        woStatusInfoRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        if (userId == null) {
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoRow.set("OPERATIONOWNERID", userId);
                        assessDO.updateRow(woStatusInfoRow);
                        logger.log(Level.FINE, "updateStatusAssessment : assessDO - {0}", new Object[]{assessDO});
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                    // Closing the work order ends the current status without starting a new one.
                    if (!isClosed) {
                        addStatusInfo(assessProp, endTime);
                        return true;
                    } else {
                        return true;
                    }
                } else if (isSLAChanged && !isClosed) {
                    Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
                    // Only the segment that has no end time yet is matched.
                    slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Status_Info", "ENDTIME"), null, 0));
                    Row slaRow = assessDO.getRow("WO_SLA_Status_Info", slaCriteria);
                    if (slaRow != null) {
                        Long slaStartTime = (Long) slaRow.get("STARTTIME");
                        Long slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                        slaRow.set("ENDTIME", endTime);
                        slaRow.set("TIMESPENT", slaTimeSpent);
                        assessDO.updateRow(slaRow);
                    } else {
                        slaRow = new Row("WO_SLA_Status_Info");
                        slaRow.set("ASSESSMENTID", assessId);
                        slaRow.set("STARTTIME", startTime);
                        slaRow.set("ENDTIME", endTime);
                        Long slaTimeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                        slaRow.set("TIMESPENT", slaTimeSpent);
                        assessDO.addRow(slaRow);
                    }
                    Row newSLARow = new Row("WO_SLA_Status_Info");
                    newSLARow.set("ASSESSMENTID", assessId);
                    newSLARow.set("STARTTIME", endTime);
                    assessDO.addRow(newSLARow);
                    logger.log(Level.FINE, "updateStatusAssessment : assessDO - {0}", new Object[]{assessDO});
                    DataAccessUtil.getInstance().update(assessDO);
                }
            }
        }
        return false;
    }
}
