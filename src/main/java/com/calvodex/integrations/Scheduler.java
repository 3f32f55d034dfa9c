/*
 * Runs integration work on one scheduled thread pool that is created lazily and shared through
 * static state. Each schedule overload creates a five-thread pool on first use and runs its task
 * with fixed delay. Only the IntegrationTask overload keeps its future, under a product_module
 * key, and cancelTask and getNextSyncTime look futures up by that key.
 */
package com.calvodex.integrations;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedules integration tasks on a shared thread pool and keeps track of
 * their futures by product and module.
 *
 */
public class Scheduler {

    private static ScheduledExecutorService executor = null;
    private static Logger logger = Logger.getLogger(Scheduler.class.getName());
    /**
     * Keyed by product name, underscore, module name; scheduling the same pair again replaces the
     * stored future without cancelling the first one.
     */
    private static HashMap<String, ScheduledFuture> futureMap = new HashMap<>();

    public static ScheduledFuture schedule(IntegrationTask runnableTask, Long timePeriod, TimeUnit timeUnit) {
        if (executor == null) {
            initialize(5);
        }

        logger.log(Level.INFO, "Schedule with timeperiod : {0} and timeUnit : {1}", new Object[]{timePeriod, timeUnit});
        // An initial delay of 0 runs the task at once; each later run starts timePeriod after the
        // previous run finishes.
        ScheduledFuture future = executor.scheduleWithFixedDelay(runnableTask, 0, timePeriod, timeUnit);
        futureMap.put(runnableTask.getProduct().getName() + "_" + runnableTask.getModule().getName(), future);
        return future;
    }

    public static ScheduledFuture schedule(Runnable runnableTask, Long timePeriod, TimeUnit timeUnit) {
        if (executor == null) {
            initialize(5);
        }

        // Here the first run waits one full period, since the initial delay passed below is
        // timePeriod rather than zero.
        logger.log(Level.INFO, "Schedule with timeperiod : {0} and timeUnit : {1}", new Object[]{timePeriod, timeUnit});
        // Using fixed delay so that there is a buffer period between each run.
        ScheduledFuture future = executor.scheduleWithFixedDelay(runnableTask, timePeriod, timePeriod, timeUnit);
        return future;
    }

    public static void initialize(int threadPoolSize) {
        executor = Executors.newScheduledThreadPool(threadPoolSize);
        logger.log(Level.INFO, "ThreadPool initialized with size : " + threadPoolSize);
    }

    public static void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    public static void cancelTask(String key) {
        if (futureMap.containsKey(key)) {
            ScheduledFuture f = futureMap.get(key);
            // Passing true interrupts a run in progress; removing the entry lets the key be
            // scheduled again.
            f.cancel(true);
            futureMap.remove(key);
        }
    }

    public static Long getNextSyncTime(String key) {
        if (futureMap.containsKey(key)) {
            ScheduledFuture f = futureMap.get(key);
            // Remaining delay plus the current time gives an absolute epoch time: 30000 ms left at
            // 1000000 returns 1030000.
            return f.getDelay(TimeUnit.MILLISECONDS) + System.currentTimeMillis();
        } else {
            return null;
        }
    }
}
