/*
 * Deletes layout sections and builds their fetch queries. A shared or subform section may belong
 * to several layouts, so both paths must tell apart deleting the section from detaching it from
 * one layout. Deletion inspects the grandparent in the navigation path (a template or a module) to
 * make that choice, then persists the change, logs it and refreshes the cache. Fetching a subform
 * section is scoped to one LayoutSectionMapping row, taken from the parent layout or from a custom
 * module's layout.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

public class SectionHandler extends DefaultEntityHandler{
    public SectionHandler(Entity entity){
        super(entity);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        NavigationInfo grandParent = apiRequest.navigationInfo.getGrandParentInfo();
        Long mappedEntityId = entityJSON.getEntityBeanObject("entity").getId();
        boolean deleteMapping = false;
        // For a template grandparent, the owning module id is looked up from the template entity's
        // name. For a module grandparent, the grandparent id is used directly. Any other
        // grandparent leaves deleteMapping false.
        if (grandParent.getParentEntity().isDescendantOf(Entity.getByName("template"))) {
            Long moduleId = TemplateUtil.getTemplatingEntityId(grandParent.getParentEntity().getName());
            // A common or subform section mapped to another entity is only detached. For example,
            // with grandparent module 5 and section entity 7, only the mapping is removed; if the
            // section entity is also 5, the section row is deleted.
            deleteMapping  = (entityJSON.optBoolean("is_common") || entityJSON.optBoolean("is_subform")) && !mappedEntityId.equals(moduleId);
        }
        else if (grandParent.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
            Long moduleId = grandParent.getParentId();
            deleteMapping  = (entityJSON.optBoolean("is_common") || entityJSON.optBoolean("is_subform")) && !mappedEntityId.equals(moduleId);
        }
        if(deleteMapping){
            Long parentID = apiRequest.navigationInfo.getParentId();
            Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), parentID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), id, QueryConstants.EQUAL));
            // The mapping row is looked up inside entityDO, so entityDO must already hold the
            // LayoutSectionMapping row for this layout and section.
            Row rowToBeDeleted = entityDO.getRow("LayoutSectionMapping", criteria);
            entityDO.deleteRow(rowToBeDeleted);
        }
        else{
            // A row carrying only the identifier value is enough for deleteRow to target the
            // section row.
            Row rowToBeDeleted = new Row(idField.getTableName());
            rowToBeDeleted.set(idField.getColumnName(), id);
            entityDO.deleteRow(rowToBeDeleted);
        }

        // The changes made to entityDO take effect only through this update.
        DataAccessUtil.getInstance().update(entityDO);
        populateSystemLog(entityJSON, EntityOperation.DELETE, null);

        if (entity.isCacheable()) {
            // The cache is updated only for cacheable entities, after the database change.
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
        }
    }
    @Override
    public SelectQuery getSelectQueryForEntityGet(final Long id) throws Exception {
        final SelectQuery selectQueryForEntityGet = super.getSelectQueryForEntityGet(id);
        Criteria criteria = new Criteria(new Column("SectionConfig", "IS_SUBFORM"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("SectionConfig", "SECTION_ID"), id, QueryConstants.EQUAL));
        // Only sections flagged IS_SUBFORM get layout-scoped criteria. Other sections keep the
        // base query as it is.
        DataObject dataObject = DataAccessUtil.getInstance().get("SectionConfig", criteria);
        if(!dataObject.isEmpty()){
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("layout")){
                // setCriteria replaces any criteria from the base query, so the result is pinned
                // to this layout's mapping row for the section.
                selectQueryForEntityGet.setCriteria(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
                selectQueryForEntityGet.setCriteria(selectQueryForEntityGet.getCriteria().and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, QueryConstants.EQUAL)));
            }
            else if(apiRequest.operation.equals(EntityOperation.GET)) {
                // For a GET under a custom module, the module's layout comes from the first
                // EntityLayoutMapping row. With no mapping row, the criteria stay unchanged.
                if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("custom_module")) {
                    criteria = new Criteria(new Column("EntityLayoutMapping", "ENTITY_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
                    dataObject = DataAccessUtil.getInstance().get("EntityLayoutMapping", criteria);
                    if (!dataObject.isEmpty()) {
                        Long layoutId = dataObject.getFirstRow("EntityLayoutMapping").getLong("LAYOUT_ID");
                        selectQueryForEntityGet.setCriteria(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
                        selectQueryForEntityGet.setCriteria(selectQueryForEntityGet.getCriteria().and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, QueryConstants.EQUAL)));
                    }
                }
            }
            // For UPDATE, existing criteria are kept. Only when none exist is the query restricted
            // to this section's mapping rows, further narrowed to the parent layout when the
            // request comes through a layout.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
                Criteria queryCriteria = selectQueryForEntityGet.getCriteria();
                if(queryCriteria == null) {
                    queryCriteria = new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), id, QueryConstants.EQUAL);
                    if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("layout")) {
                        queryCriteria = queryCriteria.and(new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
                    }
                }
                selectQueryForEntityGet.setCriteria(queryCriteria);
            }
        }
        return selectQueryForEntityGet;
    }

}
