/*
 * Collects the v3 API entity name strings as compile-time constants, so code can refer to an
 * entity by a shared name instead of repeating literals. Values are lower-case and mostly
 * snake_case, and several constants hold the same value, so a string seen at run time cannot
 * always be mapped back to one constant. Each is a static final String set from a literal, so
 * javac copies the value into every class that reads it, and a changed value takes effect there
 * only after those classes are recompiled.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Declared final with a private constructor as its only constructor, so it can be neither
 * subclassed nor instantiated and its members are reached only statically.
 */
public final class EntityNameConstants {

    private EntityNameConstants(){}

    /**
     * As constant expressions these values can serve as case labels in a switch over an entity
     * name, and an equals check against a name from a request matches only exact, case-sensitive
     * text.
     */
    public static final String MODULE = "module";
    public static final String REQUEST = "request";
    public static final String CHANGE = "change";
    public static final String PURCHASE_ORDER = "purchase_order";
    public static final String PURCHASE_REQUEST = "purchase_request";
    /**
     * REQUESTTEMPLATE holds 'requesttemplate', which differs from REQUEST_TEMPLATE's
     * 'request_template' below, so an equals check between the two is false.
     */
    public static final String REQUESTTEMPLATE = "requesttemplate";
    public static final String REQUEST_TASK_TEMPLATE = "request_task_template";
    public static final String PROJECT_TASK_TEMPLATE = "project_task_template";
    public static final String LEVEL = "level";
    public static final String MODE = "mode";
    public static final String CATEGORY = "category";
    /**
     * QUEUE holds 'group', the same value as GROUP below; a check against either matches the same
     * name, and one switch cannot list both as case labels because duplicate labels do not
     * compile.
     */
    public static final String QUEUE = "group";
    public static final String TIMESHEET = "timesheet";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    public static final String IMPACT = "impact";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String STATUS = "status";
    public static final String REQUEST_TYPE = "request_type";
    public static final String SITE = "site";
    public static final String SLA = "sla";
    public static final String USER = "user";
    /**
     * ORGUSER 'orguser' and USER 'user' above are distinct strings and do not match each other.
     */
    public static final String ORGUSER = "orguser";
    public static final String DEPARTMENT = "department";
    public static final String TECHNICIAN = "technician";
    public static final String REQUESTER = "requester";
    public static final String RULE = "rule";
    public static final String SERVICE_CATEGORY = "service_category";
    /**
     * Equal in value to QUEUE above.
     */
    public static final String GROUP = "group";
    public static final String CAB = "cab";
    public static final String REQUEST_NOTE = "request_note";
    public static final String NOTE = "note";
    /**
     * REQUEST_TEMPLATES, REQUEST_TEMPLATE and the two REQUEST_TEMPLATE_ variants are four separate
     * strings; the plural and singular forms do not match each other.
     */
    public static final String REQUEST_TEMPLATES = "request_templates";
    public static final String REQUEST_TEMPLATE = "request_template";
    public static final String REQUEST_TEMPLATE_REQUEST = "request_template_request";
    public static final String REQUEST_TEMPLATE_MAINTENANCE = "request_template_maintenance";
    public static final String PROJECT = "project";
    public static final String TAGS = "tags";
    public static final String ATTACHMENT = "attachment";
    public static final String CUSTOM_FUNCTION = "custom_function";
    public static final String ARCHIVE_REQUEST = "archive_request";
    public static final String TASK = "task";
    public static final String MILESTONE = "milestone";
    public static final String TASK_DEPENDENCY = "task_dependency";
    public static final String TASK_TEMPLATE = "task_template";
    public static final String MILESTONE_TEMPLATE = "milestone_template";
    public static final String PROJECT_TEMPLATE = "project_template";
    public static final String TASK_TEMPLATE_DEPENDENCY = "task_template_dependency";
    public static final String COMMENT = "comment";
    public static final String PROJECT_STATUS = "project_status";
    public static final String NOTIFICATION_TEMPLATE = "notification_template";
    public static final String REPLY_TEMPLATE = "reply_template";
    public static final String REQUEST_DRAFT = "request_draft";
    public static final String PLACEHOLDER = "placeholder";
    public static final String WORKFLOW = "workflow";
    public static final String STATEMENT = "statement";
    public static final String CONNECTOR = "connector";
    public static final String REQUEST_BUSINESS_RULE_GROUP = "request_business_rule_group";
    public static final String REQUEST_BUSINESS_RULE = "request_business_rule";
    public static final String REQUEST_CUSTOM_TRIGGER = "request_custom_trigger";
    public static final String LIFECYCLE = "lifecycle";
    public static final String REQUEST_LIFECYCLE = "request_lifecycle";
    public static final String LIFECYCLE_DRAFT = "lifecycle_draft";
    public static final String TRANSITION = "transition";
    public static final String TRANSITION_DRAFT = "transition_draft";
    public static final String NODE = "node";
    public static final String WFGROUP = "wfgroup";
    public static final String WFRULE = "wfrule";
    public static final String LIFECYCLE_RULE = "lifecycle_rule";
    public static final String REQUEST_LIFECYCLE_RULE = "request_lifecycle_rule";
    public static final String WFEVENT = "wfevent";
    public static final String WFACTION = "wfaction";
    public static final String RULE_ACTION = "rule_action";
    public static final String REQUEST_RULE_ACTION = "request_rule_action";
    /**
     * The constant name has underscores but its value 'wfnotificationaction' has none, as with the
     * other wf-prefixed values here, so only the value as written matches.
     */
    public static final String WF_NOTIFICATION_ACTION = "wfnotificationaction";
    public static final String WFNEGATEACTION = "wfnegateaction";
    public static final String WFEXTERNALACTION = "wfexternalaction";
    public static final String WFFIELDUPDATEACTION = "wffieldupdateaction";
    public static final String WORKFLOW_ACTION = "workflow_action";
    /**
     * The value reads in the reverse order of the constant name: CHANGE_INITIATED_REQUEST holds
     * 'request_initiated_by_change' and REQUEST_INITIATED_CHANGE below holds
     * 'change_initiated_by_request'; matching goes by these exact values.
     */
    public static final String CHANGE_INITIATED_REQUEST = "request_initiated_by_change";
    public static final String PROBLEM = "problem";
    public static final String PROBLEM_CHANGE_ASSOCIATION = "problem_change_association";
    public static final String PROJECT_CHANGE_ASSOCIATION = "project_change_association";
    public static final String REQUEST_INITIATED_CHANGE = "change_initiated_by_request";
    public static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change";
    public static final String CHANGE_PROBLEM_ASSOCIATION = "change_problem_association";
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String CHANGE_TEMPLATE = "change_template";
    public static final String CHANGE_STAGE = "change_stage";
    public static final String CHANGE_STATUS = "change_status";
    public static final String CHANGE_ROLE = "change_role";
    public static final String RISK = "risk";
    public static final String REASON_FOR_CHANGE = "reason_for_change";
    public static final String CHANGE_TYPE = "change_type";
    public static final String CLOSURE_CODE = "closure_code";
    public static final String CHANGE_CLOSURE_RULE = "change_closure_rule";
    public static final String CHANGE_CLOSURE_CODE = "change_closure_code";
    public static final String UDF_FIELD = "udf_field";
    public static final String WFACTIONSUBRULE = "wfactionsubrule";
    public static final String ANNOUNCEMENT = "announcement";
    public static final String PM_TASKS = "pm_tasks";
    public static final String RESOURCE_TEMPLATE_ASSCN = "resource_template_associations";
    public static final String RESOURCES = "resources";
    public static final String MEDIA = "media";
    public static final String REQUEST_NOTIFICATION = "request_notification";
    public static final String NOTIFICATION = "notification";
    public static final String DRAFT = "draft";
    public static final String DOWNTIME = "downtime";
    public static final String RELEASE_ATTACHMENT = "release_attachment";
    public static final String CHANGE_ATTACHMENT = "change_attachment";
    /**
     * CHANGETEMPLATE holds 'change_template', the same value as CHANGE_TEMPLATE above, so either
     * constant identifies the same entity name.
     */
    public static final String CHANGETEMPLATE = "change_template";
    public static final String USER_NOTIFICATION_TEMPLATE = "user_notification_template";
    public static final String ORG_ROLE = "org_role";
    public static final String COUNTRY = "country";
    public static final String REGION_ROLE_ASSOCIATION = "region_role_association";
    public static final String LIST_VIEW_FILTER = "list_view_filter";
    public static final String TIMEZONE = "timezone";
    public static final String SITE_ROLE_ASSOCIATION = "site_role_association";
    public static final String TIMER = "timer";
    public static final String TIMER_STAGE = "timer_stage";
    public static final String TIMER_PRE_RULE = "timer_pre_rule";
    public static final String TIMER_POST_RULE = "timer_post_rule";
    public static final String REQUEST_TIMER = "request_timer";
    public static final String SCHEDULED_TIMER = "scheduled_timer";
    public static final String SUPPORT_GROUP_ROLE_ASSOCIATION = "support_group_role_association";
    public static final String RELEASE = "release";
    /**
     * ATTACHMENTS holds 'attachments', distinct from ATTACHMENT's 'attachment' near the top; the
     * plural does not match the singular.
     */
    public static final String ATTACHMENTS = "attachments";
    public static final String RELEASE_STAGE = "release_stage";
    public static final String RELEASE_STATUS = "release_status";
    public static final String RELEASE_ROLE = "release_role";
    public static final String RELEASE_TEMPLATE = "release_template";
    /**
     * Unlike most RELEASE_ constants, this value has no 'release' prefix: it is 'downtime_type'.
     */
    public static final String RELEASE_DOWNTIME_TYPE = "downtime_type";
    public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";
    public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";
    public static final String RELEASE_APPROVAL = "release_approval";
    public static final String RELEASE_NOTIFICATION = "release_notification";
    public static final String RELEASE_TASK = "release_task";
    public static final String RELEASE_NOTE = "release_note";
    /**
     * The value puts 'release' first, 'release_change_association'; PROJECT_RELEASE_ASSOCIATION
     * below likewise holds 'release_project_association'.
     */
    public static final String CHANGE_RELEASE_ASSOCIATION = "release_change_association";
    public static final String PROJECT_RELEASE_ASSOCIATION = "release_project_association";
    public static final String MAINTENANCE = "maintenance";
    public static final String REQUEST_MAINTENANCE = "request_maintenance";
    public static final String BOT_COMMAND = "bot_command";
    /**
     * CUSTOM_MODULE's 'custom_module' is a separate string from MODULE's 'module' at the top.
     */
    public static final String CUSTOM_MODULE = "custom_module";
}
