/*
 * Runs a REST API call of the server's v3 framework as the user behind a named connection's auth
 * token. The token list holds a leading prefix, an optional portal short name, the entity plural
 * name, any sub-entity field names and, last, the operation name, and executeSDPAPIs consumes them
 * in that order. The thread-local helpdesk, user and API-context portal are swapped for the call,
 * and they and the auth credential are restored in a finally block. The published operation's HTTP
 * method chooses a single or bulk add, update, delete or get, or a convenience operation. The
 * result or error JSON is returned as a Map.
 */
package com.calvodex.deluge.integration;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CFIntegTaskSDPAPIExecutor {

	private static final Logger LOGGER = Logger.getLogger(CFIntegTaskSDPAPIExecutor.class.getName());

	public static Map executeSDPAPIs(LinkedList<String> packageTokens, Map params) throws Exception {
		// Resolved before any token is consumed, so a connection without an authtoken header fails
		// before any thread state changes.
		Long userID = getUserIDFromConnection((String) params.get("connectionLinkName"));
		packageTokens.poll();

		Long portalID = CFIntegTaskCustomExecutor.getPortalID(packageTokens, params);
		// These four values are captured before setThreadLocal and restored in the finally block,
		// including when the call throws.
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		String contextcurrentPortalID = APIContext.getCurrentPortal();
		Long currentUserID = MDHThreadLocal.getUserId();
		Credential cred = AuthUtil.getUserCredential();
		try {
			setThreadLocal(portalID, portalID.toString(), userID);
			// peek, not poll: the entity name stays at the head, so subList(1, ...) below holds
			// only sub-entity field names.
			String entityPluralName = packageTokens.peek();

			// Get module details
			Entity entity = SDModuleUtil.getModuleDetailByApiPluralName(entityPluralName);
			if (entity == null)
				throw new Exception("Invalid entity name in Integration Task");

			// Get details from entity name
			String inputTokenName = entity.getName();
			String url = "/" + entityPluralName;

			// Get operation detail
			String operationName = packageTokens.pollLast();
			Object entityID = params.get("entityID");
			Long entityIDs[] = parseEntityIDs(entityID);

			// Parsing sub entity
			if (packageTokens.size() > 1) {
				String parentURL = (String) params.get("parentURL");
				// Strips one trailing slash so that "/requests/5/" still joins as
				// "/requests/5/notes".
				parentURL = RegExUtils.replaceAll(parentURL, "/$", "");
				Field refField = getSubEntityReferField(new LinkedList<>(packageTokens.subList(1, packageTokens.size())), entity);

				entity = refField.getRefEntity();
				entityPluralName = refField.getName();
				// The field's singular name becomes the wrapper key that processInputData looks
				// for in the input.
				inputTokenName = refField.getSingularFieldName();
				url = parentURL + "/" + entityPluralName;

				validateParentURL(parentURL, url, new LinkedList<>(packageTokens.subList(0, packageTokens.size() - 1)), entityIDs, entity);
			}

			// Get entity name and operation name detail
			String entityName = entity.getName();
			Operation operation = entity.getPublishedOperationMap()
					.get(operationName);
			String httpMethod = operation.getMethod();

			// Process input data
			Object userGivenInput = params.get("inputData");
			// Absent input stays null, and the get, delete and convenience branches accept that.
			Object inputData = userGivenInput != null ? processInputData((Map) userGivenInput, inputTokenName, entityPluralName, operation) : null;

			// Invoke respective API
			APIRequest apiRequest = null;
			EntityOperation entityOperation = null;
			boolean isBulk = false;

			String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userID));
			// Credentials are loaded for the connection user before any invoke call; the earlier
			// credential is put back in the finally block.
			ServiceDeskUtil.getInstance().loadTechCredentials(userID, loginName);

			switch (httpMethod) {
				case "post": {
					// Add is bulk only when processInputData produced a JSONArray, which happens
					// when the wrapper key held a List.
					isBulk = (inputData instanceof JSONArray);
					entityOperation = EntityOperation.ADD;
					if (!operation.isConvenienceOperation()) {
						if (isBulk) {
							apiRequest = SDPAPIUtil.invokeBulkAddAPI(entityName, url, (JSONArray) inputData, userID, false, false, false, true, null, false, true);
						} else {
							apiRequest = SDPAPIUtil.invokeAddAPI(entityName, url, (JSONObject) inputData, userID, false, false, false, true, null, false, true);
						}
					}
					break;
				}
				case "put": {
					// Update is bulk for a List of IDs or array input. A JSONObject with an ID
					// list goes to the overload that takes IDs, and a JSONArray goes to the one
					// without IDs.
					isBulk = (entityID instanceof List || inputData instanceof JSONArray);
					entityOperation = EntityOperation.UPDATE;
					if (!operation.isConvenienceOperation()) {
						if (isBulk) {
							if (inputData instanceof JSONObject) {
								entityIDs = (Long[]) ((List) entityID).toArray(new Long[0]);
								apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName, entityIDs, url, (JSONObject) inputData, userID, false, false, false, true, null, false, true);
							} else if (inputData instanceof JSONArray) {
								apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName, url, (JSONArray) inputData, userID, false, false, false, true, null, false, true);
							}
						} else {
							apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, (Long) entityID, url, (JSONObject) inputData, userID, false, false, false, true, null, false, true);
						}
					}
					break;
				}
				case "delete": {
					isBulk = (entityID instanceof List);
					entityOperation = EntityOperation.DELETE;
					if (!operation.isConvenienceOperation()) {
						if (isBulk) {
							entityIDs = (Long[]) ((List) entityID).toArray(new Long[0]);
							apiRequest = SDPAPIUtil.invokeBulkDelete(entityName, entityIDs, url, userID, false, false, true, null, true);
						} else {
							apiRequest = SDPAPIUtil.invokeDeleteAPI(entityName, (Long) entityID, url, userID, false, false, true, null, true);
						}
					}
					break;
				}
				case "get": {
					// get_list is always a list call; otherwise a null or single Long ID gives a
					// single get, and a List of IDs gives a list call.
					isBulk = (operationName.equals("get_list")) ? true : !(entityID == null || (entityID instanceof Long));
					entityOperation = EntityOperation.GET;
					if (!operation.isConvenienceOperation()) {
						if (isBulk) {
							apiRequest = SDPAPIUtil.invokeListAPICall(entityName, (JSONObject) inputData, SDPAPIUtil.getNavigationInfo(url), url, null, userID, false, true, null, null, null, false, false, true);
						} else {
							apiRequest = SDPAPIUtil.invokeGetAPI(entityName, (Long) entityID, null, url, userID, false, false, true, null, true);
						}
					}
					break;
				}
			}

			// A single Long ID is appended for usage tracking, so "/requests" with ID 5 logs
			// "/requests/5", while null or list IDs log the bare URL.
			String logURL = (entityID == null || !(entityID instanceof Long)) ? url : (url + "/" + entityID);
			// Handle convenience operations
			if (operation.isConvenienceOperation()) {
				if (isBulk) {
					Long[] toUpdateIDs = (Long[]) ((List) entityID).toArray(new Long[0]);
					apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, toUpdateIDs, url + "/" + operation.getUrlToken(), entityOperation, inputData, userID, false, false, operation.getName(), null, false, true, null, true);
				} else {
					// Going through String lets an Integer ID become a Long as well.
					apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, (entityID != null ? new Long(String.valueOf(entityID)) : null), url + "/" + operation.getUrlToken(), entityOperation, (JSONObject) inputData, userID, operation.getName(), null, false, false, false, true, null, true);
				}
				logURL = logURL + "/" + operation.getUrlToken();
			}

			// Process response
			JSONObject response;
			// Usage is tracked only on success, under "/api/v3" + logURL; on failure the error
			// JSON is read from the request itself rather than from its result.
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				SDPAPIUtil.trackExternalAPIUsage("/api/v3" + logURL, null, httpMethod, "sdp_deluge");
				response = apiRequest.result.er.getResultJSON(entityOperation);
			} else {
				response = apiRequest.er.getResultJSON(entityOperation);
			}

			return (Map) OnPremiseDelugeUtil.convertToMap(response);
		} catch (Exception e) {
			throw e;
		} finally {
			AuthUtil.setUserCredential(cred);
			setThreadLocal(currentPortalID, contextcurrentPortalID, currentUserID);
		}
	}

	/**
	 * Used both to switch to the target portal and user and to restore the saved ones, so the
	 * three values always change together.
	 */
	private static void setThreadLocal(Long mdhPortalID, String contextPortalID, Long userID) {
		MDHThreadLocal.setHelpdeskId(mdhPortalID);
		MDHThreadLocal.setUserId(userID);
		APIContext.storeCurrentPortal(contextPortalID);
	}

	// Recursively seek reference field for given sub entity
	private static Field getSubEntityReferField(LinkedList<String> subEntityPackageToken, Entity parentEntity) {
		String fieldName = subEntityPackageToken.poll();
		Field refField = parentEntity.getFieldByName(fieldName);

		// Each further token is looked up on the previous field's referenced entity, and the last
		// field found is returned; [notes, comments] yields the comments field of the entity that
		// notes refers to.
		if (subEntityPackageToken.size() > 0) {
			refField = getSubEntityReferField(subEntityPackageToken, refField.getRefEntity());
		}
		return refField;
	}

	/**
	 * null gives null, a Long gives a one-element array, and a List gives a Long array; any other
	 * type, Integer included, is rejected.
	 */
	private static Long[] parseEntityIDs(Object entityID) throws Exception {
		Long ids[] = null;

		if (entityID != null) {
			if (entityID instanceof Long) {
				ids = new Long[]{(Long) entityID};
			} else if (entityID instanceof List) {
				try {
					ids = (Long[]) ((List) entityID).toArray(new Long[0]);
				} catch (Exception e) {
					throw new Exception("Entity ID is not in proper format in Integration Task");
				}
			} else {
				throw new Exception("Entity ID is not in proper format in Integration Task");
			}
		}
		return ids;
	}

	private static void validateParentURL(String parentURL, String fullURL, LinkedList<String> parentTokens, Long[] ids, Entity entity) throws Exception {
		// A leading "/" makes the first split element empty, so the loop starts at index 1.
		String[] parentURLElements = parentURL.split("/");
		int parentElementsLen = parentURLElements.length;

		for (int i = 1; i < parentElementsLen; i++) {
			try {
				// Numeric segments are treated as IDs and skipped; every other segment must equal
				// the next parent token, in order.
				Long.parseLong(parentURLElements[i]);
			} catch (Exception e) {
				if (!parentURLElements[i].equals(parentTokens.poll())) {
					throw new Exception("Wrong parent URL given in Integration Task");
				}
			}
		}

		// Leftover tokens mean the URL named fewer parents than the token path.
		if (parentTokens.size() > 0) {
			throw new Exception("Wrong parent URL given in Integration Task");
		} else {
			try {
				// A framework validation failure is logged with its cause and replaced by a
				// generic message.
				APIFrameworkUtil.validateURL(APIFrameworkUtil.getNavigationInfo(fullURL), entity, ids);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while validating parent URL in Integration Task", e);
				throw new Exception("Exception while validating parent URL in Integration Task");
			}
		}
	}

	private static Object processInputData(Map userInputData, String inputTokenName, String entityPluralName, Operation operation) throws Exception {
		Object inputData = null;

		if (userInputData != null) {
			// Only the first key in the map's iteration order is examined.
			String firstinputKey = userInputData.keySet()
					.toArray()[0].toString();

			// {"request": {...}} for entity request unwraps to a JSONObject, {"requests": [...]}
			// to a JSONArray, and {"subject": "x"} is sent whole. Convenience operations always
			// take the whole map, and a wrapped value that is neither a Map nor a List leaves
			// null.
			if (operation.isConvenienceOperation() || !(firstinputKey.equalsIgnoreCase(inputTokenName) || firstinputKey.equalsIgnoreCase(entityPluralName)))
				inputData = new JSONObject(userInputData);
			else {
				Object input = userInputData.get(firstinputKey);
				if (input instanceof Map)
					inputData = new JSONObject((Map) input);
				else if (input instanceof List)
					inputData = new JSONArray((List) input);
			}
		}
		return inputData;
	}

	private static Long getUserIDFromConnection(String connectionLinkName) throws Exception {
		JSONObject authenticationDetails = ConnectionOnpremiseUtil.getConnectionAuthentication(connectionLinkName);
		// The token is read from headerMap.authtoken, and a missing object or key at any level
		// yields null.
		String sdpAuthtoken = authenticationDetails != null ? (authenticationDetails.has("headerMap") ? (authenticationDetails.getJSONObject("headerMap").has("authtoken") ? authenticationDetails.getJSONObject("headerMap").getString("authtoken") : null) : null) : null;

		if (sdpAuthtoken == null)
			throw new Exception("SDP API Key not properly set in Connections for Integration Task");

		DataObject dob = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().authenticateTech(sdpAuthtoken);
		// The user ID is the USER_ID column of the AaaLogin row returned for the authenticated
		// token.
		return (Long) dob.getFirstValue("AaaLogin", "USER_ID");
	}

}
