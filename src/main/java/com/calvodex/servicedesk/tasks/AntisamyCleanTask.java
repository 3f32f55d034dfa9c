/*
 * Scheduled task that runs AntisamyUtil.clean outside the caller's transaction. It suspends the
 * current user transaction, cleans, then resumes that transaction in a finally block so it is
 * restored even when cleaning fails. Exceptions are printed rather than passed to the task engine.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Logger;

public class AntisamyCleanTask implements Task{
    
    private Logger logger = Logger.getLogger(AntisamyCleanTask.class.getName());
    
    public AntisamyCleanTask() {
        logger.log(java.util.logging.Level.INFO, "Antisamyclean Task instantiated");
    }

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            javax.transaction.Transaction txn = null;
            logger.log(java.util.logging.Level.INFO, "Antisamy Cleaning SD started");
            try {
                // Suspending first keeps updates made during clean out of the suspended
                // transaction.
                txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
                AntisamyUtil.getInstance().clean();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                ResourcesUtil.getInstance().getUserTransaction().resume(txn);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Stopping is not supported, and any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
