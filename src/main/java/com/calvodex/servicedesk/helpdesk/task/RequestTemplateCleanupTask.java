/*
 * Task-engine job that resets removed fields on a request template in one batch, taking the
 * template ID and the field list from the task's user object.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestTemplateCleanupTask implements Task{
	
	private Logger logger = Logger.getLogger(RequestTemplateCleanupTask.class.getName());

	public RequestTemplateCleanupTask() {
		logger.log(Level.INFO, "Thread name is : {0}",Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"executeTask() called.");
		// This cast sits outside the try, so a user object that is not a HashMap throws
		// ClassCastException out of executeTask; a null user object instead fails inside the try
		// and is logged.
		HashMap os = (HashMap)context.getUserObject();
		try{
			// Expects "TemplateId" as a String and "RemovedFields" as an ArrayList; other types
			// throw ClassCastException, which is caught and logged below.
			String templateId = (String)os.get("TemplateId");
			ArrayList removedFields = (ArrayList)os.get("RemovedFields");
			logger.log(Level.INFO,"To start removing fields..");
			WOTemplateUtil.getInstance().batchResetRemovedFields(templateId, removedFields);
			logger.log(Level.INFO,"Removing fields completed..");
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while running RequestTemplateCleanupTask task.",e);
		}
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO,"stopTask() called.");
	}
}
