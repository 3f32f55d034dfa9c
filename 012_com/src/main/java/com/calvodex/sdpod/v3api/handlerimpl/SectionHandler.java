/*
 * Deletes a layout section in one of two ways: it removes only the section's link to its layout,
 * or it deletes the section row itself. Which one depends on the owner two steps up the navigation
 * path, a template or a module, and on which entity the section belongs to. The change is saved,
 * logged, and passed to the cache for cacheable entities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

public class SectionHandler extends DefaultEntityHandler {

    public SectionHandler(Entity entity) {

        super(entity);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        
        // The parent is the layout, whose id matches LAYOUT_ID in the mapping; the grandparent is
        // the template or module that owns it.
        NavigationInfo grandParent = apiRequest.navigationInfo.getGrandParentInfo();
        Long mappedEntityId = entityJSON.getEntityBeanObject("entity").getId();
        
        boolean deleteMapping = false;
        // Under a template, only the link is removed when the section is common and belongs to the
        // templating entity's module.
        if( grandParent.getParentEntity().isDescendantOf(Entity.getByName("template")) ){
            Long moduleId = TemplateUtil.getTemplatingEntityId(grandParent.getParentEntity().getName());
            deleteMapping = entityJSON.optBoolean("is_common") && mappedEntityId.equals(moduleId);
        }
        else if( grandParent.getParentEntity().isDescendantOf(Entity.getByName("module")) ){
            Long moduleId = grandParent.getParentId();
            deleteMapping = mappedEntityId.equals(moduleId) || CustomModuleUtil.getParentModules(moduleId).contains(mappedEntityId);
        }
        
        // When neither case applies, including a grandparent that is neither a template nor a
        // module, the section row is deleted by id.
        if(deleteMapping){
            Long parentID = apiRequest.navigationInfo.getParentId();
            Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), parentID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), id, QueryConstants.EQUAL));
            Row rowToBeDeleted = entityDO.getRow("LayoutSectionMapping", criteria);
            entityDO.deleteRow(rowToBeDeleted);
        }
        else{
            Row rowToBeDeleted = new Row(idField.getTableName());
            rowToBeDeleted.set(idField.getColumnName(), id);
            entityDO.deleteRow(rowToBeDeleted);
        }
        
        // Saves the pending deletion before the log and cache steps, so neither runs if the save
        // fails.
        DataAccessUtil.getInstance().update(entityDO);
        
        populateSystemLog(entityJSON, EntityOperation.DELETE);
        // Only cacheable entities have the deleted section passed to the cache handler.
        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
        }
    }
}
