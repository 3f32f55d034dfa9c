/*
 * Holds only public string constants for the action-executor plugin code, with no methods or
 * state. The groups are module names, the names of the action definition and action menu XML files
 * with their element and attribute names, and criteria operator fragments. The rest are keys for
 * operation, script-result, login, entity, executor and notification data.
 */
package com.calvodex.servicedesk.actionplugin;

public class ActionExecutorConstant {

	/**
	 * The three module names WORKORDER_MODULE, SERVICE_REQUEST_MODULE and CHANGE_MODULE hold
	 * values that differ from their constant names, so for example WORKORDER_MODULE is the string
	 * "Request", not "Workorder".
	 */
	public static final String WORKORDER_MODULE = "Request";
	public static final String SERVICE_REQUEST_MODULE = "ServiceRequest";
	public static final String CHANGE_MODULE = "Change";
	public static final String ACTION_DEF_XML = "ActionDefinition.xml";
	public static final String INVOKE_CLASS = "invokeClass";
	/**
	 * These three criteria keys name a comparator, a column and a value, enough to describe one
	 * comparison condition.
	 */
	public static final String CRITERIA_COMPARATOR = "comparator";
	public static final String CRITERIA_COLUMN = "column";
	public static final String CRITERIA_VALUE = "value";
	/**
	 * The operation names are capitalised words, unlike the upper-case map keys further down.
	 */
	public static final String ADD = "Add";
	public static final String EDIT = "Edit";
	public static final String MANUAL ="Manual";
	public static final String DELETE ="Delete";
	/**
	 * EQ, NEQ, AND and OR carry a leading and a trailing space, so they can be joined straight
	 * between two operands without adding separators. For example "a" + EQ + "b" gives "a = b".
	 */
	public static final String EQ = " = ";
	public static final String NEQ = " != ";
	/**
	 * NEQ_STR is the bare token "NEQ", a word form of the inequality operator, unlike the padded
	 * symbol form NEQ.
	 */
	public static final String NEQ_STR = "NEQ";
	public static final String AND = " and ";
	public static final String OR = " or ";
	public static final String ACTION_MENU_XML = "ActionMenu.xml";
	/**
	 * These are element and attribute names for the menu XML named by ACTION_MENU_XML. The pair
	 * ROLE/ROLES and the pair TEMPLATE/TEMPLATES each give a singular and a plural name.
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
	public static final String RETURN_OPERATION_NAME = "OPERATIONNAME";
	public static final String RETURN_INPUT_DATA = "INPUT_DATA";
	public static final String RETURN_OPERATION = "operation";
	public static final String REASON = "REASON";
	public static final String NEGATE_IF_INVALID_DATA = "negateIfInvalidData";
	public static final String OVERRIDEVALUES = "overrideValues";
	public static final String BUSINESS_RULE_DATA = "BUSINESS_RULE_DATA";
	/**
	 * Script outcomes are reported with the lower-case keys "result" and "message", and the result
	 * takes the values "success" or "failure".
	 */
	public static final String SCRIPT_EXECUTION_SUCCESS = "success";
	public static final String SCRIPT_EXECUTION_FAILURE = "failure";
	public static final String SCRIPT_EXECUTION_RESULT = "result";
	public static final String SCRIPT_EXECUTION_MESSAGE = "message";
	/**
	 * ACTION_RESULT contains a space rather than an underscore, so it has to be matched exactly as
	 * "ACTION RESULT".
	 */
	public static final String ACTION_RESULT = "ACTION RESULT";
	public static final String OPERATION_TYPE = "OPERATION_TYPE";
	public static final String EXECUTOR_MODULE = "EXECUTOR_MODULE";
	public static final String USE_SCRIPT_TIMEOUT = "USE_SCRIPT_TIMEOUT";
	public static final String SCRIPT_NAME = "scriptName";
	public static final String READ_OUTPUT_FROM_INPUTFILE = "READ_OUTPUT_FROM_INPUTFILE";

	/**
	 * These are login and session keys. The trailing space before each semicolon does not change
	 * the values.
	 */
	public static final String LOGIN_NAME = "LOGIN_NAME" ;
	public static final String LOGIN_USER_ID = "LOGIN_USER_ID" ;
	public static final String LOGGEDIN_USER_TYPE = "LOGGEDIN_USER_TYPE" ;
	public static final String LOGGEDIN_USER_NAME = "LOGGEDIN_USER_NAME" ;
	public static final String PORTALID = "PORTALID";
	public static final String ADDITIONAL_INFO_JSON = "ADDITIONAL_INFO_JSON";
	public static final String ACTION_INFO = "ACTION_INFO";
	public static final String ACTION_INFO_MAP = "ACTION_INFO_MAP";
	public static final String ACTION_INFO_JSON = "ACTION_INFO_JSON";
	public static final String OPERATION_INVOKE = "OPERATION_INVOKE";
	public static final String ACTION_ID = "ACTION_ID";
	public static final String ACTION_NAME = "actionName";
	public static final String SUB_ACTION_NAME = "subActionName";
	public static final String UPDATE_INPUT_DATA="UPDATE_INPUT_DATA";
	public static final String NOTE_INPUT_DATA="NOTE_INPUT_DATA";

	/**
	 * These are keys for the entity being acted on and for the executor that runs the action,
	 * including the input format and the JSON file path.
	 */
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final String ENTITY_NAME = "ENTITY_NAME";
	public static final String EXECUTOR_DATA = "EXECUTOR_DATA";
	public static final String EXECUTOR_CLASS = "executorClass";
	public static final String EXECUTORTYPE = "EXECUTORTYPE";
	public static final String INPUT_FORMAT = "FORMAT";
	public static final String COMPLETE_JSON_FILE_PATH = "COMPLETE_JSON_FILE_PATH";
	public static final String DATA = "data";
	public static final String DIFF = "diff";
	
	/**
	 * These are recipient keys for notifications. Each kind of recipient, whether users,
	 * placeholders or organisation roles, has a to_ form and a cc_ form.
	 */
	public static final String NOTIFICATION_JSON="NOTIFICATION_JSON";
	public static final String TO_USERS = "to_users";
	public static final String CC_USERS = "cc_users";
	public static final String TO_PLACEHOLDERS = "to_placeholders";
	public static final String CC_PLACEHOLDERS = "cc_placeholders";
	public static final String TO_ORG_ROLES = "to_org_roles";
	public static final String CC_ORG_ROLES = "cc_org_roles";
		
	public static final String ERROR_CODE = "ERROR_CODE";
	

}
