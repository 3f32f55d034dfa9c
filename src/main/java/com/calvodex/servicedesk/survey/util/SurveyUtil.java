package com.calvodex.servicedesk.survey.util;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashSet;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Comparator;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import java.text.SimpleDateFormat;
import java.util.TreeMap;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.ds.query.Range;
import java.util.Hashtable;
import java.util.Set;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.text.DateFormat;
import java.util.Date;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import java.util.regex.Matcher;
import com.adventnet.taskengine.Scheduler;
import java.util.Calendar;
import com.adventnet.persistence.DataAccess;
import java.util.concurrent.atomic.AtomicInteger;
import javax.transaction.TransactionManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import org.apache.commons.lang3.StringUtils;

public class SurveyUtil {

    private static Logger logger =
            Logger.getLogger(SurveyUtil.class.getName());

    /**
     * The single shared instance, set by getInstance under the class lock; it may be a subclass
     * instance that ServiceDeskUtil has registered under SURVEY_UTIL.
     */
    private static SurveyUtil surveyUtil;
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    /**
     * -1 means the user-group cap has not been read yet; getUserGroupLimit replaces it with the
     * LimitUserGroup value of the Survey global configuration on its first call and keeps that
     * value for the life of the instance.
     */
    private int limitUserGroup;
    /**
     * Days a sent survey link stays usable; -1 until getExpiryPeriod first reads the
     * ResponseExpiry setting, or falls back to 365 when that setting has no row.
     */
    private int responseExpiry;
    /**
     * Lowest SURVEYID in Survey_Main, loaded once by getDefaultSurveyID and used as the survey of
     * the responses that getResponseIDforOldSurvey creates.
     */
    private Long defaultSurveyID;
    /**
     * Names for the Survey_Mail STATUSID values: toggleEmailTranslationStatus switches a row
     * between 1 and 2, and getMatchingTranslation only picks language rows whose status is 1; both
     * methods write the numbers directly.
     */
    private static final int ENABLE_EMAIL_TRANSLATION = 1;
    private static final int DISABLE_EMAIL_TRANSLATION = 2;
    private Map<Long, Map<Long, Integer>> countMap = new HashMap<Long, Map<Long, Integer>>();
    /**
     * Criteria built once and reused by the ticket matching path, keyed by strings such as
     * isSurveyRunning, isIncidentSurvey, isServiceSurvey, isTicketClosed and surveyCrit_ followed
     * by a survey id; as a ConcurrentHashMap it can be read and filled by several threads at once.
     */
    private Map<String, Criteria> criteriaMap = new ConcurrentHashMap<String, Criteria>();
    /**
     * Per survey, the running count of closed matching tickets for the every-nth-ticket modes,
     * keyed by the counted user id and the survey STARTTIME joined with an underscore, for example
     * 42_1700 for requester 42 or 0_1700 when the mode counts all tickets. stopSurvey and
     * deleteSurvey drop a survey's entry, so the next ticket recounts from the database.
     */
    private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new ConcurrentHashMap<Long, Map<String, AtomicLong>>();
    /**
     * Filled in the constructor from the enum values: request type string to SurveyTypeInRequest,
     * status id to SurveyStatusEnum, type id to SurveyTypeEnum. An id outside the enums looks up
     * as null, which callers treat as an unknown value.
     */
    private Map<String, SurveyTypeInRequest> surveyTypeInReqMap = null;
    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    /**
     * Static although the constructor fills it, so it is shared by all instances and rebuilt
     * whenever one is created.
     */
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
    /**
     * Regex that finds placeholders in mail templates; it is static but only built by the
     * constructor, so findAndReplace needs an instance to exist first.
     */
    private static Pattern wildCardPattern;

    /**
     * Sets up the lookup maps and the placeholder pattern. An exception inside the try block is
     * printed and swallowed, which leaves the remaining maps and the pattern null instead of
     * failing construction.
     */
    protected SurveyUtil() throws Exception {
        sdUtil = HdServiceDeskUtil.getInstance();
        try {
            this.bnd = new SDResourceBundle(Locale.getDefault());
            // Both -1 values mark the cached settings as not yet loaded.
            limitUserGroup = -1;
            responseExpiry = -1;
            surveyStatusEnumMap = new HashMap<Long, SurveyStatusEnum>();
            for (SurveyStatusEnum statusEnum : SurveyStatusEnum.values()) {
                surveyStatusEnumMap.put(statusEnum.getStatusId(), statusEnum);
            }
            surveyTypeEnumMap = new HashMap<Long, SurveyTypeEnum>();
            for (SurveyTypeEnum typeEnum : SurveyTypeEnum.values()) {
                surveyTypeEnumMap.put(typeEnum.getTypeId(), typeEnum);
            }
            surveyTypeInReqMap = new HashMap<String, SurveyTypeInRequest>();
            for (SurveyTypeInRequest typeInReq : SurveyTypeInRequest.values()) {
                surveyTypeInReqMap.put(typeInReq.getTypeNameInRequest(), typeInReq);
            }
            // findAndReplace can only substitute names listed here, so a new $Name placeholder
            // used in a template has to be added to this array as well.
            String[] wildCards = {"RequesterName", 
                "TicketTitle", "TicketID", "TicketDesc", "TicketLink", "CreatedDate", 
                "CompletedDate", "ClosureCode", "SurveyLink"};
            List<String> wildCardList = new ArrayList<String>(Arrays.asList(wildCards));
            
            // Builds a pattern like \$(RequesterName|TicketTitle|...) for placeholder substitution
            StringBuilder pattern = new StringBuilder();
            pattern.append("\\$(");
            for (String key : wildCardList) {
                pattern.append(key).append("|");
            }
            // Drops the trailing bar left by the loop, for example \$(A|B| becomes \$(A|B before
            // the closing parenthesis is appended.
            pattern.setLength(pattern.length() - 1);
            pattern.append(")");
            wildCardPattern = Pattern.compile(pattern.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the singleton under the class lock. It first asks ServiceDeskUtil for a class
     * registered under SURVEY_UTIL, which may be a subclass, and only builds a plain SurveyUtil
     * when that lookup yields null. Later calls return the stored instance without any lookup.
     */
    public static synchronized SurveyUtil getInstance() throws Exception {
        if (surveyUtil == null) {
            ServiceDeskUtil.getInstance();
            surveyUtil = (SurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
            if (surveyUtil == null) {
                surveyUtil = new SurveyUtil();
            }
        }
        return surveyUtil;
    }
    
    /**
     * Translates the survey-list filter string sent by the client into allowed status and type
     * lists for filteredSurveyList. For example incident_response maps to RESPONDED_INCIDENTS,
     * which allows RUNNING, STOPPED and DELETED surveys of type INCIDENT. A constant with no entry
     * in one of the two maps applies no filter on that field, so ALL_SURVEYS lists every status
     * and DELETED lists every type.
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
         * Keyed by the constant's name(); filled once in the static block below when the enum
         * class loads, and only read afterwards.
         */
        private static Map<String, List<SurveyStatusEnum>> statusEnumListForReqType = 
        new HashMap<String, List<SurveyStatusEnum>>();
        private static Map<String, List<SurveyTypeEnum>> typeEnumListForReqType = 
        new HashMap<String, List<SurveyTypeEnum>>();
        
        static {
            statusEnumListForReqType.put(ACTIVE.name(), Arrays.asList(SurveyStatusEnum.RUNNING)); 
            statusEnumListForReqType.put(ALL_RESPONDED_SURVEYS.name(), 
                    Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_INCIDENTS.name(), 
                    Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_SERVICES.name(), 
                    Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_INCIDENTS_N_SERVICES.name(), 
                    Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(DELETED.name(), Arrays.asList(SurveyStatusEnum.DELETED));
            
            typeEnumListForReqType.put(ALL_SURVEYS.name(), 
                    Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
            typeEnumListForReqType.put(ACTIVE.name(), 
                    Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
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
         * An empty list, returned for constants without an entry, tells filteredSurveyList to add
         * no STATUSID criterion.
         */
        public List<SurveyStatusEnum> getAllowedSurveyStatusEnums() {
            List<SurveyStatusEnum> statusEnumList = statusEnumListForReqType.get(this.name());
            return (statusEnumList != null) ? statusEnumList : Collections.EMPTY_LIST;
        }
        
        /**
         * Same rule for the TYPEID criterion; GENERAL and RESPONDED_GENERAL allow only PERIODIC
         * surveys.
         */
        public List<SurveyTypeEnum> getAllowedSurveyTypeEnums() {
            List<SurveyTypeEnum> typeEnumList = typeEnumListForReqType.get(this.name());
            return (typeEnumList != null) ? typeEnumList : Collections.EMPTY_LIST;
        }
        
        public String getTypeNameInRequest() {
            return typeNameInRequest;
        }
    }
    
    /**
     * Mirrors the STATUSID values stored in Survey_Main; SAVED appears in none of the request
     * filters above.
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
     * Mirrors the TYPEID values of Survey_Main, Survey_Mail and Survey_Response_Main. PERIODIC
     * surveys go to members of user groups instead of ticket requesters, and INCIDENTNSERVICE
     * surveys match both catalog and non-catalog tickets.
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
     * Cached values of the ExcludeTechnician and AllowException settings; null until
     * excludeTechnician or allowException first reads them, and overwritten by updateGlobalRules.
     */
    private Boolean isExcludeTechnician = null;
    private Boolean exceptionAllowed = null;
    
    
    /**
     * Looks the string up in the map built by the constructor, for example service gives SERVICES;
     * a string without a constant, including null, raises an exception.
     */
    public SurveyTypeInRequest getSurveyTypeInRequestFor(String typeName) throws Exception {
        SurveyTypeInRequest nameInReqEnum = surveyTypeInReqMap.get(typeName);
        if (nameInReqEnum == null) {
            throw new Exception("Unsupported type passed into request");
        } else {
            return nameInReqEnum;
        }
    }
    
    /**
     * Result of checking or filling one Survey_Response_Main row. unanswered starts true and
     * preLoadCheck passes false when the row already has a RESPONSETIME; operationSuccess stays
     * false until fillUserResponse reports the save. Being an inner class, each instance holds a
     * reference to the SurveyUtil that created it.
     */
    public class SurveyResponseRowData {
        private Row surveyMainRowObj = null;
        private boolean unanswered = true;
        private boolean operationSuccess = false;
        
        public SurveyResponseRowData(Row surveyMainRow) {
            surveyMainRowObj = surveyMainRow;
        }
        public SurveyResponseRowData(Row surveyMainRow, boolean unansweredSurvey) {
            this(surveyMainRow);
            unanswered = unansweredSurvey;
        }
        
        public boolean isUnAnsweredSurvey() {
            return unanswered;
        }
        
        public Long getSurveyTypeId() {
            return (Long)surveyMainRowObj.get("TYPEID");
        }
        
        public Long getSurveyId() {
            return (Long)surveyMainRowObj.get("SURVEYID");
        }
        /**
         * Package-private, so only code in this package, such as fillUserResponse, sets the
         * outcome.
         */
        void successOperation(boolean success) {
            operationSuccess = success;
        }
        
        public boolean isOperationSuccessful() {
            return operationSuccess;
        }
    }

    /**
     * Starts or triggers a survey found in a copy of the cached Survey_Main data. Unknown and
     * deleted statuses are ignored. A LOOPINTERVAL of 0 or more marks the survey RUNNING; a
     * periodic survey with a negative interval is a one-off run that sends at once and then goes
     * straight to STOPPED. A non-periodic survey with a negative interval matches neither branch
     * and is left unchanged.
     */
    public void startSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        // LOOPINTERVAL is the every-nth-ticket frequency for ticket surveys and the number of days
        // between sends for periodic ones, as filterAndSendDueSurvey multiplies it by a day in
        // seconds.
        int loop_interval = (Integer) sRow.get("LOOPINTERVAL");
        String title = (String) sRow.get("SURVEYNAME");
        Long typeID = (Long) sRow.get("TYPEID");
        Long statusID = (Long) sRow.get("STATUSID");
        SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
        if (statusEnum == null || statusEnum == SurveyStatusEnum.DELETED) {
            return;
        }
        if (loop_interval >= 0) {
            sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId());
            // Restarting a ticket survey resets STARTTIME, which changes the key of its
            // surveyVsCountMap counts and the COMPLETEDTIME lower bound in getCountCritForSurvey,
            // so counting starts over from this moment.
            boolean ticketBasedSurvey = (!typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()));
            if (ticketBasedSurvey) {
                sRow.set("STARTTIME", System.currentTimeMillis());
            }
            // The row is changed on the cloned data object and written back through ResourcesUtil;
            // the cached original is not edited here.
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID, bnd.getString("sdp.admin.survey.history.start"));
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " started by " + sdUtil.getUserName(), "", 2, 2);
            if (ticketBasedSurvey) {
                // A started ticket survey joins the end of the stored order, so it is tried after
                // every survey already there. For example, order [12, 7] and starting 9 gives [12,
                // 7, 9]; starting 7 again leaves the order unchanged.
                JSONArray orderArr = getSurveyOrder();
                boolean present = false;
                for (int i = 0; i < orderArr.length(); i++) {
                    Long tempSurvey = orderArr.optLong(i);
                    if (tempSurvey.equals(sID)) {
                        present = true;
                    }
                }

                if (!present) {
                    orderArr.put(sID);
                    updateSurveyOrder(orderArr);
                }
            }
        } else if (loop_interval < 0 && typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId())) {

            addHistory(sID, bnd.getString("sdp.admin.survey.history.start"));
            // Without an outgoing mail server nothing is sent, but the status below is still set
            // to STOPPED, so the one-off run counts as done.
            if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                sendPeriodicSurvey(sRow);
            } else {
                logger.log(Level.INFO, "Outgoing mail server is not configured");
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured", "", 1, 4);
            }
            sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"));
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " triggered by " + sdUtil.getUserName(), "", 2, 2);
        }
    }

    /**
     * Marks the survey STOPPED unless it is already deleted, and records history and a system log
     * entry. For a known ticket type it also removes the id from the stored order and drops its
     * cached counts; for example order [12, 7, 9] and stopping 7 gives [12, 9]. Periodic surveys
     * are not in the order list, so they skip that step.
     */
    public void stopSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        Long statusID = (Long) sRow.get("STATUSID");
        if (statusID.equals(SurveyStatusEnum.DELETED.getStatusId())) {
            return; //for all cases if the status id is deleted nothing has to be done.
        }
        sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
        String title = (String) sRow.get("SURVEYNAME");
        Long typeID = (Long) sRow.get("TYPEID");
        surveyDO.updateRow(sRow);
        ResourcesUtil.getInstance().update(surveyDO);
        addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"));
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " stopped by " + sdUtil.getUserName(), "", 2, 2);
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
        if (typeEnum != null && typeEnum != SurveyTypeEnum.PERIODIC) {
            JSONArray orderArr = getSurveyOrder();
            JSONArray newOrder = new JSONArray();
            for (int i = 0; i < orderArr.length(); i++) {
                Long tempSurvey = orderArr.optLong(i);
                if (!tempSurvey.equals(sID)) {
                    newOrder.put(tempSurvey);
                }
            }
            updateSurveyOrder(newOrder);
            // Removing the counts makes a later restart query the database again instead of
            // continuing an old tally.
            surveyVsCountMap.remove(sID);
        }
    }

    /**
     * Removes a survey that never got a valid response, otherwise flags it DELETED so its stored
     * responses still point to an existing row. An unknown id raises an exception before anything
     * is written.
     */
    public void deleteSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        if (sRow == null) {
            throw new Exception("Given SurveyId : " + sID + " is invalid one.");
        }
        int validResp = (Integer) sRow.get("VALID_RESPONSES");
        String title = (String) sRow.get("SURVEYNAME");
        Long statusID = (Long) sRow.get("STATUSID");
        Long typeID = (Long) sRow.get("TYPEID");
        // fillUserResponse switches VALID_RESPONSES from 0 to 1 on the first response that is not
        // fully skipped, so 0 here means no answers would lose their survey.
        if (validResp == 0) {
            surveyDO.deleteRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " deleted by " + sdUtil.getUserName(), "", 2, 3);
        } else {
            sRow.set("STATUSID", SurveyStatusEnum.DELETED.getStatusId());
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID, bnd.getString("sdp.admin.survey.history.markdelete"));
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " marked as deleted by " + sdUtil.getUserName(), "", 2, 3);
        }
        // statusID was read before the row changed, so the order list is only cleaned when the
        // survey was running at the time of deletion; running ticket surveys are the ones
        // startSurvey adds to that list and stopSurvey removes.
        if (!typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()) && surveyStatusEnumMap.get(statusID) == SurveyStatusEnum.RUNNING) {
            JSONArray orderArr = getSurveyOrder();
            JSONArray newOrder = new JSONArray();
            for (int i = 0; i < orderArr.length(); i++) {
                Long tempSurvey = orderArr.optLong(i);
                if (!tempSurvey.equals(sID)) {
                    newOrder.put(tempSurvey);
                }
            }
            updateSurveyOrder(newOrder);
            surveyVsCountMap.remove(sID);
        }

    }


    /**
     * match is a locale string such as getLocale returns, or default; forAdmin equal to 1 adds the
     * configuration fields an administrator edits.
     */
    public JSONObject getSurveyDetails(Long sID, String match, int forAdmin) throws Exception {
        logger.log(Level.FINE, "Getting survey details for surveyid " + sID);
        DataObject surveyDO = getSurveyDO(sID, match);
        JSONObject surveyObj = getSurveyJSONFromDO(sID, surveyDO, match, forAdmin);
        return surveyObj;
    }

    /**
     * Turns a data object from getSurveyDO into JSON and returns an empty object when the survey
     * row is absent. Question text and options come from getQuestions with trail on. The admin
     * part adds criteria in one of two shapes: a list of user_group ids for PERIODIC surveys, or
     * the flat condition list of createTicketCriteria for ticket surveys.
     */
    public JSONObject getSurveyJSONFromDO(Long sID, DataObject surveyDO, String match, int forAdmin) throws Exception {
        JSONObject surveyObj = new JSONObject();
        if (!surveyDO.containsTable("Survey_Main")) {
            return surveyObj;
        }
        Row sRow = surveyDO.getRow("Survey_Main");
        Row detailsRow = surveyDO.getRow("Survey_Details");
        surveyObj.put("id", sRow.get("SURVEYID"));
        surveyObj.put("name", sRow.get("SURVEYNAME"));
        surveyObj.put("questions", getQuestions(surveyDO, match, 1));
        surveyObj.put("group_id", sRow.get("TYPEID"));
        Row commentRow = surveyDO.getRow("SurveyCommentQuestion");
        // The comment question is optional; its table is left-joined, so a survey without one has
        // no comment_question key.
        if (commentRow != null) {
            surveyObj.put("comment_question", commentRow.get("COMMENTQUESTEXT"));
        }
        if (forAdmin == 1) {
            surveyObj.put("description", detailsRow.get("DESCRIPTION"));
            Long groupid = (Long) sRow.get("TYPEID");
            Long queryID = (Long) sRow.get("QUERYID");
            if (queryID != null) {
                if (groupid.equals(SurveyTypeEnum.PERIODIC.getTypeId())) {
                    surveyObj.put("criteria", getPeriodicCriteria(queryID));
                    surveyObj.put("pct_user", sRow.get("PCTUSER"));
                } else {
                    // createTicketCriteria returns null for a query without criteria, and
                    // org.json's put removes the key for a null value, so criteria is then missing
                    // from the output.
                    surveyObj.put("criteria", createTicketCriteria(queryID));
                }
            }
            surveyObj.put("owner_id", sRow.get("OWNERID"));
            surveyObj.put("start_time", sRow.get("STARTTIME"));
            surveyObj.put("end_time", sRow.get("ENDTIME"));
            surveyObj.put("last_survey_time", sRow.get("LASTSURVEYTIME"));
            surveyObj.put("loop_interval", sRow.get("LOOPINTERVAL"));
            surveyObj.put("status_id", sRow.get("STATUSID"));
            surveyObj.put("survey_mode", sRow.get("SURVEYMODE"));
        }
        return surveyObj;
    }


    /**
     * Renders a criteria tree as readable text depth first: a leaf goes through criteriaToString,
     * and an inner node becomes the left text, the node's operator in lower case, then the right
     * text. For example a node joining a priority leaf and a category leaf with AND yields the
     * priority text, then and, then the category text. The operator is trimmed, so one stored with
     * spaces around it still prints as one word.
     */
    public StringBuilder decomposeCriteria(Criteria queryCriteria) throws Exception {
        logger.log(Level.FINE, "Inside decomposeCriteria");
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        StringBuilder critStr = new StringBuilder();
        String comp = "";
        if (queryCriteria.getOperator() != null) {
            logger.log(Level.INFO, "setting comp when not null");
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if (comp == null) {
            logger.log(Level.INFO, "setting comp and when null");
            comp = "and";//Default is and
        }
        if (left_criteria == null && right_criteria == null) //if those are null that means, we are at leaf node so compute the criteria
        {
            critStr = criteriaToString(queryCriteria);
        }
        // For an inner node critStr is still empty here, so prepending the left text makes it the
        // start of the result.
        if (left_criteria != null) {
            critStr = (this.decomposeCriteria(left_criteria)).append(critStr);
        }
        if (right_criteria != null) {
            critStr.append(" ").append(comp).append(" ").append(this.decomposeCriteria(right_criteria));
        }
        logger.log(Level.INFO, "returning critStr" + critStr);
        return critStr;
    }

    /**
     * Renders one leaf as label, comparator word and value titles. Values are read as a Long
     * array, except a Boolean array, as stored for the VIP flag, which is treated as the single
     * value 1 to match getCriteriaValues. Requesters are looked up in AaaUser by id; every other
     * column maps to the criterion number getCriteriaValues uses, and each id is replaced by the
     * TITLE of the option with that VALUE.
     */
    private StringBuilder criteriaToString(Criteria crit) throws Exception {
        String columnName = crit.getColumn().getColumnName();
        StringBuilder critString = new StringBuilder();
        String colName2 = "";
        Long[] value = null;

        // A boolean criteria value is treated as the single value 1
        if(Boolean.class.isAssignableFrom(crit.getValue().getClass().getComponentType())){
            Long[] newLong = new Long[1];
            newLong[0] = 1L;
            value = newLong;
        }else {
            value = (Long[])crit.getValue();
        }

        int comp = crit.getComparator();
        int critNum = 0;
        if(columnName.equals("REQUESTERID"))
        {
            critNum = 1;
            colName2 = bnd.getString("sdp.admin.survey.criteria.requester");
            critString.append(colName2);

            // 8 and 9 are the comparators that getCriteriaJsonObject treats as include and
            // exclude; any other comparator puts no word between label and values.
            if(comp == 8){
                critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
            }else if(comp==9){
                critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
            }

            SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
            query.addSelectColumn(new Column("AaaUser","*"));
            Criteria c = new Criteria(new Column("AaaUser", "USER_ID"),value,QueryConstants.IN);
            query.setCriteria(c);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator<Row> iterator = dataObject.getRows("AaaUser");
            while (iterator.hasNext()){
                Row r = iterator.next();
                String name = (String) r.get("FIRST_NAME");
                critString.append(name+", ");
            }
            // Removes the final comma and space left after the last first name, so Ann, Bob,
            // becomes Ann, Bob.
            return (new StringBuilder(critString.substring(0, critString.length() - 2)));
        }
        else if(columnName.equals("DEPTID"))
        {
            critNum = 2;
            colName2 = bnd.getString("sdp.admin.survey.criteria.department");
        }
        else if(columnName.equals("PRIORITYID"))
        {
            critNum = 3;
            colName2 = bnd.getString("sdp.admin.survey.criteria.priority");
        }
        else if(columnName.equals("CATEGORYID"))
        {
            critNum = 4;
            colName2 = bnd.getString("sdp.admin.survey.criteria.category");
        }
        else if(columnName.equals("LEVELID"))
        {
            critNum = 5;
            colName2 = bnd.getString("sdp.admin.survey.criteria.level");
        }
        else if(columnName.equals("SITEID"))
        {
            critNum = 6;
            colName2 = bnd.getString("sdp.admin.survey.criteria.site");
        }
        else if(columnName.equals("URGENCYID"))
        {
            critNum = 7;
            colName2 = bnd.getString("sdp.admin.survey.criteria.urgency");
        }
        else if(columnName.equals("IMPACTID"))
        {
            critNum = 8;
            colName2 = bnd.getString("sdp.admin.survey.criteria.impact");
        }
        else if(columnName.equals("REQUESTTYPEID"))
        {
            critNum = 9;
            colName2 = bnd.getString("sdp.admin.survey.criteria.reqtype");
        }
        else if(columnName.equals("ISVIPUSER"))
        {
            critNum = 10;
            colName2 = bnd.getString("sdp.admin.survey.criteria.vipuser");
        }
        else if(columnName.equals("QUEUEID"))
        {
            critNum = 11;
            colName2 = bnd.getString("sdp.admin.survey.criteria.queue");
        }
        else if(columnName.equals("SUBCATEGORYID"))
        {
            critNum = 12;
            colName2 = bnd.getString("sdp.admin.survey.criteria.subcategory");
        }
        else if(columnName.equals("ITEMID"))
        {
            critNum = 13;
            colName2 = bnd.getString("sdp.admin.survey.criteria.item");
        }
        else if(columnName.equals("SERVICEID"))
        {
            critNum = 14;
            colName2 = bnd.getString("sdp.admin.survey.criteria.service");
        }
        else if(columnName.equals("TEMPLATEID"))
        {
            critNum = 15;
            colName2 = bnd.getString("sdp.admin.survey.criteria.template");
        }
        else if(columnName.equals("MODEID"))
        {
            critNum = 16;
            colName2 = bnd.getString("sdp.requests.common.mode");
        }
        critString.append(colName2);

        if(comp == 8){
            critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
        }else if(comp==9){
            critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
        }

        // surveyGroupID 0 applies no incident or service filter to request templates, so every
        // template title can be resolved. An unknown column leaves critNum at 0, which returns an
        // empty list and therefore no titles.
        JSONArray critArr = this.getCriteriaValues(critNum,0);

        // For each stored id, the first option with the same VALUE supplies its title, and titles
        // after the first are separated by a comma. For example ids [2, 5] with options 2 High and
        // 5 Low give High, Low after the label.
        for(int i=0; i< value.length;i++){
            for(int j =0 ;j < critArr.length();j++){

                Long val =  critArr.optJSONObject(j).optLong("VALUE");
                if(val.equals(value[i])){
                    logger.log(Level.FINE,"Value matched i is {0}",i);
                    if(i==0){
                        critString.append(critArr.optJSONObject(j).optString("TITLE"));
                    }else{
                        critString.append(", ").append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    break;
                }
            }
        }
        return critString;
    }

    /**
     * Finds a survey's translation into one language in the cached Survey_Translation data and
     * returns its TRANSLATIONID, or null when the survey has no translation in that language.
     */
    private Long checkTranslationExist(Long surveyID,Long langID) throws Exception
    {
        logger.log(Level.FINE,"inside checkTranslationExist ");
        DataObject transDO = getTransDOFromCache();

        Criteria crit = new Criteria(new Column("Survey_Translation","SURVEYID"),surveyID,QueryConstants.EQUAL);

        crit = crit.and(new Criteria(new Column("Survey_Translation","LANGUAGEID"),langID,QueryConstants.EQUAL));

        Row tRow = transDO.getRow("Survey_Translation", crit);
        if(tRow != null){
            return (Long)tRow.get("TRANSLATIONID");
        }else {
            return null;
        }
    }

    /**
     * Runs getSurveyDOSQL, so the result holds the survey row, details, comment question,
     * questions and options, plus translated rows when a matching translation exists.
     */
    public DataObject getSurveyDO(Long sID,String match) throws Exception
    {
        SelectQuery query = getSurveyDOSQL(sID, match);
        DataObject surveyDO =  DataAccessUtil.getInstance().get(query);
        logger.log(Level.FINE,"datoobjct------ " +surveyDO);
        return surveyDO;
    }

    /**
     * Builds the query behind getSurveyDO. All joins are LEFT, so a survey with no questions or
     * options still returns its Survey_Main row, and questions are sorted by QUESTION_ORDER.
     * Translated tables are added only when match is not default, a translation for the resolved
     * language exists and localization is on; their joins carry the TRANSLATIONID in the join
     * condition, so rows of other translations of the same questions are not pulled in.
     */
    public SelectQuery getSurveyDOSQL(Long sID, String match) throws Exception {
        // getLangIdFromLocale matches LOCALE with CONTAINS, so this is the id of a row whose
        // locale contains match; default goes through the same lookup and is then excluded by the
        // test below.
        Long matchLangID = getLangIdFromLocale(match);

        Criteria c1 = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);

        SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
        query.addSelectColumn(new Column("Survey_Main", "*"));
        query.addSelectColumn(new Column("Survey_Details", "*"));
        query.addSelectColumn(new Column("SurveyCommentQuestion", "*"));
        query.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));

        SortColumn sortByQuestionOrder = new SortColumn(new Column("Survey_Question","QUESTION_ORDER"),true);
        query.addSortColumn(sortByQuestionOrder);
        Join join1 = new Join("Survey_Main", "SurveyToQuestionMapping",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join1);
        Join join11 = new Join("Survey_Main", "Survey_Details",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join11);
        Join join0 = new Join("Survey_Main", "SurveyCommentQuestion",new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, Join.LEFT_JOIN);
        query.addJoin(join0);
        Join join2 = new Join("SurveyToQuestionMapping" , "Survey_Question" ,new String[]{"QUESID"}, new String[]{"QUESID"}, Join.LEFT_JOIN);
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option", new String[]{"QUESID"}, new String[]{"QUESID"}, Join.LEFT_JOIN);
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question", "Survey_Rating_Option", new String[]{"QUESID"}, new String[]{"QUESID"},Join.LEFT_JOIN );
        query.addJoin(join4);
        Long translationID = checkTranslationExist(sID, matchLangID);
        if((!match.equals("default")) && translationID != null && ResourcesUtil.getInstance().isLocalizationSupported())
        {
            query.addSelectColumn(new Column("Survey_Translation","*"));
            query.addSelectColumn(new Column("Survey_Question_i18n_Main", "*"));
            query.addSelectColumn(new Column("Survey_Radio_i18n_Option", "*"));
            query.addSelectColumn(new Column("Survey_Rating_i18n_Option", "*"));

            Join join8 = new Join("Survey_Main", "Survey_Translation", new String[]{"SURVEYID"},new String[]{"SURVEYID"}, Join.LEFT_JOIN);
            query.addJoin(join8);
            // The survey filter also requires the translation's language, which keeps only the one
            // Survey_Translation row checked above.
            c1 = c1.and(new Criteria(new Column("Survey_Translation","LANGUAGEID"),matchLangID,QueryConstants.EQUAL));
            Criteria joinCriteria1 = new Criteria(Column.getColumn("Survey_Question", "QUESID"), Column.getColumn("Survey_Question_i18n_Main", "QUESID"), QueryConstants.EQUAL);
            joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("Survey_Question_i18n_Main", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join5 = new Join("Survey_Question", "Survey_Question_i18n_Main", joinCriteria1, Join.LEFT_JOIN);
            query.addJoin(join5);

            Criteria joinCriteria2 = new Criteria(Column.getColumn("Survey_Radio_Option", "OPTIONID"), Column.getColumn("Survey_Radio_i18n_Option", "OPTIONID"), QueryConstants.EQUAL);
            joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("Survey_Radio_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join6 = new Join("Survey_Radio_Option", "Survey_Radio_i18n_Option", joinCriteria2, Join.LEFT_JOIN);
            query.addJoin(join6);

            Criteria joinCriteria3 = new Criteria(Column.getColumn("Survey_Rating_Option", "RATINGID"), Column.getColumn("Survey_Rating_i18n_Option", "RATINGID"), QueryConstants.EQUAL);
            joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("Survey_Rating_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
            Join join7 = new Join("Survey_Rating_Option", "Survey_Rating_i18n_Option", joinCriteria3, Join.LEFT_JOIN);
            query.addJoin(join7);
        }
        query.setCriteria(c1);
        return query;
    }

    /**
     * Builds the question list of a survey data object in the order its rows come back. Localized
     * text is used when a translated question table is present and has a row for the question;
     * otherwise the default text is kept, so a partly translated survey mixes both. Radio and
     * binaryValue questions get a sorted option array, Rating and starRating a single rating
     * object, and every question gets its display properties.
     */
    public JSONArray getQuestions(DataObject surveyDO, String match,int showTouser) throws Exception
    {
        JSONArray quesArr = new JSONArray();
        Iterator itr = surveyDO.getRows("Survey_Question");
        while(itr.hasNext())
        {
            JSONObject quesObj = new JSONObject();
            Row quesRow = (Row) itr.next();
            Long quesId = (Long) quesRow.get("QUESID");
            String type = (String)quesRow.get("QUESTYPE");
            quesObj.put("id",quesId);
            if((!match.equals("default")) && surveyDO.containsTable("Survey_Question_i18n_Main"))
            {
                logger.log(Level.FINE,"getting localized questions");
                getLangIdFromLocale(match);
                Row i18nRow = surveyDO.getRow("Survey_Question_i18n_Main", new Criteria(new Column("Survey_Question_i18n_Main","QUESID"),quesId,QueryConstants.EQUAL));
                quesObj.put("question_text", (String) (i18nRow != null ? i18nRow.get("QUESTEXT") : quesRow.get("QUESTEXT")));
            }
            else
            {
                logger.log(Level.FINE,"getting default questions");
                quesObj.put("question_text", (String) quesRow.get("QUESTEXT"));
            }
            quesObj.put("type", type);
            quesObj.put("is_mandatory",quesRow.get("ISMANDATORY"));

            if(type.equals("Radio") || type.equals("binaryValue"))
            {
                JSONArray optArr = getRadioOptions(quesId ,surveyDO, match);
                // binaryValue options arrive sorted by ascending multiplier and are swapped so the
                // higher one comes first, lining up with option_1, the thumbs-up class, in
                // getStaticProps. For example multipliers 0 and 1 become the option with 1, then
                // the option with 0. Such a question needs at least two options, or getJSONObject
                // throws.
                if(type.equals("binaryValue")){
                    JSONObject noOption = optArr.getJSONObject(0);
                    JSONObject yesOption = optArr.getJSONObject(1);
                    optArr = new JSONArray();
                    optArr.put(yesOption);
                    optArr.put(noOption);
                }
                quesObj.put("options",optArr);
            }
            else if(type.equals("Rating") || type.equals("starRating"))
            {
                quesObj.put("options",getRatingOptions(quesId,surveyDO,match));
            }
            quesObj.put("properties",getStaticProps(type, showTouser));
            quesArr.put(quesObj);

        }
        return quesArr;
    }

    /**
     * Display hints for the client: trail is true when showToUser is positive. Rating gets step 1,
     * starRating adds star glyph classes, binaryValue adds thumbs classes for its two options, and
     * Radio and other types get only trail.
     */
    public JSONObject getStaticProps(String type,int showToUser) throws Exception
    {
        JSONObject props = new JSONObject();
        if(showToUser>0){
            props.put("trail",true);
        }else{
            props.put("trail",false);
        }
        if(type.equals("Rating"))
        {
            props.put("step",1);
        }
        else if(type.equals("starRating"))
        {
            props.put("step",1);
            JSONObject className = new JSONObject();
            className.put("selected", "sdp-glyph sdp-glyph-star-fill");
            className.put("unselected", "sdp-glyph sdp-glyph-star");
            props.put("className",className);
        }
        else if(type.equals("binaryValue")){
            JSONObject className = new JSONObject();
            className.put("selected", "selected");
            className.put("unselected", "");
            className.put("option_1", "sdp-glyph sdp-glyph-thumbs-up");
            className.put("option_2", "sdp-glyph sdp-glyph-thumbs-down");
            props.put("className",className);
        }
        return props;
    }

    /**
     * Collects the options of one question from the data object, with localized text when a
     * translated row exists, and sorts them by ascending multiplier, so stored multipliers 3, 1, 2
     * come out as 1, 2, 3.
     */
    private JSONArray getRadioOptions(Long quesID,DataObject surveyDO, String match) throws Exception
    {
        ArrayList<JSONObject> optList = new ArrayList<>();
        Iterator itr = surveyDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, QueryConstants.EQUAL));
        while(itr.hasNext())
        {
            JSONObject optObj = new JSONObject();
            Row optRow = (Row)itr.next();
            Long optID = (Long) optRow.get("OPTIONID");
            optObj.put("id",optID);
            if((!match.equals("default")) && surveyDO.containsTable("Survey_Radio_i18n_Option"))
            {
                getLangIdFromLocale(match);
                Row i18nRow = surveyDO.getRow("Survey_Radio_i18n_Option", new Criteria(new Column("Survey_Radio_i18n_Option", "OPTIONID"), optID, QueryConstants.EQUAL));
                optObj.put("text", i18nRow != null ? i18nRow.get("OPTIONTEXT") : optRow.get("OPTIONTEXT"));
            }
            else
            {
                optObj.put("text", optRow.get("OPTIONTEXT"));
            }
            optObj.put("multiplier", optRow.get("MULTIPLIER"));
            optList.add(optObj);
        }
        Collections.sort(optList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                o1.optLong("multiplier");
                o2.optLong("multiplier");
                return (int) (o1.optLong("multiplier") - o2.optLong("multiplier"));
            }
        });
        JSONArray optArr = new JSONArray(optList);
        return optArr;
    }

    /**
     * Reads the single rating row of a question: id, lowest and highest value and the three
     * labels. When a translated table is loaded, labels come only from its row for this rating,
     * and with no such row the three label keys are absent.
     */
    private JSONObject getRatingOptions(Long quesID,DataObject surveyDO, String match) throws Exception
    {
        JSONObject optObj = new JSONObject();
        Row optRow = surveyDO.getRow("Survey_Rating_Option", new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, QueryConstants.EQUAL));
        Long optID = (Long) optRow.get("RATINGID");
        optObj.put("id",optID);
        optObj.put("least_val",optRow.get("LEAST_VAL"));
        optObj.put("max_val",optRow.get("MAX_VAL"));
        if((!match.equals("default")) && surveyDO.containsTable("Survey_Rating_i18n_Option"))
        {
            Row i18nRow = surveyDO.getRow("Survey_Rating_i18n_Option", new Criteria(new Column("Survey_Rating_i18n_Option", "RATINGID"), optID, QueryConstants.EQUAL));
            if(i18nRow != null)
            {
                optObj.put("least_label", i18nRow.get("LEAST_LABEL"));
                optObj.put("max_label", i18nRow.get("MAX_LABEL"));
                optObj.put("mid_label", i18nRow.get("MID_LABEL"));
            }
        }
        else
        {
            optObj.put("least_label", optRow.get("LEAST_LABEL"));
            optObj.put("max_label", optRow.get("MAX_LABEL"));
            optObj.put("mid_label", optRow.get("MID_LABEL"));
        }
        return optObj;
    }

    /**
     * Stores the ticket survey order as the JSON text of its array in the RANK column of the
     * single Survey_Order row, updating that row or creating it when the table is empty; [12, 9]
     * is written as the text [12,9]. Evicting SURVEY_ORDER afterwards makes the next
     * getSurveyOrder read the new value from the database.
     */
    public void updateSurveyOrder(JSONArray orderArr) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Order"));
        sq.addSelectColumn(new Column("Survey_Order", "*"));
        DataObject orderDO = DataAccessUtil.getInstance().get(sq); //no i18n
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
            ResourcesUtil.getInstance().add(orderNewDO); //No I18N
        }
        CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER"); //No I18N
    }

    /**
     * Returns a new data object holding clones of the cached Survey_Main rows for one id, so the
     * caller can change them without touching the cache; an unknown id gives an empty object. The
     * cache key SURVEY_MAIN is shared with getSurveyMainDO and getSurveyListDO, and whichever of
     * them runs first fills it.
     */
    public DataObject getSurvey(Long sID) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN",tableNames,true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "*"));
            surveyDO = DataAccessUtil.getInstance().get(query); //No I18N
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN",surveyDO,tableNames);
        }
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        WritableDataObject toRet = new WritableDataObject();
        Iterator iterator = surveyDO.getRows("Survey_Main",crit);
        while (iterator.hasNext()){
            Row row = (Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }

    /**
     * Returns a clone of the whole cached Survey_Main data; start, stop, delete and response
     * handling edit rows in this copy and then write it with ResourcesUtil.update.
     */
    private DataObject getSurveyMainDO() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN",tableNames,true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "*"));
            surveyDO = DataAccessUtil.getInstance().get(query); //No I18N
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN",surveyDO,tableNames);
        }
        return (DataObject) surveyDO.clone();
    }

    /**
     * Only ID and NAME are selected, enough for the group names shown in the survey list.
     */
    private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception {
        SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        DataObject ugDo = DataAccessUtil.getInstance().get(ugSql);
        return ugDo;
    }
    
    
    /**
     * Lists surveys for a list filter. It filters the cached Survey_Main rows by the allowed
     * statuses and types, renders each as JSON with a readable criteria text, and places it by its
     * position in the stored order. Ticket surveys get their criteria text from decomposeCriteria,
     * periodic ones a list of user-group names and a formatted last send time.
     */
    public JSONObject filteredSurveyList(SurveyTypeInRequest typeInReqEnum) throws Exception{
        
        List<SurveyStatusEnum> reqStatuses = typeInReqEnum.getAllowedSurveyStatusEnums();
        List<SurveyTypeEnum> reqTypes = typeInReqEnum.getAllowedSurveyTypeEnums();
        
        logger.log(Level.INFO, "Inside filteredSurveyList2");
        JSONObject listObj=new JSONObject();
        Criteria c1 = null;
        if(!reqStatuses.isEmpty()){
            
            Long[] statusArr = new Long[reqStatuses.size()];
            int pos = 0;
            for(SurveyStatusEnum statusEnum : reqStatuses){
                statusArr[pos++] = statusEnum.getStatusId();
            }
            
            // With no status and no type filter c1 stays null, and getRows then returns every
            // Survey_Main row.
            c1 = new Criteria(new Column("Survey_Main", "STATUSID"), statusArr, QueryConstants.IN);
        }
        
        if(!reqTypes.isEmpty()){
            Long[] typeArr = new Long[reqTypes.size()];
            int pos = 0;
            
            for(SurveyTypeEnum typeEnum : reqTypes){
               typeArr[pos++] = typeEnum.getTypeId();
            }
            
            Criteria typeCrit = new Criteria(new Column("Survey_Main", "TYPEID"), typeArr, QueryConstants.IN);
            c1=(c1==null?typeCrit:c1.and(typeCrit));
        }
        
        // The TreeMap sorts rows by slot. For example order [12, 7] gives ctr 2, and with four
        // Survey_Main rows the deleted slots start at (4 + 2) * 2 = 12. Survey 12 takes slot 0, 7
        // slot 1, a running survey 5 missing from the order slot 2, and a deleted survey 3 slot
        // 12, so the output reads 12, 7, 5, 3.
        Map<Integer, JSONObject> orderedSurveyMap = new TreeMap<>();
        DataObject listDO=getDOForFilteredSurveyList();
        int resultSurveyCount = listDO.size("Survey_Main");
        Iterator itr=listDO.getRows("Survey_Main", c1);
        JSONArray orderArr = getSurveyOrder();
        List<Long> surveyOrder = new ArrayList<>();
        int ctr = orderArr.length();
        for(int x=0;x<ctr;x++){
            surveyOrder.add(orderArr.getLong(x));
        }
        
        /*
        SURVEYS MISSING FROM THE ORDER ARRAY ARE PLACED AFTER THE ORDERED ONES
        CTR -> IS STARTING POSITION FOR THE NON-DELETED ONES
        deletedSurveyPos -> IS STARTING POSITION FOR THE DELETED SURVEY
        */
        int deletedSurveyPos = (resultSurveyCount + ctr)*2; // *2 is just an assumption for the maximum size
        DataObject userGroupDOForPeriodicSurvey = null;
        
        while(itr.hasNext()){
            Row listRow=(Row)itr.next();
            JSONObject rowObj=new JSONObject();
            int valid_responses = (Integer)listRow.get("VALID_RESPONSES");
            Long surveyID=(Long)listRow.get("SURVEYID");
            Long groupID=(Long)listRow.get("TYPEID");
            Long queryID=(Long)listRow.get("QUERYID");
            Long statusID=(Long)listRow.get("STATUSID");
            
            rowObj.put("id",surveyID);
            rowObj.put("survey_name", (Object)listRow.get("SURVEYNAME"));
            rowObj.put("status_id",statusID);
            rowObj.put("loop_interval",(Object)listRow.get("LOOPINTERVAL"));
            rowObj.put("valid_responses",valid_responses);
            rowObj.put("group_id",groupID);
            
            if( surveyTypeEnumMap.get(groupID) != SurveyTypeEnum.PERIODIC ) {
                rowObj.put("survey_mode",(Object)listRow.get("SURVEYMODE"));
                //decompose it into string
                Criteria crit = QueryUtil.getSelectQuery(queryID).getCriteria();
                // A ticket survey whose stored query has no criteria applies to every ticket and
                // is shown with the no-criteria text.
                if(crit != null) {
                    rowObj.put("criteria", decomposeCriteria(crit).toString());
                } else {
                    rowObj.put("criteria", bnd.getString("sdp.admin.survey.nocriteria"));
                }
            }
            else{
                
                // The user-group names are fetched at most once per call, and only when a periodic
                // survey is in the list.
                if(userGroupDOForPeriodicSurvey == null) {
                    userGroupDOForPeriodicSurvey = getAllUserGroupDOForPeriodicSurvey();
                }
                
                StringBuilder ugNames = new StringBuilder();
                Long[] ugArr = null;
                // A QUERYID of -1, written by createPeriodicSelectQuery when no group is chosen,
                // means all users; a positive id holds an ID IN list of user groups.
                if(queryID > 0L) {
                    ugArr = (Long[]) QueryUtil.getSelectQuery(queryID).getCriteria().getValue();
                } else {
                    ugArr = new Long[0];
                    ugNames.append(bnd.getString("sdp.admin.survey.allusercriteria")).append(".");
                }
                
                for(int i = 0 ; i < ugArr.length ; i++) {
                    Long ugID = ugArr[i];
                    Row ugRow = userGroupDOForPeriodicSurvey.getRow("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), ugID, QueryConstants.EQUAL));
                    if(ugRow != null) {
                        ugNames.append((String)ugRow.get("NAME")).append(",");
                    } else {
                        // A group id that no longer exists in UserGroups is shown as --deleted--
                        // instead of a name.
                        ugNames.append("--deleted--").append(",");
                    }
                }
                
                // Removes the last character: the comma after the last group name, or, in the
                // all-users case, the period appended there. For example a group named Sales and a
                // missing group give Sales,--deleted--.
                int strLen = ugNames.length();
                if(strLen > 0){
                     ugNames.delete(strLen-1, strLen);
                }
            
                rowObj.put("criteria", ugNames.toString());
                rowObj.put("pct_user",(Object)listRow.get("PCTUSER"));
                rowObj.put("last_survey_time","-");
                if(listRow.get("LASTSURVEYTIME")!=null){
                    // The last send time is formatted with the time format of the user viewing the
                    // list.
                    SimpleDateFormat dateFomat = new SimpleDateFormat(SDUtil.getTimeFormatForUser(sdUtil.getUserId()));
                    rowObj.put("last_survey_time", dateFomat.format((Long)listRow.get("LASTSURVEYTIME")));
                }
                
            }
            
            // indexOf on a List<Long> compares with equals, so the Long from the row finds the
            // matching Long from the order array.
            int pos=surveyOrder.indexOf(rowObj.getLong("id"));
            if(pos==-1){    //NOT IN THE ORDER ARRAY, SO INSERT AT THE END
                // Status 3 is DELETED; such surveys go after every other survey missing from the
                // order.
                if(statusID.longValue()==3){ //to include all deleted survey
                    orderedSurveyMap.put(deletedSurveyPos, rowObj);
                    deletedSurveyPos++;
                }
                else{
                    orderedSurveyMap.put(ctr, rowObj);
                    ctr++;
                }
            }
            else{
                orderedSurveyMap.put(pos, rowObj);
            }
            
        }
        
        
        JSONArray listArr=new JSONArray(orderedSurveyMap.values());
        listObj.put("survey_list",listArr);
        return listObj;
    }
    
    public DataObject getDOForFilteredSurveyList()throws Exception{
        
        DataObject listDO = getSurveyListDO();
        
        return listDO;
    }
    
     /**
      * Returns the cached Survey_Main data, loading it sorted by STATUSID when the cache is empty;
      * unlike getSurveyMainDO it does not clone what the cache returns.
      */
     public DataObject getSurveyListDO()throws Exception{
        logger.log(Level.FINE, "Inside getSurveyListDO ");
        
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN", tableNames, true);
        if (surveyDO == null) {
            SelectQuery query = getSurveySelectQuery();
            surveyDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN", surveyDO, tableNames);
        }
        return surveyDO;
    }
     
     public SelectQuery getSurveySelectQuery() throws Exception{
        
        // Construct Query
        SelectQuery query= new SelectQueryImpl(new Table("Survey_Main"));
        query.addSelectColumn(new Column("Survey_Main", "*"));
        SortColumn sc=new SortColumn(Column.getColumn("Survey_Main", "STATUSID"), true);
        query.addSortColumn(sc);
        
        return query;
    }
    
        /**
         * Returns a clone of the cached Survey_Mail rows, loading them sorted by CONFIGID on a
         * miss, so the edit methods can change rows without altering the cache.
         */
        private DataObject getEmailConfigDO() throws Exception{
       
        List<String> tableNames = new ArrayList<>(1);
        tableNames.add("Survey_Mail");
        DataObject emailDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIL", tableNames, true);
        if (emailDO == null) {
            SelectQuery query= new SelectQueryImpl(new Table("Survey_Mail"));
            query.addSelectColumn(new Column("Survey_Mail", "*"));
            SortColumn sc=new SortColumn(Column.getColumn("Survey_Mail", "CONFIGID"), true);
            query.addSortColumn(sc);
            emailDO=DataAccessUtil.getInstance().get(query);
        CacheManager.getCacheRepository().addToCache("SURVEY_MAIL", emailDO, tableNames);
     }
       return (DataObject) emailDO.clone();
    }

                                                                            // ADD/UPDATE EMAIL TRANSLATION
    public JSONObject addEmailConfig(Long typeID, Long langID, JSONObject mailObj) throws Exception {
        // Adds a mail template for one language, or the default when langID is null, enabled with
        // STATUSID 1 and owned by the current user. Only INCIDENT and PERIODIC templates exist,
        // because getMatchingTranslation looks up every non-periodic survey under INCIDENT. The
        // returned JSON carries the CONFIGID read from the row after it was added.
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
        if(typeEnum != SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.PERIODIC) {
            throw new Exception("Unsupported TypeID passed for SurveyEmailConfig. Only INCIDENT and PERIODIC types are supported for Survey Email Configuration");
        }
        
        DataObject mailDO=ResourcesUtil.getInstance().constructDataObject();
        Row rowMail=new Row("Survey_Mail");
        Long ownerid=sdUtil.getUserId();
        rowMail.set("TYPEID",typeID);
        rowMail.set("LANGUAGEID", langID);
        rowMail.set("STATUSID", 1);
        rowMail.set("CREATEDBY", ownerid);
        addEmailConfigDataIntoRow(rowMail, mailObj);
        mailDO.addRow(rowMail);
        ResourcesUtil.getInstance().add(mailDO);
        
        JSONObject dataObj = new JSONObject();
        dataObj.put("config_id", (Long)rowMail.get("CONFIGID"));
        dataObj.put("user_id", ownerid);
        dataObj.put("username", sdUtil.getUserName(ownerid));
        return dataObj;
    }
    
    /**
     * Rewrites the texts of an existing template; an unknown configID changes nothing and raises
     * no error.
     */
    public void updateEmailConfig(Long configID, JSONObject mailObj) throws Exception {
        SelectQuery query= new SelectQueryImpl(new Table("Survey_Mail"));
        query.addSelectColumn(new Column("Survey_Mail", "*"));
        query.setCriteria(new Criteria(new Column("Survey_Mail", "CONFIGID"), configID, QueryConstants.EQUAL));
        DataObject mailDO = DataAccessUtil.getInstance().get(query);
        Row rowMail=mailDO.getRow("Survey_Mail");
        if(rowMail != null) {
            Long typeID = (Long)rowMail.get("TYPEID");
            Long langID = (Long)rowMail.get("LANGUAGEID");
            addEmailConfigDataIntoRow(rowMail, mailObj);
            mailDO.updateRow(rowMail);
            ResourcesUtil.getInstance().update(mailDO);
            
        }
    }
    
    /**
     * Copies the five texts from the request; getString throws when subject, description,
     * success_msg, failure_msg or thanks_msg is missing. A description without the survey-link
     * placeholder gets it appended, so Please rate us becomes Please rate us<br>$SurveyLink and
     * every stored mail body can carry the link.
     */
    private void addEmailConfigDataIntoRow(Row rowMail, JSONObject mailObj) throws Exception{
        
            rowMail.set("MESSAGE",mailObj.getString("subject"));
            
            String emailDescription=mailObj.getString("description");
            if ( !emailDescription.contains("$SurveyLink") ){
                emailDescription = emailDescription+"<br>"+"$SurveyLink";
             }
            rowMail.set("DESCRIPTION",emailDescription);
            rowMail.set("SUCCESSMESSAGE",mailObj.getString("success_msg"));
            rowMail.set("FAILUREMESSAGE",mailObj.getString("failure_msg"));
            rowMail.set("THANKSMESSAGE",mailObj.getString("thanks_msg"));
   }
    
    
                                                            //GET TRANSLATIONS   
    public JSONObject getEmailTranslation(Long configid) throws Exception{
        // Returns one template's texts, status and type, or an empty object for an unknown id.
        JSONObject mailObj=new JSONObject();
        DataObject emailDO = getEmailConfigDO();
//        TO GET THE DATA FROM TABLE USING CONFIGID
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        if(emailRow!=null){
            mailObj.put("subject", (String)emailRow.get("MESSAGE"));
            mailObj.put("description", (String)emailRow.get("DESCRIPTION"));
            mailObj.put("success_msg", (String)emailRow.get("SUCCESSMESSAGE"));
            mailObj.put("failure_msg", (String)emailRow.get("FAILUREMESSAGE"));
            mailObj.put("thanks_msg", (String)emailRow.get("THANKSMESSAGE"));
            mailObj.put("status_id", (Integer)emailRow.get("STATUSID"));
            mailObj.put("type_id", (Long)emailRow.get("TYPEID"));
            logger.log(Level.INFO, "mailobj is "+mailObj);
        }
        return mailObj;
    }
    
    /**
     * Chooses the template for a mail: PERIODIC surveys use type 4 templates and every other type,
     * null included, the INCIDENT ones. It prefers the enabled row for the language and otherwise
     * takes the default row with no LANGUAGEID, whatever that row's status; a disabled French
     * template for an incident survey therefore leads to the default incident template. Callers
     * read fields from the result directly, so a default row has to exist for each type.
     */
    private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        Long typeId = typeEnum==SurveyTypeEnum.PERIODIC ? typeEnum.getTypeId() : SurveyTypeEnum.INCIDENT.getTypeId();
        
        Criteria c1 = new Criteria(new Column("Survey_Mail", "TYPEID"), typeId, QueryConstants.EQUAL);
        
        // get the active config for the same lang_id which is requested
        Criteria langCrit=new Criteria(new Column("Survey_Mail", "LANGUAGEID"), langID, QueryConstants.EQUAL);
        langCrit = langCrit.and(new Criteria(new Column("Survey_Mail", "STATUSID"), 1, QueryConstants.EQUAL));
        
        Row transRow=emailDO.getRow("Survey_Mail",c1.and(langCrit));
        
        if(transRow==null){    // no matching lang_id so get the default config
            langCrit = new Criteria(new Column("Survey_Mail", "LANGUAGEID"), null, QueryConstants.EQUAL);
            return emailDO.getRow("Survey_Mail",c1.and(langCrit));
        }
        return transRow;        //returning the matching translation row
        
    }
    
                                                //GET LANGUAGES
    
    public JSONArray getLangOptions(Long typeID) throws Exception{
        
        // Lists the languages without a template of this type yet, for a picker when adding one:
        // language ids of existing rows are collected, the default row skipped, and excluded with
        // NOT_IN. For example templates for languages 2 and 5 leave every other language in the
        // result.
        DataObject emailDO= getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "TYPEID"), typeID, QueryConstants.EQUAL);
        Iterator itr=emailDO.getRows("Survey_Mail",c1);
        List<Long> arrayVals = new ArrayList<>();
        
        while(itr.hasNext()){
            Row rowMail=(Row)itr.next();
            Long languageId=(Long)rowMail.get("LANGUAGEID");
                if(languageId!=null){
                    arrayVals.add(languageId);
                }
        }
        
        logger.log(Level.SEVERE,"lang array id: "+arrayVals);
        
        // languages that have no email config of this type yet
        Criteria c=new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), arrayVals.toArray(), QueryConstants.NOT_IN);
        DataObject languageDO = getSurveyLangDO(c);
        
        JSONArray langArr=new JSONArray();
        
        Iterator itr1=languageDO.getRows("SurveyLanguages");
            while(itr1.hasNext()){
                Row langRow=(Row)itr1.next();
                JSONObject langObj=new JSONObject();
                langObj.put("lang_id",(Long)langRow.get("LANGUAGEID")); //langid
                langObj.put("languge",(String)langRow.get("LANGUAGE"));
                langArr.put(langObj);
            }
            
        return langArr;
    }
    
    /**
     * Returns the LANGUAGE name for an id, or null when the id is not in SurveyLanguages.
     */
    private String getLangNameFromId(Long langID) throws Exception {
        String langname = null;
        Criteria crit = new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), langID, QueryConstants.EQUAL);
        DataObject langDO = getSurveyLangDO(crit);
        Row langRow = langDO.getRow("SurveyLanguages");
        if(langRow != null) {
            langname = (String)langRow.get("LANGUAGE");
        }
        return langname;
    }
    
    /**
     * With null criteria the cached language data itself is returned; otherwise a new data object
     * with copies of the matching rows, leaving the cache untouched.
     */
    private DataObject getSurveyLangDO(Criteria crit) throws Exception{
        DataObject langDO = getLangDOFromCache();
        if(crit == null) {
            return langDO;
        }
        logger.log(Level.SEVERE, "crit : " + crit);
        DataObject toRet = new WritableDataObject();
        DataObject newDO=(DataObject)langDO.clone();
        Iterator iterator=newDO.getRows("SurveyLanguages" ,crit);
        while(iterator.hasNext()){
            Row row=(Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }
    
    
    
                                        //  STOP/RUN EMAIL TRANSLATION
    public void toggleEmailTranslationStatus(Long configid) throws Exception{
        //TRANSLATIONSTATUS: (1:ENABLED, 2: DISABLED)
        DataObject emailDO=getEmailConfigDO();
        // Switches one language template between enabled (1) and disabled (2). Default templates,
        // with no LANGUAGEID, are left alone, as is any row the criterion below excludes; the
        // change is written through a clone of the already cloned template data and logged with
        // the language name.
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        //CHANGING THE TRANSLATION STATUS
        //configs created by user 1 are left out of the toggle
        c1=c1.and(new Criteria(new Column("Survey_Mail", "CREATEDBY"), 1, QueryConstants.NOT_EQUAL));
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        
        if(emailRow != null && emailRow.get("LANGUAGEID") != null){
            DataObject dummy_emailDO = (DataObject) emailDO.clone();
            int status=(Integer)emailRow.get("STATUSID");
            // Any status other than 1 becomes 1, so a row holding another value ends up enabled.
            int new_status=(status==1)?2:1;
            emailRow.set("STATUSID",new_status);
            dummy_emailDO.updateRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);
            
            DataObject temp=getLangDOFromCache();
            String langName = getLangNameFromId((Long)emailRow.get("LANGUAGEID"));
            String newStatusString = "enabled";
            if(new_status == 2) {
                newStatusString = "disabled";
            }
            
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", "Email config with language " +langName+ " is "+newStatusString+" by "+sdUtil.getUserName(), "", 2, 2);
        }
    }
    
                                                    //DELETE EMAIL TRANSLATION
     public void deleteEmailTranslation(Long configid) throws Exception{
        // Deletes a template unless CREATEDBY is 1; the system log then calls it General for type
        // 4 (PERIODIC) and Ticket otherwise, with the language name, which is null for a default
        // template.
        DataObject emailDO=getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        if(emailRow != null){
            Long createdby=(Long)emailRow.get("CREATEDBY");
        if(createdby!=1){
            DataObject dummy_emailDO=(DataObject)emailDO.clone();
            dummy_emailDO.deleteRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);
            Long typeID = (Long)emailRow.get("TYPEID");
            Long langID = (Long)emailRow.get("LANGUAGEID");
            String langName = getLangNameFromId(langID);
            String typeName = "Ticket";
            
            if(typeID == 4L) {
                typeName = "General";
            }
            
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", typeName + " survey email config for language "+langName+" is deleted by "+sdUtil.getUserName(), "", 2, 2);
        }
            
        }
        
    }

    /**
     * Returns ticket and general template lists side by side for the configuration page.
     */
    public JSONObject getEmailTranslationList() throws Exception {
        
        JSONObject mailObj = new JSONObject();
        DataObject emailDO = getEmailConfigDO();
        mailObj.put("ticket_list", getEmailTranslationData(emailDO, SurveyTypeEnum.INCIDENT));
        mailObj.put("general_list", getEmailTranslationData(emailDO, SurveyTypeEnum.PERIODIC));

        return mailObj;
    }
    
    /**
     * Lists templates of one type with language name, status and creator name; a row without
     * LANGUAGEID is shown as Default. With localization off only default rows are returned.
     */
    private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception{
        
        JSONArray arrToaddData = new JSONArray();
        Criteria criteria = new Criteria(new Column("Survey_Mail", "TYPEID"), typeEnumForCrit.getTypeId(), QueryConstants.EQUAL);
        if(! ResourcesUtil.getInstance().isLocalizationSupported()) {
            criteria = criteria.and(new Criteria(new Column("Survey_Mail", "LANGUAGEID"), null, QueryConstants.EQUAL));
        }
        Iterator itr=emailDO.getRows("Survey_Mail",criteria);
        
        while(itr.hasNext()){
            Row rowMail=(Row)itr.next();
            JSONObject rowObj=new JSONObject();
            rowObj.put("id",(Object)rowMail.get("CONFIGID"));
            Long langID = (Long)rowMail.get("LANGUAGEID");
            rowObj.put("lang_id",langID);
            
            if(langID == null){
                rowObj.put("lang_name","Default");
            }
            else{
                rowObj.put("lang_name",getLangNameFromId(langID));
            }
            
            rowObj.put("status_id",(Integer)rowMail.get("STATUSID"));
            Long ownerid=(Long)rowMail.get("CREATEDBY");
            rowObj.put("createdby",sdUtil.getUserName(ownerid));
            arrToaddData.put(rowObj);
            
            }
        
        return arrToaddData;
    }
	
	/**
	 * Saves the user groups of a periodic survey as a select query on UserGroups with ID IN the
	 * given ids and returns its QUERYID. An empty array means all users: the stored query of an
	 * update is deleted and -1 is returned, the marker filteredSurveyList, getPeriodicCriteria and
	 * getPeriodicUserList read. isUpdate 1 with an existing id rewrites that query; otherwise a
	 * new one is added and its generated id returned.
	 */
	public Long createPeriodicSelectQuery(final long[] ugArr, int isUpdate, Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createperiodicselectquery");
		if(ugArr.length < 1) {
			if(isUpdate == 1 && queryID != null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
			}
			return -1L;
		}
	
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroups"));
		query.addSelectColumn(new Column("UserGroups", "*"));
	    query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ugArr, QueryConstants.IN));
	    if(isUpdate == 1 && queryID != -1) {//update if exisiting object
	    	DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
	    	QueryUtil.updateDOWithSelectQuery(selectDO, query, queryID);
	    	ResourcesUtil.getInstance().update(selectDO);
	    }
	    else {
	    	DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
	    	Row row = QueryUtil.addSelectQueryIntoDO(query, dataobject);
	    	ResourcesUtil.getInstance().add(dataobject);
	    	queryID = (Long)row.get("QUERYID");
	    }
		return queryID;
	}
	
	/**
	 * Reads the group ids back from a periodic survey's stored query as a list of {user_group:
	 * id}, so ids 4 and 9 give two objects. A negative id, meaning all users, gives an empty
	 * array, and a criterion on a column other than ID gives none either.
	 */
	public JSONArray getPeriodicCriteria(final Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createperiodiccriteria for query id " + queryID);
		JSONArray critArr = new JSONArray();
		if(queryID < 0) {
			return critArr;
		}
		SelectQuery sq = QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();
        Object obj = crit.getValue();
        Long[] ids = (Long[])obj;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if (obj != null && obj.getClass().isArray() && name.equals("ID")) {
        	for(int i=0;i<ids.length;i++) {
        		JSONObject critObj = new JSONObject();
        		logger.log(Level.INFO,"object value is "+ids[i]);
        		critObj.put("user_group", ids[i]);
        		critArr.put(critObj);
        	}
        }
        return critArr;
	}
	
	/**
	 * Builds the query for the recipients of a periodic survey. Each chosen user group has its own
	 * stored QUERYID describing its members; these criteria are joined with OR, and the whole is
	 * ANDed with a test that the user's EMAILID is set, so groups A, B and C give (C or (B or A))
	 * and email set. A queryID of 0 or less keeps only the email test, so every user with an
	 * address is eligible.
	 */
	public SelectQuery getPeriodicUserList(Long queryID, Long surveyID) throws Exception {
		logger.log(Level.FINE,"getting select query for id" + queryID);
		SelectQuery mainQuery  = HdServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
		Criteria mainCrit = null;
		if(queryID > 0) {//for existing periodic
	    	SelectQuery sq = QueryUtil.getSelectQuery(queryID);
	    	Criteria crit = sq.getCriteria();
	    	Object obj = crit.getValue();
	    	Long[] ids = (Long[])obj;
	    	SelectQuery query = new SelectQueryImpl(new Table("UserGroups"));
			query.addSelectColumn(new Column("UserGroups", "*"));
		    query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ids, QueryConstants.IN));
		    DataObject ugDO = DataAccessUtil.getInstance().get(query);
		    logger.log(Level.INFO, "DataObject is " + ugDO);
		    Iterator itr = ugDO.getRows("UserGroups");
		    while(itr.hasNext()){
		    	Row ugRow = (Row)itr.next();
		    	Long qID = (Long)ugRow.get("QUERYID");
		    	SelectQuery ugQuery = QueryUtil.getSelectQuery(qID);
		    	Criteria ugCrit = ugQuery.getCriteria();
		    	if(mainCrit == null) {
		    		mainCrit = ugCrit;
		    	}
		    	else {
		    		mainCrit = ugCrit.or(mainCrit);
		    	}
		    }
		}
		//custom logic to add contact info table
		Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"),null,QueryConstants.NOT_EQUAL);
		if(mainCrit == null) {
			mainCrit = emailCrit;
		}
		else {
			mainCrit = mainCrit.and(emailCrit);
		}
		//end of custom logic
		mainQuery.setCriteria(mainCrit);
		return mainQuery;
	}
	
	/**
	 * Returns the ticket survey's stored criteria as the flat list of setCriteriaContents, or null
	 * when the query has none.
	 */
	public JSONArray createTicketCriteria(Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createcriteria,querid is "+queryID);
		JSONArray critArr = new JSONArray();
		SelectQueryImpl sq = (SelectQueryImpl)QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();
		if(crit == null) {
			return null;
		}
		return setCriteriaContents(crit,critArr,null);
	}
	
	/**
	 * Flattens a criteria tree into a list of leaf objects in left-to-right order. A left child is
	 * visited with no operator, so its leaf gets and, while a right child inherits its parent's
	 * operator; for example (A and B) or C yields A with and, B with and, C with or. Operators are
	 * trimmed and lower-cased.
	 */
	public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr,String comp) throws Exception {
		//This method should be used only if it is mandatory to get a flat JSONArray
		logger.log(Level.FINE,"Inside setCriteriaContents");
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();
		if(queryCriteria.getOperator() != null ) {
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		if(comp == null) {
			comp = "and";//initial and
		}
		if(left_criteria == null && right_criteria == null) {
			critArr.put(getCriteriaJsonObject(queryCriteria, comp));
		}
		else if(left_criteria != null) {
			critArr = setCriteriaContents(left_criteria,critArr,null);
		}
		if(right_criteria != null) {
			critArr = setCriteriaContents(right_criteria,critArr,comp);
		}
		return critArr;
	}
	
	/**
	 * Turns one leaf into {operator, column, criteria, criteriaVal}, where column is the number
	 * criteriaToString and getCriteriaValues use, from 1 for requester to 16 for mode. Values are
	 * parsed from the criterion's text between the first opening parenthesis after the start and
	 * the first closing one, split at commas, each keeping what follows its first quote minus its
	 * last character; so a part '5' becomes 5, and true becomes 1.
	 */
	public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
		logger.log(Level.FINE,"Inside getCriteriaJsonObject");
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("operator", comp);
		String condVal = null;
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		JSONArray finalVal = new JSONArray();
		String selcrit = null;
		String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if(name.equals("REQUESTERID")) {
        	selcrit = "1";//Requester
        }
        else if(name.equals("DEPTID")) {
        	selcrit = "2";
        }
        else if(name.equals("PRIORITYID")) {
        	selcrit = "3";
        }
        else if(name.equals("CATEGORYID")) {
        	selcrit = "4";
        }
        else if(name.equals("LEVELID")) {
        	selcrit = "5";
        }
        else if(name.equals("SITEID")) {
        	selcrit = "6";
        }
        else if(name.equals("URGENCYID")) {
        	selcrit = "7";
        }
        else if(name.equals("IMPACTID")) {
        	selcrit = "8";
        }
        else if(name.equals("REQUESTTYPEID")) {
        	selcrit = "9";
        }
        else if(name.equals("ISVIPUSER")) {
        	selcrit = "10";
        }
        else if(name.equals("QUEUEID")) {
        	selcrit = "11";
        }
        else if(name.equals("SUBCATEGORYID")) {
		selcrit = "12";
	     }

	     else if(name.equals("ITEMID")) {
		selcrit = "13";
	     }
	     else if(name.equals("SERVICEID")) {
		selcrit = "14";
	     }
	     else if(name.equals("TEMPLATEID")) {
		selcrit = "15";
	     }	
	     else if(name.equals("MODEID")) {
	        	selcrit = "16";
	        }
        logger.log(Level.INFO,"selcrit "+selcrit);
        jsonObj.put("column",selcrit);
        if (obj != null && obj.getClass().isArray()) {
        	logger.log(Level.INFO,"inside if");
        	String vals = crit.toString();
        	int startInd = vals.indexOf("(", 1);
        	int endInd = vals.indexOf(")");
        	vals = vals.substring(startInd + 1, endInd);
        	String[] values = vals.split(",");
        	for( int i=0; i<values.length; i++){
        		String preVal = values[i];
        		preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
        		if ("true".equals(preVal)) {
        			preVal = "1";
        		}
        		// Requester ids are expanded into objects with the id, a display text of first
        		// name plus email when one exists, and the VIP flag from the user's SDUser row.
        		if(selcrit == "1") {//for requester
        			JSONObject requesterObject = new JSONObject();
            		requesterObject.put("id", preVal);
            		DataObject dataObject = ServiceDeskUtil.getInstance().getUserFromLRUCache(Long.parseLong(preVal));
            		String dispText = (String)dataObject.getRow("AaaUser").get("FIRST_NAME");
            		String emailString = null;
            		if (dataObject.containsTable("AaaContactInfo")) {
            			emailString = (String)dataObject.getRow("AaaContactInfo").get("EMAILID");
            			if (emailString != null) {
            				dispText += ", " + emailString;
            			}
            		}
            		requesterObject.put("dispText", dispText);
                    if ((Boolean)dataObject.getRow("SDUser").get("ISVIPUSER")) {
                        requesterObject.put("is_vip_user", true);
                    }
                    else {
                        requesterObject.put("is_vip_user", false);
                    }
            		finalVal.put(requesterObject);
        		}
        		else {
        			finalVal.put(preVal);
        		}
        	}
        	// criteria is 1 for include and 2 for exclude; for any other comparator it stays null
        	// and put then leaves the key out.
        	if(compVal == 8) {//include
        		condVal = "1";
        	}
        	else if(compVal == 9) {//exclude
        		condVal = "2";
        	}
        }
        jsonObj.put("criteria", condVal);
        jsonObj.put("criteriaVal", finalVal);
        logger.log(Level.FINE,"Inside getCriteriaJsonObject jsonObj is "+jsonObj.toString());
		return jsonObj;
	}
	
	/**
	 * Returns the survey exclusion rules and the two switches as 1 or 0 for the settings page.
	 */
	public JSONObject getGlobalRules() throws Exception {
		JSONObject globalRuleObj = new JSONObject();
		JSONArray surveyCritJson = new JSONArray();
		DataObject RuleDO =	DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		if(RuleDO.containsTable("CommonRule_SelectQuery")){
			surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey",RuleDO);
		}
		globalRuleObj.put("ruleArray", surveyCritJson);
		if(excludeTechnician()) {
			globalRuleObj.put("excludeTechnician", 1);
		}
		else {
			globalRuleObj.put("excludeTechnician", 0);
		}
		if(allowException()) {
			globalRuleObj.put("allowException", 1);
		}
		else {
			globalRuleObj.put("allowException", 0);
		}
		logger.log(Level.FINE,"globalRuleObj is "+globalRuleObj.toString());
		return globalRuleObj;
	}
	
	/**
	 * Replaces all survey exclusion rules with the given set: existing rows of module survey are
	 * deleted before the new select queries are saved. The two switches update both the cached
	 * fields and the global configuration, so excludeTechnician and allowException return the new
	 * values at once. The system log records the old and new ExcludeTechnician text.
	 */
	public void updateGlobalRules(JSONArray critVal, int excludeTech, int allowException) throws Exception {
		DataObject RuleDO =	DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		if(RuleDO.containsTable("CommonRule_SelectQuery")){
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		}
		RuleDO = ResourcesUtil.getInstance().constructDataObject();
		RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal,"survey",RuleDO);
		RuleDO = ResourcesUtil.getInstance().add(RuleDO);
		String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		String oldExcludeTechString = "true";
		String newExcludeTechString = "true";
        oldExcludeTechString = oldExcludeTech;
		
		if(excludeTech == 1) {
			isExcludeTechnician = true;
		}
		else {
			isExcludeTechnician = false;
			newExcludeTechString = "false";
		}
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", newExcludeTechString);
		if(allowException == 1) {
			exceptionAllowed = true;
		}
		else {
			exceptionAllowed = false;
		}
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(exceptionAllowed));
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from "+oldExcludeTechString+" to "+newExcludeTechString+" by "+sdUtil.getUserName(),"",2,2);
	}
		
	/**
	 * Uncached read of the survey rules sorted by COMMONRULESQID; the sending paths read them
	 * through getCommonRulesNew.
	 */
	private DataObject getCommonRules() throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
		SortColumn scForRule = new SortColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"), true);
		sqi.addSortColumn(scForRule);
		Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"), "survey", QueryConstants.EQUAL);
		sqi.setCriteria(crit);
		sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "*"));
		DataObject commonDO = DataAccessUtil.getInstance().get(sqi);
		return commonDO;
	}
	
	/**
	 * Returns false when the user matches any survey exclusion rule, true otherwise. Each rule's
	 * stored criteria are tested in memory against the user's cached data object, so only
	 * conditions on tables present in that object can match; rules with no criteria are passed
	 * over.
	 */
	public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception {
		DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		DataObject exclusionDO = getCommonRulesNew();
		Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
		while(ruleRows.hasNext()) {
			Row critRows = (Row) ruleRows.next();
			Long queryID = (Long)critRows.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria(); //for each ruleRows we get each selectQuery from here 
			if(queryCriteria != null) {
				boolean checkSurvey = matches(userDO, queryCriteria);
				if(checkSurvey) {
					logger.log(Level.FINE,"matches exclusion criteria");
					return false;
				}
				else {
					logger.log(Level.FINE,"matches no exclusion criteria");
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads the maximum number of user groups a periodic survey may target once per instance; a
	 * missing or non-numeric setting makes parseInt throw.
	 */
	public int getUserGroupLimit() throws Exception {
		if(limitUserGroup == -1) {
			limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
		}
		return limitUserGroup;
	}
	
	/**
	 * Reads the response expiry in days once; preLoadCheck and sendSurveyReminder turn it into
	 * milliseconds.
	 */
	private int getExpiryPeriod() throws Exception {
		if (responseExpiry == -1) {
			Row globalRow = GlobalConfigUtil.getInstance().getGlobalConfigRow(null, "ResponseExpiry");
			if (globalRow != null) {
				responseExpiry = Integer.parseInt((String)globalRow.get("PARAMVALUE"));
			}
			else {
				responseExpiry = 365;
			}
		}
		return responseExpiry;
	}
	
	/**
	 * Loads ExcludeTechnician once; any value other than the exact text true counts as false.
	 */
	private boolean excludeTechnician() throws Exception {
		if(isExcludeTechnician != null) {
			return isExcludeTechnician;
		}
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		if(param.equals("true")) {
			isExcludeTechnician = true;
		}
		else {
			isExcludeTechnician = false;
		}
		return isExcludeTechnician;
	}
	
	/**
	 * Same lazy load for AllowException; when it is false, ticket and periodic sending skip the
	 * exclusion rules entirely.
	 */
	private boolean allowException() throws Exception {
		if(exceptionAllowed != null) {
			return exceptionAllowed;
		}
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
		if(param.equals("true")) {
			exceptionAllowed = true;
		}
		else{
			exceptionAllowed = false;
		}
		return exceptionAllowed;
	}
	
	/**
	 * Appends one Survey_History row with the current user, or user 1 when the context has no
	 * user, the current time and the action text.
	 */
	public void addHistory(Long surveyID,String action) throws Exception{
		Long userID = sdUtil.getUserId();
		if(userID == null){
			userID = 1L;
		}
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("Survey_History");
    	historyRow.set("SURVEYID",surveyID);
    	historyRow.set("USERID",userID);
    	historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
    	historyRow.set("ACTION",action);
    	historyDO.addRow(historyRow);
    	ResourcesUtil.getInstance().add(historyDO);
	}
	
	/**
	 * Lists a survey's history newest first, with the action text HTML-encoded and the time split
	 * into a date and a time string formatted for the acting user.
	 */
	public JSONObject getSurveyHistory(Long surveyID) throws Exception {
		JSONObject historyObj = new JSONObject();
		DataObject historyDO = null;
		SelectQuery query = new SelectQueryImpl(new Table("Survey_History"));
		query.addSelectColumn(new Column("Survey_History", "*"));
		query.setCriteria(new Criteria(new Column("Survey_History", "SURVEYID"), surveyID, QueryConstants.EQUAL));
		SortColumn sortColumn = new SortColumn(Column.getColumn("Survey_History", "OPERATIONTIME"), false);
	    query.addSortColumn(sortColumn);
		historyDO = DataAccessUtil.getInstance().get(query);
		JSONArray historyArr = new JSONArray();
		Iterator itr = historyDO.getRows("Survey_History");
		while(itr.hasNext()) {
			Row historyRow = (Row) itr.next();
			JSONObject rowObj = new JSONObject();
			Long userID = (Long)historyRow.get("USERID");
			rowObj.put("id", (Long)historyRow.get("HISTORYID"));
			rowObj.put("owner_name",this.sdUtil.getUserName(userID));
			rowObj.put("action", XSSEncoder.getInstance().encodeHTML((String)historyRow.get("ACTION")));
			rowObj.put("operation_date",HdServiceDeskUtil.getDateAsString(userID, (Long)historyRow.get("OPERATIONTIME"), "N/A"));
			rowObj.put("operation_hours",HdServiceDeskUtil.getTimeOnlyAsString(userID,(Long)historyRow.get("OPERATIONTIME"),"N/A"));	
			historyArr.put(rowObj);
		}
		historyObj.put("history", historyArr);
		return historyObj;
	}
	
	/**
	 * Lists a survey's comments in ascending COMMENTID order, each with the author name and a time
	 * formatted for that author.
	 */
	public JSONObject getSurveyComments(Long surveyID) throws Exception {
		JSONObject commentObj = new JSONObject();
		DataObject commentDO = null;
		SelectQuery query = new SelectQueryImpl(new Table("Survey_Config_Comment"));
		query.addSelectColumn(new Column("Survey_Config_Comment", "*"));
		query.setCriteria(new Criteria(new Column("Survey_Config_Comment", "SURVEYID"), surveyID, QueryConstants.EQUAL));
		SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTID"), true);
		query.addSortColumn(sc);
		commentDO = DataAccessUtil.getInstance().get(query);
		JSONArray commentArr = new JSONArray();
		Iterator itr = commentDO.getRows("Survey_Config_Comment");
		while(itr.hasNext()) {
			Row commentRow = (Row) itr.next();
			JSONObject rowObj = new JSONObject();
			Long userID = (Long)commentRow.get("USERID");
			rowObj.put("id", (Long)commentRow.get("COMMENTID"));
			rowObj.put("user", this.sdUtil.getUserName(userID));
			rowObj.put("comment_text", (String)commentRow.get("COMMENTTEXT"));
			rowObj.put("comment_time", HdServiceDeskUtil.getTimeAsString(userID, (Long)commentRow.get("COMMENTTIME"),"N/A"));
			commentArr.put(rowObj);
		}
		commentObj.put("comments",commentArr);
		return commentObj;
	}

	/**
	 * Stores a comment by the current user; a missing comment_text is saved as an empty string
	 * because optString returns one. A history entry follows.
	 */
	public void addComment(Long surveyID, JSONObject commentObj) throws Exception {
		String cText = commentObj.optString("comment_text");
		Long userId = sdUtil.getUserId();
		DataObject commentDO = ResourcesUtil.getInstance().constructDataObject();
		Row commentRow = new Row("Survey_Config_Comment");
		commentRow.set("SURVEYID", surveyID);
		commentRow.set("USERID", userId);
		commentRow.set("COMMENTTIME", new Long(System.currentTimeMillis()));
		commentRow.set("COMMENTTEXT", cText);
		commentDO.addRow(commentRow);
		ResourcesUtil.getInstance().add(commentDO);
		addHistory(surveyID, this.bnd.getString("sdp.admin.survey.history.comment.added"));
	}
    
    /**
     * Deletes a comment and records its text in the survey history.
     */
    public void deleteComment(Long commentID) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Config_Comment"));
        query.addSelectColumn(new Column("Survey_Config_Comment", "*"));
        query.setCriteria(new Criteria(new Column("Survey_Config_Comment","COMMENTID"), commentID, QueryConstants.EQUAL));        
        DataObject commentDO = DataAccessUtil.getInstance().get(query);
        Row commentRow = commentDO.getRow("Survey_Config_Comment");
        String commentText = (String)commentRow.get("COMMENTTEXT");
        Long surveyID = (Long)commentRow.get("SURVEYID");
        commentDO.deleteRow(commentRow);
        ResourcesUtil.getInstance().update(commentDO);
        addHistory(surveyID,bnd.getString("sdp.admin.survey.history.comment.deleted")+" "+commentText);
    }
    
    /**
     * Lists survey templates with their questions, grouped into incident, service, combined and
     * periodic arrays by TYPEID. The template-to-question and question joins are INNER, so a
     * template without questions is not listed; options are read in the default language with
     * trail off. A template whose type has no enum constant is left out.
     */
    public JSONObject getTemplateList() throws Exception {
        logger.log(Level.INFO,"inside getTemplateList");
        SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));
        query.addSelectColumn(new Column("Survey_Templates","*"));
        query.addSelectColumn(new Column("SurveyTemplateToQuestionMap","*"));
        query.addSelectColumn(new Column("Survey_Question","*"));
        query.addSelectColumn(new Column("Survey_Radio_Option","*"));
        query.addSelectColumn(new Column("Survey_Rating_Option","*"));
        Join join1 = new Join("Survey_Templates","SurveyTemplateToQuestionMap",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.INNER_JOIN);
        query.addJoin(join1);
        Join join2 = new Join("SurveyTemplateToQuestionMap","Survey_Question",new String[]{"QUESID"},new String[]{"QUESID"},Join.INNER_JOIN);
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question","Survey_Radio_Option",new String[]{"QUESID"},new String[]{"QUESID"},Join.LEFT_JOIN);
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question","Survey_Rating_Option",new String[]{"QUESID"},new String[]{"QUESID"},Join.LEFT_JOIN);
        query.addJoin(join4);
        List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
        SortColumn sc1 = new SortColumn(Column.getColumn("SurveyTemplateToQuestionMap", "QUESID"),true);
        SortColumn sc2 = new SortColumn(Column.getColumn("Survey_Question", "QUESTION_ORDER"),true);
        sortColumnList.add(sc1);
        sortColumnList.add(sc2);
        query.addSortColumns(sortColumnList);
        DataObject tempDO = DataAccessUtil.getInstance().get(query);
        JSONObject tempObj = new JSONObject();
        JSONObject listObj = new JSONObject();      
        Iterator itr = tempDO.getRows("Survey_Templates");
        JSONArray incidentArr = new JSONArray();
        JSONArray serviceArr = new JSONArray();
        JSONArray combineArr = new JSONArray();
        JSONArray periodicArr = new JSONArray();
        while(itr.hasNext()){
            Row tempRow = (Row)itr.next();
            JSONObject rowObj = new JSONObject();
            Long tempID = (Long)tempRow.get("TEMPLATEID");
            Long groupID = (Long)tempRow.get("TYPEID");
            rowObj.put("id",tempID);
            rowObj.put("name",(String)tempRow.get("NAME"));
            rowObj.put("group_id",groupID);
            JSONArray ques_list = new JSONArray();
            Criteria c1 = new Criteria(new Column("SurveyTemplateToQuestionMap","TEMPLATEID"), tempID, QueryConstants.EQUAL);            
            Iterator itr2 = tempDO.getRows("SurveyTemplateToQuestionMap",c1);
            while(itr2.hasNext()){                
                JSONObject quesObj = new JSONObject();
                Row tqRow = (Row)itr2.next();
                Long quesID = (Long)tqRow.get("QUESID");
                Criteria c2 = new Criteria(new Column("Survey_Question","QUESID"), quesID, QueryConstants.EQUAL);
                Row quesRow = tempDO.getRow("Survey_Question",c2);
                String type = (String)quesRow.get("QUESTYPE");
                quesObj.put("id",quesID);
                quesObj.put("question_text",(String)quesRow.get("QUESTEXT"));
                quesObj.put("type",type);
                quesObj.put("is_mandatory",quesRow.get("ISMANDATORY"));
                if(type.equals("Radio") || type.equals("binaryValue")){
                    quesObj.put("options",getRadioOptions(quesID, tempDO,"default"));
                }
                else if(type.equals("Rating") || type.equals("starRating")){
                    quesObj.put("options",getRatingOptions(quesID, tempDO,"default"));
                }
                quesObj.put("properties",getStaticProps(type,0));
                ques_list.put(quesObj);
            }
            rowObj.put("question_list", ques_list);
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
            if(typeEnum == SurveyTypeEnum.INCIDENT){
                incidentArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.SERVICE){
                serviceArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
                combineArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.PERIODIC){
                periodicArr.put(rowObj);
            }
        }
        listObj.put("incident_template",incidentArr);
        listObj.put("service_template",serviceArr);
        listObj.put("combined_template",combineArr);
        listObj.put("periodic_template",periodicArr);
        tempObj.put("template_list", listObj);
        logger.log(Level.INFO, "inside getTemplateList returniing "+ tempObj);
        return tempObj;
    }
    
    /**
     * Saves a translation of a survey's questions and options. language_id must be positive, or
     * nothing is written and the incoming translation_id is returned as it came. optLong yields 0
     * for missing keys, so a missing translation_id creates a new translation. History records the
     * add or update text.
     */
    public Long addTranslation(JSONObject transObj) throws Exception{
        logger.log(Level.FINE,"In add Translation");
        String action = bnd.getString("sdp.admin.survey.history.translation.add");
        Long translationID = null;
        Long sID = transObj.optLong("survey_id");
        translationID = transObj.optLong("translation_id");
        Long language_id = transObj.optLong("language_id");
        String language = transObj.optString("language");
        DataObject translationDO = ResourcesUtil.getInstance().constructDataObject();
        Row translationRow = new Row("Survey_Translation");
        // An existing translation is replaced: the old row is removed and its id reused
        if(translationID != null && translationID > 0){            
            deleteTranslation(translationID,1);
            translationRow.set("TRANSLATIONID", translationID);
            action = bnd.getString("sdp.admin.survey.history.translation.update");
        }
        if(language_id != null && language_id > 0){
            translationRow.set("SURVEYID", sID);
            translationRow.set("LANGUAGEID", language_id);
            translationRow.set("OWNERID", sdUtil.getUserId());
            translationRow.set("CREATETIME", new Long(System.currentTimeMillis()));
            translationRow.set("STATUSID", Long.valueOf(1L));            
            translationDO.addRow(translationRow);
            JSONArray quesArr = transObj.optJSONArray("questions");
            // The child rows receive the TRANSLATIONID the new row holds at this point and are
            // added in the same data object; the final id is read back from the row after the add.
            addi18nQues(quesArr,translationDO,translationRow.get("TRANSLATIONID"));            
            ResourcesUtil.getInstance().add(translationDO);
            translationID = (Long)translationRow.get("TRANSLATIONID");
            addHistory(sID,action);
            
        }
        action = language + " " + action;       
        return translationID;
    }    
    
    /**
     * Adds one translated question row per entry, with translated options for Radio and
     * binaryValue and labels for Rating; starRating questions get their question text only.
     */
    public void addi18nQues(JSONArray quesArr, DataObject translationDO,Object translationID) throws Exception{
        logger.log(Level.FINE,"In addI18Nques");
        for(int i=0;i< quesArr.length();i++){
            Row quesRow = new Row("Survey_Question_i18n_Main");
            Long quesID = quesArr.getJSONObject(i).optLong("id");
            quesRow.set("QUESID", quesID);
            quesRow.set("QUESTEXT", quesArr.getJSONObject(i).optString("question_text"));
            quesRow.set("TRANSLATIONID",translationID);            
            translationDO.addRow(quesRow);
            String quesType = quesArr.getJSONObject(i).optString("type");
            if(quesType.equals("Radio") || quesType.equals("binaryValue")){                
                addi18nRadioOption(translationDO,quesArr.getJSONObject(i).optJSONArray("options"),quesID,translationID);
            }
            else if(quesType.equals("Rating")) {
                addi18nRatingOption(translationDO,quesArr.getJSONObject(i).optJSONObject("options"),quesID,translationID);
            }
        }
    }
    
    /**
     * Each option keeps its base OPTIONID and the question id, which getTranslation uses to pair
     * it with the base option's multiplier.
     */
    public void addi18nRadioOption(DataObject translationDO, JSONArray optArr, Long quesID, Object translationID) throws Exception{
        logger.log(Level.FINE,"In addi18nRadioOption");
        for(int i=0;i< optArr.length();i++){
            Row optRow = new Row("Survey_Radio_i18n_Option");
            optRow.set("OPTIONID", Long.valueOf(optArr.getJSONObject(i).optLong("id")));
            optRow.set("TRANSLATIONID", translationID);            
            optRow.set("QUESID", quesID);
            optRow.set("OPTIONTEXT", optArr.getJSONObject(i).optString("text"));
            translationDO.addRow(optRow);
        }
    }
    
    /**
     * Stores the three translated labels of the question's single rating row; missing labels are
     * saved as empty strings.
     */
    public void addi18nRatingOption(DataObject translationDO, JSONObject optObj, Long quesID, Object translationID) throws Exception{
        logger.log(Level.FINE,"In addi18nRatingOption");
        Row optRow = new Row("Survey_Rating_i18n_Option");
        optRow.set("RATINGID", Long.valueOf(optObj.optLong("id")));
        optRow.set("TRANSLATIONID",translationID);
        optRow.set("QUESID",quesID);
        optRow.set("MAX_LABEL",optObj.optString("max_label"));
        optRow.set("MID_LABEL",optObj.optString("mid_label"));
        optRow.set("LEAST_LABEL",optObj.optString("least_label"));
        translationDO.addRow(optRow);
    }
    
    /**
     * Deletes the translation row; isUpdate 0 also writes a history entry with the language name,
     * while addTranslation passes 1 because it recreates the row right after.
     */
    public void deleteTranslation(Long translationID,int isUpdate) throws Exception{       
        
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, QueryConstants.EQUAL);
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        Row translationRow = translationDO.getRow("Survey_Translation");
        Long langID = (Long)translationRow.get("LANGUAGEID");
        Long surveyID = (Long)translationRow.get("SURVEYID");
        translationDO.deleteRow(translationRow);
        ResourcesUtil.getInstance().update(translationDO);
        // History is only written for a real delete, not when an update replaces the row
        if(isUpdate==0){
            addHistory(surveyID,getLangNameFromId(langID)+" "+bnd.getString("sdp.admin.survey.history.translation.deleted"));
        }
    }
    
    /**
     * Flips STATUSID between 1 and 2; any other value is written back unchanged.
     */
    public void toggleTranslationStatus(Long translationID) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, QueryConstants.EQUAL);
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        Row translationRow = translationDO.getRow("Survey_Translation");
        Long curStatus = (Long)translationRow.get("STATUSID");
        if(curStatus == 1){
            translationRow.set("STATUSID", Long.valueOf(2L));
        }
        else if(curStatus == 2){
            translationRow.set("STATUSID", Long.valueOf(1L));
        }
        translationDO.updateRow(translationRow);
        ResourcesUtil.getInstance().update(translationDO);       
    }
    
    /**
     * Lists a survey's translations with language, locale, owner and status, lowest id first. The
     * INNER join to SurveyLanguages drops a translation whose language row is missing.
     */
    public JSONArray getTranslationList(Long surveyID,int includeDefault) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        query.addSelectColumn(new Column("SurveyLanguages", "*"));
        Join join1 = new Join("Survey_Translation","SurveyLanguages",new String[]{"LANGUAGEID"},new String[]{"LANGUAGEID"},Join.INNER_JOIN);        
        query.addJoin(join1);
        SortColumn sc = new SortColumn(Column.getColumn("Survey_Translation", "TRANSLATIONID"),true);
        query.addSortColumn(sc);
        Criteria c1 = new Criteria(new Column("Survey_Translation","SURVEYID"), surveyID, QueryConstants.EQUAL);
        // Without the default, only translations with a CREATETIME above 0 are listed
        if(includeDefault == 0){
            c1 = c1.and(new Column("Survey_Translation","CREATETIME"), Integer.valueOf(0), QueryConstants.GREATER_THAN);
        }
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        JSONArray translationArr = new JSONArray();
        Iterator itr = translationDO.getRows("Survey_Translation");
        while(itr.hasNext()){
            Row tRow = (Row)itr.next();
            Row languageRow = translationDO.getRow("SurveyLanguages",new Criteria(new Column("SurveyLanguages","LANGUAGEID"), tRow.get("LANGUAGEID"), QueryConstants.EQUAL));
            JSONObject tObj = new JSONObject();
            Long userID = (Long)tRow.get("OWNERID");
            tObj.put("id",(Long)tRow.get("TRANSLATIONID"));
            tObj.put("owner_name", sdUtil.getUserName(userID));
            tObj.put("owner_id", userID);
            tObj.put("locale",languageRow.get("LOCALE"));            
            tObj.put("language_id",tRow.get("LANGUAGEID"));
            tObj.put("language",languageRow.get("LANGUAGE"));
            tObj.put("create_time",(Long)tRow.get("CREATETIME"));
            tObj.put("statusid",(Long)tRow.get("STATUSID"));
            translationArr.put(tObj);
        }
        return translationArr;
    }
    
    /**
     * Loads one translation with all questions of its survey, the base options and the translated
     * rows of that translation only; the INNER joins require the translation and its survey's
     * question mapping to exist.
     */
    public DataObject getTranslationDO(Long translationID) throws Exception{        
        
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        query.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));
        query.addSelectColumn(new Column("Survey_Question_i18n_Main", "*"));
        query.addSelectColumn(new Column("Survey_Radio_i18n_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_i18n_Option", "*"));
        SortColumn sortColumn = new SortColumn( new Column("Survey_Question","QUESTION_ORDER") , true);
        query.addSortColumn(sortColumn);
        Join join1 = new Join("Survey_Translation","SurveyToQuestionMapping", new String[] {"SURVEYID"}, new String[] {"SURVEYID"},Join.INNER_JOIN);        
        query.addJoin(join1);
        Join join2 = new Join("SurveyToQuestionMapping", "Survey_Question", new String[] { "QUESID" }, new String[] { "QUESID" },Join.INNER_JOIN);        
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option", new String[] { "QUESID" }, new String[] { "QUESID" },Join.LEFT_JOIN);        
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question", "Survey_Rating_Option", new String[] { "QUESID" }, new String[] { "QUESID" },Join.LEFT_JOIN);        
        query.addJoin(join4);
        // The i18n tables are joined only for rows of the requested translation
        Criteria joinCriteria1 = new Criteria(Column.getColumn("Survey_Question", "QUESID"), Column.getColumn("Survey_Question_i18n_Main", "QUESID"), QueryConstants.EQUAL);
        joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("Survey_Question_i18n_Main", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
        Join join5 = new Join("Survey_Question","Survey_Question_i18n_Main",joinCriteria1, Join.LEFT_JOIN);        
        query.addJoin(join5);
        Criteria joinCriteria2 = new Criteria(Column.getColumn("Survey_Radio_Option", "OPTIONID"), Column.getColumn("Survey_Radio_i18n_Option", "OPTIONID"), QueryConstants.EQUAL);
        joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("Survey_Radio_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
        Join join6 = new Join("Survey_Radio_Option","Survey_Radio_i18n_Option",joinCriteria2, Join.LEFT_JOIN);        
        query.addJoin(join6);
        Criteria joinCriteria3 = new Criteria(Column.getColumn("Survey_Rating_Option", "RATINGID"), Column.getColumn("Survey_Rating_i18n_Option", "RATINGID"), QueryConstants.EQUAL);
        joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("Survey_Rating_i18n_Option", "TRANSLATIONID"), translationID, QueryConstants.EQUAL));
        Join join7 = new Join("Survey_Rating_Option","Survey_Rating_i18n_Option", joinCriteria3, Join.LEFT_JOIN);        
        query.addJoin(join7);
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, QueryConstants.EQUAL);
        query.setCriteria(c1);
        logger.log(Level.FINE,"query------ "+ RelationalAPI.getInstance().getSelectSQL(query));
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        return translationDO;
    }
  
    /**
     * Returns a translation in the shape addTranslation accepts: each question with its translated
     * text, plus Rating labels or translated Radio and binaryValue options sorted by the base
     * options' multipliers.
     */
    public JSONObject getTranslation(Long translationID) throws Exception{
        JSONObject transObj = new JSONObject();
        DataObject translationDO = getTranslationDO(translationID);       
        transObj.put("translation_id", translationID);
        JSONArray quesArr = new JSONArray();
        Iterator itr = translationDO.getRows("Survey_Question");
        // Iterate over IQuestions
        while(itr.hasNext()) {
           JSONObject quesObj = new JSONObject();
           // Get existing Question and its internationalised equivalent
           com.adventnet.persistence.Row iquesRow = (Row) itr.next();
           Long quesId = (Long) iquesRow.get("QUESID");
           quesObj.put("id", quesId);
           com.adventnet.persistence.Row quesRow = translationDO.getRow("Survey_Question_i18n_Main", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Question_i18n_Main","QUESID"),quesId,QueryConstants.EQUAL));
           quesObj.put("question_text", quesRow.get("QUESTEXT"));
           String type = (String) iquesRow.get("QUESTYPE");
           // Put Ratings
           if (type.equals("Rating")){
               JSONObject optObj = new JSONObject();
               com.adventnet.persistence.Row iRatingRow = translationDO.getRow("Survey_Rating_i18n_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Rating_i18n_Option","QUESID"),quesId,QueryConstants.EQUAL));
               com.adventnet.persistence.Row ratingRow = translationDO.getRow("Survey_Rating_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Rating_Option","QUESID"),quesId,QueryConstants.EQUAL));
               optObj.put("id", ratingRow.get("RATINGID"));
               optObj.put("max_label", iRatingRow.get("MAX_LABEL"));
               optObj.put("least_label", iRatingRow.get("LEAST_LABEL"));
               optObj.put("mid_label", iRatingRow.get("MID_LABEL"));
               quesObj.put("options", optObj);
           }
           // Put Radio buttons
           else if(type.equals("Radio") || type.equals("binaryValue")){
              ArrayList<JSONObject> optList = new ArrayList<JSONObject>();
              Iterator itr2 = translationDO.getRows("Survey_Radio_i18n_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Radio_i18n_Option","QUESID"),quesId,QueryConstants.EQUAL));
              while(itr2.hasNext()) {
                 JSONObject radioObj = new JSONObject();
                 // Iterate over IOption
                 Row iRadioRow = (Row) itr2.next();
                 Join join = new Join("Survey_Radio_i18n_Option", "Survey_Radio_Option", new String[]{"OPTIONID"}, new String[]{"OPTIONID"}, Join.INNER_JOIN);
                 // Follows the OPTIONID join from the translated option to the base option row to
                 // get its multiplier.
                 Row optRow = translationDO.getRow("Survey_Radio_Option", iRadioRow, join);
                 Long optId=(Long) iRadioRow.get("OPTIONID");
                 // Get existing
                 translationDO.getRow("Survey_Radio_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Radio_Option","OPTIONID"),optId,QueryConstants.EQUAL));
                 radioObj.put("id", optId);
                 // Put radio_text and multiplier
                 radioObj.put("text", iRadioRow.get("OPTIONTEXT"));
                 radioObj.put("multiplier", optRow.get("MULTIPLIER"));
                 optList.add(radioObj);
              }
              // Sort based on multiplier
              Collections.sort(optList, new Comparator<JSONObject>() {
                 @Override
                 public int compare(JSONObject o1, JSONObject o2) {
                    o1.optLong("multiplier");
                    o2.optLong("multiplier");
                    return (int)(o1.optLong("multiplier") - o2.optLong("multiplier"));
                 }
              });
            JSONArray optArr = new JSONArray(optList);
            quesObj.put("options", optArr);
           }
           quesArr.put(quesObj);
        }
        transObj.put("questions", quesArr);
        return transObj;
    }
    
    /**
     * optLong returns a primitive, so transID is never null and this always calls addTranslation;
     * a missing translation_id arrives as 0 and therefore saves a new translation instead of
     * replacing one.
     */
    public void updateTranslation(JSONObject translationObj) throws Exception{
        Long transID = translationObj.optLong("translation_id");
        if (transID != null) {
           addTranslation(translationObj);
       }
        logger.log(Level.FINE,"Updated survey translation");    
    }
    
    /**
     * Creates the response row a survey link points to and returns its id. It returns -1 when the
     * surveyee, or the ticket's requester when surveyeeID is null, has no email address. For
     * ticket surveys it first looks for a response mapped to the ticket: with getExisting it
     * returns that id, otherwise 0. Periodic surveys may hold any number of responses per user.
     */
    public Long addResponseEntry(Long surveyID, Long surveyeeID, Long ticketID, Long groupID, Boolean getExisting) throws Exception{
        if(surveyeeID==null){
        	surveyeeID= WorkOrderUtil.getInstance().getWorkOrderRequesterID(ticketID);
        }
        DataObject userDO = sdUtil.getUserFromLRUCache(surveyeeID);
        // check if the user has an email id, if yes proceed
        Boolean containsEmail = false;
        if(userDO.containsTable("AaaContactInfo") && userDO.getRow("AaaContactInfo").get("EMAILID")!=null){
            containsEmail = true;
        }
        if(!containsEmail){
            return -1l;
        }
        Row responseRow;
        boolean newResponse = false;
        // groupID is the response type: 1 or 2 for ticket mails, by the ticket's catalog flag, or
        // 4 for periodic ones.
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
        if(typeEnum==null){
            throw new Exception("Given groupID is not an allowed value");
        }

        // for incident and service surveys first check whether a row has
        // already been created
        if(typeEnum != SurveyTypeEnum.PERIODIC){
            try{
                com.adventnet.ds.query.Criteria responseCri;
                responseCri = new com.adventnet.ds.query.Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), ticketID, com.adventnet.ds.query.QueryConstants.EQUAL);
                Long responseID = (Long)DBUtilities.getInstance().getResultObject("SurveyResponseRequestMapping", responseCri, "RESPONSEID");
                if (responseID != null) {
                    if(getExisting){
                        return responseID;
                    }
                    logger.log(Level.INFO,"survey already triggered for this woID");
                    return 0L;
                }
                newResponse = true;
            }
            catch(Exception e){
                // If the lookup fails, newResponse stays false and the method ends by returning 0,
                // as if a response already existed.
                e.printStackTrace();
                logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.");
            }
        }
        else{
            // for periodic surveys allow multiple responses
            newResponse=true;
        }
        if(newResponse){
            DataObject responseDO = ResourcesUtil.getInstance().constructDataObject();
            responseRow = new Row("Survey_Response_Main");
            responseRow.set("SURVEYID", surveyID);
            responseRow.set("TYPEID", groupID);
            // Ticket responses get SENDTIME now, which preLoadCheck needs to accept the link;
            // periodic ones store the USERID instead.
            if(typeEnum != SurveyTypeEnum.PERIODIC){
                responseRow.set("SENDTIME", new Long(System.currentTimeMillis()));
            }
            else{
                responseRow.set("USERID", surveyeeID);
            }
            if(ticketID != null && typeEnum != SurveyTypeEnum.PERIODIC){
                Row requestMapRow=new Row("SurveyResponseRequestMapping");
                // The mapping row copies the RESPONSEID value of the new response row, and both
                // rows reach the database in one update.
                requestMapRow.set("RESPONSEID", responseRow.get("RESPONSEID"));
                requestMapRow.set("WORKORDERID", ticketID);
                responseDO.addRow(requestMapRow);
            }
            responseDO.addRow(responseRow);
            ResourcesUtil.getInstance().update(responseDO);
            Long responseID = (Long) responseRow.get("RESPONSEID");
            return responseID;
        }
        return 0L;
    }
    
    /**
     * 	This method checks the survey status on the selected response Id 
     * @param responseID
     * 	the response to check
     * @throws Exception 
     * 	if survey status is not valid 
     */
    public SurveyResponseRowData preLoadCheck(Long responseID) throws Exception{
        return preLoadCheck(getSurveyResponseRow(responseID));
    }
    
    /**
     * Checks a response row in this order: missing row, already answered, no SENDTIME, expired,
     * survey no longer open. An answered row is returned with unanswered false instead of being
     * rejected; every other failure throws with a message from the resource bundle.
     */
    private SurveyResponseRowData preLoadCheck(Row respRow) throws Exception{
        if(respRow != null){
            if (respRow.get("RESPONSETIME") != null){
                logger.log(Level.INFO,"returning false resptime");
                return new SurveyResponseRowData(respRow,false);
            }
            Long sendTime = (Long) respRow.get("SENDTIME");
            // The expiry days are turned into milliseconds in long arithmetic: 365 days is
            // 31,536,000,000 ms, far above the int maximum of 2,147,483,647. With that setting a
            // response sent at time T is accepted until T + 31,536,000,000.
            int expiryPeriod = getExpiryPeriod();
            Long curTime = System.currentTimeMillis();
            if(sendTime == null){
                throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            }
            else if( sendTime + (new Long(expiryPeriod)*24*60*60*1000) < curTime ){
                logger.log(Level.INFO,"returning false expiry");
                throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
            }
            Long surveyID = (Long) respRow.get("SURVEYID");
            DataObject surveyDO = getSurveyMainDO();
            com.adventnet.ds.query.Criteria crit = new com.adventnet.ds.query.Criteria(new Column("Survey_Main", "SURVEYID"),surveyID,QueryConstants.EQUAL);
            Row surveyRow = surveyDO.getRow("Survey_Main", crit);
            Long statusID = (Long) surveyRow.get("STATUSID");
            Long typeID = (Long) surveyRow.get("TYPEID");

            // A periodic survey with a loop interval of -1 stays open whatever its status;
            // otherwise it has to be running like an incident or service survey

            if(surveyTypeEnumMap.get(typeID) == SurveyTypeEnum.PERIODIC){
                // An interval of -1 is the one-off periodic send of startSurvey, which sets the
                // survey to STOPPED right after sending; this test keeps its links usable for the
                // expiry period anyway.
                int looptime = (Integer) surveyRow.get("LOOPINTERVAL");               
                if(!(looptime==-1 || statusID.equals(SurveyStatusEnum.RUNNING.getStatusId()))){
                    logger.log(Level.INFO,"returning false statusID");
                    throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
                }
            }
            else if(surveyStatusEnumMap.get(statusID) != SurveyStatusEnum.RUNNING){
                logger.log(Level.INFO,"returning false statusID");
                throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
            }
            return new SurveyResponseRowData(respRow,true);
        }
        else{
            throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
        }
    }
    
    /**
     * Stores the answers of one response and scores it. It loads the response with its ticket
     * mapping, the survey's questions and only the option rows that fit each question's type,
     * validates every submitted answer, adds answer and comment rows, and updates the response
     * with RESULT, RESPONSETYPE, RESPONSETIME and USERID. It then updates the ticket's
     * SURVEYSTATUS and marks the survey as having a valid response. A response that already has a
     * RESULT is left alone and reported as not successful.
     */
    public SurveyResponseRowData fillUserResponse(Long respID, Long userID, JSONObject responseObj) throws Exception{
        logger.log(Level.INFO,"respiD "+respID);
        SelectQuery query = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
        query.addSelectColumn(new Column("Survey_Response_Main", "*"));
        query.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
        Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping",new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, Join.LEFT_JOIN);
        query.addJoin(joinMap);
        query.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        Join join1 = new Join ("Survey_Response_Main", "SurveyToQuestionMapping", new String[]{"SURVEYID"}, new String[]{"SURVEYID"},Join.LEFT_JOIN);
        query.addJoin(join1);
        Join join2 = new Join("SurveyToQuestionMapping", "Survey_Question",new String[] { "QUESID" }, new String[] { "QUESID" }, Join.LEFT_JOIN);
        query.addJoin(join2);

        Criteria radioCrit = new Criteria(new Column("Survey_Question", "QUESTYPE"),"Radio",QueryConstants.EQUAL);
        radioCrit = radioCrit.or(new Criteria(new Column("Survey_Question", "QUESTYPE"),"binaryValue",QueryConstants.EQUAL));
        radioCrit=radioCrit.and(new Criteria(new Column("Survey_Question", "QUESID"),new Column("Survey_Radio_Option", "QUESID"), QueryConstants.EQUAL));
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option",radioCrit, Join.LEFT_JOIN);
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addJoin(join3);

        Criteria ratingCrit = new Criteria(new Column("Survey_Question", "QUESTYPE"),"Rating",QueryConstants.EQUAL);
        ratingCrit = ratingCrit.or(new Criteria(new Column("Survey_Question", "QUESTYPE"),"starRating",QueryConstants.EQUAL));
        ratingCrit=ratingCrit.and(new Criteria(new Column("Survey_Question", "QUESID"),new Column("Survey_Rating_Option", "QUESID"), QueryConstants.EQUAL));

        Join join4   = new Join("Survey_Question", "Survey_Rating_Option",ratingCrit, Join.LEFT_JOIN);
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));
        query.addJoin(join4);

        com.adventnet.ds.query.Criteria c1 = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Response_Main", "RESPONSEID"), respID, QueryConstants.EQUAL);
        query.setCriteria(c1);

        DataObject respDO = DataAccessUtil.getInstance().get(query);
        logger.log(Level.FINE,"rsponse do is "+respDO.toString());
        // noOfMandatory starts at the number of mandatory questions and drops by one for each
        // answered mandatory one; anything left afterwards means a mandatory question was not
        // submitted.
        Long noOfMandatory=0l;
        int numSkipped=0,responseType=0;
        int totalQuetions=respDO.size("Survey_Question");
        Iterator it = respDO.getRows("Survey_Question");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            if (r != null && Boolean.TRUE.equals(r.get("ISMANDATORY"))) {
                noOfMandatory++;
            }
        }
        Row respRow = respDO.getRow("Survey_Response_Main");
        SurveyResponseRowData responseRowData = new SurveyResponseRowData(respRow);

        // RESULT stays null until a fill or skip sets it, so it marks an untouched response.
        if(respRow != null && respRow.get("RESULT") == null){
            DataObject ansDO = ResourcesUtil.getInstance().constructDataObject();
            Long surveyID   = (Long) respRow.get("SURVEYID");
            JSONArray ansArr = responseObj.optJSONArray("answers");
            for (int i = 0 ; i < ansArr.length() ; i++){
                Row ansRow = new Row ("Survey_Response_Answer");
                ansRow.set("RESPONSEID", respID);
                Long quesID = ansArr.optJSONObject(i).optLong("question_id");
                String type = ansArr.optJSONObject(i).optString("type");
                // optLong returns 0 for a missing or non-numeric value, and 0 means the question
                // was skipped.
                Long val = ansArr.optJSONObject(i).optLong("value");
                com.adventnet.ds.query.Criteria c2 = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Question", "QUESID"), quesID, QueryConstants.EQUAL);
                Row quesRow = respDO.getRow("Survey_Question", c2);
                if (quesRow == null) {
                    throw new Exception(bnd.getString("sdp.admin.survey.fill.error.invalidquestion"));
                }
                boolean is_mandatory = (Boolean) quesRow.get("ISMANDATORY");
                if (is_mandatory) {
                    if (val == null || val == 0) {
                        throw new Exception(bnd.getString("sdp.admin.survey.fill.error.fillmandatory") + " " + (i + 1));
                    }
                    noOfMandatory--;
                }
                String answer = "";
                if (val != null && val != 0) {
                    if ("starRating".equals(type) || "Rating".equals(type)) {
                        Row ratingRow = respDO.getRow("Survey_Rating_Option", quesRow);
                        Integer maxVal = (Integer) ratingRow.get("MAX_VAL");
                        Integer minVal = (Integer) ratingRow.get("LEAST_VAL");
                        // A rating answer is stored as the percentage of the maximum, for example
                        // 4 of 5 gives 80; the value must lie between LEAST_VAL and MAX_VAL when
                        // both are set.
                        answer = (100*(val)/maxVal)+"";
                        if (maxVal != null && minVal != null && (val < minVal || val > maxVal)) {
                            throw new Exception("sdp.admin.survey.fill.error.invalidresponse sr got: " + val);
                        }
                    } else if ("Radio".equals(type) || "binaryValue".equals(type)) {
                        // A radio value is an option's multiplier: the text of the option with
                        // that multiplier is stored, and a value above the largest multiplier is
                        // rejected. For options with multipliers 1, 2 and 3, a value of 2 stores
                        // the second option's text and 4 throws.
                        Iterator radioIt = respDO.getRows("Survey_Radio_Option", quesRow);
                        Integer maxVal = 0;
                        while (radioIt.hasNext()) {
                            Row rr = (Row)radioIt.next();
                            Integer mult=(Integer)rr.get("MULTIPLIER");
                            if(mult!=null && mult>maxVal){
                                maxVal=mult;
                            }
                            if(val.longValue()==mult.intValue()){
                                answer=(String)rr.get("OPTIONTEXT");
                            }
                        }
                        if (val > maxVal) {
                            throw new Exception("sdp.admin.survey.fill.error.invalidresponse radio got:" + val);
                        }

                    }
                }
                else{
                    // numSkipped counts submitted answers with value 0; questions left out of the
                    // array are not counted.
                    numSkipped++;
                }
                ansRow.set("QUESID", quesID);
                ansRow.set("TYPE", type);
                ansRow.set("VALUE", val);
                ansRow.set("ANSWER", answer);
                ansDO.addRow(ansRow);
            }
            // For example 3 mandatory questions with 2 answered leaves 1, which is added to the
            // error message.
            if(noOfMandatory>0){
                throw new Exception(bnd.getString("sdp.admin.survey.fill.error.fillmandatory")+" "+noOfMandatory);
            }
            // RESPONSETYPE 1 means every submitted question answered, 2 some skipped, 3 all
            // skipped; numSkipped equals the survey's question count only when every question was
            // submitted with 0. For 5 questions, 5 zero answers give 3 while 3 zero answers give
            // 2. A comment lifts 3 to 2 below.
            responseType=1;
            if(numSkipped>0){
                responseType=2;
                if(numSkipped == totalQuetions){
                    responseType=3;
                }
            }
            String comment=responseObj.optString("response_comment");
            if(comment!=null && !comment.isEmpty()){
                Row commentRow = new Row("Survey_Response_Comment");
                commentRow.set("RESPONSEID", respID);    
                commentRow.set("COMMENTTEXT", comment);
                ansDO.addRow(commentRow);
                if(responseType==3){
                    responseType=2;
                }
            }
            int responseResult = 0;
            // without any answer or comment nothing is stored and the result stays 0
            if(responseType != 3 || (comment != null && !comment.isEmpty() ) ){
                ResourcesUtil.getInstance().add(ansDO);
                // calculateResponseResult averages the answered percentages into the whole-number
                // RESULT.
                responseResult = calculateResponseResult(surveyID, ansArr);
            }

            /* when no user is given, take the on-behalf-of user of the request mapped to the response */
            Row mapRow=respDO.getRow("SurveyResponseRequestMapping");
            // Without a user id the on-behalf-of user of the mapped ticket is recorded; a response
            // with no mapping keeps the given value, even null.
            userID = (userID == null && mapRow !=null)?WorkOrderUtil.getInstance().getWorkOrderOBOID((Long)mapRow.get("WORKORDERID")):userID;
            respRow.set("USERID", userID);
            
            respRow.set("RESPONSETIME", (System.currentTimeMillis()));
            respRow.set("RESULT",responseResult);
            respRow.set("RESPONSETYPE",responseType);
            respDO.updateRow(respRow);
            ResourcesUtil.getInstance().update(respDO);
            if(mapRow!=null){
                // The ticket's SURVEYSTATUS becomes 3 for a fully skipped response and 2
                // otherwise; skipUserResponse writes 3.
                int surveyStatus = 2;
                if(responseType==3){
                    surveyStatus=3;
                }
                Long woID=(Long)mapRow.get("WORKORDERID");
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", surveyStatus, woID);
            }
            DataObject surveyDO = getSurveyMainDO();
            com.adventnet.ds.query.Criteria crit = new com.adventnet.ds.query.Criteria(new Column("Survey_Main", "SURVEYID"),surveyID,QueryConstants.EQUAL);
            Row sRow = surveyDO.getRow("Survey_Main", crit);
            /* Mark the survey as having received a valid response. */
            if (sRow != null && responseType != 3) {
                // Only the first response that is not fully skipped writes the row; deleteSurvey
                // reads this flag to choose between removing and flagging a survey.
                int validResp = (int) sRow.get("VALID_RESPONSES");
                if (validResp == 0) {
                    sRow.set("VALID_RESPONSES", 1);
                    surveyDO.updateRow(sRow);
                    ResourcesUtil.getInstance().update(surveyDO);
                }
            }
            responseRowData.successOperation(true);
        }
        else{
            responseRowData.successOperation(false);
        }
        return responseRowData;
    }

	/**
	 * Returns false when the response does not exist, already has a RESPONSETIME or cannot be
	 * saved; otherwise it stamps the response as skipped and returns true.
	 */
	public boolean skipUserResponse(Long respId, Long userId){
		
		// The response is stamped as answered with RESULT 0 and RESPONSETYPE 3, the values
		// fillUserResponse stores when every question is skipped, so reports count it as skipped.
		// USERID falls back to the ticket's on-behalf-of user as in fillUserResponse, and any
		// exception is printed and turned into false.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			query.addSelectColumn(new Column("Survey_Response_Main", "*"));
			query.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
			Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, Join.LEFT_JOIN);
			query.addJoin(joinMap);
			
			Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), respId, QueryConstants.EQUAL);
			query.setCriteria(c1);
			DataObject respDO = DataAccessUtil.getInstance().get(query);
			logger.log(Level.INFO,"skipDO: "+respDO);
			Row respRow = respDO.getRow("Survey_Response_Main");
			if(respRow==null || respRow.get("RESPONSETIME")!=null){
				return false;
			}
			Row mapRow = respDO.getRow("SurveyResponseRequestMapping");
			
			userId = userId==null && mapRow!=null ? WorkOrderUtil.getInstance().getWorkOrderOBOID((Long)mapRow.get("WORKORDERID")) : userId;
			respRow.set("USERID", userId);
			respRow.set("RESPONSETIME", Long.valueOf(System.currentTimeMillis()));
			respRow.set("RESULT", Integer.valueOf(0));
			respRow.set("RESPONSETYPE", Integer.valueOf(3));
			respDO.updateRow(respRow);
			ResourcesUtil.getInstance().update(respDO);
			
			if(mapRow!=null){
				Long woID = (Long)mapRow.get("WORKORDERID");
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 3, woID.longValue());	
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Averages answer scores as fractions of each question's maximum and returns a whole
	 * percentage. Each answer adds value / max; a missing value is NaN and is left out of the
	 * divisor, while value 0 counts as a score of 0. For example a rating of 4 out of 5 (0.8) and
	 * a radio multiplier of 2 out of 4 (0.5) give 1.3, and (int)(130) / 2 = 65. With no scored
	 * answers it returns 0.
	 */
	private int calculateResponseResult(Long surveyID, JSONArray ansArr) throws Exception{
		logger.log(Level.INFO, "inside calculateResponseResult");
		DataObject surveyDO = getSurveyDO(surveyID, "default");
		double satisfaction = 0;
		int i=0;
		int j=0;
		for(i=0;i<ansArr.length();i++){
			double score=0;
			double max_score=0;
			String type = ansArr.optJSONObject(i).optString("type");
			Long quesID = ansArr.optJSONObject(i).optLong("question_id");
			logger.log(Level.INFO, "quesID is"+quesID);
			score = ansArr.optJSONObject(i).optDouble("value");
			if(Double.isNaN(score)){
				j++;
				continue;
			}
			max_score = getMaxValue(surveyDO, quesID, type);
			logger.log(Level.INFO, "max_score is"+max_score);
			logger.log(Level.INFO, "score is"+score);
			satisfaction += (score/max_score);
			logger.log(Level.INFO, "satisfaction is"+satisfaction);
		}
		int multiplier = i-j;
		if(multiplier==0){
			return 0;
		}else{
		// The cast applies to satisfaction * 100 before the integer division, so the result is
		// truncated twice: 1.335 * 100 = 133.5 becomes 133, and 133 / 2 = 66.
		return (int)(satisfaction*100)/multiplier;
		}
	}
	
	/**
	 * Returns the largest MULTIPLIER among a radio question's options, MAX_VAL for a rating
	 * question, and 0 for any other type.
	 */
	private int getMaxValue(DataObject surveyDO, Long quesID, String type) throws Exception{
		
		int val = 0;
		if(type.equals("Radio") || type.equals("binaryValue")){
			
			Iterator itr = surveyDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, QueryConstants.EQUAL));
			int maxval = 0;
			int tempVal=0;
			
			while(itr.hasNext()){
				Row radioRow = (Row) itr.next();
			    tempVal = (Integer) radioRow.get("MULTIPLIER");
			    if(maxval == 0 || maxval<tempVal){
			    	
			    	maxval = tempVal;
			    }
		     
		   }
			val = maxval;
		}
		else if(type.equals("Rating") || type.equals("starRating")){
			Row ratingRow = surveyDO.getRow("Survey_Rating_Option",new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, QueryConstants.EQUAL));
			val = (Integer) ratingRow.get("MAX_VAL"); 
		} 
		return val;
		
	}
	
    /**
     * Builds the report query over responses that have a RESULT, that is answered or skipped ones.
     * type 1 to 4 filters the response TYPEID, with 3 meaning 1 and 2 because ticket responses are
     * stored as 1 or 2 by the catalog flag; other values, such as 0, apply no type filter. A null
     * id array, a zero date or a zero bound disables that filter.
     */
    public SelectQuery selectResponses(Long type, Long[] surveyIDS, Long fromDate, Long toDate, Long[] queueIDS, Long[] technicianIDS, int low_satisfaction, int high_satisfaction) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
		sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "*"));
		Join joinMap = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, Join.LEFT_JOIN);
		sq.addJoin(joinMap);
		sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "*"));
		Join join0 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, Join.LEFT_JOIN); 
		sq.addJoin(join0);
        Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESULT"), null, QueryConstants.NOT_EQUAL);
        if(type < 5 && type > 0){
        	if(type == 3){
        		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), new Long[]{Long.valueOf(1L), Long.valueOf(2L)}, QueryConstants.IN));
        	}
        	else{
        		c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), type, QueryConstants.EQUAL));
        	}
        }
        if(surveyIDS != null){
        	c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "SURVEYID"), surveyIDS, QueryConstants.IN));
		}
		if(fromDate>0){
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), fromDate, QueryConstants.GREATER_EQUAL));
		}
		// toDate names a day: 86,399,000 ms is 23 h 59 min 59 s, so a toDate at midnight covers
		// that whole day up to its last second.
		if(toDate>0){
			// extend to the end of the given day
			toDate = toDate+86399000l;
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, QueryConstants.LESS_EQUAL));
		}
		// Queue and technician filters left-join the ticket tables through the response's ticket
		// mapping; responses without a mapping have null there and drop out whenever one of these
		// filters is set.
		if(queueIDS != null){
			sq.addSelectColumn(new Column("WorkOrder_Queue","WORKORDERID"));
			sq.addSelectColumn(new Column("WorkOrder_Queue","QUEUEID"));
			 Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },Join.LEFT_JOIN);
		     sq.addJoin(join1);
			c1 = c1.and(new Criteria(new Column("WorkOrder_Queue", "QUEUEID"), queueIDS, QueryConstants.IN));
		}if(technicianIDS != null){
			sq.addSelectColumn(new Column("WorkOrderStates","OWNERID"));
			sq.addSelectColumn(new Column("WorkOrderStates","WORKORDERID"));
			Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },Join.LEFT_JOIN);
			sq.addJoin(join1);
			c1 = c1.and(new Criteria(new Column("WorkOrderStates", "OWNERID"), technicianIDS, QueryConstants.IN));
		}if(low_satisfaction>0){
			// Both satisfaction bounds are inclusive and 0 disables them, so 25 and 50 keep
			// results 25 through 50.
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), Integer.valueOf(low_satisfaction), QueryConstants.GREATER_EQUAL));
		}if(high_satisfaction>0){
			c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), Integer.valueOf(high_satisfaction), QueryConstants.LESS_EQUAL));
		}
		sq.setCriteria(c1);
		SortColumn asc = new SortColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"), true);
		sq.addSortColumn(asc);
		return sq;
    }

    /**
     * Runs the report query once and derives both the response-type summary and the satisfaction
     * bands from the same rows.
     */
    public JSONObject getReportChart(SelectQuery sq) throws Exception {

        JSONObject responseObj = new JSONObject();

        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "responseDO is "+responseDO.toString());

        responseObj.put("summary", getSummaryDetails(responseDO));
        responseObj.put("satisfaction_level", getSatisfactionLevel(responseDO));
        
        return responseObj;
    }

	/**
	 * Pages through responses, leaving out skipped ones. The criteria and range are set on the
	 * caller's query object itself, so that object keeps them after this call.
	 */
	public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {

		JSONObject responseObj = new JSONObject();
		String reportType = "userBased";
		
		Criteria crit = sq.getCriteria();
		// leave out skipped responses
		crit=crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));
		sq.setCriteria(crit);
		
		Range range = new Range(offset + 1, limit);
		sq.setRange(range);
		DataObject responseDO = DataAccessUtil.getInstance().get(sq);
		if(reportType.equals("userBased")){
			JSONArray responseArr = getResponseList(responseDO);
			responseObj.put("responses", responseArr);
		}
		return responseObj;
	}
	
	
	/**
	 * Aggregates answers per question from a data object holding questions, options and answers.
	 * Rating aggregate = total * 100 / (count * max), so ratings 4, 5 and 3 out of 5 give 1200 /
	 * 15 = 80. Radio counts clicks per answer VALUE, looks them up by each option's OPTIONID, and
	 * computes the sum of multiplier * clicks * 100 / (largest multiplier * answers); clicks 1 and
	 * 3 on multipliers 1 and 2 give 700 / 8 = 87. Other types get no aggregate.
	 */
	public JSONArray getQuestionsReport(DataObject responseDO) throws Exception{
		
		JSONArray ques_list = new JSONArray();
		Iterator itr = responseDO.getRows("Survey_Question");
		while(itr.hasNext()){
			Row quesRow = (Row) itr.next();
			Long quesID = (Long) quesRow.get("QUESID");
			String ques_text = (String)quesRow.get("QUESTEXT");
			String ques_type = (String)quesRow.get("QUESTYPE");
			
			JSONObject response_aggregate = new JSONObject();
			response_aggregate.put("question_id",quesID );
			response_aggregate.put("question_text",ques_text);
			response_aggregate.put("question_type", ques_type);
			Criteria c1 = new Criteria(new Column("Survey_Response_Answer", "QUESID"), quesID, QueryConstants.EQUAL);
			Iterator itr2 = responseDO.getRows("Survey_Response_Answer", c1);
			if(ques_type.equals("Rating")){
				int count = 0;
				int total_rating = 0;
				Row ratingRow = responseDO.getRow("Survey_Rating_Option",new Criteria(new Column("Survey_Rating_Option", "QUESID"), quesID, QueryConstants.EQUAL));
				int max_val = (Integer) ratingRow.get("MAX_VAL");
			    while(itr2.hasNext()){
			    	Row ansRow = (Row) itr2.next();
			    	int rating = (Integer)ansRow.get("VALUE");
			        total_rating += rating ; 
			        count++;
			    }
			    response_aggregate.put("aggregate", count == 0 ? 0 : (total_rating*100)/(count*max_val));
				}
			if(ques_type.equals("Radio")){
				int max_val = 0;
				int total_val = 0;
				int total_count = 0;
				Map countMap = new HashMap();
				JSONArray optArray = new JSONArray();
				while(itr2.hasNext()){
					Row ansRow = (Row) itr2.next();
			    	Long optionNo = (Long)ansRow.get("VALUE");
			    	int count = 0;
			    	if(countMap.containsKey(optionNo.toString())){
			    		count = (Integer)countMap.get(optionNo.toString());
			    		count++;
			    	}else{
			    		count=1;
			    	}
			    	total_count++;
			    	countMap.put(optionNo.toString(), count);
				}
				Iterator itr3 = responseDO.getRows("Survey_Radio_Option",new Criteria(new Column("Survey_Radio_Option", "QUESID"), quesID, QueryConstants.EQUAL));
				while(itr3.hasNext()){
					Row optRow = (Row) itr3.next();
					JSONObject optObj = new JSONObject();
					Long optID = (Long) optRow.get("OPTIONID");
					optObj.put("option_id",optID);
					optObj.put("option_text", (String) optRow.get("OPTIONTEXT"));
					Integer clickCount = (Integer) countMap.get(optID.toString());
					int clicks = clickCount == null ? 0 : clickCount;
					optObj.put("clicks", clicks);
					
					int multiplier = (Integer) optRow.get("MULTIPLIER");
					total_val += multiplier*clicks;
					if(multiplier>max_val){
						max_val=multiplier;
					}
					optArray.put(optObj);
				}
				int aggregate = total_count == 0 ? 0 : ((total_val*100)/(max_val*total_count));
				response_aggregate.put("aggregate",aggregate);
				response_aggregate.put("option_list",optArray);
			}
			ques_list.put(response_aggregate);
		}
		return ques_list;
	}
	
	
	/**
	 * Renders each response with the requester's full name, email, phone text and VIP flag, the
	 * result, the response date formatted for the current viewer, and a comment of at most 150
	 * characters: a longer one keeps its first 147 and gets ... appended.
	 */
	public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
		JSONArray responseArr = new JSONArray();
		Long userID = sdUtil.getUserId();
		while (itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			Long requesterid = (Long) responseRow.get("USERID");
			DataObject userDO = sdUtil.getUserFromLRUCache(requesterid);
			String reqName = userDO.getRow("AaaUser").get("FIRST_NAME").toString();
			JSONObject responseObj = new JSONObject();
			Long responseID = (Long)responseRow.get("RESPONSEID");
			responseObj.put("id", responseID);
			responseObj.put("requester_id", requesterid);
			responseObj.put("requester_name", reqName);
			JSONObject requesterObject = new JSONObject();
			String middleName = (String) userDO.getRow("AaaUser").get("MIDDLE_NAME");
			String lastName = (String) userDO.getRow("AaaUser").get("LAST_NAME");
			if(middleName != null && !middleName.trim().contentEquals("")){
				reqName = reqName + " " + middleName;
			}
			if(lastName != null && !lastName.trim().contentEquals("")){
				reqName = reqName + " " + lastName;
			}
			requesterObject.put("fullname", reqName);
			if(userDO.containsTable("AaaContactInfo")){
				requesterObject.put("email", (String) userDO.getRow("AaaContactInfo").get("EMAILID"));
				String phone = (String) userDO.getRow("AaaContactInfo").get("LANDLINE");
				String mobileNo = (String) userDO.getRow("AaaContactInfo").get("MOBILE");
				// Phone text combines landline and mobile: both give landline, mobile; one gives
				// that one; neither gives an empty string.
				if(phone == null || phone.trim().contentEquals("")){
					if(mobileNo != null && !mobileNo.trim().contentEquals("")){
						phone = mobileNo;
					}else{
						phone = "";
					}
				}else{
					if(mobileNo != null && !mobileNo.trim().contentEquals("")){
						phone = phone + ", " + mobileNo;
					}
				}
				requesterObject.put("phone", phone);
			}
			if(userDO.containsTable("SDUser")){
				requesterObject.put("is_vip_user", (Boolean) userDO.getRow("SDUser").get("ISVIPUSER"));
			}
			responseObj.put("requester", requesterObject);
			responseObj.put("result", responseRow.get("RESULT"));
			responseObj.put("time", HdServiceDeskUtil.getDateAsString(userID, (Long)responseRow.get("RESPONSETIME"),"N/A"));
			
			Row commentRow = responseDO.getRow("Survey_Response_Comment", new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), responseID, QueryConstants.EQUAL));
			if(commentRow!=null){
				String commentText = commentRow.get("COMMENTTEXT").toString();
				if(commentText.length() > 150){
					commentText = commentText.substring(0,147)+"...";
				}
				responseObj.put("comment", commentText);
			}
			responseArr.put(responseObj);
		}
		return responseArr;
	}
	
	/**
	 * Returns the Survey_Response_Main row for an id, or null when none exists.
	 */
	public Row getSurveyResponseRow(Long responseID) throws Exception{
		
		SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
		sq.addSelectColumn(new Column("Survey_Response_Main","*"));
		sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), responseID, QueryConstants.EQUAL));
		DataObject responseDO = DataAccessUtil.getInstance().get(sq);
		Row responseRow = responseDO.getRow("Survey_Response_Main");
		return responseRow;
	}

	/**
	 * Counts completed (type 1), partial (2) and skipped (3) responses for the report chart;
	 * totalResponses covers only the first two, and hasResponse is true when any count is
	 * non-zero. For 3 completed, 1 partial and 2 skipped it reports a total of 4.
	 */
	public JSONObject getSummaryDetails(DataObject responseDO) throws Exception{
		
		Iterator itr = responseDO.getRows("Survey_Response_Main");
		int total = 0, partial = 0, completed = 0, skipped=0;
		while(itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			int type = (Integer) responseRow.get("RESPONSETYPE");
			switch(type){
			case 1:
				completed++;
				total++;
				break;
			case 2:
				partial++;
				total++;
				break;
			case 3:
				skipped++;
			}
	    }
		JSONArray summaryArr = new JSONArray();
		JSONObject completedObj = new JSONObject();
		completedObj.put("label", bnd.getString("sdp.admin.survey.response.type.completed") + " " + completed);
		completedObj.put("value", completed);
		completedObj.put("color", "#78c09f");
		summaryArr.put(completedObj);
		JSONObject partialObj = new JSONObject();
		partialObj.put("label", bnd.getString("sdp.admin.survey.response.type.partial") + " " + partial);
		partialObj.put("value", partial);
		partialObj.put("color", "#f4af89");
		summaryArr.put(partialObj);
		JSONObject skippedObj = new JSONObject();
		skippedObj.put("label", bnd.getString("sdp.admin.survey.response.type.skipped") + " " + skipped);
		skippedObj.put("value", skipped);
		skippedObj.put("color", "#e87f7f");
		summaryArr.put(skippedObj);
		
		boolean hasResponse = (skipped > 0 ||  total>0);
		
		JSONObject summaryObj = new JSONObject();
		summaryObj.put("totalResponses", total);
		summaryObj.put("hasResponse", hasResponse);
		summaryObj.put("summary", summaryArr);
		
		return summaryObj;
	}
	
	/**
	 * Sorts results into bands above 75, 51 to 75, 26 to 50 and 1 to 25; a result of 0, as stored
	 * for skipped responses, joins no band and is left out of the average. For results 80, 60 and
	 * 0 the bands hold 1, 1, 0, 0 and the aggregate is 140 / 2 = 70%. With no positive result the
	 * aggregate is the number 0 instead of a string.
	 */
	public JSONObject getSatisfactionLevel(DataObject responseDO) throws Exception{
		Iterator itr = responseDO.getRows("Survey_Response_Main");
		int sum = 0, count = 0;
		int above75 = 0, above50 = 0, above25 = 0, below25 = 0;
		while(itr.hasNext()) {
			Row responseRow = (Row) itr.next();
			logger.log(Level.FINE, "Current Row is "+ responseRow.toString());
			int result = (Integer) responseRow.get("RESULT");
			if(result > 75){
				above75++;
			}
			else if(result <= 75 && result>50){
				above50++;
			}
			else if(result <= 50 && result>25){
				above25++;
			}
			else if(result > 0){
				below25++;
			}
			sum += result;
			if(result>0){
				count++;
			}
		}
		JSONArray levelArr = new JSONArray();
		JSONObject above75Obj = new JSONObject();
		above75Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.75") + " " + above75);
		above75Obj.put("value", above75);
		above75Obj.put("color", "#78c09f");
		levelArr.put(above75Obj);
		JSONObject above50Obj = new JSONObject();
		above50Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.50") + " " + above50);
		above50Obj.put("value", above50);
		above50Obj.put("color", "#81a4f1");
		levelArr.put(above50Obj);
		JSONObject above25Obj = new JSONObject();
		above25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.25") + " " + above25);
		above25Obj.put("value", above25);
		above25Obj.put("color", "#f4af89");
		levelArr.put(above25Obj);
		JSONObject below25Obj = new JSONObject();
		below25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.0") + " " + below25);
		below25Obj.put("value", below25);
		below25Obj.put("color", "#e87f7f");
		levelArr.put(below25Obj);
		JSONObject levelObj = new JSONObject();
		if(count == 0){
			levelObj.put("aggregate", 0);
		}
		else{
			levelObj.put("aggregate", ""+(sum/count)+"%");
		}
		levelObj.put("levels", levelArr);
		
		return levelObj;
	}

    /**
     * Returns one response with the survey's questions in the default language, each carrying its
     * stored VALUE as answer, plus result, surveyee, time and comment. Ticket title and technician
     * appear only when the response is mapped to a ticket; sendSurveyResultNotification reads
     * ticket_id, ticket_title and tech_id from here.
     */
    public JSONObject getResponseDetails(Long respID) throws Exception {
        JSONObject responseDetails = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "*"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "*"));
        sq.addSelectColumn(new Column("Survey_Response_Comment", "*"));
        sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
        sq.addSelectColumn(new Column("WorkOrder", "*"));
        sq.addSelectColumn(new Column("WorkOrderStates", "*"));
        Join join1 = new Join("Survey_Response_Main", "Survey_Response_Answer", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, Join.LEFT_JOIN);
        sq.addJoin(join2);
        Join join3 = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, Join.LEFT_JOIN);
        sq.addJoin(join3);
        Join join4 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(join4);
        Join join5 = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(join5);
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), respID, QueryConstants.EQUAL));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        DataObject surveyDO = getSurveyDO(surveyID, "default");
        JSONArray quesArray = getQuestions(surveyDO, "default", 0);
        for(int i=0;i<quesArray.length();i++) {
            int quesID = quesArray.getJSONObject(i).optInt("id");
            Row answerRow = responseDO.getRow("Survey_Response_Answer", new Criteria(new Column("Survey_Response_Answer", "QUESID"), quesID, QueryConstants.EQUAL));
            if(answerRow!=null){
                quesArray.getJSONObject(i).put("answer", answerRow.get("VALUE"));
            }
        }
        String surveyName = (String) surveyDO.getRow("Survey_Main").get("SURVEYNAME");
        responseDetails.put("survey_name", surveyName);
        responseDetails.put("questions", quesArray);
        responseDetails.put("result", responseRow.get("RESULT"));
        Long userID = (Long) responseRow.get("USERID");
        responseDetails.put("surveyee_id", userID);
        DataObject userDO = sdUtil.getUserFromLRUCache(userID);
        String surveyeeName = (String) userDO.getRow("AaaUser").get("FIRST_NAME");
        Boolean isVipUser = (Boolean) userDO.getRow("SDUser").get("ISVIPUSER");

        responseDetails.put("surveyee_name", surveyeeName);
        responseDetails.put("is_vip_user", isVipUser);
        responseDetails.put("response_time", responseRow.get("RESPONSETIME"));
        Row commentRow = responseDO.getRow("Survey_Response_Comment");
        if(responseDO.containsTable("WorkOrder")) {
            Row woRow = responseDO.getRow("WorkOrder");
            responseDetails.put("ticket_id", (Long) woRow.get("WORKORDERID"));
            responseDetails.put("ticket_title", (String) woRow.get("TITLE"));
            Row wosRow = responseDO.getRow("WorkOrderStates");
            Long techID = (Long) wosRow.get("OWNERID");
            responseDetails.put("tech_id", techID);
            responseDetails.put("tech_name", sdUtil.getUserName(techID));
        }
        if(commentRow !=null){
            responseDetails.put("response_comment", commentRow.get("COMMENTTEXT"));
        }

        return responseDetails;
    }

    /**
     * Returns the LANGUAGEID of a SurveyLanguages row whose LOCALE contains the given text, or
     * null when none does.
     */
    public Long getLangIdFromLocale(String locale)
            throws Exception {
        Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP("SurveyLanguages", new Criteria(
                Column.getColumn("SurveyLanguages", "LOCALE"), locale, QueryConstants.CONTAINS), "LANGUAGEID");
        return LangID;
    }

    /**
     * Picks the survey locale: an explicit locale wins, otherwise language and country joined with
     * an underscore. The result is an active locale or default.
     */
    public String getLocale(String locale,String lang,String country) throws Exception {

        String match = "default";
        if((locale!=null)&&(!"".equals(locale))) {
            match = getMatch(locale);
        } else {
            String locMatch=lang+"_"+country;
            match = getMatch(locMatch);
        }
        return match;
    }
    /**
     * An exact match wins; otherwise an active locale sharing the two-letter language prefix is
     * used, except for zh and pt, which only accept exact matches. For example de_AT with de_DE
     * active gives de_DE, while pt_PT with only pt_BR active gives default. Hashtable keys have no
     * fixed order, so with several locales of one language the one chosen is not defined.
     */
    private String getMatch(String locale) throws Exception{

        String language=""; String matchLocale="";
        Hashtable aLangHT=getActiveLanguages();
        Set aLidSet=aLangHT.keySet();
        if(aLidSet!=null && aLidSet.contains(locale)){
            return locale;
        }else{
            language=locale.substring(0,2);
            Iterator aLidit=aLidSet.iterator();

            while(aLidit.hasNext()){
                String tempString=(String)aLidit.next();
                if(language.equals(tempString.substring(0,2)) && (!(language.equals("zh") || language.equals("pt")))){
                    return tempString;
                }
            }
            matchLocale="default";
        }
        return matchLocale;

    }
    /**
     * Maps LOCALE to LANGUAGE for every SurveyLanguages row; on a database error it logs and
     * returns an empty table, which makes getMatch answer default.
     */
    private Hashtable getActiveLanguages() throws Exception{
        Hashtable activeLanguages=new Hashtable();
        try{
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyLanguages"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "*"));
            DataObject actLangDO = DataAccessUtil.getInstance().get(sql);
            Iterator alit=actLangDO.getRows("SurveyLanguages");
            while(alit.hasNext()){
                Row alr=(Row)alit.next();
                String alangid=(String)alr.get("LOCALE");
                String alang=(String)alr.get("LANGUAGE");
                activeLanguages.put(alangid, alang);
            }
        }
        catch(Exception e)  {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while getting the Active languages Hashtable");
        }
        return activeLanguages;
    }

    /**
     * Finds the first survey in the stored order that is running, fits the ticket's type and whose
     * criteria match the ticket, then applies its mode. Mode 1 sends for every ticket. Modes 2, 3
     * and 4 re-run the survey's query over tickets with WorkOrderStates STATUSID 3, narrowed for
     * mode 3 to the requester and for mode 4 to the technician, and pick the survey when this
     * ticket is among the rows and their count is a multiple of LOOPINTERVAL; 6 rows with an
     * interval of 3 qualify.
     */
    private Row getMatchingSurvey(DataObject woDO) throws Exception {
        Row wRow = woDO.getRow("WorkOrder");
        Row wsRow = woDO.getRow("WorkOrderStates");
        long ownerID = (Long) wsRow.get("OWNERID");
        boolean serviceSurvey = (Boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), QueryConstants.EQUAL);

        if(!serviceSurvey) {
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENT.getTypeId(), QueryConstants.EQUAL);
            c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), QueryConstants.EQUAL));
            c1 = c1.and(c2);
        }
        else{
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.SERVICE.getTypeId(), QueryConstants.EQUAL);
            c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), QueryConstants.EQUAL));
            c1 = c1.and(c2);
        }

        DataObject listDO = SurveyUtil.getInstance().getSurveyListDO();
        logger.log(Level.FINE, "listDO is " + listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        for(int i=0;i<orderArr.length();i++) {
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surID, QueryConstants.EQUAL);
            surveyCrit = surveyCrit.and(c1);
            Row sRow = listDO.getRow("Survey_Main", surveyCrit);
            if(sRow != null) {
                Long woID = (Long) wRow.get("WORKORDERID");
                Long requesterID = (Long) wRow.get("REQUESTERID");
                Long surveyID = (Long) sRow.get("SURVEYID");
                Long groupID = (Long) sRow.get("TYPEID");
                Long queryID = (Long) sRow.get("QUERYID");
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria crit = sq.getCriteria();

                if(matches(woDO, crit)) {
                    int freq = (Integer) sRow.get("LOOPINTERVAL");

                    Criteria woCrit = null;
                    if(crit != null) {
                        woCrit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), 3, QueryConstants.EQUAL));
                    }
                    else {
                        woCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), 3, QueryConstants.EQUAL);
                    }
                    // groupID 3 is INCIDENTNSERVICE, which counts catalog and non-catalog tickets
                    // together; the other types count only tickets of this ticket's kind.
                    if(groupID!=3){
                        if(serviceSurvey) {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                        }
                        else {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                        }
                    }

                    int mode = (Integer) sRow.get("SURVEYMODE");

                    if(mode == 1) {//send for all
                        return sRow;
                    }
                    else if((mode == 2) || (mode == 3)) {//every x th request or x th for a requester
                        if(mode == 3) {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, QueryConstants.EQUAL));
                        }
                        sq.setCriteria(woCrit);
                        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        DataObject listDo= DataAccessUtil.getInstance().get(sq);
                        Iterator itr2 = listDo.getRows("WorkOrder");
                        int count =0;
                        int match=0;
                        // Every row is counted, while the flag remembers whether this ticket
                        // appeared among them.
                        while(itr2.hasNext()) {
                            count++;
                            if(match == 0) {
                                Row woRow = (Row)itr2.next();
                                Long id = (Long) woRow.get("WORKORDERID");
                                if(woID.equals(id)) {
                                    match =1;
                                }
                            }
                            else {
                                Row woRow = (Row)itr2.next();
                            }
                        }
                        if((match == 1) && (count%freq == 0)) {
                            return sRow;
                        }
                    }
                    else if(mode == 4) {//send for a Tech
                        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                        woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, QueryConstants.EQUAL));
                        sq.setCriteria(woCrit);
                        DataObject listDo= DataAccessUtil.getInstance().get(sq);
                        int count =0;
                        int match=0;
                        Iterator itr2 = listDo.getRows("WorkOrderStates");
                        while(itr2.hasNext()) {
                            count++;
                            if(match == 0) {
                                Row woRow = (Row)itr2.next();
                                Long id = (Long) woRow.get("WORKORDERID");
                                if(woID.equals(id)) {
                                    match =1;
                                }
                            }
                            else {
                                Row woRow = (Row)itr2.next();
                            }
                        }
                        logger.log(Level.INFO, "count "+count);
                        logger.log(Level.INFO, "freq "+freq);
                        if(match == 1 && (count%freq == 0)) {
                            return sRow;
                        }
                    }
                }
                else {
                    logger.log(Level.INFO, "Didn't find a match for the ticket");
                }
            }
        }
        return null;//nothing matches
    }

    /**
     * Evaluates a criteria tree in memory against the rows of a data object. A leaf is true when
     * some row of the column's table alias satisfies it; an inner node whose operator is AND with
     * spaces around it needs both sides, and any other operator either side. Leaves are checked
     * separately, so for priority 2 AND queue 7 the two may be met by different rows of their
     * tables. Null criteria match everything.
     */
    private boolean matches(DataObject dataObject, Criteria criteria)
    throws Exception {
        if (criteria == null) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();

        if(lc == null && rc == null) {
            String tableName = criteria.getColumn().getTableAlias();
            if((criteria.getComparator() == 1) || (criteria.getComparator() == 9)) {//for these comparators a null value also counts as a match
                if(!"BOOLEAN".equals(criteria.getColumn().getDataType())) {
                    // Non-boolean columns also count a null value as a match for these
                    // comparators; boolean columns keep the plain test.
                    criteria = criteria.or(new Criteria(criteria.getColumn(), null, QueryConstants.EQUAL));
                }
            }
            return dataObject.getRow(tableName, criteria) != null;
        }

        String oper = criteria.getOperator();

        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        }
        else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    /**
     * Sends every running periodic survey that is due, working in seconds. A survey is due when
     * the current time passes the last send time, or STARTTIME before the first send, plus
     * LOOPINTERVAL days, and its start time is 0 or past; an interval of 7 days (604,800 s) last
     * sent at second 1,000,000 is due after second 1,604,800. A non-zero ENDTIME in the past stops
     * the survey instead. Returns whether any new response was created.
     */
    public boolean filterAndSendDueSurvey() throws Exception {
        boolean hasData = false;
        if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.PERIODIC.getTypeId(), QueryConstants.EQUAL);
            c1 = c1.and(c2);
            long currentTime = System.currentTimeMillis()/1000;
            DataObject updateDO = SurveyUtil.getInstance().getSurveyListDO();
            Iterator itr = updateDO.getRows("Survey_Main", c1);
            while(itr.hasNext()) {
                Row surveyRow = (Row) itr.next();
                Long sID = (Long) surveyRow.get("SURVEYID");
                // This product is int arithmetic, which holds intervals up to 24,855 days before
                // it overflows.
                int loopTime = (Integer) surveyRow.get("LOOPINTERVAL") * 24 * 60 * 60;
                Long lastSurveyTime = (Long) surveyRow.get("LASTSURVEYTIME");
                Long lastTime = lastSurveyTime != null ? lastSurveyTime/1000 : null;
                Long startTime = (Long) surveyRow.get("STARTTIME")/1000;
                Long endTime = (Long) surveyRow.get("ENDTIME")/1000;
                if(lastTime == null) {
                    lastTime = startTime;
                }
                if((endTime != 0) && (currentTime > endTime)) {
                    stopSurvey(sID);
                }
                else if((currentTime > (loopTime+lastTime)) && ((startTime == 0) || (currentTime > startTime))) {
                    hasData = sendPeriodicSurvey(surveyRow) || hasData;
                }
            }
            // The cached list data object is written back after the loop.
            ResourcesUtil.getInstance().update(updateDO);
        }
        else {
            logger.log(Level.INFO, "Outgoing mail server is not configured");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Survey","Outgoing mail server is not configured","",1,4);
        }
        logger.log(Level.INFO, "Have new survey data ? "+hasData);
        return hasData;
    }


	/**
	 * Sends the survey mail for a closed ticket and returns whether the requester's mail went out.
	 * It needs a mail server and a non-empty survey order; technician requesters are skipped when
	 * ExcludeTechnician is on, and tickets matching an exclusion rule when AllowException is on.
	 * The survey comes from getMatchingSurveyNew, a response is created, its ids are encrypted
	 * into attend and skip links, and the getMatchingTranslation template is filled by
	 * findAndReplace. An on-behalf-of user gets a mail too.
	 */
	public boolean sendTicketSurvey(Long ticketID, Long requesterID) throws Exception{
		boolean isSurveySent = false;
		String locale = "";
		if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
			if(getSurveyOrder().length() == 0){
				logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
				return false;
			}
			DataObject woDO = null;
			SelectQuery woQuery = getSurveyWOSelectQuery(ticketID);
			// A non-technician is always allowed; a technician only when the exclusion switch is
			// off.
			boolean allowUser = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
			if(allowUser){
					woDO = DataAccessUtil.getInstance().get(woQuery);	
					logger.log(Level.SEVERE,"WODO: "+woDO);
					Row woRow = woDO.getRow("WorkOrder");
					Long woID = (Long)woRow.get("WORKORDERID");
					Long oboID = (Long)woRow.get("OBOID");
					if("".equals(sdUtil.getUserEMailID(requesterID)) && oboID != null && "".equals(sdUtil.getUserEMailID(oboID))){
						logger.log(Level.SEVERE, "Not sending survey as no email configured");
					}
						if(checkGlobalRuleForTicket(woDO)){
							Row surveyRow = getMatchingSurveyNew(woDO); 						
							if(surveyRow != null){  //matching survey found
								Long queryID = (Long) surveyRow.get("QUERYID");
								Long surveyID = (Long) surveyRow.get("SURVEYID");
								// The response type follows the ticket: 2 (SERVICE) for catalog
								// tickets and 1 (INCIDENT) otherwise, even when the matched survey
								// is of the combined type.
								Long groupID = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")) == true ? 2L : 1L;
								Row emailRow = null;
								// Every ticket survey uses an INCIDENT template;
								// getMatchingTranslation falls back to the default row when the
								// user's language has no enabled one.
								if(ResourcesUtil.getInstance().isLocalizationSupported()) {
									locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
									Long langID = getLangIdFromLocale(locale);
									emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, langID);
								}
								else {
									emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, null);
								}
								String description = (String)emailRow.get("DESCRIPTION");
								String message = (String)emailRow.get("MESSAGE");
	
								String reqName = sdUtil.getUserName(requesterID);
								String toAddress = sdUtil.getUserEMailID(requesterID);
								String woTitle = (String) woRow.get("TITLE");
								String woDesc = (String) woRow.get("DESCRIPTION");
								DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
								String createdTime = formatter.format(new Date((Long)woRow.get("CREATEDTIME")));
								String completedTime = formatter.format(new Date((Long)woRow.get("COMPLETEDTIME")));
								String ticketLink = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+ticketID;
								ticketLink = "<a href=\""+ticketLink+"\"> Link To Request </a>";
								Row wosRow = (Row)woDO.getRow("WorkOrderStates");
								String closureStatus = "-";
								Map<String, String> lookupTable = new HashMap<String, String>();
								// Values taken from user input are HTML-encoded before they enter
								// the HTML mail body.
								lookupTable.put("RequesterName", XSSEncoder.getInstance().encodeHTML(reqName));
								lookupTable.put("TicketTitle", XSSEncoder.getInstance().encodeHTML(woTitle));
								lookupTable.put("TicketID", Long.toString(ticketID));
								lookupTable.put("TicketDesc", XSSEncoder.getInstance().encodeHTML(woDesc));
								lookupTable.put("TicketLink", ticketLink);
								lookupTable.put("CreatedDate", createdTime);
								lookupTable.put("CompletedDate", completedTime);
								lookupTable.put("ClosureCode", closureStatus);
				
								// The subject is filled now, while ClosureCode is still - and
								// SurveyLink has no entry, so in the subject $ClosureCode reads -
								// and $SurveyLink stays as written. Line breaks are then removed
								// so the subject stays on one line.
								String title =  findAndReplace(message, wildCardPattern, lookupTable);
									title = title.replaceAll("\n", "");
									title = title.replaceAll("\r", "");
									if(!"".equals(sdUtil.getUserEMailID(requesterID))){
										// addResponseEntry returns -1 when the requester has no
										// address and 0 when this ticket already has a response,
										// so only a positive id leads to a mail.
										Long respID = addResponseEntry(surveyID,null, woID, groupID,false);
										if(respID != null && respID > 0){
											if(wosRow != null) {
												Long closureId = (Long) wosRow.get("CLOSURECODEID");
												if(closureId != null) {
													closureStatus = WorkOrderUtil.getInstance().getClosureCode(closureId);
													lookupTable.put("ClosureCode", closureStatus);
												}
											}
											Map surveyData =new HashMap();
											surveyData.put("responseID", respID.toString());
											surveyData.put("userID", requesterID.toString());
											surveyData.put("sID", String.valueOf(surveyID));
											// The link data carry the response id, the user id and
											// the survey id encrypted together; both links share
											// this key and differ only in their action, and only
											// the attend link passes the locale.
											String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
	
											String url = getSurveyWebUrl(woID, requesterID) + "" +  getSurveyURI() + "?action=loadSurvey&surveyData="+encryptedSurveyKey+"&locale="+locale; //No I18N
											String cancel =  getSurveyWebUrl(woID, requesterID) + "" +  getSurveyURI() + "?action=skipSurvey&surveyData="+encryptedSurveyKey; //No I18N
											lookupTable.put("SurveyLink", "<a href=\"" + url + "\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + cancel + "\">"+bnd.getString("sdp.admin.survey.skip")+"</a>");
											logger.log(Level.INFO," url : {0} ",url);
											String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
											logger.log(Level.INFO," surveyDescription : {0} ",surveyDescription);
											try{
												String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,surveyDescription,null,"text/html");
												// isSurveySent is set only when sending did not
												// throw; a failure is logged and the method moves on
												// to the on-behalf-of user.
												isSurveySent = true; 
												this.addNotificationAndUpdateWOMappedField(messageID,woID,requesterID,title,surveyDescription,toAddress,url,cancel);
											}catch(Exception e) {
												logger.log(Level.SEVERE,"SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ",e);
											}
										} 
										// This block sits inside the requester's address check, so
										// the on-behalf-of user is mailed only when the requester
										// has an address too. With getExisting true,
										// addResponseEntry returns the response already mapped to
										// this ticket, so both mails point to the same response.
										if(oboID != null && !"".equals(sdUtil.getUserEMailID(oboID))){
										Long oboRespID = addResponseEntry(surveyID,null, woID, groupID,true);
										if(oboRespID > 0){
											Map obosurveyData =new HashMap();
											obosurveyData.put("responseID", oboRespID.toString());
											obosurveyData.put("userID", oboID.toString());
											obosurveyData.put("sID", String.valueOf(surveyID));
											String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
											String oboUrl = getSurveyWebUrl(woID, oboID) + "" +  getSurveyURI() + "?action=loadSurvey&surveyData="+oboencryptedSurveyKey+"&locale="+locale; //No I18N
											String oboCancelUrl =  getSurveyWebUrl(woID, oboID) + "" +  getSurveyURI() + "?action=skipSurvey&surveyData="+oboencryptedSurveyKey; //No I18N
											// The shared lookup table is reused: the link and
											// requester name are replaced for this recipient,
											// while ticket fields and the closure code keep their
											// values.
											lookupTable.put("SurveyLink", "<a href=\"" + oboUrl + "\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + oboCancelUrl + "\">"+bnd.getString("sdp.admin.survey.skip")+"</a>");
											String oboName = sdUtil.getUserName(oboID);
											String oboAddress = sdUtil.getUserEMailID(oboID);
											lookupTable.put("RequesterName", XSSEncoder.getInstance().encodeHTML(oboName));
											String oboSurveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
											try{
												String oboMessageID = NotificationFactory.getInstance().sendMailNotification(oboAddress,title,oboSurveyDescription,null,"text/html");
												this.addNotificationAndUpdateWOMappedField(oboMessageID,woID,oboID,title,oboSurveyDescription,oboAddress,oboUrl,oboCancelUrl);										
											}catch(Exception e) {
												logger.log(Level.SEVERE,"SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ",e);
											}
										}
										}
									}
								}
							}
			}
		}
			else{
			logger.log(Level.SEVERE, "Outgoing mail server is not configured and so not processed the Ticket survey");
			}
		return isSurveySent;
	}

	/**
	 * Loads a ticket with its state, queue, requester SDUser and requester email rows, the tables
	 * that exclusion rules and survey criteria are matched against in memory.
	 */
	public SelectQuery getSurveyWOSelectQuery(Long ticketID) throws Exception {
	SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		Join join2 = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		Join join3  = new Join("WorkOrder","SDUser",new String[]{"REQUESTERID"},new String[]{"USERID"},Join.LEFT_JOIN);
		Join join4  = new Join("WorkOrder","RequesterEMailIDs",new String[]{"REQUESTERID"},new String[]{"USERID"},Join.LEFT_JOIN);
		woQuery.addJoin(join1);
		woQuery.addJoin(join2);
		woQuery.addJoin(join3);
		woQuery.addJoin(join4);
		woQuery.addSelectColumn(new Column("WorkOrder", "*"));
		woQuery.addSelectColumn(new Column("WorkOrderStates", "*"));
		woQuery.addSelectColumn(new Column("WorkOrder_Queue", "*"));
		woQuery.addSelectColumn(new Column("SDUser", "*"));
		woQuery.addSelectColumn(new Column("RequesterEMailIDs", "*"));
		woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, QueryConstants.EQUAL));
		return woQuery;
	}

	/**
	 * Runs after a mail was sent: with a message id it sets the ticket's SURVEYSTATUS to 1, stores
	 * the mail as a notification with both links passed through
	 * HtmlParser.disableClickableActionForAnchorTag, and attaches it to the ticket. A null message
	 * id records nothing.
	 */
	private void addNotificationAndUpdateWOMappedField(String messageID,Long woID,Long userID,String title,String surveydesc,String toAddress,String replaceurl1,String replaceurl2) throws Exception{
		if(messageID != null){
			surveydesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(surveydesc,replaceurl1);
			surveydesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(surveydesc,replaceurl2);
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
		Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title, surveydesc, "REQREPLY",messageID,toAddress,null,null,null,"Request");
		sdUtil.populateNotifyWO(notificationID, woID,"REQREPLY",false);	
	}
	}

	/**
	 * Chooses the survey for a closed ticket by walking the stored order. Only running surveys
	 * whose type fits the ticket are considered, mode 4 needs a technician, and the survey's
	 * criteria must match the ticket data. Mode 1 or an interval of 1 or less takes the survey at
	 * once; other modes count tickets and take it when the count is a multiple of LOOPINTERVAL.
	 * The first qualifying survey wins, but the loop goes on, so every matching counting survey
	 * still advances its count.
	 */
	private Row getMatchingSurveyNew(DataObject woDO) throws Exception {
		Row wRow = woDO.getRow("WorkOrder");
		boolean isServiceSurvey = (Boolean) wRow.get("IS_CATALOG_TEMPLATE");
		Long woID = (Long) wRow.get("WORKORDERID");
		Long requesterID = (Long) wRow.get("REQUESTERID");
		Long ownerID = null;
		if(woDO.containsTable("WorkOrderStates")) {
			Row wsRow = woDO.getRow("WorkOrderStates");
			ownerID = (Long) wsRow.get("OWNERID");
		}
        // The base criteria are cached in criteriaMap and reused across tickets.
        Criteria c1 = criteriaMap.get("isSurveyRunning"); 
        if(c1 == null) {
            c1 = new Criteria(Column.getColumn("Survey_Main","STATUSID"),SurveyStatusEnum.RUNNING.getStatusId(), QueryConstants.EQUAL);
            criteriaMap.put("isSurveyRunning", c1);
        }
        if(!isServiceSurvey) { //Ticket is of incident type so choosing only those survey that are for incident type   
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = criteriaMap.get("isIncidentSurvey");
            if(c2 == null){
                c2 = new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENT.getTypeId(), QueryConstants.EQUAL);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), QueryConstants.EQUAL));
                criteriaMap.put("isIncidentSurvey", c2);
            }
            c1 = c1.and(c2);
        }else{
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = criteriaMap.get("isServiceSurvey");
            if(c2 == null){
                c2 = new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.SERVICE.getTypeId(), QueryConstants.EQUAL);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main","TYPEID"),SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), QueryConstants.EQUAL));
                criteriaMap.put("isServiceSurvey", c2);
            }
            c1 = c1.and(c2);
        }
        DataObject listDO = getMatchingSurveyDOForNew(woID);
        logger.log(Level.FINE, "listDO is " + listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        boolean foundRowToReturn = false;
        Row rowToReturn = null;
        for(int i=0; i<orderArr.length();i++){
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = criteriaMap.get("surveyCrit_"+surID);
            if(surveyCrit == null){
                surveyCrit = new Criteria(Column.getColumn("Survey_Main","SURVEYID"),surID, QueryConstants.EQUAL);
                criteriaMap.put("surveyCrit_"+surID, surveyCrit);
            }
            Criteria combinedCrit = c1.and(surveyCrit);
            Row sRow = listDO.getRow("Survey_Main",combinedCrit);
            if(sRow != null){
				int mode = (int)sRow.get("SURVEYMODE");
				if(mode == 4 && ownerID == null) {
					continue;
				}
                Long queryID = (Long)sRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria crit = sq.getCriteria();
				if(matches(woDO,crit)){
					int freq = (int)sRow.get("LOOPINTERVAL");
                	if(mode != 1 && freq > 1){  // Frequency-based mode: check the ticket count against the loop interval
                    	// The counter's user is the requester for mode 3, the technician for mode
                    	// 4 and 0 for other modes, which count all tickets of the survey.
                    	Long userID = 0l;
                        if(mode == 3) {
							userID = requesterID;
                        }
                        else if(mode == 4) {
							userID = ownerID;
                        }
                        Long startTime = (Long) sRow.get("STARTTIME");
						Long surveyID = (Long) sRow.get("SURVEYID");  
						Map countMap = surveyVsCountMap.get(surveyID);
						AtomicLong count = null;
						if(countMap != null){
							count = (AtomicLong)countMap.get(userID+"_"+startTime);
						}
						// The first ticket for a key seeds the counter with a database count of
						// matching closed tickets completed since STARTTIME; later tickets only
						// increment it. With an interval of 3, a seeded count of 5 does not pick
						// the survey, and the next ticket, raising it to 6, does.
						if(count == null){
							logger.log(Level.SEVERE,"zx: getting count for survey "+surveyID+" through count Query");
							Criteria woCrit = getCountCritForSurvey(crit,sRow,woDO);
							sq.setCriteria(woCrit);
							// The COUNT column is aliased as WorkOrder.WORKORDERID so the single
							// result row can be read under that name.
							Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
							col.setColumnAlias("WORKORDERID");
							col.setColumnName("WORKORDERID");
							col.setTableAlias("WorkOrder");
							sq.addSelectColumn(col);
							DataObject countDO = DataAccessUtil.getInstance().get(sq);
							Row countRow = countDO.getRow("WorkOrder");
							if(countRow != null){
								count = new AtomicLong((int)countRow.get("WORKORDERID"));
								updateSurveyCountMap(surveyID, userID, startTime, count, mode);
							}
						}else{
							logger.log(Level.SEVERE,"zx: getting count for survey "+surveyID+" through count map" );
							count.incrementAndGet();
						}
						logger.log(Level.SEVERE,"zx: count is : "+count+" freq is : "+freq);
						
                    	if(freq > 0 && count.longValue() != 0 && count.longValue() % freq == 0 && !foundRowToReturn){ //Choose first survey in SURVEY_ORDER list whose count hits the loop interval.
							foundRowToReturn = true;
							rowToReturn = sRow;
                    	}
                	}else if(!foundRowToReturn){
						foundRowToReturn = true;
						rowToReturn = sRow;
                	}
				}
				else {
					logger.log(Level.INFO,"Didn't find a match for the ticket");
				}
            }
        }
		return rowToReturn;
	}

	/**
	 * Returns the whole cached Survey_Main list; getMatchingSurveyNew filters it by status, type
	 * and id itself.
	 */
	public DataObject getMatchingSurveyDOForNew(Long woID) throws Exception {
		return getInstance().getSurveyListDO();
	}
    /**
     * Builds the criteria for counting tickets toward a survey's frequency: its own criteria, AND
     * closed status, AND the ticket's catalog flag unless the survey is INCIDENTNSERVICE, AND
     * COMPLETEDTIME at or after STARTTIME, plus the requester for mode 3 or the technician for
     * mode 4. For mode 3 and requester 42 on an incident ticket this reads criteria and closed and
     * not catalog and completed since start and requester 42.
     */
    public Criteria getCountCritForSurvey(Criteria surveyCrit, Row sRow, DataObject woDO) throws Exception {

        Long startTime = (Long) sRow.get("STARTTIME");
        int mode = (int) sRow.get("SURVEYMODE");
        Row wRow = woDO.getRow("WorkOrder");

        boolean isServiceSurvey = (boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Long requesterID = (Long) wRow.get("REQUESTERID");
        Long ownerID = null;
        if(woDO.containsTable("WorkOrderStates")){
            Row wsRow = woDO.getRow("WorkOrderStates");
            ownerID = (Long)wsRow.get("OWNERID");
        }
        Criteria woCrit = null;
        
        Criteria closedCrit = criteriaMap.get("isTicketClosed");
        if(closedCrit == null) {
        	// The closed status id comes from the StatusDefinition row named Closed and is cached
        	// after the first lookup.
        	closedCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getClosedStatusID(), QueryConstants.EQUAL);
        	criteriaMap.put("isTicketClosed", closedCrit);
        }
        if (surveyCrit != null) {
            woCrit = surveyCrit.and(closedCrit);
        } else {
        	woCrit = closedCrit;
        }
        
        Long groupID = (Long) sRow.get("TYPEID");
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
        if (typeEnum != SurveyTypeEnum.INCIDENTNSERVICE) {
        	Criteria groupCrit = criteriaMap.get("isServiceSurvey_"+isServiceSurvey);
        	if(groupCrit == null) {
        		groupCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), isServiceSurvey, QueryConstants.EQUAL);

        	}
            woCrit = woCrit.and(groupCrit);
        }
        Criteria startTimeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startTime, QueryConstants.GREATER_EQUAL);
        woCrit = woCrit.and(startTimeCrit);
        if (mode == 3) {
            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, QueryConstants.EQUAL));
        } else if (mode == 4) {
            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, QueryConstants.EQUAL));
        }
        return woCrit;
    }
    /**
     * computeIfAbsent creates the inner map atomically, so two threads seeding counts for one
     * survey share one map; put then replaces any counter stored under the same key.
     */
    public void updateSurveyCountMap(Long surveyID, Long userID, Long startTime, AtomicLong count,int mode) {
        surveyVsCountMap.computeIfAbsent(surveyID, k -> new ConcurrentHashMap<String, AtomicLong>()).put(userID + "_" + startTime, count);

    }
    /**
     * Reads the STATUSID of the status whose INTERNALNAME is Closed.
     */
    private Long getClosedStatusID() throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
    	sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));
    	Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL);
    	sql.setCriteria(crit);
    	DataObject dobj = DataAccessUtil.getInstance().get(sql);
    	Row r = dobj.getRow("StatusDefinition");
    	return (Long) r.get("STATUSID");
    }
    /**
     * Returns the ordered ticket-survey ids, parsed from the RANK text and cached under
     * SURVEY_ORDER; with no Survey_Order row it returns a new empty array and caches nothing.
     */
    public JSONArray getSurveyOrder() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Order");
        JSONArray order = (JSONArray) CacheManager.getCacheRepository().getFromCache("SURVEY_ORDER", tableNames, true);
        if (order == null) {
            SelectQuery sqi = new SelectQueryImpl(new Table("Survey_Order"));
            sqi.addSelectColumn(new Column("Survey_Order", "*"));
            DataObject orderDO = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.SEVERE, "orderDO : " + orderDO);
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
     * Returns false when AllowException is on and the ticket data match any exclusion rule; with
     * the switch off every ticket passes.
     */
    private boolean checkGlobalRuleForTicket(DataObject woDO) throws Exception{
    	if(allowException()) {
	    	Criteria queryCriteria = null;
	        SelectQuery sq = null;
	        DataObject exclusionDO = getCommonRulesNew();
	        Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
	        while(ruleRows.hasNext()) {
	        	Row critRows = (Row)ruleRows.next();
	        	Long queryID = (Long)critRows.get("QUERYID");
	        	sq = QueryUtil.getSelectQuery(queryID);
	        	queryCriteria = sq.getCriteria();
	        	if(queryCriteria!=null) {
	        		boolean checkSurvey = matches(woDO, queryCriteria);
	        		if(checkSurvey) {
	        			logger.log(Level.FINE, "checkGlobalRuleForTicket matching rule returning false");
	        			return false;
	        		}else {
	        			logger.log(Level.FINE, "checkGlobalRuleForTicket not matching rule");
	        		}
	        	}
	        }
    	}
        return true;
    }
    /**
     * Cached form of getCommonRules under the key SURVEY_COMMON_RULE.
     */
    private DataObject getCommonRulesNew() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("CommonRule_SelectQuery");
        DataObject globalRuleDo = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_COMMON_RULE", tableNames, true);
        if (globalRuleDo == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
            SortColumn scForRule = new SortColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"), true);
            sqi.addSortColumn(scForRule);
            Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", QueryConstants.EQUAL);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "*"));
            globalRuleDo = DataAccessUtil.getInstance().get(sqi);
            CacheManager.getCacheRepository().addToCache("SURVEY_COMMON_RULE", globalRuleDo, tableNames);
        }
        return globalRuleDo;
    }
    /**
     * Sends one round of a periodic survey by creating responses for a random share of eligible
     * users: members of the survey's groups whose email contains @, shuffled. The share is PCTUSER
     * percent, at least 1 when anyone is eligible and at most the global PeriodicSurveyUserCap;
     * 250 users at 10% give 25, cut to 20 by a cap of 20, and 5 users at 10% give 0, raised to 1.
     * Afterwards LASTSURVEYTIME becomes now and history notes the count.
     */
    public boolean sendPeriodicSurvey(Row surveyRow) throws Exception
	{
		Long queryID = (Long) surveyRow.get("QUERYID");
		Long surveyID = (Long) surveyRow.get("SURVEYID");
		Long groupID = (Long) surveyRow.get("TYPEID");
		int pctUser = (int) surveyRow.get("PCTUSER");
		int loop_interval = (int) surveyRow.get("LOOPINTERVAL");
		
		boolean hasData = false;
		DataObject surveyListDO = SurveyUtil.getInstance().getSurveyListDO();
		DataObject updateDO = (DataObject) surveyListDO.clone();
		
        DataObject listDO = null;
    	
        SelectQuery sq = getPeriodicUserList(queryID,surveyID);
        
        Criteria crit = sq.getCriteria();
        crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "@", QueryConstants.CONTAINS));
        sq.setCriteria(crit);
        
        if(sq!=null)
        {
        	listDO = DataAccessUtil.getInstance().get(sq);
        	Iterator itr = listDO.getRows("SDUser");
        	List idList = new ArrayList();
        	while(itr.hasNext())
        	{
        		Row userRow = (Row) itr.next();
        		Long userID = (Long) userRow.get("USERID");
        		idList.add(userID);
        	}	
            Collections.shuffle(idList);
            int ugSize = idList.size();
            logger.log(Level.SEVERE, "total users from all user groups is : " + ugSize);
            int limit = (idList.size() * pctUser) / 100;
			int globalLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey"));
			if(limit==0 && idList.size()>0)
			{
				limit = 1;
			}
			if(limit > globalLimit)
			{
				limit = globalLimit;
			}
			boolean excludeTech = excludeTechnician();
			boolean allowException = allowException();
			int j = 0;
			// Skipped technicians and excluded users do not count toward the limit, so later users
			// in the shuffled list take their places until the limit or the end of the list.
			for(int i = 0 ; i < ugSize && j<limit; i++)
			{
				Long userID = (Long) idList.get(i);
				boolean checkSurvey = false;
				if(excludeTech && (checkSurvey = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)))
				{
					continue;
				}
				boolean sendSurvey = true;
				if(allowException)
				{
					sendSurvey = checkGLobalRuleForPeriodic(userID);
				}
				if(sendSurvey)
				{
					hasData = true;
					addResponseEntry(surveyID, userID, null, groupID, true);
					j++;
				}
			}
            // A negative interval is the one-off send, which schedules the mail task at once.
            if(loop_interval < 0)
    		{
            	if(surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)
            	{
            		startSendingMail();
            	}
    		}
            logger.log(Level.SEVERE, "Actual number of surveys sent : " + j);
			addHistory(surveyID, bnd.getString("sdp.admin.survey.history.sent")+" ."+bnd.getString("sdp.admin.survey.history.mailcount")+j);
        }
    	// The survey row is cloned and written through a clone of the list data, leaving the
    	// cached list untouched.
    	surveyRow = (Row) surveyRow.clone();
    	surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
    	updateDO.updateRow(surveyRow);
    	ResourcesUtil.getInstance().update(updateDO);
		return hasData;
	}
	
	/**
	 * All user groups sorted by name as {id, text} pairs for a picker.
	 */
	public JSONArray getUserGroupList() throws Exception
	{
		JSONArray ugArr = new JSONArray();
		SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("UserGroups"));
		sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
		sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
		SortColumn asc=new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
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
	
	/**
	 * Lists the languages a survey can still be translated into: rows without MESSAGE set whose id
	 * is not used by any of its translations, those with CREATETIME 0 included. With no
	 * translations the NOT_IN list is empty.
	 */
	public JSONArray getLanguageDO(Long surveyID) throws Exception
	{
        JSONArray usedLang = getTranslationList(surveyID,1);
        Long arrayVals[] = new Long[usedLang.length()];
        for(int i=0 ;i<usedLang.length();i++)
        {
        	arrayVals[i] = usedLang.optJSONObject(i).optLong("language_id");
        }
        String tableName="SurveyLanguages";
        Table table = Table.getTable(tableName);
        SelectQueryImpl sq = new SelectQueryImpl(table);
        SortColumn asc=new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
        sq.addSortColumn(asc);
        sq.addSelectColumn(Column.getColumn(tableName, "LANGUAGEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "LANGUAGE"));
        // languages not yet used by this survey's translations
        Criteria c = new Criteria(new Column("SurveyLanguages", "MESSAGE"),null,QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), arrayVals,QueryConstants.NOT_IN));
        sq.setCriteria(c);
       DataObject languageDO = ResourcesUtil.getInstance().get(sq);
        JSONArray langArr = new JSONArray();
        Iterator nlit=languageDO.getRows("SurveyLanguages");
        while(nlit.hasNext()){
            Row nlr=(Row)nlit.next();
            Long nlangid=(Long)nlr.get("LANGUAGEID");
            String nlang=(String)nlr.get("LANGUAGE");
            JSONObject langObj = new JSONObject();
            langObj.put("language_id", nlangid);
            langObj.put("language", nlang);

            langArr.put(langObj);
        }
		return langArr;
	}
	
	/**
	 * Returns option values of criteria 1 to 16 for the rule editor. Criterion 1 (requester) has
	 * no list, 15 (request template) holds two lists, incident templates then service templates,
	 * and every other number holds one list from getCriteriaValues.
	 */
	public JSONArray getAllCriteriaValues() throws Exception
	{
		JSONArray critValuesArray = new JSONArray();
		for(int i=1; i<=16;i++)
        {
            JSONObject thisCriteria=new JSONObject();
            thisCriteria.put("criteria", i);
            if(i==1)
            {
                // requester criterion carries no values
                critValuesArray.put(thisCriteria);
            }
            else if (i==15)
            {
            	JSONArray templateValues=new JSONArray();
                // for Request template, we need values for INCIDENT and SERVICE
                JSONArray incidentTemplates=getInstance().getCriteriaValues(i,1);
                JSONArray serviceTemplates=getInstance().getCriteriaValues(i,2);
                
                templateValues.put(incidentTemplates);
                templateValues.put(serviceTemplates);
                
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            }
            else
            {
            	thisCriteria.put("values", getInstance().getCriteriaValues(i,-1));
                critValuesArray.put(thisCriteria);
            }
        }
		return critValuesArray;
	}
	
	/**
	 * Returns {VALUE, TITLE} options for one criterion number, read from the table behind it.
	 * Departments and queues add their site in parentheses and items their subcategory, so a
	 * department IT at Site A reads IT (Site A). 10 offers only the yes value 1; 15 keeps incident
	 * templates for surveyGroupID 1 and service templates for 2; 16 lists ticket modes. An unknown
	 * number returns an empty array.
	 */
	public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception
    {

        JSONArray critArr = new JSONArray();
        String tablename = null;
        String valueColumn=null;
        String titleColumn=null;

        Table table = null;
        Criteria criteria = null;
        Boolean siteRequired = false;
        Boolean subcatRequired = false;
        String siteColumn = null;
        String subCatColumn = null;

        switch (id) {
            case 2: //Departments
            {
                tablename = "DepartmentDefinition";
                valueColumn = "DEPTID";
                titleColumn = "DEPTNAME";
                table = new Table(tablename);
                siteRequired=true;
                siteColumn = "SITEID";
                break;
            }
            case 3: //Priorities
            {
                tablename = "PriorityDefinition";
                valueColumn = "PRIORITYID";
                titleColumn = "PRIORITYNAME";
                table = new Table(tablename);
                break;

            }
            case 4: //Categories
            {
                tablename = "CategoryDefinition";
                valueColumn = "CATEGORYID";
                titleColumn = "CATEGORYNAME";
                table = new Table(tablename);
                break;

            }
            case 5: //Levels
            {
                tablename = "LevelDefinition";
                valueColumn = "LEVELID";
                titleColumn = "LEVELNAME";
                table = new Table(tablename);
                break;

            }
            case 6: //Organizations
            {
                tablename = "SDOrganization";
                valueColumn = "ORG_ID";
                titleColumn = "NAME";
                criteria=new Criteria(new Column(tablename, valueColumn),1,QueryConstants.GREATER_THAN);
                table = new Table(tablename);
                break;

            }
            case 7: //Urgencies
            {
                tablename = "UrgencyDefinition";
                valueColumn = "URGENCYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 8: //Impacts
            {
                tablename = "ImpactDefinition";
                valueColumn = "IMPACTID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 9: //Request Types
            {
                tablename = "RequestTypeDefinition";
                valueColumn = "REQUESTTYPEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 10: //Is Service
            {   
                JSONObject trueObj = new JSONObject();
                trueObj.put("VALUE", "1");
                trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes"));
                critArr.put(trueObj);
                break;

            }
            case 11: //Queues
            {
                tablename = "QueueDefinition";
                valueColumn = "QUEUEID";
                titleColumn = "QUEUENAME";
                table =  new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;

            }
            case 12: //Subcategories
            {
                tablename = "SubCategoryDefinition";
                valueColumn = "SUBCATEGORYID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                break;
            }
            case 13: //Items
            {
                tablename = "ItemDefinition";
                valueColumn = "ITEMID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                subcatRequired = true;
                subCatColumn = "SUBCATEGORYID";
                break;
            }
            case 14: //Services
            {
                tablename = "ServiceDefinition";
                valueColumn = "SERVICEID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                break;
            }
            case 15: //Request templates
            {
                tablename = "RequestTemplate_List";
                valueColumn = "TEMPLATEID";
                titleColumn = "TEMPLATENAME";
                table = new Table(tablename);
                if(surveyGroupID == 1)
                {
                	criteria=new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL);
                }
                else if(surveyGroupID == 2)
                {
                	criteria=new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,QueryConstants.EQUAL);
                }
                
                break;
            }
            case 16: //modes
            {
                Map hash=WorkOrderUtil.getInstance().modeDefinition();
                Iterator i=hash.keySet().iterator();
                while(i.hasNext()){
                    Object value = i.next();
                    Object title = hash.get(value);
                    JSONObject critObj = new JSONObject();
                    critObj.put("VALUE", value);
                    critObj.put("TITLE", title);
                    critArr.put(critObj);
                    
                }
                return critArr;
            }
            default: break;
        }
        // Every case except 10 and 16 sets a table name; 16 returned earlier and 10 already filled
        // the array.
        if(tablename!=null && !tablename.isEmpty())
        {
	        SelectQueryImpl sq = new SelectQueryImpl(table);
	        sq.addSelectColumn(Column.getColumn(tablename, "*"));
	        sq.setCriteria(criteria);
	        DataObject critDO = ResourcesUtil.getInstance().get(sq);
	        Iterator itr=critDO.getRows(tablename);
	        while(itr.hasNext())
	        {
	            Row critRow=(Row)itr.next();
	            JSONObject critObj = new JSONObject();
	            critObj.put("VALUE", critRow.get(valueColumn));
	
	            if(siteRequired)
	            {
	                Long siteID = (Long)critRow.get(siteColumn);
	                if(siteID!=null)
	                {
	
	                    critObj.put("TITLE", critRow.get(titleColumn)+" ("+sdUtil.getSiteName(siteID)+")");
	                }
	                else
	                {
	                    critObj.put("TITLE", critRow.get(titleColumn));
	                }
	            }
	            else if(subcatRequired)
	            {
	                Long scID = (Long) critRow.get(subCatColumn);
	                if(scID!=null)
	                {
	                    String unassigned=bnd.getString("sdp.common.notassigned");
	                    critObj.put("TITLE", critRow.get(titleColumn)+" ("+SDUtil.getSubCategoryName(scID, unassigned)+")");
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
        logger.log(Level.FINE, "critArr is "+critArr);
        return critArr;
    }

	
	/**
	 * Returns {id, text} pairs for the global rule editor, keyed by its own criterion codes, which
	 * differ from the numbers of getCriteriaValues. Departments that are not deleted get their
	 * site name in parentheses; an unknown code gives an empty array.
	 */
	public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception{
	Map hash= new Hashtable();
	JSONArray Values = new JSONArray();
	
	if(criteria.equals("9")){
		hash = WorkOrderUtil.getInstance().priorityDefinition();
	}
	else if(criteria.equals("11")) {
		hash = WorkOrderUtil.getInstance().levelDefinition();
	}
	else if(criteria.equals("12")) {
		hash = WorkOrderUtil.getInstance().modeDefinition();
	}
	else if(criteria.equals("54")) {
		hash = sdUtil.getAllMatchingSites(true, 25, siteName);
	}
	else if(criteria.equals("7")){
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		DataObject depDO=ServiceDeskUtil.getInstance().getDepartmentDO();
		Iterator itr = depDO.getRows("DepartmentDefinition",c1);
		while(itr.hasNext()){
			Row depRow = (Row)itr.next();
			Long siteID = (Long)depRow.get("SITEID");
			if(siteID!=null){
				hash.put(depRow.get("DEPTID"),depRow.get("DEPTNAME")+" ("+sdUtil.getSiteName(siteID)+")");		
			}
			else{
				hash.put(depRow.get("DEPTID"),depRow.get("DEPTNAME"));
			}
		}
	}
	else if(criteria.equals("57")) { 
		hash.put("true",bnd.getString("sdp.admin.settings.yes"));
	}
	
	for (Iterator i = hash.keySet().iterator();i.hasNext();) {
		Object id = i.next();
        Object value = hash.get(id);
        JSONObject Val = new JSONObject();
        Val.put("id",id);
        Val.put("text", value);
        Values.put(Val);
	}
	return Values;
	}
	
	/**
	 * Lists queues as {id, name} with the site name in parentheses when the queue has one.
	 */
	public JSONArray getAllQueue() throws Exception{
		DataObject queueDO=QueueUtil.getInstance().getAllQueuesDO(-1L);
		JSONArray queueArr = new JSONArray();
		Iterator itr = queueDO.getRows("QueueDefinition");
		while(itr.hasNext()){
			Row quRow = (Row)itr.next();
			JSONObject quObj = new JSONObject();
			Long queueID = (Long)quRow.get("QUEUEID");
			Long siteID = (Long)quRow.get("SITEID");
			quObj.put("id",queueID);
			String siteName = sdUtil.getSiteName(siteID);
			if(siteName!=null) {
				quObj.put("name",(String)quRow.get("QUEUENAME")+"("+siteName+")");
			}
			else {
				quObj.put("name",(String)quRow.get("QUEUENAME"));
			}
			queueArr.put(quObj);
		}
		return queueArr;
	}
	
	/**
	 * Lists up to 25 technicians for a picker: members of the given queues, or every technician
	 * when queueIDS is null, optionally only names starting with sText. It runs on its own
	 * connection, closed in the finally block with the result set; on an error it returns what was
	 * read so far.
	 */
	public JSONArray getQueueTech(Long[] queueIDS, String sText) throws Exception{
		JSONArray techArr = new JSONArray();
		SelectQuery sq = null;
		Criteria criteria = null;
		if(queueIDS!=null) {
			sq=new SelectQueryImpl(Table.getTable("Queue_Technician"));
			sq.addJoin(new Join(new Table("Queue_Technician"),new Table("AaaUser"),new String[]{"TECHNICIANID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("Queue_Technician","TECHNICIANID").distinct());
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			criteria=new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueIDS,QueryConstants.IN);
		} else {
			sq=new SelectQueryImpl(Table.getTable("SDUser"));
			sq.addJoin(new Join(new Table("SDUser"),new Table("HelpDeskCrew"),new String[]{"USERID"},new String[]{"TECHNICIANID"},Join.INNER_JOIN));
			sq.addJoin(new Join(new Table("SDUser"),new Table("AaaUser"),new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("HelpDeskCrew","TECHNICIANID").distinct());
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		}
		
		if(sText!=null) {
			if(criteria!=null) {
				criteria=criteria.and(new Criteria(new Column("AaaUser", "FIRST_NAME"), sText, QueryConstants.STARTS_WITH, false ));
			} else {
				criteria=new Criteria(new Column("AaaUser", "FIRST_NAME"), sText, QueryConstants.STARTS_WITH, false );
			}
		}
		
		sq.setCriteria(criteria);
		Range range = new Range(0, 25);
		sq.setRange(range);
		logger.log(Level.FINE, "query------ "+RelationalAPI.getInstance().getSelectSQL(sq));
		
		Connection qTechConn =null;
		DataSet qTechData =null;
		
		try {
			qTechConn = DBUtilities.getInstance().getConnection("Queue Technician List");
			qTechData = RelationalAPI.getInstance().executeQuery(sq, qTechConn);
			while(qTechData.next()){
				Long techID = (Long)qTechData.getValue(1);
				JSONObject techObj = new JSONObject();
				techObj.put("id", techID);
				techObj.put("name", XSSEncoder.getInstance().encodeHTML((String)qTechData.getValue(2)));
				techArr.put(techObj);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Queue Technician List ---->"+e.getMessage(), e);
			return techArr;
		}
		finally {
			if (qTechConn != null) {
				DBUtilities.getInstance().closeConnection(qTechConn);
			}
			if(qTechData != null){
				qTechData.close();
			}             
		}
		return techArr;
	}
	
	
	
	/**
	 * Checks a survey before saving and throws with a bundle message on the first problem: empty
	 * name, no questions, an empty question text, a mode outside 0 to 5 for ticket types, too many
	 * user groups, start not before end, or an unknown type. A periodic pct_user outside 1 to 100
	 * is not rejected but rewritten to 100 in the given object.
	 */
	public boolean validSurveyObject(JSONObject surveyObj) throws Exception{
		if((surveyObj.optString("name")).isEmpty()){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.name"));
		}
		
		JSONArray questionsArray = surveyObj.optJSONArray("questions");
		if(questionsArray==null || questionsArray.length()==0){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.addquestion")); 
		}
		
		int noOfQuestions = questionsArray.length();
		for(int i=0;i<noOfQuestions;i++){
			if(questionsArray.getJSONObject(i).getString("question_text").contentEquals("")){
				throw new Exception(bnd.getString("sdp.admin.survey.alert.emptyquestion"));
			}
		}
		
		Long group_id =  surveyObj.optLong("group_id");
		
		JSONArray critArr = surveyObj.optJSONArray("criteria");
		
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(group_id);
			
		if(typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE) {
			int mode = surveyObj.optInt("survey_mode");
			if(mode<0 || mode>5) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.validmode"));
			}
		}
		else if(typeEnum == SurveyTypeEnum.PERIODIC) {
			int randomPickPercentage = surveyObj.optInt("pct_user");
			if(randomPickPercentage<1 || randomPickPercentage>100){
				surveyObj.put("pct_user", 100);
			}
			
			
			if(critArr.length()==0) {
				logger.info("No UG selected");
			}
			
			int limitUG = getUserGroupLimit();
			if(critArr.length()>limitUG) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.moreug")+limitUG);
			}
			
			// dateToMillis returns 0 for an empty or unparsable value, and 0 skips the order
			// check, so one open end is allowed.
			Long startDateLong = dateToMillis(surveyObj.optString("start_time"));
			Long endDateLong = dateToMillis(surveyObj.optString("end_time"));
			
			if(startDateLong!=0L && endDateLong!=0L && startDateLong>= endDateLong) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.enddategreater"));
			}
			
		}
		else {
			throw new Exception(bnd.getString("sdp.admin.survey.alert.validtype"));
		}
		
		return true;
	}

	/**
	 * Checks a translation request: survey_id and language_id must be non-zero, and every question
	 * must have non-empty text. optLong returns 0 for missing ids, so the zero tests are the ones
	 * that reject them.
	 */
	public boolean vaildTranslationObject(JSONObject transObj) throws Exception {
		Long sID = transObj.optLong("survey_id");
		if(sID == 0L || sID == null){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.validsurvey")); 
		}
		
		Long language_id = transObj.optLong("language_id");
		if(language_id == 0L || language_id == null){
			throw new Exception(bnd.getString("sdp.admin.survey.language.selectlanguage")); 
		}
		
		JSONArray questionsArray = transObj.optJSONArray("questions");
		if(questionsArray==null){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.addquestion")); 
		}
		
		for(int i=0;i<questionsArray.length();i++){
			String question_text = questionsArray.getJSONObject(i).optString("question_text");
			if(question_text== null || question_text.contentEquals("")){
				throw new Exception(bnd.getString("sdp.admin.survey.questions.mandatory"));
			}
		}
		return true;
	}
	

	
	/**
	 * Failure text of the template getMatchingTranslation picks for the survey type and language.
	 */
	public String showFailureMsg(Long surveyTypeId, Long langID) throws Exception {
		
		Row mailRow= null;
		
		mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
		
		String failMsg = (String) mailRow.get("FAILUREMESSAGE");
		return failMsg ;
	}
	

	/**
	 * Success text, a space, then the thank-you text of the same template.
	 */
	public String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {
		
		Row mailRow= getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
		String successMsg = (String) mailRow.get("SUCCESSMESSAGE") + " " + (String) mailRow.get("THANKSMESSAGE");
		return successMsg;
	}

	/**
	 * Parses day, abbreviated month and four-digit year with the JVM's default locale; an empty,
	 * null or unparsable value returns 0, since the exception is caught.
	 */
	public Long dateToMillis(String dateVar) {

		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
		try {
			if (!dateVar.equals("")) {
				Date date = formatter.parse(dateVar);
				return date.getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Replaces each $Name in text whose Name the pattern recognizes with its lookup value; a
	 * recognized name missing from the table stays as written. quoteReplacement keeps $ and
	 * backslash in values literal. Matching works on prefixes, so in $TicketIDs the part $TicketID
	 * is replaced and the s remains.
	 */
	private static String findAndReplace(String text, final Pattern pattern, final Map<String,String> lookupTable) {
        StringBuffer sb = new StringBuffer();
        Matcher m = pattern.matcher(text);
        int iter = 0;
        while (m.find()) {
            String matchedTxt = m.group(1);
            String replacement = lookupTable.get(matchedTxt);
            String txt = (replacement != null) ? replacement : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(txt));
            iter++;
        }
        m.appendTail(sb);
        return sb.toString();
    }
	
	/**
	 * Schedules the SendSurveyMailTemplate task to run once after delayInSeconds with the property
	 * mode 1.
	 */
	public void startSendingMail(int delayInSeconds) throws Exception {
		HashMap prop=new HashMap();
		prop.put("mode", 1);
		ResourcesUtil rUtil=ResourcesUtil.getInstance();
		Scheduler sc=rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		sc.executeAsynchronously(rUtil.getTaskClassName("SendSurveyMailTemplate"), ( delayInSeconds ) * 1000, null, null, new Integer(-1),prop, "Reports");
	}
	
	public void startSendingMail() throws Exception {
		startSendingMail(1);
	}
	
	/**
	 * Schedules the same task with mode 2 to run at the next midnight; at 22:30 the delay comes to
	 * 5,400,000 ms.
	 */
	public void startSurveyMigration() throws Exception { 
		HashMap prop=new HashMap();
		prop.put("mode", 2);
		ResourcesUtil rUtil=ResourcesUtil.getInstance();
		Scheduler sc=rUtil.getTaskEngine();
		logger.info("starting one time schedule for survey migration");
		// delay in milliseconds until the start of the next day
		long endOfDay = getEndOfDay().getTime();
		long delay = endOfDay-System.currentTimeMillis();
		sc.executeAsynchronously(rUtil.getTaskClassName("SendSurveyMailTemplate"), delay , null, null, new Integer(-1),prop, "Reports");
	}
	
	/**
	 * Returns the start of tomorrow in the default time zone by taking tomorrow's date and zeroing
	 * the time fields.
	 */
	private Date getEndOfDay(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(year, month, day, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date endOfDay = calendar.getTime();
		return endOfDay;
	}
	
	/**
	 * Builds and sends the mail for one response row: it picks the template for the response type
	 * and the user's language, fills RequesterName into the subject, strips line breaks, builds
	 * attend and skip links from the encrypted response, user and survey ids, and fills the body.
	 * Send failures are logged and not rethrown.
	 */
	public void processResponseRow(Row responseRow) throws Exception{
		Long userID = (Long) responseRow.get("USERID");
		Long respID = (Long) responseRow.get("RESPONSEID");
		Long surveyID = (Long) responseRow.get("SURVEYID");
		String locale = "";
		Row emailRow = null;
		
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get((Long) responseRow.get("TYPEID"));
		
		if(ResourcesUtil.getInstance().isLocalizationSupported()) {
			locale = ResourcesUtil.getInstance().getUserLocale(userID);
			Long langID = getInstance().getLangIdFromLocale(locale);
			emailRow = getInstance().getMatchingTranslation(typeEnum, langID);	
		}
		else {
			emailRow = getInstance().getMatchingTranslation(typeEnum, null);
		}
		
		String message = (String) emailRow.get("MESSAGE");
		String description = (String) emailRow.get("DESCRIPTION");
		Map<String,String> lookupTable = new HashMap<String,String>();
		lookupTable.put("RequesterName", HdServiceDeskUtil.getInstance().getUserName(userID));
		
		String title = findAndReplace(message, wildCardPattern, lookupTable);
		title = title.replaceAll("\n", "");
		title = title.replaceAll("\r", "");
		String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userID);
		
		Map surveyData= new HashMap();
		surveyData.put("responseID",respID.toString());
		surveyData.put("userID",userID.toString());
		surveyData.put("sID",String.valueOf(surveyID));
		
		String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData,-1,userID);
		String url =  getSurveyWebUrl(null, userID)+""+getSurveyURI()+"?action=loadSurvey&surveyData="+encryptedSurveyKey+"&locale="+locale;
		String cancel =  getSurveyWebUrl(null, userID)+""+getSurveyURI()+"?action=skipSurvey&surveyData="+encryptedSurveyKey;
		url = "<br><a href=\""+url+"\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+cancel+"\">"+bnd.getString("sdp.admin.survey.skip")+"</a>";
		logger.log(Level.SEVERE," url : {0} ",url);
		lookupTable.put("SurveyLink", url);
		
		String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
					
		
		try {
			NotificationFactory.getInstance().sendMailNotification(toAddress,title,surveyDescription,null,"text/html");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"SurveyUtil >> Periodic survey exception ", e);
		}
	}
	
	/**
	 * Lists a survey's enabled translations (STATUSID 1) with language id, locale and name from
	 * the cached tables; a translation whose language row is missing is left out, and any error
	 * returns null.
	 */
	private JSONArray getTranslationListCache(Long surveyID){
		JSONArray languagesOfSurvey = new JSONArray();
		try {
			DataObject transDO = getTransDOFromCache();
			DataObject langDO = getLangDOFromCache();
			Row langRow = null;
			List<Long> languageIDList = new ArrayList<Long>();
			Criteria criteria = new Criteria(new Column("Survey_Translation", "SURVEYID"), surveyID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("Survey_Translation", "STATUSID"), 1, QueryConstants.EQUAL));
			Iterator iterator = transDO.getRows("Survey_Translation", criteria);
			Join join = new Join("Survey_Translation", "SurveyLanguages" ,new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, Join.INNER_JOIN);
			while (iterator.hasNext()) {
				Row transRow = (Row) iterator.next();
				if (transRow != null) {
					langRow = langDO.getRow("SurveyLanguages", transRow, join);
					if(langRow != null) {
						JSONObject surveyLanguageEntry = new JSONObject();
						surveyLanguageEntry.put("languageID", langRow.get("LANGUAGEID"));
						surveyLanguageEntry.put("locale", langRow.get("LOCALE"));
						surveyLanguageEntry.put("language", langRow.get("LANGUAGE"));
						languagesOfSurvey.put(surveyLanguageEntry);
					}
				}
		    }
			return languagesOfSurvey;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Survey used for link data that carry a surveyID key, read from the MigratedSurveyID setting;
	 * parseLong throws when it is missing.
	 */
	private Long getMigratedSurveyID() throws Exception {
		Long surveyID = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
		return surveyID;
	}

	/**
	 * Decrypts a survey link's data and lists that survey's enabled translations: data with a
	 * surveyID key use the MigratedSurveyID survey, data with sID that id. Errors leave an empty
	 * object.
	 */
	public JSONObject getTranslationListFromSurveyData(String surveyData) {
		JSONObject translationObject = new JSONObject();
		try {
			if(surveyData!=null) {
				Long surveyID = null;
				Map mapData= SecurityUtil.getInstance().decryptParamValues(surveyData);
				
				if(mapData!=null){
					if(mapData.containsKey("surveyID")){ // To attend surveys created in older SD surveys
						surveyID = getMigratedSurveyID();
					}
					else if(mapData.containsKey("sID")){ // New survey
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}
					
					JSONArray translationsArray = getTranslationListCache(surveyID);
		    		translationObject.put("translations", translationsArray);	
				}	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return translationObject;
	}

	/**
	 * Decrypts the link data the same way and returns the survey in the given locale without admin
	 * fields; any error leaves an empty object.
	 */
	public JSONObject getSurveyDetailsForLocale(String surveyData, String locale) {
		JSONObject surveyDetails = new JSONObject();
		try {
			if(surveyData!=null){
				Long surveyID = null;
				Map mapData= SecurityUtil.getInstance().decryptParamValues(surveyData);
				if(mapData!=null) {
					if(mapData.containsKey("surveyID")){ // To attend surveys created in older SD surveys
						surveyID = getMigratedSurveyID();
					}
					else if(mapData.containsKey("sID")){ // New survey
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}	
					
				}
				
				surveyDetails = getSurveyDetails(surveyID, locale, 0);	
			}
					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return surveyDetails;
	}

	/* Gets the ticket details for the encrypted survey data */

	public JSONObject getTicketDetails(String surveyData){
		try{
			if(surveyData == null){
				return null;
			}

			Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);

			Long responseID = null;
			if(mapData != null && mapData.containsKey("responseID")){

				responseID = Long.parseLong((String)mapData.get("responseID"));
			}else if(mapData != null && mapData.containsKey("surveyID")){
				responseID = getInstance().getResponseIDforOldSurvey(Long.parseLong((String)mapData.get("surveyID")));
			}
			if(responseID == null){
				return null;
			}

			SelectQuery sq = new SelectQueryImpl(new Table("SurveyResponseRequestMapping"));
			Column c0= new Column("WorkOrder" , "WORKORDERID");
			Column c1= new Column("SurveyResponseRequestMapping" , "WORKORDERID");
			Criteria joinCriteria = new Criteria(c1 , c0 , QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(new Column("SurveyResponseRequestMapping", "RESPONSEID"), responseID, QueryConstants.EQUAL));
			Join join = new Join("SurveyResponseRequestMapping", "WorkOrder", joinCriteria, Join.INNER_JOIN);
			Join join1 = new Join("WorkOrder" , "AaaUser" , new String[]{"REQUESTERID"} , new String[]{"USER_ID"},Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
			sq.addSelectColumn(new Column("WorkOrder","*"));
			sq.addSelectColumn(new Column("AaaUser","*"));

			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			Row r = dataObject.getRow("WorkOrder");
			Row r1 = dataObject.getRow("AaaUser");
			if(r== null || r1 == null){
				return null;
			}

			JSONObject ticketDetails = new JSONObject();
			ticketDetails.put("userID",r1.get("USER_ID"));
			ticketDetails.put("username",r1.get("FIRST_NAME"));
			ticketDetails.put("reqSub",r.get("TITLE"));
			ticketDetails.put("reqID",r.get("WORKORDERID"));
			ticketDetails.put("createdOn",r.get("CREATEDTIME"));
			ticketDetails.put("closedOn",r.get("COMPLETEDTIME"));
			return ticketDetails;			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Cached SurveyLanguages rows sorted by language name; callers needing a filtered set copy
	 * rows through getSurveyLangDO.
	 */
	private DataObject getLangDOFromCache() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("SurveyLanguages");
		DataObject langDO = (DataObject)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SURVEY_LANGUAGE", tableNames, true);
		if(langDO==null){
			SelectQuery query = new SelectQueryImpl(new Table("SurveyLanguages"));
			query.addSelectColumn(new Column("SurveyLanguages", "*"));
			SortColumn asc = new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
			query.addSortColumn(asc );
			langDO = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("SURVEY_LANGUAGE", (Object)langDO,tableNames);
		}
		return langDO;
	}
	
	/**
	 * Cached Survey_Translation rows, read by checkTranslationExist and getTranslationListCache.
	 */
	private DataObject getTransDOFromCache() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("Survey_Translation");
		DataObject transDO = (DataObject)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SURVEY_TRANSLATION", tableNames, true);
		if(transDO==null){
			SelectQuery query = new SelectQueryImpl(new Table("Survey_Translation"));
			query.addSelectColumn(new Column("Survey_Translation", "*"));
			transDO = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("SURVEY_TRANSLATION", (Object)transDO, tableNames);
		}
		return transDO;
	}



	/**
	 * Migration script to migrate data from the old table to the new one.
	 * @return
	 * @throws Exception
	 */
	public boolean postInvokeMigrationScript() throws Exception{
		// Copies answers from the SurveyPerRequest tables into Survey_Response_Main and its child
		// tables in batches of 1000. Questions are paired by position: the n-th SurveyQuestions
		// row by SURQUESID with the n-th question of the migrated survey by QUESID, up to the
		// shorter list. Each batch and its new offset are written in one transaction, so a rerun
		// starts after the last committed batch. Returns false on the first failed batch.
		Map<Long,Long> oldVsNewQIDs = new HashMap<Long,Long>();
		Long surveyID;

		try{
			surveyID = getMigratedSurveyID();
		}catch(Exception e){
			throw new Exception("SurveyMigrationException: Default survey not found!");
		}

		SelectQueryImpl sql1 = new SelectQueryImpl(new Table("SurveyQuestions"));
		sql1.addSelectColumn(new Column("SurveyQuestions", "*"));
		sql1.addSortColumn(new SortColumn(new Column("SurveyQuestions", "SURQUESID"), true));
		DataObject oldQuestions = DataAccessUtil.getInstance().get(sql1);

		SelectQueryImpl sql2 = new SelectQueryImpl(new Table("Survey_Question"));
		sql2.addJoin(new Join("Survey_Question", "SurveyToQuestionMapping", new String[]{"QUESID"}, new String[]{"QUESID"}, Join.INNER_JOIN));
		sql2.addSelectColumn(new Column("Survey_Question", "*"));
		sql2.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
		sql2.addSortColumn(new SortColumn(new Column("Survey_Question", "QUESID"), true));
		sql2.setCriteria(new Criteria(new Column("SurveyToQuestionMapping", "SURVEYID"), surveyID,QueryConstants.EQUAL));
		DataObject newQuestions = DataAccessUtil.getInstance().get(sql2);

		Iterator oldqs = oldQuestions.getRows("SurveyQuestions");
		Iterator newqs = newQuestions.getRows("SurveyToQuestionMapping");
		while(oldqs.hasNext() && newqs.hasNext()){
			Row oldQRow = (Row) oldqs.next();
			Row newQRow = (Row) newqs.next();
			oldVsNewQIDs.put((Long)oldQRow.get("SURQUESID"),(Long)newQRow.get("QUESID"));
		}

		int batchSize = 1000;

		Long offset = (long) -1;
		int batch=0;
		String soffset = "";
		soffset = GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyMigrationOffset", "Survey");
		// The stored offset is the last old SURVEYID written; an empty value starts from the
		// beginning, that is rows with SURVEYID above -1.
		offset = soffset != null && !"".equals(soffset) ? Long.parseLong(soffset) : -1;

		SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));

		String[] c11 = {"SURVEYID"};
		String[] c12 = {"SURVEYID"};
		Join j1 = new Join("SurveyPerRequest", "SurveyPerRequestExt", c11, c12, Join.INNER_JOIN);
		sql.addJoin(j1);

		String[] c31 = {"WORKORDERID"};
		String[] c32 = {"WORKORDERID"};
		Join j3 = new Join("SurveyPerRequest", "WorkOrder", c31, c32, Join.INNER_JOIN);
		sql.addJoin(j3);
		sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
		sql.addSelectColumn(new Column("SurveyPerRequestExt", "*"));
		sql.addSelectColumn(new Column("WorkOrder", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SurveyPerRequest", "SURVEYID"), true));

		TransactionManager txnMgr = DataAccess.getTransactionManager();
		// Transaction timeout in seconds, as JTA's setTransactionTimeout defines it.
		txnMgr.setTransactionTimeout(60);

		Long sNorm = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("SurveyScoreNormalizer", "survey"));

		// numAnswers is the row count of the whole SurveyAnswers table and becomes part of each
		// result's divisor below.
		DataObject answerDO = DataAccess.get("SurveyAnswers", (Criteria)null);
		int numAnswers = answerDO.size("SurveyAnswers");
		Map<Long, Object[]> oldVsNewAns = new HashMap<Long, Object[]>();

		do{
			boolean errorOccoured = false;

			DataObject newSurveyDO = DataAccess.constructDataObject();
			Map<Long,Object> sIdVsRId = new HashMap<Long,Object>(); 
			try{
				Criteria offsetCriteria = new Criteria(new Column("SurveyPerRequest", "SURVEYID"), offset,QueryConstants.GREATER_THAN);

				sql.setCriteria(offsetCriteria);
				sql.setRange(new Range(0, batchSize));
				DataObject surveyDO = DataAccessUtil.getInstance().get(sql);

				batch = surveyDO.size("SurveyPerRequest");
				Long[] oldSurveyIdsInthisBatch = new Long[batch];

				Iterator it = surveyDO.getRows("SurveyPerRequest");

				int surveyIdCounter = 0;
				Map <Long, Object[]>sidVsCountMap = new HashMap<Long, Object[]>();

				while(it.hasNext()){
					Row surveyRow = (Row)it.next();

					Long oldSurveyId = (Long)surveyRow.get("SURVEYID");
					oldSurveyIdsInthisBatch[surveyIdCounter++] = oldSurveyId;

					Long woID = (Long) surveyRow.get("WORKORDERID");
					Row woRow = surveyDO.getRow("WorkOrder", new Criteria(new Column("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL));

					Row mainRespRow = new Row("Survey_Response_Main");
					mainRespRow.set("USERID", woRow.get("REQUESTERID"));
					mainRespRow.set("SENDTIME", woRow.get("COMPLETEDTIME"));
					// TYPEID 2 for catalog tickets and 1 otherwise, as in responses created by
					// sendTicketSurvey.
					if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
						mainRespRow.set("TYPEID", 2);
					}
					else{
						mainRespRow.set("TYPEID", 1);
					}

					Row mappingRow = new Row("SurveyResponseRequestMapping");

					sIdVsRId.put(oldSurveyId,mainRespRow.get("RESPONSEID"));
					mappingRow.set("RESPONSEID", mainRespRow.get("RESPONSEID"));
					mappingRow.set("WORKORDERID", woID);
					mainRespRow.set("SURVEYID",surveyID);

					newSurveyDO.addRow(mappingRow);
					newSurveyDO.addRow(mainRespRow);

					offset = oldSurveyId;

					Row surveyExtRow = surveyDO.getRow("SurveyPerRequestExt",  surveyRow);  
					String comments = (String) surveyExtRow.get("COMMENTS");
					Double rating = (Double) surveyExtRow.get("OVERALLRATING"); 
					Long respTime = (Long) surveyExtRow.get("CREATEDTIME");
					Row commentRow = new Row("Survey_Response_Comment");
					commentRow.set("RESPONSEID", mainRespRow.get("RESPONSEID"));
					commentRow.set("COMMENTTEXT", comments);
					newSurveyDO.addRow(commentRow);
					mainRespRow.set("RESPONSETIME", respTime);
					
					if(sNorm == 0){
						mainRespRow.set("RESULT", 0);
					}
					else{
						mainRespRow.set("RESULT", rating);
					}
					// RESPONSETYPE 1 for a positive rating with a non-zero normalizer, 2 for a
					// comment only, 3 otherwise.
					if(rating > 0 && sNorm > 0){
						mainRespRow.set("RESPONSETYPE", 1);
					}
					else if(comments != null && !comments.isEmpty()){
						mainRespRow.set("RESPONSETYPE", 2);
					}
					else{
						mainRespRow.set("RESPONSETYPE", 3);
					}
					sidVsCountMap.put(oldSurveyId, new Object[]{mainRespRow, new AtomicInteger(0), rating});
				}

				// continue in a do-while jumps to the loop test; batch is 0 there, so an empty
				// batch ends the migration with true.
				if(oldSurveyIdsInthisBatch.length == 0){
					continue;
				}

				SelectQueryImpl surveyDetailsQuery = new SelectQueryImpl(new Table("SurveyDetails"));
				surveyDetailsQuery.addSelectColumn(new Column("SurveyDetails", "*"));
				surveyDetailsQuery.setCriteria(new Criteria(Column.getColumn("SurveyDetails", "SURVEYID"), oldSurveyIdsInthisBatch, QueryConstants.IN));
				DataObject surveyOldResponseDO = DataAccessUtil.getInstance().get(surveyDetailsQuery);
				it = surveyOldResponseDO.getRows("SurveyDetails");

				while (it.hasNext()) {
					Row surveyDetailsRow = (Row)it.next();

					Long oldSurveyId = (Long)surveyDetailsRow.get("SURVEYID");
					Long oldQuesId = (Long)surveyDetailsRow.get("SURQUESID");
					Long oldAns = (Long)surveyDetailsRow.get("SURANSID");
					Long newAns = (long) 0;
					String  newAnsVal = "-";
					// Answer order and text are cached per old answer id across batches. An
					// unanswered question is stored with VALUE 0 and ANSWER -, and does not count
					// toward the answered number.
					if(oldAns != null){
						Object[] newAnsArr = oldVsNewAns.get(oldAns);  
						if(newAnsArr == null){
							Criteria crit = new Criteria(Column.getColumn("SurveyAnswers", "SURANSID"), oldAns, QueryConstants.EQUAL);
							Row ansRow = answerDO.getRow("SurveyAnswers", crit);
							newAns = (Long)ansRow.get("ANSORDER");
							newAnsVal = (String)ansRow.get("ANSVALUES");
							newAnsArr = new Object[2];
							newAnsArr[0] = newAns;
							newAnsArr[1] = newAnsVal;
							oldVsNewAns.put(oldAns, newAnsArr); 
						}
						else{
							newAns = (Long) newAnsArr[0];
							newAnsVal = (String) newAnsArr[1];
						}
						AtomicInteger ansCount = (AtomicInteger) sidVsCountMap.get(oldSurveyId)[1];
						ansCount.getAndIncrement();
					}
					Row respAnsRow = new Row("Survey_Response_Answer");
					respAnsRow.set("RESPONSEID", sIdVsRId.get(oldSurveyId));
					respAnsRow.set("QUESID", oldVsNewQIDs.get(oldQuesId));
					respAnsRow.set("TYPE", "Radio");
					respAnsRow.set("VALUE", newAns);
					respAnsRow.set("ANSWER", newAnsVal);
					newSurveyDO.addRow(respAnsRow);
				}
				for (Long sid : sidVsCountMap.keySet()) {
					Row r = (Row) sidVsCountMap.get(sid)[0];
					AtomicInteger c = (AtomicInteger) sidVsCountMap.get(sid)[1];
					Double rating = (Double) sidVsCountMap.get(sid)[2];
					// RESULT becomes rating * 100 / (answered questions * numAnswers), so 12.0
					// with 3 answered and numAnswers 4 gives 1200 / 12 = 100; a zero divisor gives
					// 0.
					int denominator = c.get() * numAnswers;
					r.set("RESULT", denominator == 0 ? 0 : (int)(rating*100/denominator));
				}
				// The offset and the new rows share one transaction; an error rolls both back and
				// stops the migration.
				try{
					txnMgr.begin();
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SurveyMigrationOffset", "Survey", String.valueOf(offset));
					DataAccess.add(newSurveyDO);
				}catch(Exception e){
					errorOccoured =  true;
					logger.severe("Exception while migrating old survey data! Please fix the error and retry again.");
					e.printStackTrace();
				}
				finally{
					if(errorOccoured){
						txnMgr.rollback();
						return false;
					}
					txnMgr.commit();
				}
			}catch(Exception e){
				errorOccoured = true;
				e.printStackTrace();
				return false;
			}
		}while(batch>=batchSize);
		return true;
	}


	/**
	 * Get responseID for the survey. if it is not created then create new and return it.
	 * @param oldRespId
	 * @return
	 * @throws Exception
	 */
	public Long getResponseIDforOldSurvey(Long oldRespId) throws Exception{
		// Finds the response for an old survey id through its ticket mapping. Without one, it
		// creates a response of type 3 for the default survey, sent now and mapped to the old
		// row's ticket, and returns the new id.
		Long respID = getOldVsNewResponseIDs(oldRespId); // may return null when no mapping exists
		Boolean hasResponse = DataAccessUtil.getInstance().get
		("Survey_Response_Main",new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), respID, QueryConstants.EQUAL)).containsTable("Survey_Response_Main");
		if(!hasResponse){
			//no new response exists yet: create one for the old survey
			SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));
			sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
			sql.setCriteria(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), oldRespId, QueryConstants.EQUAL));
			DataObject respDO = DataAccessUtil.getInstance().get(sql);
			Long woID = null;
			if(respDO.containsTable("SurveyPerRequest")){
				Row rr = respDO.getRow("SurveyPerRequest");
				woID = (Long) rr.get("WORKORDERID");				
			}
			DataObject newDO = DataAccess.constructDataObject();
			Row respMainRow = new Row("Survey_Response_Main");
			respMainRow.set("SURVEYID", getDefaultSurveyID());
			respMainRow.set("TYPEID", 3l);
			respMainRow.set("SENDTIME", System.currentTimeMillis());
			newDO.addRow(respMainRow);
			Row mappingRow = new Row("SurveyResponseRequestMapping");
			mappingRow.set("RESPONSEID", respMainRow.get("RESPONSEID"));
			mappingRow.set("WORKORDERID", woID);
			newDO.addRow(mappingRow);

			newDO = ResourcesUtil.getInstance().add(newDO);
			Row r = newDO.getRow("Survey_Response_Main");
			respID = (Long) r.get("RESPONSEID");
			logger.info("respID : "+respID);
		}
		return respID;
	}


	/**
	 * Caches the lowest SURVEYID on first use.
	 */
	private long getDefaultSurveyID() throws Exception{
		if(defaultSurveyID == null){
			SelectQueryImpl sql = new SelectQueryImpl( new Table("Survey_Main"));
			sql.addSelectColumn(new Column("Survey_Main", "*"));
			sql.addSortColumn(new SortColumn(new Column("Survey_Main", "SURVEYID"), true));
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			Row r = dobj.getRow("Survey_Main");
			defaultSurveyID  = (Long) r.get("SURVEYID");
		}
		return defaultSurveyID;
	}


	/**
	 * Joins the old row to the new mapping by WORKORDERID and returns the mapped RESPONSEID, or
	 * null.
	 */
	private  Long getOldVsNewResponseIDs(Long oldRespId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyPerRequest"));
		sql.addSelectColumn(new Column("SurveyPerRequest", "*"));
		sql.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
		Join j = new Join("SurveyPerRequest", "SurveyResponseRequestMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
		sql.addJoin(j);
		Criteria crit = new Criteria(new Column("SurveyPerRequest", "SURVEYID"), oldRespId, QueryConstants.EQUAL);
		sql.setCriteria(crit );

		DataObject respDO = DataAccessUtil.getInstance().get(sql);
		if(respDO.containsTable("SurveyResponseRequestMapping")){
			Row r1 = respDO.getRow("SurveyResponseRequestMapping");
			return (Long)r1.get("RESPONSEID");
		}
		else
			return null;
	}

	public String getSurveySkippedMessage(){
		return bnd.getString("sdp.admin.survey.fillsurvey.skipped");
	}

	public String getUserCapLimit() throws Exception {
		String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
		return limit;
	}

	/**
	 * Stores the periodic survey user cap after checking it is a whole number; a non-numeric or
	 * null value throws and nothing is written.
	 */
	public boolean updateSurveyUserCap(String limit) throws Exception{
		Integer.parseInt(limit); // throws if the limit is not a number
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap", "Survey", limit);
		return true;
	}

	/**
	 * Returns the ticket mapped to a response, or null when there is none or the lookup fails.
	 */
	public Long getWOIdFromResponseId(Long respId){
		Long woid = null;
		try{
			DataObject woDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, QueryConstants.EQUAL));
			Row worow = woDO.getRow("SurveyResponseRequestMapping");
			if(worow != null){
				woid = (Long) worow.get("WORKORDERID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return woid;
	}

	/**
	 * Static cache of the RequiresLogin setting, read on first use and kept for as long as the
	 * class stays loaded.
	 */
	private static Boolean isLoginRequiredForSurvey = null;

	public boolean isLoginRequiredForSurvey() throws Exception{
		if(isLoginRequiredForSurvey == null){
			isLoginRequiredForSurvey = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Survey", "RequiresLogin");
		}
		return isLoginRequiredForSurvey;
	}

	/**
	 * The survey page path depends on whether surveys require login.
	 */
	private String getSurveyURI() throws Exception{
		String surveyURI = "/sd/SurveyDetails.sd";
		if(isLoginRequiredForSurvey()){
			surveyURI = "/SurveyDetails.do";
		}
		return surveyURI;
	}

	/**
	 * Builds scheme and host of the service desk; the ticket and requester ids do not change the
	 * result.
	 */
	public String getSurveyWebUrl(Long woID,Long requesterID) throws Exception {
		return sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl();
	}

    /**
     * Saves the conditions of a ticket survey as a select query over tickets and returns its
     * QUERYID. Conditions are combined left to right, each later one joining everything so far
     * with or when its logical_operator is or, and with and otherwise; A, then B with or, then C
     * with and gives (A or B) and C. isUpdate 1 rewrites the query with the given id; otherwise a
     * new one is added.
     */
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

    /**
     * Turns one rule object {field, condition, values} into a criterion and joins it to criteria.
     * Known fields map to ticket columns, and MSP or SCP fields go through MSPFactory. is gives IN
     * and is not gives NOT_IN over the value ids, except for is_vipuser, which uses the boolean of
     * its first value. An unknown field, an unknown condition or an empty values list leaves
     * criteria unchanged.
     */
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
        // Only JSONObject entries contribute their "id". Any other entry leaves 0 in its slot, so
        // the array always has the same length as values. For example, values [{"id":5},"x"] gives
        // [5, 0]. The ids are kept as Long objects, as the stored criteria are read back.
        Long[] arrayVals = new Long[valueArr.length()];
        for (int x = 0; x < valueArr.length(); x++) {
            arrayVals[x] = valueArr.get(x) instanceof JSONObject ? valueArr.getJSONObject(x).optLong("id") : 0L;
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
            // Reached only when no ticket column matched; on other editions such fields leave the
            // criteria unchanged.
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
                            initCrit = new Criteria(column, arrayValues, QueryConstants.IN);
                        } else {
                            initCrit = new Criteria(column, arrayVals, QueryConstants.IN);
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
                        initCrit = new Criteria(column, arrayValues, QueryConstants.NOT_IN);
                    } else {
                        initCrit = new Criteria(column, arrayVals, QueryConstants.NOT_IN);
                    }
                    HdServiceDeskUtil.getInstance();
                    // With an MSP license the point-of-contact exclusion is replaced by a not-null
                    // test on that column.
                    if (HdServiceDeskUtil.isMSPLicense() && prop == 200) {
                        initCrit = new Criteria(column, null, QueryConstants.NOT_EQUAL, false);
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

    /**
     * Base ticket query that stored survey criteria run on: tickets left-joined to states,
     * requester SDUser and queue, plus the SCP joins MSPFactory adds.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"WORKORDERID"};
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, Join.LEFT_JOIN);
        sqi.addJoin(join5);
        if (HdServiceDeskUtil.isSCPLicense()) {
            MSPFactory.getMSPDeskUtil().createSelectQueryForSCP(sqi);
        }
        return sqi;
    }

    /**
     * Converts each entry with optLong, so non-numeric entries become 0.
     */
    public Long[] getIdsFromJSONArray(JSONArray idArray) throws Exception {
        Long ids[] = null;
        ids = new Long[idArray.length()];
        for (int iter = 0; iter < idArray.length(); iter++) {
            ids[iter] = idArray.optLong(iter);
        }
        return ids;
    }

    /**
     * Returns survey ids of one type from the cached list: 3 returns types 1, 2 and 3, any other
     * value from 1 to 4 that type, and anything else every survey.
     */
    public Long[] getSurveyIds(Long typeId) throws Exception {
        Criteria criteria = null;
        if ((typeId < 5) && (typeId > 0)) {
            if (typeId != 3) {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), typeId, QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), new Long[]{1l, 2l, 3l}, QueryConstants.IN);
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

    /**
     * Returns the SCHEDULE_ID of a reminder configuration linked to the survey, or null when there
     * is none.
     */
    public Long getReminderScheduleId(Long surveyId) throws Exception {
        Long SCHEDULE_ID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join1 = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"}, Join.INNER_JOIN);
        sql .addJoin(join1);
        Join join2 = new Join("ReminderConfigurationsToSurvey","ReminderConfigurationsToSchedule",new String[]{"CONFIGID"},new String[]{"CONFIGID"},Join.INNER_JOIN);
        sql .addJoin(join2);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"));

        sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && ! dObj.isEmpty()) {
            SCHEDULE_ID = (Long) dObj.getFirstValue("ReminderConfigurationsToSchedule", "SCHEDULE_ID");
        }
        return SCHEDULE_ID;
    }

    /**
     * Maps submission type 1, 2 or 3 to its bundle text; any other value gives an empty string.
     */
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

    /**
     * Same group-name text that filteredSurveyList builds for periodic surveys, with names from
     * UserGroupUtil; a group Sales and a removed id give Sales,--deleted--.
     */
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
				// Locale.US fixes month and day names to English whatever the server locale is.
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
		// result is the whole percentage that calculateResponseResult stored for the response.
		JSONObject responseJSON = getInstance().getResponseDetails(responseId);
		int result = responseJSON.getInt("result");
		String responseUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/survey/ViewResponse.jsp?responseID=" + responseId + "&mode=preview&PORTALID=" + MDHThreadLocal.getHelpdesk();
		// getLong throws when the response has no ticket_id, so only ticket responses reach the
		// checks below.
		String ticketUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + responseJSON.getLong("ticket_id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
		
		DataObject surveyMainDO = getSurveyListDO();
		if (surveyMainDO == null) {
			return;
		}
		Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL);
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
		// For a threshold of 40, a result of 35 goes on to the recipients and 45 sends nothing.
		if (result > notificationPercentage) {
			return;
		}
		String resultNotificationOption = surveyRow.getString("RESULT_NOTIFY_OPTION");
		if (resultNotificationOption == null || resultNotificationOption.trim().isEmpty()) {
			return;
		}
		// A set, so a technician who is both ticket owner and the owner's manager is mailed once.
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
			
			Criteria surveyCrit = new Criteria(Column.getColumn("SurveyToTechMapping", "SURVEY_ID"), surveyId, QueryConstants.EQUAL);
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
		// RecipientName is overwritten for each recipient before the body is filled from the same
		// template.
		for (Long techId : technicianIds) {
			String recipientName = ServiceDeskUtil.getInstance().getUserName(techId);
			if (recipientName != null) {
				placeHolderMap.put("RecipientName", IAMEncoder.encodeHTML(recipientName));
			}
			String surveyResultDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
			String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(techId);
			 
			if (emailAddress != null && !emailAddress.isEmpty()) {
				// The mail links to the ticket, so it goes only to technicians with the
				// ViewRequests role.
				boolean canView = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId);
				if (canView) {
					try {
						// isMailSent holds whether sendMailNotification returned a message id.
						isMailSent = NotificationFactory.getInstance().sendMailNotification(emailAddress, subject, surveyResultDescription, null, "text/html") != null;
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

	/**
	 * The responses of the report with those of the given requesters only (all when none).
	 */
	public SelectQuery selectResponses(Long type, Long[] surveyIDS, Long fromDate, Long toDate, Long[] queueIDS, Long[] technicianIDS, Long[] requesterIDS, int low_satisfaction, int high_satisfaction) throws Exception {
		// Reuses the base report query and adds the requester filter with AND, or alone when the
		// base has no criteria.
		SelectQuery sq = selectResponses(type, surveyIDS, fromDate, toDate, queueIDS, technicianIDS, low_satisfaction, high_satisfaction);
		if (requesterIDS != null && requesterIDS.length > 0) {
			Criteria requesters = new Criteria(Column.getColumn("Survey_Response_Main", "USERID"), requesterIDS, QueryConstants.IN);
			sq.setCriteria(sq.getCriteria() == null ? requesters : sq.getCriteria().and(requesters));
		}
		return sq;
	}

	/**
	 * Sends (or sends again) the ticket's survey to its requester: "success", or the message why
	 * it was not sent.
	 */
	public String sendTicketSurvey(Long ticketID, Long requesterID, boolean isResend) throws Exception {
		// Checks mail server and survey order first so the caller gets a specific message;
		// sendTicketSurvey repeats both checks.
		if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			return SDPAPIUtil.getI18NString("sdp.common.mail.serverErr");
		}
		if (getSurveyOrder().length() == 0) {
			return SDPAPIUtil.getI18NString("admin.survey.active.error");
		}
		return sendTicketSurvey(ticketID, requesterID) ? "success" : SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
	}

	public boolean updateSurveyUserCap(Integer limit) throws Exception {
		// A null limit is passed on as null, which the string version rejects with a
		// NumberFormatException.
		return updateSurveyUserCap(limit == null ? null : limit.toString());
	}

    /**
     * Switches the translation row of the data object between enabled (1) and disabled (2), writes
     * it, records the change in the admin audit history and returns the message telling of it.
     */
    public String toggleTranslationStatus(DataObject surveyTranslationDO, Long translationID) throws Exception{
        String action = "";
        // Works on the first Survey_Translation row of the given data object; the language name is
        // looked up before the change for the message.
        Row surveyTranslationRow = surveyTranslationDO.getFirstRow("Survey_Translation");
        String languageName = getLangNameFromId((Long)surveyTranslationRow.get("LANGUAGEID"));
        Long statusId = (Long)surveyTranslationRow.get("STATUSID");
        if(statusId == 1l){
            surveyTranslationRow.set("STATUSID", 2l);
            action = bnd.getString("sdp.admin.survey.translation.toggle.disable", new String[]{languageName});
        } else if(statusId == 2l){
            surveyTranslationRow.set("STATUSID", 1l);
            action = bnd.getString("sdp.admin.survey.translation.toggle.enable", new String[]{languageName});
        }
        surveyTranslationDO.updateRow(surveyTranslationRow);
        ResourcesUtil.getInstance().update(surveyTranslationDO);
        // The audit entry takes the translation id as entity, with module survey_translation and
        // operation edit.
        addHistory(translationID, action, "survey_translation", "edit");
        return action;
    }

    /**
     * Writes one admin audit entry whose "operation" field goes from nothing to action.
     */
    public void addHistory(Long surveyID,String action,String module,String operation) throws Exception{
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", surveyID);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        fieldDiffArrayList.add(new FieldDiff("operation", null, action));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
    }

    /**
     * Records in the admin audit history what an update of a survey (or of its translation)
     * changed against oldJSON: its criteria, its user groups, and its questions' rating labels
     * and radio options (paired by position). Other operations, or no change, record nothing.
     */
    public void addAdminAuditHistoryForSurvey(JSONObject oldJSON, APIRequest apiRequest) throws Exception {
        String entity = apiRequest.getEntityOrRelationshipName();
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        JSONObject newJSON = apiRequest.inputData.getInputJSON();
        // The request body may wrap the entity under its own name; the inner object is then
        // compared with oldJSON.
        if (newJSON.has(entity)) {
            newJSON = newJSON.getJSONObject(entity);
        }
        paramMap.put("module", entity);
        String ratingKey = "survey_rating";
        String radioKey = "survey_radio";
        String questionKey = "survey_question";
        // Translations keep their ratings, radios and questions under keys ending in _i18n.
        if ("survey_translation".equals(entity)) {
            ratingKey = "survey_rating_i18n";
            radioKey = "survey_radio_i18n";
            questionKey = "survey_question_i18n";
        }
        if (apiRequest.operation != EntityOperation.UPDATE) {
            return;
        }
        paramMap.put("entityId", apiRequest.entityId);
        paramMap.put("operation", "edit");
        if (oldJSON.has("criteria") && newJSON.has("criteria")) {
            JSONArray oldCriteria = oldJSON.optJSONArray("criteria");
            JSONArray newCriteria = newJSON.optJSONArray("criteria");
            boolean hadOld = oldCriteria != null && !oldCriteria.isEmpty();
            boolean hasNew = newCriteria != null && !newCriteria.isEmpty();
            if (hadOld && hasNew) {
                // compared without backslashes and quotes, so that escaping alone is no change
                String previousValue = oldCriteria.toString().replace("\\", "").replace("\"", "");
                String currentValue = newCriteria.toString().replace("\\", "").replace("\"", "");
                if (!previousValue.equals(currentValue)) {
                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldCriteria.toString(), newCriteria.toString()));
                }
            } else if (hadOld) {
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldCriteria.toString(), null));
            } else if (hasNew) {
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), null, newCriteria.toString()));
            }
        }
        JSONArray oldGeneral = oldJSON.optJSONArray("criteria_general");
        JSONArray newGeneral = newJSON.optJSONArray("criteria_general");
        // User-group changes are recorded when both lists are non-empty and differ, when the key
        // disappears from the new data while the old list had entries, or when a non-empty list
        // appears where the old data had no key.
        if (oldJSON.has("criteria_general")) {
            if (newJSON.has("criteria_general")) {
                if (oldGeneral != null && newGeneral != null && !oldGeneral.isEmpty() && !newGeneral.isEmpty() && !oldGeneral.toString().equals(newGeneral.toString())) {
                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldGeneral.toString(), newGeneral.toString()));
                }
            } else if (oldGeneral != null && !oldGeneral.isEmpty()) {
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldGeneral.toString(), null));
            }
        } else if (newGeneral != null && !newGeneral.isEmpty()) {
            fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), null, newGeneral.toString()));
        }
        if (oldJSON.has(questionKey) && newJSON.has(questionKey)) {
            JSONArray oldQuestions = oldJSON.getJSONArray(questionKey);
            JSONArray newQuestions = newJSON.getJSONArray(questionKey);
            // Questions, and within them radio options, are paired by index up to the shorter
            // list; items beyond that are not compared.
            for (int iter = 0; iter < oldQuestions.length() && iter < newQuestions.length(); iter++) {
                JSONObject oldQuestion = oldQuestions.getJSONObject(iter);
                JSONObject newQuestion = newQuestions.getJSONObject(iter);
                JSONObject oldRating = oldQuestion.optJSONObject(ratingKey);
                JSONObject newRating = newQuestion.optJSONObject(ratingKey);
                if (oldRating != null && newRating != null) {
                    String[][] labels = {{"max_label", "sdp.admin.survey.question.opinion.rightplaceholder"}, {"mid_label", "sdp.admin.survey.question.opinion.midplaceholder"}, {"least_label", "sdp.admin.survey.question.opinion.leftplaceholder"}};
                    for (String[] label : labels) {
                        // A label change is recorded only when both sides hold a non-null value
                        // and the values differ.
                        if (oldRating.has(label[0]) && newRating.has(label[0]) && !oldRating.isNull(label[0]) && !newRating.isNull(label[0])
                                && !oldRating.getString(label[0]).equals(newRating.getString(label[0]))) {
                            fieldDiffArrayList.add(new FieldDiff(bnd.getString(label[1]), oldRating.getString(label[0]), newRating.getString(label[0])));
                        }
                    }
                }
                JSONArray oldRadios = oldQuestion.optJSONArray(radioKey);
                JSONArray newRadios = newQuestion.optJSONArray(radioKey);
                if (oldRadios != null && newRadios != null) {
                    for (int iter1 = 0; iter1 < oldRadios.length() && iter1 < newRadios.length(); iter1++) {
                        JSONObject oldRadio = oldRadios.getJSONObject(iter1);
                        JSONObject newRadio = newRadios.getJSONObject(iter1);
                        // Option texts are compared after trimming, so added spaces alone are no
                        // change.
                        if (oldRadio.has("option_text") && newRadio.has("option_text") && !oldRadio.getString("option_text").trim().equals(newRadio.getString("option_text").trim())) {
                            fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.customfields.label"), oldRadio.getString("option_text"), newRadio.getString("option_text")));
                        }
                    }
                }
            }
        }
        if (fieldDiffArrayList.size() > 0) {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
        }
    }

    /**
     * Sends reminders for one reminder configuration. It loads the configured survey's responses
     * that were sent, are still unanswered and, when limited, have fewer than notificationLimit
     * reminders. A response qualifies while within the expiry period and at least
     * remind_after_days after SENDTIME. Ticket surveys mail the requester and any on-behalf-of
     * user through the request notification API; periodic surveys use the job queue when the job
     * scheduler runs, otherwise ReminderConfigurationUtil sends directly.
     */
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
            Criteria criteria = new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), null, QueryConstants.EQUAL));
            if(isLimited) {
                criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"), reminderLimit, QueryConstants.LESS_THAN));
            }
            sql.setCriteria(criteria);
            // TYPEID 4 is PERIODIC; other surveys join ticket data through the response mapping.
            if (typeId != 4) {
                Join join = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[]{"RESPONSEID"}, new String[]{"RESPONSEID"}, Join.LEFT_JOIN);
                Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
                Join join2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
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
                // remind_after_days in milliseconds, so 2 days is 172,800,000.
                Long remindAfter = (remConf.getLong("remind_after_days") * 24L * 60L * 60L * 1000L);
                int responseExpiry = getExpiryPeriod();
                String subject = notificationRow.getString("SUBJECT");
                String description = notificationRow.getString("CONTENT");
                Row srrmRow = null;
                Row wRow = null;
                Row wosRow = null;
                if (typeId != 4) {
                    Criteria srrmCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, QueryConstants.EQUAL);
                    srrmRow = surveyDO.getRow("SurveyResponseRequestMapping", srrmCriteria);
                    // Ticket responses without a mapping or ticket row are skipped; a missing
                    // state row only leaves the closure code at -.
                    if(srrmRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as survey-request mapping row is missing");
                        continue;
                    }
                    Long mappedWorkOrderId =  srrmRow.getLong("WORKORDERID");
                    if(mappedWorkOrderId == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as mapped workorder id is null");
                        continue;
                    }
                    Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), mappedWorkOrderId, QueryConstants.EQUAL);
                    wRow = surveyDO.getRow("WorkOrder", woCriteria);
                    if(wRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as workorder row is missing for workorderId: " + mappedWorkOrderId);
                        continue;
                    }
                    Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), mappedWorkOrderId, QueryConstants.EQUAL);
                    wosRow = surveyDO.getRow("WorkOrderStates", wosCriteria);
                    if(wosRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Workorder state row is missing for responseId: " + respId + ", workorderId: " + mappedWorkOrderId);
                    }
                }
                // The window is measured from SENDTIME each time: with remind after 3 days and
                // expiry 30, a response qualifies on every run from day 3 through day 30, so the
                // reminder limit, when set, is what caps repeats.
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

                        // The subject is filled with the raw values, before the encoded ones
                        // replace them below.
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
                                // From here on the name, title and description entries hold
                                // HTML-encoded values for the body, and the on-behalf-of mail
                                // below reuses them.
                                placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(requesterName));
                                placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                                placeHolderMap.put("TicketDesc", IAMEncoder.encodeHTML(woDesc));
                                String surveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
                                try {
                                    isMailSent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, ticketID, false);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for Requester", e);
                                }
                            }
                            // This uses the same respId > 0 test as the requester block, so that
                            // block has always run first. TicketTitle, TicketDesc and ClosureCode
                            // are already encoded in the shared map. Only the link and name entries are
                            // overwritten here.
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
                                    // With an on-behalf-of user the reminder count goes up only if
                                    // both mails succeed: true and true give true, while a failure
                                    // of either gives false.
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
                            // When the job scheduler runs, the mail is queued as a one-time mail
                            // notification job carrying the reminder object; otherwise it is sent
                            // in this thread.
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

    /**
     * Loads the SURVEYID and TYPEID of the survey linked to a reminder configuration;
     * sendSurveyReminder reads the first row.
     */
    private DataObject getSurveyDetails(Long configId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"},Join.INNER_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("Survey_Main", "TYPEID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.setCriteria(new Criteria(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"),configId,QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Sends a survey mail by calling the add API for notifications of the ticket, as a public HTML
     * system notification. The two link URLs go along as incoming mail properties, triggers and
     * module history are turned off, and the sender is the current user for a resend and the
     * system user otherwise. Returns whether the API call succeeded.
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
}
