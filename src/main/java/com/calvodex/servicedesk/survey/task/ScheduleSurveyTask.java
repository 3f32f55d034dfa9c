/*
 * Scheduled task that asks SurveyUtil to find and handle due surveys and starts the mail-sending
 * run only when that call returns true. Any exception is logged and swallowed, so the task engine
 * sees a normal return.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleSurveyTask implements Task{
	
	private Logger logger = Logger.getLogger(ScheduleSurveyTask.class.getName());
	public ScheduleSurveyTask() throws Exception
	{
		logger.log(Level.FINE, "ScheduleSurveyTask instantiated. ");
		logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
	}
	public void executeTask(TaskContext context)
	{
		try
		{
			logger.log(Level.INFO, "ScheduleSurveyTask ---> executeTask() called ... ");
			// A false result ends the run with no mail step.
			if(SurveyUtil.getInstance().filterAndSendDueSurvey()){
			SurveyUtil.getInstance().startSendingMail();
			}
		}
		catch(Exception txEx)
		{
			txEx.printStackTrace();
			logger.log(Level.INFO, " Exception while performing the schedulesurvey operations "+ txEx);
			
		}
	}
	public void stopTask()
	{
		logger.log(Level.FINE, "ScheduleSurveyTask ---> stopTask() called ... ");
	}
}
