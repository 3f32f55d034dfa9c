/*
 * Turns a stored broadcast message into one DynamicNotifications row owned by the current user and
 * one UserNotifications row per targeted technician, and writes them all in a single add. The data
 * object returned by that add is pushed and cached only when the broadcast type is
 * all_technicians.
 */
package com.calvodex.servicedesk.broadcast;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BroadCastMessageHandler implements CustomNotificationHandler
{
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception
	{
		Row row = refDO.getRow("BROADCAST_MESSAGES");
		Long moduleId = (Long)row.get("ID");
		String broadcastType = (String)row.get("TYPE");
		Long broadcastTime = (Long)row.get("CREATED_TIME");
		Long ownerId = ServiceDeskUtil.getInstance().getUserId();
		
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		
		Row notifyRow = new Row("DynamicNotifications");
		notifyRow.set("MODULEID", moduleId);
		notifyRow.set("MODULE", "BROADCAST");
		notifyRow.set("NOTIFY_TIME", broadcastTime);
		notifyRow.set("NOTIFY_TYPE", "broadcast_message");
		notifyRow.set("OWNERID", ownerId);
		notifDO.addRow(notifyRow);
		
		// The logged-in list holds ids as strings, which is why each Long key is compared through
		// toString.
		ArrayList logged_in_technicians = NotificationUtil.getInstance().getLoggedInTechinicans();
		Hashtable all_technicians = ServiceDeskUtil.getInstance().getAllTechnician();
		Enumeration keys = all_technicians.keys();
		
		List<Row> rowsToDelete = new ArrayList<>();
		
		while(keys.hasMoreElements())
		{
			Long technicianId=(Long)keys.nextElement();
			// The owner never gets a row. Example: owner 5, technicians 5, 7 and 9, with 7 logged
			// in. For any type other than all_technicians, only 7 gets a row. For all_technicians,
			// 7 and 9 both get rows.
			if(!ownerId.equals(technicianId) && (broadcastType.equals("all_technicians") || logged_in_technicians.contains(technicianId.toString())))
			{
				Row users_notifyRow = new Row("UserNotifications");
				users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
				users_notifyRow.set("USERID", technicianId);
				Boolean isRead = false;
				// Logged-in recipients are stored as read and queued for removal from the data
				// object returned by the add.
				if(logged_in_technicians.contains(technicianId.toString()))
				{
					isRead = true;
					rowsToDelete.add(users_notifyRow);
				}
				users_notifyRow.set("ISREAD", isRead);
				notifDO.addRow(users_notifyRow);
			}
		}
		DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
		
		// The queued rows are removed only after the add, so they are written first.
		for (Iterator deleteItr = rowsToDelete.iterator(); deleteItr.hasNext();) {
			Row userRow = (Row) deleteItr.next();
			addedDO.deleteRow(userRow);
		}
		// Pushing and the cache update sit in one block synchronized on this handler, so calls on
		// the same instance never interleave these two steps.
		if (!addedDO.isEmpty() && broadcastType.equals("all_technicians")) {
			synchronized (this) {
				NotificationActionInvoker.getInstance().pushNotification(addedDO);
				if (addedDO.containsTable("DynamicNotifications")) {
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
				}
			}
		}
	}
}
