/*
 * Reads and updates the global survey exclusion rules through two convenience operations and hands
 * every other operation to AdminEntityHandler. get_exclusion_details returns the rules from
 * SurveyUtil as the response data. update_exclusion_details takes the exclude_technician and
 * allow_exception flags and the optional rule_criteria from the input. Criteria are required when
 * exceptions are allowed. The handler rewrites each criterion's values so that strings holding
 * JSON objects become objects, then saves the rules with both flags as 1 or 0. Failures become
 * FAILED messages in the returned result instead of exceptions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyExclusionHandler extends AdminEntityHandler {
    private static Logger logger = Logger.getLogger(SurveyExclusionHandler.class.getName());

    public SurveyExclusionHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
  	 logger.log(Level.INFO,"handleoperation in SurveyMainHandler");
        ArrayList convenienceOpList = new ArrayList<String>();
        convenienceOpList.add("get_exclusion_details");
        convenienceOpList.add("update_exclusion_details");
        EntityMessages entityMessage = new EntityMessages();
        String convenienceOperationName = apiRequest.convenienceOperationName;
        String errorMsgKey = "sdp.api.internalerror";
        APIResult result = null;
        Long moduleID = apiRequest.entityId;
        // The input JSON is read once, before dispatch, and is used only by the update branch.
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if (convenienceOpList.contains(convenienceOperationName)) {
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
            try {
                new UpdateQueryImpl("Survey_Main");
                if("get_exclusion_details".equals(convenienceOperationName)){
                    response.setData(SurveyUtil.getInstance().getGlobalRules());
                } else if ("update_exclusion_details".equals(convenienceOperationName) && inputJSON.has("update_exclusion_details")){
                    JSONObject surveyExclusionJSON = inputJSON.getJSONObject("update_exclusion_details");
                    // getBoolean throws when either flag is missing or not a boolean; the catch
                    // below turns that into the internal error message.
                    boolean excludeTech= surveyExclusionJSON.getBoolean("exclude_technician");
                    boolean allowException= surveyExclusionJSON.getBoolean("allow_exception");

                    // Allowing exceptions with no criteria returns at once with the ruleneeded
                    // message, and nothing is saved.
                    if(allowException && (!surveyExclusionJSON.has("rule_criteria") || surveyExclusionJSON.isNull("rule_criteria"))){
                    	entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.survey.exclude.criteria.ruleneeded");
                        response.addMessages(entityMessage);
                        return new APIResult(response);
                    }
                    
                    JSONArray critJsonArray = new JSONArray();
                    // When rule_criteria is absent or null, an empty array is passed to updateGlobalRules.
                    if(surveyExclusionJSON.has("rule_criteria") && !surveyExclusionJSON.isNull("rule_criteria")){
                        critJsonArray = surveyExclusionJSON.optJSONArray("rule_criteria");

                        // Each criterion's values array is rebuilt so that the saved rules hold
                        // parsed objects where a value was serialized JSON.
                        for (int iter = 0; iter < critJsonArray.length(); iter++) {
                            JSONArray valuesArray = critJsonArray.getJSONObject(iter).getJSONArray("values");
                            JSONArray valueJSONArray = new JSONArray();
                            for(int innerIter = 0;innerIter < valuesArray.length();innerIter++){
                                String jsonString = valuesArray.getString(innerIter);
                                JSONObject jsonObject;
                                try {
                                    // For example, the value {"id":5} parses and is stored as an
                                    // object, while the value High fails to parse and is kept as
                                    // the plain string.
                                    jsonObject = new JSONObject(jsonString);
                                    valueJSONArray.put(jsonObject);
                                }catch(JSONException ex){
                                    valueJSONArray.put(jsonString);
                                }
                            }
                            JSONObject critJSONObj = critJsonArray.getJSONObject(iter);
                            critJSONObj.put("values",valueJSONArray);
                            // The criterion is written back at the same index, so criteria keep
                            // their order in the array passed to updateGlobalRules.
                            critJsonArray.put(iter,critJSONObj);
                        }
                    }
                    // The flags are passed as integers; exclude_technician true with
                    // allow_exception false gives the arguments (criteria, 1, 0).
                    SurveyUtil.getInstance().updateGlobalRules(critJsonArray, excludeTech ? 1 : 0, allowException ? 1 : 0);
                } else {
                    // An unlisted combination of name and input still yields a normal result,
                    // carrying only a FAILED message.
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                }
                response.addMessages(entityMessage);
            } catch (Exception e) {
                // Exceptions from parsing or saving are reported inside the result rather than
                // thrown; the stack trace is printed.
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
