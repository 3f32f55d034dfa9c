/*
 * Shared string constants for the action plugin. They cover module names, the action definition
 * and menu XML file names with their element and attribute names, and criteria keys. They also
 * cover operation names, comparison and logical operators for building expressions, and the keys
 * an action class uses to describe its return operation.
 */
package com.calvodex.servicedesk.actionplugin;

public class ActionExecutorConstant {
    public static final String WORKORDER_MODULE  = "Request";
    public static final String CHANGE_MODULE     = "Change";

    public static final String ACTION_DEF_XML    = "ActionDefinition.xml";
    public static final String INVOKE_CLASS      = "InvokeClass";
    public static final String CRITERIA_COMPARATOR        = "comparator";
    public static final String CRITERIA_COLUMN        = "column";
    public static final String CRITERIA_VALUE        = "value";
    
    public static final String ADD = "Add";
    public static final String EDIT = "Edit";
    public static final String MANUAL = "Manual";
    public static final String DELETE = "Delete";
    /**
     * The operators carry surrounding spaces so they can be placed straight between operands, as
     * in "a" + EQ + "b" giving "a = b".
     */
    public static final String EQ = " = ";
    public static final String NEQ = " != ";
    public static final String NEQ_STR = "NEQ";
    public static final String AND = " and ";
    public static final String OR = " or ";
    
    //MENU CONSTANT
    
    public static final String ACTION_MENU_XML    = "ActionMenu.xml";
    public static final String MENU_ELEMENT      = "menu";
    public static final String NAME_ATTRIBUTE     = "name";
    public static final String REFRESH_ATTRIBUTE     = "refresh";
    public static final String DISPLAYTEXT_ELEMENT      = "displaytext";
    public static final String INVOKE_ELEMENT      = "invoke";
    public static final String ROLE      = "role";
    public static final String ROLES     = "roles";
    public static final String MENU_CLASS      = "class";
    public static final String TEMPLATE      = "template";
    public static final String TEMPLATES      = "templates";
    
    //Action Class Return Operation
    public static final String RETURN_OPERATION_NAME = "OPERATION_NAME";
    /**
     * Key for the data that goes with the operation named under OPERATION_NAME.
     */
    public static final String RETURN_INPUT_DATA      = "INPUT_DATA";
    
}
