/*
 * Decides which entity ids a user may use and whether the user may reach an entity at all. It adds
 * rules for user groups and org roles and leaves other entity names to the parent manager. Org
 * role ids are gathered from the role JSON returned for the user.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAccessControlManager extends DefaultAccessControlManager {

    /**
     * Created lazily by getInstance on the first call and returned on every later call.
     */
    private static SDAccessControlManager sdAccessControlManager = null;

    public static SDAccessControlManager getInstance() {
        if (sdAccessControlManager == null) {
            sdAccessControlManager = new SDAccessControlManager();
        }
        return sdAccessControlManager;
    }

    @Override
    public Set<Long> getAllowedIds(String entityName, Long userId) {
        try {
            // A null entityName makes the switch throw, which the catch below turns into an empty
            // set.
            switch (entityName) {
                case "user_group":
                    return new HashSet<>(UserGroupUtil.getInstance().getUserGroupsForUser(userId));
                case "org_role":
                    return getOrgRoleIds(userId);
                default:
                    return super.getAllowedIds(entityName, userId);
            }
        } catch (Exception exception) {
            // Any lookup failure yields no allowed ids
        }
        // Reached only after an exception, since every switch branch returns.
        return Collections.emptySet();
    }

    @Override
    public boolean isEntityAccessAllowedForUser(APIRequest apiRequest, String entityName) {
        switch (entityName) {
            case "user_group":
                // User groups need SDAdmin, while org roles also accept SDOrgAdmin.
                return apiRequest.isUserInRole("SDAdmin");
            case "org_role":
                return apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("SDOrgAdmin");
            default:
                return super.isEntityAccessAllowedForUser(apiRequest, entityName);
        }
    }

    /**
     * Reads orgroles and each entry's role_details array, keeping only positive ids; optLong gives
     * 0 for a missing id, so such entries are skipped, and duplicates collapse in the set. For
     * example, ids 4 and 0 in one role and 4 in another give {4}. A missing orgroles array gives
     * an empty set.
     */
    private HashSet<Long> getOrgRoleIds(Long userId) {
        HashSet<Long> orgRoleIds = new HashSet<>();
        JSONObject getJson = new JSONObject();
        getJson = RoleUtils.getInstance().getOrgRolesForUserId(getJson, userId);
        JSONArray orgRoles = getJson.optJSONArray("orgroles");
        if (orgRoles != null) {
            int length = orgRoles.length();
            for (int i = 0; i < length; i++) {
                JSONObject role = orgRoles.optJSONObject(i);
                if (role != null) {
                    JSONArray roleDetails = role.optJSONArray("role_details");
                    int roleDetailsLength = roleDetails.length();
                    for (int j = 0; j < roleDetailsLength; j++) {
                        long id = roleDetails.optJSONObject(j).optLong("id");
                        if (id > 0) {
                            orgRoleIds.add(id);
                        }
                    }
                }
            }
        }
        return orgRoleIds;
    }
}
