/*
 * Renames the deleted field of a contract type record to inactive, keeping its value, by editing
 * the nested record in place and returning the outer object it was given.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContractTypeMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(ContractTypeMigrationHandler.class.getName());

    public ContractTypeMigrationHandler() {
        logger.log(Level.INFO, "ContractTypeMigrationHandler instantiated");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityjson = entityData.getJSONObject(entityName);
        // The value is copied before the old key is removed; records lacking deleted pass through
        // unchanged.
        if (entityjson.has("deleted")) {
            entityjson.put("inactive", entityjson.get("deleted"));
            entityjson.remove("deleted");
        }

        return entityData;
    }
}
