/*
 * Runs the scheduler loop: it builds a bounded thread pool, loads the job queue, then keeps taking
 * jobs from JobQueue and handing them to the pool. The loop has no exit; per-job errors are logged
 * and the loop goes on, while a startup failure marks the scheduler as stopped.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobScheduler implements Runnable {

	private static Logger logger = Logger.getLogger(JobScheduler.class.getName());

	private static volatile boolean isJobSchedulerRunning = true;

	public static boolean isJobSchedulerRunning() {
		return isJobSchedulerRunning;
	}

	@Override
	public void run() {

		logger.log(Level.INFO, "JobScheduler started...");

		BlockingQueue<Runnable> runnableJobQueue = new ArrayBlockingQueue<Runnable>(
				JobSchedulerUtil.getRunnableJobQueueSize());

		// taking account of jobs being processed at worker thread and at queue.
		int semaphorePermits = JobSchedulerUtil.getRunnableJobQueueSize()
				+ JobSchedulerUtil.getMaxThreadPoolSize() - 1;

		CustomThreadPoolExecutor customExecutor = new CustomThreadPoolExecutor(JobSchedulerUtil.getCoreThreadPoolSize(),
										JobSchedulerUtil.getMaxThreadPoolSize(),
										JobSchedulerUtil.getThreadKeepAliveTimeInMilliSeconds(),
										TimeUnit.MILLISECONDS,
										runnableJobQueue,
										semaphorePermits);

		// Lets idle core threads exit after the keep-alive time too.
		customExecutor.allowCoreThreadTimeOut(true);

		logger.log(Level.INFO, "JobScheduler - runnableJobQueue, CustomThreadPoolExecutor created...");

		isJobSchedulerRunning = true;

		try {
			JobQueue.initJobQueue();
			// Started only after initJobQueue returns, so the startup batch is already loaded.
			new Thread(new JobQueueFiller()).start();

			while(true) {

				logger.log(Level.INFO, "Starting to get job from queue to execute.");

				JobInfoObject jobInfoObject = null;
				try {
					jobInfoObject = JobQueue.getJobFromQueue();

					JobExecutor jobExecutor = new JobExecutor(jobInfoObject);

					customExecutor.safeExecute(jobExecutor);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Job Execution Exception for jobInfoObject: " + jobInfoObject + "; Exception is : " + e);
					e.printStackTrace();
				}
				finally {
					logger.log(Level.FINE, "Worker or RunnableJobQueue size: " + runnableJobQueue.size() + "; JOBQ size: " + JobQueue.size());
				}
			}
		} catch (Exception e) {
			isJobSchedulerRunning = false;

			logger.log(Level.SEVERE, "Exception in starting JobScheduler. Hence not starting JobScheduler.. " + e);
			e.printStackTrace();
		}

	}

}
