/*
 * Collects the string keys and integer codes shared by the lifecycle classes as interface
 * constants. These are implicitly public, static and final, and any type that implements the
 * interface can use them unqualified. The strings fall into plain property keys first, then groups
 * of transient keys marked by the comments below. The integers form two numbered ranges, one
 * starting at 20002 and one at 20100. No method is declared here, so nothing is computed and no
 * call order applies.
 */
package com.calvodex.servicedesk.lifecycle;

/**
 * Every constant below is compared by its literal text, so changing a value means anything already
 * keyed by the old text would no longer match lookups made with the new one.
 */
public interface LifeCycleConstants {
	/**
	 * LIFE_CYCLE, LIFE_CYCLE_PRE and LIFE_CYCLE_POST share a prefix and differ only by suffix, so
	 * matching one of them needs a whole-string comparison rather than a prefix test.
	 */
	public static final String LIFE_CYCLE = "life_cycle";
	public static final String LIFE_CYCLE_PRE = "life_cycle_pre";
	public static final String LIFE_CYCLE_POST = "life_cycle_post";
	public static final String ID = "id";
	public static final String MODULE = "module";
	public static final String KEY = "key";
	public static final String DRAFT_ID = "draft_id";
	public static final String NAME = "name";
	public static final String ENTITY = "entity";
	/**
	 * Holds the same text as the literal "entity_id" that LifeCycleInstanceData reads from the end
	 * node.
	 */
	public static final String ENTITY_ID = "entity_id";
	public static final String CREATED_BY = "created_by";
	public static final String DESCRIPTION = "description";
	public static final String CREATED_TIME = "created_time";
	public static final String LAST_UPDATED_TIME = "last_updated_time";
	public static final String PUBLISHED_TIME = "published_time";
	public static final String TRANSITIONS = "transitions";
	public static final String NODES = "nodes";
	public static final String IS_PUBLISHED = "is_published";
	public static final String IS_ENABLED = "is_enabled";
	public static final String HAS_DRAFT = "has_draft";
	public static final String RULE_ORDER = "rule_order";
	public static final String CRITERIA = "criteria";
	public static final String ACTIONS = "actions";
	public static final String ACTION = "action";
	public static final String ACTION_ID = "action_id";
	public static final String BEFORE = "before";
	public static final String BEFORE_RULE = "before_rule";
	public static final String IS_CASCADE = "is_cascade";
	public static final String DURING = "during";
	public static final String DURING_RULES = "during_rules";
	public static final String MANDATORY_FIELDS = "mandatory_fields";
	public static final String OPTIONAL_FIELDS = "optional_fields";
	public static final String AFTER = "after";
	public static final String AFTER_RULES = "after_rules";
	public static final String TYPE = "type";
	/**
	 * Each action kind has a key constant and a shorter *_TYPE value, as in NEGATE_ACTION
	 * "negate_action" and NEGATE_ACTION_TYPE "negate". The two strings differ, so they are not
	 * interchangeable in string comparisons; the same holds for the script and notification pairs.
	 */
	public static final String NEGATE_ACTION = "negate_action";
	public static final String NEGATE_ACTION_TYPE = "negate";
	public static final String REASON = "reason";
	public static final String SCRIPT_ACTION = "script_action";
	public static final String SCRIPT_ACTION_TYPE = "script";
	public static final String SCRIPT_COMMAND = "script_command";
	public static final String PLACEHOLDERS = "placeholders";
	public static final String TICKET_OWNER_PLACEHOLDER = "ticket_owner";
	public static final String GROUP_MEMBERS_PLACEHOLDER = "group_members";
	public static final String SOURCE_NODE = "source_node";
	public static final String TARGET_NODE = "target_node";
	public static final String UI_ATTRIBUTES = "ui_attributes";
	/**
	 * NODE_NONE is "None" while NONE is "none", and String.equals is case-sensitive, so these two
	 * never compare equal with equals.
	 */
	public static final String NODE_NONE = "None";
	public static final String NODE_START = "start";
	public static final String NODE_END = "end";
	public static final String NONE = "none";
	public static final String HELP_TEXT = "help_text";
	public static final String PRE_RULE_SATISFIED = "pre_rule_satisfied";
	public static final String MANDATORY_FIELDS_NOT_FILLED = "mandatory_fields_not_filled";
	public static final String TRANSITION_DRAFTS = "transition_drafts";
	public static final String NOTIFICATION_ACTION = "notification_action";
	public static final String NOTIFICATION_ACTION_TYPE = "notification";
	public static final String NOTIFY_TO = "notify_to";
	public static final String NOTIFY_USERS = "notify_users";
	public static final String NOTIFY_PLACEHORDERS = "notify_placeholders";
	public static final String NOTIFY_ORG_ROLES = "notify_org_roles";
	public static final String NOTIFY_CC = "notify_cc";
	public static final String NOTIFICATION_TEMPLATE = "notification_template";
	public static final String VALUES = "values";
	public static final String COLOR = "color";
	public static final String IS_ACTIVE = "is_active";
	public static final String FIELD = "field";
	public static final String VALUE = "value";
	public static final String DISPLAY_TYPE = "display_type";
	public static final String DISPLAY_NAME = "display_name";
	public static final String FOR = "for";
	
	//Transients used in lifecycle
	public static final String LIFECYCLE_TRANSIENT_OBJECT = "LIFECYCLE_TRANSIENT_OBJECT";
	/**
	 * LIFECYCLE_TRANSIENT_OBJECT above repeats its own upper-case name as its value, while the
	 * rest of this group use lower-case values.
	 */
	public static final String PUBLISH = "publish";
	public static final String DRAFTS = "drafts";
	public static final String GET_CONNECTED_NODES = "get_connected_nodes";
	public static final String VALIDATE_DRAFT = "validate_draft";
	public static final String NODE_ENTITY_ID = "node_entity_id";
	public static final String REQUEST_TEMPLATES = "request_templates";
	
	
	//Transients which moves to pipeline
	public static final String HISTORY_DATA = "HISTORY_DATA";
	/**
	 * Every constant in this group, starting with HISTORY_DATA above, has a value identical to its
	 * own upper-case name.
	 */
	public static final String HISTORY_COMMENTS = "HISTORY_COMMENTS";
	public static final String LIFE_CYCLE_END = "LIFE_CYCLE_END";
	public static final String LIFE_CYCLE_FAILURE = "LIFE_CYCLE_FAILURE";
	public static final String LIFE_CYCLE_FAILURE_SOURCE = "LIFE_CYCLE_FAILURE_SOURCE";
	public static final String LIFE_CYCLE_FAILURE_REASON = "LIFE_CYCLE_FAILURE_REASON";
	public static final String LIFE_CYCLE_FAILURE_REASON_PARAMS = "LIFE_CYCLE_FAILURE_REASON_PARAMS";
	public static final String EXECUTED_TRANSITION_NAME = "EXECUTED_TRANSITION_NAME";
	
	//Transients used in UI of Editable tree
	public static final String NODES_LIST_INFO = "nodes_list_info";
	public static final String LIFECYCLE_CONFIG = "lifecycle_config";
	
	//transients used in fetch data for dropdown field values
	public static final String REFERRING_FIELD = "referring_field";
	
	//transients related to Dashboard 
	public static final String DISPLAY_MESSAGE = "display_message";
	public static final String MARK_AS_ACTIVE = "mark_as_active";
	public static final String MARK_AS_INACTIVE = "mark_as_inactive";
	public static final String IS_DELETED_NODE = "is_deleted_node";
	
	/**
	 * These are consecutive integers from 20002 through 20012, eleven codes in all, with 20001 not
	 * defined by this interface.
	 */
	public static final int ALREADY_HAS_LIFECYCLE = 20002;
	public static final int DUPLICATE_VALUE = 20003;
	public static final int NO_PATH_CONNECTING_NODE = 20004;
	public static final int OPTIONAL_FIELD_ALREADY_IN_MANDATORY = 20005;
	public static final int NO_TRANSITION_FROM_NODE = 20006;
	public static final int NODE_USED_IN_MODULE = 20007;
	public static final int TEMPLATE_DEFAULT_VALUE_NOT_ASSOCIATED = 20008;
	public static final int ALREADY_USED_TEMPLATES_INACTIVE_TO_ACTIVE = 20009;
	public static final int NEGATE_CANNOT_COEXIST = 20010;
	public static final int INVALID_FIELD_VALUE_IN_CRITERIA = 20011;
	public static final int DRAFT_VERSION_MISMATCH = 20012;
	
	//During Validation
	public static final int INVALID_TRANSITION_BETWEEN_STATUSES = 20100;
	/**
	 * The validation codes 20100 through 20103 have a hundreds digit of 1, while the group above
	 * has 0, so that digit tells which of the two ranges a code belongs to.
	 */
	public static final int NO_OF_TRANSITIONS_BETWEEN_END_PENDING = 20101;
	public static final int INVALID_DURING_MANDATORY_FROM_START = 20102;
	public static final int NEW_STATUSES_NOT_ENABLED = 20103;
	
}
