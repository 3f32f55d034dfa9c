package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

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
		return ServiceDeskUtil.getInstance().showLogo(archiveCategory, parameter);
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
	}

	/**
	 * The time (milliseconds) of the archive run that has just ended.
	 */
	public void saveLastArchiveTime(long archiveTime) throws Exception
	{
		ServiceDeskUtil.addOrUpdateGlobalConfig(archiveCategory, lastArchiveTimeParameter, String.valueOf(archiveTime));
	}
}
