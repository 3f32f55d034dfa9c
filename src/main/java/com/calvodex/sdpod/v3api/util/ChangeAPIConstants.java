/*
 * Holds shared string constants: JSON key names, path words, and literal values for roles, stages,
 * statuses, operations and UDF field types. There is no state or behaviour beyond these fields.
 * Most values are lowercase snake_case keys, but many are capitalised or upper-case literals, and
 * String comparison is case-sensitive, so each value must be used exactly as written. Several
 * names share a value, such as DESCRIPTION and FULL_DESCRIPTION, so changing one of them does not
 * change its twin. AND is typed Object, and the list at the end is the only collection.
 */
package com.calvodex.sdpod.v3api.util;

public class ChangeAPIConstants {

	public static final String UPDATED_ON = "updated_on";
	public static final String UPDATED_BY = "updated_by";
	public static final String ROLL_OUT_PLAN = "roll_out_plan";
	public static final String CHANGE_DESCRIPTIVE_FIELD = "change_descriptive_field";
	/**
	 * DESCRIPTIVE_FIELDS and DESCRIPTIVE_FIELD differ only by the trailing s, as FIELDS/FIELD,
	 * COMMENTS/COMMENT, VALUES/VALUE and ATTACHMENTS/ATTACHMENT do below, so the wrong one is easy
	 * to pick.
	 */
	public static final String DESCRIPTIVE_FIELDS = "descriptive_fields";
	public static final String DESCRIPTIVE_FIELD = "descriptive_field";
	public static final String IMPACT_DETAILS = "impact_details";
	public static final String CHECKLIST = "checklist";
	public static final String BACK_OUT_PLAN = "back_out_plan";
	public static final String NEXT_REVIEW_ON = "next_review_on";
	public static final String CLOSE_DETAILS = "close_details";
	public static final String IS_DEFAULT ="is_default";
	/**
	 * DELETED and ISDELETED are two separate spellings with different values, so code matching one
	 * will not match the other.
	 */
	public static final String DELETED = "deleted";
	public static final String ISDELETED = "isdeleted";
	public static final String IS_EMERGENCY = "is_emergency";
	public static final String INACTIVE = "inactive";
	public static final String LAYOUTS = "layouts";
	/**
	 * Unlike its neighbours, this value is mixed case with a capital R and L.
	 */
	public static final String ROLE_LAYOUT = "Role_Layout";
	/**
	 * POSITION through INDEX hold the key names for placement, size and order.
	 */
	public static final String POSITION = "position";
	public static final String ROW = "row";
	public static final String COL = "col";
	public static final String COL_SIZE = "col_size";
	public static final String ROW_SIZE = "row_size";
	public static final String INDEX = "index";
	public static final String SECTIONS = "sections";
	public static final String FIELD = "field";
	public static final String FIELDS = "fields";
	public static final String TASKS = "tasks";
	public static final String WORKLOGS = "worklogs";
	public static final String PROJECTS = "projects";
	public static final String STATUS = "status";
	public static final String CHANGE_STATUSES = "change_statuses";
	public static final String CHANGE_ROLES = "change_roles";
	public static final String CHANGE_TEMPLATE_ROLE = "change_template_role";
	public static final String REASON_FOR_CHANGE = "reason_for_change";
	public static final String STAGE = "stage";
	public static final String STAGE_INDEX = "stage_index";
	public static final String CHANGE_STAGES = "change_stages";
	/**
	 * The value "Change_Status" is capitalised and is not the same as CHANGE_STATUSES or STATUS.
	 */
	public static final String CHANGE_STATUS_NOTIFICATION_TYPE = "Change_Status";
	public static final String WORKFLOW="workflow";
	public static final String CHANGE_NOTE = "change_note";
	public static final String CHANGE_REQUESTER = "change_requester";
	public static final String CHANGE_MANAGER = "change_manager";
	public static final String CHANGE_OWNER = "change_owner";
	public static final String INTERNAL_NAME = "internal_name";
	public static final String PERMISSIONS = "permissions";
	public static final String GET_PERMISSIONS = "get_permissions";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String SERVICES = "services";
	/**
	 * These three keys run words together without underscores, as CREATEDBY and DISPLAYNAME also
	 * do, unlike the snake_case keys around them.
	 */
	public static final String CATEGORYID = "categoryid";
	public static final String SUBCATEGORYID = "subcategoryid";
	public static final String ITEMID = "itemid";
	public static final String CREATED_TIME = "created_time";
	/**
	 * These role literals are written in PascalCase, while the permission words that follow are
	 * all lowercase.
	 */
	public static final String SUBMISSION = "Submission";
	public static final String CHANGEOWNER = "ChangeOwner";
	public static final String CHANGEMANAGER = "ChangeManager";
	public static final String CHANGEAPPROVER = "ChangeApprover";
	public static final String CHANGEREQUESTER = "ChangeRequester";
	public static final String SDSHAREDROLE = "SDSharedRole";
	public static final String VIEW = "view";
	public static final String EDIT = "edit";
	public static final String APPROVE = "approve";
	/**
	 * Capitalised stage names. CLOSE below holds the same "Close" text as CHANGE_COMPLETED_STAGE.
	 */
	public static final String PLANNING = "Planning";
	public static final String APPROVAL = "Approval";
	public static final String IMPLEMENTATION = "Implementation";
	public static final String REVIEW = "Review";
	public static final String REVIEW_DETAILS = "review_details";
	public static final String GROUP = "group";
	public static final String CLOSURE_CODE = "closure_code";
	public static final String CLOSE = "Close"; 
	public static final String CLOSE_CHANGE = "close_change";
	public static final String PROMINENT = "prominent";
	public static final String CLOSURE_COMMENTS = "closure_comments";
	public static final String COMMENTS = "comments";
	public static final String COMMENT = "comment";
	public static final String ASSETS = "assets";
	public static final String COMPLETED_TIME = "completed_time";
	public static final String SCHEDULED_END_TIME = "scheduled_end_time";
	public static final String SCHEDULED_START_TIME = "scheduled_start_time";
	public static final String PRE_APPROVED = "pre_approved";
	public static final String NOTES = "notes";
	public static final String NOTES_PRESENT = "notes_present";
	/**
	 * The upper-case operation names have lowercase twins only for ADD, DELETE and COPY
	 * (ADD_OPERATION, DELETE_OPERATION, COPY_OPERATION). UPDATE and CREATE exist only in upper
	 * case.
	 */
	public static final String ADD = "ADD";
	public static final String ADD_OPERATION = "add";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";	
	public static final String DELETE_OPERATION = "delete";
	public static final String CREATE = "CREATE";
	public static final String COPY = "COPY";	
	public static final String CT_LAYOUT_REQUIRED = "CT_LAYOUT_REQUIRED";	
	public static final String ALL_STAGES = "ALL_STAGES";
	/**
	 * There are four direction labels, forming two pairs that are each the reverse of the other:
	 * DisplayToApi with ApiToDisplay, and DbToApi with ApiToDb.
	 */
	public static final String DISPLAYTOAPI = "DisplayToApi";
	public static final String APITODISPLAY = "ApiToDisplay";
	public static final String DBTOAPI = "DbToApi";
	public static final String APITODB = "ApiToDb";
	/**
	 * UDF type labels contain spaces and a slash, so they must be matched verbatim, including
	 * "Date/Time".
	 */
	public static final String UDF_MULTI_LINE = "Multi Line";
	public static final String UDF_NUMERIC_FIELD = "Numeric";
	public static final String UDF_PICK_LIST = "Pick List";
	public static final String UDF_DATETIME_FIELD = "Date/Time";
	public static final String SHORT_DESCRIPTION = "short_description";
	/**
	 * FULL_DESCRIPTION has the same "description" value as DESCRIPTION.
	 */
	public static final String FULL_DESCRIPTION = "description";
	public static final String IS = "is";
	public static final String CONDITION = "condition";
	public static final String ASSIGN = "assign";
	public static final String PICKUP = "pickup";
	public static final String COPY_OPERATION = "copy";
	public static final String COMMON ="common";
	public static final String LINKS = "_links";
	/**
	 * UDF is "udf" with no underscore, so a startsWith check on it also matches udf_fields and
	 * every UDF_ prefix below.
	 */
	public static final String UDF = "udf";
	/**
	 * Each prefix ends in an underscore and starts with UDF_NAME's "udf_". UDF_DECIMAL's value
	 * reads "udf_long_".
	 */
	public static final String UDF_SLINE = "udf_sline_";
	public static final String UDF_MLINE = "udf_mline_";
	public static final String UDF_PICK = "udf_pick_";
	public static final String UDF_DATE = "udf_date_";
	public static final String UDF_DECIMAL = "udf_long_";
	public static final String VALUE = "value";
	public static final String VALUES = "values";
	public static final String TEMPLATE ="template";
	public static final String COPY_TEMPLATE ="copy_template";
	public static final String CREATEDBY ="createdby";
	public static final String TYPE ="type";
	public static final String CHANGE_TYPE = "change_type";
	/**
	 * COMPLETED shares its "Completed" value with CHANGE_COMPLETED_STATUS.
	 */
	public static final String REJECTED = "Rejected";
	public static final String COMPLETED = "Completed";
	public static final String NAME = "name";
	public static final String DISPLAYNAME = "displayname";
	/**
	 * LIST_INFO and the three keys after it name the list paging and sorting entries.
	 */
	public static final String LIST_INFO = "list_info";
	public static final String START_INDEX = "start_index";
	public static final String ROW_COUNT = "row_count";
	public static final String SORT_ORDER = "sort_order";
	public static final String RETROSPECTIVE = "retrospective";
	public static final String COLUMN_NAME = "column_name";
	public static final String UDF_FIELDS = "udf_fields";
	public static final String UDF_NAME = "udf_";
	/**
	 * This value is camelCase, the only key here written that way.
	 */
	public static final String ISROLELAYOUTCHANGED = "isRoleLayoutChanged";
	public static final String SLA_VIOLATION = "sla_violation";
	public static final String SLA = "sla";
	public static final String DOWNTIMES = "downtimes";
	public static final String DOWNTIME = "downtime";
	public static final String APPROVAL_STATUS = "approval_status";
	public static final String EMERGENCY = "emergency";
	public static final String CLOSURE_INFO = "closure_info";
	public static final String ATTACHMENTS = "attachments";
	public static final String ATTACHMENT = "attachment";
	public static final String ROLES = "roles";
	public static final String CHANGE_TO_CHANGE_ROLE = "change_to_change_role";
	/**
	 * The value is the capitalised word "None", not a Java null.
	 */
	public static final String NONE = "None";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	/**
	 * These two hold the same text as CLOSE and COMPLETED, so they compare equal to them.
	 */
	public static final String CHANGE_COMPLETED_STAGE= "Close";
	public static final String CHANGE_COMPLETED_STATUS= "Completed";
	public static final String CHANGES = "changes";
	public static final String HISTORY_OPERATION ="history";
	public static final String LOGICAL_OPERATOR = "logical_operator";
	public static final Object AND = "and";
	public static final String CHILDREN = "children";
	public static final String ROLE = "role";
	public static final String LABEL_ID = "label_id";
	public static final String USER_TYPE ="user_type";
	public static final String MEMBERS ="members";
	public static final String MANDATORY ="mandatory";
	/**
	 * These values are bare words with no slash.
	 */
	public static final String METAINFO_URL ="metainfo";
	public static final String ALLOWED_VALUES_URL ="allowed_values";
	public static final String ALLOWED_VALUES_FOR_FIELDS_URL ="allowed_values_for_fields";
	public static final String ALLOWED_VALUES_FOR_UDF_URL ="udf_allowed_values";
	public static final String INCLUDE_ROLES ="include_roles";
	public static final String PERFORMED_BY ="performed_by";
	public static final String GROUP_BY ="group_by";
	public static final String CHANGE_SUMMARY ="change_summary";
	public static final String SUMMARY ="summary";
	public static final String TASK_COMPLETED_COUNT ="task_completed_count";
	public static final String TASK_TOTAL_COUNT ="task_total_count";
	/**
	 * "MultiSelect" is in PascalCase, not snake_case.
	 */
	public static final String MULTISELECT ="MultiSelect";
	public static final String HREF ="href";
	public static final String LOOKUP_ENTITY ="lookup_entity";
	public static final String PLACEHOLDER_STRING ="placeholder_string";
	public static final String FAFR_KEY ="fafr_key";	
	public static final String CHANGE_PROJECT_ASSOCIATION ="change_project_association";
	public static final String CHANGE_PROBLEM_ASSOCIATION ="change_problem_association";
	public static final String INITIATED_BY ="initiated_by";
	public static final String SUBJECT ="subject";
	public static final String CONTENT ="content";
	public static final String NOTIFICATION_TEMPLATE ="notification_template";
	public static final String NOTIFY_TO = "notify_to";
	/** The change's sub-entities (standalone fields) that the list view's filter still offers. */
	public static final java.util.List<String> LIST_VIEW_FILTER_INCLUDED_SUB_ENTITIES = java.util.Arrays.asList("roles");
}
