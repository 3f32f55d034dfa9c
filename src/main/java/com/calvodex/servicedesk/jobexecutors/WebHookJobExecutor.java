/*
 * Runs a webhook action for request jobs: execute takes the request's data object from the object
 * store or loads it by ENTITY_ID, then hands it to WebHookUtil with the webhook definition arrays,
 * action name and diff taken from the job input. Jobs with any other ENTITY_NAME only log. The
 * timeout and failure handlers log and then delegate to the base class, whose failure handler
 * writes the system log entry.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.webhook.WebHookUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHookJobExecutor extends SDPJobExecutorImpl
{

	/**
	 * An instance logger for this class, separate from the base class's private static one.
	 */
	Logger logger = Logger.getLogger(WebHookJobExecutor.class.getName());

	public WebHookJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
		logger.log(Level.INFO, "Constructor called with this.jobInfoObject: " + this.jobInfoObject);
	}

	@Override
	public void execute() throws Exception
	{
		logger.log(Level.INFO, "Started processing job: " + this.jobInfoObject.getJobId() + "; jobInfoObject: " + this.jobInfoObject);
		JobInput jobInput = this.jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();

		logger.log(Level.INFO, "execute:::jobInput: " + jobInput + "; jobInputObjectStore: " + jobInputObjectStore);
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		// optLong yields 0 when ENTITY_ID is absent, and that 0 is used if no stored data object
		// exists.
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		Long userId = jobInputJSONObject.optLong("USER_ID");

		if ("WORKORDER".equals(entityName))
		{
			// A data object already placed under WO_DO is reused; otherwise the request is loaded
			// fresh by its entity id.
			DataObject workOrderDO = (DataObject) jobInputObjectStore.getObject("WO_DO");
			if (workOrderDO == null)
			{
				workOrderDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(entityId);
			}
			// Each optJSONObject or optJSONArray call returns null when its key is missing, so
			// those nulls reach the webhook call unchanged.
			JSONObject diffJSON = jobInputJSONObject.optJSONObject("DIFF_JSON");
			JSONArray webHookMain = jobInputJSONObject.optJSONArray("WEBHOOK_MAIN");
			JSONArray webHookCriteria = jobInputJSONObject.optJSONArray("WEBHOOK_CRITERIA");
			JSONArray webHookHeaders = jobInputJSONObject.optJSONArray("WEBHOOK_HEADERS");
			JSONArray webHookParameters = jobInputJSONObject.optJSONArray("WEBHOOK_PARAMETERS");
			String actionName = jobInputJSONObject.optString("ACTION_NAME");
			String actionJson = jobInputJSONObject.optString("ACTION_INFO_JSON");
			// Exceptions from the webhook call propagate out of execute, so the success log below
			// is reached only when the action returns normally.
			WebHookUtil.getInstance().executeWebHookAction(actionName, workOrderDO, webHookMain, webHookCriteria, webHookHeaders, webHookParameters, diffJSON);
		}
		logger.log(Level.INFO, "Successfully executed the job Id:: " + this.jobInfoObject.getJobId() + ";");
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
	{
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: " + this.jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception
	{
		logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: " + this.jobInfoObject.getJobId());
		// After logging, the base handler writes the system log entry.
		super.onJobExecutionFailure(e);

	}
}
