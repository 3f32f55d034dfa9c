package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the notification (mail or SMS) of a workflow's notification action: its $variables are
 * replaced from the entity's data, and a job per notification is queued for the job scheduler.
 * Each module's dispatcher names its module and may change the steps.
 */
public class WorkFlowNotificationActionDispatcher {

	/**
	 * Whom an address of a notification is for.
	 */
	public enum NotificationAddressType {
		TO, CC
	}

	protected final WorkFlowExecutionIO workFlowExecutionIO;
	protected final WorkFlowConfig.WorkFlowType workFlowType;
	protected final String module;
	protected final JSONObject jsonFromExternalScript;
	protected final ActionDetail actionDetail;
	protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB;

	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.workFlowType = workFlowExecutionIO == null ? null : workFlowExecutionIO.workFlowType;
		this.module = workFlowExecutionIO == null ? null : workFlowExecutionIO.baseEntityName;
		this.actionDetail = actionDetail;
		this.jsonFromExternalScript = null;
	}

	/**
	 * A notification an external script asks for, given as JSON.
	 */
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.workFlowType = workFlowExecutionIO == null ? null : workFlowExecutionIO.workFlowType;
		this.module = module;
		this.actionDetail = null;
		this.jsonFromExternalScript = jsonFromExternalScript;
	}

	/**
	 * A notification action: its subject, description, addresses, mode and how it is shown.
	 */
	public static class NotificationActionDetail implements ActionDetail {

		public String notificationDisplayType;
		private String subject;
		private String description;
		private String toAddress;
		private String ccAddress;
		private WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
		private boolean executeInSchedule = true;

		public NotificationActionDetail(String subject, String description) {
			this.subject = subject;
			this.description = description;
		}

		@Override
		public WorkFlowConfig.ActionType getActionType() {
			return WorkFlowConfig.ActionType.NOTIFICATION;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getToAddress() {
			return toAddress;
		}

		public void setToAddress(String toAddress) {
			this.toAddress = toAddress;
		}

		public String getCcAddress() {
			return ccAddress;
		}

		public void setCCAddress(String ccAddress) {
			this.ccAddress = ccAddress;
		}

		public WorkFlowConfig.NotificationModeType getNotificationMode() {
			return notificationMode;
		}

		public void setNotificationMode(WorkFlowConfig.NotificationModeType notificationMode) {
			this.notificationMode = notificationMode;
		}

		public void setNotificationDisplayType(String notificationDisplayType) {
			this.notificationDisplayType = notificationDisplayType;
		}

		/**
		 * Whether the notification is sent by a queued job (else at once).
		 */
		public boolean isExecuteInSchedule() {
			return executeInSchedule;
		}

		public void setExecuteInSchedule(boolean executeInSchedule) {
			this.executeInSchedule = executeInSchedule;
		}
	}

	/**
	 * The module's name in notifications.
	 */
	protected String getNotificationModuleName() {
		return module;
	}

	/**
	 * Replaces the variables ($field) of the subject and description; each module's dispatcher
	 * adds its own.
	 */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
		EntityBeanObject bean = workFlowExecutionIO == null || workFlowExecutionIO.bindings == null ? null : workFlowExecutionIO.bindings.getNewEntityObject();
		if (bean == null) {
			return;
		}
		notificationActionDetail.setSubject(replaceVariables(notificationActionDetail.getSubject(), bean));
		notificationActionDetail.setDescription(replaceVariables(notificationActionDetail.getDescription(), bean));
	}

	private String replaceVariables(String text, EntityBeanObject bean) throws Exception {
		if (text == null) {
			return null;
		}
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$([a-zA-Z_][a-zA-Z0-9_]*)").matcher(text);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			Object value = bean.opt(key);
			String shown;
			if (value instanceof JSONObject) {
				Field field = bean.getEntityObject() == null ? null : bean.getEntityObject().getFieldByName(key);
				shown = field == null ? ((JSONObject) value).optString("name") : getDisplayValueForMail((JSONObject) value, field);
			} else {
				shown = value == null || value == JSONObject.NULL ? matcher.group() : value.toString();
			}
			matcher.appendReplacement(replaced, java.util.regex.Matcher.quoteReplacement(shown));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * How a referred entity's value reads in a mail: its name (or its "value").
	 */
	protected String getDisplayValueForMail(JSONObject value, Field field) throws Exception {
		return value.has("name") ? value.optString("name") : value.optString("value");
	}

	/**
	 * Sends the notification to its addresses.
	 */
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
		replaceDollarVariablesInNotificationString(inputNotificationActionDetail);
		Long entityID = workFlowExecutionIO == null ? null : workFlowExecutionIO.entityID;
		sendMailOrSMS(entityID, inputNotificationActionDetail, inputNotificationActionDetail.getToAddress(), inputNotificationActionDetail.getCcAddress(), "text/html", "notification",
				inputNotificationActionDetail.getNotificationMode(), new HashMap<>());
	}

	/**
	 * Queues one notification job: the entity, the addresses, subject, description, content
	 * type, mode and attachments.
	 */
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType,
			WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws Exception {
		if (toAddress == null || toAddress.trim().isEmpty()) {
			return false;
		}
		JobInput jobInput = new JobInput();
		JSONObject input = jobInput.toJSONObject();
		input.put("ENTITY_NAME", getNotificationModuleName());
		input.putOpt("ENTITY_ID", entityID);
		input.put("TO_ADDRESS", toAddress);
		input.putOpt("CC_ADDRESS", ccAddress);
		input.putOpt("SUBJECT", notificationActionDetail.getSubject());
		input.putOpt("DESCRIPTION", notificationActionDetail.getDescription());
		input.put("CONTENT_TYPE", contentType);
		input.put("NOTIFY_CONTENT_TYPE", notificationContentType);
		input.put("NOTIFY_MODE", notificationMode == null ? WorkFlowConfig.NotificationModeType.E_MAIL.name() : notificationMode.name());
		input.putOpt("NOTIFY_TYPE", notificationActionDetail.notificationDisplayType);
		if (attachmentDetail != null && !attachmentDetail.isEmpty()) {
			JSONObject attachments = new JSONObject();
			for (Map.Entry<Long, String> attachment : attachmentDetail.entrySet()) {
				attachments.put(String.valueOf(attachment.getKey()), attachment.getValue());
			}
			input.put("ATTACHMENTS", attachments);
		}
		addToJobScheduler(jobInput, new JobInputObjectStore());
		return true;
	}

	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, jobExecutorEnum);
	}
}
