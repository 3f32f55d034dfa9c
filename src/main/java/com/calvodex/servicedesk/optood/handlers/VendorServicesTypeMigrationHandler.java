/*
 * Migrates a vendor service type record as the target API's service_type entity. getData fetches
 * the record through OPtoODMigrationUtil and moves it from the vendor_service_type key to
 * service_type. getTransformedEntityData returns the data without changes. For vendor_service_type
 * the naming methods return service_type and services_types, and otherwise they use the inherited
 * names.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VendorServicesTypeMigrationHandler extends DefaultEntityMigrationHandler{
    private static Logger logger = Logger.getLogger(VendorServicesTypeMigrationHandler.class.getName());

    public VendorServicesTypeMigrationHandler(){
        logger.log(Level.INFO,"VendorServicesTypeMigrationHandler instantiated");
    }

    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
        // When the source key is absent, the response passes to the transform unchanged.
        if(entityData.has("vendor_service_type")){
            logger.log(Level.INFO,"inside the if condition of get data () ");
            entityData.put("service_type",entityData.get("vendor_service_type"));
            entityData.remove("vendor_service_type");
        }
        return getTransformedEntityData(entityData);
    }
    /**
     * Returns entityData as received, so the record's fields keep their source names.
     */
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        JSONObject entityJSON = (JSONObject) entityData.get("service_type");
        return entityData;
    }

    public String getPluralName() throws Exception {
        // Any other entity name falls back to the inherited plural name.
        if (entityName.equals("vendor_service_type")){
            return "services_types";
        }
        return super.getPluralName();
    }

    public String getEntityJsonName() throws Exception {
        if (entityName.equals("vendor_service_type")){
            return "service_type";
        }
        return super.getEntityJsonName();
    }
    /**
     * Returns metadata naming service_type whatever url or entityName is passed.
     */
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = new JSONObject();
        meta.put("entity", "service_type");
        return meta;
    }
}
