/*
 * Builds an APIRequest for a named entity and runs it through that entity's handler, for one
 * record or in bulk. Each path picks an InputData form from the payload and copies the caller's
 * flags, convenience operation and transient values onto the request. It then decides whether the
 * handler may begin its own transaction, calls handleAPICall, and returns the request so callers
 * read its result and messages. The path-taking bulk overload parses the path first and passes
 * navigation and convenience details to the full bulk method.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonAPIUtil extends APIFrameworkUtil{

	/**
	 * Keeps the older signature working by passing null request path, first path token and
	 * validation types to the full method.
	 */
	@Deprecated
	public static APIRequest invokeAPICall(
			String entityName, Long primaryKey,
			EntityOperation operation, JSONObject JSONObject,
			NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam,
			Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient, Long userId,Boolean trackKeys, HashMap transientvalues, Boolean isImport) throws Exception {

		return invokeAPICall(entityName, primaryKey, operation, JSONObject, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientvalues, isImport, null, null, null);
	}

	protected static APIRequest invokeAPICall(
			String entityName, Long primaryKey,
			EntityOperation op, JSONObject JSONObject,
			NavigationInfo navInfo, String conveinenceOperation, String convenienceOperationParam,
			Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient, Long userId,Boolean trackKeys, HashMap transientvalues, Boolean isImport, String reqPath, String firstTokenInpath, List<APIRequestValidator.ValidationType> validationTypes)
					throws Exception {
		Entity ent = Entity.getByName(entityName);
		EntityHandler eHandler = (EntityHandler) ent.getHandlerInstance();

		InputData input = null;
		// By precedence this is (plain JSON with a convenience operation) or any GET; those use
		// custom-operation input, with a null payload replaced by an empty object, while other
		// cases keep the payload as entity data and honour trackKeys.
		if (!(JSONObject instanceof EntityBeanObject) && conveinenceOperation != null || op == EntityOperation.GET) {
			input = InputData.getInputDataForCustomOperation(JSONObject== null ? new JSONObject(): JSONObject, ent, primaryKey);
		}else{
			input = new InputData(JSONObject, ent, primaryKey, trackKeys);
		}
		APIRequest request = APIRequest.getInstance(input, navInfo, skipBasicValidation, op, isImport, userId);
		request.reqPath = reqPath;
		request.firstTokenInPath = firstTokenInpath;
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.fromClient = fromClient;
		request.requestPolicy.trackInputKeys = trackKeys;

		// Each listed validation type is added to the policy; null or empty adds none.
		if(validationTypes != null && validationTypes.size() > 0) {
			for(APIRequestValidator.ValidationType validationType : validationTypes) {
				request.requestPolicy.includeValidation(validationType);
			}
		}
		if(conveinenceOperation!=null) {
			request.convenienceOperationName = conveinenceOperation;
			request.convenienceOperationParam = convenienceOperationParam;
		}

		// An API request already on the context means this call is nested, so the handler reuses
		// the outer transaction; beginNewTxn keeps its default only when neither check matches.
		if(APIContext.getAPIRequest()!=null) {
			request.beginNewTxn = false;
		}
		else if(0 == DataAccess.getTransactionManager().getStatus()) { // a transaction is already active
			request.beginNewTxn = false;
		}
		// Keys are converted to strings, so any key type may be passed; values go through
		// unchanged.
		if (transientvalues != null && !transientvalues.isEmpty()) {
			Iterator tIter = transientvalues.entrySet().iterator();
			while (tIter.hasNext()) {
				Map.Entry pair = (Map.Entry) tIter.next();
				request.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}
		// A convenience operation's exception becomes a failure message on request.er and the
		// request is still returned; a plain operation lets the exception reach the caller.
		if(conveinenceOperation != null) {
			try {
				eHandler.handleAPICall(request);
			}catch(Exception apiex) {
				EntityMessages messages = new EntityMessages();
				messages.addFailure(apiex);
				request.er.addMessages(messages);
			}
		}
		else {
			eHandler.handleAPICall(request);
		}
		// Stripping happens only for client calls with a result and no convenience operation name,
		// where a blank name such as "  " counts as none.
		if(fromClient && (request.convenienceOperationName == null || request.convenienceOperationName.trim().isEmpty()) && request.result != null) {
			request.result.removeInternalFields(request.entity);
		}
		return request;
	}

	protected static APIRequest invokeBulkOperation(String entityName, Long[] primaryKeys,
			EntityOperation op, Object data,
			String reqPath, Boolean skipAuthorization,Boolean skipBasicValidation,String convenienceOperation,String convenienceOperationParam,
			Long userId,Boolean trackKeys, Boolean fromClient, HashMap transientvalues, Boolean isImport) throws Exception {
		NavigationInfo navInfo = null;
		String firstTokenInPath = null;
		// A non-empty path replaces the passed convenience operation and parameter with the parsed
		// ones, even when those are null; an empty path keeps the caller's values and leaves
		// navigation null.
		if(StringUtils.isNotEmpty(reqPath)){
			URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
			navInfo = uriParseResult.navigationInfo;
			firstTokenInPath = uriParseResult.firstTokenInPath;
			convenienceOperation = uriParseResult.convenienceOperationName;
			convenienceOperationParam = uriParseResult.convenienceOperationParam;
		}
		return invokeBulkOperation(entityName, primaryKeys, op, data, navInfo,
				reqPath, firstTokenInPath, skipAuthorization, skipBasicValidation,
				convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientvalues, isImport);
	}
	
	public static APIRequest invokeBulkOperation(String entityName, Long[] primaryKeys,
			EntityOperation op, Object data, NavigationInfo navInfo,
			String reqPath, String firstTokenInPath, Boolean skipAuthorization,Boolean skipBasicValidation,String convenienceOperation,String convenienceOperationParam, Long userId,Boolean trackKeys, Boolean fromClient, HashMap transientvalues, Boolean isImport) throws Exception {
		Entity ent = Entity.getByName(entityName);
		EntityHandler eHandler = (EntityHandler) ent.getHandlerInstance();
		InputData input = null;
		// Null sends only the primary keys, a JSONObject carries keys with its data, a JSONArray
		// gets no keys, and any other type fails before a request is built.
		if(data == null) {
			input = new InputData(ent);
			input.setEntityIDs(primaryKeys);
		}else if(data instanceof JSONObject) {
			input = new InputData((JSONObject)data, ent, primaryKeys, trackKeys);
		}else if(data instanceof JSONArray) {
			input = new InputData((JSONArray)data, ent, null, trackKeys);
		}else{
			throw new SDPAPIException(4001);
		}
		APIRequest request = APIRequest.getInstance(input, navInfo, skipBasicValidation, op, isImport, userId);
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.fromClient = fromClient;
		request.requestPolicy.trackInputKeys = trackKeys;
		request.reqPath = reqPath;
		request.firstTokenInPath = firstTokenInPath;
		if(convenienceOperation!=null) {
			request.convenienceOperationName = convenienceOperation;
			request.convenienceOperationParam = convenienceOperationParam;
		}
		if(APIContext.getAPIRequest()!=null) {
			request.beginNewTxn = false;
		}
		else if(0 == DataAccess.getTransactionManager().getStatus()) { // a transaction is already active
			request.beginNewTxn = false;
		}

		if (transientvalues != null && !transientvalues.isEmpty()) {
			Iterator tIter = transientvalues.entrySet().iterator();
			while (tIter.hasNext()) {
				Map.Entry pair = (Map.Entry) tIter.next();
				request.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}

		// Unlike the single-record path, every handler exception here is turned into a failure
		// message on request.er, so callers must check those messages instead of catching.
		try {
			eHandler.handleAPICall(request);
			if(fromClient && request.result != null) {
				request.result.removeInternalFields(ent);
			}
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			request.er.addMessages(messages);
			request.er.getResultJSON(op);
			
		}
		return request;
	}


}
