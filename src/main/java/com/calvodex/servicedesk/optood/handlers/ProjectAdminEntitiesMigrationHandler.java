/*
 * Handles project admin entities, and only the entity named project_status is changed; others pass
 * through untouched. For project_status, the attribute map renames completed to in_progress.
 * getTransformedEntityData reads that map and negates the boolean while renaming, so the two
 * methods must agree. The safe string list is shared by all these entities, with one extra field
 * for project_status.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectAdminEntitiesMigrationHandler extends DefaultEntityMigrationHandler{
    private static Logger logger = Logger.getLogger(ProjectAdminEntitiesMigrationHandler.class.getName());

    public ProjectAdminEntitiesMigrationHandler(){
        logger.log(Level.INFO,"ProjectAdminEntitiesMigrationHandler instantiated");
    }
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        if("project_status".equals(entityName)) {
            Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
            if (optoodAttributeMap != null) {
                JSONObject entityJSON = (JSONObject) entityData.get(entityName);
                for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
                    String attributeName = entry.getKey();
                    if (entityJSON.has(attributeName)) {
                        // the renamed attribute holds the negated value
                        boolean in_progress = entityJSON.getBoolean(attributeName);
                        in_progress = !in_progress;
                        entityJSON.put(entry.getValue(), in_progress);
                        entityJSON.remove(attributeName);
                    }
                }
            }
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // Stays null for every other entity name, so callers of this map must handle null.
        Map<String, String> renamedAttributes = null;
        if("project_status".equals(entityName)) {
            renamedAttributes = new HashMap<String, String>();
            renamedAttributes.put("completed","in_progress");
        }
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        // internal_name is added to the list only for project_status.
        if("project_status".equals(entityName)) {
            list.add("internal_name");
        }
        return list;
    }
}
