/*
 * Rebuilds a job's helpdesk, user and credential context on the current thread from the job input
 * JSON, then preloads entity data into the job's object store under fixed keys for the subclasses'
 * execute methods. preExecute and the no-argument loadJobInputObjectStore both take
 * CURRENT_HELPDESKID and LOGGED_IN_USER_CREDENTIAL_JSON from the input to set MDHThreadLocal and
 * AuthUtil state. The one-argument loader wraps that loading and afterwards restores the caller's
 * thread state. A loading failure sets isJobExecutionFailed, which deleteJobOnComplete later reads
 * to decide how much thread-local state to clear.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SDPJobExecutorImpl extends JobExecutorImpl
{
	@Override
	public void preExecute() throws Exception
	{
		// Base set-up runs first, then the helpdesk and user, then the credential, so the thread
		// context is in place before execute runs.
		super.preExecute();
		setCurrentHelpDeskIdInThread(jobInfoObject);
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput()
				.toJSONObject();
		setUserCredential(jobInputJSONObject);
	}

	/**
	 * Set to TRUE only when the one-argument loadJobInputObjectStore catches a loading failure,
	 * and never reset here; deleteJobOnComplete reads it.
	 */
	private Boolean isJobExecutionFailed = Boolean.FALSE;

	private static Logger logger = Logger
			.getLogger(SDPJobExecutorImpl.class.getName());

	public SDPJobExecutorImpl(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
		logger.log(Level.INFO,
				"Constructor called for job Id: " + this.jobInfoObject.getJobId());
		try
		{
			// The timeout comes from the module name mapped onto JobExecutorEnum and passes
			// through the clamping override below; an unknown name makes valueOf throw, and the
			// catch then sets the scheduler's SDP thread timeout directly on the parent, skipping
			// the clamp.
			setTimeOutInMilliSeconds(JobSchedulerUtil
					.getJobModuleExecutorTimeOutInMilliSeconds(
							JobExecutorEnum.valueOf(jobInfoObject.getModuleName())));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			super.setTimeOutInMilliSeconds(
					JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds());
		}
	}

	/**
	 * Needs jobInfoObject to be set. Missing ENTITY_ID or CONV_ID values come back from optLong as
	 * 0, and missing strings come back from optString as empty, so no branch is chosen when
	 * ENTITY_NAME is absent.
	 */
	public void loadJobInputObjectStore() throws Exception
	{
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput()
				.toJSONObject();
		JobInputObjectStore jobInputObjectStore = jobInfoObject
				.getJobInputObjectStore();
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		String notify_from = jobInputJSONObject.optString("NOTIFY_FROM");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		logger.log(Level.INFO, "entityId:::" + entityId);

		// Context is rebuilt from the job input only when the thread lacks a helpdesk or a user.
		if (MDHThreadLocal.getHelpdesk() == null
				|| MDHThreadLocal.getUserId() == null)
		{
			setCurrentHelpDeskIdInThread(jobInfoObject);
		}
		// When a helpdesk and user are known, the call is not an org admin operation and the user
		// is not a portal user, the job is flagged to be skipped and nothing is loaded.
		if (MDHThreadLocal.getHelpdesk() != null
				&& MDHThreadLocal.getUserId() != null
				&& !MDHThreadLocal.isOrgAdminOperationEnabled()
				&& !MDHUsers.getInstance()
						.isPortalUser(MDHThreadLocal.getUserId()))
		{
			logger.log(Level.INFO,
					"JobExecutor: The logged in user :: " + MDHThreadLocal
							.getUserId() + " doesn't have access to the helpdesk :: "
							+ MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO,
					"JobExecutor: Hence, not going to proceed with this job with jobId: " + jobInfoObject
							.getJobId());
			jobInfoObject.setSkipThisJob(true);
			return;
		}

		// A credential already on the thread is kept; the job's own credential is installed only
		// when none is present.
		if (AuthUtil.getUserCredential() == null)
		{
			setUserCredential(jobInputJSONObject);
		}
		// Each entity branch creates the store when missing and writes it back to jobInfoObject
		// even if nothing was added, so these entity names always leave a non-null store; other
		// names leave the store untouched.
		if ("WORKORDER".equals(entityName))
		{
			logger.log(Level.INFO, "entityId:::" + entityId);
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			logger.log(Level.FINE,
					entityId + "jobInputObjectStore jobInputObjectStore:::" + jobInputObjectStore
							.isEmpty() + "; jobInputJSONObject.optString(NOTIFY_FROM)): " + jobInputJSONObject
									.optString("NOTIFY_FROM"));
			// The conversation is loaded unless the job came from QUEUEUTIL, and only when CONV_ID
			// is non-zero.
			if (!"QUEUEUTIL".equals(jobInputJSONObject.optString("NOTIFY_FROM")))
			{
				long conversationId = jobInputJSONObject.optLong("CONV_ID");
				logger.log(Level.INFO, "conversationId:::" + conversationId);
				if (conversationId != 0L)
				{
					/**
					 * Using the CONVERSATION id, the CONVERSATION Data Object
					 * is added to the Job Input ObjectStore
					 */
					Criteria conversationCrit = new Criteria(Column
							.getColumn("Conversation", "CONVERSATIONID"),
							Long.valueOf(conversationId), QueryConstants.EQUAL);
					jobInputObjectStore.addObject("CONV_DO",
							ResourcesUtil.getInstance().getForPersonality(
									"Conversation", conversationCrit));
				}
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
		else if ("PUSHNOTIFICATION".equalsIgnoreCase(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			//As a Parameter USER_DATA JSON is added to setInputObjectStore
			jobInputObjectStore.addObject("USER_DATA",
					NotificationActionInvoker.getInstance().getNotificationJSON(entityId));
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			logger.log(Level.INFO, "objectstore loaded for pushnotification");
		}
		else if ("Change".equalsIgnoreCase(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			// Change jobs load data only when queued by ProjectChangeAssociationUtil.
			if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from))
			{
				Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
				logger.log(Level.INFO, "assoc_entity_id:::" + assoc_entity_id);
				if (assoc_entity_id != null && entityId != null)
				{
					//ProjectForm change will have ASSOC_ENTITY_ID(project id) and ENTITY_ID(change id)
					ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(assoc_entity_id);
					DataObject changeDO = CMSubmission.getInstance().getChangeDO(entityId);
					//As a Parameter ProjectForm is added to setInputObjectStore
					jobInputObjectStore.addObject("ProjectForm", projectForm);
					// Both objects sit under keys that are distinct from the Project branch's
					// PROJECTFORM.
					jobInputObjectStore.addObject("Change_DO", changeDO);

				}
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
		else if ("Project".equalsIgnoreCase(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from))
			{
				Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
				logger.log(Level.INFO, "assoc_entity_id:::" + assoc_entity_id);
				if (assoc_entity_id != null && entityId != null)
				{
					//ProjectForm change will have ASSOC_ENTITY_ID(change id) and ENTITY_ID(project Id)
					ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(entityId);
					// The project form carries the associated change id, so a reader of
					// ProjectForm sees both sides of the association.
					projectForm.setChangeid(assoc_entity_id);
					//As a Parameter ProjectForm is added to setInputObjectStore
					jobInputObjectStore.addObject("ProjectForm", projectForm);
				}
			}
			else if ("ProjectUtil".equals(notify_from))
			{
				ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(entityId);
				// ProjectUtil jobs use the key PROJECTFORM rather than ProjectForm, so readers
				// must pick the key by NOTIFY_FROM.
				jobInputObjectStore.addObject("PROJECTFORM", projectForm);
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
		else if ("Milestone".equals(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			// Milestone and Task jobs load their form only for their matching NOTIFY_FROM value;
			// otherwise the store gets no form.
			if ("MilestoneUtil".equals(notify_from))
			{
				MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
				jobInputObjectStore.addObject("MILESTONEFORM", milestoneForm);
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
		else if ("Task".equals(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			if ("TaskUtil".equals(notify_from))
			{
				TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(entityId);
				jobInputObjectStore.addObject("TASKFORM", taskForm);
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
		else if ("Comment".equalsIgnoreCase(entityName))
		{
			if (jobInputObjectStore == null)
			{
				jobInputObjectStore = new JobInputObjectStore();
			}
			// Comment data is loaded only when ENTITY_ID is non-zero.
			if (entityId != 0)
			{
				String path = jobInputJSONObject.optString("path");
				JSONArray mentions = jobInputJSONObject.optJSONArray("mentions");
				if (path != null)
				{
					NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
					// Fetches the comment through the internal GET API as the thread's user, using
					// the same path that supplied the navigation info.
					CommentBean commentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", entityId, path, MDHThreadLocal.getUserId(), true, true, false, null).er.getData();
					List<Long> mentionsList = new ArrayList();
					// A missing mentions array leaves the list empty instead of failing.
					for (int i = 0; mentions != null && i < mentions.length(); i++)
					{
						mentionsList.add(mentions.getLong(i));
					}
					commentBean.setMentions(mentionsList);
					String parentEntity = navigationInfo.getParentEntity().getName();
					commentBean.setParentEntity(parentEntity);
					commentBean.setParentEntityId(navigationInfo.getParentId());
					// The mention type is always requested; the reply type is added below only in
					// one case.
					ArrayList<String> notTypes = new ArrayList();
					notTypes.add("comment-mention");
					if (commentBean.getParentID() != null)
					{
						CommentBean parentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", commentBean.getParentBean().getId(), path, MDHThreadLocal.getUserId(), true, true, false, null).er.getData();
						// The reply notification goes out only when the parent's owner was not
						// already mentioned, so a mentioned parent owner is not notified twice.
						if (parentBean != null && !commentBean.getMentions().contains(parentBean.getCommentOwner()))
						{
							commentBean.setParentBean(parentBean);
							notTypes.add("comment-reply");
						}
					}
					// These keys are read later; notTypes is the list TaskNotificationJobExecutor
					// passes to NotificationUtil.
					jobInputObjectStore.addObject("commentBean", commentBean);
					jobInputObjectStore.addObject("notTypes", notTypes);
				}
			}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
		}
	}

	/**
	 * Saves the thread's helpdesk, user, org admin flag and credential and restores them in
	 * finally, so the caller's context
	 * is unchanged even though loading may switch it. A loading failure marks the job failed and
	 * calls onJobExecutionFailure instead of rethrowing. The job info object is returned either
	 * way.
	 */
	public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject)  throws Exception
	{
		// The caller's thread state is captured before loading, because loading may replace the
		// helpdesk, user, org admin flag and credential.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long userId = MDHThreadLocal.getUserId();
		Credential callerCredential = AuthUtil.getUserCredential();
		boolean orgAdminOperation = MDHThreadLocal.isOrgAdminOperationEnabled();
		// The field is replaced so that the no-argument loader works on the job passed in.
		this.jobInfoObject = jobInfoObject;
		try
		{
			loadJobInputObjectStore();
		}
		catch (Exception e)
		{
			isJobExecutionFailed = Boolean.TRUE;
			e.printStackTrace();
			logger.log(Level.SEVERE,
					"loadJobInputObjectStore failed for jobId: " + this.jobInfoObject.getJobId() + ". Hence will be deleting the same from DB");
			// The base failure handler, overridden below, logs the job's deletion and writes a
			// system log entry.
			onJobExecutionFailure(e);
		}
		finally
		{
			// Restores the captured values, including nulls, so a caller without context is left
			// without context.
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			MDHThreadLocal.setUserId(userId);
			MDHThreadLocal.setOrgAdminOperation(orgAdminOperation);
			AuthUtil.setUserCredential(callerCredential);
		}
		return this.jobInfoObject;
	}

	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
	{
		logger.log(Level.SEVERE,
				"onJobExecutionTimeOut handling for the jobId: " + jobInfoObject
						.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception
	{
		logger.log(Level.SEVERE,
				"onJobExecutionFailure handling - deleting the job Id: " + jobInfoObject
						.getJobId());
		// The message is filled only after the parent handler succeeds; if it throws, a shorter
		// message is built from the jobId captured beforehand and that exception, and the
		// exception is not rethrown.
		StringBuilder logMessage = new StringBuilder();
		Long jobId = jobInfoObject.getJobId();
		try
		{
			super.onJobExecutionFailure(e);
			logMessage.append("JobExecutionFailure: jobId:").append(jobInfoObject
					.getJobId()).append("; ErrorMessage: ").append(e).append(
							"; JobInfoObject: ").append(jobInfoObject);
		}
		catch (Exception ex1)
		{
			ex1.printStackTrace();
			try
			{
				logMessage.append("jobId:").append(jobId).append(
						"; ErrorMessage:" + ex1);
			}
			catch (Exception ex2)
			{
				logMessage.append(
						"Error occured in constructing JobExecutionFailure error message for jobId: ")
						.append(jobId);
			}
		}
		finally
		{
			// Runs in finally, so a system log entry is written whether or not the parent handler
			// failed.
			HdServiceDeskUtil.getInstance().populateSystemLog("JOB_SCHEDULER",
					this.getClass().getSimpleName(), logMessage.toString(),
					"Exeception: " + e, 1, 4);
		}
	}

	@Override
	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds)
	{

		// A value below 5 or above the scheduler's SDP thread timeout value is replaced by that
		// timeout value; for example, 3 becomes that value, and 5 is kept.
		if ((timeOutInMilliSeconds < 5) || (timeOutInMilliSeconds > JobSchedulerUtil
				.getSDPExecutorThreadTimeoutInSeconds()))
		{
			logger.log(Level.WARNING,
					"timeOutInMilliSeconds=" + timeOutInMilliSeconds + " should be between 5 seconds to " + JobSchedulerUtil
							.getSDPExecutorThreadTimeoutInSeconds() + " seconds.");
			timeOutInMilliSeconds = JobSchedulerUtil
					.getSDPExecutorThreadTimeoutInSeconds();
			logger.log(Level.WARNING,
					"So setting SDPExecutorThreadTimeoutInSeconds: " + timeOutInMilliSeconds);
		}
		super.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
	}

	@Override
	protected void deleteJobOnComplete() throws Exception
	{
		// The job is deleted first; on success all thread-local state is then cleared, but after a
		// loading failure only the helpdesk is removed, because that failure path already restored
		// the caller's user, org admin flag and credential.
		super.deleteJobOnComplete();
		try
		{
			if (!isJobExecutionFailed)
			{
				MDHThreadLocal.remove();
			}
			else
			{
				MDHThreadLocal.removeHelpdesk();
			}
		}
		catch (Exception e)
		{
			// Errors while clearing are logged and swallowed, so they never fail the job's
			// completion.
			logger.log(Level.INFO,
					"Error while remove helpdeskid from MDHThreadLocal.");
		}

	}

	/**
	 * Acts only when the input has CURRENT_HELPDESKID. The user id is read from LOGIN_USERID
	 * inside the credential JSON, and when it is absent, null is set and the thread's user is
	 * cleared. Any exception is logged and swallowed, leaving the thread as it was.
	 */
	private void setCurrentHelpDeskIdInThread(JobInfoObject jobInfoObject)
	{
		try
		{
			JSONObject jobInputJSON = jobInfoObject.getJobInput().toJSONObject();
			if (jobInputJSON.has("CURRENT_HELPDESKID"))
			{
				Long helpdeskID = jobInputJSON.getLong("CURRENT_HELPDESKID");
				Long userID = null;
				if (jobInputJSON.has("LOGGED_IN_USER_CREDENTIAL_JSON"))
				{
					JSONObject userObj = jobInputJSON.getJSONObject(
							"LOGGED_IN_USER_CREDENTIAL_JSON");
					if (userObj.has("LOGIN_USERID"))
					{
						userID = userObj.getLong("LOGIN_USERID");
					}
				}
				// The org admin flag is set before the helpdesk details are loaded, and the user
				// is set after them.
				MDHThreadLocal.setOrgAdminOperation(jobInputJSON.optBoolean(
						"IS_ORG_ADMIN_OPERATION"));
				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
				MDHThreadLocal.setUserId(userID);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,
					"Error while set current helpdeskid in MDHThreadLocal.");
		}
	}

	private void setUserCredential(JSONObject jobInputJSONObject) throws Exception
	{
		// isNull treats both a missing key and a JSON null as absent, and in that case the
		// thread's credential is left unchanged.
		if (!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON"))
		{
			JSONObject credentialJSON = jobInputJSONObject.optJSONObject(
					"LOGGED_IN_USER_CREDENTIAL_JSON");
			// The account is looked up by LOGIN_NAME with the domain defaulting to "-", and roles
			// are added before the credential is transformed and set.
			WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil
					.getAccountDO(credentialJSON.optString("LOGIN_NAME"),
							"AdventNetServiceDesk", credentialJSON.optString(
									"LOGIN_DOMAIN", "-")));
			MDHUsers.getInstance().addRolesForUser(wcr);
			Credential credential = AuthUtil.transform(wcr);
			logger.log(Level.FINE, "preExecute-credential::::" + credential);
			AuthUtil.setUserCredential(credential);
		}
	}
}
