/*
 * Names one table and two columns, SHAREID with index 1 and TECHID with index 2, as compile-time
 * constants.
 */
package com.adventnet.helpdesk;

public final class ARC_TECHNICIAN_SHARE_LIST
{
    private ARC_TECHNICIAN_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_Technician_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String TECHID = "TECHID";
    public static final int TECHID_IDX = 2;
}
