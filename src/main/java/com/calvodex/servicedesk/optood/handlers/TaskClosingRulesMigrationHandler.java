/*
 * Prepares task closing rule records. After the base transformation, field_name values are
 * renamed, and the record is rewrapped as a one-element array under the plural name.
 * handleODInvalidChars then expects that array shape for every key except "meta".
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskClosingRulesMigrationHandler extends
		DefaultEntityMigrationHandler {

	/**
	 * Renames worklogs to worklog and type to task_type. Afterwards the singular entityName key is
	 * removed, so callers see only the plural array.
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if (entityJSON.has("field_name")) {
			if ("worklogs".equals(entityJSON.getString("field_name"))) {
				entityJSON.put("field_name", "worklog");
			}
			// Reads the already-updated value, but "worklog" never equals "type", so the two
			// renames cannot chain.
			if ("type".equals(entityJSON.getString("field_name"))) {
				entityJSON.put("field_name", "task_type");
			}
		}
		JSONArray tempJsonArr = new JSONArray();
		tempJsonArr.put(entityJSON);
		entityData.put(getPluralName(), tempJsonArr);
		entityData.remove(entityName);
		return entityData;
	}
	/**
	 * Casts each value except "meta" to a JSONArray. It converts every listed field that is
	 * present and not null in each element, writing the result back in place.
	 */
	public void handleODInvalidChars(JSONObject entityData) throws Exception{
		Iterator<String> keys = entityData.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if(!"meta".equals(key)){
				JSONArray entityJSONArr = (JSONArray) entityData.get(key);
				// An empty array throws here, before the loop runs.
				JSONObject entityJSON = entityJSONArr.getJSONObject(0);
				for (int i = 0; i < entityJSONArr.length(); i++) {
					entityJSON = entityJSONArr.getJSONObject(i);
					for(String safeStringField : getODSDPSafeStrFields()){
						if(entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL){
							String str = entityJSON.optString(safeStringField);
							entityJSON.put(safeStringField,convertToODSDPSafeString(str));
						}
					}
				}
			}
		}
	}
}
