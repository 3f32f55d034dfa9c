/*
 * Reshapes region records for migration by listing name and description as the region's string
 * fields and moving each record's role associations, stripped of some keys, under an orgroles key.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionEntityMigrationHandler extends DefaultEntityMigrationHandler {

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> toReturn = new ArrayList<>();
		toReturn.add("name");
		toReturn.add("description");
		return toReturn;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// Edits happen in place inside entityData, which is returned itself; a missing
		// role_associations array makes getJSONArray throw.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		JSONArray roleAssociation = entityJSON.getJSONArray("role_associations");
		for (int i = 0; i < roleAssociation.length(); i++) {
			JSONObject orgRoleJSON = roleAssociation.getJSONObject(i);
			orgRoleJSON.remove("region");
			orgRoleJSON.remove("id");
			// Every association must hold an org_role object, or getJSONObject throws.
			orgRoleJSON.getJSONObject("org_role").remove("display_name");
		}
		// The same stripped array is moved under orgroles before the old key is dropped.
		entityJSON.put("orgroles", roleAssociation);
		entityJSON.remove("role_associations");
		return entityData;
	}
}
