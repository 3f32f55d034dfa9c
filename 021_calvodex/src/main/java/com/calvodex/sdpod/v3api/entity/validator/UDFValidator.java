/*
 * Validates and normalizes a custom field definition before it is saved. validateAndPreProcess
 * fills in reference settings for attachment fields and then hands over to the parent validator.
 * validate first reconciles module and category. It then checks the definition against
 * per-category configuration: display name length, supported type, encryption, field quota, option
 * attributes, references, fixed length and default value. doCombinedUniqueCheck keeps the name and
 * display name unique within a category, getRuleValidatorInstance runs criteria rules against the
 * referenced entity, and preProcess drops precision from non-decimal fields.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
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
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class UDFValidator extends DefaultEntityValidator {

    public UDFValidator(Entity entity) {
        super(entity);
    }

    private static final List<String> FK_CONSTRAINTS = Arrays.asList("cascade", "set_null", "restrict");

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType
                .getFieldType(newBean.getString("field_type"));
        // Attachment fields always point at the attachment entity with the set_null constraint, so
        // any client values for these two keys are overwritten here.
        if ("Attachment".equals(fieldType.getFieldName())) {
            EntityBeanObject attachmentObject = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
            attachmentObject.put("name", "attachment");
            newBean.put("reference_entity", attachmentObject);
            newBean.put("fk_constraint", "set_null");
        }
        // The parent runs after the injection so its own checks see the forced reference entity
        // and constraint.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // At least one of module or category is required. If only the module is given, the
        // category is derived from the module's details. If only the category is given, it is kept
        // as sent. If both are given, they must agree; for example, a module whose category id is
        // 5 sent with category 7 is rejected on category.
        if (currentBean.opt("module") == null && currentBean.opt("category") == null)
            throw new SDPAPIException(4012, "module");
        else if (currentBean.opt("module") == null || currentBean.opt("category") == null) {
            if(currentBean.opt("module") != null) {
                currentBean.put("category", EntityBeanUtil.getTempObject(Entity.getByName("entity_category"), CustomModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId()).getCategoryId()));
            }
        } else {
            Long categoryId = currentBean.getEntityBeanObject("category").getId();
            Long categoryIdFromModuleId = CustomModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId()).getCategoryId();
            if (!categoryId.equals(categoryIdFromModuleId))
                throw new SDPAPIException(4001, "category");
        }

        // This early return comes after the module and category reconciliation, so even a skipped
        // request gets its derived category, but it bypasses the parent validation and every field
        // check below.
        if (apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }

        boolean isValid = super.validate(diff, currentBean, apiRequest);
        String fieldTypeStr = currentBean.getString("field_type");

        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType
                .getFieldType(fieldTypeStr);
        EntityBeanObject categoryBean = currentBean.getEntityBeanObject("category");
        // The category config bean supplies the total_fields and max_fields counts used by the
        // quota check further down.
        EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());

        String categoryName = categoryBean.getString("name");

        // The limit is read from category config as a string and parsed. With a limit of 50, a
        // 51-character display name fails, and the limit is passed as the message argument.
        if (currentBean.getString("display_name")
                .length() > Integer.parseInt(AdditionalFieldUtil.getConfig(categoryName, "display_name_char_limit").toString())) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(17009), new Object[]{AdditionalFieldUtil.getConfig(categoryName, "display_name_char_limit")}, 17009, (JSONObject) null);
        }

        if (!AdditionalFieldUtil.isSupportedFieldType(categoryBean.getId(),categoryName, fieldTypeStr)) {
            throw new SDPAPIException(17007);
        }

        // A selectable field may be encrypted only when the category stores selectable values as
        // text.
        if (fieldType.isSelectable()) {
            if (currentBean.optBoolean("is_encrypted")) {
                if (!(AdditionalFieldUtil.saveSelectableValueAsText(categoryName))) {
                    throw new SDPAPIException(4001, "is_encrypted");
                }
            }
        }

        // The comparison uses >=, so with max_fields 100 and total_fields 100 the request is
        // refused.
        if (categoryConfigBean.getInt("total_fields") >= categoryConfigBean.getInt("max_fields")) {
            throw new SDPAPIException(16000);
        }

        JSONObject optionsAdditionalAttributes = currentBean.optJSONObject("options_additional_attribute_config");
        // An explicit null marker just removes the key. A real object is accepted only when the
        // category's allow_options_additional_attribute config parses as true.
        if (optionsAdditionalAttributes == JSONObject.NULL)
            currentBean.remove("options_additional_attribute_config");
        else if (optionsAdditionalAttributes != null && !Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "allow_options_additional_attribute"))))
            throw new SDPAPIException(17000);

        // Non-attachment reference fields must name an fk_constraint, which is lowercased, so
        // "CASCADE" is stored as "cascade". The referenced entity must resolve by name, be
        // referable by its id and be allowed for this category.
        if (!currentBean.isNull("reference_entity") && !fieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT)) {
            if (currentBean.isNull("fk_constraint"))
                throw new SDPAPIException(4012, "fk_constraint");
            else
                currentBean.put("fk_constraint", currentBean.getString("fk_constraint").toLowerCase());

            EntityBeanObject refEnt = currentBean.getEntityBeanObject("reference_entity");
            Entity refEntity = Entity.getByName(refEnt.getString("name"));
            if (refEntity == null || !CustomModuleUtil.canEntityBeReferred(refEnt.getId()) || !AdditionalFieldUtil.isEntityAllowedToRefer(refEnt.getString("name"), categoryName)) {
                throw new SDPAPIException(4001, "reference_entity");
            }
        }

        // A value of -1 means no fixed length was sent. Single-line fields accept 1 to 250 and
        // numeric fields 1 to 19, so 20 on a numeric field fails; other types get no range check.
        int fixedLength = currentBean.optInt("fixed_length", -1);
        if (fixedLength != -1
                && ((fieldType.equals(CustomModuleConstants.CustomFieldType.SINGLE_LINE)
                && (fixedLength < 1 || fixedLength > 250)) || (fieldType.equals(CustomModuleConstants.CustomFieldType.NUMERIC)
                && (fixedLength < 1 || fixedLength > 19)))) {
            throw new SDPAPIException(4001, "fixed_length");
        }

        // The default value is checked on add, or on any request whose diff touches it, but only
        // when it is non-empty; an empty default skips all of this.
        if ((EntityOperation.ADD.equals(apiRequest.operation) && !currentBean.optString("default_value").isEmpty())
                || (diff != null && diff.containsKey("default_value")
                && !currentBean.optString("default_value").isEmpty())) {
            boolean isDefaultValueValid = false;
            String defaultValue = currentBean.getString("default_value");
            // Plain fields must parse as the type's API type and must not start with '$'.
            // Selectable types never enter the inner block, so a non-empty default leaves the flag
            // false and is rejected for them.
            if (currentBean.isNull("reference_entity") && !fieldType.equals(CustomModuleConstants.CustomFieldType.DATE) && !fieldType.equals(CustomModuleConstants.CustomFieldType.DATE_TIME)) {
                if (!fieldType.isSelectable()) {
                    isDefaultValueValid = AdditionalFieldUtil.isValidDataType(defaultValue, fieldType.getApiType()) && defaultValue.charAt(0) != '$';
                    // Single-line and multi-line defaults are also capped by the category's
                    // character limits.
                    if (isDefaultValueValid)
                        if (fieldType.equals(CustomModuleConstants.CustomFieldType.SINGLE_LINE)
                                && defaultValue.length() > Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "sline_char_limit")))) {
                            isDefaultValueValid = false;
                        } else if (isDefaultValueValid && fieldType.equals(CustomModuleConstants.CustomFieldType.MULTI_LINE)
                                && defaultValue.length() > Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "mline_char_limit")))) {
                            isDefaultValueValid = false;
                        }
                    // A fixed length must match exactly; for example, fixed_length 5 with default
                    // "abc" fails.
                    if (isDefaultValueValid && fixedLength != -1 && defaultValue.length() != fixedLength) {
                        isDefaultValueValid = false;
                    }
                    // When only_numeric is set, the default must also parse as a long.
                    if (isDefaultValueValid && currentBean.optBoolean("only_numeric")) {
                        isDefaultValueValid = AdditionalFieldUtil.isValidDataType(defaultValue, "long");
                    }
                }
            } else {
                // Reference, date and date-time fields accept only placeholder default values
                try {
                    // An IllegalArgumentException from getHolder leaves the value invalid. A value
                    // that resolves must also start with '$' to be accepted.
                    PlaceHolderUtil.getHolder(defaultValue);
                    if (defaultValue.charAt(0) == '$') {
                        isDefaultValueValid = true;
                    }
                } catch (IllegalArgumentException e) {
                }
            }

            if (!isDefaultValueValid) {
                throw new SDPAPIException(4001, "default_value");
            }
        }

        // options_has_image may only change to true; a diff that turns it off is rejected.
        if (diff != null && diff.containsKey("options_has_image")) {
            if (!currentBean.optBoolean("options_has_image")) {
                throw new SDPAPIException(4001, "options_has_image");
            }

        }
        return isValid;
    }

    /**
     * Display-name uniqueness within the category applies only when the category's agent asks for
     * it. With the new API name format, name is required and gains the field type's prefix plus an
     * underscore unless it already has it; for example, name cost becomes prefix_cost. After that,
     * category plus name must also be unique.
     */
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        List<Field> uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(entity, "category"));
        uniqueFields.add(EntityFields.getFieldByName(entity, "display_name"));
        String category = currentBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        boolean shouldDisplayNameBeUnique = udfAgent.shouldDisplayNameBeUnique(currentBean);
        boolean useNewAPIName = Boolean
                .parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(category, "use_new_api_name_format")));
        if (useNewAPIName) {
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType
                    .getFieldType(currentBean.getString("field_type"));
            String udfName = currentBean.optString("name");
            if (StringUtils.isEmpty(udfName)) {
                throw new SDPAPIException(4012, "name");
            }
            if (!(udfName.startsWith(fieldType.getNewAPIName() + "_"))) {
                udfName = fieldType.getNewAPIName() + "_" + udfName;
                currentBean.put("name", udfName);
            }
            try {
                if (shouldDisplayNameBeUnique) {
                    EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
                }
                uniqueFields = new ArrayList<>();
                uniqueFields.add(EntityFields.getFieldByName(entity, "category"));
                uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
                EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
                return true;
            } catch (Exception exception) {
                // A uniqueness failure from either check is rethrown with code 4008 and lists
                // every field that was checked, including display_name only when that check ran.
                // Any other exception is rethrown unchanged.
                if (exception instanceof SDPAPIException && ((SDPAPIException) exception).getErrorCode() == 4008) {
                    if (shouldDisplayNameBeUnique) {
                        throw new SDPAPIException(4008, Arrays.asList("category", "name", "display_name"));
                    } else {
                        throw new SDPAPIException(4008, Arrays.asList("category", "name"));
                    }
                } else {
                    throw exception; 
                }
            }
		}else {
			// Under the old name format, any client-supplied name is dropped and only the optional
			// display-name check applies.
			currentBean.remove("name");
			if (shouldDisplayNameBeUnique) {
				return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
			}
			return true;
		}
	}

    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        // Criteria rules apply only when both reference_entity and criteria are present, and they
        // are built for the referenced entity instead of the one passed in. Otherwise null is
        // returned.
        if (!currentBean.isNull("reference_entity") && !currentBean.isNull("criteria")) {
            EntityBeanObject refEnt = currentBean.getEntityBeanObject("reference_entity");
            entityForRule = Entity.getByName(refEnt.getString("name"));
            return super.getRuleValidatorInstance(entityForRule,currentBean);
        } else {
            return null;
        }
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

        // A positive precision is kept only when field_type equals the DECIMAL constant's name; on
        // any other type it is stripped from additional_attributes.
        if (currentBean.optJSONObject("additional_attributes") != null && currentBean.getJSONObject("additional_attributes") != JSONObject.NULL && currentBean.getJSONObject("additional_attributes").optInt("precision") > 0 && !(currentBean.getString("field_type").equals(CustomModuleConstants.CustomFieldType.DECIMAL.name()))) {
            currentBean.getJSONObject("additional_attributes").remove("precision");
        }
    }
}
