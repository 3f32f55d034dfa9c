/*
 * Abstract base for job-scheduler executors in the service desk. The constructor picks a
 * per-module timeout. preExecute restores the logged-in user's credential from the job input.
 * loadJobInputObjectStore preloads work-order and conversation data into the job's input store.
 * Failures are recorded as a system log entry. All of these read the inherited jobInfoObject,
 * which the one-argument loadJobInputObjectStore overload replaces before loading. Timeouts pass
 * through an overridden setter that replaces out-of-range values with the SDP executor default.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobSchedulerUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class SDPJobExecutorImpl extends JobExecutorImpl {

	public SDPJobExecutorImpl(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		logger.log(Level.INFO, "Constructor called for job Id: " + this.jobInfoObject.getJobId());
		try {

			// This goes through the overridden setter below, so the module's value is
			// range-checked. JobExecutorEnum.valueOf throws when the module name is null or names
			// no enum constant, which lands in the catch.
			setTimeOutInMilliSeconds(JobSchedulerUtil
					.getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum.valueOf(jobInfoObject.getModuleName())));
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback calls the superclass setter directly, skipping the range check; the
			// value is the SDP executor timeout itself.
			super.setTimeOutInMilliSeconds(JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds());
		}

	}

	@Override
	public void preExecute() throws Exception {
		super.preExecute();
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		// isNull is true both when the key is absent and when it holds JSON null, so the
		// credential is only set when the job carried one.
		if (!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")) {
			JSONObject credentialJSON = jobInputJSONObject.optJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
			// A missing LOGIN_DOMAIN defaults to "-".
			Credential credential = AuthDBUtil.constructCredential(credentialJSON.optString("LOGIN_NAME"),
					"AdventNetServiceDesk", credentialJSON.optString("LOGIN_DOMAIN", "-"));
			logger.log(Level.FINE, "preExecute-credential::::" + credential);
			AuthUtil.setUserCredential(credential);
		}
	}

	private static Logger logger = Logger.getLogger(SDPJobExecutorImpl.class.getName());

	/**
	 * Only acts when ENTITY_NAME is "WORKORDER"; for any other entity the job's store is left as
	 * it was. NOTIFY_FROM chooses what is loaded: "WORKORDERUTIL-BR" loads the notification data
	 * object, "QUEUEUTIL" loads nothing, and any other value, including a missing one (optString
	 * gives ""), loads the work-order personality plus an optional conversation.
	 */
	public void loadJobInputObjectStore() throws Exception {
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();

		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		if ("WORKORDER".equals(entityName)) {

			// optLong yields 0 when ENTITY_ID is absent, and that 0 is used as the id.
			Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
			logger.log(Level.INFO, "entityId:::" + entityId);
			if (jobInputObjectStore == null) {
				jobInputObjectStore = new JobInputObjectStore();
			}
			logger.log(Level.FINE, entityId + "jobInputObjectStore jobInputObjectStore:::"
					+ jobInputObjectStore.isEmpty() + "; jobInputJSONObject.optString(NOTIFY_FROM)): "
					+ jobInputJSONObject.optString("NOTIFY_FROM"));
			if ("WORKORDERUTIL-BR".equals(jobInputJSONObject.optString("NOTIFY_FROM"))) {
				jobInputObjectStore.addObject("WO_DO",
						WorkOrderUtil.getInstance().getRequestNotificationDO(entityId, null, null));
			} else if (!"QUEUEUTIL".equals(jobInputJSONObject.optString("NOTIFY_FROM"))) {
				jobInputObjectStore.addObject("WO_DO",
						new RequestHandler().getWOPersonality(entityId.toString()));
				long conversationId = jobInputJSONObject.optLong("CONV_ID");
				logger.log(Level.INFO, "conversationId:::" + conversationId);
				// CONV_ID is 0 when absent, so no conversation is loaded in that case.
				if (conversationId != 0) {
					Criteria conversationCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"),
							conversationId, 0);
					jobInputObjectStore.addObject("CONV_DO",
							ResourcesUtil.getInstance().getForPersonality("Conversation", conversationCrit));
				}

			}
			// The store is written back even in the "QUEUEUTIL" case, so a job without a store
			// gets a new empty one.
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
	}

	/**
	 * Swaps in the given job, then loads its store. Any load exception is passed to
	 * onJobExecutionFailure instead of being rethrown, so only exceptions from that handler
	 * escape. The same jobInfoObject is returned either way.
	 */
	public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
		this.jobInfoObject = jobInfoObject;
		try {
			loadJobInputObjectStore();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "loadJobInputObjectStore failed for jobId: " + this.jobInfoObject.getJobId()
					+ ". Hence will be deleting the same from DB");

			onJobExecutionFailure(e);
		}
		return this.jobInfoObject;
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: " + jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionFailure handling - deleting the job Id: " + jobInfoObject.getJobId());
		StringBuilder logMessage = new StringBuilder();
		// The full message is built only if the superclass handler succeeds. If it throws, a
		// shorter message holding the secondary exception is used instead.
		try {
			super.onJobExecutionFailure(e);
			logMessage.append("JobExecutionFailure: jobId:").append(jobInfoObject.getJobId()).append("; ErrorMessage: ").append(e)
					.append("; JobInfoObject: ").append(jobInfoObject);
		} catch (Exception ex1) {
			ex1.printStackTrace();
			// Guards the message building itself, so the finally block always has some text to
			// log.
			try {
				logMessage.append("jobId:").append(jobInfoObject.getJobId()).append("; ErrorMessage:" + ex1);
			} catch (Exception ex2) {
				logMessage.append("Error occured in constructing JobExecutionFailure error message for jobId: ").append(jobInfoObject.getJobId());
			}
		} finally {// Record the failure in the system log
			HdServiceDeskUtil
					.getInstance()
					.populateSystemLog("JOB_SCHEDULER", this.getClass().getSimpleName(),
							logMessage.toString(), "Exeception: " + e, 1, 4);
		}

	}

	@Override
	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
		// Values below 5, or above the value returned by getSDPExecutorThreadTimeoutInSeconds, are
		// replaced with that same value. For example, 3 becomes that configured maximum, while any
		// value from 5 up to the maximum passes through unchanged.
		if (timeOutInMilliSeconds < 5 || timeOutInMilliSeconds > JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds()) {
			logger.log(Level.WARNING, "timeOutInMilliSeconds=" + timeOutInMilliSeconds + " should be between 5 seconds to "
					+ JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() + " seconds.");
			timeOutInMilliSeconds = JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds();
			logger.log(Level.WARNING, "So setting SDPExecutorThreadTimeoutInSeconds: " + timeOutInMilliSeconds);

		}
		super.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
	}
}
