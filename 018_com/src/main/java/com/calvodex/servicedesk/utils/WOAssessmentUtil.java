package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil {

    private static WOAssessmentUtil assessmentUtil = null;
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    private Long slaForRequest = null;
    private Long siteForRequest = null;

    private WOAssessmentUtil() throws Exception {
	logger.log(Level.INFO, "Inside WOAssessmentUtil ...");
	rUtil = ResourcesUtil.getInstance();
    }

    /**
     * All callers share one instance. Each call clears the per-request SLA and site fields, so
     * values never carry over from an earlier caller.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
	if (assessmentUtil == null) {
	    assessmentUtil = new WOAssessmentUtil();
	}
	//to clear previous request values
	assessmentUtil.siteForRequest = null;
	assessmentUtil.slaForRequest = null;
	return assessmentUtil;
    }

    public void workOrderAssessment(DataObject woDObj) throws Exception {
	if (woDObj.containsTable("WorkOrderStates") || woDObj.containsTable("WorkOrder_Queue")) {
	    // Callers must pass a WritableDataObject, or this cast throws.
	    WritableDataObject wDObj = (WritableDataObject) woDObj;
	    HashMap<String, String> insertMap = wDObj.getActionsFor("insert");
	    HashMap<String, String> updateMap = wDObj.getActionsFor("update");
	    // Insert actions take precedence, and updates are looked at only when the object has no
	    // insert actions. Among inserts, WorkOrderStates wins over WorkOrder_Queue.
	    if (insertMap != null) {
		if (insertMap.containsKey("WorkOrderStates")) {
		    getAssessmentDataOnInsert(woDObj);
		} else if (insertMap.containsKey("WorkOrder_Queue")) {
		    insertOnlyGroupForAssessment(woDObj);
		}
	    } else if (updateMap != null) {
		if (updateMap.containsKey("WorkOrderStates") || updateMap.containsKey("WorkOrder_Queue")) {
		    getAssessmentDataOnUpdate(woDObj);
		}
	    }
	}
    }

    private static final String KEY_STATUS_ID = "StatusId";
    private static final String KEY_TECH_ID = "TechId";

    private static final String KEY_OLD_TECH_ID = "OldtechId";
    private static final String KEY_OLD_STATUS_ID = "OldstatusId";
    private static final String KEY_WORKORDER_ID = "WOId";
    private static final String KEY_IS_PENDING = "IsPending";
    private static final String KEY_IS_TIMER_STOPPED = "IsTimerStopped";

    private static final String KEY_GROUP_ID = "GroupId";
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
    private static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";

    public HashMap<String, Object> getRequiredDataAsHashMap(DataObject woDObj) throws Exception {
	HashMap<String, Object> map = new HashMap<>();
	try {
	    Long woId = null;
	    if (woDObj != null && !woDObj.isEmpty()) {

		Row wosRow = woDObj.getRow("WorkOrderStates");
		Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");

		Long statusId = null;
		Long oldStatusId = null;
		Long groupId = null;
		Long oldGroupId = null;
		Long technicianId = null;
		Long oldTechnicianId = null;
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
		    // With no original STATUSID the old flags are taken from the current status. Old and
		    // new then match, so no reopen is reported when the row is first created.
		    if (oldStatusId != null) {
			isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
			isTimerNotStopedOld = isCompletedStatus(oldStatusId);
		    } else {
			try {
			    isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			    isTimerNotStopedOld = isCompletedStatus(statusId);

			} catch (Exception ex) {
			    logger.log(Level.FINE, "status id is null for first time", ex);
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
		    // When only the queue row is present, the work order id comes from that row and the
		    // status is read from the stored WorkOrderStates row.
		    if (wosRow == null) {
			woId = (Long) wo_queueRow.get("WORKORDERID");
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
			statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");
		    }
		    // Filled here only when the WorkOrderStates row did not already set the old flags. Old
		    // and new then both come from the current status.
		    if (isPendingOld == null) {
			isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			isTimerNotStopedOld = isCompletedStatus(statusId);
		    }
		}

		// A null or unknown status keeps the defaults (timer not stopped, not pending) and is only
		// logged at FINE.
		try {
		    isTimerNotStoped = isCompletedStatus(statusId);
		    isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		} catch (Exception e) {
		    logger.log(Level.FINE, "status id is null while geting value from cache.  " + e);
		}

		map.put(KEY_WORKORDER_ID, woId);
		map.put(KEY_IS_PENDING, isPending);
		map.put(KEY_IS_TIMER_STOPPED, isTimerNotStoped);

		map.put(KEY_GROUP_ID, groupId);
		map.put(KEY_OLD_GROUP_ID, oldGroupId);
		map.put(KEY_IS_PENDING_OLD, isPendingOld);
		map.put(KEY_IS_TIMER_NOT_STOPPED_FOR_OLD, isTimerNotStopedOld);

		String oldStatusType = STATUS_TYPE_ACTIVE;
		String statusType = STATUS_TYPE_CLOSED;

		boolean isReopenFromResolved = false;

		// The old state counts as Closed only when it was neither pending nor timer-not-stopped.
		// Not pending with timer-not-stopped instead marks a reopen from resolved, and the old
		// state stays Active.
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

		// Reopened is reported only for a move from Closed to Active. For example, an old
		// non-pending status with isTimerNotStopedOld false, followed by a pending status, gives
		// IsReopened true.
		if (STATUS_TYPE_CLOSED.equals(oldStatusType) && STATUS_TYPE_ACTIVE.equals(statusType)) {
		    map.put(KEY_IS_REOPENED, Boolean.TRUE);
		} else {
		    map.put(KEY_IS_REOPENED, Boolean.FALSE);
		}

		map.put(KEY_IS_REOPENED_RESOLVED, isReopenFromResolved);

	    }
	} catch (Exception ex) {
	    // Any failure is printed and the partly filled map is returned. A null or empty object
	    // yields an empty map.
	    ex.printStackTrace();
	}
	return map;
    }

    public void getAssessmentDataOnInsert(DataObject woDObj) throws Exception {
	try {
	    HashMap<String, Object> map = getRequiredDataAsHashMap(woDObj);
	    Long woId = (Long) map.get(KEY_WORKORDER_ID);
	    Long technicianId = (Long) map.get(KEY_TECH_ID);
	    Long groupId = (Long) map.get(KEY_GROUP_ID);
	    Long currTime = System.currentTimeMillis(); // Approximate time at which assessment is created
	    Long statusId = (Long) map.get(KEY_STATUS_ID);

	    // These casts unbox. An empty map from getRequiredDataAsHashMap throws here, and the catch
	    // below leaves nothing persisted.
	    boolean isTimerStoped = (Boolean) map.get(KEY_IS_TIMER_STOPPED);
	    boolean isPending = (Boolean) map.get(KEY_IS_PENDING);
	    if (woDObj != null && !woDObj.isEmpty()) {
		DataObject assessDO = DataAccess.constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currTime);
		assessDO.addRow(woAssessRow);

		Row woStatusInfoRow = new Row("WO_Status_Info");
		// Child rows copy ASSESSMENTID from the unsaved WO_Assessment row, so every row in
		// assessDO points to the same assessment when they are added in one call.
		woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woStatusInfoRow.set("STATUSID", statusId);
		assessDO.addRow(woStatusInfoRow);
		Row woGroupInfoRow = new Row("WO_Group_Info");
		Row woTechInfoRow = new Row("WO_Tech_Info");
		woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woGroupInfoRow.set("GROUPID", groupId);
		assessDO.addRow(woGroupInfoRow);
		woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woTechInfoRow.set("TECHNICIANID", technicianId);
		assessDO.addRow(woTechInfoRow);
		// Hold rows are opened at creation only when the status is pending and the timer flag is
		// also set.
		if (isTimerStoped && isPending) { //for timer
		    Row timerStoppedPeriod_GroupRow = new Row("Hold_Period_Group");
		    Row timerStoppedPeriod_TechRow = new Row("Hold_Period_Tech");
		    timerStoppedPeriod_GroupRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
		    timerStoppedPeriod_GroupRow.set("HOLD_TIME", System.currentTimeMillis());
		    assessDO.addRow(timerStoppedPeriod_GroupRow);
		    timerStoppedPeriod_TechRow.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
		    timerStoppedPeriod_TechRow.set("HOLD_TIME", currTime);
		    assessDO.addRow(timerStoppedPeriod_TechRow);
		}
		ResourcesUtil.getInstance().getPersistenceRemote().add(assessDO); // Persisting assessment obj
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    private void insertOnlyGroupForAssessment(DataObject woDObj) throws Exception {
	Long systemTime = System.currentTimeMillis(); //one timestamp for all rows updated below
	try {
	    if (woDObj != null && !woDObj.isEmpty()) {
		Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
		Long woId = null;
		Long groupId = null;
		if (wo_queueRow != null) {
		    woId = (Long) wo_queueRow.get("WORKORDERID");
		    groupId = (Long) wo_queueRow.get("QUEUEID");

		    Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");

		    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);

        // Loads every assessment of this work order with its group rows and any hold periods, so
        // open rows can be closed in memory before updating.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2); 
        sqi.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1); 
        sqi.addJoin(join);

        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID")); 
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));  
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID")); 

        sqi.addSelectColumn(Column.getColumn("WO_Group_Info","ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info","NEXTGROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info","ENDTIME"));  
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info","TIMESPENT"));  

		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group","HOLD_PERIOD_ID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group","ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group","HOLD_TIME"));  
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group","HOLD_OFF_TIME"));  
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group","HOLD_PERIOD"));  


        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sqi.setCriteria(crit); 

       DataObject assessDO = DataAccess.get(sqi); 

	crit = new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0);
	crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
	Iterator<?> itr = assessDO.getRows("WO_Group_Info", crit);  
	while(itr.hasNext())
	{
	    Row woGroupInfoRow = (Row)itr.next();
	    Long assessmentId = (Long)woGroupInfoRow.get("ASSESSMENTID");
	    Long endTime =  (Long)woGroupInfoRow.get("ENDTIME");

	    // Reset for every group row so that hold minutes measured for one assessment are never
	    // subtracted from another.
	    long timeSpent = 0L;
	    crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
	    Row assessmentRow =  assessDO.getRow("WO_Assessment", crit);
	    Long executionTime =  (Long)assessmentRow.get("EXECUTEDTIME");
		
		crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
		crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, 0));
		Row timerStoppedPeriodRow =  assessDO.getRow("Hold_Period_Group", crit); 

		// An open hold (HOLD_OFF_TIME still null) is closed at the same systemTime that ends the
		// group row, so the hold and group periods end together.
		if(timerStoppedPeriodRow != null)
		{
			Long timerStoppedTime = (Long)timerStoppedPeriodRow.get("HOLD_TIME");
			timeSpent = this.getTimeSpentInMinutes(woId, timerStoppedTime, systemTime);
			timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);
			timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);
			assessDO.updateRow(timerStoppedPeriodRow);
			
		}

		// Held minutes are subtracted from the whole span since EXECUTEDTIME. If the helper gives
		// 90 minutes since execution and 30 of them were on hold, TIMESPENT is stored as 60. With
		// no open hold row, timeSpent is still 0 and nothing is subtracted.
		timeSpent = this.getTimeSpentInMinutes(woId, executionTime, systemTime) - timeSpent;
		// NEXTGROUPID is written only while the row has no end time, pointing it to the group just
		// assigned.
		if(endTime == null)
		{
	    woGroupInfoRow.set("NEXTGROUPID", groupId);
		}
	    woGroupInfoRow.set("ENDTIME", systemTime);
	    woGroupInfoRow.set("TIMESPENT", timeSpent);
	    assessDO.updateRow(woGroupInfoRow);
	    ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
	}

			// A new group period is started only while the current status is pending. If that
			// status also stops the clock, its hold begins at once at systemTime.
			if (isPending){
			DataObject newAssessDO = DataAccess.constructDataObject();
			Row woAssessRow = new Row("WO_Assessment");
			woAssessRow.set("WORKORDERID", woId);
			woAssessRow.set("EXECUTEDTIME", systemTime);
			newAssessDO.addRow(woAssessRow);

			Row woGroupInfoNewRow = new Row("WO_Group_Info");
			woGroupInfoNewRow .set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woGroupInfoNewRow .set("GROUPID", groupId);
			newAssessDO.addRow(woGroupInfoNewRow);

			if (isClockStop)
				{
				Row timerStoppedPeriodGroupRow = new Row("Hold_Period_Group");
				timerStoppedPeriodGroupRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
				timerStoppedPeriodGroupRow.set("HOLD_TIME", systemTime);
				newAssessDO.addRow(timerStoppedPeriodGroupRow);
	
				}
			DataAccess.add(newAssessDO);
			}
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
