/*
 * For "purchase_order" records, getData stores the order's ID and entity name as transient values
 * on entityDetails, then delegates to the inherited getData. getTransformedEntityData converts
 * each attachment's string "id" into a numeric "file_id". It also rebuilds udf_fields, keeping
 * only keys known to udfFieldsMap, renaming them to their mapped names and normalising values by
 * key prefix. getUdfModuleMap supplies the purchase UDF entity, table pattern and module used for
 * that mapping. getMetaDataJSON marks the first entity of a run.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderEntityMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(PurchaseOrderEntityMigrationHandler.class.getName());
	private Long parentID;
	private String parentName;

	public PurchaseOrderEntityMigrationHandler() {
		logger.log(Level.INFO, " PurchaseOrderEntityMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO, "PO getData() instantiated");
		if (entityName.equals("purchase_order")) {
			OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null,
					entityDetails.getApiFramework());

			parentID = entityDetails.getPrimaryKeyValue();
			parentName = entityDetails.getEntityName();
			// Kept as transient values under "PURCHASEORDER_ID" and "PURCHASE_ORDER" on this
			// order's details, and also in the parentID and parentName fields.
			entityDetails.setTransientValue("PURCHASEORDER_ID", parentID);
			entityDetails.setTransientValue("PURCHASE_ORDER", parentName);
		}

		return super.getData(parentEntityDetails);

	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityjson = entityData.getJSONObject(entityName);
		JSONObject attachmentUpdate = new JSONObject();

		if (entityjson.has("attachments") && entityjson.get("attachments") != null) {
			for (int i = 0; i < entityjson.getJSONArray("attachments").length(); i++) {
				attachmentUpdate = (JSONObject) entityjson.getJSONArray("attachments").get(i);
				if (attachmentUpdate.has("id")) {
					// The id must be a JSON string: "42" becomes file_id 42L. A numeric id throws
					// ClassCastException, and a non-numeric string throws NumberFormatException.
					Long id = Long.parseLong((String)attachmentUpdate.get("id"));
					attachmentUpdate.put("file_id", id);
					attachmentUpdate.remove("id");
				}

			}
		}

		if (entityjson.has("udf_fields")) {
			JSONObject udf_fields = (JSONObject) entityjson.get("udf_fields");
			JSONObject modifiedJson = new JSONObject();
			Iterator<String> keys = udf_fields.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys with no entry in udfFieldsMap are dropped, because only mapped keys are
				// copied into modifiedJson.
				if (udfFieldsMap.get(key) != null) {

					Object value = udf_fields.get(key);

					if (key.startsWith("udf_pick_")) {
						// Pick-list values are converted to a string, so a JSON null becomes
						// "null" before cleaning.
						value = removeInvalidCharsInUDFOptions(value.toString());
					}

					if (key.startsWith("udf_multiselect_") && value instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray) value;
						for (int i = 0; i < jsonArray.length(); i++) {
							// Multi-select arrays are cleaned element by element in place;
							// getString throws on a non-string element.
							jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
						}
					}

					if (key.startsWith("udf_decimal_")) {
						// Example: a udf_decimal_ value 12.5 becomes {"value": "12.5",
						// "secondary_currency": {"value": "12.5"}}, both strings passed through
						// convertToODSDPSafeString.
						JSONObject cost = new JSONObject();
						JSONObject secondaryCurrency = new JSONObject();
						secondaryCurrency.put("value", convertToODSDPSafeString(value.toString()));
						cost.put("secondary_currency", secondaryCurrency);
						cost.put("value", convertToODSDPSafeString(value.toString()));
						value = cost;
					}

					if ((key.startsWith("udf_sline_") || key.startsWith("udf_mline_")) && (value instanceof String)) {
						value = convertToODSDPSafeString(value.toString());
					}
					// Tests the original value for JSON null, because value has already been
					// replaced. Pick fields whose cleaned value is "-", or that were null, are
					// left out of the result.
					if (key.startsWith("udf_pick_") && (((String) value).equals("-") || udf_fields.get(key) == JSONObject.NULL)) {
						continue;
					}
					// Stored under the target field name from udfFieldsMap, not the source key.
					modifiedJson.put(udfFieldsMap.get(key), value);
				}
			}
			// Replaces the whole udf_fields object, so the result holds only the mapped, converted
			// entries.
			entityjson.put("udf_fields", modifiedJson);
		}

		return entityData;
	}

	

	@Override
	public Map getUdfModuleMap() throws Exception {
		Map udfModuleMap = new HashMap();
		udfModuleMap.put("entity_name", "purchase_udf_field");
		// "purchaseorder_fields*" is passed through as given, including the trailing asterisk.
		udfModuleMap.put("tablename", "purchaseorder_fields*");
		udfModuleMap.put("module", "PURCHASE");
		return udfModuleMap;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject jObj = super.getMetaDataJSON(url, entityName);
		// A last-processed ID of null or 0 means no record has been processed yet, so
		// "isFirstEntity" is added; otherwise the key is absent rather than false.
		if ((entityDetails.getLastProcessedID() == null || entityDetails.getLastProcessedID() == 0)) {
			jObj.put("isFirstEntity", true);
		}
		return jObj;
	}
}
