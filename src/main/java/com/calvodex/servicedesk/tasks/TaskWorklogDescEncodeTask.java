/*
 * Task-engine job that runs TaskWorklogDescEncodeUtil.clean once per execution. It writes a system
 * log entry when cleaning fails and always removes the helpdesk value from MDHThreadLocal
 * afterwards.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class TaskWorklogDescEncodeTask implements Task
{
	private Logger logger = Logger.getLogger(TaskWorklogDescEncodeTask.class.getName());
	
	public TaskWorklogDescEncodeTask()
	{
		logger.log(Level.INFO,"TaskWorklogDescEncode Task instantiated");
	}
	
    public void executeTask(TaskContext tc) throws TaskExecutionException
    {
        try
    	{
    		Transaction txn = null;
    		logger.log(Level.INFO,"TaskWorklogDescEncode SD started");

			try
			{	
				TaskWorklogDescEncodeUtil.getInstance().clean();
			}
			catch (Exception ex)
            {
				TaskWorklogDescEncodeUtil.getInstance().populateSystemLog("Exception occured on Task Worklog DescEncode Schedule Task");
				ex.printStackTrace();
            }
			finally
			{
				// Runs whether clean succeeds or fails, so the helpdesk value is not left on this
				// thread for later work.
				MDHThreadLocal.removeHelpdesk();
			}  		
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * There is nothing to stop.
     */
    public void stopTask() throws TaskExecutionException 
    {
    }

}
