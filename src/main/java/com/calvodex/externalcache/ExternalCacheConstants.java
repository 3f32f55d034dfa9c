/*
 * Shared string constants for the Redis-backed view cache. They cover JSON key names for view
 * requests and results, suffixes appended to a view name to form Redis keys, and GlobalConfig
 * category and parameter names. They also hold type names compared with entity field types,
 * operation kinds, and paths and commands for a Redis server on Linux and Windows.
 */
package com.calvodex.externalcache;

public class ExternalCacheConstants {
	
	//Keys used in both input and output.
	public static final String PASSWORD="<redis-password>";
	public static final String VIEW_ADDING_TO_CACHE = "viewAddingInCache";
	public static final String OK = "OK";
	
	//Keys used in view request JsonObject.
	public static final String TOTAL = "total";
	public static final String TOTAL_COUNT = "_data_TotalCount";
	public static final String TOTAL_INPUT = "total_count";
	/**
	 * Suffix for the Redis list that holds a view's rows, each stored as a compressed JSON string;
	 * the update controller reads and writes it as view + DATA.
	 */
	public static final String DATA = "_data";
	public static final String CRITERIA = "_criteria";
	public static final String QUERY = "_query";
	public static final String SORT_DETAILS="_data_sortDetails";
	public static final String FIELDS_REQUIRED="_data_fields_required";
	public static final String SORT_FIELD = "sort_field";
	public static final String SORT_ORDER = "sort_order";
	
	public static final String RELOADING_VIEWS = "cacheReloadingViews";
	public static final String REQUEST = "request";
	public static final String PROBLEM = "problem";
	public static final String SOLUTION = "solution";
	public static final String ENTITY_NAME="ENTITY_NAME";
	public static final String MAXMEMORY="maxmemory";
	public static final String MEMORY="memory";
	public static final String REQUESTS_VIEW="RequestsView";
	//Keys used in ExternalCache internals.
	public static final String LAST_CLEANUP_TIME="LastCleanUpTime";
	public static final String USED_MEMORY_HUMAN="used_memory_human";
	public static final String ASH_SYMBOL="#"; 
	public static final String SLASHR_SLASHN="\r\n"; 
	public static final String COLON=":"; 
	public static final String STARTS_WITH_DATA="_*";
	public static final String ROW_COUNT="row_count";
	public static final String START_INDEX="start_index";
	/**
	 * Suffix for the list of row ids that the update controller rebuilds in the same order as the
	 * DATA list, so the position of an id is used as the index of its row in DATA.
	 */
	public static final String ID_DATA="_data_ID";
	/**
	 * Key of the id member that each row keeps after its fields are trimmed.
	 */
	public static final String ID = "id";
	public static final String SEARCH_FIELDS="search_fields";
	public static final String NULL="null";
	public static final String LONG="long";
	public static final String INT="int";
	public static final String DOUBLE="double";
	public static final String FLOAT="float";
	/**
	 * Like STRING, this is lowercased and compared with an entity field's type to choose the date
	 * handler.
	 */
	public static final String DATE_TIME="datetime";
	/**
	 * Member of a date field's JSON object whose text the update controller uses as the sort
	 * value; a null date is passed as -1 instead.
	 */
	public static final String VALUE="value";
	public static final String DESC="desc";
	public static final String ASC="asc";  
	public static final String AND="and";  
	public static final String BIGINT="BIGINT";  
	public static final String DBHIT = "_DBHIT";  
	public static final String CACHEHIT = "_CACHEHIT"; 
	
	public static final String NO_OF_ROWS_TOBE_CACHED = "NO_OF_ROWS_TOBE_CACHED";
	
	
	/**
	 * GlobalConfig CATEGORY value that selects the Redis settings rows. REDIS_PASSWORD, REDIS_PORT
	 * and REDIS_CONNECTION_TIMEOUT are the PARAMETER values that ExternalCacheConnection reads
	 * within this category.
	 */
	public static final String REDIS_CACHE = "RedisCache";
	public static final String CACHE_VALIDITY_INHOURS = "CACHE_VALIDITY_INHOURS";
	public static final String REDIS_PASSWORD = "REDIS_PASSWORD";
	public static final String REDIS_PORT = "REDIS_PORT";
	
	public static final String CACHED_ENTITIES = "cached_entities";
	public static final String REFERED_ENTITY = "_refered_entity_";
	public static final String REFERED_ENTITY_ID_LIST = "_refered_entity_id_list_";
	public static final String NAME = "name";
	public static final String UNDERSCORE = "_";
	public static final String LOWANDHIGH = "_setLowAndHighPositionOfSortedColumnValues";
	public static final String LOW = "low";
	public static final String HIGH = "high";
	public static final String VIEW_NAME = "view_name";
	public static final String IN_CACHE="in_cache";   
	public static final String LAST_PUT_IN_CACHE_TIME="last_put_in_Cache_time";
	public static final String NUMBER_OF_DB_HITS="number_of_db_hits";
	public static final String LAST_DB_HIT_TIME="last_db_hit_time";
	public static final String NUMBER_OF_CACHE_HITS="number_of_cache_hits";
	public static final String LAST_CACHE_HIT_TIME="last_cache_hit_time";
	public static final String NUMBER_OF_TIMES_VIEW_DROPPED_FROM_CACHE="number_of_times_view_dropped_from_cache";
	public static final String LAST_VIEW_DROP_FROM_CAHE_TIME="last_view_drop_from_cache_time";
	public static final String HYPHEN = "-"; 
	/**
	 * In Java date-pattern letters this is a two-digit day, an abbreviated month name and a
	 * four-digit year, followed by 24-hour hours, minutes and seconds.
	 */
	public static final String DATE_AND_TIME_FORMAT = "dd MMM yyyy HH:mm:ss"; 
	public static final String FETCH_FROM_CACHE = "FETCH_FROM_CACHE"; 
	public static final String FETCH_FROM_DB = "FETCH_FROM_DB";
	public static final String DROP_AND_FETCH_FROM_DB = "DROP_AND_FETCH_FROM_DB";
	public static final String YES = "yes"; 
	/**
	 * Lowercased before each comparison, so it matches a field type of string.
	 */
	public static final String STRING = "String";
	public static final String LARGESTSTRING = "zzzzzzz";
	public static final String TECHNICIAN = "Technician";
	public static final String PREFIX = "*_";
	public static final String HELPDESKDETAILS="HelpDeskDetails";
	public static final String HELPDESKID="ID";
	
	public static final String CUSTOMFILTER_SQL="CustomFilter_SQL";
	public static final String FILTERID="FILTERID";
	public static final String STARTS_WITH_VALUE = "_STARTS_WITH_VALUE_";
	
	//Constants to identify the type of data modification.
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";
	public static final String ADD = "ADD";
	public static final String PRODUCTION = "Production";
	
	//Redis Server Constants.
	public static final String REDISSERVERSTARTUPCOMMANDFORLINUX = "../redis-5.0.5/src/redis-server ../redis-5.0.5/redis_conf.conf";
	public static final String CONFFILEPATHFORLINUX = "../redis-5.0.5/redis.conf";
	public static final String TEMPCONFFILEPATHFORLINUX = "../redis-5.0.5/tempredis_conf.conf";
	public static final String ORIGINALCONFFILEPATHFORLINUX = "../redis-5.0.5/redis_conf.conf";
	/**
	 * Runs through cmd /c start, which opens the server in a separate window and returns without
	 * waiting for it.
	 */
	public static final String REDISERVERSTARTUPCOMMANDFORWINDOWS = "cmd /c start ../redis-server.exe ../redis_conf.conf";
	public static final String CONFFILEPATHFORWINDOWS = "../redis.windows.conf";
	public static final String TEMPCONFFILEPATHFORWINDOWS = "../tempredis_conf.conf";
	public static final String ORIGINALCONFFILEPATHFORWINDOWS = "../redis_conf.conf";
	public static final String REDIS_CONNECTION_TIMEOUT = "REDIS_CONNECTION_TIMEOUT"; 
	/**
	 * Host that the connection pool connects to, so the Redis server is expected on the same
	 * machine.
	 */
	public static final String REDIS_MACHINE_ADDRESS = "localhost";
	
	
	public static final String REDIS_MAX_MEMORY = "REDIS_MAX_MEMORY";   
	public static final String DROP_CACHE_WHILE_SORTING = "DROP_CACHE_WHILE_SORTING";
	public static final String START_REDIS_SERVER = "START_REDIS_SERVER";
	public static final String TRUE = "true";
	/**
	 * Names of standard Java system properties that give the operating system name and the
	 * processor architecture.
	 */
	public static final String OS_NAME = "os.name";
	public static final String OS_ARCH = "os.arch";
	
}
