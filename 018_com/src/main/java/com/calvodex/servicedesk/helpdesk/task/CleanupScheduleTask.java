/*
 * Runs as a scheduled work-engine task that first performs the cleanup action and then the product
 * overview schedule, each in its own try block so a failure in the first never stops the second.
 * The overview step runs with the work engine's transaction suspended and gives it back in a
 * finally block.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.persistence.DataAccess;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.overview.OverviewUtil;
import com.calvodex.servicedesk.utils.CleanupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class CleanupScheduleTask implements Task {
	private Logger logger = Logger.getLogger(CleanupScheduleTask.class.getName());
	public CleanupScheduleTask() {
		this.logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	public void executeTask(TaskContext context) {
		this.logger.log(Level.INFO, "CleanupScheduleTask ---> executeTask() called ... ");
		// Cleanup exceptions are only printed, never rethrown, so the overview step below still
		// runs.
		try {
			CleanupUtil.getInstance().executeCleanupAction();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.logger.log(Level.INFO, "CleanupScheduleTask ---> finished ... ");

		this.logger.log(Level.INFO, "CacheStatisctics data count collection task  ---> starting ... ");
		Transaction txn = null;
		try {
			// Suspending detaches the current transaction from this thread so the overview work
			// runs outside it; txn stays null if suspend itself throws.
			txn = DataAccess.getTransactionManager().suspend();
			OverviewUtil.productOverviewSchedule();
		} catch (Exception e) {
			this.logger.log(Level.SEVERE,
					"Exception while suspending the transaction during productOverviewSchedule : {0}", e.getMessage());
		} finally {
			// Resuming in finally hands the transaction back even when the overview step fails.
			try {
				DataAccess.getTransactionManager().resume(txn);
			} catch (Exception ex) {
				this.logger.log(Level.SEVERE,
						"Exception while resuming the transaction during productOverviewSchedule : {0}",
						ex.getMessage());
				ex.printStackTrace();
			}
			this.logger.log(Level.INFO, "WorkEngine's Default Transaction resumes.");
		}

		this.logger.log(Level.INFO, "CacheStatisctics data count collection task  ---> finished ... ");
	}

	public void stopTask() {
		this.logger.log(Level.INFO, "CleanupScheduleTask ---> stopTask() called ... ");
	}
}
