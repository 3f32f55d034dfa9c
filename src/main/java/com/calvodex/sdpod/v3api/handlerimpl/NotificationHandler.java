package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler of a module's notifications (the mails written on a record). Before the rows of
 * an added notification are written, the stored notification types and the recipients' rows are
 * put in (the module's handler says how), and the mail is sent to its to and cc through the
 * outgoing mail server; its message id is kept in the notification's row. Drafts, notifications
 * that came in by mail and those whose call asks to skip the sending are stored only.
 */
public class NotificationHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

	public NotificationHandler(Entity entity) {
		super(entity);
	}

	/** Turns the API's notification types into the stored ones; the module's handler knows them. */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
	}

	/** Adds the recipients' rows of the notification to its rows; the module's handler knows its table. */
	protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception {
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		if (!notifyTrans.getSkipReplaceNotificationTypes()) {
			replaceNotificationTypes(notifyBean);
		}
		DataObject notifyDO = super.convertToDO(apiRequest);
		if (!notifyTrans.getSkipAddRecipientDetails()) {
			addRecipientDetails(notifyDO, notifyBean);
		}
		if (!Boolean.TRUE.equals(notifyBean.getIsDraft()) && !notifyTrans.getSkipSendNotification() && !notifyTrans.getIsFromConversationMail() && !notifyTrans.getIsInBoundedMail()) {
			String messageId = sendNotification(notifyBean, notifyTrans);
			if (messageId != null) {
				Row notifyRow = notifyDO.getFirstRow(getIdentifier().getTableName());
				notifyRow.set("MESSAGEID", messageId);
				notifyDO.updateRow(notifyRow);
			}
		}
		return notifyDO;
	}

	/**
	 * Mails the notification to its to and cc from the call's queue, as its sender; the message id,
	 * or null when it has no one to go to or the mail could not be sent (the notification is kept).
	 */
	protected String sendNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) {
		String toAddress = getAddresses(notifyBean.getEmailTO());
		if (toAddress == null) {
			return null;
		}
		try {
			OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(getAddresses(notifyBean.getEmailCC()))
					.setTitle(notifyBean.getSubject()).setDescription(notifyBean.getDescription() == null ? "" : notifyBean.getDescription())
					.setContentType("text/html").setUserId(notifyBean.getSenderID()).setQueueId(notifyTrans.getQueueId()).setInReplyTo(notifyTrans.getInReplyTo());
			return NotificationFactory.getInstance().sendMail(mailBuilder.build());
		} catch (Exception e) {
			logger.log(Level.WARNING, "The notification " + notifyBean.getSubject() + " could not be mailed", e);
			return null;
		}
	}

	/** The addresses of a to or cc ({"email_id": ...} objects) joined by commas; null when there are none. */
	private String getAddresses(JSONArray recipients) {
		StringBuilder addresses = new StringBuilder();
		for (int i = 0; recipients != null && i < recipients.length(); i++) {
			Object recipient = recipients.get(i);
			String email = recipient instanceof JSONObject ? ((JSONObject) recipient).optString("email_id", "") : String.valueOf(recipient);
			if (!email.isEmpty()) {
				addresses.append(addresses.length() > 0 ? "," : "").append(email);
			}
		}
		return addresses.length() > 0 ? addresses.toString() : null;
	}
}
