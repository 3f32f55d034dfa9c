/*
 * Serves the Zia API endpoints: it checks request input, hands prediction, notification, parsing
 * and sentiment work to AIQueryUtil, AIUtil, ZiaParserNotificationUtil, ZiaOperationHandler and
 * ZiaParser, and shapes their results for the caller. The methods that return APIResult collect
 * messages in an EntityMessages, attach them to an EntityOrRelationshipResponse and wrap that,
 * catching exceptions and reporting them as failure messages. The notification methods instead
 * return plain JSON with a list_info block and a data array. The static helpers set suggestion
 * scope flags on an SDPAIEntity and insert or update a work-order suggestion through the generic
 * list, add and update API calls. Instances keep no state of their own; callers share one instance
 * through getInstance.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Core class used to get predictions from CRUD API. Various methods to perform data manipulation on various entities are added here
 *
 */
public class ZIAAPIUtil {

    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static ZIAAPIUtil apiUtil = null;
    private static Logger logger = Logger.getLogger(ZIAAPIUtil.class.getName());

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * entering and exiting calls log method tracing.
     */
    public static ZIAAPIUtil getInstance() {
        logger.entering("ZIAAPIUtil", "getInstance()");
        if (apiUtil == null) {
            apiUtil = new ZIAAPIUtil();
        }
        logger.exiting("ZIAAPIUtil", "getInstance()");
        return apiUtil;
    }

    /**
     * Checks the request body, then asks AIQueryUtil for the prediction named by forPrediction and
     * returns the updated entity as data. The check runs only when inputData is present. Any
     * failure is reported inside the returned result rather than thrown.
     */
    public APIResult getZiaPrediction(APIRequest apiRequest, String forPrediction) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ziaaction");
        Boolean validInput = true;
        try {
            if (apiRequest.inputData != null) {
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                // A body without a zia_action object throws JSONException here, which the catch
                // below treats the same as missing keys.
                JSONObject inputJSON = inputData.getJSONObject("zia_action");
                // One of the two keys is enough: a body with only content passes, and a body with
                // neither fails.
                if (!inputJSON.has("subject") && !inputJSON.has("content")) {
                    // Thrown without a message only to reach the catch, so every validation
                    // failure gives the same localized key-not-found message.
                    throw new Exception();
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
            validInput = false;
        }
        try {
            SDPAIEntity entity;
            // When validation failed, this block is skipped and the method falls through to return
            // a response that holds only the failure message and no data.
            if (validInput) {
                // The input bean must be an SDPAIEntity; any other type throws ClassCastException,
                // which the catch below reports as a failure.
                entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
                entity = AIQueryUtil.getInstance().getZiaPrediction(entity, forPrediction);
                em.addLocalizedSuccessMessage("zia.api.prediction.success");
                er.addMessages(em);
                er.setData(entity);
                return new APIResult(er);
            }
        } catch (Exception e) {
            em.addFailure(e);
            logger.log(Level.SEVERE, e.getMessage(), e);
            er.addMessages(em);
            return new APIResult(er);
        }
        // Reached only after failed validation.
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Reshapes the approval notification query result into list_info plus data. The keys
     * zia_notifications, has_more_rows and no_of_objects are required, and a missing one throws
     * JSONException to the caller. total_count is copied only when present.
     */
    public JSONObject getApprovalNotifications(APIRequest apiRequest) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject listInfo = new JSONObject();

        JSONObject approvalJSON = AIQueryUtil.getInstance().getApprovalNotification(apiRequest);
        JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
        listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
        if (approvalJSON.has("total_count")) {
            listInfo.put("total_count", approvalJSON.getInt("total_count"));
        }
        listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
        responseJSON.put("list_info", listInfo);
        responseJSON.put("data", notificationArr);

        return responseJSON;
    }

    /**
     * Same reshaping as the approval method, applied to the reopen notification query; the local
     * named approvalJSON holds the reopen results here.
     */
    public JSONObject getReopenNotifications(APIRequest apiRequest) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject listInfo = new JSONObject();

        JSONObject approvalJSON = AIQueryUtil.getInstance().getReopenNotification(apiRequest);
        JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
        listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
        if (approvalJSON.has("total_count")) {
            listInfo.put("total_count", approvalJSON.getInt("total_count"));
        }
        listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
        responseJSON.put("list_info", listInfo);
        responseJSON.put("data", notificationArr);

        return responseJSON;
    }

    /**
     * Same list_info and data shape, built from the parser notifications that
     * ZiaParserNotificationUtil returns.
     */
    public JSONObject getParserNotifications(APIRequest apiRequest) throws Exception {
        JSONObject responseJSON = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject parserJson = ZiaParserNotificationUtil.getInstance().getParserNotifications(apiRequest);
        JSONArray notificationArr = parserJson.getJSONArray("zia_notifications");
        listInfo.put("has_more_rows", parserJson.getBoolean("has_more_rows"));
        if (parserJson.has("total_count")) {
            listInfo.put("total_count", parserJson.getInt("total_count"));
        }
        listInfo.put("no_of_objects", parserJson.getInt("no_of_objects"));
        responseJSON.put("list_info", listInfo);
        responseJSON.put("data", notificationArr);
        return responseJSON;
    }

    /**
     * Returns only counts for the logged-in user, each the length of the id_list array in the
     * global notification JSON; for example, an approval id_list holding three ids gives
     * approval_notification_count 3.
     */
    public JSONObject getAllNotifications(APIRequest apiRequest) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        JSONObject approvalJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
        JSONObject reopenJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
        JSONObject returnJSON = new JSONObject();
        returnJSON.put("approval_notification_count", approvalJSON.getJSONArray("id_list").length());
        returnJSON.put("reopen_notification_count", reopenJSON.getJSONArray("id_list").length());
        return returnJSON;
    }

    /**
     * Uses the same input check as getZiaPrediction but asks AIQueryUtil for every prediction at
     * once, with no forPrediction selector, and names the response zia_action.
     */
    public APIResult getAllPredictions(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        Boolean validInput = true;
        try {
            if (apiRequest.inputData != null) {
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                JSONObject inputJSON = inputData.getJSONObject("zia_action");
                if (!inputJSON.has("subject") && !inputJSON.has("content")) {
                    throw new Exception();
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
            validInput = false;
        }
        try {
            SDPAIEntity entity;
            if (validInput) {
                entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
                entity = AIQueryUtil.getInstance().getAllPredictions(entity);
                em.addLocalizedSuccessMessage("zia.api.prediction.success");
                er.addMessages(em);
                er.setData(entity);
                return new APIResult(er);
            }
        } catch (Exception e) {
            em.addFailure(e);
            logger.log(Level.SEVERE, e.getMessage(), e);
            er.addMessages(em);
            return new APIResult(er);
        }
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Sets scope flags on the entity through a chain of gates, where each check runs only if the
     * one before it passed: Zia enabled for the action, then the discard/status/role check, then
     * whether this user already discarded the suggestion.
     */
    public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean isInternalCall) throws Exception {
        Long woId = entity.getWorkOrder();
        String actionName = entity.getActionName();
        Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        boolean canDoSuggestion = false;
        boolean canProceedBasedOnDiscardStatusRole = false;
        // Starts as true, so when Zia is disabled or the role/status check fails, the scope
        // reports the user as already discarded.
        boolean isUserAlreadyDiscarded = true;
        boolean isSetRemindLater = false;

        boolean isZiaEnabled = AIUtil.isZiaSuggestionEnabled(actionName);
        if (isZiaEnabled) {
            canProceedBasedOnDiscardStatusRole = AIUtil.canProceedAISuggestion(woId, actionName, isInternalCall, loggedInUser);
            if (canProceedBasedOnDiscardStatusRole) {
                isUserAlreadyDiscarded = AIUtil.isUserDiscarded(woId, loggedInUser);
                if (!isUserAlreadyDiscarded) {
                    // Remind-later is looked up only once suggestions are allowed, and it does not
                    // change canDoSuggestion.
                    isSetRemindLater = AIUtil.isUserSetRemindLater(woId, loggedInUser);
                    canDoSuggestion = true; // true if conditions like current status role etc., are passed.
                }
            }
        }
        // All five flags go into the scope, including the ones never evaluated, which keep their
        // defaults. The same entity is changed in place and returned.
        JSONObject ziaPermissionCheck = new JSONObject();
        ziaPermissionCheck.put("isZiaEnabled", isZiaEnabled);
        ziaPermissionCheck.put("canProceedBasedOnDiscardStatusRole", canProceedBasedOnDiscardStatusRole);
        ziaPermissionCheck.put("isUserAlreadyDiscarded", isUserAlreadyDiscarded);
        ziaPermissionCheck.put("canDoSuggestion", canDoSuggestion);
        ziaPermissionCheck.put("isSetRemindLater", isSetRemindLater);

        entity.setZiaScope(ziaPermissionCheck);
        return entity;
    }
    
     /**
      * Upserts the suggestion for its work order: it lists the stored suggestions whose workorder
      * matches, updates the first match only when its template differs, and adds a new record when
      * none match. Exceptions are logged and not rethrown.
      */
     public static JSONObject recordZiaSuggestion(ZIAWOSuggestion suggestion)
    {
        try{
             logger.log(Level.INFO, "inside wosuggestion::::template::{0}", suggestion.getTemplate());
            
            JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", suggestion.getWorkorder());
            JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
            
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, true, false);
            JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray suggestArray = resultObj.getJSONArray("zia_wo_suggestions");
            
            if(suggestArray.length()>0){
                // Only the first match is considered; the array elements are cast straight to
                // suggestion beans.
                ZIAWOSuggestion  oldSuggestion = (ZIAWOSuggestion) suggestArray.get(0);
                // When the templates are equal, no call is made and the caller's own bean is
                // returned unchanged.
                if(!suggestion.getTemplate().equals(oldSuggestion.getTemplate())){
                    newRequest = SDPAPIUtil.invokeAPICall("zia_wo_suggestion", oldSuggestion.getId(), EntityOperation.UPDATE, suggestion, null, false, null);
                    // Replaces the local reference with the bean the update call returns, so the
                    // caller gets the stored version.
                    suggestion = (ZIAWOSuggestion) newRequest.er.getData();
                }
            }
           else {
            newRequest = SDPAPIUtil.invokeAPICall("zia_wo_suggestion", null,EntityOperation.ADD, suggestion, null, false, null);
            suggestion = (ZIAWOSuggestion) newRequest.er.getData();                 
            }
                     
            logger.log(Level.FINE, "resultjson::{0}", suggestion);
            
        }
        catch(Exception ex)
        {
             logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // After an exception this is whatever the variable held at that point: the passed bean,
        // unless an add or update had already replaced it.
        return suggestion;
    }

    /**
     * Runs the parser action on the first content request parameter and returns the parsed
     * properties, raw data JSON, time taken and an HTML-ready explanation.
     */
    public APIResult parseContent(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try {
            // Request parameters map to string arrays, and only the first value is parsed. A
            // missing parameter throws here and ends in the generic failure below.
            String[] content = (String[]) apiRequest.inputData.getParams().get("content");
            QueryParameter qrParameter = new QueryParameter();
            qrParameter.setActionName("parser").setQueryString(content[0]);
            JSONObject parsedContent = new JSONObject();
            try {
            	parsedContent = ZiaOperationHandler.getInstance().queryData(qrParameter);
            }
            catch(Exception ex) {
            	// Only the BOT_NOT_INITIALISED message gets its own localized failure with code
            	// 4004; any other exception is rethrown to the outer catch, which reports a fixed
            	// message.
            	if("BOT_NOT_INITIALISED".equals(ex.getMessage())) {
            		logger.log(Level.SEVERE, "Parsing fails since BOT is not initialised");
					SDPAPIException exception = new SDPAPIException(SDResourceBundle.getI18nMsg("zia.parser.test.bot.failure"), 4004);
					em.addFailure(exception);
					er.addMessages(em);
					return new APIResult(er);
            	}
            	throw ex;
            }
            // result_bean holds a ParserBean object rather than JSON, so it is cast straight from
            // the result.
            ParserBean parserBean = (ParserBean) parsedContent.get("result_bean");
            JSONObject result = new JSONObject();
            result.put("parsed_properties", parserBean.getPredictedJson());
            result.put("data_json", parserBean.dataJson);
            result.put("time_taken", parserBean.getTimeTaken());
            // Newlines become <br> for HTML display; for example, a two-line explanation "a\nb"
            // becomes "a<br>b".
            result.put("explanation", RegExUtils.replaceAll(ZiaParser.getInstance(parserBean.entity).getPredictedJsonAsString(parserBean), "\n", "<br>"));
            em.addLocalizedSuccessMessage("zia.api.prediction.success");
            er.addMessages(em);
            er.setData(result);
            return new APIResult(er);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to parse the given content", ex);
            SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
            em.addFailure(exception);
            er.addMessages(em);
            return new APIResult(er);
        }
    }

    /**
     * Finds the module's parser id, lists zia_parser records with that moduleid as the system
     * user, and returns the first one. It returns null when the call does not succeed or anything
     * throws, including an empty list where get(0) fails.
     */
    public ZiaParserBean getZiaParserBean(String module) {
        ZiaParserBean ziaParserBean = null;
        try {
        	Long id = AIModuleDAO.getInstance().getModule(module, "parser").getId();
            JSONObject searchCriteria = new JSONObject().put("field", "moduleid").put("condition", "eq").put("value", id);
            JSONObject list_info = new JSONObject().put("search_criteria", searchCriteria);
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("zia_parser", list_info, null, "/zia_parsers", null, ServiceDeskUtil.getInstance().getSystemUser(),false, false, null, null, null, false);
            // A non-success final status leaves the bean null without throwing.
            if (MessageType.SUCCESS == apiRequest.er.getFinalStatus()) {
                ziaParserBean = (ZiaParserBean) apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("zia_parsers").get(0);
            }
            return ziaParserBean;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get ziaEmailParserBean", ex);
        }
        return null;
    }

    /**
     * Returns mail details for the parser property id carried in convenienceOperationParam. No
     * success message is added, so the result carries data with an empty message set.
     */
    public APIResult getParserMailContent(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try {

            // A non-numeric or null parameter throws here, and the catch reports it as a parse
            // failure.
            Long parserPropertyId = Long.valueOf(apiRequest.convenienceOperationParam);
            JSONObject input_data = apiRequest.inputData.getInputJSON();
            // Read with opt methods, so a missing entity gives an empty string and a missing
            // entityid gives 0, with no exception.
            String entity = input_data.optString("entity");
            Long entityId = input_data.optLong("entityid");
            JSONObject result = ZiaParserNotificationUtil.getInstance().getMailDetailsForParserProperty(entity, entityId, parserPropertyId);
            er.addMessages(em);
            er.setData(result);
            return new APIResult(er);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get the parsed mail content", ex);
            SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
            em.addFailure(exception);
            er.addMessages(em);
            return new APIResult(er);
        }
    }
      /**
       * Sends the first content parameter to the sentiment model and returns its response under
       * the sentiment key.
       */
      public APIResult getZiaSentiment(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try
        {
            String[] content = (String[]) apiRequest.inputData.getParams().get("content");
            JSONObject sentimentResponse = AIUtil.getSentimentFromModel(content[0]);

            // If the responding to Sentiment Model is null, then the prediction for the text has not happened.
            if (sentimentResponse == null)
            {
                logger.log(Level.WARNING, "Sentiment model returned empty/null response");

                SDPAPIException exception = new SDPAPIException(SDResourceBundle.getI18nMsg("zia.sentiment.prediction.failed"), 4004);
                em.addFailure(exception);
                er.addMessages(em);
                return new APIResult(er);
            }
            JSONObject result = new JSONObject();
            result.put("sentiment",sentimentResponse);
            em.addLocalizedSuccessMessage("zia.api.prediction.success");
            er.addMessages(em);
            er.setData(result);
            return new APIResult(er);
        }
        catch (Exception e)
        {
            em.addFailure(e);
            logger.log(Level.SEVERE, e.getMessage(), e);
            er.addMessages(em);
            return new APIResult(er);
        }
    }

      /**
       * For the module all, it gathers stats for each module that supports sentiment analysis and
       * adds a combined allmodule entry; for any other value, the module must be in that supported
       * list. Data is an array of one-key objects.
       */
      public APIResult getZiaSentimentAnalysisStats(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try {
            JSONObject inputdata = apiRequest.inputData.getInputJSON();
            String moduleobj = inputdata.getString("module");
            if(moduleobj == null) {
                throw new SDPAPIException("Module is not provided or invalid module", 4004);
            }
            ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
            List<String> modules = AIUtil.getPredictionSupportedModules("sentimentanalysis") ;
            // all is matched ignoring case, but a specific module name must match the supported
            // list exactly.
            if (moduleobj.equalsIgnoreCase("all")) {
                JSONObject allmoduleAnalysis = new JSONObject();
                // Totals start at zero, so the first module's values sum against numbers.
                allmoduleAnalysis.put("positive", 0);
                allmoduleAnalysis.put("negative", 0);
                allmoduleAnalysis.put("neutral", 0);
                allmoduleAnalysis.put("totalcount",0);

                for(String module: modules) {
                    JSONObject moduleResult = new JSONObject();
                    JSONObject moduleAnalysis = AIUtil.fetchModuleSentimentStats(module);
                    // Scores each module before it is added to the totals, so the loop below also
                    // visits the score and flag keys; optLong turns their non-numeric values into
                    // 0.
                    getanalysisResult (moduleAnalysis);
                    moduleAnalysis.put("isSentimentAnalysisEnabled",AIModuleDAO.getInstance().isZiaActionEnabled(module, "sentimentanalysis"));
                    // Keyed by the entity's display value here, while the single-module branch
                    // keys by the module name as sent.
                    moduleResult.put(Entity.getByName(module).getDisplayValue(), moduleAnalysis);
                    resultList.add(moduleResult);

                    for(String key: moduleAnalysis.keySet()) {
                        if(moduleAnalysis.has(key)) {
                            long sum = moduleAnalysis.optLong(key, 0) + allmoduleAnalysis.optLong(key, 0);
                            allmoduleAnalysis.put(key, sum);
                        }
                    }

                }
                // The combined score is computed from the summed counts, not by averaging module
                // scores; for example, modules with 6 of 6 positive and 0 of 4 positive give (60 +
                // 4)/100 * 100 = 64, while averaging would give 55.
                getanalysisResult(allmoduleAnalysis);
                resultList.add(new JSONObject().put("allmodule",allmoduleAnalysis));

            } else {
                if(!modules.contains(moduleobj)) {
                    throw new SDPAPIException("Module is not provided or invalid module", 4004);
                }
                JSONObject analysis = AIUtil.fetchModuleSentimentStats(moduleobj);
                getanalysisResult(analysis);
                analysis.put("isSentimentAnalysisEnabled",AIModuleDAO.getInstance().isZiaActionEnabled(moduleobj, "sentimentanalysis"));
                resultList.add(new JSONObject().put(moduleobj,analysis));
            }
            em.addLocalizedSuccessMessage("zia.api.prediction.success");
            er.addMessages(em);
            // Converted to an array so the response data is a JSON array of per-module objects.
            er.setData(resultList.toArray(new JSONObject[]{}));
            return new APIResult(er);
        }
        catch (Exception e)
        {
            em.addFailure(e);
            logger.log(Level.SEVERE, e.getMessage(), e);
            er.addMessages(em);
            return new APIResult(er);
        }
    }

    /**
     * Weights positive as 10, neutral as 5 and negative as 1, divides by totalcount times 10 and
     * scales to a percentage; for example, 6 positive, 2 neutral and 2 negative out of 10 give (60
     * + 10 + 2)/100 * 100 = 72, which is Good.
     */
    private void getanalysisResult(JSONObject analysisObj) {
        // A zero or missing total skips the division and sets only the No Sentiment Data label,
        // with no score.
        if(analysisObj.optLong("totalcount") != 0) {
            double analysisresult  = (((analysisObj.optDouble("positive")* 10) + (analysisObj.optDouble("neutral")* 5) + (analysisObj.optDouble("negative")))/(analysisObj.optDouble("totalcount")* 10)) * 100;
            // The stored score is rounded, but the bands below use the unrounded value; for
            // example, 35.4 is stored as 35 yet falls in Poor.
            analysisObj.put("analysisscore",Math.round(analysisresult));
            // Each band's upper limit is inclusive: 35 is Very Poor, 50 is Poor, 70 is Fair, 90 is
            // Good and 100 is Excellent.
            if(analysisresult <= 35.00) {
                analysisObj.put("analysisresult","Very Poor");
            } else if (analysisresult <= 50.00) {
                analysisObj.put("analysisresult","Poor");
            } else if (analysisresult <= 70.00) {
                analysisObj.put("analysisresult","Fair");
            } else if (analysisresult <= 90.00) {
                analysisObj.put("analysisresult","Good");
            } else if (analysisresult <= 100.00) {
                analysisObj.put("analysisresult","Excellent");
            }
        } else {
            analysisObj.put("analysisresult","No Sentiment Data");
        }
    }
}
