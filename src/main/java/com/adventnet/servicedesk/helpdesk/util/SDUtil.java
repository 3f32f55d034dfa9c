package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The help desk's definitions (statuses, priorities, urgencies, impacts, request types, risks,
 * stages, services, categories) by id and name, and the formatting of times for a user. Each
 * definition table is read whole and cached against itself.
 */
public class SDUtil
{
	// The business rules' default mail and SMS (as ImportInstance and the rule page's links name them); a rule's own
	// take its id after them (NotificationUtil.getNotificationTypeName).
	public static final String emailBusinessRuleStr = "BusinessRule_EMail";
	public static final String smsBusinessRuleStr = "BusinessRule_SMS";

	private static SDUtil instance = null;

	public static synchronized SDUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SDUtil();
		}
		return instance;
	}

	/**
	 * All the rows of the table, cached against it.
	 */
	private static DataObject getTableDO(String tableName) throws Exception
	{
		String key = "SDUTIL_" + tableName;
		DataObject rows = (DataObject) CacheUtil.getFromCache(key);
		if (rows == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			rows = ResourcesUtil.getInstance().get(sq);
			CacheUtil.addToCache(key, rows, Collections.singletonList(tableName));
		}
		return rows;
	}

	/**
	 * Id to name of the table's rows: all of them with withDeleted, else those not deleted and
	 * the one kept (a value already chosen that may have been deleted since).
	 */
	private static Hashtable getDefinition(String tableName, String idColumn, String nameColumn, Object keepId, boolean withDeleted) throws Exception
	{
		Hashtable definitions = new Hashtable();
		Iterator rows = getTableDO(tableName).getRows(tableName);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Object id = row.get(idColumn);
			boolean deleted = row.getTableDefinition() != null && row.getTableDefinition().hasColumn("ISDELETED") && Boolean.TRUE.equals(row.get("ISDELETED"));
			if (id != null && row.get(nameColumn) != null && (withDeleted || !deleted || id.equals(keepId)))
			{
				definitions.put(id, row.get(nameColumn));
			}
		}
		return definitions;
	}

	private static String getName(String tableName, String idColumn, String nameColumn, Long id, String defaultValue) throws Exception
	{
		if (id == null)
		{
			return defaultValue;
		}
		Object name = getDefinition(tableName, idColumn, nameColumn, null, true).get(id);
		return name == null ? defaultValue : name.toString();
	}

	/* ---------------- the definitions ---------------- */

	public static Hashtable urgencyDefinition() throws Exception
	{
		return urgencyDefinition(null, false);
	}

	public static Hashtable urgencyDefinition(Long keepId) throws Exception
	{
		return urgencyDefinition(keepId, false);
	}

	public static Hashtable urgencyDefinition(Long keepId, Boolean withDeleted) throws Exception
	{
		return getDefinition("UrgencyDefinition", "URGENCYID", "NAME", keepId, withDeleted);
	}

	public static Hashtable impactDefinition() throws Exception
	{
		return impactDefinition(null, false);
	}

	public static Hashtable impactDefinition(Long keepId) throws Exception
	{
		return impactDefinition(keepId, false);
	}

	public static Hashtable impactDefinition(Long keepId, boolean withDeleted) throws Exception
	{
		return getDefinition("ImpactDefinition", "IMPACTID", "NAME", keepId, withDeleted);
	}

	public static Hashtable getImpactMap() throws Exception
	{
		return impactDefinition(null, true);
	}

	public static Hashtable requestTypeDefinition() throws Exception
	{
		return requestTypeDefinition(null, false);
	}

	public static Hashtable requestTypeDefinition(Long keepId) throws Exception
	{
		return requestTypeDefinition(keepId, false);
	}

	public static Hashtable requestTypeDefinition(Long keepId, Boolean withDeleted) throws Exception
	{
		return getDefinition("RequestTypeDefinition", "REQUESTTYPEID", "NAME", keepId, withDeleted);
	}

	public static Hashtable riskDefinition() throws Exception
	{
		return riskDefinition(null, false);
	}

	public static Hashtable riskDefinition(Long keepId) throws Exception
	{
		return riskDefinition(keepId, false);
	}

	public static Hashtable riskDefinition(Long keepId, boolean withDeleted) throws Exception
	{
		return getDefinition("RiskDefinition", "RISKID", "NAME", keepId, withDeleted);
	}

	public static Hashtable stageDefinition() throws Exception
	{
		return stageDefinition(null, false);
	}

	public static Hashtable stageDefinition(Long keepId) throws Exception
	{
		return stageDefinition(keepId, false);
	}

	public static Hashtable stageDefinition(Long keepId, boolean withDeleted) throws Exception
	{
		return getDefinition("StageDefinition", "STAGEID", "NAME", keepId, withDeleted);
	}

	/**
	 * The services (ServiceDefinition) a request may be for.
	 */
	public static Hashtable serviceDefinition() throws Exception
	{
		return serviceDefinition(null, false);
	}

	public static Hashtable serviceDefinition(Long keepId) throws Exception
	{
		return serviceDefinition(keepId, false);
	}

	public static Hashtable serviceDefinition(Long keepId, Boolean withDeleted) throws Exception
	{
		return getDefinition("ServiceDefinition", "SERVICEID", "NAME", keepId, withDeleted);
	}

	/**
	 * Region id to name (RegionDefinition); with the deleted ones when withDeleted.
	 */
	public Hashtable getRegionDefinition(boolean withDeleted) throws Exception
	{
		return getDefinition("RegionDefinition", "REGIONID", "REGIONNAME", null, withDeleted);
	}

	/**
	 * The id of the stage of that name (StageDefinition).
	 */
	public static Long getStageID(String stageName) throws Exception
	{
		return (Long) getKeyForValue(stageDefinition(null, true), stageName);
	}

	/* ---------------- statuses ---------------- */

	/**
	 * Status id to name of all the statuses of requests.
	 */
	public static Hashtable getAllStatusName() throws Exception
	{
		return getDefinition("StatusDefinition", "STATUSID", "STATUSNAME", null, true);
	}

	/**
	 * Status name to id.
	 */
	public static Hashtable getStatusNameIdMap() throws Exception
	{
		Hashtable byName = new Hashtable();
		Hashtable byId = getAllStatusName();
		for (Object id : byId.keySet())
		{
			byName.put(byId.get(id), id);
		}
		return byName;
	}

	public static String getStatusName(Long statusId, String defaultValue) throws Exception
	{
		return getName("StatusDefinition", "STATUSID", "STATUSNAME", statusId, defaultValue);
	}

	/**
	 * The status's internal name (Open, Closed, Resolved ... whatever it is called for users).
	 */
	/**
	 * Also keeps the internal names of all the statuses in the cache (STATUS_INTERNALNAMES_ALL), where
	 * WorkOrderUtil.statusDefinitionFGA reads them after this call.
	 */
	public static String getStatusInternalName(Long statusId, String defaultValue) throws Exception
	{
		if (CacheUtil.getFromCache(CacheUtil.STATUS_INTERNALNAMES_ALL) == null)
		{
			CacheUtil.addToCache(CacheUtil.STATUS_INTERNALNAMES_ALL, getDefinition("StatusDefinition", "STATUSID", "INTERNALNAME", null, true), Collections.singletonList("StatusDefinition"));
		}
		return getName("StatusDefinition", "STATUSID", "INTERNALNAME", statusId, defaultValue);
	}

	/* ---------------- names ---------------- */

	public static String getPriorityName(Long id, String defaultValue) throws Exception
	{
		return getName("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", id, defaultValue);
	}

	public static String getUrgencyName(Long id, String defaultValue) throws Exception
	{
		return getName("UrgencyDefinition", "URGENCYID", "NAME", id, defaultValue);
	}

	public static String getLevelName(Long id, String defaultValue) throws Exception
	{
		return getName("LevelDefinition", "LEVELID", "LEVELNAME", id, defaultValue);
	}

	public static String getModeName(Long id, String defaultValue) throws Exception
	{
		return getName("ModeDefinition", "MODEID", "MODENAME", id, defaultValue);
	}

	public static String getImpactName(Long id, String defaultValue) throws Exception
	{
		return getName("ImpactDefinition", "IMPACTID", "NAME", id, defaultValue);
	}

	public static String getCategoryName(Long id, String defaultValue) throws Exception
	{
		return getName("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", id, defaultValue);
	}

	public static String getSubCategoryName(Long id, String defaultValue) throws Exception
	{
		return getName("SubCategoryDefinition", "SUBCATEGORYID", "NAME", id, defaultValue);
	}

	public static String getItemName(Long id, String defaultValue) throws Exception
	{
		return getName("ItemDefinition", "ITEMID", "NAME", id, defaultValue);
	}

	/**
	 * The user's name, or defaultValue for no or an unknown user.
	 */
	public static String getUserName(Long userId, String defaultValue) throws Exception
	{
		String name = userId == null ? null : ServiceDeskUtil.getInstance().getUserName(userId);
		return name == null ? defaultValue : name;
	}

	public static String getTechName(Long techId, String defaultValue) throws Exception
	{
		return getUserName(techId, defaultValue);
	}

	public static String getSiteName(Long siteId, String defaultValue) throws Exception
	{
		String name = siteId == null ? null : ServiceDeskUtil.getInstance().getSiteName(siteId);
		return name == null ? defaultValue : name;
	}

	/**
	 * The subcategories (as choices) of the subcategory's category.
	 */
	public ArrayList getAllSubCategoryDetails(Long subCategoryId) throws Exception
	{
		return getSiblings("SubCategoryDefinition", "SUBCATEGORYID", "CATEGORYID", subCategoryId);
	}

	/**
	 * The items (as choices) of the item's subcategory.
	 */
	public ArrayList getAllItemDetails(Long itemId) throws Exception
	{
		return getSiblings("ItemDefinition", "ITEMID", "SUBCATEGORYID", itemId);
	}

	private ArrayList getSiblings(String tableName, String idColumn, String parentColumn, Long id) throws Exception
	{
		DataObject rows = getTableDO(tableName);
		Row row = id == null ? null : rows.getRow(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL));
		Map siblings = new LinkedHashMap();
		if (row != null)
		{
			Iterator it = rows.getRows(tableName, new Criteria(Column.getColumn(tableName, parentColumn), row.get(parentColumn), QueryConstants.EQUAL));
			while (it.hasNext())
			{
				Row sibling = (Row) it.next();
				if (!Boolean.TRUE.equals(sibling.get("ISDELETED")) || id.equals(sibling.get(idColumn)))
				{
					siblings.put(sibling.get(idColumn), sibling.get("NAME"));
				}
			}
		}
		return ServiceDeskUtil.getAsArrayList(siblings, null, null, true);
	}

	/* ---------------- maps ---------------- */

	/**
	 * The first key that holds the value (case not minded for text), or null.
	 */
	public static Object getKeyForValue(Hashtable table, String value)
	{
		return getKeyForValueFromMap(table, value);
	}

	public static Object getKeyForValueFromMap(Map map, String value)
	{
		if (map == null || value == null)
		{
			return null;
		}
		for (Object entry : map.entrySet())
		{
			Object entryValue = ((Map.Entry) entry).getValue();
			if (entryValue != null && value.equalsIgnoreCase(entryValue.toString()))
			{
				return ((Map.Entry) entry).getKey();
			}
		}
		return null;
	}

	/* ---------------- times ---------------- */

	public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		return ServiceDeskUtil.getTimeAsString(userId, time, defaultValue);
	}

	public static String getTimeAsString(Long time, String defaultValue) throws Exception
	{
		return ServiceDeskUtil.getTimeAsString(time, defaultValue);
	}

	public static String getDateAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		return ServiceDeskUtil.getDateAsString(userId, time, defaultValue);
	}

	public static String getDateAsString(Long userId, Long time, String defaultValue, boolean withTime) throws Exception
	{
		return ServiceDeskUtil.getDateAsString(userId, time, defaultValue, withTime);
	}

	/**
	 * The user's date-and-time pattern.
	 */
	public static String getTimeFormatForUser(Long userId) throws Exception
	{
		return ServiceDeskUtil.getDateFormatForUser(userId);
	}

	/**
	 * The time, in milliseconds, of a date written in the pattern, in the logged-in user's time
	 * zone; null for a date that does not fit it.
	 */
	public static Long getDateStringAsLong(String date, String pattern) throws Exception
	{
		if (date == null || date.trim().isEmpty())
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId())));
		try
		{
			return format.parse(date.trim()).getTime();
		}
		catch (java.text.ParseException e)
		{
			return null;
		}
	}

	/**
	 * The holidays of the site (the organization's for -1 or null), as dates.
	 */
	public static ArrayList getHolidays(Long siteId) throws Exception
	{
		Long site = siteId == null || siteId.longValue() == -1L ? null : ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 2);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
		sq.addSelectColumn(Column.getColumn("HolidayDefinition", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), site, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), true));
		DataObject holidays = ResourcesUtil.getInstance().get(sq);
		TimeZone zone = ServiceDeskUtil.getInstance().getTimeZone(site);
		ArrayList dates = new ArrayList();
		Iterator rows = holidays.getRows("HolidayDefinition");
		while (rows.hasNext())
		{
			Object date = ((Row) rows.next()).get("HOLIDAYDATE");
			if (date instanceof Number)
			{
				GregorianCalendar calendar = new GregorianCalendar(zone);
				calendar.setTimeInMillis(((Number) date).longValue());
				dates.add(calendar);
			}
		}
		return dates;
	}
}
