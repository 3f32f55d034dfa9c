/*
 * Deletes and reads layout sections for the v3 API, choosing between unlinking a section from one
 * layout and removing the section itself. handleDelete looks at the grandparent entity in the
 * navigation path, which is either a template or a module, and at the section's mapped entity to
 * decide which to do. It then writes the change, logs the delete and refreshes the cache when the
 * entity is cacheable. getSelectQueryForEntityGet narrows the fetch of sub-form sections to their
 * LayoutSectionMapping row, for either the layout in the URL or the custom module's layout, so one
 * section id resolves per layout.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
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
        Long id = (Long) apiRequest.inputData.getCurrentEntityID();
        NavigationInfo grandParent = apiRequest.navigationInfo.getGrandParentInfo();
        Long mappedEntityId = entityJSON.getEntityBeanObject("entity").getId();
        boolean deleteMapping = false;
        // Under a template, only a common section mapped to the templating entity is unlinked; any
        // other section is deleted outright.
        if (grandParent.getParentEntity().isDescendantOf(Entity.getByName("template"))) {
            Long moduleId = TemplateUtil.getTemplatingEntityId(grandParent.getParentEntity().getName());
            deleteMapping = entityJSON.optBoolean("is_common") && mappedEntityId.equals(moduleId);
        } else if (grandParent.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
            Long moduleId = grandParent.getParentId();
            // Under a module, a section mapped to that module or to any of its parent modules is
            // unlinked rather than deleted.
            deleteMapping = mappedEntityId.equals(moduleId) || CustomModuleUtil.getParentModules(moduleId).contains(mappedEntityId);
        }

        // Sub-form sections override the decision above: one mapped to the grandparent itself is
        // deleted, and one mapped elsewhere is only unlinked; e.g. with grandparent 12, entity id
        // 12 deletes the row while entity id 40 removes the mapping.
        if (entityJSON.getBoolean("is_subform")) {
            Long entityId = entityJSON.getJSONObject("entity").getLong("id");
            if(apiRequest.navigationInfo.getGrandParentInfo().getParentId().equals(entityId)){
                deleteMapping=false;
            }else{
                deleteMapping=true;
            }
        }

        if(deleteMapping){
            // only unlink the section from the current layout
            Long parentID = (Long) apiRequest.navigationInfo.getParentId();
            Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), parentID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), id, 0));
            // The mapping row is looked up inside the loaded entityDO by layout and section ids,
            // so it must already be part of that data object.
            Row rowToBeDeleted = entityDO.getRow("LayoutSectionMapping",criteria);
            entityDO.deleteRow(rowToBeDeleted);
        }
        else {
            // A row with only the identifier value set marks the section itself for deletion.
            Row rowToBeDeleted = new Row(idField.getTableName());
            rowToBeDeleted.set(idField.getColumnName(), id);
            entityDO.deleteRow(rowToBeDeleted);
        }
        // Changes are persisted before logging and cache handling, so both run after the delete is
        // written.
        DataAccessUtil.getInstance().update(entityDO);
        populateSystemLog(entityJSON, EntityOperation.DELETE);
        if(entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
        }
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery selectQueryForEntityGet = super.getSelectQueryForEntityGet(id);
        // Only sub-form sections get layout-specific criteria; for other sections the parent's
        // query is returned unchanged.
        Criteria criteria = new Criteria(new Column("SectionConfig","IS_SUBFORM"), true, 0);
        criteria= criteria.and(new Criteria(new Column("SectionConfig","SECTION_ID"), id, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get("SectionConfig", criteria);
        if (!dataObject.isEmpty()){
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Under a layout, the parent's criteria is replaced by one on that layout id and this
            // section id.
            if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() !=null && apiRequest.navigationInfo.getParentEntity().getName().equals("layout")) {
                selectQueryForEntityGet.setCriteria(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), apiRequest.navigationInfo.getParentId(), 0));
                selectQueryForEntityGet.setCriteria(selectQueryForEntityGet.getCriteria().and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, 0)));
            }
            else if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId()!=null
                    && apiRequest.navigationInfo.getParentEntity().getName().equals("custom_module")){
                // For a GET under a custom module, the module's first mapped layout supplies the
                // layout id; with no mapping the criteria stay as the parent built them.
                criteria = new Criteria(new Column("EntityLayoutMapping", "ENTITY_ID"), apiRequest.navigationInfo.getParentId(), 0);
                dataObject = DataAccessUtil.getInstance().get("EntityLayoutMapping", criteria);
                if (!dataObject.isEmpty()) {
                    Long layoutId = dataObject.getFirstRow("EntityLayoutMapping").getLong("LAYOUT_ID");
                    selectQueryForEntityGet.setCriteria(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), layoutId, 0));
                    selectQueryForEntityGet.setCriteria(selectQueryForEntityGet.getCriteria().and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, 0)));
                }
            }
            // An update still needs criteria when the query has none; then the section id alone is
            // used, plus the layout id when the parent is a layout.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
                Criteria queryCriteria = selectQueryForEntityGet.getCriteria();
                if (queryCriteria == null) {
                    queryCriteria = new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, 0);
                    if (apiRequest.navigationInfo != null && (apiRequest.navigationInfo.getParentId() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("layout"))) {
                        queryCriteria = queryCriteria.and(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), apiRequest.navigationInfo.getParentId(), 0));
                    }
                }
                selectQueryForEntityGet.setCriteria(queryCriteria);
            }
        }
        return selectQueryForEntityGet;
    }


}
