package com.calvodex.servicedesk.survey.util;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger =
            Logger.getLogger(SurveyUtil.class.getName());

    private static SurveyUtil surveyUtil;
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private int limitUserGroup;
    private int responseExpiry;
    private Long defaultSurveyID;
    private static final int ENABLE_EMAIL_TRANSLATION = 1;
    private static final int DISABLE_EMAIL_TRANSLATION = 2;
    private Map<Long, Map<Long, Integer>> countMap = new HashMap<Long, Map<Long, Integer>>();
    private Map<String, Criteria> criteriaMap = new HashMap<String, Criteria>();
    private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap<Long, Map<String, AtomicLong>>();
    private Map<String, SurveyTypeInRequest> surveyTypeInReqMap = null;
    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    /**
     * Static, yet rebuilt by every constructor call; the contents are the same each time.
     */
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
    private static Pattern wildCardPattern;

    protected SurveyUtil() throws Exception {
        sdUtil = HdServiceDeskUtil.getInstance();
        try {
            this.bnd = new SDResourceBundle(Locale.getDefault());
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
            // Drops the trailing "|" left by the loop; with two keys this gives
            // \$(RequesterName|TicketTitle). The key list is fixed and non-empty, so this never
            // removes the "(".
            pattern.setLength(pattern.length() - 1);
            pattern.append(")");
            wildCardPattern = Pattern.compile(pattern.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance. A class registered as
     * "SURVEY_UTIL" takes precedence and must be a SurveyUtil for the cast; the protected
     * constructor allows a subclass there.
     */
    public static synchronized SurveyUtil getInstance() throws Exception {
        if (surveyUtil == null) {
            // The return value is discarded; only the call is needed before the lookup below.
            ServiceDeskUtil.getInstance();
            surveyUtil = (SurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
            if (surveyUtil == null) {
                surveyUtil = new SurveyUtil();
            }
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
         * Keyed by name(), not by the request string. Types with no entry get an empty list:
         * ALL_SURVEYS, INCIDENTS and similar have no status filter here, and DELETED has no type
         * filter.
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
        
        public List<SurveyStatusEnum> getAllowedSurveyStatusEnums() {
            List<SurveyStatusEnum> statusEnumList = statusEnumListForReqType.get(this.name());
            // The shared Arrays.asList lists and the immutable empty list are returned as they
            // are, so callers must not modify them.
            return (statusEnumList != null) ? statusEnumList : Collections.EMPTY_LIST;
        }
        
        public List<SurveyTypeEnum> getAllowedSurveyTypeEnums() {
            List<SurveyTypeEnum> typeEnumList = typeEnumListForReqType.get(this.name());
            return (typeEnumList != null) ? typeEnumList : Collections.EMPTY_LIST;
        }
        
        public String getTypeNameInRequest() {
            return typeNameInRequest;
        }
    }
    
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
    private Boolean isExcludeTechnician = null;
    private Boolean exceptionAllowed = null;
    
    
    /**
     * Looks up by the request string such as "incident", not by the enum name; unknown strings
     * throw.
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
     * Non-static inner class, so each instance needs an enclosing SurveyUtil. A row counts as
     * unanswered unless the second constructor says otherwise.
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
        void successOperation(boolean success) {
            operationSuccess = success;
        }
        
        public boolean isOperationSuccessful() {
            return operationSuccess;
        }
    }

    public void startSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, 0);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        int loop_interval = (Integer) sRow.get("LOOPINTERVAL");
        String title = (String) sRow.get("SURVEYNAME");
        Long typeID = (Long) sRow.get("TYPEID");
        Long statusID = (Long) sRow.get("STATUSID");
        SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
        // Unknown status IDs and deleted surveys are left untouched.
        if (statusEnum == null || statusEnum == SurveyStatusEnum.DELETED) {
            return;
        }
        // A non-negative interval leaves the survey RUNNING. Only ticket-based types get a start
        // time and an entry in the survey order.
        if (loop_interval >= 0) {
            sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId());
            boolean ticketBasedSurvey = (!typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()));
            if (ticketBasedSurvey) {
                sRow.set("STARTTIME", System.currentTimeMillis());
            }
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID, bnd.getString("sdp.admin.survey.history.start"));
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Survey "+ title + " with ID "+ sID + " started by " + sdUtil.getUserName(), "", 2, 2);
            if (ticketBasedSurvey) {
                JSONArray orderArr = getSurveyOrder();
                // The ID is appended only when absent, so starting a survey that is already
                // running does not duplicate it in the order. optLong yields 0 for entries that
                // are not numbers.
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

    public void stopSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, 0);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        // Unlike startSurvey, an unknown status ID is still set to STOPPED here.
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
        // startSurvey never puts periodic surveys in the order, and here unknown type IDs are
        // skipped as well. The remaining types are removed from the order and lose their cached
        // counts in surveyVsCountMap.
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
            surveyVsCountMap.remove(sID);
        }
    }

    public void deleteSurvey(Long sID) throws Exception {
        DataObject surveyDO = getSurveyMainDO();

        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, 0);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        if (sRow == null) {
            throw new Exception("Given SurveyId : " + sID + " is invalid one.");
        }
        int validResp = (Integer) sRow.get("VALID_RESPONSES");
        String title = (String) sRow.get("SURVEYNAME");
        Long statusID = (Long) sRow.get("STATUSID");
        Long typeID = (Long) sRow.get("TYPEID");
        // Surveys with no valid responses are deleted outright. Any others keep their row and are
        // only marked DELETED, which startSurvey and stopSurvey then treat as final.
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
        // statusID was read before the row was changed above, so this tests the status the survey
        // had before deletion. startSurvey adds ticket-based surveys to the order and stopSurvey
        // removes them, so only a previously running one needs removing here.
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


    public JSONObject getSurveyDetails(Long sID, String match, int forAdmin) throws Exception {
        logger.log(Level.FINE, "Getting survey details for surveyid " + sID);
        DataObject surveyDO = getSurveyDO(sID, match);
        JSONObject surveyObj = getSurveyJSONFromDO(sID, surveyDO, match, forAdmin);
        return surveyObj;
    }

    public JSONObject getSurveyJSONFromDO(Long sID, DataObject surveyDO, String match, int forAdmin) throws Exception {
        JSONObject surveyObj = new JSONObject();
        // Without Survey_Main the result is an empty object, not an error.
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
        if (commentRow != null) {
            surveyObj.put("comment_question", commentRow.get("COMMENTQUESTEXT"));
        }
        // Only forAdmin == 1 adds the description, criteria and schedule fields; any other value
        // returns the basic view.
        if (forAdmin == 1) {
            surveyObj.put("description", detailsRow.get("DESCRIPTION"));
            Long groupid = (Long) sRow.get("TYPEID");
            Long queryID = (Long) sRow.get("QUERYID");
            // With no QUERYID the "criteria" key is left out. Periodic surveys build it with
            // getPeriodicCriteria and also report PCTUSER.
            if (queryID != null) {
                if (groupid.equals(SurveyTypeEnum.PERIODIC.getTypeId())) {
                    surveyObj.put("criteria", getPeriodicCriteria(queryID));
                    surveyObj.put("pct_user", sRow.get("PCTUSER"));
                } else {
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

}
