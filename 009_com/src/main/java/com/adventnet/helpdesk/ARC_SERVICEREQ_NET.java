/*
 * Names one table with seven columns and pairs each name with a position index that counts from 1
 * in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_NET
{
    private ARC_SERVICEREQ_NET() {
    }
    
    public static final String TABLE = "Arc_ServiceReq_Net";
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
    /**
     * UDF_DATE1 sits between UDF_CHAR4 and UDF_CHAR5, so it takes index 6 and UDF_CHAR5 takes 7;
     * the indices follow declaration order, not the numeric suffix.
     */
    public static final String UDF_DATE1 = "UDF_DATE1";
    public static final int UDF_DATE1_IDX = 6;
    public static final String UDF_CHAR5 = "UDF_CHAR5";
    public static final int UDF_CHAR5_IDX = 7;
}
