package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A v3 API call made from within the server (a workflow action, a listener, a restore): a
 * builder names the entity, the operation and its input, and how the call is made (as which
 * user, with or without authorization and validation, at which path); buildAndInvoke runs it
 * through the entity's handler, as the servlet would, and hands back the request and its result.
 */
public class InternalAPICallDetail {

	/**
	 * What an internal call answered.
	 */
	public static class InternalAPICallResult {

		private final APIRequest apiRequest;
		private final EntityOperation operation;

		public InternalAPICallResult(APIRequest apiRequest, EntityOperation operation) {
			this.apiRequest = apiRequest;
			this.operation = operation;
		}

		public APIRequest getApiRequest() {
			return apiRequest;
		}

		public APIResult getApiResult() {
			return apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
		}

		/**
		 * Whether no message of the call failed.
		 */
		public boolean isAPICallSuccessfull() {
			return apiRequest.er != null && apiRequest.er.getFinalStatus() != MessageType.FAILED;
		}

		/**
		 * The answer as the servlet would send it.
		 */
		public JSONObject getResultJSON() {
			return getApiResult().getResultJSON(operation);
		}

		/**
		 * The data answered: the entity (a bean) for one entity, an array for a list or a bulk
		 * call.
		 */
		public Object getOutputData() {
			APIResult result = getApiResult();
			return result.er == null ? null : result.er.getData();
		}
	}

	/**
	 * The settings common to every internal call.
	 */
	public abstract static class InternalAPICallBuilder {

		protected Entity entity;
		protected EntityOperation operation;
		protected Long userId;
		protected boolean skipAuthorization = true;
		protected boolean skipBasicValidation;
		protected boolean skipSecurityValidation = true;
		protected boolean fromClient;
		protected Boolean trackKeys = Boolean.FALSE;
		protected String apiURL;
		protected String convenienceOperation;
		protected NavigationInfo navInfo;
		protected HashMap transientObj;

		protected InternalAPICallBuilder(Entity entity, EntityOperation operation) {
			this.entity = entity;
			this.operation = operation;
		}

		public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject input) {
			return new CRUDAPICallBuilder(entity, EntityOperation.ADD, null, input);
		}

		public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityId, JSONObject input) {
			return new CRUDAPICallBuilder(entity, EntityOperation.UPDATE, entityId, input);
		}

		public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityId) {
			return new CRUDAPICallBuilder(entity, EntityOperation.DELETE, entityId, null);
		}

		public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
			return new CRUDAPICallBuilder(entity, EntityOperation.GET, entityId, null);
		}

		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
			return new GetListAPICallBuilder(entity).setListInfo(listInfo);
		}

		/**
		 * A list of the entities that match the criteria (the API's search_criteria).
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, Object searchCriteria) {
			return getBuilderForGetListAPI(entity, searchCriteria, null, null);
		}

		public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, Object searchCriteria, JSONArray fieldsRequired, JSONObject listInfo) {
			JSONObject info = listInfo != null ? listInfo : new JSONObject();
			if (searchCriteria != null) {
				info.put("search_criteria", searchCriteria);
			}
			if (fieldsRequired != null) {
				info.put("fields_required", fieldsRequired);
			}
			return new GetListAPICallBuilder(entity).setListInfo(info);
		}

		/**
		 * A list at a path such as "/requests/5/tasks": the entity is the path's.
		 */
		public static GetListAPICallBuilder getBuilderForGetListAPI(String path) throws Exception {
			URIParseResult parsed = EntityLocator.getURIParseResult(path);
			GetListAPICallBuilder builder = new GetListAPICallBuilder(parsed.entity);
			builder.setAPIURL(path);
			return builder;
		}

		/**
		 * One operation (update, delete) over several entities; input is what an update sets on
		 * each.
		 */
		public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] entityIds, JSONObject input) {
			return new BulkAPICallBuilder(entity, operation, entityIds, input);
		}

		public InternalAPICallBuilder setEntity(Entity entity) {
			this.entity = entity;
			return this;
		}

		public InternalAPICallBuilder setUserId(Long userId) {
			this.userId = userId;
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

		public InternalAPICallBuilder setSkipSecurityValidation(boolean skipSecurityValidation) {
			this.skipSecurityValidation = skipSecurityValidation;
			return this;
		}

		public InternalAPICallBuilder setFromClient(boolean fromClient) {
			this.fromClient = fromClient;
			return this;
		}

		public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
			this.trackKeys = trackKeys;
			return this;
		}

		/**
		 * The path the call is made at (it gives the parent of a sub-entity and a convenience
		 * operation such as "/requests/5/_close").
		 */
		public InternalAPICallBuilder setAPIURL(String apiURL) {
			this.apiURL = apiURL;
			return this;
		}

		public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
			this.convenienceOperation = convenienceOperation;
			return this;
		}

		public InternalAPICallBuilder setNavInfo(NavigationInfo navInfo) {
			this.navInfo = navInfo;
			return this;
		}

		public InternalAPICallBuilder setTransientObj(HashMap transientObj) {
			this.transientObj = transientObj;
			return this;
		}

		protected String getPath() {
			if (apiURL == null) {
				return null;
			}
			return apiURL.startsWith("/") ? apiURL : "/" + apiURL;
		}

		public abstract InternalAPICallResult buildAndInvoke() throws Exception;
	}

	/**
	 * Add, update, delete or read one entity.
	 */
	public static class CRUDAPICallBuilder extends InternalAPICallBuilder {

		private final Long entityId;
		private final JSONObject input;

		protected CRUDAPICallBuilder(Entity entity, EntityOperation operation, Long entityId, JSONObject input) {
			super(entity, operation);
			this.entityId = entityId;
			this.input = input;
		}

		@Override
		public InternalAPICallResult buildAndInvoke() throws Exception {
			String name = entity.getName();
			String path = getPath();
			APIRequest request;
			if (convenienceOperation != null) {
				// a path names the operation itself ("/requests/5/_close"); one without it is not used
				String operationPath = path != null && path.contains("/_") ? path : null;
				request = SDPAPIUtil.invokeConvenienceOperation(name, entityId, operationPath, operation, input == null ? new JSONObject() : input, userId, convenienceOperation, null, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, !skipBasicValidation);
			} else if (operation == EntityOperation.ADD) {
				request = SDPAPIUtil.invokeAddAPI(name, path, input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, false, !skipBasicValidation);
			} else if (operation == EntityOperation.UPDATE) {
				request = SDPAPIUtil.invokeUpdateAPI(name, entityId, path, input == null ? new JSONObject() : input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, false, !skipBasicValidation);
			} else if (operation == EntityOperation.DELETE) {
				request = SDPAPIUtil.invokeDeleteAPI(name, entityId, path, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj);
			} else {
				request = SDPAPIUtil.invokeGetAPI(name, entityId, path, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj);
			}
			return new InternalAPICallResult(request, operation);
		}
	}

	/**
	 * A list of entities.
	 */
	public static class GetListAPICallBuilder extends InternalAPICallBuilder {

		private JSONObject listInfo = new JSONObject();

		protected GetListAPICallBuilder(Entity entity) {
			super(entity, EntityOperation.GET);
		}

		public GetListAPICallBuilder setListInfo(JSONObject listInfo) {
			this.listInfo = listInfo != null ? listInfo : new JSONObject();
			return this;
		}

		@Override
		public InternalAPICallResult buildAndInvoke() throws Exception {
			APIRequest request = SDPAPIUtil.invokeListAPICall(entity.getName(), listInfo, getPath(), userId, skipAuthorization, fromClient);
			return new InternalAPICallResult(request, EntityOperation.GET);
		}
	}

	/**
	 * One update or delete over several entities.
	 */
	public static class BulkAPICallBuilder extends InternalAPICallBuilder {

		private final Long[] entityIds;
		private final JSONObject input;

		protected BulkAPICallBuilder(Entity entity, EntityOperation operation, Long[] entityIds, JSONObject input) {
			super(entity, operation);
			this.entityIds = entityIds;
			this.input = input;
		}

		@Override
		public InternalAPICallResult buildAndInvoke() throws Exception {
			APIRequest request;
			if (operation == EntityOperation.DELETE) {
				request = SDPAPIUtil.invokeBulkDelete(entity.getName(), entityIds, getPath(), userId, skipBasicValidation, skipAuthorization, fromClient, transientObj, !skipBasicValidation);
			} else {
				request = SDPAPIUtil.invokeBulkUpdateAPI(entity.getName(), entityIds, getPath(), input, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, false, !skipBasicValidation);
			}
			return new InternalAPICallResult(request, operation);
		}
	}
}
