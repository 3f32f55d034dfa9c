/*
 * Holds the shared constants for the integration: setting key names, status and schedule labels,
 * upload modes, error codes, OAuth keys and values, and file paths built with the platform
 * separator. A static block at the end fills three lookup maps keyed by module name ("Releases",
 * "Problems") with lists of field names. The same block then sets the template account, worklog
 * module label and workspace name from the license type that ServiceDeskUtil reports. Those
 * license-dependent fields and the map contents exist only once this class has been initialised.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constant Handler //No I18N
 *
 */
public class ZRMEHandlerConstant {
    /**
     * Raw map from module name to a List of field names, filled in the static block with
     * "description" and "email_id" for both Releases and Problems; final fixes only the reference,
     * so callers can still add or replace entries.
     */
    public static final HashMap INCLUDE_REFER_FORRAPIBASED = new HashMap();
    /**
     * Module name to the three field names for that module, filled in the static block; the lists
     * come from Arrays.asList, so set works on them but add and remove throw
     * UnsupportedOperationException.
     */
    public static final HashMap EMAILIDINCLUDEFIELDS = new HashMap();
    /**
     * Module name to field labels: Releases gets five and Problems three, and "Impact Details"
     * appears in both lists, so a lookup by label alone cannot tell the module apart.
     */
    public static final HashMap<Object,Object> APIHTMLFIELDS = new HashMap();
    /**
     * The three operation codes are boxed Long values 1, 2 and 3, so they compare by value through
     * equals.
     */
    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    /**
     * EVERYAT is EVERYHOUR followed by ATSYMBOL, so "E:" plus "@" gives "E:@"; a value starting
     * with EVERYAT also starts with EVERYHOUR.
     */
    public static final String EVERYAT = "E:@";
    public static final String EVERYHOUR = "E:";
    public static final String AT = "At";
    public static final String REPEAT = "Repeat";
    public static final String EMAILID = "EmailID";
    public static final String MODULENAME = "aplusInteg";
    public static final String ATKEY = "ATKey";
    public static final String IS_SSO_ENABLED = "isSSOEnabled";
    public static final String ORG_ID = "orgId";
    public static final String FROMDATE = "FromDate";
    public static final String URL = "URL";
    public static final String REMOVE = "remove";
    /**
     * These three labels are not final, so any class can reassign them and later readers see the
     * new value.
     */
    public static String report_server_product_name = "Zoho Analytics";
    public static String zr_email_label = "Zoho Email Id";
    public static String zr_atkey_label = "Auth Token key";
    public static final String DEPRECIATED=" (Deprecated)";
    public  static final String INTEGRATION = "integration";
    public static final String ZANALYTICS = "advanced_analytics";
    public static final String INSTANT_SYNC = "Instant Sync";
    public  static final String ACCOUNTS_URL = "ACCOUNTSURL";
    public static final String ZROP = "ZROP";
    public  static final String DAYTIME = "DayTime";
    public static  final String EVERYDAY = "EveryDay";
    public static  final String ATSYMBOL = "@";
    public static  final String COLON = ":";
    public static  final String QUERY="Query";
    public  static  final  String TPLT_EMAILID= "TPLT_EmailID";
    public  static  final String TPLT_DBKEY= "TPLT_DBKey";
    public  static  final String DATABASEID="DBID";
    public  static  final  String NONE="None";
    /**
     * Declared long, so it widens without a cast wherever a long id is compared against -1.
     */
    public  static  final  long NEGATIVEONE= -1;
    public static  final  String APLUSVERSION="APLUSVersion";
    public static  final  String APLUSCOMPACTVERSION="APLUSCompactVersion";
    public static  final  String EMPTYSTRING="";
    public static  final  String HOUR="Hours";
    public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate";
    /**
     * SimpleDateFormat-style pattern where MM is month, mm is minute and HH is a 24-hour clock, so
     * afternoon times print as 13 to 23.
     */
    public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RUNNING = "Running";
    public static final String SCHEDULED = "Scheduled";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String OAUTH_SUCCESS = "OAUTHSUCCESS";
    /**
     * Three upload mode names, passed as plain strings; comparisons against them are
     * case-sensitive.
     */
    public static final String TRUNCATEADD = "TRUNCATEADD";
    public static final String UPDATEADD = "UPDATEADD";
    public static final String APPEND = "APPEND";
    public static final String NOT_SCHEDULED = "Not Scheduled";
    /**
     * Fixed-size list from Arrays.asList holding four type names, including "Url", which the
     * UNSUPPORTED_FIELD_TYPE array further down does not have.
     */
    public static final List IGNORED_FIELD_TYPE = Arrays.asList(new String[]{"Url", "Attachment", "Color", "Html"});
    public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;
    public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
    public static final String UPLOAD = "upload";
    public static final String STATUS="status";
    public static final String ERRORCODE="errorcode";
    public static final String EXITTIMEVALUE="Minutes";
    public static final String EVERYMONTH="EveryMonth";
    public static final String HUGEDATAMONTHLIMIT="HugeDataMonthLimit";
    public static final String ZRCLEANUPSCHEDULETEMPLATE="ZRCleanUpScheduleTemplate";
    public static final String ZRCLEANUPSCHEDULE="ZRCleanUpSchedule";
    public static final String USEPROXY = "USEPROXY";
    public static final String PROXYHOST = "PROXYHOST";
    public static final String PROXYPORT = "PROXYPORT";
    public static final String ZRDATABASENAME = "ZRDatabaseName";
    public static final String CREDENTIALID="CredentialID";
    public static final String PROXYUSERNAME = "PROXYUSERNAME";
    public static final String PROXYPASSWORD = "PROXYPASSWORD";
    public static final String ME_ASSETEXPLORER_ANALYTICS = "ME AssetExplorer Analytics";
    public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
    public static final String INITIAL_UPLOAD = "Initial";
    public static final String REGULAR_UPLOAD = "Regular";
    public static final String APLUS_SERVER_URL = "APLUS_SERVER_HOST";
    public static final String INTEGRATED_AP = "INTEGRATED_AP";
    public static final String INTEGRATED_ZA = "INTEGRATED_ZA";
    public static final String PORTAL_IDS = "PORTAL_IDS";
    public static final String API_CALLS_LIMIT = "API_CALLS_LIMIT";
    public static final Long API_CALLS_WAIT_TIME = 60000L;
    public static final String NETWORK_CONNECTION_ERROR = "100001";
    public static final String DB_SIZE_LIMIT_ERROR = "6001";
    public static final int DATABASE_FOUND_ERROR = 7103;
    public static final int SCHEDULE_TIME_OUT = 600;
    public static final int REGULAR_SYC_FAILURE_HOURS = 48;
    public static final String SLEEP_TIME_PER_API = "SLEEP_TIME_PER_API";
    public static final long LOG_READER_SYNC_INTERVAL = 1L;
    public static final String REPORTS_SUPPORT_MAILID="ZOHO_SUPPORT_MAILID";
    public static final String ZOHO_REPORT_SUPPORT_MAILID="support@analytics.example";
    public static final String ZOHO_IMPORT_TIMEZONE="ZOHO_IMPORT_TIMEZONE";
    public static final String VALUES="Values";
    public static final String CLEARLISTTIME="ClearListTime";
    /**
     * Begins with File.separator, so it joins straight onto a base folder with no trailing
     * separator; on Linux a base of "/opt/app" gives "/opt/app/sync/conf/ZRMEModules.xml".
     */
    public static final String ZRMEMODULES_XML_FILE_NAME = File.separator+"sync"+File.separator+"conf"+File.separator+ "ZRMEModules.xml";
    /**
     * Not final and left unset here; only the static block assigns these three, so they are null
     * until class initialisation finishes.
     */
    public static String ZROP_TPLT_EMAILID;
    public static String WORKLOG_MODULE;
    public static String ME_SERVICEDESK_PLUS_ANALYTICS;
    public static final String ZOHO_CREATEDBYSERVICE="CreatedByService";
    public static final String ZOHO_AECREATEDBYSERVICE="AECreatedByService";
    public static final String RECORDING_FW_STATUS="RecordingFW_Status";
    public static final String COUNT="Count";
    public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
    public static final String ZR_ERROR_LOG_EMAILID = "reports+errorlog@vendor.example";
    public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
    public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int UNKNOWNACTION = 4;
    public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator +"uploadtool" +File.separator+ "conf" +File.separator+ "database_sql_queries.xml";
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = File.separator +"reference"+ File.separator+"database_sql_queries.xml";
    public static final String FILE_PROCESSING_ORDER_FILE = File.separator +"Common_Configuration"+ File.separator+ "file_processing_order.json";
    /**
     * Unlike most paths here, this one and the two upload script paths have no leading separator
     * and start at "zreports", so they resolve against whatever base the caller joins them to.
     */
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf";
    public static final String CONFIG_RECORDS_TABLES_XML = File.separator+"recorder"+File.separator+"conf"+File.separator+"ConfigRecordTables.xml";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH=File.separator +"uploadtool" +File.separator+ "uploadstatus" +File.separator+ "uploadstatus.xml";
    /**
     * Copied into a HashSet so contains checks are quick; the 19 names include the values of
     * ZOHO_SKIP_SYSTEMTABLE_CHECK, REPORTS_SUPPORT_MAILID and ZOHO_IMPORT_TIMEZONE, so those keys
     * always pass this filter.
     */
    public static final Set<String> WANTED_PARAMS_FOR_API = new HashSet<String>(Arrays.asList("ZOHO_DELIMITER",
            "ZOHO_SKIP_SYSTEMTABLE_CHECK", "ZOHO_MATCHING_COLUMNS", "ZOHO_SUPPORT_MAILID",
            "ZOHO_CREATE_TABLE", "ZOHO_SKIPTOP", "DBOWNER_EMAIL_ADDRESS", "ZOHO_UPDATE_NULL_FOR_NEGATIVEVALUE",
            "ZOHO_DATE_FORMAT", "ZOHO_FILE_ENCODING", "ZOHO_CANOVERRIDE", "ZOHO_UPLOADTOOL", "ZOHO_QUOTED",
            "ZOHO_AUTO_IDENTIFY", "ZOHO_SELECTED_COLUMNS", "USER_EMAIL_ADDRESS", "ZOHO_ON_IMPORT_ERROR", "ZOHO_IMPORT_TIMEZONE","ZOHO_COMMENTCHAR"));
    /**
     * Plain array with the entries of IGNORED_FIELD_TYPE minus "Url"; array elements can be
     * overwritten despite final.
     */
    public static final String[] UNSUPPORTED_FIELD_TYPE = new String[]{"Html", "Attachment", "Color"};
    public static final int COULUMN_LIMIT_WITH_TABLE_CREATION = 25;
    public static final String UPLOADTOOL_TEMP_FOLDER_PATH = File.separator + "uploadtool" + File.separator + "temp";
    public static final String CUSTOMMODULE_JSON_PATH = File.separator+"sync"+File.separator+"conf"+File.separator+ "custommodule.json";
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX = "zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+ "UploadFromDB.sh";
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS = "zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+ "UploadFromDB.bat";
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = File.separator+"uploadtool"+File.separator+"conf"+File.separator+ "database_connection_params.conf";
    /**
     * The copy and its temp file share the "reference" folder and differ only in the "_temp"
     * suffix.
     */
    public static final String ZRMEMODULE_COPY_PATH = File.separator+"reference"+File.separator+ "ZRMEModulesCopy.xml";
    public static final String ZRMEMODULE_COPY_TEMP_PATH = File.separator+"reference"+File.separator+ "ZRMEModulesCopy_temp.xml";
    /**
     * Same string as ZRMEMODULES_XML_FILE_NAME, so both constants name one file.
     */
    public static final String ZRMEMODULE_REFERENCE_PATH = File.separator+"sync"+File.separator+"conf"+File.separator+ "ZRMEModules.xml";
    public static final String ZRME_NEWMODULES_PATH = File.separator+"newmodules";
    public static final String ZRME_MIGRATION_PATH = File.separator+"migration";
    /**
     * Each processed folder is its parent path plus a "processed" segment, for example
     * ZRME_NEWMODULES_PATH followed by separator and "processed".
     */
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH = File.separator+"newmodules"+ File.separator+ "processed";
    public static final String ZRME_MIGRATION_PROCESSED_PATH = File.separator+"migration"+File.separator+"processed";
    public static final String ZRME_POPULATE_ALL_MODULES = "AllModules";
    public static final String ZREPORTS = File.separator+"zreports";
    /**
     * Equals ZREPORTS followed by a separator and "reference".
     */
    public static final String ZREPORTS_TEMPLATE = File.separator+"zreports"+File.separator+ "reference";
    public static final String ZCREATOR_APLUSQS_CLIENTID = "ZCreatorQS_ClientId";
    public static final String ZCREATOR_APLUSQS_CLIENTSECRET = "ZCreatorQS_CS";
    public static final String ZCREATOR_APLUSQS_REFRESHTOKEN = "ZCreatorQS_RT";
    public static final String OAUTHAUTHURL = "OAUTH_AUTH_URL";
    public static final String OAUTHTOKENURL = "OAUTH_TOKEN_URL";
    public static final String OAUTHSCOPE = "OAUTH_SCOPE";
    /**
     * Double-brace initialisation builds an anonymous HashMap subclass; both XML file names map to
     * the same value "cmdb", so a lookup by file name returns "cmdb" for either.
     */
    public static final HashMap DISABLE_MODULE_XML_PROCESSING = new HashMap<String, String>() {{
        put("Cmdb_Mapping.xml", "cmdb");
        put("Cmdb.xml", "cmdb");
    }};

    public static final String APLUSOAUTHSCOPE = "APLUS_OAUTH_SCOPE";
    public static final String AE_WORKSPACE_DESC = "CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.";
    public static final String APLUSCLOUDOAUTHSCOPE = "APLUSCLOUD_OAUTH_SCOPE";
    public static final String ENABLE_ZAINTEG = "ENABLE_ZA_INTERGRATION";
    /**
     * Relative endpoint paths with a leading slash, so they append directly to a host URL without
     * a trailing slash.
     */
    public static final String OAUTHAUTHURL_VALUE = "/oauth/v2/auth";
    public static final String OAUTHTOKENURL_VALUE = "/oauth/v2/token";
    public static final String OAUTHSCOPE_VALUE = "ZohoAnalytics.fullaccess.all";
    /**
     * Comma-separated list of five scope names sent as one string.
     */
    public static final String APLUS_OAUTHSCOPE_VALUE = "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all";
    public static final String APLUSCLOUD_OAUTHSCOPE_VALUE = "MEAplus.fullaccess.all";
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String REFRESHTOKEN = "refreshtoken";
    public static final String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";
    public static final String UDF_FIELD_SUFFIX ="UDF_FIELD_SUFFIX";
    public static final int SSO_APLUSBUILD = 5060;
    static {
        // Java runs static initialisers in textual order, so the three maps above already exist
        // when this block fills them.
        List releasesIncludeList = Arrays.asList(new String[]{"description", "email_id"});
        List problemIncludeList = Arrays.asList(new String[]{"description", "email_id"});
        ZRMEHandlerConstant.INCLUDE_REFER_FORRAPIBASED.put("Releases", releasesIncludeList);
        ZRMEHandlerConstant.INCLUDE_REFER_FORRAPIBASED.put("Problems", problemIncludeList);
        List releaseEmailfields = Arrays.asList(new String[]{"release_engineer", "release_requester", "release_manager"});
        List problemEmailfields = Arrays.asList(new String[]{"technician", "reported_by", "updated_by"});
        ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.put("Problems", problemEmailfields);
        ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.put("Releases", releaseEmailfields);
        List problemHtmlfields = Arrays.asList(new String[]{"Root Cause", "Symptoms", "Impact Details"});
        List releaseHtmlfields = Arrays.asList(new String[]{"Backout Plan", "Roll Out Plan", "Impact Details", "Check List", "Close Details"});
        ZRMEHandlerConstant.APIHTMLFIELDS.put("Releases", releaseHtmlfields);
        ZRMEHandlerConstant.APIHTMLFIELDS.put("Problems", problemHtmlfields);
        // License-specific template account, worklog module name and workspace name
        if (ServiceDeskUtil.isMSPLicense()) {
            ZROP_TPLT_EMAILID = "msp-reports+users@vendor.example";
            WORKLOG_MODULE = "WorkLog";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus MSP Analytics";
        } else if (ServiceDeskUtil.isSCPLicense()) {
            ZROP_TPLT_EMAILID = "template@vendor.example";
            WORKLOG_MODULE = "Time Entry";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME SupportCenter Plus Analytics";
        } else {
            // Default branch taken when neither license check returns true; it keeps the WorkLog
            // label of the MSP branch but uses its own account and workspace name.
            ZROP_TPLT_EMAILID = "reports-team+user@vendor.example";
            WORKLOG_MODULE = "WorkLog";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus Analytics";
        }
    }
}
