/*
 * Pairs each dynamic notification in dObj with one technician from refDO's share list, adding a
 * UserNotifications row that links the notification to that technician's TECHID.
 */
package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class RequestShareHandler implements CustomNotificationHandler {
	
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception {
		// Share-list rows are deleted from this copy rather than from refDO.
		DataObject clonedRefDO = (DataObject)refDO.clone();
		if(!dObj.isEmpty())
		{
			Iterator dynamicIter = dObj.getRows("DynamicNotifications");
			while(dynamicIter.hasNext())
			{
				Row notifRow = (Row)dynamicIter.next();
				Row techRow = clonedRefDO.getFirstRow("Technician_Share_List");
				Row notifUserRow = new Row("UserNotifications");
				notifUserRow.set("DYNAMICNOTIFICATIONID", notifRow.get("DYNAMICNOTIFICATIONID"));
				notifUserRow.set("USERID", techRow.get("TECHID"));
				dObj.addRow(notifUserRow);
				// Deleting the used row makes the next getFirstRow return the next technician, so
				// the second notification goes to the second listed technician.
				clonedRefDO.deleteRow(techRow);
			}
		}
	}
}
