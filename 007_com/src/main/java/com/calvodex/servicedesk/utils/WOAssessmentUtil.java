/*
 * Keeps a timeline for each work order of its statuses, technicians and groups in the
 * WO_Assessment tables, and turns that timeline into chart and summary JSON for display. Saves
 * enter through workOrderAssessment, which reads the changed WorkOrderStates, WorkOrder_Queue and
 * WorkOrder rows, builds a flag map with getRequiredDataAsHashMap and addInfoToMap, and routes to
 * the insert or update writers. Each writer closes the latest open segment, its open hold rows and
 * its open SLA slices at one timestamp, then opens new rows that start at that same moment. Every
 * duration goes through getTimeSpent, which asks the work order timer for business time under the
 * SLA, site and group calendars. The read side starts at getAllValueAsJsonObject, whose list
 * builders each end their list with a summary object that callers read by position.
 */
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
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import java.util.Map;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import java.util.List;
import org.json.JSONArray;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.ds.query.SelectQuery;
import java.util.TimeZone;

/**
 * Callers get the shared object through getInstance. The write methods take the DataObject being
 * saved and run their own queries on the assessment tables, while the display methods take the
 * servlet request so labels come from the request's resource bundle.
 */
public class WOAssessmentUtil {

    /**
     * Lazily created shared instance. It is assigned only inside the synchronized getInstance, so
     * every caller works with the same object and the same resource helper.
     */
    private static WOAssessmentUtil assessmentUtil = null;
    /**
     * Resource helper set once in the constructor; the display methods use it to fetch the
     * request's resource bundle for labels such as the unassigned name and chart titles.
     */
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    /**
     * Keys of the flag map built by getRequiredDataAsHashMap and addInfoToMap. Most methods read
     * the map with the same literal strings instead of these constants, so changing a value here
     * also needs the literal uses changed, or lookups silently return null.
     */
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
    /**
     * The value stored under this key is the isCompletedStatus result for the previous status,
     * which for a pending status is its stop-clock flag and otherwise is true for every status
     * except Closed.
     */
    private static final String KEY_IS_TIMER_NOT_STOPPED_FOR_OLD = "IsTimerNotStopedOld";
    /**
     * These two labels are used only inside getRequiredDataAsHashMap, to classify the old and new
     * statuses when deciding whether the request was reopened.
     */
    private static final String STATUS_TYPE_ACTIVE = "Active";
    private static final String STATUS_TYPE_CLOSED = "Closed";
    private static final String KEY_IS_REOPENED = "IsReopened";
    private static final String KEY_IS_REOPENED_RESOLVED = "IsReopenFromResolved";
    private static final String KEY_IS_GROUP_CHANGED = "IsGroupChanged";
    private static final String KEY_IS_TECH_CHANGED = "IsTechChanged";
    private static final String KEY_IS_STATUS_CHANGED = "IsStatusChanged";
    /**
     * Key names of the JSON entries built for the charts and summaries; the builder methods write
     * the same strings as literals, so the constants and the literals must stay in step.
     */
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
    /**
     * Public key under which the per-technician and per-group maps hold a segment's time spent,
     * stored as a string of milliseconds.
     */
    public static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";
    /**
     * Values passed as forField to getSummationArray, which looks up queue names and OLA data only
     * for the group value.
     */
    private static final String TECHNICIAN = "technician";
    private static final String GROUP = "group";
    private static final String JSON_KEY_ID = "id";

    /**
     * Map keys for the SLA and site facts of the work order; an SLA counts as changed when the
     * WorkOrder row's SLAID differs from its original value.
     */
    private static final String IS_SLA_CHANGED = "isSLAChanged";
    private static final String OLD_SLA_ID = "oldSLAId";
    private static final String SLA_ID = "slaId";
    private static final String SITE_ID = "siteId";

    /**
     * Private so that only getInstance creates the object; any exception from fetching the
     * resource helper passes out through getInstance, leaving the shared field null so the next
     * call tries again.
     */
    private WOAssessmentUtil() throws Exception {
        logger.log(Level.INFO, "Inside WOAssessmentUtil ...");
        rUtil = ResourcesUtil.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; after the first
     * successful call every caller receives the same object.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
        if (assessmentUtil == null) {
            assessmentUtil = new WOAssessmentUtil();
        }
        return assessmentUtil;
    }

    /**
     * Entry point for a work order DataObject being saved. The cast assumes the object records its
     * pending actions per table. An insert action takes precedence: a new WorkOrderStates row
     * means a new request, while a new WorkOrder_Queue row on its own means a group was set on an
     * existing one. Update actions are handled only when no insert actions are present. The
     * on-hold, unassigned and overdue columns are refreshed afterwards whenever either table is
     * present.
     */
    public void workOrderAssessment(DataObject woDObj) throws Exception {
        logger.log(Level.FINE, "inside workOrderAssessment : woDObj - {0}", new Object[]{woDObj});
        if (woDObj.containsTable("WorkOrderStates") || woDObj.containsTable("WorkOrder_Queue")) {
            WritableDataObject wDObj = (WritableDataObject) woDObj;
            // The null checks below treat a missing map as no pending action of that kind, so an
            // object with insert actions never reaches the update branch.
            HashMap<String, String> insertMap = wDObj.getActionsFor("insert");
            HashMap<String, String> updateMap = wDObj.getActionsFor("update");
            if (insertMap != null) {
                if (insertMap.containsKey("WorkOrderStates")) {
                    getAssessmentDataOnInsert(woDObj);
                } else if (insertMap.containsKey("WorkOrder_Queue")) {
                    insertOnlyGroupForAssessment(woDObj);
                }
            } else if (updateMap != null && (updateMap.containsKey("WorkOrderStates") || updateMap.containsKey("WorkOrder_Queue") || updateMap.containsKey("WorkOrder"))) {
                getAssessmentDataOnUpdate(woDObj);
            }
            // Runs after the assessment rows are written, so its sum over WO_Status_Info times
            // sees the segment just closed by updateStatusAssessment.
            updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(woDObj);
        }
    }
        /**
         * Handles a WorkOrder_Queue row inserted for a request that already has assessments: every
         * group segment still running is closed at the current time and handed to the new group,
         * and a new group segment is opened when the request's stored status is pending. Any
         * exception is printed and swallowed so the surrounding save continues.
         */
        private void insertOnlyGroupForAssessment(DataObject woDObj) throws Exception {
        // One timestamp serves as every end time and start time written here, so the closed
        // segments and the new one meet exactly.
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
                    // A missing SLA or site becomes -1, which getTimeSpent reads as explicitly
                    // none instead of looking the value up again.
                    slaId = slaId == null ? -1L : slaId.longValue();
                    siteId = siteId == null ? -1L : siteId.longValue();
                }
                if (wo_queueRow != null) {
                    woId = (Long) wo_queueRow.get("WORKORDERID");
                    groupId = (Long) wo_queueRow.get("QUEUEID");
                    // The status is read from the stored WorkOrderStates row, because the incoming
                    // object carries only the queue insert and perhaps the WorkOrder row.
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
                    // Loads every assessment of the work order with its group segment, hold
                    // periods and SLA slices, so the running segments can be closed in memory and
                    // saved together.
                    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
                    sqi.setCriteria(crit);
                    DataObject assessDO = DataAccessUtil.getInstance().get(sqi);
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0);
                    // The rows walked are the group segments with no ENDTIME, that is the segments
                    // still running.
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
                    Iterator<?> itr = assessDO.getRows("WO_Group_Info", crit);
                    while (itr.hasNext()) {
                        Row woGroupInfoRow = (Row) itr.next();
                        Long assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
                        Long endTime = (Long) woGroupInfoRow.get("ENDTIME");
                        long timeSpent = 0;
                        crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                        Row assessmentRow = assessDO.getRow("WO_Assessment", crit);
                        // The segment's start is the EXECUTEDTIME of its own WO_Assessment row.
                        Long executionTime = (Long) assessmentRow.get("EXECUTEDTIME");
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, 0);
                        Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
                        // Without SLA slices the segment's time is its business time since start
                        // less the hold period being closed now; with slices it is the sum of the
                        // slices. Example: start at 09:00, now 12:00 with three business hours,
                        // and an open hold of one hour, gives two hours.
                        if (slaRow == null) {
                            crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
                            crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, 0));
                            Row timerStoppedPeriodRow = assessDO.getRow("Hold_Period_Group", crit);
                            if (timerStoppedPeriodRow != null) {
                                Long timerStoppedTime = (Long) timerStoppedPeriodRow.get("HOLD_TIME");
                                timeSpent = getTimeSpent(woId, timerStoppedTime, systemTime, slaId, siteId, groupId == null ? -1L : groupId);
                                timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);
                                timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);
                                assessDO.updateRow(timerStoppedPeriodRow);
                            }
                            timeSpent = getTimeSpent(woId, executionTime, systemTime, slaId, siteId, groupId == null ? -1L : groupId) - timeSpent;
                        } else {
                            Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                            while (slaRows.hasNext()) {
                                Row slaGroupRow = slaRows.next();
                                Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
                                // A slice without TIMESPENT is still running; it is closed at
                                // systemTime before its time is added to the segment total.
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
                        // ENDTIME is null for every row reached, because of the row filter above,
                        // so the next group and the closing user are always recorded.
                        if (endTime == null) {
                            woGroupInfoRow.set("NEXTGROUPID", groupId);
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            // Falls back to the system user when no user is attached to the
                            // current call, so OPERATIONOWNERID is never left empty here.
                            if (userId == null) {
                                userId = ServiceDeskUtil.getInstance().getSystemUser();
                            }
                            woGroupInfoRow.set("OPERATIONOWNERID", userId);
                        }
                        woGroupInfoRow.set("ENDTIME", systemTime);
                        woGroupInfoRow.set("TIMESPENT", timeSpent);
                        assessDO.updateRow(woGroupInfoRow);
                        logger.log(Level.FINE, "insertOnlyGroupForAssessment : assessDO - {0}", new Object[]{assessDO});
                        // Saved inside the loop; each call writes the whole fetched DataObject
                        // with the changes made to it so far.
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                    // A new segment is opened only for a pending status; a request in a
                    // non-pending status accrues no group time.
                    if (isPending) {
                        DataObject newAssessDO = DataAccessUtil.getInstance().constructDataObject();
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", systemTime);
                        newAssessDO.addRow(woAssessRow);
                        Row woGroupInfoNewRow = new Row("WO_Group_Info");
                        // The child rows copy the ASSESSMENTID value the new WO_Assessment row
                        // holds, which links them so a single add stores them together.
                        woGroupInfoNewRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woGroupInfoNewRow.set("GROUPID", groupId);
                        newAssessDO.addRow(woGroupInfoNewRow);
                        // A clock-stopping status starts the new segment on hold; otherwise an SLA
                        // slice starts counting from the same moment.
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
         * Collects the old and new status, technician, group and SLA of a work order from the rows
         * being saved, taking each row's original value as the old one, and derives the pending,
         * stop-clock and reopen flags. Values absent from the object are read from storage: the
         * status when only the queue row is present, the current group when no queue row is
         * present, and the SLA and site when no WorkOrder row is present. An exception is logged
         * and the map built so far is returned.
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
                // Despite their names, these two receive isCompletedStatus results: for a pending
                // status its stop-clock flag, for any other status true unless it is the Closed
                // status.
                boolean isTimerNotStoped = Boolean.TRUE;
                boolean isTimerNotStopedOld = Boolean.TRUE;
                boolean isPending = Boolean.FALSE;
                Boolean isPendingOld = null;
                if (wosRow != null) {
                    woId = (Long) wosRow.get("WORKORDERID");
                    technicianId = (Long) wosRow.get("OWNERID");
                    oldTechnicianId = (Long) wosRow.getOriginalValue("OWNERID");
                    statusId = (Long) wosRow.get("STATUSID");
                    oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                    // With no original STATUSID, as on a first save, the new status also stands in
                    // for the old one; a failure there is only logged.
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
                    // A queue-only change carries no states row, so the work order id comes from
                    // the queue row and the status is read from storage to classify the change.
                    if (wosRow == null) {
                        woId = (Long) wo_queueRow.get("WORKORDERID");
                        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
                        statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");
                    }
                    // isPendingOld is still null only when no states row was present; the current
                    // status then serves as the old one as well.
                    if (isPendingOld == null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                        isTimerNotStopedOld = isCompletedStatus(statusId);
                    }
                }
                else {
                    // Without a queue row in the object, the stored group is recorded as
                    // CurrentGroupId, which the status and technician writers pass to getTimeSpent
                    // as the group calendar.
                    map.put(KEY_CURRENT_GROUP_ID, WorkOrderUtil.getInstance().getWorkorderGroupId(woId));
                }
                try {
                    // Failures reading the status flags are logged and leave isTimerNotStoped true
                    // and isPending false.
                    isTimerNotStoped = isCompletedStatus(statusId);
                    isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "status id is null while geting value from cache.  {0}", e);
                }
                // When no WorkOrder row is being saved the SLA cannot have changed, so the stored
                // SLA is put as both old and new and the change flag is FALSE.
                if (woRow == null) {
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
                    // Changed when exactly one side is null or both are set and differ; both null
                    // counts as unchanged.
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
                map.put(KEY_IS_TIMER_STOPPED, isTimerNotStoped);
                map.put(KEY_GROUP_ID, groupId);
                map.put(KEY_OLD_GROUP_ID, oldGroupId);
                map.put(KEY_IS_PENDING_OLD, isPendingOld);
                map.put(KEY_IS_TIMER_NOT_STOPPED_FOR_OLD, isTimerNotStopedOld);
                // The old status counts as Active unless it is Closed, and the new one as Active
                // when it is pending or not Closed. Example: old Closed and new pending gives
                // IsReopened TRUE; any old status that is neither pending nor Closed sets
                // IsReopenFromResolved TRUE whatever the new status is.
                String oldStatusType = STATUS_TYPE_ACTIVE;
                String statusType = STATUS_TYPE_CLOSED;
                boolean isReopenFromResolved = false;
                // Unboxes isPendingOld; if it stayed null the exception is caught below and the
                // map is returned without the reopen keys.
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
	
    
    /**
     * Writes the first assessment of a new request: one WO_Assessment row with status, group and
     * technician segments, all starting now. Nothing is written when there is no states row or it
     * has no status. The status segment gets an SLA slice unless the status is Closed. For a
     * non-pending status the group and technician segments close at once with zero time; for a
     * pending one they get SLA slices or hold rows depending on whether the clock stops.
     * Exceptions are printed and swallowed.
     */
    public void getAssessmentDataOnInsert(DataObject woDObj) throws Exception {
        try {
            if ((woDObj.getRow("WorkOrderStates") == null) || (woDObj.getRow("WorkOrderStates").getLong("STATUSID") == null)) {
                return;
            }
            HashMap<String, Object> map = getRequiredDataAsHashMap(woDObj);
            Long woId = (Long) map.get("WOId");
            Long technicianId = (Long) map.get("TechId");
            Long groupId = (Long) map.get("GroupId");
            Long currTime = System.currentTimeMillis();
            Long statusId = (Long) map.get("StatusId");
            // IsTimerStopped holds isCompletedStatus, which for a pending status is its stop-clock
            // flag, so isPending with !isTimerStoped means a pending status whose clock runs.
            boolean isTimerStoped = (Boolean) map.get("IsTimerStopped");
            boolean isPending = (Boolean) map.get("IsPending");

            if ((woDObj != null) && (!woDObj.isEmpty())) {
                DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
                Row woAssessRow = new Row("WO_Assessment");
                woAssessRow.set("WORKORDERID", woId);
                woAssessRow.set("EXECUTEDTIME", currTime);
                assessDO.addRow(woAssessRow);

                Row woStatusInfoRow = new Row("WO_Status_Info");
                woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woStatusInfoRow.set("STATUSID", statusId);
                // A request created in closed status gets a finished status entry and no SLA status entry.
                if (SDUtil.getStatusInternalName(statusId, "").equals("Closed")) {
                    // The status is recorded as its own successor, so getStatusAction, which takes
                    // NEXTSTATUSID when present, still finds this status as the latest.
                    woStatusInfoRow.set("NEXTSTATUSID", statusId);
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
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

                // A non-pending status accrues no group or technician time, so these segments end
                // the moment they start.
                if (!isPending) {
                    woGroupInfoRow.set("ENDTIME", currTime);
                    woGroupInfoRow.set("TIMESPENT", 0l);
                }
                assessDO.addRow(woGroupInfoRow);

                // Only a pending status with a running clock gets an SLA slice; the stopped-clock
                // case is covered by the hold rows below.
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
                    // Both segments start on hold, so their time does not count until a later
                    // change closes the hold rows.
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
                ResourcesUtil.getInstance().add(assessDO);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public void getAssessmentDataOnUpdate(DataObject woDObj) throws Exception {
        try {
            // Returns early when there is neither a states row nor a queue row, or when the states
            // row carries no status.
            if ((woDObj.getRow("WorkOrderStates") == null) ? (woDObj.getRow("WorkOrder_Queue") == null) : (woDObj.getRow("WorkOrderStates").getLong("STATUSID") == null)) {
                return;
            }
            Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);

            // The change flags are added to the same map, so every writer below sees the old and
            // new values together with their comparisons.
            assessmentMap = addInfoToMap(assessmentMap);
            boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
            boolean isPending = (Boolean) assessmentMap.get("IsPending");
            boolean isPendingOld = (Boolean) assessmentMap.get("IsPendingOld");
            boolean timerNotStopedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");
            boolean isStatusUpdated = false;
            Boolean isSLAChanged = (Boolean) assessmentMap.get("isSLAChanged");
            // Stays 1 when the object has no states row, so updateStatusAssessment still runs with
            // isClosed false for queue or SLA changes.
            int actionOnStatus = 1; // Default Status
            if (woDObj.containsTable("WorkOrderStates")) {
                actionOnStatus = getStatusAction(woDObj, assessmentMap);
            }
            // Updating Status
            switch (actionOnStatus) {
                // Codes 1 and 2 record the status timeline the same way, and only these two keep
                // the returned flag as isStatusUpdated for the timer writers.
                case 1: {
                    isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                    break;
                }
                case 2: {
                    isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                    break;
                }
                // Code 3 is a non-pending Closed status, as decided by isCompletedStatus; its
                // result is not kept, so the timer writers below see isStatusUpdated false.
                case 3: {
                    updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "").equals("Closed"));
                    break;
                }
                // Code 4, an unchanged status, touches the status timeline only to split its SLA
                // slice when the SLA changed.
                default: {
                    if (isSLAChanged) {
                        updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "").equals("Closed"));
                    }
                    break;
                }
            }

            // A pending status keeps technician and group time running or on hold; in the
            // stop-clock branch each update has its own handler, so the group update still runs
            // when the technician one throws.
            if (isPending) {
                if (isTimerStoped) {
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
                // For a non-pending status, a queue-only change moves the group time; otherwise
                // leaving a pending status closes the running technician and group segments.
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
     * Handles a group change saved without a states row: ends the most recent group segment and
     * its hold period at the current time, then opens a segment for the new group through
     * addGroupInfo. Returns true when any group segment exists, whether or not the group changed,
     * and false when the work order has none.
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
                // A missing SLA or site becomes -1, which getTimeSpent reads as explicitly none.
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
        // Compared as strings so that null on both sides counts as unchanged and null on one side
        // as a change.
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
        // Sorted on EXECUTEDTIME; the code takes the group, hold and assessment rows that getRow
        // returns from this result as the segment to close.
        sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sqi);

        if (assessDO != null) {
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            if (woGroupInfoRow != null) {
                Long endTime = System.currentTimeMillis();
                Row timerStoppedPeriod_GroupRow = assessDO.getRow("Hold_Period_Group");
                boolean isGroupChanged = (Boolean) assessmentMap.get("IsGroupChanged");
                if (isGroupChanged) {
                    Long stoppedTimerTimePeriod = null;
                    if (timerStoppedPeriod_GroupRow != null) {
                        Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                        // The hold period is measured under the new group's calendar, or with no
                        // group when the new group is null.
                        stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime, slaId, siteId, groupId == null ? -1 : groupId);
                        timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
                        timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);
                        assessDO.updateRow(timerStoppedPeriod_GroupRow);
                    }
                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                    // Time spent is the business time since the assessment's start less the hold
                    // period just closed. Example: five business hours since start with a two hour
                    // hold gives three hours.
                    Long timeSpent = getTimeSpent(woId, actualStartTime, endTime, slaId, siteId, groupId == null ? -1 : groupId);
                    if (stoppedTimerTimePeriod != null) {
                        timeSpent = timeSpent - stoppedTimerTimePeriod;
                    }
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
                    // A failure to open the new segment is logged, while the closed segment
                    // already saved stays as it is.
                    try {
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
     * Adds IsTechChanged, IsGroupChanged and IsStatusChanged by comparing each new id with its old
     * one as strings, so null on one side counts as a change and null on both sides does not.
     * Example: TechId 5 with OldtechId 7 gives IsTechChanged TRUE. The map is changed in place and
     * also returned.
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
	
	/**
	 * Sets the last added technician's record status in the assessment entity to Finished. So, 
	 * the technician's EndTime property value will be set to the current time in millis, 
	 * and open hold periods and SLA entries are closed.
	 * @param assessProp - type Map<String, Object>
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void setTechAsFinished(Map<String, Object> assessProp) throws Exception {
		// The query keeps only technician segments with no next technician and no ENDTIME, that is
		// the segment still running, and takes the one getRow returns.
		Long woId = (Long) assessProp.get("WOId");
		Long slaId=(Long) assessProp.get("slaId");
		Long oldSLAId=(Long) assessProp.get("oldSLAId");
		Long siteId=(Long) assessProp.get("siteId");
		// CurrentGroupId is present only when the saved object had no queue row; otherwise -1 is
		// passed as the group.
		Long groupId=(Long) assessProp.get("CurrentGroupId");
		Long currentTime = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
		Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(slaJoin);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, 0));
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, 0));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
		DataObject assessDO = DataAccessUtil.getInstance().get(sql);
		if (assessDO != null) {
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			Long assessmentId = null;
			if (woTechInfoRow != null) {
				try {
					assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
				} catch (Exception exp) {
					logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
				}
				long totalHoldPeriod = 0;
				// All hold rows in the result belong to the running segment, so every one is
				// summed, each still open being closed at currentTime first.
				Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
				while (itrHold.hasNext()) {
					Row techHoldRow = (Row) itrHold.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					if (holdOffTime == null) {
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						// Durations use oldSLAId, the SLA the work order had before this save.
						holdPeriod = getTimeSpent(woId, holdTime, currentTime, 
								oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId);
						techHoldRow.set("HOLD_OFF_TIME", currentTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
				Long assessId = (Long) woAssessRow.get("ASSESSMENTID");
				   
				Long timeSpent =0L;
				Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
				Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
				// With SLA slices the segment's time is their sum, each open slice closed now;
				// otherwise it is business time since EXECUTEDTIME less the hold total. Example:
				// ten hours since start with three hours on hold gives seven hours.
				if(slaRows.hasNext())
				{
					while(slaRows.hasNext())
					{
						Row slaRow= slaRows.next();
						Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
						if(slaTimeSpent==null)
						{
						Long slaStartTime = (Long) slaRow.get("STARTTIME");
						slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime,
								oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId);					
						slaRow.set("ENDTIME",currentTime);
						slaRow.set("TIMESPENT",slaTimeSpent);
						assessDO.updateRow(slaRow);
						
						
						}
						timeSpent = timeSpent + slaTimeSpent;
						
					}
														
				}
				else
				{
					timeSpent = getTimeSpent(woId, startTime, currentTime,oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId)- totalHoldPeriod;	  
				}   				
				woTechInfoRow.set("ENDTIME", currentTime);
				woTechInfoRow.set("TIMESPENT", timeSpent);
				assessDO.updateRow(woTechInfoRow);
				logger.log(Level.FINE, "setTechAsFinished : assessDO - {0}", new Object[]{assessDO});
				// The segment, its hold rows and its slices are written in one update of the
				// fetched DataObject.
				ResourcesUtil.getInstance().update(assessDO);
			}
		}
	}

	/**
	 * Sets the last added group's record status in the assessment entity to Finished. So, 
	 * the group's EndTime property value will be set to the current time in millis, 
	 * and open hold periods and SLA entries are closed.
	 * @param assessProp - type Map<String, Object>
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void setGroupAsFinished(Map<String, Object> assessProp) throws Exception {
		// Same steps as setTechAsFinished, applied to the running group segment, with the group
		// calendar taken from the segment's own GROUPID instead of the map.
		Long woId = (Long) assessProp.get("WOId");
		Long slaId=(Long) assessProp.get("slaId");
		Long oldSLAId=(Long) assessProp.get("oldSLAId");
		Long siteId=(Long) assessProp.get("siteId");
		Long currentTime = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
		Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(slaJoin);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
		
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));

		DataObject assessDO = DataAccessUtil.getInstance().get(sql);

		if (assessDO != null) {
			Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
			Long assessmentId = null;
			if (woGroupInfoRow != null) {
				// The segment's own group is used for every duration below, so time is measured
				// under the calendar of the group that held the request.
				Long groupId = woGroupInfoRow.getLong("GROUPID");
				try {
					assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
				} catch (Exception e) {					
					logger.log(Level.SEVERE, "Exception while getting assessment id");
				}
				long totalHoldPeriod = 0;
				Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group");
				while (itrHold.hasNext()) {
					Row grpHoldRow = (Row) itrHold.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
					if (holdOffTime == null) {
						Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						Long holdPeriodId = (Long) grpHoldRow.get("HOLD_PERIOD_ID");
						holdPeriod = getTimeSpent(woId, holdTime, currentTime,
								oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId);
						grpHoldRow.set("HOLD_OFF_TIME", currentTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(grpHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
				Long assessId = (Long) woAssessRow.get("ASSESSMENTID");
				   
				Long timeSpent =0L;
				Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0);
				Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
				if(slaRows.hasNext())
				{
					while(slaRows.hasNext())
					{
						Row slaRow= slaRows.next();
						Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
						if(slaTimeSpent==null)
						{
						Long slaStartTime = (Long) slaRow.get("STARTTIME");
						slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime,
								oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId);					
						slaRow.set("ENDTIME",currentTime);
						slaRow.set("TIMESPENT",slaTimeSpent);
						assessDO.updateRow(slaRow);
						}
						timeSpent = timeSpent + slaTimeSpent;
						
					}
														
				}
				else
				{
					// Example: six business hours since start with one hour on hold gives five
					// hours written as the group's time.
					timeSpent = getTimeSpent(woId, startTime, currentTime,oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId)- totalHoldPeriod;	  
				}   				
				woGroupInfoRow.set("ENDTIME", currentTime);
				woGroupInfoRow.set("TIMESPENT", timeSpent);
				assessDO.updateRow(woGroupInfoRow);
				logger.log(Level.FINE, "setGroupAsFinished : assessDO - {0}", new Object[]{assessDO});
				ResourcesUtil.getInstance().update(assessDO);
			}
		}
	}

	/**
	 * Adds a new status assessment entry and starts its SLA entry; nothing is
	 * stored when no status id is given.
	 * @param map - type Map<String, Object>
	 * @param currentTime - type Long
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void addStatusInfo(Map<String, Object> map, Long currentTime) throws Exception {
		// A null time means now; callers pass their own end time so the new segment starts exactly
		// where the closed one ended.
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long statusId = (Long) map.get("StatusId");
		DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();

		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currentTime);
		assessDO.addRow(woAssessRow);

		// Without a status id the WO_Assessment row is built but never stored.
		if (statusId != null) {
			Row woStatusInfoRow = new Row("WO_Status_Info");
			woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woStatusInfoRow.set("STATUSID", statusId);
			assessDO.addRow(woStatusInfoRow);
			
			Row woSLAStatusRow = new Row("WO_SLA_Status_Info");
			woSLAStatusRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woSLAStatusRow.set("STARTTIME", currentTime);
			assessDO.addRow(woSLAStatusRow);
			
			logger.log(Level.FINE, "addStatusInfo - assessDO : {0}", new Object[]{assessDO});
			DataAccessUtil.getInstance().add(assessDO);
		}
	}

	/**
	 * Adds a new technician assessment entry; an SLA entry is started unless the
	 * work order's status stops the clock.
	 * @param map - type Map<String, Object>
	 * @param currentTime - type Long
	 * 
	 * @return - type Long, the new assessment id
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private Long addTechInfo(Map<String, Object> map, Long currentTime) throws Exception {
		// A null time means now; the callers pass the time at which they closed the previous
		// technician segment.
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long techId = (Long) map.get("TechId");
		Long statusId = (Long) map.get("StatusId");
		// Falls back to the stored status when the map has none, since the clock check below needs
		// one.
		if (statusId == null) {
			statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
		}
		DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currentTime);
		assessDO.addRow(woAssessRow);
		
		Row woTechInfoRow = new Row("WO_Tech_Info");
		woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woTechInfoRow.set("TECHNICIANID", techId);
		assessDO.addRow(woTechInfoRow);
		// A clock-stopping status gets no SLA slice; the timer-stop callers add a hold row for the
		// returned assessment instead.
		if (!HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
		{
			Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
			woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woSLATechInfoRow.set("STARTTIME", currentTime);
			assessDO.addRow(woSLATechInfoRow);
		}
		logger.log(Level.FINE, "addTechInfo : assessDO - {0}", new Object[]{assessDO});
		// The id is read from the object that add returns, which carries the stored rows, so
		// callers can attach hold rows to it.
		DataObject techDObj = DataAccessUtil.getInstance().add(assessDO);
		Row techRow = techDObj.getRow("WO_Tech_Info");
		Long assessmentId = (Long) techRow.get("ASSESSMENTID");
		return assessmentId;
	}

	/**
	 * Adds a new group assessment entry; an SLA entry is started unless the
	 * work order's status stops the clock.
	 * @param map - type Map<String, Object>
	 * @param currentTime - type Long
	 * 
	 * @return - type Long, the new assessment id
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private Long addGroupInfo(Map<String, Object> map, Long currentTime) throws Exception {
		// A null time means now; besides the group change paths, updateGroupInfoAssessment calls
		// this with a null GroupId to open an unassigned segment.
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long groupId = (Long) map.get("GroupId");
		Long statusId = (Long) map.get("StatusId");
		// Falls back to the stored status, since the clock check below needs one.
		if (statusId == null) {
			statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
		}
		DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currentTime);
		assessDO.addRow(woAssessRow);
		
		Row woGroupInfoRow = new Row("WO_Group_Info");
		woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woGroupInfoRow.set("GROUPID", groupId);
		assessDO.addRow(woGroupInfoRow);
		if (!HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
		{
			Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
			woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woSLAGroupInfoRow.set("STARTTIME", currentTime);
			assessDO.addRow(woSLAGroupInfoRow);
		}
		logger.log(Level.FINE, "addGroupInfo : assessDO - {0}", new Object[]{assessDO});
		DataObject grpDObj = DataAccessUtil.getInstance().add(assessDO);
		Row groupRow = grpDObj.getRow("WO_Group_Info");
		Long assessmentId = (Long) groupRow.get("ASSESSMENTID");
		return assessmentId;
	}

	/**
	 * Returns an integer value that tells which action to take on the assessment related to work order.
	 * 1 - the status is not pending and its timer is stopped.
	 * 2 - the status is pending and has changed.
	 * 3 - the status is not pending and its timer is running.
	 * 4 - the status is unchanged, or there is no WorkOrderStates row.
	 * @param dobj
	 * @param assessMap - type Map<String, Object>
	 * 
	 * @return - type int
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private int getStatusAction(DataObject dobj, Map<String, Object> assessMap) throws Exception {

		// For a non-pending status the code depends only on IsTimerStopped, which
		// isCompletedStatus sets false only for the Closed status; so 3 means a change to Closed
		// and 1 any other non-pending status.
		Row woStatesRow = dobj.getRow("WorkOrderStates");
		if (woStatesRow != null) {
			Long oldStatusId = (Long) assessMap.get("OldstatusId");
			Long statusId = (Long) assessMap.get("StatusId");
			boolean isPending = (Boolean) assessMap.get("IsPending");
			boolean isTimerStopped = (Boolean) assessMap.get("IsTimerStopped");
			if (!isPending) {
				if (isTimerStopped) {
					return 1;
				} else {
					return 3;
				}
			} else {
				// For a pending status the status timeline is read to see whether it already shows
				// the new status.
				Long woId = (Long) assessMap.get("WOId");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
				Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
				sqi.addJoin(join);
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
				sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Status_Info", "ENDTIME"), false));
				sqi.setCriteria(crit);
				DataObject statusIdDObj = DataAccessUtil.getInstance().get(sqi);

				Long currentStatusId = null;
				if (statusIdDObj != null && statusIdDObj.containsTable("WO_Status_Info")) {
					Row rowInDObj = statusIdDObj.getFirstRow("WO_Status_Info");
					// The latest recorded status is the first row's NEXTSTATUSID when set,
					// otherwise its STATUSID.
					currentStatusId = (Long) ((rowInDObj.get("NEXTSTATUSID") == null) ? rowInDObj.get("STATUSID")
							: rowInDObj.get("NEXTSTATUSID"));
				}
				// Unchanged, or already recorded, gives 4 so no second segment is added for the
				// same status; a real change to a pending status gives 2.
				if (oldStatusId.equals(statusId) || statusId.equals(currentStatusId)) {
					return 4;
				} else if (!oldStatusId.equals(statusId)) {
					return 2;
				}
			}
		}
		return 4;
	}

    /**
     * Updates the status timeline and returns true when it added or closed status segments, which
     * the timer writers read as isStatusUpdated. Three cases are checked in order: a reopen, a
     * plain status change and, for an unchanged status, an SLA change. The SLA change case writes
     * but still returns false.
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
        // Sorted on EXECUTEDTIME; the segment getRow returns below is the one treated as latest.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null) {
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null) {
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isStatusChanged = (boolean) assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                // Initial duration: business time from the segment's start to now under the old
                // SLA; replaced below when the segment has SLA slices.
                long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
                WorkOrderUtil.getInstance();
                // The status change comment is read and then cleared, so it is attached to this
                // change only and not carried into a later one.
                String statusComment = (String) WorkOrderUtil.STATUS_CHANGE_COMMENTS.get();
                WorkOrderUtil.getInstance();
                WorkOrderUtil.STATUS_CHANGE_COMMENTS.remove();
                // A reopen writes two new segments: one covering the closed period, from the last
                // segment's ENDTIME to now, running from the last recorded status to the new one,
                // and an open segment for the new status with an SLA slice starting now. Example:
                // closed at 10:00 and reopened at 14:00 gives a closed segment whose TIMESPENT is
                // the business time between them.
                if (isReopened) {
                    Long lastNxtStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccessUtil.getInstance().constructDataObject();
                    if (statusId != null) {
                        Long closedTime = (Long) woStatusInfoRow.get("ENDTIME");
                        Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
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
                    // A segment that already ended is left alone; only the new segment is added
                    // below.
                    if (statusEndTime == null) {
                        Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Status_Info", slaCriteria);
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
                                // Example: a closed slice of 600000 ms and an open one computed at
                                // 300000 ms give a segment time of 900000 ms.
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
                    // A new segment follows unless the new status is Closed, which leaves the
                    // timeline ending with the segment just closed.
                    if (!isClosed) {
                        addStatusInfo(assessProp, endTime);
                        return true;
                    } else {
                        return true;
                    }
                } else if (isSLAChanged && !isClosed) {
                    Long assessId = (Long) woStatusInfoRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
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

    /**
     * Keeps the group timeline in step with a pending status whose clock runs. It first decides
     * whether the group changed, then takes one of three paths: on a group change it closes the
     * segment and opens one for the new group; after a status update it reopens or resumes the
     * segment and restarts its SLA slice; on an SLA change it splits the slice. Returns true when
     * the work order has any group segment.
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

        // The queue row is joined so a null group in the map can be replaced by the stored queue
        // below.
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

        // Sorted on EXECUTEDTIME; the first group row and first assessment row of the result are
        // treated as the latest segment.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null)
        {
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            Row assessRow = assessDO.getFirstRow("WO_Assessment");
            if (woGroupInfoRow != null)
            {
                boolean isGroupChanged = (Boolean) assessProp.get("IsGroupChanged");
                boolean isReopened = (Boolean) assessProp.get("IsReopened");
                boolean isReopenFromResolved = (Boolean) assessProp.get("IsReopenFromResolved");

                Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
                // Even when the map reports no change, a current group that differs from the
                // latest segment's group counts as a change; the string comparison below makes the
                // final decision.
                if (!isGroupChanged)
                {
                    if (groupInfoGroupId != groupId)
                    {
                        isGroupChanged = true;
                    }

                    // A null group in the map is replaced by the stored queue and written back, so
                    // addGroupInfo later opens the segment for that group.
                    if (groupId == null)
                    {
                        Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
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
                Long endTime = System.currentTimeMillis();
                if (isGroupChanged)
                {
                    // All hold rows fetched, across every assessment of the work order, are closed
                    // at endTime if still open.
                    long totalHoldPeriod = 0l;
                    Iterator itrHold = assessDO.getRows("Hold_Period_Group");
                    while (itrHold.hasNext())
                    {
                        Row grpHoldRow = (Row) itrHold.next();
                        Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                        Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
                        if (holdOffTime == null)
                        {
                            Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                            Long holdPeriodId = (Long) grpHoldRow.get("HOLD_PERIOD_ID");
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
                    // A segment that already ended keeps its stored time; only a running one is
                    // given an end and a time here.
                    if (oldEndTime == null)
                    {
                        Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                        Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                        Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
                        Long timeSpent = 0l;
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), currentAssessId, 0);
                        Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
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
                            // No SLA slices: business time since start less the stored hold
                            // periods of this assessment, which include those just closed above.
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

                    // After a reopen the time the request sat closed is stored as hold so it does
                    // not count for the group. ENDTIME is read after the update above, so for a
                    // segment that was still running the recorded gap starts at endTime.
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

                        // If the latest hold row already belongs to this segment its open holds
                        // are closed; otherwise a new hold row spanning the closed gap is added.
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
                    ResourcesUtil.getInstance().update(assessDO);
                    // The new group segment starts at the same endTime that closed the old one.
                    addGroupInfo(assessProp, endTime);
                }
                else if (isStatusUpdated)
                {
                    // No group change but the status timeline changed: a reopen resumes the latest
                    // segment by clearing its ENDTIME and adds a hold row for the closed gap;
                    // otherwise every open hold period ends, since the clock now runs.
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

                        // The gap is measured from the first group row's ENDTIME to now and stored
                        // as that segment's hold period.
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
                    // A segment with no SLA slice gets one backfilled from its start to now, less
                    // its hold periods, so the sum of its slices keeps matching its time.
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

                    // A new slice starts now when the old status did not count time, being
                    // non-pending or clock-stopping; otherwise the running slice continues.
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
                    // An SLA change on a pending status closes the open slice, or backfills one,
                    // and starts a new slice now, so each slice is measured under a single SLA.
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
                    DataAccessUtil.getInstance().update(assessDO);
                }
                return true;
            }
        }
        return false;
    }

	/*
	 * Updates the running technician timer of the work order's assessments when the technician,
	 * the status or the SLA changes. Returns true if a technician info row was found.
	 */
	private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {

		// Unlike the group version, hold rows are joined from the assessment itself, the group
		// calendar comes from CurrentGroupId, and the reopen handling after a technician change
		// needs no isStatusUpdated.
		Long woId = (Long) assessProp.get("WOId");
		Long oldSLAId = (Long) assessProp.get("oldSLAId");
		Long slaId = (Long) assessProp.get("slaId");
		Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
		Long statusId = (Long) assessProp.get("StatusId");
		Long siteId = (Long) assessProp.get("siteId");
		Long groupId = (Long) assessProp.get("CurrentGroupId");

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
		sql.addJoin(join);

		join = new Join("WO_Assessment", "Hold_Period_Tech", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(join);

		Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(slaTechJoin);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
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

		if (assessDO != null) {
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			Row assessRow = assessDO.getFirstRow("WO_Assessment");

			if (woTechInfoRow != null) {
				boolean isTechChanged = (Boolean) assessProp.get("IsTechChanged");
				Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
				Long techId = (Long) assessProp.get("TechId");

				// The stored latest technician decides: a TECHNICIANID different from the current
				// technician counts as a change even when the map says otherwise.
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

					if (isEqual) {
						isTechChanged = false;
					} else {
						isTechChanged = true;
					}
				}

				Long endTime = System.currentTimeMillis();

				boolean isReopened = (Boolean) assessProp.get("IsReopened");
				boolean isReopenFromResolved = (Boolean) assessProp.get("IsReopenFromResolved");

				// A technician change ends every open hold row, totals the segment's time from its
				// SLA slices or from its start less holds, and names the new technician as
				// successor.
				if (isTechChanged) {
					long totalHoldPeriod = 0;

					Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
					while (itrHold.hasNext()) {
						Row techHoldRow = (Row) itrHold.next();

						Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
						Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");

						if (holdOffTime == null) {
							Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
							Long holdPeriodId = (Long) techHoldRow.get("HOLD_PERIOD_ID");

							holdPeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

							techHoldRow.set("HOLD_OFF_TIME", endTime);
							techHoldRow.set("HOLD_PERIOD", holdPeriod);
							assessDO.updateRow(techHoldRow);
						}

						totalHoldPeriod += holdPeriod;
					}

					Row wo_AssessRow = assessDO.getRow("WO_Assessment");
					Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
					Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");

					Long timeSpent = 0L;

					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), currentAssessId, 0);

					Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);

					if (slaTechRows.hasNext()) {
						while (slaTechRows.hasNext()) {
							Row slaTechRow = slaTechRows.next();
							Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");

							if (slaTimeSpent == null) {
								Long slaStartTime = (Long) slaTechRow.get("STARTTIME");

								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

								slaTechRow.set("TIMESPENT", slaTimeSpent);
								slaTechRow.set("ENDTIME", endTime);

								assessDO.updateRow(slaTechRow);
							}

							timeSpent = timeSpent + slaTimeSpent;
						}
					} else {
						Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), currentAssessId, 0);

						Long holdTimeSpent = 0L;

						Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Tech", holdCrit);

						while (holdPeriodItr.hasNext()) {

							Row holdPeriodTechRow = (Row) holdPeriodItr.next();

							Long localHoldTimeSpent = (Long) holdPeriodTechRow.get("HOLD_PERIOD");

							holdTimeSpent = holdTimeSpent + localHoldTimeSpent.longValue();
						}

						timeSpent = getTimeSpent(woId, actualStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - holdTimeSpent;
					}

					Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");

					woTechInfoRow.set("NEXTTECHNICIANID", techId);

					Long userId = ServiceDeskUtil.getInstance().getUserId();

					if (userId == null) {
						userId = ServiceDeskUtil.getInstance().getSystemUser();
					}

					woTechInfoRow.set("OPERATIONOWNERID", userId);

					// The time is written only for a segment still running; an ended segment keeps
					// its stored time.
					if (oldEndTime == null) {
						woTechInfoRow.set("ENDTIME", endTime);
						woTechInfoRow.set("TIMESPENT", timeSpent);
					}

					assessDO.updateRow(woTechInfoRow);

					// After a reopen the closed gap is stored as hold on the latest technician
					// segment, or open holds there are closed when the latest hold row already
					// belongs to it.
					if (isReopened || isReopenFromResolved) {
						Long cacheStartTime = null;
						Long lastAssessmentId = null;

						Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");

						if (wo_Tech_InfoRow != null) {
							cacheStartTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
						}

						// check last run wo tech assess is on hold or not.
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");

						Row timerStopRow = null;
						Long lastOnHoldAssessmentId = null;

						while (itr.hasNext()) {
							timerStopRow = (Row) itr.next();
							lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
						}

						timeSpent = getTimeSpent(woId, cacheStartTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

						String lastOnHoldAssessmentIdStr = null;

						if (!(lastOnHoldAssessmentId == null)) {
							lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
						}

						boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());

						if (isEqual) {
							Iterator<?> holdItr = assessDO.getRows("Hold_Period_Tech");

							while (holdItr.hasNext()) {
								Row techHoldRow = (Row) holdItr.next();

								Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");

								if (holdOffTime == null) {
									Long holdTime = (Long) techHoldRow.get("HOLD_TIME");

									Long holdPeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

									techHoldRow.set("HOLD_OFF_TIME", endTime);
									techHoldRow.set("HOLD_PERIOD", holdPeriod);
									assessDO.updateRow(techHoldRow);
								}
							}
						} else {
							DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
							Row timerStopNewRow = new Row("Hold_Period_Tech");
							timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
							timerStopNewRow.set("HOLD_TIME", cacheStartTime);
							timerStopNewRow.set("HOLD_OFF_TIME", endTime);
							timerStopNewRow.set("HOLD_PERIOD", timeSpent);
							holdPeriodDO.addRow(timerStopNewRow);

							logger.log(Level.FINE, "updateTechTimerRunningAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
							DataAccessUtil.getInstance().add(holdPeriodDO);
						}
					}

					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					ResourcesUtil.getInstance().update(assessDO);

					// The new technician's segment starts at endTime; addTechInfo leaves out its
					// SLA slice if the status stops the clock.
					addTechInfo(assessProp, endTime);
				} else if (isStatusUpdated) {
					// Without a reopen every open hold period ends now, since a running clock
					// means the status update ended a hold.
					if (!isReopened && !isReopenFromResolved) {
						Long holdTimePeriod = 0L;
						// close the hold periods that are still open.
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");

						while (itr.hasNext()) {
							Row holdPeriodTechRow = (Row) itr.next();

							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");

							if (holdOffTime == null) {
								Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
								Long holdPeriodId = (Long) holdPeriodTechRow.get("HOLD_PERIOD_ID");

								holdTimePeriod = getTimeSpent(woId, holdTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

								holdPeriodTechRow.set("HOLD_OFF_TIME", endTime);
								holdPeriodTechRow.set("HOLD_PERIOD", holdTimePeriod);
								assessDO.updateRow(holdPeriodTechRow);
							}
						}
					} else {
						// A reopen resumes the first technician row by clearing its ENDTIME, and
						// the gap from its old end to now is stored as a hold period.
						Long lastAssessmentId = null;

						Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");

						Long closedTime = null;

						if (wo_Tech_InfoRow != null) {
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
							closedTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
						}

						Long closeStartTime = (Long) woTechInfoRow.get("ENDTIME");

						woTechInfoRow.set("ENDTIME", null);
						assessDO.updateRow(woTechInfoRow);

						Row timerStopNewRow = new Row("Hold_Period_Tech");

						Long timeSpent = getTimeSpent(woId, closedTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);

						timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
						timerStopNewRow.set("HOLD_TIME", closedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", endTime);
						timerStopNewRow.set("HOLD_PERIOD", timeSpent);

						assessDO.addRow(timerStopNewRow);
					}

					Long oldStatusId = (Long) assessProp.get("OldstatusId");

					Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");

					Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0));

					// A segment with no SLA slice gets one backfilled from its start to now, less
					// its hold periods, before any new slice opens.
					if (slaTechRow == null) {
						Long startTime = (Long) assessRow.get("EXECUTEDTIME");

						Long totalHoldPeriod = 0L;

						Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);

						Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);

						while (holdRows.hasNext()) {
							Row holdRow = holdRows.next();
							Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
							totalHoldPeriod = totalHoldPeriod + holdPeriod;
						}

						Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - totalHoldPeriod;

						Row oldSLATechRow = new Row("WO_SLA_Tech_Info");
						oldSLATechRow.set("ASSESSMENTID", assessId);
						oldSLATechRow.set("STARTTIME", startTime);
						oldSLATechRow.set("ENDTIME", endTime);
						oldSLATechRow.set("TIMESPENT", timeSpent);

						assessDO.addRow(oldSLATechRow);

					}

					/*
					 * If the old status is known and is not a pending status, or is a stopClock status, enter a new row in WO_SLA_Tech_Info with STARTTIME
					 */

					if (oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))) {
						Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");

						woSLATechInfoRow.set("ASSESSMENTID", assessId);
						woSLATechInfoRow.set("STARTTIME", endTime);

						assessDO.addRow(woSLATechInfoRow);
					}

					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					ResourcesUtil.getInstance().update(assessDO);
				} else if(isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
					
					// An SLA change on a pending status closes the open slice, or backfills one
					// from the start less holds, and starts a new slice now under the new SLA.
					Row woTechRow = assessDO.getFirstRow("WO_Tech_Info");
					Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
					
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					Long lastAssessmentId = (Long) woTechRow.get("ASSESSMENTID");

					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), lastAssessmentId, 0);
					Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);

					if (slaTechRow == null) {
						
						Long totalHoldPeriod = 0L;

						Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), lastAssessmentId, 0);

						Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);

						while (holdRows.hasNext()) {
							Row holdRow = holdRows.next();
							Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
							totalHoldPeriod = totalHoldPeriod + holdPeriod;
						}

						Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId) - totalHoldPeriod;

						Row oldSLATechRow = new Row("WO_SLA_Tech_Info");		
						oldSLATechRow.set("ASSESSMENTID", lastAssessmentId);
						oldSLATechRow.set("STARTTIME", startTime);
						oldSLATechRow.set("ENDTIME", endTime);
						oldSLATechRow.set("TIMESPENT", timeSpent);

						assessDO.addRow(oldSLATechRow);
					
					} else {
						
						slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"), null, 0));
						slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);
						if (slaTechRow != null) {

							startTime = (Long) slaTechRow.get("STARTTIME");
											
							slaTechRow.set("ENDTIME", endTime);
							
							Long timeSpent = getTimeSpent(woId, startTime, endTime, (oldSLAId == null) ? -1 : oldSLAId, (siteId == null) ? -1 : siteId, (groupId == null) ? -1 : groupId);
							slaTechRow.set("TIMESPENT", timeSpent);
							assessDO.updateRow(slaTechRow);					
							
						}
						
					}

					Row newSLATechRow = new Row("WO_SLA_Tech_Info");
					newSLATechRow.set("ASSESSMENTID", lastAssessmentId);
					newSLATechRow.set("STARTTIME", endTime);

					assessDO.addRow(newSLATechRow);
					
					logger.log(Level.FINE, "updateTechTimerRunningAssessment : assessDO - {0}", new Object[]{assessDO});
					DataAccessUtil.getInstance().update(assessDO);
					
				}

				return true;
			}
		}
		return false;

	}

    /**
     * Keeps the technician timeline in step with a pending status that stops the clock, so that
     * afterwards the segment has an open hold row starting now. On a technician change the current
     * segment is closed and a new one opened on hold; after a status update the segment's open SLA
     * slice is closed and a hold row opened. Only segments with no next technician are loaded.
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

        // Nothing happens when the work order has no technician segment without a successor.
        if ((assessDO != null) && (assessDO.containsTable("WO_Tech_Info"))) {
            Long currTimeAsEndTime = Long.valueOf(System.currentTimeMillis());
            boolean isReopened = ((Boolean) assessProp.get("IsReopened")).booleanValue();
            boolean isReopenFromResolved = ((Boolean) assessProp.get("IsReopenFromResolved")).booleanValue();
            Row woTechInfoRow = null;
            Long closeOrResolvedTime = null;
            Long assessmentId = null;
            // Without a reopen the running segment is the one with no ENDTIME, or else the last
            // one iterated; after a reopen the last one iterated is used and its ENDTIME kept as
            // the time the request was closed or resolved.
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
                // The stored comparison overrides the flag only when the map holds a TechId key.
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
                // Only hold rows of the chosen segment are closed and summed on a technician
                // change.
                Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
                        woTechInfoRow.get("ASSESSMENTID"), 0);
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

                // The first WO_Assessment row supplies the start time and the id whose SLA slices
                // are summed.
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
                        timeSpent = Long.valueOf(getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId == null ? -1L : oldSLAId.longValue(),
                                siteId == null ? -1L : siteId.longValue(), groupId == null ? -1L : groupId.longValue()) - totalHoldPeriod);
                    }

                    woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
                    woTechInfoRow.set("TIMESPENT", timeSpent);
                }
                assessDO.updateRow(woTechInfoRow);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : assessDO - {0}", new Object[]{assessDO});

                ResourcesUtil.getInstance().update(assessDO);
                // The closed or resolved gap becomes a hold row on the segment picked above, so it
                // is left out of that technician's time.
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
                // The new segment opens on hold at the same instant, since the clock is stopped.
                Long assessId = addTechInfo(assessProp, currTimeAsEndTime);
                DataObject timerStoppedPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row techHoldRow = new Row("Hold_Period_Tech");
                techHoldRow.set("ASSESSMENTID", assessId);
                techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
                timerStoppedPeriodDO.addRow(techHoldRow);

                logger.log(Level.FINE, "updateTechTimerStopAssessment : timerStoppedPeriodDO - {0}", new Object[]{timerStoppedPeriodDO});

                DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
            } else if (isStatusUpdated) {

                // Every open hold period ends now before the segment is put on hold again below.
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
                // A reopen clears the segment's ENDTIME so it runs again, with the closed gap
                // stored as hold.
                if ((isReopened) || (isReopenFromResolved)) {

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
                Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");
                Criteria slaTechCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId,
                        0);

                Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
                // The SLA slice is closed, or backfilled from the assessment's start less its
                // holds when none exists, because hold time starts now.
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

                // Opens the hold period for the stopped clock, starting at the same instant the
                // slice closed.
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

    /**
     * Group counterpart of updateTechTimerStopAssessment. The group to compare with falls back to
     * the stored queue when the map has none, and that group is written back to the map for
     * addGroupInfo.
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
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment","EXECUTEDTIME"),false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null) {
            Long currTimeAsEndTime = System.currentTimeMillis();
            boolean isReopened = (boolean) assessProp.get("IsReopened");
            boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
            Row woGroupInfoRow = null;
            Long closeOrResolvedTime = null;
            Long assessmentId = null;
            // Without a reopen the running segment is the one with no ENDTIME, or else the last
            // one iterated; after a reopen the last one iterated supplies the close or resolve
            // time and its assessment id.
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

            // A group that differs from the chosen segment's GROUPID counts as a change even when
            // the map says otherwise.
            boolean isGroupChanged = (boolean) assessProp.get("IsGroupChanged");
            Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
            if (!isGroupChanged) {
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
                if (isEqual) {
                    isGroupChanged = false;
                } else {
                    isGroupChanged = true;
                }
            }
            if (isGroupChanged) {
                long totalHoldPeriod = 0L;
                // Only hold rows of the chosen segment are closed and summed on a group change.
                Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"),woGroupInfoRow.get("ASSESSMENTID"), 0);
                Iterator<?> itr = assessDO.getRows("Hold_Period_Group", assessmentCriteria);
                while (itr.hasNext()) {
                    Row grpHoldRow = (Row) itr.next();
                    Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
                    Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
                    if (holdOffTime == null) {
                        Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
                        holdPeriod = getTimeSpent(woId, holdTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId);
                        grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
                        grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                        assessDO.updateRow(grpHoldRow);
                    }
                    totalHoldPeriod += holdPeriod;
                }
                Row woAssessRow = assessDO.getRow("WO_Assessment");
                Long lastAssessmentId = (Long) woAssessRow.get("ASSESSMENTID");
                woGroupInfoRow.set("NEXTGROUPID", groupId);
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId == null) {
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                woGroupInfoRow.set("OPERATIONOWNERID", userId);
                Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
                if (oldEndTime == null) {
                    Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
                    Long timeSpent = 0L;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessmentId, 0);
                    Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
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
                // The closed or resolved gap becomes a hold row on the segment picked above, so it
                // is left out of that group's time.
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
                // The new group segment opens on hold at the same instant, since the clock is
                // stopped.
                Long assessId = addGroupInfo(assessProp, currTimeAsEndTime);
                DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                Row grpHoldRow = new Row("Hold_Period_Group");
                grpHoldRow.set("ASSESSMENTID", assessId);
                grpHoldRow.set("HOLD_TIME", currTimeAsEndTime);
                holdPeriodDO.addRow(grpHoldRow);
                logger.log(Level.FINE, "updateGroupTimerStopAssessment : holdPeriodDO - {0}", new Object[]{holdPeriodDO});
                DataAccessUtil.getInstance().add(holdPeriodDO);
            } else if (isStatusUpdated) {
                // Every open hold period ends now; a new hold row starting now is added after the
                // save below.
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
                // The SLA slice of the first group row is closed, or backfilled from its start
                // less holds when it has none.
                Long assessId = (Long) assessDO.getFirstValue("WO_Group_Info", "ASSESSMENTID");
                Criteria slaGroupCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0);
                Row slaGroupRow =assessDO.getRow("WO_SLA_Group_Info",slaGroupCriteria);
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
                        totalHoldPeriod += holdPeriod;
                    }
                    Long timeSpent = getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId==null ? -1L : oldSLAId, siteId==null ? -1L : siteId, groupId==null ? -1L : groupId) - totalHoldPeriod;
                    oldSLARow.set("TIMESPENT", timeSpent);
                    assessDO.addRow(oldSLARow);
                } else {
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
                // Opens the hold period for the stopped clock on the chosen segment, starting when
                // the slice closed.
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
     * Returns the business time in milliseconds between startTime and endTime, as computed by the
     * work order timer for the work order's SLA, site and group, or 0 when that is not positive. A
     * null site or group makes it read both from the stored WorkOrder and WorkOrder_Queue rows,
     * with a missing site becoming -1.
     */
    public long getTimeSpent(Long woId, Long startTime, Long endTime, Long slaID, Long siteID, Long groupId) throws Exception {
        long timeSpent=0L;
        // A value of -1 marks an explicitly absent SLA / group; null means look it up
        if(slaID == null) {
            slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
        } else if(slaID.equals(-1L)) {
            slaID = null;
        }
        // One query supplies both values, so a group that was passed is replaced by the stored
        // queue when the site is null.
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
            if (siteID == null) {
                siteID = -1L;
            }
        }
        if(groupId != null && groupId == -1L) {
            groupId = null;
        }
        timeSpent=WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime, endTime, woId, siteID, groupId, slaID, false);
        // Negative and zero results are returned as 0, so callers subtracting hold totals start
        // from a non-negative span.
        if(timeSpent>0L){
            return timeSpent;
        }
        return 0L;
    }

    /**
     * Returns an empty list when the work order has no status assessments, which
     * getAllValueAsJsonObject takes as nothing to show.
     */
    private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, Long slaId, Long siteId, HttpServletRequest request) throws Exception {
        DataObject statusDObj = getStatusDObj(woId);
        if(!statusDObj.containsTable("WO_Assessment")) {
            return new ArrayList<JSONObject>();
        }
        return getStatusObject(statusDObj, request, woId, slaId, siteId);
    }
	
	private DataObject getStatusDObj(Long woId) throws Exception
	{
			// Loads every status segment of the work order together with its status definition,
			// SLA slices, and the work order's times, states, queue and SLA definition in one
			// query, which getStatusObject and getSLAObject both read.
			Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
					"WORKORDERID"), woId, 0);
			
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

			Join join = new Join("WO_Assessment", "WO_Status_Info",
					new String[] { "ASSESSMENTID" },
					new String[] { "ASSESSMENTID" }, 2);
			sqi.addJoin(join);
			join = new Join("WO_Status_Info", "StatusDefinition",
					new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2);
			sqi.addJoin(join);
			
			join = new Join("WO_Assessment", "WorkOrder", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            Join slaJoin = new Join("WO_Status_Info", "WO_SLA_Status_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
            sqi.addJoin(slaJoin);
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            join = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            join = new Join("WorkOrder", "SLADefinition", new String[]{"SLAID"},new String[]{"SLAID"},1);
            sqi.addJoin(join);
			
			sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
			sqi.addSelectColumn(Column
					.getColumn("WO_Assessment", "EXECUTEDTIME"));

			sqi.addSelectColumn(Column.getColumn("WO_Status_Info",
					"ASSESSMENTID"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
			sqi.addSelectColumn(Column
					.getColumn("WO_Status_Info", "NEXTSTATUSID"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "COMMENTS"));
			
			sqi.addSelectColumn(Column
					.getColumn("StatusDefinition", "STATUSID"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"STATUSNAME"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"ISPENDING"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"STATUSSTOPCLOCK"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSCOLOR"));
			
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESOLVEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
			sqi.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYDAYS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYHOURS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYMINUTES"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
            sqi.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
            
            sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment",
					"ASSESSMENTID"), true),0); 
            
            sqi.setCriteria(crit);
			return DataAccessUtil.getInstance().get(sqi);
		
	}
	
	/**
	 * Loads every technician segment with its hold rows, SLA slices and the technician's first
	 * name, sorted on EXECUTEDTIME; used by the chart, the summation map and
	 * getTotalTechUnassignedTime.
	 */
	private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
		/*****Technician Report************/
		Join join = new Join("WO_Assessment", "WO_Tech_Info",
				new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" },
				2);
		sqi.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech",
				new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" },
				1);
		sqi.addJoin(join);
		join = new Join("WO_Tech_Info", "AaaUser", new String[] { "TECHNICIANID" },
				new String[] { "USER_ID" }, 1);
		sqi.addJoin(join);
		Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sqi.addJoin(slaJoin);
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));

		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));

		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));

		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
		
		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment",
				"EXECUTEDTIME"), true),0);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
				"WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sqi);
	}
	
	/**
	 * Loads every group segment with its hold rows, SLA slices and the queue's name and site,
	 * sorted first on EXECUTEDTIME and then on HOLD_TIME.
	 */
	public DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
		/*****Group Report*****/
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {
				"ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sqi.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {
				"ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sqi.addJoin(join);
		join = new Join("WO_Group_Info", "QueueDefinition",
				new String[] { "GROUPID" }, new String[] { "QUEUEID" }, 1);
		sqi.addJoin(join);
		Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
		sqi.addJoin(slaJoin);
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
		
		List sortList = new ArrayList(2);
		SortColumn assessmentSort = new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), true);
		sortList.add(assessmentSort);
		SortColumn holdSort = new SortColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"), true);
		sortList.add(holdSort);
		
		sqi.addSortColumns(sortList);
		
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));

		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));

		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group",
				"HOLD_PERIOD_ID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group",
				"HOLD_OFF_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));

		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
		sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
		
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
				"WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sqi);
	}
	
	/**
	 * Builds one JSON entry per status segment with name, formatted and minute durations, start
	 * and end text and color, then hands the list to getSLAObject, which appends the SLA summary
	 * as the last element.
	 */
	public ArrayList<JSONObject> getStatusObject(DataObject statusDObj, HttpServletRequest request, Long woId, Long slaID, Long siteID) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Iterator it = statusDObj.getRows("WO_Status_Info");
		Long groupId=null;
		
		if(statusDObj.containsTable("WorkOrder_Queue")){
		     groupId = (Long) statusDObj.getFirstValue("WorkOrder_Queue","QUEUEID");//Group of the request, passed on to the time spent calculation
		}
		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woStatusInfosRow = (Row) it.next();
			Long assessId = (Long) woStatusInfosRow.get("ASSESSMENTID");
			Long statusId = (Long) woStatusInfosRow.get("STATUSID");
			Long endTime = (Long) woStatusInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woStatusInfosRow.get("TIMESPENT");
			String comments = (String)woStatusInfosRow.get("COMMENTS");
			Long timeSpentInMinutes = 0l;
			// Segments without a status keep this unassigned label and the default color.
			String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
			Criteria crit = null;
			String color = "#478c2f";
			// Stored durations are milliseconds despite the variable name; they are divided by
			// 60000 for timeInMinutes. Example: 5,400,000 gives 90.
			if (timeSpent != null) {
				timeSpentInMinutes = timeSpent ;
			}
			// An open segment is measured up to now: the sum of its SLA slices, open ones computed
			// on the spot without being stored, or business time since its start when it has none.
			if (endTime == null) {
				endTime = System.currentTimeMillis();
				Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
		         Iterator<Row> slaRows = statusDObj.getRows("WO_SLA_Status_Info",slaCriteria);
		         if(slaRows.hasNext()){
		             timeSpentInMinutes = 0l;
		             while(slaRows.hasNext()){
		                 Row slaRow = slaRows.next();
		                 Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
		                 if(slaTimeSpent==null){
		                     Long slaStartTime = (Long)slaRow.get("STARTTIME");
		                     slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, (groupId==null)?-1:groupId); 
		                 }
		                 timeSpentInMinutes += slaTimeSpent;
		             }
		         }else{
		             crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"),assessId,0);
		                 Row wo_assessmentRow = statusDObj.getRow("WO_Assessment",crit);
		                 Long exeDate = (Long)wo_assessmentRow.get("EXECUTEDTIME");
		                 timeSpentInMinutes = getTimeSpent(woId, exeDate, endTime, slaID,siteID, (groupId==null)?-1:groupId);
		         }
			}
			
			String statusEndTime = ServiceDeskUtil.getTimeAsString(userId,
					endTime, "");
			if (statusId != null) {
				crit = new Criteria(Column.getColumn("StatusDefinition",
						"STATUSID"), statusId, 0);
				Row statusRow = statusDObj.getRow("StatusDefinition", crit);
				statusName = (String) statusRow.get("STATUSNAME");
				String statusColor = (String) statusRow.get("STATUSCOLOR");
				boolean isPending = (Boolean) statusRow.get("ISPENDING");
				boolean statusStopClock = (Boolean) statusRow.get("STATUSSTOPCLOCK");
				
				// A configured status color wins; otherwise the color is picked from the pending
				// and stop-clock flags, and a running non-pending status keeps the default.
				if(statusColor != null && !statusColor.trim().equals("")){
					color = statusColor;
				}
				else if (isPending) {
					if(statusStopClock)	{color = "#f3ba4a";}
					else{ color = "#246db8"; }
				} else{
					if(statusStopClock) { color = "#a0bf62";}
				}				
			}
			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
			Row woAssessRow = statusDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String statusStartTime = "";
			if(executionTime != null) {
				statusStartTime = ServiceDeskUtil.getTimeAsString(userId,
						executionTime, "");
			}
			String timePeriod = getFormattedTimeSpent(timeSpentInMinutes);
			json.put("name", statusName);
			json.put("time", timePeriod);
			json.put("comments",comments);
			json.put("timeInMinutes",(timeSpentInMinutes/60000));
			json.put("sTime", statusStartTime);
			json.put("eTime", statusEndTime);
			json.put("color",color);
			jsonList.add(json);

		}
		return getSLAObject(jsonList,statusDObj,request,woId);
	}

	/**
	 * Builds one JSON entry per technician segment and appends an SRep summary with the total time
	 * of assigned segments. Open segments are measured to now from their SLA slices, or from their
	 * start less every hold period, an open hold ending now.
	 */
	public ArrayList<JSONObject> getTechObject(DataObject techDObj,HttpServletRequest request,Long woID,Long slaID,Long siteID) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		long totalTimeSpentByAllTechs = 0L;
		int noOfTech = 0;
		Long groupId=null;
		
		if(techDObj.containsTable("WorkOrder_Queue")){
            groupId = (Long)techDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
        }
		// The unassigned label names segments without a technician and is checked again for the
		// summary below.
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
		Iterator it = techDObj.getRows("WO_Tech_Info");
		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woTechInfosRow = (Row) it.next();
			Criteria crit;
			Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
			Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
			Long endTime = (Long) woTechInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
			Long timeSpentInMinutes = 0l;
			String userName = unassigned;
			crit = crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
			Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String techStartTime = "";
			if (executionTime != null) {
				techStartTime = ServiceDeskUtil.getTimeAsString(userId,
						executionTime, "");
			}
			long longTimeSpent = 0;
			if (timeSpent != null) {
				// A stored time is used for a closed segment; an open one is recomputed below.
				longTimeSpent = timeSpentInMinutes = timeSpent;
			}		
			String color="#7a7a7a";
			if (endTime == null) {
				longTimeSpent = timeSpentInMinutes = 0L;
				endTime = System.currentTimeMillis();
				Long woId = (Long) woAssessRow.get("WORKORDERID");
				 Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
		         Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info",slaCriteria);
		         if(slaRows.hasNext()){
		             while(slaRows.hasNext()){
		                 Row slaRow = slaRows.next();
		                 Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
		                 if(slaTimeSpent==null){
		                     Long slaStartTime = (Long)slaRow.get("STARTTIME");
		                     slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, (groupId==null)?-1:groupId); 
		                 }
		                 longTimeSpent += slaTimeSpent;
		                 timeSpentInMinutes += slaTimeSpent;
		             }
		         }else{
		             timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime, slaID, siteID, (groupId==null)?-1:groupId);
		                 /****Subtract the holdPeriod Time********/
		             long totalHoldPeriod = 0L;
		                 crit = new Criteria(Column.getColumn("Hold_Period_Tech",
		                                       "ASSESSMENTID"), assessId, 0);
		                 Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
		                 while (itr.hasNext()) {
		                        Row holdPeriodRow = (Row) itr.next();
		                        Long holdTime = (Long) holdPeriodRow
		                                     .get("HOLD_TIME");
		                        Long holdOffTime = (Long) holdPeriodRow
		                                     .get("HOLD_OFF_TIME");
		                        if (holdOffTime == null) {
		                               holdOffTime = endTime;
		                        }
		                        
		                        totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, (groupId==null)?-1:groupId);
		                 }
		                 longTimeSpent = timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
		         }
			}
			
			// Only segments with a technician count toward the total, so unassigned time is left
			// out of SRep.
			if (techId != null) {
				crit = new Criteria(Column.getColumn("AaaUser",
						"USER_ID"), techId, 0);
				Row aaaUserRow = techDObj.getRow("AaaUser", crit);
				userName = (String) aaaUserRow.get("FIRST_NAME");
				totalTimeSpentByAllTechs += longTimeSpent;
			}
			
			String techEndTime = ServiceDeskUtil.getTimeAsString(userId,
					endTime, "");
			String timePeriod = getFormattedTimeSpent(longTimeSpent);

			// Colors alternate by position so neighbouring bars differ.
			if(noOfTech%2 !=0 ){
				color="#a3a3a3";
			}
			json.put("name", userName);
			json.put("time", timePeriod);
			json.put("timeInMinutes",timeSpentInMinutes/60000);
			json.put("sTime", techStartTime);
			json.put("eTime", techEndTime);
			json.put("color", color);
			jsonList.add(json);
			noOfTech++;
					
		}
		
		String totalTimePeriodByAllTechs =  getFormattedTimeSpent(totalTimeSpentByAllTechs);
		JSONObject json = new JSONObject();
		
		// A request that has only ever been unassigned shows a hyphen instead of a total.
		if(noOfTech ==1 &&	jsonList.get(0).get("name").equals(unassigned)){
			json.put("SRep", "-");
		}else{
			json.put("SRep", totalTimePeriodByAllTechs);
		}
		
		jsonList.add(json);
		
		return jsonList;
	}
	/**
	 * Turns a list from the status, technician or group builders into chart data sets, one per
	 * segment. The entries keep their list order; unassigned segments get their own color, and a
	 * missing comment becomes an empty string.
	 */
	private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list, HttpServletRequest request) throws Exception{

		JSONArray dataSetArr = new JSONArray();
		int size = list.size();
		String unassigned =  rUtil.getResourceBundle(request).getString("sdp.common.unAssign");

		// Stops one short because every list ends with its summary object, which has no segment
		// fields.
		for(int i=0;i<size-1;i++){
			JSONObject jsonObj = list.get(i);
			JSONObject dataSetObj = new JSONObject();
			String name = (String)jsonObj.get("name");
			String color = (String)jsonObj.get("color");
			String comment = "";
			if(jsonObj.has("comments")){
				comment = (String)jsonObj.get("comments");
			}
			Long timeSpentInMinutes = (Long)jsonObj.get("timeInMinutes");

			if(name.equals(unassigned))
				color = "#FFFFFF";

			dataSetObj.put("name", name);
			dataSetObj.put("sTime", jsonObj.get("sTime"));
			dataSetObj.put("eTime", jsonObj.get("eTime"));
			dataSetObj.put("realTime", jsonObj.get("time"));
			// time holds the minute count for the chart scale, while realTime holds the formatted
			// text.
			dataSetObj.put("time", timeSpentInMinutes);
			dataSetObj.put("color", color);
			dataSetObj.put("label", label);
			dataSetObj.put("comments", comment);

			dataSetArr.put(dataSetObj);
		}
		return dataSetArr;
	}
	
/**
 * Group counterpart of getTechObject; the name is the queue name followed by a comma and the site
 * name when the queue has a site, and the summary goes under Group.
 */
public ArrayList<JSONObject> getGroupObject(DataObject groupDObj, Long woID, Long slaID, Long siteID) throws Exception{
		
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		// Labels come from the current user's bundle rather than a request, since no request is
		// passed here.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		long totalTimeSpentByAllGroups = 0;
		String totalTimePeriodByAllGroups = "";
		int noOfGroup = 0;
		String unassigned =  bnd.getString("sdp.common.unAssign");
		Iterator<?> it = groupDObj.getRows("WO_Group_Info");
		
		while(it.hasNext()){
			JSONObject json = new JSONObject();
			Row woGroupInfosRow = (Row)it.next();
			
			Long assessId = (Long) woGroupInfosRow.get("ASSESSMENTID");
			Long groupId = (Long)woGroupInfosRow.get("GROUPID");
			Long endTime = (Long) woGroupInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woGroupInfosRow.get("TIMESPENT");
			Long timeSpentInMinutes = 0l;
			String groupName =  bnd.getString("sdp.common.unAssign");
			String groupStartTime,groupEndTime,timePeriod;
			Criteria crit =null;
			long longTimeSpent = 0;
			// Stored times are milliseconds; an open segment is recomputed below.
			if(timeSpent != null)
				timeSpentInMinutes = longTimeSpent = timeSpent.longValue();
			
			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			Row woAssessRow = groupDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			groupStartTime = "";
			if(executionTime!=null){
				// The assessment's execution time is used as the group's start time.
				groupStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}
			
			// An open segment is measured to now from its SLA slices, or from its start less every
			// hold period, an open hold ending now.
			if(endTime == null){
					longTimeSpent = timeSpentInMinutes = 0L;
					endTime = System.currentTimeMillis();

					Long woId = (Long) woAssessRow.get("WORKORDERID");
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
					Iterator<Row> slaRows = groupDObj.getRows("WO_SLA_Group_Info",slaCriteria);
					if(slaRows.hasNext()){
						while(slaRows.hasNext()){
							Row slaRow = slaRows.next();
							Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");	
							if(slaTimeSpent == null){
								Long slaStartTime = (Long) slaRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID,(groupId == null?-1:groupId) );
							}
							longTimeSpent += slaTimeSpent;
							timeSpentInMinutes += slaTimeSpent;
						}
					}
					else{
						timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime,slaID,siteID,groupId==null?-1:groupId);

						long totalHoldPeriod = 0;
						crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
						Iterator<?> itr = groupDObj.getRows("Hold_Period_Group", crit);
						while(itr.hasNext()){
							Row holdPeriodRow = (Row)itr.next();
							Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");	
							if(holdOffTime == null)
								holdOffTime = endTime;
							totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId==null?-1:groupId);
						}
						longTimeSpent = timeSpentInMinutes -= totalHoldPeriod;						
					}
			}

			// Only segments with a group count toward the total, so unassigned time is left out of
			// the Group summary.
			if(groupId != null)
			{
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),groupId, QueryConstants.EQUAL);
				Row queDefRow = groupDObj.getRow("QueueDefinition",crit);
				groupName = (String) queDefRow.get("QUEUENAME");
				
				Long siteId = (Long)queDefRow.get("SITEID");
				if(siteId != null)
				{
					groupName = groupName+ ","+  HdServiceDeskUtil.getInstance().getSiteName(siteId);
				}
				totalTimeSpentByAllGroups = totalTimeSpentByAllGroups + longTimeSpent;
			}
			groupEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
			timePeriod = getFormattedTimeSpent(longTimeSpent);
			String color = "#7a7a7a";
			if(noOfGroup % 2 != 0 ){
				color = "#a3a3a3";
			}
			json.put("name", groupName);
			json.put("time", timePeriod);
			json.put("timeInMinutes",timeSpentInMinutes / (60 * 1000));
			json.put("sTime", groupStartTime);
			json.put("eTime", groupEndTime);
			json.put("color", color);
			
			jsonList.add(json);
			noOfGroup++;
		}
		totalTimePeriodByAllGroups = getFormattedTimeSpent(totalTimeSpentByAllGroups);
		
		JSONObject json = new JSONObject();
		
		// A request that has only ever been unassigned shows a hyphen instead of a total.
		if((noOfGroup == 1) && (jsonList.get(0).get("name").equals(unassigned))){
			json.put("Group", "-");
		}
		else{
			json.put("Group", totalTimePeriodByAllGroups);
		}
		jsonList.add(json);
		
		return jsonList;
	}
	/**
	 * Appends one object with the formatted SLA and first-response durations and how far each was
	 * overdue, plus the closed flag and, for a Closed request, the Closed status's name and color.
	 * Durations are business time under the work order's SLA, site and group.
	 */
	public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList, DataObject slaDObj,HttpServletRequest request, Long woId) throws Exception{
		JSONObject json = new JSONObject();
		String isClosedOrResolved = "";

		Long createdTime = null;
		Long respondedTime = null;
		Long resolvedTime = null;
		Long dueByTime = null;
		Long frDueByTime = null;

		Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
		Long siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		Long groupId=null;
		if(slaDObj.containsTable("WorkOrder_Queue")){
			groupId = (Long)slaDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
		}
		Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isServiceRequest(woId);
		// The overdue period ends now unless COMPLETEDTIME is set; a resolved or completed request
		// also counts as finished when judging a missing response.
		Long closedTime = System.currentTimeMillis();
		boolean isFRViolated = false, isSLAViolated = false, isCompleted = false;
		Long closeStatusId = null; 

		Row woRow = slaDObj.getRow("WorkOrder");
		if(woRow != null){
			createdTime = (Long) woRow.get("CREATEDTIME");
			respondedTime = (Long) woRow.get("RESPONDEDTIME");
			resolvedTime = (Long) woRow.get("RESOLVEDTIME");
			dueByTime = (Long) woRow.get("DUEBYTIME");
			frDueByTime = (Long)woRow.get("FR_DUETIME");
			Long completedTime = (Long)woRow.get("COMPLETEDTIME");
			if(completedTime != null && completedTime > 0l){
				closedTime = completedTime;
				isCompleted = true;
			}
			if(resolvedTime != null && resolvedTime > 0l){
				isCompleted = true;
			}
		}
		Row wosRow = slaDObj.getRow("WorkOrderStates");
		if(wosRow != null){
			isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
			isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
			closeStatusId = (Long)wosRow.get("STATUSID");
		}
		// isClosedOrResolved holds a localized label, set only for the Closed status, and stays
		// empty otherwise; the later checks test for emptiness.
		if(SDUtil.getStatusInternalName(closeStatusId,"").equals("Closed")){
			isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");//No I18N
		}

		String slaOverDuePeriod="";
		String sladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		String frSlaOverDuePeriod="";
		String frSladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");

		// Durations are computed only when a due time exists; -1 marks none.
		if((frDueByTime != null && frDueByTime != -1) || (dueByTime != null && dueByTime != -1)){
			Row slaDefRow = slaDObj.getRow("SLADefinition");
			Long slaTime = (long) 0;
			Long frSlaTime = (long) 0;
			Long sladefinitionTime = (long) 0;
			Long frSladefinitionTime = (long) 0;
			if(slaDefRow != null){
				// slaTime is the business time the SLA allowed, from creation to the due time; the
				// definition period shown comes from the SLA details over the base operational
				// hours.
				slaTime = getTimeSpent(woId, createdTime, dueByTime,(slaID == null?-1:slaID),(siteId == null?-1:siteId),groupId==null?-1:groupId);

				HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
				OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId,groupId==null?-1:groupId);

				sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,oh.getBaseOperationalHours());
				if(sladefinitionTime>0){
					sladefinitionPeriod = getFormattedTimeSpent(sladefinitionTime);
				}
				slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "FR_SLA", null, isCatalogTemplate);
				frSlaTime= getTimeSpent(woId, createdTime, frDueByTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId), groupId==null?-1:groupId);

				frSladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,oh.getBaseOperationalHours());
				if(frSladefinitionTime>0){
					frSladefinitionPeriod = getFormattedTimeSpent(frSladefinitionTime);
				}
			}
			// Response overdue: business time from creation to the response, or to the close or
			// now, less the allowed time. Example: two hours allowed and a response after five
			// gives three hours overdue. A finished request with no response shows a fixed label
			// instead.
			if(isFRViolated){
				Long overDueTime = null;
				if(respondedTime != null && respondedTime > 0l){
					overDueTime = getTimeSpent(woId, createdTime, respondedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - frSlaTime;
				}
				else if(isCompleted){
					overDueTime = 0l;
					frSlaOverDuePeriod = rUtil.getResourceBundle(request).getString("sdp.admin.response.not.done");
				}
				else{
					overDueTime = getTimeSpent(woId, createdTime, closedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - frSlaTime;
				}	
				if(overDueTime > 0){
					frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime);
				}
			}
			// Resolution overdue measures to RESOLVEDTIME when set, otherwise to closedTime; only
			// positive values are shown.
			if(isSLAViolated){
				Long overDueTime = null;
				if(resolvedTime != null && resolvedTime > 0l){
					overDueTime = getTimeSpent(woId, createdTime, resolvedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - slaTime;
				}else{
					overDueTime = getTimeSpent(woId, createdTime, closedTime,(slaID == null?-1:slaID),(siteId == null?-1:siteId),groupId==null?-1:groupId) - slaTime;
				}
				if(overDueTime > 0){
					slaOverDuePeriod = getFormattedTimeSpent(overDueTime);
				}
			}
		}
		json.put("SLA", sladefinitionPeriod);
		json.put("Overdue", slaOverDuePeriod);
		json.put("FR_SLA", frSladefinitionPeriod);
		json.put("FR_Overdue", frSlaOverDuePeriod);

		// The closed status's name and color are read from the status definitions by internal
		// name, not from the request's own row.
		if(!isClosedOrResolved.equals("")){
			DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL);
			Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);
			String statusColor = (String)statusRow.get("STATUSCOLOR");
			String statusName = (String)statusRow.get("STATUSNAME");
			json.put("closedColor" , statusColor);
			json.put("closedName" , statusName);
		}
		json.put("isClosed", isClosedOrResolved);

		jsonArrayList.add(json);
		return jsonArrayList;
	}
	/**
	 * Formats milliseconds as whole hours and minutes with labels from the current user's bundle,
	 * dropping seconds. Example: 5,400,000 gives hrs 1 and mins 30, so the hour label followed by
	 * 30 and the minutes label; 3,600,000 gives only the hour part. Null counts as 0.
	 */
	private String getFormattedTimeSpent(Long time) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		long longTime = 0l;

		if(time != null)
			longTime = time;

		long hrs = longTime / (60 * 60 * 1000);
		// Minutes wrap at 60 because whole hours are shown separately. Example: 7,500,000 ms is
		// 125 minutes, shown as 2 hours and 5 minutes.
		long mins = (longTime / (60 * 1000) ) % 60;
		StringBuilder sb = new StringBuilder();
		
		if(hrs == 1){
			sb.append(hrs);
			sb.append(" ");
		    sb.append(bnd.getString("sdp.requests.requestcost.addnewhour").toLowerCase());	
		    sb.append(" ");
		}
		else if(hrs > 1){
			sb.append(hrs);
			sb.append(" ");
			sb.append(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
			sb.append(" ");
		}
		if(mins > 1){
			sb.append(mins);
			sb.append(" ");
			sb.append(bnd.getString("sdp.admin.sla.addsla.minutes").toLowerCase());
		}
		else if(mins==1){
			// A single minute uses a message pattern with the count instead of the plural label.
			sb.append(" ");
			sb.append(MessageFormat.format(bnd.getString("sdp.request.assessment.minute"), mins));
		}
		// Anything under one minute, including 0, gives an empty builder and so the less-than
		// label.
		if("".equals(sb.toString())){
			sb.append(bnd.getString("sdp.request.assessment.less.unit"));
		}
		return sb.toString();
	}


	/**
	 * Builds the full assessment view for the woID request parameter: a summary under otherInfo,
	 * chart data for group, technician and status, and per-technician and per-group summations.
	 * Requesters get null. When the status list is empty only an empty otherInfo is returned.
	 */
	public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception{
		if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			return null;
		}
		// woID must be a numeric parameter; otherwise the Long constructor throws.
		Long woId = new Long(request.getParameter("woID"));
		JSONObject json = new JSONObject();
		// A missing SLA or site becomes -1 so getTimeSpent does not look it up again for every
		// segment.
		Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
		if(slaID == null){
			slaID = -1L;
		}
		Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		if(siteID == null){
			siteID = -1L;
		}
		Long groupId = WorkOrderUtil.getInstance().getWorkorderGroupId(woId);

		//Object 1 - Status Info
		ArrayList<JSONObject> statusList = getRowForStatusAssessment(woId, slaID, siteID, request);

		if(statusList.size() > 0){

			//Object 2 - Technician Info
			DataObject techDoj = getTechAssessmentDataObject(woId);
			ArrayList<JSONObject> techList = getTechObject(techDoj, request, woId, slaID, siteID);

			//Object 3 - Group Info
			DataObject groupDoj = getGroupAssessmentDataObject(woId);
			ArrayList<JSONObject> groupList = getGroupObject(groupDoj, woId, slaID, siteID);

			JSONObject otherInfoJsonObj = new JSONObject();
			// The summary values are read from the last element of each list, where the builders
			// put them.
			JSONObject tmpObj = statusList.get(statusList.size() - 1);

			otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
			otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
			otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
			otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
			otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
			if(!tmpObj.isNull("closedColor")){
				otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
				otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
			}
			tmpObj = techList.get(techList.size() - 1);
			otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));

			tmpObj = groupList.get(groupList.size() - 1);
			otherInfoJsonObj.put("Group", tmpObj.get("Group"));

			json.put("otherInfo", otherInfoJsonObj);

			/*
			 * Logic to render data for the group chart
			 */
			String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
			json.put("GroupChartInfo", getChartInfoJsonArr(label, groupList, request));
			/*
			 * Logic to render data for the technician chart
			 */
			label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
			json.put("TechChartInfo", getChartInfoJsonArr(label, techList, request));
			/*
			 * Logic to render data for the status chart
			 */
			label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
			json.put("StatusChartInfo", getChartInfoJsonArr(label, statusList, request));

			// The summations regroup the same segments by technician name and by group id, adding
			// each one's time to its owner's total.
			HashMap<String, ArrayList<HashMap<String, String>>> map = getTechIndividualMap(techDoj, request, woId, slaID, siteID, (groupId == null ? -1 : groupId));
			JSONArray summationJSONArray = getSummationArray(woId, map, "technician");
			json.put("techSumation", summationJSONArray);

			map = getGroupIndividualMap(groupDoj, woId, slaID, siteID);
			summationJSONArray = getSummationArray(woId, map, "group");
			json.put("groupSumation", summationJSONArray);
		}
		else{
			json.put("otherInfo", "");
		}

		return json;
	}

    /**
     * Groups the work order's group segments by group id, -1 for none, keeping first-seen order.
     * Each segment becomes a map of start, end and time strings in milliseconds, with open
     * segments measured to now. An exception is logged and the map built so far is returned.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroupIndividualMap(DataObject groupDoj, Long woID, Long slaID, Long siteID) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            new SDResourceBundle(userId);
            Iterator<?> it = groupDoj.getRows("WO_Group_Info");
            while (it.hasNext()) {
                Row wo_Group_InfoRow = (Row) it.next();
                Long groupId = (Long) wo_Group_InfoRow.get("GROUPID");
                Long timeSpent = (Long) wo_Group_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                Long startTime = (Long) groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                if (endTime == null) {
                    endTime = currentTime;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, 0);
                    Iterator<Row> slaRows = groupDoj.getRows("WO_SLA_Group_Info", slaCriteria);
                    if (slaRows.hasNext()) {
                        // For an open segment, SLA slices replace the stored time; without slices
                        // it is business time since start less every hold period, an open one
                        // ending now.
                        timeSpent = (long) 0;
                        while (slaRows.hasNext()) {
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, groupId == null ? -1 : groupId);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime, slaID, siteID, groupId == null ? -1 : groupId);
                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
                        Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId == null ? -1 : groupId);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }
                keyMap.put("eTime", endTime.toString());
                if (timeSpent == null) {
                    timeSpent = (long) 0;
                }
                keyMap.put("timespent", timeSpent.toString());
                keyMap.put("summationTime", timeSpent.toString());
                list.add(keyMap);
                // Segments without a group share the -1 key, which getSummationArray shows as
                // unassigned.
                if (groupId == null) {
                    groupId = (long) -1;
                }
                // Later segments of the same group join its list, so a group assigned twice shows
                // both periods and their total.
                if (map.containsKey(groupId.toString())) {
                    ArrayList<HashMap<String, String>> processList = map.get(groupId.toString());
                    processList.add(keyMap);
                    map.put(groupId.toString(), processList);
                } else {
                    map.put(groupId.toString(), list);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting group map  {0}", e);

        }

        return map;
    }

    /**
     * Technician counterpart keyed by first name; segments whose technician has no name in the
     * result fall under the unassigned label, and segments that resolve to the same name share one
     * entry.
     */
    private LinkedHashMap<String, ArrayList<HashMap<String, String>>> getTechIndividualMap(DataObject techDoj, HttpServletRequest request, Long woID, Long slaID, Long siteID, Long groupId) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Iterator<?> it = techDoj.getRows("WO_Tech_Info");
            while (it.hasNext()) {
                Row wo_Tech_InfoRow = (Row) it.next();
                Long techId = (Long) wo_Tech_InfoRow.get("TECHNICIANID");
                Long timeSpent = (Long) wo_Tech_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
                Long startTime = (Long) techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                if (endTime == null) {
                    endTime = currentTime;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessmentId, 0);
                    Iterator<Row> slaRows = techDoj.getRows("WO_SLA_Tech_Info", slaCriteria);
                    // For an open segment, SLA slices replace the stored time; without slices it
                    // is business time since start less every hold period, an open one ending now.
                    if (slaRows.hasNext()) {
                        timeSpent = (long) 0;
                        while (slaRows.hasNext()) {
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, groupId == null ? -1 : groupId);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime, slaID, siteID, groupId == null ? -1 : groupId);
                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, 0);
                        Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId == null ? -1 : groupId);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }
                keyMap.put("eTime", endTime.toString());
                if (timeSpent == null) {
                    timeSpent = (long) 0;
                }
                keyMap.put("timespent", timeSpent.toString());
                keyMap.put("summationTime", timeSpent.toString());
                list.add(keyMap);
                crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
                String techName = (String) techDoj.getValue("AaaUser", "FIRST_NAME", crit);
                String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
                if (techName == null) {
                    techName = unAssigned;
                }
                if (map.containsKey(techName)) {
                    ArrayList<HashMap<String, String>> processList = map.get(techName);
                    processList.add(keyMap);
                    map.put(techName, processList);
                } else {
                    map.put(techName, list);
                }

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting tech map  {0}", e);

        }
        return map;
    }

    /**
     * Turns a map from getTechIndividualMap or getGroupIndividualMap into JSON entries with a
     * name, total time and one detail entry per segment. For groups the name is resolved from the
     * queue list or the queue and site names, and OLA fields are added for assigned groups. An
     * exception is logged and the entries built so far are returned.
     */
    private JSONArray getSummationArray(Long woId, HashMap<String, ArrayList<HashMap<String, String>>> map, String forField) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONArray jsonArr = new JSONArray();
        Iterator<?> it = map.entrySet().iterator();
        try {
            DataObject woGroupOLADO = null;
            DataObject woDO = null;
            HashMap allQueues = null;
            // The queue list, OLA rows and the current queue and status are loaded once before the
            // loop, and only for groups.
            if ("group".equals(forField) && map.size() > 0) {
                allQueues = QueueUtil.getInstance().getAllQueuesWithSite();
                SelectQueryImpl woGroupOlaQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
                woGroupOlaQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
                Criteria woCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
                woGroupOlaQry.setCriteria(woCriteria);
                woGroupOLADO = DataAccessUtil.getInstance().get(woGroupOlaQry);
                if (woGroupOLADO.containsTable("WO_Group_OLA_Info")) {
                    SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                    Join woGroupJoin = new Join("WorkOrderStates", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                    woQuery.addJoin(woGroupJoin);
                    woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                    woQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
                    woDO = DataAccessUtil.getInstance().get(woQuery);
                }
            }
            SDResourceBundle bnd = new SDResourceBundle(userId);
            while (it.hasNext()) {
                Map.Entry mapRow = (Map.Entry) it.next();
                String key = (String) mapRow.getKey();
                String name = null;
                ArrayList<HashMap<String, String>> list = (ArrayList) mapRow.getValue();
                JSONArray localJsonArr = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                if ("group".equals(forField)) {
                    Long id = new Long(key);
                    jsonObj.put("id", id);
                    // -1 is the key getGroupIndividualMap uses for segments without a group.
                    if (id.equals(-1L)) {
                        name = bnd.getString("sdp.common.unAssign");
                    } else if (allQueues != null && allQueues.containsKey(id)) {
                        StringBuffer queueName = (StringBuffer) allQueues.get(id);
                        name = queueName.toString();
                    } else {
                        String queueName = QueueUtil.getInstance().getQueueName(id);
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
                        name = queueName;
                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            name = queueName + ", " + siteName;
                        }
                    }
                } else {
                    name = key;
                }
                Boolean unassigned = Boolean.FALSE;
                // Any name containing the unassigned label is reduced to it and flagged, so such
                // entries get no OLA data.
                if ((name != null) && (name.indexOf(bnd.getString("sdp.common.unAssign")) > -1)) {
                    name = bnd.getString("sdp.common.unAssign");
                    unassigned = Boolean.TRUE;
                }
                jsonObj.put("name", name);
                long totalTime = 0;
                // Each segment adds its summationTime to the total, and detailsinfo lists its
                // start, end and period as text.
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> localMap = list.get(i);
                    String timSpent = localMap.get("timespent");
                    String startTime = localMap.get("sTime");
                    String endTime = localMap.get("eTime");
                    String summationTime = localMap.get("summationTime");
                    totalTime += new Long(summationTime).longValue();
                    String groupStartTime = ServiceDeskUtil.getTimeAsString(userId, new Long(startTime), "");
                    String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, new Long(endTime), "");
                    JSONObject detailsJsonObj = new JSONObject();
                    detailsJsonObj.put("sTime", groupStartTime);
                    detailsJsonObj.put("eTime", groupEndTime);
                    String timePeriod = getFormattedTimeSpent(new Long(timSpent));
                    detailsJsonObj.put("period", timePeriod);
                    localJsonArr.put(detailsJsonObj);
                }
                jsonObj.put("detailsinfo", localJsonArr);
                String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime));
                jsonObj.put("time", totalTimePeriod);
                if ("group".equals(forField) && !unassigned) {
                    addOLAInformation(woDO, jsonObj, woGroupOLADO, new Long(totalTime));
                }
                jsonArr.put(jsonObj);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while sheping to map {0} ", e);
        }
        return jsonArr;
    }

    /**
     * Returns whether the status of the last WO_Status_Info row read for the work order is
     * pending.
     */
    private boolean getStatusInfoDataObject(Long woId) throws Exception {
        Long statusId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        DataObject woStatusInfoObj = DataAccessUtil.getInstance().get(sql);
        Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
        while (itr.hasNext()) {
            Row woStatusInfoRow = (Row) itr.next();
            statusId = (Long) woStatusInfoRow.get("STATUSID");
        }
        boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
        if (!isPending) {
            return false;
        } else {
            return true;
        }
    }

     /**
      * Ends the latest group segment of a work order whose status is pending and opens a segment
      * with no group in its place, on hold when the status stops the clock. Nothing happens when
      * the work order has no group assessments, the status is not pending, or the latest segment
      * has no group.
      */
     public void updateGroupInfoAssessment(Long woId) throws Exception {
     
        DataObject assessDO = getDataObjectToUpdate(woId);
        if (assessDO != null && assessDO.containsTable("WO_Assessment")) {
            Row woStatesRow = assessDO.getRow("WorkOrderStates");
            Long statusId = (Long) woStatesRow.get("STATUSID");
            Long siteId = null;
            Long slaId = null;
            Row wo_row = assessDO.getRow("WorkOrder");
            if (wo_row != null) {
                siteId = wo_row.getLong("SITEID");
                slaId = wo_row.getLong("SLAID");
                slaId = slaId == null ? -1 : slaId;
                siteId = siteId == null ? -1 : siteId;
            }
            
            
            boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
            if (isPending) {
                Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
                if(woGroupInfoRow != null) {
	                Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
	                Long endTime = System.currentTimeMillis();
	                HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
	                assessmentMap.put("WOId", woId);
	                // GroupId is put as null so addGroupInfo opens an unassigned segment.
	                assessmentMap.put("GroupId", null);
	                assessmentMap.put("WOId", woId);
	                assessmentMap.put("StatusId", statusId);
	                String prevGroupIdStr = null;
	                if (prevValue != null) {
	                    prevGroupIdStr = prevValue.toString();
	                }
	                // Compares a null new group with the latest segment's group; the segment is
	                // closed only when they differ.
	                boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
	                if (!isNewNOldIdSame) {
	                    long totalHoldPeriod = 0;
	                    Long timeSpent = 0L;
	                    Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
	                    while (itr.hasNext()) {
	                        Row grpHoldRow = (Row) itr.next();
	                        Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
	                        Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
	                        if (holdOffTime == null) {
	                            Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
	                            holdPeriod = getTimeSpent(woId, holdTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue);
	                            grpHoldRow.set("HOLD_OFF_TIME", endTime);
	                            grpHoldRow.set("HOLD_PERIOD", holdPeriod);
	                            assessDO.updateRow(grpHoldRow);
	                        }
	                        totalHoldPeriod += holdPeriod;
	                    }
	                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
	                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
	                    Long lastAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
	                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessId, 0);
	                    Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
	                    // Without SLA slices the segment's time is business time since start less
	                    // all hold periods; otherwise it is the sum of its slices, the open one
	                    // closed now.
	                    if (slaRow == null) {
	                        timeSpent = getTimeSpent(woId, actualStartTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue) - totalHoldPeriod;
	                    } else {
	                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
	                        while (slaRows.hasNext()) {
	                            Row slaGroupRow = slaRows.next();
	                            Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
	                            if (slaTimeSpent == null) {
	                                Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
	                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaId, siteId, prevValue == null ? -1 : prevValue);
	                                slaGroupRow.set("ENDTIME", endTime);
	                                slaGroupRow.set("TIMESPENT", slaTimeSpent);
	                                assessDO.updateRow(slaGroupRow);
	                            }
	                            timeSpent += slaTimeSpent;
	                        }
	                    }
	                    woGroupInfoRow.set("NEXTGROUPID", null);
	                    woGroupInfoRow.set("ENDTIME", endTime);
	                    woGroupInfoRow.set("TIMESPENT", timeSpent);
	                    Long userId = ServiceDeskUtil.getInstance().getUserId();
	                    if(userId == null) {
	                    	userId = ServiceDeskUtil.getInstance().getSystemUser();
	                    }
	                    woGroupInfoRow.set("OPERATIONOWNERID",userId);
	                    assessDO.updateRow(woGroupInfoRow);
	                    logger.log(Level.FINE, "updateGroupInfoAssessment : assessDO - {0}", assessDO);
	                    ResourcesUtil.getInstance().update(assessDO);
	                    // Holds the status's stop-clock flag; when set, the new unassigned segment
	                    // starts on hold.
	                    boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
	                    if (isPending == true) {
	                        Long assessId = addGroupInfo(assessmentMap, endTime);
	                        if (isTimerNotStoped == true) {
	                            Row holdGroupRow = new Row("Hold_Period_Group");
	                            DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
	                            holdGroupRow.set("ASSESSMENTID", assessId);
	                            holdGroupRow.set("HOLD_TIME", endTime);
	                            holdPeriodDO.addRow(holdGroupRow);
	                            logger.log(Level.FINE, "updateGroupInfoAssessment : holdPeriodDO - {0}", holdPeriodDO);
	                            DataAccessUtil.getInstance().add(holdPeriodDO);
	                        }
	                    }
	                }
	            }
            }
        }
    }//updateGroupInfoAssessment end

		  /**
		   * Loads every group segment of the work order with its hold rows, SLA slices, and the
		   * work order's status, site and SLA, sorted on EXECUTEDTIME; updateGroupInfoAssessment
		   * takes the first group row as the latest.
		   */
		  private DataObject getDataObjectToUpdate(Long woId)throws Exception
		  {
			  
				  SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
				  
				  Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.INNER_JOIN);
				  sql.addJoin(join);
				  
				  join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.LEFT_JOIN);
				  sql.addJoin(join);
				  
				  join = new Join("WO_Assessment", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		          sql.addJoin(join);
				  
				  Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
				  sql.addJoin(slaJoin);
				  
				  Join woJoin = new Join("WO_Assessment", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
				  sql.addJoin(woJoin);

				  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId,QueryConstants.EQUAL);
				  sql.setCriteria(crit);
				  
				  sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
				  sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
				  sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
				  sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
				  sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				  sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
				  sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), false));
				  return DataAccessUtil.getInstance().get(sql);
			  
			
		  }
		  
	  /**
	   * For a pending status returns its stop-clock flag; for any other status returns true unless
	   * it is the status whose internal name is Closed. Example: Closed gives false, a non-pending
	   * status other than Closed gives true, and a pending status that stops the clock gives true.
	   */
	  private boolean isCompletedStatus(Long statusId)throws Exception
	  {
		  DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		  boolean isClosedStatus = false;
		  boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		  if (isPending) {
			  return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		  }
			
		  Row row = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL));
		  if(row != null){
			  Long closedId = ((Long)row.get("STATUSID"));
		        if(closedId.equals(statusId)){
		                   isClosedStatus = true;
		            }
		  }
	        return !isClosedStatus;
	  }
	  
	 /**
	  * Adds OLA fields to a group's summation entry when the work order has an OLA row for that
	  * queue: the allowed time, the elapsed time, the violated flag and a status text. timeDiff is
	  * allowed less spent. Example: two hours allowed and three spent gives minus one hour, shown
	  * as a delay of one hour.
	  */
	 private void addOLAInformation(DataObject woDO, JSONObject groupJson,DataObject woGroupOLADO,Long timeSpent)throws Exception
	  {
		  if (woDO != null && woGroupOLADO != null && !woDO.isEmpty() && groupJson != null && woGroupOLADO.containsTable("WO_Group_OLA_Info"))
		  {
			  Long userId = ServiceDeskUtil.getInstance().getUserId();
			  SDResourceBundle bnd = new SDResourceBundle(userId);
			
			  Long queueId = groupJson.optLong("id");
			  QueueUtil.getInstance().getQueueName(queueId);
			  // The current group and status decide the wording: only the group holding the
			  // request while pending gets the present-tense delay or the time left.
			  Long currentGroupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
			  Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
			  HdServiceDeskUtil.getInstance().getSiteForGroup(queueId);
			  Boolean isPendingState = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			 
			  Row groupOLAInfoRow = woGroupOLADO.getRow("WO_Group_OLA_Info",new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, QueryConstants.EQUAL));
			  if(groupOLAInfoRow != null)
			  {
				  Long olaDeltaTime = (Long) groupOLAInfoRow.get("ALLOWED_TIME");
				  String olaTime = this.getFormattedTimeSpent(olaDeltaTime);
				  
				  Boolean isViolated = (Boolean) groupOLAInfoRow.get("IS_VIOLATED");
			  
				  Long timeDiff = olaDeltaTime - timeSpent;
			  
				  String groupStatus = "";
				  // A delay text is shown for every group; time left is shown only for the current
				  // group while the status is pending.
				  if (timeDiff < 0) 
				  {
					  String formattedDiff = this.getFormattedTimeSpent(-timeDiff);
					  if (currentGroupId != null && currentGroupId.equals(queueId) && isPendingState) 
					  { // status of this group
						  groupStatus = bnd.getString("sdp.requests.view.delayby") + " " + formattedDiff;
					  } 
					  else
					  { // status of other groups
						  groupStatus = bnd.getString("sdp.requests.view.delayedby") + " " + formattedDiff;
					  }
				  } 
				  else 
				  {
					  if (currentGroupId != null && currentGroupId.equals(queueId)  && isPendingState)
					  {
						  String formattedDiff = this.getFormattedTimeSpent(timeDiff);
						  groupStatus = bnd.getString("sdp.requests.view.duein") + " " + formattedDiff;
					  } 
				  }
				  groupJson.put("ola_time", olaTime);
				  groupJson.put("time_elapsed",timeSpent);
				  groupJson.put("is_violated",isViolated);
				  groupJson.put("diff_status", groupStatus);
			  } 
		  }
	  }
	  
	  
	  /**
	   * Sums the time of every technician segment that has no technician, measuring open ones to
	   * now, for the work order's TOTALUNASSIGNEDTIME column.
	   */
	  public long getTotalTechUnassignedTime(Long woId, Long slaID, Long siteID, Long groupId) throws Exception
	  {
		  DataObject techDObj = this.getTechAssessmentDataObject(woId);
		  
		  long totalTechUnassignedTime = 0;
		  
		  Iterator it = techDObj.getRows("WO_Tech_Info");
		  while (it.hasNext())
		  {
			  Row woTechInfosRow = (Row) it.next();
			  
			  Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
			  
			  Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
		
			  Long endTime = (Long) woTechInfosRow.get("ENDTIME");
			  Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
			  Long timeSpentInMinutes = 0l;
			  
			  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			  Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			  Long executionTime =  (Long) woAssessRow.get("EXECUTEDTIME");
			  
			  long longTimeSpent = 0;
			  if(timeSpent != null){
				  timeSpentInMinutes = timeSpent;
				  longTimeSpent = timeSpent;
			  }
			  
			  if(endTime == null)	// assessment still open, measured up to now
			  {
				  endTime = System.currentTimeMillis();
				  
				  Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
				  Iterator <Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", slaCriteria);
				  
				  // When SLA slices exist for an open assessment, the sum of their times replaces
				  // the stored TIMESPENT. Otherwise the stored value is replaced by the span from
				  // EXECUTEDTIME to now, recomputed below.
				  if (slaRows.hasNext())
				  {
					  longTimeSpent = 0;
					  timeSpentInMinutes = 0l;
					  while (slaRows.hasNext())
					  {
						  Row slaRow = slaRows.next();
						  Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
						  if (slaTimeSpent == null)
						  {
							  Long slaStartTime = (Long) slaRow.get("STARTTIME");
							  slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
						  }
						  longTimeSpent  += slaTimeSpent;	
						  timeSpentInMinutes += slaTimeSpent;
					  }
				  }
				  else
				  {
					  timeSpentInMinutes = this.getTimeSpent(woId, executionTime, endTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
					  
					  // subtracting the on-hold periods of this assessment
					  long totalHoldPeriod = 0;
					  crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
					  Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
					  while (itr.hasNext())
					  {
						  Row holdPeriodRow = (Row) itr.next();
						  
						  Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
						  Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
						  
						  if (holdOffTime == null)
						  {
							  holdOffTime = endTime;
						  }
						  
						  totalHoldPeriod += this.getTimeSpent(woId, holdTime, holdOffTime, slaID == null ? -1 : slaID, siteID == null ? -1 : siteID, groupId == null ? -1 : groupId);
					  }
					  
					  timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
					  longTimeSpent = timeSpentInMinutes;
				  }
			  }
			  
			  // Only segments without a technician are summed; the rest are computed but not used.
			  if(techId == null){
				  totalTechUnassignedTime += longTimeSpent;
			  }
		  }
		  
		  
		  return totalTechUnassignedTime;
	  }
	  
	  /**
	   * Refreshes the work order's ONHOLDTIME, TOTALUNASSIGNEDTIME and overdue-age columns when
	   * its status changes. Leaving a pending clock-stopping status recomputes ONHOLDTIME from all
	   * such status segments; leaving pending for a non-pending status recomputes the unassigned
	   * time and, when overdue, the business time past each due time less on-hold time. Exceptions
	   * are printed and swallowed.
	   */
	  public void updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(DataObject woDObj) {
		  
		  try {
			  
			  // nothing to update when the status is missing
			  if(woDObj.getRow("WorkOrderStates") == null ||
					  woDObj.getRow("WorkOrderStates").getLong("STATUSID")  == null)
				  return;
			  
			  DataObject workorderDo = null; Row workorderRow = null; 
			  
			  Map assessmentMap = this.getRequiredDataAsHashMap(woDObj);
			  Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
			  Long nextStatus = (Long) assessmentMap.get("StatusId");
			  Long woId = (Long) assessmentMap.get("WOId");
			  Long currentGroupId = (Long) assessmentMap.get("CurrentGroupId");
			 
		      long timeSpent = 0L;
		      boolean workorderDoCreated = false;
		      
		      // Runs only on a real status change with both ids known, so a first save or a
		      // queue-only change writes nothing.
		      if ( (oldStatusId != null && nextStatus != null) 
						&& (!oldStatusId.equals(nextStatus)) ){
		    	  
		    	 
		    	  //Update OnHoldTime
		    	  if ( HdServiceDeskUtil.getInstance().getStatusStopClock( oldStatusId )
		    			  && HdServiceDeskUtil.getInstance().getIsPending( oldStatusId ) ) {
		    		  
		    		  //Get Total OnHold Time
		    		  SelectQueryImpl assessmentQuery = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		    		  assessmentQuery.addJoin(new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.INNER_JOIN));
		    		  assessmentQuery.addJoin(new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment","WORKORDERID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
		            assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
		            
		            Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,QueryConstants.EQUAL);
		            // Only segments of statuses that are both pending and clock-stopping count as
		            // on hold.
		            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, QueryConstants.EQUAL));
		            crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL));
		            
		            assessmentQuery.setCriteria(crit);
		            
		            DataObject assessDo = DataAccessUtil.getInstance().get(assessmentQuery);
					
					if ( assessDo != null && assessDo.containsTable( "WO_Status_Info" ) ) {
						
						Iterator itr = assessDo.getRows( "WO_Status_Info" );
						Long tsR = null;
						
						while ( itr.hasNext() ) {
							Row assessRow = (Row) itr.next();
							tsR = (Long) assessRow.getLong( "TIMESPENT" );
							timeSpent += ( tsR != null ? tsR.longValue() : 0 );
						}
					}
					
					//Update to WorkOrder Table
					SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
					
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "ONHOLDTIME"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
					workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
					
					workorderDo = DataAccessUtil.getInstance().get(workorderSq);
					workorderRow = workorderDo.getRow("WorkOrder");
					
					// ONHOLDTIME is replaced with the fresh sum, not added to.
					workorderRow.set("ONHOLDTIME", timeSpent);
					
					workorderDo.updateRow(workorderRow);
					
					workorderDoCreated = true;
		    	  }
				
		    	  //Update TotalUnassignedTime
                  if(HdServiceDeskUtil.getInstance().getIsPending( oldStatusId )
                		  && !HdServiceDeskUtil.getInstance().getIsPending( nextStatus ))
                  {	  
                	  //Update to WorkOrder Table
                	  if(!workorderDoCreated)
                	  {
	  					// The WorkOrder row is fetched here only when the on-hold branch has not
	  					// already fetched it.
	  					SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	  					
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	  					workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	  					
	  					workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	  					
	  					workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	  					workorderRow = workorderDo.getRow("WorkOrder");
	  					
	  					workorderDoCreated = true;
                	  }
  					
                	  // Status flags, SLA and times are read from the DataObject passed in, or from
                	  // the stored WorkOrder row when it holds none. Only the fetched workorderDo is
                	  // changed and saved.
                	  Row woRow = woDObj.getRow("WorkOrder");
                	  if (woRow == null) {
                		  woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", woId);
                	  }
                	  Row wosRow = woDObj.getRow("WorkOrderStates");
                	  
                	  // getting the sla id, site id
    				  Long siteId = (Long) woRow.get("SITEID");
    				  Long slaId = (Long) woRow.get("SLAID");
					  
    				  // Unassigned time is the sum over technician segments without a technician,
    				  // measured with the stored SLA, site and current group.
    				  Long unassignedtime = new Long(getInstance().getTotalTechUnassignedTime(woId, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, currentGroupId == null ? -1 : currentGroupId));
    				  workorderRow.set("TOTALUNASSIGNEDTIME", unassignedtime);
    				  
    				  Boolean isSLAViolated = (Boolean) wosRow.get("ISOVERDUE");
  					  Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
    				  TimeZone timeZone =  ServiceDeskUtil.getInstance().getTimeZone(siteId);
    				  boolean overRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false;
    				  Long groupId = null;
    				  
    				  if (woDObj.containsTable("WorkOrder_Queue"))
    				  {
    					  groupId = (Long) woDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
    				  }
    				  
    				  // The SLA details decide whether the on-hold calculation ignores operational
    				  // hours, holidays and weekends; without details all three stay false.
    				  if (slaId != null) 
                      {
	  						HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA",null, isCatalogTemplate);
	  						if(slaDetails != null)
	  						{
	  							overRideOH = (boolean)slaDetails.get("IS24HourSLA");
	  							isOverRideHolidays = (boolean)slaDetails.get("ISHolidayEnableSLA");
	  							isOverRideWeekends = (boolean)slaDetails.get("ISWeekendEnableSLA");
	  						}
	  						else
	  						{
	  							logger.log(Level.INFO, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[]{slaId,siteId});
	  						}
                      }
	                  
	                  if (isSLAViolated)
	                  {
	                	  Long createdTime = (Long) woRow.get("CREATEDTIME");
	                	  Long resolvedTime = (Long) woRow.get("RESOLVEDTIME");
	                	  Long dueByTime = (Long) woRow.get("DUEBYTIME");
	                	  
	                	  // the completed time, when set, is used as the end of the overdue period
	                	  Long closedTime = System.currentTimeMillis();
		                  Long completedTime = (Long) woRow.get("COMPLETEDTIME");
		                  if(completedTime != null && completedTime > 0)
		                  {
		                	  closedTime = completedTime;
		                  }
		                  
		            	  Long overDueTime1 = null;
		            	
		                  // The overdue age runs from the due time to resolution, or to completion
		                  // or now when unresolved, less the on-hold time in between. Example:
		                  // five business hours past due with one hour on hold gives four hours.
		                  Long endTime = (resolvedTime != null && resolvedTime > 0) ? resolvedTime : closedTime;
		                  
		                  overDueTime1 = getInstance().getTimeSpent(woId, dueByTime, endTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, groupId == null ? -1 : groupId);
		                  
		                  if (overDueTime1 != null)
		                  {
		                	  overDueTime1 = overDueTime1 - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId , groupId, overRideOH, isOverRideHolidays, isOverRideWeekends, dueByTime, endTime, null);
		                	  workorderRow.set("AGEAFTERVIOLATION", overDueTime1);
		                	  workorderDo.updateRow(workorderRow);
		                  }  
	                  }
		                  
	                  Boolean isFRViolated = (Boolean) wosRow.get("IS_FR_OVERDUE");
	                  if (isFRViolated)
	                  {
	                	  Long overDueTime = null;
	                	  Long createdTime = (Long) woRow.get("CREATEDTIME");
	                	  
	                	  // the completed time, when set, is used as the end of the overdue period
	                	  Long closedTime = System.currentTimeMillis();
	  	                  Long completedTime = (Long) woRow.get("COMPLETEDTIME");
	  	                  if(completedTime != null && completedTime > 0)
	  	                  {
	  	                	  closedTime = completedTime;
	  	                  }
	  	                  
	  	                  Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
	                	  Long frDueByTime = (Long) woRow.get("FR_DUETIME");
	                	  
	                	  Long delayedTime = null;
	                	  if (respondedTime != null && respondedTime > 0)
	                	  {
	                		  delayedTime = respondedTime;
	                	  }
	                	  else
	                	  {
	                		  delayedTime = closedTime;
	                	  }
	                	  
	                	  // The response overdue age runs from the response due time to the
	                	  // response, or to completion or now, less the on-hold time in between.
	                	  overDueTime = this.getTimeSpent(woId, frDueByTime, delayedTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, groupId == null ? -1 : groupId);
	                	  
	                	  if (overDueTime != null)
	                	  {
	                		  overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId ,timeZone, siteId , groupId, overRideOH, isOverRideHolidays, isOverRideWeekends, frDueByTime, delayedTime,null);
	                		  workorderRow.set("AGEAFTERSLARESPONSEVIOLATION", overDueTime);
	                		  workorderDo.updateRow(workorderRow);
	                	  }
	                  }
                  }
			             
		      }  
			  
				// Saved once, whichever branches changed the row.
				if(workorderDoCreated)
				{
				  logger.log(Level.FINE, "updateTotalUnassignedOnholdAgeAfterViolationTimeColumns : workorderDo - {0}", new Object[]{workorderDo});
				  ResourcesUtil.getInstance().update(workorderDo);
				}	  
		  }
		  
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  
	  }
        }
