/*
 * Holds shared string keys and literal values for the action plugin: module names, action
 * definition and menu XML names, criteria operators, execution-data keys, script result keys and
 * notification recipient keys. CustomFunctionScriptExecutor reads the four SCRIPT_EXECUTION values
 * to judge and build its responses.
 */
package com.calvodex.servicedesk.actionplugin;

public class ActionExecutorConstant {

    /**
     * Module names are capitalised, and the executor compares them against lowercase literals
     * while ignoring case.
     */
    public static final String WORKORDER_MODULE = "Request";
    public static final String SERVICE_REQUEST_MODULE = "ServiceRequest";
    public static final String CHANGE_MODULE = "Change";
    public static final String ACTION_DEF_XML = "ActionDefinition.xml";

    /**
     * Criteria keys name the column, comparator and value of a condition.
     */
    public static final String INVOKE_CLASS = "invokeClass";
    public static final String CRITERIA_COMPARATOR = "comparator";
    public static final String CRITERIA_COLUMN = "column";
    public static final String CRITERIA_VALUE = "value";
    public static final String ADD = "Add";
    public static final String EDIT = "Edit";
    public static final String MANUAL = "Manual";
    public static final String DELETE = "Delete";
    /**
     * EQ, NEQ, AND and OR keep their surrounding spaces as part of the value, while NEQ_STR is the
     * bare token.
     */
    public static final String EQ = " = ";
    public static final String NEQ = " != ";
    public static final String NEQ_STR = "NEQ";
    public static final String AND = " and ";
    public static final String OR = " or ";

    public static final String ACTION_MENU_XML = "ActionMenu.xml";
    /**
     * Element and attribute names read from ActionMenu.xml.
     */
    public static final String MENU_ELEMENT = "menu";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String REFRESH_ATTRIBUTE = "refresh";
    public static final String DISPLAYTEXT_ELEMENT = "displaytext";
    public static final String INVOKE_ELEMENT = "invoke";
    public static final String ROLE = "role";
    public static final String ROLES = "roles";
    public static final String MENU_CLASS = "class";
    public static final String TEMPLATE = "template";
    public static final String TEMPLATES = "templates";

    /**
     * Keys for what an action returns: operation name, input data and reason.
     */
    public static final String RETURN_OPERATION_NAME = "OPERATIONNAME";
    public static final String RETURN_INPUT_DATA = "INPUT_DATA";
    public static final String RETURN_OPERATION = "operation";
    public static final String REASON = "REASON";
    public static final String NEGATE_IF_INVALID_DATA = "negateIfInvalidData";
    public static final String OVERRIDEVALUES = "overrideValues";
    public static final String BUSINESS_RULE_DATA = "BUSINESS_RULE_DATA";

    /**
     * A script reply counts as successful only when its "result" key equals "success"; "message"
     * carries the accompanying text.
     */
    public static final String SCRIPT_EXECUTION_SUCCESS = "success";
    public static final String SCRIPT_EXECUTION_FAILURE = "failure";
    public static final String SCRIPT_EXECUTION_RESULT = "result";
    public static final String SCRIPT_EXECUTION_MESSAGE = "message";

    public static final String ACTION = "ACTION";
    /**
     * This key contains a space, unlike ACTION.
     */
    public static final String ACTION_RESULT = "ACTION RESULT";

    /**
     * Execution-context keys covering operation type, executor module, script timeout use, login
     * identity and portal.
     */
    public static final String OPERATION_TYPE = "OPERATION_TYPE";
    public static final String EXECUTOR_MODULE = "EXECUTOR_MODULE";
    public static final String USE_SCRIPT_TIMEOUT = "USE_SCRIPT_TIMEOUT";
    public static final String SCRIPT_NAME = "scriptName";
    public static final String READ_OUTPUT_FROM_INPUTFILE = "READ_OUTPUT_FROM_INPUTFILE";
    public static final String LOGIN_NAME = "LOGIN_NAME";
    public static final String LOGIN_USER_ID = "LOGIN_USER_ID";
    public static final String LOGGEDIN_USER_TYPE = "LOGGEDIN_USER_TYPE";
    public static final String LOGGEDIN_USER_NAME = "LOGGEDIN_USER_NAME";
    public static final String PORTALID = "PORTALID";
    public static final String ADDITIONAL_INFO_JSON = "ADDITIONAL_INFO_JSON";

    /**
     * Alternative forms of action info, as a plain value, a map or JSON.
     */
    public static final String ACTION_INFO = "ACTION_INFO";
    public static final String ACTION_INFO_MAP = "ACTION_INFO_MAP";
    public static final String ACTION_INFO_JSON = "ACTION_INFO_JSON";

    public static final String OPERATION_INVOKE = "OPERATION_INVOKE";

    public static final String ACTION_ID = "ACTION_ID";
    public static final String ACTION_NAME = "actionName";
    public static final String SUB_ACTION_NAME = "subActionName";
    public static final String UPDATE_INPUT_DATA = "UPDATE_INPUT_DATA";
    public static final String NOTE_INPUT_DATA = "NOTE_INPUT_DATA";

    /**
     * Identify the entity acted on and the executor data passed along.
     */
    public static final String ENTITY_ID = "ENTITY_ID";
    public static final String ENTITY_NAME = "ENTITY_NAME";
    public static final String EXECUTOR_DATA = "EXECUTOR_DATA";
    /**ACTION XML PARAMS*/
    public static final String EXECUTOR_CLASS = "executorClass";
    public static final String EXECUTORTYPE = "EXECUTORTYPE";

    public static final String INPUT_FORMAT = "FORMAT";
    public static final String COMPLETE_JSON_FILE_PATH = "COMPLETE_JSON_FILE_PATH";
    public static final String DATA = "data";
    /**
     * DIFF and DIFF_KEY share the value "diff", so either one reads the same entry.
     */
    public static final String DIFF = "diff";
    public static final String NOTIFICATION_JSON="NOTIFICATION_JSON";

    /*NOTIFICATION INFO*/
    public static final String TO_USERS = "to_users";
    /**
     * Recipient keys for notifications, split into to and cc lists of users, placeholders and
     * organisational roles.
     */
    public static final String CC_USERS = "cc_users";
    public static final String TO_PLACEHOLDERS = "to_placeholders";
    public static final String CC_PLACEHOLDERS = "cc_placeholders";
    public static final String TO_ORG_ROLES = "to_org_roles";
    public static final String CC_ORG_ROLES = "cc_org_roles";

    public static final String MODE = "mode";

    public static final String ERROR_CODE = "ERROR_CODE";

    public static final String EXECUTE_USING_ACTION_DISPATCHER = "EXECUTE_USING_ACTION_DISPATCHER";
    
    public static final String DIFF_KEY = "diff";
    
    /**
     * Keys that identify a custom function or webhook by id and by name.
     */
    public static final String CUSTOM_FUNCTION_ID = "custom_function_id";
    public static final String CUSTOM_FUNCTION_NAME = "custom_function_name";
    public static final String WEBHOOK_ID = "webhook_id";
    public static final String WEBHOOK_NAME = "webhook_name";

    /**
     * Lowercase keys for old data, HTML data and approval stage values.
     */
    public static final String OLD_DATA="old_data";
    
    public static final String HTML_DATA="html_data";
    
    public static final String APPROVED_STAGE="approved_stage";
    
    /**
     * Task and Project arrive capitalised; the executor lowercases them to build the "taskObj" or
     * "projectObj" key.
     */
    public static final String TASK_MODULE = "Task";
    public static final String PROJECT_MODULE = "Project";
    public static final String CURRENT_STAGE="current_stage";
}
