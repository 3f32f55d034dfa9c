/*
 * Holds compile-time constants naming a table and its two columns, each column paired with its
 * position counting from 1.
 */
package com.adventnet.helpdesk;

public final class SSERVICEREQ_HW
{
    private SSERVICEREQ_HW()
    {
    }

    public static final String TABLE = "SServiceReq_HW";

    // fields
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;

    public static final String UDF_CHAR1 = "UDF_CHAR1";
    public static final int UDF_CHAR1_IDX = 2;
}
