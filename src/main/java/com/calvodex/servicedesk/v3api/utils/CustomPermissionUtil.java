/*
 * Decides whether a user may perform an operation on a custom module and turns a module's stored
 * permission into search criteria. isUserAllowed resolves the module, reuses a per-user map of
 * earlier decisions from an LRU cache, and otherwise evaluates the module's criteria by running a
 * user list query restricted to that user; the decision is written back into the same map.
 * getCustomPermission loads and caches the permission row per module, and the rule and view
 * builders nest each criteria array by making its first entry the parent of the rest.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPermissionUtil {

	private static final Logger LOGGER = Logger.getLogger(CustomPermissionUtil.class.getName());
	/**
	 * LRU cache name for per-user maps from entity_operation keys to decisions.
	 */
	private static final String CM_USER_PERMISSIONS = "CM_USER_PERMISSIONS";  // NO I18N
	/**
	 * LRU cache name for parsed permissions keyed by module id.
	 */
	private static final String CM_CUSTOM_PERMISSIONS = "CM_CUSTOM_PERMISSIONS";  // NO I18N
	
	/**
	 * Returns false whenever a step throws, since the flag starts false and the catch returns it.
	 * The cached decision covers only the criteria check; the ownership check below runs on every
	 * call.
	 */
	public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) {
		boolean isAuthorized = false;
		try {
			// User and technician tables are merged without duplicates and, with the module
			// definition and permission tables, passed along with the cached map so its entry is
			// linked to them.
			List<String> tableNames = new ArrayList(Entity.getByName("user").getAllTables());  // NO I18N
			List<String> techTables = new ArrayList(Entity.getByName("technician").getAllTables());  // NO I18N
			techTables.forEach(table -> {
				if (!tableNames.contains(table)) {
					tableNames.add(table); 
				}
			});
			tableNames.add("EntityDefinition"); // NO I18N
			tableNames.add("CustomPermission"); // NO I18N
			Map<String, Boolean> permissionMap = (Map<String, Boolean>) CacheUtil.getFromLRUCache(CM_USER_PERMISSIONS, userId);
			// Key is the entity name, an underscore and the operation's string form, e.g. asset
			// with UPDATE gives asset_UPDATE.
			String permissionToCheck = entityName + "_" + operation;
			SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityName);
			CustomPermission customPermission = null;
			if (moduleDetails != null) {
				customPermission = moduleDetails.getModulePermission();
			}
			if(permissionMap != null && permissionMap.containsKey(permissionToCheck)) {
				isAuthorized = permissionMap.get(permissionToCheck);
			} else {
				if(permissionMap == null) {
					permissionMap = new HashMap<>();
				}
				// The module's creator and the system user pass without evaluating any criteria.
				if(customPermission != null && (moduleDetails.getCreatedBy().equals(userId) || userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))) {
					isAuthorized = true;
				} else if (customPermission != null && customPermission.getAllCriteria() != null) {
					isAuthorized = isUserInCriteria(customPermission.getAllCriteria(), userId);
				} else if (customPermission != null) {
					// Grants are cumulative: add passes for anyone matching add, edit or delete
					// criteria, get for anyone matching any of the four, update and delete only by
					// their own criteria; any other operation stays false.
					if(operation.equals(EntityOperation.ADD)) {
						isAuthorized = isUserInCriteria(customPermission.getAddCriteria(), userId) || isUserInCriteria(customPermission.getEditCriteria(), userId) || isUserInCriteria(customPermission.getDeleteCriteria(), userId);
					} else if (operation.equals(EntityOperation.UPDATE)) {
						isAuthorized = isUserInCriteria(customPermission.getEditCriteria(), userId);
					} else if (operation.equals(EntityOperation.DELETE)) {
						isAuthorized = isUserInCriteria(customPermission.getDeleteCriteria(), userId);
					} else if (operation.equals(EntityOperation.GET)) {
						isAuthorized = isUserInCriteria(customPermission.getViewCriteria(), userId) || isUserInCriteria(customPermission.getAddCriteria(), userId) || isUserInCriteria(customPermission.getEditCriteria(), userId) || isUserInCriteria(customPermission.getDeleteCriteria(), userId);
					}
				}
				// The decision is stored even when false, and the whole map is re-cached so this
				// user's earlier entries are kept.
				permissionMap.put(permissionToCheck, isAuthorized);
				CacheUtil.addToLRUCache(CM_USER_PERMISSIONS, userId, permissionMap, tableNames);
			}

			if (customPermission != null) {
				// Passes when allowed users is All, for ADD, or when no creator is given;
				// otherwise the user must be the creator. E.g. Associated, UPDATE, createdBy 7,
				// userId 9 fails even if the criteria matched.
				Boolean isAssociated = customPermission.getAllowedUsers().equals("All") ? true : operation.equals(EntityOperation.ADD) ? true : createdBy == null ? true : userId.equals(createdBy);
				isAuthorized = isAuthorized && isAssociated; 
				return isAuthorized;
			} else if (moduleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY)) {
				return true;
			} else {
				return isAuthorized;
			}
			
			
		} catch (Exception e) {
			LOGGER.severe("Error occurred while checking authorization for custom module");
			return isAuthorized;
		}
	}
	
	/**
	 * Adds an id-equals-user condition, plus an account condition under an MSP license, to the
	 * criteria, lists matching people asking only for id, and matches when the first returned id
	 * is the user. In the ESM directory it returns organisation-admin membership instead of
	 * querying.
	 */
	private static boolean isUserInCriteria(JSONArray criteriaArray, Long userId) throws Exception {
        JSONArray critArray = new JSONArray(criteriaArray);
        critArray.put(new JSONObject().put("field", "id").put("value", userId).put("condition", Operation.Conditions.IS).put("logical_operator", " AND "));  // NO I18N
        if (ServiceDeskUtil.isMSPLicense()) {
            critArray.put(new JSONObject().put("field", "account.id").put("value", MSPFactory.getAccountUtil().getMSPOrganization()).put("condition", Operation.Conditions.IS).put("logical_operator", " AND ")); // No I18N
        }
        JSONObject listInfo = new JSONObject().put("search_criteria", critArray);  // NO I18N
        String entityName = "user";
        // SCP licenses query technicians instead of users.
        if (ServiceDeskUtil.isSCPLicense()) {
        	entityName = "technician";
        }
        if(MDHThreadLocal.isESMDirectory()) {
        	return MDHSettings.getInstance().getAllOrganizationAdmins().contains(userId);
        }
        listInfo.put("fields_required", new JSONArray().put("id"));
        Entity entity = Entity.getByName(entityName);
        APIRequest invokeListAPICall = SDPAPIUtil.invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), null, null, null, userId, true, false, null, null, null, true);
        JSONObject userResult = invokeListAPICall.er.getResultJSON(EntityOperation.GET);
        // The result array is found under the entity's plural name.
        JSONArray usersList = userResult.getJSONArray(entity.getPluralName());
        if(usersList.length() > 0 && userId.equals(usersList.getJSONObject(0).getLong("id"))) { //No I18N
        	return true;
        }
        return false;
    }
	
	/**
	 * Converts each nullable permission column from JSON text to an array, or JSON null, before
	 * parsing. When no row exists the null result is still cached under the module id, tied to the
	 * CustomPermission table; errors are logged and return null.
	 */
	public static CustomPermission getCustomPermission(Long entityId) {
		CustomPermission customPermission = null;
		try {
			customPermission = (CustomPermission) CacheUtil.getFromLRUCache(CM_CUSTOM_PERMISSIONS, entityId);
			if(customPermission == null) {
				Criteria criteria = new Criteria(Column.getColumn("CustomPermission", "CUSTOM_MODULE_ID"), entityId, QueryConstants.EQUAL);  // NO I18N
				DataObject dObj = DataAccessUtil.getInstance().get("CustomPermission", criteria); // NO I18N
				if(!dObj.isEmpty()) {
					Row row = dObj.getRow("CustomPermission"); // NO I18N
					JSONObject permissionJSON = new JSONObject();
					permissionJSON.put("id", row.getLong("ID")); // NO I18N
					permissionJSON.put("allowed_users", row.getString("ASSOCIATION")); // NO I18N
					permissionJSON.put("all", (row.get("ALL_PERMISSION") == null) ? JSONObject.NULL : new JSONArray(row.getString("ALL_PERMISSION"))); // NO I18N
					permissionJSON.put("add", (row.get("ADD_PERMISSION") == null) ? JSONObject.NULL : new JSONArray(row.getString("ADD_PERMISSION"))); // NO I18N
					permissionJSON.put("edit", (row.get("EDIT_PERMISSION") == null) ? JSONObject.NULL : new JSONArray(row.getString("EDIT_PERMISSION"))); // NO I18N
					permissionJSON.put("delete", (row.get("DELETE_PERMISSION") == null) ? JSONObject.NULL : new JSONArray(row.getString("DELETE_PERMISSION"))); // NO I18N
					permissionJSON.put("view", (row.get("VIEW_PERMISSION") == null) ? JSONObject.NULL : new JSONArray(row.getString("VIEW_PERMISSION"))); // NO I18N
					permissionJSON.put("module_id", row.getLong("CUSTOM_MODULE_ID")); // NO I18N
					permissionJSON.put("helpdesk_id", row.getLong("HELPDESKID")); // NO I18N
					customPermission = CustomPermission.parse(permissionJSON);
				}
				CacheUtil.addToLRUCache(CM_CUSTOM_PERMISSIONS, entityId, customPermission, Arrays.asList("CustomPermission"));  // NO I18N
			}
		}catch (Exception ex) {
			LOGGER.severe("Custom Permission cannot be fetched for module id: " + entityId);
			ex.printStackTrace();
		}
		return customPermission;
	}
	
	 /**
	  * Builds one rule from the all-criteria, or else the edit criteria, with the module creator
	  * appended as an OR condition. The first condition becomes the root and each later one its
	  * child, so [A, B] becomes A with children [B, creator].
	  */
	 public static Rule getPermissionAsRule(Long entityId, APIRequest apiRequest) {
		 Rule rule = null;
		 CustomPermission customPermission = getCustomPermission(entityId);
		 SDModule module = SDModuleUtil.getModuleDetails(entityId);
		 Long createdById = module.getCreatedBy();
	     JSONObject createdByObj = new JSONObject().put("field", "id").put("value", createdById).put("condition", Operation.Conditions.IS).put("logical_operator", " OR ");
		 if (customPermission.getAllCriteria() != null) {
			 // Re-parsing the string gives a new array, so appending does not alter the cached
			 // permission's criteria.
			 JSONArray allCriteriaArray = new JSONArray(customPermission.getAllCriteria().toString());
			 allCriteriaArray.put(createdByObj);
			 
         	 JSONObject allCriteria = allCriteriaArray.getJSONObject(0);
         	 JSONArray childrenArray = new JSONArray();
		     for (int i = 1 ; i < allCriteriaArray.length(); i++) {
		    	 childrenArray.put(allCriteriaArray.getJSONObject(i));
		     }
		     if (!childrenArray.isEmpty()) {
		  	   allCriteria.put("children", childrenArray);
		     }
	         rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(allCriteria)).build();
	         
		 } else {
			 // With no edit criteria the array starts empty, so the user or creator condition
			 // becomes the root.
			 JSONArray editCriteriaArray = (customPermission.getEditCriteria() == null) ? new JSONArray() : new JSONArray(customPermission.getEditCriteria().toString());
			 // For Associated modules with a request, the requesting user's id is added with AND
			 // before the creator condition.
			 if(customPermission.getAllowedUsers().equals("Associated") && apiRequest != null) {
				 editCriteriaArray.put(new JSONObject().put("field", "id").put("value", apiRequest.userId).put("condition", Operation.Conditions.IS).put("logical_operator", "AND"));
			 }
			 editCriteriaArray.put(createdByObj);
			 JSONObject editCriteria = editCriteriaArray.getJSONObject(0);
			 JSONArray childrenArray = new JSONArray();
			 for (int i = 1 ; i < editCriteriaArray.length() ; i++) {
				childrenArray.put(editCriteriaArray.getJSONObject(i));
			 }
			 if (!childrenArray.isEmpty()) {
				editCriteria.put("children", childrenArray);
			 }
			 
			 rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(editCriteria)).build();
		 }
		return rule;
	 }
	  
 	 /**
 	  * Returns one nested criteria object per permission group plus a final OR creator condition.
 	  * With all-criteria only that group is used; otherwise the edit, delete and view groups get
 	  * OR as their operator while the add group keeps its first entry's own.
 	  */
 	 public static JSONArray getCombinedViewPermission(Long entityId) {
 		CustomPermission modulePermission = getCustomPermission(entityId);
 		JSONArray combinedViewPermission = new JSONArray();
 		SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
 		if (modulePermission.getAllCriteria() != null) {
 			combinedViewPermission.put(processChildrenCriteria(new JSONArray(modulePermission.getAllCriteria().toString()), false));
 			
 		} else {
 			if (modulePermission.getAddCriteria() != null) combinedViewPermission.put(processChildrenCriteria(new JSONArray(modulePermission.getAddCriteria().toString()), false));
			if (modulePermission.getEditCriteria() != null) combinedViewPermission.put(processChildrenCriteria(new JSONArray(modulePermission.getEditCriteria().toString()), true));
			if (modulePermission.getDeleteCriteria() != null) combinedViewPermission.put(processChildrenCriteria(new JSONArray(modulePermission.getDeleteCriteria().toString()), true));
			if (modulePermission.getViewCriteria() != null) combinedViewPermission.put(processChildrenCriteria(new JSONArray(modulePermission.getViewCriteria().toString()), true));
 		}
 		Long createdById = moduleDetail.getCreatedBy();
 		JSONObject createdBy = new JSONObject().put("field", "id").put("value", createdById).put("condition", Operation.Conditions.IS).put("logical_operator", " OR ");
 		return combinedViewPermission.put(createdBy);
	 }
 	
 	/**
 	 * Mutates and returns the first element: later elements become its children, and with
 	 * forAppend its operator is replaced by OR. An empty array makes getJSONObject(0) throw.
 	 */
 	public static JSONObject processChildrenCriteria(JSONArray criteria, boolean forAppend) {
        JSONObject criteriaObject = criteria.getJSONObject(0);
        JSONArray childrenArray = new JSONArray();
        for (int i = 1 ; i < criteria.length(); i++) {
            childrenArray.put(criteria.getJSONObject(i));
        }
        if (!childrenArray.isEmpty()) {
        	criteriaObject.put("children", childrenArray);
        }
        if(forAppend) {
        	criteriaObject.put("logical_operator", " OR ");
        }
        return criteriaObject;
    }
 	
}
