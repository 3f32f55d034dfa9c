/*
 * Names a table and eight columns as constants: WORKORDERID at position 1, followed by UDF_CHAR1
 * to UDF_CHAR7 at positions 2 to 8.
 */
package com.adventnet.helpdesk;

public final class SSERVICEREQ_USER
{
    /**
     * The private constructor keeps the class from being instantiated, so its members are reached
     * through the class name.
     */
    private SSERVICEREQ_USER()
    {
    }

    public static final String TABLE = "SServiceReq_User";

    // fields
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;

    /**
     * Each UDF_CHARn index equals n plus 1 because WORKORDERID takes position 1.
     */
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
