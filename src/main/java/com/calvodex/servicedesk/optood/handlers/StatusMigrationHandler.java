/*
 * Swaps the spelling of a status internal_name between "Cancelled" and "Canceled" before the base
 * transformation runs. Either spelling is accepted in any letter case, and the output always has
 * the capitalization written here. getODSDPSafeStrFields returns name, description and
 * internal_name.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StatusMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger
			.getLogger(StatusMigrationHandler.class.getName());

	public StatusMigrationHandler() {
		logger.log(Level.INFO, "StatusMigrationHandler instantiated");
	}

	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// A missing key yields null, so a status without internal_name skips the swap.
		String internalname = entityJSON.optString("internal_name", null);
			if (internalname != null) {
				if (internalname.equalsIgnoreCase("Cancelled"))
					entityJSON.put("internal_name", "Canceled");
				else if (internalname.equalsIgnoreCase("Canceled"))
					entityJSON.put("internal_name", "Cancelled");
			}
		// The return value is ignored and entityData itself is returned. Only changes the base
		// makes in place on this object carry over.
		super.getTransformedEntityData(entityData);
		return entityData;
	}
	
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		list.add("internal_name");
		return list;
	}
		
	
}
