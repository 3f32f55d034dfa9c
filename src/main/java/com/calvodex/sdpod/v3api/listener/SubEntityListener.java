/*
 * Keeps a parent module's shared mapping table in step with its sub-entity records and hands each
 * event on to the sub-entity's own handler. On add, beforeDBEvent asks that handler for a table
 * name for the parent. If it gets one, it writes table_name, column_name and relational_mapping
 * onto the new bean, then either extends the existing table or creates it. On delete,
 * beforeDBEvent checks the field's usage in the parent module. afterDBEvent removes the table or
 * column on delete, then calls the handler's postDB for every event type.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

/**
 * Listener for sub-entity records. Before an add it builds or extends the parent-child mapping
 * table, and after a delete it drops the table recorded on the record, or only the record's
 * column while other sub-entities still use the table.
 */
public class SubEntityListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        // A delete is read from the pre-delete bean and every other type from the new bean, so
        // both the drop below and the handler lookup find table_name and sub_entity.
        EntityBeanObject entityBeanObject = eventType != EventType.DELETE ? event.new_beanobj : event.old_ro_beanobj;

        // Only records whose add produced a mapping table carry "table_name", so others skip the
        // drop. The parent's sub-entities share the table, so while another still maps to it only
        // this record's column is removed.
        if (event.getType().equals(EventType.DELETE) && !entityBeanObject.isNull("table_name")) {
            String tablename = entityBeanObject.getString("table_name");
            if (DataAccessUtil.getInstance().get("SubEntityMapping", new Criteria(Column.getColumn("SubEntityMapping", "TABLE_NAME"), tablename, QueryConstants.EQUAL)).isEmpty()) {
                DynamicMetaDataUtil.dropTable(tablename);
            } else {
                DynamicMetaDataUtil.removeColumn(tablename, entityBeanObject.getString("column_name"));
            }
        }

        // This runs for every event type, not only delete, and the handler is chosen from the
        // sub_entity name on the bean picked above.
        String subEntityName = entityBeanObject.getJSONObject("sub_entity").getString("name");
        SDSubEntityEnum.fromString(SDModuleUtil.getModuleDetails(subEntityName)).postDB(event);
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType eventType = event.getType();

        if (eventType == EventType.ADD) {
            handleAddEvent(event);
        } else if (eventType == EventType.DELETE) {
            // The navigation parent id is turned into an entity name and then into module details,
            // so the usage check runs against the parent module and the record's name.
            Long parentID = event.request.navigationInfo.getParentId();
            SDModule module = SDModuleUtil.getModuleDetails(SDModuleUtil.getEntityName(parentID));
            EntityBeanObject subEntityBean = event.old_ro_beanobj;

            AdditionalFieldUtil.checkFieldUsageInFeature(module, subEntityBean.getString("name"));
        }
    }

    private void handleAddEvent(EntityEvent event) throws Exception {
        Long parentID = event.request.navigationInfo.getParentId();
        EntityBeanObject subEntityBean = event.new_beanobj;
        // This links the record to its parent with a module bean that carries only the id, so a
        // parent id of 5 builds {'id':5}.
        subEntityBean.put("parent_entity", EntityBeanObject.getNewBeanObject(Entity.getByName("module"),new JSONObject("{'id':"+parentID+"}")));
        String subEntityName = SDModuleUtil.getEntityName(subEntityBean.getJSONObject("sub_entity").getLong("id"));

        // The identifier fields supply the table and column names from which the reference columns
        // and foreign keys are built.
        Field parentId = Entity.getByName(SDModuleUtil.getEntityName(parentID)).getIdentifierField();
        Field childId = Entity.getByName(subEntityName).getIdentifierField();

        // A null name means the handler wants no mapping table, so only the sub-form check at the
        // end runs.
        String tableName = SDSubEntityEnum.fromString(SDModuleUtil.getModuleDetails(subEntityName)).getMappingTableName(parentID);

        if (tableName != null) {
            subEntityBean.put("table_name", tableName);

            // The child column is the child identifier column plus a suffix, so an identifier
            // column X gives X_C_REF in both column_name and relational_mapping.
            subEntityBean.put("column_name", childId.getColumnName() + "_C_REF");
            // The handler reads the two as one "table.column" mapping.
            subEntityBean.put("relational_mapping", tableName + "." + childId.getColumnName() + "_C_REF");

            // If the table exists, only a BIGINT(19) child reference column is added, with a
            // foreign key to the child's table; the parent and helpdesk columns are left as they
            // are.
            if (MetaDataUtil.getTableDefinitionByName(tableName) != null) {
                DynamicMetaDataUtil.addDynamicColumn(tableName, childId.getColumnName() + "_C_REF", "BIGINT", 19, null, false);
                DynamicMetaDataUtil.addForeignKey(tableName, childId.getTableName(), childId.getColumnName() + "_C_REF", childId.getColumnName(), 1);
            } else {
                // A new table gets a parent reference column (suffix _P_REF) and a child reference
                // column (suffix _C_REF), and then the helpdesk column below.
                DynamicMetaDataUtil.createMappingTable(tableName, parentId.getTableName(), childId.getTableName(), parentId.getColumnName() + "_P_REF", childId.getColumnName() + "_C_REF");

                Long helpDeskId = MDHThreadLocal.getHelpdesk();
                // A negative helpdesk id, such as -1, makes HELPDESKID nullable and passes null.
                // An id of 7 makes the column non-nullable and passes 7.
                boolean isNullable = helpDeskId < 0;

                DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 19, helpDeskId < 0 ? null : helpDeskId, isNullable);
                DynamicMetaDataUtil.addForeignKey(tableName, "HelpDeskDetails", "HELPDESKID", "ID", 1);
            }
        }
        // Sub-form sub-entities get add_reference_entity set to "after" whether or not a mapping
        // table was made above.
        if(SDModuleUtil.getModuleDetails(subEntityName).getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM){
            subEntityBean.put("add_reference_entity","after");
        }
    }
}
