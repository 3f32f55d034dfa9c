package com.calvodex.jobscheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * A job of the job scheduler: JobExecutor submits it and waits its time out; call() runs
 * preExecute, execute and postExecuteOnSuccess, and a time out or failure is handed back to it.
 */
public interface JobExecutorIfc extends Callable<Object> {

	/**
	 * Loads the objects the job works on (its input's entities) into the job's object store.
	 */
	public void loadJobInputObjectStore() throws Exception;

	public void preExecute() throws Exception;

	public void execute() throws Exception;

	public void postExecuteOnSuccess() throws Exception;

	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception;

	public void onJobExecutionFailure(Exception e) throws Exception;

	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds);

	public long getTimeOutInMilliSeconds();
}
