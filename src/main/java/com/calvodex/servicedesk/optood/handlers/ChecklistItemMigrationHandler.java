/*
 * Migrates a checklist item: getData fetches the item_detail response for the entity's primary key
 * through OPtoODMigrationUtil and hands it to getTransformedEntityData. The transform renames some
 * field_type values and rebuilds the constraints array according to the field type. It drops "id"
 * from the constraints and radio options it carries over, then wraps the item back under
 * item_detail. getODSDPSafeStrFields supplies the field names name and description.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistItemMigrationHandler extends DefaultEntityMigrationHandler {

	private static final Logger LOGGER = Logger.getLogger(ChecklistItemMigrationHandler.class.getName());
	
	public ChecklistItemMigrationHandler() {
		LOGGER.info("ChecklistItemMigrationHandler Instantiated");
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return "item_detail";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		LOGGER.log(Level.INFO, "ChecklistItemMigrationHandler getData() instantiated");
		// The four null arguments leave those request options unset. Only the entity name, primary
		// key and API framework are passed.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("item_detail", entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		LOGGER.log(Level.INFO, "ChecklistItemMigrationHandler getTransformedEntityData() instantiated");
		JSONArray constraints = new JSONArray();
		JSONObject itemDetails = new JSONObject();
		JSONObject checkListItems = entityData.optJSONObject("item_detail");
		if(checkListItems != null)
		{
			// With the one-argument optString, a missing field_type gives an empty string, so no
			// branch below matches and constraints ends up an empty array.
			String fieldType = checkListItems.optString("field_type");

			// Only the JSON value is renamed. The local fieldType keeps the original text, so the
			// "Numeric" branch below still matches a renamed numeric item.
			if(fieldType !=null && fieldType.equalsIgnoreCase("Boolean")) {
				checkListItems.put("field_type", "Decision Box");
			}else if (fieldType !=null && fieldType.equalsIgnoreCase("Numeric")) {
				checkListItems.put("field_type", "Numeric Field");
			}
			JSONArray constraintDetail = checkListItems.optJSONArray("constraints");

			if(fieldType!=null) {
				if(fieldType.equalsIgnoreCase("Single Line")) {
					// An empty or missing list gets defaults: min_length 0 and max_length 250.
					if(constraintDetail == null || constraintDetail.isEmpty()) {

						JSONObject minConstraint = new JSONObject();
						minConstraint.put("constraint_value", 0); 
						minConstraint.put("constraint_name", "min_length");
						
						constraints.put(minConstraint);
						
						JSONObject maxConstraint = new JSONObject();
						maxConstraint.put("constraint_value", 250); 
						maxConstraint.put("constraint_name", "max_length");
						
						constraints.put(maxConstraint);
						
					} else {
						// At most the first two constraints are carried over
						for (int i = 0; i < Math.min(constraintDetail.length(), 2); i++) {
						    JSONObject constraint = constraintDetail.optJSONObject(i);
						    if (constraint != null) {
						    	constraint.remove("id");
						        constraints.put(constraint);
						    }
						}
					}
					
				} else if(fieldType.equalsIgnoreCase("Numeric")) {
					// Without constraints, a single num_range constraint with value ":" is added.
					// Otherwise only the first constraint is kept, minus its "id".
					if(constraintDetail == null || constraintDetail.isEmpty()) {
						JSONObject defaultConstraint = new JSONObject();
						defaultConstraint.put("constraint_value", ":");
						defaultConstraint.put("constraint_name", "num_range");

						constraints.put(defaultConstraint);
					} else {
						JSONObject numConstraint = constraintDetail.optJSONObject(0);
						if (numConstraint != null) {
							numConstraint.remove("id");
							constraints.put(numConstraint);
						}
					} 
				}

				if(fieldType.equalsIgnoreCase("Radio")) {
					checkListItems.put("field_type", "Radio Button");
					JSONArray allowedValues = checkListItems.optJSONArray("allowed_values");
					if(allowedValues != null) {
						for (int i = 0; i < allowedValues.length(); i++) {
					
							// Each allowed value must be a JSON object. Any other element makes
							// this cast throw.
							JSONObject optionsJson = (JSONObject) allowedValues.get(i);
							optionsJson.remove("id");
							String optionName = optionsJson.optString("name");
							optionsJson.put("name", removeInvalidCharsInUDFOptions(optionName));

						}
						
					}
					// If allowed_values was absent, putting null removes the key under org.json
					// rules instead of adding it.
					checkListItems.put("allowed_values", allowedValues);
				}
			}
			// The built array always replaces the item's constraints. For field types other than
			// Single Line and Numeric it is empty, so their constraints are cleared.
			checkListItems.put("constraints", constraints);
			
			itemDetails.put("item_detail", checkListItems);
		}
		// When the response has no item_detail object, an empty JSON object is returned.
		return itemDetails;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception
	{
		// A new list is built on each call, so callers can change it without affecting later
		// calls.
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}

}
