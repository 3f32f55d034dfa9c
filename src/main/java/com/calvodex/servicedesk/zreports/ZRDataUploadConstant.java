/*
 * Holds the shared constants of the reports upload feature: keys for the stored configuration map,
 * schedule tokens and units, status and upload-type strings compared against controller values,
 * error codes matched inside exception messages, proxy setting keys, and numeric limits. Every
 * member is public static final, and the class defines no behaviour.
 */
package com.calvodex.servicedesk.zreports;

public class ZRDataUploadConstant 
{
	public static final Long OPERATION_ADD = 1L;
	public static final Long OPERATION_UPDATE = 2L;
	public static final Long OPERATION_DELETE = 3L;
	
	/**
	 * EVERYAT is EVERYHOUR followed by ATSYMBOL; COLON and ATSYMBOL below are the separators these
	 * tokens share.
	 */
	public static final String EVERYAT = "E:@"; //No I18N
	public static final String EVERYHOUR = "E:"; //No I18N
	public static final String AT = "At";    //No I18N
	public static final String REPEAT = "Repeat";  //No I18N
	/**
	 * Keys into the stored configuration map; the action reads EMAILID and ATKEY through
	 * getZReportsConfigDetails and from the map returned by getZRConfiguredValues.
	 */
	public static final String EMAILID = "EmailID"; //No I18N
	public static final String ATKEY = "ATKey";     //No I18N
	
	public static final String FROMDATE = "FromDate";  //No I18N
	public static final String DAYTYPE = "DayType";  //No I18N
	public static final String DAYHOUR = "DayHour";    //No I18N
	public static final String DAYTIME = "DayTime";    //No I18N
	/**
	 * Passed by the action, read from the configured values, to the controller when it updates the
	 * running status.
	 */
	public static final String EVERYDAY = "EveryDay";   //No I18N
	
	public static final String ATSYMBOL = "@";   //No I18N
	public static final String COLON = ":";  //No I18N
	
	
	public static final String QUERY = "Query";    //No I18N
	public static final String WHERE = "where"; //No I18N
	public static final String UNION = "union";  //No I18N
	
	public static final String WORKLOG = "WorkLog";
	public static final String REQUEST = "Request";
	public static final String TASKS = "Tasks";
	public static final String DATABASE = "ME ServiceDesk Plus Analytics"; //No I18N
	public static final String TPLT_EMAILID = "TPLT_EmailID"; //No I18N
	public static final String TPLT_DBKEY = "TPLT_DBKey"; //No I18N
	
	/**
	 * The action treats the presence of this key in the configured values as a database being set
	 * up. That switches the email source and enables the loading of status, shared users and
	 * schedule details.
	 */
	public static final String DATABASEID = "DBID";
	public static final String NONE = "None";	
	/**
	 * Stored as the from date when no date is chosen on the form.
	 */
	public static final long NEGATIVEONE = -1l;
	public static final String EMPTYSTRING = "";
	
	public static final String HOUR = "Hours";   //No I18N
	public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate"; //No I18N
	public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss"; //No I18N
	/**
	 * Compared case-insensitively with the controller's tool status: RUNNING blocks configuration
	 * changes, and FAILED as the sync status triggers the sync-failed message.
	 */
	public static final String RUNNING = "Running"; //No I18N
	public static final String SCHEDULED = "Scheduled"; //No I18N
	
	public static final String FAILED = "Failed";  //No I18N
	public static final String SUCCESS = "Success";   //No I18N
	public static final String TRUNCATEADD = "TRUNCATEADD";
	public static final String UPDATEADD = "UPDATEADD";
	public static final String NOT_SCHEDULED = "Not Scheduled";
	
	public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;
	public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
	public static final String UPLOAD = "upload";   //No I18N
	public static final String STATUS = "status";   //No I18N
	public static final String ERRORCODE = "errorcode";  //No I18N
	public static final String ZRDATAUPLOADLOGREADERTEMPLATE = "ZRDataUploadLogReaderTemplate";
	public static final String MINUTES = "Minutes";
	public static final String EVERYMONTH = "EveryMonth";
	public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
	
	public static final String USEPROXY = "USEPROXY";
	public static final String PROXYHOST = "PROXYHOST";
	public static final String PROXYPORT = "PROXYPORT";
	public static final String PROXYUSERNAME = "PROXYUSERNAME";
	public static final String PROXYPASSWORD = "PROXYPASSWORD";
	public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
	
	/**
	 * Matched case-insensitively against the controller's upload type to choose the displayed
	 * upload label.
	 */
	public static final String INITIAL_UPLOAD ="Initial";
	public static final String REGULAR_UPLOAD ="Regular";
	
	/**
	 * Kept as strings because the action searches for them inside exception messages with contains
	 * rather than comparing numbers.
	 */
	public static final String NETWORK_CONNECTION_ERROR = "100001";
	public static final String DB_SIZE_LIMIT_ERROR = "6001";
	public static final int  DATABASE_FOUND_ERROR = 7103;
	
	/**
	 * Evaluates to 600.
	 */
	public static final int SCHEDULE_TIME_OUT = 10 * 60;	
	public static final int REGULAR_SYC_FAILURE_HOURS = 4 * 24;   //96 hours
	
	public static final long LOG_READER_SYNC_INTERVAL = 1l;
	public static final String ZRDATAUPLOADLOGREADER = "ZRDataUploadLogReader";
	
	public static final String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
	public static final String VALUES = "Values";
	public static final String CLEARLISTTIME = "ClearListTime";
	public static final String REGULARSYNCRECORDS = "RegularSyncRecords";
	
	public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
	public static final String ZR_ERROR_LOG_EMAILID = "error-log@analytics.example";
	public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
	public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
	
	
}
