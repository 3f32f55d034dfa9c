/*
 * Builds a section from its JSON, parsing each entry of "fields" into a LayoutField that points
 * back to the section. Fields are kept both in order in a list and by name in a map;
 * LayoutField.getFieldDiff and Layouts use that map for name lookups. Most getters read straight
 * from the attributes JSON, so they follow later puts into it.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a section in a layout
 */
public class LayoutSection {
    private Layout layout;
    private String name;
    private Long id;
    private JSONObject attributes;
    private List<LayoutField> sectionFields = new ArrayList<>();
    private Map<String, LayoutField> fieldNameMap = new HashMap<>();

    private LayoutSection() {
    }

    public static LayoutSection parse(JSONObject sectionJSON, Layout layout) throws Exception {
        LayoutSection section = new LayoutSection();
        section.name = sectionJSON.optString("name");
        section.layout = layout;
        section.attributes = sectionJSON;

        JSONArray fields = section.attributes.optJSONArray("fields");
        // With no "fields" array, the section is returned with no fields and none of the checks
        // below run.
        if (fields != null) {
            List<String> duplicateFields = new ArrayList<>();
            BidiMap map = new DualHashBidiMap();
            for (int i = 0; i < fields.length(); i++) {
                LayoutField field = LayoutField.parse(fields.optJSONObject(i), section);
                // A dotted name is also linked to the part after its first dot, so "x.code" is
                // linked to "code" and the two spellings count as the same field.
                if(field.getName().contains(".")) {
                    map.put(field.getName(),field.getName().substring(field.getName().indexOf(".")+1));
                }
                // A field is a duplicate if its exact name is already taken, if an earlier dotted
                // name ends in it (map.getKey), or if its own short form is already taken
                // (map.get). So "code" after "x.code" is rejected, and so is "x.code" after
                // "code". Duplicates are collected so that a single exception names them all.
                if(!section.fieldNameMap.containsKey(field.getName()) && !section.fieldNameMap.containsKey(map.getKey(field.getName())) && !section.fieldNameMap.containsKey(map.get(field.getName()))) {
                    section.sectionFields.add(field);
                    section.fieldNameMap.put(field.getName(), field);
                } else {
                    duplicateFields.add(field.getName());
                }
            }
            if (!duplicateFields.isEmpty()) {
                throw new SDPAPIException(4001, "Duplicate Field(s) " +duplicateFields);
            }
            if (section.sectionFields.isEmpty()) {
                throw new SDPAPIException(4001, "Section must contain at least one field ");
            }
        }
        return section;
    }

    public Layout getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        // optLong also reads a numeric string, which is how Layouts.getSections stores "id".
        return getAttributes().isNull("id") ? null : getAttributes().optLong("id");
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    /**
     * Only name is re-read here; the field list and the name map keep what parse built.
     */
    public void setAttributes(JSONObject attributes) {
        this.name = attributes.optString("name");
        this.attributes = attributes;
    }

    public JSONObject getPosition() {
        return this.attributes.optJSONObject("position");
    }

    public String getCollapsedState() {
        return this.attributes.optString("collapsed_state");
    }

    public List<LayoutField> getFields() {
        return sectionFields;
    }

    public Map<String, LayoutField> getFieldNameMap() {
        return fieldNameMap;
    }

    public String getHelptext() {
        return this.attributes.isNull("help_text") ? null : this.attributes.optString("help_text");
    }

    public Long getColumnCount() {
        return this.attributes.isNull("column_count") ? null : this.attributes.optLong("column_count");
    }

    public JSONObject getStyleProperties() {
        return this.attributes.isNull("style_properties") ? null : this.attributes.optJSONObject("style_properties");
    }

    public boolean isCommon() {
        return this.attributes.optBoolean("is_common");
    }

    public Long getEntityID() {
        return this.attributes.optLong("entity");
    }

    /**
     * LayoutField has no equals, so removal matches by identity: pass the same objects that
     * getFields returned. The "fields" JSON is rewritten only when something was removed, and the
     * name map is left as it is.
     */
    public void removeFields(List<LayoutField> invalidFields) {
        JSONArray fieldArray = new JSONArray();
        List<LayoutField> fields = this.getFields();
        int oldsize = fields.size();
        fields.removeAll(invalidFields);
        int newsize = fields.size();
        if (oldsize != newsize) {
            for (LayoutField field : fields) {
                fieldArray.put(field.getAttributes());
            }
            this.attributes.put("fields", fieldArray);
        }
    }
}
