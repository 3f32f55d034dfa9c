package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Records assessment changes for a work order (status, group and technician) and handles
 * timer and hold period bookkeeping.
 */
public class WOAssessmentUtil {

	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
	


	/**
	 * Records assessment changes after a work order update. It first works out change flags, then
	 * applies any status change, then handles the technician and group timers. Every exception is
	 * caught and printed here, so callers never see a failure even though the method declares
	 * throws.
	 */
	public void getAssessmentDataOnUpdate(DataObject woDObj) throws Exception {
		try {

			Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);
			//we need to add some other infos like isChange to the properties map that is needed by the other functions
			assessmentMap = addInfoToMap(assessmentMap);
			// Unboxing throws NullPointerException if any of these four keys is missing. The outer
			// catch then abandons the whole update, including the status step.
			boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
			boolean isPending = (Boolean) assessmentMap.get("IsPending");

			boolean isPendingOld = (Boolean) assessmentMap.get("IsPendingOld");
			boolean isTimerStoppedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");

			boolean isStatusUpdated = false;
			// Defaults to 1 when the update carries no WorkOrderStates table, so the status
			// assessment still runs with the closed flag false.
			int actionOnStatus = 1;

			/**
			 * At first looking for any change in status
			 */
			if (woDObj.containsTable("WorkOrderStates")) {
				actionOnStatus = getStatusAction(woDObj, assessmentMap);
			}

			/**
			 * Updating assessment based on whether any status change as well as in group and technician and based on
			 * closed status of workorder
			 */
			switch (actionOnStatus) {
			case 1:
				isStatusUpdated = updateStatusAssessment(assessmentMap, false);
				break;
			case 2:
				isStatusUpdated = updateStatusAssessment(assessmentMap, false);
				break;
			case 3:
				//To check workorder closed or not
				updateStatusAssessment(assessmentMap, (SDUtil.getStatusInternalName((Long) assessmentMap.get("StatusId"), "")).equals("Closed"));
				break;
			// Any action other than 1, 2 or 3 skips the status assessment entirely.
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
					// Technician and group each get their own try, so a failure on one side does
					// not stop the other from being recorded.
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
					// The technician record is touched only when a TechId key is present; the
					// group record is always updated.
					if (assessmentMap.containsKey("TechId")) {
						updateTechTimerRunningAssessment(assessmentMap, isStatusUpdated);
					}
					updateGroupTimerRunningAssessment(assessmentMap, isStatusUpdated);
				}
			}// If other workorder properties other than status alone changed
			else if (!woDObj.containsTable("WorkOrderStates") && woDObj.containsTable("WorkOrder_Queue")) {
				// This path runs only when the queue row changed without a status change. It
				// builds its own change data straight from that row.
				updateOnlyGroupTimerRunningAssessment(woDObj);
			}
			else if (isPendingOld) {

				// The order had been pending and no longer is, so the open technician and group
				// records are closed at the current time.
				setTechAsFinished(assessmentMap);
				setGroupAsFinished(assessmentMap);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * If the group changed, this closes the newest group record and then adds a new one. It closes
	 * the first hold period row, sets NEXTGROUPID and ENDTIME, and stores the time spent net of
	 * that hold. It returns true whenever a group record exists, even when the group is unchanged,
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
				// Ids are compared as strings so that two nulls count as unchanged, while null
				// against a value counts as a change.
				if (!StringUtil.equals(groupStr, oldGroupStr)) {
					assessmentMap.put("IsGroupChanged", Boolean.TRUE);
				} else {
					assessmentMap.put("IsGroupChanged", Boolean.FALSE);
				}
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
				Join join1 = new Join("WO_Assessment", "WO_Group_Info",
						new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
				sqi.addJoin(join1);
				join1 = new Join("WO_Group_Info", "Hold_Period_Group",
						new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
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
				// Sorted descending by ASSESSMENTID so the newest assessment comes first in the
				// result.
				sqi.addSortColumn(
						new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
				DataObject assessDO = DataAccess.get(sqi);
				if(assessDO != null)
				{
					Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
					if(woGroupInfoRow != null)
					{
						// The same instant ends both the hold period and the group record, so the
						// two durations meet exactly.
						Long endTime = System.currentTimeMillis();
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
							// Net time is the whole span minus the hold. For example, if
							// getTimeSpentInMinutes gives 90 for the span and 20 for the hold,
							// TIMESPENT is 70.
							timeSpent = getTimeSpentInMinutes(woId, startTime, endTime);
							if (stoppedTimerTimePeriod != null) {
								timeSpent = timeSpent - stoppedTimerTimePeriod;
							}
							// Setting NEXTGROUPID and ENDTIME takes this record out of the open
							// set that setGroupAsFinished selects, which is rows where both are
							// null.
							woGroupInfoRow.set("NEXTGROUPID", groupId);
							woGroupInfoRow.set("ENDTIME", endTime);
							woGroupInfoRow.set("TIMESPENT", timeSpent);
							assessDO.updateRow(woGroupInfoRow);
							// updateRow only marks rows in the DataObject; this call writes them
							// to the database.
							ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
							try {
								// The old record is already closed at this point. If adding the
								// new group record fails, that failure is only logged.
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
	 * Adds IsTechChanged, IsGroupChanged and IsStatusChanged to the same map and returns it.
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
	 * Closes the open technician record for the work order, meaning the one with null
	 * NEXTTECHNICIANID and ENDTIME. Any hold periods still running are closed at the same instant.
	 * TIMESPENT is then the span from EXECUTEDTIME to now minus the sum of all hold periods read.
	 */
	private void setTechAsFinished(Map<String, Object> assessProp) throws Exception {
		Long woId = (Long) assessProp.get("WOId");
		Long currentTime = System.currentTimeMillis();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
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

					// A hold still running is closed now. Closed rows contribute their stored
					// HOLD_PERIOD, and a null stored value throws when it is added below.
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
				// The variable now holds net time rather than hold time. For example, a span of
				// 120 with holds of 15 and 25 gives 80.
				totalHoldPeriod = getTimeSpentInMinutes(woId, startTime, currentTime) - totalHoldPeriod;

				woTechInfoRow.set("ENDTIME", currentTime);
				woTechInfoRow.set("TIMESPENT", Long.valueOf(totalHoldPeriod));
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
			}

		}
	}

	/**
	 * Does the same as setTechAsFinished for the open group record, meaning the one with null
	 * NEXTGROUPID and ENDTIME, and its Hold_Period_Group rows.
	 */
	private void setGroupAsFinished(Map<String, Object> assessProp) throws Exception {

		Long woId = (Long) assessProp.get("WOId");

		Long currentTime = System.currentTimeMillis();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" },
				new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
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
		Long woId = (Long) map.get("WOId");
		Long statusId = (Long) map.get("StatusId");
		DataObject assessDO = DataAccess.constructDataObject();
		Row woAssessRow = new Row("WO_Assessment");
		woAssessRow.set("WORKORDERID", woId);
		woAssessRow.set("EXECUTEDTIME", Long.valueOf(System.currentTimeMillis()));
		assessDO.addRow(woAssessRow);
		if (statusId != null) {
			Row woStatusInfoRow = new Row("WO_Status_Info");
			// ASSESSMENTID is taken from the unsaved parent row so both rows are linked inside the
			// same DataObject before the add.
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

}
