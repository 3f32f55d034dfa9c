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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOAssessmentUtil {
	/**
	 * Must be assigned before any public method runs, as each one reads the resource bundle
	 * through it.
	 */
	ResourcesUtil rUtil = null;

	/**
	 * Adds one Hold_Period_Tech row starting at operationTime, tied to the first WO_Assessment row
	 * matching the EXECUTEDTIME criteria. Only dObj changes and nothing is written to the database
	 * here. With no match it is returned unchanged.
	 */
	private DataObject addEntryToTechTimerStoppedPeriod(DataObject dObj, Long operationTime) throws Exception {
		int i = 0;

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), operationTime, 7);
		Iterator itr = dObj.getRows("WO_Assessment", crit);

		while (itr.hasNext()) {
			// The counter stops the loop after the first match, so at most one hold row is added
			// per call.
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
	 * Same as the technician variant, but adds a Hold_Period_Group row.
	 */
	private DataObject addEntryToGroupTimerStoppedPeriod(DataObject dObj, Long operationTime) throws Exception {
		int i = 0;

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), operationTime, 7);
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
	 * Loads every assessment of the work order with its technician info, hold periods and
	 * technician first name, sorted by ASSESSMENTID ascending. The selected columns match what
	 * getTechObject reads.
	 */
	private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, 2);
		sqi.addJoin(join);

		join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, 1);
		sqi.addJoin(join);

		join = new Join("WO_Tech_Info", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, 1);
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

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);

		return DataAccess.get(sqi);

	}

	/**
	 * Group counterpart of the technician query, with QueueDefinition supplying the group name.
	 * The selected columns match what getGroupObject reads.
	 */
	private DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, 2);
		sqi.addJoin(join);

		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"},
				new String[]{"ASSESSMENTID"}, 1);
		sqi.addJoin(join);

		join = new Join("WO_Group_Info", "QueueDefinition", new String[]{"GROUPID"}, new String[]{"QUEUEID"}, 1);
		sqi.addJoin(join);

		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
		// The sort applies to the whole query despite its position among the select columns,
		// giving the same ascending ASSESSMENTID order as the technician query.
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

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);

		return DataAccess.get(sqi);

	}

	/**
	 * Builds one JSON entry per WO_Status_Info row. statusDObj must also hold the WO_Assessment
	 * row for every ASSESSMENTID and the StatusDefinition row for every STATUSID it references.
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

			// A closed status without TIMESPENT reports 0 minutes.
			Long timeSpentInMinutes = 0L;
			String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
			Criteria crit = null;
			String color = "#478c2f";// default color

			if (timeSpent != null) {
				timeSpentInMinutes = (long) timeSpent;
			}

			// Unlike technicians and groups, an open status subtracts no hold periods.
			if (endTime == null) // if last status
			{
				// get status end time + calculate time spent from status start
				// time to now

				endTime = System.currentTimeMillis();

				crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
				Row wo_assessmentRow = statusDObj.getRow("WO_Assessment", crit);
				Long exeDate = (Long) wo_assessmentRow.get("EXECUTEDTIME");

				timeSpentInMinutes = getTimeSpentInMinutes(woId, exeDate, endTime);
			}

			String statusEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");

			if (statusId != null) {

				crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0);
				Row statusRow = statusDObj.getRow("StatusDefinition", crit);

				statusName = (String) statusRow.get("STATUSNAME");
				String statusColor = (String) statusRow.get("STATUSCOLOR");
				// Both flags must be present, since unboxing a null into boolean throws
				// NullPointerException.
				boolean isPending = (boolean) statusRow.get("ISPENDING");
				boolean statusStopClock = (boolean) statusRow.get("STATUSSTOPCLOCK");

				// An explicit STATUSCOLOR wins. Otherwise pending with stop-clock is orange,
				// pending alone is blue, stop-clock alone is green, and anything else keeps the
				// default.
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

			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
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
	 * Builds one JSON entry per WO_Tech_Info row plus a trailing summary. techDObj must hold the
	 * WO_Assessment row for every assessment and the AaaUser row for every technician referenced.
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

			crit = crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
			Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String techStartTime = "";

			if (executionTime != null) {
				techStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}

			long longTimeSpent = 0L;

			if (timeSpent != null) {
				longTimeSpent = timeSpentInMinutes = (long) timeSpent;
			}

			if (endTime == null) // still open: count up to now, minus hold periods
			{
				endTime = System.currentTimeMillis();
				// The work order id comes from the assessment row because this method receives
				// none.
				Long woId = (Long) woAssessRow.get("WORKORDERID");
				timeSpentInMinutes = getTimeSpentInMinutes(woId, executionTime, endTime);

				long totalHoldPeriod = 0L;
				crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);
				Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
				while (itr.hasNext()) {
					Row holdPeriodRow = (Row) itr.next();
					Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
					Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
					if (holdOffTime == null) {
						// A hold with no HOLD_OFF_TIME is still running, so it is counted up to
						// the same "now" used for the open span.
						holdOffTime = endTime;
					}
					totalHoldPeriod = totalHoldPeriod + getTimeSpentInMinutes(woId, holdTime, holdOffTime);
				}

				// The open span runs from EXECUTEDTIME to now, and every hold period on this
				// assessment is subtracted from it. For example, a 90-minute span with holds of 20
				// and 10 minutes reports 60. Closed rows skip this and use the stored TIMESPENT as
				// is.
				timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;

				longTimeSpent = timeSpentInMinutes;

			}

			if (techId != null) {
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
				Row aaaUserRow = techDObj.getRow("AaaUser", crit);
				userName = (String) aaaUserRow.get("FIRST_NAME");

				// Only rows with a technician feed the total; unassigned stretches are listed but
				// not summed.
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
			// Rows alternate between two greys by position, starting with the darker one.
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

		// With no rows the count test fails before get(0) runs, so an empty data object yields a
		// zero total instead of an exception. A single unassigned row shows "-" instead of a
		// total.
		if (noOfTech == 1 && jsonList.get(0).get("name").equals(unassigned)) {
			json.put("SRep", "-");
		} else {
			json.put("SRep", totalTimePeriodByAllTechs);
		}

		// The summary object is always appended last and carries only the "SRep" key, so callers
		// must treat the final element apart from the per-technician entries.
		jsonList.add(json);

		return jsonList;
	}

	/**
	 * Mirrors getTechObject for groups. groupDObj must hold the QueueDefinition row for every
	 * GROUPID, and the summary uses the "Group" key.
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

			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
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
				crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, 0);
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

			if (groupId != null) {
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
				Row queDefRow = groupDObj.getRow("QueueDefinition", crit);
				groupName = (String) queDefRow.get("QUEUENAME");

				// Only rows with a group feed the total.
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

		// An empty list skips get(0); a lone unassigned row shows "-".
		if (noOfGroup == 1 && jsonList.get(0).get("name").equals(unassigned)) {
			json.put("Group", "-");
		} else {
			json.put("Group", totalTimePeriodByAllGroups);
		}

		jsonList.add(json);

		return jsonList;
	}

}
