/*
 * Validates and normalizes a user-defined field's bean before it is saved, adding field-specific
 * rules on top of the default entity validation. validateAndPreProcess forces attachment-type
 * fields to reference the attachment entity, then hands off to the parent pipeline. validate
 * settles the module/category pair first, because almost every later check reads category settings
 * through AdditionalFieldUtil.getConfig keyed by the category name. It then checks limits, flags,
 * reference settings, fixed length and the default value. doCombinedUniqueCheck builds the API
 * name and enforces uniqueness, and preProcess strips precision from non-decimal types.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.DATE;
import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.DATE_TIME;
import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.MULTI_LINE;
import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.SINGLE_LINE;

/**
 * Validator for user-defined field definitions. It relies on the inherited entity field for
 * metadata lookups.
 */
public class UDFValidator extends DefaultEntityValidator {

    /**
     * Accepted fk_constraint values. validate lowercases the input before checking membership, so
     * "CASCADE" passes as "cascade".
     */
    private static final List<String> FK_CONSTRAINTS = Arrays.asList("cascade","set_null","restrict");

    public UDFValidator(Entity entity) {
        super(entity);
    }

    /**
     * Attachment fields get a reference_entity bean named "attachment" and fk_constraint
     * "set_null", overwriting any client values. This runs before the parent pipeline so later
     * steps see these values. The cross-module block in validate skips the attachment type, so
     * this forced reference is not checked against the allowed-entity rules.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        //If Field Type comes as Attachment, put reference entity as Attachment
        CustomFieldType fieldType = CustomFieldType.getFieldType(newBean.getString("field_type"));
        if ("Attachment".equals(fieldType.getFieldName())) {
            EntityBeanObject attachmentObject = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
            attachmentObject.put("name", "attachment");
            newBean.put("reference_entity", attachmentObject);
            newBean.put("fk_constraint", "set_null");
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
                            APIRequest apiRequest) throws Exception {
        //Module Validation
        if (currentBean.opt("module")==null && currentBean.opt("category")==null) {
            // At least one of module or category must be present; with neither, the request fails
            // with code 4012 against "module".
            throw new SDPAPIException(4012, "module");
        } else if (currentBean.opt("module")!=null && currentBean.opt("category")!=null) {
            // When both are given, the category id derived from the module must equal the supplied
            // category id. Otherwise the call throws code 4001 against "category".
            Long categoryId = currentBean.getEntityBeanObject("category").getId();
            Long categoryIdFromModuleId = CustomModuleUtil.
                    getModuleDetails( currentBean.getEntityBeanObject("module").getId() ).getCategoryId();
            if(!categoryId.equals(categoryIdFromModuleId)){
                throw new SDPAPIException(4001, "category");
            }
        }else if (currentBean.opt("category")==null) {
            // With only a module given, the category is derived from the module and stored as a
            // temporary bean, so the category lookups below always find one.
            currentBean.put("category",EntityBeanUtil.getTempObject(Entity.getByName("entity_category"), CustomModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId()).getCategoryId()));
        }
        // This early return comes after category resolution, so even skipped requests leave the
        // bean with a category filled in.
        if (apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        String fieldTypeStr = currentBean.getString("field_type");
        CustomFieldType fieldType = CustomFieldType.getFieldType(fieldTypeStr);

        EntityBeanObject categoryBean = currentBean.getEntityBeanObject("category");
        EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
        String categoryName = categoryBean.getString("name");

        //Display Name Char Limit Check
        if (currentBean.getString("display_name").length() > Integer.parseInt(AdditionalFieldUtil.getConfig(categoryName, "display_name_char_limit").toString())) {
            // The limit is read per category and parsed from the config's string form. With a
            // limit of 50, a 51-character display name is rejected, and the limit is passed as the
            // message argument.
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode()), new Object[]{AdditionalFieldUtil.getConfig(categoryName, "display_name_char_limit")}, APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(), (JSONObject) null);
        }
        //PII
        if (!(Boolean) AdditionalFieldUtil.getConfig(categoryName, "pii_enabled") && currentBean.isUserGivenField("is_pii")) {
            // Rejected only when the client supplied is_pii while the category has PII disabled; a
            // value not marked as user-given passes.
            throw new SDPAPIException(4001,"is_pii");
        }
        //Encrypted
        if (!(Boolean)AdditionalFieldUtil.getConfig(categoryName,"encrypt_enabled") && currentBean.isUserGivenField("is_encrypted")) {
            throw new SDPAPIException(4001,"is_encrypted");
        }
        //Field Type
        if (!AdditionalFieldUtil.isSupportedFieldType(categoryBean.getId(),categoryName,fieldTypeStr)) {
            // The category decides which field types it accepts, checked by both its id and its
            // name.
            throw new SDPAPIException(APICodes.CodeEnum.UDF_TYPE_NOT_ALLOWED.getCode());
        }
        // selectable fields can't be encrypted unless their values are saved as text
        if (fieldType.isSelectable() && currentBean.optBoolean("is_encrypted") && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)) {
            throw new SDPAPIException(4001,"is_encrypted");
        }
        // The capacity check applies only to ADD. With max_fields 100 and total_fields 100, a new
        // field fails with code 16000, while edits to existing fields still pass.
        if (EntityOperation.ADD.equals(apiRequest.operation) && categoryConfigBean.getInt("total_fields")>=categoryConfigBean.getInt("max_fields")) {
            throw new SDPAPIException(16000);
        }
        JSONObject optionsAdditionalAttributes = currentBean.optJSONObject("options_additional_attribute_config");
        // An explicit JSON null value is dropped from the bean rather than stored. A real object
        // is allowed only when the category config flag, read as a string, parses to true.
        if (optionsAdditionalAttributes == JSONObject.NULL) {
            currentBean.remove("options_additional_attribute_config");
        } else if (optionsAdditionalAttributes != null && (!Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "allow_options_additional_attribute"))))) {
            throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
        }

        //Cross Module
        if(!(currentBean.isNull("reference_entity")) && !fieldType.equals(CustomFieldType.ATTACHMENT)){
            // A referencing field must state how deletes of the referenced record propagate.
            if(currentBean.isNull("fk_constraint")) {
                throw new SDPAPIException(4012,"fk_constraint");
            }
            // The value is written back lowercased, so the stored form is always normalized.
            currentBean.put("fk_constraint",currentBean.getString("fk_constraint").toLowerCase());
            if(!FK_CONSTRAINTS.contains(currentBean.getString("fk_constraint"))) {
                throw new SDPAPIException(4001,"fk_constraint");
            }
            EntityBeanObject refEnt=currentBean.getEntityBeanObject("reference_entity");
            Entity refEntity = Entity.getByName(refEnt.getString("name"));
            // The referenced entity must resolve by name, be referable by id, and be allowed for
            // this category; failing any of these throws the same error.
            if(refEntity==null || !CustomModuleUtil.canEntityBeReferred(refEnt.getId()) || !AdditionalFieldUtil.isEntityAllowedToRefer(refEnt.getString("name"), categoryName)){
                throw new SDPAPIException(4001,"reference_entity");
            }
        }
        //Fixed Length
        int fixedLength = currentBean.optInt("fixed_length",-1);
        // -1 marks fixed_length as absent. Single-line fields accept 1 to 250 and numeric fields 1
        // to 19; other types are not range-checked here. For example, a numeric field with 20
        // throws.
        if(fixedLength!= -1 && (
                (fieldType.equals(CustomFieldType.SINGLE_LINE) && ((fixedLength<1)||fixedLength>250) ) || (fieldType.equals(CustomFieldType.NUMERIC) && ((fixedLength<1)||fixedLength>19) ))) {
            throw new SDPAPIException(4001,"fixed_length");
        }
        //Default Value
        if(EntityOperation.ADD.equals(apiRequest.operation) && !currentBean.optString("default_value").isEmpty()
                || (diff!=null && diff.containsKey("default_value") && !currentBean.optString("default_value").isEmpty()) ){
            // The default value is checked on ADD, or when the diff touches it, and only if it is
            // non-empty. Because && binds before ||, clearing the default skips the check. Being
            // non-empty also makes charAt(0) below safe.
            boolean isDefaultValueValid = false;
            String defaultValue = currentBean.getString("default_value");
            // For referencing, date and date-time fields, only a recognized placeholder starting
            // with '$' is accepted. If getHolder throws, the flag stays false and the value is
            // rejected below.
            if(!currentBean.isNull("reference_entity") || fieldType.equals(DATE) || fieldType.equals(DATE_TIME)){
                //Only placeholder values are accepted here
                try {
                    PlaceHolderUtil.getHolder(defaultValue);
                    if(defaultValue.charAt(0)=='$'){
                        isDefaultValueValid=true;
                    }
                } catch (IllegalArgumentException e){
                    // not a catcher as cross module default value can be in any format
                }
            } else if(!fieldType.isSelectable()){
                // Other non-selectable types need a value that parses as the field's API type and
                // does not start with '$', so placeholders are refused here.
                if(AdditionalFieldUtil.isValidDataType(defaultValue,fieldType.getApiType()) && defaultValue.charAt(0)!='$'){
                    isDefaultValueValid=true;
                }
                // Single-line and multi-line defaults must also fit the category's character
                // limits, which are read as strings and parsed.
                if(isDefaultValueValid && fieldType.equals(SINGLE_LINE)
                        && defaultValue.length() > Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "sline_char_limit")))){
                    isDefaultValueValid=false;
                } else if(isDefaultValueValid && fieldType.equals(MULTI_LINE)
                        && defaultValue.length() > Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "mline_char_limit")))){
                    isDefaultValueValid=false;
                }
                // A fixed length demands an exact match: with fixed_length 5, "1234" is rejected.
                if(isDefaultValueValid && fixedLength != -1){
                    if(defaultValue.length() != fixedLength) {
                        isDefaultValueValid = false;
                    }
                }
                // only_numeric additionally requires the value to parse as a long.
                if(isDefaultValueValid && currentBean.optBoolean("only_numeric")){
                    if(!AdditionalFieldUtil.isValidDataType(defaultValue,"long")) {
                        isDefaultValueValid = false;
                    }
                }
            }
            if(!isDefaultValueValid) {
                throw new SDPAPIException(4001,"default_value");
            }
        }
        // Don't allow user to turn 'Allowed Image' option to false
        if(diff!=null && diff.containsKey("options_has_image") && !currentBean.optBoolean("options_has_image")) {
            throw new SDPAPIException(4001,"options_has_image");
        }
        return isValid;
    }

    /**
     * Which uniqueness rules apply depends on the category agent and on the category's
     * use_new_api_name_format setting. Category and display name are checked together only when
     * the agent says so.
     */
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{
        CustomFieldType fieldType;
        List<Field> uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(entity, "category"));
        uniqueFields.add(EntityFields.getFieldByName(entity, "display_name"));
        String category = currentBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        boolean shouldDisplayNameBeUnique = udfAgent.shouldDisplayNameBeUnique(currentBean);
        boolean useNewAPIName = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(category, "use_new_api_name_format")));
        if(useNewAPIName) {
            // In the new API-name format the client must send a name, and it is prefixed with the
            // field type's API name.
            fieldType = CustomFieldType.getFieldType(currentBean.getString("field_type"));
            String udfName = currentBean.optString("name");
            if(StringUtils.isEmpty(udfName)) {
                throw new SDPAPIException(4012,"name");
            }
            // Names that already carry the prefix are left alone, so re-saving never doubles it.
            // With prefix "P", "cost" becomes "P_cost".
            if (!udfName.startsWith(fieldType.getNewAPIName() + "_")) {
                udfName = fieldType.getNewAPIName() + "_" + udfName;
                currentBean.put("name", udfName);
            }
            if (shouldDisplayNameBeUnique) {
                EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields,false);
            }
            // After the display-name check, the list is rebuilt so the name/category pair is
            // checked by the final call.
            uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "category"));
        } else {
            // In the old format, any client-supplied name is discarded. Only the display-name rule
            // applies, and its result is returned directly.
            currentBean.remove("name");
            if (shouldDisplayNameBeUnique) {
                return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields,false);
            } else {
                return true;
            }
        }
        EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
        return true;
    }

    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        // A rule validator is built only when both a reference and criteria are set. It targets
        // the referenced entity so the criteria are checked against that entity's fields;
        // otherwise null is returned.
        if(!currentBean.isNull("reference_entity") && !currentBean.isNull("criteria")){
            EntityBeanObject refEnt=currentBean.getEntityBeanObject("reference_entity");
            return super.getRuleValidatorInstance(Entity.getByName(refEnt.getString("name")), currentBean);
        }
        return null;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

        // A positive precision survives only when field_type equals the DECIMAL constant's name
        // exactly. For any other type, it is removed from additional_attributes before saving.
        if(currentBean.optJSONObject("additional_attributes") != null && currentBean.getJSONObject("additional_attributes") != JSONObject.NULL && currentBean.getJSONObject("additional_attributes").optInt("precision")>0 && !currentBean.getString("field_type").equals(CustomFieldType.DECIMAL.name())){
            currentBean.getJSONObject("additional_attributes").remove("precision");
        }
    }
}
