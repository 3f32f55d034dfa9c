/*
 * Runs AntisamyNotificationUtil.clean, which can loop for up to five hours, outside the
 * transaction held by DataAccess's transaction manager. It suspends that transaction first and
 * resumes it in a finally block. Errors are printed and swallowed, so executeTask never reports a
 * failure to the task engine.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Logger;

public class AntisamyNotificationCleanTask implements Task{
    
    private Logger logger = Logger.getLogger(AntisamyNotificationCleanTask.class.getName());
    
    public AntisamyNotificationCleanTask() {
        logger.log(java.util.logging.Level.INFO, "Antisamyclean Task instantiated");
    }

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            javax.transaction.Transaction txn = null;
            logger.log(java.util.logging.Level.INFO, "Antisamy Notification Cleaning started");
            try {
                txn = DataAccess.getTransactionManager().suspend();
                // Suspending first keeps the cleanup's own updates out of the suspended
                // transaction.
                AntisamyNotificationUtil.getInstance().clean();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DataAccess.getTransactionManager().resume(txn);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Any call to stopTask throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
