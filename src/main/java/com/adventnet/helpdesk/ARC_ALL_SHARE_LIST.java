/*
 * Names one table with the same two column names and indices as ALL_SHARE_LIST, but with a
 * different table string.
 */
package com.adventnet.helpdesk;

public final class ARC_ALL_SHARE_LIST
{
    private ARC_ALL_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_All_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String FOR_ALL = "FOR_ALL";
    public static final int FOR_ALL_IDX = 2;
}
