/*
 * Task-engine job that flushes the template usage counter on each run, logging any failure at
 * SEVERE instead of throwing it to the engine.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StatisticsCollectionTask implements Task{
	
	private Logger logger = Logger.getLogger(StatisticsCollectionTask.class.getName());
	public StatisticsCollectionTask() {
		logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"StatisticsCollectionTask ---> executeTask() called ... ");
		try {
		    // Called on the shared instance returned by getInstance, so each run flushes the same
		    // counter.
		    TemplateUsageCounter.getInstance().flushCounter();
		}
		catch(Exception ex) {
		    // Logged at SEVERE, so the failure is visible at the default INFO level.
		    logger.log(Level.SEVERE, "exception executing StatisticsCollectionTask ", ex);
		}
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO,"StatisticsCollectionTask ---> stopTask() called ... ");
	}

}
