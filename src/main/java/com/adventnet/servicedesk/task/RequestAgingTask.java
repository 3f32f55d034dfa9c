/*
 * Scheduled task that runs the aging checks for resolved and denied requests outside any caller
 * transaction. The current user transaction is suspended first and resumed in the finally block,
 * so the checks never join it. Each check runs only when its own global configuration value
 * exists.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

/**
 * <p> This task closes resolved and denied requests automatically once their configured aging is reached
 */

public class RequestAgingTask implements Task 
{
   private static Logger logger = Logger.getLogger(RequestAgingTask.class.getName());

    public void executeTask(TaskContext context)
    {
        logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
        Transaction txn = null;
        try
        {
          // suspend returns the transaction bound to this thread, if there is one; with none, txn
          // stays null and the finally block resumes nothing.
          txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
          
          logger.log(Level.INFO, "executing task RequestAging");
            
          String closeResolvedRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");
            
          if( closeResolvedRequests != null )
          {
            // Both checks share one try block, so an exception here skips the denied-request check
            // and goes straight to the SEVERE log.
            WorkOrderUtil.getInstance().checkAgedRequests("CloseResolvedRequests");
          }  
            
          String closeDeniedRequests = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS", "CLOSE_REQUEST_ON_DENIAL");
          
          if( closeDeniedRequests != null )
          {
            WorkOrderUtil.getInstance().checkAgedRequests("CloseDeniedRequests");
          }  
        }
        catch(Exception exp)
        {
          logger.log(Level.SEVERE,"Exception executing task RequestAgingTask",exp);
        }
        finally
        {
            try
            {
                if (txn != null)
                {
                    // Resuming has its own try block, so a failure here is logged and is not
                    // thrown out of the task.
                    ResourcesUtil.getInstance().getUserTransaction().resume(txn);   
                    logger.log(Level.INFO, " Txn resumed after checkAged Request .....");
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception during resuming the Transaction ", ex);
            }
        } 
    }  
    
    public void stopTask()
    {
      
    }
}
