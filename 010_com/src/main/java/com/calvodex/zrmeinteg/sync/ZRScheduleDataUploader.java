/*
 * Runs as a scheduled task that uploads changed records to the report server. Each run sets the US
 * resource bundle, loads help-desk details, either from the task's user object or from its input
 * data object, and, in ZROP mode, probes the server version and skips the run if that fails or
 * comes back blank. It then starts an upload only if none is running and request migration is
 * complete. Each failure type is turned into a localized message and handed to stopSyncActivity. A
 * finally block clears the bundle and column-alias cache on every path, early returns included.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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

public class ZRScheduleDataUploader implements Task
{
    /**
     * Both fields are set in the constructor; if the framework implementation cannot be loaded the
     * constructor throws and the task object is never created.
     */
    private ZRMEFrameWorkHandler zrHandler = null;
    private DataSyncer dataSync = null;
	public ZRScheduleDataUploader() throws Exception{
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		dataSync = DataSyncer.getInstance();
	}

	public void executeTask(TaskContext taskc)
	{
		HashMap os = (HashMap)taskc.getUserObject();
		String message = null;
		try
		{
            // Paired with removeUSResourceBundle in the finally block, which also runs after the
            // early returns below.
            zrHandler.setUSResourceBundle();
            // With no help-desk ID in the user object, the ID comes from the task's input data
            // object and the report database name is reset. With one, only its details are loaded.
            if(os == null || os.get("Current_Helpdesk") == null) {
                Long helpDeskID = zrHandler.getHelpDeskIDForTask(taskc.getTaskInputDO());
                zrHandler.loadMDHDetails(helpDeskID);
                // Reset the db before processing a new task execution.
                ConfigurationInterface.getInstance().resetZRDatabasename();
            }else{
                zrHandler.loadMDHDetails((Long)os.get("Current_Helpdesk"));
            }

            // This inner catch takes any exception from the probe, including from isZROP, and
            // returns without calling stopSyncActivity, so an unreachable server skips this run
            // but leaves the schedule in place.
            try{
                if(ConfigurationInterface.getInstance().isZROP()){
                    String url = ZRConfigurator.getInstance().getServerURL();
                    //Check the service is up or not
                    String aplusVersion = ZRConfigurator.getInstance().getAplusVersion(url);
                    if(aplusVersion ==null || aplusVersion.trim().isEmpty()){
                        ZRLogger.log(Level.INFO,"APlus/ZROP service seems down (version is empty). Skipping scheduled sync task.");
                        return;
                    }
                }
            }catch(Exception ex){
                ZRLogger.log(Level.INFO,"APlus/ZROP service seems down (error while fetching version). Skipping scheduled sync task.", ex);
                return;
            }

			ZRLogger.log(Level.INFO,"Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com", Thread.currentThread().getName());
			// Status is compared case-insensitively, so "running" also counts as an upload in
			// progress and blocks a second one.
			if(!dataSync.getUploadStatus().equalsIgnoreCase("Running"))
			{
				if(zrHandler.isRequestMigrationCompleted()) {
					try{
						dataSync.startUploadData(os);
					}catch(ServerException se) {
						// Only error code 7103 leads to reInitiateSync; any other ServerException
						// is rethrown and handled by the outer ServerException catch below.
						if(se.getErrorCode() == 7103)
						{
							ZRLogger.log(Level.INFO,"ZR Database not Found Error... Reinitiating the sync ", se);
							dataSync.reInitiateSync(os);
						}else
							throw se;
					}
					
				}
				else 
                    ZRLogger.log(Level.INFO,"schedule has been hold because request migration didn't happen  in sdp");
			}
			else
			{
				ZRLogger.log(Level.INFO,"Already an upload has been initiated, so try again after some time");
			}
		}
		catch (ServerException se)
		{
			String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
            try{
                // If the lookup fails, message stays null and stopSyncActivity still runs with the
                // English errorMessage.
                message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials",new Object[]{ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label});
            }catch(Exception e){
                ZRLogger.log(Level.INFO,"Exception in locale property key value ", e);
            }
			
			ZRLogger.log(Level.INFO,errorMessage, se);
			stopSyncActivity(message, errorMessage);
			
		}
		
		catch(UnknownHostException uhe)
		{

		    try{
                message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
            }catch(Exception e){
                ZRLogger.log(Level.INFO,"Exception in locale property key value ::: ", e);
            }

			String errorMessage = "There is a problem with your internet connection, please try again later.";
			ZRLogger.log(Level.INFO,errorMessage, uhe);
			
			stopSyncActivity(message, errorMessage);
			
		}
		
		catch(IntegrationException integEx) {

            String errorMessage = null;

            // The exception carries a resource key; the localized text fills in the product name
            // and support email, each chosen by whether this is an asset build, and the US-bundle
            // text of the same key is used for the log.
            String keyForMessage = integEx.getErrorMessage();
            try {
                String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
                String supportMailId  = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "ae.robo.support.email" : "sdp.robo.support.email");
                message = zrHandler.getResourceBuldleString(keyForMessage,new Object[] {productName,supportMailId});
                errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
            } catch (Exception ex) {
                ZRLogger.log(Level.INFO,"Exception in locale property key value ",ex);
            }

            ZRLogger.log(Level.INFO,errorMessage, integEx);
            stopSyncActivity(message, errorMessage);
        }
		
		catch (Exception e)
		{
			// Catches anything not matched above, including a ClassCastException or
			// NullPointerException raised inside the try.
			String errorMessage = "Exception while invoking zoho analytics upload tool";

            try{
                message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
            }catch(Exception ex){
                ZRLogger.log(Level.INFO,"Exception in locale property key value ", ex);
            }
			
			ZRLogger.log(Level.INFO,errorMessage, e);
			
			stopSyncActivity(message, errorMessage);
			
		}finally {
            zrHandler.removeUSResourceBundle();
            try{
                // A failure here is logged without the exception, so the task's own outcome is
                // unaffected.
                zrHandler.resetcolumnAliasCache();
            }catch(Exception e){
                ZRLogger.log(Level.INFO,"Exception occurs reset cache of column aliases");
            }
        }
		
		// Reached only when the try block did not return early, so skipped runs do not log
		// completion.
		ZRLogger.log(Level.INFO,"Zoho reports upload tool schedule is completed.");
	}
	
	/**
	 * isUploadScheduler is true unless the upload type equals "Regular" in any case; a null type
	 * counts as scheduled. Example: "regular" gives false, "Initial" or null gives true.
	 * Exceptions from stopUploadActivities are logged and not rethrown.
	 */
	void stopSyncActivity(String message, String errorMessage)
	{
		String uploadType = dataSync.getUploadType();
		
		boolean isUploadScheduler = Boolean.TRUE;
		
		if(uploadType != null && uploadType.equalsIgnoreCase("Regular"))
		{
			isUploadScheduler = Boolean.FALSE;
		}
		
		try
		{
			dataSync.stopUploadActivities(isUploadScheduler, message, errorMessage);
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user", e);
		}
	}
	


	/**
	 * Does nothing, so a stop request does not interrupt an upload already running.
	 */
	public void stopTask()
	{
	}
}
