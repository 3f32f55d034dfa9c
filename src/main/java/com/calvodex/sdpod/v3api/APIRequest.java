package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One call of the v3 API: the entity and id (or ids) it is on, where it stands in the path, the
 * operation (and the convenience operation, if any), the input, the user, how it is to be served
 * (requestPolicy), and, once served, its response (er) and result. Values a handler, validator or
 * listener hands to the next stand as transient values.
 */
public class APIRequest {

	private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public EntityOperation operation;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public InputData inputData;
	public Long userId;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public AuthInfo authInfo;
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	public String reqPath;
	public String firstTokenInPath;
	public boolean isInternalReq = true;
	/**
	 * Whether the handler runs the call in a transaction of its own (false when the caller's
	 * transaction is open).
	 */
	public boolean beginNewTxn = true;
	public boolean fromClient;
	/**
	 * The calls made under this one (addSubRequest); null while there are none.
	 */
	public List<SubApiRequest> subRequest;
	boolean isSubCall;
	public boolean isImport;
	public boolean skipBasicValidation;
	private final Map<String, Object> transientValues = new HashMap<>();
	private final List<Criteria> preDBOperations = new ArrayList<>();
	private final List<SubApiRequest> pendingSubRequests = new ArrayList<>();
	private boolean txnStarted;

	protected APIRequest() {
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation) {
		return getInstance(inputData, navigationInfo, skipBasicValidation, operation, Boolean.FALSE, Boolean.FALSE, null);
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation, Boolean isImport, Long userId) {
		return getInstance(inputData, navigationInfo, skipBasicValidation, operation, isImport, Boolean.FALSE, userId);
	}

	/**
	 * A request of a call made within the server. The user is the one given, else the signed-in
	 * user, else the product's system user.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation, Boolean isImport,
			Boolean isRetrospectiveImport, Long userId) {
		APIRequest apiRequest = new APIRequest();
		apiRequest.init(inputData, navigationInfo, Boolean.TRUE.equals(skipBasicValidation), operation, userId);
		apiRequest.isImport = Boolean.TRUE.equals(isImport);
		apiRequest.requestPolicy.isImport = apiRequest.isImport;
		apiRequest.requestPolicy.isRetrospectiveImport = Boolean.TRUE.equals(isRetrospectiveImport);
		return apiRequest;
	}

	/**
	 * The request of an HTTP call to /api/v3: the entity and ids from the path, the input from
	 * input_data, the signed-in user; from a client, with permission check and validation.
	 */
	public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws Exception {
		String reqPath = request.getPathInfo();
		URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
		APIContext.storeURIContext(uriParseResult);
		InputData inputData = InputData.constructInputData(uriParseResult, request, false);
		APIRequest apiRequest = new APIRequest();
		apiRequest.init(inputData, uriParseResult.navigationInfo, false, operation, null);
		apiRequest.reqPath = reqPath;
		apiRequest.firstTokenInPath = uriParseResult.firstTokenInPath;
		apiRequest.convenienceOperationName = uriParseResult.convenienceOperationName;
		apiRequest.convenienceOperationParam = uriParseResult.convenienceOperationParam;
		apiRequest.isInternalReq = false;
		apiRequest.fromClient = true;
		apiRequest.requestPolicy.fromClient = true;
		apiRequest.requestPolicy.requestSource = getRequestSource(request);
		return apiRequest;
	}

	/**
	 * Where a call comes from: the product's mobile app (its APICLIENT header), another program
	 * (it signs in with a TECHNICIAN_KEY or AUTHTOKEN), else the web client of a signed-in user.
	 */
	private static APIRequestPolicy.RequestSourceEnum getRequestSource(HttpServletRequest request) {
		if ("sdp_mobile".equals(request.getHeader("APICLIENT"))) {
			return APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
		}
		for (String key : new String[] { "TECHNICIAN_KEY", "AUTHTOKEN" }) {
			if (request.getHeader(key) != null || request.getParameter(key) != null) {
				return APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
			}
		}
		return APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
	}

	protected void init(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation, Long userId) {
		this.inputData = inputData;
		this.entity = inputData == null ? null : inputData.getEntity();
		this.entityId = inputData == null ? null : inputData.getEntityId();
		this.navigationInfo = navigationInfo != null ? navigationInfo : (inputData == null ? null : inputData.getNavigationInfo());
		this.operation = operation;
		this.skipBasicValidation = skipBasicValidation;
		this.requestPolicy.skipBasicValidation = skipBasicValidation;
		this.requestPolicy.trackInputKeys = inputData == null || inputData.isTrackKeys();
		this.userId = userId != null ? userId : currentUserId();
		this.er = new EntityOrRelationshipResponse(entity == null ? null : entity.getName(), inputData != null && inputData.isBulk());
	}

	private static Long currentUserId() {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		if (api == null) {
			return null;
		}
		try {
			ApiCredential credential = api.getApiCredential();
			if (credential != null && credential.getUserId() != null) {
				return credential.getUserId();
			}
			return api.getMandatoryUserID();
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No user for the request", e);
			return null;
		}
	}

	public APIHandler getAPIHandler() {
		return entity.getHandlerInstance();
	}

	public String getEntityOrRelationshipName() {
		return entity == null ? null : entity.getName();
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	/**
	 * Whether the signed-in user holds the role; false when no user is signed in.
	 */
	public boolean isUserInRole(String role) {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		ApiCredential credential = api == null ? null : api.getApiCredential();
		return credential != null && credential.isUserInRole(role);
	}

	public boolean isSubRequest() {
		return isSubCall;
	}

	public boolean isBulkOperation() {
		return inputData != null && inputData.isBulk();
	}

	public boolean isInternalCall() {
		return isInternalReq;
	}

	public boolean isFromWebClient() {
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.SDP_CLIENT || Boolean.TRUE.equals(getTransientValue("fromWebClient"));
	}

	public boolean isFromMobileClient() {
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT || Boolean.TRUE.equals(getTransientValue("fromMobileClient"));
	}

	public String getAPIClient() {
		return requestPolicy.requestSource.name();
	}

	/**
	 * Whether html fields are read in full (not for lists).
	 */
	public boolean isFillHtml() {
		return !(operation == EntityOperation.GET && entityId == null && !isBulkOperation());
	}

	/**
	 * Throws the first failure of a served request as an SDPAPIException; of one not yet served,
	 * 4007 when the entity of its id does not exist.
	 */
	public static void validateRequest(APIRequest apiRequest) throws SDPAPIException {
		if (apiRequest == null || apiRequest.er == null) {
			throw new SDPAPIException(4004);
		}
		if (apiRequest.er.getMessages().isEmpty() && apiRequest.entity != null && apiRequest.entityId != null) {
			Field identifier = apiRequest.entity.getIdentifierField();
			try {
				if (!DataAccess.get(identifier.getTableName(), new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), apiRequest.entityId, QueryConstants.EQUAL)).containsTable(identifier.getTableName())) {
					throw new SDPAPIException(4007);
				}
			} catch (SDPAPIException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The entity of the request could not be read", e);
				throw new SDPAPIException(4004);
			}
		}
		if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			for (EntityMessages messages : apiRequest.er.getMessages()) {
				for (Message message : messages.getMessages()) {
					if (message.getType() == MessageType.FAILED) {
						JSONObject json = message.getMessageJSON();
						throw new SDPAPIException(json.optString("message", null), message.getErrorCode(), json.optString("field", null));
					}
				}
			}
		}
	}

	/**
	 * Adds (or, with the data's id, updates) an entity under this one through the given field:
	 * a call of the field's entity with this entity and id as its parent, served at once.
	 */
	public SubApiRequest addSubRequest(Field field, InputData subInput, boolean skipAuthorization) throws Exception {
		NavigationInfo parentInfo = new NavigationInfo(entity, inputData == null ? entityId : inputData.getCurrentEntityID(), field, navigationInfo);
		EntityOperation subOperation = subInput.getEntityId() == null ? EntityOperation.ADD : EntityOperation.UPDATE;
		SubApiRequest sub = new SubApiRequest(this, subInput, parentInfo, subOperation);
		sub.requestPolicy.skipAuthorization = skipAuthorization;
		if (subRequest == null) {
			subRequest = new ArrayList<>();
		}
		subRequest.add(sub);
		// An entity added under one that is itself being added waits for that one's id.
		if (parentInfo.getParentId() == null && operation == EntityOperation.ADD) {
			pendingSubRequests.add(sub);
			return sub;
		}
		sub.getAPIHandler().handleAPICall(sub);
		return sub;
	}

	/**
	 * Serves the sub-requests that waited for this entity's id, now that it has been added.
	 */
	public void runPendingSubRequests(Long id) throws Exception {
		List<SubApiRequest> pending = new ArrayList<>(pendingSubRequests);
		pendingSubRequests.clear();
		for (SubApiRequest sub : pending) {
			NavigationInfo waiting = sub.navigationInfo;
			sub.navigationInfo = new NavigationInfo(waiting.getParentEntity(), id, waiting.getRefField(), waiting.getGrandParentInfo());
			sub.getAPIHandler().handleAPICall(sub);
		}
	}

	/**
	 * Rows (by criteria) to delete just before the entity's own rows are written.
	 */
	public void addToPreDBOperations(Criteria deleteCriteria) {
		preDBOperations.add(deleteCriteria);
	}

	/**
	 * Deletes the rows added by addToPreDBOperations, once.
	 */
	public void runPreDBOperations() throws Exception {
		for (Criteria criteria : preDBOperations) {
			DataAccess.delete(criteria);
		}
		preDBOperations.clear();
	}

	public List<SubApiRequest> getSubRequests() {
		return subRequest == null ? new ArrayList<SubApiRequest>() : subRequest;
	}

	/**
	 * Begins the call's transaction, unless one is open already.
	 */
	public void beginTxn() throws Exception {
		if (DataAccess.getTransactionManager().getStatus() != 0) {
			DataAccess.getTransactionManager().begin();
			txnStarted = true;
		}
	}

	public void commitTxn() throws Exception {
		if (txnStarted) {
			DataAccess.getTransactionManager().commit();
			txnStarted = false;
		}
	}

	/**
	 * Rolls back the transaction beginTxn began if it was not committed.
	 */
	public void endTxn() {
		if (txnStarted) {
			txnStarted = false;
			try {
				DataAccess.getTransactionManager().rollback();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Rollback failed", e);
			}
		}
	}

	/**
	 * A call made for an entity under another one while that one's call is served.
	 */
	public static class SubApiRequest extends APIRequest {

		private final APIRequest parentRequest;

		SubApiRequest(APIRequest parentRequest, InputData inputData, NavigationInfo navigationInfo, EntityOperation operation) {
			this.parentRequest = parentRequest;
			init(inputData, navigationInfo, parentRequest.skipBasicValidation, operation, parentRequest.userId);
			this.isSubCall = true;
			this.beginNewTxn = false;
			this.requestPolicy.fromClient = parentRequest.requestPolicy.fromClient;
		}

		public APIRequest getParentRequest() {
			return parentRequest;
		}
	}
}
