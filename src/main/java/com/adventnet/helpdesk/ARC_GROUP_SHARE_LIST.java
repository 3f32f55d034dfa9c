/*
 * Names one table and three columns with indices 1 to 3; it shares SHAREID at 1 and SITENAME at 3
 * with ARC_DEPARTMENT_SHARE_LIST.
 */
package com.adventnet.helpdesk;

public final class ARC_GROUP_SHARE_LIST
{
    private ARC_GROUP_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_Group_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String QUEUENAME = "QUEUENAME";
    public static final int QUEUENAME_IDX = 2;
    public static final String SITENAME = "SITENAME";
    public static final int SITENAME_IDX = 3;
}
