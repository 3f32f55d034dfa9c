/*
 * Validates and prepares an option of an additional field before it is saved. Both entry points
 * first fetch the owning field's bean and read its category to pick the category's
 * additional-field agent. validateAndPreProcess runs in this order: rejections driven by the
 * field's settings, the option limit for single adds, the inherited checks, additional-attribute
 * validation, and finally translation preprocessing. validate adds a name-length check before the
 * inherited checks, and doCombinedUniqueCheck hands the uniqueness check to EntityBeanUtil.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class OptionValidator extends DefaultEntityValidator {

    /**
     * Table name of the entity's identifier field. It is read once in the constructor and passed
     * to the option-limit check on every single add.
     */
    private final String identifierFieldTable;

    public OptionValidator(Entity entity) {
        super(entity);
        this.identifierFieldTable = entity.getIdentifierField().getTableName();
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject fieldObject = null;
        // Normal requests take the field bean from the parent info. Imports read it from the
        // thread-local map under "udf_field_" plus the parent id, so parent 42 gives the key
        // udf_field_42.
        if(!apiRequest.requestPolicy.isImport) {
            fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
        }
        else {
            fieldObject = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
        }
        String category = fieldObject.getEntityBeanObject("category").getString("name");

        // Only a non-empty pictures array is rejected, so an empty array passes even when the
        // field disallows images.
        if(!fieldObject.getBoolean("options_has_image") && !newBean.isNull("pictures") && newBean.optJSONArray("pictures").length() > 0){
            throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_IMAGE_NOT_ALLOWED.getCode());
        }

        // Any non-null additional_attributes value is rejected when the field has no attribute
        // config, including an empty object.
        if(fieldObject.optJSONObject("options_additional_attribute_config") == null && !newBean.isNull("additional_attributes")) {
            throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
        }

        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        // The limit check counts one new option and runs only for single adds; bulk adds skip it
        // here.
        if(apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.isBulkOperation()) {
            AdditionalFieldUtil.checkOptionLimit(category, fieldObject.getString("field_type"), fieldObject.getId(), identifierFieldTable, 1);
        }

        super.validateAndPreProcess(oldBean,newBean);

        // Runs after the inherited preprocessing, so the attributes are checked on the bean as
        // that step left it.
        if(fieldObject.optJSONObject("options_additional_attribute_config") != null) {
            udfAgent.validateAdditionalAttributes(fieldObject.optJSONObject("options_additional_attribute_config"),newBean);
        }

        TranslationUtil.getInstance().preProcessInputData(newBean, entity.getName());
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        // The name length is checked only on an add, or when the diff shows the name changed.
        // Updates that leave the name alone skip the lookup.
        if (EntityOperation.ADD == apiRequest.operation || (diff != null && diff.containsKey("name"))) {

            EntityBeanObject fieldObject = null;
            if(!apiRequest.requestPolicy.isImport) {
                fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
            }
            else {
                fieldObject = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
            }
            String category = fieldObject.getEntityBeanObject("category").getString("name");
            AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(category);

            if (!currentBean.isNull("name")) {
                agent.validateOptionNameLength(fieldObject, currentBean.getString("name"));
            }
        }
        return super.validate(diff,currentBean,apiRequest);
    }

    /**
     * Checks uniqueness across the entity's configured combined fields, passing the diff and true
     * as the final flag.
     */
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        return EntityBeanUtil.checkCombinedUniqueFields(this.entity, currentBean, diff, this.entity.getCombinedUniqueFields(), true);
    }
}
