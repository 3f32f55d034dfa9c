/*
 * Builds an APIRequest for a named entity and runs it through that entity's handler, either for
 * one record (invokeAPICall) or for an ID array or JSON array (invokeBulkOperation). Each path
 * checks that Entity is initialized and wraps the input in an InputData. It then copies the policy
 * flags, path data, convenience operation and transient values onto the request and calls
 * handleAPICall. The same request is returned, and its result or er carries the outcome. The
 * deprecated overloads and the path-based bulk overload only fill in defaults or parsed path data
 * before delegating.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonAPIUtil extends APIFrameworkUtil{
	private static final Logger LOGGER = Logger.getLogger(CommonAPIUtil.class.getName());

	/**
	 * Forwards with isRetrospectiveImport false, no request path or first token, and extra
	 * validation off.
	 */
	@Deprecated
	public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String convenienceOperation,String convenienceOperationParam,Boolean  skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception{
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam,  skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, false,null,null,Boolean.FALSE);	}
	/**
	 * Same as above but passes the caller's isRetrospectiveImport through.
	 */
	@Deprecated
	public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String convenienceOperation,String convenienceOperationParam,Boolean  skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport,Boolean isRetrospectiveImport) throws Exception{
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam,  skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, isRetrospectiveImport,null,null,Boolean.FALSE);
	}
	/**
	 * fromClient and validationNeeded are unboxed in if conditions, so passing null for either
	 * throws NullPointerException.
	 */
	protected static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,String convenienceOperationParam,Boolean  skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport,Boolean isRetrospectiveImport, String reqPath, String firstTokenInpath,Boolean validationNeeded) throws Exception
	{
		// Fails fast with SDPAPIException 12000 before the entity registry is touched.
		if(!Entity.isInitialized())
		{
			LOGGER.log(Level.WARNING, "Entity is not initialized");
			throw new SDPAPIException(12000);
		}
		Entity entity=Entity.getByName(entityName);
		EntityHandler eHandler=(EntityHandler) entity.getHandlerInstance();
		InputData input=null;
		// With no input, the InputData carries only the entity and this ID.
		if(inputData==null){
			input=new InputData(entity);
			input.setEntityId(entityID);
		}
		else{
			// A convenience operation on raw JSON, or any GET, goes through the custom-operation
			// builder; otherwise the JSON is parsed as entity data with trackKeys. An
			// EntityBeanObject with a convenience operation still takes the entity-data path
			// unless the operation is GET.
			if((!(inputData instanceof EntityBeanObject) && conveinenceOperation!=null) || operationName == EntityOperation.GET){
				input=InputData.getInputDataForCustomOperation(inputData == null ? new JSONObject():inputData, navInfo, entity, entityID);
			}else{
				input=new InputData(inputData,navInfo,entity,entityID,trackKeys);				
			}
		}
		APIRequest newAPIRequest=APIRequest.getInstance(input, navInfo, skipBasicValidation, operationName, isImport, isRetrospectiveImport, userId);
		newAPIRequest.reqPath = reqPath;
		newAPIRequest.firstTokenInPath = firstTokenInpath;
		newAPIRequest.requestPolicy.skipAuthorization=skipAuthorization;
		newAPIRequest.requestPolicy.fromClient = fromClient;
		newAPIRequest.requestPolicy.trackInputKeys = trackKeys;
		// Both convenience fields are set only when an operation name is given, so a param passed
		// without a name is dropped.
		if (conveinenceOperation!=null)
		{
			newAPIRequest.convenienceOperationName=conveinenceOperation;
			newAPIRequest.convenienceOperationParam=convenienceOperationParam;
		}
		// Adds the input validation and role check to the request policy.
		if (validationNeeded)
		{
			newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
			newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
		}
		// Status 0 from the transaction manager clears beginNewTxn; any other status leaves the
		// value that APIRequest.getInstance chose.
		if(0==DataAccess.getTransactionManager().getStatus())
		{
			newAPIRequest.beginNewTxn=false;
		}
		
		// Each entry is stored under its key's toString(), so two keys that stringify alike
		// overwrite one another. A null key throws NullPointerException here.
		if(transientObj != null && !transientObj.isEmpty()) {
			Iterator it = transientObj.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
		    }
		}
		// For convenience operations, handler exceptions are recorded as failure messages on er
		// and the request is still returned. For plain operations, exceptions propagate to the
		// caller.
		if(conveinenceOperation!=null)
		{
			try
			{
				eHandler.handleAPICall(newAPIRequest);
			}
			catch(Exception apiex)
			{
				EntityMessages messages = new EntityMessages();
				messages.addFailure(apiex); 
				newAPIRequest.er.addMessages(messages);
			}
		}
		else
			eHandler.handleAPICall(newAPIRequest);
		// Internal fields are stripped only for client calls without a convenience operation; a
		// blank name such as "  " counts as none.
		if(fromClient && (newAPIRequest.convenienceOperationName == null || newAPIRequest.convenienceOperationName.trim().isEmpty()) 
							&& newAPIRequest.result != null) {
			newAPIRequest.result.removeInternalFields(newAPIRequest.entity);
		}
		return newAPIRequest;
	}
	/**
	 * When reqPath is non-empty, the parsed navigation info, first token and convenience operation
	 * replace the passed convenienceOperation and convenienceOperationParam, even if parsing
	 * yields null for them. A null or empty path keeps the passed values and leaves navigation and
	 * first token null.
	 */
	protected static APIRequest invokeBulkOperation(
			String entityName, Long[] entityIds, EntityOperation operationName, Object data, String reqPath, Boolean skipAuthorization, Boolean skipBasicValidation,
			String convenienceOperation, String convenienceOperationParam, Long userId, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception
	{
		NavigationInfo navigationInfo = null;
		String firstTokenInPath = null;
		if(StringUtils.isNotEmpty(reqPath)) {
			URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
			navigationInfo = uriParseResult.navigationInfo;
			firstTokenInPath = uriParseResult.firstTokenInPath;
			convenienceOperation = uriParseResult.convenienceOperationName;
			convenienceOperationParam = uriParseResult.convenienceOperationParam;
		}
		return invokeBulkOperation(entityName, entityIds, operationName, data, navigationInfo, reqPath, firstTokenInPath, skipAuthorization, skipBasicValidation, 
				convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport,  validationNeeded);
	}
	
	/**
	 * Unlike invokeAPICall, this accepts a JSONArray of records, and it catches handler exceptions
	 * for every operation, not only convenience ones.
	 */
	public static APIRequest invokeBulkOperation(String entityName,Long[] entityIds,EntityOperation operationName,Object data,NavigationInfo navigationInfo, String reqPath, String firstTokenInPath, Boolean skipAuthorization,Boolean skipBasicValidation,String convenienceOperation,String convenienceOperationParam,Long userId,Boolean trackKeys,Boolean fromClient,HashMap transientObj,Boolean isImport,Boolean validationNeeded) throws Exception
	{
		if(!Entity.isInitialized())
		{
			LOGGER.log(Level.WARNING, "Entity is not initialized");
			throw new SDPAPIException(12000);
		}
		Entity entity=Entity.getByName(entityName);
		EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
		InputData inputData = null;
		// With no data, the request carries only the ID array.
		if(data==null){
			inputData = new InputData(entity);
			inputData.setEntityIDs(entityIds);
		}
		else{
			// A JSONObject is split the same way as in invokeAPICall but with the whole ID array.
			// A JSONArray is built without navigation info. Any other type, such as a String, is
			// rejected with SDPAPIException 4001.
			if(data instanceof JSONObject) {
				if((!(data instanceof EntityBeanObject) && convenienceOperation!=null) || operationName == EntityOperation.GET){
					inputData = InputData.getInputDataForCustomOperation((data == null)? new JSONObject():(JSONObject)data, navigationInfo, entity, entityIds,trackKeys);
				} else {
					inputData = new InputData((JSONObject)data,navigationInfo,entity, entityIds,trackKeys);				
				} 
			} else if(data instanceof JSONArray) {
				inputData = new InputData((JSONArray)data, entity, null,trackKeys);	
			} else {
				throw new SDPAPIException(4001);
			}
		}
		// This getInstance overload takes no retrospective-import flag.
		APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, skipBasicValidation, operationName, isImport, userId);
		apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
		apiRequest.requestPolicy.fromClient = fromClient;
		apiRequest.requestPolicy.trackInputKeys = trackKeys;
		apiRequest.reqPath = reqPath;
		apiRequest.firstTokenInPath = firstTokenInPath;
		if (convenienceOperation != null)
		{
			apiRequest.convenienceOperationName = convenienceOperation;
			apiRequest.convenienceOperationParam = convenienceOperationParam;
		}
		if (validationNeeded)
		{
			apiRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
			apiRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
		}
		if(0 == DataAccess.getTransactionManager().getStatus())
			apiRequest.beginNewTxn = false;
	
		if(transientObj != null && !transientObj.isEmpty()) {
			Iterator iterator = transientObj.entrySet().iterator();
		    while (iterator.hasNext()) {
		        Map.Entry pair = (Map.Entry)iterator.next();
		        apiRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
		    }
		}
		// Any exception from the handler or from stripping internal fields is recorded on er, and
		// getResultJSON is then called for the operation. Callers must therefore inspect er rather
		// than expect a throw.
		try 
		{
			handler.handleAPICall(apiRequest);
			// Client results are stripped even when a convenience operation is set, unlike in the
			// single-record path.
			if(fromClient && apiRequest.result != null) {
				apiRequest.result.removeInternalFields(entity);
			}
		} 
		catch(Exception exception)
		{
			EntityMessages messages = new EntityMessages();
			messages.addFailure(exception);
			apiRequest.er.addMessages(messages);
			apiRequest.er.getResultJSON(operationName);
		}
		return apiRequest;
	}
}
