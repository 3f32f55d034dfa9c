/*
 * Lists the kinds of jobs the scheduler runs; while the enum initializes, each constant records
 * its own name as module name and looks up its executor class name through JobSchedulerUtil.
 */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
		MAIL_NOTIFICATION_JOB,
		EXTERNAL_ACTION_JOB,
		COMMENT_NOTIFICATION_JOB,
		PROJECT_NOTIFICATION_JOB,
		CHANGE_NOTIFICATION_JOB,
		RELEASE_NOTIFICATION_JOB,
		COMMON_ACTIONS_NOTIFICATION_JOB,
		External_CACHE_CLEANUP_JOB,
		TASK_NOTIFICATION_JOB
		;

	public String executorClass;
	public String moduleName;

	JobExecutorEnum()
	{
		try
		{
			//the executor class is looked up by the enum constant's name
			this.moduleName = this.name();
			this.executorClass = JobSchedulerUtil.getJobExecutorClassName(this.moduleName);
		}
		catch (Exception ex)
		{
			// A failed lookup is only printed, so executorClass stays null while moduleName is
			// already set, and enum initialization does not fail.
			ex.printStackTrace();
		}
	}

}
