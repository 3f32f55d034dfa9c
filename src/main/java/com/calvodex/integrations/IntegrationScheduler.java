package com.calvodex.integrations;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the scheduling aspect in the Integration Framework. All the
 * scheduling necessary to run Runnable tasks as a separate thread is handled
 * and provided in this class. The class uses a ScheduledThreadPool Executor
 * in the underlying Java SE API. The classes/packages used are java.util.concurrent.*
 * and java.util.concurrent.ScheduledThreadPoolExecutor.
 *
 */
public class IntegrationScheduler {

	/**
	 * Created lazily on the first schedule call and shared by every task, so the pool size from
	 * the first initialize call is the one used.
	 */
	private static ScheduledExecutorService executor = null;
	private static Logger logger = Logger.getLogger(IntegrationScheduler.class.getName());
	/**
	 * Holds only recurring IntegrationTask futures, keyed as product name + "_" + module name,
	 * e.g. "A_B" for product A and module B. One-time syncs and plain Runnables are never stored
	 * here, so cancelTask, getDelay and getNextSyncTime cannot reach them.
	 */
	private static HashMap<String, ScheduledFuture> futureMap = new HashMap();

	/**
	 * This method schedules a recurring task at an interval as specified in the 
	 * parameter. The method does not require an 'initialDelay' as the parameter.
	 * The 'initialDelay' parameter is set same as the 'timePeriod' parameter. The
	 * method internally uses the schedule() call to schedule the task.
	 *
	 * @param runnableTask The runnable task that needs to be scheduled
	 * @param timePeriod The time interval period specified as a Long value
	 * @param timeUnit The time unit for the time interval specified as a TimeUnit value
	 * @return Returns a future instance for the current task to be scheduled
	 */
	public static ScheduledFuture schedule(IntegrationTask runnableTask, Long timePeriod, TimeUnit timeUnit) {
		return schedule(runnableTask, timePeriod, timePeriod, timeUnit, false);
	}
	//OneTimeSync
	public static ScheduledFuture schedule(IntegrationTask runnableTask, Long timePeriod, TimeUnit timeUnit, boolean isOneTimeSync) {
		// The single delay argument is both the initial delay and the period. With isOneTimeSync
		// set, it is just the delay before the only run.
		return schedule(runnableTask, timePeriod, timePeriod, timeUnit, isOneTimeSync);
	}


	/**
	 * This method schedules a recurring task at an interval as specified in the 
	 * parameter. The method also requires an 'initialDelay' as the parameter.
	 * The 'initialDelay' denotes the initial delay time for which the task
	 * has to wait before it executes for the first time. This initial delay
	 * time is only used for the first iteration and is non existant for subsequent
	 * iterations of the scheduled task. The 'timePeriod' denotes the interval
	 * time after which the task has to be executed recurrently.
	 *
	 * @param runnableTask The runnable task that needs to be scheduled
	 * @param initialDelay The initial delay time specified as a Long value
	 * @param timePeriod The time interval period specified as a Long value
	 * @param timeUnit The time unit for the time interval specified as a TimeUnit value
	 * @return Returns a future instance for the current task to be scheduled
	 */
	public static ScheduledFuture schedule(IntegrationTask runnableTask, Long initialDelay, Long timePeriod, TimeUnit timeUnit) {
		return schedule(runnableTask, initialDelay, timePeriod, timeUnit, false);
	}

	/**
	 * This method schedules a recurring task at an interval as specified in the 
	 * parameter. The method also requires an 'initialDelay' as the parameter.
	 * The 'initialDelay' denotes the initial delay time for which the task
	 * has to wait before it executes for the first time. This initial delay
	 * time is only used for the first iteration and is non existant for subsequent
	 * iterations of the scheduled task. The 'timePeriod' denotes the interval
	 * time after which the task has to be executed recurrently.
	 * If 'isOneTimeSync' is set, the task is run only once after 'timePeriod'.
	 *
	 * @param runnableTask The runnable task that needs to be scheduled
	 * @param initialDelay The initial delay time specified as a Long value
	 * @param timePeriod The time interval period specified as a Long value
	 * @param timeUnit The time unit for the time interval specified as a TimeUnit value
	 * @param isOneTimeSync Whether the task has to be run only once
	 * @return Returns a future instance for the current task to be scheduled
	 */
	public static ScheduledFuture schedule(IntegrationTask runnableTask, Long initialDelay, Long timePeriod, TimeUnit timeUnit, boolean isOneTimeSync) {
		ScheduledFuture future = null;
		if(isOneTimeSync){
			// initialDelay is ignored on this path; timePeriod alone sets when the single run
			// happens.
			future = scheduleOnce(runnableTask, timePeriod, timeUnit);
		}
		else{
			if (executor == null) {
				initialize(5);
			}
			logger.log(Level.INFO, "Schedule with timeperiod : {0} and timeUnit : {1}", new Object[]{timePeriod, timeUnit});
			
		    // With a fixed delay, the next run starts timePeriod after the previous one finishes,
		    // so runs of one task never overlap.
		    future = executor.scheduleWithFixedDelay(runnableTask, initialDelay, timePeriod, timeUnit);
			// Scheduling the same product and module again replaces the entry and cancels the
			// earlier future.
			ScheduledFuture previous = futureMap.put(runnableTask.getProduct().getName() + "_" + runnableTask.getModule().getName(), future);
			if (previous != null) {
				previous.cancel(false);
			}
		}
		return future;
	}

	//OneTimeSync
	public static ScheduledFuture scheduleOnce(IntegrationTask runnableTask, Long timePeriod, TimeUnit timeUnit) {
		if (executor == null) {
			initialize(5);
		}
		logger.log(Level.INFO, "Schedule with timeperiod : {0} and timeUnit : {1}", new Object[]{timePeriod, timeUnit});
		ScheduledFuture future = executor.schedule(runnableTask, timePeriod, timeUnit);
		return future;
	}

	/**
	 * This method schedules a recurring task at an interval as specified in the 
	 * parameter. The task is first executed without any initial delay. The
	 * 'timePeriod' denotes the interval time after which the task has to be
	 * executed recurrently.
	 *
	 * @param runnableTask The runnable task that needs to be scheduled
	 * @param timePeriod The time interval period specified as a Long value
	 * @param timeUnit The time unit for the time interval specified as a TimeUnit value
	 * @return Returns a future instance for the current task to be scheduled
	 */
	public static ScheduledFuture schedule(Runnable runnableTask, Long timePeriod, TimeUnit timeUnit) {
		if (executor == null) {
			initialize(5);
		}
		logger.log(Level.INFO, "Schedule with timeperiod : {0} and timeUnit : {1}", new Object[]{timePeriod, timeUnit});
		// Starts at once with zero initial delay. The returned future is the caller's only handle,
		// since it is not kept in futureMap.
		ScheduledFuture future = executor.scheduleWithFixedDelay(runnableTask, 0L, timePeriod, timeUnit);
		return future;
	}

	/**
	 * This method initializes an instance of ScheduledExecutorService with the
	 * specified pool size. Currently the pool is initialized with a pool size
	 * of 5.
	 *
	 * @param threadPoolSize The size of the thread pool
	 */
	public static synchronized void initialize(int threadPoolSize) {
		// Checked again under the lock because the schedule methods test executor without it;
		// otherwise two first calls could each build a pool.
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(threadPoolSize);
			logger.log(Level.INFO, "ThreadPool initialized with size : " + threadPoolSize);
		}
	}

	/**
	 * This method can be used to shutdown an ongoing executor service. The
	 * ThreadPool scheduled can be cleaned off all the threads and the ThreadPool can
	 * be shutdown off with this method call.
	 */
	public static synchronized void shutdown() {
		// The field is cleared, so a later initialize call creates a new pool.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	public static void cancelTask(String key){
		if(futureMap.containsKey(key)){
			ScheduledFuture f = futureMap.get(key);
			// true also interrupts a run in progress, not only future runs.
			f.cancel(true);
			futureMap.remove(key);
		}
	}

	public static Long getNextSyncTime(String key){
		if(futureMap.containsKey(key)){
			ScheduledFuture f = futureMap.get(key);
			// Remaining delay plus the current clock gives the next run in epoch milliseconds,
			// e.g. 30000 ms left at 1,000,000 gives 1,030,000. The delay can be zero or negative
			// while a run is due or in progress.
			return f.getDelay(TimeUnit.MILLISECONDS) + System.currentTimeMillis();
		}
		// null rather than 0 tells callers that no recurring task is registered under this key.
		return null;
	}

	public static Long getDelay(String key){
		if(futureMap.containsKey(key)){
			ScheduledFuture f = futureMap.get(key);
			return f.getDelay(TimeUnit.MILLISECONDS);
		}
		return null;
	}
}
