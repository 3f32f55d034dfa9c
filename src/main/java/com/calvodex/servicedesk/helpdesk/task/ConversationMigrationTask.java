/*
 * Task-engine job that runs the work-order conversation migration through the WorkOrderUtil
 * singleton each time it executes. Any exception is printed to standard error rather than thrown,
 * so the engine does not see the failure.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConversationMigrationTask implements Task{
	
	private Logger logger = Logger.getLogger(ConversationMigrationTask.class.getName());
	private WorkOrderUtil woUtil = null;
    
    public ConversationMigrationTask() {
		logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"ConversationMigrationTask ---> executeTask() called ... ");
		try{
			WorkOrderUtil.getInstance().executeConversationMigration();
		}catch(Exception ex){
			// Only the stack trace is printed; the failure is not written through logger.
			ex.printStackTrace();
		}
    }
    
    @Override
    public void stopTask() {
		logger.log(Level.INFO,"ConversationMigrationTask ---> stopTask() called ... ");
    }
    
}
