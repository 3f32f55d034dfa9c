/*
 * Runs as a scheduled task that uploads modified records to the reports server. It first loads the
 * helpdesk details, then starts an upload through the DataSyncer, but only when no upload is
 * already running and request migration has finished. Every failure is mapped to a localized
 * message plus an English log text and passed to stopSyncActivity. The finally block then clears
 * the new-module notification mark for the current helpdesk and the column alias cache.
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
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;

public class ZRScheduleDataUploader implements Task
{
	private ZRMEFrameWorkHandler zrHandler = null;
	private DataSyncer dataSync = null;
	
	/**
	 * Both fields come from shared accessors. If either lookup throws, the task object is never
	 * created.
	 */
	public ZRScheduleDataUploader() throws Exception
	{
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		dataSync = DataSyncer.getInstance();
	}
	
	public void executeTask(TaskContext context) 
	{
		HashMap userObject = (HashMap) context.getUserObject(); 
		String message = null;
		try
		{
			// A Current_Helpdesk entry in the user object takes priority. Otherwise the ID is
			// derived from the task input and the ZR database name is reset, which happens only on
			// this path.
			if(userObject != null && userObject.get("Current_Helpdesk") != null)
			{
				zrHandler.loadMDHDetails((Long)userObject.get("Current_Helpdesk"));
			}
			else
			{
				Long helpDeskID = zrHandler.getHelpDeskIDForTask(context.getTaskInputDO());
				zrHandler.loadMDHDetails(helpDeskID);
				ConfigurationInterface.getInstance().resetZRDatabasename();
			}
			ZRLogger.log(Level.INFO, "Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com", Thread.currentThread().getName());
			// The status is compared case-insensitively, so a status of "running" also skips this
			// run. A null status would raise a NullPointerException, which the generic catch
			// reports as a tool invocation error.
			if(!dataSync.getUploadStatus().equalsIgnoreCase("Running"))
			{
				if(zrHandler.isRequestMigrationCompleted())
				{
					try
					{
						dataSync.startUploadData(userObject);
					}
					catch (ServerException se)
					{
						// Only error code 7103 is recovered here by re-initiating the sync. Any
						// other ServerException is rethrown to the outer catch, which reports it
						// as invalid credentials.
						if(se.getErrorCode() == 7103)
						{
							ZRLogger.log(Level.INFO, "ZR Database not Found Error... Reinitiating the sync ", se);
							dataSync.reInitiateSync(userObject);
						}
						else
						{
							throw se;
						}
					}
				}
				else
				{
					ZRLogger.log(Level.INFO, "schedule has been hold because request migration didn't happen  in sdp");
				}
			}
			else
			{
				ZRLogger.log(Level.INFO, "Already an upload has been initiated, so try again after some time");
			}
		}
		catch(ServerException se)
		{
			try
			{
				// If the bundle lookup fails, message stays null and stopSyncActivity still runs
				// with only the English text.
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[]{ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label });
			}
			catch(Exception e)
			{
				ZRLogger.log(Level.INFO, "Exception in locale property key value ", e);
			}
			String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
			ZRLogger.log(Level.INFO, errorMessage, se);
			stopSyncActivity(message, errorMessage);
		}
		catch(UnknownHostException uhe)
		{
			try
			{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
			}
			catch(Exception e)
			{
				ZRLogger.log(Level.INFO, "Exception in locale property key value ::: ", e);
			}
			String errorMessage = "There is a problem with your internet connection, please try again later.";
			ZRLogger.log(Level.INFO, errorMessage, uhe);
			stopSyncActivity(message, errorMessage);
		}
		catch(IntegrationException integEx)
		{
			String errorMessage = null;
			// The exception carries a resource key. It is resolved twice: localized, with the
			// product name and support email filled in, and from the US bundle for the log.
			String keyForMessage = integEx.getErrorMessage();
			try
			{
				// The asset-build flag picks both the product label key and the support email key.
				String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
				String supportMailId = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "ae.robo.support.email" : "sdp.robo.support.email");
				message = zrHandler.getResourceBuldleString(keyForMessage,new Object[]{productName,supportMailId});
				errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
			}
			catch(Exception e)
			{
				ZRLogger.log(Level.INFO, "Exception in locale property key value ", e);
			}
			ZRLogger.log(Level.INFO, errorMessage, integEx);
			stopSyncActivity(message, errorMessage);
		}
		catch(Exception e)
		{
			String errorMessage = "Exception while invoking zoho analytics upload tool";
			try
			{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
			}
			catch(Exception e1)
			{
				ZRLogger.log(Level.INFO, "Exception in locale property key value ", e1);
			}
			ZRLogger.log(Level.INFO, errorMessage, e);
			stopSyncActivity(message, errorMessage);
		}
		finally
		{
			try
			{
				// Runs on success and on every failure path, so per-run state is cleared even
				// after errors.
				if(zrHandler.getCurrentHelpdeskID() != null)
				{
					TableModeler.getInstance().removeNewModuleNotificationSentHelpdesk(zrHandler.getCurrentHelpdeskID());
				}
				zrHandler.resetcolumnAliasCache();
			}
			catch(Exception e)
			{
				ZRLogger.log(Level.INFO, "Exception occurs reset cache of column aliases");
			}
		}
		ZRLogger.log(Level.INFO, "Zoho reports upload tool schedule is completed.");
	}
	

	/**
	 * An upload type of "Regular", in any case, stops a regular upload. A null or any other type
	 * is treated as an initial data upload. Failures are only logged, so executeTask always
	 * reaches its completion log.
	 */
	void stopSyncActivity(String message, String errorMessage)
	{
		String uploadType = dataSync.getUploadType();
		//Default considered as Initial Data Upload
		boolean isInitialDataUpload = Boolean.TRUE; 
		if(uploadType != null && uploadType.equalsIgnoreCase("Regular"))
		{
			isInitialDataUpload = Boolean.FALSE;
		}
		
		try
		{
			dataSync.stopUploadActivities(isInitialDataUpload, message, errorMessage);
		}
		catch (Exception e) 
		{
			ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e);
		}
	}


	/**
	 * Intentionally empty: an upload already in progress is not interrupted from here.
	 */
	public void stopTask()
	{
		
	}

}
