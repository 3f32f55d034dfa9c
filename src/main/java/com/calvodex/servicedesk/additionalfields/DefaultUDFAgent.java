/*
 * Implements the additional-field agent for one named category. Nearly every answer comes from
 * that category's configuration. HTML fields go to the category's RTA table. Other fields go to
 * the current single or multi-select table in the category config. When that table is full, it
 * moves to the next table and records the new name on the category. Option limits are parsed from
 * configuration values, and display names must always be unique.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.CATEGORY;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.CURRENT_MULTISELECT_TABLE;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.CURRENT_TABLE;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.FIELD_TYPE;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.MAX_COLUMNS;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.MAX_OPTIONS_ALLOWED_TO_SELECT;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.NAME;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.OPTIONS_LIMIT;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.RTA_TABLE;

public class DefaultUDFAgent implements AdditionalFieldAgent {

    /**
     * Key for every AdditionalFieldUtil.getConfig lookup made by this agent.
     */
    private final String category;
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String fieldTypeStr = udfBean.getString(FIELD_TYPE);
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
        String tableName = null;
        if(fieldType == CustomModuleConstants.CustomFieldType.HTML) {
            tableName = (String) AdditionalFieldUtil.getConfig(category, RTA_TABLE);
        } else{
            // Check-box fields share the multi-select table, matching the CheckBox and MultiSelect
            // pair in CHANGEABLE_FIELDS_MAP.
            boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType;
            EntityBeanObject categoryBean = udfBean.getEntityBeanObject(CATEGORY);
            EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
            tableName = isMultiSelect ? categoryConfigBean.optString(CURRENT_MULTISELECT_TABLE) : categoryConfigBean.optString(CURRENT_TABLE);
            // When there is no definition for the name, the current table is kept as it is.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // Move to the next table once the current one has reached the column limit
            if(tableDef != null && tableDef.columnCount() >= categoryBean.getInt(MAX_COLUMNS)) {
                tableName = AdditionalFieldUtil.getNextUDFTableName(tableName, isMultiSelect, categoryBean.getString(NAME));
                // Recording the new name on the category makes later calls start from it. For
                // example, with MAX_COLUMNS 100, a table that already has 100 columns hands over
                // to the next one.
                AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(),tableName,isMultiSelect);
            }
        }
        LOGGER.log(Level.INFO, "additional field table for column creation: " + tableName);
        return tableName;
    }

    @Override
    public String changeUDFTableForColumnCreation(String udfTable, EntityBeanObject udfBean) throws Exception {
        // This agent keeps the table chosen by getUDFTable.
        return udfTable;
    }

    @Override
    public int getMaxOptionsAllowedLimit(String fieldType) {
        // The field type is ignored, so all types share one limit; String.valueOf lets an Integer
        // 50 or the string "50" both parse to 50.
        return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category, OPTIONS_LIMIT)));
    }

    @Override
    public int getMaxOptionsAllowedToSelect() {
        return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category, MAX_OPTIONS_ALLOWED_TO_SELECT)));
    }

    @Override
    public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option)
            throws Exception {
        // Leaves all option attribute checks to AdditionalFieldUtil.
        AdditionalFieldUtil.validateAdditionalAttributes(additionalAttributeConfig, option);
    }

    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        // Fields of this agent's category always require a unique display name.
        return true;
    }
}
