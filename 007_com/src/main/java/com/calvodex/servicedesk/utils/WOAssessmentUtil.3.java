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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work order assessment helper. Closes out technician and group assessments,
 * records hold periods and SLA time, and creates new assessment entries for
 * status, technician and group changes.
 */
public class WOAssessmentUtil 
{
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
	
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
		Long woId = (Long) assessProp.get("WOId");
		Long slaId=(Long) assessProp.get("slaId");
		Long oldSLAId=(Long) assessProp.get("oldSLAId");
		Long siteId=(Long) assessProp.get("siteId");
		Long groupId=(Long) assessProp.get("CurrentGroupId");
		// Captured once so every hold, SLA and assessment row closed below gets the same end time,
		// and the stored periods line up with each other.
		Long currentTime = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
		Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(slaJoin);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		// Null NEXTTECHNICIANID and ENDTIME select only the technician entry that is still open.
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
			// Only the first matching WO_Tech_Info row is closed. If no open entry exists, nothing
			// is updated.
			Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
			Long assessmentId = null;
			if (woTechInfoRow != null) {
				try {
					assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
				} catch (Exception exp) {
					logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
				}
				long totalHoldPeriod = 0;
				Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
				while (itrHold.hasNext()) {
					Row techHoldRow = (Row) itrHold.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					// An open hold is closed here so its period counts toward totalHoldPeriod. A
					// closed hold must already carry HOLD_PERIOD, since it is unboxed into the
					// sum.
					if (holdOffTime == null) {
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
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
				// SLA rows are limited to the assessment id of the first WO_Assessment row, so
				// they belong to the entry being closed.
				Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
				Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
				// When SLA segments exist, TIMESPENT is the sum of the segments, and
				// totalHoldPeriod is not subtracted. Otherwise the elapsed time since EXECUTEDTIME
				// is used instead.
				if(slaRows.hasNext())
				{
					while(slaRows.hasNext())
					{
						Row slaRow= slaRows.next();
						Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
						// A null TIMESPENT marks the segment that is still running. It is closed
						// at currentTime, while segments that are already closed keep their stored
						// value.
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
					// Used only when the assessment has no SLA segments. The result is the span
					// since the assessment started minus the closed hold periods. For example, if
					// getTimeSpent gives 3,600,000 ms and the holds total 600,000 ms, TIMESPENT
					// becomes 3,000,000.
					timeSpent = getTimeSpent(woId, startTime, currentTime,oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId)- totalHoldPeriod;	  
				}   				
				woTechInfoRow.set("ENDTIME", currentTime);
				woTechInfoRow.set("TIMESPENT", timeSpent);
				assessDO.updateRow(woTechInfoRow);
				logger.log(Level.FINE, "setTechAsFinished : assessDO - {0}", new Object[]{assessDO});
				// All in-memory row updates reach the store in this single call, so it must stay
				// after every updateRow above.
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
		// Null NEXTGROUPID and ENDTIME select only the group entry that is still open.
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
				// The group id for the time calculation is read from the open group row, not from
				// the passed map.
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
					timeSpent = getTimeSpent(woId, startTime, currentTime,oldSLAId==null?-1:oldSLAId,siteId==null?-1:siteId,groupId==null?-1:groupId)- totalHoldPeriod;	  
				}   				
				woGroupInfoRow.set("ENDTIME", currentTime);
				woGroupInfoRow.set("TIMESPENT", timeSpent);
				assessDO.updateRow(woGroupInfoRow);
				logger.log(Level.FINE, "setGroupAsFinished : assessDO - {0}", new Object[]{assessDO});
				// All in-memory row updates reach the store in this single call, so it must stay
				// after every updateRow above.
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
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long statusId = (Long) map.get("StatusId");
		DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();

		// The parent row is added first so that the child rows can copy its ASSESSMENTID. All rows
		// are then stored together in one add call.
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", currentTime);
		assessDO.addRow(woAssessRow);

		// Without a status id, the rows built so far are discarded and nothing is stored.
		if (statusId != null) {
			Row woStatusInfoRow = new Row("WO_Status_Info");
			woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woStatusInfoRow.set("STATUSID", statusId);
			assessDO.addRow(woStatusInfoRow);
			
			// Unlike technician and group entries, the status SLA entry starts without a
			// stop-clock check.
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
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long techId = (Long) map.get("TechId");
		Long statusId = (Long) map.get("StatusId");
		// If the caller gives no status, the work order's current status from WorkOrderStates
		// decides whether the SLA clock starts.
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
		// A status that stops the clock leaves the entry without an SLA segment. Closing it later
		// then falls back to elapsed time minus holds.
		if (!HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
		{
			Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
			woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woSLATechInfoRow.set("STARTTIME", currentTime);
			assessDO.addRow(woSLATechInfoRow);
		}
		logger.log(Level.FINE, "addTechInfo : assessDO - {0}", new Object[]{assessDO});
		// The id is read from the data object returned by add, which holds the stored rows.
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
		if (currentTime == null) {
			currentTime = System.currentTimeMillis();
		}
		Long woId = (Long) map.get("WOId");
		Long groupId = (Long) map.get("GroupId");
		Long statusId = (Long) map.get("StatusId");
		// If the caller gives no status, the work order's current status from WorkOrderStates
		// decides whether the SLA clock starts.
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
		// A status that stops the clock leaves the entry without an SLA segment. Closing it later
		// then falls back to elapsed time minus holds.
		if (!HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
		{
			Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
			woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
			woSLAGroupInfoRow.set("STARTTIME", currentTime);
			assessDO.addRow(woSLAGroupInfoRow);
		}
		logger.log(Level.FINE, "addGroupInfo : assessDO - {0}", new Object[]{assessDO});
		// The id is read from the data object returned by add, which holds the stored rows.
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

		Row woStatesRow = dobj.getRow("WorkOrderStates");
		if (woStatesRow != null) {
			Long oldStatusId = (Long) assessMap.get("OldstatusId");
			Long statusId = (Long) assessMap.get("StatusId");
			// IsPending and IsTimerStopped are unboxed, so the map must hold both values whenever
			// a WorkOrderStates row is present.
			boolean isPending = (Boolean) assessMap.get("IsPending");
			boolean isTimerStopped = (Boolean) assessMap.get("IsTimerStopped");
			// A non-pending status decides the action from the timer flag alone, without any
			// lookup of the status history.
			if (!isPending) {
				if (isTimerStopped) {
					return 1;
				} else {
					return 3;
				}
			} else {
				Long woId = (Long) assessMap.get("WOId");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
				Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
				sqi.addJoin(join);
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
				sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
				// Sorting by ENDTIME in descending order puts the most recently ended status entry
				// first.
				sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Status_Info", "ENDTIME"), false));
				sqi.setCriteria(crit);
				DataObject statusIdDObj = DataAccessUtil.getInstance().get(sqi);

				Long currentStatusId = null;
				if (statusIdDObj != null && statusIdDObj.containsTable("WO_Status_Info")) {
					Row rowInDObj = statusIdDObj.getFirstRow("WO_Status_Info");
					// The status recorded last is the one that entry moved to (NEXTSTATUSID). If
					// it has no next status, it is its own STATUSID.
					currentStatusId = (Long) ((rowInDObj.get("NEXTSTATUSID") == null) ? rowInDObj.get("STATUSID")
							: rowInDObj.get("NEXTSTATUSID"));
				}
				// OldstatusId must be non-null here. A new status equal to the old one, or to the
				// status already recorded, needs no new entry.
				if (oldStatusId.equals(statusId) || statusId.equals(currentStatusId)) {
					return 4;
				} else if (!oldStatusId.equals(statusId)) {
					return 2;
				}
			}
		}
		// This is reached only when the data object has no WorkOrderStates row.
		return 4;
	}
}
