/*
 * Looks up the configuration row for a category in the cached entity data and returns it as a bean
 * for the current API request. A row for the current helpdesk is tried first. Failing that, a row
 * whose HELPDESKID is null is used. If neither exists, the miss is logged and SDPAPIException 4004
 * is thrown.
 */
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

public class EntityCategoryConfigHandler extends CachedEntityHandler {

	public EntityCategoryConfigHandler(Entity entity) {
		super(entity);
	}
	
	public EntityBeanObject getEntityCategoryConfigBean(long categoryId) throws Exception {
		DataObject dataObject = getFromCache();
		
		Criteria categoryCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		// Both criteria are ANDed, so only a row matching the category and the current helpdesk is
		// selected here.
		Criteria helpDeskCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		
		DataObject entityDO = dataObject.getDataObject("EntityCategoryConfig", categoryCriteria.and(helpDeskCriteria));
		if (entityDO == null || entityDO.isEmpty()) {
			// The category criteria is reused unchanged and only the helpdesk condition switches
			// to null.
			helpDeskCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "HELPDESKID"), null, QueryConstants.EQUAL);
			
			entityDO = dataObject.getDataObject("EntityCategoryConfig", categoryCriteria.and(helpDeskCriteria));
			// Reached only when both the helpdesk-specific and the null-helpdesk lookups come back
			// null or empty.
			if (entityDO == null || entityDO.isEmpty()) {
				LOGGER.severe("Entity category config not available for category: " + categoryId + " and portal: " + MDHThreadLocal.getHelpdesk());
				throw new SDPAPIException(4004);
			}
		}
		return convertToJSON(APIContext.getAPIRequest(), entityDO);
	}
}
