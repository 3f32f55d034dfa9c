/*
 * Configures additional fields for association modules, which are backed by relationship entities.
 * fieldsAuthorization refuses direct API calls that are not convenience operations. It then
 * resolves the relationship's entity id from the field mapping (on DELETE) or from the bean, runs
 * AssociationUtil's update check, and hands the final decision to that module's
 * InstanceRelationshipHandler. On DELETE it stores the entity id as the request's transient
 * "entity_id", which updateFieldsCount reads back when recounting. updateFieldsCount writes
 * TOTAL_FIELDS into EntityCategoryConfig, either per entity or for the whole category, depending
 * on the category's field_shareable setting.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceRelationshipHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;

public class AssociationUDFAgent extends DefaultUDFAgent {

    public AssociationUDFAgent(String category) {
        super(category);
    }

    @Override
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Long moduleRelId = null;
        // Requests that are not from the web client must name a convenience operation; otherwise
        // they fail with 4002.
        if (!apiRequest.isFromWebClient() && apiRequest.convenienceOperationName == null) {
            throw new SDPAPIException(4002);
        }
        if (apiRequest.operation.equals(EntityOperation.DELETE)) {
            List<Long> entities = CustomModuleUtil.getEntitiesForField(eob.getId());
            // A field mapped to no entity has nothing to authorize against, so the delete goes
            // ahead without further checks.
            if (entities.size() == 0) {
                return;
            }
            moduleRelId = entities.get(0);
            // Cached so that updateFieldsCount can recount the right entity after the field's
            // mapping is gone.
            apiRequest.setTransientValue("entity_id", moduleRelId);
        }
        if (eob != null && eob.has("module") && (eob.getJSONObject("module").has("id") || eob.getJSONObject("module").has("name"))) {
            // A module id on the bean wins over a module name, and either one replaces the id
            // found on DELETE.
            moduleRelId = eob.getJSONObject("module").has("id") ? eob.getJSONObject("module").getLong("id") : SDModuleUtil.getEntityID(eob.getJSONObject("module").getString("name")).longValue();
        }
        if (moduleRelId != null) {
            // The update check runs before the handler's own field authorization. The cast assumes
            // the module's handler is an InstanceRelationshipHandler.
            AssociationUtil.getInstance().checkAllowedToUpdate(moduleRelId);
            SDModule module = SDModuleUtil.getModuleDetails(moduleRelId);
            InstanceRelationshipHandler instanceRelationship = (InstanceRelationshipHandler)module.getHandlerInstance();
            instanceRelationship.udfFieldAuthorization(info, eob, apiRequest);
        }
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        Long entityId = udfBean.has("module")?udfBean.getEntityBeanObject("module").getId():null;
        EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId(), entityId);
        if (categoryConfigBean == null) {
            throw new SDPAPIException(4004);
        }
        // Association fields always use current_table, whatever their field type.
        String tableName = categoryConfigBean.optString("current_table");
        return tableName;
    }
    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        // Display names must be unique among association fields.
        return true;
    }

    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean) throws Exception {
        final Long entityId;
        final Long categoryId = categoryBean.getId();
        final APIRequest apiRequest = APIContext.getAPIRequest();
        // The category's field_shareable setting chooses between counting per entity and counting
        // across the whole category.
        final Boolean isFieldSharable = (Boolean)AdditionalFieldUtil.getConfig(CustomModuleUtil.getCategoryName(categoryId), "field_shareable");
        if (apiRequest.operation == EntityOperation.DELETE && apiRequest.getTransientValue("entity_id") != null) {
            entityId = (Long)apiRequest.getTransientValue("entity_id");
        }
        else {
            entityId = (udfBean != null && udfBean.has("module"))?udfBean.getEntityBeanObject("module").getId():null;
            if (apiRequest.isBulkOperation() && apiRequest.getTransientValue("entity_id") == null) {
                apiRequest.setTransientValue("entity_id", entityId);
            }
        }
        // Non-shareable fields are counted per entity; otherwise the count covers the whole category
        if (entityId != null && !isFieldSharable) {
            // Counts the field ids mapped to this entity whose alias is in the category and whose
            // IS_UDF is not false. For example, three such fields on entity 5 set TOTAL_FIELDS to
            // 3 on the (category, 5) config row only.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID").count());
            Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            final Join join = new Join("EntityFieldMapping", "ColumnAliases", new String[] { "FIELD_ID" }, new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.valueOf(false), QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            final long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
            final UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
            updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL)));
            updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
            DataAccessUtil.getInstance().update(updateQuery);
        }else {
            // Shareable fields, and any request with no resolved entity, are counted across the
            // category's UDF aliases from all helpdesk data.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.valueOf(true), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            final DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);
            final long totalFields = dataObject.getRowsAsStream("ColumnAliases").count();
            final UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
            // Only CATEGORY_ID is filtered here, so every config row of the category receives the
            // same total.
            updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
            DataAccessUtil.getInstance().update(updateQuery);
        }
    }
}
