/*
 * Runs one job on its own single-thread executor so that the wait for it can be bounded.
 * JobExecutorDecider picks the JobExecutorIfc for the JobInfoObject, which is then submitted and
 * awaited. On timeout, the implementation's onJobExecutionTimeOut runs, the task is cancelled with
 * interruption, and the timeout is rethrown. The outer handler then calls onJobExecutionFailure as
 * well. The executor is shut down in every case.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobExecutor implements Runnable {

	private JobInfoObject jobInfoObject;
	private static Logger logger = Logger.getLogger(JobExecutor.class.getName());

	public JobExecutor(JobInfoObject jobInfoObject) {
		this.jobInfoObject = jobInfoObject;
		logger.log(Level.INFO, "JobExecutor instance created for JobId: "+jobInfoObject.getJobId());
		logger.log(Level.FINE, "jobInfoObject: " + this.jobInfoObject);
	}

	public void run() {
		ExecutorService executor = null;
		JobExecutorIfc jobExecutorIfc = null;
		
		try {
			executor = Executors.newSingleThreadExecutor();
			jobExecutorIfc = JobExecutorDecider.decideJobExecutor(jobInfoObject);
				  Future<Object> future = executor.submit(jobExecutorIfc);
				  try {
					  long timeOut = jobExecutorIfc.getTimeOutInMilliSeconds();
					  logger.log(Level.FINE, "timeout for the new task is: " + timeOut +", jobInfoObject: " + jobInfoObject);
					  // The value from getTimeOutInMilliSeconds is used as seconds here; for
					  // example, 30 waits up to 30 seconds.
					  Object resultObject = future.get(timeOut, TimeUnit.SECONDS);
					  logger.log(Level.FINE,"Successfully completed the job execution for the job id: "+jobInfoObject.getJobId() + " and the resultObject is: " + resultObject);
				  } catch(TimeoutException toe) {
				  	  toe.printStackTrace();
				  	  logger.log(Level.WARNING, "TimeoutException occured while executing job id: "+jobInfoObject.getJobId());
					  try {
					  jobExecutorIfc.onJobExecutionTimeOut(toe);
					  } catch(Exception e) {
					  	  e.printStackTrace();
					  	  logger.log(Level.SEVERE,"Exception in handling onJobExecutionTimeOut for job id: "+jobInfoObject.getJobId());
					  }
					  logger.log(Level.WARNING,"Cancelling the future object " + future + " due to TimeoutException for the job Id "+jobInfoObject.getJobId());
				   	  // Cancelling with true interrupts the worker thread if the job is still
				   	  // running.
				   	  future.cancel(true);
				   	  logger.log(Level.WARNING,"Cancelled the future: " + future + "; future.isCancelled(): "+future.isCancelled()+"; future.isDone(): "+future.isDone());
				   	  // The rethrow sends a timed-out job through the outer catch too, so it
				   	  // receives both the timeout callback and the failure callback.
				   	  throw toe;
				   }	
				  logger.log(Level.FINE,"Job execution completed without any exception for job id: "+jobInfoObject.getJobId());
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured while executing job id: "+jobInfoObject.getJobId());
			try {
			// If the decider itself threw, jobExecutorIfc is still null, and this call fails into
			// the catch below.
			jobExecutorIfc.onJobExecutionFailure(e);
			} catch(Exception e2) {
				logger.log(Level.SEVERE,"Exception in handling onJobExecutionFailure: "+e2);
				e2.printStackTrace();
			}
		}finally{
	 		if(executor != null) {
	 			logger.log(Level.INFO,"Going to shutdown the executor for the job Id:"+jobInfoObject.getJobId());
	 		 	// shutdownNow also interrupts a task that is still running, so no worker thread
	 		 	// outlives run.
	 		 	executor.shutdownNow();
	 		 	logger.log(Level.INFO,"Initiated executor shutdown for the job Id: "+jobInfoObject.getJobId());
	 		}
	 		logger.log(Level.INFO,"Job execution completed for job id: "+jobInfoObject.getJobId());
	 	}	
	}	
}
