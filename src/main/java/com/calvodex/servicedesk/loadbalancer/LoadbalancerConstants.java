/*
 * Collects shared string constants for the load-balancer code. These are file and directory paths
 * under the server installation, name groups that pair a camel-case name with the upper-case keys
 * listed after it, lower-case setting keys, status values, task and cache key names, and prefixes
 * that other code extends with a suffix. The class holds only static final values, and being
 * abstract it cannot be instantiated on its own. Path values are built once when the class is
 * initialized, so a later change to the system properties does not change them.
 */
package com.calvodex.servicedesk.loadbalancer;

import java.io.File;

public abstract class LoadbalancerConstants {

    /**
     * Resolves under the "server.home" system property with the platform separator. For example,
     * with server.home set to /opt/sd on a Unix system this yields
     * /opt/sd/conf/nginx_config.properties. If the property is unset, string concatenation puts
     * the text "null" at the front.
     */
    public static final String LOAD_BALANCER_CONFIG_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "nginx_config.properties";
    /**
     * Same base as the configuration path, but inside the nginx folder, giving
     * <server.home>/nginx/conf/nginx.conf.
     */
    public static final String LOAD_BALANCER_NGINX_CONF_PATH = System.getProperty("server.home") + File.separator + "nginx"+ File.separator + "conf"+ File.separator + "nginx.conf";
    /**
     * A bare name with no directory part, unlike the path constants around it, so callers must
     * join it to a folder themselves.
     */
    public static final String NGINX_TEMP_PATH_FILE_NAME = "nginx_temp";
    /**
     * Ends at the ssl folder with no trailing separator, so a file name appended here needs
     * File.separator in between.
     */
    public static final String LOAD_BALANCER_KEYSTORE_TEMP = System.getProperty("server.home") + File.separator + "nginx"+ File.separator + "conf" + File.separator + "ssl";
    /**
     * Sits directly under the nginx folder, beside conf rather than inside it.
     */
    public static final String NGINX_CONF_BACKUP_FILE_PATH= System.getProperty("server.home") + File.separator + "nginx"+ File.separator + "nginx_conf_backup";
    /**
     * Not rooted at server.home: it starts and ends with a separator, giving
     * /CalvoDex/ServiceDesk/ on Unix, so it can sit between a base path and a file name with no
     * extra separators.
     */
    public static final String SECONDARY_FOLDER_DIRECTORY= File.separator +"CalvoDex" + File.separator + "ServiceDesk" + File.separator;
    
    /**
     * Each camel-case name opens a group, and the upper-case names after it, up to the next blank
     * line, belong with it; keep new keys inside their group.
     */
    public static final String LOADBALANCERDETAILS = "LoadbalancerDetails";
    public static final String CATEGORY ="CATEGORY";
    public static final String PARAMETER ="PARAMETER";
    public static final String PARAMVALUE ="PARAMVALUE";
    
    public static final String LOADBALANCERSTATUSDEFINITION = "LoadbalancerStatusDefinition";
    public static final String LICENSE_EXPIRED ="LICENSE_EXPIRED";
    
    public static final String LOADBALANCERAPPSERVERDETAILS = "LoadbalancerAppServerDetails";
    public static final String ID ="ID";
    public static final String PROTOCOL ="PROTOCOL";
    public static final String NAME ="NAME";
    public static final String IP_ADDRESS ="IP_ADDRESS";
    public static final String PORT ="PORT";
    public static final String ISPRIMARY ="ISPRIMARY";
    public static final String STATUSID ="STATUSID";
    public static final String TOMCAT_RECEIVER_PORT = "TOMCAT_RECEIVER_PORT";
    public static final String APPSERVER_ID = "APPSERVER_ID";
    public static final String STATUS_INFO_MESSAGE = "STATUS_INFO_MESSAGE";
    
    public static final String LOADBALANCERMETADATACACHESYNC = "LoadbalancerMetaDataCacheSync";
    /**
     * OPERATION holds upper-case text, while OPERATION_IN_LOWER further down holds "operation".
     * String comparisons are case-sensitive, so the two are not interchangeable.
     */
    public static final String OPERATION = "OPERATION";
    public static final String CACHE_SYNC_ID = "CACHE_SYNC_ID";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";
    /**
     * TABLE_NAME and MODULE_NAME hold upper-case text, while TABLENAME and MODULENAME below hold
     * lower-case text for the same words.
     */
    public static final String TABLE_NAME="TABLE_NAME";
    public static final String MODULE_NAME="MODULE_NAME";
    
    public static final String LOADBALANCERMETADATACACHESYNCMAPPING = "LoadbalancerMetaDataCacheSyncMapping";
    public static final String MAPPING_ID="MAPPING_ID";
    public static final String IS_SYNCED="IS_SYNCED";
    
    public static final String APPSERVERAPPLICATIONSTATUS = "AppServerApplicationStatus";
    public static final String APPLICATIONSTATUS_ID="APPLICATIONSTATUS_ID";
    
    /**
     * From here the values are lower-case with underscores, except the dotted app.server.uuid, and
     * they no longer match the case of their constant names.
     */
    public static final String IS_ENABLED="is_enabled";
    public static final String IS_SERVER_STARTED = "is_server_started";
    public static final String IS_MAINTENANCE_MODE = "is_maintenance_mode";
    public static final String LOADBALANCER_SCHEME = "loadbalancer_scheme";
    public static final String LOADBALANCER_PORT = "loadbalancer_port";
    public static final String LOADBALANCER_HOST = "loadbalancer_host";
    public static final String ALGORITHM = "algorithm";
    public static final String LB_TOKEN="lb_token";
    public static final String MAXIMUM_APP_SERVER_LIMIT="maximum_app_server_limit";
    public static final String APP_SERVER_UUID_PROP_NAME="app.server.uuid";
    
    public static final String DIRECTORIES_TO_BE_WATCHED_BY_FILEWATCHER = "directories_to_be_watched_by_filewatcher";
    
    public static final String LOADBALANCER_FILE_SYNC_OPERATION = "LOADBALANCER_FILE_SYNC_OPERATION";
    
    public static final String MIRROR_FILES_TO_BE_SYNCED = "mirror_files_to_be_synced";    
    
    public static final String CONF_FILES_TO_BE_IGNORED_BY_FILEWATCHER = "conf_files_to_be_ignored_by_filewatcher";
    
    /**
     * Status words here are all upper-case, but FAILED and COMPLETED further down hold "Failed"
     * and "Completed", so check which set a comparison expects.
     */
    public static final String NOTCONFIGURED = "NOTCONFIGURED";
    public static final String CONFIGURED = "CONFIGURED";
    public static final String CONNECTED  ="CONNECTED";
    public static final String DISCONNECTED ="DISCONNECTED";
    public static final String DELETED ="DELETED";
    public static final String SYNC_INPROGRESS ="SYNC_INPROGRESS";
    public static final String STARTING ="STARTING";
    
    /**
     * These three values carry a LOADBALANCERUTIL_ prefix that the constant names leave out, so
     * search by value when tracing where they are stored.
     */
    public static final String LOADBALANCERURL_KEY="LOADBALANCERUTIL_LOADBALANCERURL";
    public static final String IS_ATTACHMENT_PATH_DOWN = "LOADBALANCERUTIL_IS_ATTACHMENT_PATH_DOWN";
    public static final String IS_ANY_SECONDARY_SERVER_DOWN = "LOADBALANCERUTIL_IS_ANY_SECONDARY_SERVER_DOWN";
    public static final String IS_SERVER_ACCESSIBLE ="Is_Server_Accessible";
    public static final String LOAD_BALANCER_SHUTDOWN_CACHE_KEY="LOAD_BALANCER_SHUTDOWN";
    public static final String FROM_SHUTDOWN = "fromShutdown";
    public static final String SYNC_FAILED = "SYNC_FAILED";

    public static final String FAILED = "Failed";
    public static final String COMPLETED = "Completed";
    
    
    /**
     * "pending_remove_cache" is itself the start of "pending_remove_cache_table", so a startsWith
     * test against the first prefix also matches keys built from the second; test the longer
     * prefix first.
     */
    public static final String PREFIX_MICKEY_CACHESYNC="pending_remove_cache";
    public static final String PREFIX_MICKEY_TABLESYNC="pending_remove_cache_table";
    public static final String PREFIX_LRU_CACHESYNC="pending_update_lru_cache";
    /**
     * The trailing underscore on this value and the next marks them as prefixes; the full key is
     * formed by appending a suffix.
     */
    public static final String PENDING_CACHE_SYNC_LIST="pending_cache_sync_list_";
    public static final String SYNC_BANNER_INFO_TO_SERVER="sync_banner_info_to_server_";
    public static final String SYNC_FILE_METADATA_CHANGES="sync_file_metadata_changes";
    public static final String RELOAD_METADATA="reload_metadata";
    public static final String REMOVE_CACHE="remove_cache";
    public static final String UPDATE_LRU_CACHE="update_lru_cache";
    public static final String SYNC_USER_CACHE="sync_user_cache";
    public static final String SELF_DOWN_MODE="self_down_mode";
    public static final String INVOKE_ONE_TIME_SCHEDULE_ON_APPSERVER="invoke_one_time_schedule_on_appserver";
    public static final String NOTIFY_TO_SERVER="notify_to_server";
    public static final String ISREMOVECACHESYNC="isRemoveCacheSync";
    public static final String IS_LRU_CACHE_SYNC="isLruCacheSync";
    public static final String IS_WS_MSG_SYNC="isWsMsgSync";
    public static final String IS_INACTIVE_SESSIONS_SYNC="isInActiveSessionsSync";
    public static final String SYNC_INACTIVE_SESSIONS="sync_inactive_sessions";
    public static final String REMOVE_SECONDARY_SERVER="remove_secondary_server";
    public static final String VALIDATE_SECONDARY_SERVER_CONFIGURATION="validate_secondary_server_configuration";
    public static final String GET_PRIMARY_BUILD_NUMBER="get_primary_build_number";
    public static final String UPDATE_SECONDARY_APPSERVER_PORT="update_secondary_appserver_port";
    public static final String GENERATE_SUPPORT_LOG="generate_support_log";
    public static final String SYNC_WS_MESSAGE="sync_ws_message";
    public static final String TIME_DIFF="time_diff";
    public static final String PREREQUISITE_TASKS_TO_CONNECT_APP_SERVER="prerequisite_tasks_to_connect_app_server";
    public static final String VALIDATE_ENCRYPTION_KEY = "validate_encryption_key";
    public static final String CONFIGURED_SECONDARY_APPSERVER = "configured_secondary_appserver";
    public static final String ADD_MICKEY_CACHE_KEY = "add_mickey_cache_key";
    public static final String SYNC_USER_ROLES = "sync_user_roles";
    public static final String SERVER_DOWN_NOTIFY = "server_down_notify";
    public static final String TASK_NAME = "taskName";
    public static final String REASON = "reason";
    public static final String NOTIFY_TO_ALL="notify_to_all";
    public static final String CACHE_SERVER_DOWN= "CacheServerDown";
    public static final String ATTACHMENT_PATH_DOWN= "AttachmentPathDown";
    public static final String SECONDARY_SERVER_DOWN = "SecondaryServerDown";
    public static final String CACHE_KEY="cache_key";
    public static final String TABLENAME="tablename";
    public static final String MODULENAME="modulename";
    public static final String TABLE_DETAILS="table_details";
    public static final String OPERATION_IN_LOWER="operation";
    public static final String CREATE="create";
    public static final String DELETE="delete";
    /**
     * The constant name ends in _KEY, but the value is "handshake_token" without that suffix.
     */
    public static final String HANDSHAKE_TOKEN_KEY="handshake_token";
    public static final String STARTS_AT_FIRST_TIME="starts_at_first_time";
    public static final String USER_LIST="user_list";
    public static final String USER_ID="user_id";
    
    
    public static final String RELEASE = "RELEASE";
    public static final String CHANGE = "CHANGE";
    public static final String SECONDARY_SCHEME = "secondary_scheme";
    
    /**
     * These three values equal the names returned by name() on the
     * java.nio.file.StandardWatchEventKinds kinds, so they can be compared against event kind
     * names directly.
     */
    public static final String ENTRY_CREATE="ENTRY_CREATE";
    public static final String ENTRY_DELETE="ENTRY_DELETE";
    public static final String ENTRY_MODIFY="ENTRY_MODIFY";
    public static final String REGISTER_DIRECTORY = "REGISTER_DIRECTORY";
    public static final String MIRRORREQ_LB = "mirrorReq_LB";
    public static final String DIRECTORIES_TO_BE_MOVED_TO_NETWORKPATH = "directories_to_be_moved_to_networkpath";
    public static final String TOMCAT_CLUSTER_IP= "tomcat_cluster_ip";
    public static final String TOMCAT_CLUSTER_PORT= "tomcat_cluster_port";
    public static final String RELOAD_HELPDESK_RELATED_CACHE="reload_helpdesk_related_cache";
    public static final String IS_COMMON="is_common";
    public static final String PORTAL_ID="portal_id";
    
    /**
     * Built from the "server.dir" system property, not "server.home" like the paths at the top, so
     * it can resolve to a different base folder.
     */
    public static final String IMPORT_RESULTS = System.getProperty("server.dir") + File.separator + "ImportResults";
    
    /**
     * Another name group: the upper-case STATUS and IP keys that follow go with it.
     */
    public static final String FOSNODEDETAILS = "FOSNodeDetails";
    public static final String STATUS = "STATUS";
    public static final String IP = "IP";
    public static final String MCP_ENTITY_RELOAD = "mcp_entity_reload";
    public static final String ENTITY_NAME = "entity_name";
    public static final String METHOD = "method";
    
    public static final String PRIMARY_SERVER_SUBNET = "primary_server_subnet";
    
}
