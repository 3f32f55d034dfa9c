/*
 * Names the WF_Notify_PlaceHolders table and its four columns: its own ID, NOTIFICATIONACTIONID,
 * PLACEHOLDERID and TYPE, at positions 1 through 4 in that order.
 */
package com.adventnet.helpdesk;

public final class WF_NOTIFY_PLACEHOLDERS
{
private WF_NOTIFY_PLACEHOLDERS()
{
}
public static final String TABLE="WF_Notify_PlaceHolders";
public static final String WFNOTIFYPLACEHOLDERSID="WFNOTIFYPLACEHOLDERSID";
public static final int WFNOTIFYPLACEHOLDERSID_IDX=1;
public static final String NOTIFICATIONACTIONID="NOTIFICATIONACTIONID";
public static final int NOTIFICATIONACTIONID_IDX=2;
public static final String PLACEHOLDERID="PLACEHOLDERID";
public static final int PLACEHOLDERID_IDX=3;
public static final String TYPE="TYPE";
public static final int TYPE_IDX=4;
}
