/*
 * Table and column name constants for WF_Notify_Users; USERID sits at position 3 here, whereas
 * TOUR_PROGRESS declares the same column name at position 2.
 */
package com.adventnet.helpdesk;

public final class WF_NOTIFY_USERS
{
private WF_NOTIFY_USERS()
{
}
public static final String TABLE="WF_Notify_Users";
public static final String WFNOTIFYUSERSID="WFNOTIFYUSERSID";
public static final int WFNOTIFYUSERSID_IDX=1;
public static final String NOTIFICATIONACTIONID="NOTIFICATIONACTIONID";
public static final int NOTIFICATIONACTIONID_IDX=2;
public static final String USERID="USERID";
public static final int USERID_IDX=3;
public static final String TYPE="TYPE";
public static final int TYPE_IDX=4;
}
