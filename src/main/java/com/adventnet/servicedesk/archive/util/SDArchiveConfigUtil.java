package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The settings of the request archive, kept in GlobalConfig under the category archiveCategory:
 * the rule (the statuses of the requests to archive, comma-separated ids, and how many days after
 * their completion), the schedules, the exception rules' switch, the batch size, the time limit
 * of a run and the time of the last run.
 */
public class SDArchiveConfigUtil
{
	public static final String archiveCategory = "DATA_ARCHIVE";
	public static final String statusParameter = "ARCHIVE_STATUS";
	public static final String durationParameter = "ARCHIVE_DURATION";
	public static final String archiveMaxCountParameter = "ARCHIVE_MAX_COUNT";
	public static final String archiveTimeLimitParameter = "ARCHIVE_TIME_LIMIT";
	public static final String allowExceptionParameter = "ALLOW_EXCEPTION";
	public static final String enableArchiveParameter = "ENABLE_ARCHIVE_SCHEDULE";
	public static final String enableDeletionParameter = "ENABLE_DELETION_SCHEDULE";
	public static final String lastArchiveTimeParameter = "LAST_ARCHIVE_TIME";
	public static final String deletionDurationParameter = "DELETION_DURATION";
	/** The archive's task template (AdminUtil schedules it as DataArchiveSchedule). */
	public static final String archiveTaskTemplate = "DataArchiveTemplate";

	private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

	private static SDArchiveConfigUtil configUtil = null;

	public static synchronized SDArchiveConfigUtil getInstance()
	{
		if (configUtil == null)
		{
			configUtil = new SDArchiveConfigUtil();
		}
		return configUtil;
	}

	private String getSetting(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, archiveCategory);
	}

	/**
	 * The rule as criteria: under statusParameter the requests' statuses (WorkOrderStates), under
	 * durationParameter their completion at least that many days ago; null when no rule is set.
	 */
	public Hashtable getArchiveRuleCriteriaTable() throws Exception
	{
		String statuses = getSetting(statusParameter);
		String days = getSetting(durationParameter);
		if ((statuses == null || statuses.trim().isEmpty()) && (days == null || days.trim().isEmpty()))
		{
			return null;
		}
		Hashtable ruleTable = new Hashtable();
		if (statuses != null && !statuses.trim().isEmpty())
		{
			List<Long> statusIds = new ArrayList<Long>();
			for (String id : statuses.split(","))
			{
				if (!id.trim().isEmpty())
				{
					statusIds.add(Long.valueOf(id.trim()));
				}
			}
			ruleTable.put(statusParameter, new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIds.toArray(), QueryConstants.IN));
		}
		if (days != null && !days.trim().isEmpty())
		{
			long before = System.currentTimeMillis() - Long.parseLong(days.trim()) * DAY_MILLIS;
			Criteria completed = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), 0L, QueryConstants.GREATER_THAN);
			ruleTable.put(durationParameter, completed.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), before, QueryConstants.LESS_EQUAL)));
		}
		return ruleTable;
	}

	/**
	 * The form with the settings as saved (schedules on or off, exception rules allowed).
	 */
	public void setArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception
	{
		configForm.setAllowException(getSetting(allowExceptionParameter));
		configForm.setEnableArchiveSchedule(getSetting(enableArchiveParameter));
		configForm.setEnableDeletionSchedule(getSetting(enableDeletionParameter));
		String statuses = getSetting(statusParameter);
		configForm.setArchiveStatus(statuses == null || statuses.isEmpty() ? null : statuses.split(","));
		configForm.setArchiveDuration(getSetting(durationParameter));
		configForm.setDeletionDuration(getSetting(deletionDurationParameter));
	}

	/**
	 * The time (milliseconds) of the archive run that has just ended.
	 */
	public void saveLastArchiveTime(long archiveTime) throws Exception
	{
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, lastArchiveTimeParameter, String.valueOf(archiveTime));
	}

	/**
	 * The statuses a rule may name (StatusDefinition), id to name.
	 */
	public LinkedHashMap getAllStatusCriteria(HttpServletRequest request) throws Exception
	{
		LinkedHashMap statuses = new LinkedHashMap();
		DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", (Criteria) null);
		Iterator rows = statusDO.getRows("StatusDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (!Boolean.TRUE.equals(row.get("ISDELETED")))
			{
				statuses.put(String.valueOf(row.get("STATUSID")), row.get("STATUSNAME"));
			}
		}
		return statuses;
	}

	/**
	 * The dates a rule counts its days from: the requests' completion (what getArchiveRuleCriteriaTable reads).
	 */
	public LinkedHashMap getAllDateCriteria(HttpServletRequest request) throws Exception
	{
		LinkedHashMap dates = new LinkedHashMap();
		dates.put("COMPLETEDTIME", getBundle(request).getString("sdp.archive.adminSetup.completedDate"));
		return dates;
	}

	/**
	 * The days after completion a request may be archived: a month to two years.
	 */
	public LinkedHashMap getAllDurationCriteria(HttpServletRequest request) throws Exception
	{
		return getDays(request, new int[] {30, 60, 90, 180, 365, 730});
	}

	/**
	 * The days an archived request is kept before its deletion: one to five years.
	 */
	public LinkedHashMap getAllDeletionDurationCriteria(HttpServletRequest request) throws Exception
	{
		return getDays(request, new int[] {365, 730, 1095, 1825});
	}

	private LinkedHashMap getDays(HttpServletRequest request, int[] days) throws Exception
	{
		ResourceBundle bundle = getBundle(request);
		LinkedHashMap durations = new LinkedHashMap();
		for (int day : days)
		{
			durations.put(String.valueOf(day), day + " " + bundle.getString("sdp.archive.adminSetup.days"));
		}
		return durations;
	}

	/**
	 * The request columns an exception rule may name, as Table.COLUMN (SDArchiveRuleUtil.getCriteria), and the
	 * To and Cc recipients (SDArchiveUtil.handleToCcException).
	 */
	public Hashtable getRequestColumnsList(HttpServletRequest request) throws Exception
	{
		ResourceBundle bundle = getBundle(request);
		Hashtable columns = new Hashtable();
		columns.put("WorkOrder.TITLE", bundle.getString("sdp.common.subject"));
		columns.put("AaaContactInfo.EMAILID", bundle.getString("sdp.archive.adminSetup.requesterEmail"));
		columns.put("TO_EMAIL", bundle.getString("sdp.archive.adminSetup.toEmail"));
		columns.put("CC_EMAIL", bundle.getString("sdp.archive.adminSetup.ccEmail"));
		return columns;
	}

	/**
	 * The conditions of an exception rule (SDArchiveRuleUtil.getStringCriteria).
	 */
	public Hashtable getMatchingCriteriaList(HttpServletRequest request) throws Exception
	{
		ResourceBundle bundle = getBundle(request);
		Hashtable conditions = new Hashtable();
		for (String condition : new String[] {"IS", "IS_NOT", "CONTAIN", "D_N_CONTAIN", "BEGINS", "ENDS"})
		{
			conditions.put(condition, bundle.getString("sdp.archive.adminSetup.condition." + condition));
		}
		return conditions;
	}

	private ResourceBundle getBundle(HttpServletRequest request)
	{
		return ResourcesUtil.getInstance().getResourceBundle(request);
	}

	/**
	 * The rule (statuses, days after completion), the days before deletion, the schedules' and the exception
	 * rules' switches as the page sends them; a switch left unchecked is saved off.
	 */
	public void saveArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception
	{
		String[] statuses = configForm.getArchiveStatus();
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, statusParameter, statuses == null ? "" : String.join(",", statuses));
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, durationParameter, valueOrEmpty(configForm.getArchiveDuration()));
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, deletionDurationParameter, valueOrEmpty(configForm.getDeletionDuration()));
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, allowExceptionParameter, String.valueOf("true".equals(configForm.getAllowException())));
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, enableArchiveParameter, String.valueOf(configForm.getEnableArchiveSchedule() != null));
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, enableDeletionParameter, String.valueOf(configForm.getEnableDeletionSchedule() != null));
	}

	private String valueOrEmpty(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * The archive's exception rules as the page sends them (ruleString, conditionString and value, one of each a
	 * rule) in place of those saved; rules with no column or no value are skipped.
	 */
	public void saveArchiveExceptions(HttpServletRequest request, SDArchiveConfigForm configForm) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_ID"), null, QueryConstants.NOT_EQUAL));
		String[] rules = request.getParameterValues("ruleString");
		String[] conditions = request.getParameterValues("conditionString");
		String[] values = request.getParameterValues("value");
		if (rules == null || conditions == null || values == null)
		{
			return;
		}
		DataObject exceptionsDO = DataAccessUtil.getInstance().constructDataObject();
		for (int i = 0; i < rules.length && i < conditions.length && i < values.length; i++)
		{
			if (rules[i].trim().isEmpty() || values[i].trim().isEmpty())
			{
				continue;
			}
			Row row = new Row("Archive_Exceptions");
			row.set("RULE_STRING", rules[i].trim());
			row.set("CONDITION_STRING", conditions[i]);
			row.set("VALUE", values[i].trim());
			exceptionsDO.addRow(row);
		}
		if (!exceptionsDO.isEmpty())
		{
			DataAccessUtil.getInstance().add(exceptionsDO);
		}
	}

	/**
	 * The archive task (re)scheduled from the start date (yyyy-MM-dd HH:mm:ss) every so many hours.
	 */
	public void enableDataArchvieSchedule(String startDateStr, Long intervalInHours) throws Exception
	{
		AdminUtil.getInstance().createSchedule(startDateStr, intervalInHours, "Hours", "DataArchiveSchedule");
		AdminUtil.getInstance().resumeTask(archiveTaskTemplate, startDateStr, intervalInHours, "Hours");
	}

	public void disableDataArchvieSchedule() throws Exception
	{
		AdminUtil.getInstance().suspendTask(archiveTaskTemplate);
	}

	/**
	 * The time (milliseconds, as text) of the last archive run; null before the first.
	 */
	public String getLastArchiveTime() throws Exception
	{
		String lastTime = getSetting(lastArchiveTimeParameter);
		return lastTime == null || lastTime.trim().isEmpty() ? null : lastTime;
	}
}
