/*
 * Prepares resolution templates for migration by flipping the "inactive" flag and then renaming it
 * to "is_active", so inactive true arrives as is_active false. Only "name" is listed among the
 * string fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResolutionTemplateMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ResolutionTemplateMigrationHandler.class.getName());

    public ResolutionTemplateMigrationHandler () {
		logger.log(Level.INFO,"ResolutionTemplateMigrationHandler instantiated");
    }

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// optBoolean yields false for a value that is neither a boolean nor a boolean string, and
		// the negation then turns it into true.
		if(entityJSON.has("inactive")) {
			entityJSON.put("inactive", !(entityJSON.optBoolean("inactive")));
		}
		// The base result is discarded and entityData is returned, so only changes the base method
		// makes in place are kept.
		super.getTransformedEntityData(entityData);
		return entityData;
	}

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception{
        Map<String, String> renamedAttributes =
                new HashMap<>();
        renamedAttributes.put("inactive", "is_active");
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields () throws Exception{
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        return list;
    }
}
