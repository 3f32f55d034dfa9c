/*
 * Controls access to broadcast message API requests and limits list results to messages the caller
 * created. isAuthorized rejects anyone who is not a technician, allows add and refuses update and
 * delete. A get without an id is allowed, and getFilterCriteria then narrows the list. A get of
 * one message goes to isTechAuthorized, which accepts a broadcast notification delivered to the
 * user and marks it read, and otherwise falls back to the authorship check in
 * isUserAddedBroadCastMessage.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class BroadCastMesgHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(BroadCastMesgHandler.class.getName());

	public BroadCastMesgHandler(Entity entity) {
		super(entity);
	}


	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		boolean isAuthorized = false;
		EntityOperation operation = apiRequest.operation;
		Long broad_castId = apiRequest.entityId;
		Long loggedInUserId = apiRequest.userId;
		// The technician check comes before the operation switch, so a non-technician is refused
		// even for ADD.
		boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId);
		if (!isTechnician) {
			return false;
		}
		if (EntityOperation.ADD == operation) {
			return true;
		}
		else if (EntityOperation.UPDATE == operation) {
			return false;
		}
		else if (EntityOperation.DELETE == operation) {
			return false;
		}
		else if (EntityOperation.GET == operation) {
			// A null entity id is a list request, which is allowed here because its rows are
			// restricted by getFilterCriteria.
			if (broad_castId == null) {
				return true;
			}
			return isTechAuthorized(broad_castId, loggedInUserId);
		}

		// Any operation other than ADD, UPDATE, DELETE and GET is refused.
		return false;
	}


	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		// The creator filter takes the user id from the request held by APIContext and ignores the
		// list and navigation inputs, so a listing holds just the caller's own messages.
		Criteria crit = new Criteria(Column.getColumn("BROADCAST_MESSAGES", "CREATED_BY"), APIContext.getAPIRequest().userId, QueryConstants.EQUAL);
		return crit;
	}

	/**
	 * Returns true when a BROADCAST_MESSAGES row matches both the message id and the creator. A
	 * query error is printed and reported as false, so a failure reads as "not the author".
	 */
	private boolean isUserAddedBroadCastMessage(Long broadcastMsgId, Long techId) throws Exception {
		boolean isAdded = false;
		try {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("BROADCAST_MESSAGES"));
			sqImpl.addSelectColumn(Column.getColumn("BROADCAST_MESSAGES", "ID"));
			sqImpl.addSelectColumn(Column.getColumn("BROADCAST_MESSAGES", "CREATED_BY"));
			Criteria crit = new Criteria(Column.getColumn("BROADCAST_MESSAGES", "ID"), broadcastMsgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("BROADCAST_MESSAGES", "CREATED_BY"), techId, QueryConstants.EQUAL));
			sqImpl.setCriteria(crit);

		    DataObject broadcastDO = ResourcesUtil.getInstance().get(sqImpl);
		    if (!broadcastDO.isEmpty()) {
		    	isAdded = true;
		    }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdded;
	}

	/**
	 * A notification matches when its MODULE is "BROADCAST", its MODULEID equals the message id,
	 * and a UserNotifications row links it to this user.
	 */
	private boolean isTechAuthorized(Long broadcastMsgId, Long techId) throws Exception {
		try {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
			// Although this is a left join, the USERID criterion on the joined table drops
			// notifications that have no row for this user.
			Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[] {"DYNAMICNOTIFICATIONID"},new String[] { "DYNAMICNOTIFICATIONID" }, Join.LEFT_JOIN);
			sqImpl.addJoin(notifJoin);

			sqImpl.addSelectColumn(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"));
			sqImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
			Criteria broadcastMsgIdCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), broadcastMsgId, QueryConstants.EQUAL);
			Criteria moduleCrit = broadcastMsgIdCrit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"),"BROADCAST",QueryConstants.EQUAL));
			Criteria userIdCrit = moduleCrit.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), techId, QueryConstants.EQUAL));
			sqImpl.setCriteria(userIdCrit);

		    DataObject broadcastDO = DataAccessUtil.getInstance().get(sqImpl);
		    if (!broadcastDO.isEmpty()) {
		        // Only the first DynamicNotifications row is used. Authorizing the GET therefore
		        // has the side effect of marking that notification read for the technician.
		        Row dynamicNotifRow = broadcastDO.getRow("DynamicNotifications");
		        Long dynamicNotifId = (Long) dynamicNotifRow.get("DYNAMICNOTIFICATIONID");
		        TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId, techId);
				return true;
			}else {
				return isUserAddedBroadCastMessage(broadcastMsgId, techId);
			}

		} catch (Exception e) {
			// Errors from the query or from marking the notification read are turned into the
			// "broadcast.msg.id.not.exists.alert" exception instead of returning false.
			e.printStackTrace();
			throw MessageUtil.getInstance().constructSDException("broadcast.msg.id.not.exists.alert");
		}
	}
}
