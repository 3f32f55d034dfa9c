/*
 * Runs as a scheduled task-engine job that does a chain of upkeep steps in a fixed order. It runs
 * the general cleanup first, then the product overview schedule, the event scheduling,
 * expired-event deletion and old-record cleanup, and last refreshes the cache key for SSL
 * certificate expiry. Each step is wrapped on its own, so a failure is reported and the next step
 * still runs.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.overview.OverviewUtil;
import com.calvodex.servicedesk.utils.CleanupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupScheduleTask implements Task {

    private Logger logger = Logger.getLogger(CleanupScheduleTask.class.getName());

    /**
     * The task engine builds this object, and the constructor logs which thread does so.
     */
    public CleanupScheduleTask() {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "CleanupScheduleTask ---> executeTask() called ... ");

        // A cleanup failure only prints its stack trace and does not go to the logger, but the
        // later steps still run.
        try {
            CleanupUtil.getInstance().executeCleanupAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        logger.log(Level.INFO, "CleanupScheduleTask ---> finished ... ");
        
        //cache statistics
        logger.log(Level.INFO, "CacheStatisctics data count collection task  ---> starting ... ");
        // Each call has its own try block, so a failure in one does not skip the later ones.
        try{
            OverviewUtil.productOverviewSchedule();
        } catch (Exception e) {
            // The exception is logged with its stack trace.
            logger.log(Level.SEVERE, "Exception while suspending the transaction during productOverviewSchedule", e);
        }
        try {
            EventNotificationUtil.getInstance().eventSchedule();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during eventSchedule", e);
        }
        try {
            EventNotificationUtil.getInstance().deleteExpiredEvents();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during deleteExpiredEvents", e);
        }
        try {
            EventNotificationUtil.getInstance().cleanUpOldRecords();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during cleanUpOldRecords", e);
        }
        try {
            CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY", null, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating NO_OF_DAYS_TO_SSL_CERT_EXPIRY cache", e);
        }
        logger.log(Level.INFO, "CacheStatisctics data count collection task  ---> finished ... ");
    }

    /**
     * Only logs; it does not interrupt an executeTask already in progress.
     */
    @Override
    public void stopTask() {
        logger.log(Level.INFO, "CleanupScheduleTask ---> stopTask() called ... ");
    }
}
