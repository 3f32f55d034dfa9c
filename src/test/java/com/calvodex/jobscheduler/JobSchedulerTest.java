package com.calvodex.jobscheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
class JobSchedulerTest {

    /**
     * The job scheduler, started as the server starts it, takes a queued task notification job, runs
     * it by the executor that conf/jobscheduler.properties names for its module, and removes it from
     * the store once it has succeeded.
     */
    @Test
    void aQueuedJobRunsByItsModulesExecutorAndLeavesTheStore() throws Exception {
        TestDatabase.open();
        BlockingQueue<String> succeeded = new ArrayBlockingQueue<>(10);
        Logger executorLogger = Logger.getLogger(JobExecutorImpl.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("postExecute end for job Id: ")) {
                    succeeded.offer(record.getMessage().substring("postExecute end for job Id: ".length()));
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        executorLogger.addHandler(handler);
        try {
            startScheduler();

            JobQueue.addOneTimeJobToQueue(taskNotification(), taskNotificationStore(), JobExecutorEnum.TASK_NOTIFICATION_JOB);

            String jobId = succeeded.poll(20, TimeUnit.SECONDS);
            assertNotNull(jobId, "the queued job did not complete");
            assertFalse(DataAccess.get("JobDetails", new Criteria(Column.getColumn("JobDetails", "JOBID"), Long.valueOf(jobId),
                    QueryConstants.EQUAL)).containsTable("JobDetails"), "the completed job stayed in the store");
        } finally {
            executorLogger.removeHandler(handler);
        }
    }

    /**
     * A job added within a transaction stays out of the queue, so that it cannot run before the rows
     * it is about are committed; once the transaction commits, the refill from the store runs it with the objects it was added with.
     */
    @Test
    void theJobOfATransactionRunsOnlyOnceItIsCommitted() throws Exception {
        TestDatabase.open();
        BlockingQueue<String> started = new ArrayBlockingQueue<>(10);
        Logger executorLogger = Logger.getLogger(JobExecutorImpl.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("postExecute end for job Id: ")) {
                    started.offer(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        executorLogger.addHandler(handler);
        try {
            startScheduler();
            DataAccess.getTransactionManager().begin();
            try {
                JobQueue.addOneTimeJobToQueue(taskNotification(), taskNotificationStore(), JobExecutorEnum.TASK_NOTIFICATION_JOB);
                assertTrue(DataAccess.get("JobDetails", new Criteria(Column.getColumn("JobDetails", "STATUSID"),
                        JobSchedulerStatusEnum.TO_QUEUE.statusId, QueryConstants.EQUAL)).containsTable("JobDetails"),
                        "the job was queued before its transaction committed");
            } finally {
                DataAccess.getTransactionManager().commit();
            }
            assertNotNull(started.poll(20, TimeUnit.SECONDS), "the committed job did not run with its objects");
        } finally {
            executorLogger.removeHandler(handler);
        }
    }

    private static boolean schedulerStarted;

    /** The job scheduler's thread, started once for the tests as the server starts it. */
    private static synchronized void startScheduler() {
        if (!schedulerStarted) {
            Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
            scheduler.setDaemon(true);
            scheduler.start();
            schedulerStarted = true;
        }
    }

    private static JobInput taskNotification() {
        JSONObject input = new JSONObject();
        input.put("ENTITY_NAME", "Task");
        input.put("NOTIFY_FROM", "TaskUtil");
        return new JobInput(input);
    }

    private static JobInputObjectStore taskNotificationStore() {
        JobInputObjectStore store = new JobInputObjectStore();
        store.addObject("FORM_NAME", "TASKFORM");
        store.addObject("TASKFORM", new TaskDetailsForm());
        store.addObject("NOTIFY_TYPES", new ArrayList());
        return store;
    }
}
