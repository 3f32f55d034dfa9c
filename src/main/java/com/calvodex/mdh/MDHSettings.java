package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The help desks (portals) of the organization and what keeps their data apart.
 *
 * Each help desk is a HelpDeskDetails row, with its type (HelpDeskTypeDefinition: it, hr,
 * facility ...), its status (HelpDeskStatusDefinition: New, Production, Pre-Production, Retired)
 * and its owners (HelpDeskOwners). The first one made is the default help desk. With more than
 * one, the server is set up for many help desks: the rows of the tables that have a HELPDESKID
 * column (the direct MDH tables) belong to one help desk, or to all of them when it is null, and
 * each help desk's records take their ids from the help desk's own range (up to CURRENTBATCHEND,
 * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK ids long). The tables whose rows refer to those tables
 * (the referred MDH tables) follow them.
 */
public class MDHSettings
{
	private static Logger logger = Logger.getLogger(MDHSettings.class.getName());
	private static MDHSettings instance = null;

	/** Tables whose user columns are not checked against the help desk's users. */
	public final Set<String> skipUserValidationTables = new HashSet<String>(Arrays.asList("AaaUser", "AaaLogin", "SDUser", "PortalUsers", "PortalTechnicians", "ErrorLog"));

	/** The tables of the help desks themselves. */
	private static final List<String> CORE_TABLES = Arrays.asList("HelpDeskDetails", "HelpDeskOwners", "HelpDeskTypeDefinition", "HelpDeskStatusDefinition", "PortalUsers", "PortalTechnicians");
	/** The user tables that a help desk's rows refer to. */
	private static final List<String> USER_TABLES = Arrays.asList("AaaUser", "SDUser");
	/** The roles that may create, update and delete the organization's help desks. */
	private static final List<String> CUD_ROLES = Arrays.asList("SDOrgAdmin");

	private Boolean mdhSetup = null;
	private Long newlyCreatedHelpdeskId = null;
	private boolean helpdeskCreationMode = false;
	private boolean helpdeskUpdateMode = false;
	private boolean helpdeskDeletionMode = false;
	private List<String> directMDHTables = null;
	private List<String> referredMDHTables = null;
	private List<String> referredNullableMDHTables = null;
	private Map<Long, Long> usersDefaultPortal = null;
	private final Map<Long, String> errorMessages = new ConcurrentHashMap<Long, String>();

	public static synchronized MDHSettings getInstance()
	{
		if (instance == null)
		{
			instance = new MDHSettings();
		}
		return instance;
	}

	/* ================= the help desks ================= */

	/**
	 * The help desks with their type and status, cached against the three tables.
	 */
	public DataObject getHelpDeskDetailsDOCache() throws Exception
	{
		DataObject helpdesks = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS_DO");
		return helpdesks != null ? helpdesks : loadHelpDeskDetails();
	}

	private DataObject loadHelpDeskDetails() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		sq.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		sq.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "*"));
		sq.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("HelpDeskDetails", "ID"), true));
		DataObject helpdesks = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sq);
		CacheUtil.addToCache("HELPDESK_DETAILS_DO", helpdesks, Arrays.asList("HelpDeskDetails", "HelpDeskTypeDefinition", "HelpDeskStatusDefinition"));
		return helpdesks;
	}

	private Row getHelpdeskRow(Long helpdeskId) throws Exception
	{
		return helpdeskId == null ? null : getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
	}

	private Row getReferredRow(String tableName, Object id) throws Exception
	{
		return id == null ? null : getHelpDeskDetailsDOCache().getRow(tableName, new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.EQUAL));
	}

	/**
	 * The help desk's status (New, Production, Pre-Production, Retired), or null.
	 */
	public String getHelpdeskStatus(Long helpdeskId) throws Exception
	{
		Row helpdesk = getHelpdeskRow(helpdeskId);
		Row status = helpdesk == null ? null : getReferredRow("HelpDeskStatusDefinition", helpdesk.get("STATUSID"));
		return status == null ? null : (String) status.get("INTERNAL_NAME");
	}

	public String getHelpdeskStatus() throws Exception
	{
		return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Status id to name.
	 */
	public Map getPortalStatusDetails() throws Exception
	{
		Map statuses = new LinkedHashMap();
		Iterator rows = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskStatusDefinition", (Criteria) null).getRows("HelpDeskStatusDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			statuses.put(row.get("ID"), row.get("INTERNAL_NAME"));
		}
		return statuses;
	}

	public Long getPortalStatusId(String statusName) throws Exception
	{
		for (Object entry : getPortalStatusDetails().entrySet())
		{
			if (statusName.equals(((Map.Entry) entry).getValue()))
			{
				return (Long) ((Map.Entry) entry).getKey();
			}
		}
		return null;
	}

	/**
	 * Help desk id to its status.
	 */
	public Map<Long, String> getHelpdeskStatusNameDetails() throws Exception
	{
		Map<Long, String> statuses = new LinkedHashMap<Long, String>();
		for (Long helpdeskId : getAllHelpdeskNames().keySet())
		{
			statuses.put(helpdeskId, getHelpdeskStatus(helpdeskId));
		}
		return statuses;
	}

	/**
	 * Id to name of every help desk, in the order they were made; an IllegalStateException when
	 * they can't be read (logged as well).
	 */
	public Map<Long, String> getAllHelpdeskNames()
	{
		Map<Long, String> names = new LinkedHashMap<Long, String>();
		try
		{
			Iterator rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				names.put((Long) row.get("ID"), (String) (row.get("DISPLAYNAME") != null ? row.get("DISPLAYNAME") : row.get("NAME")));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "The help desks could not be read", e);
			throw new IllegalStateException("The help desks could not be read", e);
		}
		return names;
	}

	/**
	 * Id to name of the help desks that are not retired and whose licence holds.
	 */
	public CustomMap<Long, String> getHelpdeskDetails()
	{
		CustomMap<Long, String> names = new CustomMap<Long, String>();
		try
		{
			names.putAll(getAllHelpdeskNames());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The help desks could not be read", e);
		}
		names.keySet().removeIf(id -> {
			try
			{
				return isRetiredOrLicenseExpiredHelpdesk(id);
			}
			catch (Exception e)
			{
				return true;
			}
		});
		return names;
	}

	/**
	 * The help desks in production.
	 */
	public Map<Long, String> getProductionPortals()
	{
		Map<Long, String> portals = getHelpdeskDetails();
		portals.keySet().removeIf(id -> !isProductionHelpdesk(id));
		return portals;
	}

	/**
	 * The IT help desks.
	 */
	public Map<Long, String> getITPortals() throws Exception
	{
		Map<Long, String> portals = getHelpdeskDetails();
		portals.keySet().removeIf(id -> {
			try
			{
				return !isITHelpdesk(id);
			}
			catch (Exception e)
			{
				return true;
			}
		});
		return portals;
	}

	public String getHelpdeskName(Long helpdeskId)
	{
		try
		{
			return getAllHelpdeskNames().get(helpdeskId);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unable to read the help desks", e);
			return null;
		}
	}

	/**
	 * The name of a help desk that the users may not reach (retired, or its licence expired);
	 * null for the others.
	 */
	public String getRestrictedHelpdeskName(Long helpdeskId) throws Exception
	{
		return isRetiredOrLicenseExpiredHelpdesk(helpdeskId) ? getHelpdeskName(helpdeskId) : null;
	}

	/**
	 * The help desk's name in at most three letters, for ids shown to users.
	 */
	public String getAbbreviatePortalName(Long helpdeskId) throws Exception
	{
		String name = getHelpdeskName(helpdeskId);
		String letters = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "");
		return letters.length() > 3 ? letters.substring(0, 3) : letters;
	}

	/**
	 * The first help desk made.
	 */
	public Long getDefaultHelpdeskId()
	{
		try
		{
			Iterator<Long> ids = getAllHelpdeskNames().keySet().iterator();
			return ids.hasNext() ? ids.next() : null;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The help desks could not be read", e);
		}
	}

	public boolean isDefaultHelpdesk(Long helpdeskId)
	{
		Long defaultId = getDefaultHelpdeskId();
		return helpdeskId == null ? defaultId == null : helpdeskId.equals(defaultId);
	}

	public boolean isValidHelpdeskId(Long helpdeskId) throws Exception
	{
		return helpdeskId != null && getAllHelpdeskNames().containsKey(helpdeskId);
	}

	/**
	 * The id the next help desk takes.
	 */
	public Long getNewHelpDeskId()
	{
		long max = 0;
		try
		{
			for (Long id : getAllHelpdeskNames().keySet())
			{
				max = Math.max(max, id);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The help desks could not be read", e);
		}
		return max + 1;
	}

	/**
	 * The short name of the help desk type (it, hr, facility ...).
	 */
	public String getPortalShortName(Long typeId) throws Exception
	{
		Row type = getReferredRow("HelpDeskTypeDefinition", typeId);
		return type == null ? null : (String) type.get("SHORT_NAME");
	}

	public String getPortalShortNameForHelpdesk(Long helpdeskId) throws Exception
	{
		Row helpdesk = getHelpdeskRow(helpdeskId);
		return helpdesk == null ? MDHConstants.IT_SHORTNAME : getPortalShortName((Long) helpdesk.get("TYPEID"));
	}

	public String getPortalShortNameForHelpdesk() throws Exception
	{
		return getPortalShortNameForHelpdesk(currentHelpdesk());
	}

	private Long currentHelpdesk() throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return helpdeskId != null ? helpdeskId : getDefaultHelpdeskId();
	}

	public boolean isITHelpdesk(Long helpdeskId) throws Exception
	{
		return MDHConstants.IT_SHORTNAME.equals(getPortalShortNameForHelpdesk(helpdeskId));
	}

	public boolean isITHelpdesk() throws Exception
	{
		return isITHelpdesk(currentHelpdesk());
	}

	public boolean isProductionHelpdesk(Long helpdeskId)
	{
		try
		{
			return MDHConstants.PRODUCTION.equals(getHelpdeskStatus(helpdeskId));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isRetiredHelpdesk(Long helpdeskId)
	{
		try
		{
			return MDHConstants.RETIRED.equals(getHelpdeskStatus(helpdeskId));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The help desks could not be read", e);
		}
	}

	/**
	 * A help desk whose licence component (LICENSE_COMPONENT_NAME) the installed licence does not
	 * hold.
	 */
	public boolean isLicenseExpiredHelpdesk(Long helpdeskId)
	{
		try
		{
			Row helpdesk = getHelpdeskRow(helpdeskId);
			String component = helpdesk == null ? null : (String) helpdesk.get("LICENSE_COMPONENT_NAME");
			return component != null && !ServiceDeskUtil.getInstance().checkModuleInLicense(component);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The help desks could not be read", e);
		}
	}

	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
	{
		return isRetiredHelpdesk(helpdeskId) || isLicenseExpiredHelpdesk(helpdeskId);
	}

	/**
	 * Writes to a help desk are allowed unless it is retired.
	 */
	public boolean canAllowHelpdeskDBOperations(String helpdeskStatus)
	{
		return !MDHConstants.RETIRED.equals(helpdeskStatus);
	}

	public boolean canAllowHelpdeskDBOperations() throws Exception
	{
		return canAllowHelpdeskDBOperations(getHelpdeskStatus());
	}

	/* ================= many help desks ================= */

	/**
	 * Whether the server has more than one help desk (set once it is known).
	 */
	public boolean isMDHSetup()
	{
		if (mdhSetup == null)
		{
			try
			{
				mdhSetup = getAllHelpdeskNames().size() > 1;
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Unable to read the help desks", e);
				return false;
			}
		}
		return mdhSetup;
	}

	public void setMDHSetup(boolean setup)
	{
		mdhSetup = setup;
	}

	/**
	 * The asset management build has a single help desk.
	 */
	public boolean isAssetBuild()
	{
		try
		{
			return ServiceDeskUtil.getInstance().isAssetBuild();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unable to read the build", e);
			return false;
		}
	}

	public void enableHelpDeskCreationMode(Long helpdeskId)
	{
		helpdeskCreationMode = true;
		newlyCreatedHelpdeskId = helpdeskId;
	}

	public void removeHelpDeskCreationMode()
	{
		helpdeskCreationMode = false;
	}

	/**
	 * The help desk is being changed (its settings, owners or licence): its data may be written
	 * whatever its status.
	 */
	public void enableHelpDeskUpdateMode(Long helpdeskId)
	{
		helpdeskUpdateMode = true;
		logger.log(Level.FINE, "The help desk {0} is being updated", helpdeskId);
	}

	public void removeHelpDeskUpdateMode()
	{
		helpdeskUpdateMode = false;
	}

	/**
	 * The help desk is being deleted: its data may be removed whatever its status.
	 */
	public void enableHelpDeskDeletionMode(Long helpdeskId)
	{
		helpdeskDeletionMode = true;
		logger.log(Level.FINE, "The help desk {0} is being deleted", helpdeskId);
	}

	public void removeHelpDeskDeletionMode()
	{
		helpdeskDeletionMode = false;
	}

	/**
	 * Reads the help desks again (after one of them changed).
	 */
	public void reloadHelpDeskDetailsDOCache() throws Exception
	{
		loadHelpDeskDetails();
	}

	public boolean isHelpDeskCreationInProcess()
	{
		return helpdeskCreationMode;
	}

	public boolean isHelpDeskUpdateInProcess()
	{
		return helpdeskUpdateMode;
	}

	public boolean isHelpDeskDeletionInProcess()
	{
		return helpdeskDeletionMode;
	}

	public boolean isHelpdeskOperationInProcess()
	{
		return helpdeskCreationMode || helpdeskUpdateMode || helpdeskDeletionMode;
	}

	public void addNewlyCreatedHelpdeskIdIntoCache(Long helpdeskId)
	{
		newlyCreatedHelpdeskId = helpdeskId;
	}

	public void removeNewlyCreatedHelpdeskIdFromCache()
	{
		newlyCreatedHelpdeskId = null;
	}

	/**
	 * Whether the running work is a database migration (the sdp.is.dbmigration setting).
	 */
	public boolean isMigrationOperationInvoked()
	{
		return Boolean.getBoolean("sdp.is.dbmigration");
	}

	/**
	 * The message of a help desk check that failed in the thread, for the page to show.
	 */
	public String getMDHErrorMessage(Long threadId)
	{
		return errorMessages.remove(threadId);
	}

	public void setMDHErrorMessage(Long threadId, String message)
	{
		errorMessages.put(threadId, message);
	}

	/* ================= the ids of each help desk ================= */

	/**
	 * The help desk's range of ids: start to end (the MAX_NO_OF_ROWS_PER_HELPDESK ids up to its
	 * CURRENTBATCHEND; with no batch, those of its place in the order).
	 */
	public Map<Long, Long> getAllowedRange(Long helpdeskId) throws Exception
	{
		Row helpdesk = getHelpdeskRow(helpdeskId);
		Object batchEnd = helpdesk == null ? null : helpdesk.get("CURRENTBATCHEND");
		long end = batchEnd != null ? ((Number) batchEnd).longValue() : helpdeskId * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
		Map<Long, Long> range = new LinkedHashMap<Long, Long>();
		range.put(end - MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK + 1, end);
		return range;
	}

	/**
	 * The current help desk's range.
	 */
	public Map<Long, Long> getAllowedRange() throws Exception
	{
		return getAllowedRange(currentHelpdesk());
	}

	/**
	 * Whether the id belongs to the current help desk (always, with a single help desk).
	 */
	public boolean isInAllowedRange(long id) throws Exception
	{
		if (!isMDHSetup())
		{
			return true;
		}
		for (Map.Entry<Long, Long> range : getAllowedRange().entrySet())
		{
			if (id >= range.getKey() && id <= range.getValue())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The help desk whose range holds the id.
	 */
	public Long getHelpdeskId(Long id) throws Exception
	{
		for (Long helpdeskId : getAllHelpdeskNames().keySet())
		{
			for (Map.Entry<Long, Long> range : getAllowedRange(helpdeskId).entrySet())
			{
				if (id >= range.getKey() && id <= range.getValue())
				{
					return helpdeskId;
				}
			}
		}
		return getDefaultHelpdeskId();
	}

	/**
	 * Whether the next ids (from start to end) would leave the help desk's range.
	 */
	public boolean isAllocatedRangeReached(Long helpdeskId, Long start, Long end) throws Exception
	{
		for (Map.Entry<Long, Long> range : getAllowedRange(helpdeskId).entrySet())
		{
			if (start >= range.getKey() && end <= range.getValue())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Where the help desk's ids start: the given start when it lies in the help desk's range,
	 * else the range's start.
	 */
	public Long getNewStartSequence(Long helpdeskId, Long start, String sequenceName) throws Exception
	{
		Map.Entry<Long, Long> range = getAllowedRange(helpdeskId).entrySet().iterator().next();
		if (start != null && start >= range.getKey() && start <= range.getValue())
		{
			return start;
		}
		logger.log(Level.FINE, "Sequence {0} of help desk {1} starts at {2}", new Object[]{sequenceName, helpdeskId, range.getKey()});
		return range.getKey();
	}

	/**
	 * The condition that keeps the table's column to the current help desk's range of ids.
	 */
	public Criteria getRangeCriteria(String tableName, String columnName) throws Exception
	{
		Criteria criteria = null;
		for (Map.Entry<Long, Long> range : getAllowedRange().entrySet())
		{
			Criteria inRange = new Criteria(Column.getColumn(tableName, columnName), new Long[]{range.getKey(), range.getValue()}, QueryConstants.BETWEEN);
			criteria = criteria == null ? inRange : criteria.or(inRange);
		}
		return criteria;
	}

	/**
	 * Gives the help desk its next range of ids (after those it has used up, as an instance
	 * backup restored into it needs more) and reads the help desks again.
	 */
	public void addNewStartSequenceForInstanceBackup(Long helpdeskId) throws Exception
	{
		Map.Entry<Long, Long> range = getAllowedRange(helpdeskId).entrySet().iterator().next();
		long lastEnd = range.getValue();
		for (Iterator rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); rows.hasNext();)
		{
			long end = getAllowedRange((Long) ((Row) rows.next()).get("ID")).values().iterator().next();
			if (end > lastEnd)
			{
				lastEnd = end;
			}
		}
		UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("HelpDeskDetails");
		update.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL));
		update.setUpdateColumn("CURRENTBATCHEND", Long.valueOf(lastEnd + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK));
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(update);
		reloadHelpDeskDetailsDOCache();
	}

	/* ================= the tables of the help desks ================= */

	/**
	 * The tables that have a HELPDESKID column.
	 */
	public synchronized List<String> getMDHTables() throws Exception
	{
		if (directMDHTables == null)
		{
			directMDHTables = new ArrayList<String>();
			for (TableDefinition table : MetaDataUtil.getTableDefinitions())
			{
				if (table.hasColumn(MDHConstants.HELPDESKID) && !CORE_TABLES.contains(table.getTableName()))
				{
					directMDHTables.add(table.getTableName());
				}
			}
		}
		return directMDHTables;
	}

	public boolean isDirectMDHTable(String tableName) throws Exception
	{
		return getMDHTables().contains(tableName);
	}

	/**
	 * The tables whose rows refer (by a foreign key) to a direct MDH table's rows.
	 */
	public synchronized List<String> getReferredMDHTables() throws Exception
	{
		if (referredMDHTables == null)
		{
			referredMDHTables = new ArrayList<String>();
			referredNullableMDHTables = new ArrayList<String>();
			for (TableDefinition table : MetaDataUtil.getTableDefinitions())
			{
				if (getMDHTables().contains(table.getTableName()))
				{
					continue;
				}
				for (ForeignKeyDefinition fk : table.getForeignKeyList())
				{
					if (getMDHTables().contains(fk.getMasterTableName()))
					{
						referredMDHTables.add(table.getTableName());
						String column = (String) fk.getFkColumns().get(0);
						ColumnDefinition definition = table.getColumnDefinitionByName(column);
						if (definition != null && definition.isNullable())
						{
							referredNullableMDHTables.add(table.getTableName());
						}
						break;
					}
				}
			}
		}
		return referredMDHTables;
	}

	public boolean isMDHTable(String tableName) throws Exception
	{
		return isDirectMDHTable(tableName) || getReferredMDHTables().contains(tableName);
	}

	/**
	 * A referred MDH table whose reference may be empty (its rows may belong to no help desk).
	 */
	public synchronized boolean isReferredNullableMDHTable(String tableName) throws Exception
	{
		getReferredMDHTables();
		return referredNullableMDHTables.contains(tableName);
	}

	/**
	 * The direct MDH tables that QueryInterceptor leaves unstamped as a whole: none. A table whose
	 * HELPDESKID may be empty is not one of them: the interceptor stamps its rows and decides itself,
	 * table by table, which stay common (an empty HELPDESKID).
	 */
	public List<String> getCommonMDHTables() throws Exception
	{
		return new ArrayList<String>();
	}

	/**
	 * The tables of neither kind.
	 */
	public List<String> getNonMDHTables() throws Exception
	{
		List<String> tables = new ArrayList<String>();
		for (TableDefinition table : MetaDataUtil.getTableDefinitions())
		{
			if (!isMDHTable(table.getTableName()))
			{
				tables.add(table.getTableName());
			}
		}
		return tables;
	}

	public boolean isHelpDeskCoreTable(String tableName)
	{
		return CORE_TABLES.contains(tableName);
	}

	/**
	 * A table made for one help desk (its name ends with _ and the help desk's id).
	 */
	public boolean isDynamicTable(String tableName) throws Exception
	{
		int underscore = tableName.lastIndexOf('_');
		if (underscore < 0)
		{
			return false;
		}
		String suffix = tableName.substring(underscore + 1);
		return suffix.matches("[0-9]+") && isValidHelpdeskId(Long.valueOf(suffix));
	}

	/**
	 * The current help desk's own copy of the table (table_id) where it has one, else the table.
	 */
	public String getDynamicTableName(String tableName)
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId == null || helpdeskId.equals(getDefaultHelpdeskId()))
		{
			return tableName;
		}
		String dynamic = tableName + "_" + helpdeskId;
		return MetaDataUtil.findTableDefinition(dynamic) != null ? dynamic : tableName;
	}

	/**
	 * The current help desk's own list view of that name (view_id) where it has one.
	 */
	public String getPortalViewName(String viewName) throws Exception
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId == null || isDefaultHelpdesk(helpdeskId))
		{
			return viewName;
		}
		DataObject views = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName + "_" + helpdeskId, QueryConstants.EQUAL));
		return views.isEmpty() ? viewName : viewName + "_" + helpdeskId;
	}

	public synchronized void addDirectMDHTableToCache(String tableName) throws Exception
	{
		if (!getMDHTables().contains(tableName))
		{
			directMDHTables.add(tableName);
		}
	}

	public synchronized void removeDirectMDHTableFromCache(String tableName) throws Exception
	{
		getMDHTables().remove(tableName);
	}

	public synchronized void addReferredMDHTableToCache(String tableName) throws Exception
	{
		if (!getReferredMDHTables().contains(tableName))
		{
			referredMDHTables.add(tableName);
		}
	}

	public synchronized void removeReferredMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables().remove(tableName);
	}

	public synchronized void removeReferredNullableMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables();
		referredNullableMDHTables.remove(tableName);
	}

	/**
	 * The tables' lists are made again from the tables as they now are.
	 */
	public synchronized void reloadHelpdeskTableRelatedCache()
	{
		directMDHTables = null;
		referredMDHTables = null;
		referredNullableMDHTables = null;
	}

	/**
	 * After another server of the cluster changed the tables.
	 */
	public void reloadMultiPortalTablesForLB()
	{
		reloadHelpdeskTableRelatedCache();
		mdhSetup = null;
	}

	/**
	 * Table to its columns that refer to users (AaaUser, SDUser).
	 */
	public Map<String, List<String>> getReferredUserTables() throws Exception
	{
		Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
		for (TableDefinition table : MetaDataUtil.getTableDefinitions())
		{
			for (ForeignKeyDefinition fk : table.getForeignKeyList())
			{
				if (USER_TABLES.contains(fk.getMasterTableName()))
				{
					tables.computeIfAbsent(table.getTableName(), k -> new ArrayList<String>()).add((String) fk.getFkColumns().get(0));
				}
			}
		}
		return tables;
	}

	/**
	 * The tables whose primary key is a user's id.
	 */
	public List<String> getReferredPKUserTables() throws Exception
	{
		List<String> tables = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : getReferredUserTables().entrySet())
		{
			TableDefinition table = MetaDataUtil.getTableDefinitionByName(entry.getKey());
			if (!table.getPrimaryKey().getColumnList().isEmpty() && entry.getValue().containsAll(table.getPrimaryKey().getColumnList()))
			{
				tables.add(entry.getKey());
			}
		}
		return tables;
	}

	public boolean isColumnReferringUserTable(String tableName, String columnName) throws Exception
	{
		List<String> columns = getReferredUserTables().get(tableName);
		return columns != null && columns.contains(columnName);
	}

	/**
	 * Whether the column refers to the configuration items' table (BaseElement).
	 */
	public boolean isColumnReferringCITable(String tableName, String columnName) throws Exception
	{
		return isColumnReferring(tableName, columnName, Collections.singletonList("BaseElement"));
	}

	/**
	 * Whether the column refers to a table of the help desks' data.
	 */
	public boolean isColumnReferringMDHTable(TableDefinition table, String columnName) throws Exception
	{
		return isColumnReferring(table.getTableName(), columnName, getMDHTables()) || isColumnReferring(table.getTableName(), columnName, getReferredMDHTables());
	}

	public boolean isReferringMDHTable(TableDefinition table, String columnName) throws Exception
	{
		return isColumnReferringMDHTable(table, columnName);
	}

	private boolean isColumnReferring(String tableName, String columnName, List<String> masters) throws Exception
	{
		TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
		for (ForeignKeyDefinition fk : table.getForeignKeyList())
		{
			if (masters.contains(fk.getMasterTableName()) && fk.getFkColumns().contains(columnName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Table to its columns that refer to a help desk's technicians (PortalTechnicians).
	 */
	public Map<String, List<String>> getPortalTechnicianRefTables() throws Exception
	{
		Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
		for (TableDefinition table : MetaDataUtil.getTableDefinitions())
		{
			for (ForeignKeyDefinition fk : table.getForeignKeyList())
			{
				if ("PortalTechnicians".equals(fk.getMasterTableName()))
				{
					tables.computeIfAbsent(table.getTableName(), k -> new ArrayList<String>()).add((String) fk.getFkColumns().get(0));
				}
			}
		}
		return tables;
	}

	public boolean isReferringPortalTechnicianTable(String tableName) throws Exception
	{
		return getPortalTechnicianRefTables().containsKey(tableName);
	}

	public boolean isReferringPortalTechUserIDColumn(String tableName, String columnName) throws Exception
	{
		List<String> columns = getPortalTechnicianRefTables().get(tableName);
		return columns != null && columns.contains(columnName);
	}

	/**
	 * The personalizations of list views (flexi list views) are per help desk.
	 */
	public boolean isFlexiPersonalizationInvolvedTable(String tableName)
	{
		return tableName != null && tableName.startsWith("Flexi");
	}

	/**
	 * A list view shared by all the help desks: one that no help desk owns (its HELPDESKID is
	 * empty).
	 */
	public boolean isCommonFlexiListview(Long viewId) throws Exception
	{
		DataObject view = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("FlexiListView", new Criteria(Column.getColumn("FlexiListView", "ID"), viewId, QueryConstants.EQUAL));
		return !view.isEmpty() && view.getFirstValue("FlexiListView", MDHConstants.HELPDESKID) == null;
	}

	/**
	 * Whether the cached data of the tables holds rows of the help desks (none named: no).
	 */
	public boolean isMDHTableInvolvedInMickeyCache(List tables) throws Exception
	{
		if (tables == null)
		{
			return false;
		}
		for (Object table : tables)
		{
			if (isMDHTable(String.valueOf(table)))
			{
				return true;
			}
		}
		return false;
	}

	/* ================= queries over the help desks' data ================= */

	/**
	 * The criteria that keeps the table to the current help desk's rows and the common ones.
	 */
	public Criteria updateHelpdeskCriteria(String tableName) throws Exception
	{
		return updateHelpdeskCriteria(tableName, true);
	}

	/**
	 * With withCommon the rows common to all help desks are kept too; null when the table is no
	 * direct MDH table or the server has a single help desk.
	 */
	public Criteria updateHelpdeskCriteria(String tableName, boolean withCommon) throws Exception
	{
		if (!isMDHSetup() || !isDirectMDHTable(tableName) || MDHThreadLocal.isOrgAdminOperationEnabled())
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(tableName, MDHConstants.HELPDESKID), currentHelpdesk(), QueryConstants.EQUAL);
		return withCommon ? criteria.or(new Criteria(Column.getColumn(tableName, MDHConstants.HELPDESKID), null, QueryConstants.EQUAL)) : criteria;
	}

	/**
	 * Adds to the query the help desk criteria of each of its direct MDH tables.
	 */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception
	{
		updateHelpdeskCriteria(query, true);
	}

	public void updateHelpdeskCriteria(SelectQuery query, boolean withCommon) throws Exception
	{
		Criteria criteria = query.getCriteria();
		for (Table table : query.getTableList())
		{
			Criteria helpdesk = updateHelpdeskCriteria(table.getTableName(), withCommon);
			if (helpdesk != null)
			{
				String alias = table.getTableAlias() != null ? table.getTableAlias() : table.getTableName();
				Criteria aliased = new Criteria(Column.getColumn(alias, MDHConstants.HELPDESKID), currentHelpdesk(), QueryConstants.EQUAL);
				if (withCommon)
				{
					aliased = aliased.or(new Criteria(Column.getColumn(alias, MDHConstants.HELPDESKID), null, QueryConstants.EQUAL));
				}
				criteria = criteria == null ? aliased : criteria.and(aliased);
			}
		}
		query.setCriteria(criteria);
	}

	/**
	 * A report's SQL with the help desk condition in place of its HELPDESK_CRITERIA mark ("1=1"
	 * with a single help desk).
	 */
	public String updateHelpdeskCriteriaForReport(String sql) throws Exception
	{
		String condition = isMDHSetup() ? "(HELPDESKID = " + currentHelpdesk() + " OR HELPDESKID IS NULL)" : "1=1";
		return sql.replace("HELPDESK_CRITERIA", condition);
	}

	/**
	 * The criteria that keeps the user table to the current help desk's users.
	 */
	public Criteria getUserCriteria(String tableName) throws Exception
	{
		if (!isMDHSetup())
		{
			return null;
		}
		SelectQuery users = new SelectQueryImpl(Table.getTable("PortalUsers"));
		users.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		users.setCriteria(new Criteria(Column.getColumn("PortalUsers", MDHConstants.HELPDESKID), currentHelpdesk(), QueryConstants.EQUAL));
		String column = "AaaUser".equals(tableName) ? "USER_ID" : "USERID";
		return new Criteria(Column.getColumn(tableName, column), new com.adventnet.ds.query.DerivedColumn("USERID", users), QueryConstants.IN);
	}

	/** Reads, writes and deletes across all help desks. */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
	}

	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws Exception
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(tableName, criteria);
	}

	public DataObject addAllHelpdeskData(DataObject dataObject) throws Exception
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dataObject);
	}

	public DataObject updateAllHelpdeskData(DataObject dataObject) throws Exception
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(dataObject);
	}

	public int updateAllHelpdeskData(UpdateQuery updateQuery) throws Exception
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(updateQuery);
	}

	public int deleteAllHelpdeskData(Criteria criteria) throws Exception
	{
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(criteria);
	}

	/**
	 * The row of a history keeps the integration that made the change (the thread's
	 * integration key) where its table has an INTEGRATIONKEY column.
	 */
	public void updateIntegrationKeyForHistoryOperation(DataObject dataObject, Row row) throws Exception
	{
		String key = MDHThreadLocal.getIntegrationKey();
		if (key != null && row.getTableDefinition() != null && row.getTableDefinition().hasColumn("INTEGRATIONKEY"))
		{
			row.set("INTEGRATIONKEY", key);
			dataObject.updateRow(row);
		}
	}

	/* ================= users and their help desks ================= */

	/**
	 * Whether the logged-in user administers the organization (all its help desks).
	 */
	public boolean isOrganizationAdmin()
	{
		try
		{
			return ServiceDeskUtil.getInstance().isUserContainsRole(MDHConstants.SDORGADMIN);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unable to read the user's roles", e);
			return false;
		}
	}

	public ArrayList getAllOrganizationAdmins() throws Exception
	{
		return new ArrayList(ServiceDeskUtil.getInstance().getTechsWithRole(MDHConstants.SDORGADMIN, "userid").keySet());
	}

	public List getCUDRoles()
	{
		return CUD_ROLES;
	}

	/**
	 * The owners of the help desk (HelpDeskOwners).
	 */
	public List getHelpdeskOwnerIds(Long helpdeskId) throws Exception
	{
		List owners = new ArrayList();
		Iterator rows = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", MDHConstants.HELPDESKID), helpdeskId, QueryConstants.EQUAL)).getRows("HelpDeskOwners");
		while (rows.hasNext())
		{
			owners.add(((Row) rows.next()).get("OWNEDBY"));
		}
		return owners;
	}

	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception
	{
		return getHelpdeskOwnerIds(helpdeskId).contains(userId);
	}

	/**
	 * Whether the user owns any help desk.
	 */
	public boolean isPortalOwner(Long userId) throws Exception
	{
		return !SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userId, QueryConstants.EQUAL)).isEmpty();
	}

	public boolean isPortalOwner() throws Exception
	{
		return isPortalOwner(ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The help desks (id to name) the user may reach: those where the user is a user
	 * (PortalUsers), all of them for the organization's administrators; retired ones left out.
	 */
	public Map getAccessiblePortals(Long userId) throws Exception
	{
		Map<Long, String> all = getHelpdeskDetails();
		if (userId == null || ServiceDeskUtil.getInstance().isUserContainsRole(MDHConstants.SDORGADMIN, userId) || !isMDHSetup())
		{
			return all;
		}
		Map portals = new LinkedHashMap();
		Iterator rows = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)).getRows("PortalUsers");
		while (rows.hasNext())
		{
			Long helpdeskId = (Long) ((Row) rows.next()).get(MDHConstants.HELPDESKID);
			if (all.containsKey(helpdeskId))
			{
				portals.put(helpdeskId, all.get(helpdeskId));
			}
		}
		return portals;
	}

	public Map getAccessiblePortals() throws Exception
	{
		return getAccessiblePortals(ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The help desks the user can reach or be given (all that are not retired for those who may
	 * reach them all).
	 */
	public Map<Long, String> getAvailablePortals(Long userId) throws Exception
	{
		return new LinkedHashMap<Long, String>(getAccessiblePortals(userId));
	}

	/**
	 * Whether the user is a technician in any help desk (PortalTechnicians).
	 */
	public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception
	{
		return !SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL)).isEmpty();
	}

	/**
	 * The id of the user's PortalUsers row in the current help desk.
	 */
	public Long getPortalUserPKID(Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", MDHConstants.HELPDESKID), currentHelpdesk(), QueryConstants.EQUAL));
		DataObject user = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalUsers", criteria);
		return user.isEmpty() ? null : (Long) user.getFirstValue("PortalUsers", "ID");
	}

	/**
	 * Whether the help desk is closed to the user: retired or licence expired, or not among the
	 * user's help desks. An org admin operation runs under the help desk's negated id
	 * (MDHThreadLocal.enableOrgAdminOperation): its help desk is checked.
	 */
	public boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId) throws Exception
	{
		helpdeskId = Math.abs(helpdeskId);
		return isRetiredOrLicenseExpiredHelpdesk(helpdeskId) || !getAccessiblePortals(userId).containsKey(helpdeskId);
	}

	/**
	 * User id to the help desk each user works in by default (UserDefaultHelpDesk), read once and
	 * kept.
	 */
	public synchronized Map<Long, Long> getAllUsersDefaultPortal() throws Exception
	{
		if (usersDefaultPortal == null)
		{
			Map<Long, Long> defaults = new ConcurrentHashMap<Long, Long>();
			DataObject rows = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserDefaultHelpDesk", (Criteria) null);
			for (Iterator it = rows.getRows("UserDefaultHelpDesk"); it.hasNext();)
			{
				Row row = (Row) it.next();
				if (row.get("USERID") != null && row.get("HELPDESKID") != null)
				{
					defaults.put((Long) row.get("USERID"), (Long) row.get("HELPDESKID"));
				}
			}
			usersDefaultPortal = defaults;
		}
		return usersDefaultPortal;
	}

	public void updateUserDefaultCache(Long userId, Long helpdeskId) throws Exception
	{
		getAllUsersDefaultPortal().put(userId, helpdeskId);
	}

	/**
	 * Forgets the user's default help desk when it is that one (the user left it or it is gone).
	 */
	public void removeUserDefaultPortalFromCache(Long userId, Long helpdeskId) throws Exception
	{
		getAllUsersDefaultPortal().remove(userId, helpdeskId);
	}

	/**
	 * The help desk the user works in: the one chosen last (the user's preference), else the
	 * first the user may reach.
	 */
	public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception
	{
		Map portals = getAccessiblePortals(userId);
		Long accountId = userId == null ? null : MDHUsers.getInstance().getAccountId(userId);
		if (accountId != null)
		{
			String chosen = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), MDHConstants.CURRENT_PORTALID);
			if (chosen != null && portals.containsKey(Long.valueOf(chosen)))
			{
				return Long.valueOf(chosen);
			}
		}
		return portals.isEmpty() ? getDefaultHelpdeskId() : (Long) portals.keySet().iterator().next();
	}

	public Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return getUserDefaultHelpdesk(ServiceDeskUtil.getInstance().getLoggedInUserID(request), request);
	}

	/**
	 * Keeps the help desk the user switched to; false when the user may not reach it or was in
	 * it already.
	 */
	public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception
	{
		if (!getAccessiblePortals(userId).containsKey(helpdeskId) || helpdeskId.equals(getUserDefaultHelpdesk(userId, request)))
		{
			return false;
		}
		Long accountId = MDHUsers.getInstance().getAccountId(userId);
		ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), MDHConstants.CURRENT_PORTALID, helpdeskId.toString());
		return true;
	}

	/**
	 * The help desk a page without login belongs to: the request's PORTALID (parameter, header or
	 * cookie), else the default one.
	 */
	public Long getNonLoginPortalId(HttpServletRequest request) throws Exception
	{
		String portal = request.getParameter(MDHConstants.PORTALID);
		if (portal == null)
		{
			portal = request.getHeader(MDHConstants.PORTALID);
		}
		Cookie[] cookies = request.getCookies();
		for (int i = 0; portal == null && cookies != null && i < cookies.length; i++)
		{
			if (MDHConstants.PORTALID.equals(cookies[i].getName()))
			{
				portal = cookies[i].getValue();
			}
		}
		try
		{
			if (portal != null && portal.matches("[0-9]+") && isValidHelpdeskId(Long.valueOf(portal)))
			{
				return Long.valueOf(portal);
			}
		}
		catch (NumberFormatException e)
		{
			logger.log(Level.FINE, "The portal id of the request is out of range", e);
		}
		return getDefaultHelpdeskId();
	}

	public Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return getNonLoginPortalId(request);
	}

	/**
	 * A call of the REST API (not one made by the product's own pages).
	 */
	public boolean isPureRestAPICall(HttpServletRequest request)
	{
		String uri = request.getRequestURI();
		return uri != null && uri.contains("/api/") && request.getHeader("X-ZCSRF-TOKEN") == null;
	}

	/* ================= backup and restore of one help desk ================= */

	public boolean isMDHTableForInstanceBackup(String tableName) throws Exception
	{
		return isMDHTable(tableName);
	}

	public boolean isMDHTableForInstanceLevelBackupRestore(String tableName) throws Exception
	{
		return isDirectMDHTable(tableName);
	}

	public List<String> getReferredMDHTablesForInstanceBackup() throws Exception
	{
		return getReferredMDHTables();
	}

	public boolean isReferringMDHTableForInstanceBackup(TableDefinition table, String columnName) throws Exception
	{
		return isColumnReferringMDHTable(table, columnName);
	}

	public boolean isColumnReferringUserTableForInstanceBackup(String tableName, String columnName) throws Exception
	{
		return isColumnReferringUserTable(tableName, columnName);
	}

	public Map<String, List<String>> getPortalTechnicianRefTablesForInstanceBackup() throws Exception
	{
		return getPortalTechnicianRefTables();
	}

	public boolean isReferringPortalTechUserIDColumnForInstanceBackup(String tableName, String columnName) throws Exception
	{
		return isReferringPortalTechUserIDColumn(tableName, columnName);
	}

	/**
	 * How the table refers to its parent: under the parent's name the parent's column referred
	 * to, under the table's name the list of its referring columns (of the first foreign key, or
	 * of all of them when allKeys).
	 */
	public Map getRelationshipColumns(String parentTable, String tableName, boolean allKeys) throws Exception
	{
		Map columns = new HashMap();
		ArrayList<String> referring = new ArrayList<String>();
		List<ForeignKeyDefinition> keys = MetaDataUtil.getForeignKeys(tableName, parentTable);
		for (ForeignKeyDefinition fk : keys == null ? new ArrayList<ForeignKeyDefinition>() : keys)
		{
			if (!columns.containsKey(parentTable) && !fk.getFkRefColumns().isEmpty())
			{
				columns.put(parentTable, fk.getFkRefColumns().get(0));
			}
			referring.addAll(fk.getFkColumns());
			if (!allKeys)
			{
				break;
			}
		}
		columns.put(tableName, referring);
		return columns;
	}

	/**
	 * The help desk's tables whose rows carry the time they were made (a CREATEDTIME or
	 * CREATED_TIME column), each with that column: a new help desk's copies of their rows get the
	 * time of its making.
	 */
	public Map<String, String> getAutoPopulateDateColumnDetails() throws Exception
	{
		Map<String, String> columns = new HashMap<String, String>();
		for (String tableName : getMDHTables())
		{
			TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
			for (String column : new String[]{"CREATEDTIME", "CREATED_TIME"})
			{
				if (table != null && table.hasColumn(column))
				{
					columns.put(tableName, column);
					break;
				}
			}
		}
		return columns;
	}

	/**
	 * Column of the table to the parent's column it refers to (with all the foreign keys between
	 * them when allKeys).
	 */
	public Map getRelationshipColumnsForInstanceBackup(String parentTable, String tableName, boolean allKeys) throws Exception
	{
		Map columns = new LinkedHashMap();
		List<ForeignKeyDefinition> keys = MetaDataUtil.getForeignKeys(tableName, parentTable);
		for (ForeignKeyDefinition fk : keys == null ? new ArrayList<ForeignKeyDefinition>() : keys)
		{
			for (int i = 0; i < fk.getFkColumns().size(); i++)
			{
				columns.put(fk.getFkColumns().get(i), fk.getFkRefColumns().get(i));
			}
			if (!allKeys)
			{
				break;
			}
		}
		return columns;
	}

	/**
	 * The SQL condition that keeps the table's column to the current help desk's range of ids.
	 */
	public String getRangeWhereItemInStringForInstanceBackup(String tableName, String columnName) throws Exception
	{
		StringBuilder condition = new StringBuilder();
		for (Map.Entry<Long, Long> range : getAllowedRange().entrySet())
		{
			condition.append(condition.length() > 0 ? " OR " : "").append(tableName).append('.').append(columnName).append(" BETWEEN ").append(range.getKey()).append(" AND ").append(range.getValue());
		}
		return condition.toString();
	}

	/**
	 * Puts into the map the tables that refer to the table, each with its referring columns.
	 */
	public void loadReferredTablesForInstanceBackup(String tableName, Map<String, Object> referringTables) throws Exception
	{
		List<ForeignKeyDefinition> keys = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		for (ForeignKeyDefinition fk : keys == null ? new ArrayList<ForeignKeyDefinition>() : keys)
		{
			referringTables.put(fk.getSlaveTableName(), new ArrayList(fk.getFkColumns()));
		}
	}
}
