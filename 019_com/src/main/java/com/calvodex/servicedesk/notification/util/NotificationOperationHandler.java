package com.calvodex.servicedesk.notification.util;

public class NotificationOperationHandler
{
	private static NotificationOperationHandler instance = null;

	public static synchronized NotificationOperationHandler getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationOperationHandler();
		}
		return instance;
	}
}
