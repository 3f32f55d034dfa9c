package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * What the notifications ask of the help desk (HdNotificationUtil): who is notified, the data of the
 * module's record, the placeholders the templates offer and the links to the record.
 */
public interface NotificationUtilInterface
{
	SelectQueryImpl getQuery4Notification(String moduleName, Object id);

	Hashtable getUsersToNofity1(Long escalateToID, Object woID, String type, String subModule) throws ServiceDeskException;

	String getURL4Module(DataObject dObject, String linkType, long key) throws Exception;

	String getURL4Module(DataObject dObject, String linkType, long key, Long userID) throws Exception;

	String getColumnForOption4Call(String optionType);

	ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject);

	boolean isDateColumn(String columnName);
}
