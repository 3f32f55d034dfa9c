/*
 * Names the WorkOrderToCI table and its three columns, each as a String equal to the column name,
 * plus an int position from 1 to 3 in declaration order.
 */
package com.adventnet.helpdesk;

public final class WORKORDERTOCI
{
    private WORKORDERTOCI()
    {
    }

    public static final String TABLE = "WorkOrderToCI";

/**
              *WOTOCIID 
              */
    public static final String WOTOCIID = "WOTOCIID";

    public static final int WOTOCIID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *CIID 
              */
    public static final String CIID = "CIID";

    public static final int CIID_IDX = 3;

}
