/*
 * Turns one operation's JSON into an Operation that also keeps a copy of that JSON, its custom
 * function, custom input, display name, default flag and id. The constructor sorts
 * field_attributes by name. A plain name goes to the required field list. A dotted name adds its
 * first part to that list once and files the attribute under that part in the sub-entity map, with
 * the name cut to its second part.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.operation.Operation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDOperation extends Operation {

    private final static String FIELD_ATTRIBUTES = "field_attributes";
    private final static String DISPLAY_NAME = "display_name";
    private final static String CUSTOM_INPUT = "custom_input";
    private final static String CUSTOM_FUNCTION = "custom_function";
    private final static String IS_DEFAULT = "is_default";
    public static final String FIELD_NAME = "field_name";
    public static final String DEFAULT_VALUE = "default_value";
    public static final String MANDATORY = "mandatory";
    public final static String FORM_DATA = "form_data";
    public final static String OPERATION_ID =   "operation_id";

    private final List<JSONObject> requiredFields = new LinkedList<>();
    private final Map<String, List<JSONObject>> requiredSubEntityFields = new HashMap<>();
    private final Long customFunction;
    private final JSONObject customInput;
    private final String displayName;
    private final boolean isDefault;
    private final JSONArray fieldAttributes;
    private final JSONObject operationJSON;
    private final Long id;

    public SDOperation(JSONObject operationJSON) {

        super(operationJSON);
        // The copy is taken before any field name is rewritten below, so getOperationJSON keeps
        // dotted names such as "tasks.title" in full.
        this.operationJSON = new JSONObject(operationJSON.toMap());
        this.displayName = operationJSON.optString(DISPLAY_NAME, null);
        if (operationJSON.has(FIELD_ATTRIBUTES) && !operationJSON.isNull(FIELD_ATTRIBUTES)) {
            JSONArray reqFields = operationJSON.getJSONArray(FIELD_ATTRIBUTES);
            // This is the caller's own array, and its dotted entries are renamed in place below.
            this.fieldAttributes = reqFields;
            for (Object obj : reqFields) {
                // Each entry must be a JSON object with a field_name; otherwise a
                // ClassCastException or JSONException stops construction.
                JSONObject reqField = (JSONObject) obj;
                String fieldName = reqField.getString(FIELD_NAME);
                if (fieldName.contains(".")) {
                    // For example, "tasks.title" adds {"field_name":"tasks"} to the required
                    // fields once and files the attribute under "tasks" as "title"; for "a.b.c"
                    // the "c" part is dropped.
                    String[] subFieldName = fieldName.split("\\.");
                    if (!requiredSubEntityFields.containsKey(subFieldName[0])) {
                        requiredSubEntityFields.put(subFieldName[0], new LinkedList<>());
                        requiredFields.add(new JSONObject().put(FIELD_NAME, subFieldName[0]));
                    }
                    requiredSubEntityFields.get(subFieldName[0]).add(reqField.put(FIELD_NAME, subFieldName[1]));
                } else {
                    requiredFields.add(reqField);
                }
            }
        }
        else {
            fieldAttributes = null;
        }
        // Null when custom_function_id is absent or JSON null; otherwise its value must read as a
        // long.
        this.customFunction = !operationJSON.isNull("custom_function_id") ? Long.valueOf(operationJSON.getLong("custom_function_id")) : null;
        this.customInput = operationJSON.optJSONObject(CUSTOM_INPUT);
        // A missing is_default reads as false and a missing operation_id as 0, so getId never
        // returns null.
        this.isDefault = operationJSON.optBoolean(IS_DEFAULT);
        this.id = operationJSON.optLong(OPERATION_ID);
    }

    public List<JSONObject> getRequiredFields() {
        return requiredFields;
    }

    public Map<String, List<JSONObject>> getRequiredSubEntityFields() {
        return requiredSubEntityFields;
    }

    public JSONObject getCustomInput() {
        return customInput;
    }

    public Long getCustomFunction() {
        return customFunction;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public JSONArray getFieldAttributes() {
        return fieldAttributes;
    }

    public JSONObject getOperationJSON() {
        return operationJSON;
    }

    public Long getId() {
        return id;
    }
}
