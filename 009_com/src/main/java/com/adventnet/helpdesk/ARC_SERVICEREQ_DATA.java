/*
 * Gives the name of one table and of its single column, indexed 1.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICEREQ_DATA
{
    private ARC_SERVICEREQ_DATA() {
    }
    
    public static final String TABLE = "Arc_ServiceReq_Data";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
}
