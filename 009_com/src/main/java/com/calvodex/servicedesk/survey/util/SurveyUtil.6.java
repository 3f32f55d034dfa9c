package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private com.adventnet.servicedesk.utils.HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

    private enum SurveyStatusEnum {
        RUNNING(1l),
        STOPPED(2l),
        DELETED(3l),
        SAVED(4l);

        private Long idVal;

        private SurveyStatusEnum(Long id){
            idVal = id;
        }

        public Long getStatusId(){
            return idVal;
        }
    }

    private enum SurveyTypeEnum {
        INCIDENT(1l),
        SERVICE(2l),
        INCIDENTNSERVICE(3l),
        PERIODIC(4l);
        
        private Long idVal;

        private SurveyTypeEnum(Long id){
            idVal = id;
        }

        public Long getTypeId(){
            return idVal;
        }
    }
    
    public class SurveyResponseRowData {
        private Row surveyMainRowObj = null;
        private boolean unanswered = true;
        private boolean operationSuccess = false;
        
        public SurveyResponseRowData(Row surveyMainRow){
            surveyMainRowObj = surveyMainRow;
        }

        public SurveyResponseRowData(Row surveyMainRow,boolean unansweredSurvey){
            surveyMainRowObj = surveyMainRow;
            unanswered = unansweredSurvey;
        }

        public boolean isUnAnsweredSurvey(){
            return unanswered;
        }
        
        public Long getSurveyTypeId(){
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
           com.adventnet.persistence.Row quesRow = translationDO.getRow("Survey_Question_i18n_Main", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Question_i18n_Main","QUESID"),quesId,0));
           quesObj.put("question_text", quesRow.get("QUESTEXT"));
           String type = (String) iquesRow.get("QUESTYPE");
           // Put Ratings
           if (type.equals("Rating")){
               JSONObject optObj = new JSONObject();
               com.adventnet.persistence.Row iRatingRow = translationDO.getRow("Survey_Rating_i18n_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Rating_i18n_Option","QUESID"),quesId,0));
               com.adventnet.persistence.Row ratingRow = translationDO.getRow("Survey_Rating_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Rating_Option","QUESID"),quesId,0));
               optObj.put("id", ratingRow.get("RATINGID"));
               optObj.put("max_label", iRatingRow.get("MAX_LABEL"));
               optObj.put("least_label", iRatingRow.get("LEAST_LABEL"));
               optObj.put("mid_label", iRatingRow.get("MID_LABEL"));
               quesObj.put("options", optObj);
           }
           // Put Radio buttons
           else if(type.equals("Radio") || type.equals("binaryValue")){
              ArrayList<JSONObject> optList = new ArrayList<JSONObject>();
              Iterator itr2 = translationDO.getRows("Survey_Radio_i18n_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Radio_i18n_Option","QUESID"),quesId,0));
              while(itr2.hasNext()) {
                 JSONObject radioObj = new JSONObject();
                 // Iterate over IOption
                 Row iRadioRow = (Row) itr2.next();
                 Join join = new Join("Survey_Radio_i18n_Option", "Survey_Radio_Option", new String[]{"OPTIONID"}, new String[]{"OPTIONID"}, 2);
                 Row optRow = translationDO.getRow("Survey_Radio_Option", iRadioRow, join);
                 Long optId=(Long) iRadioRow.get("OPTIONID");
                 // Get existing
                 translationDO.getRow("Survey_Radio_Option", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Radio_Option","OPTIONID"),optId,0));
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
    
    public void updateTranslation(JSONObject translationObj) throws Exception{
        Long transID = translationObj.optLong("translation_id");
        if (transID != null) {
           deleteTranslation(transID, 1);
           addTranslation(translationObj);
       }
        logger.log(Level.FINE,"Updated survey translation");    
    }
    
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
            if(typeEnum != SurveyTypeEnum.PERIODIC){
                responseRow.set("SENDTIME", new Long(System.currentTimeMillis()));
            }
            else{
                responseRow.set("USERID", surveyeeID);
            }
            if(ticketID != null && typeEnum != SurveyTypeEnum.PERIODIC){
                Row requestMapRow=new Row("SurveyResponseRequestMapping");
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
    
    private SurveyResponseRowData preLoadCheck(Row respRow) throws Exception{
        if(respRow != null){
            if (respRow.get("RESPONSETIME") != null){
                logger.log(Level.INFO,"returning false resptime");
                return new SurveyResponseRowData(respRow,false);
            }
            Long sendTime = (Long) respRow.get("SENDTIME");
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
            com.adventnet.ds.query.Criteria crit = new com.adventnet.ds.query.Criteria(new Column("Survey_Main", "SURVEYID"),surveyID,0);
            Row surveyRow = surveyDO.getRow("Survey_Main", crit);
            Long statusID = (Long) surveyRow.get("STATUSID");
            Long typeID = (Long) surveyRow.get("TYPEID");

            // A periodic survey with a loop interval of -1 stays open whatever its status;
            // otherwise it has to be running like an incident or service survey

            if(surveyTypeEnumMap.get(typeID) == SurveyTypeEnum.PERIODIC){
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

        Criteria radioCrit = new Criteria(new Column("Survey_Question", "QUESTYPE"),"Radio",0);
        radioCrit = radioCrit.or(new Criteria(new Column("Survey_Question", "QUESTYPE"),"binaryValue",0));
        radioCrit=radioCrit.and(new Criteria(new Column("Survey_Question", "QUESID"),new Column("Survey_Radio_Option", "QUESID"), 0));
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option",radioCrit, Join.LEFT_JOIN);
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addJoin(join3);

        Criteria ratingCrit = new Criteria(new Column("Survey_Question", "QUESTYPE"),"Rating",0);
        ratingCrit = ratingCrit.or(new Criteria(new Column("Survey_Question", "QUESTYPE"),"starRating",0));
        ratingCrit=ratingCrit.and(new Criteria(new Column("Survey_Question", "QUESID"),new Column("Survey_Rating_Option", "QUESID"), 0));

        Join join4   = new Join("Survey_Question", "Survey_Rating_Option",ratingCrit, Join.LEFT_JOIN);
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));
        query.addJoin(join4);

        com.adventnet.ds.query.Criteria c1 = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Response_Main", "RESPONSEID"), respID, 0);
        query.setCriteria(c1);

        DataObject respDO = DataAccessUtil.getInstance().get(query);
        logger.log(Level.FINE,"rsponse do is "+respDO.toString());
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

        if(respRow != null && respRow.get("RESULT") == null){
            DataObject ansDO = ResourcesUtil.getInstance().constructDataObject();
            Long surveyID   = (Long) respRow.get("SURVEYID");
            JSONArray ansArr = responseObj.optJSONArray("answers");
            for (int i = 0 ; i < ansArr.length() ; i++){
                Row ansRow = new Row ("Survey_Response_Answer");
                ansRow.set("RESPONSEID", respID);
                Long quesID = ansArr.optJSONObject(i).optLong("question_id");
                String type = ansArr.optJSONObject(i).optString("type");
                Long val = ansArr.optJSONObject(i).optLong("value");
                com.adventnet.ds.query.Criteria c2 = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Survey_Question", "QUESID"), quesID, 0);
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
                        answer = (100*(val)/maxVal)+"";
                        if (maxVal != null && minVal != null && (val < minVal || val > maxVal)) {
                            throw new Exception("sdp.admin.survey.fill.error.invalidresponse sr got: " + val);
                        }
                    } else if ("Radio".equals(type) || "binaryValue".equals(type)) {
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
                    numSkipped++;
                }
                ansRow.set("QUESID", quesID);
                ansRow.set("TYPE", type);
                ansRow.set("VALUE", val);
                ansRow.set("ANSWER", answer);
                ansDO.addRow(ansRow);
            }
            if(noOfMandatory>0){
                throw new Exception(bnd.getString("sdp.admin.survey.fill.error.fillmandatory")+" "+noOfMandatory);
            }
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
                responseResult = calculateResponseResult(surveyID, ansArr);
            }

            /* when no user is given, take the on-behalf-of user of the request mapped to the response */
            Row mapRow=respDO.getRow("SurveyResponseRequestMapping");
            userID = (userID == null && mapRow !=null)?WorkOrderUtil.getInstance().getWorkOrderOBOID((Long)mapRow.get("WORKORDERID")):userID;
            respRow.set("USERID", userID);
            
            respRow.set("RESPONSETIME", (System.currentTimeMillis()));
            respRow.set("RESULT",responseResult);
            respRow.set("RESPONSETYPE",responseType);
            respDO.updateRow(respRow);
            ResourcesUtil.getInstance().update(respDO);
            if(mapRow!=null){
                int surveyStatus = 2;
                if(responseType==3){
                    surveyStatus=3;
                }
                Long woID=(Long)mapRow.get("WORKORDERID");
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", surveyStatus, woID);
            }
            DataObject surveyDO = getSurveyMainDO();
            com.adventnet.ds.query.Criteria crit = new com.adventnet.ds.query.Criteria(new Column("Survey_Main", "SURVEYID"),surveyID,0);
            Row sRow = surveyDO.getRow("Survey_Main", crit);
            /* Mark the survey as having received a valid response. */
            if (sRow != null && responseType != 3) {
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
}
