/*
 * Connects the Zia API endpoints to the business layer and shapes their responses. The two
 * prediction endpoints first check that the zia_action input has a subject or content. They then
 * pass the input bean to AIQueryUtil and wrap the result, or a failure message, in an APIResult
 * instead of throwing. The notification list endpoints copy paging fields into list_info next to
 * the data array. Other helpers compute a user's suggestion scope, save a work order's suggestion,
 * fetch a module's parser and run or explain parser results.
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
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for ZIA APIs request and response processing
 *
 */
public class ZIAAPIUtil {
	
   private static ZIAAPIUtil apiUtil = null;
	
	private static Logger logger=Logger.getLogger(ZIAAPIUtil.class.getName());

	/**
	 * Lazily creates the shared instance on the first call and returns it afterwards.
	 */
	public static ZIAAPIUtil getInstance()
    {
    	 logger.entering("ZIAAPIUtil", "getInstance()");
         if (apiUtil == null) 
         {
        	 apiUtil = new ZIAAPIUtil();
         }
         logger.exiting("ZIAAPIUtil", "getInstance()");
         return apiUtil;
    }
	
	/**
     * 
     * @param apiRequest
     * @param forPrediction
     * @return APIResult
     */
    public APIResult getZiaPrediction(APIRequest apiRequest, String forPrediction)
    {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ziaaction");
        // Cleared by the validation catch; while false, the prediction step is skipped and only
        // the failure message is returned.
        Boolean validInput = true;
        try {
            // Validation only runs when input data is present. A missing zia_action object makes
            // getJSONObject throw, which lands in the same catch as missing fields.
            if(apiRequest.inputData != null) {
            	JSONObject inputData = apiRequest.inputData.getInputJSON();
            	JSONObject inputJSON = inputData.getJSONObject("zia_action");
            	// At least one of subject or content is needed, and the bare exception just routes
            	// control to the catch that records the entity key not found message.
            	if(!inputJSON.has("subject") && !inputJSON.has("content")) {
            		throw new Exception();
            	}
            }
        }catch(Exception e) {
        	e.printStackTrace();
        	em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
        	validInput = false;
        }
        
        // Errors from reading the bean or from the business layer are added to the messages and
        // returned, not thrown.
        try {
            if(validInput) {
            	// READ-ACTION
                SDPAIEntity entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();  
                
                //BL - CRUDACTION
                entity = AIQueryUtil.getInstance().getZiaPrediction(entity, forPrediction);
                
                //Success
                em.addLocalizedSuccessMessage("zia.api.prediction.success");
                // The entity returned by AIQueryUtil becomes the response data alongside the
                // success message.
                er.addMessages(em);
                er.setData(entity);
                return new APIResult(er);
            }
        }
        catch(Exception e){
            em.addFailure(e);
            logger.log(Level.SEVERE,e.getMessage(),e);
            er.addMessages(em);
            return new APIResult(er);
        }
        
        // Reached only when validation failed, so the response carries just the failure message.
        er.addMessages(em);
        return new APIResult(er);
    }
    
    /**
     * 
     * @param apiRequest
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getApprovalNotifications(APIRequest apiRequest) throws Exception
	{
	    // Reshapes the business layer result into list_info and data. has_more_rows and
	    // no_of_objects must be present or getBoolean and getInt throw to the caller, while
	    // total_count is copied only when present.
	    JSONObject responseJSON = new JSONObject();
	    JSONObject listInfo = new JSONObject();
	    
	    // BL-COLUMN
	    JSONObject approvalJSON = AIQueryUtil.getInstance().getApprovalNotification(apiRequest);
	    JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
	    
	    listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
        if(approvalJSON.has("total_count")) {
            listInfo.put("total_count", approvalJSON.getInt("total_count"));
        }
	    listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
	    
	    responseJSON.put("list_info", listInfo);
	    responseJSON.put("data", notificationArr);
		
		return responseJSON;
	}
    
    /**
     * 
     * @param apiRequest
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getReopenNotifications(APIRequest apiRequest) throws Exception
    {
        // Same list_info and data shape as the approval list, built from the reopen notification
        // result.
        JSONObject responseJSON = new JSONObject();
        JSONObject listInfo = new JSONObject();
        
     // BL-COLUMN
        JSONObject approvalJSON = AIQueryUtil.getInstance().getReopenNotification(apiRequest);
        JSONArray notificationArr = approvalJSON.getJSONArray("zia_notifications");
        listInfo.put("has_more_rows", approvalJSON.getBoolean("has_more_rows"));
        if(approvalJSON.has("total_count")) {
	        listInfo.put("total_count", approvalJSON.getInt("total_count"));
        }
        listInfo.put("no_of_objects", approvalJSON.getInt("no_of_objects"));
        
        responseJSON.put("list_info", listInfo);
        responseJSON.put("data", notificationArr);
        
        return responseJSON;
    }
    
    /**
     * 
     * @param apiRequest
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getAllNotifications(APIRequest apiRequest) throws Exception
    {
        // Returns only counts for the current user: the lengths of the id_list arrays in the
        // approval and reopen results, e.g. 3 and 0 ids give counts 3 and 0.
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        
        JSONObject approvalJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
        JSONObject reopenJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
        
        JSONObject returnJSON = new JSONObject();
        returnJSON.put("approval_notification_count", approvalJSON.getJSONArray("id_list").length());
        returnJSON.put("reopen_notification_count", reopenJSON.getJSONArray("id_list").length());
        
        return returnJSON;
    }
    public APIResult getAllPredictions(APIRequest apiRequest) throws Exception 
	{
		EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        Boolean validInput = true;
        try {
            // Same validation as getZiaPrediction: zia_action must exist and hold a subject or
            // content.
            if(apiRequest.inputData != null) {
            	JSONObject inputData = apiRequest.inputData.getInputJSON();
            	JSONObject inputJSON = inputData.getJSONObject("zia_action");
            	if(!inputJSON.has("subject") && !inputJSON.has("content")) {
            		throw new Exception();
            	}
            }
        }catch(Exception e) {
        	e.printStackTrace();
        	em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
        	validInput = false;
        }
        
        // Passes the bean to AIQueryUtil.getAllPredictions with no prediction type, unlike
        // getZiaPrediction.
        try {
            if(validInput) {
            	// READ-ACTION
                SDPAIEntity entity = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();  
                
                //BL - CRUDACTION
                entity = AIQueryUtil.getInstance().getAllPredictions(entity);
                
                //Success
                em.addLocalizedSuccessMessage("zia.api.prediction.success");
                er.addMessages(em);
                er.setData(entity);
                return new APIResult(er);
            }
        }
        catch(Exception e){
            em.addFailure(e);
            logger.log(Level.SEVERE,e.getMessage(),e);
            er.addMessages(em);
            return new APIResult(er);
        }
        
        er.addMessages(em);
        return new APIResult(er);
	}

    /**
     * 
     * @param entity
     * @param isInternalCall
     * @return SDPAIEntity
     */
    public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean isInternalCall) throws Exception
    {
        // The checks are chained, so each later flag is computed only when the earlier one passed.
        Long woId = entity.getWorkOrder();
        String actionName = entity.getActionName();
        Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

        boolean canDoSuggestion = false;
        boolean canProceedBasedOnDiscardStatusRole = false;
        // Starts true, so a user who never reaches the discard check is reported as discarded.
        // Example: with Zia disabled, the scope holds isZiaEnabled false,
        // canProceedBasedOnDiscardStatusRole false, isUserAlreadyDiscarded true, canDoSuggestion
        // false and isSetRemindLater false.
        boolean isUserAlreadyDiscarded = true;
        boolean isSetRemindLater = false;
        
        boolean isZiaEnabled = AIUtil.isZiaSuggestionEnabled(actionName);
        if(isZiaEnabled) {
        	canProceedBasedOnDiscardStatusRole = AIUtil.canProceedAISuggestion(woId, actionName, isInternalCall, loggedInUser);
        	if(canProceedBasedOnDiscardStatusRole) {
        		isUserAlreadyDiscarded = AIUtil.isUserDiscarded(woId, loggedInUser);
        		if(!isUserAlreadyDiscarded) {
        			isSetRemindLater = AIUtil.isUserSetRemindLater(woId, loggedInUser);
        			// A suggestion is allowed only when Zia is enabled, the role and discard
        			// status allow it and this user has not discarded it. Remind later is only
        			// reported, not used to block.
        			canDoSuggestion = true;
        		}
        	}
        }  
        
        JSONObject ziaPermissionCheck = new JSONObject();
        ziaPermissionCheck.put("isZiaEnabled", isZiaEnabled);
        ziaPermissionCheck.put("canProceedBasedOnDiscardStatusRole", canProceedBasedOnDiscardStatusRole);
        ziaPermissionCheck.put("isUserAlreadyDiscarded", isUserAlreadyDiscarded);
        ziaPermissionCheck.put("canDoSuggestion", canDoSuggestion);
        ziaPermissionCheck.put("isSetRemindLater", isSetRemindLater);
        
        // Stores all five flags on the entity as its Zia scope, and that same entity is returned.
        entity.setZiaScope(ziaPermissionCheck);
        
        return entity;
    }
    
    /**
     * 
     * @param suggestion
     * @return JSONObject
     */
    public static JSONObject recordZiaSuggestion(ZIAWOSuggestion suggestion)
    {
        try {
            logger.log(Level.INFO,"inside wosuggestion::::template::"+suggestion.getTemplate());
            // Looks up existing suggestions for the same work order.
            JSONObject search_cri = new JSONObject().put("field","workorder").put("condition","=").put("value", suggestion.getWorkorder());
            JSONObject list_info = new JSONObject().put("search_criteria",search_cri);
            APIRequest newRequest =  SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, true, false);
            JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray suggestArray = resultObj.getJSONArray("zia_wo_suggestions");
            // Only the first matching suggestion is considered. It is updated only when the
            // template differs; with the same template nothing is written and the passed
            // suggestion is returned unchanged.
            if(suggestArray.length()>0)
            {
                ZIAWOSuggestion oldSuggestion = (ZIAWOSuggestion)suggestArray.get(0);
                // Templates are compared with equals on the new suggestion, so its template must
                // not be null.
                if(!suggestion.getTemplate().equals(oldSuggestion.getTemplate()))
                {
                newRequest =  SDPAPIUtil.invokeAPICall("zia_wo_suggestion", oldSuggestion.getId(), EntityOperation.UPDATE, suggestion, null, false, null);
			    suggestion = (ZIAWOSuggestion)newRequest.er.getData();
                }
            }
            else{
                // No suggestion exists for the work order yet, so a new one is added and the
                // stored bean from the response is returned.
                newRequest =  SDPAPIUtil.invokeAPICall("zia_wo_suggestion", null, EntityOperation.ADD, suggestion, null, false, null);
			    suggestion = (ZIAWOSuggestion)newRequest.er.getData();
            }

			logger.log(Level.FINE,"resultjson::"+suggestion);
            
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,ex.getMessage());
            ex.printStackTrace();
            // Any failure in lookup, update or add returns null.
            return null;
        }
        return suggestion;
    }

    /**
     * The Zia parser of the module (the first zia_parser of the module's parser), read as the
     * system user; null when there is none.
     */
    public ZiaParserBean getZiaParserBean(String module) {
        try {
            // Uses the ID of the module's parser entry as the moduleid search value. If getModule
            // returns null, the call throws and the catch returns null.
            Long id = AIModuleDAO.getInstance().getModule(module, "parser").getId();
            JSONObject searchCriteria = new JSONObject().put("field", "moduleid").put("condition", "eq").put("value", id);
            JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
            // Runs the list call as the system user rather than the requesting user.
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("zia_parser", listInfo, null, "/zia_parsers", null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false);
            if (MessageType.SUCCESS == apiRequest.er.getFinalStatus()) {
                // An empty list makes get(0) throw, which the catch turns into the null return,
                // and a non-success status skips straight to null.
                return (ZiaParserBean) apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("zia_parsers").get(0);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get the Zia parser of " + module, ex);
        }
        return null;
    }

    /**
     * The parser's notifications of the requesting user, a page as the list info asks, with the
     * page's list info (ZiaParserNotificationUtil).
     */
    public JSONObject getParserNotifications(APIRequest apiRequest) throws Exception {
        // Builds the same list_info and data shape as the other notification lists from
        // ZiaParserNotificationUtil's result.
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
     * Parses the "content" parameter with the Zia parser (through ZiaOperationHandler's "parser"
     * action): the predicted properties, the data, the time taken and the explanation.
     */
    public APIResult parseContent(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try {
            // Only the first value of the content request parameter is parsed, and a missing
            // parameter throws into the outer catch.
            String[] content = (String[]) apiRequest.inputData.getParams().get("content");
            QueryParameter qrParameter = new QueryParameter();
            qrParameter.setActionName("parser").setQueryString(content[0]);
            JSONObject parsedContent = new JSONObject();
            try {
            	// The inner catch only handles an uninitialised bot, returning a specific
            	// localized failure; any other exception is rethrown to the generic failure below.
            	parsedContent = ZiaOperationHandler.getInstance().queryData(qrParameter);
            }
            catch(Exception ex) {
            	if("BOT_NOT_INITIALISED".equals(ex.getMessage())) {
            		logger.log(Level.SEVERE, "Parsing fails since BOT is not initialised");
					SDPAPIException exception = new SDPAPIException(SDResourceBundle.getI18nMsg("zia.parser.test.bot.failure"), 4004);
					em.addFailure(exception);
					er.addMessages(em);
					return new APIResult(er);
            	}
            	throw ex;
            }
            // The query result must carry a ParserBean under result_bean, or the cast throws.
            ParserBean parserBean = (ParserBean) parsedContent.get("result_bean");
            JSONObject result = new JSONObject();
            result.put("parsed_properties", parserBean.getPredictedJson());
            result.put("data_json", parserBean.dataJson);
            result.put("time_taken", parserBean.getTimeTaken());
            // The explanation text has its newlines replaced with <br> tags.
            result.put("explanation", RegExUtils.replaceAll(ZiaParser.getInstance(parserBean.entity).getPredictedJsonAsString(parserBean), "\n", "<br>"));
            em.addLocalizedSuccessMessage("zia.api.prediction.success");
            er.addMessages(em);
            er.setData(result);
            return new APIResult(er);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to parse the given content", ex);
            // Every other failure, including a bad result cast, is reported as Failed to parse
            // content with code 4004, and the cause is only logged.
            SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
            em.addFailure(exception);
            er.addMessages(em);
            return new APIResult(er);
        }
    }

    /**
     * The mail of the entity from which the parser property (the operation's parameter) was read.
     */
    public APIResult getParserMailContent(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_action");
        try {

            // The operation parameter is the parser property ID, and a non-numeric value throws
            // NumberFormatException and returns the generic failure.
            Long parserPropertyId = Long.valueOf(apiRequest.convenienceOperationParam);
            JSONObject input_data = apiRequest.inputData.getInputJSON();
            // optString and optLong give an empty string and 0 when entity or entityid are
            // missing, and those values are passed on.
            String entity = input_data.optString("entity");
            Long entityId = input_data.optLong("entityid");
            JSONObject result = ZiaParserNotificationUtil.getInstance().getMailDetailsForParserProperty(entity, entityId, parserPropertyId);
            // No success message is added here, so the response carries only the data.
            er.addMessages(em);
            er.setData(result);
            return new APIResult(er);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get the parsed mail content", ex);
            // Uses the same failure text and code 4004 as parseContent.
            SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
            em.addFailure(exception);
            er.addMessages(em);
            return new APIResult(er);
        }
    }
}
