/*
 * Handles two convenience operations on survey translations, toggle_status and
 * get_available_language, and passes every other request to the parent admin handler.
 * toggle_status loads the translation row matching the request's entity id and hands it to
 * SurveyUtil to switch its status. get_available_language finds the languages a survey has no
 * translation for yet. It first lists the survey's translations to collect their language ids,
 * then lists survey languages excluding those ids. Any failure in either branch becomes a failure
 * message on the same response instead of propagating.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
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

public class SurveyTranslationHandler extends AdminEntityHandler
{
    private static Logger logger = Logger.getLogger(SurveyTranslationHandler.class.getName());

    public SurveyTranslationHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * No primary field value is derived for survey translations; null is returned for every entity
     * and diff list.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
    {
        return null;
    }

    /**
     * Deleting a translation records no history.
     */
    @Override
    protected boolean isHistoryToBeCapturedForDelete()
    {
        return false;
    }


    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        logger.log(Level.INFO,"handleoperation in SurveyTranslationHandler");
        // Only the names in this list are handled here. Any other name, including a null one,
        // fails the contains check and reaches the parent handler at the end.
        ArrayList convenienceOpList=new ArrayList();
        convenienceOpList.add("toggle_status");
        convenienceOpList.add("get_available_language");

        EntityMessages entityMessage = new EntityMessages();
        String convenienceOperationName=apiRequest.convenienceOperationName;
        // Generic message key used for every failure except API errors 4001 and 4002.
        String errorMsgKey="sdp.api.internalerror";
        APIResult result = null;


        if(convenienceOpList.contains(convenienceOperationName)){
                EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());

                try{

                    if("toggle_status".equals(convenienceOperationName)){
                    // The request's entity id is matched against TRANSLATIONID, so for
                    // toggle_status it identifies the translation row to switch.
                    Long moduleID=apiRequest.entityId;
                    SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
                    query.addSelectColumn(new Column("Survey_Translation","TRANSLATIONID"));
					query.addSelectColumn(new Column("Survey_Translation","STATUSID"));
					query.addSelectColumn(new Column("Survey_Translation","LANGUAGEID"));
                    query.setCriteria(new Criteria(new Column("Survey_Translation","TRANSLATIONID"),moduleID,QueryConstants.EQUAL));
                    DataObject surveyTranslationDO = DataAccessUtil.getInstance().get(query);
					// The string SurveyUtil returns is added as a localized success message, so it
					// must be a message key or text the message layer can resolve.
					String message = SurveyUtil.getInstance().toggleTranslationStatus(surveyTranslationDO,moduleID);  
                    entityMessage.addLocalizedMesasge(MessageType.SUCCESS,message);
                }
                else if("get_available_language".equals(convenienceOperationName))
                {   
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    JSONArray languageIdArray = new JSONArray();
                    // Without a survey in the input, no translations are looked up and the
                    // exclusion list stays empty when it is sent to the language query.
                    if(inputJSON.has("survey"))
                    {
                        Long surveyId = inputJSON.getJSONObject("survey").getLong("survey_id");
                        JSONObject list_info = new JSONObject();
                        JSONObject cri = new JSONObject().put("field", "survey").put("condition", "is")
						.put("values", new JSONArray().put(surveyId));
                		list_info.put("search_criteria", cri);
                		list_info.put("fields_required", new JSONArray().put("language_id").put("owner_id"));
                		// A single list call is made, asking for at most 100 translation rows
                		// carrying language_id and owner_id.
                		list_info.put("row_count", 100);
                        APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null, null, Boolean.FALSE, Boolean.FALSE).result;
                        JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
                        JSONArray surveyTranslationArray = (JSONArray)surveyTranslationJSON.get("survey_translations");
                        for(int iter = 0; iter < surveyTranslationArray.length(); iter++)
                        {
                            // Gathers each existing translation's language id. For example,
                            // translations in languages 3 and 7 give [3, 7], and the language
                            // query below leaves those two out.
                            languageIdArray.put(surveyTranslationArray.getJSONObject(iter).getLong("language_id"));
                        }
                    }

                        JSONObject list_info_lang = new JSONObject();
						list_info_lang.put("row_count", 100);
						JSONArray cricJSONArray = new JSONArray();
						// Excludes the languages already translated. The "and" operator combines
						// it with the rebrand criterion when that one is added.
						JSONObject cri = new JSONObject().put("field", "language_id").put("condition", "is not")
						.put("values", languageIdArray).put("logical_operator", "and");
						cricJSONArray.put(cri);
                        
						// In a rebranded setup, a second criterion keeps only languages whose
						// locale is in the allowed list.
						if(RebrandUtil.getInstance().isRebrand())
						{
						List<String> rebrandLang = Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages());
						JSONObject criRebrand = new JSONObject().put("field", "locale").put("condition", "is")
							.put("values", rebrandLang.toArray()).put("logical_operator", "and");
						cricJSONArray.put(criRebrand);
						}
                		list_info_lang.put("search_criteria", cricJSONArray);
                        // Results come back in ascending order of the language field, at most 100
                        // in one call.
                        list_info_lang.put("sort_order", "asc");
                        list_info_lang.put("sort_field", "language");
                        APIResult surveyLanguageResult = SDPAPIUtil.invokeListAPICall("survey_language", list_info_lang, null, null, Boolean.FALSE, Boolean.FALSE).result;
                        JSONObject surveyLanguageJSON = surveyLanguageResult.getResultJSON(EntityOperation.GET);
                    // The language list API's result JSON becomes the response data unchanged.
                    response.setData(surveyLanguageJSON);
                }

				response.addMessages(entityMessage);
		}
			catch(Exception e){
						// API errors 4001 and 4002 are reported through addFailure with the
						// exception's own details. Every other error gets the generic
						// internal-error message plus a printed stack trace. Either way a response
						// with messages is returned rather than a thrown exception.
						if(e instanceof SDPAPIException)
						{
							int errorCode = ((SDPAPIException) e).getErrorCode();
							if(4002 == errorCode || 4001 == errorCode){
								entityMessage.addFailure(e);
							}
							else{
								entityMessage.addLocalizedMesasge(MessageType.FAILED,errorMsgKey);
								e.printStackTrace();
							}
						}
						else{
							entityMessage.addLocalizedMesasge(MessageType.FAILED,errorMsgKey);
							e.printStackTrace();
                            }
						response.addMessages(entityMessage);
			}
			return new APIResult(response);
        }
        
		
		// Every operation other than the two convenience ones is delegated unchanged.
		return super.handleOperation(apiRequest);
    }


}
