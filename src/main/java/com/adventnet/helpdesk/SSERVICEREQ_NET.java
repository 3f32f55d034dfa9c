/*
 * Names a table and seven columns as string constants, each paired with an int position counting
 * from 1 in the order declared here.
 */
package com.adventnet.helpdesk;

public final class SSERVICEREQ_NET
{
    private SSERVICEREQ_NET()
    {
    }

    public static final String TABLE = "SServiceReq_Net";

    // fields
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
     * UDF_DATE1 sits at position 6 between UDF_CHAR4 and UDF_CHAR5, so positions do not follow the
     * numeric suffixes of the names.
     */
    public static final String UDF_DATE1 = "UDF_DATE1";
    public static final int UDF_DATE1_IDX = 6;

    public static final String UDF_CHAR5 = "UDF_CHAR5";
    public static final int UDF_CHAR5_IDX = 7;
}
