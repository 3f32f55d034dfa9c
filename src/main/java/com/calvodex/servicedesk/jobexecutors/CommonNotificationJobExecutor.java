/*
 * Runs a scheduled notification job. It reads the job input as JSON and picks one of two paths
 * from its NOTIFY_FROM value: announcement jobs pass their operation and entity id to DCUtil, and
 * every other job hands the USER_DATA object from the job's input object store to the notification
 * action invoker. The timeout and failure callbacks only log at SEVERE level and then defer to the
 * base executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * CommonNotificationJobExecutor - executor class for the common notification
 * handling
 */
public class CommonNotificationJobExecutor extends SDPJobExecutorImpl {
    Logger logger = Logger.getLogger(CommonNotificationJobExecutor.class.getName());

    public CommonNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    /**
     * executes the job provided in constructor
     * 
     * @throws Exception
     */
    public void execute() throws Exception {
        JobInput jobInput = jobInfoObject.getJobInput();
        logger.log(Level.FINE, "Started processing job: " + jobInfoObject.getJobId() + "; jobInfoObject: "
                        + jobInfoObject);
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        // optString returns an empty value when NOTIFY_FROM is absent, so such jobs never match
        // and take the notification-invoker branch.
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        if ("ANNOUNCEMENT".equals(notifyFrom)) {
            logger.log(Level.FINE, "Started processing job ANNOUNCEMENT_REVAMP");
            // optLong yields 0 when ENTITY_ID is missing or not numeric, so the announcement call
            // gets 0 rather than null.
            Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
            String operation = jobInputJSONObject.optString("OPERATION");
            
            DCUtil.getInstance().addAnnouncementToDC(operation, entityId, null);
        }
        else {
            // The cast requires USER_DATA to have been stored as a JSONObject; any other stored
            // type makes execute throw ClassCastException.
            NotificationActionInvoker.getInstance().executeCommonNotificationJob((JSONObject)jobInputObjectStore.getObject("USER_DATA"));
        }
        logger.log(Level.FINE, "Successfully executed the job Id:: " + jobInfoObject.getJobId());
    }

    /**
     * This method will be called when timeOutException happens while executing the
     * given job
     * 
     * @param toe
     * @throws Exception
     */
    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: " + jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    /**
     * This method will be called if the executor throws any other type of exception
     * 
     * @param e
     * @throws Exception
     */
    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: " + jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }

}
