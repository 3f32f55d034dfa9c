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
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops the technician timer on a work order's assessments. Open hold, SLA and technician spells
 * are closed at one instant, and a new open hold row is recorded from that instant.
 */
public class WOAssessmentUtil {

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

    /**
     * assessProp must hold Boolean values for IsReopened, IsReopenFromResolved and IsTechChanged,
     * or unboxing throws. A null oldSLAId, siteId or CurrentGroupId is passed to getTimeSpent as
     * -1. slaId and isSLAChanged are read but not used.
     */
    private void updateTechTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long slaId = (Long) assessProp.get("slaId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        Long siteId = (Long) assessProp.get("siteId");
        Long groupId = (Long) assessProp.get("CurrentGroupId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);
        Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(slaTechJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        // Only technician rows whose NEXTTECHNICIANID is null are loaded. A tech change below
        // fills that column, so spells already handed over drop out of later calls.
        crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, 0));

        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));

        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));

        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));

        sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);

        // With no matching technician row the method does nothing. Otherwise at least one row
        // exists, so woTechInfoRow is never null after the selection below.
        if ((assessDO != null) && (assessDO.containsTable("WO_Tech_Info"))) {
            // One timestamp serves every close and open in this call. A closed spell's ENDTIME or
            // HOLD_OFF_TIME then equals the next hold's HOLD_TIME, with no gap between them.
            Long currTimeAsEndTime = Long.valueOf(System.currentTimeMillis());
            boolean isReopened = ((Boolean) assessProp.get("IsReopened")).booleanValue();
            boolean isReopenFromResolved = ((Boolean) assessProp.get("IsReopenFromResolved")).booleanValue();
            Row woTechInfoRow = null;
            Long closeOrResolvedTime = null;
            Long assessmentId = null;
            // The spell still open (null ENDTIME) is preferred. If none is open, the last row the
            // iterator returns is used.
            if ((!isReopened) && (!isReopenFromResolved)) {
                crit = new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, 0);
                woTechInfoRow = assessDO.getRow("WO_Tech_Info", crit);
                if (woTechInfoRow == null) {
                    Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
                    while (itr.hasNext()) {
                        woTechInfoRow = (Row) itr.next();
                    }
                }
            } else {
                // On reopen, the last row iterated also gives the close or resolve instant (its
                // ENDTIME) and the assessment the closed-period hold is charged to.
                Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
                while (itr.hasNext()) {
                    woTechInfoRow = (Row) itr.next();
                    closeOrResolvedTime = (Long) woTechInfoRow.get("ENDTIME");
                    assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
                }
            }
            boolean isTechChanged = ((Boolean) assessProp.get("IsTechChanged")).booleanValue();
            Long techId = (Long) assessProp.get("TechId");
            Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");

            if (!isTechChanged) {
                String techIdStr = null;
                if (techId != null) {
                    techIdStr = techId.toString();
                }
                String techInfoTechIdStr = null;
                if (techInfoTechId != null) {
                    techInfoTechIdStr = techInfoTechId.toString();
                }
                boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
                // An explicit TechId entry overrides the false flag. A missing key keeps it false.
                // A null TechId against a set technician counts as a change, and both null counts
                // as equal.
                if (assessProp.containsKey("TechId")) {
                    if (isEqual) {
                        isTechChanged = false;
                    } else {
                        isTechChanged = true;
                    }
                }
            }
            if (isTechChanged) {
                long totalHoldPeriod = 0L;
                Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
                        woTechInfoRow.get("ASSESSMENTID"), 0);
                // Holds are summed only for the selected assessment. Open ones are closed first. A
                // hold row that already has HOLD_OFF_TIME must carry HOLD_PERIOD, or the sum
                // throws.
                Iterator<?> itr = assessDO.getRows("Hold_Period_Tech", assessmentCriteria);
                while (itr.hasNext()) {
                    Row techHoldRow = (Row) itr.next();
                    Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                    Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
                    if (holdOffTime == null) {
                        Long holdTime = (Long) techHoldRow.get("HOLD_TIME");

                        holdPeriod = getTimeSpent(woId, holdTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue());

                        techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                        techHoldRow.set("HOLD_PERIOD", holdPeriod);
                        assessDO.updateRow(techHoldRow);
                    }
                    totalHoldPeriod += holdPeriod.longValue();
                }

                // lastAssessmentId comes from the first WO_Assessment row in the DataObject. It
                // picks the SLA rows below and may differ from woTechInfoRow's assessment.
                Row woAssessRow = assessDO.getRow("WO_Assessment");
                Long lastAssessmentId = (Long) woAssessRow.get("ASSESSMENTID");
                woTechInfoRow.set("NEXTTECHNICIANID", techId);
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId == null) {
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                woTechInfoRow.set("OPERATIONOWNERID", userId);
                Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
                woTechInfoRow.set("NEXTTECHNICIANID", techId);
                if (oldEndTime == null) {
                    Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
                    Long timeSpent = Long.valueOf(0L);
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),
                            lastAssessmentId, 0);
                    Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
                    // When SLA slices exist, TIMESPENT is their sum with no hold subtracted. Open
                    // slices are closed at the same instant.
                    if (slaTechRows.hasNext()) {
                        while (slaTechRows.hasNext()) {
                            Row slaTechRow = slaTechRows.next();
                            Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaTechRow.get("STARTTIME");

                                slaTimeSpent = getTimeSpent(woId, slaStartTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                        siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue());

                                slaTechRow.set("TIMESPENT", slaTimeSpent);
                                slaTechRow.set("ENDTIME", currTimeAsEndTime);
                                assessDO.updateRow(slaTechRow);
                            }

                            timeSpent = Long.valueOf(timeSpent.longValue() + slaTimeSpent.longValue());
                        }
                    } else {
                        // With no SLA slices, hold time is taken off the elapsed time. For
                        // example, 36,000,000 from getTimeSpent minus holds of 7,200,000 gives
                        // TIMESPENT 28,800,000.
                        timeSpent = Long.valueOf(getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue()) - totalHoldPeriod);
                    }

                    woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
                    woTechInfoRow.set("TIMESPENT", timeSpent);
                }
                assessDO.updateRow(woTechInfoRow);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : assessDO - {0}", new Object[]{assessDO});

                // The old spell is written with ENDTIME now before addTechInfo starts the new one
                // at the same instant.
                ResourcesUtil.getInstance().update(assessDO);
                // On reopen, the span from close or resolve to now is stored as a finished hold on
                // the reopened assessment. It is kept in its own DataObject, separate from
                // assessDO.
                if ((isReopenFromResolved) || (isReopened)) {
                    Long closedOrResolvedPeriod = Long.valueOf(getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                            siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue()));

                    DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                    Row timerStopNewRow = new Row("Hold_Period_Tech");

                    timerStopNewRow.set("ASSESSMENTID", assessmentId);
                    timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
                    timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                    timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
                    holdPeriodDO.addRow(timerStopNewRow);

                    logger.log(Level.FINE, "updateTechTimerStopAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});

                    DataAccessUtil.getInstance().add(holdPeriodDO);
                }
                // The new assessment starts with an open hold (no HOLD_OFF_TIME). A later call
                // closes it through the hold loop.
                Long assessId = addTechInfo(assessProp, currTimeAsEndTime);
                DataObject timerStoppedPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row techHoldRow = new Row("Hold_Period_Tech");
                techHoldRow.set("ASSESSMENTID", assessId);
                techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
                timerStoppedPeriodDO.addRow(techHoldRow);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : timerStoppedPeriodDO - {0}", new Object[]{timerStoppedPeriodDO});

                DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
            } else if (isStatusUpdated) {

                // Here every open hold in the result is closed, not only those of one assessment.
                // This has to happen before the sum below, which unboxes HOLD_PERIOD on each row.
                Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
                while (itr.hasNext()) {
                    Row techHoldRow = (Row) itr.next();
                    Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                    if (holdOffTime == null) {
                        Long holdTime = (Long) techHoldRow.get("HOLD_TIME");

                        Long timeSpent = getTimeSpent(woId, holdTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue());

                        techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                        techHoldRow.set("HOLD_PERIOD", timeSpent);
                        assessDO.updateRow(techHoldRow);
                    }
                }
                if ((isReopened) || (isReopenFromResolved)) {

                    // Clearing ENDTIME reopens the technician spell, so the next call finds it by
                    // its null ENDTIME.
                    woTechInfoRow.set("ENDTIME", null);
                    Long closedOrResolvedPeriod = Long.valueOf(getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                            siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue()));

                    DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                    Row timerStopNewRow = new Row("Hold_Period_Tech");

                    timerStopNewRow.set("ASSESSMENTID", assessmentId);
                    timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
                    timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                    timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
                    holdPeriodDO.addRow(timerStopNewRow);

                    logger.log(Level.FINE, "updateTechTimerStopAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});

                    DataAccessUtil.getInstance().add(holdPeriodDO);
                }
                // The SLA slice is looked up for the first technician row's assessment, which may
                // differ from woTechInfoRow's.
                Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");
                Criteria slaTechCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId,
                        0);

                Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
                // With no SLA slice yet, one is built covering the whole assessment from
                // EXECUTEDTIME to now, minus its holds. The reopen hold added above is in a
                // separate DataObject and is not part of this sum.
                if (slaTechRow == null) {

                    Row assessRow = assessDO.getRow("WO_Assessment",
                            new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0));
                    Long startTime = (Long) assessRow.get("EXECUTEDTIME");
                    Row oldSLARow = new Row("WO_SLA_Tech_Info");
                    oldSLARow.set("ASSESSMENTID", assessId);
                    oldSLARow.set("STARTTIME", startTime);
                    oldSLARow.set("ENDTIME", currTimeAsEndTime);
                    Long totalHoldPeriod = Long.valueOf(0L);
                    Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId,
                            0);

                    Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);
                    while (holdRows.hasNext()) {
                        Row holdRow = (Row) holdRows.next();
                        Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                        totalHoldPeriod = Long.valueOf(totalHoldPeriod.longValue() + holdPeriod.longValue());
                    }

                    Long timeSpent = Long.valueOf(getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                            siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue()) - totalHoldPeriod.longValue());

                    oldSLARow.set("TIMESPENT", timeSpent);

                    assessDO.addRow(oldSLARow);
                } else {
                    // Only a still-open slice is closed. If every slice already has an ENDTIME,
                    // nothing changes here.
                    slaTechCriteria = slaTechCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"), null,
                            0));

                    Row woSLATechInfoRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
                    if (woSLATechInfoRow != null) {
                        Long slaStartTime = (Long) woSLATechInfoRow.get("STARTTIME");
                        woSLATechInfoRow.set("ENDTIME", currTimeAsEndTime);

                        Long timeSpent = getTimeSpent(woId, slaStartTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue());

                        woSLATechInfoRow.set("TIMESPENT", timeSpent);
                        assessDO.updateRow(woSLATechInfoRow);
                    }
                }

                assessDO.updateRow(woTechInfoRow);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : assessDO - {0}", new Object[]{assessDO});

                ResourcesUtil.getInstance().update(assessDO);

                // The timer is stopped again with a new open hold on the same technician spell,
                // starting at the instant everything above was closed.
                DataObject timerStoppedPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row timerStoppedPeriod_Row = new Row("Hold_Period_Tech");
                timerStoppedPeriod_Row.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
                timerStoppedPeriod_Row.set("HOLD_TIME", currTimeAsEndTime);
                timerStoppedPeriodDO.addRow(timerStoppedPeriod_Row);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : timerStoppedPeriodDO - {0}",
                        new Object[]{timerStoppedPeriodDO});

                DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
            }
        }
    }

}
