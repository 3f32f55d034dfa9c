/*
 * Runs the migration in WorkOrderToCIUtil.handleWO2CIMigration as a work engine task. The caller's
 * transaction is suspended while it runs and resumed afterwards, and any failure reaches the
 * engine as a TaskExecutionException.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataAccess;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class WoToCIUpdateTask implements Task{
    private Logger logger = Logger.getLogger(WoToCIUpdateTask.class.getName());
    public WoToCIUpdateTask(){
        logger.log(Level.INFO, "WoToCI Task instantiated");
    }
    
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            Transaction txn = null;
            logger.log(Level.INFO, "WoToCiMigration started");
            try {
                // Detaching the thread's current transaction lets the migration run outside the
                // caller's transaction; the suspended handle is kept in txn so it can be resumed
                // later.
                txn = DataAccess.getTransactionManager().suspend();
                WorkOrderToCIUtil.getInstance().handleWO2CIMigration();
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is rethrown so the outer catch wraps it for the work engine
                // instead of the task looking successful.
                throw e;
            } finally {
                // Runs on both success and failure, so the caller's transaction is always
                // reattached to the thread before control returns.
                DataAccess.getTransactionManager().resume(txn);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TaskExecutionException tee = new TaskExecutionException("WoToCiMigration failed");
            // The original exception is attached as the cause so its stack trace is kept inside
            // the task failure.
            tee.initCause(e);
            throw tee;
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
