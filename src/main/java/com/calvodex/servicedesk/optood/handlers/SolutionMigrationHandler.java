/*
 * Adjusts solution records after the base transformation, and only when entityName is "solution".
 * An empty description is replaced with the placeholder "dummy", and any attachments key is
 * removed from the payload. getODSDPSafeStrFields returns the four solution text field names.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger
			.getLogger(SolutionMigrationHandler.class.getName());

	public SolutionMigrationHandler() {
		logger.log(Level.INFO, "SolutionMigrationHandler instantiated");
	}

	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		// The base transformation runs first, so the checks below apply to its output.
		entityData = super.getTransformedEntityData(entityData);
		if ("solution".equals(entityName)) {
			JSONObject entityJSON = (JSONObject) entityData.get(entityName);
			// Compares the string form, so a JSONObject.NULL description (which renders as "null")
			// is left unchanged.
			if ((entityJSON.has("description")) && entityJSON.get("description").toString().equals("")) {
				entityJSON.put("description", "dummy");
			}
			if (entityJSON.has("attachments")) {
				entityJSON.remove("attachments");
			}
		}
		return entityData;
	}

	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("title");
		list.add("keywords");
		list.add("operation_comment");
		return list;
	}
}
