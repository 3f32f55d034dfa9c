/*
 * Lists the scheduled job kinds; each constant passes its own name to JobSchedulerUtil while it is
 * being constructed and stores the resolved executor class name.
 */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
	MAIL_NOTIFICATION_JOB,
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
	SOLUTION_NOTIFICATION_JOB;
	
	public String executorClass;
	public String moduleName;
	
	/**
	 * A lookup failure is only printed, so that constant keeps a null executorClass and the enum
	 * still loads.
	 */
	private JobExecutorEnum(){
		try {
			moduleName = name();
			executorClass = JobSchedulerUtil.getJobExecutorClassName(moduleName);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
