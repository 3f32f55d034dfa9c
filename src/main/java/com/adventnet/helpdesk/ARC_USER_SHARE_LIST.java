/*
 * Names one table and two columns, SHAREID indexed 1 and USERID indexed 2, in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_USER_SHARE_LIST
{
    private ARC_USER_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_User_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String USERID = "USERID";
    public static final int USERID_IDX = 2;
}
