/*
 * Renames four fields of the purchase default-values record to their target names:
 * signing_authority, billing_address, shipping_address and is_shipping_tax_included.
 * getEntityJsonName maps "purchase_default_value" to the plural "purchase_default_values", and
 * getMetaDataJSON echoes its arguments.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PurchaseDefaultValuesMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(PurchaseDefaultValuesMigrationHandler.class.getName());

	public PurchaseDefaultValuesMigrationHandler() {
		logger.log(Level.INFO, "PurchaseDefaultValuesMigrationHandler instantiated");
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record must sit under the key named by entityName; getJSONObject throws if it is
		// missing or not an object.
		JSONObject entityjson = entityData.getJSONObject(entityName);

		if (entityjson.has("signing_authority")) {
			// Moves rather than copies: {"signing_authority": "A"} becomes {"sign_authority":
			// "A"}. A record lacking the field is left untouched.
			entityjson.put("sign_authority", entityjson.get("signing_authority"));
			entityjson.remove("signing_authority");
		}

		if (entityjson.has("billing_address")) {
			entityjson.put("bill_address", entityjson.get("billing_address"));
			entityjson.remove("billing_address");
		}
		if (entityjson.has("shipping_address")) {
			entityjson.put("ship_address", entityjson.get("shipping_address"));
			entityjson.remove("shipping_address");
		}
		if (entityjson.has("is_shipping_tax_included")) {
			entityjson.put("is_tax_shipping", entityjson.get("is_shipping_tax_included"));
			entityjson.remove("is_shipping_tax_included");
		}

		return entityData;
	}
	

	@Override
	public String getEntityJsonName() throws Exception {
		if (entityName.equals("purchase_default_value")) {
			return "purchase_default_values";
		}
		return super.getEntityJsonName();
	}
	
	

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		// Entity and url are taken straight from the arguments, with no other keys added.
		meta.put("entity", entityName);
		meta.put("url", url);
		return meta;
	}

}
