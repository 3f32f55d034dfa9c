package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.setup.form.TechAutoAssignConfigForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Technician auto-assign: picks the technician of a new request among the technicians of its group
 * (or all technicians), by round robin (the one whose last assignment is the oldest, from
 * Tech_Last_Assign_Time) or by load balancing (the one with the fewest open requests). The settings
 * are GlobalConfig rows of the TECHAUTOASSIGN category.
 */
public class TechAutoAssignUtil
{
	private static Logger logger = Logger.getLogger(TechAutoAssignUtil.class.getName());
	private static TechAutoAssignUtil instance = null;

	public static final String CATEGORY = "TECHAUTOASSIGN";
	public static final String ROUND_ROBIN = "Round Robin";
	public static final String LOAD_BALANCING = "Load Balancing";

	public static synchronized TechAutoAssignUtil getInstance()
	{
		if (instance == null)
		{
			instance = new TechAutoAssignUtil();
		}
		return instance;
	}

	/* ================= settings ================= */

	public boolean isTechAutoAssignEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(getConfig("TAA_ENABLED"));
	}

	/** Auto-assign covers service requests as well as incidents whenever it is on. */
	public boolean isTAAEnabledForServiceRequests() throws Exception
	{
		return isTechAutoAssignEnabled();
	}

	public String getTAAModel() throws Exception
	{
		String model = getConfig("TAA_MODEL");
		return model == null ? ROUND_ROBIN : model;
	}

	public boolean isTAAExceptionsAllowed() throws Exception
	{
		return "true".equalsIgnoreCase(getConfig("TAA_ALLOWEXCEPTION"));
	}

	/**
	 * The criteria of the requests that are not auto-assigned: those of the stored query that
	 * TAA_EXCEPTION_QUERYID names; null when there is none.
	 */
	public Criteria getTAAExceptionCriteria() throws Exception
	{
		String queryID = getConfig("TAA_EXCEPTION_QUERYID");
		if (queryID == null || queryID.trim().length() == 0)
		{
			return null;
		}
		return com.adventnet.ds.query.util.QueryUtil.getSelectQuery(Long.valueOf(queryID.trim())).getCriteria();
	}

	/** Auto-assign runs when a request is added, and also when it is edited if WHENTOEXEC says so. */
	public boolean isTAAEnabledForThisOp(DataObject wodo, String reqOperation) throws Exception
	{
		if ("ADD".equals(reqOperation))
		{
			return true;
		}
		return "EDIT".equals(reqOperation) && "ADD_EDIT".equals(getConfig("TAA_WHENTOEXEC"));
	}

	/**
	 * A request is auto-assigned only while it has no technician, and, unless TAA_WHILEADDTO is
	 * ALL, only when it is in a group.
	 */
	public boolean canDoTAAAfterApplyToCheck(DataObject wodo, String reqOperation) throws Exception
	{
		Row states = wodo.getRow("WorkOrderStates");
		if (states == null || states.get("OWNERID") != null)
		{
			return false;
		}
		return getGroupID(wodo) != null || "ALL".equals(getConfig("TAA_WHILEADDTO"));
	}

	/** The form shows the stored settings. */
	public void setTAAConfig(TechAutoAssignConfigForm form, HttpServletRequest request) throws Exception
	{
		form.setEnableTAA(String.valueOf(isTechAutoAssignEnabled()));
		form.setModel(getTAAModel());
		form.setWhenToExec(getConfig("TAA_WHENTOEXEC"));
		form.setTaaWhileAddTo(getConfig("TAA_WHILEADDTO"));
		form.setAllowExclusion(getConfig("TAA_ALLOWEXCLUSION"));
		form.setAllowException(getConfig("TAA_ALLOWEXCEPTION"));
		form.setOnlineTechsOnly(getConfig("TAA_ONLINETECHSONLY"));
		List excluded = getExcludedTechs();
		String[] techs = new String[excluded.size()];
		for (int i = 0; i < techs.length; i++)
		{
			techs[i] = excluded.get(i).toString();
		}
		form.setTechArray(techs);
		request.setAttribute("selTechsDO", getSelectedTechsDO(String.join(",", techs)));
	}

	/** Stores the settings of the form; a field left empty turns its option off. */
	public void saveTAAConfigSettings(TechAutoAssignConfigForm form, HttpServletRequest request) throws Exception
	{
		setConfig("TAA_ENABLED", String.valueOf("true".equalsIgnoreCase(form.getEnableTAA()) || "on".equalsIgnoreCase(form.getEnableTAA())));
		setConfig("TAA_MODEL", form.getModel() == null ? ROUND_ROBIN : form.getModel());
		setConfig("TAA_WHENTOEXEC", form.getWhenToExec() == null ? "ADD" : form.getWhenToExec());
		setConfig("TAA_WHILEADDTO", form.getTaaWhileAddTo() == null ? "GROUP" : form.getTaaWhileAddTo());
		setConfig("TAA_ALLOWEXCLUSION", String.valueOf("true".equalsIgnoreCase(form.getAllowExclusion())));
		setConfig("TAA_ALLOWEXCEPTION", String.valueOf("true".equalsIgnoreCase(form.getAllowException())));
		setConfig("TAA_ONLINETECHSONLY", String.valueOf("true".equalsIgnoreCase(form.getOnlineTechsOnly())));
		String[] techs = form.getTechArray();
		setConfig("TAA_EXCLUDETECHS", techs == null ? "" : String.join(",", techs));
	}

	/* ================= technicians and groups ================= */

	/** The ids of the groups that the technician belongs to. */
	public Vector getQueueForTech(Long techID) throws Exception
	{
		Vector queues = new Vector();
		DataObject mapping = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, QueryConstants.EQUAL));
		Iterator rows = mapping.getRows("Queue_Technician");
		while (rows.hasNext())
		{
			queues.add(((Row) rows.next()).get("QUEUEID"));
		}
		return queues;
	}

	/** Every group-technician mapping. */
	public DataObject getQueueTechMappingDO() throws Exception
	{
		return DataAccess.get("Queue_Technician", (Criteria) null);
	}

	/** The users of the comma-separated ids (the technicians picked in the exclusion popup). */
	public DataObject getSelectedTechsDO(String selTechs) throws Exception
	{
		List ids = parseIDs(selTechs);
		if (ids.isEmpty())
		{
			return DataAccess.constructDataObject();
		}
		return DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids.toArray(), QueryConstants.IN));
	}

	/* ================= assignment ================= */

	/** Makes the technician the owner of the request in the data object (nothing when null). */
	public void assignTechToWorkOrder(DataObject woDO, Long techID) throws Exception
	{
		if (techID == null)
		{
			return;
		}
		Row states = woDO.getRow("WorkOrderStates");
		states.set("OWNERID", techID);
		states.set("ASSIGNEDTIME", Long.valueOf(System.currentTimeMillis()));
		woDO.updateRow(states);
	}

	/** The technician now owns a request that was not his before: a change of owner by edit. */
	public boolean isTechAssignedByTAA(Long techID, Long oldOwnerID)
	{
		return techID != null && !techID.equals(oldOwnerID);
	}

	/** Marks now as the technician's last assignment, the order round robin follows. */
	public synchronized void checkAndUpdateLAT(Long techID) throws Exception
	{
		if (techID == null)
		{
			return;
		}
		DataObject lat = DataAccess.get("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), techID, QueryConstants.EQUAL));
		Long now = Long.valueOf(System.currentTimeMillis());
		if (lat.containsTable("Tech_Last_Assign_Time"))
		{
			Row row = lat.getFirstRow("Tech_Last_Assign_Time");
			row.set("LASTREQASSIGNEDTIME", now);
			lat.updateRow(row);
			DataAccess.update(lat);
		}
		else
		{
			Row row = new Row("Tech_Last_Assign_Time");
			row.set("TECHNICIANID", techID);
			row.set("LASTREQASSIGNEDTIME", now);
			DataObject added = DataAccess.constructDataObject();
			added.addRow(row);
			DataAccess.add(added);
		}
	}

	/** Assigns the candidate whose last assignment is the oldest (never assigned first). */
	public Long applyRoundRobin(DataObject wodo) throws Exception
	{
		List candidates = getCandidates(wodo);
		Map lastAssigned = getLastAssignedTimes(candidates);
		Long chosen = null;
		long oldest = Long.MAX_VALUE;
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			Long techID = (Long) it.next();
			long time = lastAssigned.containsKey(techID) ? ((Long) lastAssigned.get(techID)).longValue() : 0L;
			if (time < oldest)
			{
				oldest = time;
				chosen = techID;
			}
		}
		return assign(wodo, chosen, "Round Robin");
	}

	/** Assigns the candidate with the fewest open requests; a tie goes to the oldest last assignment. */
	public Long applyLoadBalancing(DataObject wodo) throws Exception
	{
		List candidates = getCandidates(wodo);
		if (candidates.isEmpty())
		{
			return null;
		}
		Map openCount = new HashMap();
		SelectQuery open = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		open.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
		open.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		open.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		open.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), candidates.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL)));
		Iterator rows = DataAccess.get(open).getRows("WorkOrderStates");
		while (rows.hasNext())
		{
			Object owner = ((Row) rows.next()).get("OWNERID");
			Integer count = (Integer) openCount.get(owner);
			openCount.put(owner, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		}
		Map lastAssigned = getLastAssignedTimes(candidates);
		Long chosen = null;
		int fewest = Integer.MAX_VALUE;
		long oldest = Long.MAX_VALUE;
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			Long techID = (Long) it.next();
			Integer count = (Integer) openCount.get(techID);
			int load = count == null ? 0 : count.intValue();
			long time = lastAssigned.containsKey(techID) ? ((Long) lastAssigned.get(techID)).longValue() : 0L;
			if (load < fewest || (load == fewest && time < oldest))
			{
				fewest = load;
				oldest = time;
				chosen = techID;
			}
		}
		return assign(wodo, chosen, "Load Balancing");
	}

	private Long assign(DataObject wodo, Long techID, String model) throws Exception
	{
		if (techID == null)
		{
			logger.log(Level.INFO, "{0}: no technician to assign", model);
			return null;
		}
		assignTechToWorkOrder(wodo, techID);
		checkAndUpdateLAT(techID);
		logger.log(Level.INFO, "{0}: technician {1} assigned", new Object[]{model, techID});
		return techID;
	}

	/**
	 * The technicians of the request's group (all technicians when it has none), less the
	 * excluded ones when exclusion is on, and only those signed in when TAA_ONLINETECHSONLY is on;
	 * in id order.
	 */
	private List getCandidates(DataObject wodo) throws Exception
	{
		Long groupID = getGroupID(wodo);
		SelectQuery techs;
		if (groupID != null)
		{
			techs = new SelectQueryImpl(Table.getTable("Queue_Technician"));
			techs.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
			techs.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
			techs.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupID, QueryConstants.EQUAL));
		}
		else
		{
			techs = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
			techs.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
		}
		String table = groupID != null ? "Queue_Technician" : "HelpDeskCrew";
		List candidates = new ArrayList();
		Iterator rows = DataAccess.get(techs).getRows(table);
		while (rows.hasNext())
		{
			Long techID = (Long) ((Row) rows.next()).get("TECHNICIANID");
			if (!candidates.contains(techID))
			{
				candidates.add(techID);
			}
		}
		if ("true".equalsIgnoreCase(getConfig("TAA_ALLOWEXCLUSION")))
		{
			candidates.removeAll(getExcludedTechs());
		}
		if ("true".equalsIgnoreCase(getConfig("TAA_ONLINETECHSONLY")) && !candidates.isEmpty())
		{
			candidates.retainAll(getSignedInUsers(candidates));
		}
		java.util.Collections.sort(candidates);
		return candidates;
	}

	private List getSignedInUsers(List users) throws Exception
	{
		SelectQuery sessions = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		sessions.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sessions.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sessions.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sessions.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sessions.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), users.toArray(), QueryConstants.IN)));
		List signedIn = new ArrayList();
		Iterator rows = DataAccess.get(sessions).getRows("AaaLogin");
		while (rows.hasNext())
		{
			signedIn.add(((Row) rows.next()).get("USER_ID"));
		}
		return signedIn;
	}

	private Map getLastAssignedTimes(List techIDs) throws Exception
	{
		Map times = new HashMap();
		if (techIDs.isEmpty())
		{
			return times;
		}
		Iterator rows = DataAccess.get("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), techIDs.toArray(), QueryConstants.IN)).getRows("Tech_Last_Assign_Time");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			times.put(row.get("TECHNICIANID"), row.get("LASTREQASSIGNEDTIME"));
		}
		return times;
	}

	private Long getGroupID(DataObject wodo) throws Exception
	{
		Row queue = wodo.containsTable("WorkOrder_Queue") ? wodo.getFirstRow("WorkOrder_Queue") : null;
		return queue == null ? null : (Long) queue.get("QUEUEID");
	}

	private List getExcludedTechs() throws Exception
	{
		return parseIDs(getConfig("TAA_EXCLUDETECHS"));
	}

	private static List parseIDs(String ids)
	{
		List parsed = new ArrayList();
		if (ids != null)
		{
			for (String id : ids.split(","))
			{
				if (id.trim().length() > 0)
				{
					parsed.add(Long.valueOf(id.trim()));
				}
			}
		}
		return parsed;
	}

	private String getConfig(String parameter) throws Exception
	{
		DataObject config = DataAccess.get("GlobalConfig", configCriteria(parameter));
		return config.containsTable("GlobalConfig") ? (String) config.getFirstValue("GlobalConfig", "PARAMVALUE") : null;
	}

	private void setConfig(String parameter, String value) throws Exception
	{
		DataObject config = DataAccess.get("GlobalConfig", configCriteria(parameter));
		if (config.containsTable("GlobalConfig"))
		{
			Row row = config.getFirstRow("GlobalConfig");
			row.set("PARAMVALUE", value);
			config.updateRow(row);
			DataAccess.update(config);
		}
		else
		{
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", CATEGORY);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			DataObject added = DataAccess.constructDataObject();
			added.addRow(row);
			DataAccess.add(added);
		}
	}

	private static Criteria configCriteria(String parameter)
	{
		return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), CATEGORY, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
	}
}
