/*
 * A task-engine task that logs the creating thread's name when it is constructed and logs one
 * message on each run; stopTask has nothing to stop.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FlushCacheStatistics implements Task {

	private Logger logger = Logger.getLogger(FlushCacheStatistics.class.getName());

	public FlushCacheStatistics() {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "FlushCacheStatistics task called. Going to push CacheStatistics data in cache to database.");
	}

	@Override
	public void stopTask() {
	}

}
