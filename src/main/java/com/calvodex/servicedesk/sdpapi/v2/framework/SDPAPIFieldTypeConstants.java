/*
 * Holds string tags that name the kind of each API field: plain value types, entities, referenced
 * entities, allowed-value lists and arrays, told apart by prefixes such as "Entity_",
 * "ReferEntity_", "AllowedValues_" and "ArrayOf_". The class has only static constants and no
 * behaviour, so a value matters only where other code compares against it, and it must then match
 * exactly, letter case included. The String constants are compile-time constants, so Java copies
 * their values into every class that reads them, and a changed value takes effect there only after
 * that class is recompiled.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

public class SDPAPIFieldTypeConstants {
	/**
	 * Plain value-type tags such as this one carry no prefix, unlike the entity and reference tags
	 * further down.
	 */
	public static final String SUB_SECTION = "Sub_Section";
	public static final String PERCENTAGE = "Percentage";
	public static final String DATETIME = "DateTime";
	public static final String DOUBLE = "Double";
	public static final String STRING = "String";
	public static final String RTA = "RichTextArea";
	public static final String INTEGER = "Integer";
	public static final String BOOLEAN = "Boolean";
	public static final String STRING_ARRAY = "String_Array";
	public static final String NUMERIC_ARRAY = "Numeric_Array";
	public static final String UDF_FIELDS = "UDF_Fields";
	public static final String SUB_ENTITY = "Sub_Entity";
	public static final String UNIQUE = "Unique";
	/**
	 * Declared as Object rather than String, so it is not a compile-time constant: it cannot be a
	 * switch case label, needs a cast before String use, and is read at run time instead of being
	 * copied into callers; equals against a String tag still works because the value is a String.
	 */
	public static final Object OBJECT = "Object";
	
	
	public static final String STATUS = "ReferEntity_Status";
	public static final String PRIORITY = "ReferEntity_Priority";
	/**
	 * Still usable, but every reference to it draws a deprecation warning at compile time.
	 */
	@Deprecated
	public static final String SUPPORT_GROUP = "ReferEntity_SupportGroup";
	public static final String USER = "ReferEntity_User";
	public static final String TECHNICIAN = "ReferEntity_Technician";
	public static final String TASKTYPE = "ReferEntity_TaskType";
	public static final String TASK_MODULE = "ReferEntity_TaskModule";
	public static final String TOPIC = "ReferEntity_SolutionTopic";
	public static final String USER_GROUP = "ReferEntity_UserGroup";
	public static final String SOLUTION_STATUS = "ReferEntity_SolutionStatus";
	public static final String SOLUTION_OWNER = "ReferEntity_SolutionOwner";
	public static final String SITE = "ReferEntity_Site";
	public static final String SITE_GROUP = "ReferEntity_Site_Group";
	public static final String SITE_GROUP_TECHNICIAN = "ReferEntity_Site_Group_Technician";
	public static final String SITE_TECHNICIAN = "ReferEntity_Site_Technician";
	public static final String CATEGORY = "ReferEntity_Category";
	public static final String SUBCATEGORY = "ReferEntity_Subcategory";
	public static final String ITEM = "ReferEntity_Item";
	public static final String URGENCY = "ReferEntity_Urgency";
	public static final String IMPACT = "ReferEntity_Impact";
	public static final String DEPARTMENT = "ReferEntity_Department";
	public static final String CHANGE_TYPE = "ReferEntity_ChangeType";
	public static final String APPROVAL_STATUS = "ReferEntity_ApprovalStatus";
	public static final String CHANGE_RISK = "ReferEntity_ChangeRisk";
	public static final String CHANGE_STAGE = "ReferEntity_ChangeStage";
	public static final String CHANGE_STATUS = "ReferEntity_ChangeStatus";
	public static final String CHANGE_WORKFLOW = "ReferEntity_ChangeWorkflow";
	public static final String CHANGE_TEMPLATE = "ReferEntity_ChangeTemplate";
	public static final String CHANGE_CLOSURECODE = "ReferEntity_ChangeClosureCode";
	/**
	 * Differs from CHANGE_REASON_FOR_CHANGE only in the case of one letter ("for" against "For"),
	 * so under case-sensitive String equals the two are distinct tags.
	 */
	public static final String CHANGE_REASONFORCHANGE = "ReferEntity_ReasonforChange";
	/**
	 * Holds the same value as SERVICES_AFFECTED, so a tag that equals one of them equals the other
	 * too.
	 */
	public static final String CHANGE_SERVICESAFFECTED = "ReferEntity_ServicesAffected";
	//Entity
	public static final String CHANGE = "Entity_Change";
	public static final String RELEASE = "Entity_Release";
	public static final String PROBLEM = "Entity_Problem";
	/**
	 * REQUEST ("Entity_Request") and REQUEST_ENTITY ("ReferEntity_Request") share a base name but
	 * differ in prefix, so they never compare equal.
	 */
	public static final String REQUEST = "Entity_Request";
	public static final String PROJECT = "Entity_Project";
	public static final String MILESTONE = "Entity_Milestone";
	public static final String TASK = "Entity_Task";
	public static final String SOLUTION = "Entity_Solution";
	public static final String ATTACHMENT = "Entity_Attachment";
	
	//All Request
	public static final String ALL_REQUEST = "Entity_ALL_Request";
	
	//Project APIs
	//ReferEntity_ProjectStatus
	public static final String PROJECT_STATUS = "ReferEntity_ProjectStatus";
	//ReferEntity_ProjectType
	public static final String PROJECT_TYPE = "ReferEntity_ProjectType";
	//ReferEntity_ProjecRole
	public static final String PROJECT_ROLE = "ReferEntity_ProjecRole";
	//ReferEntity_Project_Template
	public static final String PROJECT_TEMPLATE = "ReferEntity_Project_Template";
	//ReferEntity_Milestone_Template
	public static final String MILESTONE_TEMPLATE = "ReferEntity_Milestone_Template";
	//ReferEntity_Task_Template
	public static final String TASK_TEMPLATE = "ReferEntity_Task_Template";
	//ReferEntity_Request_Template
	public static final String REQUEST_TEMPLATE = "ReferEntity_Request_Template";
	//ReferEntity_ProjectOwner
	public static final String PROJECT_OWNER = "ReferEntity_ProjectOwner";
	//ReferEntity_Time
	public static final String TIME = "ReferEntity_Time";
	//ReferEntity_AppDetails
	public static final String APP_DETAILS = "ReferEntity_AppDetails";
	
	/**
	 * AllowedValues_ tags form a third family beside Entity_ and ReferEntity_; this one,
	 * SOLUTION_REQUEST_ASSOCTYPE and QUESTIONTYPE are the only ones in this class.
	 */
	public static final String CUSTOM_FILTER = "AllowedValues_CustomFilter";
	
	public static final String TECH_AVAILABILITY_STATUS = "ReferEntity_techAvailabilityStatus";
	
	public static final String SOLUTION_REQUEST_ASSOCTYPE = "AllowedValues_Solution_Request_Assoctype";
	
	public static final String CHAT = "Entity_Chat"; 
	
	public static final String PRODUCT_TYPE = "ReferEntity_Product_Type";
	
	public static final String MANUFACTURER = "ReferEntity_Network_Device_Manufacturer";
	
	public static final String REQUEST_SLA = "ReferEntity_Request_SLA";
	
	public static final String SERVICE_SLA = "ReferEntity_Service_SLA";
	
	public static final String SERVICE_CATEGORY = "ReferEntity_Service_Category";

	public static final String MODE = "ReferEntity_Mode";
	
	public static final String LEVEL = "ReferEntity_Level";

    public static final String ONHOLD_SCHEDULER = "ReferEntity_Onhold_Scheduler";

    public static final String REQUEST_ENTITY = "ReferEntity_Request";

    /**
     * This and USER_GROUP_ARRAY are the only ArrayOf_ tags; their values differ from the
     * single-value SUPPORT_GROUP and USER_GROUP tags by prefix.
     */
    public static final String SUPPORT_GROUP_ARRAY = "ArrayOf_SupportGroup";

    public static final String USER_GROUP_ARRAY = "ArrayOf_UserGroup";

	public static final String SERVICES_AFFECTED = "ReferEntity_ServicesAffected";
    
    public static final String REQUEST_CLOSURE_CODE= "ReferEntity_RequestClosureCode";

	public static final String REQUEST_USER= "ReferEntity_RequestUser";
	
	public static final String ASSETS = "ReferEntity_Assets";

	public static final String REQUEST_TYPE= "ReferEntity_requesttype";

	public static final String EMAIL = "Email";

	/**
	 * Like OBJECT, typed Object rather than String, with the same limits on switch labels and
	 * String use.
	 */
	public static final Object REQUEST_APPROVERS = "ReferEntity_RequestApprovers";
	
	public static final String ORG_ROLES = "ReferEntity_OrgRoles";
	
	public static final String COMPONENTTYPE = "ReferEntity_ComponentType";
	
	public static final String QUESTION = "ReferEntity_Question";
	public static final String QUESTIONTYPE = "AllowedValues_Question_type";
	
	public static final String CHANGE_REASON_FOR_CHANGE = "ReferEntity_ReasonForChange";
	public static final String CHANGE_SLA = "ReferEntity_ChangeSLA";
	public static final String CHANGE_ROLE = "ReferEntity_ChangeRole";
	
	public static final String WORKLOG_TYPE = "ReferEntity_WorklogType"; //NO I18N
	public static final String COLOR_SETTINGS = "Entity_Color_settings";
	/**
	 * Compared exactly as written, spelling included, so any code producing or checking this tag
	 * must use this same literal.
	 */
	public static final String GLOBAL_PERSONALIZATION = "Entity_Global_Persoanlization";
	
	//Zia Configuration
	public static final String ZIA_CONFIGURATION = "Entity_Zia_configurations";
}
