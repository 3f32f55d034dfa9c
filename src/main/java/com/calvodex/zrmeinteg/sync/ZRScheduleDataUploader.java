/*
 * Runs as a task-engine job that starts a scheduled upload through DataSyncer unless one is
 * already Running. It loads the helpdesk from the user object or from the task input; on the
 * task-input path it also resets the ZR database name. If database credentials are configured it
 * calls startUploadData, and a ServerException with error code 7103 makes it re-initiate the sync
 * instead of failing. Credentials that are not configured stop the sync directly. Exceptions
 * reaching the outer handlers are mapped to a message and passed to stopSyncActivity, which
 * derives initial or regular mode from DataSyncer's upload type.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * 
 * 
 * Cron request to execute data uploading process to ZR.
 * 
 *  
 *
 ***/


public class ZRScheduleDataUploader implements Task {
 
	
	private static  ZRMEFrameWorkHandler zrHandler = null;
  private DataSyncer dataSync = null;
	
	
	
	/**
	 * Assigns the static handler shared by all instances, then caches the DataSyncer singleton.
	 */
	public ZRScheduleDataUploader()throws Exception{
   zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
    dataSync = DataSyncer.getInstance();
	}
	
  public void executeTask(TaskContext context){
      HashMap userObject = (HashMap)context.getUserObject();
   String message = null;
   try {
     if(userObject != null && userObject.get("Current_Helpdesk") != null)
     {
        zrHandler.loadMDHDetails((Long) userObject.get("Current_Helpdesk"));
     } 
     else
     {
     	Long helpDeskID = zrHandler.getHelpDeskIDForTask(context.getTaskInputDO());
        zrHandler.loadMDHDetails(helpDeskID);
        // The database name is reset only when the helpdesk comes from the task input, not when it
        // comes from the user object.
        ConfigurationInterface.getInstance().resetZRDatabasename();
     }
   									
				ZRLogger.log(Level.INFO, "Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com",Thread.currentThread().getName());
				ZRLogger.log(Level.INFO, "Executing Schedule zoho reports data uploader in thread : {0}",Thread.currentThread().getName());
				// This is the same Running status that ZRDataUploadLogReader checks. While it
				// holds, this run only logs and does nothing else.
				if (!dataSync.getUploadStatus().equalsIgnoreCase("Running")) {
					if(ZRConfigurator.getInstance().isDBCredentialsConfigured()){
            try {
                dataSync.startUploadData(userObject);
            } 
            catch (ServerException se ) {
               // Error 7103 is treated as a missing ZR database, and the sync is re-initiated with
               // the same user object. Any other server error is rethrown to the credentials
               // handler below, and so are exceptions thrown by reInitiateSync.
               if(se.getErrorCode() == 7103) {
                  ZRLogger.log(Level.INFO,"ZR Database not Found Error... Reinitiating the sync ",se);
                  dataSync.reInitiateSync(userObject);
               }
               else {
                  throw se;
               }
            }
         }else{
            String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.modified.datapopulation.notstarted.notification.description");
            String errorMessage ="Regular data sync schedule is stopped due to the database is not copied or DBCredentials are not copied in Zoho Analytics";
            ZRLogger.log(Level.INFO,errorMessage);
            // The stop is always issued as an initial upload here, whatever DataSyncer's upload
            // type is.
            DataSyncer.getInstance().stopUploadActivities(Boolean.TRUE,description,errorMessage);
         }
				}else{
					ZRLogger.log(Level.INFO,"Already an upload has been initiated, so try again after some time");
				}
        
			}catch (ServerException se) {
			  // If the resource lookup fails, message stays null and stopSyncActivity is still
			  // called with it.
			  try {
			      message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[] { ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label});
			  } catch(Exception e1) {
          ZRLogger.log(Level.INFO,"Exception in locale property key value ",e1);
        }
				String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
			 	ZRLogger.log(Level.INFO,errorMessage, se);
				stopSyncActivity(message,errorMessage);
      } 
      catch(UnknownHostException uhe) {
      		try {
          		message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
			} catch(Exception e1) {
          ZRLogger.log(Level.INFO,"Exception in locale property key value ::: ",e1);
        }
			 String errorMessage = "There is a problem with your internet connection, please try again later.";
			 ZRLogger.log(Level.INFO,errorMessage, uhe);
			 stopSyncActivity(message,errorMessage);
		} 
      catch(IntegrationException integEx) {
		  // If the key lookup fails, errorMessage stays null, and that null is both logged and
		  // passed on.
		  String errorMessage = null;
			String keyForMessage = integEx.getErrorMessage();
			try { 
				message = zrHandler.getResourceBuldleString(keyForMessage);
				errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
			} catch(Exception e1) {
        ZRLogger.log(Level.INFO,"Exception in locale property key value ",e1);
			}
	    ZRLogger.log(Level.INFO,errorMessage,integEx);
      stopSyncActivity(message,errorMessage);
	    } catch (Exception e){
		  String errorMessage = "Exception while invoking zoho analytics upload tool";
		  try {
     			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
		  } catch(Exception e1) {
        ZRLogger.log(Level.INFO,"Exception in locale property key value ",e1);
		  }
		    ZRLogger.log(Level.INFO,errorMessage,e);
          stopSyncActivity(message,errorMessage);
          
		  }
	  // Logged after every path, including handled failures and the Running skip.
	  ZRLogger.log(Level.INFO, "Zoho reports upload tool schedule is completed.");
	 }
  
  /**
   * Starts from initial mode and switches to regular only for an upload type of "Regular",
   * case-insensitive; a null type counts as initial. Exceptions from stopUploadActivities are
   * logged and swallowed, so executeTask never throws from its handlers.
   */
  void stopSyncActivity(String message, String errorMessage) {
      String uploadType = dataSync.getUploadType();
      boolean isInitialDataUpload = Boolean.TRUE;   // Whether the current upload is the initial data migration or a regular scheduled upload.
          if (uploadType != null && uploadType.equalsIgnoreCase("Regular")) {
              isInitialDataUpload = Boolean.FALSE;
          }
      try {
          dataSync.stopUploadActivities(isInitialDataUpload, message, errorMessage);
      }
      catch(Exception e){
          ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user",e);
      }

  }

/**
 * Does nothing; cancelling the task has no effect on an upload already started.
 */
public void stopTask() {
 }

}
