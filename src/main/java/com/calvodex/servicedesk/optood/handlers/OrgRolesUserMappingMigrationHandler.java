/*
 * Migrates the links between users and organization roles. getTransformedEntityData stores the
 * role id as a transient value and rewraps the user as {"org_role": {"associated_user": {"user":
 * ...}}}. getMetaDataJSON reads that transient value to build the role's associated_users URL, so
 * the transform must run first for the same record.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OrgRolesUserMappingMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(OrgRolesUserMappingMigrationHandler.class.getName());

    public OrgRolesUserMappingMigrationHandler(){
        logger.log(Level.INFO,"OrgRolesUserMappingMigrationHandler instantiated");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);

        JSONObject orgRole = entityJSON.getJSONObject("org_role");
        Long orgRoleid = orgRole.getLong("id");

        // Kept on entityDetails so getMetaDataJSON can build the URL and identifier from it.
        entityDetails.setTransientValue("orgrole_id",orgRoleid);


        JSONObject user = entityJSON.getJSONObject("user");
        JSONObject associated_user = new JSONObject();
        associated_user.put("user",user);
        JSONObject newEntityJSON = new JSONObject();
        newEntityJSON.put("associated_user", associated_user);
        // The original entry is replaced, so only the user object is sent and every other field of
        // the mapping is dropped.
        entityData.remove(this.entityName);
        entityData.put("org_role",newEntityJSON);

        return entityData;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = new JSONObject();
        meta.put("entity", entityName);
        // The url argument is not used; for example, role id 7 gives
        // "org_roles/7/associated_users".
        meta.put("url", "org_roles/"+entityDetails.getTransientValue("orgrole_id")+"/associated_users");
        meta.put("isCustomOperation", true);
        meta.put("identifier", entityDetails.getTransientValue("orgrole_id"));

        return meta;
    }
}
