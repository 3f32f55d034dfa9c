package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility class for the Worklog entity
 */
public class WorklogUtil {

	private static WorklogUtil instance;
	private static Logger logger = Logger.getLogger(WorklogUtil.class.getName());

	public static WorklogUtil getInstance() {
		// Created lazily on first call.
		if (instance != null) {
			return instance;
		}
		instance = new WorklogUtil();
		return instance;
	}

	/**
	 * The table that maps the module's worklogs, its entity id column and its charge id column; null
	 * for a module without worklogs.
	 */
	public String[] getWorkLogToEntityMappingTableDetails(String module) throws Exception {
		return com.calvodex.servicedesk.common.util.WorkLogUtil.getInstance().getWorkLogToEntityMappingTableDetails(module);
	}

	/**
	 * Returns the <code>true</code> if NULL time entry is allowed, else returns <code>false</code>
	 * @return
	 */
	public Boolean isNullTimeEntryAllowed() {
		try {
			// Any config value other than "true", ignoring case, gives false, and a null value
			// does too. A lookup exception also gives false.
			return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry", "Worklog"));
		} catch (Exception e) {
			logger.severe("Exception while fetching AllowNullTimeEntry from Golbal Config");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the display representation of the time spent in milliseconds.
	 * @param milliSecTime
	 * @param field
	 * @return
	 * @throws Exception
	 */
	/**
	 * A time spent kept as milliseconds in a history diff, as getTimeSpentDisplayString shows it;
	 * null or a value that is no number stays as it is.
	 */
	public String translateTimeSpent(String milliSecTime) throws Exception {
		if (milliSecTime == null || !milliSecTime.matches("\\d+")) {
			return milliSecTime;
		}
		return getTimeSpentDisplayString(Long.valueOf(milliSecTime), null);
	}

	public String getTimeSpentDisplayString(Long milliSecTime, Field field) throws Exception {
		String dispVal = null;
		// A null time gives a null display string. Example: hours "2" and minutes "30" become "2
		// Hrs 30 Mins".
		if (milliSecTime != null) {
			JSONObject timeSpentJSON = (JSONObject)FieldType.TIMEDIFF.getValueToDisplay(milliSecTime, field);
			dispVal = timeSpentJSON.getString("hours") + " Hrs " + timeSpentJSON.getString("minutes") + " Mins";
		}
		return dispVal;
	}
	
	/**
	 * Calculates time spent in milliseconds for the given Start <code>startTime</code> and end/finish time <code>endTime</code>.
	 * If <code>includeNonOpHrs</code> is true, time will be calculated as per 24 hours time.
	 * Else, TimeSpent time will be calculated in Operational Hours.
	 * @param startTime
	 * @param endTime
	 * @param includeNonOpHrs
	 * @param parentSiteID
	 * @return
	 * @throws Exception
	 */
	public Long calculateTimeSpent(Long startTime, Long endTime, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		Long calcTimeSpent = 0L;
		if (includeNonOpHrs) {
			// Plain wall-clock difference, for example a start of 1000 and an end of 3,601,000
			// gives 3,600,000 ms. An end before the start gives a negative value, and a null
			// argument fails on unboxing.
			calcTimeSpent = endTime - startTime;
		} else {
			// Counts only operational hours for the parent site between start and end.
			calcTimeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, parentSiteID, false, false, false);
		}
		return calcTimeSpent;
	}
	
	/**
	 * Calculates the End time <code>endTime</code> for the given Start time <code>startTime</code> and check if non operational hours is allowed or not. 
	 * If <code>includeNonOpHrs</code> is true, time will be calculated as per 24 hours time.
	 * Else, End time will be calculated in Operational Hours.
	 * @param startTime
	 * @param timeSpent
	 * @param includeNonOpHrs
	 * @param parentSiteID
	 * @return
	 * @throws Exception
	 */
	public Long calculateEndTime(Long startTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		Long endTime = null;
		if (includeNonOpHrs) {
			// A timeSpent of 3,600,000 ms puts the end exactly one hour after the start.
			endTime = startTime + timeSpent;
		} else {
			// On the operational path, the end depends on the site's time zone and on that day's
			// operational details, fetched before the delta is applied.
			TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(parentSiteID);
			HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime, false, parentSiteID);
			endTime = WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, startTime, parentSiteID, timeSpent);
		}
		return endTime;
	}
	
	/**
	 * Calculates the Start time <code>startTime</code> for the given End time <code>endTime</code> and time spent <code>timeSpent</code>.
	 * @param endTime
	 * @param timeSpent
	 * @param includeNonOpHrs
	 * @param parentSiteID
	 * @return
	 * @throws Exception
	 */
	public Long calculateStartTime(Long endTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		Long startTime = null;
		if (includeNonOpHrs) {
			// This is the inverse of calculateEndTime on the 24-hour path.
			startTime = endTime - timeSpent;
		} else {
			startTime = WorkOrderTimerUtil.getInstance().getStartTimeAfterUpdatingDelta(endTime, parentSiteID, timeSpent, false, false);
		}
		return startTime;
	}
	
	/**
	 * Whether a worklog has been added to the record: a row of its charges' table (a request's
	 * WorkOrderToCharge, a change's ChangeToCharge, ...).
	 */
	public boolean isWorklogAddedForEntity(String entityName, Long entityID) throws Exception {
		String prefix = "request".equals(entityName) ? "WorkOrder" : Character.toUpperCase(entityName.charAt(0)) + entityName.substring(1);
		String table = prefix + "ToCharge";
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, prefix.toUpperCase() + "ID"), entityID, QueryConstants.EQUAL)).isEmpty();
	}

	/**
	 * The short description of a worklog: its description as plain text cut to 500 characters (as
	 * a request's is); in a list, the short description it already has stands.
	 */
	public String getParsedHTML(String description, String shortDescription, boolean forList) throws Exception {
		if (forList && shortDescription != null && !shortDescription.isEmpty()) {
			return shortDescription;
		}
		return StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
	}

	/**
	 * Returns parent Task ID as <code>Long</code> object for the given Worklog <code>worklogID</code>.
	 * @param worklogID
	 * @return
	 * @throws Exception
	 */
	public Long getParentTaskID(Long worklogID) throws Exception {
		// Reads TASKID from the TaskToCharge row whose CHARGEID equals worklogID.
		return getTaskIDMilestoneID(worklogID, "TaskToCharge", "TASKID", "CHARGEID");
	}
	
	/**
	 * Returns parent Milestone ID as <code>Long</code> object for the given Task <code>taskID</code>.
	 * @param taskID
	 * @return
	 * @throws Exception
	 */
	public Long getParentMilestoneID(Long taskID) throws Exception {
		// Reads MILESTONEID from the TaskToProjects row whose TASKID equals taskID.
		return getTaskIDMilestoneID(taskID, "TaskToProjects", "MILESTONEID", "TASKID");
	}
	
	/**
	 * Returns Parent entity ID as <code>Long</code> object for the given entity ID <code>entityID</code>. Returns <code>null</code> if no matching row is found.
	 * @param entityID
	 * @param table
	 * @param selectColumn
	 * @param entityIDColumn
	 * @return
	 * @throws Exception
	 */
	public Long getTaskIDMilestoneID(Long entityID, String table, String selectColumn, String entityIDColumn) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		// Fetches all columns of every matching row. When several rows match, the value comes from
		// the first row the DataObject holds.
		sq.setCriteria(new Criteria(Column.getColumn(table, entityIDColumn), entityID, QueryConstants.EQUAL));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if (dob.isEmpty()) {
			return null;
		} else {
			return (Long)dob.getFirstValue(table, selectColumn);
		}
	}
	
	/**
	 * Returns site ID as {@link Long} object for the given parent entity. Parent entity is fetched from API context.
	 * @return
	 * @throws Exception
	 */
	public Long getParentSiteID() throws Exception {
		// The parent entity and its id come from the current API context's navigation info. The
		// parent entity's table must have a SITEID column.
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		Field identifierField = navInfo.getParentEntity().getIdentifierField();
		String parentTableName = identifierField.getTableName();
		String identifierColName = identifierField.getColumnName();
		Long parentID = navInfo.getParentId();
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(parentTableName));
		sq.addSelectColumn(Column.getColumn(parentTableName, identifierColName));
		sq.addSelectColumn(Column.getColumn(parentTableName, "SITEID"));
		sq.setCriteria(new Criteria(Column.getColumn(parentTableName, identifierColName), parentID, QueryConstants.EQUAL));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		return (Long)dob.getFirstValue(parentTableName, "SITEID");
	}
}
