package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;

    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;


    private enum SurveyStatusEnum {
        RUNNING(1l), STOPPED(2l), DELETED(3l), SAVED(4l);
        private Long idVal;

        SurveyStatusEnum(Long id) {
            this.idVal = id;
        }

        public Long getStatusId() {
            return this.idVal;
        }
    }

    private enum SurveyTypeEnum {
        INCIDENT(1l), SERVICE(2l), INCIDENTNSERVICE(3l), PERIODIC(4l);
        private Long idVal;

        SurveyTypeEnum(Long id) {
            this.idVal = id;
        }

        public Long getTypeId() {
            return this.idVal;
        }

    }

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
            return this.unanswered;
        }

        public Long getSurveyTypeId() {
            return (Long) surveyMainRowObj.get("TYPEID");
        }

        public Long getSurveyId() {
            return (Long) surveyMainRowObj.get("SURVEYID");
        }

        void successOperation(boolean success) {
            operationSuccess = success;
        }

        public boolean isOperationSuccessful() {
            return operationSuccess;
        }
        
    }
   
    /**
     * Flips a translation between status 1 and 2 and records the change in history. Any other
     * status leaves the row as is, but it is still written back and logged with an empty action
     * text.
     */
    public String toggleTranslationStatus(DataObject surveyTranslationDO, Long translationID) throws Exception{
        String action = "";
        Row surveyTranslationRow = surveyTranslationDO.getFirstRow("Survey_Translation");
        // The language name is only used to fill the message shown for the toggle.
        Long languageId = (Long)surveyTranslationRow.getLong("LANGUAGEID");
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
    * Returns -1 when the surveyee has no email address. Returns 0 when a response already exists
    * and getExisting is false, or when the lookup or insert fails. Otherwise returns the
    * RESPONSEID of the existing or new response.
    */
   public Long addResponseEntry(Long surveyID, Long surveyeeID, Long ticketID, Long groupID, Boolean getExisting) throws Exception {
        // With no surveyee given, the ticket's requester is the one surveyed.
        if(surveyeeID == null){
           surveyeeID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(ticketID);
       }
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
        // groupID must be a key of surveyTypeEnumMap; any other value is rejected before anything
        // is written.
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
        if (typeEnum == null) {
            throw new Exception("Given groupID is not an allowed value");
        }
        if (typeEnum != SurveyTypeEnum.PERIODIC) { 
            try{
                // Only one non-periodic response is kept per work order, found through its mapping
                // row.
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
        if (newResponse == true) {
            DataObject surveyMainDO = getSurveyListDO();
            Criteria surveyMainCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyID, 0);
            Row surveyMainRow = surveyMainDO.getRow("Survey_Main", surveyMainCriteria);
            Long helpdeskId = (Long) surveyMainRow.getLong("HELPDESKID");
            // The insert runs under the survey's own helpdesk. The caller's helpdesk is restored
            // in the finally block, even when the insert fails.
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
                // Periodic responses are never mapped to a work order, so repeated periodic sends
                // for the same ticket do not hit the duplicate check above.
                if ((ticketID != null)&& (typeEnum != SurveyTypeEnum.PERIODIC)) {
                    Row requestMapRow = new Row("SurveyResponseRequestMapping");
                    // The mapping row takes the response row's RESPONSEID before the update, and
                    // both rows are written in the same update call.
                    requestMapRow.set("RESPONSEID", responseRow.get("RESPONSEID"));
                    requestMapRow.set("WORKORDERID", ticketID);
                    responseDO.addRow(requestMapRow);
                }
                responseDO.addRow(responseRow);
                ResourcesUtil.getInstance().update(responseDO);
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
    
    public SurveyResponseRowData preLoadCheck(Long responseID) throws Exception {
        return preLoadCheck(getSurveyResponseRow(responseID));
    }
    
    /**
     * An answered response is returned as not unanswered without any expiry or status checks. A
     * missing row or a missing SENDTIME counts as an invalid URL.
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
                // A periodic survey with LOOPINTERVAL -1 skips the status check. Any other
                // periodic survey, and every non-periodic one, must be RUNNING.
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
     * Builds the report query without running it. fromDate and toDate must be non-null, and a
     * value of zero or less drops that bound. A satisfaction bound of zero or less is ignored, and
     * both bounds are inclusive. A type outside 1 to 4 adds no type filter.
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
        // These left joins keep responses that have no work order mapping or no comment.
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
            // Type 3 matches stored TYPEIDs 1 and 2 rather than 3.
            if (type == 3) { //For a single report including both service and incident responses
                criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), new Long[] {1l,2l}, 8));
            } else {
                criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), type, 0));
            }
        }
        
        if(surveyIDS!=null){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "SURVEYID"), surveyIDS, 8));
        }
        
        if (fromDate>0l) {
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), fromDate, 4));
        }
        
        if (toDate>0l) {
            // 86,399,000 ms is 23:59:59. For example, a toDate at midnight ends up covering
            // responses up to one second before the next midnight.
            toDate = (toDate+86399000l); //adding one day minus one second to include the whole end date.
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, 6));
        }
        
        // A non-null but empty queue array still adds the join and an IN filter with no values.
        if(queueIDS != null){
            sq.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
            Join queueJoin = new Join("SurveyResponseRequestMapping", "WorkOrder_Queue",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},1);
            sq.addJoin(queueJoin);
            // The IN filter on the left-joined table drops responses whose work order has no
            // matching queue.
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
        
        if(low_satisfaction > 0){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), new Integer(low_satisfaction), 4));
        }
        
        if(high_satisfaction > 0){
            criteria = criteria.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), new Integer(high_satisfaction), 6));
        }
        
        sq.setCriteria(criteria);
        
        // Newest sends come first.
        SortColumn dsc = new SortColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"), false);
        sq.addSortColumn(dsc);
        
        return sq;
    }

    public JSONObject getReportChart(SelectQuery sq) throws Exception {

        JSONObject responseObj = new JSONObject();

        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "responseDO is {0}", responseDO.toString());
        
        responseObj.put("summary", getSummaryDetails(responseDO));
        responseObj.put("satisfaction_level", getSatisfactionLevel(responseDO));

        return responseObj;
    }
    
    /**
     * Changes the passed query: responses with RESPONSETYPE 3 are excluded, and the range replaces
     * any earlier one.
     */
    public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {

        JSONObject responseObj = new JSONObject();
        String reportType = "userBased";

        Criteria crit = sq.getCriteria();
        crit = crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), new Integer(3), 1));
        sq.setCriteria(crit);

        // Range start is 1-based. For example, offset 0 and limit 25 give rows 1 to 25.
        Range range = new Range(offset + 1, limit);
        DataAccessUtil.setRangeWithSort(sq, range, null);
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);

        if (reportType.equals("userBased")) {
            responseObj.put("responses", getResponseList(responseDO));
        }

        return responseObj;
    }

    public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        JSONArray responseArr = new JSONArray();
        Long userID = this.sdUtil.getUserId();

        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();

            Long requesterid = (Long) responseRow.get("USERID");
            DataObject userDO = this.sdUtil.getUserFromLRUCache(requesterid);
            // A requester whose first name is "System" is shown as "Anonymous".
            String reqName = userDO.getRow("AaaUser").get("FIRST_NAME").toString();
            if("System".equals(reqName)){
                reqName="Anonymous";
            }

            JSONObject responseObj = new JSONObject();
            Long responseID = (Long) responseRow.get("RESPONSEID");
            responseObj.put("id", responseID);
            responseObj.put("requester_id", requesterid);
            // requester_name holds only the first name. The full name goes into requester.fullname
            // below.
            responseObj.put("requester_name", reqName);

            JSONObject requesterObject = new JSONObject();
            String middleName = (String) userDO.getRow("AaaUser").get("MIDDLE_NAME");
            String lastName = (String) userDO.getRow("AaaUser").get("LAST_NAME");
            
            // Blank middle and last names are skipped, so no extra spaces appear in the full name.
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
                // Landline and mobile are joined with ", " when both are present. If only one is
                // present, it is used alone. If neither is present, the phone is an empty string.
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
            
            // The comment comes from the same result set, matched on RESPONSEID.
            Row commentRow = responseDO.getRow("Survey_Response_Comment", 
                    new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), 
                    responseID,0));
            
            if(commentRow != null){
                String commentText = commentRow.get("COMMENTTEXT").toString();
                // Long comments are cut to 147 characters plus "...", which keeps them at 150
                // characters in total.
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
     * Fetches only the columns that preLoadCheck reads. preLoadCheck treats a null result as an
     * invalid URL.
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
}
