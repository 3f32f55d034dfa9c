/*
 * Declares field type names as public string constants, so callers can compare type values through
 * named fields instead of repeating literals. The first six constants name plain value kinds, such
 * as DateTime or Boolean. The remaining ones name help desk and change attributes, and all but
 * SUPPORT_GROUP carry a Helpdesk_ prefix.
 */
package com.calvodex.servicedesk.sdpapi.framework;

public class SDPAPIFieldTypeConstants {
	
	public static final String PERCENTAGE = "Percentage";
	public static final String DATETIME = "DateTime";
	public static final String DOUBLE = "Double";
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String BOOLEAN = "Boolean";
	/**
	 * The constant's name and its value differ, so a stored type matches "Helpdesk_Status", not
	 * the word STATUS.
	 */
	public static final String STATUS = "Helpdesk_Status";
	public static final String PRIORITY = "Helpdesk_Priority";
	public static final String SUPPORT_GROUP = "Support_Group";	
	public static final String USER = "Helpdesk_User";
	public static final String TASKTYPE = "Helpdesk_TaskType";
    public static final String SITE = "Helpdesk_Site";
    
    public static final String CATEGORY = "Helpdesk_Category";
	public static final String SUBCATEGORY = "Helpdesk_Subcategory";
	public static final String ITEM = "Helpdesk_Item";
	public static final String URGENCY = "Helpdesk_Urgency";
    public static final String IMPACT = "Helpdesk_Impact";
    
    public static final String CHANGE_TYPE = "Helpdesk_ChangeType";
    public static final String CHANGE_RISK = "Helpdesk_ChangeRisk";
    public static final String CHANGE_REASON_FOR_CHNAGE = "Helpdesk_ReasonForChange";
    public static final String CHANGE_STAGE = "Helpdesk_ChangeStage";
    public static final String CHANGE_STATUS = "Helpdesk_ChangeStatus";
    
    public static final String CHANGE_WORKFLOW  = "Helpdesk_ChangeWorkflow";
    public static final String CHANGE_TEMPLATE  = "Helpdesk_ChangeTemplate";
    public static final String CHANGE_CLOSURECODE  = "Helpdesk_ChangeClosureCode";

}
