package com.calvodex.servicedesk.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The non-login feature of a custom module: what users who are not logged in may reach.
 */
public class NonLoginAPIUtil {

	private static final String NONLOGIN = "nonlogin";

	private NonLoginAPIUtil() {
	}

	/**
	 * Records the module's primary field in the non-login configuration being saved, as the field
	 * by which non-login users name the module's records.
	 */
	public static void updatePrimaryFieldAsNonLoginField(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		EntityBeanObject moduleBean = apiRequest.navigationInfo.getParentBean();
		SDModule module = moduleBean == null ? null : SDModuleUtil.getModuleDetails(moduleBean.getId());
		if (module == null || module.getPrimaryField() == null) {
			return;
		}
		JSONObject configuration = currentBean.optJSONObject("configuration");
		if (configuration == null) {
			configuration = new JSONObject();
			currentBean.put("configuration", configuration);
		}
		configuration.put("primary_field", module.getPrimaryField());
	}

	/**
	 * Whether the module of that id has its non-login feature on.
	 */
	public static boolean isAllowedForNonLogin(Long moduleId) throws Exception {
		SDModule module = moduleId == null ? null : SDModuleUtil.getModuleDetails(moduleId);
		return module != null && module.isFeatureEnabled(NONLOGIN);
	}

	/**
	 * Whether a user who is not logged in may read the records of the custom module (its list, a
	 * record, or a record's attachments): the module's non-login feature must be on, and each of its
	 * non_login_filters holds, with its own value or, for a filter without one, the request's
	 * parameter of the field's name (refused when it is not given). The filters are kept for the
	 * list (cm_non_login_values); a record must be one of the records they select.
	 */
	public static boolean CMAuthorizedForNonLogin(URIParseResult uriParseResult, Long id, Entity entity, Boolean isFromAttachment, InputData inputData) throws Exception {
		SDModule module = SDModuleUtil.getModuleDetails(entity.getName());
		if (module == null || !module.isFeatureEnabled(NONLOGIN)) {
			return false;
		}
		JSONObject configurations = SDConfigurationUtil.getFeatureConfigurations(entity.getName(), NONLOGIN);
		JSONArray filters = configurations == null ? null : configurations.optJSONArray("non_login_filters");
		JSONArray criteria = new JSONArray();
		for (int i = 0; filters != null && i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Object value = filter.opt("value");
			if (value == null) {
				String[] given = inputData.getParams() == null ? null : (String[]) inputData.getParams().get(filter.getString("field"));
				if (given == null || given.length == 0 || given[0].isEmpty()) {
					return false;
				}
				value = given[0];
			}
			criteria.put(new JSONObject().put("field", filter.getString("field")).put("condition", filter.optString("condition", "is")).put("value", value).put("logical_operator", "AND"));
		}
		MDHThreadLocal.setAdditionalInfo("cm_non_login_values", criteria);
		if (id == null) {
			return true;
		}
		JSONArray ofRecord = new JSONArray(criteria.toString()).put(new JSONObject().put("field", "id").put("condition", "is").put("value", id).put("logical_operator", "AND"));
		JSONArray found = SDPAPIUtil.getJSONArrayForEntity(entity.getName(), new JSONObject().put("row_count", 1).put("search_criteria", ofRecord), null, Boolean.TRUE, Boolean.FALSE);
		return found != null && found.length() > 0;
	}

	/**
	 * The list of a custom module read without a login takes only the records that the module's
	 * non-login filters select, in place of the caller's own search.
	 */
	public static void modifyCMListInfo(ListInfo listInfo, Entity entity) throws Exception {
		JSONArray criteria = (JSONArray) MDHThreadLocal.getAdditionalInfo("cm_non_login_values");
		listInfo.getListInfo().remove("search_criteria");
		if (criteria != null && criteria.length() > 0) {
			listInfo.getListInfo().put("search_criteria", criteria);
		}
	}

	/**
	 * The answer to a user who is not logged in holds no users (the fields that refer to one).
	 */
	public static void modifyResponseForNonLoginUsers(APIRequest apiRequest, Entity entity, Long id) throws Exception {
		Object data = apiRequest.result == null ? null : apiRequest.result.er.getData();
		JSONObject[] records = data instanceof JSONObject ? new JSONObject[]{(JSONObject) data} : data instanceof JSONObject[] ? (JSONObject[]) data : new JSONObject[0];
		for (Field field : entity.getFields()) {
			if (field.getRefEntity() != null && ("user".equals(field.getRefEntityName()) || field.getRefEntity().isDescendantOf(Entity.getByName("user")))) {
				for (JSONObject record : records) {
					if (record != null) {
						record.remove(field.getName());
					}
				}
			}
		}
	}

	/**
	 * A custom module's record or list read without a login: as modifyResponseForNonLoginUsers.
	 */
	public static void modifyCMInstanceResponse(URIParseResult uriParseResult, APIRequest apiRequest, Entity entity, Long id) throws Exception {
		modifyResponseForNonLoginUsers(apiRequest, entity, id);
	}
}
