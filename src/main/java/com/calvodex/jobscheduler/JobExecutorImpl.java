/*
 * Base for job executors: call runs preExecute, the subclass's execute and postExecuteOnSuccess in
 * that order, and an exception in any step skips the rest. preExecute fills in missing job input
 * from the DB and a missing object store through the subclass, then marks the job IN_PROGRESS.
 * Success and failure both flush credentials and delete the job row, while a timeout only flushes
 * credentials and logs, leaving the row in place.
 */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JobExecutorImpl implements JobExecutorIfc {

	private static Logger logger = Logger.getLogger(JobExecutorImpl.class.getName());

	protected JobInfoObject jobInfoObject;

	public JobExecutorImpl(JobInfoObject jobInfoObject) {
		// Field initializers run before this body, so the setter receives the default 360, accepts
		// it, and leaves the value unchanged.
		this.setTimeOutInMilliSeconds(this.timeOutInMilliSeconds);
		this.jobInfoObject = jobInfoObject;
		logger.log(Level.FINE, "Constructor called for job Id: " + this.jobInfoObject.getJobId());
	}

	@Override
	public void preExecute() throws Exception {
		logger.log(Level.INFO, "preExecute called for job Id: " + jobInfoObject.getJobId());
		JobInput jobInput = jobInfoObject.getJobInput();
		logger.log(Level.FINE, "preExecute jobInput: " + jobInput);

		if(jobInput == null || jobInput.isEmpty()) {
			logger.log(Level.FINE, "Going to build The JobInfoObjectFromDB-loadJobInputFromDB");
			JobSchedulerUtil.loadJobInputFromDB(jobInfoObject);
			logger.log(Level.FINE, "after loadJobInputFromDB - this.jobInfoObject: " + jobInfoObject);
		}

		// A null or empty store is rebuilt by the subclass, and a store already attached is
		// reused.
		if(jobInfoObject.getJobInputObjectStore() == null || jobInfoObject.getJobInputObjectStore().isEmpty()) {
			this.loadJobInputObjectStore();
			logger.log(Level.FINE, "after loadJobInputObjectStore - this.jobInfoObject: " + jobInfoObject);
		}

		// Set only after both loads succeed, so a load failure leaves the previous status in
		// place.
		JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_PROGRESS);
		logger.log(Level.INFO, "preExecute end for job Id: " + jobInfoObject.getJobId());
	}

	@Override
	public void postExecuteOnSuccess() throws Exception {
		AuthUtil.flushCredentials();
		logger.log(Level.INFO, "postExecute called for job Id: " + jobInfoObject.getJobId());
		this.deleteJobOnComplete();
		logger.log(Level.INFO, "postExecute end for job Id: " + jobInfoObject.getJobId());
	}

	@Override
	public Object call() throws Exception {
		preExecute();
		execute();
		postExecuteOnSuccess();
		return "Successfully Completed the job Id: " + jobInfoObject.getJobId();
	}

	/**
	 * Puts what the job works on (its data objects) into the job's object store.
	 */
	public abstract void loadJobInputObjectStore() throws Exception;

	protected void deleteJobOnComplete() throws Exception {
		try {
			logger.log(Level.INFO, "deleteJobOnComplete job Id: " + jobInfoObject.getJobId());
			JobSchedulerUtil.deleteCompletedJobsFromDB(jobInfoObject.getJobId());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception deleteJobOnComplete: " + jobInfoObject.getJobId());
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		AuthUtil.flushCredentials();
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: " + jobInfoObject.getJobId());
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		AuthUtil.flushCredentials();
		logger.log(Level.SEVERE, "onJobExecutionFailure - deleting the job Id: " + jobInfoObject.getJobId());

		try {
			this.deleteJobOnComplete();
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e;
		}
	}

	/**
	 * Default and upper bound for the timeout; the setter can only lower it.
	 */
	private long timeOutInMilliSeconds = 6 * 60;

	@Override
	public void setTimeOutInMilliSeconds (long timeOutInMilliSeconds) {
		// Accepts values from 5 up to the current value and ignores others with a warning. For
		// example, after setting 100, a later 200 is refused and 100 stays.
		if (timeOutInMilliSeconds < 5 || timeOutInMilliSeconds > this.timeOutInMilliSeconds) {
			logger.log(Level.WARNING, "timeOutInMilliSeconds=" + timeOutInMilliSeconds + " should be between 5 seconds to " + this.timeOutInMilliSeconds + " seconds. So setting timeOutInMilliSeconds as " + this.getTimeOutInMilliSeconds() + " seconds.");
		}
		else {
			this.timeOutInMilliSeconds = timeOutInMilliSeconds;
		}
	}

	@Override
	public long getTimeOutInMilliSeconds () {
		logger.log(Level.FINE, "getTimeOutInMilliSeconds timeOutInMilliSeconds: " + timeOutInMilliSeconds);
		return timeOutInMilliSeconds;
	}

}
