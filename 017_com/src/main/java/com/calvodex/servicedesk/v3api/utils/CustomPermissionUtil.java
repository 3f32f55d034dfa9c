/*
 * Decides whether a user may add, update, delete or get records of a custom module entity, based
 * on the module's custom permission criteria and on who created the record. isUserAllowed first
 * looks the decision up in a per-user LRU cache. On a miss it works the decision out and stores
 * it. It then applies a record-level check on the record's creator, which is never cached.
 * isUserInCriteria answers each criteria test by running a user list query narrowed to the one
 * user id.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPermissionUtil {
	private static final Logger LOGGER = Logger.getLogger(CustomPermissionUtil.class.getName());
	private static final String CM_USER_PERMISSIONS = "CM_USER_PERMISSIONS";
	
	public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) {
		boolean isAuthorized = false;
		// The cm_base entity is allowed for everyone, without using the cache or any criteria.
		if(entityName.equals("cm_base")) {
			return true;
		}
		try {
			List<String> tableNames = new ArrayList<String>(Entity.getByName("user").getAllTables());
			tableNames.add("EntityDefinition");
			tableNames.add("CustomPermission");
			// The cache entry for a user is a map keyed by entity name, underscore and operation,
			// holding the decision reached earlier. The listed tables are handed to the cache with
			// the entry.
			Map<String, Boolean> permissionMap = (Map<String, Boolean>) CacheUtil.getFromLRUCache(CM_USER_PERMISSIONS, userId);
			String permissionToCheck = entityName + "_" + operation;
			SDModuleDetail moduleDetails = CustomModuleUtil.getModuleDetails(entityName);
			CustomPermission customPermission = null;
			if(moduleDetails != null) {
				customPermission = moduleDetails.getModulePermission();
			}
			if(permissionMap != null && permissionMap.containsKey(permissionToCheck)) {
				isAuthorized = permissionMap.get(permissionToCheck);
			}
			else {
				if(permissionMap == null) {
					permissionMap = new HashMap<String, Boolean>();
				}
				// The user who created the module, or any user of a module with no custom
				// permission, is granted the operation here.
				if(!moduleDetails.getCreatedBy().equals(userId) && customPermission != null) {
					// When "all" criteria are set they decide every operation, and the
					// per-operation criteria are not consulted.
					if(customPermission != null && customPermission.getAllCriteria() != null) {
						isAuthorized = isUserInCriteria(customPermission.getAllCriteria(), userId);
					}
					else if(customPermission != null) {
						if(operation.equals(EntityOperation.ADD)) {
							// ADD is granted to anyone matching the add, edit or delete criteria,
							// and GET to anyone matching any of the four. Operations other than
							// these four stay false.
							isAuthorized = isUserInCriteria(customPermission.getAddCriteria(), userId) || isUserInCriteria(customPermission.getEditCriteria(), userId) || isUserInCriteria(customPermission.getDeleteCriteria(), userId); 
						} else if(operation.equals(EntityOperation.UPDATE)) {
							isAuthorized = isUserInCriteria(customPermission.getEditCriteria(), userId);
						} else if(operation.equals(EntityOperation.DELETE)) {
							isAuthorized = isUserInCriteria(customPermission.getDeleteCriteria(), userId);
						} else if(operation.equals(EntityOperation.GET)) {
							isAuthorized = isUserInCriteria(customPermission.getViewCriteria(), userId) || isUserInCriteria(customPermission.getAddCriteria(), userId) || isUserInCriteria(customPermission.getEditCriteria(), userId) || isUserInCriteria(customPermission.getDeleteCriteria(), userId);
						}
					}
				}
				else {
					isAuthorized = true;
				}
				// The decision is cached before the creator check below, so the stored value never
				// depends on createdBy and can be reused for any record.
				permissionMap.put(permissionToCheck, isAuthorized);
				CacheUtil.addToLRUCache(CM_USER_PERMISSIONS, userId, permissionMap, tableNames);
			}
			// With allowed users not "All", createdBy 5, userId 7 and GET, isAssociated is false,
			// so access is denied even when the criteria matched.
			Boolean isAssociated = customPermission == null || customPermission.getAllowedUsers().equals("All") || operation.equals(EntityOperation.ADD) || createdBy == null || userId.equals(createdBy); //No I18N
			isAuthorized = isAuthorized && isAssociated;
		}
		catch (Exception e) {
			// Failures are logged, not rethrown, and the method returns the value of isAuthorized
			// reached so far.
			LOGGER.severe("Error occurred while checking authorization for custom module");	//No I18N
		}
		return isAuthorized;
		
	}
	/**
	 * Returns true only when a list query on the user entity finds this user under the given
	 * criteria. Under an SCP license the query runs on the technician entity instead, and under an
	 * MSP license it is also limited to the MSP organization's account.
	 */
	private static boolean isUserInCriteria(JSONArray criteriaArray, Long userId) throws Exception {
		// Appends to a copy of the array it is given, so the criteria are narrowed to this one user id.
		criteriaArray = new JSONArray(criteriaArray.toString());
		criteriaArray.put(new JSONObject().put("field", "id").put("value", userId).put("condition",Operation.Conditions.IS).put("logical_operator", " AND ")); //No I18N
		if(ServiceDeskUtil.isMSPLicense()) {
			criteriaArray.put(new JSONObject().put("field", "account.id").put("value", MSPFactory.getAccountUtil().getMSPOrganization()).put("condition", Operation.Conditions.IS).put("logical_operator", " AND ")); //No I18N
		}
		JSONObject listInfo = new JSONObject().put("list_info",new JSONObject().put("search_criteria", criteriaArray)); //No I18N
		String entityName = "user"; //No I18N
		if (ServiceDeskUtil.isSCPLicense()) {
			entityName = "technician"; //No I18N
		}
		Entity entity = Entity.getByName(entityName);
		APIRequest invokeListAPICall = SDPAPIUtil.invokeListAPICall(entityName, listInfo,  null, null, null, userId, true, false, null, null, null, true);
		JSONObject userResult = invokeListAPICall.er.getResultJSON(EntityOperation.GET);
		// The rows sit under the entity's plural name, and only the first row's id is compared
		// with userId.
		JSONArray usersList = userResult.getJSONArray(entity.getPluralName());
		if(usersList.length() > 0 && userId.equals(usersList.getJSONObject(0).getLong("id"))) {
			return true;
		}
		return false;
	}
}
