/*
 * Gathers public static final constants, all of them strings except one int, grouped by blank
 * lines and section comments: upper-case operation names, lower-case JSON keys and action words,
 * HTTP method words, media-type strings and search-criteria operators. The class keeps no state
 * and has no methods, so no call order applies. Each value is a compile-time constant, which Java
 * copies into every class that reads it, so changing a value means recompiling those classes too.
 * Several names share one value, so a comparison against that value cannot tell those names apart.
 */
package com.calvodex.servicedesk.sdpapi.util;

/**
 * SDPAPIConstants Class contains string constants and jsonKeys used to communicate with the server and V3 API
 */
public class SDPAPIConstants {
    /**
     * These values are lower-case, while FAILED through WARNING are capitalized words;
     * String.equals is case-sensitive, so "failed" would not match FAILED.
     */
    public static final String COPY = "copy";
    public static final String EXPIRED = "expired";
    public static final String ACTIVE = "active";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String INFO = "Info";
    public static final String WARNING = "Warning";
    public static final String DETAILS_ELEMENT = "Details";
    /**
     * In this block each value spells out its own constant name in upper case, so
     * GET_REQUEST.equals("GET_REQUEST") holds.
     */
    public static final String GET_REQUEST = "GET_REQUEST";
    public static final String DELETE_REQUEST = "DELETE_REQUEST";
    public static final String CLOSE_REQUEST = "CLOSE_REQUEST";
    /**
     * CLOSE_REQUESTS is the exception here: its value is "CLOSE" and not its own name, so a search
     * for the string "CLOSE_REQUESTS" finds only the declaration.
     */
    public static final String CLOSE_REQUESTS = "CLOSE";
    public static final String GET_REQUESTS = "GET_REQUESTS";
    public static final String EDIT_REQUEST = "EDIT_REQUEST";
    public static final String ADD_REQUEST = "ADD_REQUEST";

    public static final String GET_NOTE = "GET_NOTE";
    public static final String GET_NOTES = "GET_NOTES";
    public static final String DELETE_NOTE = "DELETE_NOTE";
    public static final String ADD_NOTE = "ADD_NOTE";
    public static final String EDIT_NOTE = "EDIT_NOTE";

    public static final String GET_WORKLOG = "GET_WORKLOG";
    public static final String GET_WORKLOGS = "GET_WORKLOGS";
    public static final String DELETE_WORKLOG = "DELETE_WORKLOG";
    public static final String ADD_WORKLOG = "ADD_WORKLOG";
    public static final String EDIT_WORKLOG = "EDIT_WORKLOG";
    // Operations

    public static final String ADD = "add";
    /**
     * From here the operation words are lower-case and shorter than their names: LISTS is "list",
     * LISTCIS is "cilist" and CICOUNT is "cicount".
     */
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    public static final String READ = "read";
    public static final String COUNT = "count";
    public static final String LISTS = "list";
    public static final String LISTCIS = "cilist";
    public static final String CICOUNT = "cicount";

    /**
     * PARAMETER, PARAMNAME and PARAMVALUE carry the same strings as RESOURCE_PARAM,
     * RESOURCE_PARAM_NAME and RESOURCE_PARAM_VALUE further down, so either set gives equal keys.
     */
    public static final String PARAMETER = "parameter";
    public static final String PARAMNAME = "name";
    public static final String PARAMVALUE = "value";

    public static final String AUTHENTICATE = "AUTHENTICATE";

    public static final String ADD_RESOLUTION = "ADD_RESOLUTION";
    public static final String EDIT_RESOLUTION = "EDIT_RESOLUTION";
    public static final String DELETE_RESOLUTION = "DELETE_RESOLUTION";
    public static final String PICKUP_REQUEST = "PICKUP_REQUEST";
    public static final String ASSIGN_REQUEST = "ASSIGN_REQUEST";
    public static final String REPLY_REQUEST = "REPLY_REQUEST";
    public static final String CHANGE_STATUS_REQUEST = "CHANGE_STATUS_REQUEST";
    public static final String SEARCH_REQUESTS = "SEARCH_REQUESTS";
    public static final String GET_TECHNICIANS = "GET_TECHNICIANS";
    public static final String GET_REQUESTERS = "GET_REQUESTERS";
    public static final String GET_RESOLUTION = "GET_RESOLUTION";
    public static final String GET_REQUEST_FILTERS = "GET_REQUEST_FILTERS";
    public static final String GET_TECHNICIAN_GROUPS = "GET_TECHNICIAN_GROUPS";
    public static final String GET_SITES = "GET_SITES";
    /**
     * ROLES_CHANGED is the only value in this block in mixed case with an underscore,
     * "Roles_Changed", so it matches neither "ROLES_CHANGED" nor "roles_changed".
     */
    public static final String ROLES_CHANGED = "Roles_Changed";

    public static final String ALL = "all";

    /**
     * GET is upper-case "GET", while GET_METHOD in the V3 section below is lower-case "get"; the
     * two are not equal under String.equals.
     */
    public final static String GET = "GET";
    public final static String GET_ALL = "GET_ALL";
    public final static String EDIT = "EDIT";

    /**
     * These lower-case keys each hold their constant name in lower case, for example PRIORITY is
     * "priority".
     */
    public static final String LEVEL = "level";
    public static final String STATUS = "status";
    public static final String MODE = "mode";
    public static final String IMPACT = "impact";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String CATEGORY = "category";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";

    public static final String GET_CONVERSATION = "GET_CONVERSATION";
    public static final String GET_CONVERSATIONS = "GET_CONVERSATIONS";
    public static final String GET_NOTIFICATION = "GET_NOTIFICATION";
    public static final String GET_NOTIFICATIONS = "GET_NOTIFICATIONS";
    public static final String GET_ALL_CONVERSATIONS = "GET_ALL_CONVERSATIONS";
    public static final String ADD_CONVERSATION = "ADD_CONVERSATION";
    public static final String REQUEST_TEMPLATE = "request_template";

    public static final String ADD_ATTACHMENT = "ADD_ATTACHMENT";

    public static final String SUPPORTGROUP = "supportgroup";

    public static final String GET_REQUEST_FIELDS = "GET_REQUEST_FIELDS";
    public static final String VALIDATE_KEY = "VALIDATE_KEY";

    /**
     * RESOURCE_PARAM, RESOURCE_PARAM_NAME and RESOURCE_PARAM_VALUE repeat PARAMETER, PARAMNAME and
     * PARAMVALUE; RESOURCE_TITLE shares "title" with NOTIFICATION_TITLE.
     */
    public static final String RESOURCE = "resource";
    public static final String RESOURCE_TITLE = "title";
    public static final String RESOURCE_PARAM = "parameter";
    public static final String RESOURCE_PARAM_NAME = "name";
    public static final String RESOURCE_PARAM_VALUE = "value";

    public static final String LICENSE = "LICENSE";
    public static final String APPLY_LICENSE = "APPLY_LICENSE";
    public static final String LICENSE_INFO = "LICENSE_INFO";
    public static final String SSP_SETTINGS = "SSP_SETTINGS";
    /**
     * CHG_TRIGGER_UPDATE_ROLES drops its prefix in the value, which is just "UPDATE_ROLES".
     */
    public static final String CHG_TRIGGER_UPDATE_ROLES = "UPDATE_ROLES";
    public static final String ADD_APPROVAL = "ADD_APPROVAL";
    public static final String ADD_APPROVAL_STAGE = "ADD_APPROVAL_STAGE";
    public static final String SET_APPROVAL = "SET_APPROVAL";
    public static final String SET_APPROVAL_STAGE = "SET_APPROVAL_STAGE";

    public static final String BARCODE = "barcode";
    public static final String PRODUCT_TYPES = "product_types";
    public static final String PRODUCTS = "products";

    public static final String SUMMARY = "summary";
    public static final String LINK_REQUESTS = "link_requests";
    public static final String REQUEST_INITIATED_CHANGE = "request_initiated_change";
    public static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change";
    public static final String REQUEST_ASSOCIATIONS = "request_associations";
    public static final String REQUEST_PROJECT = "project";
    public static final String REQUEST_PROBLEM = "problem";

    public static final String RESTORE_FROM_TRASH = "restore_from_trash";
    public static final String DELETE_FROM_TRASH = "delete_from_trash";
    public static final String MARK_FCR = "mark_fcr";
    public static final String UNMARK_FCR = "unmark_fcr";
    /**
     * PICKUP_REQUESTS and ASSIGN_REQUESTS hold the short lower-case words "pickup" and "assign",
     * unlike PICKUP_REQUEST and ASSIGN_REQUEST above, which hold their upper-case names.
     */
    public static final String PICKUP_REQUESTS = "pickup";
    public static final String ASSIGN_REQUESTS = "assign";

    public static final String ATTACHMENTS = "attachments";
    public static final String FILE_ID = "file_id";
    public static final String FILE_NAME = "file_name";
    public static final String SIZE = "size";
    /**
     * ATTACH_KEY shares the value "key" with APPROVAL_KEY.
     */
    public static final String ATTACH_PATH = "path";
    public static final String ATTACH_KEY = "key";

    //Constants related V3 api.
    public static final String GET_METHOD = "get";
    /**
     * POST and PUT are lower-case like GET_METHOD, unlike the upper-case GET, GET_ALL and EDIT
     * above.
     */
    public static final String POST = "post";
    public static final String PUT = "put";

    /**
     * These two keep the upper-case, name-equals-value style of the operation names, not the
     * lower-case style of the V3 keys around them.
     */
    public static final String OUTPUT_DATA = "OUTPUT_DATA";
    public static final String OUTPUT_STATUS = "OUTPUT_STATUS";

    /**
     * ACCEPT_HEADER holds only the vendor subtype with its +json suffix and has no "application/"
     * type part.
     */
    public static final String ACCEPT_HEADER = "vnd.calvodex.v3+json";

    /**
     * NEW_ACCEPT_HEADER is a full media type in type/subtype form and differs from ACCEPT_HEADER
     * in both the prefix and the extra "sdp" segment.
     */
    public static final String NEW_ACCEPT_HEADER = "application/vnd.calvodex.sdp.v3+json";

    //Project constants
    public static final String UPDATE_TASK = "UPDATE_TASK";
    /**
     * The project operation names follow the upper-case style, each value equal to its constant
     * name.
     */
    public static final String ADD_COMMENTS = "ADD_COMMENTS";
    public static final String UPDATE_PROJECT = "UPDATE_PROJECT";


    //   Multi-level Approval Constants
    public static final int MULTI_LEVEL_APPROVAL_VALIDATION_ERROR = 4201;
    public static final String APPROVAL = "approval";
    public static final String APPROVAL_LEVEL = "approval_level";
    public static final String APPROVALS = "approvals";
    /**
     * APPROVALS_ID is the plain key "id".
     */
    public static final String APPROVALS_ID = "id";

    public static final String APPROVAL_LEVELS = "approval_levels";
    public static final String APPROVALS_ASSOCIATED_ENTITY = "associated_entity";
    /**
     * APPROVAL_CALCULATIONS_TYPE shares "type" with NOTIFICATION_TYPE, and
     * APPROVAL_CALCULATIONS_VALUE shares "value" with VALUE, PARAMVALUE and RESOURCE_PARAM_VALUE.
     */
    public static final String APPROVAL_CALCULATIONS_TYPE = "type";
    public static final String APPROVAL_CALCULATIONS_PERCENTAGE = "percent";
    public static final String APPROVAL_CALCULATIONS_VALUE = "value";
    public static final String APPROVAL_CALCULATIONS_RULE = "rule";
    public static final String APPROVER = "approver";
    public static final String OBO_APPROVER = "obo_approver";
    public static final String APPROVAL_SEND_NOTIFICATION = "send_notification";
    public static final String APPROVAL_RESET_LEVELS = "reset_levels";
    public static final String APPROVAL_GET_NOTIFICATION_CONTENT = "get_notification_content";
    public static final String APPROVAL_ACTION_APPROVE = "approve";
    public static final String APPROVAL_ACTION_REJECT = "reject";
    /**
     * The three level values carry a "change_approval_level_" prefix that the constant names leave
     * out.
     */
    public static final String APPROVAL_LEVEL_ADD = "change_approval_level_add";
    public static final String APPROVAL_LEVEL_EDIT = "change_approval_level_edit";
    public static final String APPROVAL_LEVEL_DELETE = "change_approval_level_delete";
    public static final String APPROVAL_OPERATION_ADD = "approval_add";
    public static final String APPROVAL_OPERATION_DELETE = "approval_delete";
    /**
     * APPROVAL_NOTIFICATION_TYPE is mixed case, "Approval_Change", unlike the lower-case keys
     * around it.
     */
    public static final String APPROVAL_NOTIFICATION_TYPE = "Approval_Change";
    public static final String LAST_APPROVAL_LEVEL_MAP = "last_approval_map";
    public static final String APPROVAL_HANDLER = "approval_handler";
    public static final String APPROVAL_VALIDATOR = "approval_validator";
    public static final String APPROVAL_TRANSFORMER = "approval_transformer";
    public static final String APPROVAL_LISTENER = "approval_listener";
    public static final String APPROVAL_STAGEID = "stageid";
    public static final String APPROVAL_EMPTY_EMAIL_LIST = "empty_email_approvals";
    public static final String APPROVAL_MAIL_SENT_FAILED_LIST = "mail_sent_failed_approvals";
    public static final String APPROVAL_MAIL_SENT_SUCCESS_LIST = "mail_sent_success_approvals";
    /**
     * APPROVAL_STAGEID_COLUMN is "StageID" and APPROVAL_STAGEID is "stageid"; they differ only in
     * case, so equals keeps them apart while equalsIgnoreCase does not.
     */
    public static final String APPROVAL_STAGEID_COLUMN = "StageID";
    public static final String APPROVAL_MODULE = "approval_module";
    public static final String APPROVAL_MODULE_ID = "approval_module_id";
    public static final String APPROVALS_NAME = "name";
    public static final String APPROVAL_LEVEL_CURRENT = "is_current";
    public static final String APPROVAL_LEVEL_NAME = "level_name";
    public static final String APPROVAL_LEVEL_ID = "level_id";

    public static final String APPROVAL_COMMENTS = "comments";
    public static final String APPROVAL_ACTION_BY = "action_by";
    public static final String APPROVAL_ACTION_TAKEN_ON = "action_taken_on";
    public static final String APPROVAL_KEY = "key";
    public static final String APPROVAL_SENT_BY = "sent_by";
    public static final String APPROVAL_SENT_ON = "sent_on";
    public static final String APPROVAL_ACTION_TAKEN_BY = "action_taken_by";

    public static final String DELETE_ATTACHMENT_FROM_TEMP = "delete_attachment_from_temp";

    /**
     * IS_DELETED holds "deleted", without the "is" of its name.
     */
    public static final String IS_DELETED= "deleted";

    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TYPE = "type";
    /**
     * NOTIFICATION_TO_ARRAY holds just "to"; the name says nothing about the value's spelling.
     */
    public static final String NOTIFICATION_TO_ARRAY = "to";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_DESCRIPTION="description";
    public static final String NOTIFICATION_DB_DESCRIPTION = "db_description";

    public static final String CHANGE = "change";

    public static final String STAGE = "stage";
    public static final String APPROVAL_SUMMARY = "approval_summary";
    public static final String APPROVAL_HISTORY = "approval_history";

    //PO constants

    public static final String PURCHASE_ORDER = "purchase_order";


    // Conversation JSON Key
    public static final String COMMENTED_BY = "commented_by";
    /**
     * These are lower-case snake_case keys whose values equal their names in lower case.
     */
    public static final String COMMENTED_ON = "commented_on";
    public static final String COMMENT = "comment";

    //Status Values
    public static final String INTERNAL_NAME = "internal_name";
    /**
     * NAME is the fourth constant with the value "name", after PARAMNAME, RESOURCE_PARAM_NAME and
     * APPROVALS_NAME.
     */
    public static final String NAME = "name";

    public static final String PROMINENT = "prominent";
    public static final String STATE = "state";

    // Response Status

    public static final String RESPONSE_STATUS = "response_status";

    // Search Criteria
    public static final String CONDITION_EQUAL = "=";
    /**
     * The operators mix forms: CONDITION_EQUAL is the symbol "=", CONDITION_NOT_EQUAL is two words
     * with a space, "is not", and the greater and lesser ones are the short words "gt" and "lt".
     */
    public static final String CONDITION_NOT_EQUAL = "is not";
    public static final String CONDITION_GREATER = "gt";
    public static final String CONDITION_LESSER = "lt";
    public static final String ORDER_ASC = "asc";
    public static final String ORDER_DESC = "desc";
    /**
     * LOGICAL_AND is upper-case "AND", while ORDER_ASC and ORDER_DESC are lower-case.
     */
    public static final String LOGICAL_AND = "AND";

    // List Info

    public static final String TOTAL_COUNT = "_total_count";
    /**
     * TOTAL_COUNT and LINKS start with an underscore, "_total_count" and "_links", while METAINFO
     * has none.
     */
    public static final String METAINFO = "metainfo";
    public static final String LINKS = "_links";

    /**
     * Row count, sort field, sort order and condition are plain lower-case snake_case keys.
     */
    public static final String ROW_COUNT = "row_count";
    public static final String SORT_FIELD = "sort_field";
    public static final String SORT_ORDER = "sort_order";
    public static final String CONDITION = "condition";

    /**
     * VALUE is one more constant equal to "value", alongside PARAMVALUE, RESOURCE_PARAM_VALUE and
     * APPROVAL_CALCULATIONS_VALUE.
     */
    public static final String FIELD = "field";
    public static final String VALUE = "value";
    public static final String LOGICAL_OPERATOR = "logical_operator";
    public static final String SEARCH_CRITERIA = "search_criteria";
    public static final String CHILDREN = "children";
    /**
     * LIST_INFO holds "list_info", the same snake_case spelling as its name in lower case.
     */
    public static final String LIST_INFO = "list_info";


}
