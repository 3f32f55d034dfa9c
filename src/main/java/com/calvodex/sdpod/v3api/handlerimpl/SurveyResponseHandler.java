/*
 * Serves survey-response API requests. Three convenience operations are handled here, and every
 * other request goes to the parent admin handler. Each convenience operation decrypts the survey
 * data parameter and loads helpdesk details for the portal it names. Two of them pass that data to
 * SurveyUtil for locale-specific questions or the configured translations. The submit path reads
 * the stored response and rejects repeat submissions and anonymity settings that conflict with the
 * survey's submission type. It then scores the answers, saves the response through the update API,
 * and updates the request's survey status and the survey's valid-response counter. Deletions also
 * produce a system log line, which uses a cached map of survey ids to survey names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyResponseHandler extends AdminEntityHandler {
    
    private static Logger logger = Logger.getLogger(SurveyResponseHandler.class.getName());
    public SurveyResponseHandler(Entity entity) {
        super(entity);
    }

    /**
     * Responses have no primary field value here, so null is returned whatever the arguments are.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }
    
    /**
     * Writes a log entry only for DELETE, only when system logging is enabled for the entity and a
     * result is present. The message is built from whichever parts exist. For example, survey name
     * CSAT, user admin and request 42 give "Survey response for the survey 'CSAT' from admin for
     * request ID: 42  has been removed", with two spaces before "has".
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        
        if (entity.isSysLogEnabled() && operation.equals(EntityOperation.DELETE) && resultJSON != null) {
            String message = "Survey response ";
            if ( resultJSON.has("survey") ) {
                JSONObject surveyJson = resultJSON.getJSONObject("survey");
                if (surveyJson != null && surveyJson.has(  "survey_id" )   ) {
                    // If the name lookup fails, the error is logged and the message simply omits
                    // the survey name, so the log entry is still written.
                    try {
                        String surveyName = getSurveyName(surveyJson.getLong("survey_id"));
                        if ( surveyName != null && !surveyName.isEmpty()) {
                            message += "for the survey '"+surveyName+"' ";
                        }
                    }catch(Exception ex ) {
                        logger.log(Level.SEVERE,"Exception while getting survey name",ex);
                    }
                }
            }
            // The isNull check skips a user key that holds JSON null, which getJSONObject could
            // not return as an object.
            if (resultJSON.has("user") && ! resultJSON.isNull("user") ) {
                JSONObject userJson = resultJSON.getJSONObject("user");
                if (userJson != null && userJson.has(  "name" )) {
                    String userName = userJson.getString("name");
                    if ( userName != null && !userName.isEmpty() ) {
                        message += "from "+userName;
                    }
                }
            }
            
            if (resultJSON.has("workorder") && ! resultJSON.isNull("workorder")) {
                JSONObject workorderJson = resultJSON.getJSONObject("workorder");
                if ( workorderJson.has("id")) {
                    Long workorderId = workorderJson.getLong("id");
                    if ( workorderId != null ) {
                        message+= " for request ID: "+workorderId+" ";
                    }
                }
            }
            message += " has been removed";
            ErrorLogUtil.getInstance().populateSystemLog("Survey", "Survey Response",message, "Survey Response Deleted", 2,3);
        }
        
    }


    /**
     * Convenience operation names in the list below are handled in this method. Any exception
     * raised inside that branch becomes a failure message on the response instead of propagating.
     * Other names fall through to the parent handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO, "handleoperation in SurveyResponseHandler");
        ArrayList convenienceOpList = new ArrayList();
        convenienceOpList.add("get_survey_questions_for_locale");
        convenienceOpList.add("get_configured_translations");
        convenienceOpList.add("fill_survey_response");
        EntityMessages entityMessage = new EntityMessages();

        String convenienceOperationName = apiRequest.convenienceOperationName;
        // Generic localized key, used for every exception except API errors 4001 and 4002.
        String errorMsgKey = "sdp.api.internalerror"; // No I18N
        APIResult result = null;
        Long moduleID = apiRequest.entityId;
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();

        if (convenienceOpList.contains(convenienceOperationName)) {
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
            try {
                UpdateQuery surveyResponseMainUpdateQuery = new UpdateQueryImpl("Survey_Main");
                // Without survey_response_config the response is returned with no data and no
                // message.
                if ("get_survey_questions_for_locale".equals(convenienceOperationName)) {
                    if (inputJSON.has("survey_response_config")) {
                        JSONObject responseConfigJSON = inputJSON.getJSONObject("survey_response_config");
                        String encryptedSurveyData = responseConfigJSON.getString("surveyData");
                        String locale = responseConfigJSON.getString("locale");
                        if (encryptedSurveyData != null) {
                            // The decrypted map carries portalID as a string. A missing portalID
                            // skips the helpdesk load, and a non-numeric one throws
                            // NumberFormatException, which the catch below turns into the generic
                            // error.
                            Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                            String pid = (String) surveyData.get("portalID");
                            Long portalID = pid == null ? null : Long.valueOf(Long.parseLong(pid));
                            if (portalID != null) {
                                MDHThreadLocal.loadHelpdeskDetails(portalID);
                            }
                            response.setData(SurveyUtil.getInstance().getSurveyDetailsForLocale(encryptedSurveyData, locale));
                        }
                    }
                    
                } else if ("get_configured_translations".equals(convenienceOperationName)) {
                    // getJSONObject throws when survey_response_translation is absent, which ends
                    // in the generic internal error.
                    JSONObject responseJSON = inputJSON.getJSONObject("survey_response_translation");
                    
                    String encryptedSurveyData = responseJSON.getString("surveyData");
                    if (encryptedSurveyData != null) {
                        Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                        String pid = (String)surveyData.get("portalID");
                        Long portalID = pid == null ? null : Long.valueOf(Long.parseLong(pid));
                        if (portalID != null) {
                            MDHThreadLocal.loadHelpdeskDetails(portalID);
                        }
                        response.setData(SurveyUtil.getInstance().getTranslationListFromSurveyData(encryptedSurveyData));
                    }
                    response.addMessages(entityMessage);
                } else if ("fill_survey_response".equals(convenienceOperationName)) {
                    JSONObject responseJSON = inputJSON.getJSONObject("survey_response_main");
                    String encryptedSurveyData = responseJSON.getString("surveyData");
                    String locale = responseJSON.getString("locale");
                    // An empty locale is turned into null before the language id is looked up from
                    // it.
                    if("".equals(locale)) {
                        locale = null;
                    }
                    boolean isSkipped = false;
                    if (encryptedSurveyData != null) {
                        Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                        String pid = (String) surveyData.get("portalID");
                        Long portalID = pid == null ? null : Long.valueOf(Long.parseLong(pid));
                        if (portalID != null) {
                            MDHThreadLocal.loadHelpdeskDetails(portalID);
                        }
                        // userID and responseID must be in the decrypted data. A missing value
                        // makes parseLong throw, which ends in the generic error.
                        Long userId = Long.parseLong((String) surveyData.get("userID"));
                        Long responseId = Long.parseLong((String) surveyData.get("responseID"));
                        JSONObject resultJSON = new JSONObject();
                        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(locale);
                        // Fetches the stored response record so its submission time, survey, type
                        // and linked request can be checked before anything is written.
                        APIRequest getSurveyResponseMain = SDPAPIUtil.invokeGetAPI("survey_response_main", responseId, null, null, false, false, false, null);
                        
                        JSONObject surveyResponseMainJSON = (JSONObject) getSurveyResponseMain.er.getData();
                        // A positive response_time value means this response was already
                        // submitted. The localized failure text, HTML-encoded, is returned and
                        // nothing is updated.
                        if ( surveyResponseMainJSON.has("response_time") && ! surveyResponseMainJSON.isNull("response_time") && surveyResponseMainJSON.getJSONObject("response_time").getLong("value")>0 ) {
                            resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showFailureMsg(surveyResponseMainJSON.getLong("type_id"), matchLangID)));
                            response.setData(resultJSON);
                            return new APIResult(response);
                        }
                        DataObject surveyMainDO = null;
                        Criteria surveyCriteria = null;
                        JSONObject surveyJSON = null;
                        Long submissionType = null;
                        Long surveyId = null;
                        boolean isCommentMandatory =false, isCommentRequired = false;
                        Integer commentPercentage =null;
                        
                        // Survey settings are read only when the response links a survey.
                        // Otherwise submissionType stays null.
                        if (surveyResponseMainJSON.has("survey")) {
                            surveyJSON = surveyResponseMainJSON.getJSONObject("survey");
                            surveyId = surveyJSON.getLong("survey_id");
                            SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "VALID_RESPONSES"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main","SUBMISSION_TYPE"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main","IS_COMMENTS_REQUIRED"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main","IS_COMMENTS_MANDATORY"));
                            surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main","COMMENT_PERCENTAGE"));
                            surveyCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL);
                            surveyMainSelectQuery.setCriteria(surveyCriteria);
                            surveyMainDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
                            
                            // A response whose survey row no longer exists fails with a localized
                            // survey error instead of being saved.
                            if(surveyMainDO == null || surveyMainDO.isEmpty())
                            {
                            logger.log(Level.SEVERE, "Survey is not present for this response");
                            entityMessage.addLocalizedMesasge(MessageType.FAILED,"admin.survey.response.survey.error");
                            response.addMessages(entityMessage);
                            return new APIResult(response);
                           }
                            Row surveyRow = surveyMainDO.getFirstRow("Survey_Main");
                            isCommentRequired   = (boolean) surveyRow.getBoolean("IS_COMMENTS_REQUIRED");
                            isCommentMandatory  = (boolean) surveyRow.getBoolean("IS_COMMENTS_MANDATORY");
                            submissionType      = (Long) surveyRow.getLong("SUBMISSION_TYPE");
                            // COMMENT_PERCENTAGE may be empty in the row. In that case
                            // commentPercentage stays null.
                            if(surveyRow.get("COMMENT_PERCENTAGE") != null){
                            commentPercentage   = (Integer) surveyRow.getInt("COMMENT_PERCENTAGE");
                            }
                        }
                        // Submission type 1 rejects is_anonymous=true, and type 3 rejects an
                        // explicitly given is_anonymous=false. Both fail with code 4001 naming the
                        // field. Type 2 accepts either value.
                        if (submissionType == 1L) {
                            if (responseJSON.has("is_anonymous") && responseJSON.optBoolean("is_anonymous")) {
                                entityMessage.addFailure(4001 , "is_anonymous");
                                response.addMessages(entityMessage);
                                return new APIResult(response);
                            }
                        } else if (submissionType == 3L) {
                            if (responseJSON.has("is_anonymous") && !responseJSON.optBoolean("is_anonymous")) {
                                entityMessage.addFailure(4001 , "is_anonymous");
                                response.addMessages(entityMessage);
                                return new APIResult(response);
                            }
                            
                        }
                        //For anonymous survey
                        if(responseJSON.optBoolean("is_anonymous") == true ) {
                           userId = ServiceDeskUtil.getInstance().getSystemUser(); 
                        }
                        JSONObject userJSON = new JSONObject();
                        userJSON.put("id",userId);
                        JSONObject surveyResponseFinalJSON = new JSONObject();
                        surveyResponseFinalJSON.put("submitted_by", userJSON);
                        // response_type and response_comment are required. getLong and getString
                        // throw when they are missing.
                        surveyResponseFinalJSON.put("response_type", responseJSON.getLong("response_type"));
                        surveyResponseFinalJSON.put("response_comment", responseJSON.getString("response_comment"));
                        if (responseJSON.has("survey_response_answer") && !responseJSON.isNull("survey_response_answer")) {
                            JSONArray surveyAnswerJSONArray = (JSONArray) responseJSON.get("survey_response_answer");
                            Float surveyPercentageValue = 0.0f;
                            // The score is the mean of value/max_val over all answers, times 100.
                            // For example, answers 4 of 5 and 3 of 5 give (0.8+0.6)*100/2 = 70. An
                            // empty array divides 0 by 0, giving NaN, which Math.round turns into
                            // 0.
                            for (int iter = 0; iter < surveyAnswerJSONArray.length(); iter++) {
                                surveyPercentageValue = surveyPercentageValue + (Float.valueOf(surveyAnswerJSONArray.getJSONObject(iter).getLong("value")) / Float.valueOf(surveyAnswerJSONArray.getJSONObject(iter).getLong("max_val")));
                            }
                            surveyPercentageValue = surveyPercentageValue * 100 / surveyAnswerJSONArray.length();
                            // When comments are both required and mandatory, a rounded score at or
                            // below the configured percentage needs a non-blank comment. For
                            // example, a score of 70 against a threshold of 70 with comment "  "
                            // fails.
                            if(isCommentRequired && isCommentMandatory && Math.round(surveyPercentageValue)<= commentPercentage && responseJSON.getString("response_comment").trim().isEmpty()) {
                                 logger.log(Level.SEVERE,"The overall survey percentage is less than or equal to the configured percentage value and comments are not provided.");
                                 entityMessage.addLocalizedMesasge(MessageType.FAILED, "admin.survey.comment.mandatory");
                                 response.addMessages(entityMessage);
                                 return new APIResult(response);
                            }
                            
                            surveyResponseFinalJSON.put("result", Math.round(surveyPercentageValue.floatValue()));
                            surveyResponseFinalJSON.put("survey_response_answer",(Object) ((JSONArray)responseJSON.get("survey_response_answer")));
                        } else {
                            // Omitting the answers saves a result of 0 and marks the response as
                            // skipped, which later selects a different request survey status.
                            surveyResponseFinalJSON.put("result",0);
                            isSkipped = true;
                        }
                        // The response is written through the same API layer used for ordinary
                        // updates, and only a successful call leads to the follow-up updates
                        // below.
                        APIRequest updateSurveyResponse  = SDPAPIUtil.invokeUpdateAPI("survey_response_main", responseId, null, surveyResponseFinalJSON, null, false, true, true, false, null, false,true);
                        if (SDPAPIUtil.isAPICallSuccessfull(updateSurveyResponse)) {
                            resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showSuccessMsg(surveyResponseMainJSON.getLong("type_id"), matchLangID)));
                            // Type 4 responses leave the request's SURVEYSTATUS untouched.
                            // Otherwise a skipped response sets it to 3 and an answered one to 2.
                            if(surveyResponseMainJSON.getLong("type_id") != 4L){
                            if(isSkipped){
                            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 3, surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));}
                            else{
                            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 2, surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));
                            }
                        }

                            // Locking on the interned per-survey string makes concurrent
                            // submissions for the same survey in this JVM run the read, increment
                            // and write one at a time. Different surveys do not block each other.
                            synchronized (("SURVEY_VALID_RESPONSES_" + surveyId).intern()) {
                                // Re-read inside the lock, because the counter read by the earlier
                                // select may be stale by now.
                                surveyMainDO = DataAccessUtil.getInstance().get("Survey_Main", surveyCriteria);
                                Integer validResponses = (Integer) surveyMainDO.getFirstValue("Survey_Main", "VALID_RESPONSES");
                                validResponses = validResponses + 1;
                                UpdateQuery surveyMainUpdate = new UpdateQueryImpl("Survey_Main");
                                surveyMainUpdate.setCriteria(surveyCriteria);
                                surveyMainUpdate.setUpdateColumn("VALID_RESPONSES", validResponses);
                                DataAccessUtil.getInstance().update(surveyMainUpdate);
                            }
                            // For an anonymous submission to a type 2 survey, the stored encrypted
                            // URL is rewritten so that its user segment names user 1. For example,
                            // "userID:::57" becomes "userID:::1". The pattern is built from the
                            // decrypted userID and applied as a regex.
                            if (submissionType == 2 && responseJSON.optBoolean("is_anonymous")) {
                                Criteria urlEncryptionCriteria = new Criteria(new Column("URLEncryptionDetails", "ENCRYPTEDKEY"), encryptedSurveyData, QueryConstants.EQUAL);
                                DataObject urlEncryptionDO = DataAccessUtil.getInstance().get("URLEncryptionDetails", urlEncryptionCriteria);
                                if (urlEncryptionDO != null && !urlEncryptionDO.isEmpty()) {
                                	Row row = urlEncryptionDO.getRow("URLEncryptionDetails");
                                	String urlStr = (String) row.getString("ENCRYPTEDURL");
                                    String regex = "userID:::" + (String) surveyData.get("userID");
                                    urlStr =  RegExUtils.replaceAll(urlStr, regex, "userID:::1");
                                    UpdateQuery updQuery = new UpdateQueryImpl("URLEncryptionDetails");
                                    updQuery.setUpdateColumn("ENCRYPTEDURL", urlStr);
                                    updQuery.setCriteria(urlEncryptionCriteria);
                                    DataAccessUtil.getInstance().update(updQuery);
                                } else {
                                    // With no URL record for this key, the success text is
                                    // replaced by the first message returned from the update call.
                                    String message = updateSurveyResponse.er.getMessages().get(0).getMessagesJSON(null,false).optJSONArray("messages").getJSONObject(0).getString("message");
                                    resultJSON.put("responseText", message);
                                }
                            }
                            // Data is set only after a successful update. A failed update returns
                            // the response without data.
                            response.setData(resultJSON);
                        }
                    }
                }
            } catch (Exception e) {
                // API errors 4001 and 4002 keep their own failure details, while every other
                // exception is reported with the generic key and its stack trace printed.
                if (e instanceof SDPAPIException) {
                    int errorCode = ((SDPAPIException) e).getErrorCode();
                    if (4002 == errorCode || 4001 == errorCode) {
                        entityMessage.addFailure(e);
                    } else {
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        e.printStackTrace();
                    }
                } else {
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    e.printStackTrace();
                }
                response.addMessages(entityMessage);
            }
            return new APIResult(response);
        } else {
            return super.handleOperation(apiRequest);
        }
    }
    
    /**
     * Returns an empty string when the id is not in the map. On a cache miss, every Survey_Main
     * row is loaded into a JSON object that maps each id string to its name. That map is cached
     * against the Survey_Main table, but only when rows exist, so an empty table is queried again
     * on every call.
     */
    private String getSurveyName(Long surveyId) throws Exception {
        String surveyName = "";
        JSONObject surveyMain = (JSONObject)CacheUtil.getFromCache("SurveyMain");
        if (surveyMain == null) {
            surveyMain = new JSONObject();
            ArrayList<String> tableNames = new ArrayList<>();
            tableNames.add("Survey_Main");
            DataObject surveyMainDO = ResourcesUtil.getInstance().get("Survey_Main", (Criteria)null);
            if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                Iterator surveyMainIter = surveyMainDO.getRows("Survey_Main");
                while (surveyMainIter.hasNext()) {
                    Row surveyMainRow = (Row)surveyMainIter.next();
                    // Keys are stored as strings, which is why the lookup below uses
                    // surveyId.toString().
                    surveyMain.put(String.valueOf(surveyMainRow.get("SURVEYID")), (String)surveyMainRow.get("SURVEYNAME"));
                }
                CacheUtil.addToCache("SurveyMain", surveyMain, tableNames);
            }
        }
        if (surveyMain.has(surveyId.toString())) {
            surveyName = surveyMain.getString(surveyId.toString());
        }
        return surveyName;
    }
    
}
