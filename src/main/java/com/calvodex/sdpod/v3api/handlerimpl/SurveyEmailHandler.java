/*
 * Runs two convenience operations on survey email records and passes every other operation to
 * AdminEntityHandler. toggle_status flips the email translation status for the entity id of the
 * request. get_available_language makes two list calls: it first collects the language ids already
 * used by survey emails of a given type, then lists the survey languages outside that set, sorted
 * ascending by language. When the instance is rebranded, that list is also limited to the allowed
 * locales. Any exception inside either operation becomes a FAILED message with the internal error
 * key instead of propagating.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyEmailHandler extends AdminEntityHandler {
    private static Logger logger = Logger.getLogger(SurveyTranslationHandler.class.getName());

    public SurveyEmailHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
  	 logger.log(Level.INFO,"handleoperation in SurveyEmailHandler");
        // Only operation names in this list are handled here; a null or unlisted name fails the
        // contains check and goes to the superclass.
        ArrayList convenienceOpList = new ArrayList<String>();
        convenienceOpList.add("toggle_status");
        convenienceOpList.add("get_available_language");
        EntityMessages entityMessage = new EntityMessages();
        String convenienceOperationName = apiRequest.convenienceOperationName;
        String errorMsgKey = "sdp.api.internalerror";
        APIResult result = null;
        if (convenienceOpList.contains(convenienceOperationName)) {
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
            try {
                if("toggle_status".equals(convenienceOperationName)){
                    Long moduleID = apiRequest.entityId;
                    SurveyUtil.getInstance().toggleEmailTranslationStatus(moduleID);
                } else if ("get_available_language".equals(convenienceOperationName)){
                	JSONObject inputJSON= apiRequest.inputData.getInputJSON();
                	JSONArray languageIdArray = new JSONArray();
                	// Without type_id no emails are fetched, so the exclusion array below stays
                	// empty.
                	if(inputJSON.has("type_id")){
                		Long typeId =inputJSON.getLong("type_id");
                		JSONObject list_info = new JSONObject();
                		JSONObject cri = new JSONObject().put("field", "type_id").put("condition", "is").put("values", new JSONArray().put(typeId));
                        list_info.put("search_criteria", cri);
                        // The email list call asks for 100 rows, so only language ids within that
                        // result are collected.
                        list_info.put("row_count", 100);
                        APIResult surveyEmailResult = SDPAPIUtil.invokeListAPICall("survey_email",list_info, null, null, false, false).result;
                        JSONObject surveyEmailJSON = surveyEmailResult.getResultJSON(EntityOperation.GET);
                        JSONArray surveyEmailArray = (JSONArray)surveyEmailJSON.get("survey_emails");
                        for(int iter =0;iter < surveyEmailArray.length(); iter++){
                        	// Entries whose language_id is absent or JSON null are skipped, since
                        	// getLong would throw on them and abort the whole operation.
                        	if(surveyEmailArray.getJSONObject(iter).has("language_id") && !surveyEmailArray.getJSONObject(iter).isNull("language_id")){
                        		languageIdArray.put(surveyEmailArray.getJSONObject(iter).getLong("language_id"));
                        	}
                        }
                	}
                	
                	JSONObject list_info_lang = new JSONObject();
                    list_info_lang.put("row_count", 100);
                    JSONArray cricJSONArray = new JSONArray();
                    // Language ids gathered above are excluded; for example, if emails of the type
                    // use languages 3 and 7, the criterion is language_id is not [3, 7]. Only
                    // languages that have no email for that type are then returned.
                    JSONObject cri = new JSONObject().put("field", "language_id").put("condition", "is not").put("values", languageIdArray).put("logical_operator", "and");
                    cricJSONArray.put(cri);
                    // On a rebranded instance a second criterion, joined with "and", keeps only
                    // languages whose locale is among the allowed languages.
                    if(RebrandUtil.getInstance().isRebrand()){
                    	List<String> rebrandLang = Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages());
                    	JSONObject criRebrand = new JSONObject().put("field", "locale").put("condition", "is").put("values", rebrandLang.toArray()).put("logical_operator", "and");
                        cricJSONArray.put(criRebrand);
                    }
                	list_info_lang.put("search_criteria", cricJSONArray);
                	list_info_lang.put("sort_order", "asc");
                	list_info_lang.put("sort_field", "language");
                    APIResult surveyLanguageResult = SDPAPIUtil.invokeListAPICall("survey_language",list_info_lang, null, null, false, false).result;
                    JSONObject surveyLanguageJSON = surveyLanguageResult.getResultJSON(EntityOperation.GET);
                    response.setData(surveyLanguageJSON);
                }
                // The message holder is attached even on success, when no message has been added
                // to it.
                response.addMessages(entityMessage);
            } catch (Exception e) {
                // The failure is reported inside a normal APIResult, so callers get a response
                // with a FAILED message rather than an exception.
                entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                e.printStackTrace();
                response.addMessages(entityMessage);
            }
            result = new APIResult(response);
        } else {
            return super.handleOperation(apiRequest);
        }
        return result;

    }
}
