package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the notification of a workflow's notification action: its recipients (users,
 * placeholders the module's rule util resolves, organisation roles) become addresses, its
 * $variables are replaced from the entity's data, and the mail goes out through the product's
 * notification sender (NotificationFactory) and is kept as a Notification row, or is queued for the
 * job scheduler when the action asks so. Each module's dispatcher names its module and may change
 * the steps. A notification an external script asks for comes as
 * {"INPUT_DATA": [{"notification": {"subject", "description", "to", "cc"}}]}.
 */
public class WorkFlowNotificationActionDispatcher extends AbstractActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowNotificationActionDispatcher.class.getSimpleName());

	/**
	 * Whom an address of a notification is for.
	 */
	public enum NotificationAddressType {
		TO, CC
	}

	/**
	 * Puts the name of the rule the action is run by in place of a variable of the notification.
	 */
	public static final RuleNameReplacement RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = new RuleNameReplacement();

	protected final JSONObject jsonFromExternalScript;
	protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB;

	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
		this.jsonFromExternalScript = null;
	}

	/**
	 * A notification an external script asks for, given as JSON.
	 */
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
		super(workFlowExecutionIO, null);
		this.module = module;
		this.jsonFromExternalScript = jsonFromExternalScript;
	}

	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		if (actionDetail instanceof NotificationActionDetail) {
			sendNotification((NotificationActionDetail) actionDetail);
			return;
		}
		JSONArray inputData = jsonFromExternalScript == null ? null : jsonFromExternalScript.optJSONArray("INPUT_DATA");
		for (int i = 0; inputData != null && i < inputData.length(); i++) {
			JSONObject notification = inputData.optJSONObject(i) == null ? null : inputData.getJSONObject(i).optJSONObject("notification");
			if (notification == null) {
				addActionFailure("Invalid input for a notification");
				continue;
			}
			NotificationActionDetail detail = new NotificationActionDetail(module, getClass(), notification.optString("subject", null), notification.optString("description", null));
			detail.setToAddress(notification.optString("to", null));
			detail.setCCAddress(notification.optString("cc", null));
			this.actionDetail = detail;
			sendNotification(detail);
		}
	}

	/**
	 * The module's name in notifications.
	 */
	protected String getNotificationModuleName() {
		return module;
	}

	/**
	 * Finds the notification's addresses, replaces its variables and sends it.
	 */
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
		NotificationActionDetail detail = inputNotificationActionDetail;
		WorkFlowConfig.NotificationModeType mode = detail.getNotificationMode();
		getAddressForUsers(detail.toUserIds, mode, detail, NotificationAddressType.TO);
		getAddressForUsers(detail.ccUserIds, mode, detail, NotificationAddressType.CC);
		getPlaceHoldersAddresses(detail.toPlaceHolderIds, mode, detail, NotificationAddressType.TO);
		getPlaceHoldersAddresses(detail.ccPlaceHolderIds, mode, detail, NotificationAddressType.CC);
		getAddressesForOrgRoles(detail.toOrgRoleIds, mode, detail, NotificationAddressType.TO);
		getAddressesForOrgRoles(detail.ccOrgRoleIds, mode, detail, NotificationAddressType.CC);
		replaceDollarVariablesInNotificationString(detail);
		EntityBeanObject bean = entityDOHolder == null ? null : entityDOHolder.getNewEntityObject();
		Long entityID = bean != null && bean.getId() != null ? bean.getId() : workFlowExecutionIO.map(io -> io.baseEntityID).orElse(null);
		sendMailOrSMS(entityID, detail, detail.getToAddress(), detail.getCcAddress(), "text/html", "notification", mode, new HashMap<>());
	}

	/**
	 * Sends the notification with the attachments given (id: file path).
	 */
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType,
			WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
		List<String> paths = new ArrayList<>();
		List<Long> sizes = new ArrayList<>();
		if (attachmentDetail != null) {
			for (Map.Entry<Long, String> attachment : attachmentDetail.entrySet()) {
				paths.add(attachment.getValue());
				sizes.add(new java.io.File(attachment.getValue()).length());
			}
		}
		return sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, paths, sizes, contentType, notificationContentType, notificationMode);
	}

	/**
	 * Sends the notification to its addresses at once (a mail, kept as a Notification row), or
	 * queues it when the action is to run in the job scheduler; false when it has no address.
	 */
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList,
			List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
		JSONObject result = new JSONObject().putOpt("notification_template", notificationActionDetail.getTemplateName());
		actionResult.actionResultJSON = result;
		if (toAddress == null || toAddress.trim().isEmpty()) {
			result.put("NOTIFICATION_ERROR_CODE", 18020);
			addActionFailure("The notification has no address to send to");
			return false;
		}
		if (notificationMode == WorkFlowConfig.NotificationModeType.SMS) {
			result.put("NOTIFICATION_ERROR_CODE", 18016);
			addActionFailure("Notifications by SMS are not sent: no SMS gateway is set");
			return false;
		}
		if (notificationActionDetail.isExecuteInSchedule()) {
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
			input.put("ATTACHMENTS", new JSONArray(fileAttachmentPathList));
			addToJobScheduler(jobInput, new JobInputObjectStore());
			return true;
		}
		String messageId;
		try {
			messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, notificationActionDetail.getSubject(), notificationActionDetail.getDescription(), ccAddress,
					contentType, fileAttachmentPathList.isEmpty() ? null : fileAttachmentPathList.toArray(new String[0]));
		} catch (ServiceDeskException e) {
			WF_LOGGER.log(Level.INFO, "Notification of {0} {1} not sent: {2}", new Object[]{module, entityID, e.getMessage()});
			result.put("NOTIFICATION_ERROR_CODE", e.getErrorCode() == 0 ? 18013 : e.getErrorCode());
			result.put("NOTIFICATION_SENT_TO", toAddress).putOpt("NOTIFICATION_SENT_CC", ccAddress);
			addActionFailure(e.getMessage());
			return false;
		}
		DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
		Row notifyRow = new Row("Notification");
		notifyRow.set("NOTIFICATIONTITLE", notificationActionDetail.getSubject());
		notifyRow.set("NOTIFICATIONDESCRIPTION", "");
		notifyRow.set("NOTIFICATIONDATE", System.currentTimeMillis());
		notifyRow.set("SENDERID", workFlowExecutionIO.map(io -> io.workFlowInvokerUserID).orElse(null));
		notifyRow.set("NOTIFICATIONTYPE", notificationActionDetail.notificationDisplayType);
		notifyRow.set("MESSAGEID", messageId);
		notifyDO.addRow(notifyRow);
		Row descRow = new Row("NotificationToDesc");
		descRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
		descRow.set("DESCRIPTION", notificationActionDetail.getDescription());
		notifyDO.addRow(descRow);
		addRecipientRow(notifyDO, notifyRow, toAddress, "TO");
		addRecipientRow(notifyDO, notifyRow, ccAddress, "CC");
		notifyDO = DataAccessUtil.getInstance().add(notifyDO);
		Long notificationID = (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
		populateNotificationIDToEntityTable(entityID, notificationActionDetail, notificationID, notificationContentType);
		result.put("NOTIFICATION_SENT_TO", toAddress).putOpt("NOTIFICATION_SENT_CC", ccAddress);
		return true;
	}

	private static void addRecipientRow(DataObject notifyDO, Row notifyRow, String address, String kind) throws Exception {
		if (address != null && !address.trim().isEmpty()) {
			Row row = new Row("Notification_Recipients");
			row.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			row.set("RECIPIENT_EMAIL", address);
			row.set("TO_CC_BCC", kind);
			notifyDO.addRow(row);
		}
	}

	/**
	 * Ties a sent notification to the entity it was sent for; nothing by default.
	 */
	protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception {
	}

	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, jobExecutorEnum);
	}

	/**
	 * Adds the mail addresses of the users to the notification's addresses of the type.
	 */
	protected void getAddressForUsers(List userIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
		if (userIds == null) {
			return;
		}
		for (Object userId : userIds) {
			if (userId != null) {
				appendUserAddress(Long.valueOf(userId.toString()), mode, notificationDetails, addressType);
			}
		}
	}

	protected void appendUserAddress(Long userId, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
		String address = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if (address == null || address.trim().isEmpty()) {
			return;
		}
		if (addressType == NotificationAddressType.CC) {
			notificationDetails.setCCAddress(join(notificationDetails.getCcAddress(), address));
		} else {
			notificationDetails.setToAddress(join(notificationDetails.getToAddress(), address));
		}
	}

	private static String join(String addresses, String address) {
		Set<String> all = new LinkedHashSet<>();
		if (addresses != null && !addresses.trim().isEmpty()) {
			for (String one : addresses.split(",")) {
				all.add(one.trim());
			}
		}
		all.add(address.trim());
		return String.join(",", all);
	}

	/**
	 * Adds the addresses of the users the placeholders stand for on the entity (as the module's
	 * rule util tells them).
	 */
	public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType)
			throws Exception {
		if (placeHolders == null || placeHolders.isEmpty() || entityDOHolder == null) {
			return;
		}
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElse(null);
		if (util == null) {
			return;
		}
		for (Object placeHolderID : placeHolders) {
			getAddressForUsers(util.getUserIdsForPlaceHolder(Long.valueOf(placeHolderID.toString()), entityDOHolder.getNewEntityObject(), notificationDetails, addressType,
					workFlowExecutionIO.orElse(null)), mode, notificationDetails, addressType);
		}
	}

	/**
	 * Adds the addresses of the users who hold the organisation roles for the entity.
	 */
	public void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
		if (orgRoleIds == null || orgRoleIds.isEmpty() || entityDOHolder == null) {
			return;
		}
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElse(null);
		if (util == null) {
			return;
		}
		for (Object orgRoleID : orgRoleIds) {
			getAddressForUsers(util.getUserIdsForOrgRole(Long.valueOf(orgRoleID.toString()), entityDOHolder, workFlowExecutionIO.orElse(null)), mode, notificationDetails, addressType);
		}
	}

	/**
	 * Replaces the variables ($field) of the subject and description with the entity's values;
	 * each module's dispatcher adds its own.
	 */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
		EntityBeanObject bean = entityDOHolder != null ? entityDOHolder.getNewEntityObject()
				: workFlowExecutionIO.map(io -> io.bindings == null ? null : io.bindings.getNewEntityObject()).orElse(null);
		if (bean == null) {
			return;
		}
		notificationActionDetail.setSubject(replaceVariables(notificationActionDetail.getSubject(), bean, false));
		notificationActionDetail.setDescription(replaceVariables(notificationActionDetail.getDescription(), bean, true));
	}

	private String replaceVariables(String text, EntityBeanObject bean, boolean isHTMLEnabled) throws Exception {
		if (text == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("\\$([a-zA-Z_][a-zA-Z0-9_]*)").matcher(text);
		StringBuffer replaced = new StringBuffer();
		Entity entity = bean.getEntityObject();
		while (matcher.find()) {
			String key = matcher.group(1);
			Field field = entity == null ? null : entity.getFieldByName(key);
			String shown = bean.has(key) ? (field == null ? escapeForMail(String.valueOf(bean.get(key)), isHTMLEnabled) : getTransformedValueForMail(entity, field, bean.get(key), null, isHTMLEnabled)) : matcher.group();
			matcher.appendReplacement(replaced, Matcher.quoteReplacement(shown));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * How a field's value reads in a mail: "-" when empty, a referred entity by its name, a date
	 * by how the API shows it.
	 */
	protected String getTransformedValueForMail(Entity entity, Field field, Object value, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		if (value == null || value == JSONObject.NULL || "".equals(value)) {
			return "-";
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if ((field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && object.has("display_value")) {
				return escapeForMail(object.optString("display_value"), isHTMLEnabled);
			}
			return escapeForMail(getDisplayValueForMail(object, field), isHTMLEnabled);
		}
		if (value instanceof JSONArray) {
			List<String> shown = new ArrayList<>();
			for (Object one : (JSONArray) value) {
				shown.add(getTransformedValueForMail(entity, field, one, bnd, isHTMLEnabled));
			}
			return String.join(", ", shown);
		}
		return escapeForMail(value.toString(), isHTMLEnabled);
	}

	private static String escapeForMail(String text, boolean isHTMLEnabled) {
		return !isHTMLEnabled || text == null ? text : StringEscapeUtils.escapeHtml4(text);
	}

	/**
	 * How a referred entity's value reads in a mail: its name (or its "value").
	 */
	protected String getDisplayValueForMail(JSONObject value, Field field) throws Exception {
		return value.has("name") ? value.optString("name") : value.optString("value");
	}

	/**
	 * Replaces a variable of a notification with the name of the rule its action runs under.
	 */
	public static class RuleNameReplacement {

		public void replaceAll(Optional<WorkFlowExecutionIO> workFlowExecutionIO, NotificationActionDetail notificationActionDetail, String variable) {
			String ruleName = workFlowExecutionIO.flatMap(WorkFlowExecutionIO::getWorkFlowOperationInfo).map(info -> {
				for (WorkFlowOperationInfo.OperationDetail detail : info.getOnGoingWorkFlowOperationStack()) {
					if (WorkFlowConfig.ActionType.RULE.name().equals(detail.getOperationType())) {
						return detail.getOperationName();
					}
				}
				return null;
			}).orElse("");
			if (notificationActionDetail.getSubject() != null) {
				notificationActionDetail.setSubject(notificationActionDetail.getSubject().replace(variable, ruleName));
			}
			if (notificationActionDetail.getDescription() != null) {
				notificationActionDetail.setDescription(notificationActionDetail.getDescription().replace(variable, ruleName));
			}
		}
	}

	/**
	 * A notification action: its subject, description, recipients (users, placeholders and
	 * organisation roles, to and cc), the addresses found, its mode and how it is shown.
	 */
	public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail> {

		public String notificationDisplayType;
		private String subject;
		private String description;
		private String templateName;
		private String toAddress;
		private String ccAddress;
		private WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
		private boolean executeInSchedule;
		final List<Long> toUserIds = new ArrayList<>();
		final List<Long> ccUserIds = new ArrayList<>();
		final List<Long> toPlaceHolderIds = new ArrayList<>();
		final List<Long> ccPlaceHolderIds = new ArrayList<>();
		final List<Long> toOrgRoleIds = new ArrayList<>();
		final List<Long> ccOrgRoleIds = new ArrayList<>();

		public NotificationActionDetail(String module, Class actionDispatcherClass, String subject, String description) {
			super(module, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
			this.subject = subject;
			this.description = description;
		}

		/**
		 * Adds the recipients of a section of the action ({"notify_users": [{"id"}],
		 * "notify_placeholders": [...], "notify_org_roles": [...]}).
		 */
		public NotificationActionDetail addRecipients(JSONObject section, NotificationAddressType addressType) throws WorkFlowException {
			checkAndThrowReadOnlyError();
			if (section == null) {
				return this;
			}
			boolean to = addressType != NotificationAddressType.CC;
			addIds(section.optJSONArray("notify_users"), to ? toUserIds : ccUserIds);
			addIds(section.optJSONArray("notify_placeholders"), to ? toPlaceHolderIds : ccPlaceHolderIds);
			addIds(section.optJSONArray("notify_org_roles"), to ? toOrgRoleIds : ccOrgRoleIds);
			return this;
		}

		private static void addIds(JSONArray entries, List<Long> ids) {
			for (int i = 0; entries != null && i < entries.length(); i++) {
				Object entry = entries.get(i);
				Object id = entry instanceof JSONObject ? ((JSONObject) entry).opt("id") : entry;
				if (id != null && id != JSONObject.NULL) {
					ids.add(Long.valueOf(id.toString()));
				}
			}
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

		/**
		 * The name of the template the notification is made of, for its history.
		 */
		public String getTemplateName() {
			return templateName;
		}

		public void setTemplateName(String templateName) {
			this.templateName = templateName;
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

		@Override
		public NotificationActionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
