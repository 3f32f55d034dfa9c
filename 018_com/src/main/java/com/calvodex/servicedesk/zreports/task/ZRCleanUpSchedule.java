package com.calvodex.servicedesk.zreports.task;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ZRCleanUpSchedule: The task cleans up old records in reports.zoho.com and
 * updates the shared users information in SDP.
 *
 */
public class ZRCleanUpSchedule implements Task{
	
	private Logger logger = Logger.getLogger(ZRCleanUpSchedule.class.getName());
	private ZRDataUploadUtil zrDataUtil = null;
	private SDResourceBundle bnd = null;
	
	/**
	 * The bundle is the default-locale one, so notification mail text does not follow any user's
	 * language.
	 */
	public ZRCleanUpSchedule() throws Exception{
		zrDataUtil =  ZRDataUploadUtil.getInstance();
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	}
	/**
	 * Cleans up the old records in reports.zoho.com and then fetches the shared users
	 * to update them in SDP. A mail notification is sent if either step fails.
	 */
	public void executeTask(TaskContext context){
		
		logger.log(Level.INFO, "Schedule zoho reports Clean Up task called. Going to clean up records in reports.zoho.com",Thread.currentThread().getName());
		// The two steps are independent. A cleanup failure is logged and mailed, and the
		// shared-user update still runs afterwards.
		try{
			zrDataUtil.cleanUpRecordsInZohoReports();
			logger.log(Level.INFO, "Zoho reports Clean up task is completed.");
		}catch(UnknownHostException uhe){
			uhe.printStackTrace();
			logger.log(Level.INFO, "There is a problem with your internet connection, please try again later.");
		}
		catch(Exception e){
			// Errors while writing the system log or sending the mail are caught and logged here.
			// This keeps the second step from being skipped.
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", "Sorry, Zoho Reports data cleanup is failed ======>>>>", "INFO", 2, 4);
                String title = bnd.getString("sdp.admin.zreports.retention.policy.notification.error.message.subject");
                String description = bnd.getString("sdp.admin.zreports.retention.policy.notification.error.message.description");
                zrDataUtil.sendZRMailNotification(title,description);
			}catch(Exception e1){
				logger.log(Level.INFO,"Exception in sending the mail to Zoho user that data cleanup failed in reports.zoho.com"+e.getMessage());
				e1.printStackTrace();
			}
		}
		
		/**
		 * Fetch the shared users from reports.zoho.com and update them in the ZRSharedUsers Table 
		 * to provide sharing functionality in zoho reports
		 */
		logger.log(Level.INFO, "Updating the shared user information in ZRSharedUsers table",Thread.currentThread().getName());
		// Same handling as the cleanup step: an unknown host is only logged, and any other failure
		// writes a system log entry and sends a notification mail.
		try{
            zrDataUtil.fetchAndUpdateZRSharedUsers();
            logger.log(Level.INFO, "Fetching shared users from reports.zoho.com and updating in SDP process is completed.");   
		}catch(UnknownHostException uhe){
			uhe.printStackTrace();
			logger.log(Level.INFO, "There is a problem with your internet connection, please try again later.");
		}
		catch(Exception e){
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", "Sorry, Fetching shared users from Zoho Reports and updating in SDP process is failed ======>>>>", "INFO", 2, 4);
                String title = bnd.getString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.subject");
                String description = bnd.getString("sdp.admin.zreports.shared.users.fetcing.notification.error.message.description");
                zrDataUtil.sendZRMailNotification(title,description);
			}catch(Exception e1){
				logger.log(Level.INFO,"Exception in sending the mail to Zoho user that data cleanup failed in reports.zoho.com"+e.getMessage());
				e1.printStackTrace();
			}
		}
		logger.log(Level.INFO, "Updating shared users details is completed.");    
	}
    /**
     * Nothing to stop for this task.
     */
	public void stopTask(){
	}

}
