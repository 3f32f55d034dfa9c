/*
 * Names a table and five columns as string constants, each with an int position from 1 to 5.
 */
package com.adventnet.helpdesk;

public final class SSERVICEREQ_SW
{
    private SSERVICEREQ_SW()
    {
    }

    /**
     * TABLE is a compile-time constant, so classes that use it hold their own copy of the value
     * and must be recompiled if it changes.
     */
    public static final String TABLE = "SServiceReq_SW";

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
}
