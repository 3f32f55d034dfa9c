/*
 * Task-engine task whose constructor logs the creating thread's name and whose execute and stop
 * callbacks only write an INFO log line each, without reading the task context or doing other
 * work.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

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
	}
	
	@Override
	public void stopTask() {
		logger.log(Level.INFO,"StatisticsCollectionTask ---> stopTask() called ... ");
	}

}
