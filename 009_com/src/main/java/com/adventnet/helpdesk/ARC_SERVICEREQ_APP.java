/*
 * Names one table and two columns, and pairs each column name with an index that counts from 1 in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_APP
{
    private ARC_SERVICEREQ_APP() {
    }
    
    public static final String TABLE = "Arc_ServiceReq_App";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
    public static final String UDF_CHAR1 = "UDF_CHAR1";
    public static final int UDF_CHAR1_IDX = 2;
}
