package com.adventnet.servicedesk;

/* 
* This file contains the master error codes for ALL the application errors.
* Any new error code should be defined here.
*/
public class ServiceDeskErrorCode {

	//************************************************
	//Scheduler error codes
	public static final int ER_WORKENGINE_NOT_FOUND_FOR_MODULE = 18001;
	/**
	 * Scheduler codes run from 18001 to 18009. 18010 onward already belongs to the push
	 * notification block.
	 */
	public static final int ER_SCHEDULING_PROBLEM = 18002;
	public static final int ER_PERSISTENCEREMOTE_FAILURE = 18003;
	public static final int ER_NAMING_LOOKUP_FAILED = 18004;
	public static final int ER_ADD_TASK_FAILED = 18005;

	public static final int ER_UNSUPPORTED_OPERATION = 18006;  
	public static final int ER_NO_DATA_EXISTS = 18007;  
	public static final int ER_INVALID_ARGUMENT = 18008;  
	public static final int ER_FETCHING_DATA = 18009;

        //************************************************
  	//Push notification error codes
	public static final int ER_OUTGOING_MAILSERVER_NAME = 18010;
	/**
	 * Notification codes run from 18010 to 18020, apart from the SMS code below.
	 */
	public static final int ER_GETTING_FROM_ADDRESS = 18011;
	public static final int ER_WRONGLY_FORMATTED_ADDRESS = 18012;
	public static final int ER_MAIL_SENDING_FAILED = 18013;
	/**
	 * The SMS failure code sits with the mail codes but uses 18045, outside the 18010–18020 run.
	 */
	public static final int ER_SMS_SENDING_FAILED = 18045;
	public static final int ER_NO_ESCALATE_USER_DEFINED = 18014;
	public static final int ER_FETCHING_NOTIFY_CONTENT = 18015;
	public static final int ER_POPULATING_NOTIFICATION_TABLE= 18016;
	public static final int ER_POPULATING_NOTIFY_WORKORDER_TABLE= 18017;
	public static final int ER_POPULATING_NOTIFY_CONTRACT_TABLE= 18018;
	public static final int ER_POPULATING_NOTIFY_PO_TABLE= 18019;
	public static final int ER_GETTING_TO_ADDRESSES = 18020;

        //************************************************
  	//Service Desk specific error code
	public static final int ER_LICENSE_WSCOUNT_VIOLATION = 18021;
	/**
	 * Service desk codes continue the same 18000 sequence, from 18021 to 18023.
	 */
	public static final int ER_TOBE_DEL_TOPIC_CHOSEN = 18022;
	public static final int ER_TOBE_DEL_SUB_TOPIC_CHOSEN = 18023;
	
        //************************************************
	public static final int NO_ROBOIQ_PLUGIN_INSTANCE = 20001;
	/**
	 * RoboIQ codes step by 5 or 10 (20001, 20005, 20010, 20020 ...), which leaves room to add
	 * values between existing ones.
	 */
	public static final int NO_ROBO_TASK_EXIST = 20005;
	public static final int NO_ROBO_TECHNICIAN_EXIST = 20010;
	public static final int NO_LOGIN_NAME_TO_RESET_PASSWORD = 20020;
	public static final int DOMAIN_DOES_NOT_EXISTS = 20030;
	public static final int NO_USER_DOMAIN = 20035;
	public static final int AD_SERVER_NAME_IS_NULL = 20040;
	public static final int AD_LOGIN_NAME_IS_NULL = 20045;        
	public static final int ROBOIQ_FAILED = 20060; 
	public static final int NULL_PASSWORD_RETURNED = 20070;    
	public static final int NO_TASK_DATA = 20080;
	public static final int TASK_ID_NULL = 20085;
        public static final int NO_SUCCESS_OPTIONS  = 20090;    
	public static final int NO_FAILURE_OPTIONS  = 20095;    
        public static final int ONSUCCESS_TASK_FAILED  = 20110;
        public static final int ONFAILURE_TASK_FAILED  = 20120;
	public static final int MANDATORY_CLOSE_FIELDS_VIOLATION = 20210;

	// Unknown Error
	public static final int UNKNOWN_ERROR = 21000;

	// Dependency marking Error
	public static final int DEPENDENCYMARKING_ERROR = 21010;
	
	// System Change module error codes
	public static final int STATUS_COMMENTS_MISSING = 50001;
	/**
	 * Change module codes use the 50000 range but are not listed in numeric order.
	 * CHANGE_WF_INVALID_VALUE (50018) further down belongs to the same range, so check the whole
	 * range before choosing a new value.
	 */
	public static final int INVALID_CHANGEID = 50000;
	public static final int CHANGE_STAGE_CAN_NOT_DELETE = 50003;
	public static final int CHANGE_STATUS_CAN_NOT_DELETE = 50004;
	public static final int CHANGE_STATUS_IN_USE = 50005;
	public static final int CHANGE_STATUS_GENERAL_ERROR = 50006;
	public static final int CHANGE_ROLE_CAN_NOT_DELETE = 50007;
	public static final int CHANGE_STATUS_INVALID_VALUE = 50014;
	
	public static final int CHANGE_ROLE_CAN_NOT_ASSIGN = 50008;
	public static final int CHANGE_VIEW_NOT_PERMITTED = 50009;
	public static final int CHANGE_EDIT_NOT_PERMITTED = 50010;
	
	public static final int CHANGE_PERMISSION_INVALID = 50015;
	public static final int CHANGE_ROLE_CAN_NOT_SAVE = 50011;
	public static final int CHANGE_MANDATORY_CHECK_FAILED = 50012;

	public static final int INVALID_CHANGEID_FOR_PORTAL = 50013;
	//************************************************
	// service desk custom user script related exception
        
        //Operation does not exist in a module
        public static final int OPERATION_NEGATE = 80000;
         
        //incorrect arguments which is not satisfied by the additional script
        public static final int ADDITIONAL_SCRIPT_ARGUMENTS = 80001;           

        //incorrect data input in the additional script
        public static final int INVALID_DATA = 80002;  

        //life cycle of the object is None
        public static final int LIFE_CYCLE_NEGATE = 80003;

	//************************************************
	// generic approval exception
	//Approval not notified
	public static final int APPR_APPROVAL_NOT_NOTIFIED  = 60000;  

        //Approval not Exists
	public static final int APPR_APPROVAL_NOT_EXISTS  = 60001;
	
	//Invalid Approver
	public static final int APPR_INVALID_APPROVER  = 60002;

        //Approval already actionTaken
	public static final int APPR_APPROVAL_ACTIONTAKEN  = 60003;

	//Approval Level already Actiontaken
	public static final int APPR_APPROVALLEVEL_ACTIONTAKEN  = 60004;

	//Other Entities Actiontaken
	public static final int APPR_ASSOCIATED_ENTITY_ACTIONTAKEN = 60005;

        //Approver exceeds the limit
	public static final int APPR_PO_APPROVER_EXCEEDS_LIMIT   = 60006;

	//PO Owner cannot be approver
	public static final int APPR_POOWNER_CANNOT_BE_APPROVER = 60007;

	//PR Owner cannot be approver
	public static final int APPR_PROWNER_CANNOT_BE_APPROVER = 60008;

	//PO already created for the PR
	public static final int APPR_ALREADY_PO_CREATED_FOR_PR  = 60009;

	//Approving a trashed item
	public static final int APPR_TRASHEDREQUEST_APPROVAL  = 60010;

	//Change Auth Error
	public static final int APPR_CHANGE_AUTH_ERROR  = 60011;

        //Invalid Approver Auth
	public static final int APPR_AUTH_INVALID_APPROVER  =60012;
	
	/**
	 * Part of the 50000 change range even though it is placed among the approval codes.
	 */
	public static final int CHANGE_WF_INVALID_VALUE = 50018;

	
	//************************************************
       
        //User(Technician) not Having Permission
        public static final int UNAUTHORIZED = 4002;

        //Requested Object Not Exists
        public static final int INVALID_REQUESTID = 4007;

        //User(Technician) not Having View Permission for approval
	public static final int APPR_CHANGE_APPROVAL_VIEW_NOT_PERMITTED = 60013;



        //File Upload fail
        public static final int UPLOAD_FAILED = 4018;

	//Report Exceptions
	public static final int REPORT_MODULE_ALREADY_EXISTS = 60013;
	/**
	 * Report codes take values from 60013 upward, the same range as the generic approval codes
	 * above.
	 */
	public static final int REPORT_MODULE_NOT_EXISTS = 60014;

	public static final int REPORT_SUBMODULE_ALREADY_EXISTS = 60014;
	public static final int REPORT_SUBMODULE_NOT_EXISTS = 60014;
	
	public static final int REPORT_COLUMNTYPE_NOT_EXISTS = 60015;
	public static final int REPORT_REPORTTYPE_NOT_EXISTS = 60016;
	
	// Request Exceptions
	public static final int REQ_CREATION_WITH_CANCEL_STATUS = 70001;
	/**
	 * Request codes use the 70000 range, starting at 70001.
	 */
	public static final int COMPLETED_REQ_CANNOT_CANCELED = 70002;
	public static final int REQUEST_IS_CANCELLED = 70003;


}
