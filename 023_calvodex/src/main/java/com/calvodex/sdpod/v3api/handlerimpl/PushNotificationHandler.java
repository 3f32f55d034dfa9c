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
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;

import org.json.JSONObject;

/**
 * Notifications for the current user, plus convenience operations to read or reset the unread
 * count.
 */
public class PushNotificationHandler extends DefaultEntityHandler {

	public PushNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// description is dropped from the input, so an edit never changes it.
		apiRequest.inputData.getCurrentBeanObject().remove("description");
		super.updateDOForEdit(apiRequest, dobj);
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return getSelectQuery(null);
	}

	/**
	 * Shared by list and single get. With an id, rows are filtered by that id alone and not by
	 * user. Without one, only the current user's rows are returned.
	 */
	private SelectQuery getSelectQuery(Long notificationID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
		// A notification has one row per UserNotifications match. The user filter below keeps list
		// results to the current user's rows.
		query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[] { "DYNAMICNOTIFICATIONID" }, new String[] { "DYNAMICNOTIFICATIONID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("DynamicNotifications", "NotificationAttributes", new String[] { "NOTIFY_TYPE" }, new String[] { "NOTIFY_TYPE" }, Join.LEFT_JOIN));
		// User-Operations and ANNOUNCEMENT notifications never appear here, in either mode.
		Criteria c = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "User-Operations", QueryConstants.NOT_EQUAL);
		c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "ANNOUNCEMENT", QueryConstants.NOT_EQUAL));

		// Exclude Zia notification types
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

		if (notificationID != null) {
			c = c.and(new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationID, QueryConstants.EQUAL));
		} else {
			c = c.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		}

		query.setCriteria(c);
		// false sorts descending, so the newest NOTIFY_TIME comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));
		return query;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long notificationID) throws Exception {
		return getSelectQuery(notificationID);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// count stays 0 for reset_count and for any other operation name, so a reset always
		// answers with a count of 0.
		int count = 0;
		// convenienceOperationName must not be null, since equals() is called on it.
		if (apiRequest.convenienceOperationName.equals("view_count")) {
			count = MobilePushNotification.getInstance().getNotificationCount(apiRequest.userId);

		} else if (apiRequest.convenienceOperationName.equals("reset_count")) {
			MobilePushNotification.getInstance().resetNotificationCount(apiRequest.userId, null);
		}

		// Every operation answers with the same shape: a count object plus messages for the entity
		// id.
		JSONObject countJson = new JSONObject();
		countJson.put("count", count);

		EntityMessages mgs = new EntityMessages(apiRequest.entityId);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(countJson);
		er.addMessages(mgs);

		return new APIResult(er);
	}
}
