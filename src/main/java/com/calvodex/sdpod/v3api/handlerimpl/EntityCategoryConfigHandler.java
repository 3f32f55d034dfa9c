package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * Reads EntityCategoryConfig from the cached DataObject, scoped to the helpdesk in MDHThreadLocal.
 */
public class EntityCategoryConfigHandler extends CachedEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    private static final Logger LOGGER = Logger.getLogger(EntityCategoryConfigHandler.class.getName());

    /**
     * Looks up at category level with a null entity id. A missing config is logged and raised as
     * SDPAPIException 4004 instead of returning null.
     */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId) throws Exception{
        EntityBeanObject ebo = getEntityCategoryConfigBean(categoryId, null);
        if(ebo == null){
            LOGGER.severe("Entity category config not available for category: "+categoryId+" and portal: "+MDHThreadLocal.getHelpdesk());
            throw new SDPAPIException(4004);
        }
        return ebo;
    }

    /**
     * Matches on category, entity and the current helpdesk. If nothing matches, it retries with a
     * null HELPDESKID as the default row, and then with the category's own row (no entity). It
     * returns null only when all lookups miss.
     */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long entityId) throws Exception{
        DataObject dataObject = getFromCache();
        Criteria categoryCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        Criteria helpDeskCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
        DataObject entityDO = dataObject.getDataObject("EntityCategoryConfig", categoryCriteria.and(helpDeskCriteria));
        if(entityDO == null || entityDO.isEmpty()){
            //Loading Default Category if Category from Portal is not found
            helpDeskCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "HELPDESKID"), null, QueryConstants.EQUAL);
            entityDO = dataObject.getDataObject("EntityCategoryConfig", categoryCriteria.and(helpDeskCriteria));
            if (entityDO == null || entityDO.isEmpty()) {
                // A module without a configuration of its own keeps its fields in its category's
                // tables: the category's row (no entity) of the portal, else the default one.
                if (entityId == null) {
                    return null;
                }
                return getEntityCategoryConfigBean(categoryId, null);
            }
        }
        return convertToJSON(APIContext.getAPIRequest(), entityDO);
    }

}
