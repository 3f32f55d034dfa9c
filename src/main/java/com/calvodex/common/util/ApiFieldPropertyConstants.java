/*
 * Catalogue of the properties an API field can carry, each tying a JSON-facing name to a storage
 * column name, a value type tag and a default value. Many constants share the column
 * MISC_PROPERTIES, so several API names map onto one stored column and the column lookup cannot
 * tell them apart. Both static lookups scan values() in declaration order, match
 * case-insensitively and return null when nothing matches. Callers reach the rest of each entry
 * through the getters.
 */
package com.calvodex.common.util;

import java.util.List;

public enum ApiFieldPropertyConstants {
    ID("COLUMNALIASESID", "id", "long", null),
    DISPLAY_NAME("ALIASNAME", "display_name", "string", null),
    DISPLAY_TYPE("FIELD_TYPE", "display_type", "string", null),
    DEFAULT_VALUE("DEFAULT_VALUE", "default", "string", null),
    IS_PII("IS_PII", "is_pii_field", "boolean", false),
    ENCRYPTED("IS_ENCRYPTED", "encrypted", "boolean", false),
    CONSTRAINTS("CONFIG_JSON", "constraints", "json_object", null),
    NAME("API_NAME", "name", "string", null),
    DESCRIPTION("COLUMNDESC", "description", "string", null),
    ENTITY("REFERENCE_ENTITY_ID", "entity", "string", null),
    GROUP("GROUP_NAME", "group", "string", null),
    SAVE_AS_ATTACHMENT("SAVE_AS_ATTACHMENT", "save_as_attachment", "boolean", false),
    /**
     * SEARCHABLE, SORTABLE and TABLE_ALIAS_REQUIRED are boolean-typed but default to null rather
     * than false, so callers cannot assume a boolean property always has a non-null default.
     */
    SEARCHABLE("SEARCHABLE", "searchable", "boolean", null),
    SORTABLE("SORTABLE", "sortable", "boolean", null),
    ALLOW_INACTIVE_VALUE("ALLOW_INACTIVE_VALUE", "allow_inactive_value", "boolean", false),
    GSEARCH("GLOBAL_SEARCH", "gsearch", "boolean", false),
    ADD_REFERENCE_ENTITY("ADD_REFERENCE_ENTITY", "add_reference_entity", "string", null),
    COLLECTION("COLLECTION", "collection", "boolean", false),
    TYPE("API_FIELD_TYPE", "type", "string", null),
    EDITABLE("EDITABLE", "editable", "boolean", true),
    FILL_ALLOWED_VALUES("FILL_ALLOWED_VALUES", "fill_allowed_values", "boolean", false),
    IDENTIFIER("IDENTIFIER", "identifier", "boolean", false),
    INTERNAL("INTERNAL", "internal", "boolean", false),
    LISTVIEW_DEFAULT("LISTVIEW_DEFAULT", "listview_default", "boolean", true),
    PARTIAL_FIELD("PARTIAL_FIELD", "partial_field", "boolean", false),
    READONLY("READONLY", "readonly", "boolean", false),
    IS_UDF("IS_UDF", "is_udf", "boolean", false),
    SINGULAR_NAME("SINGULAR_NAME", "singular_name", "string", null),
    UDF_TEMPLATE_TABLE_PK("UDF_TEMPLATE_TABLE_PK", "udf_template_table_pk", "string", null),
    UNIQUE("UNIQUE", "unique", "boolean", false),
    VALIDATION_RULES("VALIDATION_RULES", "validation_rules", "json_array", null),
    TRANSLATED_FIELD("TRANSLATED_FIELD", "translated", "boolean", false),
    NULLABLE("NULLABLE", "nullable", "boolean", true),
    DEPENDS_ON("DEPENDS_ON", "depends_on", "json_array", null),
    FORM_FIELD("FORM_FIELD", "form_field","boolean", true),
    STANDALONE_CRUD("STANDALONE_CRUD", "standalone_crud","boolean", false),
    TUPLE_PROPERTIES("TUPLE_PROPERTIES", "tuple_properties","json_object", null),
    DELETE("DELETE", "delete","string", null),
    /**
     * From here to ATTACHMENT_COLUMN every constant shares the column MISC_PROPERTIES, and only
     * the name ("suffix", "trim_length" and so on) tells them apart. The value type still differs
     * per entry: string, int, boolean, json_object or json_array.
     */
    SUFFIX("MISC_PROPERTIES", "suffix", "string", null),
    DFS_MODULE_NAME("MISC_PROPERTIES", "dfs_module_name", "string", null),
    TRIM_LENGTH("MISC_PROPERTIES", "trim_length", "int", null),
    PUBLISH_API("MISC_PROPERTIES", "publish_api", "boolean", false),
    UDF_MODULE_NAME("MISC_PROPERTIES", "udf_module_name", "string", null),
    UDF_SUB_MODULE_NAME("MISC_PROPERTIES", "udf_sub_module_name", "string", null),
    UDF_MODULE_EXTENSION("MISC_PROPERTIES", "udf_module_extension", "string", null),
    ADD_REFERENCE_ENTITY_SEARCH_REQUIRED("MISC_PROPERTIES", "add_ref_entity_search_required", "boolean", true),
    SCOPE("MISC_PROPERTIES", "scope", "json_object", null),
    RELATIONAL_FIELD("MISC_PROPERTIES", "relational_field", "string", null),
    REPORT("MISC_PROPERTIES", "report", "json_object", null),
    NON_DB_REFERENCE("MISC_PROPERTIES", "non_db_reference", "boolean", false),
    SKIP_SERIALIZATION("MISC_PROPERTIES", "skip_serialization", "boolean", false),
    UDF_TEMPLATE_TABLE_NAME("MISC_PROPERTIES", "udf_template_table_name", "string", null),
    COLUMN_NAME("MISC_PROPERTIES", "column_name", "string", null),
    TABLE_ALIAS_REQUIRED("MISC_PROPERTIES", "table_alias_required", "boolean", null),
    RELATIONAL_CRITERIA("MISC_PROPERTIES", "relational_criteria", "json_object", null),
    SELECTABLE("MISC_PROPERTIES", "selectable", "boolean", false),
    ALLOWED_VALUES("MISC_PROPERTIES", "allowed_values", "json_array", null),
    HAS_ALLOWED_VALUES("MISC_PROPERTIES", "has_allowed_values", "boolean", false),
    LISTVIEW("MISC_PROPERTIES", "list_view", "boolean", true),
    ON_EDIT("MISC_PROPERTIES", "on_edit", "string", null),
    SEQUENCE_NAME("MISC_PROPERTIES", "sequence_name", "string", null),
    SECURITY("MISC_PROPERTIES", "security", "json_object", null),
    REFERENCE_FIELD("MISC_PROPERTIES", "reference_field", "string", null),
    ATTACHMENT_COLUMN("MISC_PROPERTIES", "attachment_column", "string",null),
    /**
     * Back to a dedicated column, but the API name "removable" differs from the column
     * IS_REMOVABLE, so the two lookups need different strings for this entry.
     */
    IS_REMOVABLE("IS_REMOVABLE", "removable", "boolean", false),
    ;
    private String valueType;
    private String columnName;
    private String name;
    /**
     * Only the five-argument constructor sets this. Every constant listed above uses the
     * four-argument one, so getMiscProp returns null for each of them.
     */
    private List<ApiFieldPropertyConstants> miscProp;
    /**
     * Flags that declare a default hold Boolean.TRUE or Boolean.FALSE through autoboxing, and the
     * rest hold null. The five-argument constructor accepts only a String here.
     */
    private Object defaultValue;

    public String getValueType() {
        return this.valueType;
    }

    public List<ApiFieldPropertyConstants> getMiscProp() {
        return miscProp;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getName() {
        return this.name;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    private ApiFieldPropertyConstants(String columnName, String name, String valueType, Object defaultValue) {
        this.columnName = columnName;
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    private ApiFieldPropertyConstants(String columnName, String name, String valueType, List<ApiFieldPropertyConstants> miscProp, String defaultValue) {
        this.columnName = columnName;
        this.name = name;
        this.valueType = valueType;
        this.miscProp = miscProp;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the first constant in declaration order whose column equals the argument, ignoring
     * case. For "misc_properties" that is always SUFFIX, never TRIM_LENGTH or SCOPE, so the result
     * identifies a property only for columns used by a single constant. A null argument makes
     * equalsIgnoreCase false for every entry and yields null.
     */
    public static ApiFieldPropertyConstants getFieldPropertiesByColumnName(String columnName) {
        for (ApiFieldPropertyConstants fp : ApiFieldPropertyConstants.values()) {
            if (fp.getColumnName().equalsIgnoreCase(columnName)) {
                return fp;
            }
        }
        return null;
    }

    /**
     * Matches on the API-facing name, ignoring case, so "Display_Name" returns DISPLAY_NAME. No
     * two constants above share a name, so at most one can match. Null or unknown input returns
     * null.
     */
    public static ApiFieldPropertyConstants getFieldProperties(String name) {
        for (ApiFieldPropertyConstants fp : ApiFieldPropertyConstants.values()) {
            if (fp.getName().equalsIgnoreCase(name)) {
                return fp;
            }
        }
        return null;
    }
}
