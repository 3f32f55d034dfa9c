/*
 * Runs as a task-engine job that checks on an upload already in progress by reading the upload
 * status XML file, and then records success, retries once, or stops the sync with a notification.
 * executeTask loads the helpdesk details first. It treats the run as a regular upload when
 * DataSyncer has a clear list, and counts checks so that a sync that runs too long is stopped.
 * When the status file exists and DataSyncer reports Running, each upload element is checked for
 * failure codes. With no failure, the last-success time, schedules, mail, audit log and plan info
 * are updated and the file is deleted. Each exception type that reaches the outer handlers is
 * turned into a localized message plus an English message for stopUploadActivities.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Cron request to execute data uploading process to ZR.
 *
 ***/


public class ZRDataUploadLogReader implements Task {
 
  private String uploadType = null;
  private boolean isInitialDataUpload = Boolean.TRUE;
  /**
   * Static, so each construction of this task reassigns the handler shared by all instances.
   */
  private static  ZRMEFrameWorkHandler zrHandler = null;
  private ConfigurationInterface zrConfigurator = null;
  private DataSyncer dataSync = null;
  private IntegCommonUtil commonUtil = null;
        
 /**
  * Only fetches shared singletons; all real work happens in executeTask.
  */
 public ZRDataUploadLogReader() throws Exception
 {
    zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
    dataSync = DataSyncer.getInstance();
    zrConfigurator = ConfigurationInterface.getInstance();
    commonUtil = IntegCommonUtil.getInstance();
 
}

   public void executeTask(TaskContext context)  {
        try {
         

			 // A Current_Helpdesk entry in the user object takes priority; otherwise the helpdesk
			 // is resolved from the task input.
			 HashMap userObject = (HashMap)context.getUserObject();
		    if (userObject != null && userObject.get("Current_Helpdesk") != null)
		    {
		    	 zrHandler.loadMDHDetails((Long) userObject.get("Current_Helpdesk"));
            } 
		    else 
		    {
		    	Long helpDeskID = zrHandler.getHelpDeskIDForTask(context.getTaskInputDO());
		    	zrHandler.loadMDHDetails(helpDeskID);
		    }
        String logFile = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
		  HashMap clearList = dataSync.getClearList();
		   
			 HashMap zrConfig = zrConfigurator.getConfiguredValues();
			
			if(clearList != null)
			{
				isInitialDataUpload = Boolean.FALSE;
			}
			// Minutes must be a numeric string; otherwise parseInt throws and the generic handler
			// at the end stops the upload.
			int exitTimeValue = Integer.parseInt((String) zrConfig.get("Minutes"));
			int readCount =dataSync.getLogCheckerCount();
			 if(userObject != null && !(Boolean)userObject.get("isAsynchronous"))
			 {
			       dataSync.setLogCheckerCount(readCount + 1);
			  } 
			uploadType= zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
			 
                if(dataSync.getUploadType() != null && dataSync.getUploadType().equalsIgnoreCase("Regular")){
					uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
                  
                }
                if (readCount + 1 <= exitTimeValue / 5) {

					File statusFile = null;
									
					if (logFile != null) {
						statusFile = new File(logFile);
						}
						
						   if (statusFile != null && dataSync.getUploadStatus().equalsIgnoreCase("Running")) {
						

							if (statusFile.exists()) {
							 
							
 							   DocumentBuilderFactory docFactory = DocumentBuilderFactory
 									   .newInstance();
							   // These settings stop the parser from resolving external entities,
							   // XInclude references or entity expansions found in the status
							   // file.
							   docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							   docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							   docFactory.setXIncludeAware(false);
							   docFactory.setExpandEntityReferences(false);
							   DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
							  Document doc = docBuilder.parse(logFile);
							 NodeList nodeList = doc.getElementsByTagName("upload");
							  StringWriter writer = new StringWriter();
							  Transformer serializer = TransformerFactory.newInstance()
							          .newTransformer();
						 serializer.transform(new DOMSource(doc), 
						           new StreamResult(writer));
							  // This is read once before the loop. A retry started by one entry
							  // ends the pass.
							  Boolean reAttemtStatus = dataSync.getReAttemptStatus() ;
							  ZRLogger.log(Level.INFO,"====>>Zoho reports log status start<<=======\n"+ writer.toString());
							    // Stays true unless some upload element reports Failed; statuses
							    // other than Failed leave it unchanged.
							    boolean uploadStatus = Boolean.TRUE;
 							 for(int i=0;i<=nodeList.getLength() - 1 ; i++) {
								 
									 // Each upload element must carry status, errorcode and cause.
									 // If one is missing, getNamedItem returns null, the call
									 // throws, and the generic handler runs.
									 String status = nodeList.item(i).getAttributes().getNamedItem("status").getNodeValue();
									 String errorCode =  nodeList.item(i).getAttributes().getNamedItem("errorcode").getNodeValue();
									 String errorCase =  nodeList.item(i).getAttributes().getNamedItem("cause").getNodeValue();
									 
									 
									 									 
									 // On the first 100001 failure, the task thread sleeps,
									 // deletes the stale status file and relaunches the upload
									 // tool. It then marks the retry and leaves the loop, so the
									 // success block is skipped. With ReAttempt_Minutes "5", the
									 // sleep is 5*60*1000 = 300000 ms.
									 if("Failed".equalsIgnoreCase(status) && !reAttemtStatus && "100001".equalsIgnoreCase(errorCode)) {
										int time = Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
							 			Thread.sleep(time*60*1000);
										statusFile.delete();
						 				dataSync.invokeDataUploadTool(clearList);
										dataSync.setReAttemptStatus(Boolean.TRUE);
										uploadStatus = Boolean.FALSE;
										break;
 								} else if ("Failed".equalsIgnoreCase(status) && reAttemtStatus && "100001".equalsIgnoreCase(errorCode)) {
									
 									// A 100001 failure after the retry stops the sync with a
 									// network message. It also clears the retry flag so that a
 									// later upload can retry again.
 									uploadStatus = Boolean.FALSE;
									String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message", new Object[] { ZRMEHandlerConstant.report_server_product_name });
									String errorMessage = "The data has not been completely synchronized in Zoho Analytics as network connection might has failed.";
									dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
									dataSync.setReAttemptStatus(Boolean.FALSE);
								}else if ("Failed".equalsIgnoreCase(status) && "6001".equalsIgnoreCase(errorCode)) {
									
 									// Code 6001 is handled whatever the retry flag is. Failures do
 									// not break the loop, so each failed element triggers its own
 									// stopUploadActivities call.
 									uploadStatus = Boolean.FALSE;
									String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message", new Object[] { ZRMEHandlerConstant.report_server_product_name });
									String errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
									dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
								}else if ("Failed".equalsIgnoreCase(status)) {
									
 									uploadStatus = Boolean.FALSE;
									String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message", new Object[] { ZRMEHandlerConstant.report_server_product_name });
									String errorMessage = "Data Synchronization is failed, data have not been completely synchronized in Zoho Analytics due to an unknown error.";
	
									dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
								}
							   
							   
 							}
	 
						
						if(uploadStatus) {
							// Record the time of the last successful sync.
							dataSync.updateLastSuccSynctime(commonUtil.getCurrentTime());
							// The regular sync schedule is named per helpdesk. It is recreated
							// here if it is not enabled.
							if(!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" +zrHandler.getCurrentHelpdeskID())) {
								dataSync.reIinitiateSyncSchedule();
							}
							
							
							if(!isInitialDataUpload){
								// On regular uploads the records gathered in the clear list are
								// removed now that they have been uploaded.
								dataSync.clearProcessedRecords(clearList);
							} else  {
								dataSync.updateInitialSyncStatus("true");
								String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
								String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
								// isZROP switches the success mail to a different pair of subject
								// and description texts.
								if(zrConfigurator.isZROP()) 
								{
									title = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
 									description = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
								}
								IntegCommonUtil.getInstance().sendZRMailNotification(title,description);
								
							}
							// If the status file cannot be deleted, stopUploadActivities is called
							// with a permission message, and the steps below still run afterwards.
							if (!statusFile.delete()) {
								
								String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.delete.error.status.file");
								String errorMessage = "Please check read and write permission of the file uploadstatus.xml under the installed servicedesk directory";
								dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
			                 }
							dataSync.updateSyncStatus("Success");
							dataSync.setZRToolRunningStatus("Success");
							zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ",uploadType + " data sync is Completed", 2, 4);
		 					// Plan-info refresh failures are only logged, so they never undo the
		 					// completed sync.
		 					try {
		 					   ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
	                        }
	                        catch(ServerException se) {		    
	                            ZRLogger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials", se);
	                        }
	                        catch(UnknownHostException uhe) {		    
	                            ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.", uhe);
	                        }
	                        catch(Exception e) {		    
	                            ZRLogger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection", e);
	                        }
							dataSync.stopSchedule(Boolean.FALSE);
							// Start the retention policy schedule if it is not running yet.
							if(!zrHandler.isScheduleEnabled("ZRCleanUpSchedule_" +zrHandler.getCurrentHelpdeskID())) {
								zrConfigurator.scheduleTheRetentionPolicy(null);
							}
						}
					} else {
						ZRLogger.log(Level.FINE,logFile+ " is not created in the specified location");
						ZRLogger.log(Level.INFO, "UploadStatus.xml is not created in the specified location");
					}
				} else {
					// This is reached when there is no log path or the upload is not Running. If
					// the initial sync never completed, the run is stopped as an initial upload
					// with the unknown-error text; otherwise only the schedule is stopped.
					if(!dataSync.getInitialSyncstatus()) {
						String errorMessage ="Data Synchronization is failed.<br>Data have not been completely synchronized in Zoho Analytics due to an unknown error.";
						dataSync.stopUploadActivities(Boolean.TRUE,zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message", new Object[] { zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync") }), errorMessage);
					} else {
						dataSync.stopSchedule(Boolean.FALSE);
					}
				}
			} else {
				String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.notresponding.morethan.twohours.error.message", new Object[] { ZRMEHandlerConstant.report_server_product_name });
				String erroMessage = "Zoho Analytics synchronization processis not responding for more than two hours";
				dataSync.stopUploadActivities(isInitialDataUpload,keymessage,erroMessage);
			}
        }
        catch(ServerException se) {
	    	 // Each handler wraps stopUploadActivities in its own try. A failure while stopping is
	    	 // only logged, and the original exception is still logged after it.
	    	 try {
	    		String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[] { ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label});
	    	 	String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
	    	 	dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
  			} catch(Exception e) {
	    	 	ZRLogger.log(Level.INFO, "Exception stopping upload activity " , e);
			}
	        ZRLogger.log(Level.INFO, "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details" , se);
        }
        catch(UnknownHostException uhe) {
        		
				try {
					String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
					String errorMessage = "There is a problem with your internet connection, please try again later.";
                   dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
				} catch(Exception e) {
	    	 		ZRLogger.log(Level.INFO, "Exception stopping upload activity " , e);
				}
				ZRLogger.log(Level.INFO, "Exception in SDP Zoho Reports Synching unknownhostException" , uhe);
	    	} 
        catch(IntegrationException integEx) {
				// IntegrationException carries a resource key. It is resolved once in the user's
				// locale and once in US English for the error text.
				String keyForMessage = integEx.getErrorMessage();
				try { 
					String message = zrHandler.getResourceBuldleString(keyForMessage);
					String errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
                   dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
				} catch(Exception e) {
					ZRLogger.log(Level.INFO, "Exception in stopping upload activity " , e);
				}
		        ZRLogger.log(Level.INFO, "Exception in SDP Zoho Reports Synching integration Exception" , integEx);
	    	} catch(Exception e) {
				try {
					String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.logstatus.file.read.error", new Object[] { ZRMEHandlerConstant.report_server_product_name});
					String errorMessage = "Exception in checking the status of data synchronization process into Zoho Analytics.";
					dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
				}catch(Exception e1) {
	    	 		ZRLogger.log(Level.INFO, "Exception in stopping upload activity " , e1);
				}
	    			
	    		ZRLogger.log(Level.INFO, "Exception in SDP Zoho Reports while reading uploadstatus.xml file" , e);
			} 
    	}  
	

/**
 * Does nothing, so it does not interrupt a retry sleep in progress inside executeTask.
 */
public void stopTask() {
	}

}
