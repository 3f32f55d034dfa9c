package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This LicenseExpireTask uses Task interface and overrides the 
 * executeTask() method as a means for the Scheduler to start 
 * this scheduled task.
 *
 * @see com.adventnet.taskengine.Task
 */
public class LicenseExpireTask implements Task {
	
	private Logger logger = Logger.getLogger(LicenseExpireTask.class.getName());
    private LicenseExpire licenseExpire = null;    
   /** 
    * Default constructor of the class.
    */
    public LicenseExpireTask() {    
        licenseExpire = licenseExpire.getInstance();
		logger.log(Level.INFO,"LicenseExpireTask instantiated. ");
    }      
   
	/**
	 * This method starts the execution of LicenseExpire  
	 * task and the call is invoked in the LicenseExpire class
	 *
	 * @param context the TaskContext
	 *
	 * @see com.adventnet.taskengine.TaskContext
	 * @see com.adventnet.servicedesk.task.LicenseExpire#CheckLicenseExpire
	 */		
    public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Executing License Expire Notification in thread : {0}",Thread.currentThread().getName());
		logger.log(Level.INFO,"LicenseExpireTask ---> executeTask() called ... ");
        licenseExpire.CheckLicenseExpire();
		try{
			logger.log(Level.INFO, "Starting METracker via schedule");
			if(!ServiceDeskUtil.isIT360) {
			ServiceDeskUtil.getInstance().startMETracker();
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while starting ME tracker", e);
		}
    }  
	
	  /**
		* This method is called when the task is stopped
	    * @see com.adventnet.taskengine.TaskContext		
	    */	
	public void  stopTask() {
		logger.log(Level.INFO,"LicenseExpireTask ---> stopTask() called ... ");
	}
	
}
