/*
 * Supplies the service-desk hooks that the inherited template builder calls when it assembles JSON
 * template rules for entity fields: which named template a field type or reference field maps to,
 * which regex validates a value, how large a multi-value array may be, and which XSS filter
 * applies. Each hook handles the cases it knows and falls back to the superclass for the rest.
 * Built rules are stored in and read from a cache keyed by context plus entity name and tied to
 * the entity-definition tables.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AbstractDynamicJsonTemplateUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DynamicJSONTemplateUtil extends AbstractDynamicJsonTemplateUtil {

    private static final Logger LOGGER = Logger.getLogger(DynamicJSONTemplateUtil.class.getName());

    /**
     * Eager shared instance; the class has only static fields, so callers can share it through
     * getInstance.
     */
    private static final DynamicJSONTemplateUtil INSTANCE = new DynamicJSONTemplateUtil();

    public static DynamicJSONTemplateUtil getInstance(){
        return INSTANCE;
    }

    /**
     * Only the import servlet path gets a rule here, built from the entity named by its module
     * parameter; other paths return null, and a failure while resolving the entity or building the
     * rule is logged and also yields null.
     */
    protected JSONTemplateRule extendedHandling(final HttpServletRequest request, final String paramName, final Set<String> keyNames) {

        String servPath = request.getServletPath();
        JSONTemplateRule jtr = null;
        if (servPath.equals("/servlet/ImportServlet")) {
            try {
                Entity entity = Entity.getByName(request.getParameter("module")); // No I18N
                jtr = getRule(entity);
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "JSON Template construction Exception for import", ex); // No I18N
            }
        }
        return jtr;
    }

    /**
     * Finds the module's operation by its convenience-operation name and returns that operation's
     * required field definitions.
     */
    protected List<JSONObject> getFieldsForConvenienceOperation(String entityName, String convenienceOperationName) throws Exception {
    	SDModule module = SDModuleUtil.getModuleDetails(entityName);
    	SDOperation sdOperation = (SDOperation) module.getOperationMap().get(convenienceOperationName);
    	return sdOperation.getRequiredFields();
    }

    /**
     * DATE and DATETIME share one template name; every type not listed returns null.
     */
    protected String getJsonTemplateForDataType(FieldType fieldType){

        switch (fieldType) {

            case DATETIME:
            case DATE:
                return "datefield"; // No I18N
            case SEQUENCE_NUMBER:
                return "sequence_number"; // No I18N
            case COST:
                return "cost_field_template"; // No I18N
            case CRITERIA:
                return "search_criteria"; // No I18N
            case TIMEDIFF:
                return "timediff"; // No I18N
        }
        return null;
    }

    /**
     * Order matters: a field named tasks wins before its reference entity is checked, then the
     * option entity or any descendant gets the ID/name template, then dynamic entities get the
     * refer-field template unless the field supports standalone CRUD.
     */
    @Override
    protected String getJsonTemplateForReferEntityFields(Field field) {

        Entity referEntity = field.getRefEntity();
        Entity optionEntity = Entity.getByName("option");
        if(field.getName().equals("tasks")){
            return "base_task_base";
        }
        else if (referEntity.isDescendantOf(optionEntity) || referEntity.equals(optionEntity)){
            return "IDNameJson";
        }
        else if( referEntity.isDynamicEntity() && !(field.isStandaloneCRUD()) )
        {
            return "refer_field_base";
        }
        else {
            return super.getJsonTemplateForReferEntityFields(field);
        }
    }

    /**
     * For a dynamic field whose additional info names a category, the size becomes zero up to a
     * per-category limit, using the multi-select limit for multi-select display types and the
     * checkbox limit otherwise; a limit of 5 gives the string 0-5. Other fields go to the
     * superclass.
     */
    @Override
    protected void setArraySize(Field field, ParameterRule keyRule) {

        if (field.isDynamicField()) {
            DynamicField dynamicField = (DynamicField) field;
            JSONObject additionalInfo = dynamicField.getAdditionalInfo();
            String categoryName = null;
            if (!additionalInfo.isNull("category")) // NO I18N
            {
                // additionalInfo is reassigned to the nested category object, so name is read from
                // inside it.
                additionalInfo = additionalInfo.getJSONObject("category"); // NO I18N
                categoryName = additionalInfo.getString("name");
            }
            if (categoryName != null) {
                boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(CustomModuleConstants.CustomFieldType.getFieldType(field.getDisplayType()));
                Object maxOption = isMultiSelect ? AdditionalFieldUtil.getConfig(categoryName, "max_multi_select_options_allowed_to_select"): AdditionalFieldUtil.getConfig(categoryName, "max_checkbox_options_allowed_to_select");
                keyRule.setArraySize("0-" + maxOption);
                return;
            }
        }
        super.setArraySize(field, keyRule);
    }

    /**
     * Fixed types get a named validator first; only other types are then checked, for dynamic
     * fields, against their custom display type.
     */
    @Override
    protected String getFieldSpecificRegex(Field field) {

        FieldType fieldType = field.getFieldType();
        switch (fieldType){
            case COLOR:
                return "color"; // No I18N
            case IP_ADDRESS:
                return "ipaddress"; // No I18N
            case EMAIL:
                return "email"; // No I18N
            case PASSWORD:
                return "password"; // No I18N
        }
        if (field.isDynamicField()) {

            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(field.getDisplayType());
            switch (customFieldType) {
                case PERCENT:
                    // Optional sign, up to five integer digits and up to two decimals, so 99999.99
                    // matches and 12.345 does not.
                    return "^[-+]?[0-9]{0,5}(\\.[0-9]{1,2})?$"; // No I18N
                case DECIMAL:
                    return "^[-+]?[0-9]{0,13}(\\.[0-9]+)?"; // No I18N
                case PHONE:
                    // At least one character, each a digit, letter, hyphen, parenthesis, space or
                    // plus sign.
                    return "^([0-9A-Za-z\\-\\(\\)\\ \\+])+$"; // No I18N
            }
        }

        return super.getFieldSpecificRegex(field);
    }

    protected String getXssValidation(final Field field){
        return "sdpantisamyfilter";
    }

    /**
     * The key concatenates context and entity with no separator and must match the one built in
     * cacheJsonTemplateRule.
     */
    public JSONTemplateRule getJsonTemplateRule(final String context, final String entity) {
        return (JSONTemplateRule)CacheUtil.getFromCache("JSON_TEMPLATE_RULE_"+context+entity);
    }

    /**
     * Failure to cache is logged and swallowed, so the caller carries on without a cached rule.
     */
    public void cacheJsonTemplateRule(final String context, final String entity, JSONTemplateRule jsonTemplateRule) {
        try {
            List<String> tableNames = new ArrayList<>();
            tableNames.add("EntityDefinition");
            tableNames.add("EntityFieldMapping");
            tableNames.add("ColumnAliases");
            CacheUtil.addToCache("JSON_TEMPLATE_RULE_"+context+entity, jsonTemplateRule, tableNames);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while setting dynamic json template rule in cache", e);  // No I18N
        }
    }

    public JSONTemplateRule handleBackwardCompatibility(final Entity entity, final String paramName, final HttpServletRequest request){
        return CMApiBackwardCompatibilityUtil.getJSONTemplateRule(entity, paramName);
    }
}
