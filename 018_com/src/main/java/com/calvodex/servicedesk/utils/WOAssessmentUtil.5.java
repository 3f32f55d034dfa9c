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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOAssessmentUtil {

	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
	private Long slaForRequest = null;
	private Long siteForRequest = null;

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
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);

		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);

		join = new Join("WO_Assessment", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sql.addJoin(join);

		// Only group rows with NEXTGROUPID null are fetched, so rows already handed on to another
		// group are not touched again.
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

		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));

		DataObject assessDO = DataAccess.get(sql);

		if (assessDO != null) {
			Long currTimeAsEndTime = System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woGroupInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			// Normally the open group row (ENDTIME null) is used, falling back to the last row the
			// iterator yields. On reopen the last row is taken, and its ENDTIME and ASSESSMENTID
			// are kept for the reopen hold period recorded below.
			if (!isReopened && !isReopenFromResolved) {
				crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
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
				if (groupId == null) {
					Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
					try {
						groupId = (Long) group_QueueRow.get("QUEUEID");
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception while getting a non group assigned value");
					}
					// Written back so the group info added later through addGroupInfo sees the
					// queue. It stays null if the work order has no queue row, in which case the
					// exception is only logged.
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
				// Comparing string forms lets a null id on either side be compared without
				// unboxing.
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
					// A hold row with no HOLD_OFF_TIME is still open, so it is closed at now and
					// its period computed. Already closed rows add their stored HOLD_PERIOD to the
					// total.
					if (holdOffTime == null) {
						holdTime = (Long) row.get("HOLD_TIME");
						holdPeriod = getTimeSpentInMinutes(woId, holdTime, currTimeAsEndTime);

						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);

						assessDO.updateRow(grpHoldRow);
					}

					totalHoldPeriod += holdPeriod;
				}

				// WO_Assessment
				Row woAssessRow = assessDO.getRow("WO_Assessment");

				// Setting NEXTGROUPID drops this row from the NEXTGROUPID-null filter on later
				// calls.
				woGroupInfoRow.set("NEXTGROUPID", groupId);

				Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");
				// A row that already has an ENDTIME keeps its earlier TIMESPENT.
				if (oldEndTime == null) {
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");

					// Time in the group is request time since EXECUTEDTIME minus all hold periods.
					// For example, 120 minutes since EXECUTEDTIME with holds of 30 and 20 gives
					// TIMESPENT 70.
					totalHoldPeriod = (getTimeSpentInMinutes(woId, startTime, currTimeAsEndTime) - totalHoldPeriod);

					woGroupInfoRow.set("ENDTIME", currTimeAsEndTime);
					woGroupInfoRow.set("TIMESPENT", totalHoldPeriod);
				}

				assessDO.updateRow(woGroupInfoRow);

				// Closed holds and the ended group row are saved before any new rows are added.
				ResourcesUtil.getInstance().getPersistenceRemote().update(assessDO);
				// On reopen, the span from the old ENDTIME (the close or resolve time) to now is
				// stored as a finished hold period on that old assessment. closeOrResolvedTime and
				// assessmentId are set only in the reopen branch above.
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
				// The assessment id from addGroupInfo gets a hold row starting now with no
				// HOLD_OFF_TIME. The loops that close rows lacking HOLD_OFF_TIME end it on a later
				// call.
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
					// Clearing ENDTIME makes this row the open one that the non-reopen path looks
					// for next time.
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
	public long getTimeSpentInMinutes(Long woId, Long startTime, Long endTime) throws Exception {
		long timeSpent = 0;
		Long slaID = null;
		Long siteID = null;
		// The SLA and site are looked up once per instance and are not keyed by woId, so an
		// instance must serve only one request. -1 marks a lookup that found nothing, keeping it
		// apart from null, which means not looked up yet.
		if (slaForRequest == null) {
			slaID = (Long) WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
			if (slaID == null) {
				slaForRequest = (long) -1;
			} else {
				slaForRequest = slaID;
			}
		} else {
			slaID = slaForRequest == -1 ? null : slaForRequest;
		}
		if (siteForRequest == null) {
			Criteria siteCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
			sql.setCriteria(siteCriteria);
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
		timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime, endTime, woId, siteID, slaID, false);
		// Request time comes back in milliseconds and is truncated to whole minutes, e.g. 119,999
		// ms gives 1. Zero or negative results return 0.
		timeSpent = timeSpent / (60 * 1000);
		if (timeSpent > 0) {
			return timeSpent;
		}
		return 0;
	}

	private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, HttpServletRequest request) throws Exception {
		DataObject statusDObj = getStatusDObj(woId);
		// A work order with no assessment rows yields an empty list.
		if (!statusDObj.containsTable("WO_Assessment")) {
			return new ArrayList<JSONObject>();
		}
		return getStatusObject(statusDObj, request, woId);
	}

	private DataObject getStatusDObj(Long woId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sqi.addJoin(join);

		join = new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2);
		sqi.addJoin(join);

		join = new Join("WO_Assessment", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sqi.addJoin(join);

		join = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sqi.addJoin(join);

		join = new Join("WorkOrder", "SLADefinition", new String[] { "SLAID" }, new String[] { "SLAID" }, 1);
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

		// Index 0 makes ascending ASSESSMENTID the primary sort.
		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);

		sqi.setCriteria(crit);
		return DataAccess.get(sqi);
	}
}
