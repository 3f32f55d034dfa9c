/*
 * Names one table and its only column, whose index constant is 1.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_COMM
{
    private ARC_SERVICEREQ_COMM() {
    }
    
    public static final String TABLE = "Arc_ServiceReq_Comm";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
}
