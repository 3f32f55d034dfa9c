/*
 * Constants for the WF_Notify_Org_Roles table and its four columns at positions 1 to 4; the layout
 * matches WF_Notify_Users and WF_Notify_PlaceHolders except for the first and third columns.
 */
package com.adventnet.helpdesk;

public final class WF_NOTIFY_ORG_ROLES
{
private WF_NOTIFY_ORG_ROLES()
{
}
public static final String TABLE="WF_Notify_Org_Roles";
public static final String WFNOTIFYORGROLESID="WFNOTIFYORGROLESID";
public static final int WFNOTIFYORGROLESID_IDX=1;
public static final String NOTIFICATIONACTIONID="NOTIFICATIONACTIONID";
public static final int NOTIFICATIONACTIONID_IDX=2;
public static final String ORG_ROLEID="ORG_ROLEID";
public static final int ORG_ROLEID_IDX=3;
public static final String TYPE="TYPE";
public static final int TYPE_IDX=4;
}
