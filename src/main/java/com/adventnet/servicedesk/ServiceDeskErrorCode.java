package com.adventnet.servicedesk;

/**
 * Numeric error codes grouped by range. 18xxx covers engine, mail and notification failures; 20xxx
 * covers RoboIQ, Active Directory and Task Engine results; 21xxx covers general errors; 50xxx
 * covers change handling; 60xxx covers approvals and reports; 70xxx covers request cancellation; a
 * few codes sit in the 4xxx range. These are static final int fields with literal values, so the
 * compiler copies each value into every class that reads it. After changing a value, every class
 * that uses it must be recompiled, or it keeps the old number.
 */
public class ServiceDeskErrorCode {	

	/**
	 * ER_WORKENGINE_NOT_FOUND_FOR_MODULE = "WorkEngine not found for module
	 * {0}"
	 */
	public static final int ER_WORKENGINE_NOT_FOUND_FOR_MODULE = 18001;

	/**
	 * ER_SCHEDULING_PROBLEM = Failure occurred while scheduling module"
	 */
	public static final int ER_SCHEDULING_PROBLEM = 18002;

	/**
	 * ER_PERSISTENCEREMOTE_FAILURE = "Persistence remote object lookup failed"
	 */
	public static final int ER_PERSISTENCEREMOTE_FAILURE = 18003;

	/**
	 * ER_NAMING_LOOKUP_FAILED = "Naming Service failed to get context lookup"
	 */
	public static final int ER_NAMING_LOOKUP_FAILED = 18004;

	/**
	 * Failed to add task to TaskEngine Queue
	 */
	public static final int ER_ADD_TASK_FAILED = 18005;

	/**
	 * Unsupported Operation Occured
	 */
	public static final int ER_UNSUPPORTED_OPERATION = 18006;

	/**
	 * No Data exists
	 */
	public static final int ER_NO_DATA_EXISTS = 18007;

	/**
	 * Invalid arugment supplied (eg Null value)
	 */
	public static final int ER_INVALID_ARGUMENT = 18008;

	/**
	 * Exception occured when retrieving data
	 */
	public static final int ER_FETCHING_DATA = 18009;

	/**
	 * Problem occured when getting Outgoing Mailserver Name
	 */
	public static final int ER_OUTGOING_MAILSERVER_NAME = 18010;

	/**
	 * Problem occured when getting FromAddress
	 */
	public static final int ER_GETTING_FROM_ADDRESS = 18011;

	/**
	 * Problem occured regarding address, please check the address
	 */
	public static final int ER_WRONGLY_FORMATTED_ADDRESS = 18012;

	/**
	 * Problem occured when sending mails
	 */
	public static final int ER_MAIL_SENDING_FAILED = 18013;
	
	/**
	 * Problem occured when sending sms 
	 */
	public static final int ER_SMS_SENDING_FAILED = 18045;	

	/**
	 * Problem Escalating user
	 */
	public static final int ER_NO_ESCALATE_USER_DEFINED = 18014;

	/**
	 * Problem occured when getting Notify Content in the request
	 */
	public static final int ER_FETCHING_NOTIFY_CONTENT = 18015;

	/**
	 * Problem occured when trying to fill Notification Table
	 */
	public static final int ER_POPULATING_NOTIFICATION_TABLE = 18016;

	/**
	 * Problem occured when trying to fill Notify Workorder Table
	 */
	public static final int ER_POPULATING_NOTIFY_WORKORDER_TABLE = 18017;

	/**
	 * Problem occured when trying to fill Notify Contract Table
	 */
	public static final int ER_POPULATING_NOTIFY_CONTRACT_TABLE = 18018;

	/**
	 * Problem occured when trying to fill Notify PO Table
	 */
	public static final int ER_POPULATING_NOTIFY_PO_TABLE = 18019;

	/**
	 * Problem occured when getting To Addresses
	 */
	public static final int ER_GETTING_TO_ADDRESSES = 18020;

	/**
	 * License workstation count violated
	 */
	public static final int ER_LICENSE_WSCOUNT_VIOLATION = 18021;

	/**
	 * Topic chosen to be deleted
	 */
	public static final int ER_TOBE_DEL_TOPIC_CHOSEN = 18022;

	/**
	 * Sub topic chosen to be deleted
	 */
	public static final int ER_TOBE_DEL_SUB_TOPIC_CHOSEN = 18023;

	/*
	 * No Robo Return Codes
	 */

	/**
	 * No RoboIQ Plugin instance has been passed
	 */
	public static final int NO_ROBOIQ_PLUGIN_INSTANCE = 20001;

	/**
	 * No RoboIQ Task Exist in RoboIQ Instance
	 */
	public static final int NO_ROBO_TASK_EXIST = 20005;

	/**
	 * No RoboIQ Technician exist in RoboIQ Instance
	 */
	public static final int NO_ROBO_TECHNICIAN_EXIST = 20010;

	/**
	 * No Login Name to reset Password
	 */
	public static final int NO_LOGIN_NAME_TO_RESET_PASSWORD = 20020;

	/**
	 * Domain Does Not Exists
	 */
	public static final int DOMAIN_DOES_NOT_EXISTS = 20030;

	/*
	 * Active Directory Null attribute return code's
	 */

	public static final int NO_USER_DOMAIN = 20035;

	/**
	 * AD Server Name is null
	 */
	public static final int AD_SERVER_NAME_IS_NULL = 20040;

	/**
	 * AD Login Name is null
	 */
	public static final int AD_LOGIN_NAME_IS_NULL = 20045;

	/**
	 * RoboIQ Plugin failed
	 */
	public static final int ROBOIQ_FAILED = 20060;

	/**
	 * Password Returned null in RoboIQ
	 */
	public static final int NULL_PASSWORD_RETURNED = 20070;

	/**
	 * No Task data Supplied
	 */
	public static final int NO_TASK_DATA = 20080;

	/**
	 * Task id Null
	 */
	public static final int TASK_ID_NULL = 20085;

	// ***********************************************************RoboCode
	// ends*********************

	/**
	 * Success_options field of Task Engine has no entry
	 */
	public static final int NO_SUCCESS_OPTIONS = 20090;

	/**
	 * Failure_option field of Task Engine has no entry
	 */
	public static final int NO_FAILURE_OPTIONS = 20095;

	/**
	 * OnSuccess Task failed during Task Engine execution
	 */
	public static final int ONSUCCESS_TASK_FAILED = 20110;

	/**
	 * OnFailure Task failed during Task Engine execution
	 */
	public static final int ONFAILURE_TASK_FAILED = 20120;

	/**
	 * Sits in the 20xxx block after the Task Engine codes. The values 20130 to 20200 are not used
	 * in this class.
	 */
	public static final int MANDATORY_CLOSE_FIELDS_VIOLATION = 20210;

	/**
	 * Unknown Error occured.
	 */
	public static final int UNKNOWN_ERROR = 21000;

	/**
	 * DependencyMarking Error
	 */
	public static final int DEPENDENCYMARKING_ERROR = 21010;

	/**
	 * CHANGE_NOT_FOUND
	 */

	public static final int INVALID_CHANGEID = 50000;
	/**
	 * Change codes run from 50000 to 50015, with 50002 not assigned. 50018 is declared further
	 * down as CHANGE_WF_INVALID_VALUE.
	 */
	public static final int STATUS_COMMENTS_MISSING = 50001;

	public static final int CHANGE_STAGE_CAN_NOT_DELETE = 50003;

	public static final int CHANGE_STATUS_CAN_NOT_DELETE = 50004;

	public static final int CHANGE_STATUS_IN_USE = 50005;

	public static final int CHANGE_STATUS_GENERAL_ERROR = 50006;

	public static final int CHANGE_ROLE_CAN_NOT_DELETE = 50007;

	/**
	 * Declared out of numeric order. At 50014 it is the highest code in this group.
	 */
	public static final int CHANGE_STATUS_INVALID_VALUE = 50014;

	public static final int CHANGE_ROLE_CAN_NOT_ASSIGN = 50008;

	public static final int CHANGE_VIEW_NOT_PERMITTED = 50009;

	public static final int CHANGE_EDIT_NOT_PERMITTED = 50010;

	public static final int CHANGE_PERMISSION_INVALID = 50015;

	public static final int CHANGE_ROLE_CAN_NOT_SAVE = 50011;

	public static final int CHANGE_MANDATORY_CHECK_FAILED = 50012;

	public static final int INVALID_CHANGEID_FOR_PORTAL = 50013;

	// Approval Error Code
	public static final int APPR_APPROVAL_NOT_NOTIFIED = 60000;
	/**
	 * Approval codes 60000 to 60012 are consecutive. 60013 and 60017 are declared further down,
	 * apart from this run.
	 */
	public static final int APPR_APPROVAL_NOT_EXISTS = 60001;
	public static final int APPR_INVALID_APPROVER = 60002;
	public static final int APPR_APPROVAL_ACTIONTAKEN = 60003;
	public static final int APPR_APPROVALLEVEL_ACTIONTAKEN = 60004;
	public static final int APPR_ASSOCIATED_ENTITY_ACTIONTAKEN = 60005;
	public static final int APPR_PO_APPROVER_EXCEEDS_LIMIT = 60006;
	public static final int APPR_POOWNER_CANNOT_BE_APPROVER = 60007;
	public static final int APPR_PROWNER_CANNOT_BE_APPROVER = 60008;
	public static final int APPR_ALREADY_PO_CREATED_FOR_PR = 60009;
	public static final int APPR_TRASHEDREQUEST_APPROVAL = 60010;
	public static final int APPR_CHANGE_AUTH_ERROR = 60011;
	public static final int APPR_AUTH_INVALID_APPROVER = 60012;

	// other error codes
	public static final int APPR_EMPTY_COMMENTS = 60017;

	public static final int CHANGE_WF_INVALID_VALUE = 50018;
	
    /**
     * The 4xxx codes (4002, 4007 and 4018) form a separate group from the five-digit codes and are
     * scattered through the later declarations.
     */
    public static final int UNAUTHORIZED = 4002;
    
    public static final int INVALID_REQUESTID = 4007; 
    
	public static final int APPR_CHANGE_APPROVAL_VIEW_NOT_PERMITTED = 60013;
	
	public static final int UPLOAD_FAILED = 4018;

	/**
	 * Constants For new Report Module
	 */
	public static final int REPORT_MODULE_ALREADY_EXISTS	 = 60013;
	public static final int REPORT_MODULE_NOT_EXISTS	 	 = 60014;
	public static final int REPORT_SUBMODULE_ALREADY_EXISTS	 = 60014;
	public static final int REPORT_SUBMODULE_NOT_EXISTS	 = 60014;
	public static final int REPORT_COLUMNTYPE_NOT_EXISTS	 = 60015;
	public static final int REPORT_REPORTTYPE_NOT_EXISTS	 = 60016;	

	/**
	 * Request cancellation codes run from 70001 to 70003, and no other group in this class uses
	 * the 70xxx range.
	 */
	public static final int REQ_CREATION_WITH_CANCEL_STATUS = 70001;
	public static final int COMPLETED_REQ_CANNOT_CANCELED = 70002; 
	public static final int REQUEST_IS_CANCELLED = 70003;
    

}
