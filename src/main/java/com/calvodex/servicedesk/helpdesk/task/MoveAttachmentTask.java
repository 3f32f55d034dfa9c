/*
 * Task-engine job that suspends the thread's current transaction and moves attachments to their
 * target path. It then processes attachments marked as deleted and resumes the suspended
 * transaction in finally. Exceptions are printed rather than thrown.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class MoveAttachmentTask implements Task{
	
	private Logger logger = Logger.getLogger(MoveAttachmentTask.class.getName());

	public MoveAttachmentTask() {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"MoveAttachmentTask ---> executeTask() called ... ");
		logger.log(Level.INFO,"CacheStatisctics data count collection task  ---> starting ... ");
		Transaction txn = null;
		try {
			txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
			// Both calls share one try, so an exception from the move skips
			// handleIsdeletedAttachments for this run.
			AttachmentUtil.getInstance().moveAttachsToDesiredPath();	
			AttachmentUtil.getInstance().handleIsdeletedAttachments();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs even when suspend failed, resuming with a null txn.
				ResourcesUtil.getInstance().getUserTransaction().resume(txn);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			logger.log(Level.INFO, "WorkEngine's Default Transaction resumes."); //No I18N
		}
		logger.log(Level.INFO,"MoveAttachmentTask ---> finished ... ");
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO,"MoveAttachmentTask ---> stopTask() called ... ");
	}

}
