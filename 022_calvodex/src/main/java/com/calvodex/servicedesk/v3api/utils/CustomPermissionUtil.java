/*
 * Decides whether a user may act on a custom module entity and turns a module's stored permission
 * into a Rule. isUserAllowed weighs the module creator, the module's CustomPermission criteria and
 * a per-record association check, and caches the criteria outcome per user. isUserInCriteria tests
 * one criteria array by running a user (or technician) list query narrowed to the user's id.
 * getCustomPermission loads and caches a module's permission row, and getPermissionAsRule builds a
 * Rule from it with the module creator always OR-ed in.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;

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
     * LRU cache name for the per-user maps from an "entity_operation" key to the criteria-based
     * Boolean outcome, keyed by user id.
     */
    private static final String CM_USER_PERMISSIONS = "CM_USER_PERMISSIONS";
    /**
     * LRU cache name for CustomPermission objects keyed by module entity id, registered against
     * the CustomPermission table only.
     */
    private static final String CM_CUSTOM_PERMISSIONS = "CM_CUSTOM_PERMISSIONS";

    /**
     * Checks if a user has authorization for a specific operation on a given
     * custom module entity.
     *
     * @param entityName The name of the custom module entity.
     * @param operation The operation to be performed on the entity.
     * @param createdBy The ID of the user who created the entity (can be null).
     * @param userId The ID of the user for whom authorization is being checked.
     * @return `true` if the user is authorized for the operation, otherwise
     * `false`.
     */
    public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) {
        // Initialize a boolean variable to track authorization status
        boolean isAuthorized = false;

        // Special case for CM_BASE entity, always authorize access
        if (entityName.equals("cm_base")) {
            return true;
        }

        // Any exception returns the isAuthorized value held at that point, which is false unless a
        // cached or computed result already set it.
        try {
            // Create a list of table names for caching
            List<String> tableNames = new ArrayList<>(Entity.getByName("user").getAllTables());
            tableNames.add("EntityDefinition");
            tableNames.add("CustomPermission");
            // Retrieve permissions for the user from cache if available
            Map<String, Boolean> permissionMap = (Map<String, Boolean>) CacheUtil.getFromLRUCache(CM_USER_PERMISSIONS, userId);

            // Construct the permission string to check
            String permissionToCheck = entityName + "_" + operation;

            // Retrieve module details and custom permission details for the entity
            SDModuleDetail moduleDetails = CustomModuleUtil.getModuleDetails(entityName);
            // Stays null when the module has no details or no permission, so every branch below
            // that reads customPermission skips straight to the fallbacks after the cache step.
            CustomPermission customPermission = null;
            if (moduleDetails != null) {
                customPermission = moduleDetails.getModulePermission();
            }

            // Check if the permission is already cached
            if (permissionMap != null && permissionMap.containsKey(permissionToCheck)) {
                // Retrieve the cached authorization status
                isAuthorized = permissionMap.get(permissionToCheck);
            } else {
                // Create a new permission map if not available from cache
                if (permissionMap == null) {
                    permissionMap = new HashMap<>();
                }

                // User who created the module can perform any operation
                if (customPermission != null && moduleDetails.getCreatedBy().equals(userId)) {
                    isAuthorized = true;
                } // Check user permissions based on custom permission configuration
                else if (customPermission != null && customPermission.getAllCriteria() != null) {
                    isAuthorized = isUserInCriteria(customPermission.getAllCriteria(), userId);
                } else if (customPermission != null) {
                    // ADD passes with add, edit or delete rights, and GET passes with any of view,
                    // add, edit or delete. Operations other than these four leave isAuthorized
                    // false.
                    if (operation.equals(EntityOperation.ADD)) {
                        isAuthorized = isUserInCriteria(customPermission.getAddCriteria(), userId)
                                || isUserInCriteria(customPermission.getEditCriteria(), userId)
                                || isUserInCriteria(customPermission.getDeleteCriteria(), userId);
                    } else if (operation.equals(EntityOperation.UPDATE)) {
                        isAuthorized = isUserInCriteria(customPermission.getEditCriteria(), userId);
                    } else if (operation.equals(EntityOperation.DELETE)) {
                        isAuthorized = isUserInCriteria(customPermission.getDeleteCriteria(), userId);
                    } else if (operation.equals(EntityOperation.GET)) {
                        isAuthorized = isUserInCriteria(customPermission.getViewCriteria(), userId)
                                || isUserInCriteria(customPermission.getAddCriteria(), userId)
                                || isUserInCriteria(customPermission.getEditCriteria(), userId)
                                || isUserInCriteria(customPermission.getDeleteCriteria(), userId);
                    }
                }

                // Cache the authorization status for future use
                permissionMap.put(permissionToCheck, isAuthorized);
                CacheUtil.addToLRUCache(CM_USER_PERMISSIONS, userId, permissionMap, tableNames);
            }

            // If a custom permission is associated with the entity, check if it allows the user
            if (customPermission != null) {
                // The association check fails only when allowed users is not "All", the operation
                // is not ADD, the record has a creator and that creator is a different user.
                Boolean isAssociated = customPermission.getAllowedUsers().equals("All") || operation.equals(EntityOperation.ADD) || createdBy == null || userId.equals(createdBy);
                isAuthorized = isAuthorized && isAssociated;
                return isAuthorized;
            } // If no custom permission, sub-entities are always allowed
            else if (moduleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY)) {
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
     * Returns true only if the list query returns a first record whose id equals userId. The given
     * criteria and the appended conditions are sent together as one search.
     */
    private static boolean isUserInCriteria(JSONArray criteriaArray, Long userId) throws Exception {
        JSONArray critArray = new JSONArray(criteriaArray);
        // Narrows the result to this one user, so a non-empty result means the user matches the
        // module's criteria.
        critArray.put(new JSONObject().put("field", "id").put("value", userId).put("condition", Operation.Conditions.IS).put("logical_operator", " AND "));
        if (ServiceDeskUtil.isMSPLicense()) {
            // Under an MSP license the user must also belong to the MSP organization account.
            critArray.put(new JSONObject().put("field", "account.id").put("value", MSPFactory.getAccountUtil().getMSPOrganization()).put("condition", Operation.Conditions.IS).put("logical_operator", " AND "));
        }
        JSONObject listInfo = new JSONObject()
                .put("list_info", new JSONObject()
                        .put("search_criteria", critArray));
        String entityName = "user";
        // Under an SCP license the criteria are checked against technicians instead of users, and
        // the result array is read under that entity's plural name.
        if (ServiceDeskUtil.isSCPLicense()) {
            entityName = "technician";
        }
        Entity entity = Entity.getByName(entityName);
        APIRequest invokeListAPICall = SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, null, null, userId, true, false, null, null, null, true);
        JSONObject userResult = invokeListAPICall.er.getResultJSON(EntityOperation.GET);
        JSONArray usersList = userResult.getJSONArray(entity.getPluralName());
        if (usersList.length() > 0 && userId.equals(usersList.getJSONObject(0).getLong("id"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached permission when present; otherwise reads the module's CustomPermission
     * row, caches the parsed object and returns it. Returns null when no row exists or an error is
     * only logged.
     */
    public static CustomPermission getCustomPermission(Long entityId) {
        CustomPermission customPermission = null;
        try {
            customPermission = (CustomPermission) CacheUtil.getFromLRUCache(CM_CUSTOM_PERMISSIONS, entityId);
            if (customPermission == null) {
                Criteria criteria = new Criteria(Column.getColumn("CustomPermission", "CUSTOM_MODULE_ID"), entityId, 0);
                DataObject dObj = DataAccessUtil.getInstance().get("CustomPermission", criteria);
                if (!dObj.isEmpty()) {
                    Row row = dObj.getRow("CustomPermission");
                    JSONObject permissionJSON = new JSONObject();
                    permissionJSON.put("id", row.getLong("ID"));
                    permissionJSON.put("allowed_users", row.getString("ASSOCIATION"));
                    // Each permission column holds a JSON array as text; a null column becomes
                    // JSONObject.NULL so the parsed permission sees that criterion as absent.
                    permissionJSON.put("all", row.get("ALL_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("ALL_PERMISSION")));
                    permissionJSON.put("add", row.get("ADD_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("ADD_PERMISSION")));
                    permissionJSON.put("edit", row.get("EDIT_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("EDIT_PERMISSION")));
                    permissionJSON.put("delete", row.get("DELETE_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("DELETE_PERMISSION")));
                    permissionJSON.put("view", row.get("VIEW_PERMISSION") == null ? JSONObject.NULL : new JSONArray(row.getString("VIEW_PERMISSION")));
                    permissionJSON.put("module_id", row.getLong("CUSTOM_MODULE_ID"));
                    permissionJSON.put("helpdesk_id", row.getLong("HELPDESKID"));
                    customPermission = CustomPermission.parse(permissionJSON);
                }
                // This runs whether or not a row was found, so customPermission may be null here.
                CacheUtil.addToLRUCache(CM_CUSTOM_PERMISSIONS, entityId, customPermission, Arrays.asList("CustomPermission"));
            }
        } catch (Exception ex) {
            LOGGER.severe("Custom Permission cannot be fetched for module id: " + entityId);
            ex.printStackTrace();
        }
        return customPermission;
    }

    /**
     * The caller's module must have a custom permission and module details, since both are
     * dereferenced without null checks.
     */
    public static Rule getPermissionAsRule(Long entityId, APIRequest apiRequest) {
        Rule rule = null;
        CustomPermission customPermission = getCustomPermission(entityId);
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityId);
        Long createdById = moduleDetail.getCreatedBy();
        // The creator condition uses OR so the module creator matches the rule whatever the other
        // criteria say.
        JSONObject createdByObj = new JSONObject().put("field", "id").put("value", createdById).put("condition", Operation.Conditions.IS).put("logical_operator", " OR ");
        if(customPermission.getAllCriteria() != null) {
            // Rebuilding from the string form gives a separate array, so appending the creator
            // condition does not change the cached permission's criteria.
            JSONArray allCriteriaArray = new JSONArray(customPermission.getAllCriteria().toString());
            allCriteriaArray.put(createdByObj);
            // The first criterion becomes the root and the rest its children. For all criteria [A,
            // B], appending creator C gives root A with children [B, C].
            JSONObject allCriteria = allCriteriaArray.getJSONObject(0);
            JSONArray childrenArray = new JSONArray();
            for (int i=1; i<allCriteriaArray.length();i++) {
                childrenArray.put(allCriteriaArray.getJSONObject(i));
            }
            // Children are empty only when the stored array was empty, in which case the creator
            // condition alone forms the rule.
            if(!childrenArray.isEmpty()) {
                allCriteria.put("children", childrenArray);
            }
            rule = new Rule.Builder()
                .withExpression(RuleParser.fromJSONObject(allCriteria))
                .build();
        } else {
            // By default the edit criteria is used
            JSONArray editCriteriaArray = (customPermission.getEditCriteria() == null) ? new JSONArray() : new JSONArray(customPermission.getEditCriteria().toString());
            // For "Associated" permissions the requesting user's id is added as an AND condition.
            // With null edit criteria this gives root user-id condition and child creator
            // condition.
            if(customPermission.getAllowedUsers().equals("Associated") && apiRequest != null) {
                editCriteriaArray.put(new JSONObject().put("field", "id").put("value", apiRequest.userId).put("condition", Operation.Conditions.IS).put("logical_operator", "AND"));
            }
            editCriteriaArray.put(createdByObj);
            // Same root-and-children shape as the all-criteria branch. With no edit criteria and
            // no association, the creator condition is the root with no children.
            JSONObject editCriteria = editCriteriaArray.getJSONObject(0);
            JSONArray childrenArray = new JSONArray();
            for (int i=1; i<editCriteriaArray.length();i++) {
                childrenArray.put(editCriteriaArray.getJSONObject(i));
            }
            if(!childrenArray.isEmpty()) {
                editCriteria.put("children", childrenArray);
            }
            rule = new Rule.Builder()
                .withExpression(RuleParser.fromJSONObject(editCriteria))
                .build();
        }
        return rule;
    }
}
