/*
 * Holds the shared string keys, labels and one limit used by the CMDB API code. As interface
 * fields they are implicitly public static final, and a class that implements the interface can
 * use them unqualified. They are compile-time constants, so their values are copied into the
 * classes that use them, and changing a value means recompiling those classes. Most values are
 * lowercase snake_case, but some are uppercase, dotted, camelCase or readable text, as noted
 * below.
 */
package com.calvodex.sdpod.v3api.utils;

public interface CMDBConstants 
{
	
	public static final String METAINFO = "metainfo";
	public static final String COPY = "copy";
	public static final String SOURCE_MODULE = "source_module";
	public static final String CI_TYPE = "ci_type";
	public static final String PARENT = "parent";
	public static final String API_PLURAL_NAME = "api_plural_name";
	public static final String ICON = "icon";
	public static final String DESCRIPTION = "description";
	public static final String DISPLAY_NAME = "display_name";
	public static final String DISPLAY_PLURAL_NAME = "display_plural_name";
	public static final String IS_DEFAULT = "is_default";
	public static final String CATEGORY = "category";
	public static final String CAN_ASSOCIATE = "can_associate";
	public static final String CMDB = "cmdb";
	public static final String MODULE_RELATIONSHIP = "module_relationship";
	public static final String CI_SYNC_RULE = "ci_sync_rule";
	public static final String CI_STATUS = "ci_status";
	/**
	 * The value repeats the constant's name in uppercase, unlike the lowercase keys around it.
	 * String matching is case sensitive, so "parent_count_map" would not match.
	 */
	public static final String PARENT_COUNT_MAP = "PARENT_COUNT_MAP";
	public static final String EDITABLE = "editable";
	public static final String DISPLAY_VALUE = "display_value";
	public static final String OPERATION = "operation";
	public static final String DELETE = "delete";
	public static final String ENTITY_CONFIGURATION = "entity_configuration";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String FIELDS = "fields";
	public static final String DISPLAY_KEY = "display_key";
	public static final String VALUE = "value";
	public static final String FEATURES = "features";
	public static final String FEATURE= "feature";
	/**
	 * This is a String, not a boolean, so compare with equals, as in TRUE.equals(value).
	 */
	public static final String TRUE = "true";
	public static final String REPORT = "report";
	public static final String STATUS = "status";
	public static final String CI = "ci";
	public static final String SITE = "site";
	public static final String MODULE = "module";
	public static final String CREATED_BY = "created_by";
	public static final String CREATED_TIME = "created_time";
	public static final String UPDATED_TIME = "updated_time";
	public static final String LAST_UPDATED_BY = "last_updated_by";
	public static final String LAST_UPDATED_TIME = "last_updated_time";
	public static final String UPDATED_BY = "updated_by";
	public static final String LINKED_INSTANCE = "linked_instance";
	public static final String LINKED_ENTITY = "linked_entity";
	public static final String ATTACHMENTS = "attachments";
	public static final String UDF_FIELDS = "udf_fields";
	public static final String INACTIVE = "inactive";
	public static final String LIST_INFO = "list_info";
	/**
	 * Readable text with spaces and capitals, not a snake_case key.
	 */
	public static final String RESOURCES_NOT_IN_ANY_SITE = "Resources not in any site";
	public static final String MODIFY_CI_TYPE = "modify_ci_type";
	/**
	 * The singular forms here and the plural forms below are separate keys, so "request" never
	 * matches "requests".
	 */
	public static final String RELEASE = "release";
	public static final String CHANGE = "change";
	public static final String PROBLEM = "problem";
	public static final String REQUEST = "request";
	public static final String RELEASES = "releases";
	public static final String CHANGES = "changes";
	public static final String PROBLEMS = "problems";
	public static final String REQUESTS = "requests";
	public static final String ASSOCIATION_FILTER = "association_filter";
	/**
	 * The only numeric constant here, fixed at 10.
	 */
	public static final int MAX_COPY_CI_COUNT = 10;
	public static final String NUMBER_OF_COPIES = "number_of_copies";
	/**
	 * Ends in a space so plain concatenation reads correctly: COPY_OF + "Server" gives "Copy of
	 * Server".
	 */
	public static final String COPY_OF = "Copy of ";
	/**
	 * The value has underscores, "get_all_relationships", though the constant name has none.
	 */
	public static final String GETALLRELATIONSHIPS = "get_all_relationships";
	/**
	 * Uppercase value, equal to the constant name.
	 */
	public static final String EDITMODE = "EDITMODE";
	public static final String ADVANCED_FILTER = "advanced_filter";
	public static final String ASSOCIATIONS = "associations";
	public static final String ASSOCIATION = "association";
	public static final String IMPORT = "import";
	public static final String SYNC_RULE = "sync_rule";
	public static final String REPORTS = "reports";
	public static final String DATA_FROM = "data_from";
	/**
	 * These two values are dotted strings that do not follow their constant names; for example,
	 * HISTORY_CSV_IMPORT is "sdp.common.import".
	 */
	public static final String HISTORY_CSV_IMPORT = "sdp.common.import";
	public static final String HISTORY_MANUAL = "sdp.history.manual";
	public static final String LOOKUP_ENTITY = "lookup_entity";
	public static final String LOOKUP_FIELD = "lookup_field";
	public static final String CARDINALITY = "cardinality";
	public static final String COUNT = "count";
	public static final String CI_NAME = "ci_name";
	public static final String INSTANCE_RELATIONSHIP_ID = "instance_relationship_id";
	/**
	 * ASSET_SWITCH here and ASSET_COMPUTER further down hold the same strings that
	 * AssetModuleEntity matches in isTemplateEntity and getTemplateName.
	 */
	public static final String ASSET_ASSET = "asset_asset";
	public static final String ASSET_SUB_SWITCH_PORT = "asset_sub_switch_port";
	public static final String ASSET_SWITCH = "asset_switch";
	public static final String CI_TYPE_RELATIONSHIP = "ci_type_relationship";
	public static final String ASSOCIATION_CI_RELATIONSHIP = "association_ci_relationship";
	public static final String RELATIONSHIPS = "relationships";
	public static final String LAYOUTS = "layouts";
	public static final String SECTIONS = "sections";
	/**
	 * These four limit keys have uppercase values equal to their constant names.
	 */
	public static final String MAX_CHILD_LEVEL_OF_CITYPE = "MAX_CHILD_LEVEL_OF_CITYPE";
	public static final String MAX_COUNT_OF_CITYPE = "MAX_COUNT_OF_CITYPE";
	public static final String MAX_COUNT_OF_FIELDS_IN_LAYOUT = "MAX_COUNT_OF_FIELDS_IN_LAYOUT";
	public static final String MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT = "MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT";
	/**
	 * "CMDB" differs only in case from the CMDB constant "cmdb", so the two are distinct keys.
	 */
	public static final String GLOBAL_CONFIG_CATEGORY = "CMDB";
	/**
	 * Several *_FIELD values differ from their names: ASSET_FIELD is "assets", SOFTWARE_FIELD is
	 * "software_installations" and GROUP_FIELD is "groups".
	 */
	public static final String ASSET_FIELD = "assets";
	public static final String SOFTWARE_FIELD = "software_installations";
	public static final String SWITCH_FIELD = "switch";
	public static final String USER_FIELD = "user";
	public static final String GROUP_FIELD = "groups";
	public static final String DEPARTMENT_FIELD = "department";
	public static final String SERVICE_CATEGORY_FIELD = "service_category";
	/**
	 * The value uses the plural "templates" although the constant name says TEMPLATE, and the same
	 * holds for the request form two lines down.
	 */
	public static final String GET_PROBLEM_TEMPLATE_WITH_CI_FIELD = "get_problem_templates_with_ci_field";
	/**
	 * The value says "association" in the singular, unlike the constant name.
	 */
	public static final String CI_ASSOCIATIONS_COUNT = "ci_association_count";
	public static final String GET_REQUEST_TEMPLATE_WITH_CI_FIELD = "get_request_templates_with_ci_field";
	public static final String COLUMN_COUNT = "column_count";
	public static final String COLLAPSED_STATE = "collapsed_state";
	public static final String MANDATORY = "mandatory";
	public static final String POSITION = "position";
	public static final String CONTEXT = "context";
	public static final String COL = "col";
	public static final String ROW = "row";
	public static final String COL_SIZE = "col_size";
	public static final String ROW_SIZE = "row_size";
	public static final String LAYOUT = "layout";
	public static final String IS_SUBFORM = "is_subform";
	public static final String ASSET_COMPUTER = "asset_computer";
	public static final String ASSET = "asset";
	public static final String CMDB_ADDITIONAL_FIELDS = "CMDB_ADDITIONAL_FIELDS";
	public static final String FIELD_TYPE = "field_type";
	public static final String REFER_FIELD = "refer_field";
	public static final String FIELD_LIMIT = "field_limit";
	public static final String REFER_FIELD_LIMIT = "refer_field_limit";
	public static final String NEW_FORM = "new_form";
	/**
	 * Both values are camelCase, unlike the snake_case keys around them.
	 */
	public static final String IDMAP = "idMap";
	public static final String NAMEMAP = "nameMap";
	public static final String MAX_CHILD_LEVEL = "max_child_level";
	/**
	 * The value adds "_of_ci_type" to the "max_child_level" value of MAX_CHILD_LEVEL, so the two
	 * keys are distinct.
	 */
	public static final String MAX_CHILD_LEVEL_OF_CI_TYPE_RESPONSE = "max_child_level_of_ci_type";
	public static final String WORKSTATION = "workstation";
	public static final String CAN_VIEW = "can_view";
	public static final String CAN_DELETE = "can_delete";
	public static final String CAN_VIEW_ASSOCIATED_INSTANCE = "can_view_associated_instance";
	public static final String CI_TYPE_ASSOCIATION = "ci_type_association";
	/**
	 * The modifier order final static means the same as static final.
	 */
	public final static String PARENT_LAYOUT_FIELDS = "parent_layout_fields";
	/**
	 * These are display labels with spaces and capitals, not API names; "Cisco IP Phone" does not
	 * match the "cisco_ip_phone" name in AssetModuleEntity.
	 */
	public static final String CISCO_IP_PHONE = "Cisco IP Phone";
	public static final String IP_PHONE = "IP Phone";
	public static final String VIRTUAL_HOST = "Virtual Host";
	public static final String API = "API";
	public static final String SKIP_LAYOUT_VALIDATION = "skip_layout_validation";

	public static final String VIRTUAL_MACHINE = "virtual_machine";
	public static final String ASSET_SUB_VIRTUAL_MACHINE = "asset_sub_virtual_machine";

	public static final String INTERNAL_NAME = "internal_name";
	public static final String GET_UNKNOWN_DEVICES = "get_unknown_devices";
	
	/**
	 * Uppercase value equal to the constant name, like the limit keys above.
	 */
	public static final String SKIP_LICENSE_VALIDATION = "SKIP_LICENSE_VALIDATION";
}
