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
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil  {
	private static Logger logger=Logger.getLogger(SurveyUtil.class.getName());
	private static SurveyUtil surveyUtil;
	private HdServiceDeskUtil sdUtil;
	private SDResourceBundle bnd;
	
	private int limitUserGroup;
	private static final int ENABLE_EMAIL_TRANSLATION=1;
	private static final int DISABLE_EMAIL_TRANSLATION=2;
	private Map<String, Criteria> criteriaMap = new HashMap<>();
	private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap<>();
	private Map<String, SurveyTypeInRequest> surveyTypeInReqMap=null;
	private Map<Long, SurveyStatusEnum> surveyStatusEnumMap=null;
	/**
	 * This map and wildCardPattern are static but built in the constructor, so they stay null
	 * until the first getInstance call.
	 */
	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap=null;
	private static Pattern wildCardPattern;
	
	
	
	/**
	 * Exceptions after sdUtil is set are logged and not rethrown, so getInstance still returns an
	 * instance.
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
			String[] wildCards = {"RequesterName", "TicketTitle", "TicketID", "TicketDesc", "TicketLink", "CreatedDate", "CompletedDate", "ClosureCode", "SurveyLink", "SkipSurvey", "FirstName", "LastName", "MiddleName", "SurveyExpiry", "Technician", "SurveyResultLink", "Comments", "RecipientName"};
			List<String> wildCardList = new ArrayList<>(Arrays.asList(wildCards));
			StringBuilder pattern = new StringBuilder();
			pattern.append("\\$(");
			// Alternation takes the first name that matches, so a name that is a prefix of a later
			// one would hide it. No current name is a prefix of another.
			for (String key: wildCardList) {
				pattern.append(key);
				pattern.append("|");
			}
			// Dropping the trailing "|" keeps an empty alternative out of the pattern; with it, a
			// bare "$" would match. The result is
			// "\$(RequesterName|TicketTitle|...|RecipientName)".
			pattern.setLength(pattern.length()-1);
			pattern.append(")");
			wildCardPattern = Pattern.compile(pattern.toString());
			
		}catch(Exception e){
			
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
	}
	
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized SurveyUtil getInstance() throws Exception {
		if(surveyUtil == null) {
			surveyUtil = new SurveyUtil();
		}
		return surveyUtil;
	}
	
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
		 * Keyed by constant name, not by the request string. A constant with no entry gets an
		 * empty list.
		 */
		private static Map<String, List<SurveyStatusEnum>> statusEnumListForReqType = new HashMap<>();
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
	 * Ids must equal the STATUSID values stored in Survey_Main. surveyStatusEnumMap is keyed on
	 * them.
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
	 * Ids must equal the TYPEID values stored in Survey_Main. PERIODIC is the only type that is
	 * not ticket-based.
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
	 * Lookup is by the exact request string, such as "incident_response". An unknown or null name
	 * throws.
	 */
	public SurveyTypeInRequest getSurveyTypeInRequestFor(String typeName) throws Exception {
		SurveyTypeInRequest nameInReqEnum = surveyTypeInReqMap.get(typeName);
		if(nameInReqEnum == null) {
			throw new Exception("Unsupported type passed into request");
		}
		
		return nameInReqEnum;
	}
	
	/**
	 * unanswered defaults to true, and operationSuccess stays false until successOperation is
	 * called.
	 */
	public class SurveyResponseRowData {
		private Row surveyMainRowObj = null;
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
	
	public void startSurvey(Long sID) throws Exception {
		// Changes are made on a clone, not on the object getSurveyListDO returns.
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		int loop_interval = (int) sRow.get("LOOPINTERVAL");
		String title = (String) sRow.get("SURVEYNAME");
		Long typeID = (Long) sRow.get("TYPEID");
		Long statusID = (Long) sRow.get("STATUSID");
			
		// An unknown or DELETED status makes start a no-op.
		SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
		if(statusEnum == null || statusEnum == SurveyStatusEnum.DELETED) {
			return;
		}
		
		// A non-negative interval marks the survey running. A negative interval triggers a
		// periodic survey once and stops it right away. A negative interval on a ticket-based
		// survey matches neither branch and changes nothing.
		if(loop_interval >= 0) {
			sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId()); 
			boolean ticketBasedSurvey = typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId())?false:true;
			if(ticketBasedSurvey) {
				sRow.set("STARTTIME", System.currentTimeMillis());
			}
			surveyDO.updateRow(sRow);
			ResourcesUtil.getInstance().update(surveyDO);
				
			this.addHistory(sID, bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" started by "+sdUtil.getUserName(), "", 2, 2);
			
			// The survey order holds ticket-based surveys only, each at most once. With order
			// [5,9], starting 9 leaves it unchanged and starting 12 gives [5,9,12].
			if(ticketBasedSurvey) {
				JSONArray orderArr = this.getSurveyOrder();
				boolean present = false;
				for(int i=0;i<orderArr.length();i++) {
					// optLong yields 0 for an entry that is not a number, so such entries never
					// equal a real id.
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
			sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
			surveyDO.updateRow(sRow);
			ResourcesUtil.getInstance().update(surveyDO);
			
			this.addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" triggered by "+sdUtil.getUserName(), "", 2, 2);
		}
	}
	
	public void stopSurvey(Long sID) throws Exception {
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		Long statusID = (Long) sRow.get("STATUSID");
		// A deleted survey stays deleted. Stopping it does nothing.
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
		// Periodic surveys never enter the order. An unknown type id also skips this cleanup.
		if(typeEnum != null && typeEnum != SurveyTypeEnum.PERIODIC) {
			JSONArray orderArr = this.getSurveyOrder();
			JSONArray newOrder = new JSONArray();
			
			// Every occurrence of sID is dropped. For example, [5,9,12] with sID 9 becomes [5,12].
			for(int i=0;i<orderArr.length();i++) {
				Long tempSurvey = orderArr.optLong(i);
				if(!tempSurvey.equals(sID)) {
					newOrder.put(tempSurvey);
				}
			}
			this.updateSurveyOrder(newOrder);
			// The field is replaced by whatever getSurveyVsCountMap returns, then written back
			// without this survey's counters.
			surveyVsCountMap = this.getSurveyVsCountMap();
			surveyVsCountMap.remove(sID);
			this.setSurveyVsCountMap(surveyVsCountMap); 
		}
	}
	
	public void deleteSurvey(Long sID) throws Exception {
		DataObject surveyDO = (DataObject) this.getSurveyListDO().clone();
		
		Criteria crit = new Criteria(new Column("Survey_Main","SURVEYID"), sID, 0);
		Row sRow = surveyDO.getRow("Survey_Main", crit);
		// An unknown survey id throws instead of returning.
		if(sRow != null) {
			
			int validResp = (int) sRow.get("VALID_RESPONSES");
			String title = (String) sRow.get("SURVEYNAME");
			Long statusID = (Long) sRow.get("STATUSID");
			Long typeID = (Long) sRow.get("TYPEID");
			
			// A survey with no valid responses is removed through the delete API. Otherwise it is
			// only marked DELETED, and the responded-survey filters still include DELETED surveys.
			if(validResp == 0) {
				APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("survey_main", sID, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
				JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE);
				// A failed or empty API delete is only logged. No exception is thrown, and no
				// history or system log entry is written.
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
				sRow.set("STATUSID", SurveyStatusEnum.DELETED.getStatusId());
				surveyDO.updateRow(sRow);
				ResourcesUtil.getInstance().update(surveyDO);
					
				this.addHistory(sID, bnd.getString("sdp.admin.survey.history.delete"), "survey_main", "edit");
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+title+" with ID "+sID+" marked as deleted by "+sdUtil.getUserName(), "", 2, 3);
			}
			
			// statusID was read before the update, so this tests the status the survey had before
			// deletion. Only running ticket-based surveys sit in the survey order.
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
}
