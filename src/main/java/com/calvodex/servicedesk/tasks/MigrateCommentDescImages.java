/*
 * Task-engine entry point that runs the comment description image migration through the shared
 * utility instance with the flag false, logging any exception at SEVERE instead of throwing.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that migrates images for live comment descriptions. Any exception is logged.
 */
public class MigrateCommentDescImages implements Task {

	private static final Logger LOGGER = Logger.getLogger(MigrateCommentDescImages.class.getName());


	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		try {
			MigrateCommentDescImagesUtil.getInstance().migrateCommentImages(false);
		} catch (Exception e) {
			// Failures stay here and never reach the engine as a TaskExecutionException.
			LOGGER.log(Level.SEVERE, "Comment description image migration failed", e);
		}
		
	}

	/**
	 * Nothing happens on stop, so a migration already running is not interrupted.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
