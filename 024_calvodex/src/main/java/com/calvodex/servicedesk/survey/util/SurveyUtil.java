/*
 * Runs the satisfaction-survey feature as a lazily created singleton. It starts, stops and deletes
 * Survey_Main rows, keeps the ranked list of running ticket surveys in Survey_Order, and caches
 * the survey, mail, language and exclusion-rule tables. Stored Criteria trees become display text
 * and JSON rows, and JSON rows become persisted select queries again. Ticket surveys pass
 * technician and exclusion checks, are matched to a ticket in rank order, get a
 * Survey_Response_Main row and are mailed with encrypted links; periodic surveys sample user-group
 * members instead. Reminders, result alerts, reports and payload validation share the same caches,
 * enum maps and placeholder pattern.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.adventnet.ds.query.util.QueryUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import java.util.Hashtable;
import java.util.Set;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.commons.lang3.RegExUtils;
import java.util.Calendar;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.regex.Matcher;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.util.HashSet;

/**
 * The constructor is private, so instances come only from getInstance. Every method below
 * therefore runs against one shared set of instance fields, whichever thread calls it.
 */
public class SurveyUtil  {
	private static Logger logger=Logger.getLogger(SurveyUtil.class.getName());
	/**
	 * The one shared instance. getInstance creates it on first use while holding the class lock,
	 * and every later call returns the same object.
	 */
	private static SurveyUtil surveyUtil;
	private HdServiceDeskUtil sdUtil;
	/**
	 * Resource bundle for the JVM default locale, built once in the constructor. History entries,
	 * criteria text and chart labels produced through it use that locale rather than the calling
	 * user's; addAdminAuditHistoryForSurvey builds its own bundle for the request's user instead.
	 */
	private SDResourceBundle bnd;
	
	/**
	 * The value -1 means the user-group limit has not been read yet. getUserGroupLimit replaces it
	 * with the LimitUserGroup config value on its first call and returns that number for the life
	 * of this singleton.
	 */
	private int limitUserGroup;
	/**
	 * The values 1 and 2 are the same STATUSID pair that toggleEmailTranslationStatus flips
	 * Survey_Mail rows between: 1 is enabled and 2 is disabled.
	 */
	private static final int ENABLE_EMAIL_TRANSLATION=1;
	private static final int DISABLE_EMAIL_TRANSLATION=2;
	/**
	 * Memo of Criteria objects built by getMatchingSurveyNew, keyed by names such as
	 * isSurveyRunning, isIncidentSurvey, isTicketClosed and surveyCrit_<id>. It is a concurrent
	 * map because the singleton serves many threads at once. Entries are added but never removed,
	 * so one surveyCrit key stays for each survey id that has appeared in the order.
	 */
	private Map<String, Criteria> criteriaMap = new ConcurrentHashMap<>();
	/**
	 * Local copy of the every-nth-ticket counters. A survey id maps to a map from
	 * "<userID>_<startTime>" to the last counted number of matching tickets. The field is only
	 * read and written through getSurveyVsCountMap and setSurveyVsCountMap, and those prefer the
	 * copy held in the external cache.
	 */
	private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap<>();
	/**
	 * Maps each request type name, such as "incident_response", to its SurveyTypeInRequest
	 * constant. The constructor fills it and getSurveyTypeInRequestFor reads it.
	 */
	private Map<String, SurveyTypeInRequest> surveyTypeInReqMap=null;
	/**
	 * Maps a Survey_Main STATUSID value to its SurveyStatusEnum so the code can compare constants.
	 * A status id that is not in the enum yields null.
	 */
	private Map<Long, SurveyStatusEnum> surveyStatusEnumMap=null;
	/**
	 * This field is static but is assigned inside the constructor, so it stays null until
	 * getInstance has run once. It maps TYPEID values 1 to 4 to SurveyTypeEnum; a lookup with any
	 * other id returns null, and callers treat that as an invalid or non-periodic type.
	 */
	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap=null;
	/**
	 * Regex for a dollar sign followed by one of the known placeholder names, with the name
	 * captured as group 1. The constructor compiles it once, and every mail builder passes it to
	 * findAndReplace.
	 */
	private static Pattern wildCardPattern;
	
	
	
	/**
	 * Builds the three lookup maps and the placeholder regex. HdServiceDeskUtil.getInstance runs
	 * outside the try block, so only its failure reaches getInstance; any failure inside the try
	 * is only logged.
	 */
	private SurveyUtil() throws Exception{
		sdUtil = HdServiceDeskUtil.getInstance();
		try{
			bnd = new SDResourceBundle(Locale.getDefault());
			limitUserGroup = -1;
			this.surveyStatusEnumMap = new HashMap<>(); 
			for(SurveyStatusEnum statusEnum : SurveyStatusEnum.values()) {
				surveyStatusEnumMap.put(statusEnum.getStatusId(), statusEnum);
			}
			
			surveyTypeEnumMap = new HashMap<Long, SurveyUtil.SurveyTypeEnum>();
			for(SurveyTypeEnum typeEnum : SurveyTypeEnum.values()) {
				surveyTypeEnumMap.put(typeEnum.getTypeId(), typeEnum);
			}

			this.surveyTypeInReqMap = new HashMap<String, SurveyTypeInRequest>();
			for(SurveyTypeInRequest typeInReq : SurveyTypeInRequest.values()) {
				surveyTypeInReqMap.put(typeInReq.getTypeNameInRequest(), typeInReq);
			}
			// These are the placeholder names templates may contain as $Name. findAndReplace
			// substitutes only names listed here, so a new placeholder needs an entry in this
			// array as well as a value in the lookup tables the senders build.
			String[] wildCards = {"RequesterName", "TicketTitle", "TicketID", "TicketDesc", "TicketLink", "CreatedDate", "CompletedDate", "ClosureCode", "SurveyLink", "SkipSurvey", "FirstName", "LastName", "MiddleName", "SurveyExpiry", "Technician", "SurveyResultLink", "Comments", "RecipientName"};
			List<String> wildCardList = new ArrayList<>(Arrays.asList(wildCards));
			// Builds an alternation of the names after a literal dollar sign. With only
			// RequesterName and TicketID the result would be \$(RequesterName|TicketID). The
			// pattern has no word boundary, so $TicketIDs matches $TicketID and leaves the
			// trailing s in place.
			StringBuilder pattern = new StringBuilder();
			pattern.append("\\$(");
			for (String key: wildCardList) {
				pattern.append(key);
				pattern.append("|");
			}
			// Removes the trailing | left by the loop before the group is closed. The array always
			// has entries, so at least one name remains in the alternation.
			pattern.setLength(pattern.length()-1);
			pattern.append(")");
			wildCardPattern = Pattern.compile(pattern.toString());
			
		}catch(Exception e){
			
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
	}
	
	
	/**
	 * Lazy, synchronized singleton accessor. If the constructor throws, the field stays null and
	 * the next call tries again to build the instance.
	 */
	public static synchronized SurveyUtil getInstance() throws Exception {
		if(surveyUtil == null) {
			surveyUtil = new SurveyUtil();
		}
		return surveyUtil;
	}
	
	/**
	 * Names that list requests use to pick a view of surveys, such as "active" or
	 * "service_response". Each view has lists of allowed statuses and types, kept in static maps
	 * keyed by the constant's name() and filled once by the static block.
	 */
	public enum SurveyTypeInRequest {
		ALL_SURVEYS("allticket"), 
		ACTIVE("active"), 
		INCIDENTS("incident"), 
		ALL_RESPONDED_SURVEYS("all_responses"), 
		RESPONDED_INCIDENTS("incident_response"), 
		SERVICES("service"), 
		RESPONDED_SERVICES("service_response"), 
		INCIDENTS_N_SERVICES("incidentNservice"), 
		RESPONDED_INCIDENTS_N_SERVICES("incidentNservice_response"), 
		GENERAL("general"),
		RESPONDED_GENERAL("general_response"), 
		DELETED("deleted");

		private String typeNameInRequest;
		
		/**
		 * Status lists exist only for ACTIVE (running), DELETED, and the responded views other
		 * than RESPONDED_GENERAL (running, stopped or deleted). Any view without an entry gets an
		 * empty list from getAllowedSurveyStatusEnums.
		 */
		private static Map<String, List<SurveyStatusEnum>> statusEnumListForReqType = new HashMap<>();
		/**
		 * In the type lists, ALL_SURVEYS and ACTIVE cover the three ticket types, and each
		 * single-type view shares its type with its responded twin. GENERAL and RESPONDED_GENERAL
		 * cover PERIODIC, while ALL_RESPONDED_SURVEYS and DELETED have no entry and so get an
		 * empty list.
		 */
		private static Map<String, List<SurveyTypeEnum>> typeEnumListForReqType = new HashMap<>();
		
		static {
			statusEnumListForReqType.put(ACTIVE.name(), Arrays.asList(SurveyStatusEnum.RUNNING));
			
			statusEnumListForReqType.put(ALL_RESPONDED_SURVEYS.name(), Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
			statusEnumListForReqType.put(RESPONDED_INCIDENTS.name(), Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
			statusEnumListForReqType.put(RESPONDED_SERVICES.name(), Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
			statusEnumListForReqType.put(RESPONDED_INCIDENTS_N_SERVICES.name(), Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
			
			statusEnumListForReqType.put(DELETED.name(), Arrays.asList(SurveyStatusEnum.DELETED));
			
			typeEnumListForReqType.put(ALL_SURVEYS.name(), Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
			
			typeEnumListForReqType.put(ACTIVE.name(), Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
			
			typeEnumListForReqType.put(INCIDENTS.name(), Arrays.asList(SurveyTypeEnum.INCIDENT));
			typeEnumListForReqType.put(RESPONDED_INCIDENTS.name(), Arrays.asList(SurveyTypeEnum.INCIDENT));
			
			typeEnumListForReqType.put(SERVICES.name(), Arrays.asList(SurveyTypeEnum.SERVICE));
			typeEnumListForReqType.put(RESPONDED_SERVICES.name(), Arrays.asList(SurveyTypeEnum.SERVICE));
			
			typeEnumListForReqType.put(INCIDENTS_N_SERVICES.name(), Arrays.asList(SurveyTypeEnum.INCIDENTNSERVICE));
			typeEnumListForReqType.put(RESPONDED_INCIDENTS_N_SERVICES.name(), Arrays.asList(SurveyTypeEnum.INCIDENTNSERVICE));
			
			typeEnumListForReqType.put(GENERAL.name(), Arrays.asList(SurveyTypeEnum.PERIODIC));
			typeEnumListForReqType.put(RESPONDED_GENERAL.name(), Arrays.asList(SurveyTypeEnum.PERIODIC));
		}

		private SurveyTypeInRequest(String typeName) {
			typeNameInRequest = typeName;
		}
		
		/**
		 * Returns this view's status list, or an immutable empty list when the static block gave
		 * it none. Lists from Arrays.asList are fixed-size, so callers cannot add to either
		 * result.
		 */
		public List<SurveyStatusEnum> getAllowedSurveyStatusEnums() {
			List statusEnumList = statusEnumListForReqType.get(this.name());
			return statusEnumList != null ? statusEnumList : Collections.emptyList();
		}
		
		public List<SurveyTypeEnum> getAllowedSurveyTypeEnums() {
			List typeEnumList = typeEnumListForReqType.get(this.name());
			return typeEnumList != null ? typeEnumList : Collections.emptyList();
		}

		public String getTypeNameInRequest() {
			return typeNameInRequest;
		}
	}
	
	/**
	 * Survey_Main STATUSID values. The enum is private, so status handling stays inside this class
	 * and outside code sees only the raw ids.
	 */
	private enum SurveyStatusEnum {
		RUNNING(1L),
		STOPPED(2L),
		DELETED(3L),
		SAVED(4L);
		
		private Long idVal;

		private SurveyStatusEnum(Long id) {
			idVal = id;
		}
		
		public Long getStatusId() {
			return idVal;
		}
	}
	
	/**
	 * TYPEID values for Survey_Main and Survey_Response_Main. INCIDENT surveys apply to
	 * non-catalog tickets, SERVICE surveys to catalog tickets and INCIDENTNSERVICE surveys to
	 * both. PERIODIC surveys go to user-group members on a schedule rather than to a ticket.
	 */
	private enum SurveyTypeEnum {
		INCIDENT(1L),
		SERVICE(2L),
		INCIDENTNSERVICE(3L),
		PERIODIC(4L);
		
		private Long idVal;
		
		private SurveyTypeEnum(Long id) {
			idVal = id;
		}
		
		public Long getTypeId() {
			return idVal;
		}
	}
	
	/**
	 * Exact, case-sensitive lookup of the request's type name. A null or unknown name throws a
	 * plain Exception instead of returning null.
	 */
	public SurveyTypeInRequest getSurveyTypeInRequestFor(String typeName) throws Exception {
		SurveyTypeInRequest nameInReqEnum = surveyTypeInReqMap.get(typeName);
		if(nameInReqEnum == null) {
			throw new Exception("Unsupported type passed into request");
		}
		
		return nameInReqEnum;
	}
	
	/**
	 * Non-static inner class wrapping one Survey_Response_Main row for the survey form.
	 * preLoadCheck creates it with unanswered set to false when the row already has a
	 * RESPONSETIME. successOperation is package-private, so only classes in this package can set
	 * the outcome flag.
	 */
	public class SurveyResponseRowData {
		private Row surveyMainRowObj = null;
		/**
		 * Defaults to true, so the one-argument constructor describes a survey still waiting for
		 * an answer.
		 */
		private boolean unanswered = true;
		private boolean operationSuccess = false;
		
		public SurveyResponseRowData(Row surveyMainRow) {
			this.surveyMainRowObj = surveyMainRow;
		}
		
		public SurveyResponseRowData(Row surveyMainRow, boolean unansweredSurvey) {
			this.surveyMainRowObj = surveyMainRow;
			this.unanswered = unansweredSurvey;
		}
		
		public boolean isUnAnsweredSurvey() {
			return unanswered;
		}
		
		public Long getSurveyTypeId() {
			return (Long) this.surveyMainRowObj.get("TYPEID");
		}
		
		public Long getSurveyId() {
			return (Long) this.surveyMainRowObj.get("SURVEYID");
		}
		
		void successOperation(boolean success) {
			this.operationSuccess = success;
		}
		
		public boolean isOperationSuccessful() {
			return this.operationSuccess;
		}
	}
	
	/**
	 * Starts a survey by id; unknown statuses and deleted surveys are left alone. A non-negative
	 * LOOPINTERVAL marks the survey running, stamps STARTTIME for ticket surveys and appends the
	 * id to Survey_Order once. A negative interval on a periodic survey is a one-time run: it
	 * sends at once and is immediately marked stopped. A ticket survey with a negative interval
	 * matches neither branch and is not changed.
	 */
	public void startSurvey(Long sID) throws Exception {
		// The survey id must exist in the cached list, because the row is used without a null
		// check. Edits are made on the clone() result and written back with ResourcesUtil.update.
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		// The (int) cast unboxes the stored Integer, so a row without a LOOPINTERVAL fails here
		// before any status check runs.
		int loop_interval = (int) sRow.get("LOOPINTERVAL");
		String title = (String) sRow.get("SURVEYNAME");
		Long typeID = (Long) sRow.get("TYPEID");
		Long statusID = (Long) sRow.get("STATUSID");
			
		SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
		if(statusEnum == null || statusEnum == SurveyStatusEnum.DELETED) {
			return;
		}
		
		if(loop_interval >= 0) {
			sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId()); 
			// Every type except PERIODIC (id 4) is a ticket survey. Only ticket surveys get a
			// STARTTIME stamp and a place in Survey_Order.
			boolean ticketBasedSurvey = typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId())?false:true;
			if(ticketBasedSurvey) {
				// STARTTIME is reset on every start. getMatchingSurveyNew uses it in the counter
				// key and as the COMPLETEDTIME bound of its count query, so restarting a survey
				// begins a fresh every-nth-ticket count.
				sRow.set("STARTTIME", System.currentTimeMillis());
			}
			surveyDO.updateRow(sRow);
			ResourcesUtil.getInstance().update(surveyDO);
				
			// The start entry goes to the admin audit history with the default-locale bundle text,
			// and then a line naming the title and user goes to the system log.
			this.addHistory(sID, bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" started by "+sdUtil.getUserName(), "", 2, 2);
			
			// The scan reads entries with optLong, so a non-numeric entry reads as 0 and never
			// equals sID. The id is appended only when it is absent, so starting a running survey
			// again does not duplicate it. Example: order [12,15] and start 20 give [12,15,20].
			if(ticketBasedSurvey) {
				JSONArray orderArr = this.getSurveyOrder();
				boolean present = false;
				for(int i=0;i<orderArr.length();i++) {
					Long tempSurvey = orderArr.optLong(i);
					if(tempSurvey.equals(sID)) {
						present = true;
					}
				}
				if(!present) {
					orderArr.put(sID);
					this.updateSurveyOrder(orderArr);
				}
			}
		}
		else if(loop_interval < 0 && typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId())) {	//If Survey is periodic & once basis
			this.addHistory(sID, bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
			if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				this.sendPeriodicSurvey(sRow);
			}
			else {
				logger.log(Level.INFO, "Outgoing mail server is not configured");
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured", "", 1, 4);
			}
			// Stopping right after the send means a once-only periodic survey never stays running.
			// preLoadCheck therefore accepts answers for surveys with LOOPINTERVAL -1 whatever
			// their status.
			sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
			surveyDO.updateRow(sRow);
			ResourcesUtil.getInstance().update(surveyDO);
			
			this.addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" triggered by "+sdUtil.getUserName(), "", 2, 2);
		}
	}
	
	/**
	 * Marks a survey stopped unless it is already deleted, then records history and a system log
	 * line. For ticket survey types it also removes the id from Survey_Order and drops its
	 * every-nth-ticket counters. PERIODIC surveys and rows with an unknown type id leave the order
	 * and the counters as they are. An id that is not in the cached list fails on the null row.
	 */
	public void stopSurvey(Long sID) throws Exception {
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		Long statusID = (Long) sRow.get("STATUSID");
		if(statusID.equals(SurveyStatusEnum.DELETED.getStatusId())) {
			return;
		}
			
		sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
		String title = (String) sRow.get("SURVEYNAME");
		Long typeID = (Long) sRow.get("TYPEID");
		surveyDO.updateRow(sRow);
		ResourcesUtil.getInstance().update(surveyDO);
			
		this.addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" stopped by "+sdUtil.getUserName(), "", 2, 2);
		
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
		if(typeEnum != null && typeEnum != SurveyTypeEnum.PERIODIC) {
			JSONArray orderArr = this.getSurveyOrder();
			// Rebuilds the order without sID rather than removing the entry in place, and every
			// other id keeps its relative rank. Example: [12,15,20] without 15 gives [12,20].
			JSONArray newOrder = new JSONArray();
			
			for(int i=0;i<orderArr.length();i++) {
				Long tempSurvey = orderArr.optLong(i);
				if(!tempSurvey.equals(sID)) {
					newOrder.put(tempSurvey);
				}
			}
			this.updateSurveyOrder(newOrder);
			// Reads the counter map, external cache first, removes this survey's entry and writes
			// the map back, so the external cache copy loses the entry too.
			surveyVsCountMap = this.getSurveyVsCountMap();
			surveyVsCountMap.remove(sID);
			this.setSurveyVsCountMap(surveyVsCountMap); 
		}
	}
	
	/**
	 * Deletes a survey. With no VALID_RESPONSES the row is removed through the survey_main delete
	 * API. Otherwise it is kept with status DELETED, so the survey row its responses refer to
	 * remains. A ticket survey that was running also leaves Survey_Order and the counter map. An
	 * id that is not in the cached list throws.
	 */
	public void deleteSurvey(Long sID) throws Exception {
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		if(sRow != null) {
			
			int validResp = (int) sRow.get("VALID_RESPONSES");
			String title = (String) sRow.get("SURVEYNAME");
			Long statusID = (Long) sRow.get("STATUSID");
			Long typeID = (Long) sRow.get("TYPEID");
			
			// Hard-delete path. Success is judged only by response_status.status being "success";
			// on success history records operation delete and the system log gets a line, and any
			// other response is only logged.
			if(validResp == 0) {
				APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("survey_main", sID, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
				JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE);
				if (delResponse != null) {
					if(delResponse.has("response_status")) {
						JSONObject rs = delResponse.optJSONObject("response_status");
						if(rs != null && rs.has("status") && ("success").equals(rs.optString("status"))) {
							logger.log(Level.INFO, "surveydeleted successfully");
							this.addHistory(sID, bnd.getString("sdp.admin.survey.history.delete"), "survey_main", "delete");
							HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" deleted by "+sdUtil.getUserName(), "", 2, 3);
						}
						else {
							logger.log(Level.INFO, "unable to remove site_ip_mapping for the site being deleted");
						}
					}
				}
			}
			else {
				// Soft delete: the row stays in Survey_Main with STATUSID 3, which startSurvey and
				// stopSurvey then treat as final.
				sRow.set("STATUSID", SurveyStatusEnum.DELETED.getStatusId());
				surveyDO.updateRow(sRow);
				ResourcesUtil.getInstance().update(surveyDO);
					
				this.addHistory(sID, bnd.getString("sdp.admin.survey.history.delete"), "survey_main", "edit");
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" marked as deleted by "+sdUtil.getUserName(), "", 2, 3);
			}
			
			// statusID was read before the soft delete changed the row, so this checks whether the
			// survey was running when the delete began. Stopped surveys were already removed from
			// the order by stopSurvey.
			if(!typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()) && surveyStatusEnumMap.get(statusID) == SurveyStatusEnum.RUNNING) {
				JSONArray orderArr = this.getSurveyOrder();
				JSONArray newOrder = new JSONArray();
				
				for(int i=0;i<orderArr.length();i++) {
					Long tempSurvey = orderArr.optLong(i);
					if(!tempSurvey.equals(sID)) {
						newOrder.put(tempSurvey);
					}
				}
				this.updateSurveyOrder(newOrder);
				surveyVsCountMap = this.getSurveyVsCountMap();
				surveyVsCountMap.remove(sID);
				this.setSurveyVsCountMap(surveyVsCountMap); 
			}
		}
		else {
			throw new Exception("Given SurveyId : "+sID+" is invalid one.");
		}
	}

    SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTTIME"), true);

    /**
     * Renders a Criteria tree as localized text by in-order traversal. A leaf goes through
     * criteriaToString, and a branch becomes the left text, then the lower-cased and trimmed
     * operator, then the right text. Example: a requester leaf and a priority leaf joined by " AND
     * " give "<requester text> and <priority text>". A null tree yields the bundle's no-criteria
     * text.
     */
    public StringBuilder decomposeCriteria(Criteria queryCriteria) throws Exception {
        logger.log(Level.FINE,"Inside decomposeCriteria");
        StringBuilder critStr = new StringBuilder();
        if (queryCriteria != null) {
            Criteria right_criteria = queryCriteria.getRightCriteria();
            Criteria left_criteria = queryCriteria.getLeftCriteria();
            String comp = "";
            // getOperator returns strings such as " AND " with surrounding spaces; lower-casing
            // and trimming gives "and" or "or" for display.
            if (queryCriteria.getOperator() != null) {
                logger.log(Level.INFO,"setting comp when not null");
                comp = queryCriteria.getOperator().toLowerCase().trim();
            }
            if(comp == null){
                logger.log(Level.INFO,"setting comp and when null");
                comp = "and";
            }
            // Only a node without children is a leaf. For a branch critStr is still empty at this
            // point, so the left subtree's text becomes the start of the result and the right
            // subtree is appended after the operator.
            if (left_criteria == null && right_criteria == null) {
                critStr = criteriaToString(queryCriteria);
            }
            if (left_criteria != null) {
                critStr = decomposeCriteria(left_criteria).append(critStr);
            }
            if (right_criteria != null) {
                critStr.append(" ").append(comp).append(" ").append(decomposeCriteria(right_criteria));
            }
        } else {
            critStr.append(bnd.getString("sdp.admin.survey.nocriteria"));
        }
        logger.log(Level.FINE,"returning critStr {0}",critStr);
        return critStr;
    }

    /**
     * Turns one leaf condition into "<field label> <operator word> <titles>". The column name
     * selects the label and the numeric list id that getCriteriaValues uses to turn ids into
     * titles; requester leaves read first names from AaaUser instead. The criteria value must be
     * an array: Boolean arrays become the single value 1, and any other array is cast to Long[].
     */
    private StringBuilder criteriaToString(Criteria crit) throws Exception {
        String columnName = crit.getColumn().getColumnName();
        StringBuilder critString = new StringBuilder();
        String colName2 = "";
        Long value[];
        // Boolean criteria values are matched as the value 1
        if (Boolean.class.isAssignableFrom(crit.getValue().getClass().getComponentType())) {
            // The VIP criterion's Boolean array is replaced by 1 because getCriteriaValues(10)
            // offers one entry whose VALUE "1" reads back as 1 through optLong, so a true flag
            // resolves to the yes title.
            value = new Long[1];
            value[0] = new Long(1);
        } else {
            value = (Long[]) crit.getValue();
        }
        // Comparator 8 is written with sdp.criteria.1 and comparator 9 with sdp.criteria.2;
        // getCriteriaJsonObject reports these two as "is" and "is not". Any other comparator gets
        // no operator word.
        int comp = crit.getComparator();
        int critNum = 0;
        // Requester leaves are resolved directly. One AaaUser query with the id array appends each
        // FIRST_NAME followed by ", ", and then the last two characters are cut so the list ends
        // without a separator. Example: the ids of Ann and Bo give "<label> <is> Ann, Bo". This
        // branch returns early and skips the title loop below.
        if (columnName.equals("REQUESTERID")) {
            critNum = 1;
            colName2 = bnd.getString("sdp.admin.survey.criteria.requester");
            critString.append(colName2);
            if (comp == 8) {
                critString.append(" " + bnd.getString("sdp.criteria.1") + " ");
            } else if (comp == 9) {
                critString.append(" " + bnd.getString("sdp.criteria.2") + " ");
            }
            SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
            query.addSelectColumn(new Column("AaaUser", "USER_ID"));
            query.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
            query.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), value, 8));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator<Row> iterator = dataObject.getRows("AaaUser");
            Row r = null;
            while (iterator.hasNext()) {
                r = iterator.next();
                critString.append((String) r.get("FIRST_NAME") + ", ");
            }
            critString = new StringBuilder().append(critString.substring(0, (critString.length() - 2)));
            return critString;
        } else if (columnName.equals("DEPTID")) {
            critNum = 2;
            colName2 = bnd.getString("sdp.admin.survey.criteria.department");
        } else if (columnName.equals("PRIORITYID")) {
            critNum = 3;
            colName2 = bnd.getString("sdp.admin.survey.criteria.priority");
        } else if (columnName.equals("CATEGORYID")) {
            critNum = 4;
            colName2 = bnd.getString("sdp.admin.survey.criteria.category");
        } else if (columnName.equals("LEVELID")) {
            critNum = 5;
            colName2 = bnd.getString("sdp.admin.survey.criteria.level");
        } else if (columnName.equals("SITEID")) {
            critNum = 6;
            colName2 = bnd.getString("sdp.admin.survey.criteria.site");
        } else if (columnName.equals("URGENCYID")) {
            critNum = 7;
            colName2 = bnd.getString("sdp.admin.survey.criteria.urgency");
        } else if (columnName.equals("IMPACTID")) {
            critNum = 8;
            colName2 = bnd.getString("sdp.admin.survey.criteria.impact");
        } else if (columnName.equals("REQUESTTYPEID")) {
            critNum = 9;
            colName2 = bnd.getString("sdp.admin.survey.criteria.reqtype");
        } else if (columnName.equals("ISVIPUSER")) {
            critNum = 10;
            colName2 = bnd.getString("sdp.admin.survey.criteria.vipuser");
        } else if (columnName.equals("QUEUEID")) {
            critNum = 11;
            colName2 = bnd.getString("sdp.admin.survey.criteria.queue");
        } else if (columnName.equals("SUBCATEGORYID")) {
            critNum = 12;
            colName2 = bnd.getString("sdp.admin.survey.criteria.subcategory");
        } else if (columnName.equals("ITEMID")) {
            critNum = 13;
            colName2 = bnd.getString("sdp.admin.survey.criteria.item");
        } else if (columnName.equals("SERVICEID")) {
            critNum = 14;
            colName2 = bnd.getString("sdp.request.serviceaffected");
        } else if (columnName.equals("TEMPLATEID")) {
            critNum = 15;
            colName2 = bnd.getString("sdp.admin.survey.criteria.template");
        } else if (columnName.equals("MODEID")) {
            critNum = 16;
            colName2 = bnd.getString("sdp.requests.common.mode");
        }
        
        critString.append(colName2);
        if(comp == 8){
            critString.append(" " + bnd.getString("sdp.criteria.1") + " ");
        }
        else if(comp == 9){
            critString.append(" " + bnd.getString("sdp.criteria.2") + " ");
        }
        
        // surveyGroupID 0 matches neither template filter in getCriteriaValues, so template ids
        // resolve against catalog and non-catalog templates alike.
        JSONArray critArr = getCriteriaValues(critNum,0);
        // For each selected id, the first title with an equal VALUE is appended and the inner scan
        // stops. The first selected id gets no leading separator and later ones get ", ". Example:
        // ids [3,9] with titles High and Low give "High, Low". An id with no matching title adds
        // nothing.
        for (int i = 0; i < value.length; i++) {
            for(int j = 0;j<critArr.length();j++){
                Long val = critArr.optJSONObject(j).optLong("VALUE");
                if (val.equals(value[i])) {                    
                    logger.log(Level.FINE,"Value matched i is {0}",i);
                    if(i == 0){
                        critString.append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    else{
                        critString.append(", ").append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    break;
                }
            }
        }
        return critString;
    }
    
    /**
     * Builds rendering properties for a question type. trail is true when showToUser is positive,
     * Rating and starRating get step 1, and starRating and binaryValue get CSS class names for the
     * selected and unselected states, with binaryValue also getting one per option. Any other type
     * gets only trail. type must be non-null because it is compared with type.equals.
     */
    public JSONObject getStaticProps(String type, int showToUser) throws Exception{
        JSONObject props = new JSONObject();
        JSONObject className;
        if(showToUser > 0){
            props.put("trail", true);
        }
        else{
            props.put("trail", false);
        }
        if(type.equals("Rating")){
            props.put("step", 1);
        }
        else if(type.equals("starRating")){
            props.put("step", 1);
            className = new JSONObject();
            className.put("selected", "aspr star-fill1 icon-lg");
            className.put("unselected", "aspr star-empty1 icon-lg");
            props.put("className", className);
        }
        else if(type.equals("binaryValue")){
            className = new JSONObject();
            className.put("selected", "selected");
            className.put("unselected", "");
            className.put("option_1", "cspr icon-sm thumbs-up");
            className.put("option_2", "cspr icon-sm thumbs-down");
            props.put("className", className);
        }         
        return props;
    }
    /**
     * Persists the ranked running-survey list as JSON text in the RANK column of the single
     * Survey_Order row, inserting that row the first time. Callers pass the complete array, which
     * replaces whatever was stored.
     */
    public void updateSurveyOrder(JSONArray orderArr) throws Exception {
        // A get with null criteria reads the whole table, and only its first row is used as the
        // order holder.
        DataObject orderDO = DataAccessUtil.getInstance().get("Survey_Order", (Criteria) null);
        Row orderRow = orderDO.getRow("Survey_Order");
        if (orderRow != null) {
            orderRow.set("RANK", orderArr.toString());
            orderDO.updateRow(orderRow);
            ResourcesUtil.getInstance().update(orderDO);
        } else {
            orderRow = new Row("Survey_Order");
            orderRow.set("RANK", orderArr.toString());
            DataObject orderNewDO = ResourcesUtil.getInstance().constructDataObject();
            orderNewDO.addRow(orderRow);
            ResourcesUtil.getInstance().add(orderNewDO);
        }
        // getSurveyOrder reads this cache key before the table, so evicting it makes the next call
        // load the array just written instead of the earlier ranking.
        CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");
    }
    /**
     * Selects ID and NAME of every user group, with no filter and no sort order.
     */
    private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception{
        SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        DataObject ugDo = DataAccessUtil.getInstance().get(ugSql);
        return ugDo;
    }

    /**
     * Returns every Survey_Main row with the columns listed below, ordered by STATUSID. The rows
     * come from the SURVEY_MAIN cache entry or, on a miss, from the database, after which they are
     * cached with Survey_Main as the table list. Columns not selected here are absent from rows
     * read through this method. The callers here that change rows work on clone() and write
     * through ResourcesUtil; readers use the returned object directly.
     */
    public DataObject getSurveyListDO() throws Exception { 
        logger.log(Level.FINE,"Inside getSurveyListDO ");
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN", tableNames, true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYID"));
            query.addSelectColumn(new Column("Survey_Main", "STATUSID"));
            query.addSelectColumn(new Column("Survey_Main", "TYPEID"));
            query.addSelectColumn(new Column("Survey_Main", "LOOPINTERVAL"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYNAME"));
            query.addSelectColumn(new Column("Survey_Main", "QUERYID"));
            query.addSelectColumn(new Column("Survey_Main", "PCTUSER"));
            query.addSelectColumn(new Column("Survey_Main", "VALID_RESPONSES"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYMODE"));
            query.addSelectColumn(new Column("Survey_Main", "LASTSURVEYTIME"));
            query.addSelectColumn(new Column("Survey_Main", "STARTTIME"));            
            query.addSelectColumn(new Column("Survey_Main", "SUBMISSION_TYPE"));
            query.addSelectColumn(new Column("Survey_Main", "ENDTIME"));
            query.addSelectColumn(new Column("Survey_Main", "IS_COMMENTS_MANDATORY"));
            query.addSelectColumn(new Column("Survey_Main", "IS_COMMENTS_REQUIRED"));
            query.addSelectColumn(new Column("Survey_Main", "HELPDESKID"));
            query.addSelectColumn(new Column("Survey_Main", "MODULE_STATUS_ID"));
            query.addSelectColumn(new Column("Survey_Main", "COMMENT_PERCENTAGE"));
            query.addSelectColumn(new Column("Survey_Main", "EXPIRY"));
            query.addSelectColumn(new Column("Survey_Main", "RESEND_ENABLED"));
            query.addSelectColumn(new Column("Survey_Main", "RESEND_OPTION"));
            query.addSelectColumn(new Column("Survey_Main", "IS_RESULT_NOTIFY_ENABLED"));
            query.addSelectColumn(new Column("Survey_Main", "RESULT_NOTIFY_OPTION"));
            query.addSelectColumn(new Column("Survey_Main", "NOTIFICATION_PERCENTAGE"));
            SortColumn sc=new SortColumn(Column.getColumn("Survey_Main","STATUSID"), true);
            query.addSortColumn(sc);
            surveyDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN", surveyDO, tableNames);
        }
        return surveyDO;
    }

    /**
     * Same cache-or-query pattern for Survey_Mail, the per-language mail texts, under the
     * SURVEY_MAIL key. The result is handed out through clone(), which
     * toggleEmailTranslationStatus and getMatchingTranslation receive.
     */
    private DataObject getEmailConfigDO() throws Exception{
        List<String> tableNames = new ArrayList(1);
        tableNames.add("Survey_Mail");
        DataObject emailDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIL", tableNames, true);
        if (emailDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Mail"));
            query.addSelectColumn(new Column("Survey_Mail", "CONFIGID"));
            query.addSelectColumn(new Column("Survey_Mail", "LANGUAGEID"));
            query.addSelectColumn(new Column("Survey_Mail", "TYPEID"));
            query.addSelectColumn(new Column("Survey_Mail", "STATUSID"));
            query.addSelectColumn(new Column("Survey_Mail", "CREATEDBY"));
            query.addSelectColumn(new Column("Survey_Mail", "MESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "THANKSMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "SUCCESSMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "FAILUREMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "DESCRIPTION"));
            emailDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIL", emailDO, tableNames);
        }
        return (DataObject)emailDO.clone();
    }

    /**
     * Picks the mail texts for a survey type and language. Survey_Mail keeps two groups, periodic
     * and ticket, with the ticket group stored under INCIDENT's type id; SERVICE, INCIDENTNSERVICE
     * and a null type therefore all read the ticket group. An enabled row (STATUSID 1) for the
     * language wins. Otherwise the language-less row is used regardless of its status, so a
     * disabled language 5 falls back to the default ticket row. Callers dereference the result, so
     * each group needs a default row.
     */
    private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        Long typeId = (typeEnum == SurveyTypeEnum.PERIODIC)?typeEnum.getTypeId():SurveyTypeEnum.INCIDENT.getTypeId();
        Criteria c1 = new Criteria(new Column("Survey_Mail","TYPEID"),typeId,0);
        Criteria langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),langID,0);
        langCrit = langCrit.and(new Criteria(new Column("Survey_Mail","STATUSID"),1,0));
        Row transRow = emailDO.getRow("Survey_Mail",c1.and(langCrit));
        if(transRow == null){
            // fall back to the default (language-less) translation
            langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0);
            return emailDO.getRow("Survey_Mail",c1.and(langCrit));
        }else{
            return transRow;
        }
    }

    /**
     * Returns the LANGUAGE text for a language id from the cached language table, or null when no
     * row has that id.
     */
    public String getLangNameFromId(Long langID) throws Exception{
        String langname = null;
        Criteria crit = new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), langID, 0);
        DataObject langDO  = getSurveyLangDO(crit);
        Row langRow = langDO.getRow("SurveyLanguages"); 
        if (langRow != null) {
            langname = ((String) langRow.get("LANGUAGE"));
        }
        return langname;
    }

    /**
     * With no criteria, returns the cached language DataObject itself. Otherwise it copies the
     * matching rows, each cloned, into a new WritableDataObject, so the caller gets only those
     * rows.
     */
    private DataObject getSurveyLangDO(Criteria crit) throws Exception{
        DataObject langDO  = getLangDOFromCache();
        if(crit == null){
            return langDO;
        }
        logger.log(Level.SEVERE,"crit : {0}",crit);
        WritableDataObject toRet = new WritableDataObject();
        DataObject newDO = (DataObject)langDO.clone();
        for(Iterator iterator = newDO.getRows("SurveyLanguages",crit); iterator.hasNext();){
            Row row = (Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }

    /**
     * Flips one Survey_Mail row between enabled (1) and disabled (2); any status other than 1
     * becomes 1. Only rows that meet the CREATEDBY condition and have a language are toggled, so
     * this method never switches off the language-less row that getMatchingTranslation falls back
     * to. The change is saved, recorded in admin audit history under survey_email and written to
     * the system log.
     */
    public void toggleEmailTranslationStatus(Long configid) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, 0);
        c1 = c1.and(new Criteria(new Column("Survey_Mail", "CREATEDBY"), 1, 1));
        Row emailRow = emailDO.getRow("Survey_Mail", c1);
        if(emailRow != null && emailRow.get("LANGUAGEID") != null){
            DataObject dummy_emailDO = (DataObject) emailDO.clone();
            int status = ((Integer)emailRow.get("STATUSID")).intValue();
            // status 1 is enabled, 2 is disabled
            int new_status = (status != 1) ? 1 : 2;
            emailRow.set("STATUSID",new_status);
            dummy_emailDO.updateRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);

            String langName = getLangNameFromId((Long)emailRow.get("LANGUAGEID"));
            // Both labels derive from the new status: new status 2 gives current "disabled" and
            // previous "enabled", and new status 1 gives the reverse.
            String newStatusString = (new_status == 2) ? "disabled" : "enabled";
            String oldStatus = ("disabled".equals(newStatusString))? "enabled":"disabled";
            // The audit entry uses operation "delete", with the language name as deletedColumnName
            // and the old and new labels as its values. The entity id comes from
            // getEntityIDforSurveyEmail for the current helpdesk.
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("entityId",getEntityIDforSurveyEmail());
            paramMap.put("module","survey_email");
            paramMap.put("operation","delete");
            paramMap.put("deletedColumnName",langName);
            paramMap.put("previousValue",oldStatus);
            paramMap.put("currentValue",newStatusString);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);

            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", "Email config with language "+langName+" is "+newStatusString+" by "+sdUtil.getUserName(), "", 2, 2);
          }
    }

    /**
     * Returns {"ticket_list": [...], "general_list": [...]}. The ticket group is read under
     * INCIDENT's type id and the periodic group under PERIODIC's.
     */
    public JSONObject getEmailTranslationList() throws Exception{
        JSONObject mailObj = new JSONObject();
        DataObject emailDO = getEmailConfigDO();
        mailObj.put("ticket_list",getEmailTranslationData(emailDO,SurveyTypeEnum.INCIDENT));
        mailObj.put("general_list",getEmailTranslationData(emailDO,SurveyTypeEnum.PERIODIC));
        return mailObj;
    }

    /**
     * Lists one JSON object per mail row of the type: id, lang_id, lang_name ("Default" for the
     * language-less row), status_id and the creator's name. When localization is off, only the
     * language-less row is listed.
     */
    private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception{
        JSONArray arrToaddData = new JSONArray();
        Criteria criteria = new Criteria(new Column("Survey_Mail","TYPEID"),typeEnumForCrit.getTypeId(),0);
        if(!ResourcesUtil.getInstance().isLocalizationSupported()){
            criteria = criteria.and(new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0));
        }        
        for(java.util.Iterator itr = emailDO.getRows("Survey_Mail",criteria);itr.hasNext();){
            Row rowMail= (Row)itr.next();
            JSONObject rowObj = new JSONObject();
            rowObj.put("id", rowMail.get("CONFIGID"));
            Long langID = (Long)rowMail.get("LANGUAGEID");
            rowObj.put("lang_id",langID);
            if(langID == null){
                rowObj.put("lang_name","Default");
            }else{
                rowObj.put("lang_name",getLangNameFromId(langID));
            }
            rowObj.put("status_id",(Integer)rowMail.get("STATUSID"));
            // CREATEDBY holds a user id, which is turned into that user's name for display.
            Long ownerid = (Long)rowMail.get("CREATEDBY");
            rowObj.put("createdby",sdUtil.getUserName(ownerid));
            arrToaddData.put(rowObj);
        }
        return arrToaddData;
    }
    
    /**
     * Stores the chosen user groups as a persisted select query on UserGroups, with criteria
     * comparing ID under comparator 8 to the id array, and returns its QUERYID. Example: groups
     * {11,12} store a criteria value of [11,12], which getPeriodicCriteria and getPeriodicUserList
     * read back. An empty array stores nothing, deletes the old query when updating, and returns
     * -1, which those readers treat as no group restriction.
     */
    public Long createPeriodicSelectQuery(long[] ugArr, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createperiodicselectquery");
        if(ugArr.length<1) {
            if(isUpdate==1 && queryID!=null) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, 0));
            }
            return -1L;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroups"));
        query.addSelectColumn(new Column("UserGroups", "*"));
        query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ugArr, 8));
        // When editing with a real id, the existing query is updated in place; otherwise a new
        // query row is added and its generated QUERYID is returned. When isUpdate is 1 a non-null
        // queryID is needed, because queryID != -1 unboxes it.
        if(isUpdate==1 && queryID!=-1) {
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, query, queryID);
            ResourcesUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(query, dataobject);
            ResourcesUtil.getInstance().add(dataobject);
            queryID = (Long)row.get("QUERYID");
        }
        return queryID;
            
    }
    
    /**
     * Reads back the group ids stored by createPeriodicSelectQuery as [{"user_group": id}, ...]. A
     * negative id, such as the -1 stored for no groups, gives an empty array. The stored criteria
     * value must be a Long array on the ID column.
     */
    public JSONArray getPeriodicCriteria(Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createperiodiccriteria for query id {0}", queryID);
        JSONArray critArr = new JSONArray();
        if(queryID<0){
            return critArr;
        }
        SelectQuery sq = QueryUtil.getSelectQuery(queryID);
        Criteria crit = sq.getCriteria();
        Object obj = crit.getValue();
        Long[] ids = (Long[])obj;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if (obj != null && obj.getClass().isArray() && name.equals("ID")) {
            for (int i = 0; i < ids.length; i++) {
                JSONObject critObj = new JSONObject();
                logger.log(Level.INFO, "object value is {0}", ids[i]);
                critObj.put("user_group", ids[i]);
                critArr.put(critObj);
            }
        }
        return critArr;
    }

    /**
     * Builds the recipient query for a periodic survey from UserGroupUtil's base user query. For a
     * positive query id it loads the chosen groups and ORs together the criteria of each group's
     * own stored query, then ANDs in an AaaContactInfo.EMAILID condition against null. A query id
     * of 0 or less leaves only that e-mail condition, so all users returned by the base query are
     * candidates.
     */
    protected SelectQuery getPeriodicUserList(Long queryID) throws Exception {
        logger.log(Level.FINE, "getting select query for id {0}", queryID);
        UserGroupUtil.getInstance();
        SelectQuery mainQuery = UserGroupUtil.getUserGroupSql();
        Criteria mainCrit = null;
        if(queryID>0){
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria crit = sq.getCriteria();
            Object obj = crit.getValue();
            Long[] ids = (Long[])obj;
            SelectQuery query = new SelectQueryImpl(new Table("UserGroups"));
            query.addSelectColumn(new Column("UserGroups", "*"));
            query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ids, 8));
            DataObject ugDO = DataAccessUtil.getInstance().get(query);
            logger.log(Level.FINE, "DataObject is {0}", ugDO);
            Iterator itr = ugDO.getRows("UserGroups");
            // OR together the criteria of every selected user group
            while(itr.hasNext())
            {
                Row ugRow = (Row)itr.next();
                Long qID = (Long)ugRow.get("QUERYID");
                SelectQuery ugQuery = QueryUtil.getSelectQuery(qID);
                Criteria ugCrit = ugQuery.getCriteria();
                // The first group's criteria starts the chain and each later one is ORed on.
                // Example: groups G1 then G2 with criteria c1 and c2 give (c2 OR c1), so a member
                // of either group qualifies.
                if(mainCrit==null) {
                    mainCrit = ugCrit;
                } else {
                    mainCrit = ugCrit.or(mainCrit);
                }
            }
        }
        Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"), null, 1);
        if(mainCrit==null)
        	mainCrit=emailCrit;
        else
        	mainCrit = mainCrit.and(emailCrit);
        mainQuery.setCriteria(mainCrit);
        return mainQuery;
    }

    /**
     * Loads a survey's stored ticket query and flattens its criteria into JSON rows for the editor
     * via setCriteriaContents. A query without criteria returns null rather than an empty array.
     */
    public JSONArray createTicketCriteria(Long queryID) throws Exception
    {
        logger.log(Level.FINE, "Inside createcriteria,querid is {0}", queryID);
        JSONArray critArr = new JSONArray();
        SelectQueryImpl sq = (SelectQueryImpl) QueryUtil.getSelectQuery(queryID);
        Criteria crit = sq.getCriteria();
        if (crit==null) {
            return null;
        }
        return setCriteriaContents(crit, critArr, null);
    }
    
    /**
     * Flattens a criteria tree left to right into JSON rows, each tagged with the operator that
     * joins it to the rows before it; the first row gets "and". Example: ((A OR B) AND C) yields A
     * with "and", B with "or" and C with "and". createTicketSelectQuery applies operators left to
     * right from the second row and rebuilds this as ((A OR B) AND C). critArr is appended to and
     * returned.
     */
    public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr, String comp) throws Exception{
        logger.log(Level.FINE, "Inside setCriteriaContents");
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        // comp is the operator inherited from the parent, and a node with its own operator
        // replaces it. A left child always starts from null, so its first leaf falls back to
        // "and".
        if(queryCriteria.getOperator() != null){
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if(comp==null){
            comp="and";
        }
        if(left_criteria == null && right_criteria == null){
            critArr.put(getCriteriaJsonObject(queryCriteria, comp));
        }else if(left_criteria != null){
            critArr = setCriteriaContents(left_criteria, critArr, null);
        }
        if(right_criteria != null){
            critArr = setCriteriaContents(right_criteria, critArr, comp);
        }
        return critArr;
    }
    
    /**
     * Converts one leaf condition into {logical_operator, field, condition, values}. The column
     * name maps to the field key that getRuleCriteria maps back. Unlisted columns are looked up
     * through the MSP desk util under an SCP license and otherwise leave field null. The condition
     * text depends on whether the value is a wildcard string, an id array or null.
     */
    public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
        logger.log(Level.FINE, "Inside getCriteriaJsonObject");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("logical_operator", comp);
        String condVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selcrit = null;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if (name.equals("REQUESTERID")) {
            selcrit = "requester";
        } else if (name.equals("DEPTID")) {
            selcrit = "department";
        } else if (name.equals("PRIORITYID")) {
            selcrit = "priority";
        } else if (name.equals("CATEGORYID")) {
            selcrit = "category";
        } else if (name.equals("LEVELID")) {
            selcrit = "level";
        } else if (name.equals("SITEID")) {
            selcrit = "site";
        } else if (name.equals("URGENCYID")) {
            selcrit = "urgency";
        } else if (name.equals("IMPACTID")) {
            selcrit = "impact";
        } else if (name.equals("REQUESTTYPEID")) {
            selcrit = "request_type";
        } else if (name.equals("ISVIPUSER")) {
            selcrit = "is_vipuser";
        } else if (name.equals("QUEUEID")) {
            selcrit = "group";
        } else if (name.equals("SUBCATEGORYID")) {
            selcrit = "subcategory";
        } else if (name.equals("ITEMID")) {
            selcrit = "item";
        } else if (name.equals("SERVICEID")) {
            selcrit = "service_category";
        } else if (name.equals("MODEID")) {
            selcrit = "mode";
        }else if (name.equals("TEMPLATEID")) {
            selcrit = "template";
        }
        else 
        {
            ServiceDeskUtil.getInstance();
            if(ServiceDeskUtil.isSCPLicense()){
                selcrit = MSPFactory.getMSPDeskUtil().getColumnIdForSurveyCrit(name);
            }
        }
        logger.log(Level.INFO, "selcrit {0}", selcrit);
        jsonObj.put("field", selcrit);
        String finalVal = "";
        if (obj != null && obj instanceof String) {
            // Wildcard '*' position decides begins with / ends with / contains
            String value = (String) crit.getValue();
            int firstPerInd = value.indexOf("*");
            int lastPerInd = value.lastIndexOf("*");
            int valLength = value.length();
            // Comparators 2 and 3 encode their mode in the '*' position. A single trailing star
            // means begins with, a single leading star means ends with, and anything else means
            // contains (2) or does not contain (3). Example: "net*" gives begins with "net",
            // "*net" gives ends with "net", and "*net*" gives contains "net".
            if (compVal == 2) {
                if (firstPerInd == valLength - 1 && firstPerInd == lastPerInd) {
                    condVal = "begins with";
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "ends with";
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "contains";
                    finalVal = value.substring(firstPerInd + 1, lastPerInd);
                }
            } else if (compVal == 3) {
                if (firstPerInd == valLength - 1 && firstPerInd == lastPerInd) {
                    condVal = "begins with";
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "ends with";
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "does not contain";
                    finalVal = value.substring(firstPerInd + 1, lastPerInd);
                }
            } else if (compVal == 0) {
                // Plain string comparators map 0 to "is" and 1 to "is not".
                condVal = "is";
            } else if (compVal == 1) {
                condVal = "is not";
            }
            
        	
        } else if (obj != null && obj.getClass().isArray()) {
            // Values are parsed out of the criteria's string form: ( 'a','b' )
            String vals = crit.toString();
            // The ids are cut from the criteria's string form, between the first "(" found after
            // index 0 and the first ")". Each comma-separated piece keeps the text after its first
            // quote and drops its last character, so the piece 'a' yields a. Comparator 8 reads
            // "is" and comparator 9 "is not".
            int startInd = vals.indexOf("(",1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd + 1, endInd);
            String[] values = vals.split(",");
            for (int i = 0; i < values.length; i++) {
                String preVal = values[i];
                preVal = preVal.substring(preVal.indexOf("'") + 1, preVal.length() - 1);
                if (finalVal == null) {
                    finalVal = preVal;
                } else {
                    finalVal = finalVal + "," + preVal;
                }
            }
                        if (compVal == 8) {
                condVal = "is";
            } else if (compVal == 9) {
                condVal = "is not";
            }
        } else if(obj == null){
            crit.toString();
            // A null value means not assigned. The sentinel notAssignedVAL becomes the value and
            // skips the display-name lookup below; comparator 0 is shown as "is" and comparator 1
            // as "is not".
            finalVal = "notAssignedVAL";
            if (compVal == 0) {
                condVal = "is";
            } else if (compVal == 1) {
                condVal = "is not";
            }
        }
        jsonObj.put("condition", condVal);
        // The collected values are split on commas. getCriteriaDisplayValues may put display
        // values into jsonObj itself; the raw split ids are used only when it has not added a
        // "values" key.
        ArrayList arrValue = CommonRuleUtil.getInstance().makeArrayList(finalVal,",");
        if(!"notAssignedVAL".equals(finalVal)){
            CommonRuleUtil.getInstance().getCriteriaDisplayValues(selcrit, arrValue, jsonObj);
        }
        if (!jsonObj.has("values")) {
            jsonObj.put("values", arrValue);
        }
        logger.log(Level.INFO, " jsonObj :: {0}", jsonObj);
        return jsonObj;
    }

    /**
     * Returns the survey exclusion settings. ruleArray comes from the CommonRule_SelectQuery rows
     * of module survey and is an empty array when there are none. excludeTechnician and
     * allowException are reported as 1 or 0 from the stored "true" flags.
     */
    public JSONObject getGlobalRules() throws Exception {
        JSONObject globalRuleObj = new JSONObject();
        JSONArray surveyCritJson = new JSONArray();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO);
        }
        globalRuleObj.put("ruleArray", surveyCritJson);
        if (excludeTechnician()) {
            globalRuleObj.put("excludeTechnician", 1);
        } else {
            globalRuleObj.put("excludeTechnician", 0);
        }
        if (allowException()) {
            globalRuleObj.put("allowException", 1);
        } else {
            globalRuleObj.put("allowException", 0);
        }     
        logger.log(Level.FINE, "globalRuleObj is {0}", globalRuleObj.toString());
        return globalRuleObj;
    }

    /**
     * Replaces the survey exclusion rules and flags. The old state is captured first because the
     * audit diff needs it and the delete below removes the rows it is built from. All survey rule
     * rows are deleted and the new rules saved, each flag is written only when its text differs,
     * and the settings are read again so addAdminAuditHistory can compare before and after.
     */
    public void updateGlobalRules(JSONArray critVal, boolean excludeTech, boolean allowException) throws Exception 
    {
        JSONObject oldJSON = new JSONObject();
        JSONObject newJSON = new JSONObject();
        oldJSON = getGlobalRules();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) 
        {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        }
        RuleDO = ResourcesUtil.getInstance().constructDataObject();
        RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal, "survey", RuleDO);
        RuleDO = ResourcesUtil.getInstance().add(RuleDO);
        String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        String oldAllowException = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        // String.valueOf gives "true" or "false", which is compared with the stored text. A
        // missing (null) stored value never equals it, so the flag gets written.
        if (!(String.valueOf(excludeTech)).equals(oldExcludeTech)) 
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", String.valueOf(excludeTech));
        }
        if(!(String.valueOf(allowException)).equals(oldAllowException))
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(allowException));
        }
	newJSON = getGlobalRules();
        addAdminAuditHistory(oldJSON,newJSON);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from " + oldExcludeTech + " to " + String.valueOf(excludeTech) +" by "+ sdUtil.getUserName(), "", 2, 2);
    }

    /**
     * Decides whether a periodic survey may go to a user. It returns false as soon as the user's
     * cached DataObject matches any stored exclusion rule, and true otherwise. matches runs with
     * isGlobalRule true, so a rule on a table the user data lacks, such as a ticket table, counts
     * as not matching and cannot exclude the user.
     */
    public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception
    {
        DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        boolean checkSurvey=true;
        DataObject exclusionDO = getCommonRulesNew(); 
        for(Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");ruleRows.hasNext();)
        {   
            Row critRows = (Row) ruleRows.next();
            Long queryID = (Long)critRows.get("QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            if(queryCriteria!=null)
            {
                checkSurvey=matches(userDO, queryCriteria, true);
                if(checkSurvey)
                {
                    logger.log(Level.FINE, "matches exclusion criteria");
                    return false;
                }
                logger.log(Level.FINE, "matches no exclusion criteria");
            }
        }
        return true;
    }
    /**
     * Reads LimitUserGroup once and keeps it in the singleton. Integer.parseInt throws when the
     * value is missing or not a number, and later config changes are not seen by this instance.
     */
    public int getUserGroupLimit() throws Exception {
        if (limitUserGroup == -1) {
            limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
        }
        return limitUserGroup;
    }

    /**
     * Returns the EXPIRY of a survey in days, from the cached list. The survey must exist, since
     * the Integer is unboxed without a null check.
     */
    private int getExpiryPeriod(Long surveyId) throws Exception {
        DataObject surveyMainDO = getSurveyListDO();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, 0);
        int responseExpiry = (Integer) surveyMainDO.getValue("Survey_Main", "EXPIRY", crit);
        return responseExpiry;
    }
    /**
     * Returns true when the survey has expired. The long factors keep the product in long
     * arithmetic, so large day counts do not overflow int. Example: an expiry of 7 days adds
     * 604,800,000 ms to sendTime, and the survey counts as expired once that sum is earlier than
     * now.
     */
    public boolean checkSurveyExpiry(Long surveyId, Long sendTime) throws Exception {
        int expiryPeriod = getExpiryPeriod(surveyId);
        long currentTime = System.currentTimeMillis();
        // expiry period is in days
        return ((long) (sendTime + (expiryPeriod * 24L * 60L * 60L * 1000L)) < currentTime);
    }

    /**
     * Both flags are stored as text, and only the exact string "true" enables them; a null or
     * differently cased value means off.
     */
    private boolean excludeTechnician() throws Exception {
        String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        return "true".equals(param);
    }

    private boolean allowException() throws Exception {
        String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        return "true".equals(param);
    }

    /**
     * Lists survey_template records through the list API as the current user and groups them by
     * type_id into incident, service, combined and periodic arrays inside {"template_list":
     * {...}}. A template whose type id is not 1 to 4 is left out.
     */
    public JSONObject getTemplateList() throws Exception{
        logger.log(Level.INFO, "inside getTemplateList");
        final APIResult templateGetAll=SDPAPIUtil.invokeListAPICall("survey_template", null, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true), Boolean.valueOf(false)).result;
        // survey_templates holds the listed templates. Each entry must carry a numeric type_id,
        // since getLong throws otherwise.
        JSONObject resultJSON=templateGetAll.getResultJSON(EntityOperation.GET);
        JSONArray templateIdArray=(JSONArray)resultJSON.get("survey_templates");
        JSONObject tempObj = new JSONObject();
        JSONObject listObj  = new JSONObject();
        JSONArray incidentArr = new JSONArray();
        JSONArray serviceArr = new JSONArray();
        JSONArray combineArr = new JSONArray();
        JSONArray periodicArr = new JSONArray();
        for(int iter=0;iter<templateIdArray.length();iter++)
        {   
            new JSONArray();
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(templateIdArray.getJSONObject(iter).getLong("type_id"));
            if(typeEnum==SurveyTypeEnum.INCIDENT){
                incidentArr.put(templateIdArray.getJSONObject(iter));
            }else if(typeEnum == SurveyTypeEnum.SERVICE){
                serviceArr.put(templateIdArray.getJSONObject(iter));
            } else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
                combineArr.put(templateIdArray.getJSONObject(iter));
            } else if(typeEnum == SurveyTypeEnum.PERIODIC){
                periodicArr.put(templateIdArray.getJSONObject(iter));
            }
        }    
        listObj.put("incident_template", incidentArr);
        listObj.put("service_template", serviceArr);
        listObj.put("combined_template", combineArr); 
        listObj.put("periodic_template", periodicArr);
        tempObj.put("template_list",listObj);
        logger.log(Level.INFO, "inside getTemplateList returniing {0}", tempObj);
        return tempObj;
    }
   
    /**
     * Flips the first Survey_Translation row of the given DataObject between enabled (1) and
     * disabled (2). It builds the matching localized message with the language name, saves the row
     * and records history under survey_translation. A status other than 1 or 2 is left unchanged,
     * yet the row is still saved and the history records an empty action.
     */
    public String toggleTranslationStatus(DataObject surveyTranslationDO, Long translationID) throws Exception{
        String action = "";
        Row surveyTranslationRow = surveyTranslationDO.getFirstRow("Survey_Translation");
        Long languageId = (Long)surveyTranslationRow.getLong("LANGUAGEID");
        // getInstance returns this same singleton here, and the language name fills the
        // placeholder of the bundle message.
        String languageName = SurveyUtil.getInstance().getLangNameFromId(languageId);
        Long statusId = (Long)surveyTranslationRow.getLong("STATUSID");
        if(statusId == 1l){
            surveyTranslationRow.set("STATUSID", 2l);
            action = bnd.getString("sdp.admin.survey.translation.toggle.disable", new String[]{languageName});
        } else if(statusId == 2l){
            surveyTranslationRow.set("STATUSID", 1l);
            action = bnd.getString("sdp.admin.survey.translation.toggle.enable", new String[]{languageName});
        }
        surveyTranslationDO.updateRow(surveyTranslationRow);
        ResourcesUtil.getInstance().update(surveyTranslationDO);
        addHistory(translationID, action, "survey_translation", "edit");
        return action;
    }
    
   /**
    * Creates the Survey_Response_Main row a survey link points at and returns its id. It returns
    * -1 when the surveyee has no e-mail address. For ticket types with a response already mapped
    * to the ticket, it returns that id when getExisting is true and 0 when it is false. It returns
    * 0 when the check or the insert fails, and otherwise the new RESPONSEID. A null surveyeeID is
    * taken from the ticket's requester.
    */
   public Long addResponseEntry(Long surveyID, Long surveyeeID, Long ticketID, Long groupID, Boolean getExisting) throws Exception {
        if(surveyeeID == null){
           surveyeeID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(ticketID);
       }
        // The surveyee's cached user data must contain an AaaContactInfo row with a non-null
        // EMAILID, or no response is created.
        DataObject userDO = sdUtil.getUserFromLRUCache(surveyeeID);
        Boolean containsEmail = false;
        if (userDO.containsTable("AaaContactInfo") ) {
            if(userDO.getRow("AaaContactInfo").get("EMAILID") != null){
                containsEmail = true;
            }
        }
        if(!containsEmail){
            return -1l;
        }
        boolean newResponse = false;
        // groupID is the response's type: 1 or 2 for ticket surveys, as sendTicketSurvey derives
        // it from the catalog flag, or the survey's TYPEID for periodic sends. Ids outside the
        // enum throw.
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
        if (typeEnum == null) {
            throw new Exception("Given groupID is not an allowed value");
        }
        if (typeEnum != SurveyTypeEnum.PERIODIC) { 
            try{
                // There is one response per ticket, looked up in the mapping table by WORKORDERID.
                // If this lookup throws, the error is logged and newResponse stays false, so the
                // method returns 0.
                Long responseID = (Long)DBUtilities.getInstance().getResultObject("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"),ticketID,0),"RESPONSEID");
                if(responseID != null){
                    if(getExisting){
                        return responseID;
                    }
                    else{
                        logger.log(Level.INFO, "survey already triggered for this woID");
                    }
                    return 0l;
                }
                newResponse = true;
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.", e);
            }
        }else {
            //For periodic surveys we will add a row irrespective of whether a survey has been added for this request
            newResponse = true;
        }
        // The insert runs under the survey's own helpdesk id in MDHThreadLocal. The caller's id is
        // saved first and restored in finally, even when the insert fails.
        if (newResponse == true) {
            DataObject surveyMainDO = getSurveyListDO();
            Criteria surveyMainCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyID, 0);
            Row surveyMainRow = surveyMainDO.getRow("Survey_Main", surveyMainCriteria);
            Long helpdeskId = (Long) surveyMainRow.getLong("HELPDESKID");
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                DataObject responseDO = ResourcesUtil.getInstance().constructDataObject();
                Row responseRow = new Row("Survey_Response_Main");
                responseRow.set("SURVEYID", surveyID);
                responseRow.set("TYPEID", groupID);
                responseRow.set("HELPDESKID", helpdeskId);
                if (typeEnum != SurveyTypeEnum.PERIODIC) { //If not periodic, the send time is stored instead of the user ID
                    responseRow.set("SENDTIME", new Long(System.currentTimeMillis()));
                } else {
                    responseRow.set("USERID", surveyeeID);
                }
                if ((ticketID != null)&& (typeEnum != SurveyTypeEnum.PERIODIC)) {
                    Row requestMapRow = new Row("SurveyResponseRequestMapping");
                    // The mapping row copies the RESPONSEID that the new response row holds at
                    // this point, so both rows carry the same id when they are saved together.
                    requestMapRow.set("RESPONSEID", responseRow.get("RESPONSEID"));
                    requestMapRow.set("WORKORDERID", ticketID);
                    responseDO.addRow(requestMapRow);
                }
                responseDO.addRow(responseRow);
                ResourcesUtil.getInstance().update(responseDO);
                // The id is read from the row after update(responseDO) has stored both rows.
                // Failures are caught below, logged at INFO, and end in the final return of 0.
                Long responseID = (Long) responseRow.get("RESPONSEID");
                return responseID;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occurred while adding survey response row", ex.getMessage());
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
            }
        }
        return 0l;
    }
    
    /**
     * Convenience overload that fetches the response row by id and then validates it.
     */
    public SurveyResponseRowData preLoadCheck(Long responseID) throws Exception {
        return preLoadCheck(getSurveyResponseRow(responseID));
    }
    
    /**
     * Validates a response before the form is shown. A missing row or missing SENDTIME throws the
     * invalid-URL text, and an answered response returns unanswered false without further checks.
     * An expired response throws the expired text; otherwise the survey must still accept answers.
     * Example: an expiry of 3 days adds 259,200,000 ms to SENDTIME before the comparison with now.
     */
    private SurveyResponseRowData preLoadCheck(Row respRow) throws Exception {
        if (respRow == null) {
            throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
        } else {
            if (respRow.get("RESPONSETIME") != null) {
                logger.log(Level.INFO,"returning false resptime");
                return new SurveyResponseRowData(respRow, false);
            }
            Long sendTime = (Long) respRow.get("SENDTIME");
            Long surveyID = (Long) respRow.get("SURVEYID");
            int expiryPeriod = getExpiryPeriod(surveyID);
            Long curTime = System.currentTimeMillis();
            if (sendTime == null) {
                throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            } else if (sendTime + new Long(expiryPeriod) * 24 * 60 * 60 * 1000 < curTime) {
                logger.log(Level.INFO,"returning false expiry");
                throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
            } else {
                DataObject surveyDO = getSurveyListDO();
                Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);
                Row surveyRow = surveyDO.getRow("Survey_Main", crit);
                Long statusID = (Long) surveyRow.get("STATUSID");
                Long typeID = (Long) surveyRow.get("TYPEID");
                // Periodic surveys with LOOPINTERVAL -1 are accepted in any status, because
                // startSurvey stops them right after sending. Recurring periodic surveys and all
                // ticket surveys must still be RUNNING, otherwise the expired text is thrown.
                if (surveyTypeEnumMap.get(typeID) == SurveyTypeEnum.PERIODIC) {
                    int looptime = (Integer) surveyRow.get("LOOPINTERVAL");
                    if (looptime != -1) {
                        if (!statusID.equals(SurveyStatusEnum.RUNNING.getStatusId())) {
                            logger.log(Level.INFO,"returning false statusID");
                            throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
                        }
                    }
                } else {
                    if (surveyStatusEnumMap.get(statusID) != SurveyStatusEnum.RUNNING) {
                        logger.log(Level.INFO,"returning false statusID");
                        throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
                    }
                }

            }
            return new SurveyResponseRowData(respRow, true);
        }
    }

    /**
     * Builds the report query over survey responses, without running it, with the ticket mapping
     * and comment joined in. Each filter given is ANDed onto a starting condition on RESULT: type,
     * survey ids, response-time range, queues, owners, requesters and satisfaction bounds. Queue
     * and owner filters also add their joins, so those tables appear only when filtered on.
     * fromDate and toDate must be non-null because they are unboxed, and a value of 0 or less
     * skips that bound.
     */
    public SelectQuery selectResponses(Long type, Long surveyIDS[], Long fromDate,
            Long toDate, Long queueIDS[], Long technicianIDS[], Long requesterIDS[], 
            int low_satisfaction, int high_satisfaction) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "TYPEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESULT"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETYPE"));
        
        sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));
        Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping",
                new String[]{"RESPONSEID"}, 
                new String[]{"RESPONSEID"},1);
        sq.addJoin(joinMap);
        
        sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "COMMENTTEXT"));
        Join commentJoin = new Join("Survey_Response_Main", "Survey_Response_Comment",
                new String[]{"RESPONSEID"}, 
                new String[]{"RESPONSEID"},1);
        sq.addJoin(commentJoin);
               
        Criteria criteria = new Criteria(new Column("Survey_Response_Main", "RESULT"), null, 1);
        //Adding this query just to provide a starting point for all criteria
        // under the initial and query.
        
        if ((type<5)&&(type>0)){
            if (type == 3) { //For a single report including both service and incident responses
                criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), new Long[] {1l,2l}, 8));
            } else {
                // Types 1, 2 and 4 match TYPEID exactly. A type outside 1 to 4 adds no type filter
                // at all.
                criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), type, 0));
            }
        }
        
        if(surveyIDS!=null){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "SURVEYID"), surveyIDS, 8));
        }
        
        if (fromDate>0l) {
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), fromDate, 4));
        }
        
        // toDate is taken as the start of the last day. Adding 86,399,000 ms moves a midnight
        // value to 23:59:59.000 of that day before it becomes the upper RESPONSETIME bound.
        if (toDate>0l) {
            toDate = (toDate+86399000l); //adding one day minus one second to include the whole end date.
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, 6));
        }
        
        // A non-null queue array adds the filter even when it is empty, whereas the technician and
        // requester filters need at least one id.
        if(queueIDS != null){
            sq.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
            Join queueJoin = new Join("SurveyResponseRequestMapping", "WorkOrder_Queue",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},1);
            sq.addJoin(queueJoin);
            criteria = criteria.and(new Criteria(new Column("WorkOrder_Queue", "QUEUEID"), queueIDS, 8));
        }
        
        if(technicianIDS!=null && technicianIDS.length >0){
            sq.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
            sq.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
            Join technicianJoin = new Join("SurveyResponseRequestMapping", "WorkOrderStates",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},1);
            sq.addJoin(technicianJoin);
            criteria = criteria.and(new Criteria(new Column("WorkOrderStates", "OWNERID"), technicianIDS, 8));
        }
        
        if(requesterIDS!=null && requesterIDS.length >0){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "USERID"), requesterIDS, 8));
        }
        
        // Satisfaction bounds apply to RESULT only when positive, so 0 disables each one. The low
        // bound uses the same comparator as fromDate and the high bound the same as toDate.
        if(low_satisfaction > 0){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), new Integer(low_satisfaction), 4));
        }
        
        if(high_satisfaction > 0){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), new Integer(high_satisfaction), 6));
        }
        
        sq.setCriteria(criteria);
        
        SortColumn dsc = new SortColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"), false);
        sq.addSortColumn(dsc);
        
        return sq;
    }

    /**
     * Runs the report query once and builds both charts, the response-type summary and the
     * satisfaction bands, from the same rows.
     */
    public JSONObject getReportChart(SelectQuery sq) throws Exception {

        JSONObject responseObj = new JSONObject();

        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "responseDO is {0}", responseDO.toString());
        
        responseObj.put("summary", getSummaryDetails(responseDO));
        responseObj.put("satisfaction_level", getSatisfactionLevel(responseDO));

        return responseObj;
    }
    
    /**
     * Fetches one page of responses for the list view, changing the passed query in place. The
     * query gains a RESPONSETYPE condition on 3, the value getSummaryDetails counts as skipped,
     * and a range whose start is offset plus one. Example: offset 0 and limit 25 request 25 rows
     * starting at position 1.
     */
    public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {

        JSONObject responseObj = new JSONObject();
        String reportType = "userBased";

        Criteria crit = sq.getCriteria();
        crit = crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), new Integer(3), 1));
        sq.setCriteria(crit);

        // Range positions start at 1, which is why the zero-based offset is shifted by one.
        Range range = new Range(offset + 1, limit);
        DataAccessUtil.setRangeWithSort(sq, range, null);
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);

        if (reportType.equals("userBased")) {
            responseObj.put("responses", getResponseList(responseDO));
        }

        return responseObj;
    }

    /**
     * Maps each response row to JSON with requester details from the user cache. A requester whose
     * first name is "System" is shown as "Anonymous", and the full name appends non-blank middle
     * and last names. Phone is landline and mobile joined by ", ", whichever one exists, or empty.
     * Times are formatted for the viewing user, with "N/A" when missing.
     */
    public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        JSONArray responseArr = new JSONArray();
        // The viewer's id is read once, and each response time is formatted with that user's
        // settings, not the requester's.
        Long userID = this.sdUtil.getUserId();

        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();

            Long requesterid = (Long) responseRow.get("USERID");
            DataObject userDO = this.sdUtil.getUserFromLRUCache(requesterid);
            // FIRST_NAME must be set, since toString is called on it; the AaaUser row must also be
            // in the cached user data.
            String reqName = userDO.getRow("AaaUser").get("FIRST_NAME").toString();
            if("System".equals(reqName)){
                reqName="Anonymous";
            }

            JSONObject responseObj = new JSONObject();
            Long responseID = (Long) responseRow.get("RESPONSEID");
            responseObj.put("id", responseID);
            responseObj.put("requester_id", requesterid);
            responseObj.put("requester_name", reqName);

            JSONObject requesterObject = new JSONObject();
            String middleName = (String) userDO.getRow("AaaUser").get("MIDDLE_NAME");
            String lastName = (String) userDO.getRow("AaaUser").get("LAST_NAME");
            
            if (middleName != null && !middleName.trim().contentEquals("")) {
                reqName += " " + middleName;
            }

            
            if (lastName != null && !lastName.trim().contentEquals("")) {
                reqName += " " + lastName;
            }
            requesterObject.put("fullname", reqName);
            if(userDO.containsTable("AaaContactInfo")) {
                requesterObject.put("email", (String) userDO.getRow("AaaContactInfo").get("EMAILID"));
                String phone = (String) userDO.getRow("AaaContactInfo").get("LANDLINE");
                String mobileNo = (String) userDO.getRow("AaaContactInfo").get("MOBILE");
                if (phone != null && !phone.trim().contentEquals("")) {
                    if (mobileNo != null && !mobileNo.trim().contentEquals("")) {
                        phone += ", " + mobileNo;
                    }
                } else if (mobileNo != null && !mobileNo.trim().contentEquals("")) {
                    phone = mobileNo;
                } else {
                    phone = "";
                }
                requesterObject.put("phone", phone);
            }
            if (userDO.containsTable("SDUser")) {
            	requesterObject.put("is_vip_user", (Boolean) userDO.getRow("SDUser").get("ISVIPUSER"));
            }
            responseObj.put("requester", requesterObject);
            responseObj.put("result", responseRow.get("RESULT"));
            
            responseObj.put("time", HdServiceDeskUtil.getDateAsString(userID, (Long) responseRow.get("RESPONSETIME"),"N/A"));
            
            Row commentRow = responseDO.getRow("Survey_Response_Comment", 
                    new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), 
                    responseID,0));
            
            if(commentRow != null){
                String commentText = commentRow.get("COMMENTTEXT").toString();
                // Long comments are cut to 147 characters plus "...", so the shown text is at most
                // 150 characters. Example: a 200-character comment becomes its first 147
                // characters and the ellipsis.
                if(commentText.length() > 150){
                    commentText = commentText.substring(0,147) + "...";
                }
                responseObj.put("comment", commentText);
            }
            
            responseArr.put(responseObj);
        }

        return responseArr;
    }
    
    /**
     * Reads the four columns preLoadCheck needs for one response, and returns null when no row has
     * the id.
     */
    public Row getSurveyResponseRow(Long responseID) throws Exception
    {
     //constructing SelectQuery to fetch Survey Response details
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));

        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSEID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "SENDTIME"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "SURVEYID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSETIME"));
        
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), responseID, 0));
        
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        return responseRow;
    }
 
    /**
     * Counts responses by RESPONSETYPE: 1 completed, 2 partial and 3 skipped, with any other value
     * ignored. total_responses counts only completed and partial responses, while has_response is
     * also true when only skipped rows exist. Example: 2 completed, 1 partial and 4 skipped give
     * total 3 and has_response true. Each slice label is the bundle text plus the count, and
     * RESPONSETYPE is unboxed, so every row needs one.
     */
    public JSONObject getSummaryDetails(DataObject responseDO) throws Exception {
    	Iterator itr = responseDO.getRows("Survey_Response_Main");
    	int total = 0, partial = 0, completed = 0, skipped = 0;
    	while(itr.hasNext()) {
    		Row responseRow = (Row) itr.next();
    		int type = (int) responseRow.get("RESPONSETYPE");
    		switch(type) {
    			case 1: completed++;
    					total++;
    					break;
    			case 2: partial++;
    					total++;
    					break;
    			case 3: skipped++;
    					break;
    			default: break;
    		}
    	}
    	JSONArray summaryArr = new JSONArray();
    	JSONObject completedObj = new JSONObject();
    	completedObj.put("label", bnd.getString("sdp.admin.survey.response.type.completed")+" "+completed);
    	completedObj.put("value", completed);
    	completedObj.put("color", "#78c09f");
    	summaryArr.put(completedObj);
    	JSONObject partialObj = new JSONObject();
    	partialObj.put("label", bnd.getString("sdp.admin.survey.response.type.partial")+" "+partial);
    	partialObj.put("value", partial);
    	partialObj.put("color", "#f4af89");
    	summaryArr.put(partialObj);
    	JSONObject skippedObj = new JSONObject();
    	skippedObj.put("label", bnd.getString("sdp.admin.survey.response.type.skipped")+" "+skipped);
    	skippedObj.put("value", skipped);
    	skippedObj.put("color", "#e87f7f");
    	summaryArr.put(skippedObj);
    	boolean hasResponse = (skipped > 0) || (total > 0);
    	JSONObject summaryObj = new JSONObject();
    	summaryObj.put("total_responses", total);
    	summaryObj.put("has_response", hasResponse);
    	summaryObj.put("summary", summaryArr);
    	return summaryObj;
    }
    
    /**
     * Buckets RESULT percentages into above 75, 51 to 75, 26 to 50, and 1 to 25; a result of 0
     * lands in no bucket. The aggregate is the integer mean over positive results only, so zeros
     * neither count nor lower it. Example: 80, 45 and 0 give one above-75, one 26-to-50, sum 125,
     * count 2 and "62%". With no positive result the aggregate is the number 0, not a percentage
     * string.
     */
    public JSONObject getSatisfactionLevel(DataObject responseDO) throws Exception {
    	Iterator itr = responseDO.getRows("Survey_Response_Main");
    	int sum=0, count=0, above75=0, above50=0, above25=0, below25=0;
    	while(itr.hasNext()) {
    		Row responseRow = (Row) itr.next();
    		logger.log(Level.FINE,"Current Row is {0}",responseRow.toString() );
    		int result = (int) responseRow.get("RESULT");
    		if(result > 75) 
    			above75++;
    		else if (result <= 75 && result > 50)
    			above50++;
    		else if(result <= 50 && result > 25)
    			above25++;
    		else if(result > 0)
    			below25++;
    		sum = sum+result;
    		if(result>0) {
    			count++;
    		}
    	}
    	JSONArray levelArr = new JSONArray();
    	JSONObject above75Obj = new JSONObject();
    	above75Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.75")+" "+above75);
    	above75Obj.put("value", above75);
    	above75Obj.put("color", "#78c09f");
    	levelArr.put(above75Obj);
    	JSONObject above50Obj = new JSONObject();
    	above50Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.50")+" "+above50);
    	above50Obj.put("value", above50);
    	above50Obj.put("color", "#81a4f1");
    	levelArr.put(above50Obj);
    	JSONObject above25Obj = new JSONObject();
    	above25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.25")+" "+above25);
    	above25Obj.put("value", above25);
    	above25Obj.put("color", "#f4af89");
    	levelArr.put(above25Obj);
    	JSONObject below25Obj = new JSONObject();
    	below25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.0")+" "+below25);
    	below25Obj.put("value", below25);
    	below25Obj.put("color", "#e87f7f");
    	levelArr.put(below25Obj);
    	JSONObject levelObj = new JSONObject();
    	if(count == 0)
    		levelObj.put("aggregate", 0);
    	else
    		levelObj.put("aggregate", (sum/count)+"%");
    	levelObj.put("levels", levelArr);
    	return levelObj;
    }
    
    /**
     * Collects one response for display. The survey name and questions come from the survey_main
     * GET API, with each question's stored answer attached. It adds the result, the surveyee's
     * name and VIP flag, the response time and comment, and for ticket surveys the ticket id,
     * title and owner. Each question's ques_id selects the answer row with that QUESID, and a
     * question with no answer gets no answer key.
     */
    public JSONObject getResponseDetails(Long respID) throws Exception {
    	new JSONObject();
    	SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","SURVEYID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESULT"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","USERID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESPONSETIME"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","ANSWERID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","QUESID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","VALUE"));
    	sq.addSelectColumn(new Column("Survey_Response_Comment","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Comment","COMMENTTEXT"));
    	sq.addSelectColumn(new Column("SurveyResponseRequestMapping","RESPONSEID"));
    	sq.addSelectColumn(new Column("SurveyResponseRequestMapping","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrder","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrder","TITLE"));
    	sq.addSelectColumn(new Column("WorkOrderStates","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrderStates","OWNERID"));
    	Join join1 = new Join("Survey_Response_Main", "Survey_Response_Answer", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join1);
        Join join2 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join2);
        Join join3 = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join3);
        Join join4 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
        sq.addJoin(join4);
        Join join5 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
        sq.addJoin(join5);
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main","RESPONSEID"), respID, 0));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main",surveyID,null, null, false, false, false, null);
    	JSONObject surveyDetails = (JSONObject) getSurveyMain.er.getData();
    	JSONObject responseDetails = new JSONObject();
    	JSONArray quesArray = surveyDetails.getJSONArray("survey_question");
    	for (int i=0; i< quesArray.length(); i++) {
    		int quesID = quesArray.getJSONObject(i).optInt("ques_id");
    		Row answerRow = responseDO.getRow("Survey_Response_Answer", new Criteria(new Column("Survey_Response_Answer","QUESID"), quesID, 0));
    		if(answerRow != null) {
    			quesArray.getJSONObject(i).put("answer", answerRow.get("VALUE"));
    		}
    	}
    	responseDetails.put("survey_name", surveyDetails.get("survey_name"));
    	responseDetails.put("survey_question", quesArray);
    	responseDetails.put("result", responseRow.get("RESULT"));
    	Long userID = (Long) responseRow.get("USERID");
    	responseDetails.put("surveyee_id", userID);
    	// The surveyee's cached user data must contain an SDUser row, because ISVIPUSER is read
    	// from it without a check.
    	DataObject userDO = sdUtil.getUserFromLRUCache(userID);
    	String surveyeeName = (String) userDO.getRow("AaaUser").get("FIRST_NAME");
    	Boolean isVipUser = (Boolean) userDO.getRow("SDUser").get("ISVIPUSER");
		responseDetails.put("surveyee_name", surveyeeName);
		responseDetails.put("is_vip_user", isVipUser);
		responseDetails.put("response_time", responseRow.get("RESPONSETIME"));
		Row commentRow = responseDO.getRow("Survey_Response_Comment");
		// Ticket fields are added only when the joined WorkOrder table is present, which happens
		// for responses mapped to a ticket. Periodic responses have no mapping and get none, and
		// sendSurveyResultNotification reads ticket_id with getLong.
		if(responseDO.containsTable("WorkOrder")) {
			Row woRow = responseDO.getRow("WorkOrder");
			responseDetails.put("ticket_id", (Long) woRow.get("WORKORDERID"));
			responseDetails.put("ticket_title", (String) woRow.get("TITLE"));
			Row wosRow = responseDO.getRow("WorkOrderStates");
			Long techID = (Long) wosRow.get("OWNERID");
			responseDetails.put("tech_id", techID);
			responseDetails.put("tech_name", sdUtil.getUserName(techID));
		}
		if(commentRow != null) {
			responseDetails.put("response_comment", commentRow.get("COMMENTTEXT"));
		}
    	return responseDetails;
    }
    
    /**
     * Finds the LANGUAGEID of the SurveyLanguages row whose LOCALE matches under comparator 12.
     * The id feeds getMatchingTranslation and the translation search; a null id leads to the
     * default texts.
     */
    public Long getLangIdFromLocale(String locale) throws Exception
    {
         final Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP( "SurveyLanguages", (Criteria)new Criteria(Column.getColumn("SurveyLanguages","LOCALE"), (Object)locale, 12), "LANGUAGEID" );
         return LangID;
    }
    
    /**
     * Resolves a request's locale to a supported survey locale. An explicit locale string wins;
     * otherwise lang and country are joined, so "fr" and "CA" become "fr_CA". getMatch then picks
     * the best active locale, or "default".
     */
    public String getLocale( String locale, String lang, String country ) throws Exception
    {
        String match = "default";        
        if(locale!=null && !"".equals(locale)) {
            match = getMatch( locale ); 
        }
        else {
            String locMatch = lang+"_"+country;
            match = getMatch( locMatch );
            
        }
        
        return match;
    }
    
    /**
     * Returns the locale itself when it is a key of the language table, else the first table
     * locale with the same two-letter language, else "default". zh and pt locales only match
     * exactly, so they never fall back to another region's locale. Example: "de_AT" with only
     * "de_DE" present returns "de_DE", while "pt_PT" with only "pt_BR" returns "default".
     * Hashtable key order is unspecified, so with two candidates either may win. The locale needs
     * at least two characters.
     */
    private String getMatch( String locale ) throws Exception {
        
        String language = "";
        String matchLocale = "";
        final Hashtable aLangHT = this.getActiveLanguages();
        final Set aLidSet = aLangHT.keySet();
        
        if ( (aLidSet != null) && ( aLidSet.contains( (Object)locale ) ) ) {
            return locale;
        }
        
        language = locale.substring( 0, 2 );
        final Iterator aLidit = aLidSet.iterator();
        while (aLidit.hasNext()) {
            final String tempString = (String) aLidit.next();
            if ( language.equals( (Object)tempString.substring( 0, 2 ) ) && !language.equals( (Object)"zh" ) && !language.equals( (Object)"pt" ) ) {
                return tempString;
            }
        }
        matchLocale = "default";
        return matchLocale;
    }
    
    /**
     * Maps each SurveyLanguages LOCALE to its LANGUAGE for every row, with no status filter.
     * Errors are logged and the table built so far is returned. Hashtable rejects null keys and
     * values, so a row with a null LOCALE or LANGUAGE stops the loop at that row.
     */
    private Hashtable getActiveLanguages() throws Exception
    {
        final Hashtable activeLanguages = new Hashtable();
        try {
           
            final SelectQueryImpl sql = new SelectQueryImpl( new Table("SurveyLanguages") );
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGEID"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LOCALE"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"));
                        
            final DataObject actLangDO =DataAccessUtil.getInstance().get(sql);
            final Iterator alit = actLangDO.getRows( "SurveyLanguages" );
            while (alit.hasNext()) {
                final Row alr = (Row)alit.next();
                final String alangid = (String)alr.get("LOCALE");
                final String alang = (String)alr.get("LANGUAGE");
                activeLanguages.put(alangid, alang);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting the Active languages Hashtable", (Throwable)e);
        }
        return activeLanguages;
    }
    
    /**
     * Evaluates a Criteria tree against rows already loaded in a DataObject, without a database
     * query. The operator " AND " needs both sides to match, and any other operator is treated as
     * OR; both use Java short-circuit evaluation. A null criteria matches.
     */
    private boolean matches(final DataObject surveyNRequestDO, Criteria criteria, final boolean isGlobalRule) throws Exception {
        if (criteria == null) {
            return true;
        }
        final Criteria lc = criteria.getLeftCriteria();
        final Criteria rc = criteria.getRightCriteria();
        if (lc == null && rc == null) {
            final String tableName = criteria.getColumn().getTableAlias();
            // For comparators 1 and 9, which getCriteriaJsonObject reports as "is not", a null
            // column value also counts as a match, except on BOOLEAN columns. Example: "priority
            // is not High" matches a ticket with no priority.
            if ((criteria.getComparator() == 1 || criteria.getComparator() == 9) && !"BOOLEAN".equals(criteria.getColumn().getDataType())) {
                criteria = criteria.or(new Criteria(criteria.getColumn(), null, 0));
            }
            // A leaf on a table present in the data matches when any row of that table satisfies
            // it.
            if (surveyNRequestDO.containsTable(tableName)) {
                return surveyNRequestDO.getRow(tableName, criteria) != null;
            }
            // For a table absent from the data, exclusion rules (isGlobalRule) never match, so
            // missing data cannot exclude anyone. For survey criteria, a missing WorkOrder_Queue
            // row fails comparator 8 and passes comparator 9, and a missing row of any other table
            // passes. Example: a ticket with no queue fails "group is Q1" but passes "group is not
            // Q1".
            if (isGlobalRule) {
                return false;
            }
            if (tableName.matches("WorkOrder_Queue")) {
                if (criteria.getComparator() == 8) {
                    return false;
                }
                if (criteria.getComparator() == 9) {
                    return true;
                }
            }
            return true;
        }
        else {
            final String oper = criteria.getOperator();
            if (oper.equals(" AND ")) {
                return this.matches(surveyNRequestDO, lc, isGlobalRule) && this.matches(surveyNRequestDO, rc, isGlobalRule);
            }
            return this.matches(surveyNRequestDO, lc, isGlobalRule) || this.matches(surveyNRequestDO, rc, isGlobalRule);
        }
    }
    
    /**
     * Scheduled pass over running periodic surveys. With outgoing mail configured, a survey past
     * its ENDTIME is stopped. A survey whose start time has passed (or is 0), and whose interval
     * has elapsed since the last run or that never ran, gets a sendPeriodicSurvey call. Returns
     * true when any call created responses; without a mail server only a system log entry is
     * written.
     */
    public boolean filterAndSendDueSurvey() throws Exception {
    	boolean hasData = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
        	Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"),SurveyStatusEnum.RUNNING.getStatusId(),0);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"),SurveyTypeEnum.PERIODIC.getTypeId(),0);
            c1 = c1.and(c2);
            // Times are compared in whole seconds: now, STARTTIME, ENDTIME and LASTSURVEYTIME are
            // divided by 1000, and LOOPINTERVAL days are multiplied by 86,400. STARTTIME and
            // ENDTIME must be set, since they are unboxed; a value of 0 means no bound.
            long currentTime = System.currentTimeMillis()/1000;
            DataObject updateDO = (DataObject)this.getSurveyListDO().clone();
            Iterator itr = updateDO.getRows("Survey_Main", c1);
            while(itr.hasNext()) {
            	Row surveyRow = (Row) itr.next();
            	Long sID = (Long) surveyRow.get("SURVEYID");
            	// Example: LOOPINTERVAL 7 gives 604,800 s, so a survey last sent at second
            	// 1,000,000 is due once now exceeds second 1,604,800.
            	int loopTime = (int) surveyRow.get("LOOPINTERVAL")*86400;
        		Long startTime = (Long) surveyRow.get("STARTTIME")/1000;
            	Long endTime = (Long) surveyRow.get("ENDTIME")/1000;
            	Long lastTime = (Long) surveyRow.get("LASTSURVEYTIME");
            	boolean isFirstRun = false;
            	// A null LASTSURVEYTIME marks the first run, which only needs the start time to
            	// have passed. On later runs the interval is measured from LASTSURVEYTIME.
            	if(lastTime==null) {
            		isFirstRun = true;
            		lastTime = startTime;
            	}
            	else {
            		lastTime = (Long) surveyRow.get("LASTSURVEYTIME")/1000;
            	}
            	// Past a non-zero ENDTIME the survey is stopped through stopSurvey and skipped for
            	// this pass.
            	if(endTime!=0 && (currentTime > endTime)) {
            		stopSurvey(sID);
            		continue;
            	}
            	boolean isStartTimeValid = (startTime==0) || (currentTime > startTime);
            	boolean isValidSchedule = isFirstRun || (currentTime > lastTime+loopTime);
            	boolean isSent = false;
            	if(isStartTimeValid && isValidSchedule) {
            		isSent = sendPeriodicSurvey(surveyRow);
                	hasData = hasData || isSent;
            	}
            }
            // Writes back the cloned list DataObject iterated above once the loop has finished.
            ResourcesUtil.getInstance().update(updateDO);
        }
        else {
            logger.log(Level.INFO,"Outgoing mail server is not configured");
            HdServiceDeskUtil instance = HdServiceDeskUtil.getInstance();
            HdServiceDeskUtil.getInstance();
            HdServiceDeskUtil.getInstance();
            instance.populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured", "", 1, 4);
        }
        logger.log(Level.INFO, "Have new survey data ? {0}" , hasData);
        return hasData;
    }


    /**
     * Sends a ticket's survey, or resends an existing one, and returns "success" or a localized
     * reason for stopping. Checks run in order: mail server, a non-empty survey order, the
     * exclude-technician flag, requester ownership of the ticket, exclusion rules, choice of
     * survey, request status, notification overlap and resend limits. It then mails the requester
     * and, on first sends, the on-behalf-of user, and queues external integrations. Resends skip
     * the technician, exclusion and notification checks.
     */
    public String sendTicketSurvey(Long ticketID, Long requesterID, boolean isResend) throws Exception {
        String returnMessage = "success";
        boolean isSurveySent = false;

        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {


            JSONArray orderString = getSurveyOrder();

            // An empty Survey_Order means no ticket survey is running, so the method stops before
            // loading the ticket.
            if (orderString.length() == 0) {
                logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
                return SDPAPIUtil.getI18NString("admin.survey.active.error");
            }

            DataObject woDO = null;
            // The joins load the ticket's states, queue, requester flags, mail list and contact
            // e-mail into one DataObject. getMatchingSurveyNew and checkGlobalRuleForTicket
            // evaluate criteria against it in memory and treat a missing table specially.
            SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));

            Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
            Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
//    Adding additional join to get the userEmailID
            Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
            Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);

            woQuery.addJoin(join1);
            woQuery.addJoin(join2);
            woQuery.addJoin(join3);
            woQuery.addJoin(join4);
            woQuery.addJoin(userEmailJoin);
            woQuery.addJoin(userContactInfoJoin);

            woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TITLE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DESCRIPTION"));
            woQuery.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SURVEYSTATUS"));

            woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));

            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));


            woQuery.addSelectColumn(new Column("SDUser", "USERID"));
            woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "EMAILID"));

            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));

            woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));

            // This check runs before the ticket is loaded. With exclude-technician on, a requester
            // who is a technician gets no survey on a first send.
            if (excludeTechnician() && HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID) && !isResend) {
                logger.log(Level.SEVERE, "Survey not sent for this request since exclude technician is enabled in survey exclusion");
                return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }
            woDO = DataAccessUtil.getInstance().get(woQuery);
            logger.log(Level.FINE, "WODO: {0}", woDO);

            // The ticket id must exist, since the WorkOrder row is used without a null check.
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long oboID = (Long) woRow.get("OBOID");

            // The caller's requester id must equal the ticket's REQUESTERID; otherwise the
            // mismatch message is returned and nothing is created.
            if (!requesterID.equals(woRow.getLong("REQUESTERID"))) {
                return SDPAPIUtil.getI18NString("admin.survey.requesterid.mismatch");
            }

            if (!checkGlobalRuleForTicket(woDO) && !isResend) {// global survey exclusion
                logger.log(Level.SEVERE, "Survey not sent for this request since criteria configured in survey exclusion matches");
                return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }
            Row surveyRow = null;
            Long responseID = null;
            Row wosRow = woDO.getRow("WorkOrderStates");
            Long wosStatusId = null;
            String requestStatus = null;
            if (wosRow != null) {
                wosStatusId = (Long) wosRow.get("STATUSID");
            }
            // A first send matches a survey against the ticket. A resend reuses the survey of the
            // ticket's existing response, but only while that survey is RUNNING; otherwise
            // surveyRow stays null and the failure message is returned.
            if (!isResend) {
                surveyRow = getMatchingSurveyNew(woDO);
            } else {
                Row surveyResponseRow = getInstance().getSurveyResponseRowForRequest(woID);
                if (surveyResponseRow != null) {
                    Long surveyId = surveyResponseRow.getLong("SURVEYID");
                    responseID = surveyResponseRow.getLong("RESPONSEID");
                    DataObject surveyMainDO = getSurveyListDO();
                    if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                        Criteria surveyIdCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0);
                        Criteria surveyStatusCriteria = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
                        surveyRow = surveyMainDO.getRow("Survey_Main", surveyIdCriteria.and(surveyStatusCriteria));
                    }
                }

            }
            if (surveyRow != null) {
                if (surveyRow.get("MODULE_STATUS_ID") != null) {
                    Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                    requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                }
                // When the survey has a configured request status (MODULE_STATUS_ID), the ticket's
                // current status must have the same internal name, or the failure message is
                // returned.
                if (wosStatusId != null && requestStatus != null) {
                    String currentRequestStatus = SDUtil.getStatusInternalName(wosStatusId, "");
                    if (!currentRequestStatus.equals(requestStatus)) {
                        logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the survey operation", new String[]{requestStatus, currentRequestStatus});
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    }
                    // On first sends, no separate survey mail goes out when the notification for
                    // the survey's status is enabled and its content contains SurveyContent. For
                    // Closed that is the RequesterInfo e-mail and for Resolved the RequestResolved
                    // e-mail; the failure message is returned instead.
                    if ("Closed".equals(requestStatus) &&
                            NotificationFactory.getInstance().getContentConfiguration("RequesterInfo_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequesterInfo", "E-Mail") && !isResend) {
                        logger.log(Level.SEVERE, "Survey is triggered in request closing notification..");
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    } else if ("Resolved".equals(requestStatus) &&
                            NotificationFactory.getInstance().getContentConfiguration("RequestResolved_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequestResolved", "E-Mail") && !isResend) {
                        logger.log(Level.SEVERE, "Survey is triggered in request resolved notification..");
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    }
                }

                Long surveyID = (Long) surveyRow.get("SURVEYID");
                int surveyStatus = woRow.getInt("SURVEYSTATUS");

                // A resend is refused while the ticket's SURVEYSTATUS is 1, the value this method
                // writes after a successful send.
                if (isResend && (surveyStatus == 1)) {
                    logger.log(Level.SEVERE, "Survey cannot be resent since resend mail has already been sent");
                    return SDPAPIUtil.getI18NString("sdp.request.invalidoperation.autherror");
                }

                Integer resendCount = null;

                // The resend count comes from RETAKE_COUNT of the response mapping. Counts 0 and 1
                // are allowed and 2 or more are refused; the count is also placed in the encrypted
                // link data.
                if (isResend) {
                    resendCount = getResendCount(responseID);
                    if (resendCount > 1) {
                        logger.log(Level.SEVERE, "Survey cannot be resent more than 2 times");
                        return SDPAPIUtil.getI18NString("admin.requests.viewrequest.resend.surveyfailuremsg");
                    }
                }


                // groupID is 2 for catalog tickets and 1 otherwise, the SERVICE and INCIDENT type
                // ids that addResponseEntry stores as the response's TYPEID. IS_CATALOG_TEMPLATE
                // must be non-null.
                Long groupID = (((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? 2L : 1L);

                String locale = "";
                Row emailRow = null;
                // With localization on, the mail texts follow the requester's locale through its
                // language id. getMatchingTranslation falls back to the default ticket texts when
                // that language has no enabled row.
                if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                    locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
                    Long langID = getLangIdFromLocale(locale);
                    emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, langID);
                } else {
                    emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, null);
                }
                // MESSAGE is the subject template and DESCRIPTION the body template, both
                // containing $ placeholders.
                String description = (String) emailRow.get("DESCRIPTION");
                String message = (String) emailRow.get("MESSAGE");


                String reqName = sdUtil.getUserName(requesterID);
                String toAddress = sdUtil.getUserEMailID(requesterID);

                String woTitle = (String) woRow.get("TITLE");
                String woDesc = (String) woRow.get("DESCRIPTION");

                // Dates use the requester's time format. CREATEDTIME and COMPLETEDTIME must both
                // be set, since they are unboxed.
                DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                String createdTime = formatter.format(new Date(((Long) woRow.get("CREATEDTIME")).longValue()));
                String completedTime = formatter.format(new Date(((Long) woRow.get("COMPLETEDTIME")).longValue()));

                String ticketLink = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                ticketLink = "<a href=\"" + ticketLink + "\"> Link To Request </a>";

                // ClosureCode stays "-" until a response exists; only then is the closure code
                // looked up and HTML-encoded.
                String closureStatus = "-";
                Map<String, String> lookupTable = new HashMap<>();
                lookupTable.put("RequesterName", reqName);
                lookupTable.put("TicketTitle", woTitle);
                lookupTable.put("TicketID", Long.toString(ticketID.longValue()));
                lookupTable.put("TicketDesc", woDesc);
                lookupTable.put("TicketLink", ticketLink);
                lookupTable.put("CreatedDate", createdTime);
                lookupTable.put("CompletedDate", completedTime);

                lookupTable.put("ClosureCode", closureStatus);
                // The subject is built from the raw, unencoded values, and carriage returns and
                // line feeds are then removed so it stays on one line.
                String title = findAndReplace(message, wildCardPattern, lookupTable);

                title = RegExUtils.replaceAll(title, "\n", "");
                title = RegExUtils.replaceAll(title, "\r", "");

                String surveyExpiry = String.valueOf(surveyRow.getInt("EXPIRY"));
                // Response creation, the links and the requester mail need a non-empty requester
                // e-mail; otherwise the flow moves on to the on-behalf-of user.
                if (!"".equals(sdUtil.getUserEMailID(requesterID))) {
                    String firstName = sdUtil.getFirstNameOfUser(requesterID);
                    String lastName = sdUtil.getLastNameOfUser(requesterID);
                    String middleName = sdUtil.getMiddleNameOfUser(requesterID);

                    Long respID = null;
                    if (!isResend) {
                        // With getExisting false, addResponseEntry returns 0 when the ticket
                        // already has a response, so a first send never creates a second response
                        // for the same ticket. A resend reuses the response id found earlier.
                        respID = addResponseEntry(surveyID, null, woID, groupID, false);
                    } else {
                        respID = responseID;
                    }
                    if ((respID != null) && (respID > 0L)) {
                        if (wosRow != null) {
                            Long closureId = (Long) wosRow.get("CLOSURECODEID");
                            if (closureId != null) {
                                closureStatus = WorkOrderUtil.getInstance().getClosureCode(closureId);
                                lookupTable.put("ClosureCode", IAMEncoder.encodeHTML(closureStatus));
                            }
                        }

                        Map surveyData = new HashMap();
                        String encryptedSurveyKey = null;
                        String url = null;
                        String cancel = null;
                        surveyData.put("responseID", respID.toString());
                        surveyData.put("userID", requesterID.toString());
                        surveyData.put("sID", String.valueOf(surveyID));
                        surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                        if (isResend) {
                            surveyData.put("isResend", isResend);
                            surveyData.put("count", String.valueOf(resendCount));// resend count
                            surveyData.put("resendTime", String.valueOf(System.currentTimeMillis()));
                        }
                        // The link parameters (response, user, survey, helpdesk and any resend
                        // details) are encrypted for the requester and appended to the load and
                        // skip URLs of SurveyDetails.sd. Only the load link carries the locale.
                        encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                        url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                        cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;

                        lookupTable.put("SurveyLink", url);
                        lookupTable.put("SkipSurvey", cancel);
                        // Body placeholders are switched to HTML-encoded values before the
                        // description is rendered; the subject above used the raw values.
                        lookupTable.put("RequesterName", IAMEncoder.encodeHTML(reqName));
                        lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                        lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                        lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                        lookupTable.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                        lookupTable.put("SurveyExpiry", surveyExpiry);
                        logger.log(Level.FINE, " url : {0} ", url);
                        String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
                        logger.log(Level.FINE, " surveyDescription : {0} ", surveyDescription);
                        // Send failures are logged rather than thrown, so the integration job and
                        // the on-behalf-of mail still run.
                        try {
                            isSurveySent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, woID, isResend);

                            if (isResend) {

                                // A resend adds a RESEND_SURVEY history row to the ticket, with
                                // the current user as the operation owner.
                                Row historyRow = new Row("WorkOrderHistory");
                                historyRow.set("WORKORDERID", woID);
                                Long userID = ServiceDeskUtil.getInstance().getUserId();
                                historyRow.set("OPERATIONOWNERID", userID);
                                historyRow.set("DESCRIPTION", "Survey has been resent");
                                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                                historyRow.set("OPERATION", "RESEND_SURVEY");
                                DataObject dataObject = new WritableDataObject();
                                dataObject.addRow(historyRow);
                                DataAccessUtil.getInstance().add(dataObject);

                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                        }

                        boolean isMsTeamsEnabled = false;
                        boolean isWhatsAppSurveyEnabled = false;

                        // Integration settings are read under the default helpdesk, and the
                        // caller's helpdesk id is restored in finally.
                        Long currentPortalID = MDHThreadLocal.getHelpdesk();
                        try {
                            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

                            JSONObject msTeamsService = IntegrationUtil.getInstance().getIntegrationService("msTeams");
                            JSONObject whatsAppService = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
                            JSONObject whatsAppVariables = IntegrationUtil.getInstance().getIntegrationVariables("whatsapp");
                            JSONObject whatsAppSurveyConfig = whatsAppVariables != null ? whatsAppVariables.optJSONObject("sendSurvey") : null;

                            isMsTeamsEnabled = msTeamsService != null && msTeamsService.optBoolean("isEnabled");
                            // The "whatsapp" path needs the service enabled and a sendSurvey
                            // variable object whose value is true or absent; a missing variable
                            // object disables it.
                            isWhatsAppSurveyEnabled = whatsAppService != null && whatsAppService.optBoolean("isEnabled") && (whatsAppSurveyConfig != null && whatsAppSurveyConfig.optBoolean("value", Boolean.TRUE));
                        } finally {
                            MDHThreadLocal.setHelpdeskId(currentPortalID);
                        }

                        // When either integration is on, one external_integration job is queued
                        // with the survey URL, the requester and the ticket id, plus flags naming
                        // the channels to use.
                        if(isMsTeamsEnabled || isWhatsAppSurveyEnabled ) {
                            JSONObject jobInputJson = new JSONObject();
                            jobInputJson.put("EXECUTORTYPE", "external_integration");
                            jobInputJson.put("service", "integration");
                            jobInputJson.put("action", "sendSurvey");
                            jobInputJson.put("module", "survey");
                            JSONObject surveyDetails = new JSONObject().put("surveyURL",url).put("userID",requesterID).put("moduleId",woID);
                            jobInputJson.put("surveyDetails", surveyDetails);
                            jobInputJson.put("sendToWhatsApp",isWhatsAppSurveyEnabled);
                            jobInputJson.put("sendToMsTeams",isMsTeamsEnabled);
                            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
                        }
                    }

                    // On first sends the on-behalf-of user also gets the survey when they have an
                    // e-mail. getExisting true makes addResponseEntry return the response the
                    // requester's call just mapped, so both links point at one response. When the
                    // requester got no response, the call creates a new one.
                    if ((oboID != null) && !"".equals(sdUtil.getUserEMailID(oboID)) && !isResend) {
                        Long oboRespID = addResponseEntry(surveyID, null, woID, groupID, true);
                        if (oboRespID > 0L) {
                            Map obosurveyData = new HashMap();
                            obosurveyData.put("responseID", oboRespID.toString());
                            obosurveyData.put("userID", oboID.toString());
                            obosurveyData.put("sID", String.valueOf(surveyID));
                            obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                            String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
                            String oboUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboencryptedSurveyKey + "&locale=" + locale;
                            String oboCancelUrl = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + oboencryptedSurveyKey;

                            lookupTable.put("SurveyLink", oboUrl);
                            lookupTable.put("SkipSurvey", oboCancelUrl);

                            String oboName = sdUtil.getUserName(oboID);
                            String oboAddress = sdUtil.getUserEMailID(oboID);

                            lookupTable.put("RequesterName", IAMEncoder.encodeHTML(oboName));
                            lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                            lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                            lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                            lookupTable.put("SurveyExpiry", surveyExpiry);
                            String oboSurveyDescription = findAndReplace(description, wildCardPattern, lookupTable);

                            try {
                                isSurveySent = sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, woID, isResend);

                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                            }
                        }

                    }
                    // SURVEYSTATUS 1 is written when isSurveySent is true; otherwise only a log
                    // entry is written and the ticket stays unmarked.
                    if (isSurveySent) {
                        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
                        logger.log(Level.INFO, "Survey Status updated for this request since survey mail sent successfully");
                    } else {
                        logger.log(Level.SEVERE, "Survey Status not updated for this request since survey mail sending failed");
                    }
                }
            } else {
                logger.log(Level.SEVERE, "No active surveys matches the current request");
                returnMessage = SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }

        } else {
            logger.log(Level.SEVERE, "Outgoing mail server is not configured and so not processed the Ticket survey");
            returnMessage = SDPAPIUtil.getI18NString("sdp.common.mail.serverErr");
        }
        return returnMessage;
    }

    /**
     * Computes when a reminder is due: the send time plus remind_after_days days, plus remind_at
     * minutes split into hours and minutes, in the JVM default time zone. Example:
     * remind_after_days 2 and remind_at 570 add 2 days, 9 hours and 30 minutes, so a send at 14:00
     * gives 23:30 two days later.
     */
    public long getStartTime(JSONObject config, Long sentTime) {
        int remindAfterDays = config.getInt("remind_after_days");
        int remindAtHours = config.getInt("remind_at") / 60;
        int remindAtMinutes = config.getInt("remind_at") % 60;
        Date date = new Date(sentTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, remindAfterDays);
        calendar.add(Calendar.HOUR_OF_DAY, remindAtHours);
        calendar.add(Calendar.MINUTE, remindAtMinutes);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the first SCHEDULE_ID reached from a survey through its reminder configuration, or
     * null when the survey has none.
     */
    public Long getReminderScheduleId(Long surveyId) throws Exception {
        Long SCHEDULE_ID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join1 = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"}, 2);
        sql .addJoin(join1);
        Join join2 = new Join("ReminderConfigurationsToSurvey","ReminderConfigurationsToSchedule",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
        sql .addJoin(join2);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"));

        sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && ! dObj.isEmpty()) {
            SCHEDULE_ID = (Long) dObj.getFirstValue("ReminderConfigurationsToSchedule", "SCHEDULE_ID");
        }
        return SCHEDULE_ID;
    }

    /**
     * Sends one survey mail as a request_notification through the internal add API at
     * /requests/<woID>/notifications. The bean is a public HTML system notification to one
     * recipient, and the transient object marks the original type as survey and passes both link
     * URLs as replaceURL1 and replaceURL2. Resends go out as the current user and first sends as
     * the system user. Returns TRUE on success; on failure the result JSON is logged and FALSE
     * returned.
     */
    private Boolean sendWOSurveyNotificationUsingAPI(String title, String description, String toAddress, Long toUserID, String replaceURL1, String replaceURL2, Long woID, boolean isResend) throws Exception{
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setIsPublic(Boolean.TRUE);
        notifyBean.setRecipientID(toUserID);
        notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
        notifyBean.setNotificationType("system_notification");
        notifyBean.setContentType("text/html");
        notifyBean.setIsSystemNotification(Boolean.TRUE);
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
        notifyTrans.setIsModuleHistoryNeeded(false);
        notifyTrans.setModule("Request");
        notifyTrans.setModuleId(woID);
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        notifyTrans.setOriginalNotificationType("survey");
        HashMap<String, Object> inputData = new HashMap<>();
        inputData.put("replaceURL1",replaceURL1);
        inputData.put("replaceURL2",replaceURL2);
        notifyTrans.setIncomingMailProperties(inputData);
        HashMap transientMap = new HashMap();
        Long senderId=null;
        if(isResend){
            senderId=ServiceDeskUtil.getInstance().getUserId();
        }else{
            senderId=ServiceDeskUtil.getInstance().getSystemUser();
        }
        transientMap.put("notification_transient_object", notifyTrans);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests/" + woID + "/notifications").setTransientObj(transientMap).setUserId(senderId).buildAndInvoke();
        if (internalAPICallResult.isAPICallSuccessfull()) {
            logger.log(Level.INFO, "sending survey notification successful");
            return Boolean.TRUE;
        }
        logger.log(Level.INFO, "Sending survey notification failed : {0} for woid : {1}", new Object[]{internalAPICallResult.getResultJSON(), woID});
        return Boolean.FALSE;
    }

    /**
     * Walks Survey_Order by rank to pick a ticket's survey. A survey qualifies when it is running,
     * fits the ticket kind (non-catalog: incident or combined; catalog: service or combined), has
     * MODULE_STATUS_ID equal to the ticket's status, has an owner if mode 4, and its stored
     * criteria match in memory. Every-nth-ticket surveys qualify only when the ticket count is a
     * multiple of the interval; otherwise the next survey is tried. Returns null when none
     * qualifies.
     */
    private Row getMatchingSurveyNew(DataObject woDO) throws Exception {
        Row wRow = woDO.getRow("WorkOrder");
        boolean isServiceSurvey = (boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Long woID = (Long) wRow.get("WORKORDERID");
        Long requesterID = (Long) wRow.get("REQUESTERID");
        Long ownerID = null;
        if (woDO.containsTable("WorkOrderStates")) {
            Row wsRow = woDO.getRow("WorkOrderStates");
            ownerID = (Long) wsRow.get("OWNERID");
        }
        // Shared Criteria pieces are stored in criteriaMap by name and built only on first use.
        Criteria c1 = criteriaMap.get("isSurveyRunning");
        if (c1 == null) {
            c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
            criteriaMap.put("isSurveyRunning", c1);
        }
        if (! isServiceSurvey) {
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = criteriaMap.get("isIncidentSurvey");
            if (c2 == null) {
                c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENT.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isIncidentSurvey", c2);
            }
            c1 = c1.and(c2);
        } else {
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = criteriaMap.get("isServiceSurvey");
            if (c2 == null) {
                c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.SERVICE.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isServiceSurvey", c2);
            }
            c1 = c1.and(c2);
        }

        DataObject listDO = getInstance().getSurveyListDO();
        logger.log(Level.FINE, "listDO is {0}", listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        boolean foundRowToReturn = false;
        Row rowToReturn = null;
        for (int i = 0; i < orderArr.length(); i++) {
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = criteriaMap.get("surveyCrit_" + surID);
            if (surveyCrit == null) {
                surveyCrit = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surID, 0);
                criteriaMap.put("surveyCrit_" + surID, surveyCrit);
            }
            Criteria combinedCrit = c1.and(surveyCrit);
            // The ticket must have a WorkOrderStates row, whose STATUSID is compared with the
            // survey's MODULE_STATUS_ID.
            Criteria statusCriteria = new Criteria(Column.getColumn("Survey_Main", "MODULE_STATUS_ID"), woDO.getRow("WorkOrderStates").getLong("STATUSID"), 0);
            combinedCrit = combinedCrit.and(statusCriteria);
            Row sRow = listDO.getRow("Survey_Main", combinedCrit);
            if (sRow != null) {
                int mode = (int) sRow.get("SURVEYMODE");
                // Mode 4 counts per ticket owner, so a mode 4 survey is skipped for an unassigned
                // ticket.
                if (mode != 4 || ownerID != null) {
                    Long queryID = (Long) sRow.get("QUERYID");
                    SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                    Criteria crit = sq.getCriteria();
                    if (matches(woDO, crit, false)) {
                        int freq = (int) sRow.get("LOOPINTERVAL");
                        // Surveys with an interval are sent only for every freq-th matching ticket
                        if(mode != 1 && freq > 1) {
                            // Mode 3 counts per requester and mode 4 per owner; other modes use
                            // user id 0, which counts every ticket of the survey. The user id and
                            // STARTTIME form the counter key, for example "42_5000" for requester
                            // 42 and start 5000.
                            Long userID = 0L;
                            if(mode == 3) {
                                userID = requesterID;
                            } else if (mode == 4) {
                                userID = ownerID;
                            }
                            Long startTime = (Long) sRow.get("STARTTIME");
                            Long surveyID = (Long) sRow.get("SURVEYID");

                            surveyVsCountMap = getSurveyVsCountMap();
                            Map countMap = surveyVsCountMap.get(surveyID);
                            AtomicLong count = null;
                            if (countMap != null) {
                                count = (AtomicLong) countMap.get(userID+"_"+startTime);
                            }
                            Long module_status_id = sRow.getLong("MODULE_STATUS_ID");
                            String requestStatusOfSurvey = SDUtil.getStatusInternalName(module_status_id, "");

                            // The count query reuses the survey's stored SelectQuery with its
                            // criteria replaced. The new criteria combine the survey criteria, the
                            // target status (Closed when the survey has none), the catalog flag
                            // unless the survey covers both kinds, COMPLETEDTIME against STARTTIME
                            // for Closed surveys, and the requester or owner for modes 3 and 4.
                            logger.log(Level.SEVERE, "zx: getting count for survey {0} through count Query", surveyID);
                            Criteria woCrit = null;
                            Criteria closedCrit = criteriaMap.get("isTicketClosed");
                            if (closedCrit == null) {
                                closedCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"), getRequestStatusID("Closed"), 0);
                                criteriaMap.put("isTicketClosed", closedCrit);
                            }
                            Criteria resolvedCrit = criteriaMap.get("isTicketResolved");
                            if (resolvedCrit == null) {
                                resolvedCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"), getRequestStatusID("Resolved"), 0);
                                criteriaMap.put("isTicketResolved", resolvedCrit);
                            }
                            Criteria requestStatusCriteria = null;
                            if (requestStatusOfSurvey != null) {
                                if ("Closed".equals(requestStatusOfSurvey)) {
                                    requestStatusCriteria = closedCrit;
                                } else if ("Resolved".equals(requestStatusOfSurvey)) {
                                    requestStatusCriteria = resolvedCrit;
                                }
                            } else {
                                requestStatusCriteria = closedCrit;
                            }
                            if (crit != null) {
                                woCrit = crit.and(requestStatusCriteria);
                            } else {
                                woCrit = requestStatusCriteria;
                            }

                            Long groupID = (Long) sRow.get("TYPEID");
                            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
                            if(typeEnum != SurveyTypeEnum.INCIDENTNSERVICE) {
                                Criteria groupCrit = criteriaMap.get("isServiceSurvey_" +isServiceSurvey);
                                if (groupCrit == null) {
                                    groupCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), isServiceSurvey, 0);
                                }
                                woCrit = woCrit.and(groupCrit);
                            }

                            if("Closed".equals(requestStatusOfSurvey)) {
                                Criteria startTimeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startTime, 4);
                                woCrit = woCrit.and(startTimeCrit);
                            }

                            if(mode == 3) {
                                woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, 0));
                            } else if (mode == 4) {
                                woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, 0));
                            }

                            sq.setCriteria(woCrit);
                            // The count is aliased as WorkOrder.WORKORDERID, so the single result
                            // row can be read back from the WorkOrder table; the value is then
                            // cast to int.
                            Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
                            col.setColumnAlias("WORKORDERID");
                            col.setColumnName("WORKORDERID");
                            col.setTableAlias("WorkOrder");
                            sq.addSelectColumn(col);
                            DataObject countDO = DataAccessUtil.getInstance().get(sq);
                            Row countRow = countDO.getRow("WorkOrder");
                            // A fresh count replaces the cached one under the same key, and the
                            // map is written back to the external cache. The cached value is used
                            // only when the query returns no row.
                            if (countRow != null) {
                                count = new AtomicLong((int) countRow.get("WORKORDERID"));
                                surveyVsCountMap = getSurveyVsCountMap();
                                if (surveyVsCountMap.get(surveyID) == null) {
                                    Map<String, AtomicLong> innerMap = new HashMap<>();
                                    innerMap.put(userID+"_"+startTime, count);
                                    surveyVsCountMap.put(surveyID, innerMap);
                                } else {
                                    surveyVsCountMap.get(surveyID).put(userID+"_"+startTime, count);
                                }
                                setSurveyVsCountMap(surveyVsCountMap);
                            }

                            logger.log(Level.SEVERE, "zx: count is : " + count + " freq is : " + freq);
                            // Only a non-zero count that is a multiple of the interval selects the
                            // survey. Example: with interval 3, counts 1 and 2 skip it and 3
                            // selects it. The ticket being processed already has the target
                            // status, so it is part of the count.
                            if (freq > 0 && count.longValue() != 0 && count.longValue() % freq == 0 && foundRowToReturn != true) {
                                foundRowToReturn = true;
                                rowToReturn = sRow;
                                return rowToReturn;
                            }
                        } else {
                            if (foundRowToReturn != true) {
                                foundRowToReturn = true;
                                rowToReturn = sRow;
                                return rowToReturn;
                            }
                        }
                    } else {
                        logger.log(Level.INFO, "Didn't find a match for the ticket");
                    }
                }
            }
        }
        return rowToReturn;
    }

    /**
     * Looks up the STATUSID for a status INTERNALNAME such as "Closed"; a name without a row fails
     * on the null row. getMatchingSurveyNew stores the resulting criteria, so the lookup is not
     * repeated once that entry exists.
     */
    private Long getRequestStatusID(String status) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
        sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), status, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Row r = dobj.getRow("StatusDefinition");
        return (Long) r.get("STATUSID");
    }

    /**
     * Returns the ranked ids of running ticket surveys, parsed from the single Survey_Order row's
     * RANK text. The cache is tried first, and a missing or empty cached array triggers a database
     * read. A table without a row gives a fresh empty array, which is not cached.
     */
    public JSONArray getSurveyOrder() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Order");

        JSONArray order = (JSONArray) CacheManager.getCacheRepository().getFromCache("SURVEY_ORDER", tableNames, true);
        if (order ==  null || order.length() == 0) {
            SelectQuery sqi = new SelectQueryImpl(new Table("Survey_Order"));
            sqi.addSelectColumn(new Column("Survey_Order", "ORDERID"));
            sqi.addSelectColumn(new Column("Survey_Order", "RANK"));
            DataObject orderDO = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.FINE, "orderDO : {0}",orderDO);
            if (orderDO.containsTable("Survey_Order")) {
                Row orderRow = orderDO.getRow("Survey_Order");
                order = new JSONArray((String) orderRow.get("RANK"));
                CacheManager.getCacheRepository().addToCache("SURVEY_ORDER", order, tableNames);
            } else {
                order = new JSONArray();
            }
        }
        return order;
    }

    /**
     * Exclusion rules apply only when the AllowException flag is "true". The ticket is then
     * refused (false) as soon as any stored rule matches its loaded data. Rules on tables missing
     * from the ticket data do not match, because isGlobalRule is passed as true.
     */
    private boolean checkGlobalRuleForTicket(DataObject woDO) throws Exception {
        if (allowException()) {
            DataObject exclusionDO = getCommonRulesNew();
            Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
            while (ruleRows.hasNext()) {
                Row critRows = (Row) ruleRows.next();
                Long queryID = (Long) critRows.get("QUERYID");
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                if (queryCriteria != null) {
                    boolean checkSurvey = matches(woDO, queryCriteria, true);
                    if (checkSurvey) {
                        logger.log(Level.FINE, "checkGlobalRuleForTicket matching rule returning false");
                        return false;
                    }
                    logger.log(Level.FINE, "checkGlobalRuleForTicket not matching rule");
                }
            }
        }
        return true;
    }

    /**
     * Survey rule rows (COMMONRULESQID and QUERYID) cached under SURVEY_COMMON_RULE. Each QUERYID
     * points at a stored select query that holds one rule's criteria.
     */
    private DataObject getCommonRulesNew() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("CommonRule_SelectQuery");

        DataObject globalRuleDo = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_COMMON_RULE", tableNames, true);
        if (globalRuleDo == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
            Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"));
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "QUERYID"));
            globalRuleDo = DataAccessUtil.getInstance().get(sqi);
            CacheManager.getCacheRepository().addToCache("SURVEY_COMMON_RULE", globalRuleDo, tableNames);
        }
        return  globalRuleDo;
    }

    public boolean sendPeriodicSurvey(Row surveyRow) throws Exception
    {
        Long queryID = (Long) surveyRow.get("QUERYID");
        Long surveyID = (Long) surveyRow.get("SURVEYID");
        Long groupID = (Long) surveyRow.get("TYPEID");
        int pctUser  = (Integer) surveyRow.get("PCTUSER");
        int loop_interval = (Integer) surveyRow.get("LOOPINTERVAL");
        boolean hasData = false;
        
        DataObject surveyListDO = this.getInstance().getSurveyListDO();
        DataObject updateDO = (DataObject) surveyListDO.clone();
        DataObject listDO = null;
        SelectQuery sq = this.getPeriodicUserList(queryID);
        Criteria crit = sq.getCriteria();
        // only users with an e-mail address
        crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "@", 12));
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), surveyRow.getLong("HELPDESKID"), 0);
        sq.setCriteria(crit.and(helpdeskCriteria));
        
        if(sq != null)
        {
        	//excute the query
            listDO = DataAccessUtil.getInstance().get(sq);
            Iterator itr = listDO.getRows("AaaUser");
            List idList = new ArrayList();
            while(itr.hasNext()){
                Row userRow = (Row) itr.next();
                Long userID = (Long) userRow.get("USER_ID");
                idList.add(userID);
            }
            Collections.shuffle(idList);
            
            int ugSize = idList.size();
            logger.log(Level.FINE, "total users from all user groups is : {0}", ugSize);
            int limit = (idList.size() * pctUser) / 100;
            int globalLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey"));
            if((limit == 0) && (idList.size() > 0))
            {
                limit = 1;
            }
            if(limit > globalLimit)
            {
                limit = globalLimit;
            }
            
            boolean excludeTech = this.excludeTechnician();
            boolean allowException = this.allowException();
            int j = 0;
            for(int i = 0; (i < ugSize) && (j < limit); i++)
            {
                Long userID = (Long) idList.get(i);
                boolean checkSurvey;
                if(excludeTech)
                {
                    checkSurvey = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID);
                }
                else
                {
                    checkSurvey = false;
                }
                if(!checkSurvey)
                {
                    boolean sendSurvey = true;
                    if(allowException)
                    {
                        sendSurvey = this.checkGLobalRuleForPeriodic(userID);
                    }
                    if(sendSurvey)
                    {
                        Long respID = this.addResponseEntry(surveyID, userID, null, groupID, true);
                        if(respID != null && respID > 0)
                        {
                            hasData = true;
                            j++;
                        }
                    }
                }
            }
            if(loop_interval < 0)
            {
            	if(surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)
            	{
            		this.startSendingMail();
            	}
            }
            logger.log(Level.INFO, "Actual number of surveys sent : {0}", j);
            this.addHistory(surveyID, bnd.getString("sdp.admin.survey.history.sent") + " ." + bnd.getString("sdp.admin.survey.history.mailcount") + j, "survey_main", "edit");
        }
        surveyRow = (Row) surveyRow.clone();
        surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
        updateDO.updateRow(surveyRow);
        ResourcesUtil.getInstance().update(updateDO);
        return hasData;
    }

    public JSONArray getUserGroupList() throws Exception
    {
        JSONArray ugArr = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        SortColumn asc = new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
        sq.addSortColumn(asc);
        DataObject ugDo = DataAccessUtil.getInstance().get(sq);
        Iterator itr = ugDo.getRows("UserGroups");
        while(itr.hasNext())
        {
            Row ugRow = (Row) itr.next();
            JSONObject ugObj = new JSONObject();
            ugObj.put("id", (Long) ugRow.get("ID"));
            ugObj.put("text", (String) ugRow.get("NAME"));
            ugArr.put(ugObj);
        }
        return ugArr;
    }

    public JSONArray getAllCriteriaValues() throws Exception
    {
        JSONArray critValuesArray = new JSONArray();
        for(int i = 1; i <= 16; i++)
        {
            JSONObject thisCriteria = new JSONObject();
            thisCriteria.put("criteria", i);
            if(i == 1)
            {
                critValuesArray.put(thisCriteria);
            }
            else if(i == 15)
            {
            	JSONArray templateValues = new JSONArray();
                templateValues.put(this.getInstance().getCriteriaValues(i, 1));
                templateValues.put(this.getInstance().getCriteriaValues(i, 2));
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            }
            else
            {
                thisCriteria.put("values", this.getInstance().getCriteriaValues(i, -1));
                critValuesArray.put(thisCriteria);
            }
        }
        return critValuesArray;
    }

    public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception
    {
        JSONArray critArr = new JSONArray();
        String tablename = null;
        String valueColumn = null;
        String titleColumn = null;
        Table table = null;
        Criteria criteria = null;     
        
        // to append site in case of department and queue list
        Boolean siteRequired = false; // to check if site-name is needed
        Boolean subcatRequired = false; // to check if subcategory name is needed
        String siteColumn = null; // to get siteid column name for criteria
        String subCatColumn = null; // to get subcatid column name for criteria
        
        switch(id)
        {
            case 2:
                tablename = "DepartmentDefinition";
                valueColumn = "DEPTID";
                titleColumn = "DEPTNAME";
                criteria = new Criteria(new Column(tablename, "ISDELETED"), Boolean.FALSE, 0);
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 3:
                tablename = "PriorityDefinition";
                valueColumn = "PRIORITYID";
                titleColumn = "PRIORITYNAME";
                table = new Table(tablename);
                break;
            case 4:
                tablename = "CategoryDefinition";
                valueColumn = "CATEGORYID";
                titleColumn = "CATEGORYNAME";
                table = new Table(tablename);
                break;
            case 5:
                tablename = "LevelDefinition";
                valueColumn = "LEVELID";
                titleColumn = "LEVELNAME";
                table = new Table(tablename);
                break;
            case 6:
                tablename = "SDOrganization";
                valueColumn = "ORG_ID";
                titleColumn = "NAME";
                criteria = new Criteria(new Column(tablename, valueColumn), Integer.valueOf(1), 5);
                table = new Table(tablename);
                break;
            case 7:
                tablename = "UrgencyDefinition";
                valueColumn = "URGENCYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 8:
                tablename = "ImpactDefinition";
                valueColumn = "IMPACTID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 9:
                tablename = "RequestTypeDefinition";
                valueColumn = "REQUESTTYPEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 10: //add boolean values
                JSONObject trueObj = new JSONObject();
                trueObj.put("VALUE", "1");
                trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes")); //translated string for yes
                critArr.put(trueObj);
                break;
            case 11:
                tablename = "QueueDefinition";
                valueColumn = "QUEUEID";
                titleColumn = "QUEUENAME";
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 12:
                tablename = "SubCategoryDefinition";
                valueColumn = "SUBCATEGORYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 13:
                tablename = "ItemDefinition";
                valueColumn = "ITEMID";
                titleColumn = "NAME";
                table = new Table(tablename);
                subcatRequired = true;
                subCatColumn = "SUBCATEGORYID";
                break;
            case 14:
                tablename = "ServiceDefinition";
                valueColumn = "SERVICEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 15:
                tablename = "RequestTemplate_List";
                valueColumn = "TEMPLATEID";
                titleColumn = "TEMPLATENAME";
                table = new Table(tablename);
                if(surveyGroupID == 1){
					criteria = new Criteria(new Column("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), false,
							0);
				}else if(surveyGroupID == 2){
					criteria = new Criteria(new Column("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, 0);
				    }
                break;
            case 16:
            	Map hash = WorkOrderUtil.getInstance().modeDefinition();
                Iterator i = hash.keySet().iterator();
                while(i.hasNext())
                {
                    Object value = i.next();
                    Object title = hash.get(value);
                    JSONObject critObj = new JSONObject();
                    critObj.put("VALUE", value);
                    critObj.put("TITLE", title);
                    critArr.put(critObj);
                }
                return critArr;
        }
        if((tablename != null) && !tablename.isEmpty())
        {
            SelectQueryImpl sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(tablename, "*"));
            sq.setCriteria(criteria);
            DataObject critDO = ResourcesUtil.getInstance().get(sq);
            Iterator itr = critDO.getRows(tablename);
            while(itr.hasNext())
            {
                Row critRow = (Row) itr.next();
                JSONObject critObj = new JSONObject();
                critObj.put("VALUE", critRow.get(valueColumn));
                
                // code to check if site needs to be appended
                if (siteRequired)
                {
					Long siteID = (Long) critRow.get(siteColumn);
					if (siteID != null)
					{
						// append site-name to column in format <columnvalue> (<sitename>)
						critObj.put("TITLE", critRow.get(titleColumn) + " (" + sdUtil.getSiteName(siteID) + ")"); // NO I18N
					}
					else
					{
						// append value-name only
						critObj.put("TITLE", critRow.get(titleColumn));
					}
				}
                
                // code to check if subcategory needs to be appended
				else if(subcatRequired)
				{
					Long scID=(Long) critRow.get(subCatColumn);
					if(scID!=null)
					{
						String unassigned=bnd.getString("sdp.common.notassigned");
						critObj.put("TITLE", critRow.get(titleColumn)+" (" + SDUtil.getSubCategoryName(scID,unassigned) + ")"); //NO I18N
					}
					else
					{
					critObj.put("TITLE", critRow.get(titleColumn));
					}
				}
				else
				{
					critObj.put("TITLE", critRow.get(titleColumn));
				}
                critArr.put(critObj);
            }
        }
        logger.log(Level.FINE, "critArr is {0}", critArr);
        return critArr;
    }

    public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception
    {
        Map hash = new Hashtable();
        JSONArray Values = new JSONArray();
        if(criteria.equals("9"))
        {
            hash = WorkOrderUtil.getInstance().priorityDefinition();
        }
        else if(criteria.equals("11"))
        {
            hash = WorkOrderUtil.getInstance().levelDefinition();
        }
        else if(criteria.equals("12"))
        {
            hash = WorkOrderUtil.getInstance().modeDefinition();
        }
        else if(criteria.equals("54"))
        {
        	hash = this.sdUtil.getAllMatchingSites(true,25,siteName);
        }
        else if(criteria.equals("7")){
			JSONObject inputData = new JSONObject();
			JSONObject list_info = new JSONObject();

			list_info.put("row_count", 100);
			list_info.put("fields_required", new JSONArray().put("id").put("site").put("name"));
			
			// fetch departments page by page
			boolean hasMoreRows = true;
			int startIndex = 1;
			while(hasMoreRows){
				list_info.put("start_index", startIndex);
				inputData.put("list_info", list_info);
				
				APIRequest departmentGet = DepartmentApiUtil.getInstance().invokeDepartmentAPICall(inputData, ServiceDeskUtil.getInstance().getUserId());
				hasMoreRows = departmentGet.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
				JSONArray departmentArray = departmentGet.er.getResultJSON(EntityOperation.GET).optJSONArray(departmentGet.entity.getPluralName());
				
				if(hasMoreRows)
					startIndex = startIndex+100;
				
				for(int iter=0;iter < departmentArray.length() ; iter++){
					JSONObject departmentObj = (JSONObject) departmentArray.get(iter);
					if(departmentObj.has("site") && !departmentObj.isNull("site")){
						JSONObject siteObj = (JSONObject) departmentObj.get("site");
						hash.put(departmentObj.get("id"), departmentObj.get("name") + " " + "(" +sdUtil.getSiteName(siteObj.getLong("id"))+")" );
					}else{
						hash.put(departmentObj.get("id"), departmentObj.get("name"));
					} 	
			    }
			
			}
        }
        
        else if(criteria.equals("57"))
        {            
            hash.put("true", bnd.getString("sdp.admin.settings.yes"));
            
        }
        Iterator i = hash.keySet().iterator();
        while(i.hasNext())
        {
            Object id = i.next();
            Object value = hash.get(id);
            JSONObject Val = new JSONObject();
            Val.put("id", id);
            Val.put("text", value);
            Values.put(Val);
        }
        return Values;
    }
    
    public JSONArray getAllQueue() throws Exception
	{
		DataObject queueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
		JSONArray queueArr = new JSONArray();
		Iterator itr = queueDO.getRows("QueueDefinition");
		while(itr.hasNext())
		{			
			Row quRow = (Row) itr.next();
			JSONObject quObj = new JSONObject();
			Long queueID = (Long)quRow.get("QUEUEID");
			Long siteID =  (Long)quRow.get("SITEID");
			quObj.put("id", queueID);
			String siteName = sdUtil.getSiteName(siteID);
			if(siteName != null)
			{
				quObj.put("name", (String) quRow.get("QUEUENAME") + "(" + siteName + ")");
			}
			else
			{
				quObj.put("name", (String) quRow.get("QUEUENAME"));
			}
			queueArr.put(quObj);
		}
		return queueArr;
	}
	
	public void validSurveyObject(JSONObject oldSurveyObj, JSONObject surveyObj) throws Exception{
		
		if(surveyObj.has("survey_name")){
			if(surveyObj.optString("survey_name").isEmpty()){
				throw new SDPAPIException("sdp.admin.survey.alert.name",4001);
			}else if(surveyObj.optString("survey_name") != null && oldSurveyObj == null){
				//check for unique name
				SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
				surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
				Criteria surveyCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYNAME"), surveyObj.optString("survey_name"), 0);
					surveyMainSelectQuery.setCriteria(surveyCriteria);
				DataObject surveyDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
				
				if(surveyDO != null && surveyDO.size("Survey_Main")>0){
					throw new SDPAPIException("sdp.admin.survey.unique.name.check",4001);
				}
			}
		}
		
		if(surveyObj.has("survey_question")){
			JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
			if(questionsArray == null || questionsArray.length() == 0){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			}else{
				// every question needs a text
				int noOfQuestions = questionsArray.length();
				for(int i=0;i<noOfQuestions;i++){
					if(questionsArray.getJSONObject(i).getString("ques_text").contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion",4001);
					}
				}
			}
		}else if(oldSurveyObj == null){
			throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
		}
		
		Long type_id = null;
		if(surveyObj.has("type_id")){
			type_id = surveyObj.optLong("type_id");
			SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
			if(typeEnum !=  SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC){
				throw new SDPAPIException("sdp.admin.survey.alert.validtype",4001);
			}else if(typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
				if(surveyObj.has("survey_mode")){
					int mode = surveyObj.optInt("survey_mode");
					if(mode<0 || mode > 5){
						throw new SDPAPIException("sdp.admin.survey.alert.validmode",4001);						
					}
				}
				if(surveyObj.has("submission_type")){
					long submissionType = surveyObj.getLong("submission_type");
					if(submissionType != 1) {
						throw new SDPAPIException(4001, "submission_type");
					}

				}
				if(surveyObj.has("result_notification_enabled") && !surveyObj.isNull("result_notification_enabled")) {
					if(surveyObj.getBoolean("result_notification_enabled")) {
						if(!surveyObj.has("result_notification_option") || surveyObj.isNull("result_notification_option")) {
							throw new SDPAPIException(4001, "result_notification_option");
						}
						JSONObject resultNotificationJSON = surveyObj.getJSONObject("result_notification_option");
						if(!resultNotificationJSON.getBoolean("ticketowner") && !resultNotificationJSON.getBoolean("reportingto") && !resultNotificationJSON.getBoolean("technician")) {
							throw new SDPAPIException(4001, "result_notification_option");
						}
						if(resultNotificationJSON.getBoolean("technician")) {
							if(!surveyObj.has("technicians") || surveyObj.isNull("technicians")) {
								throw new SDPAPIException(4001, "technicians");
							}
							if(surveyObj.getJSONObject("technicians").isEmpty()) {
								throw new SDPAPIException(4001, "technicians");
							}
							JSONObject techObj = surveyObj.getJSONObject("technicians");
							if(!techObj.has("id") || techObj.isNull("id")) {
								throw new SDPAPIException(4001, "technicians");
							}
							Long techId = techObj.getLong("id");
							if(!ServiceDeskUtil.getInstance().isTechnicianCheck(techId)) {
								throw new SDPAPIException(4001, "technicians");
							}
						}
					} else {
						// with notifications disabled, the stored notification settings may not be changed
						if(surveyObj.has("result_notification_option") && !surveyObj.isNull("result_notification_option") && oldSurveyObj != null && oldSurveyObj.has("result_notification_option") && !oldSurveyObj.isNull("result_notification_option")) {
							JSONObject oldOption = oldSurveyObj.getJSONObject("result_notification_option");
							JSONObject newOption = surveyObj.getJSONObject("result_notification_option");
							if(oldOption.getBoolean("technician") != newOption.getBoolean("technician")) {
								throw new SDPAPIException(4001, "technician");
							}
							if(oldOption.getBoolean("ticketowner") != newOption.getBoolean("ticketowner")) {
								throw new SDPAPIException(4001, "ticketowner");
							}
							if(oldOption.getBoolean("reportingto") != newOption.getBoolean("reportingto")) {
								throw new SDPAPIException(4001, "reportingto");
							}
						}
						if(surveyObj.has("technicians") && !surveyObj.isNull("technicians") && !surveyObj.getJSONObject("technicians").isEmpty() && oldSurveyObj != null && oldSurveyObj.has("technicians") && !oldSurveyObj.isNull("technicians") && !oldSurveyObj.getJSONObject("technicians").isEmpty() && oldSurveyObj.getJSONObject("technicians").getLong("id") != surveyObj.getJSONObject("technicians").getLong("id")) {
							throw new SDPAPIException(4001, "technicians");
						}
						if(surveyObj.has("notification_percentage") && !surveyObj.isNull("notification_percentage") && oldSurveyObj != null && oldSurveyObj.has("notification_percentage") && !oldSurveyObj.isNull("notification_percentage") && oldSurveyObj.getLong("notification_percentage") != surveyObj.getLong("notification_percentage")) {
							throw new SDPAPIException(4001, "notification_percentage");
						}
					}
				}else {
					throw new SDPAPIException(4001, "result_notification_enabled");
				}
			}else if(typeEnum == SurveyTypeEnum.PERIODIC){
				//User Group Check
				if(surveyObj.has("criteria_general"))
				{
					JSONArray critArr = surveyObj.optJSONArray("criteria_general");
					int limitUG = getUserGroupLimit();
					if(critArr.length() == 0)
					{
						//No user group specified
						logger.info("No UG selected");
					}
					else
					{
						if(critArr.length() > limitUG)
						{
							throw new SDPAPIException("sdp.admin.survey.alert.moreug",4001);
						}
					}
				}
				
				if(surveyObj.has("loop_interval") && surveyObj.getLong("loop_interval") != -1){
					Long loopInterval = surveyObj.getLong("loop_interval");
					if(loopInterval==0){
						throw new SDPAPIException("sdp.admin.survey.alert.loop.nozero",4001);
					}
					Long startDateLong = null;
					if(surveyObj.has("start_time")){
						startDateLong = surveyObj.optLong("start_time");
					}
					Long endDateLong = null;
					if(surveyObj.has("end_time")){
						endDateLong = surveyObj.optLong("end_time");
					}
					if(startDateLong != null && endDateLong != null && startDateLong >= endDateLong){
						throw new SDPAPIException("sdp.admin.survey.alert.enddategreater",4001);
					}
				}
				if(surveyObj.has("submission_type")){
					long submissionType = surveyObj.getLong("submission_type");
					if(submissionType != 1){
						if(surveyObj.has("reminder_configuration") && !surveyObj.isNull("reminder_configuration")){
							if(submissionType == 2){
								throw new SDPAPIException( SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{ SDPAPIUtil.getI18NString("survey.allowedanonymous.option") }), 4001);
							}
							else {
								throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{ SDPAPIUtil.getI18NString("survey.onlyanonymous.option") }), 4001);
							}
						}
					}
				}

				if(surveyObj.has("result_notification_enabled") && !surveyObj.isNull("result_notification_enabled")) {
					if(surveyObj.getBoolean("result_notification_enabled")) {
						throw new SDPAPIException(4001, "result_notification_enabled");
					}
				}

				if(surveyObj.has("result_notification_option") && !surveyObj.isNull("result_notification_option")) {
					throw new SDPAPIException(4001, "result_notification_option");
				}

				if(surveyObj.has("technicians") && !surveyObj.isNull("technicians") && !surveyObj.getJSONObject("technicians").isEmpty()) {
					throw new SDPAPIException(4001, "technicians");
				}

				if(surveyObj.has("notification_percentage") && !surveyObj.isNull("notification_percentage")) {
					throw new SDPAPIException(4001, "notification_percentage");
				}
			}
			
			if(surveyObj.has("status_id")){
				Long status_id = surveyObj.getLong("status_id");
				if((status_id==1L || status_id==2L ) && !ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
					//check if mail config available or not
					throw new SDPAPIException("sdp.common.mail.serverErr",4001);
				}
			}
		}
			
	}
	
	public void validateSurveyTemplateObject(JSONObject surveyObj) throws Exception{
		
		if(surveyObj.has("survey_name")){
			if(surveyObj.optString("survey_name").isEmpty()){
				throw new SDPAPIException("sdp.admin.survey.alert.name",4001);
			}else if(surveyObj.optString("survey_name") != null){
				//check for unique name
				SelectQuery surveyTemplateSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Templates"));
				surveyTemplateSelectQuery.addSelectColumn(Column.getColumn("Survey_Templates", "TEMPLATEID"));
				Criteria templateCriteria = new Criteria(Column.getColumn("Survey_Templates", "NAME"), surveyObj.optString("survey_name"), 0);
				surveyTemplateSelectQuery.setCriteria(templateCriteria);
				DataObject templateDO = DataAccessUtil.getInstance().get(surveyTemplateSelectQuery);
				
				if(templateDO != null && templateDO.size("Survey_Templates")>0){
					throw new SDPAPIException("sdp.admin.survey.template.exists",4001);
				}
			}
		}
		
		if(surveyObj.has("survey_question")){
			JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
			if(questionsArray == null || questionsArray.length() == 0){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			}else{
				// every question needs a text
				int noOfQuestions = questionsArray.length();
				for(int i=0;i<noOfQuestions;i++){
					if(questionsArray.getJSONObject(i).getString("ques_text").contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion",4001);
					}
				}
			}
		}
		
		Long type_id = null;
		if(surveyObj.has("type_id")){
			type_id = surveyObj.optLong("type_id");
			SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
			if(typeEnum !=  SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC){
				throw new SDPAPIException("sdp.admin.survey.alert.validtype",4001);
			}
		}
	}
	
	public void vaildTranslationObject(JSONObject transObj) throws Exception {
		if(transObj.has("survey")) {
			JSONObject surveyJSON = transObj.getJSONObject("survey");
			Long surveyId = surveyJSON.getLong("survey_id");
			if(surveyId == 0 || surveyId == null) {
				throw new SDPAPIException("sdp.admin.survey.alert.validsurvey", 4001);
			}
		}
		if(transObj.has("language_id")) {
			Long language_id = transObj.optLong("language_id");
			if(language_id == 0 || language_id == null) {
				throw new SDPAPIException("sdp.admin.survey.language.selectlanguage", 4001);
			}
		}
		if(transObj.has("survey_question_i18n")){
			JSONArray questionsArray = transObj.optJSONArray("survey_question_i18n");
			if(questionsArray == null){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			} else {
				for(int i=0;i<questionsArray.length();i++){
					String question_text = questionsArray.getJSONObject(i).optString("ques_text");
					if(question_text == null || question_text.contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.questions.mandatory",4001);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the failure message of the translation matching the survey type and language.
	 * @throws Exception
	 */
		public String showFailureMsg(Long surveyTypeId, Long langID) throws Exception {
			 Row mailRow = null;
			 mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
			 String failMsg = (String) mailRow.get("FAILUREMESSAGE");
	     return failMsg;
		}

	/**
	 * Returns the success and thanks messages of the translation matching the survey type and language.
	 * @throws Exception
	 */
		public  String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {		
		    Row mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
			String successMsg = (String)mailRow.get("SUCCESSMESSAGE")+ " " +(String)mailRow.get("THANKSMESSAGE");
			return successMsg;
		}


	
	/**
	 * Takes a date or time string in the user's preferred format and converts it to milliseconds.
	 * Returns 0 for an empty or unparsable value.
	 */
	public Long dateToMillis(String dateVar, boolean isDate){
		try{
			String timeFormat = HdServiceDeskUtil.getTimeFormatForUser(sdUtil.getUserId());
			String dateFormat = HdServiceDeskUtil.getDateFormatForUser(sdUtil.getUserId());
			SimpleDateFormat formatter = null;
			if(isDate){
				formatter = new SimpleDateFormat(dateFormat,Locale.US);
			}else{
				formatter = new SimpleDateFormat(timeFormat,Locale.US);
			}

			if(!dateVar.equals("")){
				Date date = formatter.parse(dateVar);
				return date.getTime();
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return 0L;
	}
	
	
	private static String findAndReplace( String text, Pattern pattern, Map<String, String> lookupTable )
	{
	    StringBuffer    sb = new StringBuffer();
	    Matcher        m = pattern.matcher( text );
	    
	    int			iter = 0;
	    while ( m.find()  )
	    {
	    	String        matchedTxt = m.group (1);
	        String        replacement = lookupTable.get( matchedTxt );
	        String        txt = replacement != null ? replacement : m.group(); 
	        
	        m.appendReplacement( sb, Matcher.quoteReplacement( txt ) );
	        iter++;
	    }
	    m.appendTail( sb );
	    
	    return sb.toString();
	}

	/**
	 * Starts a one time task that sends the survey mails after the given delay
	 * @param delayInSeconds
	 * @throws Exception
	 */
	public void startSendingMail(int delayInSeconds) throws Exception{
		HashMap prop = new HashMap();
		prop.put("mode", 1);
		ResourcesUtil rUtil = ResourcesUtil.getInstance();
		Scheduler sc = rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		sc.forceExecuteTask(rUtil.getTaskClassName("SendSurveyMailTemplate"), delayInSeconds*1000, null, null, new Integer(-1), prop, "Reports");
	}
	
	/**
	 * Starts a one time task that sends the survey mails after one second
	 * @throws Exception
	 */
	public void startSendingMail() throws Exception{
		startSendingMail(1);
	}

	private Date getEndOfDay() {
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.DAY_OF_MONTH, 1);

	    int year  = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day   = calendar.get(Calendar.DAY_OF_MONTH);

	    calendar.set(year, month, day, 0, 0, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    return calendar.getTime();
	}

    public boolean processResponseRow(Row responseRow) throws Exception {
        boolean is_anonymous=false;
        Long userID = (Long) responseRow.get("USERID");
        Long respID = (Long) responseRow.get("RESPONSEID");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        DataObject surveyDO = getSurveyListDO();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);
        Row surveyRow = surveyDO.getRow("Survey_Main", crit);
        Long submissionType = (Long) surveyRow.get("SUBMISSION_TYPE");
        String locale = "";
        Row emailRow = null;
        SurveyTypeEnum typeEnum = SurveyUtil.surveyTypeEnumMap.get((Long)responseRow.get("TYPEID"));

        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
            locale = ResourcesUtil.getInstance().getUserLocale(userID);
            Long langID = SurveyUtil.getInstance().getLangIdFromLocale(locale);
            emailRow = SurveyUtil.getInstance().getMatchingTranslation(typeEnum, langID);
        } else {
            emailRow = SurveyUtil.getInstance().getMatchingTranslation(typeEnum, null);
        }
        String message = (String) emailRow.get("MESSAGE");
        String description = (String) emailRow.get("DESCRIPTION");
        String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userID);
        Map surveyData = new HashMap();
        surveyData.put("responseID", respID.toString());
        surveyData.put("userID", userID.toString());
        surveyData.put("sID", String.valueOf(surveyID));
        surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
        Map<String, String> lookupTable = new HashMap<>();
        String userNameInNotifcation = IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userID));
        if (submissionType.longValue() == 3L) {
            userNameInNotifcation = "Anonymous";
            surveyData.put("only_anonymous", submissionType);
        }
        if(submissionType.longValue() != 1L)
        {
            is_anonymous=true;
        }
        lookupTable.put("RequesterName", userNameInNotifcation);
        String title = SurveyUtil.findAndReplace(message, wildCardPattern, lookupTable);
        title = RegExUtils.replaceAll(title,"\n","");
        title = RegExUtils.replaceAll(title,"\r","");

        String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userID);
        String firstName = sdUtil.getFirstNameOfUser(userID);
        String lastName = sdUtil.getLastNameOfUser(userID);
        String middleName = sdUtil.getMiddleNameOfUser(userID);
        String surveyExpiry = String.valueOf(surveyRow.getInt("EXPIRY"));
        String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
        String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;

        lookupTable.put("SurveyLink", url);
        lookupTable.put("SkipSurvey", cancel);
        lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
        lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
        lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
        lookupTable.put("SurveyExpiry", surveyExpiry);
        String surveyDescription = SurveyUtil.findAndReplace(description, wildCardPattern, lookupTable);
        try {
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, surveyDescription, null, "text/html");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey exception ", e);
        }
        return is_anonymous;
    }


    private Long getMigratedSurveyID() throws Exception
    {
        Long surveyID = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
        return surveyID;
    }

    public JSONObject getTranslationListFromSurveyData(String surveyData)
    {
        JSONObject translationObject=new JSONObject();
        try
        {
            if(surveyData!=null)
            {
                Long surveyID=null;
                Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
                if (mapData != null)
                {
                    if (mapData.containsKey("surveyID"))
                    {
                        surveyID = getMigratedSurveyID();
                    } else if (mapData.containsKey("sID"))
                    {
                        surveyID = Long.parseLong((String) mapData.get("sID"));
                    }
                    String pid = (String) mapData.get("portalID");
                    Long portalID = (pid == null) ? null : Long.parseLong(pid);
                    if (portalID != null)
                    {
                        MDHThreadLocal.loadHelpdeskDetails(portalID);
                    }
                    JSONArray languageIdArray=new JSONArray();
                    JSONObject list_info=new JSONObject();
                    JSONObject cri = new JSONObject()
                            .put("field", "survey")
                            .put("condition", "is")
                            .put("values", (new JSONArray().put(surveyID)));

                    JSONArray child_cri=new JSONArray();
                    child_cri.put(new JSONObject().put("field", "status_id")
                            .put("condition", "is")
                            .put("value", 1)
                            .put("logical_operator", "AND"));

                    cri.put("children", child_cri);

                    list_info.put("search_criteria",cri);
                    list_info.put("fields_required",new JSONArray().put("language_id"));
                    list_info.put("row_count",100);
                    APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null,null,false,false).result;
                    JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyTranslationArray=(JSONArray)surveyTranslationJSON.get("survey_translations");
                    for (int iter=0; iter<surveyTranslationArray.length(); iter++)
                    {
                        languageIdArray.put(surveyTranslationArray.getJSONObject(iter).getLong("language_id"));
                    }
                    JSONObject list_info_lang = new JSONObject();
                    list_info_lang.put("row_count",100);
                    JSONObject crit = new JSONObject().put("field", "language_id")
                            .put("condition", "is")
                            .put("values", languageIdArray);
                    list_info_lang.put("search_criteria",crit);
                    APIResult surveyLanguageResult = SDPAPIUtil.invokeListAPICall("survey_language", list_info_lang, null,null,false,false).result;
                    JSONObject surveyLanguageJSON = surveyLanguageResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyLanguageArray=(JSONArray)surveyLanguageJSON.get("survey_languages");
                    translationObject.put("translations",surveyLanguageArray);
                }
            }
        }catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred",e);
        }
        return translationObject;
    }

    public JSONObject getSurveyDetailsForLocale(String surveyData, String locale)
    {
        JSONObject surveyDetails=new JSONObject();
        try
        {
            if(surveyData!=null)
            {
                Long surveyID = null;
                Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
                if (mapData != null) {
                    if (mapData.containsKey("surveyID")) {
                        surveyID = getMigratedSurveyID();
                    } else if (mapData.containsKey("sID")) {
                        surveyID = Long.parseLong((String) mapData.get("sID"));
                    }
                }

                APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", surveyID, null, null, false, false, false,null);
                surveyDetails = (JSONObject) getSurveyMain.er.getData();
                if(!("default").equals(locale))
                {
                    JSONObject list_info=new JSONObject();
                    JSONObject cri = new JSONObject()
                            .put("field", "survey")
                            .put("condition", "is")
                            .put("values", (new JSONArray().put(surveyID)));

                    JSONArray child_cri=new JSONArray();
                    child_cri.put(new JSONObject().put("field", "language_id")
                            .put("condition", "is")
                            .put("value", getLangIdFromLocale(locale))
                            .put("logical_operator", "AND"));

                    cri.put("children", child_cri);

                    list_info.put("search_criteria",cri);

                    APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null,null,false,false).result;
                    JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
                    JSONArray surveyTranslationArray=(JSONArray)surveyTranslationJSON.get("survey_translations");
                    JSONArray surveyQuestionI18nArray = surveyTranslationArray.getJSONObject(0).getJSONArray("survey_question_i18n");
                    JSONArray surveyQuestionArrayFinal=new JSONArray();
                    if(surveyDetails.has("survey_question") && !surveyDetails.isNull("survey_question")) {
                        JSONArray surveyQuestionArray = surveyDetails.getJSONArray("survey_question");
                        for (int iter=0; iter<surveyQuestionArray.length(); iter++)
                        {
                            JSONObject surveyQuestionJSON = surveyQuestionArray.getJSONObject(iter);
                            surveyQuestionJSON.put("ques_text",surveyQuestionI18nArray.getJSONObject(iter).get("ques_text"));

                            if(surveyQuestionJSON.has("ques_type") && !("starRating").equals(surveyQuestionJSON.getString("ques_type"))) {
                                if (("Rating").equals(surveyQuestionJSON.getString("ques_type"))) {
                                    JSONObject surveyRatingJSON = (JSONObject) surveyQuestionJSON.get("survey_rating");
                                    surveyRatingJSON.remove("least_label");
                                    surveyRatingJSON.remove("mid_label");
                                    surveyRatingJSON.remove("max_label");

                                    surveyRatingJSON.put("least_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("least_label"));
                                    surveyRatingJSON.put("mid_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("mid_label"));
                                    surveyRatingJSON.put("max_label", ((JSONObject) surveyQuestionI18nArray.getJSONObject(iter).get("survey_rating_i18n")).get("max_label"));
                                    surveyQuestionJSON.put("survey_rating", surveyRatingJSON);
                                } else {
                                    JSONArray surveyRadioJSONArray = (JSONArray) surveyQuestionJSON.get("survey_radio");
                                    for (int iter1 = 0; iter1 < surveyRadioJSONArray.length(); iter1++) {
                                        JSONObject surveyRadioJSON = surveyRadioJSONArray.getJSONObject(iter1);
                                        surveyRadioJSON.remove("option_text");
                                        surveyRadioJSON.put("option_text", ((JSONArray) surveyQuestionI18nArray.getJSONObject(iter).get("survey_radio_i18n")).getJSONObject(iter1).get("option_text"));
                                        surveyRadioJSONArray.put(iter1, surveyRadioJSON);
                                    }
                                    surveyQuestionJSON.put("survey_radio", surveyRadioJSONArray);
                                }
                            }
                            surveyQuestionArrayFinal.put(surveyQuestionJSON);
                        }
                    }
                    surveyDetails.put("survey_question",surveyQuestionArrayFinal);
                }
            }
        }catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred",e);
        }
        return  surveyDetails;
    }

    public JSONObject getTicketDetails(String surveyData) {
        try {
            if (surveyData == null) {
                return null;
            }

            Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
            Long responseID = null;
            if (mapData != null) {
                if (mapData.containsKey("responseID")) {
                    responseID = Long.parseLong((String) mapData.get("responseID"));
                }
            }
            if (responseID == null) {
                return null;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("SurveyResponseRequestMapping"));

            Column c0 = new Column("WorkOrder", "WORKORDERID");
            Column c1 = new Column("SurveyResponseRequestMapping", "WORKORDERID");

            Criteria joinCriteria = new Criteria(c1, c0, 0);
            joinCriteria = joinCriteria.and(new Criteria(new Column("SurveyResponseRequestMapping", "RESPONSEID"), responseID, 0));

            Join join = new Join("SurveyResponseRequestMapping", "WorkOrder", joinCriteria, 2);
            Join join1 = new Join("WorkOrder", "AaaUser", new String[] {"REQUESTERID"}, new String[]{"USER_ID"}, 2);

            sq.addJoin(join);
            sq.addJoin(join1);
            sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "RESPONSEID"));
            sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder", "TITLE"));
            sq.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
            sq.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
            sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
            sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            Row r = dataObject.getRow("WorkOrder");
            Row r1 = dataObject.getRow("AaaUser");
            if (r == null || r1 == null) {
                return null;
            }

            JSONObject ticketDetails = new JSONObject();
            ticketDetails.put("userID", r1.get("USER_ID"));
            ticketDetails.put("username", r1.get("FIRST_NAME"));
            ticketDetails.put("reqSub",r.get("TITLE"));
            ticketDetails.put("reqID", r.get("WORKORDERID"));
            ticketDetails.put("createdOn",r.get("CREATEDTIME"));
            ticketDetails.put("closedOn",r.get("COMPLETEDTIME"));

            return ticketDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
        return null;
    }

    private DataObject getLangDOFromCache() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("SurveyLanguages");
        final DataObject langDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_LANGUAGE", tableNames, true);
        if (langDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("SurveyLanguages"));
            query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGEID"));
            query.addSelectColumn(new Column("SurveyLanguages", "LOCALE"));
            query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGE"));
            final SortColumn asc = new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
            query.addSortColumn(asc);
            DataObject langDO2 = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_LANGUAGE", langDO2, tableNames);
            return langDO2;
        }
        return langDO;
    }

    public String getUserCapLimit() throws Exception {
        String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
        return limit;
    }

    public boolean updateSurveyUserCap(Integer limit) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap",
                "Survey", String.valueOf(limit));
        return true;
    }

    public Long getWOIdFromResponseId(Long respId) {
        Long woid = null;
        try {
            DataObject woDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0));
            final Row worow = woDO.getRow("SurveyResponseRequestMapping");
            if (worow != null) {
                woid = (Long) worow.get("WORKORDERID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
        return woid;
    }

    /**
     * Builds the survey notification content, with the survey link, for the given request
     *
     * @param ticketID
     * @param requesterID
     * @return notification description with the survey link, or an empty string
     * @throws java.lang.Exception
     */
    public String getSurveyUrl(Long ticketID, Long requesterID) throws Exception {
        String description = "";
        if (getSurveyOrder().length() == 0) {
            logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
        }
        DataObject woDO = null;
        SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
        Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        woQuery.addJoin(join1);
        woQuery.addJoin(join2);
        woQuery.addJoin(join3);
        woQuery.addJoin(join4);
        woQuery.addJoin(userEmailJoin);
        woQuery.addJoin(userContactInfoJoin);
        woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));
        woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
        woQuery.addSelectColumn(new Column("SDUser", "USERID"));
        woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));
        woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
        woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
        Criteria tc = new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0);
        woQuery.setCriteria(tc);
        boolean allowUser = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
        if (allowUser) {
            woDO = DataAccessUtil.getInstance().get(woQuery);
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long oboID = (Long) woRow.get("OBOID");
            Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if("".equals(sdUtil.getUserEMailID(requesterID)) && oboID!=null && "".equals(sdUtil.getUserEMailID(oboID))){
                logger.log(Level.SEVERE, "Not sending survey as no email configured");
            }
            if (checkGlobalRuleForTicket((woDO))) {
                if (statusID.equals(sdUtil.getStatusID("Closed")) || statusID.equals(sdUtil.getStatusID("Resolved"))) {
                    Row surveyRow = getMatchingSurveyNew(woDO);
                    String requestStatus = null;
                    if (surveyRow != null) {
                        Long surveyID = (Long) surveyRow.get("SURVEYID");
                        Long groupID = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")) ? 2l : 1l;
                        if (surveyRow.get("MODULE_STATUS_ID") != null) {
                            Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                            requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                        }
                        String currentRequestStatus = SDUtil.getStatusInternalName(statusID, "");
                        //Skip Survey content if configured status and current request status are not matched
                        if (!currentRequestStatus.equals(requestStatus)) {
                            logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the surveycontent in notitication", new String[]{requestStatus, currentRequestStatus});
                            return description;
                        }
                        if ("Closed".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestClose_Notification");
                        } else if ("Resolved".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestResolve_Notification");
                        }
                        Map<String, String> lookupTable = new HashMap<>();
                        if(!"".equals(sdUtil.getUserEMailID(requesterID))){
                            if (description.contains("$SurveyLink")) {
                                Long respID = addResponseEntry(surveyID, null, woID, groupID, false);
                                if (respID != null && respID > 0) {
                                    Map surveyData = new HashMap();
                                    surveyData.put("responseID", respID.toString());
                                    surveyData.put("userID", requesterID.toString());
                                    surveyData.put("sID", String.valueOf(surveyID));
                                    surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                    String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                    String url = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/sd/SurveyDetails.sd?action=loadSurvey&surveyData="+encryptedSurveyKey;
                                    lookupTable.put("SurveyLink", url);
                                    logger.log(Level.FINE, " url : {0} ", url);
                                    description = findAndReplace(description, wildCardPattern, lookupTable);
                                    logger.log(Level.FINE, " surveyDescription : {0} ", description);
                                }else if(oboID!=null && !"".equals(sdUtil.getUserEMailID(oboID))){
                                    Long oboRespID = addResponseEntry(surveyID, null, woID, groupID, true);
                                    if(oboRespID>0){
                                        Map obosurveyData = new HashMap();
                                        obosurveyData.put("responseID", oboRespID.toString());
                                        obosurveyData.put("userID", oboID.toString());
                                        obosurveyData.put("sID", String.valueOf(surveyID));
                                        obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                        String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
                                        String oboUrl = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/sd/SurveyDetails.sd?action=loadSurvey&surveyData="+oboencryptedSurveyKey; 
                                        lookupTable.put("SurveyLink", oboUrl);
                                        description = findAndReplace(description, wildCardPattern, lookupTable);
                                    }
                                }else{
                                    description = "";
                                }
                            } else {
                                logger.log(Level.INFO, "SurveyLink is not present in Closing notification");
                            }
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, "description final ::: {0}", description);
        return description;
    }

    private void addAdminAuditHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception {
        logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[]{oldJSON.toString(), newJSON.toString()});
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
        paramMap.put("entityId", 1L);
        paramMap.put("module", "survey_exclusion");
        Criteria criteria1 = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "add", 0);
        Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "survey_exclusion", 0));
        DataObject historyDO = ResourcesUtil.getInstance().get("AdminAuditHistory", criteria2);
        if (historyDO == null || historyDO.isEmpty()) {
            paramMap.put("operation", "add");
            paramMap.put("currentValue", newJSON);
        } else {
            paramMap.put("operation", "edit");
            if (newJSON.has("excludeTechnician") && oldJSON.has("excludeTechnician") && oldJSON.getInt("excludeTechnician") != newJSON.getInt("excludeTechnician")) {
                fieldDiffArrayList.add(new FieldDiff("exclude_technician", getEquivalentString(oldJSON.getInt("excludeTechnician")), getEquivalentString(newJSON.getInt("excludeTechnician"))));
            }
            if (newJSON.has("allowException") && oldJSON.has("allowException") && oldJSON.getInt("allowException") != newJSON.getInt("allowException")) {
                fieldDiffArrayList.add(new FieldDiff("allow_exception", getEquivalentString(oldJSON.getInt("allowException")), getEquivalentString(newJSON.getInt("allowException"))));
            }
            if (newJSON.has("ruleArray") && oldJSON.has("ruleArray") && !oldJSON.getJSONArray("ruleArray").toString().equals(newJSON.getJSONArray("ruleArray").toString())) {
                fieldDiffArrayList.add(new FieldDiff("rule_array", oldJSON.getJSONArray("ruleArray").toString(), newJSON.getJSONArray("ruleArray").toString()));
            }
        }
        if (fieldDiffArrayList.size() > 0 || "add".equals(paramMap.get("operation"))) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    private String getEquivalentString(int value) throws Exception {
        if (value == 1) {
            return "true";
        }
        return "false";
    }

    private Long getEntityIDforSurveyEmail() throws Exception {
        Long entityID = 1l;
        try {
            DataObject surveyConfigValueDO = ResourcesUtil.getInstance().get("SurveyConfigValue", (Criteria) null);

            Criteria criteria = new Criteria(Column.getColumn("SurveyConfigValue", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            if ((surveyConfigValueDO != null) && !surveyConfigValueDO.isEmpty()) {
                Row rowSurveyConfigValue = surveyConfigValueDO.getRow("SurveyConfigValue", criteria);
                entityID = (Long) rowSurveyConfigValue.getLong("CONFIGID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting entity id from DB", ex);
        }
        return entityID;
    }

    public Long[] getIdsFromJSONArray(JSONArray idArray) throws Exception {
        Long ids[] = null;
        ids = new Long[idArray.length()];
        for (int iter = 0; iter < idArray.length(); iter++) {
            ids[iter] = idArray.optLong(iter);
        }
        return ids;
    }

    public Long[] getSurveyIds(Long typeId) throws Exception {
        Criteria criteria = null;
        if ((typeId < 5) && (typeId > 0)) {
            if (typeId != 3) {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), typeId, 0);
            } else {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), new Long[]{1l, 2l, 3l}, 8);
            }
        }
        DataObject surveyDO = getSurveyListDO().getDataObject("Survey_Main", criteria);
        List<Long> surveyIds = new ArrayList<>();
        if ((surveyDO != null) && !surveyDO.isEmpty()) {
            Iterator<Row> itr = surveyDO.getRows("Survey_Main");
            while (itr.hasNext()) {
                Row surveyRow = itr.next();
                Long surveyId = surveyRow.getLong("SURVEYID");
                surveyIds.add(surveyId);
            }
        }
        return surveyIds.toArray(new Long[0]);
    }

    public Long createTicketSelectQuery(JSONArray critArray, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createTicketSelectQuery ......... ");
        Criteria queryCriteria = null;
        for (int i = 0; i < critArray.length(); i++) {
            JSONObject json = (JSONObject) critArray.get(i);
            logger.log(Level.INFO, "json received is{0}", json.toString());
            String operator = "and";
            boolean isAnd = true;
            if (i != 0) {
                if (json.has("logical_operator")) {
                    operator = json.getString("logical_operator");
                }
                logger.log(Level.INFO, "json operator after first run is {0}", operator);
                if ("or".equals(operator)) {
                    logger.log(Level.INFO, "Setting isAnd false");
                    isAnd = false;
                }
            }
            queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
        }
        SelectQueryImpl sqi = createSelectQuery();
        if (queryCriteria != null) {
            sqi.setCriteria(queryCriteria);
        }

        if (isUpdate == 1) {
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, sqi, queryID);
            DataAccessUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
            DataAccessUtil.getInstance().add(dataobject);
            queryID = (Long) row.get("QUERYID");
        }
        return queryID;
    }

    private Criteria getRuleCriteria(JSONObject json, Criteria criteria, boolean isAnd) throws Exception {
        String selcrit = null;
        String condVal = null;
        JSONArray valueArr = new JSONArray();
        if (json.has("field")) {
            selcrit = json.optString("field");
        }
        if (json.has("condition")) {
            condVal = json.optString("condition");
        }
        if (json.has("values")) {
            valueArr = json.getJSONArray("values");
        }
        long[] arrayVals = new long[valueArr.length()];
        for (int x = 0; x < valueArr.length(); x++) {
            if (valueArr.get(x) instanceof JSONObject) {
                arrayVals[x] = valueArr.getJSONObject(x).optLong("id");
            }
        }
        Column column = null;
        // property id used to resolve the column for MSP/SCP specific fields
        int prop = 0;
        if (valueArr.length() > 0) {
            switch (selcrit) {
                case "requester":
                    column = Column.getColumn("WorkOrder", "REQUESTERID");
                    break;
                case "department":
                    column = Column.getColumn("WorkOrder", "DEPTID");
                    break;
                case "priority":
                    column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                    break;
                case "category":
                    column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                    break;
                case "level":
                    column = Column.getColumn("WorkOrderStates", "LEVELID");
                    break;
                case "site":
                    column = Column.getColumn("WorkOrder", "SITEID");
                    break;
                case "urgency":
                    column = Column.getColumn("WorkOrderStates", "URGENCYID");
                    break;
                case "impact":
                    column = Column.getColumn("WorkOrderStates", "IMPACTID");
                    break;
                case "request_type":
                    column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                    break;
                case "is_vipuser":
                    column = Column.getColumn("SDUser", "ISVIPUSER");
                    break;
                case "group":
                    column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                    break;
                case "subcategory":
                    column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                    break;
                case "item":
                    column = Column.getColumn("WorkOrderStates", "ITEMID");
                    break;
                case "service_category":
                    column = Column.getColumn("WorkOrder", "SERVICEID");
                    break;
                case "template":
                    column = Column.getColumn("WorkOrder", "TEMPLATEID");
                    break;
                case "mode":
                    column = Column.getColumn("WorkOrder", "MODEID");
                    break;
                case "point_of_contact":
                    prop = 200;
                    break;
                case "product":
                    prop = 202;
                    break;
                case "support_rep":
                    prop = 604;
                    break;
                case "account":
                    prop = 600;
                    break;
                case "sub_account":
                    prop = 603;
                    break;
                default:
                    break;
            }
            if (ServiceDeskUtil.isMSPOrSCP() && column == null) {
                column = MSPFactory.getMSPDeskUtil().getSurveyRuleCrit(prop);
            }
            if (column != null) {
                Criteria initCrit = null;
                Boolean[] arrayValues = new Boolean[valueArr.length()];
                if (condVal != null && "is".equals(condVal)) {
                    if (arrayVals.length > 0) {
                        if ("is_vipuser".equals(selcrit)) {
                            arrayValues[0] = valueArr.getBoolean(0);
                            initCrit = new Criteria(column, arrayValues, 8);
                        } else {
                            initCrit = new Criteria(column, arrayVals, 8);
                        }
                        if (criteria != null) {
                            if (isAnd) {
                                logger.log(Level.FINE, "grc isAnd true");
                                criteria = criteria.and(initCrit);
                            } else {
                                logger.log(Level.FINE, "grc isAnd false");
                                criteria = criteria.or(initCrit);
                            }
                        } else {
                            criteria = initCrit;
                        }
                    }
                } else if (condVal != null && "is not".equals(condVal) && arrayVals.length > 0) {
                    if ("is_vipuser".equals(selcrit)) {
                        arrayValues[0] = valueArr.getBoolean(0);
                        initCrit = new Criteria(column, arrayValues, 9);
                    } else {
                        initCrit = new Criteria(column, arrayVals, 9);
                    }
                    HdServiceDeskUtil.getInstance();
                    if (HdServiceDeskUtil.isMSPLicense() && prop == 200) {
                        initCrit = new Criteria(column, null, 1, false);
                    }
                    if (criteria != null) {
                        if (isAnd) {
                            criteria = criteria.and(initCrit);
                        } else {
                            criteria = criteria.or(initCrit);
                        }
                    } else {
                        criteria = initCrit;
                    }
                }
            }
        }
        return criteria;
    }

    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, 1);
        sqi.addJoin(join1);
        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, 1);
        sqi.addJoin(join2);
        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"WORKORDERID"};
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, 1);
        sqi.addJoin(join5);
        if (HdServiceDeskUtil.isSCPLicense()) {
            MSPFactory.getMSPDeskUtil().createSelectQueryForSCP(sqi);
        }
        return sqi;
    }

    public StringBuilder getUserGroupsList(Long queryId) throws Exception {
        StringBuilder ugNames = new StringBuilder();
        getAllUserGroupDOForPeriodicSurvey();
        Long[] ugArr = null;
        if (queryId > 0L) {
            ugArr = (Long[]) QueryUtil.getSelectQuery(queryId).getCriteria().getValue();
        } else {
            ugArr = new Long[0];
            ugNames.append(bnd.getString("sdp.admin.survey.allusercriteria")).append(".");
        }
        for (int i = 0; i < ugArr.length; i++) {
            Long ugID = ugArr[i];
            String userGroupName = UserGroupUtil.getInstance().getUserGroupName(ugID);
            if (userGroupName != null) {
                ugNames.append(userGroupName).append(",");
            } else {
                ugNames.append("--deleted--").append(",");
            }
        }
        // drop the trailing separator
        int strLen = ugNames.length();
        if (strLen > 0) {
            ugNames.delete(strLen - 1, strLen);
        }
        return ugNames;
    }

    private Map<Long, Map<String, AtomicLong>> getSurveyVsCountMap(){
        Map<Long, Map<String, AtomicLong>> map=(Map<Long, Map<String, AtomicLong>>)ExternalCacheRepositoryImpl.getInstance().getFromCache("SURVEYUTIL_SURVEYVSCOUNTMAP");
        if(map!=null) {
            return map;
        }
        return this.surveyVsCountMap;
    }
    private void setSurveyVsCountMap(Map<Long, Map<String, AtomicLong>> surveyVsCountMap){
        this.surveyVsCountMap=surveyVsCountMap;
        ExternalCacheRepositoryImpl.getInstance().addToCache("SURVEYUTIL_SURVEYVSCOUNTMAP",surveyVsCountMap);
    }

    public void addAdminAuditHistoryForSurvey(JSONObject oldJSON, APIRequest apiRequest) throws Exception {
        String entity = apiRequest.getEntityOrRelationshipName();
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
        Long entityId = apiRequest.entityId;
        EntityOperation operation = apiRequest.operation;
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

        JSONObject newJSON = apiRequest.inputData.getInputJSON();
        if (newJSON.has(entity)) {
            newJSON = newJSON.getJSONObject(entity);
        }

        paramMap.put("module", entity);

        String ratingKey = "survey_rating";
        String radioKey = "survey_radio";
        String questionKey = "survey_question";

        if ("survey_translation".equals(entity)) {
            ratingKey = "survey_rating_i18n";
            radioKey = "survey_radio_i18n";
            questionKey = "survey_question_i18n";
        }

        if (operation == EntityOperation.UPDATE) {            
            paramMap.put("entityId", apiRequest.entityId);
            paramMap.put("operation", "edit");

            if (oldJSON.has("criteria") && newJSON.has("criteria")) {
            	if (!oldJSON.isNull("criteria") && !oldJSON.getJSONArray("criteria").isEmpty()){
                	if(!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty()) {
                	    // compare criteria ignoring backslashes and quotes
                    	String previousValue = oldJSON.getJSONArray("criteria").toString();
                    	previousValue = org.apache.commons.lang3.RegExUtils.replaceAll(org.apache.commons.lang3.RegExUtils.replaceAll(previousValue,"\\\\",""), "\"", "");
                    	String currentValue = newJSON.getJSONArray("criteria").toString();
                    	currentValue = org.apache.commons.lang3.RegExUtils.replaceAll(org.apache.commons.lang3.RegExUtils.replaceAll(currentValue,"\\\\",""), "\"", "");
                    	if(!oldJSON.getJSONArray("criteria").isEmpty() && !newJSON.getJSONArray("criteria").isEmpty() && !previousValue.equals(currentValue)) {
                    		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), newJSON.getJSONArray("criteria").toString()));
                    	}
                	} else {
                		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), null));
                	}
            	}else if (!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty()) {
                	fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), null, newJSON.getJSONArray("criteria").toString()));
                }
            }
            if (oldJSON.has("criteria_general")) {
                if (newJSON.has("criteria_general")) {
                    if (!oldJSON.isNull("criteria_general") && !newJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty() && !newJSON.getJSONArray("criteria_general").isEmpty()) {
                        if (!oldJSON.getJSONArray("criteria_general").toString().equals(newJSON.getJSONArray("criteria_general").toString())) {
                            fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), newJSON.getJSONArray("criteria_general").toString()));
                        }
                    }
                } else if (!oldJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty()) {
                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), null));
                }
            } else if (!newJSON.isNull("criteria_general") && !newJSON.getJSONArray("criteria_general").isEmpty()) {
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), null, newJSON.getJSONArray("criteria_general").toString()));
            }

            if (oldJSON.has(questionKey) && newJSON.has(questionKey)) {
                JSONArray oldSurveyQuestionJSONArray = oldJSON.getJSONArray(questionKey);
                JSONArray newSurveyQuestionJSONArray = newJSON.getJSONArray(questionKey);
                for (int iter = 0; iter < oldSurveyQuestionJSONArray.length(); iter++) {
                    JSONObject oldSurveyQuestionJSON = oldSurveyQuestionJSONArray.getJSONObject(iter);
                    JSONObject newSurveyQuestionJSON = newSurveyQuestionJSONArray.getJSONObject(iter);
                    if (oldSurveyQuestionJSON.has(ratingKey) && !oldSurveyQuestionJSON.isNull(ratingKey)) {
                        if (newSurveyQuestionJSON.has(ratingKey) && !newSurveyQuestionJSON.isNull(ratingKey)) {
                            JSONObject oldRatingJSON = oldSurveyQuestionJSON.getJSONObject(ratingKey);
                            JSONObject newRatingJSON = newSurveyQuestionJSON.getJSONObject(ratingKey);

                            if (oldRatingJSON.has("max_label") && newRatingJSON.has("max_label")) {
                                if (!oldRatingJSON.getString("max_label").equals(newRatingJSON.getString("max_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.rightplaceholder"), oldRatingJSON.getString("max_label"), newRatingJSON.getString("max_label")));
                                }
                            }
                            if (oldRatingJSON.has("mid_label") && newRatingJSON.has("mid_label") && !oldRatingJSON.isNull("mid_label") && !newRatingJSON.isNull("mid_label")) {
                                if (!oldRatingJSON.getString("mid_label").equals(newRatingJSON.getString("mid_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.midplaceholder"), oldRatingJSON.getString("mid_label"), newRatingJSON.getString("mid_label")));
                                }
                            }
                            if (oldRatingJSON.has("least_label") && newRatingJSON.has("least_label")) {
                                if (!oldRatingJSON.getString("least_label").equals(newRatingJSON.getString("least_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.leftplaceholder"), oldRatingJSON.getString("least_label"), newRatingJSON.getString("least_label")));
                                }
                            }
                        }
                    }
                    if (oldSurveyQuestionJSON.has(radioKey) && !oldSurveyQuestionJSON.isNull(radioKey)) {
                        if (newSurveyQuestionJSON.has(radioKey) && !newSurveyQuestionJSON.isNull(radioKey)) {
                            JSONArray oldRadioJSONArray = oldSurveyQuestionJSON.getJSONArray(radioKey);
                            JSONArray newRadioJSONArray = newSurveyQuestionJSON.getJSONArray(radioKey);
                            for (int iter1 = 0; iter1 < oldRadioJSONArray.length(); iter1++) {
                                JSONObject oldRadioJSON = oldRadioJSONArray.getJSONObject(iter1);
                                JSONObject newRadioJSON = newRadioJSONArray.getJSONObject(iter1);
                                if (oldRadioJSON.has("option_text") && newRadioJSON.has("option_text")) {
                                    if(!oldRadioJSON.getString("option_text").trim().equals(newRadioJSON.getString("option_text").trim())) {
                                        fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.customfields.label"), oldRadioJSON.getString("option_text"), newRadioJSON.getString("option_text")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (fieldDiffArrayList.size() > 0) {                
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
            }
        }
    }
    
    public void addHistory(Long surveyID,String action,String module,String operation) throws Exception{
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", surveyID);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        fieldDiffArrayList.add(new FieldDiff("operation", null, action));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
    }
    
    public String getSubmissiontype(Long submissionType) throws Exception{
        String submissionTypeStr = "";
        if(submissionType.longValue()==1L)
            submissionTypeStr = bnd.getString("survey.identity.option");
        else if(submissionType.longValue()==2L)
            submissionTypeStr = bnd.getString("survey.allowedanonymous.option");
        else if(submissionType.longValue()==3L)
            submissionTypeStr = bnd.getString("survey.onlyanonymous.option");
        return submissionTypeStr;
    }
    private DataObject getSurveyDetails(Long configId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"},2);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("Survey_Main", "TYPEID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.setCriteria(new Criteria(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"),configId,0));
        return DataAccessUtil.getInstance().get(sql);
    }

    public void sendSurveyReminder(JSONObject remConf) throws Exception {

        boolean isReminderEnabled = remConf.getBoolean("isEnabled");
        boolean isLimited = remConf.getBoolean("isNotificationLimitEnabled");
        Long reminderLimit = remConf.getLong("notificationLimit");
        if(isReminderEnabled){
            Long notificationId = remConf.getLong("notificationId");
            Long configId = remConf.getLong("configId");
            DataObject dObj = NotificationFactory.getInstance().getNotificationDetails(notificationId);
            Row notificationRow = dObj.getFirstRow("NotificationContent");
            DataObject surveyDO = getSurveyDetails(configId);
            Long surveyID = (Long) surveyDO.getFirstValue("Survey_Main", "SURVEYID");
            Long typeId = (Long) surveyDO.getFirstValue("Survey_Main", "TYPEID");

            SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "HELPDESKID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"));
            Criteria criteria = new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), null, 0));
            if(isLimited) {
                criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"), reminderLimit, 7));
            }
            sql.setCriteria(criteria);
            if (typeId != 4) {
                Join join = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[]{"RESPONSEID"}, new String[]{"RESPONSEID"}, 1);
                Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                Join join2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sql.addJoin(join);
                sql.addJoin(join1);
                sql.addJoin(join2);
                sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
                sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
                sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
            }
            surveyDO = DataAccessUtil.getInstance().get(sql);
            Iterator surveyIter = surveyDO.getRows("Survey_Response_Main");
            while (surveyIter.hasNext()) {
                Row sRow = (Row) surveyIter.next();
                Long respId = sRow.getLong("RESPONSEID");
                Long sendTime = sRow.getLong("SENDTIME");
                Long userId = sRow.getLong("USERID");
                Long surveyHelpdeskID = sRow.getLong("HELPDESKID");
                Long currentTime = (System.currentTimeMillis());
                Long remindAfter = (remConf.getLong("remind_after_days") * 24L * 60L * 60L * 1000L);
                int responseExpiry = getExpiryPeriod(surveyID);
                String subject = notificationRow.getString("SUBJECT");
                String description = notificationRow.getString("CONTENT");
                Row srrmRow = null;
                Row wRow = null;
                Row wosRow = null;
                if (typeId != 4) {
                    Criteria srrmCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0);
                    srrmRow = surveyDO.getRow("SurveyResponseRequestMapping", srrmCriteria);
                    if(srrmRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as survey-request mapping row is missing");
                        continue;
                    }
                    Long mappedWorkOrderId =  srrmRow.getLong("WORKORDERID");
                    if(mappedWorkOrderId == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as mapped workorder id is null");
                        continue;
                    }
                    Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), mappedWorkOrderId, 0);
                    wRow = surveyDO.getRow("WorkOrder", woCriteria);
                    if(wRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as workorder row is missing for workorderId: " + mappedWorkOrderId);
                        continue;
                    }
                    Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), mappedWorkOrderId, 0);
                    wosRow = surveyDO.getRow("WorkOrderStates", wosCriteria);
                    if(wosRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Workorder state row is missing for responseId: " + respId + ", workorderId: " + mappedWorkOrderId);
                    }
                }
                if ((sendTime + responseExpiry * 24L * 60L * 60L * 1000L >= currentTime) && (currentTime - sendTime >= remindAfter)) {
                    if (typeId != 4) {
                        Long ticketID = srrmRow.getLong("WORKORDERID");
                        Long requesterID = wRow.getLong("REQUESTERID");
                        Long oboID = wRow.getLong("OBOID");
                        String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterID);
                        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(requesterID);
                        String woTitle = wRow.getString("TITLE");
                        String woDesc = wRow.getString("DESCRIPTION");

                        String locale = "";
                        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                            locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
                        }

                        String ticketLink = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                        ticketLink = "<a href=\"" + ticketLink +"\" rel=\"noopener noreferrer\"> Link To Request </a>"; //NO I18N
                        String closureCode = "-";
                        DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                        String createdTime = formatter.format(new Date(wRow.getLong("CREATEDTIME")));
                        String completedTime = formatter.format(new Date(wRow.getLong("COMPLETEDTIME")));

                        Map<String, String> placeHolderMap = new HashMap<>();
                        placeHolderMap.put("RequesterName", requesterName);
                        placeHolderMap.put("TicketTitle", woTitle);
                        placeHolderMap.put("TicketID", ticketID.toString());
                        placeHolderMap.put("TicketDesc", woDesc);
                        placeHolderMap.put("TicketLink",ticketLink);
                        placeHolderMap.put("CreatedDate", createdTime);
                        placeHolderMap.put("CompletedDate", completedTime);
                        placeHolderMap.put("ClosureCode", closureCode);

                        String title = findAndReplace(subject, wildCardPattern, placeHolderMap);
                        title = StringUtils.replace(title, "\n", ""); //No I18N
                        title = StringUtils.replace(title, "\r", ""); //No I18N
                        boolean isMailSent = false;
                        if (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(requesterID))) {

                            if (respId != null && respId > 0) {
                                if(wosRow != null) {
                                    Long closureId = (Long) wosRow.get("CLOSURECODEID");
                                    if (closureId != null) {
                                        closureCode = WorkOrderUtil.getInstance().getClosureCode(closureId);
                                        placeHolderMap.put("ClosureCode", IAMEncoder.encodeHTML(closureCode));
                                    }
                                }
                                Map surveyData = new HashMap();
                                surveyData.put("responseID", respId.toString());
                                surveyData.put("userID", requesterID.toString());
                                surveyData.put("sID", String.valueOf(surveyID));
                                surveyData.put("portalID", surveyHelpdeskID);
                                String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                                String cancel = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;
                                placeHolderMap.put("SurveyLink", url);
                                placeHolderMap.put("SkipSurvey", cancel);
                                placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(requesterName));
                                placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                                String surveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
                                try {
                                    isMailSent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, ticketID, false);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for Requester", e);
                                }
                            }
                            if (oboID != null && !"".equals(ServiceDeskUtil.getInstance().getUserEMailID(oboID)) && respId != null && respId > 0) {
                                Map<String, String> oboSurveyData = new HashMap<>();
                                oboSurveyData.put("responseID", respId.toString());
                                oboSurveyData.put("userID", oboID.toString());
                                oboSurveyData.put("sID", String.valueOf(surveyID));
                                oboSurveyData.put("portalID", MDHThreadLocal.getHelpdesk().toString());
                                String oboEncryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(oboSurveyData, -1, oboID);
                                String oboUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboEncryptedSurveyKey + "&locale=" + locale;
                                String oboCancelUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + oboEncryptedSurveyKey;
                                placeHolderMap.put("SurveyLink", oboUrl);
                                placeHolderMap.put("SkipSurvey", oboCancelUrl);
                                String oboName = ServiceDeskUtil.getInstance().getUserName(oboID);
                                String oboAddress = ServiceDeskUtil.getInstance().getUserEMailID(oboID);
                                placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(oboName));
                                String oboSurveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
                                try {
                                    isMailSent = sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, ticketID, false) && isMailSent;
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for OBO User", e);
                                }
                            }
                            // update reminderCount of survey_response_main
                            if (isMailSent) {
                               ReminderConfigurationUtil.getInstance().updateReminderCount(respId, "Survey_Response_Main", "RESPONSEID", "REMINDERCOUNT");
                            }
                        }
                    } else {
                        Map<String, String> lookupTable = new HashMap<>();
                        lookupTable.put("RequesterName", IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userId)));
                        String title = findAndReplace(subject, wildCardPattern, lookupTable);
                        title = title.replaceAll("\n", "");
                        title = title.replaceAll("\r", "");
                        String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
                        Map surveyData = new HashMap();
                        surveyData.put("responseID", respId.toString());
                        surveyData.put("userID", userId.toString());
                        surveyData.put("sID", String.valueOf(surveyID));
                        surveyData.put("portalID", surveyHelpdeskID);
                        String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userId);
                        String locale = "";
                        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                            locale = ResourcesUtil.getInstance().getUserLocale(userId);
                        }
                        String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                        String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;
                        lookupTable.put("SurveyLink", url);
                        lookupTable.put("SkipSurvey", cancel);
                        String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
                        try {
                            JSONObject surveyReminderObj = new JSONObject();
                            surveyReminderObj.put("to_address", toAddress);
                            surveyReminderObj.put("subject", title);
                            surveyReminderObj.put("description", surveyDescription);
                            surveyReminderObj.put("resp_id", respId);
                            if(JobScheduler.isJobSchedulerRunning()) {
                                logger.log(Level.INFO, "Sending survey reminder mail using job scheduler");
                                JSONObject jobInputJson = new JSONObject();
                                jobInputJson.put("ENTITY_NAME", "SURVEY_REMINDER");
                                jobInputJson.put("ENTITY_ID", respId);
                                jobInputJson.put("NOTIFY_TYPE", "MAIL");
                                jobInputJson.put("NOTIFY_FROM", "SURVEY_REMINDER");
                                jobInputJson.put("SURVEY_REMINDER_OBJ", surveyReminderObj);
                                JobInput jobInput = new JobInput(jobInputJson);
                                JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                            } else {
                                logger.log(Level.INFO, "Sending survey reminder mail using notification factory");
                                ReminderConfigurationUtil.getInstance().sendReminder(surveyReminderObj);
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey reminder exception ", e);
                        }
                    }
                }
            }
        }
    }

    public Row getSurveyResponseRowForRequest(Long woID) throws Exception {
        Row responseRow = null;
        DataObject surveyResponseDO = null;
        Criteria surveyCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), woID, 0);
        DataObject surveyMappingDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", surveyCriteria);
        if (surveyMappingDO != null && !surveyMappingDO.isEmpty()) {
            Long responseId = (Long) surveyMappingDO.getFirstValue("SurveyResponseRequestMapping", "RESPONSEID");
            if (responseId != null) {
                responseRow = getSurveyResponseRow(responseId);
            }
        }
        return responseRow;
    }


	public int getResendCount(Long responseId) throws Exception {
		int resendCount = 0;
		/*
		 * FETCHING THE RESEND COUNT FROM THE SURVEYRESPONSEREQUESTMAPPING TABLE
		 */
		SelectQuery mappingSelectQuery = new SelectQueryImpl(Table.getTable("SurveyResponseRequestMapping"));
		mappingSelectQuery.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
		mappingSelectQuery.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RETAKE_COUNT"));

		Criteria mappingCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), responseId, 0);
		mappingSelectQuery.setCriteria(mappingCriteria);

		DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSelectQuery);

		if (mappingDO != null && !mappingDO.isEmpty()) {
			resendCount = (Integer) mappingDO.getFirstValue("SurveyResponseRequestMapping", "RETAKE_COUNT");
		}

		return resendCount;
	}

	/**
	 * FOR THE GIVEN SURVEY ID AND RESPONSE ID, SENDS THE NOTIFICATION TO THE SPECIFIED RECIPIENT
	 * THE INTIATED SURVEY MAIL WILL BE SENT ONLY IF THE RESULT <= THE NOTIFICATION PERCENTAGE
	 * THE NOTIFICATION PERCENTAGE(NOTIFY IF % IS BELOW X) IS SAVED IN "SURVEY MAIN" TABLE
	 * THE OPTIONS ARE SAVED IN "SURVEY MAIN" TABLE'S "RESULT NOTIFY OPTION" COLUMN
	 * @param responseId
	 * @param surveyId
	 * @param requesterId
	 * @throws Exception
	 */
	public void sendSurveyResultNotification(Long responseId, Long surveyId, Long requesterId) throws Exception {
		JSONObject responseJSON = getInstance().getResponseDetails(responseId);
		int result = responseJSON.getInt("result");
		String responseUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/survey/ViewResponse.jsp?responseID=" + responseId + "&mode=preview&PORTALID=" + MDHThreadLocal.getHelpdesk();
		String ticketUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + responseJSON.getLong("ticket_id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
		
		DataObject surveyMainDO = getSurveyListDO();
		if (surveyMainDO == null) {
			return;
		}
		Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, 0);
		Row surveyRow = surveyMainDO.getRow("Survey_Main", crit);

		if (surveyRow == null) {
			return;
		}
		
		boolean isResultNotifyEnabled = surveyRow.getBoolean("IS_RESULT_NOTIFY_ENABLED");
		if (!isResultNotifyEnabled) {
			logger.log(Level.INFO,"'Send survey result notification to' option is disabled, hence not sending notification");
			return;
		}
		
		// SENDING NOTIFICATION ONLY IF RESULT <= NOTIFICATION PERCENTAGE => NOTIFY IF % IS BELOW X
		Integer notificationPercentage = surveyRow.getInt("NOTIFICATION_PERCENTAGE");
		if (result > notificationPercentage) {
			return;
		}
		String resultNotificationOption = surveyRow.getString("RESULT_NOTIFY_OPTION");
		if (resultNotificationOption == null || resultNotificationOption.trim().isEmpty()) {
			return;
		}
		HashSet<Long> technicianIds = new HashSet<>();
		JSONObject resultNotificationOptionJSON = new JSONObject(resultNotificationOption);
		if (resultNotificationOptionJSON.has("ticketowner") && resultNotificationOptionJSON.getBoolean("ticketowner") && !(responseJSON.isNull("tech_id")) && responseJSON.has("tech_id") ) {
			technicianIds.add(responseJSON.getLong("tech_id"));
		}
		
		if (resultNotificationOptionJSON.has("reportingto") && resultNotificationOptionJSON.getBoolean("reportingto") && !(responseJSON.isNull("tech_id")) && responseJSON.has("tech_id")) {
			technicianIds.add(UserAdminUtil.getInstance().getReportingTo(responseJSON.getLong("tech_id")));
		}
		
		if (resultNotificationOptionJSON.has("technician") && resultNotificationOptionJSON.getBoolean("technician")) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SurveyToTechMapping"));
			selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping", "TECH_ID"));
			
			Criteria surveyCrit = new Criteria(Column.getColumn("SurveyToTechMapping", "SURVEY_ID"), surveyId, 0);
			DataObject surveyTechMapDO = DataAccessUtil.getInstance().get("SurveyToTechMapping", surveyCrit);

			if (surveyTechMapDO != null && !surveyTechMapDO.isEmpty()) {
		         Row surveyTechMapRow = surveyTechMapDO.getRow("SurveyToTechMapping");
		         technicianIds.add(surveyTechMapRow.getLong("TECH_ID"));
		    }

		}
		
		if (technicianIds.isEmpty()) {
			return;
		}
		
		DataObject notificationContentDO = NotificationFactory.getInstance().getNotificationDetails("Survey_Result_Template");		
		if (notificationContentDO == null || notificationContentDO.isEmpty()) {
			return;
		}
		Row notificationRow = notificationContentDO.getFirstRow("NotificationContent");
		String subject = notificationRow.getString("SUBJECT");
		String description= notificationRow.getString("CONTENT");
		
		Map<String, String> placeHolderMap = new HashMap<>();
		placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(responseJSON.getString("ticket_title")));
		placeHolderMap.put("TicketID", String.valueOf(responseJSON.get("ticket_id")));
		if (!responseJSON.has("tech_name") || responseJSON.isNull("tech_name")) {
			placeHolderMap.put("Technician", "N/A");
		} else {
			placeHolderMap.put("Technician", IAMEncoder.encodeHTML(responseJSON.optString("tech_name")));
		}
		placeHolderMap.put("SurveyResultLink", responseUrl);
		placeHolderMap.put("TicketLink", ticketUrl);
		boolean isMailSent = false; 
		if (responseJSON.has("response_comment")) {
			placeHolderMap.put("Comments", IAMEncoder.encodeHTML(responseJSON.getString("response_comment")));
		} else {
		 	placeHolderMap.put("Comments", "");
		}
		for (Long techId : technicianIds) {
			String recipientName = ServiceDeskUtil.getInstance().getUserName(techId);
			if (recipientName != null) {
				placeHolderMap.put("RecipientName", IAMEncoder.encodeHTML(recipientName));
			}
			String surveyResultDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
			String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(techId);
			 
			if (emailAddress != null && !emailAddress.isEmpty()) {
				boolean canView = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId) && WorkOrderUtil.getInstance().checkUserAccessPersmission(responseJSON.getLong("ticket_id"), null, techId);
				if (canView) {
					try {
						isMailSent = sendWOSurveyNotificationUsingAPI(subject, surveyResultDescription, emailAddress, techId, responseUrl, "", responseJSON.getLong("ticket_id"),false);
						if (isMailSent) {
							logger.log(Level.INFO, "Survey Result Notification Mail sent successfully");
						} else {
							logger.log(Level.SEVERE, "Survey Result Notification Mail not sent");
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "SurveyUtil >> Survey Result Notification >> Exception occurred while sending the survey result notification for technician", ex);
						continue;
					}
				} else {
					logger.log(Level.SEVERE, "The tech with id : {0} does not have permission for the request {1}", new Long[] {techId, responseJSON.getLong("ticket_id")});
				}
			} else {
				logger.log(Level.SEVERE, "Email address not configured for the technician with id : {0}", techId);
			}
		}
	}
}
