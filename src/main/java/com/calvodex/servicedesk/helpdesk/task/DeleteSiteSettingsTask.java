/*
 * Task-engine job that suspends the thread's current transaction and then resumes it in finally,
 * logging each stage; no other work runs between the two calls.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class DeleteSiteSettingsTask implements Task{
	
	private Logger logger = Logger.getLogger(DeleteSiteSettingsTask.class.getName());

	public DeleteSiteSettingsTask() {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
    public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"DeleteSiteSettingsTask ---> executeTask() called ... ");
		Transaction txn = null;
        try {
            // Only this call is inside the try, so the catch below handles a failed suspend, and
            // it logs that failure at INFO.
            txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
    	} 
    	catch (Exception e) {
    		logger.log(Level.INFO, "Exception while deleting site entries", e);
    	} 
    	finally {
    		try {
    			// Runs even when suspend failed, in which case txn is still null.
    			ResourcesUtil.getInstance().getUserTransaction().resume(txn);
    		} 
    		catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		logger.log(Level.INFO, "WorkEngine's Default Transaction resumes."); //No I18N
    	}

		logger.log(Level.INFO,"DeleteSiteSettingsTask ---> finished... "); // No I18N
   
	}

	@Override
    public void stopTask() {
		logger.log(Level.INFO," ---> stopTask() called ... ");
	}

   
}
