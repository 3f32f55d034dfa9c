/*
 * Runs the scheduled data upload: unless the controller reports the tool as "Running", it hands
 * the task's object store to dataPopulation. The current transaction is suspended before the work
 * and resumed after it. Server errors, unknown hosts and other exceptions are each mapped to a
 * bundle message and a text, then passed to stopSyncActivity, which chooses initial or regular
 * handling from the controller's upload type and calls stopUploadActivities.
 */
package com.calvodex.servicedesk.zreports.task;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class ZRScheduleDataUploader implements Task{
	private Logger logger = Logger.getLogger(ZRScheduleDataUploader.class.getName());
	private ZRConfigurationController zrController = null;
	private ZRDataUploadUtil zrDataUtil = null;
	private SDResourceBundle bnd = null;
	
	public ZRScheduleDataUploader() throws Exception{
		zrController = ZRConfigurationController.getInstance();
		zrDataUtil = ZRDataUploadUtil.getInstance();
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	}
	
	@Override
	public void executeTask(TaskContext context) {
		Transaction txn1 = null;
		try{
			// On failure the trace is printed and the method goes on with txn1 still null, unlike
			// the log reader, which returns.
			txn1 = DataAccess.getTransactionManager().suspend();
		}catch(Exception e1){
			try{
				throw new Exception("Exception in suspending regular sync schedule transaction");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		ObjectStore os = context.getObjectStore();
		String message = null;
		logger.log(Level.INFO, "Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com", Thread.currentThread().getName());
		try {
			logger.log(Level.INFO, "Executing Schedule zoho reports data uploader in thread : {0}", Thread.currentThread().getName());
			// Skipping while the tool is "Running" keeps a second upload from starting over one in
			// progress.
			if(!zrController.isZRToolRunning().equalsIgnoreCase("Running")){
				zrDataUtil.dataPopulation(os);
			}else{
				logger.log(Level.INFO, "Already an upload has been initiated, so try again after some time");
			}
		}catch(ServerException se){
			se.printStackTrace();
			message = bnd.getString("sdp.admin.zreports.invalid.credentials");
			String errorMessage = "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details";
			logger.log(Level.INFO, "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details");
			stopSyncActivity(message,errorMessage);
		}catch(UnknownHostException uhe){
			uhe.printStackTrace();
			message = bnd.getString("sdp.admin.zreports.network.connection.error");
			String errorMessage = "There is a problem with your internet connection, please try again later.";
			logger.log(Level.INFO, "There is a problem with your internet connection, please try again later.");
			stopSyncActivity(message,errorMessage);
		}catch(Exception e){
			e.printStackTrace();
			String errorMessage = "Exception while invoking zoho reports upload tool";
			// As in the log reader, 100001 is checked before 3000; anything else is reported as a
			// tool invocation error.
			if(e.getMessage() != null && e.getMessage().contains("100001")){
				message = bnd.getString("sdp.admin.zreports.config.save.connection.error");
				logger.log(Level.INFO, "Network connection error");
				errorMessage = "Network connection error";
			}else if(e.getMessage() != null && e.getMessage().contains("3000")){
				message = bnd.getString("sdp.admin.zreports.invalid.credentials");
				logger.log(Level.INFO, "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details");
				errorMessage = "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the root user email , Auth Token key and proxy details";
			}else{
				message = bnd.getString("sdp.admin.zreports.error.tool.invocation");
				logger.log(Level.INFO, "Exception while invoking zoho reports upload tool",e.getMessage());
			}
			stopSyncActivity(message,errorMessage);
		}
		logger.log(Level.INFO, "Zoho reports upload tool schedule is completed.");
		try{
			// Runs whether the upload succeeded or failed, since every exception is caught above.
			DataAccess.getTransactionManager().resume(txn1);
		}catch(Exception e){
			try{
				throw new Exception("Exception in resume the regular sync schedule transaction");
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}	
	// Used to invoke in exception cases like credentials are invalid, network connection error, unInitialized tool etc.
	private void stopSyncActivity(String message,String errorMessage){
		String uploadType = zrController.getUploadType();
		// Any type other than "Regular", including null, is handled as the initial upload.
		boolean isInitialDataUpload = Boolean.TRUE;
		if(uploadType != null && uploadType.equalsIgnoreCase("Regular")){
			isInitialDataUpload = Boolean.FALSE;
		}
		try{
			// Failures while stopping are logged and swallowed so executeTask can still resume its
			// transaction.
			zrDataUtil.stopUploadActivities(isInitialDataUpload, message, errorMessage);
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user"+e.getMessage());
		}
	}
	@Override
	public void stopTask() {}
}
