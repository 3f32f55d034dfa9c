/*
 * Names one table and five columns; each name constant is followed by an index counting from 1, so
 * UDF_CHAR4 is 5.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_SW
{
    private ARC_SERVICEREQ_SW() {
    }
    
    /**
     * TABLE keeps the mixed-case form Arc_ServiceReq_SW, which differs from the upper-case class
     * name.
     */
    public static final String TABLE = "Arc_ServiceReq_SW";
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
