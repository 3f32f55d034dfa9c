/*
 * Holds the string keys used in the JSON and configuration beans of additional fields and their
 * categories, together with one lookup of the field types that may be switched into each other.
 * The keys cover field attributes, category limits, per-type counters, table tracking and
 * reference settings. DefaultUDFAgent reads CATEGORY, FIELD_TYPE, NAME, MAX_COLUMNS,
 * CURRENT_TABLE, CURRENT_MULTISELECT_TABLE, RTA_TABLE, OPTIONS_LIMIT and
 * MAX_OPTIONS_ALLOWED_TO_SELECT. It uses them to pick a field's storage table and its option
 * limits.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.HashMap;
import java.util.Map;

public class AdditionalFieldConstants {

    /**
     * Keys that describe a field type or an entity that fields may refer to.
     */
    public static final String NAME= "name";
    public static final String TYPE= "type";
    public static final String INDEX = "index";
    public static final String REFER_FIELD = "refer_field";
    public static final String TABLE_NAME = "table_name";
    public static final String FIELD_TYPES = "field_types";
    public static final String AGENT = "agent";
    public static final String ENTITIES_TO_REFER = "entities_to_refer";
    public static final String SAVE_SELECTABLE_VALUE_AS_TEXT = "save_selectable_value_as_text";

    /**
     * Counters of fields, one for the total and one per column kind: text, numeric, date, cost,
     * boolean, decimal and entity reference.
     */
    public static final String TOTAL_COUNT = "total_count";
    public static final String TEXT_COUNT = "text_count";
    public static final String NUMERIC_COUNT = "numeric_count";
    public static final String DATE_COUNT = "date_count";
    public static final String COST_COUNT = "cost_count";
    public static final String BOOLEAN_COUNT = "boolean_count";
    public static final String DECIMAL_COUNT = "decimal_count";
    public static final String REF_ENT_COUNT = "ref_ent_count";


    //Category
    public static final String GENERAL = "general";//category
    /**
     * Keys for the options of selectable fields: their limits, extra attributes and images.
     */
    public static final String ALLOW_OPTIONS_ADDITIONAL_ATTRIBUTE = "allow_options_additional_attribute";
    /**
     * DefaultUDFAgent parses this category value as the option limit for every field type.
     */
    public static final String OPTIONS_LIMIT = "udf_options_limit";
    /**
     * DefaultUDFAgent parses this category value as the number of options one field may hold as
     * selected.
     */
    public static final String MAX_OPTIONS_ALLOWED_TO_SELECT = "max_options_allowed_to_select";
    public static final String ROLES = "roles";//category
    public static final String OPTIONS_HAS_IMAGE = "options_has_image";
    public static final String SLINE_CHAR_LIMIT = "sline_char_limit";//category
    public static final String MLINE_CHAR_LIMIT = "mline_char_limit";//category
    public static final String DISPLAY_NAME_CHAR_LIMIT = "display_name_char_limit";//category

    public static final String ADDITIONAL_ENTITIES_FOR_COLUMN_CREATION = "additional_entities_for_column_creation";//category
    public static final String ADDITIONAL_ATTRIBUTES = "additional_attributes";//category
    public static final String OPTIONS_ADDITIONAL_ATTRIBUTE_CONFIG = "options_additional_attribute_config";
    public static final String PICTURES = "pictures";
    public static final String PRECISION = "precision";
    public static final String USE_NEW_API_NAME_FORMAT= "use_new_api_name_format";


    /**
     * Keys naming a field and its options, with their labels and type.
     */
    public static final String CURRENT_TABLES = "current_tables";
    public static final String CURRENT_MULTI_SELECT_TABLES = "current_multi_select_tables";
    public static final String UDF_FIELD = "udf_field";
    public static final String OPTION = "option";
    public static final String COLUMN_NAME = "column_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String ADMIN_LABEL = "admin_label";
    public static final String DESCRIPTION = "description";
    public static final String FIELD_TYPE = "field_type";

    /**
     * Keys for the per-field attributes sent with a field, such as PII, encryption, defaults,
     * category, reference entity and foreign-key constraint.
     */
    public static final String FIXED_LENGTH= "fixed_length";
    public static final String ONLY_NUMERIC = "only_numeric";
    public static final String IS_COMMON = "is_common";
    public static final String DEFAULT_VALUE = "default_value";
    public static final String IS_PII= "is_pii";
    public static final String TO_DELETE= "to_delete";
    public static final String IS_ENCRYPTED= "is_encrypted";
    public static final String HELP_TEXT = "help_text";
    public static final String CATEGORY = "category";
    public static final String REFERENCE_ENTITY = "reference_entity";
    public static final String FK_CONSTRAINT = "fk_constraint";
    public static final String CRITERIA = "criteria";
    public static final String MODULE = "module";
    public static final String IS_UDF = "is_udf";
    public static final String INACTIVE = "inactive";
    public static final String OPTIONS = "options";



    public static final String TOTAL_FIELDS = "total_fields";
    /**
     * DefaultUDFAgent reads this from the category bean as the column count at which it moves to
     * the next table.
     */
    public static final String MAX_FIELDS = "max_fields";
    public static final String MAX_COLUMNS = "max_columns";
    /**
     * The table currently receiving new single-value columns, and the one receiving multi-select
     * and check-box columns.
     */
    public static final String CURRENT_TABLE = "current_table";
    public static final String CURRENT_MULTISELECT_TABLE = "current_multiselect_table";
    /**
     * Names the table DefaultUDFAgent returns for HTML fields.
     */
    public static final String RTA_TABLE = "rta_table";


    /**
     * Keys describing an entity that a reference field may point at.
     */
    public static final String BASE_TABLE = "base_table";
    public static final String PK_COLUMN = "pk_column";
    public static final String CAN_BE_REFERRED = "can_be_referred";

    public static final String VALUE = "value";
    public static final String FIELD = "field";
    public static final String PII_ENABLED= "pii_enabled";
    public static final String ENCRYPT_ENABLED= "encrypt_enabled";


    /**
     * Symmetric pairs: looking up either side returns the other, so a field of type "Radio" maps
     * to "Pick List". Single-choice types pair with each other, and multi-choice types pair with
     * each other.
     */
    public static final Map<String, String> CHANGEABLE_FIELDS_MAP = new HashMap<>(4);

    static {
        CHANGEABLE_FIELDS_MAP.put("Pick List", "Radio");
        CHANGEABLE_FIELDS_MAP.put("MultiSelect", "CheckBox");
        CHANGEABLE_FIELDS_MAP.put("Radio", "Pick List");
        CHANGEABLE_FIELDS_MAP.put("CheckBox", "MultiSelect");

    }

}
