/*
 * Names the WorkOrder_Multi_Fields table and its one declared column, WORKORDERID, as a String
 * name at position 1.
 */
package com.adventnet.helpdesk;

public final class WORKORDER_MULTI_FIELDS
{
    private WORKORDER_MULTI_FIELDS()
    {
    }

    public static final String TABLE = "WorkOrder_Multi_Fields";

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 1;

}
