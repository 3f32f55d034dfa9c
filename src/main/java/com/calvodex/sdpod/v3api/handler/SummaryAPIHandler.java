package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The handler of a summary entity (counts and states of its parent: /requests/5/summary, or of
 * several parents by ids; without a parent the overall summary). Each module's handler computes
 * its fields in getSummaryData for one id or for many, or in getOverallSummary.
 */
public class SummaryAPIHandler extends DefaultEntityHandler {

	public SummaryAPIHandler(Entity entity) {
		super(entity);
	}

	/**
	 * A read of the summary (GET of the summary under its parent, or with ids), once the user may.
	 */
	@Override
	protected APIResult getListResult(APIRequest apiRequest) throws Exception {
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.GET);
		apiRequest.authInfo = info;
		if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(info, null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		return getSummary(apiRequest);
	}

	/**
	 * The summary: of each id given (bulk), of the parent in the path, or the overall one.
	 */
	public APIResult getSummary(APIRequest request) throws Exception {
		ListInfo listInfo = request.inputData == null ? null : request.inputData.getListInfo();
		List<Field> requiredFields = getFieldsToReturn(listInfo);
		NavigationInfo parentInfo = request.navigationInfo;
		EntityOrRelationshipResponse response;
		if (request.isBulkOperation()) {
			ArrayList<Long> ids = new ArrayList<>(Arrays.asList(request.inputData.getEntityIDs()));
			response = new EntityOrRelationshipResponse(request.getEntityOrRelationshipName(), true);
			response.setData(getSummaryData(ids, parentInfo, listInfo, requiredFields));
		} else {
			response = new EntityOrRelationshipResponse(request.getEntityOrRelationshipName());
			if (parentInfo != null && parentInfo.getParentId() != null) {
				response.setData(getSummaryData(parentInfo.getParentId(), parentInfo, listInfo, requiredFields));
			} else {
				response.setData(getOverallSummary(parentInfo, listInfo, requiredFields));
			}
		}
		response.addMessages(new EntityMessages());
		request.er = response;
		return new APIResult(response);
	}

	/**
	 * The summary of one parent; by default that of getSummaryData for a list of it.
	 */
	public JSONObject getSummaryData(Long id, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		if (overrides("getSummaryData", ArrayList.class)) {
			JSONObject[] data = getSummaryData(new ArrayList<>(Arrays.asList(id)), parentInfo, listInfo, requiredFields);
			return data.length == 0 || data[0] == null ? new JSONObject().put("id", String.valueOf(id)) : data[0];
		}
		return new JSONObject().put("id", String.valueOf(id));
	}

	/**
	 * The summaries of several parents, in the order of the ids; by default getSummaryData of each.
	 */
	public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		JSONObject[] data = new JSONObject[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			JSONObject summary = overrides("getSummaryData", Long.class) ? getSummaryData(ids.get(i), parentInfo, listInfo, requiredFields) : null;
			if (summary == null) {
				summary = new JSONObject();
			}
			if (!summary.has("id")) {
				summary.put("id", String.valueOf(ids.get(i)));
			}
			data[i] = summary;
		}
		return data;
	}

	/**
	 * The summary without a parent; by default empty.
	 */
	public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		return new JSONObject();
	}

	/**
	 * The summary fields asked for (fields_required of list_info), else all of the entity's.
	 */
	protected List<Field> getFieldsToReturn(ListInfo listInfo) {
		List<Field> fields = new ArrayList<>();
		List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		if (required != null) {
			for (String name : required) {
				Field field = EntityFields.getFieldByName(entity, name);
				if (field != null) {
					fields.add(field);
				}
			}
		} else {
			for (Field field : EntityFields.getFields(entity)) {
				if (!field.isIdentifier()) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private boolean overrides(String method, Class<?> firstParameter) {
		try {
			return getClass().getMethod(method, firstParameter, NavigationInfo.class, ListInfo.class, List.class).getDeclaringClass() != SummaryAPIHandler.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
