/*
 * Task-engine job that runs the work-order-to-CI migration outside the caller's transaction. It
 * suspends the current user transaction, runs the migration, and resumes the suspended transaction
 * in a finally block. An exception from suspending or from the migration is printed and rethrown
 * as a RuntimeException, which the outer catch passes on. A checked exception raised while
 * resuming is printed and swallowed by the outer catch.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class WoToCIUpdateTask implements Task
{
    private Logger logger = Logger.getLogger(WoToCIUpdateTask.class.getName());
    
    public WoToCIUpdateTask() 
    {
     this.logger.log(Level.INFO, "WoToCI Task instantiated");   
    }
    
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException
    {
        try
        {
            Transaction txn = null;
            this.logger.log(Level.INFO, "WoToCiMigration started");
            try
            {
                // The transaction is suspended so that the migration's database work does not join
                // the task engine's transaction.
                txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
                WorkOrderToCIUtil.getInstance().handleWO2CIMigration();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                ResourcesUtil.getInstance().getUserTransaction().resume(txn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Stopping a running migration is not supported; any call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
