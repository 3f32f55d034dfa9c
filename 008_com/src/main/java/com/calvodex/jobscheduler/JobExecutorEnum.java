/*
 * Lists job kinds. Each constant's constructor stores its own name as moduleName and resolves
 * executorClass through JobSchedulerUtil. If that lookup throws, executorClass stays null.
 */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {

	MAIL_NOTIFICATION_JOB,
	EXTERNAL_ACTION_JOB,
	COMMENT_NOTIFICATION_JOB,
	PROJECT_NOTIFICATION_JOB,
	CHANGE_NOTIFICATION_JOB,
	COMMON_ACTIONS_NOTIFICATION_JOB,
	TASK_NOTIFICATION_JOB;
	
	public String executorClass;
	public String moduleName;
	
	JobExecutorEnum() {
		try {
		 	moduleName = name();
		 	executorClass = JobSchedulerUtil.getJobExecutorClassName(moduleName);
		}
		catch(Exception e) {
		 	e.printStackTrace();
		}
	}
	
}
