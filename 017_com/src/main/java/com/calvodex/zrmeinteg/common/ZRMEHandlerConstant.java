/*
 * Holds the integration's shared constants as public static fields: property and map keys,
 * schedule and status strings, numeric codes and limits, and file paths. The path constants are
 * joined with File.separator when the class is initialised. On Linux, ZRMEMODULES_XML_FILE_NAME
 * becomes /sync/conf/ZRMEModules.xml, and on Windows it uses backslashes. Most paths start with a
 * separator, so they append to a base directory that has no trailing one.
 */
package com.calvodex.zrmeinteg.common;

import java.io.File;

public class ZRMEHandlerConstant {

    //Server Constant
    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    /**
     * EVERYAT is EVERYHOUR followed by ATSYMBOL ("E:" + "@"), so a startsWith check for EVERYHOUR
     * also matches any string starting with EVERYAT; when both are tested, the order of the checks
     * decides which case wins.
     */
    public static final String EVERYAT = "E:@";
    public static final String EVERYHOUR = "E:";
    public static final String AT = "At";
    public static final String REPEAT = "Repeat";
    public static final String EMAILID = "EmailID";
    public static final String ATKEY = "ATKey";
    public static final String FROMDATE = "FromDate";
    public static final String URL = "URL";
    /**
     * These three labels are not final, so any code may reassign them at run time and every later
     * reader sees the new value; unlike the final String literals they are not inlined into other
     * classes at compile time.
     */
    public static String report_server_product_name = "Zoho Analytics";
    public static String zr_email_label = "Zoho Email Id";
    public static String zr_atkey_label = "Auth Token key";
    public static final String ACCOUNTS_URL = "ACCOUNTSURL";
    public static final String ZROP = "ZROP";
    public static final String DAYTIME = "DayTime";
    public static final String EVERYDAY = "EveryDay";
    public static final String ATSYMBOL = "@";
    public static final String COLON = ":";
    public static final String QUERY = "Query";
    public static final String TPLT_EMAILID = "TPLT_EmailID";
    public static final String TPLT_DBKEY = "TPLT_DBKey";
    public static final String DATABASEID = "DBID";
    public static final String NONE = "None";
    public static final long NEGATIVEONE = -1;
    public static final String APLUSVERSION = "APLUSVersion";
    public static final String APLUSCOMPACTVERSION = "APLUSCompactVersion";
    public static final String EMPTYSTRING = "";
    public static final String HOUR = "Hours";
    public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate";
    /**
     * A pattern in the SimpleDateFormat style with a four-digit year, a 24-hour clock (HH) and
     * seconds, every field zero-padded, so a time reads 09:05:00 rather than 9:5:0.
     */
    public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RUNNING = "Running";
    public static final String SCHEDULED = "Scheduled";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String OAUTH_SUCCESS = "OAUTHSUCCESS";
    public static final String TRUNCATEADD = "TRUNCATEADD";
    public static final String UPDATEADD = "UPDATEADD";
    public static final String NOT_SCHEDULED = "Not Scheduled";
    public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;

    public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
    public static final String UPLOAD = "upload";
    public static final String STATUS = "status";
    public static final String ERRORCODE = "errorcode";
    public static final String ZRDATAUPLOADLOGREADERTEMPLATE = "ZRDataUploadLogReaderTemplate";
    public static final String EXITTIMEVALUE = "Minutes";
    public static final String EVERYMONTH = "EveryMonth";
    public static final String HUGEDATAMONTHLIMIT = "HugeDataMonthLimit";
    public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
    public static final String ZRCLEANUPSCHEDULE = "ZRCleanUpSchedule";
    
    //ZOHO DATABASE Constant
    public static final String USEPROXY = "USEPROXY";
    public static final String PROXYHOST = "PROXYHOST";
    public static final String PROXYPORT = "PROXYPORT";
    public static final String ZRDATABASENAME = "ZRDatabaseName";
    public static final String CREDENTIALID = "CredentialID";
    public static final String PROXYUSERNAME = "PROXYUSERNAME";
    public static final String PROXYPASSWORD = "PROXYPASSWORD";
    public static final String ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus Analytics";
    public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";

    //Upload Tool Constant
    public static final String INITIAL_UPLOAD = "Initial";
    public static final String REGULAR_UPLOAD = "Regular";

    public static final String APLUS_SERVER_URL = "APLUS_SERVER_HOST";
    public static final String INTEGRATED_AP = "INTEGRATED_AP";
    public static final String INTEGRATED_ZA = "INTEGRATED_ZA";
    public static final String PORTAL_IDS = "PORTAL_IDS";
    public static final String API_CALLS_LIMIT = "API_CALLS_LIMIT";

    public static final Long API_CALLS_WAIT_TIME = 60000L;
    /**
     * The error codes are not all one type: NETWORK_CONNECTION_ERROR and DB_SIZE_LIMIT_ERROR are
     * Strings while DATABASE_FOUND_ERROR is an int, so each must be compared against a value of
     * the matching type.
     */
    public static final String NETWORK_CONNECTION_ERROR = "100001";
    public static final String DB_SIZE_LIMIT_ERROR = "6001";
    public static final int DATABASE_FOUND_ERROR = 7103;
    public static final int SCHEDULE_TIME_OUT = 600;
    public static final int REGULAR_SYC_FAILURE_HOURS = 96;
    public static final long LOG_READER_SYNC_INTERVAL = 1;

    public static final String REPORTS_SUPPORT_MAILID = "ZOHO_SUPPORT_MAILID";
    public static final String ZOHO_REPORT_SUPPORT_MAILID = "support@analytics-support.example";

    public static final String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
    public static final String VALUES = "Values";
    public static final String CLEARLISTTIME = "ClearListTime";

    //Generic Constant
    public static final String ZRMEMODULES_XML_FILE_NAME = File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
    public static final String ZOHO_CREATEDBYSERVICE = "CreatedByService";
    public static final String RECORDING_FW_STATUS = "RecordingFW_Status";
    public static final String COUNT = "Count";

    public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
    public static final String ZR_ERROR_LOG_EMAILID = "errorlog+integ@reports-team.example";
    public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
    public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int UNKNOWNACTION = 4;

    public static final String ZROP_TPLT_EMAILID = "team+user@reports-team.example";
    /**
     * The SQL queries file has a working path under uploadtool/conf and a second path under
     * reference; ZRMEModules.xml is paired the same way below, and each pair shares only the file
     * name.
     */
    public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml";
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = File.separator + "reference" + File.separator + "database_sql_queries.xml";
    /**
     * This path and the two script paths begin with zreports and no separator, unlike most others,
     * so they resolve against the current directory unless the caller prefixes a base path and a
     * separator.
     */
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
    public static final String CONFIG_RECORDS_TABLES_XML = File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = File.separator + "uploadtool" + File.separator + "uploadstatus" + File.separator + "uploadstatus.xml";
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.sh";
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.bat";
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_connection_params.conf";
    public static final String ZRMEMODULE_COPY_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy.xml";
    public static final String ZRMEMODULE_COPY_TEMP_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy_temp.xml";
    public static final String ZRMEMODULE_REFERENCE_PATH = File.separator + "reference" + File.separator + "ZRMEModules.xml";
    public static final String ZRME_NEWMODULES_PATH = File.separator + "newmodules";
    public static final String ZRME_MIGRATION_PATH = File.separator + "migration";
    /**
     * The processed paths spell out their parent folder instead of reusing ZRME_NEWMODULES_PATH or
     * ZRME_MIGRATION_PATH, so renaming a parent folder means editing both constants.
     */
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH = File.separator + "newmodules" + File.separator + "processed";
    public static final String ZRME_MIGRATION_PROCESSED_PATH = File.separator + "migration" + File.separator + "processed";
    public static final String ZRME_POPULATE_ALL_MODULES = "AllModules";
    public static final String ZREPORTS = File.separator + "zreports";
    public static final String ZREPORTS_TEMPLATE = File.separator + "zreports" + File.separator + "reference";
    //OAuth AutoConfiguration
    public static final String ZCREATOR_APLUSQS_CLIENTID = "ZCreatorQS_ClientId";
    public static final String ZCREATOR_APLUSQS_CLIENTSECRET = "ZCreatorQS_CS";
    public static final String ZCREATOR_APLUSQS_REFRESHTOKEN = "ZCreatorQS_RT";
    /**
     * Each _VALUE constant below sits beside the key name it matches: OAUTHAUTHURL with
     * OAUTHAUTHURL_VALUE, OAUTHTOKENURL with OAUTHTOKENURL_VALUE, OAUTHSCOPE with
     * OAUTHSCOPE_VALUE.
     */
    public static final String OAUTHAUTHURL = "OAUTH_AUTH_URL";
    public static final String OAUTHTOKENURL = "OAUTH_TOKEN_URL";
    public static final String OAUTHSCOPE = "OAUTH_SCOPE";
    /**
     * These values begin with a slash, so a base URL joined to them should not end with one, or
     * the result holds a double slash.
     */
    public static final String OAUTHAUTHURL_VALUE = "/oauth/v2/auth";
    public static final String OAUTHTOKENURL_VALUE = "/oauth/v2/token";
    public static final String OAUTHSCOPE_VALUE = "ZohoAnalytics.fullaccess.all";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String REFRESHTOKEN = "refreshtoken";
    /**
     * The query string is already attached, so any further parameters are added with & rather than
     * ?.
     */
    public static final String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";
    public static final String UDF_FIELD_SUFFIX = "UDF_FIELD_SUFFIX";

}
