/*
 * Before a category is added, makes sure its main and multi-select dynamic tables exist and
 * records their names on the bean as `current_table` and `current_multiselect_table`.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class EntityCategoryListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(event.getType() == EventType.ADD) {
            EntityBeanObject catBean = event.new_beanobj;
            String tableName = catBean.optString("current_table");
            String categoryName = catBean.getString("name").trim();
            // When no table is given, a name is built from the trimmed category name with spaces
            // made underscores; for example, "Asset Info" gives `Asset_Info_001`, and below
            // `Asset_Info_Multi_001`.
            if(tableName.trim().isEmpty()) {
                tableName = categoryName.replaceAll(" ", "_") + "_001";   // UDF Table_001 
            }
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // An existing table definition is reused, so only missing tables are created.
            if(tableDef == null) {
                CustomModuleUtil.createDynamicTable(tableName, catBean.getString("base_table"), catBean.getString("pk_column"), Boolean.FALSE);
            }
            String multiSelectTable = catBean.optString("current_multiselect_table");
            if(multiSelectTable.trim().isEmpty()) {
                multiSelectTable = categoryName.replaceAll(" ", "_") + "_Multi_001";   // UDF Multiselect Table_Multi_001
            }
            tableDef = MetaDataUtil.getTableDefinitionByName(multiSelectTable);
            if(tableDef == null) {
                // The last flag is `FALSE` for the main table. For the multi-select table it is
                // true unless the category saves selectable values as text.
                CustomModuleUtil.createDynamicTable(multiSelectTable, catBean.getString("base_table"), catBean.getString("pk_column"), !AdditionalFieldUtil.saveSelectableValueAsText(categoryName));
            }
            catBean.put("current_table", tableName);
            catBean.put("current_multiselect_table", multiSelectTable);
        }
    }

}
