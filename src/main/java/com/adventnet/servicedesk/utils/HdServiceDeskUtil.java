/*
 * Singleton utility that extends ServiceDeskUtil with help-desk lookups and small writes. It
 * covers technicians by queue or site, user lists, status definitions, GlobalConfig switches,
 * recent items, notification and history rows, request-page messages, color-coded admin entries
 * and request edit permission codes. Most reads build a SelectQuery with joins and criteria, run
 * it through persistenceRemote, DataAccessUtil or DBUtilities, and fold the rows into a Hashtable,
 * TreeMap or LinkedHashMap for the caller. Many lookups first try CacheUtil or the cache
 * repository under a string key; on a miss they load from the database and store the result
 * together with the table names it was built from. Callers get the single instance through
 * getInstance, whose constructor wires the DBUtilities and ResourcesUtil helpers and the base
 * ServiceDeskUtil instance that several methods delegate to.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtain the object through getInstance. The constructor is protected and the instance is kept in
 * a static field, so all callers share the same dbUtils, persistenceRemote and moduleTable.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	/**
	 * Set only by getInstance. It stays null if the constructor throws, so the next getInstance
	 * call tries again.
	 */
	private static HdServiceDeskUtil serviceDeskUtil = null;
	/**
	 * Row-level lookups such as getRows, getResultObject and getKeyValueListAsHashtable go through
	 * this helper. It is assigned in the constructor and is public, so other code can read or
	 * replace it.
	 */
	public DBUtilities dbUtils = null;
	/**
	 * Runs most SelectQuery reads in this class and the add and update writes of several methods.
	 * It is assigned in the constructor.
	 */
	public ResourcesUtil persistenceRemote = null;
	private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());
	/**
	 * Used directly only by showLogo; the other cached lookups go through CacheUtil.
	 */
	private static CacheRepository cacheRep = CacheManager.getCacheRepository();
	/**
	 * Base ServiceDeskUtil instance taken in the constructor. getTechsWithRole and getWeekEnds
	 * call it instead of super.
	 */
	private static ServiceDeskUtil sdUtil = null;
	/**
	 * Module key to base table name. It is filled only in the constructor and read by
	 * getSDPModuleBaseTable; a key not put here yields null.
	 */
	HashMap<String, String> moduleTable = new HashMap<String, String>();
	
	
	/**
	 * Fetches the two helper singletons, then runs initLicenseProps, then stores the base instance
	 * in the static sdUtil. An exception at any step propagates out of getInstance and no instance
	 * is kept.
	 */
	protected HdServiceDeskUtil() throws Exception
	{
		dbUtils = DBUtilities.getInstance();
		persistenceRemote = ResourcesUtil.getInstance();
		initLicenseProps();
		sdUtil = ServiceDeskUtil.getInstance();
		// base table of each module
		moduleTable.put("request", "WorkOrder"); 
		moduleTable.put("change", "ChangeDetails");
	}
	
	/**
	 * Lazy creation under the class lock, so concurrent first calls build only one instance; later
	 * calls return that same object.
	 */
	public static synchronized HdServiceDeskUtil getInstance() throws Exception
	{
		if ( serviceDeskUtil == null)
		{
			serviceDeskUtil = new HdServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	/**
	 * Returns technician ID to name for one queue. The queue-to-technician lists are built once
	 * from getQueueTechnicianCache and cached under QUEUETOTECH with Queue_Technician as their
	 * table; names come from getAllTechnician, and any ID without a name there is left out.
	 * queueID must parse as a long, or new Long throws NumberFormatException. Example: rows (queue
	 * 3, tech 5) and (3, 7) with only 5 named give {5=name}; a queue with no rows gives an empty
	 * table.
	 */
	public Hashtable getQueueTechnicians(String queueID) throws Exception 
	{
		logger.log(Level.FINE,"MODIFIED ---->>>>> in HdServiceDeskUtil.getQueueTechnicians");
		Hashtable queueToTech = (Hashtable) CacheUtil.getFromCache("QUEUETOTECH");
		if (queueToTech == null) 
		{
			// Re-reads the cache inside the lock, so a thread that waited while another built the
			// map reuses it instead of building it again.
			synchronized (this) 
			{
				queueToTech = (Hashtable) CacheUtil.getFromCache("QUEUETOTECH");
				if (queueToTech == null) 
				{
					queueToTech = new Hashtable();
					DataObject doWO = getQueueTechnicianCache();
					Iterator iter = doWO.getRows("Queue_Technician");
					while (iter.hasNext())
					{
						Row que = (Row) iter.next();
						Long queueId = (Long) que.get("QUEUEID");
						Long techId = (Long) que.get("TECHNICIANID");
						// Appends to the queue's existing list or starts a new one; putting the
						// same list object back under its key is harmless.
						ArrayList techList = (ArrayList) queueToTech.get(queueId);
						if (techList == null) 
						{
							techList = new ArrayList();
						}
						techList.add(techId);
						queueToTech.put(queueId, techList);
					}
					ArrayList tableNames = new ArrayList();
					tableNames.add("Queue_Technician");
					CacheUtil.addToCache("QUEUETOTECH", queueToTech, tableNames);
				}
			}
		}

		// The cache is keyed by Long queue IDs, so the string argument is converted before the
		// lookup.
		ArrayList techForGroup = (ArrayList) queueToTech.get(new Long(queueID));
		Hashtable technicians = getAllTechnician();
		if (techForGroup == null)
		{
			return new Hashtable();
		}
		else
		{
			Hashtable returnMap = new Hashtable();
			// Hashtable rejects null values, so each ID is copied only when getAllTechnician has a
			// name for it.
			for(int i=0;i<techForGroup.size();i++)
			{
				String name = (String)technicians.get(techForGroup.get(i));
				if(name!=null)
				{
					returnMap.put(techForGroup.get(i),name);
				}
			}
			return returnMap;
		}
	}

	/**
	 * Loads the technicians of one queue straight from the database, joining AaaUser to
	 * Queue_Technician on USER_ID and TECHNICIANID. SQL orders the rows by FIRST_NAME, but the
	 * TreeMap with CompareImpl decides the final order of the USER_ID keys. Returns an empty map
	 * when no rows match or the result lacks AaaUser.
	 */
	public TreeMap getQueueTechniciansAsTree(String queueID, Long userID) throws Exception
	{
		logger.log(Level.FINE,"---->>>>> in getQueueTechniciansAsTree");
		TreeMap queueTechnician = new TreeMap(new CompareImpl());
		String[] joinCol1=new String[]{"USER_ID"};
		String[] joinCol2=new String[]{"TECHNICIANID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser","Queue_Technician",joinCol1,joinCol2,Join.INNER_JOIN);
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		Criteria cr = new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,QueryConstants.EQUAL);
        sq.setCriteria(cr);

		// The SQL string is produced only for the FINE log line; the query itself runs through
		// persistenceRemote below.
		String sqlstr = RelationalAPI.getInstance().getSelectSQL(sq);
		logger.log(Level.FINE, "---->>>>> SQL is {0}" , sqlstr);

		DataObject doWO = persistenceRemote.get(sq);
		if (!doWO.isEmpty() && doWO.containsTable("AaaUser"))
		{
			 Iterator it = doWO.getRows("AaaUser");
			 while(it.hasNext())
			 {
				Row row = (Row)it.next();
				logger.log(Level.FINE,"---->>>>> queueTechnician : {0}", (String)row.get("FIRST_NAME"));
				queueTechnician.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			 }
		}
		logger.log(Level.FINE, " queueTechnician " + queueTechnician);
		return queueTechnician;
	}

	/**
	 * Same as the two-argument form with allAccess true, so all-access technicians are merged in
	 * for any non-null site.
	 */
	public Map getSiteTechnicianAsTree(Long siteID) throws Exception
	{
		return getSiteTechnicianAsTree(siteID,true);
	}

	
	/**
	 * Technicians, meaning HelpDeskCrew members, mapped to siteID through UserSiteMapping, keyed
	 * by USER_ID with FIRST_NAME values. When isIT360 is set, only ACTIVE SDUser rows count. For a
	 * non-null siteID with allAccess true, the technicians from getSDAllAccessTechnicians are
	 * added even without a mapping to this site. A null allAccess with a non-null siteID throws on
	 * unboxing. The merged map then passes through getSortedMap.
	 */
	public Map getSiteTechnicianAsTree(Long siteID, Boolean allAccess) throws Exception
	{
		logger.log(Level.FINE,"in getSiteTechnicianAsTree for site " + siteID);
		Map siteTechnician = new TreeMap<Long, String>(new CompareImpl());
		String[] joinCol1=new String[]{"USER_ID"};
		String[] joinCol2=new String[]{"TECHNICIANID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser","HelpDeskCrew",joinCol1,joinCol2,Join.INNER_JOIN);
		sq.addJoin(j);
		Join userSiteJoin = new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
		sq.addJoin(userSiteJoin);
		sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping","SITEID"),siteID,QueryConstants.EQUAL));
		if(isIT360)
		{
			Criteria usrStatusCriteria = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE", QueryConstants.EQUAL);
			sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
			// The SDUser join comes after setCriteria, so the site criteria already set is read
			// back and ANDed with the status check rather than replaced.
			Criteria usrCri = sq.getCriteria().and(usrStatusCriteria);
			sq.setCriteria(usrCri);
		}
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		if (!doWO.isEmpty() && doWO.containsTable("AaaUser"))
		{
			 Iterator it = doWO.getRows("AaaUser");
			 while(it.hasNext())
			 {
				Row row = (Row)it.next();
				siteTechnician.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			 }
		}
		// The all-access entries go in after the site rows, so their names replace any already
		// present under the same ID.
		if(siteID != null && allAccess){
			siteTechnician.putAll(getSDAllAccessTechnicians(null));
		}
		// Runs after the merge, so the added technicians take part in the order getSortedMap
		// produces.
		siteTechnician = getSortedMap(siteTechnician);
		logger.log(Level.FINE, " siteTechnician " + siteTechnician);		
		return siteTechnician;
	}
	
	/**
	 * -1 is the site value the private overload reads as no site filtering; isAll true also drops
	 * the ACTIVE status filter.
	 */
	public DataObject getAllActiveUser(boolean isAll) throws Exception
	{
		return getAllActiveUser(new Long(-1), isAll);
	}

	/**
	 * Loads AaaUser rows joined to SDUser. c2 stays null when isAll is true, which leaves the
	 * status unfiltered. With siteID -1 only c2 is applied and no sort is added. Any other value,
	 * null included, adds left joins to department and site mapping and keeps users mapped to the
	 * site or in a department of that site, ordered by FIRST_NAME. Example: siteID 4 keeps a user
	 * mapped to site 4 and also one whose department's SITEID is 4.
	 */
	private DataObject getAllActiveUser(Long siteID, boolean isAll)throws Exception 
	{
		Criteria c2 = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		if(!isAll)
		{
			c2 =  new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", QueryConstants.EQUAL);
		}
		DataObject doWO=null;
		if(siteID != null && siteID.longValue()==-1)
		{
			sq.setCriteria(c2);
			doWO = persistenceRemote.get(sq);
		}
		else
		{
			sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
			sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
			sq.addJoin(new Join("SDUser",	"UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("UserDepartment","DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("SDUser",	"UserSiteMapping",new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
			Criteria c1 = new Criteria(Column.getColumn("UserSiteMapping","SITEID"),siteID,QueryConstants.EQUAL);
			// The OR lets a user qualify through either link. The status filter is ANDed
			// afterwards, so it covers both alternatives.
			c1 = c1.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,QueryConstants.EQUAL));
			if(c2 != null)
				c1 = c1.and(c2);
			sq.setCriteria(c1);
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));			
			doWO = persistenceRemote.get(sq);
		}
		return doWO;
	}

	/**
	 * Active users only, across all sites.
	 */
	@Override
	public Hashtable getAllUser() throws Exception 
	{
		return getAllUser(new Long(-1), false);
	}

	/**
	 * With isAll true, users of every status are included.
	 */
	public Hashtable getAllUser(boolean isAll) throws Exception 
	{
		return getAllUser(new Long(-1), isAll);
	}

	/**
	 * Active users limited to one site as getAllActiveUser defines it: mapped directly or through
	 * a department.
	 */
	public Hashtable getAllUser(Long siteID) throws Exception 
	{
		return getAllUser(siteID, false);
	}

	/**
	 * Folds the query result into USER_ID to FIRST_NAME. The map is a Properties, which is a
	 * Hashtable, so every row must carry both values because Hashtable rejects nulls.
	 */
	private Hashtable getAllUser(Long siteID,boolean isAll) throws Exception 
	{
		Hashtable allUser = new Properties();
		DataObject doWO=null;
		if(isAll)
		{
			doWO = getAllActiveUser(siteID, true);
		}
		else
		{
			doWO = getAllActiveUser(siteID, false);
		}
		if(doWO != null)
		{
			Iterator it = doWO.getRows("AaaUser");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				allUser.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			}
		}
		return allUser;
	}
	
	/**
	 * Elements must be Long notification IDs. The first failure ends the loop with a
	 * ServiceDeskException, and rows already inserted for earlier elements remain.
	 */
	public void populateNotifyWOForVector(Vector vec, Long woID, String notifyType,boolean isEscalated) throws ServiceDeskException 
	{
		for (int i=0; i<vec.size();i++) 
		{
			Long notificationID = (Long)vec.get(i);
			populateNotifyWO(notificationID, woID, notifyType, isEscalated);
		}
	}

	/**
	 * Links a sent notification to a work order by inserting a Notify_WorkOrder row. For the
	 * UnpickedQueueReqTechNotify_E-Mail type it also sets ISESCALATED on the work order's
	 * WorkOrder_Queue row. Any exception is wrapped in a ServiceDeskException carrying
	 * ER_POPULATING_NOTIFY_WORKORDER_TABLE, including one from the escalation step after the
	 * insert has already gone through.
	 */
	@Override
	public void populateNotifyWO(Long notificationID, Long woID, String notifyType,boolean isEscalated) throws ServiceDeskException 
	{
		logger.log(Level.FINE, " populateNotifyWO notificationID " + notificationID);
		try 
		{
			DataObject nwDO = persistenceRemote.constructDataObject();
			Row nwRow = new Row("Notify_WorkOrder");
			nwRow.set("NOTIFICATIONID", notificationID);
			nwRow.set("WORKORDERID", woID);
			nwDO.addRow(nwRow);
			logger.log(Level.FINE, " nwDO " + nwDO);
			persistenceRemote.add(nwDO);

			DataObject woDO = persistenceRemote.constructDataObject();
			logger.log(Level.FINE, " woID " + woID);
			woDO = dbUtils.getRows("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woID, QueryConstants.EQUAL));
			
			// The null check comes first, so a missing type skips escalation instead of throwing.
			if(notifyType!=null && notifyType.equals("UnpickedQueueReqTechNotify_E-Mail"))
			{
				DataObject wqDO = dbUtils.getRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woID, QueryConstants.EQUAL));
				logger.log(Level.FINE,"Going to mark ISESCALATED for woID {0}",wqDO);
				if(wqDO != null)
				{
					// getRow returns one WorkOrder_Queue row of the work order, and only that row
					// is marked.
					Row wqRow = wqDO.getRow("WorkOrder_Queue");
					wqRow.set("ISESCALATED", new Boolean(true));
					wqDO.updateRow(wqRow);
				}
				persistenceRemote.update(wqDO); //WorkOrder_Queue, need to update 
			}
		} 
		catch(Exception e) 
		{
			ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_WorkOrder, for the sent notification.", e);
			sde.setErrorCode(ServiceDeskErrorCode.ER_POPULATING_NOTIFY_WORKORDER_TABLE);
			throw sde;
		}
	}
	
	/**
	 * Defaults bulkEdit to false.
	 */
	public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID, Vector udfVector, String tableName, boolean insert) throws Exception
	{
		return insertUDFProps(form, parDO, parID, udfVector, tableName, insert,false);
	}

	/**
	 * Resolves the key column for tableName through getUDFColumnName, so changes there also change
	 * which column links the UDF rows. Everything is then passed to insertUDFProps2Call.
	 */
	public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID, Vector udfVector, String tableName, boolean insert, boolean bulkEdit) throws Exception
	{
		String columnName = getUDFColumnName(tableName);
		return insertUDFProps2Call(form, parDO, parID, udfVector, tableName, columnName, insert, bulkEdit);
	}

	/**
	 * Reads the UDF values of one record after resolving the table's key column the same way.
	 */
	public TreeMap getUDFColumValues(String tableName, Vector udfVector, Long id) throws Exception 
	{
		String columnName = getUDFColumnName(tableName);
		return super.getUDFColumValues4Call(tableName, columnName, udfVector, id);
	}
	
	/**
	 * Writes the form's UDF values, using the key column resolved from tableName.
	 */
	public void setUDFColumValues(String tableName, Vector udfVector, Long id, UDFForm f) throws Exception
	{
		logger.log(Level.FINE, "UDF Vector values .... : {0}", udfVector);
		logger.log(Level.FINE, "Table name : " + tableName + " ID : " + id );
		String columnName = getUDFColumnName (tableName);
		super.setUDFColumValues2Call(tableName, columnName, udfVector, id, f);
	}
	
	/**
	 * Maps a UDF table to the column that holds its parent ID. Exact names are checked first, then
	 * any table whose name contains ServiceReq_, so ServiceReq_12 resolves to WORKORDERID;
	 * anything else falls through to the base class. A null tableName throws on the first equals.
	 */
	@Override
	public String getUDFColumnName(String tableName)
	{
		String columnName = null;
		if( tableName.equals("WorkOrder_Fields") ) 
		{
			columnName = "WORKORDERID";
		}
		else if( tableName.equals("SWorkOrder_Fields") ) 
		{
			columnName = "WORKORDERID";
		}
		else if( tableName.equals("Solution_Fields") ) 
		{
			columnName = "SOLUTIONID";
		}
		else if( tableName.equals("RequestTemplate_UDF") ) 
		{
			columnName = "TEMPLATEID";
		}
		else if( tableName.equals("ServiceCatalog_Fields") ) 
		{
			columnName = "WORKORDERID";
		}
		else if( tableName.equals("WorkLog_Fields") ) 
		{
			columnName = "WORKLOGID";
		}
		else if( tableName.indexOf("ServiceReq_") != -1) 
		{
			columnName = "WORKORDERID";
		}
		else
		{
			columnName = super.getUDFColumnName(tableName);
		}
		return columnName;
	}
	
	
	/**
	 * Maps a status name to its ID using SDUtil.getStatusNameIdMap. onhold in any case is
	 * rewritten to On Hold first, and the match itself is case-sensitive on each key's toString.
	 * Returns null when nothing matches or the map is null or empty. Example: OnHold becomes On
	 * Hold and returns that key's Long, while open does not match Open. A null statusName throws.
	 */
	public Long getStatusID(String statusName) throws Exception
	{
		Long id = null;
		Hashtable hash = SDUtil.getStatusNameIdMap();
		logger.log(Level.FINE, "STATUS_NAMES hashtable " + hash);
		if(statusName.equalsIgnoreCase("onhold"))
			statusName = "On Hold";
		logger.log(Level.FINE, "checking for status "+statusName);
		
		if (hash != null && hash.size() > 0)
		{		
			Enumeration keys = hash.keys(); 
			while(keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				if(key!=null && key.toString().equals(statusName))
				{
					id = (Long)hash.get(key);
					logger.log(Level.FINE, "status id from cache "+id+" for "+statusName);
				}
			}
		}
		return id;
	}
	
	/**
	 * Reads STATUSSTOPCLOCK from the cached StatusDefinition rows and returns null when that data
	 * object is empty. An ID with no matching row leaves row null, so callers must pass an
	 * existing STATUSID.
	 */
	public Boolean getStatusStopClock(Long id) throws Exception
	{
		Boolean stc = null;
		
		DataObject statDO = getStatusDefinitionDO();
		if (!statDO.isEmpty() && statDO.containsTable("StatusDefinition"))
		{
			Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition","STATUSID"), id, QueryConstants.EQUAL));
			stc = (Boolean)row.get("STATUSSTOPCLOCK");
		}
		logger.log(Level.FINE, " StatusStopClock " + stc);
		return stc;
	}
	
	/**
	 * StatusDefinition rows cached under STATUS_DO with StatusDefinition as their table. On a miss
	 * only seven columns are selected, so readers of this object see just those. A clone of the
	 * result is cached and returned; if the result lacks the table, nothing is cached and null is
	 * returned.
	 */
	public DataObject getStatusDefinitionDO() throws Exception
	{
		DataObject statDO = (DataObject)CacheUtil.getFromCache("STATUS_DO");
		if(statDO == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","ISPENDING"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","STATUSCOLOR"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","ISDELETED"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition","INTERNALNAME"));

			DataObject dataObject = persistenceRemote.get(sql);
			if(dataObject.containsTable("StatusDefinition"))
			{
				List tableNames = new ArrayList();
				tableNames.add("StatusDefinition");
				statDO = (DataObject)dataObject.clone();
				CacheUtil.addToCache("STATUS_DO",statDO,tableNames);
			}
			
		}
		return statDO;
	}

	/**
	 * Same lookup as getStatusStopClock but reads ISPENDING; the same existing-ID precondition
	 * applies.
	 */
	public Boolean getIsPending(Long id) throws Exception
	{
		Boolean ip = null;

		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		
		DataObject statDO = getStatusDefinitionDO();		
		if (!statDO.isEmpty() && (statDO.containsTable("StatusDefinition")))
		{
			Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition","STATUSID"), id, QueryConstants.EQUAL));
			ip = (Boolean)row.get("ISPENDING");
		}
		logger.log(Level.FINE, " IsPending " + ip);
		return ip;
	}
	
	// updates the recent items list
	public DataObject updateRecentItemsList(Object id, String module, Long userID) throws Exception
	{
		// No title is supplied, so the display text is looked up by module.
		return updateRecentItemsList(id,module,userID,null);
	}	
	// updates the recent items list
	public DataObject updateRecentItemsList(Object id, String module, Long userID, String titleStr) throws Exception
	{
		// Builds a link and display text for the item, then stores them through
		// updateRecentItems2Call. Titles are read only when titleStr is null: Request, Solution
		// and Problem from their own tables, Change through CMSubmission. Project only uses
		// titleStr. id must be a Long or the cast throws. Example: module Request with id 42
		// appends 42 to the WorkOrder.do view path. An unknown module passes a null link and,
		// without titleStr, a null title.
		Long itemID = null;
		String urlStr = null;
		String disStr = null;
		if(titleStr!=null){
			disStr=titleStr;
		}
		Long idLongObj=(Long)id;
		if(module.equals("Request"))
		{
			urlStr = "WorkOrder.do?woMode=viewWO&woID=" + idLongObj;
			if(disStr==null){
				disStr = (String)dbUtils.getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),(Long) id,QueryConstants.EQUAL),"TITLE");
			}
			logger.log(Level.FINE, " disStr " + disStr);
			logger.log(Level.FINE, " urlStr " + urlStr);
		}
		else if(module.equals("Solution"))
		{
			urlStr = "AddSolution.do?solID=" + idLongObj;
			if(disStr==null){
				disStr = (String)dbUtils.getResultObject("Solution",new Criteria(Column.getColumn("Solution","SOLUTIONID"),(Long) id,QueryConstants.EQUAL),"TITLE");
			}
			logger.log(Level.FINE, " disStr " + disStr);
			logger.log(Level.FINE, " urlStr " + urlStr);
		}
		else if(module.equals("Problem"))
		{
			urlStr = "ProblemDetails.cc?PROBLEMID=" + idLongObj;
			if(disStr==null){
				disStr = (String)dbUtils.getResultObject("Problem",new Criteria(Column.getColumn("Problem","PROBLEMID"),(Long) id,QueryConstants.EQUAL),"TITLE");
			}
			logger.log(Level.FINE, " disStr " + disStr);
			logger.log(Level.FINE, " urlStr " + urlStr);
		}

		else if(module.equals("Change"))
		{
			urlStr = "ChangeDetails.do?CHANGEID=" + idLongObj;
			if(disStr==null)
			{
				DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable((Long)id);
				disStr =(String)changeDO.getFirstValue("ChangeDetails", "TITLE");
			}
			logger.log(Level.FINE, " disStr " + disStr);
			logger.log(Level.FINE, " urlStr " + urlStr);
		}
		else if(module.equals("Project"))
		{
			urlStr = "ProjectAction.do?projectid=" + idLongObj+"&submitaction=ViewProject";
			if(titleStr!=null){
				disStr=titleStr;
			}
			logger.log(Level.FINE, " disStr " + disStr);
			logger.log(Level.FINE, " urlStr " + urlStr);
		}
		return updateRecentItems2Call(id, module, userID, urlStr, disStr, null);
	}

	/**
	 * Builds one OR criteria over RecentItems.MODULENAME from the modules the request's user may
	 * view, then getAllRecentItems2Call loads the items. Change depends on the module being
	 * enabled, not on a permission. Project is always added, so the criteria is never null by the
	 * end. Example: with only ViewRequests granted the criteria is Request OR Project.
	 */
	public Vector getAllRecentItems(Long userID, HttpServletRequest request) throws Exception
	{
		logger.log(Level.FINE," Inside getAllRecentItems .... ");
		Criteria criteria = null;
		Column col = Column.getColumn("RecentItems", "MODULENAME");
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequests")){ 
			Criteria c =  new Criteria(col,"Request" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewSolutions")){ 
			Criteria c =  new Criteria(col,"Solution" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}
		// One permission admits two module names. c2 is ORed in after c1, when criteria is already
		// non-null.
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")){
			Criteria c1 =  new Criteria(col,"Workstation" ,QueryConstants.LIKE);
			Criteria c2 =  new Criteria(col,"Asset" ,QueryConstants.LIKE);
            if(criteria!=null){
    			criteria = criteria.or(c1);
    		}
    		else{
    			criteria = c1;
    		}
            criteria = criteria.or(c2);
		}
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder")){
			Criteria c =  new Criteria(col,"PurchaseOrder" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewContract")){
			Criteria c =  new Criteria(col,"Contract" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}

		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewProblems")){
			Criteria c =  new Criteria(col,"Problem" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			Criteria c =  new Criteria(col,"Change" ,QueryConstants.LIKE);
			if(criteria!=null){
				criteria = criteria.or(c);
			}
			else{
				criteria = c;
			}
		}
		// Added unconditionally, which also guarantees a non-null criteria for the call below.
		Criteria projCrit=new Criteria(col,"Project" ,QueryConstants.LIKE);
		if(criteria!=null){
			criteria = criteria.or(projCrit);
		}
		else{
			criteria = projCrit;
		}


		return getAllRecentItems2Call(userID,criteria);
	}

	/**
	 * Creates the requester without an email or site.
	 */
	public Long addNewUser(String fullName) throws Exception
	{
		return addNewUser(fullName, null);
	}
	
	/**
	 * Creates the requester without a site.
	 */
	public Long addNewUser(String fullName, String userEmailId) throws Exception
	{
		return addNewUser(fullName, userEmailId, null);
	}
	
	// Adds a requester from a request form
	public Long addNewUser(String fullName, String userEmailId, Long siteID) throws Exception
	{
		// Creates a requester through the bridge class loaded by name and returns the new USER_ID,
		// or null when the logged-in user lacks AddingRequester. fullName is trimmed and runs of
		// spaces collapse to one, so '  A   B ' becomes 'A B'. With a non-empty email the name,
		// email and site are passed on; otherwise only the name and the Requester role.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester"))
		{
			logger.log(Level.FINE,"Logged in User do not have permission to Add New Requester.Hence returning null ");
			return null;
		}
		logger.log(Level.FINE,"inside addNewUser fullName and userEmailId fullName {0} userEmailId {1}",new Object[]{fullName,userEmailId});
		// trim the full name and collapse repeated spaces
		if(fullName!=null){
			fullName=fullName.trim().replaceAll(" +", " ");
			logger.log(Level.FINE,"fullName : {0} is changed to {1} ",new Object[]{fullName});
		}
		// The implementation is instantiated by reflection on each call. A missing class or
		// constructor fails the whole method with an exception.
		AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		DataObject addUserDO = null;
		if(!"".equals(userEmailId) && userEmailId != null)
		{
			// Keeps only the text between the first '<' and the last '>' and trims it. A value
			// with '>' but no '<' keeps everything before the last '>'.
			if(userEmailId.contains(">") || userEmailId.contains("<"))
			{
				int firstIndex = userEmailId.indexOf("<");
				int lastIndex = userEmailId.lastIndexOf(">");
				userEmailId = userEmailId.substring(firstIndex+1,lastIndex);
				userEmailId = userEmailId.trim();
			}
			logger.log(Level.FINE,"userEmailId {0}",userEmailId);
			addUserDO = sdpBridge.addUserDetails(fullName,"Requester", userEmailId, siteID);
		}
		else
		{
			addUserDO=sdpBridge.addUserDetails(fullName,"Requester");
		}
		Row user = addUserDO.getFirstRow("AaaUser");
		Long userid = (Long)user.get("USER_ID");		 		
		// In isIT360 mode the new requester is also passed to handleRequesterAdditionInConsole,
		// with the full name as both login and first name and ADD_LOGIN set to false.
		if(ServiceDeskUtil.isIT360)
		{
    		HashMap hm = new HashMap();
    		hm.put("LOGIN_ID", fullName);
    		hm.put("FIRST_NAME", fullName);
    		hm.put("ADD_LOGIN", "false");
    		logger.log(Level.FINE,"Creating requester via Form - INPUT HASH: {0}", hm);
    		HdSelectQueryUtil.getInstance().handleRequesterAdditionInConsole(hm);			
		}
		return userid;
	}
	
	/**
	 * Prefixes the localized sdp.success text and stores the result in the operation_success
	 * request attribute. If the bundle lookup fails, the message is stored without the prefix.
	 */
	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		try
		{
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		request.setAttribute("operation_success",message);
	}
	
	/**
	 * Stores a failure message in operation_failed and logs it at SEVERE. With showErrorCode, the
	 * message is HTML-encoded and followed by the sdp.error text formatted with the current time
	 * in milliseconds, so the shown code matches the moment of logging. Encoding happens before
	 * the error line is appended, so that line's markup is kept. A bundle failure leaves the
	 * message without the prefix or the code.
	 */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode)
	{
		if(showErrorCode)
		{
			long errCode = System.currentTimeMillis();
			try
			{
				message = XSSEncoder.getInstance().encodeHTML(message) + "<br><br> " + MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"),new Long(errCode));
			}
			catch(Exception e)
			{
				e.printStackTrace();			
			}	
		}
		try
		{
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		request.setAttribute("operation_failed",message);
		logger.log(Level.SEVERE,message);
	}

	/**
	 * Same pattern with sdp.info and the operation_info attribute.
	 */
	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		try
		{
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.info")+ message;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		request.setAttribute("operation_info",message);
	}	
	
	/**
	 * Same pattern with sdp.warning and the operation_warning attribute.
	 */
	public static void addWarningMessage(HttpServletRequest request, String message)
	{
		try
		{
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.warning")+ message;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		request.setAttribute("operation_warning",message);
	}	
	
	/**
	 * Page-size choices as strings, in ascending order.
	 */
	public static ArrayList getArrayListForView()
	{
		ArrayList ar= new ArrayList();
		ar.add("25");
		ar.add("50");
		ar.add("100");
		ar.add("200");
		return ar;
	}
	
	public static String getMandatoryUser()
	{
		return "System";
	}

	/**
	 * Role names in a fresh Vector on each call, so callers may modify it.
	 */
	public static Vector getMandatoryRoles()
	{
		Vector mandatoryPermissions = new Vector();
		mandatoryPermissions.add("SDAdmin");
		mandatoryPermissions.add("SDGuest");
		mandatoryPermissions.add("SDReport");
		mandatoryPermissions.add("SDChangeManager");
		mandatoryPermissions.add("SDApprovePO");
		return mandatoryPermissions;
	}
	
	/**
	 * Cuts the text to at most two characters after the first dot. Example: 3.14159 becomes 3.14,
	 * while 3.1 and 42 come back unchanged. A null text throws.
	 */
	public static String truncate(String text, int decimal)
	{
		int index = text.indexOf(".");
		if (index != -1 && index+3 < text.length() )
		{			
			text = text.substring(0,index+3);
			return text;
		}
		else
		{
			return text;		
		}
	}
	
	/**
	 * True when the outgoing mail server details data object has any rows.
	 */
	@Override
	public boolean isOutgoingMailConfigured() throws Exception
	{
		DataObject outgoingMailDO= MailUtilities.getInstance().getOutgoingMailServerDetails();
		if(outgoingMailDO.isEmpty()){
			return false;
		}
		else{
			return true;
		}
	}	
	
	/**
	 * Rounds to two places, then pads the string form. Example: 2.5 becomes 2.50 and 3.456 becomes
	 * 3.46. A string with no dot gets .00 appended. One in exponent form, such as 1.0E7, is
	 * returned as is because its dot is not second from the end.
	 */
	public static String getDouble2DecStr(Double value)
	{
		value = getDouble2Dec(value);
		String text = value.toString();
		int index = text.indexOf(".");			
		if (index > 0 && index == text.length() -2 )	{
			text = text + "0";
		}
		else if ( index < 0) {
			text = text + ".00";
			}
		return text;
	}
		
	
	/**
	 * Multiplies by 100, rounds with Math.round (halves go up) and divides back. Example: 3.456
	 * gives 345.6, then 346, then 3.46. A null value throws on unboxing.
	 */
	public static Double getDouble2Dec(Double value)
	{
		double d = value;
		d = d * 100;
		d = Math.round(d);
		d = d / 100; 
		return new Double(d);
	}
	
	/**
	 * Collects the values in the table's key enumeration order. Keys must be Long and values
	 * String, or the casts throw.
	 */
	public static Vector getValuesVector(Hashtable hash)
	{
		Vector vec = new Vector();
		Enumeration keys = hash.keys();
		for(int i=0;i<hash.size();i++)
		{
			Long toID = (Long)keys.nextElement();
			vec.add((String)hash.get(toID));
		}
		return vec;
	}	
	
	/**
	 * Inserts a SurveyPerRequest row for the work order and returns its SURVEYID. The ID is read
	 * from the same row after add, so it relies on add filling the generated key into that row.
	 * Any failure is logged and null is returned.
	 */
	public Long createSurveyForRequest(Long woID)
	{
		Long surID = null;
		
		try{
			DataObject surDO = persistenceRemote.constructDataObject();
			Row surRow = new Row("SurveyPerRequest");
			surRow.set("WORKORDERID",woID);
			surDO.addRow(surRow);
			persistenceRemote.add(surDO);	
			surID = (Long)surRow.get("SURVEYID");
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to create a survey for the request : {0} ",woID.toString());
		}
		logger.log(Level.FINE," surID :: {0} ",surID);

		return surID;
	}

	/**
	 * Returns the user IDs of one escalation entry as strings. Under an MSP license the
	 * EscalateToN rows are read with a left join, and a row with no USERID contributes -1.
	 * Otherwise AaaUser is inner-joined, so only entries with an existing user appear. Example:
	 * MSP rows with user 8 and with no user give [8, -1].
	 */
	public Vector getNotifyUsers(Long escalateToID) throws Exception
	{
		Vector hash = new Vector();
		SelectQueryImpl sqi = null;
		Join join = null;
		Criteria criteria = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), escalateToID,QueryConstants.EQUAL);
		String[] joinCol1=new String[]{"USER_ID"};
		String[] joinCol2=new String[]{"USERID"};
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			sqi = new SelectQueryImpl(Table.getTable("EscalateToN"));
			join = new Join("EscalateToN","AaaUser",joinCol2,joinCol1,Join.LEFT_JOIN);
			sqi.addJoin(join);
			sqi.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETONID"));
			sqi.addSelectColumn(Column.getColumn("EscalateToN","USERID"));
			sqi.setCriteria(criteria);
			DataObject escalateToNDO = persistenceRemote.get(sqi);
			Iterator it = escalateToNDO.getRows("EscalateToN");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				// an entry without a user is added as "-1"
				if(row.get("USERID")==null){
					hash.add("-1");
					continue;
				}
				hash.add(((Long)row.get("USERID")).toString());
			}
		}
		else
		{
			sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
			join = new Join("AaaUser","EscalateToN",joinCol1,joinCol2,Join.INNER_JOIN);
			sqi.addJoin(join);
			sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sqi.setCriteria(criteria);
			DataObject escalateToNDO = persistenceRemote.get(sqi);
			Iterator it = escalateToNDO.getRows("AaaUser");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				hash.add(((Long)row.get("USER_ID")).toString());
			}
		}
		logger.log(Level.FINE," hash "+hash);
		return hash;
	}
		
	/**
	 * The web address a request's links use: the account's in the MSP edition; in this edition
	 * the help desk's (getSDWebUrl()).
	 */
	public String getSDWebUrl(Long workOrderID) throws Exception
	{
		return getSDWebUrl();
	}

	/**
	 * Uses the WEB_URL value under SDDnsName from the cached GlobalConfig. A missing row or a
	 * blank value falls back to the local host name and web server port as host:port, with no
	 * scheme. A null value is returned as null, and any other value is returned exactly as stored,
	 * untrimmed. Example: a host named h on port 8080 gives h:8080.
	 */
	@Override
	public String getSDWebUrl() throws Exception
	{
		// read from the cached GlobalConfig before going to the DB
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SDDnsName", QueryConstants.EQUAL);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WEB_URL", QueryConstants.EQUAL));
		Row nameRow = gDO.getRow("GlobalConfig",crit1);
		logger.log(Level.FINE,"nameRow : {0}",nameRow);
		String webUrl = null;
		if(nameRow==null)
		{
			String host = InetAddress.getLocalHost().getHostName();
			logger.log(Level.FINE,"host : {0}", host);
			String port = ResourcesUtil.getWebServerPort();
			logger.log(Level.FINE,"port : {0}", port);
			webUrl = "" + host + ":" + port;
			return webUrl;
		}
		String dnsName = (String)nameRow.get("PARAMVALUE");
		if(dnsName != null && dnsName.trim().equals(""))
		{
			String host = InetAddress.getLocalHost().getHostName();
			logger.log(Level.FINE,"host : {0}", host);
			String port = ResourcesUtil.getWebServerPort();
			logger.log(Level.FINE,"port : {0}", port);
			webUrl = "" + host + ":" + port;
			return webUrl;
		}
		else
		{
			return dnsName;
		}
	}
	
	/**
	 * Defaults to true when the cached GlobalConfig has no FREEANSWERS_LINK row. When the row
	 * exists, the value read by the separate database query goes through Boolean.valueOf. That
	 * yields true only for true in any case and never null, so any other stored text gives false.
	 */
	public boolean showFreeAnswers() throws Exception
	{
		boolean showFreeAnswers = true;
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Other_Solutions", QueryConstants.EQUAL);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "FREEANSWERS_LINK", QueryConstants.EQUAL));
		DataObject nameDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
		logger.log(Level.FINE,"nameDO : {0}",nameDO);
		Row nameRow = gDO.getRow("GlobalConfig",crit1);
		if(nameRow==null)
		{
			return showFreeAnswers;
		}
		Boolean showFreeAnswersInDB = Boolean.valueOf((String)nameDO.getFirstValue("GlobalConfig", "PARAMVALUE"));
		if(showFreeAnswersInDB!=null)
			return showFreeAnswersInDB;
		else
			return showFreeAnswers;
	}

	/**
	 * Value for the category from the LOGO_CONFIG table of CATEGORY to PARAMVALUE, which covers
	 * the SetHeadLogo and SetLoglogo categories. The table is loaded once and cached with
	 * GlobalConfig as its table. Returns Default when the table cannot be built or the category
	 * has no entry.
	 */
	@Override
	public String showLogo(String category,String para) throws Exception
	{	
	List tableNames = new ArrayList();
	tableNames.add("GlobalConfig");
	Hashtable hash = (Hashtable)CacheUtil.getFromCache("LOGO_CONFIG",null, tableNames, false);
	if(hash == null)
	{
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SetHeadLogo", QueryConstants.LIKE);
		crit = crit.or(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SetLoglogo", QueryConstants.LIKE));
		hash = dbUtils.getKeyValueListAsHashtable("GlobalConfig", crit, "CATEGORY", "PARAMVALUE");
		if(hash == null )
			return "Default";
		cacheRep.addToCache("LOGO_CONFIG", hash, tableNames);
		logger.log(Level.FINE, " Logo Configuration : " + hash);
	}
	String show = (String)hash.get(category);
	if(show != null)
		return show;
	else
		return "Default";
	}
	


	/**
	 * Puts count CommonListForm entries, named and identified 0 to count-1, into the request
	 * attribute arrayName. Example: count 3 gives entries 0, 1 and 2. A count of zero or less sets
	 * no attribute at all.
	 */
	public void getAsArrayList(int count, HttpServletRequest request, String arrayName)
	{
		ArrayList arrayList = new ArrayList();
		for(int i=0; i<count; i++)
		{
			String str = (new Integer(i)).toString();
			CommonListForm f = new CommonListForm();
			f.setName(str);
			f.setId(str);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList " + arrayList);
		
		if(arrayList.size()>0)
		{
			request.setAttribute(arrayName,arrayList);
		}
	}

	/**
	 * Copies the current credential's login name, roles, user ID and account ID, plus the resolved
	 * user name, into the session. userType is Technician when the SDUser personality for that
	 * user contains HelpDeskCrew rows, and Requester otherwise.
	 */
	public void getUserCredentials(HttpServletRequest request) throws Exception
	{
		Credential cred = AuthUtil.getUserCredential();
		String loginName = (String)cred.getLoginName();
		long userID = cred.getUserId();
		String userName = getInstance().getUserName(new Long(userID));
		long acctID = cred.getAccountId(); 
		Row row = new Row("AaaUser");
		row.set("USER_ID",new Long(userID));
		DataObject userdetails = persistenceRemote.getForPersonality("SDUser",row); // this method will check if a personality exists for the user.
		HttpSession session = request.getSession();
		session.setAttribute("userName",userName);
		session.setAttribute("loginName",loginName);
		session.setAttribute("roleName",cred.getRoles());
		session.setAttribute("userID",new Long(userID));
		session.setAttribute("accountID",new Long(acctID));
		if(userdetails.containsTable("HelpDeskCrew"))
		{
			session.setAttribute("userType","Technician");
		}
		else
		{
			session.setAttribute("userType","Requester");
		}	
	}

	/**
	 * Folds the rows of one table into keyColumn to valueColumn. Keys must be Long and values
	 * String, and both non-null because Hashtable rejects nulls; null rows are skipped.
	 */
	public Hashtable getAsHashtable(DataObject dObject, String iterateTableName, String keyColumn, String valueColumn)throws Exception
	{
		Hashtable users = new Hashtable();
		Iterator it = dObject.getRows(iterateTableName);
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			if(row!=null)
			{
				users.put((Long)row.get(keyColumn),(String)row.get(valueColumn));
			}
		}
		return users;
	}

    /**
     * Returns the RequesterTask flag as a string, cached under SHOW_TASK_IN_SSP. A missing row or
     * a null value yields false, and that default is cached too.
     */
    @Override
    public String showTask() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("GlobalConfig");
        String showTask = (String) CacheUtil.getFromCache("SHOW_TASK_IN_SSP", tableNames, true);
        if (showTask == null) {
        	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterTask", QueryConstants.EQUAL));
            DataObject nameDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            logger.log(Level.FINE, "nameDO for Task details: {0}", nameDO);
            if (!nameDO.isEmpty()) {
                String showTaskValue = (String) nameDO.getFirstValue("GlobalConfig", "PARAMVALUE");
                if (showTaskValue != null) {
                    showTask = showTaskValue;
                } else {
                    showTask = "false";
                }
            } else {
                showTask = "false";
            }
            logger.log(Level.FINE, "To add Show tasks in SSP in cache {0}", new Object[] { showTask });
            CacheUtil.addToCache("SHOW_TASK_IN_SSP", showTask, tableNames);
        }
        return showTask;
    }
	/**
	 * Language cached under SYSTEM_LANGUAGE. When the database has none, UNDEFINED is cached
	 * instead of null, so the absence is remembered. That marker, in any case, turns into null on
	 * return, so a stored value of undefined also reads as null.
	 */
	public String getSystemLanguage() throws Exception
    {
	    	// the language is kept in cache
	    	List tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		String language = (String)CacheUtil.getFromCache("SYSTEM_LANGUAGE",tableNames,true);
	    	if(language == null)
	    	{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "System", QueryConstants.EQUAL);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LANGUAGE", QueryConstants.EQUAL));
			DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
			if(!serverDO.isEmpty())
			{
				language = (String)serverDO.getFirstValue("GlobalConfig", "PARAMVALUE");
			}
			if(language == null)
			{
				language = "UNDEFINED";
			}	
			logger.log(Level.FINE,"Going to add System Language from DB in cache {0}",new Object[]{language});
			CacheUtil.addToCache("SYSTEM_LANGUAGE",language,tableNames);
	    	}
		if("UNDEFINED".equalsIgnoreCase(language)){
			language = null;
		}	    	
		return language;
    	}
    	
    	/**
    	 * True only when the SendType value under MailSendOption in the cached GlobalConfig is
    	 * exactly HTML; the Boolean is then cached as SEND_HTML_MAIL. The row must exist, because
    	 * a missing row leaves r null.
    	 */
    	@Override
    	public boolean isHtmlEnabledForNotification() throws Exception
    	{
		List tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		Boolean htmlEnabled = (Boolean)CacheUtil.getFromCache("SEND_HTML_MAIL",tableNames,true);
		logger.log(Level.FINE,"HTML Mail send option is enabled from cache {0}",new Object[]{htmlEnabled});
		if(htmlEnabled == null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOption", QueryConstants.EQUAL);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", QueryConstants.EQUAL));
			DataObject sendOptionDO = getGlobalConfigCache();
			Row r = sendOptionDO.getRow("GlobalConfig", crit1);
			String sendOption = (String)r.get("PARAMVALUE");
			if("HTML".equals(sendOption))
				htmlEnabled = Boolean.TRUE;
			else
				htmlEnabled = Boolean.FALSE;
			CacheUtil.addToCache("SEND_HTML_MAIL",htmlEnabled,tableNames);
		}	
		return htmlEnabled.booleanValue();	
    	}
    	
	/**
	 * Stores type as the SendType value, then rewrites every notification template to match it.
	 * The row must already exist, and getRow takes the first GlobalConfig row of the result.
	 */
	public void setMailSendOptionForNotification(String type) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOption", QueryConstants.EQUAL);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", QueryConstants.EQUAL));
		DataObject sendOptionDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
		Row gcRow = sendOptionDO.getRow("GlobalConfig");
		gcRow.set("PARAMVALUE", type);
		sendOptionDO.updateRow(gcRow);
		ResourcesUtil.getInstance().update(sendOptionDO);
		updateNotificationTemplatesForType(type);
	}
	
	/**
	 * Converts every non-SMS notification template to the given format and saves all rows in one
	 * update. Types other than PLAIN and HTML leave the content as it was.
	 */
	private void updateNotificationTemplatesForType(String type) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
		DataObject notificationContentDO = DataAccessUtil.getInstance().get(sql);
		Iterator notifyRows = notificationContentDO.getRows("NotificationContent");
		while(notifyRows.hasNext())
		{
			Row currentRow = (Row)notifyRows.next();
			String notifyType = (String)currentRow.get("NOTIFICATIONTYPE");
			String content = (String)currentRow.get("CONTENT");
			// Any type containing SMS, such as ProblemAssigned_SMS, keeps its content untouched; a
			// null NOTIFICATIONTYPE throws.
			if(notifyType.indexOf("SMS") < 0)
			{
				if("PLAIN".equals(type))
				{
					// For PLAIN, line breaks become newlines before the catch-all pattern removes
					// every remaining tag. The &lt; and &gt; entities are decoded only after that,
					// so text escaped in the template comes out as literal angle brackets instead
					// of being stripped as a tag. Example: "a &lt;b&gt;<br/>c" becomes "a <b>", a
					// newline, then "c".
					content = content.replaceAll("<br>","\n");
					content = content.replaceAll("<br />","\n");
					content = content.replaceAll("<br/>","\n");
					// The pattern matches an opening or closing tag with optional attributes,
					// quoted or bare, and an optional self-closing slash. For example, <a href=x>
					// and </a> both vanish and leave the link text.
					content = content.replaceAll("</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>","");
					content = content.replaceAll("&lt;","<");
					content = content.replaceAll("&gt;",">");
				}
				else if("HTML".equals(type))
				{
					// For HTML, < and > are escaped before newlines become <br>, so the inserted
					// tags are not escaped in turn. Carriage returns are dropped last. Example: "a
					// < b\r\nc" becomes "a &lt; b<br>c". Ampersands are not touched, so an entity
					// already in the text passes through unchanged.
					content = content.replaceAll("<","&lt;");
					content = content.replaceAll(">","&gt;");
					content = content.replaceAll("\n","<br>");
					content = content.replaceAll("\r","");
				}
				currentRow.set("CONTENT",content);	
			}
			notificationContentDO.updateRow(currentRow);
		}
		ResourcesUtil.getInstance().update(notificationContentDO);
	}
	
	/**
	 * Turns HTML into plain text in a fixed order. Comments and head sections go first. Block
	 * closers then become newlines or spaces so neighbouring text does not run together, and every
	 * remaining tag is removed. Leading whitespace is cut, trailing whitespace becomes one
	 * newline, and entities are decoded last so decoded brackets are not read as tags. The comment
	 * and head patterns have no DOTALL flag, so they match only when they sit on one line.
	 * Example: <p>Hi</p> becomes Hi plus a newline.
	 */
	@Override
	public String getHTMLStrippedValue(String content)
	{
		content = content.replaceAll("<br>","\n");
		content = content.replaceAll("<br />","\n");
		content = content.replaceAll("<!--.*?-->", "");
		content = content.replaceAll("<head>.*?</head>", "");
		content = content.replaceAll("<p>", "\n");
		content = content.replaceAll("</p>", "\n");
		content = content.replaceAll("</h[1-6]>", "\n");
		content = content.replaceAll("</tr>", "\n");
		content = content.replaceAll("</td>", " ");
		content = content.replaceAll("</th>", " ");
		content = content.replaceAll("</li>", "\n");
		content = content.replaceAll("<.*?>", "");
		content = content.replaceAll("&nbsp;", " ");
		content = content.replaceFirst("^\\s+","");
		content = content.replaceFirst("\\s+$","\n");
		content = content.replaceAll("&lt;","<");
		content = content.replaceAll("&gt;",">");
		return content;
	}
	/**
	 * Records the current time in milliseconds as the LAST_FETCHED_TIME value under MailFetching,
	 * updating the row when it exists and adding it otherwise. Failures are logged, not thrown.
	 */
	public void setMailFetchedTime()
	{
		try
		{
			logger.log(Level.FINE,"Going to update mail fetched time.");
			Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailFetching",QueryConstants.LIKE);
			Criteria c1= new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"LAST_FETCHED_TIME",QueryConstants.LIKE);
			c = c.and(c1);
			DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig",c);
			if(dObj.containsTable("GlobalConfig"))
			{
				Row row = dObj.getRow("GlobalConfig");
				row.set("PARAMVALUE",System.currentTimeMillis() + "");
				dObj.updateRow(row);
				ResourcesUtil.getInstance().update(dObj);
			}
			else
			{
					// The new row goes into the same, empty result object, which is then added.
					Row row = new Row("GlobalConfig");
					row.set("CATEGORY","MailFetching");
					row.set("PARAMETER","LAST_FETCHED_TIME");
					row.set("PARAMVALUE",System.currentTimeMillis() + "");
					dObj.addRow(row);
					ResourcesUtil.getInstance().add(dObj);
			}
			logger.log(Level.FINE,"Mail fetched time updated.");	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while setting mail fetched time",e);	
		}
	}

	/**
	 * True means the work order is not excluded by the NotifyFilter query.
	 */
	public boolean checkNotificationFilter(DataObject woDO)
	{
		return checkHelpdeskFilter(woDO, "NotifyFilter");
	}

	/**
	 * Same check with the MailFilter query.
	 */
	public boolean checkMailFilter(DataObject woDO)
	{
		return checkHelpdeskFilter(woDO, "MailFilter");
	}

	/**
	 * Returns false only when a filter query is configured under Helpdesk_Filter for filterName
	 * and its criteria match the work order. Every other outcome returns true, including any
	 * exception. The criteria are matched in memory against a copy of woDO; the requester's
	 * AaaContactInfo row is added to the copy when absent, so conditions on contact fields can
	 * match.
	 */
	private boolean checkHelpdeskFilter(DataObject woDO, String filterName)
	{
		boolean check = true;
		// match against a copy of the workorder that carries the requester's contact info
		DataObject dup_woDO=(DataObject)woDO.clone();
        try
        {
    	    	Row woRow = woDO.getRow("WorkOrder");
    		Long requesterID = (Long)woRow.get("REQUESTERID");
            if(requesterID!=null && !dup_woDO.containsTable("AaaContactInfo")){
                DataObject userDO = getRequesterContactDO(requesterID);
                if(userDO.containsTable("AaaContactInfo")){
                    Row row=userDO.getRow("AaaContactInfo");
                    dup_woDO.addRow(row);
                }
            }
            logger.log(Level.FINE,"  dup_woDO {0}",dup_woDO);
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Helpdesk_Filter",QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),filterName,QueryConstants.EQUAL));

            DataObject gDO = getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            if(row!=null)
            {
                // PARAMVALUE holds the saved query's ID. It must parse as a long, or the outer
                // catch logs the error and the method returns true.
                Long queryID =  new Long((String)row.get("PARAMVALUE"));
                SelectQuery sq  = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria=sq.getCriteria();
                logger.log(Level.FINE," queryID "+queryID);
                try
                {
                	if(matchesRule(dup_woDO,queryCriteria))
                	{
                		check=false;
                	}
                }
                catch(Exception e)
                {
                	logger.log(Level.SEVERE," Exception while trying to get the match rule, against the give workorder. ");
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while trying checkNotificationFilter ",e);
        }
		return check;
	}

	/**
	 * Reads the requester's data object through getUserFromLRUCache.
	 */
	private DataObject getRequesterContactDO(Long requesterID)throws Exception{
		return getUserFromLRUCache(requesterID);
	}
	/**
	 * Evaluates a criteria tree against the rows already in dataObject instead of querying the
	 * database. A leaf matches when getRow finds a row of its column's table that satisfies it. A
	 * node whose left child is on RECIPIENT_EMAIL or TO_CC_BCC is evaluated as one leaf against
	 * that column's table. Other nodes recurse through matches: exactly ' AND ', with its spaces,
	 * combines with &&, and every other operator with ||. Example: (status = Open AND priority =
	 * High) needs both leaf lookups to find a row.
	 */
	public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception
	{
		Criteria lc=criteria.getLeftCriteria();
		Criteria rc=criteria.getRightCriteria();
		String tableName=null;
		// To and CC conditions of mail filters are matched as a whole criteria
		if(lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL")  || lc.getColumn().getColumnName().equals("TO_CC_BCC")))
		{
			tableName = lc.getColumn().getTableAlias();
			logger.log(Level.FINE,"Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
			rc=null;
			lc=null;
		}
		// In the mail-filter case, tableName keeps the left child's table unless the node itself
		// has a column. In any other leaf without a column it stays null.
		if(lc== null && rc==null)
		{
			if(criteria.getColumn()!=null)
			{
				tableName = criteria.getColumn().getTableAlias();
			}
            logger.log(Level.FINE,"  tableName {0}",tableName);
            logger.log(Level.FINE,"  dataObject {0}",dataObject);
            logger.log(Level.FINE,"  criteria {0}",criteria);
            logger.log(Level.FINE,"  getRow {0}",dataObject.getRow(tableName,criteria));
			return dataObject.getRow(tableName,criteria) != null;
		}
		// Both sides use short-circuit operators, so the right side is not evaluated once the left
		// one decides.
		String oper = criteria.getOperator();
		if (oper.equals(" AND ")) 
		{
			return matches(dataObject,lc) && matches(dataObject,rc);
		}
		else 
		{
			return matches(dataObject,lc) || matches(dataObject,rc);
		}
	}

	/**
	 * Static twin of matchesRule without the logging; it performs all the recursive steps.
	 */
	public static boolean matches(DataObject dataObject, Criteria criteria) throws Exception
	{
		Criteria lc=criteria.getLeftCriteria();
		Criteria rc=criteria.getRightCriteria();
		String tableName=null;
		// To and CC conditions of mail filters are matched as a whole criteria
		if(lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL")  || lc.getColumn().getColumnName().equals("TO_CC_BCC")))
		{
			tableName = lc.getColumn().getTableAlias();
			logger.log(Level.FINE,"Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
			rc=null;
			lc=null;
		}
		if(lc== null && rc==null)
		{
			if(criteria.getColumn()!=null)
			{
				tableName = criteria.getColumn().getTableAlias();
			}
			return dataObject.getRow(tableName,criteria) != null;
		}
		String oper = criteria.getOperator();
		if (oper.equals(" AND ")) 
		{
			return matches(dataObject,lc) && matches(dataObject,rc);
		}
		else 
		{
			return matches(dataObject,lc) || matches(dataObject,rc);
		}
	}
	
	/**
	 * Approval status name for statusId from a map of all statuses, cached as
	 * APPR_STATUS_NAMES_ALL with ApprovalStatusDefinition as its table. Returns defaultValue when
	 * the ID is unknown.
	 */
	public static String getApprStatusName(Long statusId, String defaultValue) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ApprovalStatusDefinition");
		
		HashMap statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
		
		if(statusMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
			sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition","STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition","STATUSID"));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
			statusMap = new HashMap();
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			CacheManager.getCacheRepository().addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
		}
		if(statusMap.containsKey(statusId))
			return (String)statusMap.get(statusId);
		else
			return defaultValue;
	}
	/**
	 * True only when the robot module is licensed and a task name exists for the template.
	 * Example: licensed but with no RoboTaskList row gives false and a FINE log line.
	 */
	public Boolean checkIfRobo(Long reqTemplateID) throws Exception
	{
		Boolean roboLicensePurchased = checkRoboLicense();
		String taskName = getRoboTaskName(reqTemplateID);
		if(roboLicensePurchased && taskName!=null)
		{
			return true;
		}
		else
			logger.log(Level.FINE,"ROBO CHECK Failed. Purchased:{0}  RoboTask:{1}",new Object[]{roboLicensePurchased,taskName});
		return false;
	}
	/**
	 * Template IDs serve as ROBOTASKID keys in RoboTaskList; the result is null when no row
	 * exists.
	 */
	public String getRoboTaskName(Long reqTemplateID) throws Exception
	{
		Criteria cr = new Criteria(Column.getColumn("RoboTaskList","ROBOTASKID"),reqTemplateID,QueryConstants.EQUAL);
		String taskName = (String)DBUtilities.getInstance().getResultObject("RoboTaskList",cr,"TASKNAME");
		logger.log(Level.FINE,"robo task Name is "+taskName);
		return taskName;
	}
	/**
	 * PARAMETER to PARAMVALUE for one task. Failures are logged and whatever was collected so far
	 * is returned. A null parameter or value throws inside the loop, because Hashtable rejects
	 * nulls, and ends it the same way.
	 */
	public Hashtable getRoboParameters(Long taskID)
	{
		Hashtable ht = new Hashtable();
		try
		{
			DataObject roboDO =DataAccessUtil.getInstance().get("RoboTaskConfig", new Criteria(Column.getColumn("RoboTaskConfig","TASKID"),taskID,QueryConstants.EQUAL));
			Iterator ir=roboDO.getRows("RoboTaskConfig");
			while(ir.hasNext())
			{
				Row rtc=(Row)ir.next();
				String param=(String)rtc.get("PARAMETER");
				String value=(String)rtc.get("PARAMVALUE");
				ht.put(param,value);
			}
		}
		catch(Exception grp)
		{
			logger.log(Level.SEVERE,"Exception getting robo parameters",grp);
		}
		return ht;
	}
	/**
	 * Finds the user whose FIRST_NAME is RoboTechnician; null when there is none.
	 */
	public Long getRoboTechID() throws Exception
	{
		Long roboTechID = null;
		String roboTechName = "RoboTechnician";
		roboTechID=(Long)DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),roboTechName,QueryConstants.EQUAL,false),"USER_ID");
		return roboTechID;
	}
	/**
	 * Title delimiter from EmailParsing and Title_Delimiter in the cached GlobalConfig, defaulting
	 * to ##. When the row is missing, r.get throws before delimiter changes and the catch returns
	 * ##. A row holding null returns null.
	 */
	public String getRequestTitleDelimiter()
	{
		String delimiter = "##";
		try
		{
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", QueryConstants.LIKE, false);
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Title_Delimiter", QueryConstants.LIKE, false);
			c = c.and(c1);
			DataObject dobj = getGlobalConfigCache();
			if(!dobj.isEmpty())
			{
				Row r = dobj.getRow("GlobalConfig", c);
				delimiter = (String)r.get("PARAMVALUE");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting request title delimiter.  Hence returning default value of ##",e);
		}
		return delimiter;
	}
	// robo license check
	public Boolean checkRoboLicense()
	{
		// MSP installs never get the robot license. An exception in the MSP check is printed, and
		// the module check still runs.
		try
		{
			if(isMSPLicense())
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		Boolean isEnabled = false;
		isEnabled = checkModuleInLicense("SDP_Robo");
		return isEnabled;
	}
		
	/**
	 * userID is passed as given, as a string, into the criteria on SDUser.USERID.
	 */
	public Long getDomainIDForUser(String userID) throws Exception
	{
		Long domainID = null;
		domainID = (Long)DBUtilities.getInstance().getResultObject("SDUser",new Criteria(Column.getColumn("SDUser","USERID"),userID,QueryConstants.EQUAL),"DOMAIN_ID");
		return domainID;
	}
	
	/**
	 * Like getAsHashtable but sorted with AlphabeticSortImpl. For QueueDefinition the key is the
	 * ID followed by _QUEUE, such as 5_QUEUE, and the first row for each key wins. For other
	 * tables the key is the Long column value, and a later row replaces an earlier one.
	 */
	public TreeMap getAsTreeMap(DataObject dObject, String iterateTableName, String keyColumn, String valueColumn)throws Exception
	{	
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		Iterator it = dObject.getRows(iterateTableName);
		ArrayList arrayList = new ArrayList();
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			if(row!=null)
			{
				if(iterateTableName.equalsIgnoreCase("QueueDefinition")) //To avoid duplicate values of same queue names, to the Select column in No query deisgn view
				{
					if(!arrayList.contains(row.get(keyColumn)+"_QUEUE"))
					{
						tm.put(row.get(keyColumn) + "_QUEUE",(String)row.get(valueColumn));
						arrayList.add(row.get(keyColumn)+"_QUEUE");
					}
				}
				else
				{
					tm.put((Long)row.get(keyColumn),(String)row.get(valueColumn));
				}
				
			}
		}
		return tm;
	}
	/**
	 * Every Resources row as RESOURCEID to RESOURCENAME, with no criteria.
	 */
	public Hashtable getAllWorkstation() throws Exception
	{
		Hashtable allWorkstation = new Hashtable();
		allWorkstation = dbUtils.getKeyValueListAsHashtable("Resources", null, "RESOURCEID","RESOURCENAME");
		return allWorkstation;
	}
	public Hashtable  getAllWorkstation(Long userID) throws Exception
	{
		Hashtable allWorkstation = new Hashtable();
		return allWorkstation;
	}
	
	/**
	 * Delegates to the instance held in sdUtil rather than to super.
	 */
	@Override
	public HashMap getTechsWithRole(String role,String key) throws Exception 
	{
		return sdUtil.getTechsWithRole(role, key);
	}
	
	   /**
	    * EMAILID values from the technicians' contact records, skipping null addresses; the order
	    * follows the data object's column iteration.
	    */
	   public Vector getAllTechsEmailIds() throws Exception
	 {
		Vector allTechsEmail = new Vector();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j1 = new Join("AaaUser","HelpDeskCrew",new String[]{"USER_ID"},new String[]{"TECHNICIANID"},Join.INNER_JOIN);
		sq.addJoin(j1);
		Join j3 = new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sq.addJoin(j3);
		Join j2 = new Join ("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
		sq.addJoin(j2);
		sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),null,QueryConstants.NOT_EQUAL));
		DataObject dob = persistenceRemote.get(sq);
		Iterator it1 = dob.get("AaaContactInfo","EMAILID");
		while(it1.hasNext())
		{
			String email = (String)it1.next();
			allTechsEmail.add(email);
		}
		return allTechsEmail;
	}
	/**
	 * Returns "Technician" or "Requester" for the logged in user, or null if there is none.
	 */
	public String getUserTypeFromCache() throws Exception
	{
		long userId = new Long("0");
		// If getUserId throws, or returns null so that unboxing to long fails, the method returns
		// null.
		try
		{
			userId = this.getUserId();
		}
		catch(Exception e)
		{
			return null;
		}
		// The whole HelpDeskCrew table is cached under HELPDESKCREW; an empty cached copy counts
		// as a miss and is reloaded.
		DataObject techDO = (DataObject)CacheUtil.getFromCache("HELPDESKCREW");
		if(techDO==null || techDO.isEmpty())
		{
			techDO = DataAccessUtil.getInstance().get("HelpDeskCrew",(Criteria)null);
			List dependentTables = new ArrayList();
			dependentTables.add("HelpDeskCrew");
			CacheUtil.addToCache("HELPDESKCREW", techDO, dependentTables);
		}
		String userType = "Requester";
		Criteria c = new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),new Long(userId),QueryConstants.EQUAL);
		Row r = techDO.getRow("HelpDeskCrew",c);
		if(r!=null)
		{
			userType = "Technician";
		}
		return userType;
	}

	/**
	 * Uses the default module SDP_REQUEST.
	 */
	@Override
	public boolean isRestrictedAccess() throws Exception {
		return isRestrictedAccess("SDP_REQUEST");
	}

	/**
	 * Returns true if the logged in user is restricted by site.
	 * 
	 * @param module
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean isRestrictedAccess(String module) throws Exception {
		// With no logged-in user the answer is true. Otherwise SDAdmin, or membership among the
		// all-access technicians, lifts the restriction.
		Long loggedTechID=ServiceDeskUtil.getInstance().getUserId();
		boolean result=true;
		if(loggedTechID!=null){
			Map globalTech=getSDAllAccessTechnicians(null);
			result=!(isUserContainsRole("SDAdmin") || globalTech.containsKey(loggedTechID));
		}
		logger.log(Level.FINE, "restriction for user "+loggedTechID+" is "+result);	
		return result;
	}
	
	/**
	 * Returns true if the given user is restricted by site.
	 * 
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public boolean isRestrictedAccess(Long userID) throws Exception {
		// Same test for a given user, with SDP_REQUEST.
		return isRestrictedAccess("SDP_REQUEST",userID);
	}
	
	/**
	 * Returns true if the given user is restricted by site.
	 * 
	 * @param module
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean isRestrictedAccess(String module,Long userID) throws Exception {
		// Same rule as the logged-in form but for the given userID, with no separate null case.
		Map globalTech=getSDAllAccessTechnicians(null);
		boolean result=!(isUserContainsRole("SDAdmin",userID) || globalTech.containsKey(userID));
		logger.log(Level.FINE, "restriction for user "+userID+" is "+result);	
		return result;
	}

	/**
	 * Sites of the user for SDP_REQUEST.
	 */
	@Override
	public Vector getSites(Long userId) throws Exception {
		return getSites(userId, "SDP_REQUEST");
	}
	
	/**
	 * Used in Create Request Screen
	 * @param techId
	 * @return
	 * @throws Exception
	 */
	public Map getTechnicianSites(Long techId) throws Exception {
		// Sites the technician may use on the create request screen, as getUserSites builds them.
		return getUserSites(techId);
	}
	/**
	 * Adds siteId when the user's map lacks it: 0 gets the localized default-organization label
	 * and any other ID gets getSiteName. The map is a LinkedHashMap, so the added site comes last.
	 * Example: a technician with sites {2} and siteId 7 gives {2, 7}.
	 */
	public Map getTechnicianSites(Long techId,Long siteId) throws Exception {
		Map sitehash =  getUserSites(techId);
		if(siteId!=null && sitehash.get(siteId)==null){
			if(siteId.equals(0L)){
				// make sure the default organization site is listed for the given site
				ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(techId));
				sitehash.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
			}
			else{
				sitehash.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
			}
		}
		return sitehash;
	}
	
	/**
	 * Outside MSP, SDAdmin holders, all-access technicians and holders of ViewRequestsNotInAnySite
	 * get site 0, with the localized default-organization label, first. The SDP_REQUEST sites
	 * follow in the insertion order the LinkedHashMap keeps.
	 */
	@Override
	public Map getUserSites(Long userId) throws Exception {
		Map sites = new LinkedHashMap();
		if(!isMSPLicense() &&(isUserContainsRole("SDAdmin",userId) || getSDAllAccessTechnicians(null).containsKey(userId) || isUserContainsRole("ViewRequestsNotInAnySite",userId)))
		{
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
		}
		sites.putAll(getUserSites(userId, "SDP_REQUEST"));
		logger.log(Level.FINE, "getUserSites >> site for user " + userId + " are >> " + sites);
		return sites;
	}
	
	/**
	 * Passes straight to super, without the restriction test the four-argument form makes.
	 */
	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName) throws Exception {
		return getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", false);
	}
	
	/**
	 * Returns null, meaning no site filter, when the logged-in user is not restricted; otherwise
	 * super builds the criteria for SDP_REQUEST.
	 */
	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName, boolean notInAnySite) throws Exception {
		if (!isRestrictedAccess()) {
			return null;
		}
		
		return super.getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", notInAnySite);
	}
	
	/**
	 * SITEID of a queue, from a QUEUEID to SITEID map cached as SITE_GROUP_MAPPING with
	 * QueueDefinition and SiteDefinition as its tables. Null for an unknown queue or one without a
	 * site.
	 */
	public Long getSiteForGroup(Long groupId) throws Exception {
		HashMap siteGrpMap = null;
		List tableNames=new ArrayList();
		tableNames.add("QueueDefinition");
		tableNames.add("SiteDefinition");
		siteGrpMap=(HashMap)CacheUtil.getFromCache("SITE_GROUP_MAPPING",null,tableNames,false);
		if (siteGrpMap==null) {
			DataObject woDO = DataAccessUtil.getInstance().get("QueueDefinition",(Criteria)null);
			siteGrpMap=new HashMap();
			Iterator itr=woDO.getRows("QueueDefinition");
			while (itr.hasNext()) {
				Row queueRow=(Row)itr.next();
				siteGrpMap.put(queueRow.get("QUEUEID"), queueRow.get("SITEID"));
			}
			CacheUtil.addToCache("SITE_GROUP_MAPPING", siteGrpMap, tableNames);
		}
		return (Long) siteGrpMap.get(groupId);
	}
	
	/**
	 * Cached as QUICK_CREATE. With no PortalSettings QuickCreate row the feature is enabled.
	 * Otherwise only true in any case enables it, and the stored value must not be null.
	 */
	public boolean isQuickCreateEnabled() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		Boolean isEnabled = (Boolean)CacheUtil.getFromCache("QUICK_CREATE",tableNames,false);
		if(isEnabled == null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"PortalSettings",QueryConstants.EQUAL);
			Criteria crit1= new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"QuickCreate",QueryConstants.EQUAL);
			DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig",crit.and(crit1));
			if(dataObject.containsTable("GlobalConfig"))
			{
				String isSelected = (String)dataObject.getFirstValue("GlobalConfig","PARAMVALUE");
				if(isSelected.equalsIgnoreCase("true"))
					isEnabled = new Boolean(true);
				else
					isEnabled = new Boolean(false);
			}
			else
				isEnabled = new Boolean(true);
			CacheUtil.addToCache("QUICK_CREATE",isEnabled,tableNames);
		}	
		
		return isEnabled;
	}

	/**
	 * Site 0 stands for no site, so the group matches only if it has no site. Other sites are
	 * first resolved through getReferedSiteID with 4. A non-null result must equal the group's
	 * site, while a null result again requires a group with no site. A null siteID throws.
	 */
	public boolean testGroupInSite(Long groupID, Long siteID) throws Exception {
		if(siteID.longValue()==0L){
			return getSiteForGroup(groupID)==null;
		}
		siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID,4);
		if(siteID!=null){
			return siteID.equals(getSiteForGroup(groupID));
		}
		return getSiteForGroup(groupID)==null;
		
		
	}
	
	/**
	 * True when the technician's site map from getUserSites has siteID as a key, including the
	 * added 0 entry.
	 */
	public boolean testTechInSite(Long techID, Long siteID) throws Exception {
		return getTechnicianSites(techID).containsKey(siteID);
	}
	
	/**
	 * First value of the column in the cached DefaultConfigValue table. Null when absent or on
	 * error, which is logged.
	 */
	public Object getDefaultConfigValue(String columnName){
		Object defaultConfigVal = null;
		try{
			DataObject defDO = getDefaultConfigDO();
			defaultConfigVal = defDO.getFirstValue("DefaultConfigValue", columnName);
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Inside getDefaultConfigValue and exception caught is  ",ex);
		}
	return defaultConfigVal;
	}
	
	/**
	 * Groups queue IDs and names by site into {QueueOfSites:[{site:{queue:name}}]}. When
	 * getPureReferedSites(4) has entries, only queues with no site or with one of those sites are
	 * kept; otherwise all queues are. A null SITEID becomes the key null through string
	 * concatenation. Example: queue 3 named Network in site 2 gives
	 * {QueueOfSites:[{2:{3:Network}}]}.
	 */
	@Override
	public String getQueuesForSitesAsJSONString() throws Exception
	{
		Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(4)).keySet();
		Criteria crit = null;
		if(referedSites!=null && referedSites.size()>0)
		{
			crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), referedSites.toArray(), QueryConstants.IN));
		}
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition","*"));
		sqi.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"),true));
		sqi.setCriteria(crit);
		DataObject qDO = DataAccessUtil.getInstance().get(sqi);
		//Now form json object and return
		JSONObject jsonObj = new JSONObject();
		Iterator qRows = qDO.getRows("QueueDefinition");
		while(qRows.hasNext())
		{
			Row qRow = (Row)qRows.next();
			String siteIDStr = qRow.getOriginalValue("SITEID")+"";
			JSONObject qJSON = null;
			if(jsonObj.has(siteIDStr))
			{
				qJSON = (JSONObject)jsonObj.get(siteIDStr);
			}
			else
			{
				qJSON = new JSONObject();
				jsonObj.put(siteIDStr, qJSON);
			}
			Long queueID = (Long)qRow.getOriginalValue("QUEUEID");
			String queueName=(String)qRow.getOriginalValue("QUEUENAME");
			qJSON.put(queueID.toString(), queueName);
		}
		String finalStr = new JSONObject().put("QueueOfSites",new JSONArray().put(jsonObj)).toString();
		return finalStr;
	}
	
	/**
	 * Technician ID to cost per hour, both as strings via String.valueOf, so a null cost appears
	 * as the text null. Exceptions are printed and rethrown.
	 */
	public Hashtable getAllTechniciansCost() throws Exception{
		
		Hashtable tech_cost = new Hashtable();
		
		try{
			
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
		sqi.addJoin(new Join("SDUser","HelpDeskCrew",new String[]{"USERID"},new String[]{"TECHNICIANID"},Join.INNER_JOIN));
		sqi.addSelectColumn(Column.getColumn("SDUser","USERID"));
        sqi.addSelectColumn(Column.getColumn("SDUser","COSTPERHOUR"));
                
        DataObject hdc = DataAccessUtil.getInstance().get(sqi);
        if(!hdc.isEmpty() && hdc.containsTable("SDUser"))
        {
        	Iterator it = hdc.getRows("SDUser");
        	
        	while(it.hasNext())
        	{
        		Row row = (Row)it.next();
        		String id = String.valueOf(row.get("USERID"));
        		String cost = String.valueOf(row.get("COSTPERHOUR"));
        		
        		tech_cost.put(id,cost);
        	}
		
        }
        
			return tech_cost;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * True unless the AUTOASSIGN_OF_ASSET_IN_REQUEST value under AUTOASSIGN is false in any case;
	 * a missing row or value keeps true.
	 */
	public boolean autoResourceAssignEnabled() throws Exception 
    {
    	boolean autoassign = true;
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AUTOASSIGN", QueryConstants.LIKE,false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTOASSIGN_OF_ASSET_IN_REQUEST", QueryConstants.LIKE,false);
		crit = crit.and(crit1);
		DataObject dobj = getGlobalConfigCache();
		Row row = dobj.getRow("GlobalConfig", crit);
		if(row != null)
		{
			String str = (String)row.get("PARAMVALUE");
			if(str != null && "false".equalsIgnoreCase(str))
			{
				autoassign = false;
			}
		}
		return autoassign;
    }
	/**
	 * Uses the logged-in user's ID.
	 */
	public String checkForIntelligentNotification(String toAddress, String notify, String mode) throws Exception{
		return checkForIntelligentNotification(toAddress, notify, mode, getInstance().getUserId());
	}
	// removes the acting user's own address from the recipients of the listed notifications
	public String checkForIntelligentNotification(String toAddress, String notify, String mode, Long userID) throws Exception{
		// The owner's address is removed only when intelligent notification is on and notify is
		// one of the listed types. The pattern matches ,addr or addr, or addr, with addr quoted so
		// its characters match literally, and each alternative takes the adjacent comma with it.
		// Example: a,me,b with me as the owner gives a,b. A result that is empty or a lone comma
		// becomes null, and a null toAddress comes back null.
		String newToAddress=toAddress;
		if(toAddress!=null){
			String ownerAddress=null;
			ArrayList<String> notificationList=new ArrayList<String>();
			notificationList.add("TechIntimation");
			notificationList.add("Technician");
			notificationList.add("RequesterUpdate");
			notificationList.add("RequestResolved");
			notificationList.add("RequesterInfo");
			notificationList.add("RequestAssignReqrNotify");
			notificationList.add("RequestCloseTechNotify");
			notificationList.add("ProblemAssigned");
			notificationList.add("ProblemAssigned_SMS");
			notificationList.add("ChangeAssigned");
			notificationList.add("ChangeAssigned_SMS");
			notificationList.add("PR_NOT_TECH");
			notificationList.add("CH_NOT_TECH");
			notificationList.add("CH_NOT_REMOVAL_TECH");
			notificationList.add("Change_Status");
			notificationList.add("NotifyAdd_UpdateSolution");
			notificationList.add("Notify_NewApprovedSolution");
			notificationList.add("AcknowledgeUserSolution");
			notificationList.add("Task_Assign");
			notificationList.add("Task_Close");
			if(isIntelligentNotificationEnabled() && notificationList.contains(notify)){
				ownerAddress = NotificationFactory.getInstance().getNotifyToAddress(userID, mode);		
				if(ownerAddress!=null && !(ownerAddress.equals(""))){
					String quotedAddress = Pattern.quote(ownerAddress);
					String pattern=new StringBuilder().append(",").append(quotedAddress).append("|").append(quotedAddress).append(",").append("|").append(quotedAddress).toString();
					newToAddress=newToAddress.replaceAll(pattern,"");
					if(newToAddress.equals("") || newToAddress.equals(",")){
						newToAddress=null;
					}
				}
			}
		}
		return newToAddress;
	}
	
	/**
	 * SHOW_RECENT_ITEM under PERFORMANCE holds whether items are shown, so a stored false means
	 * disabled; a missing row means enabled.
	 */
	public boolean isRecentItemsDisabled() throws Exception {
		DataObject glbDO=getGlobalConfigCache();
		Criteria perfCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PERFORMANCE" , QueryConstants.EQUAL);
		perfCrit=perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_RECENT_ITEM", QueryConstants.EQUAL));
		Row row=glbDO.getRow("GlobalConfig", perfCrit);
		String val=(row==null?null:(String)row.get("PARAMVALUE"));
		boolean recentItemsDisabled=false;
		if("false".equalsIgnoreCase(val)){
			recentItemsDisabled=true;
		}
		return recentItemsDisabled;
	}
	
	/**
	 * A stored false for SHOW_ALL_REQUEST_VIEW disables the view; anything else, including no row,
	 * keeps it.
	 */
	public boolean disableAllRequestsView() throws Exception {
		DataObject glbDO=getGlobalConfigCache();
		Criteria perfCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PERFORMANCE" , QueryConstants.EQUAL);
		perfCrit=perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_ALL_REQUEST_VIEW", QueryConstants.EQUAL));
		Row row=glbDO.getRow("GlobalConfig", perfCrit);
		String val=(row==null?null:(String)row.get("PARAMVALUE"));
		if("false".equalsIgnoreCase(val)){
			return true;
		}
		return false;
	}
	
	/**
	 * Shown unless SHOW_WO_REFRESH_TIME is stored as false.
	 */
	public boolean showWORefreshTime() throws Exception {
		DataObject glbDO=getGlobalConfigCache();
		Criteria perfCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PERFORMANCE" , QueryConstants.EQUAL);
		perfCrit=perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_REFRESH_TIME", QueryConstants.EQUAL));
		Row row=glbDO.getRow("GlobalConfig", perfCrit);
		String val=(row==null?null:(String)row.get("PARAMVALUE"));
		if("false".equalsIgnoreCase(val)){
			return false;
		}
		return true;
	}
	
	/**
	 * A stored false for SHOW_WO_COUNT_QUERY disables the count query; a missing row keeps it.
	 */
	public boolean disableWOCountQuery() throws Exception {
		DataObject glbDO=getGlobalConfigCache();
		Criteria perfCrit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PERFORMANCE" , QueryConstants.EQUAL);
		perfCrit=perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_COUNT_QUERY", QueryConstants.EQUAL));
		Row row=glbDO.getRow("GlobalConfig", perfCrit);
		String val=(row==null?null:(String)row.get("PARAMVALUE"));
		if("false".equalsIgnoreCase(val)){
			return true;
		}
		return false;
	}
	
	/**
	 * The whole Queue_Technician table, cached as QUEUE_TECHNICIAN. The outer check treats an
	 * empty copy as a miss, but the check inside the lock reloads only on null, so an empty cached
	 * copy is returned as is.
	 */
	@Override
	public DataObject getQueueTechnicianCache()throws Exception{
		List tableLst=new ArrayList(1);
		tableLst.add("Queue_Technician");
		DataObject queueTechDO=(DataObject)CacheUtil.getFromCache("QUEUE_TECHNICIAN",tableLst,false);
		if(queueTechDO==null || queueTechDO.isEmpty()){
			synchronized (this) {
				queueTechDO=(DataObject)CacheUtil.getFromCache("QUEUE_TECHNICIAN",tableLst,false);
				if(queueTechDO==null){
					queueTechDO=DataAccessUtil.getInstance().get("Queue_Technician",(Criteria)null);
					CacheUtil.addToCache("QUEUE_TECHNICIAN", queueTechDO, tableLst);
				}
			}
		}
		return queueTechDO; 
	}
	/**
	 * @param techId technician id
	 * @return ArrayList of QUEUEID's
	 */
	@Override
	public ArrayList getGroupsForTechnician(Long techId)throws Exception{
		// Queue IDs of the technician, filtered in memory from the cached Queue_Technician rows;
		// empty when there are none.
		logger.log(Level.FINE,"Groups for technician invoked for tech id : {0}",techId);
		DataObject dobj = getQueueTechnicianCache();	
		Criteria   criteriaTemp = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL);
		Iterator iter = dobj.getRows("Queue_Technician",criteriaTemp);
		ArrayList al = new ArrayList();
		while (iter.hasNext()) {
			Row row =(Row)iter.next();
			Long queueId = (Long)row.get("QUEUEID");
			al.add(queueId);
		}
		return al;
	}
	
	/**Method used to get whether WorkOrder is Service Request or not
	 * 
	 * @param woId
	 * @return -- boolean value whether SR or not
	 * @throws Exception
	 */
	public boolean isServiceRequest(Long woId) throws Exception{
		// Reads the live WorkOrder table.
		return isServiceRequest(woId, false);
	}
	
	/**
	 * IS_CATALOG_TEMPLATE of the work order, read from Arc_WorkOrder when isArcReq is true; a
	 * missing row or a null flag gives false.
	 */
	public boolean isServiceRequest(Long woId,boolean isArcReq) throws Exception{ 
		if(isArcReq){
			Boolean ret=(Boolean) dbUtils.getResultObject("Arc_WorkOrder", 
					new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), 
							woId,QueryConstants.EQUAL),"IS_CATALOG_TEMPLATE");
			if(ret!=null) {
				return (boolean) ret;
			}
			else {
				return false;
			}
		}
		else{
			Criteria isSRCriteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woId,QueryConstants.EQUAL);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
			sql.setCriteria(isSRCriteria);
			DataObject woDo=DataAccessUtil.getInstance().get(sql);
			Boolean isSRRequest=(Boolean)woDo.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");
			if(isSRRequest!=null) {
				return (boolean) isSRRequest;
			}
			else {
				return false;
			}
		}
	}
	
	/**Method used to get DefaultConfigValue Table
	 * 
	 * @return -- DataObject of DefaultConfigValue Table
	 * @throws Exception
	 */
	public DataObject getDefaultConfigDO() throws Exception{
		// The whole DefaultConfigValue table, cached as DEFAULT_CONFIG with that table name.
		DataObject defaultConfigDO=(DataObject)CacheUtil.getFromCache("DEFAULT_CONFIG");
		if(defaultConfigDO==null) {
			SelectQueryImpl sqlImpl=new SelectQueryImpl(new Table("DefaultConfigValue"));
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO=DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList(1);
			tableNames.add("DefaultConfigValue");
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO, tableNames);
		}
		return defaultConfigDO;
	}
	
	/**Method used to get Schedule-Periodic Table Data
	 * 
	 * @param scheduleName
	 * @return -- DataObject of Schedule-Periodic Table
	 * @throws Exception
	 */
	public DataObject getSchedulePeriodDO(String scheduleName) throws Exception
	{
		// One cached Hashtable holds, per schedule name, a data object of Schedule joined with
		// Periodic. A name not yet present is loaded and put into the table, and the table is then
		// cached again. A null scheduleName throws because Hashtable rejects null keys.
		Hashtable schedulePeriodHash=(Hashtable)CacheUtil.getFromCache("SCHEDULE_PERIODIC_DO");
		DataObject schedulePeriodDO=null;
		if(schedulePeriodHash==null){
			schedulePeriodHash=new Hashtable();
		}
		if(schedulePeriodHash.get(scheduleName)==null) {
			SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn("Schedule","*"));
			sq.addSelectColumn(Column.getColumn("Periodic","*"));
			Criteria c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName,QueryConstants.EQUAL);
			sq.setCriteria(c);
			String column1[]={"SCHEDULE_ID"};
			String column2[]={"SCHEDULE_ID"};
			Join j=new Join("Schedule","Periodic",column1,column2,Join.INNER_JOIN);
			sq.addJoin(j);
			DataObject doObject = DataAccessUtil.getInstance().get(sq);
			schedulePeriodHash.put(scheduleName, doObject);
			ArrayList tableList=new ArrayList(2);
			tableList.add("Schedule");
			tableList.add("Periodic");
			CacheUtil.addToCache("SCHEDULE_PERIODIC_DO", schedulePeriodHash, tableList);
		}
		schedulePeriodDO=(DataObject)schedulePeriodHash.get(scheduleName);		
		return schedulePeriodDO;
	}
	
	/**Method used to get SLA-Escalation Data
	 * 
	 * @return -- DataObject of SLAEscalation tablename
	 * @throws Exception
	 */
	public DataObject getSLAEscalationDO() throws Exception
	{
		// All SLAEscalation rows sorted by LEVEL ascending, cached as SLAESCALATION_DO.
		DataObject slaEscDO=(DataObject)CacheUtil.getFromCache("SLAESCALATION_DO");
		if(slaEscDO==null) {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
			sqi.addSelectColumn(Column.getColumn("SLAEscalation","*"));
			SortColumn sc=new SortColumn(Column.getColumn("SLAEscalation","LEVEL"),true);
			sqi.addSortColumn(sc);
			slaEscDO=DataAccessUtil.getInstance().get(sqi);
			ArrayList tableList=new ArrayList(1);
			tableList.add("SLAEscalation");
			CacheUtil.addToCache("SLAESCALATION_DO", slaEscDO, tableList);
		}
		return slaEscDO;
	}
	
	/**Method used to get the site of the given department
	 * 
	 * @param deptID
	 * @return -- site id of the department
	 * @throws Exception
	 */
	public Long getSiteOfDepartment(Long deptID) throws Exception
	{
		// SITEID of the department from getDepartmentDO; null when the department is unknown or
		// has no site.
		DataObject dataObj = getDepartmentDO();
		Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL);
		Long siteID = (Long)dataObj.getValue("DepartmentDefinition", "SITEID", crit);
		return siteID;
	}
	
	/**
	 * Writes a WorkOrderHistory row for the original request with operation REQ_CONVER, the
	 * conversation ID as description and the current time. converId must not be null.
	 */
	public void addHistoryForConversation(Long orgReqID,Long converId,Long userID) throws Exception{
		long createdTime = System.currentTimeMillis();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow2 = new Row("WorkOrderHistory");
		historyRow2.set("WORKORDERID", orgReqID);
		historyRow2.set("OPERATIONOWNERID", userID);
		historyRow2.set("OPERATION", "REQ_CONVER");
		historyRow2.set("DESCRIPTION",converId.toString());
		historyRow2.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(historyRow2);
		historyDO = ResourcesUtil.getInstance().add(historyDO);
	}
	
	public void addHistoryForReqReply(Long orgReqID,Long converId,Long userID) throws Exception{
		// Records a REPLY entry.
		addHistoryForReqReply(orgReqID, converId, userID, false);
	}
	
	/**
	 * Same history row as addHistoryForConversation, with operation JOBSHEET or REPLY.
	 */
	public void addHistoryForReqReply(Long orgReqID,Long converId,Long userID,boolean isForJobSheet) throws Exception{
		long createdTime = System.currentTimeMillis();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow2 = new Row("WorkOrderHistory");
		historyRow2.set("WORKORDERID", orgReqID);
		historyRow2.set("OPERATIONOWNERID", userID);
		if(isForJobSheet){
			historyRow2.set("OPERATION","JOBSHEET");
		}else{
			historyRow2.set("OPERATION","REPLY");
		}
		historyRow2.set("DESCRIPTION",converId.toString());
		historyRow2.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(historyRow2);
		historyDO = ResourcesUtil.getInstance().add(historyDO);
	}
	/**
	 * Checks the technician's cached site-mapping vector for siteId.
	 */
	public Boolean isTechAssociatedtoSite(Long techId,Long siteId) throws Exception{
		Vector vec=ServiceDeskUtil.getInstance().getUserSiteMappingCache(techId);
		if(vec.contains(siteId)){
			return Boolean.TRUE;
		}else{
			return Boolean.FALSE;
		}
	}
	
	public boolean isCMDBEnabled(){
		return true;
	}
    /**
     * Site ID to a list of technician ID strings for each SDP_REQUEST site of the logged-in user.
     * Key 0 holds the technicians of no site; restricted users get it only with
     * ViewRequestsNotInAnySite.
     */
    public HashMap getSiteTechMapping() throws Exception{
		HashMap siteTechMap = new HashMap();
		Vector userSites = getSites(getUserId(),"SDP_REQUEST");
		for (int i = 0; i < userSites.size(); i++) {
			Long siteId = (Long) userSites.get(i);
			Map techsForSiteMap = getTechniciansForSite(siteId);
			ArrayList techIdList = getMapKeysAsList(techsForSiteMap);
			siteTechMap.put(siteId, techIdList);
		}
		if (!isRestrictedAccess()) // admin or all-access technicians also get the global site
		{
			siteTechMap.put(Long.valueOf("0"), getMapKeysAsList(getTechniciansForSite(null)));
		} else if (isRestrictedAccess() && isUserContainsRole("ViewRequestsNotInAnySite")) {
			siteTechMap.put(Long.valueOf("0"), getMapKeysAsList(getTechniciansForSite(null)));
		}
		return siteTechMap;
	}

	/**
	 * False when the service catalog module is off; otherwise true only when SSP
	 * MERGE_INCIDENT_SERVICE is true in any case. Errors are logged and give false.
	 */
	public boolean isIncidentAndServiceMerged() {
		boolean isMerged = false;
		try {
			if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				return false;
		    }
			DataObject globalConfigDO = getGlobalConfigCache();
			if(globalConfigDO != null){
				Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SSP", QueryConstants.EQUAL);
				Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "MERGE_INCIDENT_SERVICE", QueryConstants.EQUAL));
				Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
				if(row != null){
					String value = (String)row.get("PARAMVALUE");
					if(value.equalsIgnoreCase("true")){
						isMerged = true;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception occured in isIncidentAndServiceMerged()",ex);
		}
		return isMerged;

	}

	/**
	 * Technicians always get false. For others the SSP DISABLE_DEFAULT_REQUEST_TEMPLATE value
	 * decides, and true in any case disables. A failure to read the user type is printed, and the
	 * config is still read.
	 */
	public boolean isDefaultRequestTemplateDisabled() {
		boolean isDefaultTemplateDisabled = false;
		String userType = "";
		try {
			userType = ServiceDeskUtil.getInstance().getUserType();
			if (userType.equals("Technician")) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			DataObject globalConfigDO = getGlobalConfigCache();
			if (globalConfigDO != null) {
				Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", QueryConstants.EQUAL);
				Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_DEFAULT_REQUEST_TEMPLATE", QueryConstants.EQUAL));
				Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
				if (row != null) {
					String value = (String) row.get("PARAMVALUE");
					if (value.equalsIgnoreCase("true")) {
						isDefaultTemplateDisabled = true;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured in isDefaultRequestTemplateDisabled()", ex);
		}
		return isDefaultTemplateDisabled;
	}	

    /**
     * Returns the queue ID to store for a new work order, or 0 for none. A group of 0, empty or
     * null gives 0, and nothing changes when no sites exist. A requester may pick a queue that is
     * not one of siteID's queues. If the site is not a pure referred site and one of its queues
     * has the same name, that queue's ID is used; otherwise a non-zero, non-referred site clears
     * the choice. Example: queue 7 named Network is not in site 3, but site 3 has queue 12 named
     * Network, so the result is 12.
     */
    public String getQueueIdForWorkOrder(String group, String siteID,String utype) throws Exception {
        Long groupID = null;
        String STRING_ZERO = "0";
        String STRING_EMPTY = "";
        if (group != null && !group.equals(STRING_ZERO) && !group.equals(STRING_EMPTY)) {
            groupID = new Long(group.toString());
            Map allSites = getInstance().getAllSite();
            if (!allSites.isEmpty()) {
                Hashtable allQueues = QueueUtil.getInstance().getAllQueues(new Long(siteID));
                // Only requesters are redirected; technicians keep whatever group they chose.
                if (utype.equals("Requester") && !allQueues.containsKey(groupID)) {
                    Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
                    Object selectedQueueName = allSiteQueues.get(groupID);
                    Set pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
                    boolean isReferedSite = pureReferedSite != null && pureReferedSite.contains(new Long(siteID));
                    if (!isReferedSite && selectedQueueName != null && allQueues.containsValue(selectedQueueName)) {
                        // When several site queues share the name, the last one the enumeration
                        // yields wins.
                        Enumeration queueEnum = allQueues.keys();
                        while (queueEnum.hasMoreElements()) {
                            Object queueKey = queueEnum.nextElement();
                            String tempQueueName = allQueues.get(queueKey).toString();
                            if (tempQueueName.equals(selectedQueueName.toString())) {
                                groupID = new Long(queueKey.toString());
                            }
                        }
                    } else if (!siteID.equals("0") && !isReferedSite) {
                        groupID = null;
                    }
                }
            }
        }
        return groupID != null ? groupID.toString() : "0";
    }

    /**
     * Queue IDs the technician belongs to. Kept are queues whose site has a SiteConfigSettings row
     * with CONFIGID 4 and a value other than refer, and queues with no settings row through the
     * left join.
     */
    public Vector getUserQueueIDs(Long technicianID) throws Exception{
		
    	Vector data=new Vector();
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sq.addJoin(new Join("QueueDefinition", "SiteConfigSettings",new String[] { "SITEID" }, new String[] { "SITEID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("QueueDefinition", "Queue_Technician",new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
		Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
		Criteria crittemp= new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"),"refer",QueryConstants.NOT_EQUAL);
		crittemp=crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), QueryConstants.EQUAL));
		Criteria crittemp1=new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),null,QueryConstants.EQUAL);
		crit=crit.and((crittemp.or(crittemp1)));
		sq.setCriteria(crit);
		DataObject sites=DataAccessUtil.getInstance().get(sq);
			if(sites.containsTable("Queue_Technician")){
				Iterator it=sites.getRows("Queue_Technician");
				while(it.hasNext()){
					Row row=(Row)it.next();
					data.add(row.get("QUEUEID"));
				}
			}
			
    	return data;
	}
    /**
     * Always false in a rebranded build; otherwise SSP SHOW_VIDEO_TO_USER set to true in any case
     * enables it.
     */
    public boolean isVideoEnabledInSSP() throws Exception {
        boolean isVideoEnabled = false;
        if (!SDDataManager.getInstance().isRebranded()) {
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", QueryConstants.EQUAL);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_VIDEO_TO_USER", QueryConstants.EQUAL));
                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isVideoEnabled = true;
                    }
                }
            }
        }
        return isVideoEnabled;
    }

	/**
	 * Keys in the map's iteration order, converted with toString; a null key throws.
	 */
	public ArrayList getMapKeysAsList(Map techsForSiteMap){
		ArrayList list=new ArrayList(techsForSiteMap.size());
		Iterator iter=techsForSiteMap.keySet().iterator();
		while(iter.hasNext()){
			Object key=iter.next();
			list.add(key.toString());
		}
		return list;
	}
	
	/* Name of the context applicable for Non Login Requests. 
     * By Default, AdventNet Webclient treats all requests other than the Root
     * Context as Login Requests. This method specifies the context to be used 
     * in this product for Non Login Requests.
     */
	public String getNonLoginContextName() {
		return "sd";
	}
	
	/**
	 * Users who hold role id and are mapped to siteID, as a TreeMap of USER_ID to FIRST_NAME.
	 * Their email addresses, each followed by a comma, go into the userEMailId request attribute.
	 * The second loop runs one query per account to count its roles, and for single-role accounts
	 * it puts the entry back under its key. Any exception is printed and null is returned.
	 */
	public TreeMap getUsersforRoleAsTree(Long siteID, Boolean allAccess, Long id, HttpServletRequest request) throws Exception
	{
		try
		{
			TreeMap techDetails = new TreeMap();
			String userEMail = "";
			String userMail = "";
			Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),id,QueryConstants.EQUAL);
			String[] joinCol1 = new String[]{"ACCOUNT_ID"};
			String[] joinCol2 = new String[]{"ACCOUNT_ID"};
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
			Join j1 = new Join("AaaAuthorizedRole","AaaAccount",joinCol1,joinCol2,Join.LEFT_JOIN);
			sq.addJoin(j1);
			String[] joinCol21 = new String[]{"LOGIN_ID"};
			String[] joinCol22 = new String[]{"LOGIN_ID"};
			Join j2 = new Join("AaaAccount","AaaLogin",joinCol21,joinCol22,Join.LEFT_JOIN);
			sq.addJoin(j2);
			String[] joinCol31 = new String[]{"USER_ID"};
			String[] joinCol32 = new String[]{"USER_ID"};
			Join j3 = new Join("AaaLogin","AaaUser",joinCol31,joinCol32,Join.LEFT_JOIN);
			sq.addJoin(j3);
			Join userSiteJoin = new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
			sq.addJoin(userSiteJoin);
			crit = crit.and(new Criteria(Column.getColumn("UserSiteMapping","SITEID"),siteID,QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ROLE_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
			DataObject techDO = DataAccessUtil.getInstance().get(sq);
			if(techDO.containsTable("AaaUser"))
			{
				Iterator techDtls = techDO.getRows("AaaUser");
				while(techDtls.hasNext())
				{
					Row row = (Row)techDtls.next();
					Long usrId = (Long)row.get("USER_ID");
					String usrName = (String)row.get("FIRST_NAME");
					techDetails.put(usrId,usrName);
					userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
					if(userMail != null)
					{
						userEMail = userEMail + userMail + ",";
					}
				}
				request.setAttribute("userEMailId",userEMail);
				// accounts holding only this role are put again at their key
				Iterator iter = techDO.get("AaaAuthorizedRole","ACCOUNT_ID");
				while(iter.hasNext())
				{
					Object obj = iter.next();
					Criteria acctCrit = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"),obj,QueryConstants.EQUAL);
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
					sqi.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ROLE_ID"));
					sqi.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"));
					sqi.setCriteria(acctCrit);
					DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
					if(dataObj.size("AaaAuthorizedRole") == 1)
					{
						Iterator techDtls1 = dataObj.getRows("AaaAuthorizedRole");
						while(techDtls1.hasNext())
						{
							Row row = (Row)techDtls1.next();
							Long accountId = (Long)row.get("ACCOUNT_ID");
							// The login and user IDs are looked up in the first query's rows,
							// following the account-to-login-to-user joins.
							Long loginId = (Long)techDO.getValue("AaaAccount","LOGIN_ID",new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
							Long userId = (Long)techDO.getValue("AaaLogin","USER_ID",new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.EQUAL));
							String userName = (String)techDetails.remove(userId);
							techDetails.put(userId,userName);
						}
					}
				}
			}
			return techDetails;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Keeps the inherited behaviour unchanged.
	 */
	@Override
	public LinkedHashMap getUsersforRole(Long id, HttpServletRequest request) throws Exception
	{
		return super.getUsersforRole(id, request);
	}
	
	/**
	 * Same as getUsersforRoleAsTree, except that the site filter applies only for a non-null
	 * siteid. The inner join to UserSiteMapping still keeps only users with some site mapping.
	 */
	public TreeMap getSiteCmsAsTree(Long siteid, Long id, HttpServletRequest request) throws Exception
	{
		try
		{
			TreeMap techDetails = new TreeMap();
			String userEMail = "";
			String userMail = "";
			Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole","ROLE_ID"),id,QueryConstants.EQUAL);
			String[] joinCol1 = new String[]{"ACCOUNT_ID"};
			String[] joinCol2 = new String[]{"ACCOUNT_ID"};
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
			Join j1 = new Join("AaaAuthorizedRole","AaaAccount",joinCol1,joinCol2,Join.LEFT_JOIN);
			sq.addJoin(j1);
			String[] joinCol21 = new String[]{"LOGIN_ID"};
			String[] joinCol22 = new String[]{"LOGIN_ID"};
			Join j2 = new Join("AaaAccount","AaaLogin",joinCol21,joinCol22,Join.LEFT_JOIN);
			sq.addJoin(j2);
			String[] joinCol31 = new String[]{"USER_ID"};
			String[] joinCol32 = new String[]{"USER_ID"};
			Join j3 = new Join("AaaLogin","AaaUser",joinCol31,joinCol32,Join.LEFT_JOIN);
			sq.addJoin(j3);
			Join userSiteJoin = new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
			sq.addJoin(userSiteJoin);
			if(siteid != null)
			{
				Criteria sitecri = new Criteria(Column.getColumn("UserSiteMapping","SITEID"),siteid,QueryConstants.EQUAL);
				crit = crit.and(sitecri);
			}
			sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ROLE_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
			sq.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
			DataObject techDO = DataAccessUtil.getInstance().get(sq);
			if(techDO.containsTable("AaaUser"))
			{
				Iterator techDtls = techDO.getRows("AaaUser");
				while(techDtls.hasNext())
				{
					Row row = (Row)techDtls.next();
					Long usrId = (Long)row.get("USER_ID");
					String usrName = (String)row.get("FIRST_NAME");
					techDetails.put(usrId,usrName);
					userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
					if(userMail != null)
					{
						userEMail = userEMail + userMail + ",";
					}
				}
				request.setAttribute("userEMailId",userEMail);
				// accounts holding only this role are put again at their key
				Iterator iter = techDO.get("AaaAuthorizedRole","ACCOUNT_ID");
				while(iter.hasNext())
				{
					Object obj = iter.next();
					Criteria acctCrit = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"),obj,QueryConstants.EQUAL);
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
					sqi.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ROLE_ID"));
					sqi.addSelectColumn(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"));
					sqi.setCriteria(acctCrit);
					DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
					if(dataObj.size("AaaAuthorizedRole") == 1)
					{
						Iterator techDtls1 = dataObj.getRows("AaaAuthorizedRole");
						while(techDtls1.hasNext())
						{
							Row row = (Row)techDtls1.next();
							Long accountId = (Long)row.get("ACCOUNT_ID");
							Long loginId = (Long)techDO.getValue("AaaAccount","LOGIN_ID",new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
							Long userId = (Long)techDO.getValue("AaaLogin","USER_ID",new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.EQUAL));
							String userName = (String)techDetails.remove(userId);
							techDetails.put(userId,userName);
						}
					}
				}
			}
			return techDetails;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * WEEKDAY names of the non-working days in the site's operational-days data. A null siteId
	 * passes null to getOperationalDaysDO, and a non-numeric one throws.
	 */
	public ArrayList getWeekEnds(String siteId) throws Exception
	{
		Long siteIdL = null;
		if(siteId != null)
		{
			siteIdL = new Long(siteId);
		}
		DataObject operationalDO = sdUtil.getOperationalDaysDO(siteIdL);
		Criteria crit = new Criteria(Column.getColumn("DaysOfOperation","ISWORKING"),Boolean.FALSE,QueryConstants.EQUAL);
		logger.log(Level.FINE,"getWeekEnds(): OperationalDO ",operationalDO);
		ArrayList weekEndList = new ArrayList();
		Iterator weekIter = operationalDO.getRows("DaysOfOperation",crit);
		while(weekIter.hasNext())
		{
			Row weekRow = (Row)weekIter.next();
			weekEndList.add((String)weekRow.get("WEEKDAY"));
		}
		logger.log(Level.FINE,"getWeekEnds(): Weekend List ",weekEndList);
		return weekEndList;
	}
	
	/**
	 * Leave entries of one technician whose LEAVEDATE lies between startTime and endTime, both
	 * ends inclusive. They are grouped by day of month from Date.getDate in the JVM's default time
	 * zone. Each entry maps LEAVEID, LEAVETYPE, COMMENTS, COLORCODE, TECHNICIANID and
	 * BACKUPTECHNICIANID. Because only the day number is the key, a range across two months puts
	 * the 5th of both months under key 5.
	 */
	public HashMap getLeaveDaysForTech(Long techId, long startTime, long endTime) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		sql.addSelectColumn(Column.getColumn("TechUnavailability","*"));
		sql.addSelectColumn(Column.getColumn("DateUnAvailability","*"));
		sql.addSelectColumn(Column.getColumn("LeaveTypeDefinition","*"));
		sql.addJoin(new Join("TechUnavailability","DateUnAvailability",new String[]{"LEAVEID"},new String[]{"LEAVEID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("TechUnavailability","LeaveTypeDefinition",new String[]{"LEAVETYPEID"},new String[]{"LEAVETYPEID"},Join.LEFT_JOIN));
		Criteria crit1 = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),Long.valueOf(startTime),QueryConstants.GREATER_EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),Long.valueOf(endTime),QueryConstants.LESS_EQUAL);
		Criteria timeCrit = crit1.and(crit2);
		Criteria techCrit = new Criteria(Column.getColumn("TechUnavailability","TECHNICIANID"),techId,QueryConstants.EQUAL);
		sql.setCriteria(timeCrit.and(techCrit));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = daob.getRows("DateUnAvailability");
		// leave details grouped by day of month
		HashMap techCounts = new HashMap();
		while(iter.hasNext())
		{
			Row duRow = (Row)iter.next();
			Criteria woCrit = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),duRow.get("LEAVEID"),QueryConstants.EQUAL);
			Row tuRow = daob.getRow("TechUnavailability",woCrit);
			Criteria ltCrit = new Criteria(Column.getColumn("LeaveTypeDefinition","LEAVETYPEID"),tuRow.get("LEAVETYPEID"),QueryConstants.EQUAL);
			Row ltRow = daob.getRow("LeaveTypeDefinition",ltCrit);
			Long dueByTime = (Long)duRow.get("LEAVEDATE");
			if(dueByTime != null)
			{
				Date dueDate = new Date(dueByTime.longValue());
				// Date.getDate gives the day of the month, 1 to 31.
				Object key = dueDate.getDate();
				ArrayList list = (ArrayList)techCounts.get(key);
				if(list == null)
				{
					list = new ArrayList();
				}
				HashMap vals = new HashMap();
				vals.put("LEAVEID",duRow.get("LEAVEID"));
				vals.put("LEAVETYPE",ltRow.get("NAME"));
				vals.put("COMMENTS",tuRow.get("COMMENTS"));
				vals.put("COLORCODE",ltRow.get("COLORCODE"));
				vals.put("TECHNICIANID",tuRow.get("TECHNICIANID"));
				vals.put("BACKUPTECHNICIANID",tuRow.get("BACKUPTECHNICIANID"));
				list.add(vals);
				techCounts.put(key,list);
			}
		}
		return techCounts;
	}
	
	/**
	 * Non-working weekdays of every site, as site ID to weekday names, from a table model cached
	 * as OPERATIONAL_DAYS_ALLSITES. Column 0 is WEEKDAY and column 1 is SITEID by select order,
	 * and a null site is stored under 0. Example: rows (Sunday, null) and (Saturday, 2) give
	 * {0=[Sunday], 2=[Saturday]}.
	 */
	public HashMap getWeekEndMap() throws Exception
	{
		CVTableModelImpl model = (CVTableModelImpl)CacheUtil.getFromCache("OPERATIONAL_DAYS_ALLSITES");
		if(model == null)
		{
			SelectQueryImpl weekSql = new SelectQueryImpl(Table.getTable("DaysOfOperation"));
			weekSql.addSelectColumn(Column.getColumn("DaysOfOperation","WEEKDAY"));
			weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef","SITEID"));
			weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef","OPERATIONALHOURSDEFID"));
			weekSql.addSelectColumn(Column.getColumn("DaysOfOperation","DAYSOFOPERATIONID"));
			weekSql.addJoin(new Join("DaysOfOperation","OperationalHoursDef",new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},Join.INNER_JOIN));
			Criteria weekCrit = new Criteria(Column.getColumn("DaysOfOperation","ISWORKING"),Boolean.FALSE,QueryConstants.EQUAL);
			weekSql.setCriteria(weekCrit);
			weekSql.setRange(new Range(1,0));
			model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(weekSql);
			ArrayList tables = new ArrayList();
			tables.add("DaysOfOperation");
			tables.add("OperationalHoursDef");
			CacheUtil.addToCache("OPERATIONAL_DAYS_ALLSITES",model,tables);
		}
		long itemsCount = model.getTotalRecordsCount();
		HashMap weekEndMap = new HashMap();
		for(int i=0; i<itemsCount; i++)
		{
			// getValueAt reads columns by their select position.
			Object siteObj = model.getValueAt(i,1);
			Long siteId = 0L;
			if(siteObj != null)
			{
				siteId = (Long)siteObj;
			}
			ArrayList weekEndList = (ArrayList)weekEndMap.get(siteId);
			if(weekEndList == null)
			{
				weekEndList = new ArrayList();
			}
			weekEndList.add((String)model.getValueAt(i,0));
			weekEndMap.put(siteId,weekEndList);
		}
		return weekEndMap;
	}
	
	/**
	 * Adds a PriorityDefinition row for configType priority and a LeaveTypeDefinition row for
	 * every other type. Name, description and color come from requestMap; changetype also sets
	 * ISPREAPPROVED. A readable summary goes to the system log. Returns the data object that add
	 * returns.
	 */
	public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
	{
		StringBuffer typeBuf = new StringBuffer();
		String tableName = "LeaveTypeDefinition";
		String columnName = "LEAVETYPEID";
		if(configType.equals("priority"))
		{
			tableName = "PriorityDefinition";
			columnName = "PRIORITYID";
		}
		DataObject ctDO = ResourcesUtil.getInstance().constructDataObject();
		Row ctRow = new Row(tableName);
		if(configType.equals("priority"))
		{
			typeBuf.append("Priority Details \n");
			ctRow.set("PRIORITYNAME",requestMap.get("name"));
			ctRow.set("PRIORITYDESCRIPTION",requestMap.get("desc"));
			ctRow.set("PRIORITYCOLOR",requestMap.get("color"));
			ctRow.set("PRIORITYORDER",ctRow.get("PRIORITYID"));
			typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
			typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
			typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
		}
		else
		{
			typeBuf.append(configType + " details\n");
			ctRow.set("NAME",requestMap.get("name"));
			ctRow.set("DESCRIPTION",requestMap.get("desc"));
			ctRow.set("COLORCODE",requestMap.get("color"));
			if(configType.equals("changetype"))
			{
				ctRow.set("ISPREAPPROVED",requestMap.get("ispreapproved"));
			}
			typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
			typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
			typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
			typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");
		}
		ctDO.addRow(ctRow);
		ctDO = ResourcesUtil.getInstance().add(ctDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,typeBuf.toString(),"",2,1);
		return ctDO;
	}
	
	/**
	 * Loads the row whose ID column equals ctId, overwrites name, description, color and ISDELETED
	 * from requestMap, and saves it. For every type but priority the log text reads ispreapproved,
	 * so that key must be present or toString throws.
	 */
	public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
	{
		StringBuffer typeBuf = new StringBuffer();
		String tableName = "LeaveTypeDefinition";
		String columnName = "LEAVETYPEID";
		if(configType.equals("priority"))
		{
			tableName = "PriorityDefinition";
			columnName = "PRIORITYID";
		}
		String ctId = requestMap.get("ctId").toString();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,"*"));
		sql.setCriteria(new Criteria(Column.getColumn(tableName,columnName),ctId,QueryConstants.EQUAL));
		DataObject ctDO = DataAccessUtil.getInstance().get(sql);
		Row ctRow = ctDO.getRow(tableName);
		if(configType.equals("priority"))
		{
			ctRow.set("PRIORITYNAME",requestMap.get("name"));
			ctRow.set("PRIORITYDESCRIPTION",requestMap.get("desc"));
			ctRow.set("PRIORITYCOLOR",requestMap.get("color"));
			typeBuf.append("Priority Details\n");
			typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
			typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
			typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
		}
		else
		{
			ctRow.set("NAME",requestMap.get("name"));
			ctRow.set("DESCRIPTION",requestMap.get("desc"));
			ctRow.set("COLORCODE",requestMap.get("color"));
			if(configType.equals("changetype"))
			{
				ctRow.set("ISPREAPPROVED",Boolean.valueOf(requestMap.get("ispreapproved").toString()));
			}
			typeBuf.append(configType + " details\n");
			typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
			typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
			typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
			typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
		}
		ctRow.set("ISDELETED",requestMap.get("isdeleted"));
		ctDO.updateRow(ctRow);
		ctDO = ResourcesUtil.getInstance().update(ctDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,typeBuf.toString(),"",2,2);
		return ctDO;
	}
	
	/**
	 * Deletes each ID. When a delete fails, that row is marked ISDELETED instead, its
	 * PriorityMatrix rows are deleted for priority, and the result becomes failure; the remaining
	 * IDs are still processed. A non-numeric ID throws before the try and stops the loop, keeping
	 * deletions already done. Example: IDs 4 and 9 with 9 in use give failure, with 4 deleted and
	 * 9 flagged.
	 */
	public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception
	{
		String tableName = "LeaveTypeDefinition";
		String columnName = "LEAVETYPEID";
		if(configType.equals("priority"))
		{
			tableName = "PriorityDefinition";
			columnName = "PRIORITYID";
		}
		String successMsg = "success";
		ArrayList<Long> ids = new ArrayList<Long>();
		for(int i=0; i<configIds.length; i++)
		{
			ids.add(new Long(configIds[i]));
			try
			{
				Criteria crit = new Criteria(Column.getColumn(tableName,columnName),new Long(configIds[i]),QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(crit);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,"Id: " + configIds[i] + " deleted.","",2,3);
			}
			catch(Exception ex)
			{
				// entries still in use are marked as deleted instead
				UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
				Criteria cri = new Criteria(Column.getColumn(tableName,columnName),new Long(configIds[i]),QueryConstants.EQUAL);
				sql.setCriteria(cri);
				sql.setUpdateColumn("ISDELETED",Boolean.TRUE);
				ResourcesUtil.getInstance().update(sql);
				if(configType.equals("priority"))
				{
					Criteria crit = new Criteria(Column.getColumn("PriorityMatrix","PRIORITYID"),new Long(configIds[i]),QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,"Error in deleting " + configType,ex.toString(),1,3);
				successMsg = "failure";
			}
		}
		return successMsg;
	}
	
	/**
	 * True only for the Standard edition with user type T, a service desk build and no rebranding.
	 * Errors are logged and give false.
	 */
	public boolean showStandardFreeLicenseUrl()
	{
		boolean returnValue = false;
		try
		{
			String editionType = "Standard";
			String licenseMode = "T";
			String installedEditionType = ServiceDeskUtil.getInstance().getLicenseType();
			Wield wie = Wield.getInstance();
			String installedLicenseMode = wie.getUserType();
			if(editionType.equalsIgnoreCase(installedEditionType) && licenseMode.equalsIgnoreCase(installedLicenseMode) && ServiceDeskUtil.getInstance().isServiceDeskBuild() && !SDDataManager.getInstance().isRebranded())
			{
				returnValue = true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in checking standard trial edition ",e);
		}
		return returnValue;
	}
	
	/**
	 * For a business rule, returns the TEMPLATEID of its Rule_WOStates row as templateID and that
	 * template's PARENT_SERVICE as serviceID. Each key is set only when its table is present, and
	 * with several actions getRow returns just one row.
	 */
	public HashMap getTemplateInfo4BR(String ruleID) throws Exception
	{
		HashMap ruleMap = new HashMap();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Rule_ActionsMap"));
		sq.addSelectColumn(Column.getColumn("Rule_WOStates","RULEWOSID"));
		sq.addSelectColumn(Column.getColumn("Rule_WOStates","ACTIONID"));
		sq.addSelectColumn(Column.getColumn("Rule_WOStates","TEMPLATEID"));
		sq.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
		sq.addSelectColumn(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"));
		Join brActionJoin = new Join("Rule_ActionsMap","Rule_WOStates",new String[]{"ACTIONID"},new String[]{"ACTIONID"},Join.LEFT_JOIN);
		sq.addJoin(brActionJoin);
		Join tempJoin = new Join("Rule_WOStates","RequestTemplate_List",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN);
		sq.addJoin(tempJoin);
		sq.setCriteria(new Criteria(Column.getColumn("Rule_ActionsMap","RULEID"),ruleID,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(!dObj.isEmpty())
		{
			if(dObj.containsTable("Rule_WOStates"))
			{
				Row ruleRow = dObj.getRow("Rule_WOStates");
				ruleMap.put("templateID",(Long)ruleRow.get("TEMPLATEID"));
			}
			if(dObj.containsTable("RequestTemplate_List"))
			{
				Row tempRow = dObj.getRow("RequestTemplate_List");
				ruleMap.put("serviceID",(Long)tempRow.get("PARENT_SERVICE"));
			}
		}
		return ruleMap;
	}
	
	/**
	 * request and change are the only keys set, so any other module gives null.
	 */
	public String getSDPModuleBaseTable(String module)
	{
		return moduleTable.get(module);
	}
	
	/**
	 * Checks the logged-in user for SDAdmin.
	 */
	public boolean isSDAdmin() throws Exception
	{
		return isUserContainsRole("SDAdmin");
	}
	
	/**
	 * Only code 1 counts as allowed; 0, -1 and -2 give false.
	 */
	public boolean isUserCanModifyRequest(Long woID) throws Exception
	{
		if(allowedToModifyRequest(woID).equals(1L))
			return true;
		else
			return false;
	}
	
	/**
	 * Uses the caller's personality data object instead of loading one.
	 */
	public boolean isUserCanModifyRequest(Long woID, DataObject woPersonalityDO) throws Exception
	{
		if(allowedToModifyRequest(woID,getUserType(),woPersonalityDO).equals(1L))
			return true;
		else
			return false;
	}
	
	/**
	 * Loads the work order personality and the current user type first.
	 */
	public Long allowedToModifyRequest(Long woID) throws Exception
	{
		return allowedToModifyRequest(woID,getUserType(),WorkOrderUtil.getInstance().getWorkOrderPersonality(woID));
	}
	
	/**
	 * Returns 1 when editing is allowed, 0 when it is not, -1 when a stage-one approval exists and
	 * -2 when the status is completed. A requester needs EDIT_REQUEST_TYPE to cover the request
	 * kind: IncidentAndService covers both, Incident covers non-catalog and Service covers catalog
	 * requests. The requester must be the request's requester or its OBO user, or an MSP account
	 * manager of the same account. Other users need ModifyRequests. Example: a requester editing
	 * their own open incident under Incident with no approvals gets 1.
	 */
	public Long allowedToModifyRequest(Long woID, String userType, DataObject dob) throws Exception 
	{
		if("Requester".equals(getUserType()))
		{
			String editType = getGlobalConfigParamValue("RequesterFeatures", "EDIT_REQUEST_TYPE");
			if(!"None".equals(editType) && dob.containsTable("WorkOrder"))
			{
				Row woRow = dob.getRow("WorkOrder");
				Row wosRow = dob.getRow("WorkOrderStates");
				Boolean isCatalog = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
				if("IncidentAndService".equals(editType) || ("Incident".equals(editType) && !isCatalog) || ("Service".equals(editType) && isCatalog) )
				{
					Long userID = ServiceDeskUtil.getInstance().getUserId();
					Long requesterID = (Long) woRow.get("REQUESTERID");
					Long oboUserID = (Long) woRow.get("OBOID");
					if(!userID.equals(requesterID) && !userID.equals(oboUserID))
					{
						// Any one of these denies: no MSP license, no SDAccountManager role, or a
						// different account. Only all three together let a non-owner through.
						if(!ServiceDeskUtil.getInstance().isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || !MSPFactory.getMSPDeskUtil().getWOAccountId(woID).equals(MSPFactory.getAccountUtil().getRequesterAccount(userID))) 
							return 0L;
					}
					Long statusID = (Long) wosRow.get("STATUSID");
					// Approval is checked before status, so a request that is both approved and
					// completed returns -1.
					if(ApprovalUtil.getInstance().isAnyOneApprovedForStageOne(woID)) 
						return -1L;
					else if(StatusUtil.getInstance().getCompletedStatusIDs().contains(statusID))
						return -2L;
					else
						return 1L;
				}
			}
		}
		else
		{
			if(isUserContainsRole("ModifyRequests")) 
				return 1L;
		}
		return 0L;
	}
	
	/**
	 * Same lookup reading ISDELETED; the status ID must exist.
	 */
	public Boolean isStatusInactive(Long id) throws Exception
	{
		Boolean ip = null;

		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		
		DataObject statDO = getStatusDefinitionDO();		
		if (!statDO.isEmpty() && (statDO.containsTable("StatusDefinition")))
		{
			Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition","STATUSID"), id, QueryConstants.EQUAL));
			ip = (Boolean)row.get("ISDELETED");
		}
		logger.log(Level.FINE, " Inactive " + ip);
		return ip;
	}
	
	/**
	 * For every catalog scheduled request, the schedule named ScheduledRequest plus the work order
	 * ID, such as ScheduledRequest15, is enabled when the ServiceCatalog module is on and disabled
	 * when it is off.
	 */
	public void toggleScheduleServiceRequest() throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
		sq.addSelectColumn(Column.getColumn("SWorkOrder","WORKORDERID"));
		Criteria cr = new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject sReqDO = ResourcesUtil.getInstance().get(sq);
		boolean isCatalogEnabled = isModuleEnabled("ServiceCatalog");
		if(!sReqDO.isEmpty())
		{
			Iterator it = sReqDO.getRows("SWorkOrder");
			while (it.hasNext())
			{
				Row r = (Row)it.next();
				String scheduleName = "ScheduledRequest"+r.get("WORKORDERID").toString();
				if(isCatalogEnabled)
					enableTaskInputForSchedule(scheduleName,null);
				else
					CalendarScheduler.disableTaskInputForSchedule(scheduleName);
			}
		}
	}
		
	/**
	 * False for null; true when the SDUser STATUS is BLOCKED in any case.
	 */
	public Boolean isUserBlocked(Long userId) throws Exception{
		if(userId == null){ 
			return false;
		}
		Boolean userBlocked = false;
		String status = (String)DBUtilities.getInstance().getResultObject("SDUser",new Criteria(new Column("SDUser","USERID"),userId,QueryConstants.EQUAL),"STATUS");
		if("BLOCKED".equalsIgnoreCase(status)){
			userBlocked = true;
		}
		return userBlocked;
	}
	
	/**
	 * Any group is valid when sites are off or no group is given; otherwise the group must be one
	 * of the site's queues.
	 */
	public boolean validateSG(Long siteId, Long groupId) throws Exception{
		if(!isSiteEnabled() || groupId == null)
    	{
    		return true;
    	}
    	return QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupId) ? true : false;
	}

    /**
     * Active technicians for a select list, keyed by USER_ID in FIRST_NAME order. Each entry holds
     * id, name, email, employeeId and deptName, looked up in the joined rows; restricted users see
     * only the associated technicians. The -2 None entry is first put after the first technician,
     * and a LinkedHashMap keeps a re-put key's position, so it stays second. With no technicians
     * the map is empty and has no None entry.
     */
    public LinkedHashMap<Long, HashMap> getAllTechBasicDetailsForSelect2() throws Exception {
    	SDResourceBundle bnd = new SDResourceBundle(getUserId());
         LinkedHashMap<Long, HashMap> allTechDetailsForSelect2 = null;
         String[] joinCol1 = new String[] { "USER_ID" };
         String[] joinCol2 = new String[] { "TECHNICIANID" };

         SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
         sq.addJoin(new Join("AaaUser", "HelpDeskCrew", joinCol1, joinCol2, Join.INNER_JOIN));
         sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
         sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
         sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
         sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));
         sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
         sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
         sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
         sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
         String[] joinCol3 = { "USERID" };
         sq.addJoin(new Join("HelpDeskCrew", "SDUser", joinCol2, joinCol3, Join.INNER_JOIN));
         sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
         sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
         sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
         String[] joinCol4 = { "USERID" };
         String[] joinCol5 = { "DEPTID" };
         String[] joinCol6 = { "DEPTID" };
         sq.addJoin(new Join("AaaUser", "UserDepartment", joinCol1, joinCol4, Join.LEFT_JOIN));
         sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", joinCol5, joinCol6, Join.LEFT_JOIN));
         sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
         sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
         sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
         sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
         Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
         boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");
         if (isRestrictedAccess) {
             ArrayList techList = getAllAssociatedTechnicians((Long) null, "RequesterList");
             Criteria cri2 = null;
             if (techList != null) {
                 cri2 = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), QueryConstants.IN);
             }
             cri = cri.and(cri2);
         }
         sq.setCriteria(cri);
         sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

         DataObject allTechnicianDOSelect2 = DataAccessUtil.getInstance().get(sq);
         if (allTechnicianDOSelect2 != null) {

             allTechDetailsForSelect2 = new LinkedHashMap<Long, HashMap>();

             Iterator it = allTechnicianDOSelect2.getRows("AaaUser");

             while (it.hasNext()) {

                 Row row = (Row) it.next();

                 Long id = (Long) row.get("USER_ID");

                 String name = (String) row.get("FIRST_NAME");

                 String email = null;
                 Row contactInfoRow = null;

                 Row userContactInfoRow = allTechnicianDOSelect2.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), row.get("USER_ID"), QueryConstants.EQUAL));
                 if (userContactInfoRow != null) {
                     Long userContactInfoId = (Long) userContactInfoRow.get("CONTACTINFO_ID");
                     if (userContactInfoId != null) {
                         contactInfoRow = allTechnicianDOSelect2.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), userContactInfoId, QueryConstants.EQUAL));
                     }
                 }
                 if (contactInfoRow != null) {
                     email = (String) contactInfoRow.get("EMAILID");
                 }

                 String empId = null;
                 // The inner join on SDUser guarantees a row here for each technician.
                 Row sdUserRow =  allTechnicianDOSelect2.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), row.get("USER_ID"), QueryConstants.EQUAL));
                 empId = (String) sdUserRow.get("EMPLOYEEID");

                 String deptName = null;
                 Row userDeptRow = allTechnicianDOSelect2.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), row.get("USER_ID"), QueryConstants.EQUAL));
                 if (userDeptRow != null) {
                     Row deptDefRow = allTechnicianDOSelect2.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptRow.get("DEPTID"), QueryConstants.EQUAL));
                     deptName = (String) deptDefRow.get("DEPTNAME");
                 }

                 HashMap techDetails = new HashMap();
                 techDetails.put("id", id);
                 techDetails.put("name", name);
                 techDetails.put("email", email);
                 techDetails.put("employeeId", empId);
                 techDetails.put("deptName", deptName);
                 
                 allTechDetailsForSelect2.put(id, techDetails);
                 
                 // "None" entry for the report column options
                 HashMap techDetails1 = new HashMap();
                 techDetails1.put("id", Long.valueOf("-2"));
                 techDetails1.put("name", bnd.getString("common.none"));
                 techDetails1.put("email", "N/A");
                 techDetails1.put("employeeId", "N/A");
                 techDetails1.put("deptName", "N/A");
                 allTechDetailsForSelect2.put(Long.valueOf("-2"), techDetails1);
             }

         }

         return allTechDetailsForSelect2;
     }
     
     /**
      * Turns a comma-separated list of selected names into user IDs. userType is first normalised:
      * the localized technician column label means technician and any other label means requester.
      * Each item loses its first and last character, and none becomes the marker -2, placed first.
      * Example: 'A','none' gives -2 followed by A's ID. An empty dbValue or userType gives null.
      */
     public String getIdForSelectedSelect2Value(String dbValue,String userType) {
    	 try {
     		SDResourceBundle bnd = new SDResourceBundle(getUserId());
     		if(bnd.getString("sdp.reportcols.mod1.techname").equals(userType)) {
     			userType = "technician";
     		}
     		else {
     			userType = "requester";
     		}
     	}
     	catch (Exception ex) {
     		ex.printStackTrace();
     	}
         String selectedValue = null;
         if (!(dbValue == null || "".equals(dbValue)) && !(userType == null || "".equals(userType))) {
             String noneValue="";
        	 String[] dbValueArray = dbValue.split(",");
             String[] trimmedDbValueArray = new String[dbValueArray.length];
             for (int k = 0; k < dbValueArray.length; k++) {
                 // Each item needs a wrapping character at each end; the inner text is compared
                 // with none exactly.
                 String nameValue = dbValueArray[k].substring(1, dbValueArray[k].length() - 1);
                 if("none".equals(nameValue))
                	 noneValue="-2";
                 else
                	 trimmedDbValueArray[k] = nameValue;
             }
             try {
            	 if(trimmedDbValueArray.length>0)
            		 selectedValue = getIdForNameArray(trimmedDbValueArray, userType);
            	 if(noneValue!="")
            		selectedValue =  noneValue+","+selectedValue;
             } catch (Exception ex) {
                 ex.printStackTrace();
                 logger.log(Level.INFO, "Exception occured while fetching ids for selected values");
             }
         }
         return selectedValue;
     }

     /**
      * Comma-joined IDs of active users whose FIRST_NAME is in userArray. Rows are grouped by
      * FIRST_NAME with MIN over the ID columns, so there is one ID per distinct name and
      * duplicates resolve to the smallest ID. Technicians are limited to the associated ones when
      * restricted. Requesters exclude technicians when RequesterSearch is RequesterOnly and get
      * site criteria when restricted. Errors are printed and the string built so far is returned;
      * an unknown userType gives an empty string. Example: A with IDs 5 and 9 and B with 7 give
      * 5,7 in result order.
      */
     public String getIdForNameArray(String[] userArray, String userType) throws Exception {
    	 String idString = "";
         if ("technician".equalsIgnoreCase(userType)) {
        	 try {
	             SelectQuery sql = new SelectQueryImpl(new Table("SDUser"));
	             Column col = Column.getColumn("SDUser", "STATUS");
	             Criteria cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
	             String bs2[] = { "USERID" };
	             String rf2[] = { "TECHNICIANID" };
	             Join join2 = new Join("SDUser", "HelpDeskCrew", bs2, rf2, Join.INNER_JOIN);
	             sql.addJoin(join2);
	
	             String bs3[] = { "TECHNICIANID" };
	             String rf3[] = { "USER_ID" };
	             Join join3 = new Join("HelpDeskCrew", "AaaUser", bs3, rf3, Join.INNER_JOIN);
	             sql.addJoin(join3);
	
	             boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");     
	             if (isRestrictedAccess) {
	                 ArrayList techList = getAllAssociatedTechnicians((Long) null, "RequesterList");
	                 Criteria cri2 = null;
	                 if (techList != null) {
	                     cri2 = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), QueryConstants.IN);
	                 }
	                 cri = cri.and(cri2);
	             }
	             cri = cri.and(new Criteria(new Column("AaaUser", "FIRST_NAME"), userArray, QueryConstants.IN));
	
	             sql.setCriteria(cri);
	             sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
	             // The MIN aggregates are named and aliased back to their plain column names, so
	             // the grouped result reads as ordinary SDUser, HelpDeskCrew and AaaUser rows.
	             Column sdupri = new Column("SDUser", "USERID").minimum();
	             sdupri.setColumnName("USERID");
	             sdupri.setColumnAlias("USERID");
	             sdupri.setTableAlias("SDUser");
	             sql.addSelectColumn(sdupri);
	             Column hdcpri = new Column("HelpDeskCrew", "TECHNICIANID").minimum();
	             hdcpri.setColumnName("TECHNICIANID");
	             hdcpri.setColumnAlias("TECHNICIANID");
	             hdcpri.setTableAlias("HelpDeskCrew");
	             sql.addSelectColumn(hdcpri);
	             Column aupri = new Column("AaaUser", "USER_ID").minimum();
	             aupri.setColumnName("USER_ID");
	             aupri.setColumnAlias("USER_ID");
	             aupri.setTableAlias("AaaUser");
	             sql.addSelectColumn(aupri);
	             List list = new ArrayList(1);
	             list.add(new Column("AaaUser", "FIRST_NAME"));
	             GroupByClause gbc = new GroupByClause(list);
	             sql.setGroupByClause(gbc);
	
	             DataObject dbDo = DataAccessUtil.getInstance().get(sql);
	
	             if (!dbDo.isEmpty() && dbDo.containsTable("AaaUser")) {
	                 Iterator it = dbDo.getRows("AaaUser");
	                 while (it.hasNext()) {
	                     Row r = (Row) it.next();
	                     if (r != null) {
	                         // A comma follows every ID except the last.
	                         if (it.hasNext()) {
	                        	 idString += r.get("USER_ID").toString() + ",";
	                         } else {
	                        	 idString += r.get("USER_ID").toString();
	                         }
	                     }
	                 }
	             }
	         }
	         catch(Exception ex) {
	         	ex.printStackTrace();	         	
	         }
         }
         else if("requester".equalsIgnoreCase(userType)) {
        	 try {
	        	 Long userId = ServiceDeskUtil.getInstance().getUserId();
	
	         	SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
	         	
	             Column col = Column.getColumn("SDUser", "STATUS");
	             Criteria cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
	             String bs2[] = { "USERID" };
	             String rf2[] = { "USER_ID" };
	             Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, Join.INNER_JOIN);
	             sql.addJoin(join2);
	             cri = cri.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"), userArray, QueryConstants.IN));
	             Criteria criteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",QueryConstants.EQUAL);
	  			criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",QueryConstants.EQUAL));
	  			String userSearchFltr=(String)DBUtilities.getInstance().getResultObject("GlobalConfig",criteria,"PARAMVALUE");
	             
	  			if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly")) {
	  				String bs2f[] = { "USERID" };
		             String rf2f[] = { "TECHNICIANID" };
		             Join join2f = new Join("SDUser", "HelpDeskCrew", bs2f, rf2f, Join.LEFT_JOIN);
	  				Column hdcpri = new Column("HelpDeskCrew", "TECHNICIANID").minimum();
	                hdcpri.setColumnName("TECHNICIANID");
	                hdcpri.setColumnAlias("TECHNICIANID");
	                hdcpri.setTableAlias("HelpDeskCrew");
	                sql.addSelectColumn(hdcpri);
	                sql.addJoin(join2f);
	  				// A null TECHNICIANID through the left join keeps only users who are not
	  				// technicians.
	  				Criteria crif=new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),null,QueryConstants.EQUAL);
	  				cri=crif.and(cri);
	  				
	  			}
	  			sql.setCriteria(cri);
	             
	             if (ServiceDeskUtil.getInstance().isRestrictedAccess()){
	         		String bs3[] = { "USER_ID" };
	                 String rf3[] = { "USERID" };
	                 Join join3 = new Join("AaaUser", "UserDepartment", bs3, rf3, Join.LEFT_JOIN);
	                 sql.addJoin(join3);
	                 String bs4[] = { "DEPTID" };
	                 String rf4[] = { "DEPTID" };
	                 Join join4 = new Join("UserDepartment", "DepartmentDefinition", bs4, rf4, Join.LEFT_JOIN);
	                 sql.addJoin(join4);
	                 Column udpri = new Column("UserDepartment","USERID").minimum();
	                 udpri.setColumnName("USERID");
	                 udpri.setColumnAlias("USERID");
	                 udpri.setTableAlias("UserDepartment");
	                 sql.addSelectColumn(udpri);
	                 Column ddpri=new Column("DepartmentDefinition", "DEPTID").minimum();
	                 ddpri.setColumnName("DEPTID");
	                 ddpri.setColumnAlias("DEPTID");
	                 ddpri.setTableAlias("DepartmentDefinition");
	                 sql.addSelectColumn(ddpri);
	                 
	                 ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userId,"RequesterList");
	                 Criteria viewCrit = null;
	                 if(techList.size() !=0){
	             		viewCrit=new Criteria(Column.getColumn("SDUser", "USERID"),techList.toArray(),QueryConstants.IN);
	                 }
	                 ServiceDeskUtil.getInstance().addSiteCriteria(sql, viewCrit,userId, "DepartmentDefinition",false);
	             }
	             
	             Column sdupri = new Column("SDUser", "USERID").minimum();
	             sdupri.setColumnName("USERID");
	             sdupri.setColumnAlias("USERID");
	             sdupri.setTableAlias("SDUser");
	             sql.addSelectColumn(sdupri);
	             
	             Column aupri = new Column("AaaUser", "USER_ID").minimum();
	             aupri.setColumnName("USER_ID");
	             aupri.setColumnAlias("USER_ID");
	             aupri.setTableAlias("AaaUser");
	             sql.addSelectColumn(aupri);
	             
	             List list = new ArrayList(1);
	             list.add(new Column("AaaUser", "FIRST_NAME"));
	             GroupByClause gbc = new GroupByClause(list);
	             sql.setGroupByClause(gbc);
	
	             DataObject dbo = DataAccessUtil.getInstance().get(sql);
	
	             if (!dbo.isEmpty() && dbo.containsTable("AaaUser")) {
	                 Iterator it = dbo.getRows("AaaUser");
	                 while (it.hasNext()) {
	                     Row r = (Row) it.next();
	                     if (r != null) {
	                         if (it.hasNext()) {
		                        	 idString += r.get("USER_ID").toString() + ",";
		                         } else {
		                        	 idString += r.get("USER_ID").toString();
		                         }
	                     }
	                 }
	             }
        	 }
        	 catch(Exception ex) {
             	ex.printStackTrace();	         	
             }
         }
         return idString;
     }     
}
