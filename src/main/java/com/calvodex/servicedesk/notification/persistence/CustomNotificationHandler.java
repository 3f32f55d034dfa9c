package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A module's own handling of the rows that a notification refers to (the referred entity's rows and
 * the notification's own), before the notification is stored.
 */
public interface CustomNotificationHandler
{
	void handleDataObject(DataObject refDO, DataObject dObj) throws Exception;
}
