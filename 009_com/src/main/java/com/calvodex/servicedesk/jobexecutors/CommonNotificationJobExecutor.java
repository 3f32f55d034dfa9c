/*
 * Runs one scheduled notification job by reading the JSON payload stored under "USER_DATA" in the
 * job's input store and passing it to the shared notification action invoker. The timeout and
 * failure callbacks log the job id at SEVERE, then hand control to the parent executor's handling.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommonNotificationJobExecutor extends SDPJobExecutorImpl{
	Logger logger = Logger.getLogger(CommonNotificationJobExecutor.class.getName());
	public CommonNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception {
		this.logger.log(Level.FINE, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);
        JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
        // The cast throws ClassCastException out of execute if the stored object is not a
        // JSONObject.
        NotificationActionInvoker.getInstance().executeCommonNotificationJob((JSONObject)jobInputObjectStore.getObject("USER_DATA"));
        // Reached only when the invoker call returns without throwing.
        this.logger.log(Level.FINE, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId());
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+jobInfoObject.getJobId());
        // Logging comes first, then the parent's timeout handling still runs.
        super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: "+jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
	}

}
