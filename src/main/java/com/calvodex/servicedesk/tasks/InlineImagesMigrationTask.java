package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of InlineImageMigrationTemplate: each run moves the inline images of the requests not
 * yet migrated, active ones first, for up to five hours (InlineImagesMigrationUtil); once both the
 * active and the archived requests are done, its schedule is suspended.
 */
public class InlineImagesMigrationTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(InlineImagesMigrationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		try {
			InlineImagesMigrationUtil util = InlineImagesMigrationUtil.getInstance();
			if (!util.checkMigrationStatus()) {
				util.migrate(System.currentTimeMillis());
			}
			if (util.checkMigrationStatus()) {
				util.suspendTask();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The inline images' migration failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
