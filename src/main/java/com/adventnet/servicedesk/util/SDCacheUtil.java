/*
 * Adds a set of named string constants to CacheUtil and declares no methods, so it inherits
 * CacheUtil's behaviour unchanged.
 */
package com.adventnet.servicedesk.util;

/**
 * Every constant is public static final and initialised with a literal, which makes it a
 * compile-time constant copied into callers; changing a value means recompiling every class that
 * uses it.
 */
public class SDCacheUtil extends CacheUtil
{

/**
 * Each value matches its own field name, apart from the catalog question detail entry, and no two
 * values are equal; a new entry should keep its value distinct so that no two constants can be
 * confused when compared as strings.
 */
public static final String PREAPPR_CTIDS = "PREAPPR_CTIDS";
public static final String STATUS_DEFINITION = "STATUS_DEFINITION";
public static final String QUEUE_TECHNICIAN = "QUEUE_TECHNICIAN";
public static final String QUEUETOTECH = "QUEUETOTECH";
public static final String IS_SURVEY_ENABLED = "IS_SURVEY_ENABLED";
public static final String CUSTOM_FILTERS_DO = "CUSTOM_FILTERS_DO";
public static final String SLAESCALATION_DO = "SLAESCALATION_DO";
public static final String DOLLAR_DEPT_HEAD_DOLLAR_DO = "DOLLAR_DEPT_HEAD_DOLLAR_DO";
public static final String CATALOG_RESOURCE_DO = "CATALOG_RESOURCE_DO";
public static final String CATALOG_RESOURCE_QUESTIONS_RESID = "CATALOG_RESOURCE_QUESTIONS_RESID";
/**
 * The value ends in DETAILS_QID although the field name says DETAIL_QID, so code that builds the
 * string by hand must use the value, not the field name.
 */
public static final String CATALOG_QUESTION_DETAIL_QID = "CATALOG_QUESTION_DETAILS_QID";
public static final String ALL_TEMPLATES_DO_FOR_PARENT_SERVICE = "ALL_TEMPLATES_DO_FOR_PARENT_SERVICE";
public static final String USER_UDF_CACHE_USERID = "USER_UDF_CACHE_USERID";
/**
 * Several groups come in ALL and ACTIVE pairs, named with the suffix here and for project status,
 * project types and project roles, but with the prefix for priorities and statuses further down.
 */
public static final String TASKTYPES_ALL = "TASKTYPES_ALL";
public static final String TASKTYPES_ACTIVE = "TASKTYPES_ACTIVE";
public static final String PROJECTSTATUS_ALL = "PROJECTSTATUS_ALL";
public static final String PROJECTSTATUS_ACTIVE = "PROJECTSTATUS_ACTIVE";
public static final String PROJECTSTATUS_INTERNALNAMES = "PROJECTSTATUS_INTERNALNAMES";
public static final String PROJECTTYPES_ALL = "PROJECTTYPES_ALL";
public static final String PROJECTTYPES_ACTIVE = "PROJECTTYPES_ACTIVE";
public static final String PROJECTROLES_ALL = "PROJECTROLES_ALL";
public static final String PROJECTROLES_ACTIVE = "PROJECTROLES_ACTIVE";
public static final String PROJECTROLETOPERMISSIONS = "PROJECTROLETOPERMISSIONS";
public static final String PROJECTPERMISSIONS = "PROJECTPERMISSIONS";
public static final String PROJECTFILTER_ALL = "PROJECTFILTER_ALL";
public static final String USER_PROJECTDEFAULTROLE = "USER_PROJECTDEFAULTROLE";
public static final String PROJECT_ROLE_MEMBERS_MAP = "PROJECT_ROLE_MEMBERS_MAP";
public static final String MEMBER_PROJECTID_ROLE_MAP = "MEMBER_PROJECTID_ROLE_MAP";
public static final String PROJECTID_INACTIVELIST_MAP = "PROJECTID_INACTIVELIST_MAP";
public static final String USER_ASSOCIATED_TO_PROJECTS = "USER_ASSOCIATED_TO_PROJECTS";
public static final String CONFIG_IDCOLORMAP = "CONFIG_IDCOLORMAP";
public static final String USERCOSTS = "USERCOSTS";
public static final String ALLOWEDTOVIEWCOST = "ALLOWEDTOVIEWCOST";
public static final String PROJECTMEMBERS = "PROJECTMEMBERS";
public static final String COSTUNIT = "COSTUNIT";
public static final String COPYCUSTOMSITECOUNT_FOR_QUEUES = "COPYCUSTOMSITECOUNT_FOR_QUEUES";
public static final String TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES = "TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES";
public static final String GROUPS_FOR_TECH = "GROUPS_FOR_TECH";
public static final String OPERATIONAL_DAYS_ALLSITES = "OPERATIONAL_DAYS_ALLSITES";
public static final String CHANGECLOSEMANDDO = "CHANGECLOSEMANDDO";
public static final String REQUEST_TO_ACTIONMENUS = "REQUEST_TO_ACTIONMENUS";
public static final String TREEVIEW_CSI_MODEL = "TREEVIEW_CSI_MODEL";
public static final String SMS_CONFIGURATION = "SMS_CONFIGURATION";
public static final String TEMPLATES_FOR_USER = "TEMPLATES_FOR_USER";
public static final String DEPARTMENTMAP = "DEPARTMENTMAP";
/**
 * This pair uses the prefix style, as ALL_STATUSES and ACTIVE_STATUSES do below, unlike the suffix
 * style of TASKTYPES_ALL.
 */
public static final String ALL_PRIORITIES = "ALL_PRIORITIES";
public static final String ACTIVE_PRIORITIES = "ACTIVE_PRIORITIES";
public static final String ALL_STATUSES = "ALL_STATUSES";
public static final String ACTIVE_STATUSES = "ACTIVE_STATUSES";
}
