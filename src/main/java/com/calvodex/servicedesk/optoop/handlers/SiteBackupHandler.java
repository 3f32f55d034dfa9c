/*
 * Backs up an entity by looking up its metadata by name and collecting the ids of all its records
 * through the entity's API path.
 */
package com.calvodex.servicedesk.optoop.handlers;

public class SiteBackupHandler extends ExportInstanceAPIHandler {

    @Override
    protected void backupModuleSpecialOperation(String entityName) throws Exception {
        InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(entityName);
        // Only the entity name and path are passed; the other arguments are null.
        getEntityIdsForGetAllEntities(entityName,null,instanceEntity.getAPIEntityObj().getPath(),null);
    }
    
}
