/*
 * Lists the job statuses kept in JobDetails; while the enum initializes, each constant looks up
 * its numeric id by its own name, and addOneTimeJobToDB writes that id into STATUSID.
 */
package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum JobSchedulerStatusEnum
{
	IN_QUEUE,
	TO_QUEUE,
	IN_PROGRESS
	;

	public String statusName;
	public Long statusId;

	private JobSchedulerStatusEnum() {
		Logger logger = Logger.getLogger(JobSchedulerStatusEnum.class.getName());
		this.statusName = this.name();
		try
		{
			this.statusId = JobSchedulerUtil.getJobStatusId(statusName);
			logger.log(Level.INFO, "__DEBUG__ | statusID for "+statusName+" is "+statusId);
		}
		catch (Exception ex)
		{
			// A failed lookup is logged and printed, leaving statusId null.
			logger.log(Level.INFO, "__DEBUG__ | Exception while setting statusID for "+statusName+" with "+ex.getMessage());
			ex.printStackTrace();
		}
	}

}
