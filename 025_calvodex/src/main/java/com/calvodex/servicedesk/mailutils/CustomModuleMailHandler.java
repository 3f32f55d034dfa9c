/*
 * Attaches an incoming mail as a conversation on a record of a custom module, or hands it to
 * request creation when no record matches. handleMailObject resolves the record id, first from the
 * subject and then from the notification rows in incomingMail.notificationDO. It records why the
 * mail was threaded in a CustomMail bean stored on incomingMail.moduleBean, then checks that the
 * id exists in the module's identifier table. addConversationViaAPI and isEntityAvailable read
 * that bean back, so they must run after handleMailObject has set it. The conversation is added as
 * an incoming notification through an internal add API call on the record's notifications path.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.CustomMail;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleMailHandler {

	private static Logger logger = Logger.getLogger(CustomModuleMailHandler.class.getName());
	private static CustomModuleMailHandler handler = null;

	private CustomModuleMailHandler() {

	}

	public static CustomModuleMailHandler getInstance() {

		if (handler == null) {
			handler = new CustomModuleMailHandler();
		}
		return handler;
	}

	public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
		Long userId = incomingMail.userId;
		try {
			logger.log(Level.INFO, "Module::{0}", incomingMail.module);
			SDModule moduleDetail = SDModuleUtil.getModuleDetails(incomingMail.module);
			CustomMail customMail = new CustomMail(moduleDetail);
			incomingMail.moduleBean = customMail;
			// Set before the parent is resolved, so the bean is marked threaded even on the path
			// that later falls back to request creation.
			customMail.isThreaded = Boolean.TRUE;
			// Checking whether mail contains entity id in the subject
			Long entityId = MailAPI.getInstance().getParentIdFromTitle(incomingMail.subject, incomingMail.module);
			// An id found in the subject wins, and the notification rows are consulted only when
			// it is null.
			if (entityId != null) {
				customMail.threadedReason = MailThreadedReason.SUBJECT;
				incomingMail.entityId = entityId;
			} else {
				// Checking the parent in the notification table
				Field notificationField = EntityFields.getFieldByName(Entity.getByName(incomingMail.module), "notifications");
				String notificationMappingTable = notificationField.getTableName();

				// Notification rows are used only when the fetched notification data holds rows of
				// this module's identifier table; otherwise entityId is left as the caller set it.
				String moduleTableName = customMail.getModuleDetails().getIdentifierField().getTableName();

				if (incomingMail.notificationDO != null && incomingMail.notificationDO.containsTable(moduleTableName)) {
					// The reply id is tried before the reference id. The threaded reason records
					// which one supplied the INSTANCE_ID matched through the mapping table's
					// NOTIFICATIONID_C_REF column.
					if (incomingMail.notificationIdForReplyId != null) {
						incomingMail.entityId = (Long) incomingMail.notificationDO.getValue(moduleTableName, "INSTANCE_ID",
								new Criteria(Column.getColumn(notificationMappingTable, "NOTIFICATIONID_C_REF"), incomingMail.notificationIdForReplyId, 0));
						customMail.threadedReason = MailThreadedReason.IRT_NOTIFY;
					} else if (incomingMail.notificationIdForReferenceId != null) {
						incomingMail.entityId = (Long) incomingMail.notificationDO.getValue(moduleTableName, "INSTANCE_ID",
								new Criteria(Column.getColumn(notificationMappingTable, "NOTIFICATIONID_C_REF"), incomingMail.notificationIdForReferenceId, 0));
						customMail.threadedReason = MailThreadedReason.REF_NOTIFY;
					}
				}
			}

			// Runs even for an id taken from the subject, so a subject naming a record missing
			// from the table falls back to DefaultMailHandler instead of raising an error.
			boolean isEntityAvailable = isEntityAvailable(incomingMail);
			if (!isEntityAvailable) {
				logger.log(Level.INFO, "The entity id {0} is not found in {1} module. So, proceeding with request creation", new Object[] { incomingMail.entityId, incomingMail.module });
				DefaultMailHandler.getInstance().handleMailObject(incomingMail);
				return;
			}

			// An unknown sender is not created here. When new senders may be processed, the
			// conversation is posted as the system user and the real address is written into the
			// body instead.
			if (userId == null && incomingMail.processMailFromNewUser) {
				logger.log(Level.INFO, "New User cannot be added through CustomModuleMailHandler. So, setting the sender as the System user.");
				userId = ServiceDeskUtil.getInstance().getSystemUser();

				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				String mailToSender = MessageFormat.format("<a href=\"mailto:{0}\">{0}</a>", incomingMail.getFromAddress());
				String systemString = bnd.getString("mail.cm.system.sender", new Object[] { mailToSender, incomingMail.getFromAddress() });
				incomingMail.htmlContent = systemString + "<br><br>" + incomingMail.htmlContent;

				// Stored back on the mail so that addConversationViaAPI posts as this user.
				incomingMail.userId = userId;
			}
			addConversationViaAPI(incomingMail);

		} catch (SDPAPIException sae) {
			throw new FetcherException("Adding conversation through internal API failed for the module-" + incomingMail.module + "-id-" + incomingMail.entityId, sae);
		} catch (FetcherException me) {
			throw me;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new FetcherException("Adding conversation through internal API failed for the module-" + incomingMail.module + "-id-" + incomingMail.entityId, ex);
		}
	}

	/**
	 * Builds a notification bean and its transient options from the mail and invokes the internal
	 * add API; a failed call becomes SDPAPIException, which handleMailObject wraps in
	 * FetcherException.
	 */
	private void addConversationViaAPI(IncomingMail incomingMail) throws Exception {

		CustomMail customMail = (CustomMail) incomingMail.moduleBean;

		String entity = customMail.getModuleDetails().getPluralName();
		// For plural name P and entity id 42 the path is /P/42/notifications; it also locates
		// attachments and inline images below.
		String urlPath = "/" + entity + "/" + incomingMail.entityId + "/notifications";
		HashMap<String, Object> transientMap = new HashMap<String, Object>();

		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("notification"));
		notifyBean.setSubject(incomingMail.subject);
		String mailDescription = incomingMail.htmlContent;
		// A null or empty body leaves the description unset; otherwise the description is cleaned
		// HTML.
		if (mailDescription != null && !"".equals(mailDescription)) {
			mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
			notifyBean.setDescription(mailDescription);
		}

		String toAddress = incomingMail.getToAddress();
		String ccAddress = incomingMail.getCcAddress();
		String bccAddress = incomingMail.getBccAddress();

		// "Not Provided", in any letter case, is treated like a missing list, so no recipient
		// field is set for it.
		if (toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress)) {
			notifyBean.setEmailTO(NotificationV3APIUtil.getInstance().emailIdsFormatter(toAddress));
		}
		if (ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress)) {
			notifyBean.setEmailCC(NotificationV3APIUtil.getInstance().emailIdsFormatter(ccAddress));
		}
		if (bccAddress != null && !"Not Provided".equalsIgnoreCase(bccAddress)) {
			notifyBean.setEmailBCC(NotificationV3APIUtil.getInstance().emailIdsFormatter(bccAddress));
		}
		notifyBean.setMode("E-Mail");
		notifyBean.setMessageID(incomingMail.getMessageId());
		notifyBean.setNotificationType("incoming");

		// Framing transient obj
		NotificationTransientObject notifyTrans = new NotificationTransientObject();

		// Marks the notification as inbound mail that must not trigger an outgoing send, and
		// carries the threaded reason and sender with it.
		notifyTrans.setIsInBoundedMail(Boolean.TRUE);
		notifyTrans.setSkipSendNotification(Boolean.TRUE);
		notifyTrans.setThreaded_reason(customMail.threadedReason.toString());
		notifyTrans.setFromUserId(incomingMail.userId);

		HashMap<String, Object> mailProperties = new HashMap<String, Object>();

		// Stored attachments are moved to the module derived from the notifications path before
		// the bean references them by id.
		if (incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size() > 0) {
			JSONArray attachList = new JSONArray();
			String attModule = AttachmentAPIUtil.getModuleName(Entity.getByName("cm_notification"), SDPAPIUtil.getNavigationInfo(urlPath));
			AttachmentAPIUtil.getInstance().updateAttachmentModule(incomingMail.attachmentIdList, attModule, incomingMail.userId);
			for (Long attachID : incomingMail.attachmentIdList) {
				attachList.put(new JSONObject().put("id", attachID));
			}
			notifyBean.setAttachments(attachList);
		}

		// With inline images, the description is rebuilt from the raw htmlContent, its media moved
		// to the notifications path, and then cleaned, replacing the description set above.
		if (incomingMail.hasInline) {
			String notifDescription = incomingMail.htmlContent;
			notifDescription = InlineImageUtil.getInstance().updateInlineMediaModule(notifDescription, urlPath, incomingMail.userId);
			notifDescription = StringUtil.getInstance().getCleanHTML(notifDescription);
			notifyBean.setDescription(notifDescription);
		}

		mailProperties.put("incomingMail", incomingMail);
		notifyTrans.setIncomingMailProperties(mailProperties);
		notifyTrans.setCanSkipNotifyBaseValidation(true);

		transientMap.put("notification_transient_object", notifyTrans);
		InternalAPICallDetail.InternalAPICallResult internalAPICallResult;
		// Authorization is not skipped, so the add runs under incomingMail.userId's permissions.
		internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("notification"), notifyBean).setAPIURL(urlPath).setUserId(incomingMail.userId).setSkipAuthorization(false)
				.setTransientObj(transientMap).buildAndInvoke();

		JSONObject resultJson = internalAPICallResult.getResultJSON();
		// On failure, the response_status object supplies both the integer status code and the
		// detail carried by the exception.
		if (!internalAPICallResult.isAPICallSuccessfull()) {
			JSONObject errorMsg = resultJson.optJSONObject("response_status");
			logger.log(Level.INFO, "Add conversation through internal API failed. Reason : {0}", new Object[] { errorMsg });
			throw new SDPAPIException(Integer.parseInt(errorMsg.optString("status_code")), errorMsg);
		}
	}

	/**
	 * Returns false when the row is missing. A failed lookup is rethrown as an unchecked exception.
	 */
	private boolean isEntityAvailable(IncomingMail incomingMail) {
		boolean isAvailable = false;
		try {
			CustomMail customMail = (CustomMail) incomingMail.moduleBean;
			// Existence is tested by INSTANCE_ID in the module's identifier table: a result
			// without rows of that table yields false.
			String instanceTable = customMail.getModuleDetails().getIdentifierField().getTableName();

			Criteria criteria = new Criteria(Column.getColumn(instanceTable, "INSTANCE_ID"), incomingMail.entityId, 0);
			DataObject custom = DataAccessUtil.getInstance().get(instanceTable, criteria);

			isAvailable = custom.containsTable(instanceTable);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException("Lookup of entity " + incomingMail.entityId + " failed", ex);
		}
		return isAvailable;
	}
}
