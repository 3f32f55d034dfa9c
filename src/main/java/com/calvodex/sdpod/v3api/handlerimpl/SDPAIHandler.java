/*
 * Dispatches the AI-related convenience operations by the request's operation name. Each branch
 * checks the matching feature flag through AIModuleDAO where it has one, calls the AI utility
 * classes, and wraps the result in a ListResponse or EntityOrRelationshipResponse. When a feature
 * is off the caller gets an empty list carrying a FAILED message, not an error. Any failure that
 * is not an SDPAPIException is logged and rethrown as SDPAPIException 4004. Names that match no
 * branch go to the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;
import com.calvodex.servicedesk.sdpai.utils.ZIAAPIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAIHandler extends DefaultEntityHandler
{
    private static final Logger LOGGER = Logger.getLogger(SDPAIHandler.class.getName());
    public SDPAIHandler(Entity entity)
    {
        super(entity);
    }
    
     private static Logger logger = Logger.getLogger(SDPAIHandler.class.getName());


    @Override
     public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        APIResult result = null;
        // The list info is read once on entry; the three branches that use this local
        // (categoryprediction, templateprediction, get_mail_content) see it as it was before any
        // branch changed the request.
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // This single message holder gets a FAILED entry only on the disabled-feature paths, but
        // it is attached to every response built here.
        EntityMessages em = new EntityMessages();
        ListResponse response = null;
        // The first three names are compared case-sensitively with equals; every later name is
        // matched with equalsIgnoreCase.
        String actionName = apiRequest.convenienceOperationName;
        
        try{
                if(actionName.equals("get_all_prediction")){                                 
                    result = ZIAAPIUtil.getInstance().getAllPredictions(apiRequest);
                    return result;
                }
                    
                if(actionName.equals("approval_notifications")){
                    ListInfo listinfo = apiRequest.inputData.listInfoObj;
                    
                    // A disabled feature returns an empty list with zero objects, has_more_rows
                    // false and a localized FAILED message, rather than throwing.
                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    
                    JSONObject responseObject = ZIAAPIUtil.getInstance().getApprovalNotifications(apiRequest);
                    // The utility's reply must contain a "data" array and a "list_info" object
                    // with no_of_objects and has_more_rows; a missing key throws, and the outer
                    // catch turns that into error 4004.
                    JSONArray data = responseObject.getJSONArray("data");
                    JSONObject listObj = responseObject.getJSONObject("list_info");
                    // total_count is copied into the list info only when the reply includes it.
                    if(listObj.has("total_count")){
                        listinfo.setTotalCount(listObj.getInt("total_count"));
                    }
                    
                    response = new ListResponse(actionName, data, listinfo, em, listObj.getInt("no_of_objects"),listObj.getBoolean("has_more_rows"));            
                    return new APIResult(response);
                }
                    
                if(actionName.equals("all_notifications")){
                    // get_total_count is forced to true before the utility reads the request; list
                    // info is created first when the request has none.
                    if (apiRequest.inputData.listInfoObj == null) {
                        JSONObject listObj = new JSONObject();
                        listObj.put("get_total_count", true);
                        apiRequest.inputData.setListInfo(new ListInfo(listObj));
                    } else {
                        apiRequest.inputData.getListInfoJSON().put("get_total_count", true);
                    }
                    JSONObject data = ZIAAPIUtil.getInstance().getAllNotifications(apiRequest);
                    // Unlike the other notification branches, this one returns a single data
                    // object rather than a list.
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("all_notifications");
                    er.addMessages(em);
                    er.setData(data);
                    return new APIResult(er);
                }

                if(actionName.equalsIgnoreCase("reopen_notifications")){ 
                    ListInfo listinfo = apiRequest.inputData.listInfoObj;
                    
                    // This branch matches the approval branch step for step, but it checks the
                    // reopenprediction flag and calls the reopen-notification source.
                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    
                    JSONObject responseObject = ZIAAPIUtil.getInstance().getReopenNotifications(apiRequest);
                    JSONArray data = responseObject.getJSONArray("data");
                    JSONObject listObj = responseObject.getJSONObject("list_info");
                    if(listObj.has("total_count")){
                        listinfo.setTotalCount(listObj.getInt("total_count"));
                    }
                    
                    response = new ListResponse(actionName, data, listinfo, em, listObj.getInt("no_of_objects"),listObj.getBoolean("has_more_rows"));            
                    return new APIResult(response);
                }
                
                if(actionName.equalsIgnoreCase("parser_notifications")){
                    ListInfo listinfo = apiRequest.inputData.listInfoObj;
                    // The feature flag checked here is chosen by the "entity" value inside the
                    // input's "parser_notification" object.
                    JSONObject inputJson = apiRequest.inputData.getInputJSON().optJSONObject("parser_notification");

                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled(inputJson.optString("entity"), "parser");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    
                    JSONObject responseObject;
                    try {
                        responseObject = ZIAAPIUtil.getInstance().getParserNotifications(apiRequest);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while getting parser notifications", ex);
                        throw ex;
                    }

                    JSONArray data = responseObject.getJSONArray("data");
                    JSONObject listObj = responseObject.getJSONObject("list_info");
                    if(listObj.has("total_count")){
                        listinfo.setTotalCount(listObj.getInt("total_count"));
                    }
                    response = new ListResponse(actionName, data, listinfo, em, listObj.getInt("no_of_objects"),listObj.getBoolean("has_more_rows"));
                    return new APIResult(response);
                }

                if(actionName.equalsIgnoreCase("supported_parser_actions")){
                    // A fresh ListInfo is used because this operation takes no paging input; the
                    // entity name comes from the convenience operation parameter.
                    ListInfo listinfo = new ListInfo();
                    String entity = apiRequest.convenienceOperationParam;

                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled(entity, "parser");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }

                    JSONArray supportedActions = new JSONArray();
                    try {
                        // Each supported parser action for the entity becomes an object with its
                        // ACTION_ID as "id" and its localized ACTION_FEEDBACK_KEY text as "text".
                        // The order follows the returned map's iteration order.
                        Map<String, Map<String, Object>> supportedActionsMap = ZiaParser.getInstance(entity).supportedActions();
                        for(Map.Entry<String, Map<String, Object>> supportedAction: supportedActionsMap.entrySet()) {
                            JSONObject action = new JSONObject();
                                
                            Map<String, Object> actionMap = supportedAction.getValue();
                                
                            action.put("id", (Long) actionMap.get("ACTION_ID"));    
                            action.put("text", SDResourceBundle.getI18nMsg((String) actionMap.get("ACTION_FEEDBACK_KEY")));
                            
                            supportedActions.put(action);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while getting parser notifications", ex);
                        throw ex;
                    }
                    // The whole set is returned at once, so the object count equals the array
                    // length and has_more_rows is false.
                    response = new ListResponse(actionName, supportedActions, listinfo, em, supportedActions.length(), false);
                    return new APIResult(response); 
                }
                
                if(actionName.equalsIgnoreCase("categoryprediction")){  
                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "categoryprediction");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listInfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    // Missing or empty input throws a plain Exception, which the outer catch
                    // reports as SDPAPIException 4004.
                    if(apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().length() == 0){
                        throw new Exception();
                    }  
                    // Both prediction branches pass their action name to getZiaPrediction, which
                    // uses it to choose the prediction type.
                    return ZIAAPIUtil.getInstance().getZiaPrediction(apiRequest,actionName);
                }

                if(actionName.equalsIgnoreCase("templateprediction")){
                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "templateprediction");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listInfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    if(apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().length() == 0){
                        throw new Exception();
                    } 
                    return ZIAAPIUtil.getInstance().getZiaPrediction(apiRequest,actionName);
                }
                
                // No feature flag is checked here; a "content" request parameter is required, and
                // without it the request ends as error 4004.
                if(actionName.equalsIgnoreCase("test_zia_parser")){
                    if(apiRequest.inputData == null || apiRequest.inputData.getParams() == null || !apiRequest.inputData.getParams().containsKey("content")){
                        throw new Exception();
                    } 
                    return ZIAAPIUtil.getInstance().parseContent(apiRequest);
                }
                
                if(actionName.equalsIgnoreCase("get_mail_content")){
                    // Mail content is gated by the request module's parser flag, the same flag the
                    // parser tools use for requests.
                    Boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "parser");
                    if (!isZiaEnabled) {
                        em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
                        response = new ListResponse(actionName, new JSONArray(), listInfo, em, 0, Boolean.FALSE);
                        return new APIResult(response);
                    }
                    return ZIAAPIUtil.getInstance().getParserMailContent(apiRequest);
                }

                if(actionName.equalsIgnoreCase("similarity_search")){
                    Long userId = apiRequest.userId;
                    JSONObject outputData = new JSONObject();
                    // The input must contain a "zia_rag" object. The query and module default to
                    // empty strings when absent.
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("zia_rag");
                    String query = inputJSON.optString("query");
                    String module = inputJSON.optString("module");
                    List<JSONObject> results = new ArrayList<>();
                    // Only the "solution" module is searched, with the fixed arguments shown; any
                    // other module returns an empty "results" list.
                    if(module.equalsIgnoreCase("solution")) {
                        results = VectorSolutionSearch.getInstance().search_chunks(query, 0.6, 30);
                    }
                    outputData.put("results", results);
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("similarity_search");
                    er.addMessages(em);
                    er.setData(outputData);
                    return new APIResult(er);
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                if (e instanceof SDPAPIException) {
                    throw e;
                } else {
                    throw new SDPAPIException(4004); 
                }               
            }
        // Every matched branch above returns or throws, so only unrecognized operation names reach
        // the default handling.
        return super.handleOperation(apiRequest);
     }
}
