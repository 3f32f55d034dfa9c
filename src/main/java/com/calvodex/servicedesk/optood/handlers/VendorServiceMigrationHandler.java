/*
 * Migrates a vendor service record as the target API's service entity. getData fetches the record
 * through OPtoODMigrationUtil and moves it from the vendor_service key to service.
 * getTransformedEntityData then renames its type field to service_type in place. For
 * vendor_service, the naming methods return service and services, so the JSON key, plural name and
 * metadata match.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VendorServiceMigrationHandler extends DefaultEntityMigrationHandler{
    private static Logger logger = Logger.getLogger(VendorServiceMigrationHandler.class.getName());
    public VendorServiceMigrationHandler(){
        logger.log(Level.INFO,"VendorServiceMigrationHandler instantiated");
    }

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
        if(entityData.has("vendor_service")){
            entityData.put("service",entityData.get("vendor_service"));
            entityData.remove("vendor_service");
        }
        return getTransformedEntityData(entityData);
    }
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getTransformedEntityData instantiated from vs migration class  ");
        // Reads the key that getData set; for example {service: {type: T}} becomes {service:
        // {service_type: T}}.
        JSONObject entityJSON = (JSONObject) entityData.get("service");
        if(entityJSON.has("type")){
            entityJSON.put("service_type",entityJSON.get("type"));
            entityJSON.remove("type");
        }
        return entityData;
    }

    public String getPluralName() throws Exception {
        // Any other entity name falls back to the inherited plural name.
        if (entityName.equals("vendor_service")){
            return "services";
        }
        return super.getPluralName();
    }

    public String getEntityJsonName() throws Exception {
        // Any other entity name falls back to the inherited JSON name.
        if (entityName.equals("vendor_service")){
            return "service";
        }
        return super.getEntityJsonName();
    }
    /**
     * Returns metadata naming service whatever url or entityName is passed.
     */
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = new JSONObject();
        meta.put("entity", "service");
        return meta;
    }
}
