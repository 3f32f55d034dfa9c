/*
 * Migrates project members. Data is fetched for each member in the context of its parent entity,
 * and the response's member object is moved under this handler's entity name.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectMemberMigrationHandler extends DefaultEntityMigrationHandler{
    private static Logger logger = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());

    public ProjectMemberMigrationHandler(){
        logger.log(Level.INFO,"ProjectMemberMigrationHandler instantiated");
    }

    /**
     * For an entity name "x" this returns "xs".
     */
    @Override
    public String getPluralName() throws Exception {
        return entityName+"s";
    }

    /**
     * Fetches the response for this member's key together with the parent entity's name and key,
     * then applies the transformation below.
     */
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName,entityDetails.getPrimaryKeyValue(),parentEntityDetails.getEntityName(),parentEntityDetails.getPrimaryKeyValue(), null, null, entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // get throws if the response has no member key. The object is stored under entityName
        // before member is removed, so the data is not lost between the two steps.
        JSONObject entityJSON = (JSONObject) entityData.get("member");
        entityData.put(entityName,entityJSON);
        entityData.remove("member");
        return entityData;
    }
}
