/*
 * Names one table with eight columns, a work order id and then seven UDF_CHAR fields, each
 * followed by its index; the indices run from 1 to 8, so UDF_CHARn always has index n plus 1.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_USER
{
    /**
     * All members are static constants, and the private constructor blocks the creation of
     * instances.
     */
    private ARC_SERVICEREQ_USER() {
    }
    
    public static final String TABLE = "Arc_ServiceReq_User";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
    public static final String UDF_CHAR1 = "UDF_CHAR1";
    public static final int UDF_CHAR1_IDX = 2;
    public static final String UDF_CHAR2 = "UDF_CHAR2";
    public static final int UDF_CHAR2_IDX = 3;
    public static final String UDF_CHAR3 = "UDF_CHAR3";
    public static final int UDF_CHAR3_IDX = 4;
    public static final String UDF_CHAR4 = "UDF_CHAR4";
    public static final int UDF_CHAR4_IDX = 5;
    public static final String UDF_CHAR5 = "UDF_CHAR5";
    public static final int UDF_CHAR5_IDX = 6;
    public static final String UDF_CHAR6 = "UDF_CHAR6";
    public static final int UDF_CHAR6_IDX = 7;
    public static final String UDF_CHAR7 = "UDF_CHAR7";
    public static final int UDF_CHAR7_IDX = 8;
}
