/*
 * Gives the rest of the application one static way to reach the shared cache repository returned
 * by CacheManager, along with a long list of string constants used as cache keys. Before each
 * store or lookup, a key can be extended with a dynamic part joined by "_". Each key stored
 * through addToCache is remembered in the shared keysAdded list, and each store or lookup is
 * reported to CacheStatistics as a miss or a hit. A second group of methods treats a cached value
 * as a Map whose entries are keyed by an id plus the current help desk from MDHThreadLocal.
 * updateToLRUCache creates that size-capped least-recently-used map on first use, and the other
 * helpers test, remove from or copy it, so writers and readers must run under the same help desk
 * context.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CacheStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static members and no instance state, so it is used without an instance. The
 * constants are plain strings, and the type of value kept under each one is fixed only by the code
 * that stores it. Static members of CommonCacheUtil can also be reached through this class name.
 */
public class CacheUtil extends CommonCacheUtil {
	//Role of the logged in user
    public static final String USER_ROLES = "USER_ROLES";
    public static final String SHOWPROJREQASSOCIATION = "SHOWPROJREQASSOCIATION";
    
    /**
     * The repository key is the string value, SHOW_LOGIN_INFO, not the constant's name. Code that
     * builds or compares keys as literals must use the value.
     */
    public static final String SHOWLOGININFO = "SHOW_LOGIN_INFO";
    
    /**
     * The value ALL_SITEDO has an underscore the constant name lacks, so a literal ALLSITEDO would
     * address a different entry.
     */
    public static final String ALLSITEDO = "ALL_SITEDO";
	public static final String ALLACTIVESITE_NAME = "ALLACTIVESITE_NAME";
	public static final String ALLSITE_NAME = "ALLSITE_NAME";
	public static final String SHOWTASKINSSP = "SHOW_TASK_IN_SSP";
	public static final String SYSTEMLANGUAGE="SYSTEM_LANGUAGE";
	public static final String SENDHTMLMAIL="SEND_HTML_MAIL";
	public static final String TIMEFORMAT="TIME_FORMAT";
	public static final String DATEFORMAT="DATE_FORMAT";
	public static final String DYNAMICUSERADDITION="DYNAMIC_USER_ADDITION";
	public static final String ENABLELOCALAUTH="ENABLE_LOCAL_AUTH";
	public static final String ENABLEEMAILIDBASEDUSERIMPORT="ENABLE_EMAILID_BASED_USER_IMPORT";
	public static final String DYNAMICUSERLOGIN="DYNAMIC_USER_LOGIN";
	public static final String ACTIVEDBSERVER="ACTIVEDBSERVER";
	
	
	/**
	 * When filled through updateToLRUCache, the object under a key like this one is a
	 * synchronized, access-ordered map capped at 1000 entries. The LRU helpers at the end of the
	 * class test, remove from and copy it in place.
	 */
	public static final String USER_TO_TEMPLATE_LRU = "USER_TO_TEMPLATE_LRU";
	
	public static final String GLOBAL_REQUEST_REOPEN_OPTION="GLOBAL_REQUEST_REOPEN_OPTION";
	public static final String GLOBAL_REQUEST_REOPEN_DAYS = "GLOBAL_REQUEST_REOPEN_DAYS";
	public static final String GLOBAL_REQUEST_ONHOLD_OPTION = "GLOBAL_REQUEST_ONHOLD_OPTION";
	
	public static final String REQUESTER_REOPEN_OPTION = "REQUESTER_REOPEN_OPTION";
	public static final String REQUESTER_CLOSE_OPTION = "REQUESTER_CLOSE_OPTION";
	
	public static final String ZRCONFIGURATION = "ZRCONFIGURATION";	
	public static final String ZRPROXYDETAILS = "ZRPROXYDETAILS";
	public static final String STABILITYGLOBALCONFIG = "STABILITYGLOBALCONFIG";
	public static final String USERS_FOR_ROLE = "USERS_FOR_ROLE";
	
	public static final String PROXY_FORM_DETAILS = "PROXY_FORM_DETAILS";
	
	public static final String TABLE_VS_SERVICE = "TABLE_VS_SERVICE";
	public static final String GLOBAL_SITE_LIST_COUNT = "GLOBAL_SITE_LIST_COUNT";
	
	public static final String AD_DATEFORMAT = "AD_DATEFORMAT";
	public static final String IM_FORM_CUSTOMIZER = "IM_FORM_CUSTOMIZER";
	public static final String IM_WORKORDERSTATES = "IM_WORKORDERSTATES";
	
	public static final String I18N_PROPS = "I18N_PROPS";
    
	
	/**
	 * Used at INFO for the repository failures that addToCache and getFromCache swallow, logging
	 * only the key and not the exception. Used at FINE for the value removeFromLRUCache takes out.
	 */
	private static Logger logger = Logger.getLogger(CacheUtil.class.getName());
	public static final String APP_DETAILS="APP_DETAILS";
    public static final String SITECONFIGSETTINGS = "SITECONFIGSETTINGS";
	public static final String TECH_NAMES_ALL = "TECH_NAMES_ALL";
    
	public static final String REFERSITELIST = "REFERSITELIST";
	public static final String ROLES_FOR_USER = "ROLES_FOR_USER";
	
	public static final String CSI_MODEL = "CSI_MODEL";
	public static final String GRP_TECH_MODEL = "GRP_TECH_MODEL";
	
    public static final String SITE_GRP_MODEL = "SITE_GRP_MODEL";
	public static final String AAASERVICE_DO = "AAASERVICE_DO";
	public static final String AAAACCADMINPROFILE_DO = "AAAACCADMINPROFILE_DO";
	public static final String AAAPASSWORDRULE_DO = "AAAPASSWORDRULE_DO";
	public static final String AAAPASSWORDPROFILE_DO = "AAAPASSWORDPROFILE_DO";
	public static final String DEPTSITE_DO = "DEPTSITE_DO";
	public static final String ROLES_DO = "ROLES_DO";
	public static final String RELATIONSHIPTYPEMAP = "RELATIONSHIPTYPEMAP";
	
	public static final String SITE_TECH_MODEL = "SITE_TECH_MODEL";
	public static final String ALL_ACCESS_TECHNICIANS = "ALL_ACCESS_TECHNICIANS";
	public static final String TECHS_FOR_SITE = "TECHS_FOR_SITE";
	
	public static final String USERPROFILE_PIC_DO = "USERPROFILE_PIC_DO";
	public static final String UDF = "UDF";
	public static final String TECH_DO = "TECH_DO";
	public static final String HELPDESKCREW_DO = "HELPDESKCREW_DO";
	public static final String LOGO_CONFIG = "LOGO_CONFIG";
	public static final String DEFAULT_CONFIG = "DEFAULT_CONFIG";
    
    /**
     * The value is mixed case, Form_Customizer, unlike the upper-case values around it.
     * IM_FORM_CUSTOMIZER is a separate key.
     */
    public static final String FORM_CUSTOMIZER = "Form_Customizer";
    
	public static final String OPERATIONAL_HOURS = "OPERATIONAL_HOURS";
	public static final String OPERATIONAL_DAYS = "OPERATIONAL_DAYS";
	
	public static final String HELPDESKCREW = "HELPDESKCREW";
	
	//Impact
	public static final String DELETED_IMPACT_ID = "DELETED_IMPACT_ID";
	/**
	 * ACTIVE_ and ALL_ variants, here and further down, are separate keys. This class never stores
	 * or drops one when the other is stored, so callers must refresh each pair member themselves.
	 */
	public static final String ACTIVE_IMPACT_DETAILS = "ACTIVE_IMPACT_DETAILS";
	public static final String ALL_IMPACT_DETAILS = "ALL_IMPACT_DETAILS";
	
	//Approver
	public static final String ALL_APPROVERS_LIST = "ALL_APPROVERS_LIST";
	
	//Priority
	public static final String DELETED_URGENCY_ID = "DELETED_URGENCY_ID";
	public static final String DELETED_PRIORITY_ID = "DELETED_PRIORITY_ID";
	public static final String PRIORITYMATRIX = "PRIORITYMATRIX";
	
	public static final String GLOBALCONFIG = "GLOBALCONFIG";
	public static final String PRIVACYGLOBALCONFIG = "PRIVACYGLOBALCONFIG";
	public static final String DEPARTMENTDEFINITION = "DEPARTMENTDEFINITION";
	
	//user - timezone
	public static final String USER_PROFILE_ROW = "USER_PROFILE_ROW";
	public static final String PORTAL_LOGO_ROW = "PORTAL_LOGO_ROW";
	
	public static final String USER_PROFILE_AND_TIMEZONE_MAP = "USER_PROFILE_AND_TIMEZONE_MAP";
	public static final String SITE_DEPT_MODEL = "SITE_DEPT_MODEL";
	public static final String SITEID_SITENAME = "SITEID_SITENAME";
	public static final String SITE_GROUP_MAPPING = "SITE_GROUP_MAPPING";
	
	public static final String QUICK_CREATE = "QUICK_CREATE";
	
	public static final String SITE_REFER_CONFIGIDS = "SITE_REFER_CONFIGIDS";
	
	public static final String CLOSE_COMMENTS_ISENABLED = "CLOSE_COMMENTS_ISENABLED";
	
	//KB -SubTopics
	public static final String ALL_SUBTOPICS = "ALL_SUBTOPICS";
	
	//KB -Status
	public static final String ALL_SOL_STATUS = "ALL_SOL_STATUS";
	public static final String ALL_SOL_STATUSID = "ALL_SOL_STATUSID";
	
	//KB -Topics
	public static final String ALL_KB_TOPICS = "ALL_KB_TOPICS";
	
	public static final String SOLUTION_EDIT_TECH_MAP ="SOLUTION_EDIT_TECH_MAP";
	
	public static final String ALL_OPERATIONAL_HOURS = "ALL_OPERATIONAL_HOURS";
	public static final String ALL_DAYS_OF_OPERATION = "ALL_DAYS_OF_OPERATION";
	
    /**
     * Each distinct key passing through addToCache is appended here, dynamic part included, under
     * a lock on the list itself. The contains check keeps each key once but scans the whole list,
     * and this class only adds to it, so it grows with every new dynamic part, such as one per
     * user id. Other code touching it should lock on the same list object.
     */
    public static ArrayList keysAdded = new ArrayList();
      public static final String PURE_REFERED_SITES = "PURE_REFERED_SITES";
      public static final String ACTIVE_REFERSITELIST = "ACTIVE_REFERSITELIST";
	public static final String STATUS_NAMES_TO_ID = "STATUS_NAMES_TO_ID";
	public static final String STATUS_INTERNALNAMES_ALL = "STATUS_INTERNALNAMES_ALL";
	public static final String STATUS_NAMES_ALL = "STATUS_NAMES_ALL";
	
	public static final String HOLIDAYS_DO="HOLIDAYS_DO";
	public static final String CUSTOMFIELD_DO = "CUSTOMFIELD_DO";
	public static final String BUSINESS_RULES_DO = "BUSINESS_RULES_DO";
	public static final String SLA_DO = "SLA_DO";
	public static final String SITE_TIMEZONE = "SITE_TIMEZONE";
	public static final String SDUSERTYPE_DO = "SDUSERTYPE_DO";
	public static final String APPR_STATUS_NAMES_ALL = "APPR_STATUS_NAMES_ALL";
	public static final String QUEUEDEF_DO = "QUEUEDEF_DO";
	public static final String ALL_QUEUEDEF_DO = "ALL_QUEUEDEF_DO";
	public static final String ALL_ACTIVE_QUEUES = "ALL_ACTIVE_QUEUES";
	public static final String TECHID_DISTINCT_QUEUENAME = "TECHID_DISTINCT_QUEUENAME";
	public static final String ALL_TECH_MAP = "ALL_TECH_MAP";
	public static final String MAILPROPERTIES_TABLE = "MAILPROPERTIES_TABLE";
	public static final String NOTIFICATION_CONTENT_CACHE = "NOTIFICATION_CONTENT_CACHE";
	public static final String NOTIFICATION_TYPE_ID_MAP = "NOTIFICATION_TYPE_ID_MAP";
	public static final String ALL_UDF_DO = "ALL_UDF_DO";
	//Request template  
	public static final String ALL_TEMPLATES_DO = "ALL_TEMPLATES_DO";
    /**
     * Keys must stay distinct after joining. ALL_TEMPLATES_DO with the dynamic part
     * EXCLUDE_DEFAULT becomes ALL_TEMPLATES_DO_EXCLUDE_DEFAULT, the very value of this constant,
     * so both would read and write one entry.
     */
    public static final String ALL_TEMPLATES_DO_EXCLUDE_DEFAULT = "ALL_TEMPLATES_DO_EXCLUDE_DEFAULT";
    public static final String ALL_TEMPLATES_DO4QC = "ALL_TEMPLATES_DO4QC";
    public static final String SERVICE_TEMPLATE_TO_USER_GROUP_MAP="SERVICE_TEMPLATE_TO_USER_GROUP_MAP";
    public static final String REQUEST_TEMPLATE_TO_USER_GROUP_MAP="REQUEST_TEMPLATE_TO_USER_GROUP_MAP";
    public static final String ANNOUNCEMENT_TO_USER_GROUP_MAP="ANNOUNCEMENT_TO_USER_GROUP_MAP";
    public static final String SOLUTION_TO_USER_GROUP_MAP="SOLUTION_TO_USER_GROUP_MAP";
    public static final String USER_GROUP_TO_USERS_MAP="USER_GROUP_TO_USERS_MAP";
    
public static final String TAA_EXCLUDETECHS = "TAA_EXCLUDETECHS";
	
	public static final String TECH_UNAVAILABILITY_DO = "TECH_UNAVAILABILITY_DO";
	
	public static final String USERSITEMAPPING = "USERSITEMAPPING";
	
	public static final String QUEUETECHMAPPINGDO = "QUEUETECHMAPPINGDO";
	
	public static final String REQUESTCLOSURE_CODES = "REQUESTCLOSURE_CODES";
	public static final String USER_MANAGER="USER_MANAGER";
	
	public static final String CONFIGURED_WEEK_START_DAY="CONFIGURED_WEEK_START_DAY";
	
	public static final String USER_NOTIFICATION_COUNT = "USER_NOTIFICATION_COUNT";
	
	public static final String NOTIF_ATTRIBUTES_DO = "NOTIF_ATTRIBUTES_DO";
	public static final String ACTIVE_SERVICE_DO= "ACTIVE_SERVICE_DO";
	public static final String USER_DO= "USER_DO";
	public static final String SERVICE_APPROVERS = "SERVICE_APPROVERS";
	public static final String SERVICE_APPROVERS_INFO = "SERVICE_APPROVERS_INFO";
	public static final String USERGROUPS_LIST="USERGROUPS_LIST";
	public static final String USERGROUP_CRITERIA="USERGROUP_CRITERIA";
	
	public static final String DYNAMIC_SERVICE_TABLES_DO= "DYNAMIC_SERVICE_TABLES_DO";
	public static final String AUTOASSIGNEXCEPTIONSDO  = "AUTOASSIGNEXCEPTIONSDO";
	
	//Dashboard
    public static final String DASHBOARD_WIDGET_PROPERTIES="DASHBOARD_WIDGET_PROPERTIES";
    public static final String WIDGET_DEFINITION="WIDGET_DEFINITION";
    public static final String WIDGET_GRAPH_TYPE="WIDGET_GRAPH_TYPE";
    public static final String WIDGET_CRITERIA_MAPPING="WIDGET_CRITERIA_MAPPING";
    public static final String WIDGET_TO_GROUPBY_COLUMN = "WIDGET_TO_GROUPBY_COLUMN";
	
	public static final String INCOMING_MAIL_SERVER = "INCOMING_MAIL_SERVER";
	public static final String INCOMING_EWS_SERVER = "INCOMING_EWS_SERVER";
	public static final String MAIL_PORT_DETAILS = "MAIL_PORT_DETAILS";
	public static final String OUTGOING_MAIL_SERVER = "OUTGOING_MAIL_SERVER";
	public static final String OUTGOING_EWS_SERVER = "OUTGOING_EWS_SERVER";
	public static final String OUTGOING_MAIL_ALIASES = "OUTGOING_MAIL_ALIASES";
	public static final String INCOMING_MAIL_ALIASES = "INCOMING_MAIL_ALIASES";
	public static final String GROUP_MAIL_ALIASES = "GROUP_MAIL_ALIASES";
	public static final String STATUS_DO = "STATUS_DO";
	public static final String MESSAGEID_LEAST_TIME = "MESSAGEID_LEAST_TIME";
	public static final String MESSAGE_ID_CACHE = "MESSAGE_ID_CACHE";
	public static final String EMAIL_USERID_CACHE = "EMAIL_USERID_CACHE";
	public static final String USERNAME_USERID_CACHE = "USERNAME_USERID_CACHE";
	public static final String ERROR_CODES_DO = "ERROR_CODES_DO";
	public static final String ACUSERPREF_LRU = "ACUSERPREF_LRU";
	
	public static final String COMPONENT_DO = "COMPONENT_DO";
	public static final String SOFTWARE_ID_NAMES = "SOFTWARE_ID_NAMES";
	public static final String QUESTION_LIST = "QUESTION_LIST";
	public static final String SCHEDULE_PERIODIC_DO = "SCHEDULE_PERIODIC_DO";
	
	public static final String NOTIFYTYPEDEF_DO = "NOTIFYTYPEDEF_DO";
    public static final String RESOURCESTATE_DO = "RESOURCESTATE_DO";
	public static final String RESOURCESTATE_JSON = "RESOURCESTATE_JSON";
	
	public static final String IT_ASSETS_COUNT = "IT_ASSETS_COUNT";
	public static final String DOMAININFO_DO = "DOMAININFO_DO";
	public static final String ALL_DOMAINS = "ALL_DOMAINS";
	public static final String POSTATUSDO = "POSTATUSDO";
	
	public static final String SERVICEAPPROVERSDO = "SERVICEAPPROVERSDO";
    public static final String STOP_TIMER_FOR_PENDING_APPROVAL = "STOP_TIMER_FOR_PENDING_APPROVAL";
	public static final String STOP_TIMER_STATUS_FOR_PENDING_APPROVAL = "STOP_TIMER_STATUS_FOR_PENDING_APPROVAL";
	public static final String SHOW_APPROVAL_TAB_TO_REQUESTER = "SHOW_APPROVAL_TAB_TO_REQUESTER";
	public static final String CAN_REQUESTER_VIEW_TASKS = "CAN_REQUESTER_VIEW_TASKS";
    
    public static final String QUEUE_TECHNICIAN = "QUEUE_TECHNICIAN";
	
	public static final String SDLDAPFIELDMAP = "SDLDAPFIELDMAP";
	
	public static final String PROXY_DETAILS = "PROXY_DETAILS";
	public static final String MOBILE_DEVICES = "MOBILE_DEVICES";
	
	public static final String VM_SERVER_TYPE = "VM_SERVER_TYPE";
	public static final String VM_HOSTS = "VM_HOSTS";
	public static final String PERSVIEW_SORT_INFO = "PERSVIEW_SORT_INFO";
	public static final String SLA_ESCALATE_AFTER="SLA_ESCALATE_AFTER";
	public static final String SLA_ESCALATE_BEFORE="SLA_ESCALATE_BEFORE";
	
	public static final String SQL_SLA_ESCALATE_AFTER="SQL_SLA_ESCALATE_AFTER";
	public static final String ALLCOMPONENTTYPE = "ALLCOMPONENTTYPE";
	public static final String SQL_SLA_ESCALATE_BEFORE="SQL_SLA_ESCALATE_BEFORE";
	public static final String HELPDESK_ALLOWED_ROLES = "HELPDESK_ALLOWED_ROLES";
	
	public static final String ALL_CHANGE_SLA_DO = "ALL_CHANGE_SLA_DO";
	public static final String ACTIVE_CHANGE_SLA_DO = "ACTIVE_CHANGE_SLA_DO";
	
	public static final String CHANGEWORKFLOW_DETAILS="CHANGEWORKFLOW_DETAILS";
	public static final String ALLSTAGEVSSTATUS_DETAILS="ALLSTAGEVSSTATUS_DETAILS";
	public static final String STATUSLISTFORSTAGE = "STATUSLISTFORSTAGE";
	public static final String DEFAULT_NOTIFICATION_CONTENT ="DEFAULT_NOTIFICATION_CONTENT";
	public static final String CHANGE_UDF_FIELD_DETAILS = "CHANGE_UDF_FIELD_DETAILS";
	public static final String CHANGETEMPLATE_DEFAULTVALUES = "CHANGETEMPLATE_DEFAULTVALUES";
	
	public static final String CHANGE_FIELDCONSTRAINTS="CHANGE_FIELDCONSTRAINTS";
	public static final String CHANGE_DEFAULT_FIELDS="CHANGE_DEFAULT_FIELDS";
	public static final String STAGE_STATUS_MODEL="STAGE_STATUS_MODEL";
	
	public static final String CHANGE_STATUS_NOTIFICATIONTEMP="CHANGE_STATUS_NOTIFICATIONTEMP";
	
	public static final String CHANGEROLESVSSTAGES_DETAILS="CHANGEROLESVSSTAGES_DETAILS";
	
	public static final String RISK_DETAILS="RISK_DETAILS";
	public static final String CHANGE_WORKLOG_CHARGEUNIT="CHANGE_WORKLOG_CHARGEUNIT";
    public static final String ALL_RISK_DETAILS = "ALL_RISK_DETAILS";
    public static final String ACTIVE_RISK_DETAILS = "ACTIVE_RISK_DETAILS";
	
	public static final String CHANGE_WF_DO = "CHANGE_WF_DO";
	public static final String SDPOD_ENTITY_DO = "SDPOD_ENTITY_DO";
	public static final String STATEMENT_TYPE_JSONARR = "STATEMENT_TYPE_JSONARR";
	public static final String SDPOD_MODULE_JSONARR = "SDPOD_MODULE_JSONARR";
	public static final String CHANGE_TPLT_DO = "CHANGE_TPLT_DO";
	public static final String GETSDCM_ROLEID = "GETSDCM_ROLEID";
	
	public static final String STATUSDOFORSTAGE = "STATUSDOFORSTAGE";
	
	public static final String GETCHANGEROLESDO = "GETCHANGEROLESDO";
	public static final String GETALLCHANGEROLESMAP = "GETALLCHANGEROLESMAP";
	public static final String GETACTIVECHANGEROLESMAP = "GETACTIVECHANGEROLESMAP";
	public static final String CHANGECLOSEMANDDO = "CHANGECLOSEMANDDO";
	public static final String ATTNAMEFORCHANGEWF = "ATTNAMEFORCHANGEWF";
	
	public static final String CATEGORY_CHANGEMANAGER_TABLE="CATEGORY_CHANGEMANAGER_TABLE";
	public static final String MAPPED_TEMPLATE_WF="MAPPED_TEMPLATE_WF";
	public static final String ALL_REASONFORCHANGE_DETAILS = "ALL_REASONFORCHANGE_DETAILS";
	public static final String ACTIVE_REASONFORCHANGE_DETAILS = "ACTIVE_REASONFORCHANGE_DETAILS";
	public static final String ALLSTAGEID_DISPNAME_MAP = "ALLSTAGEID_DISPNAME_MAP";
	public static final String ACTIVESTAGEID_DISPNAME_MAP = "ACTIVESTAGEID_DISPNAME_MAP";
	public static final String ALLSTATUSID_DISPNAME_MAP = "ALLSTATUSID_DISPNAME_MAP";
	public static final String ACTIVESTATUSID_DISPNAME_MAP = "ACTIVESTATUSID_DISPNAME_MAP";
	public static final String ROLESTONOTIFY_MAP = "ROLESTONOTIFY_MAP";
	public static final String CHANGE_ROLES_IDNAMEMAP = "CHANGE_ROLES_IDNAMEMAP";
	public static final String CHANGE_ROLES_IDDISPNAMEMAP = "CHANGE_ROLES_IDDISPNAMEMAP";
	
	public static final String ALLSTAGEID_INAME_MAP = "ALLSTAGEID_INAME_MAP";
	public static final String ACTIVESTAGEID_INAME_MAP = "ACTIVESTAGEID_INAME_MAP";

	public static final String ALLCHANGECLOSURECODE_DETAILS = "ALLCHANGECLOSURECODE_DETAILS";
	public static final String ACTIVECHANGECLOSURECODE_DETAILS = "ACTIVECHANGECLOSURECODE_DETAILS";
	
	public static final String ALLSTATUSID_INAME_MAP = "ALLSTATUSID_INAME_MAP";
	public static final String ACTIVESTATUSID_INAME_MAP = "ACTIVESTATUSID_INAME_MAP";
	public static final String ISDELETEDLISTFORSTAGE = "ISDELETEDLISTFORSTAGE";
	public static final String CHANGETYPEMAP = "CHANGETYPEMAP";
	
	public static final String ALLCHANGE_TYPE_DETAILS = "ALLCHANGE_TYPE_DETAILS";
	public static final String ACTIVECHANGE_TYPE_DETAILS = "ACTIVECHANGE_TYPE_DETAILS";
	public static final String ALL_WF_MAP = "ALL_WF_MAP";
	public static final String ACTIVE_WF_MAP = "ACTIVE_WF_MAP";
	public static final String ALL_EMERGENCY_WF_MAP = "ALL_EMERGENCY_WF_MAP";
	public static final String ACTIVE_EMERGENCY_WF_MAP = "ACTIVE_EMERGENCY_WF_MAP";
	public static final String ALL_TPLT_MAP = "ALL_TPLT_MAP";
	public static final String ACTIVE_TPLT_MAP = "ACTIVE_TPLT_MAP";
	public static final String ALL_EMERGENCY_TPLT_MAP = "ALL_EMERGENCY_TPLT_MAP";
	public static final String ACTIVE_EMERGENCY_TPLT_MAP = "ACTIVE_EMERGENCY_TPLT_MAP";
	public static final String COLUMNALIASES_PROB_CHANGE = "COLUMNALIASES_PROB_CHANGE";
	
	public static final String REPORT_OLD_STAGEID = "REPORT_OLD_STAGEID";
	public static final String REPORT_NEW_STAGEID = "REPORT_NEW_STAGEID";
	public static final String REPORT_NEW_STATUSID = "REPORT_NEW_STATUSID";
	
	public static final String CHANGE_CONFIGURATIONS = "CHANGE_CONFIGURATIONS";
    public static final String APPROVAL_CONFIGURATIONS = "APPROVAL_CONFIGURATIONS";
	public static final String SURVEY_ANSWERS = "SURVEY_ANSWERS";
	
	public static final String MOBILEIDENTIFICATION="MOBILEIDENTIFICATION";
	public static final String TECH_SITE_MAPPING = "TECH_SITE_MAPPING";
	public static final String TIMEZONE_DEFINITION = "TIMEZONE_DEFINITION";
	public static final String REGION_DEFINITION = "REGION_DEFINITION";
	
	public static final String OSTYPES="OSTYPES";
	public static final String RDS_METHODS="RDS_METHODS";
	
	public static final String WIDGET_CACHE = "WIDGET_CACHE";
	public static final String SEARCH_MODULES="SEARCH_MODULES";
	public static final String LUCENE_SETTINGS="LUCENE_SETTINGS";
	public static final String INDEX_COLUMN="INDEX_COLUMN";
	public static final String SEARCH_INDEX="SEARCH_INDEX";
	
	public static final String NOTIFICATION_TABLES="NOTIFICATION_TABLES";
	public static final String NOTIFICATION_MODULES="NOTIFICATION_MODULES";
	public static final String NOTIFICATION_COLUMN="NOTIFICATION_COLUMN";
	
	
	public static final String DEVICE_TYPES="DEVICE_TYPES";
	public static final String DISCOVERY_TYPES="DISCOVERY_TYPES";
	public static final String DOMAINS_CONF="DOMAINS_CONF";
	public static final String NETWORKS_CREDENTIALS="NETWORKS_CREDENTIALS";
	
	public static final String LAST_DEPENDENTWO ="LAST_DEPENDENTWO";
	public static final String WODEPENDENCY_DO="WODEPENDENCY_DO";
	public static final String WODEPENDENCYGROUPID = "WODEPENDENCYGROUPID";
	
	public static final String OIDTYPE = "OIDTYPE";
	public static final String SYSDESCRIDENTIFICATION = "SYSDESCRIDENTIFICATION";
	public static final String NETWORKS_CONF = "NETWORKS_CONF";
	public static final String EXCLUDED_LIST = "EXCLUDED_LIST";
	public static final String EXCLUDED_WSIDS_LIST = "EXCLUDED_WSIDS_LIST";
	
	public static final String JOBMODULETOEXECUTOR = "JOBMODULETOEXECUTOR";
	public static final String JOBSTATUSDEFINITION = "JOBSTATUSDEFINITION";
	public static final String ASSET_NOTIFICATION = "ASSET_NOTIFICATION";
	
	/**
	 * java.lang.String is the same type as the String used by the other constants; only the
	 * spelling differs.
	 */
	public static final java.lang.String ATTRIBUTES_DO = "ATTRIBUTES_DO";
	public static final java.lang.String ATTRIBUTES_NAME = "ATTRIBUTES_NAME";
	public static final java.lang.String REFERENCE_TABLE_DO = "REFERENCE_TABLE_DO";
	
	public static final java.lang.String UIINSTANCEATTRIBUTE = "UIINSTANCEATTRIBUTE";
	
	public static final java.lang.String ITASSET_PRODUCTTYPESDO = "ITASSET_PRODUCTTYPESDO";
	public static final java.lang.String SNMPDEVICE_MANUFACTURERDO = "SNMPDEVICE_MANUFACTURERDO";
	
	public static final java.lang.String SNMPCREDENTIALS_LISTDO = "SNMPCREDENTIALS_LISTDO";
	public static final java.lang.String ADVANCEDSEARCH = "ADVANCEDSEARCH";
	
	public static final java.lang.String ONHOLDSCHEDULE_ISENABLED = "ONHOLDSCHEDULE_ISENABLED";
	
	public static final String PRODUCTLICENSE_INFO = "PRODUCTLICENSE_INFO";
	public static final String OVERVIEW_RECORDS = "OVERVIEW_RECORDS";
	public static final String OVERVIEW_NOTIFCOUNT = "OVERVIEW_NOTIFCOUNT";
	/**
	 * Short values: PRODUCT_DID is stored as DID and IS_DID_AVAILABLE as DID_AVAILABLE.
	 * PRODUCT_DID with the dynamic part AVAILABLE would join to the same string as
	 * IS_DID_AVAILABLE.
	 */
	public static final String PRODUCT_DID = "DID";
	public static final String IS_DID_AVAILABLE = "DID_AVAILABLE";
	
	public static final String ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE = "ASSOCIATED_ROLES_TO_CHANGE_TEMPLATE";
	public static final String ALL_TECH_DETAILS = "ALL_TECH_DETAILS";
	public static final String SSPCUST_WIDGETDIMENSION_DETAIL = "SSPCUST_WIDGETDIMENSION_DETAIL";
	
	public static final String SSPCUST_EXTERNALWIDGETS_DETAIL = "SSPCUST_EXTERNALWIDGETS_DETAIL";
	public static final String KB_DISABLED_CACHE = "KB_DISABLED_CACHE";
	public static final String ALL_TEMPLATES_JSON = "ALL_TEMPLATES_JSON";
	public static final String VIPUSERS_LIST = "VIPUSERS_LIST";
	public static final String TECH_AVAILABILITY_CACHE = "TECH_AVAILABILITY_CACHE";
	public static final String TECH_AVAILABLILITY_STATUSDEFINITION_CACHE = "TECH_AVAILABLILITY_STATUSDEFINITION_CACHE";

	/**
	 * The stored key is CREATORLINKDETAILS, without the underscores of the constant name.
	 */
	public static final String CREATOR_LINK_DETAILS = "CREATORLINKDETAILS";
	public static final String EVENTNOTIFICATION_IS_NEW_COUNT="EVENTNOTIFICATION_IS_NEW_COUNT";
	/**
	 * The stored key, ACCOUNT_LOCKED_INTERVAL_TIME, has no word in common with the constant name,
	 * so search by value when tracing uses in the repository.
	 */
	public static final String TIME_INTERVAL="ACCOUNT_LOCKED_INTERVAL_TIME";
	public static final String EVENTNOTIFICATION_RECORDS_ALL_SDADMINS="EVENTNOTIFICATION_RECORDS_ALL_SDADMINS";
	public static final String EVENTNOTIFICATION_PROPERTIES = "EVENTNOTIFICATION_PROPERTIES";
	public static final String ZONE_COUNTRY_MAPPING = "ZONE_COUNTRY_MAPPING";
	public static final String COUNTRY_REGION_MAPPING = "COUNTRY_REGION_MAPPING";
	public static final String CHATSTATES_LIST = "CHATSTATES_LIST";
	public static final String CHATSETTINGS_OBJECT = "CHATSETTINGS_OBJECT";
	public static final String ORG_ROLES = "ORG_ROLES";
	
	public static final String SORTED_SERVICE_CATEGORY_DO = "SORTED_SERVICE_CATEGORY_DO";
	public static final String ORG_ROLES_ASSOCIATED_USERS = "ORG_ROLES_ASSOCIATED_USERS";
	public static final String SITE_REFER_MODEL = "SITE_REFER_MODEL";
	public static final String HIDDEN_CITYPES = "HIDDEN_CITYPES";
	public static final String HIDDEN_COMPONENTTYPES  = "HIDDEN_COMPONENTTYPES";
	public static final String DEFAULTCITYPESDO = "DEFAULTCITYPESDO";
	public static final String ADCONFIG = "ADCONFIG";
	public static final String ATTACHMENTCONFIG = "ATTACHMENTCONFIG";
	public static final String ADCONFIGTECHDELETECOUNT = "ADCONFIGTECHDELETECOUNT";
	public static final String PUBLIC_DOMAIN_INFO = "PUBLIC_DOMAIN_INFO";
	public static final String USERMERGE_DETAILS = "USERMERGE_DETAILS";
	public static final String USERMERGE_DUPLICATE_QUERY_LOGINNAME = "USERMERGE_DUPLICATE_QUERY_LOGINNAME";
	public static final String USERMERGE_DUPLICATE_QUERY_EMAIL = "USERMERGE_DUPLICATE_QUERY_EMAIL";
	public static final String USERMERGE_LISTVIEW_QUERY = "USERMERGE_LISTVIEW_QUERY";
	public static final String USERMERGE_UIRENDERERJSON = "USERMERGE_UIRENDERERJSON";
	public static final String USERMERGE_FILTERVISITORIDS = "USERMERGE_FILTERVISITORIDS";
	public static final String TABLECOLUMN_DATATYPE = "TABLECOLUMN_DATATYPE";
	public static final String DEFAULT_WIDGET_DEFINITION_JSON = "DEFAULT_WIDGET_DEFINITION_JSON";
	public static final String CCTV_VIEW_DETAILS = "CCTV_VIEW_DETAILS";
	
	public static final String DASHBOARD_VIEW_DETAILS = "DASHBOARD_VIEW_DETAILS";
	/**
	 * The stored key is DASHBOARD_ALL_PERMITTED, not a string matching the constant name.
	 */
	public static final String DASHBOARD_PERMITTED_VIEWS = "DASHBOARD_ALL_PERMITTED";
	public static final String DASHBOARD_SCOPED_QUEUES = "DASHBOARD_SCOPED_QUEUES";
	public static final String SITE_DEPARTMENTS = "SITE_DEPARTMENTS";
	public static final String ALLQUEUES_DO = "ALLQUEUES_DO";
	
	public static final String SITE_ALL_GROUPS = "SITE_ALL_GROUPS";
	public static final String SITE_ACTIVE_GROUPS = "SITE_ACTIVE_GROUPS";
	public static final String DEPARTMENT_ID_TO_NAME = "DEPARTMENT_ID_TO_NAME";
	public static final String AGENT_CONFIGURATIONS = "AGENT_CONFIGURATIONS";
	public static final String RELATIONSHIPVIEWDATA = "RELATIONSHIPVIEWDATA";
	public static final String UDF_FIELDS_JSON = "UDF_FIELDS_JSON";
	public static final String UDF_FIELDS_TYPES_JSON = "UDF_FIELDS_TYPES_JSON";
	public static final String TEMPLATE_ID_ALL = "TEMPLATE_ID_ALL";
	public static final String ACTIVE_TEMPLATES_DO = "ACTIVE_TEMPLATES_DO";
	/**
	 * ALL_TEMPLATES with the dynamic part JSON becomes ALL_TEMPLATES_JSON, the value of that
	 * constant, so the two ways would address one entry.
	 */
	public static final String ALL_TEMPLATES = "ALL_TEMPLATES";
	public static final String ACTIVE_TEMPLATES = "ACTIVE_TEMPLATES";
	public static final String CLOSE_REQUEST_FIELDS="CLOSE_REQUEST_FIELDS";
	public static final String REQUEST_TEMPLATE_FIELDS_TECH ="REQUEST_TEMPLATE_FIELDS_TECH";
	public static final String REQUEST_TEMPLATE_FIELDS_REQ_VIEW ="REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
	public static final String REQUEST_TEMPLATE_FIELDS_REQ_SET ="REQUEST_TEMPLATE_FIELDS_REQ_SET";
	public static final String CUSTOM_VIEW_CRITERIA="CUSTOM_VIEW_CRITERIA";
	public static final String CUSTOM_VIEW_FIELDS="CUSTOM_VIEW_FIELDS";
	public static final String CHANGETPLT_ROLES_MANDATORY="CHANGETPLT_ROLES_MANDATORY";
	public static final String SERVICE_COST_DO = "SERVICE_COST_DO";
	
	public static final String MC_EXPORT_CONFIG = "MC_EXPORT_CONFIG";
	public static final String IMPORT_SSL_CURRENT_STEP = "IMPORT_SSL_CURRENT_STEP";
	public static final String IMPORT_SSL_CURRENT_STATUS = "IMPORT_SSL_CURRENT_STATUS";
	public static final String IMPORT_SSL_ERROR_INFO = "IMPORT_SSL_ERROR_INFO";
	
	public static final String IS_SERVER_TO_BE_RESTARTED = "IS_SERVER_TO_BE_RESTARTED";
	
	public static final String PII_FIELDS_INFO = "PII_FIELDS_INFO";
	public static final String PII_FIELDS_HANDLER_CONFIG = "PII_FIELDS_HANDLER_CONFIG";
	/**
	 * The value drops the word RELATION and is TABLE_MODULE_MAPPING.
	 */
	public static final String TABLE_MODULE_MAPPING_RELATION = "TABLE_MODULE_MAPPING";
	
	public static final String SERVER_RESTART_READ_MAP = "SERVER_RESTART_READ_MAP";
	public static final String SSL_RENEWAL_READ_MAP = "SSL_RENEWAL_READ_MAP";
	public static final String NO_OF_DAYS_TO_SSL_CERT_EXPIRY = "NO_OF_DAYS_TO_SSL_CERT_EXPIRY";
	public static final String SOFTWARE_COMPONENTTYPE_ID = "SOFTWARE_COMPONENTTYPE_ID";
	
	public static final String CHANGE_WF_STATUS="CHANGE_WF_STATUS";
	public static final String CHANGE_WF_NEXTSTATUS="CHANGE_WF_NEXTSTATUS";
	
	public static final String APPROVAL_REMINDER_CONFIG = "APPROVAL_REMINDER_CONFIG";
	public static final String APPROVAL_REMINDER_CONFIG_DO = "APPROVAL_REMINDER_CONFIG_DO";
	public static final String USER_CHAT_NOTIFICATION_COUNT = "USER_CHAT_NOTIFICATION_COUNT";
	
	// Portal Cache
	public static final String PORTAL_REQUESTER_CACHE ="PORTAL_REQUESTER_CACHE";
	
	public static final String PORTAL_TECHNICIANS_CACHE ="PORTAL_TECHNICIANS_CACHE";
	public static final String PORTAL_TECHNICIANS_CI_CACHE ="PORTAL_TECHNICIANS_CI_CACHE";
	public static final String PORTAL_REQUESTER_CI_CACHE ="PORTAL_REQUESTER_CI_CACHE";
	public static final String DEPARMENT_CI_CACHE ="DEPARMENT_CI_CACHE";
	
	// Joins a cache key with its dynamic part
	public static final String SEPARATOR  = "_";
	
	public static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN";
	
	public static final String LOAN_LISTVIEW_DATA = "LOAN_LISTVIEW_DATA";
	public static final String LIFE_CYCLE_INSTANCE_DATA = "LIFE_CYCLE_INSTANCE_DATA";
	public static final String RLC_TEMPLATE_ASSOCIATIONS = "RLC_TEMPLATE_ASSOCIATIONS";
	public static final String LIFECYCLE_PARTIAL_DATA = "LIFECYCLE_PARTIAL_DATA";
	
	public static final String NODE_DO = "NODE_DO";
	public static final String PLACEHOLDERS_DO = "PLACEHOLDERS_DO";
	public static final String WOFKFLOW_RULE_OBJECT = "WOFKFLOW_RULE_OBJECT";
	
	public static final String SELECTED_INCOMINGSERVER = "SELECTED_INCOMINGSERVER";
	public static final String SELECTED_OUTGOINGSERVER = "SELECTED_OUTGOINGSERVER";
	public static final String COMMONMAILPROPERTIES  = "COMMONMAILPROPERTIES";
	
	public static final String TIME_FORMAT_LIST = "TIME_FORMAT_LIST";
	public static final String DATE_FORMAT_LIST = "DATE_FORMAT_LIST";
	public static final String CHANGE_WF_IDS = "CHANGE_WF_IDS";
	public static final String ALTERNATE_MAIL_SERVER = "ALTERNATE_MAIL_SERVER";
	public static final String MODULE_CLASS_NAMES = "MODULE_CLASS_NAMES";
	
	public static final String ZIA_MODULE_JSON = "ZIA_MODULE_JSON";
	public static final String ZIA_MODULE_DO = "ZIA_MODULE_DO";
	public static final String ZIA_DISCARD_MAP = "ZIA_DISCARD_MAP";
	public static final String ZIA_UNVERIFIED_APPROVAL_DO = "ZIA_UNVERIFIED_APPROVAL_DO";
	public static final String ZIA_UNVERIFIED_REOPEN_DO = "ZIA_UNVERIFIED_REOPEN_DO";
	public static final String ZIA_CUSTOM_MODEL_DO = "ZIA_CUSTOM_MODEL_DO";
	public static final String ZIA_DEFAULT_MODEL_DO = "ZIA_DEFAULT_MODEL_DO";
	public static final String ZIA_APPROVAL_NOTIFICATIONS = "ZIA_APPROVAL_NOTIFICATIONS";
	public static final String ZIA_REOPEN_NOTIFICATIONS = "ZIA_REOPEN_NOTIFICATIONS";
	public static final String ZIA_TRAINING_JOB = "ZIA_TRAINING_JOB";
	public static final String ZIA_REMAIN_LATER_MAP = "ZIA_REMAIN_LATER_MAP";
    
	// Release management
	public static final String RELEASE_CONFIGURATIONS = "RELEASE_CONFIGURATIONS";
	public static final String RELEASE_TEMPLATE_FIELDS = "RELEASE_TEMPLATE_FIELDS";	
    public static final String LANGUAGE_DETAILS_DO = "LANGUAGE_DETAILS_DO";
    
    public static final String KEYS_JSLIST = "KEYS_JSLIST";
	public static final String KEYS_WEB = "KEYS_WEB";
	public static final String COLUMN_CONFIGURATION_LIST_NAME = "COLUMN_CONFIGURATION_LIST_NAME";
	
	public static final String INTEGRATION_SERVICES = "INTEGRATION_SERVICES";
	public static final String SERVICE_ACTION_FIELDS_DATA = "SERVICE_ACTION_FIELDS_DATA";
	public static final String REVERSE_SERVICE_ACTION_FIELDS_DATA = "REVERSE_SERVICE_ACTION_FIELDS_DATA";
	public static final String BOT_COMMANDS_MAP = "BOT_COMMANDS_MAP";
	public static final String TOUR_PROGRESS = "TOUR_PROGRESS";
	public static final String TOUR_DETAILS = "TOUR_DETAILS";
	public static final String NOTIFICATION_MODULE_DO = "NOTIFICATION_MODULE_DO";
	
	public static final String ORG_ROLES_ID_NAME_MAP = "ORG_ROLES_ID_NAME_MAP";
	public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
	
	public static final String OLA_STATUS_DO = "OLA_STATUS_DO";
	
	public static final String SCAN_JOB_STATUS_DO = "SCAN_JOB_STATUS_DO";
	
	/**
	 * <code>List</code> for Resource States
	 */
	public static final String RESOURCESTATE_LIST = "RESOURCESTATE_LIST";

	/**
	 * The stored key carries a MAIL_ prefix the constant name does not, and the same holds for
	 * OAUTH_TOKEN_DO below.
	 */
	public static final String OAUTH_CREDENTIAL_DO = "MAIL_OAUTH_CREDENTIAL_DO"; 
	
	public static final String OAUTH_TOKEN_DO = "MAIL_OAUTH_TOKEN_DO"; 
	
	public static final String RECENT_MAIL_IDS = "RECENT_MAIL_IDS";
	
	public static final String TEMPLATES_FOR_USER_GROUP = "TEMPLATES_FOR_USER_GROUP";
	public static final String TEMPLATES_FOR_SUPPORT_GROUP = "TEMPLATES_FOR_SUPPORT_GROUP";
	public static final String TEMPLATES_FOR_SERVICE = "TEMPLATES_FOR_SERVICE";
	
	public static final String PUBLIC_DOMAIN_NAMES = "PUBLIC_DOMAIN_NAMES";
	
	public static final String ALL_DOMAIN_NAMES = "ALL_DOMAIN_NAMES";

	public static final String SD_PAM_LIST = "SD_PAM_LIST";
	
	public static final String ACTIONABLECARD_NOTIFICATIONS_OBJ = "ACTIONABLECARD_NOTIFICATIONS_OBJ";
	public static final String OUTLOOK_CONNECTORCARD_JSON = "OUTLOOK_CONNECTORCARD_JSON";
	
    public static final String ERROR_MAIL_PASSWORD_DO = "ERROR_MAIL_PASSWORD_DO";
	
	public static final String MAIL_CONFIG_DO = "MAIL_CONFIG_DO";
	
	public static final String UI_ROUTES = "UI_ROUTES";
	public static final String SELECTED_LANGUAGES = "SELECTED_LANGUAGES";
	
	public static final String ZIABOT_STATUS_DO = "ZIABOT_STATUS_DO";
	public static final String ZIA_BOT_ACTIONS_DO = "ZIA_BOT_ACTIONS_DO";
	public static final String ZIA_BOT_PROPERTIES = "ZIA_BOT_PROPERTIES";
	public static final String ZIA_BOT_RATINGS = "ZIA_BOT_RATINGS";
	public static final String ZIABOT_NODEDETAILS_DO = "ZIABOT_NODEDETAILS_DO";
	public static final String ZIABOT_DETAILS_DO = "ZIABOT_DETAILS_DO";

	/**
	 * Stores the value in the cache common to all the help desks, dropped when one of the tables
	 * changes; nothing is kept when the cache is not the product's own.
	 */
	public static void addToCommonCache(String key, Object cacheValue, List<String> tableNames) {
		// The repository is typed as Object here, so the store happens only after the instanceof
		// check on the next line.
		Object repository = CacheManager.getCacheRepository();
		// Unlike addToCache, this path records nothing in keysAdded, reports nothing to
		// CacheStatistics and has no try/catch, so an unchecked exception from the repository
		// reaches the caller.
		if (repository instanceof com.calvodex.mdh.SDPCacheRepositoryImpl) {
			((com.calvodex.mdh.SDPCacheRepositoryImpl) repository).addToCommonCache(key, cacheValue, tableNames);
		}
	}

	/**
	 * Same as the four-argument form with no dynamic part, so the key is used exactly as given.
	 */
	public static void addToCache(String key, Object cacheValue, List tableNames) throws Exception {
		addToCache(key, null, cacheValue, tableNames);
	}

	/**
	 * 
	 * @param key
	 * @param dynamicKey - This value is concatenated with the key - Example: -
	 *                     accnt, userid, module, id
	 * @param cacheValue
	 * @param tableNames
	 * @throws Exception
	 */
	public static void addToCache(String key, Object dynamicKey, Object cacheValue, List tableNames) throws Exception {
		// The dynamic part is appended after SEPARATOR using toString. For example, key USER_ROLES
		// with dynamic part 5 is stored as USER_ROLES_5. A null dynamic part leaves the key
		// unchanged, which equals calling the three-argument form.
		if(dynamicKey != null) {
			key = key+SEPARATOR+dynamicKey.toString();
		}
		// remember every key added to the cache
		synchronized (keysAdded) {
			// The key is recorded before the store is tried, so it stays in keysAdded even when
			// the store below fails.
			if (!keysAdded.contains(key)) {
				keysAdded.add(key);
			}
		}

		try {
			// The joined key, not the base key, goes to the repository. A getFromCache call must
			// pass the same base key and a dynamic part with the same toString to find the value.
			CacheManager.getCacheRepository().addToCache(key, cacheValue, tableNames);
		} catch (Exception e) {
			// The exception is swallowed and only the key is logged, so callers cannot tell a
			// failed store from a successful one. The next getFromCache for the key then returns
			// null.
			logger.log(Level.INFO, "Exception is getting while addtocache {0}", key);
		}
		// setMiss is called after every store, including one that failed just above, on the joined
		// key.
		CacheStatistics.getInstance().setMiss(key);
	}

	/**
	 * Looks the key up exactly as given, with no dynamic part.
	 */
	public static Object getFromCache(String key) {
		return getFromCache(key, null);
	}

	public static Object getFromCache(String key, Object dynamicKey) {
		// Joins the key the same way addToCache does, so both sides must agree on the dynamic
		// part's toString. For example, a Long 5 and a String "5" both become USER_ROLES_5.
		if(dynamicKey != null) {
			key = key+SEPARATOR+dynamicKey.toString();
		}
		
		// setHit is called before the value is fetched, so every lookup is counted, including ones
		// that find nothing or fail.
		CacheStatistics.getInstance().setHit(key);
		Object cachedObject = null;
		try {
			// Goes through the repository's single-argument lookup. Whether the caller gets its
			// own copy is left to the repository; the clone flag exists only in the four-argument
			// form.
			cachedObject = CacheManager.getCacheRepository().getFromCache(key);
		} catch (Exception e) {
			// On any repository exception the method logs the key and returns null, the same
			// result as a key that was never stored.
			logger.log(Level.INFO, "Exception is getting while getfromcache {0}", key);
		}
		return cachedObject;
	}

	
	/*	Cache Repository getFromCache(String, List, boolean)
	 	@param String Cache key
		@param List Table names the cached value depends on
		@param boolean 
		Passing false indicates getFromCache method should not return the cloned
		object but the object kept in cache.If true is passed, then cache value
		will be returned as clone.
	*/
	public static Object getFromCache(String key, List tableNames, boolean clone) {
		// Delegates with no dynamic part, so the key is used as given and the clone flag is passed
		// through unchanged.
		return getFromCache(key, null, tableNames, clone);
	}

	/**
	 * Joins the dynamic part like the other forms, then asks the repository with the table names
	 * and the clone flag. It counts a hit up front and returns null on failure, like the
	 * two-argument form.
	 */
	public static Object getFromCache(String key, Object dynamicKey, List tableNames, boolean clone) {
		if(dynamicKey != null) {
			key = key+SEPARATOR+dynamicKey.toString();
		}
		
		CacheStatistics.getInstance().setHit(key);
		Object cacheObject = null;
		try {
			// The repository receives the joined key, so the table names and clone flag apply to
			// the entry addToCache stored under that same joined key.
			cacheObject = CacheManager.getCacheRepository().getFromCache(key, tableNames, clone);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception is getting while getfromcache {0}", key);
		}
		return cacheObject;
	}

	
	
	/**
	 *  Check whether the LRU cache contains the Specific key.
	 *
	 * @param cacheKey , use the cache key which is already there in your system i.e., USER_TO_TEMPLATE_LRU etc., 
	 *
	 * @param id , use the specific Id like user_id , template_id  etc.,
	 * 
	 *       
	 * @return boolean, Returns true or False
	 * 
	 * */
	
	public static boolean checkLRUCacheContainsKey(String cacheKey, Object id) throws Exception{
		
				// A null id returns false without consulting the cache at all.
				if(id != null){
					
					// Reads the repository directly rather than through getFromCache. No hit is
					// counted, and a repository exception reaches the caller instead of being
					// turned into null.
					Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
						// A key never stored, or already dropped from the repository, simply
						// reports that the id is absent.
						if(cachedObject == null){
							return false;
						}
						else if (cachedObject instanceof Map) {
							// With no help desk in the thread context, the entry key is the bare
							// id object. This matches what updateToLRUCache stores in that case.
							if(MDHThreadLocal.getHelpdesk() == null){
								// Thread.dumpStack prints the current stack trace to standard
								// error on each such call before the lookup goes ahead.
								Thread.dumpStack();
								// The bare id is looked up as the object passed in, so its type
								// must match the stored one. A Long 42 and an Integer 42 are not
								// equal as map keys.
								return  ((Map)cachedObject).containsKey(id);
							}
							else{
								// With a help desk set, the entry key is the id, "_" and the help
								// desk's toString, built as a String. For example, id 42 with help
								// desk 7 gives "42_7". The literal "_" here and SEPARATOR in
								// updateToLRUCache and removeFromLRUCache must stay the same
								// string, or entries written there are not found here.
								return  ((Map)cachedObject).containsKey(id+"_"+MDHThreadLocal.getHelpdesk().toString());
							}
						} else {
						// Any cached value that is not a Map makes the call fail with an exception
						// naming the key, rather than returning false.
						throw new Exception("Invalid key " + cacheKey + " passed");
						}
				}
				// Reached only when the id is null.
				return false;
	}
	
	
	/**
	 * Returns the LinkedHash Map of the desired cache
	 * 
	 * @param cacheKey
	 * Use the cache key which is already there in the System
	 * 
	 * @return LinkedHashMap
	 */

	public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheKey)throws Exception
	{					
		// Goes through getFromCache, so a hit is counted and a repository failure comes back as
		// null instead of an exception.
		Object cachedObject = getFromCache(cacheKey);
		
		// A missing key gives null, not an empty map, so callers must check for null.
		if (cachedObject == null) {
			return null;
		}
		else if (cachedObject instanceof Map) {
			LinkedHashMap map;
			// Maps made by updateToLRUCache come from Collections.synchronizedMap, which locks on
			// the wrapper itself. Holding that same lock while the copy constructor iterates keeps
			// other threads' puts and removes out of the middle of the copy.
			synchronized (cachedObject) {
				// The copy keeps the source's iteration order, which for an access-ordered source
				// runs from least to most recently used. Reading the copy never reorders the
				// cached map, and the copy has no size cap and no access ordering of its own.
				map = new LinkedHashMap((Map)cachedObject);	
			}
			
			return map;
		}
		else {
			// Like checkLRUCacheContainsKey, a cached value that is not a Map is treated as a
			// wrong key and raises an exception.
			throw new Exception("Invalid key " + cacheKey + " passed");
		}
		
	}
	
	
	/**
	 * Removes one id's entry from the Map kept under the cache key, using the same entry key rule
	 * as checkLRUCacheContainsKey and updateToLRUCache. The change is made on the map object
	 * getFromCache returns.
	 */
	public static boolean removeFromLRUCache(String cacheKey, Object id) throws Exception{
		
		// Stays false for a null id, a missing cache key, or a cached value that is not a Map. The
		// last case returns false quietly, whereas checkLRUCacheContainsKey throws for it.
		boolean isDeleted = false;
		
			if(id != null){
				// Uses getFromCache, so a hit is counted and a repository failure gives null,
				// which ends in a false result.
				Object cachedObject = getFromCache(cacheKey);
				try{
					if (cachedObject == null) {
						isDeleted = false;
					}
					else if (cachedObject instanceof Map) {
						Object obj = null;
						// Without a help desk in the thread context the bare id is removed,
						// matching how updateToLRUCache keys entries in that case.
						if(MDHThreadLocal.getHelpdesk() == null){
							obj = ((Map)cachedObject).remove(id);
							// Prints the current stack trace to standard error after the removal,
							// just as the contains check does in the same situation.
							Thread.dumpStack();
						}
						else{
							// For example, id 42 under help desk 7 removes the entry "42_7".
							obj = ((Map)cachedObject).remove(id + SEPARATOR + MDHThreadLocal.getHelpdesk().toString());
						}
						// The removed value is null when the id was not present; the string is
						// built even when FINE logging is off.
						logger.log(Level.FINE, "REMOVED VALUE IS : "+obj);
						// Set to true whenever the cached value is a Map, whether or not an entry
						// was actually present and removed.
						isDeleted = true;
					}
					
				}
				catch(Exception e){
					// Any exception from the removal is printed to standard error and then
					// rethrown unchanged to the caller.
					e.printStackTrace();
					throw e;
				}
			}
		
		// True means only that a Map was found and remove was called on it, not that the id was
		// present.
		return isDeleted;
	}
	

	/** How many entries an LRU cache made by updateToLRUCache keeps; the least recently used go first. */
	private static final int LRU_CACHE_SIZE = 1000;

	/**
	 * Puts the id (with its value) into the LRU cache of that key, keyed as
	 * checkLRUCacheContainsKey looks it up; the cache is made on first use, dropped when one of the
	 * tables changes (none: kept).
	 */
	public static void updateToLRUCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
		// A null id is ignored: nothing is created or stored, and no exception is raised.
		if (id == null) {
			return;
		}
		Object cachedObject;
		// The class-wide lock covers the read, the creation and the store of a new map together.
		// Without it, two first callers could each create a map, and the second store would
		// replace the first map along with the entry just put into it.
		synchronized (CacheUtil.class) {
		// Reads the repository directly, so no hit is counted, and a repository exception reaches
		// the caller.
		cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
		if (cachedObject == null) {
			// The true flag makes the map access-ordered, so every get and put moves that entry to
			// the most recently used end. The synchronizedMap wrapper is the lock
			// getLRUCacheAsLinkedHashMap takes while copying.
			cachedObject = java.util.Collections.synchronizedMap(new LinkedHashMap(16, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry eldest) {
					// Checked after each put. With the limit of 1000, putting a 1001st distinct
					// key removes the entry used longest ago, keeping the size at 1000.
					return size() > LRU_CACHE_SIZE;
				}
			});
			// A null table list becomes an empty list before the store. The store goes through
			// addToCache, so the key is recorded in keysAdded and counted as a miss, and a failed
			// store is only logged while this call still puts into the new map.
			addToCache(cacheKey, cachedObject, tableNames == null ? new ArrayList() : tableNames);
		}
		}
		// Checked outside the lock. A value already stored under the key that is not a Map fails
		// here before any put.
		if (!(cachedObject instanceof Map)) {
			throw new Exception("Invalid key " + cacheKey + " passed");
		}
		// Builds the entry key exactly as checkLRUCacheContainsKey and removeFromLRUCache do. The
		// bare id is used with no help desk set; otherwise the key is id, SEPARATOR and the help
		// desk, such as "42_7" for id 42 in help desk 7.
		Object entryKey = MDHThreadLocal.getHelpdesk() == null ? id : id + SEPARATOR + MDHThreadLocal.getHelpdesk().toString();
		((Map) cachedObject).put(entryKey, value);
	}
}
