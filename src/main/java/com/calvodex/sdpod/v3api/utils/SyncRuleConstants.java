/*
 * Holds string constants for sync rules: mostly snake_case keys, a few mixed-case type names, four
 * uppercase names, a regular expression for a dot and the text "null". The private constructor
 * keeps the class from being instantiated.
 */
package com.calvodex.sdpod.v3api.utils;

public class SyncRuleConstants {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String FIELDS = "fields";
    public static final String HREF = "href";
    public static final String DESTINATION_MODULE = "destination_module";
    public static final String SOURCE_MODULE = "source_module";
    public static final String TO = "to";
    /**
     * Both values end with an underscore.
     */
    public static final String CI_FIELD_RELATIONSHIP_PREFIX = "ci_field_relationship_";
    public static final String CI_FIELD_MAPPING_PREFIX = "ci_field_mapping_";
    public static final String DELETE_LINKED_INSTANCE = "delete_linked_instance";
    public static final String CONDITION = "condition";
    public static final String FIELD_MAPPING = "field_mapping";
    public static final String FIELD_RELATIONSHIP = "field_relationship";
    public static final String IS_ENABLED = "is_enabled";
    public static final String SUB_MODULE = "sub_module";
    public static final String DESCRIPTION = "description";
    public static final String ALLOW_TO_CREATE_NEW_REFER_ENTITY = "allow_to_create_new_refer_entity";
    public static final String SYNC_RULE = "sync_rule";
    public static final String SYNC_RULES = "sync_rules";
    public static final String LIST_INFO = "list_info";
    public static final String FILTER_BY = "filter_by";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PARENT = "parent";
    public static final String DISPLAY_PLURAL_NAME = "display_plural_name";
    public static final String API_PLURAL_NAME = "api_plural_name";
    public static final String ASSOCIATED_SUB_MODULES = "associated_sub_modules";
    public static final String RUN_THROUGH_FILTER = "run_through_filter";
    public static final String REORDER = "reorder";
    public static final String INPUT_DATA = "input_data";
    public static final String INDEX = "index";
    public static final String SOURCE_FIELD = "source_field";
    public static final String DESTINATION_FIELD = "destination_field";
    /**
     * Mixed-case values, including "Pick List" with a space; they must match exactly.
     */
    public static final String CHECKBOX = "CheckBox";
    public static final String RADIO = "Radio";
    public static final String PICK_LIST = "Pick List";
    public static final String MULTISELECT = "MultiSelect";
    public static final String API_NAME = "api_name";
    public static final String LINKED_INSTANCE = "linked_instance";
    public static final String LINKED_ENTITY = "linked_entity";
    /**
     * Lowercase words run together with no underscore.
     */
    public static final String OLDBEAN = "oldbean";
    public static final String CURRENTBEAN = "currentbean";
    public static final String HELPDESK = "helpdesk";
    public static final String USERID = "userid";
    /**
     * Mixed case with an underscore, unlike the lowercase keys around it.
     */
    public static final String SYNC_QUEUE = "Sync_Queue";
    public static final String JOB_ID = "job_id";
    public static final String RULE_ID = "rule_id";
    public static final String INITATED_USER = "initated_user";
    public static final String START_INDEX = "start_index";
    public static final String ASSET = "asset";
    public static final String ASSET_ASSET = "asset_asset";
    public static final String CMDB = "cmdb";
    public static final String OPERATION = "operation";
    public static final String HAS_MORE_ROWS = "has_more_rows";
    public static final String TITLE = "title";
    public static final String SOFTWARE = "software";
    public static final String WORKSTATION = "workstation";
    public static final String ASC = "asc";
    public static final String DISPLAY_VALUE = "display_value";
    public static final String YES = "yes";
    public static final String RESTRICT = "restrict";
    public static final String NO = "no";
    public static final String RELATIONSHIP = "relationship";
    public static final String IS_INVERSE = "is_inverse";
    public static final String RELATIONSHIP_TYPE = "relationship_type";
    /**
     * Uppercase values, unlike the snake_case keys above.
     */
    public static final String SOURCE_INSTANCE_ID = "SOURCE_INSTANCE_ID";
    public static final String DESTINATION_INSTANCE_ID = "DESTINATION_INSTANCE_ID";
    public static final String ASSOCIATION_TYPEID = "ASSOCIATION_TYPEID";
    public static final String INSTANCE_ID = "INSTANCE_ID";
    /**
     * The _SMALL suffix marks lowercase values; the names themselves are uppercase.
     */
    public static final String DESTINATION_SMALL = "destination";
    public static final String SOURCE_SMALL = "source";
    public static final String ASSOCIATION_TYPE = "association_type";
    public static final String MODULE = "module";
    public static final String MODULE_RELATIONSHIP = "module_relationship";
    public static final String METAINFO = "metainfo";
    /**
     * Begins with an underscore.
     */
    public static final String LINKS = "_links";
    /**
     * The two-character string backslash-dot is a regular expression for a literal period,
     * suitable for String.split; a plain "." would match any character.
     */
    public static final String DOT = "\\.";
    /**
     * The four-letter text "null", not a null reference; comparing against it tests for that text
     * only.
     */
    public static final String NULL = "null";
    public static final String CI_SYNC_RULE = "ci_sync_rule";
    public static final String ASSET_SYNC_RULE = "asset_sync_rule";
    public static final String GET_PREVIOUS_CONF = "get_previous_conf";
    public static final String SERVICE = "service";
    /**
     * Mixed-case value, unlike the lowercase keys here.
     */
    public static final String SYNCRULELOGGER = "SyncRule";
    public static final String VALUE = "value";
    /**
     * Lower camel case, unlike the snake_case keys above.
     */
    public static final String ISFIELDAVAILABLE = "isFieldAvailable";

    /**
     * Private and empty, so no instance can be made from outside the class; all members are
     * static.
     */
    private SyncRuleConstants() {}
}
