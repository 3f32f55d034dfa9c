/*
 * Default filter behaviour for one entity, which subclasses adjust through the protected hooks.
 * The class builds placeholder value lists for fields and checks whether a user may do a filter
 * operation. It also merges legacy dynamic filters into the filter list, and returns null for both
 * dynamic criteria and scoping. Adding a filter, or viewing one without filter details, is allowed
 * only if the user may run the entity's get_list operation. The parent record for that check is
 * read from the current request's Referer query parameters.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultFilterImpl implements CustomFilterModuleInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());
	/**
	 * Entity the filters belong to. getNavigationInfo appends its plural name to the navigation
	 * path, and the get_list check falls back to it when no parent entity is found.
	 */
	protected Entity entity;

	public DefaultFilterImpl(Entity entity) {
		this.entity = entity;
	}

	@Override
	public JSONArray getDynamicValues(Field field){
		// Returns null rather than an empty array when there are no placeholders.
		List<String> placeholders = getPlaceHolders(field);
		if(placeholders != null && !placeholders.isEmpty()) {
			JSONArray returnArray = new JSONArray();
			for(String placeholder : placeholders){
				JSONObject jsonObject = new JSONObject();
				// Each placeholder is wrapped as an expression id, so placeholder "none" gives id
				// "$(none)".
				jsonObject.put("id","$("+placeholder+")");
				jsonObject.put("name",CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeholder));
				returnArray.put(jsonObject);
			}
			return returnArray;
		}
		return null;
	}

	protected List<String> getPlaceHolders(Field field) {
		// A PLACEHOLDERS entry for the referenced entity takes precedence. A dynamic selectable
		// field without such an entry gets only "none", and any other field gets null.
		if(field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName())){
			return CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName());
		} else if(field.isDynamicField() && field.isSelectable()){
			// Default search only for dynamic selectable fields
			return Arrays.asList("none");
		}
		return null;
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails){
		boolean isAuthorized = false;
		// There is no default branch, so an operation not listed here stays unauthorized.
		switch (operation){
			case CREATE_PUBLIC_FILTER : isAuthorized = canCreatePublicFilter(userID);
			break;
			case ADD_FILTER : isAuthorized = isAuthorizedForGetListOperation();
			break;
			case UPDATE_FILTER:
			// filterDetails must be non-null here. A filter whose creator or updater id equals 1
			// can never be updated or deleted. Otherwise the owner may change it, and so may any
			// user allowed to create public filters when the filter is public.
			case DELETE_FILTER: isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID)));
			break;
			case VIEW_FILTER :
				// With details, the owner or anyone may view a public filter. Without details, the
				// call is a list request, checked against get_list permission.
				if(filterDetails != null) {
					isAuthorized = isOwnFilter(userID, filterDetails) || filterDetails.optBoolean("is_public");
				} else {
					isAuthorized = isAuthorizedForGetListOperation();
				}

		}
		return isAuthorized;
	}

	private boolean isDefaultFilter(JSONObject filterDetails) {
		Long defaultVal = 1l;
		// optLong returns 0 for a missing id, so an object without "id" compares as 0, not null.
		Long createdBy = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
		Long updatedBy = filterDetails.optJSONObject("updated_by") != null ? filterDetails.optJSONObject("updated_by").optLong("id") : null;
		boolean isDef = defaultVal.equals(createdBy) || defaultVal.equals(updatedBy);
		return isDef;
	}

	/**
	 * Default lets every user create public filters. Subclasses override this to restrict them.
	 */
	protected boolean canCreatePublicFilter(Long userId){
		return true;
	};

	private boolean isAuthorizedForGetListOperation() {
		boolean isAuthorized = false;
		try {
			NavigationInfo navigationInfo = getNavigationInfo();

			/**
			 * If the Navigation information is available then we should check for explicit get operations in the
			 * current navigation information
			 */

			Entity entity = this.entity;
			// When the Referer resolves to a parent record whose reference field points to an
			// entity, that entity's get_list roles are checked instead of this.entity's.
			if (navigationInfo != null && navigationInfo.getRefField() != null && navigationInfo.getRefField().getRefEntity() != null) {
				entity = navigationInfo.getRefField().getRefEntity();
			}

			DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
			InputData inputData = new InputData(entity, new JSONObject());
			APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, false, EntityOperation.GET);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, null, true);
			apiRequest.authInfo = info;
			apiRequest.requestPolicy.fromClient = true;
			JSONArray roles = null;
			// A missing get_list operation throws error 4002. That is caught below and yields
			// false.
			Operation listOper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if (listOper != null) {
				roles = new JSONArray(listOper.getRoles());
			} else {
				throw new SDPAPIException(4002);
			}
			// An empty role list is passed to isAuthorized as null.
			if (roles.length() == 0) {
				roles = null;
			}
			isAuthorized = handler.isAuthorized(info, roles, null, apiRequest);
		}catch (Exception e){
			LOGGER.log(Level.INFO,"Unauthorized to do the filter operation",e.getMessage());
		}

		return isAuthorized;
	}

	protected boolean isOwnFilter(Long userId, JSONObject filterDetails){
		Long createdBy = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
		Long updatedBy = filterDetails.optJSONObject("updated_by") != null ? filterDetails.optJSONObject("updated_by").optLong("id") : null;
		// userId must be non-null. The user counts as owner whether they created or last updated
		// the filter.
		boolean isOwn = userId.equals(updatedBy) || userId.equals(createdBy);
		return isOwn;
	}

	/**
	 * Superseded by finaliseFiltersListForUser
	 */
	@Deprecated
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		return new LinkedHashMap<>();
	}

	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		// Legacy entries come first. A key also present in filters keeps its earlier position but
		// takes the value from filters. With the default empty map, the result holds filters'
		// entries in the same order.
		LinkedHashMap<String, String> dynamicFilters = getDynamicFilters(userID);
		if(dynamicFilters != null) {
			dynamicFilters.putAll(filters);
		}else{
			dynamicFilters = filters;
		}
		return dynamicFilters;
	}

	@Override
	public Object getDynamicFilterCriteria(JSONObject filterJson, Long userId) {
		return null;
	}

	private NavigationInfo getNavigationInfo() {
		NavigationInfo navigationInfo = null;
		try {
			String path = "";
			// Example: Referer "/ui/changes?entity_id=5" matches none of the id keys. It falls to
			// the "/ui/" branch, giving path "/changes/5" and then "/changes/5/" plus the plural
			// name.
			APIRequest apiReqFromCntxt = APIContext.getAPIRequest();
			if (apiReqFromCntxt != null && apiReqFromCntxt.getTransientValue("Referer") != null) {
				String referer = apiReqFromCntxt.getTransientValue("Referer").toString();
				if (referer.contains("?")) {
					String refererParams = referer.substring(referer.indexOf("?") + 1); //Chop off till ? to get the param list

					if (refererParams.length() > 0) {
						String[] params = refererParams.split("&");
						Map<String, String> map = new HashMap<>();

						for (int i = 0; i < params.length; i++) {
							// A parameter without "=" maps to an empty string, and a repeated key
							// keeps its last value.
							String[] pair = params[i].split("=");
							String key = pair[0];
							String value = pair.length > 1 ? pair[1] : "";
							map.put(key, value);
						}

						// Keys are case-sensitive and checked in this order: projectid (optionally
						// with milestoneid), CHANGEID, PROBLEMID, woID, then the "/ui/" path form.
						if (map.containsKey("projectid")) {
							path = "/projects/" + map.get("projectid");
							if (map.containsKey("milestoneid")) {
								path = path + "/milestones/" + map.get("milestoneid");
							}
						} else if (map.containsKey("CHANGEID")) {
							path = "/changes/" + map.get("CHANGEID");
						} else if (map.containsKey("PROBLEMID")) {
							path = "/problems/" + map.get("PROBLEMID");
						} else if (map.containsKey("woID")) {
							path = "/requests/" + map.get("woID");
						} else if (referer.contains("/ui/")) {
							String parentEntity = referer.substring(referer.indexOf("/ui/") + 4, referer.indexOf("?"));
							path = "/" + parentEntity + "/" + map.get("entity_id");
						}
					}
				}
			}
			// An empty path leaves navigation info null, so callers fall back to this.entity.
			if (!"".equals(path)) {
				navigationInfo = SDPAPIUtil.getNavigationInfo(path + "/" + entity.getPluralName());
			}
		}catch (Exception e){
			// Parsing or lookup errors are logged, and the method returns null.
			LOGGER.log(Level.INFO,"unable to construct navigation info from referrer",e.getMessage());
		}
		return navigationInfo;
	}

	/**
	 * Default applies no scoping; subclasses return a Criteria to limit the filters a user sees.
	 */
	@Override
	public Criteria getScopingCriteria(Long userId) {
		return null;
	}
}
