/*
 * Scheduled task that runs two independent maintenance steps in order: purging records on the
 * remote reporting service through DataSyncer, then refreshing the stored shared-user information
 * through ZRConfigurator. Each step has its own try block, so a failed cleanup does not stop the
 * shared-user refresh. A failed host lookup only logs and mails a notice, while any other failure
 * also writes an audit entry before mailing. An exception raised while mailing is logged and
 * dropped. The constructor must run before executeTask, because it fills the static handler used
 * throughout.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.UnknownHostException;
import java.util.logging.Level;

public class ZRCleanUpSchedule implements Task{

    /**
     * Static, so every construction of this task overwrites the handler shared by all instances.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static SyncOperations dataSyncer = null;
    public ZRCleanUpSchedule() throws Exception
    {
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // This sets the facade's DataSyncer as a side effect, but executeTask calls DataSyncer
        // directly and does not read this field.
        dataSyncer = SyncOperations.getInstance();
    }
    @Override
    public void executeTask(TaskContext context) {
       
    	ZRLogger.log(Level.INFO, "Schedule zoho reports Clean Up task called. Going to clean up records in reports.zoho.com" , Thread.currentThread().getName());
        try
        {
        	// Resolving the help desk from the task input and loading its details both come before
        	// the cleanup call. If either throws, cleanup is skipped and the catches below handle
        	// the failure.
        	Long helpDeskID = zrHandler.getHelpDeskIDForTask(context.getTaskInputDO());
        	zrHandler.loadMDHDetails(helpDeskID);	
        	DataSyncer.getInstance().cleanUpRecordsInZohoReports();
                ZRLogger.log(Level.INFO, "Zoho reports Clean up task is completed.");
        }catch(UnknownHostException uhe)
        {
        	// This catch is listed before the general one, so a failed host lookup produces only
        	// log entries and the connectivity mail, with no audit record.
        	try
                { 
        		String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.retention.policy.notification.error.message.subject",new Object[]{ZRMEHandlerConstant.report_server_product_name});
        		String errorMessage = "There is a problem with your internet connection, please try again later. While performing the clean up schedule running";
        		ZRLogger.log(Level.INFO, errorMessage);
        		ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later. while performing the clean up schedule running", uhe);        		
        		sendMail(title, errorMessage);
                }
                catch(Exception e)
                {
                    ZRLogger.log(Level.INFO, "Exception in sending mail for unknownhostException", e);
                }
        }
        catch(Exception e)
        {
           // Any other cleanup failure is recorded in the audit log first, then mailed using the
           // resource-bundle subject and description.
           try
           { 
               zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", "Zoho Analytics data cleanup is failed ======>>>>", 1, 4);   
               String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.retention.policy.notification.error.message.subject",new Object[]{ZRMEHandlerConstant.report_server_product_name});
               String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.retention.policy.notification.error.message.description");
               ZRLogger.log(Level.INFO, "Exception in performing the clean up schedule running",e);
               sendMail(title, description);
           }
           catch(Exception ex)
           {
               ZRLogger.log(Level.INFO, "Exception in sending the mail to Zoho user that data cleanup failed in reports.zoho.com",ex);
           }
        }
        // This step runs whatever happened above and does not reload the help desk details; if the
        // load at the start threw, the refresh proceeds without them.
        ZRLogger.log(Level.INFO, "Updating the shared user information in ZRSharedUsers table" , Thread.currentThread().getName());
        try
        {
        ZRConfigurator.getInstance().fetchAndUpdateZRSharedUsers();
        ZRLogger.log(Level.INFO, "Fetching shared users from reports.zoho.com and updating in SDP process is completed.");
        }
        catch(UnknownHostException uhe)
        {            
            ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.  While fetching the license and shared user details", uhe);
            // Unlike the cleanup branch, the connectivity mail here reuses the same subject and
            // description keys as the general failure below.
            try
            {
                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.subject",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.description",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                sendMail(title, description);
            }
            catch(Exception ex)
            {
              ZRLogger.log(Level.INFO, "Exception in sending mail for unknownhostException", ex);  
            }
            
        }
        catch(Exception e)
        {
            try
            {
                // The audit entry uses the same fixed category and numeric arguments as the
                // cleanup failure.
                zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", "Fetching shared users from Zoho Analytics and updating in SDP process is failed ======>>>>", 1, 4);
                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.subject",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.description",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                ZRLogger.log(Level.INFO, "Exception in updaing plan info and shared user details ",e);
                sendMail(title, description);
            }
            catch(Exception ex)
            {                
                ZRLogger.log(Level.INFO, "Exception in sending mail for unknownhostException", ex); 
            }                
        }
        // Logged even when the refresh above failed, since both catches fall through to here.
        ZRLogger.log(Level.INFO, "Updating shared users details is completed.");
    }

    @Override
    public void stopTask() {
      
    }
    
    /**
     * Both steps send their notifications through this wrapper; it propagates mail failures, and
     * each call site catches them.
     */
    void sendMail(String title, String description) throws Exception
    {
    	IntegCommonUtil.getInstance().sendZRMailNotification(title, description);
    }   
}
