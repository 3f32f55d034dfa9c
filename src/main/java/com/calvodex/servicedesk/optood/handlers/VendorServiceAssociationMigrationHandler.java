/*
 * Migrates a vendor-service association record and renames it for the target API. getData fetches
 * the record through OPtoODMigrationUtil and moves it from the vendor_service_association key to
 * service_vendor_association. getTransformedEntityData then renames the nested vendor_service to
 * service, and that service's type to service_type. The naming methods and getMetaDataJSON report
 * the target names, so the JSON key and the metadata agree.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VendorServiceAssociationMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(VendorServiceAssociationMigrationHandler.class.getName());
    public VendorServiceAssociationMigrationHandler() {
        logger.log(Level.INFO," VendorServiceAssociationMigrationHandler instantiated");
    }

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
        if(entityData.has("vendor_service_association")){
            entityData.put("service_vendor_association",entityData.get("vendor_service_association"));
            entityData.remove("vendor_service_association");
        }
        return getTransformedEntityData(entityData);
    }
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getTransformedEntityData instantiated from vendor service association migration class  ");
        // Reads the key that getData renamed and edits the object in place, so the returned
        // entityData carries the changes.
        JSONObject entityJSON = (JSONObject) entityData.get("service_vendor_association");
        if(entityJSON.has("vendor_service")){
            entityJSON.put("service",entityJSON.get("vendor_service"));
            entityJSON.remove("vendor_service");
            // Example: {vendor_service: {type: X}} becomes {service: {service_type: X}}.
            if(entityJSON.getJSONObject("service").has("type")){
                entityJSON.getJSONObject("service").put("service_type",entityJSON.getJSONObject("service").get("type"));
                entityJSON.getJSONObject("service").remove("type");
            }
        }
        return entityData;
    }


    public String getPluralName() throws Exception {
        // Any other entity name falls back to the inherited plural name.
        if (entityName.equals("vendor_service_association")){
            return "service_vendor_associations";
        }
        return super.getPluralName();
    }

    public String getEntityJsonName() throws Exception {
        // Any other entity name falls back to the inherited JSON name.
        if (entityName.equals("vendor_service_association")){
            return "service_vendor_association";
        }
        return super.getEntityJsonName();
    }
    /**
     * Returns metadata naming service_vendor_association whatever url or entityName is passed.
     */
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = new JSONObject();
        meta.put("entity", "service_vendor_association");
        return meta;
    }
}
