/*
 * Reads and saves mobile-notification settings per notification type and decides whether a given
 * notification may be sent. NotificationAttributes lists the types, and MobileNotificationConfig
 * holds an ISENABLED and a NOTIFYALWAYS flag per NOTIF_ATTR_ID. Form fields and the generated
 * script both use the name MobNotif_<id>, with a _force suffix for the always flag.
 * getMobileNotificationsList caches the type list on the single shared instance, and
 * updateMobileNotifications writes the flags from a submitted request.
 * getNotificationSelectionScript turns the stored flags back into checkbox script, and
 * isMessageSendable combines them with the user's login state. Database errors are logged and
 * replaced by empty or false results.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileNotificationUtil{
	private static Logger logger = Logger.getLogger(MobileNotificationUtil.class.getName());
	/**
	 * Created lazily by getInstance. That method is synchronized on the class, so concurrent first
	 * calls still create only one instance.
	 */
	private static MobileNotificationUtil notifyUtil = null;
	/**
	 * Null until the first successful build and set back to null after a failed one. Every caller
	 * receives this same list object, so changes made to it are seen by later callers.
	 */
	private ArrayList<MobileNotificationItem> notificationAttributesList = null;
	public static synchronized MobileNotificationUtil getInstance() throws Exception
	{
		if (notifyUtil == null)
		{
			notifyUtil = new MobileNotificationUtil();
		}
		return notifyUtil;
	}
	/**
	 * The list is built once and the same instance is returned to every caller afterwards. If the
	 * query fails, an empty list is returned, nothing is cached and the next call tries again.
	 */
	public synchronized ArrayList<MobileNotificationItem> getMobileNotificationsList(){
		
		if(notificationAttributesList != null)
			return notificationAttributesList;
		notificationAttributesList = new ArrayList<MobileNotificationUtil.MobileNotificationItem>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"), true));
			// Fourteen NOTIFY_TYPE values are excluded by ANDing one NOT_EQUAL criterion per type
			// onto the query, and rows come back in ascending NOTIF_ATTR_ID order.
			query.setCriteria(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "broadcast_message", QueryConstants.NOT_EQUAL));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-assign", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "req-approval", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "account-locked", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-delete", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "req-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "tech-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "user-merge", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "project-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "project-comment-reply", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-comment-reply", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "milestone-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "milestone-comment-reply", QueryConstants.NOT_EQUAL)));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			if (dataObject.containsTable("NotificationAttributes"))
			{
				Iterator notificationIter = dataObject.getRows("NotificationAttributes");
				while (notificationIter.hasNext())
				{
					Row notificationRow = (Row)notificationIter.next();				
					// NOTIFY_TYPE becomes the item's notification and TITLE becomes its
					// description.
					MobileNotificationItem item = new MobileNotificationItem((Long)notificationRow.get("NOTIF_ATTR_ID"), (String)(notificationRow.get("NOTIFY_TYPE")), (String)(notificationRow.get("TITLE")));
					notificationAttributesList.add(item);
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.toString());
			notificationAttributesList = null;
			return new ArrayList<MobileNotificationUtil.MobileNotificationItem>();
		}
		return notificationAttributesList;
	}
	
	public void updateMobileNotifications(HttpServletRequest request)
	{
		try
		{
			// All config rows are loaded with no criteria. Only rows that already exist are
			// updated; none are created.
			DataObject notificationConfigDO = DataAccessUtil.getInstance().get("MobileNotificationConfig", (Criteria)null);
			Iterator notificationIter = notificationConfigDO.getRows("MobileNotificationConfig");
			while(notificationIter.hasNext())
			{
				Row notificationRow = (Row)notificationIter.next();
				// A checkbox missing from the request counts as off, because "on".equals(null) is
				// false. For NOTIF_ATTR_ID 5 with MobNotif_5=on and no MobNotif_5_force, ISENABLED
				// becomes true and NOTIFYALWAYS becomes false.
				notificationRow.set("ISENABLED", "on".equals(request.getParameter("MobNotif_"+notificationRow.get("NOTIF_ATTR_ID"))));
				notificationRow.set("NOTIFYALWAYS", "on".equals(request.getParameter("MobNotif_"+notificationRow.get("NOTIF_ATTR_ID")+"_force")));
				notificationConfigDO.updateRow(notificationRow);
			}
			// All rows are written by one update call after the loop, so an exception inside the
			// loop leaves every stored row unchanged.
			ResourcesUtil.getInstance().update(notificationConfigDO);
		}
		catch (Exception e)
		{	
			logger.log(Level.SEVERE, e.toString());
		}
	}
	
	public String getNotificationSelectionScript()
	{
		// The statements reach the checkboxes through parent.document, the page that contains the
		// frame that runs this script.
		StringBuilder returnValue = new StringBuilder();
		try
		{
			DataObject notificationConfigDO = DataAccessUtil.getInstance().get("MobileNotificationConfig", (Criteria)null);
			Iterator notificationIter = notificationConfigDO.getRows("MobileNotificationConfig");
			Row notificationRow = null;
			while (notificationIter.hasNext())
			{
				notificationRow = (Row)notificationIter.next();				
				// An enabled type checks its box and enables its _force box, and a type with
				// NOTIFYALWAYS also checks its _force box. For id 5 with both flags set, three
				// statements are emitted.
				if((Boolean)notificationRow.get("ISENABLED"))
				{
					returnValue.append("parent.document.getElementById('MobNotif_"+notificationRow.get("NOTIF_ATTR_ID")+"').checked = true;");
					returnValue.append("parent.document.getElementById('MobNotif_"+notificationRow.get("NOTIF_ATTR_ID")+"_force').disabled = false;");
				}
				if((Boolean)notificationRow.get("NOTIFYALWAYS"))
				{
					returnValue.append("parent.document.getElementById('MobNotif_"+notificationRow.get("NOTIF_ATTR_ID")+"_force').checked = true;");
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.toString());
		}
		// If an exception stops the loop, the statements built before it are still returned.
		return returnValue.toString();
	}
	
	public boolean isMessageSendable(String notificationType, boolean isLoggedIn) throws Exception
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			// The inner join together with the ISENABLED filter finds no config row when the type
			// is unknown, has no config entry or is disabled; the method then returns false.
			query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", new String[]{"NOTIF_ATTR_ID"}, new String[]{"NOTIF_ATTR_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, QueryConstants.EQUAL);
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, QueryConstants.EQUAL)));
			query.addSelectColumn(Column.getColumn("NotificationAttributes","NOTIF_ATTR_ID"));
			query.addSelectColumn(Column.getColumn("MobileNotificationConfig","*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			if (dataObject.containsTable("MobileNotificationConfig"))
			{
				Row notificationRow = dataObject.getRow("MobileNotificationConfig");
				// An enabled type is sent when NOTIFYALWAYS is set or the user is not logged in.
				// Enabled, logged in and not always gives false; the same type with isLoggedIn
				// false gives true.
				return (Boolean)notificationRow.get("NOTIFYALWAYS") || !isLoggedIn;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.toString());
		}
		
		// Reached when nothing matched or the query failed. Exceptions are logged here rather than
		// rethrown.
		return false;
	}
	
	/**
	 * A non-static inner class, so each item belongs to an enclosing MobileNotificationUtil
	 * instance. Its setters are private, so the values cannot be changed from outside once the
	 * item is built.
	 */
	public class MobileNotificationItem
	{
		private Long notificationId = null;
		private String notification = null;
		private String description = null;
		
		public MobileNotificationItem(Long notificationId, String notificaiton, String description)
		{
			setNotificationId(notificationId);
			setNotification(notificaiton);
			setDescription(description);
		}
		
		public Long getNotificationId(){
			return notificationId;
		}
		private void setNotificationId(Long notificationId) {
			this.notificationId = notificationId;
		}
		public String getNotification() {
			return notification;
		}
		private void setNotification(String notification) {
			this.notification = notification;
		}
		public String getDescription() {
			return description;
		}
		private void setDescription(String description) {
			this.description = description;
		}
	}
}
