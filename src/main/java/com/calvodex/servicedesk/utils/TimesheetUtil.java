package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A technician's timesheets (Timesheet: his worklogs' time over a period) and their approval:
 * unsubmitted, submitted to the approver, approved, rejected, or recalled by the technician; and
 * the timesheet settings (TimesheetConfig in the global settings).
 */
public class TimesheetUtil
{
	private static TimesheetUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(TimesheetUtil.class.getName());

	public static final Long UNSUBMITTED = 1L;
	public static final Long SUBMITTED = 2L;
	public static final Long APPROVED = 3L;
	public static final Long REJECTED = 4L;
	public static final Long RECALLED = 5L;

	/** The status a timesheet takes on each action (its name: Submitted, Approved…). */
	private static final Map<String, Long> ACTION_STATUS = new HashMap<String, Long>();
	static
	{
		ACTION_STATUS.put("Unsubmitted", UNSUBMITTED);
		ACTION_STATUS.put("Submitted", SUBMITTED);
		ACTION_STATUS.put("Approved", APPROVED);
		ACTION_STATUS.put("Rejected", REJECTED);
		ACTION_STATUS.put("Recalled", RECALLED);
	}

	private static final String CONFIG_CATEGORY = "TimesheetConfig";

	/** The settings and their values when none was saved. */
	private static final List<String> CONFIG_NAMES = Arrays.asList("is_enabled", "add_worklog_after_timesheet_approval", "total_hours_per_period", "period", "total_hours_per_day", "exclude_technicians", "multiday_worklog_addition", "start_of_period");
	private static final Map<String, String> CONFIG_DEFAULTS = new HashMap<String, String>();
	static
	{
		CONFIG_DEFAULTS.put("is_enabled", "false");
		CONFIG_DEFAULTS.put("add_worklog_after_timesheet_approval", "false");
		CONFIG_DEFAULTS.put("total_hours_per_period", "40");
		CONFIG_DEFAULTS.put("period", "Week");
		CONFIG_DEFAULTS.put("total_hours_per_day", "8");
		CONFIG_DEFAULTS.put("exclude_technicians", "[]");
		CONFIG_DEFAULTS.put("multiday_worklog_addition", "false");
		CONFIG_DEFAULTS.put("start_of_period", "Monday");
	}

	public static synchronized TimesheetUtil getInstance()
	{
		if (instance == null)
		{
			instance = new TimesheetUtil();
		}
		return instance;
	}

	private Criteria idCriteria(Long timesheetId)
	{
		return new Criteria(Column.getColumn("Timesheet", "TIMESHEETID"), timesheetId, QueryConstants.EQUAL);
	}

	/** The timesheet's row (empty when there is none). */
	public DataObject getTimeSheetDO(Long timesheetId) throws Exception
	{
		return DataAccessUtil.getInstance().get("Timesheet", idCriteria(timesheetId));
	}

	/** The timesheet's status (UNSUBMITTED…); null when there is no such timesheet. */
	public Long getTimesheetStatus(Long timesheetId) throws Exception
	{
		DataObject timesheetDO = getTimeSheetDO(timesheetId);
		return timesheetDO.isEmpty() ? null : (Long) timesheetDO.getFirstValue("Timesheet", "STATUSID");
	}

	/** The one who approved or rejected the timesheet in the approver's place becomes its approver. */
	public void updateApprover(Long timesheetId, Long approverId) throws Exception
	{
		DataObject timesheetDO = getTimeSheetDO(timesheetId);
		if (timesheetDO.isEmpty())
		{
			return;
		}
		Row row = timesheetDO.getFirstRow("Timesheet");
		row.set("APPROVERID", approverId);
		timesheetDO.updateRow(row);
		DataAccessUtil.getInstance().update(timesheetDO);
	}

	/** The timesheet takes the action's status (Submitted, Approved, Rejected, Recalled), with its comment. */
	public void updateTimeSheetStatus(DataObject timesheetDO, String action, String comment) throws Exception
	{
		Long statusId = ACTION_STATUS.get(action);
		if (statusId == null)
		{
			throw new IllegalArgumentException("Unknown timesheet action " + action);
		}
		Row row = timesheetDO.getFirstRow("Timesheet");
		row.set("STATUSID", statusId);
		row.set("COMMENTS", comment);
		row.set("LASTUPDATEDTIME", System.currentTimeMillis());
		timesheetDO.updateRow(row);
		DataAccessUtil.getInstance().update(timesheetDO);
	}

	/** The timesheet's total is again the time of its technician's worklogs in its period. */
	public void recalculateTimesheet(Long timesheetId) throws Exception
	{
		DataObject timesheetDO = getTimeSheetDO(timesheetId);
		if (timesheetDO.isEmpty())
		{
			return;
		}
		Row row = timesheetDO.getFirstRow("Timesheet");
		Criteria worklogs = new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), row.get("TECHNICIANID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), row.get("STARTTIME"), QueryConstants.GREATER_EQUAL))
				.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), row.get("ENDTIME"), QueryConstants.LESS_EQUAL));
		long total = 0;
		Iterator charges = DataAccessUtil.getInstance().get("ChargesTable", worklogs).getRows("ChargesTable");
		while (charges.hasNext())
		{
			Object spent = ((Row) charges.next()).get("TIMESPENT");
			total += spent == null ? 0 : ((Number) spent).longValue();
		}
		row.set("TOTALTIME", total);
		row.set("LASTUPDATEDTIME", System.currentTimeMillis());
		timesheetDO.updateRow(row);
		DataAccessUtil.getInstance().update(timesheetDO);
	}

	/** Mails the user the notification (its template: notifyTimesheetSubmitToApprover…) when it is enabled. */
	public void notifyUser(Long timesheetId, Long userId, String notifyType) throws Exception
	{
		NotificationFactory factory = NotificationFactory.getInstance();
		if (userId == null || !factory.isNotificationEnabled(notifyType))
		{
			return;
		}
		String to = factory.getNotifyToAddress(userId, "E-Mail");
		if (to == null || to.isEmpty())
		{
			return;
		}
		String subject = factory.getSubjectConfiguration(notifyType);
		String content = factory.getContentConfiguration(notifyType);
		String technician = ServiceDeskUtil.getInstance().getUserName((Long) getTimeSheetDO(timesheetId).getFirstValue("Timesheet", "TECHNICIANID"));
		subject = subject == null ? "" : subject.replace("$TechnicianName", String.valueOf(technician)).replace("$TimesheetId", String.valueOf(timesheetId));
		content = content == null ? "" : content.replace("$TechnicianName", String.valueOf(technician)).replace("$TimesheetId", String.valueOf(timesheetId));
		factory.sendMailNotificationAsHtml(to, subject, content, null, userId);
	}

	/** A timesheet setting (add_worklog_after_timesheet_approval, for one), its default when none was saved. */
	public String getTimesheetConfigValue(String name) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, CONFIG_CATEGORY);
		return value == null ? CONFIG_DEFAULTS.get(name) : value;
	}

	/** All timesheet settings (exclude_technicians as a list of ids). */
	public JSONObject getTimesheetConfiguration() throws Exception
	{
		JSONObject configurations = new JSONObject();
		for (String name : CONFIG_NAMES)
		{
			String value = getTimesheetConfigValue(name);
			configurations.put(name, "exclude_technicians".equals(name) ? new JSONArray(value == null ? "[]" : value) : value);
		}
		return configurations;
	}

	/** Saves the settings given (only the known ones) and answers all of them. */
	public JSONObject updateTimesheetConfigs(JSONArray input) throws Exception
	{
		for (int i = 0; input != null && i < input.length(); i++)
		{
			JSONObject configs = input.getJSONObject(i);
			for (String name : CONFIG_NAMES)
			{
				if (configs.has(name))
				{
					Object value = configs.get(name);
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, CONFIG_CATEGORY, value.toString());
				}
			}
		}
		LOGGER.log(Level.INFO, "Timesheet settings saved");
		return getTimesheetConfiguration();
	}
}
