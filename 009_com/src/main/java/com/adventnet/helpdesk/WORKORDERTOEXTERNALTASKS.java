/*
 * Names the WorkOrderToExternalTasks table and its three columns, TASKID, WORKORDERID and
 * IS_CLOSE, as String constants, each paired with a 1-based int position in declaration order.
 */
package com.adventnet.helpdesk;

public final class WORKORDERTOEXTERNALTASKS
{
    private WORKORDERTOEXTERNALTASKS()
    {
    }

    public static final String TABLE = "WorkOrderToExternalTasks";

/**
              *TASKID 
              */
    public static final String TASKID = "TASKID";

    public static final int TASKID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *IS_CLOSE 
              */
    public static final String IS_CLOSE = "IS_CLOSE";

    public static final int IS_CLOSE_IDX = 3;

}
