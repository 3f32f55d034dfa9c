/*
 * Runs a general-purpose scheduled job chosen by the "action" field of its JSON input. Only
 * "SAMPLE_ENTRIES" is handled: it reads user_id and operation, then adds sample data for "ADD" or
 * deletes it for any other operation. Any other action only logs. If the job fails, the sample
 * scheduler status is set to false before the superclass failure handling runs.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommonActionsJobExecutor extends SDPJobExecutorImpl {

	Logger logger=Logger.getLogger(CommonActionsJobExecutor.class.getName());
	
	public CommonActionsJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	public void execute() throws Exception {
		JobInput jobInput = jobInfoObject.getJobInput();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		// optString returns an empty string when "action" is absent, so such a job falls through
		// and only logs.
		String action = jobInputJSONObject.optString("action");
		logger.log(Level.INFO, "CommonActionsJobExecutor action::: "+ action);
		if("SAMPLE_ENTRIES".equals(action))
		{
			logger.log(Level.INFO, "Started processing SAMPLE_entries");
			// getLong and getString throw JSONException when the key is missing, which fails the
			// job and triggers onJobExecutionFailure.
			Long userId = jobInputJSONObject.getLong("user_id");
			String operation = jobInputJSONObject.getString("operation");
			// The match is exact, so "add" or any other value leads to deletion.
			if("ADD".equals(operation))
			{
				SampleEntriesUtil.getInstance().addSampleData(userId);
			}
			else
			{
				SampleEntriesUtil.getInstance().deleteSampleEntriesData(userId);
			}
		}
		logger.log(Level.FINE, "Successfully executed the job Id:: " + jobInfoObject.getJobId());
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.INFO, "onJobExecutionTimeOut handling for the jobId: "+jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		logger.log(Level.INFO, "onJobExecutionFailure for JobId:: "+jobInfoObject.getJobId());
		// The sample scheduler status is reset before the superclass runs, so it happens even if
		// the superclass handler throws.
		SampleEntriesUtil.getInstance().setSampleSchedulerStatus(false);
		super.onJobExecutionFailure(e);
	}

}
