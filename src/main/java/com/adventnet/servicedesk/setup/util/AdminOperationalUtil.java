package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The administrator's operations on the settings of sites. The organization's own settings
 * (SITEID null) are copied to each site that refers to them (SiteConfigSettings "refer" with no
 * site to refer to), and these copies follow every change of the organization's settings. The
 * technicians' operations are the help desk's (HDAdminOperationalUtil).
 */
public class AdminOperationalUtil
{
	private static Logger logger = Logger.getLogger(AdminOperationalUtil.class.getName());
	private static AdminOperationalUtil instance = null;

	/** The kind of setting: SiteConfigSettings.CONFIGID, table, primary key. */
	private static final Object[][] CONFIGS = {
		{"OperationalHours", 1, "OperationalHoursDef", "OPERATIONALHOURSDEFID"},
		{"Holidays", 2, "HolidayDefinition", "HOLIDAYDEFINITIONID"},
		{"BusinessRules", 5, "RuleDefinition", "RULEID"},
		{"SLA", 6, "SLADefinition", "SLAID"}};

	public static synchronized AdminOperationalUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AdminOperationalUtil();
		}
		return instance;
	}

	private static Object[] getConfig(String configType)
	{
		for (Object[] config : CONFIGS)
		{
			if (config[0].equals(configType))
			{
				return config;
			}
		}
		throw new IllegalArgumentException("Unknown kind of site setting: " + configType);
	}

	public Long getReferedSiteID(Long siteId, int configId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
	}

	public Map getPureReferedSites(int configId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getPureReferedSites(configId);
	}

	public DataObject getSiteDetails(Long siteId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getSiteDetails(siteId);
	}

	/**
	 * The operational hours of the site (the organization's for null), with their hours and days.
	 */
	public DataObject getOperationalHoursDO(Long siteId) throws Exception
	{
		return getOperationalHoursDO(siteId, null);
	}

	/** The same, limited to the operational hours that meet the criteria (all for null). */
	private DataObject getOperationalHoursDO(Long siteId, Criteria criteria) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
		sq.addJoin(new com.adventnet.ds.query.Join("OperationalHoursDef", "HoursOfOperation", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		sq.addJoin(new com.adventnet.ds.query.Join("OperationalHoursDef", "DaysOfOperation", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
		sq.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
		sq.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
		Criteria site = new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteId, QueryConstants.EQUAL);
		sq.setCriteria(criteria == null ? site : site.and(criteria));
		return ResourcesUtil.getInstance().get(sq);
	}

	public DataObject getHolidayDefDO(Long siteId, Criteria criteria) throws Exception
	{
		return getSettingDO("HolidayDefinition", siteId, criteria);
	}

	public DataObject getSLADefintionDO(Long siteId, Criteria criteria) throws Exception
	{
		return getSettingDO("SLADefinition", siteId, criteria, "SLA_SelectQuery", "SLAID");
	}

	public DataObject getBusinessRuleDO(Long siteId, Criteria criteria) throws Exception
	{
		return getSettingDO("RuleDefinition", siteId, criteria, "Rule_SelectQuery", "RULEID");
	}

	/**
	 * The rows of the setting's table of the site (the organization's for null) that meet the
	 * criteria.
	 */
	private DataObject getSettingDO(String tableName, Long siteId, Criteria criteria) throws Exception
	{
		Criteria site = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
		return ResourcesUtil.getInstance().get(tableName, criteria == null ? site : site.and(criteria));
	}

	/** The same, with the rows of the setting's stored query (queryTable, by the setting's key), which its callers read. */
	private DataObject getSettingDO(String tableName, Long siteId, Criteria criteria, String queryTable, String key) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addJoin(new com.adventnet.ds.query.Join(tableName, queryTable, new String[]{key}, new String[]{key}, com.adventnet.ds.query.Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		sq.addSelectColumn(Column.getColumn(queryTable, "*"));
		Criteria site = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
		sq.setCriteria(criteria == null ? site : site.and(criteria));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * Copies the organization's new setting (its rows in settingDO) to each site that refers to
	 * the organization's settings of that kind.
	 */
	public void addConfigToReferedSites(DataObject settingDO, String configType, Criteria criteria) throws Exception
	{
		Object[] config = getConfig(configType);
		for (Object siteId : getPureReferedSites((Integer) config[1]).keySet())
		{
			copyToSite(settingDO, (String) config[2], (String) config[3], (Long) siteId);
		}
	}

	/**
	 * Deletes the copies (the rows that meet the criteria) of an organization's setting that was
	 * deleted, from the sites that refer to it.
	 */
	public void deleteReferingSiteConfigs(Criteria criteria, String configType) throws Exception
	{
		Object[] config = getConfig(configType);
		List sites = new ArrayList(getPureReferedSites((Integer) config[1]).keySet());
		if (sites.isEmpty())
		{
			return;
		}
		String tableName = (String) config[2];
		Criteria copies = new Criteria(Column.getColumn(tableName, "SITEID"), sites.toArray(), QueryConstants.IN);
		ResourcesUtil.getInstance().delete(criteria == null ? copies : copies.and(criteria));
	}

	/**
	 * After a change of the organization's setting: the sites' copies of it as it was (oldCriteria)
	 * are replaced by copies of it as it is (newCriteria; all the organization's rows of the kind
	 * for null).
	 */
	public void updateReferredSitesSettings(DataObject beforeUpdateDO, String configType, Criteria newCriteria, Criteria oldCriteria, SelectQueryImpl beforeUpdateQuery) throws Exception
	{
		Object[] config = getConfig(configType);
		String tableName = (String) config[2];
		deleteReferingSiteConfigs(oldCriteria, configType);
		DataObject current = "OperationalHours".equals(configType) ? getOperationalHoursDO(null, newCriteria)
			: "SLA".equals(configType) ? getSLADefintionDO(null, newCriteria)
			: "BusinessRules".equals(configType) ? getBusinessRuleDO(null, newCriteria)
			: getSettingDO(tableName, null, newCriteria);
		addConfigToReferedSites(current, configType, newCriteria);
		logger.log(Level.FINE, "The sites that refer to the organization's {0} now have its copy", configType);
	}

	public void updateReferedSitesSettings(DataObject beforeUpdateDO, String configType, Criteria newCriteria, Criteria oldCriteria, SelectQueryImpl beforeUpdateQuery) throws Exception
	{
		updateReferredSitesSettings(beforeUpdateDO, configType, newCriteria, oldCriteria, beforeUpdateQuery);
	}

	/**
	 * Adds a copy of each row of the table in source for the site, and of the rows of the other
	 * tables in source that hang on it (by its key column), with the copy's new key.
	 */
	private void copyToSite(DataObject source, String tableName, String keyColumn, Long siteId) throws Exception
	{
		if (source == null || !source.containsTable(tableName))
		{
			return;
		}
		Iterator rows = source.getRows(tableName);
		while (rows.hasNext())
		{
			Row original = (Row) rows.next();
			Object oldKey = original.get(keyColumn);
			DataObject copy = ResourcesUtil.getInstance().constructDataObject();
			Row main = newCopy(original, tableName);
			main.set("SITEID", siteId);
			copy.addRow(main);
			copy = ResourcesUtil.getInstance().add(copy);
			Object newKey = copy.getFirstValue(tableName, keyColumn);
			List tables = source.getTableNames();
			for (int i = 0; tables != null && i < tables.size(); i++)
			{
				String child = (String) tables.get(i);
				if (child.equals(tableName))
				{
					continue;
				}
				DataObject children = ResourcesUtil.getInstance().constructDataObject();
				Iterator childRows = source.getRows(child, new Criteria(Column.getColumn(child, keyColumn), oldKey, QueryConstants.EQUAL));
				while (childRows.hasNext())
				{
					Row childCopy = newCopy((Row) childRows.next(), child);
					childCopy.set(keyColumn, newKey);
					children.addRow(childCopy);
				}
				if (!children.isEmpty())
				{
					ResourcesUtil.getInstance().add(children);
				}
			}
		}
	}

	/**
	 * A new row of the table with the values of the row but its primary key, so that it is added
	 * (a row read back is written over the row it was read from) with a key of its own.
	 */
	private Row newCopy(Row row, String tableName) throws Exception
	{
		Row copy = new Row(tableName);
		for (Object column : row.getColumns())
		{
			if (!row.getPKColumns().contains(column))
			{
				copy.set((String) column, row.get((String) column));
			}
		}
		return copy;
	}

	/* ---------------- technicians: the help desk's operations ---------------- */

	public void deleteTechnicians(String[] techIds, Long userId) throws Exception
	{
		HDAdminOperationalUtil.getInstance().deleteTechnicians(techIds, userId);
	}

	public void moveTechniciansAsRequesters(String[] techIds, Long userId) throws Exception
	{
		HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(techIds, userId);
	}

	public void removeRegisteredDevices(String[] techIds) throws Exception
	{
		HDAdminOperationalUtil.getInstance().removeRegisteredDevices(techIds);
	}

	public void moveScheduledReportsOwnership(Long[] techIds, Long userId) throws Exception
	{
		HDAdminOperationalUtil.getInstance().moveScheduledReportsOwnership(techIds, userId);
	}
}
