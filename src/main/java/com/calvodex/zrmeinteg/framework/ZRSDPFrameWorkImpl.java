/*
 * Adapts the reporting integration's framework hooks to the host platform by passing each call on
 * to a platform singleton such as ServiceDeskUtil, ResourcesUtil, AdminUtil or OauthUtil. Most
 * methods are one-line delegations. A few build Schedule-to-Task_Input join queries to read task
 * times, map integration module names onto platform module keys, or assemble OAuth client JSON
 * from a configuration form with tool-parameter overrides. The helpdesk id set by loadMDHDetails
 * through MDHThreadLocal is the same value that getCurrentHelpdeskID and getESMDir read back. The
 * OAuth methods share a credential id: updateZROauthCredentials creates or updates it and stores
 * tokens under it, getZROauthCredentials reads it back, and deleteOauthCredentials removes both
 * credentials and tokens.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class ZRSDPFrameWorkImpl extends ZRMEFrameWorkHandler
{

	public void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception {
        // The start date string, period and unit are handed over unchanged; no parsing or
        // validation happens here.
        AdminUtil.getInstance().resumeTask(taskTemplateName, startDateStr, timePeriod, unit);
	}

	public boolean isScheduleEnabled(String scheduleName) throws Exception {
		// Reads the enabled state from the schedule-table entry matching this schedule name.
		return AdminUtil.getInstance().isScheduleEnabled_ScheduleTable(scheduleName);
	}


	public void suspendTask(String taskTemplateName) throws Exception {
		try {
            // A ServiceDeskException from the suspend is caught and dropped, so the caller sees no
            // error for it; any other exception still propagates.
            AdminUtil.getInstance().suspendTask(taskTemplateName);
		} catch (ServiceDeskException e) {

		}
	}

	public DataObject getDataObject(SelectQuery sql) throws Exception {
		return DataAccessUtil.getInstance().get(sql);
	}

	public void deleteData(Criteria cri) throws Exception {
		// Deletes the rows matched by the criteria, so a broad criteria removes every matching
		// row.
		ResourcesUtil.getInstance().delete(cri);
	}

	public String getUserTimeZone(Long userID) throws Exception {		
		return ResourcesUtil.getInstance().getUserTimeZone(userID);
	}

	public Scheduler getWorkEngine(String moduleName) throws Exception {
		return ResourcesUtil.getInstance().getTaskEngine(moduleName);
	}

	public void populateAuditLog(String module, String message, String cause, int type, int action) throws Exception {
		// The second argument is always an empty string, and unlike populateUserAuditLog no user
		// id is ever attached.
		ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
	}	

	public void populateUserAuditLog(String module, String message, String cause, int type, int action) throws Exception {
		Long userId = getUserId();
		// When getUserId returns null, the overload without a user id is used, so the entry is
		// still written rather than failing.
		if (userId == null) {
            ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
		} else {
            ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action, userId);
		}
	}

	public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
	}

	public String sendMailNotification(String toAddress, String subject, String text, boolean isMailNotify) throws Exception {
        // Returns null without sending anything when outgoing mail isn't configured or
        // isAssetBuild is true.
        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured() || ServiceDeskUtil.getInstance().isAssetBuild()) {
			return null;
		}
        // The bridge is loaded by class name and instantiated on every call. The system-error
        // notice is sent whenever mail is configured, while the mail itself goes out only when
        // isMailNotify is true; the result is the value returned by sendMailNotification,
        // otherwise null.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		sdpBridge.notifySystemError(subject, text);
		if (isMailNotify) {
            return NotificationFactory.getInstance().sendMailNotification(toAddress, subject, text);
		}
		return null;
	}

	public String getEmailIDforUserID(String userID) throws Exception {
        // userID must be a decimal number string; parseLong throws NumberFormatException for
        // anything else, including null.
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(Long.parseLong(userID)));
	}
	
	public String getRootDir() throws Exception {		
		return SDDataManager.getInstance().getRootDir();
	}

	public String getBuildNo() throws Exception {		
		return SDDataManager.getInstance().getBuildNumber();
	}
	
	public HashSet getIgnoreTableList() throws Exception {
		// A new set of 24 lower-case table names is built on each call; HashSet lookups are case
		// sensitive, so names must be compared in lower case to match.
		HashSet inValidTables = new HashSet();
		inValidTables.add("task_input");
		inValidTables.add("pendingindexrecords");
		inValidTables.add("pendinguploadrecords");
		inValidTables.add("actablecolumns");
		inValidTables.add("dynamictables");
		inValidTables.add("servicemetatable");
		inValidTables.add("itservice");
		inValidTables.add("baseelement");
		inValidTables.add("errorlog");
		inValidTables.add("periodic");
		inValidTables.add("applicationstatus");
		inValidTables.add("globalconfig");
		inValidTables.add("aaaaccsession");
		inValidTables.add("scheduled_task");
		inValidTables.add("samlsp");
		inValidTables.add("connectivity_status");
		inValidTables.add("browserlogincount");
		inValidTables.add("calendar");
		inValidTables.add("ai_trainingjob");
		inValidTables.add("eventnotification");
		inValidTables.add("eventnotification_persview");
		inValidTables.add("agentsettings");
		inValidTables.add("backupschedule");
		inValidTables.add("lucenesettings");
		
		
		
		return inValidTables;
	}
	
	public void populateModuleAdditionalFields(String moduleName) throws Exception {
        // Skipped when isAssetBuild is true; otherwise the bridge is loaded by class name, as in
        // sendMailNotification.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.populateModuleAdditionalFields(moduleName);
		}
	}
	
	public String getResourceBuldleString(String key) throws Exception {
		// Looks the key up in the default-locale bundle; getUSResourceBuldleString below uses the
		// US-locale bundle whatever the default is.
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
	}
	
	public String getResourceBuldleString(String key, Object[] param) throws Exception {
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key,param);
	}
	
	public String getUSResourceBuldleString(String key) throws Exception {
		return SDResourceBundle.getDefaultUSLocaleResourceBundle().getString(key);
	}	
	
	public HashMap getProxyDetails() throws Exception {
		HashMap proxyDetails = new HashMap();
		// Returns null rather than an empty map when the proxy form is empty, so callers must
		// null-check. The keys are HOST, PORT, USERNAME and PASSWORD, with values taken from the
		// form as returned.
		ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
		if(!form.isEmpty()){
			proxyDetails.put("HOST", form.getProxyHost());
			proxyDetails.put("PORT", form.getProxyPort());
			proxyDetails.put("USERNAME", form.getProxyUserName());
			proxyDetails.put("PASSWORD", form.getProxyPassword());
			return proxyDetails;
		}
		return null;	
	}

	public HashMap getUserIDforEmailIDList(Set userList) throws Exception {
        return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(userList);
	}

	public String getUserPersonalizedTimeFormat(long accountID) throws Exception {
		return ServiceDeskUtil.getTimeFormatForUser(accountID);
		
	}

	
	public String getActiveDatabase() throws Exception {
        return ConnectionUtil.getActiveDBServer();
	}
	
	public String getRequestSDBundle(HttpServletRequest req,String key) throws Exception{
		// The bundle is built from the given request, unlike getResourceBuldleString, which uses
		// the default-locale bundle.
		return new SDResourceBundle(req).getString(key);		
		}
	public String getRequestSDBundle(HttpServletRequest req,String key,Object[] param) throws Exception{
		SDResourceBundle bnd =new SDResourceBundle(req);		
		return bnd.getString(key, param);	
		}	

	public String getMETrackerID()throws Exception{
        return ServiceDeskUtil.getInstance().getMETrackerID();
	}
	
	public boolean reloadCredentials(HttpServletRequest request) throws Exception
	{
        return ServiceDeskUtil.getInstance().reloadCredentials(request);
	}
	public java.sql.Connection getDBConnection()throws Exception{
		// Nothing here closes the returned connection; that is left to the caller.
		return DBUtilities.getInstance().getConnection();
	}
	
	public String getSelectQuery(SelectQuery query) throws Exception
	{
		// Only renders the query as SQL text; it is not executed.
		return RelationalAPI.getInstance().getSelectSQL(query);
	}
	
	
	
	public DataObject constructDataObject()throws Exception
	{
		return DataAccessUtil.getInstance().constructDataObject();
	}
	
	public void addDataObject(DataObject obj)throws Exception
	{
		ResourcesUtil.getInstance().add(obj);
	}
	
	public void updateDataObject(DataObject obj)throws Exception
	{
		ResourcesUtil.getInstance().update(obj);
	}
	public String getNextScheduleTime(String scheduleTime) throws Exception {
		// Joins Schedule to Task_Input on SCHEDULE_ID. The scheduleTime argument is matched
		// against SCHEDULE_NAME, so callers pass a schedule name.
		SelectQuery sqlImpl = new SelectQueryImpl(new Table(
				"Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule", "Task_Input",new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleTime, QueryConstants.EQUAL));
	    DataObject taskDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (!taskDO.isEmpty()) {
			// getRow takes a single Task_Input row; if several matched, only that one is used.
			Row taskRow = taskDO.getRow("Task_Input");
			Date fetchedDate = (Date) taskRow.get("SCHEDULE_TIME");
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			cal.setTime(fetchedDate);
			// The calendar round trip yields the same millis as the fetched date. Formatting needs
			// a current user: a null getUserId would unbox into the long parameter and throw
			// NullPointerException.
			String nextScheduleTime = DateTime.longdateToString(
					new Long(cal.getTimeInMillis()), getUserPersonalizedTimeFormat(getUserId()));
			return nextScheduleTime;
		}
		// Returns null when no schedule has that name.
		return null;
	}
	
	public Long getLastExecutionTimeOfTask(String scheduleName) throws Exception
	{
		SelectQuery sqlImpl = new SelectQueryImpl(new Table(
		"Schedule"));
		sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
		sqlImpl.addJoin(new Join("Schedule", "Task_Input",new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		// Same join and name filter as getNextScheduleTime, but run through getDataObject and read
		// from EXECUTION_START_TIME.
		DataObject taskDO = getDataObject(sqlImpl);
		if (!taskDO.isEmpty()) {
			Row taskRow = taskDO.getRow("Task_Input");
			Date fetchedDate = (Date) taskRow.get("EXECUTION_START_TIME");
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			cal.setTime(fetchedDate);
			return new Long(cal.getTimeInMillis());
		}
		// Returns 0 rather than null when no schedule matches, so callers can compare the value
		// numerically without a null check.
		return 0l;
	}
	
	public javax.transaction.TransactionManager getDBUserTransaction() throws Exception
	{
		return ResourcesUtil.getInstance().getUserTransaction();
	}
	
	
	/**
	 * Overriding to check the Change, Requests, Assets, Projects, Solutions Module is enabled or not
	 */
	public Boolean isModuleEnabled(String moduleName) throws Exception
	{
		// Matching is case-insensitive, so "request" checks "Requests", and "Request Asset
		// Mapping" checks "Assets" as well. Any name not listed, including null, falls through to
		// true.
		if("Change".equalsIgnoreCase(moduleName))
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
		}
		else if("Request".equalsIgnoreCase(moduleName))
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
		}
		else if("Assets".equalsIgnoreCase(moduleName)||"Request Asset Mapping".equalsIgnoreCase(moduleName))
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
		}
		else if("Project".equalsIgnoreCase(moduleName))
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		}
		else if("Solutions".equalsIgnoreCase(moduleName))
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled("Solutions");
		}
			
		return true;
		
	}

	public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception
	{
		// Passes all six values unchanged to DataRecorder.
		DataRecorder.getInstance().updateforAA(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
	}
	
	public Long getCurrentHelpdeskID(){
		return MDHThreadLocal.getHelpdesk();
	}
	
	public String getESMDir(String esmRootDir,String moduleName){
		// No separator is put between the helpdesk id and the module name: root "/data", helpdesk
		// 3 and module "Request" give "/data/3Request" with a "/" separator. An unset helpdesk id
		// appears as the text "null".
		return esmRootDir+File.separator+MDHThreadLocal.getHelpdesk()+moduleName;
	}
	
	public String getHelpDeskName(Long helpdeskID){
		return MDHSettings.getInstance().getHelpdeskName(helpdeskID);
	}
	
	public void loadMDHDetails(Long helpDeskId){
		// Sets the helpdesk id that getCurrentHelpdeskID and getESMDir read, so it must be called
		// before them.
		MDHThreadLocal.setHelpdeskId(helpDeskId);
	}
	
	public Long getHelpDeskIDForTask(DataObject taskDO) throws Exception{
		Long taskID = null;
		// The task's INSTANCE_ID from Task_Input is looked up in ZRScheduleInfo.INSTANCEID, and
		// HELPDESKID is read from the first matching row. Without a Task_Input table an exception
		// carrying the DataObject's text is thrown instead.
		if(taskDO.containsTable("Task_Input")){
			taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
			Criteria criteria = new Criteria(new Column("ZRScheduleInfo","INSTANCEID"), taskID, QueryConstants.EQUAL);
			DataObject zrScheduleInfoDO = DataAccessUtil.getInstance().get("ZRScheduleInfo", criteria );
			Long helpDeskID = (Long) zrScheduleInfoDO.getFirstRow("ZRScheduleInfo").get("HELPDESKID");
			return helpDeskID;
		}
		else{
			throw new Exception("Unable to find Helpdesk id From ZRScheduleInfo table\nTask DO ==>" + taskDO.toString());
		}
	}
	
	public String getMDHDynamicTableName(String dynamicTableName){
		return  MDHSettings.getInstance().getDynamicTableName( dynamicTableName );
		
	}
	
	public JSONObject getZROauthCredentials(Object credID, boolean includeRefreshToken) throws Exception
	{
		JSONObject oauthJson = null;
		// A null credential id returns null without any lookup.
		if(credID != null)
		{
			OauthUtil oauthUtil = OauthUtil.getInstance();
			oauthJson = oauthUtil.getOauthClientJson(credID);
			if( includeRefreshToken )
			{
				// Adds the refresh token's value under "refreshtoken" only when asked, so by
				// default the returned JSON carries client details alone.
				oauthJson.put("refreshtoken", oauthUtil.getRefreshToken(oauthJson).getValue());
			}
		}
		
		return oauthJson;

	}

	public JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception
	{
		// Each URL is the form's accounts URL followed by a path from tool parameters, falling
		// back to a fixed path. With accounts URL U and no OAUTH_AUTH_URL, authurl becomes U +
		// "/oauth/v2/auth".
		JSONObject oauthJSON = new JSONObject();
		oauthJSON.put("clientid", zrConfigForm.getClientID());
		oauthJSON.put("clientsecret", zrConfigForm.getClientSecret());
		
	
		
		String oauthURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_AUTH_URL");
		if( oauthURL != null )
		{
			oauthJSON.put("authurl", zrConfigForm.getAccountsURL()+oauthURL);
		}
		else
		{
			oauthJSON.put("authurl", zrConfigForm.getAccountsURL()+"/oauth/v2/auth");
		}
		
		String oauthTokenURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_TOKEN_URL");
		
		if( oauthTokenURL != null )
		{
			oauthJSON.put("tokenurl", zrConfigForm.getAccountsURL()+oauthTokenURL);
		}
		else
		{

			oauthJSON.put("tokenurl", zrConfigForm.getAccountsURL()+"/oauth/v2/token");
		}
		
		// The scope is taken as-is from OAUTH_SCOPE when present; otherwise a fixed default scope
		// string is used.
		String oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_SCOPE");
		if( oauthScope != null )
		{
			oauthJSON.put("scope", oauthScope);
		}
		else
		{
			oauthJSON.put("scope", "ZohoAnalytics.fullaccess.all");
		}
		
		return oauthJSON;
		
		
	}
	
	public Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm,OauthTokens tokens, Object credID ) throws Exception{
		OauthUtil oauthUtil = OauthUtil.getInstance();
		
		// Order matters here. The id returned by addOrUpdateOauthCredentials replaces the argument
		// and is put into the JSON as "credentialid" before storeTokens runs, so the tokens are
		// stored against that id. That same id is returned for the caller to keep.
		JSONObject oauthJSON = generateOAUTHJson(zrConfigForm);
		
		credID = oauthUtil.addOrUpdateOauthCredentials(oauthJSON, credID);
		oauthJSON.put("credentialid", credID);
		oauthUtil.storeTokens(oauthJSON, tokens, true);
		
		
		return credID;
	}
	
	public void deleteOauthCredentials(Object credID) throws Exception{
		// A null id does nothing. Otherwise the credentials are deleted first, then the tokens
		// under the same id.
		if(credID!=null){
			OauthUtil oauthUtil = OauthUtil.getInstance();
			oauthUtil.deleteOAuthCredentials(credID);
			oauthUtil.deleteOAuthTokens(credID);
		}
	}
	
	public String decryptPassword(String pwd ) throws Exception{
		// The stored value is decrypted with RSA through SecurityUtil.
		return SecurityUtil.getInstance().decryptDataWithRSA(pwd);
	}

	public String removeURLCharacters( String hostName ){
		// Strips every "#", "&", "/" and "?", so "host/a?b#c&d" becomes "hostabcd". Null is
		// returned unchanged.
		if( hostName != null )
		{
			hostName = hostName.replace("#", "");
			hostName = hostName.replace("&", "");
			hostName = hostName.replace("/", "");
			hostName = hostName.replace("?", "");
			
		}
		
		return hostName;
	}
	@Override
	public String removeOSCommandInjectionChars(String actualValue) throws Exception {
		// Delegates to SecurityUtil, whose rules decide which characters are removed.
		return SecurityUtil.getInstance().removeOSCommandInjectionChars(actualValue);
	}

	/**
	 * A module is kept under its display name, as a report name.
	 */
	@Override
	public String getApiModuleName(String apiName) {
		// When no module details are found, the raw api name is used instead. Either value then
		// goes through removeUnsupportedChars.
		com.calvodex.servicedesk.v3api.entity.SDModule module = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(apiName);
		return removeUnsupportedChars(module != null ? module.getDisplayValue() : apiName);
	}

	/**
	 * Letters, digits, spaces, hyphens and underscores stay; the rest is dropped.
	 */
	@Override
	public String removeUnsupportedChars(String reportName) {
		// The hyphen at the end of the class is literal, and only ASCII letters count, so "Sales
		// (Q1)" becomes "Sales Q1" and "Café" becomes "Caf". Null returns null.
		return reportName == null ? null : reportName.replaceAll("[^a-zA-Z0-9 _-]", "");
	}
}
