/*
 * Work-engine task that runs the AntiSamy clean pass of AntisamyUtil outside any caller
 * transaction. The current transaction is suspended before clean and resumed in finally, so
 * clean's database updates run apart from it and the caller's transaction is restored even when
 * clean fails. Every exception is printed to the stack trace and none reaches the work engine.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataAccess;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class AntisamyCleanTask implements Task {

    private Logger logger = Logger.getLogger(AntisamyCleanTask.class.getName());

    public AntisamyCleanTask() {
        logger.log(Level.INFO, "Antisamyclean Task instantiated");
    }

    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            Transaction txn = null;
            logger.log(Level.INFO, "Antisamy Cleaning SD started");
            try {
                txn = DataAccess.getTransactionManager().suspend();
                AntisamyUtil.getInstance().clean();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                DataAccess.getTransactionManager().resume(txn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTask() throws TaskExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
