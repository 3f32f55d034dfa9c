package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The role associations of an entity's edit (a support group's role_associations: each a user holding a
 * role of the group, the role under its own key, group_role): the input is matched with what is kept.
 */
public class RoleAssociationUtil {

	private static RoleAssociationUtil instance = null;

	public static synchronized RoleAssociationUtil getInstance() {
		if (instance == null) {
			instance = new RoleAssociationUtil();
		}
		return instance;
	}

	/**
	 * An input association of a role already associated takes the kept association's id (its edit, not a
	 * second association of the role); in a bulk edit the kept associations of the roles the input does not
	 * name stay, appended to the input. The input is changed in place.
	 */
	public void handleRoleAssociationInput(JSONArray oldRoleAssociations, JSONArray inputRoleAssociations, boolean isBulkOperation, String roleKey) {
		Map<Object, JSONObject> oldByRole = new HashMap<>();
		for (int i = 0; oldRoleAssociations != null && i < oldRoleAssociations.length(); i++) {
			JSONObject association = oldRoleAssociations.getJSONObject(i);
			oldByRole.put(association.getJSONObject(roleKey).get("id").toString(), association);
		}
		Set<Object> inputRoles = new HashSet<>();
		for (int i = 0; i < inputRoleAssociations.length(); i++) {
			JSONObject association = inputRoleAssociations.getJSONObject(i);
			String role = association.getJSONObject(roleKey).get("id").toString();
			inputRoles.add(role);
			JSONObject kept = oldByRole.get(role);
			if (kept != null && kept.has("id") && !association.has("id")) {
				association.put("id", kept.get("id"));
			}
		}
		if (isBulkOperation) {
			for (Map.Entry<Object, JSONObject> kept : oldByRole.entrySet()) {
				if (!inputRoles.contains(kept.getKey())) {
					inputRoleAssociations.put(kept.getValue());
				}
			}
		}
	}
}
