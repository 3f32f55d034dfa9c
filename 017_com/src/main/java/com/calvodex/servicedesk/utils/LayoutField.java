/*
 * Turns one field entry of a layout section's JSON into a field object, and compares two versions
 * of a section's fields. parse copies the commonly used keys into typed fields and keeps the whole
 * JSON as attributes. LayoutSection.parse calls it once per entry of its "fields" array.
 * getFieldDiff parses both sections, matches their fields by name, and sorts them into add, update
 * and delete lists, using checkDiff on the raw attribute JSON of fields present on both sides.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the layout field in an entity's layout
 */
public class LayoutField {


    private LayoutSection section;
    private String name;
    /**
     * The full JSON the field was parsed from, held by reference. Puts on it therefore show up in
     * the layout JSON that Layouts.getLayoutJSON builds from it.
     */
    private JSONObject attributes;
    private Long id;
    private Boolean mandatory;
    private Boolean readOnly;

    private JSONObject position;
    private String height;
    private String optionsDisplay;
    private String helpText;
    private JSONObject styleProperties;
    private JSONObject permission;
    /**
     * isUserAllowed and templateValue are not read by parse; they stay false and null until their
     * setters are called.
     */
    private boolean isUserAllowed;
    private Object templateValue;


    private LayoutField() {
    }

    public static LayoutField parse(JSONObject templateFieldJSON, LayoutSection section) throws Exception {
        LayoutField field = new LayoutField();
        // optString, optBoolean and optLong give an empty string, false and 0 when a key is
        // absent, so a field without "id" gets 0, not null.
        field.name = templateFieldJSON.optString("name");
        field.section = section;
        field.mandatory = templateFieldJSON.optBoolean("mandatory");
        field.readOnly = templateFieldJSON.optBoolean("readonly");
        field.attributes = templateFieldJSON;
        field.id = templateFieldJSON.optLong("id");
        field.position = templateFieldJSON.optJSONObject("position");
        // isNull is true both for a missing key and for an explicit JSON null, so in either case
        // these optional values come out as Java null rather than an empty string.
        field.height = templateFieldJSON.isNull("height") ? null : templateFieldJSON.optString("height");
        field.helpText = templateFieldJSON.isNull("help_text") ? null : templateFieldJSON.optString("help_text");
        field.optionsDisplay = templateFieldJSON.isNull("options_display") ? null : templateFieldJSON.optString("options_display");
        field.styleProperties = templateFieldJSON.isNull("style_properties") ? null : templateFieldJSON.optJSONObject("style_properties");
        field.permission = templateFieldJSON.isNull("permission") ? null : templateFieldJSON.optJSONObject("permission");
        return field;
    }


    /**
     * When oldBean is null the map holds only "to_add". Otherwise it holds "to_add", "to_update"
     * and "to_delete", each possibly empty. Fields are matched by name, so a renamed field shows
     * up as one delete plus one add. Adds and updates carry the new field object, and deletes
     * carry the old one. Parsing either bean throws for duplicate fields or an empty field list.
     */
    public static Map<String, List<LayoutField>> getFieldDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Map<String, List<LayoutField>> operations = new HashMap<>();

        //New Section
        LayoutSection newSection = LayoutSection.parse(newBean, null);
        if (oldBean == null) { // all fields are new
            List<LayoutField> fields = newSection.getFields();
            operations.put("to_add", fields); // NO I18N
            return operations;
        }

        //Old Section
        LayoutSection oldSection = LayoutSection.parse(oldBean, null);
        Map<String, LayoutField> oldFields = oldSection.getFieldNameMap();
        Map<String, LayoutField> newFields = newSection.getFieldNameMap();
        List<LayoutField> toAdd = new ArrayList<>();
        List<LayoutField> toUpdate = new ArrayList<>();
        List<LayoutField> toDelete = new ArrayList<>();
        newFields.forEach((fieldName, field) -> {
            if (oldFields.containsKey(fieldName)) {
                if (checkDiff(oldFields.get(fieldName).getAttributes(), field.getAttributes())) {
                    toUpdate.add(field);
                }
            } else {
                toAdd.add(field);
            }
        });
        oldFields.forEach((fieldName, field) -> {
            if (!newFields.containsKey(fieldName)) {
                toDelete.add(field);
            }
        });
        operations.put("to_add", toAdd); // NO I18N
        operations.put("to_update", toUpdate); // NO I18N
        operations.put("to_delete", toDelete); // NO I18N
        return operations;
    }


    /**
     * Returns true as soon as any difference is found. Equal key counts, plus every new key being
     * present in the old object, mean the key sets match, so only values remain to compare. A
     * value of a different Java class counts as changed even if it prints the same: 5 as an
     * Integer against 5 as a Long returns true. Objects recurse, arrays use similar, and String,
     * Long, Boolean and Integer compare by their string form. Values of other classes pass once
     * their classes match.
     */
    public static boolean checkDiff(JSONObject oldField, JSONObject newField) {

        Iterator<String> fieldAttributes = newField.keys();
        if (oldField.keySet().size() != newField.keySet().size()) {
            return true;
        }
        while (fieldAttributes.hasNext()) {
            String attribute = fieldAttributes.next();
            Object oldFieldAttribute = oldField.opt(attribute);
            Object newFieldAttribute = newField.opt(attribute);
            if (oldFieldAttribute == null || !oldFieldAttribute.getClass().getName().equals(newFieldAttribute.getClass().getName())) {
                return true;
            }
            if (newFieldAttribute instanceof JSONObject && (checkDiff((JSONObject) oldFieldAttribute, (JSONObject) newFieldAttribute))) {
                return true;
            } else if (newFieldAttribute instanceof JSONArray && !((JSONArray) newFieldAttribute).similar(oldFieldAttribute)) {
                return true;
            } else if ((newFieldAttribute instanceof String || newFieldAttribute instanceof Long || newFieldAttribute instanceof Boolean || newFieldAttribute instanceof Integer) && (!String.valueOf(oldFieldAttribute).equals(String.valueOf(newFieldAttribute)))) {
                return true;
            }
        }
        return false;
    }

    public Boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean isReadOnly() {
        return readOnly;
    }

    public LayoutSection getSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    /**
     * Taken from attributes, so it gives 0 when "id" is absent.
     */
    public Long getId() {
        return getAttributes().optLong("id");
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    public JSONObject getPermission() {
        return permission;
    }

    public JSONObject getPosition() {
        return position;
    }

    public String getHeight() {
        return height;
    }

    public String getOptionsDisplay() {
        return optionsDisplay;
    }

    public String getHelpText() {
        return helpText;
    }

    public JSONObject getStyleProperties() {
        return styleProperties;
    }

    //Permissions
    public String[] getEditRoles() {
        // permission must be non-null here. A missing or JSON-null "edit" gives null. Otherwise
        // the value is split on commas without trimming, so "3,7" becomes ["3", "7"].
        return permission.isNull("edit") ? null : permission.optString("edit").split(",");
    }

    public String[] getViewRoles() {
        return permission.isNull("view") ? null : permission.optString("view").split(",");
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUserAllowed() {
        return isUserAllowed;
    }

    public void setUserAllowed(boolean userAllowed) {
        isUserAllowed = userAllowed;
    }

    public Object getTemplateValue() {
        return templateValue;
    }

    public void setTemplateValue(Object templateValue) {
        this.templateValue = templateValue;
    }
}
