/*
 * Declares, as abstract methods, the platform services the report integration relies on: building
 * and running persistence queries and data objects, JDBC connections and transactions, task-engine
 * scheduling, user and help-desk lookups, resource-bundle text, audit logging and OAuth credential
 * storage. Callers never name a concrete class; they call the static getter, which loads one fixed
 * implementation class by name on first use and hands the same instance to every later caller.
 * Abstract methods that declare throws Exception force callers to catch or rethrow, while those
 * without a throws clause can be called bare, for example from a finally block.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public abstract class ZRMEFrameWorkHandler
{

    /**
     * Shared by every caller in the JVM; stays null until the first successful call to the getter
     * and is only read or written inside that synchronized method.
     */
    private static ZRMEFrameWorkHandler handler = null;

    /**
     * Being static synchronized, concurrent first calls cannot create two instances. If loading or
     * instantiation throws, the exception goes to the caller and the field stays null, so the next
     * call tries again.
     */
    public static synchronized ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() throws InstantiationException, IllegalAccessException, ClassNotFoundException{
        if (handler == null) {
                // Loading by name means the implementation need not be present at compile time; a
                // missing class gives ClassNotFoundException, a class without an accessible
                // no-argument constructor gives InstantiationException or IllegalAccessException,
                // and a class that does not extend this one gives ClassCastException at the cast.
                handler = (ZRMEFrameWorkHandler)Class.forName("com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl").newInstance();
        }
        return handler;
    }
	
	public abstract boolean isScheduleEnabled( String upgradeTab) throws Exception;
	
	public abstract LinkedHashMap getApiBasedModulesList() throws Exception;
	
	public abstract Map getFieldDetails(Long fieldID) throws Exception;
	
	public abstract java.lang.String getApiModuleName(String moduleName);
	
	public abstract java.lang.String removeUnsupportedChars(String reportName);
	
	public abstract SelectQuery getSelectQueryforApiBased(String moduleName, JSONObject url, String configurationID) throws Exception;
	
	public abstract java.lang.String getDependentField(String moduleName, String columnAlias);
	
	public abstract int getDBVersion() throws Exception;
	
	public abstract java.lang.String getColumnNameByEntity(String aliasName, String entityName);
	
	/**
	 * Overloaded with the String version below; resolution is by the argument's static type, so a
	 * bare null literal argument would not compile as it matches both.
	 */
	public abstract java.lang.Long getEntityId( java.lang.Long _array) throws Exception;
	
	/**
	 * No checked exception is declared, which lets the scheduled uploader call it directly in its
	 * finally block after setUSResourceBundle at the start of a run.
	 */
	public abstract void removeUSResourceBundle();
	
	public abstract java.lang.Long getEntityId( java.lang.String entityName) throws Exception;
	
	public abstract java.lang.String getDisplayName(String columnName, String columnKey) throws Exception;
	
	public abstract java.lang.String getApiName( java.lang.Long columnId);
	
	public abstract boolean isCIModule(java.lang.String moduleName);
	
	public abstract List getParentModules(String moduleNAme) throws Exception;
	
	public abstract java.lang.String getTableName(String moduleName, String columnName);
	
	public abstract JSONObject getMetaInfo(String moduleName) throws Exception;
	
	public abstract void resetCurrentHelpdeskMetainfo();
	
	public abstract void suspendTask(String canceledScheduleIS) throws Exception;
	
	public abstract String getColumnName( String moduleName, String apiName) throws Exception;
	
	public abstract JSONObject getColumnDetails(Object metaDobject) throws Exception;
	
	public abstract JSONObject getFieldJson( java.lang.Long param) throws Exception;
	
	public abstract Scheduler getWorkEngine(String workEngineName) throws Exception;
	
	public abstract void executeUpdateQuery(UpdateQuery sUpdateQuery) throws Exception;
	
	public abstract void resumeTask(String canceledScheduleIS, String string, Long helpDeskID, String email) throws Exception;
	
	public abstract String getNextScheduleTime(String canceledScheduleIS) throws Exception;
	
	public abstract Long getLastExecutionTimeOfTask(String canceledScheduleIS) throws Exception;
	
	public abstract DataObject getDataObject( SelectQuery sQuery) throws Exception;
	
	public abstract void addDataObject(DataObject moduleMappingDO) throws Exception;
	
	public abstract void updateDataObject(DataObject mappedDataObj) throws Exception;
	
	/**
	 * Overloaded with the Criteria version; as with getEntityId, a bare null argument is ambiguous
	 * at compile time.
	 */
	public abstract void deleteData( DeleteQuery queryBuilder) throws Exception;
	
	public abstract void deleteData( Criteria criteria) throws Exception;
	
	public abstract DataObject constructDataObject() throws Exception;
	
	public abstract Connection getDBConnection() throws Exception;
	
	public abstract java.lang.String getSelectQuery( SelectQuery selectQuery) throws Exception;
	
	public abstract TransactionManager getDBUserTransaction() throws Exception;
	
	public abstract boolean isModuleExist(String moduleName) throws Exception;
	
	/**
	 * The one-argument and two-argument forms differ in arity, so calls are never ambiguous; the
	 * boolean only exists on the longer form.
	 */
	public abstract HashMap getUserIDforEmailIDList( Set toAdtlUsrsSet) throws Exception;
	
	public abstract HashMap getUserIDforEmailIDList( Set emailLst, boolean isReferEmail) throws Exception;
	
	public abstract java.lang.String getUserTimeZone(Long aaid) throws Exception;
	
	public abstract String getUserPersonalizedTimeFormat(long l) throws Exception;
	
	public abstract boolean reloadCredentials( HttpServletRequest httpRequest) throws Exception;
	
	public abstract java.lang.Long getUserId() throws Exception;
	
	public abstract java.lang.String getEmailIDforUserID(java.lang.String obj) throws Exception;
	
	public abstract java.lang.String sendMailNotification(String mailSessionName, String jsonBody, String ownerMailId, boolean isFromSD, boolean isInternalMail) throws Exception;
	
	/**
	 * The uploader calls this form with a key alone and the Object[] form when the message has
	 * placeholders such as a product name and support address.
	 */
	public abstract java.lang.String getResourceBuldleString(String serviceDesk) throws Exception;
	
	public abstract java.lang.String getResourceBuldleString( java.lang.String key, Object[] msgParam) throws Exception;
	
	/**
	 * Used by the uploader to get the log text for an integration error, alongside the
	 * locale-dependent text from getResourceBuldleString.
	 */
	public abstract java.lang.String getUSResourceBuldleString(String serviceDesk) throws Exception;
	
	public abstract java.lang.String getRequestSDBundle( HttpServletRequest request, String serviceDesk) throws Exception;
	
	public abstract java.lang.String getRequestSDBundle( HttpServletRequest request, String serviceDesk, Object[] string) throws Exception;
	
	public abstract HashMap getProxyDetails() throws Exception;
	
	public abstract java.lang.String getActiveDatabase() throws Exception;
	
	public abstract java.lang.String getMETrackerID() throws Exception;
	
	public abstract void populateAuditLog(String operationObj, String currentTime, String sLastSyncTime, int userNameObj, int userRolesObj) throws Exception;
	
	public abstract void populateUserAuditLog(String aaid, String relateReferColumnName, String rootUrlConst, int zrPortNo, int flagToZip) throws Exception;
	
	public abstract void addUserAuditLog(String toMailID, HttpServletRequest scdObj) throws Exception;
	
	public abstract java.lang.String getRootDir() throws Exception;
	
	public abstract java.lang.String getBuildNo() throws Exception;
	
	public abstract HashSet getIgnoreTableList() throws Exception;
	
	public abstract java.lang.Boolean isModuleEnabled(java.lang.String upgradeTab) throws Exception;
	
	public abstract void populateModuleAdditionalFields(java.lang.String moduleName) throws Exception;
	
	public abstract void updateforAA(String helpDeskName, String column, String aaid, String columnName, String requestID, String logData) throws Exception;
	
	public abstract java.lang.Long getCurrentHelpdeskID();
	
	public abstract java.lang.String getESMDir(java.lang.String rbRootLoc, java.lang.String rootDir);
	
	public abstract java.lang.String getHelpDeskName(java.lang.Long helpDeskID);
	
	public abstract void loadMDHDetails( java.lang.Long helpDeskID);
	
	public abstract java.lang.String getMDHDynamicTableName(java.lang.String iq);
	
	/**
	 * Used by the uploader when the task's user object carries no help-desk ID; the result is then
	 * passed to loadMDHDetails.
	 */
	public abstract java.lang.Long getHelpDeskIDForTask( DataObject dObj) throws Exception;
	
	public abstract JSONObject getZROauthCredentials(Object dataObject, boolean isExternalServerDetail) throws Exception;
	
	public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigurationDefForm) throws Exception;
	
	public abstract Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigurationDefForm, OauthTokens oauthTokens, Object oauthtoken, boolean update) throws Exception;
	
	public abstract void deleteOauthCredentials(Object config) throws Exception;
	
	public abstract java.lang.String decryptPassword( java.lang.String usr_id) throws Exception;
	
	/**
	 * The uploader starts an upload only when this returns true; false just logs and skips the
	 * run.
	 */
	public abstract boolean isRequestMigrationCompleted() throws Exception;
	
	public abstract java.lang.String removeURLCharacters( java.lang.String logData);
	
	public abstract java.lang.String removeOSCommandInjectionChars( java.lang.String logData) throws Exception;
	
	public abstract java.lang.String getSDWebURL() throws Exception;
	
	public abstract java.lang.String getLoginNameFor(java.lang.Long aaid) throws Exception;
	
	public abstract void logRemoteCommand( java.lang.String logData) throws Exception;
	
	public abstract java.lang.Object getResponseObject( HashMap requestParams) throws Exception ;
	
	public abstract java.lang.String getBaseTable(java.lang.String module);
	
	/**
	 * Declares Exception, so the uploader wraps its call in its own try even inside finally,
	 * keeping a cache-reset failure from replacing the task's outcome.
	 */
	public abstract void resetcolumnAliasCache() throws Exception;
	
	public abstract java.lang.String getParentModule(java.lang.String column);
	
	public abstract void setUSResourceBundle() throws Exception;
	
	public abstract JSONObject getMetaInfoWithDefaultLocale(String currentModule) throws Exception;

}
