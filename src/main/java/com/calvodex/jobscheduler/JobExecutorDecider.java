package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picks the executor of a job: the class its module names (JobInfoObject's executor class, from
 * JobSchedulerUtil), made for that job through its JobInfoObject constructor.
 */
public class JobExecutorDecider {

	private static Logger logger = Logger.getLogger(JobExecutorDecider.class.getName());

	public static JobExecutorIfc decideJobExecutor(JobInfoObject jobInfoObject) throws Exception {
		String executorClass = jobInfoObject.getJobExecutorClass();
		if (executorClass == null) {
			executorClass = JobSchedulerUtil.getJobExecutorClassName(jobInfoObject.getModuleName());
		}
		logger.log(Level.FINE, "Executor of job " + jobInfoObject.getJobId() + ": " + executorClass);
		return (JobExecutorIfc) Class.forName(executorClass).getConstructor(JobInfoObject.class).newInstance(jobInfoObject);
	}
}
