package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil{

	private static String currentView = null;
	private static String getLinkComment = null;

	public static final String STRING_ZERO		=	"0";
	public static final String DATE_TIME_FORMAT	=	"dd MMM yyyy, HH:mm:ss";
	public static final String STRING_EMPTY		=	"";
	public static final String STRING_NULL		=	"NULL";

	public static String woCreated = "1";
	public static String woEdited = "2";
	public static String woCreatedAndEdited = "3";
	public static String brAnyTime = "1";
	public static String brWithinOH = "2";
	public static String brOutsideOH = "3";
	public String email = "E-Mail";
	public String sms = "SMS";

	private static WorkOrderUtil workOrderUtil = null;
	private static DBUtilities dbUtils = null;
	private HdServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = new StringUtil();
	private ResourcesUtil rUtil = null;

	private static int buf_len = 1024;

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	private static Long startTimeHrs = new Long(0);
	private static Long startTimeMins = new Long(0);
	private static Long endTimeHrs = new Long(0);
	private static Long endTimeMins = new Long(0);
	private static boolean is24X7 = false;

	private static List dcvTabNames = new ArrayList();
	private static List defItiltableList = new ArrayList();

	private static SDAuthorizationUtil sdAuthUtil = null;
	private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();

	protected WorkOrderUtil() throws Exception{
		initialiseWorkOrderUtil();
	}

	protected void initialiseWorkOrderUtil() throws Exception{
		dbUtils = DBUtilities.getInstance();
		sdUtil = HdServiceDeskUtil.getInstance();
		rUtil = ResourcesUtil.getInstance();
		sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
	}

	/**
	 * Lazy singleton. A subclass registered as "WORKORDER_UTIL" takes precedence over this class.
	 * The default-value caches are filled once, on first creation only.
	 */
	public static synchronized WorkOrderUtil getInstance() throws Exception{
		if (workOrderUtil == null){
			ServiceDeskUtil.getInstance();
			workOrderUtil = (WorkOrderUtil)ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL",null);
			if(workOrderUtil == null)
				workOrderUtil = new WorkOrderUtil();

			// These lists are the cache dependencies for the default values. They are filled only
			// here, so each holds a single table name.
			dcvTabNames.add("DefaultConfigValue");
			defItiltableList.add("GlobalConfig");
			initReqDefaultValues();
			initITILReqDefaultValues();
		}
		return workOrderUtil;
	}

	/**
	 * Caches the default impact, urgency and request type. Any parameter row that is absent
	 * defaults to "0". A failure is logged and leaves the cache entry unset.
	 */
	private static void initITILReqDefaultValues(){
		try{
			Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"DefaultITILRequestValues",0);
			DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig",defaultITILcr);
			Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultImpactValue",0);
			Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultUrgencyValue",0);
			Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DefaultRequestTypeValue",0);
			Row impRow = defItilDO.getRow("GlobalConfig",defImpCr);
			Row urgRow = defItilDO.getRow("GlobalConfig",defUrgenCr);
			Row reqTypRow = defItilDO.getRow("GlobalConfig",defReqTypCr);
			Hashtable defItilMap = new Hashtable();
			if(impRow != null){
				defItilMap.put("DefaultImpactValue",impRow.get("PARAMVALUE"));
			}else{
				defItilMap.put("DefaultImpactValue",STRING_ZERO);
			}
			if(urgRow != null){
				defItilMap.put("DefaultUrgencyValue",urgRow.get("PARAMVALUE"));
			}else{
				defItilMap.put("DefaultUrgencyValue",STRING_ZERO);
			}
			if(reqTypRow != null){
				defItilMap.put("DefaultRequestTypeValue",reqTypRow.get("PARAMVALUE"));
			}else{
				defItilMap.put("DefaultRequestTypeValue",STRING_ZERO);
			}
			CacheManager.getCacheRepository().addToCache("ITILRequestDefaultValues",defItilMap,defItiltableList);
		}catch(Exception iirdf){
			logger.log(Level.SEVERE,"Exception while initializing ITILRequestDefaultValues",iirdf);
		}
	}

	/**
	 * Only the first DefaultConfigValue row is cached. Nothing is cached when the table is empty.
	 */
	private static void initReqDefaultValues(){
		try{
			DataObject defConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue",(Criteria)null);
			if(!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")){
				Row defConfigRow = defConfigDO.getFirstRow("DefaultConfigValue");
				CacheManager.getCacheRepository().addToCache("RequestDefaultValues",defConfigRow,dcvTabNames);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to initialize request default values. ",e);
		}
	}

	
	/**
	 * Maps a template to the action shown to the current user: "Recreate" when they may use it, or
	 * "ServiceAlert", "IncidentAlert" or "DefaultAlert" otherwise. Returns null if any step
	 * throws, since the exception is only logged.
	 */
	public String checkTemplateAvailablity(Long requestTemplateID, Long serviceId) {
		String availableTemplate = null;
		try {
			// A null or zero template id means the default template, so the later default-template
			// comparison also matches here.
			if (requestTemplateID == null || requestTemplateID.equals(0L)) {
				requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}
			Criteria showCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplateID, 0);

			DataObject rtDO = DataAccessUtil.getInstance().get("RequestTemplate_List", showCriteria);
			Row rtRow1 = rtDO.getRow("RequestTemplate_List");

			Boolean isShow = false;
			Boolean isDeleted = false;
			String templateStatus = null;
			Boolean hasUser_Group = false, has_Group = false;

			if (rtRow1 != null) {
				isShow = (Boolean) rtRow1.get("SHOWTOREQUESTER");
				isDeleted = (Boolean) rtRow1.get("ISDELETED");
				hasUser_Group = (Boolean) rtRow1.get("HAS_USER_GROUP");
				templateStatus = (String) rtRow1.get("STATUS");
				has_Group = (Boolean) rtRow1.get("HAS_GROUP");
				// An inactive template reached through a service always gives "ServiceAlert",
				// whatever the user type.
				if (serviceId != null && templateStatus.equalsIgnoreCase("INACTIVE")) {
					availableTemplate = "ServiceAlert";
				} else {
					String userType = HdServiceDeskUtil.getInstance().getUserType();
					// Every grant returns straight away. Leaving this block means the user got no
					// access and falls through to choosing an alert.
					check: {
						if (userType.equals("Technician")) {
							if (!isDeleted) {
								if (has_Group) {
									// A technician qualifies when any queue name they belong to is
									// mapped to the template. Only the names (the table's values)
									// are compared.
									Hashtable queue = QueueUtil.getInstance().getQueuesOfTech(HdServiceDeskUtil.getInstance().getUserId());
									ArrayList userQueues = new ArrayList(queue.values());
									Criteria grpCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"), requestTemplateID, 0);
									DataObject tempGroupDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping", grpCriteria);
									Iterator tempGrpIter = tempGroupDO.getRows("TemplateToGroupMapping");
									while (tempGrpIter.hasNext()) {
										Row tempGrpRow = (Row) (tempGrpIter.next());
										String queueName = (String) tempGrpRow.get("QUEUENAME");
										if (userQueues.contains(queueName)) {
											availableTemplate = "Recreate";
											return availableTemplate;
										}
									}
								} else {
									availableTemplate = "Recreate";
									return availableTemplate;
								}
							}
						} else if (userType.equals("Requester")) {
							if (isShow && !isDeleted) {
								if (hasUser_Group) {
									ArrayList user = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
									Criteria ugCriteria = null;
									DataObject ugDo = null;
									Iterator it = null;
									// A service id of exactly 0 means a plain template with its
									// own user-group mapping. Null or any other id reads the
									// service catalog mapping instead.
									if (serviceId != null && serviceId == 0) {
										ugCriteria = new Criteria(Column.getColumn("TemplateUGMapping", "TEMPLATEID"), requestTemplateID, 0);
										ugDo = DataAccessUtil.getInstance().get("TemplateUGMapping", ugCriteria);
										it = ugDo.getRows("TemplateUGMapping");
									} else {
										ugCriteria = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), requestTemplateID, 0);
										ugDo = DataAccessUtil.getInstance().get("ServiceUserGroupMapping", ugCriteria);
										it = ugDo.getRows("ServiceUserGroupMapping");
									}
									while (it.hasNext()) {
										Row r1 = (Row) it.next();
										Long ugId = (Long) r1.get("USERGROUPID");
										if (user.contains(ugId)) {
											availableTemplate = "Recreate";
											return availableTemplate;
										}
									}
								} else {
									// Even an unrestricted requester is refused the default
									// template while it is disabled.
									if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled() && requestTemplateID.equals(WOTemplateUtil.getInstance().getDefaultTemplateID())) {
										availableTemplate = "IncidentAlert";
										return availableTemplate;
									} else {
										availableTemplate = "Recreate";
										return availableTemplate;
									}
								}
							}
						}
					}
					if (serviceId != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID)) {
						availableTemplate = "ServiceAlert";
					} else if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
						availableTemplate = "IncidentAlert";
					} else {
						availableTemplate = "DefaultAlert";
					}
				}
			} else {
				availableTemplate = "DefaultAlert";
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, " Exception while checking the template availabilty for requester to create a new request. ");
		}
		return availableTemplate;
	}

	

	/**
	 * Replying is blocked only for closed requests, either when reopening always starts a new
	 * request or when the reopen period has run out. Every other status allows it.
	 */
	public boolean checkReplyAction(Long workId) throws Exception {

		Long statusID = Long.valueOf(getInstance().getWorkOrderStatus(workId.toString()));
		String status = SDUtil.getInstance().getStatusInternalName(statusID, null);

		String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
		DataObject parentWODO = null;

		boolean replyaction = true;

		if ("Closed".equalsIgnoreCase(status) && "New".equalsIgnoreCase(globalReopen)) {
			replyaction = false;
		} else if ("Closed".equalsIgnoreCase(status) && "TimePeriod".equalsIgnoreCase(globalReopen)) {
			parentWODO = getInstance().getWorkOrderPersonality(workId);
			if (!parentWODO.isEmpty()) {
				Row woRow = parentWODO.getFirstRow("WorkOrder");
				String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
				long coTime = (Long) woRow.get("COMPLETEDTIME");
				long varsysTime = new Long(System.currentTimeMillis());
				// Whole days since completion, with both times in milliseconds and truncated by
				// integer division. Closed 36 hours ago gives 1, so a 2-day setting still allows a
				// reply.
				long diffTime = ((varsysTime / 1000 - coTime / 1000) / 60 / 60 / 24);
				if (diffTime >= (new Long(varReOpenDays))) {
					replyaction = false;
				}
			}
		}

		return replyaction;
	}

	/**
	 * QUEUEID to QUEUENAME map, cached under GROUP_NAMES and tied to the QueueDefinition table.
	 */
	public Hashtable groupDefinition() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("QueueDefinition");
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("GROUP_NAMES", tableNames, true);
		if (hash == null){
			hash = DBUtilities.getInstance().getKeyValueListAsHashtable("QueueDefinition", null, "QUEUEID", "QUEUENAME");
			CacheManager.getCacheRepository().addToCache("GROUP_NAMES",hash, tableNames);
		}
		logger.log(Level.FINE," GroupDefinition : "+hash);
		return hash;
	}

	public Hashtable priorityDefinition() throws Exception{
		return priorityDefinition(null);
	}

	public Hashtable priorityDefinition(Long priorityID) throws Exception{
		return priorityDefinition(priorityID,false);
	}

	/**
	 * Each selectAll value has its own cache entry ("PRIORITY_NAMES_true" or "_false"), because
	 * one includes deleted priorities and the other does not.
	 */
	public Hashtable priorityDefinition(Long priorityID, boolean selectAll) throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("PriorityDefinition");
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("PRIORITY_NAMES_"+selectAll, tableNames, true);
		if (hash == null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PriorityDefinition"));
			sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
			sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
			sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
			if(!selectAll) {
			sql.setCriteria(new Criteria(Column.getColumn("PriorityDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("PriorityDefinition");
			hash = new Hashtable();
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				hash.put(row.get("PRIORITYID"), row.get("PRIORITYNAME"));
			}
			CacheManager.getCacheRepository().addToCache("PRIORITY_NAMES_"+selectAll,hash, tableNames);
		}
		// An id missing from the map, such as a deleted priority still on a record, is added to a
		// copy so the cached map stays as it was.
		if(priorityID != null && (hash.get(priorityID) == null) ) {
			hash = getDeletedDefinition(hash, "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityID);
		}
		logger.log(Level.FINE," PriorityDefinition : "+hash);
		return hash;
	}

	public Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception{
		return statusDefinitionFGA(request, null);
	}

	public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID) throws Exception{
		return statusDefinitionFGA(request, statusID, false);
	}

	/**
	 * Drops statuses the user may not move a request into. The request's current status (statusID)
	 * is kept even when unpermitted, so the form can still show it.
	 */
	public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusID, boolean selectAll) throws Exception{
		Hashtable statusDef = statusDefinition(statusID, selectAll);
		String incomingStat = STRING_EMPTY;

		if (statusID != null){
			incomingStat = SDUtil.getStatusInternalName(statusID, null);
		}else{
			SDUtil.getStatusInternalName(new Long("-1"), "null");
		}

		// Status id to internal name. The checks below go by these names, not the display names.
		Hashtable internalStatusDef = (Hashtable)CacheUtil.getFromCache("STATUS_INTERNALNAMES_ALL");

		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

		// With no logged-in user, nothing is filtered.
		if (loggedUserID != null){
			Enumeration en1 = statusDef.keys();
			while(en1.hasMoreElements()){
				Long key = (Long)en1.nextElement();
				String val = (String)internalStatusDef.get(key);
				if(!incomingStat.equals("Resolved") && val.equals("Resolved") && !sdAuthUtil.isUserPermitted(request, "ResolvingRequest")){
					// Removing while enumerating is allowed on a Hashtable's key Enumeration. The
					// map is built fresh for each call, so no cached data changes.
					statusDef.remove(key);
				}
				if(!incomingStat.equals("Closed") && val.equals("Closed") && !sdAuthUtil.isUserPermitted(request, "ClosingRequest")){
					statusDef.remove(key);
				}
				if(!incomingStat.equals("On Hold") && val.equals("On Hold") && !sdAuthUtil.isUserPermitted(request,"DisablingStopTimer")){
					statusDef.remove(key);
				}
				// Moving into a pending status counts as reopening, unless the request is already
				// pending.
				if ( (statusID == null || !sdUtil.getIsPending(statusID)) && sdUtil.getIsPending(key)){
					if (!sdAuthUtil.isUserPermitted(request,"ReOpeningRequest")){
						statusDef.remove(key);
					}
				}
			}
		}
		return statusDef;
	}

	public Hashtable statusDefinition() throws Exception{
		return statusDefinition(null);
	}

	public Hashtable statusDefinition(Long statusID) throws Exception{
		return statusDefinition(statusID, false);
	}

	/**
	 * Status id to display name, with "Onhold" shown as "On Hold". Only non-deleted statuses are
	 * included unless selectAll is true, or unless statusID names a deleted status.
	 */
	public Hashtable statusDefinition(Long statusID, boolean selectAll) throws Exception{
		Hashtable hash = getStatusID_NameHash(selectAll);
		if(hash != null && hash.size() > 0){
			Enumeration statusEnum = hash.keys();
			while(statusEnum.hasMoreElements()){
				Object key = statusEnum.nextElement();
				String val = (String)hash.get(key);
				// Editing in place is fine because getStatusID_NameHash returns a new map each
				// time.
				if(val != null && val.equals("Onhold")){
					hash.remove(key);
					hash.put(key, "On Hold");
				}
			}
		}
		if(statusID != null && hash.get(statusID) == null ) {
			hash = getDeletedDefinition(hash, "StatusDefinition", "STATUSID", "STATUSNAME", statusID);
		}
		logger.log(Level.FINE," StatusDefinition : "+hash);
		return hash;
	}

	/**
	 * The DataObject is what gets cached, not the map, so every call returns a new Hashtable that
	 * callers may change freely.
	 */
	public Hashtable getStatusID_NameHash(boolean selectAll) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		DataObject dataObject = (DataObject)SDCacheUtil.getFromCache("STATUS_DEFINITION", "_"+selectAll, tableNames, true);
		if (dataObject == null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			if(!selectAll) {
			sql.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
			}
			dataObject = DataAccessUtil.getInstance().get(sql);
			SDCacheUtil.addToCache("STATUS_DEFINITION", "_"+selectAll,dataObject, tableNames);
		}
		Iterator iter = dataObject.getRows("StatusDefinition");
		return getStatusHash(iter);
	}

	protected Hashtable getStatusHash(Iterator iter) throws Exception{
		Hashtable hash = new Hashtable();
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			hash.put(row.get("STATUSID"), row.get("STATUSNAME"));
		}
		return hash;
	}

	/**
	 * Returns a copy of delHash. The copy gains the idValue entry only if that row exists and is
	 * marked deleted, and delHash itself is never changed.
	 */
	public Hashtable getDeletedDefinition(Hashtable delHash, String tableName, String columnID, String columnName, Long idValue) throws Exception {
		Hashtable ht = (Hashtable)delHash.clone();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, columnID));
		sql.addSelectColumn(Column.getColumn(tableName, columnName));
		Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, 0);
		c1 = c1.and( new Criteria(Column.getColumn(tableName, columnID), idValue, 0) );
		sql.setCriteria(c1);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(!dataObject.isEmpty() && dataObject.containsTable(tableName) ) {
			Row row = dataObject.getFirstRow(tableName);
			ht.put(row.get(columnID), row.get(columnName));
		}
		return ht;
	}

}
