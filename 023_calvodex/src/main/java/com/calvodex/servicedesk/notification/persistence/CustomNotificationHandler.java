package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * Fills a notification's data before it is kept: refDO holds the record the notification is
 * about, dObj the notification's rows.
 */
public interface CustomNotificationHandler {

	void handleDataObject(DataObject refDO, DataObject dObj) throws Exception;
}
