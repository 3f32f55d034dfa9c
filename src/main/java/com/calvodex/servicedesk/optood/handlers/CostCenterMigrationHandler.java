/*
 * Renames the code field of a cost center record to cost_center_code, keeping its value, by
 * changing the nested record under the entityName key in place and returning the outer object.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CostCenterMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(CostCenterMigrationHandler.class.getName());

    public CostCenterMigrationHandler() {
        logger.log(Level.INFO, "CostCenterMigrationHandler instantiated");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        logger.log(Level.INFO," getTransformedEntityData instantiated from cc migration class  ");

        // The cast fails with ClassCastException if the value under entityName is not a JSON
        // object.
        JSONObject entityJSON=(JSONObject)entityData.get(entityName);

        if (entityJSON.has("code")) {
            entityJSON.put( "cost_center_code",entityJSON.get("code"));
            entityJSON.remove("code");
        }

        return entityData;
    }
}
