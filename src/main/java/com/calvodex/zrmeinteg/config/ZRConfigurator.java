/*
 * Links this help desk to an external analytics report server and keeps that link's settings in
 * step in two places: the name/value rows of the ZohoReportsConfiguration table and the upload
 * tool's common params file. The report server is reached through ReportClient to validate
 * credentials, copy or delete the workspace database, and read sharing and plan details. All state
 * is static and is set up once by getInstance: the framework handler, the root directory, the
 * client wrapper, the loaded common params, the client grids, and per-help-desk maps keyed by
 * getCurrentHelpdeskID. Configuration reads go through the cached map from getZRConfiguredValues.
 * Saving runs validation, then the file parameters, then an optional workspace transfer, then the
 * row rewrite; removal deletes the remote database, the schedules and the local rows.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.zoho.client.report.PlanInfo;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.ShareInfo;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Used as a singleton: the constructor is package-private and getInstance builds one instance,
 * while every mutable field is static and so is shared no matter which instance a caller holds.
 */
public class ZRConfigurator {
	/**
	 * Null until the first getInstance call; the same null check guards the one-time setup of the
	 * other static fields.
	 */
	private static ZRConfigurator zrConfigurator = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Root directory from the framework handler; file paths for the common params file, templates
	 * and per-help-desk folders are built by appending constants to it.
	 */
	private static String serverDir = null;
	/**
	 * Cache keys passed, together with a one-element table name list, to CacheManager's
	 * getFromCache and addToCache.
	 */
	private static final String ZRCONFIGURATION = "ZRCONFIGURATION";
	private static final String SHAREDUSERTYPE = "SHAREDUSERTYPE";
	private static ReportClientWrapper reportClientWrapper = null;
	private static IntegCommonUtil commonUtil = null;
	private static JSONArray clientGrids = null;
	/**
	 * Shared proxy flag, starting as true; updateProxyInUploadTool recomputes it, and
	 * saveConfigDetails, saveConfigDetailsCache and removeConfiguration pass it to the report
	 * client, while adminTakeOver and isValidZohoReportsCredentials use local flags of the same
	 * name instead.
	 */
	private static boolean useProxy=true;
	/**
	 * Properties loaded from the upload tool common params file in getInstance;
	 * overwriteUploadToolProps sets every key it handles here too, so getPropertyValue and
	 * getZROPIntegratedURL see the written values without rereading the file.
	 */
	static Properties commonParams = null;
	/**
	 * Per-help-desk memo of the workspace name; a missing or null entry makes getZRDatabaseName
	 * ask the server again, which is how resetZRDatabaseName forces a refresh.
	 */
	private static Map<Long,String> zrDatabaseName = new HashMap<>();
	/**
	 * Per-help-desk key produced by getAuthToken; saveConfigDetails uses it once and clears it,
	 * and deleteAuthToken revokes it on the server and clears it.
	 */
	private static Map<Long,String> atKeyCache = new HashMap<>();
	/**
	 * Form parked by setZrConfigFormCache so that saveConfigDetailsCache can finish the save once
	 * OAuth tokens arrive for the same help desk.
	 */
	private static Map<Long,ZRConfigurationDefForm> zrConfigFormCache = new HashMap<Long, ZRConfigurationDefForm>();

	ZRConfigurator(){}

	/**
	 * Sets up the shared fields in dependency order: commonUtil and zrHandler come first because
	 * getZReportsConfigDetails and setReportProductContext need the handler, then the labels, then
	 * the client wrapper, then the common params file and the grids parsed from it.
	 */
	public static ZRConfigurator getInstance() throws Exception {
		if(zrConfigurator == null) {
			commonUtil = IntegCommonUtil.getInstance();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir=  zrHandler.getRootDir();
			zrConfigurator = new ZRConfigurator();
			// Boolean.valueOf(null) is false, so a missing ZROP row selects the non-ZROP labels.
			boolean isZrop= Boolean.valueOf(getZReportsConfigDetails("ZROP"));
			setReportProductContext(isZrop);
			reportClientWrapper = ReportClientWrapper.getInstance();
            InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
            commonParams = new Properties();
            commonParams.load(inStream);
            // SDP_CLIENT_GRIDS holds a JSON array string; when it is absent the grid list is
            // empty, so getZohoAnalyticsClientURL returns null and getClientGrids returns an empty
            // array.
            if(commonParams.getProperty("SDP_CLIENT_GRIDS") != null){
            	clientGrids = new JSONArray(commonParams.getProperty("SDP_CLIENT_GRIDS"));
            }else{
            	clientGrids = new JSONArray();
            }
		}
		return  zrConfigurator;
	}

	/**
	 * Validates and stores a submitted configuration. It picks the key to keep and checks it
	 * against the server in ZROP mode, then rewrites the upload tool parameters and moves the
	 * workspace when the owner email changes on an integrated setup. Finally it walks every config
	 * row, sets the value whose PARAM_NAME matches, and commits all rows with one
	 * updateDataObject. On failed validation it throws IntegrationException 6001 without touching
	 * any row.
	 */
	void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception {
		ZRLogger.log(java.util.logging.Level.FINE,"Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
		String rootUserEmailID = zrConfigForm.getRootUserEmailID();
		String rootUserATKey = zrConfigForm.getRootUserATKey();
		// Clears the memoised workspace name so the next getZRDatabaseName call asks the server
		// under the new settings.
		resetZRDatabaseName();
		String zrDBName = zrConfigForm.getZrDatabaseName();
		String url = zrConfigForm.getURL();
		// Read before any row changes: a stored DBID means integrated, and that decides below
		// whether adminTakeOver runs.
		boolean isIntegrated = getZRIntegrationStatus();
		boolean isZROP = Boolean.valueOf(zrConfigForm.isZROP());
		// Switches the global product labels to the submitted mode before any message is built.
		setReportProductContext(isZROP);
		String accountsURL = zrConfigForm.getAccountsURL();
		if(isZROP){
			// Throws 6008 when the stored URL's host differs from the new one and the stored
			// workspace cannot be reached through the new host; it does nothing when no URL is
			// stored yet.
			checkHostNameChange(url,useProxy);
		}
		// Key selection: ZROP with reset takes the key cached by getAuthToken for this help desk,
		// or else asks the server using the form's email and the form's key field as the password.
		// The cache entry is cleared either way, so a cached key is used only once. ZROP without
		// reset, or any mode with no key in the form, keeps the stored ATKey.
		if(isZROP && zrConfigForm.isResetAtKey()){
			String atKeyFromCache =  atKeyCache.get(zrHandler.getCurrentHelpdeskID());
			atKeyCache.put(zrHandler.getCurrentHelpdeskID(),null);
			if(atKeyFromCache == null){
				rootUserATKey = getZropATKey(url, rootUserEmailID, rootUserATKey);
			}else{
				rootUserATKey = atKeyFromCache;
			}
		}else if( (isZROP && !zrConfigForm.isResetAtKey()) || rootUserATKey == null){
			rootUserATKey = getZReportsConfigDetails("ATKey");
		}
		boolean validCredentials = Boolean.TRUE;
		// Only ZROP with a non-empty email and key is checked against the server; in every other
		// case validCredentials stays true.
		if(isZROP && !rootUserEmailID.equalsIgnoreCase("") && !rootUserATKey.equalsIgnoreCase("")){
			validCredentials = isValidZohoReportsCredentials(isZROP,url,accountsURL,rootUserEmailID,rootUserATKey);
		}
		if((validCredentials)) { 
			// In ZROP the time zone stays empty, and overwriteUploadToolProps drops lines whose
			// new value is empty, so ZOHO_IMPORT_TIMEZONE is removed from the file; otherwise the
			// JVM default zone ID, such as Europe/Berlin, is written.
			String timeZone="";
			if(isZROP) {
				String supportEmailID = zrHandler.getResourceBuldleString("sdp.admin.zreports.supportemailid");
				updateESMCommonParams_conf(supportEmailID, timeZone);
			}
			else {
				timeZone = TimeZone.getDefault().getID();
				updateESMCommonParams_conf("support@vendor.example", timeZone);
			}

			// Takeover runs only when already integrated, an owner email is stored, and the form's
			// email differs from it exactly (case-sensitive). It has to run before the rows are
			// rewritten, because adminTakeOver reads the old owner, key and workspace name from
			// the configuration.
			if(isIntegrated && getZReportsConfigDetails("EmailID") != null && !zrConfigForm.getRootUserEmailID().equals(getZReportsConfigDetails("EmailID"))){
				adminTakeOver(zrConfigForm);
			}

			SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
			sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
			DataObject daob = zrHandler.getDataObject(sq);
			Iterator zrconfig= daob.getRows("ZohoReportsConfiguration");
			getZRConfiguredValues();
			while(zrconfig.hasNext()){
				Row row=(Row)zrconfig.next();
				String param_name = (String) row.get("PARAM_NAME");
				// Branches are tried in order and the first match wins; every row is passed to
				// updateRow even when none matched.
				if((rootUserEmailID != null  && param_name.equalsIgnoreCase("EmailID")))
				{
					row.set("PARAM_VALUE", rootUserEmailID);

				}
				else if(isZROP && rootUserATKey != null && param_name.equalsIgnoreCase("ATKey"))
				{	
					// The shared client is reinitialised with the raw key, and only the GiyME.giy
					// form is stored in the row; getZRConfiguredValues applies GiyME.revGiy when
					// reading it back.
					reportClientWrapper.initializeReportClient(rootUserATKey, url, accountsURL,useProxy);
					rootUserATKey=GiyME.giy(rootUserATKey);
					row.set("PARAM_VALUE", rootUserATKey);

				}
				else if((zrConfigForm.getFromDate() != null && param_name.equalsIgnoreCase("FromDate")))
				{
					long fromDate = zrConfigForm.getFromDate();
					row.set("PARAM_VALUE", fromDate);
				}
				else if((url != null && param_name.equalsIgnoreCase("URL")))
				{
					row.set("PARAM_VALUE", url);
				}
				else if((url == null && param_name.equalsIgnoreCase("URL")))
				{
					// A null URL is stored only outside ZROP, so a ZROP save with no URL keeps the
					// previous one.
					if(!isZROP) {
						row.set("PARAM_VALUE", url);
					}
				}
				else if(( accountsURL != null && param_name.equalsIgnoreCase("ACCOUNTSURL")))
				{
					row.set("PARAM_VALUE", accountsURL);
				}
				else if(( accountsURL == null && param_name.equalsIgnoreCase("ACCOUNTSURL")))
				{
					// Unlike URL, a null accounts URL is stored in either mode.
					row.set("PARAM_VALUE", accountsURL);
				}
				else if(param_name.equalsIgnoreCase("ZROP"))
				{
					if(!isZROP) {
						row.set("PARAM_VALUE", "false");
					}else {
						row.set("PARAM_VALUE", "true");
					}
				}
				else if(param_name.equals("TPLT_EmailID"))
				{				
					String templateEmailId = zrConfigForm.getTemplateEmailId();
					row.set("PARAM_VALUE", templateEmailId);
				}
				else if(param_name.equals("ZRDatabaseName") && !getZRIntegrationStatus()) {
					row.set("PARAM_VALUE", zrDBName);
				}
				else if(param_name.equals("DBID") && getZReportsConfigDetails("DBID")!=null && !getZRIntegrationStatus()) {
					ReportClient reportClient=reportClientWrapper.getReportClient();
					String zrDBID=String.valueOf(reportClient.getDatabaseID(reportClient.getURI(rootUserEmailID),zrDBName));
					row.set("PARAM_VALUE",zrDBID);
				}
				daob.updateRow(row);
			}
			// One commit for all row changes, after which the proxy lines of the upload tool file
			// are rebuilt from the handler's proxy details, which also recomputes useProxy.
			zrHandler.updateDataObject(daob);
			updateProxyInUploadTool(zrHandler.getProxyDetails());
		}
		else {
			// Reached only when the ZROP server check returned false; errors raised inside that
			// check propagate from it instead.
			IntegrationException integEx = new IntegrationException(6001);
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in connecting advanced analytics due to invalid credentials / Auth Token  or generated AT key with his personal account and trying to configure the AT with another (corporate) account at Servicedesk plus");
			ZRLogger.log(java.util.logging.Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
			throw integEx;
		}
	}

	/**
	 * Blanks the credential, URL, schedule, workspace and credential-id rows and sets ZROP to
	 * "false", matching names case-insensitively; all other rows keep their values. It then
	 * deletes DONotificationModule rows except those of the four named modules.
	 */
	public void removeConfigValues() throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
		DataObject daob = zrHandler.getDataObject(sq);
		Iterator zrconfig= daob.getRows("ZohoReportsConfiguration");
		getZRConfiguredValues();
		while(zrconfig.hasNext()){
			Row row = (Row)zrconfig.next();
			String param_name = (String) row.get("PARAM_NAME");
			if((param_name.equalsIgnoreCase("EmailID") || param_name.equalsIgnoreCase("ATKey") ||param_name.equalsIgnoreCase("EveryDay")||
					param_name.equalsIgnoreCase("FromDate") || param_name.equalsIgnoreCase("EveryMonth") ||
					param_name.equalsIgnoreCase("URL") || param_name.equalsIgnoreCase("ACCOUNTSURL") || param_name.equalsIgnoreCase("DBID")|| param_name.equalsIgnoreCase("APLUSVersion")||param_name.equalsIgnoreCase("ZRDatabaseName") || param_name.equalsIgnoreCase("CredentialID")))
			{
				row.set("PARAM_VALUE", null);
			}else if(param_name.equalsIgnoreCase("ZROP")){
				row.set("PARAM_VALUE", "false");
			}
			daob.updateRow(row);
		}
		zrHandler.updateDataObject(daob);
		ArrayList<String> modulesToBeLeft = new ArrayList<String>();
		modulesToBeLeft.add("Request");
		modulesToBeLeft.add("Tasks");
		modulesToBeLeft.add("WorkLog");
		modulesToBeLeft.add("ServiceCatlog Custom Fields");
		zrHandler.deleteData(new Criteria(Column.getColumn("DONotificationModule", "NAME"),modulesToBeLeft.toArray(),QueryConstants.NOT_IN));
	}

	/**
	 * Moves the workspace from the stored owner to the new one. It builds an old client from the
	 * stored credentials and a new client: in ZROP the wrapper's current client, which the earlier
	 * validation set up with the new key, and otherwise OAuth values from the form. The database
	 * is copied with its data under the form's workspace name, the new ID is stored as DBID, and
	 * only after that is the old database deleted, so a failed copy throws before anything is
	 * removed.
	 */
	void adminTakeOver(ZRConfigurationDefForm zrConfigForm) throws Exception {
		ZRLogger.log(java.util.logging.Level.INFO,"Admin Transfer has been Started");
		String oldDatabaseName = getZReportsConfigDetails("ZRDatabaseName");
		String userAtKey = getZReportsConfigDetails("ATKey");
		// Local flag from the stored USEPROXY row; Boolean.parseBoolean(null) is false, so a
		// missing row means no proxy.
		boolean useProxy=Boolean.parseBoolean(getZReportsConfigDetails("USEPROXY"));
		String serverURL=getServerURL();
		String iamServerUrl = getAccountsURL();
		ReportClient oldReportClient = null,newReportClient=null;
		if(isZROP()) {
			oldReportClient = ReportClientWrapper.getInstance().getInstantReportClient(userAtKey, serverURL, iamServerUrl, useProxy);
			newReportClient = ReportClientWrapper.getInstance().getReportClient();
		}else {
			// The old owner's OAuth values are looked up by the stored CredentialID.
			JSONObject oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"), true);
			oldReportClient = ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.getString("refreshtoken"), serverURL, iamServerUrl, useProxy);
			newReportClient = ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(), zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(),serverURL , iamServerUrl, Boolean.parseBoolean(getZReportsConfigDetails("USEPROXY")));
		}
		HashMap config=new HashMap();
		// The copy key comes from the old client against the old owner's URI for the stored
		// workspace name.
		config.put("ZOHO_COPY_DB_KEY",oldReportClient.getCopyDBKey(oldReportClient.getURI(getZReportsConfigDetails("EmailID"),getZReportsConfigDetails("ZRDatabaseName")),null));
		config.put("ZOHO_DATABASE_NAME", zrConfigForm.getZrDatabaseName());
		config.put("ZOHO_DATABASE_DESC", zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
		config.put("ZOHO_COPY_WITHDATA", true);
		config.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy(getZReportsConfigDetails("CreatedByService")));
		config.put("DBNAME",oldDatabaseName);
		// The source URI is built from the stored (old) email and old workspace name; the returned
		// ID becomes the new DBID.
		String dbID=newReportClient.copyDatabase(newReportClient.getURI(getZReportsConfigDetails("EmailID").toString(),oldDatabaseName).toString(),config).toString();
		updateZReportsConfigurationDetails("UserDBInfo", "DBID", dbID);
		ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Workspace has been copied to new User.");
		config=new HashMap();
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
		oldReportClient.deleteDatabase(oldReportClient.getURI(getZReportsConfigDetails("EmailID")), oldDatabaseName,config);
		ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Workspace has been deleted at old User.");
		ZRLogger.log(java.util.logging.Level.INFO,"Admin TakeOver has been completed successfully");
		// The stored EmailID still holds the old owner here, because saveConfigDetails rewrites
		// the rows only after this method returns.
		zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Admin Take Over", "Workspace has been transferred from "+getZReportsConfigDetails("EmailID")+" to "+zrConfigForm.getRootUserEmailID()+".",2,4);
	}



	/**
	 * Second step of the OAuth save. It takes the form that setZrConfigFormCache parked for this
	 * help desk and adds the refresh token, then saves through saveConfigDetails and reinitialises
	 * the client from the stored URLs. It stores the credentials and records the returned id as
	 * CredentialID. The modes saveandsync and resync also start an initial sync from the stored
	 * FromDate, and both paths set the sync status to OAUTHSUCCESS with a localized message.
	 * Without an earlier setZrConfigFormCache the form is null and the first call on it throws.
	 */
	public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
		ZRConfigurationDefForm zrConfigForm = zrConfigFormCache.get(zrHandler.getCurrentHelpdeskID());
		zrConfigForm.setOauth(false);
		zrConfigForm.setRefreshToken(tokens.getRefreshToken().getValue());
		saveConfigDetails(zrConfigForm);
		ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Configurations Saved Successfully. ");
		HashMap zrConfig = getZRConfiguredValues();
		ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(),zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(), (String)zrConfig.get("URL"), (String)zrConfig.get("ACCOUNTSURL"),useProxy);
		Object credID = zrHandler.updateZROauthCredentials(zrConfigForm, tokens, getZReportsConfigDetails("CredentialID"));
		updateZReportsConfigurationDetails("UserAcInfo", "CredentialID",String.valueOf(credID));
		ZRLogger.log(java.util.logging.Level.INFO,"Oauth Credentials and Tokens Saved Successfully. ");
		String message = "";
		if(("saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode))){
			// Long.parseLong on the stored FromDate throws NumberFormatException when that row is
			// empty.
			SyncOperations.getInstance().doInitialSync(Long.parseLong(getZReportsConfigDetails("FromDate")));
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved.andinitiated.upload");
			ZRLogger.log(java.util.logging.Level.INFO,"Sync Message : "+ message);
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS",message);
		}else{
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved");
			ZRLogger.log(java.util.logging.Level.INFO,"Configuration Saved Message : "+ message);
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS",message);
		}
	}
	
	public void setZrConfigFormCache(ZRConfigurationDefForm zrConfigForm){
		zrConfigFormCache.put(zrHandler.getCurrentHelpdeskID(), zrConfigForm);
	}

	/**
	 * Two server calls: an auth token for the account, then the copy key for the named workspace;
	 * the result is null when either step yields nothing.
	 */
	String getDBKey(String url, String accountName, String password, String zrDBName) throws Exception {
		String copyDBkey = null;
		//firstly get Auth token
		String authToken = getAuthToken(url, accountName, password);
		//Get copy key db
		if(authToken != null) {
			copyDBkey = getCopyDBKey(url, accountName, authToken, zrDBName);
		}
		return copyDBkey;
	}

	/**
	 * Builds the token path from the bundle pattern with the encoded email and password and
	 * prefixes it with /iam; when the bundle lookup throws, a literal path is used instead.
	 * RESULT=true in the reply gives AUTHTOKEN; otherwise CAUSE is logged and null is returned.
	 * The result, null included, replaces this help desk's cache entry.
	 */
	String getAuthToken(String baseURL, String emailOrUser, String password) throws Exception {
		String atKey = null;
		String url = null;
		try {
			// The one-argument URLEncoder.encode uses the platform default charset, while the
			// password is encoded as UTF-8.
			url = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[] {(java.net.URLEncoder.encode(emailOrUser)),(java.net.URLEncoder.encode(password,"UTF-8"))});
		}catch(Exception e) {

		}
		if(url == null) {
			url = "/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+ java.net.URLEncoder.encode(emailOrUser)+"&PASSWORD="
					+java.net.URLEncoder.encode(password,"UTF-8");
		}
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(baseURL), commonUtil.getPortFromURL(baseURL), url );
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT") );
		if(isATKeyReceived) {
			atKey = atkProps.getProperty("AUTHTOKEN");
		}else {
			String errorMsg = atkProps.getProperty("CAUSE");
			ZRLogger.log(java.util.logging.Level.INFO,"Not able to get ATKey from Server. Reason " + errorMsg);
		}
		atKeyCache.put(zrHandler.getCurrentHelpdeskID(), atKey);
		return atKey;
	}
	
	/**
	 * Revokes the key cached for this help desk on the given server and clears the entry, and does
	 * nothing when none is cached. Failures are logged rather than thrown, and the entry is then
	 * left in place.
	 */
	public void deleteAuthToken(String serverURL) {
		try {
			String atKey = atKeyCache.get(zrHandler.getCurrentHelpdeskID());
			if(atKey!=null) {
				String url = null;
				url = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.deleteAtKeyurl",new Object[] {(java.net.URLEncoder.encode(atKey))});
				if(url==null) {
					url = "/iam/apiauthtoken/delete?AUTHTOKEN="+ java.net.URLEncoder.encode(atKey);
				}
				commonUtil.requestFromServer(commonUtil.getHostNameFromURL(serverURL), commonUtil.getPortFromURL(serverURL), url );
				atKeyCache.put(zrHandler.getCurrentHelpdeskID(), null);
			}
		} catch (ServerException se) {
			ZRLogger.log(java.util.logging.Level.INFO,"Server Exception in Deleting Generated ATKey ",se);
		}catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in Deleting Generated ATKey ",e);
		}
	}

	/**
	 * Asks the server for a workspace copy key as XML and returns the text of the first copydbkey
	 * element. Any failure, including a reply without that element, is logged and gives null.
	 */
	String getCopyDBKey(String url,String emailOrUser, String authKey,String zrDBName) throws Exception {
		String dbKey= null;
		HashMap<String,String> zrConfigMap = getZRConfiguredValues();
		try {
			String dbURL = null;
			try {
				 dbURL = zrHandler.getResourceBuldleString("sdp.admin.analytics.getdbkeyurl", new Object[]{URLEncoder.encode(emailOrUser), java.net.URLEncoder.encode(zrDBName, "UTF-8"), URLEncoder.encode(authKey)});
			}catch(Exception e) {}
			if(dbURL==null) {
				// The fallback path takes the workspace name from the stored ZRDatabaseName row
				// rather than from the zrDBName argument.
				dbURL = "/api/" + java.net.URLEncoder.encode(emailOrUser) +"/" +java.net.URLEncoder.encode(zrConfigMap.get("ZRDatabaseName"),"UTF-8") + "?ZOHO_ACTION=GETCOPYDBKEY&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&authtoken=" + URLEncoder.encode(authKey)+"&ZOHO_API_VERSION=1.0" ;
			}
			Document doc = commonUtil.getXMLResposneForURL(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url),dbURL);
			if(doc != null ){
				NodeList dbIdNodes = doc.getElementsByTagName("copydbkey");
				dbKey = dbIdNodes.item(0).getTextContent();
			}
		}
		catch(Exception ex) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in getting copy db key  ",ex);
		}
		return dbKey;
	}

	/**
	 * Loads the whole configuration table as a PARAM_NAME to PARAM_VALUE map and caches a copy
	 * under ZRCONFIGURATION with the table name. An empty cached map counts as a miss, so an empty
	 * table is reread on each call.
	 */
	static HashMap getZRConfiguredValues() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZohoReportsConfiguration");
		HashMap readMap=(HashMap)CacheManager.getCacheRepository().getFromCache(ZRCONFIGURATION, tableNames, true);
		if(readMap==null || readMap.isEmpty()) {
			SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
			sq.addSelectColumn(new Column("ZohoReportsConfiguration", "*"));
			DataObject newDaob = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getDataObject(sq);
			HashMap zrConfigData = new HashMap();
			Iterator zr = newDaob.getRows("ZohoReportsConfiguration");
			String value;
			while(zr.hasNext()){
				Row row = (Row) zr.next();
				// ATKey, ZRLog_ATKey, ZCreatorQS_ClientId, ZCreatorQS_CS and a non-null
				// ZCreatorQS_RT are passed through GiyME.revGiy; a null ZCreatorQS_RT falls
				// through to the plain branch as null.
				if((((String) row.get("PARAM_NAME")).equalsIgnoreCase("ATKey") 
						|| ((String) row.get("PARAM_NAME")).equalsIgnoreCase("ZRLog_ATKey") 
						|| ((String) row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_ClientId") 
						|| ((String) row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_CS")
						|| (((String) row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_RT") && row.get("PARAM_VALUE") != null)))
				{
					try {
						value = (String) row.get("PARAM_VALUE");
						if(((String) row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_RT")) {
							// The refresh token value is URL-decoded first and only then passed to
							// revGiy.
							value = URLDecoder.decode(value,"UTF-8");
						}
						if(value != null) {
							value = GiyME.revGiy(value);
						}
						zrConfigData.put(row.get("PARAM_NAME"), value);
					}catch(Exception e) {
						ZRLogger.log(java.util.logging.Level.INFO, "Exception in gettig zr config values ",e);
						// When one value fails to convert, only that name maps to null; the other
						// rows still load.
						zrConfigData.put(row.get("PARAM_NAME"), null);
					}
				}
				else {
					zrConfigData.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
			readMap=new HashMap(zrConfigData);
			CacheManager.getCacheRepository().addToCache(ZRCONFIGURATION,readMap,tableNames);
		}
		return readMap;
	}

	String getZRDatabaseName() throws Exception {
		return getZRDatabaseName(null);
	}

	/**
	 * Returns the memoised name for this help desk. On a miss with a stored DBID, it asks the
	 * server for that ID's name under the stored email, writes the name back to the ZRDatabaseName
	 * row when it differs or is null, and memoises it. Without a DBID it returns null and memoises
	 * nothing. A null client argument means the wrapper's shared client.
	 */
	String getZRDatabaseName(ReportClient reportClient) throws Exception {
		String dbName = zrDatabaseName.get(zrHandler.getCurrentHelpdeskID());
		if(dbName==null) {
			HashMap zrconfig = getZRConfiguredValues();
			String dbID = (String)zrconfig.get("DBID");
			String userURI = (String)zrconfig.get("EmailID");
			if(dbID != null) {
				// Called before the server request, as getWorkspaceMetadata also does before its
				// metadata request.
				TableModeler.getInstance().checkApiCallsCount();
				if(reportClient==null) {
					reportClient = reportClientWrapper.getReportClient();
				}
				dbName = reportClient.getDatabaseName(reportClient.getURI(userURI),Long.parseLong(dbID));
				if(dbName==null || (dbName!=null && !dbName.equals(getZReportsConfigDetails("ZRDatabaseName")))) {                    
					updateZReportsConfigurationDetails("UserDBInfo", "ZRDatabaseName", dbName);
				}
				zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(), dbName);
			}
		}
		return dbName;
	}

	/**
	 * Fallback chain for display: the name from the server, then the stored row when that is null
	 * or the server call fails; null when both give nothing.
	 */
	String getAADBName(){
		String zrDBName = null;
		try {
			zrDBName = getZRDatabaseName(null);
			if(zrDBName==null){
				zrDBName = getZReportsConfigDetails("ZRDatabaseName");
			}
		}catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO,"Exception while fetching ZR Database Name from AA to Show at Integration page");
			try {
				zrDBName = getZReportsConfigDetails("ZRDatabaseName");
			}catch(Exception exp){
				ZRLogger.log(java.util.logging.Level.INFO,"Exception while fetching ZR Database Name to Show at Integration page");
			}
		}
		return zrDBName;
	}

	void resetZRDatabaseName() {
		zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(),null);
		ZRLogger.log(java.util.logging.Level.INFO,"ZR Data base name has been updated.");
	}


	/**
	 * Fetches the workspace catalog and keeps only ZVIEW nodes whose TABLE_TYPE is TABLE, so views
	 * of any other type are left out of the result.
	 */
	NodeList getWorkspaceMetadata(ReportClient reportClient) throws Exception {
		Document databaseMetadata = null;
		HashMap zrconfig = getZRConfiguredValues();
		String userEmailId = (String)zrconfig.get("EmailID");
		String userURI = reportClient.getURI(userEmailId,getZRDatabaseName(reportClient));
		TableModeler.getInstance().checkApiCallsCount();
		databaseMetadata = reportClient.getDatabaseMetaData(userURI,"ZOHO_CATALOG_INFO",null);
		return evaluateXPath(databaseMetadata, "/RESPONSE/ZCATALOG/ZVIEW[@TABLE_TYPE = 'TABLE']");
	}

	/**
	 * Creates a new XPathFactory on each call and returns the matching nodes as a NODESET.
	 */
	private NodeList evaluateXPath(Document document, String xpathExpression)throws Exception{
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr = xpath.compile(xpathExpression);
		NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
		return nodes;   
	}

	/**
	 * Rewrites the proxy lines of the common params file from the given map and recomputes the
	 * shared useProxy. With no map, or an empty one, the flag is false; outside ZROP it is true;
	 * in ZROP it is false only when the report server resolves to an address of this machine.
	 * Missing map entries are written as empty values, and the password goes through
	 * Encoder.convertToNewBase. The whole file is read into memory and then written back, and
	 * commonParams is not updated.
	 */
	void updateProxyInUploadTool(HashMap zrProxyConfig )throws Exception
	{
		BufferedReader bfr = null;
		String content = null;
		String host = "",port = "",userName = "",pwd = "";
		try
		{
			bfr = new BufferedReader( new FileReader(serverDir+ ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
			String line = null;
			HashMap configuredValues = getZRConfiguredValues();
			String dbId  = (String)configuredValues.get("DBID");
			String url   = (String)configuredValues.get("URL");
			boolean isZrop = Boolean.valueOf((String)configuredValues.get("ZROP"));
			if(zrProxyConfig!=null && zrProxyConfig.size()!=0) {
				if((String)zrProxyConfig.get("HOST")!=null)
					host = (String)zrProxyConfig.get("HOST");
				if(!isZROP()) {
					String pluseURL = getZReportsConfigDetails("URL");
					useProxy=true;
				}
				else {
					useProxy= !checkAplusInSameServer(url);
				}
				if((String)zrProxyConfig.get("PORT")!=null)
					port = (String)zrProxyConfig.get("PORT");
				if((String)zrProxyConfig.get("USERNAME")!=null)
					userName = (String)zrProxyConfig.get("USERNAME");
				if((String)zrProxyConfig.get("PASSWORD")!=null)
					pwd = Encoder.convertToNewBase((String)zrProxyConfig.get("PASSWORD"));
			}
			else {
				useProxy=false;
			}

			while((line = bfr.readLine())!=null)
			{
				// Matching uses contains, checked in this order, and each line takes at most one
				// replacement; lines that match none are copied unchanged.
				if(line.contains("USEPROXY")){
					line = "USEPROXY="+useProxy;
				}else if(line.contains("PROXYHOST")){
					line = "PROXYHOST="+host;
				}else if(line.contains("PROXYPORT")){
					line = "PROXYPORT="+port;
				}else if(line.contains("PROXYUSERNAME")){
					line = "PROXYUSERNAME="+userName;
				}else if(line.contains("PROXYPASSWORD")){
					line = "PROXYPASSWORD="+pwd;
				}
				if(content == null){
					content = line+"\n";
				}else{
					content = content+line+"\n";
				}
			}
		}
		catch(Exception e)
		{
			throw new Exception("Exception in reading the content from the common_params.conf" + e.getMessage());
		}
		finally { if(bfr!=null){ bfr.close();} }
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(serverDir+ ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
			fw.write(content);
		}
		catch(Exception e)
		{
			throw new Exception("Exception in writing the common_params.conf" + e.getMessage());
		}
		finally {if(fw!=null){ fw.close();} }
	}



	/**
	 * With an email and key, builds a client through the shared wrapper and calls isValidate on
	 * the user's URI, resetting the wrapper's client when the check fails. In ZROP the proxy is
	 * skipped when the server is local; otherwise it is always used. Without both values it checks
	 * the wrapper's current client with the stored email. ServerException becomes 6001,
	 * UnknownHostException becomes 6002, and any other error becomes a plain Exception.
	 */
	boolean isValidZohoReportsCredentials(boolean isZrop ,String serverUrl,String accountsURL, String emailID, String atKey) throws Exception {
		ReportClient valReportClient = null;
		try {
			boolean isvalidStatus = Boolean.FALSE;
			ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> isZROP: " + isZrop);
			if((emailID != null) && (atKey != null))
			{
				ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> emailID ");
				boolean useProxy = Boolean.TRUE;
				if(isZrop) {
					useProxy=!checkAplusInSameServer(serverUrl);
				}
				valReportClient = reportClientWrapper.initializeReportClient(atKey,serverUrl, accountsURL,useProxy);
				isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
				if(!isvalidStatus) {
					valReportClient=null;
					reportClientWrapper.resetReportClient();
				}
			}
			else
			{
				HashMap zrconfig = getZRConfiguredValues();
				valReportClient = reportClientWrapper.getReportClient();
				isvalidStatus = valReportClient.isValidate(valReportClient.getURI((String)zrconfig.get("EmailID")));
			}
			ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> isvalidStatus: " + isvalidStatus);
			return isvalidStatus;		
		}catch(ServerException se) {
			ZRLogger.log(java.util.logging.Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> ServerException , error code :::: "+se.getErrorCode()+" error message :::: "+se.getMessage());
			IntegrationException integEx = new IntegrationException(6001);
			ZRLogger.log(java.util.logging.Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),se);
			valReportClient=null;
			throw integEx;
		}catch(UnknownHostException uhe){
			IntegrationException integEx = new IntegrationException(6002);
			ZRLogger.log(java.util.logging.Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),uhe);
			valReportClient=null;
			throw integEx;
		}
		catch (Exception e) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in validating the reports credentials Zoho User email , Auth Token key and proxy details",e);
			valReportClient=null;
			throw new Exception("Exception in validating the reports credentials Zoho User email");
		}
	}

	/**
	 * Replaces the ZRSharedUsers table with the workspace's sharing info: owners, direct users,
	 * and group members, each tagged with the type ID from getUserTypes. The ID not-equal-null
	 * criteria matches every row, so the delete empties the table first. Errors after getShareInfo
	 * are only logged, so a failure can leave the table partly refilled; a failure in getShareInfo
	 * itself propagates before anything is deleted.
	 */
	public void fetchAndUpdateZRSharedUsers() throws Exception{
		HashMap zrConfigMap = getZRConfiguredValues();
		ReportClient reportClient = reportClientWrapper.getReportClient();
		HashMap userTypes = getUserTypes();
		ShareInfo sinfo = reportClient.getShareInfo(reportClient.getURI((String)zrConfigMap.get("EmailID"), zrConfigurator.getZRDatabaseName()), null);
		try{
			Criteria c=new Criteria(Column.getColumn("ZRSharedUsers", "ID"),null,QueryConstants.NOT_EQUAL);
			zrHandler.deleteData(c);
			if(!sinfo.getDatabaseOwners().isEmpty()){
				Set dbOwners = sinfo.getDatabaseOwners();
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(dbOwners);
				Long type = (Long)userTypes.get("DBOwners");
				updateZRSharedUsers(userIDEmailMap,dbOwners, type);
			}
			if(!sinfo.getSharedUsers().isEmpty())
			{
				Set sharedUsers = sinfo.getSharedUsers();
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(sharedUsers);
				Long type = (Long)userTypes.get("Users");
				updateZRSharedUsers(userIDEmailMap,sharedUsers, type);

			}
			// Group members are stored only when the workspace has group permissions; members of
			// all groups are merged into one set, so a person in two groups gives one row.
			if(!sinfo.getGroupPermissions().isEmpty())
			{
				if(!sinfo.getGroupMembers().isEmpty()){
					Iterator<HashMap>groupMembersIterator = sinfo.getGroupMembers().iterator();
					Set<String>groupMembers = new HashSet<String>();
					while(groupMembersIterator.hasNext())
					{	
						groupMembers.addAll(Arrays.asList((String[])groupMembersIterator.next().get("members")));
					}
					HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(groupMembers);
					Long type = (Long)userTypes.get("DBGroupMembers");
					updateZRSharedUsers(userIDEmailMap,groupMembers, type);
				}
			}
		}catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in handing shared user details  ",e);
		}
	}



	/**
	 * Adds one row per user ID and email pair from the map and removes that email from the given
	 * set; emails left in the set have no help desk user and get rows without USERID. For example,
	 * set {a, b} and map {7: a} give rows (a, 7) and (b, no id). The set passed in is changed by
	 * this call.
	 */
	void updateZRSharedUsers(HashMap userIDEmailMap,Set dbOwners, long type) throws Exception{
		DataObject nwDO = zrHandler.constructDataObject();
		if(userIDEmailMap!=null && !userIDEmailMap.isEmpty()){
			Iterator m=userIDEmailMap.entrySet().iterator();
			while(m.hasNext()){
				Map.Entry map = (Map.Entry)m.next();
				long userID=(long) map.getKey();
				String emailID = (String)map.getValue();			
				Row nwRow = new Row("ZRSharedUsers");
				dbOwners.remove(emailID);	
				nwRow.set("EMAILID", emailID);
				nwRow.set("USERID",userID);
				nwRow.set("USERTYPEID", type);
				nwDO.addRow(nwRow);
			}
		}
		if(!dbOwners.isEmpty()){
			Iterator list = dbOwners.iterator();
			while(list.hasNext())
			{
				Row nwRow = new Row("ZRSharedUsers");	
				nwRow.set("EMAILID",list.next());
				nwRow.set("USERTYPEID", type);
				nwDO.addRow(nwRow);
			}
		}
		zrHandler.addDataObject(nwDO);
	}

	/**
	 * Builds lists keyed SD_ or NonSD_ plus the type name. Owners go first and group members
	 * second, because fetchSharedUsers compares later types against the lists already present.
	 * Null is returned only when the query gives no DataObject.
	 */
	HashMap getZRSharedUsers() throws Exception
	{
		HashMap userTypes = getUserTypes();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		DataObject zrSDPUsers = zrHandler.getDataObject(sql);
		HashMap sharedUsers=null;
		if(zrSDPUsers!=null)
		{
			sharedUsers = new HashMap();
			fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBOwners"),"DBOwners");
			fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBGroupMembers"),"DBGroupMembers");
			fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("Users"),"Users");
		}
		return sharedUsers;
	}

	/**
	 * Whether the signed-in user is one of the analytics database's users (an owner, a user it is shared with or a
	 * member of a group it is shared with: the rows of ZRSharedUsers).
	 */
	public boolean isZROrgUser() throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ZRSharedUsers", "USERID"), zrHandler.getUserId(), QueryConstants.EQUAL));
		DataObject zrSDPUsers = zrHandler.getDataObject(sql);
		// containsTable is true only when at least one row matched the current user's ID.
		return zrSDPUsers != null && zrSDPUsers.containsTable("ZRSharedUsers");
	}

	/**
	 * Splits rows of one user type into help desk users and others via updateList. For group
	 * members and users it skips emails found in one earlier list: the first present in the order
	 * SD_DBOwners, NonSD_DBOwners, SD_DBGroupMembers, NonSD_DBGroupMembers, of which group members
	 * check only the owner lists. For example, with SD_DBOwners [a] and NonSD_DBGroupMembers [b],
	 * Users rows a, b, c give b and c.
	 */
	void fetchSharedUsers(DataObject zrSDPUsers,HashMap sharedUsers, Long userType,String type) throws Exception{
		Criteria criteria1 = new Criteria(Column.getColumn("ZRSharedUsers" , "USERTYPEID"), userType, QueryConstants.EQUAL );
		Iterator owners = zrSDPUsers.getRows("ZRSharedUsers",criteria1);
		List sdpUsers = new ArrayList();
		List nonSDPUsers = new ArrayList();

		while(owners.hasNext()){
			Row nwRow=(Row)owners.next();
			if("DBOwners".equals(type)){
				updateList(nwRow,sdpUsers,nonSDPUsers);
			}else if("DBGroupMembers".equals(type)){
				if(sharedUsers.get("SD_DBOwners")!=null){
					List list = (List)sharedUsers.get("SD_DBOwners");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else if(sharedUsers.get("NonSD_DBOwners")!=null){
					List list = (List)sharedUsers.get("NonSD_DBOwners");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else{
					updateList(nwRow,sdpUsers,nonSDPUsers);
				}
			}else if("Users".equals(type)){
				if(sharedUsers.get("SD_DBOwners")!=null){
					List list = (List)sharedUsers.get("SD_DBOwners");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else if(sharedUsers.get("NonSD_DBOwners")!=null){
					List list = (List)sharedUsers.get("NonSD_DBOwners");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else if(sharedUsers.get("SD_DBGroupMembers")!=null){
					List list = (List)sharedUsers.get("SD_DBGroupMembers");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else if(sharedUsers.get("NonSD_DBGroupMembers")!=null){
					List list = (List)sharedUsers.get("NonSD_DBGroupMembers");
					if(!list.contains(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}else{
					updateList(nwRow,sdpUsers,nonSDPUsers);
				}
			}
		}
		// Lists are added only when non-empty, so a missing key means no users of that kind.
		if(!sdpUsers.isEmpty()){
			sharedUsers.put("SD_"+type,sdpUsers);
		}
		if(!nonSDPUsers.isEmpty()){
			sharedUsers.put("NonSD_"+type,nonSDPUsers);
		}
	}

	/**
	 * A row with a USERID goes to the help desk users list; a row without one goes to the other
	 * list.
	 */
	void updateList(Row nwRow,List sdpUsers, List nonSDPUsers) throws Exception{
		if(nwRow.get("USERID")!=null){
			sdpUsers.add(nwRow.get("EMAILID"));
		}else{
			nonSDPUsers.add(nwRow.get("EMAILID"));
		}
	}

	/**
	 * NAME to USERTYPEID map, cached under SHAREDUSERTYPE; callers look up DBOwners, Users and
	 * DBGroupMembers, and a missing name yields null.
	 */
	HashMap getUserTypes() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ZRSharedUserType");
		HashMap userType = new HashMap();
		HashMap userTypeList=(HashMap)CacheManager.getCacheRepository().getFromCache(SHAREDUSERTYPE, tableNames, true);
		if(userTypeList==null || userTypeList.isEmpty()) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUserType"));
			sql.addSelectColumn(Column.getColumn("ZRSharedUserType", "*"));
			DataObject userTypes = zrHandler.getDataObject(sql);
			if(!userTypes.isEmpty()){
				Iterator iter = userTypes.getRows("ZRSharedUserType");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long typeid =  (Long)row.get("USERTYPEID");				
					userType.put((String)row.get("NAME"),typeid);
				}		
			}
			userTypeList=new HashMap(userType);
			CacheManager.getCacheRepository().addToCache(SHAREDUSERTYPE,userTypeList,tableNames);
		}
		return userTypeList;
	}

	/**
	 * True when the first row for this user ID carries an email; no row, or a row without an
	 * email, gives false.
	 */
	boolean isZRSharedUser(long userId)throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ZRSharedUsers","USERID"),userId,QueryConstants.EQUAL)); 
		DataObject sharedUsers = zrHandler.getDataObject(sql);
		if(!sharedUsers.isEmpty()){
			Iterator iter = sharedUsers.getRows("ZRSharedUsers");

			if(iter.hasNext()){				
				Row row = (Row)iter.next();
				String email =  (String)row.get("EMAILID");				
				if(email!=null){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}


	/**
	 * Reads plan details for the stored email and saves the expiry, trial flag and row figure to
	 * ZRDynamicValuesInfo. A trial plan shows the trial end date, and any other plan shows the
	 * billing date. ZROP stores rows used; otherwise rows remaining, so 1000000 allowed with
	 * 250000 used stores 750000.
	 */
	public void fetchAndUpdateZRPlanInfo() throws Exception {
		HashMap zrConfigMap = getZRConfiguredValues();
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm(); 
		ReportClient reportClient = reportClientWrapper.getReportClient();
		HashMap config = new HashMap();
		config.put("GETUSERPLANDETAILS", Boolean.TRUE);
		PlanInfo pinfo = reportClient.getPlanInfo(reportClient.getURI((String)zrConfigMap.get("EmailID")), config); 
		zrConfigForm.setTrialStatus("false");
		String billingDate = pinfo.getBillingDate();
		// This billing date marker is replaced by the localized "never expires" text before it is
		// stored.
		if(billingDate!= null && billingDate.equalsIgnoreCase("zrop.license.never")){
			billingDate = zrHandler.getResourceBuldleString("sdp.common.register.neverexpires");
		} 
		if(pinfo.getTrailStatus()){
			zrConfigForm.setTrialStatus("true");
			zrConfigForm.setLicenseExpiryDate(pinfo.getTrialEndDate());
		}else{
			zrConfigForm.setLicenseExpiryDate(billingDate);
		}
		boolean isZROP = Boolean.valueOf(getZReportsConfigDetails("ZROP"));
		if(isZROP){
			zrConfigForm.setZRAvailableRows(pinfo.getRowsUsed());
		}else{
			zrConfigForm.setZRAvailableRows(pinfo.getRowsAllowed() - pinfo.getRowsUsed());
		}
		updatePlanInfoInDynamicValuesInfo(zrConfigForm);
	}

	/**
	 * Updates the ExpiryDate, Trail_Status and AvailableRows rows; an expiry that is null or "-1"
	 * is shown as the localized free plan text.
	 */
	void updatePlanInfoInDynamicValuesInfo(ZRConfigurationDefForm zrConfigForm) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
		sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
		DataObject daob = zrHandler.getDataObject(sq);
		Iterator zr= daob.getRows("ZRDynamicValuesInfo");
		while(zr.hasNext()){
			Row row = (Row)zr.next();
			String param_name = (String) row.get("PARAM_NAME");
			if(param_name.equalsIgnoreCase("ExpiryDate"))
			{	
				if(zrConfigForm.getLicenseExpiryDate() != null && !"-1".equalsIgnoreCase(zrConfigForm.getLicenseExpiryDate())){
					row.set("PARAM_VALUE", zrConfigForm.getLicenseExpiryDate());
				}else{
					row.set("PARAM_VALUE",zrHandler.getResourceBuldleString("sdp.admin.zreports.freeplan.text"));
				}
			}
			else if(param_name.equalsIgnoreCase("Trail_Status")){
				row.set("PARAM_VALUE", zrConfigForm.getTrialStatus());
			}else if(param_name.equalsIgnoreCase("AvailableRows")){
				row.set("PARAM_VALUE", String.valueOf(zrConfigForm.getZRAvailableRows()));
			}			
			daob.updateRow(row);		
		}
		zrHandler.updateDataObject(daob);
	}

	/**
	 * Merges props into the common params file through a temporary file, which then replaces the
	 * original. Each line containing a key becomes key=value, or is dropped when the trimmed value
	 * is empty. Keys that match are removed from props, and the remaining non-empty ones are
	 * appended at the end. For example, a file with A=1 and B=2, given B=3 and C empty, becomes
	 * A=1 and B=3. commonParams receives every key, empty ones included. The props argument is
	 * emptied of matched keys.
	 */
	public void overwriteUploadToolProps(Properties props) throws Exception{
		BufferedReader bfr = null;
		FileWriter fw = null;
		String tempFileName = serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"tempFile.conf";
		String uploadToolFilePath = serverDir+ ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH;
		File srcFile = new File(uploadToolFilePath);
		File destFile = new File(tempFileName);
		try {
			bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile),"UTF-8"));
			String line = null;
			fw = new FileWriter(destFile);
			while( (line=bfr.readLine())!=null)
			{				
				boolean skip = false;
				Enumeration e = props.propertyNames();
				while(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					// Substring match, so a key also hits any longer line that contains it; when
					// two keys hit one line, the later replacement wins.
					if(line.contains(key))
					{
						String val = ((String)props.remove(key)).trim();
						commonParams.setProperty(key, val);
						if(val.length() > 0){
							line = key+"="+val;
						}else{
							skip=true;
						}
					}
				}
				if(!skip){
					fw.write(line+"\n");
				}
			}
			Enumeration e = props.propertyNames();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				String value = props.getProperty(key).trim();
				commonParams.setProperty(key, value);
				if(value.length() > 0){
					String newLine = key+"="+value;
					fw.write(newLine+"\n");
				}
			}
			fw.flush();
			bfr.close();
			fw.close();
			// The original is deleted and the temporary file renamed over it only after both
			// streams are closed.
			srcFile.delete();
			destFile.renameTo(srcFile);
		} catch (Exception e) {
			String message = "Exception in overwriting the content from the common_params.conf";
			ZRLogger.log(java.util.logging.Level.INFO,message,e);
			throw new Exception(message);
		}
		finally{
			if(bfr!=null) bfr.close();
			if(fw!=null) fw.close();
		}
	}

	/**
	 * Sets the product name and the email and key labels as global static values in
	 * ZRMEHandlerConstant, so they affect every later reader, not just this help desk.
	 */
	static void setReportProductContext(boolean isZrop) throws Exception {
		if(isZrop) {
			ZRMEHandlerConstant.report_server_product_name= zrHandler.getResourceBuldleString("sdp.admin.zreports.zropreport.productname");
			ZRMEHandlerConstant.zr_email_label= zrHandler.getResourceBuldleString("sdp.admin.zreports.meemailid");
			ZRMEHandlerConstant.zr_atkey_label= zrHandler.getResourceBuldleString("sdp.admin.zreports.meatkey");
		}else {
			ZRMEHandlerConstant.report_server_product_name= zrHandler.getResourceBuldleString("sdp.admin.zreports.productname");
			ZRMEHandlerConstant.zr_email_label= zrHandler.getResourceBuldleString("sdp.admin.zreports.emailid");
			ZRMEHandlerConstant.zr_atkey_label= zrHandler.getResourceBuldleString("sdp.admin.zreports.atkey");
		}
	}

	/**
	 * Decrypts the key with SecurityUtil's RSA routine and reports true when a copy key can be
	 * obtained for the workspace; any exception gives false.
	 */
	boolean isDatabaseExists(String emailID,String atKey ,String isZROP,String serverURL,String accountsUrl,String zrDBName){

		try {
			atKey = SecurityUtil.getInstance().decryptDataWithRSA(atKey);
			String dbKey =getDBKey(serverURL, emailID,atKey,zrDBName);
			if(dbKey!=null) {
				return true;
			}else {
				return false;
			}
		}catch(ServerException se) {
			ZRLogger.log(java.util.logging.Level.INFO,"Server Exception in checking isdbexits ",se);
			return false;
		}catch(Exception e) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in verfiying the isDbexits operation ",e);
			return false;
		}

	}

	/**
	 * Checks the stored workspace name under the stored email through the shared client.
	 */
	public boolean isDatabaseExists() throws Exception{
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		return reportClient.isDbExist(reportClient.getURI(getZReportsConfigDetails("EmailID")), getZReportsConfigDetails("ZRDatabaseName"), null);
	}

	/**
	 * Rewrites only the line containing ZOHO_IMPORT_TIMEZONE with the JVM default zone ID and
	 * leaves commonParams unchanged.
	 */
	void updateTimeZoneCodeInZRUploadTool() throws Exception
	{
		BufferedReader bfr = null;
		String content = null;
		try
		{
			bfr = new BufferedReader( new FileReader(serverDir+ ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
			String line = null;
			while((line = bfr.readLine())!=null)
			{
				if(line.contains("ZOHO_IMPORT_TIMEZONE"))
				{
					line = "ZOHO_IMPORT_TIMEZONE="+TimeZone.getDefault().getID();
				}
				if(content == null){
					content = line+"\n";
				}else{
					content = content+line+"\n";
				}
			}
		}
		catch(Exception e)
		{
			throw new Exception("Exception in reading the content from the common_params.conf" + e.getMessage());
		}
		finally { if(bfr!=null){ bfr.close();} }
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(serverDir+ ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
			fw.write(content);
		}
		catch(Exception e)
		{
			throw new Exception("Exception in writing the common_params.conf" + e.getMessage());
		}
		finally {if(fw!=null){ fw.close();} }
	}

	/**
	 * Null both when the name is absent and when its value is null.
	 */
	static String getZReportsConfigDetails(String paramname) throws Exception
	{
		HashMap map = getZRConfiguredValues();
		if(map.get(paramname) != null) {
			return (String) map.get(paramname);
		}
		return null;
	}

	/**
	 * Sets one row, matched by CATEGORY with LIKE and PARAM_NAME exactly; only the first matching
	 * row is changed. It expects that row to exist already.
	 */
	public void updateZReportsConfigurationDetails(String category,String paramname,String paramvalue) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		sq.addSelectColumn(Column.getColumn("ZohoReportsConfiguration", "*"));
		Criteria criteria= new Criteria(Column.getColumn("ZohoReportsConfiguration", "CATEGORY"), category, QueryConstants.LIKE);
		criteria = criteria.and(new Criteria(Column.getColumn("ZohoReportsConfiguration", "PARAM_NAME"), paramname, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject daob = zrHandler.getDataObject(sq);
		Row record = daob.getFirstRow("ZohoReportsConfiguration");
		record.set("PARAM_VALUE",paramvalue);
		daob.updateRow(record);
		zrHandler.updateDataObject(daob);
	}

	/**
	 * True only when the connection params file exists and has a non-empty DBTYPE.
	 */
	public boolean isDBCredentialsConfigured() throws Exception{
		String fileDir = serverDir+ ZRMEHandlerConstant.ZREPORTS +ZRMEHandlerConstant.UPLOADTOOL_CONNECTION_PARAMS_PATH;
		File f=new File(fileDir);
		if(!f.exists()){
			return false;
		}
		Properties properties = new Properties();
		properties.load(new FileInputStream(fileDir));
		if(properties.getProperty("DBTYPE") == null){
			return false;
		}
		String dbType = properties.getProperty("DBTYPE");
		if(dbType!=null && !"".equalsIgnoreCase(dbType)){
			return true;
		}else{
			return false;
		}
	}	

	/**
	 * Refreshes sharing first and then plan details; a failure in the first skips the second.
	 */
	void refreshUsersInfoAndLicenseDetails() throws Exception{
		fetchAndUpdateZRSharedUsers();
		fetchAndUpdateZRPlanInfo();
	}
	/**
	 * Outside ZROP, PRODUCT_NAME and SERVICENAME are set empty, which makes
	 * overwriteUploadToolProps remove those lines.
	 */
	void updateServerURL_Common_Params_conf(String emailID, String supportEmailID, String timeZone,boolean isZrop,String serverurl,String accountsURL) throws Exception
	{
		Properties uploadToolProps = new Properties();
		uploadToolProps.setProperty("REPORT_SERVER_URL", serverurl);
		uploadToolProps.setProperty("IAM_SERVER_URL", accountsURL);
		uploadToolProps.setProperty("USER_EMAIL_ADDRESS", emailID);
		if(isZrop) {
			uploadToolProps.setProperty("SERVICENAME","ZROP");
			uploadToolProps.setProperty("PRODUCT_NAME","ZOHO");
		}else {
			uploadToolProps.setProperty("PRODUCT_NAME","");
			uploadToolProps.setProperty("SERVICENAME","");
		}
		uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE", timeZone);
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID", supportEmailID);
		overwriteUploadToolProps(uploadToolProps);
	}

	void updateESMCommonParams_conf(String supportEmailID, String timeZone) throws Exception
	{
		Properties uploadToolProps = new Properties();
		uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE", timeZone);
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID", supportEmailID);
		uploadToolProps.setProperty("PRODUCT_NAME","ZOHO");
		overwriteUploadToolProps(uploadToolProps);
	}

	/**
	 * A missing ZROP row counts as false.
	 */
	boolean isZROP() throws Exception
	{
		Boolean isZrop = Boolean.valueOf(getZReportsConfigDetails("ZROP"));
		return isZrop;
	}

	/**
	 * Both getters throw IntegrationException 6003 instead of returning null.
	 */
	public String getServerURL() throws Exception  {
		String serverURL = getZReportsConfigDetails("URL");
		if(serverURL == null){
			IntegrationException ie = new IntegrationException(6003);
			throw ie;
		}else{
			return serverURL;
		}
	}

	public String getAccountsURL() throws Exception  {
		String accountsurl = getZReportsConfigDetails("ACCOUNTSURL");
		if(accountsurl == null){
			IntegrationException ie = new IntegrationException(6003);
			throw ie;
		}
		return accountsurl;
	}

	/**
	 * Asks the server's utility endpoint for the accounts URL and returns the message property;
	 * errors are logged and give null.
	 */
	public String getZROPAccountURL(String zropURL) {
		String accountsURL = null;
		String url = null;
		try {
			try {
				url = zrHandler.getResourceBuldleString("sdp.admin.analytics.accountsurl");
			}catch(Exception e) {}
			if(url==null) {
				url = "/ZROPUtility?ZROP_ACTION=getIAMURL";
			}
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			accountsURL = props.getProperty("message");
		}
		catch(Exception ex) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in getting zrop account url::: ",ex);
		}
		return accountsURL;
	}

	/**
	 * A null property set is logged as an older server that does not report a version, and the
	 * method returns null.
	 */
	public String getAplusVersion(String zropURL){
		String apluVersion = null;
		String url = null;
		try {
			url = "/ZROPUtility?ZROP_ACTION=getAPLUSVersion";
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			if(props == null) {
				ZRLogger.log(java.util.logging.Level.INFO,"Old Analytics plus detected which does not provide version number via request");
			}else {
				apluVersion = props.getProperty("aplusVersion");
			}
		}
		catch(Exception ex) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in getting aplus version ",ex); 
		}
		return apluVersion;
	}

	/**
	 * Makes two requests to the same server. The first sends the tracker ID, or "0" when none
	 * exists, and needs sdp_license_status to be true, else it throws 6003. The second requests a
	 * key with the user name and password, and a reply without RESULT=true throws 6004. Unlike
	 * getAuthToken, this neither caches the key nor returns null.
	 */
	String getZropATKey(String url, String userName, String password) throws Exception {
		String atKey = null;
		String customerId = zrHandler.getMETrackerID();
		if(customerId == null){
			customerId = "0";
		}
		String urlParam = null;
		if(urlParam == null) {
			urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";
		}
		Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), urlParam+customerId);	
		props.getProperty("message");
		String sdp_enabled_in_reports = props.getProperty("sdp_license_status","false");
		boolean is_sdp_enabled_in_reports = Boolean.parseBoolean(sdp_enabled_in_reports);
		if(!is_sdp_enabled_in_reports)
		{
			IntegrationException ie = new IntegrationException(6003);
			ZRLogger.log(java.util.logging.Level.INFO, "Service Desk Plus is not a Add-On in CalvoDex Reports. Please contact us to get a valid license.");
			throw ie;
		}
		String attkeyURL;
		attkeyURL = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[] {(java.net.URLEncoder.encode(userName)),(java.net.URLEncoder.encode(password,"UTF-8"))});
		if(attkeyURL==null) {
			attkeyURL = "/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+ 
					userName+"&PASSWORD="+java.net.URLEncoder.encode(password,"UTF-8");
		}
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), attkeyURL);
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT") );
		if(isATKeyReceived) {
			atKey = atkProps.getProperty("AUTHTOKEN");
		}else {
			IntegrationException ie = new IntegrationException(6004);
			String errorMsg = atkProps.getProperty("CAUSE");
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in getting Auth Token Key=====>>>>>"+atkProps+" "+errorMsg );
			throw ie; 
		}
		return atKey;
	}

	/**
	 * Collects uppercase-name=alphanumeric pairs. "RESULT=TRUE AUTHTOKEN=abc123" gives abc123, and
	 * "abc123" alone has no pair and is returned unchanged. "CAUSE=INVALID_PASSWORD" matches only
	 * CAUSE=INVALID, has no AUTHTOKEN, and so gives null.
	 */
	String parseATKey(String atKey) throws Exception{
		String returnAtKey = null;
		String patternString1 = "([A-Z]+)=([a-zA-Z0-9]+)";
		Pattern pattern = Pattern.compile(patternString1);
		Matcher matcher = pattern.matcher(atKey);
		Map<String,String> map = new HashMap<>();
		while (matcher.find()) {
			map.put(matcher.group(1), matcher.group(2));
		}
		if(map.get("AUTHTOKEN")!=null) {
			returnAtKey = map.get("AUTHTOKEN");
		}else if(map.isEmpty()){
			returnAtKey = atKey;
		}
		return returnAtKey;
	}

	/**
	 * A stored DBID is the only test of being integrated.
	 */
	public boolean getZRIntegrationStatus() throws Exception 
	{
		if(getZReportsConfigDetails("DBID")!=null) // No I18N
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Any value other than None resumes the cleanup task, starting at commonUtil's timestamp
	 * formatted as yyyy-MM-dd HH:mm:ss. None stores an empty month. A null month also resumes the
	 * task but leaves EveryMonth unchanged.
	 */
	void saveZRRetentionSchedule(String month) throws Exception{
		if(!("None".equalsIgnoreCase(month))){
			GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startDateStr = sdf.format(cal.getTime());
			zrHandler.resumeTask("ZRCleanUpScheduleTemplate",startDateStr, null, null);
		}else{
			month="";
		}
		if(month!=null){
			updateZReportsConfigurationDetails("RetentionPolicy", "EveryMonth", month);
		}	
	}

	void saveSchedule(String type,String time) throws Exception{
		if(time!=null){
			if("At".equalsIgnoreCase(type)){
				time = "E:@"+time;
			}else if("Repeat".equalsIgnoreCase(type)){
				time ="E:"+time;//No I18N
			}
		}
		updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", time);
	}

	public String getConfiguredRetentionPolicyMonth() throws Exception{
		if(getZReportsConfigDetails("EveryMonth") == null){
			return null;
		}
		return getZReportsConfigDetails("EveryMonth");
	}

	/**
	 * True unless the stored value is "false", ignoring case, so a missing row counts as true.
	 */
	public boolean isRecordingBasedRegularSync()throws Exception{
		if("false".equalsIgnoreCase(getZReportsConfigDetails("RecordingFW_Status"))){
			return Boolean.FALSE;
		}else{
			return Boolean.TRUE;
		}
	}

	public void updateInitialModeling(String status)throws Exception{
		updateZReportsConfigurationDetails("Upgrade", "InitialSync",status);
	}

	public void updateCopyDBIDInConfiguration(String dbID) throws Exception{
		updateZReportsConfigurationDetails("UserDBInfo", "DBID", dbID);
	}

	/**
	 * Records this help desk under the stored email in INTEGRATED_AP for ZROP or INTEGRATED_ZA
	 * otherwise; ZROP also writes the stored URL as APLUS_SERVER_HOST.
	 */
	public void updateAplusQSProps() throws Exception {

		String rootUserEmailID = getZReportsConfigDetails("EmailID");
		updatePortalIDAtProps((isZROP()) ?  "INTEGRATED_AP" : "INTEGRATED_ZA", rootUserEmailID); 

		ZRLogger.log(java.util.logging.Level.INFO, "Integrated Help Desk names updated in upload tool props" );

		if(zrConfigurator.isZROP()){
			Properties uploadToolProps = new Properties();		
			uploadToolProps.setProperty("APLUS_SERVER_HOST", getZReportsConfigDetails("URL"));
			overwriteUploadToolProps(uploadToolProps);
		}		

	}

	/**
	 * The property holds a JSON object mapping an email to an array of help desk IDs. When the
	 * property is empty it is created with only this help desk, such as [5], under the unquoted
	 * email. An existing array gets the ID appended only if absent, and a missing key gets a new
	 * array. The file is written only when something changed.
	 */
	private void updatePortalIDAtProps(String propertyName, String jsonPropertyName) throws Exception {

		Properties uploadToolProps = new Properties();
		Long helpdeskID = zrHandler.getCurrentHelpdeskID();
		String propertyValue = getPropertyValue(propertyName);
		JSONArray portalIDArray = null; 

		if((propertyValue == null) || ("".equalsIgnoreCase(propertyValue))) {
			propertyValue = "{" + jsonPropertyName +": [" + helpdeskID + "] }";
			uploadToolProps.setProperty(propertyName, propertyValue);
			overwriteUploadToolProps(uploadToolProps);
		}

		else {

			JSONObject propertyJSON = new JSONObject(propertyValue);
			portalIDArray = propertyJSON.optJSONArray(jsonPropertyName);

			if( portalIDArray!= null) {
				boolean isPortalIDExists = false;
				for(int arrayIndex = 0; arrayIndex< portalIDArray.length(); arrayIndex++) {
					if( portalIDArray.getLong(arrayIndex)== helpdeskID) {	
						isPortalIDExists = true;
						break;
					}
				}
				if(!isPortalIDExists) {
					portalIDArray.put(zrHandler.getCurrentHelpdeskID());
					uploadToolProps.setProperty(propertyName, propertyJSON.toString());
					overwriteUploadToolProps(uploadToolProps);
				}				
			} 

			else {
				portalIDArray = new JSONArray();
				portalIDArray.put(helpdeskID);
				propertyJSON.put(jsonPropertyName, portalIDArray);
				uploadToolProps.setProperty(propertyName, propertyJSON.toString());
				overwriteUploadToolProps(uploadToolProps);
			}

		}

	}

	/**
	 * Totals array lengths over every email key, so {a: [1, 2], b: [3]} gives 3; an empty property
	 * gives 0.
	 */
	int getIntegHelpDesksCount(boolean isZROP) {
		String integrated_AT = getPropertyValue((isZROP) ?  "INTEGRATED_AP" : "INTEGRATED_ZA");
		int integratedPortalsLength = 0;
		if((integrated_AT != null) && (!"".equalsIgnoreCase(integrated_AT))) {
			JSONObject propertyJSON = new JSONObject(integrated_AT); 
			Iterator<String> integratedUsers = propertyJSON.keys();
			while(integratedUsers.hasNext()) {
				JSONArray portaLIDArray = propertyJSON.getJSONArray(integratedUsers.next());
				integratedPortalsLength = integratedPortalsLength + portaLIDArray.length();
			}
		}			

		return integratedPortalsLength;
	}

	/**
	 * Removes the first matching ID from the email's array and drops the key once the array is
	 * empty, so {a: [5]} without 5 becomes {}. The JSON is written back whenever the property was
	 * non-empty, even when nothing was removed.
	 */
	private void deletePortalIDAtProps(String propertyName, String jsonPropertyName, Long helpDeskId) throws Exception {

		String integrated_AT = getPropertyValue(propertyName);

		if((integrated_AT != null) && (!"".equalsIgnoreCase(integrated_AT))) {
			Properties uploadToolProps = new Properties();
			JSONObject propertyJSON = new JSONObject(integrated_AT);			
			JSONArray portaLIDArray = propertyJSON.optJSONArray(jsonPropertyName);

			if(portaLIDArray!= null) {

				for(int arrayIndex = 0; arrayIndex< portaLIDArray.length(); arrayIndex++) {
					if( portaLIDArray.getLong(arrayIndex)== helpDeskId) {	
						portaLIDArray.remove(arrayIndex);
						break;
					}
				}
				if( portaLIDArray.length()== 0) {
					propertyJSON.remove(jsonPropertyName);
				}
			}

			uploadToolProps.setProperty(propertyName, propertyJSON.toString());
			overwriteUploadToolProps(uploadToolProps);
		}
	}

	/**
	 * Server-side removal errors are logged, not thrown, so the local cleanup below still runs
	 * when the server cannot be reached: OAuth credentials, sync state, pending upload records and
	 * configuration rows.
	 */
	void removeConfigurationDetails() throws Exception {
		try{
			String databaseName=zrConfigurator.getZRDatabaseName();
			removeConfiguration(databaseName,getZRConfiguredValues(),zrHandler.getCurrentHelpdeskID(),false);
		}catch(ServerException e) {
			ZRLogger.log(java.util.logging.Level.INFO,"invalid credentials configured while removing configured database",e);
		}catch(UnknownHostException e) {
			ZRLogger.log(java.util.logging.Level.INFO,"unkown host exception while removing the database",e);
		}catch(Exception e) {
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in Removing the Database",e);
		}
		zrHandler.deleteOauthCredentials(getZReportsConfigDetails("CredentialID"));
		DataSyncer.getInstance().resetStateDetails();
		DataSyncer.getInstance().updateSyncStatus("Success");
		Criteria c = new Criteria(Column.getColumn("PendingUploadRecords", "RECORDID"),null,QueryConstants.NOT_EQUAL);
		zrHandler.deleteData(c);
		removeConfigValues();
	}


	/**
	 * After removing the help desk from the quick setup JSON in ZROP, the APLUS_SERVER_HOST line
	 * is cleared once no email key remains. The meaplus folder beside the bin directory is then
	 * deleted, and a failed delete is only logged.
	 */
	void resetAplusProps(String rootUserEmailID, boolean isZROP, Long helpDeskID) throws Exception{

		try{

			ZRLogger.log(java.util.logging.Level.INFO, "[QuickSetup] resetAplusProps called ..." );

			deletePortalIDAtProps((isZROP) ? "INTEGRATED_AP" : "INTEGRATED_ZA", rootUserEmailID, helpDeskID);

			if(isZROP){
				String integrated_AT = getPropertyValue("INTEGRATED_AP");
				if((integrated_AT != null) && (!"".equalsIgnoreCase(integrated_AT))) {
					JSONObject integrationJSON = new JSONObject(integrated_AT);
					if( integrationJSON.length() == 0) {
						Properties uploadToolProps = new Properties();				
						uploadToolProps.setProperty("APLUS_SERVER_HOST", "");
						overwriteUploadToolProps(uploadToolProps);

						String binDir = System.getProperty("user.dir");
						// With a working directory of /opt/app/bin, the index of /bin is 8 and the
						// prefix is /opt/app/; without that segment the index is -1, the prefix is
						// empty, and meaplus is resolved relative to the working directory.
						binDir = binDir.substring(0, binDir.indexOf(File.separator+"bin")+1);
						File meaplusDir = new File( binDir+"meaplus" );

						if(meaplusDir.exists()) {
							try {
								FileUtils.forceDelete(meaplusDir);	
							} catch (Exception e1) {
								ZRLogger.log(java.util.logging.Level.SEVERE, "[QuickSetupErr] in deleting meplusDir : ", e1);
							}
						}						
					}
				}
			}

			ZRLogger.log(java.util.logging.Level.INFO, "[QuickSetup-Zrconfigurator]reset aplus quicksetup entries successfully removed." );

		}catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO, "[QuickSetup-Zrconfigurator]prob in reset aplus props",e);
			throw new Exception("Exception in removing all entries from quicksetup json");
		}
	}

	/**
	 * Switches the handler to the target help desk, then deletes its schedules, its quick setup
	 * entries, its ESM zreports folder and, when a name is given, its remote database using the
	 * stored key (ZROP) or OAuth values. The original help desk is always restored in finally.
	 * Error code 7103 is logged and returns quietly, and other errors become 6001, 6002 or
	 * Exception unless isPortalDelete, in which case they are only logged. A portal delete also
	 * removes the stored OAuth credentials.
	 */
	public void removeConfiguration(String databaseName,HashMap zrConfig,Long helpDeskID,boolean isPortalDelete) throws Exception {
		HashMap config=new HashMap();		
		Long oldHelpDeskID = zrHandler.getCurrentHelpdeskID();
		try{
			zrHandler.loadMDHDetails(helpDeskID);
			deleteZRSchedule();
			resetAplusProps((String)zrConfig.get("EmailID"), Boolean.valueOf((String)zrConfig.get("ZROP")),helpDeskID);

			File esmDir = new File(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,""));			
			if(esmDir.exists()) {
				FileUtils.forceDelete(esmDir);
			}

			String rootUserEmailId=(String)zrConfig.get("EmailID");
			config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			if(databaseName != null ) {
				ReportClient reportClient  = null;
				if(isZROP()) {
					reportClient = ReportClientWrapper.getInstance().initializeReportClient((String)zrConfig.get("ATKey"),(String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"),Boolean.parseBoolean((String)zrConfig.get("USEPROXY")));
				}else {
					JSONObject credMap = zrHandler.getZROauthCredentials(zrConfig.get("CredentialID"), true);
					reportClient = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"), credMap.getString("refreshtoken"),(String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"),useProxy);
				}
				reportClient.deleteDatabase(reportClient.getURI(rootUserEmailId), databaseName,config);
			}
			reportClientWrapper.resetReportClient();
			zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Integration Removed","Zoho Analytics Integration removed successfully",2,4);
		}catch(ServerException se) {
			int errCode = se.getErrorCode();
			if(errCode == 7103) {
				ZRLogger.log(java.util.logging.Level.INFO,"Server Exception in removing configration , may be due the invalid credentials ",se);
				return;
			}
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in removing configuration ",se);
			IntegrationException integEx = new IntegrationException(6001);
			if(!isPortalDelete) {
				throw integEx;
			}
		}catch(UnknownHostException uhe) {
			ZRLogger.log(java.util.logging.Level.INFO,"unkown host exception while removing configration ::: ",uhe);
			IntegrationException integEx = new IntegrationException(6002);
			if(!isPortalDelete) {
				throw integEx;
			}
		}
		catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO,"Exception in removing configuraiton ",e);
			if(!isPortalDelete) {
				throw new Exception(e.getMessage());
			}
		}finally{
			if(isPortalDelete) {
				zrHandler.deleteOauthCredentials(zrConfig.get("CredentialID"));
			}
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}

	}

	/**
	 * Schedule names carry the current help desk ID as a suffix; DataAccessException is logged as
	 * having nothing to remove.
	 */
	public void deleteZRSchedule() throws Exception {
		try{
			Criteria zrUploader=new Criteria(new Column("Schedule","SCHEDULE_NAME"),"ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID(),QueryConstants.EQUAL);
			Criteria zrLogReader=new Criteria(new Column("Schedule","SCHEDULE_NAME"),"ZRDataUploadLogReader_"+zrHandler.getCurrentHelpdeskID(),QueryConstants.EQUAL);
			Criteria zrCleanUpSchedule=new Criteria(new Column("Schedule","SCHEDULE_NAME"),"ZRCleanUpSchedule_"+zrHandler.getCurrentHelpdeskID(),QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(zrUploader.or(zrLogReader).or(zrCleanUpSchedule));
		}catch(DataAccessException da){
			ZRLogger.log(java.util.logging.Level.INFO,"No schedule to remove ",da);
		}
	}

	/**
	 * Reads the in-memory commonParams, not the file; gives the trimmed value, or an empty string
	 * when the key is absent.
	 */
	public String getPropertyValue(String propertyName){
		String propertyValue = "";
		try{
			if(commonParams.getProperty(propertyName)!=null){			
				propertyValue = commonParams.getProperty(propertyName).trim();
			}
		}catch(Exception ex){
			ZRLogger.log(Level.SEVERE, "Exception while fetching property value of "+propertyName +": "+ ex);
		}
		return propertyValue;
	}
	
	/**
	 * Configuration callers get the shared array itself; others get per-entry copies without
	 * templateUserName. On a parse error the full shared array is returned.
	 */
	public JSONArray getClientGrids(boolean isConfig) { 
        try { 
               if(isConfig){ 
                      return clientGrids; 
               } 
               JSONArray trimmedGridsObj = new JSONArray(); 
               for(int i=0;i<clientGrids.length();i++){ 
                      JSONObject jsonObj = new JSONObject(clientGrids.get(i).toString()); 
                      jsonObj.remove("templateUserName");                                                        
                      trimmedGridsObj.put(jsonObj); 
               } 
               return trimmedGridsObj; 
        } catch (Exception e) { 
               ZRLogger.log(java.util.logging.Level.INFO,"Exception in parsing the client grids", e); 
               return clientGrids; 
        } 
 } 
	
	/**
	 * Exact serverUrl match returns that entry's clientUrl; null when none matches.
	 */
	public String getZohoAnalyticsClientURL(String serverURL) {
		String clientURL=null;
		for(int index=0;index<clientGrids.length();index++){
			String serverUrl = clientGrids.getJSONObject(index).getString("serverUrl");
			if(serverUrl.equals(serverURL)){
				clientURL=clientGrids.getJSONObject(index).getString("clientUrl");
				break;
			}
		}
		return clientURL;
	}
	
	boolean checkAplusInSameServer(String serverUrl) throws Exception{
		try{
			String localIp = "";
			boolean isIplocal = false;

			String aplusHostName = getHostName(serverUrl);
			String aplusIpAddress = InetAddress.getByName(aplusHostName).getHostAddress();

			if(aplusIpAddress!=null || !"".equals(aplusIpAddress)){
				for (Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements()  && isIplocal == false;)
				{
					NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();					
					for (Enumeration addresses = ni.getInetAddresses(); addresses.hasMoreElements();)
					{
						InetAddress address = (InetAddress) addresses.nextElement();
						localIp = address.getHostAddress();
						if (aplusIpAddress.equalsIgnoreCase(localIp)) {
							isIplocal = true;
							break;
						}
					}
				}
			}		
			ZRLogger.log(Level.INFO, "checkAplusInSameServer aplusHostName  "+aplusHostName+" aplusIpAddress "+aplusIpAddress);
			return isIplocal;
		}catch(Exception ex){
			ZRLogger.log(Level.INFO, "Exception checkAplusInSameServer :: ",ex);
			throw ex;
		}
	}	
	
	/**
	 * No stored URL, or a URL equal ignoring case, passes. When only the port differs, the hosts
	 * match and the check passes too. For a new host, the stored key must validate there and, when
	 * a DBID is stored, the workspace name must be found. Otherwise, or on any exception, it
	 * throws 6008.
	 */
	void checkHostNameChange(String url,boolean useProxy) throws Exception {
		boolean zropUrlMatches = true;
		boolean isSameSetup = true;	
		String zropUrlFromDB = getZReportsConfigDetails("URL");
		if(zropUrlFromDB==null) {
			return;
		}
		zropUrlMatches = url.equalsIgnoreCase(zropUrlFromDB);
		ZRLogger.log(Level.INFO, "ZRConfigurator :: isHostNameChanged :: zropUrlFromDB "+zropUrlFromDB+" url "+url+" zropUrlMatches "+zropUrlMatches);
		if(!zropUrlMatches){
			String newHost = getHostName(url);
			String oldHost = getHostName(zropUrlFromDB);		
			if(oldHost != null && !oldHost.equals("") && !oldHost.equals(newHost)){
				IntegrationException it1 = new IntegrationException(6008); 
				try{			
					HashMap zrconfig = getZRConfiguredValues();
					String databaseNameFromNewHost =null;
					String dbID=(String)zrconfig.get("DBID");
					String emailID = (String)zrconfig.get("EmailID");
					String atKey = (String)zrconfig.get("ATKey");
					String iamServerURL = getZROPAccountURL(url);
					ReportClient valReportClient = reportClientWrapper.getInstantReportClient(atKey, url,iamServerURL ,useProxy);
					boolean isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
					if(isvalidStatus && dbID!= null) {
						databaseNameFromNewHost = getZRDatabaseName(valReportClient);
						if(databaseNameFromNewHost==null || databaseNameFromNewHost.equals("")) {
							isSameSetup = false;
						}else {
							ZRLogger.log(java.util.logging.Level.INFO,"ZRConfigurator :: saveConfigDetails :: databaseNameFromNewHost "+databaseNameFromNewHost);
						}
					}
					if(!isSameSetup || !isvalidStatus) {
						throw it1; 
					}
				}catch(Exception ex){
					throw it1; 
				}	
			}
		}
	}	
	
	String getHostName(String url){
		String hostName = "";
		try{
			if(url != null && !url.equals("")){
			int dbhostStartIndex = url.indexOf("://");
			if(dbhostStartIndex!=-1){
				hostName = url.substring(dbhostStartIndex+3);
			}
			hostName = hostName.substring(0,hostName.lastIndexOf(":"));
			}
		}catch(Exception e){
			return null;
		}
		return hostName;
	}	
	/**
	 * Copies the template folder into this help desk's ESM zreports folder, then the shared config
	 * files through commonUtil.
	 */
	public void copyTemplateZreports() throws Exception
	{
		File template = new File(serverDir+ ZRMEHandlerConstant.ZREPORTS_TEMPLATE+File.separator+".");
		File workingDirectory = new File(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,""));	
		FileUtils.copyDirectoryToDirectory(template , workingDirectory);
		commonUtil.copyingAdvancedAnalyticsConfigFiles();
		ZRLogger.log(java.util.logging.Level.INFO,"Zreports Reference has been copied to the portal specific folder "+zrHandler.getCurrentHelpdeskID());
	}
	
	/**
	 * Files are restored before the database values, and the relationship config is processed
	 * after both.
	 */
	public void repopulateZReportsandSync() throws Exception {
		repopulateConfigurationFiles();
		repopulatingDBValues();
		// process the relationship config
		AQBManager.getInstance().processRelationshipConfig();
		ZRLogger.log(java.util.logging.Level.INFO,"Repopulating ConFiguration files has been Completed Successfully");
		zrHandler.populateUserAuditLog("ZAnalytics", "Advanced Analytics Configurations Repopulated","Advanced Analytics Integration Configurations repopulated successfully",2,4);
	}
	
	void repopulateConfigurationFiles() throws Exception
	{	
		ZRLogger.log(java.util.logging.Level.INFO,"Repopulating ConFiguration files has been started");
		
		// Overwrites the help desk's modules XML with the template reference.
		Files.copy(FileSystems.getDefault().getPath(serverDir+ ZRMEHandlerConstant.ZREPORTS_TEMPLATE+ZRMEHandlerConstant.ZRMEMODULE_REFERENCE_PATH),FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)), StandardCopyOption.REPLACE_EXISTING);		
		
		ZRLogger.log(java.util.logging.Level.INFO,ZRMEHandlerConstant.ZRMEMODULE_REFERENCE_PATH+" has been copied to "+ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		commonUtil.removingEntriesInZRMEModules_Copyfile();
		ZRLogger.log(java.util.logging.Level.INFO,"Removed entries in "+ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);
		
		// ZRMEModulesCopy_temp.xml is not used, so delete it
		File tempFile = new File(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,"reference"+File.separator+"ZRMEModulesCopy_temp.xml"));
		if(tempFile.exists()) {
			tempFile.delete();
			ZRLogger.log(java.util.logging.Level.INFO,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH+" has been deleted");
		}
		
		//NewChangesProcessed to NewModules folder
		File newModulesProcessedXML = new File(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH));
		File newModulesXML = new File(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
		if(newModulesProcessedXML.isDirectory()){
			File[] newModuleXMLS = newModulesProcessedXML.listFiles();
			for(int i=0; i< newModuleXMLS.length; i++ ){
				Files.move(FileSystems.getDefault().getPath(newModulesProcessedXML+File.separator+newModuleXMLS[i].getName()),FileSystems.getDefault().getPath(newModulesXML+File.separator+newModuleXMLS[i].getName()), StandardCopyOption.REPLACE_EXISTING);
			}
			ZRLogger.log(java.util.logging.Level.INFO,"Newmodules XML in "+ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH +" has been moved to "+ ZRMEHandlerConstant.ZRME_NEWMODULES_PATH);
			// File.delete removes only an empty directory, so the processed folder is deleted only
			// when every file moved.
			if(newModulesProcessedXML.delete()){
				ZRLogger.log(java.util.logging.Level.INFO,ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH+" has been deleted");  
			}
		}
		
		// migration folder delete 		
		File migrationXML = new File(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
		if(migrationXML.exists()) {
			FileUtils.deleteDirectory(migrationXML);
			ZRLogger.log(java.util.logging.Level.INFO,ZRMEHandlerConstant.ZRME_MIGRATION_PATH+" has been deleted");
		}
				
		// repopulate the database SQL queries XML
		Files.copy(FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH)),FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)), StandardCopyOption.REPLACE_EXISTING);
		ZRLogger.log(java.util.logging.Level.INFO,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH+"has been copied to "+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
	}

	/**
	 * Marks initial sync as not done so the next sync runs as an initial one, and keeps
	 * notification modules only for the same four names as removeConfigValues, here deleting
	 * through ResourcesUtil.
	 */
	void repopulatingDBValues() throws Exception
	{
		ZRLogger.log(java.util.logging.Level.INFO,"Repopulating the DB Values to start sync as initial sync");
		updateZReportsConfigurationDetails("Upgrade", "InitialSync","false");
		updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion","3200");
		ArrayList<String> modulesToBeLeft = new ArrayList<>();
		modulesToBeLeft.add("Request");
		modulesToBeLeft.add("Tasks");
		modulesToBeLeft.add("WorkLog");
		modulesToBeLeft.add("ServiceCatlog Custom Fields");
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DONotificationModule", "NAME"),modulesToBeLeft.toArray(),QueryConstants.NOT_IN));
	}

	/**
	 * Null when the key is absent from the in-memory params.
	 */
	String getZROPIntegratedURL(){
		return commonParams.getProperty("APLUS_SERVER_HOST");
	}
	/**
	 * Loops over all help desks, skipping retired or license-expired ones, and returns true at the
	 * first configuration with the banner flag set, not ZROP, a DBID and no CredentialID. Errors
	 * are logged and give false. The handler's help desk current at entry is reloaded in finally.
	 */
	public boolean showOAUTHAABanner(){
		boolean isBannerRequired=false;
		Long oldHelpDeskID  = zrHandler.getCurrentHelpdeskID();
		try{
			for (Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
				Long helpdeskID = (Long)keyObj;
				if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)){
					HashMap  zrConfigData = getZRConfiguredValues();
					if(Boolean.valueOf((String)zrConfigData.get("showOauthAABanner")) && !Boolean.valueOf((String)zrConfigData.get("ZROP")) && (zrConfigData.get("DBID")!=null) && zrConfigData.get("CredentialID")==null){
						isBannerRequired=true;
						break;
					}

				}
			}
		}catch(Exception e){
			ZRLogger.log(java.util.logging.Level.INFO,"Exception throwed while trying to show Oauth AA Banner.. ",e);
		}finally{
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}
		return isBannerRequired;
	}	

}
