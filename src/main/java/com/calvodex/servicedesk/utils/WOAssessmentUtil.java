/*
 * Keeps a per-work-order timeline of status, technician and group segments with their hold
 * periods, and renders it as chart JSON. workOrderAssessment routes inserts and updates to
 * handlers. getAssessmentDataOnInsert and getAssessmentDataOnUpdate use getRequiredDataAsHashMap
 * to gather old and new ids and status flags into a string-keyed map. The update methods then
 * close the open row in WO_Status_Info, WO_Tech_Info or WO_Group_Info, subtract Hold_Period rows
 * and open the next one. Every duration comes from getTimeSpentInMinutes, which caches SLA and
 * site for the last work order in fields of the shared singleton. getAllValueAsJsonObject reads
 * the rows back per request.
 */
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
import java.util.Objects;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import java.util.Map;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.MessageFormat;
import org.json.JSONArray;
import java.util.LinkedHashMap;
import com.adventnet.ds.query.QueryConstants;

/**
 * A single instance is shared by every caller through getInstance. Its three Long fields are cache
 * state for getTimeSpentInMinutes, so any method that touches them must hold the instance lock, as
 * getTimeSpentInMinutes and the reset in getInstance do.
 */
public class WOAssessmentUtil {

    /**
     * Created lazily in getInstance under the class lock; after the first call every caller
     * receives this same object.
     */
    private static WOAssessmentUtil assessmentUtil = null;
    /**
     * Source of the per-request resource bundles used for every user-facing label in the JSON
     * builders and in getFormattedTimeSpent.
     */
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    /**
     * SLA id cached for the work order in woForRequest; null means not looked up yet and -1 means
     * the lookup found no SLA.
     */
    private Long slaForRequest = null;
    /**
     * Site id cached the same way as slaForRequest, with null for not looked up and -1 for no
     * site.
     */
    private Long siteForRequest = null;
    /**
     * Work order whose SLA and site are held in the two fields above; getTimeSpentInMinutes clears
     * both when it is called with a different id.
     */
    private Long woForRequest = null;

    /**
     * Private so that instances come only from getInstance; the ResourcesUtil singleton is fetched
     * once here and reused for every bundle lookup.
     */
    private WOAssessmentUtil() throws Exception {
	logger.log(Level.INFO, "Inside WOAssessmentUtil ...");
	rUtil = ResourcesUtil.getInstance();
    }

    /**
     * Creates the singleton on first use, then clears the cached SLA and site on every call, so
     * the next getTimeSpentInMinutes call looks them up again even for the same work order.
     * woForRequest is kept; the two null fields alone force the fresh lookup.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
	if (assessmentUtil == null) {
	    assessmentUtil = new WOAssessmentUtil();
	}
	//to clear previous request values
	synchronized (assessmentUtil) {
	    // This block locks the instance, the same lock the synchronized getTimeSpentInMinutes
	    // takes, so the reset cannot interleave with a running time computation that reads these
	    // fields.
	    assessmentUtil.siteForRequest = null;
	    assessmentUtil.slaForRequest = null;
	}
	return assessmentUtil;
    }

    /**
     * Dispatches on the pending actions recorded in the writable DataObject. An insert of
     * WorkOrderStates takes the full insert path, an insert of only WorkOrder_Queue records just a
     * group segment, and an update of either table takes the update path. The caller must pass a
     * WritableDataObject, because of the cast below.
     */
    public void workOrderAssessment(DataObject woDObj) throws Exception {
	// A DataObject that touches neither table produces no assessment rows at all.
	if (woDObj.containsTable("WorkOrderStates") || woDObj.containsTable("WorkOrder_Queue")) {
	    WritableDataObject wDObj = (WritableDataObject) woDObj;
	    HashMap<String, String> insertMap = wDObj.getActionsFor("insert");
	    HashMap<String, String> updateMap = wDObj.getActionsFor("update");
	    // The insert map is checked first; when it is non-null the update map is never consulted,
	    // even if it also lists these tables.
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

    /**
     * Keys of the property map built by getRequiredDataAsHashMap and extended by addInfoToMap. The
     * update methods read the same strings as literals, so a key must match in both places or the
     * later unboxing of a missing value fails.
     */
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

    /**
     * Status classes used only inside getRequiredDataAsHashMap to decide whether the change counts
     * as a reopen.
     */
    private static final String STATUS_TYPE_ACTIVE = "Active";
    private static final String STATUS_TYPE_CLOSED = "Closed";
    private static final String KEY_IS_REOPENED = "IsReopened";
    private static final String KEY_IS_REOPENED_RESOLVED = "IsReopenFromResolved";
    private static final String KEY_IS_GROUP_CHANGED = "IsGroupChanged";
    private static final String KEY_IS_TECH_CHANGED = "IsTechChanged";
    private static final String KEY_IS_STATUS_CHANGED = "IsStatusChanged";

    /**
     * Key names of the chart payload; getStatusObject, getTechObject, getGroupObject, getSLAObject
     * and getAllValueAsJsonObject write these same strings.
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
    private static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";

    /**
     * Builds the property map from the changed WorkOrderStates and WorkOrder_Queue rows. New and
     * original ids come from Row.get and getOriginalValue, and pending and clock flags come from
     * the status definitions. Exceptions inside the body are printed and not thrown, so the map
     * then holds only the keys put before the failure. A null or empty DataObject gives an empty
     * map.
     */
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
		// Holds isCompletedStatus of the new status: the stop-clock flag for a pending status,
		// otherwise true for every status except the one whose INTERNALNAME is Closed.
		boolean isTimerNotStoped = Boolean.TRUE;
		boolean isTimerNotStopedOld = Boolean.TRUE;
		boolean isPending = Boolean.FALSE;
		// Boxed so that null can mean no old status has been read yet; the WorkOrder_Queue branch
		// fills it only in that case.
		Boolean isPendingOld = null;

		if (wosRow != null) {
		    woId = (Long) wosRow.get("WORKORDERID");
		    technicianId = (Long) wosRow.get("OWNERID");
		    oldTechnicianId = (Long) wosRow.getOriginalValue("OWNERID");
		    statusId = (Long) wosRow.get("STATUSID");
		    oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
		    // With an original status (an update) the old flags describe that status. On a first
		    // insert there is no original, so the old flags are taken from the new status and no
		    // transition is seen.
		    if (oldStatusId != null) {
			isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
			isTimerNotStopedOld = isCompletedStatus(oldStatusId);
		    } else {
			// These lookups may throw when statusId is null as well; the exception is logged at
			// FINE, isPendingOld stays null and isTimerNotStopedOld keeps its default of true.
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
		    // With only the queue row changed, the work order's status is read from the database
		    // so that the pending and clock flags can still be derived.
		    if (wosRow == null) {
			woId = (Long) wo_queueRow.get("WORKORDERID");
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
			statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");
		    }
		    // The old flags fall back to the current status when the WorkOrderStates row did not
		    // supply them.
		    if (isPendingOld == null) {
			isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			isTimerNotStopedOld = isCompletedStatus(statusId);
		    }
		}

		// A null statusId makes these cache lookups throw; the flags then keep isPending false and
		// isTimerNotStoped true, and the failure is only logged.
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

		// Starts from old Active and new Closed and lets the checks below change each side.
		// Example: an old non-pending status that is Closed and a new pending status make old
		// Closed and new Active, so IsReopened is true.
		String oldStatusType = STATUS_TYPE_ACTIVE;
		String statusType = STATUS_TYPE_CLOSED;

		boolean isReopenFromResolved = false;

		// Unboxes isPendingOld, so a null here ends the method through the catch with only the
		// keys already put. A non-pending old status that is not Closed marks a reopen from
		// resolved, whatever the new status is.
		if (!isPendingOld) {
		    if (isTimerNotStopedOld) {
			isReopenFromResolved = true;
		    } else {
			oldStatusType = STATUS_TYPE_CLOSED;
		    }
		}

		// The new side stays Closed only for a non-pending status that is the Closed status; any
		// pending status makes it Active.
		if (isPending) {
		    statusType = STATUS_TYPE_ACTIVE;
		} else if (isTimerNotStoped) {
		    statusType = STATUS_TYPE_ACTIVE;
		}

		// IsReopened is true only for a move from the Closed status to any other status; a move
		// away from a non-pending status other than Closed is reported through
		// IsReopenFromResolved instead.
		if (STATUS_TYPE_CLOSED.equals(oldStatusType) && STATUS_TYPE_ACTIVE.equals(statusType)) {
		    map.put(KEY_IS_REOPENED, Boolean.TRUE);
		} else {
		    map.put(KEY_IS_REOPENED, Boolean.FALSE);
		}

		map.put(KEY_IS_REOPENED_RESOLVED, isReopenFromResolved);

	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return map;
    }

    /**
     * Creates the first assessment of a new work order: one WO_Assessment row stamped with the
     * current time carrying status, technician and group rows, all added in one persistence call.
     * When the initial status is pending with the stop-clock flag, technician and group hold
     * periods open at creation. Exceptions are printed and do not reach the caller, so a failure
     * leaves no assessment rows.
     */
    public void getAssessmentDataOnInsert(DataObject woDObj) throws Exception {
	try {
	    HashMap<String, Object> map = getRequiredDataAsHashMap(woDObj);
	    Long woId = (Long) map.get(KEY_WORKORDER_ID);
	    Long technicianId = (Long) map.get(KEY_TECH_ID);
	    Long groupId = (Long) map.get(KEY_GROUP_ID);
	    Long currTime = System.currentTimeMillis(); // Approximate time at which assessment is created
	    Long statusId = (Long) map.get(KEY_STATUS_ID);

	    // Unboxing these needs a filled map; for an empty DataObject the resulting
	    // NullPointerException is caught below and nothing is written.
	    boolean isTimerStoped = (Boolean) map.get(KEY_IS_TIMER_STOPPED);
	    boolean isPending = (Boolean) map.get(KEY_IS_PENDING);
	    if (woDObj != null && !woDObj.isEmpty()) {
		// All rows go into one DataObject so that the single add call below persists the
		// assessment and its children together.
		DataObject assessDO = DataAccess.constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currTime);
		assessDO.addRow(woAssessRow);

		Row woStatusInfoRow = new Row("WO_Status_Info");
		// Each child row copies the ASSESSMENTID held by the new WO_Assessment row, which links it
		// to that row inside this DataObject.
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
		// isTimerStoped here is the stop-clock flag of the pending status, so holds open only for
		// a pending status that stops the clock.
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

    /**
     * Handles a WorkOrder_Queue insert that arrives without a WorkOrderStates insert. Every group
     * segment of the work order that is still open is closed at one timestamp with NEXTGROUPID set
     * to the new queue. If the current status is pending, a new group segment starts at that same
     * timestamp. Errors are printed and swallowed.
     */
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

		    // The status is read from the database because the incoming DataObject carries only
		    // the queue row.
		    Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");

		    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);

        // Loads every assessment of the work order that has a group row, with its hold rows
        // through a left join so segments without holds still appear.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN); 
        sqi.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN); 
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


        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
        sqi.setCriteria(crit); 

       DataObject assessDO = DataAccess.get(sqi); 

	crit = new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, QueryConstants.EQUAL);
	crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, QueryConstants.EQUAL);
	// Only group segments whose ENDTIME is null are visited, so segments closed earlier keep their
	// stored values.
	Iterator<?> itr = assessDO.getRows("WO_Group_Info", crit);  
	while(itr.hasNext())
	{
	    Row woGroupInfoRow = (Row)itr.next();
	    Long assessmentId = (Long)woGroupInfoRow.get("ASSESSMENTID");
	    Long endTime =  (Long)woGroupInfoRow.get("ENDTIME");

	    long timeSpent = 0L;
	    crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
	    Row assessmentRow =  assessDO.getRow("WO_Assessment", crit);
	    Long executionTime =  (Long)assessmentRow.get("EXECUTEDTIME");
		
		// Looks for this segment's hold period that is still open (HOLD_OFF_TIME null); only the
		// first such row is taken.
		crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, QueryConstants.EQUAL));
		Row timerStoppedPeriodRow =  assessDO.getRow("Hold_Period_Group", crit); 

		if(timerStoppedPeriodRow != null)
		{
			Long timerStoppedTime = (Long)timerStoppedPeriodRow.get("HOLD_TIME");
			// The open hold ends at systemTime and its minutes are kept in timeSpent so they can
			// be subtracted from the segment below.
			timeSpent = this.getTimeSpentInMinutes(woId, timerStoppedTime, systemTime);
			timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);
			timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);
			assessDO.updateRow(timerStoppedPeriodRow);
			
		}

		// Segment time is the span from the assessment start to now minus the open hold only;
		// holds closed earlier are not subtracted here. Example: a span of 50 minutes and an open
		// hold of 30 give TIMESPENT 20.
		timeSpent = this.getTimeSpentInMinutes(woId, executionTime, systemTime) - timeSpent;
		if(endTime == null)
		{
	    woGroupInfoRow.set("NEXTGROUPID", groupId);
		}
	    woGroupInfoRow.set("ENDTIME", systemTime);
	    woGroupInfoRow.set("TIMESPENT", timeSpent);
	    assessDO.updateRow(woGroupInfoRow);
	    // The whole fetched DataObject is written back once per open segment, carrying the hold
	    // and group changes made so far.
	    ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
	}

			// A new group segment opens only while the status is pending; under a non-pending
			// status the closed segments are left without a following row.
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

			// A stop-clock pending status starts the new segment already on hold, at the same
			// timestamp as its start.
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
	


	/**
	 * Applies an update of WorkOrderStates or WorkOrder_Queue in steps: getStatusAction picks how
	 * to treat the status, updateStatusAssessment records the status segment, and the technician
	 * and group methods then close or open their segments and holds. The branch is chosen by the
	 * new status's pending and clock flags. A move to a non-pending status from a pending one
	 * closes the open technician and group segments. All exceptions are printed and swallowed.
	 */
	public void getAssessmentDataOnUpdate(DataObject woDObj) throws Exception {
		try {

			Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);
			//we need to add some other infos like isChange to the properties map that is needed by the other functions
			assessmentMap = addInfoToMap(assessmentMap);
			// These unboxings expect the keys put by getRequiredDataAsHashMap; an empty map fails
			// here and ends in the catch below.
			boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
			boolean isPending = (Boolean) assessmentMap.get("IsPending");

			boolean isPendingOld = (Boolean) assessmentMap.get("IsPendingOld");
			boolean isTimerStoppedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");

			boolean isStatusUpdated = false;
			// Defaults to 1 so that an update carrying only WorkOrder_Queue still runs
			// updateStatusAssessment, which writes a status segment only when the reopen or
			// status-changed flags are set.
			int actionOnStatus = 1;

			/**
			 * At first looking for any change in status
			 */
			if (woDObj.containsTable("WorkOrderStates")) {
				// Codes from getStatusAction: 1 for a non-pending status other than Closed, 2 for
				// a pending status that differs from the stored one, 3 for the Closed status, 4
				// when there is nothing to record.
				actionOnStatus = getStatusAction(woDObj, assessmentMap);
			}

			/**
			 * Updating assessment based on whether any status change as well as in group and technician and based on
			 * closed status of workorder
			 */
			switch (actionOnStatus) {
			// Only cases 1 and 2 set isStatusUpdated, which later tells the technician and group
			// methods that a status segment was written in this update.
			case 1:
				isStatusUpdated = updateStatusAssessment(assessmentMap, false);
				break;
			case 2:
				isStatusUpdated = updateStatusAssessment(assessmentMap, false);
				break;
			// The isClosed argument stops updateStatusAssessment from opening a new status
			// segment, so a closing status appears only as the NEXTSTATUSID of the segment it
			// ended.
			case 3:
				//To check workorder closed or not
				updateStatusAssessment(assessmentMap, (SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "")).equals("Closed"));
				break;
			default:
				logger.log(Level.INFO, "Status not changed so group and technician changes ahead ");
			}

			/// Now for tech and group ,we need to handle various conditions like
			/// Based on Pending Status first we need to take action on group and tech for pending working order

			if (isPending) {
				/**
				 * Handling when workorder changed to timer stop status
				 */

				//Condition to change old running values to finished values only for run to pause
				if (isTimerStoped) {
					// Each side runs in its own try so that a failure on the technician side still
					// lets the group side record its hold.
					try {

						updateTechTimerStopAssessment(assessmentMap, isStatusUpdated);
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while plcaing entry for timer stop status for technician   {0}", e);
					}

					try {
						updateGroupTimerStopAssessment(assessmentMap, isStatusUpdated);
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while plcaing entry for timer stop status for group  {0}", e);
					}
				} // Condition for running fresh and also ,when there is change in technician and group along with timer
				// start status.
				else {
					// The TechId key exists only when the update carried a WorkOrderStates row, so
					// a change of the queue alone skips the technician side.
					if (assessmentMap.containsKey("TechId")) {
						updateTechTimerRunningAssessment(assessmentMap, isStatusUpdated);
					}
					updateGroupTimerRunningAssessment(assessmentMap, isStatusUpdated);
				}
			}// If other workorder properties other than status alone changed
			else if (!woDObj.containsTable("WorkOrderStates") && woDObj.containsTable("WorkOrder_Queue")) {
				// Reached for a non-pending new status when the update carried only the queue row.
				updateOnlyGroupTimerRunningAssessment(woDObj);
			}
			else if (isPendingOld) {

				// Reached when the status moves from pending to non-pending; the open technician
				// and group segments are closed at the current time.
				setTechAsFinished(assessmentMap);
				setGroupAsFinished(assessmentMap);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Records a queue change made while the status is non-pending. It reads the new and original
	 * QUEUEID from the row and, on a change, closes the first group segment of the sorted result,
	 * subtracting the minutes of the first hold row, then opens a new segment through
	 * addGroupInfo. Returns true when a group segment exists, whether or not the group changed,
	 * and false otherwise.
	 */
	private boolean updateOnlyGroupTimerRunningAssessment(DataObject woDObj) throws Exception
	{

		Long woId = null;
		Long groupId = null;
		Long oldGroupId = null;
		if(woDObj != null && !woDObj.isEmpty() )
		{
			Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
			if(wo_queueRow != null)
			{
				woId = (Long) wo_queueRow.get("WORKORDERID");
				groupId = (Long) wo_queueRow.get("QUEUEID");
				oldGroupId  = (Long)wo_queueRow.getOriginalValue("QUEUEID");
			}
		}
				Map<String, Object> assessmentMap = new HashMap<>();
				assessmentMap.put("WOId", woId);
				assessmentMap.put("GroupId", groupId);
				assessmentMap.put("OldgroupId", oldGroupId);
				
				//check old and new groupId are same
				String oldGroupStr = null;
				String groupStr = null;
				if (oldGroupId != null) {
					oldGroupStr = oldGroupId.toString();
				}
				if (groupId != null) {
					groupStr = groupId.toString();
				}
				// Both ids were turned into strings above, with null kept as null, and are
				// compared with StringUtil.equals, the same way addInfoToMap compares them.
				if (!StringUtil.equals(groupStr, oldGroupStr)) {
					assessmentMap.put("IsGroupChanged", Boolean.TRUE);
				} else {
					assessmentMap.put("IsGroupChanged", Boolean.FALSE);
				}
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
				Join join1 = new Join("WO_Assessment", "WO_Group_Info",
						new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.INNER_JOIN);
				sqi.addJoin(join1);
				join1 = new Join("WO_Group_Info", "Hold_Period_Group",
						new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.LEFT_JOIN);
				sqi.addJoin(join1);
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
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
				// Descending ASSESSMENTID, so the first WO_Group_Info and Hold_Period_Group rows
				// taken below come first in that order.
				sqi.addSortColumn(
						new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
				DataObject assessDO = DataAccess.get(sqi);
				if(assessDO != null)
				{
					Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
					if(woGroupInfoRow != null)
					{
						Long endTime = System.currentTimeMillis();
						// Takes the first hold row of the result, open or closed, and sets its
						// HOLD_OFF_TIME and HOLD_PERIOD to end at endTime.
						Row timerStoppedPeriod_GroupRow = assessDO.getRow("Hold_Period_Group");
						Long timerStopStartTime = null;
						Long stoppedTimerTimePeriod = null;
						boolean isGroupChanged = (Boolean) assessmentMap.get("IsGroupChanged");
						if (isGroupChanged) {
							if(timerStoppedPeriod_GroupRow != null) {
							timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
							stoppedTimerTimePeriod = getTimeSpentInMinutes(woId, timerStopStartTime, endTime);
							timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
							timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);
							assessDO.updateRow(timerStoppedPeriod_GroupRow);
							}

							Long startTime = null;
							Long timeSpent;
							Row wo_AssessRow = assessDO.getRow("WO_Assessment");
							Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
							startTime = actualStartTime;
							// Segment time is the span from the assessment start to endTime minus
							// that hold. Example: a span of 40 minutes and a hold of 15 give
							// TIMESPENT 25.
							timeSpent = getTimeSpentInMinutes(woId, startTime, endTime);
							if (stoppedTimerTimePeriod != null) {
								timeSpent = timeSpent - stoppedTimerTimePeriod;
							}
							woGroupInfoRow.set("NEXTGROUPID", groupId);
							woGroupInfoRow.set("ENDTIME", endTime);
							woGroupInfoRow.set("TIMESPENT", timeSpent);
							assessDO.updateRow(woGroupInfoRow);
							// The closing values are persisted before the new segment is added, so
							// a failure in addGroupInfo, which is only logged, leaves the old
							// segment closed with no following segment.
							ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
							try {
								addGroupInfo(assessmentMap);
							} catch (Exception e) {
								logger.log(Level.INFO, "Exception while updating timespent   " + e);
							}
						}
						return true;
					}
				}
			return false;
	}
	/**
	 * Adds IsTechChanged, IsGroupChanged and IsStatusChanged by comparing each new id with its
	 * original, both turned into strings so that two Long objects with equal values compare equal.
	 * Example: TechId 5 and OldtechId 5 give false; TechId 7 and OldtechId 5 give true. The map
	 * passed in is changed and also returned.
	 */
	private Map<String, Object> addInfoToMap(Map<String, Object> assessmentMap) throws  Exception{
		Long techId = (Long) assessmentMap.get("TechId");
		// Technician checking
		Long oldTechId = (Long) assessmentMap.get("OldtechId");
		String oldTechStr = null;
		String techStr = null;
		if (oldTechId != null) {
			oldTechStr = oldTechId.toString();
		}
		if (techId != null) {
			techStr = techId.toString();
		}

		if (!StringUtil.equals(techStr, oldTechStr)) {
			assessmentMap.put("IsTechChanged", Boolean.TRUE);
		} else {
			assessmentMap.put("IsTechChanged", Boolean.FALSE);
		}

		// group checking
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
		if (!StringUtil.equals(groupStr, oldGroupStr)) {
			assessmentMap.put("IsGroupChanged", Boolean.TRUE);
		} else {
			assessmentMap.put("IsGroupChanged", Boolean.FALSE);
		}

		/** * Status change check */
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
		if (!StringUtil.equals(statusStr, oldStautsStr)) {
			assessmentMap.put("IsStatusChanged", Boolean.TRUE);
		} else {
			assessmentMap.put("IsStatusChanged", Boolean.FALSE);
		}
		return assessmentMap;
	}
	/**
	 * Closes the technician segment that is still open (no NEXTTECHNICIANID and no ENDTIME) at the
	 * current time. Running hold rows of that segment end first, the minutes of every hold are
	 * summed, and TIMESPENT is the span from the assessment start minus that sum. Example: a span
	 * of 180 minutes with holds of 30 and 20 gives 130. Nothing happens when no open segment
	 * exists.
	 */
	private void setTechAsFinished(Map<String, Object> assessProp) throws Exception {
		Long woId = (Long) assessProp.get("WOId");
		Long currentTime = System.currentTimeMillis();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, Join.LEFT_JOIN);
		sql.addJoin(join);
		// The null criteria on both columns restrict the result to open segments, and the left
		// join brings in only their hold rows.
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);

		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, QueryConstants.EQUAL));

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

		DataObject assessDO = null;
		assessDO = DataAccess.get(sql);

		if (assessDO != null) {
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			Long assessmentId = null;

			if (woTechInfoRow != null) {
				try {
					assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while getting a non group assigned value");
				}
				Long startTime = null;

				Long holdTime = null;

				long totalHoldPeriod = 0L;

				Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
				while (itrHold.hasNext()) {
					Row techHoldRow = (Row) itrHold.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");

					// A hold still running ends now so that its length counts in full; holds
					// closed earlier contribute their stored HOLD_PERIOD.
					if (holdOffTime == null) {
						holdTime = (Long) techHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currentTime);
						techHoldRow.set("HOLD_OFF_TIME", currentTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				startTime = (Long) woAssessRow.get("EXECUTEDTIME");
				totalHoldPeriod = getTimeSpentInMinutes(woId, startTime, currentTime) - totalHoldPeriod;

				woTechInfoRow.set("ENDTIME", currentTime);
				woTechInfoRow.set("TIMESPENT", Long.valueOf(totalHoldPeriod));
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
			}

		}
	}

	/**
	 * Group counterpart of setTechAsFinished: closes the open group segment at the current time
	 * with TIMESPENT equal to the assessment span minus all of its hold periods, ending any
	 * running hold first.
	 */
	private void setGroupAsFinished(Map<String, Object> assessProp) throws Exception {

		Long woId = (Long) assessProp.get("WOId");

		Long currentTime = System.currentTimeMillis();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);

		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, QueryConstants.EQUAL));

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

		DataObject assessDO = null;
		assessDO = DataAccess.get(sql);

		if (assessDO != null) {
			Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
			Long assessmentId = null;

			if (woGroupInfoRow != null) {
				try {
					assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while getting assessment id");
				}
				Long startTime = null;

				Long holdTime = null;

				long totalHoldPeriod = 0L;

				Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group");
				while (itrHold.hasNext()) {
					Row grpHoldRow = (Row) itrHold.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
					if (holdOffTime == null) {
						holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currentTime);
						grpHoldRow.set("HOLD_OFF_TIME", currentTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(grpHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				startTime = (Long) woAssessRow.get("EXECUTEDTIME");
				totalHoldPeriod = getTimeSpentInMinutes(woId, startTime, currentTime) - totalHoldPeriod;
				woGroupInfoRow.set("ENDTIME", currentTime);
				woGroupInfoRow.set("TIMESPENT", Long.valueOf(totalHoldPeriod));
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
			}

		}
	}

	/**
	 * To add status info to database
	 *
	 * @throws Exception
	 */

	private void addStatusInfo(Map<String, Object> map) throws Exception {
		// Starts a new, open status segment at the current time. When statusId is null nothing is
		// persisted, because the add call sits inside that check.
		Long woId = (Long) map.get("WOId");
		Long statusId = (Long) map.get("StatusId");
		DataObject assessDO = DataAccess.constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", Long.valueOf(System.currentTimeMillis()));
		assessDO.addRow(woAssessRow);
		if (statusId != null) {
			Row woStatusInfoRow = new Row("WO_Status_Info");
			woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woStatusInfoRow.set("STATUSID", statusId);
			assessDO.addRow(woStatusInfoRow);
			DataAccess.add(assessDO);
		}
	}

	/**
	 * To add technician info to database
	 *
	 * @throws Exception
	 */
	private Long addTechInfo(Map<String, Object> map) throws Exception {
		// Starts a new technician segment at the current time with no end, and returns the
		// ASSESSMENTID read from the DataObject that DataAccess.add returns; callers use it to
		// attach a hold row to the new segment.
		Long woId = (Long) map.get("WOId");
		Long techId = (Long) map.get("TechId");
		DataObject assessDO = DataAccess.constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", Long.valueOf(System.currentTimeMillis()));
		assessDO.addRow(woAssessRow);
		Row woTechInfoRow = new Row("WO_Tech_Info");
		woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
		woTechInfoRow.set("TECHNICIANID", techId);
		assessDO.addRow(woTechInfoRow);
		DataObject techDObj = DataAccess.add(assessDO);
		Row techRow = techDObj.getRow("WO_Tech_Info");
		Long assessmentId = (Long) techRow.get("ASSESSMENTID");
		return assessmentId;
	}

    /**
     * Starts a new group segment at the current time and returns its ASSESSMENTID from the added
     * DataObject. A null GroupId gives a segment with no group, which the chart builders show
     * under the sdp.common.unAssign text.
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
        woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woGroupInfoRow.set("GROUPID", groupId);
        assessDO.addRow(woGroupInfoRow);
        DataObject grpDObj = DataAccess.add(assessDO);
        Row groupRow = grpDObj.getRow("WO_Group_Info");
        Long assessmentId = (Long) groupRow.get("ASSESSMENTID");
        return assessmentId;
    }

    /**
     * Returns 1 for a non-pending status that is not Closed and 3 for the Closed status. For a
     * pending status it returns 2 when the new status differs from both the original status and
     * the last status stored in WO_Status_Info, else 4. It also returns 4 when the DataObject has
     * no WorkOrderStates row.
     */
    private int getStatusAction(DataObject dobj, Map<String, Object> assessMap) throws Exception {
        Row woStatesRow = dobj.getRow("WorkOrderStates");
        if (woStatesRow != null) {
            Long oldStatusId = (Long) woStatesRow.getOriginalValue("STATUSID");
            Long statusId = (Long) woStatesRow.get("STATUSID");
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
                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
                Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
                sqi.addJoin(join);
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
                sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
                sqi.setCriteria(crit);
                DataObject statusIdDObj = DataAccess.get(sqi);
                // The stored status is the NEXTSTATUSID of the last row the iterator yields, or
                // that row's STATUSID when its segment has no successor yet. The query sets no
                // sort order.
                Iterator itr = statusIdDObj.getRows("WO_Status_Info");
                Long currentStatusId = null;
                while (itr.hasNext()) {
                    Row woStatusInfoRow = (Row) itr.next();
                    currentStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    if (currentStatusId == null) {
                        currentStatusId = (Long) woStatusInfoRow.get("STATUSID");
                    }
                }
                // In this branch oldStatusId and statusId are dereferenced, so both must be set.
                // Example: original A, new B and stored B give 4 because the change is already
                // recorded; stored A gives 2.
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
     * Records the status side of an update against the newest status segment. On a reopen it adds
     * two assessments: a closed segment from the previous end time to now whose STATUSID is the
     * stored NEXTSTATUSID and NEXTSTATUSID the new status, then an open segment for the new
     * status. On a plain status change it closes the newest segment if still open and, unless
     * isClosed, opens a new one. Returns true when either branch ran.
     */
    private boolean updateStatusAssessment(Map<String, Object> assessProp, boolean isClosed) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long statusId = (Long) assessProp.get("StatusId");
        Long endTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false)); //Descending Order
        // Together with the descending sort, this range is used to fetch only the newest status
        // segment of the work order.
        sql.setRange(new Range(1, 1));
        DataObject assessDO = DataAccess.get(sql);
        if (assessDO != null) {
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null) {
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isStatusChanged = (boolean) assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                // Default duration from the segment start to now; the reopen branch replaces it
                // with the span from the closing time to now.
                Long timeSpent = getTimeSpentInMinutes(woId, startTime, endTime); // Time in Minutes
                String statusComment = null;
                try {
                    // The comment entered with the status change is carried in the operation's
                    // message properties under COMMENT_INFO; a failure to read it only leaves
                    // statusComment null.
                    if (Operation.getMessageProperties() != null && Operation.getMessageProperties().containsKey("COMMENT_INFO")) {
                        statusComment = (String) Operation.getMessageProperties().get("COMMENT_INFO");
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while getting status comment" + ex);
                }
                if (isReopened)
                {
                    // A move to Closed ends the newest segment without opening another, so its
                    // NEXTSTATUSID and ENDTIME describe the closed interval recorded here.
                    Long lastNxtStatusId = (Long) woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccess.constructDataObject();
                    if (statusId != null) {
                        Long closedTime = (Long) woStatusInfoRow.get("ENDTIME"); // Previous end time
                        // Example: closed at 10:00 and reopened at 10:30 gives a segment with
                        // EXECUTEDTIME 10:00, ENDTIME 10:30 and TIMESPENT equal to
                        // getTimeSpentInMinutes over that half hour.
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
                        // The second assessment opens the segment for the new status at the reopen
                        // time, with no end.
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
                    // Only an open segment is closed; one already ended keeps its values, and only
                    // the new segment is added.
                    if (statusEndTime == null) {
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        woStatusInfoRow.set("TIMESPENT", timeSpent);
                        woStatusInfoRow.set("COMMENTS", statusComment);
                        assessDO.updateRow(woStatusInfoRow);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                    }
                    // After a move to Closed no segment is left without an ENDTIME, so
                    // getStatusObject has no row to extend to the current time.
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
     * Handles the group side while the new status is pending and running. On a group change it
     * ends every open group hold, closes the newest segment with its span minus its own holds,
     * stores the closed interval as a hold on a reopen, and opens a new segment. Without a change
     * but with a status update it ends running holds or, on a reopen, clears the segment's ENDTIME
     * and stores the closed interval as a hold. Returns true when a group segment exists.
     */
    private boolean updateGroupTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        Long woId = (Long) assessProp.get("WOId");
        Long groupId = (Long) assessProp.get("GroupId");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        // The WorkOrder_Queue join supplies the current queue for updates whose map has a null
        // GroupId, such as an update that changed only WorkOrderStates.
        join = new Join("WO_Assessment", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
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
                // When addInfoToMap saw no change, the newest stored segment is compared with the
                // current group, so a segment whose GROUPID differs from the current queue is
                // still closed.
                if (!isGroupChanged) {
                    if (groupInfoGroupId != groupId) {
                        isGroupChanged = true;
                    }
                    // The fallback queue is written back into the map so that addGroupInfo below
                    // opens the new segment on the current queue.
                    if (groupId == null) {
                        Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
                        try {
                            groupId = (Long) group_QueueRow.get("QUEUEID");
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while getting a non group assigned value");
                        }
                        assessProp.put("GroupId", groupId);
                    }
                    String groupIdStr = null;
                    if (groupId != null) {
                        groupIdStr = groupId.toString();
                    }
                    String groupInfoGroupIdStr = null;
                    if (groupInfoGroupId != null) {
                        groupInfoGroupIdStr = groupInfoGroupId.toString();
                    }
                    // The string comparison of the two ids sets the final value of isGroupChanged
                    // for this branch.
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
                    // Every hold row still open, across all group segments in the result, ends at
                    // endTime before the segment is closed.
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
                    // Only a segment still open gets ENDTIME and TIMESPENT; a segment ended
                    // earlier, for example by setGroupAsFinished, keeps them and only gains
                    // NEXTGROUPID.
                    if (oldEndTime == null) {
                        Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                        Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                        Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
                        // Only holds on this segment's assessment are subtracted; a hold with no
                        // stored HOLD_PERIOD is measured to its HOLD_OFF_TIME, or to endTime while
                        // it is still open.
                        Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), currentAssessId, QueryConstants.EQUAL);
                        Long holdTimeSpent = new Long(0);
                        Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Group", holdCrit);
                        while (holdPeriodItr.hasNext()) {
                            Row holdPeriodGroupRow = (Row) holdPeriodItr.next();
                            Long localHoldTimeSpent = (Long) holdPeriodGroupRow.get("HOLD_PERIOD");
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
                        // Example: a span of 90 minutes with holds of 20 and 10 on this assessment
                        // gives TIMESPENT 60.
                        Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - holdTimeSpent; // Time in Minutes
                        woGroupInfoRow.set("ENDTIME", endTime);
                        woGroupInfoRow.set("TIMESPENT", timeSpent);
                    }
                    assessDO.updateRow(woGroupInfoRow);
                    // A reopen from Closed, or from a non-pending status other than Closed when
                    // the status segment was written, stores the closed interval as a hold so it
                    // is not counted as group time.
                    if (isReopened || (isReopenFromResolved && isStatusUpdated))
                    {
                        Iterator<?> it = assessDO.getRows("WO_Group_Info");
                        Long closeStartTime = null;
                        Long lastAssessmentId = null;
                        Row wo_Group_InfoRow = null;
                        // Keeps the ENDTIME and ASSESSMENTID of the last group row the iterator
                        // yields; those mark where the closed interval starts and which segment
                        // receives the hold.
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
                        // If the last hold row already belongs to that assessment its open holds
                        // are ended; otherwise a finished hold covering the closed interval is
                        // added to it. lastAssessmentId is set because the result has at least one
                        // group row.
                        boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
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
                    // Holds and the closed segment are written before addGroupInfo opens the new
                    // segment at the current time.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
                    addGroupInfo(assessProp);
                } else {
                    if (isStatusUpdated) {
                        // Status changed under the same group to a running pending status, so
                        // holds still open end now.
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
                            // The newest segment reopens by clearing its ENDTIME, and the time it
                            // stood closed is stored as a finished hold on the last group row
                            // iterated so that later totals subtract it.
                            closeStartTime = (Long) woGroupInfoRow.get("ENDTIME");
                            woGroupInfoRow.set("ENDTIME", null);
                            assessDO.updateRow(woGroupInfoRow);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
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
	/**
	 * Technician counterpart of updateGroupTimerRunningAssessment for a pending, running status.
	 * On a technician change it ends open holds, closes an open segment with its span minus its
	 * own holds, stores a closed interval as a hold on a reopen, and opens a new segment through
	 * addTechInfo. Without a change, a status update ends running holds or, on a reopen, clears
	 * ENDTIME and stores the closed interval as a hold. Returns true when a technician segment
	 * exists.
	 */
	private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception 
	{
		boolean hasLogged = false;
		Long woId = (Long) assessProp.get("WOId");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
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
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		
		DataObject assessDO = DataAccess.get(sql);
		if(assessDO != null)
		{
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			if(woTechInfoRow != null)
			{
				// Tech_id null and prev_tech_id null - not changed tech, changed tech null and prev_tech not null - changed tech
				boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
				Long techInfoTechId = (Long)woTechInfoRow.get("TECHNICIANID");
				Long techId = (Long)assessProp.get("TechId");
				// Without a flagged change, the technician of the newest stored segment is
				// compared with TechId as strings, so a segment on a different technician is still
				// closed.
				if(!isTechChanged)
				{
					String techIdStr = null;
					if(techId != null)
					{
						techIdStr = techId.toString();
					}
					String techInfoTechIdStr = null;
					if(techInfoTechId != null)
					{
						techInfoTechIdStr = techInfoTechId.toString();
					}
					boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
					if(isEqual)
					{
						isTechChanged = false;
					}
					else
					{
						isTechChanged = true;
					}
				}
				Long endTime = System.currentTimeMillis();
				boolean isReopened = (boolean) assessProp.get("IsReopened");
				boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
				if(isTechChanged)
				{
					long totalHoldPeriod = 0l;
					// Every hold row still open in the result ends at endTime before the segment
					// is closed.
					Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
					while(itrHold.hasNext())
					{
						Row techHoldRow = (Row) itrHold.next();
						Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
						Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
						if(holdOffTime == null)
						{
							Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
							holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
							techHoldRow.set("HOLD_OFF_TIME", endTime);
							techHoldRow.set("HOLD_PERIOD", holdPeriod);
							assessDO.updateRow(techHoldRow);
						}
						totalHoldPeriod += holdPeriod;
					}
					Row wo_AssessRow = assessDO.getRow("WO_Assessment");
					Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
					Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
					
					// Only holds on the current assessment count against this segment; a stored
					// HOLD_PERIOD is used when present, else the span to HOLD_OFF_TIME or to
					// endTime.
					Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), currentAssessId, QueryConstants.EQUAL);
					Long holdTimeSpent = 0l;
					Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Tech", holdCrit);
					while(holdPeriodItr.hasNext())
					{
						Row holdPeriodTechRow = (Row) holdPeriodItr.next();
						Long localHoldTimeSpent = (Long) holdPeriodTechRow.get("HOLD_PERIOD");
						if(localHoldTimeSpent == null)
						{
							Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");
							if(holdOffTime == null)
							{
								holdOffTime = endTime;
							}
							localHoldTimeSpent = getTimeSpentInMinutes(woId, holdTime, holdOffTime);
						}
						holdTimeSpent = holdTimeSpent + localHoldTimeSpent;
					}
					Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - holdTimeSpent;
					// A segment already ended keeps its ENDTIME and TIMESPENT and only gains
					// NEXTTECHNICIANID.
					Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
					woTechInfoRow.set("NEXTTECHNICIANID", techId);
					if(oldEndTime == null)
					{
						woTechInfoRow.set("ENDTIME", endTime);
						woTechInfoRow.set("TIMESPENT", timeSpent);
					}
					assessDO.updateRow(woTechInfoRow);
					// Unlike the group side, a reopen from a non-pending status other than Closed
					// is handled here without requiring isStatusUpdated.
					if(isReopened || isReopenFromResolved)
					{
						Iterator<?> it = assessDO.getRows("WO_Tech_Info");
						Long closeStartTime = null;
						Long lastAssessmentId = null;
						Row wo_Tech_InfoRow =null;
						while(it.hasNext()) {
							wo_Tech_InfoRow = (Row) it.next();
							closeStartTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
						}

						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
						Row timerStopRow = null;
						Long lastOnHoldAssessmentId = null;
						while(itr.hasNext()) {
							timerStopRow = (Row) itr.next();
							lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
						}
	
						timeSpent=getTimeSpentInMinutes(woId, closeStartTime, endTime);
						String lastOnHoldAssessmentIdStr = null;
						if(lastOnHoldAssessmentId != null) 
						{
							lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
						}
						// If the last hold row is already on the last assessment, its open holds
						// end now; otherwise the closed interval becomes a new finished hold on
						// that assessment.
						boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
						if(isEqual) 
						{
							Iterator<?> holdItr = assessDO.getRows("Hold_Period_Tech");
							while(holdItr.hasNext()) 
							{
								Row techHoldRow = (Row) holdItr.next();
								Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
								if(holdOffTime == null) 
								{
									Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
									Long holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
									techHoldRow.set("HOLD_OFF_TIME", endTime);
									techHoldRow.set("HOLD_PERIOD", holdPeriod);
									assessDO.updateRow(techHoldRow);
								}
							}
						}
						else
						{
							DataObject holdPeriodDO = DataAccess.constructDataObject();
							Row timerStopNewRow = new Row("Hold_Period_Tech");
							timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
							timerStopNewRow.set("HOLD_TIME", closeStartTime);
							timerStopNewRow.set("HOLD_OFF_TIME", endTime);
							timerStopNewRow.set("HOLD_PERIOD", timeSpent);
							holdPeriodDO.addRow(timerStopNewRow);
							DataAccess.add(holdPeriodDO);
						}
					}
					
					ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
					// The new technician's segment starts at the current time, after the old one
					// and its holds are persisted.
					addTechInfo(assessProp);
					
				}
				else if(isStatusUpdated)
				{
					// Reopen without a technician change: the newest segment resumes by clearing
					// ENDTIME, and the closed interval, measured from the last iterated row's
					// ENDTIME, is stored as a finished hold.
					if (isReopened || isReopenFromResolved) {
						Iterator<?> it = assessDO.getRows("WO_Tech_Info");
						Long lastAssessmentId = null;
						Row wo_Tech_InfoRow =null;
						Long closedTime = null;
						while(it.hasNext()) 
						{
							wo_Tech_InfoRow = (Row) it.next();
							lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
							closedTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
						}
						Long closeStartTime = (Long) woTechInfoRow.get("ENDTIME");
						woTechInfoRow.set("ENDTIME", null);
						assessDO.updateRow(woTechInfoRow);
						DataObject holdPeriodDO = DataAccess.constructDataObject();
						Row timerStopNewRow = new Row("Hold_Period_Tech");
						Long timeSpent = getTimeSpentInMinutes(woId, closedTime, endTime);
						timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
						timerStopNewRow.set("HOLD_TIME", closedTime);
						timerStopNewRow.set("HOLD_OFF_TIME",endTime);
						timerStopNewRow.set("HOLD_PERIOD", timeSpent);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}
					else
					{
						// Status moved to a running pending status under the same technician, so
						// any hold still open ends now.
						Long stoppedTimerTimePeriod = null;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
						while(itr.hasNext())
						{
							Row holdPeriodTechRow = (Row) itr.next();
							Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");
							if(holdOffTime == null)
							{
								Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
								Long holdTimePeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
								
								holdPeriodTechRow.set("HOLD_OFF_TIME", endTime);
								holdPeriodTechRow.set("HOLD_PERIOD", holdTimePeriod);
								assessDO.updateRow(holdPeriodTechRow);
							}
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				}
				hasLogged = true;
			}
		}
		return hasLogged;
	}
	
	/**
	 * Technician side of a move to a pending status that stops the clock, working on segments
	 * without NEXTTECHNICIANID. On a technician change it closes the chosen segment, stores a
	 * closed interval as a hold on a reopen, opens a new segment and starts a hold on it at once.
	 * Otherwise, after a status update, it ends running holds, reopens the segment on a reopen,
	 * and starts a new hold on the same segment.
	 */
	private void updateTechTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception  
	{
		Long woId = (Long) assessProp.get("WOId");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, QueryConstants.EQUAL));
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
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		
		DataObject assessDO = DataAccess.get(sql);
		// Work orders with no technician segment in the result skip everything below.
		if(assessDO != null && assessDO.containsTable("WO_Tech_Info"))
		{
			Long currTimeAsEndTime=System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woTechInfoRow = null;
			Long closeOrResolvedTime = null;
            Long assessmentId = null;
			// Outside a reopen the segment without ENDTIME is used or, when none is open, the last
			// row the iterator yields.
			if (!isReopened && !isReopenFromResolved)
			{
				crit = new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, QueryConstants.EQUAL);
				woTechInfoRow = assessDO.getRow("WO_Tech_Info", crit);
				if(woTechInfoRow == null)
				{
					Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
					while(itr.hasNext())
					{
						woTechInfoRow = (Row) itr.next();
					}
				}
            } else {
                // On a reopen the last row iterated supplies the segment, and its ENDTIME marks
                // when the work order was closed or left its previous non-pending status.
                Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
                while(itr.hasNext()) {
                    woTechInfoRow = (Row) itr.next();
                    closeOrResolvedTime = (Long) woTechInfoRow.get("ENDTIME");
                    assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
                }

            }
			
			boolean isTechChanged = (boolean)assessProp.get("IsTechChanged");
			Long techId = (Long)assessProp.get("TechId");
			Long techInfoTechId = (Long)woTechInfoRow.get("TECHNICIANID");
			if(!isTechChanged) 
			{
				String techIdStr = null;
				if(techId != null) 
				{
					techIdStr = techId.toString();
				}
				String techInfoTechIdStr = null;
				if(techInfoTechId != null) 
				{
					techInfoTechIdStr = techInfoTechId.toString();
				}
				boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
				// The stored technician decides the flag only when the map has a TechId key, so an
				// update without a WorkOrderStates row keeps IsTechChanged as given.
				if(assessProp.containsKey("TechId")) 
				{
					if(isEqual) 
					{
						isTechChanged = false;
					}
					else 
					{
						isTechChanged = true;
					}
				}
			}
			if(isTechChanged) 
			{
				// Running holds end at the same timestamp used for the segment end, and every
				// hold's minutes, stored or just computed, are summed for TIMESPENT.
				long totalHoldPeriod = 0l;
				Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext())
				{
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					if(holdOffTime == null)
					{
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				if(oldEndTime == null) 
				{
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					// Example: a span of 120 minutes and holds totalling 45 give TIMESPENT 75.
					totalHoldPeriod = getTimeSpentInMinutes(woId, startTime, currTimeAsEndTime)-totalHoldPeriod;
					woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
					woTechInfoRow.set("TIMESPENT", totalHoldPeriod);
				}
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				if (isReopenFromResolved || isReopened) {

					// Stores the closed interval as a finished hold on the segment taken from the
					// last row, so that interval is not counted as technician time.
					Long closedOrResolvedPeriod= getTimeSpentInMinutes(woId, closeOrResolvedTime, currTimeAsEndTime);
					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
						timerStopNewRow.set("ASSESSMENTID", assessmentId);
						timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}

				// The new technician's segment starts on hold immediately because the status that
				// triggered this call stops the clock.
				Long assessId = addTechInfo(assessProp);
				DataObject timerStoppedPeriodDO = DataAccess.constructDataObject();
				Row techHoldRow = new Row("Hold_Period_Tech");
				techHoldRow.set("ASSESSMENTID", assessId);
				techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(techHoldRow);
				DataAccess.add(timerStoppedPeriodDO);
			} 
			else if(isStatusUpdated) 
			{
				Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext())
				{
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null)
					{
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(techHoldRow);
					}
				}
				// A reopen clears ENDTIME so the same segment continues, with the closed interval
				// stored as a finished hold.
				if (isReopened || isReopenFromResolved) {
					woTechInfoRow.set("ENDTIME",null);

					Long closedOrResolvedPeriod = getTimeSpentInMinutes(woId,closeOrResolvedTime, currTimeAsEndTime);
					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
						timerStopNewRow.set("ASSESSMENTID", assessmentId);
						timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
						timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
						holdPeriodDO.addRow(timerStopNewRow);
						DataAccess.add(holdPeriodDO);
					}

				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				// Same technician under a clock-stopping status: a new hold opens on the current
				// segment at the shared timestamp.
				DataObject timerStoppedPeriodDO = DataAccess.constructDataObject();
				Row timerStoppedPeriod_Row = new Row("Hold_Period_Tech");
				timerStoppedPeriod_Row.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
				timerStoppedPeriod_Row.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(timerStoppedPeriod_Row);
				DataAccess.add(timerStoppedPeriodDO);
			}
		}
	}

	/**
	 * Responsible for updating group timer stop assessment info in database
	 * 
	 * @param assessProp
	 * @param isStatusUpdated
	 * @throws Exception
	 */
	private void updateGroupTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
		Long woId = (Long) assessProp.get("WOId");
		Long groupId = (Long) assessProp.get("GroupId");

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.INNER_JOIN);
		sql.addJoin(join);

		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.LEFT_JOIN);
		sql.addJoin(join);

		join = new Join("WO_Assessment", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sql.addJoin(join);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, QueryConstants.EQUAL));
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

		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));

		DataObject assessDO = DataAccess.get(sql);

		if (assessDO != null) {
			Long currTimeAsEndTime = System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woGroupInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			if (!isReopened && !isReopenFromResolved) {
				crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, QueryConstants.EQUAL);
				woGroupInfoRow = assessDO.getRow("WO_Group_Info", crit);
				if (woGroupInfoRow == null) {
					Iterator<?> itr = assessDO.getRows("WO_Group_Info");
					while (itr.hasNext()) {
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
			Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");
			if (!isGroupChanged) {
				// The fallback queue is stored back in the map so that addGroupInfo opens the new
				// segment on it.
				if (groupId == null) {
					Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
					try {
						groupId = (Long) group_QueueRow.get("QUEUEID");
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while getting a non group assigned value");
					}
					assessProp.put("GroupId", groupId);
				}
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
			if (isGroupChanged) {
				Long holdTime = null;
				Long holdOffTime = null;
				Long holdPeriod = null;

				Row grpHoldRow = null;
				long totalHoldPeriod = 0;

				Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				Row row;

				while (itr.hasNext()) {// There can be many rows for a workorder
					row = (Row) itr.next();
					grpHoldRow = row;
					holdOffTime = (Long) row.get("HOLD_OFF_TIME");
					holdPeriod = (Long) row.get("HOLD_PERIOD");
					if (holdOffTime == null) {
						holdTime = (Long) row.get("HOLD_TIME");
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);

						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);

						assessDO.updateRow(grpHoldRow);
					}

					// Each hold's minutes, stored or just computed, add to the total subtracted
					// from the segment span below.
					totalHoldPeriod += holdPeriod;
				}

				// WO_Assessment
				Row woAssessRow = assessDO.getRow("WO_Assessment");

				woGroupInfoRow.set("NEXTGROUPID", groupId);

				Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
				if (oldEndTime == null) {
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");

					totalHoldPeriod = (getTimeSpentInMinutes(woId, startTime, currTimeAsEndTime) - totalHoldPeriod);

					woGroupInfoRow.set("ENDTIME", currTimeAsEndTime);
					woGroupInfoRow.set("TIMESPENT", totalHoldPeriod);
				}

				assessDO.updateRow(woGroupInfoRow);

				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				if (isReopenFromResolved || isReopened) {
					Long closedOrResolvedPeriod = getTimeSpentInMinutes(woId, closeOrResolvedTime, currTimeAsEndTime);

					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccess.add(holdPeriodDO);
				}
				// The new group segment begins on hold at the same timestamp, because the status
				// that triggered this call stops the clock.
				Long assessId = addGroupInfo(assessProp);
				DataObject holdPeriodDO = DataAccess.constructDataObject();
				grpHoldRow = new Row("Hold_Period_Group");
				grpHoldRow.set("ASSESSMENTID", assessId);
				grpHoldRow.set("HOLD_TIME", currTimeAsEndTime);
				holdPeriodDO.addRow(grpHoldRow);

				DataAccess.add(holdPeriodDO);
			} else if (isStatusUpdated) {
				Long holdTime = null;
				Long holdOffTime = null;

				Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				Row row;
				Row grpHoldRow;

				while (itr.hasNext()) {
					row = (Row) itr.next();
					grpHoldRow = row;
					holdOffTime = (Long) row.get("HOLD_OFF_TIME");
					if (holdOffTime == null) {
						holdTime = (Long) row.get("HOLD_TIME");
						Long timeSpent = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);

						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", timeSpent);

						assessDO.updateRow(grpHoldRow);
					}
				}
				if (isReopened || isReopenFromResolved) {
					woGroupInfoRow.set("ENDTIME", null);
					Long closedOrResolvedPeriod = getTimeSpentInMinutes(woId, closeOrResolvedTime, currTimeAsEndTime);
					DataObject holdPeriodDO = DataAccess.constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccess.add(holdPeriodDO);
				}
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);

				// An unchanged group gets a fresh hold on its current segment starting now.
				DataObject holdPeriodDO = DataAccess.constructDataObject();
				Row holdPeriodRow = new Row("Hold_Period_Group");
				holdPeriodRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
				holdPeriodRow.set("HOLD_TIME", currTimeAsEndTime);
				holdPeriodDO.addRow(holdPeriodRow);
				DataAccess.add(holdPeriodDO);
			}

		}
	}

	/**
	 * Returns the request time spent between the given times in minutes. The SLA
	 * and site of the request are cached in fields, with -1 marking "none".
	 */
	public synchronized long getTimeSpentInMinutes(Long woId, Long startTime, Long endTime) throws Exception {
		long timeSpent = 0;
		Long slaID = null;
		Long siteID = null;
		// A different work order invalidates both cached lookups before they are consulted.
		if (!Objects.equals(woId, woForRequest)) {
			slaForRequest = null;
			siteForRequest = null;
			woForRequest = woId;
		}
		// The SLA and site are cached for the last woId seen and are looked up again when the
		// woId changes. -1 marks a lookup that found nothing, keeping it
		// apart from null, which means not looked up yet.
		if (slaForRequest == null) {
			slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
			if (slaID == null) {
				slaForRequest = (long) -1;
			} else {
				slaForRequest = slaID;
			}
		} else {
			slaID = slaForRequest == -1 ? null : slaForRequest;
		}
		if (siteForRequest == null) {
			Criteria siteCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			sql.setCriteria(siteCriteria);
			// Reads WorkOrder.SITEID for this work order; a null value is cached as -1 so the
			// query is not repeated for the same work order.
			DataObject dataObj = DataAccessUtil.getInstance().get(sql);
			siteID = (Long) dataObj.getFirstValue("WorkOrder", "SITEID");
			if (siteID == null) {
				siteForRequest = (long) -1;
			} else {
				siteForRequest = siteID;
			}
		} else {
			siteID = siteForRequest == -1 ? null : siteForRequest;
		}
		// The result of getTimeSpentOnReq is treated as milliseconds. Integer division drops
		// partial minutes, so 150000 ms gives 2, and a zero or negative result returns 0.
		timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime, endTime, woId, siteID, slaID, false);
		timeSpent = timeSpent / (60 * 1000);
		if (timeSpent > 0) {
			return timeSpent;
		}
		return 0;
	}

	/**
	 * Returns an empty list when the work order has no status assessments, which makes
	 * getAllValueAsJsonObject skip the charts; otherwise one JSON object per status segment
	 * followed by the SLA summary object.
	 */
	private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, HttpServletRequest request) throws Exception {
		DataObject statusDObj = getStatusDObj(woId);
		if (!statusDObj.containsTable("WO_Assessment")) {
			return new ArrayList<JSONObject>();
		}
		return getStatusObject(statusDObj, request, woId);
	}

	/**
	 * Loads every status segment of the work order with its StatusDefinition row, plus the
	 * WorkOrder, WorkOrderStates and SLADefinition rows used for the SLA summary. The inner join
	 * drops segments whose STATUSID has no definition, and the sort puts the lowest ASSESSMENTID
	 * first.
	 */
	private DataObject getStatusDObj(Long woId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, Join.INNER_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Assessment", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);

		join = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);

		join = new Join("WorkOrder", "SLADefinition", new String[] { "SLAID" }, new String[] { "SLAID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);

		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));

		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
		sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "COMMENTS"));

		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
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

		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);

		sqi.setCriteria(crit);
		return DataAccess.get(sqi);
	}
/*
 * Rebuilds a work order's assessment records from its history (technician, group and status changes).
 */
private void addDataFromHistory(Long woId) throws Exception {
    
            // Loads the work order's history entries with their column diffs and its current
            // WorkOrderStates and WorkOrder_Queue rows, ordered by HISTORYID ascending.
            Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"), woId ,QueryConstants.EQUAL);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderHistory"));
            Join join = new Join("WorkOrderHistory","WorkOrderHistoryDiff",new String[]{"HISTORYID"}, new String[]{"HISTORYID"},Join.LEFT_JOIN);
            sqi.addJoin(join);
            join = new Join("WorkOrderHistory","WorkOrderStates",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.LEFT_JOIN);
            sqi.addJoin(join);
            join = new Join("WorkOrderStates","WorkOrder_Queue",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.LEFT_JOIN);
            sqi.addJoin(join);
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "OPERATION"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "PREV_VALUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "CURRENT_VALUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
            sqi.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"),true),0);
            sqi.setCriteria(crit);
            DataObject migratedDO = DataAccess.get(sqi);                                                               
            // The CREATE entry gives the creation time that starts the first segment of every
            // kind; the method needs that entry to exist.
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",QueryConstants.EQUAL);   
            Row createdTimeWOHistoryRow = migratedDO.getRow("WorkOrderHistory",crit);
            Long createdTime = (Long)createdTimeWOHistoryRow.get("OPERATIONTIME");
            boolean isFirstStatusEntry = true,isFirstTechEntry = true,isFirstGroupEntry = true;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",QueryConstants.NOT_EQUAL);   
            Iterator itr = migratedDO.getRows("WorkOrderHistory",crit);
            DataObject assessmentDObj = DataAccess.constructDataObject();
            // This first assessment is shared by the first technician, group and status segments
            // built below.
            Row wo_assessmentRow=new Row("WO_Assessment");
            wo_assessmentRow.set("WORKORDERID",woId);
            wo_assessmentRow.set("EXECUTEDTIME",createdTime);
            assessmentDObj.addRow(wo_assessmentRow);
            String prevVal = null, currentVal = null;
            Long historyId = null, operationTime = null , executionTime = null;
            int i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",QueryConstants.NOT_EQUAL);   
            itr = migratedDO.getRows("WorkOrderHistory",crit);
            // Technician pass: each OWNERID diff ends a segment for its PREV_VALUE at the diff's
            // time. Example: A to B at t1 and B to C at t2 give A from creation to t1, B from t1
            // to t2, and an open C segment from t2. NEXTTECHNICIANID null marks the segment whose
            // successor is not known yet.
            while(itr.hasNext()){
                Row updateWOHistoryRow = (Row) itr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"OWNERID",QueryConstants.EQUAL));
                Iterator techItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(techItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) techItr.next();
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                   Iterator hisItr = migratedDO.getRows("WorkOrderHistory",crit);
                   while(hisItr.hasNext()){  
                       Row operationTimeRow = (Row) hisItr.next();
                       operationTime = (Long) operationTimeRow.get("OPERATIONTIME");
                   }
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   // The segment still lacking a successor is the one from the previous change; it
                   // now gets its successor from this diff's PREV_VALUE and TIMESPENT from its
                   // start to its ENDTIME.
                   crit = new Criteria(Column.getColumn("WO_Tech_Info","NEXTTECHNICIANID"), null ,QueryConstants.EQUAL);
                   Row woTechInfoRowForUpdate = assessmentDObj.getRow("WO_Tech_Info", crit);
                   executionTime = operationTime;
                   if(woTechInfoRowForUpdate != null){                  
                       Object assessmentId = woTechInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woTechInfoRowForUpdate.get("ENDTIME");
                       // The new segment starts where the previous one ended.
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,executionTime);
                       woTechInfoRowForUpdate.set("NEXTTECHNICIANID",new Integer(prevVal));
                       woTechInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woTechInfoRowForUpdate);
                   }
                   Row woTechInfoRow = new Row("WO_Tech_Info");
                   // The first segment reuses the creation assessment; later ones get their own
                   // WO_Assessment row.
                   if(isFirstTechEntry) {
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        Row wo_assessmentTechRow = new Row("WO_Assessment");
                        wo_assessmentTechRow.set("WORKORDERID",woId);
                        wo_assessmentTechRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentTechRow);
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    }
                    woTechInfoRow.set("TECHNICIANID",new Integer(prevVal));
                    woTechInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woTechInfoRow);
                    isFirstTechEntry = false;
                    i++;
                }
            }
            // After the last change, the final segment gets CURRENT_VALUE as successor, and an
            // open segment for CURRENT_VALUE starts at its ENDTIME.
            if(isFirstTechEntry == false && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Tech_Info","NEXTTECHNICIANID"), null ,QueryConstants.EQUAL);
                    Row techRow = assessmentDObj.getRow("WO_Tech_Info", crit);
                    if(techRow != null){
                        Object assessmentId = techRow.get("ASSESSMENTID");
                        endTime = (Long) techRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        techRow.set("NEXTTECHNICIANID",new Long(currentVal));
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        techRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(techRow);
                    }
                    Row wo_assessmentTechRow = new Row("WO_Assessment");
                    wo_assessmentTechRow.set("WORKORDERID",woId);
                    wo_assessmentTechRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentTechRow);
                    Row woTechInfoRow = new Row("WO_Tech_Info");
                    woTechInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    woTechInfoRow.set("TECHNICIANID",new Long(currentVal));
                    assessmentDObj.addRow(woTechInfoRow);       
            }
            else if(i == 0) {
                        // With no technician changes, one segment on the creation assessment
                        // carries the current OWNERID.
                        crit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId ,QueryConstants.EQUAL);   
                        Iterator woStatesItr = migratedDO.getRows("WorkOrderStates",crit);
                        Long techId = null;
                        while(woStatesItr.hasNext()){
                            Row woStatesRow = (Row) woStatesItr.next();
                            techId = (Long) woStatesRow.get("OWNERID");
                        }
                        Row woTechInfoRow = new Row("WO_Tech_Info");
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woTechInfoRow.set("TECHNICIANID",techId);
                        assessmentDObj.addRow(woTechInfoRow);
            }
            
            // Values shared between passes are reset so the group pass starts clean; the i counter
            // decides the fallback for each pass.
            prevVal = null; currentVal = null;
            historyId = null; operationTime = null ; executionTime = null;
            i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",QueryConstants.NOT_EQUAL);   
            itr = migratedDO.getRows("WorkOrderHistory",crit);
            // Group pass: the same segment chain as the technician pass, built from QUEUEID diffs.
            while(itr.hasNext()){
                Row updateWOHistoryRow = (Row) itr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"QUEUEID",QueryConstants.EQUAL));
                Iterator groupItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(groupItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) groupItr.next();
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   crit = new Criteria(Column.getColumn("WO_Group_Info","NEXTGROUPID"), null ,QueryConstants.EQUAL);
                   Row woGroupInfoRowForUpdate = assessmentDObj.getRow("WO_Group_Info", crit);
                   // A later segment's EXECUTEDTIME is the previous segment's ENDTIME. TIMESPENT
                   // below runs from the open segment's start to its own ENDTIME.
                   executionTime = operationTime;
                   if(woGroupInfoRowForUpdate != null){                  
                       Object assessmentId = woGroupInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woGroupInfoRowForUpdate.get("ENDTIME");
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,executionTime);
                       woGroupInfoRowForUpdate.set("NEXTGROUPID",new Integer(prevVal));
                       woGroupInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woGroupInfoRowForUpdate);
                   }
                   Row woGroupInfoRow = new Row("WO_Group_Info");
                   if(isFirstGroupEntry) {
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        Row wo_assessmentTechRow = new Row("WO_Assessment");
                        wo_assessmentTechRow.set("WORKORDERID",woId);
                        wo_assessmentTechRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentTechRow);
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    }
                    woGroupInfoRow.set("GROUPID",new Integer(prevVal));
                    woGroupInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woGroupInfoRow);
                    isFirstGroupEntry = false;
                    i++;
                }
            }
            // After the last queue change, the final segment gets CURRENT_VALUE as successor and
            // an open segment for that queue starts at its ENDTIME.
            if(!isFirstGroupEntry && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Group_Info","NEXTGROUPID"), null ,QueryConstants.EQUAL);
                    Row groupRow = assessmentDObj.getRow("WO_Group_Info", crit);
                    if(groupRow != null){
                        Object assessmentId = groupRow.get("ASSESSMENTID");
                        endTime = (Long) groupRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        groupRow.set("NEXTGROUPID",new Long(currentVal));
                        groupRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(groupRow);
                    }
                    Row wo_assessmentGroupRow = new Row("WO_Assessment");
                    wo_assessmentGroupRow.set("WORKORDERID",woId);
                    wo_assessmentGroupRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentGroupRow);
                    Row woGroupInfoRow = new Row("WO_Group_Info");
                    woGroupInfoRow.set("ASSESSMENTID",wo_assessmentGroupRow.get("ASSESSMENTID"));
                    woGroupInfoRow.set("GROUPID",new Integer(currentVal));
                    assessmentDObj.addRow(woGroupInfoRow);       
            }
            else if(i == 0) {
                        // With no queue changes, the current QUEUEID fills one segment on the
                        // creation assessment.
                        crit = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woId ,QueryConstants.EQUAL);   
                        Iterator wo_queueItr = migratedDO.getRows("WorkOrder_Queue",crit);
                        Long queueId = null;
                        while(wo_queueItr.hasNext()){
                            Row woQueueRow = (Row) wo_queueItr.next();
                            queueId = (Long) woQueueRow.get("QUEUEID");
                        }
                        Row woGroupInfoRow = new Row("WO_Group_Info");
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woGroupInfoRow.set("GROUPID",queueId);
                        assessmentDObj.addRow(woGroupInfoRow);
            }
            
            prevVal = null; currentVal = null;
            historyId = null; operationTime = null ; executionTime = null;
            i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",QueryConstants.NOT_EQUAL);   
            Iterator stPItr = migratedDO.getRows("WorkOrderHistory",crit);
            // Status pass: the same chain built from STATUSID diffs, which also opens or ends hold
            // periods according to the status each change moves to.
            while(stPItr.hasNext()){
                Row updateWOHistoryRow = (Row) stPItr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"STATUSID",QueryConstants.EQUAL));
                Iterator statusItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(statusItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) statusItr.next();
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                   Iterator hisItr = migratedDO.getRows("WorkOrderHistory",crit);
                   while(hisItr.hasNext()){  
                       Row operationTimeRow = (Row) hisItr.next();
                       operationTime = (Long) operationTimeRow.get("OPERATIONTIME");
                   }
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,QueryConstants.EQUAL);   
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   executionTime = operationTime;
                   crit = new Criteria(Column.getColumn("WO_Status_Info","NEXTSTATUSID"), null ,QueryConstants.EQUAL);
                   Row woStatusInfoRowForUpdate = assessmentDObj.getRow("WO_Status_Info", crit);
                   if(woStatusInfoRowForUpdate != null){                  
                       Object assessmentId = woStatusInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woStatusInfoRowForUpdate.get("ENDTIME");
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,executionTime);
                       woStatusInfoRowForUpdate.set("NEXTSTATUSID",new Long(prevVal));
                       woStatusInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woStatusInfoRowForUpdate);
                   }   
                   // The row is created each time but added only for segments after the first,
                   // which sits on the creation assessment.
                   Row wo_assessmentNewRow = new Row("WO_Assessment");
                   if(isFirstStatusEntry == false) {
                        wo_assessmentNewRow.set("WORKORDERID",woId);
                        wo_assessmentNewRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentNewRow);
                   }
                   Row woStatusInfoRow = new Row("WO_Status_Info");
                   if(isFirstStatusEntry) {
                        woStatusInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        woStatusInfoRow.set("ASSESSMENTID",wo_assessmentNewRow.get("ASSESSMENTID"));
                    }
                    woStatusInfoRow.set("STATUSID",new Long(prevVal));
                    woStatusInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woStatusInfoRow);
                    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(currentVal));
                    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(currentVal));
                    // A move into a pending status that stops the clock opens technician and group
                    // holds at the change time; any other move ends the open holds at that time.
                    if(isPending && isClockStop){
                        addEntryToTechTimerStoppedPeriod(assessmentDObj,operationTime);
                        addEntryToGroupTimerStoppedPeriod(assessmentDObj,operationTime);    
                    }
                    else{
                        // Only the first open hold of each kind is ended.
                        crit = new Criteria(Column.getColumn("Hold_Period_Tech","HOLD_OFF_TIME"), null ,QueryConstants.EQUAL);
                        Row techTimerStoppedRow = assessmentDObj.getRow("Hold_Period_Tech", crit);
                        crit = new Criteria(Column.getColumn("Hold_Period_Group","HOLD_OFF_TIME"), null ,QueryConstants.EQUAL);
                        Row groupTimerStoppedRow = assessmentDObj.getRow("Hold_Period_Group", crit);
                        if(techTimerStoppedRow != null){
                            Long timerStoppedTime = (Long)techTimerStoppedRow.get("HOLD_TIME");
                            Long timeSpent = getTimeSpentInMinutes(woId,timerStoppedTime,operationTime);
                            techTimerStoppedRow.set("HOLD_OFF_TIME",operationTime);
                            techTimerStoppedRow.set("HOLD_PERIOD",timeSpent);
                            assessmentDObj.updateRow(techTimerStoppedRow);
                        }
                        if(groupTimerStoppedRow != null){
                            Long timerStoppedTime = (Long)groupTimerStoppedRow.get("HOLD_TIME");
                            Long timeSpent = getTimeSpentInMinutes(woId,timerStoppedTime,operationTime);
                            groupTimerStoppedRow.set("HOLD_OFF_TIME",operationTime);
                            groupTimerStoppedRow.set("HOLD_PERIOD",timeSpent);
                            assessmentDObj.updateRow(groupTimerStoppedRow);
                        }
                    }
                   isFirstStatusEntry = false;
                   i++;
                }
            }
            // After the last status change, the final segment gets CURRENT_VALUE as successor and
            // an open segment for that status starts at its ENDTIME.
            if(!isFirstStatusEntry && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Status_Info","NEXTSTATUSID"), null ,QueryConstants.EQUAL);
                    Row statusRow = assessmentDObj.getRow("WO_Status_Info", crit);
                    if(statusRow != null){
                        Object assessmentId = statusRow.get("ASSESSMENTID");
                        endTime = (Long) statusRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,QueryConstants.EQUAL);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        statusRow.set("NEXTSTATUSID",new Long(currentVal));
                        statusRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(statusRow);
                    }
                    Row wo_assessmentGroupRow = new Row("WO_Assessment");
                    wo_assessmentGroupRow.set("WORKORDERID",woId);
                    wo_assessmentGroupRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentGroupRow);
                    Row woStatusInfoRow = new Row("WO_Status_Info");
                    woStatusInfoRow.set("ASSESSMENTID",wo_assessmentGroupRow.get("ASSESSMENTID"));
                    woStatusInfoRow.set("STATUSID",new Long(currentVal));
                    assessmentDObj.addRow(woStatusInfoRow);       
            }
            else if(i == 0) {
                        // With no status changes, the current STATUSID fills one segment on the
                        // creation assessment.
                        crit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId ,QueryConstants.EQUAL);   
                        Iterator woStatesItr = migratedDO.getRows("WorkOrderStates",crit);
                        Long statusId = null;
                        while(woStatesItr.hasNext()){
                            Row woStatesRow = (Row) woStatesItr.next();
                            statusId = (Long) woStatesRow.get("STATUSID");
                        }
                        Row woTechInfoRow = new Row("WO_Status_Info");
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woTechInfoRow.set("STATUSID",statusId);
                        assessmentDObj.addRow(woTechInfoRow);
            }
    
            // Everything built above is persisted in one add call.
            DataAccess.add(assessmentDObj);
        }

	/**
	 * Opens a technician hold at operationTime on the first WO_Assessment row the DataObject
	 * yields with EXECUTEDTIME before operationTime; the loop stops after that row. With no such
	 * row nothing is added. The same DataObject is returned.
	 */
	private DataObject addEntryToTechTimerStoppedPeriod(DataObject dObj, Long operationTime) throws Exception {
		int i = 0;

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), operationTime, QueryConstants.LESS_THAN);
		Iterator itr = dObj.getRows("WO_Assessment", crit);

		while (itr.hasNext()) {
			if (i == 0) {
				Row assessmentRow = (Row) itr.next();
				Object assessmentId = assessmentRow.get("ASSESSMENTID");

				Row timerStoppedPeriodRow = new Row("Hold_Period_Tech");
				timerStoppedPeriodRow.set("ASSESSMENTID", assessmentId);
				timerStoppedPeriodRow.set("HOLD_TIME", operationTime);
				dObj.addRow(timerStoppedPeriodRow);
			} else {
				break;
			}
			i++;
		}
		return dObj;
	}

	/**
	 * Same as addEntryToTechTimerStoppedPeriod, but adds the open hold to Hold_Period_Group.
	 */
	private DataObject addEntryToGroupTimerStoppedPeriod(DataObject dObj, Long operationTime) throws Exception {
		int i = 0;

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), operationTime, QueryConstants.LESS_THAN);
		Iterator itr = dObj.getRows("WO_Assessment", crit);

		while (itr.hasNext()) {
			if (i == 0) {
				Row assessmentRow = (Row) itr.next();
				Object assessmentId = assessmentRow.get("ASSESSMENTID");

				Row timerStoppedPeriodRow = new Row("Hold_Period_Group");
				timerStoppedPeriodRow.set("ASSESSMENTID", assessmentId);
				timerStoppedPeriodRow.set("HOLD_TIME", operationTime);
				dObj.addRow(timerStoppedPeriodRow);
			} else {
				break;
			}
			i++;
		}
		return dObj;
	}

	/**
	 * Loads all technician segments of the work order with their holds and the technician's
	 * AaaUser FIRST_NAME, lowest ASSESSMENTID first.
	 */
	private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Tech_Info", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);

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

		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		sqi.setCriteria(crit);

		return DataAccess.get(sqi);

	}

	/**
	 * Loads all group segments of the work order with their holds and the QueueDefinition
	 * QUEUENAME, lowest ASSESSMENTID first.
	 */
	private DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);

		join = new Join("WO_Group_Info", "QueueDefinition", new String[]{"GROUPID"}, new String[]{"QUEUEID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);

		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		sqi.setCriteria(crit);

		return DataAccess.get(sqi);

	}

	/**
	 * Turns each status segment into a chart entry with name, formatted duration, minutes, start
	 * and end formatted by ServiceDeskUtil.getTimeAsString for the logged-in user, comment and
	 * color, then appends the SLA summary from getSLAObject. A null STATUSID keeps the
	 * sdp.common.unAssign text as its name.
	 */
	public ArrayList<JSONObject> getStatusObject(DataObject statusDObj, HttpServletRequest request, Long woId)
			throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

		Iterator it = statusDObj.getRows("WO_Status_Info");
		while (it.hasNext()) {
			JSONObject json = new JSONObject();

			Row woStatusInfosRow = (Row) it.next();
			Long assessId = (Long) woStatusInfosRow.get("ASSESSMENTID");
			Long statusId = (Long) woStatusInfosRow.get("STATUSID");
			Long endTime = (Long) woStatusInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woStatusInfosRow.get("TIMESPENT");
			String comments = (String) woStatusInfosRow.get("COMMENTS");

			Long timeSpentInMinutes = 0L;
			String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
			Criteria crit = null;
			String color = "#478c2f";// default color

			if (timeSpent != null) {
				timeSpentInMinutes = (long) timeSpent;
			}

			// A segment without ENDTIME is measured from its start to now instead of using the
			// stored TIMESPENT.
			if (endTime == null) // if last status
			{
				// get status end time + calculate time spent from status start
				// time to now

				endTime = System.currentTimeMillis();

				crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
				Row wo_assessmentRow = statusDObj.getRow("WO_Assessment", crit);
				Long exeDate = (Long) wo_assessmentRow.get("EXECUTEDTIME");

				timeSpentInMinutes = getTimeSpentInMinutes(woId, exeDate, endTime);
			}

			String statusEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");

			if (statusId != null) {

				crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
				Row statusRow = statusDObj.getRow("StatusDefinition", crit);

				statusName = (String) statusRow.get("STATUSNAME");
				String statusColor = (String) statusRow.get("STATUSCOLOR");
				boolean isPending = (boolean) statusRow.get("ISPENDING");
				boolean statusStopClock = (boolean) statusRow.get("STATUSSTOPCLOCK");

				// A configured STATUSCOLOR wins; otherwise the color follows the pending and
				// stop-clock flags, and a non-pending status without stop clock keeps the default.
				if (statusColor != null && !statusColor.trim().equals("")) {
					color = statusColor;
				} else {
					if (isPending) {
						if (statusStopClock) {
							color = "#f3ba4a";// orange
						} else {
							color = "#246db8";// blue
						}
					} else {
						if (statusStopClock) {
							color = "#a0bf62";// green
						}
					}

				}

			}

			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			Row woAssessRow = statusDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String statusStartTime = "";

			if (executionTime != null) {
				statusStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}

			String timePeriod = getFormattedTimeSpent(timeSpentInMinutes, request);

			json.put("name", statusName);
			json.put("time", timePeriod);
			json.put("comments", comments);
			json.put("timeInMinutes", timeSpentInMinutes);
			json.put("sTime", statusStartTime);
			json.put("eTime", statusEndTime);
			json.put("color", color);

			jsonList.add(json);
		}

		return getSLAObject(jsonList, statusDObj, request, woId);

	}

	/**
	 * Builds one chart entry per technician segment plus a final object whose SRep key holds the
	 * total time of segments that have a technician. Colors alternate with the position of the
	 * entry.
	 */
	public ArrayList<JSONObject> getTechObject(DataObject techDObj, HttpServletRequest request) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		long totalTimeSpentByAllTechs = 0L;
		int noOfTech = 0;
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");

		Iterator it = techDObj.getRows("WO_Tech_Info");

		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woTechInfosRow = (Row) it.next();

			Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
			Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
			Long endTime = (Long) woTechInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
			Long timeSpentInMinutes = 0L;
			String userName = "";
			Criteria crit;

			userName = unassigned;

			crit = crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String techStartTime = "";

			if (executionTime != null) {
				techStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}

			long longTimeSpent = 0L;

			// Closed segments use their stored TIMESPENT; a missing value counts as 0.
			if (timeSpent != null) {
				longTimeSpent = timeSpentInMinutes = (long) timeSpent;
			}

			if (endTime == null) // still open: count up to now, minus hold periods
			{
				endTime = System.currentTimeMillis();
				Long woId = (Long) woAssessRow.get("WORKORDERID");
				timeSpentInMinutes = getTimeSpentInMinutes(woId, executionTime, endTime);

				long totalHoldPeriod = 0L;
				crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
				Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
				while (itr.hasNext()) {
					Row holdPeriodRow = (Row) itr.next();
					Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
					Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
					if (holdOffTime == null) {
						holdOffTime = endTime;
					}
					totalHoldPeriod = totalHoldPeriod + getTimeSpentInMinutes(woId, holdTime, holdOffTime);
				}

				// Open segments run to now minus all of their holds, a running hold counted up to
				// now. Example: 100 minutes since the start and holds of 25 and 15 give 60.
				timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;

				longTimeSpent = timeSpentInMinutes;

			}

			// Only segments with a technician add to the total, so unassigned time is listed but
			// not summed.
			if (techId != null) {
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, QueryConstants.EQUAL);
				Row aaaUserRow = techDObj.getRow("AaaUser", crit);
				userName = (String) aaaUserRow.get("FIRST_NAME");

				totalTimeSpentByAllTechs = totalTimeSpentByAllTechs + longTimeSpent;
			}

			String techEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, ""); // switching
																						// to
																						// user
																						// preferred
																						// time
																						// zone.

			String timePeriod = getFormattedTimeSpent(longTimeSpent, request);

			String color = "#7a7a7a";
			if (noOfTech % 2 != 0) {
				color = "#a3a3a3";
			}

			json.put("name", userName);
			json.put("time", timePeriod);
			json.put("timeInMinutes", timeSpentInMinutes);
			json.put("sTime", techStartTime);
			json.put("eTime", techEndTime);
			json.put("color", color);

			jsonList.add(json);
			noOfTech++;
		}

		String totalTimePeriodByAllTechs = getFormattedTimeSpent(totalTimeSpentByAllTechs, request);

		JSONObject json = new JSONObject();

		// A single unassigned segment shows a hyphen instead of a total.
		if (noOfTech == 1 && jsonList.get(0).get("name").equals(unassigned)) {
			json.put("SRep", "-");
		} else {
			json.put("SRep", totalTimePeriodByAllTechs);
		}

		jsonList.add(json);

		return jsonList;
	}

	/**
	 * Group counterpart of getTechObject: one chart entry per group segment with names from
	 * QueueDefinition, open segments measured to now minus their holds, and a final object whose
	 * Group key holds the total for segments with a group.
	 */
	public ArrayList<JSONObject> getGroupObject(DataObject groupDObj, HttpServletRequest request) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();

		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		long totalTimeSpentByAllGroups = 0L;
		int noOfGroup = 0;
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");

		Iterator it = groupDObj.getRows("WO_Group_Info");

		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woGroupInfosRow = (Row) it.next();

			Long assessId = (Long) woGroupInfosRow.get("ASSESSMENTID");
			Long groupId = (Long) woGroupInfosRow.get("GROUPID");
			Long endTime = (Long) woGroupInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woGroupInfosRow.get("TIMESPENT");
			Long timeSpentInMinutes = 0L;
			String groupName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
			Criteria crit = null;

			long longTimeSpent = 0L;

			if (timeSpent != null) {
				longTimeSpent = timeSpentInMinutes = (long) timeSpent;
			}

			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			Row woAssessRow = groupDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String groupStartTime = "";

			if (executionTime != null) {
				groupStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}

			if (endTime == null) // still open: count up to now, minus hold periods
			{
				endTime = System.currentTimeMillis();
				Long woId = (Long) woAssessRow.get("WORKORDERID");
				timeSpentInMinutes = getTimeSpentInMinutes(woId, executionTime, endTime);

				long totalHoldPeriod = 0L;
				crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
				Iterator itr = groupDObj.getRows("Hold_Period_Group", crit);
				while (itr.hasNext()) {
					Row holdPeriodRow = (Row) itr.next();
					Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
					Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
					if (holdOffTime == null) {
						holdOffTime = endTime;
					}
					totalHoldPeriod = totalHoldPeriod + getTimeSpentInMinutes(woId, holdTime, holdOffTime);
				}

				timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;

				longTimeSpent = timeSpentInMinutes;

			}

			// Only segments with a group add to the total, so unassigned time is listed but not
			// summed.
			if (groupId != null) {
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
				Row queDefRow = groupDObj.getRow("QueueDefinition", crit);
				groupName = (String) queDefRow.get("QUEUENAME");

				totalTimeSpentByAllGroups = totalTimeSpentByAllGroups + longTimeSpent;
			}

			String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, ""); // switching
																						// to
																						// user
																						// preferred
																						// time
																						// zone.

			String timePeriod = getFormattedTimeSpent(longTimeSpent, request);

			String color = "#7a7a7a";
			if (noOfGroup % 2 != 0) {
				color = "#a3a3a3";
			}

			json.put("name", groupName);
			json.put("time", timePeriod);
			json.put("timeInMinutes", timeSpentInMinutes);
			json.put("sTime", groupStartTime);
			json.put("eTime", groupEndTime);
			json.put("color", color);

			jsonList.add(json);
			noOfGroup++;
		}

		String totalTimePeriodByAllGroups = getFormattedTimeSpent(totalTimeSpentByAllGroups, request);

		JSONObject json = new JSONObject();

		// A single unassigned segment shows a hyphen instead of a total.
		if (noOfGroup == 1 && jsonList.get(0).get("name").equals(unassigned)) {
			json.put("Group", "-");
		} else {
			json.put("Group", totalTimePeriodByAllGroups);
		}

		jsonList.add(json);

		return jsonList;
	}
       
       /**
        * Appends one object with the resolution and first-response SLA lengths, their overdue
        * amounts and closed-status details. Overdue is the minutes from creation to resolution, or
        * to response for first response, minus the SLA minutes; without that time it runs to
        * completion, or to now when COMPLETEDTIME is unset. Only positive overdue amounts are
        * filled in.
        */
       public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList,DataObject slaDObj,HttpServletRequest request,Long woId)throws Exception{
    	   JSONObject json = new JSONObject();
		   Long createdTime = null,respondedTime=null,resolvedTime=null,dueByTime=null,frDueByTime=null;
		   // Defaults to now, so the overdue time of an unfinished work order keeps growing until
		   // it completes.
		   Long closedTime = System.currentTimeMillis();
		   boolean isFRViolated =false,isSLAViolated = false;
		   Long closeStatusId = null;
		   Row woRow = slaDObj.getRow("WorkOrder");
		   if(woRow!=null){
			   createdTime = (Long) woRow.get("CREATEDTIME");
			   respondedTime = (Long) woRow.get("RESPONDEDTIME");
			   resolvedTime = (Long) woRow.get("RESOLVEDTIME");
			   dueByTime = (Long) woRow.get("DUEBYTIME");
			   frDueByTime = (Long) woRow.get("FR_DUETIME");
				Long completedTime = (Long) woRow.get("COMPLETEDTIME");
				if (completedTime != null && completedTime > 0) {
					closedTime = completedTime;
				}
		   }
		   Row wosRow = slaDObj.getRow("WorkOrderStates");
		   if(wosRow!=null){
			   isFRViolated = (Boolean) wosRow.get("IS_FR_OVERDUE");
			   isSLAViolated = (Boolean) wosRow.get("ISOVERDUE");
			   closeStatusId = (Long) wosRow.get("STATUSID");
		   }
		   String isClosedOrResolved = "";
		   if (SDUtil.getStatusInternalName(closeStatusId, "").equals("Closed")) {
			    isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");
			   
		   }
		   String slaPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		   String frSlaPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		   String slaOverDuePeriod = ""; 
		   String frSlaOverDuePeriod = ""; 
		   // SLA figures are computed only when a due time is set and is not -1; otherwise both
		   // SLA texts keep the sdp.admin.slaorder.nosla text.
		   if((frDueByTime!=null  && frDueByTime != -1) || (dueByTime!=null && dueByTime!=-1)){
    		   Row slaDefRow = slaDObj.getRow("SLADefinition");
    		   Long slaTime = 0L,frSlaTime=0L;
    		   // Without a SLADefinition row both SLA lengths stay 0, so any overdue amount equals
    		   // the whole elapsed time.
    		   if(slaDefRow!=null){
    			   Long slaDays = (Long)slaDefRow.get("DUEBYDAYS");
    			   Long slaHours = (Long)slaDefRow.get("DUEBYHOURS");
    			   Long slaMin = (Long)slaDefRow.get("DUEBYMINUTES");
    			   Long frSlaDays = (Long)slaDefRow.get("FR_DUEBYDAYS");
    			   Long frSlaHours = (Long)slaDefRow.get("FR_DUEBYHOURS");
    			   Long frSlaMin = (Long)slaDefRow.get("FR_DUEBYMINUTES");
    			   slaTime = getSLATimeForAssessment(slaDays,slaHours,slaMin);
    			   if(slaTime>0)
    			   slaPeriod = getFormattedTimeSpent(slaTime,request);
    			   frSlaTime = getSLATimeForAssessment(frSlaDays,frSlaHours,frSlaMin);
    			   if(frSlaTime>0)
        			   frSlaPeriod =  getFormattedTimeSpent(frSlaTime,request);
    		   }
    		   if(isFRViolated){
    			   Long overDueTime = null;
    			   // Example: a first-response SLA of 60 minutes and 90 minutes from creation to
    			   // response give 30 minutes overdue.
    			   if(respondedTime!=null && respondedTime>0)
    			   	  overDueTime = getTimeSpentInMinutes(woId,createdTime,respondedTime)-frSlaTime;
    			   else
    				   overDueTime = getTimeSpentInMinutes(woId,createdTime,closedTime)-frSlaTime;
    			   if(overDueTime>0)
    			   frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime,request);
    		   }
    		   if(isSLAViolated){
    			   Long overDueTime = null;
    			   if(resolvedTime!=null && resolvedTime>0)
    				  overDueTime = getTimeSpentInMinutes(woId,createdTime,resolvedTime)-slaTime;
    			   else
    				  overDueTime = getTimeSpentInMinutes(woId,createdTime,closedTime)-slaTime;
    			   if(overDueTime>0)
    			   slaOverDuePeriod = getFormattedTimeSpent(overDueTime,request);
    		   }
    	   }
		   json.put("SLA",slaPeriod);
		   json.put("Overdue",slaOverDuePeriod);
		   json.put("FR_SLA",frSlaPeriod);
		   json.put("FR_Overdue",frSlaOverDuePeriod);
		   // Closed-status color and name are added only when isClosedOrResolved was filled in
		   // above, which happens when the status is Closed.
		   if (!isClosedOrResolved.equals("")) {
			   DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			   Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL);
			   Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);

			   String statusColor = (String) statusRow.get("STATUSCOLOR");
			   String statusName = (String) statusRow.get("STATUSNAME");
			   json.put("closedColor", statusColor);
			   json.put("closedName", statusName);
		   }
		   json.put("isClosed", isClosedOrResolved);
		   jsonArrayList.add(json);
		   return jsonArrayList;
       }
       
       /**
        * Formats minutes as hours and minutes with bundle labels. Example: 125 gives 2 with the
        * plural hour label and 5 with the minutes label; 60 gives 1 with the singular hour label;
        * 1 uses the sdp.request.assessment.minute pattern. Zero, null or negative input yields the
        * sdp.request.assessment.less.unit text, since both parts are then below 1.
        */
       private String getFormattedTimeSpent (Long time,HttpServletRequest request) throws Exception {
           long longTime = 0;
           if(time != null) {
               longTime = time;
           }
           long hrs = longTime / 60;
           long mins = longTime % 60;
           StringBuilder sb = new StringBuilder();
           if(hrs == 1) {
        	   sb.append(hrs);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.requests.requestcost.addnewhour").toLowerCase());
               sb.append(" ");
           }
           else if(hrs > 1) {
        	   sb.append(hrs);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
               sb.append(" ");
           }
           if(mins > 1) {
        	   sb.append(mins);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.admin.sla.addsla.minutes").toLowerCase());
           } 
           else if(mins == 1) {
               sb.append(" ");
               sb.append(MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.request.assessment.minute"), mins));
           }
           if("".equals(sb.toString())) {
        	   sb.append(rUtil.getResourceBundle(request).getString("sdp.request.assessment.less.unit"));
           }
           return sb.toString();
       }
       
       /**
        * Builds the full assessment payload for one work order, returning null for users of type
        * Requester. With status segments present, otherInfo collects the summary objects that end
        * the status, technician and group lists, the three chart arrays leave those summaries out,
        * and techSumation and groupSumation hold totals per name. Without status segments
        * otherInfo is an empty string.
        */
       public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception  {
    	   if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester"))
    		   return null;
    	   // The woID parameter must parse as a long, because it is converted with new Long below.
    	   String woId = request.getParameter("woID");
    	   JSONObject json = new JSONObject();
           ArrayList<JSONObject> statusList = getRowForStatusAssessment(new Long(woId),request);
           if(statusList.size()>0){
	           DataObject techDoj = getTechAssessmentDataObject(new Long(woId));
	           ArrayList<JSONObject> techList = getTechObject(techDoj,request);
	           DataObject groupDoj = getGroupAssessmentDataObject(new Long(woId));
	           ArrayList<JSONObject> groupList = getGroupObject(groupDoj,request);
	           JSONObject otherInfoJsonObj = new JSONObject();
	           // The last element of each list is the summary object appended by getSLAObject,
	           // getTechObject or getGroupObject.
	           JSONObject tmpObj = statusList.get(statusList.size()-1);
	           otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
	           otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
	           otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
	           otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
			   otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
			   if(!tmpObj.isNull("closedColor")){
				   otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
				   otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
			   }
	           tmpObj = techList.get(techList.size()-1);
	           otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));
	           tmpObj = groupList.get(groupList.size()-1);
	           otherInfoJsonObj.put("Group", tmpObj.get("Group"));
	           json.put( "otherInfo",otherInfoJsonObj);
	           String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
	           json.put("GroupChartInfo",getChartInfoJsonArr(label, groupList,request) );
	           label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
	           json.put("TechChartInfo",getChartInfoJsonArr(label, techList,request) );
	           label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
	           json.put("StatusChartInfo",getChartInfoJsonArr(label, statusList,request) );
	           HashMap<String, ArrayList<HashMap<String,String>>> map = getTechIndividualMap(techDoj,request);
	           JSONArray summationJSONArray = getSummationArray(map,request);
	           json.put("techSumation", summationJSONArray);
	           map = getGroupIndividualMap(groupDoj,request);
	           summationJSONArray = getSummationArray(map,request);
	           json.put("groupSumation", summationJSONArray);
           }
           else{
        	   json.put( "otherInfo","");
           }
           return  json;
       }

	/**
	 * Copies every entry but the last, which is the summary object, into chart data sets; realTime
	 * carries the formatted text and time carries the minutes. Entries named with the
	 * sdp.common.unAssign text get a fixed color, and entries without comments get an empty
	 * comment.
	 */
	private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list,HttpServletRequest request) throws Exception {
		JSONArray dataSetArr = new JSONArray();
		int size =list.size();
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
		for(int i=0;i<size-1;i++){
			JSONObject jsonObj = list.get(i);
			JSONObject dataSetObj = new JSONObject();
			String name = (String)jsonObj.get("name");
			String color = (String)jsonObj.get("color");
			String comment = "";
			if(jsonObj.has("comments"))
				 comment = (String)jsonObj.get("comments");
			Long timeSpentInMinutes = (Long)jsonObj.get("timeInMinutes");
			if(name.equals(unassigned)){
				color = "#FFFFFF";
			}
			dataSetObj.put("name", name);
			dataSetObj.put("sTime", jsonObj.get("sTime"));
			dataSetObj.put("eTime", jsonObj.get("eTime"));
			dataSetObj.put("realTime", jsonObj.get("time"));
			dataSetObj.put("time", timeSpentInMinutes);
			dataSetObj.put("color", color);
			dataSetObj.put("label", label);
			dataSetObj.put("comments", comment);
			dataSetArr.put(dataSetObj);
		}
		return dataSetArr;
	}
     
     /**
      * Groups segments by queue name in first-seen order, one start, end and minutes entry per
      * segment, so a group assigned twice gets two entries. Open segments run to one current time
      * taken at entry, minus their holds. An exception is logged and the map built so far is
      * returned.
      */
     private LinkedHashMap<String, ArrayList<HashMap<String,String>>> getGroupIndividualMap(DataObject groupDoj,HttpServletRequest request) {
 		 LinkedHashMap<String, ArrayList<HashMap<String,String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String,String>>>();
 		 Long currentTime = System.currentTimeMillis();
 		 try {
			Iterator<?> it = groupDoj.getRows("WO_Group_Info");
			while(it.hasNext()){
				Row wo_Group_InfoRow = (Row)it.next();
				Long groupId = (Long)wo_Group_InfoRow.get("GROUPID");
				Long timeSpent = (Long)wo_Group_InfoRow.get("TIMESPENT");
				Long endTime = (Long)wo_Group_InfoRow.get("ENDTIME");
				Long assessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
				Long startTime = (Long)groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long)groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
				HashMap<String,String> keyMap = new HashMap<String,String>();
				keyMap.put("sTime", startTime.toString());
				// Open segment: the end shown is now and the minutes run to now minus every hold
				// of the assessment, a running hold counted to now.
				if(endTime == null){
					endTime = currentTime;
					long totalTimeSpent = getTimeSpentInMinutes(woId,startTime,currentTime);
					long totalHoldPeriod = 0;
					crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
					Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
					while(itr.hasNext()){
						Row holdPeriodRow = (Row)itr.next();
						Long holdTime =  (Long)holdPeriodRow.get("HOLD_TIME");
						Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
						if(holdOffTime == null) holdOffTime= currentTime;
						totalHoldPeriod += getTimeSpentInMinutes(woId,holdTime,holdOffTime);
					}
					timeSpent = totalTimeSpent - totalHoldPeriod;
				}
				keyMap.put("eTime", endTime.toString());
				// A closed segment with no stored TIMESPENT counts as 0.
				if(timeSpent == null){
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
				String groupName = (String)groupDoj.getValue("QueueDefinition", "QUEUENAME", crit);
				// Segments with no queue name are listed under the sdp.common.unAssign text, so
				// they all merge under one key.
				if(groupName == null){
					groupName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				}
				if(map.containsKey(groupName)){
					ArrayList<HashMap<String,String>> processList = map.get(groupName);
					processList.add(keyMap);
					map.put(groupName, processList);
				}
				else{
					map.put(groupName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while geting group map  "+e);
		}
		 return map;
	}

     
     /**
      * Technician counterpart of getGroupIndividualMap, keyed by AaaUser FIRST_NAME in first-seen
      * order; two technicians with the same first name share one key.
      */
     private LinkedHashMap<String, ArrayList<HashMap<String,String>>> getTechIndividualMap(DataObject techDoj,HttpServletRequest request) {
		 LinkedHashMap<String, ArrayList<HashMap<String,String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String,String>>>();
		 Long currentTime = System.currentTimeMillis();
		 try {
			Iterator<?> it = techDoj.getRows("WO_Tech_Info");
			while(it.hasNext()){
				Row wo_Tech_InfoRow = (Row)it.next();
				Long techId = (Long)wo_Tech_InfoRow.get("TECHNICIANID");
				Long timeSpent = (Long)wo_Tech_InfoRow.get("TIMESPENT");
				Long endTime = (Long)wo_Tech_InfoRow.get("ENDTIME");
				Long assessmentId = (Long)wo_Tech_InfoRow.get("ASSESSMENTID");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
				Long startTime = (Long)techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long)techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
				HashMap<String,String> keyMap = new HashMap<String,String>();
				keyMap.put("sTime", startTime.toString());
				if(endTime == null){
					endTime = currentTime;
					long totalTimeSpent = getTimeSpentInMinutes(woId,startTime,currentTime);
					long totalHoldPeriod = 0;
					crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
					Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
					while(itr.hasNext()){
						Row holdPeriodRow = (Row)itr.next();
						Long holdTime =  (Long)holdPeriodRow.get("HOLD_TIME");
						Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
						if(holdOffTime == null) holdOffTime= currentTime;
						totalHoldPeriod += getTimeSpentInMinutes(woId,holdTime,holdOffTime);
					}
					timeSpent = totalTimeSpent - totalHoldPeriod;
				}
				keyMap.put("eTime", endTime.toString());
				if(timeSpent == null){
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, QueryConstants.EQUAL);
				String techName = (String)techDoj.getValue("AaaUser", "FIRST_NAME", crit);
				String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				// Segments with no technician name are listed under the sdp.common.unAssign text,
				// merging them under one key.
				if(techName == null){
					techName = unAssigned;
				}
				if(map.containsKey(techName)){
					ArrayList<HashMap<String,String>> processList = map.get(techName);
					processList.add(keyMap);
					map.put(techName, processList);
				}
				else{
					map.put(techName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while geting tech map  "+e);
		}
		 return map;
	}


	/**
	 * Produces, per name, the sum of summationTime and a list of each segment's start, end and
	 * formatted period. Times are formatted for ServiceDeskUtil.getUserId rather than the
	 * request's user. An exception is logged and the entries built so far are returned.
	 */
	private JSONArray getSummationArray(HashMap<String, ArrayList<HashMap<String,String>>> map,HttpServletRequest request) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray jsonArr = new JSONArray();
		Iterator<?> it = map.entrySet().iterator();
		try {
			while(it.hasNext()){
				Map.Entry mapRow = (Map.Entry)it.next();
				String name = (String)mapRow.getKey();
				ArrayList<HashMap<String,String>> list = (ArrayList)mapRow.getValue();
				JSONArray localJsonArr = new JSONArray();
				JSONObject jsonObj = new JSONObject();
	    		// Names that contain the sdp.common.unAssign text are shown as exactly that text.
	    		if(name.indexOf(rUtil.getResourceBundle(request).getString("sdp.common.unAssign"))>-1){
	    			name = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
	    		}
				jsonObj.put("name", name);
				long totalTime = 0;
				for(int i=0;i<list.size();i++){
					HashMap<String,String> localMap = list.get(i);
					String timSpent = localMap.get("timespent");
					String startTime = localMap.get("sTime");
					String endTime = localMap.get("eTime");
					String summationTime = localMap.get("summationTime");
					totalTime = totalTime + new Long(summationTime);
					String groupStartTime = ServiceDeskUtil.getTimeAsString(userId,new Long(startTime),"");
					String groupEndTime = ServiceDeskUtil.getTimeAsString(userId,new Long(endTime),"");
					JSONObject detailsJsonObj = new JSONObject();
					detailsJsonObj.put("sTime", groupStartTime);
					detailsJsonObj.put("eTime", groupEndTime);
					String timePeriod = getFormattedTimeSpent(new Long(timSpent),request);
					detailsJsonObj.put("period", timePeriod);
					localJsonArr.put(detailsJsonObj);
				}
				jsonObj.put("detailsinfo", localJsonArr);
				String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime),request);
				jsonObj.put("time", totalTimePeriod);
				jsonArr.put(jsonObj);
			}	
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while sheping to map  "+e);
		}
		return jsonArr;
	}

	/**
	 * Returns the pending flag of the status in the last WO_Status_Info row the iterator yields
	 * for the work order; with no rows the lookup is made with a null id.
	 */
	private boolean getStatusInfoDataObject(Long woId) throws Exception {
		Long statusId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.INNER_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		DataObject woStatusInfoObj = DataAccess.get(sql);
		Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
		while(itr.hasNext()) {
			Row woStatusInfoRow = (Row) itr.next();
			statusId = (Long) woStatusInfoRow.get("STATUSID");
		}
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if(!isPending) {
			return false;
		}
		return true;
	}
	
	/**
	 * When the last stored status is pending and the first group segment of the result has a
	 * group, ends its holds, closes it with NEXTGROUPID null and opens a segment without a group
	 * through addGroupInfo. If the current status is pending and stops the clock, that new segment
	 * starts on hold. Nothing happens without assessment rows.
	 */
	public void updateGroupInfoAssessment(Long woId) throws Exception {
		boolean isStatusUpdated = false;
		DataObject assessDO = getDataObjectToUpdate(woId);
		if(assessDO != null && assessDO.containsTable("WO_Assessment")) {
			boolean isClosedOrResolved = getStatusInfoDataObject(woId);
			if(isClosedOrResolved) {
				Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
				if(woGroupInfoRow != null) {
					Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
					Long endTime = System.currentTimeMillis();
					HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
					assessmentMap.put("WOId", woId);
					assessmentMap.put("GroupId", null);
					assessmentMap.put("WOId", woId);
					String prevGroupIdStr = null;
					if(prevValue != null) {
						prevGroupIdStr = prevValue.toString();
					}
					// Compares the new group, null, with the stored one, so any stored group
					// counts as a change.
					boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
					if(!isNewNOldIdSame) {
						long totalHoldPeriod = 0;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
						while(itr.hasNext()) {
							Row grpHoldRow = (Row) itr.next();
							Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
							Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
							if(holdOffTime == null) {
								Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
								holdPeriod = getTimeSpentInMinutes(woId, holdTime, endTime);
								grpHoldRow.set("HOLD_OFF_TIME", endTime);
								grpHoldRow.set("HOLD_PERIOD", holdPeriod);
								assessDO.updateRow(grpHoldRow);
							}
							totalHoldPeriod += holdPeriod;
						}
						Row wo_AssessRow = assessDO.getRow("WO_Assessment");
						Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
						// Example: a span of 50 minutes with 10 minutes of holds gives TIMESPENT
						// 40.
						Long timeSpent = getTimeSpentInMinutes(woId, actualStartTime, endTime) - totalHoldPeriod;
						woGroupInfoRow.set("NEXTGROUPID", null);
						woGroupInfoRow.set("ENDTIME", endTime);
						woGroupInfoRow.set("TIMESPENT", timeSpent);
						assessDO.updateRow(woGroupInfoRow);
						ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
						
						
						Long assessId = addGroupInfo(assessmentMap);
						
						// The WorkOrderStates row comes from the left join in
						// getDataObjectToUpdate.
						Row woStatesRow = assessDO.getRow("WorkOrderStates");
						Long statusId = (Long) woStatesRow.get("STATUSID");
						boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
						boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
						if(isTimerNotStoped && isPending) {
							Row holdGroupRow = new Row("Hold_Period_Group");
							DataObject holdPeriodDO = DataAccess.constructDataObject();
							holdGroupRow.set("ASSESSMENTID", assessId);
							holdGroupRow.set("HOLD_TIME", endTime);
							holdPeriodDO.addRow(holdGroupRow);
							DataAccess.add(holdPeriodDO);
						}
					}
					else {
						if(isStatusUpdated) {
							assessDO = checkNUpdateStoppedGroupPeriod(assessDO, assessmentMap);
							ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Ends the first group hold still open at the current time with its minutes; the DataObject is
	 * changed in place and returned for the caller to persist.
	 */
	private DataObject checkNUpdateStoppedGroupPeriod(DataObject assessDO, Map<String, Object> assessmentMap) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, QueryConstants.EQUAL);
		Row holdGroupRow = assessDO.getRow("Hold_Period_Group", crit);
		if(holdGroupRow != null) {
			Long woId = (Long) assessmentMap.get("WOId");
			Long endTime = System.currentTimeMillis();
			Long timerStopStartTime = (Long) holdGroupRow.get("HOLD_TIME");
			Long holdPeriod = getTimeSpentInMinutes(woId, timerStopStartTime, endTime);
			holdGroupRow.set("HOLD_OFF_TIME", endTime);
			holdGroupRow.set("HOLD_PERIOD", holdPeriod);
			assessDO.updateRow(holdGroupRow);
		}
		
		return assessDO;
	}
	
	/**
	 * Loads group segments with their holds and the current WorkOrderStates row, sorted by
	 * ASSESSMENTID descending.
	 */
	private DataObject getDataObjectToUpdate(Long woId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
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
    	sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"),false));
		return DataAccess.get(sql);
	}
	
	/**
	 * Returns null when fewer than two status rows have an ENDTIME.
	 */
	private Long getLastClosedTime(Long woId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"}, new String[] {"ASSESSMENTID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WO_Status_Info", "ENDTIME"), null, QueryConstants.NOT_EQUAL));
		
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		DataObject assessDO = DataAccess.get(sql);
		int i = 0;
		Iterator<?> it = assessDO.getRows("WO_Status_Info");
		Long closedTime = null;
		// Rows are sorted newest first; the second row holds the previous end time
		while(it.hasNext()) {
			Row statusRow = (Row) it.next();
			if(i==1) {
				return (Long) statusRow.get("ENDTIME");
			}
			i++;
		}
		return closedTime;
	}


	/**
	 * Converts an SLA given in days, hours and minutes to minutes; all three must be non-null
	 * because they are unboxed. Example: 1 day, 2 hours and 30 minutes give 1440 + 120 + 30 =
	 * 1590.
	 */
	private Long getSLATimeForAssessment(Long slaDays, Long slaHours, Long slaMin) {

		return slaDays*24*60+slaHours*60+slaMin;
	}
	
	/**
	 * For a pending status returns its stop-clock flag; for a non-pending status returns false
	 * only for the status whose INTERNALNAME is Closed, and true otherwise.
	 * getRequiredDataAsHashMap stores this as the timer flags that set Closed apart from other
	 * non-pending statuses.
	 */
	private boolean isCompletedStatus(Long statusId) throws Exception {
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		boolean isClosedStatus = false;
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if(isPending){
			return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		}		
		else{
			// If no status definition has the INTERNALNAME Closed, every non-pending status
			// returns true.
			Row row = statusDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.EQUAL));
			if(row != null){
				Long closedId = (Long) row.get("STATUSID");
				if(closedId.equals(statusId)){
					isClosedStatus = true;
					}
			}
			if(!isClosedStatus) {
				return true;
			}
			else{
				return false;
			}
		}
	}
}
