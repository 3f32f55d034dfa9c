package com.calvodex.sdpod.v3api.utils;

/**
 * The change module's notification names, as the notification handlers read them.
 */
public class ChangeUtil {

	/** The change status notifications' types (ChangeStatus_E-Mail…), kept out of the notification rules. */
	public static String getNotificationType()
	{
		return ChangeConstants.STATUS_NOTIFICATION_PREFIX;
	}
}
