/*
 * Scheduled task that calls MigrateCommentDescImagesUtil.migrateCommentImages with true, which its
 * log message ties to archived comment description images; any exception is logged at INFO and not
 * rethrown.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrateArcCommentDescImages implements Task {

	private static final Logger LOGGER = Logger.getLogger(MigrateArcCommentDescImages.class.getName());

	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		try {
			MigrateCommentDescImagesUtil.getInstance().migrateCommentImages(true);
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "### Exception while migrating archived comment description images ### : ",e);
		}
	}

	/**
	 * Stopping does nothing, so a migration already running is not interrupted.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
