/*
 * Names the scheduler's job types. Each constant's constructor stores its own name as moduleName
 * and looks up its executor class name through JobSchedulerUtil.
 */
package com.calvodex.jobscheduler;

/**
 * This Enum contains Executor class name related to each Module Executor Name.  
 */
public enum JobExecutorEnum 
{
	MAIL_NOTIFICATION_JOB,
	COMMON_MAIL_NOTIFICATION_JOB,
	SYNC_RUN_THROUGH,
	EXTERNAL_ACTION_JOB,
	COMMENT_NOTIFICATION_JOB,
	PROJECT_NOTIFICATION_JOB,
	CHANGE_NOTIFICATION_JOB,
	RELEASE_NOTIFICATION_JOB,
	CHAT_MESSAGE_NOTIFICATION_JOB,
	PB_SYNC_USERS_JOB,
	APPROVAL_NOTIFICATION_JOB,
	COMMON_ACTIONS_NOTIFICATION_JOB,
	External_CACHE_CLEANUP_JOB,
	TASK_NOTIFICATION_JOB,
	COMMON_ACTIONS_JOB,
	TIMER_ACTION_JOB,
	WORKFLOW_JOB,
	SOLUTION_NOTIFICATION_JOB,
	WEBHOOK_JOB;

	public String executorClass;
	public String moduleName;

	JobExecutorEnum()
	{
		try 
		{
			moduleName=this.name();
			// If the lookup throws, the trace is printed and executorClass stays null, but the
			// constant is still created.
			executorClass=JobSchedulerUtil.getJobExecutorClassName(moduleName);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
