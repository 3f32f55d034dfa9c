/*
 * Creates and removes the storage behind a sub-entity of a custom module. On add, before the
 * write, it picks an unused SUB_ENTITY_MAP_n table name, records it in the bean's
 * relational_mapping and creates that table. On delete, beforeDBEvent rejects non-removable
 * sub-entities and stores the child record ids and the field id as transient request values.
 * afterDBEvent reads those values to bulk-delete the records, drop the mapping table and remove
 * the field's mapping and alias rows, so it relies on beforeDBEvent having run on the same
 * request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.SubEntityBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.BidiMap;

public class SubEntityListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(event.getType().equals(EventType.DELETE)) {

            //delete all the associated records for sub entity module
            SubEntityBean oldSubEntityBean = (SubEntityBean)event.old_ro_beanobj;

            // Set by beforeDBEvent only when the mapping table had rows; null or empty means there
            // are no child records to delete.
            List<Long> subEntityRecordIdsToDelete = (List)event.request.getTransientValue("subEntityRecordIdsToDelete");
            if(subEntityRecordIdsToDelete != null && !subEntityRecordIdsToDelete.isEmpty()) {
                Long[] ids = subEntityRecordIdsToDelete.toArray(new Long[subEntityRecordIdsToDelete.size()]);
                String subEntityName = CustomModuleUtil.getEntityName(oldSubEntityBean.getSubEntity().getLong("id"));
                // Records are deleted through the sub-entity's own API as the system user, before
                // its mapping table is dropped.
                SDPAPIUtil.invokeBulkDelete(subEntityName, ids, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null, false);
            }

            //remove the associated tables if pre checks issue passes
            if(oldSubEntityBean.getRelationalMapping() != null) {
                // relational_mapping has the form table.column, so the part before the first dot
                // is the mapping table.
                String tableName = oldSubEntityBean.getRelationalMapping().split("\\.")[0];
                CustomModuleUtil.dropTable(tableName);
            }

            Long fieldIdToDelete  = (Long)event.request.getTransientValue("fieldIdToDelete");
            // Null when the relational mapping was absent or when the parent's field map had no
            // entry for the sub-entity's name.
            if(fieldIdToDelete != null) {
                Criteria criteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIdToDelete, 0);
                DataAccessUtil.getInstance().delete(criteria);

                criteria = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldIdToDelete, 0);
                DataAccessUtil.getInstance().delete(criteria);
            }

        }
    }

    /**
     * Probes SUB_ENTITY_MAP_1, _2 and so on until a name has no table definition. For example,
     * with _1 and _2 defined it returns SUB_ENTITY_MAP_3. The first gap is reused, so with only _2
     * defined it returns _1.
     */
    private String getMappingTableName() throws MetaDataException {
        int i = 1;
        String table =  "SUB_ENTITY_MAP";
        String tableName = table + "_" + i;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        while (td != null) {
            i++;
            tableName = table + "_" + i;
            td = MetaDataUtil.getTableDefinitionByName(tableName);
        }
        return tableName;
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(event.getType().equals(EventType.ADD)) {
            Long parentID = event.request.navigationInfo.getParentId();
            SubEntityBean subEntityBean = (SubEntityBean) event.new_beanobj;

            // A sub-entity can be given by id or by name; the id wins when present.
            String subEntityName = subEntityBean.getSubEntityID() != null ? CustomModuleUtil.getEntityName(subEntityBean.getSubEntityID()) : subEntityBean.getSubEntityName();

            Field parentId = Entity.getByName(CustomModuleUtil.getEntityName(parentID)).getIdentifierField();
            Field childId = Entity.getByName(subEntityName).getIdentifierField();
            String tableName = getMappingTableName();
            // The child reference column is the child's identifier column plus _C_REF, and the
            // parent's is the parent identifier column plus _P_REF. For example, a child column ID
            // in SUB_ENTITY_MAP_3 gives SUB_ENTITY_MAP_3.ID_C_REF.
            subEntityBean.put("relational_mapping", tableName + "." + childId.getColumnName() + "_C_REF");
            CustomModuleUtil.createMappingTable(tableName, parentId.getTableName(), childId.getTableName(), parentId.getColumnName() + "_P_REF", childId.getColumnName() + "_C_REF");
        }

        if(event.getType().equals(EventType.DELETE)) {
            // SubEntity is to be deleted
            SubEntityBean oldSubEntityBean = (SubEntityBean)event.old_ro_beanobj;
            if(!oldSubEntityBean.isRemovable()) {
                // A non-removable sub-entity stops the delete with code 4001 before any data is
                // touched.
                throw new SDPAPIException("custom.subform.delete", oldSubEntityBean.getName(), 4001, "sub_entities");
            } else {

                if(oldSubEntityBean.getRelationalMapping() != null) {
                    String[] relMap = oldSubEntityBean.getRelationalMapping().split("\\.");
                    String tableName = relMap[0];
                    String columnName = relMap[1];

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                    // Every row of the mapping table is read, and each row's value in the mapped
                    // column becomes a child record id.
                    selectQuery.addSelectColumn(new Column(tableName, "*"));
                    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                    List<Long> idsToDelete = new ArrayList<>();
                    if(!dataObject.isEmpty()) {
                        Iterator<Row> rows = dataObject.getRows(tableName);
                        rows.forEachRemaining(r -> {
                            idsToDelete.add(r.getLong(columnName));
                        });

                        event.request.setTransientValue("subEntityRecordIdsToDelete", idsToDelete);
                    }


                    NavigationInfo navigationInfo = event.request.navigationInfo;
                    Long parentEntityId = navigationInfo.getParentId();
                    if (parentEntityId != null) {
                        BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);
                        // The field is found by the sub-entity's name in the parent entity's
                        // id-to-name map; a missing name yields a null id.
                        Long fieldId = fieldIdNameMap.getKey(oldSubEntityBean.getName());
                        event.request.setTransientValue("fieldIdToDelete", fieldId);
                    }

                }

            }

        }
    }
}
