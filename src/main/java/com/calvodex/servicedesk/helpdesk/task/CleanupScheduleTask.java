/*
 * Scheduled task that first runs the general cleanup. It then suspends the thread's current
 * transaction and, with no transaction attached, runs the product overview schedule, the event
 * schedule, expired-event deletion and old-record cleanup. Finally it resumes the suspended
 * transaction. Exceptions are logged or printed rather than thrown to the task engine.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.overview.OverviewUtil;
import com.calvodex.servicedesk.utils.CleanupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class CleanupScheduleTask implements Task{
	
	private Logger logger = Logger.getLogger(CleanupScheduleTask.class.getName());
    
    public CleanupScheduleTask() {
    	logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"CleanupScheduleTask ---> executeTask() called ... ");
        try {
            // This runs before the suspend, so it executes inside whatever transaction is attached
            // to the thread; a failure here is only printed and does not stop the steps below.
            CleanupUtil.getInstance().executeCleanupAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO,"CleanupScheduleTask ---> finished ... ");
        logger.log(Level.INFO,"CacheStatisctics data count collection task  ---> starting ... ");
        Transaction txn = null;
        // These steps run in order, each in its own try block, so an exception in one does not
        // skip the rest. Resume in finally still runs.
        try {
            // suspend() detaches the current transaction from this thread and returns it, or null
            // when none is attached; the result is kept so finally can resume it.
            txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
            try {
                OverviewUtil.productOverviewSchedule();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception during productOverviewSchedule",e);
            }
            try {
                EventNotificationUtil.getInstance().eventSchedule();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception during eventSchedule",e);
            }
            try {
                EventNotificationUtil.getInstance().deleteExpiredEvents();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception during deleteExpiredEvents",e);
            }
            try {
                EventNotificationUtil.getInstance().cleanUpOldRecords();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception during cleanUpOldRecords",e);
            }
    	} catch (Exception e) {
            // Reached only when the suspend call fails, because each step below it catches its own
            // exceptions; in that case all four steps are skipped.
            logger.log(Level.SEVERE,"Exception while suspending the transaction during productOverviewSchedule",e);
    	} finally {
            try {
            	// Runs whether or not suspend succeeded, so a failed suspend passes a null txn
            	// here.
            	ResourcesUtil.getInstance().getUserTransaction().resume(txn);
    		} catch (Exception ex) {
                logger.log(Level.SEVERE,"Exception while resuming the transaction during productOverviewSchedule : {0}",ex.getMessage());
                ex.printStackTrace();
    		}
            logger.log(Level.INFO,"WorkEngine's Default Transaction resumes."); //No I18N
    	}
        logger.log(Level.INFO,"CacheStatisctics data count collection task  ---> finished ... ");
    }
        
    
    @Override
    public void stopTask() {
		logger.log(Level.INFO,"CleanupScheduleTask ---> stopTask() called ... ");
    }
    
}
