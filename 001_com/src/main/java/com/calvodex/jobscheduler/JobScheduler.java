/*
 * Runs the job dispatch loop. It builds a bounded thread pool sized from JobSchedulerUtil. On the
 * primary load-balancer node it also initializes JobQueue and starts a JobQueueFiller thread. It
 * then loops forever, taking each JobInfoObject from JobQueue, wrapping it in a JobExecutor and
 * handing it to the pool. The static running flag turns false only when setup or the loop ends
 * with an exception.
 */
package com.calvodex.jobscheduler;

import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobScheduler implements Runnable{
	private static Logger logger= Logger.getLogger(JobScheduler.class.getName());
	
	public static final String FROM_JOB_SCHEDULER = "fromJobScheduler";
    public static final String RETRY_FAILED_JOB = "retryFailedJob";
    private static volatile boolean isJobSchedulerRunning = true;
    public static boolean isJobSchedulerRunning(){
    	return isJobSchedulerRunning;
    }
	public void run() {
		logger.log(Level.INFO, "JobScheduler started...");
		
		BlockingQueue<Runnable> runnableJobQueue =  new ArrayBlockingQueue<Runnable>(JobSchedulerUtil.getRunnableJobQueueSize());
		// Permits are the queue capacity plus the maximum thread count minus one: a queue of 100
		// with 10 threads gives 109.
		int semaphorePermits = JobSchedulerUtil.getRunnableJobQueueSize() + JobSchedulerUtil.getMaxThreadPoolSize() - 1;
		CustomThreadPoolExecutor customExecutor = new CustomThreadPoolExecutor(
				JobSchedulerUtil.getCoreThreadPoolSize(),
				JobSchedulerUtil.getMaxThreadPoolSize(),
				JobSchedulerUtil.getThreadKeepAliveTimeInMilliSeconds(),
				TimeUnit.MILLISECONDS, 
				runnableJobQueue, 
				semaphorePermits
		);
		// Core threads also exit after the keep-alive time when they are idle.
		customExecutor.allowCoreThreadTimeOut(true);
		logger.log(Level.INFO,"JobScheduler - runnableJobQueue, CustomThreadPoolExecutor created...");
		
		isJobSchedulerRunning = true;
		try {
			// Non-primary nodes skip the queue setup but still enter the loop below and take jobs
			// from JobQueue.
			if(AELoadbalancerUtil.getInstance().isPrimary()) {
				JobQueue.initJobQueue();
				new Thread(new JobQueueFiller()).start();
			}
			while(true) {
				logger.log(Level.INFO,"Starting to get job from queue to execute.");
				JobInfoObject jobInfoObject = null;
				try {
					jobInfoObject = JobQueue.getJobFromQueue();
					JobExecutor jobExecutor = new JobExecutor(jobInfoObject);
					customExecutor.safeExecute(jobExecutor);
				}catch(Exception e) {
					logger.log(Level.SEVERE,"Job Execution Exception for jobInfoObject: {0}",jobInfoObject);
					logger.log(Level.SEVERE,"Exception is:",e);
				}
				finally {
					logger.log(Level.FINE,"Worker or RunnableJobQueue size: {0}; JOBQ size: {1}",new Object[] { runnableJobQueue.size(), JobQueue.size()});
				}
			}
		} catch (Exception e) {
			isJobSchedulerRunning = false;
			logger.log(Level.SEVERE, "Exception in starting JobScheduler. Hence not starting JobScheduler.. ", e);
		}
		
	}
}
