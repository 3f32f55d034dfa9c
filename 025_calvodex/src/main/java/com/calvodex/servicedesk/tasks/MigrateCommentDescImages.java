package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * Scheduled task that migrates images for live comment descriptions. Any exception is silently
 * discarded.
 */
public class MigrateCommentDescImages implements Task {


	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		try {
			MigrateCommentDescImagesUtil.getInstance().migrateCommentImages(false);
		} catch (Exception e) {}
		
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
