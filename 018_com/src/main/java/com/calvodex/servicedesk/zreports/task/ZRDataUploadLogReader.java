/*
 * Checks, on each scheduled run, the status XML file that the upload tool writes, and turns its
 * result into success or stop actions for the reports sync. The current transaction is suspended
 * first and resumed at the end, so the work runs outside the caller's transaction. While the
 * controller reports the tool as "Running", a run counter is compared with the configured minutes
 * to detect a tool that never writes its file. Each "upload" element is matched on status and
 * error code to choose a retry, a stop with a notification, or success handling. Success records
 * the sync time, re-enables the schedule and refreshes plan info.
 */
package com.calvodex.servicedesk.zreports.task;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.io.File;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZRDataUploadLogReader implements Task{
	/**
	 * The logger is created under the ZRScheduleDataUploader class name, so this task's records
	 * share that logger.
	 */
	private Logger logger = Logger.getLogger(ZRScheduleDataUploader.class.getName());
	private String rootUserEmailId = null;
	private ZRDataUploadUtil zrDataUtil = null;
	private ZRConfigurationController zrConfigController = null;
	private String uploadType = null;
	/**
	 * Starts true and is set false only when the controller's upload type is "Regular"; it tells
	 * stopUploadActivities and the success path whether this was the initial sync.
	 */
	private boolean isInitialDataUpload = Boolean.TRUE;
	private SDResourceBundle bnd = null;
	
	public ZRDataUploadLogReader() throws Exception{
		zrConfigController = ZRConfigurationController.getInstance();
		zrDataUtil = ZRDataUploadUtil.getInstance();
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	}
	
	@Override
	public void executeTask(TaskContext context) {
		Transaction txn1 = null;
		try{
			// If suspending fails, the task returns at once and never reaches the resume at the
			// end.
			txn1 = DataAccess.getTransactionManager().suspend();
		}catch(Exception e1){
			// The exception is raised and caught only to print a stack trace carrying this
			// message and the original cause. The task then returns without doing its work.
			try{
				throw new Exception("Exception in suspending sync log reader schedule transaction", e1);
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
		try {
			String logFile = zrDataUtil.getLogFileName();
			boolean isLogCheckerLimitReached = Boolean.FALSE;
			ReadOnlyMap<String, String> zrConfig = zrDataUtil.getZRConfiguredValues();
			rootUserEmailId = zrConfig.get("EmailID");
			HashMap clearList = zrDataUtil.getClearList();
			int totalMinutes = Integer.parseInt(zrConfig.get("Minutes"));
			// The counter is kept in the controller, so it grows across scheduled runs rather than
			// inside one call.
			int readCount = zrConfigController.getLogCheckerCount();
			zrConfigController.setLogCheckerCount(readCount+1);
			// Integer division sets the limit: with Minutes = 120 the limit is 24, so the run
			// where the stored count was 23 reaches it. With Minutes below 5 the limit is 0 and
			// the first run already reaches it.
			if(readCount+1 >= (totalMinutes/5)){
				isLogCheckerLimitReached = Boolean.TRUE;
			}
			
			File f = null;
			
			if(logFile != null){
				f = new File(logFile);
			}
			
			if(zrConfigController.isZRToolRunning().equalsIgnoreCase("Running")){
				// Finding the file clears the limit flag set above, so the timeout stop below
				// fires only while the file is still absent.
				if(f.exists()){
					isLogCheckerLimitReached = Boolean.FALSE;
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					// External entities and external DTDs are turned off so parsing the status
					// file reads only the local document.
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					docFactory.setExpandEntityReferences(false);
			        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			        Document doc = docBuilder.parse(logFile);
			        NodeList nodeList = doc.getElementsByTagName("upload");
			        
			        // The whole document is serialized back to text only so it can be logged
			        // between the start and end markers.
			        StringWriter stw = new StringWriter(); 
					Transformer serializer = TransformerFactory.newInstance().newTransformer();
			        serializer.transform(new DOMSource(doc), new StreamResult(stw));
			        // Read once before the loop, so every upload element is judged against the
			        // same retry state.
			        Boolean reAttemtStatus = zrDataUtil.getReAttemptStatus();
			        logger.log(Level.INFO, "====>>Zoho reports log status start<<=======\n"+stw.toString());
			        logger.log(Level.INFO, "====>>Zoho reports log status End<<=======");
			        
			        boolean uploadStatus = Boolean.TRUE;
			        uploadType = bnd.getString("sdp.admin.zreports.initialdatasync");
			        if(zrConfigController.getUploadType() != null && zrConfigController.getUploadType().equalsIgnoreCase("Regular")){
			        	uploadType = bnd.getString("sdp.admin.zreports.schedule.sync");
			        	isInitialDataUpload = Boolean.FALSE;
			        }
			        
			        // Branch order matters: the first-attempt network failure is tested before the
			        // repeated one, and it breaks out, so later elements are not examined after a
			        // retry is started.
			        for(int i=0;i<=nodeList.getLength()-1;i++){
			        	String table = nodeList.item(i).getAttributes().getNamedItem("status").getNodeValue();
			        	String errorCode= nodeList.item(i).getAttributes().getNamedItem("errorcode").getNodeValue();
			        	// A first failure with code 100001 waits ReAttempt_Minutes, deletes the
			        	// old status file, relaunches the tool with the same clear list and marks
			        	// the retry as used. This task thread is blocked for the whole wait.
			        	if("Failed".equalsIgnoreCase(table) && !reAttemtStatus && "100001".equalsIgnoreCase(errorCode)){
			        		int time = Integer.parseInt(zrDataUtil.getZReportsConfigDetails("ReAttempt_Minutes"));	
			        		// For example, ReAttempt_Minutes = 5 gives 5 * 60 * 1000 = 300000 ms.
			        		Thread.sleep(time * 60 * 1000);		//Here time is changed to milliseconds from minutes
			        		f.delete();
			        		zrDataUtil.invokeDataUploadTool(clearList);
			        		zrDataUtil.setReAttemptStatus(Boolean.TRUE);
			        		uploadStatus = Boolean.FALSE;
			        		break;
			        	}else if("Failed".equalsIgnoreCase(table) && reAttemtStatus && "100001".equalsIgnoreCase(errorCode)){
			        		uploadStatus = Boolean.FALSE;
			        		String keymessage = bnd.getString("sdp.admin.zreports.sync.failed.networkconnection.notification.message");
			        		String errorMessage = "The data has not been completely synchronized in Zoho Reports as network connection might has failed.";
			        		zrDataUtil.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
			        		zrDataUtil.setReAttemptStatus(Boolean.FALSE);
			        	}else if("Failed".equalsIgnoreCase(table) && "6001".equalsIgnoreCase(errorCode)){
			        		uploadStatus = Boolean.FALSE;
			        		String keymessage = bnd.getString("sdp.admin.zreports.dblimit.reached.notification.message");
			        		String errorMessage = "Zoho Reports DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data";
			        		zrDataUtil.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
			        	}else if("Failed".equalsIgnoreCase(table)){
			        		uploadStatus = Boolean.FALSE;
			        		String keymessage = bnd.getString("sdp.admin.zreports.unknown.error.notification.message");
			        		String errorMessage = "Data Synchronization is failed, data have not been completely synchronized in Zoho Reports due to an unknown error";
			        		zrDataUtil.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
			        	}
			        }
			        // Still true when no element had status "Failed", including a file with no
			        // upload elements.
			        if(uploadStatus){
			        	zrDataUtil.updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", zrDataUtil.getCurrentTime());
			        	zrConfigController.setZRToolRunningStatus("Success");
			        	// A scheduled sync clears the processed records; the initial sync instead
			        	// marks ZRInitialSync as done and mails the success notice.
			        	if (!isInitialDataUpload) {
			        		zrDataUtil.clearProcessedRecords(clearList);
						}else{
							zrDataUtil.updateZReportsDynamicValueDetails("ZRInitialSync", "Status", "true");
							String title = bnd.getString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
							String description = bnd.getString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
							zrDataUtil.sendZRMailNotification(title, description);
						}
						// The status file is removed so that the next check does not read the same
						// result again. If it cannot be deleted, the upload is stopped and the
						// schedule is not enabled again.
						if(!f.delete()){
			        		String keymessage = bnd.getString("sdp.admin.zreports.delete.error.status.file",new Object[]{f.getAbsolutePath()});
			        		String errorMessage = "Please check read and write permission of the file uploadstatus.xml under "+ f.getAbsolutePath();
			        		zrDataUtil.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
			        	}else{
			        		zrDataUtil.enableConfiguredZRScheduleDataUpload(zrConfig.get("EveryDay"));
			        	}
			        	ServiceDeskUtil.getInstance().populateSystemLog("ZReports","Zreports_Integ", uploadType + " data sync is Completed", "INFO", 2,4);
			        	// Plan info failures are only logged, so the sync already recorded as
			        	// successful is not undone.
			        	try{
			        		ZRDataUploadUtil.getInstance().fetchAndUpdateZRPlanInfo();
			        	}catch(ServerException se){
			    			se.printStackTrace();
			    			logger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials");
			    		}catch(UnknownHostException uhe){
			    			uhe.printStackTrace();
			    			logger.log(Level.INFO, "There is a problem with your internet connection, please try again later.");
			    		}catch(Exception e){
			    			e.printStackTrace();
			    			logger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection");
			    		}
			        	// Called with false here, as on the not-running path below.
			        	zrDataUtil.stopSyncSchedule(Boolean.FALSE);
			        }	        
				}else{
					logger.log(Level.INFO, logFile + " is not created in the specified location");
				}
				if(isLogCheckerLimitReached){
					// Recomputed from the controller because the field is set only inside the
					// file-found branch.
					isInitialDataUpload = !"Regular".equalsIgnoreCase(zrConfigController.getUploadType());
					String keymessage = bnd.getString("sdp.admin.zreports.sync.notresponding.morethan.twohours.error.message");
					String erroMessage = "Zoho Reports synchronization process is not responding for more than two hours";
					zrDataUtil.stopUploadActivities(isInitialDataUpload,keymessage,erroMessage);
				}
			}else{
				// When the tool is not running: if the initial sync has not completed, it is
				// stopped as an unknown-error failure of the initial sync; otherwise only the sync
				// schedule is stopped.
				if("false".equalsIgnoreCase(zrDataUtil.getZReportsZRDynamicValueInfo("ZRInitialSync", "Status"))){
					String errorMessage = "Data Synchronization is failed.<br>Data have not been completely synchronized in Zoho Reports due to an unknown error.";
					zrDataUtil.stopUploadActivities(Boolean.TRUE,bnd.getString("sdp.admin.zreports.unknown.error.notification.message",new Object[]{bnd.getString("sdp.admin.zreports.initialdatasync")}),errorMessage);
				}else{
					zrDataUtil.stopSyncSchedule(Boolean.FALSE);
				}
			}
		} catch (Exception e) {
			String message = bnd.getString("sdp.admin.zreports.logstatus.file.read.error");
			String errorMessage = "Exception in checking the status of data synchronization process into Zoho Reports.";
			// The exception message is searched for 100001 first, then 3000; any other message
			// keeps the generic file-read error.
			if(e.getMessage() != null && e.getMessage().contains("100001")){
				message = bnd.getString("sdp.admin.zreports.config.save.connection.error");
				logger.log(Level.INFO, "Network connection error");
				errorMessage = "Network connection error";
			}else if(e.getMessage() != null && e.getMessage().contains("3000")){
				message = bnd.getString("sdp.admin.zreports.invalid.credentials");
				logger.log(Level.INFO, "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details");
				errorMessage = "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details";
			}
			// A failure while stopping is only printed, so the transaction is still resumed below.
			try{
				e.printStackTrace();
				zrDataUtil.stopUploadActivities(isInitialDataUpload,message,errorMessage);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
		// Restores the transaction suspended at the start, on both the normal and the exception
		// path.
		try{
			DataAccess.getTransactionManager().resume(txn1);
		}catch(Exception e){
			try{
				throw new Exception("Exception in resume the log reader schedule transaction");
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}	
	@Override
	public void stopTask() {}
}
