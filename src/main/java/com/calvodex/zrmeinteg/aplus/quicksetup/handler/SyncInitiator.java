/*
 * Drives a quick-setup integration with an analytics server in three stages, keeping progress in
 * attributes held by AplusQSUtil and saved to a JSON file. initiate checks that the server answers
 * an HTTP GET and that its prepackage.lock file is gone, then asks the server to log in as admin
 * and records IsLoginDone. invokeIntegration proceeds only once that flag is set, filling a
 * ZRConfigurationDefForm and handing it to the inherited initDataSync. isIntegrationEnabled is
 * then called to look for a configuration DB id and mark the setup successful. getInstance must
 * run before any of these, since they read the static bundle and util it sets.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.action.ZRConfigurationDefAction;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;

import sun.security.validator.ValidatorException;

/**
 * A single instance is shared through getInstance; all run progress lives in the attribute store
 * rather than in instance fields.
 */
public class SyncInitiator extends ZRConfigurationDefAction implements AplusQSConstants {
    
    /**
     * Message bundle for the default locale, loaded once together with the singleton; every
     * user-facing error text here is built from it.
     */
    static SDResourceBundle bnd = null;
    /**
     * Lazily created singleton; initiate calls setIsIntegInitiated through it rather than through
     * this.
     */
    static SyncInitiator syncInitiator = null;
    /**
     * Progress attribute store, fetched again on every getInstance call; every method here reads
     * or writes it.
     */
    static AplusQSUtil aplusQSUtil = null;
    
    /**
     * Creates the instance and bundle only on the first call, but fetches aplusQSUtil on every
     * call.
     */
    public static SyncInitiator getInstance() throws Exception {       
        
        if(syncInitiator == null){
            
            syncInitiator = new SyncInitiator();
            bnd  = SDResourceBundle.getDefaultLocaleResourceBundle();
            
        }
        
        aplusQSUtil = AplusQSUtil.getInstance();
        
        return syncInitiator;
    }
    
    public void initiate(HttpServletRequest request) throws Exception{
        ZRLogger.log(Level.INFO, "[QSsync]- initiate() invoked at : {0}", System.currentTimeMillis());        
        // Default failure text; it stays in place for failures whose branch below does not
        // overwrite it, which is the case for certificate validation errors.
        String errMsg = bnd.getString("qsetup.integ.failed") +" "+ bnd.getString("qsetup.failed.internal.error")+"<br>"+AplusQSUtil.supportZipMsg;
        try {
             
            // Marks the run as started and saves the JSON at once, before any check can fail.
            syncInitiator.setIsIntegInitiated(true);
            aplusQSUtil.addAplusAttribute("currentAction", "integ");
            aplusQSUtil.addAplusAttribute("syncInitiatedAt", System.currentTimeMillis());
            // Success message set up front; each failure path in the outer catch replaces it.
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);
            
            String aplusAdminEmail = aplusQSUtil.getAplusAdminEmail();
            String reportsURL = aplusQSUtil.getAPlusURL();
            aplusQSUtil.addAplusAttribute("reportURL", reportsURL);    
            
            // Both checks either pass or throw, so their boolean results are not needed; a
            // ConnectException from the GET reaches the outer catch unchanged.
            isAplusAccessible();
            isPrePackageLockRemoved();
            
            Properties loginProps = null;
            try {
                 // Language defaults to en; only a two-letter code from the request locale
                 // replaces it, e.g. a French locale sends fr while a three-letter code such as
                 // fil keeps en.
                 String language="en";
                 Locale localinfo = ResourcesUtil.getInstance().getLocale(request);
                 String localInfoLang = localinfo.getLanguage();
                 if(localInfoLang != null && !"".equals(localInfoLang) && localInfoLang.length() == 2){
                     language= localInfoLang;
                 }                
                // Host and port are parsed from the reports URL; the admin email and language are
                // URL-encoded, and String.valueOf sends a null email as the text null.
                loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL), IntegCommonUtil.getInstance().getPortFromURL(reportsURL), "/aplusinit?task=loginAsAdmin&adminUsername=admin&adminPwd=admin&adminEmail="+URLEncoder.encode(String.valueOf(aplusAdminEmail), "UTF-8")+"&language="+URLEncoder.encode(language, "UTF-8"));
                aplusQSUtil.addAplusAttribute("loginProps", loginProps);
                // Properties.toString renders every key and value, so the word success anywhere in
                // the response counts as a completed login.
                if(loginProps != null && loginProps.toString().contains("success")) {
                    boolean isLoginCompleted = true;
                    aplusQSUtil.addAplusAttribute("IsLoginDone", isLoginCompleted);
                }
                else {
                    throw new Exception ("[QSsync]Err: Unable to login into aplus..");
                }
            }
            catch(Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: err in getting loginProps due to ",e);
                // Any failure in this block, including the missing-success case, is replaced by a
                // plain Exception without a cause, so the outer catch handles it in its last
                // branch with the unknown-error message.
                throw new Exception("[QSsync]Error]Unable to create admin user in Aplus");
            }
            
        }
        catch (Exception e) {
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
                ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed due to...", e);
            // The message set just above is overwritten with the server-down text here, left as
            // the internal-error text for certificate failures, or replaced by the unknown-error
            // text otherwise.
            if(e instanceof ConnectException){               
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", bnd.getString("qsetup.aplus.down", new Object[]{AplusQSUtil.getAplusHomeDir()}));
            }  
            else if(hasValidatorCause(e)) {
                ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed as bundled jre cacerts is incompatible. Message: ", e);
            }
            else {
                String eMess = bnd.getString("qsetup.integ.failed") +" "+bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", eMess);                
            }
        }
         finally {
            ZRLogger.log(Level.INFO, "[QSsync]- aplusinstall data sync invocation done");
            // Saving in finally keeps whichever message was chosen; a save failure is only logged
            // so it cannot hide the original error.
            try {                
                aplusQSUtil.saveToJsonFile();
               
            }
            catch(Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: in saving to json due to ..", e);
            }
        }
    }// end of initiate   
    
   /**
    * Walks the cause chain, so a ValidatorException wrapped inside, for example, an SSL handshake
    * exception is still found.
    */
   private static boolean hasValidatorCause(Throwable t) {
       while (t != null) {
           if (t instanceof ValidatorException) {
               return true;
           }
           t = t.getCause();
       }
       return false;
   }
    
   /**
    * Never returns false: a present lock file or any other error records isPrePackRemoved as false
    * and throws, so a caller sees either true or an exception.
    */
   private boolean isPrePackageLockRemoved () throws Exception {
       boolean isPrePackRemoved = false;
       try {
            // Path is the home directory from AplusQSUtil, then bin, then prepackage.lock, joined
            // with the platform separator.
            String prepackFile = new StringBuilder().append(AplusQSUtil.getAplusHomeDir()).append(File.separator).append("bin").append(File.separator).append("prepackage.lock").toString();
            File f  = new File(prepackFile);
          
            ZRLogger.log(Level.INFO, "[QSsync]-isPrePackageLockRemoved isPrePackRemoved? {0}", f.exists());
            if(!f.exists()) {
                aplusQSUtil.addAplusAttribute("isPrePackRemoved", true);
                isPrePackRemoved = true;
            }
            else {               
               aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
               throw new Exception ("prepackage.lock not removed");
            }
        }
        catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: isPrePackageLockRemoved *** check failed due to...", e);
            aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
            throw e;
        }
       return isPrePackRemoved;
   }
    
   
   /**
    * Requires IsLoginDone from a successful initiate; otherwise it throws into its own catch,
    * which sets the internal-error message. Failures are logged and recorded, never thrown to the
    * caller.
    */
   public void invokeIntegration(HttpServletRequest request) {
       
       try {           
            boolean isLoginDone = aplusQSUtil.getBoolean("IsLoginDone");
            
            if(!isLoginDone) { //login not done yet!!
                               
                throw new Exception("unable to proceed with integration as login to aplus is failed");
            }
            
            ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
            
            zrConfigForm.setZROP(true);
            zrConfigForm.setURL(aplusQSUtil.getAPlusURL());
            
            String aplusAdminEmail = aplusQSUtil.getAplusAdminEmail();
            zrConfigForm.setRootUserEmailID(aplusAdminEmail);
            zrConfigForm.setRootUserATKey("admin");
            zrConfigForm.setResetATKey(true);
            zrConfigForm.setAccountsURL(aplusQSUtil.getAPlusURL()+"/iam");
            zrConfigForm.setTemplateEmailId("templates+user@example.com");
            // Name is a fixed prefix, the helpdesk name with spaces turned into underscores, and
            // the helpdesk id. The prefix is 30 characters, so a helpdesk named IT Support with id
            // 1 gives 42 characters and is kept whole, while longer names are cut at 50 and can
            // lose the id.
            String zrDataBaseName = "ME ServiceDesk Plus Analytics_"+zrHandler.getHelpDeskName(zrHandler.getCurrentHelpdeskID()).replace(" ", "_")+"_"+zrHandler.getCurrentHelpdeskID(); // db name is cut to 50 chars
            zrConfigForm.setZrDatabaseName(zrDataBaseName.substring(0, Math.min(zrDataBaseName.length(), 50)));
            
            int syncInterval = AplusQSUtil.syncInterval; // default syncInterval
            String interval = "";
            try {
                interval = aplusQSUtil.getString("syncInterval");
                // Missing, empty, zero or negative stored intervals become 1; a non-numeric value
                // makes parseInt throw, and the catch keeps the default from AplusQSUtil.
                if(interval == null || "".equals(interval) || Integer.parseInt(interval) <= 0) { interval = "1"; }
                syncInterval = Integer.parseInt(interval);
                ZRLogger.log(Level.INFO, "[QSsync]- invokeIntegration - syncInterval: {0} ", syncInterval);
            }
            catch(Exception e) {            
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration-get interval::", e);
            }
            
            Calendar calendar = new GregorianCalendar();
            // Data is synced from syncInterval years before now, e.g. an interval of 3 starts
            // exactly three calendar years earlier.
            calendar.add(Calendar.YEAR, -syncInterval);
            long fromDate = calendar.getTimeInMillis();     
            
            zrConfigForm.setFromDate(fromDate);        
            ZRLogger.log(Level.INFO, "[QSsync]  fromDate::: {0} ", fromDate);
            long stTime = System.currentTimeMillis();
            ZRLogger.log(Level.INFO, "[QSsync]  before calling zrconfigurator initDatySync at::: {0}", stTime);

            // Set before initDataSync runs, so isIntegrationEnabled starts checking even if the
            // call throws; IsZRInitCalled below is set only when it returns.
            aplusQSUtil.addAplusAttribute("IsDataSyncAPICalled", true);
            this.initDataSync(zrConfigForm,request,"saveandsync");
            
           
            ZRLogger.log(Level.INFO, "[QSsync]  after calling zrconfigurator initDatySync ");
            aplusQSUtil.addAplusAttribute("IsZRInitCalled", true);
            long edTime = System.currentTimeMillis();
            
            ZRLogger.log(Level.INFO, "[QSsync] after calling zrconfigurator initDatySync: {0}, :::: zrconf_sync_duration::: {1}", new Object[]{edTime, (edTime - stTime)});            
            
       }
       catch(Exception ex) {
           ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration:",ex);
           String errMsg = bnd.getString("qsetup.integ.failed")+" "+ bnd.getString("qsetup.failed.internal.error")+"<br>"+AplusQSUtil.supportZipMsg;
           aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
       }
   }
    
    /**
     * Meant to be called repeatedly; it does nothing until the run is marked initiated and the
     * sync API has been called.
     */
    public void isIntegrationEnabled () {
       
       try {
          if(aplusQSUtil.isIsIntegInitiated() && aplusQSUtil.getBoolean("IsDataSyncAPICalled")) { //integration process has been initiated..
                ZRLogger.log(Level.INFO, "[QSsync] isIntegrationEnabled() is true.. ");
                String dbID = aplusQSUtil.getDBIDZRConfigurationTable();
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_DB_ID", dbID);
                ZRLogger.log(Level.INFO, "[QSsync] *** dbID::: {0} ", dbID);
                // A positive numeric id marks success, switches currentAction to access and saves;
                // an empty id leaves the state unchanged, and a non-numeric or null one makes
                // parseInt throw into the catch, which only logs.
                if(!"".equals(dbID) && Integer.parseInt(dbID) > 0) { //sync done
                        ZRLogger.log(Level.INFO, "[QSsync]  INTEG COMLETE!!");
                        aplusQSUtil.addAplusAttribute("IS_QS_SUCCESS", true);
                        aplusQSUtil.addAplusAttribute("currentAction", "access");
                        aplusQSUtil.saveToJsonFile();
                        ZRLogger.log(Level.INFO, "[QSsync] APLUSQUICKSETUP IS SUCCESS!!!");
                }
          }
       }
       catch (Exception e) {
           ZRLogger.log(Level.SEVERE, "[QSsync]Err: 3 isIntegrationEnabled due to ",e);
       }
       
    }
    
    /**
     * Deletes the file named by the executablePath attribute if it exists; any failure is logged
     * and swallowed so it never stops the accessibility check.
     */
    private void removeAplusExe() {
        try{
            File file = new File(aplusQSUtil.getString("executablePath"));
            if(file.exists()){
                FileUtils.forceDelete(file);
            }
        }
        catch(Exception ex){
            ZRLogger.log(Level.INFO, "[QSsync]Err: unable to delete .");
        }
    }
    
    /**
     * Any HTTP response, whatever its status code, counts as reachable; only an exception from
     * executeMethod fails, and it is rethrown unchanged after logging.
     */
    public boolean isAplusAccessible () throws Exception {
        ZRLogger.log (Level.INFO, "[QSsync] isAplusAccessible() invoked..");
        boolean isSuccess = false;
        String url = aplusQSUtil.getAPlusURL();
        
        GetMethod method = new GetMethod(url);
        HttpClient httpclient = new HttpClient();
        
        try {
            
            httpclient.executeMethod(method);           
            // Runs only after the server has answered.
            removeAplusExe();
            isSuccess = true;
        }
        catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: in isAplusAccessible due to ", e);
            throw e;
        }
        finally {
            // Releases the connection on success and failure alike.
            method.releaseConnection();
        }
        return isSuccess;
    }
    
    /**
     * Saves right away, unlike the addAplusAttribute calls elsewhere that wait for a later
     * saveToJsonFile.
     */
    public void setIsIntegInitiated(boolean status) throws Exception{
        aplusQSUtil.addAplusAttribute("isIntegInitiated", status);
        aplusQSUtil.saveToJsonFile();
    }
    
    /**
     * Clears the run flags from the attribute store only; it calls no save, and leaves other keys
     * such as APLUS_INTEG_MESSAGE, loginProps and reportURL in place.
     */
    public void removeIntegAttributes() {
        aplusQSUtil.removeAplusAttribute("integ_status");
        aplusQSUtil.removeAplusAttribute("isIntegInitiated");
        aplusQSUtil.removeAplusAttribute("IsDataSyncAPICalled");
        aplusQSUtil.removeAplusAttribute("syncInitiatedAt");
        aplusQSUtil.removeAplusAttribute("IsLoginDone");        
        aplusQSUtil.removeAplusAttribute("IsZRInitCalled");
    }  
   
}// end of class
