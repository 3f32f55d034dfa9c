/*
 * Names the WFNotificationAction table and its three columns; NOTIFICATIONACTIONID is also
 * declared by the three WF_Notify_* classes, at position 2 in each.
 */
package com.adventnet.helpdesk;

public final class WFNOTIFICATIONACTION
{
private WFNOTIFICATIONACTION()
{
}
public static final String TABLE="WFNotificationAction";
public static final String NOTIFICATIONACTIONID="NOTIFICATIONACTIONID";
public static final int NOTIFICATIONACTIONID_IDX=1;
public static final String ACTIONID="ACTIONID";
public static final int ACTIONID_IDX=2;
public static final String NOTIFICATIONCONTENTID="NOTIFICATIONCONTENTID";
public static final int NOTIFICATIONCONTENTID_IDX=3;
}
