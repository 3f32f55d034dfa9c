/*
 * Holds the string keys, key prefixes, status names and integer codes that work order code shares,
 * gathered in one interface so any class can read them as WorkOrderConstants.NAME or, by
 * implementing it, by bare name. Most values are lower snake case keys, grouped by the comment
 * above each group. A few groups differ: prefixes that end in an underscore, capitalized status
 * names and int error codes. Nothing here holds state or runs code.
 */
package com.calvodex.servicedesk.workorder.util;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below change nothing. Each value is a compile-time constant and is inlined into the
 * classes that use it, so those classes need recompiling when a value changes.
 */
public interface WorkOrderConstants {

    //GET REQUEST INFO CONSTANTS
    public static final String ID                     = "id";
    public static final String SUBJECT                = "subject";            
    public static final String REQUESTER              = "requester";
    public static final String IS_VIPUSER             = "is_vipuser";
    /**
     * The constant name and its value differ here: EMAIL maps to email_id, so searching the code
     * for the key text will not find this name.
     */
    public static final String EMAIL                  = "email_id";   
    public static final String ON_BEHALF_OF           = "on_behalf_of";
    public static final String CREATED_BY             = "created_by";
    public static final String DESCRIPTION            = "description";
    public static final String TEMPLATE               = "template";           
    public static final String SERVICE_CATEGORY       = "service_category"; 
    public static final String SLA                    = "sla";                
    public static final String STATUS                 = "status";
    public static final String PRIORITY               = "priority";
    public static final String COLOR                  = "color";
    public static final String LEVEL                  = "level";
    public static final String IMPACT                 = "impact";        
    public static final String URGENCY                = "urgency";             
    public static final String IMPACT_DETAILS         = "impact_details";
    public static final String REQUEST_TYPE           = "request_type";
    public static final String SITE                   = "site";
    public static final String GROUP                  = "group";
    public static final String TECHNICIAN             = "technician";
    public static final String MODE                   = "mode";   
    public static final String IS_SERVICE_REQUEST     = "is_service_request";
    public static final String IS_TRASHED             = "is_trashed";
    
    public static final String COMPLETED_TIME         = "completed_time";
    public static final String TIME_ELAPSED           = "time_elapsed";
    public static final String EDITOR                 = "editor";
    public static final String IS_EDITING_COMPLETED   = "is_editing_completed";
    
    public static final String EMAIL_IDS_TO_NOTIFY    = "email_ids_to_notify";
    public static final String CATEGORY               = "category";
    public static final String SUBCATEGORY            = "subcategory";
    public static final String ITEM                   = "item";
    
    public static final String CREATED_TIME           = "created_time";
    public static final String FIRST_RESPONSE_DUE_BY_TIME     = "first_response_due_by_time";
    public static final String DUE_BY_TIME            = "due_by_time";
    public static final String RESPONDED_TIME         = "responded_time";
    public static final String RESOLVED_TIME          = "resolved_time";
    public static final String ASSIGNED_TIME          = "assigned_time";
    public static final String LAST_UPDATED_TIME      = "last_updated_time"; 
       
    public static final String APPROVAL_STATUS        = "approval_status";
    public static final String IS_REOPENED            = "is_reopened";
    public static final String IS_OVERDUE             = "is_overdue";
    public static final String IS_FIRST_RESPONSE_OVERDUE  = "is_first_response_overdue";
    public static final String IS_FCR                 = "is_fcr";
    public static final String IS_SHARED              = "is_shared";
    
    //Closure Info
    public static final String CLOSURE_INFO           = "closure_info";
    public static final String CLOSURE_CODE           = "closure_code";
    public static final String REQUESTER_ACK_RESOLUTION      = "requester_ack_resolution";
    public static final String REQUESTER_ACK_COMMENTS        = "requester_ack_comments";
    public static final String CLOSURE_COMMENTS       = "closure_comments";
    
    //Note
    public static final String COMMENTS               = "comments";
    public static final String LINK_COMMENTS          = "link_comments";
    
    //Resolution
    public static final String RESOLUTION             = "resolution";
    /**
     * CONTENT, SUBMITTED_ON and SUBMITTED_BY sit in the resolution group, but their values carry
     * no resolution prefix, unlike RESOLUTION_ATTACHMENTS.
     */
    public static final String CONTENT                = "content";
    public static final String SUBMITTED_ON           = "submitted_on";
    public static final String SUBMITTED_BY           = "submitted_by";
    public static final String RESOLUTION_ATTACHMENTS =  "resolution_attachments";
    
    //Request Tabs        
    public static final String ASSETS                 =   "assets";
    public static final String UDF_FIELDS             =   "udf_fields";
    /**
     * Equals UDF_FIELDS, a dot, then UDF. Appending a suffix gives a dotted path: for example
     * UDF_FIELDS_CONN + "sline_1" gives udf_fields.udf_sline_1.
     */
    public static final String UDF_FIELDS_CONN        =   "udf_fields.udf_";
    public static final String RESOURCES              =   "resources";
    public static final String QUESTIONS              =   "questions";
    public static final String ATTACHMENTS            =   "attachments";
    public static final String EMAIL_TO               =   "email_to";
    public static final String EMAIL_CC               =   "email_cc";
    
    //Approver Tab
    public static final String DEPARTMENT             =   "department";
    public static final String SERVICE_APPROVERS      =   "service_approvers";
    public static final String ORG_ROLES              =   "org_roles";
    /**
     * The name says APPROVE_USERS, but the value is the plain key users, with no approver prefix.
     */
    public static final String APPROVE_USERS          =   "users";
    
    //On Hold
    public static final String STATUS_CHANGE_COMMENTS =   "status_change_comments";
    public static final String ONHOLD_SCHEDULER       =   "onhold_scheduler";
    public static final String SCHEDULED_TIME         =   "scheduled_time";
    public static final String HELD_BY                =   "held_by";
    public static final String CHANGE_TO_STATUS       =   "change_to_status";
    public static final String UPDATE_REASON          =   "update_reason";
    
    /**
     * RESOURCEKEY and QUESTIONKEY are prefixes rather than whole keys. Each ends in an underscore,
     * so appending an id yields a key such as res_ followed by that id.
     */
    public static final String RESOURCEKEY            =   "res_";              //No I18N
    public static final String QUESTIONKEY            =   "qstn_";             //No I18N
    
    //GET REQUEST LIST CONSTANTS

    public static final String NAME              	  = "name";
    public static final String VALUE              	  = "value";
    public static final String UDF              	  = "udf_";

    //Trash
    public static final String TRASH_DELETED_ON       =   "deleted_on";
    public static final String TRASH_DELETED_BY       =   "deleted_by";
    public static final String DELETED_ASSETS         =   "deleted_assets";

    public static final String OPERATION              = "operation";
    public static final String IS_ACTIVE_REQUEST      = "is_active_request";
    public static final String EDITING_STATUS         = "editing_status";

    //TEMPLATE TASK TAB
    public static final String REQUEST_TEMPLATE_TASK_IDS   	= "request_template_task_ids";
    
    //Counts
    public static final String HAS_PROJECT 				= "has_project";
    public static final String HAS_PROBLEM 				= "has_problem";
    public static final String HAS_REQUEST_INITIATED_CHANGE	= "has_request_initiated_change";
    public static final String HAS_REQUEST_CAUSED_BY_CHANGE	= "has_request_caused_by_change";
    public static final String HAS_DRAFT 				= "has_draft";
    public static final String HAS_LINKED_REQUESTS 		= "has_linked_requests";
    public static final String HAS_DEPENDENCY 			= "has_dependency";
    public static final String HAS_NOTES 				= "has_notes";
    public static final String HAS_PURCHASE_ORDERS 		= "has_purchase_orders";
    public static final String HAS_ATTACHMENTS 			= "has_attachments";
    
    public static final String LINKED_TO_REQUEST        = "linked_to_request";

    public static final String CALLBACK_URL 			= "callback_url";

    //Custom form
    public static final String TEMPLATE_FIELDS        =   "template_fields";

    public static final String NOTIFICATION_STATUS    = "notification_status";
    public static final String UNREPLIED_COUNT        = "unreplied_count";

    /**
     * Unlike the keys around them, these three values are capitalized words. String.equals is case
     * sensitive, so for example "closed" does not equal CLOSED.
     */
    public static final String CLOSED = "Closed";
    public static final String RESOLVED = "Resolved";
    public static final String OPEN = "Open";

    //LIST_INFO
    public static final String LIST_INFO              = "list_info";
    public static final String START_INDEX            = "start_index";
    public static final String ROW_COUNT              = "row_count";
    public static final String SORT_FIELD             = "sort_field";
    public static final String SORT_ORDER             = "sort_order";
    public static final String SEARCH_FIELDS          = "search_fields";
    public static final String GET_TOTAL_COUNT        = "get_total_count";
    public static final String FILTER_BY              = "filter_by";
    public static final String SEARCH_CRITERIA        = "search_criteria";
    public static final String FIELDS_REQUIRED        = "fields_required";

    /**
     * The constant names and values do not match: INCIDENT_AND_COMMON holds udf_fields_incident
     * and SERVICE_COMMON holds udf_fields_servicecommon. Both join UDF_FIELDS and a suffix with an
     * underscore rather than the dot used by UDF_FIELDS_CONN.
     */
    public static final String INCIDENT_AND_COMMON    = "udf_fields_incident";
    public static final String SERVICE_COMMON         = "udf_fields_servicecommon";


    /**
     * These two break the snake case pattern: one is hyphenated mixed case and the other is upper
     * case, so each must be matched exactly as written.
     */
    public static final String NOT_AUTH               = "Not-Auth";
    public static final String WORKORDER_TRANSIENT_OBJECT = "WORKORDER_TRANSIENT_OBJECT";

    public static final String IS_MANDATORY           = "is_mandatory";
    public static final String STRING_EMPTY           = "";

    public static final String SHORT_DESCRIPTION      = "short_description";
    public static final String IS_READ                = "is_read";
    
    public static final String TASK_COMPLETED_COUNT   = "task_completed_count";
    public static final String TASK_TOTAL_COUNT       = "task_total_count";

    public static final String PURCHASE_ORDER_COUNT   = "purchase_order_count";
    public static final String PURCHASE_REQUEST_COUNT = "purchase_request_count";
    public static final String LINK_REQUEST_COUNT     = "link_request_count";
    public static final String NOTE_COUNT             = "note_count";
    public static final String DEPENDENCY_COUNT       = "dependency_count";

    public static final String ASSET_ENTITY_NAME      = "ciforrequest";

    //Picklist and multi-select

    public static final String MULTISELECT            = "multiselect";
    public static final String PICKLIST               = "picklist";

    public static final String FILTER_CRITERIA        = "filter_criteria";
    public static final String FILTER_FIELDS          = "filter_fields";

    public static final String ADD_TO_LINKED_REQUESTS = "add_to_linked_requests";

    //Solutions
    public static final String ASSOCIATED_SOLUTION_IDS= "associated_solution_ids";

    //CMDA Module
    public static final String REQUEST_PROJECT_ASSOCIATION = "request_project_association";
    public static final String REQUEST_PROBLEM_ASSOCIATION = "request_problem_association";
    public static final String REQUEST_PR_ASSOCIATION= "request_pr_association";
    public static final String REQUEST_PO_ASSOCIATION= "request_po_association";
    public static final String REQUEST_INITIATED_CHANGE= "request_initiated_change";
    public static final String REQUEST_CAUSED_BY_CHANGE= "request_caused_by_change";
    public static final String PROJECT                = "project";
    public static final String PROBLEM                = "problem";

    public static final String PURCHASE_REQUESTS      = "purchase_requests";
    public static final String PURCHASE_ORDERS        = "purchase_orders";

    //Error Constants
    public static final int MAX_LENGTH_EXCEEDED       = 10001;
    public static final int FGA_FAILED                = 10002;
    public static final int SGT_VALIDATION_FAILED     = 10003;
    public static final int CSI_VALIDATION_FAILED     = 10004;
    public static final int OPERATION_NEGATE     	  = 4510;

    //UDF
    public static final String UDF_SLINE               = "udf_sline_";
    public static final String UDF_MLINE               = "udf_mline_";
    public static final String UDF_PICK                = "udf_pick_";
    public static final String UDF_MULTISELECT         = "udf_multiselect_";
    public static final String UDF_LONG                = "udf_long_";
    public static final String UDF_DATE                = "udf_date_";
    public static final String UDF_DECIMAL             = "udf_decimal_";

    //API VALIDATION STATUS UPDATE
    public static final String API_VALIDATION_SUCCESS  = "success";
    public static final String API_VALIDATION_FAILED   = "failed";
    public static final String UPDATE_VIA_NOTE = "Update_Via_Note";

    public static final String CLOSE_MANDATORY_FIELDS = "close_mandatory_fields";
    public static final String TASKS = "tasks";
    public static final String WORKLOG = "worklog";
    public static final String FIELDS = "fields";
    public static final String DEPENDS_ON_REQUESTS = "depends_on_requests";
    /**
     * TO and CC are short keys distinct from EMAIL_TO and EMAIL_CC above, whose values carry an
     * email_ prefix. The two pairs are different strings and cannot be swapped for each other.
     */
    public static final String TO = "to";
    public static final String CC = "cc";
}
