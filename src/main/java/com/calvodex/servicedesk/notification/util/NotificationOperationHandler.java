package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What follows a change of the users' notifications.
 */
public class NotificationOperationHandler
{
	private static Logger logger = Logger.getLogger(NotificationOperationHandler.class.getName());
	private static NotificationOperationHandler instance = null;

	public static synchronized NotificationOperationHandler getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationOperationHandler();
		}
		return instance;
	}

	/**
	 * Counts the notifications just added (the UserNotifications rows of the data object, with
	 * their DynamicNotifications) in the unread counts the cache keeps for the users
	 * (USER_NOTIFICATION_COUNT: user id to {"notifCount": n}): one more for each user it is for,
	 * except the user who made it. Users whose count is not kept stay so (their count is read
	 * when they next log in).
	 */
	public void updateUserNotificationsCache(DataObject notificationDO) throws Exception
	{
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache(CacheUtil.USER_NOTIFICATION_COUNT);
		if (notifUserMap == null || notificationDO == null || !notificationDO.containsTable("UserNotifications"))
		{
			return;
		}
		Iterator rows = notificationDO.getRows("UserNotifications");
		while (rows.hasNext())
		{
			Row userRow = (Row) rows.next();
			Object userId = userRow.get("USERID");
			Object ownerId = null;
			if (notificationDO.containsTable("DynamicNotifications"))
			{
				Row notification = notificationDO.getRow("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), userRow.get("DYNAMICNOTIFICATIONID"), QueryConstants.EQUAL));
				ownerId = notification != null ? notification.get("OWNERID") : notificationDO.getFirstValue("DynamicNotifications", "OWNERID");
			}
			if (userId == null || userId.equals(ownerId) || Boolean.TRUE.equals(userRow.get("ISREAD")))
			{
				continue;
			}
			JSONObject notifJSON = (JSONObject) notifUserMap.get(userId);
			if (notifJSON != null)
			{
				notifJSON.put("notifCount", notifJSON.optInt("notifCount", 0) + 1);
			}
		}
		CacheUtil.addToCache(CacheUtil.USER_NOTIFICATION_COUNT, notifUserMap, null);
		logger.log(Level.FINE, "The users' unread notification counts are updated");
	}

	/**
	 * A write that the persistence layer published (NotificationsHandleInterceptor): the users of the notifications
	 * it wrote (its UserNotifications rows) lose their cached unread counts, which are read again through the
	 * persistence layer when next asked for (TechnicianSpaceUtil.getNotificationCount), so that a notification
	 * written by any path is counted once.
	 */
	public void addNotificationDO(DataObject notificationDO, PersistenceRemote persistence) throws Exception
	{
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache(CacheUtil.USER_NOTIFICATION_COUNT);
		if (notifUserMap == null || !notificationDO.containsTable("UserNotifications"))
		{
			return;
		}
		Iterator rows = notificationDO.getRows("UserNotifications");
		while (rows.hasNext())
		{
			notifUserMap.remove(((Row) rows.next()).get("USERID"));
		}
		CacheUtil.addToCache(CacheUtil.USER_NOTIFICATION_COUNT, notifUserMap, null);
	}
}
