/*
 * Field definition read from a JSON config. On top of the base Field, it adds filters on which
 * fields may be chosen, criteria settings, help text, a link, a limit and an internal flag. The
 * constructor parses every option once; skip lists arrive as strings holding JSON arrays. A
 * missing list means no filtering, so the matching allow check returns true. Child fields are
 * attached after construction through addChildField and handed out as copies.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigField extends Field {
    private final List<String> skipFieldTypeConditions;
    private final List<String> skipFieldTypes;
    private final List<String> skipFieldDisplayTypes;
    private final List<String> skipFieldNames;
    private Map<String, List<String>> criteriaFields = null;
    private final String parentField;
    private String criteriaEntity = null;
    private List<String> criteriaEntities = null;
    private final String helpText;
    private final String href;
    private final Long limit;
    private final JSONObject config;
    private boolean isInternal = false;
    private final List<ConfigField> childFields = new ArrayList<>();


    /**
     * Options that are absent or JSON null stay null, except isInternal, which defaults to false;
     * limit must be a string holding a decimal number.
     */
    public ConfigField(JSONObject config) {
        super(config);
        this.config = config;
        skipFieldTypeConditions = convertToList(config.opt("skip_field_type_conditions"));
        skipFieldTypes = convertToList(config.opt("skip_field_types"));
        skipFieldDisplayTypes = convertToList(config.opt("skip_field_display_types"));
        skipFieldNames = convertToList(config.opt("skip_field_names"));
        parentField = !config.isNull("parent_field_name") ? config.getString("parent_field_name") : null;
        criteriaEntity = !config.isNull("criteria_entity") ? config.getString("criteria_entity") : null;
        // Criteria fields are stored only when a criteria entity is also given. They are keyed by
        // that entity, so getCriteriaFields finds them only under that same entity name.
        if(!config.isNull("criteria_fields") && criteriaEntity != null){
            String critFields = config.getString("criteria_fields");
            criteriaFields = new HashMap<String, List<String>>();
            criteriaFields.put(criteriaEntity, convertToList(critFields));
        }
        href = !config.isNull("href") ? config.getString("href") : null;
        helpText = !config.isNull("helptext") ? config.getString("helptext") : null;
        limit = !config.isNull("limit") ? Long.parseLong(config.getString("limit")) : null;
        isInternal = (!config.isNull("isinternal") && config.getBoolean("isinternal"));
    }

    /**
     * Parses a string such as ["a","b"] into a list. A null input gives null rather than an empty
     * list, which the allow checks read as no restriction.
     */
    private List<String> convertToList(Object obj) {
        List<String> toRet = null;
        if (obj != null) {
            toRet = new ArrayList<>();
            JSONArray arr = new JSONArray((String) obj);
            for (Object object : arr) {
                toRet.add((String) object);
            }
        }
        return toRet;
    }

    public JSONObject getConfig() {
        return config;
    }

    public Boolean isFieldTypeAllowed(String fieldType) {
        // Allowed unless listed; for example, skip_field_types ["date"] rejects date and accepts
        // every other type.
        return skipFieldTypes == null || !skipFieldTypes.contains(fieldType);
    }

    public Boolean isFieldDisplayTypeAllowed(String fieldDisplayType) {
        return skipFieldDisplayTypes == null || !skipFieldDisplayTypes.contains(fieldDisplayType);
    }

    public Boolean isFieldNameAllowed(String fieldName) {
        return skipFieldNames == null || !skipFieldNames.contains(fieldName);
    }

    public String getHelpText() {
        return helpText;
    }

    public String getHref() {
        return href;
    }

    public String getParentField() {
        return parentField;
    }

    public Long getLimit() {
        return limit;
    }

    /**
     * Returns a copy, so callers cannot add children except through addChildField.
     */
    public List<ConfigField> getChildFields(){
        return new ArrayList<>(childFields);
    }
    public void addChildField(ConfigField criteriaField){
        childFields.add(criteriaField);
    }
    public String getCriteriaEntity(){
        return criteriaEntity;
    }
    public List<String> getCriteriaFields(String criteriaEntity){
        return criteriaFields.get(criteriaEntity);
    }

    @Override
    public boolean isInternal() {
        return isInternal;
    }
}
