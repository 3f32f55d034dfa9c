/*
 * Handles the admin page for the reports-server integration: it shows the stored configuration and
 * acts on POSTed modes that save, save and sync, resync, remove or repopulate it. execute checks
 * the helpdesk license and quick-setup state, then runs the requested mode (blocked while an
 * upload is running), then reloads stored values into a fresh form through getAllConfigurationData
 * and setZRConfiguredValues. Outcomes reach the page as request attributes set by the add*Message
 * helpers. The instance fields carry per-request state between these methods, so initVariables
 * must run before any helper that uses utility.
 */
package com.calvodex.zrmeinteg.client.action;

import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;

public class ZRConfigurationDefAction extends Action{

    /**
     * Fields below are reassigned on every request and read by the helper methods; execute is
     * synchronized so calls on one instance do not interleave while they hold a request's state.
     */
    private SyncOperations dataSyncher = null; 
    private ZRMEFrameWorkHandler zrHandler = null;
    private ConfigurationInterface zrConfigurator = null;
    /**
     * True for on-premise setups; it starts from the isZROP request parameter and is replaced by
     * the stored flag once integration exists.
     */
    private boolean isZrop = true;
    private Utilities utility = null;
    private boolean isInetgrated = Boolean.TRUE;
    /**
     * Reset to null per request; any handler that fails stores its localized text here so execute
     * can report it again at the end.
     */
    private String errorMessage = null;

    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
    throws Exception{
	String method = request.getMethod();
	zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	// Retired or license-expired helpdesks are sent to the auth error page before any
	// configuration is read.
	if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(zrHandler.getCurrentHelpdeskID())){
	      return mapping.findForward("AuthError");
        }
	// Must precede the next line, which needs utility to resolve the tab name.
	initVariables();
	ZRLogger.log(Level.INFO ,"Inside ZRConfigurationDefAction...................");
	request.setAttribute("tabName", utility.getRequestSDBundle(request ,"sdp.header.admin"));
	ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
	try{
	    
	    // An active quick setup takes over the page; if the check itself throws, the exception is
	    // only logged and normal handling continues.
	    boolean isQSInProcess = AplusQSUtil.getInstance().isQuickSetupInProcess();
	    ZRLogger.log(Level.INFO,"isQSInProcess: {0}" ,isQSInProcess);
	    if(isQSInProcess)
	    {
	        return mapping.findForward("aplusQuickSetup");   
	    }
	}catch(Exception e){
	    ZRLogger.log(Level.INFO ,"Inside ZRConfigurationDefAction...................",e);
	}
		
	String mode = request.getParameter("mode");
	
	dataSyncher = SyncOperations.getInstance();
	zrConfigurator = ConfigurationInterface.getInstance();
	boolean isZRConfigPageReq = Boolean.FALSE;
	// Boolean.valueOf yields false for a missing or non-"true" parameter, so an absent isZROP
	// means cloud until the stored value is read.
	isZrop = Boolean.valueOf(request.getParameter("isZROP"));
	isInetgrated = zrConfigurator.getZRIntegrationStatus();
	errorMessage = null;
	if(isInetgrated)
	{   
	    isZrop = zrConfigurator.isZROP();
	    zrConfigForm.setZROP(isZrop);
	}
	// Only POST requests with a mode change anything; GETs and POSTs without mode fall through to
	// display.
	if(mode != null && "post".equalsIgnoreCase(method))
	{
	    // Every mode is refused while an upload is running, to avoid changing configuration under
	    // an active sync.
	    if(!dataSyncher.getUploadStatus().equalsIgnoreCase("Running"))
	    {
        	        if("save".equalsIgnoreCase(mode) || "saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)){
        	        	isZRConfigPageReq = Boolean.TRUE;
        	        	constructZRConfigFormWithZRConfigValues(request, zrConfigForm);
        	        	// The OAuth flag is set only for a cloud setup with new credentials and a
        	        	// client secret; saving is then deferred, and the page gets the OAuth
        	        	// start URI set during form construction.
        	        	if(zrConfigForm.isOauth()){
        	        	    request.setAttribute("ZRConfigForm", zrConfigForm);
        	        	    return mapping.findForward("zrConfigPage");
        	        	}
        	        	// Non-OAuth saves persist at once; initDataSync also starts the upload for
        	        	// saveandsync and resync.
        	        	initDataSync(zrConfigForm, request , mode);
        	        }else if("removeall".equalsIgnoreCase(mode)){
        	                try {
        	                    zrConfigurator.removeConfigurationDetails();
        	                    String successMessage = utility.getRequestSDBundle(request ,"sdp.admin.zreports.zrconfig.integ.removed.message" ,new Object[]{ZRMEHandlerConstant.report_server_product_name});
        	                    addSuccessMessage(request, successMessage);
        	                    return mapping.findForward("zrConfigHome");
        	                }catch (IntegrationException ie) {
                	            // IntegrationException carries a bundle key; the three product
                	            // labels fill that message's placeholders.
                	            String keyforMessage = ie.getErrorMessage();
                        	    errorMessage = utility.getRequestSDBundle(request ,keyforMessage ,new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label});
        	                    addFailureMessage(request, errorMessage, false);
                        	    ZRLogger.log(Level.INFO ,"Integration Exception while removing Analytics ::: ", ie);
                        	} catch (Exception e) {
        	                    errorMessage = utility.getRequestSDBundle(request , "sdp.admin.zreprts.zreports.integ.remove.error.message" ,new Object[]{ZRMEHandlerConstant.report_server_product_name});
        	                    addFailureMessage(request, errorMessage , true);
        	                    ZRLogger.log(Level.INFO ,"Exception in removing zoho reports configuration details",e);
        	                }
        	        }
        	        else if("repopulate".equalsIgnoreCase(mode)){
                	                try{
                	                    zrConfigurator.repopulateZReportsandSync();
                	                    String successMessage = utility.getRequestSDBundle(request ,"sdp.admin.zreports.zrconfig.integ.repopulate.message" ,new Object[]{ZRMEHandlerConstant.report_server_product_name});
                	                    addSuccessMessage(request, successMessage);
                	                }catch (Exception e) {
        	                    errorMessage = utility.getRequestSDBundle(request , "sdp.admin.zreprts.zreports.integ.repopulate.error.message" ,new Object[]{ZRMEHandlerConstant.report_server_product_name});
        	                    addFailureMessage(request, errorMessage , true);
	        	                    ZRLogger.log(Level.INFO ,"Exception in Repopulating zoho reports configurations",e);
                        	    }
                        }
        	        
        	}
	    	else{
        	    ZRLogger.log(Level.INFO , "Sync is already running, please try again after some time ");
        	    addFailureMessage(request ,utility.getRequestSDBundle(request ,"sdp.admin.zreports.uploadnow.already.running") , false);
        	}
        }
		
	try{
	    // Always runs, even after a mode was handled, so the page shows the values as stored and
	    // not as submitted.
	    getAllConfigurationData(zrConfigForm);
	    if(dataSyncher.getUploadStatus().equalsIgnoreCase("Running"))
	    {
		// While an upload runs, a log reader is scheduled on the upload status file so progress
		// can be followed.
		String logFile = zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
		DataSyncer.getInstance().scheduleZRDataUploadLogReader(logFile, DataSyncer.getInstance().getClearList(), true);
	    }
	}
	catch(IntegrationException ie){
	    String keyforMessage = ie.getErrorMessage();
	    errorMessage = utility.getRequestSDBundle(request ,keyforMessage,new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label});
	    addFailureMessage(request , errorMessage, false);
	    ZRLogger.log(Level.INFO ,"Exception in getting configuration data  ",ie);
	}
	catch(Exception e){
	    errorMessage = utility.getRequestSDBundle(request ,"sdp.admin.zreports.display.configuration.failed",new Object[]{ZRMEHandlerConstant.report_server_product_name});
	    addFailureMessage(request,errorMessage , true);
	    ZRLogger.log(Level.INFO ,"Exception in while displaying the ZR Configuration Details",e);
	}
	// A failure recorded earlier is set once more with an error code appended, replacing the
	// operation_failed attribute already set without one.
	if(errorMessage != null && !dataSyncher.getUploadStatus().equalsIgnoreCase("Running")){
	    addFailureMessage(request, errorMessage, true);
	}
	String lastSyncStatus = dataSyncher.getLastSyncStatus();
	// By Java precedence this is true when no upload is running and either the upload or the last
	// sync failed, or whenever the last sync status is OAUTHSUCCESS, whatever the upload state.
	if(!dataSyncher.getUploadStatus().equalsIgnoreCase("Running") && ((dataSyncher.getUploadStatus().equalsIgnoreCase("Failed")) || "Failed".equalsIgnoreCase(lastSyncStatus)) || "OAUTHSUCCESS".equalsIgnoreCase(lastSyncStatus)){
	    String message = dataSyncher.getLastSyncStatusMessage();
	    if(message != null && !message.isEmpty()){
	            if(lastSyncStatus.equalsIgnoreCase("Failed")){
	                addFailureMessage(request, message, true);
	            }
	            else if(lastSyncStatus.equalsIgnoreCase("OAUTHSUCCESS")){
	                addSuccessMessage(request, message);
	                // After the OAuth success notice is shown, the status is written again with a
	                // null message.
	                DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", null);
	            }
	           
	    }
	}
	// With no stored email, no showConfigPage parameter and no save request, the user is sent to
	// the home page instead of the configuration form.
	if((zrConfigForm.getRootUserEmailID() == null) && (request.getParameter("showConfigPage") == null) && !isZRConfigPageReq){
	    return mapping.findForward("zrConfigHome");
        }
	request.setAttribute("ZRConfigForm", zrConfigForm);
	return mapping.findForward("zrConfigPage");
    }
    /**
     * Fetches the singletons used by the helpers; utility must be set before any add*Message call.
     */
    void initVariables() throws Exception{
	utility = Utilities.getInstance();
	dataSyncher = SyncOperations.getInstance();
	zrConfigurator = ConfigurationInterface.getInstance();
    }
    /**
     * Copies submitted values into the form, preferring the first parameter name and falling back
     * to the second where two names exist (zrDbname over zrDataBaseName, rootUserEmailID over
     * emailID).
     */
    void constructZRConfigFormWithZRConfigValues(HttpServletRequest request, ZRConfigurationDefForm zrConfigForm)throws Exception{

    	if(request.getParameter("zropURL") != null){
	    zrConfigForm.setURL(request.getParameter("zropURL"));
	}
	if(request.getParameter("isZROP") != null){
	    zrConfigForm.setZROP(Boolean.valueOf(request.getParameter("isZROP")));
	}
	if(request.getParameter("zrDbname") != null){
	    zrConfigForm.setZrDatabaseName(request.getParameter("zrDbname"));
	}else {
	    if(request.getParameter("zrDbname") == null && request.getParameter("zrDataBaseName") != null){
                   zrConfigForm.setZrDatabaseName(request.getParameter("zrDataBaseName"));
               }
       }
	String templateEmailId = "template-user@reports.example";
	// Cloud setups take the server, accounts URL and template user from the client grid chosen by
	// index; a missing or non-numeric clientGrid makes Integer.parseInt throw, and a bad index
	// makes the JSON lookup throw.
	if(!isZrop){
	    JSONArray clientGrids = zrConfigurator.getClientGrids(Boolean.TRUE);
	    Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
	    templateEmailId = clientGrids.getJSONObject(gridIndex).getString("templateUserName");
    	    String serverUrl = clientGrids.getJSONObject(gridIndex).getString("serverUrl");
    	    String accountsUrl = clientGrids.getJSONObject(gridIndex).getString("accountsUrl");
    	        zrConfigForm.setURL(serverUrl);
    	    zrConfigForm.setAccountsURL(accountsUrl);
    	}
        if(isZrop){
	    zrConfigForm.setAccountsURL(request.getParameter("zropAccountURL"));
        }
    	zrConfigForm.setTemplateEmailId(templateEmailId);
	if(request.getParameter("rootUserEmailID") != null){
	    // Submitted email IDs pass through removeOSCommandInjectionChars before being stored on
	    // the form.
	    zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("rootUserEmailID")));
	}else if(request.getParameter("rootUserEmailID") == null && request.getParameter("emailID") != null ){
		zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("emailID")));
	    }
	Boolean isATKeyChange = "true".equalsIgnoreCase(request.getParameter("isATKeyChange"));
	// The key is replaced when isATKeyChange is "true" or when a rootUserATKey parameter is
	// present at all, and resetATKey records that it changed.
	if(isATKeyChange || (request.getParameter("rootUserATKey") != null)){
	    zrConfigForm.setRootUserATKey(zrHandler.decryptPassword(request.getParameter("rootUserATKey")));
	    zrConfigForm.setResetATKey(Boolean.TRUE);
	}
	String fromDate = request.getParameter("fromDate");
	String fromDateDisp = request.getParameter("fromDate_Display");
	// "From" in the display field means no date was picked; any other value, including a missing
	// one, leads to Long.parseLong, which throws NumberFormatException if fromDate is absent or
	// not numeric.
	if(!"From".equalsIgnoreCase(fromDateDisp)){
	    zrConfigForm.setFromDate(Long.parseLong(fromDate));
	}
	
	// Cloud setup with new credentials: prepare the OAuth flow and cache the form until it completes
	if(isATKeyChange && !isZrop){
	    String clientID = request.getParameter("clientID");
	    if(clientID != null){
	        zrConfigForm.setClientID(clientID);
	    }
    	String clientSecret = request.getParameter("clientSecret");
    	if(clientSecret != null){
    	    zrConfigForm.setClientSecret(clientSecret);
    	    zrConfigForm.setOauth(Boolean.TRUE);
    	}
    	
    	// The current mode is carried into the OAuth start URI, e.g. mode saveandsync gives
    	// "&mode=saveandsync".
    	String uri = "&mode="+request.getParameter("mode");
    	
    	// The OAuth JSON is URL-encoded in UTF-8 so its braces, quotes and ampersands stay inside
    	// one query value.
    	String oauthinitURI = "/servlet/OauthServlet?module=aainteg"+
    		uri+
    		"&OauthJSON="+
    		URLEncoder.encode(zrHandler.generateOAUTHJson(zrConfigForm).toString(), "UTF-8");
    	request.setAttribute("OauthInitUri", oauthinitURI);
    	zrConfigForm.setDataBaseID(zrConfigurator.getZRDataBaseID());
        zrConfigForm.setSyncDetails(dataSyncher.getDynamicValues());
        // The cached form gets clientID and clientSecret passed through decryptPassword, while the
        // OAuth JSON above was built from the raw parameter values.
        zrConfigForm.setClientID(zrHandler.decryptPassword(clientID));
        zrConfigForm.setClientSecret(zrHandler.decryptPassword(clientSecret));
    	// The form is kept in the configurator's cache so it can be used once the OAuth flow
    	// returns.
    	ZRConfigurator.getInstance().setZrConfigFormCache(zrConfigForm);
        addInfoMessage(request, utility.getRequestSDBundle(request ,"sdp.admin.zreports.configuration.saved.oauth"));
    }
    
    }
    /**
     * Saves the form and, for saveandsync and resync, starts an initial sync from the form's
     * fromDate; failures become request messages instead of propagating.
     */
    protected void initDataSync(ZRConfigurationDefForm zrConfigForm, HttpServletRequest request, String mode)throws Exception{
	try{
	    if(isZrop){
		initVariables();
	    }
	    zrConfigurator.saveConfigDetails(zrConfigForm);
	    addSuccessMessage(request, utility.getRequestSDBundle(request ,"sdp.admin.zreports.configuration.saved"));
	    // For a save, the second success message replaces the first, because both use the same
	    // request attribute.
	    if("saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)){
	        long fromDate = zrConfigForm.getFromDate();
	        dataSyncher.doInitialSync(fromDate);
	        addSuccessMessage(request, utility.getRequestSDBundle(request ,"sdp.admin.zreports.configuration.saved.andinitiated.upload"));
	    }
	}catch(IntegrationException ie){
	    ZRLogger.log(Level.INFO ,"IntegrationException in saving the zoho reports configuration details",ie);
	    String keyforMessage = ie.getErrorMessage();
	    errorMessage = utility.getRequestSDBundle(request , keyforMessage,new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label});
	    addFailureMessage(request, errorMessage, false);
	    
	}catch(Exception e){
	    ZRLogger.log(Level.INFO ,"Exception in saving the zoho reports configuration details",e);
	    errorMessage = utility.getRequestSDBundle(request ,"sdp.admin.zreports.configuration.notsaved",new Object[]{ZRMEHandlerConstant.report_server_product_name});
	    addFailureMessage(request,errorMessage , true);
	}
    }
    
    /**
     * Loads stored values into the form and, for an integrated setup, adds database, user, license
     * and sync details; license refresh runs only when no upload is running.
     */
    void getAllConfigurationData(ZRConfigurationDefForm zrConfigForm)throws Exception{
    	
    	HashMap zrConfigMap = zrConfigurator.getConfiguredValues();
    	setZRConfiguredValues(zrConfigForm, zrConfigMap);
    	zrConfigurator.resetZRDatabasename();
    	if(isInetgrated){
    	    zrConfigForm.setDataBaseID(zrConfigurator.getZRDataBaseID());
    	    if(!"Running".equalsIgnoreCase(dataSyncher.getUploadStatus())){
        	    try{
        	        zrConfigurator.refreshUsersInfoAndLicenseDetails();
        	    }
        	     catch(ServerException se){
        	         // A server error is rethrown as an IntegrationException so execute's handler
        	         // can localize it through the exception's message key.
        	         IntegrationException integEx = new IntegrationException(6001);
        	         ZRLogger.log(Level.INFO , "Server Exception in getting shared user and licence details ::: " , se);
        	         throw integEx;
        	    }catch(UnknownHostException uhe){
        	        // An unreachable host is only logged, so the page still renders with locally
        	        // stored values.
        	        ZRLogger.log(Level.INFO ,"network connetion exception , hot is not reacheable ::: " , uhe);
        	    }catch(Exception e){
        	        String message = "Exception in getting users info and license info from analyics";
                    
                    ZRLogger.log(Level.INFO ,message , e);
                    // Other failures are rethrown as a plain Exception, which execute reports with
                    // the generic display-failure message.
                    throw new Exception(message);
                    
                }
    	    }
    	    else{
    	        // During a running upload the ongoing upload type is shown instead of refreshing
    	        // license data.
    	        zrConfigForm.setUploadType(dataSyncher.getOnGoingUploadType());
    	    }

    	    zrConfigForm.setSyncStatus(dataSyncher.getUploadStatus());
    	    zrConfigForm.setSharedUsers(zrConfigurator.getZRUsersDetails());
            HashMap dynamicValue = dataSyncher.getDynamicValues();
            zrConfigForm.setSyncDetails(dynamicValue);
            zrConfigForm.setNextUploadTime(dataSyncher.getNextUploadTime());
            zrConfigForm.setInstanctSyncCount(dataSyncher.getInstantSyncCount());
    	}
    	// Sync status is set even for a setup that is not integrated.
    	zrConfigForm.setSyncStatus(dataSyncher.getUploadStatus());
    }
    /**
     * Maps stored keys to form fields; a missing FromDate becomes -1, and a non-numeric one throws
     * NumberFormatException.
     */
    void setZRConfiguredValues(ZRConfigurationDefForm zrConfigForm , HashMap zrConfigMap)throws Exception{

        	zrConfigForm.setDataBaseID((String)zrConfigMap.get("DBID"));
        	zrConfigForm.setRootUserEmailID((String)zrConfigMap.get("EmailID"));
        	zrConfigForm.setZrDatabaseName((String)zrConfigMap.get("ZRDatabaseName"));
        	zrConfigForm.setURL((String)zrConfigMap.get("URL"));
        	zrConfigForm.setAccountsURL((String)zrConfigMap.get("ACCOUNTSURL"));
        	zrConfigForm.setZROP(Boolean.valueOf((String)zrConfigMap.get("ZROP")));
        	zrConfigForm.setRootUserATKey((String)zrConfigMap.get("ATKey"));
        	String fromDate = (String)zrConfigMap.get("FromDate");
        	zrConfigForm.setRetentionPolicyMonth((String)zrConfigMap.get("EveryMonth"));
        	if(fromDate == null){
        	    zrConfigForm.setFromDate(-1L);
        	}
        	else{
        	    zrConfigForm.setFromDate(Long.parseLong(fromDate));
        	}
        	String dayType = (String)zrConfigMap.get("EveryDay");
        	// A null or "None" daily schedule leaves the daily fields unset.
        	if((dayType != null) && !(dayType.equalsIgnoreCase("None"))){
        	    if(dayType.contains("@"))
        	    {
        		zrConfigForm.setEveryDayType("At");
        		// The time is the text after the first "@", e.g. "a@09:30" yields "09:30"; a value
        		// with nothing after "@" makes nextElement throw.
        		StringTokenizer st = new StringTokenizer(dayType,"@");
        		st.nextElement();
        		zrConfigForm.setEveryDayTime((String)st.nextElement());
	    }
	    else{
		zrConfigForm.setEveryDayType("Repeat");
		// Without "@" the value is split on ":" and the second token becomes the hour, e.g. "a:6"
		// yields "6".
		StringTokenizer st = new StringTokenizer(dayType,":");
		st.nextElement();
		String ss = (String)st.nextElement();
		zrConfigForm.setEveryDayHour(ss);
	    }
        	    
        	}
    }
    
    
    
    /**
     * Prefixes the localized success marker; if the bundle lookup throws, the bare message is
     * still set.
     */
    void addSuccessMessage(HttpServletRequest request,String message)
    {
        try{
            message = utility.getRequestSDBundle(request ,"sdp.success") + message;
            }
            catch(Exception e)
            {
                ZRLogger.log(Level.INFO ,"Exception in gettting message for property key ",e);
            }
            request.setAttribute("operation_success",message);
    }
    /**
     * Like addSuccessMessage but under operation_info with the info prefix.
     */
    void addInfoMessage(HttpServletRequest request,String message)
    {
        try{
        	message = utility.getRequestSDBundle(request ,"sdp.info") + message;
        }
        catch(Exception e)
        {
        	ZRLogger.log(Level.INFO ,"Exception in getting message for property key ",e);
        }
        request.setAttribute("operation_info",message);
    }
    
    
    /**
     * Sets operation_failed and logs it at SEVERE; each call replaces any earlier failure message
     * for this request.
     */
    void addFailureMessage(HttpServletRequest request,String message,boolean showErrorCode)
    {
        if(showErrorCode)
        {
            // The current time in milliseconds serves as the error code; MessageFormat formats the
            // Long with the locale's grouping, e.g. 1234567 becomes "1,234,567" in English
            // locales.
            long code = System.currentTimeMillis();
            try{
                message = message+"<br><br> "+ MessageFormat.format(utility.getRequestSDBundle(request ,"sdp.error"),new Long(code));
                }
            catch(Exception e)
            {
                
                ZRLogger.log(Level.INFO ,"Exception in message formatting ",e);
            }
        }
        try{
            // The failure prefix is added after the optional code, so the final text reads prefix,
            // message, then code.
            message = utility.getRequestSDBundle(request ,"sdp.failure") + message;
            }
        catch(Exception e)
        {
               ZRLogger.log(Level.INFO ,"Excption in getting message for failure ",e);
        }
        request.setAttribute("operation_failed",message);
        ZRLogger.log(Level.SEVERE ,message);
    }
}
