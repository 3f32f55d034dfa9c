/*
 * Names one table and its two columns, SHAREID at index 1 and FOR_ALL at index 2.
 */
package com.adventnet.helpdesk;

public final class ALL_SHARE_LIST
{
    private ALL_SHARE_LIST() {
    }
    
    public static final String TABLE = "All_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String FOR_ALL = "FOR_ALL";
    public static final int FOR_ALL_IDX = 2;
}
