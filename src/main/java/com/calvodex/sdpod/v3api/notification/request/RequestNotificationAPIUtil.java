package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The request module's notifications (request_notification: rows of Notification tied to the
 * request by Notify_WorkOrder, with the request's own row in RequestNotification): the steps that
 * the request notification listener and transformer run around an add, a read and a delete.
 */
public class RequestNotificationAPIUtil extends NotificationV3APIUtil {

	private static final Logger LOGGER = Logger.getLogger(RequestNotificationAPIUtil.class.getName());

	/** WorkOrderHistory operation that ties a notification moved by a merge to its request. */
	private static final String MERGE_OPERATION = "NOTIFICATION_MERGED";

	private static RequestNotificationAPIUtil instance;

	protected RequestNotificationAPIUtil() {
	}

	public static synchronized RequestNotificationAPIUtil getInstance() {
		if (instance == null) {
			instance = new RequestNotificationAPIUtil();
		}
		return instance;
	}

	/**
	 * Keeps in the call's transient object the user's draft on the request (Drafts_Notification),
	 * to be deleted once the new notification is sent.
	 */
	public void getOldDraftForDeletion(Long userId, Long woID, APIRequest apiRequest) throws Exception {
		if (woID == null) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Drafts_Notification", "USERID"), userId, QueryConstants.EQUAL));
		DataObject drafts = DataAccess.get("Drafts_Notification", criteria);
		if (drafts.containsTable("Drafts_Notification")) {
			getNotificationTransientObject(apiRequest).setOldDraftId((Long) drafts.getFirstValue("Drafts_Notification", "DRAFTID"));
		}
	}

	/** Deletes the draft kept by getOldDraftForDeletion (its Drafts_Notification row goes with it). */
	public void deleteExistingDraftForUser(Long oldDraftId, Long woID) throws Exception {
		if (oldDraftId != null) {
			DataAccess.delete(new Criteria(Column.getColumn("Drafts", "DRAFTID"), oldDraftId, QueryConstants.EQUAL));
		}
	}

	/**
	 * Whether a reply is the requester's side of the conversation: sent by the request's requester,
	 * who is not its technician.
	 */
	public boolean checkForPossiblityOfConvType(Long fromUserId, Long requesterId, Long technicianId) {
		return fromUserId != null && fromUserId.equals(requesterId) && !fromUserId.equals(technicianId);
	}

	/** Lists the attachments of the mail that a notification came from on the notification. */
	public void handleAttachments(NotificationTransientObject notifyTrans, NotificationBean notifyBean) throws Exception {
		copySystemNotificationAttachments(notifyTrans, notifyBean.getNotificationID(), notifyBean, "RequestNotification", "RequestNotification");
	}

	/**
	 * The request's own row of the notification (RequestNotification: system mail, attachments)
	 * and its to and cc (Notification_Recipients).
	 */
	public void handleRequestData(NotificationBean notifyBean, Long woID, WorkOrder woBean) throws Exception {
		Long notificationId = notifyBean.getNotificationID();
		if (notificationId == null || DataAccess.get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL)).containsTable("RequestNotification")) {
			return;
		}
		Row row = new Row("RequestNotification");
		row.set("NOTIFICATIONID", notificationId);
		row.set("IS_SYSTEM_NOTIFICATION", Boolean.TRUE.equals(notifyBean.getIsSystemNotification()));
		row.set("HASATTACHMENT", notifyBean.getAttachments() != null && notifyBean.getAttachments().length() > 0);
		DataObject requestData = DataAccess.constructDataObject();
		requestData.addRow(row);
		// The bean read back after the add holds the stored fields; the to and cc are the call's.
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityBeanObject given = apiRequest == null || apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
		if ((notifyBean.getEmailTO() == null || notifyBean.getEmailTO().length() == 0) && given instanceof NotificationBean) {
			notifyBean.setEmailTO(((NotificationBean) given).getEmailTO());
			if (((NotificationBean) given).getEmailCC() != null) {
				notifyBean.setEmailCC(((NotificationBean) given).getEmailCC());
			}
		}
		addNotificationRecipientsInTable("Notification", "Notification_Recipients", notifyBean, requestData, "TO");
		addNotificationRecipientsInTable("Notification", "Notification_Recipients", notifyBean, requestData, "CC");
		DataAccess.add(requestData);
	}

	/**
	 * A reply or conversation that someone other than the request's technician sends marks the
	 * request unread for the technician.
	 */
	public void handleConversationRelatedNotifications(NotificationBean notifyBean, Long woID, WorkOrder woBean, NotificationTransientObject notifyTrans) throws Exception {
		Long sender = notifyTrans.getFromUserId() != null ? notifyTrans.getFromUserId() : notifyBean.getSenderID();
		if (woBean != null && sender != null && !sender.equals(woBean.getTechnicianID())) {
			UpdateQueryImpl update = new UpdateQueryImpl("WorkOrderStates");
			update.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL));
			update.setUpdateColumn("ISREAD", Boolean.FALSE);
			DataAccess.update(update);
		}
	}

	/**
	 * Reopens the request that a notification answers when its status is no longer pending (the
	 * request's update, as the system, to the status "Open").
	 */
	public void setParentRequestPropertiesOnBean(WorkOrder woBean, String description, APIRequest apiRequest, Boolean reOpen) throws Exception {
		Long woID = woBean == null ? null : woBean.getWorkOrderID();
		if (woID == null || !Boolean.TRUE.equals(reOpen)) {
			return;
		}
		DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL));
		Object statusId = states.containsTable("WorkOrderStates") ? states.getFirstValue("WorkOrderStates", "STATUSID") : null;
		DataObject status = statusId == null ? null : DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
		if (status == null || !status.containsTable("StatusDefinition") || !Boolean.FALSE.equals(status.getFirstValue("StatusDefinition", "ISPENDING"))) {
			return;
		}
		JSONObject input = new JSONObject().put("status", new JSONObject().put("name", "Open"));
		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request"), woID, input)
				.setUserId(apiRequest.userId).setSkipAuthorization(true).setAPIURL("/requests/" + woID).buildAndInvoke();
		if (!result.isAPICallSuccessfull()) {
			LOGGER.log(Level.WARNING, "Request {0} not reopened by its notification", woID);
		}
	}

	/** Notes that a merge moved the notification from the merged request (WorkOrderHistory). */
	public void populateMergeInNotificationHistory(Long notificationId, Long mergedWOID, Long userId) throws Exception {
		Row row = new Row("WorkOrderHistory");
		row.set("WORKORDERID", mergedWOID);
		row.set("OPERATION", MERGE_OPERATION);
		row.set("OPERATIONOWNERID", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("CURRENT_VALUE", String.valueOf(notificationId));
		DataObject history = DataAccess.constructDataObject();
		history.addRow(row);
		DataAccess.add(history);
	}

	/**
	 * The merge that moved the notification ({"merged_from": request, "merged_by": user,
	 * "merged_time"}), null when none did.
	 */
	public JSONObject appendNotificationHistory(Long notificationId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), MERGE_OPERATION, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderHistory", "CURRENT_VALUE"), String.valueOf(notificationId), QueryConstants.EQUAL));
		DataObject history = DataAccess.get("WorkOrderHistory", criteria);
		if (!history.containsTable("WorkOrderHistory")) {
			return null;
		}
		Row row = history.getFirstRow("WorkOrderHistory");
		return new JSONObject().put("merged_from", new JSONObject().put("id", String.valueOf(row.get("WORKORDERID"))))
				.put("merged_by", new JSONObject().put("id", String.valueOf(row.get("OPERATIONOWNERID"))))
				.put("merged_time", new JSONObject().put("value", String.valueOf(row.get("OPERATIONTIME"))));
	}

	/** After a notification's delete: its request rows, recipients and merge history go too. */
	public void postDeleteActions(Long woID, NotificationBean notifyBean) throws Exception {
		Long notificationId = notifyBean == null ? null : notifyBean.getNotificationID();
		if (notificationId == null) {
			return;
		}
		for (String table : new String[] {"RequestNotification", "Notify_WorkOrder", "Notification_Recipients"}) {
			DataAccess.delete(new Criteria(Column.getColumn(table, "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
		}
		DataAccess.delete(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), MERGE_OPERATION, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderHistory", "CURRENT_VALUE"), String.valueOf(notificationId), QueryConstants.EQUAL)));
	}

	/**
	 * The request's notification types by their API names (reverse: by their stored names): an
	 * *_INCOMING type is "incoming", an *_OUTGOING one "outgoing", others lower case.
	 */
	public void replaceNotificationTypes(NotificationBean notifyBean, boolean reverse) {
		String type = notifyBean.getNotificationType();
		if (type == null) {
			return;
		}
		if (reverse) {
			notifyBean.setNotificationType(type.toUpperCase());
		} else if (type.toUpperCase().endsWith("_INCOMING")) {
			notifyBean.setNotificationType("incoming");
		} else if (type.toUpperCase().endsWith("_OUTGOING")) {
			notifyBean.setNotificationType("outgoing");
		} else {
			notifyBean.setNotificationType(type.toLowerCase());
		}
	}
}
