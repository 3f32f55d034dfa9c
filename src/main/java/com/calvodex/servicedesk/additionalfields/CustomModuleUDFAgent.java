/*
 * Works out, for an additional field in a custom module, which table stores its values, whether
 * its owning module may still be worked on, and how a reference column's foreign key behaves. The
 * storage table comes from the category configuration of the field's category and module.
 * Authorization looks for the module first in the request input and then in the field bean, and a
 * later match replaces an earlier one. Behaviour not overridden here stays with DefaultUDFAgent.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class to perform the actions unique to custom module additional fields
 *
 */


public class CustomModuleUDFAgent extends DefaultUDFAgent {

    /**
     * The logger is named after DefaultUDFAgent, so these messages show up under the parent
     * class's logger name.
     */
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    public CustomModuleUDFAgent(String category) {
        super(category);
    }

    /**
     * Returns the appropriate additional field table
     *
     * @param udfBean Bean object of the additional field object
     * @return a string of additional field table
     */
    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String fieldTypeStr = udfBean.getString(AdditionalFieldConstants.FIELD_TYPE);
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
        // Multi-select and check-box fields share one flag, so both read the multiselect table
        // column; every other field type reads the plain current table.
        boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject(AdditionalFieldConstants.CATEGORY);
        // When the bean has no module, entityId stays null and the config lookup gets only the
        // category id.
        Long entityId = udfBean.has(AdditionalFieldConstants.MODULE) ? udfBean.getEntityBeanObject(AdditionalFieldConstants.MODULE).getId() : null;
        EntityCategoryConfigHandler entityCategoryConfigHandler = (EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance();
        EntityBeanObject categoryConfigBean = entityCategoryConfigHandler.getEntityCategoryConfigBean(categoryBean.getId(), entityId);
        // A category with no config for this module can't be given a table, so the request fails
        // with error code 4004 instead of returning an empty name.
        if (categoryConfigBean == null) {
            throw new SDPAPIException(4004);
        }
        String additionalFieldTable = isMultiSelect ? categoryConfigBean.optString(AdditionalFieldConstants.CURRENT_MULTISELECT_TABLE) : categoryConfigBean.optString(AdditionalFieldConstants.CURRENT_TABLE);
        LOGGER.log(Level.INFO, "additional field table for column creation: " + additionalFieldTable);
        return additionalFieldTable;
    }

    /**
     * Method to decide whether the display name should be unique or not
     *
     * @param udfBean Bean object of the additional field object
     * @return a boolean value
     */
    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        return false;
    }

    /**
     * Method to validate operations related to additional fields
     *
     * @param defaultAuthInfo default authinfo
     * @param udfBean         Bean object of the additional field object
     * @param apirequest      customfield APIRequest
     */
    @Override
    public void fieldsAuthorization(AuthInfo defaultAuthInfo, EntityBeanObject udfBean, APIRequest apirequest) throws Exception {
        // An allowed_values request reached through the refer field skips every module check below
        // and is never denied.
        if (apirequest.convenienceOperationName != null && apirequest.convenienceOperationName.equals("allowed_values") && apirequest.navigationInfo != null && apirequest.navigationInfo.getRefField().getName().equals(AdditionalFieldConstants.REFER_FIELD)) {
            return;
        }

        SDModuleDetail moduleDetail = null;
        JSONObject inputJSON = apirequest.inputData.getInputJSON();

        // The input is searched in a fixed order: the module object, then a get_config module,
        // then the context param. Inside the module object a name wins over an id. A null input
        // JSON leaves moduleDetail null here.
        if (inputJSON != null) {
            if (inputJSON.optJSONObject(AdditionalFieldConstants.MODULE) != null) {
                if (inputJSON.optJSONObject(AdditionalFieldConstants.MODULE).has(AdditionalFieldConstants.NAME)) {
                    moduleDetail = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject(AdditionalFieldConstants.MODULE).getString(AdditionalFieldConstants.NAME));
                } else {
                    moduleDetail = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject(AdditionalFieldConstants.MODULE).getString("id"));
                }
            } else if (inputJSON.optJSONObject("get_config") != null && !inputJSON.optJSONObject("get_config").isNull(AdditionalFieldConstants.MODULE)) {
                moduleDetail = CustomModuleUtil.getModuleDetails(inputJSON.optJSONObject("get_config").getString(AdditionalFieldConstants.MODULE));
            } else if (apirequest.inputData.getContextParam() != null) {
                moduleDetail = CustomModuleUtil.getModuleDetails(apirequest.inputData.getContextParam());
            }
        }
        // Values from the stored bean replace anything found in the input. The order is module id,
        // then module name, then the entity_id transient value, then the first entity linked to
        // the field. For example, a bean whose module has an id ignores a module name sent in the
        // input.
        if (udfBean != null && udfBean.has(AdditionalFieldConstants.MODULE) && udfBean.getEntityBeanObject(AdditionalFieldConstants.MODULE).has("id")) {
            moduleDetail = CustomModuleUtil.getModuleDetails(udfBean.getEntityBeanObject(AdditionalFieldConstants.MODULE).getId());
        } else if (udfBean != null && udfBean.has(AdditionalFieldConstants.MODULE)) {
            moduleDetail = CustomModuleUtil.getModuleDetails(udfBean.getEntityBeanObject(AdditionalFieldConstants.MODULE).getString(AdditionalFieldConstants.NAME));
        } else if (apirequest.getTransientValue("entity_id") != null) {
            moduleDetail = CustomModuleUtil.getModuleDetails((Long) apirequest.getTransientValue("entity_id"));
        } else if (udfBean != null && !CustomModuleUtil.getEntitiesForField(udfBean.getId()).isEmpty()) {
            moduleDetail = CustomModuleUtil.getModuleDetails(CustomModuleUtil.getEntitiesForField(udfBean.getId()).get(0));
        }

        // The retired-module check runs only when the entity is not cm_option and no entity_id
        // transient value is set.
        if (!apirequest.entity.getName().equals("cm_option") && apirequest.getTransientValue("entity_id") == null) {
            // An unknown or inactive module blocks every operation except get_config, which can
            // still read configuration of a retired module.
            if ((moduleDetail == null || !moduleDetail.isActive()) && !"get_config".equals(defaultAuthInfo.operationName)) {
                throw new SDPAPIException("custom.operation.denied.retired", 4002);
            }
        }
    }

    /**
     * Returns the foreign key constraint constant
     *
     * @param udfBean Bean object of the additional field object
     * @return a int value
     */
    @Override
    public int getFKConstraint(EntityBeanObject udfBean) throws Exception {
        // A reference to asset or vendor uses the set_null constraint. Any other target, or no
        // reference entity at all, falls back to the parent's constraint.
        if (!udfBean.isNull(AdditionalFieldConstants.REFERENCE_ENTITY)) {
            EntityBeanObject referenceEntityBean = udfBean.getEntityBeanObject(AdditionalFieldConstants.REFERENCE_ENTITY);
            if ("asset".equals(referenceEntityBean.getString(AdditionalFieldConstants.NAME)) || "vendor".equals(referenceEntityBean.getString(AdditionalFieldConstants.NAME))) {
                return CustomModuleUtil.getFKConstraint("set_null");
            }
        }
        return super.getFKConstraint(udfBean);
    }
}
