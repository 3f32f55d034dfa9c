/*
 * Fetches one closure-field record and reshapes it into the list form stored under
 * "purchase_closure_fields". getData renames the top-level "po_closure_field" key to
 * "purchase_closure_field" before transforming, because getTransformedEntityData reads only that
 * key. The transform renames "field" to "field_name" and "is_mandatory" to "mandatory", then wraps
 * the object in a one-element array. getEntityJsonName and getMetaDataJSON use the same plural
 * name. handleODInvalidChars then cleans the safe-string fields of every array element.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseClosureFieldsMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(PurchaseClosureFieldsMigrationHandler.class.getName());

	public PurchaseClosureFieldsMigrationHandler() {
		logger.log(Level.INFO, "PurchaseClosureFieldsMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO, "PurchaseClosureFieldsMigrationHandler getData() instantiated  ");
		// Fetched with no parent name or ID, only the record's own primary key.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null,
				entityDetails.getApiFramework());

		if (entityData.has("po_closure_field")) {
			entityData.put("purchase_closure_field", entityData.get("po_closure_field"));
			// put followed by remove moves the value to the new key rather than copying it.
			entityData.remove("po_closure_field");
		}
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		
		// Throws if neither "po_closure_field" nor "purchase_closure_field" was in the response.
		JSONObject entityjson = (JSONObject) entityData.get("purchase_closure_field");
		if (entityjson.has("field")) {
			entityjson.put("field_name", entityjson.get("field"));
			entityjson.remove("field");
		}
		
		if (entityjson.has("is_mandatory")) {
			entityjson.put("mandatory", entityjson.get("is_mandatory"));
			entityjson.remove("is_mandatory");
		}

		JSONArray entityjsonArray = new JSONArray();
		// Example: {"purchase_closure_field": {"field": "x"}} ends as {"purchase_closure_fields":
		// [{"field_name": "x"}]}.
		entityjsonArray.put(entityjson);
		
		entityData.put("purchase_closure_fields", entityjsonArray);
		entityData.remove("purchase_closure_field");
		
		return entityData;
	}
	
	
	@Override
	public String getEntityJsonName() throws Exception {
		// Only the entity name "po_closure_fields" is mapped; any other name uses the inherited
		// JSON name.
		if (entityName.equals("po_closure_fields")) {
			return "purchase_closure_fields";
		}
		return super.getEntityJsonName();
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		// Both arguments are ignored; entity and url are always "purchase_closure_fields".
		JSONObject meta = new JSONObject();
		meta.put("entity", "purchase_closure_fields");
		meta.put("url", "purchase_closure_fields");
		return meta;
	}
	
	@Override
	public void handleODInvalidChars(JSONObject entityData) throws Exception {
		Iterator<String> keys = entityData.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!"meta".equals(key)) {
				// Every key other than "meta" must hold a JSONArray, which matches the array built
				// by getTransformedEntityData; any other value type throws ClassCastException.
				JSONArray entityJSONArr = (JSONArray) entityData.get(key);
				JSONObject entityJSON = entityJSONArr.getJSONObject(0);
				
					for(int i = 0; i<entityJSONArr.length(); i++){
					entityJSON = entityJSONArr.getJSONObject(i);
					
					ArrayList<String> safeStringFields = getODSDPSafeStrFields();
					for (String safeStringField : safeStringFields) {
				
						// Fields that are absent or JSON null are skipped; present numbers or
						// booleans are converted through their string form.
						if (entityJSON.has(safeStringField) 
							&& entityJSON.get(safeStringField) != null 
							&& entityJSON.get(safeStringField) != JSONObject.NULL) {
							String str = entityJSON.optString(safeStringField);
							entityJSON.put(safeStringField, convertToODSDPSafeString(str));
						}
					}
				}
			}
		}
	}

}
