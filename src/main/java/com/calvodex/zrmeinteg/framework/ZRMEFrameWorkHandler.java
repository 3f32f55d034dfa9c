/*
 * Declares every framework-level operation the reports integration needs from its host product:
 * scheduling, persistence queries and transactions, user and time-zone lookups, mail, resource
 * bundles, audit logging, multi-help-desk details, OAuth credentials and input sanitizing.
 * getZRMEFrameWorkIMPL loads one fixed concrete class by reflection. Callers such as Utilities
 * keep the returned object and route their calls through it. getZRLogger is the one concrete
 * method besides the factory; it delegates to ZRLogger.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * ZRMEFrameWorkHandler is an abstract class whose methods are implemented at the product's end.
 * getZRMEFrameWorkIMPL loads the product's implementation, and each call is executed by that implementation.
 */

public abstract class ZRMEFrameWorkHandler  
{
	/**
	 * Subclasses get this constructor implicitly. The factory creates the product's class through
	 * Class.newInstance, which needs that class to have an accessible no-argument constructor.
	 */
	public ZRMEFrameWorkHandler()
	{

	}


	/**
	 * No caching here: each call loads and builds a new object, so a caller wanting one shared
	 * handler must keep it (Utilities.getInstance stores it in a static field).
	 */
	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// ClassNotFoundException propagates if the named class is not on the classpath. The cast
		// throws ClassCastException if that class does not extend this type.
		ZRMEFrameWorkHandler zrSDPFrameWorkHandler=(ZRMEFrameWorkHandler) Class.forName("com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl").newInstance();
		return zrSDPFrameWorkHandler;
	}
	
	/**
	 * The scheduling methods take the schedule's name as the key for checking, suspending,
	 * resuming and reading the next run time.
	 */
	public abstract boolean isScheduleEnabled(String schedueName) throws Exception ;
	
	public abstract void suspendTask(String schedueName) throws Exception ;

	public abstract Scheduler getWorkEngine(String schedueName) throws Exception;
	
	public abstract void resumeTask(String schedueName,String usrDescription, Long duration,String type) throws Exception;
	
	public abstract String getNextScheduleTime(String scheduleName) throws Exception;
	
	/**
	 * Keyed by a request GUID, unlike the other scheduling methods, which take a schedule name.
	 */
	public abstract Long getLastExecutionTimeOfTask(String requestGUID)throws Exception;
	
	/**
	 * The persistence methods work with the DataObject, SelectQuery and Criteria types of the
	 * imported query framework. getSelectQuery returns the query rendered as a String.
	 */
	public abstract DataObject getDataObject(SelectQuery selQuery) throws Exception;
	
	public abstract void addDataObject(DataObject dObj) throws Exception;

	public abstract void updateDataObject(DataObject dObj) throws Exception; 
	
	public abstract void deleteData(Criteria condition) throws Exception;
	
	public abstract DataObject constructDataObject() throws Exception;
	
	public abstract Connection getDBConnection() throws Exception;
	
	public abstract String getSelectQuery(SelectQuery selQuery) throws Exception;

	/**
	 * Gives a TransactionManager so that callers can group several data operations in one
	 * transaction.
	 */
	public abstract TransactionManager getDBUserTransaction() throws Exception;
	
	/**
	 * Takes a set of email IDs and returns a HashMap. getEmailIDforUserID does the reverse lookup
	 * for a single user ID.
	 */
	public abstract HashMap getUserIDforEmailIDList(Set emailIDSet) throws Exception;
	
	public abstract String getUserTimeZone(Long userID) throws Exception;
	
	public abstract String getUserPersonalizedTimeFormat(long userId) throws Exception;
	
	public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;
	
	public abstract Long getUserId() throws Exception;
	
	public abstract String getEmailIDforUserID(String userID) throws Exception;
	
	public abstract String sendMailNotification(String toAddress,String subject,String content,boolean isOperatorsNotifRequired) throws Exception;

	public abstract String getResourceBuldleString(String query) throws Exception;

	public abstract String getResourceBuldleString(String query, Object[] Value) throws Exception;

	public abstract String getUSResourceBuldleString(String query) throws Exception;
	
	public abstract String getRequestSDBundle(HttpServletRequest request,String name) throws Exception;

	public abstract String getRequestSDBundle(HttpServletRequest request,String name, Object[] value) throws Exception;
	
	public abstract HashMap getProxyDetails() throws Exception;
	
	public abstract String getActiveDatabase() throws Exception;
	
	public abstract String getMETrackerID() throws Exception;
	
	/**
	 * Utilities.populateSystemError calls this with actionType 1 and messageType 4.
	 * populateUserAuditLog takes the same parameters.
	 */
	public abstract void populateAuditLog(String exceptionMessage, String exceptionCause, String tableName, int actionType,
			int messageType) throws Exception;
	
	public abstract void populateUserAuditLog(String exceptionMessage, String exceptionCause, String tableName, int actionType, 
			int messageType) throws Exception;
	
	public abstract String getRootDir() throws Exception;
	
	public abstract String getBuildNo() throws Exception;
	
	public abstract HashSet getIgnoreTableList() throws Exception;
	
	
	//fr AA

	public abstract Boolean isModuleEnabled(String moduleName) throws Exception ;
	
	public abstract void populateModuleAdditionalFields(String moduleName) throws Exception ;

	/**
	 * Takes the help-desk ID, table name, deleted record data, module name and change type as
	 * plain Strings.
	 */
	public abstract void updateforAA( String helpDeskID, String tableName, String deletedString, String deletedId, String moduleName, String addChange) throws Exception;

	/**
	 * Declares no checked exception, unlike most methods here, so implementations must handle
	 * failures themselves.
	 */
	public abstract Long getCurrentHelpdeskID();

	/** The log of the reports integration for the current help desk (ZRLogger). */
	public java.util.logging.Logger getZRLogger() throws Exception
	{
		// Concrete default that subclasses inherit. It returns the same Logger that
		// Utilities.getLogger returns.
		return com.calvodex.zrmeinteg.common.ZRLogger.getZRLogger();
	}

	public abstract String getESMDir(String directoryName, String fileName);

	public abstract String getHelpDeskName(Long helpDeskID);

	public abstract void loadMDHDetails(Long helpDeskID);
	
	/**
	 * Maps a base table name to its per-help-desk table name; loadMDHDetails takes the help-desk
	 * ID for those details.
	 */
	public abstract String getMDHDynamicTableName(String tableName);
	
	public abstract Long getHelpDeskIDForTask(DataObject dObj) throws Exception;
	
	/**
	 * The OAuth methods read, build, update and delete stored credentials.
	 * updateZROauthCredentials takes the form, tokens and existing ID, and returns an Object that
	 * the delete and read methods take back as their ID.
	 */
	public abstract JSONObject getZROauthCredentials(Object authId, boolean isClientUsed) throws Exception;
	
	public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception;

	public abstract Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens oauthTokens,Object oauthID) throws Exception;

	public abstract void deleteOauthCredentials(Object oauthId) throws Exception;

	public abstract String decryptPassword(String password) throws Exception;

	/**
	 * The sanitizing methods return a cleaned copy of the given string for use in URLs or OS
	 * commands. Only removeOSCommandInjectionChars declares a checked exception.
	 */
	public abstract String removeURLCharacters(String url);

	public abstract String removeOSCommandInjectionChars(String str) throws Exception;


	/**
	 * The name under which a module of that API name is kept in Analytics.
	 */
	public abstract String getApiModuleName(String apiName);

	/**
	 * The name without the characters Analytics does not take in table and report names.
	 */
	public abstract String removeUnsupportedChars(String reportName);
}
