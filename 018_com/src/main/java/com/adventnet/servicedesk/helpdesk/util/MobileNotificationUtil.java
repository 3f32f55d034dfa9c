/*
 * Reads and writes per-notification mobile settings through DataAccessUtil. NotificationAttributes
 * lists the notification types, and MobileNotificationConfig holds, keyed by NOTIF_ATTR_ID, an
 * enabled flag and an always-send flag for each type. One shared instance comes from getInstance
 * and caches the attribute list. updateMobileNotifications stores checkboxes posted as
 * MobNotif_<id> and MobNotif_<id>_force. getNotificationSelectionScript emits script that ticks
 * the same element ids, so both methods must keep the same naming. isMessageSendable reads the
 * stored flags to decide whether one message type goes out.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileNotificationUtil
{
	private static Logger logger = Logger.getLogger(MobileNotificationUtil.class.getName());
	/**
	 * Lazily created shared instance, assigned only inside the synchronized getInstance.
	 */
	private static MobileNotificationUtil notifyUtil= null;
	/**
	 * Stays null until getMobileNotificationsList first loads the rows.
	 */
	private ArrayList<MobileNotificationItem> notificationAttributesList = null;
	
	/**
	 * Synchronized so two threads making the first call at the same time cannot each create an
	 * instance.
	 */
	public static synchronized MobileNotificationUtil getInstance() throws Exception
	{
		if(notifyUtil == null)
		{
			notifyUtil = new MobileNotificationUtil();
		}
		return notifyUtil;
	}
	
	/**
	 * The list is built once and cached on this instance, and every call returns that same list
	 * object, so a change made by one caller is seen by all later callers. If the query fails, that
	 * call returns the empty or partly filled list and the cache is cleared, so a later call retries.
	 */
	public synchronized ArrayList<MobileNotificationItem> getMobileNotificationsList()
	{
		if ( notificationAttributesList != null ) {
			return notificationAttributesList;
		}
		notificationAttributesList = new ArrayList<MobileNotificationItem>();
		SelectQuery query = null;
		try
		{
			query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			// Rows come back in ascending NOTIF_ATTR_ID order. The two NOTIFY_TYPE conditions are
			// joined with AND, so a row must pass both comparisons.
			query.addSortColumn(new SortColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"), true));
			query.setCriteria(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "task-assign", 1));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), "req-approval", 1)));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			if ( dataObject.containsTable("NotificationAttributes"))
			{
				Iterator notificationIter = dataObject.getRows("NotificationAttributes");
				while (notificationIter.hasNext())
				{
					Row notificationRow = (Row) notificationIter.next();
					// MobileNotificationItem is a non-static inner class, so each item is built
					// against this instance.
					MobileNotificationItem item = new MobileNotificationItem((Long) notificationRow.get("NOTIF_ATTR_ID"),(String)notificationRow.get("NOTIFY_TYPE"), (String)notificationRow.get("TITLE") );
					notificationAttributesList.add(item);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,e.toString());
			ArrayList<MobileNotificationItem> partialList = notificationAttributesList;
			notificationAttributesList = null;
			return partialList;
		}
		return notificationAttributesList;
	}
	
	/**
	 * Every config row is rewritten. A checkbox whose parameter is missing from the request sets
	 * its flag to false, since browsers omit unchecked boxes, and only the exact value "on" counts
	 * as checked. All rows are saved in one update after the loop. Any failure is logged and
	 * nothing is thrown.
	 */
	public void updateMobileNotifications( HttpServletRequest request ) 
	{
		try 
		{
			DataObject notificationConfigDO = DataAccessUtil.getInstance().get("MobileNotificationConfig", (Criteria)null);
			Iterator notificationIter = notificationConfigDO.getRows("MobileNotificationConfig");
			while (notificationIter.hasNext())
			{
				Row notificationRow = (Row) notificationIter.next();
				notificationRow.set("ISENABLED", "on".equals(request.getParameter("MobNotif_" + notificationRow.get("NOTIF_ATTR_ID"))));
				notificationRow.set("NOTIFYALWAYS", "on".equals(request.getParameter("MobNotif_" + notificationRow.get("NOTIF_ATTR_ID") + "_force")));
				notificationConfigDO.updateRow(notificationRow);
			}
			DataAccessUtil.getInstance().update(notificationConfigDO);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,e.toString());
		}
	}
	
	/**
	 * For each enabled row the script ticks MobNotif_<id> and enables its _force box. It ticks the
	 * _force box when NOTIFYALWAYS is true. Example: id 7 enabled but not always-send gives two
	 * statements, for MobNotif_7 and MobNotif_7_force. A null flag fails the Boolean unboxing, so
	 * the error is logged and the script built so far is returned.
	 */
	public String getNotificationSelectionScript() 
	{
		StringBuilder returnValue = new StringBuilder();
		try
		{
			DataObject notificationConfigDO = DataAccessUtil.getInstance().get("MobileNotificationConfig", (Criteria)null);
			Iterator notificationIter = notificationConfigDO.getRows("MobileNotificationConfig");
			Row notificationRow  = null;
			while (notificationIter.hasNext())
			{
				notificationRow = (Row) notificationIter.next();
				if ((Boolean) notificationRow.get("ISENABLED") )
				{
					returnValue.append("parent.document.getElementById('MobNotif_" + notificationRow.get("NOTIF_ATTR_ID") + "').checked = true;");
					returnValue.append("parent.document.getElementById('MobNotif_" + notificationRow.get("NOTIF_ATTR_ID") + "_force').disabled = false;");
				}
				if ( (Boolean) notificationRow.get("NOTIFYALWAYS") )
				{
					returnValue.append("parent.document.getElementById('MobNotif_" + notificationRow.get("NOTIF_ATTR_ID") + "_force').checked = true;");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,e.toString());
		}
		return returnValue.toString();
	}

	/**
	 * Returns true only when an enabled config row exists for notificationType and either its
	 * NOTIFYALWAYS is set or the user is not logged in. A logged-in user therefore gets the
	 * message only for always-send types. Errors are logged and give false.
	 */
	public boolean isMessageSendable(String notificationType, boolean isLoggedIn) throws Exception
	{
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", new String[] { "NOTIF_ATTR_ID"}, new String[] {"NOTIF_ATTR_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, 0);
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, 0)));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
			query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			
			if (!dataObject.containsTable("MobileNotificationConfig")) 
			{
				return false;
			}
			
			// Only one config row is read, so with several matches just that row's NOTIFYALWAYS
			// decides.
			Row notificationRow = dataObject.getRow("MobileNotificationConfig");
			return (Boolean) notificationRow.get("NOTIFYALWAYS") || !isLoggedIn;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,e.toString());
		}
		return false;
	}
	
	/**
	 * Value holder for one NotificationAttributes row. The setters are private, so the fields are
	 * set only by the constructor.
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
		
		public Long getNotificationId() {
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
