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
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.ds.query.Join;
import java.util.HashMap;
import java.util.Map;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import java.io.File;
import java.io.IOException;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.io.BufferedInputStream;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.TimeZone;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.ds.query.util.QueryUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.common.CompareImpl;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ActionInfo;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import java.util.Set;
import java.text.NumberFormat;
import com.adventnet.ds.query.QueryConstants;
import java.util.TreeSet;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.persistence.internal.Operation;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.struts.action.ActionForm;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.Arrays;
import org.json.JSONObject;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import org.json.JSONArray;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import java.util.MissingResourceException;
import java.rmi.RemoteException;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.zreports.ZRDataRecorder;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.util.HashSet;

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


	/**
	 * Logs a failed work order update. For one error code, it also puts a warning listing the
	 * mandatory close fields into the session. updateExp is never rethrown.
	 */
	public void requestNotCompleted(String requestID,HttpServletRequest request, ServiceDeskException updateExp) throws Exception{


			SDResourceBundle bnd = null;
			boolean statusUpdationFailed = true;
			bnd=new SDResourceBundle(request);
			logger.log(Level.SEVERE,"update of workorder {0}failed. {1}",new Object[]{requestID, updateExp.getMessage()});
			int errCode = updateExp.getErrorCode();
			// Only error code 20210 builds a user warning. Any other code is only logged above.
			if( 20210 == errCode)
			{
				ResultObject resultObj = updateExp.getResultObj();
				// resultObj and its MANDATORY_CLOSE_FIELDS list must both be non-null here. Either
				// being null throws NullPointerException at its next dereference.
				ArrayList manCloseFields = (ArrayList)resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
				String message = ResourcesUtil.getInstance().getResourceBundle( request ).getString("sdp.request.close.failuremsg");
				Object[] t = (Object[]) manCloseFields.toArray();
				// Each known field key is replaced by its localized label. Unknown keys are
				// appended as they stand.
				for (int j=0; j < t.length; j++)
				{
					if (t[j].toString().equals("mode"))
					{
						t[j] = bnd.getString("sdp.requests.common.mode");
					}
					else if (t[j].equals("level"))
					{
						t[j] = bnd.getString("sdp.requests.common.level");
					}
					else if (t[j].equals("technician"))
					{
						t[j] = bnd.getString("sdp.requests.common.technician");
					}
					else if(t[j].equals("group"))
					{
						t[j] = bnd.getString("sdp.requests.common.queue");
					}
					else if (t[j].equals("category"))
					{
						t[j] = bnd.getString("sdp.requests.common.category");
					}
					else if (t[j].equals("subcategory"))
					{
						t[j] = bnd.getString("sdp.common.subcategory");
					}
					else if (t[j].equals("item"))
					{
						t[j] = bnd.getString("sdp.common.item");
					}
					else if (t[j].equals("priority"))
					{
						t[j] = bnd.getString("sdp.requests.common.priority");
					}

					else if (t[j].equals("description"))
					{
						t[j] = bnd.getString("sdp.requests.common.desc");
					}
					else if (t[j].equals("resolution"))
					{
						t[j] = bnd.getString("sdp.requests.viewrequest.resolution");
					}
					else if (t[j].equals("timespent"))
					{
						t[j] = bnd.getString("sdp.requests.viewrequest.timespent");
					}
					else if (t[j].equals("urgency"))
					{
						t[j] = bnd.getString("sdp.itil.common.urgency");
					}

					else if (t[j].equals("impact"))
					{
						t[j] = bnd.getString("sdp.problem.impact");
					}
					else if (t[j].equals("requestType"))
					{
						t[j] = bnd.getString("sdp.requests.common.requesttype");
					}
					else if (t[j].equals("CloseComment"))
					{
						t[j] = bnd.getString("sdp.problem.impact");
					}
					else if (t[j].equals("tasks"))
					{
					    t[j] = bnd.getString("sdp.admin.task.title");
					}
					// For example, fields ["mode","foo"] yield the failure message, then the
					// localized mode label, ", ", and "foo". An empty list leaves the message
					// unchanged, and it is still added as a warning.
					message = message + t[j].toString();
					// The separator goes only between entries, so the message never ends with ",
					// ".
					if (j < t.length-1)
					{
						message = message + ", ";
					}
				}
				HdServiceDeskUtil.addWarningMessageToSession (request, message);
			}

	}


	public Hashtable replyTemplateDefinition() throws Exception {

		String tablename = "ReplyTemplate";
		Table.getTable(tablename);

		// This is cached under "REPLYTEMPLATE_" and registered against the ReplyTemplate table. On
		// a miss, only templates with INACTIVE false are loaded.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("REPLYTEMPLATE_");

		if(hash == null)
		{
			Criteria c =new Criteria(Column.getColumn(tablename,"INACTIVE"),"false",0);
			hash = dbUtils.getKeyValueListAsHashtable(tablename,c,"TEMPLATEID","TEMPLATENAME");

			List tableNames = new ArrayList();
			tableNames.add(tablename);

			CacheManager.getCacheRepository().addToCache("REPLYTEMPLATE_",hash,tableNames);

			logger.log(Level.FINE," replyTemplateDefinition : "+hash);
		}
		return hash;
	}

	/**
	 * These overloads fill in tmplId null and then selectAll true.
	 */
	public Hashtable templateDefinition() throws Exception{
		return templateDefinition(null);
	}
	public Hashtable templateDefinition(Long tmplId) throws Exception {
        return templateDefinition(tmplId, true);
    }
	public Hashtable templateDefinition(Long tmplId, boolean selectAll) throws Exception {

		// A catalog template gets an empty table, and the template query is skipped entirely.
		if(tmplId!=null && ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId)){
			return new Hashtable();
		}
		DataObject daob = ServiceCatalogUtil.getInstance().getTemplatesDO();


		Criteria crit = ServiceCatalogUtil.getInstance().getTemplatesCriteria(null,true,selectAll,false);

		String userType = ServiceDeskUtil.getInstance().getUserType();
		// getUserType() must not return null, or equals throws NullPointerException. Requesters
		// see only templates with SHOWTOREQUESTER true, ANDed onto any criteria already built.
		if( userType.equals("Requester") ){
			if(crit == null){
				crit = new Criteria(Column.getColumn("RequestTemplate_List","SHOWTOREQUESTER"),Boolean.TRUE,0);
			}else{
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List","SHOWTOREQUESTER"),Boolean.TRUE,0));
			}

		}

		// This result is not cached; the rows are filtered from getTemplatesDO() on every call.
		Iterator iter = daob.getRows("RequestTemplate_List",crit);

		Hashtable hash = new Hashtable();

		while(iter.hasNext()){
			Row row = (Row)iter.next();
			hash.put(row.get("TEMPLATEID"),row.get("TEMPLATENAME"));
		}
		HdServiceDeskUtil.getInstance().getSortedHash(hash);
		if(tmplId != null ){
    		if(hash.get(tmplId)==null){
    			hash = this.getDeletedDefinition(hash,"RequestTemplate_List","TEMPLATEID","TEMPLATENAME",tmplId);
    		}
    	}
    	logger.log(Level.FINE," templatedefinition : "+hash);

    	return hash;
    }

  public Hashtable resolutionTemplateDefinition() throws Exception {

    	// This is cached under the key "ResolutionTemplate" and registered against that table.
    	// Only templates with INACTIVE false are loaded.
    	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");

    	if(hash == null)
    	{
			Criteria cr =new Criteria(Column.getColumn("ResolutionTemplate","INACTIVE"),Boolean.valueOf(false),0);
			hash = dbUtils.getKeyValueListAsHashtable("ResolutionTemplate",cr,"TEMPLATEID","TEMPLATENAME");

			HdServiceDeskUtil.getInstance().getSortedHash(hash);

			List tableNames = new ArrayList();
			tableNames.add("ResolutionTemplate");

			CacheManager.getCacheRepository().addToCache("ResolutionTemplate",hash,tableNames);

			logger.log(Level.FINE," Resolutiontemplate Definition : "+hash);
    	}
		return hash;
	}
	public Hashtable levelDefinition() throws Exception{
    	return levelDefinition(null);
    }
    public Hashtable levelDefinition(Long levelID) throws Exception{
    	List tableNames = new ArrayList();
    	tableNames.add("LevelDefinition");
    	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES",tableNames,true);


    	if(hash == null)
    	{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
    		sql.addSelectColumn(Column.getColumn("LevelDefinition","LEVELNAME"));
    		sql.addSelectColumn(Column.getColumn("LevelDefinition","LEVELID"));
    		// Only levels with ISDELETED false are cached under "LEVEL_NAMES"; levels have no
    		// selectAll variant.
    		sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition","ISDELETED"),Boolean.FALSE,0));
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("LevelDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("LEVELID"),row.get("LEVELNAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("LEVEL_NAMES",hash,tableNames);
    	}
    	// An id missing from the cached map is resolved through getDeletedDefinition, which
    	// replaces the returned map.
    	if(levelID != null ){
    		if(hash.get(levelID)==null){
    			hash = this.getDeletedDefinition(hash,"LevelDefinition","LEVELID","LEVELNAME",levelID);
    		}
    	}
    	logger.log(Level.FINE," LevelDefinition : "+hash);

    	return hash;
    }
    public Hashtable categoryDefinition() throws Exception {
		return categoryDefinition(null);
	}

	public Hashtable categoryDefinition(Long catID) throws Exception {

		// This defaults to selectAll false, so only rows with ISDELETED false are loaded.
		// templateDefinition defaults to true instead.
		return categoryDefinition(catID,false);
	}
	public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("CategoryDefinition");
		// selectAll is part of the key, so the list with deleted categories
		// ("CATEGORY_NAMES_true") and the list without them ("CATEGORY_NAMES_false") are cached
		// apart. Dropping the suffix would let one variant answer for the other.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_"+selectAll,tableNames,true);


        if(hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            Iterator iter = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_" + selectAll, hash, tableNames);
        }
		// An id missing from the map is passed to getDeletedDefinition, and its result replaces
		// the map returned to the caller. A null id skips this step. The check runs after the
		// cache lookup, so it applies on hits and misses alike.
		if(catID != null ){
    		if(hash.get(catID)==null){
    			hash = this.getDeletedDefinition(hash,"CategoryDefinition","CATEGORYID","CATEGORYNAME",catID);
    		}
    	}
		logger.log(Level.FINE," CategoryDefinition : "+hash);

		return hash;
	}

  public Hashtable taskTemplateDefinition() throws Exception {

  	// This is cached under the key "TaskTemplate" and registered against that table. Only
  	// templates with INACTIVE false are loaded.
  	Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("TaskTemplate");

  	if(hash == null)
  	{
			Criteria cr =new Criteria(Column.getColumn("TaskTemplate","INACTIVE"),Boolean.valueOf(false),0);
			hash = dbUtils.getKeyValueListAsHashtable("TaskTemplate",cr,"TEMPLATEID","TEMPLATENAME");
			HdServiceDeskUtil.getInstance().getSortedHash(hash);

			List tableNames = new ArrayList();
			tableNames.add("TaskTemplate");

			CacheManager.getCacheRepository().addToCache("TaskTemplate",hash,tableNames);

			logger.log(Level.FINE," Tasktemplate Definition : "+hash);
  	}
		return hash;
	}

 /**
  * These overloads fill in subCatID null and then selectAll false.
  */
 public Hashtable subCategoryDefinition() throws Exception {
		return subCategoryDefinition(null);
	}
	public Hashtable subCategoryDefinition(Long subCatID) throws Exception {

		return subCategoryDefinition(subCatID,false);
	}
	public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("SubCategoryDefinition");
		// The key carries selectAll for the same reason as in categoryDefinition.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_"+selectAll,tableNames,true);


		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.FALSE,0));
            }
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("SubCategoryDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("SUBCATEGORYID"),row.get("NAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_"+selectAll,hash,tableNames);
		}
		if(subCatID != null ){
    		if(hash.get(subCatID)==null){
    			hash = this.getDeletedDefinition(hash,"SubCategoryDefinition","SUBCATEGORYID","NAME",subCatID);
    		}
    	}
		logger.log(Level.FINE," SubCategoryDefinition : "+hash);

		return hash;
	}
 /**
  * These overloads fill in itemID null and then selectAll false.
  */
 public Hashtable itemDefinition() throws Exception {
	return itemDefinition(null);
	}
	public Hashtable itemDefinition(Long itemID) throws Exception {

		return itemDefinition(itemID,false);
	}
	public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("ItemDefinition");
		// The key carries selectAll, keeping the deleted-inclusive and active-only item lists
		// apart.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_"+selectAll,tableNames,true);


		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
    		if(!selectAll){
            	sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.FALSE,0));
            }
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

    		Iterator iter = dataObject.getRows("ItemDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();
    			hash.put(row.get("ITEMID"),row.get("NAME"));
    		}
    		CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_"+selectAll,hash,tableNames);
		}
		if(itemID != null ){
    		if(hash.get(itemID)==null){
    			hash = this.getDeletedDefinition(hash,"ItemDefinition","ITEMID","NAME",itemID);
    		}
    	}
		logger.log(Level.FINE," ItemCategoryDefinition : "+hash);

		return hash;
	}


	//for popupitem
	public Hashtable popupItemDefinition() throws Exception {



		// The cache entry is registered against ItemDefinition only, although its values also
		// carry subcategory and category names.
		List tableNames = new ArrayList();
		tableNames.add("ItemDefinition");
		// This key has no selectAll suffix, so it never collides with itemDefinition's
		// "ITEM_CATEGORY_NAMES_true" and "ITEM_CATEGORY_NAMES_false" entries, whose values are
		// plain names rather than paths.
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES",tableNames,true);


		if(hash == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
    		sql.addSelectColumn(Column.getColumn("ItemDefinition","SUBCATEGORYID"));
    		sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition","ISDELETED"),Boolean.FALSE,0));

    		Join join = new Join("ItemDefinition","SubCategoryDefinition",new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},2);
    		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
    		sql.addJoin(join);

    		sql.addJoin(join1);
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));

    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
    		Iterator iter = dataObject.getRows("ItemDefinition");
    		dataObject.getRows("SubCategoryDefinition");
    		dataObject.getRows("CategoryDefinition");

    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();

    			Object subCategoryid = row.get("SUBCATEGORYID");
    			Criteria criteria1 = new   Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"), subCategoryid, 0);

    			String subCategory=(String)dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
    			Object Categoryid=dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
    			Criteria criteria2 = new   Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"), Categoryid, 0);
    			Object Category=(Object)dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");

    			// The value is a path joined by ">>". For example, item "Mouse" under subcategory
    			// "Peripherals" in category "Hardware" gives "Mouse>>Peripherals>>Hardware".
    			hash.put(row.get("ITEMID"),row.get("NAME")+">>"+subCategory+">>"+Category);
    		}
    		CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," ItemCategoryDefinition : "+hash);

		return hash;
	}

  //for popupsubcategory
  public Hashtable popupSubCategoryDefinition() throws Exception {
		
		
		List tableNames = new ArrayList();
		tableNames.add("SubCategoryDefinition");
		
		// This key is separate from the "SUB_CATEGORY_NAMES_" plus selectAll keys used by
		// subCategoryDefinition. Values here are "subcategory>>category", e.g.
		// "Peripherals>>Hardware".
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES",tableNames,true);
				

		if(hash == null)
		{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
    		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
    		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
    		sql.addJoin(join1);
    		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.FALSE,0));
    		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
       		Iterator iter = dataObject.getRows("SubCategoryDefinition");
       		dataObject.getRows("CategoryDefinition");
    		hash = new Hashtable();
    		while(iter.hasNext())
    		{
    			Row row = (Row)iter.next();

    			Object Categoryid=row.get("CATEGORYID");
    			Criteria criteria1 = new   Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"), Categoryid, 0);

    			String  category=(String)dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");

    			hash.put(row.get("SUBCATEGORYID"),row.get("NAME")+">>"+category);
    		}
    		CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," SubCategoryDefinition : "+hash);

		return hash;
	}

    // Walks the category tree depth first and appends one row per category to arrayList
    private void populateCategoryTable(Object rootId,int spaceCount,HashMap _CAT_TREE,HashMap _CAT_OBJ,ArrayList arrayList,String categoryId,boolean enableChild){
		// _CAT_TREE maps "C_" plus a parent id to the list of child ids. _CAT_OBJ maps a child id
		// to a list holding the category row at index 0 and, optionally, a row with FIRST_NAME at
		// index 1. Every child id must have an _CAT_OBJ entry, or arl.get(0) throws
		// NullPointerException. The tree must not contain cycles, because the recursion has no
		// depth guard.
		ArrayList list = (ArrayList)_CAT_TREE.get("C_"+rootId);
		if(list != null && list.size() > 0 ){
			for(int i=0;i<list.size();i++){
				ArrayList arl = (ArrayList)_CAT_OBJ.get(list.get(i));
				Row row = (Row)arl.get(0);
				ArrayList listValue = new ArrayList();
				listValue.add(list.get(i));
				listValue.add(spaceCount+"");
				listValue.add(row.get("CATEGORYNAME"));
				listValue.add(row.get("CATEGORYDESCRIPTION"));
				if(arl.size() > 1){
					Row techRow = (Row)arl.get(1);
					if(techRow.get("FIRST_NAME")!=null)
						listValue.add(techRow.get("FIRST_NAME").toString());
					else
						listValue.add("");
				}
				else{
					listValue.add("");
				}

				listValue.add(row.get("ISDELETED"));
				// Each row is added before its children, so arrayList ends up depth-first with
				// every parent directly above its subtree.
				arrayList.add(listValue);

				ArrayList subList = (ArrayList)_CAT_TREE.get("C_"+list.get(i));
				if(subList != null && subList.size() > 0 ){
					// Depth grows by one per level. A root call with spaceCount 0 gives top-level
					// children "0" and their children "1".
					int count=spaceCount+1;
					// The category matching categoryId is marked "false", and its subtree is
					// walked with enableChild false and categoryId null. That makes every
					// descendant "false" too and stops further matching below it. Every other node
					// passes its own enableChild down unchanged.
					if((categoryId != null) && (categoryId.equals(list.get(i).toString())) ){
						listValue.add("false");
						populateCategoryTable(list.get(i),count,_CAT_TREE,_CAT_OBJ,arrayList,null,false);
					}else{
						listValue.add(enableChild+"");
						populateCategoryTable(list.get(i),count,_CAT_TREE,_CAT_OBJ,arrayList,categoryId,enableChild);
					}
				}else{
					if((categoryId != null) && (categoryId.equals(list.get(i).toString())) ){
						listValue.add("false");
					}else{
						listValue.add(enableChild+"");
					}
				}
				// The parent id is appended after the recursive call but still lands in this row,
				// because arrayList holds this same listValue object. Final row layout: id, depth,
				// name, description, first name or "", ISDELETED, "true"/"false", parent id.
				listValue.add(rootId);
			}
		}
	}
  /**
   * These overloads fill in modeId null and then selectAll false.
   */
  public Hashtable modeDefinition() throws Exception {
		return modeDefinition(null);
	}

	public Hashtable modeDefinition(Long modeId) throws Exception {

		return modeDefinition(modeId,false);
	}
	
	//THIS METHOD RETURNS HASHTABLE OF MODE  
	public Hashtable modeDefinition(Long modeID, boolean selectAll) throws Exception {
										 
		List tableNames = new ArrayList();			  
		tableNames.add("ModeDefinition");			  
		// The cache key includes selectAll, so lists with and without deleted modes are cached
		// separately, both registered against ModeDefinition.
		Hashtable hash  = (Hashtable)CacheManager.getCacheRepository().getFromCache("MODE_NAMES_"+selectAll,tableNames, true);                              
		if(  hash == null )
		{                         
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            if(selectAll == false)
            {
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"),false,0));
            }
            DataObject dataObject  = DataAccessUtil.getInstance().get(sql);
            Iterator iter          = dataObject.getRows("ModeDefinition");
			hash                   = new Hashtable();
			while(iter.hasNext())
			{
							Row row = (Row)iter.next();
							hash.put(row.get("MODEID"),row.get("MODENAME"));
			}   
            CacheManager.getCacheRepository().addToCache("MODE_NAMES_"+selectAll,hash,tableNames);
		}
		// A requested mode missing from the list, for instance a deleted one when selectAll is
		// false, is added through getDeletedDefinition.
		if(modeID != null && hash.get(modeID) == null)
        {
            hash = getDeletedDefinition(hash,"ModeDefinition","MODEID","MODENAME",modeID);
        }
        
        logger.log(Level.FINE, " ModeDefinition : "+hash);
		return hash;
	}
    public Long[] getRequesterIds(Long[] woIds) throws Exception
    {
        // The result is aligned by index with woIds. Each id costs one fetch of the work order.
        Long userIds[] = new Long[woIds.length]; 
        for(int i = 0; i < woIds.length; i++)
        {
            DataObject woDO = getWorkOrderDOforID(woIds[i]);
            Long reqId = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
            userIds[i] = reqId;
        }
        return userIds;
    }

	//THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition() throws Exception
	{
        return siteDefinition(null);
    }
    
    //THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition(Long siteID) throws Exception
	{
        return siteDefinition(siteID,false,null);
    }
                         
    //THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception
	{
        // Falls back to the current user. With no user at all, an empty map is returned.
        if(loggedUserID == null)
        {
            loggedUserID = ServiceDeskUtil.getInstance().getUserId(); //NO I18N
        }
        if(loggedUserID == null)
        {
            return new HashMap();
        }
        Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID); 
		// A site outside the user's sites is still added by name, so the given siteID is always
		// present as a key.
		if(siteID != null && hash.get(siteID) == null)
        {
                hash.put(siteID, SDUtil.getSiteName(siteID, null)); //No I18N
        }
        
        logger.log(Level.FINE, " SiteDefinition : "+hash);
		return hash;
	}
    
	public Long getDefaultStatus() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 // On a cache miss the defaults are loaded once and read again. If they are still absent,
		 // null is returned. The same pattern is used by the other getDefault methods.
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQSTATUS"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQSTATUS"); //No I18N
        }
        return defaultValue;
    }
	
public Long getDefaultPriority() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQPRIORITY"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQPRIORITY"); //No I18N
        }
        return defaultValue;
    }
	
	public Long getDefaultCategory() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQCATEGORY"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQCATEGORY"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultLevel() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQLEVEL"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQLEVEL"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultMode() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQMODE"); //No I18N
				}
          }
		else
        {
             defaultValue = (Long)defaultRow.get("REQMODE"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultGroup() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQGROUP"); //No I18N
				}
          }
		else
        {
             defaultValue = (Long)defaultRow.get("REQGROUP"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultImpact()
	{
		Long defImpact = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					// The ITIL defaults are held as strings. A missing entry makes new Long throw
					// NumberFormatException, which is unchecked and not caught here.
					defImpact = new Long((String)defItilMap.get("DefaultImpactValue")); //No I18N
				}
         }
		else
        {
             defImpact = new Long((String)defItilMap.get("DefaultImpactValue")); //No I18N
        }
         return defImpact;
	}
	public Long getDefaultUrency()
	{
		Long defUrgency = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue")); //No I18N
				}
         }
		else
        {
             defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue")); //No I18N
        }
         return defUrgency;
	}
	
	public Long getDefaultReqType()
	{
		Long defReqType = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue")); //No I18N
				}
         }
		else
        {
             defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue")); //No I18N
        }
         return defReqType;
	}
	public Hashtable getDaysOfOperation(Long siteId) throws Exception {
		Map DaysOfOperation = OperHoursDefAction.getOperData(siteId);
		logger.log(Level.FINE, " DaysOfOperation is : "+DaysOfOperation);
        // Hashtable rejects null keys and values, so a null in the operation data throws
        // NullPointerException.
        return new Hashtable(DaysOfOperation);
	}
	private static File resolveAttachmentFile(String dir, String name) throws IOException
	{
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Both paths are canonical, so a name such as "../x" or a symbolic link is judged by where
		// it really points. Path.startsWith compares whole name elements, so a sibling folder
		// whose name merely begins with the base name is rejected. A name that resolves to the
		// folder itself, such as an empty name, is rejected too.
		if(target.equals(base) || !target.toPath().startsWith(base.toPath()))
		{
			throw new IOException("Attachment name resolves outside the attachment folder : "+name); //No I18N
		}
		return target;
	}
 	public void storeAttachments(Vector fileNamesVec,Vector fileVector,Long crTime,Long woID, Long userID ) throws Exception 
	{
		Hashtable fileHash     = (Hashtable)fileVector.get(0);
		Hashtable fileSizeHash = (Hashtable)fileVector.get(1);
		
		Date dt = new Date(crTime.longValue());
		logger.log(Level.FINE, "WOUTIL : dt : "+dt);
		// Locale.US keeps the folder name as a three-letter English month followed by the
		// four-digit year, whatever the server locale is.
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",Locale.US); //No I18N
		String date=sd.format(dt);
		logger.log(Level.FINE, "WOUTIL : date : "+date); //No I18N
		// The path is relative to the working directory:
		// ../fileAttachments/Request/<month><year>/<woID>.
		String appHome = ".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+woID.toString(); //No I18N
		logger.log(Level.FINE, "WOUTIL : appHome : "+appHome); //No I18N
		File f1 = new File(appHome);
		f1.mkdirs();
		
		String attachments=null;
		String attSize=null;
		for(int px=0;px<fileNamesVec.size();px++)
		{
			logger.log(Level.FINE, "WOUTIL : px : "+px);
			FileOutputStream fos = null;
			String fileName=(String)fileNamesVec.elementAt(px);
			logger.log(Level.FINE, "WOUTIL : fileName : "+fileName);
			try
			{
				// Commas are stripped because the stored names are joined into one comma-separated
				// list below. The stripped name is also the key used for both fileHash and
				// fileSizeHash.
				fileName = fileName.replaceAll(",", "");
	                	fos = new FileOutputStream(resolveAttachmentFile(appHome, fileName));
				int c  = 0;
				int br = 0;
				byte bufr[] = (byte[])fileHash.get(fileName);
				// The size comes from fileSizeHash, not from the length of bufr. Any exception in
				// this block, including a missing entry, silently drops that file from both lists.
				br =((Integer)fileSizeHash.get(fileName)).intValue();
				fos.write(bufr);
				if(attachments !=null)
				{
					attachments=attachments+","+fileName;
				}
				else{
					attachments=fileName;
				}
				if(attSize !=null)
				{
					attSize=attSize+","+new Integer(br).toString();
				}
				else{
					attSize=new Integer(br).toString();
				}
			}
			catch(Exception e){
			}
			finally
			{
				if( fos !=  null) { fos.close();}
			}
		}
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", userID, woID, crTime.longValue());
		HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woID.longValue()));	
	}
	public Hashtable storeAttachments(Vector fileNamesVec,Hashtable fileHash,Long crTime,Long woID, Long userID ) throws Exception 
	{
		return storeAttachments(fileNamesVec, fileHash, crTime, woID, userID, "Request");
	}
	public Hashtable storeAttachments(Vector fileNamesVec,Hashtable fileHash,Long crTime,Long modID, Long userID, String module ) throws Exception 
	{
		
		// A null or empty module is stored as "Request".
		if(module == null || module.equals(""))
		{
			module = "Request";
		}
		logger.log(Level.FINE, "module : "+module);
		
		Date dt = new Date(crTime.longValue());
		logger.log(Level.FINE, "WOUTIL : dt : "+dt);
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",Locale.US); //No I18N
		String date=sd.format(dt);
		logger.log(Level.FINE, "WOUTIL : date : "+date); //No I18N
		
		String appHome = null;
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		// Conversation attachments are grouped by getFolderNameForID instead of by month. Every
		// other module uses the month folder of crTime.
		if(module.equals("Conversation"))
		{
			appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator+AttachmentUtil.getInstance().getFolderNameForID(modID)+File.separator+modID.toString(); //No I18N
		}
		else
		{
			appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator+date+File.separator+modID.toString(); //No I18N
		}
		logger.log(Level.FINE, "WOUTIL : appHome : "+appHome); //No I18N
		File f1 = new File(appHome);
		f1.mkdirs();	
		
		String attachments=null;
		String attSize=null;
		
		
		String strForReplace = ","; //No I18N
		String replaceWith = "_"; //No I18N
		String fileNameNew = null;
		Object value = null;
		
		for(int px=0;px<fileNamesVec.size();px++)
		{
			logger.log(Level.FINE, "WOUTIL : px : "+px);
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			String fileName=(String)fileNamesVec.elementAt(px);
			fileNameNew = null;
			if(fileName!=null && fileName.contains(strForReplace))
			{
				logger.log(Level.FINE, "WOUTIL : Inside fileName contains strForReplace");
				fileNameNew = fileName.replaceAll(strForReplace,replaceWith);
			}
			try
			{
				// The entry in the caller's fileHash is moved to the new key, so the stream lookup
				// below and the names returned both use the comma-free name. For example,
				// "a,b.txt" becomes "a_b.txt".
				if(fileNameNew != null)
				{
					value = fileHash.get(fileName);
					fileHash.remove(fileName);
					fileHash.put(fileNameNew,value);
					fileName = fileNameNew;
				}
				// The cast requires every value in fileHash to be a BufferedInputStream. It is
				// read in chunks of buf_len (1024) bytes, so br counts the bytes actually written
				// rather than a declared size.
				bis =(BufferedInputStream)fileHash.get(fileName);
				fos = new FileOutputStream(resolveAttachmentFile(appHome, fileName));
				int c  = 0;
				int br = 0;
				byte bufr[] = new byte[buf_len];
				while ((c = bis.read(bufr, 0, buf_len)) != -1)
				{
					fos.write(bufr, 0, c);
					br+=c;
				}
				if(attachments !=null)
				{
					attachments=attachments+","+fileName;
				}
				else{
					attachments=fileName;
				}
				if(attSize !=null)
				{
					attSize=attSize+","+new Integer(br).toString();
				}
				else{
					attSize=new Integer(br).toString();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally
			{
				if(fos != null) { fos.close(); }
				// Both streams are closed here, including the input stream the caller put in
				// fileHash.
				if(bis != null) { bis.close(); }
			}
		}
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, module, userID, modID, crTime.longValue());
		if(module.equals("Request"))
		{
			HdAttachmentUtil.getInstance().updateWOAttachments(new Long(modID.longValue()));
		}
		if(module.equals("Conversation"))
		{
			HdAttachmentUtil.getInstance().updateConversationAttachments(new Long(modID.longValue()));
		}
		
		logger.log(Level.FINE, "storeAttachments() attachmentName {0}, attachmentPath {1}, attachmentSize {2}",new Object[]{attachments, appHome, attSize});
		
		// SRC_PATH is always present. ATTACHMENT_NAMES and ATTACHMENT_SIZES appear only if at
		// least one file was written.
		Hashtable ht = new Hashtable();
		ht.put("SRC_PATH", appHome); //No I18N
		if(attachments != null)
		{
			ht.put("ATTACHMENT_NAMES", attachments); //No I18N
		}
		if(attSize != null)
		{
			ht.put("ATTACHMENT_SIZES", attSize); //No I18N
		}
		
		return ht;
	}
	
	/**
	 * Returns null for a null slaid or when the query fails.
	 */
	public DataObject getSLAInformation(Long slaid){
		DataObject slaDefDO = null;
		try{
			if(slaid != null){
				 SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition")); //No I18N
				 sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaid, 0)); //No I18N
				 sqi.addSelectColumn(Column.getColumn("SLADefinition", "*")); //No I18N
				 slaDefDO = DataAccessUtil.getInstance().get(sqi);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Unable to get SLA Def info for SLA "+slaid,e); //No I18N
		}
		return slaDefDO;
	}
	public long getDueByTimeForReopenedRequests(Long siteId, Long slaId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate){
		long newDueByTime = -1;
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold")); //No I18N
			sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0)); //No I18N
			SortColumn sc= new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"),false); //No I18N
			sqi.addSortColumn(sc);
			sqi.addSelectColumn(Column.getColumn("RequestOnHold", "*")); //NO i18n
			DataObject rohDO = DataAccessUtil.getInstance().get(sqi);

			Boolean addNewEntry = false;
			long endTime = System.currentTimeMillis();

			// The sort on HOLDID is descending, so this first row is the latest hold. An ENDTIME
			// of 0 marks it as still open, and it is closed at the current time. Otherwise a new
			// hold from completedTime to now is recorded, but only when completedTime is positive.
			if(!rohDO.isEmpty() && rohDO.containsTable("RequestOnHold")){ //NO i18n
				Row rohFirstRow = rohDO.getRow("RequestOnHold");
				Long endTimeLong = (Long) rohFirstRow.get("ENDTIME");
				logger.log(Level.FINE, " rohDO is not empty. endTimeLong:"+endTimeLong);
				if(endTimeLong != 0){
					addNewEntry = true;
				}
				else{
					rohFirstRow.set("ENDTIME", endTime);
					removeOnHoldSchedule(workorderID);
					rohDO.updateRow(rohFirstRow);
					ResourcesUtil.getInstance().update(rohDO);
				}
			}
			else{	
				addNewEntry = true;				
			}			
			
			if(addNewEntry && completedTime > 0){
				Row reqHoldRow = new Row("RequestOnHold"); //NO i18n
				reqHoldRow.set("WORKORDERID",workorderID); //NO i18n
				reqHoldRow.set("STARTTIME",new Long(completedTime)); //NO i18n
				reqHoldRow.set("ENDTIME",new Long(endTime)); //NO i18n
				removeOnHoldSchedule(workorderID);
				if(isOD != null && isOD){
					reqHoldRow.set("ISAFTEROVERDUE",true); //NO i18n
				}		
				DataObject reqHoldDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				reqHoldDO.addRow(reqHoldRow);		
				ResourcesUtil.getInstance().add(reqHoldDO);
			}
						
			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId,siteId,"SLA",null,isCatalogTemplate);
			boolean isOverRideOH = false;
			if(slaDetails != null)
			{
				// When IS24HourSLA is set, operational hours are overridden for the calculation.
				// With no SLA details the default is false.
				isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA"); //No i18n			
			}
			else
			{
				logger.log(Level.FINE,"SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()",new Object[]{slaId,siteId});//NO I18N
			}
			TimeZone timeZone    = ServiceDeskUtil.getInstance().getTimeZone(siteId);
			HashMap operationalDetails         = WorkOrderTimerUtil.getInstance().getDayOperationalDetails( timeZone, completedTime, isOverRideOH , siteId);
			long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(completedTime, endTime, siteId, operationalDetails);
			// Only requests not yet overdue, with a non-zero working-hours gap between completion
			// and now, get a new due time. That gap is added to oldDueByTime using the operating
			// hours around that time. In every other case, including an exception, -1 is returned.
			if(((isOD == null) || !isOD) && workingDelta != 0){
				//oldDueByTime is not just old dueByTime but as we will recalculate overDue will be current overDue time on reopenedRequest.
				operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails( timeZone, oldDueByTime, isOverRideOH , siteId);
				newDueByTime = WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails,oldDueByTime, siteId, workingDelta);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO," Exception getting duebytime for reopened request",e); //NO i18N
		}
		return newDueByTime;
	}

    /**
     * Sets the SLA id and the due-by times on the work order row of the
     * given DataObject.
     * The matching SLA is found by iterating through all the SLA's and
     * checking the work order against the criteria stored in the
     * SLA_SelectQuery table.
     */
    public DataObject getSLAID(DataObject woDO) throws Exception{
        // Read before the try so the catch block can still reset the SLA fields on this row.
        Row woRow = woDO.getRow("WorkOrder");
        try{
            // Matching runs against this clone, so the DepartmentDefinition and SDUser rows added
            // below never reach woDO; only woRow, taken from the original, receives the SLA
            // fields.
            DataObject dup_woDO = (DataObject)woDO.clone();
            
            //Adding relation info to duplicate DO
            Long woDeptID = (Long)dup_woDO.getValue("WorkOrder","DEPTID",(Criteria)null);
            if(woDeptID != null) {
                Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),woDeptID,0);
                DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition",deptCrit);
                if(userDO.containsTable("DepartmentDefinition")) {
                    Row row = userDO.getRow("DepartmentDefinition");
                    dup_woDO.addRow(row);
                }
            }
            

            Long requesterID = (Long)dup_woDO.getValue("WorkOrder","REQUESTERID",(Criteria)null);
            if(requesterID != null){
                Criteria reqCrit = new Criteria(Column.getColumn("SDUser", "USERID"),requesterID,0);
                DataObject userDO = DataAccessUtil.getInstance().get("SDUser",reqCrit);
                if( userDO.containsTable("SDUser") ){
                    Row row = userDO.getFirstRow("SDUser");
                    dup_woDO.addRow( row );
                }
            }
            
            
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            Long createdTime = (Long) woRow.get("CREATEDTIME");
            Long siteID = null;
            Long slaSiteID = null;
            if(woRow.get("SITEID")!= null){
                siteID = new Long(woRow.get("SITEID").toString());
                slaSiteID = siteID;
            }

            Long matchID = null;
            // Catalog templates never reach the lookup below, so they get no first-response due
            // time.
            Boolean isFrEnabled = Boolean.FALSE;
            if (isCatalogTemplate.booleanValue() == true) {
                Long serviceTemplateId = (Long)woRow.get("TEMPLATEID");
                matchID = this.getServiceSLA(serviceTemplateId,siteID);
            }
            else {
                matchID = this.getMatchingSLA(siteID, dup_woDO);
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));				
                sql.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));				
                sql.addSelectColumn(Column.getColumn("SLADefinition","IS_FR_ENABLED"));				
                Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition","SLAID"),matchID,0);
                sql.setCriteria(slaCrit);
                DataObject tempSlaDO = DataAccessUtil.getInstance().get(sql);
                if(!tempSlaDO.isEmpty()){				
                    isFrEnabled = (Boolean)tempSlaDO.getValue("SLADefinition","IS_FR_ENABLED",slaCrit);
                }				
            }
            // -1 stays when no SLA matched or first response is not enabled; resolveColumnValue
            // shows "-1" in these columns as none.
            long dueByTime = -1;
            long frDue = -1;
            if (matchID!=null) {
                Long woId = null;
                // WORKORDERID may hold a UniqueValueHolder instead of a Long, so its value is
                // unwrapped before the timer call.
                Object obj = woRow.get("WORKORDERID");
                if ((obj instanceof Long)) {
                    woId = (Long)obj;
                }
                else {
                    UniqueValueHolder uvh = (UniqueValueHolder)obj;
                    woId = (Long)uvh.getValue();
                }
                dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"SLA",null,isCatalogTemplate);
                if(isFrEnabled)
                {
                    frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"FR_SLA",null,isCatalogTemplate);
                }
            }
            logger.log(Level.INFO,"slaID "+matchID+" dueByTime "+dueByTime);
            woRow.set("SLAID", matchID);
            woRow.set("DUEBYTIME", new Long(dueByTime));
            woRow.set("FR_DUETIME", new Long(frDue));
        }
        catch( Exception e ){
            woRow.set("SLAID", null);
            woRow.set("DUEBYTIME", new Long(0));
            logger.log(Level.SEVERE, " Exception while trying to getSLAID()", e);
        }
        woDO.updateRow(woRow);
        return woDO;
    }

    private Long getMatchingSLA( Long siteID , DataObject dupwoDO ) throws Exception{
        Long matchID = null;
        DataObject slaDO = getSLADO(siteID);
        Iterator itSLA = slaDO.getRows("SLADefinition");
        Iterator itSLASQ = slaDO.getRows("SLA_SelectQuery");
        while(itSLA.hasNext()){
            Row slaRow = (Row)itSLA.next();
            // SLADefinition and SLA_SelectQuery rows are paired by position, so the n-th query row
            // is taken as the query of the n-th SLA; the loop is driven by the SLA rows alone.
            Row slaSQRow = (Row)itSLASQ.next();
            Long slaID = (Long)slaRow.get("SLAID");
            Long queryID = (Long)slaSQRow.get("QUERYID");

            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            logger.log( Level.FINE, " slaID " + slaID + " queryID " + queryID );
            logger.log( Level.FINE, " queryCriteria " + queryCriteria );

            try{
                boolean aa = matches( dupwoDO, queryCriteria );
                
                // The first SLA whose criteria match wins, and getSLADO sorts by ORDERID
                // ascending, so the lowest ORDERID has priority; null is returned when none match.
                if( aa ){
                    matchID = slaID;
                    logger.log(Level.FINE, " slaID -----------> "+slaID);
                    break;
                }
            }
            catch( Exception e ){
                logger.log(Level.SEVERE, " Exception while trying to get the match workorder row, against the sla. ");                
            }	
        }
        logger.log(Level.FINE,"getMatchingSLA >>> matching slaID is  " + matchID );
        return matchID;
    }
    
    /**
    * This method retrieves the SLA ID for a particular Service and returns it.
    **/
    private Long getServiceSLA(Long serviceTemplateId, Long siteID) throws Exception{
        // All catalog templates are loaded, and the one with the given TEMPLATEID gives the SLAID.
        Criteria serviceTemplates = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.TRUE,0);
        DataObject stDO = DataAccessUtil.getInstance().get("RequestTemplate_List",serviceTemplates);
        Criteria serviceSLA = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),serviceTemplateId,0);
        Long slaId = (Long)stDO.getValue("RequestTemplate_List","SLAID", serviceSLA);
        logger.log(Level.FINE, "Service SLA is "+slaId);
        return slaId;
    }
    
    /** Returns the delivery time text of a service, built from the due-by values of its SLA, or null when it is hidden or unavailable **/
    public String getDeliveryTime(Long serviceTemplateId) {
        if(serviceTemplateId == null){
            return null;
        }
        try{
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
            Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowSLATime", 0);
            if(!globalConfigDO.isEmpty()){
                Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
                if(globalConfigRow != null){
                    String configuredValue = (String)globalConfigRow.get("PARAMVALUE");
                    if(configuredValue != null){
                        // Only a case-insensitive "false" hides the time; a missing row or any
                        // other value shows it.
                        if(configuredValue.equalsIgnoreCase("false")){
                            return null;
                        }
                    }
                }
            }
            Long slaId = getServiceSLA(serviceTemplateId, null);
            if(slaId==null) return null;
            
            Criteria slaCr = new Criteria(Column.getColumn("SLADefinition","SLAID"),slaId,0);
            DataObject slaDo = DataAccessUtil.getInstance().get("SLADefinition",slaCr);
            if(slaDo.isEmpty()) return null;
            
            Row slaRow = slaDo.getRow("SLADefinition");
            
            String days = slaRow.get("DUEBYDAYS").toString();
            String hours = slaRow.get("DUEBYHOURS").toString();
            String minutes = slaRow.get("DUEBYMINUTES").toString();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // The order days, hours, minutes fills the placeholders of the bundle message in that
            // order.
            String vals[] = new String[3];
            vals[0] = days;
            vals[1] = hours;
            vals[2] = minutes;
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            return bnd.getString("sdp.requests.newrequest.deliverytime", vals);
        }
        catch(Exception e){
            return null;
        }
    }

    
    /**
     * Takes two arguments , the first one is the woDO and
     * the second one is the SLA criteria defined in the
     * SLA_SelectQuery table.
     * The Criteria will be traversed inorder and depending
     * on whether an OR / AND condition, the matching will be
     * done for the columns specified in the Criteria.
     */
    public boolean matches(DataObject dataObject,Criteria criteria)throws Exception{
        // A missing criteria matches every work order.
        if( criteria == null ){
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if(  lc == null && rc == null ){
            // Lowest level criteria: check it against the rows of its own table
            String tableName = criteria.getColumn().getTableAlias();
            return isTableRowPresentForCriteria(dataObject,criteria,tableName);
        }
        String oper = criteria.getOperator();
        if( oper.equals( " AND " ) ){


            if(lc!=null && rc!=null){

            if(lc.getColumn()!=null&&rc.getColumn()!=null){
            String lcColumnName = lc.getColumn().getColumnName();
            String rcColumnName = rc.getColumn().getColumnName();
            //TO_CC_BCC and RECIPIENT_EMAIL have to be checked
            //together against the same row.
            
                if ( ( lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL") ) || ( lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC") ) ){
                    
                    Criteria joinedCrit = lc.and(rc);
                    String tableName = lc.getColumn().getTableAlias();
                    return isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                }
                else {
                    return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
                }
            }
            else {

            return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
            
            }
                }
            else {
           
            return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
            }
        }
        else{
            return this.matches( dataObject , lc ) || this.matches( dataObject , rc );
        }
    }
   
    /**
     * This method will return the select query used for 
     * checking the matching SLA for Workorder.
     * This is created by joining all the tables like
     * SLAEscalation , SLA_SelectQuery, EscalateToMediator
     * and EscalateToN .
     */
    private SelectQueryImpl createSLASelectQuery(Long siteID){
        SelectQueryImpl sqi=new SelectQueryImpl( Table.getTable( "SLADefinition" ) );
        String joinCol11[] ={"SLAID"};
        String joinCol12[] ={"SLAID"};
        Join join1 = new Join( "SLADefinition" , "SLAEscalation", joinCol11, joinCol12, 2 );
        sqi.addJoin( join1 );
        
        String joinCol41[] ={"SLAID"};
        String joinCol42[] ={"SLAID"};
        Join join4 = new Join( "SLADefinition" , "SLA_SelectQuery", joinCol41, joinCol42, 2 );
        sqi.addJoin( join4 );
        
        String joinCol51[] ={"ESCALATETOID"};
        String joinCol52[] ={"ESCALATETOID"};
        Join join5 = new Join( "SLAEscalation" , "EscalateToMediator", joinCol51, joinCol52, 2 );
        sqi.addJoin( join5 );
        
        String joinCol61[] ={"ESCALATETOID"};
        String joinCol62[] ={"ESCALATETOID"};
        Join join6 = new Join( "EscalateToMediator" , "EscalateToN", joinCol61, joinCol62, 1 );
        sqi.addJoin( join6 );
       
        sqi.addSelectColumn( Column.getColumn( "SLADefinition" , "*") );
        sqi.addSelectColumn( Column.getColumn( "SLAEscalation" , "*") );
        sqi.addSelectColumn( Column.getColumn( "SLA_SelectQuery" , "*") );
        sqi.addSelectColumn( Column.getColumn( "EscalateToMediator" , "*") );
        sqi.addSelectColumn( Column.getColumn( "EscalateToN" , "*") );
        
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition","SITEID"),siteID,0));
        logger.log(Level.FINE, "createSLASelectQuery >>> sql is " + sqi);
        return sqi;
    }

    /**
     * This method will return the SLADO for a particular siteID.
     * @param siteID site of the work order
     * @return DataObject slaDO .
     */
    public DataObject getSLADO(Long siteID) throws Exception{
        Long slaSiteID = null;
        if(siteID!= null){
            slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
        }
        // With no referred site the lookup falls back to the "DEFAULT_SITE" key.
        String dynaKey = (slaSiteID==null)?"DEFAULT_SITE":slaSiteID.toString();
        
        DataObject slaDO = (DataObject) CacheUtil.getFromCache("SLA_DO", dynaKey);
        if(slaDO == null)
        {
            SelectQueryImpl sql = this.createSLASelectQuery(slaSiteID);
            // Deleted SLAs and service SLAs are left out; service SLAs are reached through the
            // request template instead.
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition","ISDELETED"),Boolean.FALSE, 0)));
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),Boolean.FALSE, 0)));
            // Ascending ORDERID fixes the order in which getMatchingSLA tries the SLAs.
            SortColumn sc= new SortColumn(Column.getColumn("SLADefinition","ORDERID"),true);
            sql.addSortColumn(sc);
            slaDO =  DataAccessUtil.getInstance().get(sql);
            
            // Adding to cache
            if(slaDO != null && "DEFAULT_SITE".equals(dynaKey))
            {
                List tableNames = new ArrayList(6);
                tableNames.add("SLADefinition");
                tableNames.add("SLAEscalation");
                tableNames.add("SLA_SelectQuery");
                tableNames.add("EscalateToMediator");
                tableNames.add("EscalateToN");
                tableNames.add("SiteConfigSettings");
                CacheUtil.addToCache("SLA_DO", dynaKey, slaDO,tableNames);
            }
        }
        logger.log(Level.FINE, "SLA data for site " + siteID + " : " + slaDO);
        return slaDO;
    }

    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request)throws Exception{
        // Null column name or value gives the "none" text, so the later null checks on value never
        // see null.
        if(columnName==null || value==null){
            return bundle.getString("sdp.admin.requesterDef.none");
        }
    
        String resultStr = "";
        if(columnName.equals("OWNERID")){
            resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("CATEGORYID")){
            // These branches cast value to String, so value must arrive as a String here; the
            // OWNERID branch accepts any type through toString.
            resultStr = SDUtil.getCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("SUBCATEGORYID")){
            resultStr = SDUtil.getSubCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("ITEMID")){
            resultStr = SDUtil.getItemName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("LEVELID")){
            resultStr = SDUtil.getLevelName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("STATUSID")){
            resultStr = SDUtil.getStatusName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("PRIORITYID")){
            resultStr = SDUtil.getPriorityName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("WORKSTATIONID")){
            Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String)dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        } else if ("CIID".equals(columnName)) {
        	resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if(columnName.equals("MODEID")){
            resultStr = SDUtil.getModeName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME")  || columnName.equals("OPERATIONTIME")  || columnName.equals("ASSIGNEDTIME")  || columnName.equals("CREATEDTIME") ||  columnName.equals("STARTTIME")    ||  columnName.equals("COMPLETEDTIME") ||  columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName)){
            // Time columns: "-1" means no time set
            if(("-1").equals(value)){
                resultStr=bundle.getString("sdp.admin.requesterDef.none");                    }
                    else{
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String)value),bundle.getString("sdp.common.na"));
            }
        }
        else if(columnName.equals("OPERATIONOWNERID")){
          resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));          
        }
        else if(columnName.equals("QUEUEID")){
          Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("QueueDefinition", c1, "QUEUENAME");          
        }
        else if(columnName.equals("TEMPLATEID")){
          resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long(value.toString()));          
        }
        else if(columnName.equals("REQUESTTYPEID")){
          Criteria c2 = new Criteria(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("RequestTypeDefinition", c2, "NAME");          
        }
        else if(columnName.equals("URGENCYID")){
          Criteria c2 = new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("UrgencyDefinition", c2, "NAME");          
          
        }else if(columnName.equals("IMPACTID")){
          Criteria c2 = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("ImpactDefinition", c2, "NAME");                    
            
            }else if(columnName.equals("SITEID")){
			// These branches pass null as the fallback name, so the result may be null instead of
			// the "none" text.
			resultStr = SDUtil.getSiteName(new Long(value.toString()),(null));
		}else if(columnName.equals("REQUESTERID")){
			resultStr = SDUtil.getUserName(new Long(value.toString()),(null));
		} else if(columnName.equals("DEPTID")){
            resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long(value.toString()));
        }else if(columnName.equals("SLAID")){
            Criteria c2 = new Criteria(Column.getColumn("SLADefinition", "SLAID"), value, 0);
            resultStr = (String)dbUtils.getResultObject("SLADefinition", c2, "SLANAME");
        } else if(columnName.equals("TIMESPENTONREQ")){
            if(value != null) {
                resultStr = getDisplayTime(new Long(value.toString()));
            }
        } else if(columnName.equals("CLOSURECODEID")){
            if(value != null){
                resultStr = getClosureCode(new Long(value.toString()));
            }
            else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if(columnName.equals("SERVICEID")){
            Hashtable hash = SDUtil.serviceDefinition((Long)null,Boolean.TRUE.booleanValue());
            if(value != null){
                resultStr = (String)hash.get(new Long((String)value));
            }
            // A service id missing from the definitions falls back to the "none" text.
            if(resultStr == null){
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }

        }
        else{
            // Columns without a special rule are shown as their raw value.
            resultStr = value.toString();
        }
        
        return resultStr;
    }
	/**
	 * Maps a WorkOrder column name to a display label. Fixed columns use the bundle key listed
	 * below. Any other name is treated as a user-defined field and resolved through an alias map.
	 * A null name gives null.
	 */
	public String resolveColumnName(SDResourceBundle bundle ,String columnName,Long serviceTemplateId) throws Exception{
        if(columnName == null){
            return null;
        }
         String resultStr = "";
         if(columnName.equals("OWNERID")){
             resultStr = bundle.getString("sdp.common.technician");
         }else if(columnName.equals("CATEGORYID")){
             resultStr = bundle.getString("sdp.requests.common.category");
         }else if(columnName.equals("SUBCATEGORYID")){
             resultStr = bundle.getString("sdp.common.subcategory");
         }else if(columnName.equals("ITEMID")){
             resultStr = bundle.getString("sdp.common.item");
         }else if(columnName.equals("LEVELID")){
             resultStr = bundle.getString("sdp.requests.common.level");
         }else if(columnName.equals("STATUSID")){
             resultStr = bundle.getString("sdp.requests.common.status");
         }else if(columnName.equals("PRIORITYID")){
             resultStr = bundle.getString("sdp.requests.common.priority");
         }else if(columnName.equals("URGENCYID")){
             resultStr = bundle.getString("sdp.itil.common.urgency");
         }else if(columnName.equals("REQUESTTYPEID")){
             resultStr = bundle.getString("sdp.requests.common.requesttype");
         }else if(columnName.equals("CLOSURECODEID")){
             resultStr = bundle.getString("sdp.request.closurecode");
         }else if(columnName.equals("CLOSURECOMMENTS")){
             resultStr = bundle.getString("sdp.request.closurecomments");
         }else if(columnName.equals("IMPACTID")){
             resultStr =bundle.getString("sdp.problem.impact");
         }else if(columnName.equals("IMPACTDETAILS")){
             resultStr = bundle.getString("sdp.problem.impactdetails");
         }else if(columnName.equals("QUEUEID")){
             resultStr = bundle.getString("sdp.requests.common.queue");
         }else if(columnName.equals("CIID")){
             resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
         }else if(columnName.equals("MODEID")){
             resultStr = bundle.getString("sdp.requests.common.mode");
         }else if(columnName.equals("SITEID")){
             resultStr = bundle.getString("sdp.requests.common.site");
         }else if(columnName.equals("DUEBYTIME")){
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
         }else if(columnName.equals("LAST_TECH_UPDATE")){
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
         }
         else if(columnName.equals("FR_DUETIME")){
            resultStr = bundle.getString("sdp.request.details.responsetime");
         }
         else if(columnName.equals("OPERATIONOWNERID")){
            resultStr = bundle.getString("sdp.requests.history.performedby");
        }
        else if(columnName.equals("OPERATIONTIME")){
           resultStr = bundle.getString("sdp.requests.history.performedat");
        }
        else if(columnName.equals("DESCRIPTION")){
           resultStr = bundle.getString("sdp.common.desc");
        }
        else if(columnName.equals("TITLE")){
           resultStr = bundle.getString("sdp.requests.common.title");
        }
        else if(columnName.equals("ASSIGNEDTIME")){
           resultStr = bundle.getString("sdp.requests.history.assigntechtime");
        }
        else if(columnName.equals("WORKORDERID")){
           resultStr = bundle.getString("sdp.requests.common.requestid");
        }
        else if(columnName.equals("STARTTIME")){
           resultStr = bundle.getString("sdp.requests.history.stoptime");
        }
        else if(columnName.equals("TEMPLATEID")){
           resultStr = bundle.getString("sdp.admin.requesttemplate1");
        }
        else if(columnName.equals("COMPLETEDTIME")){
           resultStr = bundle.getString("sdp.change.completedtime");
        }
        else if(columnName.equals("RESOLVEDTIME")){
           resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        }
        else if(columnName.equals("TIMESPENTONREQ")){
           resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        }
        else if(columnName.equals("SLAID")){
           resultStr = bundle.getString("sdp.admin.sla.title");
        }
        else if(columnName.equals("IS_FR_OVERDUE")){
           resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        }
        else if(columnName.equals("SERVICEID")){
           resultStr = bundle.getString("sdp.request.serviceaffected");
        }
        else if(serviceTemplateId != null){
        	HashMap sudfmap = getServiceUDFAliasesMap(serviceTemplateId);
        	if(sudfmap != null){
        		// If there is no map or no alias, the raw column name is returned. So the result
        		// is never empty for an unknown column.
        		String saliasName = (String)sudfmap.get(columnName);
        		if(saliasName != null){
        			resultStr = saliasName;
        		}
        		else{
        			 resultStr = columnName;
        		}
        	}
        	else{
        		resultStr = columnName;
        	}
        }
         else
         {
        	// Used only when no service template id is given.
        	HashMap udfmap = getUDFAliasesMap(false);
            if(udfmap != null){
                String aliasName = (String)udfmap.get(columnName);
                if(aliasName != null){
                    resultStr = aliasName;
                }
                else{
                     resultStr = columnName;
                }
            }
            else{
                 resultStr = columnName;
            }
         }
         return resultStr;
    }
    
	// Looks up the original request of a threaded child request, from the given DataObject when it holds the table, else from the database.
	private Long checkThreadedChildReq(Long woID,DataObject woDO) throws Exception{
    	Long orgThdID = null;
    	Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"),woID,0);
    	if(woDO != null && woDO.containsTable("WorkOrder_Threaded")){
    		Row row = woDO.getRow("WorkOrder_Threaded", c);
    		orgThdID =  (Long)row.get("WORKORDERID");
    	}else{
    		orgThdID = (Long) dbUtils.getResultObject("WorkOrder_Threaded",c,"WORKORDERID");
    	}
    	return orgThdID;
    }
    
	public void notifyOnRequest(Long woID,Long userId,String notify) {
		notifyOnRequest(woID, userId, notify, null);
	}
	
    public void notifyOnRequest(Long woID,Long userId,String notify, DataObject woDO) 
    {
    	logger.log(Level.FINE,"Inside notifyOnRequest(long,long,string) WorkOrderID : "+woID+" UserID "+userId+"Notify"+notify );
		ArrayList alist = new ArrayList();
		alist.add(woID);
		notifyOnRequest(alist,userId,notify, woDO);
    }
    

	public void notifyOnRequest(ArrayList woID, Long userID, String notify) {
		notifyOnRequest(woID, userID, notify, null);
	}

    public void notifyOnRequest(ArrayList woID,Long userID,String notify, DataObject woDO) {
		notifyOnRequest(woID, userID, notify, woDO, null);
	}

	/**
	 * All overloads end here. Each caller's request ids, the single user id and the notification
	 * type are passed to the workflow through the object store.
	 */
	public void notifyOnRequest(ArrayList woID,Long userID,String notify, DataObject woDO, DataObject conversationDO)
    {
    	logger.log(Level.FINE,"in notifyOnRequest for woid "+woID+ " notType: "+notify);
		// The user id is wrapped in a one-element Vector. The SEVERE log below reads element 0 of
		// it.
		ArrayList woID_final = woID;
		Vector userID_Vector    = new Vector();
		userID_Vector.addElement(userID);
		String notify_final = notify;
		System.out.println("woID_final "+woID_final+" userID "+userID_Vector+" notify_final "+notify_final);
        try 
		{
		    WorkFlowMessage wfm = new WorkFlowMessage();
		    ObjectStore os = wfm.getObjectStore();
		    if(os == null)
			{
		    	os = new ObjectStore();
		    	wfm.setObjectStore(os);
			}			
		    // These store keys are what the RequestNotificationTemplate workflow reads. Renaming
		    // them breaks delivery.
		    os.addObject("WOIDFINAL",woID_final);
		    os.addObject("USERIDFINAL", userID_Vector);
		    os.addObject("NOTIFYFINAL", notify_final);
		    // The optional DataObjects are stored only when present, so the workflow must handle
		    // the WO_DATA and CONV_DATA keys being absent.
		    if(woDO != null) {
		    	os.addObject("WO_DATA",woDO);
		    }
		    if(conversationDO != null) {
		    	os.addObject("CONV_DATA",conversationDO);
		    }
		    WorkEngine we = ResourcesUtil.getInstance().getWorkEngine("Helpdesk");
			we.initWorkFlowMessage("RequestNotificationTemplate", wfm);
			// Runs without a transaction of its own.
			we.executeWorkFlowWithoutTransaction(wfm);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while sending notification ["+notify_final+"] to user ["+userID_Vector.elementAt(0)+"] for WorkOrder ["+woID_final+"]",e);
			e.printStackTrace();
		}
    }
    
    public DataObject getRequestNotificationDO(Long woID,Long userID,String notify) throws Exception{
    	
    	// Loads the notification DataObject for the request. Only the woID argument affects the
    	// query.
    	SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request",woID);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		if(dObject.containsTable("WorkOrderToDescription")) {
			// Only the first WorkOrderToDescription row is examined.
			Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
			Row tmpRow = (Row)tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID != null) {
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				// FULLDESCRIPTION is replaced only when the attachment text is non-empty. An empty
				// attachment keeps the stored description.
				if(content.length() > 0) {
					tmpRow.set("FULLDESCRIPTION", content);
					dObject.updateRow(tmpRow);
				}
			}	
		}
		
		return dObject;
    	
    }
    
	/**
	 * Same as the five-argument synchronous variant, with no conversation DataObject.
	 */
	public void notifyOnRequestSynchronous(Long woID,Long userID,String notify, DataObject woDO) {
		notifyOnRequestSynchronous(woID, userID, notify, woDO, null);
	}
    
    public void notifyOnRequestSynchronous(Long woID, Long userID,String notify,DataObject woDO,DataObject conversationDO) {
    	logger.log(Level.FINE,"in notifyOnRequestSynchronous: notify="+notify+"   woID="+woID);
    	String messageID = null;
    	String title = "";
    	try
    	{
    		String notifyType = null;
    		
    		if(conversationDO != null)
    		{
    			Long conversationID = (Long) conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
    			Criteria conversationCrit = new Criteria(Column.getColumn("Conversation","CONVERSATIONID"),conversationID,0);
    			woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("Conversation", conversationCrit);
    		}
    		else if (woDO == null)
    		{
    			woDO = getWorkOrderPersonality(woID);
    		}
    		// Checked before any addresses are looked up, so a matching notification filter stops
    		// every mode and nothing is sent or recorded.
    		boolean proceed = sdUtil.checkNotificationFilter(woDO);
    		if(!proceed) {
    			//Notification filter condition matched, so proceed set to false. Hence return without notifying the requester
    			logger.log(Level.FINE," Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}",new String[] {notify,woID.toString()});
    			return;
    		}
    		Long queueId = null;
    		Long oboID = (Long)woDO.getFirstValue("WorkOrder", "OBOID");
    		// Uses the queue from the personality when it is loaded, else reads WorkOrder_Queue
    		// directly. queueId stays null when the request has no queue row and is passed on as
    		// null to the mail sender.
    		if(!woDO.containsTable("WorkOrder_Queue")) {
		    	Criteria crit = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woID, 0);
		    	DataObject queueDO=DataAccessUtil.getInstance().get("WorkOrder_Queue", crit);
		    	if ( !queueDO.isEmpty() ) {
			    	if (queueDO.containsTable("WorkOrder_Queue")){
			    		Row queueRow = queueDO.getFirstRow("WorkOrder_Queue");
			    		queueId = (Long)queueRow.get("QUEUEID");
			    	}	
		    	}
		    }
    		else{
    			queueId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
    		}
    		// A threaded child request is recorded against its original thread ID; a request with
    		// no original thread is recorded against its own ID.
    		Long orgThdID = checkThreadedChildReq(woID,woDO);
    		if(orgThdID==null){
    			orgThdID = woID;
    		}
    		
    		// Names not listed here leave notifyType null, including the EmailCCUsers_* notices,
    		// and the notification record is then written with a null type.
    		if(notify.equals("RequestResolved")){
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterInfo")){
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterAck")) {
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterUpdate")) {
    			notifyType = "REQREPLY";
    		}else if(notify.equals("Technician")) {
    			notifyType = "REQTECH";
 			}else if(notify.equals("TechIntimation")) {
				notifyType = "REQTECH";
	    	}else if(notify.equals("RequestReOpened")){
				notifyType = "REQTECH";
			}else if(notify.equals("RequestCloseTechNotify")){
				notifyType = "REQTECH";
			}else if(notify.equals("Technician_Thread")){
				notifyType = "REQTECH";
			}else if(notify.equals("RequesterAck_Thread")){
				notifyType = "REQREPLY";
			} 
			else if (notify.equals("RequestAssignReqrNotify")) {
				notifyType = "REQREPLY";
			}  
    		else if (notify.equals("Notify_Req_On_Tech_Thread")) {
				notifyType = "REQREPLY";
			} 
    		
    		
    		
			logger.log(Level.FINE," notify "+notify);
    	
	    	// Each mode is handled on its own. The template key is notify plus "_" plus mode, e.g.
	    	// "RequesterAck_E-Mail" or "RequesterAck_SMS".
	    	Vector modeVec = new Vector();
	    	modeVec.add("E-Mail");
	    	modeVec.add("SMS");
	    	DataObject dObject = getRequestNotificationDO(woID,userID,notify); //No I18N
	    	
	    	// Without notification data neither mode is attempted.
	    	if(dObject.isEmpty()){
	    		return;
	    	}

	    	for(int i=0;i<modeVec.size();i++) {
	    		String mode = (String)modeVec.get(i);
		    	Boolean notificationEnabled = checkNotifyEnabled(notify,mode,woID);
				logger.log(Level.FINE," checkNotifyEnabled :"+notificationEnabled+"    userID="+userID+ " mode::"+mode);
				String content = null;
		    	if(notificationEnabled){
		    		Long notifyAccountId = null;
					// Under an MSP license the subject and content come from the request's account
					// rather than the global templates.
					if(ServiceDeskUtil.getInstance().isMSPLicense()){
						notifyAccountId = MSPFactory.getMSPDeskUtil().getWOAccountId(woID);
						title = MSPFactory.getMSPDeskUtil().getNotificationContent(notify + "_"+mode,Column.getColumn("NotificationContent","SUBJECT"),notifyAccountId);
						content = MSPFactory.getMSPDeskUtil().getNotificationContent(notify + "_"+mode,Column.getColumn("NotificationContent","CONTENT"),notifyAccountId);
					}
					else{
			    		title = NotificationStringParser.getInstance().getSubjectConfiguration(notify +"_"+mode);
						content = NotificationStringParser.getInstance().getContentConfiguration(notify +"_"+mode);
					}
		    		
		    		// The conversation rows are added so placeholders in the template can resolve
		    		// against the conversation being replied to.
		    		if(conversationDO != null && conversationDO.containsTable("Conversation") && conversationDO.containsTable("ConversationDescription"))
		    		{
		    			dObject.addRow(conversationDO.getRow("Conversation"));
		    			dObject.addRow(conversationDO.getRow("ConversationDescription"));
		    			title = NotificationStringParser.getInstance().getNotificationString(dObject,title,true); //No I18N
		    			content = NotificationStringParser.getInstance().getNotificationString(dObject,content,true); //No I18N
		    		}
		    		else
		    		{
			    		title = NotificationStringParser.getInstance().getNotificationString(dObject,title);
			    		// A resolved notice going to the on-behalf user passes that user's ID to
			    		// the parser.
			    		if(notify.equals("RequestResolved") && (oboID!=null && oboID.equals(userID))){
				    		content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,userID);
				    	}else{
				    		content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,null ,notify);
				    	}
			    		
		    		}
		    		String toAddress=null;
		    		Hashtable hash = new Hashtable();
		    		// With no userID, addresses come only from the escalation target of
		    		// TechIntimation or RequestCloseTechNotify. For any other notice toAddress
		    		// stays null and nothing is sent.
		    		if(userID!=null) {
		    			toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID,mode);
		    		}
		    		else {
		    			Long escToID = null;
		    			if(notify.equals("TechIntimation")) {
		    				escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
		    			}else if(notify.equals("RequestCloseTechNotify")){
		    				DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestCloseTechNotify_E-Mail");
		    				escToID = (Long)notDO.getFirstValue("NotificationContent","ESCALATETOID"); 
		    			}
		    			if(escToID!=null) {
		    				logger.log(Level.FINE," escToID "+escToID);
			    			hash = NotificationFactory.getInstance().getUsersToNofity(escToID,mode);
			    			Enumeration en = hash.keys();
			    			logger.log(Level.FINE," hash "+hash);
			    			while(en.hasMoreElements()) {
			    				Long temp = (Long)en.nextElement();
			    				if(toAddress!=null) {
			    					// Addresses are joined with commas, e.g. two escalation users
			    					// give "a@x,b@y".
			    					toAddress = toAddress+","+(String)hash.get(temp);
			    				}
			    				else {
			    					toAddress = (String)hash.get(temp);
			    				}
			    			}
		    			}
		    			
		    		}
		    		logger.log(Level.FINE," toAddress "+toAddress+"\n content "+content);
		    		String ccAddress = null;
		    		
		    		//==========Email CC users notification============//
		    		if("EmailCCUsers_NewRequest".equals(notify)) {			
		    			// The original recipient moves to ccAddress, and the EmailCC list becomes
		    			// the To list.
		    			ccAddress = toAddress;
		    			// userID is a parameter reused across the mode loop, so it stays null for
		    			// the later SMS pass too. The record then goes through the escalation-hash
		    			// branch, which only has keys if userID was null on entry.
		    			userID = null;
		    			toAddress = getEmailCC(dObject);				
		    			logger.log(Level.FINE,"Going to notify the EmailCC users, "+toAddress+" for creation of WO "+woID);		
		    		}
		    		
		    		if("EmailCCUsers_ReqResolved".equals(notify) || "EmailCCUsers_ReqClosed".equals(notify)) {
		    			toAddress = getEmailCC(dObject);				
		    			logger.log(Level.FINE,"Going to notify the EmailCC users, "+toAddress+" for notify operation "+notify+" on WO "+woID);
		    		}
		    		String onBehalfEmail = null;
            		//========Notification to OnBehalf user and EmailCC users at a time when a technician posts reply in the request ======================//
		    		if("Notify_Req_On_Tech_Thread".equals(notify)) {
		    			Long onBehalfID = (Long)woDO.getFirstValue("WorkOrder", "OBOID");
	    				if(onBehalfID != null) {
	    					onBehalfEmail = NotificationFactory.getInstance().getNotifyToAddress(oboID,mode);
	    					
	    				}
	    				ccAddress = getEmailCC(dObject);
	    				 if(onBehalfEmail != null){
	    					 // The on-behalf address goes first, e.g. "obo@x,cc1@y".
	    					 ccAddress = (ccAddress!=null) ? (onBehalfEmail + "," + ccAddress) : onBehalfEmail;
	    				 }
	    				
		    		}
		    		
		    		// Marked public when the requester is in To or CC, or the on-behalf user is in
		    		// To. Otherwise the requester's secondary addresses are matched against all
		    		// recipients.
		    		boolean isPublic = Boolean.FALSE;
		    		if(woID!=null){
		    			
		    			Long requesterID = (Long) woDO.getFirstValue("WorkOrder","REQUESTERID"); //No I18N
		    			String requesterEmailId = null;
		    			String oboEmailId=null;
		    			if(requesterID!=null){
		    				requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterID,mode); 
		    			}
		    			if(oboID!=null){
		    				oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID,mode);
		    			}
		    			if((requesterEmailId!=null && ((toAddress!=null && toAddress.contains(requesterEmailId)) || (ccAddress!=null && ccAddress.contains(requesterEmailId)))) || (oboEmailId!=null && toAddress!=null && toAddress.contains(oboEmailId))){
		    				isPublic = Boolean.TRUE;
		    			}
		    			if(requesterEmailId != null && !isPublic){
		    				String[] mailArray = ((toAddress + "," + ccAddress).split(","));
		    				isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray);
		    			}
		    			
		    		}
		    		logger.log(Level.FINE," isPublic==>"+isPublic);
		    		// Up to here ccAddress may hold the original recipient or the CC list only so
		    		// isPublic can be worked out. Only tech-thread notices actually send with a
		    		// CC.
		    		if(!"Notify_Req_On_Tech_Thread".equals(notify)) {
		    			ccAddress=null;
		    		}
		    		// This may strip addresses, so an empty result or a lone comma means there is
		    		// no one to send to.
		    		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notify,mode);
		    		logger.log(Level.FINE," toAddress after applying  checkForIntelligentNotification is "+toAddress); //No I18N
		    		if(toAddress!=null && !toAddress.equals("") && !toAddress.equals(",")) {
		    			// HTML is used only for E-Mail and only when HTML notifications are
		    			// enabled. The icons are attached inline only when the content references
		    			// their cid.
		    			if(sdUtil.isHtmlEnabledForNotification() && mode.equals("E-Mail") ) {
		    				HashMap inlineAttachments = null;
		    				if(("RequesterAck".equals(notify) && content.indexOf("cid:AnnounceIcn")>0) || content.indexOf("cid:SolnIcn")>0) {
		    					inlineAttachments = new HashMap();
				    			String rootPath = SDDataManager.getInstance().getRootDir();
				    			if(content.indexOf("cid:AnnounceIcn")>0) {
				    				inlineAttachments.put("AnnounceIcn", rootPath.concat("applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/images/search-annuncmnt-icn.png"));
				    			}
				    			if(content.indexOf("cid:SolnIcn")>0) {
				    				inlineAttachments.put("SolnIcn", rootPath.concat("applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/images/search-solutin-icn.png"));
				    			}
				    			logger.log(Level.FINE,"inlineAttachments:: {0}" , inlineAttachments);
		    				}
		    				messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,ccAddress,null,queueId, inlineAttachments);
		    			}
		    			else if(mode.equals("SMS")) {
		    				messageID = NotificationFactory.getInstance().sendSMSNotification(toAddress,title,content);
		    			}
		    			else {
		    				messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,ccAddress,null, null, null, queueId, null);
		    			}
		    		}
		    		logger.log(Level.FINE," messageID "+messageID);
		    		// A notification is recorded only when the sender returned a message ID.
		    		if(messageID!=null) {
		    			if(userID!=null) {
		    				Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,notifyType,messageID,toAddress,ccAddress,null,null,null,isPublic);
		    				sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
		    			}
		    			else {
		    				// Only one user is recorded, the last key the enumeration returns.
		    				// Hashtable key order is unspecified, so which escalation user owns
		    				// the record is not fixed.
		    				Enumeration en = hash.keys();
		    				logger.log(Level.FINE," hash "+hash);
		    				Long temp = null;
		    				while(en.hasMoreElements()) {
		    					temp = (Long)en.nextElement();
		    				}
		    				if(temp!=null) {
		    					Long notificationID = NotificationFactory.getInstance().populateNotificationTable(temp,null,title,content,notifyType,messageID,toAddress,null,null,null,"Request",isPublic);
		    					sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
		    				}
		    			}
		    		}
		    	}
	    	}
    	}
    	catch(ServiceDeskException e)
    	{
    		String msg = "Exception while trying to send notification for the request.";
    		int errCode = e.getErrorCode();
    		if(18010 == errCode){ //Mail Server Name is null
    			msg = "Outgoing mail server name is not configured properly. It could be null or empty.";
    		}
    		else if(18011 == errCode){ 
    			msg = "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.";
    		}
    		else if(18012 == errCode){  
    			msg = "Wrongly formatted e-mail address. Check for correct format.";
    		}
    		logger.log(Level.SEVERE, msg, e);
    		// Logging the error is guarded as well, so this method never passes an exception to
    		// the caller.
    		try{
    			sdUtil.populateErrorLog("Helpdesk",msg,"");
    		}catch (Exception se) {
    			logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request closure.",e);
        	}
    	}
    	catch(Exception e)
    	{
    		String msg = "Exception while trying to send notification to the request.";
    		logger.log(Level.SEVERE, msg, e);
    		try{
    			sdUtil.populateErrorLog("Helpdesk",msg,"");
    		}catch (Exception se) {
    			logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request.",e);
        	}
    	}
    }
    
    /**
     * Filled on the first getEmailCC call and kept for the life of the class. Later GlobalConfig
     * changes are not read again.
     */
    private static Boolean includeCC = null;

	/**
	 * Defaults to true. Only a PARAMVALUE of "false", in any case, turns the CC list off. A
	 * missing row keeps it on.
	 */
	private Boolean isCCListEnabled() throws Exception{
		Boolean include = true;
		logger.log(Level.INFO,"Going to check the Include_CC_From_Email param in GlobalConfig");
		DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Request_CC_Notification", 2, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Include_CC_From_Email", 2, false );
		c1 = c1.and(c2);
		Row r1 = gcdobj.getRow("GlobalConfig", c1);
		if(r1 != null) {
			String str = (String) r1.get("PARAMVALUE");
			if("false".equalsIgnoreCase(str)) {
				include = false;
			}
		}
		logger.log(Level.FINE,"The Include_CC_From_Email  param in GlobalConfig is : {0}",include);

		return include;
	}

	/**
	 * Both TO and CC recipients of the request are returned.
	 */
	private DataObject getCCList(Long woId) throws Exception {
		logger.log(Level.FINE,"Going to check email cc in the recipients table");

		Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients","WORKORDERID"),woId, 0);
		Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC", 2, false);
		Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO", 2, false);
		crit2 = crit2.or(crit3);
		crit1 = crit1.and(crit2);

		DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
		return dobj;
	}
    
	/**
	 * Shared lock for loading the group alias cache.
	 */
	private static Integer syncInt = new Integer(1);
	
	public static final int LINKREQUEST       = 1;
	public static final int DELINKREQUEST     = 2;
	private static HashMap displayNameMap = null;
	public DataObject getIncomingMailAlias() throws Exception{
        return MailUtilities.getInstance().getIncomingMailAliases();
    }
    
	public DataObject getOutgoingMailAlias() throws Exception{
        return MailUtilities.getInstance().getOutgoingMailAliases();
    }
	
    /**
     * Double-checked: the cache is read again inside the lock, so only one thread loads
     * Queue_Email. The entry is registered against the Queue_Email table.
     */
    public DataObject getGroupMailAlias() throws Exception{
    	String cacheName = "GROUP_MAIL_ALIASES";
		DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
		if(dobj == null) {
			synchronized(syncInt){
				dobj = (DataObject) CacheUtil.getFromCache(cacheName);
				if(dobj == null) {
					Criteria crit = null;
					dobj = DataAccess.get("Queue_Email", crit);
					ArrayList list2 = new ArrayList(1);
					String tableName = "Queue_Email";
					list2.add(tableName);
					CacheUtil.addToCache(cacheName,dobj,list2);
				}
			}
		}
		return dobj;
    }
    /**
     * Stops at the first match across incoming aliases, outgoing aliases and group addresses. A
     * null or empty ID is never treated as a system address.
     */
    private boolean checkIfSystemMailId(String emailid) throws Exception{
    	boolean systemId =false;
		if(emailid == null || "".equals(emailid)) {
			return false;
		}
		
		DataObject incoming = getIncomingMailAlias();
		Criteria crit = null;
		if(incoming != null && !incoming.isEmpty()){
			crit = new Criteria(Column.getColumn("IncomingMailAliases","EMAILID"), emailid, 2, false);
			Row row =  incoming.getRow("IncomingMailAliases", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is system incoming email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		DataObject outgoing = getOutgoingMailAlias();
		if(outgoing != null && !outgoing.isEmpty() ){
			crit = new Criteria(Column.getColumn("OutgoingMailAliases","FROMEMAILID"), emailid, 2, false);
			Row row =  outgoing.getRow("OutgoingMailAliases", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is system outgoing email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		//Check for group mail alias
		DataObject groupList = getGroupMailAlias();
		if(groupList != null && !groupList.isEmpty() ){
			crit = new Criteria(Column.getColumn("Queue_Email","EMAIL"), emailid, 2, false);
			Row row =  groupList.getRow("Queue_Email", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is configured as Group email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		return systemId;
    }
    
	/**
	 * Returns a comma-joined list: the stored EMAIL_CC value first, then recipient addresses that
	 * are not system addresses. It may be null when EMAIL_CC is null and no recipient is added. On
	 * an exception it returns whatever was gathered so far.
	 */
	public String getEmailCC(DataObject woDO) {
        String emailcc_ids="";

        try {
            if(woDO.containsTable("WorkOrderStates")){
                 emailcc_ids = (String)woDO.getFirstValue("WorkOrderStates","EMAIL_CC");
            }
             if(includeCC == null){
                 includeCC = isCCListEnabled();
             }
             if(woDO.containsTable("WorkOrder") && includeCC){
                    Long woId = (Long) woDO.getFirstValue("WorkOrder","WORKORDERID");
                    DataObject dobj = getCCList(woId);

                    if(!dobj.isEmpty()){
                        for(Iterator iter= dobj.getRows("WorkOrder_Recipients"); iter.hasNext();) {
                            Row row1= (Row)iter.next();
                            String cc = (String)row1.get("RECIPIENT_EMAIL");
                            // System mailbox addresses are skipped so the desk does not send
                            // notifications to its own addresses.
                            boolean systemId = checkIfSystemMailId(cc);
                            if(systemId) {
                                logger.log(Level.FINE,"Email id : {0} is system email id.  Hence not including in CC notification",cc);

                                continue;
                            }
                            if(emailcc_ids != null && !"".equals(emailcc_ids)) {
                                 emailcc_ids = emailcc_ids+ ","+cc;
                            }
                            else {
                                emailcc_ids = cc;
                            }
                        }
                    }
             }
      
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception while geting the EMailCC ids from the Dataobject for workorder id ",ex);
        }
        return emailcc_ids;
    }

	// Tells whether the given notification is enabled for the given mode (E-Mail / SMS).
	private boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
		logger.log(Level.FINE, "in checkNotifyEnabled >>> notify=" + notify + "  mode=" + mode);
		DataObject defaultConfigDO = (DataObject) CacheUtil.getFromCache("DEFAULT_CONFIG");
		if (defaultConfigDO == null) {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList();
			tableNames.add("DefaultConfigValue");
			// The table name is registered with the entry so the cache is tied to
			// DefaultConfigValue.
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO, tableNames);
		}
		// Only the first DefaultConfigValue row is read.
		Row defaultConfigRow = defaultConfigDO.getRow("DefaultConfigValue");
		boolean value = false;
		try {
			if (notify.equals("RequestCloseTechNotify")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
				}
			} else if (notify.equals("RequestResolved")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
				}
			} else if (notify.equals("RequestReOpened")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
				}
			} else if (notify.equals("RequesterInfo")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONCLOSE");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSREQONCLOSE");
				}
			} else if (notify.equals("RequesterAck")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONCREATE");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSREQONCREATE");
				}
			} else if (notify.equals("RequesterAck_Thread")) {
				Criteria criteria = null;
				if (mode.equals("E-Mail")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", 0);
				} else if (mode.equals("SMS")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_SMS", 0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
				String strValue = null;
				if (row1 != null) {
					strValue = (String) row1.get("PARAMVALUE");
				}
				// Only the exact string "true" enables this; a missing row or any other value
				// gives false.
				if (strValue != null && strValue.equals("true")) {
					value = true;
				} else {
					value = false;
				}
			} else if (notify.equals("RequesterUpdate")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILREQONUPDATE");
				} else if (mode.equals("SMS")) {
					value = false;
				}
			} else if (notify.equals("Technician")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILTECHONASSIGN");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSTECHONASSIGN");
				}
			} else if (notify.equals("Technician_Thread")) {
				Criteria criteria = null;
				if (mode.equals("E-Mail")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", 0);
				} else if (mode.equals("SMS")) {
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_SMS", 0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
				String strValue = null;
				if (row1 != null) {
					strValue = (String) row1.get("PARAMVALUE");
				}
				if (strValue != null && strValue.equals("true")) {
					value = true;
				} else {
					value = false;
				}
			} else if (notify.equals("TechIntimation")) {
				if (mode.equals("E-Mail")) {
					value = (Boolean) defaultConfigRow.get("EMAILADMINFORNEWREQ");
				} else if (mode.equals("SMS")) {
					value = (Boolean) defaultConfigRow.get("SMSADMINFORNEWREQ");
				}
			} else if (notify.equals("EmailCCUsers_NewRequest")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
				}
			} else if (notify.equals("EmailCCUsers_ReqResolved")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
				}
			} else if (notify.equals("EmailCCUsers_ReqClosed")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
				}
			} else if (notify.equals("RequestAssignReqrNotify")) {
				if (mode.equals("E-Mail")) {
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
				} else if (mode.equals("SMS")) {
					value = false;
				}
			} else if (notify.equals("Notify_Req_On_Tech_Thread") && mode.equals("E-Mail")) {
				value = NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
			logger.log(Level.SEVERE, msg, e);
		}
		return value;
	}

	public TreeMap getWONotes(Long woID, boolean getAll) throws Exception {

		// Entries are ordered by CompareImpl on the NOTESID keys, so the query's NOTESDATE sort
		// does not set the map order.
		TreeMap treeMap = new TreeMap(new CompareImpl());

		SelectQueryImpl sq =
			new SelectQueryImpl(Table.getTable("Notes"));

		Criteria criteria =
			new Criteria(
				Column.getColumn("Notes", "WORKORDERID"),
				woID,
				0);

		// Without getAll, only notes with ISPUBLIC true are returned.
		if (!getAll) {
			Criteria publicCriteria =
				new Criteria(
					Column.getColumn("Notes", "ISPUBLIC"),
					Boolean.TRUE,
					0);

			criteria = criteria.and(publicCriteria);
		}

		sq.setCriteria(criteria);

		SortColumn sc =
			new SortColumn(
				Column.getColumn("Notes", "NOTESDATE"),
				false);

		sq.addSelectColumn(
			Column.getColumn("Notes", "USERID"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESID"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESDATE"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "NOTESTEXT"));

		sq.addSelectColumn(
			Column.getColumn("Notes", "ISPUBLIC"));

		sq.addSortColumn(sc);

		DataObject noteDO =
			DataAccessUtil.getInstance().get(sq);

		Iterator it = noteDO.getRows("Notes");

		while (it.hasNext()) {

			Row row = (Row) it.next();

			logger.log(Level.FINE, " row " + row);

			Properties prop = new Properties();

			Long userID = (Long) row.get("USERID");
			Long time = (Long) row.get("NOTESDATE");
			String notesText = (String) row.get("NOTESTEXT");

			String isPublic = (row.get("ISPUBLIC")).toString();

			String userName =
				sdUtil.getUserName(
					userID);

			prop.put("NOTESUSERID", userID.toString());
			prop.put("USERNAME", userName);
			// Stored as the raw millisecond value in string form.
			prop.put("NOTESDATE", time.longValue() + "");
			// Newlines become <br> so the text can be shown as HTML.
			prop.put("NOTESTEXT",strUtil.replaceSomeString(notesText,"\n" , "<br>"));
			prop.put("ISPUBLIC", isPublic);

			treeMap.put(row.get("NOTESID"), prop);
		}

		logger.log(Level.FINE, " treeMap " + treeMap);

		return treeMap;
	}

	/**
	 * month is 1-based (1 = January) and is shifted to 0-based for the calendar calls.
	 */
	public boolean checkForWorkingDay(
				int year,
				int month,
				int day,
				Long siteId)
			throws Exception {

			String monthStr = null;

			switch (month) {
				case 1 : monthStr = "Jan";
					 break;

				case 2 : monthStr = "Feb";
					 break;

				case 3 : monthStr = "Mar";
					 break;

				case 4 : monthStr = "Apr";
					 break;

				case 5 : monthStr = "May";
					 break;

				case 6 : monthStr = "Jun";
					 break;

				case 7 : monthStr = "Jul";
					 break;

				case 8 : monthStr = "Aug";
					 break;

				case 9 : monthStr = "Sep";
					 break;

				case 10 : monthStr = "Oct";
					 break;

				case 11 : monthStr = "Nov";
					 break;

				case 12 : monthStr = "Dec";
					 break;
			
			}

			String nextDay = null;

			// Zero-pads the day for the log text; day 5, month 3, year 2000 gives "05 Mar 2000".
			if(day < 10){
				nextDay = "0"+day+" "+monthStr+" "+year;
			}
			else{
				 nextDay = day+" "+monthStr+" "+year;
			}

		GregorianCalendar gCalender =
			new GregorianCalendar(
				year,
				month - 1,
				day);

		long inLong = gCalender.getTimeInMillis();
		// Matches HOLIDAYDATE against midnight of the date in the default time zone.
		Criteria c3 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"),new java.sql.Date(inLong),0);
		DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteId);
		String desc = (String)holidayDO.getValue("HolidayDefinition","DESCRIPTION" ,c3);
		
		String dayOfWeek = null;

		Calendar c = Calendar.getInstance(Locale.US);

		c.set(
			year,
			month - 1,
			day);

		int dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK);

		// Calendar numbers weekdays from 1 = Sunday to 7 = Saturday.
		switch (dayOfWeekInt) {

			case 1 :
				dayOfWeek = "SUNDAY";
				break;

			case 2 :
				dayOfWeek = "MONDAY";
				break;

			case 3 :
				dayOfWeek = "TUESDAY";
				break;

			case 4 :
				dayOfWeek = "WEDNESDAY";
				break;

			case 5 :
				dayOfWeek = "THURSDAY";
				break;

			case 6 :
				dayOfWeek = "FRIDAY";
				break;

			case 7 :
				dayOfWeek = "SATURDAY";
				break;
		}
		
		
		Hashtable daysOfOperation = getDaysOfOperation(siteId);
		// An empty days-of-operation table makes every date a working day, and this return comes
		// before the holiday check, so holidays are not excluded then.
		if(daysOfOperation.size()<=0) {
			return true;
		}

		logger.log(
			Level.FINE,
			" nextDay "
				+ nextDay
				+ " dayOfWeekInt "
				+ dayOfWeekInt
				+ " dayOfWeek "
				+ dayOfWeek
				+ " daysOfOperation "
				+ daysOfOperation);
		boolean temp=false;
		// A weekday with no entry counts as non-working.
		if(daysOfOperation.get(dayOfWeek)!=null) {
		   temp =(Boolean)daysOfOperation.get(dayOfWeek);
		}

		logger.log(
        	Level.FINE,
        	 "Holiday desc: "+desc+"\n working day: "+temp);
        
		// A date is working only when it has no holiday description and its weekday is flagged as
		// working.
		if (desc == null && temp) {
			return true;
		}

		return false;
	}

	    /**
	     * Pads to two characters: "" gives "00", "7" gives "07", and longer strings are returned
	     * unchanged.
	     */
	    private String checkForSize(String str) {
		    if (str.length() == 0) {
			    str = "00";
		    } else if (str.length() == 1) {
			    str = "0" + str;
		    }
		    return str;
	    }

		/**
		 * The request is not read; the user comes from HdServiceDeskUtil.
		 */
		public DataObject addWOHistory(HttpServletRequest request,Long woID, String operation)  throws Exception {
			Long userID = HdServiceDeskUtil.getInstance().getUserId();
			return addWOHistory(userID,woID,operation);
		}
					
	    public DataObject addWOHistory(Long loggedUserID,Long woID, String operation)  throws Exception {
			return addWOHistory(loggedUserID, woID,operation,null);
		}

		/**
		 * The row is persisted immediately with the current time; a null desc leaves DESCRIPTION
		 * unset.
		 */
		public DataObject addWOHistory(Long loggedUserID,Long woID, String operation,String desc)  throws Exception {
			Long createdTime = new Long(System.currentTimeMillis());
			Long userID=loggedUserID;
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",woID);
			historyRow.set("OPERATIONOWNERID",userID);
			historyRow.set("OPERATION",operation);
			historyRow.set("OPERATIONTIME",createdTime);
			if(desc != null){
				historyRow.set("DESCRIPTION",desc);
			}
			historyDO.addRow(historyRow);
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
			return addedHistory;
	    }

	public DataObject addWOHistoryWithDiff(HttpServletRequest request,DataObject toBeUpdatedDO,Long requestID,String operation)  throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistoryWithDiff(userID,toBeUpdatedDO,requestID,operation);
	}
	

	/**
	 * Builds the history row and its diff rows but does not persist them; the caller must add the
	 * returned DataObject.
	 */
	public DataObject addWOHistoryWithDiff(Long userID,DataObject toBeUpdatedDO,Long requestID,String operation)  throws Exception {
		Long createdTime = new Long(System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",requestID);
		historyRow.set("OPERATIONOWNERID",userID);
		historyRow.set("OPERATIONTIME",createdTime);
		historyRow.set("OPERATION",operation);
		historyDO.addRow(historyRow);
		getUpdatedData(toBeUpdatedDO,historyDO);
		// This must follow getUpdatedData, because the WorkOrderHistoryDiff rows it adds only
		// exist after that call and need the history row's HISTORYID.
		historyDO.set("WorkOrderHistoryDiff","HISTORYID", historyRow.get("HISTORYID"));
		logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
		return historyDO;
	}

	    /**
	     * Persists one diff row for an existing history ID at once.
	     */
	    public DataObject addWOHistoryDiff(Long historyID,String columnName,String currentValue)  throws Exception {
			
			DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyDiffRow = new Row("WorkOrderHistoryDiff");
			historyDiffRow.set("HISTORYID",historyID);
			historyDiffRow.set("COLUMNNAME",columnName);
			historyDiffRow.set("CURRENT_VALUE",currentValue);
			historyDiffDO.addRow(historyDiffRow);
			DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
			return addedHistory;
	    }

	    public void addWOHistoryAndDiffForAttachment(Long userID,Long workorderID,String operation,String attachmentName) throws Exception{
	    	// With no previous name, an empty string is recorded as the old value.
	    	addWOHistoryAndDiffForAttachment(userID,workorderID,operation,"",attachmentName);
	    }	    

	    public void addWOHistoryAndDiffForAttachment(Long userID,Long workorderID,String operation,String prevName,String attachmentName) throws Exception{
		Long createdTime = new Long(System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = createHistoryRow(workorderID,userID,operation);
		historyDO.addRow(historyRow);
		// The history row and its diff row are added in one call so the diff can refer to the new
		// HISTORYID.
		historyDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"ATTACHMENT",prevName,attachmentName));
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
	    }
	
	/**
	 * Returns true only when day is exactly one past the end of the month, e.g. April 31, February
	 * 29 in a non-leap year or February 30 in a leap year; every other input, including days
	 * further out, gives false.
	 */
	public static boolean checkDay (int day, int month, int year) {

	    GregorianCalendar grC= new GregorianCalendar(day,(month-1),year);

	    if( (month==1) && (day ==32) ) {
			return true;
	    }
		    
	    // isLeapYear depends only on the year argument, not on the calendar's own date.
	    if( (month==2) && (day ==29) && !grC.isLeapYear(year) ) {
			return true;
	    }
	    
	    if( (month==2) && (day ==30) && grC.isLeapYear(year) ) {
			return true;
	    }

	    if( (month==3) && (day ==32) ) {
			return true;
	    }

	    if( (month==4) && (day ==31) ) {
			return true;
	    }

	    if( (month==5) && (day ==32)) {
			return true;
	    }

	    if( (month==6) && (day ==31) )  { 
			return true;
	    }

	    if( (month==7) && (day ==32) ) {   
			return true;
	    }

	    if( (month==8) && (day ==32) ) {   
			return true;
	    }

	    if( (month==9) && (day ==31) )     {
			return true;
	    }

	    if( (month==10) && (day ==32) )    {
			return true;
	    }

	    if( (month==11) && (day ==31) )    {
			return true;
	    }

	    if( (month==12) && (day ==32) )    {
			return true;
	    }
	    
		return false;
    	
	}
	

	public  void sendUserSurvey(Long woID, Long userID,HttpServletRequest request)
	{
		// Passes the request's scheme, such as "http" or "https", as the protocol.
		sendUserSurvey( woID, userID,request.getScheme() );
	}
	
	public  void sendUserSurvey(Long woID, Long userID,String protocol)
	{
		sendUserSurvey( woID, userID,protocol,false );
	}

	/**
	 * This method will send the survey mail if survey functionality is enabled.
	 * This checks if the Survey has to be sent and if yes then sends the mail
	 * to the requester/user.
	 *
	 * @param woID,
	 *            Long, workorder ID
	 * @param the
	 *            userID Long, the requesterID for the workorder
	 */
	public void sendUserSurvey(Long woID, Long userID, String protocol,
			boolean isOBOUser) {

		try {

			DataObject scDO = DataAccessUtil.getInstance().get("SurveyConfigValue", (Criteria) null);

			if (!scDO.isEmpty() && scDO.containsTable("SurveyConfigValue")) {

				boolean isSurveyEnabled = (Boolean) scDO.getFirstValue(
						"SurveyConfigValue", "ISSURVEYENABLED");

				logger.log(Level.FINE, " isSurveyEnabled : {0} ",
						new Boolean(isSurveyEnabled));

				if (isSurveyEnabled) {

					String surveyMode = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SURVEYMODE");
					Long freq = (Long) scDO.getFirstValue("SurveyConfigValue",
							"FREQUENCY");

					String message = (String) scDO.getFirstValue(
							"SurveyConfigValue", "MESSAGE");
					String sender = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SENDER");

					String sucMessage = (String) scDO.getFirstValue(
							"SurveyConfigValue", "SUCCESSMESSAGE");
					String thankMessage = (String) scDO.getFirstValue(
							"SurveyConfigValue", "THANKYOUMESSAGE");

					String surveyDescription = (String) scDO.getFirstValue(
							"SurveyConfigValue", "DESCRIPTION");

					logger.log(Level.FINE, " sucMessage : " + sucMessage
							+ "\n freq :  " + freq + "\n message :  "
							+ message + "\n sender :  " + sender
							+ "\n sucMessage :  " + sucMessage
							+ "\n thankMessage :  " + thankMessage
							+ "\n surveyDescription : " + surveyDescription);

					// freq is unboxed into a primitive long parameter, so a null FREQUENCY throws
					// here and lands in the outer catch, and no mail is sent.
					boolean check = checkModeAndFrequency(surveyMode, freq,
							userID);

					logger.log(Level.FINE, " checkModeAndFrequency : " + check);

					boolean checkSurvey = checkSurveyCreated(woID);

					logger.log(Level.FINE, " checkSurveyCreated : " + checkSurvey);

					// The survey goes out only when the mode and frequency check passes. On-behalf
					// users still get the mail when a survey already exists, and then the existing
					// survey id is reused instead of creating a second row.
					if (check && (!checkSurvey || isOBOUser)) {

						Long surveyID = null;
						if((isOBOUser) && (checkSurvey)) {// if survey already created dont create one
							surveyID = getSurveyIDFromWO(woID);
						} else {
							surveyID = createSurveyForRequest(woID);
						}

						String toAddress = sdUtil.getUserEMailID(userID);

						// removing new line chars if any from the title since
						// would cause the mail to be invalid
						String title = message;
						title = title.replaceAll("\n", "");
						title = title.replaceAll("\r", "");

						String url = protocol
								+ "://"
								+ sdUtil.getSDWebUrl()
										+ "/sd/SurveyDetails.sd?surveyMode=newSurvey&surveyID="
										+ surveyID.toString() + "&userID="
										+ userID;

						url = "<a href=\"" + url + "\">" + url + "</a>";

						logger.log(Level.FINE, " url : {0} ", url);

						String fullName = sdUtil.getUserName(userID);

						// beginning of code to parse data
						String tokenizerString = "$";

						// Only "$" splits the text, and the delimiters come back as tokens. After
						// a "$", a word starting with RequesterName becomes the user's full name
						// in both buffers. A word starting with SurveyLink becomes the link in sb,
						// the mailed body, but stays as the literal "$SurveyLink" in sb1, the
						// stored notification text. Example: "Dear $RequesterName, see
						// $SurveyLink." with name "Ann" mails "Dear Ann, see <a ...>...</a>." and
						// stores "Dear Ann, see $SurveyLink.".
						StringTokenizer st = new StringTokenizer(
								surveyDescription, tokenizerString, true);
						StringBuffer sb = new StringBuffer();
						StringBuffer sb1 = new StringBuffer();
						boolean isPreviousToken = false;
						while (st.hasMoreTokens()) {
							String str = st.nextToken();
							if (!str.equals(tokenizerString)) {
								if (isPreviousToken) {
									String temp = null;
									if (str.startsWith("RequesterName")) {
										temp = fullName;
										sb.append(temp);
										sb1.append(temp);
										int i = 13;
										appendIfNeeded(str, i, sb);
										appendIfNeeded(str, i, sb1); //13 is the length of the token RequesterName
									} else if (str.startsWith("SurveyLink")) {
										temp = url;//10 is the  length of the token SurveyLink
										sb.append(temp);
										sb1.append("$SurveyLink");
										int i = 10;
										appendIfNeeded(str, i, sb);
										appendIfNeeded(str, i, sb1);//appending the remaining(other than $SurveyLink) characters to the string buffer
									} else {
										sb.append(str);
										sb1.append(str);
									}
									isPreviousToken = false;
								} else {
									sb.append(str);
									sb1.append(str);
								}
							} else {
								if (isPreviousToken) {
									sb.append(tokenizerString);
									sb1.append(tokenizerString);
								}
								// A "$" that ends the description is written out literally, and
								// the loop ends.
								if (!st.hasMoreTokens()) {
									sb.append(str);
									sb1.append(str);
									break;
								}
								isPreviousToken = true;
							}
						}
						surveyDescription = sb.toString();
						String surveydesc = sb1.toString();
						// end of code to parse data

						logger.log(Level.FINE,
								"SurveyDescription parsed string : {0} ",
								surveyDescription);


						String messageID = NotificationFactory.getInstance()
								.sendMailNotification(toAddress,
										title, surveyDescription, null);

						// A null message id means the mail was not accepted. The SURVEYSTATUS
						// update and notification records are written only when it was.
						if (messageID != null) {

							getInstance().updateWorkOrder_MappedFields(
									"SURVEYSTATUS",
									1,
									woID.longValue());

							// The stored notification keeps the "$SurveyLink" placeholder text
							// (surveydesc), not the expanded link.
							Long notificationID = NotificationFactory.getInstance()
							.populateNotificationTable(userID, null, title,
									surveydesc, "REQREPLY", messageID,
									toAddress, null, null,null,"Request");

							sdUtil.populateNotifyWO(notificationID, woID,
									"REQREPLY", false);

						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to check whether survey enabled and while trying to send survey for the request : {0} ", woID.toString());
		}
	}

	/**
	 * Re-appends whatever follows the keyword inside the same token, such as the comma in
	 * "RequesterName,". Because the match is a prefix match, "RequesterNameX" also matches, and
	 * its "X" is kept.
	 */
	private void appendIfNeeded(String str,int i,StringBuffer sb)
	{
		if (str.length() > i) {
			str = str.substring(i);
			sb.append(str);
		}
	}

	/**
	 *
	 * @param surveyMode
	 * @param freq
	 * @param reqID,
	 *            Long, the requesterID for the workorder
	 * @return true if the survey has to be sent for the given mode and frequency
	 */

	private boolean checkModeAndFrequency(String surveyMode, long freq,
			Long reqID) throws Exception {


		logger.log(Level.FINE, " checkModeAndFrequency  surveyMode :  "
				+ surveyMode + " freq :  " + freq + " reqID :  "
				+ reqID);

		if (surveyMode.equals("EVERYREQ")) {

			return true;

		} else if (surveyMode.equals("EVERYNOREQ")) {

			Criteria criteria = new Criteria(Column.getColumn(
					"StatusDefinition", "INTERNALNAME"), "Closed",
					0);
			SelectQueryImpl sqi = createSelectQueryForSurvey(criteria);
			CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil
					.getInstance().getTableModel(sqi);

			logger.log(Level.FINE, " model : {0} ", model);

			long size = -1;
			if (model != null) {
				size = model.getTotalRecordsCount();
			}

			logger.log(Level.FINE, " size : {0} ", Long.valueOf(size));

			// Sends on every freq-th closed request. Example: with freq 5, a count of 10 sends and
			// 12 does not. freq 0 never sends, and a null model (size -1) never sends.
			if ((size != -1) && (freq != 0) && (size % freq == 0)) {
				return true;
			} else {
				return false;
			}

		} else if (surveyMode.equals("EVERYUSERNOREQ")) {

			// Same rule as EVERYNOREQ, but only this requester's closed requests are counted.
			Criteria criteria = new Criteria(Column.getColumn(
					"WorkOrder", "REQUESTERID"), reqID,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"StatusDefinition", "INTERNALNAME"), "Closed",
					0));

			SelectQueryImpl sqi = createSelectQueryForSurvey(criteria);
			CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil
					.getInstance().getTableModel(sqi);

			logger.log(Level.FINE, " model : {0} ", model);

			long size = -1;
			if (model != null) {
				size = model.getTotalRecordsCount();
			}

			logger.log(Level.FINE, " size : {0} ", Long.valueOf(size));

			if ((size != -1) && (freq != 0) && (size % freq == 0)) {
				return true;
			} else {
				return false;
			}
		}

		// Any other mode value means no survey. A null mode throws at the first equals.
		return false;

	}

	/**
	 * Used to create the survey for a particular work order
	 *
	 * @param woID -
	 *            Long, workorder ID for which to create the survey
	 */
	public Long createSurveyForRequest(Long woID) {

		Long surID = null;

		try {
			DataObject surDO = DataAccessUtil.getInstance()
					.constructDataObject();

			Row surRow = new Row("SurveyPerRequest");
			surRow.set("WORKORDERID", woID);
			surDO.addRow(surRow);

			rUtil.add(surDO);

			// Reads the SURVEYID that the add filled into the same row. Returns null when the add
			// throws.
			surID = (Long) surRow.get("SURVEYID");

		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"Exception while trying to create a survey for the request : {0} ",
					woID.toString());
		}

		logger.log(Level.FINE, " surID :: {0} ", surID);
		return surID;

	}

	/**
	 * Used to verify whether the survey for a particular work order has already
	 * been created. Returns true if it has been created else returns false.
	 *
	 * @param woID -
	 *            Long, workorder ID to check
	 */
	public boolean checkSurveyCreated(Long woID) {

		try {
			// Besides answering the question, this writes an error log entry whenever a survey
			// exists, including on the on-behalf path that then reuses it.
			Long surID = (Long) dbUtils.getResultObject("SurveyPerRequest",
					new Criteria(Column.getColumn("SurveyPerRequest",
							"WORKORDERID"), woID, 0),
					"SURVEYID");

			if (surID == null) {
				return false;
			}

			sdUtil
			.populateErrorLog("Helpdesk","Survey for this request has already been created. Hence could not create survey for this request again.","");

			return true;

		} catch (Exception e) {

			e.printStackTrace();
			logger
			.log(Level.SEVERE,
			" Exception while trying check whether the surver for the request has already be created.");

		}
		return false;
	}

	/**
	 * This is the minimal SelectQueryImpl, generally used for survey related
	 * queries to be executed.
	 *
	 * @param criteria
	 * @return SelectQueryImpl
	 */

	private SelectQueryImpl createSelectQueryForSurvey(Criteria criteria) {

		SelectQueryImpl sqi = new SelectQueryImpl(Table
				.getTable("WorkOrderStates"));

		String[] joinCol11 = { "STATUSID" };
		String[] joinCol12 = { "STATUSID" };
		Join join1 = new Join("WorkOrderStates", "StatusDefinition", joinCol11,
				joinCol12, 1);
		sqi.addJoin(join1);

		String[] joinCol21 = { "WORKORDERID" };
		String[] joinCol22 = { "WORKORDERID" };
		Join join2 = new Join("WorkOrderStates", "WorkOrder", joinCol21,
				joinCol22, 2);
		sqi.addJoin(join2);

		String[] joinCol31 = { "WORKORDERID" };
		String[] joinCol32 = { "WORKORDERID" };
		Join join3 = new Join("WorkOrderStates", "WorkOrder_Threaded", joinCol31,
		joinCol32, 2);
		sqi.addJoin(join3);

		/*
		 * Only keep the rows whose thread workorder id is the workorder id
		 * itself.
		 */

		Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded",
				"THD_WOID"), Column.getColumn("WorkOrder_Threaded",
				"WORKORDERID"), 0);

		if (criteria != null) {
			criteria = criteria.and(crit);
		} else {
			criteria = crit;
		}

		sqi.setCriteria(criteria);

		sqi.addSelectColumn(Column
				.getColumn("WorkOrderStates", "*"));

		return sqi;
	}

	/**
	 * Same as the three-argument form, with the holiday check off except in 24x7 mode.
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId) throws Exception {
		return checkOperationalTime(givenTime, siteId, false);
	}
	/**
	 * This method is used to check whether the give time is within the
	 * operational hours or not
	 *
	 * @param givenTime,
	 *            long , GMT time to be checked for
	 * @param returns
	 *            the result Boolean as true id the given time is within
	 *            operational hours , otherwise false
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
		// These static fields are overwritten on every call, so they hold the hours of the most
		// recently checked site.
		Calendar cl = Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(givenTime);

		int year = cl.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get the calendar month used in the date
		// strings.
		int month = cl.get(Calendar.MONTH) + 1;
		int day = cl.get(Calendar.DATE);
		HashMap operHours = new HashMap();
		if (siteId != null && !"null".equals(siteId)) {
			operHours = OperHoursDefAction.getOperData(siteId);
		} else {
			operHours = OperHoursDefAction.getOperData(ServiceDeskUtil
					.getInstance().getDefaultSiteId());
		}
		// A site without STARTTIME is treated as 24x7. When STARTTIME is present, ENDTIME must be
		// present too, or the split below throws.
		if (operHours.get("STARTTIME") != null) {

			String[] operStartTime = ((String) operHours.get("STARTTIME"))
					.split(":");
			// Example: "09:30:00" splits into hours 9 and minutes 30; the seconds part is ignored.
			startTimeHrs = new Long(operStartTime[0]);
			startTimeMins = new Long(operStartTime[1]);

			String[] operEndTime = ((String) operHours.get("ENDTIME"))
					.split(":");
			endTimeHrs = new Long(operEndTime[0]);
			endTimeMins = new Long(operEndTime[1]);

			String operStart = ((String) operHours.get("STARTTIME"));
			String operEnd = ((String) operHours.get("ENDTIME"));
			// Only the exact pair "00:00:00" and "23:59:00" counts as 24x7. Any other window is
			// checked against the clock.
			if ((operStart.equals("00:00:00") && (operEnd.equals("23:59:00")))) {
				is24X7 = true;
			} else {
				is24X7 = false;
			}

		} else {
			is24X7 = true;
		}

		if (!is24X7) {
			// The window is built on the same calendar day as givenTime, so it assumes start and
			// end fall on one day.
			String dayStart = year + "-"
					+ checkForSize(new Integer(month).toString()) + "-"
					+ checkForSize(new Integer(day).toString()) + " "
					+ checkForSize(startTimeHrs.toString()) + ":"
					+ checkForSize(startTimeMins.toString()) + ":"
					+ "00";
			String dayEnd = year + "-"
					+ checkForSize(new Integer(month).toString()) + "-"
					+ checkForSize(new Integer(day).toString()) + " "
					+ checkForSize(endTimeHrs.toString()) + ":"
					+ checkForSize(endTimeMins.toString()) + ":"
					+ "00";

			long dayStartTime = DateTime.dateInLong(dayStart,
					"yyyy-MM-dd HH:mm:ss");
			long dayClosureTime = DateTime.dateInLong(dayEnd,
					"yyyy-MM-dd HH:mm:ss");

			// Both bounds are inclusive: a time equal to the start or end is within operational
			// hours.
			if ((dayStartTime > givenTime) || (givenTime > dayClosureTime)) {
				return false;
			}
			else {
                            // Outside 24x7, the working-day check runs only when checkForHoliday
                            // is set. In 24x7 mode, the else branch below always runs it.
                            if (checkForHoliday)
                            {
                                return checkForWorkingDay(year, month, day, siteId);
                            }
                            else
				return true;
                            }
		}
                else
                    return checkForWorkingDay(year, month, day, siteId);
	}

	/*
	 * given day,month,year , return true if that day is previous day, false
	 * otherwise
	 */
	public static boolean check4PreviousDay(int day, int month, int year) {

		GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

		if ((month == 1) && (day == 1)) {
			return true;
		}
		if ((month == 2) && (day == 1)) {
			return true;
		}
		if ((month == 2) && (day == 28) && !grC.isLeapYear(year)) {
			return true;
		}
		if ((month == 2) && (day == 29) && grC.isLeapYear(year)) {
			return true;
		}
		if ((month == 4) && (day == 30)) {
			return true;
		}
		if ((month == 5) && (day == 31)) {
			return true;
		}
		if ((month == 6) && (day == 30)) {
			return true;
		}
		if ((month == 7) && (day == 31)) {
			return true;
		}
		if ((month == 8) && (day == 31)) {
			return true;
		}
		if ((month == 9) && (day == 30)) {
			return true;
		}
		if ((month == 10) && (day == 31)) {
			return true;
		}
		if ((month == 11) && (day == 30)) {
			return true;
		}
		if ((month == 12) && (day == 31)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the display string for the given 'time'. The given time is a long
	 * value representing DateInMillis. The display string will be in the format
	 * <No.of hours>hrs <No. of minutes>min.
	 *
	 * @param time
	 *            Contains the long value representing DateInMillis.
	 * @return Returns the display string covertion of given time.
	 */
	public static String getDisplayTime(long time) {
		logger.log(Level.FINE, " getDisplayTime : time {0} ", Long
				.valueOf(time));

		long millifactor = 1000;
		long minfactor = 60;

		// Seconds are truncated, not rounded. Example: 5,430,000 ms is 5430 s, which is 90 min,
		// giving "1hrs 30min".
		long sec = time / millifactor;
		long min = sec / minfactor;
		logger.log(Level.FINE, " time : " + time + " sec : " + sec
				+ "  min : " + min);

		long hrTime = 0;
		// Equivalent to hours = min / 60 and min = min % 60. A negative time skips the loop and
		// yields a negative minute count.
		while (min >= 60) {
			logger.log(Level.FINE, " inside min");
			hrTime += 1;
			min -= 60;
			logger.log(Level.FINE, " hrTime :  " + hrTime + " min : "
					+ min);
		}

		String timeStr = hrTime + "hrs " + min + "min";
		logger.log(Level.FINE, " getDisplayTime : {0} ", timeStr);
		return timeStr;
	}

	/**
	 * Returns the time that has been spent for resolving a particular request.
	 *
	 * @param createdTime
	 *            Contains the long value representing DateInMillis during
	 *            request created.
	 * @param completedTime
	 *            Contains the long value representing DateInMillis during
	 *            request completed.
	 * @param woID
	 *            Contains the Workorder Id of the request.
	 * @return Returns the time spent on the request.
	 *
	 * @throws Exception
	 *             Exception.
	 */
	private long getTimeSpentOnReq(long createdTime, long completedTime,
			Long woID, Long siteId, Long slaID) throws Exception {

		return WorkOrderTimerUtil.getInstance()
				.getTimeSpentOnReq(createdTime, completedTime, woID,siteId, slaID);
	}


	/**
	 * Check for 24X7 work hour
	 *
	 * @param slaId
	 *            Contains the SLAID for which the shift information needs to be
	 *            retrieved.
	 */
	public boolean is24X7WorkHour(Long slaId, Long siteId) {

		// Falls back to the default site's hours when no site is given. Any failure reports not
		// 24x7.
		try {
			HashMap operHours = new HashMap();
			if (siteId != null && !"null".equals(siteId)) {
				operHours = OperHoursDefAction.getOperData(siteId);
			} else {
				operHours = OperHoursDefAction.getOperData(ServiceDeskUtil
						.getInstance().getDefaultSiteId());
			}
			return is24X7WorkHour(slaId, operHours);
		} catch(Exception e) {
			logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
			return false;
		}

	}

	public boolean is24X7WorkHour(Long slaId, HashMap operHours) {
		boolean result = false;

		try {
			DataObject slaDefDO = getSLAInformation(slaId);
			if (slaDefDO != null) {
				// When an SLA is found, its OVERRIDEOH flag alone decides. The site's operational
				// hours are consulted only when there is no SLA.
				Row slaDefRow = slaDefDO.getFirstRow("SLADefinition");
				result = (Boolean) slaDefRow.get("OVERRIDEOH");

			} else {

				String operStart = (String) operHours.get("STARTTIME");
				String operEnd = (String) operHours.get("ENDTIME");
				if ((operStart.equals("00:00:00") && (operEnd.equals("23:59:00")))) {
					result = true;
				} else {
					result = false;
				}

			}
		} catch(Exception e) {
			logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
			result = false;
		}

		return result;
	}

	public Hashtable getTechAndReqNames() throws Exception {
		List tableNames = new ArrayList();

		tableNames.add("AaaUser");

		// The cached map is tied to the AaaUser table, so it is rebuilt on the next call after
		// that table's cache entry is dropped.
		Hashtable hash = (Hashtable) CacheManager.getCacheRepository()
		.getFromCache("TECH_REQ_NAMES", tableNames, true);

		if (hash == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql
			.addJoin(new Join("AaaUser", "SDUser",
					new String[] { "USER_ID" },
					new String[] { "USERID" }, 2));
			// Only users whose SDUser status is ACTIVE are included.
			sql.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"),
					"ACTIVE", 0));
			DataObject dataObject = rUtil.getPersistenceRemote().get(sql);
			Iterator iter = dataObject.getRows("AaaUser");
			hash = new Hashtable();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				// Maps USER_ID to FIRST_NAME. Hashtable rejects null values, so a user without a
				// first name makes this put throw.
				hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES",
					hash, tableNames);
		}
		logger.log(Level.FINE, " getTechAndReqNames : " + hash);

		return hash;
	}

	public void getUpdatedData(DataObject input, DataObject output)
	throws Exception {
		getUpdatedData(input, output, null);
	}

    /**
     * Adds a WorkOrderHistoryDiff row to the output for every changed column of the input operations.
     *
     * 1) if a delete of WorkOrder_Queue has happened, the queueID is added so that it can 
     *       be inserted into the WorkOrderHistoryDiff table
     * 2) the CREATEDTIME column of WorkOrder_Queue is ignored
     * 3) ignore the modification in column "WORKORDERID" to ensure two rows in diff table won't be there
     */
    public void getUpdatedData(DataObject input, DataObject output, Long qID) throws Exception
    {
        logger.log(Level.FINE, "Input DO : {0}", input);

// get all the actions from the Input DO
        List actionList = input.getOperations();
        int length = actionList.size();
        boolean check = false;
        for (int i = 0; i < length; i++)
        {
            // This matches on the string form of each ActionInfo. check is true only if some
            // operation is a delete keyed on WorkOrder_Queue_PK; with no operations it stays
            // false.
            String listvalue = actionList.get(i).toString();
            check = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
            if (check)
            {
                break;
            }
        }
        if (check)
        {
            // A known queue ID is used directly. Without one, the previous queue is read back from
            // the history already recorded for the work order.
            if (qID != null)
            {
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", qID);
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            }
            else
            {
                // The output must already hold a WorkOrderHistory row with WORKORDERID set;
                // otherwise this line fails on null.
                Row row = output.getRow("WorkOrderHistory");
                Long woID = (Long) row.get("WORKORDERID");

                // Logic to query - Select max(WHD."HISTORYDIFFID") from "WorkOrderHistory" WH,"WorkOrderHistoryDiff" WHD WHERE WH."HISTORYID" = WHD."HISTORYID" and WH."WORKORDERID" = <WORKORDERID> and WHD."COLUMNNAME" = 'QUEUEID'
                SelectQueryImpl sql = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrderHistory"));
                Join joinn = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]
                        {
                    "HISTORYID"
                }, new String[]
                        {
                    "HISTORYID"
                }, 2);
                sql.addJoin(joinn);

                Column col1 = com.adventnet.ds.query.Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID");
                col1 = col1.maximum();
                // Name and alias are both set to HISTORYDIFFID so the generated select names the
                // MAX column HISTORYDIFFID under the WORKORDERHISTORYDIFF table alias.
                col1.setColumnName("HISTORYDIFFID");
                col1.setColumnAlias("HISTORYDIFFID");
                col1.setTableAlias("WORKORDERHISTORYDIFF");
                sql.addSelectColumn(col1);
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0)
                        .and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));

                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = DBUtilities.getInstance().getConnection("Update Workorder");
                Statement stmt = conn.createStatement();
                String query = "";
                String tmp = null;
                try
                {
                    query = relapi.getSelectSQL(sql);
                    ResultSet rs = stmt.executeQuery(query);
                    // A MAX select returns at most one row, so this loop keeps that single value.
                    // When no QUEUEID diff exists for the work order, or the query throws and is
                    // only printed below, tmp holds null or stays null.
                    while (rs.next())
                    {
                        tmp = rs.getString(1);
                    }
                    rs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    stmt.close();
                    DBUtilities.getInstance().closeConnection(conn);
                }

                //Logic to query - select "CURRENT_VALUE" from "WorkOrderHistoryDiff" where "HISTORYDIFFID" = <HISTORYDIFFID>
                String currentV = (String) DBUtilities.getInstance().getResultObject(
                        "WorkOrderHistoryDiff",
                        new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0),
                        "CURRENT_VALUE");

                // PREV_VALUE is the CURRENT_VALUE of the newest earlier QUEUEID diff for this work
                // order, and CURRENT_VALUE null records that the queue was removed.
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", currentV);
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            }
        }

        // The second pass covers every operation, including the WorkOrder_Queue delete handled
        // above. Operations with no changed columns add nothing.
        for (int i = 0; i < length; i++)
        {
            ActionInfo ai = (ActionInfo) actionList.get(i);
            Row modifiedRow = ai.getValue();

//Get the index of the changed columns
            List changedIndices = modifiedRow.getChangedColumnIndices();

//Get the list of columns in the updated Row                    
            List columnList = modifiedRow.getColumns();

//Check whether changed indices are null                    
            if (changedIndices != null)
            {
                int length1 = changedIndices.size();
                for (int j = 0; j < length1; j++)
                {
                    Integer changedColumn = (Integer) changedIndices.get(j);
                    Object currentValue = modifiedRow.get(changedColumn.intValue());
                    Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());

                    Row updatedRow = new Row("WorkOrderHistoryDiff");

// get column name from modifiedRow using Indices
                    String colName = (String) columnList.get(changedColumn.intValue() - 1);

                    // These columns never get a diff row. WORKORDERID is skipped in every table,
                    // and WorkOrderToCI changes are skipped entirely. CI changes are written as
                    // CIID diff rows by updateHistory4WOToCI.
                    if ((modifiedRow.getTableName().equals("WorkOrder") && colName.equals("DESCRIPTION"))
                            || (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("CREATEDTIME"))
                            || (colName.equals("WORKORDERID"))
                            || modifiedRow.getTableName().equals("WorkOrderToCI")
                            || (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("CIID")))
                    { //not Required to save Row
                    }
                    else
                    {
                        // Any column name containing "UDF" is replaced by its display alias from
                        // ColumnAliases. The alias is looked up for the row's original table name.
                        if (colName.indexOf("UDF") >= 0)
                        {
                            String tableName = modifiedRow.getOriginalTableName();
                            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
                            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0);
                            colName = (String) udfDO.getValue("ColumnAliases", "ALIASNAME", crit);
                        }

                        updatedRow.set("COLUMNNAME", colName);
                        // Values are stored as text through toString, and a null value stays null.
                        updatedRow.set("PREV_VALUE", (oldValue == null) ? null : oldValue.toString());
                        updatedRow.set("CURRENT_VALUE", (currentValue == null) ? null : currentValue.toString());

                        output.addRow(updatedRow);
                    }
                }
            }
        }

    }

    private void updateHistory4WOToCI(Long[] newCIs, Long[] oldCIs, Long woID,
            Long userID, DataObject historyDO) throws Exception{

        ArrayList<Long> newList = new ArrayList<Long>();
        ArrayList<Long> oldList = new ArrayList<Long>();

        if(newCIs != null)
        {
            for(Long nl : newCIs)
            {
                newList.add(nl);
            }
        }
        else
        {
            newCIs = new Long[0];
        }
        
        if(oldCIs != null)
        {
            for(Long ol : oldCIs)
            {
                oldList.add(ol);
            }
        }
        else
        {
            oldCIs = new Long[0];
        }        
         
        // Every history row written in one call shares this timestamp.
        Long timeStamp = new Long(System.currentTimeMillis());
        // When every CI is removed, only one CI_SET_TO_NULL history row is written, with no diff
        // row. When both arrays are empty or null, nothing is written.
        if(oldCIs.length > 0 && newCIs.length == 0)
        {
            Row history4None = new Row("WorkOrderHistory");
            history4None.set("WORKORDERID",woID);
            history4None.set("OPERATIONOWNERID",userID);
            history4None.set("OPERATIONTIME",timeStamp);
            history4None.set("OPERATION","CI_SET_TO_NULL");
            historyDO.addRow(history4None);
        }
        else
        {            
            String addedCIs = "";
            // Added CIs are those in the new list but not the old one. For example, old {1,2} and
            // new {2,3} give addedCIs "3" and deletedCIs "1". Duplicates repeat, so new {3,3}
            // against an empty old list gives "3,3".
            for(Long term : newList)
            {
                if(!oldList.contains(term))
                {
                    addedCIs += term.toString()+",";
                }
            }
        
            if(addedCIs.length() >0)
            {
                // This drops the trailing comma, so "5,7," becomes "5,7".
                addedCIs = addedCIs.substring(0, addedCIs.length() - 1);
            
                Row history4Add = new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID",woID);
                history4Add.set("OPERATIONOWNERID",userID);
                history4Add.set("OPERATIONTIME",timeStamp);
                history4Add.set("OPERATION","CI_ASSOCIATED");
                historyDO.addRow(history4Add);
            
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // The diff row takes HISTORYID from the history row after that row is added to
                // historyDO, which ties the CIID diff to its CI_ASSOCIATED entry.
                updatedRow.set("HISTORYID",history4Add.get("HISTORYID"));
                updatedRow.set("COLUMNNAME","CIID");
                updatedRow.set("CURRENT_VALUE",addedCIs);
                historyDO.addRow(updatedRow);
            }
        
            String deletedCIs = "";
            for(Long term : oldList)
            {
                if(!newList.contains(term))
                {
                    deletedCIs += term.toString()+",";
                }
            }
        
            if(deletedCIs.length() >0)
            {
                deletedCIs = deletedCIs.substring(0, deletedCIs.length() - 1);
            
                Row history4Del = new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID",woID);
                history4Del.set("OPERATIONOWNERID",userID);
                history4Del.set("OPERATIONTIME",timeStamp);
                history4Del.set("OPERATION","CI_DETACHED");
                historyDO.addRow(history4Del);
            
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID",history4Del.get("HISTORYID"));
                updatedRow.set("COLUMNNAME","CIID");
                updatedRow.set("CURRENT_VALUE",deletedCIs);
                historyDO.addRow(updatedRow);
            }
        }
    }

    /**
     * Hold or UnHold the request held in the given DataObject
     *
     * @param  woDO DataObject having WorkOrder details with WorkOrder Row and WorkOrderStates row.
     * @param operation String hold or unhold
     *
     * @return boolean status of the operation success or failure
     */
    public boolean requestHoldOperation(DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
    {
        // A null workID makes the overload use the first WorkOrder and WorkOrderStates rows in
        // woDO.
        boolean tt = requestHoldOperation(null, woDO, operation, request, stat);
        return tt;
    }

    /**
     * <p>This method is used to hold or unhold the request using the specified workOrder id and 
     * return the success of the operation. If workOrder is null then the workOrder details in 
     * the given dataobject <code>related row</code> will be considered.</p>
     *
     * @param  workID :- workOrder id
     * @param  woDO :- DataObject having WorkOrder details with WorkOrder Row and WorkOrderStates row.
     * @param operation :- String hold or unhold
     * @return boolean status of the operation success or failure
     */
    public boolean requestHoldOperation(Long workID, DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
    {
        logger.log(Level.FINE, " Start of requestHoldOperation Status=" + stat);
        Long woID = null;
        boolean result = false;

        boolean isStatusMand = false;
        try
        {
            // The literal "Status" is replaced by the ID of the "Open" status for unhold, or of
            // "Onhold" for anything else. Any other stat must be a numeric status ID, because it
            // is later parsed with new Long(stat).
            if ((stat != null) && stat.equals("Status"))
            {
                if ((operation != null) && operation.equals("unhold"))
                {
                    stat = sdUtil.getStatusID("Open").toString();
                }
                else
                {
                    stat = sdUtil.getStatusID("Onhold").toString();
                }
            }
            String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
            if ((statusChangeCommentMand != null) && "true".equals(statusChangeCommentMand))
            {
                isStatusMand = true;
            }

            // An empty woDO, or one without WorkOrder, leaves everything untouched and returns
            // false.
            if (!woDO.isEmpty() && woDO.containsTable("WorkOrder"))
            {
                Row woRow = null;
                Row wosRow = null;
                if (workID == null)
                {
                    woRow = woDO.getRow("WorkOrder");
                    wosRow = woDO.getRow("WorkOrderStates");
                }
                else
                {
                    Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                    Criteria cr2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                    woRow = woDO.getRow("WorkOrder", cr1);
                    wosRow = woDO.getRow("WorkOrderStates", cr2);
                }
                // Overdue check 
                boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
                boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
                boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                long dueByT = (Long) woRow.get("DUEBYTIME");
                Long siteId = (Long) woRow.get("SITEID");
                // A request with no due time (DUEBYTIME <= 0) is treated as overdue. A hold on it
                // is then flagged ISAFTEROVERDUE, and unhold will not push its due times.
                if (dueByT <= 0)
                {
                    isOD = true;
                }
                Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");//Previous request completion time
                String prevStatusID = null;
                if (wosRow.get("STATUSID") != null)
                {
                    prevStatusID = ((Long) wosRow.get("STATUSID")).toString();
                }
                // operation must not be null at this point. A value other than "hold" or "unhold"
                // changes nothing and returns false, but the request attribute below is still set.
                if (operation.equals("hold"))
                {
                    logger.log(Level.FINE, "requestHoldOperation >>>  operation hold  started ###");
                    result = true;
                    Row reqHoldRow = new Row("RequestOnHold");
                    reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                    // The hold starts at the previous completion time only when a previous status
                    // exists that is neither pending nor Resolved. Otherwise it starts now.
                    if ((prevStatusID != null) && (!(sdUtil.getIsPending(new Long(prevStatusID)))) && (!prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())))
                    {
                        reqHoldRow.set("STARTTIME", prevCompletedTime);
                    }
                    else
                    {
                        reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                    }

                    if (isOD)
                    {
                        // The flag is set only when true. Left unset, it reads back as null on
                        // unhold, and null is handled the same as false there.
                        reqHoldRow.set("ISAFTEROVERDUE", new Boolean(true));
                    }

                    DataObject reqHoldDO = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    reqHoldDO.addRow(reqHoldRow);

                    woDO.addRow(reqHoldRow);
                    wosRow.set("STATUSID", new Long(stat));
                    if (isStatusMand && request != null)
                    {
                        if (request.getParameter("desc") != null)
                        {
                            addStatusCommentInfo(request.getParameter("desc").toString());
                        }
                    }
                    // The hold only changes rows inside woDO; saving woDO is left to the caller.
                    woDO.updateRow(wosRow);
                }
                else if (operation.equals("unhold"))
                {
                    woID = (Long) woRow.get("WORKORDERID");
                    Long slaID = (Long) woRow.get("SLAID");

                    HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
                    boolean isOverRideOH = false;
                    if (slaDetails != null)
                    {
                        // IS24HourSLA is passed on as the override flag to the operational-hours
                        // lookups below.
                        isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                    }
                    TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

                    HashMap operationalDetails = null;
                    logger.log(Level.FINE, "requestHoldOperation >>> UnHold operation starting #### for workorder:" + woID + " slaID:" + slaID);

                    result = true;
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
                    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                    Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID, 0);
                    // An open hold is a RequestOnHold row for this work order whose ENDTIME is
                    // still 0.
                    reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), 0));
                    sq.setCriteria(reqHoldCr);
                    logger.log(Level.FINE, "SQL is : " + RelationalAPI.getInstance().getSelectSQL(sq));

                    DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);

                    Boolean AfterOD = null;
                    long workingDelta = 0;
                    if (reqHoldDO.containsTable("RequestOnHold"))
                    {
                        int noRows = reqHoldDO.size("RequestOnHold");
                        // Only the first open hold row is closed and used for the working-time
                        // delta.
                        Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
                        AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
                        long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
                        long endTime = System.currentTimeMillis();
                        operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime, isOverRideOH, siteId);
                        workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails);
                        reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                        // Removing on hold time from scheduler
                        removeOnHoldSchedule(woID);
                        reqHoldDO.updateRow(reqHoldFirstRow);
                        logger.log(Level.FINE, "updated reqHoldDO :" + reqHoldDO);
                        logger.log(Level.FINE, "workingDelta--->" + workingDelta + " <---AfterOverDue--->" + AfterOD);
                        // update dataobject
                        ResourcesUtil.getInstance().update(reqHoldDO);
                        if (noRows > 1)
                        {
                            // delete old extras
                            logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is " + reqHoldCr);
                            // reqHoldFirstRow was saved with a non-zero ENDTIME just above, so
                            // reqHoldCr (ENDTIME = 0) no longer matches it and this delete removes
                            // only the other open hold rows. Running the delete before the update
                            // would remove the row whose hold was just closed.
                            ResourcesUtil.getInstance().getPersistenceRemote().delete(reqHoldCr);
                        }
                    }

                    // Due times move only if the hold did not begin after the request went overdue
                    // and some working time passed. For example, a hold spanning 2 working hours
                    // pushes DUEBYTIME 2 working hours later, measured on the calendar of the old
                    // due date.
                    if (((AfterOD == null) || (!AfterOD)) && (workingDelta != 0))
                    {
                        Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
                        Long resTime_Old = (Long) woRow.get("FR_DUETIME");
                        logger.log(Level.FINE, " dueByTime_Old " + dueByTime_Old);
                        // Without an SLA, DUEBYTIME stays unchanged and only FR_DUETIME may move.
                        if (slaID != null)
                        {
                            operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, dueByTime_Old, isOverRideOH, siteId);
                            woRow.set("DUEBYTIME", WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, dueByTime_Old, siteId, workingDelta));
                        }
                        if (!isFrOD)
                        {
                            // FR_DUETIME must be non-null here; a value of 0 or less means there
                            // is no first-response due time to shift.
                            if (resTime_Old > 0)
                            {
                                operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, resTime_Old, isOverRideOH, siteId);
                                woRow.set("FR_DUETIME", WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, resTime_Old, siteId, workingDelta));
                            }
                        }
                    }
                    if (isStatusMand && request != null)
                    {
                        if (request.getParameter("desc") != null)
                        {
                            addStatusCommentInfo(request.getParameter("desc").toString());
                        }
                    }
                    wosRow.set("STATUSID", new Long(stat));
                    // RequestOnHold was saved directly above, but the WorkOrder and
                    // WorkOrderStates changes only go into woDO for the caller to save.
                    woDO.updateRow(woRow);
                    woDO.updateRow(wosRow);
                }
                if (request != null)
                {
                    request.setAttribute("reqHold", operation);
                }
            }
        }
        catch (Exception e)
        {
            result = false;
            logger.log(Level.SEVERE, "  Exception while trying to hold/unhold request ", e);
            // The exception is logged and then rethrown, so callers never see a false result from
            // a failure.
            throw e;
        }
        logger.log(Level.FINE, " End of requestHoldOperation ");
        return result;
    }

    /**
     * Update the status of the threaded requests
     *
     * @throws Exception
     */
    public void updateStatus4ThdReqs(Long woID, Long statusID, HttpServletRequest request, String status) throws Exception
    {
        // request is not used; the status change is attributed to the current user from
        // HdServiceDeskUtil.
        updateStatus4ThdReqs(woID, statusID, HdServiceDeskUtil.getInstance().getUserId(), status);
    }

    /**
     * Update the status of the threaded requests
     *
     * @throws Exception
     */
    public void updateStatus4ThdReqs(Long woID, Long statusID, Long loggedUserID, String status) throws Exception
    {
        DataObject thdDO = DataAccessUtil.getInstance().get("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, 0));
        Iterator it = thdDO.getRows("WorkOrder_Threaded");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long thdWOID = (Long) row.get("THD_WOID");

            DataObject woDO = this.getWorkOrderPersonality(thdWOID);
            // The work order itself is skipped even if it appears among its own threaded requests,
            // as is any ID with no WorkOrder row.
            if (woDO.containsTable("WorkOrder") && !thdWOID.equals(woID))
            {
                //Completion details 
                Row row1 = woDO.getFirstRow("WorkOrder");
                long createdTime = (Long) row1.get("CREATEDTIME");
                Long siteId = (Long) row1.get("SITEID");
                long compTime = System.currentTimeMillis();
                // Each threaded request is marked completed now, and its time spent is measured
                // from creation to now.
                row1.set("COMPLETEDTIME", new Long(compTime));

                Long slaID = (Long) row1.get("SLAID");
                long timeSpentOnReq = getTimeSpentOnReq(createdTime, compTime, thdWOID, siteId, slaID);
                row1.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                woDO.updateRow(row1);

                Row row2 = woDO.getFirstRow("WorkOrderStates");
                String prevStatusID = ((Long) row2.get("STATUSID")).toString();
                // Checking for holding/unholding the request
                if (!(sdUtil.getStatusStopClock(statusID)) || !(sdUtil.getStatusStopClock(new Long(status))))
                {
                    // A hold happens only when status stops the clock and statusID does not, and
                    // an unhold only in the reverse case. When both or neither stop the clock, the
                    // hold state is left alone.
                    if (sdUtil.getStatusStopClock(new Long(status)) && !sdUtil.getStatusStopClock(statusID))
                    { //Hold request
                        WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, status);
                    }
                    else if (!sdUtil.getStatusStopClock(new Long(status)) && sdUtil.getStatusStopClock(statusID))
                    {  
                        //UnHold request
                        WorkOrderUtil.getInstance().requestHoldOperation(woDO, "unhold", null, status);
                    }
                }

                // This overwrites any status set by the hold or unhold call above with statusID.
                row2.set("STATUSID", statusID);
                woDO.updateRow(row2);
                update(woDO);

                //Create request history
                Long closestatusId = new Long(com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());
                // History is always recorded as a CLOSE with the Closed status ID, whatever
                // statusID was applied.
                DataObject histDO = createHistory(woDO, loggedUserID, "CLOSE", closestatusId, null);
                if (histDO != null)
                {
                    // A null history DataObject is only logged, and the status change is still
                    // kept.
                    ResourcesUtil.getInstance().add(histDO);
                }
                else
                {
                    logger.log(Level.FINE, "History data obkject is null.  No history addded");
                }
            }
        }
    }

    /**
     * Creates the WorkOrder history without a description.
     *
     * @return The Modified History Data object.
     */
    public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID)
    {
        // This is the same as the five-argument call with a null description.
        return createHistory(woDO, userID, operation, ownerID, null);
    }

    /**
     * This method creates the history for a work order
     * @param woDO contains the workorder information
     * @param userID is the userID of the operation performed
     * @param operation contains the operation performed, e.g. "ASSIGN", "CLOSE", "COMPLETED", "RESOLVED"
     * @param ownerID New Owner ID of the request
     * @param desc contains the description of operation
     * @return the history DataObject, or null when nothing is to be logged
     */
    public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc) {
        try {
            logger.log(Level.FINE, "operation:" + operation + "  ownerID:" + ownerID);
            Boolean logHistory = true;

            Iterator it = woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

            // One history row is built for each WorkOrderStates row in woDO.
            while (it.hasNext()) {
                Row row = (Row) it.next();

                //populate work order history
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", desc == null ? null : desc);
                historyDO.addRow(historyRow);

                //populate work order history diff table if operation is request assign
                if (operation.equals("ASSIGN")) {
                    // The value the row held before its pending change is compared with the new
                    // owner. Reassigning to the same owner logs nothing.
                    Long oldOwner = (Long) row.getOriginalValue("OWNERID");

                    logger.log(Level.FINE, "oldOwner == " + oldOwner);
                    if (oldOwner != null && oldOwner.equals(ownerID))
                    {
                        // Setting this flag for any state row makes the method return null for the
                        // whole call, even if other rows produced history.
                        logHistory = false;
                    } else {
                        //create a row only when old and new value are not same.
                        Row diffRow = new Row("WorkOrderHistoryDiff");
                        // The diff row is tied to its history row through the HISTORYID already
                        // set on historyRow.
                        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        diffRow.set("COLUMNNAME", "OWNERID");
                        diffRow.set("CURRENT_VALUE", (ownerID == null ? null : ownerID.toString()));
                        diffRow.set("PREV_VALUE", (oldOwner == null ? null : oldOwner.toString()));
                        historyDO.addRow(diffRow);
                    }
                }
                if (operation.equals("CLOSE") || operation.equals(("COMPLETED"))) {
                    Long statID = (Long) new Long(row.getOriginalValue("STATUSID").toString());
                    Row closediffRow = new Row("WorkOrderHistoryDiff");
                    closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    closediffRow.set("COLUMNNAME", "STATUSID");
                    // For CLOSE and COMPLETED the ownerID argument carries the new status ID. A
                    // null ownerID, or a null original STATUSID, throws here and the method
                    // returns null.
                    closediffRow.set("CURRENT_VALUE", ownerID.toString());
                    closediffRow.set("PREV_VALUE", statID.toString());
                    historyDO.addRow(closediffRow);
                }
                if (operation.equals("RESOLVED")) {
                    Long resstatID = (Long) new Long(row.getOriginalValue("STATUSID").toString());
                    Row resdiffRow = new Row("WorkOrderHistoryDiff");
                    resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    resdiffRow.set("COLUMNNAME", "STATUSID");
                    // As with CLOSE, ownerID holds the new status ID for RESOLVED.
                    resdiffRow.set("CURRENT_VALUE", ownerID.toString());
                    resdiffRow.set("PREV_VALUE", resstatID.toString());
                    historyDO.addRow(resdiffRow);
                }
            }

            if (logHistory) {
                logger.log(Level.FINE, "History of Request Assignment is going to be logged " + historyDO);
                return historyDO;
            } else {
                logger.log(Level.FINE, "not logging history. assigned to same user");
                return null;
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
            return null;
        }
    }

    /**
     * This method is used to delete all the attachments associated with a WorkOrder
     *
     * @param woID WorkOrder ID
     */
    public void deleteWOAttachments(Long woID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j = new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(j);
        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));

        DataObject woDO = DataAccessUtil.getInstance().get(sql);

        if (woDO.isEmpty()) {
            // An unknown work order is only logged. No exception is thrown and nothing is deleted.
            logger.log(Level.SEVERE, " Throw exception here");
        } else if (woDO.containsTable("WorkOrderAttachment")) {
            Iterator it = woDO.get("WorkOrderAttachment", "ATTACHMENTID");
            // Attachments are deleted one at a time. An exception from deleteAttachments
            // propagates and leaves the earlier ones already deleted.
            while (it.hasNext()) {
                Long attachID = (Long) it.next();
                AttachmentUtil.getInstance().deleteAttachments(attachID);
            }
        }
    }

    /**
     * Applies the rules to the workorder
     * @param woDO DataObject which contains the WorkOrder related data
     * @return table consisting of the ruleIDs which needs to be sent notification
     * Hashtable has the following structure:
     * Key -> (String)  "E-Mail"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     * Key -> (String)  "SMS"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     */
    public Hashtable applyBusinessRule(DataObject woDO) {
        // Rules are applied as for a newly created work order.
        return applyBusinessRule(woDO, woCreated);
    }

    /**
     * Applies the rules to the workorder
     * @param woDO DataObject which contains the WorkOrder related data
     * @param reqOperation the request operation (woCreate etc...)
     * @return table consisting of the ruleIDs which needs to be sent notification
     * Hashtable has the following structure:
     * Key -> (String)  "E-Mail"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     * Key -> (String)  "SMS"(This notification type)
     * Value -> (ArrayList)  -> containing the ruleIDs which needs notification
     */
    public Hashtable applyBusinessRule(DataObject woDO, String reqOperation) {
        logger.log(Level.FINE, " Inside applyBusinessRule ");

        // Rules are matched against a copy so the requester's contact, SDUser and department rows
        // can be added for the criteria without entering the caller's woDO.
        DataObject dup_woDO = (DataObject) woDO.clone();
        SelectQuery sq = null;
        Criteria crit = null;

        try {
            String noneValue = "None" ; //No I18N
            Hashtable ruleIDsToSendNotification = new Hashtable();
            ArrayList emailList = new ArrayList();
            ArrayList smsList = new ArrayList();

            Row woRow = (Row) woDO.getRow("WorkOrder");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);

            if (userDO.containsTable("AaaContactInfo")) {
                Row row = userDO.getFirstRow("AaaContactInfo");
                dup_woDO.addRow(row);
            }
            if (userDO.containsTable("SDUser")) {
                Row row = (Row) userDO.getFirstRow("SDUser");
                dup_woDO.addRow(row);
            }
            
            if (userDO.containsTable("DepartmentDefinition")) {
                Row row = userDO.getFirstRow("DepartmentDefinition");
                dup_woDO.addRow(row);
            }
            else
            {
                // A requester with no department gets a placeholder DEPTNAME of "None", so rule
                // criteria on the department can still match such requests.
                Row deptDefRow = new Row("DepartmentDefinition"); // NO I18N
                deptDefRow.set("DEPTNAME", noneValue);
                dup_woDO.addRow(deptDefRow); // NO I18N
            }

            Long matchID = null;
            Long queryID = null;
            Long ruleID = null;
            Long siteId = (woRow.get("SITEID") == null ? null : new Long(woRow.get("SITEID").toString()));

            // With siteId -> get the rules
            DataObject ruleDO = getBusinessRulesDO(siteId, reqOperation);

            Criteria timeToExecCriteria = null;
            Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brAnyTime, 0);

            // TIMETOEXECUTE "1" rules always qualify. "2" rules qualify only when the current time
            // is within operational hours, and "3" rules only when it is outside them.
            if (checkOperationalTime(System.currentTimeMillis(), siteId, true)) {
                Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brWithinOH, 0);
                timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
            } else {
                Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), brOutsideOH, 0);
                timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
            }

            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Boolean isService = false;
            // A null IS_CATALOG_TEMPLATE fails on unboxing here. The outer catch then makes the
            // whole method return null instead of a table.
            if (isCatalogTemplate) {
                isService = true;
            }
            final Criteria reqtype = new Criteria(Column.getColumn("RuleDefinition", "ISSERVICECATALOG"), isService, 0);

            crit = timeToExecCriteria.and(reqtype);

            Row ruleRow = null;
            Boolean continueToNextBR = false;
            Boolean overrideWOValues = false;

            // Rules are tried in ruleDO row order. That order decides the outcome, because the
            // first matching rule whose CONTINUETONEXTBR is false ends the loop.
            Iterator itRule = ruleDO.getRows("RuleDefinition", crit);
            while (itRule.hasNext()) {
                ruleRow = (Row) itRule.next();
                ruleID = (Long) ruleRow.get("RULEID");
                Criteria ruleCriteria = new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleID, 0);
                Row ruleSQRow = ruleDO.getRow("Rule_SelectQuery", ruleCriteria);
                continueToNextBR = (Boolean) ruleRow.get("CONTINUETONEXTBR");
                overrideWOValues = (Boolean) ruleRow.get("OVERRIDEWOVALUES");

                Boolean notifyByEmail = (Boolean) ruleRow.get("NOTIFYBYEMAIL");
                Boolean notifyBySms = (Boolean) ruleRow.get("NOTIFYBYSMS");

                queryID = (Long) ruleSQRow.get("QUERYID");
                sq = (SelectQuery) QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();

                logger.log(Level.FINE, " ruleID " + ruleID + " queryID " + queryID); 
                logger.log(Level.FINE, " queryCriteria " + queryCriteria);
                try {
                    boolean aa = matchesRule(dup_woDO, queryCriteria);
                    logger.log(Level.FINE, "  aa {0}", new Boolean(aa));
                    if (aa) {
                        matchID = ruleID;
                        logger.log(Level.FINE, " ruleID -----------> " + ruleID);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the match rule, against the give workorder. ");
                    e.printStackTrace();
                }

                // matchID is reset only after a rule that continues, so a break always happens
                // before a stale match could carry into the next iteration.
                if (matchID == null) // no match found
                {
                    continue;
                }

                Row ruleWOS = ruleDO.getRow("Rule_WOStates", new Criteria(Column.getColumn("Rule_WOStates", "RULEID"), matchID, 0));
                ruleDO.getRow("Rule_WOFields", new Criteria(Column.getColumn("Rule_WOFields", "RULEID"), matchID, 0));

                Row wosRow = woDO.getFirstRow("WorkOrderStates");

                // Actions are applied to the caller's woDO, not to the copy. The caller therefore
                // receives the updated WorkOrder and WorkOrderStates rows.
                updateActionValues(woDO, ruleWOS, wosRow, woRow, overrideWOValues);

                woDO.updateRow(woRow);
                woDO.updateRow(wosRow);

                // These flags are unboxed, so a null in NOTIFYBYEMAIL or NOTIFYBYSMS throws and
                // ends rule processing through the outer catch.
                if (notifyByEmail) {
                    emailList.add(ruleID);
                }
                if (notifyBySms) {
                    smsList.add(ruleID);
                }

                if (!continueToNextBR) {
                    logger.log(Level.INFO, "Continuous mode NOT set for BR " + ruleID + ". Breaking the execution loop.");
                    break;
                } else {
                    logger.log(Level.INFO, "Continuous mode IS set for BR " + ruleID + ". Continuing the execution loop."); //No I18N
                    matchID = null;
                    dup_woDO = null; // Dereferencing so that GC can get rid of remnants.
                    // The copy is rebuilt from woDO after updateActionValues has changed it, so
                    // the next rule is matched against the values earlier rules set. The requester
                    // rows are then added again.
                    dup_woDO = (DataObject) woDO.clone();
                    if (userDO.containsTable("AaaContactInfo")) { //No I18N
                        Row row = userDO.getFirstRow("AaaContactInfo");
                        dup_woDO.addRow(row);
                    }

                if (userDO.containsTable("DepartmentDefinition")) {
                    Row row = userDO.getFirstRow("DepartmentDefinition");
                    dup_woDO.addRow(row);
                }
                else
                {
                    Row deptDefRow = new Row("DepartmentDefinition"); // NO I18N
                    deptDefRow.set("DEPTNAME", noneValue);
                    dup_woDO.addRow(deptDefRow); // NO I18N
                }
                }
            } // end while
            // A key is present only when at least one matched rule asked for that channel. No
            // match at all returns an empty table, not null.
            if (!emailList.isEmpty()) {
                ruleIDsToSendNotification.put(email, emailList);
            }
            if (!smsList.isEmpty()) {
                ruleIDsToSendNotification.put(sms, smsList);
            }
            return ruleIDsToSendNotification;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to apply business rule on the request. ", e);
            e.printStackTrace();
        }
        // Null is returned only after an exception. checkAndSendBRNotification treats null as
        // nothing to send.
        return null;
    }

    /**
     *  This method will send notification for the business rules configured with the " Notify by Email " or " Notify by SMS " action
     *  @param ruleNotificationList the Hashtable which holds the list of RuleIDs against Notification type (email, sms)
     *  @param woID WorkOrder ID
     */
    public void checkAndSendBRNotification(Hashtable ruleNotificationList, Long woID) {
        Hashtable ruleRowCache = null;
        try {
            // A null table means no business rule matched, so nothing is sent.
            if (ruleNotificationList != null) //if ruleNotificationList is null, no business rule met for the request
            {
                DataObject woObject = getRequestNotificationDO(woID, null, null);
                // Rule rows fetched for the e-mail pass are kept here so the SMS pass can reuse
                // them without querying again.
                ruleRowCache = new Hashtable();
                if (ruleNotificationList.containsKey(email)) //if email is there on the hashtable
                {
                    ArrayList emailList = (ArrayList) ruleNotificationList.get(email);
                    Iterator iter = emailList.iterator();
                    while (iter.hasNext()) {
                        Long ruleID = (Long) iter.next();

                        Row ruleRow = getRuleRow(ruleID);
                        if (ruleRow != null) {
                            ruleRowCache.put(ruleID, ruleRow);
                            // The rule's row travels with woObject into the notification, then is
                            // deleted after sending so the next rule's row is not present
                            // alongside it.
                            woObject.addRow(ruleRow);
                        }
                        String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr, ruleID);
                        String contentType = null;
                        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            contentType = "text/html";
                        }
                        boolean notified = sendBRNotificationForWO(woObject, ruleID, notifType, email, contentType);
                        logger.log(Level.FINE, "EMail Notification result for BR " + ruleID + " is " + notified);
                        woObject.deleteRow(ruleRow);
                    }
                }

                if (ruleNotificationList.containsKey(sms)) {
                    ArrayList smsList = (ArrayList) ruleNotificationList.get(sms);
                    Iterator iter = smsList.iterator();
                    while (iter.hasNext()) {
                        Long ruleID = (Long) iter.next();
                        Row ruleRow = null;
                        if (ruleRowCache.containsKey(ruleID)) {
                            ruleRow = (Row) ruleRowCache.get(ruleID);
                        } else {
                            ruleRow = getRuleRow(ruleID);
                        }
                        if (ruleRow != null) {
                            woObject.addRow(ruleRow);
                        }
                        String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr, ruleID);
                        boolean notified = sendBRNotificationForWO(woObject, ruleID, notifType, sms, null);
                        logger.log(Level.FINE, "SMS Notification result for BR " + ruleID + " is " + notified);
                        woObject.deleteRow(ruleRow);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checkAndSendBRNotification - Exception when trying to send BR notification for wo - " + woID, e);
            e.printStackTrace();
        }
        finally
        {
                ruleRowCache = null;
        }
    }

    /**
     * This returns null when the rule is not found or the query fails. Failures are logged at INFO
     * only.
     */
    private Row getRuleRow(Long ruleID) {
        Row ruleRow = null;
        try {
            DataObject ruleDO = null;
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
            sqi.setCriteria(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, 0));
            sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));

            ruleDO = (DataObject) DataAccessUtil.getInstance().get(sqi);
            if (ruleDO != null) {
                ruleRow = ruleDO.getRow("RuleDefinition");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to get Rule Def info for Rule id " + ruleID, e);
        }
        return ruleRow;
    }

    private boolean sendBRNotificationForWO(DataObject woObject, Long ruleID, String notifType, String mode, String contentType) {
        boolean notified = false;
        try {
            DataObject notifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
            // A null details object, or one without an ESCALATETOID, skips the send and leaves
            // notified false.
            if (notifContentDO != null) {
                logger.log(Level.FINE, "Notification " + notifType + " enabled for BR " + ruleID + ". About to send notification for WO");
                Long escToID = (Long) notifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
                if (escToID != null) {
                    String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
                    String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");

                    title = NotificationUtil.getInstance().replaceNotificationString(title, woObject);
                    desc = NotificationUtil.getInstance().replaceNotificationString(desc, woObject);

                    Hashtable userInfoHash = (Hashtable) NotificationFactory.getInstance().getUsersToNofity(escToID, mode);

                    logger.log(Level.FINE, " getNotifyUsers " + userInfoHash);
                    Enumeration en = userInfoHash.keys();
                    String toAddress = null;
                    // The recipients are joined with commas. For example, values A and B give
                    // "A,B". An empty table leaves toAddress null.
                    while (en.hasMoreElements()) {
                        Long temp = (Long) en.nextElement();

                        if (toAddress != null) {
                            toAddress = toAddress + "," + (String) userInfoHash.get(temp); // No I18N
                        } else {
                            toAddress = (String) userInfoHash.get(temp);
                        }
                    }

                    // Both e-mail and SMS modes are delivered through this same mail call, with
                    // mode only affecting which user details are fetched.
                    String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null, contentType);
                    // This is set as soon as the send returns without an exception, whether or not
                    // a message ID came back.
                    notified = true;
                    logger.log(Level.FINE, "Notification sent for BR " + notifType + " Message ID " + messageID);
                    if (messageID != null) {
                        Long tempUserID = null;
                        // This loop keeps only the last key from the enumeration, so the
                        // notification record is stored under a single user even when several were
                        // addressed.
                        Enumeration enu = userInfoHash.keys();
                        while (enu.hasMoreElements()) {
                            tempUserID = (Long) enu.nextElement();
                        }
                        if (tempUserID != null) {
                            Long notificationID = (Long) NotificationFactory.getInstance().populateNotificationTable(tempUserID, null, title, desc, notifType, messageID, toAddress, null, null, null, "Request");
                            Long woID = (Long) woObject.getFirstValue("WorkOrder", "WORKORDERID");
                            sdUtil.populateNotifyWO(notificationID, woID, notifType, false);
                            logger.log(Level.FINE, "Notification tables updated for BR " + notifType + " notification");
                        }
                    }
                } else {
                    logger.log(Level.SEVERE, "Unable to get Escalation IDs for " + notifType + ". Unable to send notification for WO");
                }
            } else {
                logger.log(Level.SEVERE, "Unable to get NotificationDO for " + notifType + ". Unable to send notification for WO");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to send BR notification for notification - " + notifType, e);
            e.printStackTrace();
            notified = false;
        }
        return notified;
    }

	/**
	 * Applies one business rule's Rule_WOStates values to the request rows. With overrideWOValues
	 * set, rule values replace existing ones; otherwise only empty fields are filled. Any
	 * exception is logged and the remaining values are left unapplied.
	 */
	private void updateActionValues(DataObject woDO, Row ruleWOS, Row wosRow, Row woRow, Boolean overrideWOValues) {		
		try {

			Long statusID 		= (Long)ruleWOS.get("STATUSID");
			Long categoryID 	= (Long)ruleWOS.get("CATEGORYID");
			Long subcategoryID 	= (Long)ruleWOS.get("SUBCATEGORYID");
			Long itemcategoryID = (Long)ruleWOS.get("ITEMID");
			Long priorityID 	= (Long)ruleWOS.get("PRIORITYID");
			Long urgencyID 		= (Long)ruleWOS.get("URGENCYID");
			Long impactID 		= (Long)ruleWOS.get("IMPACTID");
			Long requestTypeID 	= (Long)ruleWOS.get("REQUESTTYPEID");
			Long levelID 		= (Long)ruleWOS.get("LEVELID");
			Long queueID 		= (Long)ruleWOS.get("QUEUEID");
			Long techID 		= (Long)ruleWOS.get("TECHNICIANID");
			Long serviceID      = (Long)ruleWOS.get("SERVICEID"); // No I18N
			Long templateID     = (Long)ruleWOS.get("TEMPLATEID");
			// A rule template that has since been deleted is ignored, so the request keeps its own
			// template.
			if(templateID !=null && (WOTemplateUtil.getInstance().isTemplateDeleted(templateID)))
			{
				templateID = null;
			}
			Long reqTemplateID = (Long)woRow.get("TEMPLATEID");
			Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
			// The rule template replaces the request's template only for non-catalog requests
			// still on the default template.
			if(isCatalogTemplate == false && templateID != null)
			{
				boolean isDefaultTemplateId = ((WOTemplateUtil.getInstance().getDefaultTemplateID().toString()).equals(reqTemplateID.toString()));
				if(isDefaultTemplateId)
				{
					reqTemplateID = templateID;
					if(overrideWOValues == false)
					{
						// Without override, the template defaults are applied to woDO. With
						// override, the new template's default values are set into woDO instead.
						applyRequestDefaultValues(woDO, templateID.toString());
					}
					else
					{
						WorkOrderOperationUtil.getInstance().setNewTemplateDefValuesInDO(woDO, reqTemplateID.toString());
					}
					// Re-read both rows after the defaults are applied so later writes land on the
					// rows now held by woDO. TEMPLATEID is set last so the defaults do not replace
					// it.
					woRow = woDO.getRow("WorkOrder");
					wosRow = woDO.getRow("WorkOrderStates");
					woRow.set("TEMPLATEID",templateID);
				}
			}
		
			
			// reqTemplateID may now be the rule's template. Only fields named in that template's
			// field set are touched below.
			String ReqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
			Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(ReqTemplateName);							
			logger.log(Level.FINE,"templateFieldSet : " + templateFieldSet);
			
			if(overrideWOValues) 
			{
				logger.log(Level.FINE,"Override workorder values is SET. Overriding with business rule values");
				// A status change also stamps the resolution timings. A RESOLVEDTIME of 0 means
				// the request was never resolved, so an earlier stamp is never moved.
				if(templateFieldSet.contains("status") && statusID != null){
					long createdTime = (Long) woRow.get("CREATEDTIME");
					long compTime = System.currentTimeMillis();
					long timeSpentOnReq = 0L;
					Long siteId = (Long) woRow.get("SITEID"); // No I18N
					//Setting the value for timespentonreq, resolvedtime and completedtime column while changing status through business rule.
					
					Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");//No I18N
						Long completedTime = (Long)woRow.get("COMPLETEDTIME");//No I18N
						
						if(!sdUtil.getIsPending(new Long(statusID)) &&(resolvedTime ==0)){
							woRow.set("RESOLVEDTIME", new Long(compTime));
							// COMPLETEDTIME is also stamped only when the new status does not stop
							// the clock and no completion time exists yet.
							if(!(sdUtil.getStatusStopClock(new Long(statusID))) && (completedTime ==0)){
								woRow.set("COMPLETEDTIME", new Long(compTime));
							}
							Long timeSpent = ((Long)woRow.get("TIMESPENTONREQ")).longValue();
							// An existing time-spent value is kept. If the calculation throws, 0
							// is stored instead.
							if(timeSpent == 0){
								Long slaID = (Long) woRow.get("SLAID"); // No I18N
								try{
									Long requestID = (Long)woRow.get("WORKORDERID"); //No I18N
									timeSpentOnReq = (getInstance()).getTimeSpentOnReq(createdTime,compTime, requestID, siteId, slaID);
								}
								catch(Exception ex){
									timeSpentOnReq = 0L;
								}
								logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq);            				
								woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
							
						}			
					}
					wosRow.set("STATUSID", statusID);
				}
				if(templateFieldSet.contains("category") && categoryID != null)
				{
					wosRow.set("CATEGORYID", categoryID);
				}
				if(templateFieldSet.contains("subcategory") && subcategoryID != null)
				{
					// Use the category now on the row, which may be the one just set above, so the
					// subcategory is checked against the effective category.
					categoryID 			= (Long)wosRow.get("CATEGORYID");
					if(categoryID != null &&  checkParent(categoryID, subcategoryID))
					{
						wosRow.set("SUBCATEGORYID", subcategoryID);
					}
				}
				if(templateFieldSet.contains("item") && itemcategoryID != null)
				{
					// The item is accepted only under the category and subcategory now on the row.
					categoryID 			= (Long)wosRow.get("CATEGORYID");
					subcategoryID 		= (Long)wosRow.get("SUBCATEGORYID");
					if(categoryID != null && subcategoryID != null && checkParent(categoryID, subcategoryID, itemcategoryID))
					{
						wosRow.set("ITEMID", itemcategoryID);
					}
				}
				if(templateFieldSet.contains("priority") && priorityID != null)
				{
					wosRow.set("PRIORITYID", priorityID);
				}
				if(templateFieldSet.contains("level") && levelID != null)
				{
					wosRow.set("LEVELID", levelID); // No I18N
				}
				if(templateFieldSet.contains("urgency") && urgencyID != null)
				{
					wosRow.set("URGENCYID", urgencyID);
				}
				if(templateFieldSet.contains("impact") && impactID != null)
				{
					wosRow.set("IMPACTID", impactID);
				}
				// The template field set may spell this field either way, so both spellings are
				// checked.
				if( (templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")) && requestTypeID != null)
				{
					wosRow.set("REQUESTTYPEID", requestTypeID);
				}
				if(templateFieldSet.contains("service") && serviceID != null)
				{
					woRow.set("SERVICEID",serviceID);
				}
				// Queue/technician rules with override. With no current owner, a lone queue or
				// lone technician is taken as is. When both are given, the queue is set only if
				// the technician belongs to it. With a current owner and only a queue given, the
				// queue is set only if that owner belongs to it.
				boolean setTech = false, setQueue = false;
				Long oldTechId = (Long)wosRow.get("OWNERID"); // No I18N
				if(oldTechId == null){
					if(queueID != null && techID == null) 
						setQueue = true;
					else if(queueID == null && techID != null) 
						setTech = true;
					else if(queueID != null && techID != null){
						setQueue = checkQueueTech(queueID, techID);
						setTech = true;
					}
				}
				else{
					if(queueID != null && techID != null) {
						setQueue = checkQueueTech(queueID, techID);
						setTech = true;
					}
					else if(queueID != null && techID == null) {
						setQueue = checkQueueTech(queueID, oldTechId);						
					}
					else if(queueID == null && techID != null){
						setTech = true;
					}
				}
				if(templateFieldSet.contains("group") && setQueue)
				{
					// Update this request's existing WorkOrder_Queue row if woDO holds one.
					// Otherwise add a new, non-escalated row.
					Criteria woQCrit=new Criteria(new Column("WorkOrder_Queue","WORKORDERID"),(Object)wosRow.get("WORKORDERID"),0);
					Row woQRow=woDO.getRow("WorkOrder_Queue",woQCrit);
					if(woQRow!=null)
					{
						woQRow.set("QUEUEID",queueID);
						woDO.updateRow(woQRow);
					}
					else
					{
						Row tempwoqRow=new Row("WorkOrder_Queue");
			      		tempwoqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
			      		tempwoqRow.set("QUEUEID",queueID); 
			      		tempwoqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
			      		tempwoqRow.set("ISESCALATED",new Boolean(false));
			      		woDO.addRow(tempwoqRow);
					}
				}
				if(templateFieldSet.contains("technician") && setTech)
				{
					wosRow.set("OWNERID", techID);
				}
				
			} 
			else
			{
				logger.log(Level.FINE,"Override workorder values is NOT SET. Not overriding with business rule values");
				if(templateFieldSet.contains("status") && statusID != null)
				{
					if(wosRow.get("STATUSID") == null) {
						wosRow.set("STATUSID", statusID);
					}	
				}
				if(templateFieldSet.contains("category") && categoryID != null)
				{
					if(wosRow.get("CATEGORYID") == null) {
						wosRow.set("CATEGORYID", categoryID);
					}					
				}
				if(templateFieldSet.contains("subcategory") && subcategoryID != null)
				{
					if(wosRow.get("SUBCATEGORYID") == null) {
						categoryID 	=  (Long)wosRow.get("CATEGORYID");
						if((categoryID != null) && (checkParent(categoryID, subcategoryID))) {
							wosRow.set("SUBCATEGORYID", subcategoryID);
						}
					}
				}
				if(templateFieldSet.contains("item") && itemcategoryID != null)
				{
					if(wosRow.get("ITEMID") == null) {
						categoryID 		= (Long)wosRow.get("CATEGORYID");
						subcategoryID 	= (Long)wosRow.get("SUBCATEGORYID");
						if(categoryID != null && subcategoryID != null && checkParent(categoryID, subcategoryID, itemcategoryID)) {
							wosRow.set("ITEMID", itemcategoryID);
						}
					}
				}				
				if(templateFieldSet.contains("priority") && priorityID != null)
				{
					if(wosRow.get("PRIORITYID") == null) {
						wosRow.set("PRIORITYID", priorityID);
					}
				}
				if(templateFieldSet.contains("level") && levelID != null)
				{
					if(wosRow.get("LEVELID") == null) {
						wosRow.set("LEVELID", levelID); // No I18N
					}
				}
				if(templateFieldSet.contains("urgency") && urgencyID != null)
				{
					if(wosRow.get("URGENCYID") == null) {
						wosRow.set("URGENCYID", urgencyID);
					}
				}
				if(templateFieldSet.contains("impact") && impactID != null)
				{
					if(wosRow.get("IMPACTID") == null) {
						wosRow.set("IMPACTID", impactID);
					}
				}
				if((templateFieldSet.contains("requestType") || templateFieldSet.contains("requesttype")) && requestTypeID != null)
				{
					if(wosRow.get("REQUESTTYPEID") == null) {
						wosRow.set("REQUESTTYPEID", requestTypeID);
					}
				}
				if(templateFieldSet.contains("service") && serviceID != null)
				{
					if(woRow.get("SERVICEID") == null) {
						woRow.set("SERVICEID",serviceID);
					}
				}
				// Queue/technician rules without override. If both a queue and an owner exist,
				// nothing changes. With only a queue, the rule technician is set if they belong to
				// that queue. With only an owner, the rule queue is set if it contains that owner.
				// checkQueueTech returns false on a null id, so a missing rule value sets nothing.
				// With neither, the rules match the override case.
				boolean  setQueue=false , setTech=false;
				Long oldTechId = (Long)wosRow.get("OWNERID"); // No I18N
				Long oldQueueId = null;
				try {
					// A failed lookup leaves oldQueueId null and is treated as "no queue".
					if(woDO.containsTable("WorkOrder_Queue"))
					{
						oldQueueId = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");// No I18N
					}
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while trying to get workorder_queue from the given workorder");
				}
	
				if((oldQueueId != null) && (oldTechId != null)) {
					setTech = setQueue = false;		
				}
				else if((oldQueueId != null) && (oldTechId == null)) {
					setTech = checkQueueTech(oldQueueId, techID);
				}
				else if((oldQueueId == null) && (oldTechId != null)) {					
					setQueue = checkQueueTech(queueID, oldTechId);
				}
				else if((queueID != null) && (techID == null)) {
					setQueue = true;
				}
				else if((queueID == null) && (techID != null)) {
					setTech = true;
				}
				else if((queueID != null) && (techID != null)) {
					setQueue = checkQueueTech(queueID, techID);
					setTech = true;
				}
				
				// setQueue is only true here when no existing queue was read, so a new row is
				// added rather than an existing one updated.
				if(templateFieldSet.contains("group") && setQueue)
				{
				
					Row woqRow=new Row("WorkOrder_Queue");
		      		woqRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
		      		woqRow.set("QUEUEID",queueID);
		      		woqRow.set("CREATEDTIME",new Long(System.currentTimeMillis()));
		      		woqRow.set("ISESCALATED",new Boolean(false));
		      		woDO.addRow(woqRow);
					
				}
				if(templateFieldSet.contains("technician") && setTech)
				{
					wosRow.set("OWNERID", techID);
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," UpdateActionValues - Exception while trying to apply business rule on the request. ", e);
		}
	}

	/**
	 * True only when the query returns a CategoryDefinition row for the given category joined to
	 * the given subcategory and item. Any query failure returns false.
	 */
	private boolean checkParent(Long cat_id, Long subcat_id, Long item_id)
	{
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CategoryDefinition"));			
			String [] joinCol11 = {"CATEGORYID"};
			String [] joinCol12 = {"CATEGORYID"};	
			Join join1 = new Join("CategoryDefinition","SubCategoryDefinition",joinCol11,joinCol12, 2);
			sqi.addJoin(join1);
			
			String [] joinCol21 = {"SUBCATEGORYID"};
			String [] joinCol22 = {"SUBCATEGORYID"};		
			Join join2 = new Join("SubCategoryDefinition","ItemDefinition",joinCol21,joinCol22, 2);		
			sqi.addJoin(join2);
			
			
			Criteria criteria =  new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,0);
			criteria = criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id, 0);
			criteria = criteria.and(Column.getColumn("ItemDefinition","ITEMID"),item_id, 0);
			sqi.setCriteria(criteria);
		
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("ItemDefinition","*"));	
			logger.log(Level.FINE,"ITEMCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
			DataObject dObj = DataAccessUtil.getInstance().get(sqi);
			if(!dObj.containsTable("CategoryDefinition"))
			{
				return false;
			}
			Iterator rows = dObj.getRows("CategoryDefinition");
			if (!rows.hasNext()) 
			{
				return false;
			}
			Row row = (Row) rows.next();
			cat_id = (Long) row.get("CATEGORYID");
			if(cat_id == null)
			{
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception while trying to check the parent category. ", e);
			return false;
		}
	}

	/**
	 * True only when the query returns a CategoryDefinition row for the given category joined to
	 * the given subcategory. Any query failure returns false.
	 */
	private boolean checkParent(Long cat_id,Long subcat_id) {
		try{
			SelectQueryImpl sqi =  new SelectQueryImpl(Table.getTable("CategoryDefinition"));
			String [] joinCol11 = {"CATEGORYID"};
			String [] joinCol12 = {"CATEGORYID"};	
			Join join1 = new Join("CategoryDefinition","SubCategoryDefinition",joinCol11,joinCol12, 2);
			sqi.addJoin(join1);
			Criteria criteria =  new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),cat_id,0);
			criteria = criteria.and(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),subcat_id, 0);
		
			sqi.setCriteria(criteria);
		
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition","*"));
			sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","*"));	
			logger.log(Level.FINE,"SUBCATEGORYQUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
			DataObject dObj = DataAccessUtil.getInstance().get(sqi);
			if(!dObj.containsTable("CategoryDefinition")){
				return false;
			}
			Iterator rows = dObj.getRows("CategoryDefinition");
			if (!rows.hasNext()) {
				return false;
			}
			Row row = (Row) rows.next();
			cat_id = (Long) row.get("CATEGORYID");
			if(cat_id == null)
				return false;
		}
		catch(Exception e){
			logger.log(Level.SEVERE," Exception while trying to check the parent category. ", e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * True only when a Queue_Technician row exists for both ids. A null id or a failed lookup
	 * gives false.
	 */
	public boolean checkQueueTech(Long queueID, Long techID) {
		boolean check = false;
		try {
			if(techID != null && queueID != null) {
			
			Criteria criteria =  new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID,0);
			criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techID,0));
			
			DataObject dObj = DataAccessUtil.getInstance().get("Queue_Technician", criteria);
			
			if(dObj.containsTable("Queue_Technician")) {
				check = true;
			}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception while trying checkQueueTech() ");
		}
		return check;
	}
	
	/**
	 * Evaluates a rule criteria tree against the request's DataObject. A null criteria matches
	 * everything.
	 */
	public boolean matchesRule(DataObject dataObject, Criteria criteria ) throws Exception {
		if(criteria == null){
			return true;
		}
		Criteria lc = criteria.getLeftCriteria();
		Criteria rc = criteria.getRightCriteria();
		if(lc == null && rc == null){
			String columnName = criteria.getColumn().getColumnName();
			// A lone TO_CC_BCC condition always matches. It is only checked together with
			// RECIPIENT_EMAIL, below.
			if(columnName.equals("TO_CC_BCC")){
				return true;
			}
			logger.log(Level.FINE,"  columnName: "+columnName);
			String tableName  = criteria.getColumn().getTableAlias();
			return isTableRowPresentForCriteria(dataObject, criteria, tableName);
		}else{
			// The operator string carries surrounding spaces. Anything other than " AND " is
			// evaluated as OR.
			String oper = criteria.getOperator();
			if(oper.equals(" AND ")){
				if(lc != null && rc != null && lc.getColumn() != null && rc.getColumn() != null){
					String lcColumnName = lc.getColumn().getColumnName();
					String rcColumnName = rc.getColumn().getColumnName();
					// A TO_CC_BCC/RECIPIENT_EMAIL pair is combined into one criteria and tested
					// against a single row. Both conditions must then hold on the same recipient
					// row, not on two different ones.
					if(
							(lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) 
							|| (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC"))
					){
						Criteria joinedCrit = lc.and(rc);
						String tableName  = lc.getColumn().getTableAlias();
						return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
					}
					return (matches(dataObject, lc) && matches(dataObject, rc));
				}
				return (matches(dataObject, lc) && matches(dataObject, rc));
			}
			else{
				return (matches(dataObject, lc) || matches(dataObject, rc));
			}
		}	
	}

	/**
	 * True when at least one row of tableName in the DataObject satisfies the criteria.
	 */
	private boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception{
		logger.log(Level.FINE,"  tableName: "+tableName);
		logger.log(Level.FINE,"  dataObject {0}", dataObject);
		logger.log(Level.FINE,"  criteria {0}", criteria);
		logger.log(Level.FINE,"  getRow {0}", dataObject.getRow(tableName, criteria));
		return dataObject.getRow(tableName, criteria) != null;
	}

	/**
	 * Builds the query loading the site's rules for reqOperation, together with their
	 * Rule_WOStates, Rule_WOFields and Rule_SelectQuery rows. Rule_WOStates is joined to status,
	 * priority, category, level, queue and technician tables so these values arrive with the rule.
	 */
	private SelectQueryImpl createRuleSelectQuery(Long siteID, String reqOperation) {
		SelectQueryImpl sqi =  new SelectQueryImpl(Table.getTable("RuleDefinition"));
		//Join columns between Rule and Rule_WOStates
		String [] joinCol11 = {"RULEID"};
		String [] joinCol12 = {"RULEID"};	
		Join join1 = new Join("RuleDefinition","Rule_WOStates",joinCol11,joinCol12, 2);
		sqi.addJoin(join1);		

		//Join columns between Rule and Rule_WOFields
		String [] joinCol21 = {"RULEID"};
		String [] joinCol22 = {"RULEID"};	
		Join join2 = new Join("RuleDefinition","Rule_WOFields",joinCol21,joinCol22, 2);		
		sqi.addJoin(join2);

		//Join columns between Rule and Rule_SelectQuery
		String [] joinCol41 = {"RULEID"};
		String [] joinCol42 = {"RULEID"};	
		Join join4 = new Join("RuleDefinition","Rule_SelectQuery",joinCol41,joinCol42, 2);		
		sqi.addJoin(join4);

		// adding joins with StatusDefinition table.
		String [] joinCol51 = {"STATUSID"};
		String [] joinCol52 = {"STATUSID"};		
		Join join5 = new Join("Rule_WOStates","StatusDefinition",joinCol51,joinCol52, 1);		
		sqi.addJoin(join5);

		// adding joins with PriorityDefinition table.
		String [] joinCol61 = {"PRIORITYID"};
		String [] joinCol62 = {"PRIORITYID"};		
		Join join6 = new Join("Rule_WOStates","PriorityDefinition",joinCol61,joinCol62, 1);		
		sqi.addJoin(join6);		

		// adding joins with CategoryDefinition table.
		String [] joinCol71 = {"CATEGORYID"};
		String [] joinCol72 = {"CATEGORYID"};		
		Join join7 = new Join("Rule_WOStates","CategoryDefinition",joinCol71,joinCol72, 1);		
		sqi.addJoin(join7);

		// adding joins with LevelDefinition table.
		String [] joinCol81 = {"LEVELID"};
		String [] joinCol82 = {"LEVELID"};		
		Join join8 = new Join("Rule_WOStates","LevelDefinition",joinCol81,joinCol82, 1);		
		sqi.addJoin(join8);

		// adding joins with QueueDefinition table.
		String [] joinCol91 = {"QUEUEID"};
		String [] joinCol92 = {"QUEUEID"};		
		Join join9 = new Join("Rule_WOStates","QueueDefinition",joinCol91,joinCol92, 1);		
		sqi.addJoin(join9);	

		// adding joins with HelpDeskCrew table.
		String [] joinCol101 = {"TECHNICIANID"};
		String [] joinCol102 = {"TECHNICIANID"};		
		Join join10 = new Join("Rule_WOStates","HelpDeskCrew",joinCol101,joinCol102, 1);		
		sqi.addJoin(join10);

		// adding joins with AaaUser table.
		String [] joinCol111 = {"TECHNICIANID"};
		String [] joinCol112 = {"USER_ID"};		
		// Technician ids are user ids, so the technician's AaaUser row is joined through USER_ID.
		Join join11 = new Join("HelpDeskCrew","AaaUser",joinCol111,joinCol112, 1);		
		sqi.addJoin(join11);

		//select all the columns from tables.
		sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_WOFields", "*"));             
		sqi.addSelectColumn(Column.getColumn("Rule_WOStates", "*"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));

		Criteria ct = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),siteID,0);
		ct = ct.and(new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"),"true",1));
		// The WHENTOEXEC filter is given both reqOperation and woCreatedAndEdited. Rules stored
		// with woCreatedAndEdited are therefore candidates for every reqOperation.
		ct = ct.and(new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), new String[]{reqOperation, woCreatedAndEdited}, 8));
		sqi.setCriteria(ct);
		return sqi;
	}

	public DataObject getBusinessRulesDO(Long siteID, String reqOperation) throws Exception {
		Long brSiteID = null;

		if ( siteID != null) {
			brSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 5);
		}

		// The cache key is the referred site (or DEFAULT_SITE when none) plus the operation, e.g.
		// "DEFAULT_SITE_create" or "5_create", so each operation keeps its own rule set.
		String dynaKey = brSiteID == null ? "DEFAULT_SITE" : brSiteID.toString();
		dynaKey = dynaKey +"_"+reqOperation;

		DataObject brDO = (DataObject) CacheUtil.getFromCache("BUSINESS_RULES_DO", dynaKey);

		if(brDO == null) {
			SelectQueryImpl sql = createRuleSelectQuery(brSiteID, reqOperation);

			// Rules are sorted by ORDERID ascending, so callers see them in their configured
			// order.
			final SortColumn sc = new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"),true);
			sql.addSortColumn(sc);
			brDO = DataAccessUtil.getInstance().get(sql);

			// only the rules of the default site are cached
			if(brDO != null && brSiteID == null) {
				// The cache entry is registered against every table the rule data draws on, from
				// rule definitions down to users and site settings.
				List tableNames = new ArrayList(10);
				tableNames.add("RuleDefinition");
				tableNames.add("Rule_SelectQuery");
				tableNames.add("Rule_WOFields");
				tableNames.add("Rule_WOStates");
				tableNames.add("StatusDefinition");
				tableNames.add("PriorityDefinition");
				tableNames.add("CategoryDefinition");
				tableNames.add("LevelDefinition");
				tableNames.add("QueueDefinition");
				tableNames.add("HelpDeskCrew");
				tableNames.add("AaaUser");
				tableNames.add("SiteConfigSettings");

				CacheUtil.addToCache("BUSINESS_RULES_DO", dynaKey, brDO, tableNames);
			}
		}
		logger.log(Level.FINE, "Business rules data for site "+siteID+" : "+brDO);
		return brDO;
	}

	/**
	 * Formats with exactly fraction_digits decimals using the default locale, so grouping applies.
	 * For example, ("1234.5", 2) gives "1,234.50" in an English locale. Null is treated as "0",
	 * and non-numeric text throws NumberFormatException.
	 */
	public static String formatDigit(String value,int fraction_digits){
		if(value==null){
			value="0";
		}
		double d=Double.parseDouble(value);
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(fraction_digits);
		fmt.setMinimumFractionDigits(fraction_digits);
		return fmt.format(d);
	}

	public void applyRequestDefaultValues(DataObject woDO, String requestTemplate) throws Exception {
		logger.log(Level.FINE,"in applyRequestDefaultValues");
		Row woRow = woDO.getRow("WorkOrder");
		Row wosRow = woDO.getRow("WorkOrderStates");
		Row woudfRow = null;
		Row woudfRow1 = null;

		Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

		SelectQuery rtSQL=WOTemplateUtil.getInstance().getRequestTemplateSQL(requestTemplate);
		DataObject rtDO=DataAccessUtil.getInstance().get(rtSQL);

		String templateName=WOTemplateUtil.getInstance().getTemplateName(new Long(requestTemplate));
		DataObject fcDO=WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName);

		Row rtfRow=rtDO.getRow("RequestTemplate_Fields");
		if (rtfRow == null) {
			logger.log(Level.SEVERE, "no REQUESTTEMPLATE_FIELDS row found for query: " + rtSQL);
			return;
		}
		Long siteID = (Long) woRow.get("SITEID");
		// A missing site becomes 0 so the equals and longValue calls below never see null; it is
		// turned back into null wherever a site lookup is made.
		siteID = (siteID == null ? 0L : siteID);

		logger.log(Level.FINE, "Inside set req default values and condition is {0}", new Boolean(rtfRow.get("CATEGORYID") == wosRow.get("CATEGORYID")));
		Object defValue=null;

		Long category    = (Long) wosRow.get("CATEGORYID");
		Long subCategory = (Long) wosRow.get("SUBCATEGORYID");
		Long item        = (Long) wosRow.get("ITEMID");

		Long defaultCategory    = (Long) rtfRow.get("CATEGORYID");
		Long defaultSubCategory = (Long) rtfRow.get("SUBCATEGORYID");
		Long defaultItem        = (Long) rtfRow.get("ITEMID");

		// Template defaults fill only the first empty level of category, subcategory and item and
		// the levels below it. A lower level is taken only when the levels above it equal the
		// template's, so a template subcategory is never placed under a different category. Each
		// default must also exist in its definition map.
		if (category == null) {

			if (defaultCategory != null && categoryDefinition().containsKey(defaultCategory)) {
				wosRow.set("CATEGORYID", defaultCategory);

				if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
					wosRow.set("SUBCATEGORYID", defaultSubCategory);

					if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
						wosRow.set("ITEMID", defaultItem);
					}
				}
			}
		} else if (subCategory == null) {

			if (defaultCategory != null && defaultCategory.equals(category)) {
				if (defaultSubCategory != null && subCategoryDefinition().containsKey(defaultSubCategory)) {
					wosRow.set("SUBCATEGORYID", defaultSubCategory);

					if (defaultItem != null && itemDefinition().containsKey(defaultItem)) {
						wosRow.set("ITEMID", defaultItem);
					}
				}
			}
		} else if (item == null) {
			if (defaultCategory != null && defaultSubCategory != null && defaultItem != null && defaultCategory.equals(category) && defaultSubCategory.equals(subCategory) && itemDefinition().containsKey(defaultItem)) {
				wosRow.set("ITEMID", defaultItem);
			}
		}

		Long ownerID = null;
		// The template technician wins over the category owner. With a queue row present, the
		// technician must belong to that queue. Without one, the technician must be associated
		// with the site. If the check fails, the owner stays empty.
		if (wosRow.get("OWNERID") ==null) {
			ownerID=(Long)rtfRow.get("TECHNICIANID");
			if (ownerID != null) {
				if(woDO.containsTable("WorkOrder_Queue")) {
					Row woQueueRow = woDO.getRow("WorkOrder_Queue");
					Long groupID = (Long) woQueueRow.get("QUEUEID");
					boolean isTechInGroup = getInstance().checkQueueTech(groupID, ownerID);
					if(isTechInGroup) {
						wosRow.set("OWNERID",ownerID);
						// Assignment time is the request's creation time when known, otherwise the
						// current time.
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
				else {
					Long siteIdTemp = (siteID.longValue() == 0 ? null : siteID );
					boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(ownerID, siteIdTemp );
					if(ownerID != null && isTechInSite) {
						wosRow.set("OWNERID",ownerID);
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
			} else {
				// A failed category-owner lookup is only logged, and the owner is left unset.
				try {
					ownerID=DBUtilities.getInstance().getOwnerForCategory((Long) wosRow.get("CATEGORYID"));
				} catch (Exception ettn) {
					logger.log(Level.FINE,"No owner for category : "+wosRow.get("CATEGORYID"));
				}
				if(ownerID != null && HdServiceDeskUtil.getInstance().testTechInSite(ownerID, siteID))
				{
					if(woDO.containsTable("WorkOrder_Queue")) {
						Row woQueueRow = woDO.getRow("WorkOrder_Queue");
						Long groupID = (Long) woQueueRow.get("QUEUEID");
						boolean isTechInGroup = getInstance().checkQueueTech(groupID, ownerID);
						if(isTechInGroup) {
							wosRow.set("OWNERID",ownerID);
							wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
						}
					}
					else
					{
						wosRow.set("OWNERID",ownerID);
						wosRow.set("ASSIGNEDTIME",new Long(woRow.get("CREATEDTIME")!=null ? (Long)woRow.get("CREATEDTIME"):System.currentTimeMillis()));
					}
				}
			}
		}
		
		Row wo_q_Row = null;
		Long defGroupID = null;
		// A template group is applied only when the request has no queue yet. ownerID is re-read
		// here so it reflects any owner set above.
		if (!woDO.containsTable("WorkOrder_Queue")) {
			if(rtfRow.get("GROUPID") != null) {
				defGroupID = (Long) rtfRow.get("GROUPID");
			}
			if(defGroupID != null ) {
				ownerID = (Long)  wosRow.get("OWNERID");
				// A group outside the request's site is replaced by the same-named group of that
				// site. The site map is reversed to name -> id for the lookup. If no group has
				// that name, no queue row is added.
				if (!HdServiceDeskUtil.getInstance().testGroupInSite(defGroupID,siteID)) {
						siteID = siteID.equals(0L) ? null : siteID;
						String grpName = (String) QueueUtil.getInstance().getAllQueues().get(defGroupID);
						defGroupID=null;
						if(grpName != null && !grpName.equals("")){
						 Map siteGroups = QueueUtil.getInstance().getAllQueues(siteID);
						 Map finalSiteGroups = HdServiceDeskUtil.getInstance().reverseMap(siteGroups);
						 defGroupID = (Long) finalSiteGroups.get(grpName);
						 logger.log(Level.FINE, "Matching group for the request site is "+defGroupID+":"+grpName);
						}   
                        
				}
				
					boolean isTechInGroup = false;
				
				// With no owner, any surviving group is accepted. With an owner, the group is
				// added only if that owner is one of its technicians.
				if(defGroupID != null){
					if(ownerID != null){
						isTechInGroup = getInstance().checkQueueTech(defGroupID, ownerID);
					}
					else{
						isTechInGroup = true;
					}
				}
				if(isTechInGroup) {
					wo_q_Row = new Row("WorkOrder_Queue");
					wo_q_Row.set("QUEUEID",defGroupID);
					wo_q_Row.set("WORKORDERID",woRow.get("WORKORDERID"));
					wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
					woDO.addRow(wo_q_Row);
				}
			}
		}

		if (wosRow.get("PRIORITYID") ==null) {
		 defValue=rtfRow.get("PRIORITYID");
			if(defValue !=null && priorityDefinition().containsKey(defValue)){
				wosRow.set("PRIORITYID",defValue);
			}
		}

		if (wosRow.get("LEVELID") ==null) {
		 defValue=rtfRow.get("LEVELID");
			if(defValue !=null && levelDefinition().containsKey(defValue)){
				wosRow.set("LEVELID",defValue);
			}
		}
		if (wosRow.get("STATUSID") ==null) {
		 defValue=rtfRow.get("STATUSID");
			if(defValue !=null && statusDefinition().containsKey(defValue)){
				wosRow.set("STATUSID",defValue);
			}
		}
		if (woRow.get("MODEID") ==null) {
		 defValue=rtfRow.get("MODEID");
			if(defValue !=null && modeDefinition().containsKey(defValue)){
				woRow.set("MODEID",defValue);
			}
		}
		if (woRow.get("SERVICEID") ==null) {
		 defValue=rtfRow.get("SERVICEID");
				if(defValue !=null && SDUtil.serviceDefinition().containsKey(defValue)){
					woRow.set("SERVICEID",defValue);
				}
		}
		if (woRow.get("TITLE") ==null) {
			if (rtfRow.get("TITLE") !=null && !rtfRow.get("TITLE").equals("") ) {
				woRow.set("TITLE",rtfRow.get("TITLE"));
			} else {
				woRow.set("TITLE","(no subject)");
			}
		}
		// A description of only a single space counts as empty and is replaced by the template's.
		if (woRow.get("DESCRIPTION") ==null || woRow.get("DESCRIPTION").equals("") || woRow.get("DESCRIPTION").equals(" ")) {
			woRow.set("DESCRIPTION",rtfRow.get("DESCRIPTION"));
		}
		// Impact, urgency and request type defaults apply only while the Assets module is enabled.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			if (wosRow.get("IMPACTID") ==null) {
			 defValue=rtfRow.get("IMPACTID");
			 if(defValue !=null && SDUtil.impactDefinition().containsKey(defValue)){
				wosRow.set("IMPACTID",defValue);
			 }
			}
			if (wosRow.get("URGENCYID") ==null) {
			 defValue=rtfRow.get("URGENCYID");
				if(defValue !=null && SDUtil.urgencyDefinition().containsKey(defValue)){
					wosRow.set("URGENCYID",defValue);
				}
			}
			if (wosRow.get("REQUESTTYPEID") ==null) {
			 defValue=rtfRow.get("REQUESTTYPEID");
				if(defValue !=null && SDUtil.requestTypeDefinition().containsKey(defValue)){
					wosRow.set("REQUESTTYPEID",defValue);
				}
			}
			if (wosRow.get("IMPACTDETAILS") ==null) {
				wosRow.set("IMPACTDETAILS",rtfRow.get("IMPACTDETAILS"));
			}
		}
		// Do UDF
		DataObject colAliasDO =  ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
		DataObject serviceCatDO = null;

		// Catalog templates also pull in the service catalog fields and, when a service is set,
		// that service's own custom fields, appended to the work order aliases.
		if (isCatalogTemplate) {
			serviceCatDO =  ServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");

			// retrieve the service table data and add service custom fields
			if (woRow.get("SERVICEID") != null) {
				String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
				colAliasDO.append(ServiceDeskUtil.getInstance().getUDFDO(serviceTableName));
			}
		}

		Iterator caIter = colAliasDO.getRows("ColumnAliases");
		logger.log(Level.FINE, "wo udf row is >> " + woudfRow);
		while (caIter.hasNext()) {
			Row caRow = (Row) caIter.next();

			String udfTableName = (String) caRow.get("TABLENAME");
			woudfRow = woDO.getRow(udfTableName);
			String colName = (String) caRow.get("COLUMNNAME");
			String alsName = (String) caRow.get("ALIASNAME");
			// Form_Customizer stores field names in lower case, so the alias is lower-cased before
			// matching.
			String fldName = alsName.toLowerCase();
			Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, QueryConstants.EQUAL);

			if (woudfRow.get(colName) == null) {
				Object defaultValue = fcDO.getValue("Form_Customizer" , "DEFAULT_VALUE" ,fldCrit);
				if (defaultValue != null) {
					// The column prefix decides the stored type. CHAR keeps the text, LONG and
					// DATE are parsed as Long, and DOUBLE is parsed as Double. An empty default is
					// skipped for numeric columns, but a non-numeric text throws
					// NumberFormatException.
					if (colName.startsWith("UDF_CHAR")) {
						woudfRow.set(colName,defaultValue.toString());
					}

					if (colName.startsWith("UDF_LONG") || colName.startsWith("UDF_DATE")) {
						if(defaultValue != null && !defaultValue.equals("")){
							woudfRow.set(colName, new Long(defaultValue.toString()));
						}
					}

					if (colName.startsWith("UDF_DOUBLE") && !defaultValue.equals("")) {
						woudfRow.set(colName,new Double(defaultValue.toString()));
					}
				}
			}
		}
		logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow);

		// Do UDF for Service Catalog
		if (serviceCatDO != null) {
			Iterator servicecaIter = serviceCatDO.getRows("ColumnAliases");
			logger.log(Level.FINE, "wo udf row is >> " + woudfRow1);
			while (servicecaIter.hasNext()) {
				Row caRow = (Row) servicecaIter.next();

				String udfTableName = (String) caRow.get("TABLENAME");
				woudfRow1 = woDO.getRow(udfTableName);
				String colName = (String) caRow.get("COLUMNNAME");
				String alsName = (String) caRow.get("ALIASNAME");
				String fldName = alsName.toLowerCase();
				Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fldName, QueryConstants.EQUAL);

				if (woudfRow1.get(colName) == null) {
					Object defaultValue = fcDO.getValue("Form_Customizer" , "DEFAULT_VALUE" ,fldCrit);
					if (defaultValue != null) {
						// Service catalog columns carry a GUDF_ prefix, and the same type rules as
						// the work order fields apply.
						if (colName.startsWith("GUDF_CHAR")) {
							woudfRow1.set(colName,defaultValue.toString());
						}

						if (colName.startsWith("GUDF_LONG") || colName.startsWith("GUDF_DATE")) {
							if(defaultValue != null && !defaultValue.equals("")){
								woudfRow1.set(colName, new Long(defaultValue.toString()));
							}
						}

						if (colName.startsWith("GUDF_DOUBLE") && !defaultValue.equals("")) {
							woudfRow1.set(colName,new Double(defaultValue.toString()));
						}
					}
				}
			}
		}
		logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow1);

		// Rows are written back into woDO only after all defaults are set.
		woDO.updateRow(woRow);
		woDO.updateRow(wosRow);
		if (woudfRow != null) {
			woDO.updateRow(woudfRow);
		}
		if (woudfRow1 != null) {
			woDO.updateRow(woudfRow1);
		}
	}

	/**
	 * Fills empty fields from the global defaults without checking them against the definition
	 * maps. Category is set alone, with no subcategory or item.
	 */
	public void applyRequestDefaultValues(DataObject woDO) throws Exception{
		Row woRow = woDO.getFirstRow("WorkOrder");
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		// Do Others
		Row wo_q_Row = null;
		if(!woDO.containsTable("WorkOrder_Queue") && getDefaultGroup() != null) {
			wo_q_Row = new Row("WorkOrder_Queue");
			wo_q_Row.set("QUEUEID",getDefaultGroup());
			wo_q_Row.set("WORKORDERID",woRow.get("WORKORDERID"));
			wo_q_Row.set("CREATEDTIME", System.currentTimeMillis());
			woDO.addRow(wo_q_Row);
		}
		if (wosRow.get("PRIORITYID") ==null) {
			wosRow.set("PRIORITYID",getDefaultPriority());
		}
		if (wosRow.get("CATEGORYID") ==null) {
			wosRow.set("CATEGORYID",getDefaultCategory());
		}
		if (wosRow.get("LEVELID") ==null) {
			wosRow.set("LEVELID",getDefaultLevel());
		}
		if (wosRow.get("STATUSID") ==null) {
			wosRow.set("STATUSID",getDefaultStatus());
		}
		if (woRow.get("MODEID") ==null) {
			woRow.set("MODEID",getDefaultMode());
		}
		woDO.updateRow(woRow);
		woDO.updateRow(wosRow);
	}

	public void setFields(HttpServletRequest request)
	{
		Hashtable fields=new Hashtable();
		// TreeSet keeps each field name once, in sorted order.
		TreeSet mandatorySet=new TreeSet();
		TreeSet editableSet=new TreeSet();
		TreeSet viewableSet=new TreeSet();
		Criteria formCriteria=new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"WorkOrder",QueryConstants.EQUAL);
		Criteria mandatory=new Criteria(Column.getColumn("Form_Customizer","MANDATORY"),true,QueryConstants.EQUAL);
		// The editable and viewable criteria match false, so those sets hold fields that may not
		// be edited or viewed, which is what the attribute names below say.
		Criteria editable=new Criteria(Column.getColumn("Form_Customizer","EDIT"),false,QueryConstants.EQUAL);
		Criteria viewable=new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),false,QueryConstants.EQUAL);
		try{

			logger.log(Level.FINE, "in setFields try block: ##############");

			DataObject dobj1 = DataAccessUtil.getInstance().get("Form_Customizer",formCriteria);

			Iterator list1=dobj1.getRows("Form_Customizer",mandatory);
			while(list1.hasNext())
			{
				Row r=(Row)list1.next();
				String s=(String)r.get("FIELD_NAME");
				mandatorySet.add(s);
			}
			Iterator list2=dobj1.getRows("Form_Customizer",editable);
			while(list2.hasNext())
			{
				Row r=(Row)list2.next();
				String s=(String)r.get("FIELD_NAME");
				editableSet.add(s);
			}
			Iterator list3=dobj1.getRows("Form_Customizer",viewable);
			while(list3.hasNext())
			{
				Row r=(Row)list3.next();
				String s=(String)r.get("FIELD_NAME");
				viewableSet.add(s);
			}
			// All three attributes are set only after every query succeeds. On an exception none
			// of them is set and the error is only logged.
			request.setAttribute("mandatoryFields",mandatorySet);
			request.setAttribute("nonEditableFields",editableSet);
			request.setAttribute("nonViewableFields",viewableSet);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"in setFields ",ex);
		}

	}

    


    /**
     * Creates a WO object from Scheduled Request
     * Used to create a request from Maintenance Task
     *
     * @param sReqID the scheduled request ID
     * @return woID
     */
    public Long createReqFromSReq(Long sReqID, HttpServletRequest request) throws Exception {
        Long woID = null;
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);
        
        // Only when both the scheduled request and its states row are found is anything created;
        // otherwise null is returned.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {

            DataObject woDO = DataAccessUtil.getInstance().constructDataObject();

            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");

            Long statusID = (Long) sWOSRow.get("STATUSID");
            Long queueID = (Long) sWOSRow.get("QUEUEID");
            Long ownerID = (Long) sWOSRow.get("OWNERID");
            Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");
            Long siteID = (Long) sWORow.get("SITEID");
            Long serviceID  = (Long) sWORow.get("SERVICEID");
            
            // A missing or 0 template falls back to the default template.
            if (reqTemplateID == null || reqTemplateID.equals(0L)) {
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Row woRow = new Row("WorkOrder");
            Row wosRow = new Row("WorkOrderStates");
            Row woDesc = new Row("WorkOrderToDescription");
            boolean isPending = true;
            long completedTime = 0;
            long timeSpentOnReq = 0;
            long respondedTime = 0;
            long createdTime = System.currentTimeMillis();
            String woDescription = (String) sWORow.get("DESCRIPTION");
            
            if (woDescription != null) {
                // WorkOrder.DESCRIPTION holds the un-HTML'd text trimmed to 500 characters. The
                // untrimmed text goes to WorkOrderToDescription.
                woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
            }
            woRow.set("DESCRIPTION", woDescription);
            Long reqID = (Long) sWORow.get("REQUESTERID");
            woRow.set("REQUESTERID", reqID);
            woRow.set("TITLE", sWORow.get("TITLE"));
            woDesc.set("FULLDESCRIPTION", sWORow.get("DESCRIPTION"));
            woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
            woRow.set("MODEID", sWORow.get("MODEID"));
            Long [] newCIs = WorkOrderToCIUtil.getInstance().getAllCIsFromSReq(sReqDO);
            if (newCIs != null && newCIs.length > 0) {
                woRow.set("CIID", (Object) newCIs[0]);
                WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
            }
            woRow.set("CREATEDTIME", new Long(createdTime));
            woRow.set("CREATEDBYID", sdUtil.getSystemUser());
            woRow.set("TEMPLATEID", (Object) reqTemplateID);
            woRow.set("SITEID", (Object) siteID);
            woRow.set("SERVICEID", (Object) serviceID);

            woDO.addRow(woDesc);
            
            if (statusID != null) {
                try {
                    // If ISPENDING cannot be read, isPending stays true and the completed and
                    // resolved times stay 0.
                    isPending = (Boolean) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, 0), "ISPENDING");

                    if (!isPending) {
                        completedTime = createdTime;
                        timeSpentOnReq = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            woRow.set("COMPLETEDTIME", new Long(completedTime));
            woRow.set("RESOLVEDTIME", new Long(completedTime));
            woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
            woRow.set("RESPONDEDTIME", new Long(respondedTime));
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID.longValue()));
            
            if(deptID != null){
                woRow.set("DEPTID", deptID);
            }
            wosRow.set("CATEGORYID", sWOSRow.get("CATEGORYID"));
            wosRow.set("SUBCATEGORYID", sWOSRow.get("SUBCATEGORYID"));
            wosRow.set("ITEMID", sWOSRow.get("ITEMID"));
            wosRow.set("PRIORITYID", sWOSRow.get("PRIORITYID"));
            wosRow.set("URGENCYID", sWOSRow.get("URGENCYID"));
            wosRow.set("IMPACTID", sWOSRow.get("IMPACTID"));
            wosRow.set("REQUESTTYPEID", sWOSRow.get("REQUESTTYPEID"));
            wosRow.set("IMPACTDETAILS", sWOSRow.get("IMPACTDETAILS"));
            wosRow.set("STATUSID", statusID);
            wosRow.set("LEVELID", sWOSRow.get("LEVELID"));
            wosRow.set("OWNERID", ownerID);
            wosRow.set("ASSIGNEDTIME", new Long(createdTime));

            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                wosRow.set("HASATTACHMENT", Boolean.TRUE);
            }
            if (queueID != null) {
                Row qRow = new Row("WorkOrder_Queue");
                qRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                qRow.set("QUEUEID", (Object) queueID);
                qRow.set("CREATEDTIME", (Object) Long.valueOf(System.currentTimeMillis()));
                woDO.addRow(qRow);
            }
            
            woDO.addRow((Row) woRow);
            wosRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow((Row) wosRow);
            Row wotRow = new Row("WorkOrder_Threaded");
            wotRow.set("THD_WOID", woRow.get("WORKORDERID"));
            wotRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(wotRow);

            if (sReqDO.containsTable("SWorkOrder_Fields")) {
                Row sWOFRow = sReqDO.getFirstRow("SWorkOrder_Fields");
                Row tempWoRow = woDO.getFirstRow("WorkOrder");
                Row wofRow = new Row("WorkOrder_Fields");
                List columns = sWOFRow.getColumns();
                wofRow.set("WORKORDERID", tempWoRow.get("WORKORDERID"));
                for (int i = 0; i < columns.size(); i++) {
                    String column = (String) columns.get(i);
                    // WORKORDERID is skipped so the scheduled request's id does not overwrite the
                    // new request's id.
                    if (!column.equals("WORKORDERID")) {
                        wofRow.set(column, sWOFRow.get(column));
                    }
                }
                woDO.addRow((Row) wofRow);
            } 
            // Business rules, the priority matrix and the SLA are applied to the unsaved
            // DataObject, so the status is re-read from it afterwards. A status set there wins
            // over the scheduled one.
            Hashtable ruleNotificationList = applyBusinessRule(woDO);
            applyPriorityMatrix(woDO);
            getSLAID(woDO);
            
            Row tempWosRow = woDO.getRow("WorkOrderStates");
            Long tempStatus = (Long) tempWosRow.get("STATUSID");
            if (tempStatus != null) {
                statusID = tempStatus;
            }

            boolean isResolvedStatus = false;
            if((statusID != null) && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
                isResolvedStatus = true;
                // A "Resolved" status from the scheduled request is saved as "Open". The request
                // is resolved through resolveRequest after it is stored and the acknowledgement is
                // sent. isResolvedStatus also keeps the stop-clock hold below from running for it.
                tempWosRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open")); //Open the request so that it will be resolved later
            }
            if (statusID != null && sdUtil.getStatusStopClock(statusID) && !isResolvedStatus) {
                requestHoldOperation(woDO, "hold", request,statusID.toString());
            }
            
            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
            Long ownerIDNew = (Long) wosRowNew.get("OWNERID");
            // The category's default owner is used only when no group was set and no owner came
            // from the scheduled request or the rules.
            if (!woDO.containsTable("WorkOrder_Queue") && ownerIDNew == null && wosRowNew.get("CATEGORYID") != null) {
                ownerIDNew = DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));

                wosRowNew.set("OWNERID", (Object) ownerIDNew);
                wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
                ownerID = ownerIDNew;
            }


            Row woRowNew = woDO.getFirstRow("WorkOrder");
            Long duebytime = (Long)woRowNew.get("DUEBYTIME");
            // The backup-technician check runs only when an owner and a due time exist; a due time
            // of -1 is skipped like null. When no backup is returned, techSiteAssoc stays false
            // and the owner is cleared.
            if (ownerIDNew != null && duebytime != null && duebytime != -1) {
                Long newOwnerID = WorkOrderUtil.getInstance().getBackupTechnician(duebytime, ownerIDNew);
                Boolean techSiteAssoc = false;
                Hashtable queueHash = null;
                Long newsiteID = (Long)woRow.get("SITEID");
                Row qRow = woDO.getRow("WorkOrder_Queue");
                if (newOwnerID != null) {
                    if (qRow != null) {
                        queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
                    }
                    techSiteAssoc = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID, newsiteID);
                }
                // A missing site is passed as 0 to testGroupInSite.
                if (newsiteID == null) {
                    newsiteID = 0l;
                }
                if (techSiteAssoc) {
                    wosRowNew.set("OWNERID", (Object) newOwnerID);
                    wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
                    ownerID = newOwnerID;
                    logger.log(Level.FINE, "The BackupTechnician is assigned as "+newOwnerID.toString());
                    if (qRow != null) {
                        Long groupID = (Long)qRow.get("QUEUEID");
                        // queueHash is filled whenever qRow exists and a backup was found, and
                        // this branch needs both. The group is dropped when the backup is not one
                        // of its members or the group is not in the request's site.
                        if (!queueHash.containsKey(groupID) || !HdServiceDeskUtil.getInstance().testGroupInSite(groupID, newsiteID)) {
                            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                            logger.log(Level.FINE,"The group setting for WO is dropped for GroupID: "+groupID.toString());
                        }
                    }
                } else {
                    // With no backup associated to the site, the request is left unassigned with
                    // an assigned time of 0.
                    wosRowNew.set("OWNERID", (Object) null);
                    wosRowNew.set("ASSIGNEDTIME",(Object) Long.valueOf(0));
                    ownerID = null;
                    logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
                    
                    if (qRow != null) {
                        Long groupID = (Long)qRow.get("QUEUEID");
                        if (!HdServiceDeskUtil.getInstance().testGroupInSite(groupID, newsiteID)) {
                            woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                        }
                    }
                }
            }
            ArrayList escapeList=new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            boolean isTechAssignedByTAA = false;
            logger.log(Level.FINE, "The ownerID before TAA:: {0}", ownerID);
            // Tech auto-assign may change OWNERID in woDO. ownerID follows it only when the call
            // reports an assignment, and that is also what adds the TECHAUTOASSIGN history diff.
            isTechAssignedByTAA = applyTechAutoAssign(woDO, "ADD");
            Long newOwnerID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            logger.log(Level.FINE, "The ownerID after TAA:: {0}", newOwnerID);
            if(isTechAssignedByTAA){
                ownerID = newOwnerID;
            }

            // Child rows copied woRow's WORKORDERID before this add (description, queue, states,
            // threaded, fields), so they are all tied to the same new request. The id is read back
            // from woRow only after the add.
            woDO = ResourcesUtil.getInstance().add(woDO,escapeList);
            woID = (Long) woRow.get("WORKORDERID");
            updateCMDB("CreateRequest", woDO);

            TemplateTaskUtils.getInstance().createScheduleRequestTasks(woID.toString(), sReqID, reqTemplateID);

            // The US locale keeps the folder name, a month abbreviation followed by a four-digit
            // year, the same whatever the server locale.
            SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
            String date = sd.format(Long.valueOf(createdTime));
            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                DataObject attDO = DataAccessUtil.getInstance().constructDataObject();
                Iterator itSWOAtt = sReqDO.getRows("SDeskAttachment");
                Iterator itSDAAtt = sReqDO.getRows("SDeskAttachment");
                while (itSDAAtt.hasNext()){
                    Row sWOARow = (Row) itSWOAtt.next();
                    Row sdaRow = (Row) itSDAAtt.next();
                    Row sdaRowNew = new Row("SDeskAttachment");
                    String attachName = (String) sdaRow.get("ATTACHMENTNAME");
                    String sFile = (String) sdaRow.get("ATTACHMENTPATH");
                    String fileSep = File.separator;
                    // The path is relative to the working directory:
                    // ../fileAttachments/Request/<MonthYear>/<woID>.
                    String attachPath = ".." + fileSep + "fileAttachments" + fileSep + "Request" + fileSep + date + fileSep + woID.toString();
                    sdaRowNew.set("ATTACHMENTNAME", attachName);
                    sdaRowNew.set("ATTACHMENTPATH", (attachPath + File.separator + attachName));
                    sdaRowNew.set("ATTACHMENTSIZE", sdaRow.get("ATTACHMENTSIZE"));
                    attDO.addRow(sdaRowNew);

                    Row woaRow = new Row("WorkOrderAttachment");
                    woaRow.set("ATTACHMENTID", sdaRowNew.get("ATTACHMENTID"));
                    woaRow.set("WORKORDERID", woID);
                    attDO.addRow(woaRow);

                    InputStream stream = null;
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;
                    try {
                        stream = new FileInputStream(new File(sFile));
                        File outputPath = new File(attachPath);
                        // The name is checked before mkdirs, so a rejected attachment name throws
                        // into the catch and opens no output file.
                        File outputFile = resolveInside(outputPath, attachName);
                        outputPath.mkdirs();
                        fos = new FileOutputStream(outputFile);
                        bis = new BufferedInputStream(stream, buf_len);
                        byte bufr[] = new byte[buf_len];
                        int c = 0;
                        int br = 0;
                        // The file is copied in chunks of buf_len (1024) bytes.
                        while ((c = bis.read(bufr, 0, buf_len)) != -1) {
                            fos.write(bufr, 0, c);
                            br += c;
                        }
                        ReplicationUtil.logFileCreation("attachment", attachPath + fileSep + attachName);
                  
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception creating attachment for request", e);
                } finally {
                    if (fos != null) { fos.close(); }
                    if (bis != null) { bis.close(); }
                    if (stream != null) { stream.close(); }
                }
                }
                ResourcesUtil.getInstance().add(attDO);
            }
            
            // The technician and assignment notices go out only when the request ended up with an
            // owner.
            if(ownerID != null){
            notifyOnRequest(woID, ownerID, "Technician", woDO);
            notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequestAssignReqrNotify", woDO);                
            }
    
            // A failure notifying group members is logged and written to the error log. It does
            // not stop request creation.
            if(woDO != null && woDO.containsTable("WorkOrder_Queue")) {
                try{
                    QueueUtil.getInstance().checkAndSendQNotification(woID);
                }catch(Exception ex){
                    String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE, msg,ex);
                    try{
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                    }catch(Exception se){
                        logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group." ,se);
                    }
                }       
            }     
            notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequesterAck", woDO);
            // The request is resolved only after the requester acknowledgement has been sent.
            if(isResolvedStatus){
                resolveRequest(woID.toString(), sdUtil.getSystemUser(), ServiceDeskUtil.getInstance().getScheme());
            } 
            notifyOnRequest(woID,null,"TechIntimation",woDO);
            checkAndSendBRNotification(ruleNotificationList, woID);
            
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
            // The history entry is credited to the AaaUser whose FIRST_NAME is "System".
            Long userID = (Long) dbUtils.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0), "USER_ID");
            historyRow.set("OPERATIONOWNERID", userID);
            historyRow.set("OPERATION", "CREATE");
            if (request != null) {
                historyRow.set("DESCRIPTION", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success"), woID.toString(), sReqID.toString()));
            } else {
                historyRow.set("DESCRIPTION", "New request with ID " + woID.toString() + ", created from Preventive Maintenance Task " + sReqID.toString());
            }
            historyRow.set("OPERATIONTIME", new Long(createdTime));
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);
            if(isTechAssignedByTAA){
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                woHistoryDiffRow.set("CURRENT_VALUE", "YES");  
                historyDO.addRow(woHistoryDiffRow);
                // The history row and its diff row share one HISTORYID.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
            }
            ResourcesUtil.getInstance().add(historyDO);
        }
        logger.log(Level.FINE," woID {0}", woID);
        return woID;
    }

    /**
     * Gets the SQ to the get Scheduled Request for creating Request
     *
     * @param sReqID the scheduled request ID
     * @return SelectQueryImpl
     */
    private SelectQueryImpl getSReqSelectQuery(Long sReqID) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderToCI", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderAttachment", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), (Object) sReqID, 0));

        String c1[] = {"WORKORDERID"};
        String c2[] = {"WORKORDERID"};
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", c1, c2, 2);
        sq.addJoin(j1);

        String c21[] = {"WORKORDERID"};
        String c22[] = {"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", "SWorkOrder_Fields", c21, c22, 1);
        sq.addJoin(j2);


        String c31[] = {"WORKORDERID"};
        String c32[] = {"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrderAttachment", c31, c32, 1);
        sq.addJoin(j3);

        String c41[] = {"ATTACHMENTID"};
        String c42[] = {"ATTACHMENTID"};
        Join j4 = new Join("SWorkOrderAttachment", "SDeskAttachment", c41, c42, 1);
        sq.addJoin(j4);

        String c51[] = {"WORKORDERID"};
        String c52[] = {"WORKORDERID"};
        Join j5 = new Join("SWorkOrder", "SWorkOrderToCI", c51, c52, 1);
        sq.addJoin(j5);

        logger.log(Level.FINE," Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }

    
    /**
     * Element 0 of inlineVector is a Vector of file names. Element 1 is a Hashtable from each name
     * to its bytes. Each file is written under ../inlineimages/WorkOrder/<woID>. A failed write is
     * printed and the next name is tried.
     */
    public void storeInlineImages(Vector inlineVector, Long woID) throws Exception {

        String appHome = ".." + File.separator + "inlineimages"+File.separator+"WorkOrder" + File.separator + woID.toString();
        File f1 = new File(appHome);
        // The directory is created before any name is checked, so it exists even when every name
        // is rejected.
        f1.mkdirs();

        Vector name_Vector = (Vector) inlineVector.get(0);
        Hashtable fileHash = (Hashtable) inlineVector.get(1);

        for (int j = 0; j < name_Vector.size(); j++) {
            FileOutputStream fos = null;

            String fileName = (String) name_Vector.get(j);
            try {
                // Names that resolve outside the directory throw into the catch below and are not
                // written.
                fos = new FileOutputStream(resolveInside(f1, fileName));
                int c = 0;
                int br = 0;
                byte bufr[] = (byte[]) (byte[]) fileHash.get(fileName);
                fos.write(bufr);
                ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(appHome)+ File.separator+fileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
        boolean complete = true;
    }

    /**
     * Stores the files for the "Request" module; see the three-argument overload.
     */
    public Hashtable storeInlineImages(LinkedHashMap fileHash, Long woID) throws Exception {
        return storeInlineImages(fileHash, woID, "Request");
    }

    /**
     * Builds base/name and accepts it only if its canonical path lies strictly below the canonical
     * base directory. Names like "../x" or absolute paths fail with an IOException. A name
     * resolving to the base directory itself also fails, because the check requires a separator
     * after the base path.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Writes each stream in fileHash to disk under its key and closes every stream. Returns
     * SRC_PATH every time. ATTACHMENT_NAMES is present only if at least one file was stored.
     * ATTACHMENT_SIZES may hold null. Names and sizes are parallel comma-joined lists in fileHash
     * order, e.g. "a.png,b.png" with "2048,512".
     */
    public Hashtable storeInlineImages(LinkedHashMap fileHash, Long modID, String module) throws Exception
    {
    	if(module == null || module.equals("")){
    		module = "Request";
    	}
		String appHome = null;
		if(module.equals("Conversation")){
			// The path is relative, so it resolves against the process working directory. Any
			// module other than Conversation is stored under WorkOrder.
			appHome = ".."+File.separator+"inlineimages"+File.separator+module+File.separator+AttachmentUtil.getInstance().getFolderNameForID(modID)+File.separator+modID.toString();
		}else{
			appHome = ".."+File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+modID.toString();
		}
    	File f1= new File(appHome);
        // The result is ignored, so an existing folder is fine. A folder that can't be created
        // shows up later as a per-file write failure.
        f1.mkdirs();

        Iterator iter = fileHash.keySet().iterator();
		String attachments = null;
		String attSize = null;

		while(iter.hasNext())
		{
			BufferedInputStream bis = null;
			FileOutputStream fos = null;

			String fileName = (String)iter.next();
			try {
				bis = (BufferedInputStream) fileHash.get(fileName);
				// A rejected name is left out of both returned lists. The finally block still
				// closes its stream.
				if(!isInsideFolder(f1, new File(appHome+File.separator+fileName))) {
					logger.log(Level.WARNING, "storeInlineImages() skipping inline image {0} as it resolves outside {1}", new Object[]{fileName, appHome});
					continue;
				}
				fos = new FileOutputStream(appHome+File.separator+fileName);

				int c =0;
				int br =0;

				byte bufr[] = new byte[buf_len];
				while((c = bis.read(bufr, 0, buf_len))!=-1) {
					fos.write(bufr, 0, c);
					br = br+c;
				}
				// Logged only after the whole file is written, so a copy that fails partway is
				// never replicated.
				ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(appHome)+File.separator+fileName);

				if (attachments != null)
					attachments = attachments + "," + fileName;
				else
					attachments = fileName;

				if (attSize != null)
					attSize = attSize + "," + new Integer(br).toString();
				else
					attSize = new Integer(br).toString();

			} catch(Exception e) {
				// One failing file is printed and skipped, and the loop goes on. A file that fails
				// here is not added to the names or sizes.
				e.printStackTrace();
			} finally {
				if(fos != null){
					// An IOException thrown by close() leaves this method, and the remaining files
					// are not processed.
					fos.close();
				}
				if(bis != null){
					bis.close();
				}
			}
		}
		logger.log(Level.FINE, "storeInlineImages() attachmentName {0}, attachmentPath {1}, attachmentSize {2}", new Object[]{attachments,appHome,attSize});
		Hashtable ht = new Hashtable();
		ht.put("SRC_PATH",appHome);

		if(attachments != null) {
			ht.put("ATTACHMENT_NAMES",attachments);
		}

		if(attSize != null) {
			ht.put("ATTACHMENT_SIZES", attSize );
		}

		return ht;
    }

    /**
     * Canonicalizing both paths resolves ".." segments and links before comparing, so a name like
     * "../x.png" is judged by where it really lands. The appended separator stops a sibling with a
     * longer name from matching. For example, "/a/WorkOrder/123/i.png" does not start with
     * "/a/WorkOrder/12/". It also rejects the folder itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
    	String basePath = folder.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	return filePath.startsWith(basePath + File.separator);
    }

    /**
     * Custom notification for WO module
     * <br>Sends a system error notification mail to the configured escalation users
     */
	public void notifySystemError(String _title, String _content){


		logger.log(Level.FINE, "notifySystemError called");
		String toAddress = null;
		String messageID = null;
 		String title = "SDP Notification: "+_title;
		String header = "Product Name : " + SDDataManager.getInstance().getProductName();
		header += "<br>Build No. : " + SDDataManager.getInstance().getBuildNumber();
		header += "<br><p>            System Error Notification\t\t\t\t\t</p><hr><br>";

		String footer = "<br><br><hr><br>";		
		footer += "Mail your Queries at support@helpdesk.example<br>";				
		
		String content = header + _content + footer;
		
		try {
			// One fetch reads every SystemErrorNotification row. crEscID and crEmail then pick
			// single rows from that fetched object without another query.
			Criteria cr  = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SystemErrorNotification",0);
			Criteria crEscID = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",0);
			Criteria crEmail = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),"EmailSystemError",0);

			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);

			if (globalconfDO.isEmpty())
				logger.log(Level.FINE, "System is not configured to notify anyone on system errors.");
			else{
				Row emailRow = globalconfDO.getRow("GlobalConfig",crEmail);
				String toNotify = (String)emailRow.get("PARAMVALUE");

				if(toNotify != null && toNotify.equalsIgnoreCase("on")){
					Row gcrow = globalconfDO.getRow("GlobalConfig",crEscID);
                    // The escalation ID is stored as text. A non-numeric value throws here and is
                    // caught below.
                    Long escToID = new Long((String) gcrow.get("PARAMVALUE"));

					logger.log(Level.FINE, "calling escalation ID {0}", escToID);
					Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID,"E-Mail");
					Enumeration en = hash.keys();
					logger.log(Level.FINE, " hash "+hash);
					// Hashtable order is not fixed, so the address order can vary. With no users,
					// toAddress stays null.
					while(en.hasMoreElements())
					{
						Long temp = (Long)en.nextElement();
						if(toAddress != null)
						{
							toAddress = toAddress + ","+(String)hash.get(temp);
						}
						else
						{
							toAddress = (String)hash.get(temp);
						}
					}
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null);

					NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1),null,title,content,"",messageID,toAddress,null,null,null,"Request");
				}
				else{
					logger.log(Level.FINE, "toNotify is off. No Notification send");
				}
			}
		} catch (Exception nsee) {
			logger.log(Level.FINE, "Exception while notifuing system error {0}", nsee );
		}
	}

	public SelectQuery  getSelectQuery(String viewName, Long userID, HashMap hash)throws Exception{
		return getSelectQuery(null,viewName,userID,hash);
	}

	public SelectQuery  getSelectQuery(String globalViewName,String viewName, Long userID, HashMap hash)throws Exception{
		return getSelectQuery(globalViewName, viewName, null, userID, hash, null);
	}

	/*
	 * Builds the request view query, filling the view parameters and adding the
	 * user defined field columns of WorkOrder and Service Catalog.
	 */
	public SelectQuery  getSelectQuery(String globalViewName,String viewName, String fromModule, Long userID, HashMap hash, HttpServletRequest request)throws Exception{
		// This is a static field shared by all callers, set before the null check. It holds the
		// view of the most recent call.
		WorkOrderUtil.currentView=viewName;
		if(viewName == null) {
			return(null);
		}
		HashMap values = new HashMap();
		logger.log(Level.FINE, "UserID : {0}",userID);

		if(viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("Onhold_User")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("Closed_User")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("All_User")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Open_Requester")) {


			values.put("USER_ID",userID);
		}  else if(viewName.equals("Waiting_Update")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Updated_By_Me")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Onhold_Requester")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Overdue_Requester")) {
			values.put("USER_ID",userID);
		}  else if(viewName.equals("Closed_Requester")) {
			values.put("USER_ID",userID);
		} else if(viewName.equals("All_Requester")) {
			values.put("USER_ID",userID);
		}else if(viewName.equals("Overdue_System")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
		}else if(viewName.equals("Overdue_System")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
		} else if(viewName.equals("Overdue_System_Today")) {
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			Calendar cal2 = new GregorianCalendar(Locale.US);
			// For Dashboard, cal2 stays at the current time. cal1 moves only when a "min"
			// attribute exists. The lenient calendar carries overflow, e.g. 14:50 plus 30 gives
			// minute 80, which becomes 15:20.
			if(fromModule!=null && "Dashboard".equals(fromModule))
			{				
				int minutes = cal.get(Calendar.MINUTE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				String minStr = (String)request.getAttribute("min");
				if(minStr!=null)
				{
					minutes = minutes + Integer.parseInt(minStr);
					cal1.set(year,month,day,hour,minutes);
				}
			}
			else
			{
			// set() leaves the milliseconds from creation in place, so these bounds keep them. The
			// All_Requests branch below trims them.
			cal1.set(year,month,day,23,59,59);
			cal2.set(year,month,day,0,0,0);
			}
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME",new Long(timeMillis));
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME",new Long(timeMillis1));
		} else if(viewName.equals("Overdue_User")) {
			long timeMillis = new Date().getTime();
			values.put("TIMEFACTOR",new Long(timeMillis));
			values.put("USER_ID",userID);
		} else if(viewName.equals("Due_Today_User")) {
			Calendar cal = new GregorianCalendar(Locale.US);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);

			Calendar cal1 = new GregorianCalendar(Locale.US);
			cal1.set(year,month,day,23,59,59);
			Date dt1 = cal1.getTime();
			long timeMillis = dt1.getTime();
			values.put("ENDTIME",new Long(timeMillis));

			Calendar cal2 = new GregorianCalendar(Locale.US);
			cal2.set(year,month,day,0,0,0);
			Date dt2 = cal2.getTime();
			long timeMillis1 = dt2.getTime();
			values.put("CURRENTTIME",new Long(timeMillis1));
			values.put("USER_ID",userID);

		} else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
		{
			if(fromModule!=null && "Dashboard".equals(fromModule))
			{				
				Calendar cal = new GregorianCalendar(Locale.US);
				// The "day" attribute is required here, since a missing value fails in parseInt.
				// Adding to DAY_OF_YEAR crosses year ends, e.g. day=1 on the first of January
				// gives the 31st of December of the prior year.
				int i = Integer.parseInt((String)request.getAttribute("day"));	
				cal.add(Calendar.DAY_OF_YEAR, -i);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				Calendar cal1 = new GregorianCalendar(Locale.US);
				Calendar cal2 = new GregorianCalendar(Locale.US);
				cal1.set(year,month,day,23,59,59);
				cal2.set(year,month,day,0,0,0);	
				Date dt1 = cal1.getTime();
				long timeMillis = dt1.getTime();
				// For example, 86399999 becomes 86399000.
				timeMillis = (timeMillis/1000)*1000;//To not have miliseconds in the time
				values.put("ENDTIME",new Long(timeMillis));
				Date dt2 = cal2.getTime();
				long timeMillis1 = dt2.getTime();
				timeMillis1 = (timeMillis1/1000)*1000;//To not have miliseconds in the time
				values.put("CURRENTTIME",new Long(timeMillis1));
			}
		}
		else if(viewName.equals("SearchNWorkOrder")) {
			// The caller's map is used as is and may be null.
			values = hash;
		}else if(viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester")|| viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User")) {
			values.put("USER_ID",userID);
		} 
		else if(viewName.endsWith("_QUEUE")){
			
			// The caller's map is filled in place and gets QUEUENAME and USER_ID added. For
			// example, "Hardware_QUEUE" gives QUEUENAME "Hardware". ALL_QUEUE gets no QUEUENAME.
			values = hash;
			if(values == null){
				values = new HashMap();
			}
			//Need to have QUEUENAME in the hashmap only for queue section
			if(!viewName.equals("ALL_QUEUE")){
				values.put("QUEUENAME", viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
			}
			values.put("USER_ID",userID);
		} else if(viewName.endsWith("_Department")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
			values.put("USER_ID",userID);
			values.put("DEPT_ID", deptID);
		} else if(viewName.endsWith("_Site")){
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);			
			Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
			values.put("USER_ID",userID);
			values.put("SITE_ID", siteID);
		}
		SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName,viewName,fromModule,values,request);

		String [] joinColumnName = {"WORKORDERID"};	
        Join jWOF= new Join("WorkOrder", "WorkOrder_Fields", joinColumnName, joinColumnName,"wo","WorkOrder_Fields", 1 );
        ArrayList tableNames = new ArrayList(1);
 		tableNames.add("ColumnAliases");
 		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
        // The join and the WorkOrder_Fields columns are added only when user defined fields exist,
        // so the query has no extra table otherwise.
        if(udfDO.containsTable("ColumnAliases"))
        {
            sq.addJoin(jWOF);
            sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", "WORKORDERID"));
            Iterator iter = udfDO.getRows("ColumnAliases");
            while(iter.hasNext())
            {
                Row caRow = (Row) iter.next(); 
                String colName = (String)caRow.get("COLUMNNAME");
                sq.addSelectColumn(Column.getColumn("WorkOrder_Fields", colName)); 
            }
        }
        
        String [] joinColumnName2 = {"WORKORDERID"};	
        Join jSCAF= new Join("WorkOrder", "ServiceCatalog_Fields", joinColumnName2, joinColumnName2,"wo","ServiceCatalog_Fields", 1 );
 		DataObject gudfDO = HdServiceDeskUtil.getInstance().getUDFDO("ServiceCatalog_Fields");
        
        
        if(gudfDO.containsTable("ColumnAliases"))
        {
            sq.addJoin(jSCAF);
            sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "WORKORDERID"));
            Iterator iter = gudfDO.getRows("ColumnAliases");
            while(iter.hasNext())
            {
                Row caRow = (Row) iter.next(); 
                String colName = (String)caRow.get("COLUMNNAME");
                sq.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", colName)); 
            }
        }
		
		logger.log(Level.FINE, "SelectQuery framed for fetching Request view : {0} is {1}",new Object[]{viewName, sq});

		// The modified query is returned, not sq. The SQL text is built only for the log line
		// below, but it is built at every log level.
		SelectQuery qry = (SelectQuery) com.adventnet.db.api.RelationalAPI.getInstance().getModifiedQuery(sq);
		String sql = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.FINE, "SELECT QUERY IS >>> "+sql);
		return qry;
	}
     /***
     * Method returns the map of the list of udf fields
     * @param Boolean order
     * @return HashMap
     */
    public HashMap getUDFAliasesMap(Boolean order){
        // With order null, returns null. With order false, the map is COLUMNNAME to ALIASNAME and
        // is cached, tied to the ColumnAliases table. With order true, it is ALIASNAME to
        // COLUMNNAME and is rebuilt on every call.
        DataObject daob = null;
        HashMap udfAliases = null;
        if(order == null){
            return null;
        }
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        if(order == false){
            udfAliases = (HashMap)CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases",tableNames,true);
        }

        if(udfAliases == null){
            logger.log(Level.FINE, "Cache does not have udfAliases MAP");
            try{
                SelectQueryImpl  sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",2);
                c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"ServiceCatalog_Fields",2));
                sql.setCriteria(c);
                daob = DataAccessUtil.getInstance().get(sql);
            }catch(Exception daobExp){
                logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object",daobExp);
            }

            // If the fetch above failed, daob is null. The exception is logged and an empty map is
            // returned, and for order false that empty map is also cached.
            try {
                udfAliases = new HashMap();
                Iterator additional_fields = (Iterator) daob.getRows("ColumnAliases");
                while(additional_fields.hasNext()) {
                    Row UDFRow = (Row) additional_fields.next();
                    if(order == true){
                        udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
                    }else if(order == false){
                        udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
                    }
                }
                logger.log(Level.FINE, "Order "+order+" udfAliases is {0} ", udfAliases);
            }    catch (Exception initudfexp) {
                logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
            }
            if(order == false){
				logger.log(Level.FINE, "Going to add the column aliases cache : {0}",udfAliases);
                CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases",udfAliases,tableNames);

            }
        }
        return udfAliases;
    }


	/**
	 * Resolves the template to its parent service through the cached templates object, then maps
	 * COLUMNNAME to ALIASNAME for the WorkOrder, ServiceCatalog and service-specific field tables.
	 * The result is not cached.
	 */
	public HashMap getServiceUDFAliasesMap(Long templateId) throws Exception{
		
        DataObject daob = null;
        HashMap udfAliases = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");

		DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
		Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
		// A templateId with no template row throws here, before any query runs.
		Long serviceId = (Long)servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
		
        String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
		
        try{
            SelectQueryImpl  sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"ServiceCatalog_Fields",2);
			c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),serviceCattable,2));
            c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",0));
			sql.setCriteria(c);
            daob = DataAccessUtil.getInstance().get(sql);
        }catch(Exception daobExp){
            logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object",daobExp);
        }

        try {
            udfAliases = new HashMap();
            Iterator additional_fields = (Iterator) daob.getRows("ColumnAliases");
            while(additional_fields.hasNext()) {
                Row UDFRow = (Row) additional_fields.next();
                // If a column name appears in more than one table, the later row overwrites the
                // earlier one.
                udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
            }
        }    catch (Exception initudfexp) {
            logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
        }
        return udfAliases;
	}

	/**
	 * Fetches the task together with its link rows to a work order, a problem or a change. All
	 * three joins hang off TaskTable on TASKID.
	 */
	public DataObject getTaskDetails(Long taskId)  throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
		sq.addSelectColumn(Column.getColumn("TaskTable","*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ProblemToTaskTable","*"));
		sq.addSelectColumn(Column.getColumn("ChangeDetailsToTaskTable","*"));

		String [] base = {"TASKID"};
		String [] derived = {"TASKID"};
		Join j1 = new Join("TaskTable","WorkOrderToTaskTable",base,derived,1);
		Join j2 = new Join("TaskTable","ProblemToTaskTable",base,derived,1);
		Join j3 = new Join("TaskTable","ChangeDetailsToTaskTable",base,derived,1);

		sq.addJoin(j1);
		sq.addJoin(j2);
		sq.addJoin(j3);
		sq.setCriteria(new Criteria(Column.getColumn("TaskTable", "TASKID"),taskId,0));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);	

		return dObj;

	}

	public Boolean checkClosability(String requestID, ArrayList fields){
		// Delegates with a null third argument.
		return checkClosability(requestID, fields, null);
	}
		
	/**
	 * Returns true unless a mandatory field of the CloseRequest form is unfilled. The name or
	 * message for each unfilled field is appended to the caller's fields list, so that list must
	 * be mutable. Exceptions are logged, and the value reached so far is returned.
	 */
	public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO)
	{
		logger.log(Level.FINE, "Entering WorkOrderUtil.checkClosability");
		Boolean closability = true;
		boolean reqChargePresent = false;
		// Maps a form field name to {column, table} in the work-order DataObject. For group and
		// resolution the mapped column is a key column, so what is checked is whether the row
		// exists.
		HashMap field_table = new HashMap();
		field_table.put("mode",new String[]{"MODEID", "WorkOrder"}); 
		field_table.put("site",new String[]{"SITEID", "WorkOrder"}); 
		field_table.put("level",new String[]{"LEVELID", "WorkOrderStates"}); 
		field_table.put("technician",new String[]{"OWNERID", "WorkOrderStates"}); 
		field_table.put("group",new String[]{"WORKORDERID","WorkOrder_Queue"}); 
		field_table.put("category",new String[]{"CATEGORYID", "WorkOrderStates"}); 
		field_table.put("subcategory",new String[]{"SUBCATEGORYID", "WorkOrderStates"}); 
		field_table.put("item",new String[]{"ITEMID", "WorkOrderStates"}); 
		field_table.put("priority",new String[]{"PRIORITYID", "WorkOrderStates"}); 
		field_table.put("description",new String[]{"FULLDESCRIPTION", "WorkOrderToDescription"});  //No I18N
		field_table.put("resolution",new String[]{"REQUESTID", "RequestResolution"}); 
		field_table.put("urgency",new String[]{"URGENCYID", "WorkOrderStates"});  //No I18N
		field_table.put("impact",new String[]{"IMPACTID", "WorkOrderStates"}); 
		field_table.put("requestType",new String[]{"REQUESTTYPEID", "WorkOrderStates"}); 
		field_table.put("service",new String[]{"SERVICEID", "WorkOrder"}); 
		HashMap udfs = getUDFAliasesMap(true); 
		logger.log(Level.FINE,"udf hashmap {0}", udfs);

		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId(); 
			Locale locale = ResourcesUtil.getInstance().getLocale(userId);
			SDResourceBundle bnd = new SDResourceBundle(locale);

			// The caller may pass a null or empty DataObject, and it is then loaded by requestID.
			// A requestID that does not parse as a long throws inside the try, so the method
			// returns true.
			if(woDO==null || woDO.isEmpty()){
				woDO = getWorkOrderPersonality(new Long(requestID));
				logger.log(Level.FINE, "data object forPersonality WorkOrder {0}", woDO);
			}

			if(woDO==null){
				return false;
			}
			// Charge rows are merged into woDO, and the flag is set here because the timespent
			// rule below relies only on it.
			DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requestID, 0)); //No I18N
			if(reqChargeDO!=null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")){
				reqChargePresent = true;
				woDO.append(reqChargeDO);
			}

			Row woRow = woDO.getRow("WorkOrder"); 
			Long reqTemplateID = (Long)woRow.get("TEMPLATEID");
			String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
			Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
			// Resolution is added to the template field set, so a mandatory resolution is checked
			// whatever the template lists.
			templateFieldSet.add("resolution");
			logger.log(Level.FINE, "templateFieldSet "+templateFieldSet);
			Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0); //No I18N
			Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.valueOf(true), 0); //No I18N
			closeReqCrit = closeReqCrit.and(mandCrit);
			DataObject crDO= DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit); //No I18N
			Iterator fcIter = crDO.getRows("Form_Customizer"); //No I18N
			
			while(fcIter.hasNext()){
				String fieldName=null;
				String tableName = null;
				Row testRow = null;
				Object value=null;
				Row frow=(Row) fcIter.next();
				String fName = (String) frow.get("FIELD_NAME"); //No I18N
				String[] tempStr = (String[]) field_table.get(fName);
				logger.log(Level.FINE, "tempStr : "+tempStr);
				logger.log(Level.FINE, "fname for check is  : "+fName); //No I18N
				if( tempStr != null)
				{	
					fieldName = tempStr[0];
					tableName = tempStr[1];
					logger.log(Level.FINE, "checking default field "+fieldName); //No I18N
					// Template field names may be stored exactly or in lower case, so both forms
					// count as present.
					if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()) ) {
							
						if(woDO.containsTable(tableName)) {
							testRow = woDO.getRow(tableName); 
							logger.log(Level.FINE,"FIELDNAME : "+fieldName+" TABLENAME : "+ tableName+" FIELDVALUE : {0}", testRow.get(fieldName)); //No I18N
							value = testRow.get(fieldName);
							// For description an empty string counts as unfilled. Other default
							// fields are unfilled only when null.
							if("description".equals(fName)){
								logger.log(Level.FINE,"description value is "+value); //No I18N
								if(!"".equals(value) && value!=null)
									continue;
								fields.add(fName);
								closability = false;
							}
							else if(value == null) {
								fields.add(fName);
								closability = false;
							}
						}
						else {
							logger.log(Level.FINE, "Table {0} not present", tableName);
							fields.add(fName);
							closability = false;
						}
					}
					else
						logger.log(Level.FINE, "Skipping field. "+fieldName+" does not exists in template "+reqTemplateName);
				}
				else{
					
					// Any task matched by the pending-task criteria blocks closing. A localized
					// message is added instead of the field name.
					if(fName.equals("tasks")) { //No I18N
						String taskTableName = "WorkOrderToTaskDetails";//No I18N
						SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails")); //No I18N
						tsql.addSelectColumn(Column.getColumn("TaskDetails","*")); //No I18N
						tsql.addSelectColumn(Column.getColumn(taskTableName,"*")); //No I18N
						Join jn = new Join("TaskDetails",taskTableName,new String[]{"TASKID"},new String[]{"TASKID"},2);//No I18N
						tsql.addJoin(jn);
						Criteria crit1 = new Criteria(Column.getColumn(taskTableName,"WORKORDERID"),requestID, 0);//No I18N
						sdUtil.getStatusID("Closed"); //No I18N
						Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
						tsql.setCriteria(crit1.and(crit2));
						DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
						if(tasksDO.containsTable("TaskDetails")){ //No I18N
							fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks"));
							closability = false;
						}
					}
					else if(fName.equals("timespent")){
						logger.log(Level.FINE, "Inside time spent");
						logger.log(Level.FINE, "requestID is "+requestID);
						// Any WorkOrderToCharge row for the request satisfies a mandatory
						// timespent, whatever its amount.
						if(!reqChargePresent){
							logger.log(Level.FINE, "No DO found");
							fields.add(bnd.getString("sdp.requests.common.worklog")); //No I18N
							closability = false;
						}
					}
					else {
						String temp = (String)udfs.get(fName); //No I18N
						logger.log(Level.FINE, "Checking UDF field "+temp+" "+fName); //No I18N
						if( temp != null)
						{	
							fieldName = temp;
							tableName = "WorkOrder_Fields"; //No I18N
							if(templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase()) ) {
								if(woDO.containsTable(tableName)) {
									testRow = woDO.getRow(tableName); 
									logger.log(Level.FINE,"FIELDNAME : "+fieldName+" TABLENAME : "+ tableName+" FIELDVALUE : {0}", testRow.get(fieldName)); //No I18N
									value = testRow.get(fieldName);
									// A UDF value that is null, blank after trimming, or exactly
									// "-" counts as unfilled.
									if(value == null || value.toString().trim().equals("") || value.toString().equals("-")) {

										fields.add(fName);
										closability = false;
									}
								}
								else {
									logger.log(Level.FINE, "Table {0} not present", tableName);
									fields.add(fName);
									closability = false;	
								}
							}
							else
								logger.log(Level.FINE, "Skipping field. "+fName+" does not exists in template "+reqTemplateName);
						}
						else
							logger.log(Level.FINE,fName.toString()+"  Not a UDF field or obsolete one. Unknown aliasName"); //No I18N							
					}
								
				}
			}

		}
		catch (Exception cce) {
			logger.log(Level.SEVERE, "exception while checking closability ", cce); //No I18N			
		}
		logger.log(Level.FINE, "notFilled : "+fields);
		logger.log(Level.FINE, "WorkOrder closability = "+closability);
		return closability;
	}

	/**
	 * True only when an AgingDays value exists and is neither "0" nor empty. For example "5" gives
	 * true, while "0", "" or no row gives false.
	 */
	public Boolean isAgingEnabled() throws Exception {
		logger.log(Level.FINE,"in isAgingEnabled "); //No I18N
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //No I18N
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //No I18N
		Object val= DBUtilities.getInstance().getResultObject("GlobalConfig", cr, "PARAMVALUE"); //No I18N

		if (val!=null && !val.toString().equals("0") && !val.toString().equals("")) {
			return true;
		}
		else
			return false;
	}

	/**
	 * Aging is disabled by deleting the config row, not by storing 0. isAgingEnabled then sees no
	 * value and returns false.
	 */
	public void disableAging() throws Exception {
		logger.log(Level.FINE,"in disableAging");
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2); //No I18N
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2)); //No I18N
		DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr); //No I18N
		if(dob.containsTable("GlobalConfig")) {
				Row ragRow = dob.getRow("GlobalConfig"); 
				ResourcesUtil.getInstance().getPersistenceRemote().delete(ragRow);
				logger.log(Level.FINE,"Request Aging Disabled"); //No I18N
		}
	}

	/**
	 * Auto-closes requests in Resolved status whose AUTOCLOSETIME passes the time check against
	 * now, limited to rows with ISPARENT true.
	 */
	public void checkAgedRequests() throws Exception {
		logger.log(Level.FINE,"in checkAgedRequests ..."); //No I18N
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
		Join woStates = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},2); //No I18N
		Long resolvedID = sdUtil.getStatusID("Resolved"); //No I18N
		Criteria aged = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),resolvedID,0); //No I18N
		aged = aged.and(new Criteria(Column.getColumn("WorkOrder","AUTOCLOSETIME"), Long.valueOf(System.currentTimeMillis()), 7)); //No I18N
		Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);  //No I18N
        aged = aged.and(trashCriteria);
		sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrder","AUTOCLOSETIME")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID")); //No I18N
		sql.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID")); //No I18N
		sql.addJoin(woStates);
		sql.setCriteria(aged);
		logger.log(Level.FINE,"select query is :\n"+sql); //No I18N
		DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"aged requests are:"+agedRequests); //No I18N
		Iterator iter = agedRequests.getRows("WorkOrder"); //No I18N
		// Each request is closed on its own. A failure is logged and the loop goes on with the
		// next request.
		while(iter.hasNext()) {
			Row cRow=(Row)iter.next();
			Long woID = (Long)cRow.get("WORKORDERID"); //No I18N
			try {
				// Fixed texts are recorded as the close description and comment. CLOSEACCEPTED is
				// set to NO because the system user closes the request, not the requester.
				Hashtable closeParams = new Hashtable();
				closeParams.put("CLOSEDESCRIPTION","Closed aged Request."); //NO I18N
				closeParams.put("CLOSEACCEPTED","NO"); //NO I18N
				closeParams.put("CLOSECOMMENT","Aged Request was Closed."); //NO I18N

				closeRequest(woID.toString(),sdUtil.getSystemUser(),sdUtil.getScheme(),closeParams);
			}
			catch(Exception clExp) {
				logger.log(Level.SEVERE,"Exception while closing requestID:" + woID, clExp); //NO I18N
			}
		}
		logger.log(Level.FINE,"Exiting checkAgedRequests..."); //No I18N
	}

	public Boolean setRequestToCompletedStatus(String requestID, Long loggedUserID, Long completedState) throws Exception {
		return setRequestToCompletedStatus(requestID, loggedUserID, completedState, null);
	}

	/**
	 * Moves the request to completedState, persists it with a history entry, then sends
	 * notifications. If the query finds no row, nothing changes, a warning is logged, and true is
	 * still returned.
	 */
	public Boolean setRequestToCompletedStatus(String requestID, Long loggedUserID, Long completedState, String completedComment) throws Exception {
		logger.log(Level.FINE,"in setRequestToCompletedStatus WOID:"+requestID+" state:"+completedState); //No I18N
		try	{
			Long compStateID=completedState; 

			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*")); //No I18N
			sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //No I18N
			Criteria criteria = null;
			criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(requestID)),0); //No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),compStateID,1)); //No I18N
			sqImpl.setCriteria(criteria);
			String[] baseColumns = new String[]{"WORKORDERID"};
			String[] refColumns = new String[]{"WORKORDERID"};
			Join j = new Join("WorkOrder","WorkOrderStates",baseColumns,refColumns,2); //No I18N
			sqImpl.addJoin(j);
			logger.log(Level.FINE,"in resolveRequest -->> SQL is : \n"+RelationalAPI.getInstance().getSelectSQL(sqImpl)); //No I18N

			DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
			if(woDO.containsTable("WorkOrder")){
				Row woRow = woDO.getRow("WorkOrder");
				Row wosRow = woDO.getRow("WorkOrderStates");
				String statusID = ((Long)wosRow.get("STATUSID")).toString();
				Long siteId = (Long)woRow.get("SITEID");
				Long status=(Long)wosRow.get("STATUSID"); //No I18N
				// A request whose current status stops the clock is taken off hold before its
				// status changes.
				if(sdUtil.getStatusStopClock(new Long(statusID))){
					this.requestHoldOperation(woDO, "unhold", null,compStateID.toString());
				}
				if(sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())){ //If Request is in a pending state or a Resolved State
					// -1 marks a missing timestamp. Both -1 and 0 are replaced by the current
					// time, so a null COMPLETEDTIME becomes now.
					long createdTime = (woRow.get("CREATEDTIME")==null)?-1:((Long)woRow.get("CREATEDTIME")).longValue(); //No I18N
					long compTime = (woRow.get("COMPLETEDTIME")==null)?-1:((Long)woRow.get("COMPLETEDTIME")).longValue(); //No I18N
					if(compTime==0 || compTime==-1){
						compTime = System.currentTimeMillis();
					}
					woRow.set("COMPLETEDTIME", new Long(compTime)); //No I18N
					Long resolvedID = sdUtil.getStatusID("Resolved"); //No I18N
					// A request already in Resolved status keeps its RESOLVEDTIME. Otherwise a
					// missing RESOLVEDTIME takes the completion time.
					if(!status.equals(resolvedID)) { //Don't reset resolved time if the request is Resolved state
						long resolveTime = (woRow.get("RESOLVEDTIME")==null)?-1:((Long)woRow.get("RESOLVEDTIME")).longValue(); //No I18N
						if(resolveTime==0 || resolveTime==-1){
							resolveTime=compTime;
						}
						woRow.set("RESOLVEDTIME", new Long(resolveTime)); //No I18N
					}
					// TIMESPENTONREQ must not be null here. It is computed only when it is 0, so a
					// nonzero value is left as it is. createdTime may be -1 when CREATEDTIME was
					// null.
					Long timeSpent = ((Long)woRow.get("TIMESPENTONREQ")).longValue(); //No I18N
					if(timeSpent.longValue()==0) {
						Long slaID = (Long)woRow.get("SLAID"); //No I18N
						long timeSpentOnReq = WorkOrderUtil.getInstance().getTimeSpentOnReq(createdTime,compTime,new Long(requestID),siteId,slaID);
						logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq); //No I18N
	                    woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq)); //No I18N
					}
					woDO.updateRow(woRow);
				}
				wosRow.set("STATUSID",compStateID);
				DataObject histDO = createHistory(woDO,loggedUserID,"COMPLETED",new Long(compStateID.toString()),completedComment);

				woDO.updateRow(wosRow);
				// Only a non-blank comment is attached to the current operation.
				if(completedComment != null && !completedComment.trim().equals("")){ //No I18N
					// Passes the status comment on as a message property of the current operation
					this.addStatusCommentInfo(completedComment);
				}
				// The work order is saved before its history row is added. Notifications go out
				// only after both are stored.
				ResourcesUtil.getInstance().update(woDO);
				if(histDO != null){
					ResourcesUtil.getInstance().add(histDO);
				}
				else{
					logger.log(Level.FINE,"History data object is null.  No history addded");
				}
				// Receives the request's previous status ID and the new state.
				updateStatus4ThdReqs(new Long(requestID),new Long(statusID),loggedUserID,compStateID.toString());

				// The requester is always notified. The on-behalf-of user is notified only when
				// OBOID is set, and CC users and technicians are notified after that.
				notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("REQUESTERID"),"RequesterInfo",null);  //No I18N
				Long oboID = (Long)woRow.get("OBOID");

				if(oboID!=null)
					notifyOnRequest((Long)woRow.get("WORKORDERID"),oboID,"RequesterInfo",null);
				notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"EmailCCUsers_ReqClosed",null);
				notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"RequestCloseTechNotify", null); //No I18N
				return true;
			}
			else{
				logger.log(Level.WARNING,"DO does not contain WORKORDER");
			}
		}
		catch (Exception cre) {
			// Logged and rethrown, so the caller sees the failure.
			logger.logp(Level.SEVERE, "WorkOrderUtil","resolveRequest","Exception occured while Setting request to completed state ", cre); //No I18N
			throw cre;
		}
		return true;	
	}
	
	public void addStatusCommentInfo(String comment) throws Exception {
		Operation.addMessageProperty("COMMENT_INFO",comment);
	}

	/**
	 * Takes the user ID from the current session utility and uses the request scheme as the
	 * protocol.
	 */
	public Boolean resolveRequest(String requestID, HttpServletRequest request) throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId(); 
		String protocol = request.getScheme(); //No I18N
		return resolveRequest(requestID, userID, protocol);
	}

	public Boolean resolveRequest(String requestID, Long loggedUserID, String protocol) throws Exception {
		return resolveRequest(requestID, loggedUserID, protocol, null);
	}

    public Boolean resolveRequest(String requestID, Long loggedUserID, String protocol,String resolveComment) throws Exception {
        logger.log(Level.FINE, "in resolveRequest WOID:" + requestID);
        try {
            Long statResolved = sdUtil.getStatusID("Resolved");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statResolved, 1));
            sqImpl.setCriteria(criteria);
            String[] baseColumns = {"WORKORDERID"};
            String[] refColumns = {"WORKORDERID"};
            Join j = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 2);
            sqImpl.addJoin(j);
            logger.log(Level.FINE, "in resolveRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                Row wosRow = woDO.getRow("WorkOrderStates");
                Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                if (hasDependency) {
                    checkDependencyRequestsCompleted(new Long(requestID));
                }
                String statusID = ((Long) wosRow.get("STATUSID")).toString();
                logger.log(Level.FINE, "status before hold check : " + statusID);
                if (!sdUtil.getStatusStopClock(new Long(statusID))) {
                    requestHoldOperation(woDO, "hold", null, statResolved.toString());
                }

                // Auto-close time is derived from the configured aging days
                Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
                cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
                DataObject ageDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
                if (ageDO.containsTable("GlobalConfig")) {
                    Row ageRow = ageDO.getRow("GlobalConfig");
                    Long now = System.currentTimeMillis();
                    Integer days = Integer.parseInt(ageRow.get("PARAMVALUE").toString());
                    Long age = (days * 24 * 60 * 60 * 1000L);
                    Long ctime = now + age;
                    woRow.set("AUTOCLOSETIME", ctime);
                } else {
                    woRow.set("AUTOCLOSETIME", null);
                }
                if (sdUtil.getIsPending(new Long(statusID))) {

                    long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();
                    long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                    if ((resolveTime == 0 || resolveTime == -1)) {
                        resolveTime = System.currentTimeMillis();
                    }
                    woRow.set("RESOLVEDTIME", new Long(resolveTime));

                    Long siteId = (Long) woRow.get("SITEID");
                    Long slaID = (Long) woRow.get("SLAID");
                    long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, resolveTime, new Long(requestID), siteId, slaID);
                    logger.log(Level.FINE, "timeSpentOnReq " + timeSpentOnReq);
                    woRow.set("TIMESPENTONREQ", new Long((timeSpentOnReq)));
                }
                woDO.updateRow(woRow);
                if ((resolveComment != null) && (!resolveComment.trim().equals(""))) {
                    addStatusCommentInfo(resolveComment);
                }
                logger.log(Level.FINE, "Updating DB {0}", woDO);
                Long resstatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString());
                DataObject histDO = createHistory(woDO, loggedUserID, "RESOLVED", resstatusId, resolveComment);
                wosRow.set("STATUSID", statResolved);
                woDO.updateRow(wosRow);
                update(woDO);
                if (histDO != null) {
                    ResourcesUtil.getInstance().add(histDO);
                } else {
                    logger.log(Level.FINE, "History data object is null.  No history addded");
                }
                updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, statResolved.toString());
                ServiceDeskUtil.getInstance().getUserId();
                notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequestResolved", null);
                if (woRow.get("OBOID") != null) {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("OBOID"), "RequestResolved", null);
                }
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "EmailCCUsers_ReqResolved", null);

            } else {
                logger.log(Level.WARNING, "DO does not contain WORKORDER");
            }
        } catch (Exception cre) {
            logger.logp(Level.SEVERE, "WorkOrderUtil", "resolveRequest", "Exception occured while Resolving the request ", cre);
            throw cre;
        }
        return true;
    }

    public void openRequest(String requestID) throws Exception {
        logger.log(Level.FINE, "in openRequest WOID:" + requestID);
        try {
            Long statOpen = sdUtil.getStatusID("Open");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestID, 0);
            sqImpl.setCriteria(criteria);
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            if (woDO.containsTable("WorkOrderStates")) {
                Row wosRow = woDO.getRow("WorkOrderStates");
                wosRow.set("STATUSID", statOpen);
                woDO.updateRow(wosRow);
                DataAccessUtil.getInstance().update(woDO);
            }
            return;
        } catch (Exception cre) {
            throw cre;
        }
    }

    public Boolean closeRequest(String requestID, HttpServletRequest request) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String protocol = request.getScheme();
        return this.closeRequest(requestID, userID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol) throws Exception {
        return this.closeRequest(requestID, loggedUserID, protocol, "");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription) throws Exception {
        return this.closeRequest(requestID, loggedUserID, protocol, closeDescription, "null", "null", "null", "null", "null");
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, Hashtable closeParams) throws Exception {
        String closeDescription = "";
        String closeAccepted = "";
        String closeComment = "";
        String userClosed = "";
        String closureCode = "";
        String closureComment = "";
        closeDescription = (String) closeParams.get("CLOSEDESCRIPTION");
        closeAccepted = (String) closeParams.get("CLOSEACCEPTED");
        closeComment = (String) closeParams.get("CLOSECOMMENT");
        userClosed = (String) closeParams.get("ISCLOSEDBYUSER");
        closureCode = (String) closeParams.get("CLOSURECODE");
        closureComment = (String) closeParams.get("CLOSURECOMMENT");
        if ("null".equals(closureCode)) {
            closureCode = null;
        }
        return this.closeRequest(requestID, loggedUserID, protocol, closeDescription, closeAccepted, closeComment, userClosed, closureCode, closureComment);
    }

    public Boolean closeRequest(String requestID, Long loggedUserID, String protocol, String closeDescription, String closeAccepted, String closeComment, String userClosed, String closureCode, String closureComment) throws Exception {
        logger.log(Level.FINE, "WorkOrderUtil >> closeRequest");
        try {
            Long statClosed = sdUtil.getStatusID("Closed");
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statClosed, 1));
            sqImpl.setCriteria(criteria);
            String[] baseColumns = {"WORKORDERID"};
            String[] refColumns = {"WORKORDERID"};
            Join j = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 2);
            Join joinReqCallback = new Join("WorkOrder", "WORKORDER_CALLBACK", baseColumns, baseColumns, 1);
            String[] queueColumns={"WORKORDERID"};
            Join joinQueue=new Join("WorkOrder", "WorkOrder_Queue", baseColumns, queueColumns, 1);
            String[] woFieldsRefColumns = {"WORKORDERID"};
            Join joinWOFields = new Join("WorkOrder", "WorkOrder_Fields", baseColumns, woFieldsRefColumns, 1);
            Join wotociJoin = new Join("WorkOrder", "WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j);
            sqImpl.addJoin(joinReqCallback);
            sqImpl.addJoin(joinQueue);
            sqImpl.addJoin(joinWOFields);
            sqImpl.addJoin(wotociJoin);
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
            
            logger.log(Level.FINE, "in CloseRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
            DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
            DataObject OLDWODATAOBJECT = (DataObject) woDO.clone();
            if (woDO.containsTable("WorkOrder")) {
                Row woRow = woDO.getRow("WorkOrder");
                Row wosRow = woDO.getRow("WorkOrderStates");
                Long status = (Long) wosRow.get("STATUSID");
                String statusID = ((Long) wosRow.get("STATUSID")).toString();
                Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                if (hasDependency) {
                    checkDependencyRequestsCompleted(new Long(requestID));
                }
                if (sdUtil.getStatusStopClock(new Long(statusID))) {
                    requestHoldOperation(woDO, "unhold", null, statClosed.toString());
                }

                if (sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())) {

                    long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();


                    long compTime = (woRow.get("COMPLETEDTIME") == null) ? -1 : ((Long) woRow.get("COMPLETEDTIME")).longValue();
                    if ((compTime == 0) || (compTime == -1)) {
                        compTime = System.currentTimeMillis();
                    }
                    woRow.set("COMPLETEDTIME", new Long(compTime));

                    Long resolvedID = sdUtil.getStatusID("Resolved");
                    if (!status.equals(resolvedID)) {
                        long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                        if ((resolveTime == 0) || (resolveTime == -1)) {
                            resolveTime = compTime;
                        }
                        woRow.set("RESOLVEDTIME", new Long(resolveTime));
                    }
                    Long timeSpent = ((Long) woRow.get("TIMESPENTONREQ")).longValue();

                    if ((timeSpent == 0) || (timeSpent < 1000)) {
                        Long siteId = (Long) woRow.get("SITEID");
                        Long slaID = (Long) woRow.get("SLAID");
                        long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, compTime, new Long(requestID), siteId, slaID);
                        logger.log(Level.FINE, "timeSpentOnReq " + timeSpentOnReq);
                        woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                    }
                }
                wosRow.set("STATUSID", statClosed);
                if ((closeAccepted != null) && (!closeAccepted.equalsIgnoreCase("null")) && (!closeAccepted.equals(""))) {
                    wosRow.set("CLOSEACCEPTED", closeAccepted.toUpperCase());
                } else {
                    wosRow.set("CLOSEACCEPTED", "NO");
                }

                if ((closeComment != null) && (!closeComment.equalsIgnoreCase("null")) && (!closeComment.equals(""))) {
                    wosRow.set("CLOSE_COMMENTS", closeComment);

                }
                if ((closureCode != null) && (!closureCode.equalsIgnoreCase("null")) && (!closureCode.equals(""))) {
                    wosRow.set("CLOSURECODEID", new Long(closureCode));
                } else {
                    wosRow.set("CLOSURECODEID", null);
                }
                if ((closureComment != null) && (!closureComment.equalsIgnoreCase("null")) && (!closureComment.equals(""))) {
                    wosRow.set("CLOSURECOMMENTS", closureComment);
                } else {
                    wosRow.set("CLOSURECOMMENTS", null);
                }
                boolean notifyEditCancelled = false;
                Long previousEditor = (Long) wosRow.get("EDITORID");
                Boolean catalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                if (catalogTemplate) {
                    Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
                    if (editingStatus != null && editingStatus.equals(1)) {
                        notifyEditCancelled = true;
                        wosRow.set("EDITING_STATUS", Integer.valueOf(2));
                        woDO.updateRow(wosRow);
                    }
                }
                Long workorderID = new Long(requestID);
                DataObject woDoForNotification = getRequestNotificationDO(workorderID, null, null);
                if (notifyEditCancelled && previousEditor != null) {
                    NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor,
                            "Auto_IM_RequestWaiting_EditorCancelled");
                }
                Long closedstatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());
                DataObject histDO = createClosureHistory(woDO, loggedUserID, "CLOSE", closedstatusId, closeDescription, closureCode, closureComment);
                wosRow.set("STATUSID", statClosed);
                woDO.updateRow(wosRow);
                String reqUserType = ServiceDeskUtil.getInstance().getUserType();
                if ((reqUserType != null) && (reqUserType.equals("Requester")) && (closeComment != null)
                        && (!closeComment.trim().equals(""))) {
                    addStatusCommentInfo(closeComment);
                } else if ((closureComment != null) && (!closureComment.trim().equals(""))) {
                    addStatusCommentInfo(closureComment);
                }
                ResourcesUtil.getInstance().update(woDO);
                logger.log(Level.INFO, "Request {0} closed Successfully ", requestID);
                if (histDO != null) {
                    ResourcesUtil.getInstance().add(histDO);
                } else {
                    logger.log(Level.FINE, "History data object is null.  No history addded");
                }

                updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, statClosed.toString());
                logger.log(Level.FINE, "userClosed is {0}", userClosed);
                Long oboID = (Long) woRow.get("OBOID");
                if (userClosed != null && userClosed.equals("true")) {
                    if ((userClosed != null) && (!userClosed.equals("OnBehalfOf"))) {
                        if (oboID != null) {
                            notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterInfo", null);
                        }
                    }
                } else {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterInfo", null);
                    if (oboID != null) {
                        if ((userClosed == null) || (!userClosed.equals("OnBehalfOf"))) {
                            notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterInfo", null);
                        }
                    }
                }
                invokeActionExecutor(woDO, getModifiedProperties(histDO), "Edit");
                DataObject clonedWODO = (DataObject) woDO.clone();
                invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, (Long) woRow.get("WORKORDERID"), "Edit", null);
                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "RequestCloseTechNotify", null);
                notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterUpdate", null);
                if (oboID != null) {
                    notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) oboID, "RequesterUpdate", null);
                }
                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if (woQRow != null) {
                    try {
                         QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                    }catch(Exception ex) {
                        String msg="Exception while trying to send notification to group members, when request is updated in the group";
                        logger.log(Level.SEVERE, msg, ex);
                        try {
                            sdUtil.populateErrorLog("Helpdesk", msg, "");
                        }catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.", se);
                        }    
                    }
                }
                sendUserSurvey((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), protocol);
                if (oboID != null) {
                    sendUserSurvey((Long) woRow.get("WORKORDERID"), oboID, protocol, true);
                }

                notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "EmailCCUsers_ReqClosed", null);
                if (woDO.containsTable("WORKORDER_CALLBACK")) {
                    Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                    String callbackURL = (String) woCallbackRow.get("CALLBACKURL");                    
                    invokeCallbackURL(requestID, callbackURL);
                }
                if (sdUtil.getIsPending(new Long(statusID))) {
                    updateCMDB("CloseRequest", woDO);
                }
                return true;
            } else {
                logger.log(Level.INFO, "request ID {0} already seems to be closed or is in inconsistant state ", requestID);
            }
        } catch (Exception cre) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while closing the request ", cre);
            throw cre;
        }
        return true;
    }
    
    private void invokeCallbackURL(String reqID, String callbackURL) {
        try {
            logger.log(Level.FINE, "Request ID "+reqID+" is closed. Invoking callback URL "+callbackURL);
            URL urlObj = new URL(callbackURL);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(1000);            	    
    	    conn.connect();
    	    int respCode = conn.getResponseCode();
            logger.log(Level.FINE, "Response code for callback URL invocation = "+respCode);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
        }
    }

    public Boolean updateRequest(String requestID, ActionForm form, HttpServletRequest request, Boolean isBulkEdit) throws ServiceDeskException {
        return updateRequest(requestID, form, request, isBulkEdit, false);
    }

    public enum WOAction {
        TECH_EDIT("TECH_EDIT"),
        TECH_MERGE("TECH_MERGE"),
        TECH_REPLY("TECH_REPLY"),
        TECH_NOTES("TECH_NOTES");

        private String gcActionStr;
        WOAction(String actionStrArg) {
            this.gcActionStr = actionStrArg;
        }
        public String toString() {
            return this.gcActionStr;
        }
    }

    public Boolean updateRequest(String requestID, ActionForm form, HttpServletRequest request, Boolean isBulkEdit, Boolean isForAPI) throws ServiceDeskException {
        logger.log(Level.FINE,"isBulkEdit is " + isBulkEdit);
        WorkOrderForm updateForm = null;
        if (isBulkEdit) {
            updateForm = (BulkEditRequestForm)form;
        } else {
        updateForm = (WorkOrderForm)form;
        }
        String woID = requestID;
        if(woID != null) {
            Boolean valid = checkTrash(Long.valueOf(woID));
            if(!valid) {
                return false;
            }
        }
        if (woID == null  || woID.equals("")) {
            return false;
        }
        logger.log(Level.FINE, "Inside Update Request for  woID "+requestID);
        Long workorderID = new Long(woID);

        String requestTemplate = updateForm.getReqTemplate();
        if(requestTemplate == null && request !=null) {
            requestTemplate = request.getParameter("reqTemplate");
        }
        String modeID = updateForm.getModeID();
        String siteID = updateForm.getSiteID();
        String group	= updateForm.getGroup();
        String tech	= updateForm.getTechnician();
        String category = updateForm.getCategory();
        String subcategory = updateForm.getSubCategory();
        String itemcategory = updateForm.getItem();
        String priority = updateForm.getPriority();
        String level = updateForm.getLevel();
        String status = updateForm.getStatus();
		String firstStatus = updateForm.getStatus();
		
        String memo = updateForm.getMemo();
        String resolution = updateForm.getResolution();
        Boolean spotEdit = updateForm.getSpotEdit();

        String urgency = updateForm.getUrgency();
        String impact = updateForm.getImpact();
        String impactDetails = updateForm.getImpactDetails();
        String requestType = updateForm.getRequestType();
        String closureCode = updateForm.getClosureCode();
        String closureComment = updateForm.getClosureComments();
        String service = updateForm.getIncidentService();
        String reqID = updateForm.getReqID();
        String reqName = updateForm.getReqName();
        String title = updateForm.getTitle();
        String description = updateForm.getDescription();

        String selectedCIs[] = null;
        String dueByTimeStr = updateForm.getDueByDate();
        String createdTimeStr = updateForm.getCreatedTime();
        String frDueByTimeStr = updateForm.getFrDueByDate();
        String emailCC = updateForm.getEmailCC();
        String editor = updateForm.getEditor();
		String editorName = updateForm.getEditorName();
        Boolean templateChanged = false;
        Boolean isStatusChanged = false;
        Boolean isSiteChanged = false;
        Boolean isGroupChanged = false;
        Boolean isTechnicianChanged = false;
        Boolean isDueByTimeChanged = false;
        Boolean isCategoryChanged = false;
        Boolean isSubCategoryChanged = false;
        Boolean isImpactChanged = false;
        Boolean isUrgencyChanged = false;

        Long[] oldCIs = null;
        Long oldServiceId = null;
        Long[] newCIs = null;
        Long newServiceId = null;
        Long oldStatus = null;

        //previous technician
        Long oldTechID = null;
        Long statusID = null;
        Long createdTime = null;
        Long dueByTimeStr_long = 0l;
        Long frDueByTimeStr_long = 0l;

        Long techID = (tech == null ||"".equals(tech) ) ? null : new Long(tech);

        Boolean toCloseRequest = false;
        Boolean requestCompleted = false;
        Boolean toResoleRequest = false;
        ServiceDeskException requestResolveExp = null;
        Long oldReqTemplate = null;
		Boolean cancelEditing = Boolean.FALSE;
        String statusChangeReason = null;
        String statusChangeCommentMand = null;
        boolean isStatusChangeCmntMand = false;

        //statusComment from the reply text area
        String replyStatusChangeComment = updateForm.getStatusComment();
        try{
            statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory","StatusChangeReason");
        }catch(Exception ex){
             throw (ServiceDeskException)ex;
        }
        if(statusChangeCommentMand != null && statusChangeCommentMand.equals("true") ){
            isStatusChangeCmntMand = true;
        }


        if(isBulkEdit){
            if(replyStatusChangeComment != null){
                statusChangeReason = replyStatusChangeComment;
            }else{
                statusChangeReason = memo;
            }
        }else if((request != null) && (request.getParameter("statusChangeComment") != null) ) {
            statusChangeReason = (String)request.getParameter("statusChangeComment");
        }

        logger.log(Level.FINE,"Update Request \nWOID\t\t: {0} \nstatus\t\t: {1} \nlevel\t\t: {2} \nmodeID\t\t: {3} \ngroup\t\t: {4} \ntech\t\t: {5} \ncategory\t: {6} \npriority\t: {7} \nsite\t\t: {8} \nmemo\t\t: {9} \n", new Object[]{requestID, status, level, modeID, group, tech, category, priority, siteID, memo});

        Vector udfVector = null;
        try {
            udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("WorkOrder_Fields", requestID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.log(Level.FINE, "udfVector is "+ udfVector);

        try {
            if (description != null) {
                description =  StringUtil.getInstance().removeMSHtmlComment(description);
            }


            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderID,0);

            if (isForAPI) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if(userId!=null){
                   Criteria siteCriteria = HdServiceDeskUtil.getInstance().getSiteCriteria(userId,"WorkOrder","SITEID",true);
                   logger.log(Level.FINE, "Inside update request and siteCriteria is : {0}", siteCriteria);
                   if(siteCriteria!=null){
                       logger.log(Level.FINE, "Inside update request and siteCriteria is not null ");
                       c = c.and(siteCriteria);
                   }else {
                       logger.log(Level.FINE, "Inside update request and siteCriteria is null");
                   }
                }
            }

            logger.log(Level.FINE, "Inside update request and criteria is : {0}", c);
            DataObject woDO = getWorkOrderPersonality(new Long(woID)) ;
            logger.log(Level.FINE, "Inside update request and personality  DO is : {0}",woDO);
            logger.log(Level.FINE, "Inside update request and personality  DO is : {0}",woDO.isEmpty());

            if(woDO.isEmpty()) {
                return false;
            }
            DataObject OLDWODATAOBJECT = (DataObject) woDO.clone();

            logger.log(Level.FINE, "Inside update request and personality  DO after wodo check is : {0}",woDO.isEmpty());

            if(HdServiceDeskUtil.getInstance().getUserId()!=null){
                if(!checkUserAccessPersmission(workorderID,woDO)){
                    if(request != null){
                        request.setAttribute("Auth-Error",true);
                        return false;
                    }else{
                        logger.log(Level.SEVERE,"User does not have privilege for updating request.  Hence not updating the request.");
                        return false;
                    }
                }
            }

            if(!isEditableIfClosed(woDO)){
                logger.log(Level.INFO,"Request {0} is closed. User is not authorized to edit closed request.", new Object[]{woID} );
                if(request != null){
                    request.setAttribute("Auth-Error",true);
                }
                return false;
            }

            boolean isPending = true;//Assuming by default status is pending
			boolean isCompletedStatus = false;
            if (status != null && !status.equals("0") && !status.equals("-1")) {
                isPending =  (Boolean) DBUtilities.getInstance().getResultObject("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),Long.parseLong(status),0),"ISPENDING");
				//Status is either complete or close
				isCompletedStatus = !isPending;
            }
            Row woRow = woDO.getFirstRow("WorkOrder") ;
            Row wosRow = woDO.getFirstRow("WorkOrderStates") ;
            Row woDesc = woDO.getFirstRow("WorkOrderToDescription") ;

            oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            oldServiceId = (Long)woRow.get("SERVICEID");
            oldStatus = (Long)wosRow.get("STATUSID");

             Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
             logger.log(Level.FINE,"isCatalogTemplate : "+isCatalogTemplate);
            //Use this old Completed time to calculate the new due by time for reopen scenario
            long woCompletedTime_Old = (Long)woRow.get("COMPLETEDTIME");
	    if(!isBulkEdit) {
                oldReqTemplate = (Long)woRow.get("TEMPLATEID");
                if(!isCatalogTemplate){
                    Long newReqTemplate = null;
                    if( (requestTemplate != null ) && !requestTemplate.equals("0") ) {
                        newReqTemplate = new Long(requestTemplate);
                    }
                    if(((oldReqTemplate != null) && (newReqTemplate != null)) && (!newReqTemplate.equals(oldReqTemplate))) {
                        templateChanged = true;
                    }
                    if( (newReqTemplate != null) && !newReqTemplate.equals("0") ) {
                        woRow.set("TEMPLATEID",newReqTemplate);
                    }

                    if(templateChanged) {
                        ArrayList removedFields = WOTemplateUtil.getInstance().getRemovedTemplateFields(oldReqTemplate,newReqTemplate);
                        if( (removedFields != null) && (removedFields.size() > 0) ) {
                            WOTemplateUtil.getInstance().resetRemovedTemplateFields(null,removedFields,woDO);
                        }
                    }
                }

		if(requestTemplate == null){
		    requestTemplate = oldReqTemplate.toString();
		}

            if ( !"-1".equals(createdTimeStr) && (createdTimeStr != null) && !createdTimeStr.equals(""))
			{
                createdTime = DateTime.dateInLong(createdTimeStr);
                long createdTime_Old = (Long)woRow.get("CREATEDTIME");
                if(createdTime_Old/1000 == createdTime.longValue()/1000){
                    createdTime = createdTime_Old;
                }
            }

            if(!"-1".equals(updateForm.getSelectedCIs())){
                if((updateForm.getSelectedCIs() != null) && !"".equals(updateForm.getSelectedCIs()))
                {
                    selectedCIs = updateForm.getSelectedCIs().split(",");
                }
                if (selectedCIs == null || selectedCIs.length == 0) {
                    if (woRow.get("CIID") != null) {
                        woRow.set("CIID", null);
                        woDO.deleteRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), workorderID, 0));
                    }
                } else {
                    Long[] lciIDs = new Long[selectedCIs.length];
                    for (int i = 0; i < selectedCIs.length; i++) {
                        lciIDs[i] = new Long(selectedCIs[i]);
                    }
                    Iterator oldRows = woDO.getRows("WorkOrderToCI");
                    Long[] oldCIIDs = null;
                    if(woDO.size("WorkOrderToCI")>0){
                        oldCIIDs = new Long[woDO.size("WorkOrderToCI")];
                    }

        		    int i=0;
                    while (oldRows.hasNext()) {
                        Row oldRow = (Row) oldRows.next();
                        oldCIIDs[i] = (Long)oldRow.get("CIID");
                        i = i+1;
                    }
                    if (WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIIDs, lciIDs)) {
                        //keep only the selected CIs that are in the user's asset list
                        ArrayList<Long> ciList = new ArrayList<>();
                        LinkedHashMap<Long, String> assetListForUser = AssetUtil.getInstance().getAllAssetListForUser(HdServiceDeskUtil.getInstance().getUserId(), lciIDs);
                        if (assetListForUser != null && !assetListForUser.isEmpty()) {
                            for (int i1 = 0; i1 < selectedCIs.length; i1 ++) {
                                if (assetListForUser.containsKey(lciIDs[i1])) {
                                    ciList.add(lciIDs[i1]);
                                }
                            }
                        }
                        if (ciList.size() > 0) {
                            //update the WorkOrderToCI table only if ciList is not empty
                            newCIs = ciList.toArray(new Long[ciList.size()]);
                            woRow.set("CIID", newCIs[0]);
                            WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
                        }
                    }
                }
            }
            if(!spotEdit){
                boolean isDescChanged = false;
				if( (title != null) && !title.equals("") ) {
                    woRow.set("TITLE",title);
                }
                if(isForAPI){
                   if( (description != null) && !description.equals("") ) {
                       if(description.equals("0")){
                           description="";
                       }
                       isDescChanged = true;
                   }
                }else{
                    if(description == null) {
                        description="";
                    }
                    isDescChanged = true;
                }
                if(isDescChanged){
                    woDesc.set("FULLDESCRIPTION",description);
                    String woDescription = description;
                    if(woDescription != null)
                    {
                        woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,500);
                    }
                    woRow.set("DESCRIPTION",woDescription);
                }
            }
        } else if(isBulkEdit){
                    createdTime = (Long)woRow.get("CREATEDTIME");
                }
            statusID = (Long)wosRow.get("STATUSID");

            logger.log(Level.FINE, "isPending : {0}  oldStatus : {1}  newStatus {2}", new Object[]{isPending, statusID, status});

            if (status != null && !status.equals("0") && !status.equals("-1") && isPending) {
                woRow.set("COMPLETEDTIME", new Long(0l));
                woRow.set("TIMESPENTONREQ", new Long(0l));
                woRow.set("RESOLVEDTIME", new Long(0l));
            }

            woDO.updateRow(woRow);
            woDO.updateRow(woDesc);
            Long oldCategory = (Long) wosRow.get("CATEGORYID");
            if (category != null && !category.equals("") && !category.equals("-1")) {
                if (category.equals("0")) {
                    wosRow.set("CATEGORYID", null);
                    isCategoryChanged = true;
                } else if (oldCategory == null || !oldCategory.equals(new Long(category))) {
                    wosRow.set("CATEGORYID", new Long(category));
                    isCategoryChanged = true;
                }
            }

            Long oldSubCategory = (Long) wosRow.get("SUBCATEGORYID");
            if (subcategory != null && !subcategory.equals("") && !subcategory.equals("-1")) {
                if (subcategory.equals("0")) {
                    wosRow.set("SUBCATEGORYID", null);
                    isSubCategoryChanged = true;
                } else if ((oldSubCategory == null || !oldSubCategory.equals(new Long(subcategory)))) {
                    wosRow.set("SUBCATEGORYID", new Long(subcategory));
                    isSubCategoryChanged = true;
                }
            } else if (isCategoryChanged) {
                wosRow.set("SUBCATEGORYID", null);
                isSubCategoryChanged = true;
            }

            if (itemcategory != null && !itemcategory.equals("") && !itemcategory.equals("-1")) {
                if (itemcategory.equals("0")) {
                    wosRow.set("ITEMID", null);
                } else {
                    wosRow.set("ITEMID", new Long(itemcategory));
                }
            } else if (isSubCategoryChanged) {
                wosRow.set("ITEMID", null);
            }

            Long oldSiteID = (Long) (woRow.get("SITEID"));
            Long requestSite = null;
            if (siteID != null && !siteID.equals("") && !siteID.equals("-1")) {
                isSiteChanged = true;
                if (siteID.equals("0")) {
                    if (oldSiteID == null) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", null);
                    }
                    requestSite = null;
                } else {
                    if (new Long(siteID).equals(oldSiteID)) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", new Long(siteID));
                    }
                    requestSite = new Long(siteID);

                }
            } else {
                requestSite = (woRow.get("SITEID") == null) ? 0l : new Long(woRow.get("SITEID").toString());
            }
            requestSite = (requestSite == null) ? 0l : requestSite;

            if(request != null){
                request.setAttribute("isSiteChanged",isSiteChanged);
            }
            
            oldTechID = (Long) wosRow.get("OWNERID");

            if (tech != null && !tech.equals("-1") && !tech.equals("")) {
                logger.log(Level.FINE, "Inside update request and tech is : {0}", tech);
                boolean changeTech = false;

                if(ServiceDeskUtil.getInstance().getUserId() == null && techID.longValue()==0){
                   changeTech = true;//System generated update Request
                }else {
                   changeTech = HdServiceDeskUtil.getInstance().testTechInSite(techID,requestSite);
                }
                logger.log(Level.FINE, "Inside update request and changeTech is : {0},requestSite:{1}",new Object[]{changeTech,requestSite});
                if(!changeTech && !(tech.equals("0"))) {
                    logger.log(Level.WARNING,"SGT Test Failure: Assignment to technician " + tech + " could not be done, because it does not belong to site "+ requestSite);
                } else{
                    isTechnicianChanged = true;
		     if (tech.equals("0")) {
                        wosRow.set("OWNERID",null);
			wosRow.set("ASSIGNEDTIME",new Long(0l));
			 wosRow.set("ISREAD",Boolean.FALSE);
                        isTechnicianChanged = false;
                    } else if((oldTechID != null) && (oldTechID.equals(techID))) {
                                isTechnicianChanged = false;
                        } else {
                               wosRow.set("OWNERID",techID);
				wosRow.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
                        }
                    }
            }

            Long oldGroupID = null;

            if (woDO.containsTable("WorkOrder_Queue")) {
                oldGroupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            }

            if (group != null && !group.equals("-1") && !group.equals("")) {
                boolean canChangeGroup;
                canChangeGroup = HdServiceDeskUtil.getInstance().testGroupInSite(new Long(group),requestSite);
                if (isBulkEdit && "-1".equals(tech)) {
                    Hashtable queueTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(group.toString());
                    if (oldTechID != null && queueTechs.get(oldTechID) == null) {
                        canChangeGroup = false;
                        logger.log(Level.WARNING,"SGT Test Failure: Setting of group to " + group + " could not be done");
                    }
                }
                if(!group.equals("0") && !canChangeGroup){
                    logger.log(Level.WARNING,"SGT Test Failure: Setting of group to " + group + " could not be done, because it does not belong to site "+ requestSite +"or the technician set in the workorder");
                } else{
                    isGroupChanged = true;
                    if(woDO.containsTable("WorkOrder_Queue")){
                        if (group.equals("0")) {
                            woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"),0));
                        } else if (!oldGroupID.equals(new Long(group))) {
                            woDO.set("WorkOrder_Queue", "QUEUEID", new Long(group));
                            woDO.set("WorkOrder_Queue","CREATEDTIME",new Long(System.currentTimeMillis()));
                            woDO.set("WorkOrder_Queue","ISESCALATED",new Boolean(false));
                        } else {
                            isGroupChanged = false;
                        }
                    }else{
                        if (!group.equals("0")) {
                            Row qrow = new Row("WorkOrder_Queue");
                            qrow.set("QUEUEID", new Long(group));
                            qrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                            qrow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                            woDO.addRow(qrow);
                        }
                    }
                }
            }

            if(isBulkEdit||isForAPI) {
                checkSGTCompliance(woDO);
            }

            if(!isBulkEdit){
                    logger.log(Level.FINE, "reqID : {0} reqName : {1}", new Object[]{reqID, reqName});

                if((!spotEdit) && (reqID != null) && !reqID.equals("") && (reqName != null) && !reqName.equals("")) {
                    if(ServiceDeskUtil.getInstance().isMSPLicense()){
                        reqID = checkForUser(new Long(reqID),reqName,requestSite);
                    }else{
                        reqID = checkForUser(new Long(reqID),reqName);
                    }

                    woRow.set("REQUESTERID",new Long(reqID) );
                    Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
                    woRow.set("DEPTID",deptID);
                }

                if (createdTimeStr != null && !"-1".equals(createdTimeStr)) {
                    woRow.set("CREATEDTIME", new Long(createdTime.longValue()));
                }
            }

            if (modeID != null && !modeID.equals("") && !modeID.equals("-1")) {
                if (modeID.equals("0")) {
                    woRow.set("MODEID",null);
                } else {
                    woRow.set("MODEID",new Long(modeID));
                }

            }

            if(status != null && !status.equals("") && !status.equals("0") && !status.equals("-1")){

                if(!statusID.toString().equals(status) ){
                    cancelEditing = Boolean.TRUE;
                    if (status.equals(sdUtil.getStatusID("Closed").toString())){
                        toCloseRequest = true;
                        requestCompleted = true;
                    }else if ( status.equals((sdUtil.getStatusID("Resolved").toString())) ) {
                        toResoleRequest = true;
                        requestCompleted = true;
                    }else if(isCompletedStatus){
                        requestCompleted = true;
                    }else{
                        wosRow.set("STATUSID",(new Long(status)));
                        isStatusChanged = true;
                    }
                if (isPending && (statusID.equals(sdUtil.getStatusID("Closed"))) ) {
                    wosRow.set("REOPENED", Boolean.valueOf(true));
                    }
                }
            }

            if (priority != null && !priority.equals("") && !priority.equals("-1")) {
                if(priority.equals("0"))
                    wosRow.set("PRIORITYID",null);
                else
                    wosRow.set("PRIORITYID",new Long(priority));
            }

            if (level != null && !level.equals("") && !level.equals("-1")) {
                if(level.equals("0"))
                    wosRow.set("LEVELID",null);
                else
                    wosRow.set("LEVELID",new Long(level));
            }
            if (urgency != null && !urgency.equals("") && !urgency.equals("-1")) {
                if(urgency.equals("0"))
                    wosRow.set("URGENCYID",null);
                else
                    wosRow.set("URGENCYID",new Long(urgency));
            }
            if (impact != null && !impact.equals("") && !impact.equals("-1")) {
                if(impact.equals("0"))
                    wosRow.set("IMPACTID",null);
                else
                    wosRow.set("IMPACTID",new Long(impact));
            }
            if (service != null && !service.equals("") && !service.equals("-1")) {
                if(service.equals("0")){
                    woRow.set("SERVICEID",null);
                 }else {
                    newServiceId = new Long(service);
                    woRow.set("SERVICEID",newServiceId);
                 }
            }

            if(spotEdit) {
            }
            if((getTechOverridePriority().equals("false")) && isBulkEdit) {
                Long temp1=(Long)wosRow.get("IMPACTID");
                Long temp2=(Long)wosRow.get("URGENCYID");
                Long temp3=getPriorityFromMatrix(temp1,temp2);
                if(temp3.equals(new Long("-1"))){
                     wosRow.set("PRIORITYID",null);
                }else{
                    wosRow.set("PRIORITYID", temp3);
                    }
                }
            if(impactDetails != null && !impactDetails.trim().equals("")) {
                wosRow.set("IMPACTDETAILS",impactDetails);
            }

            if (requestType != null && !requestType.equals("") && !requestType.equals("-1")) {
                if(requestType.equals("0"))
                    wosRow.set("REQUESTTYPEID",null);
                else
                    wosRow.set("REQUESTTYPEID",new Long(requestType));
            }
            if( status != null && !status.equals("0") && !status.equals("-1") && !SDUtil.getStatusInternalName(new Long (status),null).equals("Closed")){
                wosRow.set("CLOSURECODEID",null);
                wosRow.set("CLOSURECOMMENTS",null);
            } else{
                if(closureCode != null && !closureCode.equals("") && !closureCode.equals("-1")) {
                    if(closureCode.equals("0"))
                        wosRow.set("CLOSURECODEID",null);
                    else
                        wosRow.set("CLOSURECODEID",new Long(closureCode));
                }

                if (closureComment != null && !closureComment.trim().equals("")) {
                    if(closureComment.equals("-") )
                        wosRow.set("CLOSURECOMMENTS",null);
                    else
                        wosRow.set("CLOSURECOMMENTS", closureComment);
                }
            }
            if(emailCC != null) {
                emailCC = StringUtil.getInstance().removeDuplicateString(emailCC, ",");
                wosRow.set("EMAIL_CC", emailCC);
                logger.log(Level.FINE, "Updating the Email CC users with "+emailCC);
            }

			boolean isEditor = HdSDAuthorizationUtil.getInstance().isEditor(workorderID);
			Long previousEditor = (Long)wosRow.get("EDITORID");
            boolean zero = false;
            boolean one = false;
            boolean two = false;
            boolean three = false;
            boolean four = false;
            boolean five = false;
            Long editorId = null;
            if(editorName != null&& !editorName.equals("")){
                editorId = HdServiceDeskUtil.getInstance().getUserID(editorName);
                editor = editorId.toString();
            }else{
                editor = null;
            }
			if(status ==null){
				status = statusID.toString();
			}


            //check whether the status is a completed (non pending) one
            DataObject statusDo = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria stCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),new Long(status),0);
            stCr = stCr.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.FALSE,0));
            Row stRow = statusDo.getRow("StatusDefinition",stCr);
            Boolean completed = Boolean.FALSE;
            if(stRow != null){
                completed = Boolean.TRUE;
            }
            
            if(!spotEdit) {
					if(isEditor){//if current logged in user is editor
						wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
						woDO.updateRow(wosRow);
						if(!completed){
                                                            //Resuming the timer if the timer is not stopped
                                                    String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimer();
                                                    if (stopTimerStatus.equals("false")) {
                                                            startRequestTimer(workorderID);
                                                    }
                                                     if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                                       ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
						}
                        zero =true;
					}
					else if( (previousEditor != null) && (editor != null) && !previousEditor.equals(editorId) ){ //different user trying to revoke lock
							if(cancelEditing){
                                                            wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                                            wosRow.set("EDITORID",new Long(editor));
                                                            woDO.updateRow(wosRow);
                                                            if(!completed){
                                                                        //startrequest timer
                                                                startRequestTimer(workorderID);
                                                                     if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                                                         ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                                            }

                                                            one = true;
							}else{
                                                            wosRow.set("EDITORID",new Long(editor));
                                                            woDO.updateRow(wosRow);
                                                            two = true;
                                                }
						
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
            
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            
             SDResourceBundle bnd = new SDResourceBundle(locale);
             String[] names = new String[2];
	names[0] = ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor));
            names[1] = ServiceDeskUtil.getInstance().getUserName(new Long(editor));
			  String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                            WritableDataObject hisdaob = new WritableDataObject();

            Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                hisRow.set("DESCRIPTION", histEntry);

                hisdaob.addRow(hisRow);

            	ResourcesUtil.getInstance().add(hisdaob);
                                                       }else if(previousEditor != null && editor == null ){//if nullifying
                               wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                wosRow.set("EDITORID",editor);
                                woDO.updateRow(wosRow);
                                if(!completed){                					
                												startRequestTimer(workorderID);                      
												   if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
						   ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                }
            
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            Locale locale = ResourcesUtil.getInstance().getLocale(userId);

             SDResourceBundle bnd = new SDResourceBundle(locale);
            String[] names = new String[2];
            names[0] = ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor));
            names[1] = bnd.getString("sdp.admin.requesterDef.none");

            String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                                WritableDataObject hisdaob = new WritableDataObject();

                    Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                        hisRow.set("DESCRIPTION", histEntry);

                        hisdaob.addRow(hisRow);

                    ResourcesUtil.getInstance().add(hisdaob);
                   three = true;

        }else if(previousEditor == null && editor != null ){
                            if(!cancelEditing){//editor is retained so In process
                                wosRow.set("EDITING_STATUS",Integer.valueOf(1));//setting the status to in process
                                wosRow.set("EDITORID",new Long(editor));
                                woDO.updateRow(wosRow);

                                four = true;
                                stopTimer(woDO,"Onhold");
                            }else{
                                    wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                    wosRow.set("EDITORID",new Long(editor));
                                    woDO.updateRow(wosRow);
                            }
                            Long userId = ServiceDeskUtil.getInstance().getUserId();

                            Locale locale = ResourcesUtil.getInstance().getLocale(userId);

                             SDResourceBundle bnd = new SDResourceBundle(locale);
                            String[] names = new String[2];
                            names[0] = bnd.getString("sdp.admin.requesterDef.none");
                            names[1] = ServiceDeskUtil.getInstance().getUserName(new Long(editor));

                            String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                            WritableDataObject hisdaob = new WritableDataObject();

                            Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                                hisRow.set("DESCRIPTION", histEntry);

                                hisdaob.addRow(hisRow);

                            ResourcesUtil.getInstance().add(hisdaob);

                        }else if(previousEditor != null && editor != null){
                            if(cancelEditing){
                                       wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                       wosRow.set("EDITORID",new Long(editor));
                                       woDO.updateRow(wosRow);
                                       five = true;
                                       
                                       if(!completed){
                                           startRequestTimer(workorderID);
                                           if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                               ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                       }
                            }
                        }
	
				}else if( (previousEditor != null) && cancelEditing ){//cancel without else part of modifications
                   			wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                   	  woDO.updateRow(wosRow);
						five = true;
						
                        if(!completed){
                            startRequestTimer(workorderID);
                            if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                        }
				}

			woDO.updateRow(woRow) ;

            DataObject woDoForNotification = getRequestNotificationDO(new Long(woID), null, null);
            if(zero){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestUpdated_Requester");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestUpdated_Technician");
            }else if(one){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");
            }else if(two){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,editorId,"Auto_IM_RequestWaiting_EditorModified");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");
            }else if(three){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");

            }else if(four){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,editorId,"Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester");
            }else if(five){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");

            }

//get the values from the dynamic form
            HashMap returnMap = updateForm.getWorkOrderUDFMap();
            if(returnMap.size() <= 0 || returnMap == null) {
                returnMap = WorkOrderOperationUtil.getInstance().getWOAttributeValuesAsHashMap(request);
                updateForm.setWorkOrderUDFMap(returnMap);
            }

            if (isBulkEdit) {
                if(!isCatalogTemplate){
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form, woDO, woRow.get("WORKORDERID"),
                                udfVector, "WorkOrder_Fields", "WORKORDERID", false, true);

                    }
                }else{
                    logger.log(Level.INFO, "Additional fields not updated for service requests {0} ",(Object)woRow.get("WORKORDERID"));
                }
            } else {
                if(isCatalogTemplate){
                    Long serviceID = ServiceTemplateUtil.getInstance().getParentService(oldReqTemplate);
                    String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                    Vector sudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(serviceTableName);
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),sudfVector,serviceTableName,"WORKORDERID",false,false);
                    woDO = HdServiceDeskUtil.getInstance().updateUDFInformation(form,woDO,woRow.get("WORKORDERID"),"ServiceCatalog_Fields",Boolean.FALSE);
                    // updating default fields
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",false,false);
                    }
                }else{
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",false,false);
                    }
                }
            }
            DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
            if(!isBulkEdit && !isForAPI) {
                if (request != null) {
                    Long userID = ServiceDeskUtil.getInstance().getUserId();

                    Locale locale = ResourcesUtil.getInstance().getLocale(userID);

                    SDResourceBundle bnd = new SDResourceBundle(locale);

                    Row descRow = woDO.getRow("WorkOrderToDescription");
                    String fromurl = request.getParameter("from");
                    String desc = null;
                    if("WOResolution".equalsIgnoreCase(fromurl)){
                        desc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULLDESCRIPTION"),woRow.get("WORKORDERID"),null,request.getParameter("MOD_IND"),(String)null,request.getRealPath("/"));
                    }else{
                        desc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULLDESCRIPTION"),woRow.get("WORKORDERID"),request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),(String)null,request.getRealPath("/"));
                    }

                    Boolean addDescAttachment = false;

                    Long tempid = (Long)descRow.get("ATTACHMENTID");
                    int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
                    if (desc.length() < descsize) {
                        descRow.set("FULLDESCRIPTION", desc);
                        descRow.set("ATTACHMENTID", null);
                        if (tempid != null) {
                        AttachmentUtil.getInstance().deleteAttachments(tempid);
                        }
                    } else {
						addDescAttachment = true;
                        descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
                    }
                    woDO.updateRow(descRow);
					if(addDescAttachment) {
                         // Moving the description to an attachment when it exceeds the description size
						moveRequestDescriptionAsAttachment(desc,woDO);
                         if (tempid != null) {
							AttachmentUtil.getInstance().deleteAttachments(tempid);
						 }
					}
                    String[] toBeDeleted = request.getParameterValues("toBeDeleted");
                    if (toBeDeleted != null) {
                        for (int cn = 0; cn < toBeDeleted.length; cn++) {
                            String attId = toBeDeleted[cn];
                            String path = AttachmentUtil.getInstance().getAttachmentPath(new Long(attId));
                            AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                            String operationDetail = bnd.getString("sdp.notification.request.deleteAttachments",new Object[] {path, woID});
                            QueueUtil.getInstance().checkAndSendQEditNotification(new Long(woID), operationDetail);
                        }
                        HdAttachmentUtil.getInstance().updateWOAttachments(new Long(requestID));
                    }

                    if ((request != null) && (request.getParameter("attach") != null)) {
                        String[] attachments = request.getParameterValues("attach");
                        String[] attachSize = request.getParameterValues("attSize");
                        String[] attachdisc = request.getParameterValues("att_desc");
                        String atts = "";
                        String sizes = "";

                        for (int i = 0; i < attachments.length; i++) {
                            atts += attachments[i] + ",";
                            sizes += attachSize[i] + ",";
                        }

                        AttachmentUtil.getInstance().addAttachments(atts, sizes, "Request", HdServiceDeskUtil.getInstance().getUserId(), (Long) woRow.get("WORKORDERID"), ((Long) woRow.get("CREATEDTIME")).longValue());
                        String operationDetail = bnd.getString("sdp.notification.request.addAttachments",new Object[] {workorderID, atts});

                        QueueUtil.getInstance().checkAndSendQEditNotification(workorderID, operationDetail);
                        HdAttachmentUtil.getInstance().updateWOAttachments(workorderID);
                    }

                }
            }

            Row woRowBeforeRule = woDO.getFirstRow("WorkOrder");
            Long reqTemplateBeforeRule = null;
            reqTemplateBeforeRule = (Long)woRowBeforeRule.get("TEMPLATEID");

            Hashtable ruleNotificationList = null;

            ruleNotificationList = applyBusinessRule(woDO, woEdited);

            applyPriorityMatrix(woDO);



            Long slaID_Old = (Long) woRow.get("SLAID");
            Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
            Long frDueByTime_Old = (Long) woRow.get("FR_DUETIME");

            DataObject woDOCloned = (DataObject)woDO.clone();
            woDOCloned = getSLAID(woDOCloned);

            Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
            Long dueByTime_New  = (Long) woCRowNew.get("DUEBYTIME");
            Long frDueByTime_New  = (Long) woCRowNew.get("FR_DUETIME");

            Long slaID_New = (Long) woCRowNew.get("SLAID");
            if(!isBulkEdit) {
                if ((dueByTimeStr != null) && !dueByTimeStr.equals("")) {
                    dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
                }
                if ((frDueByTimeStr != null) && !frDueByTimeStr.equals("")) {
                    frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
                }
            }
			
            Long dueByTime = null;
			//Start and end of the day of the old due by time
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis( dueByTime_Old );
				int date 	= cal.get(Calendar.DATE);
				int month  	= cal.get(Calendar.MONTH);
				int year	= cal.get(Calendar.YEAR);
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.set( year,month,date,00,00,00 );
			Long dayStart = new Long( gcal.getTimeInMillis() );
			gcal.set( year,month,date,23,59,59 );
			Long dayEnd  = new Long( gcal.getTimeInMillis() );
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                                boolean checkDueBytime = true;
                                boolean checkFrDueBytime = true;
                                if(updateForm.getDueByDate()!=null && !"".equals(updateForm.getDueByDate()) && updateForm.getDueByDateChanged() != null && !"".equals(updateForm.getDueByDateChanged())){
                                        Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
                                        
                                        Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
                                        
                                        String dueByTimeForm_Date = sdf.format(dueByTimeForm);
                                        String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
                                        if(!dueByTimeForm_Date.equals(dueByTime_Changed_Date)){
                                            checkDueBytime = true;
                                        }
                                        else{
                                            checkDueBytime = false;
                                        }
                                }
                                if(updateForm.getFrDueByDate()!=null && !"".equals(updateForm.getFrDueByDate()) && updateForm.getFrDueByDateChanged() != null && !"".equals(updateForm.getFrDueByDateChanged())){
                                        Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());
                                        Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
                                        
                                        String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
                                        String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
                                        if(!frDueByTimeForm_Date.equals(frDueByTime_Changed_Date)){
                                            checkFrDueBytime = true;
                                        }
                                        else{
                                            checkFrDueBytime = false;
                                        }
                                }
            Long frDueByTime = null;            				
			if(!isBulkEdit) {                
				if( (dueByTimeStr_long != 0) && ( dueByTimeStr_long.longValue()/1000 != dueByTime_Old.longValue()/1000 ) && checkDueBytime) {
                    
                    dueByTime = dueByTimeStr_long;
                    
					if( (dueByTimeStr_long/1000) <= (dayStart/1000) || (dueByTimeStr_long/1000) >= (dayEnd/1000) ) {
                        
						isDueByTimeChanged=true;
                        
                    }
                    
				} else if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					dueByTime = dueByTime_New;
                    
					if( (dueByTime_New/1000) <= (dayStart/1000) || (dueByTime_New/1000) >= (dayEnd/1000) ) {
						isDueByTimeChanged=true;
                    }
                    
				} else if(isSiteChanged && checkForSiteChange(oldSiteID,requestSite)){
                    
					dueByTime = dueByTime_New;
                    
				} else {
                    
					dueByTime = dueByTime_Old;
                    
                }
                
				if( (frDueByTimeStr_long != 0) && ( frDueByTimeStr_long.longValue()/1000 != frDueByTime_Old.longValue()/1000 ) && checkFrDueBytime) {
                    
                    frDueByTime = frDueByTimeStr_long;
                    
				} else if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					frDueByTime = frDueByTime_New;

				} else {
                    
					frDueByTime = frDueByTime_Old;
                    
                }

            }else {
                
				if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					dueByTime = dueByTime_New;
					frDueByTime = frDueByTime_New;
					isDueByTimeChanged=true;
                    
				} else if(isSiteChanged && checkForSiteChange(oldSiteID,requestSite)){
                    
					dueByTime = dueByTime_New;
					frDueByTime = frDueByTime_New;
                    
				} else {
                    
					dueByTime = dueByTime_Old;
					frDueByTime = frDueByTime_Old;
                    
				}
			}

            if ((dueByTime != null) && (dueByTime.longValue() != dueByTime_Old.longValue())) {

                woRow.set("DUEBYTIME", dueByTime);
				/*
				 * Resetting on escalated ,overdue value during status change coz the status colud be
				 * onhold and dueby time will be less than current time
				 */
				if(isStatusChanged || !sdUtil.getStatusStopClock(statusID) ) {
                    if(dueByTime > System.currentTimeMillis()) {
                        wosRow.set("ISOVERDUE", new Boolean(false));
                        wosRow.set("ISESCALATED", new Boolean(false));
                    } else if(dueByTime > 0) {
                        wosRow.set("ISOVERDUE", new Boolean(true));
                    }
				}
                //check for request closed or completed. If so, compare with completed time to mark as overdue
                Long completedTime = (Long) woRow.get("COMPLETEDTIME");
                if((completedTime != null) && (completedTime.longValue() != 0)) {
                    if(dueByTime > completedTime) {
                        wosRow.set("ISOVERDUE", Boolean.FALSE);
                    }
                    else {
                        wosRow.set("ISOVERDUE", Boolean.TRUE);
                    }
                }
                woDO.updateRow(wosRow);
                woDO.updateRow(woRow) ;
            }
            if ((frDueByTime != null) && (frDueByTime.longValue() != frDueByTime_Old.longValue())) {
                woRow.set("FR_DUETIME", frDueByTime);
                woRow.set("DUEBYTIME", dueByTime);
			Long respondedTime = (Long)woRow.get("RESPONDEDTIME");

			if( (frDueByTime > 0) && ((frDueByTime < respondedTime) || ((respondedTime <= 0) && (frDueByTime < System.currentTimeMillis()))) ) {
                    wosRow.set("IS_FR_OVERDUE",Boolean.TRUE);
                } else{
                    wosRow.set("IS_FR_OVERDUE",Boolean.FALSE);
                }
                woDO.updateRow(wosRow);
                woDO.updateRow(woRow) ;
            }
            if (((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue()))) {
                woRow.set("SLAID", slaID_New);
                woDO.updateRow(woRow);
            }
            if (isStatusChanged && !statusID.toString().equals(status)){

                if(!(sdUtil.getStatusStopClock(statusID) && sdUtil.getStatusStopClock(new Long(status)))){
                    if((sdUtil.getStatusStopClock(new Long(status))) && (!(sdUtil.getStatusStopClock(statusID)))) {
                        requestHoldOperation(woDO,"hold",request,status);
                    } else if((!(sdUtil.getStatusStopClock(new Long(status)))) && (sdUtil.getStatusStopClock(statusID)) ) {
                        //Checking for closed status
                        if(new Long(status) != sdUtil.getStatusID("Closed")) {
                            requestHoldOperation(woDO,"unhold",request,status);
                        }
                    }
                }
            }

            if( isStatusChanged ){
                // Setting the request completed or closed if status is completed or closed
                if (status.equals(sdUtil.getStatusID("Closed").toString())){
                    toCloseRequest = true;
                    requestCompleted = true;
                }else if ( status.equals(sdUtil.getStatusID("Resolved").toString()) ) {
                    toResoleRequest = true;
                    requestCompleted = true;
                }else if(isCompletedStatus){
                    requestCompleted = true;
                }else{
                    if (!isBulkEdit) {
                        if(sdUtil.getStatusStopClock(new Long(status))) {
		                        statusChangeReason = (request.getParameter("onHoldComments") != null) ? request.getParameter("onHoldComments") : request.getParameter("onHoldComments@@@1");
                        }else if(isStatusChangeCmntMand && statusChangeReason != null && memo != null && !statusChangeReason.trim().equals("")){
                            memo = statusChangeReason +" "+ memo;
                        }
						else if (statusChangeReason != null && !statusChangeReason.trim().equals("")){
                            memo = (String)request.getParameter("statusChangeComment");
                        }
                    }
                    else if(replyStatusChangeComment != null && !replyStatusChangeComment.trim().equals("")){
                                memo = replyStatusChangeComment;
                    }

                    wosRow.set("STATUSID",(new Long(status)));
					if(sdUtil.getIsPending(new Long(status)) && !sdUtil.getIsPending(statusID)) {
						Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
						if(updatedDueByTime != null && updatedDueByTime.longValue() == dueByTime_Old.longValue()) {

                                                    Long slaId = (Long) woRow.get("SLAID");
							if(slaId != null && woCompletedTime_Old != 0) {
																
								Long tempSiteID = (Long) woRow.get("SITEID");
								
								boolean isOD = ((Boolean)wosRow.get("ISOVERDUE")).booleanValue();
								long newDueByTime = getInstance().getDueByTimeForReopenedRequests(tempSiteID, slaId, woCompletedTime_Old, dueByTime_Old, isOD, workorderID, isCatalogTemplate);
								logger.log(Level.FINE,"The new due by time when updating request - "+newDueByTime);
								if(newDueByTime > 0){
									woRow.set("DUEBYTIME", newDueByTime);
									woDO.updateRow(woRow);
								}
								
							} else {
								logger.log(Level.FINE,"Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
							}
						}
					}
                }
            }

            //setting as read
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if(userID==null){
                userID = HdServiceDeskUtil.getInstance().getSystemUser();
            }

            if ((tech != null) && !tech.equals("0") && !tech.equals("-1") && !tech.equals("")){
                if(userID.equals(techID)){
                    wosRow.set("ISREAD",Boolean.TRUE);
                }else{
                    wosRow.set("ISREAD",Boolean.FALSE);
                }
            }

            woDO.updateRow(wosRow);
            logger.log(Level.FINE, "Updated DO : {0} ", woDO);

            if(request != null){
                request.setAttribute("operationState", "success");
            }

            if(!isBulkEdit && !isForAPI) {
                updateForm.setReqID(null);
                updateForm.setReqName(null);
            }
            Boolean isTechAssignedByTAA = false;
			Long techIDBefTAA = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");

            if(techIDBefTAA == null){
				if(!isCatalogTemplate) {
					isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
	    }
				else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
					Long catTemplId = (Long)woRow.get("TEMPLATEID");
					Long requesterId = (Long)woRow.get("REQUESTERID");
					boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(catTemplId, requesterId);
					Long finalStatus= ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
					Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
					logger.log(Level.FINE, "The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}", new Object[]{catTemplId, assignTechIfApproved, finalStatus});
					if(assignTechIfApproved){
						if(finalStatus != null && finalStatus.equals(ApprovedStatus)){
							isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
						}
					}else{
						isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
					}
				}
            }else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){//Update LAT Table

                Long oldOwnerID = (Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");

                if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                }
                 logger.log(Level.INFO, "Updating LAT Table in Edit");
            }
			Long newTechID = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");

            String callbackURL = updateForm.getCallbackURL();

            if((callbackURL != null) && !callbackURL.equals("") && !callbackURL.equalsIgnoreCase("null")){
                if(woDO.containsTable("WORKORDER_CALLBACK")){
                    Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                    woCallbackRow.set("CALLBACKURL",callbackURL);
                    woDO.updateRow(woCallbackRow);
                }else{
                    Row woCallback = new Row("WORKORDER_CALLBACK");
                    woCallback.set("WORKORDERID",woRow.get("WORKORDERID"));
                    woCallback.set("CALLBACKURL",callbackURL);
                    woDO.addRow(woCallback);
                }
            }

            try {
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID",woRow.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID",userID);
                historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION","UPDATE");
                historyRow.set("DESCRIPTION",memo);
                historyDO.addRow(historyRow);

                getUpdatedData( woDO, historyDO );
                if(isTechAssignedByTAA){
                    //set the table as system update
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");//No I18N
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN"); //No I18N
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES"); //No I18N
                    historyDO.addRow(woHistoryDiffRow);

                }
                historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));

                if(!"-1".equals(updateForm.getSelectedCIs()))
                {
                if(!historyDO.containsTable("WorkOrderHistoryDiff")){
                    historyDO.deleteRow(historyRow);
                }
                updateHistory4WOToCI(newCIs, oldCIs, (Long) woRow.get("WORKORDERID") , userID, historyDO);
                }


                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);

                ArrayList emptyArray = new ArrayList();
                if(isStatusChanged && (checkClosability(requestID, emptyArray) == false)) {
                    if(!historyDO.containsTable("WorkOrderHistoryDiff")){
                        historyDO.deleteRow(historyRow);
                    }
                }
            } catch(Exception  shdo) {
                logger.log(Level.SEVERE, "Exception while creating workorder history.", shdo);
            }
            logger.log(Level.FINE, "Workorder entry : {0}", woDO);

            setLastUpdateTimeInDO(woDO, WOAction.TECH_EDIT);
            
            if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                addStatusCommentInfo(statusChangeReason);
            }

            ArrayList escapeList = new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
            escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
            escapeList.add("RequestResolution.RESOLUTION");
            woDO = update(woDO,escapeList);
            if ((!isBulkEdit) && resolution != null && !StringUtil.getInstance().isHtmlAreaEmpty(resolution) )
            {
                getInstance().enterResolution(new Long(requestID),resolution,request);
            }
	         else if (resolution != null && !isBulkEdit) {

			        removeResolution(new Long(requestID));
			     }
            if((isTechnicianChanged || isDueByTimeChanged)&& request != null){
                request.setAttribute("TECHORDUECHANGED","true");
            }

            Long newGroupID = null;

            if (woDO.containsTable("WorkOrder_Queue")) {
                newGroupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            }

            if(group != null && !group.equals("0") && !group.equals("-1") && isGroupChanged ||(newGroupID != null && !newGroupID.equals(oldGroupID))){
                try{
                    QueueUtil.getInstance().checkAndSendQNotification(workorderID);
                }
                catch(Exception ex){
                    String msg =  "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE,msg,ex);
                    try {
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                    }catch(Exception se) {
                        logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.",se);
                    }
                }
            }

            try {
                ResourcesUtil.getInstance().add(historyDO,escapeList);
            } catch(Exception addWOHistory) {
                logger.log(Level.SEVERE, "Exception while adding workorder history.",addWOHistory);
            }

            if(requestCompleted){
                Boolean reqClosed = null;
		                ArrayList notFilled = new ArrayList();
				Boolean hasDependency = (Boolean)woRow.get("HASDEPENDENCY");
				if(hasDependency) {
					checkDependencyRequestsCompleted(new Long(requestID));
				}
                Boolean canCompleteRequest = checkClosability(requestID, notFilled);
                Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                String protocol = ServiceDeskUtil.getInstance().getScheme();
                if (toResoleRequest) {
                    if(canCompleteRequest) {
                        removeOnHoldSchedule(new Long(requestID));
                        if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                            resolveRequest(requestID,loggedUserID,protocol,statusChangeReason);
                        }else{
                            resolveRequest(requestID,loggedUserID,protocol);
                        }
                    }
                    else {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);
                        requestResolveExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be Resolved");
                        requestResolveExp.setErrorCode(20210);
                        requestResolveExp.setResultObj(resultObj);
                        throw requestResolveExp;
                    }
                } else if( toCloseRequest ) {

                    if(canCompleteRequest)
                    {
                        Hashtable<String,String> closeParams = new Hashtable<String,String>();
                        try{
                            if(isBulkEdit){
                               if(isStatusChangeCmntMand) closeParams.put("CLOSURECOMMENT",statusChangeReason);
                                closeParams.put("CLOSURECODE",(String)request.getParameter("closureCode"));//No I18N
                            }else{
                                closeParams.put("CLOSURECODE",(String)request.getParameter("closureCode"));//No I18N
                            }
                            closeParams.put("CLOSECOMMENT", (String) request.getParameter("closeComment"));//No I18N
                            closeParams.put("CLOSEACCEPTED", (String) request.getParameter("closeAccepted"));//No I18N
                            closeParams.put("CLOSURECOMMENT", (String) request.getParameter("requestclosurecomment"));//No I18N
                        }catch(Exception e){
                            //Need to catch it
                        }
                        reqClosed = getInstance().closeRequest(requestID.toString(),ServiceDeskUtil.getInstance().getUserId(),protocol,closeParams);
                        if(reqClosed && request != null){
                        HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));//No I18N
                            if(!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")){
                                request.setAttribute("canEditRequest", "false");//For disabling edit and add reply options in view page
                            }
                        }
                        else if(request != null)
                         HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"),false);//No I18N
						 DataObject clonedWODO = (DataObject) woDO.clone();
						 if(firstStatus != null) {
							 Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
							 woStatesRow.set("STATUSID", new Long(firstStatus));
							 clonedWODO.updateRow(woStatesRow);
						 }
						 invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, new Long(woID), "Edit", null);
						 return reqClosed;
                    }
                    else
                    {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);

                        ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");//No I18N
                        cannotCloseReq.setErrorCode(20210);
                        cannotCloseReq.setResultObj(resultObj);
		                throw cannotCloseReq;
            		}

		        } else {
                    // if request cannot be to completed status from here
                    if(!canCompleteRequest) {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);
				                ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be put to a Completed State ");
                        cannotCompleteRequestExp.setErrorCode(20210);
                        cannotCompleteRequestExp.setResultObj(resultObj);
                        throw cannotCompleteRequestExp;
  		            }		       
                    else {
                        if(isStatusChangeCmntMand){
                            getInstance().setRequestToCompletedStatus(requestID, loggedUserID, new Long (status),statusChangeReason);
                        }else{
                            getInstance().setRequestToCompletedStatus(requestID, loggedUserID, new Long (status));
                        }
                    }
                }
            }
            if(sdUtil.isCMDBEnabled()) {
                DataObject newdaob = getWorkOrderPersonality(new Long(requestID));
                Long newStatusID = (Long)newdaob.getFirstValue("WorkOrderStates","STATUSID");
                newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newdaob);
                newServiceId = (Long)newdaob.getFirstValue("WorkOrder","SERVICEID");

                Boolean isNewStatusPending = sdUtil.getIsPending(newStatusID);
                Boolean isServiceChanged = isFieldChanged(oldServiceId, newServiceId);
                Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
                Boolean isOldStatusPending = sdUtil.getIsPending(oldStatus);

                if(isOldStatusPending&&!isNewStatusPending){
                    if(oldServiceId!=null)
                        HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                    if(oldCIs!=null)
                        HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                }
                else if(isOldStatusPending&&isNewStatusPending){
                    if(isServiceChanged){
                        if(oldServiceId!=null)
                            HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                        if(newServiceId!=null)
                            HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                    }
                    if(isCIAssociationChanged) {
                        if(oldCIs!=null)
                            HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                        if(newCIs!=null)
                            HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    }
                }
                else if(!isOldStatusPending&&isNewStatusPending){
                    if(newCIs!=null)
                        HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    if(newServiceId!=null)
                        HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                }

            }
			if(!isEditableIfClosed(woDO) && request != null){
				request.setAttribute("canEditRequest", "false");
			}

            // Invoking Action Executor
            invokeActionExecutor(woDO, getModifiedProperties(historyDO), "Edit");

            if(!(ServiceDeskUtil.getInstance().isMSPLicense()) ||((status != null) && !new Long(status).equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && (checkNotifyEnabled("RequestResolved","E-Mail",workorderID)))){
				notifyOnRequest(workorderID,(Long)woRow.get("REQUESTERID"),"RequesterUpdate",woDO);
				Long oboID = (Long)woRow.get("OBOID");
				if(oboID != null){
					notifyOnRequest(workorderID,oboID,"RequesterUpdate",woDO);
				}
                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if(woQRow != null){
                    try{
                        QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                    }
                    catch(Exception ex){
								String msg =  "Exception while trying to send notification to group members, when request is updated in the group";
								logger.log(Level.SEVERE,msg,ex);
                        try {
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                        }catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.",se);
                        }
                    }
                }
            }

            //sending business rule notification mail
            checkAndSendBRNotification(ruleNotificationList,workorderID);

            if(((tech != null) && !tech.equals("") && (newTechID != null) && !newTechID.equals(oldTechID)) || isTechAssignedByTAA){
				//request is assigned
                logger.log(Level.INFO, "Going to trigger Tech assign notification :: {0}",newTechID);
                notifyOnRequest( workorderID,newTechID,"Technician",woDO);
            }

			if( (newTechID != null) && !newTechID.equals(oldTechID) ) {
				//request is assigned
				notifyOnRequest( workorderID,(Long)woRow.get("REQUESTERID"),"RequestAssignReqrNotify",woDO);
			}

            if(!isBulkEdit && isCatalogTemplate && request != null ){
				if(updateForm.getResourceModified()){
					boolean modified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(new Long(woID),updateForm.getResourcesInfo());
					if(modified){
                         ApprovalUtil.getInstance().revokeAllStages(new Long(woID)) ;
                         ApprovalUtil.getInstance().setCurrentStage(new Long(woID),1L);
                        ApprovalUtil.getInstance().resendApprovalNotification(new Long(woID));
                        stopTimer(new Long(woID));
                     }
				}
               JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(new Long(requestTemplate),new Long(woID),true);
                if(catResJson != null){
                    request.setAttribute("SERVICE_RESOURCES",catResJson);
                }
            }

			DataObject clonedWODO = (DataObject) woDO.clone();
			 if(firstStatus != null) {
				 Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
				 woStatesRow.set("STATUSID", new Long(firstStatus));
				 clonedWODO.updateRow(woStatesRow);
			 }
		
			invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, new Long(woID), "Edit", null);
			
            Long templateIDAftrApplyingBusinessRule = (Long) woDO.getFirstValue("WorkOrder","TEMPLATEID");

            boolean isTemplateChangedfromRule = false;

            if((reqTemplateBeforeRule != null) && !reqTemplateBeforeRule.toString().equals(templateIDAftrApplyingBusinessRule.toString())){
                isTemplateChangedfromRule = true;
				updateForm.setIsTemplateChangedFromRule("true");
            }

            if((!isBulkEdit && !isCatalogTemplate) && ((oldReqTemplate != null) && WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(oldReqTemplate.toString())) && isTemplateChangedfromRule )   {
                String[] templTasks = TemplateTaskUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                if(templTasks!=null && templTasks.length > 0){
                    ArrayList tasksList = new ArrayList();
                    tasksList.addAll(Arrays.asList(templTasks));

                    String tasksCreationResult = TemplateTaskUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, templateIDAftrApplyingBusinessRule);
                     if(!isForAPI){
                    String userType = ServiceDeskUtil.getInstance().getUserType();
                    if("Technician".equals(userType)){
                        if("dependencyCreationFailed".equals(tasksCreationResult) == true){
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                        }

                    }
                     }
                }
            }

            return true;
        } catch(Exception ure) {
            if(ure instanceof ServiceDeskException) {
                throw (ServiceDeskException)ure;
            }
            logger.log(Level.SEVERE,"Exception occured while updating request " + requestID,ure);

            ServiceDeskException updateFailed = new ServiceDeskException("Exception while updating Workorder. " + ure.getMessage(), ure);//No I18N
            updateFailed.setErrorCode(21000);
            throw updateFailed;
        }
    }

	/**
	 * Method to pass the modified properties to the ActionExecutor instance.
	 *
	 * @param woDO
	 *            the request data object.
	 */
	public void invokeActionExecutor(DataObject woDO, Properties modifiedProperties, String trigger) {
	}

	/**
	 * Retrieves the list of properties whose values has changed in the request.
	 *
	 * @param historyDO
	 *            the history data object of the request.
	 *
	 * @return Properties the list of properties.
	 */
	private Properties getModifiedProperties(DataObject historyDO) {
		Properties modProps = new Properties();
		try {
			// An empty history yields an empty Properties. On an exception, whatever was collected
			// so far is returned.
			if (historyDO.isEmpty()) {
				return modProps;
			}
			Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
			while(histItr.hasNext()){
				Row histDiffRow = (Row) histItr.next();
				// Only the keys carry information: each changed column name maps to the same
				// constant string, not to its previous value.
				modProps.put( histDiffRow.get("COLUMNNAME"),"PREV_VALUE");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception when getting modified properties from history object");
		}
		return modProps;
	}

	public ArrayList getGroupListForTechnician(Long technicianID){
		try {
			ArrayList groupList = new ArrayList();
			DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(technicianID);
			if (techQ.containsTable("QueueDefinition")) {
				Row row = null;
				for (Iterator rows = techQ.getRows("QueueDefinition"); rows.hasNext();) {
					row = (Row) rows.next();
					groupList.add((Long)row.get("QUEUEID"));
				}
				logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
			}
			else{
				logger.log(Level.FINE,"---->>>>> Technician does not belong to any group. groupList is NULL");
				// Callers read null, not an empty list, as "technician has no group". An exception
				// also returns null, so a lookup failure looks the same as no membership.
				groupList=null;
			}
			return groupList;
		} catch (Exception gglft) {
			logger.log(Level.SEVERE,"Exception occured while getting the group list for technician "+technicianID,gglft);
			return null;
		}
	}

    /**
	 * checks for a particular user.
	 * @param userID
	 * @param userName
	 * @return the given userID if its name matches userName, else the ID of the user named userName
	 *         (added as a new user if not present); null on failure.
	 */
	public String checkForUser(Long userID, String userName) {
		String userIDStr = null;
		try {
			Long id = null;
            // Keeps userID only if its name matches userName exactly. Otherwise it resolves
            // userName, creating the user if absent. Returns null if creation yields no ID or
            // anything throws.
            String name = sdUtil.getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                id = sdUtil.getUserID(userName);
                if (id == null) {
                    id = sdUtil.addNewUser(userName);
                    if (id != null) {
                        userIDStr = id.toString();
                    }
                } else {
                    userIDStr = id.toString();
                }
            }
		} catch (Exception e) {
			  logger.log(Level.SEVERE,"Exception while checkForUser ",e);
		}
		return userIDStr;
	}

	public boolean checkGroupOnTechChange (DataObject woDO, String technician) throws Exception{
		logger.log(Level.FINE,"checking group for Technician change");
		boolean queueDeleted = false;
		try {
			// A non-numeric technician string throws NumberFormatException, which is logged and
			// rethrown.
			ArrayList techGroups = getGroupListForTechnician(new Long(technician));
			Row gRow = null;
			Long groupID = null;
			if (woDO.containsTable("WorkOrder_Queue")){
				// Only the first WorkOrder_Queue row is checked and deleted. The return value is
				// true only when that row was deleted.
				gRow = woDO.getFirstRow("WorkOrder_Queue");
				groupID = (Long) gRow.get("QUEUEID");
			}

			logger.log(Level.FINE,"---->>>>> qroupID is {0}",groupID);

			if (groupID != null) {
				logger.log(Level.FINE,"---->>>>> Technician groupList is {0}",techGroups);
				if (techGroups != null){
					if (!techGroups.contains(groupID)) {
						woDO.deleteRow(gRow);
						queueDeleted=true;
						logger.log(Level.INFO,"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
	 				}
	 				else {
						logger.log(Level.FINE,"---->>>>> workorder group matches with technician group ");
	 				}
				}
				else {
					// A null group list, including one caused by a lookup failure, always removes
					// the request's group.
					woDO.deleteRow(gRow);
					queueDeleted=true;
 					logger.log(Level.INFO,"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
				}
			}
			else {
 				logger.log(Level.FINE,"---->>>>> Workorder group is already null");
			}
			return queueDeleted;
		}catch(Exception cgotc) {
			logger.log(Level.SEVERE,"Exception occured while checking group on tech change.",cgotc);
			throw cgotc;
		}
	}


	public DataObject checkTechOnGroupChange (DataObject woDO, Long oldTechID, String group) throws Exception{

		logger.log(Level.FINE,"Checking technician for group change");
		try {
			// With no previous technician, woDO is returned unchanged.
			if (oldTechID !=null) {
				ArrayList groupTech = getGroupListForTechnician(oldTechID);
		
				Row wosRow = woDO.getRow("WorkOrderStates");
				if (groupTech != null) {
		
					// A non-numeric group string throws NumberFormatException, which is logged and
					// rethrown to the caller.
					if (groupTech.contains(new Long(group))) {
			 			logger.log(Level.FINE,"The technician belongs to the assigned group");
					}
					else {
						logger.log(Level.INFO,"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
						// Clearing the owner also resets ASSIGNEDTIME to 0, so the request reads
						// as never assigned.
						wosRow.set("OWNERID",null);
						wosRow.set("ASSIGNEDTIME",new Long(0L));
		 			}
		 		}
				else {
					logger.log(Level.INFO,"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
					wosRow.set("OWNERID",null);
					wosRow.set("ASSIGNEDTIME",new Long(0L));
				}
				// The row is marked for update even when the technician stays.
				woDO.updateRow(wosRow);
			}
			return woDO;
		}catch (Exception ctogc){
			logger.log(Level.SEVERE,"Exception occurred while checking tech on group change",ctogc);
			throw ctogc;
		}
	}

	public void logDelete(Long[] woIDs, String userName) {
		logDelete(woIDs, userName, "delete");
	}

	/**
	 * Method to log the request details before deletion
	 */
	public void logDelete(Long[] woIDs, String userName, String operation) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("WorkOrder"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder",
					"WORKORDERID"));
			selectQuery.addSelectColumn(Column
					.getColumn("WorkOrder", "TITLE"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder",
					"WORKORDERID"), woIDs, 8);
			selectQuery.setCriteria(c);
			DataObject dataObject = DataAccessUtil.getInstance().get(
					selectQuery);
			Iterator iter = dataObject.getRows("WorkOrder");
			StringBuilder delBuf = new StringBuilder();
			// "toTrash" selects the trash wording. Any other value, including the default
			// "delete", uses the delete wording. A null operation throws inside the try and is
			// only logged.
			if (operation.equals("toTrash")) {
				delBuf.append("User:").append(userName).append(
						" moving the following request(s) to Trash\n");
				Row row = null;
				while (iter.hasNext()) {
					row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID"))
							.append("  Title:").append(row.get("TITLE")).append(
									"\n");
				}
				sdUtil.populateSystemLog("Request", "",
						delBuf.toString(), "",
						2, 3);
				logger.log(Level.FINE,"moving to TRASH by " + userName + ":::: " + delBuf.toString());
			} else {
				delBuf.append("User:").append(userName).append(
						" trying to Delete the following request(s):\n");
				Row row = null;
				while (iter.hasNext()) {
					row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID"))
							.append("  Title:").append(row.get("TITLE")).append(
									"\n");
				}
				sdUtil.populateSystemLog("Request", "",
						delBuf.toString(), "",
						2, 3);
				logger.log(Level.FINE,"Trying to DELETE REQUESTS by " + userName + ":::: " + delBuf.toString());
			}
		} catch (Exception e) {
			logger
					.log(Level.SEVERE,"Exception occurred while retrieving the WO from table in logDelete function. {0}",e);
		}
	}

	/**
	 * Method to get the work order properties for a request.
	 *
	 * @param woID
	 *            the request ID
	 * @param request
	 *            the http servlet request
	 *
	 * @return boolean true if operation is successful, else false.
	 * @throws Exception
	 */
	public boolean setRequestFormValues(Long woID,
			HttpServletRequest request) throws Exception {
		return setRequestFormValues(woID,request,(DataObject)null);
	}

	/**
	 * Method to get the work order properties for a request.
	 *
	 * @param woID
	 *            the request ID
	 * @param request
	 *            the http servlet request
	 * @param woDO
	 *            the request data object; fetched when null
	 *
	 * @return boolean true if operation is successful, else false.
	 * @throws Exception
	 */
	public boolean setRequestFormValues(Long woID,
			HttpServletRequest request, DataObject woDO) throws Exception {
		// converMode defaults to requester replies when the parameter is absent.
		String converMode = request.getParameter("converMode");
		if (converMode == null) {
			converMode = "ReqReplies";
		}
		boolean reqReplies = true;
		boolean isConvAvl = false;
		String isConv = "false";
		boolean result = true;
		try {
			Long reqID = null;
			Long oboID = null;
			Long siteID = null;
			String title = null;
			String description = "";
			Long completedTime = new Long(0);
			Long timeSpentOnReq = new Long(0);
			Long respondedTime = new Long(0);
			Long createdById = null;
			String closeAccepted = null;
			String closeComment = null;
			Boolean isOverDue = false;
			Boolean isFrOverDue = false;
			Hashtable woHash = new Hashtable();
			Criteria c = null;
			boolean isTech = true;
			/**
			 *  For User which are not Technician we should not fetch internal
			 *  Convers, ie all internal Conversations
			 */
			if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){
				isTech = false;
				converMode  = "ReqReplies";
			}
			if (woDO == null) {
				c = new Criteria(Column.getColumn("WorkOrder",
						"WORKORDERID"), woID, 0);
				// The personality DataObject is fetched only when the caller supplied none.
				woDO = getWorkOrderPersonality(new Long(woID));;
			}
			Object templateId=  woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			request.setAttribute("RequestTemplate", templateId);
			String userType = null;
			try {
				userType = HdServiceDeskUtil.getInstance().getUserType();
			} catch(Exception uexp) {  }
			ArrayList woFieldDetails = null;
			Boolean isCatalogTemplate=(Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
			// A null IS_CATALOG_TEMPLATE throws on unboxing. The outer catch then makes the method
			// return false.
			if(isCatalogTemplate){
				Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);
				HashMap locals = new HashMap();
				locals.put("SERVICEID", serviceID);
				// SERVICEID is placed in the thread-local before the catalog field lookup runs.
				SDPThreadLocal.set(locals);
				woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId, userType,woID.toString(), "view",woDO);
				request.setAttribute("isCatalogTemplate","true");
			}else{
				woFieldDetails  = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId, userType,woID.toString(), "view",woDO);
			}
			request.setAttribute("woFieldDetails", woFieldDetails);
			if (woDO.containsTable("WorkOrderToDescription"))
			{
				Row woDesc = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.FINE,"description from WorkOrderToDescription");
				description = (String) woDesc.get("FULLDESCRIPTION");
			}
			if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
			{
				Row woRow = woDO.getRow("WorkOrder");
				reqID = (Long) woRow.get("REQUESTERID");
				oboID = (Long) woRow.get("OBOID");
				siteID = (Long) woRow.get("SITEID");
				title = (String) woRow.get("TITLE");
				completedTime = (Long) woRow.get("COMPLETEDTIME");
				timeSpentOnReq = (Long) woRow.get("TIMESPENTONREQ");
				respondedTime = (Long) woRow.get("RESPONDEDTIME");
				woHash.put("HASPROJECT",woRow.get("HASPROJECT"));
				woHash.put("HASCHANGE",woRow.get("HASCHANGE"));
				woHash.put("HASCAUSEDBYCHANGE",woRow.get("HASCAUSEDBYCHANGE"));
				woHash.put("HASPROBLEM",woRow.get("HASPROBLEM"));
				woHash.put("SURVEYSTATUS",woRow.get("SURVEYSTATUS"));
				woHash.put("HASDRAFT",woRow.get("HASDRAFT"));
				woHash.put("HASDEPENDENCY",woRow.get("HASDEPENDENCY"));

				Row wosRow = woDO.getRow("WorkOrderStates");
				createdById = (Long) woRow.get("CREATEDBYID");
				closeAccepted = (String) wosRow.get("CLOSEACCEPTED");
				closeComment = (String) wosRow.get("CLOSE_COMMENTS");
				isOverDue = (Boolean) wosRow.get("ISOVERDUE");
				isFrOverDue = (Boolean) wosRow.get("IS_FR_OVERDUE");
				Long statusID = (Long) wosRow.get("STATUSID");
				
				Integer editingStatus = (Integer)wosRow.get("EDITING_STATUS");
				if(editingStatus == null){
					// A missing editing status is reported as 0.
					editingStatus=0;
				}
				woHash.put("EDITING_STATUS",editingStatus);
				Long editorId = (Long)wosRow.get("EDITORID");
				if(editorId !=null){
					woHash.put("EDITORID",editorId);
					String editorName = ServiceDeskUtil.getInstance().getUserName(editorId);
					woHash.put("EDITORNAME",editorName);
				}
				Boolean hasAttachment=(Boolean)wosRow.get("HASATTACHMENT");
				// A null HASATTACHMENT throws on unboxing and fails the whole view.
				if(hasAttachment)
				{
					Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", woID);
					request.setAttribute("attDetails", attDetails);
				}
				Boolean notesAdded = (Boolean)wosRow.get("SHOWNOTESTOTECH");
				woHash.put("NOTES_ADDED",notesAdded);
				Boolean isRequestSentForApproval = wosRow.get("APPR_STATUSID") != null;
				woHash.put("REQUEST_SENT_FOR_APPROVAL",isRequestSentForApproval);
				woHash.put("ISOVERDUE",isOverDue);
				woHash.put("IS_FR_OVERDUE",isFrOverDue);
				woHash.put("REQUESTERID", reqID);
				if (oboID != null) {
					woHash.put("OBOID",oboID);
					woHash.put("OBOUSERNAME",sdUtil.getUserName(oboID));
				}
				if(wosRow.get("CATEGORYID") != null)
				{
					woHash.put("CATEGORYID", wosRow.get("CATEGORYID"));
				}
				else
				{
					// A missing category is sent as the string "-1", not as null.
					woHash.put("CATEGORYID", "-1");
				}
				if(wosRow.get("OWNERID") != null)
				{
					woHash.put("OWNERID",wosRow.get("OWNERID"));
					woHash.put("OWNERNAME",sdUtil.getUserName((Long)wosRow.get("OWNERID")));
				}
				woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));
				checkAndAddIsVip(woHash, "ISVIPUSER", reqID);
				checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);
				String priority = SDUtil.getPriorityName(
						(Long) wosRow.get("PRIORITYID"), null);
				if (priority != null) {
					woHash.put("PRIORITY", priority);
					woHash.put("PRIORITYID",(Long) wosRow.get("PRIORITYID"));
				} else {
					woHash.put("PRIORITY",
							ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					// A missing priority is sent as the string "NULL" with a localized "not
					// assigned" label. SITEID follows the same rule below.
					woHash.put("PRIORITYID", "NULL");
				}
				String dueByTimeStr = "-";
				// DUEBYTIME of 0 or less shows as "-". DUEBYTIME_LONG still carries the raw value.
				if (((Long) woRow.get("DUEBYTIME")) > 0) {
					dueByTimeStr = ((Long) woRow.get("DUEBYTIME")) + "";
				}
				woHash.put("DUEBYTIME", dueByTimeStr);
				woHash.put("DUEBYTIME_LONG",(Long) woRow.get("DUEBYTIME"));
				// Completion and response details are added only for times above 0. TIMESPENTONREQ
				// is shown only once the request is completed.
				if (completedTime > 0)
				{
					String completedTimeStr = completedTime.toString();
					request.setAttribute("completed", "true");
					woHash.put("COMPLETEDTIME", completedTimeStr);
					woHash.put("TIMESPENTONREQ", getDisplayTime(timeSpentOnReq));
				}
				if (respondedTime > 0)
				{
					String respondedTimeStr = respondedTime.toString();
					request.setAttribute("responded", "true");
					woHash.put("RESPONDEDTIME", respondedTimeStr);
				}
				String site = null;
				String status = null;
				String workstationName = null;
				try {
					site = SDUtil.getSiteName(siteID, null);
				} catch (Exception e) 
				{
					logger.log(Level.SEVERE," Exception while trying to get workorder properties ",e);
				}
				woHash.put("WORKORDERID", woID.toString());
				if (description != null)
				{
					description = StringUtil.getInstance().removeMSHtmlComment(description);
				}
				woHash.put("TITLE", title);
				woHash.put("DESCRIPTION", description);
				if (site != null) {
					woHash.put("SITE", site);
					woHash.put("SITEID", siteID);
				} else {
					woHash.put("SITE",
							ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("SITEID", "NULL");
				}

				// reqStatus is "Open" for pending statuses, with reqHold set from whether the
				// status stops the clock. Otherwise it is "Resolved" when the internal name is
				// Resolved, and "Closed" for anything else.
				status = SDUtil.getStatusInternalName(statusID,null);
				woHash.put("STATUS", status);
				if (status != null) {
					Long statID = statusID;
					if (sdUtil.getIsPending(statID)) {
						request.setAttribute("reqStatus",
								"Open");
						if (sdUtil.getStatusStopClock(statID)) {
							request.setAttribute("reqHold", "hold");
						} else {
							request.setAttribute("reqHold", "unhold");
						}
					} else  if ("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null))) {
						request.setAttribute("reqStatus","Resolved");
					} else {
						request.setAttribute("reqStatus","Closed");
					}
					
					// Close fields are filled only for the closed status. Blank or literal "null"
					// values become "No" and "N/A".
					if("closed".equalsIgnoreCase(status)){
						if (closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals(""))
							closeAccepted = "No";
						if (closeComment == null || closeComment.equals("null") || closeComment.equals(""))
							closeComment = "N/A";
						woHash.put("CLOSE_COMMENTS_ENABLED", isCloseConfirmationEnabled());
						// closeAccepted is non-empty here because blanks became "No" above, so
						// substring(0, 1) cannot fail. Capitalizes the first letter and lowercases
						// the rest, for example "yES" becomes "Yes".
						woHash.put("CLOSEACCEPTED",closeAccepted.substring(0, 1).toUpperCase() + closeAccepted.substring(1).toLowerCase());
						woHash.put("CLOSE_COMMENTS", closeComment);
					}
				}
				Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
				if(apprStatusID != null) {
					String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
					woHash.put("APPRSTATUSNAME",apprStatusName);
				}
				if(converMode != null && converMode.equals("AllReplies")){
					reqReplies = false;
					request.setAttribute("converMode","AllReplies");
				}
				else{
					request.setAttribute("converMode","ReqReplies");
				}
				TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);
				// ISCONV becomes "true" only when the requester-replies view returned nothing and
				// isWODetailsAvailable reports true. The full-replies view never sets it.
				if(converDetails.size()>0){
					request.setAttribute("CONDETAILS", converDetails);
				}
				else{
					if(!converMode.equals("AllReplies")){
						isConvAvl = isWODetailsAvailable(woID);
						if(isConvAvl){
							isConv = "true";
						}
					}
				}
				request.setAttribute("ISCONV", isConv);

				Boolean hasLinkedRequests = (Boolean) wosRow.get("HASLINKEDREQUEST");
				woHash.put("HASLINKEDREQUEST", hasLinkedRequests);
				
				
				Long linkedToRequest = (Long) wosRow.get("LINKEDWORKORDERID");
				String linkComments = (String) wosRow.get("LINKCOMMENTS");
				if(linkedToRequest != null){
					woHash.put("LINKEDWORKORDERID", linkedToRequest);
					if(linkComments != null){
						woHash.put("LINKCOMMENTS", linkComments);
					}
				}
				woHash.put("IS_CATALOG_TEMPLATE",woRow.get("IS_CATALOG_TEMPLATE"));
				woHash.put("TEMPLATEID",woRow.get("TEMPLATEID"));
				Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled((Long)woRow.get("TEMPLATEID"));
				// Both flags are looked up for every template but are passed through only for
				// catalog templates. Other templates always get FALSE.
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")) {
				woHash.put("ENABLE_INSTALL",enableInstall);
				} else {
					woHash.put("ENABLE_INSTALL", Boolean.FALSE);
				}
				Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled((Long)woRow.get("TEMPLATEID"));
				
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
					woHash.put("ENABLE_SCRIPT", runScript);
				}else{
					woHash.put("ENABLE_SCRIPT", Boolean.FALSE);
				}
				// Queue and recipient details are added last. Each call returns the hash that
				// replaces woHash.
				woHash = getQueueDetails(woDO,woHash,request);
				woHash = getRecipientDetails(woHash, woID);
				request.setAttribute("WOProp", woHash);
			} else {
				logger.log(Level.FINE,"no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:"+woID+" Returning false");
				result = false;
			}
		} catch (Exception e) {
			result = false;
			logger.log(Level.SEVERE," Exception while trying to get WorkOrder "+ woID + " for view operation",e );
		}
		// woID and viewMode are set even when the method returns false.
		request.setAttribute("woID",woID);
		request.setAttribute("viewMode","viewMode");
		return result;
	}

    /**
     * Always returns true. canEditRequest is set to "false" only when isEditableIfClosed refuses.
     * It is never set to "true" here.
     */
    public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception {
        Hashtable resolutionHash = new Hashtable();
        DataObject woDO = getInstance().getWorkOrderPersonality(woID);
        if (!isEditableIfClosed(woDO)) {
            request.setAttribute("canEditRequest", "false");
        }
        if (woDO.containsTable("RequestResolution")) {
            String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
            Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
            if (resolution != null) {
                resolutionHash.put("RESOLUTION", resolution);
            }
            if (updatedTime != null) {
                resolutionHash.put("LASTUPDATEDTIME", updatedTime);
            }
        }
        if (woDO.containsTable("RequestResolver")) {
            Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
            if (resolver != null) {
                resolutionHash.put("RESOLVER", resolver);
            }
        }
        // Selected solutions are taken from the session once and then removed, so a reload does
        // not append them again. They follow any stored resolution after a blank line, e.g.
        // "Reboot" and "KB text" give "Reboot\n\nKB text".
        String selectedSols = (String) request.getSession().getAttribute("selectedSolutions");
        if (selectedSols != null) {
            request.getSession().removeAttribute("selectedSolutions");
            String orgResolution = (String) resolutionHash.get("RESOLUTION");
            String newResolution = null;
            if (orgResolution != null) {
                newResolution = orgResolution + "\n\n" + selectedSols;
            } else {
                newResolution = selectedSols;
            }
            resolutionHash.put("RESOLUTION", newResolution);
        }
        // resolutionProps is set only when a resolution, update time, resolver or selected
        // solution was found. Otherwise the attribute stays absent.
        if (!resolutionHash.isEmpty()) {
            logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
            request.setAttribute("resolutionProps", resolutionHash);
        }
        return true;
    }

    public boolean setReqHistory(Long woID, HttpServletRequest request) throws Exception {
        String tableName = "WorkOrderHistory";
        String idColumn = "HISTORYID";
        String diffTableName = "WorkOrderHistoryDiff";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
        Criteria cHis = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID, 0);
        sqImpl.setCriteria(cHis);
        SortColumn historyOrder = null;
        historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);
        // History is ordered by OPERATIONTIME. HISTORYID, added next, only orders entries that
        // share the same time.
        sqImpl.addSortColumn(historyOrder);
        String[] baseColumns = new String[]{idColumn};
        Join j = new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
        sqImpl.addJoin(j);
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        DataObject woHisDO = null;
        // If the fetch fails, false is returned and requestHistory is not set on the request.
        try {
            woHisDO = DataAccessUtil.getInstance().get(sqImpl);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occuered fetching history for " + woID);
            e.printStackTrace();
            return false;
        }
        logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[] {woID, woHisDO});
        request.setAttribute("requestHistory", woHisDO);
        return true;
    }

    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request) throws Exception {
        if (woDO.containsTable("WorkOrder_Queue")) {
            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");

            String name = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupID, 0), "QUEUENAME");
            woHash.put("GROUPID", groupID);
            woHash.put("GROUPNAME", name);
        } else {
            // With no queue row, GROUPID is the String "0". With a queue it is the Long QUEUEID,
            // so readers must accept both types.
            woHash.put("GROUPID", "0");
            woHash.put("GROUPNAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
        }
        return woHash;
    }

    public TreeMap getConversationDetails(Long woID, boolean reqReplies) throws Exception {
        return getConversationDetails(woID, reqReplies, false);
    }

    public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception {
        return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies, isTech);
    }

    /**
     * Builds one entry per threaded request. Each is keyed by its CREATEDTIME and holds the
     * requester, the thread's request ID and any attachments. HASATTACHMENTS is set only when
     * attachments exist.
     */
    private TreeMap getThreadedReqDetails(TreeMap treeMap, Long woID) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
        String col11[] = {"THD_WOID"};
        String col12[] = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder_Threaded", "WorkOrder", col11, col12, 1);
        sqi.addJoin(join1);
        String col21[] = {"WORKORDERID"};
        String col22[] = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", col21, col22, 2);
        sqi.addJoin(join2);
        // threads recorded under this request, other than the request itself
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), woID, 1);
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, 0));
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), true));
        DataObject thdReqDO = DataAccessUtil.getInstance().get(sqi);
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrder")) {
            Iterator it1 = thdReqDO.getRows("WorkOrder");
            Iterator it2 = thdReqDO.getRows("WorkOrder_Threaded");
            while (it1.hasNext()) {
                Row woRow = (Row) it1.next();
                Row woThdRow = (Row) it2.next();
                Long createdTime = (Long) woRow.get("CREATEDTIME");

                String createdTimeStr = "-";
                if (createdTime > 0L) {
                    createdTimeStr = createdTime + "";
                }

                Long userID = (Long) woRow.get("REQUESTERID");
                String userName = sdUtil.getUserName(userID);
                Hashtable hash = new Hashtable();
                hash.put("USERID", userID.toString());
                hash.put("USERNAME", userName);
                Long thdWOID = (Long) woThdRow.get("THD_WOID");
                hash.put("THDWOID", thdWOID.toString());
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", thdWOID);
                if (attDetails.size() > 0) {
                    hash.put("CONATTDETAILS", attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                treeMap.put(createdTime, hash);
            }
        }
        return treeMap;
    }

    public DataObject getRequestConversationDetailsDO(String notificationID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),
                notificationID, 0);
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
        Join join3 = new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join3);
        Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(descJoin);
        sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        sqlImpl.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        return dobj;
    }

    public HashMap getRequestConversationDetails(String notificationID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),
                notificationID, 0);
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
        Join join3 = new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join3);
        Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(descJoin);
        sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        sqlImpl.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        HashMap hash = new HashMap();

        if (dobj.containsTable("Notification")) {
            hash.put("TITLE", ((String) dobj.getFirstValue("Notification", "NOTIFICATIONTITLE")));
            String notificationDesc = (String) dobj.getFirstValue("NotificationToDesc", "DESCRIPTION");
            Long attachmentid = (Long) dobj.getFirstValue("NotificationToDesc", "ATTACHMENTID");
            // Text read from the attachment replaces the stored description when it is non-empty.
            // Otherwise the stored description is used with URL links removed.
            if (attachmentid != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentid);
                if (content.length() > 0) {
                    notificationDesc = content;
                } else {
                    notificationDesc = StringUtil.getInstance().removeUrlLinks(notificationDesc);
                }
            } else {
                notificationDesc = StringUtil.getInstance().removeUrlLinks(notificationDesc);
            }
            hash.put("DESC", notificationDesc);
            hash.put("MESSAGEID", ((String) dobj.getFirstValue("Notification", "MESSAGEID")));
        }
        if (dobj.containsTable("Notification_Recipients")) {
            Iterator it = dobj.getRows("Notification_Recipients");
            String toAddress = null;
            String ccAddress = null;
            // Only TO and CC recipients are kept, each joined with commas, e.g. two TO rows
            // "first" and "second" give "first,second". BCC and rows without a type are dropped. A
            // key is added only when at least one address of that type exists.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String type = (String) row.get("TO_CC_BCC");
                String mailID = (String) row.get("RECIPIENT_EMAIL");
                if (null != type && type.equals("TO")) {
                    if (null != toAddress) {
                        toAddress = toAddress + "," + mailID;
                    } else {
                        toAddress = mailID;
                    }
                } else if (null != type && type.equals("CC")) {
                    if (null != ccAddress) {
                        ccAddress = ccAddress + "," + mailID;
                    } else {
                        ccAddress = mailID;
                    }
                }
            }
            if (toAddress != null) {
                hash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                hash.put("CCADDRESS", ccAddress);
            }
        }
        // notificationID must parse as a long, or NumberFormatException is thrown after the query
        // has already run.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notifications", new Long(notificationID));
        if (attDetails.size() > 0) {
            hash.put("CONATTDETAILS", attDetails);
        }
        return hash;
    }

    /**
     * Retrieves the details of the request for the given Request Id.
     *
     * @param woID - The ID of the <code> request </code> for which the details
     * are to be retrieved.
     * @return a HashMap of the request details.
     * @throws java.lang.Exception
     */
    public HashMap getRequestDetails(String woID) throws Exception {
        HashMap hash = new HashMap();
        // woID must parse as a long. DESCRIPTION and TITLE are added only when their tables are
        // present, so the map may be empty.
        DataObject thdReqDO = getWorkOrderPersonality(new Long(woID));
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrderToDescription")) {
            hash.put("DESCRIPTION", ((String) thdReqDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION")));
        }
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrder")) {
            hash.put("TITLE", ((String) thdReqDO.getFirstValue("WorkOrder", "TITLE")));
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(woID));
            if (attDetails.size() > 0) {
                hash.put("CONATTDETAILS", attDetails);
            }
        }
        return hash;
    }

    /**
     * markFirstResponse here comes from the request parameter.
     */
    public Long addNotes(Long workorderID, HttpServletRequest request) throws Exception {
        return addNotes(workorderID, request, null);
    }

    /**
     * Property keys are lower case, unlike the request parameter names. This path never marks a
     * first response, because the 7-argument overload passes FALSE.
     */
    public Long addNotes(Long workorderID, Properties noteProps, Long userID, DataObject woDO) throws Exception {
        String notesText = noteProps.getProperty("notestext");
        String isPublic = noteProps.getProperty("ispublic");
        String notifyTechnician = noteProps.getProperty("notifytech");
        String addToLinkedRequestStr = noteProps.getProperty("addtolinkedrequest");
        Boolean addToLinkedRequest = Boolean.FALSE;
        // "true" or "on" in any case enables adding the note to linked requests. Any other value,
        // or none, leaves it off.
        if (addToLinkedRequestStr != null && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr))) {
            addToLinkedRequest = Boolean.TRUE;
        }
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO);
    }

    /**
     * To add notes for the given workorderID
     *
     * @param workorderID the work order ID for which the notes needs to be added
     * @param request HttpServletRequest
     * @return notesID
     */
    public Long addNotes(Long workorderID, HttpServletRequest request, DataObject woDO) throws Exception {
        String notesText = request.getParameter("notesText");
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String isPublic = request.getParameter("isPublic");
        String notifyTechnician = request.getParameter("notifyTech");
        String addToLinkedRequestStr = request.getParameter("addToLinkedRequest");
        Boolean addToLinkedRequest = Boolean.FALSE;
        if (addToLinkedRequestStr != null && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr))) {
            addToLinkedRequest = Boolean.TRUE;
        }
        Boolean markFirstResponse = Boolean.FALSE;
        String markResponse = request.getParameter("markFirstResponse");
        // Same rule as addToLinkedRequest: "true" or "on" in any case. It takes effect only if the
        // core insert confirms the user is a technician.
        if (markResponse != null && ("true".equalsIgnoreCase(markResponse) || "on".equalsIgnoreCase(markResponse))) {
            markFirstResponse = Boolean.TRUE;
        }
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, markFirstResponse);
    }

    public Long addNotes(final Long workorderID, final String notesText, final Long userID, final String isPublic, final String notifyTechnician, final Boolean addToLinkedRequest, DataObject woDO) {
        return this.addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, Boolean.FALSE);
    }

    /**
     * Adds the note to this request first, then to each linked request. Only this request's note
     * ID is returned, and it is null when that insert failed. Linked requests are still tried even
     * then. Linked requests never get the first-response mark.
     */
    public Long addNotes(final Long workorderID, final String notesText, final Long userID, final String isPublic, final String notifyTechnician, final Boolean addToLinkedRequest, DataObject woDO, final Boolean markFirstResponse) {
        Long notesId = addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, woDO, markFirstResponse);
        if (addToLinkedRequest) {
            ArrayList al = null;
            try {
                al = getLinkedRequests(workorderID);
                logger.log(Level.FINE, "Child list is : {0}", al);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting linked requests to request id : " + workorderID + ".  Hence not adding notes to linked requests.", e);
            }
            if (al != null && al.size() > 0) {
                ArrayList failedList = new ArrayList();
                int size = al.size();
                for (int i = 0; i < size; i++) {
                    Long woId = (Long) al.get(i);
                    // Each linked request is handled on its own. A permission refusal is only
                    // collected, and an exception is only logged, so the rest of the loop still
                    // runs. woDO is replaced with the linked request's own data object on each
                    // pass.
                    try {
                        woDO = getWorkOrderDOforID(woId);
                        boolean permissionGranted = checkUserAccessPersmission(woId, woDO);
                        if (!permissionGranted) {

                            failedList.add(woId);
                        } else {
                            addNotes(woId, notesText, userID, isPublic, notifyTechnician, woDO, Boolean.FALSE);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while adding notes to linked request id : " + woId + ".  Hence not adding notes to the linked request.", e);
                    }
                }
                if (failedList.size() > 0) {
                    logger.log(Level.SEVERE, "The technician does not have permission to access some of child requests.  Hence not adding notes to them : {0}", failedList);
                }
            }
        }
        return notesId;
    }

    public DataObject getWorkOrderDOforID(Long woID) throws Exception {
        return getWorkOrderPersonality(woID);
    }

    /**
     * Uses the no-data-object path, so the work order is loaded inside the transaction. No first
     * response is marked.
     */
    public Long addNotes(Long workorderID, String notesText, Long userID,
            String isPublic, String notifyTechnician) {
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, null, Boolean.FALSE);
    }

    /**
     * Core note insert, run inside one user transaction. Any exception rolls it back and makes the
     * method return null instead of throwing.
     */
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic,
            String notifyTechnician, DataObject woDO, Boolean markFirstResponse) {
        Long noteID = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if (woDO == null) {
                woDO = getWorkOrderDOforID(workorderID);
            }
            TreeMap notes = getWONotes(workorderID, true);
            // SHOWNOTESTOTECH is set only when getWONotes finds no notes yet, so it changes only
            // on the first note of a request.
            if (woDO.containsTable("WorkOrderStates") && notes.isEmpty()) {
                woDO.set("WorkOrderStates", "SHOWNOTESTOTECH", new Boolean(true));
                update(woDO);
            }
            Long lastOperationTime = new Long(System.currentTimeMillis());
            WritableDataObject dataObject = new WritableDataObject();
            Row notesRow = new Row("Notes");
            notesRow.set("WORKORDERID", workorderID);
            notesRow.set("NOTESTEXT", notesText);
            notesRow.set("NOTESDATE", System.currentTimeMillis());
            notesRow.set("USERID", userID);
            // Only the exact lower-case values "true" or "on" make the note public. Unlike the
            // linked-request flag, case is not ignored here.
            if (isPublic != null && (isPublic.equals("true") || isPublic.equals("on"))) {
                notesRow.set("ISPUBLIC", new Boolean(true));
            } else {
                notesRow.set("ISPUBLIC", new Boolean(false));
            }
            dataObject.addRow(notesRow);
            boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
            if (isTechnician) {
                setLastUpdateTimeInDB(workorderID, WOAction.TECH_NOTES);
            }
            // markFirstResponse is forced to false unless the user is a technician and the request
            // can take its responded time from notes. That keeps the RESPONDEDTIME history diff
            // below in step with setRespondedTime.
            if (isTechnician && markFirstResponse && canSupportRespondedDateThroNotes(workorderID)) {
                setRespondedTime(workorderID, System.currentTimeMillis());
            } else {
                markFirstResponse = false;
            }
            // The history row must be built before the diff rows because they copy its HISTORYID.
            // The note is recorded as a NOTE diff from "" to the note text.
            Row historyRow = createHistoryRow(workorderID, userID, "CREATE");
            dataObject.addRow(historyRow);
            dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", "", notesText));
            if (markFirstResponse) {
                dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "RESPONDEDTIME", "-", System.currentTimeMillis() + ""));
            }
            ArrayList escapeList = new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            // NOTESTEXT is escaped only under an MSP license. The two description columns are
            // always in the list.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                escapeList.add("NOTESTEXT");
            }
            ResourcesUtil.getInstance().add(dataObject, escapeList);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The owner is read from woDO as it was loaded. The notification goes out only after
            // the commit, and only when notifyTechnician is exactly "on" and the request has an
            // owner.
            Long techID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");

            String notifyTech = notifyTechnician;
            logger.log(Level.FINE, " notifyTech : {0} ", notifyTech);
            if (notifyTech != null && notifyTech.equals("on") && techID != null) {
                notifyNotes(workorderID, techID);
            }
            noteID = (Long) dataObject.getFirstValue("Notes", "NOTESID");
        } catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, inserting notes.");
            logger.log(Level.SEVERE, "Exception while inserting notes. {0}", e);
        }
        return noteID;
    }

    public void updateNote(Long notesId, HttpServletRequest request, Long woID) throws Exception {
        String notesText = request.getParameter("notesText");
        Boolean isPublic = false;
        // The note is public whenever the isPublic parameter is present, whatever its value, as
        // with a submitted checkbox.
        if (request.getParameter("isPublic") != null) {
            isPublic = true;
        } else {
            isPublic = false;
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID);
    }

    public void updateNote(Long notesId, Properties updateProps, Long woID) throws Exception {
        String notesText = updateProps.getProperty("notestext");
        Boolean isPublic = false;
        // Unlike the request variant, the value is parsed, so only "true" in any case makes the
        // note public.
        if (updateProps.getProperty("ispublic") != null) {
            isPublic = Boolean.valueOf(updateProps.getProperty("ispublic"));
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID);
    }

    /**
	 * Updates the text, date, owner and visibility of an existing note
	 * and records the change in the request history.
	 **/

	public void updateNote( Long noteID, String notesText, Boolean isPublic, Long userID , Long woID ) throws Exception
	{
	    // The note is looked up together with its request, so a note id from another request finds
	    // no row and throws at line 65.
	    DataObject dataObject = getNote( noteID, woID );
		Row rr= dataObject.getRow( "Notes" );
		if( rr == null ){
			throw new Exception( "Note " + noteID + " does not exist for request " + woID );
		}
		// The old text is read before the row is changed, because it becomes the previous value in
		// the history diff.
		String prevValue = (String)rr.get( "NOTESTEXT" );
	    rr.set("NOTESTEXT", notesText );
	    rr.set("NOTESDATE", Long.valueOf( System.currentTimeMillis()) );
	    rr.set("USERID", userID );
	    rr.set( "ISPUBLIC", isPublic );
		Row historyRow = createHistoryRow( woID, userID, "UPDATE" );
		dataObject.addRow( historyRow );
		// The diff row takes its HISTORYID from the history row built just above, so both are
		// saved linked in one update.
		dataObject.addRow( createHistoryDiffRow( historyRow.get("HISTORYID"), "NOTE", prevValue, notesText ) );
		dataObject.updateRow(rr);
		ResourcesUtil.getInstance().update( dataObject );

		// Only technicians' edits move the TECH_NOTES last-update time.
		boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
		if(isTechnician){
			setLastUpdateTimeInDB(woID, WOAction.TECH_NOTES);
		}
	}

	/**
	 * Fetches the note with the given id.
	 * @Param notesId
	 * @return DataObject
	 **/
	public DataObject getNote( Long notesId ) throws Exception
	{
		Criteria crit = new Criteria( Column.getColumn("Notes", "NOTESID"), notesId, 0 );

		DataAccessUtil Dao =	DataAccessUtil.getInstance();

		return Dao.get("Notes" , crit);
	}

	/**
	 * Fetches the note with the given id that belongs to the given request.
	 * @Param notesId, requestID
	 * @return DataObject
	 **/
	public DataObject getNote( Long notesId, Long requestID ) throws Exception
	{
		Criteria crit = new Criteria( Column.getColumn("Notes", "NOTESID"), notesId, 0 );
		crit = crit.and( new Criteria( Column.getColumn("Notes", "WORKORDERID"), requestID, 0 ) );

		DataAccessUtil Dao =	DataAccessUtil.getInstance();
		return Dao.get("Notes" , crit);
	}

	/**
	 * Deprecated; does nothing.
	 **/
	@Deprecated
	public void deleteNote( Long notesId , Long workOrderID , HttpServletRequest request )
	{
	}

	public void deleteNote( Long notesId, Long workOrderID )
	{
		try{
			DataObject noteDO = getNote ( notesId, workOrderID );
			// A missing note is only logged. Nothing is deleted and no history is written.
			if( !noteDO.containsTable( "Notes" ) ){
				logger.log( Level.WARNING, "Note {0} does not exist for request {1}", new Object[]{ notesId, workOrderID } );
				return;
			}
			// The note text is read before deletion and stored as the diff's current value, with
			// an empty previous value.
			String currValue = (String)noteDO.getFirstValue( "Notes", "NOTESTEXT" );
			// The delete and its history rows share one user transaction. Any exception rolls it
			// back in the catch.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			WritableDataObject dataObject = new WritableDataObject();
			Row row = new Row("Notes");
			row.set( "NOTESID", notesId );
			ResourcesUtil.getInstance().getPersistenceRemote().delete(row);
			Row historyRow = createHistoryRow( workOrderID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE" );
			dataObject.addRow( historyRow );
			dataObject.addRow( createHistoryDiffRow( historyRow.get("HISTORYID"), "NOTE", "", currValue ) );
			ResourcesUtil.getInstance().add( dataObject );
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// This runs after the commit. When no notes remain for the request, the notes icon
			// flag is turned off.
			TreeMap notes = getWONotes( workOrderID, true );
			if( notes.size() == 0 ){
				doNotShowNotesIcon( workOrderID );
			}
		}
		catch( Exception e ){
			HdServiceDeskUtil.rollback( "Exception while rolling back transaction, deleting notes." );
			logger.log( Level.SEVERE, "Exception while deleting notes with notesId : "+notesId, e );
		}
	}

	private void doNotShowNotesIcon( Long woID ) throws Exception
	{
		DataObject woDO = getWorkOrderPersonality( woID );
		// The flag is set only if the request has a WorkOrderStates row. update still runs either
		// way.
		if( woDO.containsTable( "WorkOrderStates" ) ){
			woDO.set( "WorkOrderStates", "SHOWNOTESTOTECH", new Boolean( false ) );
		}
		update( woDO );
	}
	
	public void notifyNotes( Long workorderID, Long userID )
	{
		try
		{
			String delim		= sdUtil.getRequestTitleDelimiter();
			String title		= ResourcesUtil.getInstance().getResourceBundle( ResourcesUtil.getInstance().getLocale(userID) ).getString("sdp.requests.notes.email.subject")+" : "+delim+workorderID.toString()+delim;
			String content 		= null;
			SelectQuery sql 	= NotificationFactory.getInstance().getSelectQuery("Request", workorderID );
			String []joinCol1	= {"WORKORDERID"};
			String []joinCol2	= {"WORKORDERID"};
			String []joinCol3	= {"USERID"};
			String []joinCol4	= {"USER_ID"};
			Join join1 = new Join("WorkOrder", "Notes", joinCol1, joinCol2, 1);
			new Join("Notes", "AaaUser", joinCol3, joinCol4, 1);
			sql.addJoin(join1);
			sql.setCriteria(new Criteria(Column.getColumn("Notes", "WORKORDERID"), workorderID, 0));
			sql.addSelectColumn(Column.getColumn("Notes", "*"));
			// Notes are sorted by NOTESDATE descending, so the first Notes values read at line 201
			// belong to the most recent note.
			SortColumn sc = new SortColumn(Column.getColumn("Notes", "NOTESDATE"), false);
			sql.addSortColumn(sc);
			DataObject notesDO  = DataAccessUtil.getInstance().get(sql);
			if(notesDO.containsTable("WorkOrderToDescription"))
			{
				// When the description lives in an attachment, its text replaces FULLDESCRIPTION
				// in notesDO. This lets the template placeholders use the full text. An empty
				// attachment text leaves the row unchanged.
				Iterator tmpItr=notesDO.getRows("WorkOrderToDescription");
				Row tmpRow=(Row)tmpItr.next();
				Long attachID=(Long)tmpRow.get("ATTACHMENTID");

				if(attachID!=null)
				{
					String desccontent	=  AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					if(desccontent.length()>0)
					{
					tmpRow.set("FULLDESCRIPTION",desccontent);
					notesDO.updateRow(tmpRow);
					}
				}

			}
			String noteMadeBy="";
			String noteTime="";
			String noteDesc="";
			// If the request has no notes, the three note placeholders are replaced with empty
			// strings.
			if( !notesDO.isEmpty() && notesDO.containsTable( "Notes" ) )
			{
				noteDesc=(String)notesDO.getFirstValue("Notes","NOTESTEXT");
				noteTime=ServiceDeskUtil.getInstance().getTimeAsString(new Long(1),(Long)notesDO.getFirstValue("Notes","NOTESDATE"),"MMM d, yyyy hh:mm a");
				noteMadeBy=HdServiceDeskUtil.getInstance().getUserName((Long)notesDO.getFirstValue("Notes","USERID"));	

			}
			title			= NotificationStringParser.getInstance().getSubjectConfiguration("AddedNotes_E-Mail");
			title			= NotificationStringParser.getInstance().getNotificationString( notesDO, title);
			content 		= NotificationStringParser.getInstance().getContentConfiguration( "AddedNotes_E-Mail");
			content			= NotificationStringParser.getInstance().getNotificationString( notesDO, content );
			content			= content.replaceAll("\\$NoteMadeBy",noteMadeBy);
			content			= content.replaceAll("\\$NoteTime",noteTime);
			content			= content.replaceAll("\\$NoteDesc",noteDesc);
			
			String toAddress	= NotificationFactory.getInstance().getNotifyToAddress( userID, "E-Mail" );
			logger.log(Level.FINE," toAddress :: "+toAddress+"\n content :: "+content+"\n title :: "+title);
			String messageID	= null;
			if( sdUtil.isHtmlEnabledForNotification() )
			{
				// CRLF is replaced before LF so that "\r\n" becomes a single <br> rather than <br>
				// plus a stray "\r".
				content		= content.replaceAll("\r\n","<br>");
				content		= content.replaceAll("\n","<br>");
				messageID	= NotificationFactory.getInstance().sendMailNotificationAsHtml( toAddress,title,content,null );			
			}
			else
			{
				messageID	= NotificationFactory.getInstance().sendMailNotification( toAddress,title,content );
			} 
			logger.log(Level.FINE," messageID :: {0}",messageID);
    		// The notification is recorded against the request only when the mail send returned a
    		// message id.
    		if( messageID != null )
    		{
     			Long notificationID	= NotificationFactory.getInstance().populateNotificationTable( userID, null, title, content, "REQTECH", messageID, toAddress, null, null, null, "Request" );
    			sdUtil.populateNotifyWO( notificationID, workorderID, "REQTECH", false );
    		}
		}
		catch( Exception e )
		{
			logger.log( Level.SEVERE, "Exception while trying to notify for request addition. {0}",e);
			e.printStackTrace();
		}
	}


	/**
	 * This method is to add resolution to the workorder
	 **/

public DataObject appendResolution( Long requestID, String resolution, Long userID ) throws Exception
{
	if( resolution != null )
		{
			resolution=StringUtil.getInstance().removeMSHtmlComment(resolution);
		}

	Criteria cr	= new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), requestID, 0);	
	
	String resol		=	null;	
	DataObject resDO	= DataAccessUtil.getInstance().get("RequestResolution", cr);
	logger.log(Level.FINE,"appendResolution pre DO "+resDO);
	if( resDO.containsTable("RequestResolution") )
	{
		resol = (String)resDO.getFirstValue("RequestResolution", "RESOLUTION");
		// The new text is appended after the stored one with a break, e.g. "Step 1" and "Step 2"
		// give "Step 1 <br/> Step 2".
		String appendedResol=resol+" <br/> "+resolution;
		return enterResolution( requestID, appendedResol, userID );
	}
	else
	{
		return enterResolution( requestID, resolution, userID );
	}
					
}

public DataObject enterResolution( Long requestID, String resolution, HttpServletRequest request ) throws Exception
{
	Long userID=HdServiceDeskUtil.getInstance().getUserId();
	return enterResolution(requestID , resolution,  userID);
}

public DataObject enterResolution(Long requestID , String resolution,  Long userID) throws Exception {

		if(resolution != null){
			resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);
		}
		if(resolution != null){
			// Empty paragraph tags are removed before the emptiness check. Text made only of "<p
			// />" therefore counts as empty and nothing is saved.
			resolution=resolution.replaceAll("<p />","");
		}
		logger.log(Level.FINE,"enterResolution >>> requestID : {0} \tresolution : {1}",new Object[]{requestID,resolution});
		
		if( (resolution == null) ||  (resolution.equals("")) ) {
			logger.log(Level.WARNING,"Empty Resolution Cannot be added");
			new ServiceDeskException("Cannot add Empty or NULL Resolution");
			return null;
		}
				
		DataObject resolutionDO = getWorkOrderPersonality(requestID); 
		// Permission to edit a closed request is checked before anything is written.
		if(!isEditableIfClosed(resolutionDO)){
			logger.log(Level.WARNING, "User does not have permission to edit closed request.");
			throw new Exception("User does not have permission to edit closed request.");
		}
		
		Long time = Long.valueOf(System.currentTimeMillis());
		Boolean sameResolution = false;
		String resolutionFromDO = null;
		
		if( resolutionDO.containsTable( "RequestResolution" ) ){
			 resolutionFromDO = (String)resolutionDO.getFirstValue( "RequestResolution", "RESOLUTION" );
		}
		
		// Identical text causes no write and no history entry.
		if( (resolutionFromDO != null ) && (resolutionFromDO.equals(resolution)) ) {
			sameResolution = true;
		}
				
		if(resolutionDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Request does not exist.");
			sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		
		// These columns carry HTML text and are passed as the list given to add and update.
		ArrayList escapeList = new ArrayList();
		escapeList.add("RequestResolution.RESOLUTION");
		escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
		escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
		escapeList.add("WorkOrder.DESCRIPTION");
		escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
		
		if( resolutionDO.containsTable( "RequestResolution" ) ){
			//Update Resolution
			
			DataObject  updatedResolution = null;
			
			if( ! sameResolution ) {
				logger.log(Level.FINE,"Going to update the Resolution.");
				resolutionDO.set("RequestResolution","RESOLUTION",resolution);
				resolutionDO.set("RequestResolution","LASTUPDATEDTIME",time);

				// The resolver becomes whoever last changed the resolution.
				resolutionDO.set("RequestResolver", "TECHNICIANID",userID);

				DataObject historyDO = getInstance().addWOHistoryWithDiff( userID, resolutionDO, requestID, "RESOLUTION UPDATE" );
	
				ResourcesUtil.getInstance().add(historyDO,escapeList);
							
				update(resolutionDO,escapeList);
			}
			
			return updatedResolution;
		}else{
			//Add Resolution
			logger.log(Level.FINE,"Going to add the Resolution.");
			DataObject resolDO = DataAccessUtil.getInstance().constructDataObject();
					
			Row resolRow = new Row("RequestResolution");
			resolRow.set("REQUESTID",requestID);
			resolRow.set("RESOLUTION",resolution);
			resolRow.set("LASTUPDATEDTIME",time);
			resolDO.addRow(resolRow);
			
			Row resolverRow = new Row("RequestResolver");
			resolverRow.set("REQUESTID",requestID);
			resolverRow.set("TECHNICIANID",userID);
			
			resolDO.addRow(resolverRow);
		
			DataObject addResolution = ResourcesUtil.getInstance().add(resolDO,escapeList);
			
			// On first add, the history diff records only the new resolution, with no previous
			// value.
			DataObject history = getInstance().addWOHistory(userID, requestID, "RESOLUTION ADD");
		
			getInstance().addWOHistoryDiff((Long)history.getFirstValue("WorkOrderHistory", "HISTORYID"),
											"RESOLUTION",
											resolution);
		
			return addResolution;
		}
}
  
private boolean checkIsThreadedReq( Long woID ) throws Exception
{
    SelectQueryImpl sqi =  new SelectQueryImpl( Table.getTable( "WorkOrder_Threaded" ) );
    String []col11 = {"THD_WOID"};
    String []col12 = {"WORKORDERID"};
    Join join1 = new Join( "WorkOrder_Threaded", "WorkOrder", col11, col12, 1 );
    sqi.addJoin( join1 );
    sqi.setCriteria( new Criteria( Column.getColumn( "WorkOrder_Threaded", "WORKORDERID" ), woID, 0 ) );
    sqi.addSelectColumn( Column.getColumn( "WorkOrder", "*" ) );
    sqi.addSelectColumn( Column.getColumn( "WorkOrder_Threaded", "*" ) );
    DataObject thdDO = DataAccessUtil.getInstance().get( sqi );
    // The method returns true only when more than one WorkOrder_Threaded row matches this request.
    // A single row gives false.
    if( thdDO.size("WorkOrder_Threaded") > 1 ){
        return true;
    }
    return false;
}

	public void setOwnerForRequest( Long ownerID, String [] checkbox, HttpServletRequest request, String operationName ) throws Exception{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		logger.log(Level.FINE, "inside setOwnerForRequest");
		if( checkbox != null && checkbox.length > 0 ){
			DataObject dob = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ownerID , 0));
			Iterator itr = dob.get("UserSiteMapping","SITEID");
			ArrayList assocSites = new ArrayList(50);
			while(itr.hasNext()){
				Object siteIdObj = itr.next();
				// A null SITEID becomes 0 so that contains() can match it. Line 419 does the same
				// for requests with no site, so an owner mapped to a null site can take requests
				// that have no site.
				if(siteIdObj == null){
					siteIdObj = Long.valueOf(0L);
				}
				assocSites.add(siteIdObj);
				
			}
			String notAssignedWOids = null;
			String onLeaveAssignedWOids = null;
			// The id lists are comma separated, e.g. "12,15". A checkbox value that is not numeric
			// throws at line 413 and ends the method, leaving the requests already processed
			// updated.
			for (int i =0; i< checkbox.length; i++ ){
				Long qID = null;
				Row qrow = null;
				Boolean queueChanged = Boolean.valueOf(false);
				Long woID = new Long(checkbox[i]);
			  	logger.log(Level.FINE,"The selected request id is "+woID);
				if( request != null )
					request.setAttribute( "operationName", operationName );
				DataObject woDO = getWorkOrderPersonality( woID );
				Long siteId = (Long)woDO.getFirstValue("WorkOrder","SITEID");
				if(siteId == null){
					siteId = Long.valueOf(0L);
				}
				logger.log(Level.FINE,"sites >"+siteId+" conatins: "+assocSites.contains(siteId));
				// viewAll stays true only when the owner has none of the four scoped view roles,
				// or has SDAdmin. Without an MSP license it stays true, but line 431 reads it only
				// together with the license check.
				boolean viewAll = true;
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"}; 
					for (int j =0; j< viewScope.length; j++){
						viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[j],ownerID);
					}
					viewAll |= ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",ownerID);
				}
				// A request is skipped when it has no WorkOrderStates row or its site is not among
				// the owner's sites. The exception is an MSP license where the request has no site
				// (0) and the owner can view all requests.
				if((!woDO.containsTable("WorkOrderStates") || 
						!assocSites.contains(siteId)) &&
						!(ServiceDeskUtil.getInstance().isMSPLicense() && siteId == 0L && viewAll)){
					logger.log(Level.WARNING,"workorder ["+woID +"] of site ["+siteId+":] could not be assigned to owner "+ownerID+ ". Since the tech has no scope over this site");
					if(notAssignedWOids != null){
						notAssignedWOids = notAssignedWOids + "," + woID.toString();
					}else{
						notAssignedWOids = woID.toString();
					}
				} else if(!isEditableIfClosed(woDO)){
					logger.log(Level.INFO, "Request {0} is closed. User does not have permission to edit closed request.", woID);
					if(notAssignedWOids != null){
						notAssignedWOids = notAssignedWOids + "," + woID.toString();
					}else{
						notAssignedWOids = woID.toString();
					}
					continue;
				} else {
					logger.log(Level.FINE, "workorder of site "+siteId+" can be assigned to owner " +ownerID);
			        Row row				= woDO.getRow("WorkOrderStates");
					Long techIDOld  	= ( Long )row.get( "OWNERID" );
					// A null old owner counts as a change. Line 507 repeats this test so that
					// notifications go out only when the owner actually changed. A null ownerID
					// clears an existing owner.
					if(techIDOld == null || (techIDOld != null && !techIDOld.equals(ownerID)))
					{
						row.set( "OWNERID",ownerID );
						row.set( "ASSIGNEDTIME", Long.valueOf( System.currentTimeMillis() ) );						
						row.set( "ISREAD",  Boolean.FALSE );					
						woDO.updateRow( row );
						if(ownerID!=null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
							TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
						}
						if(ownerID != null){
							// qID is read before checkGroupOnTechChange runs. It is then passed to
							// getUpdatedData when the history is built.
							qrow = woDO.getRow("WorkOrder_Queue");
							if(qrow != null){
								qID = (Long)qrow.get("QUEUEID");
							}
							queueChanged = checkGroupOnTechChange( woDO, ownerID.toString() );
						}
					}
					Row worow = woDO.getFirstRow("WorkOrder");
					Long duebytime = (Long)worow.get("DUEBYTIME");
					if(isTechOnLeave(ownerID,duebytime)){
						if(onLeaveAssignedWOids != null){
							onLeaveAssignedWOids = onLeaveAssignedWOids + "," + woID.toString();
						}else{
							onLeaveAssignedWOids = woID.toString();
						}
					}

					DataObject historyDO = null;
					logger.log(Level.FINE,"---->>>>> queuChanged = {0}",queueChanged);
					// If the queue did not change, createHistory records an ASSIGN. Otherwise an
					// UPDATE history row is built here and getUpdatedData fills the diff rows.
					// HISTORYID is copied to both tables so the diff rows point at this history
					// row. If this block throws, line 502 logs the problem and adds no history.
					if(!queueChanged) {
						historyDO  = getInstance().createHistory( woDO, HdServiceDeskUtil.getInstance().getUserId(), "ASSIGN", ownerID );
					} else {
						try{
							historyDO = DataAccessUtil.getInstance().constructDataObject();
							Row historyRow = new Row("WorkOrderHistory");
							historyRow.set("WORKORDERID",woID);		
							historyRow.set("OPERATIONOWNERID",HdServiceDeskUtil.getInstance().getUserId());
							historyRow.set("OPERATIONTIME",Long.valueOf(System.currentTimeMillis()) );
							historyRow.set("OPERATION","UPDATE");
							historyDO.addRow(historyRow);
							getInstance().getUpdatedData(woDO,historyDO,qID);
							historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));		
							historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));		
						}catch(Exception histExp){
							logger.log(Level.SEVERE,"---->>>>> Exception occured while updating history {0}",histExp);
						}
					}
					// The last-update time is set on woDO before update(), so it is stored in the
					// same write as the owner change.
					setLastUpdateTimeInDO(woDO, WOAction.TECH_EDIT);
					update( woDO );
					
					if(historyDO != null && historyDO.containsTable("WorkOrderHistory")){
						rUtil.add(historyDO);
					} else {
						logger.log(Level.INFO,"ERROR: History data object is null or does not contains history table. No history addded");
					}					
		    		if( techIDOld == null || (techIDOld != null && !techIDOld.equals(ownerID)) )
	    			{		
	    				ServiceDeskUtil.getInstance().getUserId();
		    			notifyOnRequest( woID, ownerID, "Technician", woDO );		
		    			notifyOnRequest(woID , (Long)worow.get("REQUESTERID"),"RequestAssignReqrNotify", woDO);
	    			}		    
				}
			    	String TechnicianName	= ServiceDeskUtil.getInstance().getUserName( ownerID );
				String operationDetail = "";
				if("assignTech".equalsIgnoreCase(operationName)){
					operationDetail = bnd.getString("sdp.notification.request.assigntech",new Object[]{woID, TechnicianName});
				}else if("pickUp".equalsIgnoreCase(operationName)){
					operationDetail = bnd.getString("sdp.notification.request.pickup",new Object[]{woID, TechnicianName});
				}
				QueueUtil.getInstance().checkAndSendQEditNotification(woID, operationDetail);
			}
			if( request != null ){
				request.setAttribute( "operationState", "success" );
				if(notAssignedWOids != null){
					request.setAttribute( "notAssignedWOids", notAssignedWOids );
				}
			}	
			if(onLeaveAssignedWOids != null && request != null){
				request.setAttribute( "onLeaveAssignedWOids", onLeaveAssignedWOids );
				request.setAttribute( "ownerID", SDUtil.getInstance().getUserName(ownerID, ""));
			}
	    }
	} 

    
    /**
     * Saves a request template as a list row, a field row and a UDF row, and returns the new
     * template ID, or null if saving fails.
     */
    public Long addRequestTemplate(RequestTemplateForm rtf) {
        Long createdByID = new Long(rtf.getCreatedByID());
        String tempName = rtf.getTempName();
        String category = rtf.getCategory();
        String subCategory= rtf.getSubCategory();
        String item = rtf.getItem();
        String priority = rtf.getPriority();
        String level = rtf.getLevel();
        String status = rtf.getStatus();
        String mode = rtf.getModeID();
        String tech = rtf.getTechnician();
        String group = rtf.getGroup();
        String impact = rtf.getImpact();
        String urgency = rtf.getUrgency();
        String requestType = rtf.getRequestType();
        String impactDetails = rtf.getImpactDetails();
        String title = rtf.getTitle();
        String description = rtf.getDescription();
        String resolution = rtf.getResolution();
        logger.log(Level.FINE, "category:"+category+" priority:"+priority+" level:"+level+" status:"+status+" mode:"+mode+" tech:"+tech+" group:"+group+" title:"+title+" description"+description );
        String tempComments = rtf.getTempComments();
        String tempStr = rtf.getTempStr();
        Long statusID = null;
            Long categoryID = null;
            Long subCategoryID =null;
            Long itemID = null;
            Long priorityID = null;
            Long levelID = null;
            Long modeID = null;
        Long urgencyID = null;
        Long impactID = null;
        Long requestTypeID = null;
        Long groupID = null;
        Long technician = null;
        // Every ID is parsed before the try block, so a non-numeric value throws
        // NumberFormatException to the caller instead of producing a null return. Skipped values
        // differ per field: status skips "0" and "-1", while priority skips "0", "null" and "".
        if (status != null && !status.equals("0") && !status.equals("-1")) {
            statusID = new Long(status);
        }
        if (priority != null && !priority.equals("0") && !priority.equals("null") && !priority.equals("")) {
            priorityID = new Long(priority);
        }
        if (urgency != null && !urgency.equals("0") && !urgency.equals("null")) {
            urgencyID = new Long(urgency);
        }
        if (impact != null && !impact.equals("0") && !impact.equals("null")) {
            impactID = new Long(impact);
        }
        if (requestType != null && !requestType.equals("0") && !requestType.equals("null")) {
            requestTypeID = new Long(requestType);
        }
        // Category, subcategory and item skip "0", "null" and "-1"; a skipped field is stored as
        // null.
        if (category != null && !category.equals("0") && !category.equals("null") && !category.equals("-1")) {
            categoryID = new Long(category);
        }
        if (subCategory != null && !subCategory.equals("0") && !subCategory.equals("null") && !subCategory.equals("-1")) {
            subCategoryID = new Long(subCategory);
        }
        if (item != null && !item.equals("0") && !item.equals("null") && !item.equals("-1")) {
            itemID = new Long(item);
        }
        if (level != null && !level.equals("0") && !level.equals("null")) {
            levelID = new Long(level);
        }
        if (mode != null && !mode.equals("0") && !mode.equals("null")) {
            modeID = new Long(mode);
        }
        // Group and technician skip only "0"; any other non-numeric text reaches new Long.
        if (group != null && !group.equals("0")) {
            groupID = new Long(group);
        }
        if (tech != null && !tech.equals("0")) {
            technician = new Long(tech);
        }
    Boolean showToRequester = false;

    // Only the exact text "on", which an HTML checkbox submits by default, turns this on. Anything
    // else, including null, stores false.
    if (tempStr != null && tempStr.equals("on")) {
      showToRequester = true;
    }
        // Creation time in milliseconds since the epoch, taken once before the rows are built.
        long tempCreatedTime = System.currentTimeMillis();
        try {
            // Only non-null text is passed to removeMSHtmlComment; a null description or
            // resolution is stored as null.
            if(description != null){description = StringUtil.getInstance().removeMSHtmlComment(description);}
            if(resolution != null){resolution = StringUtil.getInstance().removeMSHtmlComment(resolution);}
            Vector udfVector = null;
            udfVector = sdUtil.getUserDefinedFields("WorkOrder_Fields");
            DataObject rtDO = DataAccessUtil.getInstance().constructDataObject();
            Row rtfield = new Row("RequestTemplate_Fields");
            Row rtlist = new Row("RequestTemplate_List");
            rtlist.set("TEMPLATENAME", tempName);
            rtlist.set("COMMENTS", tempComments);
            rtlist.set("CREATEDBY", createdByID);
            rtlist.set("CREATEDTIME", tempCreatedTime);
            rtlist.set("SHOWTOREQUESTER", showToRequester);
            rtfield.set("STATUSID", statusID);
            rtfield.set("MODEID", modeID);
            rtfield.set("LEVELID", levelID);
            rtfield.set("GROUPID", groupID);
            rtfield.set("TECHNICIANID", technician);
            rtfield.set("CATEGORYID", categoryID);
            rtfield.set("SUBCATEGORYID", subCategoryID);
            rtfield.set("ITEMID", itemID);
            rtfield.set("PRIORITYID", priorityID);
                    rtfield.set("TITLE",title );
                    rtfield.set("DESCRIPTION", description);
                    rtfield.set("RESOLUTION", resolution);
            rtfield.set("IMPACTID", impactID);
            rtfield.set("IMPACTDETAILS", impactDetails);
            rtfield.set("URGENCYID", urgencyID);
            rtfield.set("REQUESTTYPEID", requestTypeID);
                    rtDO.addRow(rtlist);
            // The field row and the UDF row take TEMPLATEID from the list row once the list row is
            // in rtDO, so all rows of one template share that key. Keep this after addRow(rtlist).
            rtfield.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
            rtDO.addRow(rtfield);
            // A RequestTemplate_UDF row holding only TEMPLATEID is still added when there are no
            // user-defined fields, so every template gets a UDF row. A null udfVector throws here
            // and ends in the catch below.
            if(udfVector.size() > 0){
                rtDO=sdUtil.insertUDFProps(rtf, rtDO,rtlist.get("TEMPLATEID") , udfVector , "RequestTemplate_UDF", true);
            }else{
                Row rtudf = new Row("RequestTemplate_UDF");
                rtudf.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
                rtDO.addRow(rtudf);
            }
            rtDO = ResourcesUtil.getInstance().add(rtDO);
            // The ID is read from the data object returned by add, not from the row built above.
            Long rtid = (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            return rtid;
        } catch (Exception art) {
            logger.log(Level.SEVERE, "Exception occured while adding new template",art);
            return null;
        }
    }
    
    /**
     * Loads the work order and puts its resolution text, last update time and resolver technician
     * ID into the request as "resolutionProps".
     */
    public void getResolution(Long woID, HttpServletRequest request){
        try {
            DataObject woDO = getWorkOrderPersonality(woID);
            Hashtable resolutionHash = new Hashtable();
            if(woDO.containsTable("RequestResolution")){
                String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
                Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
                if(resolution!=null){resolutionHash.put("RESOLUTION", resolution);}
                if(updatedTime!=null){resolutionHash.put("LASTUPDATEDTIME", updatedTime);}
            }
            if(woDO.containsTable("RequestResolver")){
                Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
                if(resolver!=null){resolutionHash.put("RESOLVER", resolver);}
            }
            // The attribute is set only when at least one value was found, so a view sees no
            // "resolutionProps" for a request without a resolution or a resolver. RESOLUTION is a
            // String; LASTUPDATEDTIME and RESOLVER are Longs.
            if(!resolutionHash.isEmpty()){
                logger.log(Level.FINE, " Resolution Hashtable : {0}",resolutionHash);
                request.setAttribute("resolutionProps", resolutionHash);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the resolution : ", e);
        }
    }
    
    /**
     * Builds the read-only field list for a request from problemRow, then appends the user-defined
     * fields.
     */
    public ArrayList getFieldDetails(HashMap problemRow, ArrayList udfFields,HttpServletRequest request)throws Exception{
        Boolean completed=false;Boolean responded=false;
         // Only the String "true" counts here. A Boolean.TRUE attribute does not match, and the
         // completed and responded fields stay out.
         if("true".equals(request.getAttribute("completed")))completed=true;
         if("true".equals(request.getAttribute("responded")))responded=true;
                
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd=new SDResourceBundle(request);
            
                fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"),(String)problemRow.get("STATUS"), true));
                // The queue field carries the GROUPID value.
                fields.add(new FieldDetail("QUEUEID", bnd.getString("sdp.requests.common.queue"), problemRow.get("GROUPID"),(String)problemRow.get("GROUPNAME"), true));
                fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"),(String)problemRow.get("CATEGORY"), true));
                fields.add(new FieldDetail("OWNERID", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"),(String)problemRow.get("OWNERNAME"), true));
                fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"),(String)problemRow.get("SUBCATEGORY"), true));
                fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"),(String)problemRow.get("PRIORITY"), true));
                fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"),(String)problemRow.get("ITEM"), true));
            fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"),(String)problemRow.get("MODE"), true));           
            // Approval status is listed only when the row has one, and always as "Not Editable".
            if(problemRow.get("APPR_STATUSID")!=null)
                fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"),(String)problemRow.get("APPRSTATUSNAME"), true,"Not Editable",null));           
            // Urgency, request type, impact and impact details appear only with ProblemModule
            // enabled; workstation appears only with Assets.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"),(String)problemRow.get("URGENCY"), true));
                fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"),(String)problemRow.get("REQUESTTYPE"), true));
                fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"),(String)problemRow.get("IMPACT"), true));
                fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"),(String)problemRow.get("IMPACTDETAILS"), true));
            }
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"),(String)problemRow.get("WORKSTATION"), true));
            }            
            fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"),(String)problemRow.get("LEVEL"), true));
            fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"), problemRow.get("CREATEDTIME"),(String)problemRow.get("CREATEDTIME"), true));            
            fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"), problemRow.get("DUEBYTIME"),(String)problemRow.get("DUEBYTIME"), true));
            // Completion time and time spent are listed only for completed requests, and response
            // time only for responded ones.
            if(completed){
                fields.add(new FieldDetail("COMPLETEDTIME", bnd.getString("sdp.requests.viewrequest.completeddate"), problemRow.get("COMPLETEDTIME"),(String)problemRow.get("COMPLETEDTIME"), true));
                fields.add(new FieldDetail("TIMESPENTONREQ", bnd.getString("sdp.requests.viewrequest.timespent"), problemRow.get("TIMESPENTONREQ"),(String)problemRow.get("TIMESPENTONREQ"), true));
            }                     
            if(responded)fields.add(new FieldDetail("RESPONDEDTIME", bnd.getString("sdp.requests.viewrequest.respondeddate"), problemRow.get("RESPONDEDTIME"),(String)problemRow.get("RESPONDEDTIME"), true));
            fields.add(new FieldDetail("CREATEDBYID", bnd.getString("sdp.requests.viewrequest.createdby"), problemRow.get("CREATEDBYID"),(String)problemRow.get("CREATEDBY"), true));
            fields.add(new FieldDetail("SITEID", bnd.getString("sdp.requests.common.site"), problemRow.get("SITEID"),(String)problemRow.get("SITE"), true));                                                                                 
            if(udfFields!=null)
            for(int cnt=0;cnt<udfFields.size();cnt++){
              // Each UDF entry is a list. Index 2 is passed as the field name, 0 as the label, 1
              // as both value and display text, and 3 as the field type. Index 4 is used as the
              // option list only when the type is "Pick List". Index 1 must be non-null for
              // toString().
              ArrayList dets=(ArrayList)udfFields.get(cnt);
              if(dets.get(3).toString().equals("Pick List")){
                 fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList)dets.get(4)));
              }else
                  fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));                   
            }
        return fields;
    }
    
    /**
     * Builds the editable field list for a request, with a pick list of choices for most built-in
     * fields, followed by the user-defined fields.
     */
    public ArrayList getFieldDetailsForEdit(HashMap problemRow, ArrayList udfFields,HttpServletRequest request)throws Exception{
         ArrayList fields=new ArrayList();
         SDResourceBundle bnd=new SDResourceBundle(request);
         
         // Each of these keys must be present in problemRow, because toString() on a missing value
         // throws NullPointerException. The later null checks on these strings therefore always
         // pass, and only the "NULL" text comparisons choose the branch.
         String groupID=problemRow.get("GROUPID").toString();
         String modeID=problemRow.get("MODEID").toString();
         String levelID=problemRow.get("LEVELID").toString();
         String priorityID=problemRow.get("PRIORITYID").toString();
         String  urgencyID=problemRow.get("URGENCYID").toString();
         String impactID=problemRow.get("IMPACTID").toString();
         String  requestTypeID=problemRow.get("REQUESTTYPEID").toString();
         String catID=problemRow.get("CATEGORYID").toString();
         String  subCatID=problemRow.get("SUBCATEGORYID").toString();
         String itemID=problemRow.get("ITEMID").toString();
         String siteID=problemRow.get("SITEID").toString();
         
        Vector statusData=getInstance().statusDefinition((Long)problemRow.get("STATUSID")); 
        // Every lookup in this method writes its list to the shared "ListValues" request
        // attribute, and the next FieldDetail reads it back at once. Keep each getAsArrayList call
        // directly before its read, or a field will pick up the previous list.
        HdServiceDeskUtil.getAsArrayList(statusData, request, "ListValues");
        fields.add(new FieldDetail("STATUSID", bnd.getString("sdp.requests.common.status"), problemRow.get("STATUSID"),(String)problemRow.get("STATUSNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));   
        
        Vector groupData=getInstance().groupDefinition(); 
        HdServiceDeskUtil.getAsArrayList(groupData, request, "ListValues");
        fields.add(new FieldDetail("group", bnd.getString("sdp.requests.common.queue"),problemRow.get("GROUPID"), (String)problemRow.get("GROUPNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        // catID, subCatID and itemID must be numeric text, since new Long throws
        // NumberFormatException otherwise.
        Vector catNameData=getInstance().categoryDefinition(new Long(catID)); 
        HdServiceDeskUtil.getAsArrayList(catNameData, request, "ListValues");
        fields.add(new FieldDetail("CATEGORYID", bnd.getString("sdp.requests.common.category"), problemRow.get("CATEGORYID"),(String)problemRow.get("CATEGORYNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));

        Vector users = null;
        // Group "0" offers every technician; any other group offers only that queue's technicians.
        if(groupID!=null&&groupID.equals("0"))        
        {
                users = sdUtil.getAllTechnician();
        }
        else
        {
                users = sdUtil.getQueueTechnicians(groupID);
        }
        HdServiceDeskUtil.getAsArrayList(users, request, "ListValues");
        fields.add(new FieldDetail("technician", bnd.getString("sdp.requests.common.technician"), problemRow.get("OWNERID"), (String) problemRow.get("OWNERNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        Vector subCategoryData=getInstance().subCategoryDefinition(new Long(subCatID)); 
        HdServiceDeskUtil.getAsArrayList(subCategoryData, request, "ListValues");
        // Subcategory options come from SDUtil by the current subcategory ID rather than from
        // "ListValues".
        fields.add(new FieldDetail("SUBCATEGORYID", bnd.getString("sdp.common.subcategory"), problemRow.get("SUBCATEGORYID"),(String)problemRow.get("SUBCATEGORYNAME"), true, "Pick List", SDUtil.getInstance().getAllSubCategoryDetails((Long) problemRow.get("SUBCATEGORYID"))));
        
        Vector levelData=null;
        // This match on "NULL" is case-sensitive, as it is for mode and priority. When it does not
        // match, LEVELID must hold a Long for the cast below.
        if(levelID!=null&&!levelID.equals("NULL"))
        {
                levelData=getInstance().levelDefinition((Long)problemRow.get("LEVELID"));
        }
        else
        {
                levelData=getInstance().levelDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(levelData, request, "ListValues");
        fields.add(new FieldDetail("LEVELID", bnd.getString("sdp.requests.common.level"), problemRow.get("LEVELID"),(String)problemRow.get("LEVEL"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        Vector itemData=getInstance().itemDefinition(new Long(itemID)); 
        HdServiceDeskUtil.getAsArrayList(itemData, request, "ListValues");
        // Item options likewise come from SDUtil by the current item ID.
        fields.add(new FieldDetail("ITEMID", bnd.getString("sdp.common.item"), problemRow.get("ITEMID"),(String)problemRow.get("ITEMNAME"), true, "Pick List", SDUtil.getInstance().getAllItemDetails((Long) problemRow.get("ITEMID"))));

        Vector modeData=null;
        if(modeID!=null&&!modeID.equals("NULL"))
        {
                modeData=getInstance().modeDefinition((Long)problemRow.get("MODEID"));
        }
        else
        {
                modeData=getInstance().modeDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(modeData, request, "ListValues"); 
        fields.add(new FieldDetail("MODEID", bnd.getString("sdp.requests.common.mode"), problemRow.get("MODEID"),(String)problemRow.get("MODE"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            
            Vector ImpactData=null;
            // Impact, urgency and request type ignore case here, so "null" and "Null" also select
            // the full definition list.
            if(impactID!=null&&!impactID.equalsIgnoreCase("NULL"))
            {
                    ImpactData=SDUtil.impactDefinition(new Long( impactID));
            } else{ 
                    ImpactData=SDUtil.impactDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(ImpactData, request, "ListValues");
            fields.add(new FieldDetail("IMPACTID", bnd.getString("sdp.problem.impact"), problemRow.get("IMPACTID"),(String)problemRow.get("IMPACT"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));            
            fields.add(new FieldDetail("IMPACTDETAILS", bnd.getString("sdp.problem.impactdetails"), problemRow.get("IMPACTDETAILS"),(String)problemRow.get("IMPACTDETAILS"), true));
            
            Vector urgencyData=null;
            if(urgencyID!=null&&!urgencyID.equalsIgnoreCase("NULL"))
            {
                    urgencyData=SDUtil.urgencyDefinition(new Long( urgencyID));
            } else {
                    urgencyData=SDUtil.urgencyDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(urgencyData, request, "ListValues");
            fields.add(new FieldDetail("URGENCYID", bnd.getString("sdp.itil.common.urgency"), problemRow.get("URGENCYID"),(String)problemRow.get("URGENCY"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
            
            Vector requestTypeData=null;
            if(requestTypeID!=null&&!requestTypeID.equalsIgnoreCase("null"))
            {
                    requestTypeData=SDUtil.requestTypeDefinition(new Long( requestTypeID));
            }else{
                    requestTypeData=SDUtil.requestTypeDefinition();
            }
            HdServiceDeskUtil.getAsArrayList(requestTypeData, request, "ListValues");
            fields.add(new FieldDetail("REQUESTTYPEID", bnd.getString("sdp.requests.common.requesttype"), problemRow.get("REQUESTTYPEID"),(String)problemRow.get("REQUESTTYPE"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));        
        }
        
        Vector priorityData=null;
        if(priorityID!=null&&!priorityID.equals("NULL"))
        {
                priorityData=getInstance().priorityDefinition((Long)problemRow.get("PRIORITYID"));
        }
        else
        {
                priorityData=getInstance().priorityDefinition();
        }
        HdServiceDeskUtil.getAsArrayList(priorityData, request, "ListValues");
        fields.add(new FieldDetail("PRIORITYID", bnd.getString("sdp.requests.common.priority"), problemRow.get("PRIORITYID"),(String)problemRow.get("PRIORITYNAME"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        
        if(problemRow.get("APPR_STATUSID")!=null)
            fields.add(new FieldDetail("APPR_STATUSID", bnd.getString("sdp.approve.apprstatus"), problemRow.get("APPR_STATUSID"),(String)problemRow.get("APPRSTATUSNAME"), true,"Not Editable",null));           
            
        if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
            Vector workstationData=null;
            workstationData=sdUtil.getAllWorkstation();
            HdServiceDeskUtil.getAsArrayList(workstationData, request, "ListValues");
            fields.add(new FieldDetail("WORKSTATIONID", bnd.getString("sdp.requests.viewrequest.workstation"), problemRow.get("WORKSTATIONID"),(String)problemRow.get("WORKSTATION"), true, "Pick List", (ArrayList)request.getAttribute("ListValues")));
        }
        
        // Created and due times are offered for editing only to SDAdmin users, using the
        // CREATEDTIME_L and DUEBYTIME_L values with a blank display text.
        if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            fields.add(new FieldDetail("CREATEDTIME", bnd.getString("sdp.requests.common.createddate"),problemRow.get("CREATEDTIME_L"), " ", true));
            fields.add(new FieldDetail("DUEBYTIME", bnd.getString("sdp.requests.common.duedate"),problemRow.get("DUEBYTIME_L"), " ", true));
        }
        
        if(udfFields!=null)for(int cnt=0;cnt<udfFields.size();cnt++){
              ArrayList dets=(ArrayList)udfFields.get(cnt);
              if(dets.get(3).toString().equals("Pick List")){
                 fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList)dets.get(4)));
              }else
                  fields.add(new FieldDetail((String)dets.get(2), (String)dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));                   
        }

        return fields;
    }
    
    /**
     * To get the UDF values + definition for a single request
     * This method should be used only by workorder for getting UDFs
     *
     * @param woID the workorder to be queried on
     * @return ArrayList conatining the request's UDF details and value
     * @throws Exception any exception
     */
    public ArrayList getUDFValues(Long woID) throws Exception {

        DataObject dataObject = getWorkOrderPersonality(woID);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
        DataObject obj = DataAccessUtil.getInstance().get(sql);

        // An empty row stands in when the workorder has no UDF row, so every column reads as null
        // and shows as " ".
        Row udfRow = new Row("WorkOrder_Fields");
        if (dataObject.containsTable("WorkOrder_Fields")) {
            udfRow = dataObject.getRow("WorkOrder_Fields");
        }
        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String) current.get("COLUMNNAME");
            String type = (String) current.get("FIELD_TYPE");
            String val = null;
            if (udfRow != null && udfRow.get(columnName) != null) {
                val = udfRow.get(columnName).toString();
            }
            
            //If the TypeOfField is Date, call the converter with the value which is a number in database. 
            if (val != null && columnName.indexOf("UDF_DATE") >= 0) { //column in DB name started with UDF_DATE
                val = SDUtil.getTimeAsString(new Long(val), "N/A");//Handle date in util method
            }
            // A missing value becomes a single space, never null, so callers can call toString on
            // index 1.
            if (val == null) {
                val = " ";
            }
            // Entry layout read by index elsewhere: 0 alias, 1 display value, 2 column name, 3
            // field type, and 4 the option list added only for "Pick List".
            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);
            // FIELD_TYPE must be non-null here, or equals throws.
            if (type.equals("Pick List")) {
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                Criteria crit1 = crit.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "WorkOrder_Fields", 0));
                DataObject dobj = DataAccessUtil.getInstance().get("UDF_PickListValues", crit1);
                Iterator vals = dobj.getRows("UDF_PickListValues", crit1);
                ArrayList list = new ArrayList();
                while (vals.hasNext()) {
                    Row vl = (Row) vals.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) vl.get("VALUE"));
                    // Name and id are both the option text, so a selection is matched by its text.
                    listForm.setId((String) vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);
        }
        return udfFields;
    }

    
    /**
     * To getValues for pick lists of default fields
     *
     */
    public ArrayList getDropDownFor(String fieldName, String tableName, String columnName, String module, String value, String itemID) throws Exception {

        logger.log(Level.FINE, "getDropDownFor  " + fieldName + " module: " + module);
        
        // "WorkOrder" resolves to "Technician" when itemID is a technician, otherwise "Requester".
        // "WO" maps to "WorkOrder".
        if (module.equals("WorkOrder")) {
            if (itemID != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(new Long(itemID))) {
                module = "Technician";
            } else {
                module = "Requester";
            }
        }
        else if(module.equals("WO")) {
            module = "WorkOrder";
        }

        logger.log(Level.FINE, " module set : " + module);
        ArrayList fields = new ArrayList();
        Boolean deletedValue = false;
        Long valAsInt = null;
        // A real current value is parsed as a Long so the definition lookups can include it even
        // if it was deleted. "NULL" and "" count as no value. Attribute and UDF_CHAR fields hold
        // text and are never parsed. Any other non-numeric value throws NumberFormatException.
        if (value != null && !value.equals("NULL") && !value.equals("") && !fieldName.contains("ATTRIBUTE_") && !fieldName.contains("UDF_CHAR")) { //To show the deleted value in the pick list
            deletedValue = true;
            valAsInt = new Long(value);
        }
        logger.log(Level.FINE, "getDropDownFor >> fieldName:{0}", fieldName);

        //[START] ID Fields:
        if (fieldName.equals("STATUSID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(statusDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(statusDefinition());
            }
        } else if (fieldName.equals("PRIORITYID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(priorityDefinition());
            }
        } else if (fieldName.equals("URGENCYID")) {
            // valAsInt is null when no value was given. These lookups receive it as is.
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(valAsInt)); //No I18N
        } else if (fieldName.equals("IMPACTID") || ("ImpactDefinition".equals(tableName) && "NAME".equals(columnName))) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsInt)); //No I18N
        } //[END] ID Fields:
        else if (fieldName.equals("REQUESTTYPEID")) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(valAsInt));
        } else if (fieldName.equals("CATEGORYID")) {
            fields = HdServiceDeskUtil.getAsArrayList(categoryDefinition(valAsInt));
        } else if (fieldName.equals("SUBCATEGORYID")) {
            fields = HdServiceDeskUtil.getAsArrayList(subCategoryDefinition(valAsInt));
        } else if (fieldName.equals("ITEMID")) {
            fields = HdServiceDeskUtil.getAsArrayList(itemDefinition(valAsInt));
        } else if (fieldName.equals("LEVELID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(levelDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(levelDefinition());
            }
        } else if (fieldName.equals("MODEID")) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(modeDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(modeDefinition());
            }
        } else if ("REGIONNAME".equals(fieldName)) {
            fields = HdServiceDeskUtil.getAsArrayList(SDUtil.getInstance().getRegionDefinition(false));
        } else if (fieldName.equals("SITEID") || ("SDOrganization".equals(tableName) && "NAME".equals(columnName))) {
            if (deletedValue) {
                fields = HdServiceDeskUtil.getAsArrayList(siteDefinition(new Long(value)));
            } else {
                fields = HdServiceDeskUtil.getAsArrayList(siteDefinition());
            }
        } else if ((fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID")) || ("AaaUser".equals(tableName) && "FIRST_NAME".equals(columnName))) {
            fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllTechnician());
        } else if (fieldName.equals("QUEUEID") || fieldName.equals("GROUPID")) {
            fields = HdServiceDeskUtil.getAsArrayList(QueueUtil.getInstance().getAllQueues());
        } else if (fieldName.equals("WORKSTATIONID")) {
            fields = HdServiceDeskUtil.getAsArrayList(sdUtil.getAllWorkstation());
        } else if (fieldName.equals("DEPARTMENTID") || ("DepartmentDefinition".equals(tableName) && "DEPTNAME".equals(columnName))) {
            // Returns directly, so the department list skips the final log.
            ArrayList arrList = UserAdminUtil.getInstance().populateDepartment(true);
            return arrList;
        } else if (fieldName.indexOf("ATTRIBUTE_") >= 0 || fieldName.indexOf("UDF_CHAR") >= 0) {
            Long attributeId = CMDBUtil.getInstance().getAttributeId(fieldName);
            fields = getPicklistValuesAsCLFArray(attributeId, null);
        }
        logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields);
        return fields;
    }

    /**
     * To getValues for pick lists of default fields
     *
     */
    public ArrayList getDropDownFor(String fieldName, String module, HttpServletRequest request, String value, String itemID) throws Exception {


        logger.log(Level.FINE, "getDropDownFor  " + fieldName + " module: " + module);
        
        // Null table and column mean only fieldName selects the options. The result is also
        // published as the request attribute "list".
        ArrayList fields = getDropDownFor(fieldName, null, null, module, value, itemID);
        request.setAttribute("list", fields);

        logger.log(Level.FINE, "getDropDownFor >> fields list : " + fields);
        return fields;
    }

    /**
     * To add history details to the workorder
     *
     * @param id
     * @param userId
     * @param updateType
     */
    public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception {
        String historyTable = "WorkOrderHistory";
        String colName = "WORKORDERID";
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        // Operation time is stored as epoch milliseconds.
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", updateType);
        return historyRow;
    }

    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) {
        String diffTable = "WorkOrderHistoryDiff";
        Row updatedRow = new Row(diffTable);
        // The diff row links to its history row through HISTORYID and keeps both values as
        // strings.
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);
        return updatedRow;

    }

    public ArrayList getRequesterFieldDetails(Long requesterId, ArrayList udfFields, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        DataObject contactDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterId);
        Long dID = null;
        String department = null;
        if (contactDO.containsTable("UserDepartment")) {
            dID = (Long) contactDO.getFirstValue("UserDepartment", "DEPTID");
            department = (String) contactDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
        }
        // A requester with no department gets department id 0 rather than null.
        if (dID == null) {
            dID = new Long("0");
        }
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        // Site restrictions apply only to a logged-in user without the SDAdmin role.
        if (loggedUserID != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            Vector sites = new Vector();
            sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUserID);
            // A null site in the viewer's mapping becomes 0. This matches the 0 used at 263 for a
            // requester without a site, so site-less users compare equal. Only the first null is
            // removed.
            if (sites.contains(null)) {
                sites.remove(null);
                sites.add(new Long("0"));
            }
            Map techs = null;
            Long reqSite = null;
            Boolean isRequester = true;
            if (contactDO.containsTable("HelpDeskCrew") && contactDO.getFirstValue("HelpDeskCrew", "TECHNICIANID") != null) {
                isRequester = false;
            }
            if (contactDO.containsTable("DepartmentDefinition")) {
                reqSite = (Long) contactDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if (reqSite == null) {
                reqSite = new Long("0");
            }
            // Edit is blocked for a requester outside the viewer's sites. It is also blocked for a
            // technician outside those sites when the viewer is an SDSiteAdmin.
            if ((isRequester && !sites.contains(reqSite)) || (!isRequester && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !HdServiceDeskUtil.getInstance().getTechniciansForSites(sites, false).containsKey(requesterId))) {
                request.setAttribute("userEditNotAllowed", true);
            }
        }
        String requesterName = sdUtil.getUserName(requesterId,contactDO);
        request.setAttribute("REQUESTERNAME", requesterName);
        ArrayList fields = new ArrayList();
        fields.add(new FieldDetail("REQUESTERID", bnd.getString("sdp.leftpanel.quickcreate.requestername"), requesterId, requesterName, true));
        
        fields.add(new FieldDetail("EMAILID", bnd.getString("sdp.requests.viewrequest.emailaddress"), "_", sdUtil.getUserEMailID(requesterId,contactDO), true));
        fields.add(new FieldDetail("CONTACTNUMBER", bnd.getString("sdp.requests.viewrequest.contactnumber"), "_", sdUtil.getUserContactNumber(requesterId,contactDO), true));
        fields.add(new FieldDetail("MOBILENO", bnd.getString("sdp.requests.viewrequest.mobilenumber"), "_", sdUtil.getUserMobileNo(requesterId,contactDO), true));
        // The department is an editable pick list only for a logged-in user, and only when the
        // request has no skip_dept attribute.
        if(ServiceDeskUtil.getInstance().getUserId() != null && request.getAttribute("skip_dept")==null){
            fields.add(new FieldDetail("DEPARTMENTID",bnd.getString("sdp.admin.technician.listview.department"), dID, department, true, "Pick List", UserAdminUtil.getInstance().populateDepartment(true)));
        }
        else {
            fields.add(new FieldDetail("DEPARTMENTID",bnd.getString("sdp.admin.technician.listview.department"), dID, department, true));
        }
        if (udfFields != null) {
            for (int cnt = 0; cnt < udfFields.size(); cnt++) {
                ArrayList dets = (ArrayList) udfFields.get(cnt);
                // Each entry must follow the layout of getUDFValues or getUserUDFValues: alias,
                // value, column, type, and the option list at index 4 only for "Pick List". Value
                // must not be null, since toString is called on it.
                if (dets.get(3).toString().equals("Pick List")) {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), (ArrayList) dets.get(4)));
                } //Now set UDFS value for Inline editing
                else {
                    fields.add(new FieldDetail((String) dets.get(2), (String) dets.get(0), dets.get(1).toString(), dets.get(1).toString(), true, dets.get(3).toString(), null));
                }
            }
        }
        return fields;
    }
    
    
    /**
     * Get User UDF values from CMDB tables 
     * @param reqID
     * @return the user's attribute details and values
     * @throws Exception 
     */
    public ArrayList getUserUDFValues(Long reqID) throws Exception {
        ArrayList udfFields = new ArrayList();
        Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(reqID));
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
        Vector<Long> parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null);
        DataObject ciTypeAttrInfoDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);

        DataObject ciTypeAttrValuesTableDO = CMDBUtil.getInstance().getCITypeIdAttributeValues(ciId);
        if (ciTypeAttrInfoDO != null && ciTypeAttrInfoDO.containsTable("Attributes")) {
            // attributes whose COLUMNNAME is not null
            Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1);//No i18n
            Iterator attrItr = ciTypeAttrInfoDO.getRows("Attributes", cr);
            while (attrItr.hasNext()) {
                // Sized for the five-slot layout described below.
                ArrayList attributeDetail = new ArrayList(5);
                Row attributeRow = (Row) attrItr.next();
                Long attributeID = (Long) attributeRow.get("ATTRIBUTEID");//No i18n
                String attribute = (String) attributeRow.get("ATTRIBUTE");
                String columnName = (String) attributeRow.get("COLUMNNAME");
                Integer sourceFieldID = (Integer) attributeRow.get("SOURCEFIELDID");//No I18N
                String dataType = CMDBUtil.getInstance().getAttributeDataType((Integer) attributeRow.get("DATATYPEID"));
                String typeOfField = (String) attributeRow.get("TYPEOFFIELD");//No i18n
                String value = "";
                String uiDataType = "Single Line";
                // TYPEOFFIELD wins over the data type. A pick-list attribute with a Long data type
                // is still shown as "Pick List".
                if ("multi-line".equals(typeOfField)) {//No i18n
                    uiDataType = "Multi Line";
                } else if ("pick-list".equals(typeOfField)) {
                    uiDataType = "Pick List";
                } else if ("Long".equals(dataType)) {
                    uiDataType = "Numeric Field";
                } else if ("DateTime".equals(dataType)) {
                    uiDataType = "Date/Time Field";
                }
                String ciTypeTableName = null;
                if (ciTypeAttrInfoDO.containsTable("CITypeAttribute")) {
                    // The attribute may be declared on a parent CI type. The declaring type's
                    // TABLENAME says which values table holds its column.
                    Row citypeAttrRow = ciTypeAttrInfoDO.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), attributeID, 0));//No I18N
                    if (citypeAttrRow != null) {
                        Long tmpCitypeId = (Long) citypeAttrRow.get("CITYPEID");
                        citypeAttrRow = ciTypeAttrInfoDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), tmpCitypeId, 0));//No I18N
                        ciTypeTableName = (String) citypeAttrRow.get("TABLENAME");//No I18N
                    }
                    if (ciTypeTableName != null && ciTypeAttrValuesTableDO != null && ciTypeAttrValuesTableDO.containsTable(ciTypeTableName)) {
                        Row ciTypeAttrRow = ciTypeAttrValuesTableDO.getRow(ciTypeTableName);
                        try {
                            if (ciTypeAttrRow != null && ciTypeAttrRow.get(columnName) != null) {
                                //Value can be Long or String
                                if ("DateTime".equals(dataType) || "Long".equals(dataType)) {
                                    value = ((Long) ciTypeAttrRow.get(columnName)).toString();
                                } else {
                                    try {
                                        value = (String) ciTypeAttrRow.get(columnName);
                                    } catch (ClassCastException cce) {
                                        value = ((Long) ciTypeAttrRow.get(columnName)).toString();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Now get the values for this UDF
                //ArrayList: AliasName, Value, ColumnName, DataType[, pick list values]
                attributeDetail.add(attribute);
                attributeDetail.add(value);
                attributeDetail.add(columnName);
                attributeDetail.add(uiDataType);
                if ("pick-list".equals(typeOfField)) {
                    String tableName = null;
                    if (sourceFieldID != null) {
                        Row srcFieldRow = ciTypeAttrInfoDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldID, 0));//No I18N
                        if (srcFieldRow != null) {
                            tableName = (String) srcFieldRow.get("TABLENAME");
                            // columnName is reassigned to the source field's column only after it
                            // was added to attributeDetail. The entry keeps the attribute's own
                            // column, while the pick list is built from the source table and
                            // column.
                            columnName = (String) srcFieldRow.get("COLUMNNAME");
                        }
                    }
                    // Passing "WO" and an empty value means no current value is parsed as a Long.
                    // columnName serves as both fieldName and column.
                    ArrayList valuesArr = getDropDownFor(columnName, tableName, columnName, "WO", "", reqID.toString());//No I18N
                    attributeDetail.add(valuesArr);
                }
                //AttributeDetail is added to UDFfields for displaying in UI
                udfFields.add(attributeDetail);
            }
        }
        return udfFields;
    }
    
    /**
     * If we pass only attributeID to populate picklist then we get Attribute DO from CMDBUtil 
     * @param attributeId
     * @param attributeDO
     * @return the picklist values as CommonListForm objects
     */
    private ArrayList getPicklistValuesAsCLFArray(Long attributeId, DataObject attributeDO) {
        ArrayList valuesArr = new ArrayList();
        try {
            // When no DataObject is passed, it is fetched by attribute id. Any exception yields an
            // empty list rather than failing.
            if (attributeDO == null) {
                CMDBUtil.getInstance();
                attributeDO = CMDBUtil.getAttributeDO(attributeId);
            }
            Criteria pickCrit = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0);//No i18n
            if (attributeDO.containsTable("PicklistValues")) {
                Iterator itr = attributeDO.getRows("PicklistValues", pickCrit);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) row.get("VALUE"));
                    listForm.setId((String) row.get("VALUE"));
                    valuesArr.add(listForm);
                }
            }
        } catch (Exception e) {
        }
        return valuesArr;
    }

    /**
     * Updates history.
     *
     * @param changedDO
     * @param workorderID
     * @param changedByID
     * @return history with diff each single cell value
     * @throws Exception
     */
    public DataObject createUpdateHistoryDO(DataObject changedDO, Long workorderID, Long changedByID) throws Exception {
        // Records the diff under the operation name "UPDATE".
        return addWOHistoryWithDiff(changedByID, changedDO, workorderID, "UPDATE"); //No I18N
    }

    /**
     * Sets the group and/or technician for the request
     *
     * @param workorderID the request id
     * @param groupID the queue(group) id
     * @param techID the technician id
     * @param woPersonalityDO woPersonalityDO
     * @return the woPersonalityDO updated with group and/or technician
     * @throws Exception if any exception
     */
    public DataObject setGroupAndTechForRequest(String workorderID, Long groupID, Long techID, DataObject woPersonalityDO) throws Exception {
        logger.log(Level.FINE, "Setting Group and Technician for request : woid:{0}  groupID:{1} techID:{2}", new Object[]{workorderID, groupID, techID});
        Row grpRow = null, wosRow = null;
        Object oldTechID;
        Boolean techChanged = false, groupChanged = false;

        // The technician is applied only when the DataObject already holds a WorkOrderStates row.
        // Otherwise techID is ignored.
        if (techID != null && woPersonalityDO.containsTable("WorkOrderStates")) {
            wosRow = woPersonalityDO.getRow("WorkOrderStates");
            // A techID of 0 means unassign. OWNERID is set to null, but techChanged stays false so
            // no group check follows.
            if (techID == 0) { //Technician needs to be unassigned
                techChanged = false; //Note techChanged is false here but we are setting techID explicitly as null
                wosRow.set("OWNERID", null);
            } else {
                techChanged = true;
                wosRow.set("OWNERID", techID);
            }
            woPersonalityDO.updateRow(wosRow);
        }

        if (groupID != null) {
            if (woPersonalityDO.containsTable("WorkOrder_Queue")) {
                grpRow = woPersonalityDO.getRow("WorkOrder_Queue");
                // A groupID of 0 deletes the WorkOrder_Queue row instead of updating it.
                if (groupID == 0) { //Group needs to be unassigned
                    woPersonalityDO.deleteRow(grpRow);
                    groupChanged = false;
                } else {
                    grpRow.set("QUEUEID", groupID);
                    woPersonalityDO.updateRow(grpRow);
                    groupChanged = true;
                }
            } else {
                logger.log(Level.FINE, "No group exist for workorder {0} ", workorderID);
                // With no queue row and a groupID of 0 there is nothing to unassign, so no row is
                // added and groupChanged stays false.
                if (groupID != 0L) {
                    grpRow = new Row("WorkOrder_Queue");
                    grpRow.set("WORKORDERID", new Long(workorderID));
                    grpRow.set("QUEUEID", groupID);
                    grpRow.set("CREATEDTIME", System.currentTimeMillis());
                    woPersonalityDO.addRow(grpRow);
                    groupChanged = true;
                }
            }
        }

        //Need to check whether the changed technician/group doesn't already assigned to the request
        logger.log(Level.FINE, "techChanged = {0}   groupChanged = {1}", new Object[]{techChanged, groupChanged});
        // The cross-checks run only when exactly one of technician and group changed to a new
        // value. When both change in one call, neither check runs. Unassigning either one (id 0)
        // never counts as a change.
        if (techChanged && !groupChanged) {
            getInstance().checkGroupOnTechChange(woPersonalityDO, techID.toString());
        }

        if (groupChanged && !techChanged) {//To make sure only group has been changed
            // Reached only when the technician was not changed to a new one, so this is the owner
            // already on the request. If techID was 0, OWNERID was just cleared and no technician
            // check runs.
            oldTechID = woPersonalityDO.getFirstValue("WorkOrderStates", "OWNERID");
            if (oldTechID != null) {
                getInstance().checkTechOnGroupChange(woPersonalityDO, new Long(oldTechID.toString()), groupID.toString());
            }
        }

        return woPersonalityDO;
    }

    /**
     *
     * @param woID
     * @return whether request sent for approval
     * @throws Exception
     */
    public boolean isRequestSentForApproval(Long woID) throws Exception {
        boolean isAppr = false;
        // A request counts as sent for approval when its states row has any APPR_STATUSID. No row
        // means false.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        if (daob.containsTable("WorkOrderStates")) {
            Row row = daob.getRow("WorkOrderStates");
            Long appr_status = (Long) row.get("APPR_STATUSID");
            if (appr_status != null) {
                isAppr = true;
            }
        }
        return isAppr;
    }
    
    /**
     * Returns display labels for the fields marked mandatory on the close-request form, in the
     * order the rows come back. Unmapped names are returned as stored, and a null name is added as
     * null.
     */
    public ArrayList getMandatoryCloseFields(HttpServletRequest request) throws Exception{
    	ArrayList mcFields = new ArrayList();
    	SDResourceBundle bnd = new SDResourceBundle(request);
		Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);
		closeReqCrit = closeReqCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, QueryConstants.EQUAL));
		DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer",closeReqCrit);
		Iterator fcIter = crDO.getRows("Form_Customizer");
		String fldName = "";
		while(fcIter.hasNext()){
			fldName = (String)((Row)fcIter.next()).get("FIELD_NAME");
			if (fldName != null){
				if (fldName.equals("mode")){					fldName = bnd.getString("sdp.requests.common.mode");				}
				else if (fldName.equals("level")){					fldName = bnd.getString("sdp.requests.common.level");				}
				else if (fldName.equals("technician")){					fldName = bnd.getString("sdp.requests.common.technician");				}
				else if (fldName.equals("group")){					fldName = bnd.getString("sdp.requests.common.queue");				}
				else if (fldName.equals("category")){					fldName = bnd.getString("sdp.requests.common.category");				}
				else if (fldName.equals("subcategory")){					fldName = bnd.getString("sdp.common.subcategory");				}
				else if (fldName.equals("item")){					fldName = bnd.getString("sdp.common.item");				}
				else if (fldName.equals("priority")){					fldName = bnd.getString("sdp.requests.common.priority");				}
				else if (fldName.equals("description")){					fldName = bnd.getString("sdp.requests.common.desc");				}
				else if (fldName.equals("resolution")){					fldName = bnd.getString("sdp.requests.viewrequest.resolution");				}
				else if (fldName.equals("timespent")){					fldName = bnd.getString("sdp.requests.common.worklog");				}
				else if (fldName.equals("urgency")){					fldName = bnd.getString("sdp.itil.common.urgency");				}
				else if (fldName.equals("impact")){					fldName = bnd.getString("sdp.problem.impact");				}
				else if (fldName.equals("requestType")){					fldName = bnd.getString("sdp.requests.common.requesttype");				}
				else if (fldName.equals("CloseComment")){					fldName = bnd.getString("sdp.problem.impact");				}
				else if (fldName.equals("tasks")){					fldName = bnd.getString("sdp.admin.request.close.rule.completetasks");				}
				else if (fldName.equals("service")){					fldName = bnd.getString("sdp.request.serviceaffected");				}
			}
			mcFields.add(fldName);
		}
		return mcFields;
    }        
    public void mergeConversationToRequest(Long parentId,Long[] woIDList,Long userID)throws Exception{
        ConversationUtil.getInstance().mergeConversationToRequest(parentId, woIDList, userID);
    }
    /**
     * Links each request in woIDList to parentId. Links are kept one level deep: if parentId is
     * itself linked, its own parent is used. Requests already linked to the children are moved to
     * the same parent.
     */
    public void linkRequests(Long parentId, Long[] woIDList,Long userId,String linkComment) throws Exception
    {
    	Criteria checkParent = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentId, QueryConstants.EQUAL);
    	DataObject tempObj = DataAccessUtil.getInstance().get("WorkOrderStates", checkParent);
    	if (tempObj.isEmpty())
    	{
    		logger.log(Level.INFO, "The parent request : {0} to which the requests are linked does not exist in the system.  Hence returning.", parentId);
    		return;
    		
    	}
    	Row parentRow = tempObj.getFirstRow("WorkOrderStates");
    	// A non-null LINKEDWORKORDERID means this request is a child, so the link is made to its
    	// parent instead.
    	Long tempParentId = (Long) parentRow.get("LINKEDWORKORDERID");
    	if (tempParentId != null)
    	{
    		logger.log(Level.INFO, "The request : {0} seem to be linked to request {1}.  Hence making {1} as the parent for this operation.", new Object[] {parentId, tempParentId});
    		parentId = tempParentId;
    	}
        Criteria c=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIDList,QueryConstants.IN);
        // NOT_EQUAL alone never matches a NULL column in SQL. The IS NULL branch keeps unlinked
        // requests, so only requests already under this parent are left out.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentId, QueryConstants.NOT_EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), null, QueryConstants.EQUAL);
        c1 = c1.or(c2);
        c= c.and(c1);
        logger.log(Level.FINE, "Criteria to fetch link requests : {0}", c);
        DataObject dObj=DataAccessUtil.getInstance().get("WorkOrderStates", c);
        if(!dObj.isEmpty()){
           ArrayList newList=getAsArrayList(dObj);
           updateRequestLink(parentId,newList,userId,1,linkComment);
           // The children were just linked, so any requests still pointing at them are re-pointed
           // to parentId. This keeps the hierarchy one level deep.
           c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIDList, QueryConstants.IN);
           dObj=DataAccessUtil.getInstance().get("WorkOrderStates", c);
           if(!dObj.isEmpty()){
               newList = getAsArrayList(dObj);
               updateRequestLink(parentId, newList, userId, 1, linkComment);
           }
           // Runs only when at least one request was linked, so a request with no children is
           // never flagged as a parent.
           updateParentLink(parentId, Boolean.TRUE);
        }else
        {
        	logger.log(Level.INFO, "No request is getting updated with request link in the array : {0} with request id : {1}", new Object[] {woIDList, parentId});
        }
       
    }
    public void removeRequestLink(Long parentId,ArrayList al,Long userId) throws Exception
    {
        // Action 2 clears the link. The parent flag is reset only when no child that is flagged
        // ISPARENT still points at parentId.
        updateRequestLink(parentId,al,userId,2,null);
        int count = getLinkedRequestCount(parentId);
        if(count == 0){
            updateParentLink(parentId, Boolean.FALSE); 
        }
    }
    public void updateParentLink(Long woId, Boolean bool) throws Exception{
        logger.log(Level.FINE, "Going to update the HASLINKEDREQUEST column of request id : {0} with {1} value.", new Object[] {woId, bool});
        ArrayList al = new ArrayList();
        al.add(woId);
        updateParentLink(al, bool);
    }
    public void updateParentLink(ArrayList al, Boolean bool) throws Exception{
        Long[] woIdArr = getAsLongArray(al);
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c =new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woIdArr,QueryConstants.IN);
        uq.setCriteria(c);
        uq.setUpdateColumn("HASLINKEDREQUEST", bool);
        // A request flagged as a parent has its own link cleared, so it can never be both parent
        // and child. Setting FALSE leaves LINKEDWORKORDERID as it was.
        if(Boolean.TRUE.equals(bool)){
            uq.setUpdateColumn("LINKEDWORKORDERID", null);
        }
        DataAccessUtil.getInstance().update(uq);
    }
    public ArrayList getAsArrayList(DataObject dObj) throws Exception{
        ArrayList newList = new ArrayList();
        Iterator iter = dObj.getRows("WorkOrderStates");
        while(iter.hasNext()){
            Row row=(Row)iter.next();
            Long woId = (Long)row.get("WORKORDERID");
            newList.add(woId);
        }
        return newList;
    }
    public Long[] getAsLongArray(ArrayList newList) throws Exception
    {
        int size=newList.size();
        Long[] array=new Long[size];
        for(int i=0;i<size;i++){
            array[i]=(Long)newList.get(i);
        }
        return array;
    }
     public Long[] getAsLongArray(String[] childIds)  
    {
        // Returns null, not an empty array, for null or empty input. A non-numeric id throws
        // NumberFormatException.
        if(childIds==null||childIds.length==0)
            return null;
        Long[] childIdLong = new Long[childIds.length];
        for(int i=0;i<childIds.length;i++)
        {
            childIdLong[i] = new Long(childIds[i]);
        }
        return childIdLong;
    }
    public LinkedHashMap getViewList(){
        // Insertion order is kept, so views are listed in this order. Values are resource bundle
        // keys, not display text.
        LinkedHashMap viewList=new LinkedHashMap();
        viewList.put("All_Pending_User","sdp.requests.viewrequest.allmypendingrequests");
        viewList.put("All_Completed_User","sdp.requests.viewrequest.allmycompletedrequests");
        viewList.put("All_Pending","sdp.requests.viewrequest.allpendingrequests");
        viewList.put("Unassigned_System","sdp.requests.viewrequest.unassignedrequests");
        viewList.put("All_Completed","sdp.requests.viewrequest.allcompletedrequests");
        viewList.put("Service_Requests","sdp.requests.viewrequest.servicerequests");
        viewList.put("Incident_Requests","sdp.requests.viewrequest.incidentrequests");
        viewList.put("All_Requests","sdp.requests.viewrequest.allrequests");       
        return viewList;
    }
    public ArrayList getListOption(){
        ArrayList list=new ArrayList();
        // Page-size choices: 10, 25, 50 and 100 rows.
        list.add(new Integer(10));        list.add(new Integer(25));        list.add(new Integer(50));        list.add(new Integer(100));
        return list;
    }
    public SelectQuery getSelectQuery(String viewName,Long userId,HashMap hash,String parentId)throws Exception{
        if(viewName==null)
            return null;
        logger.log(Level.FINE, "To form the select query for getting the request list.");
        HashMap values=new HashMap();
        logger.log(Level.FINE, "UserId : {0}", userId);
        values.put("USER_ID",userId);
        if(viewName.equals("SearchNWorkOrder")){
           // For a search view the caller's map replaces values entirely, so USER_ID is present
           // only if hash carries it.
           values=hash;
        }
        // parentId must be a numeric string, or a NumberFormatException is thrown.
        Long woId  = new Long(parentId);
        SelectQuery sq=HdSelectQueryUtil.getInstance().getSelectQuery(viewName,values);
        Criteria c1 = sq.getCriteria();
        // The aliases "wo" and "wos" must match the aliases used by the view's query. The result
        // leaves out the parent itself and requests already linked to it.
        Criteria c2 = new Criteria(Column.getColumn("wo", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria c3 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), woId, QueryConstants.NOT_EQUAL);
        Criteria c4 = new Criteria(Column.getColumn("wos", "LINKEDWORKORDERID"), null, QueryConstants.EQUAL);
        c3 = c3.or(c4);
        if(c1 != null){
            c2 = c1.and(c2);
        }
        c2  = c2.and(c3);
        sq.setCriteria(c2);
        logger.log(Level.FINE, "Select query is : {0}", sq);
        return sq;
    }
    public void updateRequestLink(Long parentId,ArrayList newList,Long userId,int action,String linkComment) throws Exception{
        
        Long[] array=getAsLongArray(newList);
        Criteria c=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),array,QueryConstants.IN);
        DataObject linkDataObject=DataAccessUtil.getInstance().get("WorkOrderStates", c);
        
        if(!linkDataObject.isEmpty())
        {  
            Iterator linkRows=linkDataObject.getRows("WorkOrderStates");
            Row row = null;
            while(linkRows.hasNext())
            {
                row=(Row)linkRows.next();
                if(row != null){
                    // Action 1 links. Any other value unlinks.
                    if(action==1){
                        row.set("LINKEDWORKORDERID",parentId);
                        row.set("LINKCOMMENTS",linkComment);
                        // A linked child cannot be a parent, so its parent flag is cleared.
                        row.set("HASLINKEDREQUEST", Boolean.FALSE);
                        linkDataObject.updateRow(row);
                    }else{
                        row.set("LINKEDWORKORDERID",null);
                        row.set("LINKCOMMENTS",null);
                        linkDataObject.updateRow(row);
                    }
                }
            }
        }
            logger.log(Level.FINE, "LINK SUCCESS");
            DataAccessUtil.getInstance().update(linkDataObject); 
        // A failure while writing history is logged and not rethrown, so the link change already
        // saved above stays in place.
        try{
                addHistoryForRequestLink(parentId,newList,userId,action,linkComment);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while adding history for link request action.", e);
        }
      }        
	public void addHistoryForRequestLink(Long parentId, ArrayList newList, Long userId, int action,String comment) throws Exception {
        // The locale comes from the session user, not from the userId argument. userId is only
        // recorded as the operation owner.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int size = newList.size();
        Long time = new Long(System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        String parentOperation = "LINKREQUESTFROM";
        String childOperation = "LINKREQUESTTO";
        String desc = null;
        getLinkComment = comment;
        // The comment is added only when it is non-blank. A delink replaces the description below
        // and drops the comment.
        if(comment != null && comment.trim().length()>0){
        desc = " linked to request id : "+parentId+" COMMENTS : "+comment;
        }else{
        desc = " linked to request id : "+parentId;
        }
        String list = "";  
        if(action == 2){
                desc = " delinked from request id : "+parentId;
                parentOperation = "DELINKREQUESTFROM";
                childOperation = "DELINKREQUESTTO";
        }
     for(int i = 0; i < size; i++)
     {
         Long woId = (Long)newList.get(i);
         // parentId gets no child history row. For children 5 and 7 linked to 3, each child gets
         // "Request Id : 5 linked to request id : 3". The parent gets "Requests : 5, 7 linked to
         // request id : 3".
         if(!parentId.equals(woId)){
            if(!list.isEmpty()){
                list = list+", "+woId;
            }else{
                list = list + woId;
            }
            Row row = new Row("WorkOrderHistory");
            row.set("WORKORDERID", woId);
            row.set("OPERATIONOWNERID", userId);
            row.set("OPERATIONTIME", time);
            row.set("OPERATION", childOperation);
            row.set("DESCRIPTION", "Request Id : "+woId+desc);
            Row row1 = new Row("WorkOrderHistoryDiff");
            // The diff row points at the history row through HISTORYID. Both rows are saved
            // together by the single add at the end.
            row1.set("HISTORYID", row.get("HISTORYID"));
            row1.set("COLUMNNAME", "LINKEDWORKORDERID");
            if(action == 2){
                if(parentId!=null)
                  row1.set("PREV_VALUE", parentId.toString());
                row1.set("CURRENT_VALUE", null);
                
            }else{
                if(parentId!=null)
                  row1.set("CURRENT_VALUE", parentId.toString());
            }
            dobj.addRow(row);
            dobj.addRow(row1);
         }
     } 
     // The parent history row and the queue notification are written only when at least one child
     // other than parentId was handled.
     if(list != null && !"".equals(list)){
        Row parentRow = new Row("WorkOrderHistory");
        parentRow.set("WORKORDERID", parentId);
        parentRow.set("OPERATIONOWNERID", userId);
        parentRow.set("OPERATIONTIME", time);
        parentRow.set("OPERATION", parentOperation);
        parentRow.set("DESCRIPTION", "Requests : "+list+desc);
        dobj.addRow(parentRow);     
        logger.log(Level.FINE, "History object : {0}", dobj);
        logger.log(Level.FINE, "Going to add history object for parent record : {0}", parentId);
        String operationDetail = "";
        if("DELINKREQUESTFROM".equalsIgnoreCase(parentOperation)){
        	operationDetail = bnd.getString("sdp.notification.request.delink", new Object[]{list,parentId});
        }
        else{
        	operationDetail = bnd.getString("sdp.notification.request.link", new Object[]{list,parentId});
        }
        QueueUtil.getInstance().checkAndSendQEditNotification(parentId, operationDetail);
        
        Row parentDiffRow = new Row("WorkOrderHistoryDiff");
        parentDiffRow.set("HISTORYID", parentRow.get("HISTORYID"));
        parentDiffRow.set("COLUMNNAME", "LINKEDWORKORDERID");
        if(action == 2){
            // For the parent, the diff values hold the comma-separated child list, not a single
            // id.
            parentDiffRow.set("PREV_VALUE", list);
            parentDiffRow.set("CURRENT_VALUE", null);
        }else{
            parentDiffRow.set("PREV_VALUE", null);
            parentDiffRow.set("CURRENT_VALUE", list);
        }
        dobj.addRow(parentDiffRow);
        logger.log(Level.FINE, "History object : {0}", dobj);
     }
        DataAccessUtil.getInstance().add(dobj);
    }    
    public int getLinkedRequestCount(Long woId) 
    throws Exception
    {
        int count = 0;
    	SelectQuery sqlImpl = getBaseSelectQueryForRequest();
    	Criteria c = sqlImpl.getCriteria();
    	Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if(c != null)
        	c1 = c1.and(c);
    	sqlImpl.setCriteria(c1);
    	// COUNT over the linked column, read back as an Integer from row 0, column 0. Only
    	// children flagged ISPARENT are counted, because of the base query's criteria.
    	Column col = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").count();
        col.setColumnName("LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
    	
        if(model != null){
            Object obj = (Object)model.getValueAt(0,0);
            count = ((Integer)obj).intValue();
        }
    	return count;
    }   
    public CVTableModelImpl getLinkedRequestsList(Long woId) 
    throws Exception
    {
    	SelectQuery sqlImpl = getBaseSelectQueryForRequest();
    	Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, QueryConstants.EQUAL);
        if(c != null)
        	c1 = c1.and(c);
        sqlImpl.setCriteria(c1);
    	sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    	sqlImpl.setRange(new Range(1, 0));
        logger.log(Level.FINE, "Select query to fetch : {0}", sqlImpl);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE, "DataObject fetched : {0}", model);
    	return model;
    }
    public ArrayList getLinkedRequests(Long woId) 
    throws Exception
    {
        ArrayList al = new ArrayList();
        CVTableModelImpl model = getLinkedRequestsList(woId);
        if(model != null){
        	int count = model.getRowCount();
            for(int i = 0; i < count; i++){
               Long id = (Long) model.getValueAt(i, 0);
        	   al.add(id);
            }
        }
    	return al;
    }    
    public Boolean hasLinkedRequest(Long woId) 
        throws Exception{
            Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
            Boolean linkedRequest = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "HASLINKEDREQUEST");
            return linkedRequest;
    }
    public SelectQuery getBaseSelectQueryForRequest() 
        throws Exception{
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join drops any WorkOrder without a WorkOrderStates row. Callers AND their own
        // criteria onto the ISPARENT condition set here.
        Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        return sqlImpl;
    }
    
    public void updateLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        // Children of the deleted requests are unlinked first. Then the parents of the deleted
        // requests lose their flag if no other child is left.
        updateChildLinkInfoOnDelete(woIdList, userId);
        updateParentLinkInfoOnDelete(woIdList, userId);     
    }
    
    public void updateChildLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woIdList, QueryConstants.IN); 
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        uq.setCriteria(c);
        uq.setUpdateColumn("LINKEDWORKORDERID", null);
        DataAccessUtil.getInstance().update(uq);    
    }
    
    public void updateParentLinkInfoOnDelete(Long[] woIdList, Long userId) throws Exception{
        Long[] parentIdArr = getParentRequests(woIdList);
        if(parentIdArr != null && parentIdArr.length > 0){
            HashMap hm = getChildRequestCount(parentIdArr, woIdList);
            ArrayList al = new ArrayList();
            for(int i=0; i<parentIdArr.length; i++){
                Integer count = (Integer)hm.get(parentIdArr[i]);
                // A missing entry means no remaining child, because getChildRequestCount stores
                // only positive counts.
                if(count == null || count.intValue() == 0){
                    al.add(parentIdArr[i]);
                }
            }
            if(al.size() > 0){
                updateParentLink(al, Boolean.FALSE);
            }
        }
        
    }
    
    /**
     * Returns parent id mapped to child count, grouped by LINKEDWORKORDERID. Requests in woIDList
     * are not counted, and parents with no counted child have no entry.
     */
    public HashMap getChildRequestCount(Long[] parentIdArr, Long[] woIdList) throws Exception{
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        HashMap hm = new HashMap();
        Criteria c = sqlImpl.getCriteria();
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentIdArr, QueryConstants.IN);
        if(woIdList != null && woIdList.length > 0){
        	Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIdList, QueryConstants.NOT_IN);
        	c1 = c1.and(c2);
        }
        if(c != null)
            c1 = c1.and(c);
        sqlImpl.setCriteria(c1);
        Column col1 = Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID");
        sqlImpl.addSelectColumn(col1);
        Column col2 = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
        col2.setColumnName("Count");
        sqlImpl.addSelectColumn(col2);
        List list = new ArrayList(1);
        list.add(col1);
        GroupByClause gbc = new GroupByClause(list);
        sqlImpl.setGroupByClause(gbc);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        logger.log(Level.FINE, "CV Table for getting the child request count for parent : {0}", model);
        if(model != null){
            int count = model.getRowCount();
            if(count > 0){
                Long tempId;
                Integer total;
                for(int i=0; i<count; i++){
                    tempId = (Long)model.getValueAt(i, 0);
                    total = (Integer)model.getValueAt(i, 1);
                    if(total != null && total.intValue() > 0){
                        hm.put(tempId, total);
                    }
                }
            }
        }
        return hm;
    }    

	/**
	 * Returns the distinct linked parent ids of the given requests, so the result can be shorter
	 * than the input. Returns null rather than an empty array when nothing is found.
	 */
	public Long[] getParentRequests(Long[] woIdList) throws Exception{
		Long[] parentIdArr = null;
		SelectQuery sqlImpl = getBaseSelectQueryForRequest();
		Criteria c=sqlImpl.getCriteria();

		Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),woIdList,8);
		Criteria c2 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"),null,1);
		c1 = c1.and(c2);
		// The base query's own criteria are kept by ANDing them with the new ones instead of
		// replacing them.
		if (c!=null) {
			c1=c1.and(c);
		}
		sqlImpl.setCriteria(c1);
		Column col=Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID").distinct();
		// The distinct column is given back its plain name so the model exposes it as
		// LINKEDWORKORDERID.
		col.setColumnName("LINKEDWORKORDERID");
		sqlImpl.addSelectColumn(col);
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		logger.log(Level.FINE,"CV Table for getting the parent request list : {0}",model);
		if(model!=null){
			int count= model.getRowCount();
			if (count>0) {
				parentIdArr=new Long[count];
				for (int i = 0; i < count; i++) {
					parentIdArr[i] = (Long)model.getValueAt(i, 0);	
				}
			}
		}
		return parentIdArr;
	}

	/*
	 * Method to check whether comments should be enabled while close a request 
	 * or not. 	
	 */

	public Boolean isCloseCommentsMandatory() throws Exception{
		// Close comments are mandatory exactly when close confirmation is enabled; both read the
		// same setting.
		return isCloseConfirmationEnabled();
	}
	
	public void updateWOResponseTime(Long woID) throws Exception{
		logger.log(Level.FINE, " Inside WorkOrderUtil >> updateWOResponseTime ");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinCol21 = {"WORKORDERID"};
		String[] joinCol22 = {"WORKORDERID"};
		Join join2 = new Join("WorkOrder", "WorkOrderStates", joinCol21, joinCol22, 2);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0));
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"woDO--->"+woDO);
		if(woDO.containsTable("WorkOrder")){
			Row woRow = woDO.getRow("WorkOrder");
			Long resTime = (Long) woRow.get("RESPONDEDTIME");
			boolean isServiceTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE") ;
			Long resDueByTime = null;
			// The responded time is set only once, while it is still zero or less, and never for
			// service catalog templates.
			if(!isServiceTemplate && resTime <= 0l){ //Set the responded time only if it is not set yet.
				woRow.set("RESPONDEDTIME",new Long(System.currentTimeMillis()));
				woDO.updateRow(woRow);
				resTime = (Long)woRow.get("RESPONDEDTIME");
				resDueByTime = (Long)woRow.get("FR_DUETIME"); 
				// A due time of zero or less never marks the request overdue. With a due time of
				// 1000 and a responded time of 1500, IS_FR_OVERDUE becomes true.
				if((resDueByTime>0) && (resTime > resDueByTime)){
					Row wosRow = woDO.getRow("WorkOrderStates");
					wosRow.set("IS_FR_OVERDUE",Boolean.TRUE);
					woDO.updateRow(wosRow);
				}
				// Persists only inside this branch; when the responded time is already set nothing
				// is written.
				woDO= ResourcesUtil.getInstance().update(woDO);
			}
		}
	}

	/**
	 * True when at least one notification is linked to the request.
	 */
	public boolean isWODetailsAvailable(Long woID) throws Exception {
		boolean isReqDtlsAvl = false;
		int size=0;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
		Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join1);
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"),woID,0));
		Column c = Column.getColumn("Notification", "NOTIFICATIONID").count();
		// The count column is aliased so the model has a named column to read.
		c.setColumnName("NOTIFICATIONTYPE");
		sqlImpl.addSelectColumn(c);
		CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
		if(model != null){
			// The aggregate without grouping yields a single row, read at row 0, column 0.
			Object obj = model.getValueAt(0, 0);
			size=((Integer)(obj)).intValue();
		}
		if(size > 0){
			isReqDtlsAvl = true;
		}
		return isReqDtlsAvl;
	}
	
	/**
	 * Accepts any object whose toString() is a number. Returns null when no id could be parsed.
	 */
	public Long getReqIDforWorkorder(Object workorderID) throws Exception{
		Long woID = null;
		Long requesterID = null;
		try{
			woID = Long.parseLong(workorderID.toString());
		}
		catch(NumberFormatException nfe){
			if( (workorderID!=null && !workorderID.toString().equals(""))){
				woID=new Long( workorderID.toString() );
			}
		}
		if(woID != null){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
			sql.setCriteria(new Criteria( Column.getColumn("WorkOrder","WORKORDERID"), woID, 0 ));
			DataObject wodo=DataAccessUtil.getInstance().get(sql);
			requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return requesterID;
	}
	/**
	 * @Method To get default site id from SiteDefinition table
	 *  
	 * @throws java.lang.Exception
	 */
	public Long getDefaultSiteId() throws Exception {
		// The default site is the SiteDefinition row selected by a null REGIONID; null is returned
		// when none matches.
		Long siteId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		
		if(siteDO.getFirstValue("SiteDefinition", "SITEID") != null)
		{
			siteId = (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
		logger.log(Level.FINE,"defaultsiteId== "+siteId);
		return siteId;
	}
	
	public ArrayList getDeletedIdsFromCache(String tableName,String columnId) throws Exception{
		String cacheName = null;
		ArrayList list = null;	
		ArrayList dependentTables = new ArrayList();
		dependentTables.add(tableName);
		// Only the impact, urgency and priority definition tables have a cache name; any other
		// table is queried on every call.
		if(tableName.equals("ImpactDefinition") || tableName.equals("ImpactDefinition")){
			cacheName = "DELETED_IMPACT_ID";	
		}else if(tableName.equals("UrgencyDefinition") || tableName.equals("UrgencyDefinition")){
			cacheName = "DELETED_URGENCY_ID";	
		}else if(tableName.equals("PriorityDefinition") || tableName.equals("PriorityDefinition")){
			cacheName = "DELETED_PRIORITY_ID";	
		}
		
		if(cacheName != null)
		{
			list = (ArrayList)CacheUtil.getFromCache(cacheName,dependentTables,false);
			if(list != null){
				return list;
			}
			list = getDeletedIds(tableName, columnId);
			
			// getDeletedIds never returns null, so an empty list is cached too and later calls
			// skip the query.
			if(list != null)
			{
				CacheUtil.addToCache(cacheName, list,dependentTables);
			}
			return list;
		}else{
			return getDeletedIds(tableName, columnId);
		}
	}
	
	/**
	 * Returns the given column's values from rows whose ISDELETED is true, or an empty list when
	 * there are none.
	 */
	public ArrayList getDeletedIds(String tableName,String columnId) throws Exception{
		ArrayList list = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,columnId));
		Criteria c1 = new Criteria(Column.getColumn(tableName,"ISDELETED"),Boolean.TRUE,0);
		sql.setCriteria(c1);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(!dataObject.isEmpty() && dataObject.containsTable(tableName) ){
			Iterator rows = dataObject.getRows(tableName);
			Row row = null;
			while(rows.hasNext()){
				row = (Row)rows.next();
				list.add(row.get(columnId));
			}
		}	
		return list;
	}
	
	public Hashtable getPriorityMatrix()throws Exception{
		Hashtable priorityMatrix = new Hashtable();
		try {
			DataObject pmDO = null;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "PRIORITYID"));
			
			Criteria criteria = null;
			Criteria criteria1 = null;
			Criteria criteria2 = null;
			Criteria criteria3 = null;
			
			ArrayList temp = this.getDeletedIdsFromCache("PriorityDefinition","PRIORITYID");
			if(!temp.isEmpty()){
				criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"),temp.toArray(),9);
				criteria = criteria1;
			}
			
			temp = this.getDeletedIdsFromCache("ImpactDefinition","IMPACTID");
			if(!temp.isEmpty()){
				criteria2 = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"),temp.toArray(),9);
				if(criteria == null){
					criteria = criteria2;
				}else{
					criteria = criteria.and(criteria2);
				}
			}
			
			temp = this.getDeletedIdsFromCache("UrgencyDefinition","URGENCYID");
			if(!temp.isEmpty()){
				criteria3 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"),temp.toArray(),9);
				if(criteria == null){
					criteria = criteria3;
				}else{
					criteria = criteria.and(criteria3);
				}
			}
			
			if(criteria != null){
				sql.setCriteria(criteria);
			}
			
			// Criteria built from deleted ids above apply only when the matrix is loaded from the
			// database; a DataObject already in the "PRIORITYMATRIX" cache is used as it is.
			pmDO = (DataObject)CacheUtil.getFromCache("PRIORITYMATRIX");
			if(pmDO == null){
				ArrayList dependentTables = new ArrayList();
				dependentTables.add("PriorityMatrix");dependentTables.add("PriorityDefinition");dependentTables.add("ImpactDefinition");dependentTables.add("UrgencyDefinition");
				pmDO = DataAccessUtil.getInstance().get(sql);
				if(pmDO!=null)
				{
					CacheUtil.addToCache("PRIORITYMATRIX", pmDO, dependentTables);
				}
			}
			
			Iterator rows = pmDO.getRows("PriorityMatrix");
			Row row = null;String impactId=null;String urgencyId=null;String priorityId=null;
			
			while (rows.hasNext()){
				row = (Row)rows.next();
				impactId = ((Long)row.get("IMPACTID")).toString();
				urgencyId = ((Long)row.get("URGENCYID")).toString();
				priorityId = ((Long)row.get("PRIORITYID")).toString();
				
				// Keys join impact and urgency ids with "##", so impact 3 and urgency 2 mapping to
				// priority 5 is stored as "3##2" -> "5"; all three parts are strings.
				priorityMatrix.put(impactId+"##"+urgencyId, priorityId);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);
		}
		return priorityMatrix;
	}
	
	public Long getPriorityFromMatrix(Long impact, Long urgency) {
		Long priorityId = null;
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "IMPACTID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "URGENCYID"));
			sql.addSelectColumn(Column.getColumn("PriorityMatrix", "PRIORITYID"));
			
			Criteria criteria = new Criteria(Column.getColumn("PriorityMatrix", "IMPACTID"),impact,0);
			Criteria criteria1 = new Criteria(Column.getColumn("PriorityMatrix", "URGENCYID"),urgency,0);
			Criteria criteria2 = criteria.and(criteria1);
			
			sql.setCriteria(criteria2);
			DataObject pmDO = DataAccessUtil.getInstance().get(sql);
			if(pmDO.containsTable("PriorityMatrix")){
				Row row = pmDO.getRow("PriorityMatrix");
				priorityId = (Long)row.get("PRIORITYID");
				return priorityId;
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occured while retriving Priority From matrix",e);
		}
		
		// -1 is returned both when no matrix row matches and when the lookup throws;
		// applyPriorityMatrix tests for this value.
		priorityId = new Long("-1");
		return priorityId;
	}

	public String getTechOverridePriority() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"PriorityMatrix",0);
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
                    "TechOverride", 0);
            Criteria criteria2 = criteria.and(criteria1);
            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // "true" is also the answer when GlobalConfig is not in the cache and when anything
            // throws.
            if (!pmDO1.containsTable("GlobalConfig")) {
                return "true";
            }
            Row row1 = pmDO1.getRow("GlobalConfig", criteria2);
            logger.log(Level.FINE,"PriorityMatrix TechOverride row :" + row1);
            if (row1  != null) {
                String dbTechOverride = (String) row1.get("PARAMVALUE");
                return dbTechOverride;
            } else {
                // When the TechOverride row is absent it is added with value "true", so the
                // default is stored once and found on later reads.
                DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "PriorityMatrix");
                row.set("PARAMETER", "TechOverride");
                row.set("PARAMVALUE", "true");
                pmDO.addRow(row);
                ResourcesUtil.getInstance().add(pmDO);
                return "true";
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occured while updating GlobalConfig", e);
            return "true";
        }    
    }
	
	/**
	 * The matrix is applied only when both impact and urgency are set. A matched priority is
	 * written when none is set, or when it differs and canOverRidePriorityMatrix() is false. With
	 * no match the priority is cleared unless canOverRidePriorityMatrix() is true.
	 */
	public void applyPriorityMatrix(DataObject woDO) throws Exception{
		
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long priorityID = (Long)wosRow.get("PRIORITYID");
        if (wosRow.get("IMPACTID") != null && wosRow.get("URGENCYID") != null) {
            Long temp = this.getPriorityFromMatrix((Long)wosRow.get("IMPACTID"), (Long)wosRow.get("URGENCYID"));
            if (temp.intValue() != -1) {
                if (priorityID == null || (!priorityID.equals(temp) && this.canOverRidePriorityMatrix() == false)) {
                    wosRow.set("PRIORITYID", temp);
                    woDO.updateRow(wosRow);
                }
            } else if (this.canOverRidePriorityMatrix() == false) {
                wosRow.set("PRIORITYID", null);
                woDO.updateRow(wosRow);
            }
	    }
	}
	
	
	 public JSONObject getCSIModel() throws Exception {
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("CategoryDefinition");
	        tableNames.add("SubCategoryDefinition");
	        tableNames.add("ItemDefinition");

	        JSONObject csiJSON = null;
	        csiJSON = (JSONObject) com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
	        if (csiJSON == null) {
	            // Checks the cache again under the lock so that only one caller per instance
	            // builds the model after a miss.
	            synchronized (this) {
	                csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
	                if (csiJSON == null) {
	                    SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
	                    catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
	                    catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
	                    DataObject catDO = DataAccess.get(catSQL);
	                    SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
	                    subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
	                    subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
	                    DataObject sCatDO = DataAccess.get(subCatSQL);
	                    SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
	                    itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
	                    itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
	                    DataObject itemDO = DataAccess.get(itemSQL);
	                    csiJSON = new JSONObject();
	                    // Each level maps an id string to [name, children, isDeleted] at positions
	                    // 0, 1 and 2. Items use an empty JSONObject at position 1 so all three
	                    // levels share that shape. Deleted entries are kept and only flagged.
	                    for (Iterator catIter = catDO.getRows("CategoryDefinition"); catIter.hasNext();) {
	                        Row catRow = (Row) catIter.next();
	                        Long ckey = (Long) catRow.get("CATEGORYID");
	                        String cvalue = (String) catRow.get("CATEGORYNAME");
	                    	Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
	                        JSONObject subCatJSON = new JSONObject();
	                        // Subcategories are picked from the one preloaded DataObject by
	                        // category id, and items below by subcategory id, so only three
	                        // queries run however many categories exist.
	                        Criteria sCatCR = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), ckey, 0);
	                        for (Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition", sCatCR); sCatIter.hasNext();) {
	                            Row sCatRow = (Row) sCatIter.next();
	                            Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
	                            String scValue = (String) sCatRow.get("NAME");
	                        	Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");
	                            JSONObject itemJSON = new JSONObject();
	                            Criteria itemCR = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), scKey, 0);
	                            for (Iterator itemIter = itemDO.getRows("ItemDefinition", itemCR); itemIter.hasNext();) {
	                                Row itemRow = (Row) itemIter.next();
	                                Long itemKey = (Long) itemRow.get("ITEMID");
	                                String itemValue = (String) itemRow.get("NAME");
	                       		Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");
	                                ArrayList itemArray = new ArrayList();
	                                itemArray.add(itemValue);//0
	                                itemArray.add(new JSONObject());//1
	                                itemArray.add(isItemDeleted);//2
	                                itemJSON.put(itemKey.toString(), itemArray);
	                            }
	                            ArrayList subCatItemArray = new ArrayList();
	                            subCatItemArray.add(scValue);//0
	                            subCatItemArray.add(itemJSON);//1
	                            subCatItemArray.add(isSubCatDeleted);//2
	                            subCatJSON.put(scKey.toString(), subCatItemArray);
	                        }
	                        ArrayList catSubCatArray = new ArrayList();
	                        catSubCatArray.add(cvalue);//0
	                        catSubCatArray.add(subCatJSON);//1
	                        catSubCatArray.add(isCatDeleted);//2
	                        csiJSON.put(ckey.toString(), catSubCatArray);
	                    }

	                    CacheManager.getCacheRepository().addToCache("CSI_MODEL", csiJSON, tableNames);
	                }
	            }
	        }
	        return csiJSON;
	    }
	
	 public JSONObject getGroupTechModel() throws Exception {
	    	logger.log(Level.FINE,"1--->MODIFIED WOUtil.getGroupTechModel"+System.currentTimeMillis());
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("HelpDeskCrew");
	        tableNames.add("Queue_Technician");
	        JSONObject grpTechJSON = null;
	        grpTechJSON = (JSONObject) com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
	        if (grpTechJSON == null) {
	            synchronized (this) {
	                grpTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
	                if (grpTechJSON == null) {
	                    grpTechJSON = new JSONObject();
	                    // Key "0" holds every technician id from the technician tree; every other
	                    // key is a queue id whose list holds the technician ids in that queue.
	                    grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
	                    logger.log(Level.FINE,"2--->getGroupTechModel"+System.currentTimeMillis());
	                    
	                    DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
	                    Iterator grpIter = techGroupDO.getRows("Queue_Technician");
	                    Hashtable queueIDHash = new Hashtable();
	                    while( grpIter.hasNext() ){
	                        Row grpRow = (Row) grpIter.next();
	                        Long gkey = (Long) grpRow.get("QUEUEID");
	                        Long gvalue = (Long) grpRow.get("TECHNICIANID");
	                        // Groups technician ids by queue, creating the list on a queue's first
	                        // row.
	                        if(queueIDHash.get(gkey) != null)
	                        {
	                            ((ArrayList)queueIDHash.get(gkey)).add(gvalue);
	                        }
	                        else{
	                            ArrayList temp = new ArrayList();
	                            temp.add(gvalue);   
	                            queueIDHash.put(gkey,temp);
	                        }
	                    }
	                    logger.log(Level.FINE,"3--->getGroupTechModel"+System.currentTimeMillis());
	                    Enumeration e=queueIDHash.keys();
	                    while(e.hasMoreElements()){
	                        Object id=e.nextElement();
	                        ArrayList techArray=(ArrayList)queueIDHash.get(id);
	                        grpTechJSON.put(id.toString(),techArray);
	                    }
	                    logger.log(Level.FINE,"4--->getGroupTechModel"+System.currentTimeMillis());
	                    CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
	                }
	            }
	        }
	        return grpTechJSON;
	    }

    /**
     * Returns site ID to [site name, {group ID: [group name, {}]}]. The model is built once and
     * cached under SITE_GRP_MODEL.
     */
    public JSONObject getSiteGroupModel() throws Exception{
    	logger.log(Level.FINE,"1--->getSiteGroupModel"+System.currentTimeMillis());
    	
    	ArrayList <String> tableList = new ArrayList<String>();
        tableList.add("SiteDefinition");
        tableList.add("SDOrganization");
        tableList.add("QueueDefinition");
        tableList.add("SiteConfigSettings");
    	JSONObject siteGrpJSON = null;
    	siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableList, true);
    	
    	if(siteGrpJSON == null){
    	synchronized(this){
    	// Read again under the lock so a thread that waited does not rebuild a model another
    	// thread has just cached. The lock is this instance, so separate instances can still build
    	// at the same time.
    	siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableList, true);
    	if(siteGrpJSON == null){
    		SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SDOrganization"));
    		Join sitedef = new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, 2);
    		siteSQL.addJoin(sitedef);
    		siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    		siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
    		siteSQL.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
    		siteSQL.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),Boolean.FALSE,0));
    		
    		Join queueJoin = new Join("SiteDefinition", "QueueDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
    		siteSQL.addJoin(queueJoin);
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
    		siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
    		siteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE));
    		
    		DataObject siteDO = DataAccess.get(siteSQL);
    		logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
    		
    		// Groups that belong to no site
    		SelectQuery groupSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
    		groupSQL.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
    		groupSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),Boolean.TRUE));
    		groupSQL.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,0));
    		DataObject groupDO = DataAccess.get(groupSQL);
    		siteGrpJSON = new JSONObject();
        	String defaultOption="-- Select Site --";
        	JSONObject allGrpJSON = new JSONObject();
        	ArrayList allGrpArray = new ArrayList();
        	Iterator allGrpIter = groupDO.getRows("QueueDefinition");
        	while(allGrpIter.hasNext()){
        		Row grpRow = (Row)allGrpIter.next();
            	Long gKey =(Long) grpRow.get("QUEUEID");
            	String gValue =(String) grpRow.get("QUEUENAME");
            	ArrayList grpArray = new ArrayList();
            	grpArray.add(gValue);
            	grpArray.add(new JSONObject());
            	allGrpJSON.put(gKey.toString(), new JSONArray(grpArray));
        	}
        	allGrpArray.add(defaultOption);
        	allGrpArray.add(allGrpJSON);
        	// Key "0" holds the groups with no site, labelled with the select prompt. Each group
        	// value is a [name, {}] pair.
        	siteGrpJSON.put("0", allGrpArray);  	  
        	
        	
        	logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
    		// Without site rows the cached model holds only the "0" entry.
    		if(siteDO!=null && siteDO.containsTable("SiteDefinition")){
    			Hashtable siteIDName= new Hashtable();
    			Iterator siteIter = siteDO.getRows("SDOrganization");
    			while(siteIter.hasNext()){
    				Row siteRow = (Row)siteIter.next();
    				Long gKey =(Long) siteRow.get("ORG_ID");
    				String gValue =(String) siteRow.get("NAME");
    				siteIDName.put(gKey, gValue);
    			}
    			ArrayList refSites = AdminOperationalUtil.getInstance().getPureReferedSites(4);
    			
    			Criteria refCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 1);
    			if(refSites != null && refSites.size() >0){
    				refCriteria = refCriteria.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"), refSites.toArray(), 9));
    			}
    			Iterator grpIter = siteDO.getRows("QueueDefinition",refCriteria);
    			
    			
    			Hashtable siteGroupHash = new Hashtable();
    			while(grpIter.hasNext()){
    				Row grpRow = (Row)grpIter.next();
    				Long sKey = (Long)grpRow.get("SITEID");
    				Long gKey = (Long)grpRow.get("QUEUEID");
    				String gValue =(String)grpRow.get("QUEUENAME");
    				if(siteGroupHash.get(sKey) != null){
    					ArrayList grpArray = new ArrayList();
        				grpArray.add(gValue);
        				grpArray.add(new JSONObject());
    					((JSONObject)siteGroupHash.get(sKey)).put(gKey.toString(), grpArray);
    				}
    				else{
    					JSONObject grpJSON = new JSONObject();
    					ArrayList grpArray = new ArrayList();
        				grpArray.add(gValue);
        				grpArray.add(new JSONObject());
    					grpJSON.put(gKey.toString(), grpArray);
    					siteGroupHash.put(sKey, grpJSON);
    				}
    			
    			}
    			logger.log(Level.FINE,"3--->"+System.currentTimeMillis());
    			
    			
    			Enumeration e = siteGroupHash.keys();
    			
    			
    			while(e.hasMoreElements()){	
    				Object id = e.nextElement();
    				ArrayList tmpList = new ArrayList();
    				// The site name comes from the SDOrganization rows of the same joined query.
    				tmpList.add(siteIDName.get(id));
    				tmpList.add((JSONObject)siteGroupHash.get(id));
    				siteGrpJSON.put(id.toString(), tmpList);
    				
    			}
    			// Referred sites are marked with -1 instead of their own groups
    			for(int i=0;i<refSites.size();i++){
    				ArrayList tmpList = new ArrayList();
    				tmpList.add(siteIDName.get(refSites.get(i)));
    				tmpList.add(new Long("-1"));
    				siteGrpJSON.put(refSites.get(i).toString(), tmpList);
    			}
    		
    		}
    		logger.log(Level.FINE,"3--->getSiteGroupModel"+System.currentTimeMillis());
    		CacheUtil.addToCache("SITE_GRP_MODEL", siteGrpJSON, tableList);
    		}
    	}
    	}
    	
    	logger.log(Level.FINE, "SITE_GRP_MODEL : {0}",new Object[]{siteGrpJSON.toString(4)});
    	
    	return siteGrpJSON;
    }
    
    /**
     * Returns site ID to a list of active technician IDs, cached under SITE_TECH_MODEL.
     */
    public JSONObject getSiteTechModel() throws Exception{
    	
    	ArrayList<String> tableList= new ArrayList<String>();
    	tableList.add("SiteDefinition");
    	tableList.add("HelpDeskCrew");
    	tableList.add("UserSiteMapping");
    	tableList.add("SiteConfigSettings");
    	
    	JSONObject siteTechJSON = null;
    	siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableList, true);
    	if(siteTechJSON == null){
    	synchronized(this){
    	siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableList, true);
    	if(siteTechJSON == null){
    	
            ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
            logger.log(Level.FINE,"1--->getSiteTechModel {0}",System.currentTimeMillis());
            
            siteTechJSON = new JSONObject();
            ArrayList techArray1 = new ArrayList();
            Map allTechs = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(null, false);
            allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
        	Iterator allTechIter = allTechs.keySet().iterator();
            while(allTechIter.hasNext()){
        	    Long tKey = (Long)allTechIter.next();
        	    techArray1.add(tKey);
            }
            // Key "0" lists every technician ID in the order returned by getSortedMap.
            siteTechJSON.put("0", techArray1);
          
            logger.log(Level.FINE,"3--->getSiteTechModel {0}",System.currentTimeMillis());
            
            Hashtable siteTechHash = new Hashtable();
            
        	ArrayList allTechList =  new ArrayList<Long>((ServiceDeskUtil.getInstance().getAllTechnicianAsTree()).keySet());
        	
        	// Both calls add into the same hash, appending to a site's list when one already
        	// exists.
        	updateSiteTechList(SiteUtil.getInstance().getCopyDefaultSettingsSites(7), siteTechHash,allTechList);
        	updateSiteTechList(SiteUtil.getInstance().getCustomDefaultSettingsSites(7), siteTechHash,allTechList);
        	
    		Enumeration e = siteTechHash.keys();
    		while(e.hasMoreElements()){
    			Object id = e.nextElement();
    			List techList = (ArrayList)siteTechHash.get(id);
    			siteTechJSON.put(id.toString(), techList);
    			
    		}
    		// Written last, so a referred site's [-1] replaces any technician list built above for
    		// it.
    		for(int i=0;i<referedSites.size();i++){
				ArrayList techList = new ArrayList();
    			techList.add(new Long("-1"));
    			siteTechJSON.put(referedSites.get(i).toString(), techList);
			}
    		
    		logger.log(Level.FINE,"4--->getSiteTechModel {0}",System.currentTimeMillis());
    		CacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableList);
    		}
    	}
    	}
        return siteTechJSON;
    }

    /**
     * Fills siteTechList in place, mapping site ID to a list of user IDs and skipping users not in
     * activeTechList. sites must not be null.
     */
    private void updateSiteTechList(ArrayList sites, Hashtable siteTechList,ArrayList activeTechList) throws Exception{
    	SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		Join j = new Join("SiteDefinition", "UserSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
		siteSQL.addJoin(j);
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
		
		Criteria crit = new Criteria(
                Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE,
                0);
		crit = crit.and(new Criteria(
                Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(),
                8));
		siteSQL.setCriteria(crit);
		Connection conn= null;
    	DataSet userSitesSet = null;
    	try {
    		conn = DBUtilities.getInstance().getConnection("SiteTechModel");		
    		userSitesSet = RelationalAPI.getInstance().executeQuery(siteSQL, conn);
    		while (userSitesSet.next()){
    			Long sKey = (Long)userSitesSet.getValue("SITEID");
    			Long sValue = (Long)userSitesSet.getValue("USERID");
    			// Only active technicians are listed
    			if(!activeTechList.contains(sValue)){
    				continue;
    			}
    			if(siteTechList.get(sKey) != null){
    				ArrayList temp = (ArrayList)siteTechList.get(sKey);
    				temp.add(sValue);
    			}
    			else{
    				ArrayList temp = new ArrayList();
    				temp.add(sValue);
    				siteTechList.put(sKey, temp);
    			}
    		
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}finally{
    		// The data set is closed before the connection it was read from.
    		if(userSitesSet != null){
    			userSitesSet.close();
    		}
    		if(conn != null){
    			conn.close();
    		}
    	}
    }
    
    public JSONObject getTechID_NameModel() throws Exception{
    	Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
        JSONObject techid_NameJson = new JSONObject();
        
        Enumeration e = hash.keys();
    	while(e.hasMoreElements()){	
			Object id = e.nextElement();
			Object name = hash.get(id);
			ArrayList techArray = new ArrayList();
			// Pairs here are [{}, name], the reverse of the [name, {}] group pairs in
			// getSiteGroupModel.
			techArray.add(new JSONObject());
			techArray.add(name);
			techid_NameJson.put(id.toString(), techArray);
		}
		return techid_NameJson;
    }
    
	public HashMap getColumnDetailsForFilter(Integer moduleId, Locale locale)throws Exception
	{
		// LinkedHashMap keeps the row order of the cached DataObject.
		HashMap hash = new LinkedHashMap();
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache( moduleId, tableName , true );
		if(dObj == null){
			// On a cache miss the report column details are first brought in line with
			// ColumnAliases in the database. Only then are they loaded and cached for this module.
			updateAdditionalFields();
			dObj = getAvailableColumnForFilter(moduleId,null, locale);
			CacheManager.getCacheRepository().addToCache(moduleId, (Object)dObj, tableName);
		}

		if(dObj.containsTable("ReportColumnDetails"))
		{
			Iterator it = dObj.getRows("ReportColumnDetails");
			Row userRow = null;
			String col_id = null;
			String disp_name=null;
			SDResourceBundle bnd = new SDResourceBundle(locale);
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				col_id = userRow.get("COLUMN_ID").toString();
				disp_name = userRow.get("DISPLAY_NAME").toString();
				// Keep the raw name when no localized text exists
				try{
					disp_name = bnd.getString(disp_name);
				}
				catch(Exception e){

				}
				
				hash.put(col_id,disp_name);
			}
		}

		return hash;
	}
	
	/**
	 * Adds or updates a detail row for each alias, then deletes details whose column no longer has
	 * an alias.
	 */
	private void updateAdditionalFields() throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","*"));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			Row userRow = null;
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				// The fourth argument is ADMINLABEL, which addORUpdate takes as dType and searches
				// for type words. ALIASNAME becomes the display name.
				addORUpdate((String)userRow.get("TABLENAME"),(String)userRow.get("COLUMNNAME"),(String)userRow.get("ALIASNAME"),(String)userRow.get("ADMINLABEL"),(String)userRow.get("FIELD_TYPE"));
			}
		}
		updateRemovedAdditionalFields();
	}
	
	private void updateRemovedAdditionalFields() throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","TABLENAME"));
		sql.addSelectColumn(new Column("ColumnAliases","COLUMNNAME"));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		ArrayList tables = new ArrayList();
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			Row userRow = null;
			String tableName = null;
			while(it.hasNext())
			{
				userRow = (Row)it.next();
				tableName = userRow.get("TABLENAME").toString();
				if(!tables.contains(tableName))
				{
					tables.add(tableName);
				}
			}
		}
		int size = tables.size();
		if(size >0)
		{
			String tableName = null;
			// Only tables that still have at least one alias are revisited, so details of a table
			// whose last alias is gone are not removed here.
			for(int i=0;i<size;i++)
			{
				tableName = (String)tables.get(i);
				sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
				sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_ID"));
				sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
				
				String[] bs1 = { "SUBMODULE_ID" };
				Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, bs1, 2);
				sql.addJoin(join1);
				
				Criteria cri = new Criteria(new Column("ReportSubModules","TABLE_NAME"),tableName,0);
				sql.setCriteria(cri);
				dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("ReportColumnDetails"))
				{
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;
					while(it.hasNext())
					{
						userRow = (Row)it.next();
						// Every detail row of a submodule on an aliased table is deleted unless
						// ColumnAliases lists that table and column. This includes columns that
						// never had an alias.
						if(isColumnRemoved(tableName,(String)userRow.get("COLUMN_NAME")))
						{
							ResourcesUtil.getInstance().getPersistenceRemote().delete(userRow);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * True when ColumnAliases has no row for this table and column.
	 */
	private boolean isColumnRemoved(String tableName,String columnName)throws Exception
	{
		Criteria cri = new Criteria(new Column("ColumnAliases","TABLENAME"),tableName,0);
		cri = cri.and(new Column("ColumnAliases","COLUMNNAME"),columnName,0);
		
		DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases",cri);
		
		if(dObj.size("ColumnAliases") >0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void addORUpdate(String tableName,String columnName,String displayName,String dType,String fieldType) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(new Table("ReportSubModules"));
		sql.addSelectColumn(new Column("ReportSubModules","SUBMODULE_ID"));
		sql.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
		
		Criteria cri = new Criteria(new Column("ReportSubModules","TABLE_NAME"),tableName,0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules"))
		{
			Iterator it = dObject.getRows("ReportSubModules");
			Row row = null;
			DataObject dObj = null;
			// One row is updated or inserted per submodule mapped to this table, so a table shared
			// by several submodules gets a detail row in each.
			while(it.hasNext())
			{
				row = (Row)it.next();
				Criteria criteria = new Criteria(new Column("ReportColumnDetails","SUBMODULE_ID"),row.get("SUBMODULE_ID"),0);
				criteria = criteria.and(new Column("ReportColumnDetails","COLUMN_NAME"),columnName,0);
				dObj = DataAccessUtil.getInstance().get("ReportColumnDetails",criteria);
				if(dObj.containsTable("ReportColumnDetails") && dObj.size("ReportColumnDetails") > 0)
				{
					Row row1 = dObj.getFirstRow("ReportColumnDetails");
					row1.set("DISPLAY_NAME",displayName);
					// Matching is by substring, so any label containing "Text Field" counts. On
					// update only text fields get DATA_TYPE and PICKSTATUS rewritten; other types
					// keep their stored values.
					if(dType.indexOf("Text Field")>=0){
						row1.set("DATA_TYPE", new Long(4L));
						if(fieldType.indexOf("Pick List") >=0)
							row1.set("PICKSTATUS", Boolean.TRUE);
						else
							row1.set("PICKSTATUS", Boolean.FALSE);
						
					}
					dObj.updateRow(row1);
					ResourcesUtil.getInstance().update(dObj);
				}
				else
				{
					// Cost fields are only ever updated, never inserted.
					if(dType.indexOf("Cost Field")<0){
						DataObject DO = DataAccessUtil.getInstance().constructDataObject();
						Row row1 = new Row("ReportColumnDetails");
						row1.set("SUBMODULE_ID", row.get("SUBMODULE_ID"));
						row1.set("COLUMN_NAME",columnName);
						row1.set("DISPLAY_NAME",displayName);
						row1.set("DISPLAY_STATUS",new Boolean(true));
						row1.set("MAP2SUBMODULE",new Long(-1L));
						// A label matching none of these leaves DATA_TYPE unset. Numeric and
						// Decimal get the same value, and PICKSTATUS is set only when true.
						if(dType.indexOf("Text Field")>=0){
							row1.set("DATA_TYPE",new Long(4L));
							if(fieldType.indexOf("Pick List") >=0)
								row1.set("PICKSTATUS", new Boolean(true));
						}
						else if(dType.indexOf("Numeric Field") >=0)
						{
							row1.set("DATA_TYPE", new Long(3L));
						}
						else if(dType.indexOf("Date") >=0)
						{
							row1.set("DATA_TYPE", new Long(6L));
						}
						else if(dType.indexOf("Decimal") >=0)
						{
							row1.set("DATA_TYPE", new Long(3L));
						}

						DO.addRow(row1);

						ResourcesUtil.getInstance().add(DO);
					}
				}
			}
		}
	}
	
	/**
	 * Returns "FIXED_LENGTH,ONLY_NUMERIC" for the matching alias, for example "10,true". An empty
	 * buffer means no row matched, and a null column appends as "null".
	 */
	public StringBuffer getNumericAdditionalFieldLength(String columnName, String aliasName)throws Exception
	{
		StringBuffer fixedLength = new StringBuffer();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		sql.addSelectColumn(new Column("ColumnAliases","COLUMNALIASESID"));
		sql.addSelectColumn(new Column("ColumnAliases","FIXED_LENGTH"));
		sql.addSelectColumn(new Column("ColumnAliases","ONLY_NUMERIC"));
		
		Column column1 = new Column("ColumnAliases","COLUMNNAME");
		Criteria cri = new Criteria(column1,columnName,0);
		Column column2 = new Column("ColumnAliases","ALIASNAME");
		cri = cri.and(column2,aliasName,0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ColumnAliases"))
		{
			Iterator it = dObject.getRows("ColumnAliases");
			while(it.hasNext())
			{
				// Rows are joined with no separator, so two matches give "10,true5,false".
				Row userRow = (Row)it.next();
				fixedLength.append(userRow.get("FIXED_LENGTH"));
				fixedLength.append(",");
				fixedLength.append(userRow.get("ONLY_NUMERIC"));
			}
		}

		return fixedLength;
	}
	
	
    
public static DataObject getAvailableColumnForFilter(Integer mid, String [] filters, Locale locale) throws Exception {

	    Criteria cri = null;
	    
	    SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportSubModules"));
		String [] sourceColumns1 = new String []{"SUBMODULE_ID"};
		String [] targetColumns1 = new String[]{"SUBMODULE_ID"};
	    Join join1 = new Join("ReportSubModules","ReportColumnDetails",sourceColumns1,targetColumns1,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("ReportColumnDetails","*"));
		sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
		
		Column moduleIdColumn = new Column("ReportSubModules","MODULE_ID");
		cri =  new Criteria(moduleIdColumn, mid,0);
		
		Column oneToManyColumn = new Column("ReportSubModules","ONE2MANYRELATION");
		cri = cri.and(oneToManyColumn,new Boolean(false),0);
		
		if(filters != null){
			String [] sourceColumns2 = new String []{"DATA_TYPE"};
			String [] targetColumns2 = new String[]{"TYPE_ID"};
			Join join2 = new Join("ReportColumnDetails","RDTDefinition",sourceColumns2,targetColumns2,2);
			sql.addJoin(join2);
			
			Column typeNameColumn = new Column("RDTDefinition","TYPE_NAME");
			cri = cri.and(typeNameColumn,filters,8);
			sql.addSelectColumn(new Column("RDTDefinition","*"));
		}
		Column displayStatusColumn = new Column("ReportColumnDetails","DISPLAY_STATUS");
		cri = cri.and(displayStatusColumn, new Boolean(true),0);
		
		Column map2SubmoduleColumn = new Column("ReportColumnDetails","MAP2SUBMODULE");
		cri = cri.and(map2SubmoduleColumn, "-1",0);
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			Criteria excludeCriteria = new Criteria(new Column("ReportSubModules","TABLE_NAME"),"SystemInfo",3,false);
			excludeCriteria=excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"ServiceDefinition",3,false));
			if(cri == null){
				cri = excludeCriteria;
			}
			else{
				cri=cri.and(excludeCriteria);
			}
		}
		if(!"Enterprise".equals(ServiceDeskUtil.getInstance().getLicenseType())){
			Criteria excludeCriteria = new Criteria(new Column("ReportSubModules","TABLE_NAME"),"ImpactDefinition",3,false);
			excludeCriteria =excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"UrgencyDefinition",3,false));
			excludeCriteria=excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"RequestTypeDefinition",3,false));			
			if(cri == null){
				cri = excludeCriteria;
			}
			else{
				cri=cri.and(excludeCriteria);
			}
		}
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		return dObject;
	}

public static HashMap getCriteriasForFilter(String columnid) throws Exception{
		
		String dt = getColumnType(columnid);
		if("java.lang.String".equals(dt) || "javax.lang.Text".equals(dt)) {
			dt = "String";
		} else if("java.lang.Boolean".equals(dt)) {
			dt = "Boolean";
		}else if("java.util.Date".equals(dt)){
			dt = "Date";
		}else 
			dt = "Number";
		
			HashMap hash=new LinkedHashMap();
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportCriteria"));
			String [] sourceColumns = new String []{"CRITERIA_TYPEID"};
			String [] targetColumns = new String[]{"CRITERIA_TYPEID"};
			Join join1 = new Join("ReportCriteria", "ReportCriteriaType", sourceColumns,targetColumns,2);
			sql.addJoin(join1);
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_ID"));
			
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_TYPEID"));
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_NAME"));
			Column criteriaTypeColumn = new Column("ReportCriteriaType", "CRITERIA_TYPE");
			Criteria cri = new Criteria(criteriaTypeColumn, dt,2);
			sql.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("ReportCriteria")){
				Iterator it = dObject.getRows("ReportCriteria");
				while(it.hasNext()){
					Row userRow = (Row)it.next();
					hash.put(userRow.get("CRITERIA_ID"),userRow.get("CRITERIA_NAME"));
					}
				
			}

		return hash;
	}
	
	public static String getColumnType(String columnid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		String [] sourceColumns = new String []{"DATA_TYPE"};
		String [] targetColumns = new String[]{"TYPE_ID"};
		Join join1 = new Join("ReportColumnDetails", "RDTDefinition", sourceColumns,targetColumns,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("RDTDefinition","TYPE_ID"));
		sql.addSelectColumn(new Column("RDTDefinition","TYPE_NAME"));
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, columnid,0);	
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("RDTDefinition")){
			Row row = dObject.getFirstRow("RDTDefinition");
			dt = row.get("TYPE_NAME").toString();
			return dt;
		}else{
			throw new Exception("Column type not found!!!");
		}
		
	}
	
public static Vector getColumnData(String colid) throws Exception{
		
		Vector col_data = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		String [] sourceColumns1 = new String []{"SUBMODULE_ID"};
		String [] targetColumns1 = new String[]{"SUBMODULE_ID"};
		Join join1 = new Join("ReportColumnDetails","ReportSubModules",sourceColumns1,targetColumns1,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
		sql.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
		sql.addSelectColumn(new Column("ReportSubModules","SUBMODULE_ID"));
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, colid,0);		
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String table = null;
		String column_name = null;
        if(dObject.containsTable("ReportSubModules")){	
			Iterator it = dObject.getRows("ReportSubModules");
			Row userRow = null;
	        if(it.hasNext()){
	        	userRow = (Row)it.next();
	        	table = userRow.get("TABLE_NAME").toString();
	        	
	        }
        }
        if(dObject.containsTable("ReportColumnDetails")){	
			Iterator it = dObject.getRows("ReportColumnDetails");
			Row userRow = null;
	        if(it.hasNext()){
	        	userRow = (Row)it.next();
	        	column_name = userRow.get("COLUMN_NAME").toString();
	        	
	        }
        }

        

		if(table!=null && column_name !=null) {
			Connection conn = null;
			 Statement stmt = null;			
			 try{
				 if("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)){
						sql = new SelectQueryImpl(new Table("SDUser"));				
						Column col=new Column("SDUser","STATUS");
						cri=new Criteria(col,"ACTIVE",0);				
						sql.setCriteria(cri);
						
						String [] sourceColumns2 = new String []{"USERID"};
						String [] targetColumns2 = new String[]{"USER_ID"};
						Join join2 = new Join("SDUser","AaaUser",sourceColumns2,targetColumns2,2);
						sql.addJoin(join2);
						sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
						sql.addSelectColumn(new Column("AaaUser","FIRST_NAME",column_name).distinct());
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }else if("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)){
						sql = new SelectQueryImpl(new Table("SDUser"));				
						Column col=new Column("SDUser","STATUS");
						cri=new Criteria(col,"ACTIVE",0);				
						sql.setCriteria(cri);
						
						String [] sourceColumns2 = new String []{"USERID"};
						String [] targetColumns2 = new String[]{"TECHNICIANID"};
						Join join2 = new Join("SDUser","HelpDeskCrew",sourceColumns2,targetColumns2,2);
						sql.addJoin(join2);
						String [] sourceColumns3 = new String []{"TECHNICIANID"};
						String [] targetColumns3 = new String[]{"USER_ID"};
						Join join3 = new Join("HelpDeskCrew","AaaUser",sourceColumns3,targetColumns3,2);
						sql.addJoin(join3);
						sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
						sql.addSelectColumn(new Column("AaaUser","FIRST_NAME",column_name).distinct());
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }else{					
					    sql = new SelectQueryImpl(new Table(table));
						sql.addSelectColumn(new Column(table,column_name,column_name).distinct());
						sql.addSortColumn(new SortColumn(table,column_name,true));
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }
				
			 }catch(Exception e){
				 e.printStackTrace();
			 }finally{
				 stmt.close();
					DBUtilities.getInstance().closeConnection(conn);
			 }		
		}
		return col_data;
	}
public static String getPickStatus(String columnid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		sql.addSelectColumn(new Column("ReportColumnDetails","*"));		
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, columnid,0);	
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("ReportColumnDetails")){
			Row row = dObject.getFirstRow("ReportColumnDetails");
			dt = row.get("PICKSTATUS").toString();
			return dt;
		}else{
			throw new Exception("Column type not found!!!");
		}
		
	}

  public boolean checkUserAccessPersmission(Long woID,DataObject personalityDO) throws Exception{
	  
	  	return checkUserAccessPersmission(woID,personalityDO,null);
	  	
  }
  public boolean checkUserAccessPersmission(Long woID,DataObject personalityDO,String mode) throws Exception{
	  
	  logger.log(Level.FINE,"in checkUserAccessRestrictions for woID "+woID);
		Long u_id=HdServiceDeskUtil.getInstance().getUserId();
		Long user_id_in_db =null;
		Long onBehalfOf_UserId=null;
		Long editorId = null;
		Long userDeptID = null;
		Long woDeptID = null;
		Long userSiteID = null;
		Long woSiteID = null;
		Criteria userIsManager = null;
		DataObject chkManager = null;
		Integer mRole = null;
		
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long)wosRow.get("EDITORID");
		}
		else {
		 editorId  = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		
		if (woID != null && editorId != null && editorId.equals(u_id)){
			// Techncian who is the editor is always alowed to get access to the wo in his task list.
			
			return true;
			} 
			
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
				Row woRow = null;
				if("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())) {
							woRow = personalityDO.getFirstRow("WorkOrder");
							user_id_in_db = (Long)woRow.get("REQUESTERID");
							onBehalfOf_UserId = (Long)woRow.get("OBOID");
							if (!(u_id.equals(user_id_in_db))){
								if(onBehalfOf_UserId != null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)){
									if (u_id.equals(onBehalfOf_UserId)) {
										return true;
									}
								}
								userIsManager=new Criteria(Column.getColumn("UserManager","USERID"),u_id,0);
						
								chkManager=DataAccessUtil.getInstance().get("UserManager",userIsManager);
								if(chkManager.containsTable("UserManager")){
									mRole=(Integer)chkManager.getValue("UserManager", "MANAGERROLE", (Criteria)null);
									logger.log(Level.FINE,"USERMANAGER role is "+mRole);
									if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){
										userDeptID=HdServiceDeskUtil.getInstance().getUserDeptID(u_id);
							woDeptID=(Long)woRow.get("DEPTID");
										logger.log(Level.FINE,"In checkUserAccessPersmission and userDeptID is "+userDeptID+" woDeptID is "+woDeptID);
										if(userDeptID == null && woDeptID == null) {
									     return true;
										}
										else if ((userDeptID == null && woDeptID != null) ||((userDeptID != null && woDeptID == null))) {
									
									return false;
										}
										else if(!(userDeptID.equals(woDeptID))){
											
											Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
											Long editor = (Long)wosRow.get("EDITORID");
											
											if(editor != null){
												if(u_id.equals(editor)){
													return true;
												}
											}
											logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the request does not belong to his Deprtment "+userDeptID+", it belongs to Deprtment "+woDeptID+".  Entry rejected.");
								return false;
								}
										else {
										return true;
								}
									}
									else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
							userSiteID=HdServiceDeskUtil.getInstance().getRequesterSite(u_id);
							woSiteID=(Long)woRow.get("SITEID");
										if(userSiteID.equals(new Long(-1L)) && woSiteID == null) {
								return true;
									    }
										else if(!(userSiteID.equals(woSiteID))){
							// User does not belong to the site where the workrequest was raised
							// so no access allowed.
							logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the request does not belong to his site "+userSiteID+", it belongs to site "+woSiteID+".  Entry rejected.");
								return false;
								}
								else {
								return true;
						}
									} else {
									logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the MANAGERROLE "+mRole+" is not valid.  Entry rejected.");
								return false;
								}
									
								} else {
								logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the user has not raised the request and does not have any Managerial roles.  Entry rejected.");
								return false;
									}
						
							}
							else{
								return true;
							}	
					}
				else{
						if(mode!= null && (mode.equals("viewWOResolution") || mode.equals("viewWOHistory") || mode.equals("viewWOApproval"))){
							return true;
						}
					Row wosRow = personalityDO.getRow("WorkOrderStates");
					Long ownerID = (Long)wosRow.get("OWNERID");
					
					if(u_id.equals(ownerID)){
						return true;
					}				
					Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
					logger.log(Level.FINE,"roleCriteria is "+roleCriteria);
					DataObject newWODO = null;
					try {
					    	woRow = personalityDO.getRow("WorkOrder", roleCriteria);
				}
					catch(Exception invalidTableExp) {
						ArrayList escapeList = new ArrayList();
						escapeList.add("RequestResolution");
						escapeList.add("RequestResolver");
						escapeList.add("WorkOrder_Fields");
						newWODO = getWorkOrderPersonality(woID,escapeList, roleCriteria);
						woRow = newWODO.getRow("WorkOrder");
					}
						
						if(woRow == null){
							logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician with id : "+u_id+" tried to view request "+woID+", but the request is not in the scope of his/her roles.  Entry rejected.");
							return false;
						}else{
							return true;
		}
				}
	    }
		else{
			return false;
		}
  }
public String getSLAName(Long slaID) throws Exception{
    
	String slaName = null;
	DataObject slaDO = getSLADO(null);
	Criteria slaCrit=new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaID,0);
	Row slaRow=slaDO.getRow("SLADefinition",slaCrit);
	if(slaRow!=null){
	slaName=(String)slaRow.get("SLANAME");
		}else{

	SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
	sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));		
	sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));		
	sql.setCriteria(slaCrit);
	slaDO=DataAccessUtil.getInstance().get(sql);
	slaName=(String)slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
    logger.log(Level.FINE ,"getSLAName  >> "+slaID+":"+ slaName);
	return slaName;

}
public boolean checkSGTCompliance(DataObject woDO) throws Exception{

	boolean isCompatible = false;
	Long siteID=(Long)woDO.getValue("WorkOrder", "SITEID", (Criteria)null);
	Long groupID=(Long)woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria)null);
	Long techID=(Long)woDO.getValue("WorkOrderStates", "OWNERID", (Criteria)null);
	Long woID=(Long)woDO.getValue("WorkOrder", "WORKORDERID", (Criteria)null);
	
	int s=4;
	int g=groupID!=null?2:0;
	int t=techID!=null?1:0;

	int result = s|g|t;

    logger.log(Level.FINE ,"checkSGTCompliance DO test case is "+result);
	switch(result){
	
			                  case 5:                                                //siteid, technicianid
                                                              isCompatible = checkSiteTechMap(woDO);
							      break;

			                  case 6: 						//siteid, groupid
							      isCompatible = checkSiteGroupMap(woDO);
							      break;
							      
								    
			                  case 7:			        //siteid, group id, technicianid
				                                                      isCompatible = checkSiteGroupTechMap(woDO);
										      break;
	}
	return isCompatible;
}
public Long getCategoryIDForCategoryName(String categoryName) {
	Long categoryID = -1L;
	SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));
	sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
	sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), categoryName, 0));
	try {
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("CategoryDefinition");
		while (iter.hasNext()) {
			Row row = (Row)iter.next();
			categoryID = (Long)row.get("CATEGORYID");
		}
	}
	catch (Exception e) {
		System.err.println("Error when getting category ID for category name " + e);
			e.printStackTrace();
	}
	return categoryID;
}

public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
	return getSubcategoryIDForSubCategoryName(subcategoryName, null);
}

    public Long getSubcategoryIDForSubCategoryName(String subcategoryName,Long categoryID)
    {
        // Returns -1 when nothing matches or the query fails. If several rows match, the last one
        // read wins.
        Long subcategoryID = -1L; // will contain the result or -1
        Row row = null;
        Iterator iter = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
        Criteria crit = new Criteria(Column.getColumn("SubCategoryDefinition","NAME"), subcategoryName, 0);
        sql.setCriteria(crit);
        // A null or -1 category means the name alone is matched.
        if(categoryID != null && categoryID.longValue() != -1)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"), categoryID, 0)));
        }
        try
          {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            iter=dataObject.getRows("SubCategoryDefinition");
            while(iter.hasNext())
            {
                  row = (Row)iter.next();
              subcategoryID = (Long)row.get("SUBCATEGORYID");
            }
         }
          catch(Exception e) {
                 System.err.println("Error when getting subcategory ID for subcategory name "+e);
                 e.printStackTrace();
         }
        return subcategoryID;
  }
  
  public Long getItemIDForItemName(String itemName,Long subCategoryID)
    {
        // Returns -1 when nothing matches or the query fails. If several rows match, the last one
        // read wins.
        Long itemID = -1L; // will contain the result or -1
        Row row = null;
        Iterator iter = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
       sql.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
       Criteria crit = new Criteria(Column.getColumn("ItemDefinition","NAME"), itemName, 0);
        sql.setCriteria(crit);
        // A null or -1 subcategory means the name alone is matched.
        if(subCategoryID != null && subCategoryID.longValue() != -1)
        {
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition","SUBCATEGORYID"), subCategoryID, 0)));
        }
        
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
           iter=dataObject.getRows("ItemDefinition");
            while(iter.hasNext())
            {
                  row = (Row)iter.next();
                itemID = (Long)row.get("ITEMID");
            }
        }
         catch(Exception e) {
            logger.log(Level.SEVERE,"Error when getting subcategory ID for subcategory name "+e);
                e.printStackTrace();
        }
        return itemID;
   }
  
   public CVTableModelImpl getCSITree() throws Exception
{   
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("CategoryDefinition"));
    sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
    // Only categories not marked deleted are listed; the joined subcategory and item names come
    // along with them.
    sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","ISDELETED"), Boolean.FALSE ,0));

    Join join = new Join("CategoryDefinition","SubCategoryDefinition",
                                                new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},1);
    Join join1 = new Join("SubCategoryDefinition","ItemDefinition",
                                                new String[]{"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},1);
    sql.addJoin(join);
    sql.addJoin(join1);
    sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
    sql.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));

    Range ran=new Range(1,0);
    sql.setRange(ran);
    CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);
    return model;
}
 
public CVTableModelImpl getGroupTechTree() throws Exception
{   
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("QueueDefinition"));
    sql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));

    Join join = new Join("QueueDefinition","Queue_Technician",
                                                new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
    Join join1 = new Join("Queue_Technician","AaaUser",
                                                new String[]{"TECHNICIANID"},new String[]{"USER_ID"},1);
    sql.addJoin(join);
    sql.addJoin(join1);
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

    Range ran=new Range(1,0);
    sql.setRange(ran);
    CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sql);
    return model;
}

//This function returns the unpickedDueTime of the Workorder
public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId) throws Exception {
    logger.log(Level.FINE,"in getUnpickNotificationTime for group ");

    long createdTime = longCreatedTime.longValue();

    long unpickedDueTime = 0l; // This will contain the final unpicked due time
    long unpickByDelta = 0l;

    Long unpickByDays = new Long(0);
    Long unpickByHours = new Long(0);
    Long unpickByMinutes = new Long(0);

    HashMap operHours = new HashMap();
    operHours = OperHoursDefAction.getOperData(siteId);

    TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

    if(operHours.get("STARTTIME") != null) {
        String operStartTime = (String) operHours.get("STARTTIME");
        String operStart[];
        operStart = operStartTime.split(":");
        // Only the hour and minute parts are used; seconds are dropped. These values go into
        // static fields shared by every caller, and the later steps of this call read them from
        // there.
        startTimeHrs = new Long(operStart[0]);
        startTimeMins = new Long(operStart[1]);

        String operEndTime = (String) operHours.get("ENDTIME");
        String operEnd[];
        operEnd = operEndTime.split(":");
        endTimeHrs = new Long(operEnd[0]);
        endTimeMins = new Long(operEnd[1]);

        operStartTime = (String) operHours.get("STARTTIME");
        operEndTime = (String) operHours.get("ENDTIME");

        // 24x7 is assumed only for these exact strings. Any other pair, even one covering the
        // whole day, uses the working-window arithmetic.
        if(operStartTime.equals("00:00:00") && operEndTime.equals("23:59:00")) {
            is24X7 = true;
        } else {
            is24X7 = false;
        }
    }
    else {
        //the hours are not defined. So the default hours should be considered as 24X7
        is24X7 = true;
    }

   // With no escalation row the method returns 0 and no calendar work is done.
   if(!escalateDO.isEmpty()) {

     Row queueRow = escalateDO.getFirstRow("QueueEscalation");
      unpickByDays = (Long) queueRow.get("ESCAFTERDAYS");
      unpickByHours = (Long) queueRow.get("ESCAFTERHOURS");
      unpickByMinutes = (Long) queueRow.get("ESCAFTERMINUTES");

    logger.log(Level.FINE," ******************************************************** ");
    logger.log(Level.FINE," unpickByDays " + unpickByDays + " **** " + unpickByDays.intValue()*24*60*60 );
    logger.log(Level.FINE," unpickByHours " + unpickByHours + " **** " + unpickByHours.intValue()*60*60 );
    logger.log(Level.FINE," unpickByMinutes " + unpickByMinutes + " **** " + unpickByMinutes.intValue()*60 );

      if(is24X7) {
          // The products are computed in int before widening to long, so they stay within int
          // range only up to about 24855 days.
          unpickByDelta = unpickByDays.intValue()*24*60*60 + unpickByHours.intValue()*60*60 + unpickByMinutes.intValue()*60;
          unpickByDelta = unpickByDelta * 1000;
          logger.log(Level.FINE," ####################################################### \n 24X7 24X7 24X7 \n ####################################################### ");
      }
      else {
          int operTime = ((60 * endTimeHrs.intValue()) + endTimeMins.intValue()) - ((60 * startTimeHrs.intValue()) + startTimeMins.intValue());
          int operHrs = operTime / 60;
          int operMins = operTime % 60;
          // In limited hours a "day" of delay is one working day, not 24 hours. Example: 09:00 to
          // 17:30 gives operTime 510 minutes, so 2 days add 2*510*60 = 61200 seconds. Hours and
          // minutes still count as clock time.
          unpickByDelta = unpickByDays.intValue()*operTime*60 + unpickByHours.intValue()*60*60 + unpickByMinutes.intValue()*60;
          unpickByDelta = unpickByDelta * 1000;
          logger.log(Level.FINE," operTime ------> " + operTime + " operHrs " + operHrs + " operMins " + operMins + " unpickByDelta " + unpickByDelta );
      } // else ends
          Calendar cl=null;
        // With no site time zone, the calendar uses the JVM default zone. The date strings below
        // are then parsed with that same null zone.
        if(timeZone!=null)
        {
            cl=Calendar.getInstance(timeZone,Locale.US);
        }
        else
        {
            cl=Calendar.getInstance(Locale.US);
        }
        cl.setTimeInMillis(createdTime);
        int year = cl.get(cl.YEAR);
        // MONTH is 0-based. It is shifted here so the date strings below match the yyyy-MM-dd
        // pattern.
        int month = cl.get(cl.MONTH);     // 0 - 11, 0 is JANUARY
        month+=1;                   // Make JANUARY as one, and DECEMBER as 12
        int day = cl.get(cl.DAY_OF_MONTH); //Get the date in this month 1-31
        boolean isWorkingDay = checkForWorkingDay(year, month, day, siteId);
        boolean createdDayHoliday = false;

        if(!isWorkingDay) {
            createdDayHoliday = true;
        }
        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                    "\n isWorkingDay " + isWorkingDay +
                    "\n createdDayHoliday " + createdDayHoliday +
                    "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
        while(!isWorkingDay) {
            day++;
            isWorkingDay = checkForWorkingDay(year, month, day, siteId);
        }

        String dayStart = year + "-" +
                                 checkForSize(new Integer(month).toString()) + "-" +
                                 checkForSize(new Integer(day).toString())+ " " + 
                                 checkForSize(startTimeHrs.toString()) + ":" +
                                 checkForSize(startTimeMins.toString()) + ":00";

        String dayEnd = null;

        if(is24X7) {
            dayEnd = year + "-" +
                     checkForSize(new Integer(month).toString()) + "-" +
                     checkForSize(new Integer(day).toString())+ " " +
                     checkForSize("23") + ":" +
                     checkForSize("59") + ":59";
        }
        else {
            dayEnd = year + "-" +
                     checkForSize(new Integer(month).toString()) + "-" +
                     checkForSize(new Integer(day).toString())+ " " +
                     checkForSize(endTimeHrs.toString()) + ":" +
                     checkForSize(endTimeMins.toString()) + ":00";
        }

        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                    "\n isWorkingDay " + isWorkingDay +
                    "\n dayStart " + dayStart +
                    "\n dayEnd " + dayEnd +
                    "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");

        long resolutionTime = 0l;
        long deltaTime = 0l;
        long dayStartTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss", timeZone);
        long dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss", timeZone);

       // Holiday creation and creation before opening both count from the working day's start.
       // Creation inside the window counts from itself. Anything else counts from closing, and the
       // loop below pushes that into the next working day.
       if(createdDayHoliday) {
           resolutionTime = dayStartTime + unpickByDelta;
       }
       else if(createdTime <  dayStartTime) {
           resolutionTime = dayStartTime + unpickByDelta;
       }
       else if(createdTime > dayStartTime && createdTime < dayClosureTime) {
           resolutionTime = createdTime + unpickByDelta;
       }
       else {
           resolutionTime = dayClosureTime + unpickByDelta;
       }

        // A negative value means the due time falls after this day's closing and must spill into
        // later working days.
        deltaTime = dayClosureTime - resolutionTime;

        logger.log(Level.FINE," $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " +
                "\n dueByDays " + unpickByDays +
                "\n dueByHours " + unpickByHours +
                "\n dueByMinutes " + unpickByMinutes +
                "\n dueByDelta " + unpickByDelta +
                "\n createdTime " + createdTime +
                "\n DayStartTime " + dayStartTime +
                "\n DayClosureTime " + dayClosureTime +
                "\n ResolutionTime " + resolutionTime +
                "\n DeltaTime " + deltaTime +
                "\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ");
        // Each pass carries the time that ran past closing into the next working day. Example with
        // hours 09:00 to 17:00: created 16:00 with a 2 hour delta gives 18:00, so deltaTime is -1
        // hour; the next working day then yields 09:00 + 1 hour = 10:00. The loop repeats while
        // the carried time still exceeds a whole working day.
        while(deltaTime < 0) {
            isWorkingDay = false;
            logger.log(Level.FINE," year " + year + "\n month " + month + "\n day " + day);
            while(!isWorkingDay) {
                day++;
                // The month-end check is only needed from day 28 on, since every month has at
                // least 28 days.
                if(day >= 28) {
                    if(checkDay(day, month, year)) { //If the given day is greater than the total number of days in that month
                        day = 1; // make the day as 1
                        month = month + 1;  // increment the month
                        logger.log(Level.FINE," -------> day " + day + " -------> next month " + month);
                    }
                }
                // Moving past December starts the next year on January 1.
                if(month > 12) {
                    day = 1;
                    month = 1;
                    year = year + 1;
                    logger.log(Level.FINE," -------> month " + month + " -------> next year " + year);
                }
                isWorkingDay = checkForWorkingDay(year, month, day, siteId);
                logger.log(Level.FINE," year " + year + "\n month " + month + "\n day " + day + "\n isWorkingDay " + isWorkingDay);
            }
            dayStart = year + "-" + month + "-" + day + " " + startTimeHrs  + ":" + startTimeMins + ":00";

            if(is24X7) {
                // In 24x7 mode a day ends at 23:59:59, so the whole calendar day counts.
                dayEnd = year + "-" + month + "-" + day + " " + 23  + ":" + 59 + ":59";
            }
            else {
                dayEnd = year + "-" + month + "-" + day + " " + endTimeHrs  + ":" + endTimeMins + ":00";
            }

            dayStartTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss", timeZone);
            dayClosureTime = DateTime.dateInLong(dayEnd,"yyyy-MM-dd HH:mm:ss", timeZone);
            // deltaTime is negative here, so subtracting it adds the overflow to the new day's
            // start.
            resolutionTime = dayStartTime + -(deltaTime);
            deltaTime = dayClosureTime - resolutionTime;
            logger.log(Level.FINE," DayStartTime " + dayStartTime + "\n DayClosureTime " + dayClosureTime + "\n ResolutionTime " + resolutionTime + "\n DeltaTime " + deltaTime );
        }
        unpickedDueTime = resolutionTime;
        logger.log(Level.FINE," from if part \n unpickedDueTime " + unpickedDueTime + "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " +
                "\n createdTime " + new Date(createdTime) +
                "\n unpickedDueTime " + new Date(unpickedDueTime) +
                "\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ");
    }
      logger.log(Level.INFO, " unpickedDueTime********************************************************" + unpickedDueTime);
    return unpickedDueTime;
    }

    public boolean checkFGA(HttpServletRequest request, WorkOrderForm form, DataObject woDO)
    {
        String status = form.getStatus();
        Row wosRow = null;
        try
        {
            wosRow = woDO.getFirstRow("WorkOrderStates");
        }
        catch(DataAccessException de)
        {
            logger.log(Level.SEVERE,"checkFGA() --> Exception while getting WorkOrderState from DO "+woDO,de);
            return false;
        }
        Long statusID = (Long)wosRow.get("STATUSID");
        boolean fgaGranted = false;
        // Keeping the current status never grants access; only a change is checked.
        if(!status.equals(statusID.toString()))
        {
            Hashtable statusDef = new Hashtable();
            try
            {
                statusDef = this.statusDefinitionFGA(request);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"checkFGA() --> Exception while getting available States",e);
                return false;
            }

            if(statusDef != null)
            {
                Enumeration en = statusDef.keys();
                while(en.hasMoreElements())
                {
                    Long key = (Long)en.nextElement();
                    // Access is granted only when the requested status id is a key of the table
                    // from statusDefinitionFGA. Any failure to read it returns false.
                    if (status.equals(key.toString()))
                    {
                        fgaGranted = true;
                        break;
                    }
                }
            }

        }
        return fgaGranted;
    }
    
    public String getParentRequest(String workOrderId) {
        logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() for {0}",workOrderId);
        String woID = null;
        try {
            if(workOrderId != null)
            {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded","WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded","THD_WOID"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"), workOrderId, 0));
            logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and query is  {0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject woThreadDo = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and do is {0}",woThreadDo);
            // With no thread row, woID stays null and the given id is returned as its own parent.
            if(woThreadDo.containsTable("WorkOrder_Threaded"))
            {//No i18N
               woID = String.valueOf(woThreadDo.getFirstValue("WorkOrder_Threaded","WORKORDERID"));
            }
            }
        } catch(Exception ex) {
           ex.printStackTrace();
        }
         logger.log(Level.FINE," Inside WorkOrderUtil >> getParentRequest() and woID at end is {0}",woID);
        // Also reached on any query failure, and for a null argument, which returns null.
        if(woID == null) {
            return workOrderId;
        }
        return woID;
    }
    
     public String getUserAssociatedSite(Long userID,Object siteID)
     {
        Map userSiteMap = null;
        try {
           userSiteMap = HdServiceDeskUtil.getInstance().getUserSites(userID);
           logger.log(Level.FINE, "In getUserAssociatedSite and userSiteMap is {0},siteID is {1},val is {2}", new Object[]{userSiteMap, siteID, userSiteMap.containsKey(siteID)});
           // "0" is returned both when the user is not tied to the site and when the lookup fails.
           if(!userSiteMap.containsKey(siteID))
               return "0";
           return String.valueOf(siteID);
        } catch( Exception ex) {
            ex.printStackTrace();
            return "0";
        }        
     }

    public boolean canOverRidePriorityMatrix() {
      String canOverRide = "false";
      try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"PriorityMatrix",0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TechOverride",0));
            DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig",crit1);  //No i18N
            if(!globalConfigDO.isEmpty()) {
                     canOverRide = (String)globalConfigDO.getFirstValue("GlobalConfig","PARAMVALUE");  //No i18N
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

      // Boolean.valueOf is true only for "true" in any case. A missing row, a null value or an
      // error all give false.
      return Boolean.valueOf(canOverRide).booleanValue();
    }

    public boolean checkSGTCompliance(WorkOrderForm form) throws Exception
        {  boolean isCompatible = false;
            String siteId = form.getSiteID();
            if(siteId != null && !siteId.equals("")){
            Long siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteId),4);
            // An unresolved site is checked as site "0".
            if(siteID == null){
                siteId = "0";
            }
            }
            logger.log(Level.FINE,"checkSGTCompliance siteId  is "+siteId);
            Long groupId = null;
            String group = form.getGroup();
            if(group != null){
                // A non-numeric group id throws NumberFormatException out of this method.
                groupId = Long.parseLong(group);
            }
            String techId = form.getTechnician();
            int s = 0x00000000; // in case if site is obtained
            int g = 0x00000000; // in case if group is obtained
            int t = 0x00000000; // in case if technician is obtained
            s = 0x00000004;
            if(groupId != null)
                 g = 0x00000002;
            if((techId != null) && (!techId.equals("")))
                    t = 0x00000001;
            int result = s|g|t;
            switch(result){
                 // Bits: 4 = site, 2 = group, 1 = technician. The site bit is always set, so
                 // results run from 4 to 7. With site only (4) no case matches and the method
                 // returns false.
                 case 0x00000007 : // s,g,t
                                        isCompatible = checkSiteGroupTechMap(siteId,String.valueOf(groupId),techId,form);
                                        break;
                case 0x00000005: // s,t
                                        isCompatible = checkSiteTechMap(siteId,techId,form);
                                        break;
                case 0x00000006: // s,g
                                        isCompatible = checkSiteGroupMap(siteId,String.valueOf(groupId),form);
			break;
              }
            return isCompatible;
     }

    public boolean checkSiteTechMap(String siteId,String techId,WorkOrderForm form){
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
        try{

          logger.log(Level.FINE,"Inside checkSiteTechMap and getsite model is{0}",this.getSiteTechModel());
          JSONObject allTechJSON = this.getSiteTechModel();
          if(allTechJSON != null)
          {
          for(Iterator i1=allTechJSON.keys();i1.hasNext();)
            {
              String siteName = (String)i1.next();
              if(siteName.equals(siteId)){
                  isSiteCompatible = true;
                  logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop1 and siteName is{0}",siteName);
                  JSONArray arrSites = (JSONArray)allTechJSON.getJSONArray(siteName);
                  logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop1 and arrSites is{0}",arrSites);

                  for(int i=0 ; i< arrSites.length() ; i++)
                  {
                      Long technicianId = (Long)arrSites.get(i);
                      // A non-numeric techId throws here; the catch below then falls through to
                      // the form-reset path.
                      if(technicianId.equals(new Long(techId)))
                      {
                         isTechCompatible = true;
                         logger.log(Level.FINE,"Inside checkSiteTechMap"+" loop2 and technicianId is{0}",technicianId);
                         // A match returns at once, so the form is left untouched.
                         return true;
                      }
                  }
              }
            }
          }
         }catch(Exception ex)
         {
             ex.printStackTrace();
         }

          // On a mismatch the form is changed as a side effect. An unknown site resets the site to
          // "0" and clears the technician. A known site with an unlisted technician clears only
          // the technician.
          if(isSiteCompatible == false)
          {
              form.setSiteID("0");
              form.setTechnician(null);
          }
          else if(isTechCompatible == false)
          {
              form.setTechnician(null);
          }

          logger.log(Level.FINE,"Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible, isTechCompatible, (isSiteCompatible &&  isTechCompatible)});
          return (isSiteCompatible &&  isTechCompatible);
    }

    /**
     * Method will validate group selected for that site.
	 * @param siteId
	 * @param groupId
	 * @param form
	 */
	private boolean checkSiteGroupMap(String siteId ,String groupId,WorkOrderForm form){
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		try{

		// Any exception here leaves both flags false, so the form's site is reset to "0" and its
		// group cleared below.
		JSONObject allGroupJSON = getSiteGroupModel();
		if(allGroupJSON != null){
		    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites=  (JSONArray)allGroupJSON.getJSONArray(siteName);
				
					logger.log(Level.FINE, "Inside checkSiteGroupMap and arrSites is{0}", arrSites); 
				  	// Element 1 of the site's array holds the groups as keys, the same layout read
				  	// by the DataObject overload.
				  	JSONObject groupJsonObject=(JSONObject) arrSites.getJSONObject(1);
				 	
					for (Iterator i2 = groupJsonObject.keys(); i2.hasNext();) {
						  String group = (String) i2.next();
						  logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group); 
						 if(group.equals(groupId)){
							 logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group); 
							isGroupCompatible=true;
						 }
						 
				     }
				}
			}
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(!isSiteCompatible){
			form.setSiteID("0");
			form.setGroup(null);
		}else if(!isGroupCompatible){
			form.setGroup(null);
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible)}); 
        return(isSiteCompatible&&isGroupCompatible);
    }


    public boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
        JSONObject allGroupJSON = getGroupTechModel();
        if (allGroupJSON != null) {
            for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
                String groupName = (String) i1.next();
                if (groupName.equals(groupId)) {
                    JSONArray arrGroups = (JSONArray) allGroupJSON.getJSONArray(groupName);
                    for (int i = 0; i < arrGroups.length(); i++) {
                        // Elements are cast to Long, and a non-numeric techId makes new Long
                        // throw. Both exceptions propagate to the caller.
                        Long tech = (Long) arrGroups.get(i);
                        if (tech.equals(new Long(techId))) {
                            isGroupCompatible = true;
                            break;
                        }
                    }
                }
            }
        }
        return isGroupCompatible;
    }
	
	private boolean checkSiteGroupTechMap(String siteId ,String groupId,String techId,WorkOrderForm form){
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		boolean isTechCompatible=false;
		// The form resets below are inside this try, so an exception from the checks skips them.
		try{
			if(checkSiteTechMap(siteId,techId,form)){
				isSiteCompatible=true;
				isTechCompatible=true;				
				isGroupCompatible=checkGroupTechMap(groupId,techId);
			}else{
				//check if any group mapped for site
				logger.log(Level.FINE, "Inside checkSiteGroupTechMap else block"); 
				
				// When this fails on the site, it has already set the form's site to "0" and
				// cleared its group, even if isValidSite then passes.
				if(checkSiteGroupMap(siteId,groupId,form)){
					isSiteCompatible=true;
					isGroupCompatible=true;
				}else if(isValidSite(siteId)){
				//check when site does not has any group
					isSiteCompatible=true;
				}
			}
		// The resets cascade. No site clears the group and the technician too. A bad technician
		// with a matching group clears only the technician. A bad group alone clears only the
		// group.
		if(!isSiteCompatible){
			form.setSiteID("0");
			form.setGroup(null);
			form.setTechnician(null);
		}else if(!isTechCompatible && !isGroupCompatible){
			form.setGroup(null);
			form.setTechnician(null);
		}else if(!isTechCompatible && isGroupCompatible){
			form.setTechnician(null);
			}else if(!isGroupCompatible){
			form.setGroup(null);
			}
			
		logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible&&isTechCompatible)}); 
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
        return(isSiteCompatible&&isGroupCompatible&&isTechCompatible);
    }
	private Boolean checkForSiteChange(Long oldSiteId,Long newSiteId) throws Exception{
		Long temp2=null;
		Long temp1=null;
		// A site only counts when getReferedSiteID returns a value for mode 1 or 2; otherwise it
		// is treated as null. The two ids are never compared with each other, so TRUE means at
		// least one of them still counts.
		if(oldSiteId != null){			
			temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,2);
			if(temp1 ==null&&temp2==null)
				oldSiteId=null;
		}
		
		if(newSiteId != null){			
			temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,2);
			if(temp1 ==null&&temp2==null)
				newSiteId=null;
		}
		
		
		if(oldSiteId != null || newSiteId != null){
			return Boolean.TRUE;
		}else
			return Boolean.FALSE;
	}
	/**
	 * Checks for the validity of Site and Associated technician
	 *@param woDO DataObject that contains WorkOrder and associated tables details
	 *@return boolean value representing the site technician map is compatible or not 
	 */
    public boolean checkSiteTechMap(DataObject woDO) {
        // Checks the request's owner against the site-technician model and, on failure, edits woDO
        // in place. No matching site clears SITEID and the owner, and a missing owner match clears
        // only the owner. An empty woDO returns false with no changes.
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
		if(woDO.isEmpty()){
			return false;
		}
        try {
        	logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
                ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
                if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
                    siteId = "0";
                }
		String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
		JSONObject allTechJSON = getSiteTechModel();
        	if(allTechJSON != null){
		    for (Iterator i1 = allTechJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites =  (JSONArray)allTechJSON.getJSONArray(siteName);
				   	for (int i=0; i < arrSites.length(); i++) {
				   		Long technicianId = (Long)arrSites.get(i);
						// A request with no owner gives techId "null", so new Long throws
						// NumberFormatException. The catch leaves isTechCompatible false, and the
						// owner is cleared below even though the site matched.
						if(technicianId.equals(new Long(techId))){
						isTechCompatible=true;					
						// Returning here skips the row cleanup and the log below. woDO is left
						// untouched only on this path.
						return true;
					}
					}
				}
			}
		}
        }catch(Exception ex){
		ex.printStackTrace();
	}
        try{
        	Row woRow = null;
			Row wosRow = null;
			if(woDO.containsTable("WorkOrder")){
				woRow = woDO.getRow("WorkOrder");
			}
			if(woDO.containsTable("WorkOrderStates")){
				wosRow = woDO.getRow("WorkOrderStates");
			}
			if (!isSiteCompatible) {
				if(woRow != null){
					woRow.set("SITEID", null);
				}
				if(wosRow != null){
					wosRow.set("OWNERID", null);
					// In this class an owner is never cleared without also resetting ASSIGNEDTIME
					// to 0.
					wosRow.set("ASSIGNEDTIME", new Long(0));
				}
	    } else if (!isTechCompatible) {
	        if(wosRow != null){
	        	wosRow.set("OWNERID", null);
				wosRow.set("ASSIGNEDTIME", new Long(0));
	        }
		}
        }catch(Exception ex){
			ex.printStackTrace();
		}
        logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isTechCompatible,(isSiteCompatible&&isTechCompatible)}); 
        return (isSiteCompatible&&isTechCompatible);
    }
	
	/**
	 * Checks for the validity of Site and Group
	 * @param woDO DataObject that contains WorkOrder and associated tables details
	 * @return boolean value representing the site group map is compatible or not 
	 */
	private boolean checkSiteGroupMap(DataObject woDO){
		// Checks the request's queue against the site-group model. No matching site clears SITEID
		// and deletes the queue row. A group not listed under the site deletes only the queue row.
		// An empty woDO returns false.
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		if(woDO.isEmpty()){
			return false;
		}
		try{
        String siteId = String.valueOf((Object) woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
        ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
        if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
            siteId = "0";
        }
		String groupId=String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			JSONObject allGroupJSON = getSiteGroupModel();
			if(allGroupJSON != null){
		    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites=  (JSONArray)allGroupJSON.getJSONArray(siteName);
				  	// Each site entry is an array whose element at index 1 is an object keyed by
				  	// group id, and only its keys are compared. The loop has no break, so every
				  	// key is visited.
				  	JSONObject groupJsonObject=(JSONObject) arrSites.getJSONObject(1);
				 	
					for (Iterator i2 = groupJsonObject.keys(); i2.hasNext();) {
						  String group = (String) i2.next();
						  logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group); 
						 if(group.equals(groupId)){
							 logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group); 
							isGroupCompatible=true;
						 }
						
				
				     }
				}
		     }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
        	Row woRow = null;
			Row qrow = null;
			if(woDO.containsTable("WorkOrder")){
				woRow = woDO.getRow("WorkOrder");
			}
			
			if(woDO.containsTable("WorkOrder_Queue")){
				qrow = woDO.getRow("WorkOrder_Queue");
			}
			if (!isSiteCompatible) {
				if(woRow != null){
					woRow.set("SITEID", null);
				}
			if(qrow != null){
    	        		// An invalid group is removed by deleting the WorkOrder_Queue row, not by
    	        		// nulling QUEUEID.
    	        		woDO.deleteRow(qrow);
    		}
	    } else if (!isGroupCompatible) {
	
			  if(qrow != null){
				woDO.deleteRow(qrow);
            }
		}
        }catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible)}); 
        return(isSiteCompatible&&isGroupCompatible);
	}
	
	/**
	 * Checks for the validity of Site, Group, and Associated Technician 
	 *@param woDO DataObject that contains WorkOrder and associated tables details
	 *@return boolean value representing the site, group and technician map is compatible or not 
	 */
	private boolean checkSiteGroupTechMap(DataObject woDO){
		// Combines the site-technician, site-group and group-technician checks. The result is true
		// only when all three pass, including the owner appearing in the group's technician list.
		boolean isSiteCompatible=true;
		boolean isGroupCompatible=false;
		boolean isTechCompatible=false;
		if(woDO.isEmpty()){
			return false;
		}
		try{
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
                        ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
                        // String.valueOf turns a missing SITEID into the text "null", never a null
                        // reference, so the "null" test is the one that catches it. That case and
                        // any site in the getPureReferedSites(7) list both become "0", so
                        // site-less requests are checked against the "0" entry of each model.
                        if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
                            siteId = "0";
                        }
			// Group and owner are read before the nested checks run, because checkSiteTechMap and
			// checkSiteGroupMap may clear OWNERID or delete the queue row in woDO.
			String groupId=String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
		    String techId=String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
		    
		    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId,groupId,techId}); 
			if(checkSiteTechMap(woDO)){
				isTechCompatible=true;				
				
				if(checkSiteGroupMap(woDO)){
					logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel()); 
					JSONObject allGroupJSON = getGroupTechModel();
					
					if(allGroupJSON != null){
					    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
					        String groupName = (String) i1.next();
							if(groupName.equals(groupId)){
								logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId); 
							JSONArray arrGroups =  (JSONArray)allGroupJSON.getJSONArray(groupName);
							   	for (int i=0; i < arrGroups.length(); i++) {
							   		Long tech = (Long)arrGroups.get(i);
							   		logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech); 
								if(tech.equals(new Long(techId))){
									logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId); 
									isGroupCompatible=true;
								}
								
						     }
							}
						
					}
				}	
					
			}
			}else if(checkSiteGroupMap(woDO)){
				isSiteCompatible=true;
				isGroupCompatible=true;
			}
			//if the site id is valid then isSiteCompatible is made true, so that group and technician validation can be made
			else if(isValidSite(siteId)){
				isSiteCompatible=true;
			}
			try{
            	Row woRow = null;
				Row wosRow = null;
				Row qrow = null;
				if(woDO.containsTable("WorkOrder")){
					woRow = woDO.getRow("WorkOrder");
				}
				if(woDO.containsTable("WorkOrderStates")){
					wosRow = woDO.getRow("WorkOrderStates");
				}
				
				if(woDO.containsTable("WorkOrder_Queue")){
					qrow = woDO.getRow("WorkOrder_Queue");
				}
				if (!isSiteCompatible) {
					if(woRow != null){
						woRow.set("SITEID", null);
					}
		        if(wosRow != null){
					wosRow.set("OWNERID", null);
					wosRow.set("ASSIGNEDTIME", new Long(0));
				}
		    	if(qrow != null){
					woDO.deleteRow(qrow);
            	}
			} else if (!isTechCompatible) {
			    if (!isGroupCompatible) {
    	            	if(wosRow != null){
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
            	    	}
    		        if(qrow != null){
    	        		woDO.deleteRow(qrow);
    		        }
	    	    }else {
    	            if(wosRow !=null){
					wosRow.set("OWNERID", null);
				
					wosRow.set("ASSIGNEDTIME", new Long(0));
            	    	}
                	}
			} else if (!isGroupCompatible) {
		
			  if(qrow != null){
				woDO.deleteRow(qrow);
            	}
			  
			}
        }catch(Exception ex){
			ex.printStackTrace();
		}
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible&&isTechCompatible)}); 
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return(isSiteCompatible&&isGroupCompatible&&isTechCompatible);
	}
    /**
     * Method to check whether a sub request is associated to the request and 
     * returns the parent id if so or else, it returns null
     * @param requestId
     * @return Long parentId
     */
    public Long checkParentRequest(Long requestId) throws Exception {
        Long parentId = null;
        // Conversation links are checked first, so a child found there never falls through to
        // WorkOrder_Threaded. Only the first matching row's WORKORDERID is used.
        Criteria c = new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), requestId, 0);
        DataObject tempDo = DataAccessUtil.getInstance().get("Conversation", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("Conversation");
            parentId = (Long) tempRow.get("WORKORDERID");
            return parentId;
        }
        c = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), requestId, 0);
        tempDo = DataAccessUtil.getInstance().get("WorkOrder_Threaded", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("WorkOrder_Threaded");
            parentId = (Long) tempRow.get("WORKORDERID");
        }
        return parentId;
    }
    /**
     * Returns the total number of requests associated with the given id
     */
    public Long getAssociatedRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = HdSelectQueryUtil.getInstance().getWsRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }
    
    /**
     * Check whether close confirmation is enabled or not
     */
    public Boolean isCloseConfirmationEnabled() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        // The flag is cached under a key tied to the Form_Customizer table. On a miss it is read
        // from the MANDATORY column of the CloseComment field of the CloseRequest_Opt form and
        // then stored.
        Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED",tableNames,false);
        if(isEnabled == null){
            Criteria formCriteria = new Criteria (Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", 0);
            Criteria fieldCriteria = new Criteria (Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", 0);
            formCriteria = formCriteria.and(fieldCriteria);
            isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
            CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED",isEnabled,tableNames);
        }
        return isEnabled;
    }
    
    /**
     * Returns the user Id with given user details
     */
   public String checkForUser(Long userID,String userName,Long siteID) throws Exception {
        // The two-argument overload returns a different id only for a newly created user, and only
        // then are the site and department rows added. userID must not be null, because it is
        // unboxed here.
        Long newUserID = new Long(checkForUser(userID, userName));
        if (newUserID.longValue() != userID.longValue()) {
            //Creating the user and the site row  This is done when a new user is being added
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row userSite = new Row("UserSiteMapping");
            userSite.set("USERID", newUserID);
            userSite.set("SITEID", siteID);
            Long deptID=null;
            // getUnassignedDepartmentForSite takes a primitive long, so a null siteID would fail
            // on unboxing. In that case the user gets a null DEPTID instead.
            if(siteID != null)
            	deptID = getUnassignedDepartmentForSite(siteID);
            Row userDeptRow = new Row("UserDepartment");
            userDeptRow.set("USERID", newUserID);
            userDeptRow.set("DEPTID", deptID);

            dataObject.addRow(userSite);
            dataObject.addRow(userDeptRow);
            ResourcesUtil.getInstance().add(dataObject);
        }

        return newUserID.toString();
    }
   
    /**
     * Creates or gets an 'unassigned' department object for the given site.
     * The unassigned department is used while creating an user through EMail or LDAP modules, 
     * since these modules don't have department fields
     */
    public long getUnassignedDepartmentForSite(long siteID) throws Exception {
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", 0);
        siteCriteria = siteCriteria.and(unassigned);
        // This is a find-or-create for the site's "General" department. After inserting, the
        // department is queried again to obtain the generated DEPTID. If that second lookup still
        // yields null, the unboxing to long throws.
        Long deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        if (deptID == null) {
            Row deptDefinition = new Row("DepartmentDefinition");
            deptDefinition.set("DEPTNAME", "General");
            deptDefinition.set("SITEID", siteID);
            deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
            DataObject deptObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            deptObj.addRow(deptDefinition);
            ResourcesUtil.getInstance().add(deptObj);
            deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        }
        return deptID;
    }

    public boolean canSetAsset() {
        String canSetAsset = "true";
        try {
            Criteria crit;
            Criteria crit1;
            DataObject globalConfigDO;
            crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object) "Request", 0);
            crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object) "SetAssetByDefault", 0));
            ArrayList dependentTables = new ArrayList();

            dependentTables.add("GlobalConfig");
            globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
                if (row1 != null) {
                    canSetAsset = (String) row1.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Boolean.valueOf is true only for "true" in any case, so a null or any other PARAMVALUE
        // gives false. A missing row or an exception keeps the default true.
        return Boolean.valueOf(canSetAsset);
    }
	
	/**
	 * isValidSite(String siteId)
	 * Checks for validation of site Id
	 * @return boolean value
	 */
	public boolean isValidSite(String siteID){
		try{
		// A null or non-numeric siteID throws here and yields false. The autoboxed Long key
		// matches only if getAllSite is keyed by Long.
		long siteid=new Long(siteID);
		Map siteMap= ServiceDeskUtil.getInstance().getAllSite();
		logger.log(Level.FINE, "Inside isValidSite and siteMap is {0}", siteMap); 
		if(!siteMap.containsKey(siteid)){
			return false;
		}
		return true;
	}catch(Exception ex){
		ex.printStackTrace();
	}
	return false;
	}
        
      public String getWorkOrderStatus(String woID)
            throws Exception
    {
        String statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));        
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                Criteria cri = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woID, 0);
                sqi.setCriteria(cri);
        DataObject dobj=DataAccessUtil.getInstance().get(sqi);
            if(dobj.containsTable("WorkOrderStates")){
                // statusId stays null when no WorkOrderStates row matches woID. Only the first
                // row's STATUSID is read.
                statusId  = (dobj.getFirstValue("WorkOrderStates", "STATUSID")).toString();
            }
        return statusId;
    }

    /**
     * This returns ownerID unchanged when there is no unavailability data, no leave on the due
     * date, or no leave for this owner. Otherwise it returns the backup of the first matching row.
     * duebytime must not be null.
     */
    public Long getBackupTechnician (Long duebytime, Long ownerID) throws Exception {
        Long backupTechId = ownerID;
        DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!backupDO.isEmpty()) {
            // The day boundary uses the JVM's default time zone. A LEAVEDATE only matches if it
            // was stored as midnight in that same zone.
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(duebytime);
            int date = gcal.get(Calendar.DATE);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            gcal.set(year, month, date, 0, 0, 0);
            long formatedduebytime = gcal.getTimeInMillis();
            // gcal.set leaves the millisecond field of the original due time in place, so this
            // drops it. For example, midnight plus 437 ms becomes exact midnight, which matches a
            // LEAVEDATE stored as midnight.
            formatedduebytime = formatedduebytime / 1000 * 1000;

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedduebytime, 0);
            Iterator it1 = backupDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while(it1.hasNext()) {
                Row tempRow= (Row) it1.next();
                leaveidList.add((Long)(tempRow.getOriginalValue("LEAVEID")));
            }
            // With no leave on that date, the owner lookup is skipped and the owner stays its own
            // backup.
            if(leaveidList.size()>0) {

                long arr[] = new long[leaveidList.size()];
                for (int i=0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[(int) i] = temp;
                }

                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), ownerID, 0);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, 8);
                Iterator itr2 =backupDO.getRows("TechUnavailability", cr1.and(cr3));
                if(itr2.hasNext()) {
                    Row tempRow= (Row) itr2.next();
                    backupTechId = (Long)tempRow.getOriginalValue("BACKUPTECHNICIANID");
                }
            }
        }
        return backupTechId;
    }    //end of getBackupTechnician

    /**
     * The due time comes from WorkOrder and the owner from WorkOrderStates. Both rows must exist
     * for woID.
     */
    public boolean isTechOnLeaveForWO (Long woID) throws Exception {
        Criteria criWo = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
        DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", criWo);
        Row woRow = wo.getRow("WorkOrder", criWo);
        Long dueByTime = (Long) woRow.get("DUEBYTIME");
        Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates", criWos);
        Row wosRow = wos.getRow("WorkOrderStates", criWos);
        Long techId = (Long) wosRow.get("OWNERID");
        return isTechOnLeave(techId, dueByTime);
    }

    /**
     * This returns true only when a TechUnavailability row for ownerID refers to leave on the due
     * time's date. duebytime must not be null.
     */
    public boolean isTechOnLeave(Long ownerID, Long duebytime) throws Exception {
        Boolean result = false;
        DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!leaveDO.isEmpty()) {
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(duebytime);
            int date = gcal.get(Calendar.DATE);
            int month = gcal.get(Calendar.MONTH);
            int year = gcal.get(Calendar.YEAR);
            // This must stay in step with getBackupTechnician. Both methods cut the due time to
            // midnight with whole seconds, so the same leave rows match.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedduebytime = gcal.getTimeInMillis();
            formatedduebytime = formatedduebytime / 1000 * 1000;

            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), formatedduebytime, 0);
            Iterator it1 = leaveDO.getRows("DateUnAvailability", cr2);
            ArrayList leaveidList = new ArrayList();
            while(it1.hasNext()) {
                Row tempRow= (Row) it1.next();
                leaveidList.add((Long)(tempRow.getOriginalValue("LEAVEID")));
            }
            if(leaveidList.size() > 0) {
                long arr[] = new long[leaveidList.size()];
                for (int i=0; i < leaveidList.size(); i++) {
                    Long temp = (Long) leaveidList.get(i);
                    arr[(int) i] = temp;
                }
                Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), ownerID, 0);
                Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), arr, 8);
                Iterator itr2 = leaveDO.getRows("TechUnavailability", cr1.and(cr3));
                if(itr2.hasNext()) {
                    result = true;
                }//end of if (itr2.hasNext())
            }//end of if(leaveidList.size()>0)
        }//end of if(!leaveDO.isEmpty())
        return result;
    }//end of isTechOnLeave

    public HashMap getConversationDescription(String conversationID)throws Exception{


        HashMap conversationHash = new HashMap();
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
        String[] conversation_ID = {"CONVERSATIONID"};
        String[] conversationDescription_ID = {"CONVERSATIONID"};
        Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
        conversationDetailsSQL.addJoin(join_conversation_desc);

        String[] conversationHistory_ID = {"CONVERSATIONID"};
        Join join_conversation_History = new Join("Conversation", "ConversationHistory", conversation_ID, conversationHistory_ID, 1);
        conversationDetailsSQL.addJoin(join_conversation_History);

        conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationHistory", "*"));

        Join convRecipiJoin = new Join("Conversation","ConversationRecipients",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},1);
        conversationDetailsSQL.addJoin(convRecipiJoin);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));


        Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        // containsTable guards the next() call below. Only the first description row is looked at.
        if (conversationDO.containsTable("ConversationDescription")) {
            Iterator rowItr = conversationDO.getRows("ConversationDescription");
            Row tmpRow = (Row) rowItr.next();
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // An empty attachment read keeps the stored DESCRIPTION in place.
                if (content.length() > 0) {
                    tmpRow.set("DESCRIPTION", content);
                    // The row is changed only in this DataObject, so getFirstValue below returns
                    // the attachment text. Nothing in this method saves it.
                    conversationDO.updateRow(tmpRow);
                }
            }

        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationDescription")) {
            // The same description is stored under both DESCRIPTION and DESC.
            conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
            conversationHash.put("DESC", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationHistory")) {
            conversationHash.put("HISTORY_OWNER", HdServiceDeskUtil.getInstance().getUserName((Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONOWNERID")));
            conversationHash.put("HISTORY_TIME", (Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONTIME"));
            conversationHash.put("HISTORY_PARENT_WOID", (String) conversationDO.getFirstValue("ConversationHistory", "DESCRIPTION"));

            conversationHash.put("IS_HISTORY_AVAILABLE", true);
        }

        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationRecipients")) {
            Iterator it = conversationDO.getRows("ConversationRecipients");
            String toAddress = null;
            String ccAddress = null;
            while(it.hasNext()){
                Row row = (Row)it.next();
                String type = (String)row.get("TO_CC_BCC");
                String mailID = (String)row.get("RECIPIENT_EMAIL");
                // Only TO and CC recipients are collected, each list joined with commas, for
                // example "a@x,b@x". Other types are skipped, and a key is left out when no
                // recipient of that type exists.
                if(type != null && type.equals("TO")){
                    if(toAddress != null){
                        toAddress = toAddress+","+mailID;
                    }else{
                        toAddress = mailID;
                    }
                }else if(type != null && type.equals("CC")){
                    if(ccAddress != null){
                        ccAddress = ccAddress+","+mailID;
                    }else{
                        ccAddress = mailID;
                    }
                }
            }

            if(toAddress != null){
                conversationHash.put("TOADDRESS",toAddress);
            }
            if(ccAddress != null){
                conversationHash.put("CCADDRESS",ccAddress);
            }

        }



        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("Conversation")) {
            conversationHash.put("TITLE", (String) conversationDO.getFirstValue("Conversation", "TITLE"));
            // conversationID must be a decimal number string, or this throws
            // NumberFormatException.
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", new Long(conversationID));
            // CONATTDETAILS is present only when at least one attachment exists.
            if (attDetails.size() > 0) {
                conversationHash.put("CONATTDETAILS", attDetails);
            }

        }
        return conversationHash;
    }
    
    public DataObject addConversationEntries (HashMap conversationDetails) throws Exception {
        return ConversationUtil.getInstance().addConversationEntries(conversationDetails);
    }

    public void deleteConversationAttachments(Long conversationID) throws Exception{
    	ConversationUtil.getInstance().deleteConversationAttachments(conversationID);
    }
    
    public WorkOrderForm setConversationDetailsToWorkOrderForm(Long conversationID) throws Exception{
        WorkOrderForm wof = new WorkOrderForm();
        HashMap conversationDetailsMap = getConversationDetailsForID(conversationID);
        wof.setTitle((String)conversationDetailsMap.get("TITLE"));
        wof.setDescription((String)conversationDetailsMap.get("DESCRIPTION"));
        wof.setReqID((String)conversationDetailsMap.get("REQUESTERID"));
        wof.setReqName((String)conversationDetailsMap.get("REQUESTERNAME"));
        wof.setAttachmentid((Long)conversationDetailsMap.get("ATTACHMENTID"));
        return wof;
    }

    private HashMap getConversationDetailsForID(Long conversationID)throws Exception{


        HashMap conversationHash = new HashMap();
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
        String[] conversation_ID = {"CONVERSATIONID"};
        String[] conversationDescription_ID = {"CONVERSATIONID"};
        Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
        conversationDetailsSQL.addJoin(join_conversation_desc);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        if ((!conversationDO.isEmpty()) && conversationDO.containsTable("ConversationDescription")) {
            conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
            // ATTACHMENTID may be null. It is put into the map as is.
            conversationHash.put("ATTACHMENTID", (Long) conversationDO.getFirstValue("ConversationDescription", "ATTACHMENTID"));

        }
        // The conversation must exist, because the row is read without a check.
        Row conversationRow =conversationDO.getFirstRow("Conversation");


        Long createdTime = (Long)conversationRow.get("CREATEDTIME");
        Long userID = (Long)conversationRow.get("REQUESTERID");
        String userName = sdUtil.getUserName(userID);
        // REQUESTERID is stored as a String, because setConversationDetailsToWorkOrderForm passes
        // it to setReqID that way.
        conversationHash.put("REQUESTERID",userID.toString() );
        conversationHash.put("REQUESTERNAME", userName);
        conversationHash.put("CREATEDTIME", createdTime);
        conversationHash.put("CONVERSATIONID", conversationID);
        conversationHash.put("TITLE", conversationRow.get("TITLE"));
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", conversationID);
        // HASATTACHMENTS is set only when there are attachments, so its absence means none.
        if (attDetails.size() > 0) {
            conversationHash.put("CONATTDETAILS", attDetails);
            conversationHash.put("HASATTACHMENTS", true);
        }


        return conversationHash;
    }

    public void deleteConversationDetails(Long conversationID)throws Exception{
        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0));
    }
    
    public void deleteConversationaAsDesc(Long conversationID)throws Exception{
        // Delete the attachment if stored as a attachment
        SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("ConversationDescription"));
        Criteria criteria = new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), conversationID, 0);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
        conversationDetailsSQL.setCriteria(criteria);
        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
        // Only the attachment of the first description row is deleted. The description rows
        // themselves stay.
        Iterator tmpItr = conversationDO.getRows("ConversationDescription");
        if (tmpItr.hasNext()) {
            Row tmpRow1 = (Row) tmpItr.next();
            Long attachID = (Long)tmpRow1.get("ATTACHMENTID");
            if (attachID != null) {
                //Call deleteAttachment
                AttachmentUtil.getInstance().deleteAttachments(attachID);
            }
        }
    }

    public boolean moveConversationAttachmentsToWorkorder(Long conversationID, Long workorderID)throws Exception{
        return ConversationUtil.getInstance().moveConversationAttachmentsToWorkorder(conversationID, workorderID);
    }

    /**
     * A null or empty list gives a new empty list. Permitted IDs keep their input order, and each
     * ID costs one personality fetch.
     */
    public ArrayList checkUserPermissionForList(ArrayList al) throws Exception{
        ArrayList returnList = new ArrayList();
        if(al==null || al.size() ==0){
            return returnList;
        }else{
            for(int i = 0;i<al.size();i++){
                Long woId = (Long)al.get(i);
                DataObject woDO = getWorkOrderPersonality(woId);
                boolean permission = checkUserAccessPersmission(woId, woDO);
                if(permission){
                    returnList.add(woId);
                }
            }
            return returnList;
        }
    }

    public DataObject getWorkOrderPersonality(Long woID) throws Exception{
    	 return ConversationUtil.getInstance().getWorkOrderPersonality(woID, null);
    }
    public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList) throws Exception{
   	 	return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, null);
    }

    public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList, Criteria crit) throws Exception{
    	return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, crit);
    }

    public void executeConversationMigration() throws Exception {
    	// The no-argument form passes a null work order ID.
    	executeConversationMigration(null);
    }

    public void executeConversationMigration(Long woID) throws Exception {
    	ConversationUtil.getInstance().executeConversationMigration(woID);
    }

    public void performConversationMigration(DataObject threadedReqDO, boolean is_WorkEngine_Thread) throws Exception {
    	ConversationUtil.getInstance().performConversationMigration(threadedReqDO, is_WorkEngine_Thread);
    }
    
    public String getClosureCode(Long ccodeid) throws Exception{
        DataObject closureCodeDO= DataAccessUtil.getInstance().get("RequestClosureCode", new Criteria(Column.getColumn("RequestClosureCode", "CLOSURECODEID"), ccodeid, 0));
        String ccode = closureCodeDO.getFirstValue("RequestClosureCode","NAME").toString();
        return ccode;
    }
    
    public Hashtable requestClosureCodes () throws Exception {
        return requestClosureCodes(null);
    }
    
    public Hashtable requestClosureCodes (Long ccID) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("RequestClosureCode");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES",tableNames,true);
        Hashtable returnHash = null;   
        if(hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestClosureCode"));
            sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
            // Deleted closure codes are left out of the cache.
            sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), Boolean.FALSE, 0));        
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("RequestClosureCode");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CLOSURECODEID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES",hash,tableNames);
        }
        // The cached table is cloned, so adding ccID below changes only the returned copy, not the
        // cached table.
        returnHash=(Hashtable)hash.clone();
        // A ccID that is not in the cached set, such as a deleted code, is added by reading it
        // directly, so the caller's current value still appears.
        if(ccID!=null && returnHash.get(ccID)==null){
            returnHash.put(ccID,getClosureCode(ccID));
        }
        logger.log(Level.FINE, " LevelDefinition : "+returnHash);
        return returnHash; 
    }
    
    /**
     * The method is synchronized, so concurrent calls on this instance run one after another. It
     * returns true only when a model assigned a technician.
     */
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation){
        logger.log(Level.INFO, "Inside the applyTechAutoAssign method");
        Long techAssignedByTAA = null;
        try {
            //First check if Tech Auto Assign Can be Applied
            if(!canApplyTechAutoAssign(wodo, reqOperation)){
                logger.log(Level.INFO, "TAA cannot be applied based on the configurations");
                return false;
            }
            String model = TechAutoAssignUtil.getInstance().getTAAModel();
            techAssignedByTAA = null;
            // The model names are compared exactly. A null or any other model assigns nobody and
            // the method returns false.
            if(model != null && model.equals("Round Robin")){
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo);
            }else if(model != null && model.equals("Load Balancing")){
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " Exception in applyTechAutoAssign {0}", ex);
            return false;
        }
        return techAssignedByTAA != null;
    }

    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception{
        // These checks run in order and stop at the first false. Later checks are never asked when
        // an earlier one fails.
        if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && 
                TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo, reqOperation) &&
                TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo, reqOperation)){
            if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed()){
                logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            // A request that matches none of the exceptions returns true. When it does match, the
            // method falls through and returns false, but it may still update the last-assigned
            // time below.
            if(!reqMatchesException(wodo)){
                logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            Long ownerID = (Long)wodo.getRow("WorkOrderStates").get("OWNERID");
            // The owner as loaded and the owner as now set in wodo are both passed on. On EDIT,
            // the last-assigned time is updated only when isTechAssignedByTAA accepts that pair.
            Long oldOwnerID = (Long)wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
            if(ownerID != null){  //Checks if tech assigned to the request
                if(reqOperation != null && reqOperation.equals("ADD")){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                }
                else if(reqOperation != null && reqOperation.equals("EDIT")){
                    if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID, oldOwnerID)){
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                    }
                }
            }
        }
        logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "false");
        return false;
    }
    
    public boolean reqMatchesException(DataObject wodo){
        Long queryID = null;
        boolean matches = false;
        try{
            Criteria queryCriteria = TechAutoAssignUtil.getInstance().getTAAExceptionCriteria();
            logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
            // With no exception criteria set, no request is treated as an exception.
            if(queryCriteria == null){
                return false;
            }
            matches = this.matches(wodo,queryCriteria);
        } catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}",ex);
        }
        logger.log(Level.FINE, "returning reqMatchesException {0}", matches);
        return matches;
    }

    /**
     * Builds the history data object for closing a workorder, recording the status change
     * and any change of closure code and closure comments.
     */
    public DataObject createClosureHistory(DataObject woDO, Long userID, String operation, Long ownerID, String desc,
            String closureCode, String closureComment) {
        try {
            logger.log(Level.FINE, "operation:" + operation + "  ownerID:" + ownerID);
            Boolean logHistory = true;
            Iterator it = woDO.getRows("WorkOrderStates");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", row.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID", userID);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", operation);
                historyRow.set("DESCRIPTION", desc == null ? null : desc);
                historyDO.addRow(historyRow);
                // STATUSID must have an original value; a null here throws and the whole method
                // returns null.
                Long statID = new Long(row.getOriginalValue("STATUSID").toString());
                Row closediffRow = new Row("WorkOrderHistoryDiff");
                // The diff is tied to its history row through HISTORYID, read from the unsaved
                // row, so the history row must be built first.
                closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                closediffRow.set("COLUMNNAME", "STATUSID");
                // ownerID is recorded as the new STATUSID value, so callers pass the target status
                // here.
                closediffRow.set("CURRENT_VALUE", ownerID.toString());
                closediffRow.set("PREV_VALUE", statID.toString());
                historyDO.addRow(closediffRow);
                boolean addClosurehis = true;
                Row historyclosRow = new Row("WorkOrderHistory");
                // An empty comment counts as no comment, so clearing the closure comment is never
                // recorded. The literal string "null" is treated the same way. These checks
                // overwrite the parameters, so later loop passes see the normalised values.
                if (closureComment != null && closureComment.equals("")) {
                    closureComment = null;
                } else if ("null".equals(closureComment)) {
                    closureComment = null;
                }
                if ("null".equals(closureCode)) {
                    closureCode = null;
                }
                // With neither code nor comment there is no UPDATE row. Both diff blocks below are
                // then skipped, so no diff can point at an unadded row.
                if (closureCode == null && closureComment == null) {
                    addClosurehis = false;
                }
                if (addClosurehis) {
                    historyclosRow.set("WORKORDERID", row.get("WORKORDERID"));
                    historyclosRow.set("OPERATIONOWNERID", userID);
                    historyclosRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    historyclosRow.set("OPERATION", "UPDATE");
                    historyclosRow.set("DESCRIPTION", desc == null ? null : desc);
                    historyDO.addRow(historyclosRow);
                }
                // An empty code still counts as present at this point. The UPDATE row is added,
                // and the empty code is turned into null below. For example, previous "5" and new
                // "" record CURRENT_VALUE null and PREV_VALUE "5". Previous null and new "" record
                // no diff.
                if (closureCode != null) {
                    String prevCode = null;
                    boolean addhis = true;
                    if (row.getOriginalValue("CLOSURECODEID") != null) {
                        prevCode = row.getOriginalValue("CLOSURECODEID").toString();
                    }
                    if ("".equals(prevCode)) {
                        prevCode = null;
                    }
                    if ("".equals(closureCode)) {
                        closureCode = null;
                    }
                    if (prevCode == null && closureCode == null) {
                        addhis = false;
                    }
                    // A diff is written only when the value actually changed.
                    if (prevCode != null && closureCode != null && prevCode.equals(closureCode)) {
                        addhis = false;
                    }
                    if (addhis) {
                        Row closureCodeRow = new Row("WorkOrderHistoryDiff");
                        // Code and comment diffs share the single UPDATE history row.
                        closureCodeRow.set("HISTORYID", historyclosRow.get("HISTORYID"));
                        closureCodeRow.set("COLUMNNAME", "CLOSURECODEID");
                        closureCodeRow.set("CURRENT_VALUE", closureCode);
                        closureCodeRow.set("PREV_VALUE", prevCode);
                        historyDO.addRow(closureCodeRow);
                    }
                }
                if (closureComment != null) {
                    String prevComm = null;
                    boolean addhis = true;
                    if (row.getOriginalValue("CLOSURECOMMENTS") != null) {
                        prevComm = row.getOriginalValue("CLOSURECOMMENTS").toString();
                    }
                    if ("".equals(prevComm)) {
                        prevComm = null;
                    }
                    if (prevComm == null && closureComment == null) {
                        addhis = false;
                    }
                    if (prevComm != null && closureComment != null && prevComm.equals(closureComment)) {
                        addhis = false;
                    }
                    if (addhis) {
                        Row closureCommRow = new Row("WorkOrderHistoryDiff");
                        closureCommRow.set("HISTORYID", historyclosRow.get("HISTORYID"));
                        closureCommRow.set("COLUMNNAME", "CLOSURECOMMENTS");
                        closureCommRow.set("CURRENT_VALUE", closureComment);
                        closureCommRow.set("PREV_VALUE", prevComm);
                        historyDO.addRow(closureCommRow);
                    }
                }
            }
            if (logHistory) {
                logger.log(Level.FINE, "Closure Code History " + historyDO);
                return historyDO;
            }
            logger.log(Level.FINE, "not logging history. assigned to same user");
            return null;
        } catch (Exception ee) {
            logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
            return null;
        }
    }

    public boolean isConversationMigrationCompleted()
    throws Exception

	{
		return ConversationUtil.getInstance().isConversationMigrationCompleted();
	}

    public boolean updateApprovalDetails(HttpServletRequest request, String woID, String module)
			throws Exception {
		logger.log(Level.FINE, "Inside updateApprovalDetails...");
		// The approval is saved before anything else, and the result is returned whatever happens
		// with assignment.
		boolean isApproved = ApprovalUtil.getInstance().updateApprovalDetails(
				request, module);
		// The timer is restarted before the work order is reloaded, so the reloaded copy reflects
		// any unhold.
		startTimer(Long.parseLong(woID));
		DataObject woDO = getWorkOrderPersonality(new Long(woID));
		Row woRow = (Row) woDO.getRow("WorkOrder");
		Row wosRow = (Row) woDO.getFirstRow("WorkOrderStates");
		Long techId = null;
		Long newTechId = null;
		// Tech auto assign after approval
		Long templateId = (Long) woRow.get("TEMPLATEID");
		Long requesterId = (Long) woRow.get("REQUESTERID");
		boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterId);
		logger.log(Level.FINE, "assignTechIfApproved::{0}", assignTechIfApproved);
		Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
		Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
		logger.log(Level.FINE, "finalStatus::{0}", finalStatus);
		// Auto assignment after approval needs all of these: the Request module, the option
		// enabled for this template and requester, and an overall status of Approved. It also
		// happens only when no technician is assigned yet.
		if("Request".equals(module) && assignTechIfApproved && finalStatus != null && (finalStatus.equals(ApprovedStatus))){
			techId = (Long) wosRow.get("OWNERID");
			if(techId == null){
				// Business rules are tried first. Tech Auto Assign runs only when the rules left
				// OWNERID empty.
				applyBusinessRule(woDO,woEdited);
				newTechId = (Long) wosRow.get("OWNERID");
				if(newTechId == null){
					boolean isTechAssignedByTAA = false;
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
						isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
					}
					newTechId = (Long) woDO.getFirstValue("WorkOrderStates","OWNERID");
					if(newTechId != null && isTechAssignedByTAA){
						// A history entry is written only when Tech Auto Assign actually assigned
						// someone. The extra TECHAUTOASSIGN diff marks how the assignment
						// happened.
						DataObject historyDO =  getInstance().createHistory(woDO,(new Long(1)),"ASSIGN",newTechId,"Technician assigned after approval by Tech Auto Assign");
						Row historyRow = historyDO.getRow("WorkOrderHistory");
						Row woHistoryDiffRow =  new Row("WorkOrderHistoryDiff");
						woHistoryDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
						woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
						woHistoryDiffRow.set("CURRENT_VALUE","YES");
						historyDO.addRow(woHistoryDiffRow);
						if (historyDO != null && historyDO.containsTable("WorkOrderHistory")) {
							rUtil.add(historyDO);
						} else {
							logger.log(Level.INFO,"ERROR: History data object is null or does not contains history table. No history addded");
						}
					}
				}
				// This update and the notifications run even when neither step assigned anyone, so
				// newTechId may still be null.
				update(woDO);
				notifyOnRequest(new Long(woID), newTechId, "Technician", woDO);
				notifyOnRequest(new Long(woID), (Long)woRow.get("REQUESTERID"), "RequestAssignReqrNotify", woDO);
			}
		}
		return isApproved;
	}

    /**
     * returns the SLA data object for a given SLA definition, giving the information about escalations.
     * @param slaId SLAID
     * @return DataObject with SLA DATA
     * @throws Exception
     */
    public com.adventnet.persistence.DataObject getSLADOForServiceTemplate(
            Long slaId)
    throws Exception {
        logger.log(Level.FINE, "inside getSLADO for slaID " + slaId);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        String[] joinCol11 = { "SLAID" };
        String[] joinCol12 = { "SLAID" };
        Join join1 = new Join("SLADefinition", "SLAEscalation",
                joinCol11, joinCol12,
                2);
        sqi.addJoin(join1);
        String[] joinCol41 = { "SLAID" };
        String[] joinCol42 = { "SLAID" };
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery",
                joinCol41, joinCol42,
                2);
        sqi.addJoin(join4);

        String[] joinCol51 = { "ESCALATETOID" };
        String[] joinCol52 = { "ESCALATETOID" };
        Join join5 = new Join("SLAEscalation", "EscalateToMediator",
                joinCol51, joinCol52,
                2);
        sqi.addJoin(join5);

        String[] joinCol61 = { "ESCALATETOID" };
        String[] joinCol62 = { "ESCALATETOID" };
        Join join6 = new Join("EscalateToMediator", "EscalateToN",
                joinCol61, joinCol62,
                1);
        sqi.addJoin(join6);

        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        // Deleted SLA definitions are excluded, so a deleted slaId yields an empty data object.
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
        sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition",
                "ORDERID"), true);
        sqi.addSortColumn(sc); //order in which they were created.
        DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
        logger.log(Level.FINE, "SLA data for slaId " + slaId + " : " + slaDO);
        return slaDO;
    }
	/**
     * returns the count of workorders for the given view with given userId ID signed in
     * @param viewName- view for which the workorders needs to be counted
     * @param userID- signed in User
     * @return count of requests
     * @throws Exception general
     */
    public Integer getCountForView(String viewName,Long userID) throws Exception {
    	return getCountForView(viewName,null,userID);
    }
    public Integer getCountForView(String viewName,String globalViewName,Long userID) throws Exception {

        // The view query is reused. Its select and sort columns are replaced by a single count of
        // wo.WORKORDERID, so it returns one row with one cell.
        SelectQuery sq = getInstance().getSelectQuery(globalViewName,viewName,userID,null);
        List selectColumns = sq.getSelectColumns();
        for(int i=0;i<selectColumns.size();i++){
            sq.removeSelectColumn((Column)selectColumns.get(i));
        }
        List srtCols = sq.getSortColumns();
        for (int i = 0; i < srtCols.size(); i++) {
			sq.removeSortColumn((SortColumn)srtCols.get(i));
		}
        sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID").count());
        CVTableModelImpl cvt = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sq);
        // Cell (0,0) is the count from the single result row.
        Integer cnt = (Integer)cvt.getValueAt(0,0);
        return cnt;
    }
    
    /**
     * True only if a status with this internal name is both pending and stop-clock enabled.
     */
    private boolean isStopTimerStatusValid(String stopTimerStatus) throws Exception{
        //Validating if the status to set is a pending and stop clock enabled status
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), stopTimerStatus, 0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        if(it.hasNext()){
            return true;
        }
        return false;
    }
    
    public void stopTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        // The stop timer feature is turned off when the setting is the string "false". Any other
        // value, including null, lets it run.
        if("false".equals(stopTimerConfig)){
            return;
        }
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);
        ApprovalUtil.getInstance();
        Long pendingApprovalId = ApprovalUtil.getApprStatusId("Pending Approval");
        // The clock is stopped only while the overall approval status is Pending Approval.
        if(finalStatus!= null && finalStatus.equals(pendingApprovalId) ){
            String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
            // An invalid configured status is replaced with "Onhold" and saved back, so later
            // calls use the corrected value.
            if (!isStopTimerStatusValid(stopTimerStatus)) {
                stopTimerStatus = "Onhold";
                ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
            }
            DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
            if(woDO.isEmpty()){
                return;
            }
            Row woStateRow = woDO.getRow("WorkOrderStates");
            Long currentStatusID = (Long)woStateRow.get("STATUSID");
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusID, 0);
            statusCr = statusCr.and(pending);
            Iterator it = stDO.getRows("StatusDefinition",statusCr);
            // Only the current status has to be pending here. The target status is the one that
            // must also be stop-clock enabled.
            if(!it.hasNext()){//Do not stop timer for non-pending statuses
                return;
            }
            stopTimer(woDO, stopTimerStatus);
            return;
        }
    }
    
    /**
     * statusToBeSet must be the internal name of an existing status. The status id is read from
     * that row without a check.
     */
    public void stopTimer(DataObject woDO, String statusToBeSet) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), statusToBeSet, 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");
        boolean result = getInstance().requestHoldOperation(woDO, "hold", null, statusIdToBeSet.toString());
        // The work order and the STOPTIMER history are written only when the hold operation
        // reports success. The history is owned by the System user.
        if(result){
            update(woDO);
            Long woID = (Long)woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION", "STOPTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            historyRow.set("DESCRIPTION", "System, " + statusToBeSet);
            historyDO.addRow(historyRow);
            DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
            DataAccessUtil.getInstance().update(addedHistory);
        }
    }
    
    /**
     * Reverse of stopTimer(Long). It does nothing while the feature is off or approval is still
     * pending.
     */
    public void startTimer(Long woID) throws Exception{
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        if("false".equals(stopTimerConfig)){ 
            return;
        }
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);
        ApprovalUtil.getInstance();
        Long pendingApprovalId = ApprovalUtil.getApprStatusId("Pending Approval");
        if(finalStatus!= null && finalStatus.equals(pendingApprovalId) ){
            return;
        }
        DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
        if(woDO.isEmpty()){
            return;
        }
        Row woStateRow = woDO.getRow("WorkOrderStates");
        Long currentStatusID = (Long)woStateRow.get("STATUSID");
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatusID, 0);
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 0);
        statusCr = statusCr.and(pending);
        statusCr = statusCr.and(stopClock);
        Iterator it = stDO.getRows("StatusDefinition",statusCr);
        // The clock is restarted only from a status that stopTimer could have set, meaning one
        // that is both pending and stop-clock enabled.
        if(!it.hasNext()){//Do not start timer for non-pending or non-stopclock enabled statuses
            return;
        }
        startTimer(woDO);
    }

    private void startRequestTimer(Long woID) throws Exception{
        ArrayList escapeList = new ArrayList();
        escapeList.add("WorkOrderToDescription");
        escapeList.add("WorkOrder_Fields");
        escapeList.add("WorkOrder_Threaded");
        escapeList.add("RequestResolution");
        escapeList.add("RequestResolver");
        escapeList.add("WorkOrder_Queue");
        escapeList.add("WORKORDER_CALLBACK");
        DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);
        if(woDO.isEmpty()){
            return;
        }
        startTimer(woDO);
    }
    
    /**
     * Unholds the work order and always moves it to the "Open" status, whatever status it had
     * before the hold.
     */
    public void startTimer(DataObject woDO) throws Exception{
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");
        boolean result = getInstance().requestHoldOperation(woDO, "unhold", null, statusIdToBeSet.toString());
        // As with stopTimer, the update and the STARTTIMER history depend on the unhold
        // succeeding.
        if(result){
            update(woDO);
            Long woID = (Long)woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION", "STARTTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            historyRow.set("DESCRIPTION", "System, Open");
            historyDO.addRow(historyRow);
            DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
            DataAccessUtil.getInstance().update(addedHistory);
        }
    }
    
    /**
     * True when any WorkOrderStates row matches the EDITING_STATUS criteria, or when a non-default
     * "editor" entry exists in Form_Customizer. Any exception gives false.
     */
    public boolean showIMFiltersForRequesters() {
        try {
            Boolean wos = (Boolean) CacheUtil
                    .getFromCache("IM_WORKORDERSTATES");

            // The result is computed once and cached. It is stored with an empty table list, while
            // the Form_Customizer entry below is stored with its table name.
            if (wos == null) {
                Criteria wosC = new Criteria(Column.getColumn(
                        "WorkOrderStates", "EDITING_STATUS"), Integer.valueOf(0),
                        1);
                SelectQuery sq = new SelectQueryImpl(
                        Table.getTable("WorkOrderStates"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "EDITING_STATUS"));
                sq.setRange(new Range(1, 1));
                DataObject wosD = DataAccessUtil.getInstance().get(
                        "WorkOrderStates", wosC);
                if (wosD.isEmpty()) {
                    wos = Boolean.FALSE;
                } else {
                    wos = Boolean.TRUE;
                }

                ArrayList tables = new ArrayList();
                CacheUtil.addToCache("IM_WORKORDERSTATES", wos, tables);
            }

            // A true work order state result is enough, so the Form_Customizer lookup is skipped.
            if (wos)
                return true;

            DataObject dob = (DataObject) CacheUtil
                    .getFromCache("IM_FORM_CUSTOMIZER");
            if (dob == null) {
                Criteria formCust = new Criteria(Column.getColumn(
                        "Form_Customizer", "FIELD_NAME"), "editor",
                        0);
                formCust = formCust.and(new Criteria(Column.getColumn(
                        "Form_Customizer", "INDEX_REQ"), Integer.valueOf(-1),
                        1));
                dob = DataAccessUtil.getInstance().get("Form_Customizer",
                        formCust);
                
                ArrayList tables = new ArrayList();
                tables.add("Form_Customizer");

                CacheUtil.addToCache("IM_FORM_CUSTOMIZER", dob, tables);
            }
            // The cached data object is non-empty only if at least one matching editor row exists.
            if (dob.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /*
     * Method to check the status and perform various operation based on the status.
     */
    
    public void updateWorkorderStatus(Long parentWOID) throws Exception{
        // Reacts to an update on a request according to its current status. A clock-stopping
        // pending status is held or unheld. Resolved and closed requests may be reopened, under
        // the global reopen option for closed ones. Any other non-pending status is reopened. All
        // row changes are written together near the end.
        String globalReOpen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        String onHoldOption=ServiceDeskUtil.getInstance().getOnholdOption();
        String reopenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
        DataObject parentWODO = getInstance().getWorkOrderPersonality(parentWOID,null);
        // A missing work order leaves everything unchanged, including the CMDB counts.
        if(!parentWODO.isEmpty()) { 
            Row woRow = parentWODO.getFirstRow("WorkOrder");
            Row wosRow = parentWODO.getRow("WorkOrderStates");
            Long statusID = (Long)wosRow.get("STATUSID");
            Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open"); // No I18N
            Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved"); // No I18N
            Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");// No I18N
            logger.log(Level.FINE,"Workorder StatusID in CheckRequestStatus is " + statusID);// No I18N
            // Cleared before branching, so every path that stores the status row also stores it as
            // unread.
            wosRow.set("ISREAD",Boolean.FALSE); // No I18N
            logger.log(Level.FINE,"statusid is "+statusID);// No I18N
            HdServiceDeskUtil.getInstance().getStatusID("OnHold");// No I18N
            logger.log(Level.FINE,"varonHoldOption returns :::::::::::" + onHoldOption);// No I18N
	    
            // Only pending statuses that stop the clock change hold state. With onHoldOption
            // "false" the request is held again at its current status. With "true" it is unheld to
            // Open and the technician is notified. Any other value changes only ISREAD.
            if(statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                boolean isPending =  HdServiceDeskUtil.getInstance().getIsPending(statusID);
                if( statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("false")){
                    getInstance().requestHoldOperation(parentWODO,"hold",null,statusID.toString());// No I18N
                    
                }else if(statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("true")){
                    getInstance().requestHoldOperation(parentWODO,"unhold",null,openID.toString());// No I18N
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                }
                parentWODO.updateRow(wosRow);
                logger.log(Level.FINE, " parentWODO is "+parentWODO);// No I18N
            }else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(resolvedID)){
                wosRow.set("STATUSID", openID); // No I18N
                wosRow.set("REOPENED", Boolean.valueOf(true)); // No I18N
                getInstance().requestHoldOperation(parentWODO,"unhold",null,openID.toString());// No I18N
                getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                wosRow.set("NOTIFICATIONSTATUS","REQ_REPLY"); // No I18N
                logger.log(Level.FINE, "wosRow "+ wosRow);// No I18N
                parentWODO.updateRow(wosRow);
                woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                woRow.set("TIMESPENTONREQ",new Long(0));// No I18N
                woRow.set("RESOLVEDTIME",new Long(0));// No I18N
	        parentWODO.updateRow(woRow);
            }else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(closedID)){
                logger.log(Level.FINE,"getGlobalReqReOpenOption returns :::::::::::" + globalReOpen);// No I18N
                // "Always" reopens. "Never" leaves the status and only sends a requester-update
                // notice. "TimePeriod" reopens within the configured number of days. Any other
                // value only stores ISREAD.
                if(globalReOpen.equals("Always"))// No I18N
                {
                    wosRow.set("STATUSID", openID); // No I18N
                    wosRow.set("REOPENED", Boolean.valueOf(true));// No I18N
                    // DUEBYTIME must be non-null here. A value of -1 or a null SLAID skips the due
                    // by recalculation.
                    long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                    Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                    if((slaid != null) && (oldDueByTime != -1)){
                        // Read before COMPLETEDTIME is zeroed below, so the recalculation uses the
                        // real completion time.
                        long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                        boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                        boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                        logger.log(Level.FINE,"About to get the new due by time");// No I18N
                        long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                        logger.log(Level.INFO,"The newly calculated due by time is : " +newDueByTime);// No I18N
                        // A non-positive result keeps the old due by time.
                        if(newDueByTime > 0){
                            woRow.set("DUEBYTIME", newDueByTime);// No I18N
                            (parentWODO).updateRow(woRow);
                        }
                    }
                    else{
                        logger.log(Level.INFO,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                    }
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                    woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                   (parentWODO).updateRow(woRow);
                    }
                    else if(globalReOpen.equals("Never"))// No I18N
                { 
                logger.log(Level.FINE,"Inside Never returns :::::::::::" + globalReOpen);// No I18N
                getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequesterUpdate");// No I18N
                }
                    else if(globalReOpen.equals("TimePeriod"))// No I18N
                    {
                        logger.log(Level.FINE,"Inside TimePeriod returns :::::::::::" + globalReOpen);// No I18N
                        wosRow.set("STATUSID", openID); // No I18N
                        long completedTimeMillis = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        long sysTime = (new Long(System.currentTimeMillis())).longValue();
                        // Days elapsed since the request was completed
                        long diffTime = (((sysTime / 1000) - (completedTimeMillis / 1000)) / 60) / 60 / 24;
                        logger.log(Level.FINE,"Completed Time"+ completedTimeMillis + ":::::::::" +"Sys Time"+sysTime+"::::::::::"+"Time Diff"+diffTime);// No I18N
                        logger.log(Level.FINE,"varreopendays" + reopenDays);// No I18N
                        // diffTime is truncated to whole days. For example, a request closed 2
                        // days 23 hours ago gives 2, so with reopenDays "2" it is still reopened.
                        // reopenDays must parse as a number.
                        if (statusID.equals(closedID) && diffTime <= new Long(reopenDays)){
                            logger.log(Level.FINE,"Inside setThreadedRequestEntries MailProcessor.java - WorkOrderStates - ReOpen");// No I18N
                            wosRow.set("REOPENED", Boolean.valueOf(true));
                            long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                            Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                            if((slaid != null) && (oldDueByTime != -1)){
                                long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                                Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                                boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                                boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                                logger.log(Level.FINE,"About to get the new due by time");// No I18N
                                long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                                logger.log(Level.FINE,"The newly calculated due by time is : " +newDueByTime);// No I18N
                                if(newDueByTime > 0){
                                    woRow.set("DUEBYTIME", newDueByTime);// No I18N
                                    (parentWODO).updateRow(woRow);
                                }
                            }
                            else{
                                logger.log(Level.FINE,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                            }
                            logger.log(Level.FINE,"sending mail to tech");// No I18N
                            getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                        }
                        woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                        (parentWODO).updateRow(woRow);
                    }
                    parentWODO.updateRow(wosRow);
                }
                else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                    wosRow.set("STATUSID", openID); // No I18N
                    wosRow.set("REOPENED", Boolean.valueOf(true));
                    long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                    Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                    if((slaid != null) && (oldDueByTime != -1)){
                        long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                        boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                        boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                        logger.log(Level.FINE,"About to get the new due by time.");// No I18N
                        long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                        logger.log(Level.FINE,"The newly calculated due by time is : " +newDueByTime);// No I18N
                        if(newDueByTime > 0){
                            woRow.set("DUEBYTIME", new Long(newDueByTime));// No I18N
                            (parentWODO).updateRow(woRow);
                        }
                    }
                    else{
                        logger.log(Level.INFO,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                    }
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                    parentWODO.updateRow(wosRow);
                }
                // One write for every row change made in the branches above. The updateRow calls
                // only record changes in parentWODO.
                update(parentWODO);
                
          // Update CMDB  
            if(sdUtil.isCMDBEnabled()){
                Long newStatusID = (Long)parentWODO.getRow("WorkOrderStates").get("STATUSID"); // NO I18N
                if( !sdUtil.getIsPending(statusID) && sdUtil.getIsPending(newStatusID)){
                    Long serviceID = (Long)parentWODO.getRow("WorkOrder").get("SERVICEID"); // NO I18N
                    Long assetID = (Long)parentWODO.getRow("WorkOrder").get("CIID"); // NO I18N
                    if(serviceID != null){
                        HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); // NO I18N 
                    }
                    if(assetID != null){
                        // Counts are raised for every CI associated with the work order; CIID only
                        // decides whether to look them up.
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(parentWODO), "Request");// NO I18N
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Updates CMDB count for request
     */
    public void updateCMDB(String operation,DataObject woDO) throws Exception{
        if(sdUtil.isCMDBEnabled()){
            Row woRow = woDO.getRow("WorkOrder"); // No I18N
            Row wosRow = woDO.getRow("WorkOrderStates"); // No I18N
            Long serviceID = (Long)woRow.get("SERVICEID"); // No I18N
            Long ciID = (Long)woRow.get("CIID"); // No I18N
            Long statusID = (Long)wosRow.get("STATUSID"); // No I18N
            Long woID = (Long)woRow.get("WORKORDERID"); // No I18N
            
            ArrayList associatedCIIDs = new ArrayList();
            // Create and copy raise the counts only when the new request is in a pending status.
            // Close lowers them whatever the status. Any other operation changes nothing.
            if(operation.equals("CreateRequest") || operation.equals("CopyRequest")){
                if((serviceID != null || ciID != null) && sdUtil.getIsPending(statusID)){

                if(serviceID != null){
                        HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); // NO I18N 
                }

                if(ciID != null){
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");// NO I18N
                 }
               
                }
            }
            else if(operation.equals("CloseRequest")){
                if(serviceID != null || ciID != null){
                    if(serviceID != null){
                        HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service"); // NO I18N 
                    }

                    if(ciID != null){
                        HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");// NO I18N
                     }  
                }
            }
            
        }
    }

  /**
   * Null-safe inequality. Two nulls give false, exactly one null gives true, otherwise the values
   * are compared with equals.
   */
  public boolean isFieldChanged(Long oldId,Long newId){
      boolean isFieldChanged = false;
                              if ((oldId != null) && (newId != null)) {
                                  if (!oldId.equals(newId)) {
                                      isFieldChanged = true;
                                  }
                              } else if (((oldId == null) && newId != null) || ((oldId != null) && newId == null)) {
                                  isFieldChanged = true;
                              }
      return isFieldChanged;
  }
  
  /**
   * Returns false and leaves the request attribute unset if the cost model cannot be built. A null
   * woID also ends up here, because toString is inside the try.
   */
  public boolean setReqWorkLog(Long woID,HttpServletRequest request) throws Exception{
    CVTableModelImpl cm;
    try {
        cm = (CVTableModelImpl) WorkLogUtil.getInstance().getRequestCostCVModel(woID.toString());
    } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception occured while fetching worklog for " + woID);
        e.printStackTrace();
        return false;
    }
    request.setAttribute("costCVModel", cm);
    return true;
}

  /**
   * Builds one Hashtable per draft notification of the work order, newest LASTUPDATEDTIME first.
   * Each holds DRAFTID as a string, USERNAME, USERID and LASTUPDATEDTIME as epoch milliseconds.
   */
  public Vector getDrafts(Long woID) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
        sql.addSelectColumn(Column.getColumn(null,"*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("Drafts","LASTUPDATEDTIME"),false));
        Join join = new Join("Drafts_Notification","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2); 
        Join join2 = new Join("Drafts_Notification","Drafts",new String[]{"DRAFTID"},new String[]{"DRAFTID"},2); 
        sql.addJoin(join);
        sql.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, 0);
        sql.setCriteria(crit);
        DataObject DO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = DO.getRows("Drafts_Notification");
        Vector v = new Vector();
        if(iter != null)
        {
        while(iter.hasNext()){
            Hashtable h = new Hashtable();
            Row row = (Row)iter.next();
            String draftID = row.get("DRAFTID").toString();
            Long user_id = (Long)row.get("USERID");
            Iterator itr;
            // A key-only row is used to find the matching Drafts row in the same DataObject. If
            // none matches, this key row is kept, so every draft needs its Drafts row with
            // LASTUPDATEDTIME set.
            Row draftsRow = new Row("Drafts");
            draftsRow.set("DRAFTID",new Long(draftID));
            itr = DO.getRows("Drafts",draftsRow);          
            if(itr.hasNext()){
                draftsRow = (Row)itr.next();
                }
            long updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
            new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US)
            .format(updateTime);
            // Same lookup for the user. FIRST_NAME must be set, as it is read with toString.
            Row aaaRow = new Row("AaaUser");
            aaaRow.set("USER_ID",user_id);
            itr = DO.getRows("AaaUser",aaaRow);
            if(itr.hasNext()){
                aaaRow = (Row)itr.next();
            }
            String userName = aaaRow.get("FIRST_NAME").toString();
            h.put("DRAFTID",draftID);
            h.put("USERNAME",userName);
            h.put("USERID",user_id);
            h.put("LASTUPDATEDTIME",updateTime);
            v.add(h);
        }
        }
        return v;
    }
  
  /**
   * Each row must carry WORKORDERID. All collected ids are set to false in the given column by one
   * update.
   */
  public void detachMappedIncidents(Iterator woIdList, String columnName)throws Exception{
	  ArrayList woArrayList=new ArrayList();
		while(woIdList.hasNext()){
			Row r = (Row) woIdList.next();
				long workorderid=new Long(r.get("WORKORDERID").toString());
				woArrayList.add(workorderid);
		}
         updateWorkOrder_MappedFields(columnName, false, woArrayList);
  }
  
  /**
	 * This method will update the parameter passed for relevant workorderid
	 * @param columnName
	 * @param isAvailability
	 * @param workorderid
	 * @exception Exception
	 */
         public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability, long workorderid) throws Exception{
		// Single update filtered on the id; no row is read first.
		UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderid, 0);
		mappedFieldUpdateQuery.setCriteria(c1);	
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}


    public DataObject getDataObjectForTable(String tableName, String columnName,String search) throws Exception{
                    // search is matched against the column as given; all matching rows of the
                    // table are returned.
                    Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), search, 0);
                    DataObject dataObject = DataAccessUtil.getInstance().get( tableName, criteria);
                    return dataObject;
            }
    /**
    * This method will update the parameter passed for relevant workorderid
    * @param columnName
    * @param intStatus
    * @param workorderid
    * @exception Exception
    */
   public void updateWorkOrder_MappedFields(String columnName, int intStatus, long workorderid) throws Exception{	  
           UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
           Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderid, 0);
           mappedFieldUpdateQuery.setCriteria(c1);	
           mappedFieldUpdateQuery.setUpdateColumn(columnName, intStatus);
           ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
   }
   
   public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability, ArrayList workorderid) throws Exception{
       UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
       // The whole id list goes into one criteria, so all listed work orders are updated in a
       // single statement.
       Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),(workorderid).toArray(),8);
       mappedFieldUpdateQuery.setCriteria(c1);	
       mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
       ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
   }
    
   /**
    * Stamps LAST_TECH_UPDATE on every WorkOrderStates row in the DataObject, but only when the
    * cached GlobalConfig holds PARAMVALUE "true" for this action. Returns true only if at least
    * one row was stamped.
    */
   private boolean setLastUpdateTimeInDO(DataObject workOrderDO, WOAction action) throws Exception {
       
       boolean isModified = false;
       DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
       Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "TECH_LAST_UPDATE", 0);
       Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), action.toString(), 0);
       Criteria pValueCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMVALUE"), "true", 0);
       Criteria criteria = catCriteria.and(paramCriteria.and(pValueCriteria));
       Row gcRow = globalConfigDO.getRow("GlobalConfig", criteria);

       if (gcRow != null) {
           Iterator rowItr = workOrderDO.getRows("WorkOrderStates");
           while(rowItr.hasNext()){
                Row woStates = (Row)rowItr.next();
                long curTime = System.currentTimeMillis();
                woStates.set("LAST_TECH_UPDATE", curTime);
                isModified = true;
           }
       }else{
            logger.log(Level.INFO, "LUT Not set due to Global Config Data for Action ::: {0}", action.toString());
       }
       
       return isModified;
   }
   
   /**
    * Only WORKORDERID and LAST_TECH_UPDATE are fetched. The database is written only when the row
    * exists and the action is enabled in GlobalConfig.
    */
   public void setLastUpdateTimeInDB(long workorderId, WOAction action) throws Exception{
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
       sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
       sql.addSelectColumn(Column.getColumn("WorkOrderStates","LAST_TECH_UPDATE"));
       Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(workorderId), 0);
       sql.setCriteria(criteria);
       DataObject woDO = DataAccessUtil.getInstance().get(sql);
       
       if(!woDO.isEmpty()){
           boolean isModified = setLastUpdateTimeInDO(woDO, action);
           if(isModified){
               ResourcesUtil.getInstance().update(woDO);
           }
       }
   }
	
	/**
	 * Stores the description as an HTML attachment on the request and points
	 * WorkOrderToDescription at it. Any exception is logged and swallowed, so callers get no
	 * signal of failure.
	 */
	public void moveRequestDescriptionAsAttachment(String desc,DataObject daob){
        try {
        	logger.log(Level.FINE, "inside adding Request Description As Attachment");
        	// The length recorded for the attachment is the character count of desc, not a byte
        	// count.
        	Integer attLength = desc.length();
        	String attModule = "Request";
        	Long attCreator = HdServiceDeskUtil.getInstance().getSystemUser();
        	Row workorderRow = daob.getRow("WorkOrder");
        	logger.log(Level.FINE, "inside adding Request Description As Attachment and workorderRow is "+ workorderRow);	
        	Long attModID = (Long)workorderRow.get("WORKORDERID");
        	// The file name carries the current time down to milliseconds
        	// (MM_dd_yyyy_HH_mm_ss_SSS), so two moves in the same millisecond would get the same
        	// name.
        	String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS").format(new Long(new Date().getTime()));
        	String fileName = "FULL_DESCRIPTION_"+date+".html";           
        	// The temp file must exist before addAttachments runs with the same fileName and
        	// module.
        	AttachmentUtil.getInstance().tempFileCreationForRequest(desc, fileName, attModule);
        	DataObject obj = AttachmentUtil.getInstance().addAttachments(fileName, attLength.toString(), attModule, attCreator, attModID, System.currentTimeMillis(), desc, true);
        	Row sdeskdetails = obj.getFirstRow("SDeskAttachment");
        	Iterator tmpItr = daob.getRows("WorkOrderToDescription");
                // Only the first WorkOrderToDescription row is relinked. With none, the attachment
                // is still created but nothing points to it.
                if(tmpItr.hasNext()){
                    Row tmpRow = (Row) tmpItr.next();
                    tmpRow.set("ATTACHMENTID", sdeskdetails.get("ATTACHMENTID"));
                    daob.updateRow(tmpRow);
                }
        	ResourcesUtil.getInstance().update(daob);
     	}
    	catch (Exception ex) {
    		logger.log(Level.SEVERE, null, ex);
    	}
    }
	/**
	 * Returns a map from work order id to Long[4] task counts (see getTaskModel). Requests with no
	 * tasks have no entry.
	 */
	public HashMap getTasksForRequests(ArrayList requestIds) throws Exception
	{
		logger.log(Level.FINE,"Going to get the task count for requests");
		CVTableModel model = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
		HashMap requestIdHash = getTaskModel(model);
		logger.log(Level.FINE,"Obtained task count for requests");
		return requestIdHash;
	}
	/**
	 * Builds per-request counters: [0] all pending, [1] all completed, [2] pending owned by the
	 * current user, [3] completed owned by the current user. For example, one pending task of
	 * mine, one pending and one completed task of others gives {2, 1, 1, 0}. A null model yields
	 * an empty map.
	 */
	private  HashMap getTaskModel(CVTableModel model) throws Exception
	{
		HashMap requestIdHash = new HashMap();
		if(model == null){
			return requestIdHash;
		}
		int rowCount = model.getRowCount();
		
		for (int i = 0; i < rowCount; i++) {
			// Model columns used are 0 task, 1 work order, 3 owner and 4 status. Column 2 is not
			// read.
			Long taskId = (Long) model.getValueAt(i,0);
			Long woId = (Long) model.getValueAt(i,1);
			Long ownerId = (Long) model.getValueAt(i,3);
			Long statusId = (Long) model.getValueAt(i,4);
			// The array stays in the map, so incrementing its slots updates the stored counts in
			// place.
			Long[] dataArray = (Long[]) requestIdHash.get(woId);
			if(dataArray == null)
			{
				 dataArray= new Long[] {new Long(0), new Long(0), new Long(0), new Long(0)};
				requestIdHash.put(woId, dataArray);
			}
			Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
			boolean isPending = !(TaskUtils.getInstance().isCompletedTask(statusId));
			logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}", new Object[]{woId, ownerId, currentUserId});
			// Tasks with no owner count only toward the totals in slots 0 and 1.
			if(ownerId !=null && ownerId.equals(currentUserId)) {
				if(isPending)
				{
					dataArray[0]++;
					dataArray[2]++;
				}
				else
				{
					dataArray[1]++;
					dataArray[3]++;
				}
				  
			}
			else{
				if(isPending)
				{
					dataArray[0]++;
				}
				else
				{
				dataArray[1]++;
				}
			}
			logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}", new Object[]{woId,ownerId, statusId, taskId});
		}
		return requestIdHash;
	}
        /**
         * Task counts show by default. Only a stored PARAMVALUE of "false" (any case) hides them.
         * A missing row means show.
         */
        public boolean canShowTaskCount() throws Exception {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", 2, false);
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                String display = (String) r1.get("PARAMVALUE");
                if ("false".equalsIgnoreCase(display)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same default-on rule as canShowTaskCount, for the count shown above the list view.
         */
        public boolean canShowTaskCountAboveListView() throws Exception {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_Above_Request_ListView", 2, false);
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                String display = (String) r1.get("PARAMVALUE");
                if ("false".equalsIgnoreCase(display)) {
                    return false;
                }
            }
            return true;
        }
        /**
         * Falls back to "Open_System" when the user has no saved view.
         */
        public String getViewNameForUser() throws Exception
        {
            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
            String viewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_VIEWNAME");
            if (viewName == null) {
                viewName = "Open_System";
            }
            return viewName;
        }
        /**
         * May return null when no global view preference is saved.
         */
        public String getGlobalViewNameForUser() throws Exception
        {
            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
            String gViewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_GLOBALVIEWNAME");
            return gViewName;
        }
        public Integer getCountForUserView() throws Exception
        {
            String viewName = getViewNameForUser();
            String globalViewName = getGlobalViewNameForUser();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Integer viewCount = getCountForView(viewName, globalViewName, userId);
            logger.log(Level.FINE,"View count for view {0} : Global view : {1} is {2}",new Object[]{viewName,globalViewName,viewCount});
            return viewCount;
        }
	/**
	 * Maps a list-view name to its display resource key. Unknown names get the general filter key.
	 * The map is filled on the first call and reused afterwards.
	 */
	public static String getDisplayNameForRequestListView(String viewName) throws Exception
        {
            if(displayNameMap == null)
            {
                  displayNameMap = new HashMap();
                  displayNameMap.put("MyOpen_Or_Unassigned", "sdp.requests.viewrequest.myopenorunassigned");
                  displayNameMap.put("Unassigned_System", "sdp.requests.viewrequest.unassignedrequests");
                  displayNameMap.put("Unassigned_Overdue_System", "sdp.requests.viewrequest.unassignedoverduerequests");
                  displayNameMap.put("Open_User", "sdp.requests.viewrequest.myopenrequests");
                  displayNameMap.put("Onhold_User", "sdp.requests.viewrequest.myrequestsonhold");
                  displayNameMap.put("Overdue_User", "sdp.requests.viewrequest.myoverduerequests");
                  displayNameMap.put("All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests");
                  displayNameMap.put("All_Pending_Requests_Tasks_User", "sdp.requests.viewrequest.mypendingrequestsandtasks");
                  displayNameMap.put("Due_Today_User", "sdp.requests.viewrequest.myrequestsduetoday");
                  displayNameMap.put("All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests");
                  displayNameMap.put("My_Pending_Approval", "sdp.requests.viewrequest.mypendingapproval");
                  displayNameMap.put("All_User", "sdp.requests.viewrequest.allmyrequests");
                  displayNameMap.put("Open_System", "sdp.requests.viewrequest.openrequests");
                  displayNameMap.put("Onhold_System", "sdp.requests.viewrequest.requestsonhold");
                  displayNameMap.put("Overdue_System", "sdp.requests.viewrequest.overduerequests");
                  displayNameMap.put("Overdue_System_Today", "sdp.requests.viewrequest.requestsduetoday");
                  displayNameMap.put("Pending_Approval", "sdp.requests.viewrequest.pendingapproval");
                  displayNameMap.put("All_Pending", "sdp.requests.viewrequest.allpendingrequests");
                  displayNameMap.put("All_Completed", "sdp.requests.viewrequest.allcompletedrequests");
                  displayNameMap.put("Waiting_Update", "sdp.requests.viewrequest.requester.waitingformyupdate");
                  displayNameMap.put("Updated_By_Me", "sdp.requests.viewrequest.requester.updatedbyme");
                  displayNameMap.put("Unassigned_Overdue_System", "sdp.requests.viewrequest.unassignedoverduerequests");
                  displayNameMap.put("Assigned_Overdue_System", "sdp.requests.viewrequest.assignedoverduerequests");
                  displayNameMap.put("Assigned_System", "sdp.requests.viewrequest.assignedrequests");
                  displayNameMap.put("All_Requests", "sdp.requests.viewrequest.allrequests");
                  displayNameMap.put("Trash", "TRASH");
            }
            String dispName = (String)displayNameMap.get(viewName);
            if(dispName == null)
            {
                dispName = "sdp.request.listview.filter.general";
            }
            return dispName;
        }
        /**
         * Reads colName from the first matching row of tableName where colToMatch equals
         * requestId.
         */
        public Object getRequestValue(String tableName, String colName, Long requestId, String colToMatch) throws Exception
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, 0);
            Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
            return value;
        }
        /**
         * Only WorkOrder and WorkOrderStates (any case) are queried. Any other table name, or no
         * match, returns null.
         */
        public Row getRequestRow(String tableName, Long requestId) throws Exception
        {
            Row row=null;
            if("workorder".equalsIgnoreCase(tableName)||"workorderstates".equalsIgnoreCase(tableName))
            {
                Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName, c);
                if(!dObj.isEmpty())
                {
                    row = dObj.getRow(tableName);
                }
            }
            return row;            
        }
        /**
         * True only when the request exists, has no responded time recorded (null or not
         * positive), and is not a catalog template.
         */
        public boolean canSupportRespondedDate(Long requestId) throws Exception
        {
            boolean supportRespondedDate=false;
            Row row = getRequestRow("WorkOrder", requestId);
            if(row != null)
            {
                Long respondedDate =(Long)row.get("RESPONDEDTIME");
                Boolean isCatalog = (Boolean)row.get("IS_CATALOG_TEMPLATE");
                if((respondedDate == null || respondedDate <=0) && !isCatalog)
                {
                    supportRespondedDate = true;
                }
            }
            return supportRespondedDate;
        }
        /**
         * Opt-in: needs the Respondedtime_Through_Notes setting to be "true". A missing setting
         * means false, unlike the default-on task count settings.
         */
        public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception
        {
            boolean toReturn = false;
            if(canSupportRespondedDate(requestId))
            {
                DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"Request", 2, false);
                Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Respondedtime_Through_Notes", 2, false);
                c1 = c1.and(c2);
                Iterator iter = dobj.getRows("GlobalConfig", c1);
                if(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    String value = (String)row.get("PARAMVALUE");
                    if("true".equalsIgnoreCase(value))
                    {
                        toReturn = true;
                    }
                }
            }
            return toReturn;
        }
        /**
         * Opt-in: needs the Respondedtime_Through_WorkLog setting to be "true" as well as
         * canSupportRespondedDate.
         */
        public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception
        {
            if(canSupportRespondedDate(requestId))
            {
                String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
                if("true".equalsIgnoreCase(workLogFirstResponse))
                {
                    return true;
                }
            }
            return false;
        }
        /**
         * Overwrites RESPONDEDTIME without checking the current value. Callers gate this with the
         * canSupport checks.
         */
        public void setRespondedTime(Long workorderId, Long time) throws Exception
        {
            UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderId,0);
            uq.setCriteria(c);
            uq.setUpdateColumn("RESPONDEDTIME", time);
            ResourcesUtil.getInstance().update(uq);
        }
        public void setResponseTimeThroWorkLog(WorkLogForm worklogForm) throws Exception
        {
            String markFirstResponse = worklogForm.getMarkFirstResponse();
            // Accepts "on" (a checked HTML checkbox) as well as "true".
            if(("on".equalsIgnoreCase(markFirstResponse) || "true".equalsIgnoreCase(markFirstResponse)) && canSupportRespondedDateThroWorkLog(worklogForm.getAssociatedEntityID()))
            {
                // One timestamp is written to both the database and the form so the two agree.
                Long respondedTime = System.currentTimeMillis();
                setRespondedTime(worklogForm.getAssociatedEntityID(), respondedTime);
                worklogForm.setRequestRespondedTime(respondedTime);
            }
        }
    /**
     * Defaults to editable. A closed request is editable only with the EditClosedRequest role. On
     * any exception the request stays editable.
     */
    public boolean isEditableIfClosed(DataObject personalityDO) {
        boolean isRequestEditable = true;
        try {
            boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);
            if (isRequestClosed && !(ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))) {
                isRequestEditable = false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }

    /**
     * Returns false when the DataObject has no WorkOrderStates, when the status is not Closed, and
     * on any exception.
     */
    public boolean checkIfRequestIsClosed(DataObject personalityDO) {
        try {
            if (!personalityDO.containsTable("WorkOrderStates")) {
                return false;
            }
            Row wosRow = personalityDO.getRow("WorkOrderStates");
            Long statusID = (Long) wosRow.get("STATUSID");
            Long closedStatusID = sdUtil.getStatusID("Closed");
            if (statusID.longValue() != closedStatusID.longValue()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
            return false;
        }
    }

    /**
     * Adds comma-joined TO and CC addresses to the caller's table and returns that same table. BCC
     * and other types are ignored. For example, TO a, TO b, CC c gives TOADDRESS "a,b" and
     * CCADDRESS "c". A key is put only when at least one address of that type exists.
     */
    public Hashtable getRecipientDetails(Hashtable woRecipientHash, Long woID) throws Exception {
        Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
        SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join woRecipiJoin = new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        woSQImpl.addJoin(woRecipiJoin);
        woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        woSQImpl.setCriteria(critWO);
        DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
        if (woRecipientDO.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = woRecipientDO.getRows("WorkOrder_Recipients");
            String toAddress = null;
            String ccAddress = null;

            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    if (toAddress != null) {
                        toAddress = toAddress + "," + recipientmailID;
                        continue;
                    }

                    toAddress = recipientmailID;
                    continue;
                }

                if (recipientType != null && recipientType.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress = ccAddress + "," + recipientmailID;
                        continue;
                    }

                    ccAddress = recipientmailID;
                }
            }

            if (toAddress != null) {
                woRecipientHash.put("TOADDRESS", toAddress);
            }

            if (ccAddress != null) {
                woRecipientHash.put("CCADDRESS", ccAddress);
            }
        }

        return woRecipientHash;
    }

    /**
     * Looks up REQUESTERID for one work order.
     */
    public long getWorkOrderRequesterID(long workorderid) throws Exception {
        Long userID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workorderid), 0);
        sql.setCriteria(woCrit);
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if (!woDO.isEmpty()) {
            userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
        return userID;
    }

    /**
     * Returns null when the work order is absent or has no OBOID.
     */
    public Long getWorkOrderOBOID(Long workorderid) throws Exception {
        Long userID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0);
        sql.setCriteria(woCrit);
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if (!woDO.isEmpty() && woDO.getFirstValue("WorkOrder", "OBOID") != null) {
            userID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");;
        }
        return userID;
    }
	
	private static String encodeHtml(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for(char ch : value.toCharArray())
		{
			switch(ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	/*
	 * Builds the request history entry shown to the user: for a history row it
	 * picks the display label, background colour, description and operation text
	 * according to the operation type, using the user's type and the history diff
	 * rows, and stores them as request attributes.
	 */
	public boolean populateRequestHistory(HttpServletRequest request,DataObject dObject,Row row,HashMap tempNameToDBName, Long serviceTempId, Object requestTemplate, Long requestTempId) throws Exception
	{
		try {
		SDResourceBundle bnd = new SDResourceBundle(request);
		Long userID = ServiceDeskUtil.getInstance().getUserId();
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
		Boolean displayHistory = true;
		String bgColName = "#E6F5E2";
		String operationStr = "-";
		String operationDesc = null;
		String operationDescTemp = null;
		
		String owner = HdServiceDeskUtil.getInstance().getUserName((Long)row.get("OPERATIONOWNERID"));
		String operationTime =  SDUtil.getTimeAsString(userID,(Long)row.get("OPERATIONTIME"),"N/A");
		String operation =  (String)row.get("OPERATION");
		if(operation == null)
		{
			return false;
		}
		String dispOpn = bnd.getString("sdp.requests.history.updated");
		
		if(operation.equals("CREATE"))
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.created");
		}
		else if(operation.equals("UPDATE"))
		{
			bgColName = "#F9F7D5";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("CLOSE"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.history.closed");
		}
		else if(operation.equals("RESOLVED"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.common.resolved");

		}
		else if(operation.equals("COMPLETED"))
		{
			bgColName = "#BBDFE0";
			dispOpn = bnd.getString("sdp.requests.history.completed");
		}
		else if(operation.equals("ASSIGN"))
		{
			bgColName = "#FFDFE0";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("DISSOCIATED"))
		{
			bgColName = "#FFDFE0";
			dispOpn = bnd.getString("sdp.requests.history.updated");
		}
		else if(operation.equals("COPY"))
		{
			bgColName = "#HHDFE0";
			dispOpn = bnd.getString("sdp.requests.history.copied");
		}
		else if(operation.equals("ACTION"))
		{
		        if(!sdUserType.equals("Technician")){
                    return false;
                }
			bgColName = "#HHDFE0";
			dispOpn = "Action";
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.history.action", new Object[]{operationStr});
			
		}
		else if(operation.equals("ACTION RESULT"))
		{
                        if(!sdUserType.equals("Technician")){
                            return false;
                        }
			bgColName = "#HHDFE0";
			dispOpn = "Action";
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = operationStr.split("@@@");
			if(values.length == 2){
				operationStr = bnd.getString("sdp.request.history.action.result", new Object[]{values[0], values[1]});
			}
		}
		else if(operation.equals("RESOLUTION ADD"))
		{
			dispOpn = bnd.getString("sdp.requests.history.resolutionadded");
		}
		else if(operation.equals("RESOLUTION UPDATE"))
		{
			dispOpn = bnd.getString("sdp.requests.history.resolutionupdated");
		}
		else if(operation.equals("REQAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.submission");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.submittedto", new Object[]{operationStr});
		}
                else if(operation.equals("Approve"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.approve.apprstatus");
			operationStr = bnd.getString("sdp.purchase.printpreview.approvedby")+" "+(String)row.get("DESCRIPTION");
		}
                else if(operation.equals("Reject"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.approve.apprstatus");
			operationStr = bnd.getString("sdp.puchase.POStatusChange.title6")+" "+(String)row.get("DESCRIPTION");
		}
                else if(operation.equals("RESENDAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.resendapproval");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.resendapprovalto", new Object[]{operationStr});
		}
		else if(operation.equals("DELETEAPPROVAL"))
		{
			if(!sdUserType.equals("Technician") && !("true").equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())) {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.deleteapproval");
			operationStr = (String)row.get("DESCRIPTION");
			operationStr = bnd.getString("sdp.request.approval.deleteapprovalmsg", new Object[]{operationStr});
		}
		else if(operation.equals("STOPTIMER"))
		{
                    if(!sdUserType.equals("Technician"))
                        {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.stoptimer");
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
			operationStr = bnd.getString("sdp.request.approval.timer.stop", values);
		}
		else if(operation.equals("STARTTIMER"))
		{
                    if(!sdUserType.equals("Technician"))
                        {
                            return false;
                        }
			dispOpn = bnd.getString("sdp.request.approval.starttimer");
			operationStr = (String)row.get("DESCRIPTION");
			String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(operationStr, ","));
			operationStr = bnd.getString("sdp.request.approval.timer.start", values);
                }
		else if(operation.equals("REQHOLD"))
		{
			bgColName = "#AADFE0";
			dispOpn = bnd.getString("sdp.requests.common.timerstopped");
			operationDesc = encodeHtml((String)row.get("DESCRIPTION"));
			if(operationDesc == null){
				operationDesc = "-";
			}
		}
		else if(operation.equals("REQUNHOLD"))
		{
			bgColName = "#AADFE0";
			dispOpn = bnd.getString("sdp.requests.common.timerstarted");
			operationDesc = encodeHtml((String)row.get("DESCRIPTION"));
			if(operationDesc == null){
				operationDesc = "-";
			}
		}		
		else if(operation.equals("SPLIT"))
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.split");
			operationDesc = (String)row.get("DESCRIPTION");
			if(operationDesc == null){
			operationDesc = "-";
			}
			else{
				operationDescTemp = "This request was split as a New request from Request ID";
				String reqId = operationDesc.substring(operationDescTemp.length());
				operationDesc = bnd.getString("sdp.workorder.history.split")+reqId;
				}
		}

		else if(operation.equals("SPLITTEDFROM") )
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.split");
			operationDesc = (String)row.get("DESCRIPTION");
			if(operationDesc == null){
			operationDesc = "-";
			}
			else{
					operationDescTemp = "New request created from this request, with Request ID";
					String reqId = operationDesc.substring(operationDescTemp.length());
					operationDesc = bnd.getString("sdp.workorder.history.splittedfrom")+reqId;
				}
		}

		else if(operation.equals("MERGEWITH"))
		{
			bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.merged");
			  Long parentWoID =(Long) row.get("WORKORDERID");
			  operationDesc = (String)row.get("DESCRIPTION");
			  if(operationDesc == null){
			  operationDesc = "-";
			  }
			  else{
			  	operationDescTemp = "merged with this request";
			  	String conversationOpDescTemp = "is added as conversation for the request.";
			  	if(operationDesc.indexOf(conversationOpDescTemp)!=-1){//condition to check if description of history has "is added as conversation for the request."
			  		 String reqId = operationDesc.substring(("Request ID").length(),(operationDesc.length()-conversationOpDescTemp.length()));
					 operationDesc = bnd.getString("sdp.workorder.history.conversation.mergewith",new Object[]{reqId});
			  	}
			  	else{

					 String reqId = operationDesc.substring(("Request ID").length(),(operationDesc.length()-operationDescTemp.length()));
					 if(!sdUserType.equals("Technician"))
				 	 {
						 reqId = ConversationUtil.getInstance().getPublicConvID(reqId,parentWoID);
						 if(reqId.equals("")){
						 	displayHistory= false;
						 	return false;
						 }
			 		}
					 operationDesc = bnd.getString("sdp.workorder.history.mergewith",new Object[]{reqId});
				 }
			  }
		}
		else if(operation.equals("MERGE"))
                {
                        bgColName = "#FFFFCC";
                        dispOpn = bnd.getString("sdp.requests.history.merged");
                          operationDesc = (String)row.get("DESCRIPTION");
                          if(operationDesc == null){
                              operationDesc = "-";
                          }
                          else{
                                operationDescTemp = "This request was merged with Request ID";
                                String reqId = operationDesc.substring(operationDescTemp.length());
                                operationDesc = bnd.getString("sdp.workorder.history.merge")+reqId;
                            }
                }
		else if(operation.equals("DELETE"))
		{
			bgColName = "#FFCCCC";
			dispOpn = bnd.getString("sdp.requests.history.notedeleted");
		}
		else if(operation.equals("RESTORE") )
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.restored");
		}
		else if(operation.equals("ONHOLDSCHEDULE"))
		{
			bgColName = "#E6F5E2";
			dispOpn = bnd.getString("sdp.workorder.onholdschedule.display");
			operationStr = "";
			if(row.get("DESCRIPTION")!=null)
			{
				String descriptionFromHistory = (String)row.get("DESCRIPTION");
				org.json.JSONObject description = new org.json.JSONObject(descriptionFromHistory);
				String viewDescription= null;
				if(description!=null)
				{
					if(description.isNull("SCHEDULECANCEL")==false){
						bgColName = "#AADFE0";
						viewDescription = bnd.getString((String)description.get("SCHEDULECANCEL"));
					}
					if(description.isNull("NOSCHEDULE")==false){
						viewDescription = (String)description.get("NOSCHEDULE");
						bgColName = "#AADFE0";
					}
					else{
						if(description.isNull("STATUS")==false && description.isNull("USER")==false && description.isNull("SCHEDULEDTIME")==false ){
							String statusName = (String)description.get("STATUS");
							String userName = (String)description.get("USER");
							String scheduledTime =  SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)description.get("SCHEDULEDTIME"),"N/A");
							viewDescription = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[] {statusName,scheduledTime,userName});
						}
					}
					if(description.isNull("REASON")==false)
					{	operationDesc = encodeHtml((String)description.get("REASON"));
					}
				}
				if(viewDescription!=null)
				{	operationStr = viewDescription;
				}
				
			}

		}
		else if(operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM"))//from link Request
		{
			if(!sdUserType.equals("Technician")) { 
					return false;
	        }
		bgColName = "#E6F5E2";
		dispOpn = bnd.getString("sdp.requests.view.linked.history");
		}
		else if(operation.equalsIgnoreCase("DELINKREQUEST")|| operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
		{
			if(!sdUserType.equals("Technician")) {
					return false;
	        }
			bgColName = "#E6F5E2";
		dispOpn = bnd.getString("sdp.requests.view.delinked.history");
		}
		else if(operation.equals("ADD RESOURCES"))
		{
			dispOpn = "Resource Added";
			bgColName = "#E6F5E2";
			operationDesc = (String)row.get("DESCRIPTION");
			operationStr = "Operation : ADD RESOURCES, Performed by "+owner;
		}
		else if(operation.equals("UPDATE RESOURCES"))
		{
			dispOpn = "Resources Updated";
			bgColName = "#E6F5E2";
			operationStr = "Operation : UPDATE RESOURCES, Performed by "+owner;
			operationDesc = (String)row.get("DESCRIPTION");
		}
		else if(operation.equals("REQ_CONVER"))
		{
				bgColName = "#FFFFCC";
			dispOpn = bnd.getString("sdp.requests.history.merged");
			operationDesc = (String)row.get("DESCRIPTION");
			
			boolean isPublic = ConversationUtil.getInstance().getConversationType(new Long(operationDesc));                
			operationStr = bnd.getString("sdp.requests.history.operation")+" :"+bnd.getString("sdp.request.history.conversation")+" ,"+ bnd.getString("sdp.requests.history.performedby")+" :"+owner;
			operationDesc = bnd.getString("sdp.request.conversation.history.message", new Object[]{operationDesc});
			if(!sdUserType.equals("Technician") && !isPublic){
				displayHistory= false;
			}
		
		}
		else if(operation.equals("EDITORCHANGED"))
		{
                    if(!sdUserType.equals("Technician")) {
                        return false;
                    }
		dispOpn = bnd.getString("sdp.requests.history.updated");
		operationStr = (String)row.get("DESCRIPTION");
		
		}
		else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE"))
		{
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName = "#FFFFCC";
		dispOpn = bnd.getString("sdp.requests.history.updated");
		operationDesc = (String)row.get("DESCRIPTION");
		
		Long historyId = (Long) row.get("HISTORYID");
		String isPublic = ConversationUtil.getInstance().getRequestHistoryPreviousValue(historyId);
		
		if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("0")){
			operationDesc = bnd.getString("sdp.request.conversation.typechange.privatetopublic", new Object[]{operationDesc});
		}else if(operation.equals("UPDATE_CONVTYPE") && isPublic.equals("1")){
			operationDesc = bnd.getString("sdp.request.conversation.typechange.publictoprivate", new Object[]{operationDesc});	
		}else if(operation.equals("UPDATE_NOTIFYTYPE") && isPublic.equals("0")){
			operationDesc = bnd.getString("sdp.request.notification.typechange.privatetopublic", new Object[]{operationDesc});	
		}else{
			operationDesc = bnd.getString("sdp.request.notification.typechange.publictoprivate", new Object[]{operationDesc});	
		}
				
		operationStr = bnd.getString("sdp.request.conversation.typeChanged",
				new Object[] {owner});
		}
		else if("ONBEHALFOF".equals(operation)) {
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.createdonbehalfof");
		}
		else if("ADDREQUESTDEPENDENCY".equals(operation)) {
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.adddependency");
		}
		else if("DELETEREQUESTDEPENDENCY".equals(operation)) {
			if(!sdUserType.equals("Technician")) {
					return false;
			}
			bgColName="#E6F5E2";
			dispOpn = bnd.getString("sdp.requests.history.removedependency");
		}
		StringUtil stringUtil = new StringUtil(); 
		if(operation.equals("CREATE") || operation.equals("RESTORE") || operation.equals("CLOSE") || operation.equals("RESOLVED") || operation.equals("COPY") || operation.equals("DELETE") || operation.equals("COMPLETED") || operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST"))
		{
			StringBuffer sb = new StringBuffer();
			if(!operation.equals("LINKREQUEST") && !operation.equals("DELINKREQUEST")){
				sb.append(bnd.getString("sdp.requests.history.operation"));
				sb.append(" : ");
				sb.append(operation);
				sb.append(" , ");sb.append(bnd.getString("sdp.requests.history.performedby"));sb.append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			}
			
			if(operation.equals("CLOSE") || operation.equals("COMPLETED") || operation.equals("RESOLVED") || operation.equals("LINKREQUEST") || operation.equals("DELINKREQUEST")){
				String comment = (String)row.get("DESCRIPTION");
				if((comment != null) && (!(comment.equals("")))){
                                        try{
					comment  = bnd.getString(comment);
                                        }
                                        catch(MissingResourceException e)
                                        {
                                            logger.log(Level.FINE,"cannot find resource key in closure comment");
                                        }
					sb.append(", ");
					sb.append(bnd.getString("sdp.project.projectattribute.comment")).append(" : ");
                                        sb.append(encodeHtml(comment));
				}									
			}
			operationStr = sb.toString();
			if(operation.equals("CREATE") || operation.equals("DELETE") || operation.equals("COPY")){
											
						Long historyId =  (Long)row.get("HISTORYID");
			    		Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			    		Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
						String currentNote= null;
			    		while(diffIterator.hasNext()){
			    				Row diffRow = (Row)diffIterator.next();
								String columnName = (String)diffRow.get("COLUMNNAME");
								if(columnName.equals("NOTE")){
									if(operation.equals("CREATE")){
									dispOpn = bnd.getString("sdp.requests.history.notecreated");
									}
									currentNote = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR>"+columnName+"  "+currentNote);
									if(!sdUserType.equals("Technician")){//check for user permission
										displayHistory = false;
									}
								}else if("RESPONDEDTIME".equalsIgnoreCase(columnName)){
									String respondedDateStr =getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR> ").append(bnd.getString("sdp.request.history.respondeddate",new Object[] {respondedDateStr}));
								}
								if("ATTACHMENT".equals(columnName)){
									if(operation.equals("CREATE")){
										dispOpn = bnd.getString("sdp.requests.history.attachmentcreated");
									}
									currentNote = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
									sb.append("<BR>"+columnName+"  "+currentNote);
								}
								if(columnName.equals("TECHAUTOASSIGN")) {
			    					sb.append("<br>");
			    					sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
								}
						}
			}
			operationStr = sb.toString();
		}
		else if(operation.equalsIgnoreCase("LINKREQUESTFROM") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
		{
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",c);
			if(diffRow != null){
				Object hId = row.get("WORKORDERID");
				if(hId != null){
					hId = hId.toString();
				}
				if(operation.equalsIgnoreCase("LINKREQUESTFROM")){
					String reqId = (String)diffRow.get("CURRENT_VALUE");
					String descript = row.get("DESCRIPTION").toString();
					if(descript.contains("COMMENTS")){
						operationStr = bnd.getString("sdp.requests.history.linkrequestfrom",new Object[]{reqId,hId,encodeHtml(descript.substring(descript.indexOf("COMMENTS")))})+" ";
					}
					else{
						operationStr = bnd.getString("sdp.requests.history.linkrequestfrom",new Object[]{reqId,hId,""})+" ";
					}
				}
				else if(operation.equalsIgnoreCase("LINKREQUESTTO")){
					String descript = row.get("DESCRIPTION").toString();
					String reqId = (String)diffRow.get("CURRENT_VALUE");
					if(descript.contains("COMMENTS")){
						operationStr = bnd.getString("sdp.requests.history.linkrequestto",new Object[]{hId,reqId,encodeHtml(descript.substring(descript.indexOf("COMMENTS")))})+" ";
					}
					else{
						operationStr = bnd.getString("sdp.requests.history.linkrequestto",new Object[]{hId,reqId,""})+" ";
					}
				}
				else if(operation.equalsIgnoreCase("DELINKREQUESTFROM")){
					String reqId = (String)diffRow.get("PREV_VALUE");
					operationStr = bnd.getString("sdp.requests.history.delinkrequestfrom",new Object[]{reqId,hId});
				}
				else if(operation.equalsIgnoreCase("DELINKREQUESTTO")){
					String reqId = (String)diffRow.get("PREV_VALUE");
					operationStr = bnd.getString("sdp.requests.history.delinkrequestto",new Object[]{hId,reqId});
				}
			}
		}
		else if(operation.equals("ASSIGN")){
			Long historyId =  (Long)row.get("HISTORYID");
		    Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
		    Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
		    String ownerStr =null;
		    String prevOwnerStr = null;
					boolean byTechAutoAssign = false;
		    if(diffIterator.hasNext()){
		    		Row diffRow = (Row)diffIterator.next();
					String columnName = (String)diffRow.get("COLUMNNAME");
					ownerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
					prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
                                        if(diffIterator.hasNext())
                                        {
                                            diffRow = (Row)diffIterator.next();
                                            String colName = (String)diffRow.get("COLUMNNAME");
                                            if("TECHAUTOASSIGN".equals(colName))
                                            {
                                                byTechAutoAssign = true;
                                            }
                                        }
		    }
                    if(sdUserType.equals("Technician") || WOTemplateUtil.getInstance().templateColRenderable(requestTempId.toString(), "Technician")){
			StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestassigned"));sb.append(" : ");sb.append(ownerStr); 
			if(prevOwnerStr != null){
				sb.append(" ").append(bnd.getString("sdp.requests.history.from")).append(" : ");sb.append(prevOwnerStr);
			}
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			if(byTechAutoAssign)
                        {
                            sb.append("<br>");
                            sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
                        }
			operationStr = sb.toString();
			}
		}

		else if(operation.equals("REQHOLD")){
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");sb.append(bnd.getString("sdp.requests.common.timerstopped")); 
			
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}

		else if(operation.equals("REQUNHOLD")){
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.operation")).append(" : ");sb.append(bnd.getString("sdp.requests.common.timerstarted")); 
			
			sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("SPLIT"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestsplit"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("SPLITTEDFROM"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestsplit"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("MERGE"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestmerged"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : "); sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("MERGEWITH"))
		{
				StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.requestmerged"));sb.append(" , ").append(bnd.getString("sdp.requests.history.performedby")).append(" : ");sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}
		else if(operation.equals("UPDATE"))
		{
			StringBuffer sb = new StringBuffer();
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			String currentValue=null,prevValue=null;
			boolean isFirst = true;
			if(diffIterator.hasNext()==false){
				sb.append(bnd.getString("sdp.requests.history.updatedby",new Object[] {getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request)}));
				sb.append("<br>");
				String reason = encodeHtml((String)row.get("DESCRIPTION"));
				if(reason != null && !reason.equals("")){
					sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");sb.append(reason);sb.append("<br>");
				}
			}
			else{
				String str = null;
                                while(diffIterator.hasNext())
                                {
                                    Row diffRow = (Row)diffIterator.next();
                                    String colName = (String)diffRow.get("COLUMNNAME");
                                    String current_value = (String)diffRow.get("CURRENT_VALUE");
                                    String prev_value = (String)diffRow.get("PREV_VALUE");
				   	String toBeChecked = colName;
						if(colName.equals("CLOSURECODEID") || colName.equals("CLOSURECOMMENTS")){
							logger.log(Level.FINE,"checking the sduser type");
							if(!sdUserType.equals("Technician")){//check for user permission
								continue;
							}
						}
                                                if(tempNameToDBName.containsKey(colName))
						{
                                                    toBeChecked = (String)tempNameToDBName.get(colName);
						}
                                                if((!sdUserType.equals("Requester") || requestTempId == null || WOTemplateUtil.getInstance().templateColRenderable(requestTempId.toString(), toBeChecked)) 
                                                        && !("ASSIGNEDTIME".equals(colName) && (current_value == null || current_value.equals("0") || prev_value == null || prev_value.equals("0")))){
                                                    currentValue = getInstance().resolveColumnValue(bnd,colName,current_value,request);
                                                    prevValue = getInstance().resolveColumnValue(bnd,colName,prev_value,request);
                                    
                                                    if("TECHAUTOASSIGN".equals(colName)) {
                                                            sb.append(bnd.getString("sdp.requests.taa.assignedthrutaa"));
                                                    } else {
                                                        if(!"NOTE".equals(colName)) {
                                                            if(isFirst) {
                                                                    sb.append(bnd.getString("sdp.requests.history.updatedby",new Object[] {getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request)}));
                                                                    sb.append("<br>");
                                                                    isFirst = false;
                                                                    String reason = encodeHtml((String)row.get("DESCRIPTION"));
                                                                    if(reason != null && !reason.equals("")){
                                                                            sb.append(bnd.getString("sdp.request.edit.reason")).append(" : ");sb.append(reason);sb.append("<br>");
                                                                    }
                                                            }
                                                            if((colName.indexOf("UDF_DOUBLE") >= 0) 
                                                                            && (currentValue != null && prevValue != null)) {	
                                                                            //Numeric UDF values are shown in decimal format
                                                              			if(!"None".equalsIgnoreCase(currentValue)) {
                                                                            	String fieldValueStr = currentValue.toString();
                                                                                double fieldValueDoub = Double.valueOf(fieldValueStr);
                                                                                currentValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
                                                                        }
                                                              			if(!"None".equalsIgnoreCase(prevValue)) {
                                                                            	String fieldValueStr = prevValue.toString();
                                                                                double fieldValueDoub = Double.valueOf(fieldValueStr);
                                                                                prevValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(fieldValueDoub);
                                                                        }
                                                            }
                                                            
                                                        }
                                                        else{
                                                                dispOpn = bnd.getString("sdp.requests.history.noteupdated");
                                                                if(!sdUserType.equals("Technician")){//check for user permission
                                                                        displayHistory = false;
                                                                        continue;
                                                                }
                                                                prevValue = "<BR>"+prevValue+"<BR><BR>&nbsp;";
                                                                currentValue = "<BR><BR>"+"<span class='curvalspn'>"+currentValue+"</span>";
                                                        }
                                                        if((prevValue != null) && (prevValue.equals(""))){
                                                            prevValue = bnd.getString("sdp.admin.requesterDef.none");
                                                        }
                                                        if((currentValue != null) && (currentValue.equals(""))){
                                                            currentValue = bnd.getString("sdp.admin.requesterDef.none");
                                                        }
                                                        str = bnd.getString("sdp.requests.history.modified",new Object[] {getInstance().resolveColumnName(bnd,colName,serviceTempId),prevValue,currentValue});
                                                        sb.append(str);sb.append("<br>");
                                                    }
				}

			 }
                         if(str==null)
                         {
                             return false;
                         }
		  }
		  operationStr = sb.toString();
		}
		else if(operation.equals("RESOLUTION ADD") || operation.equals("RESOLUTION UPDATE"))
		{
			StringBuffer sb = new StringBuffer();
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			String trimmedOwnerStr =null,ownerStr=null;
			String trimmedPrevOwnerStr,prevOwnerStr = null;
			Long diffID = null;
			while(diffIterator.hasNext())
			{
				Row diffRow = (Row)diffIterator.next();
				String columnName = (String)diffRow.get("COLUMNNAME");
				diffID = (Long)diffRow.get("HISTORYDIFFID");
				if(columnName.equals("RESOLUTION"))
				{	
					ownerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
					trimmedOwnerStr= stringUtil.getTrimmedString(ownerStr,35);
					prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
					trimmedPrevOwnerStr = stringUtil.getTrimmedString(prevOwnerStr,35);	
					if(trimmedPrevOwnerStr!=null)
					{
						sb.append(bnd.getString("sdp.requests.history.compareresol", new Object[]{
								"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"
								}));
                  	}
					else
					{
						sb.append(bnd.getString("sdp.requests.history.showresol", new Object[]{
								"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"}));
					}
				}
			}
			operationStr = sb.toString();
		}
		else if(operation.equals("DISSOCIATED"))
		{
				Long historyId =  (Long)row.get("HISTORYID");
				boolean byTechAutoAssign = false;
			    Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			    Iterator diffIterator = dObject.getRows("WorkOrderHistoryDiff",c);
			    String ownerStr =null;
			    String prevOwnerStr = null;
			    if(diffIterator.hasNext()){
			    		Row diffRow = (Row)diffIterator.next();
						String columnName = (String)diffRow.get("COLUMNNAME");
						ownerStr= getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"),request);
						prevOwnerStr = getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"),request);
			    }
				StringBuffer sb = new StringBuffer();
				sb.append(bnd.getString("sdp.request.history.tech", new Object[]{prevOwnerStr,ownerStr,owner}));
				operationStr = sb.toString();
		}

		else if(operation.contains("requestworklog")||operation.contains("requesttask"))
		{
			if(!sdUserType.equals("Technician")) {
				displayHistory = false;
				return false;
			}
			String key="sdp.project.history.taskadded";
			dispOpn = bnd.getString("sdp.itil.propview.added");
			if(operation.contains("DELETE")){
				dispOpn = bnd.getString("sdp.itil.propview.deleted");
				if(operation.contains("worklog")) {
					key = "sdp.project.history.taskworklogdelete";
				} else {
					key = "sdp.project.history.taskdelete";
				}
			}
			else if(operation.equals("UPDATE_requestworklog")){
				dispOpn = bnd.getString("sdp.requests.history.updated");
				key = "sdp.project.history.taskworklogupdated";
			}
			else if(operation.contains("worklog")) {
				key = "sdp.project.history.taskworklogadded";
			}
			operationDesc = "";
			operationStr = bnd.getString(key);
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator iter = dObject.getRows("WorkOrderHistoryDiff",c);
			String columnName = "";
			while(iter.hasNext()){
				Row taskDiffRow = (Row)iter.next();
				columnName = taskDiffRow.get("COLUMNNAME").toString();
				if(operation.equals("UPDATE_requestworklog")  && !com.calvodex.servicedesk.common.util.CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
					if("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)) {
						continue;
					}
				}
				operationDesc = operationDesc + com.calvodex.servicedesk.project.util.ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation,columnName,null,bnd);
				if(operationDesc.contains("Ts_")) {
					operationDesc = operationDesc.replace("Ts", "Timespent");
				}
				if(operation.contains("UPDATE") && (taskDiffRow.get("PREV_VALUE")!=null && !"-".equals(taskDiffRow.get("PREV_VALUE")))){
					operationDesc = operationDesc+"  "+bnd.getString("sdp.project.history.changedfrom")+" ";
					if(operation.contains("worklog") && Arrays.asList(com.calvodex.servicedesk.common.form.WorkLogForm.dateTimeAttributes).contains(columnName)) {
						operationDesc = operationDesc + com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("PREV_VALUE")+""));
					} else {
						operationDesc = operationDesc + encodeHtml(String.valueOf(taskDiffRow.get("PREV_VALUE")));
					}
					operationDesc = operationDesc+" "+bnd.getString("sdp.project.history.to");
				}
				if(operation.contains("worklog") && Arrays.asList(com.calvodex.servicedesk.common.form.WorkLogForm.dateTimeAttributes).contains(columnName)) {
					operationDesc = operationDesc +"  "+ com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(taskDiffRow.get("CURRENT_VALUE")+""))+"<br/>";
				} else {
					operationDesc = operationDesc +"  "+encodeHtml(String.valueOf(taskDiffRow.get("CURRENT_VALUE")))+"<br/>";
				}
			}
		}
		else if (operation.equals("ADD_requestResponse"))
		{
			if(!sdUserType.equals("Technician")) {
				displayHistory = false;
				return false;
			}
			operationStr = bnd.getString("sdp.requests.respondedtime.worklog");
			operationDesc = "";
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Iterator iter = dObject.getRows("WorkOrderHistoryDiff",c);
			String columnName = "";
			while(iter.hasNext()){
					Row taskDiffRow = (Row)iter.next();
					columnName = taskDiffRow.get("COLUMNNAME").toString();
					if("Chargeid".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null) {
						operationDesc = operationDesc + bnd.getString("sdp.requests.respondedtime.worklog.worklogid")+" : ";
						operationDesc = operationDesc +taskDiffRow.get("CURRENT_VALUE")+"<br/>";
					} else if("RequestRespondedTime".equals(columnName) && taskDiffRow.get("CURRENT_VALUE") != null) {
						operationDesc = operationDesc + bnd.getString("sdp.requests.newrequest.respondeddate") + " : ";
						operationDesc = operationDesc + com.adventnet.servicedesk.helpdesk.util.SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String)taskDiffRow.get("CURRENT_VALUE")),"")+"<br/>";
					}
			}
		}else if("ONBEHALFOF".equals(operation)){
			StringBuffer sb = new StringBuffer();
			sb.append(bnd.getString("sdp.requests.history.reqcreatedonbehalfof"));
			sb.append(" ");
			sb.append(getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",row.get("OPERATIONOWNERID").toString(),request));
			operationStr = sb.toString();
		}else if("ADDREQUESTDEPENDENCY".equals(operation)){
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append(row.get("DESCRIPTION").toString());
			operationStr = sb.toString();
		}else if("DELETEREQUESTDEPENDENCY".equals(operation)){
			StringBuffer sb = new StringBuffer();
			sb.append(" ");
			sb.append(row.get("DESCRIPTION").toString());
			operationStr = sb.toString();
		}else if("ASSOCIATE_PO".equals(operation) || "DETACH_PO".equals(operation) || "ASSOCIATED_TO_PO".equals(operation) || "DETACHED_FROM_PO".equals(operation) || "DELETE_PO".equals(operation)){
			Long historyId =  (Long) row.get("HISTORYID");
			Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",c);
			String poId = (String)diffRow.get("CURRENT_VALUE");
			if("ASSOCIATE_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.associated.fromreq.text",new Object[]{poId});
			} else if("DETACH_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.detached.fromreq.text", new Object[]{poId});
			} else if("ASSOCIATED_TO_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.associated.frompo.text")+poId;
			} else if("DETACHED_FROM_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.detached.frompo.text")+poId;
			} else if("DELETE_PO".equals(operation)) {
				operationStr = bnd.getString("sdp.workorder.history.delete.frompo.text", new Object[]{poId});
			}
		} else if("CI_ASSOCIATED".equals(operation) || "CI_DETACHED".equals(operation) || "CI_SET_TO_NULL".equals(operation))
		{
			bgColName = "#F9F2D5";
			Long historyId =  (Long)row.get("HISTORYID");
			Criteria crta = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),historyId,0);
			Row diffRow = dObject.getRow("WorkOrderHistoryDiff",crta);
			dispOpn =  bnd.getString("sdp.helpdesk.common.ci.association.changed");
			if("CI_ASSOCIATED".equals(operation)) {
				String dispValue= getInstance().resolveColumnValue(bnd,diffRow.get("COLUMNNAME").toString(),(String)diffRow.get("CURRENT_VALUE"),request);
				operationStr = bnd.getString("sdp.helpdesk.common.ci.associated",new Object[]{dispValue});
			}
			if("CI_DETACHED".equals(operation)) {
				String dispValue= getInstance().resolveColumnValue(bnd,diffRow.get("COLUMNNAME").toString(),(String)diffRow.get("CURRENT_VALUE"),request);
				operationStr = bnd.getString("sdp.helpdesk.common.ci.detached",new Object[]{dispValue});
			}
			if("CI_SET_TO_NULL".equals(operation)) {
				operationStr = bnd.getString("sdp.helpdesk.common.ci.settonone");
			}
		}
		request.setAttribute("displayHistory",displayHistory);
		request.setAttribute("bgColName",bgColName);
		request.setAttribute("dispOpn",dispOpn);
		request.setAttribute("owner",owner);
		request.setAttribute("operationTime",operationTime);
		 request.setAttribute("operationStr",operationStr);
		 request.setAttribute("operationDesc",operationDesc);
		
		 return true;
		 }
		 catch(Exception e)
		 {
                     e.printStackTrace();
                     return true;
                 }
                    
	}

    /** This method returns the Request description of the requests passed
     * @param requestIds, requestID ArrayList
     * @return returns HashMap with requestID and Request Description as key value pairs.
     */
    public HashMap<Long, String> getDescriptionForRequests(ArrayList requestIds) throws Exception
    {
        // SELECT W.WORKORDERID,W.DESCRIPTION FROM WorkOrder W where WORKORDERID in (9233,9230)
        SelectQueryImpl sql            = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));

        // 8 is the IN comparator
        Criteria          woCriteria          = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestIds
                                                             .toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long, String> requestDescHash = new HashMap<Long, String>();
        // Request IDs with no WorkOrder row get no entry, so callers must handle missing keys.
        // Duplicate IDs in the input yield one entry.
        DataObject        woDO                = DataAccessUtil.getInstance().get(sql);
        if (woDO != null)
        {
            Iterator itr = woDO.getRows("WorkOrder");
            while (itr.hasNext())
            {
                Row woRow = (Row) itr.next();
                requestDescHash.put((Long) woRow.get("WORKORDERID"), (String) woRow
                        .get("DESCRIPTION"));
            }
        }
        return requestDescHash;
    }

    /**
     * Treats the call as a non-API call, so the locale comes from the request when one is given.
     */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception
    {
        return getDefaultViews(request, false);
    }

    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception
    {
        SDResourceBundle bnd           = null;
        // Entries come out in CompareImpl order, not in the order of the put calls below. Keys
        // starting with "GROUPOPT" mark the start of a group of options.
        TreeMap          viewList      = new TreeMap(new CompareImpl());
        String           userType      = HdServiceDeskUtil.getInstance().getUserType();
        Long             userID        = HdServiceDeskUtil.getInstance().getUserId();

        // The request's locale is used only for non-API calls that have a request. Otherwise the
        // user's stored locale is looked up.
        if (request!=null && fromAPI==false)
        {
            bnd = new SDResourceBundle(request);
        }
        else{
            try{
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        if (userType != null && userType.equals("Technician"))
        {
            DataObject             queueTechDO = TechAutoAssignUtil.getInstance()
                                                                   .getQueueTechMappingDO();

            Criteria               userCrit = new Criteria(Column.getColumn("Queue_Technician",
                                                                            "TECHNICIANID"), userID,
                                                           0);
            Iterator               techQueueRows = queueTechDO.getRows("Queue_Technician", userCrit);

            Hashtable                allQueues      = getInstance().groupDefinition();
            // The "my queues" header and "ALL_QUEUE" are added only when the technician is mapped
            // to at least one queue.
            if (techQueueRows.hasNext())
            {
                viewList.put("GROUPOPT_MYGROUPS", bnd
                             .getString("sdp.requests.listview.myqueues"));
                String queueName = null;
                while (techQueueRows.hasNext())
                {
                    Row techRow = (Row) techQueueRows.next();
                    Long groupId = (Long) techRow.get("QUEUEID");
                    queueName = (String) allQueues.get(groupId);
                    // A queue name is listed once, even if several mapping rows lead to the same
                    // name.
                    if (!viewList.containsValue(queueName))
                    {
                        viewList.put(queueName + "_QUEUE", queueName);
                    }
                }
                viewList.put("ALL_QUEUE", bnd.getString("sdp.requests.listview.allmyqueues"));
                logger.log(Level.FINE, "viewList after getAsTreeMap " + viewList);
            }

            viewList.put("GROUPOPT1", bnd.getString("sdp.header.requests")); // NO I18N
            viewList.put("MyOpen_Or_Unassigned", bnd.getString("sdp.requests.viewrequest.myopenorunassigned")); // NO I18N
            viewList.put("Unassigned_System", bnd.getString("sdp.requests.viewrequest.unassignedrequests")); // NO I18N
            if (HdServiceDeskUtil.getInstance().isMSPLicense()){
             // The IT360 block below puts the same key, so either condition alone yields this
             // entry.
             viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests")); // NO I18N
            }
            viewList.put("Open_User", bnd.getString("sdp.requests.viewrequest.myopenrequests")); // NO I18N
            viewList.put("Onhold_User", bnd.getString("sdp.requests.viewrequest.myrequestsonhold")); // NO I18N
            viewList.put("Overdue_User", bnd.getString("sdp.requests.viewrequest.myoverduerequests")); // NO I18N
            viewList.put("All_Pending_User", bnd.getString("sdp.requests.viewrequest.allmypendingrequests")); // NO I18N
            viewList.put("All_Pending_Requests_Tasks_User", bnd.getString("sdp.requests.viewrequest.mypendingrequestsandtasks")); // NO I18N
            viewList.put("Due_Today_User", bnd.getString("sdp.requests.viewrequest.myrequestsduetoday")); // NO I18N
            viewList.put("All_Completed_User", bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
            viewList.put("My_Pending_Approval", bnd.getString("sdp.requests.viewrequest.mypendingapproval"));
            viewList.put("All_User", bnd.getString("sdp.requests.viewrequest.allmyrequests")); // NO I18N
            viewList.put("Open_System", bnd.getString("sdp.requests.viewrequest.openrequests")); // NO I18N
            viewList.put("Onhold_System", bnd.getString("sdp.requests.viewrequest.requestsonhold")); // NO I18N
            viewList.put("Overdue_System", bnd.getString("sdp.requests.viewrequest.overduerequests")); // NO I18N
            viewList.put("Overdue_System_Today", bnd.getString("sdp.requests.viewrequest.requestsduetoday")); // NO I18N
            viewList.put("Pending_Approval", bnd.getString("sdp.requests.viewrequest.pendingapproval"));//NO I18N
            viewList.put("All_Pending", bnd.getString("sdp.requests.viewrequest.allpendingrequests")); //NO I18N
            viewList.put("All_Completed", bnd.getString("sdp.requests.viewrequest.allcompletedrequests")); //NO I18N
            viewList.put("TRASH", bnd.getString("sdp.requests.viewrequest.trash")); //NO I18N
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                viewList.put("Waiting_Update",bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me",bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }
            String fromProduct=ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
            if(fromProduct!=null && fromProduct.equalsIgnoreCase("IT360"))
            {
                viewList.put("Unassigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.unassignedoverduerequests"));
                viewList.put("Assigned_Overdue_System", bnd.getString("sdp.requests.viewrequest.assignedoverduerequests"));
                viewList.put("Assigned_System", bnd.getString("sdp.requests.viewrequest.assignedrequests")); // NO I18N
            }
            if(!HdServiceDeskUtil.getInstance().disableAllRequestsView()){
                viewList.put("All_Requests", bnd.getString("sdp.requests.viewrequest.allrequests"));
            }

            logger.log(Level.FINE, "viewList before getFiltersAsTree " + viewList);
            // Custom filters are merged after the built-in views. Their keys end in "_MyView",
            // which no built-in key above uses.
            viewList = getFiltersAsTree(bnd, viewList);
            logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        }

        // The Technician and Requester blocks are exclusive. Any other user type gets an empty
        // map.
        if (userType != null && userType.equals("Requester"))
        {

            viewList.put("GROUPOPT2", "My Requests"); // NO I18N
            viewList.put("Open_Requester", bnd.getString("sdp.requests.viewrequest.requester.myopenrequests")); // NO I18N
            viewList.put("Onhold_Requester", bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold")); // NO I18N
            viewList.put("Overdue_Requester", bnd.getString("sdp.requests.viewrequest.myoverduerequests")); // NO I18N
            viewList.put("All_Pending_Requester", bnd.getString("sdp.requests.viewrequest.mypendingrequests")); // NO I18N
            viewList.put("All_Completed_Requester", bnd.getString("sdp.requests.viewrequest.mycompletedrequests")); //NO I18N
            viewList.put("Closed_Requester", bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests")); // NO I18N
            viewList.put("All_Requester", bnd.getString("sdp.requests.viewrequest.requester.myallrequests")); // NO I18N
            viewList.put("My_Pending_Request_Awaiting_approval", bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval"));//NO I18N
            viewList.put("TRASH", "TRASH"); //NO I18N
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                viewList.put("Waiting_Update",bnd.getString("sdp.requests.viewrequest.requester.waitingformyupdate"));
                viewList.put("Updated_By_Me",bnd.getString("sdp.requests.viewrequest.requester.updatedbyme"));
            }

            Criteria               crDept = new Criteria(Column.getColumn("UserManager", "USERID"),
                                                         userID, 0);
            DataObject             deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
            // A requester with no UserManager row gets only the personal views. MANAGERROLE 1 adds
            // the department views, 2 adds the site views, and any other value adds neither.
            if (!deptDO.isEmpty())
            {
                Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE"); // NO I18N
                if (managerRole.intValue() == 1)
                {
                    viewList.put("Open_Department", bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests")); // NO I18N
                    viewList.put("Onhold_Department", bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold")); // NO I18N
                    viewList.put("Closed_Department", bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests")); // NO I18N
                    viewList.put("Pending_Department", bnd.getString("sdp.requests.viewrequest.deptpendingrequests")); // NO I18N
                    viewList.put("Completed_Department", bnd.getString("sdp.requests.viewrequest.deptcompletedrequests")); // NO I18N
                    viewList.put("All_Department", bnd.getString("sdp.requests.viewrequest.requester.deptallrequests")); // NO I18N
                }
                else if (managerRole.intValue() == 2)
                {
                    viewList.put("Open_Site", bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests")); // NO I18N
                    viewList.put("Onhold_Site", bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold")); // NO I18N
                    viewList.put("Closed_Site", bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests")); // NO I18N
                    viewList.put("Pending_Site", bnd.getString("sdp.requests.viewrequest.sitependingrequests")); // NO I18N
                    viewList.put("Completed_Site", bnd.getString("sdp.requests.viewrequest.sitecompletedrequests")); // NO I18N
                    viewList.put("All_Site", bnd.getString("sdp.requests.viewrequest.requester.siteallrequests")); // NO I18N
                }
            }
        }
        // This branch only logs and leaves viewList as built.
        if (HdServiceDeskUtil.getInstance().isITILEnabled() )
        {
            logger.log(Level.FINE, "Checking ITIL "); // No I18N
        }
        return viewList;
    }

    private TreeMap getFiltersAsTree(SDResourceBundle bnd, TreeMap viewList) throws Exception
    {

        // The cached DataObject is shared by every user. The query below loads all module 1,
        // non-advanced-search filters regardless of owner, and the per-user selection happens in
        // memory further down.
        DataObject             dObj = (DataObject) SDCacheUtil
                                                                 .getFromCache("CUSTOM_FILTERS_DO");
        if (dObj == null)
        {
            SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table
                                                    .getTable("CustomFilter_Details"));
            // 1 is the left join type
            Join            join          = new Join("CustomFilter_Details",
                                                     "CustomFilter_SQL", new String[] { "FILTERID" },
                                                     new String[] { "FILTERID" }, 1);
            selectQueryImpl.addJoin(join);
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "FILTERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details",
                                                             "FILTER_NAME"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "IS_PUBLIC"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_Details", "OWNERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_SQL", "FILTERID"));
            selectQueryImpl.addSelectColumn(Column.getColumn(
                                                             "CustomFilter_SQL", "QUERYID"));
            // This sort only orders the rows in the DataObject. viewList is a TreeMap using
            // CompareImpl, so the final order of the filters comes from that comparator.
            SortColumn      sc = new SortColumn(Column.getColumn(
                                                                 "CustomFilter_Details", "FILTER_NAME"),
                                                true);
            selectQueryImpl.addSortColumn(sc);

            Criteria        c1 = new Criteria(Column.getColumn(
                                                               "CustomFilter_Details", "MODULE_ID"),
                                              new Long(1L), 0);

            c1 = c1.and(new Criteria(Column.getColumn(
                                                      "CustomFilter_Details", "IS_ADVANCEDSEARCH"),
                                     false, 0));
            selectQueryImpl.setCriteria(c1);

            dObj = DataAccessUtil.getInstance().get(selectQueryImpl);

            ArrayList tableNames = new ArrayList();
            tableNames.add("CustomFilter_Details");
            tableNames.add("CustomFilter_SQL");

            // The entry is registered against both tables it was read from.
            SDCacheUtil.addToCache("CUSTOM_FILTERS_DO", dObj, tableNames);
        }

        // With no filters at all, even the "GROUPOPT_MYVIEWS" header is left out. With filters
        // present, the header is added even if none of them belong to this user or are public.
        if (!dObj.isEmpty())
        {
            Criteria                publicFilter = new Criteria(Column.getColumn(
                                                               "CustomFilter_Details", "IS_PUBLIC"),
                                              true, 0);
            Iterator                it = dObj.getRows("CustomFilter_Details",
                                                      publicFilter);
            Row r = null;
            while (it.hasNext())
            {
                r = (Row) it.next();
                Long id = (Long) r.get("FILTERID");

                if (id != null)
                {
                    Row queryRow = dObj.getRow("CustomFilter_SQL",
                                               (new Criteria(Column.getColumn(
                                                                              "CustomFilter_SQL",
                                                                              "FILTERID"), id, 0)));
                    if (queryRow != null)
                    {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        String str = (String) r.get("FILTER_NAME");
                        // The key is built from QUERYID, not FILTERID, e.g. QUERYID 42 gives
                        // "42_MyView". Two filters sharing a query ID keep only the last name put.
                        viewList.put(queryID + "_MyView", str);
                    }
                }

            }

            viewList.put("GROUPOPT_MYVIEWS", 
                    bnd.getString("sdp.home.dashboard"));
            
            Criteria filterCriteria = new Criteria(Column.getColumn(
                    "CustomFilter_Details", "IS_PUBLIC"),
                    false, 0);
            
            // Public filters are shown to everyone. Private ones are shown only to their owner,
            // matched against the current user ID.
            Criteria ownerCriteria = new Criteria(Column.getColumn(
                    "CustomFilter_Details", "OWNERID"),
                    HdServiceDeskUtil.getInstance().getUserId(), 0);
            
            filterCriteria = filterCriteria.and(ownerCriteria);
            
            Iterator                it1 = dObj.getRows("CustomFilter_Details",
                                                      filterCriteria);
            while (it1.hasNext())
            {
                r = (Row) it1.next();
                Long id = (Long) r.get("FILTERID");

                if (id != null)
                {
                    Row queryRow = dObj.getRow("CustomFilter_SQL",
                                               (new Criteria(Column.getColumn(
                                                                              "CustomFilter_SQL",
                                                                              "FILTERID"), id, 0)));
                    if (queryRow != null)
                    {
                        Long queryID = (Long) queryRow.get("QUERYID");
                        String str = (String) r.get("FILTER_NAME");
                        viewList.put(queryID + "_MyView", str);
                    }
                }
            }
        }

        logger.log(Level.FINE, "return from getFiltersAsTree " + viewList);
        return viewList;
    }
    
    
    
    /**
     * Function to obtain the SurveyID used for the requestID
     * 
     * @param woID
     * @return Long SurveyID
     */
    public Long getSurveyIDFromWO(Long woID)
    {
        // Returns null both when the request has no survey row and when the lookup throws, so
        // callers cannot tell the two apart.
        try
        {
            Long surID = (Long) dbUtils
                               .getResultObject(
                                                "SurveyPerRequest",
                                                new Criteria(
                                                             Column
                                                                   .getColumn(
                                                                              "SurveyPerRequest",
                                                                              "WORKORDERID"),
                                                             woID, 0),
                                                "SURVEYID");
            if (surID == null)
            {
                return null;
            }
            return surID;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to get surveyID for given workorderID.");// No I18N
            return null;
        }
    }

    /** This method returns the Request LinkComments of the requests passed
     * @param requestIds, requestID ArrayList
     * @return returns HashMap with requestID and LinkComments as key value pairs.
     */
    public HashMap<Long, String> getLinkCommentsForListView(ArrayList requestIds)
            throws RemoteException, DataAccessException, Exception
    {
        // SELECT WorkOrderStates.WORKORDERID,WorkOrderStates.LINKCOMMENTS FROM WorkOrderStates where
        // WORKORDERID in (9733)
        SelectQueryImpl sql                = new SelectQueryImpl(
                                                                 Table.getTable("WorkOrderStates"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",
                                             "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates",
                                             "LINKCOMMENTS"));

        Criteria          woCriteria          = new Criteria(Column.getColumn(
                                                                              "WorkOrderStates", "WORKORDERID"),
                                                             requestIds.toArray(), 8);
        sql.setCriteria(woCriteria);
        HashMap<Long, String> linkCommentsHash = new HashMap<Long, String>();
        logger.log(Level.FINE, "Query for link comments is {0}", RelationalAPI.getInstance()
                                                                              .getSelectSQL(sql));
        // Same contract as getDescriptionForRequests. IDs without a WorkOrderStates row are absent
        // from the result.
        DataObject        woDO                = DataAccessUtil.getInstance().get(sql);
        if (woDO != null)
        {
            Iterator itr = woDO.getRows("WorkOrderStates");
            while (itr.hasNext())
            {
                Row wosRow = (Row) itr.next();
                linkCommentsHash.put((Long) wosRow.get("WORKORDERID"), (String) wosRow
                        .get("LINKCOMMENTS"));
            }
        }
        return linkCommentsHash;
    }

    

    public static String getCurrent()
    {
        return currentView;
    }

    /**
     * This function moves a single request to Trash (ISPARENT marked as false)
     * @param woID
     */
    public void deleteToTrash(Long woID)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder",
                                                          "WORKORDERID"), woID.toString(),
                                         2);
            DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
            Row row = datobj.getRow("WorkOrder");
            if (row != null)
            {
                // Only a request still marked ISPARENT = TRUE is moved. A repeat call on a request
                // already in trash does nothing, so no second history, delete or PO row is written
                // for it.
                if (row.get("ISPARENT") == Boolean.TRUE )
                {
                    // The ISPARENT update is written before any of the history, link, index and PO
                    // steps below. If a later step throws, the request stays in trash without the
                    // entries that follow that step.
                    row.set("ISPARENT", Boolean.FALSE);
                    datobj.updateRow(row);
                    DataAccess.update(datobj);
                    logger.log(Level.FINE, "OPERATION : Moving TO TRASH  -- REQUEST: " + woID);
                    // The audit text is "<userId>(<loginName>)", e.g. "5(jdoe)", tagged with the
                    // action "toTrash".
                    getInstance().logDelete(new Long[] { woID },
                            HdServiceDeskUtil.getInstance().getUserId() + "(" // No I18N
                                    + HdServiceDeskUtil.getInstance().getLoginName() + ")", "toTrash"); //NO I18N

                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    // The "DELETE" history row is added in its own DataObject, separate from the
                    // WorkOrder update above.
                    Row historyRow = getInstance().createHistoryRow(woID, HdServiceDeskUtil.getInstance().getUserId(), "DELETE");
                    historyDO.addRow(historyRow);
                    ResourcesUtil.getInstance().add(historyDO);

                    getInstance().changeLinkInfo(woID);
                    logger.log(Level.FINE,
                            "OPERATION : ADDING DELETED DETAILS TO WORKORDERDELETEHISTORY");
                    DataObject deleteDO = DataAccessUtil.getInstance().constructDataObject();
                    // This row is the trash entry that removeTrashHistory later deletes by
                    // WORKORDERID.
                    Row delRow = new Row("WORKORDERDELETEHISTORY");
                    delRow.set("WORKORDERID", woID);
                    // Stored as epoch milliseconds at the time of the move.
                    delRow.set("DELETEDDATE", System.currentTimeMillis());
                    // The deleting user's ID is stored as its string form, e.g. 5 becomes "5".
                    delRow.set("DELETEDBY", HdServiceDeskUtil.getInstance().getUserId()
                        .toString());
                    deleteDO.addRow(delRow);
                    DataAccessUtil.getInstance().add(deleteDO);

                    PersistenceRemote proxy = ResourcesUtil.getInstance().getPersistenceRemote();
                    // Removes the request from the search index, using the row already updated in
                    // memory.
                    LuceneIndexUtil.getInstance().deleteFromIndexRecord(row, proxy);
                    POUtil poUtil = new POUtil();
                    // The PO history step runs last, so it is skipped if any earlier step throws.
                    poUtil.addWOEventToPOHistory(new Long[]{woID}, "DELETE_WO");
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and not rethrown, so callers get no signal that the move
            // stopped partway.
            logger.log(Level.INFO, "Exception while moving to Trash" + woID);
        }
    }
    /**
     * Removes the trash entry of the request from the WORKORDERDELETEHISTORY table
     * @param woID
     */
    public void removeTrashHistory(Long woID)
    {
        try
        {
            // Matches on the string form of the ID, e.g. 1001 becomes "1001". A null woID becomes
            // "null".
            Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY",
                    "WORKORDERID"), String.valueOf(woID), 0);
            DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
            if (delDataObject != null)
            {
                // Only the first matching row is removed. Any further trash rows for the same
                // request remain.
                Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                if (deleteRow != null)
                {
                    delDataObject.deleteRow(deleteRow);
                    DataAccessUtil.getInstance().update(delDataObject);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and not rethrown.
            logger.log(Level.INFO, "An exception occured while deleting history entry of trash for workorder"+woID);
        }
    }

    public void deleteWorkOrders(Long[] woIDList) {
        String userName = null;
        try {
            // With no current user the deleter is recorded as SYSTEM. If the lookup throws,
            // userName stays null.
            Long userid = HdServiceDeskUtil.getInstance().getUserId();
            if (userid == null) {
                userName = "SYSTEM";
            } else {
                userName = String.valueOf(userid) + "(" + HdServiceDeskUtil.getInstance().getLoginName() + ")";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Delete logging and link updates run once for the whole list, before any row is
            // deleted.
            WorkOrderUtil.getInstance().logDelete(woIDList, userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WorkOrderUtil.getInstance().updateLinkInfoOnDelete(woIDList, HdServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each step has its own try, so a failure in one step or on one id does not stop the rest
        // of the list.
        for (int i = 0; i < woIDList.length; i++) {
            long startTime = System.currentTimeMillis();
            Long woID = woIDList[i];
            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Delete Request", "Delete Request From ListView", woID});
            Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            Long statusID = null;
            Long ciID = null;
            Long serviceID = null;
            Long descpID = null;
            Boolean isCMDBEnabled = false;
            // A failed lookup leaves CMDB treated as disabled.
            try {
                isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DataObject dobj = null;
            // Status, CI, service and description attachment are read before the delete, because
            // the counter decrement and the attachment removal below need them after the rows are
            // gone. With CMDB off they stay null.
            if (isCMDBEnabled) {
                try {
                    dobj = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Row woDescp = null;
                try {
                    woDescp = dobj.getRow("WorkOrderToDescription");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                Row woRow = null;
                try {
                    woRow = dobj.getRow("WorkOrder");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                Row wosRow = null;
                try {
                    wosRow = dobj.getRow("WorkOrderStates");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
                //Read all the components
                statusID = (Long) wosRow.get("STATUSID");
                ciID = (Long) woRow.get("CIID");
                serviceID = (Long) woRow.get("SERVICEID");
                descpID = (Long) woDescp.get("ATTACHMENTID");
            }

            try {
                // Any delete-history row for this id is removed before the work order itself is
                // deleted.
                Criteria trashedCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), woID, 0);
                DataObject delDataObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashedCriteria);
                if (delDataObject != null) {
                    Row deleteRow = delDataObject.getRow("WORKORDERDELETEHISTORY");
                    if (deleteRow != null) {
                        delDataObject.deleteRow(deleteRow);
                        DataAccessUtil.getInstance().update(delDataObject);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                WorkOrderUtil.getInstance().deleteWOAttachments(woID);
                AttachmentUtil.getInstance().deleteAttachments(descpID);
                removeOnHoldSchedule(woID);
                DataObject datobj = getWorkOrderPersonality(woID);
                Row depRow = datobj.getRow("WorkOrder");
                Boolean hasDependency = false;
                if (depRow != null) {
                    hasDependency = (Boolean) depRow.get("HASDEPENDENCY");
                }
                if (hasDependency) {
                    RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                // The work order is deleted last, after the attachment, schedule and dependency
                // entries that are looked up by its id.
                ResourcesUtil.getInstance().getPurePersistenceRemote().delete(criteria);

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DataAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            logger.log(Level.FINE, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Delete Request", "Delete Request From ListView", woID, System.currentTimeMillis() - startTime});
            //Decrement the counter
            try {
                // Counters are decremented only when the status was pending, using the values
                // captured before the delete.
                if (isCMDBEnabled && statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                    if (serviceID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ciID != null) {
                        logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                        try {
                            // dobj was loaded before the delete, so the associated CIs can still
                            // be read here after the work order rows are gone.
                            HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj), "Request");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Deletions are recorded once for the whole list, including ids whose delete step
            // failed.
            ZRDataRecorder.getInstance().recordingDeletedEntity(woIDList, "WorkOrder", "WORKORDERID");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in recording deleted entity for zoho reports integration");
        }
    }

    /**
     * Clears HASLINKEDREQUEST on the parent when it has no linked children left, or when the
     * request is its own parent.
     */
    public void changeLinkInfo(Long woID) {
        try {
            Long parentID = 0l;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                // A missing or zero LINKEDWORKORDERID means the request is its own parent.
                if (parentID == 0l || parentID == null) {
                    parentID = woID;
                }

                childMap = WorkOrderUtil.getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                if (childMap.size() == 0 || parentID == woID) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.FALSE.toString());
                        trashedObject.updateRow(row);
                        DataAccessUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets HASLINKEDREQUEST on the parent back to true, but only when it still has children and is
     * marked ISPARENT.
     */
    public void revertLinkInfo(Long woID) {
        try {
            Long parentID = 0l;
            String parentTrash = null;
            DataObject selObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (selObject != null) {
                HashMap childMap = null;
                if (selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID") != null) {
                    parentID = Long.parseLong(selObject.getRow("WorkOrderStates").get("LINKEDWORKORDERID").toString());
                }
                if (parentID == null || parentID == 0) {
                    parentID = woID;
                }
                childMap = WorkOrderUtil.getInstance().getChildRequestCount(new Long[]{parentID}, new Long[]{});
                //Check whether the parent request is flagged as a parent request
                DataObject revertParentCheck = WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", parentID.toString());
                if (revertParentCheck != null) {
                    Object revRow = revertParentCheck.getRow("WorkOrder").get("ISPARENT");
                    if (revRow != null) {
                        parentTrash = revRow.toString();
                    }
                }
                // The comparison goes through the string form, so ISPARENT matches whether it is
                // stored as a Boolean or as a string.
                if (childMap.size() != 0 && parentTrash != null && parentTrash.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    DataObject trashedObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentID.toString(), 0));
                    if (trashedObject != null) {
                        Row row = trashedObject.getRow("WorkOrderStates");
                        row.set("HASLINKEDREQUEST", Boolean.TRUE.toString());
                        trashedObject.updateRow(row);
                        DataAccessUtil.getInstance().update(trashedObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no WorkOrderStates row or the lookup fails. A null
     * HASLINKEDREQUEST throws inside the try and also yields false.
     */
    public Boolean checkLinkInfo(Long woID) {
        try {
            DataObject hasLinkObject = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID.toString(), 0));
            if (hasLinkObject != null) {
                String hasLink = (String) hasLinkObject.getRow("WorkOrderStates").get("HASLINKEDREQUEST").toString();
                if (hasLink != null && hasLink.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the ISPARENT flag. A null value or a failed query gives FALSE.
     */
    public Boolean checkTrash(Long woID) {
        Boolean isParent = Boolean.FALSE;
        try {
            Criteria isParentCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
            sql.setCriteria(isParentCriteria);
            DataObject woDo = DataAccessUtil.getInstance().get(sql);
            isParent = (Boolean) woDo.getFirstValue("WorkOrder", "ISPARENT");

        } catch (Exception ex) {
            Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isParent != null ? isParent : Boolean.FALSE;
    }

    /**
     * Keeps the pending statuses whose stop-clock flag equals stopClock, then sorts them. A null
     * stopClock throws inside the try and leaves the map empty. Null is returned only when sorting
     * fails.
     */
    public HashMap getInProgress(Hashtable statusTable, Boolean stopClock) {
        logger.log(Level.FINE, "Inside in progress - statustable" + statusTable + " stopclock " + stopClock);
        HashMap statusMap = new HashMap();
        try {
            Enumeration statusIds = statusTable.keys();
            while (statusIds.hasMoreElements()) {
                Object statusId = statusIds.nextElement();
                if (stopClock) {
                    if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId)) {
                        statusMap.put(statusId, statusTable.get(statusId));
                    }
                } else if (HdServiceDeskUtil.getInstance().getIsPending((Long) statusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock((Long) statusId)) {
                    statusMap.put(statusId, statusTable.get(statusId));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "STOPCLOCK  " + stopClock + " INPROGRESS LIST" + statusMap);
        HashMap sortedStatusMap = null;
        if (statusMap != null) {
            try {
                sortedStatusMap = HdServiceDeskUtil.getInstance().getSortedHash(statusMap);
                return sortedStatusMap;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return null;
        }
    }

    public Boolean storeOnHoldSchedule(Long woId, Long statusId, Long date, Long userId, String onHoldComments) {
        try {
            DataObject onHoldCheckObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (onHoldCheckObject != null) {
                //remove the old schedule if exists
                Row onHoldrow = onHoldCheckObject.getRow("ONHOLDSCHEDULER");
                if (onHoldrow != null) {
                    // A non-zero date deletes the old row without history, since a new schedule
                    // follows. A null or zero date goes through removeOnHoldSchedule, which also
                    // logs a cancel entry when the old row had a time.
                    if (date != null && date != 0) {
                        onHoldCheckObject.deleteRow(onHoldrow);
                        DataAccessUtil.getInstance().update(onHoldCheckObject);
                        logger.log(Level.FINE, "ONHOLD OLD SCHEDULE EXISTED HAS BEEN REMOVED FOR " + woId);
                    } else {
                        removeOnHoldSchedule(woId);
                    }
                }
            }
            // A new row is inserted even when status, date and comments are all null.
            DataObject onHoldDataObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ONHOLDSCHEDULER");
            row.set("WORKORDERID", woId);
            row.set("CHANGESTATUSID", statusId);
            row.set("USERID", userId);
            row.set("SCHEDULEDTIME", date);
            row.set("ONHOLDCOMMENTS", onHoldComments);
            onHoldDataObject.addRow(row);
            DataAccessUtil.getInstance().add(onHoldDataObject);
            //Add schedule in history if there is a new schedule

            logger.log(Level.FINE, "NEW SCHEDULE ENTERED FOR WORKORDERID : " + woId.toString());
            // History is written only when at least one value was given. Status and date together
            // record time, user and status. Any other mix records the no-schedule message, and
            // comments add a REASON entry.
            if ((statusId != null) || (date != null) || (onHoldComments != null)) {
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", woId);
                historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                historyRow.set("OPERATIONOWNERID", userId);
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                String description = null;
                JSONObject descriptionJson = new JSONObject();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                if ((statusId != null) && (date != null)) {
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                } else {
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }
                if (onHoldComments != null) {
                    descriptionJson.put("REASON", " " + bnd.getString("sdp.viewrequest.onhold.statuscomments") + " : " + onHoldComments);
                }
                if (descriptionJson != null) {
                    description = descriptionJson.toString();
                }
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
                addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", description);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When the work order has no on-hold row, this only logs and writes nothing.
     */
    public void removeOnHoldSchedule(Long woId) {
        try {
            DataObject removeOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woId, 0));
            if (removeOnHoldObject != null) {
                Row row = removeOnHoldObject.getRow("ONHOLDSCHEDULER");
                Boolean scheduleExists = Boolean.FALSE;
                if (row != null) {
                    if (row.get("SCHEDULEDTIME") != null) {
                        scheduleExists = Boolean.TRUE;
                    }
                    removeOnHoldObject.deleteRow(row);
                    DataAccessUtil.getInstance().update(removeOnHoldObject);
                    logger.log(Level.FINE, "REMOVED EXISTING ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                    // Cancel history is written only when the removed row held a scheduled time,
                    // and the system user owns that entry.
                    if (scheduleExists) {
                        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                        String description = null;
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woId);
                        historyRow.set("OPERATION", "ONHOLDSCHEDULE");
                        historyRow.set("OPERATIONOWNERID", userId);
                        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                        JSONObject descriptionJson = new JSONObject();
                        // The resource key is stored here rather than localized text.
                        // storeOnHoldSchedule resolves its strings in the owner's locale at write
                        // time instead.
                        descriptionJson.put("SCHEDULECANCEL", "sdp.workorder.onholdschedule.schedulecancel");
                        description = descriptionJson.toString();
                        historyRow.set("DESCRIPTION", description);
                        historyDO.addRow(historyRow);
                        ResourcesUtil.getInstance().add(historyDO);
                    }
                } else {
                    logger.log(Level.FINE, "NO ONHOLD SCHEDULE ENTRY for WORKORDER  " + woId.toString());
                }
            } else {
                logger.log(Level.INFO, "No ONHOLD SCHEDULE ENTRY EXISTS FOR WORKORDER   " + woId.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the work order has no on-hold row.
     */
    public JSONObject getOnHoldSchedule(Long woId) {
        ArrayList<Long> woIds = new ArrayList<>();
        woIds.add(woId);
        HashMap<Long, JSONObject> onHoldHash = getOnHoldSchedule(woIds);
        return onHoldHash.get(woId);
    }

    /**
     * Any exception stops the loop, and the map returned holds only the rows built before it.
     */
    public HashMap<Long, JSONObject> getOnHoldSchedule(ArrayList woIds) {
        HashMap<Long, JSONObject> onHoldMap = new HashMap<>();
        Object nullObject = null;
        try {
            DataObject getOnHoldObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER", "WORKORDERID"), woIds.toArray(), 8));
            Iterator onHoldItr = getOnHoldObject.getRows("ONHOLDSCHEDULER");
            while (onHoldItr.hasNext()) {
                JSONObject rowJson = new JSONObject();
                Row onHoldSchedulerRow = (Row) onHoldItr.next();
                if (onHoldSchedulerRow != null) {
                    Long workOrderId = (Long) onHoldSchedulerRow.get("WORKORDERID");
                    rowJson.put("WORKORDERID", workOrderId);
                    if (onHoldSchedulerRow.get("CHANGESTATUSID") != null) {
                        // CHANGESTATUSID carries the status internal name and CHANGESTATUSVAL the
                        // raw id.
                        rowJson.put("CHANGESTATUSID", SDUtil.getStatusInternalName((Long) onHoldSchedulerRow.get("CHANGESTATUSID"), null));
                        rowJson.put("CHANGESTATUSVAL", (Long) onHoldSchedulerRow.get("CHANGESTATUSID"));
                    } else {
                        // JSONObject.put with a null value removes the key, so a null column
                        // leaves the key absent rather than present with null. Readers must test
                        // with has or opt.
                        rowJson.put("CHANGESTATUSID", nullObject);
                        rowJson.put("CHANGESTATUSVAL", nullObject);
                    }
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        rowJson.put("SCHEDULEDTIME", onHoldSchedulerRow.get("SCHEDULEDTIME"));
                    } else {
                        rowJson.put("SCHEDULEDTIME", nullObject);
                    }
                    if (onHoldSchedulerRow.get("ONHOLDCOMMENTS") != null) {
                        rowJson.put("ONHOLDCOMMENTS", onHoldSchedulerRow.get("ONHOLDCOMMENTS"));
                    } else {
                        rowJson.put("ONHOLDCOMMENTS", nullObject);
                    }
                    // USERID is returned as the user name, not the id. A null USERID throws, and
                    // the loop ends there.
                    rowJson.put("USERID", HdServiceDeskUtil.getInstance().getUserName(Long.parseLong(onHoldSchedulerRow.get("USERID").toString())));
                    if (onHoldSchedulerRow.get("SCHEDULEDTIME") != null) {
                        // Formatted for the user making this call, not for the user who set the
                        // schedule.
                        rowJson.put("SCHEDULEDTIMEINFORMAT", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) onHoldSchedulerRow.get("SCHEDULEDTIME"), "N/A"));
                    } else {
                        rowJson.put("SCHEDULEDTIMEINFORMAT", nullObject);
                    }
                    // Keyed by work order id, so a later row for the same id replaces an earlier
                    // one.
                    onHoldMap.put(workOrderId, rowJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onHoldMap;
    }
   
   public int workorderDelete(Long woID){
		int trashValue=0;		
		Boolean hasDependency = false;
		try{
			Criteria crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID.toString(),2);
			DataObject datobj=DataAccessUtil.getInstance().get("WorkOrder",crit);
			
			Row r	= datobj.getRow("WorkOrder");
			// A request whose ISPARENT is TRUE is only moved to trash, and the method returns 1.
			// Any other value deletes it for good and returns 0. The result is also 0 when any
			// step fails, because every exception is logged and swallowed here.
			if(r.get("ISPARENT") == Boolean.TRUE){
				getInstance().deleteToTrash(woID);
				trashValue=1;
			}			
			if(trashValue==0){
				hasDependency = (Boolean) r.get("HASDEPENDENCY");
				Long[] woIDList = new Long[1];
				woIDList[0] = woID;			
				// The delete log and link updates are written while the request still exists.
				getInstance().logDelete(woIDList,HdServiceDeskUtil.getInstance().getLoginName());
				getInstance().updateLinkInfoOnDelete(woIDList,HdServiceDeskUtil.getInstance().getUserId());
				Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,0);
				// aborts the deletion when the request has no creation time
				((Long)DBUtilities.getInstance().getResultObject("WorkOrder",criteria,"CREATEDTIME")).longValue();
				Long statusID =null;
				Long ciID = null;
				Long serviceID =null;
				Boolean isCMDBEnabled= HdServiceDeskUtil.getInstance().isCMDBEnabled();
				DataObject dobj = null;
				if(isCMDBEnabled){
					// The CMDB status, CI and service are read before the rows are deleted below,
					// since they cannot be fetched afterwards.
					dobj = getInstance().getWorkOrderPersonality(woID);
	                Row woRow = dobj.getRow("WorkOrder");			
	                Row wosRow = dobj.getRow("WorkOrderStates");
	                statusID = (Long) wosRow.get("STATUSID");
	                ciID = (Long) woRow.get("CIID");
	                serviceID = (Long) woRow.get("SERVICEID");
	    		}
				getInstance().removeTrashHistory(woID);
                deleteWOAttachments(woID);
			
			ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
			if(isCMDBEnabled){
				// Counters are decremented only for a request in a pending status. A closed
				// request is assumed to no longer be counted.
				if ((statusID!=null) &&(HdServiceDeskUtil.getInstance().getIsPending(statusID))){
					if(serviceID!=null){
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(serviceID,"Request","service");
					}
					if(ciID!=null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(dobj),"Request");
						
					}
				}
			}
			removeOnHoldSchedule(woID);
			// The dependency flag was read before deletion, so the group cleanup still runs after
			// the row is gone.
			if(hasDependency){
				RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
			}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error in deletion procedure for workorder"+woID);
			e.printStackTrace();
		}
		return trashValue;
	}
   
   public void restoreWorkorder(Long workID)
   {
	   try
	   {
	   Criteria crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workID.toString(),2);
		DataObject datobj = DataAccessUtil.getInstance().get("WorkOrder",crit);
		
		Row row=datobj.getRow("WorkOrder");
		// Setting ISPARENT back to TRUE means a later delete moves the request to trash again
		// instead of removing it for good.
		row.set("ISPARENT",Boolean.TRUE);
		datobj.updateRow(row);
		DataAccess.update(datobj);

		PersistenceRemote proxy = ResourcesUtil.getInstance().getPersistenceRemote();
		// The request is indexed again only after the row update is stored, so the index sees the
		// restored state.
		LuceneIndexUtil.getInstance().addToIndexRecord(datobj, proxy);
		logger.log(Level.FINE, "Restored Request from Trash : "+workID);
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = getInstance().createHistoryRow(workID, HdServiceDeskUtil.getInstance().getUserId(), "RESTORE");
		historyDO.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDO);
		
		getInstance().revertLinkInfo(workID);
		
		logger.log(Level.FINE, "OPERATION : REMOVING DELETED DETAILS TO WORKORDERDELETEHISTORY");
		Criteria delCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"), workID, 0);
		DataObject restoreDO = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", delCriteria);
		// A missing delete-history row is not an error. Restore still goes on to the purchase
		// order history.
		if(restoreDO!=null){
			Row resRow = restoreDO.getRow("WORKORDERDELETEHISTORY");
			if(resRow!=null){
				restoreDO.deleteRow(resRow);
				DataAccessUtil.getInstance().update(restoreDO);
			}
		}
		else {
			logger.log(Level.FINE, "NO DETAILS AVAILABLE TO DELETE FOR WORKORDER"+workID);
		}

		POUtil poUtil = new POUtil();
		poUtil.addWOEventToPOHistory(new Long[]{workID}, "RESTORE_WO");
		
       }
       catch(Exception e)
       {
         logger.log(Level.INFO,"Exception while restoring"+workID);
         e.printStackTrace();
       }
   }
   
   public JSONObject getRequestDeletionDetails(Long woId){
	   JSONObject deletionDetails = null;
	   Row r = null;
	   DataObject delObject = null;
	   try {
		   delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),String.valueOf(woId),0));
			if(delObject == null ) {
				return null;
			}

			r = delObject.getRow("WORKORDERDELETEHISTORY");
				if (r==null){
					return null;
			}
			deletionDetails = new JSONObject();
			// Missing history rows or any failure give null, and DELETEDBY must hold a numeric
			// user id.
			deletionDetails.put("DELETEDON",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)r.get("DELETEDDATE"),"N/A"));
			deletionDetails.put("DELETEDBY",ServiceDeskUtil.getInstance().getUserName(Long.parseLong(r.get("DELETEDBY").toString())));
			
			return deletionDetails;
			
	   }catch (RemoteException e) {
		e.printStackTrace();
	} catch (DataAccessException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
	}
   
    
   public HashMap getTrimmedWODetails(Long requestid) throws Exception{
       
        String wotitleStr= (String) dbUtils.getResultObject("WorkOrder",new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), requestid, 0),"TITLE");
        HashMap hmapWODet = new HashMap();
        // The map holds only the "woTitle" key.
        hmapWODet.put("woTitle", wotitleStr);
        return hmapWODet;
    }
   
   /**
    * Works on copies where it can: old rows are cloned so the rows added below stay out of the
    * caller's oldwoDo. New rows are still added to clonedwoDO itself. Returns true only when the
    * executor answers "success" in any case. Other answers and thrown errors give false.
    */
   public boolean invokeAutoActionExecutor(DataObject clonedwoDO,DataObject oldwoDo,Long woID,String trigger,Long userId) throws Exception{
      
       DataObject old_dup_woDO = null;
       if(oldwoDo != null) {
           old_dup_woDO = (DataObject) oldwoDo.clone();
       }
       
       boolean isIntegrated =false;
       DataObject autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO("Request");
       if(!autoInvokeObject.isEmpty() && autoInvokeObject.containsTable("AutoActions")){
           Long requesterID = null;
           Long siteId = null;
           
           if("Add".equals(trigger)){//for add
               Row woRow = clonedwoDO.getRow("WorkOrder");
               requesterID = (Long)woRow.get("REQUESTERID");
               siteId = (Long)woRow.get("SITEID");
               // The queue row carries only the request id. It lets actions that test the queue
               // table run on a request without a group.
               if(clonedwoDO != null && !clonedwoDO.containsTable("WorkOrder_Queue")) {
                   Row woGroupRow = new Row("WorkOrder_Queue");
                   woGroupRow.set("WORKORDERID",(Long)woRow.get("WORKORDERID"));
                   clonedwoDO.addRow(woGroupRow);
               }
           }else if("Edit".equals(trigger)){
               // On Edit, the requester and site come from the old rows, not from the edited ones.
               Row woOldRow = oldwoDo.getRow("WorkOrder");
               requesterID = (Long)woOldRow.get("REQUESTERID");
               siteId = (Long)woOldRow.get("SITEID");
               
               if(old_dup_woDO != null && !old_dup_woDO.containsTable("WorkOrder_Queue")) {
                   Row woGroupRow = new Row("WorkOrder_Queue");
                   woGroupRow.set("WORKORDERID",(Long)woOldRow.get("WORKORDERID"));
                   old_dup_woDO.addRow(woGroupRow);
               }
           }
           
            DataObject userDO = null;
            if(requesterID != null) {
                userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
            }

            if(userDO != null && userDO.containsTable("AaaContactInfo")) {
                Row row = userDO.getFirstRow("AaaContactInfo");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(row);
                }
            }

            if(userDO != null && userDO.containsTable("DepartmentDefinition")) {
                Row row = userDO.getFirstRow("DepartmentDefinition");
                clonedwoDO.addRow(row);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(row);
                }
            }else{
                Row deptDefRow = new Row("DepartmentDefinition");
                clonedwoDO.addRow(deptDefRow);
                if(old_dup_woDO != null) {
                    old_dup_woDO.addRow(deptDefRow);
                }
            }
            
            try{
                String result = ActionExecutionUtil.getInstance().invokeAutoActionExecutor(clonedwoDO, old_dup_woDO, woID, trigger,"request",null);
                if(result.equalsIgnoreCase("success")){
                    isIntegrated = true;
                }
            } catch(Exception e) {
                // A script failure is reported as a system error and does not reach the caller.
                notifySystemError("Warning :While Invoking Script",e.getMessage());
            }
       }
        logger.log(Level.FINE, "isAutoIntegrated..."+isIntegrated);
       return isIntegrated;
   }
   
   public HashSet getActiveSubCategoryForCategory(Long categoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));         
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), false, 0));
        // Null or -1 means no category filter, so every non-deleted subcategory is returned.
        // Errors give an empty set.
        if(categoryId != null && categoryId != -1){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, 0)));
        }
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);  
            if(dataObject.containsTable("SubCategoryDefinition"))
            {
                Iterator  subIterator = dataObject.getRows("SubCategoryDefinition");
                while (subIterator.hasNext())
                {
                    Row subrow = (Row) subIterator.next();
                    Long subID = (Long)subrow.get("SUBCATEGORYID");
                    values.add(subID);
                }
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return values;
   }
   
   public HashSet getActiveItemForSubCategory(Long subcategoryId){
        HashSet values = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));         
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, 0));
        // Null or -1 means no subcategory filter, so every non-deleted item is returned. Errors
        // give an empty set.
        if(subcategoryId != null && subcategoryId != -1){
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, 0)));
        }
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);  
            if(dataObject.containsTable("ItemDefinition"))
            {
                Iterator  subIterator = dataObject.getRows("ItemDefinition");
                while (subIterator.hasNext())
                {
                    Row subrow = (Row) subIterator.next();
                    Long subID = (Long)subrow.get("ITEMID");
                    values.add(subID);
                }
                
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return values;
   }
   
   private void checkAndAddIsVip(Hashtable woHash, String key, Long requesterid) throws Exception{
       // Only technicians get the VIP flag. When the column is null the key is left out instead of
       // being set to false.
       if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
           Object isVipObj = dbUtils.getResultObject("SDUser",new Criteria(Column.getColumn("SDUser","USERID"), requesterid,0),"ISVIPUSER");
           if(isVipObj != null){
               woHash.put(key,(Boolean)isVipObj);
           }
           
       }
   }
   
   private void checkDependencyRequestsCompleted(Long requestID) throws Exception{
       
       boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(requestID);
       if(!isDepReqClosed){
           ResultObject resultObj = new ResultObject();
           // Callers can tell this refusal apart by error code 21010 or by the
           // CANNOT_CLOSE_REQUEST attribute.
           resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);
           ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request cannot be put to a Completed State as its dependsOn request in pending state");
           cannotCompleteRequestExp.setErrorCode(21010);
           cannotCompleteRequestExp.setResultObj(resultObj);
           throw cannotCompleteRequestExp;
       }
   }
   
   
   public void removeResolution(Long requestID){
       try{
           DataObject woDO = getInstance().getWorkOrderPersonality(requestID);
           String resolutionFromDO = null;
            if(woDO.containsTable("RequestResolution")){
                // The old text is read before deletion so the history diff can record it, changed
                // to an empty string. With no resolution row nothing is deleted and no history is
                // written.
                resolutionFromDO = (String)woDO.getFirstValue("RequestResolution", "RESOLUTION");
                Criteria resCrit = new Criteria(Column.getColumn("RequestResolution","REQUESTID"),requestID,0);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(resCrit);
                if(woDO.containsTable("RequestResolver")) {
                    Criteria resolverCrit = new Criteria(Column.getColumn("RequestResolver","REQUESTID"),requestID,0);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(resolverCrit);
                }
                
                Long userID = HdServiceDeskUtil.getInstance().getUserId();
                DataObject history = getInstance().addWOHistory(userID, requestID, "RESOLUTION UPDATE");
                DataObject historyDiff = DataAccessUtil.getInstance().constructDataObject();
                Row historyDiffRow = getInstance().createHistoryDiffRow(history.getFirstValue("WorkOrderHistory","HISTORYID"), "RESOLUTION", resolutionFromDO, "");
                historyDiff.addRow(historyDiffRow);
                ResourcesUtil.getInstance().add(historyDiff);
                
            }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
       
       
   }
   
    public void resetYetToReplyCount(Long woId)throws Exception{
        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
        woUpdQuery.setCriteria(wosCriteria);
        // This clears to null rather than 0. updateYetToReplyCount treats null as 0, so the next
        // reply sets the count to 1.
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
        DataAccessUtil.getInstance().update(woUpdQuery);
    }
    
    /**
     * This only sets the column on the caller's query. The caller runs it. For example, 3 becomes
     * 4, and null becomes 1.
     */
    public void updateYetToReplyCount(UpdateQuery woUpdQuery, Integer unRepliedCount) throws Exception{
        if(unRepliedCount!=null){
            unRepliedCount = unRepliedCount+1;
        }
        else{
            unRepliedCount = 1;
        }
        woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount);
    }
    
    public DataObject update(DataObject woDO) throws Exception{
        // A null column list is passed straight on to ResourcesUtil.update.
        return update(woDO,null);
    }
    
    public DataObject update(DataObject woDO ,ArrayList columnsMap) throws Exception{
        // The clone keeps the caller's object untrimmed, and only the stored copy is shortened.
        DataObject woDO1= (DataObject) woDO.clone();
           if(woDO1.containsTable("WorkOrderToDescription"))
           {
            try{
                Row descRow = woDO1.getRow("WorkOrderToDescription");
                String desc = (String)descRow.get("FULLDESCRIPTION");
                int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
                // The text is trimmed only when it is longer than the configured size. If the
                // description is null or trimming fails, the error is logged and the untrimmed row
                // is still saved.
                if(desc.length() > descsize)
                {
                descRow.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(desc,descsize));
                }
                woDO1.updateRow(descRow);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception while trimming the description column of workorder table.",e);
            }
           }
        return ResourcesUtil.getInstance().update(woDO1,columnsMap);
    }
}
