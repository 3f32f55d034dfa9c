package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A call of the v3 API made from within the server (by a workflow action or a product
 * helper): a builder names the entity, operation, ids, input and path, and how the call is
 * served (its user, whether the permission check and basic validation are skipped);
 * buildAndInvoke serves it through the entity's handler in the caller's thread.
 */
public class InternalAPICallDetail {

	private static final Logger LOGGER = Logger.getLogger(InternalAPICallDetail.class.getName());

	private InternalAPICallDetail() {
	}

	/**
	 * The outcome of an internal call: its request (with its response and result).
	 */
	public static class InternalAPICallResult {

		private final APIRequest apiRequest;

		InternalAPICallResult(APIRequest apiRequest) {
			this.apiRequest = apiRequest;
		}

		public APIRequest getApiRequest() {
			return apiRequest;
		}

		public APIResult getApiResult() {
			return apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
		}

		public boolean isAPICallSuccessfull() {
			return apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
		}

		/**
		 * The data answered: a bean, or an array of them for a list or bulk call.
		 */
		public Object getOutputData() {
			return apiRequest.er == null ? null : apiRequest.er.getData();
		}

		public JSONObject getResultJSON() {
			return getApiResult().getResultJSON(apiRequest.operation);
		}
	}

	/**
	 * Builds an internal call. By default it skips the permission check and basic validation,
	 * is not from a client and is made for the current user.
	 */
	public static class InternalAPICallBuilder {

		protected final Entity entity;
		protected final EntityOperation operation;
		protected Long entityId;
		protected Long[] entityIds;
		protected Object inputData;
		protected String apiURL;
		protected String convenienceOperation;
		protected Long userId;
		protected Map transientObj;
		protected boolean skipAuthorization = true;
		protected boolean skipBasicValidation = true;
		protected boolean skipSecurityValidation;
		protected boolean fromClient;
		protected boolean trackKeys;
		protected NavigationInfo navInfo;
		protected boolean isImport;

		protected InternalAPICallBuilder(Entity entity, EntityOperation operation) {
			this.entity = entity;
			this.operation = operation;
		}

		public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject input) {
			CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, EntityOperation.ADD);
			builder.inputData = input;
			return builder;
		}

		public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long id, JSONObject input) {
			CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, EntityOperation.UPDATE);
			builder.entityId = id;
			builder.inputData = input;
			return builder;
		}

		public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long id) {
			CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, EntityOperation.DELETE);
			builder.entityId = id;
			return builder;
		}

		public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long id) {
			CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, EntityOperation.GET);
			builder.entityId = id;
			return builder;
		}

		/**
		 * A call of the operation on each of the ids, with the same input.
		 */
		public static CRUDAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] ids, JSONObject input) {
			CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, operation);
			builder.entityIds = ids;
			builder.inputData = input;
			return builder;
		}

		/**
		 * A list call at the path ("/requests/4/tasks"): the entity served at its last part, under
		 * the parents the path names.
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(String apiURL) {
			GetListAPICallBuilder builder = getBuilderForGetListAPI(Entity.getByPath(apiURL.substring(apiURL.lastIndexOf('/'))), (JSONObject) null);
			builder.setAPIURL(apiURL);
			return builder;
		}

		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
			GetListAPICallBuilder builder = new GetListAPICallBuilder(entity);
			builder.inputData = new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
			return builder;
		}

		/**
		 * A list call by its search criteria (one, or an array of them), with the fields it needs
		 * and, when given, the rest of its list_info (sort, row count, ...).
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject searchCriteria, org.json.JSONArray fieldsRequired, JSONObject listInfo) {
			JSONObject info = listInfo == null ? new JSONObject() : new JSONObject(listInfo.toString());
			info.putOpt("search_criteria", searchCriteria);
			info.putOpt("fields_required", fieldsRequired);
			return getBuilderForGetListAPI(entity, info);
		}

		/**
		 * A list call whose list_info has only the search criteria given (each joined to the one
		 * before by its logical_operator).
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, org.json.JSONArray searchCriteria) {
			return getBuilderForGetListAPI(entity, new JSONObject().put("search_criteria", searchCriteria));
		}

		/**
		 * The path the call is made at ("/requests/4/notes"), which gives the parents and the
		 * convenience operation.
		 */
		public InternalAPICallBuilder setAPIURL(String apiURL) {
			this.apiURL = apiURL;
			return this;
		}

		/**
		 * The parents the call is made under, when no path gives them.
		 */
		public InternalAPICallBuilder setNavInfo(NavigationInfo navInfo) {
			this.navInfo = navInfo;
			return this;
		}

		public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
			this.convenienceOperation = convenienceOperation;
			return this;
		}

		public InternalAPICallBuilder setUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		public InternalAPICallBuilder setTransientObj(Map transientObj) {
			this.transientObj = transientObj;
			return this;
		}

		public InternalAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
			this.skipAuthorization = skipAuthorization;
			return this;
		}

		public InternalAPICallBuilder setSkipBasicValidation(boolean skipBasicValidation) {
			this.skipBasicValidation = skipBasicValidation;
			return this;
		}

		public InternalAPICallBuilder setSkipSecurityValidation(Boolean skipSecurityValidation) {
			this.skipSecurityValidation = Boolean.TRUE.equals(skipSecurityValidation);
			return this;
		}

		public InternalAPICallBuilder setFromClient(boolean fromClient) {
			this.fromClient = fromClient;
			return this;
		}

		public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
			this.trackKeys = Boolean.TRUE.equals(trackKeys);
			return this;
		}

		/** The call imports the entity (as an import of records does). */
		public InternalAPICallBuilder setIsImport(Boolean isImport) {
			this.isImport = Boolean.TRUE.equals(isImport);
			return this;
		}

		/**
		 * Serves the call; a failure is answered in the result's messages.
		 */
		public InternalAPICallResult buildAndInvoke() {
			NavigationInfo navigationInfo = navInfo;
			String convenience = convenienceOperation;
			String convenienceParam = null;
			String firstToken = null;
			APIRequest apiRequest;
			try {
				if (apiURL != null) {
					URIParseResult uri = EntityLocator.getURIParseResult(apiURL);
					navigationInfo = uri.navigationInfo != null ? uri.navigationInfo : navInfo;
					firstToken = uri.firstTokenInPath;
					if (uri.convenienceOperationName != null) {
						convenience = uri.convenienceOperationName;
						convenienceParam = uri.convenienceOperationParam;
					}
				}
				apiRequest = APIRequest.getInstance(buildInputData(navigationInfo, convenience), navigationInfo, skipBasicValidation, operation, isImport, userId);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Internal call of " + entity + " could not be made", e);
				apiRequest = APIRequest.getInstance(new InputData(entity), null, true, operation);
				EntityMessages messages = new EntityMessages();
				messages.addFailure(e);
				apiRequest.er.addMessages(messages);
				return new InternalAPICallResult(apiRequest);
			}
			apiRequest.reqPath = apiURL;
			apiRequest.firstTokenInPath = firstToken;
			apiRequest.convenienceOperationName = convenience;
			apiRequest.convenienceOperationParam = convenienceParam;
			apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
			apiRequest.requestPolicy.fromClient = fromClient;
			apiRequest.requestPolicy.trackInputKeys = trackKeys;
			apiRequest.beginNewTxn = APIContext.getAPIRequest() == null;
			if (transientObj != null) {
				Iterator<?> entries = transientObj.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
					apiRequest.setTransientValue(String.valueOf(entry.getKey()), entry.getValue());
				}
			}
			try {
				apiRequest.getAPIHandler().handleAPICall(apiRequest);
				if (fromClient && apiRequest.result != null && convenience == null) {
					apiRequest.result.removeInternalFields(entity);
				}
			} catch (Exception e) {
				EntityMessages messages = new EntityMessages();
				messages.addFailure(e);
				apiRequest.er.addMessages(messages);
			}
			return new InternalAPICallResult(apiRequest);
		}

		private InputData buildInputData(NavigationInfo navigationInfo, String convenience) {
			JSONObject input = null;
			if (inputData instanceof JSONObject) {
				input = (JSONObject) inputData;
				if (!(input instanceof EntityBeanObject) && convenience == null && operation != EntityOperation.GET && !input.has(entity.getName())
						&& (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE)) {
					input = new JSONObject().put(entity.getName(), input);
				} else if (input instanceof EntityBeanObject && convenience == null) {
					input = new JSONObject().put(entity.getName(), input);
				}
			}
			InputData data;
			if (entityIds != null) {
				data = new InputData(input, navigationInfo, entity, entityIds, trackKeys);
			} else if (convenience != null || operation == EntityOperation.GET) {
				data = InputData.getInputDataForCustomOperation(input == null ? new JSONObject() : input, navigationInfo, entity, entityId);
			} else {
				data = new InputData(input, navigationInfo, entity, entityId, trackKeys);
			}
			return data;
		}
	}

	/**
	 * An add, read, update or delete of an entity.
	 */
	public static class CRUDAPICallBuilder extends InternalAPICallBuilder {
		CRUDAPICallBuilder(Entity entity, EntityOperation operation) {
			super(entity, operation);
		}

		// The setters a chain of an add or update call goes on with, as this builder.

		@Override
		public CRUDAPICallBuilder setAPIURL(String apiURL) {
			super.setAPIURL(apiURL);
			return this;
		}

		@Override
		public CRUDAPICallBuilder setUserId(Long userId) {
			super.setUserId(userId);
			return this;
		}

		@Override
		public CRUDAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
			super.setSkipAuthorization(skipAuthorization);
			return this;
		}

		@Override
		public CRUDAPICallBuilder setSkipBasicValidation(boolean skipBasicValidation) {
			super.setSkipBasicValidation(skipBasicValidation);
			return this;
		}

		@Override
		public CRUDAPICallBuilder setSkipSecurityValidation(Boolean skipSecurityValidation) {
			super.setSkipSecurityValidation(skipSecurityValidation);
			return this;
		}

		@Override
		public CRUDAPICallBuilder setTrackKeys(Boolean trackKeys) {
			super.setTrackKeys(trackKeys);
			return this;
		}
	}

	/**
	 * A read of a list of an entity, by its list_info.
	 */
	public static class GetListAPICallBuilder extends InternalAPICallBuilder {
		GetListAPICallBuilder(Entity entity) {
			super(entity, EntityOperation.GET);
		}

		public JSONObject getListInfo() {
			return ((JSONObject) inputData).getJSONObject("list_info");
		}

		public GetListAPICallBuilder setListInfo(JSONObject listInfo) {
			((JSONObject) inputData).put("list_info", listInfo == null ? new JSONObject() : listInfo);
			return this;
		}

		/**
		 * A transient value the call is made with.
		 */
		public GetListAPICallBuilder setTransientValue(String key, Object value) {
			if (transientObj == null) {
				transientObj = new java.util.HashMap();
			}
			transientObj.put(key, value);
			return this;
		}
	}
}
