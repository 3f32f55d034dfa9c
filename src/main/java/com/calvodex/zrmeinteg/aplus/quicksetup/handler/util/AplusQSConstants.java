/*
 * Holds the string constants shared by the quick setup handler: choice values, stage names, the
 * ZCreator app, view and owner names used in report URLs, and keys for inputs, status, progress,
 * properties and messages. Classes get them by implementing the interface, as ZCreatorInputsGetter
 * does, so they are used without a qualifier. In that class each input key does two jobs: it is
 * the field name read from the report record and the key the value is stored under. Because the
 * values act as lookup keys, changing a value changes which entry is found, while renaming a
 * constant only touches source.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

public interface AplusQSConstants {
	//..Basic Strings
	public static final String INSTALL_IN_SAME_SERVER 						= "same";
	public static final String INSTALL_IN_DIFF_SERVER 						= "diff";
	public static final String OS_WINDOWS 									= "windows";
	public static final String OS_LINUX 									= "linux";
	public static final String OS_MAC 										= "mac";
	public static final String ANALYTICS_PLUS 								= "AnalyticsPlus";
	
	//..Aplus install All stages
	public static final String STAGE_DOWNLOAD 								= "download";
	public static final String STAGE_INSTALL 								= "install";
	public static final String STAGE_INTEG 									= "integ";
	public static final String STAGE_PRECHECK 								= "precheck";
	public static final String STAGE_ACCESS 								= "access";
	
	//..ZCreator
	public static final String APP_LINK_NAME 								= "aplusquicksetup";
	public static final String VIEW_LINK_NAME 								= "Inputs_Report";
	public static final String OWNER 										= "analytics14";
	
	//..Quick Setup Screens
	public static final String SCREEN_NO_1 									= "1";
	public static final String SCREEN_NO_2 									= "2";
	public static final String SCREEN_NO_3 									= "3";
	public static final String SCREEN_NO_4 									= "4";

	//..Inputs getter directly from instance
	public static final String TEST_DWD_URL 								= "testDownloadUrl"; 
	public static final String SPACE_REQ 									= "spaceRequired"; 
	public static final String APLUS_PROD_CODE 								= "aplusProductCode"; 
	public static final String DWD_BUILD_URL 								= "downloadBuildUrl"; 
	public static final String VERSION 										= "version"; 
	public static final String WIN64_EXE 									= "WIN64_EXE"; 
	public static final String LIN64_BIN 									= "LIN64_BIN"; 
	public static final String MAC_ZIP 										= "MAC_ZIP"; 
	public static final String WIN64_EXE_SIZE 								= "WIN64_EXE_SIZE"; 
	public static final String LIN64_BIN_SIZE 								= "LIN64_BIN_SIZE"; 
	public static final String MAC_ZIP_SIZE 								= "MAC_ZIP_SIZE"; 
	public static final String WIN_ISS_FILE 								= "windowsIssFile"; 
	public static final String WIN_ISS_FILE_SIZE 							= "windowsIssFileSize";
	/**
	 * Unlike its neighbours, this holds a log file name, not a lookup key.
	 */
	public static final String WIN_ISS_LOGFILE_NAME 						= "aplusInstall.log";
	public static final String LIN_ISS_FILE 								= "linuxIssFile"; 
	public static final String LIN_ISS_FILE_SIZE 							= "linuxIssFileSize";
	/**
	 * Read from the same record but stored through AplusQSUtil.addAplusAttribute, not in
	 * zcreatorInputsJson.
	 */
	public static final String SYNC_INTERVAL 								= "syncInterval";
	
	//..Proxy Details
	public static final String IS_PROXY_ENABLED_IN_NETWORK 					= "IS_PROXY_ENABLED_IN_NETWORK";
	public static final String WHICH_PROXY 									= "WHICH_PROXY";
	public static final String NETWORK_PROXY_HOST 							= "network_proxy_host";
	public static final String NETWORK_PROXY_PORT 							= "network_proxy_port";
	public static final String NETWORK_PROXY_UNAME 							= "network_proxy_username";
	public static final String NETWORK_PROXY_PWD 							= "network_proxy_password";
        
        public static final String WRONG_PROXY_CONFIGURED                       = "isWrongProxyConfigured";
        public static final String NETWORK_PROXY_NOT_FOUND                      = "unableToFindNetworkProxy";
	
	//..Status Keys
	public static final String WIZARD_NAME 									= "qsetupname";
	public static final String LAST_LOADED_SCREEN 							= "LastLoadedScreen";
	public static final String CURRENT_ACTION 								= "currentAction";
	public static final String IS_PRECHK_STARTED							= "isPreChkStarted";
	public static final String IS_NET_AVAILABLE							= "isNetAvailable";
	public static final String ERROR_MSG_COUNT								= "errMsgCount";
	public static final String START_DOWNLOAD_TIME							= "startDownloadTime";
	public static final String SYNC_INITIATE_TIME							= "syncInitiatedAt";
	public static final String IS_APLUS_STARTED								= "isAplusStarted";
	public static final String OSTYPE_ERROR									= "ostypeError";
	public static final String APLUS_ADMIN_EMAIL 							= "aplusAdminEmail";
	public static final String IS_DATASYNC_API_CALLED 						= "IsDataSyncAPICalled";
	public static final String CAN_CALCULATE_DWL_PERCENT 					= "canCalculateDownloadPercentage";

	//..Progress Keys
	public static final String IS_INSTALL_CMD_EXECUTED 						= "isInstallCmdExecuted";
	public static final String IS_INTEG_INITIATED 							= "isIntegInitiated";
	public static final String INSTALL_INIT_TIME							= "installInitTime";	
	public static final String INSTALL_LOG_FILE_PATH						= "installLogFilePath";
	public static final String TRY_DWD_AGAIN_AND_INSTALL					= "tryDownloadAndInstallAgain";
	
	//..POJO get & set Keys
	public static final String ISS_LOCATION									= "issLocation";
	public static final String ISS_FILE_NAME								= "issFileName";
	public static final String EXE_PATH										= "executablePath";
	public static final String SRC_FILE										= "sourceFile";
	
	//..Integ Properties
	public static final String PLUGIN_HOME_DIR								= "pluginHomeDir";
	public static final String ADMIN_USERNAME								= "admin";
	public static final String ADMIN_PASSWORD								= "admin";
	public static final String IS_QS_SUCCESS								= "IS_QS_SUCCESS";
	public static final String PLUGIN_HOST_NAME								= "pluginHostName";
	public static final String PLUGIN_IP_ADDRESS							= "pluginIpAddress";
	
	//..Properties Keys
	public static final String ISS_FILE_URL									= "issFileUrl";
	public static final String ISS_FILE_SIZE								= "issFileSize";
	public static final String DWD_CHK_COUNT								= "downloadChkCount";
	public static final String INSTALL_TYPE									= "installType";
	public static final String APLUS_PORT									= "aplusPort";
	public static final String SRC_FILE_SIZE								= "sourceFileTotalSize";
	
	//..Prechk screen status
	public static final String INTERNET_AVAIL_STATUS						= "PrechkStatus_Internet_Availability";
	public static final String SPACE_AVAILABILITY_STATUS					= "PrechkStatus_Space_Availablity";
	public static final String READ_WRITE_ALLOW_STATUS						= "PrechkStatus_Is_Read_Write_Allowed";
	public static final String NO_INSTALLATION_FOUND_STATUS					= "PrechkStatus_Is_NoOtherInstallation_found";
	public static final String APLUS_SERVER_CHECK_STATUS					= "PrechkStatus_Is_AllChecks_done";
	public static final String APLUS_GET_ZCREATOR_INPUT_STATUS				= "PrechkStatus_Is_ZCreatorInputGot";

	//..Aplus status keys
	public static final String APLUS_DOWNLOAD_COMPLETE_STATUS				= "download_complete_status";
	public static final String APLUS_INSTALL_INIT_STATUS					= "install_init_status";
	public static final String APLUS_INSTALL_PROGRESS_STATUS				= "install_progress_status";
	public static final String APLUS_INSTALL_COMPLETE_STATUS				= "install_complete_status";
	public static final String APLUS_INTEG_STATUS							= "integ_status";

	//..Message Keys
	public static final String APLUS_GET_ZCREATOR_INPUT_MESSAGE				= "APLUS_GET_ZCREATOR_INPUT_MESSAGE";
	public static final String INTERNET_AVAIL_MESSAGE						= "INTERNET_AVAIL_MESSAGE";
	public static final String READ_WRITE_ALLOW_MESSAGE						= "READ_WRITE_ALLOW_MESSAGE";
	public static final String SPACE_AVAILABILITY_MESSAGE					= "SPACE_AVAILABILITY_MESSAGE";
	public static final String NO_INSTALLATION_FOUND_MESSAGE				= "NO_INSTALLATION_FOUND_MESSAGE";
	public static final String APLUS_SERVER_CHECK_MESSAGE					= "APLUS_SERVER_CHECK_MESSAGE";
	public static final String APLUS_INSTALL_MESSAGE						= "APLUS_INSTALL_MESSAGE";
	public static final String APLUS_DOWNLOAD_MESSAGE						= "APLUS_DOWNLOAD_MESSAGE";
	public static final String APLUS_INTEG_MESSAGE							= "APLUS_INTEG_MESSAGE";
	public static final String APLUS_INSTALL_LOADER_MSG						= "APLUS_INSTALL_LOADER_MSG";
}
