/*
 * Serves the current user's notifications. Lists and single gets share one query that joins
 * DynamicNotifications with UserNotifications and NotificationAttributes. The query drops a fixed
 * set of modules and notify types, keeps only the session user's rows, and sorts newest first.
 * Edits ignore any description in the input and, for non-internal calls, write a mark_as_read
 * audit entry. handleOperation answers view_count and reset_count with a count response and passes
 * upload on to the default handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

/**
 * 
 * Handles user notifications: lists them, marks them as read, and gets or resets the notification count.
 * 
 */
public class PushNotificationHandler extends DefaultEntityHandler {

	public PushNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// for mark_as_read the description is not taken from the input
		apiRequest.inputData.getCurrentBeanObject().remove("description");
		// The default edit runs only after description is gone, so the stored description is not
		// overwritten.
		super.updateDOForEdit(apiRequest, dobj);
		// The audit entry records the user id and the notification id being edited, and is skipped
		// for internal calls.
		if (!apiRequest.isInternalCall()) {
			JSONObject userAuditObj = new JSONObject();
			userAuditObj.put("userId", apiRequest.userId);
			userAuditObj.put("action", "mark_as_read");
			userAuditObj.put("module", "user_notification");
			userAuditObj.put("module_id", apiRequest.inputData.getCurrentEntityID());
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObj, null);
		}
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Lists use the shared query with no notification id, so they return all of the user's
		// remaining notifications.
		return getSelectQuery(null);
	}

	/**
	 * A null notificationID means no id filter. A non-null one narrows the result to that single
	 * notification.
	 */
	private SelectQuery getSelectQuery(Long notificationID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
		query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"},
				new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("DynamicNotifications", "NotificationAttributes", new String[]{"NOTIFY_TYPE"},
				new String[]{"NOTIFY_TYPE"}, Join.LEFT_JOIN));
		// The conditions below are chained with AND, so a row is kept only if its module and
		// notify type differ from every value listed. The load-balancer module check sits among
		// the notify-type checks.
		Criteria c = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "User-Operations", QueryConstants.NOT_EQUAL);
		c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "ANNOUNCEMENT", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-balanced", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-app-imbalanced", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-balanced", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-reopen-imbalanced", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-accuracy", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-accuracy", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-training", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-training", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-category-failure", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-template-failure", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-prediction-dependency", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-approvalprediction-dependency", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-needmoreinfo-alert", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "platformai-insufficient-quota", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-parser-training", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-parser-failure", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "zia-parser-init-failure", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "throttle-exceed", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-connectivity-issue", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-stopped", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mail-ews-o365-error", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mailfetching-recoverable-quota", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "mail-processing-error", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-mention", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "solution-comment-reply", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "load-balancer", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "custom_module-comment-mention", QueryConstants.NOT_EQUAL));
		c = c.and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "custom_module-comment-reply", QueryConstants.NOT_EQUAL));
		// The id filter is added only for single gets, after the shared exclusions.
		if (notificationID != null) {
			c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationID, QueryConstants.EQUAL));
		}
		// The user filter uses the session user from ServiceDeskUtil, not apiRequest.userId, so
		// one user's notifications never appear in another's results.
		c = c.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		query.setCriteria(c);
		// Passing false sorts by notify time descending, so the newest notification comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));
		return query;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long notificationID) throws Exception {
		// Single gets keep the same user filter and exclusions, so a notification that is excluded
		// or belongs to another user is not found.
		return getSelectQuery(notificationID);
	}

	/**
	 * Returns the user's notification count, resets it, or hands uploads to the
	 * default handling.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// count stays 0 for reset_count and for any unmatched operation name, so those return a
		// count of 0.
		int count = 0;
		// The operation name must be non-null here, since equals is called on it directly.
		if (apiRequest.convenienceOperationName.equals("view_count")) {
			count = MobilePushNotification.getInstance().getNotificationCount(apiRequest.userId);
		} else if (apiRequest.convenienceOperationName.equals("reset_count")) {
			MobilePushNotification.getInstance().resetNotificationCount(apiRequest.userId, null);
		} else if (apiRequest.convenienceOperationName.equals("upload")) {
			try {
				// The user_add flag lives on the thread only while the default upload handling
				// runs. The finally block removes it even if that handling throws, so it does not
				// carry over to later work on the same thread.
				MDHThreadLocal.setAdditionalInfo("user_add", "true"); // No I18N
				return super.handleOperation(apiRequest);
			} finally {
				MDHThreadLocal.removeAdditionalInfo("user_add");
			}
		}
		// For example, view_count with three pending notifications answers with a count of 3, and
		// reset_count answers with 0 once the count is reset.
		JSONObject countJson = new JSONObject();
		countJson.put("count", count);
		EntityMessages mgs = new EntityMessages(apiRequest.entityId);
		// The response is keyed by this handler's entity name and carries messages built for the
		// request's entity id.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(countJson);
		er.addMessages(mgs);
		return new APIResult(er);
	}
}
