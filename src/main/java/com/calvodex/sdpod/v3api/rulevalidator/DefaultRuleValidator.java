/*
 * Checks rule condition values against the field that each variable's path resolves to.
 * isValueValid accepts any object, while isValid checks string values: placeholders pass if their
 * variable is known, dynamic fields go through the interface validator, and then the field type
 * decides. Any exception along the way makes the value invalid. Reference values are built into
 * beans and, when the rule has a context and a request exists, are checked against the allowed
 * values by swapping the request's input data for a while.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class DefaultRuleValidator extends EntityRuleValidator {

    public DefaultRuleValidator(Entity entity, EntityBeanObject rule, String ruleContext) {
        super(entity, rule, ruleContext);
    }

    @Override
    public boolean isValueValid(Variable variable, Object value) {
        // Accepts any object; string values are checked in isValid.
        return true;
    }

    @Override
    protected boolean isValid(Variable variable, String value) {
        Field field = getFieldForXPath(variable.getName());
        try {
            // A placeholder skips all type checks; an unknown variable makes the lookup throw,
            // which the catch turns into false.
            if (PlaceHolderUtil.isPlaceholder(value)) {
                // Throws if the placeholder variable is unknown
                PlaceHolder.getHolder(((PlaceHolderUtil.getPlaceholderVariable(value))));
                return true;
            }
            if (field.isDynamicField()) {
                // Any exception thrown here is caught below and makes the value invalid.
                ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue((DynamicField) field, value, null);
            }
            // For a path such as "site.id" that ends in an identifier, the parent path "site" is
            // resolved (46 is the character code of '.') and the value is checked as its
            // reference. The boolean result is ignored; only a thrown exception counts.
            if (variable.getName().contains(".") && field.isIdentifier()) {
                Field fieldName = getFieldForXPath(variable.getName().substring(0, variable.getName().lastIndexOf(46)));
                validateReferEntityValue(fieldName, value);
            }
            // Types not listed pass once the earlier checks succeed.
            switch (field.getFieldType()) {
                case REFERED_FIELD:
                    return validateReferEntityValue(field, value);
                case DATE:
                case DATETIME:
                    return validateDateValue(field, value);
                case BOOLEAN:
                    // Only the exact lowercase strings are accepted, so "TRUE" fails.
                    if (value.equals("true") || value.equals("false")) {
                        return true;
                    }
                    return false;
                case LONG:
                    // The parsed number is discarded; a NumberFormatException reaches the catch
                    // and gives false, as with "12a".
                    Long.parseLong(value);
                    return true;
                case DOUBLE:
                    Double.parseDouble(value);
                    return true;
            }
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    protected boolean validateDateValue(Field field, String value) throws Exception {
        // Takes either a JSON object string or a date string converted by SDPAPIUtil; getLong
        // throws if "value" is missing. {"value":0} passes, {"value":-1} fails.
        JSONObject jsonValue =  (JSONUtil.isJSONObjectString(value)) ? new JSONObject(value) : SDPAPIUtil.getDateObject(value);
        long dateVal = jsonValue.getLong("value");
        return dateVal >= 0;
    }

    protected boolean validateReferEntityValue(Field field, String value) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A value that is not JSON must be a numeric id; it becomes a temporary object of the
        // referenced entity.
        JSONObject jsonValue = (JSONUtil.isJSONObjectString(value)) ? new JSONObject(value) : EntityBeanUtil.getTempObject(field.getRefEntity() ,Long.parseLong(value));
        EntityBeanObject refEntityBean = EntityBeanObject.getNewBeanObject(field.getRefEntity(), jsonValue);
        String contextParam = getRuleContext();
        // Without a rule context or a current request, the reference is accepted once it has been
        // built.
        if (contextParam != null && apiRequest != null) {
            InputData origInput = apiRequest.inputData;
            try {
                // The allowed-value check runs only when the request already has input data;
                // otherwise the method falls through to true.
                if (apiRequest.inputData != null) {
                    // The input data is replaced with a custom operation whose "for" is the rule
                    // context, so the check sees that context; the finally block restores the
                    // original even if the check throws.
                    apiRequest.inputData = InputData.getInputDataForCustomOperation((new JSONObject()).put("for", contextParam), field.getEntity(), refEntityBean.getId());
                    Long id = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, refEntityBean.getId(), refEntityBean, null);
                    // A null id means the referenced value is not allowed for this field.
                    return id != null;
                }
            } finally {
                apiRequest.inputData = origInput;
            }
        }
        return true;
    }

}
