package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of the requests' archiving, kept in GlobalConfig under the category
 * archiveCategory: the statuses and the age (in days since completion) of the requests archived,
 * the batch size and the time limit of a run, whether exceptions hold, and the last run's time.
 */
public class SDArchiveConfigUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDArchiveConfigUtil.class.getName());
	private static SDArchiveConfigUtil instance = null;

	public static final String archiveCategory = "DataArchive";
	/** The statuses of the requests archived: their ids, comma separated. */
	public static final String statusParameter = "ArchiveStatus";
	/** The age of the requests archived: days since they were completed. */
	public static final String durationParameter = "ArchiveDuration";
	public static final String archiveMaxCountParameter = "ArchiveMaxCount";
	public static final String archiveTimeLimitParameter = "ArchiveTimeLimit";
	public static final String allowExceptionParameter = "AllowException";
	public static final String lastArchiveTimeParameter = "LastArchiveTime";

	public static synchronized SDArchiveConfigUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SDArchiveConfigUtil();
		}
		return instance;
	}

	/**
	 * The archive rule as criteria on the requests: under statusParameter the statuses'
	 * (WorkOrderStates.STATUSID), under durationParameter the age's (WorkOrder.COMPLETEDTIME
	 * before now less the days); null when neither is set.
	 */
	public Hashtable getArchiveRuleCriteriaTable() throws Exception
	{
		Hashtable ruleTable = new Hashtable();
		String statuses = getValue(statusParameter);
		if (statuses != null && !statuses.trim().isEmpty())
		{
			ArrayList<Long> statusIds = new ArrayList<Long>();
			for (String status : statuses.split(","))
			{
				if (!status.trim().isEmpty())
				{
					statusIds.add(Long.valueOf(status.trim()));
				}
			}
			ruleTable.put(statusParameter, new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIds.toArray(), QueryConstants.IN));
		}
		String days = getValue(durationParameter);
		if (days != null && !days.trim().isEmpty())
		{
			long before = System.currentTimeMillis() - Long.parseLong(days.trim()) * 24L * 60 * 60 * 1000;
			ruleTable.put(durationParameter, new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), before, QueryConstants.LESS_THAN)
					.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), 0L, QueryConstants.GREATER_THAN)));
		}
		return ruleTable.isEmpty() ? null : ruleTable;
	}

	/** Fills the form with the settings saved: whether exceptions hold ("true" or "false"). */
	public void setArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception
	{
		String allowException = getValue(allowExceptionParameter);
		configForm.setAllowException(allowException == null ? "false" : allowException);
	}

	/** The time (milliseconds, as text) of the last archiving run; null before the first. */
	public String getLastArchiveTime() throws Exception
	{
		return getValue(lastArchiveTimeParameter);
	}

	public void saveLastArchiveTime(long time) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(lastArchiveTimeParameter, archiveCategory, String.valueOf(time));
		LOGGER.log(Level.FINE, "Last archive time saved: {0}", time);
	}

	private String getValue(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, archiveCategory);
	}
}
