/*
 * Rewrites one checklist record for migration: the object under the handler's entity name loses
 * its audit fields, each checklist item is normalized, and the result is wrapped in a new object
 * under the same key.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistMigrationHandler extends DefaultEntityMigrationHandler
{
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONArray checklistItems = null, tempArray = new JSONArray();
		JSONObject item = null, listitem = null, tempentityData = new JSONObject();
		JSONObject checklistFields = entityData.optJSONObject(this.entityName);

		// Drop audit fields and reshape checklist items for the target format
		if (checklistFields != null) {
			checklistFields.remove("created_time");
			checklistFields.remove("last_updated_by");
			checklistFields.remove("last_updated_time");

			checklistItems = checklistFields.optJSONArray("checklist_items");
			if (checklistItems != null) {
				for (int i = 0; i < checklistItems.length(); i++) {
					listitem = checklistItems.optJSONObject(i);
					if (listitem != null) {
						item = listitem.optJSONObject("item");
						if (item != null) {
							listitem.remove("id");

							// isNull is true for a missing key or JSON null, so such names stay
							// null, and org.json's put with null drops the key.
							String name = item.isNull("name") ? null : item.optString("name");
							item.put("name", name != null ? this.convertToODSDPSafeString(name) : null);
							item.put("is_deleted", false);
							String fieldType =  (String)item.opt("field_type");
							// Three source type labels are mapped, e.g. "Radio" becomes "Radio
							// Button"; other values stay unchanged.
							if("Numeric".equals(fieldType)){
								item.put("field_type","Numeric Field");
							}
							if("Radio".equals(fieldType)){
								item.put("field_type","Radio Button");
							}
							if("Boolean".equals(fieldType)){
								item.put("field_type","Decision Box");
							}
							item.remove("checklist_template");
						}
						listitem.put("item", item);
					    // Writing at index i keeps each item at its original position.
					    tempArray.put(i, listitem);
					}


					checklistFields.remove("checklist_items");
					checklistFields.put("checklistitems", tempArray);
				}
				// Reduces the creator to its name and id; a missing creator yields an empty
				// object. This runs only when checklist_items exists.
				JSONObject createdBy = checklistFields.optJSONObject("created_by");
				JSONObject newJsonObj = new JSONObject();
				newJsonObj.put("name", createdBy != null ? createdBy.opt("name") : null);
				newJsonObj.put("id", createdBy != null ? createdBy.opt("id") : null);
				checklistFields.put("created_by", newJsonObj);
			}
		}
		// If the entity key was absent, the returned object is empty.
		tempentityData.put(this.entityName, checklistFields);
		return tempentityData;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}
}
